package mvx.db.dta;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table FPWAUT (MI authority).
 */
public class FPWAUT extends TableMDB {

	private static final long serialVersionUID = 1L;

	private final MvxString USID = new MvxString(10);
	private final MvxString PGNM = new MvxString(10);
	private final MvxString TRNM = new MvxString(15);

	public FPWAUT() {
		initTable();
	}

	protected void readRecord(MvxRecord r) {
		r.getString(USID);
		r.getString(PGNM);
		r.getString(TRNM);
	}

	protected void writeRecord(MvxRecord r) {
		r.set(USID);
		r.set(PGNM);
		r.set(TRNM);
	}

	public void clear() {
		super.clear();
		USID.clear();
		PGNM.clear();
		TRNM.clear();
	}

	public MvxString setUSID() {
		return USID;
	}

	public MvxString setPGNM() {
		return PGNM;
	}

	public MvxString getTRNM() {
		return TRNM;
	}

	public MvxString setTRNM() {
		return TRNM;
	}
}
