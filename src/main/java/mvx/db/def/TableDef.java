package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of a table with one record format shared by all its logical files, built from
 * the names, headings, lengths and types of its fields and the key fields of each logical file.
 */
public abstract class TableDef extends GenericDef {

	private static final long serialVersionUID = 1L;

	// lengths: characters for alpha fields, digits for numeric fields.
	// keys: key fields per LF (field indexes); fields after the first standardKeys only make the index unique
	protected TableDef(String description, String[] LFs, String[] names, String[] headings, int[] lengths,
			boolean[] numeric, int[][] keys, int[] standardKeys) {
		long[] format = new long[names.length];
		int offset = 0;
		for (int i = 0; i < format.length; i++) {
			format[i] = getFlyingDefBuffer(offset, lengths[i], 0, numeric[i] ? _DB_TYPE_DECIMAL_ : _DB_TYPE_CHAR_);
			offset += byteLength(lengths[i], numeric[i]);
		}
		int[][] keyDefs = new int[keys.length][];
		for (int lf = 0; lf < keyDefs.length; lf++) {
			keyDefs[lf] = new int[keys[lf].length];
			int keyOffset = 0;
			for (int k = 0; k < keyDefs[lf].length; k++) {
				int field = keys[lf][k];
				keyDefs[lf][k] = field << 16 | keyOffset | (k >= standardKeys[lf] ? 1 << 30 : 0);
				keyOffset += byteLength(lengths[field], numeric[field]);
			}
		}
		init(description, "", new long[][] {format}, new String[][] {names}, new String[][] {headings},
				keyDefs, new int[] {offset}, new int[1], new int[LFs.length], LFs, null, null, false, false);
	}

	// Bytes in the record: two per character, packed decimal for numbers
	private static int byteLength(int length, boolean numeric) {
		return numeric ? length / 2 + 1 : 2 * length;
	}

	public int getNonKeyFieldIndex() {
		for (int i = 0; i < getNrOfFields(0); i++) {
			if (!isKeyField(0, i)) return i;
		}
		return -1;
	}

	public String getNonKeyField() {
		int i = getNonKeyFieldIndex();
		return i < 0 ? null : getFieldName(i, 0);
	}
}
