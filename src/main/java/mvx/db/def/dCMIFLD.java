package mvx.db.def;

/**
 * Definition of table CMIFLD (MI transaction fields): one record format shared by all logical files.
 */
public class dCMIFLD extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00", "10"};
	private static final String[] NAMES = {"FLMINM", "FLTRNM", "FLTRTP", "FLFLNM", "FLFLDS", "FLFRPO", "FLTOPO", "FLLENG", "FLMAND", "FLTYPE"};
	private static final String[] HEADINGS = {"MI program", "Transaction", "Input/output", "Field", "Description", "From position", "To position", "Length", "Mandatory", "Field type"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {10, 15, 1, 6, 40, 4, 4, 4, 1, 1};
	private static final boolean[] NUMERIC = {false, false, false, false, false, true, true, true, true, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1, 2, 3}, {0, 1, 2, 5, 3}};
	private static final int[] STANDARD_KEYS = {4, 4};

	public dCMIFLD() {
		super("MI transaction fields", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}
}
