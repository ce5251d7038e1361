package mvx.db.dta;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CJBLOG (Job log).
 */
public class CJBLOG extends TableMDB {

	private static final long serialVersionUID = 1L;

	private int RGDT;
	private int RGTM;
	private final MvxString CHID = new MvxString(10);
	private int CHNO;
	private int SEVL;
	private final MvxString MSID = new MvxString(7);
	private final MvxString MSGD = new MvxString(256);

	public CJBLOG() {
		initTable();
	}

	protected void readRecord(MvxRecord r) {
		RGDT = r.getInt(8);
		RGTM = r.getInt(6);
		r.getString(CHID);
		CHNO = r.getInt(3);
		SEVL = r.getInt(2);
		r.getString(MSID);
		r.getString(MSGD);
	}

	protected void writeRecord(MvxRecord r) {
		r.set(RGDT, 8);
		r.set(RGTM, 6);
		r.set(CHID);
		r.set(CHNO, 3);
		r.set(SEVL, 2);
		r.set(MSID);
		r.set(MSGD);
	}

	public void clear() {
		super.clear();
		RGDT = 0;
		RGTM = 0;
		CHID.clear();
		CHNO = 0;
		SEVL = 0;
		MSID.clear();
		MSGD.clear();
	}

	public int getRGDT() {
		return RGDT;
	}

	public void setRGDT(int value) {
		RGDT = value;
	}

	public int getRGTM() {
		return RGTM;
	}

	public void setRGTM(int value) {
		RGTM = value;
	}

	public MvxString getCHID() {
		return CHID;
	}

	public MvxString setCHID() {
		return CHID;
	}

	public void setCHNO(int value) {
		CHNO = value;
	}

	public void setSEVL(int value) {
		SEVL = value;
	}

	public MvxString setMSID() {
		return MSID;
	}

	public MvxString getMSID() {
		return MSID;
	}

	public MvxString getMSGD() {
		return MSGD;
	}

	public MvxString setMSGD() {
		return MSGD;
	}
}
