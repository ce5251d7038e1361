/*
 * GenericMDB maps RPG-style record operations (SETLL, READ, CHAIN, WRITE, UPDAT, DELET and their
 * lock, scan and open variants) onto a per-LF array of IDB access methods chosen by a strategy
 * number. Each public operation runs ensure_init, resolves the LF name to an index with
 * getLFNumber, stores it in the shared lfn field, sets the job status, delegates to mdbs[lfn] and
 * resets the status. Subclasses supply record buffers, key records and contents through the
 * abstract methods, and the field getters and setters work on those buffers using the GenericDef
 * layout. A text-index search mode, started by SETLL_SEARCH, makes later READE calls walk keys
 * from an IndexReader instead of the file. Open query file support rewrites the query with
 * schema-qualified names and can move an LF onto an in-memory RamDb that holds the result rows.
 */
package mvx.db.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import mvx.app.common.Interactive;
import mvx.app.common.MvxEnv;
import mvx.app.common.MvxLang;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALTask;
import mvx.db.oss.OSSGenMDB;
import mvx.db.search.DbUtil;
import mvx.db.search.IndexReader;
import mvx.db.sql.DescriptionProvider;
import mvx.dsp.common.ISETxxWHERE;
import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.runtime.ISerializable;
import mvx.runtime.MvxDBProvider;
import mvx.runtime.MvxPool;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxIndexHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * GenericMDB - abstract layer over data repositories, providing a programming interface that matches
 * the RPG op-codes.
 * 
 * For each LF an entry in the mdbs array indicates the access method to be used for that LF.
 * 
 * GenericMDB has support for search index.
 */
public abstract class GenericMDB implements ISerializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Prefix marking an index result key that switches READE to another related table instead of
	 * naming a record; the table name follows the prefix.
	 */
	private static final String TABLE_PREFIX = "%TABLE%=";
	/**
	 * Read once by the static initializer; when true, the write operations prefix their job status
	 * with "E-" or "I-" according to the transaction type.
	 */
	private static boolean showTransType = false; // show transaction type in job status

	/**
	 * Used for caching, DAL tasks and field selections; set on first init from the simple class
	 * name (or the first table for OSSGenMDB), and changed by setDefName when reads switch to a
	 * sorting option definition.
	 */
	public String mdbName;
	
	/*  TABLE Definitions for this class  */
	private MvxRecord[] records;
	/**
	 * LF names indexed by LF number; getLFNumber searches this array, so its order defines the
	 * numbering that mdbs, table, posMap and the lock arrays follow.
	 */
	private String[] lfnames;
	/**
	 * Table name per LF; setTable may qualify entries with a schema, and freeResources strips such
	 * a prefix again when tablesModified is set.
	 */
	private String table[];
	
	/**
	 * Maps an LF number to its slot in records, so several LFs can share one record buffer;
	 * ensureSortingOption appends slots for sorting option LFs.
	 */
	private int posMap[];

	/*  I-O mechanism  */
	private boolean tablesModified = false;
	
	public static final int defaultResultSetSize = 32;
	public static final int NO_POS = 0;
	public static final int BEFORE = 1;
	public static final int AFTER = 3;
	public static final int ON = 2;
	/**
	 * The values 1 and 3 equal the control byte values getParsedControl produces for an unchanged
	 * loaded field and for a changed field.
	 */
	public static final byte LOADED = 1;
	public static final byte CHANGED = 2;
	public static final byte CHANGE = 3;
	
	/**
	 * Caching is forced off when MvxDBProvider.DB_STRATEGY is 2, whatever the caller asks; the
	 * resulting flag is logged and then read through smartCached().
	 */
	private void enableCache(boolean enable) {
		if (MvxDBProvider.DB_STRATEGY == 2) {
			enable = false;
		}
		if (KQLOG.isLoggingC(56))
			KQLOG.C(8, "SmartCache: "+(enable? "enabled" : "disabled")+" for "+mdbName+(SmartCache.isLocal(mdbName)? " (jvm local)" : ""));
		smartCached = enable;
	}
	final boolean smartCached() {
		return smartCached;
	}
	/* cache not supported for dbs with multiple rf or fields with blob set */
	private boolean smartCached = false;	

	/*  I-O mechanism  */
	public int lfn = -1;
	/**
	 * Transient, so after deserialization setSaveState must restore it; nearly every operation
	 * reaches it through setJobStatusMDB.
	 */
	public transient MvxSession session;
	
	/**
	 * One entry per LF, zeroed again on each init and by clearLocks; ensureSortingOption extends
	 * both arrays by 108 entries.
	 */
	public int lockState[];
	public int lockCallLevel[];
	
	public String callerPgm = null;
	public String tmpID = "notSet";
	
	/**
	 * One cached instance per kind of access method; ensure_init reuses an existing instance when
	 * the strategy switches back, and pdb serves both the hybrid and the SQL strategy.
	 */
	private transient PhysicalMDB pdb;
	private transient RamDb rdb;
	private transient RLAAS400 rladb;
	private transient CacheDb cdb;		
	/**
	 * The access method ensure_init installs for every LF; a CacheDb built later wraps whatever
	 * this already holds.
	 */
	private transient IDB mdb;
	
	/**
	 * Strategy chosen by init(int); a change clears initialized so the next operation rebuilds
	 * mdbs.
	 */
	private int mdbStratType;
	private boolean initialized = false;
	/**
	 * Access method per LF number; ensure_init fills every entry with one shared object, while
	 * setMDB, setOVR, openQueryFile and syncPosFromMDB replace single entries.
	 */
	private transient IDB mdbs[] = null;
	private transient MvxPool dbPool = null;

	public int globalLock = 0;
	/**
	 * Stays -1 unless the CACHEDB strategy sets it to RamDbTable.CACHE_JOBNR or setJobNr is
	 * called.
	 */
	private int jobNr = -1;	
	
	/* Strategy types */
	public static final int MDB_STRAT_ = 7;
	/**
	 * Values accepted by init(int); ensure_init builds RamDb, RLAAS400, HybridMDB, PhysicalMDB or
	 * CacheDb for 1 to 6 in turn, with 5 and 6 both giving a CacheDb.
	 */
	public static final int MDB_STRAT_RAMDB = 1;
	public static final int MDB_STRAT_RLAAS400 = 2;
	public static final int MDB_STRAT_HYBRID = 3;
	public static final int MDB_STRAT_SQL = 4;
	public static final int MDB_STRAT_CACHEDB = 5;
	public static final int MDB_STRAT_LOCAL_CACHEDB = 6;

	/**
	 * Aggregates through the LF's access method; aggregate then wraps the returned aggregator in
	 * an AggregateResult together with the table, definition and field.
	 */
	private MvxEnv.ColumnAggregator COLUMN_AGGREGATE(String lf,String column, MvxRecord key) {
		ensure_init();
		int lfn = getLFNumber(lf);
		setJobStatusMDB("COLUMN_AGGREGATE", lfn);
		MvxEnv.ColumnAggregator agg = mdbs[lfn].COLUMN_AGGREGATE(lfn, column, key);
		resetJobStatusMDB();
		return agg;
	}
	
	/**
	 * Aggregates the values of a column.
	 * @param fieldName name of the column for which the statistics shall be calculated
	 * @return AggregateResult object that will hold the aggregated values
	 */
	public AggregateResult aggregate(String lf,String fieldName) {
		return aggregate(lf, fieldName,null);
	}

	/**
	 * When key is supplied, the aggregation will only be performed across records matching the key.
	 * @see GenericMDB#aggregate(String, String)
	 */
	public AggregateResult aggregate(String lf, String fieldName, MvxRecord key) {
		// Arguments are evaluated left to right, so the aggregation runs before the table name and
		// LF number are looked up through def.
		return new AggregateResult(COLUMN_AGGREGATE(lf,fieldName,key), getTable(def.getLFNumber(lf)), getDefinition(),fieldName,def.getLFNumber(lf));
	}

	public long count(String lf) {
		return count(lf,null);
	}

	/**
	 * Counts by aggregating the LF's first field (field 0) and taking the count from the result; a
	 * null key aggregates without a key restriction.
	 */
	public long count(String lf, MvxRecord key) {
		int lfn = getLFNumber(lf);
		String fieldName = getDefinition().getFieldName(0,lfn);
		return aggregate(lf, fieldName,key).getCount();
	}

	/**
	 * @param mdbType used to specify which access method to be used for the instance
	 * i.e. the value of mdbStratType. MDB_STRAT_SQL is forced to MDB_STRAT_RLAAS400
	 * when MvxDBProvider.DB_STRATEGY is 2, except for OSSGenMDB.
	 */
	public void init(int mdbType) {
		// Example: with DB_STRATEGY 2, init(MDB_STRAT_SQL) on a regular subclass stores
		// MDB_STRAT_RLAAS400, while an OSSGenMDB keeps the SQL strategy.
		if (MvxDBProvider.DB_STRATEGY == 2 && mdbType == MDB_STRAT_SQL && !(this instanceof OSSGenMDB)) {
			mdbType = MDB_STRAT_RLAAS400;
		}
		// Only a real change resets initialized; repeating the current type leaves the built
		// access methods and their positions in place.
		if (mdbStratType != mdbType) {
			mdbStratType = mdbType;
			initialized = false;
		}
	}
	
	/**
	 * Lazily initializes the access method for the current strategy.
	 */
	private void ensure_init() {
		if (initialized)
			return;
		
		// Set before the access method is built, so the flag is already true while the switch and
		// mdb.init run.
		initialized = true;
		switch (mdbStratType) {
		case GenericMDB.MDB_STRAT_RAMDB:
			if (rdb == null) {
				rdb = new RamDb();
			}
			mdb = rdb;

			if (KQLOG.debF)
				KQLOG.D(getClass().getName()+"MDB "+mdb+" (QTEMP) is initiated in RamDb");
			
			break;
			
		case GenericMDB.MDB_STRAT_RLAAS400:
			if (rladb == null) {
				rladb = new RLAAS400();
			}
			mdb = rladb;
			
			break;
			
		case GenericMDB.MDB_STRAT_HYBRID:
			if (pdb == null) {
				pdb = new HybridMDB();
			}
			mdb = pdb;
			
			break;
			
		case GenericMDB.MDB_STRAT_SQL:
			if (pdb == null) {
				pdb = new PhysicalMDB();
			}
			mdb = pdb;
			
			break;

		case GenericMDB.MDB_STRAT_CACHEDB:
			// Only the CACHEDB strategy tags this instance with the cache job number;
			// LOCAL_CACHEDB leaves jobNr untouched.
			jobNr = RamDbTable.CACHE_JOBNR;	
			if (cdb == null) {
				// A CacheDb created after another strategy wraps the previous access method; one
				// created first uses its no-argument constructor.
				if (mdb != null) {
					cdb = new CacheDb(mdb);
				}
				else {
					cdb = new CacheDb();
				}
			}
			mdb = cdb;
			break;
			
		case GenericMDB.MDB_STRAT_LOCAL_CACHEDB:
			if (cdb == null) {
				if (mdb != null) {
					cdb = new CacheDb(mdb);
				}
				else {
					cdb = new CacheDb();
				}
			}
			mdb = cdb;
			break;

		default:
			if (KQLOG.debF) KQLOG.E("Missing case for strategy "+mdbStratType);
			break;
		}

		// The chosen access method receives the LF names, position map and record buffers, so it
		// reads and writes the same buffers the subclass exposes.
		mdb.init(this, lfnames, posMap, records);
		
		// An existing array is reused, and the loop points every LF at the one shared access
		// method, overwriting any per-LF override made earlier.
		if (mdbs == null) {
			mdbs = new IDB[lfnames.length];
		}
		
		for (int i = 0; i < lfnames.length; i++) {
			this.mdbs[i] = mdb;
		}
	}

  /**
   * Returns -1 when no search has created an IndexReader yet, otherwise the hit count of the last
   * findInIndex.
   */
  public int getSearchHitCount() {
  	if (index == null) {
  		KQLOG.E("Index is not initialized, no hits.");
  		return -1;
  	}

  	return index.getHitCount();
  }
	
  /**
   * Without an index the severity defaults to 40 and the result code below to a fixed message id,
   * each logged as an error.
   */
  public int getSearchResultSeverity() {
  	if (index == null) {
  		KQLOG.E("Index is not initialized, resultSeverity 40.");
  		return 40;
  	}

  	return index.getSeverity();
  }

  public String getSearchResultCode() {
  	if (index == null) {
  		KQLOG.E("Index is not initialized, resultCode LE00001.");
  		return "LE00001";
  	}

  	return index.getResultCode();
  }

  /**
   * Without an index the single parameter returned is the table of LF "00".
   */
  public List<String> getSearchResultParameters() {
  	if (index == null) {
  		KQLOG.E("Index is not initialized, resultParameters:["+getTable(getLFNumber("00"))+"].");
  		List<String> resultParameters = new ArrayList<String>();
  		resultParameters.add(getTable(getLFNumber("00")));
  		return resultParameters;
  	}

  	return index.getResultParameters();
  }

  /**
   * SETLL method without position value in MvxRecord (as opposed to GenericMDB#SETLL(String, MvxRecord)).
   */
	public void SETLL(String lf) {
		// Any running index search is stopped first, and searchFinished is cleared so later READE
		// and SETGT calls go to the file again.
		if (searchActive)
			stopSearch();
		searchFinished = false;
		SETLL_impl(lf);
	}
	
	/**
	 * In open query file mode the positioning is done by a DAL select task instead of the access
	 * method; a RamDb copy is then emptied so the next READ finds nothing and refills it through
	 * its DAL fallback.
	 */
	public void SETLL_impl(String lf) {
		ensure_init();
		lfn = getLFNumber(lf);
		if (mdbs[lfn].OQFMode()) {
			DALTask dalTask = new DALTask();
			// The task carries this session's id and name and the open query type stored by
			// setOpen for this LF.
			dalTask.setGlobalData(session.sessionID, session.sessionName, null, 0);
			dalTask.addSelectExtSubTask(
					3004,
					mdbName, null, null, null, lfn, getOpen(lfn), 0);
			session.transactor.taskManager.exec(dalTask);
			
			if (mdbs[lfn] instanceof RamDb) {
				mdbs[lfn].DELET_ALL();
			}
		}
		else {
			mdbs[lfn].SETLL(lfn, null);
		}
	}

	/**
	 * Positions through the access method with a null key; unlike most operations it sets no job
	 * status.
	 */
	public void SETGT(String lf) {
		if (searchActive) {
			stopSearch();
		}
		searchFinished = false;
		ensure_init();
		lfn = getLFNumber(lf);
		mdbs[lfn].SETGT(lfn, null);
	}

	/**
	 * Stops an active search before positioning, so a SETLL issued between search reads ends that
	 * search.
	 */
	public void SETLL(String lf, MvxRecord startKey) {
		if (searchActive) stopSearch();
		searchFinished = false;
		SETLL_impl(lf, startKey);
	}
	
	private void SETLL_impl(String lf, MvxRecord startKey) {
		ensure_init();
		if (startKey==null) {
			SETLL(lf);
		}
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETLL",lfn);
		mdbs[lfn].SETLL(lfn, startKey);

		resetJobStatusMDB();
	}
	/**
	 * LF used for the file reads of an index search; READE changes it when the index switches to a
	 * related table.
	 */
	String searchLf = null;
	/**
	 * Table of the search LF; READE switches the definition to this table name plus the LF when
	 * that LF is a sorting option LF.
	 */
	String searchTable = null;
	/**
	 * Created lazily by the first SETLL_SEARCH and dropped by clear and freeResources, which is
	 * why the search getters handle null.
	 */
	IndexReader index = null;
	/**
	 * Last key returned by IndexReader.findNext inside READE.
	 */
	String searchKey;
	/**
	 * When true, READE reads through the index instead of the file.
	 */
	boolean searchActive = false;
	/**
	 * True while the current index key matched as a key prefix and further READE_impl reads on
	 * that prefix are pending.
	 */
	boolean partialSearchActive = false;
	/**
	 * Makes READE and SETGT(lf, key) return at once until another positioning call clears it.
	 */
	boolean searchFinished = false;
	
	/**
	 * One-element arrays reused for single-table searches; relatedTables and the other references
	 * point either at these or at fresh arrays built for a related-table search.
	 */
	String[] relatedTableTemplate = new String[1];
	int[] relatedTableNumberOfKeysTemplate = new int[1];
	String[] relatedTableLFsTemplate = new String[1];
	String[] relatedTableLFs = new String[1];
	String[] searchString = new String[1];
	/**
	 * Filter count last returned by getNumberOfFilters; -1 means none.
	 */
	int numberOfFilters = -1;
	/**
	 * Number of key fields the current search table's index keys carry; READE uses it to choose
	 * between CHAIN and a SETLL/READE prefix read, and oldNumberOfKeys keeps the previous value
	 * for that choice.
	 */
	int numberOfKeys = -1;
	int oldNumberOfKeys = -1;
	int[] relatedTableNumberOfKeys = null;
	String[] relatedTables = null;
	/**
	 * Key term of the start key in related-table searches; READE accepts a record only when its
	 * key term over maxFilters fields equals this string, and null disables the check.
	 */
	String filterString = null;
	int maxFilters = 0;
	/**
	 * The USID, DIVI, WHLO, FACI and CUNO values of the current program, passed to every
	 * findInIndex call.
	 */
	Map<String,String> searchProperties = null;
	/**
	 * Result limit passed by the two query-string forms of SETLL_SEARCH; set by
	 * setMaxSearchResults and reset to 0 by clear.
	 */
	int maxResults = 0;
	
	/**
	 * SETLL method based on an internal text index. 
	 */
	public void SETLL_SEARCH(String lf, MvxRecord startKey) {
		ensure_init();
		Object env = session.getCurPgm();
		// Does nothing unless the current program is Interactive; when its search is inactive the
		// call falls back to a plain SETLL.
		if (!(env instanceof Interactive)) {
			return;
		}

		Interactive search = (Interactive) env;
		
		if (!search.isSearchActive()) {
			SETLL(lf,startKey);
			return;
		}		
		
		// The status uses the lfn left by the previous operation, as lf has not been resolved at
		// this point.
		setJobStatusMDB("SETLL_SEARCH", lfn);
		
		if (index == null) { // If we start for the first time get a new index reader
			index = new IndexReader();
		}
		/* Load the search filter */
		String searchQuery = search.getSearchQuery();
		
		numberOfKeys = search.getNumberKeys();

		/* handle related tables */
		String[] related = search.getRelatedTables();
		String[] search_text = null;
		this.duplicateCheck.clear();
				
		int[] relatedNumberOfKeys = search.getRelatedTableNumberOfKeys();
		String[] relatedLFs = search.getRelatedTableLFs();
		// Single-table case: the query is the program's query in parentheses followed by the key
		// term of startKey, and no record filter is kept.
		if (related == null || related.length == 0) {
			relatedTableTemplate[0] = this.getTable(this.getLFNumber(lf));
			relatedTables = relatedTableTemplate;
			
			relatedTableNumberOfKeysTemplate[0] = numberOfKeys;
			relatedTableNumberOfKeys = relatedTableNumberOfKeysTemplate;
			
			relatedTableLFsTemplate[0] = "00";
			relatedTableLFs = relatedTableLFsTemplate;
			
			filterString = null;
			search_text = searchString;
			searchQuery = "("+searchQuery+")"+index.getKeyTerm(this, lf, startKey);
			searchString[0] = searchQuery;
		} else {
			// Related-table case: slot 0 holds this LF's table, key count and LF "00", followed by
			// one entry per related table; each table gets its own query text with a key term
			// built against that table's MDB, and the main table's key term becomes the record
			// filter.
			String[] tables = new String[related.length+1];
			
			for (int i = 0; i<related.length;i++) {
				tables[i+1] = related[i];
			}
			tables[0] = getTable(getLFNumber(lf));
			relatedTables = tables;
			int[] tablesNumberOfKeys = new int[relatedNumberOfKeys.length+1];
			for(int i = 0; i<relatedNumberOfKeys.length;i++) {
				tablesNumberOfKeys[i+1] = relatedNumberOfKeys[i];
			}
			tablesNumberOfKeys[0] = numberOfKeys;
			relatedTableNumberOfKeys = tablesNumberOfKeys;
			String[] tablesLFs = new String[relatedLFs.length+1];
			for (int i = 0; i <relatedLFs.length; i++) {
				tablesLFs[i+1] = relatedLFs[i];
			}
      tablesLFs[0] = "00";
			relatedTableLFs = tablesLFs;

			filterString = index.getKeyTerm(this, lf, startKey);
			maxFilters = index.getKeyTermMaxFilters(this, lf, startKey);
			if (KQLOG.isLoggingC(1024)) {
				KQLOG.C(1024, "Record filter set to  "+filterString+" length:"+maxFilters);
			}
			
			search_text = new String[tables.length];
			search_text[0] = "("+searchQuery+") "+filterString;
			for (int i = 0; i < related.length; i++) {
				search_text[i+1] = "("+searchQuery+") "+index.getKeyTerm(this, lf, startKey,search.getMDB(related[i]));
			}
		}
		if (searchProperties == null) {
			searchProperties = new HashMap<String,String>();
		}
		
		// Refreshed on each search so the index sees the current program's values.
		searchProperties.put("USID",search.DSUSS.toStringRTrim());
		searchProperties.put("DIVI",search.LDAZD.DIVI.toStringRTrim());
		searchProperties.put("WHLO",search.LDAZD.WHLO.toStringRTrim());
		searchProperties.put("FACI",search.LDAZD.FACI.toStringRTrim());
		searchProperties.put("CUNO",search.LDAZD.CUNO.toStringRTrim());		
		
		if (KQLOG.isLoggingC(1024)) {
			for (int i = 0; i < relatedTables.length; i++) {
			  KQLOG.C(1024, "Search for table "+relatedTables[i]+":"+search_text[i]);
			}
		}
		
		searchLf = lf;
		searchTable= this.getTable(def.getLFNumber(lf));

	  // Search state is armed before findInIndex, and READE then pulls the results with findNext.
	  searchActive = true;
	  searchFinished = false;
	  partialSearchActive = false;
	  
		// Passes the program's sort field, sort direction and filter fields, with 0 as the last
		// argument where the other overloads pass maxResults.
		index.findInIndex(relatedTables, search_text, search.getSortFieldName(), search.isSortReverse(), search.getFilterFields(),searchProperties,0);
				
		resetJobStatusMDB();
	}

	private static final String[] empty = new String[]{};
	/**
	 * Searches only this LF's table with a caller-given query; an empty query returns without
	 * touching search state, and a current program that is not an MvxEnv makes the call do
	 * nothing.
	 */
	public void SETLL_SEARCH(String lf, MvxRecord startKey, String searchQuery) {
		ensure_init();
		
		if (searchQuery.length() == 0) {
			//empty search
			return;
		}
		
		Object o = session.getCurPgm();
		if (o instanceof MvxEnv) {
			MvxEnv env = (MvxEnv) o;

			if (index == null) { // If we start for the first time get a new index reader
				index = new IndexReader();
			}
			
			String search_text[] = null;
			
			this.duplicateCheck.clear();
			
			relatedTableTemplate[0] = this.getTable(this.getLFNumber(lf));
			relatedTableNumberOfKeysTemplate[0] = 0;
			relatedTables = relatedTableTemplate;
			relatedTableNumberOfKeys = relatedTableNumberOfKeysTemplate;
			relatedTableLFsTemplate[0] = "00";
			relatedTableLFs = relatedTableLFsTemplate;

			filterString = null;
			maxFilters = 0;
			search_text = searchString;
			searchQuery = searchQuery+index.getKeyTerm(this, lf, startKey);
			// Unlike the form above, the key term sits inside the parentheses; e.g. query "x"
			// gives "(x" followed by the key term and ")".
			searchString[0] = "("+searchQuery+")";

			if (KQLOG.isLoggingC(1024)) {
				KQLOG.C(1024, "Search set to "+searchQuery);
			}
			
			if (searchProperties == null) {
				searchProperties = new HashMap<String,String>();
			}
			
			searchProperties.put("USID",env.DSUSS.toStringRTrim());
			searchProperties.put("DIVI",env.LDAZD.DIVI.toStringRTrim());
			searchProperties.put("WHLO",env.LDAZD.WHLO.toStringRTrim());
			searchProperties.put("FACI",env.LDAZD.FACI.toStringRTrim());
			searchProperties.put("CUNO",env.LDAZD.CUNO.toStringRTrim());
			
			// Reads always go through LF "00" of this MDB whatever lf was given; lf only shapes
			// the key term.
			searchLf = "00";
			searchTable= this.getTable(def.getLFNumber(searchLf));

		  searchActive = true;
		  searchFinished = false;
		  partialSearchActive = false;
		  
		  setJobStatusMDB("SETLL_SEARCH", lfn);
		  
			index.findInIndex(relatedTables, search_text, "", false, empty,searchProperties,maxResults);
					
			resetJobStatusMDB();
		}
		
	}
	
	/**
	 * Like the form above but searches the given master table, with the key term built against the
	 * master's MDB; here an empty query also clears searchActive, though only when the current
	 * program is an MvxEnv.
	 */
	public void SETLL_SEARCH(String lf, String master, MvxRecord startKey, String searchQuery) {
		ensure_init();
		
		Object o = session.getCurPgm();
		if (o instanceof MvxEnv) {
			MvxEnv env = (MvxEnv) o;
			
			if (searchQuery.length() == 0) {
				//empty search
				searchActive = false;
				return;
			}
			if (index == null) { // If we start for the first time get a new index reader
				index = new IndexReader();
			}
			
			String search_text[] = null;
			
			this.duplicateCheck.clear();
			// Zero key fields sends READE down its CHAIN path when oldNumberOfKeys is also 0,
			// otherwise down the SETLL/READE path with a key over all key fields.
			numberOfKeys = 0;
			
			relatedTableTemplate[0] = master;
			relatedTableNumberOfKeysTemplate[0] = numberOfKeys;
			relatedTables = relatedTableTemplate;
			relatedTableNumberOfKeys = relatedTableNumberOfKeysTemplate;
			
			
			relatedTableLFsTemplate[0] = "00";
			relatedTableLFs = relatedTableLFsTemplate;
			
			filterString = null;
			maxFilters = 0;
			search_text = searchString;
			searchQuery = searchQuery+index.getKeyTerm(this, lf, startKey,env.getMDB(master));
			searchString[0] = "("+searchQuery+")";

			if (KQLOG.isLoggingC(1024)) {
				KQLOG.C(1024, "Search set to "+search_text);
			}
			
			if (searchProperties == null) {
				searchProperties = new HashMap<String,String>();
			}
			
			searchProperties.put("USID",env.DSUSS.toStringRTrim());
			searchProperties.put("DIVI",env.LDAZD.DIVI.toStringRTrim());
			searchProperties.put("WHLO",env.LDAZD.WHLO.toStringRTrim());
			searchProperties.put("FACI",env.LDAZD.FACI.toStringRTrim());
			searchProperties.put("CUNO",env.LDAZD.CUNO.toStringRTrim());
			
			searchLf = "00";
			searchTable= this.getTable(def.getLFNumber(searchLf));

		  searchActive = true;
		  searchFinished = false;
		  partialSearchActive = false;
		  
		  setJobStatusMDB("SETLL_SEARCH", lfn);
		  
			index.findInIndex(relatedTables, search_text, "", false, empty,searchProperties,maxResults);
					
			resetJobStatusMDB();
		} 
		
	}
	
  /**
   * Applies to later calls of the query-string SETLL_SEARCH forms; clear resets it to 0.
   */
  public void setMaxSearchResults(int maxResults) {
  	this.maxResults = maxResults;
  }
  
	/**
	 * Returns without positioning while a search is marked finished, so a finished search stays
	 * finished until another positioning call clears the flag.
	 */
	public void SETGT(String lf, MvxRecord startKey) {
		if (searchFinished) return;
		if (searchActive)
			stopSearch();
		searchFinished = false;
		ensure_init();
		lfn = getLFNumber(lf);
		
		setJobStatusMDB("SETGT", lfn);		
		
		mdbs[lfn].SETGT(lfn, startKey);
		
		resetJobStatusMDB();
	}

	/**
	 * When getNumberOfFilters yields a filter count for this LF, the scan is turned into an index
	 * search and the method returns; otherwise it positions normally.
	 */
	public void SETLL_SCAN(String lf, MvxRecord startMatchKey) {
		if (checkSearchRecord(lf, startMatchKey)) return;
			
		if (searchActive)
			stopSearch();
		searchFinished = false;
		
		ensure_init();
		lfn = getLFNumber(lf);
		
		// With a SETxxWHERE provider, wildcard parts of character key fields are blanked first;
		// see trimPosValForScan.
		if (scanprovider != null) {
			trimPosValForScan(startMatchKey, lfn);
		}
		
		setJobStatusMDB("SETLL_SCAN", lfn);		
		mdbs[lfn].SETLL_SCAN(lf, lfn, startMatchKey);		
		resetJobStatusMDB();
	}
	
	/**
	 * Returns the program's filter count only when every check passes: indexing is active, the
	 * current program is Interactive with an active search, the job status ends with the checked
	 * suffix, this or a related table is indexed, the LF is known and the program's main table
	 * equals this LF's table; otherwise -1.
	 */
	public int getNumberOfFilters(String lf) {
		if (!IndexReader.isActive()) return -1;
	
		Object env = session.getCurPgm();
		if (env instanceof Interactive) {
			Interactive search = (Interactive) env;
			
			if (!search.isSearchActive()) {
				return -1;
			}
			
			if (!MvxJob.currentMvxJob().getJobStatus().toString().endsWith("PBINZ")) {
				return -1;
			}
			
			String[] tables = search.getRelatedTableNames();
			boolean isIndexed = false;
			for (int i=0; i < tables.length; i++) {
				if (IndexReader.isIndexed(tables[i])) {
					isIndexed = true;
					break;
				}
			}
			if (!isIndexed && !IndexReader.isIndexed(getTable(getLFNumber(lf)))) {
				return -1;
			}
			
			String mainTableName = search.getMainTableName();
			int lfn = getLFNumber(lf);
			if (lfn < 0) {
				return -1;
			}
			
			if ((mainTableName != null && mainTableName.equals(getTable(lfn)))) {
				numberOfFilters = search.getNumberOfFilters();
				return numberOfFilters;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}
	
	/**
	 * Returns true when the scan has been replaced by SETLL_SEARCH with a key of the first nftr
	 * fields; a count of 0 builds a key over all key fields of the LF, as buildKey does for 0.
	 */
	boolean checkSearchRecord(String lf, MvxRecord startMatchKey) {
		int nftr = getNumberOfFilters(lf);
		if (nftr < 0) return false;
		
		SETLL_SEARCH(lf, getDynKey(lf, nftr));
		return true;
	}
	
	/**
	 * Ends the reader's search and forgets the keys READE already returned, so a new search may
	 * return them again.
	 */
	void stopSearch() {
		index.stopSearch();
		searchActive = false;
		partialSearchActive = false;
		duplicateCheck.clear();
	}
	
	/**
	 * For each character key field covered by the trimmed key, every character from the first '*'
	 * onward becomes a blank and the field is written back at its offset; e.g. "AB*D" becomes "AB
	 * ". Numeric key fields are left as they are.
	 */
	private void trimPosValForScan(MvxRecord key, int lf) {
		if (key != null) {
			GenericDef def = getDefinition();
			// The trimmed key length decides how many key fields are present, through
			// getNrOfKeyFields.
			byte[] b = key.trim();
			int nrOfKeys = def.getNrOfKeyFields(b.length, lf);
			for (int i = 0; i < nrOfKeys; i++) {
				int type = def.getKeyType(lf, i);
				if (type == 0) {
					char dest[] = new char[def.getKeyLength(lf, i)];
					MvxLang.getCharsFromBytes(dest, 0, dest.length, b, def.getKeyOffset(lf, i));
					boolean foundScan = false;
					for (int j = 0; j < dest.length; j++) {
						if (dest[j] == '*') {
							foundScan = true;
						}
						if (foundScan) {
							dest[j] = ' ';
						}						
					}
					if (foundScan) {
						key.bufferPointer = def.getKeyOffset(lf, i);
						key.set(new MvxString(dest,0,dest.length));
					}
				}
			}
		}
	}
	
	@Deprecated
	public void setSelection(String field, String cond, String val) {
		// Uses the LF of the last operation through the shared lfn field.
		setSelection(getDefinition().getLFName(lfn), field, cond, val);
	}
	
	public void setSelection(String lf, String field, String cond, String val) {
		ensure_init();
		lfn = getLFNumber(lf);
		int index = getDefinition().getFieldIndex(field, lfn);
		// The selection string is the field index, condition and right-trimmed value, each
		// followed by a tab; e.g. field 4, "EQ" and "AB  " give "4\tEQ\tAB\t".
		mdbs[lfn].setSelection(lfn, index + "\t" + cond + "\t" + rTrim(val) + "\t");
	}

	/**
	 * Field selections keyed by LF name; the CHAIN, READ, READP, READE and REDPE overloads without
	 * an explicit selection pick up the one registered here.
	 */
	Map<String,FieldSelection> fieldSelections = new HashMap<String,FieldSelection>();
	public void setReadFieldSelection(FieldSelection fs) {
		fieldSelections.put(getDefinition().getLFName(fs.getLFNumber()), fs);
	}
	
	/**
	 * Clears every registered selection and always returns null.
	 */
	public FieldSelection resetReadFieldSelection() {
		fieldSelections.clear();
		return null;
	}
	
	/**
	 * Returns the removed selection, or null when none was registered for lf.
	 */
	public FieldSelection resetReadFieldSelection(String lf) {
		return fieldSelections.remove(lf);
	}
	
	public void setReadFieldExpression(String lf, Expression fe) {
		setReadFieldSelection(getFieldSelection(lf,fe));
	}
	
	public Expression resetReadFieldExpression(String lf) {
		return resetReadFieldSelection(lf).getExpression();
	}	
	
	private FieldSelection getFieldSelection(String lf) {
		return fieldSelections.get(lf);
	}
	
	private FieldSelection getFieldSelection(String lf, Expression fe) {
		FieldSelection fs = new FieldSelection(mdbName, lf);
		fs.setExpression(fe);
		return fs;
	}
	
	/**
	 * Scans back over trailing blanks only; the same string is returned when there are none and ""
	 * when it is all blanks.
	 */
	private static String rTrim(String s) {
		int i;
		for (i = s.length() - 1; i >= 0 && s.charAt(i) == ' '; i--) {
		}
		if (i == -1) {
			return "";
		}
		if (i == s.length() - 1) {
			return s;
		}
		return s.substring(0, i + 1);
	}

	/**
	 * Unlike SETLL_SCAN there is no redirect to an index search here.
	 */
	public void SETGT_SCAN(String lf, MvxRecord startMatchKey) {
		if (searchActive)
			stopSearch();
		searchFinished = false;
		ensure_init();
		lfn = getLFNumber(lf);

		if (scanprovider != null) {
			trimPosValForScan(startMatchKey, lfn);
		}
		setJobStatusMDB("SETGT_SCAN", lfn);
		mdbs[lfn].SETGT_SCAN(lf, lfn, startMatchKey);	
		resetJobStatusMDB();
	}

	/**
	 * The *_OPEN positioning variants all stop a running search, clear searchFinished and pass
	 * straight through to the access method with their own job status text.
	 */
	public void SETLL_OPEN(String lf) {
		if (searchActive)
			stopSearch();
		searchFinished = false;
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETLL_OPEN", lfn);
		mdbs[lfn].SETLL_OPEN(lfn);
		resetJobStatusMDB();
	}
	
	public void SETLL_OPEN(String lf, MvxRecord startKey) {
		if (searchActive)
			stopSearch();
		searchFinished = false;
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETLL_OPEN_SK", lfn);		
		mdbs[lfn].SETLL_OPEN(lfn, startKey);
		resetJobStatusMDB();
	}
	
	public void SETLL_SCAN_OPEN(String lf, MvxRecord startMatchKey) {
		if (searchActive)
			stopSearch();
		searchFinished = false;
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETLL_SCAN_OPEN", lfn);
		mdbs[lfn].SETLL_SCAN_OPEN(lf, lfn, startMatchKey);
		resetJobStatusMDB();
	}
	
	public void SETGT_OPEN(String lf) {
		if (searchActive)
			stopSearch();
		searchFinished = false;
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETGT_OPEN", lfn);		
		mdbs[lfn].SETGT_OPEN(lfn, null);
		resetJobStatusMDB();
	}
	
	public void SETGT_OPEN(String lf, MvxRecord startKey) {
		if (searchActive)
			stopSearch();
		searchFinished = false;
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETGT_OPEN_SK", lfn);		
		mdbs[lfn].SETGT_OPEN(lfn, startKey);
		
		resetJobStatusMDB();
	}
	
	/**
	 * Besides the job status, counts one access to the LF's table on the session, so session must
	 * be set before any operation.
	 */
	private void setJobStatusMDB(String op, int lfn) {
		MvxJob.currentMvxJob().setStatus("MDB", op, getTableWithLf(lfn));
		session.addDBTableAccessCount(getTable(lfn), getLFName(lfn));
	}
	
	private void resetJobStatusMDB() {
		MvxJob.currentMvxJob().resetStatus();
	}
	
	public void SETGT_SCAN_OPEN(String lf, MvxRecord startMatchKey) {
		if (searchActive)
			stopSearch();
		searchFinished = false;
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETGT_SCAN_OPEN", lfn);
		mdbs[lfn].SETGT_SCAN_OPEN(lf, lfn, startMatchKey);
		resetJobStatusMDB();
	}

	public boolean CHAIN(String lf, MvxRecord matchKey) {
		return CHAIN(lf, matchKey, getFieldSelection(lf));
		}
	
	/**
	 * Returns the access method's found flag; no record snapshot is taken, unlike CHAIN_LOCK.
	 */
	public boolean CHAIN(String lf, MvxRecord matchKey, FieldSelection fs) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("CHAIN", lfn);
		boolean b = mdbs[lfn].CHAIN(lfn, matchKey, fs);
		resetJobStatusMDB();
		return b;
	}
	
	public boolean CHAIN_LOCK(String lf, MvxRecord matchKey) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("CHAIN_LOCK", lfn);
		boolean b = mdbs[lfn].CHAIN_LOCK(lfn, matchKey);
		if (b) {
			// Snapshots the locked record so getParsedControl can later mark the fields changed
			// since the lock.
			saveRec(lfn);
		}
		resetJobStatusMDB();
		return b;
	}

	public int TRY_CHAIN_LOCK(String lf, MvxRecord matchKey) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("TRY_CHAIN_LOCK", lfn);
		// The TRY variants return an int; only 1 counts as success and takes the snapshot, any
		// other code is returned untouched.
		int b = mdbs[lfn].TRY_CHAIN_LOCK(lfn, matchKey);
		if (b == 1) {
			saveRec(lfn);
		}
		resetJobStatusMDB();
		return b;
	}
	
	public boolean READ(String lf) {		
		return READ(lf, getFieldSelection(lf));		
		}
	
	public boolean READ(String lf, FieldSelection fs) {
		ensure_init();
		lfn = getLFNumber(lf);
		
		boolean b;		
		if (lfn >= 0) {
			setJobStatusMDB("READ", lfn);
		}

		b = mdbs[lfn].READ(lfn, fs);
		
		// In open query file mode a failed read triggers a refill: the local rows are deleted, a
		// DAL no-query task fetches the next rows, they are inserted into the RamDb, and the read
		// is repeated from the start of that block.
		if (!b && mdbs[lfn].OQFMode()) {			
			mdbs[lfn].DELET_ALL();			
			DALTask dalTask = new DALTask();
			// def must be loaded here because the DAL task receives it.
			if (def == null) getDef();            
			dalTask.setGlobalData(session.sessionID, session.sessionName, null, 0);
			dalTask.addNoQuerySubTask(4004, mdbName, def, null, lfn, 1);
			if (session.transactor.taskManager.exec(dalTask)) {
				dalTask.reset();
			   byte[][] recs = dalTask.getNextTask().getResultData();
			   if (recs != null) {
			   	insertRecords(lfn, recs);
					mdbs[lfn].SETLL(lfn);
					b = mdbs[lfn].READ(lfn, fs);
			   }
			}
		}
				
		if (lfn >= 0) {
			resetJobStatusMDB();
		}
		return b;
	}

  public boolean READP(String lf) {
		return READP(lf,getFieldSelection(lf));
	}
	
  public boolean READP(String lf, FieldSelection fs) {
		ensure_init();
		lfn = getLFNumber(lf);		
		setJobStatusMDB("READP", lfn);		
	  boolean b = mdbs[lfn].READP(lfn, fs);
	  resetJobStatusMDB();

  	return b;
  }
	
  public boolean READE(String lf, MvxRecord matchKey) {
		return READE(lf, matchKey, getFieldSelection(lf));
  	}

  /**
   * True when the LF name is unknown to the named MDB's definition, which is how sorting option
   * LFs are told apart.
   */
  protected boolean isSorOptIndex(String mdb, String LF) {
  	return DescriptionProvider.getMDB(mdb).getLFNumber(LF)<0;
  }
  
  /**
   * Without a search this is a plain READE. During a search each call returns the next indexed
   * record: it first drains pending reads of a prefix match, then pulls keys from the index until
   * one is new, positions on it by CHAIN or SETLL plus READE, and applies the record filter; each
   * returned record's key goes into duplicateCheck so later index keys for it are skipped.
   */
  public boolean READE(String lf, MvxRecord matchKey, FieldSelection fs) {
	if (searchFinished) return false;
  	if (!searchActive) {
  		return READE_impl(lf, matchKey, fs);
  	}
  	
	  while (searchActive) {
	  	// A sorting option LF is read with the definition named by the search table plus the LF.
	  	if (isSorOptIndex(searchTable, searchLf)) {
	  		String defName = searchTable+searchLf;
	  		setDef(DescriptionProvider.getMDB(defName));
	  		setDefName(defName);
	  	}
	  	if (partialSearchActive) {
	  		// Continues a prefix match with a key of numberOfKeys fields from the current record,
	  		// returning each further match that passes the filter.
	  		while (READE_impl(searchLf, getDynKey(searchLf, numberOfKeys), fs)) {
	  			if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "Partial search match true");
  	  		if (filterString != null) {
  	  			String recordString = index.getKeyTerm(this, lf, getDynKey(lf,maxFilters));
  	  			if (recordString.equals(filterString)) {
  	  	  		duplicateCheck.add(duplicateKey);		
  	  				return true;
  	  			}
  	  			if (KQLOG.isLoggingC(1024)) {
  	  				KQLOG.C(1024,"Filtered "+filterString+" != "+recordString);
  	  			}
  	  		} else {  	  			
  		  		duplicateCheck.add(duplicateKey);		  			
  	  			return true;
  	  		}
	  		}
  			partialSearchActive = false;
	  		if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "Partial search match false");
	  	}	  
	  	// Loops until a record key not yet returned comes out of the index; table markers only
	  	// update the key count and the search LF.
	  	while (true) {
		  	searchKey = index.findNext();
		  	// Index exhausted: the search ends and is marked finished, so later READE calls return
		  	// false at once.
		  	if (searchKey == null) {
		  		if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "No more search keys");
		  		searchActive = false;
		  		searchFinished = true;
					duplicateCheck.clear();					
		  		return false;
		  	}
		  	if (searchKey.startsWith(TABLE_PREFIX)) {
		  		if (relatedTables == null || relatedTables.length == 0) {
		  			if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "Ignored table "+searchKey.substring(TABLE_PREFIX.length())+" using default key len "+numberOfKeys);
		  			continue;
		  		}

		  		String currentTable = searchKey.substring(TABLE_PREFIX.length());
		  		if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "Next table "+currentTable);
		  		  		
		  		// Finds the marker's table among the related tables; the main table reads through
		  		// LF "00", a related table without an LF uses the caller's lf, and any other uses
		  		// its configured LF.
		  		for (int i = 0; i < relatedTables.length; i++) {
		  			if (relatedTables[i].equals(currentTable)) {
		  				numberOfKeys = relatedTableNumberOfKeys[i];
		  		  		if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "Key length for table "+currentTable+" is "+numberOfKeys);
		  		  		if (relatedTables[i].equals(getTable(getLFNumber("00")))) {
		  		  			searchLf = "00";
		  		  			break;
		  		  		}
		  		  		
		  		  		if (relatedTableLFs[i] == null) {
		  		  			searchLf = lf;
		  		  			break;
		  		  		}
		  		  		searchLf = relatedTableLFs[i];
		  		  		if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "Search LF override "+currentTable+" "+searchLf);
		  		  		break;		  				
		  			}
		  		}
		  	} else {
		  		// Loads the index key into the current record of the search LF, then derives the
		  		// duplicate key from that record.
		  		DbUtil.setKey(searchLf, searchKey, this);
	  	  	duplicateKey = DbUtil.extractKeyStringFromRecord(this);
	  			if (duplicateCheck.contains(duplicateKey)) {
	  				if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "Duplicate dropped");
	  				continue;
	  			}
	  			break;
		  	}
	  	}
  		if (KQLOG.isLoggingC(1024) && fs != null) {
  			KQLOG.C(1024, "FS "+getFieldSelectionKey(fs, lf));
  		}	  
	  	boolean ret = false;
	  	if (isSorOptIndex(searchTable, searchLf)) {
	  		String defName = searchTable+searchLf;
	  		setDef(DescriptionProvider.getMDB(defName));
	  		setDefName(defName);
	  	}
	  	// Example: numberOfKeys -1 always chains with the full key; 0 chains only when the
	  	// previous count was also 0, so a 0 following a positive count takes the SETLL path with a
	  	// key over all fields; a positive count such as 2 positions on the first two key fields
	  	// and reads equal records.
	  	if (numberOfKeys <= 0 && (numberOfKeys <= -1 || numberOfKeys == oldNumberOfKeys)) {
	  		oldNumberOfKeys = numberOfKeys;
	  		ret = CHAIN(searchLf, getDynKey(searchLf, 0), fs);
	  		if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "Search match "+ret);
	  	} else {
	  		oldNumberOfKeys = numberOfKeys;
  			SETLL_impl(searchLf,getDynKey(searchLf, numberOfKeys));
  			if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "Partial search start with keys "+numberOfKeys);
	  		ret = READE_impl(searchLf, getDynKey(searchLf, numberOfKeys), fs);
	  		if (KQLOG.isLoggingC(1024)) KQLOG.C(1024, "Partial search match 1 "+ret);
	  		if (ret) {
	  			partialSearchActive = true;
	  		}
	  	}
	  	// A record whose key term over maxFilters fields differs from filterString is rejected,
	  	// and the outer loop fetches the next index key.
	  	if (ret && filterString != null) {
  			String recordString = index.getKeyTerm(this, lf, getDynKey(lf,maxFilters));
  			if (!recordString.equals(filterString)) {
  				ret = false;
  	  		if (KQLOG.isLoggingC(1024)) {
  	  			KQLOG.C(1024, "Filtered "+filterString+" != "+recordString);
  	  		}
  			} 
	  	}
  		if (ret) {
  			duplicateCheck.add(duplicateKey);
  			return true;
  		}
  	}
	  return false;
	}
	
	/**
	 * Returns the expression text for logging, or null when the selection has no expression.
	 */
	String getFieldSelectionKey(FieldSelection fs, String lf) {
  	Expression expression = fs.getExpression();
  	if (expression != null) {
  		return expression.toString(getDefinition(), getDefinition().getLFNumber(lf));
  	}
  	return null;
	}
	
  /**
   * Plain READE on the access method; the search code above also uses it for its prefix reads.
   */
  private boolean READE_impl(String lf, MvxRecord matchKey, FieldSelection fs) {
  	ensure_init();
  	lfn = getLFNumber(lf);
  	setJobStatusMDB("READE", lfn);

  	boolean b = mdbs[lfn].READE(lfn, matchKey, fs);
	  resetJobStatusMDB();
  	return b;
  	}

	public boolean REDPE(String lf, MvxRecord matchKey) {
		return REDPE(lf, matchKey, getFieldSelection(lf));
	}

	public boolean REDPE(String lf, MvxRecord matchKey, FieldSelection fs) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("READPE", lfn);
		boolean b = mdbs[lfn].REDPE(lfn, matchKey, fs);
		resetJobStatusMDB();
		return b;
		}

	public boolean READ_LOCK(String lf)	{
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("READ_LOCK", lfn);
		boolean b = mdbs[lfn].READ_LOCK(lfn);
		if (b) {
			saveRec(lfn);
		}
		resetJobStatusMDB();
		return b;
		}

	public int TRY_READ_LOCK(String lf)	{
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("TRY_READ_LOCK", lfn);
		int b = mdbs[lfn].TRY_READ_LOCK(lfn);
		if (b == 1) {
			saveRec(lfn);
		}
		resetJobStatusMDB();
		return b;
		}

	public boolean READP_LOCK(String lf) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("READP_LOCK", lfn);
		boolean b = mdbs[lfn].READP_LOCK(lfn);
		if (b) {
			saveRec(lfn);
		}
		resetJobStatusMDB();
		return b;
	}

	public int TRY_READP_LOCK(String lf) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("TRY_READP_LOCK", lfn);
		int b = mdbs[lfn].TRY_READP_LOCK(lfn);
		if (b == 1) {
			saveRec(lfn);
		}
		resetJobStatusMDB();
		return b;
	}

	public boolean READE_LOCK(String lf, MvxRecord matchKey) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("READE_LOCK", lfn);
		boolean b = mdbs[lfn].READE_LOCK(lfn, matchKey);
		if (b) {
			saveRec(lfn);
		}
		resetJobStatusMDB();
		return b;
	}

	public int TRY_READE_LOCK(String lf, MvxRecord matchKey) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("TRY_READE_LOCK", lfn);
		int b = mdbs[lfn].TRY_READE_LOCK(lfn, matchKey);
		if (b == 1) {
			saveRec(lfn);
		}
		resetJobStatusMDB();
		return b;
	}

	public boolean REDPE_LOCK(String lf, MvxRecord matchKey) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("READPE_LOCK", lfn);
		boolean b = mdbs[lfn].REDPE_LOCK(lfn, matchKey);
		if (b) {
			saveRec(lfn);
		}
		resetJobStatusMDB();
		return b;
	}

	public int TRY_REDPE_LOCK(String lf, MvxRecord matchKey) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("TRY_REDPE_LOCK", lfn);
		int b = mdbs[lfn].TRY_REDPE_LOCK(lfn, matchKey);
		if (b == 1) {
			saveRec(lfn);
		}
		resetJobStatusMDB();
		return b;
	}

	public boolean UPDAT(String lf)	{
		ensure_init();
		lfn = getLFNumber(lf);

		// With showTransType, transaction type 2 gives the prefix "E-" and any other type "I-";
		// without it the status is the bare operation name.
		String type = "";
		if (showTransType) {
			type = session.transactor.currentTransactionType() == 2 ? "E-" : "I-";
		}
		
		setJobStatusMDB(type+"UPDAT", lfn);
		boolean b = mdbs[lfn].UPDAT(lfn);
		resetJobStatusMDB();
		return b;
		}
	
	public boolean UPDAT(String lf, MvxRecord matchKey)	{
		ensure_init();
		lfn = getLFNumber(lf);

		String type = "";
		if (showTransType) {
			type = session.transactor.currentTransactionType() == 2 ? "E-" : "I-";
		}
		
		setJobStatusMDB(type+"UPDATMK", lfn);

		boolean b = mdbs[lfn].UPDAT(lfn, matchKey);
		resetJobStatusMDB();
		return b;
		}

	public boolean EXISTSLL(String lf, MvxRecord matchKey)	{
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("EXISTSLL", lfn);
		boolean b = mdbs[lfn].EXISTSLL(lfn, matchKey);
		resetJobStatusMDB();
		return b;
		}
	
	public boolean EXISTSGT(String lf, MvxRecord matchKey)	{
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("EXISTSGT", lfn);
		boolean b = mdbs[lfn].EXISTSGT(lfn, matchKey);
		resetJobStatusMDB();
		return b;
		}

	public boolean EXISTS(String lf, MvxRecord matchKey)	{
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("EXISTS", lfn);
		boolean b = mdbs[lfn].EXISTS(lfn, matchKey);
		resetJobStatusMDB();
		return b;
		}
	
	public boolean WRITE(String lf) {
		ensure_init();
		lfn = getLFNumber(lf);

		String type = "";
		if (showTransType) {
			type = session.transactor.currentTransactionType() == 2 ? "E-" : "I-";
		}

		setJobStatusMDB(type+"WRITE", lfn);
		boolean b = mdbs[lfn].WRITE(lfn);
		resetJobStatusMDB();
		return b;
	}
	
  public boolean WRITE_CHK(String lf) {
		ensure_init();
		lfn = getLFNumber(lf);
		
		String type = "";
		if (showTransType) {
			type = session.transactor.currentTransactionType() == 2 ? "E-" : "I-";
		}

		setJobStatusMDB(type+"WRITE_CHK", lfn);
		boolean b = mdbs[lfn].WRITE_CHK(lfn);
		resetJobStatusMDB();
		return b;
  	}

	public boolean DELET(String lf) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("DELET", lfn);
		boolean b = mdbs[lfn].DELET(lfn);
		resetJobStatusMDB();
		return b;
		}

	
	public boolean DELET(String lf, MvxRecord matchKey) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("DELETMK", lfn);
		boolean b = mdbs[lfn].DELET(lfn, matchKey);
		resetJobStatusMDB();
		return b;
		}

	/**
	 * Deletes through LF 0's access method, which after ensure_init is shared by all LFs; the
	 * status uses the last lfn.
	 */
	public void DELET_ALL() {
		ensure_init();

		setJobStatusMDB("DELET_ALL", lfn);
		mdbs[0].DELET_ALL();
		resetJobStatusMDB();
	}
	
	/**
	 * Always false here.
	 */
	public boolean getErr(String lf) {
		return false;
	}
	
	public void UNLOCK(String lf) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("UNLOCK", lfn);
		mdbs[lfn].UNLOCK(lfn);
		resetJobStatusMDB();
	}
	
	@Deprecated
	public void UNLOCK() {
		ensure_init();
		// Uses the LF of the last operation and logs a warning when debug logging is on.
		setJobStatusMDB("UNLOCK [NO LF]", lfn);
		
		if (KQLOG.debF)
			KQLOG.W("UNLOCK performed without lf or RR on "+this+" in "+callerPgm);
		
		mdbs[lfn].UNLOCK();
		resetJobStatusMDB();
	}

	/**
	 * For dynamic joins or type 1 the result rows are loaded into a fresh RamDb that then serves
	 * the LF, positioned at its start; otherwise the rewritten query is handed to the LF's access
	 * method and its result returned.
	 */
	public byte[][] openQueryFile(MvxString rs, String lf, int oqfType) {
		ensure_init();
		if (KQLOG.debF)
			KQLOG.D("OpenQueryFile");

		lfn = getLFNumber(lf);
		byte[][] b = (byte[][]) null;
				
		if(GenericDef.isDynamicJoin(mdbName) || oqfType==1) {
			// An LF already on a RamDb gets a plain RamDb; any other gets RamDb(true).
			if (mdbs[lfn] instanceof RamDb) {
				rdb = new RamDb();
			}
			else {
				rdb = new RamDb(true);
			}
      
      setJobStatusMDB("OPNQRYF ", lfn);
      	
			boolean mapFieldMode = false;
			boolean strMode = false;
			// Looks for "1/" outside single-quoted literals; the loop stops one short of the end
			// so charAt(i+1) stays in range. Example: in "A='1/2'" the pair sits inside quotes, so
			// mapFieldMode stays false.
			for (int i = 0; i < rs.length()-1; i++) {
				if (rs.charAt(i) ==  '\'') {
					strMode = !strMode;
				}
				else if (!strMode && rs.charAt(i) == '1' && rs.charAt(i+1)=='/') {
					mapFieldMode = true;
					break;
				}				
			}

			// Map-field queries are run by a PhysicalMDB, created on demand, whatever the LF's
			// current access method; only LF lfn is then switched to the RamDb.
			if (mapFieldMode) {
		   	rs = modifyOQFQuery(rs, lfn);
		   	
				if (pdb == null) {
					pdb = new PhysicalMDB();
					pdb.init(this, lfnames, posMap, records);
				}
				b = pdb.openQueryFile(rs, lfn, 0);
				resetJobStatusMDB();
				mdbs[lfn] = rdb; 
			}
			else {
			   	rs = modifyOQFQuery(rs, lfn);
				b = mdbs[lfn].openQueryFile(rs, lfn, oqfType);
				resetJobStatusMDB();
				mdbs[lfn] = rdb; 
				// This branch also replaces LF 0's access method with the RamDb.
				mdbs[0] = rdb;
			}

			
			// The RamDb works on the bare table name, so any schema before the first '.' is
			// dropped.
			int index = table[lfn].indexOf('.');
			if (index>0) {
				table[lfn] = table[lfn].substring(index+1);
			}
				
			mdbs[lfn].init(this, lfnames, posMap, records);
			insertRecords(lfn, b);
			
			mdbs[lfn].SETLL(lfn);
		}
		else {
			setJobStatusMDB("OPNQRYF", lfn);
			rs = modifyOQFQuery(rs, lfn);
			b = mdbs[lfn].openQueryFile(rs, lfn, oqfType);
			resetJobStatusMDB();
		}
		return b;
	}
	
	/**
	 * Overrides one LF's access method; a later ensure_init after a strategy change overwrites it
	 * again.
	 */
	public void setMDB(IDB newMDB, String lf) {
		ensure_init();
		lfn = getLFNumber(lf);
		mdbs[lfn] = newMDB;
	}

	/**
	 * Returns -1 for null; a name not in lfnames is treated as a sorting option LF, numbered after
	 * the regular LFs by GenericDef.getSorOptIndex.
	 */
	public int getLFNumber(String lf) {
		if (lf == null) {
			return -1;
		}
		for (int i = 0; i < lfnames.length; i++) {
			if (lf.equals(lfnames[i])) {
				return i;
			}
		}
		// sorting option LFs are numbered after the regular LFs
		return lfnames.length + GenericDef.getSorOptIndex(lf);
	}

	/**
	 * Checks bounds against lfnames, so an out-of-range number gives null rather than an
	 * exception.
	 */
	public String getLFName(int lfIndex) {
		if (lfIndex < 0 || lfIndex >= lfnames.length) {
			return null;
		} else {
			return lfnames[lfIndex];
		}
	}
	
	/**
	 * With a sorting option definition the key is built from the current record; otherwise the
	 * subclass's getKeyRec is called with a count of 0.
	 */
	public MvxRecord getUniqueKeyForLf(int lfn) {
		if (!sortOpt) return getKeyRec(lfn,0);
		else return buildKey(lfn, 0);
	}
	
	String[] lftables;
	/**
	 * Table-plus-LF names are built once on the first call from the table names current then and
	 * reused; numbers beyond that array give "UU" and negative ones "".
	 */
	public String getTableWithLf(int lfn) {
		if (lftables == null) {
			lftables = new String[lfnames.length];
			for (int i=0; i<lfnames.length; i++) {
				lftables[i] = table[i]+lfnames[i];
			}
		}
		if (lfn >= 0) {
			if (lfn < lftables.length)
				return lftables[lfn];
			else return "UU";
		} else return "";
	}
	
	public String getTable(int lfn) {
		// Negative numbers and an empty table array give "".
		if (lfn >= 0 && table.length > 0) return table[lfn];
		else return "";
	}
	
	StringBuffer dbOp = null;

	/**
	 * Both short forms create a new MvxPool, and the four-argument form passes RR as false.
	 */
	protected void init(String[] tab, String[] LFNames, int[] pos, MvxRecord[] rec,boolean RR) {
		init(tab,LFNames,pos,rec,new MvxPool(),RR);
	}
	
	protected void init(String[] tab, String[] LFNames, int[] pos, MvxRecord[] rec) {
		init(tab,LFNames,pos,rec,new MvxPool(),false);
	}
	
	/**
	 * Ignored once the access methods are initialized. Otherwise it stores the layout arrays,
	 * names the MDB, decides smart caching and sizes or zeroes the lock arrays; mdbInitName keeps
	 * the name setDefName compares against.
	 */
	protected void init(String[] tab, String[] LFNames,int[] pos, MvxRecord[] rec,MvxPool dbPool,boolean RR) {
		
		if (initialized) return;
		sortOptEnsured = false;
		
		table = tab;
		lfnames = LFNames;
		posMap = pos;
		records = rec;		
		
		this.dbPool = dbPool;
		mdbs = null;
		
		if (mdbName == null) {
			// Smart caching is refused for OSSGenMDB and for definitions that are isMultipleRF or
			// have blobs in LF 0, and otherwise follows SmartCache.isCached.
			boolean cacheIt = true;
			if (this instanceof OSSGenMDB) {
				mdbName = table[0];
				cacheIt = false;
			}
			else {
		  	String s = getClass().getName();
		  	// Simple class name; e.g. "a.b.XYZ" gives "XYZ".
		  	mdbName = s.substring(s.lastIndexOf('.')+1,s.length());
				
				GenericDef def = getDefinition();
				if (def.isMultipleRF() || def.getNumberOfBlobs(0) > 0)
					cacheIt = false;
			}			
			enableCache(cacheIt && SmartCache.isCached(mdbName));
		}

		if (lockState == null) {
			lockState = new int[LFNames.length];
			lockCallLevel = new int [LFNames.length];
		} else {
			for (int i=0; i<lockState.length; i++) {
				lockState[i] = 0;
			}
			for (int i=0; i<lockCallLevel.length; i++) {
				lockCallLevel[i] = 0;
			}
		}
		mdbInitName = mdbName;
	}

	public MvxPool getPool() {
		return dbPool;
	}
	
	/**
	 * Always throws here, with the FND0032 message for this MDB.
	 */
	public byte[] convertToMOPFormat(byte[] rec) {
        throw new RuntimeException(FNDMessage.FND0032(mdbName));
	}

	/**
	 * Loads the definition first, then builds a key with the LF's standard key count.
	 */
	public MvxRecord getKey(String LF) {
		int lfn;
		getDef();
		lfn = getLFNumber(LF);
		
		return getKey(LF, def.getNrOfStandardKeys(lfn));
		}

	public MvxRecord getKey(String LF, int noKeys) {
		return getKeyRec(LF, noKeys);
		}

	public MvxRecord getKey(int CONO, String LF) {
		return getKey(CONO, LF, 0);
		}
		
	public MvxRecord getKey(int CONO, String LF, int noOfFields) {
		MvxRecord ret = getKey(LF, noOfFields);
		
		// Overwrites the start of the key with CONO as a 3-digit number at offset 0.
		ret.bufferPointer = 0;
		ret.set(CONO, 3); // CONO is numeric with length 3
			
		return ret;        
		}

	/**
	 * Set the file access style. 'C' selects cached access.
	 * 
   * @param lf
   * @param accesstype
	 **/
	public void setAccessProfile(String lf,char accesstype) {
		// Only 'C' switches to the CACHEDB strategy; lf is not used and other characters do
		// nothing.
		switch (accesstype) {
		case 'C': 
			init(MDB_STRAT_CACHEDB);
			break;
		default:
			break;
		}
	}
	
	protected ISETxxWHERE scanprovider = null; 

	/**
	 * Stores the provider for the scan positioning calls and hands it to each access method,
	 * skipping an entry that is the same object as the one before it so a shared instance is
	 * called once.
	 */
	public void addSETxxWHERE(ISETxxWHERE c) {
		scanprovider = c;
		ensure_init();
		for (int i = 0; i < lfnames.length; i++) {
			if (i == 0 || mdbs[i] != mdbs[i-1])		
				mdbs[i].addSETxxWHERE(c);
		}
	}
	
	public void initJoinFiles(JoinMDBProvider jmdbp) {
	}

	/**
	 * Also makes lf the current LF used by the deprecated overloads below.
	 */
	public void setContents(String lf, MvxRecord mr)	{
		lfn = getLFNumber(lf);
		setContents(mr, lfn);
		}

	@Deprecated
	public	void setContents(MvxRecord mr)	{
		setContents(mr, lfn);
		}
	
	@Deprecated
	public	MvxRecord getContents(MvxRecord mr)	{
		return getContentsEx(lfn); 
		}

	public MvxRecord getEmptyRecord() {
	  return getEmptyRecord(0);
	}

	/**
	 * Builds a blank record from the definition: character fields get 0x20 in every second byte,
	 * packed fields get 0x0F as their last byte, type 3 fields are zeroed over their field length,
	 * and other types stay zero. Example: a 3-character field of 6 bytes becomes 00 20 00 20 00
	 * 20.
	 */
	public MvxRecord getEmptyRecord(int lfn) {
		GenericDef def = getDefinition();
		int byteSize = def.getRecordSize(lfn);
		byte[] buffer = new byte[byteSize];
		int offset = 0;
		for (int i=0; i<def.getNrOfFields(lfn); i++) {
			int type = def.getFieldType(i,lfn);
			int blen = def.getFieldByteLength(lfn, i);
			if (type == 0) {
				for (int p = 1; p < blen; p += 2) {
					buffer[offset+p] = 0x20;
				}
			} else if (type == 1) {
				buffer[offset+blen-1] = 0x0f;
			} else if (type == 3) {
			  // For type 3 the offset advances by getFieldLength instead of the byte length.
			  blen = def.getFieldLength(i, lfn);
			  Arrays.fill(buffer, offset, offset+blen, (byte)0x00);
			}
			offset += blen;
		}
		MvxRecord mr = new MvxRecord(buffer);
		// Marked not expandable so the buffer keeps the record size.
		mr.expandable = false;
		return mr;
	}

	/** retrieves a trimmed copy of the record of lf 0 */    
	public MvxRecord getRecord() {
	  return getRecord(0);
	}

	/** retrieves a trimmed copy of the record of the specified lf */    
	public MvxRecord getRecord(int lfn) {
		// getContentsEx first copies into a sorting option LF's own buffer where one exists.
		return getContentsEx(lfn).cloneTrim();
	}

	public MvxRecord getRecord(String lfName) {
		return getRecord(getLFNumber(lfName));
	}	

	public void setRecord(MvxRecord src) {
		setRecord(src,0);
	}

	public void setRecord(MvxRecord src, int lfn) {
		// Copies as many bytes as the target buffer holds, so src must be at least that long, then
		// hands the buffer back through setContents.
		MvxRecord mr = records[posMap[lfn]];
		System.arraycopy(src.buffer, 0, mr.buffer, 0, mr.buffer.length);
		setContents(mr, lfn);
	}

	public void setRecord(MvxRecord src, String lfName) {
	  setRecord(src,getLFNumber(lfName));
	}

	public int getNrOfLFs() {
		return lfnames.length;
	}

	/**
	 * Every LF gets the trimmed name; RLAAS400, HybridMDB and CacheDb always receive it, a RamDb
	 * only when the name has no '.', and any other access method receives null.
	 */
	public void setTable(String new_table) {
		ensure_init();
		new_table = new_table.trim();

		tablesModified = true;		
		
		for (int i = 0; i < table.length; i++){
			if (mdbs[i] instanceof RLAAS400 || mdbs[i] instanceof HybridMDB || mdbs[i] instanceof CacheDb){
				mdbs[i].setTable(new_table);
			}
			else if(mdbs[i] instanceof RamDb && new_table.indexOf(".") <0){
				mdbs[i].setTable(new_table);
			}
			else mdbs[i].setTable(null);

			table[i] = new_table;
		}
	}	
		
	/**
	 * Example: "LIB/ABCDEF10" with "10" a known LF gives schema "LIB" and table "ABCDEF", stored
	 * as "LIB.ABCDEF"; a table part of six characters or fewer keeps its suffix. A null name
	 * leaves the table entries alone but is still passed to the access methods.
	 */
	public void setTable(String new_table, int lf) {
		ensure_init();

		if (new_table != null) {
			new_table = new_table.trim();
			tablesModified = true;

			// Either '.' or '/' acts as schema separator; the later of the two positions wins.
			int ix = Math.max(new_table.indexOf('.'),new_table.indexOf('/'));
			String schema = null;
			String table = new_table;
			if (ix >= 0) {
			  schema = new_table.substring(0,ix);
			  table = new_table.substring(ix+1);
			}
			if (table.length() > 6 && getDefinition().getLFNumber(table.substring(table.length()-2)) >= 0) {
			  table = table.substring(0,table.length()-2);
			}
			new_table = schema == null ? table : schema+"."+table;
		}
		
		// -1 applies the name to every LF; an RLAAS400 also receives the LF number.
		if (lf == -1) {
			for (int i = 0; i < this.table.length; i++) {

				if (new_table != null) this.table[i] = new_table;
	
				if (mdbs[i] instanceof RLAAS400) {
					((RLAAS400)mdbs[i]).setTable(new_table, i);
				}
				else if (mdbs[i] instanceof RamDb) {
					mdbs[i].setTable(new_table);
				}
				else {
					mdbs[i].setTable(new_table);
				}
			}
			return;
		}
		
		if (new_table != null) {
			this.table[lf] = new_table;
		}
		
		// For a single LF only RLAAS400 and RamDb access methods are told; others just see the
		// stored name.
		if (mdbs[lf] instanceof RLAAS400) {
			((RLAAS400)mdbs[lf]).setTable(new_table, lf);
		}
		else if (mdbs[lf] instanceof RamDb)
			mdbs[lf].setTable(new_table);
	}
	
	public void setTable(String new_table, String lf) {
	  setTable(new_table, getLFNumber(lf));
	}

	/**
	 * Replaces the access method of one LF, or of all LFs when lf is null, with a new instance of
	 * the requested type initialized on the shared buffers; other type values leave the entries
	 * unchanged.
	 */
	public void setOVR(int mdb_type, String lf){
		ensure_init();
		int lfn,end;
		if(lf == null){
			lfn = 0;
			end = lfnames.length;
		}
		else{
			lfn = getLFNumber(lf);
			end = lfn+1;
		}
		
		for(;lfn<end;lfn++){
			
			switch (mdb_type) {
			case MDB_STRAT_RAMDB:
					mdbs[lfn] = new RamDb();
					mdbs[lfn].init(this, lfnames, posMap, records);
				break;
			case MDB_STRAT_RLAAS400:
					mdbs[lfn] = new RLAAS400();
					mdbs[lfn].init(this, lfnames, posMap, records);
				break;
			case MDB_STRAT_HYBRID:
					mdbs[lfn] = new HybridMDB();
					mdbs[lfn].init(this, lfnames, posMap, records);
				break;
			case MDB_STRAT_SQL:
					// Only logs under DB_STRATEGY 2; a PhysicalMDB is installed either way.
					if (MvxDBProvider.DB_STRATEGY == 2)
						KQLOG.D("Forced strategy SQL for "+mdbName+" lf="+lfn);
					mdbs[lfn] = new PhysicalMDB();
					mdbs[lfn].init(this, lfnames, posMap, records);
				break;
			case MDB_STRAT_CACHEDB:
				mdbs[lfn] = new CacheDb();
				mdbs[lfn].init(this, lfnames, posMap, records);
				break;
			}
		}
	}
	
	public GenericDef getDefinition() {
		getDef();
		return def;
	}
	
  /**
   * Loads the definition class named "mvx.db.def.d" plus the simple class name by reflection,
   * once; a failure leaves def null and is logged only with debug on.
   */
  private void getDef() {
  	if(def==null) {
	  	String s = getClass().getName();
	    String mdbName = s.substring(s.lastIndexOf('.')+1,s.length());
	  	try {
	  		def = ((GenericDef)Class.forName("mvx.db.def.d"+mdbName).newInstance());
	  	} catch ( Exception e ) {
	  		if (KQLOG.debF) {
	  			KQLOG.E("GenericMDB.getField: description unavailable for "+mdbName);
	  		}
	  	}
  	}
  }
  
  protected GenericDef def = null; 
  
  private byte[] saveRecBuf;
  /**
   * Keeps a copy of the LF's record as it was when locked; the buffer is reallocated only when the
   * record length changes.
   */
  private void saveRec(int lfn) {
		MvxRecord rec = getContentsEx(lfn);
		if (saveRecBuf == null || rec.buffer.length != saveRecBuf.length)
			saveRecBuf = new byte[rec.buffer.length];
		System.arraycopy(rec.buffer, 0, saveRecBuf, 0, saveRecBuf.length);
  }
  
  /**
   * Returns null when the subclass has no control array. Otherwise each field's entry keeps only
   * its bit value 1 and becomes 3 when any byte of the field differs from the snapshot saved at
   * lock time.
   */
  public byte[] getParsedControl(int lf, MvxRecord rec) {
  	byte ctrl[] = getControl();
  	if (ctrl == null) return ctrl;
  	
  	byte b1[] = rec.buffer;
  	byte b2[] = saveRecBuf;
  	GenericDef def = getDefinition();
  	int nrFields = def.getNrOfFields(lf);
  	int offs = 0;
  	for (int i=0;i<nrFields;i++) {
  		ctrl[i] &= 1;
  		int len = def.getFieldByteLength(lf, i);
  		for (int j=0;j<len;j++) {
  			if (b1[offs+j] != b2[offs+j]) {
  				ctrl[i] |= 3;
  				break;
  			}
  		}
  		offs += len;
  	}
  	return ctrl;
  }
  
  /**
   * Default is no control array; a subclass that returns one enables the field-level handling in
   * getParsedControl, controlGet and controlSet.
   */
  public byte[] getControl() {
  	return null;
  }
  
  /**
   * Loads the record unless a control entry exists for the field with bit value 1 clear.
   */
  private void controlGet(int lfn, int fieldNr) {
  	byte ctrl[] = getControl();
  	if (ctrl == null || ctrl.length <= fieldNr || (ctrl[fieldNr] & 1) != 0)
  		getContentsEx(lfn); // load contents
  }
  
  /**
   * When the field's control entry has bit value 1 clear, its two low bits are cleared; otherwise
   * the record is fetched and written back through setContents before the field is set.
   */
  private void controlSet(int lfn, int fieldNr) {
  	byte ctrl[] = getControl();
  	if (ctrl != null && ctrl.length > fieldNr && (ctrl[fieldNr] & 1) == 0) {
  		ctrl[fieldNr] &= ~3;
  	}
  	else {
	  	MvxRecord rec = getContentsEx(lfn);
	  	setContents(rec, lfn);
  	}
  }
   
  /**
   * The long value is narrowed to int and then widened back, so values outside the int range lose
   * their high bits.
   */
  public long getFieldAsInt( int fieldNumber, int lf ) {		
		return (int)getFieldAsLong(fieldNumber  , lf );		
	}

  /**
   * BLOB fields start with a 4-byte big-endian length that includes those 4 bytes; e.g. a stored
   * length of 14 yields a 10-byte array read right after it.
   */
  public byte[] getFieldAsBLOB(int fieldNumber, int lf) {
  	getDef();
    MvxRecord r = records[posMap[lf]];
    controlGet(lf, fieldNumber);
    	int offset = def.getFieldOffset(fieldNumber, lf);
    	byte lengthOfBLOB[] = new byte[4];
    	r.bufferPointer = offset;
    	r.getBinary(lengthOfBLOB);

    	byte[] BLOB = new byte[(((lengthOfBLOB[0] & 0xff) << 24) | ((lengthOfBLOB[1] & 0xff) << 16)
    							| ((lengthOfBLOB[2] & 0xff) << 8) | (lengthOfBLOB[3] & 0xff)) - 4];
    	r.getBinary(BLOB);

    	return BLOB;
  }

	/**
	 * Reads the numeric value at the field's offset from the trimmed buffer, after controlGet has
	 * loaded the record if needed.
	 */
	public long getFieldAsLong( int fieldNumber, int lf ) {
		getDef();
	  MvxRecord r = records[posMap[lf]];
	  controlGet(lf, fieldNumber);
		int offset = def.getFieldOffset(fieldNumber, lf);
		int len = def.getFieldLength(fieldNumber, lf);
		return MvxLang.getLongFromBytes(len, r.trim(), offset);
	}

	public double getFieldAsDouble( int fieldNumber, int lf ){
		getDef();
	  MvxRecord r = records[posMap[lf]];
	  controlGet(lf, fieldNumber);
		int offset = def.getFieldOffset(fieldNumber, lf);
		int len = def.getFieldLength(fieldNumber, lf);
		int nrOfDec = def.getFieldNrOfDecimals(fieldNumber, lf);
		return MvxLang.getDoubleFromBytes(len, nrOfDec, r.trim(), offset);
	}

	/**
	 * Character fields are copied as characters; numeric fields are formatted from getFieldAsLong
	 * or, when they have decimals, getFieldAsDouble.
	 */
	public MvxString getFieldAsMvxString( int fieldNumber, int lf ) {
	  try {
			getDef();			MvxString rs = new MvxString(def.getFieldLength(fieldNumber, lf));
			controlGet(lf, fieldNumber);
			if (def.getFieldType(fieldNumber, lf) == 0) {
				MvxRecord r = records[posMap[lf]];
				int offset = def.getFieldOffset(fieldNumber, lf);
				MvxLang.getCharsFromBytes(rs.value(), 0, def.getFieldLength(fieldNumber, lf), r.trim(), offset);
			} 
			else {
				if (def.getFieldNrOfDecimals(fieldNumber, lf) == 0) { 
					rs.move(getFieldAsLong(fieldNumber, lf));
				} 
				else {
					rs.move(getFieldAsDouble(fieldNumber, lf), def.getFieldNrOfDecimals(fieldNumber, lf));
				}
			}
									
			return rs;
	  } catch(Throwable t) {
			KQLOG.E("getFieldAsMvxString error="+t);
			KQLOG.E("fieldNumber="+fieldNumber);
			KQLOG.E("lf="+lf);
			KQLOG.E("def="+def);
			KQLOG.E("getTable(lf)="+getTable(lf));	
			KQLOG.E("def.getLFName(lf)="+def.getLFName(lf));
			KQLOG.E("def.getNrOfFields(lf)="+def.getNrOfFields(lf));
			KQLOG.E("def.getFieldLength(fieldNumber, lf)="+def.getFieldLength(fieldNumber, lf));
			KQLOG.E("def.getFieldOffset(fieldNumber, lf)="+def.getFieldOffset(fieldNumber, lf));
			KQLOG.E("def.getFieldType(fieldNumber, lf)="+def.getFieldType(fieldNumber, lf));
			KQLOG.E("posMap.length="+posMap.length);
			KQLOG.E("posMap[lfn]="+posMap[lf]);	
			KQLOG.E("records.length="+records.length);	
			KQLOG.E("records[posMap[lfn]]="+records[posMap[lfn]]);	
			throw new RuntimeException(FNDMessage.FND0033(), t);
	  }
	}

	/**
	 * Calls every LF entry, so a shared access method receives the delay once per LF.
	 */
	public void setOvrDelay(int seconds) {
		ensure_init();
		for (int i = 0; i < lfnames.length; i++) {
			mdbs[i].setOvrDelay(seconds);
		}
	}
	
	public void setOvrDelay(String lf, int seconds) {
		ensure_init();
		
		// A null lf applies the delay to every LF.
		if (lf == null) {
			setOvrDelay(seconds);
			return;
		}

		lfn = getLFNumber(lf);
		mdbs[lfn].setOvrDelay(lfn, seconds);
	}

  @Deprecated
  public void setOpenQueryCond(int lf, String cond) {
  }
  
  @Deprecated
  public String getOpenQueryCond(int lf) {
  	return null;
  }
	
	/**
	 * "*START" positions every LF with SETLL and any other value with SETGT, both with a null key;
	 * always returns true.
	 */
	public boolean posdbf(String pos) {
		boolean startpos = false;
		if (pos.equals("*START")) startpos = true;
			
		for (int i=0; i<lfnames.length; i++) {
			if (startpos) {
				SETLL(lfnames[i], null);
			}
			else {
				SETGT(lfnames[i], null);
			}
		}
		return true;
	}
	
  public boolean posdbf(String lf, String pos) {
  	if (pos.equals("*START")) {
  		SETLL(lf);
  	}
  	else {
  		SETGT(lf);
  	}
    return true;
  }
  
	/**
	 * Clears each distinct adjacent access method when initialized, then resets open query types,
	 * all search state and field selections; the strategy and access methods themselves stay.
	 */
	public void clear() {
		if (initialized) {
			for (int i = 0; i < lfnames.length; i++) {
				if (i == 0 || mdbs[i] != mdbs[i-1])		
					mdbs[i].clear();
			}
		}
		
		this.open = null;
	  searchActive = false;
	  partialSearchActive = false;
	  duplicateKey = null;
	  searchFinished = false;
	  this.numberOfFilters = -1;
	  this.numberOfKeys = -1;
		this.relatedTableNumberOfKeys = null;
		this.relatedTableTemplate[0] = null;
		this.duplicateCheck.clear();
		this.index = null;
		this.filterString = null;
		this.maxFilters = 0;
		this.maxResults = 0;
		resetReadFieldSelection();
	}

	/**
	 * Frees each distinct adjacent access method and marks the instance uninitialized so the next
	 * operation rebuilds; after setTable calls, table names also lose any schema prefix.
	 */
	public void freeResources() {
		if (initialized) {
			for (int i = 0; i < lfnames.length; i++) {
				if (i == 0 || mdbs[i] != mdbs[i-1])		
					mdbs[i].freeResources();
			}
			this.initialized=false;
		}
		if(tablesModified){
			for (int j=0;j<table.length;j++){
				int index = 0;
				// The '/' test runs first; '.' is tried only when no '/' appears after position 0.
				if (table[j] != null && ((index = table[j].indexOf("/"))>0 || (index = table[j].indexOf("."))>0)) { 
					table[j]= table[j].substring(index+1);
				}
			}
		}
		
		this.index = null;
		this.duplicateCheck.clear();
	}

	/**
	 * Clears the lock states and the global lock; lockCallLevel is kept.
	 */
	public void clearLocks() {
		for (int i = 0; i < lockState.length; i++) {
			lockState[i] = 0;
		}
		globalLock = 0;
	}

	public void reset() {
	}

	public void setJobNr(int nr) {
		jobNr = nr;
	}
	
	public int getJobNr() {
		return jobNr;
	}

	public void setContentsMOP(MvxRecord mr, int LF) {}

	public void setContentsMOP(MvxRecord mr)	{
	  setContentsMOP(mr,lfn);
	}

	public abstract MvxRecord getKeyRec(String LF, int noKeys);
	
	public abstract MvxRecord getKeyRec(int LF, int noKeys);
	
	public abstract void setContents(MvxRecord mr,int LF);
	
	/**
	 * For a sorting option LF with its own buffer slot, copies the base record into that buffer
	 * and returns it; otherwise returns the subclass record. Requires def to be loaded.
	 */
	public MvxRecord getContentsEx(int LF) {
		MvxRecord orgRecord = getContents(LF);
		if (def.isSorOpt(LF) && posMap[LF] > 0) {
			// sorting option LFs use their own record buffer
			MvxRecord mvxRecord = records[posMap[LF]];
			System.arraycopy(orgRecord.buffer, 0, mvxRecord.buffer, 0, orgRecord.buffer.length);
			return mvxRecord;
		}
		else {
			return orgRecord;
		}
	}
	
	public abstract MvxRecord getContents(int LF);
	
	public String getFileDescription() {
		getDef();
		return def.getFileDescription();
	}
	
	/**
	 * Writes a BLOB at the field's offset with a 4-byte big-endian length prefix that counts
	 * itself; e.g. a 10-byte value is stored as length 14 followed by the data.
	 */
	public void set(int fieldIndex, byte[] value, int lf) {
		controlSet(lf, fieldIndex);	  
		
		if (def==null) getDef();
		int offset = def.getFieldOffset(fieldIndex, lf);
		MvxRecord mr = getContentsEx(lf);
	
		int i = value.length+4;
		byte[] sizeBuf = new byte[i];
		sizeBuf[0] = (byte)(i>>24);
		sizeBuf[1] = (byte)(i>>16);
		sizeBuf[2] = (byte)(i>>8);
		sizeBuf[3] = (byte)(i);
		System.arraycopy(value, 0, sizeBuf, 4, value.length);
				
		mr.bufferPointer = offset;
		mr.set(sizeBuf);
		
		setContents(mr, lf);
	}
	
	/**
	 * The setters share one pattern: controlSet, the field's offset and length from def, a write
	 * into the record from getContentsEx, and setContents to hand the buffer back.
	 */
	public void set(int fieldIndex, MvxString value, int lf) {
		controlSet(lf, fieldIndex);	  
		
		if (def==null) getDef();
		int offset = def.getFieldOffset(fieldIndex, lf);
		int length = def.getFieldLength(fieldIndex, lf);
		MvxRecord mr = getContentsEx(lf);
	
		mr.bufferPointer = offset;
		mr.set(value,length);
		
		setContents(mr, lf);
	}

	public void set(int fieldIndex, int value, int lf) {
		controlSet(lf, fieldIndex);	  

		if (def==null) getDef();		
		int offset = def.getFieldOffset(fieldIndex, lf);
		int length = def.getFieldLength(fieldIndex, lf);
		MvxRecord mr = getContentsEx(lf);
		
		mr.bufferPointer = offset;
		mr.set(value,length);
		
		setContents(mr, lf);
	}

	public void set(int fieldIndex, long value, int lf) {
		controlSet(lf, fieldIndex);	  

		if (def==null) getDef();
		int offset = def.getFieldOffset(fieldIndex, lf);
		int length = def.getFieldLength(fieldIndex, lf);
		MvxRecord mr = getContentsEx(lf);
		
		mr.bufferPointer = offset;
		mr.set(value,length);
		
		setContents(mr, lf);
	}

	public void set(int fieldIndex, double value, int lf) {
		controlSet(lf, fieldIndex);	  

		if (def==null) getDef();
		int offset = def.getFieldOffset(fieldIndex, lf);
		int length = def.getFieldLength(fieldIndex, lf);
		int nrOfDec = def.getFieldNrOfDecimals(fieldIndex, lf);
		MvxRecord mr = getContentsEx(lf);
		
		mr.bufferPointer = offset;
		mr.set(value,length,nrOfDec);
		
		setContents(mr, lf);
	}
  
	/* BEGIN LOCAL CACHE SUPPORT */
  public void insertRecords(byte[][] records) {
  	// Rows go to the RamDb of the last open query or sync; without one they are dropped.
  	if (rdb != null)
  		rdb.insertRecords(0, records, null);
  }
	
  public void insertRecords(int lfn, byte[][] records) {
  	if (rdb != null)
  		rdb.insertRecords(lfn, records, null);
  }	
  
  /**
   * Switches to the local cache strategy and builds the CacheDb on first use, then turns caching
   * on.
   */
  public void cacheOn() {
  	if (cdb == null) {
  		init(MDB_STRAT_LOCAL_CACHEDB);
  		ensure_init();
  	}
  	cdb.cacheOn();
  }
  
  public void cacheOff() {
  	if (cdb != null)
  		cdb.cacheOff();
  }
  /* END LOCAL CACHE SUPPORT */

	public void syncPosFromMDB(GenericMDB srcMDB, String lf, boolean callLevelUp) {
		// For each LF (all when lf is null) the local access method is first matched to the
		// source: a source RamDb replaces a PhysicalMDB or RLAAS400 with a new RamDb on the bare
		// table name, and a source PhysicalMDB replaces an RLAAS400 with the shared one. The
		// position is then copied from the source.
		ensure_init();
		int lfn,end;
		if(lf == null){
			lfn = 0;
			end = lfnames.length;
		}
		else{
			lfn = getLFNumber(lf);
			end = lfn+1;
		}
		
		for(;lfn<end;lfn++){
			if (srcMDB.getLFType(lfn) instanceof RamDb && mdbs[lfn] instanceof PhysicalMDB) {
				rdb = new RamDb();
				mdbs[lfn] = rdb;
				int index = table[lfn].indexOf('.');
				if (index > 0) {
					table[lfn] = table[lfn].substring(index+1);
				}					
				mdbs[lfn].init(this, lfnames, posMap, records);
			}
			else if (srcMDB.getLFType(lfn) instanceof RamDb && mdbs[lfn] instanceof RLAAS400) {
				rdb = new RamDb();
				int index = table[lfn].indexOf('.');
				if (index > 0) {
					table[lfn] = table[lfn].substring(index+1);
				}					
				mdbs[lfn] = rdb;				
				mdbs[lfn].init(this, lfnames, posMap, records);
			}
			else if (srcMDB.getLFType(lfn) instanceof PhysicalMDB && mdbs[lfn] instanceof RLAAS400) {
				if (pdb == null) {
					pdb = new PhysicalMDB();
				}
				mdbs[lfn] = pdb;
				mdbs[lfn].init(this, lfnames, posMap, records);
			}

			mdbs[lfn].syncPosFromIDB(srcMDB.getLFType(lfn),lfn,callLevelUp);
		}
	}
	
	public int getStratType() {
		return mdbStratType;		
	}

	protected IDB getLFType(int lfn) {
		ensure_init();
		return mdbs[lfn];		
	}
	
  /**
   * Builds a key from the current record of the LF; 0 fields means all key fields of the LF.
   */
  public MvxRecord getDynKey(String LF, int noOfFields) {
	  return buildKey(getLFNumber(LF), noOfFields);
  }
  
  /**
   * Copies each key field's bytes from the record: character fields take two bytes per character,
   * packed fields digits/2+1 bytes. Example: a 10-character field and a 7-digit packed field give
   * 20 + 4 = 24 bytes, and bufferPointer ends at that key length.
   */
  private MvxRecord buildKey(int LFNo, int noOfFields) {
	  MvxRecord rec = getContentsEx(LFNo);
	  if(noOfFields == 0) {
		  noOfFields = def.getNrOfKeysInLF(LFNo);
	  }
	  int keyLength = def.getKeyNrOfBytes(LFNo, noOfFields);
	  MvxRecord key = new MvxRecord(keyLength);
	  int fieldIndex,fieldType,length,offset;
	  int position = 0;
	  for (int i = 0; i < noOfFields; i++) {
		  fieldIndex = def.getKeyPtr(LFNo, i);
		  fieldType = def.getKeyType(LFNo, i);
		  offset = def.getFieldOffset(fieldIndex, LFNo);
		  length = 0;
		  if(fieldType == 0) {
			  length = 2 * def.getFieldLength(fieldIndex, LFNo);
		  } else {
			  // packed decimal: digits / 2 + 1 bytes
			  length = (def.getFieldLength(fieldIndex, LFNo) >> 1) + 1;
		  }
		  System.arraycopy(rec.buffer, offset, key.buffer, position, length);
		  position += length;
		  if(fieldType == 1 && (key.buffer[position-1]&0x0F) == 0x0C) {
			  //change sign to F for positive sign
			  key.buffer[position-1] |= 0x0F;
		  }
	  }
	  
	  // length of the key
	  key.bufferPointer = position;
	  
	  return key;
  }
  
  /**
   * Keeps the key fields of the current record of the specified LF and clears all other fields.
   */
  public void clearNOKEYsuper(String LF) {
	  // Keeps only the key fields: clear() runs between the copy and the restore, so search state,
	  // field selections and open query types are reset as well.
	  int LFNo = getLFNumber(LF);
	  MvxRecord temp = getContentsEx(LFNo).cloneTrim();
	  clear();
	  
	  MvxRecord newRec = getContentsEx(LFNo);
	  int noOfFields = def.getNrOfKeysInLF(LFNo);
	  int fieldIndex,length,offset;
	  for (int i = 0; i < noOfFields; i++) {
		  fieldIndex = def.getKeyPtr(LFNo, i);
		  offset = def.getFieldOffset(fieldIndex, LFNo);
		  length = 0;
		  if(def.getFieldType(fieldIndex, 0) == 0) {
			  length = 2 * def.getFieldLength(fieldIndex, 0);
		  } else {
			  // packed decimal: digits / 2 + 1 bytes
			  length = (def.getFieldLength(fieldIndex, 0) >> 1) + 1;
		  }
		  System.arraycopy(temp.buffer, offset, newRec.buffer, offset, length);
	  }
	  setContents(LF,newRec);
  }
   
  public void setDef(GenericDef d) {
  	def = d;
  }
  
  /**
   * Date and time are combined as RGDT * 1000000 + RGTM, so RGTM fills the low six digits; e.g.
   * RGDT 5 and RGTM 123000 give 5123000. A record later than movexDateTime does not qualify.
   */
  public boolean isQualifiedForSFL(long movexDateTime) {
	  long dateAndTime = getRGDT();
	  dateAndTime *= 1000000;
	  dateAndTime += getRGTM();
	  if (dateAndTime > movexDateTime) {
		  return false;
	  }
	  return true;
  }
  
  public abstract int getRGDT();
  public abstract int getRGTM();
  
  /**
   * Switches the name used for the definition; sortOpt becomes false when returning to the name
   * from init and true for any other name.
   */
  public void setDefName(String defName) {
  	if (!defName.equals(mdbName)) {
  		if (mdbInitName.equals(defName)) sortOpt = false;
  		else sortOpt = true;
  		mdbName = defName;
  	}
  }
  
  private boolean sortOptEnsured = false;
  
  /**
   * Extends the LF tables with the 108 sorting option LFs.
   */
  public void ensureSortingOption() {
  	// Runs once per init: appends 108 sorting option LF names, gives them table[0]'s name, extends
  	// the lock arrays and position map, adds record buffers for sorting option LFs whose
  	// definition position is nonzero, and points all new LFs at one new access method of the
  	// current strategy.
  	ensure_init();
  	if (sortOptEnsured) return;
  	String[] lfs = new String[lfnames.length+108];
  	System.arraycopy(lfnames, 0, lfs, 0, lfnames.length);
  	GenericDef.genSorOptNames(lfs, lfnames.length);
  	lfnames = lfs;
  	
  	dbPool.ensureSorOpt(lfnames);
  	
  	int orgNrLf = posMap.length;
  	int[] pos = new int[posMap.length+108];
  	System.arraycopy(posMap, 0, pos, 0, posMap.length);
  	
  	String[] tables = new String[table.length+108];
  	System.arraycopy(table, 0, tables, 0, table.length);
  	for (int i=0;i<108;i++) {
  		tables[table.length+i] = table[0];
  	}
  	table = tables;
  	
  	int [] lockstateTemp = new int[lockState.length+108];
  	System.arraycopy(lockState, 0, lockstateTemp, 0, lockState.length);
  	lockState = lockstateTemp;
  	
  	int[] lockCallLevelTemp= new int[lockCallLevel.length+108];
  	System.arraycopy(lockCallLevel, 0, lockCallLevelTemp, 0, lockCallLevel.length);
  	lockCallLevel = lockCallLevelTemp;
  	
  	IDB[] mdbsTemp = new IDB[mdbs.length+108];
  	System.arraycopy(mdbs, 0, mdbsTemp, 0, mdbs.length);
  	
  	IDB idb = null;
  	switch (mdbStratType) {
		case MDB_STRAT_RLAAS400:
			idb = new RLAAS400();
			break;
		case MDB_STRAT_HYBRID:
			idb = new HybridMDB();
			break;
		case MDB_STRAT_SQL:
			idb = new PhysicalMDB();
			break;
		default:
			break;
		}
  	
  	List<MvxRecord> newRecords = new ArrayList<MvxRecord>();
  	int posMapOffset = records.length;
		// LFs with definition position 0 keep slot 0, the base record, which getContentsEx also
		// relies on.
		for (int lfn = orgNrLf; lfn < def.getNrOfLFs(); lfn++) {
  		if (((GenericDef)def).pos[lfn] != 0) {
  			MvxRecord mr = new MvxRecord(def.getRecordSize(lfn));
  			newRecords.add(mr);
  			pos[lfn] = posMapOffset++;
  		}
  	}
  	if(newRecords.size() > 0) {
  		MvxRecord[] nr = new MvxRecord[records.length+newRecords.size()];
  		System.arraycopy(records, 0, nr, 0, records.length);
  		int offset = records.length;
  		for (MvxRecord mr : newRecords) {
  			nr[offset++] = mr;
  		}
  		records = nr;
  	}
  	posMap = pos;
  	idb.init(this, lfnames, posMap, records);
  	
  	for (int i = 0; i<108; i++) {
  		mdbsTemp[mdbs.length+i] = idb;
  	}
  	
  	mdbs = mdbsTemp;
  	sortOptEnsured = true;
  }
  
	/**
	 * Key string of the record last loaded from an index key; READE adds it to duplicateCheck when
	 * it returns that record.
	 */
	String duplicateKey;
  /**
   * Keys returned during the current search; cleared on every new search, when a search ends, and
   * by clear and freeResources.
   */
  HashSet<String> duplicateCheck = new HashSet<String>();
  
  public boolean sortOpt = false;
  public String mdbInitName = null;

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/80 $";

  static {
    initParameters();
  }

  /** Methods to handle openQueryFile */
  private int[] open = null;

  /**
   * Records the open query type per LF; the array is sized on the first call to the LF count at
   * that moment.
   */
  public void setOpen(int lf, int oqfType) {
    if (open == null)
      open = new int[lfnames.length];
    open[lf] = oqfType;
  }

  /**
   * 0 when nothing was recorded.
   */
  public int getOpen(int lf) {
    if (open == null)
      return 0;
    return open[lf];
  }
  
  /**
   * Rewrites an open query into a 25000-character buffer: it collects the table names after FROM,
   * expands '*' into the field list for join LFs, replaces table names with schema-qualified ones,
   * turns a table-plus-LF name into the table plus that LF's select/omit condition, adds ORDER BY
   * on the LF's keys when missing, and appends FOR READ ONLY for UDB400.
   */
  private MvxString modifyOQFQuery(MvxString query, int lf) {
  	String temp = query.toStringRTrim();
  	query = new MvxString(25000);
  	
  	
  	if (def==null) getDef();
  	// -1 means LF 0.
  	if (lf == -1) lf = 0;
  	
  	query.setAppendPos(0);
  	MvxIndexHashtable mapfields = null;
  	boolean hasMapFields = false;
  	String[] tables=null;
  	// Extracting table names from query. 
  	
  	//Handle MAPFLD functionality,multiple tables with same field name in one OPNQRYF
  	int mapIndex;
  	// MAPFLD must appear after position 0 to count.
  	if ((mapIndex = temp.indexOf("MAPFLD"))>0) {
  		hasMapFields =true;
  		mapfields = new MvxIndexHashtable();
   	}
			
  	int pointer = 0;
  	int i = 0;
  	
  	// Up to 10 tables are parsed; the loops below stop at the first null entry.
  	tables = new String[10];
  	String[] schemaTables = new String[10];
  	String[] lfs = new String[10];
  	String tabs = null;
  	int sepIndex = 0;
  	int index;
  	int whereIx = temp.indexOf("WHERE");
  	// The table list runs from just after "FROM " to WHERE, or to ORDER BY when there is no WHERE.
  	if (whereIx>0) {
  		tabs= temp.substring(temp.indexOf("FROM")+5, whereIx);
  	}
  	else {
  		tabs= temp.substring(temp.indexOf("FROM")+5,temp.indexOf("ORDER BY"));
  	}
  	// Join syntax: the first table ends at the first blank and each later one follows " JOIN " up
  	// to the next blank; the comma syntax below splits on commas instead. In both a "schema."
  	// prefix is removed.
  	if ((index = temp.indexOf("JOIN"))>0 && (index < whereIx || whereIx < 0)) {
  		do {
  			if (i == 0) index = tabs.indexOf(" ", pointer);
  			else {
  				index = tabs.indexOf(" JOIN ", pointer);
  				if (index > 0) {
	  				pointer = index+6;
	  				index = tabs.indexOf(" ", pointer);
  				}
  			}
  			if (index > 0) {
  				tables[i] = tabs.substring(pointer, index).trim();
  				if ((sepIndex = tables[i].indexOf("."))>0) {
  					tables[i] = tables[i].substring(sepIndex+1).trim();
  				}
  				if (i==0) pointer= tabs.indexOf(" ",pointer); 
  			}
  			i++;
  		} while(index >= 0);
  	}
  	else {
  		do {

  			index = tabs.indexOf(",", pointer);
  			if(index >0) {
  				tables[i] = tabs.substring(pointer,index).trim();
  				if ((sepIndex = tables[i].indexOf("."))>0) {
  					tables[i] = tables[i].substring(sepIndex+1).trim();
  				}
  				pointer = tabs.indexOf(",", pointer)+1;
  			}
  			else if (index ==-1) {
  				tables[i] = tabs.substring(pointer).trim();
  				if ((sepIndex = tables[i].indexOf("."))>0) {
  					tables[i] = tables[i].substring(sepIndex+1).trim();
  				}
  			}
  			i++;
  		} while(index >=0);
  	}
			
  	if (hasMapFields) {
  		// Each mapped field's name runs from the pointer to the next blank, and the single digit
  		// right after the next single quote is the 1-based index of its table; parsing continues
  		// after each "(" until none is left.
  		String mapString = temp.substring(mapIndex+7);
  		pointer = 1;
  		do {	
  			String field = mapString.substring(pointer,mapString.indexOf(" ", pointer));
  			int tableIndex = Integer.parseInt(mapString.substring(mapString.indexOf("'",pointer)+1,mapString.indexOf("'",pointer)+2));
  			mapfields.put(field, tableIndex);
  			pointer = mapString.indexOf("(",pointer)+1;
  		}while (pointer >0);
  	}
  	
		//Fill in all * with columns for all underlying files
		String tmpLF = def.getLFName(lf);
		// Join LFs are recognised by a name of 'J' followed by an uppercase letter; only their
		// first '*' is replaced by the LF's field names, comma separated, with mapped fields
		// prefixed by their table's name.
		if (tmpLF.length()>=2 &&  tmpLF.charAt(0) == 'J' && (tmpLF.charAt(1) >= 'A' && tmpLF.charAt(1) <= 'Z')) { //JOIN
			int nrOfFields;
			String name;
			int j;
			index =temp.indexOf("*");
			//append everything before the *
			query.append(temp,0,index);
			nrOfFields = def.getNrOfFields(lf);
			for (int k = 0; k < nrOfFields; k++) {
					if (k != 0)
						query.append(',');
				if (lf<0) lf = 0; 
					name = def.getFieldName(k, lf);
				if (hasMapFields && (j = mapfields.get(name)) >0) { //Need to prefix mapfields with the table
					query.append(GenericDef.getTableFromMDB(tables[j-1]));
					query.append('.');
				}
					query.append(name);
				}
			query.append(temp, index+1,temp.length());
		}
	
		else {
			query.append(temp);
	}

		int m;
		for (m = 0; tables[m]!=null; m++) {
			// A name longer than six characters that ends in a digit, with a second-last character
			// other than 'J', is split into table and a 2-character LF suffix; e.g. "ABCDEF10"
			// gives table "ABCDEF" and LF "10". Each table's schema-qualified name comes from the
			// session.
			if (tables[m].length()>6 && !(tables[m].charAt(tables[m].length()-2) == 'J')  &&
				(tables[m].charAt(tables[m].length()-1) >= '0' && tables[m].charAt(tables[m].length()-1) <= '9')) {
				lfs[m] = tables[m].substring(tables[m].length()-2);
				tables[m] = tables[m].substring(0,tables[m].length()-2);
			  schemaTables[m] = session.getTableWithSchema(tables[m], false);
			}	
			else {
				lfs[m] = null;
			  schemaTables[m] = session.getTableWithSchema(tables[m], false);
      }
		}
		// Changing table to schema.table notation.
		// a single table without LF suffix uses the current LF
		if (tables[1] == null && lfs[0] == null) { 
			lfs[0] = def.getLFName(lf);
		}
		
		for (m =0;m<tables.length && tables[m]!=null ;m++) {
			int in =0;
			int in2 =0;
			
			//Qualify every instance of the table that is preceded by a separator with its schema
			while ((in = query.indexOf(tables[m]+" ",in))>0) {
			  if (query.charAt(in-1) == ',') {
			    query.replaceFirst(","+tables[m]+" " , ","+schemaTables[m]+" ", in2);
			  } else if (query.charAt(in-1) == ' ') {
			    query.replaceFirst(" "+tables[m]+" " ," "+schemaTables[m]+" ", in2);
	      }
			  in = in+schemaTables[m].length();
			  in2 = in;
			}
			if (lfs[m] != null) {  // The replacement of logical view with table needs to be done first since the next step will not work otherwise
			  //Only replace instance of table+lfn 
			  while (query.indexOf(tables[m]+lfs[m]) >0 ) {
				  query.replaceFirst(tables[m]+lfs[m], schemaTables[m]);
				}
				
				/* After replacement of logical view (i.e. table+lfn) with table in query, we append the selectOmitCond of the logical view we removed. */
			  GenericDef gdb =DescriptionProvider.getMDB(tables[m]);
			  // Falls back to this MDB's definition when the table has no registered one; the
			  // condition goes right after WHERE or, without WHERE, before ORDER BY.
			  if (gdb == null) gdb = def;
			  String so = gdb.getSelectOmitCond(gdb.getLFNumber(lfs[m]));
			  if(so != null) {
				  if (query.indexOf("WHERE") > 0) {
					  query.replaceFirst("WHERE ","WHERE "+so+" AND ");
				  } else {
					  query.replaceFirst(" ORDER BY ", " WHERE "+so+" ORDER BY ");
				  }
			  }				  
			} else {
			  int ind = 0;
			  //replace every occurrence of table that is not preceded with a dot as in schema.table
			  while ((ind = query.indexOf(tables[m], ind)) > 0) {
			    if (query.charAt(ind-1) != '.') {
            query.replaceFirst(tables[m],schemaTables[m], ind);
            ind += schemaTables[m].length();
			    } else {
            ind += tables[m].length();
			    }
			  }
			}
		}
		
		m =0;
		if (hasMapFields) {
			// With MAPFLD the append position is set at MAPFLD, so when ORDER BY is added only the
			// text before MAPFLD is carried into the new buffer.
			query.setAppendPos(query.indexOf("MAPFLD"));
		}
		if (query.indexOf("ORDER BY")<0) {
			MvxString tmp = new MvxString(query.length+200);
			tmp.append(query.toStringToApnPos());
			query = tmp;
			tmp = null;
			query.append(" ORDER BY ");	
			// ORDER BY lists every key field of the LF in key order.
			for (int j =0; j<def.getNrOfKeysInLF(lf); j++) {
				if (j!=0) query.append(',');
				query.append(def.getKeyName(lf, j));
			}
		}
		if (hasMapFields) {
		  // Table-qualified references of the form "table." not preceded by '.' are replaced with
		  // the schema-qualified table.
		  for(int j = 0;tables[j] != null && j < tables.length ;j++) {
			  index =0;
		    while(index >= 0) {
		      index = query.indexOf(tables[j]+".",index+1);
		      if (index >= 0  && query.charAt(index-1) != '.') {
		        query.replaceFirst(tables[j], schemaTables[j]);
		      }
		    }
		  }
		}
		
		// Added only when the DAL vendor is UDB400, compared after upper-casing.
		if (DALProperties.getDBVendor().toUpperCase().equals("UDB400")) {
		  query.append(" FOR READ ONLY");
		}
		return query;
  }
  
  public boolean tablesModified() {
  	return tablesModified;
  }
  
  /**
   * Delegates to MvxRecord.equals with this MDB as argument.
   */
  public boolean equalsRecord(MvxRecord record) {
  	return record.equals(this);
  }
  
	/**
	 * Compares against a trimmed copy of the LF's current record using the definition layout.
	 */
	public boolean equalsRecord(MvxRecord record, String lf) {
		getDefinition();
		int lfn = getLFNumber(lf);
		return record.equals(getRecord(lfn),def, lfn);
	}

	public boolean equalsRecord(MvxRecord record, int lfn) {
		getDefinition();
		return record.equals(getRecord(lfn),def, lfn);
	}
	
	public boolean equalsRecordKey(MvxRecord record) {
		return equalsRecordKey(record,0,-1);
	}
	
	public boolean equalsRecordKey(MvxRecord record, String lf) {
		return equalsRecordKey(record,getLFNumber(lf),-1);
	}
	
	public boolean equalsRecordKey(MvxRecord record, int lfn) {
		return equalsRecordKey(record,lfn,-1);
	}
		
	public boolean equalsRecordKey(MvxRecord record, String lf, int nrKeys) {
		return equalsRecordKey(record,getLFNumber(lf),nrKeys);
	}
	
	/**
	 * Compares record's buffer with the subclass key record for nrKeys fields through
	 * GenericDef.compKey; the shorter overloads pass -1.
	 */
	public boolean equalsRecordKey(MvxRecord record, int lfn, int nrKeys) {
		MvxRecord key = getKeyRec(lfn, nrKeys);
		return GenericDef.compKey(record.buffer, key.buffer, lfn, getDefinition()) == 0;
	}

  /**
   * @return true if search mode is active
   */
	public boolean isSearchActive() {
		return searchActive;
	}
	
	public boolean isSearchFinished() {
		return this.searchFinished;
	}
	
	/**
	 * True when no reader exists, otherwise the reader's own finished flag, which is kept apart
	 * from searchFinished.
	 */
	public boolean isServerSearchFinished() {
		if (index != null) {
		  return index.isSearchFinished();
		} else {
			return true;
		}
	}
	
	/**
	 * Runs from the static initializer, so the directory must be available when the class loads.
	 */
	private static void initParameters() {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		showTransType = mdir.getPerfmonShowMDBTrans();
	}

	/*  ISerializable  */

	@Override
	public Object getSaveState() {
		// Saves only the transient pool and session; init(mdbStratType) reapplies the strategy
		// rule, which can switch SQL to RLAAS400 and so force a rebuild on the next operation.
		SaveState ss = new SaveState();
		ss.dbPool = dbPool;
		ss.session = session;
		init(mdbStratType);

		return ss;
	}

	@Override
	public void setSaveState(Object o)	{
		// Restores pool and session; ensure_init recreates access methods on the next operation
		// only when initialized is false.
		SaveState ss = (SaveState)o;
		this.dbPool = ss.dbPool;
		this.session = ss.session;
		init(mdbStratType);
	}
	
	/**
	 * Holder for the transient fields carried across save and restore.
	 */
	class SaveState {
		MvxPool dbPool;
		MvxSession session;
	}
}
