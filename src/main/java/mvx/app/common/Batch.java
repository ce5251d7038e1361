/*
 * Base for batch programs that adds four shared table handles (CSYCAL, CSYUSR, CSYSTR, CSYSTP)
 * fetched through getMDB. getVarList lists them after the inherited entries, and clearInstance
 * resets XXCHNO.
 */
package mvx.app.common;

import java.util.Vector;

import mvx.db.dta.CSYCAL;
import mvx.db.dta.CSYSTP;
import mvx.db.dta.CSYSTR;
import mvx.db.dta.CSYUSR;

public class Batch extends MvxCoreFunc {

	/**
	 * Sets the last-record indicator and always sets flgEXIT as well, so even SETLR(false) marks
	 * the program to exit.
	 */
	public void SETLR(boolean lr) {

		INLR = lr;
		flgEXIT = true;

	}

	public void SETLR() {
		SETLR(true);
	}

	public void initCommonMDB() {
		SYCAL = (CSYCAL) getMDB("CSYCAL", SYCAL);
		SYUSR = (CSYUSR) getMDB("CSYUSR", SYUSR);
		SYSTR = (CSYSTR) getMDB("CSYSTR", SYSTR);
		SYSTP = (CSYSTP) getMDB("CSYSTP", SYSTP);
	}

	@Override
	public String getVarList(Vector l) {
		super.getVarList(l);
		l.addElement(SYCAL);
		l.addElement(SYUSR);
		l.addElement(SYSTR);
		l.addElement(SYSTP);
		return "";
	}

	@Override
	public void clearInstance() {
		super.clearInstance();
		XXCHNO=0;
	}

	public CSYCAL SYCAL;
	public CSYUSR SYUSR;
	public CSYSTR SYSTR;
	public CSYSTP SYSTP;
	public int XXCHNO;

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

}
