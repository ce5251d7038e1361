package mvx.db.def;

/**
 * Definition of table CJBCMD (Batch job commands): one record format shared by all logical files.
 */
public class dCJBCMD extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final String[] NAMES = {"JMBJNO", "JMSEQN", "JMQCMD"};
	private static final String[] HEADINGS = {"Job number", "Sequence number", "Command"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {18, 5, 2000};
	private static final boolean[] NUMERIC = {false, true, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1}};
	private static final int[] STANDARD_KEYS = {2};

	public dCJBCMD() {
		super("Batch job commands", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}
}
