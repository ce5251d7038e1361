package mvx.db.def;

/**
 * Definition of table CSYDOH (Document output header): one record format shared by all logical files.
 */
public class dCSYDOH extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final String[] NAMES = {"DHCONO", "DHDIVI", "DHPRTF", "DHLNRE"};
	private static final String[] HEADINGS = {"Company", "Division", "Printer file", "Recipient language"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {3, 3, 10, 2};
	private static final boolean[] NUMERIC = {true, false, false, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1, 2}};
	private static final int[] STANDARD_KEYS = {3};

	public dCSYDOH() {
		super("Document output header", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}
}
