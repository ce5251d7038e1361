// Plain stand-in for the mprolog rule engine used by MvxStabilizer, a third-party Prolog engine
// that no registry serves. It is NOT a Prolog interpreter: consult reads the facts of a rules
// file into the knowledge base (rules and directives are skipped, so they never run), and
// setQuery answers a goal by unification with the stored facts only.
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
	 * Reads the facts of a rules file from the class path; facts read from it before are
	 * replaced. A fact the reader can not read is logged and skipped.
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
		int rules = 0;
		Vector tokens;
		while ((tokens = p.nextClause()) != null) {
			if (Parser.isRule(tokens)) {
				rules++;
				continue;
			}
			try {
				kb.add(p.parse(tokens), file);
			} catch (IOException e) {
				KQLOG.W("mprolog: " + file + ": " + e.getMessage());
			}
		}
		if (rules > 0)
			KQLOG.D("mprolog: " + rules + " rules in " + file + " are not run (stand-in without interpreter)");
	}

	/**
	 * True if the goal (a term, e.g. "stabilize") unifies with a stored fact.
	 */
	public boolean setQuery(String goal) throws IOException {
		Parser p = new Parser(goal + " .");
		Vector tokens = p.nextClause();
		if (tokens == null || tokens.size() == 0)
			return false;
		return kb.holds(p.parse(tokens));
	}
}
