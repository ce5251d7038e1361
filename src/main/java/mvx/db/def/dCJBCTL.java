package mvx.db.def;

/**
 * Definition of table CJBCTL (Batch job control): one record format shared by all logical files.
 */
public class dCJBCTL extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00", "30"};
	private static final String[] NAMES = {"JCCONO", "JCDIVI", "JCSVRA", "JCCLIA", "JCJOBQ", "JCJBPR", "JCSTAT", "JCBJNO", "JCJNA", "JCJNU", "JCHIST", "JCRGDT", "JCRGTM", "JCLMDT", "JCLMTM", "JCCHNO", "JCCHID"};
	private static final String[] HEADINGS = {"Company", "Division", "Server address", "Client address", "Job queue", "Job priority", "Status", "Job number", "Job name", "Job id", "Keep history", "Entry date", "Entry time", "Change date", "Change time", "Change number", "Changed by"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {3, 3, 60, 60, 10, 1, 2, 18, 10, 6, 1, 8, 6, 8, 6, 3, 10};
	private static final boolean[] NUMERIC = {true, false, false, false, false, false, false, false, false, false, true, true, true, true, true, true, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1, 7}, {7, 0, 1}};
	private static final int[] STANDARD_KEYS = {3, 1};

	public dCJBCTL() {
		super("Batch job control", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}
}
