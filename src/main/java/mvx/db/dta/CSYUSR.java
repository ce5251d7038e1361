package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CSYUSR (User per company/division). The fields are held here and written to / read from
 * the record of logical file 0, the format all its logical files share.
 */
public class CSYUSR extends GenericMDB {

	private static final long serialVersionUID = 1L;
	private static final String[] LFs = {"00", "10"};
	private static final int[] pos = new int[LFs.length];
	private final MvxRecord[] record = new MvxRecord[1];

	private int CONO;
	private final MvxString DIVI = new MvxString(3);
	private final MvxString RESP = new MvxString(10);
	private final MvxString TX40 = new MvxString(40);
	private final MvxString LANC = new MvxString(2);
	private final MvxString DTFM = new MvxString(3);
	private char DCFM = ' ';
	private final MvxString FACI = new MvxString(3);
	private final MvxString WHLO = new MvxString(3);
	private final MvxString DFMN = new MvxString(10);
	private final MvxString MNVR = new MvxString(10);
	private int MNLC;
	private int MNMN;
	private int TLVA;

	public CSYUSR() {
		getDefinition();
		record[0] = new MvxRecord(def.getRecordSize(0));
		getContents(0);
		init(new String[] {"CSYUSR", "CSYUSR"}, LFs, pos, record);
	}

	public void setContents(MvxRecord mr, int LF) {
		MvxRecord r = record[0];
		if (mr != r) {
			System.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.buffer.length, r.buffer.length));
		}
		r.bufferPointer = 0;
		CONO = r.getInt(3);
		r.getString(DIVI);
		r.getString(RESP);
		r.getString(TX40);
		r.getString(LANC);
		r.getString(DTFM);
		DCFM = r.getChar();
		r.getString(FACI);
		r.getString(WHLO);
		r.getString(DFMN);
		r.getString(MNVR);
		MNLC = r.getInt(1);
		MNMN = r.getInt(1);
		TLVA = r.getInt(2);
	}

	public MvxRecord getContents(int LF) {
		MvxRecord r = record[0];
		r.reset();
		r.set(CONO, 3);
		r.set(DIVI);
		r.set(RESP);
		r.set(TX40);
		r.set(LANC);
		r.set(DTFM);
		r.set(DCFM);
		r.set(FACI);
		r.set(WHLO);
		r.set(DFMN);
		r.set(MNVR);
		r.set(MNLC, 1);
		r.set(MNMN, 1);
		r.set(TLVA, 2);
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
		RESP.clear();
		TX40.clear();
		LANC.clear();
		DTFM.clear();
		DCFM = ' ';
		FACI.clear();
		WHLO.clear();
		DFMN.clear();
		MNVR.clear();
		MNLC = 0;
		MNMN = 0;
		TLVA = 0;
	}

	public int getRGDT() {
		return 0;
	}

	public int getRGTM() {
		return 0;
	}

	public int getCONO() {
		return CONO;
	}

	public void setCONO(int value) {
		CONO = value;
	}

	public MvxString getDIVI() {
		return DIVI;
	}

	public MvxString setDIVI() {
		return DIVI;
	}

	public MvxString setRESP() {
		return RESP;
	}

	public MvxString getTX40() {
		return TX40;
	}

	public MvxString getLANC() {
		return LANC;
	}

	public MvxString getDTFM() {
		return DTFM;
	}

	public char getDCFM() {
		return DCFM;
	}

	public MvxString getFACI() {
		return FACI;
	}

	public MvxString getWHLO() {
		return WHLO;
	}

	public MvxString getDFMN() {
		return DFMN;
	}

	public MvxString getMNVR() {
		return MNVR;
	}

	public int getMNLC() {
		return MNLC;
	}

	public int getMNMN() {
		return MNMN;
	}

	public int getTLVA() {
		return TLVA;
	}
}
