/*
 * Holds print-related state on top of the inherited core functions: four system record objects,
 * line counters, a 28-byte structure split into numeric and text fields, and flag characters that
 * all start as '1'. SETLR sets INLR and also flgEXIT, so flgEXIT becomes true even when b is
 * false.
 */
package mvx.app.common;

import java.util.Vector;

import mvx.db.dta.CSYCAL;
import mvx.db.dta.CSYSTP;
import mvx.db.dta.CSYSTR;
import mvx.db.dta.CSYUSR;
import mvx.util.MvxString;
import mvx.util.MvxStruct;

public class Print extends MvxCoreFunc {

	public CSYCAL	 	SYCAL;
	public CSYUSR		SYUSR;
	public CSYSTR		SYSTR;
	public CSYSTP		SYSTP;
	
	public int XXCHNO;
	public int XXNLPE;
	public int XXNLOF;

	
	//RPG instructions and methods
	public void SETLR(boolean b) {
		INLR = b;
		flgEXIT = true;		
	}
	
	public void SETLR() {
		SETLR(true);
	}
	
	public String getVarList(Vector v) {
		v.addElement(SYCAL);
		v.addElement(SYUSR);
		v.addElement(SYSTR);
		v.addElement(SYSTP);
		// Registers the four record objects and PXBJNO in this fixed order; the returned string is
		// always empty.
		v.addElement(PXBJNO);
		
		return "";
	}

	public void clearInstance() {
		super.clearInstance();
		
		
	}
	
	public void COMPRT() {
		XXNLOF = 9999;
		XXNLPE = 9999;
		
	}
	
	public MvxString PXBJNO = new MvxString(18);

	/**
	 * The fields fill the 28 bytes without gaps: four 4-byte numbers at offsets 0 to 15, an 8-byte
	 * number at 16, and two 2-byte strings at 24 and 26.
	 */
	public MvxStruct rDSPRF = new MvxStruct(28);
		public MvxString DPNLP = rDSPRF.newInt(0,4);
		public MvxString DPNPL = rDSPRF.newInt(4,4);
		public MvxString DPOLN = rDSPRF.newInt(8,4);
		public MvxString DPCLN = rDSPRF.newInt(12,4);
		public MvxString DPCPN = rDSPRF.newInt(16,8);
		public MvxString DPMAR = rDSPRF.newString(24,2);
		public MvxString DPMIR = rDSPRF.newString(26,2);
	
	public MvxString XaSFNO = new MvxString(5);

	public char X0SFPF = '1';
	public char X0SFP1 = '1';
	public char X0SFP2 = '1';
	public char X0SFP3 = '1';
	public char X0SFP4 = '1';
	public char X0SFP5 = '1';
	public char X0SFP6 = '1';
	public char X0SFP7 = '1';
	public char X0SFP8 = '1';
	public char X0SFP9 = '1';

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
	
}
