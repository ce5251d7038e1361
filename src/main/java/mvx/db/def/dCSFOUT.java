package mvx.db.def;

/**
 * Definition of table CSFOUT (Stream file output): one record format shared by all logical files.
 */
public class dCSFOUT extends TableDef {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final String[] NAMES = {"SOBJNO", "SOPRTF", "SOSEQN", "SOMEDC", "SOTFNO", "SOOUTP", "SOFAXT", "SOSUBJ", "SONOTE", "SOUDTA", "SOTFT1", "SOARCH", "SOFDES", "SOFSUX", "SODEV", "SOFOVR", "SOTRAY", "SOFMTP", "SOBINX", "SOCOPY", "SOTOMA", "SOFRMA", "SOCCMA", "SOFLRN", "SOMARI", "SOLAYC"};
	private static final String[] HEADINGS = {"Job number", "Printer file", "Sequence number", "Media", "Fax number", "Fax priority", "Send time", "Subject", "Note", "User data", "Text", "Archive", "File destination", "File type", "Device", "Overlay", "Tray", "Paper size", "Bin", "Copies", "To mail", "From mail", "Copy mail", "Attachment", "Country", "Layout change"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {18, 10, 3, 10, 20, 1, 6, 60, 60, 60, 60, 1, 120, 10, 10, 10, 10, 10, 10, 3, 120, 60, 120, 60, 3, 10};
	private static final boolean[] NUMERIC = {false, false, true, false, false, false, true, false, false, false, false, true, false, false, false, false, false, false, false, true, false, false, false, false, false, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1, 2}};
	private static final int[] STANDARD_KEYS = {3};

	public dCSFOUT() {
		super("Stream file output", LFs, NAMES, HEADINGS, LENGTHS, NUMERIC, KEYS, STANDARD_KEYS);
	}
}
