package mvx.db.def;

/**
 * Definition of table CSYNBR (Number series): one record format shared by all logical files.
 */
public class dCSYNBR extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final String[] NAMES = {"NBCONO", "NBDIVI", "NBNBTY", "NBNBID", "NBNBDE", "NBNBLO", "NBNBHI", "NBNBNR", "NBCHID"};
	private static final String[] HEADINGS = {"Company", "Division", "Number series type", "Number series", "Description", "From number", "To number", "Last number", "Changed by"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {3, 3, 2, 1, 40, 10, 10, 10, 10};
	private static final boolean[] NUMERIC = {true, false, false, false, false, true, true, true, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1, 2, 3}};
	private static final int[] STANDARD_KEYS = {4};

	public dCSYNBR() {
		super("Number series", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}
}
