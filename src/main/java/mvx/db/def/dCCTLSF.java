package mvx.db.def;

/**
 * Definition of table CCTLSF (Stream file control): one record format shared by all logical files.
 */
public class dCCTLSF extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final String[] NAMES = {"C4BJNO", "C4PRTF", "C4SSTA", "C4MSID", "C4MSGD", "C4SVRA", "C4PORT", "C4RESP", "C4MVIF", "C4FMTP", "C4HOLD", "C4SAVE", "C4CJNO", "C4JNA", "C4PGNM", "C4USID"};
	private static final String[] HEADINGS = {"Job number", "Printer file", "Status", "Message id", "Message data", "Server address", "Port", "Responsible", "Output media type", "Layout", "Hold", "Save", "Current job number", "Job name", "Program", "User"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {18, 10, 4, 7, 256, 60, 5, 10, 10, 10, 4, 4, 18, 10, 10, 10};
	private static final boolean[] NUMERIC = {false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1}};
	private static final int[] STANDARD_KEYS = {2};

	public dCCTLSF() {
		super("Stream file control", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}
}
