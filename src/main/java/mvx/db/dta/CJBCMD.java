package mvx.db.dta;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CJBCMD (Batch job commands).
 */
public class CJBCMD extends TableMDB {

	private static final long serialVersionUID = 1L;

	private final MvxString BJNO = new MvxString(18);
	private int SEQN;
	private final MvxString QCMD = new MvxString(2000);

	public CJBCMD() {
		initTable();
	}

	protected void readRecord(MvxRecord r) {
		r.getString(BJNO);
		SEQN = r.getInt(5);
		r.getString(QCMD);
	}

	protected void writeRecord(MvxRecord r) {
		r.set(BJNO);
		r.set(SEQN, 5);
		r.set(QCMD);
	}

	public void clear() {
		super.clear();
		BJNO.clear();
		SEQN = 0;
		QCMD.clear();
	}

	public MvxString setBJNO() {
		return BJNO;
	}

	public void setSEQN(int value) {
		SEQN = value;
	}

	public MvxString getQCMD() {
		return QCMD;
	}

	public MvxString setQCMD() {
		return QCMD;
	}
}
