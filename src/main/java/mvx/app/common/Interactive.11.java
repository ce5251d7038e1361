package mvx.app.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.db.search.IndexReader;
import mvx.runtime.Bookmark;
import mvx.runtime.SearchConcept;
import mvx.util.KQLOG;
import mvx.util.MvxString;

public class Interactive extends MvxCoreFunc {

	protected int picXP = -1;

	public MvxString SEQ = new MvxString(11);
	public MvxString CSSQ = new MvxString(10);
	public int SQ;

	/**
	 * Parameters from QSYS MSG when (RC) is set, returned in the same order
	 */
	List<String> resultParameters = new ArrayList<String>();

	String cachedMainTableName = null;
	String cachedMainTableLanguageConstant = null;

	/**
	 * Number of filters / keys for table name that cached.
	 */
	int numberOfFilters = -1;
	int numberOfKeys = -1;
	SearchConcept[] cachedSearchConcepts = null;
	int R_MAIN_TABLE = 1, R_CONCEPTS = 4, R_MAIN_CONSTANT = 8;

	int viewRefreshed = 0;

	/**
	 * Returns a list of search concepts. Null if none
	 */
	public SearchConcept[] getSearchConcepts() {
		// Check if we have refreshed already
		if (cachedSearchConcepts != null && (viewRefreshed & R_CONCEPTS) != 0)
			return cachedSearchConcepts;

		// Search concept file CSYVIC
		GenericMDB mdb = null;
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
		String mainPref = mainDef.getPrefix();

		// Loop through concept list
		l1: while (mdb.READE("00", mdb.getKey("00", 1))) {
			// Get input data
			String conceptId = mdb.getFieldAsMvxString(mdb.getDefinition().getFieldIndex("LKCONI", lf), lf)
					.toStringRTrim();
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
			if (!list.containsKey(conceptId))
				list.put(conceptId, concept);
			if (KQLOG.isLoggingC(1024))
				KQLOG.C(1024, "Search concept id " + concept.getId() + " name " + concept.getName());
		}

		viewRefreshed |= R_CONCEPTS;
		cachedSearchConcepts = list.values().toArray(new SearchConcept[list.size()]);
		return cachedSearchConcepts;
	}

	/**
	 * Return number of filters in the main table
	 * 
	 * @return number of filters in main table
	 */
	public int getNumberOfFilters() {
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
		if (panelId == ' ')
			return;

		boolean isInSequence = SEQ.lastIndexOf(panelId) != -1;

		if (isInSequence == false) {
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

		picSetStack(0, "**");
		if (bookmark.getIncludeStartPanel() || bookmark.getOption().isBlank()) {
			picSetStack(1, "" + selectedStartPanel + nextMethodForStartPanel);
		}
		SDSP.WWPSEQ.moveLeftPad(SDSPSEQ);

		ensurePanelInSequence(bookmark.getPanel(), SDSP.WWPSEQ);

		if (bookmark.getOption().isBlank()) {
			SEQ.fill('-');
			SEQ.moveLeft(SDSP.WWPSEQ);
			CSSQ.moveLeft(SEQ);

			return true;
		} else {
			// e.g. '5'
			option.move(bookmark.getOption());

			bookmarkProcessing = true;

			PxCHK(selectedStartPanel);

			bookmarkProcessing = false;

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
				int savePicXP = picXP;

				picSetStack(0, "**");
				if (bookmark.getIncludeStartPanel()) {
					picSetStack(1, "" + selectedStartPanel + nextMethodForStartPanel);
				}

				picXP = savePicXP;
			}
			if (picGetPanel() == '*') {
				return false; // End
			}
		}
		return true;
	}

	public boolean isBookmarkProcessing() {
		return bookmarkProcessing;
	}

	private boolean bookmarkProcessing = false;

	// Version interrogation

	static {
		initParameters();
	}
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/36 $";

}
