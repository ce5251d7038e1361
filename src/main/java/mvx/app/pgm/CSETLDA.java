package mvx.app.pgm;

import java.util.Vector;

import mvx.app.common.MvxEnv;
import mvx.db.dta.CSYSTR;
import mvx.db.dta.CSYUSR;
import mvx.os.MvxJob;
import mvx.runtime.cLDAZD;
import mvx.runtime.cLDAZZ;
import mvx.util.MvxString;

/**
 * Sets up the local data areas of a job. Checks that user PXUSID may work in
 * company PXCONO / division PXDIVI (table CSYUSR) and that the company/division
 * exists (CSYSTR), then fills ldaZZ and ldaZD, the areas of the session, from
 * them. Without a company the user's first company/division is taken, without
 * a division the user's first division of the company.
 */
public class CSETLDA extends MvxEnv {

	public MvxString PXUSID = new MvxString(10);
	public int PXCONO;
	public MvxString PXDIVI = new MvxString(3);
	public MvxString PXLANC = new MvxString(2);
	/** Simulation version */
	public MvxString PXERPV = new MvxString(1);

	public cLDAZZ ldaZZ;
	public cLDAZD ldaZD;

	public CSYUSR SYUSR;
	public CSYSTR SYSTR;

	public void initMDB() {
		SYUSR = (CSYUSR) getMDB("CSYUSR", SYUSR);
		SYSTR = (CSYSTR) getMDB("CSYSTR", SYSTR);
	}

	public void movexMain() {
		INLR = true;
		ldaZZ = LDAZZ != null ? LDAZZ : new cLDAZZ();
		ldaZD = LDAZD != null ? LDAZD : new cLDAZD();

		SYUSR.setRESP().moveLeftPad(PXUSID);
		boolean found;
		if (PXCONO <= 0) { // no company given (-1 from RemoteJob)
			SYUSR.SETLL("10", SYUSR.getKey("10", 1));
			found = SYUSR.READE("10", SYUSR.getKey("10", 1));
		} else if (PXDIVI.isBlank()) {
			SYUSR.setCONO(PXCONO);
			SYUSR.SETLL("10", SYUSR.getKey("10", 2));
			found = SYUSR.READE("10", SYUSR.getKey("10", 2));
		} else {
			SYUSR.setCONO(PXCONO);
			SYUSR.setDIVI().moveLeftPad(PXDIVI);
			found = SYUSR.CHAIN("00", SYUSR.getKey("00"));
		}
		if (!found) {
			throw new RuntimeException("CSETLDA: user " + PXUSID.toStringRTrim() + " may not work in company "
					+ (PXCONO <= 0 ? "(none)" : String.valueOf(PXCONO)) + " division " + PXDIVI.toStringRTrim());
		}
		SYSTR.setCONO(SYUSR.getCONO());
		SYSTR.setDIVI().moveLeftPad(SYUSR.getDIVI());
		if (!SYSTR.CHAIN("00", SYSTR.getKey("00"))) {
			throw new RuntimeException("CSETLDA: company " + SYUSR.getCONO() + " division "
					+ SYUSR.getDIVI().toStringRTrim() + " does not exist");
		}

		ldaZD.CONO = SYUSR.getCONO();
		ldaZD.DIVI.moveLeftPad(SYUSR.getDIVI());
		ldaZD.LANC.moveLeftPad(PXLANC.isBlank() ? SYUSR.getLANC() : PXLANC);
		ldaZD.COFN.moveLeftPad(SYSTR.getCOFN());
		ldaZD.DIFN.moveLeftPad(SYSTR.getDIFN());
		ldaZD.FACI.moveLeftPad(SYUSR.getFACI());
		ldaZD.WHLO.moveLeftPad(SYUSR.getWHLO());
		ldaZD.CUNO.clear();
		ldaZD.RESP.moveLeftPad(PXUSID);
		ldaZD.USFN.moveLeftPad(SYUSR.getTX40());
		ldaZD.DFMN.moveLeftPad(SYUSR.getDFMN());
		ldaZD.MNVR.moveLeftPad(SYUSR.getMNVR());
		ldaZD.MNLC = SYUSR.getMNLC();
		ldaZD.MNMN = SYUSR.getMNMN();
		ldaZD.TLVA = SYUSR.getTLVA();
		ldaZD.DTFM.moveLeftPad(SYUSR.getDTFM().isBlank() ? "YMD" : SYUSR.getDTFM().toString());
		ldaZD.DCFM = SYUSR.getDCFM() == ',' ? ',' : '.';
		ldaZD.PERM = SYSTR.getPERM();
		ldaZD.FLSE = SYSTR.getFLSE();
		ldaZD.MXSL = 30;
		int type = MvxJob.currentMvxJob().getType();
		ldaZD.JOBT = type > 0 && type < 10 ? (char) ('0' + type) : ' ';
		ldaZD.AUFI.clear();

		ldaZZ.CONO = ldaZD.CONO;
		ldaZZ.DIVI.moveLeftPad(ldaZD.DIVI);
		ldaZZ.USID.moveLeftPad(PXUSID);
		// facility and warehouse restored from the supervisor cache are kept
		if (ldaZZ.FACI.isBlank()) {
			ldaZZ.FACI.moveLeftPad(ldaZD.FACI);
		}
		if (ldaZZ.WHLO.isBlank()) {
			ldaZZ.WHLO.moveLeftPad(ldaZD.WHLO);
		}
		ldaZZ.MRPV.moveLeftPad(PXERPV);
	}

	public String getVarList(Vector v) {
		v.addElement(PXUSID);
		v.addElement(PXDIVI);
		v.addElement(PXLANC);
		v.addElement(PXERPV);
		v.addElement(SYUSR);
		v.addElement(SYSTR);
		return "";
	}

	public void clearInstance() {
		super.clearInstance();
		PXCONO = 0;
		// the areas belong to the session they were filled for
		ldaZZ = null;
		ldaZD = null;
	}
}
