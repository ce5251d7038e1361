// Plain stand-in for the clause class of the mprolog rule engine used by MvxStabilizer, a
// third-party Prolog engine that no registry serves: a stored fact, linked to the next fact of
// the same predicate (name/arity).
package mprolog;

public class Clause {

	Term term;
	Clause next;
	/** Consulted file the fact came from, null when asserted. */
	String source;

	Clause(Term term, String source) {
		this.term = term;
		this.source = source;
	}

	public Term getTerm() {
		return term;
	}

	/** Next fact of the same predicate, null after the last. */
	public Clause nextClause() {
		return next;
	}
}
