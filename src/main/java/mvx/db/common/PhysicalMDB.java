/*
 * Gives record-level access (positioning, keyed and sequential reads, existence checks, writes,
 * updates, deletes and locks) to a set of logical files addressed by index lfn, working on the
 * record buffers and definition held by a GenericMDB. A read first fixes the per-LF cursor
 * (position, positionKey, scan string), then READx or CHAINx tries the per-LF VirtualSet and
 * otherwise hands this object to the session transactor, while performRead and executeRead fetch
 * rows through the smart cache or a DAL select subtask. The current* fields keep the parameters of
 * the last task so that the transactor, which gets this object, can read them back through the
 * getters and performRead. executeTransaction turns transaction cache entries into DAL update
 * subtasks and keeps the smart cache in step with which writes succeeded. init must run first,
 * since it sizes every per-LF array the other methods index by lfn.
 */
package mvx.db.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mvx.app.common.MvxEnv;
import mvx.app.common.MvxLang;
import mvx.db.dal.DALException;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DALTask;
import mvx.db.dal.IResultSetDef;
import mvx.db.dal.ResultSetDef;
import mvx.db.search.IndexUpdater;
import mvx.dsp.common.ISETxxWHERE;
import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.util.DBString;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class PhysicalMDB implements IDB, ITransactionDataProvider {

	/**
	 * READ and READ_LOCK turn this into milliseconds (seconds * 1000) and keep sleeping, resetting
	 * to the start and reading again while it is positive and nothing is found; zero means a
	 * single attempt.
	 */
	protected int[] delay = null; // Delay in seconds per LF when a read finds nothing

	// LF attributes
	protected MvxRecord[] records;
	/**
	 * Indexed by lfn; its length sets the size of every per-LF array in init and the range
	 * UNLOCK() walks.
	 */
	protected String[] lfnames;
	/**
	 * Maps an lfn to the slot in records that holds that LF's buffer, as used by
	 * setRecordBufferData.
	 */
	protected int[] posMap;

	// LF position
	protected int[] position;

	/**
	 * Trimmed key the next read continues from; null with position 1 or 3 means the start or end
	 * of the file, and READx refuses to read past those ends.
	 */
	protected MvxRecord[] positionKey;
	
	/**
	 * LF 0 key of the last record read with a lock, set by setPositions; UPDAT and DELET without a
	 * match key need it and clear it after use.
	 */
	protected MvxRecord[] lastMasterKey0; // Last read with lock

    /**
     * Field names and selected values of the field selection used by the last database read in
     * READx; a VirtualSet row is reused only when the new read uses the same selection.
     */
    String lastSelectedFields;
    String lastSelectedValues;

	// SCAN

	protected ISETxxWHERE scanprovider = null;
	/**
	 * Per-LF scan condition built by SETLL_SCAN, SETGT_SCAN and setSelection; its append position
	 * marks where the next condition is added.
	 */
	protected MvxString[] scanWhere;
	/**
	 * When true and scanWhere holds text, READx sends the condition and switches to the scan
	 * variant of the task (opcode + 4).
	 */
	protected boolean[] scanOn;

	// LF-level read optimization (virtual set)
	protected VirtualSet[] vs;
	/**
	 * Set to 1 by the *_OPEN positioning calls and passed to the select subtask; clearVS, CHAINx
	 * and locked reads set it back to 0.
	 */
	protected int[] openRes = null;
	protected FieldSelection fieldSelection = null;
	/**
	 * Result set layout for a field selection, built in performRead and applied to the select in
	 * executeReadImpl; null means full records.
	 */
	protected IResultSetDef rsDef = null;

	protected GenericMDB genMDB = null;

	// DAL
	private DALTask dalTask = new DALTask();

	// Current (last) task parameters

	protected int currentTask;
	/**
	 * The current* fields describe the last task; they are set before the transactor is called so
	 * that performRead, positionImpossible and the getters see the same request.
	 */
	protected int currentLFn;
	protected MvxRecord currentMatchKey;
	protected MvxRecord currentPosKey;
	protected boolean currentLockState;
	protected int currentRSSize;
	protected String currentScan;
	protected int currentPos;
	protected byte[][] currentRS;
	/**
	 * True when executeRead served the last read from the smart cache without reaching the
	 * database.
	 */
	private boolean lastReadCached;

    protected boolean oqfMode = false;
    /**
     * Once setTable has flagged this, executeReadImpl always selects from the table and never from
     * the view.
     */
    protected boolean tableModified = false; // only dynamically set new table
	protected static boolean useViewName;

	static {
		// Read once per class load; the parameter defaults to 1, so views are used unless it is
		// set to 0.
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		useViewName = mdir.getParameterIntSilent("db.con.useviewname", 1) != 0;
	}

	@Override
	public void init(GenericMDB generic, String[] names, int[] pos, MvxRecord[] rec) {

		lfnames = names;
		posMap = pos;
		records = rec;
		genMDB = generic;

		if (delay == null || delay.length != names.length) {
			// Create new arrays with the given names array size

			delay = new int[names.length];
			openRes = new int[names.length];
			position = new int[lfnames.length];
			vs = new VirtualSet[lfnames.length];
			scanWhere = new MvxString[lfnames.length];
			scanOn = new boolean[lfnames.length];
			positionKey = new MvxRecord[lfnames.length];
			lastMasterKey0 = new MvxRecord[lfnames.length];

		} else {
			// Reuse old arrays and reset their content

			for (int i = 0; i < names.length; i++) {
				delay[i] = 0;
				openRes[i] = 0;
				vs[i] = null;
				scanWhere[i] = null;
				scanOn[i] = false;
				positionKey[i] = null;
				lastMasterKey0[i] = null;
			}
		}

		// Set LF position

		for (int i = 0; i < names.length; i++)
			position[i] = 1;

	}

	@Override
    public String getMDBName() {
		return genMDB.mdbName;
	}

	@Override
	public GenericMDB getMDB() {
		return genMDB;
	}

	@Override
	public String getFieldSelectionScan() {
		// Returns null when the last read had no field selection.
		return (fieldSelection == null? null: fieldSelection.getSelectedValues());
	}
	
	@Override
	public GenericDef getDef() {
		return genMDB.getDefinition();
	}

	@Override
	public MvxRecord getPosKey() {
		return currentPosKey;
	}

	@Override
	public String getScan() {
		return currentScan;
	}

	@Override
	public int getTask() {
		return currentTask;
	}

	@Override
	public int getPos() {
		return currentPos;
	}

	@Override
	public boolean lastReadCached() {
		return lastReadCached;
	}

	@Override
	public MvxEnv.ColumnAggregator COLUMN_AGGREGATE(int lfn, String column, MvxRecord key) {
		GenericDef def = getDef();
		
		int colIndex = def.getFieldIndex(column, lfn);
		
		// An unknown column name is reported instead of sending a bad column index to the DAL.
		if (colIndex == -1) {
			throw new RuntimeException(FNDMessage.FND0026(column, getTable(currentLFn)));
		}

		String file = genMDB.session.getTableWithSchema(getTable(currentLFn), def.isMultipleRF());
		// Aggregates run straight against the database, so a file with pending transaction
		// changes, a join or a multiple-RF definition is rejected because the result would not
		// show those rows correctly.
		if (genMDB.session.transactor.fileInTransaction(file)) {
			throw new RuntimeException(FNDMessage.FND0135(file));
		}
		if (def.isJoinFile(lfn)) {
			throw new RuntimeException(FNDMessage.FND0136(file, "JOIN"));
		}
		if (def.isMultipleRF()) {
			throw new RuntimeException(FNDMessage.FND0136(file, "MOP"));
		}

		boolean numeric = def.getFieldType(colIndex, lfn) == 1;

		currentRS = null;
		
		int fieldType = def.getFieldType(colIndex, lfn);
		int fieldLength = def.getFieldLength(colIndex, lfn);
		int fieldNrOfDec = def.getFieldNrOfDecimals(colIndex, lfn);
		// min, max, count, sum
		int[] type = numeric ? new int[] { fieldType, fieldType, 1, 1 }
				: new int[] { fieldType, fieldType, 1 };
		// min, max, count, sum
		int[] length = numeric ? new int[] { fieldLength, fieldLength, 15, 18 } : new int[] {
				fieldLength, fieldLength, 15 };
		// min, max, count, sum
		int[] nrDec = numeric ? new int[] { fieldNrOfDec, fieldNrOfDec, 0, fieldNrOfDec } : new int[] {
				fieldNrOfDec, fieldNrOfDec, 0 };

		dalTask.clear();
		dalTask.setGlobalData(genMDB.session.sessionID, genMDB.session.sessionName, null, 0);
		dalTask.addSelectSubTask(1010, genMDB.mdbName, def, file, key, null, lfn,
				0, 1, null, false, 0,0);
		dalTask.getCurrentTask().setColIndex(colIndex);
		dalTask.getCurrentTask().setRSDef(new ResultSetDef(type, length, nrDec));
        if (genMDB.session.transactor.taskManager.exec(dalTask)) {
            dalTask.reset();
            currentRS = dalTask.getNextTask().getResultData(); // Column aggregate has only one subtask
        }

		MvxEnv.ColumnAggregator result = null;
		
		// The result row is read field by field in the order min, max, count, sum, matching the
		// layout set above.
		if (currentRS != null && currentRS[0] != null) {
			int fieldLen = def.getFieldLength(colIndex, lfn);
			int numDec = def.getFieldNrOfDecimals(colIndex, lfn);
			
			MvxRecord rec = new MvxRecord(currentRS[0]);
		    rec.reset();
		    if (numeric) {
		    	double min = rec.getDouble(fieldLen, numDec);
		    	double max = rec.getDouble(fieldLen, numDec);
		    	long count = rec.getLong(15);
		    	double sum = rec.getDouble(18, numDec);
		    	double avg = sum/count;
		    	result = new MvxEnv.ColumnAggregator(min, max, count, sum, avg);
		    } else {
		    	MvxString min = new MvxString(fieldLen);
		    	rec.getString(min);
		    	MvxString max = new MvxString(fieldLen);
		    	rec.getString(max);
		    	long count = rec.getLong(15);
		    	result = new MvxEnv.ColumnAggregator(min.toString(), max.toString(), count);
		    }
		}
		
		return result;
	}

	@Override
	public boolean positionImpossible() {

		if (currentTask >= 1001 && currentTask <= 1008) {
			byte[] tmpKey = (currentMatchKey == null ? null : currentMatchKey.trim());
			byte[] tmpPos = (currentPosKey == null ? null : currentPosKey.trim());

			GenericDef def = getDef();
			int cmp = GenericDef.compTwoKeys(tmpPos, tmpKey, currentLFn, def);

			if ((cmp > 0) && ((currentTask == 1001) || (currentTask == 1002) || (currentTask == 1005) || (currentTask == 1006))
				|| (cmp < 0) && ((currentTask == 1003) || (currentTask == 1004) || (currentTask == 1007) || (currentTask == 1008))) {
					return true;
			}

			int nrOfKeyVals = (tmpKey == null ? 0 : def.getNrOfKeyFields(tmpKey.length, currentLFn));
			int nrOfPosVals = (tmpPos == null ? 0 : def.getNrOfKeyFields(tmpPos.length, currentLFn));

			// With equal keys of the same field count, a forward READE that is already after the
			// key (pos 3) or a backward REDPE before it (pos 1) has nothing left to read.
			if (cmp == 0 &&
				nrOfPosVals == nrOfKeyVals &&
				(currentPos == 3 && (currentTask == 1002 || currentTask == 1006)
				 || currentPos == 1 && (currentTask == 1004 || currentTask == 1008)
				 || currentTask == 2))
				return true;
		}

		return false;
	}

	/**
	 * Reused for every smart cache hit, so the array returned for one hit is overwritten by the
	 * next one.
	 */
	private byte[][] oneRowRs = new byte[1][];
	/**
	 * Builds one DAL select subtask from the current* fields and runs it; returns the result rows
	 * or null when the task manager reports failure.
	 */
	protected byte[][] executeReadImpl(GenericDef def, String file, int rsSize, int lap) {
		byte[][] rs = null;
		
		dalTask.clear();
		dalTask.setGlobalData(genMDB.session.sessionID, genMDB.session.sessionName, null, 0);
		String view = file;
		// On database type 0 an unjoined select/omit LF is read through its view with schema,
		// unless the table was replaced through setTable or view use is turned off.
		if (        useViewName && !tableModified && DALProperties.getDBType() == 0
				&& !def.isJoinFile(currentLFn) && def.isSelectOmit(currentLFn)) {
			view = genMDB.session.getViewWithSchema(getTable(currentLFn), lfnames[currentLFn], def.isMultipleRF());
		}
		String totSel = mergeSelections(currentScan, fieldSelection);
		dalTask.addSelectSubTask(
				currentTask, 
				genMDB.mdbName,
				def,
				view,
				currentMatchKey, 
				currentPosKey, 
				currentLFn, 
				currentPos, 
				rsSize, 
				totSel,
				currentLockState, 
				openRes[currentLFn], 
				genMDB.getOpen(currentLFn));
		
		if (rsDef != null) {
			dalTask.getCurrentTask().setRSDef(rsDef);
		}
		
		// Multiple-RF and join definitions carry inner table names that must also be
		// schema-qualified; for a join with one RF the names come from the definition and their
		// count replaces rfs.
		int rfs = def.getNrOfRFs();
		// Qualify the inner tables of multi-RF and join definitions with the schema
		if (rfs > 1 || def.isJoinFile(currentLFn)) {
			dalTask.reset();
			DALSubTask subTask = dalTask.getNextTask();
			String[] tabs = null;
			if (rfs == 1) {
				tabs = def.getJoinTablesEx(currentLFn);
				rfs = tabs.length;
			}
			for (int i = 0; i < rfs; i++) {
				String innerTable = tabs == null ? subTask.getInnerTable(i) : tabs[i];
				subTask.setInnerTable(i, genMDB.session.getTableWithSchema(innerTable, false));
			}
		}
		
        if (genMDB.session.transactor.taskManager.exec(dalTask)) {
            dalTask.reset();
            rs = dalTask.getNextTask().getResultData(); // Select has only one subtask
        }
		
		return rs;
	}
	
	/**
	 * Wraps executeReadImpl with the session smart cache; only plain unlocked reads qualify (no
	 * pending changes on the file, no scan, no field selection, no sort option, no open result, no
	 * join, and a position that can still match).
	 */
	private byte[][] executeRead(String file, int rsSize, int lap) {
		boolean smartCache = false;
		byte[] cachedRecord = null;
		
		lastReadCached = false;
		GenericDef def = getDef();
		
		if (        Transactor.isSmartCacheEnabled()
				&& !genMDB.session.transactor.fileInTransaction(file)
				&&  genMDB.smartCached()
				&&  currentScan == null
				&&  fieldSelection == null
				&& !genMDB.sortOpt
				&&  genMDB.getOpen(currentLFn) == 0
				&& !def.isJoinFile(currentLFn)
				&& !positionImpossible()) {
			smartCache = true;
		}
		
		byte[] mKey = null;
		byte[] pKey = null;
		String lfName = null;
		boolean forward = true;

		if (smartCache) {
			if (currentMatchKey != null) 
				mKey = currentMatchKey.trim();
			if (currentPosKey != null)
				pKey = currentPosKey.trim();
			lfName = genMDB.getLFName(currentLFn);
			forward = genMDB.session.transactor.isForward(currentTask);
			
			// A cached record of length 0 stands for a cached "no row", so it returns null without
			// a database call.
			if (!currentLockState) { // locked reads always go to the database
				cachedRecord = genMDB.session.transactor.getSmartCacheRecord(def, file, lfName, currentLFn, mKey, pKey, forward, currentPos);
				if (cachedRecord != null) {
					MvxJob.currentMvxJob().addToCurrentStatus(" [CACHED]");
					lastReadCached = true;
					if (cachedRecord.length == 0)
						return null;
					oneRowRs[0] = cachedRecord;
					return oneRowRs;
				}
			}
		}
		
		byte[][] rs = executeReadImpl(def, file, rsSize, lap);
		
		if (smartCache) {
			// Stores the first fetched row, or null when nothing was found, under the same keys,
			// direction and position used for the lookup.
			genMDB.session.transactor.setSmartCacheRecord(def, file, lfName, currentLFn, rs == null? null : rs[0], mKey, pKey, forward, currentPos);
		}

		return rs;
	}
	
	/**
	 * Combines field selection values and a scan condition into one selection string, joined by
	 * "\t&\t"; the scan text is converted with Expression only when both are present. Example:
	 * values "S" and scan "C" give "S\t&\t" plus the converted "C"; scan alone is passed
	 * unchanged; neither gives null.
	 */
	public String mergeSelections(String scan, FieldSelection sel) {
		String result;
		
		if (sel != null && scan != null) {
			result = sel.getSelectedValues() + "\t&\t" + Expression.convertScanExpression(scan);
		} else if (sel == null && scan != null) {
			result = scan;
		} else if (sel != null && scan == null) {
			result = sel.getSelectedValues();
		} else {
			result = null;
		}
		
		return result;
	}
	
	@Override
	public byte[][] performRead() {
		int rsSize = currentRSSize;
		int nrOfRecs;
		int lap = 1;
		byte[] lastRecord;
		byte[] keyn = null;
		GenericDef def = getDef();
		
		String file = genMDB.session.getTableWithSchema(getTable(currentLFn), def.isMultipleRF());

        rsDef = null;
        if (fieldSelection != null) {
            // With a field selection the database returns only the selected fields, and
            // extractRecord expands each row back to the full record layout before the cache
            // contents are applied.
            rsDef = createResultDef(fieldSelection, currentLFn);
        }
        
        nrOfRecs = 0;
		while (true) {
			if (lap > 1 && KQLOG.isLoggingC(8))
				KQLOG.C("ResultSet filter consumed " + nrOfRecs + " record(s), fetching more from the database... " + MvxJob.sidToString(genMDB.session.sessionID));
			
			currentRS = executeRead(file, rsSize, lap);
			nrOfRecs = nrOfRecordsInResult(currentRS);
			
            if (nrOfRecs > 0 && rsDef != null) {
                for (int i = 0; i < nrOfRecs; i++) {
                    currentRS[i] = extractRecord(currentRS[i], rsDef, currentLFn);
                }
            }
			
			if (nrOfRecs > 0)
				lastRecord = currentRS[nrOfRecs-1];
			else 
				lastRecord = null;

			// Applies cache contents; a null result means the read has to continue past the fetched records
			currentRS = genMDB.session.transactor.applyCacheContents(genMDB, def, currentRS, currentTask, file, currentLFn, currentPos, currentMatchKey, currentPosKey, currentScan, fieldSelection != null? fieldSelection.getSelectedValues() : null);
			
			if (currentRS == null) {
				if (lap == 1) {
					// getREADE sets rsSize to -1; it gets an empty one-slot result and no
					// continuation.
					if (rsSize == -1) { // ReadE
						if (KQLOG.isLoggingC(8))
							KQLOG.C("Nr of records in ResultSet (after applying transaction buffer changes): 0 " + MvxJob.sidToString(genMDB.session.sessionID));
						
						return new byte[1][];
					}
					
					// A partial position key cannot be continued from, so a zeroed buffer of full
					// key length is created and becomes the position key.
					if (currentPosKey != null && def.isFullKey(currentPosKey.trim(), currentLFn))
						keyn = currentPosKey.trim();
					else {
						keyn = new byte[def.getFullKeyLength(currentLFn)];
						currentPosKey = new MvxRecord(keyn);
					}

					currentPos = genMDB.session.transactor.isForward(currentTask) ? 
								/*FORWARD*/  3 : 
									/*BACKWARD*/  1;

					if (currentTask == 1000 || currentTask == 1009) {
						currentTask = 1002;
					}

					// Set rsSize to 32 for shifts 
					if (rsSize == 1)
						rsSize = 32;
				}
				// Continue from the key of the last fetched record
				def.getUniqueKeyFromRec(lastRecord, currentLFn, keyn);
				
			} else {
				break;
			}
			
			lap++;
		}

		int nrOfAdaptRecs = nrOfRecordsInResult(currentRS);
		if (nrOfRecs != nrOfAdaptRecs && KQLOG.isLoggingC(8))
			KQLOG.C("Nr of records in ResultSet (after applying transaction buffer changes): " + nrOfAdaptRecs + " " + MvxJob.sidToString(genMDB.session.sessionID));
				
		return currentRS;
	}

	// ITransactionDataProvider

	@Override
	public boolean executeTransaction(List<TransactionCache.Entry> entries, boolean autoCommit) {
		return _executeTransaction(dalTask, genMDB.session, entries, autoCommit);
	}

	/**
	 * Sends all transaction cache entries to the database in one DAL task. Action 0 becomes a
	 * write (2002) of the record, action 1 an update (2000) of key0 with record and selection, and
	 * actions 2 and 3 keep task 2003 with key0, or with the entry's lfn and keyn; other actions
	 * get task 0. Each of actions 0 to 3 is also added to the smart cache before the task runs.
	 */
	private static boolean _executeTransaction(DALTask dalTask, MvxSession session, List<TransactionCache.Entry> entries, boolean autoCommit) {
		boolean checkWriteChk = true;
		
		dalTask.clear();
		// The last argument is 3 when the caller commits here and 0 for auto-commit, paired with
		// the extra 4000 subtask added below.
		dalTask.setGlobalData(session.sessionID, session.sessionName, null, autoCommit ? 0 : 3);
		
		for (TransactionCache.Entry entry : entries) {
			int eTask = 2003;
			int eLfn = 0;
			MvxRecord eKey = null;
			MvxRecord eRec = null;
			byte[] eSel = null;
			
			switch (entry.action) {
			case 0:
				eTask = 2002;
				eRec = new MvxRecord(entry.record);
				checkWriteChk = true;
				session.transactor.addSmartCacheEntry(entry);
				break;
			case 1:
				eTask = 2000;
				eKey  = new MvxRecord(entry.key0);
				eRec  = new MvxRecord(entry.record);
				eSel  = entry.selection;
				session.transactor.addSmartCacheEntry(entry);
				break;
			case 2:
				eKey  = new MvxRecord(entry.key0);
				session.transactor.addSmartCacheEntry(entry);
				break;
			case 3:
				eLfn = entry.lfn;
				eKey  = new MvxRecord(entry.keyn);
				session.transactor.addSmartCacheEntry(entry);
				break;
			default:
				eTask = 0;
				break;
			}
			
			dalTask.addUpdateSubTask(
					eTask, 
					entry.mdb, 
					entry.def,
					entry.file,
					eLfn, 
					eKey,
					null,
					eRec,
					eSel,
					0,
					session.transactor.currentUser);
		}
		
		if (!autoCommit) {
			// Adds the commit subtask after all entry subtasks and marks the database modified for
			// the transactor.
			dalTask.addNoQuerySubTask(4000, null, null, null, 0, 0);
			session.transactor.setDBModified();
		}
		
		try {
			session.transactor.taskManager.exec(dalTask);
			
			if (checkWriteChk) {
				dalTask.reset();
				DALSubTask st = null;
				int ix = 0;
			
				// removes all smartcache writes that did not succeed
				while ((st = dalTask.getNextTask()) != null) {
					// Subtasks are walked in the same order as entries, so index ix finds the
					// entry whose write failed and its smart cache entry is removed again.
					if (st.getAccessType() == 2002 && !st.isOk()) {
						TransactionCache.Entry entry = entries.get(ix);
						session.transactor.removeSmartCacheEntry(entry);
					}
					ix++;
				}
			}
			
			dalTask.reset();
			DALSubTask subTask = dalTask.getNextTask();
			// The first subtask's message and status become the outcome of the whole flush.
			session.transactor.setLatestAccessMessage(subTask.getMessage());
			
			// A failure of the search index update is logged only, so it never changes the result
			// of the database flush.
			try {
				IndexUpdater.getInstance().addTask(dalTask);
			} catch (Throwable t) {
				KQLOG.EX("Failed to update index", t);
				KQLOG.E(t.toString());
			}
			
			return subTask.isOk();
		} catch (DALException e) {
			failure(e, entries.get(e.getSubTaskIndex()));
			return false;
		}
	}
	
	/**
	 * Always throws a RuntimeException with FND0016, whose text names the operation, file, LF and
	 * key of the failing entry (or says the failure was during commit) followed by the stack trace
	 * and the DAL dump info.
	 */
	private static void failure(DALException e, TransactionCache.Entry entry) {
		String msg = null;
		if (entry != null) {
			msg = " during cache flush (" + TransactionCache.op[entry.action] + " " + entry.file + entry.def.getLFName(entry.lfn) + " " + entry.def.getKeyString(entry.lfn, entry.keyn) + ")";
		} else {
			msg = " (during commit)";
		}
		
		StringWriter swDump = new StringWriter();
		PrintWriter pwDump = new PrintWriter(swDump);
		e.printStackTrace(pwDump);
		msg = msg + ": " + swDump.toString() + ":" + e.getDumpInfo();
		throw new RuntimeException(FNDMessage.FND0016(msg));
	}
	
	/**
	 * Sets the position of a FILE object to the start
	 */
	@Override
	public void SETLL(int lfn) {
		// Position 1 with no key means the start of the file; clearing the VirtualSet and scan
		// makes the next read go to the database.
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.
		
		position[lfn] = 1;
		positionKey[lfn] = null;
		clearVS(lfn);
		scanOn[lfn] = false;
		scanWhere[lfn] = null;
	}

	/** SETLL combined with open file */
	@Override
	public void SETLL_OPEN(int lfn) {
		// The *_OPEN variants set openRes after positioning because SETLL and SETGT call clearVS,
		// which resets it to 0.
		SETLL_OPEN(lfn, null);
	}

	@Override
    public void SETLL_OPEN(int lfn, MvxRecord startKey) {
		SETLL(lfn, startKey);
		openRes[lfn] = 1;
    }

	@Override
    public void SETGT_OPEN(int lfn) {
		SETGT(lfn);
		openRes[lfn] = 1;
    }

	/** SETGT combined with open file */
	@Override
    public void SETGT_OPEN(int lfn, MvxRecord startKey) {
		SETGT(lfn, startKey);
		openRes[lfn] = 1;
    }

	/** SETGT_SCAN combined with open file */
	@Override
    public void SETGT_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey) {
		SETGT_SCAN(lf, lfn, startMatchKey);
		openRes[lfn] = 1;
    }

	/** SETLL_SCAN combined with open file */
	@Override
    public void SETLL_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey) {
    	SETLL_SCAN(lf, lfn, startMatchKey);
		openRes[lfn] = 1;
    }

	@Override
	public void SETGT(int lfn) {
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.

		// Position 3 with no key means the end of the file: READx then refuses forward reads and
		// lets backward reads start from the last record.
		position[lfn] = 3;
		positionKey[lfn] = null;
		clearVS(lfn);
		scanOn[lfn] = false;
		scanWhere[lfn] = null;
	}

	@Override
	public void SETLL(int lfn, MvxRecord startKey) {
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.

		position[lfn] = 1;
		positionKey[lfn] = (startKey == null ? null : startKey.cloneTrim());
		clearVS(lfn);
		scanOn[lfn] = false;
		scanWhere[lfn] = null;
	}

	@Override
	public void SETGT(int lfn, MvxRecord startKey) {
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.

		position[lfn] = 3;
		positionKey[lfn] = (startKey == null ? null : startKey.cloneTrim());
		clearVS(lfn);
		scanOn[lfn] = false;
		scanWhere[lfn] = null;
	}

	@Override
	public void SETLL_SCAN(String lf, int lfn, MvxRecord startMatchKey) {
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1. 

		SETLL(lfn, startMatchKey); // sets position - VS - clears scan vars

		if(scanprovider != null) {
			MvxString rs = scanprovider.getWHERE(genMDB.mdbName, lf);
			if (rs != null) {
				scanWhere[lfn] = rs;

				int len = rs.toStringRTrim().length(); 
				scanWhere[lfn].setAppendPos(len);
				scanOn[lfn] = true;
			}
		}
	}


	@Override
	public void setSelection(int lfn, String selection) {
		
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.
		if (selection == null) {
			scanWhere[lfn] = null;
			scanOn[lfn] = false;
			return;
		}
		
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.
		if (scanWhere[lfn] == null)
			scanWhere[lfn] = new MvxString(200);
		
		int appos = scanWhere[lfn].getAppendPos();
		
		if (scanWhere[lfn].length < appos + selection.length() + 1) {
			MvxString newMvxString = new MvxString(Math.max(scanWhere[lfn].length + 200, appos + selection.length() + 1));
			newMvxString.moveLeftPad(scanWhere[lfn]);
			scanWhere[lfn] = new MvxString(newMvxString.length);
			scanWhere[lfn].moveLeftPad(newMvxString);
			// The copy is made through a new MvxString, so the append position is set again to
			// keep the existing text.
			scanWhere[lfn].setAppendPos(appos);
		}
		if (scanOn[lfn]) {
			if (scanWhere[lfn] != null && scanWhere[lfn].getAppendPos() > 0 && scanWhere[lfn].charAt(scanWhere[lfn].getAppendPos()-1) != '\t')
				scanWhere[lfn].append('\t'); 
		} else {
			scanOn[lfn] = true;
		}
		
		scanWhere[lfn].append(selection);
	}
	
	@Override
	public void SETGT_SCAN(String lf, int lfn, MvxRecord startMatchKey) {
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.

		SETGT(lfn, startMatchKey); // sets position - VS - clears scan vars

		if(scanprovider != null) {
			MvxString rs = scanprovider.getWHERE(genMDB.mdbName, lf);
			if (rs != null) {
				scanWhere[lfn] = rs;

				int len = rs.toStringRTrim().length();
				scanWhere[lfn].setAppendPos(len);
				scanOn[lfn] = true;
			}
		}        
	}

	@Override
	public boolean CHAIN(int lfn, MvxRecord matchKey) {
		return CHAINx(lfn, matchKey, false, null);
	}

	@Override
	public boolean CHAIN(int lfn, MvxRecord matchKey, FieldSelection fs) {
		return CHAINx(lfn, matchKey, false, fs);
	}

	@Override
	public boolean CHAIN_LOCK(int lfn, MvxRecord matchKey) {
		return CHAINx(lfn, matchKey, true, null);
	}
	
	/**
	 * Set only for the duration of a TRY_* call; it makes CHAINx and READx call try_read_lock and
	 * store the status returned here.
	 */
	protected boolean tryLock = false;
	protected int tryLockStatus;
	
	@Override
	public int TRY_CHAIN_LOCK(int lfn, MvxRecord matchKey) {
		tryLock = true;
		CHAINx(lfn, matchKey, true, null);
		tryLock = false;
		return tryLockStatus;
	}

	@Override
	public boolean READ(int lfn) {
        return READ(lfn, null);
	}

	@Override
	public boolean READ(int lfn, FieldSelection fs) {
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.

		boolean tmp = READx(lfn, null, 1001, 3, false, true, fs);

		// With an override delay set, a miss is retried from the start of the file after sleeping;
		// an interrupt ends the loop and returns the miss.
		int sleepTime = delay[lfn] * 1000;

		while (((sleepTime > 0) && (!tmp))) {
			SETLL(lfn);

			try {
				if (MvxJob.STAT)
					MvxJob.currentMvxJob().setStatus("DLY", "SLEEP (OVRLDY) "+sleepTime+" ms.");
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				return tmp;
			} finally {
				if (MvxJob.STAT)
					MvxJob.currentMvxJob().resetStatus();
			}

			tmp = READx(lfn, null, 1001, 3, false, true, fs);  //readNext = forward
		}
		return tmp;
	}

	@Override
	public boolean READP(int lfn) {
		// Reads the previous record (task 1003, position 1 before the current key).
		return READx(lfn, null, 1003, 1, false, false, null); //readNext = backward
	}

	@Override
	public boolean READP(int lfn, FieldSelection fieldSelection) {
		return READx(lfn, null, 1003, 1, false, false, fieldSelection); //readNext = backward
	}
	
	@Override
	public boolean READE(int lfn, MvxRecord matchKey, FieldSelection fieldSelection) {
		// Reads the next record whose key equals matchKey (task 1002).
		return READx(lfn, matchKey, 1002, 3, false, true, fieldSelection); //readNext = forward
	}

	@Override
	public boolean READE(int lfn, MvxRecord matchKey) {
		return READx(lfn, matchKey, 1002, 3, false, true, null); //readNext = forward
	}

	@Override
	public boolean REDPE(int lfn, MvxRecord matchKey, FieldSelection fieldSelection) {
		// Reads the previous record whose key equals matchKey (task 1004).
		return READx(lfn, matchKey, 1004, 1, false, false, fieldSelection); //readNext = backward
	}

	@Override
	public boolean REDPE(int lfn, MvxRecord matchKey) {
		return READx(lfn, matchKey, 1004, 1, false, false, null); //readNext = backward
	}

	@Override
	public boolean READ_LOCK(int lfn) {
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.

		boolean tmp = READx(lfn, null, 1001, 3, true, true, null);
		
		int sleepTime = delay[lfn] * 1000;

		while (((sleepTime > 0) && (!tmp))) {
			SETLL(lfn);

			try {
				if (MvxJob.STAT)
					MvxJob.currentMvxJob().setStatus("DLY", "SLEEP (OVRDLY) "+sleepTime+" ms.");

				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				return tmp;
			} finally {
				if (MvxJob.STAT)
					MvxJob.currentMvxJob().resetStatus();
			}

			tmp = READx(lfn, null, 1001, 3, true, true, null);		  
		}
		return tmp;
	}

	@Override
	public int TRY_READ_LOCK(int lfn) {
		tryLock = true;
		READ_LOCK(lfn);
		tryLock = false;
		return tryLockStatus;
	}

	@Override
	public boolean READP_LOCK(int lfn) {
		return READx(lfn, null, 1003, 1, true, false, null); // readNext = backward
	}

	@Override
	public int TRY_READP_LOCK(int lfn) {
		tryLock = true;
		READx(lfn, null, 1003, 1, true, false, null); // readNext = backward
		tryLock = false;
		return tryLockStatus;
	}

	@Override
	public boolean READE_LOCK(int lfn, MvxRecord matchKey) {
		return READx(lfn, matchKey, 1002, 3, true, true, null); // readNext = forward
	}

	@Override
	public int TRY_READE_LOCK(int lfn, MvxRecord matchKey) {
		tryLock = true;
		READx(lfn, matchKey, 1002, 3, true, true, null); // readNext = forward
		tryLock = false;
		return tryLockStatus;
	}

	@Override
	public boolean REDPE_LOCK(int lfn, MvxRecord matchKey) {
		return READx(lfn, matchKey, 1004, 1, true, false, null); // readNext = backward
	}

	@Override
	public int TRY_REDPE_LOCK(int lfn, MvxRecord matchKey) {
		tryLock = true;
		READx(lfn, matchKey, 1004, 1, true, false, null); // readNext = backward
		tryLock = false;
		return tryLockStatus;
	}

	@Override
	public boolean UPDAT(int lfn) {
		return UPDAT(lfn, null);
	}

	@Override
	public boolean UPDAT(int lfn, MvxRecord matchKey) {
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.
		
		boolean ok = false;
		
		if (matchKey == null) {
			if (lastMasterKey0[lfn] == null)
				throw new RuntimeException(FNDMessage.FND0027());
	
			byte[] newKey = genMDB.getUniqueKeyForLf(0).trim();
			byte[] oldKey = lastMasterKey0[lfn].trim();
			// Either a byte-identical key or one that compTwoKeys rates equal counts as unchanged.
			if (Arrays.equals(newKey, oldKey) || GenericDef.compTwoKeys(newKey, oldKey, 0, getDef()) == 0) {
				MvxRecord rec = genMDB.getContentsEx(lfn);
				byte[] cntrl = null;
				try {
				    cntrl = genMDB.getParsedControl(lfn, rec);
				    if (cntrl != null) {
				    	int lmtsIndex = getDef().getLMTSIndex();
				    	if (lmtsIndex != -1) {
                            MvxLang.setLongToBytes(rec.trim(), getDef().getFieldOffset(lmtsIndex,0), System.currentTimeMillis(), 18);
                            cntrl[lmtsIndex] = 3;
				    	}
				    }
				    ok = genMDB.session.transactor.update(this, getTable(lfn), lfn, lastMasterKey0[lfn].trim(), rec.trim(), cntrl, false);
				} finally {
					if (cntrl != null) {
						Arrays.fill(cntrl, (byte) 0);
					}
				}
				lastMasterKey0[lfn] = null;
			} else {
				// The primary key changed: write the new record and delete the old one
				if (KQLOG.isLoggingC(56))
					KQLOG.C(56, "*** UPDAT with new key -> WRITE + DELET ***");
				// WRITE throws on failure, so DELET is reached only after the new record exists;
				// otherwise false is returned.
				if (WRITE(lfn, true)) {
					return DELET(lfn);
				}
			}
		} else {
			byte[] rec = genMDB.getContentsEx(lfn).trim();
			int lmtsIndex = getDef().getLMTSIndex();
			if (lmtsIndex != -1) {
                MvxLang.setLongToBytes(rec, getDef().getFieldOffset(lmtsIndex,0), System.currentTimeMillis(), 18);
			}
			ok = genMDB.session.transactor.update(this, getTable(lfn), lfn,  matchKey.trim(), rec, null, true);
		}
		
		return ok;
	}

	@Override
	public boolean EXISTSLL(int lfn, MvxRecord matchKey) {
		return EXISTSx(lfn, matchKey, 1); 
	}

	@Override
	public boolean EXISTSGT(int lfn, MvxRecord matchKey) {
		return EXISTSx(lfn, matchKey, 3); 
	}

	@Override
	public boolean EXISTS(int lfn, MvxRecord matchKey) {
		return EXISTSx(lfn, matchKey, 2); 
	}

	/**
	 * Tests whether a record with matchKey exists through the transactor (task 1009) and, found or
	 * not, places the LF at pos with matchKey as position key: 1 for EXISTSLL, 2 for EXISTS, 3 for
	 * EXISTSGT.
	 */
	protected boolean EXISTSx(int lfn, MvxRecord matchKey, int pos) {
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1. 
		
		// The current* fields are set before the transactor call because it receives this object
		// and reads the request from it.
		currentLFn = lfn;
		currentTask = 1009;
		currentMatchKey = matchKey;
		currentPosKey = null;
		currentLockState = false;
		currentRSSize = 1;
		currentScan = null;
		currentPos = 0;
		currentRS = null;
		fieldSelection = null;
		boolean found = genMDB.session.transactor.exists(this, getTable(lfn), lfn, (matchKey == null ? null : matchKey.trim()));
		position[lfn] = pos;
		positionKey[lfn] = (matchKey == null ? null : matchKey.cloneTrim());
		clearVS(lfn);
		scanOn[lfn] = false;
		scanWhere[lfn] = null;
		return found;
	}

	@Override
	public boolean WRITE(int lfn) {
		return WRITE(lfn, false);
	}

	/**
	 * Converts a failed WRITE_CHK into a RuntimeException with the transactor's latest access
	 * message, noting when it came from an UPDAT with a new key.
	 */
	protected boolean WRITE(int lfn, boolean updateNewKey) {
		if (!WRITE_CHK(lfn, updateNewKey))	{
			String message = genMDB.session.transactor.getLatestAccessMessage();
			String newKey = (updateNewKey? " (was UPDAT with new key)":"");
			throw new RuntimeException(FNDMessage.FND0028(genMDB.getTableWithLf(lfn)+newKey, message));
		}
		return true;
	}

	@Override
	public boolean WRITE_CHK(int lfn) {
		return WRITE_CHK(lfn, false);
	}

	/**
	 * Locks the LF 0 key of rec, then checks with an unlocked single-row read (task 1009) whether
	 * a record with rec's key on this LF exists.
	 */
	protected boolean blindExists(int lfn, byte[] rec) {
		
		GenericDef def = getDef();
		
		// Lock the master key
		
		byte[] key0 = new byte[def.getFullKeyLength(0)];
		def.getUniqueKeyFromRec(rec, 0, key0);
		genMDB.session.transactor.external_lock(def, getTable(lfn), key0);

		byte[] keyn = new byte[def.getFullKeyLength(lfn)];
		def.getUniqueKeyFromRec(rec, lfn, keyn);

		currentLFn = lfn;
		currentTask = 1009;
		currentMatchKey = new MvxRecord(keyn);
		currentPosKey = null;
		currentLockState = false;
		currentRSSize = 1;
		currentScan = null;
		currentPos = 0;
		currentRS = null;
		fieldSelection = null;
		
		byte[][] rs = performRead();
		
		return (rs != null && rs[0] != null);
	}

	/**
	 * Writes the LF buffer as a new record and returns false instead of throwing when it cannot.
	 * The LMTS field, when defined, gets the current time; for RR definitions the 52 session UUID
	 * bytes go into the TSTM field, except for the new-key write of UPDAT.
	 */
	protected boolean WRITE_CHK(int lfn, boolean updateNewKey) {

		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.
		
		clearVS(lfn);

		byte[] rec = genMDB.getContentsEx(lfn).trim();
	
		if (!updateNewKey && getDef().isRR()) {
			int tstmOffset = getDef().getFieldOffset(getDef().getTSTMIndex(), 0);
			System.arraycopy(genMDB.session.getUUID(), 0, rec, tstmOffset, 52);
		}
		
		int lmtsIndex = getDef().getLMTSIndex();
		if (lmtsIndex != -1)
			MvxLang.setLongToBytes(rec, getDef().getFieldOffset(lmtsIndex,0), System.currentTimeMillis(), 18);
			
		// Inside a transaction the master key is locked and a locked read checks for a duplicate
		// key, since the write is only buffered; a duplicate releases the lock and gives false.
		if (genMDB.session.transactor.transactionInProgress()) {	
			// Inside a transaction: lock the master key and refuse the write if the key already exists
			
			byte[] key0 = new byte[getDef().getFullKeyLength(0)];
			getDef().getUniqueKeyFromRec(rec, 0, key0);
			genMDB.session.transactor.external_lock(getDef(), getTable(lfn), key0);
			
			byte[] keyn = new byte[getDef().getFullKeyLength(lfn)];
			getDef().getUniqueKeyFromRec(rec, lfn, keyn);

			currentLFn = lfn;
			currentTask = 1009;
			currentMatchKey = new MvxRecord(keyn);
			currentPosKey = null;
			currentLockState = true;
			currentRSSize = 1;
			currentScan = null;
			currentPos = 0;
			currentRS = null;
			
			byte[][] rs = performRead();
			boolean exists = (rs != null && rs[0] != null);
			
			if (exists) {
				genMDB.session.transactor.external_unlock();
				return false;
			}
		}
		
		// A new-key write from UPDAT passes lfn -1 to the transactor instead of the LF.
		return genMDB.session.transactor.write(this, getTable(lfn), (updateNewKey? -1 : lfn), rec);
	}

	@Override
	public boolean DELET(int lfn) {
		return DELET(lfn, null);
	}

	@Override
	public boolean DELET(int lfn, MvxRecord matchKey) {
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1. 
		
		boolean ok = false;
		
		clearVS(lfn);
		
		if (matchKey == null) {
			if (lastMasterKey0[lfn] == null)
				throw new RuntimeException(FNDMessage.FND0029());
			
			ok = genMDB.session.transactor.delete(this, getTable(lfn), lfn, lastMasterKey0[lfn].trim(), false);
			lastMasterKey0[lfn] = null;
		} else {
			ok = genMDB.session.transactor.delete(this, getTable(lfn), lfn, matchKey.trim(), true);
		}
		
		return ok;
	}

	@Override
	public void DELET_ALL() {
		if (KQLOG.debF) 
			KQLOG.D("Function not implemented: PhysicalMDB.DELET_ALL");
	}

	@Override
	public void UNLOCK(int lfn) {
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1. 
		genMDB.session.transactor.unlock(this, getTable(lfn), lfn);
	}

	@Override
	public void UNLOCK() {
		// Releases the locks of every LF in lfnames order.
		for (int i = 0; i < lfnames.length; i++) {
			UNLOCK(i);
		}
	}

	/**
	 * Runs a keyed single-row read (task 1000) and, on a hit, copies the record into the LF buffer
	 * and places the LF on it. A miss sets position 0, after which READx returns false until the
	 * LF is positioned again.
	 */
	protected boolean CHAINx(int lfn, MvxRecord matchKey, boolean lock, FieldSelection fs) {

		fieldSelection = fs;

		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.
		
		openRes[lfn] = 0;

		// Save current (last) task parameters
		currentLFn = lfn;
		currentTask = 1000;
		currentMatchKey = matchKey;
		currentPosKey = null;
		currentLockState = lock;
		currentRSSize = 1;
		currentScan = null;
		currentPos = 0;
		currentRS = null;

		byte[][] found;
		if (tryLock) {
			found = genMDB.session.transactor.try_read_lock(this, getTable(lfn), lfn,
					(currentMatchKey == null ? null : currentMatchKey.trim()));
			tryLockStatus = genMDB.session.transactor.getTryLockStatus();
		} else {
			found = genMDB.session.transactor.read(this, getTable(lfn), lfn,
				(currentMatchKey == null ? null : currentMatchKey.trim()), lock);
		}

		if ((found != null) && (found[0] != null)) {
			// put the record in an LF buffer

			setRecordBufferData(found[0], lfn);

			// reset VS
			clearVS(lfn);

			// Set the position of the LF

			setPositions(lfn, lock);

			return true;
		} else {
			position[lfn] = 0;
			positionKey[lfn] = null;
			scanOn[lfn] = false;
			scanWhere[lfn] = null;
			return false;
		}
	}
	
	/**
	 * Reads the next or previous record for task opcode, from the VirtualSet when possible and
	 * otherwise through the transactor. new_pos is the position used when the LF sits on a record:
	 * 3 continues after its key, 1 before it. Example: an unlocked READ with 32-row fetches serves
	 * the first row from the database and the next 31 READ calls from the VirtualSet.
	 */
	protected boolean READx(int lfn, MvxRecord matchKey, int opcode, int new_pos, boolean lock, boolean forward, FieldSelection fs) {
		fieldSelection = fs;
	
		if (lfn == -1) lfn = 0; // default always on LF level 0 when -1.

		// Position 0 follows a failed CHAIN, so no read is possible.
		if (position[lfn] == 0)
			return false;

		// Without a key, the start of the file has nothing before it and the end nothing after it.
		if ((positionKey[lfn] == null) && ((position[lfn] == 1 && !forward) || (position[lfn] == 3 && forward)))
			return false;

		currentRS = null;

		byte[] foundrow = null;

		// Local virtual set access; locked reads always go to the transactor

		foundrow = (lock ? null
				: getVS(lfn).getBCollection(forward, positionKey[lfn], matchKey, genMDB)); 

		// A virtual set row is only valid for the same field selection
		if (foundrow != null) {
            String selectedValues = (fs != null ? fs.getSelectedValues() : "");
            if (selectedValues == null) {
                selectedValues = "";
            }
            
            if (!lastSelectedValues.equals(selectedValues)) { 
                foundrow = null;
            } else {
                ArrayList list = (fs != null ? fs.getSelectedFields() : null);
                String selectedFields = "";
    
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        selectedFields += (String) list.get(i);
                    }
                }
                if (!selectedFields.equals(lastSelectedFields)) {
                    foundrow = null;
                }
            }
		}
		
		if (foundrow == null) {

			int tmp_pos = (position[lfn] == 2 ? new_pos : position[lfn]);

			String where = null;
			if (scanOn[lfn] && scanWhere[lfn] != null && scanWhere[lfn].getAppendPos() > 0) {
				where = scanWhere[lfn].toStringRTrim();
				// Turns 1001 to 1004 into the scan tasks 1005 to 1008.
				opcode += 4; // scan variant of the read task
			}
			if (lock) {
				openRes[lfn] = 0;
			}

			// Save current (last) task parameters
			currentLFn = lfn;
			currentTask = opcode;
			currentMatchKey = matchKey;
			currentPosKey = positionKey[lfn];
			currentLockState = lock;
			currentScan = where;
			currentPos = tmp_pos;
			// Only unlocked forward reads fetch 32 rows to fill the VirtualSet; locked and
			// backward reads fetch one.
			if (!lock && genMDB.session.transactor.isForward(currentTask)) {
				currentRSSize = 32;
			} else {
				currentRSSize = 1;
			}
			
			if (tryLock) {
				currentRS = genMDB.session.transactor.try_read_lock(this, getTable(lfn), lfn,
						(currentMatchKey == null ? null : currentMatchKey.trim()));
				tryLockStatus = genMDB.session.transactor.getTryLockStatus();
			} else {
				currentRS = genMDB.session.transactor.read(this, getTable(lfn), lfn, (currentMatchKey == null ? null : currentMatchKey.trim()), lock);
			}
			foundrow = currentRS != null? currentRS[0] : null;

            // Records the selection of this database read so a later VirtualSet hit can be checked
            // against it.
            lastSelectedFields = "";
            lastSelectedValues = "";
            if (fs != null) {
                lastSelectedValues = fs.getSelectedValues();
                if (lastSelectedValues != null) {
                    lastSelectedValues = lastSelectedValues.substring(0);
                } else {
                    lastSelectedValues = "";
                }
                
                ArrayList list = fs.getSelectedFields();

                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        lastSelectedFields += (String) list.get(i);
                    }
                }
            }
		}

		if (foundrow != null) {
			
			// Fill the virtual set with the fetched records unless the read was locked

			if ((currentRS != null) && !lock) {
				setVS(lfn, currentRS);
			}

			// put the record in an LF buffer

			setRecordBufferData(foundrow, lfn);

			// reset VS
			if (lock) {
				getVS(lfn).clear();
			} else {
				// required field for shift VS
				getVS(lfn).setForward(forward);
				// required field for boundary VS
				getVS(lfn).setMatchKey(matchKey);
			}

			// Set the position of the LF

			setPositions(lfn, lock);

			return true;
		}

		clearVS(lfn);
		return false;
    }

	/**
	 * Copies rec over the start of this LF's record buffer and pushes the buffer into the
	 * GenericMDB; rec must not be longer than the buffer.
	 */
	protected void setRecordBufferData(byte[] rec, int lfn) {
		MvxRecord mr = records[posMap[lfn]];
		System.arraycopy(rec, 0, mr.trim(), 0, rec.length);
		setContents(mr, lfn);
	}

	/**
	 * Position 2 means the LF is on a record; the key comes from the buffer just filled, and the
	 * master key is kept only for locked reads.
	 */
	protected void setPositions(int lfn, boolean lock) {
		position[lfn] = 2;
		MvxRecord rec = genMDB.getUniqueKeyForLf(lfn);
		rec.bufferPointer = rec.buffer.length;
		positionKey[lfn] = (rec == null || rec.length() == 0? null : rec.cloneTrim());
		lastMasterKey0[lfn] = (lock? genMDB.getUniqueKeyForLf(0).cloneTrim() : null);
	}

	/**
	 * Also resets openRes, so any repositioning cancels an earlier *_OPEN request.
	 */
	protected void clearVS(int lfn) {
		openRes[lfn] = 0;

		if (vs[lfn] != null) {
			vs[lfn].clear();
		}
	}

	protected void setVS(int lfn, byte[][] data) {
		// 32 matches the row count of unlocked forward reads in READx.
		getVS(lfn).setVS(data, 32);
	}

	@Override
	public byte[][] openQueryFile(MvxString rs, int lf, int oqfType) {
		
		GenericDef def = getDef();
		
		if (genMDB.session.transactor.transactionInProgress()) {
			String file = genMDB.session.getTableWithSchema(getTable(lf), def.isMultipleRF() || def.isDynamicJoin());
			if (def.isJoinFile(lf) || genMDB.session.transactor.fileInTransaction(file))
				throw new RuntimeException(FNDMessage.FND0030());
		}
		
		String file = genMDB.session.getTableWithSchema(getTable(lf), def.isMultipleRF());
		dalTask.clear();
		dalTask.setGlobalData(genMDB.session.sessionID, genMDB.session.sessionName, null, 0);
		dalTask.addSelectExtSubTask(oqfType > 0 ? 3003 : 3002, genMDB.mdbName, def, file, new DBString(rs.toStringRTrim()), lf, oqfType, 0);	
		if (genMDB.session.transactor.taskManager.exec(dalTask)) {
			dalTask.reset();
			return dalTask.getNextTask().getResultData(); // oqf has only one subtask
		}
		return null;
	}

    protected String getTable(int lfn) {
        return genMDB.getTable(lfn);
    }

    /**
     * Creates the LF's VirtualSet on first use.
     */
    protected VirtualSet getVS(int lfn) {

        if (vs[lfn] == null) {
            vs[lfn] = new VirtualSet(this, lfn);
        }

        return vs[lfn];
    }

    @Override
    public boolean OQFMode() {
        return oqfMode;
    }

    public void setOQFMode(boolean b) {
        this.oqfMode = b;
    }

	public int getOpenRes(int lfn) {
		return openRes[lfn];
	}

	public void setOpenRes(int lfn, int openRes) {
		this.openRes[lfn] = openRes;
	}

	public void setAccessProfile(String lf, char accesstype) {
		KQLOG.W("setAccessProfile NOT IMPLEMENTED!");
	}

	@Override
	public void addSETxxWHERE(ISETxxWHERE c) {
		scanprovider = c;
	}

	public void setContents(MvxRecord mr, int lfn) {
		genMDB.setContents(mr, lfn);
	}

	public MvxRecord getContents(MvxRecord mr, int lfn) {
		return genMDB.getContentsEx(lfn);
	}
	
	public long getFieldAsInt(int fieldNumber, int lf) {
		// The value is narrowed to int, keeping its low 32 bits, before being widened back to
		// long.
		return (int) genMDB.getFieldAsLong(fieldNumber, lf);
	}

	public long getFieldAsLong(int fieldNumber, int lf) {
		return genMDB.getFieldAsLong(fieldNumber, lf);
	}

	public double getFieldAsDouble(int fieldNumber, int lf) {
		return genMDB.getFieldAsDouble(fieldNumber, lf);
	}

	public MvxString getFieldAsMvxString(int fieldNumber, int lf) {
		return genMDB.getFieldAsMvxString(fieldNumber, lf);
	}

	/**
	 * Counts rows up to the first null slot; for example {a, b, null, c} gives 2, and null gives
	 * 0.
	 */
	protected int nrOfRecordsInResult(byte[][] data) {
		if (data == null)
			return 0;
		int nr;
		// count up to the first empty row
		for (nr = 0; nr < data.length && data[nr] != null; nr++);
		return nr;
	}

	@Override
	public void setOvrDelay(int seconds) {
		for (int i = 0; i < delay.length; i++)
			delay[i] = seconds;
	}

	@Override
	public void setOvrDelay(int lfn, int seconds) {
		delay[lfn] = seconds;
	}

	@Override
	public void clear() {
	}

	@Override
	public void freeResources() {
	}

	@Override
	public void setTable(String new_table) {
		// Its only effect is the tableModified flag, which stops executeReadImpl from reading
		// through a view.
		tableModified = true;
	}

	public byte[][] getREADE(int lfn, MvxRecord matchKey) {
		return getREADE(lfn, matchKey, null);
	}

	/**
	 * Fetches every record equal to matchKey in one read: rsSize -1 asks for all rows, and
	 * performRead answers an empty merged result with an empty one-slot array, which this turns
	 * into null. It does not move the LF's position.
	 */
	public byte[][] getREADE(int lfn, MvxRecord matchKey, FieldSelection fs) {
		currentTask = 1002;
		currentLFn = lfn;
		currentPos = 0;
		currentMatchKey = matchKey;
		currentPosKey = null;
		currentScan = null;
		currentRSSize = -1;
		currentLockState = false;
		currentRS = null;
		fieldSelection = fs;

		byte[][] rs = genMDB.session.transactor.read(this, getTable(lfn), lfn, (currentMatchKey == null ? null : currentMatchKey.trim()), false);

		return (rs != null && rs[0] != null ? rs : null);
	}
	
	@Override
	public void syncPosFromIDB(IDB idb, int lfn, boolean callLevelUp) {
		if (!(idb instanceof PhysicalMDB)) {
			if (KQLOG.debF) KQLOG.E("Override sync different types! PhysicalMDB != " + idb);
			return; 
		}

		PhysicalMDB phys = (PhysicalMDB) idb;
		if (phys.vs[lfn] != null)
			phys.vs[lfn].clear();
		if (vs[lfn] != null)
			vs[lfn].clear();
		position[lfn] = phys.position[lfn];
		if (phys.positionKey[lfn] != null)
			positionKey[lfn] = phys.positionKey[lfn].cloneTrim();
		else
			positionKey[lfn] = null;
		if (phys.lastMasterKey0[lfn] != null)
			lastMasterKey0[lfn] = phys.lastMasterKey0[lfn].cloneTrim();
		else
			lastMasterKey0[lfn] = null;
	}
	
	/**
	 * Renders each field of rec as NAME = 'value' followed by a space, for tracing.
	 */
	public static String getRecordString(int lf, byte[] rec, GenericDef traceDef) {
		StringBuffer str = new StringBuffer();
		int nrOfFields = traceDef.getNrOfFields(lf);
		for (int i = 0; i < nrOfFields; i++) {
			str.append(traceDef.getFieldName(i, lf));
			str.append(" = '" + getRecordVals(lf, rec, i, traceDef) + "' ");
		}
		return str.toString();
	}
	
	/**
	 * Decodes one field from its bytes by type: 0 as characters of the field length; 1 as int when
	 * it has no decimals and fewer than 10 digits, as long for longer ones and as double with
	 * decimals; 3 as the text BLOB. The result is trimmed.
	 */
	public static String getRecordVals(int lf, byte[] data, int index, GenericDef traceDef){
		
		int value=0;
		long valu=0;
		double val=0.0;			
	    int i=index;
	    GenericDef desc=traceDef;
	
	    String str = null;
	
	    int fieldType = desc.getFieldType(i, lf);
	    if (fieldType == 0) {
	    	char[] dest = new char[desc.getFieldLength(i, lf)];
	        MvxLang.getCharsFromBytes(dest, 0, dest.length, data, desc.getFieldOffset(i, lf));
	        str = new String(dest);
	    }
	    
	    else if (fieldType == 1) {
	    	int nrDec = desc.getFieldNrOfDecimals(i, lf);
	    	if (nrDec == 0) {
	    		if (desc.getFieldLength(i, lf) <10) {
	      			value = MvxLang.getIntFromBytes(desc.getFieldLength(i, lf), data, desc.getFieldOffset(i, lf));
	      			str = new String("" + value);
	      		} else {
	      			valu = MvxLang.getLongFromBytes(desc.getFieldLength(i, lf), data, desc.getFieldOffset(i, lf));
	      			str = new String("" + valu);
	      		}
	      	} else {        
	      		val = MvxLang.getDoubleFromBytes(desc.getFieldLength(i, lf), desc.getFieldNrOfDecimals(i, lf), data, desc.getFieldOffset(i, lf));
	      		str = new String("" + val);
	      	}
	    } else if (fieldType == 3)
	    	str = "BLOB";
	
	    return str.trim();
	} 
	
	/**
	 * Marks each selected field with 2 in a byte array with one entry per field of the LF and
	 * builds a ResultSetDef from it; with no selected fields it returns null, so full records are
	 * read.
	 */
	private IResultSetDef createResultDef(FieldSelection fs, int lfn) {
	    ArrayList list = fs.getSelectedFields();
	    IResultSetDef rsDef = null;
	    
        if (list != null && list.size() > 0) {
            int nrFields = list.size();
            GenericDef def = getDef();
            int totNrFields = def.getNrOfFields(lfn);
    
            byte[] selection = new byte[totNrFields];
    
            for (int i = 0; i  < nrFields; i++) {
                String fieldName = (String) list.get(i);
                selection[def.getFieldIndex(fieldName, lfn)] = 2;
            }
                        
            rsDef = new ResultSetDef(def, lfn, selection);
        }
        
        return rsDef;
    }
	
	// Expands a record holding only the selected fields to the full record layout
	private byte[] extractRecord(byte[] partialRec, IResultSetDef rsDef, int lfn) {
	    // Selected fields are copied in order from the partial record; the others get filler
	    // values so the record keeps its full layout.
	    GenericDef def = getDef();
	    byte[] record = new byte[def.getRecordSize(lfn)];
	    int nrFields = def.getNrOfFields(lfn);
	    byte[] selection = rsDef.getSelection();
	    int recOffset = 0;
	    int pRecOffset = 0;
	    int nrBytes = 0;
	    
	    for (int i = 0; i < nrFields; i++) {
	        int length = def.getFieldLength(i, lfn);
	        int type = def.getFieldType(i, lfn);
	        switch (type) {
	        case 0:
	            // Field sizes in bytes: type 0 takes two bytes per character, type 1 is packed at
	            // (length / 2) + 1 bytes (length 7 gives 4) and type 3 takes length bytes.
	            nrBytes = length * 2;
	            break;
	        case 1:
	            nrBytes = (length / 2) + 1;
	            break;
            case 3:
            	nrBytes = length;
            	break;
	        }
	        
	        if (selection[i] > 1) {
	            System.arraycopy(partialRec, pRecOffset, record, recOffset, nrBytes);
	            pRecOffset += nrBytes;
	        } else {
	            if (type == 0) {
    	            // An unselected character field is filled with pairs of 0 and a space; the
    	            // loop advances two bytes per pair.
    	            int tot = recOffset + nrBytes;
    	            for (int j = recOffset; j < tot; j++) {
    	                record[j++] = 0;
    	                record[j] = (byte) ' ';
    	            }
	            } else if (type == 1) { 
    	            // An unselected numeric field gets zero bytes and 15 in its last byte; for
    	            // length 5 that is 3 bytes: 0, 0, 15. Unselected type 3 fields stay zero from
    	            // the new array.
    	            int tot = recOffset + nrBytes - 1;
    	            for (int k = recOffset; k < tot; k++) {
    	                record[k] = 0;
    	            }
    	            record[tot] = 15;
	            }
	        }
	        recOffset += nrBytes;
	    }
	    
	    return record;
	}

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/49 $";
}
