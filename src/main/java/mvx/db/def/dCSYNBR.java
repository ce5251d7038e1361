package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CSYNBR (Number series): one record format shared by all logical files.
 */
public class dCSYNBR extends GenericDef {

	private static final long serialVersionUID = 1L;
	static final String[] LFs = {"00"};
	private static final String[] NAMES = {"NBCONO", "NBDIVI", "NBNBTY", "NBNBID", "NBNBDE", "NBNBLO", "NBNBHI", "NBNBNR", "NBCHID"};
	private static final String[] HEADINGS = {"Company", "Division", "Number series type", "Number series", "Description", "From number", "To number", "Last number", "Changed by"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {3, 3, 2, 1, 40, 10, 10, 10, 10};
	private static final boolean[] NUMERIC = {true, false, false, false, false, true, true, true, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1, 2, 3}};
	private static final int[] STANDARD_KEYS = {4};

	public dCSYNBR() {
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
		init("Number series", "", new long[][] {format}, new String[][] {NAMES}, new String[][] {HEADINGS},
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
