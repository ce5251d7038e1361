package mvx.db.def;

/**
 * Definition of table CSYUSR (User per company/division): one record format shared by all logical files.
 */
public class dCSYUSR extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00", "10"};
	private static final String[] NAMES = {"CRCONO", "CRDIVI", "CRRESP", "CRTX40", "CRLANC", "CRDTFM", "CRDCFM", "CRFACI", "CRWHLO", "CRDFMN", "CRMNVR", "CRMNLC", "CRMNMN", "CRTLVA"};
	private static final String[] HEADINGS = {"Company", "Division", "User", "Name", "Language", "Date format", "Decimal format", "Facility", "Warehouse", "Start menu", "Menu version", "Menu location", "Menu mnemonics", "Tool value"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {3, 3, 10, 40, 2, 3, 1, 3, 3, 10, 10, 1, 1, 2};
	private static final boolean[] NUMERIC = {true, false, false, false, false, false, false, false, false, false, false, true, true, true};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1, 2}, {2, 0, 1}};
	private static final int[] STANDARD_KEYS = {3, 3};

	public dCSYUSR() {
		super("User per company/division", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}
}
