package mvx.app.common;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import mvx.db.dta.CSYCAL;
import mvx.db.dta.CSYSTP;
import mvx.db.dta.CSYSTR;
import mvx.db.dta.CSYUSR;
import mvx.os.movexExplorer.FreeFormatProcessor;
import mvx.runtime.Search;
import mvx.util.KQLOG;
import mvx.util.MvxString;
import mvx.util.MvxStruct;

public class Interactive extends MvxCoreFunc {

	/** Search query */
	public String searchQuery = ""; //$NON-NLS-1$

	/** Sort field name */
	public String sortFieldName = ""; //$NON-NLS-1$

	/** Reverse sort order */
	public boolean sortReverse = false;

	/** Related tables */
	public String[] relatedTables = new String[0];

	/** Filter fields */
	public String[] filterFields = new String[0];

	/** Search */
	public Search search = null;

	public int inquiryType = -1;

	public boolean startSearch = false;

	private Map savedProcessors = null;

	@Override
	public void initWW() {

		savedProcessors = FreeFormatProcessor.getInstance().getFormatProcessors();
		FreeFormatProcessor.getInstance().setFormatProcessors(new HashMap());
		registerFreeFormats();

		Search search = (Search) session.getSessionObject("search");
		if (search != null && search.getProgramName().equals(getProgramName())) {
			searchQuery = search.getSearchQuery();
			sortFieldName = search.getSortFieldName();
			sortReverse = search.isSortReverse();
			relatedTables = search.getRelatedTables();
			filterFields = search.getFilterFields();
			inquiryType = search.getInquiryType();
			if (inquiryType > 0) {
				inquiryType = search.getInquiryType();
				SDSP.WWQTTP = inquiryType;
			} else {
				inquiryType = -1;
			}

			this.search = search;
			startSearch = false;
			LDAZD.MXSL = 101;
			session.removeSessionObject("search");

			if (KQLOG.isLoggingC(1024)) {
				KQLOG.C(1024, "Started bookmark search " + searchQuery); //$NON-NLS-1$
			}
		}

		DSUSS.moveLeft(LDAZD.RESP);
		syncStruct();
		DSPGM.moveLeftPad(getProgramName());
		picSetStack(0, "**");
		picPush("**");

	}

	@Override
	public void clearWW() {
		FreeFormatProcessor.getInstance().setFormatProcessors(savedProcessors);
		savedProcessors = null;

	}

	private final MvxString dateFormat = new MvxString(4);

	/**
	 * Initialize the date format of the common sub system.
	 */
	public void initClientDateFormat() {
		if (LDAZD.JOBT == '1') {
	  /* copy date format from the CSDTFM field if the program has one */
		  try {
				Field f = getClass().getField("CSDTFM");
				dateFormat.moveLeftPad((MvxString) f.get(this));
		  } catch (NoSuchFieldException e) {
		    dateFormat.moveLeftPad(LDAZD.DTFM);
		  } catch (IllegalAccessException e) {
		    dateFormat.moveLeftPad(LDAZD.DTFM);
		  }
		  if (dateFormat.isBlank()) {
				dateFormat.moveLeftPad(LDAZD.DTFM);
			}
				SDSP.setDateFormat(dateFormat);
		}
	}

	public void syncStruct() {

	}

	public CSYCAL SYCAL;
	public CSYUSR SYUSR;
	public CSYSTR SYSTR;
	public CSYSTP SYSTP;

	@Override
	public void initCommonMDB() {
		SYCAL = (CSYCAL) getMDB("CSYCAL", SYCAL);
		SYUSR = (CSYUSR) getMDB("CSYUSR", SYUSR);
		SYSTR = (CSYSTR) getMDB("CSYSTR", SYSTR);
		SYSTP = (CSYSTP) getMDB("CSYSTP", SYSTP);
	}


	@Override
	public boolean PACHK_ValidateOption() {
		return false;
	}

	@Override
	public boolean PBINZ_SETLL() {
		return false;
	}

	@Override
	public boolean PBCHK_ValidateInquiry() {
		return false;
	}

	@Override
	public boolean PBCHK_ValidateOption() {
		return false;
	}

	@Override
	public boolean PBCHK_ExecuteOption() {
		return false;
	}

	@Override
	public boolean PBCHK_CheckStartPosition() {
		return false;
	}

	@Override
	public boolean PBROL_SETGT() {
		return false;
	}

	@Override
	public boolean PBROL_READE1() {
		return false;
	}

	@Override
	public boolean PBROL_PBMSF() {
		return false;
	}

	@Override
	public boolean PBROL_READE2() {
		return false;
	}

	@Override
	public boolean PBMSF_AfterSFLPre() {
		return false;
	}

	@Override
	public boolean PBMSF_BeforeSFLPost() {
		return false;
	}

	@Override
	public boolean PEUPD_BeforeUpdate() {
		return false;
	}

	@Override
	public boolean SAVSTR_BeforeUpdate() {
		return false;
	}

	@Override
	public boolean PBREA_READE() {
		return false;
	}

	/***********************************************************************************************/
	/* S T A C K H A N D L I N G F O R P A N E L S */
	/***********************************************************************************************/
	protected int picXP = -1;
	static final int MAX_PIC = 60;

	protected char[] panelPIC = new char[MAX_PIC];
	protected char[] methodPIC = new char[MAX_PIC];



	/***************************************************************************/
	public void picSetAllMethodToI() {
		for (int i = 0; i < MAX_PIC; i++) {
			if (panelPIC[i] == ' ' || panelPIC[i] == '-') {
				return;
			}
			if (panelPIC[i] == 'A') {
				continue;
			}
			if (methodPIC[i] == 'D') {
				methodPIC[i] = 'I';
			}
		}
	}


	/***************************************************************************/
	public char picGetPrevPanel() {

		if (picXP > 0) {
			return panelPIC[picXP - 1];
		}

		KQLOG.E("picGetPrevPanel(): No previous panel exists! Returning '*'"); //$NON-NLS-1$
		return '*';
	}

	/***************************************************************************/
	public void picPushMethod(char m) {
		picPush(picGetPanel(), m);
	}

	/***************************************************************************/
	protected void picError() {
		KQLOG.E("error in pic. XP = " + picXP); //$NON-NLS-1$
		KQLOG.E(picGetData());
		picXP = -1;
	}

	// pop
	/***************************************************************************/
	/*
	 * Set and POP Adders and removers of stack-pic
	 */
	/***************************************************************************/
	public void picPop() {
		picXP--;
		if (picXP < 0) {
			picXP = -1;
		}
	}

	// pop
	/***************************************************************************/
	public void picPop(int SQ) {
		for (int i = 0; i < SQ; i++) {
			picPop();
		}
	}

	public void picPush(MvxString panel_method) {
		if (panel_method.length() < 2) {
			KQLOG.E("PIC to short string to push:'" + panel_method + "'");
			picError();
		}
		picPush(panel_method.charAt(0), panel_method.charAt(1));
	}

	public void picPush(String panel_method) {
		if (panel_method.length() < 2) {
			KQLOG.E("PIC to short string to push:'" + panel_method + "'");
			picError();
		}
		picPush(panel_method.charAt(0), panel_method.charAt(1));
	}

	/***************************************************************************/
	/* Push: adds new panel */
	/***************************************************************************/
	protected void picPush(String panel, char method) {
		if (panel.length() < 1) {
			KQLOG.E("PIC to short panel string to push:'" + panel + "'");
			picError();
		}
		picPush(panel.charAt(0), method);
	}

	/***************************************************************************/
	protected void picPush(char panel, char method) {
		if (picXP + 1 >= MAX_PIC) {
			KQLOG.E("PIC overflow");
			picError();
			return;
		}

		picXP++;
		panelPIC[picXP] = panel;
		methodPIC[picXP] = method;
	}

	/***************************************************************************/
	/* set (changes last panel in the stack)*/
	/***************************************************************************/
	protected void picFinish() {
		picSet("**");
	}

	/***************************************************************************/
	public void picSetMethod(char method) {
		if (picXP < 0) {
			KQLOG.E("PIC empty");
			picError();
			return;
		}
		methodPIC[picXP] = method;
	}

	/***************************************************************************/
	protected void picSetPanel(char panel) {
		if (picXP < 0) {
			KQLOG.E("PIC empty");
			picError();
			return;
		}
		panelPIC[picXP] = panel;
	}

	/***************************************************************************/
	protected void picSetPanel(String panel) {
		if (panel.length() < 1) {
			KQLOG.E("PIC panel string to short");
			picError();
		}
		picSetPanel(panel.charAt(0));
	}

	/***************************************************************************/
	protected void picSet(String panel, char method) {
		if (panel.length() < 1) {
			KQLOG.E("PIC panel string to short");
			picError();
		}
		picSet(panel.charAt(0), method);
	}

	/***************************************************************************/
	protected void picSet(char panel, char method) {
		if (picXP < 0) {
			KQLOG.E("PIC empty");
			picError();
			return;
		}
		panelPIC[picXP] = panel;
		methodPIC[picXP] = method;
	}

	/***************************************************************************/
	protected void picSet(MvxString s) {
		if (s.length() < 2) {
			KQLOG.E("PIC set string to short:'" + s + "'");
			picError();
		}
		picSet(s.charAt(0), s.charAt(1));
	}

	/***************************************************************************/
	protected void picSet(String s) {
		if (s.length() < 2) {
			KQLOG.E("PIC set string to short:'" + s + "'");
			picError();
		}
		picSet(s.charAt(0), s.charAt(1));
	}

	/***************************************************************************/
	/*
	 * Getters of stack-pic
	 */
	/***************************************************************************/
	public char picGetPanel() {
		if (picXP < 0) {
			KQLOG.E("PIC empty");
			picError();
			return '*';
		}
		return panelPIC[picXP];
	}

	/***************************************************************************/
	public String picGetPanelString() {
		String s = "";
		for (int i = 0; i < panelPIC.length; i++) {
			s += panelPIC[i];
		}
		return s;
	}

	/***************************************************************************/
	public String picGetMethodString() {
		String s = "";
		for (int i = 0; i < methodPIC.length; i++) {
			s += methodPIC[i];
		}
		return s;
	}

	/***************************************************************************/
	public char picGetMethod() {
		if (picXP < 0) {
			KQLOG.E("PIC empty");
			picError();
			return '*';
		}
		return methodPIC[picXP];
	}

	private MvxString PICSTRING = new MvxString(2);

	/***************************************************************************/
	public MvxString picGet() {

		if (picXP < 0) {
			KQLOG.E("PIC empty");
			picError();
			PICSTRING.setCharAt(0, '*');
			PICSTRING.setCharAt(1, '*');
			return PICSTRING;
		}

		PICSTRING.setCharAt(0, panelPIC[picXP]);
		PICSTRING.setCharAt(1, methodPIC[picXP]);

		return PICSTRING;
	}

	/***************************************************************************/
	/*
	 * Sets the stack pointer and the panel and method at that position
	 */
	/***************************************************************************/
	public void picSetStack(int ind, String panel_method) {
		if (ind < 0 || ind >= MAX_PIC || panel_method.length() < 2) {
			KQLOG.E("PIC set stack error:" + ind + ", '" + panel_method + "'");
			picError();
			return;
		}
		if (ind > 1) {
			ind = ind - 1; /* indices above 1 are stored one position lower */
		}
		picXP = ind;
		picSet(panel_method);
	}// picSetStack

	/***************************************************************************/
	/**
	 * Get the panel just above the current top of the stack.
	 */
	/***************************************************************************/
	public char picGetPrevTopPanel() {
		return panelPIC[picXP + 1];
	}

	/***************************************************************************/
	/*
	 * Dump of the stack-pic contents
	 */
	/***************************************************************************/
	public String picGetData() {
		String s = "";
		for (int i = 0; i < panelPIC.length; i++) {
			s += panelPIC[i];
		}
		s += '\n';
		for (int i = 0; i < methodPIC.length; i++) {
			s += methodPIC[i];
		}
		s += '\n';
		s += "XP=" + picXP + "\n";

		return s;
	}

	/***************************************************/
	/*
	 * Sets the stack pointer and the panel and method at that position
	 */
	/***************************************************/
	public void picSetStack(int ind, char panel, char method) {
		if ( ind >= 0 && ind < MAX_PIC ) {
			if (ind > 1) {
				ind = ind - 1; /* indices above 1 are stored one position lower */
			}
			picXP = ind;
			picSet(panel, method);
		} else {
			KQLOG.E("PIC set stack error:" + ind + ", '" + panel + " " + method + "'");
			picError();
			return;
		}
	}// picSetStack

	/***********************************************************************************************/
	/*
	 * PIC Pointer
	 */
	/***********************************************************************************************/
	public int picGetPointer() {
		return picXP;
	}

	/***********************************************************************************************/
	/*
	 * insert a panel next to last panel in PIC pointer
	 */
	/***********************************************************************************************/
	public void picInsertNextToLast(String s) {
		String t = picGet().toString();
		picSet(s);
		picPush(t);
	}

	/***********************************************************************************************/
	/*
	 * PIC Pointer
	 */
	/***********************************************************************************************/
	public void picSetPointer(int p) {
		picXP = p;
	}

	/***********************************************************************************************/
	public MvxString PXO = new MvxString(99); /* Panel options */
	public MvxString SEQ = new MvxString(11);
	public MvxString CSSQ = new MvxString(10);
	public int SQ;
	public int X1;

	public void seqSyncFromCSSQ(MvxString newCSSQ) {
		CSSQ = newCSSQ;
	}

	public void seqSyncToCSSQ(MvxStruct rXXPAR1, int CSSQOffset) {
	}

	/***********************************************************************************************/
	/* Loads the saved panel sequence from CSSQ. */
	/**********************************************************************************************/
	public void seqLoadSavedSeq() {
		SEQ.moveLeftPad(CSSQ);
	}

	/***********************************************************************************************/
	/* Option 2: change mode. */
	/**********************************************************************************************/
	public boolean seqChangeModeOk() {
		if (XXOPT2.EQ(" 2")) {
			if (IN91) {
				picSetMethod('D');
				IN60 = true;
				return false;
			}

			IN42 = true;

			picSetMethod('U');
			SQ = 1;
			picPush(SEQ.charAt(SQ - 1), 'I');
		}
		return true;
	}

	/***********************************************************************************************/
	/* Option 3: copy mode. */
	/**********************************************************************************************/
	public boolean seqCopyModeOk() {
		if (XXOPT2.EQ(" 3")) {
			if (IN91) {
				picSetMethod('D');
				IN60 = true;
				return false;
			}

			IN43 = true;

			picSetMethod('U');
			picPush('C', 'I');
		}
		return true;
	}

	/***********************************************************************************************/
	/* Option 4: delete mode. */
	/***********************************************************************************************/
	public boolean seqDeleteModeOk() {
		if (XXOPT2.EQ(" 4")) {
			if (IN91) {
				picSetMethod('D');
				IN60 = true;
				return false;
			}
			IN44 = true;

			picSetMethod('U');
			picPush('D', 'I');
		}
		return true;
	}

	/***********************************************************************************************/
	/* Option 5: display mode. */
	/***********************************************************************************************/
	public boolean seqDisplayModeOk() {
		if (XXOPT2.EQ(" 5")) {
			if (IN91) {
				picSetMethod('D');
				IN60 = true;
				return false;
			}
			IN45 = true;
			picSetMethod('U');
			SQ = 1;
			picPush(SEQ.charAt(SQ - 1), 'I');
		}
		return true;
	}

	/***********************************************************************************************/
	/* Option 9: run the loaded sequence */
	/***********************************************************************************************/
	public boolean seqRunModeOk(MvxString pgm)
	{
		if (XXOPT2.EQ(" 9")) {
			if (IN91) {
				picSetMethod('D');
				IN60 = true;
				return false;
			}

			/* mark the end of the sequence with 'O' */
			if (SEQ.indexOf('-') >= 0) {
				SEQ.setCharAt(SEQ.indexOf('-'), 'O');
			} else if (SEQ.indexOf(' ') >= 0) {
				SEQ.setCharAt(SEQ.indexOf(' '), 'O');
			}
			CSSQ.moveLeftPad(SEQ); /* save the sequence */

			pgm.cat(SYSTP.getPARA(), 0);
			IN49 = true;
			picSetMethod('U');
			SQ = 1;
			picPush(SEQ.charAt(SQ - 1), 'I');

		}

		return true;
	}

	/***********************************************************************************************/
	/* Option 1: add mode, starting with panel 'E' by default. */
	/***********************************************************************************************/
	public boolean seqAddModeOk() {
		return seqAddModeOk("E");
	}

	public boolean seqAddModeOk(String pan) {
		if (XXOPT2.EQ(" 1")) {
			if (!IN91) {
				picSetMethod('D');
				IN60 = true;
				return false;
			}

			if (pan.charAt(0) == '\'') {
				pan = pan.substring(1, pan.length() - 1);
			}

			SEQ.fill('-');
			SEQ.moveLeft(pan);

			IN41 = true;

			picSetMethod('U');
			SQ = 1;
			picPush(SEQ.charAt(SQ - 1), 'I');
		}
		return true;
	}

	/***********************************************************************************************/
	/* Check that every panel in the sequence exists and is available. */
	/***********************************************************************************************/
	public boolean seqCheckSeqBlankOk(String s, MvxString seq) {

		SEQ.fill('-');
		SEQ.moveLeft(seq);

		for (int a = 0; a < 10; a++) {
			if ( SEQ.charAt(a) == ' ') {
				continue;
			}

	  	/* Is this panel available to the user? */
			if (LDAZD.PERM == 1)
			{
				if (SEQ.charAt(a) >= '1' && SEQ.charAt(a) <= '9') {
		  		/* Panel not available, send error to user */
					if (PXO.charAt(toInt(SEQ.charAt(a)) + 9) == '0') {
						picSetMethod('D');
						IN60 = true;
						SDSP.WWCLIN = 4;
						SDSP.WWCPOS = 70;
						COMPMQ("XAU0010", "" + SEQ.charAt(a));
						return false;
					}
				}
			}

	  	/* If selected Panel doesnt exist, send error to user */
			if ( s.indexOf(SEQ.charAt(a)) < 0 ) {
				picSetMethod('D');
				IN60 = true;
				SDSP.WWCLIN = 4;
				SDSP.WWCPOS = 70;
				COMPMQ("WPS0201", "" + SEQ.charAt(a));
				return false;
			}
		}

		return true;
	}
	/***********************************************************************************************/
	/* Check that every panel in the sequence exists and is available. */
	/***********************************************************************************************/
	public boolean seqCheckSeq(String s, MvxString seq) {

		SEQ.fill('-');
		SEQ.moveLeft(seq);

		for (int a = 0; a < 10; a++) {
			if ( SEQ.charAt(a) == ' ') {
				continue;
			}

	  	/* Is this panel available to the user? */
			if (LDAZD.PERM == 1)
			{
				if (SEQ.charAt(a) >= '1' && SEQ.charAt(a) <= '9') {
		  		/* Panel not available, send error to user */
					if (PXO.charAt(toInt(SEQ.charAt(a)) + 9) == '0') {
						picSetMethod('D');
						IN60 = true;
						SDSP.WWCLIN = 4;
						SDSP.WWCPOS = 70;
						COMPMQ("XAU0010", "" + SEQ.charAt(a));
						return false;
					}
				}
			}

	  	/* If selected Panel doesnt exist, send error to user */
			if ( s.indexOf(SEQ.charAt(a)) < 0 ) {
				picSetMethod('D');
				IN60 = true;
				SDSP.WWCLIN = 4;
				SDSP.WWCPOS = 70;
				COMPMQ("WPS0201", "" + SEQ.charAt(a));
				return false;
			}
		}

		return true;
	}

	/***********************************************************************************************/
	public void seqUpdateAllowed() {
		if (PXO.charAt(1) == '1') {
			SQ = 1;
			picSet(SEQ.charAt(SQ - 1), 'I');
			IN42 = true;
			IN43 = false;
		} else {
			picPop();
		}
	}

	public void seqNext() {
		SQ++;
	}

	public void seqPrev() {
		SQ--;
	}

	/******************************************************************************************/
	/* Stores the sequence in CSSQ with its quote characters removed. */
	public void seqSet(String s) {
		int i;
		while ((i = s.indexOf('\'')) >= 0) {
			if (i == 0) {
				s = s.substring(1);
			} else if (i == s.length()) {
				s = s.substring(0, s.length() - 1);
			} else {
				s = s.substring(0, i) + s.substring(i + 1);
			}
		}
		CSSQ.fill('-');
		CSSQ.moveLeft(s);
	}

	/******************************************************************************************/
		public char seqSwitchToNextPanel() {
			seqNext();
			char c = SEQ.charAt(SQ - 1);
			if (c == ' ') {
				c = '-';
			}
			return c;
		}

	/******************************************************************************************/
	public void seqLoad() {
		SDSP.WWPSEQ.moveLeftPad(CSSQ);
		SDSP.WWDSEQ.moveLeftPad(CSSQ);
		seqLoadSavedSeq();
	}

	/******************************************************************************************/
	public void seqSyncPic() {
		if (picGetPanel() == '-' && SQ <= picGetPointer()) {
			picSetPointer(picGetPointer() - SQ);
		}
	}

	public MvxStruct rXXOPT2 = new MvxStruct(2);
	public MvxString XXOPT2 = rXXOPT2.newString(0, 2);
	public MvxString XXOP22 = rXXOPT2.newString(1, 1);
	public MvxString XXOP21 = rXXOPT2.newString(0, 1);

	public void syncIntoDSP() {
	}

	public void syncFromDSP() {
	}

	public void DSPSyncFrom() {
	}

	public void DSPSyncTo() {
	}
	private char transPanel;

	/**
	 * Print the internal pic stack for debug purpose.
	 */
	public void debug_PrintPicStack() {
		String s = "PANEL  ";
		String s2 = "METHOD ";
		for (int i = 0; i < MAX_PIC; i++) {
			s += panelPIC[i];
			s2 += methodPIC[i];
		}

		KQLOG.D(s + "\n" + s2); //$NON-NLS-1$
		String s3 = "       ";
		for (int i = 0; i < picXP; i++) {
			s3 += " ";
		}
		s3 += "^";
		KQLOG.D(s3);
	}

	/***********************************************************************************************/
	@Override
	public void movexMain() {

		INIT();

		/* get the date format */
		initClientDateFormat();
		if (flgEXIT) {
			return;
		}


		do {

			char panel = picGetPanel();
			switch (panel) {
			case '1': P1MAIN(); break;
			case '2': P2MAIN(); break;
			case '3': P3MAIN(); break;
			case '4': P4MAIN(); break;
			case '5': P5MAIN(); break;
			case '6': P6MAIN(); break;
			case '7': P7MAIN(); break;
			case '8': P8MAIN(); break;
			case '9': P9MAIN(); break;
			case 'A': PAMAIN(); break;
			case 'B': PBMAIN(); break;
			case 'C': PCMAIN(); break;
			case 'D': PDMAIN(); break;
			case 'E': PEMAIN(); break;
			case 'F': PFMAIN(); break;
			case 'G': PGMAIN(); break;
			case 'H': PHMAIN(); break;
			case 'I': PIMAIN(); break;
			case 'J': PJMAIN(); break;
			case 'K': PKMAIN(); break;
			case 'L': PLMAIN(); break;
			case 'M': PMMAIN(); break;
			case 'N': PNMAIN(); break;
			case 'O': POMAIN(); break;
			case 'P': PPMAIN(); initClientDateFormat(); break;
			case 'Q': PQMAIN(); break;
			case 'R': PRMAIN(); break;
			case 'S': PSMAIN(); break;
			case 'T': PTMAIN(); break;
			case 'U': PUMAIN(); break;
			case 'V': PVMAIN(); break;
			case 'W': PWMAIN(); break;
			case 'X': PXMAIN(); break;
			case 'Y': PYMAIN(); break;
			case 'Z': PZMAIN(); break;
			default: PERROR(); break;
			}

			if (picGetPanel() == '-' && SQ <= picGetPointer()) {
				picSetPointer(picGetPointer() - SQ);
			}

		} while (!flgEXIT && picGetPanel() != '*');
		if (!flgEXIT) {
			SAVSTR();
			SETLR();
		}
	}

	public void SAVSTR() {
	}

	/**
	 * Reset the pic stack to a single frame on top of "**".
	 */
	public void picInitStacFrame() {
		char method = picGetMethod();
		char panel = picGetPanel();
		picXP = 0;
		picSet("**");
		picPush(panel, method);
	}

	public void PAMAIN() {
		PxMAIN();
	}

	public void PBMAIN() {
		PxMAIN();
	}

	public void PCMAIN() {
		PxMAIN();
	}

	public void PDMAIN() {
		PxMAIN();
	}

	public void PEMAIN() {
		PxMAIN();
	}

	public void PFMAIN() {
		PxMAIN();
	}

	public void PGMAIN() {
		PxMAIN();
	}

	public void PHMAIN() {
		PxMAIN();
	}

	public void PIMAIN() {
		PxMAIN();
	}

	public void PJMAIN() {
		PxMAIN();
	}

	public void PKMAIN() {
		PxMAIN();
	}

	public void PLMAIN() {
		PxMAIN();
	}

	public void PMMAIN() {
		PxMAIN();
	}

	public void PNMAIN() {
		PxMAIN();
	}

	public void POMAIN() {
		PxMAIN();
	}

	public void PUMAIN() {
		PxMAIN();
	}

	public void PQMAIN() {
		PxMAIN();
	}

	public void PRMAIN() {
		PxMAIN();
	}

	public void PSMAIN() {
		PxMAIN();
	}

	public void PVMAIN() {
		PxMAIN();
	}

	public void PWMAIN() {
		PxMAIN();
	}

	public void PPMAIN() {
		PxMAIN();
	}

	public void PTMAIN() {
		PxMAIN();
	}

	public void PXMAIN() {
		PxMAIN();
	}

	public void PYMAIN() {
		PxMAIN();
	}

	public void PZMAIN() {
		PxMAIN();
	}

	public void P1MAIN() {
		PxMAIN();
	}

	public void P2MAIN() {
		PxMAIN();
	}

}
