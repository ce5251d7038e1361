package mvx.db.def;

/**
 * Definition of table CSYSTP (Program start parameters): one record format shared by all logical files.
 */
public class dCSYSTP extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final String[] NAMES = {"SPCONO", "SPPGNM", "SPPARA"};
	private static final String[] HEADINGS = {"Company", "Program", "Start parameters"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {3, 10, 30};
	private static final boolean[] NUMERIC = {true, false, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1}};
	private static final int[] STANDARD_KEYS = {2};

	public dCSYSTP() {
		super("Program start parameters", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}
}
