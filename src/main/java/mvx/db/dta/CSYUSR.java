package mvx.db.dta;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CSYUSR (User per company/division).
 */
public class CSYUSR extends TableMDB {

	private static final long serialVersionUID = 1L;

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
		initTable();
	}

	protected void readRecord(MvxRecord r) {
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

	protected void writeRecord(MvxRecord r) {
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

	public MvxString getRESP() {
		return RESP;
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
