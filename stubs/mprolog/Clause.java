// Plain stand-in for the clause class of the mprolog rule engine used by MvxStabilizer, a
// third-party Prolog engine that no registry serves: a stored fact or rule (Head :- Body),
// linked to the next clause of the same predicate (name/arity of the head).
package mprolog;

public class Clause {

	Term term;
	Clause next;
	/** Consulted file the clause came from, null when asserted. */
	String source;

	Clause(Term term, String source) {
		this.term = term;
		this.source = source;
	}

	/** The fact, or the rule as the term ':-'(Head, Body). */
	public Term getTerm() {
		return term;
	}

	/** Next clause of the same predicate, null after the last. */
	public Clause nextClause() {
		return next;
	}

	static boolean isRule(Term t) {
		return t.kind == Term.COMPOUND && t.name.equals(":-") && t.args.length == 2;
	}

	static Term head(Term t) {
		return isRule(t) ? t.args[0] : t;
	}
}
