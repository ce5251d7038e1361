// Plain stand-in for the knowledge base of the mprolog rule engine used by MvxStabilizer, a
// third-party Prolog engine that no registry serves: holds the clauses (facts and rules) per
// predicate (name/arity) in the order they were added; Solver proves goals against them.
package mprolog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class KnowledgeBase {

	/** Predicate key name/arity -> Clause[] {first, last} */
	private Hashtable predicates = new Hashtable();
	/** Predicate keys in the order first seen. */
	private Vector keys = new Vector();

	/** Adds the fact functor(a1, a2, ...); numbers become numbers, other values atoms. */
	public void assertFact(String functor, Object a1, Object a2) {
		add(Term.compound(functor, new Term[] { Term.of(a1), Term.of(a2) }), null);
	}

	public void assertFact(String functor, Object a1, Object a2, Object a3) {
		add(Term.compound(functor, new Term[] { Term.of(a1), Term.of(a2), Term.of(a3) }), null);
	}

	public void assertFact(String functor, Object a1, Object a2, Object a3, Object a4) {
		add(Term.compound(functor, new Term[] { Term.of(a1), Term.of(a2), Term.of(a3), Term.of(a4) }), null);
	}

	/**
	 * The first Clause of every predicate; the others follow with nextClause().
	 */
	public synchronized Enumeration elements() {
		Vector v = new Vector();
		for (int i = 0; i < keys.size(); i++)
			v.addElement(((Clause[])predicates.get(keys.elementAt(i)))[0]);
		return v.elements();
	}

	static String key(Term t) {
		return t.name + "/" + t.getarity();
	}

	/** Adds a clause at the end of its predicate. */
	synchronized void add(Term t, String source) {
		Clause c = new Clause(t, source);
		String k = key(Clause.head(t));
		Clause[] chain = (Clause[])predicates.get(k);
		if (chain == null) {
			predicates.put(k, new Clause[] { c, c });
			keys.addElement(k);
		} else {
			chain[1].next = c;
			chain[1] = c;
		}
	}

	/** Removes the facts read from a consulted file, before it is read again. */
	synchronized void removeSource(String source) {
		for (int i = keys.size() - 1; i >= 0; i--) {
			Object k = keys.elementAt(i);
			Clause first = null;
			Clause last = null;
			for (Clause c = ((Clause[])predicates.get(k))[0]; c != null; c = c.next) {
				if (source.equals(c.source))
					continue;
				if (first == null)
					first = c;
				else
					last.next = c;
				last = c;
			}
			if (first == null) {
				predicates.remove(k);
				keys.removeElementAt(i);
			} else {
				last.next = null;
				predicates.put(k, new Clause[] { first, last });
			}
		}
	}

	/** The clauses of a predicate as they are now (asserts during a proof do not change it). */
	synchronized Clause[] clauses(String key) {
		Clause[] chain = (Clause[])predicates.get(key);
		if (chain == null)
			return new Clause[0];
		Vector v = new Vector();
		for (Clause c = chain[0]; c != null; c = c.next)
			v.addElement(c);
		Clause[] a = new Clause[v.size()];
		v.copyInto(a);
		return a;
	}

	/** Removes the facts that unify with the (ground or open) term t. */
	synchronized void retractAll(Term t) {
		String k = key(t);
		Clause[] chain = (Clause[])predicates.get(k);
		if (chain == null)
			return;
		Clause first = null;
		Clause last = null;
		for (Clause c = chain[0]; c != null; c = c.next) {
			if (!Clause.isRule(c.term) && Solver.matches(t, c.term))
				continue;
			if (first == null)
				first = c;
			else
				last.next = c;
			last = c;
		}
		if (first == null) {
			predicates.remove(k);
			keys.removeElement(k);
		} else {
			last.next = null;
			predicates.put(k, new Clause[] { first, last });
		}
	}
}
