package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CJBCMD (Batch job commands). The fields are held here and written to / read from
 * the record of logical file 0, the format all its logical files share.
 */
public class CJBCMD extends GenericMDB {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00"};
	private static final int[] pos = new int[LFs.length];
	private final MvxRecord[] record = new MvxRecord[1];

	private final MvxString BJNO = new MvxString(18);
	private int SEQN;
	private final MvxString QCMD = new MvxString(2000);

	public CJBCMD() {
		getDefinition();
		record[0] = new MvxRecord(def.getRecordSize(0));
		getContents(0);
		init(new String[] {"CJBCMD"}, LFs, pos, record);
	}

	public void setContents(MvxRecord mr, int LF) {
		MvxRecord r = record[0];
		if (mr != r) {
			System.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.buffer.length, r.buffer.length));
		}
		r.bufferPointer = 0;
		r.getString(BJNO);
		SEQN = r.getInt(5);
		r.getString(QCMD);
	}

	public MvxRecord getContents(int LF) {
		MvxRecord r = record[0];
		r.reset();
		r.set(BJNO);
		r.set(SEQN, 5);
		r.set(QCMD);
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
		BJNO.clear();
		SEQN = 0;
		QCMD.clear();
	}

	public int getRGDT() {
		return 0;
	}

	public int getRGTM() {
		return 0;
	}

	public MvxString setBJNO() {
		return BJNO;
	}

	public void setSEQN(int value) {
		SEQN = value;
	}

	public MvxString getQCMD() {
		return QCMD;
	}

	public MvxString setQCMD() {
		return QCMD;
	}
}
