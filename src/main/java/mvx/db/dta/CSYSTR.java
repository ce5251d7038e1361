package mvx.db.dta;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CSYSTR (Company/division structure).
 */
public class CSYSTR extends TableMDB {

	private static final long serialVersionUID = 1L;

	private int CONO;
	private final MvxString DIVI = new MvxString(3);
	private final MvxString COFN = new MvxString(40);
	private final MvxString DIFN = new MvxString(36);
	private int PERM;
	private int FLSE;

	public CSYSTR() {
		initTable();
	}

	protected void readRecord(MvxRecord r) {
		CONO = r.getInt(3);
		r.getString(DIVI);
		r.getString(COFN);
		r.getString(DIFN);
		PERM = r.getInt(1);
		FLSE = r.getInt(1);
	}

	protected void writeRecord(MvxRecord r) {
		r.set(CONO, 3);
		r.set(DIVI);
		r.set(COFN);
		r.set(DIFN);
		r.set(PERM, 1);
		r.set(FLSE, 1);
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
