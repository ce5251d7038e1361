package mvx.db.dta;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CCTLSF (Stream file control).
 */
public class CCTLSF extends TableMDB {

	private static final long serialVersionUID = 1L;

	private final MvxString BJNO = new MvxString(18);
	private final MvxString PRTF = new MvxString(10);
	private final MvxString SSTA = new MvxString(4);
	private final MvxString MSID = new MvxString(7);
	private final MvxString MSGD = new MvxString(256);
	private final MvxString SVRA = new MvxString(60);
	private int PORT;
	private final MvxString RESP = new MvxString(10);
	private final MvxString MVIF = new MvxString(10);
	private final MvxString FMTP = new MvxString(10);
	private final MvxString HOLD = new MvxString(4);
	private final MvxString SAVE = new MvxString(4);
	private final MvxString CJNO = new MvxString(18);
	private final MvxString JNA = new MvxString(10);
	private final MvxString PGNM = new MvxString(10);
	private final MvxString USID = new MvxString(10);

	public CCTLSF() {
		initTable();
	}

	protected void readRecord(MvxRecord r) {
		r.getString(BJNO);
		r.getString(PRTF);
		r.getString(SSTA);
		r.getString(MSID);
		r.getString(MSGD);
		r.getString(SVRA);
		PORT = r.getInt(5);
		r.getString(RESP);
		r.getString(MVIF);
		r.getString(FMTP);
		r.getString(HOLD);
		r.getString(SAVE);
		r.getString(CJNO);
		r.getString(JNA);
		r.getString(PGNM);
		r.getString(USID);
	}

	protected void writeRecord(MvxRecord r) {
		r.set(BJNO);
		r.set(PRTF);
		r.set(SSTA);
		r.set(MSID);
		r.set(MSGD);
		r.set(SVRA);
		r.set(PORT, 5);
		r.set(RESP);
		r.set(MVIF);
		r.set(FMTP);
		r.set(HOLD);
		r.set(SAVE);
		r.set(CJNO);
		r.set(JNA);
		r.set(PGNM);
		r.set(USID);
	}

	public void clear() {
		super.clear();
		BJNO.clear();
		PRTF.clear();
		SSTA.clear();
		MSID.clear();
		MSGD.clear();
		SVRA.clear();
		PORT = 0;
		RESP.clear();
		MVIF.clear();
		FMTP.clear();
		HOLD.clear();
		SAVE.clear();
		CJNO.clear();
		JNA.clear();
		PGNM.clear();
		USID.clear();
	}

	public MvxString getBJNO() {
		return BJNO;
	}

	public MvxString setBJNO() {
		return BJNO;
	}

	public MvxString getPRTF() {
		return PRTF;
	}

	public MvxString setPRTF() {
		return PRTF;
	}

	public MvxString getSSTA() {
		return SSTA;
	}

	public MvxString setSSTA() {
		return SSTA;
	}

	public MvxString setMSID() {
		return MSID;
	}

	public MvxString setMSGD() {
		return MSGD;
	}

	public MvxString getSVRA() {
		return SVRA;
	}

	public MvxString setSVRA() {
		return SVRA;
	}

	public int getPORT() {
		return PORT;
	}

	public void setPORT(int value) {
		PORT = value;
	}

	public MvxString getRESP() {
		return RESP;
	}

	public MvxString setRESP() {
		return RESP;
	}

	public MvxString getMVIF() {
		return MVIF;
	}

	public MvxString setMVIF() {
		return MVIF;
	}

	public MvxString getFMTP() {
		return FMTP;
	}

	public MvxString getHOLD() {
		return HOLD;
	}

	public MvxString setHOLD() {
		return HOLD;
	}

	public MvxString getSAVE() {
		return SAVE;
	}

	public MvxString setSAVE() {
		return SAVE;
	}
}
