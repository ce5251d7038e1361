package mvx.db.dta;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CJBCTL (Batch job control).
 */
public class CJBCTL extends TableMDB {

	private static final long serialVersionUID = 1L;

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
		initTable();
	}

	protected void readRecord(MvxRecord r) {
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

	protected void writeRecord(MvxRecord r) {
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
