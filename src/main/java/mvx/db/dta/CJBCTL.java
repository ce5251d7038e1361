package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CJBCTL (Batch job control). The fields are held here and written to / read from
 * the record of logical file 0, the format all its logical files share.
 */
public class CJBCTL extends GenericMDB {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00", "30"};
	private static final int[] pos = new int[LFs.length];
	private final MvxRecord[] record = new MvxRecord[1];

	private int CONO;
	private final MvxString DIVI = new MvxString(3);
	private final MvxString SVRA = new MvxString(60);
	private final MvxString CLIA = new MvxString(60);
	private final MvxString JOBQ = new MvxString(10);
	private char JBPR = ' ';
	private final MvxString STAT = new MvxString(2);
	private final MvxString BJNO = new MvxString(18);
	private final MvxString JNA = new MvxString(10);
	private final MvxString JNU = new MvxString(6);
	private int HIST;
	private int RGDT;
	private int RGTM;
	private int LMDT;
	private int LMTM;
	private int CHNO;
	private final MvxString CHID = new MvxString(10);

	public CJBCTL() {
		getDefinition();
		record[0] = new MvxRecord(def.getRecordSize(0));
		getContents(0);
		init(new String[] {"CJBCTL", "CJBCTL"}, LFs, pos, record);
	}

	public void setContents(MvxRecord mr, int LF) {
		MvxRecord r = record[0];
		if (mr != r) {
			System.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.buffer.length, r.buffer.length));
		}
		r.bufferPointer = 0;
		CONO = r.getInt(3);
		r.getString(DIVI);
		r.getString(SVRA);
		r.getString(CLIA);
		r.getString(JOBQ);
		JBPR = r.getChar();
		r.getString(STAT);
		r.getString(BJNO);
		r.getString(JNA);
		r.getString(JNU);
		HIST = r.getInt(1);
		RGDT = r.getInt(8);
		RGTM = r.getInt(6);
		LMDT = r.getInt(8);
		LMTM = r.getInt(6);
		CHNO = r.getInt(3);
		r.getString(CHID);
	}

	public MvxRecord getContents(int LF) {
		MvxRecord r = record[0];
		r.reset();
		r.set(CONO, 3);
		r.set(DIVI);
		r.set(SVRA);
		r.set(CLIA);
		r.set(JOBQ);
		r.set(JBPR);
		r.set(STAT);
		r.set(BJNO);
		r.set(JNA);
		r.set(JNU);
		r.set(HIST, 1);
		r.set(RGDT, 8);
		r.set(RGTM, 6);
		r.set(LMDT, 8);
		r.set(LMTM, 6);
		r.set(CHNO, 3);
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
		SVRA.clear();
		CLIA.clear();
		JOBQ.clear();
		JBPR = ' ';
		STAT.clear();
		BJNO.clear();
		JNA.clear();
		JNU.clear();
		HIST = 0;
		RGDT = 0;
		RGTM = 0;
		LMDT = 0;
		LMTM = 0;
		CHNO = 0;
		CHID.clear();
	}

	public void setCONO(int value) {
		CONO = value;
	}

	public MvxString setDIVI() {
		return DIVI;
	}

	public MvxString getSTAT() {
		return STAT;
	}

	public MvxString setSTAT() {
		return STAT;
	}

	public MvxString setBJNO() {
		return BJNO;
	}

	public int getHIST() {
		return HIST;
	}

	public void setHIST(int value) {
		HIST = value;
	}

	public int getRGDT() {
		return RGDT;
	}

	public int getRGTM() {
		return RGTM;
	}

	public void setLMDT(int value) {
		LMDT = value;
	}

	public void setLMTM(int value) {
		LMTM = value;
	}
}
