package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CMIFLD (MI transaction fields). The fields are held here and written to / read from
 * the record of logical file 0, the format all its logical files share.
 */
public class CMIFLD extends GenericMDB {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00", "10"};
	private static final int[] pos = new int[LFs.length];
	private final MvxRecord[] record = new MvxRecord[1];

	private final MvxString MINM = new MvxString(10);
	private final MvxString TRNM = new MvxString(15);
	private char TRTP = ' ';
	private final MvxString FLNM = new MvxString(6);
	private final MvxString FLDS = new MvxString(40);
	private int FRPO;
	private int TOPO;
	private int LENG;
	private int MAND;
	private char TYPE = ' ';

	public CMIFLD() {
		getDefinition();
		record[0] = new MvxRecord(def.getRecordSize(0));
		getContents(0);
		init(new String[] {"CMIFLD", "CMIFLD"}, LFs, pos, record);
	}

	public void setContents(MvxRecord mr, int LF) {
		MvxRecord r = record[0];
		if (mr != r) {
			System.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.buffer.length, r.buffer.length));
		}
		r.bufferPointer = 0;
		r.getString(MINM);
		r.getString(TRNM);
		TRTP = r.getChar();
		r.getString(FLNM);
		r.getString(FLDS);
		FRPO = r.getInt(4);
		TOPO = r.getInt(4);
		LENG = r.getInt(4);
		MAND = r.getInt(1);
		TYPE = r.getChar();
	}

	public MvxRecord getContents(int LF) {
		MvxRecord r = record[0];
		r.reset();
		r.set(MINM);
		r.set(TRNM);
		r.set(TRTP);
		r.set(FLNM);
		r.set(FLDS);
		r.set(FRPO, 4);
		r.set(TOPO, 4);
		r.set(LENG, 4);
		r.set(MAND, 1);
		r.set(TYPE);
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
		MINM.clear();
		TRNM.clear();
		TRTP = ' ';
		FLNM.clear();
		FLDS.clear();
		FRPO = 0;
		TOPO = 0;
		LENG = 0;
		MAND = 0;
		TYPE = ' ';
	}

	public int getRGDT() {
		return 0;
	}

	public int getRGTM() {
		return 0;
	}

	public MvxString setMINM() {
		return MINM;
	}

	public MvxString setTRNM() {
		return TRNM;
	}

	public void setTRTP(char value) {
		TRTP = value;
	}

	public MvxString getFLNM() {
		return FLNM;
	}

	public int getFRPO() {
		return FRPO;
	}

	public int getLENG() {
		return LENG;
	}
}
