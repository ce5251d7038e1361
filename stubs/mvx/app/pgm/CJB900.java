// Stand-in for an application program of Movex (the application layer is not part of this
// source): a Batch program, loaded by name as mvx.app.pgm.CJB900.
package mvx.app.pgm;

import java.util.Vector;

import mvx.app.common.Batch;
import mvx.db.dta.CJBCTL;
import mvx.os.MvxLog;

/**
 * Purge ended batch jobs: removes from the job control table CJBCTL the jobs of the job's
 * company and division that ended normally (status 30) and were kept as history. Jobs that
 * ended in error (25) or have not ended stay. The count goes to the job log (CJBLOG).
 */
public class CJB900 extends Batch {

	public CJBCTL JBCTL;
	public int XXPURG;

	public void initMDB() {
		JBCTL = (CJBCTL) getMDB("CJBCTL", JBCTL);
	}

	public void movexMain() {
		XXPURG = 0;
		JBCTL.setCONO(LDAZD.CONO);
		JBCTL.setDIVI().moveLeftPad(LDAZD.DIVI);
		JBCTL.SETLL("00", JBCTL.getKey("00", 2));
		while (JBCTL.READE("00", JBCTL.getKey("00", 2))) {
			if (JBCTL.getSTAT().toString().equals("30")) {
				if (JBCTL.DELET("00", JBCTL.getKey("00", 3))) {
					XXPURG++;
				}
			}
		}
		MvxLog.L(0, 1, XXPURG + " ended jobs removed from CJBCTL, company " + LDAZD.CONO
				+ " division " + LDAZD.DIVI.toStringRTrim(), "CJB0900");
		SETLR();
	}

	public String getVarList(Vector v) {
		super.getVarList(v);
		v.addElement(JBCTL);
		return "";
	}

	public void clearInstance() {
		super.clearInstance();
		XXPURG = 0;
	}
}
