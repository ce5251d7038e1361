package mvx.db.def;

/**
 * Definition of table FPWAUT (MI authority): one record format shared by all logical files.
 */
public class dFPWAUT extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final String[] NAMES = {"PWUSID", "PWPGNM", "PWTRNM"};
	private static final String[] HEADINGS = {"User", "MI program", "Transaction"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {10, 10, 15};
	private static final boolean[] NUMERIC = {false, false, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1, 2}};
	private static final int[] STANDARD_KEYS = {3};

	public dFPWAUT() {
		super("MI authority", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}
}
