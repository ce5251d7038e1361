// Stand-in for an interactive program of the Movex application (mvx.app.pgm), which is not part
// of this tree: USS001 "User. Display", one panel (A). The user keys a user id and presses Enter;
// the program shows the user's name, first company/division and language from CSYUSR, or message
// XRE0103 when there is no such user. F3 ends the program, F5 starts the panel over.
package mvx.app.pgm;

import java.util.Vector;

import mvx.app.common.Interactive;
import mvx.dsp.common.GenericDSP;
import mvx.dsp.obj.USS001DSP;
import mvx.runtime.MvxPool;

public class USS001 extends Interactive {

	public USS001DSP DSP;

	public void initDSP() {
		if (DSP == null) {
			DSP = new USS001DSP(this, new MvxPool());
		}
	}

	public GenericDSP getDSP() {
		return DSP;
	}

	public void INIT() {
		// a BCI run names the first panel in PICC
		if (LDAZZ.PICC.isBlank()) {
			picSet("AI");
		} else {
			picSet(LDAZZ.PICC);
		}
		LDAZZ.PICC.clear();
	}

	public void PAINZ() {
		DSP.WWUSID.moveLeftPad(LDAZD.RESP);
		clearUser();
	}

	public void PACHK() {
		SYUSR.setRESP().moveLeftPad(DSP.WWUSID);
		SYUSR.SETLL("10", SYUSR.getKey("10", 1));
		if (!SYUSR.READE("10", SYUSR.getKey("10", 1))) {
			clearUser();
			IN60 = true;
			COMPMQ("XRE0103", DSP.WWUSID);
			picSetMethod('D');
			return;
		}
		DSP.WWTX40.moveLeftPad(SYUSR.getTX40());
		DSP.WWCONO = SYUSR.getCONO();
		DSP.WWDIVI.moveLeftPad(SYUSR.getDIVI());
		DSP.WWLANC.moveLeftPad(SYUSR.getLANC());
	}

	private void clearUser() {
		DSP.WWTX40.clear();
		DSP.WWCONO = 0;
		DSP.WWDIVI.clear();
		DSP.WWLANC.clear();
	}

	public String getVarList(Vector v) {
		v.addElement(DSP);
		return super.getVarList(v);
	}
}
