// Stand-in for the term class of the mprolog rule engine used by MvxStabilizer, a third-party
// Prolog engine that no registry serves; hands on to tuProlog: wraps one of its terms.
package mprolog;

import java.util.Iterator;

import alice.tuprolog.Struct;

public class Term {

	private alice.tuprolog.Term t;

	Term(alice.tuprolog.Term t) {
		this.t = t.getTerm();
	}

	/** Functor of a compound, name of an atom, null for numbers and variables. */
	public String getfunctor() {
		return t instanceof Struct ? ((Struct)t).getName() : null;
	}

	public int getarity() {
		return t instanceof Struct ? ((Struct)t).getArity() : 0;
	}

	/** Argument i (0 based). */
	public Term getarg(int i) {
		return new Term(((Struct)t).getArg(i));
	}

	/** The term with its atoms as they are (not quoted), lists as [a,b]. */
	public String toString() {
		if (!(t instanceof Struct))
			return t.toString();
		Struct s = (Struct)t;
		if (s.getArity() == 0)
			return s.getName();
		StringBuffer sb = new StringBuffer();
		if (s.isList()) {
			for (Iterator it = s.listIterator(); it.hasNext();)
				sb.append(sb.length() == 0 ? '[' : ',').append(new Term((alice.tuprolog.Term)it.next()));
			return sb.append(']').toString();
		}
		sb.append(s.getName());
		for (int i = 0; i < s.getArity(); i++)
			sb.append(i == 0 ? '(' : ',').append(getarg(i));
		return sb.append(')').toString();
	}
}
