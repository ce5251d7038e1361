package mvx.app.common;

import java.lang.reflect.Method;

import mvx.app.plist.cPXMNS920;
import mvx.os.MvxJob;
import mvx.runtime.FNDMessage;
import mvx.runtime.Search;
import mvx.util.KQLOG;
import mvx.util.MvxString;
import mvx.util.WildcardDictionary;

public class Interactive extends MvxCoreFunc
{
	/** Indicates which panel is currently executing PxUPD */
	private char transPanel;

	public MvxString DSLRD = new MvxString(2);						// Copied to SDSP.XBRRNT in PBDSP_CHK().
	public String searchQuery = "";									// The 'Text to find' field.
	public Search search = null;									// Search state for the current program. Reset to null after PBINZ().
	public int inquiryType = -1;									// Set to a value >= 0 to override the inquiry type of panel B. Reset after use.
	public boolean startSearch = false;								// If set true in PBCHK() and a query is given, the search is started.
	public boolean stopSearch = false;								// If set true in PBCHK(), the search is stopped.
	static WildcardDictionary enabledPanels = new WildcardDictionary();		// Program name -> panels with transactions enabled ('*' for all).
	static WildcardDictionary disabledPanels = new WildcardDictionary();	// Program name -> panels with transactions disabled ('*' for all).

	// ========================================
	//   Panel dispatch methods
	// ========================================
	//
 
	/*
	 * Subclasses may override this method if they wish to intercept this panel.
	 */
	public void P3MAIN() {
		PxMAIN();
	}
	/*
	 * Subclasses may override this method if they wish to intercept this panel.
	 */
	public void P4MAIN() {
		PxMAIN();
	}
	/*
	 * Subclasses may override this method if they wish to intercept this panel.
	 */
	public void P5MAIN() {
		PxMAIN();
	}
	/*
	 * Subclasses may override this method if they wish to intercept this panel.
	 */
	public void P6MAIN() {
		PxMAIN();
	}
	/*
	 * Subclasses may override this method if they wish to intercept this panel.
	 */
	public void P7MAIN() {
		PxMAIN();
	}
	/*
	 * Subclasses may override this method if they wish to intercept this panel.
	 */
	public void P8MAIN() {
		PxMAIN();
	}
	/*
	 * Subclasses may override this method if they wish to intercept this panel.
	 */
	public void P9MAIN() {
		PxMAIN();
	}

	/*
	 * Dispatches to the INITIALIZE method (PxINZ) of the given panel.
	 */
	private void PxINZ(char panel) {
		switch (panel) {

		case 'A':
			PAINZ();
			break;
			
		case 'B':
			if (inquiryType != -1) {
				SDSP.WWQTTP = inquiryType;
				if (getTable("CSYVIU") == null && inquiryType < 16) {
					// Clear indicators 61-75 and set the indicator of the inquiry type
					moveToIN(61, "000000000000000");
					XI = 60 + inquiryType;
					moveToIN(XI, true);
				}
				inquiryType = -1;
			}
			if (search != null) search.setStartPanelFields(SDSP);
			if (search != null) search.setPanelVersion(SDSP);
			PBINZ();
			if (search != null) search.setStartPanelFields(SDSP);
			search = null;
			break;

		case 'C':
			PCINZ();
			break;
			
		case 'D':
			PDINZ();
			break;
			
		case 'E':
			PEINZ();
			break;

 
		case 'F':
			PFINZ();
			break;

 
		case 'G':
			PGINZ();
			break;

 
		case 'H':
			PHINZ();
			break;

 
		case 'I':
			PIINZ();
			break;

 
		case 'J':
			PJINZ();
			break;

 
		case 'K':
			PKINZ();
			break;

 
		case 'L':
			PLINZ();
			break;

 
		case 'M':
			PMINZ();
			break;

 
		case 'N':
			PNINZ();
			break;
 
		case 'O':
			POINZ();
			break;

 
		case 'P':
			PPINZ();
			break;
 
		case 'Q':
			PQINZ();
			break;

		case 'R':
			PRINZ();
			break;
			
		case 'S':
			PSINZ();
			break;

		case 'T':
			PTINZ();
			break; 

		case 'U':
			PUINZ();
			break; 

		case 'V':
			PVINZ();
			break; 

		case 'W':
			PWINZ();
			break; 

		case 'X':
			PXINZ();
			break; 

		case 'Y':
			PYINZ();
			break;

		case 'Z':
			PZINZ();
			break; 

			
		default:
			throw new RuntimeException(FNDMessage.FND0106(panel));
		}
	}

	/*
	 * Dispatch Display methods to the P1DSP()--P9DSP() and PADSP()--PZDSP() methods.
	 */
	private void PxDSP(char panel) {
		switch (panel) {
		case '1':
			P1DSP();
			break;

		case '2':
			P2DSP();
			break;

		case '3':
			P3DSP();
			break;

		case '4':
			P4DSP();
			break;

		case '5':
			P5DSP();
			break;

		case '6':
			P6DSP();
			break;

		case '7':
			P7DSP();
			break;

		case '8':
			P8DSP();
			break;

		case '9':
			P9DSP();
			break;

		case 'A':
			PADSP();
			break;
			
		case 'B':
			PBDSP();
			break;
			
		case 'C':
			PCDSP();
			break;
			
		case 'D':
			PDDSP();
			break;

		case 'E':
			PEDSP();
			break;

 
		case 'F':
			PFDSP();
			break;

 
		case 'G':
			PGDSP();
			break;

 
		case 'H':
			PHDSP();
			break;

 
		case 'I':
			PIDSP();
			break;

 
		case 'J':
			PJDSP();
			break;

 
		case 'K':
			PKDSP();
			break;

 
		case 'L':
			PLDSP();
			break;

 
		case 'M':
			PMDSP();
			break;


 
		case 'N':
			PNDSP();
			break;
			
			
		case 'O':
			PODSP();
			break;

 
		case 'P':
			PPDSP();
			break;

 
		case 'Q':
			PQDSP();
			break;

		case 'R':
			PRDSP();
			break;
			
		case 'S':
			PSDSP();
			break;

		case 'T':
			PTDSP();
			break; 

		case 'U':
			PUDSP();
			break; 

		case 'V':
			PVDSP();
			break; 

		case 'W':
			PWDSP();
			break; 

		case 'X':
			PXDSP();
			break; 

		case 'Y':
			PYDSP();
			break;

		case 'Z':
			PZDSP();
			break; 
 
			
		default:
			throw new RuntimeException(FNDMessage.FND0107(panel));
		}
	}

	/*
	 * Dispatches to the PACHK() to PZCHK() methods.
	 */
	private void PxCHK(char panel) {
		switch (panel) {

		case 'A':
			PACHK();
			break;
			
		case 'B':
			PBCHK();
			if (startSearch && searchQuery.length() > 0) {
				if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "PBCHK start search");
				picSetMethod('I');	// INITIALIZE the panel again
				startSearch = false;
				LDAZD.MXSL = 101;
			}
			if (stopSearch) {
				if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "PBCHK stop search");
				picSetMethod('I');	// INITIALIZE the panel again
				LDAZD.MXSL = 30;
				stopSearch = false;
			}
			break;
			
		case 'C':
			PCCHK();
			break;
			
		case 'D':
			PDCHK();
			break;

		case 'E':
			PECHK();
			break; 

 
		case 'F':
			PFCHK();
			break; 

 
		case 'G':
			PGCHK();
			break; 

 
		case 'H':
			PHCHK();
			break; 

 
		case 'I':
			PICHK();
			break; 

 
		case 'J':
			PJCHK();
			break; 

 
		case 'K':
			PKCHK();
			break; 

 
		case 'L':
			PLCHK();
			break; 

 
		case 'M':
			PMCHK();
			break; 


		case 'N':
			PNCHK();
			break; 
			
			
		case 'O':
			POCHK();
			break; 

 
		case 'P':
			PPCHK();
			break; 

 
		case 'Q':
			PQCHK();
			break;

		case 'R':
			PRCHK();
			break; 
			
		case 'S':
			PSCHK();
			break; 

		case 'T':
			PTCHK();
			break; 

		case 'U':
			PUCHK();
			break; 

		case 'V':
			PVCHK();
			break; 

		case 'W':
			PWCHK();
			break; 

		case 'X':
			PXCHK();
			break; 

		case 'Y':
			PYCHK();
			break; 

		case 'Z':
			PZCHK();
			break; 
			
		default:
			throw new RuntimeException(FNDMessage.FND0108(panel));
		}
	}

	/*
	 * Dispatch update methods to PAUPD()--PZUPD().  This is also run as the
	 * transaction method via transaction_PxUPD_Call(), with the panel taken
	 * from the field 'transPanel'.
	 */
	private void PxUPD_Call(char panel) {
		switch (panel) {

		case 'A':
			PAUPD();
			break;
			
		case 'B':
			PBUPD();
			break;
			
		case 'C':
			PCUPD();
			break;
			
		case 'D':
			PDUPD();
			break;
			
		case 'E':
			PEUPD();
			break;

 
		case 'F':
			PFUPD();
			break;

 
		case 'G':
			PGUPD();
			break;

 
		case 'H':
			PHUPD();
			break;

 
		case 'I':
			PIUPD();
			break;

 
		case 'J':
			PJUPD();
			break;

 
		case 'K':
			PKUPD();
			break;

 
		case 'L':
			PLUPD();
			break;

 
		case 'M':
			PMUPD();
			break;


		case 'N':
			PNUPD();
			break;
			
			
		case 'O':
			POUPD();
			break;

 
		case 'P':
			PPUPD();
			break;

 
		case 'Q':
			PQUPD();
			break;

		case 'R':
			PRUPD();
			break;
			
		case 'S':
			PSUPD();
			break;

		case 'T':
			PTUPD();
			break; 

		case 'U':
			PUUPD();
			break; 

		case 'V':
			PVUPD();
			break; 

		case 'W':
			PWUPD();
			break; 

		case 'X':
			PXUPD();
			break; 

		case 'Y':
			PYUPD();
			break;

		case 'Z':
			PZUPD();
			break; 

 
  
		default:
			throw new RuntimeException(FNDMessage.FND0109(panel));
		}
	}

	// Runs the update of the panel, inside a transaction if transactions are enabled for it
	protected void PxUPD(char panel) {
		// Start a transaction only according to matrix of candidate panel
		boolean bTrans = false;
		if (MvxEnv.activeTrans) {
			// Here if active transactions is enabled
			String progTrans = (String)enabledPanels.get(getProgramName());
			if (progTrans != null) {
				if (progTrans.indexOf('*') >= 0) bTrans = true;
				else bTrans = progTrans.indexOf(panel) >= 0;
			}
			progTrans = (String)disabledPanels.get(getProgramName());
			if (progTrans != null) {
				if (progTrans.indexOf('*') >= 0) bTrans = false;
				else bTrans = progTrans.indexOf(panel) < 0;
			}
		}
		KQLOG.D("PxUPD("+panel+"): transaction "+(bTrans?"enabled":"disabled"));
		if (!bTrans) {
			if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("PGM", "CALL P"+panel+"UPD");
			PxUPD_Call(panel);
			if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
		}
		else if (panelRestarts) {
			try {
				KQLOG.DT("Start Save");
				byte[] state = saveState();
				KQLOG.DT("End Save");
				if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("PGM", "CALL P"+panel+"UPD");
				transPanel = panel;
				int result = executeTransaction("PxUPD_Call", this.deadlockRetries, this.timeoutRetries, true, "P"+panel+"UPD");
				if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
				if (result != 0) {
					KQLOG.DT("Start Restore");
					restoreState(state);
					KQLOG.DT("End Restore "+state.length);
					// Treat transaction failure as system error
					picSetMethod('D');
					IN60 = true;
					SDSP.restoreFocus();
					COMPMQ("XUP0001", "NONE");
				}
			} catch (Exception ex) {
				KQLOG.E("Interactive.PxUPD() - Failed to save state: "+ex);
				throw new RuntimeException(FNDMessage.FND0110(),ex);
			}
		}
		else {
			if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("PGM", "CALL P"+panel+"UPD");
			transPanel = panel;
			int result = executeTransaction("PxUPD_Call", 0, 0, true, "P"+panel+"UPD");
			if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
			if (result != 0) {
				Method method = null;
				String methodName = "P"+ panel + "DSP_getReadNames";
				Class[] args = new Class[0];
				Class c = this.getClass();
				String readNames = "";
				try{
					method = c.getMethod(methodName, args);
					readNames = (String)method.invoke(this, (Object[])args);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (readNames.length() == 0) picPop();
				picSetMethod('D');
				IN60 = true;
				SDSP.restoreFocus();
				COMPMQ("XUP0001", "NONE (TRANSACTION FAILED)");
				// Also show the failure in a popup.
				cPXMNS920 PXMNS920 = new cPXMNS920(this);
				PXMNS920.PXMID1.moveLeft("XUP0001");
				PXMNS920.PXMDA1.moveLeft("NONE (TRANSACTION FAILED)");
				PXMNS920.PXCNFM = '1';
				PXMNS920.MNS920();
			}
		}
	}
	
	@Override
	protected void logTransactionAbort(String trans, String MSGID, String MSGDTA) {
		if (panelTransInProgress) {
			KQLOG.D("Panel transaction '" + trans + "' aborted [MSGID="+MSGID+", MSGDTA="+MSGDTA+"]");
			if (MSGID != null) COMPMQ(MSGID, MSGDTA);
		}
		else super.logTransactionAbort(trans, MSGID, MSGDTA);
	}
	
	// This field is true while a panel update runs as a transaction.
	private boolean panelTransInProgress = false;

	// Transaction method for "PxUPD_Call": runs the update of the panel in 'transPanel'.
	public final void transaction_PxUPD_Call() {
		panelTransInProgress = true;
		PxUPD_Call(transPanel);
		panelTransInProgress = false;
	}

	public void PxMAIN() {
		char panel;
		panel = picGetPanel();
		while (picGetPanel() == panel) {
			switch (picGetMethod()) {
			case 'I':
				picSetMethod('D');	// DISPLAY
				if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("PGM", "CALL P"+panel+"INZ");
				PxINZ(panel);
				if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
				break;

			case 'D':
				picSetMethod('C');	// CHECK
				if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("PGM", "CALL P"+panel+"DSP");
				PxDSP(panel);
				if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
				break;

			case 'C':
				picSetMethod('U');	// UPDATE
				if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("PGM", "CALL P"+panel+"CHK");
				PxCHK(panel);
				if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
				if (flgEXIT) return;
				break;

			case 'U':
				picSetMethod('D');	// by default, redisplay panel again
				PxUPD(panel);
				break;

			default:
				throw new RuntimeException(FNDMessage.FND0111(toString(),panel,picGetMethod()));
			}
		}
	}

	public void PTCHK_MVLDA() {
	}

 
	// ========================================
	//   Panel A : Initialize Method
	// ========================================
	//

	public void PAINZ() {

	}

	// ========================================
	//   Panel A : Display Methods
	// ========================================
	//

	public void PADSP() {
		PADSP_INZ();
		COMICF1();
		SDSP.write(PADSP_getWriteNames(), PADSP_getReadNames());
		SDSP.read(PADSP_getReadNames());
		COMICF2();
		PADSPpostExtra();
		PADSP_CHK();
	}

	public void PADSP_INZ() {

	}

	public void PADSPpostExtra() {

	}

	public void PADSP_CHK() {
		switch (SDSP.X0FKEY) {
		case '3':
			PADSP_F03();
			break;

		case '4':
			PADSP_F04();
			break;

		case '5':
			PADSP_F05();
			break;

		case '6':
			PADSP_F06();
			break;

		case '7':
		case '8':
		case '\u00f4':
		case '\u00f5':
			PADSP_X0E78R(); // Dispatch the roll keys
			break;

		case '9':
			PADSP_F09();
			break;

		case ':':
			PADSP_F10();
			break;

		case ';':
			PADSP_F11();
			break;

		case '<':
			PADSP_F12();
			break;

		case '\u00b1':
			PADSP_F13();
			break;

		case '\u00b2':
			PADSP_F14();
			break;

		case '\u00b3':
			PADSP_F15();
			break;

		case '\u00b4':
			PADSP_F16();
			break;

		case '\u00b5':
			PADSP_F17();
			break;

		case '\u00b6':
			PADSP_F18();
			break;

		case '\u00b7':
			PADSP_F19();
			break;

		case '\u00b8':
			PADSP_F20();
			break;

		case '\u00b9':
			PADSP_F21();
			break;

		case '\u00ba':
			PADSP_F22();
			break;

		case '\u00bb':
			PADSP_F23();
			break;

		case '\u00f1':
			PADSP_FENTER();
			break;

		default:
			KQLOG.E("Missing handler in PADSP for "+SDSP.X0FKEY+'('+(int)SDSP.X0FKEY+')' + " in PGM:" + this);
		}
	}

	// ========================================
	//   Panel A : Check Methods
	// ========================================
	//

	/**
	 *  Shell : PACHK()
	 */
	public void PACHK() {
		// Subclasses should have code here.
	}

	// ========================================
	//   Panel A : Update Methods
	// ========================================
	//

	/**
	 *  Shell : PAUPD()
	 */
	public void PAUPD() {
		// Subclasses should override
	}


	// ========================================
	//   Panel A : Function Key Handlers
	// ========================================
	//

	// F03 - exit method
	public void PxDSP_F03() {
		picSetStack(1, "**");
	}

	// ENTER
	public void PADSP_FENTER() {
		// Subclasses should implement this
	}
	public void PADSP_F03() {
		// Set return stack to '**' and exit.
		PxDSP_F03();
	}

	public void PADSP_F04() {
		PAPMT();
	}

	/**
	 * The F4=Prompt method within the client panel.
	 *
	 * Set the 'Cursor Line' and 'Cursor Position' from the X0CLIN and X0CPOS
	 * field values that represent the field at which the cursor is currently
	 * residing, then perform the 'Prompt' logic.
	 */
	public boolean PAPMT() {

		boolean returnValue = true;

		// Retrieve the current cursor position.
		SDSP.WWCLIN = SDSP.X0CLIN;  // WWCLIN - current row
		SDSP.WWCPOS = SDSP.X0CPOS;  // WWCPOS - current col

		// Perform prompt logic here.
		COMPMQ("XF04001");

		return returnValue;
	}

	public void PADSP_F05() {
		picSetMethod('I');
	}

	public void PADSP_F06() {

	}

	public void PADSP_F07() {

	}

	public void PADSP_F08() {

	}

	public void PADSP_F09() {

	}

	public void PADSP_F10() {

	}

	public void PADSP_F11() {

	}

	public void PADSP_F12() {
		PxDSP_F12();
	}

	/*
	 * Pushes panel I on the panel stack and redisplays this panel afterwards.
	 */
	public void PADSP_F13() {
		picSetMethod('D');
		picPush("PI");
	}

	public void PADSP_F14() {

	}

	public void PADSP_F15() {

	}

	public void PADSP_F16() {

	}

	public void PADSP_F17() {

	}

	public void PADSP_F18() {

	}

	public void PADSP_F19() {

	}

	public void PADSP_F20() {

	}

	public void PADSP_F21() {

	}

	public void PADSP_F22() {

	}

	public void PADSP_F23() {

	}

	/**
	 * Dispatches the roll down/roll up keys (and ENTER) of panel A.
	 */
	public void PADSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case '7':
		case '\u00f4':
			PADSP_FROLLD();
			break;

		case '8':
		case '\u00f5':
			PADSP_FROLLU();
			break;

		case 0xF1: // Enter
			PADSP_FENTER();
			break;
		default:
			break;
		}
	}

	public void PADSP_FROLLD() {

	}

	public void PADSP_FROLLU() {

	}

	// ========================================
	//   Panel B : Initialize Method
	// ========================================
	//

	public void PBINZ() {

	}

	// ========================================
	//   Panel B : Display Methods
	// ========================================
	//

	public void PBDSP() {
		PBDSP_INZ();
		COMICF1();
		SDSP.write(PBDSP_getWriteNames(), PBDSP_getReadNames());
		SDSP.read(PBDSP_getReadNames());
		COMICF2();
		PBDSPpostExtra();
		PBDSP_CHK();
	}

	public void PBDSP_INZ() {

	}

	public void PBDSPpostExtra() {

	}

	public void PBDSP_CHK() {

		// Copy DSLRD to the display list.
		SDSP.XBRRNT = DSLRD.getInt();

		// If a record number was set, remember it in XBRRNA.
		if (SDSP.XBRRNT > 0) SDSP.XBRRNA = SDSP.XBRRNT;

		switch (SDSP.X0FKEY) {

		case '3':
			PBDSP_F03();
			break;

		case '4':
			PBDSP_F04();
			break;

		case '5':
			PBDSP_F05();
			break;

		case '6':
			PBDSP_F06();
			break;

		case '7':
			PBDSP_F07();
			break;

		case '8':
			PBDSP_F08();
			break;

		case '9':
			PBDSP_F09();
			break;

		case ':':
			PBDSP_F10();
			break;

		case ';':
			PBDSP_F11();
			break;

		case '<':
			PBDSP_F12();
			break;

		case '\u00b1':
			PBDSP_F13();
			break;

		case '\u00b2':
			PBDSP_F14();
			break;

		case '\u00b3':
			PBDSP_F15();
			break;

		case '\u00b4':
			PBDSP_F16();
			break;

		case '\u00b5':
			PBDSP_F17();
			break;

		case '\u00b6':
			PBDSP_F18();
			break;

		case '\u00b7':
			PBDSP_F19();
			break;

		case '\u00b8':
			PBDSP_F20();
			break;

		case '\u00b9':
			PBDSP_F21();
			break;

		case '\u00ba':
			PBDSP_F22();
			break;

		case '\u00bb':
			PBDSP_F23();
			break;

		case '\u00f1':
			PBDSP_FENTER();
			break;

		case '\u00f4':
			PBDSP_FROLLD();
			break;

		case '\u00f5':
			PBDSP_FROLLU();
			break;

		default:
			KQLOG.E("Missing handler in PBDSP for "+SDSP.X0FKEY+'('+(int)SDSP.X0FKEY+')' + " in PGM:" + this);
		}
	}

	// ========================================
	//   Panel B : Check Methods
	// ========================================
	//

	public void PBCHK() {

	}

	// ========================================
	//   Panel B : Update Methods
	// ========================================
	//

	public void PBUPD() {

	}

	public void PBROL() {

	}

	public void modificationPoint1() {
	}

	public void modificationPoint2() {
	}

	public void modificationPoint3() {
	}
	public void modificationPoint4() {
	}
	public void modificationPoint5() {
	}

	// ========================================
	//   Panel B : Function Key Handlers
	// ========================================
	//

	// Roll up: redisplay after PBROL().
	public void PBDSP_FROLLU() {
		picSetMethod('D');
		PBROL();
	}

	public void PBDSP_FROLLD() {

	}

	public void PBDSP_FENTER() {
		// Subclass should override.
	}
	// ----------------------------------------

	public void PBDSP_F03() {
		PxDSP_F03();
	}

	/**
	 * Handle the F4=Prompt method within the client panel.
	 */
	public void PBDSP_F04() {
		PBPMT();
	}

	/**
	 * The F4=Prompt method within the client panel.
	 * 
	 * Set the 'Cursor Line' and 'Cursor Position' from the X0CLIN and X0CPOS
	 * field values that represent the field at which the cursor is currently
	 * residing, then perform the 'Prompt' logic.
	 */
	public boolean PBPMT() {

		boolean returnValue = true;

		// Retrieve the current cursor position.
		SDSP.WWCLIN = SDSP.X0CLIN;  // WWCLIN - current row
		SDSP.WWCPOS = SDSP.X0CPOS;  // WWCPOS - current col

		// Perform prompt logic here.
		COMPMQ("XF04001");

		return returnValue;
	}

	/**
	 * Handle the F5=Refresh method within the client panel.
	 */
	public void PBDSP_F05() {
		picSetMethod('I');
	}

	public void PBDSP_F06() {
	}

	public void PBDSP_F07() {
	}

	public void PBDSP_F08() {
	}

	public void PBDSP_F09() {
	}

	public void PBDSP_F10() {
	}

	public void PBDSP_F11() {
	}

	public void PBDSP_F12() {
		PxDSP_F12();
	}

	/*
	 * Pushes panel I on the panel stack and redisplays this panel afterwards.
	 */
	public void PBDSP_F13() {
		picSetMethod('D');
		picPush("PI");
	}

	public void PBDSP_F14() {
	}

	public void PBDSP_F15() {
	}

	public void PBDSP_F16() {
	}

	public void PBDSP_F17() {
	}

	public void PBDSP_F18() {
	}

	public void PBDSP_F19() {

	}

	public void PBDSP_F20() {
	}

	public void PBDSP_F21() {
	}

	public void PBDSP_F22() {
	}

	public void PBDSP_F23() {
	}

	// ========================================
	//   Panel C : Initialize Method
	// ========================================
	//

	public void PCINZ() {

	}

	// ========================================
	//   Panel C : Display Methods
	// ========================================
	//

	public void PCDSP() {
		PCDSP_INZ();
		COMICF1();
		SDSP.write(PCDSP_getWriteNames(), PCDSP_getReadNames());
		SDSP.read(PCDSP_getReadNames());
		PCDSPpostExtra();
		COMICF2();
		PCDSP_CHK();
	}

	public void PCDSP_INZ() {

	}

	public void PCDSPpostExtra() {

	}

}
