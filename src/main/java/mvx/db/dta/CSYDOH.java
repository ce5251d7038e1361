package mvx.db.dta;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CSYDOH (Document output header).
 */
public class CSYDOH extends TableMDB {

	private static final long serialVersionUID = 1L;

	private int CONO;
	private final MvxString DIVI = new MvxString(3);
	private final MvxString PRTF = new MvxString(10);
	private final MvxString LNRE = new MvxString(2);

	public CSYDOH() {
		initTable();
	}

	protected void readRecord(MvxRecord r) {
		CONO = r.getInt(3);
		r.getString(DIVI);
		r.getString(PRTF);
		r.getString(LNRE);
	}

	protected void writeRecord(MvxRecord r) {
		r.set(CONO, 3);
		r.set(DIVI);
		r.set(PRTF);
		r.set(LNRE);
	}

	public void clear() {
		super.clear();
		CONO = 0;
		DIVI.clear();
		PRTF.clear();
		LNRE.clear();
	}

	public MvxString getLNRE() {
		return LNRE;
	}
}
