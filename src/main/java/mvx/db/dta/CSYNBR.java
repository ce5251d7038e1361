package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CSYNBR (Number series). The fields are held here and written to / read from
 * the record of logical file 0, the format all its logical files share.
 */
public class CSYNBR extends GenericMDB {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final int[] pos = new int[LFs.length];
	private final MvxRecord[] record = new MvxRecord[1];

	private int CONO;
	private final MvxString DIVI = new MvxString(3);
	private final MvxString NBTY = new MvxString(2);
	private char NBID = ' ';
	private final MvxString NBDE = new MvxString(40);
	private long NBLO;
	private long NBHI;
	private long NBNR;
	private final MvxString CHID = new MvxString(10);

	public CSYNBR() {
		getDefinition();
		record[0] = new MvxRecord(def.getRecordSize(0));
		getContents(0);
		init(new String[] {"CSYNBR"}, LFs, pos, record);
	}

	public void setContents(MvxRecord mr, int LF) {
		MvxRecord r = record[0];
		if (mr != r) {
			System.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.buffer.length, r.buffer.length));
		}
		r.bufferPointer = 0;
		CONO = r.getInt(3);
		r.getString(DIVI);
		r.getString(NBTY);
		NBID = r.getChar();
		r.getString(NBDE);
		NBLO = r.getLong(10);
		NBHI = r.getLong(10);
		NBNR = r.getLong(10);
		r.getString(CHID);
	}

	public MvxRecord getContents(int LF) {
		MvxRecord r = record[0];
		r.reset();
		r.set(CONO, 3);
		r.set(DIVI);
		r.set(NBTY);
		r.set(NBID);
		r.set(NBDE);
		r.set(NBLO, 10);
		r.set(NBHI, 10);
		r.set(NBNR, 10);
		r.set(CHID);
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
		NBTY.clear();
		NBID = ' ';
		NBDE.clear();
		NBLO = 0;
		NBHI = 0;
		NBNR = 0;
		CHID.clear();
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

	public MvxString setNBTY() {
		return NBTY;
	}

	public void setNBID(char value) {
		NBID = value;
	}

	public MvxString setNBDE() {
		return NBDE;
	}

	public void setNBLO(long value) {
		NBLO = value;
	}

	public void setNBHI(long value) {
		NBHI = value;
	}

	public long getNBNR() {
		return NBNR;
	}

	public void setNBNR(long value) {
		NBNR = value;
	}

	public MvxString setCHID() {
		return CHID;
	}
}
