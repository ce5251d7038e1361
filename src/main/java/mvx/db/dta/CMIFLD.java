package mvx.db.dta;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CMIFLD (MI transaction fields).
 */
public class CMIFLD extends TableMDB {

	private static final long serialVersionUID = 1L;

	private final MvxString MINM = new MvxString(10);
	private final MvxString TRNM = new MvxString(15);
	private char TRTP = ' ';
	private final MvxString FLNM = new MvxString(6);
	private final MvxString FLDS = new MvxString(40);
	private int FRPO;
	private int TOPO;
	private int LENG;
	private int MAND;
	private char TYPE = ' ';

	public CMIFLD() {
		initTable();
	}

	protected void readRecord(MvxRecord r) {
		r.getString(MINM);
		r.getString(TRNM);
		TRTP = r.getChar();
		r.getString(FLNM);
		r.getString(FLDS);
		FRPO = r.getInt(4);
		TOPO = r.getInt(4);
		LENG = r.getInt(4);
		MAND = r.getInt(1);
		TYPE = r.getChar();
	}

	protected void writeRecord(MvxRecord r) {
		r.set(MINM);
		r.set(TRNM);
		r.set(TRTP);
		r.set(FLNM);
		r.set(FLDS);
		r.set(FRPO, 4);
		r.set(TOPO, 4);
		r.set(LENG, 4);
		r.set(MAND, 1);
		r.set(TYPE);
	}

	public void clear() {
		super.clear();
		MINM.clear();
		TRNM.clear();
		TRTP = ' ';
		FLNM.clear();
		FLDS.clear();
		FRPO = 0;
		TOPO = 0;
		LENG = 0;
		MAND = 0;
		TYPE = ' ';
	}

	public MvxString setMINM() {
		return MINM;
	}

	public MvxString setTRNM() {
		return TRNM;
	}

	public void setTRTP(char value) {
		TRTP = value;
	}

	public MvxString getFLNM() {
		return FLNM;
	}

	public int getFRPO() {
		return FRPO;
	}

	public int getLENG() {
		return LENG;
	}
}
