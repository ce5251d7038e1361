// Plain stand-in for the knowledge base of the mprolog rule engine used by MvxStabilizer, a
// third-party Prolog engine that no registry serves: holds facts per predicate (name/arity) in
// the order they were added and answers a goal by unifying it with the stored facts. Rules are
// not stored or run (see Engine).
package mprolog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class KnowledgeBase {

	/** Predicate key name/arity -> Clause[] {first, last} */
	private Hashtable predicates = new Hashtable();
	/** Predicate keys in the order first seen. */
	private Vector keys = new Vector();

	private int renameCount = 0;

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

	private static String key(Term t) {
		return t.name + "/" + t.getarity();
	}

	/** Adds a fact at the end of its predicate. */
	synchronized void add(Term t, String source) {
		Clause c = new Clause(t, source);
		String k = key(t);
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

	/** True if a stored fact unifies with the goal. */
	synchronized boolean holds(Term goal) {
		if (goal.kind != Term.ATOM && goal.kind != Term.COMPOUND)
			return false;
		Clause[] chain = (Clause[])predicates.get(key(goal));
		if (chain == null)
			return false;
		for (Clause c = chain[0]; c != null; c = c.next) {
			Term fact = rename(c.term, "#" + (++renameCount));
			if (unify(goal, fact, new Hashtable()))
				return true;
		}
		return false;
	}

	/** Copy of t with its variables renamed apart from the goal's. */
	private static Term rename(Term t, String suffix) {
		if (t.kind == Term.VAR)
			return Term.var(t.name + suffix);
		if (t.kind != Term.COMPOUND)
			return t;
		Term[] args = new Term[t.args.length];
		for (int i = 0; i < args.length; i++)
			args[i] = rename(t.args[i], suffix);
		return new Term(Term.COMPOUND, t.name, null, args);
	}

	private static Term deref(Term t, Hashtable env) {
		while (t.kind == Term.VAR && env.containsKey(t.name))
			t = (Term)env.get(t.name);
		return t;
	}

	private static boolean unify(Term a, Term b, Hashtable env) {
		a = deref(a, env);
		b = deref(b, env);
		if (a.kind == Term.VAR) {
			if (!(b.kind == Term.VAR && b.name.equals(a.name)))
				env.put(a.name, b);
			return true;
		}
		if (b.kind == Term.VAR) {
			env.put(b.name, a);
			return true;
		}
		if (a.kind != b.kind)
			return false;
		switch (a.kind) {
		case Term.NUMBER:
			return a.number.equals(b.number);
		case Term.ATOM:
			return a.name.equals(b.name);
		default:
			if (!a.name.equals(b.name) || a.args.length != b.args.length)
				return false;
			for (int i = 0; i < a.args.length; i++) {
				if (!unify(a.args[i], b.args[i], env))
					return false;
			}
			return true;
		}
	}
}
