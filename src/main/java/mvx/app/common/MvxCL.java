/*
 * Base for command-language batch programs run under the batch job number in PXBJNO. movexMain
 * runs startJOB, preBODY, startLIST, BODY, endLIST, postBODY and endJOB in that order and stops at
 * the first step that returns false. On that failure path it dumps, then fills error message
 * XJB0001 unless DMPCLPGM returns false. The pre/postCall methods pack and unpack the parameter
 * records of outside calls, and CJOBEND deletes this job's rows from JBCMD.
 */
package mvx.app.common;

import java.util.Vector;

import mvx.db.dta.CJBCMD;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class MvxCL extends MvxEnv {

	public void initMDB() {
		JBCMD = (CJBCMD) getMDB("CJBCMD", JBCMD);
	}

	public void CLError() {
		CLError("See stacktrace");
	}

	public void CLError(String str) {
		generateDumpInfo(str);
	}

	@Override
	public void movexMain() {
		INLR = true;
		// pPXBJNO is rebuilt from PXBJNO so that jobCall(String) passes the current job number.
		pPXBJNO.reset();
		pPXBJNO.set(PXBJNO);
		// The session job number is set only when it was blank. changedBatchBJNO makes only that
		// case clear it again, on both the success path and the error path.
		changedBatchBJNO = session.getBatchBJNO().isBlank();
		if (changedBatchBJNO) {
			session.setBatchBJNO(PXBJNO);
		}
		// The && chain short-circuits, so a failing step skips every later step, including endJOB
		// and its row deletion.
		if (!(startJOB() && preBODY() && startLIST() && BODY() && endLIST() && postBODY() && endJOB())) {
			// When DMPCLPGM returns false, stdERROR is skipped and the session job number is not
			// cleared.
			if (!DMPCLPGM()) {
				return;
			}
			stdERROR();
			INLR = true;
			if (changedBatchBJNO) {
				session.getBatchBJNO().clear();
			}
			return;
		}
		if (changedBatchBJNO) {
			session.getBatchBJNO().clear();
		}
	}

	public boolean startJOB() {
		if (!RTVJOBA()) {
			return false;
		}
		// Positions JBCMD at the job's rows under key 00 before CJOBSTR runs.
		JBCMD.SETLL("00", EJBCMD());
		if (!CJOBSTR()) {
			return false;
		}
		return true;
	}

	public boolean startLIST() {
		if (!CLSTSTR()) {
			return false;
		}
		return true;
	}

	public boolean endLIST() {
		if (!CLSTEND()) {
			return false;
		}
		return true;
	}

	public boolean endJOB() {
		if (!CJOBEND()) {
			return false;
		}
		return true;
	}

	public boolean preBODY() {
		return true;
	}

	public boolean BODY() {
		return true;
	}

	public boolean postBODY() {
		return true;
	}

	/**
	 * Copies DSJNA, DSUSS and DSJNU into JOB, USER and NBR, which stdERROR later uses as message
	 * data.
	 */
	public boolean RTVJOBA() {
		JOB.move(DSJNA);
		USER.move(DSUSS);
		NBR.move(DSJNU);
		TYPE = '0';
		return true;
	}

	public boolean CJOBSTR() {
		return true;
	}

	public boolean CLSTSTR() {
		return true;
	}

	public boolean CLSTEND() {
		return true;
	}

	public boolean CJOBEND() {
		// When LDAZZ.DBGM holds '1', the job's rows are kept.
		if (LDAZZ.DBGM != (int) '1') {
			JBCMD.setBJNO().moveLeftPad(PXBJNO);
			boolean IN00;
			// DELET is repeated on the one-field key until it returns true, removing each row for
			// this job number.
			do {
				IN00 = JBCMD.DELET("00", JBCMD.getKey("00", (int)1));
			} while (!(IN00));
		}
		return true;
	}

	public boolean DMPCLPGM() {
		KQLOG.E("Program " + this.toString() + " (DSJNU="+DSJNU+") dumped!");
		generateDumpInfo("Program " + this.toString() + " (DSJNU="+DSJNU+") dumped!");
		return true;
	}

	/**
	 * The message data is NBR, JOB and USER appended in that order.
	 */
	public boolean stdERROR() {
		MSGID.moveLeft("XJB0001");
		MSGDTA.clear();
		MSGDTA.append(NBR);
		MSGDTA.append(JOB);
		MSGDTA.append(USER);
		return true;
	}

	public boolean mvxJobCall(MvxString pgm){
		return jobCall(pgm.toString());
	}

	/**
	 * Every jobCall form ends in apCall; this form passes pPXBJNO, the record holding the job
	 * number.
	 */
	public boolean jobCall(String pgm){
		return jobCall(pgm, pPXBJNO);
	}

	public boolean jobCall(String pgm, MvxRecord plist){
		return apCall(pgm, plist);
	}

	public String getVarList(final Vector l) {
		l.addElement("CJBCMD=JBCMD");
		l.addElement(MSGID);
		l.addElement(MSGDTA);
		l.addElement(JOB);
		l.addElement(USER);
		l.addElement(NBR);
		l.addElement("char=TYPE");
		l.addElement(pCSNDUSR);
		l.addElement(pCSNDSYS);
		l.addElement(pQCMDEXC);
		l.addElement(PXBJNO);
		return "";
	}

	public void clearInstance() {
		super.clearInstance();
		MSGID.clear();
		MSGDTA.clear();
		JOB.clear();
		USER.clear();
		NBR.clear();
		TYPE = ' ';
		// 2000 equals the capacity of CMD.
		PXLEN = 2000;
		pCSNDUSR.reset();
		pCSNDSYS.reset();
		pQCMDEXC.reset();
		PXBJNO.clear();
	}

	public CJBCMD JBCMD;
	public MvxString JOB = new MvxString(10);
	public MvxString NBR = new MvxString(6);
	public char TYPE = ' ';
	public MvxRecord pCSNDUSR = new MvxRecord();
	public MvxRecord pPXBJNO = new MvxRecord();
	public MvxString PXBJNO = new MvxString(18);
	public MvxRecord pCSNDSYS = new MvxRecord();
	public MvxString MSGID = new MvxString(7);
	public MvxString MSGDTA = new MvxString(256);
	public MvxString USER = new MvxString(10);
	public MvxRecord pQCMDEXC = new MvxRecord();
	public MvxString CMD = new MvxString(2000);
	public double PXLEN = 0;
	boolean changedBatchBJNO;

	/**
	 * The command text goes first, then PXLEN as a number with 15 digits and 5 decimals.
	 * pQCMDEXCpostCall reads the fields back in this same order, so the two methods must change
	 * together.
	 */
	public void pQCMDEXCpreCall() {
		pQCMDEXC.reset();
		pQCMDEXC.set(JBCMD.getQCMD());
		KQLOG.D("pQCMDEXCpreCall QCMD: " + JBCMD.getQCMD().toStringRTrim());
		pQCMDEXC.set(PXLEN,15,5);
	}

	public void pQCMDEXCpostCall() {
		pQCMDEXC.reset();
		pQCMDEXC.getString(JBCMD.setQCMD());
		PXLEN = (double) pQCMDEXC.getDouble(15,5);
	}

	/**
	 * Field order MSGID, MSGDTA, USER must match pCSNDUSRpostCall; the CSNDSYS pair follows the
	 * same rule without USER.
	 */
	public void pCSNDUSRpreCall() {
		pCSNDUSR.reset();
		pCSNDUSR.set(MSGID);
		pCSNDUSR.set(MSGDTA);
		pCSNDUSR.set(USER);
	}

	public void pCSNDUSRpostCall() {
		pCSNDUSR.reset();
		pCSNDUSR.getString(MSGID);
		pCSNDUSR.getString(MSGDTA);
		pCSNDUSR.getString(USER);
	}

	public void pCSNDSYSpreCall() {
		pCSNDSYS.reset();
		pCSNDSYS.set(MSGID);
		pCSNDSYS.set(MSGDTA);
	}

	public void pCSNDSYSpostCall() {
		pCSNDSYS.reset();
		pCSNDSYS.getString(MSGID);
		pCSNDSYS.getString(MSGDTA);
	}

	/**
	 * The entry record holds the single field PXBJNO, and returnEntryParams writes it back at the
	 * same position.
	 */
	public void unpackEntryParams(Object o) {
		MvxRecord mr = (MvxRecord) o;
		mr.reset();
		mr.getString(PXBJNO);
	}

	public void returnEntryParams(Object o) {
		MvxRecord mr = (MvxRecord) o;
		mr.reset();
		mr.set(PXBJNO);
	}

	/**
	 * One key record is reused, so the next EJBCMD call overwrites a key that an earlier call
	 * returned.
	 */
	public MvxRecord EJBCMD() {
		keyEJBCMD.reset();
		keyEJBCMD.set(PXBJNO);
		return keyEJBCMD;
	}

	private MvxRecord keyEJBCMD = new MvxRecord();

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

}
