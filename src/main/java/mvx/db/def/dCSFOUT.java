package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CSFOUT (Stream file output): one record format shared by all logical files.
 */
public class dCSFOUT extends GenericDef {

	private static final long serialVersionUID = 1L;
	static final String[] LFs = {"00"};
	private static final String[] NAMES = {"SOBJNO", "SOPRTF", "SOSEQN", "SOMEDC", "SOTFNO", "SOOUTP", "SOFAXT", "SOSUBJ", "SONOTE", "SOUDTA", "SOTFT1", "SOARCH", "SOFDES", "SOFSUX", "SODEV", "SOFOVR", "SOTRAY", "SOFMTP", "SOBINX", "SOCOPY", "SOTOMA", "SOFRMA", "SOCCMA", "SOFLRN", "SOMARI", "SOLAYC"};
	private static final String[] HEADINGS = {"Job number", "Printer file", "Sequence number", "Media", "Fax number", "Fax priority", "Send time", "Subject", "Note", "User data", "Text", "Archive", "File destination", "File type", "Device", "Overlay", "Tray", "Paper size", "Bin", "Copies", "To mail", "From mail", "Copy mail", "Attachment", "Country", "Layout change"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {18, 10, 3, 10, 20, 1, 6, 60, 60, 60, 60, 1, 120, 10, 10, 10, 10, 10, 10, 3, 120, 60, 120, 60, 3, 10};
	private static final boolean[] NUMERIC = {false, false, true, false, false, false, true, false, false, false, false, true, false, false, false, false, false, false, false, true, false, false, false, false, false, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1, 2}};
	private static final int[] STANDARD_KEYS = {3};

	public dCSFOUT() {
		long[] format = new long[NAMES.length];
		int offset = 0;
		for (int i = 0; i < format.length; i++) {
			format[i] = getFlyingDefBuffer(offset, LENGTHS[i], 0, NUMERIC[i] ? _DB_TYPE_DECIMAL_ : _DB_TYPE_CHAR_);
			offset += byteLength(i);
		}
		int[][] keys = new int[KEYS.length][];
		for (int lf = 0; lf < keys.length; lf++) {
			keys[lf] = new int[KEYS[lf].length];
			int keyOffset = 0;
			for (int k = 0; k < keys[lf].length; k++) {
				keys[lf][k] = KEYS[lf][k] << 16 | keyOffset | (k >= STANDARD_KEYS[lf] ? 1 << 30 : 0);
				keyOffset += byteLength(KEYS[lf][k]);
			}
		}
		init("Stream file output", "", new long[][] {format}, new String[][] {NAMES}, new String[][] {HEADINGS},
				keys, new int[] {offset}, new int[1], new int[LFs.length], LFs, null, null, false, false);
	}

	// Bytes in the record: two per character, packed decimal for numbers
	private static int byteLength(int field) {
		return NUMERIC[field] ? LENGTHS[field] / 2 + 1 : 2 * LENGTHS[field];
	}

	public int getNonKeyFieldIndex() {
		for (int i = 0; i < NAMES.length; i++) {
			if (!isKeyField(0, i)) return i;
		}
		return -1;
	}

	public String getNonKeyField() {
		int i = getNonKeyFieldIndex();
		return i < 0 ? null : NAMES[i];
	}
}
