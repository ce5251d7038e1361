package mvx.db.def;

/**
 * Definition of table CJBLOG (Job log): one record format shared by all logical files.
 */
public class dCJBLOG extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final String[] NAMES = {"JLRGDT", "JLRGTM", "JLCHID", "JLCHNO", "JLSEVL", "JLMSID", "JLMSGD"};
	private static final String[] HEADINGS = {"Entry date", "Entry time", "Program", "Call level", "Severity", "Message type", "Message"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {8, 6, 10, 3, 2, 7, 256};
	private static final boolean[] NUMERIC = {true, true, false, true, true, false, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1, 2, 3, 5}};
	private static final int[] STANDARD_KEYS = {5};

	public dCJBLOG() {
		super("Job log", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}

	// A job may log the same message twice in one second: the log index is not unique
	public boolean isLFUnique(int lfn) {
		return false;
	}
}
