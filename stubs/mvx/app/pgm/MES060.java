// Stand-in for the Movex program MES060, which is not part of this tree: checks whether a user
// may work in a company/division. Called by name through the ME program runner (BCI logon with
// company/division and change of company, mvx.bci.MEConnection.runMES060). Parameters: user (A10),
// company (3 digits, packed), division (A3), and back: valid (1 digit, packed) 1 = yes, 0 = no.
package mvx.app.pgm;

import java.util.Vector;

import mvx.app.common.MvxEnv;
import mvx.db.dta.CSYSTR;
import mvx.db.dta.CSYUSR;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class MES060 extends MvxEnv {

	public MvxString PXRESP = new MvxString(10);
	public int PXCONO;
	public MvxString PXDIVI = new MvxString(3);
	public int PXVALID;

	public CSYUSR SYUSR;
	public CSYSTR SYSTR;

	public void initMDB() {
		SYUSR = (CSYUSR) getMDB("CSYUSR", SYUSR);
		SYSTR = (CSYSTR) getMDB("CSYSTR", SYSTR);
	}

	public void unpackEntryParams(Object o) {
		MvxRecord mr = (MvxRecord) o;
		mr.reset();
		mr.getStringAlfa(PXRESP);
		PXCONO = mr.getInt(3);
		mr.getStringAlfa(PXDIVI);
	}

	public void returnEntryParams(Object o) {
		MvxRecord mr = (MvxRecord) o;
		mr.reset();
		mr.setAlfa(PXRESP);
		mr.set(PXCONO, 3);
		mr.setAlfa(PXDIVI);
		mr.set(PXVALID, 1);
	}

	public void movexMain() {
		INLR = true;
		PXVALID = 0;
		SYUSR.setCONO(PXCONO);
		SYUSR.setDIVI().moveLeftPad(PXDIVI);
		SYUSR.setRESP().moveLeftPad(PXRESP);
		if (!SYUSR.CHAIN("00", SYUSR.getKey("00"))) {
			return;
		}
		SYSTR.setCONO(PXCONO);
		SYSTR.setDIVI().moveLeftPad(PXDIVI);
		if (SYSTR.CHAIN("00", SYSTR.getKey("00"))) {
			PXVALID = 1;
		}
	}

	public String getVarList(Vector v) {
		v.addElement(PXRESP);
		v.addElement(PXDIVI);
		v.addElement(SYUSR);
		v.addElement(SYSTR);
		return "";
	}
}
