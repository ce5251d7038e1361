// Plain stand-in for the mprolog rule engine used by MvxStabilizer, a third-party Prolog engine
// that no registry serves. consult reads the facts and rules of a rules file into the knowledge
// base, setQuery proves a goal against it (Solver: plain depth-first resolution with the few
// built-ins the stabilizer rules use; directives are not run).
package mprolog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import mvx.util.KQLOG;

public class Engine {

	private KnowledgeBase kb = new KnowledgeBase();

	public KnowledgeBase getKnowledge() {
		return kb;
	}

	/**
	 * Reads the clauses of a rules file from the class path; clauses read from it before are
	 * replaced. A clause the reader can not read is logged and skipped.
	 */
	public void consult(String file) throws IOException {
		InputStream in = ClassLoader.getSystemResourceAsStream(file);
		if (in == null)
			throw new IOException("Rules file not found: " + file);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0)
				buf.write(b, 0, n);
		} finally {
			in.close();
		}
		Parser p = new Parser(buf.toString("ISO-8859-1"));
		kb.removeSource(file);
		Vector tokens;
		while ((tokens = p.nextClause()) != null) {
			try {
				Term t = p.parse(tokens);
				if (t.kind == Term.COMPOUND && t.name.equals(":-") && t.args.length == 1)
					KQLOG.W("mprolog: " + file + ": directive not run: " + t.args[0]);
				else
					kb.add(t, file);
			} catch (IOException e) {
				KQLOG.W("mprolog: " + file + ": " + e.getMessage());
			}
		}
	}

	/**
	 * True if the goal (e.g. "stabilize") can be proved; what it asserts stays in the base.
	 */
	public boolean setQuery(String goal) throws IOException {
		Parser p = new Parser(goal + " .");
		Vector tokens = p.nextClause();
		if (tokens == null || tokens.size() == 0)
			return false;
		return new Solver(kb).prove(p.parse(tokens));
	}
}
