/*
 * Coordinates one session's record access with a transaction server and a per-transaction action
 * cache. Reads look in the transaction cache for records already changed in the running
 * transaction before asking the ITransactionDataProvider. Locking reads take a server lock on the
 * primary key and re-read until the locked key matches the record found, and applyCacheContents
 * merges pending changes into multi-record result sets. Writes, updates and deletes lock the key
 * and queue an action: outside a transaction it is executed and committed at once, while an
 * implicit transaction (begun by a locking read or assureTransaction) counts locks per
 * program/file/LF and commits when the count returns to zero. commit executes the queue, pushes
 * invalidations to the shared static SmartCache, then ends or renews the server transaction;
 * timeout and deadlock replies write a dump, roll back and throw.
 */
package mvx.db.common;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mvx.app.common.MvxLang;
import mvx.db.dal.DALException;
import mvx.db.dal.DALTask;
import mvx.db.dal.ITaskManager;
import mvx.db.sql.DescriptionProvider;
import mvx.os.MvxJob;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxDBProvider;
import mvx.runtime.MvxSession;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Child instances share the parent's task manager and server client but keep their own cache and
 * counters. Each instance reuses scratch buffers such as strBuf, traceStr, emptyRS and scwk, so
 * concurrent calls on one instance would overwrite each other's buffers.
 */
public class Transactor {
    /**
     * When true, applyCacheContents logs the result set before and after merging cached actions;
     * it is static, so it affects every instance.
     */
    private static boolean DEBUG_ADAPT = false;

    /**
     * Scratch buffer for the 'pgm:file/lf' lock-tracking strings and for the identity built by
     * currentPgmUser. currentPgmUser clears it, so a string built here must be consumed by
     * commitRequired, decGLock or incGLock before the next currentPgmUser call; incGLock copies it
     * for that reason.
     */
    private final CString strBuf = new CString(80);

    public ITaskManager taskManager;
    /**
     * Reused for the rollback and end-session commands; each use clears it first.
     */
    private DALTask dalTask = new DALTask();

    // transaction cache
    private TransactionCache cache = new TransactionCache();

    // transaction manager
    private TransactionClient ts;
    /**
     * Static, so cached records and the invalidations pushed at commit are shared by all
     * Transactor instances.
     */
    static SmartCache smartCache = new SmartCache();
    /**
     * Null when MvxDBProvider.DB_STRATEGY is 2, which turns off collecting smart cache
     * invalidations for this instance. Otherwise it gathers entries through addSmartCacheEntry,
     * and commit pushes them to smartCache.
     */
    private List<SmartCacheEntry> smartCacheEntries = null; // empty list != non-empty list != null

    /**
     * Reusable key object handed to smartCache on every lookup, store and push made by this
     * instance.
     */
    private SmartCache.Key scwk = new SmartCache.Key();

    // current thread id
    long tid;
    
    // session info
    protected byte[] sessionID;
    protected MvxSession session;
    protected String sessionName;
    protected String currentUser;

    // transaction info
    protected String currentTrans;
    /**
     * Path of the dump written after the last timeout or deadlock, or null. restartTransaction and
     * toString each append a note to that file and then clear the field.
     */
    private String lastDump;
    /**
     * One-slot array reused to return a single record. Every call that returns it hands back the
     * same array, so a caller must take the record out before the next read through this instance.
     */
    private byte[][] emptyRS = new byte[1][];
    /**
     * Per-action flags for applyCacheContents marking which queued actions will be inserted. It is
     * reallocated only when a longer action list arrives, so it may be longer than the current
     * list.
     */
    private boolean[] wstate = null;
    /**
     * Set through setDBModified. rollback sends a database rollback only when it is true, and both
     * commit and rollback reset it.
     */
    protected boolean dbModified = false;
    /**
     * Number of program/file/LF entries counted in an implicit transaction. decGLock bringing it
     * back to zero is what makes callers commit the implicit transaction.
     */
    protected int lockCount = 0;
    /**
     * Holds T_NONE, T_IMPLICIT or T_EXPLICIT.
     */
    protected int status = 0;
    /**
     * The 'pgm:file/lf' strings counted by locking reads under an implicit transaction; cleared
     * together with lockCount at commit and rollback.
     */
    protected Set<CString> tlfs = new HashSet<CString>();
    /**
     * Read once in the static initializer. When set, flush asks for autocommit on transactions
     * holding exactly one action.
     */
    protected static boolean autoCommits = false;

    /**
     * Buffer returned by trace_key, so each call overwrites the previous key text.
     */
    private MvxString traceStr = new MvxString(512);
    /**
     * Last message set through setLatestAccessMessage, returned unchanged by
     * getLatestAccessMessage.
     */
    private String DALMessage = null;

    /**
     * No transaction: applyCacheContents returns its input unchanged, and a write, update or
     * delete is executed and committed on its own.
     */
    static final int T_NONE = 0;
    /**
     * Started by a locking read or assureTransaction; it is committed once decGLock brings
     * lockCount back to zero.
     */
    static final int T_IMPLICIT = 1;
    /**
     * Started by beginTransaction; endTransaction accepts only this state.
     */
    static final int T_EXPLICIT = 2;
    
    // property that defines if explicit DB transactions should be committed when a transaction contains only one action
    private final static String[] p_autocommit = new String[] {"transaction", "connection", "autocommits"};
    
    static {
        // Reads directory 0; any non-zero value of the Transaction parameter at
        // transaction/connection/autocommits turns autoCommits on, and the default of 0 leaves it
        // off.
        IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
        autoCommits = (mdir.getParameterInt("Transaction", p_autocommit, 0) != 0);

        // default entry that stands for clearing all SmartCache entries
        fullResetEntry = new SmartCacheEntry("", "<ALL>", null, -2);
    }
    
    /**
     * Provider of the last successful write, update or delete in an explicit transaction.
     * endTransaction commits through it, and beginTransaction and endSession reset it.
     */
    private ITransactionDataProvider defaultTDP;
    /**
     * Outcome of the last try_read_lock: 0 when it returned before any lock decision (e.g. nothing
     * found), 1 when a record came from the cache or was read under a new lock, -1 when a lock
     * could not be taken.
     */
    protected int tryLockStatus;

    static SmartCacheEntry fullResetEntry;

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/52 $";

    /**
     * Derives tid from the session id, which needs at least 10 bytes and at most 3 in byte 10, and
     * obtains the server proxy. currentUser must be non-null and is stored trimmed.
     */
    public Transactor(MvxSession session, ITaskManager taskManager, byte[] sessionID, String sessionName, String currentUser) {
        this.session = session;
        this.sessionID = sessionID;
        this.sessionName = sessionName;
        this.taskManager = taskManager;
        this.currentUser = currentUser.trim();
        this.tid = sessionIdToLong(sessionID);
        this.ts = TransactionClient.getServerProxy();
        if (MvxDBProvider.DB_STRATEGY != 2) {
            smartCacheEntries = new ArrayList<SmartCacheEntry>();
        }
    }

    /**
     * Shares the parent's task manager and TransactionClient but has its own cache, lock counters
     * and status, with tid derived from its own session id.
     */
    public Transactor(MvxSession session, Transactor parent, byte[] sessionID, String sessionName, String currentUser) {
        this.session = session;
        this.sessionID = sessionID;
        this.sessionName = sessionName;
        this.taskManager = parent.taskManager;
        this.currentUser = currentUser.trim();
        this.tid = sessionIdToLong(sessionID);
        this.ts = parent.ts;
        if (MvxDBProvider.DB_STRATEGY != 2) {
            smartCacheEntries = new ArrayList<SmartCacheEntry>();
        }
    }

    void setDBModified() {
        dbModified = true;
    }

    public long getTid() {
        return tid;
    }

    /**
     * Pushes one whole-table invalidation (lfn -2) at once, without a key object, independent of
     * any running transaction or commit.
     */
    void clearSmartCacheTable(String qualifiedTable) {
        ArrayList<SmartCacheEntry> list = new ArrayList<SmartCacheEntry>(1);
        list.add(new SmartCacheEntry("", qualifiedTable, null, -2));
        smartCache.PUSH(list, null, ts);
    }

    public static boolean isSmartCacheEnabled() {
        return smartCache.isEnabled();
    }

    public static void resetSmartCache() {
        smartCache.reset();
    }

    public static void disableSmartCache() {
        smartCache.disable();
    }

    public static void enableSmartCache() {
        smartCache.enable();
    }

    public static int getSmartCacheMaxSize() {
        return smartCache.getMaxSize();
    }

    /**
     * Joins the setting's entries with ', ', or returns an empty string when there are none.
     */
    public static String getSmartCacheSetting(boolean enabled) {
        List<SmartCacheEntry> list = smartCache.getSetting(enabled);
        int sz = list.size();
        if (sz > 0) {
            StringBuffer sb = new StringBuffer();
            int i;
            for(i = 0; i < sz; i++) {
                if (i > 0)
                    sb.append(", ");
                sb.append(list.get(i));
            }
            return sb.toString();
        } else {
            return "";
        }
    }


    /**
     * Both smart cache accessors pass the shared scwk, so a lookup and a store through one
     * instance must not overlap.
     */
    final byte[] getSmartCacheRecord(GenericDef def, String file,
            String lf, int lfn, byte[] matchKey, byte[] posKey, boolean forward, int pos) {
        return smartCache.getRecord(def, file, lf, lfn, matchKey,
                posKey, forward, pos, scwk);
    }

    final void setSmartCacheRecord(GenericDef def, String file,
            String lf, int lfn, byte[] record, byte[] matchKey,
            byte[] posKey, boolean forward, int pos) {

        smartCache.setRecord(def, file, lf, lfn, record, matchKey,
                posKey, forward, pos, scwk);
    }

    /**
     * Packs bytes 0-5 as a 48-bit value shifted left 16, bytes 6-9 as a 32-bit sequence number
     * shifted left 2, and byte 10 (0 for a 10-byte id) into the low two bits. The parts are ORed,
     * so sequence bits from 14 upward share positions with the low bits of the first part.
     * Example: bytes 0-5 = 0,0,0,0,0,1, bytes 6-9 = 0,0,0,5, byte 10 = 2 give (1<<16)|(5<<2)|2 =
     * 65558.
     */
    public static long sessionIdToLong(byte[] sid) {
        // 11 bytes to long + long-index
        long level = 0;
        // A level above 3 does not fit the two low bits and is rejected; an id shorter than 10
        // bytes fails on the array reads below.
        if (sid.length > 10) {
            level = sid[10] & 0xff;
            if (level > 3)
                throw new RuntimeException(FNDMessage.FND0007());
        }

        long lsid = ((sid[0] & 0xffL) << 40) + 
                    ((sid[1] & 0xffL) << 32) + 
                    ((sid[2] & 0xffL) << 24) +
                    (( sid[3] & 0xffL) << 16) + 
                    (( sid[4] & 0xffL) << 8) + 
                    ( sid[5] & 0xffL );
        long seqno = (( sid[6] & 0xffL) << 24) + 
                     (( sid[7] & 0xffL) << 16) + 
                     (( sid[8] & 0xffL) << 8) + 
                     ( sid[9] & 0xffL );

        return ( lsid << 16 )  | ( seqno << 2 ) | level;
    }

    /**
     * Spreads the long over 11 bytes: bits 63-16 to bytes 0-5, bytes 6 and 7 set to 0, bits 15-10
     * to byte 8, bits 9-2 to byte 9 and bits 1-0 to byte 10. Only a sequence number below 2^14
     * survives a round trip. Example: 65558 gives bytes 0-4 = 0, byte 5 = 1, byte 8 = 0, byte 9 =
     * 5, byte 10 = 2.
     */
    public static byte[] sessionIdFromLong(long sid) {
        byte[] id = new byte[11];

        id[0] = (byte) ((sid >>> 56) & 0xff);
        id[1] = (byte) ((sid >>> 48) & 0xff);
        id[2] = (byte) ((sid >>> 40) & 0xff);
        id[3] = (byte) ((sid >>> 32) & 0xff);
        id[4] = (byte) ((sid >>> 24) & 0xff);
        id[5] = (byte) ((sid >>> 16) & 0xff);
        
        id[6] = 0;
        id[7] = 0;
        id[8] = (byte) ((sid & 0x00000000fc00L) >>> 10);
        id[9] = (byte) ((sid & 0x0000000003fcL) >>> 2);
        
        id[10] = (byte) (sid & 0x3);
        return id;
    }

    /**
     * Looks at the session from MvxSession.getCurrentSession(), not this.session, and answers
     * 'SYSTEM' when it has no current program.
     */
    protected final String currentPgm() {
        Object curPgm = MvxSession.getCurrentSession().getCurPgm();
        if (curPgm == null)
            return "SYSTEM";
        else
            return MvxSession.getCurrentPgmName();
    }

    /**
     * Builds 'pgm:transaction:user' in strBuf and returns strBuf itself, so anything already built
     * there is lost and the result lasts only until the next builder. A null transaction name
     * leaves the middle empty, e.g. 'SYSTEM::USER'.
     */
    protected final CString currentPgmUser() {
        strBuf.clear();
        return strBuf.strcat(currentPgm()).strcat(':').strcat(currentTrans==null ? "" : currentTrans).strcat(':').strcat(currentUser);
    }

    /**
     * One line per entry. time + 1 > 1 holds for positive times, which get an 'HH:mm:ss.SSS '
     * prefix; a time of 0 gets 13 spaces, the width of that prefix, and negative times get none.
     */
    public static String formatLog(TransactionServer.LogEntry log[]) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS ");
        String r = "";
        for (int i = 0; i < log.length; i++) {
            if (log[i].time + 1 > 1)
                r += df.format(new Date(log[i].time));
            else if (log[i].time == 0)
                r += "             "; // fix indent
            r += log[i].info;
            r += "\n";
        }
        return r;
    }

    /**
     * Maps a server status: 0 passes, 1 throws without touching the transaction, 2 is reported as
     * TIMEOUT and any other value as DEADLOCK. Both of those write a dump, roll back and throw a
     * TransactionException carrying the status.
     */
    private final void ts_check(int stat) {
        if (stat != 0) {
            if (stat == 1) {
                throw new RuntimeException(FNDMessage.FND0008());
            } else {
                // The dump is taken before rollback because rollback clears the status, cache and
                // lock counts that toString writes into it.
                lastDump = dumpInfo(stat == 2 ? "TIMEOUT" : "DEADLOCK");
                rollback();
                throw new TransactionException(FNDMessage.FND0009(), stat);
            }
        }
    }

    /**
     * Reopens the lastDump file in append mode and adds the message after two blank lines; if the
     * file cannot be opened the error is only logged.
     */
    private void appendDumpInfo(String message) {
        PrintWriter pw = null;

        try {
            FileWriter fw = new FileWriter(lastDump, true);
            pw = new PrintWriter(fw);
        } catch (IOException e) { // problem opening file
            KQLOG.E("Dump log could not be re-opened: " + e);
            return;
        }

        try {
            pw.println("\n\n" + message);
        } catch (Throwable e) { // trouble writing to file
            pw.println("Error while writing to log.");
            e.printStackTrace(pw);
            return;
        } finally {
            pw.close();
        }
    }

    /**
     * Writes toString() to REASON-startpgm-curpgm-date-time.txt in the log directory and returns
     * the full path, or null when the file cannot be created. toString runs while lastDump may
     * still name an earlier dump that was never restarted; the new file then only points to that
     * one and the old file gets a 'never restarted' note.
     */
    private String dumpInfo(String reason) {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        String dstPath = mdir.getLogPath();
        String fileName, spgm, pgm;

        spgm = MvxSession.getProgramName(session.getStartPgm());
        // Keeps the part after the last dot, e.g. a.b.PGM becomes PGM.
        if (spgm.indexOf('.') > 0)
        	spgm = spgm.substring(spgm.lastIndexOf('.') + 1);

        pgm = MvxSession.getProgramName(session.getCurPgm());
        if (pgm.indexOf('.') > 0)
        	pgm = pgm.substring(pgm.lastIndexOf('.') + 1);
        
        fileName = reason + "-" + spgm + "-" + pgm + "-" + MvxLang.movexDate() + "-" + MvxLang.movexTimeString() + ".txt";

        PrintWriter pw = null;
        
        try {
            FileWriter fw = new FileWriter(dstPath + fileName);
            pw = new PrintWriter(fw);
        } catch (IOException e) { // problem opening file
            KQLOG.E("Dump log could not be created: " + e);
            return null;
        }

        try {
        	pw.println(">>> See end of this file for transaction retry status <<<");
            pw.println(toString());
        } catch (Throwable e) { // trouble writing to file
            KQLOG.E(toString());
            pw.println("Error while writing to " + reason + " log.");
            e.printStackTrace(pw);
        } finally {
            pw.close();
        }

        KQLOG.E("A " + reason + " dump log has been created: " + dstPath + fileName);

        return dstPath + fileName;

    }

    /**
     * Formats the key with its optional mask into the shared traceStr and returns that buffer,
     * valid only until the next call.
     */
    private final MvxString trace_key(GenericDef def, byte[] key, byte[] mask) {
        GenericDef.getKeyString(traceStr, def, 0, key, mask);
        return traceStr;
    }

    /**
     * Shifts the slots after ix one place left and nulls the last one, keeping the length: [A,B,C]
     * with ix 0 becomes [B,C,null].
     */
    private void removeRecord(byte[][] rs, int ix) {
        int i;
        for (i = ix; i < (rs.length - 1); i++) {
            rs[i] = rs[i+1];
        }
        rs[rs.length - 1] = null;
    }

    /**
     * Used when an updated record may now sort elsewhere: it is removed and then inserted in
     * order.
     */
    private void reinsertRecord(GenericDef def, byte[][] rs, int ix, byte[] rec, int lfn, int task, int pos) {
        removeRecord(rs, ix);
        insertRecord(def, rs, rec, lfn, task, pos);
    }

    /**
     * Tasks 1003, 1004, 1007 and 1008 read backward (traced as READP, REDPE and their _SCAN
     * forms); every other task counts as forward.
     */
    public boolean isForward(int task) {
        return (task != 1003 &&
                task != 1004 &&
                task != 1007 &&
                task != 1008 );
    }
	
    /**
     * Puts a copy of rec before the first record that compRecord ranks above it on the lfn key
     * (result exactly -1), shifting later slots right and dropping the last one. If no record
     * ranks above it, rec goes into the first null slot. A backward read with pos 1 or 3 negates
     * the comparison, giving descending order. In a full array where rec sorts last nothing is
     * inserted, so callers make room first.
     */
    private void insertRecord(GenericDef def, byte[][] rs, byte[] rec, int lfn, int task, int pos) {
        boolean forward = isForward(task);
        boolean reverse = (pos == 3 || pos == 1) && !forward;
        // insert * before larger record
        int comp;
        boolean inserted = false;
        for (int i = 0; i < rs.length; i++) {
            if (rs[i] != null) {
                comp = GenericDef.compRecord(rec, rs[i], lfn, null, def);
                if (reverse) 
                    comp = -comp;
                if (comp == -1) {
                    for (int j = (rs.length - 1); j > i; j--) {
                        rs[j] = rs[j-1];
                    }
                    rs[i] = new byte[rec.length];
                    System.arraycopy(rec, 0, rs[i], 0, rec.length);
                    inserted = true;
                    break;
                }
            }
            else {
                if (!inserted) {
                    rs[i] = new byte[rec.length];
                    System.arraycopy(rec, 0, rs[i], 0, rec.length);
                    break;
                }
            }
        }
    }

    /**
     * True if any record in rs has the same full primary key (LF 0) as rec.
     */
    private boolean isDupKey(GenericDef def, byte[][] rs, byte[] rec) {
        for (int i = 0; i < rs.length; i++) {
            if (rs[i] != null) {
                if (GenericDef.compRecord(rec, rs[i], 0, null, def) == 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a new record falls inside the span rs covers, with the same ordering as
     * insertRecord. It is true when rec ranks at or before some record, or, when rs still has free
     * slots, when the first null is reached. A full rs may have more records after its last one,
     * so a record ranking after all of them belongs to a later read. Example: a full rs keyed
     * 10,20,30 accepts 25 (it ranks before 30) and rejects 40.
     */
    private boolean writeInRange(GenericDef def, byte[][] rs, byte[] rec, int lfn, int task, int pos, boolean fullSet) {
        boolean forward = isForward(task);
        boolean reverse = (pos == 3 || pos == 1) && !forward;
        int comp;
        // insert * before larger record
        boolean inserted = false;
        for (int i = 0; i < rs.length; i++) {
            if (rs[i] != null) {
                comp = GenericDef.compRecord(rec, rs[i], lfn, null, def);
                if (reverse) 
                    comp = -comp;
                if (comp == -1 || comp == 0)
                    return true;
            }
            else if (!inserted) {
                if (!fullSet)
                    return true;
            }
        }
        return false;
    }

    /**
     * Counts the leading non-null slots; records after a gap are not counted.
     */
    private int recordCount(byte[][] rs) {
        int count = 0;
        for (int j = 0; j < rs.length; j++) {
            if (rs[j] == null)
                break;
            else
                count++;
        }
        return count;
    }

    /**
     * Applies the read's filters to rec in turn: match key, position key, select/omit, scan values
     * and field-selection scan values. A null matchKey, posKey, scan or fscan skips that check.
     */
    private boolean recordInRange(GenericDef def, byte[] rec, int task, int lfn, int pos, MvxRecord matchKey, MvxRecord posKey, String scan, String fscan) {
        boolean forward, reverse, inclusive;

        // check match key
        if (matchKey != null && GenericDef.compKey(rec, matchKey.trim(), lfn, def) != 0)
            return false;

        // The record must rank strictly after posKey in the read direction, or may equal it when
        // the read is inclusive (pos 1 forward, pos 3 backward). Example: a forward read with pos
        // 1 and posKey 20 passes a record keyed 20 and rejects one keyed 15; with pos 2 the record
        // keyed 20 is rejected too.
        if (posKey != null) {
            forward = isForward(task);
            reverse = (pos == 3 || pos == 1) && !forward;
            inclusive = (pos == 3 && !forward) || (pos == 1 && forward);
            
            int comp = GenericDef.compKey(rec, posKey.trim(), lfn, def);
            if (reverse) 
                comp = -comp;
            if (inclusive && comp == 0) 
                comp = 1; // inclusive search, always okay
            
            if (comp != 1)
                return false;
        }

        // select/omit
        if (def.isSelectOmit(lfn) && !GenericDef.checkSelectOmitValues(lfn, rec, def))
            return false;

        // scanvalues
        if (scan != null && !GenericDef.checkScanVals(lfn, new MvxString(scan.length(), scan), rec, def))
            return false;
        if (fscan != null && !GenericDef.checkFieldSelectionScanVals(lfn, new MvxString(fscan.length(), fscan), rec, def))
            return false;

        return true;
    }

    /**
     * Range check for a record found in the transaction cache: the provider's task, position,
     * position key and scans, but no match key.
     */
    private boolean cachedRecordInRange(GenericDef def, ITransactionDataProvider tdp, byte[] rec, int lfn) {
        return recordInRange(def, rec, tdp.getTask(), lfn, tdp.getPos(), null, tdp.getPosKey(), tdp.getScan(), tdp.getFieldSelectionScan());
    }

    /**
     * Merges the running transaction's queued actions on this file into rs, a result set read from
     * the database, so the caller sees its own uncommitted writes, updates and deletes. Returns
     * rs, possibly enlarged, or null when a full set lost all its records to deletes and nothing
     * is left to insert.
     */
    public byte[][] applyCacheContents(GenericMDB mdb, GenericDef def, byte[][] rs, int task, String file, int lfn, int pos, MvxRecord matchKey, MvxRecord posKey, String scan, String fscan) {
        // A null rs becomes the shared one-slot emptyRS holding no record.
        if (rs == null) {
            rs = emptyRS;
            rs[0] = null;
        }

        // optimization: bail out when no transaction is active
        if (status == T_NONE)
            return rs;

        // case: join  reading from an outer joined table with pending changes to one of the inner tables
        // (not allowed since records will not match anymore)
        if (def.isJoinFile(lfn)) {
            // A join read cannot reflect pending changes in an inner table, so any such change
            // raises an error.
            String[] list = def.getJoinTablesEx(lfn);
            for (int i = 0; i < list.length; i++) {
                String inner = session.getTableWithSchema(list[i], false);

                if (cache.getContents(inner).size() > 0) 
                    throw new RuntimeException(FNDMessage.FND0010(file,inner));
            }
        }

        // check cache
        // case: multiple rf  collect the cached actions of all inner tables
        List<TransactionCache.Entry> actions;

        // For a multiple-record-format file, each inner table's queued action becomes an entry on
        // this file: the record is converted to MOP format, its first 6 bytes get the table name
        // after its last dot, and the lock key is taken from the converted record. An action
        // without a record raises an error.
        if (def.isMultipleRF()) {
            actions = new ArrayList<TransactionCache.Entry>();

            String[] list = def.getInnerTables();
            for (int i = 0; i < list.length; i++) {
                String inner = session.getTableWithSchema(list[i], false);

                List<TransactionCache.Entry> innerActions = cache.getContents(inner);

                int iaSize = innerActions.size();
                for (int j = 0; j < iaSize; j++) {
                    TransactionCache.Entry entry = innerActions.get(j);
                    // inner record is required
                    if (entry.record == null)
                        throw new RuntimeException(FNDMessage.FND0011(file,inner));

                    byte[] mopRec = mdb.convertToMOPFormat(entry.record);

                    // set mutationcode
                    String nakedTable = list[i].substring(list[i].lastIndexOf('.') + 1);
                    MvxLang.setStringToBytes(mopRec, 0, nakedTable, 6);

                    byte[] key0 = getLockKeyFromRec(mopRec, def);

                    actions.add(new TransactionCache.Entry(entry.action, file, mdb.mdbName, key0, key0, 0, mopRec, null, def, true, mdb));
                }
            }
            
            // case: non-multiple rf file, just get the contents of the cache...
        } else {
            actions = cache.getContents(file);
        }      


        // nothing to do, just return original set
        if (actions.size() == 0)
            return rs;

        int origRecs, origSize, i, j, newRecs = 0;
        int aSize;
        boolean fullSet;

        // fullSet means the read filled every slot, so more records may follow the last one in the
        // database; writeInRange then refuses records that rank after the last slot.
        origSize = rs.length;
        origRecs = recordCount(rs);
        fullSet = (origRecs == origSize);

        /*
          Remember which of the write queue records are to be inserted in 'rs'
        */
        aSize = actions.size();

        if (wstate == null || aSize > wstate.length) 
            wstate = new boolean[aSize];   

        if (MvxJob.STAT)
            MvxJob.currentMvxJob().setStatus("MDB", "CACHE ADAPT RS");

        if (DEBUG_ADAPT) {
            KQLOG.D("before cache adapt (" + origRecs + ")");
            for (int x = 0; x < origRecs; x++)
                KQLOG.D(PhysicalMDB.getRecordString(lfn, rs[x], def));
        }
        // adapt rs to actions in the cache
        //  - first check out newly inserted records
        for (j = 0; j < aSize; j++) {
            TransactionCache.Entry entry = actions.get(j);

            // Pass 1 marks writes (action 0) and updates (action 1) whose record passes the read's
            // filters and fits the span of rs; newRecs counts them so room can be made later.
            wstate[j] = false;
            if ((entry.action == 0 || entry.action == 1) &&
                    recordInRange(def, entry.record, task, lfn, pos, matchKey, posKey, scan, fscan) &&
                    writeInRange(def, rs, entry.record, lfn, task, pos, fullSet)) {

                wstate[j] = true;
                newRecs++;
            }
        }

        //  - now, delete/replace the records in rs
        //     (necessary for correct handling of pos/pos_key)
        for (j = 0; j < aSize; j++) {
            TransactionCache.Entry entry = actions.get(j);

            // Pass 2 handles unmarked actions and every update. Each rs record with the action's
            // key is replaced or repositioned when the update still passes the filters, and
            // removed for a delete or an update that no longer passes; a write (action 0) never
            // removes anything. i-- revisits the slot the next record moved into.
            if (!wstate[j] || entry.action == 1) {
                for (i = 0; i < origSize; i++) {
                    if (rs[i] == null) 
                        break;
                    if (GenericDef.compKey(rs[i], entry.keyn, entry.lfn, def) == 0)	{                      
                        if (entry.action == 1 && recordInRange(def, entry.record, task, lfn, pos, matchKey, posKey, scan, fscan)) {
                            // With a single slot there is nothing to reorder, so the cached record
                            // replaces it directly, by reference rather than as a copy.
                            if (origSize == 1) 
                                rs[i] = entry.record;
                            else {
                                if (!Arrays.equals(entry.record, rs[i]))

                                    reinsertRecord(def, rs, i, entry.record, lfn, task, pos);
                            }
                        } else if (entry.action != 0) {
                            removeRecord(rs, i);

                            // When a full set loses its last record, pending marked inserts stop
                            // only this action's scan and pass 3 fills rs; with none pending the
                            // method returns null.
                            if (--origRecs == 0 && fullSet) {
                                if (newRecs > 0) {
                                    break;
                                }
                                if (MvxJob.STAT)
                                    MvxJob.currentMvxJob().resetStatus();
                                return (byte[][]) null;
                            }
                            i--;  // covers the records that have moved up
                        }
                    }
                }
			}
        }



        //  - finally, insert records into rs
        if (newRecs > 0) {
            // Pass 3 grows the array when kept records plus marked inserts exceed it, e.g. a full
            // 3-slot rs keeping 3 records with 2 marked writes becomes 5 slots.
            if ((origRecs + newRecs) > origSize) {
                // not enough room, reallocate rs

                byte[][] tmp = new byte[origRecs + newRecs][];

                for (i = 0; i < origSize; i++)
                    tmp[i] = rs[i];

                rs = tmp;
            }
            // Marked updates whose primary key is already in rs were handled in pass 2 and are
            // skipped by isDupKey; marked writes go straight to insertRecord. Worked case: rs
            // 10,20,30 (full) with a delete of 20 and a write of 15 gives pass 1 marking 15, pass
            // 2 leaving 10,30,null and pass 3 producing 10,15,30.
            for (i = 0; i < aSize && newRecs > 0; i++) {
                if (wstate[i]) {
                    TransactionCache.Entry entry = actions.get(i);
                    if (entry.action != 0 && isDupKey(def, rs, entry.record))
                        ; // skip duplicate key
                    else
                        insertRecord(def, rs, entry.record, lfn, task, pos);

                    newRecs--;
                }
            }
        }

        if (DEBUG_ADAPT) {
            int countRecs = recordCount(rs);
            KQLOG.D("after cache adapt (" + countRecs + ")");
            for (int x = 0; x < countRecs; x++)
                KQLOG.D(PhysicalMDB.getRecordString(lfn, rs[x], def));
        }
        if (MvxJob.STAT)
            MvxJob.currentMvxJob().resetStatus();
        return rs;
    }

    public int getTryLockStatus() {
        return tryLockStatus;
    }

    /**
     * Locking read that reports a lock it cannot get through tryLockStatus rather than through
     * ts_check. If this program already holds a counted implicit lock on the file and LF, it is
     * uncounted first, and the transaction is committed with renew when that was the last one.
     */
    public byte[][] try_read_lock(ITransactionDataProvider tdp, String file, int lfn, byte[] keyn) {
		
		tryLockStatus = 0;
		
        GenericDef def = tdp.getDef();

        file = session.getTableWithSchema(file, def.isMultipleRF());

        strBuf.clear();
        strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/').strcat(def.getLFName(lfn));

        if (commitRequired(strBuf)) 
            commit(tdp, true);
			
		boolean newTrans = status == T_NONE;
		byte[] key0 = null;
		byte[][] rs = null;
		boolean readAgain = false;
		
		// A non-unique key must be read first to learn the primary key to lock; readAgain then
		// forces a read under the lock, whose key is compared with the locked one.
		if (!isUniqueKey(keyn, lfn, def))  {
			readAgain = true;
			
			rs = tdp.performRead();
			if (rs[0] == null) {

				if (tdp.lastReadCached())
					dbs_trace(false, tdp.getTask(), true, file, lfn, 0, def, null);
				return null;
			}
			key0 = getLockKeyFromRec(rs[0], def);
		} else
			key0 = getLockKeyFromKey(keyn, lfn, def);

		// positionImpossible skips the transaction cache. The lookup runs before
		// fixPackedDecimalSignNibble, which changes key0 in place, so cached keys are matched in
		// unmodified form.
		byte[] rec = tdp.positionImpossible() ? null : cache.getRecord(file, key0, def);
		if (rec != null) {
			// A zero-length cached record is reported as not found.
			if (rec.length == 0) {

				dbs_trace(true, tdp.getTask(), true, file, lfn, 0, def, null);
				return null;
			}
			// A cached record is returned without a new lock. With a non-unique key, where rs was
			// already read, it replaces the database record without a filter check; with a unique
			// key it must pass the read's filters, otherwise the code goes on to read from the
			// provider.
			if (rs != null || cachedRecordInRange(def, tdp, rec, lfn)) {
				if (rs == null)
					dbs_trace(true, tdp.getTask(), true, file, lfn, 1, def, rec);

				rs = emptyRS;
				rs[0] = rec;
				
				tryLockStatus = 1;
			}
		}
		else {
			fixPackedDecimalSignNibble(key0, def);  // ahem, lock nibble != database nibble
			if (newTrans) 
				status = T_IMPLICIT;

			// lock without waiting
			if (!ts.try_lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null))) {
				tryLockStatus = -1;
				commit(tdp, false);   // release any previously held locks
				return rs;
			}
			
			// For a non-unique key the first read is dropped so the record is read again under the
			// lock.
			if (readAgain)
				rs = null;
		}

		// Reads until the locked key matches the record read. A read finding nothing commits an
		// implicit transaction holding no counted locks, and otherwise calls ts.unlock before
		// returning null.
		if (rs == null) {
			do {
				rs = tdp.performRead();
				if (tdp.lastReadCached()) {
					dbs_trace(false, tdp.getTask(), true, file, lfn, rs[0] == null ? 0 : 1, def, rs[0]);
				}

				if (rs[0] == null) {
					if (status == T_IMPLICIT && lockCount == 0)
						commit(tdp, false); // release the particular lock having failed
					else
						ts_check(ts.unlock(tid, currentPgmUser()));
					
					return null;
				}

				if (readAgain) {
					byte[] tmpKey = getLockKeyFromRec(rs[0], def);
					fixPackedDecimalSignNibble(tmpKey, def); // ahem, lock nibble != database nibble
					if (!Arrays.equals(tmpKey, key0)) {
						key0 = tmpKey;

						// change the lock (try again because record has moved)
						ts_check(ts.unlock(tid, currentPgmUser()));
						// If the new key cannot be locked, the record just read is returned with
						// tryLockStatus -1, the previous lock having been released by the unlock
						// above.
						if (!ts.try_lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null))) {
                            tryLockStatus = -1;
							return rs;
                        }
					} else
						readAgain = false;
				}
			} while (readAgain);
		}

        // currentPgmUser overwrote strBuf, so the tracking string is rebuilt; incGLock counts it
        // only in an implicit transaction.
        strBuf.clear();
        strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/').strcat(def.getLFName(lfn));
        incGLock(strBuf);
		tryLockStatus = 1;

        return rs;
    }

    /**
     * Locks a caller-supplied primary key with lock type 1. The key is normalized in place first,
     * so the caller's key0 array changes.
     */
    public void external_lock(GenericDef def, String file, byte[] key0) {
        fixPackedDecimalSignNibble(key0, def);  // ahem, lock nibble != database nibble
        file = session.getTableWithSchema(file, def.isMultipleRF());
        ts_check(ts.lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null), 1));
    }


    public void external_unlock() {
        //Release the lock
        ts_check(ts.unlock(tid, currentPgmUser()));
    }

    /**
     * Blocking counterpart of try_read_lock, reached from read after its commitRequired check.
     * Lock statuses go through ts_check, so a timeout or deadlock rolls back and throws.
     */
    protected byte[][] read_lock(GenericDef def, ITransactionDataProvider tdp, String file, int lfn, byte[] keyn) {
        boolean newTrans = status == T_NONE;
        byte[] key0 = null;
        byte[][] rs = null;
        boolean readAgain = false;

        if (!isUniqueKey(keyn, lfn, def))  {
            readAgain = true;

            rs = tdp.performRead();
            if (rs[0] == null) {

                if (tdp.lastReadCached())
                    dbs_trace(false, tdp.getTask(), true, file, lfn, 0, def, null);
                // An implicit transaction holding no counted locks has nothing to keep, so a miss
                // ends it.
                if (status == T_IMPLICIT && lockCount == 0)
                    commit(tdp, false);
                return null;
            }
            key0 = getLockKeyFromRec(rs[0], def);
        } else
            key0 = getLockKeyFromKey(keyn, lfn, def);


        // Lock type by task: 1000 to 1004 map to 5 to 9; any other task, such as the _SCAN reads,
        // uses 10.
        int type = 10;
        switch (tdp.getTask()) {
            case 1000:
                type = 5;
                break;
            case 1001:
                type = 6;
                break;
            case 1002:
                type = 7;
                break;
            case 1003:
                type = 8;
                break;
            case 1004:
                type = 9;
        }

        // The cache lookup precedes the in-place key normalization below, as in try_read_lock.
        byte[] rec = tdp.positionImpossible() ? null : cache.getRecord(file, key0, def);

        if (rec != null) {
            if (rec.length == 0) {
                dbs_trace(true, tdp.getTask(), true, file, lfn, 0, def, null);
                return null;
            }
            if (rs != null || cachedRecordInRange(def, tdp, rec, lfn)) {
                if (rs == null)
                    dbs_trace(true, tdp.getTask(), true, file, lfn, 1, def, rec);

                rs = emptyRS;
                rs[0] = rec;
            }
        }
         else {
            fixPackedDecimalSignNibble(key0, def);  // ahem, lock nibble != database nibble
            if (newTrans) 
                status = T_IMPLICIT;

            // No failure branch here: ts_check throws on any non-zero status.
            ts_check(ts.lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null), type));
		
            if (readAgain)
                rs = null;
        }

        if (rs == null) {
            do {
                rs = tdp.performRead();
                if (tdp.lastReadCached())
                    dbs_trace(false, tdp.getTask(), true, file, lfn, rs[0] == null ? 0 : 1, def, rs[0]);

                if (rs[0] == null) {
                    if (status == T_IMPLICIT && lockCount == 0)
                        commit(tdp, false); // release the particular lock having failed
                    else
                        ts_check(ts.unlock(tid, currentPgmUser()));
                    return null;
                }

                if (readAgain) {
                    byte[] tmpKey = getLockKeyFromRec(rs[0], def);
                    fixPackedDecimalSignNibble(tmpKey, def); // ahem, lock nibble != database nibble
                    if (!Arrays.equals(tmpKey, key0)) {
                        key0 = tmpKey;

                        // change the lock (try again because record has moved)
                        ts_check(ts.unlock(tid, currentPgmUser()));
                        ts_check(ts.lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null), type));
                    } else
                        readAgain = false;
                }
            } while (readAgain);
        }

        strBuf.clear();
        incGLock(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/').strcat(def.getLFName(lfn)));

        return rs;
    }

    /**
     * Entry point for reads. If this program already holds a counted implicit lock on this file
     * and LF, it is uncounted, and when it was the last the transaction is committed with renew,
     * keeping status, before reading. Locking reads go to read_lock; other reads use the
     * transaction cache for unique keys and otherwise call the provider.
     */
    public byte[][] read(ITransactionDataProvider tdp, String file, int lfn, byte[] keyn, boolean lock) {
        GenericDef def = tdp.getDef();

        file = session.getTableWithSchema(file, def.isMultipleRF());

        strBuf.clear();
        if (commitRequired(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/').strcat(def.getLFName(lfn)))) 
            commit(tdp, true);


        if (lock)
            return read_lock(def, tdp, file, lfn, keyn);

        // Only a unique key identifies one cached record. A zero-length cached record reads as not
        // found, and a cached record failing the read's filters is ignored in favour of the
        // provider.
        if (!tdp.positionImpossible() && isUniqueKey(keyn, lfn, def)) {
            byte[] key0 = getLockKeyFromKey(keyn, lfn, def);
			byte[] rec = cache.getRecord(file, key0, def);           

            if (rec != null) {
                if (rec.length == 0) {
                    dbs_trace(true, tdp.getTask(), false, file, lfn, 0, def, null);
                    return null;
                }
                if (cachedRecordInRange(def, tdp, rec, lfn)) {
                    byte[][] rs = emptyRS;
                    rs[0] = rec;

                    dbs_trace(true, tdp.getTask(), false, file, lfn, 1, def, rec);

                    return rs;
                }
            }
        }

        // When the provider reports the read as cached, it is traced under the SMARTCACHE label.
        byte[][] rs = tdp.performRead();
        if (tdp.lastReadCached()) 
            dbs_trace(false, tdp.getTask(), false, file, lfn, rs[0] == null ? 0 : 1, def, rs[0]);
        
        return rs;
    }

    /**
     * Like a non-locking read but answers true or false; on LF 0 a cached record counts as
     * existing without the filter check.
     */
    public boolean exists(ITransactionDataProvider tdp, String file, int lfn, byte[] keyn) {
        GenericDef def = tdp.getDef();

        file = session.getTableWithSchema(file, def.isMultipleRF());

        strBuf.clear();
        if (commitRequired(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/').strcat(def.getLFName(lfn)))) 
            commit(tdp, true);

        if (isUniqueKey(keyn, lfn, def)) {
            byte[] key0 = getLockKeyFromKey(keyn, lfn, def);
            byte[] rec = cache.getRecord(file, key0, def);       
            if (rec != null) {
                if (rec.length == 0) {
                    dbs_trace(true, tdp.getTask(), false, file, lfn, 0, def, null);
                    return false;
                }
                if (lfn == 0 || cachedRecordInRange(def, tdp, rec, lfn)) {
                    dbs_trace(true, tdp.getTask(), false, file, lfn, 1, def, rec);
                    return true;
                }
            }
        }

        byte[][] rs = tdp.performRead();
        if (tdp.lastReadCached()) 
            dbs_trace(false, tdp.getTask(), false, file, lfn, rs[0] == null ? 0 : 1, def, rs[0]);

        return (rs[0] != null);
    }

    /**
     * Uncounts this program's implicit lock on the file and LF; if it was the last, the implicit
     * transaction is committed and ended (renew false).
     */
    public void unlock(ITransactionDataProvider tdp, String file, int lfn) {
        strBuf.clear();
        if (commitRequired(strBuf.strcat(currentPgm()).strcat(':').strcat(session.getTableWithSchema(file, tdp.getDef().isMultipleRF())).strcat('/').strcat(tdp.getDef().getLFName(lfn)))) 
            commit(tdp, false);
    }

    /**
     * Queues an insert (action 0) after locking the record's primary key with lock type 2. With no
     * transaction running, the single action is executed and committed at once, and the execution
     * result is returned instead of the queue result.
     */
    public boolean write(ITransactionDataProvider tdp, String file, int lfn, byte[] rec) {
        GenericDef def = tdp.getDef();

        file = session.getTableWithSchema(file, def.isMultipleRF());
        strBuf.clear();

        // A negative lfn is tracked under '**'; -1 is then treated as LF 0.
        if (commitRequired(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/').strcat(lfn < 0 ? "**" : def.getLFName(lfn)))) 
            commit(tdp, false);
        if (lfn == -1)
            lfn = 0; // file and record locking for mdb

        boolean newTrans = status == T_NONE;
        byte[] key0 = getLockKeyFromRec(rec, def);
        byte[] keyn = new byte[def.getFullKeyLength(lfn)];
        def.getUniqueKeyFromRec(rec, lfn, keyn);
        fixPackedDecimalSignNibble(key0, def);  // ahem, lock nibble != database nibble
        ts_check(ts.lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null), 2));

        if (!newTrans)
            dbs_trace(true, 2001, false, file, lfn, -1, def, rec);

        boolean ok = cache.insert(0, file, tdp.getMDBName(), key0, keyn, lfn, rec, null, def,  tdp.getMDB());

        if (newTrans) {
            // The queue is cleared after the flush so that commit's own flush finds nothing and
            // the action is not executed twice; commit then ends the server transaction.
            ok = flush(tdp); // execute transaction with a single line
            cache.clear();              
            commit(tdp, false);
        }

        return setDefaultTDP(ok, tdp);
    }

    /**
     * Queues a delete. A partial delete maps a possibly incomplete LF key onto the primary key
     * with a byte mask, locks that masked key with lock type 3 and queues action 3 with the LF
     * key. Otherwise keyn is taken as the full primary key on LF 0 and queued as action 2.
     */
    public boolean delete(ITransactionDataProvider tdp, String file, int lfn, byte[] keyn, boolean partial) {

        boolean ok = false, unique, newTrans, restarted;
        byte[] mask, key0;

        GenericDef def = tdp.getDef();

        file = session.getTableWithSchema(file, def.isMultipleRF());

        if (partial) {
            unique = isUniqueKey(keyn, lfn, def);
            restarted = false;

            strBuf.clear();
            // Only for a non-unique key is a counted implicit lock on this program/file/LF
            // committed with renew first; restarted then makes the delete commit itself below.
            if (!unique && (commitRequired(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/').strcat(def.getLFName(lfn)))) ) {
                commit(tdp, true);
                restarted = true;
            }

            newTrans = (status == T_NONE || restarted);

            mask = new byte[def.getFullKeyLength(0)];
            key0 = getLockKeyFromPartialKey(keyn, lfn, mask, def);

            fixPackedDecimalSignNibble(key0, def);  // ahem, lock nibble != database nibble
            ts_check(ts.lock(tid, file, key0, mask, currentPgmUser(), trace_key(def, key0, mask), 3));

            if (!newTrans)
                dbs_trace(true, 2003, false, file, lfn, -1, def, keyn);

            ok = cache.insert(3, file, tdp.getMDBName(), null, keyn, lfn, null, null, def, tdp.getMDB());

            strBuf.clear();
            // Committed at once when it began outside a transaction or after the restart, and for
            // a unique key also when uncounting this program's lock leaves none.
            if (newTrans || (unique && decGLock(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/').strcat(def.getLFName(lfn))))) 
                commit(tdp, false);
        } else {
            // keyn is used unchanged as the primary key, while lock tracking keeps the caller's LF
            // number.
            int origlfn = lfn;

            key0 = null;
            if (!partial) {
                key0 = keyn;
                lfn = 0;
            } else
                key0 = getLockKeyFromKey(keyn, lfn, def);

            newTrans = status == T_NONE;

            // partial is false in this branch, so a lock is requested only when no transaction
            // runs; inside one the key is queued without a new lock request.
            if (newTrans || partial) {
                fixPackedDecimalSignNibble(key0, def);  // ahem, lock nibble != database nibble
                ts_check(ts.lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null), 3));
            }

            if (!newTrans)
                dbs_trace(true, 2003, false, file, lfn, -1, def, keyn);

            ok = cache.insert(2, file, tdp.getMDBName(), key0, keyn, lfn, null, null, def,  tdp.getMDB());

            strBuf.clear();
            // Outside a transaction the delete is committed at once; inside an implicit one it is
            // committed when uncounting this program's lock on the caller's LF leaves none.
            if (newTrans || decGLock(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/').strcat(def.getLFName(origlfn)))) 
                commit(tdp, false);
        }

        return setDefaultTDP(ok, tdp);
    }

    /**
     * Queues an update (action 1) with the new record and the selection bytes. A partial update
     * needs a unique LF key and locks the primary key taken from rec; otherwise keyn is the
     * primary key on LF 0. A lock (type 4) is requested when partial or when no transaction runs,
     * and the update is committed at once outside a transaction or when it releases the last
     * counted implicit lock.
     */
    public boolean update(ITransactionDataProvider tdp, String file, int lfn, byte[] keyn, byte[] rec, byte[] selection, boolean partial) {
        GenericDef def = tdp.getDef();

        file = session.getTableWithSchema(file, def.isMultipleRF());

        if (partial && !isUniqueKey(keyn, lfn, def))
            throw new RuntimeException(FNDMessage.FND0012());

        int origlfn = lfn;
        byte[] key0 = null;
        if (!partial) {
            key0 = keyn;
            lfn = 0;
        } else
            key0 = getLockKeyFromRec(rec, def);

        boolean newTrans = status == T_NONE;

        if (newTrans || partial) {
            fixPackedDecimalSignNibble(key0, def);  // ahem, lock nibble != database nibble
            ts_check(ts.lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null), 4));
        }

        if (!newTrans)
            dbs_trace(true, 2000, false, file, origlfn, -1, def, rec);

		boolean ok = cache.insert(1, file, tdp.getMDBName(), key0, keyn, lfn, rec, selection, def,  tdp.getMDB());

        strBuf.clear();
        if (newTrans || decGLock(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/').strcat(def.getLFName(origlfn)))) 
            commit(tdp, false);

        return setDefaultTDP(ok, tdp);
    }

    /**
     * Starts an implicit transaction if none runs, and returns true only when it started one.
     */
    protected final boolean assureTransaction() {
        if (status == T_NONE) {
            startTransaction(false, 0);
            return true;
        }
        else
            return false;
    }

    /**
     * Builds the full primary key (LF 0) of a record into a new array.
     */
    protected final byte[] getLockKeyFromRec(byte[] rec, GenericDef def) {
        byte[] key0 = new byte[def.getFullKeyLength(0)];

        def.getUniqueKeyFromRec(rec, 0, key0);	

        return key0;
    }

    /**
     * For each primary key field, finds the same field among the LF key fields present in keyn,
     * whose count depends on keyn.length. Its bytes are copied to the field's primary-key offset
     * and the matching mask bytes set to -1. Fields absent from keyn stay zero in both arrays, so
     * the mask marks the bytes that must match. Example: primary key fields A,B,C with keyn
     * holding only B fill key0 and mask at B's offset only.
     */
    private byte[] getLockKeyFromPartialKey(byte[] keyn, int lfn, byte[] mask, GenericDef def) {
        byte[] key0 = new byte[def.getFullKeyLength(0)];
        int fields0 = def.getNrOfKeysInLF(0);
        int fieldsn = def.getNrOfKeyFields(keyn.length, lfn);
        int i, j, pos0, offset0, len;


        Arrays.fill(mask, 0, mask.length, (byte) 0);

        for (i = 0; i < fields0; i++) {
            pos0 = def.getKeyPtr(0, i);
            for (j = 0; j < fieldsn; j++) {
                if (def.getKeyPtr(lfn, j) == pos0) {
                    offset0 = def.getKeyOffset(0, i);
                    len = def.getFieldByteLength(0, pos0);
                    System.arraycopy(keyn, def.getKeyOffset(lfn, j), key0, offset0, len);

                    Arrays.fill(mask, offset0, offset0 + len, (byte) -1);
                    break;
                }
            }
        }	
        return key0;
    }

    /**
     * Same field mapping as getLockKeyFromPartialKey but without a mask; fields missing from keyn
     * remain zero bytes.
     */
    protected byte[] getLockKeyFromKey(byte[] keyn, int lfn, GenericDef def) {
        byte[] key0 = new byte[def.getFullKeyLength(0)];
        int fields0 = def.getNrOfKeysInLF(0);
        int fieldsn = def.getNrOfKeyFields(keyn.length, lfn);
        int i, j, pos0;

        for (i = 0; i < fields0; i++) {
            pos0 = def.getKeyPtr(0, i);
            for (j = 0; j < fieldsn; j++) {
                if (def.getKeyPtr(lfn, j) == pos0) {
                    System.arraycopy(keyn, def.getKeyOffset(lfn, j), key0, def.getKeyOffset(0, i), def.getFieldByteLength(0, pos0));
                    break;
                }
            }
        }	
        return key0;
    }

    /**
     * For every LF 0 key field of type 1, forces the low nibble of the field's last byte to F
     * unless it is D, so keys differing only in that nibble give the same lock key. Example: a
     * last byte 0x5C becomes 0x5F, while 0x5D stays. key0 is changed in place.
     */
    private void fixPackedDecimalSignNibble(byte[] key0, GenericDef def) {        
		
        int fields0 = def.getNrOfKeysInLF(0);
		
        for (int i = 0; i < fields0; i++) {
            if (def.getKeyType(0, i) == 1) {
                int offset = def.getKeyOffset(0, i) + def.getFieldByteLength(0, def.getKeyPtr(0, i)) - 1;
				
                if ((key0[offset] & 0x0f) != 0x0d)
                    key0[offset] |= 0x0f;
            }
        }
    }

    /**
     * True when keyn covers every primary key field: a null key, or fewer fields than LF 0, is not
     * unique, and each LF 0 key field must appear among the LF key fields at an offset within
     * keyn.
     */
    protected boolean isUniqueKey(byte[] keyn, int lfn, GenericDef def) {
        // special null case
        if (keyn == null)
            return false;

        // keys are unique if record/lf key equals the length of entire mdb key
        int fieldsn = def.getNrOfKeyFields(keyn.length, lfn);
        int fields0 = def.getNrOfKeysInLF(0);

        // LF contains less key fields, so not a unique key
        if (fieldsn < fields0)
            return false;

        // LF can contain more key fields than the MDB but all key field from the
        // MDB should be present
        for (int i = 0;i < fields0;i++) {
            int j = 0;

            // find key position
            int pos = def.getKeyPtr(0, i);
            for(; j < fieldsn && def.getKeyPtr(lfn, j) != pos; j++);
            // if not found then it's not unique
            if (j == fieldsn)
                return false;

            // found! then check the lengths of the keys
            if (def.getKeyOffset(lfn, j) > keyn.length)
                return false;
        }

        return true;
    }

    /**
     * Discards the running transaction through rollback; does nothing when none runs.
     */
    public void reset() {
        rollback();
    }

    public final int getLockCount() {
        return lockCount;
    }

    public final int currentTransactionType() {
        return status;
    }

    public boolean transactionInProgress() {
        return status != T_NONE;
    }

    /**
     * True while the transaction cache holds queued actions for the table.
     */
    public boolean fileInTransaction(String file) {
        return cache.getContents(file).size() > 0;
    }

    /**
     * Allowed only with no local transaction; the server transaction is restarted and treated as
     * explicit. A pending dump file gets a note that the restart succeeded.
     */
    public void restartTransaction() {
        if (status != T_NONE)
            throw new RuntimeException(FNDMessage.FND0013(currentTrans));

        ts_check(ts.restartTransaction(tid, currentPgmUser()));
        status = T_EXPLICIT;
        if (lastDump != null) {
            appendDumpInfo(">>> This transaction was successfully restarted <<<");
        }
        lastDump = null;
    }

    /**
     * defaultTDP is reset so that endTransaction commits through a provider used inside this
     * transaction.
     */
    public void beginTransaction(int prio) {
        defaultTDP = null;
        startTransaction(true, prio, "");
    }

    public void beginTransaction(int prio, String name) {
        defaultTDP = null;
        startTransaction(true, prio, name);
    }

    /**
     * Only an explicit transaction can be ended here; its queue is executed through defaultTDP.
     */
    public void endTransaction() {
        if (status != T_EXPLICIT)
            throw new RuntimeException(FNDMessage.FND0014());

        commit(defaultTDP, false);
        defaultTDP = null;
    }

    public void endSession() {
        endSession(false);
        defaultTDP = null;
    }

    private boolean setDefaultTDP(boolean ok, ITransactionDataProvider tdp) {
        if (ok && status == T_EXPLICIT)
            defaultTDP = tdp;

        return ok;
    }

    /**
     * Rolls back any open transaction, then sends task 4002 to end the database session; a DAL
     * failure is only logged. Unless this is a sub-session, the server session is then ended with
     * the two level bits of tid cleared, even after a DAL failure.
     */
    public void endSession(boolean subSession) {
        if (status != T_NONE)
            rollback();
        dalTask.clear();
        dalTask.setGlobalData(sessionID, session.sessionName, null, 4);
        dalTask.addNoQuerySubTask(4002, null, null, null, 0, 0);

        try {
        	taskManager.exec(dalTask);
        } catch (DALException e) {
            KQLOG.E("Transactor.endSession: Failed to end database session. " + e);
        } finally {
            if (!subSession)
                ts.endSession(tid & 0xfffffffffffffffcL, currentPgmUser());
        }
    }

    /**
     * Uncounts one program/file/LF string in an implicit transaction and returns true when no
     * counted lock remains, which callers take as the moment to commit. Returns false in an
     * explicit transaction or for an untracked string. The read paths run it on the same string
     * before incGLock, so a string is not counted twice.
     */
    protected boolean decGLock(CString pgm_file_lf) {
        if (status == T_IMPLICIT && tlfs.remove(pgm_file_lf)) {
            if (--lockCount < 0) {
                KQLOG.E("Lockcounter reached below zero.");
                lockCount = 0;
            }
            return lockCount == 0;
        }
        return false;
    }

    /**
     * Counts a locked program/file/LF in an implicit transaction; the string is copied because
     * strBuf is reused.
     */
    protected void incGLock(CString pgm_file_lf) {
        if (status == T_IMPLICIT) {
            CString copy = new CString(pgm_file_lf.strlen() + 1);
            copy.strcpy(pgm_file_lf);
            tlfs.add(copy);
            lockCount++;
        }
    }

    /**
     * Comma-separated tracked strings for the status dump, or 'none' outside an implicit
     * transaction or when nothing is tracked.
     */
    private String getUnlockedMDBs() {
        int sz = tlfs.size();
        if (status == T_IMPLICIT && sz > 0) {
            StringBuffer sb = new StringBuffer();
            Iterator<CString> i = tlfs.iterator();
            while (i.hasNext()) {
                sb.append(i.next().toString());
                if (i.hasNext())
                    sb.append(", ");
            }
            return sb.toString();
        } else {
            return "none";
        }
    }

    void setLatestAccessMessage(String mess) {
        DALMessage = mess;
    }

    public String getLatestAccessMessage() {
        return DALMessage;
    }

    protected final boolean commitRequired(CString pgm_file_lf) {
        return decGLock(pgm_file_lf);
    }

    protected final void startTransaction(boolean explicit, int prio) {
        startTransaction(explicit, prio, "");
    }

    /**
     * Refuses to nest. status changes only after the server accepts the begin, so a failed begin
     * leaves no transaction.
     */
    protected void startTransaction(boolean explicit, int prio, String name) {
        if (status != T_NONE)
            throw new RuntimeException(FNDMessage.FND0015(name));

        currentTrans = name;
        ts_check(ts.beginTransaction(tid, currentPgmUser(), prio));
        status = explicit ? T_EXPLICIT : T_IMPLICIT;
    }

    /**
     * Smart cache invalidation item. The constructors build a whole-table clear, a written record
     * or a deleted key; lfn -1 marks a record entry, -2 a whole-table clear, and other values the
     * LF of a delete key.
     */
    static class SmartCacheEntry {
        GenericDef def;
        String defName;
        String mdb;
        String qualifiedTable;
        byte[] data;
        byte[] key;
        int lfn = -1;

        // mass clear of table
        SmartCacheEntry(String defName, String qualifiedTable, byte[] data, int lfn) {
            this.defName = defName;
            this.qualifiedTable = qualifiedTable;
            this.data = data;
            this.lfn = lfn;

            // The definition is looked up by name; when none is found the entry clears the whole
            // table.
            if (qualifiedTable != null) {
                def = DescriptionProvider.getMDB(defName);
                if (def == null)
                    this.lfn = -2; // always clear entire table
            }
        }

        // write record
        SmartCacheEntry(GenericDef def, String mdb, String qualifiedTable, byte[] record, byte[] key) {
            this.mdb = mdb;
            this.def = def;
            this.defName = def.getPartName();
            this.qualifiedTable = qualifiedTable;
            this.data = record;
            this.key = key;
        }

        // delete record
        SmartCacheEntry(GenericDef def, String mdb, String qualifiedTable, byte[] key, int lfn) {
            this.mdb = mdb;
            this.def = def;
            this.defName = def.getPartName();
            this.qualifiedTable = qualifiedTable;
            // For a delete, data and key both hold the key.
            this.data = key;
            this.key = key;
            this.lfn = lfn;
        }

    }

    /**
     * Job status texts for 1 to 5 actions; flush builds the text for larger counts.
     */
    private final static String[] et = {
        "EXECUTE TRANSACTION (1 ITEM)",
        "EXECUTE TRANSACTION (2 ITEMS)",
        "EXECUTE TRANSACTION (3 ITEMS)",
        "EXECUTE TRANSACTION (4 ITEMS)",
        "EXECUTE TRANSACTION (5 ITEMS)"
    };

    /**
     * Executes every queued action through the provider in one call and returns its result; an
     * empty queue returns true without touching tdp. Autocommit is asked only when autoCommits is
     * on and there is exactly one action. The local status string shadows the transaction status
     * field. Example: 12 actions give 'EXECUTE TRANSACTION (12 ITEMS)'.
     */
    private boolean flush(ITransactionDataProvider tdp) {
        List<TransactionCache.Entry> actions = cache.getContents();
        int sz = actions.size();
        if (sz > 0) {
            // Entries collected before this flush are dropped before the actions run.
            if (smartCacheEntries != null)
                smartCacheEntries.clear();

            String status = sz < 6 ? et[sz - 1] : null;
            if (status == null) {
                CString tmp = new CString(40);
                tmp.strcat("EXECUTE TRANSACTION (");
                tmp.strcat(sz);
                tmp.strcat(" ITEMS)");
                status = tmp.toString();
            }

            if (MvxJob.STAT)
                MvxJob.currentMvxJob().setStatus("MDB", status, currentTrans);
            
            boolean autoCommit = autoCommits ? (sz == 1) : false;
            try {
                return tdp.executeTransaction(actions, autoCommit);
            } finally {
                if (MvxJob.STAT)
                    MvxJob.currentMvxJob().resetStatus();
            }
        }
        return true;
    }

    /**
     * Records an invalidation for a queued action when this instance collects entries and the mdb
     * is smart-cached: writes and updates by primary key with their record, full-key deletes
     * (action 2) on LF 0, partial deletes (action 3) with the LF key and LF number.
     */
    void addSmartCacheEntry(TransactionCache.Entry entry) {
        if (smartCacheEntries != null && SmartCache.isCached(entry.mdb)) {
            switch(entry.action) {
            case 0:
            case 1:
                smartCacheEntries.add(new SmartCacheEntry(entry.def,
                        entry.mdb, entry.file, entry.record, entry.key0));
                break;	
            case 2:
                smartCacheEntries.add(new SmartCacheEntry(entry.def,
                        entry.mdb, entry.file, entry.key0, 0));
                break;
			case 3:
				smartCacheEntries.add(new SmartCacheEntry(entry.def,
						entry.mdb, entry.file,  entry.keyn, entry.lfn));
                break;
            }
        }
    }
    
    /**
     * Drops every collected entry matching this write's mdb, table, record bytes and key bytes;
     * other actions leave the list as it is.
     */
    void removeSmartCacheEntry(TransactionCache.Entry entry) {
    	// only entries of written records are removed
        if (entry.action == 0) {
        	SmartCacheEntry sce = new SmartCacheEntry(entry.def, entry.mdb, entry.file, entry.record, entry.key0);
        	Iterator<SmartCacheEntry> it = smartCacheEntries.iterator();
        	while (it.hasNext()) {
        		SmartCacheEntry e = it.next();
        		if (e.mdb.equals(sce.mdb) && e.qualifiedTable.equals(sce.qualifiedTable) && Arrays.equals(e.data, sce.data) && Arrays.equals(e.key,sce.key)) {
        			it.remove();
        		}
        	}
        }
    }

    /**
     * Order matters: queued actions run first, their invalidations are pushed to the shared
     * smartCache next, then the server transaction is renewed (status kept) or ended (status
     * T_NONE). Lock tracking, the queue and dbModified are reset in both cases.
     */
    protected void commit(ITransactionDataProvider tdp, boolean renew) {
        flush(tdp);

        if (smartCacheEntries != null && smartCacheEntries.size() > 0) {
            smartCache.PUSH((ArrayList<SmartCacheEntry>) smartCacheEntries, scwk, ts);
            smartCacheEntries.clear();
        }

        if (renew) 
            ts_check(ts.renewTransaction(tid, currentPgmUser()));
        else {
            ts_check(ts.endTransaction(tid, currentPgmUser()));
            status = T_NONE;
        }

        tlfs.clear();
        cache.clear();
        
        lockCount = 0;
        dbModified = false;
    }

    /**
     * Acts only on a running transaction. The database rollback (task 4001) runs only when
     * dbModified is set and a failure is only logged; collected invalidations are discarded
     * without being pushed.
     */
    protected void rollback() {
        if (status != T_NONE) {
            KQLOG.D("Transactor rollback initiated on " + MvxJob.sidToString(sessionID) + ".");
            if (dbModified) {
                if (MvxJob.STAT)
                    MvxJob.currentMvxJob().setStatus("MDB", "ROLLBACK TRANSACTION", currentTrans);

                dalTask.clear();
                dalTask.setGlobalData(session.sessionID, session.sessionName, null, 3);
                dalTask.addNoQuerySubTask(4001, null, null, null, 0, 0);

                try {
                	taskManager.exec(dalTask);
                } catch (DALException e) {
                    KQLOG.E("Transactor.rollback: Failed to rollback database transaction. :" + e);
                } finally {
                    if (MvxJob.STAT)
                        MvxJob.currentMvxJob().resetStatus();
                }
            }
            
            if (smartCacheEntries != null)
                smartCacheEntries.clear();
            
            // This reply does not go through ts_check, whose timeout and deadlock handling would
            // call rollback again while status is still set.
            ts.endTransaction(tid, currentPgmUser());
            tlfs.clear();
            cache.clear();
            lockCount = 0;
            status = T_NONE;
            dbModified = false;
        }
    }

    /**
     * The server checkpoint comes first; a failing status throws before the cache is touched.
     * restoreCheckpoint follows the same order.
     */
    public void addCheckpoint() {
        ts_check(ts.addCheckpoint(tid, currentPgmUser()));
        cache.addCheckpoint();
    }

    public void restoreCheckpoint() {
        ts_check(ts.restoreCheckpoint(tid, currentPgmUser()));

        cache.restoreCheckpoint();
    }
	
	/**
	 * Traces under log category 56: BUFFER marks an answer from the transaction cache, SMARTCACHE
	 * a read the provider reports as cached, the op code picks the label and _LOCK marks locking
	 * reads. Category 16 adds the key or record. A recordCount of -1, as passed by the write,
	 * update and delete traces, suppresses the record-count line.
	 */
	private void dbs_trace(boolean buffered, int op, boolean lock, String file, int lfn, int recordCount, GenericDef def, byte[] record) {
		if (KQLOG.isLoggingC(56)) {
			MvxString str = new MvxString(100);
			str.append("*** " + (buffered ? "BUFFER " : "SMARTCACHE "));
			switch (op) {
				case 1000:
					str.append("CHAIN");
					break;
				case 1001:
					str.append("READ");
					break;
				case 1002:
					str.append("READE");
					break;
				case 1003:
					str.append("READP");
					break;
				case 1004:
					str.append("REDPE");
					break;
				case 1005:
					str.append("READ_SCAN");
					break;
				case 1006:
					str.append("READE_SCAN");
					break;
				case 1007:
					str.append("READP_SCAN");
					break;
				case 1008:
					str.append("REDPE_SCAN");
					break;
				case 2000:
					str.append("UPDAT");
					break;
				case 1009:
					str.append("EXISTS");
					break;
				case 2001:
					str.append("WRITE");
					break;
				case 2003:
					str.append("DELET");
					break;
				default:
					str.append("???");
					break;
			}
			if (lock)
				str.append("_LOCK");
			str.append(' ');
			str.append(file);
			str.append(def.getLFName(lfn));
			str.append(" (");
			str.append(lfn);
			str.append(')');
			str.append(" ********** ");
			str.append(MvxJob.sidToString(sessionID));
			
			KQLOG.C(56, str.toStringToApnPos());
			
            
            if (record != null && record.length > 0 && KQLOG.isLoggingC(16)) {
                if (!buffered) {
                    // For provider-cached reads the record's LF key is shown; for buffered changes
                    // a delete shows the key passed as record, and writes and updates show the
                    // whole record.
                    byte[] keyn = new byte[def.getFullKeyLength(lfn)];
                    def.getUniqueKeyFromRec(record, lfn, keyn);
                    KQLOG.C(16, "*** CACHE KEY: " + GenericDef.getKeyString(def, lfn, keyn));
                } else {
                    if (op == 2003)
                        KQLOG.C(16, "*** DELET KEY " + GenericDef.getKeyString(def, lfn, record) + " ********** " + MvxJob.sidToString(sessionID));
                    else if (op == 2001)
                        KQLOG.C(16, "*** WRITE REC " + PhysicalMDB.getRecordString(lfn, record, def) + " ********** " + MvxJob.sidToString(sessionID));
                    else
                        KQLOG.C(16, "*** UPDAT REC " + PhysicalMDB.getRecordString(lfn, record, def) + " ********** " + MvxJob.sidToString(sessionID));
                }
            }
			
			if (recordCount >= 0) 
				KQLOG.C(56, "Nr of records in buffer: " + recordCount + " (No db access)  " + MvxJob.sidToString(sessionID));
		}
	}

    public String getCurrentUser() {
        return currentUser;
    }

    public void dumpTransactionCache() {
        KQLOG.I("*** TRANSACTION CACHE CONTENTS:\n" + cache.contentString());
    }

    /**
     * Status text for dumps, with a side effect. When lastDump is set, it appends a 'never
     * restarted' note to that file, clears lastDump and returns only a pointer to it. Otherwise it
     * lists program, user, transaction state, the server backlog and the cache, followed by the
     * server's global state.
     */
    @Override
    public String toString() {
        String nfo = "";

        nfo += "\nTRANSACTOR STATUS (" + MvxJob.sidToString(sessionID) + ")";
        if (lastDump != null) {
            appendDumpInfo(">>> This transaction was never restarted <<<");
            nfo += "\nPreviously written to file: " + lastDump;
            lastDump = null;
        } 
        else {

            nfo += "\ncurrent program: " + currentPgm();
            nfo += "\ncurrent user: " + currentUser;

            nfo += "\ntransaction in progress: ";
            if (status == T_NONE) {
                nfo += "no\n";
            } else {
                nfo += "yes, " + (status == T_IMPLICIT ? "implicit" : "explicit");
                if (status == T_IMPLICIT) {
                    nfo += "\nimplicit lock count: " + lockCount;
                    nfo += "\nunlocked mdbs: " + getUnlockedMDBs();
                }
            	
                nfo += "\ntransaction name: " + currentTrans;
                nfo += "\nuncommitted database changes: " + (dbModified ? "yes" : "no");

                nfo += "\n\n\n*** CURRENT TRANSACTION BACKLOG:\n" + formatLog(ts.getBacklog(tid));
                nfo += "\n\n*** TRANSACTION CACHE CONTENTS:\n" + cache.contentString();
            }

            nfo += "\n\n*** TRANSACTION SERVER GLOBAL STATE:\n" + formatLog(ts.dumpState(tid, false));
        }
        return nfo;
    }
}
