package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CJBLOG (Job log). The fields are held here and written to / read from
 * the record of logical file 0, the format all its logical files share.
 */
public class CJBLOG extends GenericMDB {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final int[] pos = new int[LFs.length];
	private final MvxRecord[] record = new MvxRecord[1];

	private int RGDT;
	private int RGTM;
	private final MvxString CHID = new MvxString(10);
	private int CHNO;
	private int SEVL;
	private final MvxString MSID = new MvxString(7);
	private final MvxString MSGD = new MvxString(256);

	public CJBLOG() {
		getDefinition();
		record[0] = new MvxRecord(def.getRecordSize(0));
		getContents(0);
		init(new String[] {"CJBLOG"}, LFs, pos, record);
	}

	public void setContents(MvxRecord mr, int LF) {
		MvxRecord r = record[0];
		if (mr != r) {
			System.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.buffer.length, r.buffer.length));
		}
		r.bufferPointer = 0;
		RGDT = r.getInt(8);
		RGTM = r.getInt(6);
		r.getString(CHID);
		CHNO = r.getInt(3);
		SEVL = r.getInt(2);
		r.getString(MSID);
		r.getString(MSGD);
	}

	public MvxRecord getContents(int LF) {
		MvxRecord r = record[0];
		r.reset();
		r.set(RGDT, 8);
		r.set(RGTM, 6);
		r.set(CHID);
		r.set(CHNO, 3);
		r.set(SEVL, 2);
		r.set(MSID);
		r.set(MSGD);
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
		RGDT = 0;
		RGTM = 0;
		CHID.clear();
		CHNO = 0;
		SEVL = 0;
		MSID.clear();
		MSGD.clear();
	}

	public int getRGDT() {
		return RGDT;
	}

	public void setRGDT(int value) {
		RGDT = value;
	}

	public int getRGTM() {
		return RGTM;
	}

	public void setRGTM(int value) {
		RGTM = value;
	}

	public MvxString getCHID() {
		return CHID;
	}

	public MvxString setCHID() {
		return CHID;
	}

	public void setCHNO(int value) {
		CHNO = value;
	}

	public void setSEVL(int value) {
		SEVL = value;
	}

	public MvxString setMSID() {
		return MSID;
	}

	public MvxString getMSID() {
		return MSID;
	}

	public MvxString getMSGD() {
		return MSGD;
	}

	public MvxString setMSGD() {
		return MSGD;
	}
}
