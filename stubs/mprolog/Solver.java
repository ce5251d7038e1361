// Plain stand-in for the prover of the mprolog rule engine used by MvxStabilizer, a third-party
// Prolog engine that no registry serves. It proves a goal against the knowledge base depth first
// with backtracking, and knows only the built-ins the stabilizer rules use: true, fail, ',', \+,
// =, \=, is, < > =< >= =:= =\=, assert/assertz, retractall, findall/3 and sum_list/2.
// No cut, no disjunction, no exceptions: an unknown predicate simply fails.
package mprolog;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class Solver {

	private static final int MAX_DEPTH = 10000;
	private static int renames = 0;

	private final KnowledgeBase kb;
	/** Variable name -> bound term; trail holds the names in binding order. */
	private final Hashtable env = new Hashtable();
	private final Vector trail = new Vector();

	Solver(KnowledgeBase kb) {
		this.kb = kb;
	}

	/** Goals still to prove. */
	private static final class Goals {
		final Term goal;
		final Goals next;

		Goals(Term goal, Goals next) {
			this.goal = goal;
			this.next = next;
		}
	}

	/** Told of each solution; true stops the search. */
	private interface Sink {
		boolean found() throws IOException;
	}

	private static final Sink FIRST = new Sink() {
		public boolean found() {
			return true;
		}
	};

	/** True if the goal has a solution. */
	boolean prove(Term goal) throws IOException {
		return solve(new Goals(goal, null), FIRST, 0);
	}

	private boolean solve(Goals gs, Sink sink, int depth) throws IOException {
		if (gs == null)
			return sink.found();
		if (depth > MAX_DEPTH)
			throw new IOException("mprolog: proof too deep");
		Term g = deref(gs.goal);
		Goals rest = gs.next;
		if (g.kind == Term.VAR || g.kind == Term.NUMBER)
			throw new IOException("mprolog: not a goal: " + g);
		String key = KnowledgeBase.key(g);
		int mark = trail.size();

		if (key.equals("true/0"))
			return solve(rest, sink, depth + 1);
		if (key.equals("fail/0"))
			return false;
		if (key.equals(",/2"))
			return solve(new Goals(g.args[0], new Goals(g.args[1], rest)), sink, depth + 1);
		if (key.equals("\\+/1")) {
			boolean found = solve(new Goals(g.args[0], null), FIRST, depth + 1);
			undo(mark);
			return !found && solve(rest, sink, depth + 1);
		}
		if (key.equals("=/2"))
			return unifyThen(g.args[0], g.args[1], rest, sink, depth, mark);
		if (key.equals("\\=/2")) {
			boolean u = unify(g.args[0], g.args[1]);
			undo(mark);
			return !u && solve(rest, sink, depth + 1);
		}
		if (key.equals("is/2"))
			return unifyThen(g.args[0], Term.number(eval(g.args[1])), rest, sink, depth, mark);
		if (g.getarity() == 2 && isComparison(g.name))
			return compare(g.name, eval(g.args[0]), eval(g.args[1])) && solve(rest, sink, depth + 1);
		if (key.equals("assert/1") || key.equals("assertz/1")) {
			kb.add(resolve(g.args[0]), null);
			return solve(rest, sink, depth + 1);
		}
		if (key.equals("retractall/1")) {
			kb.retractAll(resolve(g.args[0]));
			return solve(rest, sink, depth + 1);
		}
		if (key.equals("findall/3")) {
			final Vector found = new Vector();
			final Term template = g.args[0];
			solve(new Goals(g.args[1], null), new Sink() {
				public boolean found() {
					found.addElement(resolve(template));
					return false;
				}
			}, depth + 1);
			undo(mark);
			Term list = Term.atom("[]");
			for (int i = found.size() - 1; i >= 0; i--)
				list = Term.compound(".", new Term[] { (Term)found.elementAt(i), list });
			return unifyThen(g.args[2], list, rest, sink, depth, mark);
		}
		if (key.equals("sum_list/2")) {
			Number sum = Long.valueOf(0);
			Term l = deref(g.args[0]);
			for (; l.kind == Term.COMPOUND && l.name.equals(".") && l.args.length == 2; l = deref(l.args[1]))
				sum = add(sum, eval(l.args[0]));
			return unifyThen(g.args[1], Term.number(sum), rest, sink, depth, mark);
		}

		Clause[] clauses = kb.clauses(key);
		for (int i = 0; i < clauses.length; i++) {
			Term c = rename(clauses[i].term, "#" + (++renames));
			if (unify(g, Clause.head(c))) {
				Goals body = Clause.isRule(c) ? new Goals(c.args[1], rest) : rest;
				if (solve(body, sink, depth + 1))
					return true;
			}
			undo(mark);
		}
		return false;
	}

	/** Unifies a and b and goes on with rest; undoes the bindings when that fails. */
	private boolean unifyThen(Term a, Term b, Goals rest, Sink sink, int depth, int mark) throws IOException {
		if (unify(a, b) && solve(rest, sink, depth + 1))
			return true;
		undo(mark);
		return false;
	}

	private void undo(int mark) {
		while (trail.size() > mark) {
			env.remove(trail.lastElement());
			trail.removeElementAt(trail.size() - 1);
		}
	}

	/** Copy of t with its variables renamed apart. */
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

	private Term deref(Term t) {
		while (t.kind == Term.VAR && env.containsKey(t.name))
			t = (Term)env.get(t.name);
		return t;
	}

	/** t with its bound variables replaced by their values. */
	private Term resolve(Term t) {
		t = deref(t);
		if (t.kind != Term.COMPOUND)
			return t;
		Term[] args = new Term[t.args.length];
		for (int i = 0; i < args.length; i++)
			args[i] = resolve(t.args[i]);
		return new Term(Term.COMPOUND, t.name, null, args);
	}

	private void bind(String name, Term t) {
		env.put(name, t);
		trail.addElement(name);
	}

	/** True if the goal unifies with the stored fact (renamed apart). */
	static boolean matches(Term goal, Term fact) {
		return new Solver(null).unify(goal, rename(fact, "#" + (++renames)));
	}

	/** Unifies a and b; the bindings go on the trail. */
	private boolean unify(Term a, Term b) {
		a = deref(a);
		b = deref(b);
		if (a.kind == Term.VAR) {
			if (!(b.kind == Term.VAR && b.name.equals(a.name)))
				bind(a.name, b);
			return true;
		}
		if (b.kind == Term.VAR) {
			bind(b.name, a);
			return true;
		}
		if (a.kind != b.kind)
			return false;
		switch (a.kind) {
		case Term.NUMBER:
			return compare("=:=", a.number, b.number);
		case Term.ATOM:
			return a.name.equals(b.name);
		default:
			if (!a.name.equals(b.name) || a.args.length != b.args.length)
				return false;
			for (int i = 0; i < a.args.length; i++) {
				if (!unify(a.args[i], b.args[i]))
					return false;
			}
			return true;
		}
	}

	private static boolean isComparison(String op) {
		return op.equals("<") || op.equals(">") || op.equals("=<") || op.equals(">=") || op.equals("=:=")
				|| op.equals("=\\=");
	}

	private static boolean compare(String op, Number a, Number b) {
		int c;
		if (a instanceof Long && b instanceof Long)
			c = a.longValue() < b.longValue() ? -1 : a.longValue() == b.longValue() ? 0 : 1;
		else
			c = Double.compare(a.doubleValue(), b.doubleValue());
		if (op.equals("<"))
			return c < 0;
		if (op.equals(">"))
			return c > 0;
		if (op.equals("=<"))
			return c <= 0;
		if (op.equals(">="))
			return c >= 0;
		if (op.equals("=:="))
			return c == 0;
		return c != 0;
	}

	private static Number add(Number a, Number b) {
		if (a instanceof Long && b instanceof Long)
			return Long.valueOf(a.longValue() + b.longValue());
		return Double.valueOf(a.doubleValue() + b.doubleValue());
	}

	/** Value of an arithmetic expression (numbers, + - * / and unary -). */
	private Number eval(Term t) throws IOException {
		t = deref(t);
		if (t.kind == Term.NUMBER)
			return t.number;
		if (t.kind == Term.VAR)
			throw new IOException("mprolog: unbound variable in arithmetic");
		if (t.kind == Term.COMPOUND && t.args.length == 1 && t.name.equals("-")) {
			Number a = eval(t.args[0]);
			return a instanceof Long ? (Number)Long.valueOf(-a.longValue()) : Double.valueOf(-a.doubleValue());
		}
		if (t.kind == Term.COMPOUND && t.args.length == 2) {
			Number a = eval(t.args[0]);
			Number b = eval(t.args[1]);
			boolean ints = a instanceof Long && b instanceof Long;
			if (t.name.equals("+"))
				return add(a, b);
			if (t.name.equals("-"))
				return ints ? (Number)Long.valueOf(a.longValue() - b.longValue()) : Double.valueOf(a.doubleValue() - b.doubleValue());
			if (t.name.equals("*"))
				return ints ? (Number)Long.valueOf(a.longValue() * b.longValue()) : Double.valueOf(a.doubleValue() * b.doubleValue());
			if (t.name.equals("/")) {
				if (ints && b.longValue() != 0 && a.longValue() % b.longValue() == 0)
					return Long.valueOf(a.longValue() / b.longValue());
				return Double.valueOf(a.doubleValue() / b.doubleValue());
			}
		}
		throw new IOException("mprolog: not a number: " + t);
	}
}
