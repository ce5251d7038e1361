package mvx.db.def;

/**
 * Definition of table CSYSTR (Company/division structure): one record format shared by all logical files.
 */
public class dCSYSTR extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final String[] NAMES = {"STCONO", "STDIVI", "STCOFN", "STDIFN", "STPERM", "STFLSE"};
	private static final String[] HEADINGS = {"Company", "Division", "Company name", "Division name", "Authority check", "Field selection"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {3, 3, 40, 36, 1, 1};
	private static final boolean[] NUMERIC = {true, false, false, false, true, true};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1}};
	private static final int[] STANDARD_KEYS = {2};

	public dCSYSTR() {
		super("Company/division structure", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}
}
