package mvx.db.dta;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CSYNBR (Number series).
 */
public class CSYNBR extends TableMDB {

	private static final long serialVersionUID = 1L;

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
		initTable();
	}

	protected void readRecord(MvxRecord r) {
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

	protected void writeRecord(MvxRecord r) {
		r.set(CONO, 3);
		r.set(DIVI);
		r.set(NBTY);
		r.set(NBID);
		r.set(NBDE);
		r.set(NBLO, 10);
		r.set(NBHI, 10);
		r.set(NBNR, 10);
		r.set(CHID);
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
