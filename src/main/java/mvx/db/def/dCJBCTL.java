package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CJBCTL (Batch job control): one record format shared by all logical files.
 */
public class dCJBCTL extends GenericDef {

	private static final long serialVersionUID = 1L;
	static final String[] LFs = {"00", "30"};
	private static final String[] NAMES = {"JCCONO", "JCDIVI", "JCSVRA", "JCCLIA", "JCJOBQ", "JCJBPR", "JCSTAT", "JCBJNO", "JCJNA", "JCJNU", "JCHIST", "JCRGDT", "JCRGTM", "JCLMDT", "JCLMTM", "JCCHNO", "JCCHID"};
	private static final String[] HEADINGS = {"Company", "Division", "Server address", "Client address", "Job queue", "Job priority", "Status", "Job number", "Job name", "Job id", "Keep history", "Entry date", "Entry time", "Change date", "Change time", "Change number", "Changed by"};
	// Characters for alpha fields, digits for numeric fields
	private static final int[] LENGTHS = {3, 3, 60, 60, 10, 1, 2, 18, 10, 6, 1, 8, 6, 8, 6, 3, 10};
	private static final boolean[] NUMERIC = {true, false, false, false, false, false, false, false, false, false, true, true, true, true, true, true, false};
	// Key fields per LF (field indexes); fields after the first STANDARD_KEYS only make the index unique
	private static final int[][] KEYS = {{0, 1, 7}, {7, 0, 1}};
	private static final int[] STANDARD_KEYS = {3, 1};

	public dCJBCTL() {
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
		init("Batch job control", "", new long[][] {format}, new String[][] {NAMES}, new String[][] {HEADINGS},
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
