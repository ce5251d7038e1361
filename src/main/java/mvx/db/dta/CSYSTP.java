package mvx.db.dta;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CSYSTP (Program start parameters).
 */
public class CSYSTP extends TableMDB {

	private static final long serialVersionUID = 1L;

	private int CONO;
	private final MvxString PGNM = new MvxString(10);
	private final MvxString PARA = new MvxString(30);

	public CSYSTP() {
		initTable();
	}

	protected void readRecord(MvxRecord r) {
		CONO = r.getInt(3);
		r.getString(PGNM);
		r.getString(PARA);
	}

	protected void writeRecord(MvxRecord r) {
		r.set(CONO, 3);
		r.set(PGNM);
		r.set(PARA);
	}

	public void clear() {
		super.clear();
		CONO = 0;
		PGNM.clear();
		PARA.clear();
	}

	public MvxString getPARA() {
		return PARA;
	}
}
