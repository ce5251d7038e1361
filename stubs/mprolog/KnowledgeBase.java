// Stand-in for the knowledge base of the mprolog rule engine used by MvxStabilizer, a third-party
// Prolog engine that no registry serves; hands on to tuProlog: facts go into its database and
// elements() lists the clauses of the predicates the facts and the consulted rules name.
package mprolog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import alice.tuprolog.Int;
import alice.tuprolog.Prolog;
import alice.tuprolog.Struct;
import alice.tuprolog.Theory;
import alice.tuprolog.Var;

import mvx.util.KQLOG;

public class KnowledgeBase {

	private static final Struct TRUE = new Struct("true");

	private Prolog prolog;
	/** name/arity of every term named so far -> a head of that name and arity, free arguments. */
	private Hashtable named = new Hashtable();
	/** Those of them that are not tuProlog's own (library) predicates, in the order first named. */
	private Vector predicates = new Vector();

	KnowledgeBase(Prolog prolog) {
		this.prolog = prolog;
	}

	/** Adds the fact functor(a1, a2, ...); numbers become numbers, other values atoms. */
	public void assertFact(String functor, Object a1, Object a2) {
		add(new Struct(functor, term(a1), term(a2)));
	}

	public void assertFact(String functor, Object a1, Object a2, Object a3) {
		add(new Struct(functor, term(a1), term(a2), term(a3)));
	}

	public void assertFact(String functor, Object a1, Object a2, Object a3, Object a4) {
		add(new Struct(functor, term(a1), term(a2), term(a3), term(a4)));
	}

	private void add(Struct fact) {
		name(fact);
		prolog.getTheoryManager().assertZ(fact, true, null, true);
	}

	/**
	 * tuProlog term for a Java value: numbers as numbers, anything else as an atom of its text.
	 * tuProlog stores and retracts a clause by writing it out and reading it back, and it writes
	 * an atom between quotes as it is: so a quote in the text becomes U+2019, a line break \n.
	 */
	static alice.tuprolog.Term term(Object o) {
		if (o instanceof Number) {
			long l = ((Number)o).longValue();
			return l == (int)l ? (alice.tuprolog.Term)new Int((int)l) : new alice.tuprolog.Long(l);
		}
		String s = String.valueOf(o).replace('\'', '\u2019');
		return new Struct(s.replace("\r", "\\r").replace("\n", "\\n"));
	}

	/** Notes every name/arity in a consulted clause: one of them may be a predicate. */
	void names(alice.tuprolog.Term t) {
		t = t.getTerm();
		if (!(t instanceof Struct))
			return;
		Struct s = (Struct)t;
		name(s);
		for (int i = 0; i < s.getArity(); i++)
			names(s.getArg(i));
	}

	private void name(Struct s) {
		String key = s.getName() + "/" + s.getArity();
		if (named.containsKey(key))
			return;
		// find() goes by the first argument too: give it one that is free
		Var[] args = new Var[s.getArity()];
		for (int i = 0; i < args.length; i++)
			args[i] = new Var();
		Struct head = args.length == 0 ? s : new Struct(s.getName(), args);
		named.put(key, head);
		// a library predicate has its clauses before anything of ours is added
		if (prolog.getTheoryManager().find(head).isEmpty())
			predicates.addElement(key);
	}

	/**
	 * The first Clause of every predicate; the others follow with nextClause().
	 */
	public Enumeration elements() {
		Vector v = new Vector();
		for (int i = 0; i < predicates.size(); i++) {
			Clause last = null;
			Iterator it = prolog.getTheoryManager().find((Struct)named.get(predicates.elementAt(i))).iterator();
			while (it.hasNext()) {
				Struct c;
				try {
					// tuProlog hands out a stored clause as its text "Head :- Body."
					c = (Struct)new Theory(it.next().toString()).iterator(prolog).next();
				} catch (Exception e) {
					KQLOG.EX("mprolog: can not read a clause of " + predicates.elementAt(i), e);
					continue;
				}
				Clause next = new Clause(new Term(c.getArg(1).isEqual(TRUE) ? c.getArg(0) : c));
				if (last == null)
					v.addElement(next);
				else
					last.next = next;
				last = next;
			}
		}
		return v.elements();
	}
}
