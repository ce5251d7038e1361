// Plain stand-in for the term class of the mprolog rule engine used by MvxStabilizer, a
// third-party Prolog engine that no registry serves. Not a Prolog implementation: a term is an
// atom, a number, a variable or a compound functor(args); only facts are stored and queried.
package mprolog;

public class Term {

	static final int ATOM = 0;
	static final int NUMBER = 1;
	static final int VAR = 2;
	static final int COMPOUND = 3;

	int kind;
	/** Atom text, functor or variable name. */
	String name;
	/** Long or Double for a number. */
	Number number;
	Term[] args;

	Term(int kind, String name, Number number, Term[] args) {
		this.kind = kind;
		this.name = name;
		this.number = number;
		this.args = args;
	}

	static Term atom(String name) {
		return new Term(ATOM, name, null, null);
	}

	static Term number(Number n) {
		return new Term(NUMBER, null, n, null);
	}

	static Term var(String name) {
		return new Term(VAR, name, null, null);
	}

	static Term compound(String functor, Term[] args) {
		return args.length == 0 ? atom(functor) : new Term(COMPOUND, functor, null, args);
	}

	/** Term for a Java value: numbers as numbers, anything else as an atom of its text. */
	static Term of(Object o) {
		if (o instanceof Double || o instanceof Float)
			return number(Double.valueOf(((Number)o).doubleValue()));
		if (o instanceof Number)
			return number(Long.valueOf(((Number)o).longValue()));
		return atom(String.valueOf(o));
	}

	/** Functor of a compound, name of an atom, null for numbers and variables. */
	public String getfunctor() {
		return (kind == ATOM || kind == COMPOUND) ? name : null;
	}

	public int getarity() {
		return kind == COMPOUND ? args.length : 0;
	}

	/** Argument i (0 based). */
	public Term getarg(int i) {
		return args[i];
	}

	public String toString() {
		switch (kind) {
		case NUMBER:
			return number.toString();
		case COMPOUND:
			StringBuffer sb = new StringBuffer();
			if (name.equals(".") && args.length == 2) {
				sb.append('[').append(args[0]);
				Term t = args[1];
				while (t.kind == COMPOUND && t.name.equals(".") && t.args.length == 2) {
					sb.append(',').append(t.args[0]);
					t = t.args[1];
				}
				if (!(t.kind == ATOM && t.name.equals("[]")))
					sb.append('|').append(t);
				return sb.append(']').toString();
			}
			sb.append(name).append('(');
			for (int i = 0; i < args.length; i++) {
				if (i > 0)
					sb.append(',');
				sb.append(args[i]);
			}
			return sb.append(')').toString();
		default:
			return name;
		}
	}
}
