package mvx.db.dta;

import mvx.util.MvxRecord;

/**
 * Table CSYCAL (Company calendar).
 */
public class CSYCAL extends TableMDB {

	private static final long serialVersionUID = 1L;

	private int CONO;
	private int YMD8;
	private int WDNO;

	public CSYCAL() {
		initTable();
	}

	protected void readRecord(MvxRecord r) {
		CONO = r.getInt(3);
		YMD8 = r.getInt(8);
		WDNO = r.getInt(1);
	}

	protected void writeRecord(MvxRecord r) {
		r.set(CONO, 3);
		r.set(YMD8, 8);
		r.set(WDNO, 1);
	}

	public void clear() {
		super.clear();
		CONO = 0;
		YMD8 = 0;
		WDNO = 0;
	}
}
