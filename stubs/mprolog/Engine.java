// Stand-in for the mprolog rule engine used by MvxStabilizer, a third-party Prolog engine that
// no registry serves; hands on to tuProlog: consult loads a rules file into it (in place of what
// was read from that file before), setQuery proves a goal with it.
package mprolog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import alice.tuprolog.Int;
import alice.tuprolog.InvalidTheoryException;
import alice.tuprolog.MalformedGoalException;
import alice.tuprolog.Prolog;
import alice.tuprolog.Struct;
import alice.tuprolog.Theory;
import alice.tuprolog.TheoryManager;

import mvx.util.KQLOG;

public class Engine {

	private Prolog prolog = new Prolog();
	private KnowledgeBase kb = new KnowledgeBase(prolog);
	/** The files consulted, in order, and file -> its text. */
	private Vector files = new Vector();
	private Hashtable texts = new Hashtable();
	/** Name/Arity of the predicates the files define. */
	private Vector defined = new Vector();

	public KnowledgeBase getKnowledge() {
		return kb;
	}

	/**
	 * Reads the clauses of a rules file from the class path in place of those read from it before.
	 * A clause tuProlog can not read is logged; the clauses before it stay.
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
		if (!files.contains(file))
			files.addElement(file);
		texts.put(file, buf.toString("ISO-8859-1"));
		// tuProlog can not take the clauses of one file out (its index keeps them), so the
		// predicates of all the files are taken out and all the files read again
		TheoryManager tm = prolog.getTheoryManager();
		for (int i = 0; i < defined.size(); i++)
			tm.abolish((Struct)defined.elementAt(i));
		defined.removeAllElements();
		for (int i = 0; i < files.size(); i++) {
			String f = (String)files.elementAt(i);
			String text = (String)texts.get(f);
			try {
				for (Iterator it = new Theory(text).iterator(prolog); it.hasNext();) {
					Struct c = (Struct)it.next();
					kb.names(c);
					if (c.getName().equals(":-") && c.getArity() == 2)
						c = (Struct)c.getArg(0).getTerm();
					defined.addElement(new Struct("/", new Struct(c.getName()), new Int(c.getArity())));
				}
			} catch (Exception e) {
				// the consult below logs it
			}
			try {
				tm.consult(new Theory(text), true, f);
			} catch (InvalidTheoryException e) {
				KQLOG.E("mprolog: " + f + " line " + e.line + ": " + e.getMessage());
			}
		}
	}

	/**
	 * True if the goal (e.g. "stabilize") can be proved; what it asserts stays in the base.
	 */
	public boolean setQuery(String goal) throws IOException {
		try {
			return prolog.solve(goal + ".").isSuccess();
		} catch (MalformedGoalException e) {
			throw new IOException("Malformed goal: " + goal);
		}
	}
}
