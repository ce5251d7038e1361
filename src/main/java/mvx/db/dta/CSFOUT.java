package mvx.db.dta;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Table CSFOUT (Stream file output).
 */
public class CSFOUT extends TableMDB {

	private static final long serialVersionUID = 1L;

	private final MvxString BJNO = new MvxString(18);
	private final MvxString PRTF = new MvxString(10);
	private int SEQN;
	private final MvxString MEDC = new MvxString(10);
	private final MvxString TFNO = new MvxString(20);
	private final MvxString OUTP = new MvxString(1);
	private int FAXT;
	private final MvxString SUBJ = new MvxString(60);
	private final MvxString NOTE = new MvxString(60);
	private final MvxString UDTA = new MvxString(60);
	private final MvxString TFT1 = new MvxString(60);
	private int ARCH;
	private final MvxString FDES = new MvxString(120);
	private final MvxString FSUX = new MvxString(10);
	private final MvxString DEV = new MvxString(10);
	private final MvxString FOVR = new MvxString(10);
	private final MvxString TRAY = new MvxString(10);
	private final MvxString FMTP = new MvxString(10);
	private final MvxString BINX = new MvxString(10);
	private int COPY;
	private final MvxString TOMA = new MvxString(120);
	private final MvxString FRMA = new MvxString(60);
	private final MvxString CCMA = new MvxString(120);
	private final MvxString FLRN = new MvxString(60);
	private final MvxString MARI = new MvxString(3);
	private final MvxString LAYC = new MvxString(10);

	public CSFOUT() {
		initTable();
	}

	protected void readRecord(MvxRecord r) {
		r.getString(BJNO);
		r.getString(PRTF);
		SEQN = r.getInt(3);
		r.getString(MEDC);
		r.getString(TFNO);
		r.getString(OUTP);
		FAXT = r.getInt(6);
		r.getString(SUBJ);
		r.getString(NOTE);
		r.getString(UDTA);
		r.getString(TFT1);
		ARCH = r.getInt(1);
		r.getString(FDES);
		r.getString(FSUX);
		r.getString(DEV);
		r.getString(FOVR);
		r.getString(TRAY);
		r.getString(FMTP);
		r.getString(BINX);
		COPY = r.getInt(3);
		r.getString(TOMA);
		r.getString(FRMA);
		r.getString(CCMA);
		r.getString(FLRN);
		r.getString(MARI);
		r.getString(LAYC);
	}

	protected void writeRecord(MvxRecord r) {
		r.set(BJNO);
		r.set(PRTF);
		r.set(SEQN, 3);
		r.set(MEDC);
		r.set(TFNO);
		r.set(OUTP);
		r.set(FAXT, 6);
		r.set(SUBJ);
		r.set(NOTE);
		r.set(UDTA);
		r.set(TFT1);
		r.set(ARCH, 1);
		r.set(FDES);
		r.set(FSUX);
		r.set(DEV);
		r.set(FOVR);
		r.set(TRAY);
		r.set(FMTP);
		r.set(BINX);
		r.set(COPY, 3);
		r.set(TOMA);
		r.set(FRMA);
		r.set(CCMA);
		r.set(FLRN);
		r.set(MARI);
		r.set(LAYC);
	}

	public void clear() {
		super.clear();
		BJNO.clear();
		PRTF.clear();
		SEQN = 0;
		MEDC.clear();
		TFNO.clear();
		OUTP.clear();
		FAXT = 0;
		SUBJ.clear();
		NOTE.clear();
		UDTA.clear();
		TFT1.clear();
		ARCH = 0;
		FDES.clear();
		FSUX.clear();
		DEV.clear();
		FOVR.clear();
		TRAY.clear();
		FMTP.clear();
		BINX.clear();
		COPY = 0;
		TOMA.clear();
		FRMA.clear();
		CCMA.clear();
		FLRN.clear();
		MARI.clear();
		LAYC.clear();
	}

	public MvxString setBJNO() {
		return BJNO;
	}

	public MvxString setPRTF() {
		return PRTF;
	}

	public int getSEQN() {
		return SEQN;
	}

	public MvxString getMEDC() {
		return MEDC;
	}

	public MvxString getTFNO() {
		return TFNO;
	}

	public MvxString getOUTP() {
		return OUTP;
	}

	public int getFAXT() {
		return FAXT;
	}

	public MvxString getSUBJ() {
		return SUBJ;
	}

	public MvxString getNOTE() {
		return NOTE;
	}

	public MvxString getUDTA() {
		return UDTA;
	}

	public MvxString getTFT1() {
		return TFT1;
	}

	public int getARCH() {
		return ARCH;
	}

	public MvxString getFDES() {
		return FDES;
	}

	public MvxString getFSUX() {
		return FSUX;
	}

	public MvxString getDEV() {
		return DEV;
	}

	public MvxString getFOVR() {
		return FOVR;
	}

	public MvxString getTRAY() {
		return TRAY;
	}

	public MvxString getFMTP() {
		return FMTP;
	}

	public MvxString getBINX() {
		return BINX;
	}

	public int getCOPY() {
		return COPY;
	}

	public MvxString getTOMA() {
		return TOMA;
	}

	public MvxString getFRMA() {
		return FRMA;
	}

	public MvxString getCCMA() {
		return CCMA;
	}

	public MvxString getFLRN() {
		return FLRN;
	}

	public MvxString getMARI() {
		return MARI;
	}

	public MvxString getLAYC() {
		return LAYC;
	}
}
