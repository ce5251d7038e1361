package mvx.db.def;

/**
 * Definition of table CSYCAL (Company calendar): one record format shared by all logical files.
 */
public class dCSYCAL extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final String[] NAMES = {"CDCONO", "CDYMD8", "CDWDNO"};
	private static final String[] HEADINGS = {"Company", "Date", "Weekday"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {3, 8, 1};
	private static final boolean[] NUMERIC = {true, true, true};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1}};
	private static final int[] STANDARD_KEYS = {2};

	public dCSYCAL() {
		super("Company calendar", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}
}
