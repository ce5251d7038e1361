package mvx.app.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import mvx.app.plist.cPXMNS920;
import mvx.app.util.cSRCOMF04FW;
import mvx.app.util.cSRCOMF09FW;
import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.db.dta.CSYCAL;
import mvx.db.dta.CSYSTP;
import mvx.db.dta.CSYSTR;
import mvx.db.dta.CSYUSR;
import mvx.db.search.IndexReader;
import mvx.os.MvxJob;
import mvx.os.movexExplorer.FreeFormatProcessor;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.runtime.Bookmark;
import mvx.runtime.FNDMessage;
import mvx.runtime.Search;
import mvx.runtime.SearchConcept;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxStruct;
import mvx.util.WildcardDictionary;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

	/**
	 * Inquiry type carried over from a search found in the session; -1 means none is pending.
	 * PxINZ('B') applies it once and then sets it back to -1.
	 */
	public int inquiryType = -1;

	/**
	 * Set by a StartSearchRequest and cleared again by PxCHK('B') when it restarts panel B for a
	 * non-empty query.
	 */
	public boolean startSearch = false;

	/**
	 * Processor map that was in use before initWW; it is null before initWW runs and again after
	 * clearWW.
	 */
	private Map savedProcessors = null;

	/**
	 * Prepares the program before any panel runs. The processor map in use is saved and replaced
	 * by an empty one before registerFreeFormats runs, so only this instance's handlers answer
	 * requests until clearWW puts the saved map back. If clearWW ran without this step, it would
	 * pass null to setFormatProcessors.
	 */
	@Override
	public void initWW() {

		savedProcessors = FreeFormatProcessor.getInstance().getFormatProcessors();
		FreeFormatProcessor.getInstance().setFormatProcessors(new HashMap());
		registerFreeFormats();

		// A search left in the session is taken over only when its program name equals this
		// program's. Its query, sort field, sort direction, related tables, filter fields and
		// inquiry type then become this instance's search state.
		Search search = (Search) session.getSessionObject("search");
		if (search != null && search.getProgramName().equals(getProgramName())) {
			searchQuery = search.getSearchQuery();
			sortFieldName = search.getSortFieldName();
			sortReverse = search.isSortReverse();
			relatedTables = search.getRelatedTables();
			filterFields = search.getFilterFields();
			inquiryType = search.getInquiryType();
			// Only a positive inquiry type is kept, and it is written to SDSP.WWQTTP at once. Zero
			// or a negative value becomes -1, the "nothing pending" marker that PxINZ tests for
			// panel B.
			if (inquiryType > 0) {
				inquiryType = search.getInquiryType();
				SDSP.WWQTTP = inquiryType;
			} else {
				inquiryType = -1;
			}

			// The Search object is kept so that PxINZ('B') can copy its start panel fields and
			// panel version into SDSP. It is removed from the session so that it is applied to one
			// program start only.
			this.search = search;
			startSearch = false;
			LDAZD.MXSL = 101;
			session.removeSessionObject("search");

			if (KQLOG.isLoggingC(1024)) {
				KQLOG.C(1024, "Started bookmark search " + searchQuery); //$NON-NLS-1$
			}
		}

		// Final setup fills the user and program name fields. The stack is then reset to two "**"
		// frames, at index 0 and, after the push, at index 1, which leaves picXP at 1.
		DSUSS.moveLeft(LDAZD.RESP);
		syncStruct();
		DSPGM.moveLeftPad(getProgramName());
		picSetStack(0, "**");
		picPush("**");

	}

	/**
	 * Restores the processor map saved by initWW and drops the reference. A second call would set
	 * the processor map to null.
	 */
	@Override
	public void clearWW() {
		FreeFormatProcessor.getInstance().setFormatProcessors(savedProcessors);
		savedProcessors = null;

	}

	/**
	 * Four-character buffer for the date format chosen by initClientDateFormat. It is kept between
	 * calls and cleared by clearInstance.
	 */
	private final MvxString dateFormat = new MvxString(4);

	/**
	 * Initialize the date format of the common sub system.
	 */
	public void initClientDateFormat() {
		// Runs only for job type '1'. A public MvxString field named CSDTFM on the concrete
		// program class, found by reflection, supplies the format. When there is no such field,
		// when it cannot be read, or when its value is blank, LDAZD.DTFM is used instead. getField
		// only finds public fields, so a CSDTFM field that is not public also falls back to
		// LDAZD.DTFM.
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

	/**
	 * Empty hook. initWW calls it after DSUSS is filled and before the program name and the panel
	 * stack are set up.
	 */
	public void syncStruct() {

	}

	public CSYCAL SYCAL;
	public CSYUSR SYUSR;
	public CSYSTR SYSTR;
	public CSYSTP SYSTP;

	/**
	 * Fetches the four common system tables through getMDB, passing the current reference together
	 * with each table name. getVarList adds the same four objects to its list.
	 */
	@Override
	public void initCommonMDB() {
		SYCAL = (CSYCAL) getMDB("CSYCAL", SYCAL);
		SYUSR = (CSYUSR) getMDB("CSYUSR", SYUSR);
		SYSTR = (CSYSTR) getMDB("CSYSTR", SYSTR);
		SYSTP = (CSYSTP) getMDB("CSYSTP", SYSTP);
	}


	/**
	 * Each of the boolean hooks from here to PBREA_READE answers false by default, so callers of
	 * these hooks get the "not handled" answer unless the program replaces them.
	 */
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
	/**
	 * Capacity of the panel stack. Valid frame indexes run from 0 to 59, and a picXP of -1 means
	 * the stack is empty. clearInstance reallocates both arrays with the literal 60, so the two
	 * values must be changed together.
	 */
	static final int MAX_PIC = 60;

	/**
	 * Parallel arrays: panelPIC[i] holds the panel letter or digit of frame i, and methodPIC[i]
	 * holds its next step, which PxMAIN reads as 'I', 'D', 'C' or 'U'. Entries above picXP are not
	 * cleared by a pop, and entries that were never used hold the zero character.
	 */
	protected char[] panelPIC = new char[MAX_PIC];
	protected char[] methodPIC = new char[MAX_PIC];



	/***************************************************************************/
	public void picSetAllMethodToI() {
		// Walks the frames from index 0 upward, not only up to picXP, and stops at the first frame
		// whose panel is ' ' or '-'; a zero character does not stop the walk. Frames for panel 'A'
		// are skipped, and every other frame whose method is 'D' becomes 'I', so those panels are
		// initialized again when they return to the top. Example: in a fresh stack, panels
		// '*','B','E' with methods '*','D','D' end with methods '*','I','I'.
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

		// The frame below the top is returned only when picXP is at least 1. At 0, or on an empty
		// stack, an error is logged and '*' is returned without calling picError, so the stack is
		// left as it was.
		if (picXP > 0) {
			return panelPIC[picXP - 1];
		}

		KQLOG.E("picGetPrevPanel(): No previous panel exists! Returning '*'"); //$NON-NLS-1$
		return '*';
	}

	/***************************************************************************/
	public void picPushMethod(char m) {
		// Pushes a new frame that repeats the top panel with method m. On an empty stack
		// picGetPanel reports the error and returns '*', so a frame with panel '*' is pushed at
		// index 0.
		picPush(picGetPanel(), m);
	}

	/***************************************************************************/
	protected void picError() {
		// Logs the pointer and a full dump, then empties the stack by setting picXP to -1. From
		// then on picGetPanel returns '*', which ends both the PxMAIN loop and the movexMain loop
		// at their next test.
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
		// Popping an empty stack does no harm because the pointer stops at -1. The popped entries
		// stay in the arrays, and picGetPrevTopPanel reads them there.
		picXP--;
		if (picXP < 0) {
			picXP = -1;
		}
	}

	// pop
	/***************************************************************************/
	public void picPop(int SQ) {
		// Pops SQ frames one at a time. A count of zero or less pops nothing, and extra pops stop
		// at an empty stack.
		for (int i = 0; i < SQ; i++) {
			picPop();
		}
	}

	/**
	 * The first character is the panel and the second is the method; for example "EI" pushes panel
	 * 'E' in the initialize state. A string shorter than two characters is logged and the stack is
	 * emptied.
	 */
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
		// Only the first character of panel is used, and the rest of the string is ignored.
		if (panel.length() < 1) {
			KQLOG.E("PIC to short panel string to push:'" + panel + "'");
			picError();
		}
		picPush(panel.charAt(0), method);
	}

	/***************************************************************************/
	protected void picPush(char panel, char method) {
		// Overflow is checked before the increment. With picXP at 59, picXP + 1 is 60, so the push
		// is refused, picError empties the stack, and nothing is written to the arrays.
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
		// Sets the top frame to "**". movexMain treats a '*' panel on top as the end of the
		// program.
		picSet("**");
	}

	/***************************************************************************/
	public void picSetMethod(char method) {
		// Changes only the method of the top frame. PxMAIN and the key handlers use this to choose
		// which step runs next for the same panel. On an empty stack it logs and resets instead.
		if (picXP < 0) {
			KQLOG.E("PIC empty");
			picError();
			return;
		}
		methodPIC[picXP] = method;
	}

	/***************************************************************************/
	protected void picSetPanel(char panel) {
		// Changes only the panel of the top frame, so the new panel takes over the old frame's
		// method.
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
		// Overwrites both characters of the top frame without moving the pointer, so the frames
		// below are kept.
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
		// Two-character form: "PI" sets panel 'P' with method 'I', and "**" marks the end of the
		// program.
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
		// Reading an empty stack logs the error, resets the pointer and returns '*', the same
		// marker that makes both loops stop.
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
		// Concatenates all 60 panel entries, including those above picXP and the zero characters
		// of unused entries, so the result is always 60 characters long.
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

	/**
	 * Shared two-character buffer that picGet returns. Each call overwrites it, so a caller that
	 * needs the value later must copy it, as picInsertNextToLast does with toString.
	 */
	private MvxString PICSTRING = new MvxString(2);

	/***************************************************************************/
	public MvxString picGet() {

		// On an empty stack the buffer is set to "**" after the error, so callers still receive a
		// two-character value that reads as the end marker.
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
		// Moves the pointer to ind and writes the frame there. Frames above ind stay in the arrays
		// but are no longer part of the stack. Example: picSetStack(1, "**") leaves frame 0 alone
		// and makes "**" the top, which ends the program loop.
		if (ind < 0 || ind >= MAX_PIC || panel_method.length() < 2) {
			KQLOG.E("PIC set stack error:" + ind + ", '" + panel_method + "'");
			picError();
			return;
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
		// Reads the entry at picXP + 1 without any check. Right after a picPop this returns the
		// panel of the frame that was just removed.
		return panelPIC[picXP + 1];
	}

	/***************************************************************************/
	/*
	 * Dump of the stack-pic contents
	 */
	/***************************************************************************/
	public String picGetData() {
		// Dump layout: the 60 panel characters, a newline, the 60 method characters, a newline,
		// then "XP=" followed by the pointer and a newline.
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
		// Character form of picSetStack. Only the index is validated, so any panel or method
		// characters are accepted and written.
		if ( ind >= 0 && ind < MAX_PIC ) {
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
		// Puts a new frame just below the current top. The top is copied out of the shared buffer,
		// replaced by s, and then pushed again above it. Example: with the stack "**","BD" and s
		// "EI", the result is "**","EI","BD", so B is still shown first and E runs once B is
		// popped.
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
		// Sets the pointer without any range check. The other stack methods expect a value from -1
		// to MAX_PIC - 1.
		picXP = p;
	}

	/***********************************************************************************************/
	public MvxString PXO = new MvxString(99); /* Panel options */
	public MvxString SEQ = new MvxString(11);
	public MvxString CSSQ = new MvxString(10);
	public int SQ;
	public int X1;

	public void seqSyncFromCSSQ(MvxString newCSSQ) {
		// Replaces CSSQ with the caller's object instead of copying it. After this, changes made
		// through either reference are seen through both.
		CSSQ = newCSSQ;
	}

	/**
	 * Empty hook that receives a parameter structure and the offset of CSSQ inside it.
	 */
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
		// Handles option " 2". When IN91 is on, the option is refused: the current panel is
		// redisplayed with IN60 and false is returned. Otherwise IN42 is set, the current frame
		// becomes 'U' so that it resumes after the sequence, SQ is set to 1, and the first panel
		// of SEQ is pushed to be initialized. Any other option returns true and changes nothing.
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
		// Copy mode works like change mode, but it sets IN43 and always pushes panel 'C' instead
		// of the first panel of SEQ. SQ is not changed.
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
		// Delete mode sets IN44 and pushes panel 'D' to be initialized. It is refused under IN91
		// in the same way as the other options.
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
		// Display mode sets IN45 and, like change mode, starts the sequence at its first panel
		// with SQ 1.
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
		// Run mode first marks the end of the sequence: the first '-' becomes 'O', or the first
		// blank if there is no '-'. Example: SEQ "EF---------" becomes "EFO--------". The marked
		// sequence is saved in CSSQ, SYSTP's PARA value is passed to pgm.cat with 0, IN49 is set,
		// and the first panel is pushed.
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
		// Add mode with no argument starts the sequence with panel 'E'.
		return seqAddModeOk("E");
	}

	public boolean seqAddModeOk(String pan) {
		// Add mode is refused when IN91 is off, which is the opposite of the other options. A
		// quoted argument such as "'EF'" loses its first and last characters. SEQ is filled with
		// '-' and the panels are copied to its start, giving "EF---------". Then IN41 is set and
		// panel 'E' is pushed with SQ 1.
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

		// Runs the same checks as seqCheckSeqBlankOk and stops at the first panel that is not
		// allowed or not found in s. SEQ keeps the new sequence even when false is returned.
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
		// When PXO position 1 is '1', the current frame becomes the first panel of the sequence in
		// the initialize state, and change mode (IN42) replaces copy mode (IN43). Otherwise the
		// frame is popped.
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
		// SQ is not bounded here. seqSwitchToNextPanel reads SEQ at SQ - 1, so SQ has to stay
		// between 1 and SEQ's length of 11.
		SQ++;
	}

	public void seqPrev() {
		SQ--;
	}

	/******************************************************************************************/
	/* Stores the sequence in CSSQ with its quote characters removed. */
	public void seqSet(String s) {
		// Every quote character is removed wherever it appears; for example "'E','F'" becomes
		// "E,F". The result is stored in CSSQ over a '-' fill.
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
			// Advances SQ first and then reads the panel at that 1-based position. A blank is
			// turned into '-', which the main loop treats as the end of the sequence. Example:
			// with SEQ "EF---------" and SQ 1, SQ becomes 2 and 'F' is returned.
			seqNext();
			char c = SEQ.charAt(SQ - 1);
			if (c == ' ') {
				c = '-';
			}
			return c;
		}

	/******************************************************************************************/
	public void seqLoad() {
		// The saved sequence is copied into both screen sequence fields and, through
		// seqLoadSavedSeq, into SEQ.
		SDSP.WWPSEQ.moveLeftPad(CSSQ);
		SDSP.WWDSEQ.moveLeftPad(CSSQ);
		seqLoadSavedSeq();
	}

	/******************************************************************************************/
	public void seqSyncPic() {
		// When the top frame holds the '-' end marker, SQ frames are dropped at once by lowering
		// the pointer, provided at least that many frames exist. Example: picXP 4 with SQ 3 gives
		// picXP 1. movexMain does the same after every panel.
		if (picGetPanel() == '-' && SQ <= picGetPointer()) {
			picSetPointer(picGetPointer() - SQ);
		}
	}

	/**
	 * Two-character option buffer. XXOPT2 covers both positions, XXOP21 the first and XXOP22 the
	 * second. PxCHKoption changes XXOP22 and then reads XXOPT2, so the three are used as views
	 * over the same two characters.
	 */
	public MvxStruct rXXOPT2 = new MvxStruct(2);
	public MvxString XXOPT2 = rXXOPT2.newString(0, 2);
	public MvxString XXOP22 = rXXOPT2.newString(1, 1);
	public MvxString XXOP21 = rXXOPT2.newString(0, 1);

	/**
	 * Empty hooks. Panels D, E, F, Q, R and S call syncIntoDSP before writing the screen and
	 * syncFromDSP after reading it.
	 */
	public void syncIntoDSP() {
	}

	public void syncFromDSP() {
	}

	public void DSPSyncFrom() {
	}

	public void DSPSyncTo() {
	}
	/**
	 * Panel that transaction_PxUPD_Call runs, because executeTransaction names the method to run
	 * but passes no panel. PxUPD sets it just before each transaction.
	 */
	private char transPanel;

	/**
	 * Print the internal pic stack for debug purpose.
	 */
	public void debug_PrintPicStack() {
		// Logs both arrays under the labels PANEL and METHOD, followed by a caret line. Seven
		// spaces for the label width plus picXP spaces put '^' under the top entry; for example,
		// picXP 2 puts it under the third column.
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

		// INIT and the date format setup run once. When INIT sets flgEXIT, the method returns at
		// once without running any panel.
		INIT();

		/* get the date format */
		initClientDateFormat();
		if (flgEXIT) {
			return;
		}


		// Each turn runs the MAIN method of the panel on top of the stack until that panel leaves
		// the top. Panel 'P' also reloads the client date format afterwards. Any character outside
		// 1-9 and A-Z goes to PERROR.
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

			// After a sequence runs past its last panel, the '-' frame and the other frames pushed
			// for the sequence are discarded. When one frame was pushed per sequence step, this
			// returns to the frame that started the sequence.
			if (picGetPanel() == '-' && SQ <= picGetPointer()) {
				picSetPointer(picGetPointer() - SQ);
			}

		} while (!flgEXIT && picGetPanel() != '*');
		// SAVSTR and SETLR run only when the loop ended on a '*' frame. When flgEXIT stopped the
		// loop, both are skipped.
		if (!flgEXIT) {
			SAVSTR();
			SETLR();
		}
	}

	/**
	 * Empty hook that runs once, just before the program ends normally through SETLR.
	 */
	public void SAVSTR() {
	}

	/**
	 * Reset the pic stack to a single frame on top of "**".
	 */
	public void picInitStacFrame() {
		// Keeps the top frame and rebuilds the stack beneath it. Frame 0 becomes "**", and the old
		// top is pushed again at index 1, so every frame in between is discarded.
		char method = picGetMethod();
		char panel = picGetPanel();
		picXP = 0;
		picSet("**");
		picPush(panel, method);
	}

	/**
	 * All the letter and digit MAIN methods run PxMAIN here, so a panel's whole cycle can be
	 * replaced by overriding only its MAIN method.
	 */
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

	public MvxString DSLRD = new MvxString(2);						// Copied to SDSP.XBRRNT in PBDSP_CHK().
	public boolean stopSearch = false;								// If set true in PBCHK(), the search is stopped.
	/**
	 * Both dictionaries are filled once by initParameters from the static initializer. PxUPD reads
	 * them using the program name as the key.
	 */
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
		// Only letters have initialize methods. A digit, or any other character, reaching the 'I'
		// step throws FND0106.
		switch (panel) {

		case 'A':
			PAINZ();
			break;
			
		case 'B':
			// A pending inquiry type is applied once. It is written to WWQTTP, and when no CSYVIU
			// table is available and the type is below 16, indicators 61 to 75 are cleared and
			// indicator 60 + type is set; for example, type 3 sets IN63. Resetting inquiryType to
			// -1 stops later initializations from repeating this.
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
			// The search's start panel fields are copied into SDSP both before and after PBINZ, so
			// any of those fields that PBINZ changes are set back. The search is then dropped, so
			// this affects one initialization only.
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
		// Digits 1-9 and letters A-Z have display methods. Any other character throws FND0107.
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
			// PxMAIN has already set the method to 'U' before this check runs, so changing it to
			// 'I' replaces the update with a fresh initialization of panel B. A start request with
			// an empty query is not acted on, and startSearch stays set.
			if (startSearch && searchQuery.length() > 0) {
				if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "PBCHK start search");
				picSetMethod('I');	// INITIALIZE the panel again
				startSearch = false;
				LDAZD.MXSL = 101;
			}
			// A stop request also reinitializes panel B and is cleared here. The start and stop
			// branches each set LDAZD.MXSL to a different value.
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
		// Digits have no update methods, so a digit panel reaching the 'U' step throws FND0109.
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
		// The decision depends only on MvxEnv.activeTrans and the two lists. An enabled entry
		// turns transactions on for '*' or for the panels it lists. A disabled entry, when one
		// exists, decides on its own: '*' turns them off, and otherwise every panel it does not
		// list is on. Example: no enabled entry plus a disabled entry "E" gives a transaction for
		// panel B but not for E.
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
		// Without a transaction the update is called directly, with the job status set around the
		// call when MvxJob.STAT is on.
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
			// Otherwise the transaction runs once, with no retries and no saved state to fall back
			// on.
			if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("PGM", "CALL P"+panel+"UPD");
			transPanel = panel;
			int result = executeTransaction("PxUPD_Call", 0, 0, true, "P"+panel+"UPD");
			if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
			// On failure the panel's read names are fetched by reflection, for example
			// PEDSP_getReadNames for panel 'E'. An empty result pops the panel before the error is
			// shown; the result is also empty when the lookup fails. The message is queued and
			// also shown in a confirmation popup through cPXMNS920.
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
		// While a panel update runs as a transaction, an abort is logged at debug level and its
		// message, if there is one, is queued for the screen. All other aborts go to the inherited
		// handler.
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
		// The flag is on only while the update runs, which lets logTransactionAbort tell panel
		// transactions apart from other transactions.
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
		// Display order for panel A: the preparation hook, field flag indicators through COMICF1,
		// a write of format A0 followed by a read, key mapping through COMICF2, the post-read
		// hook, and finally the key dispatch.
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
		// The pressed key in SDSP.X0FKEY selects the handler. Both forms of the roll keys go to
		// PADSP_X0E78R, so PADSP_F07 and PADSP_F08 are not called from here. Keys with no case are
		// only logged.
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
		// Points the stack at index 1 and writes "**" there, which drops everything above it.
		// movexMain then sees '*', ends its loop, and runs SAVSTR and SETLR. Frame 0 is left as it
		// was.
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

		// Stores the cursor from X0CLIN/X0CPOS in WWCLIN/WWCPOS and queues XF04001. COMICF2 copies
		// WWCLIN/WWCPOS back into X0CLIN/X0CPOS after the next read and then clears them, so the
		// position carries over one screen cycle.
		boolean returnValue = true;

		// Retrieve the current cursor position.
		SDSP.WWCLIN = SDSP.X0CLIN;  // WWCLIN - current row
		SDSP.WWCPOS = SDSP.X0CPOS;  // WWCPOS - current col

		// Perform prompt logic here.
		COMPMQ("XF04001");

		return returnValue;
	}

	public void PADSP_F05() {
		// Setting 'I' here replaces the 'C' that PxMAIN set before the display, so the next turn
		// initializes panel A again instead of checking it.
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
		// F12 on panel A pops one frame through PxDSP_F12 and does not change SQ.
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
		// Roll down and roll up each have two key codes, and 0xF1 is routed to the Enter handler.
		// Key codes without a case do nothing here.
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
		// Same display order as panel A, except that panel B writes the formats BF and BC and
		// reads BC.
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

		// Unlike panel A, panel B sends the character roll keys '7' and '8' to its F07 and F08
		// handlers, and only the other two roll codes to roll down and roll up.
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

	/**
	 * Empty hook that the roll-up handler of panel B calls after setting the method to 'D'.
	 */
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
		// F12 on B pops the panel through PxDSP_F12. Panels A, B, C and P leave SQ unchanged on
		// this key.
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
		// Panel C calls its post-read hook before COMICF2, so the hook sees the screen before the
		// key is mapped and the flags are updated. Every other panel calls it after COMICF2.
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

  // X0FKEY holds the pressed key: '3'..'<' are F3..F12, 0xB1..0xBB are F13..F23,
  // 0xF1 is Enter, '7'/0xF4 roll down and '8'/0xF5 roll up.
  public void PCDSP_CHK() {
    // Panel C handles fewer keys than the others. F6, F9, F10, F11 and the roll keys have no case
    // and are logged as missing, so PCDSP_F09 to PCDSP_F11 are not called from here.
    switch(SDSP.X0FKEY) {
    case '3': {
      PCDSP_F03();
      break;
    }
    case '4': {
      PCDSP_F04();
      break;
    }
    case '5': {
      PCDSP_F05();
      break;
    }
    case '<': {
      PCDSP_F12();
      break;
    }
    case '\u00b1': {
      PCDSP_F13();
      break;
    }
    case '\u00b2': {
      PCDSP_F14();
      break;
    }
    case '\u00b3': {
      PCDSP_F15();
      break;
    }
    case '\u00b4': {
      PCDSP_F16();
      break;
    }
    case '\u00b5': {
      PCDSP_F17();
      break;
    }
    case '\u00b6': {
      PCDSP_F18();
      break;
    }
    case '\u00b7': {
      PCDSP_F19();
      break;
    }
    case '\u00b8': {
      PCDSP_F20();
      break;
    }
    case '\u00b9': {
      PCDSP_F21();
      break;
    }
    case '\u00ba': {
      PCDSP_F22();
      break;
    }
    case '\u00bb': {
      PCDSP_F23();
      break;
    }
    case '\u00f1': {
      PCDSP_ENTER();
      break;
    }
    default: {
      KQLOG.E( "Missing handler in PCDSP for " + (char)SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
    }
  }

  public void PCDSP_F03() {
    PxDSP_F03();
  }

  public void PCDSP_F04() {
    PCPMT();
  }

  /**
   * Same prompt behavior as the other panels' PMT methods: the cursor is kept for the next cycle,
   * XF04001 is queued, and true is returned.
   */
  public boolean PCPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PCDSP_F05() {
    picSetMethod('I');
  }

  public void PCDSP_F09() {
  }

  public void PCDSP_F10() {
  }

  public void PCDSP_F11() {
  }

  public void PCDSP_F12() {
    PxDSP_F12();
  }

  /**
   * F13 keeps C in the display state and pushes panel P above it to be initialized, so C is shown
   * again once P is popped.
   */
  public void PCDSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }

  public void PCDSP_F14() {
  }

  public void PCDSP_F15() {
  }

  public void PCDSP_F16() {
  }

  public void PCDSP_F17() {
  }

  public void PCDSP_F18() {
  }

  public void PCDSP_F19() {
  }

  public void PCDSP_F20() {
  }

  public void PCDSP_F21() {
  }

  public void PCDSP_F22() {
  }

  public void PCDSP_F23() {
  }

  public void PCDSP_ENTER() {
  }

  public void PCCHK() {
  }

  public void PCUPD() {
  }

  public void PDINZ() {
  }

  public void PDDSP() {
    // Panel D exchanges its fields with the display record on both sides of the screen I/O,
    // through syncIntoDSP before the write and syncFromDSP after the read.
    PDDSP_INZ();
    COMICF1();
    syncIntoDSP();
    SDSP.write(PDDSP_getWriteNames(), PDDSP_getReadNames());
    SDSP.read(PDDSP_getReadNames());
    syncFromDSP();
    COMICF2();
    PDDSPpostExtra();
    PDDSP_CHK();
  }

  public void PDDSP_INZ() {
  }

  /**
   * Override to perform late display handling
   */
  public void PDDSPpostExtra() {
  }

  public void PDDSP_CHK() {
    switch(SDSP.X0FKEY) {
    case '3': {
      PDDSP_F03();
      break;
    }
    case '4': {
      PDDSP_F04();
      break;
    }
    case '5': {
      PDDSP_F05();
      break;
    }
    case '6': {
      PDDSP_F06();
      break;
    }
    case '9': {
      PDDSP_F09();
      break;
    }
    case ':': {
      PDDSP_F10();
      break;
    }
    case ';': {
      PDDSP_F11();
      break;
    }
    case '<': {
      PDDSP_F12();
      break;
    }
    case '\u00b1': {
      PDDSP_F13();
      break;
    }
    case '\u00b2': {
      PDDSP_F14();
      break;
    }
    case '\u00b3': {
      PDDSP_F15();
      break;
    }
    case '\u00b4': {
      PDDSP_F16();
      break;
    }
    case '\u00b5': {
      PDDSP_F17();
      break;
    }
    case '\u00b6': {
      PDDSP_F18();
      break;
    }
    case '\u00b7': {
      PDDSP_F19();
      break;
    }
    case '\u00b8': {
      PDDSP_F20();
      break;
    }
    case '\u00b9': {
      PDDSP_F21();
      break;
    }
    case '\u00ba': {
      PDDSP_F22();
      break;
    }
    case '\u00bb': {
      PDDSP_F23();
      break;
    }
    case '\u00f1': {
      // Enter reaches the Enter handler only under option " 5". Otherwise nothing is done here,
      // the method stays at the 'C' that PxMAIN set, and the check step follows.
      if (XXOPT2.NE(" 5")) {
        break;
      }
      PDDSP_X0E78R();
      break;
    }
    // Panel D passes roll keys on without looking at the subfile page or the option, unlike panels
    // E to H.
    case '7':
    case '\u00f4':
    case '8':
    case '\u00f5': {
      PDDSP_X0E78R();
      break;
    }
    default: {
      KQLOG.E( "Missing handler in PDDSP for " + (char)SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
    }
  }

  public void PDCHK() {
  }

  public void PDUPD() {
  }

  public void PDDSP_F01() {
  }

  public void PDDSP_F02() {
  }

  public void PDDSP_F03() {
    PxDSP_F03();
  }

  public void PDDSP_F04() {
    // By the time F4 reaches this handler, COMICF2 has already set the method to 'D' and raised
    // X0DPMQ, so the panel is redisplayed after the prompt.
    PDPMT();
  }

  public boolean PDPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PDDSP_F05() {
    picSetMethod('I');
  }

  public void PDDSP_F06() {
    // F6 keeps D in the display state and pushes panel T above it to be initialized.
    picSetMethod('D');
    picPush("TI");
  }

  public void PDDSP_F09() {
  }

  public void PDDSP_F10() {
  }

  public void PDDSP_F11() {
  }

  public void PDDSP_F12() {
    // F12 on D pops the frame without decrementing SQ, unlike E and the panels that follow it.
    picPop();
  }

  public void PDDSP_F13() {
  }

  public void PDDSP_F14() {
  }

  public void PDDSP_F15() {
  }

  public void PDDSP_F16() {
  }

  public void PDDSP_F17() {
  }

  public void PDDSP_F18() {
  }

  public void PDDSP_F19() {
  }

  public void PDDSP_F20() {
  }

  public void PDDSP_F21() {
  }

  public void PDDSP_F22() {
  }

  public void PDDSP_F23() {
  }

  public void PDDSP_X0E78R() {
    // Splits the keys routed here into Enter, roll down and roll up. Any other key does nothing.
    switch(SDSP.X0FKEY) {
    case '\u00f1': {
      PDDSP_FENTER();
      break;
    }
    case '7':
    case '\u00f4': {
      PDDSP_FROLLD();
      break;
    }
    case '8':
    case '\u00f5': {
      PDDSP_FROLLU();
      break;
    }
    }
  }

  public void PDDSP_FROLLD() {
  }

  public void PDDSP_FROLLU() {
  }

  public void PDDSP_FENTER() {
  }

  public void PEINZ() {
  }

  public void PEROL() {
  }

  public void PEDSP() {
    // Panel E follows panel D's display order, including the sync hooks around the write and read
    // of format E0.
    PEDSP_INZ();
    COMICF1();
    syncIntoDSP();
    SDSP.write(PEDSP_getWriteNames(), PEDSP_getReadNames());

    SDSP.read(PEDSP_getReadNames());
    syncFromDSP();
    COMICF2();
    PEDSPpostExtra();
    PEDSP_CHK();
  }

  public void PEDSP_INZ() {
  }

  /**
   * Override to perform late display handling
   */
  public void PEDSPpostExtra() {
  }

  public void PEDSP_CHK() {
    switch(SDSP.X0FKEY) {
    case '3': {
      PEDSP_F03();
      break;
    }
    case '4': {
      PEDSP_F04();
      break;
    }
    case '5': {
      PEDSP_F05();
      break;
    }
    case '6': {
      PEDSP_F06();
      break;
    }
    case '9': {
      PEDSP_F09();
      break;
    }
    case ':': {
      PEDSP_F10();
      break;
    }
    case ';': {
      PEDSP_F11();
      break;
    }
    case '<': {
      PEDSP_F12();
      break;
    }
    case '\u00b1': {
      PEDSP_F13();
      break;
    }
    case '\u00b2': {
      PEDSP_F14();
      break;
    }
    case '\u00b3': {
      PEDSP_F15();
      break;
    }
    case '\u00b4': {
      PEDSP_F16();
      break;
    }
    case '\u00b5': {
      PEDSP_F17();
      break;
    }
    case '\u00b6': {
      PEDSP_F18();
      break;
    }
    case '\u00b7': {
      PEDSP_F19();
      break;
    }
    case '\u00b8': {
      PEDSP_F20();
      break;
    }
    case '\u00b9': {
      PEDSP_F21();
      break;
    }
    case '\u00ba': {
      PEDSP_F22();
      break;
    }
    case '\u00bb': {
      PEDSP_F23();
      break;
    }
    case '\u00f1': {
      if (XXOPT2.NE(" 5")) {
        break;
      }
      PEDSP_X0E78R();
      break;
    }
    case '7':
    case '\u00f4':
    case '8':
    case '\u00f5': {
      // Roll keys are passed on only when format E0 is a subfile page or the option is " 5";
      // otherwise they are ignored and the check step follows.
      if (!SDSP.isSubfilePage(PEDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
        break;
      }
      PEDSP_X0E78R();
      break;
    }
    default: {
      KQLOG.E( "Missing handler in PEDSP for " + (char)SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
    }
  }

  public void PECHK() {
  }

  public void PEUPD() {
  }

  public void PEDSP_F01() {
  }

  public void PEDSP_F02() {
  }

  public void PEDSP_F03() {
    PxDSP_F03();
  }

  public void PEDSP_F04() {
    PEPMT();
  }

  public boolean PEPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PEDSP_F05() {
    // F5 arrives during the display, after PxMAIN set 'C', so setting 'I' replaces the check with
    // a new initialization.
    picSetMethod('I');
  }

  public void PEDSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }

  public void PEDSP_F09() {
  }

  public void PEDSP_F10() {
  }

  public void PEDSP_F11() {
  }

  public void PEDSP_F12() {
    // Going back one panel also moves SQ back one place, which keeps the sequence position in step
    // with the stack. Example: on the second panel of a sequence with SQ 2, F12 gives SQ 1 and
    // puts the first panel back on top.
    SQ--;
    picPop();
  }

  public void PEDSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }

  public void PEDSP_F14() {
  }

  public void PEDSP_F15() {
  }

  public void PEDSP_F16() {
  }

  public void PEDSP_F17() {
  }

  public void PEDSP_F18() {
  }

  public void PEDSP_F19() {
  }

  public void PEDSP_F20() {
  }

  public void PEDSP_F21() {
  }

  public void PEDSP_F22() {
  }

  public void PEDSP_F23() {
  }

  public void PEDSP_X0E78R() {
    switch(SDSP.X0FKEY) {
    case '\u00f1': {
      PEDSP_FENTER();
      break;
    }
    case '7':
    case '\u00f4': {
      PEDSP_FROLLD();
      break;
    }
    case '8':
    case '\u00f5': {
      PEDSP_FROLLU();
      break;
    }
    }
  }

  public void PEDSP_FROLLD() {
  }

  public void PEDSP_FROLLU() {
    // Roll up on E redisplays the panel and calls the PEROL hook, which is empty in this class.
    picSetMethod('D');
    PEROL();
  }

  public void PEDSP_FENTER() {
  }

  public void PFINZ() {
  }

  /**
   * Panel F uses the same sync hooks as D and E around the screen I/O of format F0.
   */
  public void PFDSP() {
    PFDSP_INZ();
    COMICF1();
    syncIntoDSP();

    SDSP.write(PFDSP_getWriteNames(), PFDSP_getReadNames());

    SDSP.read(PFDSP_getReadNames());
    syncFromDSP();
    COMICF2();
    PFDSPpostExtra();
    PFDSP_CHK();
  }

  public void PFDSP_INZ() {
  }

  /**
   * Override to perform late display handling
   */
  public void PFDSPpostExtra() {
  }

  public void PFDSP_CHK() {
    switch(SDSP.X0FKEY) {
    case '3': {
      PFDSP_F03();
      break;
    }
    case '4': {
      PFDSP_F04();
      break;
    }
    case '5': {
      PFDSP_F05();
      break;
    }
    case '6': {
      PFDSP_F06();
      break;
    }
    case '9': {
      PFDSP_F09();
      break;
    }
    case ':': {
      PFDSP_F10();
      break;
    }
    case ';': {
      PFDSP_F11();
      break;
    }
    case '<': {
      PFDSP_F12();
      break;
    }
    case '\u00b1': {
      PFDSP_F13();
      break;
    }
    case '\u00b2': {
      PFDSP_F14();
      break;
    }
    case '\u00b3': {
      PFDSP_F15();
      break;
    }
    case '\u00b4': {
      PFDSP_F16();
      break;
    }
    case '\u00b5': {
      PFDSP_F17();
      break;
    }
    case '\u00b6': {
      PFDSP_F18();
      break;
    }
    case '\u00b7': {
      PFDSP_F19();
      break;
    }
    case '\u00b8': {
      PFDSP_F20();
      break;
    }
    case '\u00b9': {
      PFDSP_F21();
      break;
    }
    case '\u00ba': {
      PFDSP_F22();
      break;
    }
    case '\u00bb': {
      PFDSP_F23();
      break;
    }
    case '\u00f1': {
      if (XXOPT2.NE(" 5")) {
        break;
      }
      PFDSP_X0E78R();
      break;
    }
    case '7':
    case '\u00f4':
    case '8':
    case '\u00f5': {
      if (!SDSP.isSubfilePage(PFDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
        break;
      }
      PFDSP_X0E78R();
      break;
    }
    default: {
      KQLOG.E( "Missing handler in PFDSP for " + (char)SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
    }
  }

  public void PFCHK() {
  }

  public void PFUPD() {
  }

  public void PFDSP_F03() {
    PxDSP_F03();
  }

  public void PFDSP_F04() {
    PFPMT();
  }

  public boolean PFPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PFDSP_F05() {
    picSetMethod('I');
  }

  public void PFDSP_F06() {
    // F6 leaves F in the display state beneath a new T frame. When T is popped, F is shown again
    // without being initialized.
    picSetMethod('D');
    picPush("TI");
  }

  public void PFDSP_F09() {
  }

  public void PFDSP_F10() {
  }

  public void PFDSP_F11() {
  }

  public void PFDSP_F12() {
    SQ--;
    picPop();
  }

  public void PFDSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }

  public void PFDSP_F14() {
  }

  public void PFDSP_F15() {
  }

  public void PFDSP_F16() {
  }

  public void PFDSP_F17() {
  }

  public void PFDSP_F18() {
  }

  public void PFDSP_F19() {
  }

  public void PFDSP_F20() {
  }

  public void PFDSP_F21() {
  }

  public void PFDSP_F22() {
  }

  public void PFDSP_F23() {
  }

  public void PFDSP_X0E78R() {
    switch(SDSP.X0FKEY) {
    case '\u00f1': {
      PFDSP_FENTER();
      break;
    }
    case '7':
    case '\u00f4': {
      PFDSP_FROLLD();
      break;
    }
    case '8':
    case '\u00f5': {
      PFDSP_FROLLU();
      break;
    }
    }
  }

  public void PFDSP_FROLLD() {
  }

  public void PFDSP_FROLLU() {
  }

  public void PFDSP_FENTER() {
  }

  public void PGINZ() {
  }

  /**
   * Panel G has no sync hooks; it writes and reads G0 directly between COMICF1 and COMICF2.
   */
  public void PGDSP() {
    PGDSP_INZ();
    COMICF1();

    SDSP.write(PGDSP_getWriteNames(), PGDSP_getReadNames());

    SDSP.read(PGDSP_getReadNames());
    COMICF2();
    PGDSPpostExtra();
    PGDSP_CHK();
  }

  public void PGDSP_INZ() {
  }

  /**
   * Override to perform late display handling
   */
  public void PGDSPpostExtra() {
  }

  public void PGDSP_CHK() {
    switch(SDSP.X0FKEY) {
    case '3': {
      PGDSP_F03();
      break;
    }
    case '4': {
      PGDSP_F04();
      break;
    }
    case '5': {
      PGDSP_F05();
      break;
    }
    case '6': {
      PGDSP_F06();
      break;
    }
    case '9': {
      PGDSP_F09();
      break;
    }
    case ':': {
      PGDSP_F10();
      break;
    }
    case ';': {
      PGDSP_F11();
      break;
    }
    case '<': {
      PGDSP_F12();
      break;
    }
    case '\u00b1': {
      PGDSP_F13();
      break;
    }
    case '\u00b2': {
      PGDSP_F14();
      break;
    }
    case '\u00b3': {
      PGDSP_F15();
      break;
    }
    case '\u00b4': {
      PGDSP_F16();
      break;
    }
    case '\u00b5': {
      PGDSP_F17();
      break;
    }
    case '\u00b6': {
      PGDSP_F18();
      break;
    }
    case '\u00b7': {
      PGDSP_F19();
      break;
    }
    case '\u00b8': {
      PGDSP_F20();
      break;
    }
    case '\u00b9': {
      PGDSP_F21();
      break;
    }
    case '\u00ba': {
      PGDSP_F22();
      break;
    }
    case '\u00bb': {
      PGDSP_F23();
      break;
    }
    case '\u00f1': {
      if (XXOPT2.NE(" 5")) {
        break;
      }
      PGDSP_X0E78R();
      break;
    }
    case '7':
    case '\u00f4':
    case '8':
    case '\u00f5': {
      // Same roll key rule as E: the key is passed on only on a subfile page or under option " 5".
      if (!SDSP.isSubfilePage(PGDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
        break;
      }
      PGDSP_X0E78R();
      break;
    }
    default: {
      KQLOG.E( "Missing handler in PGDSP for " + (char)SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
    }
  }

  public void PGCHK() {
  }

  public void PGUPD() {
  }

  public void PGDSP_F03() {
    PxDSP_F03();
  }

  public void PGDSP_F04() {
    PGPMT();
  }

  public boolean PGPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PGDSP_F05() {
    picSetMethod('I');
  }

  public void PGDSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }

  public void PGDSP_F09() {
  }

  public void PGDSP_F10() {
  }

  public void PGDSP_F11() {
  }

  public void PGDSP_F12() {
    SQ--;
    picPop();
  }

  public void PGDSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }

  public void PGDSP_F14() {
  }

  public void PGDSP_F15() {
  }

  public void PGDSP_F16() {
  }

  public void PGDSP_F17() {
  }

  public void PGDSP_F18() {
  }

  public void PGDSP_F19() {
  }

  public void PGDSP_F20() {
  }

  public void PGDSP_F21() {
  }

  public void PGDSP_F22() {
  }

  public void PGDSP_F23() {
  }

  public void PGDSP_X0E78R() {
    switch(SDSP.X0FKEY) {
    case '\u00f1': {
      PGDSP_FENTER();
      break;
    }
    case '7':
    case '\u00f4': {
      PGDSP_FROLLD();
      break;
    }
    case '8':
    case '\u00f5': {
      PGDSP_FROLLU();
      break;
    }
    }
  }

  public void PGDSP_FROLLD() {
  }

  public void PGDSP_FROLLU() {
  }

  public void PGDSP_FENTER() {
  }

  public void PHINZ() {
  }

  /**
   * Panel H writes and reads H0 without the sync hooks.
   */
  public void PHDSP() {
    PHDSP_INZ();
    COMICF1();

    SDSP.write(PHDSP_getWriteNames(), PHDSP_getReadNames());

    SDSP.read(PHDSP_getReadNames());
    COMICF2();
    PHDSPpostExtra();
    PHDSP_CHK();
  }

  public void PHDSP_INZ() {
  }

  /**
   * Override to perform late display handling
   */
  public void PHDSPpostExtra() {
  }

  public void PHDSP_CHK() {
    switch(SDSP.X0FKEY) {
    case '3': {
      PHDSP_F03();
      break;
    }
    case '4': {
      PHDSP_F04();
      break;
    }
    case '5': {
      PHDSP_F05();
      break;
    }
    case '6': {
      PHDSP_F06();
      break;
    }
    case '9': {
      PHDSP_F09();
      break;
    }
    case ':': {
      PHDSP_F10();
      break;
    }
    case ';': {
      PHDSP_F11();
      break;
    }
    case '<': {
      PHDSP_F12();
      break;
    }
    case '\u00b1': {
      PHDSP_F13();
      break;
    }
    case '\u00b2': {
      PHDSP_F14();
      break;
    }
    case '\u00b3': {
      PHDSP_F15();
      break;
    }
    case '\u00b4': {
      PHDSP_F16();
      break;
    }
    case '\u00b5': {
      PHDSP_F17();
      break;
    }
    case '\u00b6': {
      PHDSP_F18();
      break;
    }
    case '\u00b7': {
      PHDSP_F19();
      break;
    }
    case '\u00b8': {
      PHDSP_F20();
      break;
    }
    case '\u00b9': {
      PHDSP_F21();
      break;
    }
    case '\u00ba': {
      PHDSP_F22();
      break;
    }
    case '\u00bb': {
      PHDSP_F23();
      break;
    }
    case '\u00f1': {
      if (XXOPT2.NE(" 5")) {
        break;
      }
      PHDSP_X0E78R();
      break;
    }
    case '7':
    case '\u00f4':
    case '8':
    case '\u00f5': {
      if (!SDSP.isSubfilePage(PHDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
        break;
      }
      PHDSP_X0E78R();
      break;
    }
    default: {
      KQLOG.E( "Missing handler in PHDSP for " + (char)SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
    }
  }

  public void PHCHK() {
  }

  public void PHUPD() {
  }

  public void PHDSP_F03() {
    PxDSP_F03();
  }

  public void PHDSP_F04() {
    PHPMT();
  }

  public boolean PHPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PHDSP_F05() {
    picSetMethod('I');
  }

  public void PHDSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }

  public void PHDSP_F09() {
  }

  public void PHDSP_F10() {
  }

  public void PHDSP_F11() {
  }

  /**
   * As on the other sequence panels, F12 first decrements SQ and then pops the frame.
   */
  public void PHDSP_F12() {
    SQ--;
    picPop();
  }

  public void PHDSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }

  public void PHDSP_F14() {
  }

  public void PHDSP_F15() {
  }

  public void PHDSP_F16() {
  }

  public void PHDSP_F17() {
  }

  public void PHDSP_F18() {
  }

  public void PHDSP_F19() {
  }

  public void PHDSP_F20() {
  }

  public void PHDSP_F21() {
  }

  public void PHDSP_F22() {
  }

  public void PHDSP_F23() {
  }

  public void PHDSP_X0E78R() {
    switch(SDSP.X0FKEY) {
    case '\u00f1': {
      PHDSP_FENTER();
      break;
    }
    case '7':
    case '\u00f4': {
      PHDSP_FROLLD();
      break;
    }
    case '8':
    case '\u00f5': {
      PHDSP_FROLLU();
      break;
    }
    }
  }

  public void PHDSP_FROLLD() {
  }

	public void PHDSP_FROLLU() {

	}
	public void PHDSP_FENTER() {

	}
	public void PIINZ() {

	}
	public void PIDSP() {
		PIDSP_INZ();
		COMICF1();
		SDSP.write(PIDSP_getWriteNames(), PIDSP_getReadNames());
		SDSP.read(PIDSP_getReadNames());
		COMICF2();
		PIDSPpostExtra();
		PIDSP_CHK();
	}
	public void PIDSP_INZ() {

	}
	public void PIDSPpostExtra() {

	}
	public void PIDSP_CHK() {
		// The hexadecimal case labels have the same values as the character labels used elsewhere;
		// for example, 0x33 is '3' and 0xF1 is Enter. Each case returns as soon as its handler
		// finishes.
		switch(SDSP.X0FKEY) {
		case 0x33:
			PIDSP_F03();
			return;
		case 0x34:
			PIDSP_F04();
			return;
		case 0x35:
			PIDSP_F05();
			return;
		case 0x36:
			PIDSP_F06();
			return;
		case 0x37:
		case 0x38:
		case 0xF4:
		case 0xF5:
			// The roll test is written positively here (subfile page, or option " 5"), and it
			// accepts the same keys as the negated test on panels E to H.
			if(SDSP.isSubfilePage(PIDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
				PIDSP_X0E78R();
				return;
			}
			return;

		case 0x39:
			PIDSP_F09();
			return;
		case 0x3A:
			PIDSP_F10();
			return;
		case 0x3B:
			PIDSP_F11();
			return;
		case 0x3C:
			PIDSP_F12();
			return;
		case 0xB1:
			PIDSP_F13();
			return;
		case 0xB2:
			PIDSP_F14();
			return;
		case 0xB3:
			PIDSP_F15();
			return;
		case 0xB4:
			PIDSP_F16();
			return;
		case 0xB5:
			PIDSP_F17();
			return;
		case 0xB6:
			PIDSP_F18();
			return;
		case 0xB7:
			PIDSP_F19();
			return;
		case 0xB8:
			PIDSP_F20();
			return;
		case 0xB9:
			PIDSP_F21();
			return;
		case 0xBA:
			PIDSP_F22();
			return;
		case 0xBB:
			PIDSP_F23();
			return;
		case 0xF1:
			// Enter is handled only under option " 5". Otherwise the method stays at 'C', and the
			// check step follows.
			if(!XXOPT2.NE(" 5")) {
				PIDSP_X0E78R();
				return;
			}
			return;

		default:
			KQLOG.E("Missing handler in PIDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
		}
	}
	public void PICHK() {

	}
	public void PIUPD() {

	}
	public void PIDSP_F03() {
		PxDSP_F03();
	}
	public void PIDSP_F04() {
		PIPMT();
	}
	public boolean PIPMT() {
		SDSP.WWCLIN = SDSP.X0CLIN;
		SDSP.WWCPOS = SDSP.X0CPOS;
		COMPMQ("XF04001");
		return true;	
	}
	public void PIDSP_F05() {
		picSetMethod('I');
	}
	public void PIDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	public void PIDSP_F09() {

	}
	public void PIDSP_F10() {

	}
	public void PIDSP_F11() {

	}
	public void PIDSP_F12() {
		SQ--;
		picPop();
	}
	public void PIDSP_F13() {

	}
	public void PIDSP_F14() {

	}
	public void PIDSP_F15() {

	}
	public void PIDSP_F16() {

	}
	public void PIDSP_F17() {

	}
	public void PIDSP_F18() {

	}
	public void PIDSP_F19() {

	}
	public void PIDSP_F20() {

	}
	public void PIDSP_F21() {

	}
	public void PIDSP_F22() {

	}
	public void PIDSP_F23() {

	}
	public void PIDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case 0x37:
		case 0xF4:
			PIDSP_FROLLD();
			return;
		case 0x38:
		case 0xF5:
			PIDSP_FROLLU();
			return;
		case 0xF1:
			PIDSP_FENTER();
			return;
		}
	}
	public void PIDSP_FROLLD() {

	}
	public void PIDSP_FROLLU() {

	}
	public void PIDSP_FENTER() {

	}
	public void PJINZ() {

	}
	/**
	 * Panel J follows the same pattern as panel I, using format J0.
	 */
	public void PJDSP() {
		PJDSP_INZ();
		COMICF1();
		SDSP.write(PJDSP_getWriteNames(), PJDSP_getReadNames());
		SDSP.read(PJDSP_getReadNames());
		COMICF2();
		PJDSPpostExtra();
		PJDSP_CHK();
	}
	public void PJDSP_INZ() {

	}
	public void PJDSPpostExtra() {

	}
	public void PJDSP_CHK() {
		switch(SDSP.X0FKEY) {
		case 0x33:
			PJDSP_F03();
			return;
		case 0x34:
			PJDSP_F04();
			return;
		case 0x35:
			PJDSP_F05();
			return;
		case 0x36:
			PJDSP_F06();
			return;
		case 0x37:
		case 0x38:
		case 0xF4:
		case 0xF5:
			if(SDSP.isSubfilePage(PJDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
				PJDSP_X0E78R();
				return;
			}
			return;

		case 0x39:
			PJDSP_F09();
			return;
		case 0x3A:
			PJDSP_F10();
			return;
		case 0x3B:
			PJDSP_F11();
			return;
		case 0x3C:
			PJDSP_F12();
			return;
		case 0xB1:
			PJDSP_F13();
			return;
		case 0xB2:
			PJDSP_F14();
			return;
		case 0xB3:
			PJDSP_F15();
			return;
		case 0xB4:
			PJDSP_F16();
			return;
		case 0xB5:
			PJDSP_F17();
			return;
		case 0xB6:
			PJDSP_F18();
			return;
		case 0xB7:
			PJDSP_F19();
			return;
		case 0xB8:
			PJDSP_F20();
			return;
		case 0xB9:
			PJDSP_F21();
			return;
		case 0xBA:
			PJDSP_F22();
			return;
		case 0xBB:
			PJDSP_F23();
			return;
		case 0xF1:
			if(!XXOPT2.NE(" 5")) {
				PJDSP_X0E78R();
				return;
			}
			return;

		default:
			KQLOG.E("Missing handler in PJDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
		}
	}
	public void PJCHK() {

	}
	public void PJUPD() {

	}
	public void PJDSP_F03() {
		PxDSP_F03();
	}
	public void PJDSP_F04() {
		PJPMT();
	}
	public boolean PJPMT() {
		SDSP.WWCLIN = SDSP.X0CLIN;
		SDSP.WWCPOS = SDSP.X0CPOS;
		COMPMQ("XF04001");
		return true;	
	}
	public void PJDSP_F05() {
		picSetMethod('I');
	}
	public void PJDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	public void PJDSP_F09() {

	}
	public void PJDSP_F10() {

	}
	public void PJDSP_F11() {

	}
	public void PJDSP_F12() {
		SQ--;
		picPop();
	}
	public void PJDSP_F13() {

	}
	public void PJDSP_F14() {

	}
	public void PJDSP_F15() {

	}
	public void PJDSP_F16() {

	}
	public void PJDSP_F17() {

	}
	public void PJDSP_F18() {

	}
	public void PJDSP_F19() {

	}
	public void PJDSP_F20() {

	}
	public void PJDSP_F21() {

	}
	public void PJDSP_F22() {

	}
	public void PJDSP_F23() {

	}
	public void PJDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case 0x37:
		case 0xF4:
			PJDSP_FROLLD();
			return;
		case 0x38:
		case 0xF5:
			PJDSP_FROLLU();
			return;
		case 0xF1:
			PJDSP_FENTER();
			return;
		}
	}
	public void PJDSP_FROLLD() {

	}
	public void PJDSP_FROLLU() {

	}
	public void PJDSP_FENTER() {

	}
	public void PKINZ() {

	}
	/**
	 * Panel K repeats panel I's display and key handling with format K0.
	 */
	public void PKDSP() {
		PKDSP_INZ();
		COMICF1();
		SDSP.write(PKDSP_getWriteNames(), PKDSP_getReadNames());
		SDSP.read(PKDSP_getReadNames());
		COMICF2();
		PKDSPpostExtra();
		PKDSP_CHK();
	}
	public void PKDSP_INZ() {

	}
	public void PKDSPpostExtra() {

	}
	public void PKDSP_CHK() {
		switch(SDSP.X0FKEY) {
		case 0x33:
			PKDSP_F03();
			return;
		case 0x34:
			PKDSP_F04();
			return;
		case 0x35:
			PKDSP_F05();
			return;
		case 0x36:
			PKDSP_F06();
			return;
		case 0x37:
		case 0x38:
		case 0xF4:
		case 0xF5:
			if(SDSP.isSubfilePage(PKDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
				PKDSP_X0E78R();
				return;
			}
			return;

		case 0x39:
			PKDSP_F09();
			return;
		case 0x3A:
			PKDSP_F10();
			return;
		case 0x3B:
			PKDSP_F11();
			return;
		case 0x3C:
			PKDSP_F12();
			return;
		case 0xB1:
			PKDSP_F13();
			return;
		case 0xB2:
			PKDSP_F14();
			return;
		case 0xB3:
			PKDSP_F15();
			return;
		case 0xB4:
			PKDSP_F16();
			return;
		case 0xB5:
			PKDSP_F17();
			return;
		case 0xB6:
			PKDSP_F18();
			return;
		case 0xB7:
			PKDSP_F19();
			return;
		case 0xB8:
			PKDSP_F20();
			return;
		case 0xB9:
			PKDSP_F21();
			return;
		case 0xBA:
			PKDSP_F22();
			return;
		case 0xBB:
			PKDSP_F23();
			return;
		case 0xF1:
			if(!XXOPT2.NE(" 5")) {
				PKDSP_X0E78R();
				return;
			}
			return;

		default:
			KQLOG.E("Missing handler in PKDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
		}
	}
	public void PKCHK() {

	}
	public void PKUPD() {

	}
	public void PKDSP_F03() {
		PxDSP_F03();
	}
	public void PKDSP_F04() {
		PKPMT();
	}
	public boolean PKPMT() {
		SDSP.WWCLIN = SDSP.X0CLIN;
		SDSP.WWCPOS = SDSP.X0CPOS;
		COMPMQ("XF04001");
		return true;	
	}
	public void PKDSP_F05() {
		picSetMethod('I');
	}
	public void PKDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	public void PKDSP_F09() {

	}
	public void PKDSP_F10() {

	}
	public void PKDSP_F11() {

	}
	public void PKDSP_F12() {
		SQ--;
		picPop();
	}
	public void PKDSP_F13() {

	}
	public void PKDSP_F14() {

	}
	public void PKDSP_F15() {

	}
	public void PKDSP_F16() {

	}
	public void PKDSP_F17() {

	}
	public void PKDSP_F18() {

	}
	public void PKDSP_F19() {

	}
	public void PKDSP_F20() {

	}
	public void PKDSP_F21() {

	}
	public void PKDSP_F22() {

	}
	public void PKDSP_F23() {

	}
	public void PKDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case 0x37:
		case 0xF4:
			PKDSP_FROLLD();
			return;
		case 0x38:
		case 0xF5:
			PKDSP_FROLLU();
			return;
		case 0xF1:
			PKDSP_FENTER();
			return;
		}
	}
	public void PKDSP_FROLLD() {

	}
	public void PKDSP_FROLLU() {

	}
	public void PKDSP_FENTER() {

	}
	public void PLINZ() {

	}
	/**
	 * Panel L also follows panel I, using format L0.
	 */
	public void PLDSP() {
		PLDSP_INZ();
		COMICF1();
		SDSP.write(PLDSP_getWriteNames(), PLDSP_getReadNames());
		SDSP.read(PLDSP_getReadNames());
		COMICF2();
		PLDSPpostExtra();
		PLDSP_CHK();
	}
	public void PLDSP_INZ() {

	}
	public void PLDSPpostExtra() {

	}
	public void PLDSP_CHK() {
		switch(SDSP.X0FKEY) {
		case 0x33:
			PLDSP_F03();
			return;
		case 0x34:
			PLDSP_F04();
			return;
		case 0x35:
			PLDSP_F05();
			return;
		case 0x36:
			PLDSP_F06();
			return;
		case 0x37:
		case 0x38:
		case 0xF4:
		case 0xF5:
			if(SDSP.isSubfilePage(PLDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
				PLDSP_X0E78R();
				return;
			}
			return;

		case 0x39:
			PLDSP_F09();
			return;
		case 0x3A:
			PLDSP_F10();
			return;
		case 0x3B:
			PLDSP_F11();
			return;
		case 0x3C:
			PLDSP_F12();
			return;
		case 0xB1:
			PLDSP_F13();
			return;
		case 0xB2:
			PLDSP_F14();
			return;
		case 0xB3:
			PLDSP_F15();
			return;
		case 0xB4:
			PLDSP_F16();
			return;
		case 0xB5:
			PLDSP_F17();
			return;
		case 0xB6:
			PLDSP_F18();
			return;
		case 0xB7:
			PLDSP_F19();
			return;
		case 0xB8:
			PLDSP_F20();
			return;
		case 0xB9:
			PLDSP_F21();
			return;
		case 0xBA:
			PLDSP_F22();
			return;
		case 0xBB:
			PLDSP_F23();
			return;
		case 0xF1:
			if(!XXOPT2.NE(" 5")) {
				PLDSP_X0E78R();
				return;
			}
			return;

		default:
			KQLOG.E("Missing handler in PLDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
		}
	}
	public void PLCHK() {

	}
	public void PLUPD() {

	}
	public void PLDSP_F03() {
		PxDSP_F03();
	}
	public void PLDSP_F04() {
		PLPMT();
	}
	public boolean PLPMT() {
		SDSP.WWCLIN = SDSP.X0CLIN;
		SDSP.WWCPOS = SDSP.X0CPOS;
		COMPMQ("XF04001");
		return true;	
	}
	public void PLDSP_F05() {
		picSetMethod('I');
	}
	public void PLDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	public void PLDSP_F09() {

	}
	public void PLDSP_F10() {

	}
	public void PLDSP_F11() {

	}
	public void PLDSP_F12() {
		// F12 on L moves SQ back one place before popping, as on the other sequence panels.
		SQ--;
		picPop();
	}
	public void PLDSP_F13() {

	}
	public void PLDSP_F14() {

	}
	public void PLDSP_F15() {

	}
	public void PLDSP_F16() {

	}
	public void PLDSP_F17() {

	}
	public void PLDSP_F18() {

	}
	public void PLDSP_F19() {

	}
	public void PLDSP_F20() {

	}
	public void PLDSP_F21() {

	}
	public void PLDSP_F22() {

	}
	public void PLDSP_F23() {

	}
	public void PLDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case 0x37:
		case 0xF4:
			PLDSP_FROLLD();
			return;
		case 0x38:
		case 0xF5:
			PLDSP_FROLLU();
			return;
		case 0xF1:
			PLDSP_FENTER();
			return;
		}
	}
	public void PLDSP_FROLLD() {

	}
	public void PLDSP_FROLLU() {

	}
	public void PLDSP_FENTER() {

	}
	public void PMINZ() {

	}
	/**
	 * Panel M follows panel I, using format M0.
	 */
	public void PMDSP() {
		PMDSP_INZ();
		COMICF1();
		SDSP.write(PMDSP_getWriteNames(), PMDSP_getReadNames());
		SDSP.read(PMDSP_getReadNames());
		COMICF2();
		PMDSPpostExtra();
		PMDSP_CHK();
	}
	public void PMDSP_INZ() {

	}
	public void PMDSPpostExtra() {

	}
	public void PMDSP_CHK() {
		switch(SDSP.X0FKEY) {
		case 0x33:
			PMDSP_F03();
			return;
		case 0x34:
			PMDSP_F04();
			return;
		case 0x35:
			PMDSP_F05();
			return;
		case 0x36:
			PMDSP_F06();
			return;
		case 0x37:
		case 0x38:
		case 0xF4:
		case 0xF5:
			if(SDSP.isSubfilePage(PMDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
				PMDSP_X0E78R();
				return;
			}
			return;

		case 0x39:
			PMDSP_F09();
			return;
		case 0x3A:
			PMDSP_F10();
			return;
		case 0x3B:
			PMDSP_F11();
			return;
		case 0x3C:
			PMDSP_F12();
			return;
		case 0xB1:
			PMDSP_F13();
			return;
		case 0xB2:
			PMDSP_F14();
			return;
		case 0xB3:
			PMDSP_F15();
			return;
		case 0xB4:
			PMDSP_F16();
			return;
		case 0xB5:
			PMDSP_F17();
			return;
		case 0xB6:
			PMDSP_F18();
			return;
		case 0xB7:
			PMDSP_F19();
			return;
		case 0xB8:
			PMDSP_F20();
			return;
		case 0xB9:
			PMDSP_F21();
			return;
		case 0xBA:
			PMDSP_F22();
			return;
		case 0xBB:
			PMDSP_F23();
			return;
		case 0xF1:
			if(!XXOPT2.NE(" 5")) {
				PMDSP_X0E78R();
				return;
			}
			return;

		default:
			KQLOG.E("Missing handler in PMDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
		}
	}
	public void PMCHK() {

	}
	public void PMUPD() {

	}
	public void PMDSP_F03() {
		PxDSP_F03();
	}
	public void PMDSP_F04() {
		PMPMT();
	}
	public boolean PMPMT() {
		SDSP.WWCLIN = SDSP.X0CLIN;
		SDSP.WWCPOS = SDSP.X0CPOS;
		COMPMQ("XF04001");
		return true;	
	}
	public void PMDSP_F05() {
		picSetMethod('I');
	}
	public void PMDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	public void PMDSP_F09() {

	}
	public void PMDSP_F10() {

	}
	public void PMDSP_F11() {

	}
	public void PMDSP_F12() {
		SQ--;
		picPop();
	}
	public void PMDSP_F13() {

	}
	public void PMDSP_F14() {

	}
	public void PMDSP_F15() {

	}
	public void PMDSP_F16() {

	}
	public void PMDSP_F17() {

	}
	public void PMDSP_F18() {

	}
	public void PMDSP_F19() {

	}
	public void PMDSP_F20() {

	}
	public void PMDSP_F21() {

	}
	public void PMDSP_F22() {

	}
	public void PMDSP_F23() {

	}
	public void PMDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case 0x37:
		case 0xF4:
			PMDSP_FROLLD();
			return;
		case 0x38:
		case 0xF5:
			PMDSP_FROLLU();
			return;
		case 0xF1:
			PMDSP_FENTER();
			return;
		}
	}
	public void PMDSP_FROLLD() {

	}
	public void PMDSP_FROLLU() {

	}
	public void PMDSP_FENTER() {

	}
	public void PNINZ() {

	}
	/**
	 * Panel N follows panel I, using format N0.
	 */
	public void PNDSP() {
		PNDSP_INZ();
		COMICF1();
		SDSP.write(PNDSP_getWriteNames(), PNDSP_getReadNames());
		SDSP.read(PNDSP_getReadNames());
		COMICF2();
		PNDSPpostExtra();
		PNDSP_CHK();
	}
	public void PNDSP_INZ() {

	}
	public void PNDSPpostExtra() {

	}
	public void PNDSP_CHK() {
		switch(SDSP.X0FKEY) {
		case 0x33:
			PNDSP_F03();
			return;
		case 0x34:
			PNDSP_F04();
			return;
		case 0x35:
			PNDSP_F05();
			return;
		case 0x36:
			PNDSP_F06();
			return;
		case 0x37:
		case 0x38:
		case 0xF4:
		case 0xF5:
			if(SDSP.isSubfilePage(PNDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
				PNDSP_X0E78R();
				return;
			}
			return;

		case 0x39:
			PNDSP_F09();
			return;
		case 0x3A:
			PNDSP_F10();
			return;
		case 0x3B:
			PNDSP_F11();
			return;
		case 0x3C:
			PNDSP_F12();
			return;
		case 0xB1:
			PNDSP_F13();
			return;
		case 0xB2:
			PNDSP_F14();
			return;
		case 0xB3:
			PNDSP_F15();
			return;
		case 0xB4:
			PNDSP_F16();
			return;
		case 0xB5:
			PNDSP_F17();
			return;
		case 0xB6:
			PNDSP_F18();
			return;
		case 0xB7:
			PNDSP_F19();
			return;
		case 0xB8:
			PNDSP_F20();
			return;
		case 0xB9:
			PNDSP_F21();
			return;
		case 0xBA:
			PNDSP_F22();
			return;
		case 0xBB:
			PNDSP_F23();
			return;
		case 0xF1:
			if(!XXOPT2.NE(" 5")) {
				PNDSP_X0E78R();
				return;
			}
			return;

		default:
			KQLOG.E("Missing handler in PNDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
		}
	}
	public void PNCHK() {

	}
	public void PNUPD() {

	}
	public void PNDSP_F03() {
		PxDSP_F03();
	}
	public void PNDSP_F04() {
		PNPMT();
	}
	public boolean PNPMT() {
		SDSP.WWCLIN = SDSP.X0CLIN;
		SDSP.WWCPOS = SDSP.X0CPOS;
		COMPMQ("XF04001");
		return true;	
	}
	public void PNDSP_F05() {
		picSetMethod('I');
	}

// ================================================================================
// Panel PN
// ================================================================================
    public void PNDSP_F06() {
        picSetMethod('D');
        // F6 on N pushes panel T and leaves N to be redisplayed later.
        picPush("TI");
    }

    public void PNDSP_F09() {
    }

    public void PNDSP_F10() {
    }

    public void PNDSP_F11() {
    }

    /**
     * F12 on N keeps the sequence position in step by decrementing SQ before the pop.
     */
    public void PNDSP_F12() {
        SQ--;
        picPop();
    }

    public void PNDSP_F13() {
    }

    public void PNDSP_F14() {
    }

    public void PNDSP_F15() {
    }

    public void PNDSP_F16() {
    }

    public void PNDSP_F17() {
    }

    public void PNDSP_F18() {
    }

    public void PNDSP_F19() {
    }

    public void PNDSP_F20() {
    }

    public void PNDSP_F21() {
    }

    public void PNDSP_F22() {
    }

    public void PNDSP_F23() {
    }

    // Roll down (F7), roll up (F8) and Enter
    public void PNDSP_X0E78R() {
        switch (SDSP.X0FKEY) {
            case '\u00f4':
            case '7':
                PNDSP_FROLLD();
                break;
            case '\u00f5':
            case '8':
                PNDSP_FROLLU();
                break;
            case '\u00f1':
                PNDSP_FENTER();
                break;
        }
    }

    public void PNDSP_FROLLD() {
    }

    public void PNDSP_FROLLU() {
    }

    public void PNDSP_FENTER() {
    }

// ================================================================================
// Panel PO
// ================================================================================
    public void POINZ() {
    }

    /**
     * Panel O writes and reads O0 without the sync hooks.
     */
    public void PODSP() {
        PODSP_INZ();
        COMICF1();
        SDSP.write(PODSP_getWriteNames(), PODSP_getReadNames());
        SDSP.read(PODSP_getReadNames());
        COMICF2();
        PODSPpostExtra();
        PODSP_CHK();
    }

    public void PODSP_INZ() {
    }

    public void PODSPpostExtra() {
    }

    public void PODSP_CHK() {
        // X0FKEY holds the pressed key: '3'..'<' are F3..F12, 0xB1..0xBB are F13..F23,
        // 0xF4/0xF5 roll down/up and 0xF1 Enter
        switch (SDSP.X0FKEY) {
            case '3':
                PODSP_F03();
                return;
            case '4':
                PODSP_F04();
                return;
            case '5':
                PODSP_F05();
                return;
            case '6':
                PODSP_F06();
                return;
            case '7':
            case '8':
            case '\u00f4':
            case '\u00f5':
                if (!SDSP.isSubfilePage(PODSP_getWriteNames()) && XXOPT2.NE(" 5")) {
                    return;
                }
                PODSP_X0E78R();
                return;
            case '9':
                PODSP_F09();
                return;
            case ':':
                PODSP_F10();
                return;
            case ';':
                PODSP_F11();
                return;
            case '<':
                PODSP_F12();
                return;
            case '\u00b1':
                PODSP_F13();
                return;
            case '\u00b2':
                PODSP_F14();
                return;
            case '\u00b3':
                PODSP_F15();
                return;
            case '\u00b4':
                PODSP_F16();
                return;
            case '\u00b5':
                PODSP_F17();
                return;
            case '\u00b6':
                PODSP_F18();
                return;
            case '\u00b7':
                PODSP_F19();
                return;
            case '\u00b8':
                PODSP_F20();
                return;
            case '\u00b9':
                PODSP_F21();
                return;
            case '\u00ba':
                PODSP_F22();
                return;
            case '\u00bb':
                PODSP_F23();
                return;
            case '\u00f1':
                // Enter is only handled with option " 5"
                if (XXOPT2.NE(" 5")) {
                    return;
                }
                PODSP_X0E78R();
                return;
            default:
                KQLOG.E("Missing handler in PODSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
                return;
        }
    }

    public void POCHK() {
    }

    public void POUPD() {
    }

    public void PODSP_F06() {
        picSetMethod('D');
        // F6 on O pushes panel T to be initialized, with O waiting beneath it in the display
        // state.
        picPush("TI");
    }

    public void PODSP_F03() {
        PxDSP_F03();
    }

    public void PODSP_F04() {
        POPMT();
    }

    public boolean POPMT() {
        SDSP.WWCLIN = SDSP.X0CLIN;
        SDSP.WWCPOS = SDSP.X0CPOS;
        COMPMQ("XF04001");
        return true;
    }

    public void PODSP_F05() {
        picSetMethod('I');
    }

    public void PODSP_F09() {
    }

    public void PODSP_F10() {
    }

    public void PODSP_F11() {
    }

    public void PODSP_F12() {
        // Like the other sequence panels, O moves SQ back one place when it pops itself.
        SQ--;
        picPop();
    }

    public void PODSP_F13() {
    }

    public void PODSP_F14() {
    }

    public void PODSP_F15() {
    }

    public void PODSP_F16() {
    }

    public void PODSP_F17() {
    }

    public void PODSP_F18() {
    }

    public void PODSP_F19() {
    }

    public void PODSP_F20() {
    }

    public void PODSP_F21() {
    }

    public void PODSP_F22() {
    }

    public void PODSP_F23() {
    }

    public void PODSP_X0E78R() {
        switch (SDSP.X0FKEY) {
            case '\u00f4':
            case '7':
                PODSP_FROLLD();
                break;
            case '\u00f5':
            case '8':
                PODSP_FROLLU();
                break;
            case '\u00f1':
                PODSP_FENTER();
                break;
        }
    }

    public void PODSP_FROLLD() {
    }

    public void PODSP_FROLLU() {
    }

    public void PODSP_FENTER() {
    }

// ================================================================================
// Panel PQ
// ================================================================================
    public void PQINZ() {
    }

    /**
     * Panel Q has the sync hooks around its screen I/O, as D, E and F do.
     */
    public void PQDSP() {
        PQDSP_INZ();
        COMICF1();
        syncIntoDSP();
        SDSP.write(PQDSP_getWriteNames(), PQDSP_getReadNames());
        SDSP.read(PQDSP_getReadNames());
        syncFromDSP();
        COMICF2();
        PQDSPpostExtra();
        PQDSP_CHK();
    }

    public void PQDSP_INZ() {
    }

    public void PQDSPpostExtra() {
    }

    public void PQDSP_CHK() {
        // Panel Q has no cases for F9, F10 and F11, so those keys are logged as missing.
        switch (SDSP.X0FKEY) {
            case '3':
                PQDSP_F03();
                return;
            case '4':
                PQDSP_F04();
                return;
            case '5':
                PQDSP_F05();
                return;
            case '6':
                PQDSP_F06();
                return;
            case '7':
            case '8':
            case '\u00f4':
            case '\u00f5':
                // Roll keys on Q need a subfile page or option " 5"; otherwise nothing is done.
                if (!SDSP.isSubfilePage(PQDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
                    return;
                }
                PQDSP_X0E78R();
                return;
            case '<':
                PQDSP_F12();
                return;
            case '\u00b1':
                PQDSP_F13();
                return;
            case '\u00b2':
                PQDSP_F14();
                return;
            case '\u00b3':
                PQDSP_F15();
                return;
            case '\u00b4':
                PQDSP_F16();
                return;
            case '\u00b5':
                PQDSP_F17();
                return;
            case '\u00b6':
                PQDSP_F18();
                return;
            case '\u00b7':
                PQDSP_F19();
                return;
            case '\u00b8':
                PQDSP_F20();
                return;
            case '\u00b9':
                PQDSP_F21();
                return;
            case '\u00ba':
                PQDSP_F22();
                return;
            case '\u00bb':
                PQDSP_F23();
                return;
            case '\u00f1':
                if (XXOPT2.NE(" 5")) {
                    return;
                }
                PQDSP_X0E78R();
                return;
            default:
                KQLOG.E("Missing handler in PQDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
                return;
        }
    }

    public void PQCHK() {
    }

    public void PQUPD() {
    }

    public void PQDSP_F06() {
        picSetMethod('D');
        picPush("TI");
    }

    public void PQDSP_F03() {
        PxDSP_F03();
    }

    public void PQDSP_F04() {
        PQPMT();
    }

    public boolean PQPMT() {
        SDSP.WWCLIN = SDSP.X0CLIN;
        SDSP.WWCPOS = SDSP.X0CPOS;
        COMPMQ("XF04001");
        return true;
    }

    public void PQDSP_F05() {
        picSetMethod('I');
    }

    public void PQDSP_F09() {
    }

    public void PQDSP_F10() {
    }

    public void PQDSP_F11() {
    }

    public void PQDSP_F12() {
        SQ--;
        picPop();
    }

    /**
     * Q pushes panel P on F13, as do R to Z and the digit panels.
     */
    public void PQDSP_F13() {
        picSetMethod('D');
        picPush("PI");
    }

    public void PQDSP_F14() {
    }

    public void PQDSP_F15() {
    }

    public void PQDSP_F16() {
    }

    public void PQDSP_F17() {
    }

    public void PQDSP_F18() {
    }

    public void PQDSP_F19() {
    }

    public void PQDSP_F20() {
    }

    public void PQDSP_F21() {
    }

    public void PQDSP_F22() {
    }

    public void PQDSP_F23() {
    }

    public void PQDSP_X0E78R() {
        switch (SDSP.X0FKEY) {
            case '\u00f4':
            case '7':
                PQDSP_FROLLD();
                break;
            case '\u00f5':
            case '8':
                PQDSP_FROLLU();
                break;
            case '\u00f1':
                PQDSP_FENTER();
                break;
        }
    }

    public void PQDSP_FROLLD() {
    }

    public void PQDSP_FROLLU() {
    }

    public void PQDSP_FENTER() {
    }

// ================================================================================
// Panel PR
// ================================================================================
    public void PRINZ() {
    }

    /**
     * Panel R calls the sync hooks on both sides of its screen I/O.
     */
    public void PRDSP() {
        PRDSP_INZ();
        COMICF1();
        syncIntoDSP();
        SDSP.write(PRDSP_getWriteNames(), PRDSP_getReadNames());
        SDSP.read(PRDSP_getReadNames());
        syncFromDSP();
        COMICF2();
        PRDSPpostExtra();
        PRDSP_CHK();
    }

    public void PRDSP_INZ() {
    }

    public void PRDSPpostExtra() {
    }

    public void PRDSP_CHK() {
        switch (SDSP.X0FKEY) {
            case '3':
                PRDSP_F03();
                return;
            case '4':
                PRDSP_F04();
                return;
            case '5':
                PRDSP_F05();
                return;
            case '6':
                PRDSP_F06();
                return;
            case '7':
            case '8':
            case '\u00f4':
            case '\u00f5':
                // Same roll rule as the other panels: subfile page or option " 5".
                if (!SDSP.isSubfilePage(PRDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
                    return;
                }
                PRDSP_X0E78R();
                return;
            case '9':
                PRDSP_F09();
                return;
            case ':':
                PRDSP_F10();
                return;
            case ';':
                PRDSP_F11();
                return;
            case '<':
                PRDSP_F12();
                return;
            case '\u00b1':
                PRDSP_F13();
                return;
            case '\u00b2':
                PRDSP_F14();
                return;
            case '\u00b3':
                PRDSP_F15();
                return;
            case '\u00b4':
                PRDSP_F16();
                return;
            case '\u00b5':
                PRDSP_F17();
                return;
            case '\u00b6':
                PRDSP_F18();
                return;
            case '\u00b7':
                PRDSP_F19();
                return;
            case '\u00b8':
                PRDSP_F20();
                return;
            case '\u00b9':
                PRDSP_F21();
                return;
            case '\u00ba':
                PRDSP_F22();
                return;
            case '\u00bb':
                PRDSP_F23();
                return;
            case '\u00f1':
                if (XXOPT2.NE(" 5")) {
                    return;
                }
                PRDSP_X0E78R();
                return;
            default:
                KQLOG.E("Missing handler in PRDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
                return;
        }
    }

    public void PRCHK() {
    }

    public void PRUPD() {
    }

    public void PRDSP_F06() {
        picSetMethod('D');
        picPush("TI");
    }

    public void PRDSP_F03() {
        PxDSP_F03();
    }

    public void PRDSP_F04() {
        PRPMT();
    }

    public boolean PRPMT() {
        SDSP.WWCLIN = SDSP.X0CLIN;
        SDSP.WWCPOS = SDSP.X0CPOS;
        COMPMQ("XF04001");
        return true;
    }

    public void PRDSP_F05() {
        picSetMethod('I');
    }

    public void PRDSP_F09() {
    }

    public void PRDSP_F10() {
    }

    public void PRDSP_F11() {
    }

    public void PRDSP_F12() {
        SQ--;
        picPop();
    }

    public void PRDSP_F13() {
        picSetMethod('D');
        picPush("PI");
    }

    public void PRDSP_F14() {
    }

    public void PRDSP_F15() {
    }

    public void PRDSP_F16() {
    }

    public void PRDSP_F17() {
    }

    public void PRDSP_F18() {
    }

    public void PRDSP_F19() {
    }

    public void PRDSP_F20() {
    }

    public void PRDSP_F21() {
    }

    public void PRDSP_F22() {
    }

    public void PRDSP_F23() {
    }

    public void PRDSP_X0E78R() {
        switch (SDSP.X0FKEY) {
            case '\u00f4':
            case '7':
                PRDSP_FROLLD();
                break;
            case '\u00f5':
            case '8':
                PRDSP_FROLLU();
                break;
            case '\u00f1':
                PRDSP_FENTER();
                break;
        }
    }

    public void PRDSP_FROLLD() {
    }

    public void PRDSP_FROLLU() {
    }

    public void PRDSP_FENTER() {
    }

// ================================================================================
// Panel PS
// ================================================================================
    public void PSINZ() {
    }

    /**
     * Panel S calls the sync hooks on both sides of its screen I/O.
     */
    public void PSDSP() {
        PSDSP_INZ();
        COMICF1();
        syncIntoDSP();
        SDSP.write(PSDSP_getWriteNames(), PSDSP_getReadNames());
        SDSP.read(PSDSP_getReadNames());
        syncFromDSP();
        COMICF2();
        PSDSPpostExtra();
        PSDSP_CHK();
    }

    public void PSDSP_INZ() {
    }

    public void PSDSPpostExtra() {
    }

    public void PSDSP_CHK() {
        switch (SDSP.X0FKEY) {
            case '3':
                PSDSP_F03();
                return;
            case '4':
                PSDSP_F04();
                return;
            case '5':
                PSDSP_F05();
                return;
            case '6':
                PSDSP_F06();
                return;
            case '7':
            case '8':
            case '\u00f4':
            case '\u00f5':
                // Roll keys on S are passed on only on a subfile page or under option " 5".
                if (!SDSP.isSubfilePage(PSDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
                    return;
                }
                PSDSP_X0E78R();
                return;
            case '9':
                PSDSP_F09();
                return;
            case ':':
                PSDSP_F10();
                return;
            case ';':
                PSDSP_F11();
                return;
            case '<':
                PSDSP_F12();
                return;
            case '\u00b1':
                PSDSP_F13();
                return;
            case '\u00b2':
                PSDSP_F14();
                return;
            case '\u00b3':
                PSDSP_F15();
                return;
            case '\u00b4':
                PSDSP_F16();
                return;
            case '\u00b5':
                PSDSP_F17();
                return;
            case '\u00b6':
                PSDSP_F18();
                return;
            case '\u00b7':
                PSDSP_F19();
                return;
            case '\u00b8':
                PSDSP_F20();
                return;
            case '\u00b9':
                PSDSP_F21();
                return;
            case '\u00ba':
                PSDSP_F22();
                return;
            case '\u00bb':
                PSDSP_F23();
                return;
            case '\u00f1':
                if (XXOPT2.NE(" 5")) {
                    return;
                }
                PSDSP_X0E78R();
                return;
            default:
                KQLOG.E("Missing handler in PSDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
                return;
        }
    }

    public void PSCHK() {
    }

    public void PSUPD() {
    }

    public void PSDSP_F06() {
        picSetMethod('D');
        picPush("TI");
    }

    public void PSDSP_F03() {
        PxDSP_F03();
    }

    public void PSDSP_F04() {
        PSPMT();
    }

    public boolean PSPMT() {
        SDSP.WWCLIN = SDSP.X0CLIN;
        SDSP.WWCPOS = SDSP.X0CPOS;
        COMPMQ("XF04001");
        return true;
    }

    public void PSDSP_F05() {
        picSetMethod('I');
    }

    public void PSDSP_F09() {
    }

    public void PSDSP_F10() {
    }

    public void PSDSP_F11() {
    }

    public void PSDSP_F12() {
        SQ--;
        picPop();
    }

    public void PSDSP_F13() {
        picSetMethod('D');
        picPush("PI");
    }

    public void PSDSP_F14() {
    }

    public void PSDSP_F15() {
    }

    public void PSDSP_F16() {
    }

    public void PSDSP_F17() {
    }

    public void PSDSP_F18() {
    }

    public void PSDSP_F19() {
    }

    public void PSDSP_F20() {
    }

    public void PSDSP_F21() {
    }

    public void PSDSP_F22() {
    }

    public void PSDSP_F23() {
    }

    public void PSDSP_X0E78R() {
        switch (SDSP.X0FKEY) {
            case '\u00f4':
            case '7':
                PSDSP_FROLLD();
                break;
            case '\u00f5':
            case '8':
                PSDSP_FROLLU();
                break;
            case '\u00f1':
                PSDSP_FENTER();
                break;
        }
    }

    public void PSDSP_FROLLD() {
    }

    public void PSDSP_FROLLU() {
    }

    public void PSDSP_FENTER() {
    }

// ================================================================================
// Panel PU
// ================================================================================
    public void PUINZ() {
    }

    /**
     * Panel U does not call the sync hooks; it goes straight from COMICF1 to the write of U0.
     */
    public void PUDSP() {
        PUDSP_INZ();
        COMICF1();
        SDSP.write(PUDSP_getWriteNames(), PUDSP_getReadNames());
        SDSP.read(PUDSP_getReadNames());
        COMICF2();
        PUDSPpostExtra();
        PUDSP_CHK();
    }

    public void PUDSP_INZ() {
    }

    public void PUDSPpostExtra() {
    }

    public void PUDSP_CHK() {
        switch (SDSP.X0FKEY) {
            case '3':
                PUDSP_F03();
                return;
            case '4':
                PUDSP_F04();
                return;
            case '5':
                PUDSP_F05();
                return;
            case '6':
                PUDSP_F06();
                return;
            case '7':
            case '8':
            case '\u00f4':
            case '\u00f5':
                // Roll keys on U are ignored unless U0 is a subfile page or the option is " 5".
                if (!SDSP.isSubfilePage(PUDSP_getWriteNames()) && XXOPT2.NE(" 5")) {
                    return;
                }
                PUDSP_X0E78R();
                return;
            case '9':
                PUDSP_F09();
                return;
            case ':':
                PUDSP_F10();
                return;
            case ';':
                PUDSP_F11();
                return;
            case '<':
                PUDSP_F12();
                return;
            case '\u00b1':
                PUDSP_F13();
                return;
            case '\u00b2':
                PUDSP_F14();
                return;
            case '\u00b3':
                PUDSP_F15();
                return;
            case '\u00b4':
                PUDSP_F16();
                return;
            case '\u00b5':
                PUDSP_F17();
                return;
            case '\u00b6':
                PUDSP_F18();
                return;
            case '\u00b7':
                PUDSP_F19();
                return;
            case '\u00b8':
                PUDSP_F20();
                return;
            case '\u00b9':
                PUDSP_F21();
                return;
            case '\u00ba':
                PUDSP_F22();
                return;
            case '\u00bb':
                PUDSP_F23();
                return;
            case '\u00f1':
                // Enter on U reaches PUDSP_X0E78R only under option " 5".
                if (XXOPT2.NE(" 5")) {
                    return;
                }
                PUDSP_X0E78R();
                return;
            default:
                KQLOG.E("Missing handler in PUDSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
                return;
        }
    }

    public void PUCHK() {
    }

    public void PUUPD() {
    }

    public void PUDSP_F06() {
        picSetMethod('D');
        picPush("TI");
    }

    public void PUDSP_F03() {
        PxDSP_F03();
    }

    public void PUDSP_F04() {
        PUPMT();
    }

    public boolean PUPMT() {
        SDSP.WWCLIN = SDSP.X0CLIN;
        SDSP.WWCPOS = SDSP.X0CPOS;
        COMPMQ("XF04001");
        return true;
    }

    public void PUDSP_F05() {
        picSetMethod('I');
    }

    public void PUDSP_F09() {
    }

    public void PUDSP_F10() {
    }

    public void PUDSP_F11() {
    }

    public void PUDSP_F12() {
        SQ--;
        picPop();
    }

    public void PUDSP_F13() {
        picSetMethod('D');
        picPush("PI");
    }

    public void PUDSP_F14() {
    }

    public void PUDSP_F15() {
    }

    public void PUDSP_F16() {
    }

    public void PUDSP_F17() {
    }

    public void PUDSP_F18() {
    }

    public void PUDSP_F19() {
    }

    public void PUDSP_F20() {
    }

    public void PUDSP_F21() {
    }

    public void PUDSP_F22() {
    }

    public void PUDSP_F23() {
    }

    public void PUDSP_X0E78R() {
        switch (SDSP.X0FKEY) {
            case '\u00f4':
            case '7':
                PUDSP_FROLLD();
                break;
            case '\u00f5':
            case '8':
                PUDSP_FROLLU();
                break;
            case '\u00f1':
                PUDSP_FENTER();
                break;
        }
    }

    public void PUDSP_FROLLD() {
    }

    public void PUDSP_FROLLU() {
    }

    public void PUDSP_FENTER() {
    }

// ================================================================================
// Panel PV
// ================================================================================
    public void PVINZ() {
    }

    public void PVDSP() {
        PVDSP_INZ();
        COMICF1();
        SDSP.write(PVDSP_getWriteNames(), PVDSP_getReadNames());
        SDSP.read(PVDSP_getReadNames());
        COMICF2();
        PVDSPpostExtra();
        PVDSP_CHK();
    }

    public void PVDSP_INZ() {
    }

    public void PVDSPpostExtra() {
    }

	// -------------------------------------------------------------------------------------------
	//
	// Interactive GUI display handler.
	//
	// -------------------------------------------------------------------------------------------
	//
	// ---- PV
	//
	public void PVDSP_CHK() {
		// Same routing as the panels above, written as single-line cases. The roll test accepts a
		// key on a subfile page or under option " 5", and Enter needs option " 5".
		switch (SDSP.X0FKEY) {
		case '3': PVDSP_F03(); break;
		case '4': PVDSP_F04(); break;
		case '5': PVDSP_F05(); break;
		case '6': PVDSP_F06(); break;
		case '9': PVDSP_F09(); break;

		case ':': PVDSP_F10(); break;
		case ';': PVDSP_F11(); break;
		case '<': PVDSP_F12(); break;
		case '±': PVDSP_F13(); break;
		case '²': PVDSP_F14(); break;

		case '³': PVDSP_F15(); break;
		case '´': PVDSP_F16(); break;
		case 'µ': PVDSP_F17(); break;
		case '¶': PVDSP_F18(); break;
		case '·': PVDSP_F19(); break;
		case '¸': PVDSP_F20(); break;
		case '¹': PVDSP_F21(); break;
		case 'º': PVDSP_F22(); break;
		case '»': PVDSP_F23(); break;

		case '7': 
		case 'ô': 
		case '8': 
		// Either roll form goes on only on a subfile page or under option " 5".
		case 'õ': if (SDSP.isSubfilePage(PVDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
			PVDSP_X0E78R();
		}
		break;
		case 'ñ': if (!XXOPT2.NE(" 5")) {
			PVDSP_X0E78R();
		}
		break;
		
		default:
			KQLOG.E("Missing handler in PVDSP for " + SDSP.X0FKEY + "("+(int)SDSP.X0FKEY+")"+
					" in PGM:" + this);
		}
	}
	public void PVCHK() {}
	public void PVUPD() {}

	public void PVDSP_F03() {
		PxDSP_F03();
	}
	
	public void PVDSP_F04() {
		PVPMT();
	}
    public boolean PVPMT() {
    	// Default fieldchooser/prompter handler.
    	SDSP.WWCLIN = SDSP.X0CLIN; SDSP.WWCPOS = SDSP.X0CPOS;
    	
    	COMPMQ("XF04001");    	
      	return true;
    }
	
	public void PVDSP_F05() {
		picSetMethod('I');
	}
	
	public void PVDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	
	public void PVDSP_F09() {}
	public void PVDSP_F10() {}
	public void PVDSP_F11() {}
	
	/**
	 * F12 on V decrements SQ and pops the frame.
	 */
	public void PVDSP_F12() {
		SQ--;
		picPop();
	}
	
	public void PVDSP_F13() {
		picSetMethod('D');
		picPush("PI");
	}
	
	public void PVDSP_F14() {}
	public void PVDSP_F15() {}
	public void PVDSP_F16() {}
	public void PVDSP_F17() {}
	public void PVDSP_F18() {}
	public void PVDSP_F19() {}
	public void PVDSP_F20() {}
	public void PVDSP_F21() {}
	public void PVDSP_F22() {}
	public void PVDSP_F23() {}

	public void PVDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case '7': 
		case 'ô': 
			PVDSP_FROLLD();
			break;
		case '8': 
		case 'õ': PVDSP_FROLLU();
			break;
		case 'ñ': PVDSP_FENTER();
			break;
			
			}
	}
	public void PVDSP_FROLLD()  {}
	public void PVDSP_FROLLU()  {}
	public void PVDSP_FENTER() {}

	//
	// ---- PW
	//
	public void PWINZ() {}
	
	/**
	 * Panel W writes and reads W0 between COMICF1 and COMICF2, with the post-read hook after
	 * COMICF2.
	 */
	public void PWDSP() {
		PWDSP_INZ();
		COMICF1();
		SDSP.write(PWDSP_getWriteNames(), PWDSP_getReadNames());
		SDSP.read(PWDSP_getReadNames());
		COMICF2();
		PWDSPpostExtra();
		PWDSP_CHK();
	}
	public void PWDSP_INZ() {}
	public void PWDSPpostExtra() {}
	public void PWDSP_CHK() {
		switch (SDSP.X0FKEY) {
		case '3': PWDSP_F03(); break;
		case '4': PWDSP_F04(); break;
		case '5': PWDSP_F05(); break;
		case '6': PWDSP_F06(); break;
		case '9': PWDSP_F09(); break;

		case ':': PWDSP_F10(); break;
		case ';': PWDSP_F11(); break;
		case '<': PWDSP_F12(); break;
		case '±': PWDSP_F13(); break;
		case '²': PWDSP_F14(); break;

		case '³': PWDSP_F15(); break;
		case '´': PWDSP_F16(); break;
		case 'µ': PWDSP_F17(); break;
		case '¶': PWDSP_F18(); break;
		case '·': PWDSP_F19(); break;
		case '¸': PWDSP_F20(); break;
		case '¹': PWDSP_F21(); break;
		case 'º': PWDSP_F22(); break;
		case '»': PWDSP_F23(); break;

		// Panel W passes '7', '8' and the second roll-up code on without any test. Only the second
		// roll-down code needs a subfile page or option " 5".
		case '7': 
		case '8': 
		case 'õ': 
			PWDSP_X0E78R();
			break;
		case 'ô': if (SDSP.isSubfilePage(PWDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
			PWDSP_X0E78R();
		}
		break;
		case 'ñ': if (!XXOPT2.NE(" 5")) {
			PWDSP_X0E78R();
		}
		break;
		
		default:
			KQLOG.E("Missing handler in PWDSP for " + SDSP.X0FKEY + "("+(int)SDSP.X0FKEY+")"+
					" in PGM:" + this);
		}
	}
	public void PWCHK() {}
	public void PWUPD() {}

	public void PWDSP_F03() {
		PxDSP_F03();
	}
	
	public void PWDSP_F04() {
		PWPMT();
	}
    public boolean PWPMT() {
    	// Default fieldchooser/prompter handler.
    	SDSP.WWCLIN = SDSP.X0CLIN; SDSP.WWCPOS = SDSP.X0CPOS;
    	
    	COMPMQ("XF04001");    	
      	return true;
    }
	
	public void PWDSP_F05() {
		picSetMethod('I');
	}
	
	public void PWDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	
	public void PWDSP_F09() {}
	public void PWDSP_F10() {}
	public void PWDSP_F11() {}
	
	public void PWDSP_F12() {
		SQ--;
		picPop();
	}
	
	public void PWDSP_F13() {
		picSetMethod('D');
		picPush("PI");
	}
	
	public void PWDSP_F14() {}
	public void PWDSP_F15() {}
	public void PWDSP_F16() {}
	public void PWDSP_F17() {}
	public void PWDSP_F18() {}
	public void PWDSP_F19() {}
	public void PWDSP_F20() {}
	public void PWDSP_F21() {}
	public void PWDSP_F22() {}
	public void PWDSP_F23() {}

	public void PWDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case '7': 
		case 'ô': 
			PWDSP_FROLLD();
			break;
		case '8': 
		case 'õ': PWDSP_FROLLU();
			break;
		case 'ñ': PWDSP_FENTER();
			break;
			
			}
	}
	public void PWDSP_FROLLD()  {}
	public void PWDSP_FROLLU()  {}
	public void PWDSP_FENTER() {}

	//
	// ---- PX
	//
	public void PXINZ() {}
	
	/**
	 * Panel X follows panel V's display order, using format X0.
	 */
	public void PXDSP() {
		PXDSP_INZ();
		COMICF1();
		SDSP.write(PXDSP_getWriteNames(), PXDSP_getReadNames());
		SDSP.read(PXDSP_getReadNames());
		COMICF2();
		PXDSPpostExtra();
		PXDSP_CHK();
	}
	public void PXDSP_INZ() {}
	public void PXDSPpostExtra() {}
	public void PXDSP_CHK() {
		switch (SDSP.X0FKEY) {
		case '3': PXDSP_F03(); break;
		case '4': PXDSP_F04(); break;
		case '5': PXDSP_F05(); break;
		case '6': PXDSP_F06(); break;
		case '9': PXDSP_F09(); break;

		case ':': PXDSP_F10(); break;
		case ';': PXDSP_F11(); break;
		case '<': PXDSP_F12(); break;
		case '±': PXDSP_F13(); break;
		case '²': PXDSP_F14(); break;

		case '³': PXDSP_F15(); break;
		case '´': PXDSP_F16(); break;
		case 'µ': PXDSP_F17(); break;
		case '¶': PXDSP_F18(); break;
		case '·': PXDSP_F19(); break;
		case '¸': PXDSP_F20(); break;
		case '¹': PXDSP_F21(); break;
		case 'º': PXDSP_F22(); break;
		case '»': PXDSP_F23(); break;

		case '7': 
		case 'ô': 
		case '8': 
		// The roll keys on X follow the subfile-page or option " 5" rule.
		case 'õ': if (SDSP.isSubfilePage(PXDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
			PXDSP_X0E78R();
		}
		break;
		case 'ñ': if (!XXOPT2.NE(" 5")) {
			PXDSP_X0E78R();
		}
		break;
		
		default:
			KQLOG.E("Missing handler in PXDSP for " + SDSP.X0FKEY + "("+(int)SDSP.X0FKEY+")"+
					" in PGM:" + this);
		}
	}
	public void PXCHK() {}
	public void PXUPD() {}

	public void PXDSP_F03() {
		PxDSP_F03();
	}
	
	public void PXDSP_F04() {
		PXPMT();
	}
    public boolean PXPMT() {
    	// Default fieldchooser/prompter handler.
    	SDSP.WWCLIN = SDSP.X0CLIN; SDSP.WWCPOS = SDSP.X0CPOS;
    	
    	COMPMQ("XF04001");    	
      	return true;
    }
	
	public void PXDSP_F05() {
		picSetMethod('I');
	}
	
	public void PXDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	
	public void PXDSP_F09() {}
	public void PXDSP_F10() {}
	public void PXDSP_F11() {}
	
	public void PXDSP_F12() {
		SQ--;
		picPop();
	}
	
	public void PXDSP_F13() {
		picSetMethod('D');
		picPush("PI");
	}
	
	public void PXDSP_F14() {}
	public void PXDSP_F15() {}
	public void PXDSP_F16() {}
	public void PXDSP_F17() {}
	public void PXDSP_F18() {}
	public void PXDSP_F19() {}
	public void PXDSP_F20() {}
	public void PXDSP_F21() {}
	public void PXDSP_F22() {}
	public void PXDSP_F23() {}

	public void PXDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case '7': 
		case 'ô': 
			PXDSP_FROLLD();
			break;
		case '8': 
		case 'õ': PXDSP_FROLLU();
			break;
		case 'ñ': PXDSP_FENTER();
			break;
			
			}
	}
	public void PXDSP_FROLLD()  {}
	public void PXDSP_FROLLU()  {}
	public void PXDSP_FENTER() {}

	//
	// ---- PY
	//
	public void PYINZ() {}
	
	/**
	 * Panel Y follows panel V's display order, using format Y0.
	 */
	public void PYDSP() {
		PYDSP_INZ();
		COMICF1();
		SDSP.write(PYDSP_getWriteNames(), PYDSP_getReadNames());
		SDSP.read(PYDSP_getReadNames());
		COMICF2();
		PYDSPpostExtra();
		PYDSP_CHK();
	}
	public void PYDSP_INZ() {}
	public void PYDSPpostExtra() {}
	public void PYDSP_CHK() {
		switch (SDSP.X0FKEY) {
		case '3': PYDSP_F03(); break;
		case '4': PYDSP_F04(); break;
		case '5': PYDSP_F05(); break;
		case '6': PYDSP_F06(); break;
		case '9': PYDSP_F09(); break;

		case ':': PYDSP_F10(); break;
		case ';': PYDSP_F11(); break;
		case '<': PYDSP_F12(); break;
		case '±': PYDSP_F13(); break;
		case '²': PYDSP_F14(); break;

		case '³': PYDSP_F15(); break;
		case '´': PYDSP_F16(); break;
		case 'µ': PYDSP_F17(); break;
		case '¶': PYDSP_F18(); break;
		case '·': PYDSP_F19(); break;
		case '¸': PYDSP_F20(); break;
		case '¹': PYDSP_F21(); break;
		case 'º': PYDSP_F22(); break;
		case '»': PYDSP_F23(); break;

		case '7': 
		case 'ô': 
		case '8': 
		// The roll keys on Y follow the same subfile-page or option " 5" rule.
		case 'õ': if (SDSP.isSubfilePage(PYDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
			PYDSP_X0E78R();
		}
		break;
		case 'ñ': if (!XXOPT2.NE(" 5")) {
			PYDSP_X0E78R();
		}
		break;
		
		default:
			KQLOG.E("Missing handler in PYDSP for " + SDSP.X0FKEY + "("+(int)SDSP.X0FKEY+")"+
					" in PGM:" + this);
		}
	}
	public void PYCHK() {}
	public void PYUPD() {}

	public void PYDSP_F03() {
		PxDSP_F03();
	}
	
	public void PYDSP_F04() {
		PYPMT();
	}
    public boolean PYPMT() {
    	// Default fieldchooser/prompter handler.
    	SDSP.WWCLIN = SDSP.X0CLIN; SDSP.WWCPOS = SDSP.X0CPOS;
    	
    	COMPMQ("XF04001");    	
      	return true;
    }
	
	public void PYDSP_F05() {
		picSetMethod('I');
	}
	
	public void PYDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	
	public void PYDSP_F09() {}
	public void PYDSP_F10() {}
	public void PYDSP_F11() {}
	
	public void PYDSP_F12() {
		SQ--;
		picPop();
	}
	
	public void PYDSP_F13() {
		picSetMethod('D');
		picPush("PI");
	}
	
	public void PYDSP_F14() {}
	public void PYDSP_F15() {}
	public void PYDSP_F16() {}
	public void PYDSP_F17() {}
	public void PYDSP_F18() {}
	public void PYDSP_F19() {}
	public void PYDSP_F20() {}
	public void PYDSP_F21() {}
	public void PYDSP_F22() {}
	public void PYDSP_F23() {}

	public void PYDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case '7': 
		case 'ô': 
			PYDSP_FROLLD();
			break;
		case '8': 
		case 'õ': PYDSP_FROLLU();
			break;
		case 'ñ': PYDSP_FENTER();
			break;
			
			}
	}
	public void PYDSP_FROLLD()  {}
	public void PYDSP_FROLLU()  {}
	public void PYDSP_FENTER() {}

	//
	// ---- PZ
	//
	public void PZINZ() {}
	
	/**
	 * Panel Z follows panel V's display order, using format Z0.
	 */
	public void PZDSP() {
		PZDSP_INZ();
		COMICF1();
		SDSP.write(PZDSP_getWriteNames(), PZDSP_getReadNames());
		SDSP.read(PZDSP_getReadNames());
		COMICF2();
		PZDSPpostExtra();
		PZDSP_CHK();
	}
	public void PZDSP_INZ() {}
	public void PZDSPpostExtra() {}
	public void PZDSP_CHK() {
		switch (SDSP.X0FKEY) {
		case '3': PZDSP_F03(); break;
		case '4': PZDSP_F04(); break;
		case '5': PZDSP_F05(); break;
		case '6': PZDSP_F06(); break;
		case '9': PZDSP_F09(); break;

		case ':': PZDSP_F10(); break;
		case ';': PZDSP_F11(); break;
		case '<': PZDSP_F12(); break;
		case '±': PZDSP_F13(); break;
		case '²': PZDSP_F14(); break;

		case '³': PZDSP_F15(); break;
		case '´': PZDSP_F16(); break;
		case 'µ': PZDSP_F17(); break;
		case '¶': PZDSP_F18(); break;
		case '·': PZDSP_F19(); break;
		case '¸': PZDSP_F20(); break;
		case '¹': PZDSP_F21(); break;
		case 'º': PZDSP_F22(); break;
		case '»': PZDSP_F23(); break;

		case '7': 
		case 'ô': 
		case '8': 
		// The roll keys on Z are passed on only on a subfile page or under option " 5".
		case 'õ': if (SDSP.isSubfilePage(PZDSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
			PZDSP_X0E78R();
		}
		break;
		case 'ñ': if (!XXOPT2.NE(" 5")) {
			PZDSP_X0E78R();
		}
		break;
		
		default:
			KQLOG.E("Missing handler in PZDSP for " + SDSP.X0FKEY + "("+(int)SDSP.X0FKEY+")"+
					" in PGM:" + this);
		}
	}
	public void PZCHK() {}
	public void PZUPD() {}

	public void PZDSP_F03() {
		PxDSP_F03();
	}
	
	public void PZDSP_F04() {
		PZPMT();
	}
    public boolean PZPMT() {
    	// Default fieldchooser/prompter handler.
    	SDSP.WWCLIN = SDSP.X0CLIN; SDSP.WWCPOS = SDSP.X0CPOS;
    	
    	COMPMQ("XF04001");    	
      	return true;
    }
	
	public void PZDSP_F05() {
		picSetMethod('I');
	}
	
	public void PZDSP_F06() {
		picSetMethod('D');
		picPush("TI");
	}
	
	public void PZDSP_F09() {}
	public void PZDSP_F10() {}
	public void PZDSP_F11() {}
	
	public void PZDSP_F12() {
		SQ--;
		picPop();
	}
	
	public void PZDSP_F13() {
		picSetMethod('D');
		picPush("PI");
	}
	
	public void PZDSP_F14() {}
	public void PZDSP_F15() {}
	public void PZDSP_F16() {}
	public void PZDSP_F17() {}
	public void PZDSP_F18() {}
	public void PZDSP_F19() {}
	public void PZDSP_F20() {}
	public void PZDSP_F21() {}
	public void PZDSP_F22() {}
	public void PZDSP_F23() {}

	public void PZDSP_X0E78R() {
		switch (SDSP.X0FKEY) {
		case '7': 
		case 'ô': 
			PZDSP_FROLLD();
			break;
		case '8': 
		case 'õ': PZDSP_FROLLU();
			break;
		case 'ñ': PZDSP_FENTER();
			break;
			
			}
	}
	public void PZDSP_FROLLD()  {}
	public void PZDSP_FROLLU()  {}
	public void PZDSP_FENTER() {}

	//
	// ---- P1
	//
	public void P1DSP() {
		// Digit panels have display methods only. Since PxINZ, PxCHK and PxUPD_Call throw for
		// digits, a digit frame can only go through the display step of PxMAIN without an
		// exception. Panel 1 uses format EP.
		P1DSP_INZ();
		COMICF1();
		SDSP.write(P1DSP_getWriteNames(), P1DSP_getReadNames());
		SDSP.read(P1DSP_getReadNames());
		COMICF2();
		P1DSPpostExtra();
		P1DSP_CHK();
	}
	public void P1DSP_INZ() {}
	public void P1DSPpostExtra() {}
	public void P1DSP_CHK() {
		switch (SDSP.X0FKEY) {
		case '3': P1DSP_F03(); break;
		case '4': P1DSP_F04(); break;
		case '5': P1DSP_F05(); break;
		case '6': P1DSP_F06(); break;
		case '9': P1DSP_F09(); break;

		case ':': P1DSP_F10(); break;
		case ';': P1DSP_F11(); break;
		case '<': P1DSP_F12(); break;
		case '±': P1DSP_F13(); break;
		case '²': P1DSP_F14(); break;

		case '³': P1DSP_F15(); break;
		case '´': P1DSP_F16(); break;
		case 'µ': P1DSP_F17(); break;
		case '¶': P1DSP_F18(); break;
		case '·': P1DSP_F19(); break;
		case '¸': P1DSP_F20(); break;
		case '¹': P1DSP_F21(); break;
		case 'º': P1DSP_F22(); break;
		case '»': P1DSP_F23(); break;

		case '7': 
		case 'ô': 
		case '8': 
		case 'õ': if (SDSP.isSubfilePage(P1DSP_getWriteNames()) || !XXOPT2.NE(" 5")) {
			P1DSP_X0E78R();
		}
		break;
		case 'ñ': if (!XXOPT2.NE(" 5")) {
			P1DSP_X0E78R();
		}
		break;
		
		default:
			KQLOG.E("Missing handler in P1DSP for " + SDSP.X0FKEY + "("+(int)SDSP.X0FKEY+")"+
					" in PGM:" + this);
		}
	}

	public void P1DSP_F03() {
		PxDSP_F03();
	}
	
	public void P1DSP_F04() {
		P1PMT();
	}
    public boolean P1PMT() {
    	// Default fieldchooser/prompter handler.
    	SDSP.WWCLIN = SDSP.X0CLIN; SDSP.WWCPOS = SDSP.X0CPOS;
    	
    	COMPMQ("XF04001");    	
      	return true;
    }
	
	public void P1DSP_F05() {
		picSetMethod('I');
	}
	
	public void P1DSP_F06() {
		picSetMethod('D');
		// F6 pushes panel T above panel 1.
		picPush("TI");
	}
	
	public void P1DSP_F09() {}
	public void P1DSP_F10() {}
	public void P1DSP_F11() {}

  //--- Panel methods ----------------------------------------------------------------
  // P1 panel
  ////////////////////////////////////////////////////////////////////////////////
  // P1 Function key methods
  ////////////////////////////////////////////////////////////////////////////////
  public void P1DSP_F12()
  {
  }

  /**
   * F13 pushes panel P above this one. F12 just above is empty on the digit panels, so that key
   * leaves the stack unchanged there.
   */
  public void P1DSP_F13()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("PI");

  }

  public void P1DSP_F14()
  {
  }

  public void P1DSP_F15()
  {
  }

  public void P1DSP_F16()
  {
  }

  public void P1DSP_F17()
  {
  }

  public void P1DSP_F18()
  {
  }

  public void P1DSP_F19()
  {
  }

  public void P1DSP_F20()
  {
  }

  public void P1DSP_F21()
  {
  }

  public void P1DSP_F22()
  {
  }

  public void P1DSP_F23()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P1 Common functions
  ////////////////////////////////////////////////////////////////////////////////
  /**
  * P1 X0E78R - <ROLL> default X0E78R dispatch
  */
  public void P1DSP_X0E78R()
  {
    switch (SDSP.X0FKEY)
    {
      case '7':
      case '\u00f4':
        P1DSP_FROLLD();
        break;
      case '8':
      case '\u00f5':
        P1DSP_FROLLU();
        break;
      case '\u00f1':
        P1DSP_FENTER();
        break;
    }
  }

  /**
  * P1 X0E78R - <ROLLD> Roll down (Page down)
  */
  public void P1DSP_FROLLD()
  {
  }

  /**
  * P1 X0E78R - <ROLLU> Roll up (Page up)
  */
  public void P1DSP_FROLLU()
  {
  }

  /**
  * P1 X0E78R - <ENTER> Handles enter key
  */
  public void P1DSP_FENTER()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P2 panel
  ////////////////////////////////////////////////////////////////////////////////
  public void P2DSP()
  {
    // Panel 2 writes and reads format FP, in the same display order as panel 1.
    P2DSP_INZ();
    COMICF1();
    SDSP.write(P2DSP_getWriteNames(), P2DSP_getReadNames());
    SDSP.read(P2DSP_getReadNames());
    COMICF2();
    //--- Post extra
    P2DSPpostExtra();
    P2DSP_CHK();
  }

  public void P2DSP_INZ()
  {
  }

  public void P2DSPpostExtra()
  {
  }

  /**
  * P2 CHK - dispatches the pressed function key
  */
  public void P2DSP_CHK()
  {
    switch (SDSP.X0FKEY)
    {
      case '3':
        P2DSP_F03();
        break;
      case '4':
        P2DSP_F04();
        break;
      case '5':
        P2DSP_F05();
        break;
      case '6':
        P2DSP_F06();
        break;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        //--- Roll keys only on a subfile page or with option 5
        if (!SDSP.isSubfilePage(P2DSP_getWriteNames()) && XXOPT2.NE(" 5"))
        {
          break;
        }
        P2DSP_X0E78R();
        break;
      case '9':
        P2DSP_F09();
        break;
      case ':':
        P2DSP_F10();
        break;
      case ';':
        P2DSP_F11();
        break;
      case '<':
        P2DSP_F12();
        break;
      case '\u00b1':
        P2DSP_F13();
        break;
      case '\u00b2':
        P2DSP_F14();
        break;
      case '\u00b3':
        P2DSP_F15();
        break;
      case '\u00b4':
        P2DSP_F16();
        break;
      case '\u00b5':
        P2DSP_F17();
        break;
      case '\u00b6':
        P2DSP_F18();
        break;
      case '\u00b7':
        P2DSP_F19();
        break;
      case '\u00b8':
        P2DSP_F20();
        break;
      case '\u00b9':
        P2DSP_F21();
        break;
      case '\u00ba':
        P2DSP_F22();
        break;
      case '\u00bb':
        P2DSP_F23();
        break;
      case '\u00f1':
        //--- Enter only with option 5
        if (XXOPT2.NE(" 5"))
        {
          break;
        }
        P2DSP_X0E78R();
        break;
      default:
        KQLOG.E("Missing handler in P2DSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
        break;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P2 Function key methods
  ////////////////////////////////////////////////////////////////////////////////
  public void P2DSP_F03()
  {
    PxDSP_F03();
  }

  public void P2DSP_F04()
  {
    P2PMT();
  }

  public boolean P2PMT()
  {
    //--- Save current cursor position
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    //--- Push command prompt
    COMPMQ("XF04001");
    return true;
  }

  public void P2DSP_F05()
  {
    picSetMethod('I');
  }

  public void P2DSP_F06()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("TI");

  }

  public void P2DSP_F09()
  {
  }

  public void P2DSP_F10()
  {
  }

  public void P2DSP_F11()
  {
  }

  public void P2DSP_F12()
  {
  }

  public void P2DSP_F13()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("PI");

  }

  public void P2DSP_F14()
  {
  }

  public void P2DSP_F15()
  {
  }

  public void P2DSP_F16()
  {
  }

  public void P2DSP_F17()
  {
  }

  public void P2DSP_F18()
  {
  }

  public void P2DSP_F19()
  {
  }

  public void P2DSP_F20()
  {
  }

  public void P2DSP_F21()
  {
  }

  public void P2DSP_F22()
  {
  }

  public void P2DSP_F23()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P2 Common functions
  ////////////////////////////////////////////////////////////////////////////////
  /**
  * P2 X0E78R - <ROLL> default X0E78R dispatch
  */
  public void P2DSP_X0E78R()
  {
    switch (SDSP.X0FKEY)
    {
      case '7':
      case '\u00f4':
        P2DSP_FROLLD();
        break;
      case '8':
      case '\u00f5':
        P2DSP_FROLLU();
        break;
      case '\u00f1':
        P2DSP_FENTER();
        break;
    }
  }

  /**
  * P2 X0E78R - <ROLLD> Roll down (Page down)
  */
  public void P2DSP_FROLLD()
  {
  }

  /**
  * P2 X0E78R - <ROLLU> Roll up (Page up)
  */
  public void P2DSP_FROLLU()
  {
  }

  /**
  * P2 X0E78R - <ENTER> Handles enter key
  */
  public void P2DSP_FENTER()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P3 panel
  ////////////////////////////////////////////////////////////////////////////////
  public void P3DSP()
  {
    // Panel 3 uses format GP, with the same display order and key rules as panel 2.
    P3DSP_INZ();
    COMICF1();
    SDSP.write(P3DSP_getWriteNames(), P3DSP_getReadNames());
    SDSP.read(P3DSP_getReadNames());
    COMICF2();
    //--- Post extra
    P3DSPpostExtra();
    P3DSP_CHK();
  }

  public void P3DSP_INZ()
  {
  }

  public void P3DSPpostExtra()
  {
  }

  /**
  * P3 CHK - dispatches the pressed function key
  */
  public void P3DSP_CHK()
  {
    switch (SDSP.X0FKEY)
    {
      case '3':
        P3DSP_F03();
        break;
      case '4':
        P3DSP_F04();
        break;
      case '5':
        P3DSP_F05();
        break;
      case '6':
        P3DSP_F06();
        break;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        //--- Roll keys only on a subfile page or with option 5
        if (!SDSP.isSubfilePage(P3DSP_getWriteNames()) && XXOPT2.NE(" 5"))
        {
          break;
        }
        P3DSP_X0E78R();
        break;
      case '9':
        P3DSP_F09();
        break;
      case ':':
        P3DSP_F10();
        break;
      case ';':
        P3DSP_F11();
        break;
      case '<':
        P3DSP_F12();
        break;
      case '\u00b1':
        P3DSP_F13();
        break;
      case '\u00b2':
        P3DSP_F14();
        break;
      case '\u00b3':
        P3DSP_F15();
        break;
      case '\u00b4':
        P3DSP_F16();
        break;
      case '\u00b5':
        P3DSP_F17();
        break;
      case '\u00b6':
        P3DSP_F18();
        break;
      case '\u00b7':
        P3DSP_F19();
        break;
      case '\u00b8':
        P3DSP_F20();
        break;
      case '\u00b9':
        P3DSP_F21();
        break;
      case '\u00ba':
        P3DSP_F22();
        break;
      case '\u00bb':
        P3DSP_F23();
        break;
      case '\u00f1':
        //--- Enter only with option 5
        if (XXOPT2.NE(" 5"))
        {
          break;
        }
        P3DSP_X0E78R();
        break;
      default:
        KQLOG.E("Missing handler in P3DSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
        break;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P3 Function key methods
  ////////////////////////////////////////////////////////////////////////////////
  public void P3DSP_F03()
  {
    PxDSP_F03();
  }

  public void P3DSP_F04()
  {
    P3PMT();
  }

  public boolean P3PMT()
  {
    //--- Save current cursor position
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    //--- Push command prompt
    COMPMQ("XF04001");
    return true;
  }

  public void P3DSP_F05()
  {
    picSetMethod('I');
  }

  public void P3DSP_F06()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("TI");

  }

  public void P3DSP_F09()
  {
  }

  public void P3DSP_F10()
  {
  }

  public void P3DSP_F11()
  {
  }

  public void P3DSP_F12()
  {
  }

  public void P3DSP_F13()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("PI");

  }

  public void P3DSP_F14()
  {
  }

  public void P3DSP_F15()
  {
  }

  public void P3DSP_F16()
  {
  }

  public void P3DSP_F17()
  {
  }

  public void P3DSP_F18()
  {
  }

  public void P3DSP_F19()
  {
  }

  public void P3DSP_F20()
  {
  }

  public void P3DSP_F21()
  {
  }

  public void P3DSP_F22()
  {
  }

  public void P3DSP_F23()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P3 Common functions
  ////////////////////////////////////////////////////////////////////////////////
  /**
  * P3 X0E78R - <ROLL> default X0E78R dispatch
  */
  public void P3DSP_X0E78R()
  {
    switch (SDSP.X0FKEY)
    {
      case '7':
      case '\u00f4':
        P3DSP_FROLLD();
        break;
      case '8':
      case '\u00f5':
        P3DSP_FROLLU();
        break;
      case '\u00f1':
        P3DSP_FENTER();
        break;
    }
  }

  /**
  * P3 X0E78R - <ROLLD> Roll down (Page down)
  */
  public void P3DSP_FROLLD()
  {
  }

  /**
  * P3 X0E78R - <ROLLU> Roll up (Page up)
  */
  public void P3DSP_FROLLU()
  {
  }

  /**
  * P3 X0E78R - <ENTER> Handles enter key
  */
  public void P3DSP_FENTER()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P4 panel
  ////////////////////////////////////////////////////////////////////////////////
  public void P4DSP()
  {
    // Panel 4 uses format HP, with the same display order and key rules as panel 2.
    P4DSP_INZ();
    COMICF1();
    SDSP.write(P4DSP_getWriteNames(), P4DSP_getReadNames());
    SDSP.read(P4DSP_getReadNames());
    COMICF2();
    //--- Post extra
    P4DSPpostExtra();
    P4DSP_CHK();
  }

  public void P4DSP_INZ()
  {
  }

  public void P4DSPpostExtra()
  {
  }

  /**
  * P4 CHK - dispatches the pressed function key
  */
  public void P4DSP_CHK()
  {
    switch (SDSP.X0FKEY)
    {
      case '3':
        P4DSP_F03();
        break;
      case '4':
        P4DSP_F04();
        break;
      case '5':
        P4DSP_F05();
        break;
      case '6':
        P4DSP_F06();
        break;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        //--- Roll keys only on a subfile page or with option 5
        if (!SDSP.isSubfilePage(P4DSP_getWriteNames()) && XXOPT2.NE(" 5"))
        {
          break;
        }
        P4DSP_X0E78R();
        break;
      case '9':
        P4DSP_F09();
        break;
      case ':':
        P4DSP_F10();
        break;
      case ';':
        P4DSP_F11();
        break;
      case '<':
        P4DSP_F12();
        break;
      case '\u00b1':
        P4DSP_F13();
        break;
      case '\u00b2':
        P4DSP_F14();
        break;
      case '\u00b3':
        P4DSP_F15();
        break;
      case '\u00b4':
        P4DSP_F16();
        break;
      case '\u00b5':
        P4DSP_F17();
        break;
      case '\u00b6':
        P4DSP_F18();
        break;
      case '\u00b7':
        P4DSP_F19();
        break;
      case '\u00b8':
        P4DSP_F20();
        break;
      case '\u00b9':
        P4DSP_F21();
        break;
      case '\u00ba':
        P4DSP_F22();
        break;
      case '\u00bb':
        P4DSP_F23();
        break;
      case '\u00f1':
        //--- Enter only with option 5
        if (XXOPT2.NE(" 5"))
        {
          break;
        }
        P4DSP_X0E78R();
        break;
      default:
        KQLOG.E("Missing handler in P4DSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
        break;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P4 Function key methods
  ////////////////////////////////////////////////////////////////////////////////
  public void P4DSP_F03()
  {
    PxDSP_F03();
  }

  public void P4DSP_F04()
  {
    P4PMT();
  }

  public boolean P4PMT()
  {
    //--- Save current cursor position
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    //--- Push command prompt
    COMPMQ("XF04001");
    return true;
  }

  public void P4DSP_F05()
  {
    picSetMethod('I');
  }

  public void P4DSP_F06()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("TI");

  }

  public void P4DSP_F09()
  {
  }

  public void P4DSP_F10()
  {
  }

  public void P4DSP_F11()
  {
  }

  public void P4DSP_F12()
  {
  }

  public void P4DSP_F13()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("PI");

  }

  public void P4DSP_F14()
  {
  }

  public void P4DSP_F15()
  {
  }

  public void P4DSP_F16()
  {
  }

  public void P4DSP_F17()
  {
  }

  public void P4DSP_F18()
  {
  }

  public void P4DSP_F19()
  {
  }

  public void P4DSP_F20()
  {
  }

  public void P4DSP_F21()
  {
  }

  public void P4DSP_F22()
  {
  }

  public void P4DSP_F23()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P4 Common functions
  ////////////////////////////////////////////////////////////////////////////////
  /**
  * P4 X0E78R - <ROLL> default X0E78R dispatch
  */
  public void P4DSP_X0E78R()
  {
    switch (SDSP.X0FKEY)
    {
      case '7':
      case '\u00f4':
        P4DSP_FROLLD();
        break;
      case '8':
      case '\u00f5':
        P4DSP_FROLLU();
        break;
      case '\u00f1':
        P4DSP_FENTER();
        break;
    }
  }

  /**
  * P4 X0E78R - <ROLLD> Roll down (Page down)
  */
  public void P4DSP_FROLLD()
  {
  }

  /**
  * P4 X0E78R - <ROLLU> Roll up (Page up)
  */
  public void P4DSP_FROLLU()
  {
  }

  /**
  * P4 X0E78R - <ENTER> Handles enter key
  */
  public void P4DSP_FENTER()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P5 panel
  ////////////////////////////////////////////////////////////////////////////////
  public void P5DSP()
  {
    // Panel 5 uses format IP, with the same display order and key rules as panel 2.
    P5DSP_INZ();
    COMICF1();
    SDSP.write(P5DSP_getWriteNames(), P5DSP_getReadNames());
    SDSP.read(P5DSP_getReadNames());
    COMICF2();
    //--- Post extra
    P5DSPpostExtra();
    P5DSP_CHK();
  }

  public void P5DSP_INZ()
  {
  }

  public void P5DSPpostExtra()
  {
  }

  /**
  * P5 CHK - dispatches the pressed function key
  */
  public void P5DSP_CHK()
  {
    switch (SDSP.X0FKEY)
    {
      case '3':
        P5DSP_F03();
        break;
      case '4':
        P5DSP_F04();
        break;
      case '5':
        P5DSP_F05();
        break;
      case '6':
        P5DSP_F06();
        break;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        //--- Roll keys only on a subfile page or with option 5
        if (!SDSP.isSubfilePage(P5DSP_getWriteNames()) && XXOPT2.NE(" 5"))
        {
          break;
        }
        P5DSP_X0E78R();
        break;
      case '9':
        P5DSP_F09();
        break;
      case ':':
        P5DSP_F10();
        break;
      case ';':
        P5DSP_F11();
        break;
      case '<':
        P5DSP_F12();
        break;
      case '\u00b1':
        P5DSP_F13();
        break;
      case '\u00b2':
        P5DSP_F14();
        break;
      case '\u00b3':
        P5DSP_F15();
        break;
      case '\u00b4':
        P5DSP_F16();
        break;
      case '\u00b5':
        P5DSP_F17();
        break;
      case '\u00b6':
        P5DSP_F18();
        break;
      case '\u00b7':
        P5DSP_F19();
        break;
      case '\u00b8':
        P5DSP_F20();
        break;
      case '\u00b9':
        P5DSP_F21();
        break;
      case '\u00ba':
        P5DSP_F22();
        break;
      case '\u00bb':
        P5DSP_F23();
        break;
      case '\u00f1':
        //--- Enter only with option 5
        if (XXOPT2.NE(" 5"))
        {
          break;
        }
        P5DSP_X0E78R();
        break;
      default:
        KQLOG.E("Missing handler in P5DSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
        break;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P5 Function key methods
  ////////////////////////////////////////////////////////////////////////////////
  public void P5DSP_F03()
  {
    PxDSP_F03();
  }

  public void P5DSP_F04()
  {
    P5PMT();
  }

  public boolean P5PMT()
  {
    //--- Save current cursor position
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    //--- Push command prompt
    COMPMQ("XF04001");
    return true;
  }

  public void P5DSP_F05()
  {
    picSetMethod('I');
  }

  public void P5DSP_F06()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("TI");

  }

  public void P5DSP_F09()
  {
  }

  public void P5DSP_F10()
  {
  }

  public void P5DSP_F11()
  {
  }

  public void P5DSP_F12()
  {
  }

  public void P5DSP_F13()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("PI");

  }

  public void P5DSP_F14()
  {
  }

  public void P5DSP_F15()
  {
  }

  public void P5DSP_F16()
  {
  }

  public void P5DSP_F17()
  {
  }

  public void P5DSP_F18()
  {
  }

  public void P5DSP_F19()
  {
  }

  public void P5DSP_F20()
  {
  }

  public void P5DSP_F21()
  {
  }

  public void P5DSP_F22()
  {
  }

  public void P5DSP_F23()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P5 Common functions
  ////////////////////////////////////////////////////////////////////////////////
  /**
  * P5 X0E78R - <ROLL> default X0E78R dispatch
  */
  public void P5DSP_X0E78R()
  {
    switch (SDSP.X0FKEY)
    {
      case '7':
      case '\u00f4':
        P5DSP_FROLLD();
        break;
      case '8':
      case '\u00f5':
        P5DSP_FROLLU();
        break;
      case '\u00f1':
        P5DSP_FENTER();
        break;
    }
  }

  /**
  * P5 X0E78R - <ROLLD> Roll down (Page down)
  */
  public void P5DSP_FROLLD()
  {
  }

  /**
  * P5 X0E78R - <ROLLU> Roll up (Page up)
  */
  public void P5DSP_FROLLU()
  {
  }

  /**
  * P5 X0E78R - <ENTER> Handles enter key
  */
  public void P5DSP_FENTER()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P6 panel
  ////////////////////////////////////////////////////////////////////////////////
  public void P6DSP()
  {
    // Panel 6 uses format JP, with the same display order and key rules as panel 2.
    P6DSP_INZ();
    COMICF1();
    SDSP.write(P6DSP_getWriteNames(), P6DSP_getReadNames());
    SDSP.read(P6DSP_getReadNames());
    COMICF2();
    //--- Post extra
    P6DSPpostExtra();
    P6DSP_CHK();
  }

  public void P6DSP_INZ()
  {
  }

  public void P6DSPpostExtra()
  {
  }

  /**
  * P6 CHK - dispatches the pressed function key
  */
  public void P6DSP_CHK()
  {
    switch (SDSP.X0FKEY)
    {
      case '3':
        P6DSP_F03();
        break;
      case '4':
        P6DSP_F04();
        break;
      case '5':
        P6DSP_F05();
        break;
      case '6':
        P6DSP_F06();
        break;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        //--- Roll keys only on a subfile page or with option 5
        if (!SDSP.isSubfilePage(P6DSP_getWriteNames()) && XXOPT2.NE(" 5"))
        {
          break;
        }
        P6DSP_X0E78R();
        break;
      case '9':
        P6DSP_F09();
        break;
      case ':':
        P6DSP_F10();
        break;
      case ';':
        P6DSP_F11();
        break;
      case '<':
        P6DSP_F12();
        break;
      case '\u00b1':
        P6DSP_F13();
        break;
      case '\u00b2':
        P6DSP_F14();
        break;
      case '\u00b3':
        P6DSP_F15();
        break;
      case '\u00b4':
        P6DSP_F16();
        break;
      case '\u00b5':
        P6DSP_F17();
        break;
      case '\u00b6':
        P6DSP_F18();
        break;
      case '\u00b7':
        P6DSP_F19();
        break;
      case '\u00b8':
        P6DSP_F20();
        break;
      case '\u00b9':
        P6DSP_F21();
        break;
      case '\u00ba':
        P6DSP_F22();
        break;
      case '\u00bb':
        P6DSP_F23();
        break;
      case '\u00f1':
        //--- Enter only with option 5
        if (XXOPT2.NE(" 5"))
        {
          break;
        }
        P6DSP_X0E78R();
        break;
      default:
        KQLOG.E("Missing handler in P6DSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
        break;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P6 Function key methods
  ////////////////////////////////////////////////////////////////////////////////
  public void P6DSP_F03()
  {
    PxDSP_F03();
  }

  public void P6DSP_F04()
  {
    P6PMT();
  }

  public boolean P6PMT()
  {
    //--- Save current cursor position
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    //--- Push command prompt
    COMPMQ("XF04001");
    return true;
  }

  public void P6DSP_F05()
  {
    picSetMethod('I');
  }

  public void P6DSP_F06()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("TI");

  }

  public void P6DSP_F09()
  {
  }

  public void P6DSP_F10()
  {
  }

  public void P6DSP_F11()
  {
  }

  public void P6DSP_F12()
  {
  }

  public void P6DSP_F13()
  {
    picSetMethod('D');
    //--- Push new panel
    picPush("PI");

  }

  public void P6DSP_F14()
  {
  }

  public void P6DSP_F15()
  {
  }

  public void P6DSP_F16()
  {
  }

  public void P6DSP_F17()
  {
  }

  public void P6DSP_F18()
  {
  }

  public void P6DSP_F19()
  {
  }

  public void P6DSP_F20()
  {
  }

  public void P6DSP_F21()
  {
  }

  public void P6DSP_F22()
  {
  }

  public void P6DSP_F23()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P6 Common functions
  ////////////////////////////////////////////////////////////////////////////////
  /**
  * P6 X0E78R - <ROLL> default X0E78R dispatch
  */
  public void P6DSP_X0E78R()
  {
    switch (SDSP.X0FKEY)
    {
      case '7':
      case '\u00f4':
        P6DSP_FROLLD();
        break;
      case '8':
      case '\u00f5':
        P6DSP_FROLLU();
        break;
      case '\u00f1':
        P6DSP_FENTER();
        break;
    }
  }

  /**
  * P6 X0E78R - <ROLLD> Roll down (Page down)
  */
  public void P6DSP_FROLLD()
  {
  }

  /**
  * P6 X0E78R - <ROLLU> Roll up (Page up)
  */
  public void P6DSP_FROLLU()
  {
  }

  /**
  * P6 X0E78R - <ENTER> Handles enter key
  */
  public void P6DSP_FENTER()
  {
  }

  ////////////////////////////////////////////////////////////////////////////////
  // P7 panel
  ////////////////////////////////////////////////////////////////////////////////
  public void P7DSP()
  {
    // Panel 7 uses format KP, with the same display order and key rules as panel 2.
    P7DSP_INZ();
    COMICF1();
    SDSP.write(P7DSP_getWriteNames(), P7DSP_getReadNames());
    SDSP.read(P7DSP_getReadNames());
    COMICF2();
    //--- Post extra
    P7DSPpostExtra();
    P7DSP_CHK();
  }

  public void P7DSP_INZ()
  {
  }

  public void P7DSPpostExtra()
  {
  }

  /**
  * P7 CHK - dispatches the pressed function key
  */
  public void P7DSP_CHK()
  {
    switch (SDSP.X0FKEY)
    {
      case '3':
        P7DSP_F03();
        break;
      case '4':
        P7DSP_F04();
        break;
      case '5':
        P7DSP_F05();
        break;
      case '6':
        P7DSP_F06();
        break;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        //--- Roll keys only on a subfile page or with option 5
        if (!SDSP.isSubfilePage(P7DSP_getWriteNames()) && XXOPT2.NE(" 5"))
        {
          break;
        }
        P7DSP_X0E78R();
        break;
      case '9':
        P7DSP_F09();
        break;
      case ':':
        P7DSP_F10();
        break;
      case ';':
        P7DSP_F11();
        break;
      case '<':
        P7DSP_F12();
        break;
      case '\u00b1':
        P7DSP_F13();
        break;
      case '\u00b2':
        P7DSP_F14();
        break;
      case '\u00b3':
        P7DSP_F15();
        break;
      case '\u00b4':
        P7DSP_F16();
        break;
      case '\u00b5':
        P7DSP_F17();
        break;
      case '\u00b6':
        P7DSP_F18();
        break;
      case '\u00b7':
        P7DSP_F19();
        break;
      case '\u00b8':
        P7DSP_F20();
        break;
      case '\u00b9':
        P7DSP_F21();
        break;
      case '\u00ba':
        P7DSP_F22();
        break;
      case '\u00bb':
        P7DSP_F23();
        break;
      case '\u00f1':
        //--- Enter only with option 5
        if (XXOPT2.NE(" 5"))
        {
          break;
        }
        P7DSP_X0E78R();
        break;
      default:
        KQLOG.E("Missing handler in P7DSP for " + SDSP.X0FKEY + '(' + (int) SDSP.X0FKEY + ')' + " in PGM:" + this);
        break;
    }
  }

  /**
   * Parameters sent with the result code in the hit count response.
   */
  List<String> resultParameters = new ArrayList<String>();

   /*******************************************************************************************************************
   * Panels P7, P8, P9, PP and PT
   */

  public void P7DSP_F03() {
    PxDSP_F03();
  }
  public void P7DSP_F04() {
    P7PMT();
  }
  public boolean P7PMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }
  public void P7DSP_F05() {
    picSetMethod('I');
  }
  public void P7DSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }
  public void P7DSP_F09() {
  }
  public void P7DSP_F10() {
  }
  public void P7DSP_F11() {
  }
  public void P7DSP_F12() {
  }
  public void P7DSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }
  public void P7DSP_F14() {
  }
  public void P7DSP_F15() {
  }
  public void P7DSP_F16() {
  }
  public void P7DSP_F17() {
  }
  public void P7DSP_F18() {
  }
  public void P7DSP_F19() {
  }
  public void P7DSP_F20() {
  }
  public void P7DSP_F21() {
  }
  public void P7DSP_F22() {
  }
  public void P7DSP_F23() {
  }

  public void P7DSP_X0E78R() {
    switch (SDSP.X0FKEY) {
      case '7':
      case '\u00f4':
        P7DSP_FROLLD();
        return;
      case '8':
      case '\u00f5':
        P7DSP_FROLLU();
        return;
      case '\u00f1':
        P7DSP_FENTER();
        return;
    }
  }
  public void P7DSP_FROLLD() {
  }
  public void P7DSP_FROLLU() {
  }
  public void P7DSP_FENTER() {
  }

  /**
   * Panel 8 uses format LP, with the same display order as the other digit panels.
   */
  public void P8DSP() {
    P8DSP_INZ();
    COMICF1();
    SDSP.write(P8DSP_getWriteNames(), P8DSP_getReadNames());
    SDSP.read(P8DSP_getReadNames());
    COMICF2();
    P8DSPpostExtra();
    P8DSP_CHK();
  }

  public void P8DSP_INZ() {
  }

  public void P8DSPpostExtra() {
  }

  public void P8DSP_CHK() {
    switch (SDSP.X0FKEY) {
      case '3':
        P8DSP_F03();
        return;
      case '4':
        P8DSP_F04();
        return;
      case '5':
        P8DSP_F05();
        return;
      case '6':
        P8DSP_F06();
        return;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        // Nested form of the same roll rule: when the format is not a subfile page, the key is
        // used only under option " 5".
        if (!SDSP.isSubfilePage(P8DSP_getWriteNames())) {
          if (XXOPT2.NE(" 5")) return;
        }
        P8DSP_X0E78R();
        return;
      case '9':
        P8DSP_F09();
        return;
      case ':':
        P8DSP_F10();
        return;
      case ';':
        P8DSP_F11();
        return;
      case '<':
        P8DSP_F12();
        return;
      case '±':
        P8DSP_F13();
        return;
      case '²':
        P8DSP_F14();
        return;
      case '³':
        P8DSP_F15();
        return;
      case '´':
        P8DSP_F16();
        return;
      case 'µ':
        P8DSP_F17();
        return;
      case '¶':
        P8DSP_F18();
        return;
      case '·':
        P8DSP_F19();
        return;
      case '¸':
        P8DSP_F20();
        return;
      case '¹':
        P8DSP_F21();
        return;
      case 'º':
        P8DSP_F22();
        return;
      case '»':
        P8DSP_F23();
        return;
      case '\u00f1':
        if (XXOPT2.NE(" 5")) return;
        P8DSP_X0E78R();
        return;
      default:
        KQLOG.E("Missing handler in P8DSP for "+SDSP.X0FKEY+"("+(int)SDSP.X0FKEY+") in PGM:"+this);
    }
  }
  public void P8DSP_F03() {
    PxDSP_F03();
  }
  public void P8DSP_F04() {
    P8PMT();
  }
  public boolean P8PMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }
  public void P8DSP_F05() {
    picSetMethod('I');
  }
  public void P8DSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }
  public void P8DSP_F09() {
  }
  public void P8DSP_F10() {
  }
  public void P8DSP_F11() {
  }
  public void P8DSP_F12() {
  }
  public void P8DSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }
  public void P8DSP_F14() {
  }
  public void P8DSP_F15() {
  }
  public void P8DSP_F16() {
  }
  public void P8DSP_F17() {
  }
  public void P8DSP_F18() {
  }
  public void P8DSP_F19() {
  }
  public void P8DSP_F20() {
  }
  public void P8DSP_F21() {
  }
  public void P8DSP_F22() {
  }
  public void P8DSP_F23() {
  }

  public void P8DSP_X0E78R() {
    switch (SDSP.X0FKEY) {
      case '7':
      case '\u00f4':
        P8DSP_FROLLD();
        return;
      case '8':
      case '\u00f5':
        P8DSP_FROLLU();
        return;
      case '\u00f1':
        P8DSP_FENTER();
        return;
    }
  }
  public void P8DSP_FROLLD() {
  }
  public void P8DSP_FROLLU() {
  }
  public void P8DSP_FENTER() {
  }

  /**
   * Panel 9 uses format MP, with the same display order as the other digit panels.
   */
  public void P9DSP() {
    P9DSP_INZ();
    COMICF1();
    SDSP.write(P9DSP_getWriteNames(), P9DSP_getReadNames());
    SDSP.read(P9DSP_getReadNames());
    COMICF2();
    P9DSPpostExtra();
    P9DSP_CHK();
  }

  public void P9DSP_INZ() {
  }

  public void P9DSPpostExtra() {
  }

  public void P9DSP_CHK() {
    switch (SDSP.X0FKEY) {
      case '3':
        P9DSP_F03();
        return;
      case '4':
        P9DSP_F04();
        return;
      case '5':
        P9DSP_F05();
        return;
      case '6':
        P9DSP_F06();
        return;
      case '7':
      case '8':
      case '\u00f4':
      case '\u00f5':
        if (!SDSP.isSubfilePage(P9DSP_getWriteNames())) {
          if (XXOPT2.NE(" 5")) return;
        }
        P9DSP_X0E78R();
        return;
      case '9':
        P9DSP_F09();
        return;
      case ':':
        P9DSP_F10();
        return;
      case ';':
        P9DSP_F11();
        return;
      case '<':
        P9DSP_F12();
        return;
      case '±':
        P9DSP_F13();
        return;
      case '²':
        P9DSP_F14();
        return;
      case '³':
        P9DSP_F15();
        return;
      case '´':
        P9DSP_F16();
        return;
      case 'µ':
        P9DSP_F17();
        return;
      case '¶':
        P9DSP_F18();
        return;
      case '·':
        P9DSP_F19();
        return;
      case '¸':
        P9DSP_F20();
        return;
      case '¹':
        P9DSP_F21();
        return;
      case 'º':
        P9DSP_F22();
        return;
      case '»':
        P9DSP_F23();
        return;
      case '\u00f1':
        if (XXOPT2.NE(" 5")) return;
        P9DSP_X0E78R();
        return;
      default:
        KQLOG.E("Missing handler in P9DSP for "+SDSP.X0FKEY+"("+(int)SDSP.X0FKEY+") in PGM:"+this);
    }
  }
  public void P9DSP_F03() {
    PxDSP_F03();
  }
  public void P9DSP_F04() {
    P9PMT();
  }
  public boolean P9PMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }
  public void P9DSP_F05() {
    picSetMethod('I');
  }
  public void P9DSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }
  public void P9DSP_F09() {
  }
  public void P9DSP_F10() {
  }
  public void P9DSP_F11() {
  }
  public void P9DSP_F12() {
  }
  public void P9DSP_F13() {
    picSetMethod('D');
    picPush("PI");
  }
  public void P9DSP_F14() {
  }
  public void P9DSP_F15() {
  }
  public void P9DSP_F16() {
  }
  public void P9DSP_F17() {
  }
  public void P9DSP_F18() {
  }
  public void P9DSP_F19() {
  }
  public void P9DSP_F20() {
  }
  public void P9DSP_F21() {
  }
  public void P9DSP_F22() {
  }
  public void P9DSP_F23() {
  }

  public void P9DSP_X0E78R() {
    switch (SDSP.X0FKEY) {
      case '7':
      case '\u00f4':
        P9DSP_FROLLD();
        return;
      case '8':
      case '\u00f5':
        P9DSP_FROLLU();
        return;
      case '\u00f1':
        P9DSP_FENTER();
        return;
    }
  }
  public void P9DSP_FROLLD() {
  }
  public void P9DSP_FROLLU() {
  }
  public void P9DSP_FENTER() {
  }

  public void PPINZ() {
    // Unless PPINZ is replaced, a program whose stack reaches panel P in the initialize state gets
    // this exception naming its class. PERROR is one path that leads here.
    throw new RuntimeException(FNDMessage.FND0112(getClass().getName()));
  }

  public void PPDSP() {
    PPDSP_INZ();
    COMICF1();
    SDSP.write(PPDSP_getWriteNames(), PPDSP_getReadNames());
    SDSP.read(PPDSP_getReadNames());
    COMICF2();
    // PPDSP_CHK runs first, and the standard key table is used only when it returns false.
    if (!PPDSP_CHK()) PPDSP_CHK_MVX_STANDARD();
  }

  /**
   * Implement application logic here before the panel is written.
   */
  public void PPDSP_INZ() {
  }

  /**
   * Implement application logic here after the panel is read.
   * @return true if the key was handled, which skips the standard key handling.
   */
  public boolean PPDSP_CHK() {
    return false;
  }

  public void PPDSP_CHK_MVX_STANDARD() {
    // The standard table for panel P has no roll key cases, so those keys are logged as missing.
    // Enter goes to PPDSP_ENTER without any option test.
    switch (SDSP.X0FKEY) {
      case '3':
        PPDSP_F03();
        return;
      case '4':
        PPDSP_F04();
        return;
      case '5':
        PPDSP_F05();
        return;
      case '6':
        PPDSP_F06();
        return;
      case '9':
        PPDSP_F09();
        return;
      case ':':
        PPDSP_F10();
        return;
      case ';':
        PPDSP_F11();
        return;
      case '<':
        PPDSP_F12();
        return;
      case '±':
        PPDSP_F13();
        return;
      case '²':
        PPDSP_F14();
        return;
      case '³':
        PPDSP_F15();
        return;
      case '´':
        PPDSP_F16();
        return;
      case 'µ':
        PPDSP_F17();
        return;
      case '¶':
        PPDSP_F18();
        return;
      case '·':
        PPDSP_F19();
        return;
      case '¸':
        PPDSP_F20();
        return;
      case '¹':
        PPDSP_F21();
        return;
      case 'º':
        PPDSP_F22();
        return;
      case '»':
        PPDSP_F23();
        return;
      case '\u00f1':
        PPDSP_ENTER();
        return;
      default:
        KQLOG.E("Missing handler in PPDSP for " + SDSP.X0FKEY + "(" + (int) SDSP.X0FKEY + ") in PGM:" + this);
    }
  }

  public void PPCHK() {
  }

  public void PPUPD() {
  }

  public void PPDSP_F03() {
    PxDSP_F03();
  }

  public void PPDSP_F04() {
    PPPMT();
  }

  public boolean PPPMT() {
    SDSP.WWCLIN = SDSP.X0CLIN;
    SDSP.WWCPOS = SDSP.X0CPOS;
    COMPMQ("XF04001");
    return true;
  }

  public void PPDSP_F05() {
    picSetMethod('I');
  }

  public void PPDSP_F06() {
    picSetMethod('D');
    picPush("TI");
  }

  public void PPDSP_F09() {
  }

  public void PPDSP_F10() {
  }

  public void PPDSP_F11() {
  }

  public void PPDSP_F12() {
    PxDSP_F12();
  }

  public void PxDSP_F12() {
    // Shared F12 action of panels A, B, C and P: it pops one frame and leaves SQ alone.
    picPop();
  }

  public void PPDSP_F13() {
  }

  public void PPDSP_F14() {
  }

  public void PPDSP_F15() {
  }

  public void PPDSP_F16() {
  }

  public void PPDSP_F17() {
  }

  public void PPDSP_F18() {
  }

  public void PPDSP_F19() {
  }

  public void PPDSP_F20() {
  }

  public void PPDSP_F21() {
  }

  public void PPDSP_F22() {
  }

  public void PPDSP_F23() {
  }

  public void PPDSP_ENTER() {
  }

  public void PTINZ() {

  }

  public void PTDSP() {
    // Panel T has no post-read hook and an empty key handler here, so any key leaves the method at
    // 'C' and the check step follows.
    PTDSP_INZ();
    COMICF1();
    SDSP.write(PTDSP_getWriteNames(), PTDSP_getReadNames());
    SDSP.read(PTDSP_getReadNames());
    COMICF2();
    PTDSP_CHK();
  }

  public void PTDSP_INZ() {
  }

  public void PTDSP_CHK() {
  }

  public void PTCHK() {

  }

  public void PTUPD() {

  }

  public void INIT_initVariables() {

  }

  /**
   * Empty hook that movexMain runs first. movexMain returns right after it when flgEXIT is set, so
   * setting the flag here ends the program before any panel runs.
   */
  public void INIT() {
  }

  private void registerFreeFormats() {
    // Each processor is an inner class of this instance, so it reads and changes this program's
    // fields directly. The processors go into the empty map that initWW installed.
    FreeFormatProcessor freeFormatProcessor = FreeFormatProcessor.getInstance();

    freeFormatProcessor.registerFormatProcessor("GetProgramInfoRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        // The inquiry type is checked first so that cached view data from a different type is not
        // reported. Search support needs an active index and a non-empty main table name.
        checkInquiryType();
        JSONObject responseFormat = new JSONObject();
        responseFormat.put("formatName", "GetProgramInfoResponse");

        // Search from this program is only supported when the search index is active
        boolean supportsSearch = IndexReader.isActive() && getMainTableName() != null &&
            getMainTableName().length() > 0;
        // Bookmarks count as supported only when getBookmarkTableName gives a non-empty name,
        // which cannot happen with the null default of this class.
        boolean supportsBookmark = getBookmarkTableName() != null &&
            getBookmarkTableName().length() > 0;
        responseFormat.put("supportsSearch", supportsSearch);
        responseFormat.put("supportsBookmark", supportsBookmark);
        responseFormat.put("disabledPanelsForBookmark", disabledPanelsForBookmark());
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("GetPrimaryKeyRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        // Reports the main table name, its language constant and the value of
        // getPrimaryKeyForMainTable, after the inquiry type check.
        checkInquiryType();
        JSONObject responseFormat = new JSONObject();
        responseFormat.put("formatName", "GetPrimaryKeyResponse");
        responseFormat.put("mainTableName", getMainTableName());
        responseFormat.put("mainTableLanguageConstant", getMainTableLanguageConstant());
        responseFormat.put("keyValues", getPrimaryKeyForMainTable());
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("GetSearchInfoRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        checkInquiryType();
        JSONObject responseFormat = new JSONObject();

        // Search from this program is only supported when the search index is active
        boolean supportsSearch = IndexReader.isActive() && getMainTableName() != null &&
            getMainTableName().length() > 0;
        // When search is not supported, only the format name and supportsSearch false are
        // returned.
        responseFormat.put("formatName", "GetSearchInfoResponse");

        responseFormat.put("supportsSearch", supportsSearch);
        if (!supportsSearch) {
          return responseFormat;
        }

        responseFormat.put("mainTableName", getMainTableName());
        responseFormat.put("mainTableLanguageConstant", getMainTableLanguageConstant());
        JSONArray tableColumnsArray = new JSONArray();

        // Column names are sent without their two-character prefix
        String[] fields = getFieldsForTable(getMainTableName());
        // Column names lose their first two characters, so a field named ABCUNO is sent as CUNO. A
        // table whose fields cannot be found gets an empty column list.
        JSONObject table = new JSONObject();
        table.put("name", getMainTableName());
        JSONArray columns = new JSONArray();
        if (fields != null) {
          for (int i = 0; i < fields.length; i++) {
            columns.put(fields[i].substring(2));
          }
        }
        table.put("columns", columns);
        tableColumnsArray.put(table);

        // Each related table adds its name to relatedTableNames and its own entry with columns to
        // tableColumns, in the order that getRelatedTableNames returns them.
        String []relatedTables = getRelatedTableNames();
        if (relatedTables != null) {
          JSONArray relatedTablesJSONArray = new JSONArray();

          for (int i = 0; i < relatedTables.length; i++) {
            relatedTablesJSONArray.put(relatedTables[i]);

            fields = getFieldsForTable(relatedTables[i]);
            table = new JSONObject();
            table.put("name", relatedTables[i]);
            columns = new JSONArray();
            if (fields != null) {
              for (int f = 0; f < fields.length; f++) {
                columns.put(fields[f].substring(2));
              }
            }
            table.put("columns", columns);
            tableColumnsArray.put(table);
          }
          responseFormat.put("relatedTableNames", relatedTablesJSONArray);
        }
        // Language constants are sent in the same order, and a table without a constant is sent
        // under its own name.
        relatedTables = getRelatedTableLanguageConstants();
        if (relatedTables != null) {
          JSONArray relatedTablesJSONArray = new JSONArray();
          for (int i = 0; i < relatedTables.length; i++) {
            relatedTablesJSONArray.put(relatedTables[i]);
          }
          responseFormat.put("relatedTableLanguageConstants", relatedTablesJSONArray);
        }

        // Each concept is sent with its id, name, message id, role, priority and type. No array is
        // added when the concept lookup returns null.
        SearchConcept []searchConcepts = getSearchConcepts();
        if (searchConcepts != null) {
          JSONArray searchConceptsJSONArray = new JSONArray();
          for (int i = 0; i < searchConcepts.length; i++) {
            JSONObject searchConcept = new JSONObject();
            searchConcept.put("id", searchConcepts[i].getId());
            searchConcept.put("name", searchConcepts[i].getName());
            searchConcept.put("msgId", searchConcepts[i].getMsgId());
            searchConcept.put("role", searchConcepts[i].getRole());
            searchConcept.put("priority", searchConcepts[i].getPriority());
            searchConcept.put("type", searchConcepts[i].getType());
            searchConceptsJSONArray.put(searchConcept);
          }
          responseFormat.put("searchConcepts", searchConceptsJSONArray);
        }

        // Information about all tables
        responseFormat.put("tableColumns", tableColumnsArray);
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("GetBookmarkRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        // Bookmark requests do not call checkInquiryType. When there is no bookmark table, only
        // supportsBookmark false is returned.
        JSONObject responseFormat = new JSONObject();
        boolean supportsBookmark = getBookmarkTableName() != null &&
            getBookmarkTableName().length() > 0;
        responseFormat.put("formatName", "GetBookmarkResponse");

        responseFormat.put("supportsBookmark", supportsBookmark);
        if (!supportsBookmark) {
          return responseFormat;
        }
        responseFormat.put("tableName", getBookmarkTableName());
        responseFormat.put("startProgram", getBookmarkStartProgram());
        responseFormat.put("key", getBookmarkKey());
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("StartSearchRequest", new FreeFormatProcessor.IFormatProcessor() {
      /**
       * Set the query, sort order, related tables and filter fields of a new search.
       */
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        // Missing keys fall back to an empty query, no reverse sorting and an empty sort field.
        // Missing arrays reset the related tables and filter fields to empty arrays.
        checkInquiryType();
        Interactive.this.searchQuery = requestFormat.optString("searchQuery", "");
        Interactive.this.sortReverse = requestFormat.optBoolean("sortReverse", false);
        Interactive.this.sortFieldName = requestFormat.optString("sortFieldName", "");
        if (KQLOG.isLoggingC(1024)) {
          KQLOG.C(1024, "Search query \"" + Interactive.this.searchQuery + "\" sort \"" + Interactive.this.sortFieldName + "\" reverse " + Interactive.this.sortReverse);
        }

        JSONArray relatedTablesArray = requestFormat.optJSONArray("relatedTables");
        if (relatedTablesArray != null) {
          relatedTables = new String[relatedTablesArray.length()];
          for (int i = 0; i < relatedTablesArray.length(); i++) {
            relatedTables[i] = relatedTablesArray.getString(i);
            if (KQLOG.isLoggingC(1024)) {
              KQLOG.C(1024, "Related table " + relatedTables[i]);
            }
          }
        } else {
          relatedTables = new String[0];
        }
        JSONArray filterFieldsArray = requestFormat.optJSONArray("filterFields");
        if (filterFieldsArray != null) {
          filterFields = new String[filterFieldsArray.length()];
          for (int i = 0; i < filterFieldsArray.length(); i++) {
            filterFields[i] = filterFieldsArray.getString(i);
            if (KQLOG.isLoggingC(1024)) {
              KQLOG.C(1024, "Filter field " + filterFields[i]);
            }
          }
        } else {
          filterFields = new String[0];
        }
        // Only a flag is set here. PxCHK('B') later restarts panel B when the query is not empty.
        startSearch = true;
        JSONObject responseFormat = new JSONObject();
        responseFormat.put("formatName", "StartSearchResponse");
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("StopSearchRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        // Only the query and the related tables are cleared; the filter fields and sort settings
        // stay for the next search. PxCHK('B') acts on stopSearch and then clears it.
        searchQuery = "";
        relatedTables = new String[0];
        stopSearch = true;
        JSONObject responseFormat = new JSONObject();
        responseFormat.put("formatName", "StopSearchResponse");
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("GetHitCountRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        JSONObject responseFormat = new JSONObject();
        responseFormat.put("formatName", "GetHitCountResponse");
        // getResultCodeFromMainTable clears and refills resultParameters, so the result code has
        // to be fetched before the list is put into the response. When the main table data is
        // missing, the response holds hit count -1, code LE00006, severity 40 and finished true.
        responseFormat.put("hitCount", getGetHitCountFromMainTable());
        responseFormat.put("resultCode", getResultCodeFromMainTable());
        responseFormat.put("resultParameters", resultParameters);
        responseFormat.put("resultSeverity", getResultSeverityFromMainTable());
        responseFormat.put("searchFinished", isMainTableSearchFinished());
        return responseFormat;
      }
    });

    freeFormatProcessor.registerFormatProcessor("RefreshRequest", new FreeFormatProcessor.IFormatProcessor() {
      @Override
      public JSONObject processFormat(JSONObject requestFormat) throws JSONException {
        // The reason, or an empty string when it is missing, is passed to the refresh hook, which
        // does nothing in this class.
        String reason = requestFormat.optString("reason", "");
        refresh(reason);
        JSONObject responseFormat = new JSONObject();
        responseFormat.put("formatName", "RefreshResponse");
        return responseFormat;
      }
    });
  }

	/**
	 * XXQTTP is the inquiry type that the cached view data belongs to, and viewRefreshed holds one
	 * bit for each cached lookup.
	 */
	int XXQTTP = -1;
	int viewRefreshed = 0;

	public void checkInquiryType() {
		// A change of SDSP.WWQTTP clears every cache bit, so the next lookups read the view tables
		// again. Example: with data cached for type 1 and WWQTTP now 2, viewRefreshed becomes 0
		// and XXQTTP becomes 2.
		if (XXQTTP != SDSP.WWQTTP) {
			viewRefreshed = 0;
			XXQTTP = SDSP.WWQTTP;
		}
	}

	public void savePar(){
	}

	public void SETLR(boolean lr){
		// Ends the program. The last key is copied to LDAZZ.FKEY when a display object exists,
		// INLR is set, a "**" frame is pushed on top, and flgEXIT stops every loop.
		if (SDSP != null) {
			   LDAZZ.FKEY = (SDSP.X0FKEY);
		}
		INLR = (lr);
		picPush("**");
		flgEXIT = (true);
	}

	public void SETLR() {
		SETLR(true);
	}

	public void PERROR(){
		// When panel P has no write or read format names, an unhandled panel is fatal (FND0113).
		// Otherwise the top frame becomes "PI", so the next movexMain turn initializes panel P.
		if(PPDSP_getWriteNames().length() == 0 || PPDSP_getReadNames().length() == 0)
		   throw new RuntimeException(FNDMessage.FND0113(picGetPanel()));
		KQLOG.E("PERROR! Panel: " + picGetPanel() + " not handled! Switching to P");
		picSet("PI");
	}

	public boolean PxCHKoption(){
		// The option is normalized first. " 0" loses its second character and becomes blank, and a
		// left-aligned single character is moved to the right; for example "4 " becomes " 4".
		if (XXOPT2.EQ(" 0")) {
			XXOP22.move(' ');
		}
		// right-align a single-character option
		if (XXOP22.EQ(" ")) {
			if (XXOP21.NE(" ")) {
				XXOPT2.setCharAt(1, XXOPT2.charAt(0));
				XXOPT2.setCharAt(0, ' ');
			}
		}
		// With LDAZD.PERM 1, any non-blank option other than " 1" is looked up in PXO at the value
		// toInt gives for it minus one. A '0' there redisplays the panel with XAU0001 and returns
		// true. So true means the option was refused, and false means processing may continue.
		if ( ! XXOPT2.isBlank()) {
			if (XXOPT2.NE(" 1")) {
				if (LDAZD.PERM == 1) {
					if (PXO.charAt(toInt(XXOPT2) - 1) == '0') {  //Check option
						picSetMethod('D');
						IN60 = (true);
						COMPMQ("XAU0001");
						return true;
					}

				}
			}

		}
		return false;
	}

	/**
	 * Format names for each panel's display: letters use the letter followed by 0, except that B
	 * writes BF and BC and reads BC, and digits 1 to 9 use EP to MP. PERROR also checks panel P's
	 * names.
	 */
	public String PADSP_getWriteNames() {
		return "A0";
	}

	public String PADSP_getReadNames() {
		return "A0";
	}

	public String PBDSP_getWriteNames() {
		return "BF,BC";
	}

	public String PBDSP_getReadNames() {
		return "BC";
	}

	public String PCDSP_getWriteNames() {
		return "C0";
	}

	public String PCDSP_getReadNames() {
		return "C0";
	}

	public String PDDSP_getWriteNames() {
		return "D0";
	}

	public String PDDSP_getReadNames() {
		return "D0";
	}

	public String PEDSP_getWriteNames() {
		return "E0";
	}

	public String PEDSP_getReadNames() {
		return "E0";
	}

	public String PFDSP_getWriteNames() {
		return "F0";
	}

	public String PFDSP_getReadNames() {
		return "F0";
	}

	public String PGDSP_getWriteNames() {
		return "G0";
	}

	public String PGDSP_getReadNames() {
		return "G0";
	}

	public String PHDSP_getWriteNames() {
		return "H0";
	}

	public String PHDSP_getReadNames() {
		return "H0";
	}

	public String PIDSP_getWriteNames() {
		return "I0";
	}

	public String PIDSP_getReadNames() {
		return "I0";
	}

	public String PJDSP_getWriteNames() {
		return "J0";
	}

	public String PJDSP_getReadNames() {
		return "J0";
	}

	public String PKDSP_getWriteNames() {
		return "K0";
	}

	public String PKDSP_getReadNames() {
		return "K0";
	}

	public String PLDSP_getWriteNames() {
		return "L0";
	}

	public String PLDSP_getReadNames() {
		return "L0";
	}

	public String PMDSP_getWriteNames() {
		return "M0";
	}

	public String PMDSP_getReadNames() {
		return "M0";
	}

	public String PNDSP_getWriteNames() {
		return "N0";
	}

	public String PNDSP_getReadNames() {
		return "N0";
	}

	public String PODSP_getWriteNames() {
		return "O0";
	}

	public String PODSP_getReadNames() {
		return "O0";
	}

	public String PPDSP_getWriteNames() {
		return "P0";
	}

	public String PPDSP_getReadNames() {
		return "P0";
	}

	public String PQDSP_getWriteNames() {
		return "Q0";
	}

	public String PQDSP_getReadNames() {
		return "Q0";
	}

	public String PRDSP_getWriteNames() {
		return "R0";
	}

	public String PRDSP_getReadNames() {
		return "R0";
	}

	public String PSDSP_getWriteNames() {
		return "S0";
	}

	public String PSDSP_getReadNames() {
		return "S0";
	}

	public String PUDSP_getWriteNames() {
		return "U0";
	}

	public String PUDSP_getReadNames() {
		return "U0";
	}

	public String PVDSP_getWriteNames() {
		return "V0";
	}

	public String PVDSP_getReadNames() {
		return "V0";
	}

	public String PWDSP_getWriteNames() {
		return "W0";
	}

	public String PWDSP_getReadNames() {
		return "W0";
	}

	public String PTDSP_getWriteNames() {
		return "T0";
	}

	public String PTDSP_getReadNames() {
		return "T0";
	}

	public String PXDSP_getWriteNames() {
		return "X0";
	}

	public String PXDSP_getReadNames() {
		return "X0";
	}

	public String PYDSP_getWriteNames() {
		return "Y0";
	}

	public String PYDSP_getReadNames() {
		return "Y0";
	}

	public String PZDSP_getWriteNames() {
		return "Z0";
	}

	public String PZDSP_getReadNames() {
		return "Z0";
	}

	public String P1DSP_getWriteNames() {
		return "EP";
	}

	public String P1DSP_getReadNames() {
		return "EP";
	}

	public String P2DSP_getWriteNames() {
		return "FP";
	}

	public String P2DSP_getReadNames() {
		return "FP";
	}

	public String P3DSP_getWriteNames() {
		return "GP";
	}

	public String P3DSP_getReadNames() {
		return "GP";
	}

	public String P4DSP_getWriteNames() {
		return "HP";
	}

	public String P4DSP_getReadNames() {
		return "HP";
	}

	public String P5DSP_getWriteNames() {
		return "IP";
	}

	public String P5DSP_getReadNames() {
		return "IP";
	}

	public String P6DSP_getWriteNames() {
		return "JP";
	}

	public String P6DSP_getReadNames() {
		return "JP";
	}

	public String P7DSP_getWriteNames() {
		return "KP";
	}

	public String P7DSP_getReadNames() {
		return "KP";
	}

	public String P8DSP_getWriteNames() {
		return "LP";
	}

	public String P8DSP_getReadNames() {
		return "LP";
	}

	public String P9DSP_getWriteNames() {
		return "MP";
	}

	public String P9DSP_getReadNames() {
		return "MP";
	}

	public void COMICF1() {
		// Field flags are applied only when LDAZD.FLSE is 1. The CCHKFLS call that fills XaPICA to
		// XaPICN runs once per instance, guarded by aaFLSR, with the company, division, program
		// and user as input.
		if (LDAZD.FLSE == 1) {
			moveFromIN(aI0140, 1);
			if (aaFLSR != 1) {
				aaFLSR = 1;
				XaCONO = (LDAZD.CONO);
				XaDIVI.moveLeftPad(LDAZD.DIVI);
				XaPGM.moveLeftPad(DSPGM);
				XaUSS.moveLeftPad(DSUSS);
				pCCHKFLSpreCall();
				apCall("CCHKFLS", pCCHKFLS);
				pCCHKFLSpostCall();
			}
			// Panels A to N use their own flag string, and any other panel clears XaPIC. Each
			// non-blank position i then sets indicator i + 1; for example, a mark in position 0
			// sets IN1. This method only sets indicators and never clears them.
			switch (picGetPanel()) {   //Pick the field flags of the current panel
				case 65:   //A
					XaPIC.move(XaPICA);
					break;
				case 66:   //B
					XaPIC.move(XaPICB);
					break;
				case 67:   //C
					XaPIC.move(XaPICC);
					break;
				case 68:   //D
					XaPIC.move(XaPICD);
					break;
				case 69:   //E
					XaPIC.move(XaPICE);
					break;
				case 70:   //F
					XaPIC.move(XaPICF);
					break;
				case 71:   //G
					XaPIC.move(XaPICG);
					break;
				case 72:   //H
					XaPIC.move(XaPICH);
					break;
				case 73:   //I
					XaPIC.move(XaPICI);
					break;
				case 74:   //J
					XaPIC.move(XaPICJ);
					break;
				case 75:   //K
					XaPIC.move(XaPICK);
					break;
				case 76:   //L
					XaPIC.move(XaPICL);
					break;
				case 77:   //M
					XaPIC.move(XaPICM);
					break;
				case 78:   //N
					XaPIC.move(XaPICN);
					break;
				default:
					XaPIC.clear();
			}
			if (!(XaPIC.isBlank())) {
				for (int i = 0; i < XaPIC.length(); i++) {
					if (XaPIC.charAt(i) != ' ') {
						setIN(i + 1, true);
					}
				}
			}
		}
	}

	/**
	 * Runs right after every screen read. IN60 and X0E78R start out cleared, and the key that was
	 * read is copied from PXFKEY into SDSP.X0FKEY.
	 */
	public void COMICF2() {
		IN60 = (false);
		X0E78R = 0;
		if ( ! IN60) {
			SDSP.X0FKEY=(PXFKEY);
		} else {
			SDSP.X0FKEY = ('5');
		}
		// The cursor kept in WWCLIN/WWCPOS becomes X0CLIN/X0CPOS, and the kept values are cleared.
		// The program's messages are then removed from the message queue.
		SDSP.X0CLIN = SDSP.WWCLIN;
		SDSP.X0CPOS = SDSP.WWCPOS;
		SDSP.WWCLIN = 0;
		SDSP.WWCPOS = 0;
		session.pgmq.clearMSG(getProgramName());
		// PXALFK holds one permission flag per function key, with key n at position n - 1. A '0'
		// there turns the key into Enter, keeps the panel in the display state with IN60, and
		// queues XF00001 with the key number formatted to two places. Example: F13 checks position
		// 12.
		if (PXALFK.length() != 0 && ! IN60) {
			char selected = ' ';
			int FKey = 0;
			switch(SDSP.X0FKEY){
			case '1':
				selected = (PXALFK.charAt(0));
				FKey = 1;
				break;
			case '2':
				selected = (PXALFK.charAt(1));
				FKey = 2;
				break;
			case '3':
				selected = (PXALFK.charAt(2));
				FKey = 3;
				break;
			case '4':
				selected = (PXALFK.charAt(3));
				FKey = 4;
				break;
			case '5':
				selected = (PXALFK.charAt(4));
				FKey = 5;
				break;
			case '6':
				selected = (PXALFK.charAt(5));
				FKey = 6;
				break;
			case '7':
				selected = (PXALFK.charAt(6));
				FKey = 7;
				break;
			case '8':
				selected = (PXALFK.charAt(7));
				FKey = 8;
				break;
			case '9':
				selected = (PXALFK.charAt(8));
				FKey = 9;
				break;
			case ':':
				selected = (PXALFK.charAt(9));
				FKey = 10;
				break;
			case ';':
				selected = (PXALFK.charAt(10));
				FKey = 11;
				break;
			case '<':
				selected = (PXALFK.charAt(11));
				FKey = 12;
				break;
			case '±':
				selected = (PXALFK.charAt(12));
				FKey = 13;
				break;
			case '²':
				selected = (PXALFK.charAt(13));
				FKey = 14;
				break;
			case '³':
				selected = (PXALFK.charAt(14));
				FKey = 15;
				break;
			case '´':
				selected = (PXALFK.charAt(15));
				FKey = 16;
				break;
			case 'µ':
				selected = (PXALFK.charAt(16));
				FKey = 17;
				break;
			case '¶':
				selected = (PXALFK.charAt(17));
				FKey = 18;
				break;
			case '·':
				selected = (PXALFK.charAt(18));
				FKey = 19;
				break;
			case '¸':
				selected = (PXALFK.charAt(19));
				FKey = 20;
				break;
			case '¹':
				selected = (PXALFK.charAt(20));
				FKey = 21;
				break;
			case 'º':
				selected = (PXALFK.charAt(21));
				FKey = 22;
				break;
			case '»':
				selected = (PXALFK.charAt(22));
				FKey = 23;
				break;
			case '¼':
				selected = (PXALFK.charAt(23));
				FKey = 24;
				break;
			}

			// function key not allowed
			if (selected == '0') {
				SDSP.X0FKEY = ('ñ');
				picSetMethod('D');
				IN60 = (true);
				SDSP.WWCLIN = SDSP.X0CLIN;
				SDSP.WWCPOS = SDSP.X0CPOS;
				COMPMQ("XF00001", formatToString(FKey, 2));
			}

		}
		// Side effects when the key was not refused: Enter and all four roll codes set X0E78R; F4
		// sets the method to 'D', sets X0DPMQ and clears the seven PXKVA fields unless the program
		// is CRS990; F5 sets 'D' and X0CDSP; F9 runs COMF09.
		if ( ! IN60) {
			if ('ñ' == SDSP.X0FKEY) {
				X0E78R = 1;
			} else if ('2' == SDSP.X0FKEY) {
			} else if ('4' == SDSP.X0FKEY) {
				picSetMethod('D');
				X0DPMQ = 1;
				if (DSPGM.NE("CRS990")) {
					PXKVA1.clear();
					PXKVA2.clear();
					PXKVA3.clear();
					PXKVA4.clear();
					PXKVA5.clear();
					PXKVA6.clear();
					PXKVA7.clear();
				}
			} else if ('5' == SDSP.X0FKEY) {
				picSetMethod('D');
				X0CDSP = 1;
			} else if ('7' == SDSP.X0FKEY) {
				X0E78R = 1;
			} else if ('8' == SDSP.X0FKEY) {
				X0E78R = 1;
			} else if ('9' == SDSP.X0FKEY) {
				COMF09();
			} else if ('¹' == SDSP.X0FKEY) {
			} else if ('º' == SDSP.X0FKEY) {
			} else if ('õ' == SDSP.X0FKEY) {
				X0E78R = 1;
			} else if ('ô' == SDSP.X0FKEY) {
				X0E78R = 1;
			}
		}
		//focus restoration
		if (SDSP.focusSubfileName == null && SDSP.focusField != null) {
			// When no subfile holds the focus, F4, F9, F10, F11 and F14 to F23 put the focus back
			// on the saved focus field.
			switch (SDSP.X0FKEY) {
			case '4': case '9': case ':': case ';':
			case '²': case '³': case '´': case 'µ':
			case '¶': case '·': case '¸': case '¹': case 'º': case '»':
				SDSP.setFocus(SDSP.focusField);
				break;
			}
		}

	}

	/**
	 * The F4 and F9 work is delegated to helper objects that are created with this program as
	 * their owner.
	 */
	public void COMF04() {
		SRCOMF04FW.COMF04();
	}

	public void COMF09() {
		SRCOMF09FW.COMF09();
	}

	public cSRCOMF04FW SRCOMF04FW = new cSRCOMF04FW(this);
	public cSRCOMF09FW SRCOMF09FW = new cSRCOMF09FW(this);

	// variables
	protected String StackMess = "";           
	public int XXSPGB;
	/**
	 * Flags set by COMICF2 for the key just read: X0DPMQ for F4, X0CDSP for F5, and X0E78R for
	 * Enter and the roll keys. clearInstance sets them back to zero.
	 */
	public int X0DPMQ;
	public char XLPIC1;
	public int X0CDSP;
	public int X0E78R;
	public int X0LF24;
	public int X0PF09;
	public int XXCHNO;
	public long WSRGTM;
	public int SCR = 1;
	public int XaCONO;
	public MvxString XaDIVI = new MvxString(3);
	public MvxString XaUSS = new MvxString(10);
	public MvxString XaPGM = new MvxString(10);
	public MvxString XaIN90 = new MvxString(10);
	public MvxString XaPICN = new MvxString(40);
	public MvxString XaPICM = new MvxString(40);
	public MvxString XaPICL = new MvxString(40);
	public MvxString XaPICK = new MvxString(40);
	public MvxString XaPICJ = new MvxString(40);
	public MvxString XaPICI = new MvxString(40);
	public MvxString XaPICH = new MvxString(40);
	public MvxString XaPICG = new MvxString(40);
	public MvxString XaPICF = new MvxString(40);
	public MvxString XaPICE = new MvxString(40);
	public MvxString XaPICD = new MvxString(40);
	public MvxString XaPICC = new MvxString(40);
	public MvxString XaPICB = new MvxString(40);
	/**
	 * Forty-character flag strings for panels A to N. They are exchanged with CCHKFLS, and COMICF1
	 * picks one of them for each panel.
	 */
	public MvxString XaPICA = new MvxString(40);
	//parameters for CCHKFLS
	public MvxRecord pCCHKFLS = new MvxRecord();

	public boolean isSearchActive() {
		// A search is active while the query is not empty. isSearchStarted also needs the
		// startSearch flag, which PxCHK('B') clears when it restarts the panel.
		return searchQuery != null && searchQuery.length() > 0;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public String[] getRelatedTables() {
		return relatedTables;
	}

	public String[] getFilterFields() {
		return filterFields;
	}

	public String getSortFieldName() {
		return sortFieldName;
	}

	public boolean isSortReverse() {
		return sortReverse;
	}

	public boolean isSearchStarted() {
		return searchQuery != null && searchQuery.length() > 0 && startSearch;
	}

	public void pCCHKFLSpreCall() {
		// Parameter order matters: the company (3 digits), division, program, user and the
		// fourteen flag strings A to N are written here and read back in the same order after the
		// call.
		pCCHKFLS.reset();
		pCCHKFLS.set(XaCONO, 3);
		pCCHKFLS.set(XaDIVI);
		pCCHKFLS.set(XaPGM);
		pCCHKFLS.set(XaUSS);
		pCCHKFLS.set(XaPICA);
		pCCHKFLS.set(XaPICB);
		pCCHKFLS.set(XaPICC);
		pCCHKFLS.set(XaPICD);
		pCCHKFLS.set(XaPICE);
		pCCHKFLS.set(XaPICF);
		pCCHKFLS.set(XaPICG);
		pCCHKFLS.set(XaPICH);
		pCCHKFLS.set(XaPICI);
		pCCHKFLS.set(XaPICJ);
		pCCHKFLS.set(XaPICK);
		pCCHKFLS.set(XaPICL);
		pCCHKFLS.set(XaPICM);
		pCCHKFLS.set(XaPICN);
	}

	public void pCCHKFLSpostCall() {
		// Every field is read back after the call, so CCHKFLS may change any of them, including
		// the company and program.
		pCCHKFLS.reset();
		XaCONO = pCCHKFLS.getInt(3);
		pCCHKFLS.getString(XaDIVI);
		pCCHKFLS.getString(XaPGM);
		pCCHKFLS.getString(XaUSS);
		pCCHKFLS.getString(XaPICA);
		pCCHKFLS.getString(XaPICB);
		pCCHKFLS.getString(XaPICC);
		pCCHKFLS.getString(XaPICD);
		pCCHKFLS.getString(XaPICE);
		pCCHKFLS.getString(XaPICF);
		pCCHKFLS.getString(XaPICG);
		pCCHKFLS.getString(XaPICH);
		pCCHKFLS.getString(XaPICI);
		pCCHKFLS.getString(XaPICJ);
		pCCHKFLS.getString(XaPICK);
		pCCHKFLS.getString(XaPICL);
		pCCHKFLS.getString(XaPICM);
		pCCHKFLS.getString(XaPICN);
	}

	public MvxString X0INDI = new MvxString(99);

	public int Xa;
	public MvxString aI0140 = new MvxString(40);
	public int X0CPMQ;
	public MvxString XaPIC = new MvxString(40);
	public int aaFLSR;
	
	@Override
	public String getVarList(Vector v) {
		// Adds the four common table objects to the inherited list. The returned string is empty.
		super.getVarList(v);
		v.addElement(SYCAL);
		v.addElement(SYUSR);
		v.addElement(SYSTR);
		v.addElement(SYSTP);
		return "";
	}

   @Override
   public void clearInstance()
   {
      // Resets the instance for reuse. The stack becomes empty with new 60-entry arrays, the
      // sequence and flag fields are cleared, aaFLSR returns to 0 so that CCHKFLS runs again, and
      // every cached view lookup is dropped together with its validity bits and inquiry type
      // markers.
      super.clearInstance();

      StackMess = "";
      XXSPGB = 0;
      X0DPMQ = 0;
      XLPIC1 = ' ';
      X0CDSP = 0;
      X0E78R = 0;
      X0LF24 = 0;
      X0PF09 = 0;
      XXCHNO = 0;
      WSRGTM = 0;
      SCR = 1;

      picXP = -1;
      panelPIC = new char [60];
      methodPIC = new char [60];

      SEQ.clear();
      CSSQ.clear();
      SQ=0;
      X1=0;
      aaFLSR=0;
      XaCONO = 0;
      XaDIVI.clear();
      XaUSS.clear();
      XaPGM.clear();
      XaIN90.clear();
      XaPICN.clear();
      XaPICM.clear();
      XaPICL.clear();
      XaPICK.clear();
      XaPICJ.clear();
      XaPICI.clear();
      XaPICH.clear();
      XaPICG.clear();
      XaPICF.clear();
      XaPICE.clear();
      XaPICD.clear();
      XaPICC.clear();
      XaPICB.clear();
      XaPICA.clear();
      X0INDI.clear();
      Xa = 0;
      aI0140.clear();
      X0CPMQ = 0;
      XaPIC.clear();
      dateFormat.clear();

      searchQuery = "";

      relatedTables = new String [0]; 
      startSearch = false;
      stopSearch = false;
      sortFieldName = "";
      sortReverse = false;

      cachedMainTableName = null;
      cachedMainTableLanguageConstant = null;
      
      cachedRelatedTableNames = null;
      cachedRelatedTableLanguageConstants = null;
      cachedRelatedTableNumberOfKeys = null;
      cachedRelatedTableLFs = null;
      
      numberOfFilters=-1;
      numberOfKeys=-1;
      
      cachedSearchConcepts = null;      
      cachedAliases = null;

      XXQTTP = -1;
      inquiryType = -1;
      viewRefreshed = 0;
      
      filterFields = new String[0];
      search = null;
   }
   
   /**
    * Parameter paths that initParameters reads from the directory for enabled and disabled panel
    * transactions.
    */
   static String []p_enabled={"transaction","panel","enable"};
   static String []p_disabled={"transaction","panel","disable"};
   
   static void initParameters() {
      // Each entry is split at its first comma into a program name and a panel list; for example
      // "PGM1,BE" maps PGM1 to "BE". Entries without a comma, or that start with one, are skipped.
      IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
      String []etrans = mdir.getParameterList("Transaction",p_enabled,null);
      String []dtrans = mdir.getParameterList("Transaction",p_disabled,null);
      for (int i=0;etrans!=null&&i<etrans.length;i++) {
         int p = etrans[i].indexOf(",");
         if (p > 0) {
            String progName = etrans[i].substring(0,p);
            String progTrans = etrans[i].substring(p+1);
            KQLOG.D("Enabled Panel Transaction "+progName+" "+progTrans);
            enabledPanels.put(progName, progTrans);
         }
      }
      for (int i=0;dtrans!=null&&i<dtrans.length;i++) {
         int p = dtrans[i].indexOf(",");
         if (p > 0) {
            String progName = dtrans[i].substring(0,p);
            String progTrans = dtrans[i].substring(p+1);
            KQLOG.D("Disabled Panel Transaction "+progName+" "+progTrans);
            disabledPanels.put(progName, progTrans);
         }
      }
   }
      
   /**
    * Cached view data. A cached value is reused only when it is not null and its bit is set in
    * viewRefreshed, so a lookup that found nothing is run again on every call.
    */
   String cachedMainTableName = null;
   String cachedMainTableLanguageConstant = null;
   String []cachedRelatedTableNames = null;
   String []cachedRelatedTableLanguageConstants = null;
   String []cachedRelatedTableLFs = null;
   int numberOfFilters = -1;
   int numberOfKeys = -1;
   int []cachedRelatedTableNumberOfKeys = null;
   SearchConcept []cachedSearchConcepts = null;
   Map<String,List<String>> cachedAliases = null;
   // cache validity flags
   int R_MAIN_TABLE = 1;
   /**
    * Bits of viewRefreshed, one per lookup: main table, related tables, concepts (shared with the
    * alias cache), main table language constant, and related language constants.
    */
   int R_RELATED_TABLE = 2;
   int R_CONCEPTS = 4;
   int R_MAIN_CONSTANT = 8;
   int R_RELATED_CONSTANTS = 16;
   
   public boolean hasField(GenericMDB mdb, int lf, String field) {
      // True when the field is defined in the given logical file of the table.
      return mdb.getDefinition().getFieldIndex(field, lf) != -1;
   }
   
   public String[] getRelatedTableNames()
   {      
      // Related tables come from CSYVIR, keyed by company 0, this class's simple name, the inquiry
      // type and the user. A missing table or logical file sets the bit and returns null. Missing
      // columns return null without setting the bit.
      if (cachedRelatedTableNames!=null && (viewRefreshed&R_RELATED_TABLE) !=0) return cachedRelatedTableNames;
      GenericMDB mdb = null;
      try {
         mdb = getMDB("CSYVIR");
      } catch (RuntimeException ex) {
         viewRefreshed|=R_RELATED_TABLE ;
         return null;
      }
      if (mdb == null) {
         viewRefreshed|=R_RELATED_TABLE ;
         return null;
      }
      int lf = mdb.getLFNumber("00");
      if (lf < 0) {
         viewRefreshed|=R_RELATED_TABLE ;
         return null;
      }
      if (!hasField(mdb,lf,"CJFILE") || 
          !hasField(mdb,lf,"CJCONO") ||
          !hasField(mdb,lf,"CJPGNM") ||
          !hasField(mdb,lf,"CJQTTP") ||
          !hasField(mdb,lf,"CJUSID")) {
         if (KQLOG.isLoggingC(1024)) KQLOG.C(1024,"Missing field in table CSYVIR "+KQLOG.stackToString());
         return null;
      }
      // The class's simple name, not getProgramName, is used as the program key here and in
      // getMainTableName.
      String pgmName = this.getClass().getSimpleName();
      int cono = 0;
      mdb.set(mdb.getDefinition().getFieldIndex("CJCONO", lf), cono , lf);
      mdb.set(mdb.getDefinition().getFieldIndex("CJPGNM", lf), new MvxString(pgmName.length(),pgmName,false) , lf);
      mdb.set(mdb.getDefinition().getFieldIndex("CJQTTP", lf), SDSP.WWQTTP , lf);
      mdb.set(mdb.getDefinition().getFieldIndex("CJUSID", lf), LDAZZ.USID, lf);
      ArrayList<String> relatedTables = new ArrayList<String>();
      ArrayList<Integer> relatedTableNumberOfKeys = new ArrayList<Integer>();
      ArrayList<String> relatedTableLFs = null;      
      if (hasField(mdb,lf,"CJLTAB")) relatedTableLFs = new ArrayList<String>();
      // CJPGNM QTTP and user specific
      mdb.SETLL("00",mdb.getKey("00"));
      // The first pass reads the rows for this user, matching the first four key fields. Each
      // table name is cut to six characters, the key count is -1 when CJNOKY is missing, and
      // CJLTAB supplies its last two characters as the logical file suffix, or null.
      while (mdb.READE("00",mdb.getKey("00", 4))) {
         relatedTables.add(mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("CJFILE", lf), lf).toStringRTrim().substring(0, 6));
         if (hasField(mdb,lf,"CJNOKY")) {
            relatedTableNumberOfKeys.add((int)mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("CJNOKY", lf), lf));
         } else {
            relatedTableNumberOfKeys.add(new Integer(-1));
         }
         if (relatedTableLFs != null) {
            String ltab = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("CJLTAB", lf), lf).toStringRTrim();
            if (ltab.length()>1) relatedTableLFs.add(ltab.substring(ltab.length()-2, ltab.length()));
            else relatedTableLFs.add(null);
         }
      }
      // Not user specific (blank user)
      mdb.set(mdb.getDefinition().getFieldIndex("CJUSID", lf), new MvxString(LDAZZ.USID.length), lf);
      // The second pass reads the rows for a blank user and adds only tables the first pass did
      // not find. Example: user rows A and B plus general rows B and C give A, B, C.
      mdb.SETLL("00",mdb.getKey("00"));
      while (mdb.READE("00",mdb.getKey("00", 4))) {
         String tableName = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("CJFILE", lf), lf).toStringRTrim().substring(0, 6);
         if (!relatedTables.contains(tableName)) {
            relatedTables.add(tableName);
            if (hasField(mdb,lf,"CJNOKY")) {
               relatedTableNumberOfKeys.add((int)mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("CJNOKY", lf), lf));
            } else {
               relatedTableNumberOfKeys.add(new Integer(-1));
            }
            if (relatedTableLFs != null) {
               String ltab = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("CJLTAB", lf), lf).toStringRTrim();
               if (ltab.length()>1) relatedTableLFs.add(ltab.substring(ltab.length()-2, ltab.length()));
               else relatedTableLFs.add(null);
            }
         }
      }

      // When no rows are found, empty arrays are cached like any other result. Otherwise the three
      // arrays are filled index by index in the same order, with null suffixes when CJLTAB is
      // missing.
      if (relatedTables.size() == 0) {
         cachedRelatedTableNames = new String []{};
         cachedRelatedTableNumberOfKeys = new int []{};
         cachedRelatedTableLFs = new String []{};
      } else {
         cachedRelatedTableNames = relatedTables.toArray(new String [relatedTables.size()]);
         cachedRelatedTableNumberOfKeys = new int [relatedTables.size()];
         for (int i=0;i<relatedTables.size();i++) {
            cachedRelatedTableNumberOfKeys[i] = relatedTableNumberOfKeys.get(i);
            if (KQLOG.isLoggingC(1024)) KQLOG.C(1024,"Related table "+cachedRelatedTableNames[i]+" keys "+cachedRelatedTableNumberOfKeys[i]);
         }
         if (relatedTableLFs != null) {
            cachedRelatedTableLFs = relatedTableLFs.toArray(new String [relatedTables.size()]);
         } else {
            cachedRelatedTableLFs = new String [relatedTables.size()];
         }
      }
      viewRefreshed|=R_RELATED_TABLE ;
      return cachedRelatedTableNames;
   }

   public String []getRelatedTableLanguageConstants() {
      // A table without a language constant is listed under its own name. When there are no
      // related tables, null is returned.
      if (cachedRelatedTableLanguageConstants!=null && (viewRefreshed&R_RELATED_CONSTANTS)!=0) return cachedRelatedTableLanguageConstants;
      String []relatedTableNames = getRelatedTableNames();
      if (relatedTableNames == null || relatedTableNames.length == 0) {
         viewRefreshed|=R_RELATED_CONSTANTS ;
         return null;
      }
      String []relatedTableLanguageConstants = new String [relatedTableNames.length];
      for (int i=0;i<relatedTableNames.length;i++) {
         String table = getTableLanguageConstant(relatedTableNames[i]);
         if (table == null) table = relatedTableNames[i];
         relatedTableLanguageConstants[i] = table;
      }
      cachedRelatedTableLanguageConstants = relatedTableLanguageConstants;
      viewRefreshed|=R_RELATED_CONSTANTS ;
      return relatedTableLanguageConstants;
   }

   public int []getRelatedTableNumberOfKeys() {
      // Refreshes the related table cache when needed and returns the key counts, aligned index by
      // index with getRelatedTableNames.
      if (cachedRelatedTableNumberOfKeys!=null && (viewRefreshed&R_RELATED_TABLE) != 0) return cachedRelatedTableNumberOfKeys;       
      getRelatedTableNames();
      return cachedRelatedTableNumberOfKeys;       
   }

   public String []getRelatedTableLFs() {
      // Refreshes the related table cache when needed and returns the logical file suffixes, in
      // the same order as the names.
      if (cachedRelatedTableLFs!=null && (viewRefreshed&R_RELATED_TABLE) != 0) return cachedRelatedTableLFs;       
      getRelatedTableNames();
      return cachedRelatedTableLFs;       
   }
   
   public String getMainTableName()
   {
      // The main table is looked up in CSYVIS for this user first, then for a blank user. The
      // first match also stores the filter count and the key count, which is -1 when CJNOKY is
      // missing.
      if (cachedMainTableName!=null && (viewRefreshed&R_MAIN_TABLE) !=0) return cachedMainTableName;
      GenericMDB mdb = null;
      try {
         mdb = getMDB("CSYVIS");
      } catch (RuntimeException ex) {
         viewRefreshed|=R_MAIN_TABLE ;
         return null;
      }
      if (mdb == null) {
         viewRefreshed|=R_MAIN_TABLE ;
         return null;
      }
      int lf = mdb.getLFNumber("00");
      if (lf < 0) {
         viewRefreshed|=R_MAIN_TABLE ;
         return null;
      }
      String pgmName = this.getClass().getSimpleName();
      if (!hasField(mdb,lf,"CJFILE") || 
          !hasField(mdb,lf,"CJCONO") ||
          !hasField(mdb,lf,"CJPGNM") ||
          !hasField(mdb,lf,"CJQTTP") ||
          !hasField(mdb,lf,"CJUSID") || 
          !hasField(mdb,lf,"CJNFTR") ) {
         if (KQLOG.isLoggingC(1024)) KQLOG.C(1024,"Missing field in table CSYVIS "+KQLOG.stackToString());
         return null;
      }
      int cono = 0;
      mdb.set(mdb.getDefinition().getFieldIndex("CJCONO", lf), cono , lf);
      mdb.set(mdb.getDefinition().getFieldIndex("CJPGNM", lf), new MvxString(pgmName.length(),pgmName,false) , lf);
      mdb.set(mdb.getDefinition().getFieldIndex("CJQTTP", lf), SDSP.WWQTTP , lf);
      mdb.set(mdb.getDefinition().getFieldIndex("CJUSID", lf), LDAZZ.USID, lf);
      if (mdb.CHAIN("00",mdb.getKey("00"))) {
         cachedMainTableName = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("CJFILE", lf), lf).toStringRTrim();
         numberOfFilters = (int)mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("CJNFTR", lf), lf);
         if (hasField(mdb,lf,"CJNOKY")) {
            numberOfKeys = (int)mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("CJNOKY", lf), lf);
         } else {
            numberOfKeys = -1;
         }
         if (KQLOG.isLoggingC(1024)) KQLOG.C(1024,"Main table for user "+cachedMainTableName+" filters "+numberOfFilters+" keys "+numberOfKeys);
         viewRefreshed|=R_MAIN_TABLE ;
         return cachedMainTableName;
      }
      mdb.set(mdb.getDefinition().getFieldIndex("CJUSID", lf), new MvxString(LDAZZ.USID.length), lf);
      if (mdb.CHAIN("00",mdb.getKey("00"))) {
         cachedMainTableName = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("CJFILE", lf), lf).toStringRTrim();
         numberOfFilters = (int)mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("CJNFTR", lf), lf);
         if (mdb.getDefinition().getFieldIndex("CJNOKY", lf) != -1) {
            numberOfKeys = (int)mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("CJNOKY", lf), lf);
         } else {
            numberOfKeys = -1;
         }
         if (KQLOG.isLoggingC(1024)) KQLOG.C(1024,"Main table "+cachedMainTableName+" filters "+numberOfFilters+" keys "+numberOfKeys);
         viewRefreshed|=R_MAIN_TABLE ;
         return cachedMainTableName;
      }
      // When neither user has a row, the name stays null, so the next call reads CSYVIS again.
      viewRefreshed|=R_MAIN_TABLE ;
      return null;
   }

   private Map<String,List<String>> getAliases() {
      // Aliases from CSYVFA for company 0 are grouped under "field:concept" with the concept in
      // lower case; for example, field CUNO with concept Customer gives the key "CUNO:customer". A
      // blank concept gives "CUNO:", the general list. The cache uses the concept bit, which
      // getSearchConcepts sets.
      if (cachedAliases!=null && (viewRefreshed&R_CONCEPTS) !=0) return cachedAliases;
      GenericMDB mdb = null;
      try {
         mdb = getMDB("CSYVFA");
      } catch (RuntimeException ex) {
         return null;
      }
      if (mdb == null) return null;
      int lf = mdb.getLFNumber("00");
      if (lf < 0) return null;
      if (!hasField(mdb,lf,"LKCONO") || 
          !hasField(mdb,lf,"LKFLDI") ||
          !hasField(mdb,lf,"LKAFLD") ||
          !hasField(mdb,lf,"LKCONI")) {
         if (KQLOG.isLoggingC(1024)) KQLOG.C(1024,"Missing field in table CSYVFA "+KQLOG.stackToString());
         return null;
      }
      Map<String,List<String>> aliases = new HashMap<>();
      int cono = 0;
      mdb.set(mdb.getDefinition().getFieldIndex("LKCONO", lf), cono , lf);
      mdb.SETLL("00",mdb.getKey("00",1));
      while (mdb.READE("00",mdb.getKey("00", 1))) {
         // LKFLDI LKAFLD LKCONI
         String fieldId = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKFLDI", lf), lf).toStringRTrim();
         String aliasId = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKAFLD", lf), lf).toStringRTrim();
         String conceptId = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKCONI", lf), lf).toStringRTrim();
         List<String> fieldAliases = aliases.get(fieldId+":"+conceptId.toLowerCase());
         if (fieldAliases == null) {
            fieldAliases = new ArrayList<>();
            aliases.put(fieldId+":"+conceptId.toLowerCase(), fieldAliases);
         }
         fieldAliases.add(aliasId);
      }
      cachedAliases = aliases;
      return cachedAliases;
   }

	/**
	 * Returns a list of search concepts. Null if none
	 */
	public SearchConcept[] getSearchConcepts() {
		// Check if we have refreshed already
		if (cachedSearchConcepts != null && (viewRefreshed & R_CONCEPTS) != 0)
			return cachedSearchConcepts;

		// Search concept file CSYVIC
		GenericMDB mdb = null;
		// Concepts are read from CSYVIC for company 0 and checked against the main table's
		// definition. Without a main table, or without its logical file 00, no concepts are
		// returned.
		try {
			mdb = getMDB("CSYVIC");
		} catch (RuntimeException ex) {
			viewRefreshed |= R_CONCEPTS;
			return null;
		}
		if (mdb == null) {
			viewRefreshed |= R_CONCEPTS;
			return null;
		}
		Map<String, List<String>> aliases = getAliases();

		// Get the access to lf 00
		int lf = mdb.getLFNumber("00");
		if (lf < 0) {
			viewRefreshed |= R_CONCEPTS;
			return null;
		}

		// Check the needed fields
		if (!(hasField(mdb, lf, "LKCONO") && hasField(mdb, lf, "LKFILE") && hasField(mdb, lf, "LKSTAT")
				&& hasField(mdb, lf, "LKCONI") && hasField(mdb, lf, "LKPGNM") && hasField(mdb, lf, "LKTX15")
				&& hasField(mdb, lf, "LKMSID"))) {
			if (KQLOG.isLoggingC(1024))
				KQLOG.C(1024, "Missing field in table CSYVFA " + KQLOG.stackToString());
			return null;
		}

		// Fill key
		final int cono = 0;
		mdb.set(mdb.getDefinition().getFieldIndex("LKCONO", lf), cono, lf);
		mdb.SETLL("00", mdb.getKey("00", 1));

		// Look up all records
		Map<String, SearchConcept> list = new TreeMap<>();

		GenericMDB mainTable = getMainTable();
		if (mainTable == null) {
			KQLOG.E("Main table not found " + getMainTableName() + " in program " + getProgramName());
			viewRefreshed |= R_CONCEPTS;
			return null;
		}
		GenericDef mainDef = mainTable.getDefinition();
		int mainLf = mainDef.getLFNumber("00");
		if (mainLf < 0) {
			viewRefreshed |= R_CONCEPTS;
			return null;
		}
		// Field names in the main table carry its prefix, so a concept field CUNO is looked up as
		// the prefix plus CUNO, for example OKCUNO when the prefix is OK.
		String mainPref = mainDef.getPrefix();

		// Loop through concept list
		l1: while (mdb.READE("00", mdb.getKey("00", 1))) {
			// Get input data
			String conceptId = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKCONI", lf), lf)
					.toStringRTrim();
			// A row is skipped when its concept id is blank, its table is not indexed, its status
			// is not 20, or it names a user or program that differs from the current one. A blank
			// user or program matches everyone.
			if (conceptId.length() == 0) {
				if (KQLOG.isLoggingC(1024))
					KQLOG.C(1024, "Concept empty");
				continue;
			}

			String tableName = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKFILE", lf), lf)
					.toStringRTrim();
			if (!IndexReader.isIndexed(tableName)) {
				if (KQLOG.isLoggingC(1024))
					KQLOG.C(1024, "Concept " + conceptId + " not indexed " + tableName);
				continue;
			}

			String stat = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKSTAT", lf), lf).toStringRTrim();
			if (!stat.equals("20")) {
				if (KQLOG.isLoggingC(1024))
					KQLOG.C(1024, "Concept " + conceptId + " stat not 20, is " + stat);
				continue;
			}

			// User?
			if (hasField(mdb, lf, "LKUSID")) {
				String usid = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKUSID", lf), lf)
						.toStringRTrim();
				String musid = LDAZZ.USID.toStringRTrim();
				if (usid.length() > 0 && !usid.equals(musid)) {
					if (KQLOG.isLoggingC(1024))
						KQLOG.C(1024, "Concept " + conceptId + " usid not " + musid + ", is " + usid);
					continue;
				}
			}

			// Program?
			String pgnm = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKPGNM", lf), lf).toStringRTrim();
			if (pgnm.length() > 0 && !pgnm.equals(getProgramName())) {
				if (KQLOG.isLoggingC(1024))
					KQLOG.C(1024,
							"Concept " + conceptId + " program name not " + getProgramName() + ", is \"" + pgnm + "\"");
				continue;
			}

			// Now key fields. All fields must match.
			for (int i = 1; i <= 16; i++) {
				// Each of the sixteen LKFL fields that is not blank must exist in the main table,
				// either directly or through one of its aliases; otherwise the concept is dropped.
				// Concept-specific aliases are tried before the general ones. When no alias table
				// is available, a missing field does not drop the concept.
				String no = i < 10 ? "0" + i : (i + "");
				String field = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKFL" + no, lf), lf)
						.toStringRTrim();

				if (field.length() == 0)
					continue;

				if (mainDef.getFieldIndex(mainPref + field, mainLf) >= 0) {
					if (KQLOG.isLoggingC(1024))
						KQLOG.C(1024, "Concept " + conceptId + " match field " + field);
				} else {
					// Check for table alias list
					if (KQLOG.isLoggingC(1024))
						KQLOG.C(1024, "Concept " + conceptId + " no field " + field);
					if (aliases != null) {
						List<String> fieldAliases = aliases.get(field + ":" + conceptId.toLowerCase());
						if (fieldAliases == null)
							fieldAliases = aliases.get(field + ":");
						else
							KQLOG.C(1024, "Found aliases for " + conceptId + " " + field);
						if (fieldAliases == null)
							continue l1;
						KQLOG.C(1024, "Found aliases for " + field);
						String foundAlias = null;
						for (String alias : fieldAliases) {
							if (mainDef.getFieldIndex(mainPref + alias, mainLf) >= 0) {
								foundAlias = alias;
								break;
							}
						}
						if (foundAlias == null)
							continue l1;
						if (KQLOG.isLoggingC(1024))
							KQLOG.C(1024, "Concept " + conceptId + " match alias " + foundAlias);
					}
				}
			}

			// Create concept object

			SearchConcept concept = new SearchConcept();
			// Optional columns have defaults when they are missing: role "", priority 0 and type
			// "A".
			concept.setId(conceptId);
			concept.setName(mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKTX15", lf), lf)
					.toStringRTrim());
			concept.setMsgId(
					mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKMSID", lf), lf).toStringRTrim());
			if (hasField(mdb, lf, "LKROLL"))
				concept.setRole(mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKROLL", lf), lf)
						.toStringRTrim());
			else
				concept.setRole("");

			if (hasField(mdb, lf, "LKPRIO"))
				concept.setPriority((int) mdb.getFieldAsInt(mdb.getDefinition().getFieldIndex("LKPRIO", lf), lf));
			else
				concept.setPriority(0);
			if (hasField(mdb, lf, "LKFLDT"))
				concept.setType(mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKFLDT", lf), lf)
						.toStringRTrim());
			else
				concept.setType("A");
			// The TreeMap orders the concepts by id and keeps the first row seen for each id.
			if (!list.containsKey(conceptId))
				list.put(conceptId, concept);
			if (KQLOG.isLoggingC(1024))
				KQLOG.C(1024, "Search concept id " + concept.getId() + " name " + concept.getName());
		}

		viewRefreshed |= R_CONCEPTS;
		// The result is an empty array, not null, when no row qualifies, and it is cached under
		// the concept bit.
		cachedSearchConcepts = list.values().toArray(new SearchConcept[list.size()]);
		return cachedSearchConcepts;
	}

	/**
	 * Return number of filters in the main table
	 * 
	 * @return number of filters in main table
	 */
	public int getNumberOfFilters() {
		// Runs the main table lookup when needed. The value stays -1 when no main table row has
		// ever been found.
		if (cachedMainTableName == null || (viewRefreshed & R_MAIN_TABLE) == 0)
			getMainTableName();
		return numberOfFilters;
	}

	/**
	 * Return number of keys in the main table
	 * 
	 * @return number of keys in main table
	 */
	public int getNumberKeys() {
		if (cachedMainTableName == null || (viewRefreshed & R_MAIN_TABLE) == 0)
			getMainTableName();
		return numberOfKeys;
	}

	/**
	 * Gets the name of the bookmark table
	 * 
	 * @return bookmark table name. Null if not used for bookmark.
	 */
	public String getBookmarkTableName() {
		// The null default means bookmarks are not supported, so the GetProgramInfo and
		// GetBookmark responses report false.
		return null;
	}

	/**
	 * Gets the name of the first program to use if bookmark table is used and
	 * valid bookmark.method
	 * 
	 * @return the program name
	 */
	public String getBookmarkStartProgram() {
		return null;
	}

	/**
	 * Get the language constant of the main table for this view
	 * 
	 * @return the language constant or null if none
	 */
	@SuppressWarnings("unused")
	public String getMainTableLanguageConstant() {
		// Cached language constant of the main table. It is null when there is no main table or no
		// header row for it.
		if (cachedMainTableLanguageConstant != null && (viewRefreshed & R_MAIN_CONSTANT) != 0)
			return cachedMainTableLanguageConstant;

		String mainTableName = getMainTableName();
		if (mainTableName == null || mainTableName.length() == 0) {
			viewRefreshed |= R_MAIN_CONSTANT;
			return null;
		}
		cachedMainTableLanguageConstant = getTableLanguageConstant(mainTableName);
		viewRefreshed |= R_MAIN_CONSTANT;
		return cachedMainTableLanguageConstant;
	}

	/**
	 * Looks up the table header in CFIHEA by file name and returns its message id. A missing
	 * table, logical file or column gives null.
	 */
	private String getTableLanguageConstant(String tableName) {
		if (tableName == null || tableName.length() == 0)
			return null;
		GenericMDB mdb = null;
		try {
			mdb = getMDB("CFIHEA");
		} catch (RuntimeException ex) {
			return null;
		}
		if (mdb == null)
			return null;

		// Get the access to lf 00
		int lf = mdb.getLFNumber("00");
		if (lf < 0)
			return null;

		// Check the needed fields
		if (!(hasField(mdb, lf, "FIFILE"))) {
			if (KQLOG.isLoggingC(1024))
				KQLOG.C(1024, "Missing field in table CFIHEA " + KQLOG.stackToString());
			return null;
		}
		if (!(hasField(mdb, lf, "FIMSID"))) {
			return null;
		}
		mdb.set(mdb.getDefinition().getFieldIndex("FIFILE", lf), new MvxString(tableName.length(), tableName, false),
				lf);
		if (mdb.CHAIN("00", mdb.getKey("00")))
			return mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("FIMSID", lf), lf).toStringRTrim();
		else
			return null;
	}

	/**
	 * Get the primary key for the main table
	 * 
	 * @return the primary key name or null if none
	 */
	public String getPrimaryKeyForMainTable() {
		return getPrimaryKeyForTable(getMainTableName());
	}
	
	@SuppressWarnings("unused")
	public GenericMDB getMainTable() {

		return getTable(getMainTableName());
	}

	/**
	 * Get all fields in a table
	 * 
	 * @return field names or null if not found
	 */
	private String[] getFieldsForTable(String tableName) {
		// The first logical file flagged as unique replaces "00" as the source of field names. For
		// example, with LF 0 not unique and LF 2 unique, the fields of LF 2 are returned.
		if (tableName == null)
			return null;
		GenericMDB db = getTable(tableName);
		if (db == null)
			return null;
		GenericDef def = db.getDefinition();
		int lf00 = def.getLFNumber("00");
		for (int i = 0; i < def.getNrOfLFs(); i++)
			if (def.isLFUnique(i)) {
				lf00 = i;
				break;
			}
		if (lf00 == -1)
			return null;

		int nFields = def.getNrOfFields(lf00);
		String fields[] = new String[nFields];
		for (int i = 0; i < nFields; i++)
			fields[i] = def.getFieldName(i, lf00);
		return fields;
	}

	/**
	 * Gets the key query field for the bookmark table if used
	 * 
	 * @return key query field, null if not used
	 */
	public String getBookmarkKey() {
		// No bookmark key is given when there is no bookmark table name; otherwise the primary key
		// of that table is returned.
		String name = getBookmarkTableName();
		if (name == null || name.length() == 0)
			return null;
		return getPrimaryKeyForTable(name);
	}

	/**
	 * Get extra table names for disabled panels, used in bookmark processing
	 * 
	 * @return -separated list of panel,table names for disabled panels
	 */
	public String disabledPanelsForBookmark() {
		return null;
	}

	/**
	 * Gets the hit count from main table, return -1 if error
	 * 
	 * @return hit count or -1 if error
	 */
	public int getGetHitCountFromMainTable() {
		// Returns -1 when the main table name or the table object is missing; otherwise returns
		// the table's own hit count.
		String name = getMainTableName();
		if (name == null) {
			KQLOG.D("Main table name is null ");
			return -1;
		}
		GenericMDB db = getMainTable();
		if (db == null) {
			KQLOG.D("Main table not found");
			return -1;
		}
		return db.getSearchHitCount();
	}

	/**
	 * Get result code from main table
	 */
	public String getResultCodeFromMainTable() {
		// Also refreshes resultParameters from the main table. When the table is missing, the list
		// keeps its old contents and LE00006 is returned.
		String name = getMainTableName();
		if (name == null) {
			KQLOG.D("Main table name is null ");
			return "LE00006";
		}
		GenericMDB db = getMainTable();
		if (db == null) {
			KQLOG.D("Main table not found");
			return "LE00006";
		}
		resultParameters.clear();
		resultParameters.addAll(db.getSearchResultParameters());
		return db.getSearchResultCode();
	}

	/**
	 * Get result severity from main table
	 */
	public int getResultSeverityFromMainTable() {
		String name = getMainTableName();
		if (name == null) {
			KQLOG.D("Main table name is null ");
			return 40;
		}
		GenericMDB db = getMainTable();
		if (db == null) {
			KQLOG.D("Main table not found");
			return 40;
		}
		return db.getSearchResultSeverity();
	}

	/**
	 * Returns true if server search is finished when using synchronous server
	 * search
	 */
	public boolean isMainTableSearchFinished() {
		String name = getMainTableName();
		if (name == null) {
			KQLOG.D("Main table name is null ");
			return true;
		}
		GenericMDB db = getMainTable();
		if (db == null) {
			KQLOG.D("Main table not found");
			return true;
		}
		return db.isServerSearchFinished();
	}

	@SuppressWarnings("unused")
	public void refresh(String reason) {
	}

	/**
	 * Ensure panelId is included in sequence
	 * 
	 * @param panelId     - if space, do nothing
	 * @param SEQ         1-10
	 */
	public static void ensurePanelInSequence(char panelId, MvxString SEQ) {
		// A blank panelId means there is nothing to ensure, and a panel that already appears
		// anywhere in SEQ is left where it is.
		if (panelId == ' ')
			return;

		boolean isInSequence = SEQ.lastIndexOf(panelId) != -1;

		if (isInSequence == false) {
			// Otherwise the first length - 1 characters are moved back into SEQ with move, and
			// panelId is written at position 0. When move fills from the right, this shifts the
			// sequence by one; for example "EF--" with 'B' gives "BEF-".
			if (SEQ.length > 1) {
				MvxString subSeq = SEQ.substring(0, SEQ.length - 1);
				SEQ.move(subSeq);
			}
			SEQ.setCharAt(0, panelId);
		}
	}

	/**
	 * Do bookmark common handling.
	 * 
	 * @return - false if failure.
	 */
	public boolean processOptionInBookmark(Bookmark bookmark, char selectedStartPanel, MvxString SDSPSEQ,
			MvxString option) {
		char nextMethodForStartPanel = ' ';

		// The bookmark's start panel fields go into SDSP first. The start panel is initialized,
		// with bookmarkProcessing on, when it is 'A' or an option is given. Its frame later uses
		// 'D' for 'A' and 'I' for any other panel.
		bookmark.setStartPanelFields(SDSP);

		if (selectedStartPanel == 'A' || !bookmark.getOption().isBlank()) {
			bookmarkProcessing = true;

			PxINZ(selectedStartPanel);

			bookmarkProcessing = false;
		}

		if (selectedStartPanel == 'A') {
			nextMethodForStartPanel = 'D';
		} else {
			nextMethodForStartPanel = 'I';
		}

		// The stack is reset to "**", and the start panel is placed at index 1 only when the
		// bookmark includes it or has no option. The screen sequence is taken from SDSPSEQ, with
		// the bookmark's panel ensured in it.
		picSetStack(0, "**");
		if (bookmark.getIncludeStartPanel() || bookmark.getOption().isBlank()) {
			picSetStack(1, "" + selectedStartPanel + nextMethodForStartPanel);
		}
		SDSP.WWPSEQ.moveLeftPad(SDSPSEQ);

		ensurePanelInSequence(bookmark.getPanel(), SDSP.WWPSEQ);

		// Without an option, the sequence is stored in SEQ and CSSQ, and the start panel frame is
		// left to be shown.
		if (bookmark.getOption().isBlank()) {
			SEQ.fill('-');
			SEQ.moveLeft(SDSP.WWPSEQ);
			CSSQ.moveLeft(SEQ);

			return true;
		} else {
			// e.g. '5'
			option.move(bookmark.getOption());

			// With an option, the start panel's check runs as if the user had entered that option,
			// with bookmarkProcessing on.
			bookmarkProcessing = true;

			PxCHK(selectedStartPanel);

			bookmarkProcessing = false;

			// When the check reports an error, the start panel is shown again if it is included;
			// otherwise the queued message is copied into the bookmark and false is returned.
			if (IN60) { // Error found by the start panel check
				if (bookmark.getIncludeStartPanel()) {
					SQ = 0;
					picSetStack(0, "**");
					picSetStack(1, "" + selectedStartPanel + nextMethodForStartPanel);
					return true;
				} else {
					String MSID = session.pgmq.getMSGID(getProgramName());
					String msgText = session.pgmq.getMSG(getProgramName());
					session.pgmq.getErrorLevl(getProgramName());

					if (!MSID.equals(""))
						bookmark.setErrorMessageText(MSID, msgText);

					return false;
				}
			} else if (bookmark.getOption().EQ(" 2") || bookmark.getOption().EQ(" 5")) {
				// Options 2 and 5 walk the sequence from SQ 0, pushing each next panel, until the
				// bookmark's panel is on top. With a blank bookmark panel, exactly one panel is
				// pushed. The focus field is set afterwards when one is given.
				SQ = 0;
				picSetStack(0, "**");

				if (bookmark.getIncludeStartPanel()) {
					picSetStack(1, "" + selectedStartPanel + nextMethodForStartPanel);
				}

				do {
					picPush(seqSwitchToNextPanel(), 'I');
				} while (bookmark.getPanel() != ' ' && picGetPanel() != bookmark.getPanel());

				if (bookmark.getPanel() != ' ' && !bookmark.getFocusFieldName().isBlank())
					SDSP.setFocus(bookmark.getFocusFieldName().toString());
			} else { // other options
				// Other options keep the frames that the check pushed: the bottom frames are
				// rewritten, and picXP is restored to its value from after the check.
				int savePicXP = picXP;

				picSetStack(0, "**");
				if (bookmark.getIncludeStartPanel()) {
					picSetStack(1, "" + selectedStartPanel + nextMethodForStartPanel);
				}

				picXP = savePicXP;
			}
			// A '*' on top at this point means there is nothing left to show, which is reported as
			// false.
			if (picGetPanel() == '*') {
				return false; // End
			}
		}
		return true;
	}

	/**
	 * True only while PxINZ or PxCHK runs on behalf of a bookmark, so it tells whether the current
	 * initialization or check comes from a bookmark.
	 */
	public boolean isBookmarkProcessing() {
		return bookmarkProcessing;
	}

	private boolean bookmarkProcessing = false;

	// Version interrogation

	static {
		// Reads the transaction panel lists when the class is loaded, before any instance exists.
		initParameters();
	}
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/36 $";
}
