package mvx.db.common;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import brilalio.IRLA;
import brilalio.RLAFile;
import brilalio.RLAFilePool;

import mvx.app.common.MvxEnv;
import mvx.app.common.MvxLang;
import mvx.db.dal.DALProperties;
import mvx.db.search.IndexUpdater;
import mvx.db.sql.DescriptionProvider;
import mvx.dsp.common.ISETxxWHERE;
import mvx.os.MvxJob;
import mvx.os.wm.api.AJob;
import mvx.os.wm.api.AServer;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.os.wm.html.servlet.GenericSView;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxPool;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record-level access per MDB. Each lfn falls back to PhysicalMDB (SQL) when no RLA file can be
 * used.
 */
public class RLAAS400 implements IDB
{
  private static final String m_version = "1.0.14";
  private static boolean m_canDisplayRecordLocks=false;

	static
	{
		// Lock listing in getRecordLocks and checkErrno is enabled only when the driver version
		// string compares at or above m_version in String order.
		String rlaVer=RLAFile.getVer();
		if (rlaVer.compareTo(m_version)>=0)
		{
			KQLOG.I("mvx.db.common.RLAAS400: RLA driver version is "+rlaVer);
			m_canDisplayRecordLocks=true;
		}
	}

	private static final boolean TRACE = true;
	private static final boolean TRACE_BLOB = false;
	private static final int READ_SCAN = 4;
	private static final int FILE_LOCKED = 8;
	static final int OP_GET         =5;
	static final int OP_GETEQUAL    =50;
	static final int OP_GETNEXT     =6;
	static final int OP_GETPREVIOUS =7;
	static final int OP_INSERT_ONE  =2; 
	static final int OP_UPDAT_ONE   =3;
	static final int OP_DELET       =4;
	static final int LOCK           =200;
	static final int OP_UNLOCK      =1;
	static final int OP_SETLL       =55;
	static final int OP_SETGT       =58;
	static final int OP_SETGE       =59;
	static final int OP_START       =198;
	static final int OP_END         =199;
	static final int OP_CHAIN	    =85;


	private PhysicalMDB pdb = null;
	private boolean initiated = false;
	private ISETxxWHERE scanprovider = null;
	private boolean result = false;
	/**
	 * One-byte key for OP_START and OP_END, which need no key value.
	 */
	private byte[] dummyKey = new byte[1];
	private String sessionID;
	private MvxPool pool = null;
	private GenericMDB generic = null;
	private GenericDef mopDef = null;
	private String[] LFns = null;
	private int[] pos = null;
	private MvxRecord[] rec = null;
	
	/** Current record buffer used for RLA driver I/O */
	private byte[] buf = null;
	
	private byte[] bufUnicode = null;

	//Buffers needed for  memcpy of last record into a separat array, needed when two local buffers
	// from diff commamnds must be comparaded. Add more buffers if needed.
	private byte[][] buffer = null;

	/**
	 * Per-lfn bits: READ_SCAN (4) sends reads to the SQL layer, and FILE_LOCKED (8) records that
	 * the RLA driver holds a record lock on that lfn.
	 */
	private int[] readFlags;
	private int[] delay;
	/**
	 * Last driver return: negative on error, otherwise the byte count read.
	 */
	private int errno = -1;

	private String[] override;
	private IRLA[] fp;			//Current file pointers, always allocated (SAVEFILE/CLOSEFILE calls)
	private boolean[] openQuery; //True if in Query File mode
	private boolean[] synched;

	private int latestMopSize = 0; // Used to optimize mapping size -> mdb version
	private int TSTMlength = 0;  
	private MvxHashtable mopTable = null;
	
	protected static HashMap fatTables = new HashMap();
	private static Object syncObject = new Object();

	private static final Object yes=new Object();
	private static final Object no=new Object();
	private static HashMap schemaTableCache=new HashMap();
	
	public static String version =
		"$Revision: /main/DEV_12/SP_12.4.6/43 $";

	private void initRLA()
	{
		sessionID = MvxJob.sidToString(MvxJob.currentMvxJob().getJobId());
		sessionID = sessionID.trim();
		readFlags = new int[LFns.length];

		int lastPos = -1;
		int nrOfRecords = 0;

		// Buffers are counted by changes in pos. Records sharing a buffer must therefore be
		// adjacent in pos, and pos values must run 0..nrOfRecords-1, or buffer[lastPos] below is
		// out of range.
		for (int n = 0; n < pos.length; n++)
		{
			if (pos[n] != lastPos)
			{
				lastPos = pos[n];
				nrOfRecords++;
			}
		}

		buffer = new byte[nrOfRecords][];

		lastPos = -1;

		for (int n = 0; n < pos.length; n++)
		{
			if (pos[n] != lastPos)
			{
				lastPos = pos[n];
				int nrOfBlobs = getDef().getNumberOfBlobs(n);
				// Each buffer is sized from the first lfn that uses it, plus 2 bytes per BLOB for
				// the length prefix of the driver format. For example, a 100-byte record with 2
				// BLOBs gets 104 bytes.
				buffer[lastPos] =
					pool.getBuff(
						getDef().getRecordSize(n) + nrOfBlobs * 2);
			}
		}

		openQuery = new boolean[LFns.length];
		override = new String[LFns.length];
		fp = new IRLA[LFns.length]; //Array always allocated, but not each pointer
		delay = new int[LFns.length]; 
		synched = new boolean[LFns.length];
		
		initiated = true;
	}

	public void init(
		GenericMDB generic,
		String[] LFns,
		int[] pos,
		MvxRecord[] rec)
	{
		// A pool already set by the other init is kept.
		if (pool == null)
		{
		    pool = generic.getPool();
		}
		
		this.generic = generic;
		this.LFns = LFns;
		this.pos = pos;
		this.rec = rec;
		initRLA();
	}

	/** Trying to open the RLA file pointer lfn
	* @param lfn - the lfn number of the file pointer we want to open
	* @return True if RLA is activated properly
	*/
	private boolean getValidFP(int lfn)
	{
		if (fp[lfn] == null)
		{
			int len = 0;
			// The buffer length is passed to the pool only for a single record format; with
			// several formats 0 is passed.
			if (getDef().getNrOfRFs() == 1)
			{
				len = buffer[pos[lfn]].length;
			}
			
			if (override[lfn] == null)
			{
				try
				{
					fp[lfn] = pool.getFile(lfn, pos[lfn] != 0, len);
				}
				catch (RuntimeException e)
				{
					KQLOG.W(
						"Failed to open RLA filepointer "
							+ generic.mdbName
							+ getDef().getLFName(lfn)
							+ " toggling to sql");
					return false;
				}
			}
			else
			{
			    //Check to see if we already have an open RLA fp in the pool for the overide
			    fp[lfn] = RLAFilePool.getFP(override[lfn]+lfn);
			    
			    if (fp[lfn]==null)
			    {
			        // An override "SCHEMA.TABLE" is looked up only in that schema. A bare table
			        // name is tried through the library list in order, and the first schema that
			        // has it wins. No match leaves fp null, so the caller uses SQL.
			        int pix=override[lfn].indexOf('.');
			        
			        String[] liblist=null;
			        String table=null;
			        
			        if (pix>0)
			        {
			            liblist=new String[] {override[lfn].substring(0,pix)};
			            table=override[lfn].substring(pix+1);
			        }
			        else
			        {
			            liblist=MvxPool.getLiblist();
			            table=override[lfn];
			        }
			        
			        for (int i=0;i<liblist.length;i++)
			        {
			            String schema=liblist[i];
			        
				        //when getting override files, never return one that is
						//used in a jbsession.
					    fp[lfn] = pool.instanciateRLAFile(schema, table, lfn, false, len);
					    if (fp[lfn]!=null) break;
			        }
			    }
			    
				if (fp[lfn] == null) return false;
			}
			// buf is pointed at the shared buffer only when a file is opened here. READE, REDPE,
			// CHAIN on BLOB LFs and the write methods replace buf with other arrays, and READ and
			// READP then read into whatever buf refers to.
			buf = buffer[pos[lfn]];
		}
		return true;
	}

	/** Checking if  file pointer lfn must change to sql
	* when the seldtion program query mode is activated
	* @param lfn - the lfn number of the file pointer we want to validate
	* @return True if SQL must be used, i.e. no valid RLA file pointer is available
	*/
	private boolean checkIfSQL(int lfn)
	{
		// These cases go to SQL without opening an RLA file: query file mode, a secondary record
		// (pos != 0) whose LF name starts with 'J', or getOpen returning 2. A false result
		// guarantees fp[lfn] is non-null.
		if (openQuery[lfn]
			 || (pos[lfn] != 0 && LFns[lfn].charAt(0) == 'J')
			 || generic.getOpen(lfn) == 2)
		{
			return true;
		}
		
		return !getValidFP(lfn);
	}

	/** Constructor which replaces the init method
	* @param generic - a reference to the MDB level
	* @param pool - a referens to the pool
	* @param LFns - an array of logical files needed for the MDB, where
	* LFns[0] is always the controlling logical file for REC[0]
	* @param pos - an array that tells us which record shares
	* the same buffers. pos[i] is the index of the buffer for REC[i].
	* @param rec - an array with one MvxRecord for each
	* buffer, that is used to communicate with the MDB.
	*/
	public void init(
		GenericMDB generic,
		MvxPool pool,
		String[] LFns,
		int[] pos,
		MvxRecord[] rec)
	{
		this.pool = pool;
		init(generic, LFns, pos, rec);
	}

/** Instanciates a DataStatisticProvider or attaches internally to a connection pointer
 * that can calculate statistic information for given column.
 * @param lfn Index in given LFns
 * @param column Case sensitive column name
 * @param key contains number of bytes in record used for where condition in from index key
 * @return MVX statistic provider
 */
		public MvxEnv.ColumnAggregator COLUMN_AGGREGATE(int lfn, String column, MvxRecord key){
			return getPDB().COLUMN_AGGREGATE(lfn, column, key);
		}

	/** try to Lock the record. Level set to "Record"
	*/
	public int TRY_CHAIN_LOCK(int lfn, MvxRecord matchKey)
	{
		// The TRY variants map true to 1 and false to 0.
		return  (CHAIN_LOCK(lfn, matchKey) ? 1 : 0);
	}

	/** try to Lock the record. Level set to "Record"
	*/
	public int TRY_READ_LOCK(int lfn)
	{
		return (READ_LOCK(lfn) ? 1 : 0);
	}

	/** try to Lock the record. Level set to "Record"
	*/
	public int TRY_READP_LOCK(int lfn)
	{
		return (READP_LOCK(lfn) ? 1 : 0);
	}

	/** try to Lock the record. Level set to "Record"
	*/
	public int TRY_READE_LOCK(int lfn, MvxRecord matchKey)
	{
		return (READE_LOCK(lfn, matchKey) ? 1 : 0);
	}

	/** try to Lock the record. Level set to "Record"
	*/
	public int TRY_REDPE_LOCK(int lfn, MvxRecord matchKey)
	{
		return (REDPE_LOCK(lfn, matchKey) ? 1 : 0);
	}

	/** This method positions the cursor after last record.
	*/
	public void SETGT_OPEN(int lfn)
	{
		SETGT(lfn);
	}

	public void SETGT_OPEN(int lfn, MvxRecord startKey)
	{
		SETGT(lfn, startKey);
	}


	public void SETGT_SCAN_OPEN(String rs,int lfn, MvxRecord startMatchKey)
	{
		SETGT_SCAN( rs, lfn,startMatchKey);
	}

	public void SETLL_SCAN_OPEN(String rs,int lfn, MvxRecord startMatchKey)
	{
		SETLL_SCAN( rs, lfn,startMatchKey);
	}


	/** This method positions the cursor before first recod
	*/
	public void SETLL_OPEN(int lfn)
	{
		SETLL(lfn);
	}

	public void SETLL_OPEN(int lfn, MvxRecord startKey)
	{
		SETLL(lfn, startKey);
	}

	/** This method positions the cursor on the entry that equals the startKey.
	*   If there are several entries with the same key value then the cursor
	*   is moved to the first one of them (specified for RLA(AS/400)
	* @param lfn - specifies logical file
	* @param startKey - a key definition (fields)
	*/
	public void SETLL(int lfn, MvxRecord startKey)
	{
		if (startKey == null)
		{
			SETLL(lfn);
			return;
		}

		// The SQL layer is always positioned first, even when RLA is used, so a later switch to
		// SQL continues from the same key. Keyed positioning ends any scan.
		readFlags[lfn] &= ~READ_SCAN;

		getPDB().SETLL(lfn, startKey);
		if (checkIfSQL(lfn))
			return;

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA SETLL "
					+ generic.mdbName
					+ LFns[lfn]
					+ " ("
					+ fp[lfn].getSchemaTableLF()
					+ ")"
					+ " ******** "
					+ sessionID
					+ "\n"
					+ "Key--> "
					+ getKeyString(lfn, startKey.trim()));

		// A held record lock is released before repositioning.
		if ((readFlags[lfn] & FILE_LOCKED) != 0)
		{
			UNLOCK(lfn);
		}

		byte[] key = startKey.trim();

		// Keyed SETLL uses OP_SETGE (59), while EXISTS and EXISTSLL use OP_SETLL (55).
		if ((errno = fp[lfn].getKey(OP_SETGE, key, key.length)) < 0)
		{
			checkErrno(lfn, null);
			if ((KQLOG.comF & 0x38) != 0)
			{
				KQLOG.C(
					56,
					sessionID
						+ " RLA SETLL(key):"
						+ fp[lfn].getErrorString(errno));
			}
		}
	}

	/** This method positions the cursor to the first entry
	*  Greater Than the key specified.
	* @param lfn - specifies logical file
	* @param startKey - a key definition (fields)
	*/
	public void SETGT(int lfn, MvxRecord startKey)
	{
		if (startKey == null)
		{
			SETGT(lfn);
			return;
		}

		readFlags[lfn] &= ~READ_SCAN;

		getPDB().SETGT(lfn, startKey);
		if (checkIfSQL(lfn))
			return;

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA SETGT "
					+ generic.mdbName
					+ LFns[lfn]
					+ " ("
					+ fp[lfn].getSchemaTableLF()
					+ ")"
					+ " ******** "
					+ sessionID
					+ "\n"
					+ "Key--> "
					+ getKeyString(lfn, startKey.trim()));

		if ((readFlags[lfn] & FILE_LOCKED) != 0)
		{
			UNLOCK(lfn);
		}

		byte[] key = startKey.trim();
		if ((errno = fp[lfn].getKey(OP_SETGT, key, key.length)) < 0)
		{
			checkErrno(lfn, null);
			if ((KQLOG.comF & 0x38) != 0)
			{
				KQLOG.C(
					56,
					sessionID
						+ " RLA SETGT(key):"
						+ fp[lfn].getErrorString(errno));
			}
		}
	}

	/** This method positions a Logical File to the first record
	* @param lfn - specifies a Logical File
	*/
	public void SETLL(int lfn)
	{
		readFlags[lfn] &= ~READ_SCAN;

		getPDB().SETLL(lfn);
		if (checkIfSQL(lfn))
			return;

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA SETLL "
					+ generic.mdbName
					+ LFns[lfn]
					+ " ("
					+ fp[lfn].getSchemaTableLF()
					+ ")"
					+ " ******** "
					+ sessionID);



		if ((readFlags[lfn] & FILE_LOCKED) != 0)
		{
			UNLOCK(lfn);
		}

		// Without a key, positioning goes to the file start with the one-byte dummy key; SETGT
		// uses OP_END the same way.
		if ((errno = fp[lfn].getKey(OP_START, dummyKey, dummyKey.length)) < 0)
		{
			checkErrno(lfn, null);
		}
	}

	/** This method positions a Logical File to the last record
	 * @param lfn - specifies a Logical File
	*/
	public void SETGT(int lfn)
	{
		readFlags[lfn] &= ~READ_SCAN;

		getPDB().SETGT(lfn);
		if (checkIfSQL(lfn))
			return;

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA SETGT "
					+ generic.mdbName
					+ LFns[lfn]
					+ " ("
					+ fp[lfn].getSchemaTableLF()
					+ ")"
					+ " ******** "
					+ sessionID);

		if ((readFlags[lfn] & FILE_LOCKED) != 0)
		{
			UNLOCK(lfn);
		}

		if ((errno = fp[lfn].getKey(OP_END, dummyKey, dummyKey.length)) < 0)
		{
			checkErrno(lfn, null);
		}
	}

	/** This method chains an index path to the physical file,
	* and position the cursor to the first record that match the
	* given key.if the  fieldSelection parameter equals null this
	* method behaves like CHAIN(lfn,MvxRecord)
	* @param lfn - specifies logical file
	* @param matchKey- a key definition (fields)
	* @param fs - defines an array of fields we are interested in this
	* command
	*/
	public boolean CHAIN(
		int lfn,
		MvxRecord matchKey,
		FieldSelection fs)
	{
		// A field selection always goes to the SQL layer.
		if (fs == null)
		{
			return CHAIN(lfn, matchKey);
		}
		return getPDB().CHAIN(lfn, matchKey, fs);
	}

	/** This method reads the previous record in processing
	* sequence after the current cursor was not READ, but only
	* those corresponding to those fields we are interested in
	* @param lfn - specifies a Logical File
	*  @param fs - defines an array of fields we are interested in this
	* command
	*/
	public boolean READP(int lfn, FieldSelection fs)
	{
		if (fs == null)
		{
			return READP(lfn);
		}
		return getPDB().READP(lfn, fs);
	}

	/** This method reads the next record in processing
	* sequence after the current cursor was not READ, but only
	* those corresponding to those fields we are interested in
	* @param lfn - specifies a Logical File
	* @param fs - defines an array of fields we are interested in this
	*/
	public boolean READ(int lfn, FieldSelection fs)
	{
		if (fs == null)
		{
			return READ(lfn);
		}
		return getPDB().READ(lfn, fs);
	}

	
	
	//Get Physical MDB needed by methods that calls SL level of PhysicalMDB
	private PhysicalMDB getPDB()
	{
		// The SQL layer is created lazily over the same arrays. The WHERE provider is reapplied on
		// every call, so one added after creation still reaches it.
		if (pdb==null) 
		{
			pdb=new PhysicalMDB();
			pdb.init(generic, LFns, pos, rec);
		}
		if (scanprovider!=null) pdb.addSETxxWHERE(scanprovider);
		return pdb; 
	}
	
	/** This method chains an index path to the physical file,
	* and position the cursor to the first record that match the
	* given key. If the fs parameter equals null this method
	* behaves like READE(lfn, matchKey)
	* @param lfn - specifies logical file
	* @param matchKey - a key definition (fields)
	*/
	public boolean READE(
		int lfn,
		MvxRecord matchKey,
		FieldSelection fs)
	{
		if (fs == null)
		{
			return READE(lfn, matchKey);
		}
		return getPDB().READE(lfn, matchKey, fs);
	}

	/** This method chains an index path to the physical file,
	* and position the cursor the first record that match the
	* given key. And then reads every next record in processing
	* sequence after the current cursor was not READ, but only
	* those that match all the key fields (a generic key),
	* If the fs parameter equals null this method behaves
	* like REDPE(lfn, matchKey)
	* @param lfn - specifies logical file
	* @param matchKey - a key definition (fields)
	* @param fs - defines an array of fields we are interested in this
	*/
	public boolean REDPE(
		int lfn,
		MvxRecord matchKey,
		FieldSelection fs)
	{
		if (fs == null)
		{
			return REDPE(lfn, matchKey);
		}
		return getPDB().REDPE(lfn, matchKey, fs);
	}

	/** This method reads the next record in processing sequence after the curr
	* @param lfn - specifies a Logical File
	*/
	public boolean READ(int lfn)
	{
		// READ_SCAN is set by setSelection or a wildcard scan and sends reads to the SQL layer.
		if ((readFlags[lfn] & READ_SCAN) != 0 || checkIfSQL(lfn))
		{
			return getPDB().READ(lfn);
		}
		result = READ(lfn, 0);
		return result;
	}

	/** This method reads the next record in processing sequence and
	* lock it from update and deletion requests until the read pointer
	* is moved again.
	* @param lfn - specifies a Logical File
	*/
	public boolean READ_LOCK(int lfn)
	{
		if ((readFlags[lfn] & READ_SCAN) == 0
			&& !checkIfSQL(lfn))
		{
			result = READ(lfn, LOCK);
			return result;
		}

		// In scan or SQL mode the record is read through the SQL layer and then locked by a keyed
		// RLA CHAIN with the full key of this LF. Passing wasScan puts READ_SCAN back, because the
		// keyed CHAIN clears it.
		if (getPDB().READ(lfn))
			return CHAIN(lfn,generic.getKeyRec(lfn,generic.getDefinition().getNrOfKeysInLF(lfn)), LOCK, ((readFlags[lfn] & READ_SCAN) != 0));

		return false;
	}

	private boolean READ(int lfn, int lock)
	{
		if (!getValidFP(lfn))
		    return (lock==LOCK) ? getPDB().READ_LOCK(lfn) : getPDB().READ(lfn); 

		if ((KQLOG.comF & 0x38) != 0)
		{
			if (lock == LOCK)
			{
				KQLOG.C(
					56,
					"******** RLA READ_LOCK "
						+ generic.mdbName
						+ LFns[lfn]
						+ " ("
						+ fp[lfn].getSchemaTableLF()
						+ ")"
						+ " ******** "
						+ sessionID);
			}
			else
			{
				KQLOG.C(
					56,
					"******** RLA READ "
						+ generic.mdbName
						+ LFns[lfn]
						+ " ("
						+ fp[lfn].getSchemaTableLF()
						+ ")"
						+ " ******** "
						+ sessionID);
			}
		}

		if ((readFlags[lfn] & FILE_LOCKED) != 0)
		{
			UNLOCK(lfn);
		}

		// With a delay set, the read blocks until a record arrives. Each failed read waits
		// delay[lfn] seconds and rewinds to the start of the file before retrying. Errors that
		// checkErrno does not tolerate still throw, and an interrupt returns false.
		if (delay[lfn] > 0)
		{
			// retry the read after the configured delay until a record is available
			while (true)
			{
				if ((KQLOG.comF & 0x38) != 0)
				{
					KQLOG.C(
						56,
						sessionID
							+ " RLA READ(int):"
							+ generic.mdbName);
				}
				// OP_GETNEXT + lock gives 6 for a plain read and 206 for a locked one. The same
				// addition gives 7/207 for OP_GETPREVIOUS and 50/250 for OP_GETEQUAL.
				if ((errno = fp[lfn].read(OP_GETNEXT + lock, buf, buf.length)) >= 0)
					break;
				checkErrno(lfn, null);

				if ((KQLOG.comF & 0x10) != 0)
				{
					KQLOG.C(
						16,
						sessionID
							+ " RLA READ(int):Error String= "
							+ fp[lfn].getErrorString(errno));
									
				}

				try
				{
					Thread.sleep(delay[lfn] * 1000);
				}
				catch (InterruptedException e)
				{
					if ((KQLOG.comF & 0x38) != 0)
						KQLOG.CX(
							56,
							sessionID + " RLA READ( int): ",
							e);
					return false;
				}
				fp[lfn].getKey(OP_START, dummyKey, dummyKey.length);
			}
			if ((KQLOG.comF & 0x38) != 0)
			{
				KQLOG.C(
					56,
					sessionID
						+ " RLA READ(int):"
						+ generic.mdbName
						+ "- A Record was read");
			}
		}
		else
		{
			if ((errno = fp[lfn].read(OP_GETNEXT+lock, buf, buf.length)) < 0)
			{
				checkErrno(lfn, null);

				if ((KQLOG.comF & 0x38) != 0)
					KQLOG.C(
						56,
						sessionID
							+ " RLA READ(int):Error String= "
							+ fp[lfn].getErrorString(errno));
				return false;
			}
		}

        if (lock==LOCK) readFlags[lfn]|=FILE_LOCKED;

	
        // With several record formats, errno holds the byte count just read, so the record is
        // copied to that exact length before it is handed on.
        if (getDef().getNrOfRFs() > 1)
        {
            bufUnicode=new byte[errno];
            System.arraycopy(buf,0,bufUnicode,0,errno);
            setContentsMOP(bufUnicode,lfn);
        }
        else setContents(buf, lfn);

		if ((KQLOG.comF & 0x10) != 0)
				KQLOG.C(
					16,
					sessionID
						+ " recived record--> "
						+ getRecordString(lfn, buf, getDef(), generic));
		return true;
	}

	/** This method reads the next record in processing sequence
	* and checks that it matches the given key.
	* @param lfn - specifies a Logical File
	*/
	public boolean READE(int lfn, MvxRecord matchKey)
	{
		if ((readFlags[lfn] & READ_SCAN) == 0
			&& !checkIfSQL(lfn))
		{
			result = READE(lfn, matchKey, 0);
			return result;
		}

		return getPDB().READE(lfn, matchKey);
	}

	/** Finds the next record from Index and lock it from
	* update or delete requests. Before doing next
	* commands. The current record is however still in
	* buffer associated with the ports.
	* @param matchKey a key definition (fields)
	*/
	public boolean READE_LOCK(int lfn, MvxRecord matchKey)
	{
		// && binds tighter than ||. When RLA is usable, the RLA locked read runs directly.
		// Otherwise the SQL layer reads first, and the RLA locked read is tried only if that read
		// fails. On SQL success the record is locked by chaining its full key through RLA.
		if ((readFlags[lfn] & READ_SCAN) == 0
			&& !checkIfSQL(lfn)
			|| !getPDB().READE(lfn, matchKey))
		{
			result = READE(lfn, matchKey, LOCK);
			return result;
		}

		return CHAIN(lfn,generic.getKeyRec(lfn,generic.getDefinition().getNrOfKeysInLF(lfn)), LOCK, ((readFlags[lfn] & READ_SCAN) != 0));
	}

	private boolean READE(int lfn, MvxRecord matchKey, int lock)
	{
		if (!getValidFP(lfn))
		    return (lock==LOCK) ? getPDB().READE_LOCK(lfn, matchKey) : getPDB().READE(lfn, matchKey); 
				
			if ((KQLOG.comF & 0x38) != 0)
			{
			if (lock == LOCK)
			{

				KQLOG.C(
					56,
					"******** RLA READE_LOCK "
						+ generic.mdbName
						+ LFns[lfn]
						+ " ("
						+ fp[lfn].getSchemaTableLF()
						+ ")"
						+ " ******** "
						+ sessionID
						+ "\n"
						+ "Key--> "
						+ getKeyString(lfn, matchKey.trim()));
			}
			else
			{

				KQLOG.C(
					56,
					"******** RLA READE "
						+ generic.mdbName
						+ LFns[lfn]
						+ " ("
						+ fp[lfn].getSchemaTableLF()
						+ ")"
						+ " ******** "
						+ sessionID
						+ "\n"
						+ "Key--> "
						+ getKeyString(lfn, matchKey.trim()));
			}
		}

		if ( (readFlags[lfn] & FILE_LOCKED) != 0)
				UNLOCK(lfn);

		byte[]key=matchKey.trim();
		
		// We need to initialize a temp. buffer 
		// therefore we must find out the lenght of the buffer
		// we are gonna fetch
        buf = new byte[buffer[pos[lfn]].length]; 


		if ((errno = fp[lfn].read(OP_GETNEXT+lock, buf, buf.length))< 0)
		{
			checkErrno(lfn,key);
			if ( (KQLOG.comF & 0x38) != 0)
						KQLOG.C(56,sessionID+" RLA READE( key):Error String= "+fp[lfn].getErrorString(errno));

			return false;			
		}
		
		if (lock==LOCK) readFlags[lfn]|=FILE_LOCKED;
			
        if (getDef().getNrOfRFs() > 1)
		{
			// getMDBMop picks the record definition from the byte count. An unknown length gives
			// null, and the read fails after releasing any lock it just took.
			mopDef = getMDBMop(errno);
			if (mopDef == null)
			{	
				if (lock==LOCK) UNLOCK(lfn);
				return false;
			}
			bufUnicode = new byte[errno];
			System.arraycopy(buf, 0, bufUnicode, 0, errno);
			if (GenericDef.compKey(generic.convertToMOPFormat(bufUnicode), key, lfn, getDef()) == 0)
			{
				setContentsMOP(bufUnicode, lfn);
				return true;
			} else
			{
				if (lock==LOCK) UNLOCK(lfn);
				return false;
			}
		}
			
		if (getDef().getNumberOfBlobs(lfn) != 0)
			buf = convBLOBFromRLADriverFormat(lfn, buf,getDef());	

		// BLOB fields are converted before compKey so the key is compared against the original
		// layout. setContents is therefore told not to convert again.
		if (GenericDef.compKey(buf, key, lfn, getDef()) == 0)
		{
			setContents(buf, lfn,false);
			return true;
		}
		else
		{
			if ( (KQLOG.comF & 0x38) != 0)
				KQLOG.C(56,sessionID+" RLA READE( key):return false NO KEY MATCH!");
        			
			if (lock==LOCK)  UNLOCK(lfn);
			return false;
		}
		
	}

	/** This method reads the previous record in processing sequence
	* after the current cursor was not READ
	* @param lfn - specifies the logical file
	*/
	public boolean READP(int lfn)
	{
		if ((readFlags[lfn] & READ_SCAN) == 0
			&& !checkIfSQL(lfn))
		{
			result = READP(lfn, 0);
			return result;
		}
		return getPDB().READP(lfn);
	}

	/** Finds the previous record from Index and lock it.
	* Before doing next
	* commands, the current record is however still in
	* buffer associated with the ports.
	* record that match all the key fields (a generic key),
	* @param matchKey a key definition (fields)
	*/
	public boolean READP_LOCK(int lfn)
	{
		// Same precedence as READE_LOCK: the SQL read runs only when RLA is not usable, and the
		// record is locked by a keyed CHAIN only when that SQL read succeeds.
		if ((readFlags[lfn] & READ_SCAN) == 0
			&& !checkIfSQL(lfn)
			|| !getPDB().READP(lfn))
		{
			result = READP(lfn, LOCK);
			return result;
		}

		return CHAIN(lfn,generic.getKeyRec(lfn,generic.getDefinition().getNrOfKeysInLF(lfn)), LOCK, ((readFlags[lfn] & READ_SCAN) != 0));
	}

	private boolean READP(int lfn, int lock)
	{
		readFlags[lfn] &= ~READ_SCAN;

		getPDB().setSelection(lfn, null);
		if (!getValidFP(lfn))
		    return (lock==LOCK) ? getPDB().READP_LOCK(lfn) : getPDB().READP(lfn); 

		if ( (KQLOG.comF & 0x38) != 0)
		{
			if (lock == LOCK)
			{
				KQLOG.C(
					56,
					"******** RLA READP_LOCK "
						+ generic.mdbName
						+ LFns[lfn]
						+ " ("
						+ fp[lfn].getSchemaTableLF()
						+ ")"
						+ " ******** "
						+ sessionID);
			}
			else
			{
				KQLOG.C(
					56,
					"******** RLA READP "
						+ generic.mdbName
						+ LFns[lfn]
						+ " ("
						+ fp[lfn].getSchemaTableLF()
						+ ")"
						+ " ******** "
						+ sessionID);
			}
		}

		if ((readFlags[lfn] & FILE_LOCKED) != 0)
		{
			UNLOCK(lfn);
		}

		
		if ((errno = fp[lfn].read(OP_GETPREVIOUS+lock, buf, buf.length))< 0)
		{	
			checkErrno(lfn,null);
			if ( (KQLOG.comF & 0x38) != 0)
						KQLOG.C(56,sessionID+" RLA READP(int):Error String= "+fp[lfn].getErrorString(errno));

			return false;			
		}
		
		if (lock==LOCK) readFlags[lfn]|=FILE_LOCKED;



		if (getDef().getNrOfRFs() >1)
        {
            bufUnicode=new byte[errno];
            System.arraycopy(buf,0,bufUnicode,0,errno);
            setContentsMOP(bufUnicode,lfn);
        }
        else setContents(buf, lfn);
        

		if ( (KQLOG.comF & 0x10) != 0)
				KQLOG.C(16,sessionID+" recived record--> "+getRecordString(lfn,buf,getDef(),generic));
		return true;
	}

	/** This method reads the previous record in processing sequence
	* after the current cursor was not READ, but only those that match
	* all the key fields (a generic key),
	* @param lfn  specifies Logical File
	* @param matchKey a key definition (fields)
	*/
	public boolean REDPE(int lfn, MvxRecord matchKey)
	{
	
		if ((readFlags[lfn] & READ_SCAN) == 0
			&& !checkIfSQL(lfn))
		{
			result = REDPE(lfn, matchKey, 0);
			return result;
		}

		return getPDB().REDPE(lfn, matchKey);
	}

	/** Reads a previous Record that match a generic key and locks
	* it from update or delete requests. Before doing next
	* @param lfn - specifies logical file
	* @param matchKey a key definition(fields)
	*/
	public boolean REDPE_LOCK(int lfn, MvxRecord matchKey)
	{
		// Same precedence as READE_LOCK: the SQL read runs only when RLA is not usable, and the
		// record is locked by a keyed CHAIN only when that SQL read succeeds.
		if ((readFlags[lfn] & READ_SCAN) == 0
			&& !checkIfSQL(lfn)
			|| !getPDB().REDPE(lfn, matchKey))
		{
			result = REDPE(lfn, matchKey, LOCK);
			return result;
		}

		return CHAIN(
			lfn,generic.getKeyRec(lfn,generic.getDefinition().getNrOfKeysInLF(lfn)),
			LOCK,
			((readFlags[lfn] & READ_SCAN) != 0));
	}

	private boolean REDPE(int lfn,MvxRecord matchKey,int lock)
	{
			
		int compKeyValue=-666;	

		if (!getValidFP(lfn))
		    return (lock==LOCK) ? getPDB().REDPE_LOCK(lfn, matchKey) : getPDB().REDPE(lfn, matchKey); 

		if ( (KQLOG.comF & 0x38) != 0)
		{
			
			if (lock == LOCK)
			{
				KQLOG.C(
					56,
					"******** RLA REDPE_LOCK "
						+ generic.mdbName
						+ LFns[lfn]
						+ " ("
						+ fp[lfn].getSchemaTableLF()
						+ ")"
						+ " ******** "
						+ sessionID
						+ "\n"
						+ "Key--> "
						+ getKeyString(lfn, matchKey.trim()));
			}
			else
			{
				KQLOG.C(
					56,
					"******** RLA REDPE "
						+ generic.mdbName
						+ LFns[lfn]
						+ " ("
						+ fp[lfn].getSchemaTableLF()
						+ ")"
						+ " ******** "
						+ sessionID
						+ "\n"
						+ "Key--> "
						+ getKeyString(lfn, matchKey.trim()));
			}
		}

		if ( (readFlags[lfn] & FILE_LOCKED) != 0)
			UNLOCK(lfn);

			byte[] key = matchKey.trim();
			// We need to initialize a temp. buffer
			// therefore we must find out the lenght of the buffer
			// we are gonna fetch
			buf = new byte[buffer[pos[lfn]].length];

			// Reading backward stops on the first match. compKey > 0 means the record is still
			// above the key, so the loop steps back again; < 0 means the key range has been
			// passed. A lock taken on a non-matching record is released before the next step.
			do
			{
				if ((errno = fp[lfn].read(OP_GETPREVIOUS+lock, buf, buf.length))< 0)
				{
					checkErrno(lfn,key);
					if ( (KQLOG.comF & 0x38) != 0)
						KQLOG.C(	56,sessionID+" RLA REDPE(key):"
						+" Error String=" +errno);
					return false;
				}

				if (lock==LOCK) readFlags[lfn]|=FILE_LOCKED;

				if (getDef().getNrOfRFs()>1)
				{
					mopDef=getMDBMop(errno);

					if (mopDef==null)
					{
					if (lock==LOCK) UNLOCK(lfn);			
					return false;
					}

					bufUnicode = new byte[errno];
					System.arraycopy(buf,0,bufUnicode,0,errno);
			
					compKeyValue=GenericDef.compKey(generic.convertToMOPFormat(bufUnicode), key, lfn, getDef());
					if (compKeyValue==0)
					{	
						setContentsMOP(bufUnicode,lfn);
						return true;
					}
				}
				else
				{	

					if (getDef().getNumberOfBlobs(lfn)!=0)
						buf=convBLOBFromRLADriverFormat(lfn,buf,getDef());
								
						compKeyValue = GenericDef.compKey(buf,key,lfn,getDef());						
						if (compKeyValue == 0)
						{
							setContents(buf,lfn,false);
							return true;
						}																										
				}
				if (lock==LOCK) UNLOCK(lfn);

				if (compKeyValue < 0)
				{
							return false;
				}
				
				if ((KQLOG.comF & 0x38) != 0)
						KQLOG.C(56,sessionID+" RLA REDPE( key):CompKeyValue="+compKeyValue+", loop up in file to find match..");						
					
			}while(compKeyValue >0);

			return false;
	}

	/** This method chains an index path to the physical file,
	* and position the cursor to the first record that match the
	* given key.
	* @param lfn - specifies a Physical File
	* @param matchKey - a key definition (fields)
	*/
	public boolean CHAIN(int lfn, MvxRecord matchKey)
	{
		if (checkIfSQL(lfn))
			return getPDB().CHAIN(lfn, matchKey);

		result = CHAIN(lfn, matchKey, 0);
		return result;
	}

	/** This method chains an index path to the physical file,
	* and position the cursor to the first record that match the
	* given key.
	* @param lfn - specifies a Physical File
	* @param matchKey - a key definition (fields)
	*/
	public boolean CHAIN_LOCK(int lfn, MvxRecord matchKey)
	{
		if (checkIfSQL(lfn))
			return getPDB().CHAIN_LOCK(lfn, matchKey);

		result = CHAIN(lfn, matchKey, LOCK);
		return result;
	}

	/**
	 * The private CHAIN clears READ_SCAN. This wrapper sets it again when the caller was scanning,
	 * so later reads keep going to the SQL layer.
	 */
	private boolean CHAIN(int lfn, MvxRecord matchKey, int lock,boolean wasScan)
	{
		boolean res = CHAIN(lfn, matchKey, lock);
		
		if (wasScan) readFlags[lfn]|=READ_SCAN;
		
		return res;
	}

	private boolean CHAIN(int lfn, MvxRecord matchKey, int lock)
	{

		readFlags[lfn] &= ~READ_SCAN;

		getPDB().setSelection(lfn, null);
		if (!getValidFP(lfn))
		    return (lock==LOCK) ? getPDB().CHAIN_LOCK(lfn, matchKey) : getPDB().CHAIN(lfn, matchKey); 

		if ( (KQLOG.comF & 0x38) != 0)
		{
			if (lock == LOCK)
			{
				KQLOG.C(
					56,
					"******** RLA CHAIN_LOCK "
						+ generic.mdbName
						+ LFns[lfn]
						+ " ("
						+ fp[lfn].getSchemaTableLF()
						+ ")"
						+ " ******** "
						+ sessionID
						+ "\n"
						+ "Key--> "
						+ getKeyString(lfn, matchKey.trim()));
			}
			else
			{
				KQLOG.C(
					56,
					"******** RLA CHAIN "
						+ generic.mdbName
						+ LFns[lfn]
						+ " ("
						+ fp[lfn].getSchemaTableLF()
						+ ")"
						+ " ******** "
						+ sessionID
						+ "\n"
						+ "Key--> "
						+ getKeyString(lfn, matchKey.trim()));
			}
		}

		if ( (readFlags[lfn] & FILE_LOCKED) != 0)
			UNLOCK(lfn);

		byte[] key = matchKey.trim();

		// We need to initialize a temp. buffer
		// therefore we must find out the lenght of the buffer
		// we are gonna fetch
		if ((getDef().getNumberOfBlobs(lfn)) != 0)
			buf = new byte[buffer[pos[lfn]].length];

		// With no BLOBs, the key read goes straight into the current buffer.
		if ((errno = fp[lfn].read(OP_GETEQUAL+lock, buf, buf.length,key, key.length)) < 0)
		{
			checkErrno(lfn,key);
			if ((KQLOG.comF & 0x38) != 0)
			{
				if (errno==-3102)
					KQLOG.C(56, sessionID + " RLA CHAIN: Failed, no key match");
				else 
		 			KQLOG.C(56, sessionID + " RLA CHAIN: "+errno+" "+fp[lfn].getErrorString(errno));
			}
			return false;
		}


		if (lock == LOCK)
			readFlags[lfn] |= FILE_LOCKED;

            
        if (getDef().getNrOfRFs() > 1)
        {
            bufUnicode=new byte[errno];
            System.arraycopy(buf,0,bufUnicode,0,errno);
            setContentsMOP(bufUnicode,lfn);
        }
        else setContents(buf, lfn);


		if ((KQLOG.comF & 0x10) != 0)
		{
			KQLOG.C(
				16,
				sessionID
					+ " recived record--> "
					+ getRecordString(lfn, buf, getDef(), generic));
		}

		return true;
	}

	/**
	 * The steps run in this order: fetch contents, stamp TSTM (RR definitions only), stamp LMTS,
	 * stamp the user for FAT tables, then insert. Search index failures are logged and never fail
	 * the write. An insert error returns false so that WRITE can decide to throw.
	 */
	private boolean WRITExxx(int lfn,boolean chk)
	{
	    readFlags[lfn]&=~READ_SCAN;
	    
	    if (!getValidFP(lfn)) 
	        return chk ? getPDB().WRITE_CHK(lfn) : getPDB().WRITE(lfn);

			
		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA WRITE"
					+ (chk ? "_CHK " : " ")
					+ generic.mdbName
					+ LFns[lfn]
					+ " ("
					+ fp[lfn].getSchemaTableLF()
					+ ")"
					+ " ******** "
					+ sessionID);

		bufUnicode = getContents(lfn);

		if (getDef().isRR()) insertTSTM(lfn, bufUnicode);
		
		int lmtsIndex=getDef().getLMTSIndex();
		if (lmtsIndex!=-1)	insertLMTS(bufUnicode, lmtsIndex);
				
			buf = bufUnicode;

		if ((KQLOG.comF & 0x10) != 0)
			KQLOG.C(16,sessionID+" insert record--> "+getRecordString(lfn, buf, getDef(), generic));
		
		if (fatEnabled(fp[lfn].getSchemaTable()))
			updateUserInRecord(lfn,buf);

		if ((errno = fp[lfn].insert(buf, buf.length)) < 0)
		{
			checkErrno(lfn,null);
			if ((KQLOG.comF & 0x38) != 0)
				KQLOG.C(
					56,
					sessionID
						+ " RLA WRITE:Error String= "
						+ fp[lfn].getErrorString(errno));
			return false;
		}
		

		
		try
		{
			IndexUpdater.getInstance().updateRecord(lfn, generic,buf);
		}
		catch(Throwable t)
		{
		    KQLOG.EX("Failed to update search index",t);
		}				 
		 
		readFlags[lfn] &= ~FILE_LOCKED;
		return true;
	}

	private boolean fatEnabled(String schemaTable){
		return (DALProperties.FATEnabled(schemaTable, getDef())>=0);
	}	
	
	/** This method performs the services of a symbolic Physical I/O
	* Operation, and deletes the old record of a file and adds it to another
	* @param lfn - specifies a Physical File
	*/
	public boolean WRITE(int lfn)
	{
		if (checkIfSQL(lfn))
			return getPDB().WRITE(lfn);

		if (WRITExxx(lfn,false)) return true;

		String tmpRec =	getRecordString(lfn, buf, getDef(), generic);			
		// errno still holds the insert result; -5034 is reported as a duplicate key.
		if (errno == -5034)
		{
			freeResources();
			throw new UnknownError(sessionID+" RLA WRITE DUPLICATE KEY!!\n"
				+"mdbName="+generic.mdbName
				+" Failed to insert record:"+tmpRec);	
		}

		// The error text is taken before freeResources nulls fp.
		KQLOG.E(sessionID+" RLA WRITE FAILED!! errno="+errno+" "+fp[lfn].getErrorString(errno)+"\n"+
					 "mdbName="+generic.mdbName+" Failed to insert record:"+tmpRec);
			
		freeResources();
		throw new UnknownError(sessionID+" RLA WRITE FAILED!!, read above in trace logg. errno="+errno+" mdbName="+generic.mdbName);
	}

	/** This method performs the services of a symbolic Physical I/O
	* Operation, and adds a new record to the physical file (only when
	* no record exists with the same unique key), and deletes the old
	* record of a file and adds it to another
	* @param lfn - specifies a Physical File
	*/
	public boolean WRITE_CHK(int lfn)
	{
		if (checkIfSQL(lfn))
			return getPDB().WRITE_CHK(lfn);

		return WRITExxx(lfn,true);
	}

	/** This method retrieves the data record of a logical file specified in
	* READ or CHAIN operations and updates it.
	* @param lfn - specifies a Physical File
	*/
	public boolean UPDAT(int lfn)
	{
		if (checkIfSQL(lfn))
			return getPDB().UPDAT(lfn);

		readFlags[lfn] &=~READ_SCAN;  

		// Update by position needs a lock from an earlier locked read or CHAIN. Without one,
		// nothing is sent to the driver.
		if ( (readFlags[lfn] & FILE_LOCKED) == 0 )
		{
			if ((KQLOG.comF & 0x38) != 0)
				KQLOG.C(56,sessionID+" RLA UPDAT(int) Not ok to do UPDAT..!");
			return false;
		}

		
		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA UPDAT "
					+ generic.mdbName
					+ LFns[lfn]
					+ " ("
					+ fp[lfn].getSchemaTableLF()
					+ ")"
					+ " ******** "
					+ sessionID);
		
		// Only LMTS is refreshed on update; TSTM is stamped on insert only.
		bufUnicode = getContents(lfn);

			// add LMTS if needed
			int lmtsIndex=getDef().getLMTSIndex();
			if (lmtsIndex!=-1)	insertLMTS(bufUnicode, lmtsIndex);
			
			buf = bufUnicode;

				if ((KQLOG.comF & 0x10) != 0)
					KQLOG.C(		16,	sessionID+" UPDATE record--> "+getRecordString(lfn, buf, getDef(), generic));

		if (fatEnabled(fp[lfn].getSchemaTable()))
			updateUserInRecord(lfn,buf);

		if ((errno = fp[lfn].update(buf, buf.length)) < 0)
		{
			checkErrno(lfn,null);

			if ((KQLOG.comF & 0x38) != 0)
				KQLOG.C(	56, sessionID +" RLA UPDAT:Error String= "+fp[lfn].getErrorString(errno));

			return false;
		}

		try
		{
			IndexUpdater.getInstance().updateRecord(lfn, generic,buf);
		}
		catch(Throwable t)
		{
		    KQLOG.EX("Failed to update search index",t);
		}		
		
		readFlags[lfn] &= ~FILE_LOCKED;

		return true;
	}

	/** This method retrieves the data record of a logical file specified in
	* CHAIN operation and updates it.
	* @param lfn - specifies a Physical File
	* @param matchKey - a key definition (fields)
	* 
	*/
	public boolean UPDAT(int lfn, MvxRecord matchKey)
	{
		if (checkIfSQL(lfn))
			return getPDB().UPDAT(lfn, matchKey);


		readFlags[lfn] &= ~READ_SCAN;

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA UPDAT( key) "
					+ generic.mdbName
					+ LFns[lfn]
					+ " ("
					+ fp[lfn].getSchemaTableLF()
					+ ")"
					+ " ******** "
					+ sessionID);
		
		bufUnicode = getContents(lfn);

			// add LMTS if needed
			int lmtsIndex=getDef().getLMTSIndex();
			if (lmtsIndex!=-1)	insertLMTS(bufUnicode, lmtsIndex);
			
			buf = bufUnicode;

				if ((KQLOG.comF & 0x10) != 0)
					KQLOG.C(16,sessionID + " UPDATE record--> "+getRecordString(lfn, buf, getDef(), generic));		

		// Any lock held is released, and the record for the key is read with a lock into a scratch
		// buffer, which positions the driver on it. The record built in buf is what gets written.
		if ( (readFlags[lfn] & FILE_LOCKED) != 0)
		{
			fp[lfn].unlock();
		}
		
		byte[] key = matchKey.trim();
		byte[] dummyBuf = new byte[buf.length];
		
		if (fp[lfn].read(OP_GETEQUAL + LOCK, dummyBuf, dummyBuf.length,key, key.length) < 0)
		{
			readFlags[lfn] |= FILE_LOCKED;
		}
		
		if (fatEnabled(fp[lfn].getSchemaTable()))
			updateUserInRecord(lfn,buf);


		if ((errno = fp[lfn].update(buf, buf.length)) < 0)
		{
			checkErrno(lfn,key);

			if ((KQLOG.comF & 0x38) != 0)
				KQLOG.C(56,sessionID+" RLA UPDAT:Error String= "+ fp[lfn].getErrorString(errno));
			return false;
		}

		try
		{
			IndexUpdater.getInstance().updateRecord(lfn, generic,buf);
		}
		catch(Throwable t)
		{
		    KQLOG.EX("Failed to update search index",t);
		}				
		readFlags[lfn] &= ~FILE_LOCKED;

		return true;
	}

	/** This method retrieves the data record of a logical  file specified in
	* READ or CHAIN operations and deletes it.
	* @param lfn - specifies a Physical File
	*/
	public boolean DELET(int lfn)
	{
	
	
		if (checkIfSQL(lfn))
		{
			return getPDB().DELET(lfn);
		}
		readFlags[lfn] &= ~READ_SCAN;

		
		// Delete by position requires a lock from an earlier locked read.
		if ((readFlags[lfn] & FILE_LOCKED) == 0)
		{
			if ((KQLOG.comF & 0x38) != 0)
				KQLOG.C( 56,sessionID+" RLA DELET(int) Not ok!");
			return false;
		}

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA DELET "
					+ generic.mdbName
					+ LFns[lfn]
					+ " ("
					+ fp[lfn].getSchemaTableLF()
					+ ")"
					+ " ******** "
					+ sessionID);

		if (fatEnabled(fp[lfn].getSchemaTable()))
			errno = deleteWithAudit(fp[lfn],lfn,null) ;
		else
			errno = fp[lfn].delete();
		
		if (errno < 0)
		{
			checkErrno(lfn,null);
			if ((KQLOG.comF & 0x38) != 0)
				KQLOG.C(56,sessionID+" RLA DELET(int):Error String= "+fp[lfn].getErrorString(errno));
			return false;
		}
		
		try
		{
			// The index gets buf, the last record buffer, as the deleted record.
			IndexUpdater.getInstance().deleteRecord(lfn, generic,buf);
		}
		catch(Throwable t)
		{
		    KQLOG.EX("Failed to update search index",t);
		}				
		
		readFlags[lfn] &= ~FILE_LOCKED;
		return true;
	}

	/** This method deletes the data record of a logical file
	* that matches the given key.
	* @param lfn - specifies a Physical File
	* @param matchKey - a key definition (fields)
	* 
	*/
	public boolean DELET(int lfn, MvxRecord matchKey)
	{
		if (checkIfSQL(lfn))
			return getPDB().DELET(lfn, matchKey);

		readFlags[lfn] &= ~READ_SCAN;

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA DELET( key) "
					+ generic.mdbName
					+ LFns[lfn]
					+ " ******** "
					+ sessionID
					+ "\n"
					+ "Key--> "
					+ getKeyString(lfn, matchKey.trim()));
		
		byte[] key = matchKey.trim();
		
		// fp[lfn] is open here because checkIfSQL returned false.
		if (fatEnabled(fp[lfn].getSchemaTable()))
			errno = deleteWithAudit(fp[lfn],lfn,key) ;
		else
			errno = fp[lfn].deleteMK(key, key.length);

				
		if (errno < 0)
		{
			checkErrno(lfn,key);
			if ((KQLOG.comF & 0x38) != 0)
				KQLOG.E(sessionID
						+ " RLA DELET( int, MvxRecord):Error String= "+ fp[lfn].getErrorString(errno));
			return false;
		}
		
		try
		{
			IndexUpdater.getInstance().deleteRecord(lfn, generic,buf);
		}
		catch(Throwable t)
		{
		    KQLOG.EX("Failed to update search index",t);
		}				
		
		readFlags[lfn] &= ~FILE_LOCKED;

		return true;
	}

	/**
	 * The driver receives the current user, sized to the CHID field, together with the field
	 * offset. With no CHID field this is a plain delete.
	 */
	private int deleteWithAudit(IRLA fp,int lfn, byte[] key){
		
		
		GenericDef def = generic.getDefinition();
		String user = generic.session.transactor.getCurrentUser();
		
		int chidIndex =getChidIndex(lfn);
		
		if(chidIndex < 0)
			if(key == null)
				return fp.delete();
			else
				return fp.deleteMK(key,key.length);
		
		int chidOffset = def.getFieldOffset(chidIndex,lfn);

		MvxString m_user = new MvxString(def.getFieldLength(chidIndex,lfn),user);
		byte[] chid = new byte[def.getFieldByteLength(lfn,chidIndex)];
		
		m_user.getBytes(chid,0);
		
		if(key == null)		
			return fp.deleteWithAudit(chid, chidOffset);
		else
			return fp.deleteMKWithAudit(key,key.length,chid, chidOffset);
			
	}
	
	/**
	 * Writes the user name into the record in place at the CHID field offset and returns the same
	 * array.
	 */
	private byte[] updateUserInRecord(int lfn,byte[] buffer){
		
		String user = generic.session.transactor.getCurrentUser();
		GenericDef def = generic.getDefinition();
		
		int chidIndex =getChidIndex(lfn);
				
		if(chidIndex < 0)
			return buffer;
		
		int chidOffset = def.getFieldOffset(chidIndex,lfn);
		
		MvxString m_user = new MvxString(def.getFieldLength(chidIndex,lfn),user);
		
		m_user.getBytes(buffer,chidOffset);
		
		return buffer;
	}
	
	private int getChidIndex(int lfn){
		// CJBCTL is never stamped with the user.
		if(generic.getTable(0).equals("CJBCTL"))
			return -1;
		
		GenericDef def = generic.getDefinition();
		return def.getCHIDIndex();
	
	
	}
	
	public void UNLOCK()
	{
		for (int i = 0; i < LFns.length; i++)
			UNLOCK(i);
	}

	/** This method unlocks a locked record.
	*@param lfn - specifies a Physical File
	*/
	public void UNLOCK(int lfn)
	{
		// UNLOCK goes through checkIfSQL, which may open a file pointer for an lfn that had none.
		readFlags[lfn] &= ~READ_SCAN;
		if (checkIfSQL(lfn))
		{
			getPDB().UNLOCK(lfn);
			return;
		}

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA UNLOCK "
					+ generic.mdbName
					+ LFns[lfn]
					+ " ("
					+ fp[lfn].getSchemaTableLF()
					+ ")"
					+ " ******** "
					+ sessionID);
					
		if ((errno = fp[lfn].unlock()) < 0)
		{
			checkErrno(lfn, null);
			if ((KQLOG.comF & 0x38) != 0)
				KQLOG.C(
					56,
					sessionID
						+ " RLA UNLOCK:Error String= "
						+ fp[lfn].getErrorString(errno));
		}

		readFlags[lfn] &= ~FILE_LOCKED;
	}
	 
	/** This method positions the read pointer on the entry that equals with
	* the start key and equals with the match key. Data to the specified
	* number of records will be prefetched (i.e searched) Note: only
	* for RLA (AS/400).
	* @param lfn - specifies a Physical File
	* @param startKey - a key definition (fields)
	*/
	public void SETLL_SCAN(
		String rs, 
		int lfn,
		MvxRecord startKey)
	{
		getPDB().SETLL_SCAN(rs,lfn,startKey);

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,"******** RLA SETLL_SCAN " + generic.mdbName + LFns[lfn] + " ******** " + sessionID);

		// Without a wildcard scan the keyed RLA SETLL is used instead. That clears the READ_SCAN
		// flag set by prepareScan, so READ_SCAN survives only when a scan is needed.
		if (!prepareScan(rs,lfn, startKey, OP_SETLL)) 
			SETLL(lfn,startKey);
	}

	/** This method positions the read pointer on the first entry that is
	* startKey and equals with the match key.Data to the specified
	* number of records will be prefetched (i.e searched) Note: only
	* for RLA (AS/400).
	* @param lfn -specifies a Physical File
	* @param startKey a key definition (fields)
	*/
	public void SETGT_SCAN(
		String rs,
		int lfn,
		MvxRecord startKey)
	{
		getPDB().SETGT_SCAN(rs,lfn, startKey);

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,"******** RLA SETGT_SCAN " + generic.mdbName + LFns[lfn] + " ******** " + sessionID);
									
		// As in SETLL_SCAN, the keyed SETGT clears READ_SCAN when no scan is needed.
		if (!prepareScan(rs,lfn, startKey, OP_SETGT)) 
			SETGT(lfn,startKey);
	}

	/** 	This method extracts REC.MDB criteria from string RS and build
	* search expression to be used in the READ_SCAN operations. VAL
	* does this by pre-reading data records into a local SCANREC buffer
	* before returning REC. The string RS has predecided format. Note:
	* only for pool PHYS.
	* @param lfn - specifies logical file
	* @param sel - a selection string
	*/
	public void setSelection(int lfn,String sel)
	{
		getPDB().setSelection(lfn, sel);
		readFlags[lfn] |= READ_SCAN;
	}

	/** EXISTS is idetical to calling SETLL and checking the ERR flag.
	*/
	public boolean EXISTSLL(int lfn, MvxRecord matchKey)
	{
		if (checkIfSQL(lfn))
			return getPDB().EXISTSLL(lfn, matchKey);

		readFlags[lfn] &= ~READ_SCAN;

 
		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA EXISTSLL "
					+ generic.mdbName
					+ LFns[lfn]
					+ " ("
					+ fp[lfn].getSchemaTableLF()
					+ ")"
					+ " ******** "
					+ sessionID
					+ "\n"
					+ "Key--> "
					+ getKeyString(lfn, matchKey.trim()));

		if ((readFlags[lfn] & FILE_LOCKED) != 0)
		{
			UNLOCK(lfn);
		}

		byte[] key = matchKey.trim();
		
		// Unlike SETLL, a result of 0 counts as not found here. Driver errors are not passed to
		// checkErrno; they just give false.
		if ((errno = fp[lfn].getKey(OP_SETLL, key, key.length))< 1)
		{
		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,sessionID + " RLA EXISTSLL: Return false"+errno);
			return false;
		}

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,sessionID + " RLA EXISTSLL: Return true"+errno);

          return true;
	}

	/** EXISTS is identical to calling SETGT and checking the ERR flag.
	*/
	public boolean EXISTSGT(int lfn, MvxRecord matchKey)
	{
		if (checkIfSQL(lfn))
			return getPDB().EXISTSGT(lfn, matchKey);

		readFlags[lfn] &= ~READ_SCAN;

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA EXISTSGT "
					+ generic.mdbName
					+ LFns[lfn]
					+ " ("
					+ fp[lfn].getSchemaTableLF()
					+ ")"
					+ " ******** "
					+ sessionID
					+ "\n"
					+ "Key--> "
					+ getKeyString(lfn, matchKey.trim()));

		if ((readFlags[lfn] & FILE_LOCKED) != 0)
		{
			UNLOCK(lfn);
		}

		byte[] key = matchKey.trim();
		if ((errno = fp[lfn].getKey(OP_SETGT, key, key.length))< 1)
		{
		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,sessionID + " RLA EXISTSGT: Return false"+errno);

			return false;
		}

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,sessionID + " RLA EXISTSGT: Return true"+errno);

		return true;
	}

	/** EXISTS is identical to calling SETLL and checking the ERR flag.
	*/
	public boolean EXISTS(int lfn, MvxRecord matchKey)
	{
		if (checkIfSQL(lfn))
			return getPDB().EXISTS(lfn, matchKey);

		readFlags[lfn] &= ~READ_SCAN;


 
		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(
				56,
				"******** RLA EXISTS "
					+ generic.mdbName
					+ LFns[lfn]
					+ " ("
					+ fp[lfn].getSchemaTableLF()
					+ ")"
					+ " ******** "
					+ sessionID
					+ "\n"
					+ "Key--> "
					+ getKeyString(lfn, matchKey.trim()));


		if ((readFlags[lfn] & FILE_LOCKED) != 0)
		{
			UNLOCK(lfn);
		}

		byte[] key = matchKey.trim();
		
		if ((errno = fp[lfn].getKey(OP_SETLL, key, key.length))< 1)
		{
		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,sessionID + " RLA EXISTS: Return false"+errno);

			return false;
		}

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,sessionID + " RLA EXISTS: Return true"+errno);

		return true;			
	}

	/** Addsa WHERE filter to any READ_SCAN operations. As long the string
	* returnes by this instance is unequal to null, all SETLL and SETGT
	* methods will perform READ_SCAN instead. this maybe used to implement
	* OQF.s dynamic select
	* @param c implementation of whery string provider
	*/
	public void addSETxxWHERE(ISETxxWHERE c)
	{
		scanprovider = c;
		
		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,sessionID + " RLA addSETxxWHERE( ISETxxWHERE): " + generic.mdbName);
	}

	public boolean OQFMode(){
		return getPDB().OQFMode();
	}
	
	/** Changes the current MDB query File selector and it is mainly used to
	* changing processing order. This concept is only supported for Physical Pools.
	* @param rs selection String
	* @callLevel Classic WM Call Level. 0 == AS, 1 == Called from AS
	* @return an array where return[0] =paramters, return[1] =session jobid.
	*/
	public byte[][] openQueryFile(
		MvxString rs,
		int lf,
		int callLevel)
	{
		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,sessionID + " RLA openQueryFile( MvxString, String): " + generic.mdbName);

		// Once set, every operation on this lf goes to SQL until freeResources resets it.
		openQuery[lf] = true;
		return getPDB().openQueryFile(rs, lf, callLevel);
	}

	/** 	Activates the VWT delay counter used on all blocking input/output operations.
	* the time between successive retries is inreased. Delay is turned off by
	* passing a zero period to the method. Active CJB Sessions only
	* @param lfn file on which we want this to have an effect
	* @param period of delay in seconds*/
	public void setOvrDelay(int lfn,int seconds)
	{
		getPDB().setOvrDelay(lfn,seconds);

		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(56, "RLA.setOvrDelay2 " + generic.mdbName + "=" + seconds);

		// The delay is in seconds, and 0 turns the read retry off.
		delay[lfn] = seconds;
	}

	/** Sets the VWT delay counter for all lfns
	 * @see mvx.db.common.IDB#setOvrDelay(int)
	 */
	public void setOvrDelay(int seconds)
	{
		for(int i=0; i< delay.length; i++)
				setOvrDelay(i,seconds);
	}

	/** 	Deletes all records of a local or remote file.
	* Not implemented for RLA.
	*/
	public void DELET_ALL()
	{
		// Nothing is deleted; the call is only traced.
		if ( (KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,sessionID+" RLA DELET_ALL(): Not implemented in RLA");
	}
	
	public GenericDef getDef()
	{
		return generic.getDefinition();
	}
	
	private void setContentsMOP(byte[] tmp,int lfn)
	{
		rec[pos[lfn]].setContents(tmp);
		generic.setContentsMOP(rec[pos[lfn]]);
	}
	
	/** @param lfn - logical file number, used to determine correct BLOB stack */
	private void setContents(byte[] inTmp, int lfn)
	{
		setContents(inTmp,lfn,true);
	}
	
	
	private void setContents(byte[] inTmp, int lfn,boolean convertBlob)
	{
    	byte[] tmp;

		if (getDef().getNumberOfBlobs(lfn)!=0 && convertBlob)
		{
			tmp= convBLOBFromRLADriverFormat(lfn, inTmp, getDef());
			rec[pos[lfn]].setContents(tmp);
		}
		else 
		{
				rec[pos[lfn]].setContents(inTmp);
		}
		
		generic.setContents(rec[pos[lfn]],lfn);
	}

	/** @param lfn - logical file number, used to determine correct BLOB stack */
	private byte[] getContents(int lfn)
	{
		if (getDef().getNumberOfBlobs(lfn)!=0)
			return convBLOB2RLADriverFormat(lfn, generic.getContentsEx(lfn).trim()); 
		
			return generic.getContentsEx(lfn).trim();
	}

	/** Converts a record, formated for RLA driver (adaptation function),
	 * to original ReC format (adaptation function) */
	static byte[] convBLOBFromRLADriverFormat(int lfn,byte[]rlaRec,GenericDef def)
	{
		int rlaBytePosition=0;
		int orgBytePosition=0;

		int orgByteLength=def.getRecordSize(lfn);
		byte[] orgRec=new byte[orgByteLength];
		int lengthOfField=0;
		
		for(int i=0; i < def.getNrOfFields(lfn) ; i++)
		{
			lengthOfField=def.getFieldByteLength(lfn,i);
			if (def.getFieldType(i,lfn)==3)
			{
				lengthOfField=def.getFieldLength(i,lfn);
				System.arraycopy(rlaRec,rlaBytePosition+2,orgRec,orgBytePosition,lengthOfField);
				rlaBytePosition+=2;
				rlaBytePosition+=lengthOfField;
			}			
			else
			{
				System.arraycopy(rlaRec,rlaBytePosition,orgRec,orgBytePosition,lengthOfField);
				rlaBytePosition+=lengthOfField;
			}
			orgBytePosition+=lengthOfField;
		}
		return orgRec;
	}	

	/** Converts a record from original ReC format (adaptation function)
	 * to a format adapted for use with RLA driver, (adaptation function) */
	private byte[] convBLOB2RLADriverFormat(int lfn,byte[]orgRec)
	{
		int rlaBytePosition=0;
		int orgBytePosition=0;

		int orgByteLength=getDef().getRecordSize(lfn);
		byte[] rlaRec=new byte[orgByteLength + (2 * getDef().getNumberOfBlobs(lfn))];
		int lengthOfField=0;
		
		for(int i=0; i< getDef().getNrOfFields(lfn); i++)
		{
			lengthOfField=getDef().getFieldByteLength(lfn,i);
			if (getDef().getFieldType(i,lfn)==3)
			{
				lengthOfField=getDef().getFieldLength(i,lfn);
				// The 2-byte prefix is taken from bytes 2 and 3 of the field itself, and the whole
				// field follows it.
				System.arraycopy(orgRec,orgBytePosition+2,rlaRec,rlaBytePosition,2);
				System.arraycopy(orgRec,orgBytePosition,rlaRec,rlaBytePosition+2,lengthOfField);
				rlaBytePosition+=lengthOfField;
				rlaBytePosition+=2;
			}			
			else
			{
				System.arraycopy(orgRec,orgBytePosition,rlaRec,rlaBytePosition,lengthOfField);
				rlaBytePosition+=lengthOfField;
			}
			orgBytePosition+=lengthOfField;
		}
		
		// The result is cut to the bytes actually laid out.
		byte[] returnRec=new byte[rlaBytePosition];
		
		System.arraycopy(rlaRec,0,returnRec,0,rlaBytePosition);
		
		return returnRec;
	}	

	/**
	 * This static cache is shared by all instances and never cleared. Negative results are kept
	 * too, so a table created later still counts as missing. The yes/no objects tell a cached "no"
	 * apart from an absent entry.
	 */
	private boolean tableExistsInSchema(String schemaAndTable)
	{
	    synchronized(schemaTableCache)
	    {
	        Object result=schemaTableCache.get(schemaAndTable);
	        
	        if (result==null)
	        {			    
 			    result=yes;
			    
			    if (!generic.session.tableExistsInSchema(schemaAndTable))
				{
				    result=no;
				}	
				
				schemaTableCache.put(schemaAndTable,result);
	        }
	        
	        return result==yes;
	    }
	}

	public void setTable(String newTable)
	{
		for (int i = 0; i < LFns.length; i++)
		{
			setTable(newTable,i);
		}
    }
    
    /**
     * A synched pointer belongs to the RLAAS400 it was taken from, so here it is only dropped,
     * never unlocked, pooled or closed. Other pointers are unlocked if locked. OSS files are
     * closed; others are rewound to the start and returned to the pool. Override files are pooled
     * under the key override+lfn and closed if the pool does not take them. Close failures are
     * ignored, and all per-lfn state is reset afterwards.
     */
    private void returnToPoolOrClose(int lfn)
    {
        if (!synched[lfn] && fp[lfn]!=null) 
        {
	        if ((readFlags[lfn]&FILE_LOCKED)!=0) fp[lfn].unlock();
	        if (getDef().isOSSDef())
            {
                //OSSFile
                try
	            {
	                ((RLAFile)fp[lfn]).close();
	            }
	            catch(Exception e)
	            {
	            }
            }
            else
            {
	           	fp[lfn].getKey(OP_START, dummyKey, dummyKey.length);

	            if (override[lfn]==null)
	            {
		            pool.setFile((RLAFile) fp[lfn], lfn);
	            }
	            else
	            {
    
			        if (!RLAFilePool.setFP(override[lfn]+lfn, (RLAFile) fp[lfn]))
					{ 
					    try
					    {
							((RLAFile) fp[lfn]).close();
					    }
					    catch(Exception e)
					    {
					    }
					}   
	            }
	        }
        }
        fp[lfn]=null;
        synched[lfn]=false;
        readFlags[lfn]=0;
        override[lfn]=null;    
    }

	/**
	 * The current pointer is released first. With null, the override is set to first library plus
	 * MDB name only when that table exists; otherwise it stays null and the pool file is used.
	 */
	public void setTable(String newTable,int lfn)
	{
        returnToPoolOrClose(lfn);

		String schema=null;
		String table=null;
		
		if (newTable==null)
		{
		    schema=generic.session.getFirstLib();
		    table=generic.mdbName;
		    
		    if (!tableExistsInSchema(schema+'.'+table))
		    {
		    	return;
		    }
		}
		else
		{
		    //Format must be schema.table or schema/table    
		    
		    int pix=Math.max(newTable.indexOf('.'),newTable.indexOf('/'));
		    
	    	if (pix>0)
		    {
		     	schema=newTable.substring(0,pix);
		     	table=newTable.substring(pix+1);
		    }
		    else table=newTable;
		}
		
        // A name longer than 6 characters whose last two characters are an LF name of this
        // definition loses those two characters. For example, an 8-character name ending in an LF
        // name keeps its first 6.
        if (table.length()>6)
        {   //strip a trailing LF suffix from the table name
            if (getDef().getLFNumber(table.substring(table.length()-2))>=0)
            {
                table=table.substring(0,table.length()-2);
            }
        }
        
        //Set the override	
		if (schema==null)	override[lfn]=table;
		else override[lfn]=schema+'.'+table;    
	}
	
    /**
     * Only the last size is kept as a fast path. Because latestMopSize starts at 0 and mopDef at
     * null, size 0 returns null. A size with no MDB name returns null and leaves the cache
     * unchanged.
     */
    private GenericDef getMDBMop(int size) 
    {
        // Cache the last size -> MDB mapping to avoid repeated lookups during READ's
        if (latestMopSize == size) return mopDef;

        if (mopTable == null)
            mopTable = new MvxHashtable(7); // Use a prim value
            
        if ((mopDef = (GenericDef) mopTable.get(new Integer(size))) != null) 
        {
            latestMopSize = size;
            return mopDef;
        }
        
        String nameMDBMop = getDef().getMDBName(size);
        
        if(nameMDBMop == null) return null;
        
		mopDef=DescriptionProvider.getMDB(nameMDBMop);
        mopTable.put(new Integer(size), mopDef);
        latestMopSize = size;
        return mopDef;
    }
    
	/** Used by SETLL_SCAN and SETGT_SCAN aswell */
	private boolean prepareScan(
		String rs,
		int lfn,
		MvxRecord startKey,
		int OP_CODE)
	{
		readFlags[lfn] |= READ_SCAN;
		if (OP_CODE == OP_SETLL)
		{
			getPDB().SETLL_SCAN(rs,lfn, startKey);
		}
		else if (OP_CODE == OP_SETGT)
		{
			getPDB().SETGT_SCAN(rs,lfn, startKey);
		}

		if (!isScanNeeded(rs,startKey,lfn)) return false;
			
		return true;
	}

	/**
	 * The WHERE string is read as tab-separated triples of field, operator and value. A scan is
	 * needed when any operator does not start with "LK", or when an LK value holds '*' or '%'. For
	 * example, "A\tLK\tX*" and "A\tEQ\tX" need a scan, "A\tLK\tXY" does not, and a null WHERE
	 * needs none.
	 */
	private boolean isScanNeeded(String rs,MvxRecord startKey,int lfn)
	{
	
		if (scanprovider == null) return false;
	
		MvxString scanString=scanprovider.getWHERE(generic.mdbName,rs);

		
		if (scanString == null) return false;

		// PARSE FOR WILD CARDS , 
		int nextTokenType = 0;
		int lastOpIndex = 0;
		      
		for (int i = 0; i < scanString.length(); i++)
		{
			if (scanString.charAt(i) == '\t')
			{
				if (nextTokenType == 0)
				{
					
					nextTokenType++;
					lastOpIndex = i +1; 
				} else if (nextTokenType == 1)
				{

					if (scanString.charAt(lastOpIndex) != 'L' || scanString.charAt(lastOpIndex + 1) != 'K')
					{
						return true;
					}
					lastOpIndex = i +1;
				nextTokenType++;
				} else // Now we have filed name to scan in
				{
					
					if (scanString.indexOf('*',lastOpIndex,i)>=0)
					{
							return true; 
					}
					if (scanString.indexOf('%',lastOpIndex,i)>=0)
					{
							return true; 
					}
					nextTokenType = 0;
				}               
			}
		}
		
		// The last value has no closing tab, so it is checked here.
		if (nextTokenType == 2)
		{
			if (scanString.indexOf('*',lastOpIndex,scanString.length()) >= 0)
			{
				return true;
			}
			if (scanString.indexOf('%',lastOpIndex,scanString.length()) >= 0)
			{
				return true;
			} 
		}
		
		return false;
	}

	private void checkErrno(int lfn,byte[] key)
	{
		if (errno==-5032) 
		{
			String lockString = null;
			
			if (m_canDisplayRecordLocks) 
			{
				try
				{
					lockString=getGlobalRecordLocks();
				}
				catch(IOException e)
				{
					lockString=getRecordLocks("Local subsystem (could not connect to remote subsystems)"); 
				}
			}
			
			// freeResources runs before each throw. After any of these exceptions, all file
			// pointers are back in the pool or closed, held locks are released, and query mode and
			// delays are reset.
			freeResources();
			
			StringBuffer sb=new StringBuffer();
			sb.append("File: "+generic.mdbName+generic.getLFName(lfn));
			
			if (key!=null)
			{
				try
				{
					sb.append(" Key: "+getKeyString(lfn,key));
				}
				catch(Exception e)
				{
				}
			}
			
			if (lockString!=null) 
			{
				sb.append("\nCurrent Record Locks:\n"+lockString);
			}
			
			throw new RuntimeException(FNDMessage.FND0023(sb.toString()));
		}

		if (errno==-5026)
		{
			freeResources();
				
			throw new RuntimeException(FNDMessage.FND0024(sessionID, generic.mdbName));
		}
	
		// Only -1, -3102 and -5034 return here without throwing, and the callers then report
		// false. CHAIN logs -3102 as no key match and WRITE reports -5034 as a duplicate key, so
		// WRITE_CHK returns false on a duplicate instead of throwing.
		if (errno!=-1 && errno!=-3102 && errno!=-5034)
		{
		    // The error text is read before freeResources, because freeResources sets every fp
		    // entry to null.
		    String errorString=fp[lfn].getErrorString(errno);
		    freeResources();
			throw new RuntimeException(FNDMessage.FND0025(sessionID, errno, errorString));
		}
	}  

  /** Build global list of locks */
	private static String getGlobalRecordLocks() throws IOException
	{
    StringBuffer sb=new StringBuffer();

    ASupervisor aSuper=new ASupervisor();
    aSuper.check();
    if (aSuper.isUp()) 
    {
      Enumeration enServers=aSuper.listServers();
      while (enServers.hasMoreElements()) 
      {
        AServer aServer=(AServer)enServers.nextElement();

        aServer.check();
        if (aServer.isUp()) 
        {
          Enumeration enSubs=aServer.listSubsystems();
          while (enSubs.hasMoreElements()) 
          {
            ASubs aSubs=(ASubs)enSubs.nextElement();

            aSubs.check();
            if (aSubs.isUp()) 
            {
              int flags=aSubs.getFlags();
              String sub= "Sub"+GenericSView.getFlagsBuf(flags);
              if (aSubs.key!=null && aSubs.key.length()>0) 
              {
                sub+=':'+aSubs.key;
              }
              sub+=" "+aSubs.getAddr()+":"+aSubs.getPort();

              String srl=aSubs.getRecordLocks(sub);
              sb.append(srl);

              // find active jobs
              int start=srl.indexOf("Thread-id: ");
              int end=srl.indexOf("Rp:");
              HashSet ids=new HashSet();
              while (start>0 && end>0) 
              {
                String id=srl.substring(start+11,end).trim();
                srl=srl.substring(end+3);
                int thid=Integer.parseInt(id,10);
                Integer intgr=new Integer(thid);
                if (!ids.contains(intgr)) 
                {
                  ids.add(intgr);

                  AJob aJob=aSubs.getJob(thid);
                  if (aJob!=null) 
                  {
                    sb.append("> Job: SessionID="+aJob.getSessionID());
                    sb.append(", Thread-id "+thid);

                    // display information about owner & stack
                    sb.append(", Owner="+aJob.getOwner()+", Callstack=");
                    Enumeration en=aJob.getStack();
                    while (en.hasMoreElements()) 
                    {
                      AJob.Stack s=(AJob.Stack)en.nextElement();
                      sb.append(s.name);
                      if (en.hasMoreElements()) 
                      {
                        sb.append("->");
                      }
                    }

                    aJob.release();
                  } 
                  else 
                  {
                    sb.append("> Job with thread-id "+thid+" no longer exists");
                  }
                  sb.append('\n');
                }

                start=srl.indexOf("Thread-id: ");
                end=srl.indexOf("Rp:");
              }
            }
            aSubs.release();
          }
        }

        aServer.release();
      }


      // display supervisor locks last
      sb.append(aSuper.getRecordLocks("Supervisor"));

      aSuper.release();
    }

    return sb.toString();
	}

	public static String getRecordLocks(String sub)
	{
		if (!m_canDisplayRecordLocks) return "mvx.db.common.RLAAS400: getRecordLocks() not supported by rla driver version "+RLAFile.getVer()+" (upgrade to "+m_version+" or higher)";
		String[] recordLocks=null;

		// get list of record locks
		try {
			recordLocks=RLAFile.getRecordLocks(); 
		} catch(Throwable t) {
			t.printStackTrace();
		}

		// build list of resolved record locks
		StringBuffer rls=new StringBuffer();
		rls.append("----- "+sub+'\n');
		boolean locksFound=false;
		if(recordLocks!=null) {
			for(int i=0;i<recordLocks.length;i++) {
				if(recordLocks[i]!=null) {
					String s=recordLocks[i];
					int ix=s.indexOf("Key: ");
					// The listing stops at the first entry without a key.
					if (ix<0) break; // bail on first non key lock
					try {
						if (ix>0) {
							locksFound=true;
							ix+="Key: ".length();
							
							String hex=s.substring(ix).trim();
							// The key is a hex string, two characters per byte; an odd trailing
							// character is dropped.
							byte[] hexBytes=new byte[hex.length()/2];
							for (int j=0;j<hexBytes.length;j++) {
								hexBytes[j]=(byte)Integer.parseInt(hex.substring(j*2,j*2+2),16);
							}
							int lfn=-1;
							GenericDef def=null;
							int start=s.indexOf('/');
							int end=s.indexOf("RRN: ");
							if (start>0 && end>0) {
								// The LF name is the last two characters of the name between '/'
								// and "RRN: ", and the definition class is loaded by name. Any
								// failure leaves the line as it came.
								String logical=s.substring(start+1,end-1).trim();
								String mdb=logical.substring(0,logical.length()-2);
								String lf=logical.substring(logical.length()-2);
								def=(GenericDef)Class.forName("mvx.db.def.d"+mdb).newInstance(); 
								lfn=def.getLFNumber(lf);
							}
							if (lfn>=0 && def!=null) {
								s=s.substring(0,ix);
								s+=getKeyString(lfn, hexBytes,def);
							}
						}
					} catch(Throwable t) { }
					rls.append(s);
					rls.append('\n');
				}
			}
		}
		// "NONE" is written when the driver answered without key locks; the other text is written
		// when it gave no list at all.
		if (!locksFound) {
			if(recordLocks==null) rls.append("UNKNOWN (DRIVER FAILED TO RESPOND)\n");
			else rls.append("NONE\n");
		}

		return rls.toString();
	}
	
	public void clear(){
	}

	public void freeResources()
	{
		if ((KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,"RLAAS400.freeResources() --> clean up..");

 
  		// The SQL layer is freed first, then each lfn is returned and its query mode and delay are
  		// cleared.
  		if (pdb != null)
		{
			pdb.freeResources();
			pdb=null;
		}
		

		for (int i=0;i<fp.length;i++)
		{
           returnToPoolOrClose(i);
           openQuery[i]=false;
		   delay[i]=0;
		}
	}

	public void syncPosFromIDB(IDB idb,int lfn,boolean callLevelUp)
	{
		if (checkIfSQL(lfn))
		{
			getPDB().syncPosFromIDB(idb,lfn,callLevelUp);
			return;
		}

		if (!(idb instanceof RLAAS400))
		{
			KQLOG.E(
				sessionID
					+ " RLA syncPosFromIDB: failure ****************************\n"
					+"The program has failed to Synchronize file pointers when doing override.\n"
					+"Fuctional Error will probably occure because off this, check cause...!" );
			return;
		}
		
		RLAAS400 rla = (RLAAS400) idb;

        // The state is adopted only once, and only when called from the lower call level. The
        // other instance's file pointer, SQL layer, flags and override are shared, not copied, and
        // synched keeps this side from closing the pointer. The own SQL layer is freed before it
        // is replaced.
        if (!synched[lfn] && callLevelUp)
        {
            returnToPoolOrClose(lfn);
            
            fp[lfn] = rla.fp[lfn];
		    synched[lfn] = (fp[lfn]!=null);
            
		    openQuery[lfn] = rla.openQuery[lfn];
            if (pdb!=null) pdb.freeResources();
		    pdb = rla.pdb;
            delay[lfn] = rla.delay[lfn];
            readFlags[lfn]=rla.readFlags[lfn];
            override[lfn]=rla.override[lfn];
    
        }
	}

	private byte[] stampBytes = null; //Buffer to hold the time stamp value fetched from the driver

	private void insertLMTS(byte[] inTo,int lmtsIndex)
	{
		// Current time in milliseconds, as 18 digits, at the LMTS field offset of format 0.
		MvxLang.setLongToBytes(inTo, getDef().getFieldOffset(lmtsIndex,0),System.currentTimeMillis(),18);
	}

	/**
	 * @param inTo buffer to insert at specified TSTMoffset
	 */
	private void insertTSTM(int lfn,byte[] inTo)
	{
		// The 52-byte stamp from the driver is copied into the TSTM field, using the field offset
		// of record format 0 for any lfn.
		int tstmIndex=getDef().getTSTMIndex();
		
		int tstmOffset=getDef().getFieldOffset(tstmIndex,0);
		
		if (stampBytes==null) stampBytes=new byte[52];

 		fp[lfn].getTimeStamp(stampBytes, stampBytes.length);

		System.arraycopy(stampBytes,0,inTo,tstmOffset,stampBytes.length);
	}
	
	private String getKeyString(int lf,byte[] key)
	{
		return getKeyString(lf,key,getDef());
	}
	private static String getKeyString(int lf,byte[] key,GenericDef traceDef)
	{
		int nrOfKeyFields= traceDef.getNrOfKeysInLF(lf);
		
		StringBuffer str=new StringBuffer();
		
		for (int i=0; i < nrOfKeyFields; i++)
			{
				// For a partial key, only fields whose offset lies inside the given bytes are
				// shown.
				if (key.length > traceDef.getKeyOffset(lf,i))
				{
				str.append(traceDef.getKeyName(lf,i));
				str.append(" = '"+getKeyVals(lf,key,i,traceDef)+ "' ");
				}
			}
		return str.toString();	
	}
	
	private static String getKeyVals(int lf ,byte[] key,int keyNr,GenericDef traceDef)
	{
		GenericDef desc= traceDef;
		String str;
		int nrDec=0;
		int i=keyNr;
		
		int fieldType=desc.getKeyType(lf,i);
		
		if (fieldType==0)
		{
			char[] dest=new char[desc.getKeyLength(lf,i)];
			
			MvxLang.getCharsFromBytes(dest,0,dest.length,key,desc.getKeyOffset(lf,i));
		
			str=new String(dest);
		}
		else if (fieldType==1)
		{
			nrDec=desc.getKeyNrOfDecimals(lf,i);
			
			int value	=0;
			long valu	=0;
			double val	=0;						
					
			if( nrDec==0 )
			{
				// Below 10 digits the value fits an int, whose largest value has 10 digits; longer
				// keys are read as long.
				if (desc.getKeyLength(lf,i) < 10)
				{
					value=MvxLang.getIntFromBytes(desc.getKeyLength(lf,i),key,desc.getKeyOffset(lf,i));
					return new String(""+value);
				}
				else
				{
					valu=MvxLang.getLongFromBytes(desc.getKeyLength(lf,i),key,desc.getKeyOffset(lf,i));
					return new String(""+valu);
				}
			}
			else
			{
				val=MvxLang.getDoubleFromBytes(desc.getKeyLength(lf,i),desc.getKeyNrOfDecimals(lf,i),key,desc.getKeyOffset(lf,i));
				return new String(""+val);
			}
		}
		else
			str="#ERROR#";
		return str;
	}
	
	public static String getRecordString(int lf,byte[] rec, GenericDef traceDef, GenericMDB genMDB)
	{
		StringBuffer str=new StringBuffer();
		
		
		if (traceDef.isMultipleRF())
		{
			rec=genMDB.convertToMOPFormat(rec);
		}
		else if(traceDef.getNumberOfBlobs(lf)>0)
		{
		 	// For BLOB LFs the passed bytes are ignored and the current record is taken from
		 	// generic.
		 	rec=genMDB.getContentsEx(lf).trim();
		}
		
		int nrOfFields= traceDef.getNrOfFields(lf);
		
		// With isRR the last field is left out.
		if (traceDef.isRR())	nrOfFields--;
		
		for (int i=0; i < nrOfFields; i++)
			{
			    str.append(traceDef.getFieldName(i,lf));
				str.append(" = '"+getRecordVals(lf,rec,i,traceDef,genMDB)+ "' ");
			}
		return str.toString();
	}
	
	public static String getRecordVals(int lf,byte[] data,int index, GenericDef traceDef, GenericMDB genMDB)
	{
		int i=index;
		GenericDef desc= traceDef;
		
		int nrDec=0;
		
		int value	=0;
		long valu	=0;
		double val	=0;

		String str = null;
		
		int fieldType=desc.getFieldType(i, lf);
		
		if( fieldType==0)
		{
			char[] dest=new char[desc.getFieldLength(i, lf)];
			MvxLang.getCharsFromBytes(dest,0,dest.length,data,desc.getFieldOffset(i, lf));
			str=new String(dest);
		}
		else if(fieldType==1)
		{	
			nrDec=desc.getFieldNrOfDecimals(i, lf);				
			
			if( nrDec==0 )
			{
				// Below 10 digits the value fits an int; longer fields are read as long.
				if (desc.getFieldLength(i, lf) < 10)
				{
					value=MvxLang.getIntFromBytes(desc.getFieldLength(i, lf),data,desc.getFieldOffset(i, lf));
					str=new String(""+value);
				}
				else
				{
					valu=MvxLang.getLongFromBytes(desc.getFieldLength(i, lf),data,desc.getFieldOffset(i, lf));
					str=new String(""+valu);
				}
			}
			else
			{
				val=MvxLang.getDoubleFromBytes(desc.getFieldLength(i, lf),desc.getFieldNrOfDecimals(i, lf),data,desc.getFieldOffset(i, lf));
				str=new String(""+val);
			}
		}
		else if( fieldType==3)
			str="BLOB";
		
		return str.trim();
	}

	protected void finalize()
	{
		if ( (KQLOG.comF & 0x38) != 0)
			KQLOG.C(56,"RLAAS400.finalizer() --> calling freeResources..");

		freeResources();
	}
	
	public static String getVer(){
		return version;
	}
	
}
