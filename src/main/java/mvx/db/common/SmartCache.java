package mvx.db.common;

import com.lawson.m3.systools.SysInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mvx.os.MvxJob;
import mvx.os.MvxThread;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.PerfMon;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxDBProvider;
import mvx.util.KQLOG;

/**
 * The cache stores records per table by their unique (master) key, and maps the key and LF supplied
 * on a read request to that master key.
 * For each unique record key, we also keep a usage bitmask identifying how frequently this record has been
 * read. The size is kept track of approximately, assuming all records of a table take up the same amount
 * of memory. If the size exceeds the max specified, the least read-requested records are purged
 * from the cache.
 */
public class SmartCache {
  private String jvmId = null;

  /**
   * Sentinels compared by identity, never by content. A record whose data is this array is a
   * cached "not found". Storing missKey in an LF map means that LF lookup is known to find
   * nothing.
   */
  private static byte[] miss = new byte[0];
  private static Record missRecord = new Record(miss,true);
  private static Key missKey = new Key(miss);
  private static boolean detailedCounters = false;
  private SendThread sendThread = null;
  private boolean enabled = true;
  private static final int[] sendThreadSyncCounter = new int[1];
  static final String ALL_TABLES = "<ALL>";

  private static int maxByteSize = 0;
  private static volatile long readRequests = 0;
  private static volatile long readRequestHits = 0;
  private static volatile int recordCount = 0;
  private static volatile int approxByteSize = 0;
  private static volatile int sizeReductionCount = 0;
  private static volatile long sizeReductionTime = 0;
  private static volatile long sizeReductionSize = 0;
  static boolean sys = SysInfo.isLibraryLoaded(); // microsecond timer available

  private static final String[] p_maxSize = new String[] {"transaction","cache","maxSizeKb"};
  private static final String[] p_cached = new String[] {"transaction","cache","readonly"};

  private static ArrayList defaultNotCached = new ArrayList();
  private static ArrayList defaultCached = new ArrayList();
  private static ArrayList localCached = new ArrayList();
  private static boolean sync = true;
  public static String version;
  static {
    // read settings from M3 parameters
    IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
    // The setting is in kb, default 1024, giving 1048576 bytes. A value of 0 leaves every cache
    // list empty, so nothing is cached.
    maxByteSize = mdir.getParameterInt("Transaction",p_maxSize,1024)*1024;
    if (maxByteSize != 0 && maxByteSize < 512*1024)
      KQLOG.E("WARNING! Max cache size is lower than 512kb, recommended setting is at least 1024kb");
    String[] tmp = mdir.getParameterList("Transaction",p_cached,null);
    boolean global = false;
    if (maxByteSize != 0 && tmp != null) {
      // prepare settings
      for (int i=0; i<tmp.length; i++) {
        if (tmp[i].length() < 1) continue;
        // "(X)" caches X and marks it local, "(-X)" and "-X" exclude X, and a plain X also turns
        // on cross-JVM synchronisation.
        if (tmp[i].charAt(0) == '(' && tmp[i].endsWith(")")) {
          tmp[i] = tmp[i].substring(1,tmp[i].length()-1);
          if (tmp[i].charAt(0) == '-') {
            defaultNotCached.add(tmp[i].substring(1));
          } else {
            localCached.add(tmp[i]);
            defaultCached.add(tmp[i]);
          }
        } else if (tmp[i].charAt(0) == '-') {
          defaultNotCached.add(tmp[i].substring(1));
        } else {
          defaultCached.add(tmp[i]);
          global = true;
        }
      }
    }
    // Change propagation between JVMs runs only with at least one plain entry and a DB strategy
    // other than 2.
    if (!global || MvxDBProvider.DB_STRATEGY == 2) sync = false; // defer to local cache
    
    /* Register performance counters */
    PerfMon.registerCounter("SmartCache.approxSize (kb)",new PerfMon.ICounter() {
      public long getValue() { return approxByteSize/1024; }
    });
    PerfMon.registerCounter("SmartCache.sizeReductionAverage (ms)",new PerfMon.ICounter() {
      public long getValue() { return sizeReductionCount > 0 ? (int)(sizeReductionTime / sizeReductionCount) : 0; }
    });
    PerfMon.registerCounter("SmartCache.sizeReductionAverage (kb)",new PerfMon.ICounter() {
      public long getValue() { return sizeReductionCount > 0 ? (int)(sizeReductionSize / sizeReductionCount) : 0; }
    });
    PerfMon.registerCounter("SmartCache.sizeReductionCount",new PerfMon.ICounter() {
      public long getValue() { return sizeReductionCount; }
    });
    PerfMon.registerCounter("SmartCache.recordCount",new PerfMon.ICounter() {
      public long getValue() { return recordCount; }
    });
    PerfMon.registerCounter("SmartCache.readRequests",new PerfMon.ICounter() {
      public long getValue() { return (int) readRequests; }
    });
    PerfMon.registerCounter("SmartCache.hitRate (%)",new PerfMon.ICounter() {
      public long getValue() { return (int)(readRequests>0?(readRequestHits*100)/readRequests:0); }
    });
    version = "$Revision: /main/DEV_12/SP_12.4.6/14 $";
  }

  /**
   * Cached record data together with its usage bitmask.
   */
  private static class Record {
    byte[] data;
    /**
     * Usage starts at 1. Each hit shifts left and sets bit 0, and each aging pass in checkSize
     * shifts right. Example: stored then hit three times gives 0b1111 = 15, which survives three
     * passes (7, 3, 1) and is removed on the fourth. The mask saturates at 64 set bits.
     */
    long umask = 1;
    boolean wasRead = true;

    Record(byte[] data, boolean wasRead) {
      this.data = data;
      this.wasRead = wasRead;
    }
  }

  SmartCache() {
    if (sync) {
      sendThread = new SendThread(0);
      sendThread.start();
      RecvThread rthread = new RecvThread();
      rthread.start();
    }
  }
  
  ArrayList getSetting(boolean enabled) { return enabled ? defaultCached : defaultNotCached; }
  
  int getMaxSize() { return maxByteSize; }
  
  void reset() { RESET(null); }
  
  void disable() { enabled = false; }
  
  void enable() { enabled = true; }
  
  boolean isEnabled() { return enabled; }
  
  static boolean isCached(String mdb) {
    boolean cacheIt = false;
    // An exclusion wins even over "*".
    if (!defaultNotCached.contains(mdb)) {
      if (defaultCached.contains("*") || defaultCached.contains(mdb)) {
        cacheIt = true;
      }
    }
    return cacheIt;
  }
  
  static boolean isLocal(String mdb) {
    return localCached.contains(mdb) || localCached.contains("*");
  }
  
  /**
   * SEND thread. Sends local changes to the transaction server.
   * This thread sleeps when there's nothing to do and awakes to send the
   * pushed changes. It is replaced by a new one when it is no longer alive
   * or has been out of contact for too long.
   */
  private class SendThread extends MvxThread {
    TransactionClient client = TransactionClient.getServerProxy();
    private ArrayList pushList = new ArrayList();
    private int seqno;
    long lastExitForTheLost = 0;
    
    SendThread(int seqno) {
      this.seqno = seqno;
      this.setName("SmartCache.SendThread:"+jvmId()+"#"+seqno);
      client.connectCacheSender(jvmId(),seqno);
      // A replacement thread starts by sending a full reset, because changes queued on the old
      // thread may never have been delivered.
      if (seqno != 0) pushList.add(Transactor.fullResetEntry); // if we are replacing a previous thread, reset cache
    }
    
    void PUSH(ArrayList changeList, TransactionClient tc) {
      synchronized(sendThreadSyncCounter) {
        // Any PUSH on a replaced thread is forwarded to the current one, so changes are never
        // queued on a thread that has stopped reading its list.
        if (sendThread != this) { // if there's been a replacement, send through that instead
          sendThread.PUSH(changeList,tc);
          return;
        }
        // if we've exited from lost comms for too long, re-establish all
        boolean restart = false;
        // lastExitForTheLost is non-zero only while the send thread is outside the lock inside
        // cacheSend. A send stuck for over 30 s gets the thread replaced.
        if (lastExitForTheLost > 0 && (System.currentTimeMillis()-lastExitForTheLost) > 30000) {
          restart = true;
        }
        if (restart || !sendThread.isAlive() || sendThread.isCondemned()) {
          // The close notice goes through the caller's client, since the old thread's connection
          // may be the one that is stuck.
          tc.closeCacheComm(jvmId(),seqno); // send notification via the other thread, then exit
          sendThread = new SendThread(seqno+1);
          sendThread.start();
          sendThread.PUSH(changeList,tc);
          return;
        }
        pushList.addAll(changeList);
        sendThreadSyncCounter[0]++;
        sendThreadSyncCounter.notifyAll();
      }
    }
      
    public void runThread() {
      ArrayList listCopy = new ArrayList();
      while (!isCondemned() && sendThread == this) {
        synchronized(sendThreadSyncCounter) {
          if (sendThread != this) break; // replaced, exit
          lastExitForTheLost = 0;
          // The counter, not the wakeup itself, signals new work, so spurious or early wakeups
          // just wait again.
          while (sendThreadSyncCounter[0] == 0) {
            try { sendThreadSyncCounter.wait(); } catch (InterruptedException ie) { }
          }
          if (sendThread != this) break;
          sendThreadSyncCounter[0] = 0; // reset sync counter
          // The list is copied out so cacheSend runs without the lock and PUSH callers are not
          // blocked by network sends.
          listCopy.addAll(pushList);
          pushList.clear();
          lastExitForTheLost = System.currentTimeMillis();
        }
        // On a failed send the thread ends; the next PUSH sees it is not alive and starts a
        // replacement.
        if (!client.cacheSend(listCopy)) break;
        listCopy.clear();
      }
      client.closeQuick();
    }
  }

  /**
   * RECV thread. Receives changes from the transaction server and applies them to this cache.
   * Re-establishes the connection where necessary.
   */
  private class RecvThread extends MvxThread {
    TransactionClient client = TransactionClient.getServerProxy();

    RecvThread() {
      this.setName("SmartCache.RecvThread:"+jvmId());
      client.connectCacheReceiver(jvmId());
    }

    public void runThread() {
      Key wk = new Key();
      Transactor.SmartCacheEntry e;
      while (!isCondemned()) {
        try {
          e = client.cacheReceive();
          if (e.lfn == -2) RESET(e.qualifiedTable);
          else INVALIDATE(e.def,e.qualifiedTable,e.data,e.lfn,wk); 
        }
        catch (Throwable tw) {
          // Any failure resets the whole cache, including a malformed entry, not only connection
          // errors.
          RESET(null); // Connection error may mean we've missed some changes, so reset the cache to be on the safe side.
          // Try to reconnect if the transaction server has been restarted
          if (client.isBad() && !isCondemned()) client.connectCacheReceiver(jvmId());
        }
      }
    }
  }
  
  private final void trace(int level, String m) { KQLOG.C(level,"SmartCache "+m); }

  /**
   * Hit rate counter for a single table.
   */
  private class Counter implements PerfMon.ICounter {
    Info info;
    Counter(String name, Info info) {
      this.info = info;
      PerfMon.registerCounter("SmartCache."+name,this);
    }
    public long getValue() { return info.readRequests > 0 ? (info.readRequestHits*100)/info.readRequests : 0; }
  }
  
  private class Info {
    String qualifiedTable;
    int recordSize = 0;
    volatile int recordCount = 0;
    int readRequests = 0;
    int readRequestHits = 0;
    
    Info(String qualifiedTable, int recordSize) {
      this.qualifiedTable = qualifiedTable;
      this.recordSize = recordSize;
      if (detailedCounters) new Counter("hitRate."+qualifiedTable+" (%)",this);
    }
  }

  private HashMap infoByTable = new HashMap();
  private HashMap root    = new HashMap();
  private boolean checkSizeInProgress = false;
  
  private void checkSize() {
    if (approxByteSize > maxByteSize) {
      // Only one thread ages the cache; any other thread over the limit returns at once without
      // waiting.
      synchronized(this) { // synchronise so only one thread invokes the expiry
        if (checkSizeInProgress) return;
        checkSizeInProgress = true;
      }
      try {
        MvxJob.currentMvxJob().setStatus("MDB","CACHE CLEAN-UP");
        // Aging runs until the size is under 70% of the limit. Example: 1024 kb gives 1048576
        // bytes, and the loop ends below 734003 bytes.
        int beforeSize = approxByteSize/1024;
        if (KQLOG.isLoggingC(8)) trace(8,"size is over defined limit ("+beforeSize+"kb): working on it...");
        long timestamp = sys ? SysInfo.getTimeMicros() : System.currentTimeMillis();
        // age the usage masks of all records until the size is below 70% of the limit
        while (approxByteSize > maxByteSize*0.7) {
          // copy tables to a list, and process each table in its own short sync block
          // so other threads may proceed while this task is running
          ArrayList tables = new ArrayList();
          synchronized(root) { tables.addAll(root.keySet()); }
          int cnt = tables.size();
          for (int i=0; i<cnt; i++) {
            HashMap lfMap = null;
            // The root lock is never held while a table is aged, so readers of other tables
            // proceed between tables.
            synchronized(root) { lfMap = (HashMap)root.get(tables.get(i)); }
            if (lfMap == null) continue;
            boolean removed = false;
            synchronized (lfMap) {
              HashMap masterKeyMap = (HashMap)lfMap.get(null);
              if (masterKeyMap == null) continue; // no records for table
              // modulate usage mask
              for (Iterator it = masterKeyMap.values().iterator(); it.hasNext();) {
                Record r = (Record)it.next();
                // shift down and if we land on zero, remove
                r.umask >>>= 1;
                if (r.umask == 0) { removed = true; it.remove(); }
              }
              if (removed) {
                clearLFMaps(lfMap); // LF maps may refer to removed records, so clear them
                setRecordCount(null,(String)tables.get(i),masterKeyMap.size()); // may be 0
              }
            }
          } // tables
        }
        // Either branch yields milliseconds: microseconds are divided by 1000.
        long tm = sys ? ((SysInfo.getTimeMicros() - timestamp)/1000) : System.currentTimeMillis() - timestamp;
        sizeReductionTime += tm;
        sizeReductionCount += 1;
        int afterSize = approxByteSize/1024;
        sizeReductionSize += beforeSize - afterSize;
        if (KQLOG.isLoggingC(8)) trace(8,"size reduced to "+afterSize+"kb ["+tm+" ms]");
        MvxJob.currentMvxJob().resetStatus();
      }
      finally { synchronized(this) { checkSizeInProgress = false; } }
    }
  }

  private void setRecordCount(GenericDef def, String qualifiedTable, int recordCount) {
    Info i = getInfo(def,qualifiedTable);
    if (i != null) {
      int delta = 0;
      synchronized (i) {
        // Counts are set as absolute values and turned into a delta here. Example: recordSize 200,
        // count 10 -> 15 gives delta 5 and adds 1000 bytes. A table without Info changes no
        // totals.
        delta = recordCount - i.recordCount;
        i.recordCount = recordCount; // trace table recordcount as-is
      }
      // update cumulative recordcount and size
      synchronized (this) {
        SmartCache.recordCount += delta;
        approxByteSize += delta*i.recordSize;
      }
    }
  }

  private Info getInfo(GenericDef def, String qualifiedTable) {
    Info i = null;
    synchronized(infoByTable) {
      i = (Info)infoByTable.get(qualifiedTable);
      if (i == null && def != null) {
        // Info, and with it the per-record size estimate, is only created when a def is supplied;
        // later changes to the def do not alter recordSize.
        infoByTable.put(qualifiedTable,i = new Info(qualifiedTable,def.getRecordSize(0)));
      }
    }
    return i;
  }
  
  public String jvmId() {
    synchronized (this) {
      if (jvmId == null) {
        long pid;
        if (sys) pid = SysInfo.getCurrentProcessId(); // if M3 shared lib is loaded
        else {
          try {
            MvxJob job = MvxJob.currentMvxJob();
            byte[] sid = job.getSession().sessionID;
            // Bytes 4 and 5 of the session id form a 16-bit number. Example: 0x01, 0x02 gives 258.
            pid = ((sid[4]&0xff)<<8)+(sid[5]&0xff);
          }
          catch (Exception e) { // retrieving sessionID not functional yet
            pid = System.currentTimeMillis();
          }
        }
        String ident = "";
        // The host name is appended after a space. If the lookup fails, the id is just the number.
        try { ident = " "+InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName(); }
        catch (UnknownHostException uhe) { }
        jvmId = String.valueOf(pid)+ident;
        KQLOG.D("SmartCache.jvmId = "+jvmId);
      }
      return jvmId;
    }
  }

  public byte[] getRecord(GenericDef def, String qualifiedTable,
      String lf, final int lfn, byte[] matchKey, byte[] posKey, boolean forward, int pos, Key wk)
  {
    readRequests += 1;
    Info i = null;
    if (detailedCounters) {
      i = getInfo(def,qualifiedTable);
      i.readRequests += 1;
    }
    // Get to the LF root map and verify we have something for the table name
    HashMap lfMap = null;
    synchronized(root) { lfMap = (HashMap)root.get(qualifiedTable); }
    if (lfMap == null) return null;
    Key masterKey = null, dmpKey = null;

    // Keys hash when set(), so the sign normalisation must happen first or a lookup hashes
    // differently from the stored key. The caller's array is modified in place.
    fixPackedDecimalSignNibble(def,matchKey,lfn); // invoke before creating Key instances
    boolean checkAgainstKey = false;
    boolean checkAgainstSelectOmit = false;

    if (isUniqueKey(def,matchKey,lfn)) {
      wk.set(getUniqueKeyFromKey(def,matchKey,lfn,wk.key),def.getFullKeyLength(0),true);
      masterKey = wk;
      // The master key came from a subset of the search key, so the record must still be compared
      // against the extra fields.
      if (def.getNrOfKeyFields(matchKey.length,lfn) > def.getNrOfKeysInLF(0)) checkAgainstKey = true;
      checkAgainstSelectOmit = true;
    }
    else {
      if (lf == null) return null;
      fixPackedDecimalSignNibble(def,posKey,lfn);
      // A call without position and a position key positions on the match key itself.
      if (pos == 0 && posKey == null) posKey = matchKey; // emulate MI behaviour in certain cases
      dmpKey = createDmpKey(def,lfn,matchKey,posKey,forward,isBefore(pos,forward),wk);
    }
    // lock down
    synchronized (lfMap) {
      HashMap masterKeyMap = (HashMap)lfMap.get(null);
      if (masterKeyMap == null) return null;

      if (masterKey == null) {
        HashMap keyMap = (HashMap)lfMap.get(lf);
        // if nothing exists for LF nothing was ever read
        if (keyMap == null) return null;
        masterKey = (Key)keyMap.get(dmpKey);
        if (masterKey == null) return null;
      }
      // lookup record and return if found
      Record record = null;
      if (masterKey == missKey) {
        record = missRecord; // fake a hit
      }
      else {
        record = (Record)masterKeyMap.get(masterKey);
        if (record != null) {
          // If we read by a key with more fields than the master LF, check the record
          // actually matches the key.
          if (checkAgainstKey && record.data != miss &&
              GenericDef.compKey(record.data,matchKey,lfn,def) != 0) record = null;
          if (record != null) {
            // Verify record is not omitted by selection, or hit will not be counted
            if (checkAgainstSelectOmit && record.data != miss &&
                !GenericDef.checkSelectOmitValues(lfn,record.data,def)) record = null;
            // Modulate usage mask
            if (record != null) { record.umask <<= 1; record.umask |= 1; }
          }
        }
      }
      if (record != null) {
        readRequestHits += 1;
        if (detailedCounters) i.readRequestHits += 1;
        // null means "not cached, read the database". The empty miss array means "cached as not
        // found". Callers must keep the two apart.
        return record.data;
      }
    }
      
    return null;
  }
  
  public void setRecord(GenericDef def, String qualifiedTable,
      String lf, int lfn, byte[] record, byte[] matchKey, byte[] posKey, boolean forward, int pos, Key wk)
  {
    if (record == null) record = miss;

    // Get to the LF root map, creating if necessary
    HashMap lfMap = null;
    synchronized(root) {
      lfMap = (HashMap)root.get(qualifiedTable);
      if (lfMap == null) {
        root.put(qualifiedTable, lfMap = new HashMap());
      }
    }

    // Stays missKey when nothing was found and the master key cannot be derived from the search
    // key. Only an LF entry mapping to missKey is then stored.
    Key masterKey = missKey;
    if (record != miss) {
      // Get the master LF key from the full key in the record and properly fix decimal sign nibble
      byte[] mKey = getUniqueKeyFromRecord(def,record,wk.key);
      int fkl = def.getFullKeyLength(0);
      fixPackedDecimalSignNibble(def,mKey,0,fkl);
      wk.set(mKey,fkl,true);
      masterKey = wk;
    }
    else if (isUniqueKey(def,matchKey,lfn) &&
        def.getFullKeyLength(0) == matchKey.length &&
        !def.isSelectOmit(lfn) // as we haven't actually fetched, cannot know this
    ) {
      // Calculate the master key from the search key used
      byte[] mKey = getUniqueKeyFromKey(def,matchKey,lfn,wk.key);
      int fkl = def.getFullKeyLength(0);
      fixPackedDecimalSignNibble(def,mKey,0,fkl);
      wk.set(mKey,fkl,true);
      masterKey = wk;
    }

    Key dmpKey = null;
    if (!isUniqueKey(def,matchKey,lfn) && lf != null) {
      // Setup an LF key when caching by a non-unique key
      fixPackedDecimalSignNibble(def,posKey,lfn); // must be invoked before createDmpKey
      fixPackedDecimalSignNibble(def,matchKey,lfn);
      if (pos == 0 && posKey == null) posKey = matchKey; // emulate MI behaviour in cases on empty posKey
      dmpKey = createDmpKey(def,lfn,matchKey,posKey,forward,isBefore(pos,forward),null);
    }

    synchronized (lfMap) {
      HashMap masterKeyMap = (HashMap)lfMap.get(null);
      if (masterKeyMap == null) {
        lfMap.put(null,masterKeyMap = new HashMap());
      }

      // Setup master records
      if (masterKey != missKey) {
        int rcnt = -1;
        Record prevRec = (Record)masterKeyMap.get(masterKey);
        if (prevRec != null) {
          // An entry stored by a local change (wasRead false) keeps its data, and no LF entry is
          // made to point at it.
          if (prevRec.wasRead) {
            prevRec.data = record;
            // replace key with clone so we don't alias the work key
            if (dmpKey != null) masterKey = masterKey.cloneTrim();
          }
          else dmpKey = null; // do not dump key entry with the master read record
        }
        else {
          masterKeyMap.put(masterKey = masterKey.cloneTrim().immute(),new Record(record,true));
          rcnt = masterKeyMap.size();
        }
        // update record count and approximate size for new records
        if (rcnt > 0) setRecordCount(def,qualifiedTable,rcnt);
      }
      // Setup LF records
      if (dmpKey != null) {
        HashMap keyMap = (HashMap)lfMap.get(lf);
        if (keyMap == null) {
          lfMap.put(lf,keyMap = new HashMap());
        }
        // masterKey is never the work key here: each path that keeps dmpKey has swapped it for a
        // clone, or it is the shared missKey. dmpKey was built without a work key, so it owns its
        // array. Both are frozen so a later set() on either throws.
        keyMap.put(dmpKey.immute(),masterKey.immute());
      }
    }
    checkSize();
  }
  
  private boolean isBefore(int pos, boolean forward)
  {
    // pos 0 is before when reading forward, pos 2 is before when reading backward, pos 1 is always
    // before, any other value is after.
    if (pos == 0) return forward;
    if (pos == 2) return !forward;
    return pos == 1;
  }
  
  /**
   * Store a changed record under its master key, marked as not read, and clear the LF maps of the table.
   * Does nothing if the table has no cached records.
   */
  private void setMasterRecord(GenericDef def, String qualifiedTable, Key masterKey, byte[] record) {
    HashMap lfMap = null;
    synchronized(root) { lfMap = (HashMap)root.get(qualifiedTable); }
    if (lfMap == null) return;
    synchronized (lfMap) {
      HashMap masterKeyMap = (HashMap)lfMap.get(null);
      if (masterKeyMap != null) {
        // clear all LF key maps but keep the master records
        clearLFMaps(lfMap);
        int rcnt = -1;
        Record prevRec = (Record)masterKeyMap.get(masterKey);
        if (prevRec != null) {
          prevRec.data = record;
          prevRec.wasRead = false; // if we see match here, this entry is specially handled by setRecord
        }
        else {
          masterKeyMap.put(masterKey.cloneTrim().immute(),new Record(record,false));
          rcnt = masterKeyMap.size();
        }
        if (rcnt > 0) setRecordCount(def,qualifiedTable,rcnt);
      }
    }
    checkSize();
  }

  // =========================================================== CACHE OPERATIONS

  public void PUSH(ArrayList list, Key wk, TransactionClient tc) {
    // Send changes to the other JVMs when synchronised, then apply them locally
    if (sync) sendThread.PUSH(list,tc);

    int scc = list.size();
    for (int i=0; i<scc; i++) {
      Transactor.SmartCacheEntry e = (Transactor.SmartCacheEntry)list.get(i);

      if (e.lfn == -2) RESET(e.qualifiedTable);
      else if (e.lfn == -1) WUPDATE(e.def,e.qualifiedTable,e.data,wk);
      else DELETE(e.def,e.lfn,e.qualifiedTable,e.data,wk);
    }
  }

  private void RESET(String qualifiedTable) {
    if (qualifiedTable == null) {
      synchronized(root) {
        Iterator it = root.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry e = (Map.Entry)it.next();
          String table = (String)e.getKey();
          HashMap lfMap = (HashMap)e.getValue();
          synchronized (lfMap) {
            // overwrite instead of deleting and creating instance
            lfMap.clear();
            setRecordCount(null,table,0);
          }
        }
        root.clear();
      }
      // Totals are zeroed directly so tables without an Info entry do not leave stale size behind.
      synchronized(this) { recordCount = 0; approxByteSize = 0; }
    }
    else {
      HashMap lfMap = null;
      synchronized(root) { lfMap = (HashMap)root.get(qualifiedTable); }
      if (lfMap != null) {
        synchronized (lfMap) {
          // overwrite instead of deleting and creating instance
          lfMap.clear();
          setRecordCount(null,qualifiedTable,0);
        }
      }
    }
  }

  /**
   * Apply a change received from another JVM. For the master LF the record with the given key is
   * removed, for any other LF all cached data of the table is cleared.
   * @param keyn
   * @param lfn
   */
  private void INVALIDATE(GenericDef def, String qualifiedTable, byte[] keyn, int lfn, Key wk) {
    // Get to the LF root map and verify we have something
    HashMap lfMap = null;
    synchronized(root) { lfMap = (HashMap)root.get(qualifiedTable); }
    int rcnt = -1;
    if (lfMap != null) {
      synchronized (lfMap) {
        // we expect this to always exist as long as there is a non-null LF map
        HashMap masterKeyMap = (HashMap)lfMap.get(null);
        if (masterKeyMap != null) {
          // lfn below 1 means keyn is already a master key. It is used without copying, so the
          // work key aliases keyn.
          if (lfn < 1) {
            clearLFMaps(lfMap);
            fixPackedDecimalSignNibble(def,keyn,0);
            wk.set(keyn,keyn.length,false);
            if (masterKeyMap.remove(wk) != null) rcnt = masterKeyMap.size();
          }
          else {
            // A change keyed by any other LF cannot be mapped to one record, so the whole table is
            // dropped.
            lfMap.clear();
            rcnt = 0;
          }
        }
        // rcnt stays -1 when nothing was removed, leaving the totals untouched.
        if (rcnt >= 0) setRecordCount(def,qualifiedTable,rcnt);
      }
    }
  }

  /**
   * Apply a local write or update of a record.
   */
  private void WUPDATE(GenericDef def, String qualifiedTable, byte[] record, Key wk) {
    if (KQLOG.isLoggingC(8)) trace(8,"WRITE/UPDATE "+qualifiedTable);
    
    // Get the master LF key from the full key in the record and properly fix decimal sign nibble
    byte[] mKey = getUniqueKeyFromRecord(def,record,wk.key);
    int fkl = def.getFullKeyLength(0);
    fixPackedDecimalSignNibble(def,mKey,0,fkl);
    wk.set(mKey,fkl,true);
    setMasterRecord(def,qualifiedTable,wk,record);
  }

  /**
   * Apply a local delete. Deleting by a non-unique key resets the whole table.
   */
  private void DELETE(GenericDef def, int lfn, String qualifiedTable, byte[] matchKey, Key wk) {
    if (KQLOG.isLoggingC(8)) trace(8,"DELETE "+qualifiedTable);
    if (isUniqueKey(def,matchKey,lfn)) {
      byte[] mKey = getUniqueKeyFromKey(def,matchKey,lfn,wk.key);
      int fkl = def.getFullKeyLength(0);
      fixPackedDecimalSignNibble(def,mKey,0,fkl);
      wk.set(mKey,fkl,true);
      // empty record marks the key as missing, retained as non-read
      setMasterRecord(def,qualifiedTable,wk,miss);
    }
    else RESET(qualifiedTable);
  }

  private void clearLFMaps(HashMap lfMap) {
    for (Iterator itLF = lfMap.entrySet().iterator(); itLF.hasNext();) {
      Map.Entry keyMap = (Map.Entry)itLF.next();
      if (keyMap.getKey() != null) { // do not clear master key map
        HashMap hm = (HashMap)keyMap.getValue();
        hm.clear();
      }
    }
  }

  /**
   * Build the LF cache key mapping on to the master key.
   * It holds a direction byte followed by the match key and the position key,
   * each in a slot of the full LF key length.
   * 
   * @param def
   * @param lfn
   * @param matchKey
   * @param posKey
   * @param forward
   * @param before where to position relative to eventual record found
   * @param wk work Key for internal use, if supplied will be returned
   */
  private Key createDmpKey(GenericDef def, int lfn, byte[] matchKey, byte[] posKey, boolean forward, boolean before, Key wk) {
    int lfKeySize = def.getFullKeyLength(lfn);
    // Example: an LF key of 10 bytes gives 21 bytes, match key at 1..10 and position key at
    // 11..20. Shorter keys are zero padded, so a reused buffer must be cleared.
    int nl = lfKeySize*2+1;
    byte[] dmpKey = wk == null ? null : wk.key;
    if (wk == null || wk.getCapacity() < nl) dmpKey = new byte[nl];
    else Arrays.fill(dmpKey,(byte)0);
    // Direction byte 0..3: backward adds 1, after adds 2. Example: forward and before gives 0;
    // backward and after gives 3.
    dmpKey[0] = (byte)((forward?0:1) + (before?0:2));
    if (matchKey != null) System.arraycopy(matchKey,0,dmpKey,1,matchKey.length);
    if (posKey != null) System.arraycopy(posKey,0,dmpKey,lfKeySize+1,posKey.length);
    if (wk != null) wk.set(dmpKey,nl,true);
    else wk = new Key(dmpKey);
    return wk;
  }

  static class Key {
    byte[] key = null;
    int keyLen = 0;
    int hashCode = 0;
    boolean immutable = false;
    
    Key() { }
    
    Key(byte[] key) { this.key = key; this.keyLen = key.length; calcHashCode(); }
    
    private void calcHashCode() {
      hashCode = 0;
      int i=keyLen, ix=0;
      while (i-- > 0) hashCode = (hashCode*37 + key[ix++]);
    }
    
    public int getCapacity() { return key == null ? 0 : key.length; }
    
    public Key immute() {
      this.immutable = true;
      return this;
    }
    
    public Key cloneTrim() {
      byte[] cp = new byte[keyLen];
      System.arraycopy(key,0,cp,0,keyLen);
      return new Key(cp);
    }
    
    public void set(byte[] key, int keyLen, boolean copy) {
      if (immutable) throw new RuntimeException(FNDMessage.FND0019());
      // Copies only into a distinct buffer at least as long as the source. Otherwise this key
      // adopts the caller's array, and later changes to that array change the key.
      if (copy && this.key != null && key != this.key && key.length <= this.key.length) {
        System.arraycopy(key,0,this.key,0,keyLen);
      }
      else this.key = key;
      this.keyLen = keyLen;
      calcHashCode();
    }
    
    public boolean equals(Object o) {
      Key f = (Key)o;
      if (keyLen != f.keyLen) return false;
      // With equal array lengths the whole arrays are compared, bytes past keyLen included.
      if (key.length == f.key.length) return Arrays.equals(key,f.key);
      for (int i=0; i<keyLen; i++) { if (key[i] != f.key[i]) return false; }
      return true;
    }
    
    public int hashCode() { return hashCode; }
  }
  
  /**
   * Normalise the sign nibble of packed decimal key fields so that equal keys compare equal:
   * a sign of 0xD is kept, any other sign is set to 0xF.
   * 
   * @param def
   * @param lfn
   * @param key
   */
  private void fixPackedDecimalSignNibble(GenericDef def, byte[] key, int lfn) {
    fixPackedDecimalSignNibble(def,key,lfn,key==null?0:key.length);
  }
  private void fixPackedDecimalSignNibble(GenericDef def, byte[] key, int lfn, int keyLen) {
    if (key != null) {
      int fields = def.getNrOfKeyFields(keyLen,lfn);
      for (int i=0; i<fields; i++) {
        if (def.getKeyType(lfn,i) == 1) {
          int offset = def.getKeyOffset(lfn,i)+def.getFieldByteLength(lfn,def.getKeyPtr(lfn,i))-1;
          // The last byte of a packed field holds the sign nibble. Example: +5 stored as 0x5C or
          // 0x5F both become 0x5F, while 0x5D is kept.
          if ((key[offset]&0x0f) != 13) key[offset] |= 0x0f;
        }
      }
    }
  }
  
  private byte[] getUniqueKeyFromRecord(GenericDef def, byte[] record, byte[] dest) {
    byte[] key0 = dest;
    int fklen = def.getFullKeyLength(0);
    if (key0 == null || key0.length < fklen) key0 = new byte[fklen];
    def.getUniqueKeyFromRec(record,0,key0);
    return key0;
  }

  private byte[] getUniqueKeyFromKey(GenericDef def, byte[] keyn, int lfn, byte[] dest) {
    byte[] key0 = dest;
    int fklen = def.getFullKeyLength(0);
    if (key0 == null || key0.length < fklen) key0 = new byte[fklen];
    int fields0 = def.getNrOfKeysInLF(0);
    int fieldsn = def.getNrOfKeyFields(keyn.length,lfn);
    // Master fields not present in the LF key are left as they were in dest.
    for (int i=0; i<fields0; i++) {
      int pos0 = def.getKeyPtr(0,i);
      for (int j=0; j<fieldsn; j++) {
        if (def.getKeyPtr(lfn,j) == pos0) {
          int offset0 = def.getKeyOffset(0,i);
          int len = def.getFieldByteLength(0,pos0);
          System.arraycopy(keyn,def.getKeyOffset(lfn,j),key0,offset0,len);
          break;
        }
      }
    }
    return key0;
  }

  private boolean isUniqueKey(GenericDef def, byte[] keyn, int lfn) {
    if (keyn == null) return false; // no key is never unique
    int fieldsn = def.getNrOfKeyFields(keyn.length,lfn);
    int fields0 = def.getNrOfKeysInLF(0);
    if (fieldsn < fields0) return false;
    String uniqueLF = def.getUniqueLf();
    // A match on the named unique LF short-cuts the field-by-field check.
    if (uniqueLF != null && def.getLFName(lfn).equals(uniqueLF)) return true;
    for (int i=0; i<fields0; i++) {
      int pos = def.getKeyPtr(0,i);
      int j = 0;
      while (j<fieldsn && def.getKeyPtr(lfn,j) != pos) j++;
      if (j == fieldsn) return false; // did not find
      if (def.getKeyOffset(lfn,j) > keyn.length) return false; // not covered by match key
    }
    return true;
  }

}
