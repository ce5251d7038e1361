/*
 * Holds the runtime state of one job: it tracks nested program calls, resolves table names to
 * schemas, builds time-based identifiers and job numbers, and passes file and override commands to
 * an MvxDBProvider created per session. The constructor binds the session to the current MvxJob
 * thread, and getCurrentSession finds it again through that thread. Each call runs between
 * newCallLevel and restoreCallLevel, which keep callLevel, the program stack, the name trail and
 * the per-level object maps in step. call also creates, pools or frees program instances and can
 * swap in a private Transactor. Static settings such as the schema list, load order and
 * private-connection programs are read once at class load and shared by all sessions; destruct
 * ends the session and nulls its database members.
 */
package mvx.runtime;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import mvx.app.common.MvxEnv;
import mvx.app.common.MvxLang;
import mvx.app.common.Transaction;
import mvx.db.common.GenericMDB;
import mvx.db.common.OpenDBAccess;
import mvx.db.common.RamDbTable;
import mvx.db.common.Transactor;
import mvx.db.dal.DALException;
import mvx.db.dal.DALTask;
import mvx.db.dal.ITaskManager;
import mvx.db.dal.TaskManager;
import mvx.db.dta.CSYNBR;
import mvx.dsp.common.BLComm;
import mvx.dsp.common.GenericDSP;
import mvx.os.AsyncCounter;
import mvx.os.MvxCachedClassLoader;
import mvx.os.MvxJob;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxFineTrace;
import mvx.os.wm.MvxSupervisor;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxStruct;

public class MvxSession implements ICallLevelProvider {
    /**
     * Set by destruct; once it is true, addCount drops any further counter updates.
     */
    private boolean destructed = false;
    private static String LIBS = null;

    /**
     * Eighteen-character batch number; the field keeps the same object, and setBatchBJNO writes
     * into it with move.
     */
    private MvxString batchBJNO = new MvxString(18);

    private MvxDBProvider dbProvider = null;

    public byte[] sessionID;

    public String sessionName;

    /**
     * Set by ADDLIBLE and cleared by RMVLIBLE; when it is non-null, getTableWithSchema tries this
     * schema before the shared schema list.
     */
    private String firstSchema = null; //Contains first library

    /**
     * Static list built from the configured database library list, split on commas and trimmed;
     * getTableWithSchema probes it in this order, so the first schema that holds a table wins.
     */
    private static String[] schemaList = null;

    /**
     * Depth of nested program calls: newCallLevel raises it, restoreCallLevel lowers it, and it
     * also selects the slot in sessionObjectMaps.
     */
    private int callLevel = 0;
    private boolean isStartedByDummy = false;

    public cLDAZZ ZZ;

    public cLDAZD ZD;


    public PGMQ pgmq;
    public BLComm blcomm;

    private String usid;

    public Transactor transactor;

    /**
     * One task manager shared by every session; it is also passed to each top-level Transactor.
     */
    private static ITaskManager taskManager = new TaskManager();
    /**
     * Scratch task reused by tableExistsInSchema, which clears it before each use.
     */
    private DALTask dalTask = new DALTask();
    /**
     * Names of the programs that call runs under a private Transactor, loaded from the Transaction
     * configuration.
     */
    private static Vector privates = new Vector();

    // Transactors saved while a private connection is in use
    private Stack transList = new Stack();

    /**
     * Static cache from table name to schema.table, shared by all sessions; it holds only positive
     * lookups and the entries written by replaceTableWithSchema.
     */
    private static HashMap schemas = new HashMap();
    /**
     * Per-session cache of lookups in firstSchema, holding either schema.table or the CACHE_MISS
     * sentinel; ADDLIBLE and RMVLIBLE clear it because its entries belong to the previous first
     * schema.
     */
    private HashMap simSchemas = new HashMap();

    /**
     * 52-byte identifier buffer: bytes 0-19 hold the counter, and bytes 20-35 and 36-51 hold the
     * two halves of the session id, all as base-36 digits written by toBase36 at two bytes per
     * digit.
     */
    private byte[] uuid = new byte[20+16+16];
    /**
     * Starts at the elapsed milliseconds since a fixed offset, times 1000, so the three low
     * decimal digits work as a sequence number that getUUID increments; decodeTSTM reverses this
     * split.
     */
    private long uuid_counter = ((System.currentTimeMillis()-946080000000L))*1000;

    /**
     * Depth at which newCallLevel raises a call-stack warning; -1 turns the check off.
     */
    private int callStackLogDepth = -1;
    public OpenDBAccess openDBAccess;

    /**
     * Program objects of the active calls, pushed by newCallLevel and popped by restoreCallLevel;
     * after a return, its top becomes the current program.
     */
    private Stack callStack = new Stack();
    public boolean preparedDSP=false;

    /**
     * The current program
     */
    Object curPgm;
    String curPgmName = null;

    /**
     * The start program - will be used as a preliminary reference for determining whether a log entry in the call
     * stack should be shown or not.
     */
    Object startPgm;

    /**
     * Package names that CHKOBJ probes in order to find a program class; mvx.app.pgm is appended
     * at class load when it is missing.
     */
    private static String[] loadOrder;	  // The load order for all servers

    // The session counters hashmap
    private Map sessionCounters  = new HashMap();
    private static AsyncCounter asyncCounter;
    
    // Enabling of different counters
    private static boolean enableDBAccessCount = false;
    private static boolean enableProgramCount = false;

    /**
     * One lazily created map per call level, 0 to 255; setSessionObject ignores levels outside
     * that range.
     */
    private HashMap[] sessionObjectMaps = new HashMap[256];
    
    /**
     * Objects visible at every call level; each access locks this map.
     */
    private HashMap sessionGlobals = new HashMap(); 
    
    /**
     * Marks a transaction opened by an MvxEnv program; when the method carries a Transaction
     * annotation, the name and primary table come from it, overriding the name passed in.
     */
    public static class ExplicitTransaction {
        private MvxEnv owner;
        private String name;
        private String primaryTable;

        public int nestingLevel = 0;

        public ExplicitTransaction(MvxEnv owner, String name, Method method) {
            this.owner = owner;
            this.name = name;

            Transaction transactionInfo = method.getAnnotation(Transaction.class);

            if (transactionInfo != null) {
                this.name = transactionInfo.name();
                // A primary table that is blank after trimming is stored as null, so callers see
                // either a non-empty name or null.
                this.primaryTable = transactionInfo.primaryTable().trim().length() == 0 ? null : (transactionInfo.primaryTable().trim());
            }
        }

        public MvxEnv getOwner() {
            return owner;
        }

        public String getName() {
            return name;
        }

        public String getPrimaryTable() {
            return primaryTable;
        }
    }

    /**
     * Volatile, so a value set on one thread is seen by other threads reading the session.
     */
    private volatile ExplicitTransaction explicitTransaction = null;

    public ExplicitTransaction getExplicitTransaction() {
        return explicitTransaction;
    }

    public void setExplicitTransaction(ExplicitTransaction explicitTransaction) {
        this.explicitTransaction = explicitTransaction;
    }

    /**
     * Stores the object at the current call level and creates that level's map on first use; at
     * level 300, for example, nothing is stored and no error is raised.
     */
    public void setSessionObject(String key, Object o) {
        int cl = getCallLevel();
        if (cl >= 0 && cl < sessionObjectMaps.length) {
            if (sessionObjectMaps[cl] == null)
                sessionObjectMaps[cl] = new HashMap();
            sessionObjectMaps[cl].put(key, o);
        }
    }


	public Object getSessionGlobalObject(String key) {
		synchronized(sessionGlobals) {
			return sessionGlobals.get(key);
		}
	}
         
	public Object setSessionGlobalObject(String key,Object o) {
	   synchronized (sessionGlobals) {
   		   return sessionGlobals.put(key, o);
	   }
	}

	public Object removeSessionGlobalObject(String key) {
	   Object o;
	   synchronized (sessionGlobals) {
		   o = sessionGlobals.remove(key);
	   }	
	   return o; 
	}

    public Object removeSessionObject(String key) {
        return removeSessionObject(key, 0, true);
    }
   
    public Object removeSessionObject(String key, int relCallLevel, boolean searchBackwards) {
        return getSessionObject(key, relCallLevel, searchBackwards, true);
    }

    public Object getSessionObject(String key) {
        return getSessionObject(key, 0, true);
    }

    public Object getSessionObject(String key, int relCallLevel, boolean searchBackwards) {
        return getSessionObject(key, relCallLevel, searchBackwards, false);
    }

    /**
     * Starts at the current level plus relCallLevel, clamped to 255, and with searchBackwards
     * walks down to level 0, returning the first non-null hit. For example, with callLevel 3 and
     * an object stored at level 1, a backwards lookup checks 3 and 2 and finds it at 1; without
     * searchBackwards only level 3 is checked. A negative start returns null, and with remove set
     * only the entry found is removed.
     */
    private Object getSessionObject(String key, int relCallLevel, boolean searchBackwards, boolean remove) {
        int cl = getCallLevel() + relCallLevel;
        if (cl >= sessionObjectMaps.length) cl = sessionObjectMaps.length - 1;
        Object o;

        while (cl >= 0) {
            if (sessionObjectMaps[cl] != null) {
                if (remove)
                    o = sessionObjectMaps[cl].remove(key);
                else
                    o = sessionObjectMaps[cl].get(key);
                if (o != null)
                    return o;
            }
            if (searchBackwards == false) break;
            cl--;
        }

        return null;
    }

    /**
     * Counts a call of the current program under type PGM.
     */
    public void addProgramCallCount () {
		String pgm = getCurrentProgramName();
        addProgramCallCount(pgm);
    }
	
    public void addProgramCallCount (String pgm) {
		if (enableProgramCount)
			addCount("PGM", pgm, "OK");
    }
	
	/**
	 * Undoes one addProgramCallCount for the same program by adding -1 to its counter.
	 */
	public void subProgramCallCount(String pgm) {
		if (enableProgramCount)
			addCount("PGM", pgm, "OK", -1);  
	} 
	 
    /**
     * Counted only when the persistent DB counter setting was enabled at class load.
     */
    public void addDBTableAccessCount (String dbTable, String dbLF)
    {
		if (enableDBAccessCount)
			addCount("DB", dbTable, dbLF);
    }

	private void addCount(String type, String subtype, String param) {
		addCount(type, subtype, param, 1);
	}
	 
    /**
     * An entry is created with counter 0 on first use and then adjusted, so three calls with the
     * same key leave 3. A null subtype or a destructed session leaves the counters untouched.
     */
    private void addCount (String type, String subtype, String param, int count)
    {  
        if (subtype == null || destructed) 
			return;
        String key = type + subtype + param;
        Object[] val = (Object[])sessionCounters.get(key);
		int [] counter = null;
        if (val != null) {
			counter = (int[])val[3];
		}
        else if (counter == null) {
			counter = new int[1];
			sessionCounters.put(key, new Object[] {type, subtype, param, counter});
		}
		counter[0] += count;
    }

    /**
     * Sends every accumulated counter to AsyncCounter: DB entries with table and lf, PGM entries
     * with the program, both tagged with the session user id. The counters are not reset here.
     */
    public void persistCounts() {
        Iterator it = sessionCounters.entrySet().iterator();
        while (it.hasNext ()) {
            Map.Entry me = (Map.Entry)it.next ();
            String key = (String)me.getKey();
            Object[] val = (Object[])sessionCounters.get(key); 
            String type = (String)val[0];
            String subtype = (String)val[1];
            String param = (String)val[2];
			int [] valueArr = (int[])val[3];
            int value = valueArr[0];
            if (asyncCounter == null) asyncCounter = AsyncCounter.getInstance();
            if (type.equals("DB")) {
                AsyncCounter.getInstance().countDb(subtype, param, this.usid, value);
            } else if (type.equals("PGM")) {
                AsyncCounter.getInstance().countPgm(subtype, this.usid, value);
            }
        }
    }

    /**
     * Level 0 is the newest entry on the call stack, level 1 its caller, and so on; a level at or
     * beyond the stack size gives null, and the level must not be negative.
     */
    public Object getCallStackBacktrace(int level) {
		int size = callStack.size();
        if (level >= size) return null;
        return callStack.elementAt(size - level - 1);
    }


		/**
		 * Trail of call names: the bottom entry is SYS, and each newCallLevel pushes the previous
		 * top plus an arrow and the new program name, e.g. SYS->PGM1->PGM2.
		 */
		private Stack callStackStrings;
		private boolean callError;

    public String getCallStackString() {
    	return getCallStackString(0);
    }
    
    /**
     * relativeCallLevel 0 returns the newest trail and -1 the caller's; asking below the bottom
     * returns an empty string.
     */
    public String getCallStackString(int relativeCallLevel) {
    	int lvl = callStackStrings.size()+relativeCallLevel-1;
    	if(lvl<0){
    		return "";
    	}
    	return (String)callStackStrings.get(lvl);
    }

    /**
     * Returns true if error occurred in call, false if no error
     */
    public boolean getCallError(){
    	return callError;
    }
    
    /**
     * Indicate if there was an error in call from this pgm.
     */
    
    public void setCallError(boolean error){
    	callError = error;
    }

    static JobNr jobnr;
    static Object jobnrLock = new Object();

    /**
     * Serialised across all sessions by a static lock, it reads the next job number through a
     * CSYNBR table object and frees that object right away.
     */
    private int getJobNr(){
        int nr;
        synchronized(jobnrLock){
            if(jobnr==null)jobnr = new JobNr();
            CSYNBR SYNBR = (CSYNBR)getMDB("CSYNBR");
            nr = JobNr.getJobNr(SYNBR);
            SYNBR.freeResources();
            SYNBR = null;
        }
        return nr;
    }

    MvxCachedClassLoader cl;
    
    /**
     * Must run on an MvxJob thread, because it casts the current thread and registers itself
     * there. dbProvider has to exist before getJobNr, which opens CSYNBR through getMDB, and
     * sessionID must be set before initUUID.
     */
    public MvxSession(cLDAZZ lZZ, cLDAZD lZD, BLComm comm, String dsjna, String usid, MvxCachedClassLoader cl) {
        this.cl = cl;
        callStackStrings = new Stack();
        callStackStrings.push("SYS");
        ((MvxJob)Thread.currentThread()).setSession(this);

        this.usid=usid;
        DSJNA=dsjna;

        blcomm = comm;

        ZZ = lZZ;
        ZD = lZD;

        callError = false;

        pgmq = new PGMQ();
		sessionID = MvxJob.currentMvxJob().getJobId();
		sessionName = MvxJob.currentMvxJob().getName();

        transactor = new Transactor(this, taskManager, sessionID, sessionName, usid);
        dbProvider = new MvxDBProvider(this);
        DSJNU = getJobNr();
        if(KQLOG.debF) KQLOG.D("Job number for new session: "+DSJNU);
		openDBAccess = new OpenDBAccess(this, sessionID, sessionName);
		initUUID();
		callStackLogDepth = CALLSTACK_LOGDEPTH;
	}

		/**
		 * Packs the first five sessionID bytes, then the next five, into a long each and writes
		 * each long as 8 base-36 digits at offsets 20 and 36. Five bytes reach at most 2^40 - 1,
		 * about 1.1e12, which is below 36^8, about 2.8e12, so eight digits always suffice.
		 */
		private final void initUUID() {
			for (int j=0; j<2; ++j) {
				long l = 0;
				for (int i=0; i<5; ++i) {
					l = (l*256) + (sessionID[j*5+i]&255);
				}
				toBase36(l, uuid, 20+(j*16), 16);
			}
		}

		/**
		 * Fills the region from its end backwards at two bytes per digit, a zero byte and then the
		 * ASCII digit or capital letter. A 20-byte region gets 10 digits; value 37 ends in the
		 * digits 1 and 1. Once l reaches 0 the higher digits become 0, and any digits that do not
		 * fit are dropped.
		 */
		private static final void toBase36(long l, byte[] dst, int dstOffs, int dstLength) {
			for (int i=dstOffs+dstLength-1; i>=dstOffs; i-=2) {
				int v = (int)(l%36);
				if (v<=9) {
					dst[i] = (byte)('0'+v);
				} else {
					dst[i] = (byte)('A'+(v-10));
				}
				dst[i-1] = 0;
				l /= 36;
			}
		}

		/**
		 * Writes the next counter value into the first 20 bytes and returns the session's own
		 * buffer, so each call overwrites what the previous call returned.
		 */
		public byte[] getUUID() {
			toBase36(uuid_counter++, uuid, 0, 20);
			return uuid;
		}
		
		/**
		 * Decodes a time stamp created by getUUID: 10 base-36 digits holding the
		 * time in milliseconds and a 3 digit sequence number, followed by the
		 * session id.
		 */
		public String decodeTSTM(MvxString tstm) {
			// Reads the ASCII digits of the string form, and letters drop by 7 more, so 'A' gives
			// 17 - 7 = 10. The low three decimal digits of the first 10-digit value are the
			// sequence number and the rest are milliseconds; the next 8 digits and the 8 after
			// them are the two five-byte halves of the session id, which are rebuilt into sid.
			String ts = tstm.toString();
			long millis = 0;
			for (int i=0; i<10; ++i) {
				int v = ((int)ts.charAt(i))-'0';
				if (v>9) v-=(('A'-'9')-1);
				millis = (millis*36)+v;
			}

			int seqno = (int)(millis%1000);
			millis /= 1000;
			int ms = (int)(millis%1000);
			millis += 946080000000L;
			Date d = new Date(millis);

			// Left-most bits of sid (upper long)
			long l1 = 0;
			// Right-most bits of sid (lower long)
			long l2 = 0;
			for (int i=10; i<18; ++i) {
				int v = ((int)ts.charAt(i))-'0';
				if (v>9) v-=(('A'-'9')-1);
				l1 = (l1*36)+v;
				v = ((int)ts.charAt(i+8))-'0';
				if (v>9) v-=(('A'-'9')-1);
				l2 = (l2*36)+v;
			}
			byte[] sid = new byte[10];
			for (int i=4; i>=0; --i) {
				int v1 = (int)(l1%256);
				int v2 = (int)(l2%256);
				sid[i] = (byte)v1;
				sid[i+5] = (byte)v2;
				l1 /= 256;
				l2 /= 256;
			}

			return d.toString()+" ["+ms+" ms, seqno "+seqno+"] "+MvxJob.sidToString(sid);
		}

    /**
     * Checks if a table exists in a given schema
     * 
     * @parameter String schemaAndTable.
     * @returns boolean True = table exist in given schema, false = table does not exist
     */
    public final boolean tableExistsInSchema(String schemaAndTable) {
        // Runs one database-info subtask on the shared DAL task; an exception is logged and
        // reported as false.
        dalTask.clear();
        dalTask.setGlobalData(sessionID, sessionName, null, 0);
        dalTask.addDBInfoSubTask(5002, schemaAndTable);
        try {
            return taskManager.exec(dalTask);
        } catch (DALException e) {
            KQLOG.EX("MvxSession.tableExistsInSchema: Failed to verify schema.table " + schemaAndTable, e);
        }
        return false;
    }

    /**
     * Looks up the table and lf names joined with no separator, e.g. table T and lf 10 give T10.
     */
    public String getViewWithSchema(String table, String lf, boolean isMultipleRF){
        String view = getTableWithSchema(table+lf, isMultipleRF);
        if(view==null)view = getTableWithSchema(table, isMultipleRF);
        return view;
    }

    /**
     * Returns schema.table for the given table. If a first library is set, that schema is tried first. Otherwise the
     * table-name is looked up in a global cache. If it is not in the global cache, then each schema is checked for
     * its existence. If the table exists in a schema, then the table-name is added to the global database schema
     * cache with that schema, and the schema.table is returned. If no schema is found, the table name is returned
     * unchanged.
     * 
     * @parameter String table, The table name to be checked.
     * @returns String Schema.table if the table exists, otherwise the table name.
     */

    public String getTableWithSchema(String table, boolean isMultipleRF) {
        // If isMultipleRF = true the table is returned as it is

		if(isMultipleRF)
			return table;

        // Lookup order: firstSchema with its per-session cache, then the global cache, then a
        // dotted name as given, then each schema in schemaList.
        String stable;

        if (firstSchema != null) {
            String simTable = null;
            synchronized (simSchemas) {
                simTable = (String) simSchemas.get(table);
            }
            if (simTable != null) {
                // CACHE_MISS means it has been resolved but the result was negative
                if (simTable != CACHE_MISS) {
                    return simTable;
                }
            } else {
                simTable = firstSchema + "." + table;
                if (tableExistsInSchema(simTable)) {
                    synchronized (simSchemas) {
                        simSchemas.put(table, simTable);
                    }
                    return simTable;
                } else {
                    synchronized (simSchemas) {
                        simSchemas.put(table, CACHE_MISS);
                    }
                }
            }
        }

        stable = (String) schemas.get(table); // Check cache
        if (stable == null) { // Not in cache, if no dot in table then try all the schemas.
            // A name with a dot after its first character is tried as a full schema.table and, if
            // found, cached under itself.
            if (table.indexOf('.') > 0) {
                if (tableExistsInSchema(table) == true) {
                    synchronized (schemas) {
                        schemas.put(table, table);
                    }
                    return table;
                }
            }
            for (int i = 0; i < schemaList.length; i++) {
                stable = schemaList[i] + "." + table;
                if (tableExistsInSchema(stable)) { // Table now exists in database, cache it and return it.
                    synchronized (schemas) {
                        schemas.put(table, stable);
                    }
                    return stable;
                }
            }
            // Table does not exists anywhere with valid schemas.
            stable = table;
            // The unresolved name is returned unchanged and not cached, so a later lookup tries
            // the schemas again.
            KQLOG.D("Failed to find database schema for table " + table + "!");
            // DO NOT do a caching of negative return, since this will make a missing table appear 
            // to exist after the table is correctly created.
        }
        return stable;
    }

    private static final String CACHE_MISS = "";

    /**
     * Strips any schema prefix from the key and overrides the shared cache entry, which affects
     * every session.
     */
    public void replaceTableWithSchema(String table, String newTableSchema) {
        int ind = table.indexOf('.');
        if (ind >= 0) table = table.substring(ind + 1);
        synchronized (schemas) {
            schemas.put(table, newTableSchema);
        }
    }

    public MvxString getBJNO() {
        return getBJNO(null);
    }

    /**
     * Builds an 18-digit number: digits 0-5 are DSJNU padded with zeros (42 gives 000042), and
     * digits 6-17 are the low 12 decimal digits of tot. A null dest gets a new 18-character
     * string.
     */
    public final MvxString getBJNO(MvxString dest) {
        if (dest == null) dest = new MvxString(18);
        long now = MvxLang.movexTimeDateMS();


        // Combines two-digit fields taken from the decimal digits of now in mixed radix 12, 31,
        // 24, 60, 60 and 1000, with the last three digits of now as the lowest part.
        long tot = 0;
        tot += ((now / 10000000) % 100) + 6;
        tot *= 12;
        tot += (now / 100000) % 100;
        tot *= 31;
        tot += (now / 1000) % 100;
        tot *= 24;
        tot += (now / 1000000000000000L) % 100;
        tot *= 60;
        tot += (now / 10000000000000L) % 100;
        tot *= 60;
        tot += (now / 100000000000L) % 100;
        tot *= 1000;
        tot += now % 1000;

        // Keeps each value above the previous one for this session: on a tie or a lower value it
        // uses the last value plus one, and the thread sleeps a millisecond so the clock moves
        // ahead.
        if (tot <= lastTime) {
            tot = lastTime + 1;
            try {
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }

        lastTime = tot;

        int jnu = DSJNU;
        for (int i = 5; i >= 0; i--) {
            dest.setCharAt(i, (char) ((jnu % 10) + '0'));
            jnu /= 10;
        }

        for (int i = 17; i >= 6; i--) {
            dest.setCharAt(i, (char) ((tot % 10L) + '0'));
            tot /= 10;
        }
        return dest;
    }

    /**
     * Last tot returned by getBJNO in this session.
     */
    private long lastTime = 0;

    public void setBatchBJNO(MvxString batchBJNO) {
        this.batchBJNO.move(batchBJNO);
    }

    public MvxString getBatchBJNO() {
        return batchBJNO;
    }

    // Examine the calling class name and return the program name
    public static String getProgramName(MvxEnv cls) {
        if (cls == null) return "SYSTEM";
        return cls.getProgramName();
    }

    // Examine the calling class name and return the program name
    public static String getProgramName(Object cls) {
        // Objects other than MvxEnv are named by their class name after the last dot, e.g. a.b.PGM
        // gives PGM; null gives SYSTEM.
        if (cls == null) return "SYSTEM";
        if (cls instanceof MvxEnv) {
            return getProgramName((MvxEnv)cls);
        }
        String s = cls.getClass().getName();

        int i = s.lastIndexOf('.');
        if (i > 0)
            return s.substring(i + 1);
        else
            return s;
    }

    public Object getStartPgm() {
        return startPgm;
    }
	
    /**
     * OPNQUERY, CLOF and CDUPOBJ pass straight to dbProvider; the forms without relativeCallLevel
     * use 0, the current level.
     */
    public void OPNQUERY(String mdb , MvxString query, int relativeCallLevel){
    	dbProvider.opnQuery(mdb, query, relativeCallLevel);
    }
    public void OPNQUERY(String mdb , MvxString query){
    	dbProvider.opnQuery(mdb, query, 0);
    }

    public void CLOF(String file) {
        dbProvider.clof(file, 0);
    }
    
    public void CLOF(String file, int relativeCallLevel) {
    	dbProvider.clof(file, relativeCallLevel);
    }
    
    public void CDUPOBJ(MvxRecord rec) {
        dbProvider.cdupobj(rec, 0);
    }
    
    public void CDUPOBJ(MvxRecord rec, int relativeCallLevel) {
    	dbProvider.cdupobj(rec, relativeCallLevel);
    }

    public void CDUPOBJ(String src, String dst) {
        dbProvider.cdupobj(src, dst, 0);
    }

    public boolean CPYFRMQRYF(String fromfile , String tofile){
    	return dbProvider.cpyfrmqryf(fromfile, tofile, null, null);
    }
    public boolean CPYFRMQRYF(String fromfile , String tofile, String param1){
    	return dbProvider.cpyfrmqryf(fromfile, tofile, param1, null);
    }
    public boolean CPYFRMQRYF(String fromfile , String tofile, String param1, String param2){
    	return dbProvider.cpyfrmqryf(fromfile, tofile, param1, param2);
    }
    
    /**
     * The provider takes the call level before the target file name, so the arguments are
     * reordered here.
     */
    public boolean OVRDBF(String from, String to, boolean shared, String toFile, int relativeCallLevel){
    	return dbProvider.ovrdbf(from, to, shared, relativeCallLevel, toFile);
    }

    public boolean OVRDBF(String from, String to, boolean shared, String toFile){
        return dbProvider.ovrdbf(from, to, shared, 0, toFile);
    }

    public boolean OVRDBF(String from, String to, boolean shared) {
        return dbProvider.ovrdbf(from, to, shared, 0, null);
    }

    public boolean OVRDBF(String from, String to, boolean shared, int relativeCallLevel) {
        return dbProvider.ovrdbf(from, to, shared, relativeCallLevel, null);
    }
    
    public boolean OVRDBF(String from, boolean shared, int relativeCallLevel){
        return dbProvider.ovrdbf(from, null, shared, relativeCallLevel, null);
    }
    
    /**
     * The MvxString forms right-trim the name before delegating.
     */
    public boolean OVRDBF(MvxString from, boolean shared) {
    	return(OVRDBF(from.toStringRTrim(), shared, 0));
    }

    public boolean OVRDBF(String from, boolean shared) {
        return(OVRDBF(from, shared, 0));
    }

    public boolean OVRDBF(MvxString from, boolean shared, int relativeCallLevel) {
        return(OVRDBF(from.toStringRTrim(), shared, relativeCallLevel));
    }

    public boolean OVRDBF(String from, String to){
        return dbProvider.ovrdbf(from, to, false, 0, null);
    }

    public boolean OVRDBF(String file, int secondsDelay){
    	return dbProvider.ovrdbf(file, secondsDelay, 0);
    }

    public void setOVRTable(String mdb, String table){
        dbProvider.setOVRTable(mdb, table);
    }

    public boolean DLTOVR(String file, int relativeCallLevel) {
        return dbProvider.dltovr(file, relativeCallLevel);

    }

    public boolean DLTOVR(String file) {
    	return dbProvider.dltovr(file, 0);
    }

    public boolean DLTOVR(MvxString file) {
        return DLTOVR(file.toString());
    }
    
    public boolean DLTOVR(){
        return dbProvider.dltovr();
    }

    public GenericMDB OPEN(String mdb){
    	return dbProvider.open(mdb);
    }
    
    public void cacheMDB(String mdb){
    	dbProvider.cacheMDB(mdb);
    }

    public GenericMDB getMDB(String name) {
        return getMDB(name, null);
    }
    
    MvxHashtable sharedMdbTable = new MvxHashtable();
    static MvxHashtable forceShared = new MvxHashtable();

    /**
     * Returns one instance per name for this session, created on the first request and reused
     * after that; the db argument only matters for that first creation.
     */
    public GenericMDB getMDBShared(String name, GenericMDB db){
		GenericMDB mdb = (GenericMDB)sharedMdbTable.get(name);
        if(mdb==null){
            mdb = dbProvider.getMDB(name, db);
			mdb.session = this;
            sharedMdbTable.put(name, mdb);
        }
		return mdb;
    }

    /**
     * Names registered in the static forceShared table go through the shared per-session instance;
     * all other names get a fresh instance from dbProvider on every call. Either way, the
     * instance's session is set to this one.
     */
    public GenericMDB getMDB(String name, GenericMDB db){
		if(forceShared.get(name)!=null)
			return getMDBShared(name, db);
		
    	GenericMDB mdb = dbProvider.getMDB(name, db);
		mdb.session = this;
		return mdb;
    }

    public boolean existsMDB(String mdb) {
    	return dbProvider.existsMDB(mdb);
    }
	
	/**
	 * Valid only on an MvxJob thread to which a session has been bound.
	 */
	public static MvxSession getCurrentSession() {
		return ( (MvxJob)Thread.currentThread() ).getSession();
	}
	
    public static String getCurrentPgmName() {
	    MvxSession s = getCurrentSession();
	    return(s.getCurrentProgramName());
    }

    /**
     * The name stays cached until setCurPgm or a return clears it; with no current program, or no
     * name for it, SYSTEM is returned and nothing is cached.
     */
    public String getCurrentProgramName() {
    	if (curPgmName == null) { 
    		Object o = getCurPgm();
    		if (o == null)
    			return("SYSTEM");
    		curPgmName = getProgramName(o);
    		if (curPgmName == null) 
				return("SYSTEM");
    	}
    	return curPgmName; 
    }

    /**
     * Must follow setCurPgm for the called program, because it pushes curPgm. At level 0 the
     * program becomes startPgm and decides whether depth warnings are on: CSETLDA, excluded names
     * and null turn them off. With a threshold of 20, entering level 20 warns and raises the
     * threshold to 21, so only each new deepest level warns again.
     */
    @Override
    public void newCallLevel() {
        if (callLevel == 0) {
            startPgm = curPgm;
            if (startPgm != null) {
                String startPgmName = getProgramName(startPgm);
                if (startPgmName == null || startPgmName.equals("CSETLDA") || callStackPgmExclude.contains(startPgmName))
                    callStackLogDepth = -1;
                else
                    callStackLogDepth = CALLSTACK_LOGDEPTH;
            }
        }
        callLevel++;
        // This local variable shadows the field and leaves the cached name unchanged.
        String curPgmName = getProgramName(curPgm);
        addProgramCallCount(curPgmName);
        dbProvider.newCallLevel();
        callStack.push(curPgm);
        callStackStrings.push(callStackStrings.peek()+"->"+curPgmName);
        if (callStackLogDepth >= 0) {
            if (callLevel >= callStackLogDepth) {
                callStackLogDepth++;

                // The warning goes to the GenericVM that owns the job's thread group; on any other
                // thread nothing is reported.
                MvxThread curMvxThread = MvxThread.currentMvxThread();
                if (curMvxThread instanceof MvxJob) {
                    MvxJob curMvxJob = (MvxJob) curMvxThread;
                    ThreadGroup tg = curMvxJob.getThreadGroup();
                    if (tg instanceof MvxThreadGroup) {
                        MvxThreadGroup mtg = (MvxThreadGroup) tg;
                        Object owner = mtg.getOwner();
                        if (owner != null && owner instanceof GenericVM) {
                            GenericVM vm = (GenericVM) owner;
                            vm.addWarning("4", "309","CallStack Depth is greater than or equal to threshhold: "+ getProgramName(startPgm) + "..." + curPgmName, "Job", 
                                MvxSupervisor.getTypeString(curMvxJob.getType()), vm.getAddr() + ":" + vm.getPort(), getProgramName(startPgm), String.valueOf(curMvxJob.getThreadId()));
                        }
                    }
                }
            }
        }

        if (MvxJob.STAT) {
            MvxJob.currentMvxJob().setStatus("PGM", "RUN");
            MvxFineTrace mvxFineTrace = MvxJob.currentMvxJob().getMvxFineTrace();
            if (mvxFineTrace != null) {
                mvxFineTrace.setEntry();
            }
        }
    }

    /**
     * Clears the cached name so that getCurrentProgramName works it out again.
     */
    public void setCurPgm(Object pgm) {
        curPgm = pgm;
        curPgmName = null;
    }

    public Object getCurPgm() {
        return curPgm;
    }

    @Override
    public int getCallLevel() {
        return callLevel;
    }

    @Override
    public void restoreCallLevel() {
        restoreCallLevel(false);
    }
    
  /**
   * Pops the call entries and makes the caller current again, and frees the returning program when
   * freeResources is set. Returning to level 0 without freeResources also frees the pooled program
   * instances. Each call must match an earlier newCallLevel, since popping an empty callStack
   * throws.
   */
  public void restoreCallLevel(boolean freeResources) {
    callLevel--;
    dbProvider.endCall();
    if(!callStackStrings.isEmpty())callStackStrings.pop();
    Object o = callStack.pop();
    if(freeResources) {
      if(o!=null && o instanceof MvxEnv)((MvxEnv)o).freeResources();
    }
    if(!callStack.isEmpty()) {
      curPgm = callStack.peek();
      curPgmName = null;
    } else {
      curPgm = null;
      curPgmName = null;
    }

        if (MvxJob.STAT) {
            MvxJob.currentMvxJob().resetStatus();
            MvxFineTrace mvxFineTrace = MvxJob.currentMvxJob().getMvxFineTrace();
            if (mvxFineTrace != null) {
                mvxFineTrace.resetEntry();
            }
        }

    if(callLevel==0 && !freeResources){
      freeAllCalls();
              }
    }
    

    public Enumeration getCallStack() {
        return callStack.elements();
    }

    public boolean RMVM(MvxString filename){
        return RMVM(filename.toString());
    }

    /**
     * For *LIB, checks the schema after dropping any prefix up to the first dot. For *FILE, QTEMP
     * or unqualified names are checked against RAM tables first; QTEMP names are answered by that
     * check alone, while others fall through to the schema lookup. Any other type is treated as a
     * program and looked up as a class in each load-order package.
     */
    public boolean CHKOBJ(String objName, String objType) {
        objName = objName.trim();
        objType = objType.trim();

        if (objType.startsWith("*LIB")) { //Library check
            if (objName != null && objName.indexOf(".") >= 0) objName = objName.substring(objName.indexOf(".") + 1);
            return openDBAccess.schemaExists(objName);
        } else if (objType.startsWith("*FILE")) { //table check
            boolean b = false;
            if(objName.startsWith("QTEMP") || objName.indexOf('.')<0){
                b = dbProvider.chkobjRam(objName);
                if(b || objName.startsWith("QTEMP"))return b;
            }

            if (objName.indexOf(".") > 0) // Schema not to be prefixed, call tableExistsInSchema
                return tableExistsInSchema(objName);
            String schemaTable = getTableWithSchema(objName, false); // Schema to be prefixed
            // The lookup succeeded only if a schema prefix was added.
            if (schemaTable != null && schemaTable.indexOf(".") > 0) return true;
        } else { // Program
        	if (objName.indexOf('.') >= 0)
        		throw new RuntimeException(FNDMessage.FND0093());
			
			// Any error while loading, not only a missing class, counts as not found for that
			// package.
			for (int p = 0; p < loadOrder.length; ++p)
				try {
					if (Class.forName(loadOrder[p]+'.'+objName) != null)
						return true;
				} 
				catch (Throwable e) {   // --> protect from errors in testdeployed
				}
        }

		return false;
    }

    /**
     * Returns true only when the table exists in an explicit schema or in one found by
     * getTableWithSchema.
     */
    public boolean tableExists(String table) {
        if (table.indexOf(".") > 0) return tableExistsInSchema(table); // Schema not to be prefixed, call tableExistsInSchema
        String str = getTableWithSchema(table, false); // Schema to be prefixed
        if (str != null && str.indexOf(".") > 0)
            return true;
        else
            return false;
    }

    public String getFirstLib() {
        return firstSchema;
    }

    /**
     * Replaces the single first schema rather than adding to a list, and always returns true.
     */
    public boolean ADDLIBLE(String libl) {
        synchronized (simSchemas) {
            simSchemas.clear();
        }
        firstSchema = libl;
        return true;
    }

    /**
     * Ignores its argument and removes the first schema, whatever its name.
     */
    public boolean RMVLIBLE(String libl) {
        synchronized (simSchemas) {
            simSchemas.clear();
        }
        firstSchema = null;
        return false;
    }

    public String getSimLIB() {
        return firstSchema;
    }

    public byte[][] OPEN_SQL(String query, String def, int nrOfRecords) {
        return openDBAccess.open_SQL(query, def, nrOfRecords);
    }

    public MvxString[] SQL(String query, int nrOfRecords){
    	return openDBAccess.SQL(query, nrOfRecords);
    }


    public boolean RMVM(String filename){
        return dbProvider.rmvm(filename);
    }

    public boolean ADDPFM(String file){
    	return dbProvider.addpfm(file);
    }

    public boolean DLTF(String file){
    	return dbProvider.dltf(file);
    }

    public boolean CLRPFM(MvxString filename){
        return CLRPFM(filename.toStringRTrim());
    }
    
    public boolean CLRPFM(String filename){
    	return dbProvider.clrpfm(filename);
    }

    
  public boolean CRTDUPOBJ(String fromfile , String tolib, boolean data){
  	return CRTDUPOBJ(fromfile, null , tolib, data);
        }
  
  public boolean CRTDUPOBJ(String fromfile , String fromlib, String tolib, boolean data){
    return dbProvider.crtdupobj(fromfile, fromlib, tolib, data, null);
      }

  public boolean CRTDUPOBJ(String fromfile , String fromlib, String tolib, boolean data, String newName){
    return dbProvider.crtdupobj(fromfile, fromlib, tolib, data, newName);
  }

    // Only tables (*FILE) can be duplicated
    public boolean CRTDUPOBJ(String fromfile, String type, String fromlib, String tolib) {

        // Logs and returns false for any type other than *FILE.
        if (!type.equals("*FILE")) {
            KQLOG.D("MvxSession.CRTDUPOBJ: Can not create duplicate of pgm");
            return false;
        }
        return dbProvider.crtdupobj(fromfile, fromlib, tolib, false, null);
    }

    // Returns the library of a table, or null
    public MvxString RTVOBJD (String file, String type){
        // Returns a 10-character result holding the table's library, or null when none is found or
        // the type is not *FILE.
        if(type.equals("*FILE")){
            MvxString result = new MvxString(10);
            String lib = openDBAccess.getLib(file);
            if(lib!=null){
                result.moveLeftPad(lib);
                return result;
            } else
                return null;
        } else{
            KQLOG.D("MvxSession.RTVOBJD: only for tables");
            return null;
        }
    }

    public boolean DLTLIB(String lib){
        return openDBAccess.dropLib(lib);
    }

    public boolean CRTLIB(String lib){
        return openDBAccess.createLib(lib);
    }

    public boolean CPYF(String fromfile, String tofile, String mbropt, String increl){
    	return dbProvider.cpyf(fromfile, tofile, mbropt, increl);
    }
    public boolean CPYF(String fromfile, String tofile, String mbropt){
    	return dbProvider.cpyf(fromfile, tofile, mbropt, null);
    }
   
    public boolean POSDBF(String mdb, String pos, int relativeCallLevel){
    	return dbProvider.posdbf(mdb, pos, relativeCallLevel);
    }

    public boolean POSDBF(String mdb, String pos){
        return dbProvider.posdbf(mdb, pos, 0);
    }
    
    /**
     * Returns true when the program could not be instantiated and false after it ran; exceptions
     * from the program pass through after cleanup.
     */
    public boolean call(final String programName, final Object params, GenericDSP SDSP, String callerName) {
        return call(programName, params, SDSP, callerName, false, false, null);
    }

    public boolean callEx(final String programName, final Object params, GenericDSP SDSP, String callerName, boolean bPool, boolean bLookLR, String alias) {
        return call(programName, params, SDSP, callerName, bPool, bLookLR, alias);
    }

    /**
     * alias names the class to load and, after the run, the name used for pooling and logging;
     * programName still drives SDSP and the private-connection check.
     */
    private boolean call(String programName, final Object params, GenericDSP SDSP, String callerName, boolean bPool, boolean bLookLR, String alias) {
      MvxEnv program;
      if (alias == null) {
		  if(KQLOG.debF) KQLOG.D("Trying to CALL "+programName+" (from "+callerName+")... ");
		  if(null == (program = getCalledClass(programName, bPool, params)))return true;
      } else {
		  if(KQLOG.debF) KQLOG.D("Trying to CALL "+programName+":"+alias+" (from "+callerName+")... ");
		  if(null == (program = getCalledClass(alias, bPool, params)))return true;
      }

      if (SDSP != null)
        SDSP.prepareCall(programName);
      boolean privateConnection = privates.contains(programName);
      byte[] oldSID = null;

      // Each nested private call adds one to the last sessionID byte and saves the previous
      // transactor. From a base of 0 the calls get 1, 2 and 3; a fourth nesting, with value 4,
      // restores the state and throws. The base sessionID needs at least 11 bytes.
      if (privateConnection) {
        // Private connection requested. Loop transactor object.
          if(KQLOG.debF) KQLOG.D("Private connection used for call to " + programName);
          // -- Save top level sessionID
          transList.push(transactor);
          oldSID = sessionID;
          // -- Create a new sessionID (Different in the last position, ie 0-3)
          byte[] newID = new byte[11];
          System.arraycopy(sessionID, 0, newID, 0, 10);
          sessionID = newID;
          sessionID[10] = (byte)((oldSID[10]&255)+1);
          if((sessionID[10]&255)>3){
      			sessionID = oldSID;
      			transList.pop();
      			throw new RuntimeException(FNDMessage.FND0007());
          }
          transactor = new Transactor(this, transactor, sessionID, sessionName, usid);
      }

      // The finally block ends the private transactor session and restores the saved transactor
      // and session id even when the program throws.
      try {
        program.runProgram(this, params);
      } finally {
        if (privateConnection) {
          transactor.endSession(true);
          transactor = (Transactor) transList.pop();
          sessionID = oldSID;
        }

        if(alias!=null) programName = alias;
        // The instance is freed when pooling was not requested, or when bLookLR is set and the
        // program raised INLR; otherwise it is kept for the next pooled call with flgEXIT reset.
        if (!bPool || (bLookLR && program.INLR)) {
          if(KQLOG.debF){KQLOG.D("FREE:" + programName );}
          freeCall(programName, program);
        } else {
          poolCalledClass(programName, program);
          program.flgEXIT = false;
		  if(KQLOG.debF){KQLOG.D("RESIDENT:" + programName );}
        } 
      }
      
      if(KQLOG.debF) KQLOG.D("BACK FROM: " + programName + " (to " + callerName + ")  params="+params);
      return false;
	}
    

  
	/**
	 * Pooled program instances keyed by program name; they go back to cl when replaced or freed.
	 */
	private MvxHashtable CalledClasses = new MvxHashtable();
	
	/**
	 * Returns every pooled instance to the class loader and empties the pool; restoreCallLevel
	 * calls it when the outermost call ends.
	 */
	public void freeAllCalls(){
		Enumeration en = CalledClasses.keys();
		while(en.hasMoreElements()){
			String pgmName = (String)en.nextElement();
			MvxEnv pgmInst = (MvxEnv)CalledClasses.get(pgmName);
			cl.freeInstance(pgmInst.getProgramClassName(), pgmInst);
		}
		CalledClasses.clear();
	}
	
	public void freeCall(String programName, MvxEnv program){
		String pgmName = (String)program.getProgramName();
		String pgmClsName = (String)program.getProgramClassName();
		CalledClasses.remove(pgmName);
		cl.freeInstance(pgmClsName, program);
	}
	
	/**
	 * Pooling a second instance under the same name frees the one it replaces.
	 */
	private void poolCalledClass(String programName, MvxEnv program){
		String pgmName = program.getProgramName();
		Object o = CalledClasses.put(pgmName, program);
		if(o!=null){
			MvxEnv pgm = (MvxEnv)o;
			cl.freeInstance(pgm.getProgramClassName(), pgm);
		}
	}
	    
    /**
     * A pooled instance is removed from the pool while in use, so a nested call of the same
     * program gets a new instance. Names without a dot load from mvx.app.pgm, and the pool key is
     * the part after the last dot. Instantiation failures are logged and give null.
     */
    private MvxEnv getCalledClass(String programName, boolean bPool, Object params) {
		int lastDot = programName.lastIndexOf('.');
		String pgmName;
		if(lastDot<0)pgmName = programName;
		else pgmName = programName.substring(programName.lastIndexOf('.') + 1);
  
		// -- Get a previous instance if found 
		MvxEnv program = null;
		if(bPool && (program = (MvxEnv) CalledClasses.remove(pgmName)) != null){
			if(KQLOG.debF) KQLOG.D("MvxSession.getCalledClass: Reusing local instance");
			return program;
		}

		String pgmClsName;
		if(lastDot < 0)pgmClsName = "mvx.app.pgm." + programName;
		else pgmClsName = programName;
	
    	try{    	  	     		
			if(KQLOG.debF) KQLOG.D("MvxSession.getCalledClass: Try to get instance...");
            program = (MvxEnv)cl.getInstance(pgmClsName,params);
            return program;
		} catch (InstantiationException  e){
			if (e.getCause() instanceof ClassNotFoundException){
				KQLOG.E("Unable to call " + programName+ " from "+callStack+": "+e);
			} else {
				KQLOG.EX("Unable to call " + programName,e.getCause());
			}
		}
		return null;
	}

    private MvxHashtable dataArea = null;
    /**
     * Named records live for the whole session; inRecord copies the stored contents back and logs
     * an error when the name was never stored.
     */
    public void outRecord(MvxStruct rData, String name) {
        if (dataArea == null)
            dataArea = new MvxHashtable();
        dataArea.put(name, rData.getContents());
    }

    public void inRecord(MvxStruct rData, String name) {
        char[] data = null;
        if (dataArea != null)
            data = (char[])dataArea.get(name);
        if (data != null)
            rData.setContents(data);
        else
            KQLOG.E("MvxSession.inRecord -- Trying to retrieve system data area record '" + name + "' from "+curPgm+" -- It does not exist there!");
    }

    public void setStartedByDummy(boolean b){
        isStartedByDummy = b;
    }

    public boolean isStartedByDummy (){
        return isStartedByDummy;
    }

    /**
     * Counters are persisted first, while destructed is still false. This job's RAM table data for
     * the current thread is cleared before the transactor ends; after this, the database members
     * are null.
     */
    public void destruct() {
        persistCounts();
        // Dispose all RAM table data belonging to JNU
        RamDbTable.clearData(DSJNU, MvxThread.currentMvxThread().getThreadId());
        transactor.endSession();
        transactor = null;
        dbProvider = null;
        openDBAccess = null;

        callStack.removeAllElements();
        callStack = null;
        curPgm = null;
        startPgm = null;
        blcomm = null;
        destructed = true;

        Arrays.fill(sessionObjectMaps, 0, sessionObjectMaps.length, null);
        sessionGlobals.clear();
    }

	/**
	 * DSJNA comes from the constructor; DSJNU is the job number from getJobNr, used by getBJNO and
	 * when clearing RAM tables.
	 */
	public String DSJNA = null;
	public int DSJNU = 0;

  /**
   * Parameter paths read from the directory by initParameters.
   */
  private static final String[] p_privates = {"transaction", "connection", "private"};
  private static final String[] p_callStackLogDepth = {"log", "callstack", "depth"};
  private static final String[] p_callStackLogExclude = {"log", "callstack", "program", "exclude"};
  /**
   * Stays -1 unless configured; a value of 0 or more turns on depth warnings and the exclude list.
   */
  private static int CALLSTACK_LOGDEPTH = -1;
  private static HashSet callStackPgmExclude = new HashSet();
  
	static {
		initParameters();
    
		version = "$Revision: /main/DEV_12/SP_12.4.6/54 $";
	}

  /**
   * Reads the settings once at class load. The library list and load order are comma-separated and
   * trimmed, and a missing private-connection list is only logged. Program counting is switched on
   * unconditionally, while DB counting follows the configuration.
   */
  private static void initParameters() {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    CALLSTACK_LOGDEPTH = mdir.getParameterInt("Stabilizer", p_callStackLogDepth, CALLSTACK_LOGDEPTH);
    if (CALLSTACK_LOGDEPTH >= 0) {
        String[] excludeList = mdir.getParameterList("Stabilizer", p_callStackLogExclude, null);
        if (excludeList != null) {
            for (int i = 0; i < excludeList.length; i++) {
                callStackPgmExclude.add(excludeList[i]);
            }
        }
    }
      
    // Programs that use a private transaction connection
    String[] plist = mdir.getParameterList("Transaction", p_privates, null);

    if (plist == null) {
        KQLOG.D("Private connection list is empty.");
    } else {
        for (int i = 0; i < plist.length; i++) {
            KQLOG.D("Private connection enabled for "+plist[i]);
            privates.addElement(plist[i]);
        }
    }

    // Read the database library list
    LIBS = mdir.getDbLibraryList();
    StringTokenizer tok = new StringTokenizer(LIBS, ",");
    schemaList = new String[tok.countTokens()];
    for (int i = 0; i < schemaList.length; i++) {
    	schemaList[i] = tok.nextToken().trim();
    }
    String lorder = mdir.getServersLoadOrder();
    StringTokenizer strTok = new StringTokenizer(lorder, ",");
    int nrOfPack = strTok.countTokens();
    loadOrder = new String[nrOfPack];
    for(int i=0; i<nrOfPack; i++){
    	loadOrder[i] = strTok.nextToken().trim();
    }
		
			// If mvx.app.pgm is not part of the load order it is added last.
			boolean stdPackage = false;
			for (int i=0; i<loadOrder.length; ++i) {
				if (loadOrder[i].equals("mvx.app.pgm")) {
					stdPackage = true;
					break;
				}
			}
			if (!stdPackage) {
				String[] tmpLoadOrder = new String[loadOrder.length+1];
				System.arraycopy(loadOrder, 0, tmpLoadOrder, 0, loadOrder.length);
				tmpLoadOrder[tmpLoadOrder.length-1] = "mvx.app.pgm";
				loadOrder = tmpLoadOrder;
			}

    enableDBAccessCount = mdir.getPersistentCountersCountDb();

    enableProgramCount = true;
  }

	public static String version;
}
