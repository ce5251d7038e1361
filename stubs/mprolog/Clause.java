// Stand-in for the clause class of the mprolog rule engine used by MvxStabilizer, a third-party
// Prolog engine that no registry serves; hands on to tuProlog: a fact or rule (Head :- Body) as
// read from its database, linked to the next clause of the same predicate.
package mprolog;

public class Clause {

	Term term;
	Clause next;

	Clause(Term term) {
		this.term = term;
	}

	/** The fact, or the rule as the term ':-'(Head, Body). */
	public Term getTerm() {
		return term;
	}

	/** Next clause of the same predicate, null after the last. */
	public Clause nextClause() {
		return next;
	}
}
