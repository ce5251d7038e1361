package mvx.db.common;

import java.util.HashMap;
import java.util.Map;

import mvx.app.common.MvxEnv;
import mvx.dsp.common.ISETxxWHERE;
import mvx.os.MvxJob;
import mvx.os.MvxThread;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * This class creates a RAM DB.
 */
public class RamDb implements IDB
{
	/** Key used to find the RAM pointers for a specific table and program in the mvx sessions globals */
	public final static String	SESSION_RAM_POINTERS_MAP	= "SESSION_RAM_POINTERS_MAP";
	GenericMDB					genMDB;
	GenericDef					genDef;
	String[]					lfnames					= null;
	int[]						posMap					= null;
	MvxRecord[]					records					= null;
	String						mdbName					= null;
	/** Boolean indicating if we have an open query file or not */
	private boolean				openQueryMode			= false;
	private RamDbTable			ramTable;
	/** Actual RAM database. One DB per table is created */
	private RamView				db;
	/** All record pointers in the DB. Is one pointer per LFN */
	private RamPointer[]		pointer					= null;
	static final int			INCREMENT				= 100;

	/**
	 * Constructor
	 * 
	 * @param openQueryMode - Boolean parameter indicating if this is a query file or not
	 */
	public RamDb(boolean openQueryMode)
	{
		// The other constructor leaves open query mode off.
		this.openQueryMode = openQueryMode;
		ramTable = new RamDbTable();
	}

	/*************************************************************
	 * Constructor
	 *************************************************************/
	public RamDb()
	{
		ramTable = new RamDbTable();
	}

	/**
	 * Returns whether this RAM DB is in open query mode
	 * 
	 * @return Boolean indicating is this an open query file. Boolean
	 */
	@Override
	public boolean OQFMode()
	{
		return openQueryMode;
	}

	/**
	 * Unsupported method, always returns 0
	 */
	public int getOQFSize(MvxString query, int lf)
	{
		// 0 is returned whatever the query.
		return 0;
	}

	/**
	 * Initialize the RAM DB
	 * 
	 * @param genericMDB - The generic MDB
	 * @param lfnames_ - The Logical Filenames
	 * @param posMap_ - Position map
	 * @param records_ - The records
	 */
	@Override
	public void init(GenericMDB genericMDB, String[] lfnames_, int[] posMap_, MvxRecord[] records_)
	{
		if (KQLOG.debF)
			KQLOG.C(56, "Initialize RamDB...");

		// Save parameters
		lfnames = lfnames_;
		posMap = posMap_;
		records = records_;
		genMDB = genericMDB;
		// get the table name and get the RamDbTable, containing all RamDbs from within this job and thread
		// annahme dass das erste table das richtige sein muss
		mdbName = genMDB.getTable(0);
		genDef = genMDB.getDefinition();

		// A second init on the same object keeps the existing view and pointers. Only the saved
		// parameters are replaced.
		if (db == null)
		{
			if (KQLOG.isLoggingC(56))
				KQLOG.C(56, "New RamDb created.");

			// Create (or get) partitions db.
			db = ramTable.getRamData(genDef, mdbName, genericMDB.getJobNr(), MvxThread.currentMvxThread().getThreadId());
			// Create pointers
			createNewPointers();
		}

		// if openquerymode is used, delete all records at init
		if (openQueryMode)
		{
			DELET_ALL();
		}
	}

	/**
	 * Unsupported method
	 */
	@Override
	public MvxEnv.ColumnAggregator COLUMN_AGGREGATE(int lfn, String column, MvxRecord matchKey)
	{
		// Column aggregation is not available on a RAM DB and always throws.
		throw new RuntimeException(FNDMessage.FND0136(getTable(lfn), "RAM"));
	}

	/**
	 * Calls {@link RamDb#CHAIN_LOCK(int, MvxRecord)} and ignore any failures
	 * @see IDB#TRY_CHAIN_LOCK(int, MvxRecord)
	 */
	@Override
	public int TRY_CHAIN_LOCK(int lfn, MvxRecord matchKey)
	{
		// The boolean result is mapped to 1 for found and 0 for not found.
		return CHAIN_LOCK(lfn, matchKey) ? 1 : 0;
	}

	/**
	 * Calls {@link RamDb#READ_LOCK(int)} and ignore any failures
	 * @see IDB#TRY_READ_LOCK(int)
	 */
	@Override
	public int TRY_READ_LOCK(int lfn)
	{
		return READ_LOCK(lfn) ? 1 : 0;
	}

	/**
	 * Calls {@link RamDb#READP_LOCK(int)} and ignore any failures
	 * @see IDB#TRY_READP_LOCK(int)
	 */
	@Override
	public int TRY_READP_LOCK(int lfn)
	{
		return READP_LOCK(lfn) ? 1 : 0;
	}

	/**
	 * Calls {@link RamDb#READE_LOCK(int, MvxRecord)} and ignore any failures
	 * @see IDB#TRY_READE_LOCK(int, MvxRecord)
	 */
	@Override
	public int TRY_READE_LOCK(int lfn, MvxRecord matchKey)
	{
		return READE_LOCK(lfn, matchKey) ? 1 : 0;
	}

	/**
	 * Calls {@link RamDb#REDPE_LOCK(int, MvxRecord)} and ignore any failures
	 * @see IDB#TRY_REDPE_LOCK(int, MvxRecord)
	 */
	@Override
	public int TRY_REDPE_LOCK(int lfn, MvxRecord matchKey)
	{
		return REDPE_LOCK(lfn, matchKey) ? 1 : 0;
	}

	/**
	 * @see mvx.db.common.IDB#SETGT_OPEN(int)
	 */
	@Override
	public void SETGT_OPEN(int lfn)
	{
		SETGT(lfn);
	}

	/**
	 * @see mvx.db.common.IDB#SETGT_OPEN(int, mvx.util.MvxRecord)
	 */
	@Override
	public void SETGT_OPEN(int lfn, MvxRecord startKey)
	{
		SETGT(lfn, startKey);
	}

	/**
	 * @see mvx.db.common.IDB#SETGT_SCAN_OPEN(java.lang.String, int, mvx.util.MvxRecord)
	 */
	@Override
	public void SETGT_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey)
	{
		SETGT_SCAN(lf, lfn, startMatchKey);
	}

	/**
	 * @see mvx.db.common.IDB#SETLL_SCAN_OPEN(java.lang.String, int, mvx.util.MvxRecord)
	 */
	@Override
	public void SETLL_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey)
	{
		SETLL_SCAN(lf, lfn, startMatchKey);
	}

	/**
	 * @see mvx.db.common.IDB#SETLL_OPEN(int)
	 */
	@Override
	public void SETLL_OPEN(int lfn)
	{
		SETLL(lfn);
	}

	/**
	 * @see mvx.db.common.IDB#SETLL_OPEN(int, mvx.util.MvxRecord)
	 */
	@Override
	public void SETLL_OPEN(int lfn, MvxRecord key)
	{
		SETLL(lfn, key);
	}

	/**
	 * This method does the same operation as {@link RamDb#SETLL(int, MvxRecord)} but without
	 * any match key
	 * @see IDB#SETLL(int)
	 */
	@Override
	public void SETLL(int lfn)
	{
		if (KQLOG.isLoggingC(16))
			KQLOG.C(16, "SETLL (" + lfn + ")");

		// Mode 2 is the value shared by SETLL, SETLL_SCAN and EXISTSLL. A null key positions
		// without a match key.
		db.SETXX(pointer[lfn], lfn, null, 2);
	}

	/**
	 * This method does the same operation as {@link RamDb#SETGT(int, MvxRecord)} but without
	 * any match key
	 * @see IDB#SETGT(int)
	 */
	@Override
	public void SETGT(int lfn)
	{
		if (KQLOG.isLoggingC(16))
			KQLOG.C(16, "SETGT (" + lfn + ")");

		// Mode 1 is the value shared by SETGT, SETGT_SCAN and EXISTSGT.
		db.SETXX(pointer[lfn], lfn, null, 1);
	}

	/**
	 * @see IDB#SETLL(int, MvxRecord)
	 */
	@Override
	public void SETLL(int lfn, MvxRecord key)
	{
		if (KQLOG.isLoggingC(16))
			KQLOG.C(16, "SETLL (" + lfn + ")");

		// A null key is allowed here and passed on as null. The READE family trims its key without
		// a null check.
		byte[] keyVal = (key == null) ? null : key.trim();
		db.SETXX(pointer[lfn], lfn, keyVal, 2);
	}

	/**
	 * @see IDB#SETGT(int, MvxRecord)
	 */
	@Override
	public void SETGT(int lfn, MvxRecord key)
	{
		if (KQLOG.isLoggingC(16))
			KQLOG.C(16, "SETGT (" + lfn + ")");

		byte[] keyVal = (key == null) ? null : key.trim();
		db.SETXX(pointer[lfn], lfn, keyVal, 1);
	}

	/**
	 * @see IDB#SETLL_SCAN(java.lang.String, int, MvxRecord)
	 */
	@Override
	public void SETLL_SCAN(String lfs, int lfn, MvxRecord key)
	{
		if (KQLOG.isLoggingC(16))
			KQLOG.C(16, "SETLL_SCAN (" + lfn + ")");

		byte[] keyVal = (key == null) ? null : key.trim();
		db.SETXX_SCAN(pointer[lfn], lfn, keyVal, 2);
	}

	/**
	 * @see IDB#SETGT_SCAN(java.lang.String, int, MvxRecord)
	 */
	@Override
	public void SETGT_SCAN(String lfs, int lfn, MvxRecord key)
	{
		if (KQLOG.isLoggingC(16))
			KQLOG.C(16, "SETGT_SCAN (" + lfn + ")");

		byte[] keyVal = (key == null) ? null : key.trim();
		db.SETXX_SCAN(pointer[lfn], lfn, keyVal, 1);
	}

	/**
	 * @see IDB#setSelection(int, String)
	 */
	@Override
	public void setSelection(int lfn, String selection)
	{
		// The selection is kept by the view for this logical file.
		db.setSelection(lfn, selection);
	}

	public void setOrSelection(int lfn, String selection)
	{
		// This is passed straight to the view. It is not part of the IDB overrides.
		db.setOrSelection(lfn, selection);
	}



	/**
	 * This method does the same operation as {@link RamDb#CHAIN(int, MvxRecord)} but without the extra
	 * {@link FieldSelection} parameter
	 * @see IDB#CHAIN(int, MvxRecord,
	 *      FieldSelection)
	 */
	@Override
	public boolean CHAIN(int lfn, MvxRecord matchKey, FieldSelection fs)
	{
		return CHAIN(lfn, matchKey);
	}

	/**
	 * This method does the same operation as {@link RamDb#READP(int)} but without the
	 * {@link FieldSelection} parameter
	 * @see IDB#READP(int, FieldSelection)
	 */
	@Override
	public boolean READP(int lfn, FieldSelection fs)
	{
		return READP(lfn);
	}

	/**
	 * This method does the same operation as {@link RamDb#READ(int)} but without the
	 * {@link FieldSelection} parameter
	 * @see IDB#READ(int, FieldSelection)
	 */
	@Override
	public boolean READ(int lfn, FieldSelection fs)
	{
		return READ(lfn);
	}

	/**
	 * This method does the same operation as {@link RamDb#READE(int, MvxRecord)} but without the
	 * {@link FieldSelection} parameter
	 * @see IDB#READE(int, MvxRecord,
	 *      FieldSelection)
	 */
	@Override
	public boolean READE(int lfn, MvxRecord matchKey, FieldSelection fs)
	{
		return READE(lfn, matchKey);
	}

	/**
	 * This method does the same operation as {@link RamDb#REDPE(int, MvxRecord)} but without the
	 * {@link FieldSelection} parameter
	 * @see IDB#REDPE(int, MvxRecord,
	 *      FieldSelection)
	 */
	@Override
	public boolean REDPE(int lfn, MvxRecord matchKey, FieldSelection fs)
	{
		return REDPE(lfn, matchKey);
	}

	/**
	 * @see IDB#READ(int)
	 */
	@Override
	public boolean READ(int lfn)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM READ " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		// " [RAM]" is appended to the job status on every call.
		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		// Mode 4 is used by READ, READE and their _LOCK forms. READP and REDPE use 3. The result
		// goes into the buffer of this file's contents.
		byte[] buf = db.READX(pointer[lfn], lfn, 4, genMDB.getContentsEx(lfn).buffer);
		return setContents(buf, lfn);
	}

	/**
	 * @see IDB#READP(int)
	 */
	@Override
	public boolean READP(int lfn)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM READP " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		byte[] buf = db.READX(pointer[lfn], lfn, 3, genMDB.getContentsEx(lfn).buffer);
		return setContents(buf, lfn);
	}

	/**
	 * @see IDB#READE(int, mvx.util.MvxRecord)
	 */
	@Override
	public boolean READE(int lfn, MvxRecord key)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM READE " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		// key must not be null here because it is trimmed directly.
		byte[] buf = db.READX(pointer[lfn], lfn, key.trim(), 4, genMDB.getContentsEx(lfn).buffer);
		return setContents(buf, lfn);
	}

	/**
	 * @see IDB#REDPE(int, mvx.util.MvxRecord)
	 */
	@Override
	public boolean REDPE(int lfn, MvxRecord key)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM REDPE " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		byte[] buf = db.READX(pointer[lfn], lfn, key.trim(), 3, genMDB.getContentsEx(lfn).buffer);
		return setContents(buf, lfn);
	}

	/**
	 * @see IDB#READ_LOCK(int)
	 */
	@Override
	public boolean READ_LOCK(int lfn)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM READ_LOCK " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		// This is the same call as READ. No lock is taken, and UNLOCK does nothing.
		byte[] buf = db.READX(pointer[lfn], lfn, 4, genMDB.getContentsEx(lfn).buffer);
		return setContents(buf, lfn);
	}

	/**
	 * @see IDB#READP_LOCK(int)
	 */
	@Override
	public boolean READP_LOCK(int lfn)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM READP_LOCK " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		byte[] buf = db.READX(pointer[lfn], lfn, 3, genMDB.getContentsEx(lfn).buffer);
		return setContents(buf, lfn);
	}

	/**
	 * @see IDB#READE_LOCK(int, mvx.util.MvxRecord)
	 */
	@Override
	public boolean READE_LOCK(int lfn, MvxRecord key)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM READE_LOCK " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		byte[] buf = db.READX(pointer[lfn], lfn, key.trim(), 4, genMDB.getContentsEx(lfn).buffer);
		return setContents(buf, lfn);
	}

	/**
	 * @see IDB#REDPE_LOCK(int, mvx.util.MvxRecord)
	 */
	@Override
	public boolean REDPE_LOCK(int lfn, MvxRecord key)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM REDPE_LOCK " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		byte[] buf = db.READX(pointer[lfn], lfn, key.trim(), 3, genMDB.getContentsEx(lfn).buffer);
		return setContents(buf, lfn);
	}

	/**
	 * @see IDB#CHAIN(int, mvx.util.MvxRecord)
	 */
	@Override
	public boolean CHAIN(int lfn, MvxRecord key)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM CHAIN " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		// Unlike the other keyed calls, the key is passed as an MvxRecord without trimming.
		byte[] buf = db.CHAIN(pointer[lfn], lfn, key, genMDB.getContentsEx(lfn).buffer);
		return setContents(buf, lfn);
	}

	/**
	 * @see IDB#CHAIN_LOCK(int, mvx.util.MvxRecord)
	 */
	@Override
	public boolean CHAIN_LOCK(int lfn, MvxRecord key)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM CHAIN_LOCK " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		// This is the same call as CHAIN, with no locking.
		byte[] buf = db.CHAIN(pointer[lfn], lfn, key, genMDB.getContentsEx(lfn).buffer);
		return setContents(buf, lfn);
	}

	/**
	 * @see IDB#WRITE(int)
	 */
	@Override
	public boolean WRITE(int lfn)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM WRITE " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		// The whole pointer array is passed, not just this file's pointer.
		return db.WRITE(lfn, genMDB.getContentsEx(lfn).buffer, false, pointer);
	}

	/**
	 * @see IDB#WRITE_CHK(int)
	 */
	@Override
	public boolean WRITE_CHK(int lfn)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM WRITE_CHK " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		// The duplicate check uses key record 0 of this file. If the key is already present,
		// nothing is written and false is returned.
		if (db.EXISTS(lfn, genMDB.getKeyRec(lfn, 0).buffer, (byte[][]) null))
			return false;

		// The true flag passed here is the only difference from WRITE.
		return db.WRITE(lfn, genMDB.getContentsEx(lfn).buffer, true, pointer);
	}

	/**
	 * @see IDB#UPDAT(int)
	 */
	@Override
	public boolean UPDAT(int lfn)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM UPDAT " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		// A null key means the record is located through the pointer array alone.
		return db.UPDAT(pointer, lfn, null, genMDB.getContentsEx(lfn).buffer);
	}

	/**
	 * @see IDB#UPDAT(int, mvx.util.MvxRecord)
	 */
	@Override
	public boolean UPDAT(int lfn, MvxRecord key)
	{
		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM UPDAT " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		return db.UPDAT(pointer, lfn, key, genMDB.getContentsEx(lfn).buffer);
	}

	/**
	 * @see IDB#EXISTSLL(int, mvx.util.MvxRecord)
	 */
	@Override
	public boolean EXISTSLL(int lfn, MvxRecord key)
	{
		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		return db.EXISTSXX(pointer[lfn], lfn, key, 2);
	}

	/**
	 * @see IDB#EXISTSGT(int, mvx.util.MvxRecord)
	 */
	@Override
	public boolean EXISTSGT(int lfn, MvxRecord key)
	{
		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		return db.EXISTSXX(pointer[lfn], lfn, key, 1);
	}

	/**
	 * @see IDB#EXISTS(int, mvx.util.MvxRecord)
	 */
	@Override
	public boolean EXISTS(int lfn, MvxRecord key)
	{
		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		// Passing null for the key list checks the table itself rather than the registered keys.
		return db.EXISTS(lfn, key.trim(), (byte[][]) null);
	}

	/**
	 * Checks against all latest inserted keys, if key is in array 
	 * 
	 */
	public boolean AlreadyInserted(int lfn, MvxRecord key)
	{
		// get all latest inserted keys
		byte[][] existingMatchKey = ramTable.getExistingKeys(mdbName, genMDB.getJobNr(), 0);

		// check if matchKey is already in array
		return (db.EXISTS(lfn, key.trim(), existingMatchKey));
	}

	/**
	 * @see IDB#DELET(int)
	 */
	@Override
	public boolean DELET(int lfn)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM DELET " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		return db.DELET(pointer[lfn], lfn, null);
	}

	/**
	 * @see IDB#DELET(int, mvx.util.MvxRecord)
	 */
	@Override
	public boolean DELET(int lfn, MvxRecord key)
	{
		if (KQLOG.isLoggingC(56))
			KQLOG.C(56, "***** RAM DELET " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

		MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");
		return db.DELET(pointer[lfn], lfn, key);
	}

	/**
	 * @see IDB#DELET_ALL()
	 */
	@Override
	public void DELET_ALL()
	{
		db.DELET_ALL();
		// Pointers are rebuilt after the delete so that no logical file keeps a position into the
		// removed records.
		createNewPointers();
	}

	/**
	 * @see mvx.db.common.IDB#addSETxxWHERE(mvx.dsp.common.ISETxxWHERE)
	 */
	@Override
	public void addSETxxWHERE(ISETxxWHERE c)
	{
		db.addSETxxWHERE(c);
	}

	/**
	 * @see IDB#UNLOCK()
	 */
	@Override
	public void UNLOCK()
	{
	}

	/**
	 * @see IDB#UNLOCK(int)
	 */
	@Override
	public void UNLOCK(int lfn)
	{
	}

	/**
	 * @see IDB#openQueryFile(mvx.util.MvxString, int, int)
	 */
	@Override
	public byte[][] openQueryFile(MvxString rs, int lfn, int callLevel)
	{
		return db.openQueryFile(rs, lfn);
	}

	/**
	 * @see IDB#setOvrDelay(int)
	 */
	@Override
	public void setOvrDelay(int seconds)
	{
	}

	/**
	 * @see IDB#setOvrDelay(int, int)
	 */
	@Override
	public void setOvrDelay(int lfn, int seconds)
	{
	}

	/**
	 *Get token for writing
	 * 
	 * @param mdbname - Name of the datatable
	 * @param cdb - Database parameter
	 */
	public void getToken(String mdbname, CacheDb cdb)
	{
		// Get token for writing
		ramTable.getToken(mdbname, cdb);
	}

	/**
	 * Release the token
	 * 
	 * @param mdbname - Name of the datatable
	 * @param cdb - Database parameter
	 */
	public void releaseToken(String mdbname, CacheDb cdb)
	{
		// Release token for writing
		ramTable.releaseToken(mdbname, cdb);
	}

	/**
	 * Register a searched match key
	 * 
	 * @param matchKey -  Match key
	 */
	public boolean keySearched(byte[] matchKey)
	{
		// Thread id 0 is the same slot AlreadyInserted reads from.
		ramTable.setExistingKey(matchKey, mdbName, genMDB.getJobNr(), 0);
		return true;
	}

	/**
	 * Insert records into the database
	 * 
	 * @param lfn - The logical filenumber
	 * @param recs - The records
	 * @param matchKey - The match key
	 * @return Boolean - Always true
	 */
	public boolean insertRecords(int lfn, byte[][] recs, byte[] matchKey)
	{
		if (MvxJob.STAT)
		{
			// The status is set only when job statistics are on, and is reset after the insert on
			// the same condition.
			MvxJob.currentMvxJob().setStatus("MDB", "WRITE_RECS " + getTable(lfn));
		}
		// The key is registered under the current thread id. AlreadyInserted and keySearched both
		// use id 0, so AlreadyInserted sees keys stored here only when this thread's id is 0.
		ramTable.setExistingKey(matchKey, mdbName, genMDB.getJobNr(), MvxThread.currentMvxThread().getThreadId());

		// The open query flag is passed so the view can insert in that mode.
		db.insertRecords(lfn, recs, openQueryMode);

		if (MvxJob.STAT)
		{
			MvxJob.currentMvxJob().resetStatus();
		}

		// The method returns true whatever the insert did.
		return true;
	}

	/**
	 * Clear all - does nothing
	 */
	@Override
	public void clear()
	{
	}

	/**
	 * Set another table and create another RamDb for this table
	 * 
	 * @param new_table - Name of the new table
	 */
	@Override
	public void setTable(String new_table)
	{
		// Nothing happens when the name is unchanged or empty. Otherwise this takes another view
		// for this job and thread, and every pointer is reset.
		if (!mdbName.equals(new_table))
		{
			if (!new_table.equals(""))
			{
				mdbName = new_table;
				db = ramTable.getRamData(genDef, mdbName, genMDB.getJobNr(), MvxThread.currentMvxThread().getThreadId());
				createNewPointers();
			}
		}
	}

	/**
	 * @return String - The table name for the given logical file number
	 */
	public String getTable(int lf)
	{
		return genMDB.getTable(lf);
	}

	/**
	 * @return String - The file name
	 */
	public String getTable()
	{
		return mdbName;
	}

	/**
	 * Free resources
	 */
	@Override
	public void freeResources()
	{
		if (db != null)
		{
			db.freeResources();
			// Nulling db makes init and syncPosFromIDB fetch the view again on their next use.
			db = null;
		}
	}

	/**
	 * @see IDB#syncPosFromIDB(mvx.db.common.IDB, int, boolean)
	 */
	@Override
	public void syncPosFromIDB(IDB idb, int lfn, boolean callLevelUp)
	{
		if (idb instanceof RamDb)
		{
			// If db == null, get the db and create the record pointers first
			if (db == null)
			{
				// Create (or get) partitions db.
				db = ramTable.getRamData(genDef, mdbName, genMDB.getJobNr(), MvxThread.currentMvxThread().getThreadId());
				// Create pointers
				createNewPointers();
			}
			RamPointer fromPointer = ((RamDb) idb).getPointer(lfn);
			if (fromPointer == null)
			{
				// No source pointer, so we have no sync to do
				return;
			}
			// Only the pointer and its position are copied. The two RamDbs must use the same
			// logical file numbering, since lfn indexes both arrays.
			pointer[lfn].setPointer(fromPointer.getPointer());
			pointer[lfn].setPointerPosition(fromPointer.getPointerPosition());
		}
		else
		{
			KQLOG.E("ERROR:Trying to sync pointer position from a physical db to a RAM db.");
		}
		// This runs on both branches, so the open query flag is always copied from the source,
		// even when the source is not a RAM DB and no position was synced.
		openQueryMode = idb.OQFMode();
	}

	/**
	 * Create new pointers.
	 */
	private void createNewPointers()
	{
		// Every logical file gets a fresh pointer, so any earlier read position on any file is
		// lost. There is one pointer per entry in lfnames, indexed by logical file number.
		pointer = new RamPointer[lfnames.length];
		for (int i = 0; i < lfnames.length; i++)
		{
			pointer[i] = new RamPointer(i);
		}

		@SuppressWarnings("unchecked")
		Map<String, RamPointer[]> pointers = (Map<String, RamPointer[]>) MvxSession.getCurrentSession().getSessionGlobalObject(SESSION_RAM_POINTERS_MAP);
		if (pointers == null)
		{
			pointers = new HashMap<String, RamPointer[]>();
			MvxSession.getCurrentSession().setSessionGlobalObject(SESSION_RAM_POINTERS_MAP, pointers);
		}
		// The map key is the first table's name plus the current program name, not mdbName, so a
		// RamDb moved to another table by setTable still registers under its first table. Each
		// call replaces the array stored for that key.
		pointers.put(genMDB.getTable(0) + MvxSession.getCurrentPgmName(), pointer);
	}

	/**
	 * Set contents
	 * 
	 * @param buf - The buffer containing the data
	 * @param lf - The logical filenumber
	 */
	boolean setContents(byte[] buf, int lf)
	{
		// No record was found. The record buffers and genMDB are left as they were.
		if (buf == null)
		{
			return false;
		}

		// A negative logical file number falls back to file 0. posMap maps a logical file number
		// to its slot in records. For example, posMap[2] = 0 makes file 2 fill records[0].
		if (lf >= 0)
		{
			records[posMap[lf]].setContents(buf);
			genMDB.setContents(records[posMap[lf]], lf);
		}
		else
		{
			records[posMap[0]].setContents(buf);
			genMDB.setContents(records[posMap[0]], 0);
		}

		if (buf != null)
			return true;

		return false;
	}

	/**
	 * Get RAM pointer
	 * 
	 * @param lfn - Logical file number
	 * @return RamPointer - Retrieve a RamPointer for this logical file number
	 */
	public RamPointer getPointer(int lfn)
	{
		// This is null before init or syncPosFromIDB has created the pointers.
		return pointer[lfn];
	}

	public static String	version	= "$Revision: /main/DEV_12/SP_12.4.6/20 $";

}
