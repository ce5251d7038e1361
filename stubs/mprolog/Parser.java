// Plain stand-in for the reader of the mprolog rule engine used by MvxStabilizer, a third-party
// Prolog engine that no registry serves: splits Prolog text into clauses (tokens up to the end
// '.') and reads them in standard term syntax (atoms, quoted atoms, numbers, variables, strings,
// compounds, lists) with the standard operators the stabilizer rules use (:- , \+ = \= is
// comparisons + - * /); other operators are not known.
package mprolog;

import java.io.IOException;
import java.util.Vector;

class Parser {

	static final int NAME = 0;
	static final int VAR = 1;
	static final int NUMBER = 2;
	static final int STRING = 3;
	static final int PUNCT = 4;
	static final int END = 5;

	static class Token {
		int type;
		String text;
		Number number;
		boolean quoted;
		/** Layout (blanks, comments) between this token and the one before. */
		boolean layoutBefore;
		int line;
	}

	private static final String SYMBOL_CHARS = "+-*/\\^<>=~:.?@#&$";

	private String text;
	private int pos = 0;
	private int line = 1;
	private int varCount = 0;

	Parser(String text) {
		this.text = text;
	}

	/**
	 * The tokens of the next clause without its end '.', null at the end of the text.
	 */
	Vector nextClause() throws IOException {
		Vector tokens = new Vector();
		Token t;
		while ((t = next()) != null) {
			if (t.type == END)
				return tokens;
			tokens.addElement(t);
		}
		if (tokens.size() > 0)
			throw new IOException("Missing '.' after clause at line " + ((Token)tokens.elementAt(0)).line);
		return null;
	}

	/** Infix operators: name, priority, type (the standard ones the rules use). */
	private static final String[][] INFIX = {
		{ ":-", "1200", "xfx" }, { ",", "1000", "xfy" },
		{ "=", "700", "xfx" }, { "\\=", "700", "xfx" }, { "is", "700", "xfx" },
		{ "<", "700", "xfx" }, { ">", "700", "xfx" }, { "=<", "700", "xfx" }, { ">=", "700", "xfx" },
		{ "=:=", "700", "xfx" }, { "=\\=", "700", "xfx" },
		{ "+", "500", "yfx" }, { "-", "500", "yfx" }, { "*", "400", "yfx" }, { "/", "400", "yfx" } };
	/** Prefix operators: name, priority, type. */
	private static final String[][] PREFIX = { { ":-", "1200", "fx" }, { "\\+", "900", "fy" }, { "-", "200", "fy" } };

	/** Reads the clause tokens as one term. */
	Term parse(Vector tokens) throws IOException {
		int[] ix = { 0 };
		Term t = term(tokens, ix, 1200);
		if (ix[0] != tokens.size())
			throw error(tokens, ix[0], "operator expected");
		return t;
	}

	private static String[] op(String[][] table, Token t) {
		if (t == null || t.quoted || !(t.type == NAME || (t.type == PUNCT && t.text.equals(","))))
			return null;
		for (int i = 0; i < table.length; i++) {
			if (table[i][0].equals(t.text))
				return table[i];
		}
		return null;
	}

	/** A term of at most priority max: an operand followed by infix operators. */
	private Term term(Vector tokens, int[] ix, int max) throws IOException {
		int[] prec = { 0 };
		Term left = primary(tokens, ix, max, prec);
		while (ix[0] < tokens.size()) {
			String[] op = op(INFIX, (Token)tokens.elementAt(ix[0]));
			if (op == null)
				break;
			int p = Integer.parseInt(op[1]);
			int leftMax = op[2].charAt(0) == 'y' ? p : p - 1;
			if (p > max || prec[0] > leftMax)
				break;
			ix[0]++;
			Term right = term(tokens, ix, op[2].charAt(2) == 'y' ? p : p - 1);
			left = Term.compound(op[0], new Term[] { left, right });
			prec[0] = p;
		}
		return left;
	}

	private Term primary(Vector tokens, int[] ix, int max, int[] prec) throws IOException {
		if (ix[0] >= tokens.size())
			throw error(tokens, ix[0], "term expected");
		Token t = (Token)tokens.elementAt(ix[0]++);
		Token n = ix[0] < tokens.size() ? (Token)tokens.elementAt(ix[0]) : null;
		switch (t.type) {
		case NUMBER:
			return Term.number(t.number);
		case VAR:
			return Term.var(t.text.equals("_") ? "_G" + (++varCount) : t.text);
		case STRING:
			return Term.atom(t.text);
		case NAME:
			if (t.text.equals("-") && !t.quoted && n != null && n.type == NUMBER && !n.layoutBefore) {
				ix[0]++;
				if (n.number instanceof Double)
					return Term.number(Double.valueOf(-n.number.doubleValue()));
				return Term.number(Long.valueOf(-n.number.longValue()));
			}
			if (n != null && n.type == PUNCT && n.text.equals("(") && !n.layoutBefore) {
				ix[0]++;
				Vector args = new Vector();
				do {
					args.addElement(term(tokens, ix, 999));
				} while (punct(tokens, ix, ","));
				expect(tokens, ix, ")");
				Term[] a = new Term[args.size()];
				args.copyInto(a);
				return Term.compound(t.text, a);
			}
			String[] op = op(PREFIX, t);
			if (op != null && n != null && op(INFIX, n) == null
					&& !(n.type == PUNCT && (n.text.equals(")") || n.text.equals("]") || n.text.equals("|")))) {
				int p = Integer.parseInt(op[1]);
				if (p > max)
					p = 999;
				Term arg = term(tokens, ix, op[2].charAt(1) == 'y' ? p : p - 1);
				prec[0] = p;
				return Term.compound(op[0], new Term[] { arg });
			}
			return Term.atom(t.text);
		case PUNCT:
			if (t.text.equals("(")) {
				Term in = term(tokens, ix, 1200);
				expect(tokens, ix, ")");
				return in;
			}
			if (t.text.equals("[")) {
				if (punct(tokens, ix, "]"))
					return Term.atom("[]");
				Vector items = new Vector();
				do {
					items.addElement(term(tokens, ix, 999));
				} while (punct(tokens, ix, ","));
				Term tail = punct(tokens, ix, "|") ? term(tokens, ix, 999) : Term.atom("[]");
				expect(tokens, ix, "]");
				for (int i = items.size() - 1; i >= 0; i--)
					tail = Term.compound(".", new Term[] { (Term)items.elementAt(i), tail });
				return tail;
			}
			break;
		}
		ix[0]--;
		throw error(tokens, ix[0], "unexpected '" + t.text + "'");
	}

	/** Skips the punctuation p if it is next. */
	private static boolean punct(Vector tokens, int[] ix, String p) {
		if (ix[0] < tokens.size()) {
			Token t = (Token)tokens.elementAt(ix[0]);
			if (t.type == PUNCT && t.text.equals(p)) {
				ix[0]++;
				return true;
			}
		}
		return false;
	}

	private static void expect(Vector tokens, int[] ix, String p) throws IOException {
		if (!punct(tokens, ix, p))
			throw error(tokens, ix[0], "'" + p + "' expected");
	}

	private static IOException error(Vector tokens, int i, String msg) {
		Token t = (Token)tokens.elementAt(Math.min(i, tokens.size() - 1));
		return new IOException("Syntax error at line " + t.line + ": " + msg);
	}

	/** The next token, null at the end of the text. */
	private Token next() throws IOException {
		int start = pos;
		skipLayout();
		if (pos >= text.length())
			return null;
		Token t = new Token();
		t.layoutBefore = pos > start;
		t.line = line;
		char c = text.charAt(pos);
		int begin = pos;
		if (Character.isLetter(c) && Character.isLowerCase(c)) {
			t.type = NAME;
			t.text = word();
		} else if (Character.isLetter(c) || c == '_') {
			t.type = VAR;
			t.text = word();
		} else if (Character.isDigit(c)) {
			t.type = NUMBER;
			t.number = number();
			t.text = text.substring(begin, pos);
		} else if (c == '\'' || c == '"' || c == '`') {
			t.type = c == '\'' ? NAME : STRING;
			t.quoted = true;
			t.text = quoted(c);
		} else if ("()[]{},|".indexOf(c) >= 0) {
			t.type = PUNCT;
			t.text = String.valueOf(c);
			pos++;
		} else if (c == '!' || c == ';') {
			t.type = NAME;
			t.text = String.valueOf(c);
			pos++;
		} else if (SYMBOL_CHARS.indexOf(c) >= 0) {
			while (pos < text.length() && SYMBOL_CHARS.indexOf(text.charAt(pos)) >= 0)
				pos++;
			t.text = text.substring(begin, pos);
			if (t.text.equals(".") && (pos >= text.length() || Character.isWhitespace(text.charAt(pos)) || text.charAt(pos) == '%'))
				t.type = END;
			else
				t.type = NAME;
		} else {
			throw new IOException("Syntax error at line " + line + ": unexpected character '" + c + "'");
		}
		return t;
	}

	private void skipLayout() throws IOException {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (c == '\n') {
				line++;
				pos++;
			} else if (Character.isWhitespace(c)) {
				pos++;
			} else if (c == '%') {
				while (pos < text.length() && text.charAt(pos) != '\n')
					pos++;
			} else if (c == '/' && pos + 1 < text.length() && text.charAt(pos + 1) == '*') {
				int end = text.indexOf("*/", pos + 2);
				if (end < 0)
					throw new IOException("Unterminated comment at line " + line);
				for (int i = pos; i < end; i++) {
					if (text.charAt(i) == '\n')
						line++;
				}
				pos = end + 2;
			} else {
				return;
			}
		}
	}

	private String word() {
		int begin = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
			pos++;
		return text.substring(begin, pos);
	}

	private Number number() {
		int begin = pos;
		if (text.startsWith("0'", pos) && pos + 2 < text.length()) {
			pos += 3;
			return Long.valueOf(text.charAt(pos - 1));
		}
		while (pos < text.length() && Character.isDigit(text.charAt(pos)))
			pos++;
		if (pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1))) {
			pos++;
			while (pos < text.length() && Character.isDigit(text.charAt(pos)))
				pos++;
			if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
				int e = pos + 1;
				if (e < text.length() && (text.charAt(e) == '+' || text.charAt(e) == '-'))
					e++;
				if (e < text.length() && Character.isDigit(text.charAt(e))) {
					pos = e;
					while (pos < text.length() && Character.isDigit(text.charAt(pos)))
						pos++;
				}
			}
			return Double.valueOf(text.substring(begin, pos));
		}
		return Long.valueOf(text.substring(begin, pos));
	}

	/** Quoted text; a doubled quote stands for the quote, backslash escapes \n \t \\ and quotes. */
	private String quoted(char q) throws IOException {
		int startLine = line;
		StringBuffer sb = new StringBuffer();
		pos++;
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == q) {
				if (pos < text.length() && text.charAt(pos) == q) {
					sb.append(q);
					pos++;
					continue;
				}
				return sb.toString();
			}
			if (c == '\\' && pos < text.length()) {
				char e = text.charAt(pos++);
				if (e == 'n')
					sb.append('\n');
				else if (e == 't')
					sb.append('\t');
				else if (e == '\n')
					line++; // continuation
				else
					sb.append(e);
				continue;
			}
			if (c == '\n')
				line++;
			sb.append(c);
		}
		throw new IOException("Unterminated quoted text at line " + startLine);
	}
}
