package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CSYSTR (Company/division structure). The fields are held here and written to / read from
 * the record of logical file 0, the format all its logical files share.
 */
public class CSYSTR extends GenericMDB {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final int[] pos = new int[LFs.length];
	private final MvxRecord[] record = new MvxRecord[1];

	private int CONO;
	private final MvxString DIVI = new MvxString(3);
	private final MvxString COFN = new MvxString(40);
	private final MvxString DIFN = new MvxString(36);
	private int PERM;
	private int FLSE;

	public CSYSTR() {
		getDefinition();
		record[0] = new MvxRecord(def.getRecordSize(0));
		getContents(0);
		init(new String[] {"CSYSTR"}, LFs, pos, record);
	}

	public void setContents(MvxRecord mr, int LF) {
		MvxRecord r = record[0];
		if (mr != r) {
			System.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.buffer.length, r.buffer.length));
		}
		r.bufferPointer = 0;
		CONO = r.getInt(3);
		r.getString(DIVI);
		r.getString(COFN);
		r.getString(DIFN);
		PERM = r.getInt(1);
		FLSE = r.getInt(1);
	}

	public MvxRecord getContents(int LF) {
		MvxRecord r = record[0];
		r.reset();
		r.set(CONO, 3);
		r.set(DIVI);
		r.set(COFN);
		r.set(DIFN);
		r.set(PERM, 1);
		r.set(FLSE, 1);
		return r;
	}

	public MvxRecord getKeyRec(String LF, int noKeys) {
		return getKeyRec(getLFNumber(LF), noKeys);
	}

	// The key is the key fields of the current record, noKeys = 0 means all of them
	public MvxRecord getKeyRec(int LF, int noKeys) {
		GenericDef d = getDefinition();
		if (noKeys == 0) noKeys = d.getNrOfKeysInLF(LF);
		MvxRecord r = getContents(LF);
		MvxRecord key = new MvxRecord(d.getKeyNrOfBytes(LF, noKeys));
		for (int i = 0; i < noKeys; i++) {
			int field = d.getKeyPtr(LF, i);
			System.arraycopy(r.buffer, d.getFieldOffset(field, LF), key.buffer, d.getKeyOffset(LF, i),
					d.getFieldByteLength(LF, field));
		}
		key.bufferPointer = key.buffer.length;
		return key;
	}

	public void clear() {
		super.clear();
		CONO = 0;
		DIVI.clear();
		COFN.clear();
		DIFN.clear();
		PERM = 0;
		FLSE = 0;
	}

	public int getRGDT() {
		return 0;
	}

	public int getRGTM() {
		return 0;
	}

	public void setCONO(int value) {
		CONO = value;
	}

	public MvxString setDIVI() {
		return DIVI;
	}

	public MvxString getCOFN() {
		return COFN;
	}

	public MvxString getDIFN() {
		return DIFN;
	}

	public int getPERM() {
		return PERM;
	}

	public int getFLSE() {
		return FLSE;
	}
}
