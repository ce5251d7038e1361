/*
 * Keeps an in-memory RamDb copy in front of a backing IDB. The backing IDB is either passed to the
 * constructor or chosen in init from MvxDBProvider.DB_STRATEGY. Keyed reads (CHAIN, READE, REDPE)
 * are served from RAM, and the backing store fills RAM the first time a key misses. READ, READP
 * and the lock reads go only to the backing store. Writes and updates go to RAM first and reach
 * the backing store only if RAM succeeded. init must run before the other methods, and setll_key
 * and setgt_key carry the last start position into the next RAM load.
 */
package mvx.db.common;

import mvx.app.common.MvxEnv;
import mvx.dsp.common.ISETxxWHERE;
import mvx.runtime.MvxDBProvider;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class CacheDb implements IDB {
  private int delay = -1;
  private boolean openQuery = false;
  private MvxRecord latestRecord;

  private MvxRecord[] records;
  private String[] lfnames;
  private int[] posMap;
  private int[] position;
  private MvxRecord[] positionKey;
  private ISETxxWHERE scanprovider = null;
  private MvxString[] scanWhere;
  private boolean[] scanOn;
  private VirtualSet[] vs;
  private int currentLFN = -1;
  public String tmpID = "notSet";
  private GenericMDB genMDB = null;
  private GenericDef def = null;
  /**
   * Start key from the most recent SETLL-style call. Every positioning method sets one of
   * setll_key and setgt_key and clears the other, and READE or REDPE consume it once, after
   * loading a key group into RAM.
   */
  private MvxRecord setll_key;
  private MvxRecord setgt_key;

  /**
   * When false, CHAIN, READE, REDPE and positioning bypass RAM, but WRITE, UPDAT and DELET still
   * go through ram.
   */
  private boolean cacheOn = true;

  public CacheDb() {
    super();
  }

  /**
   * With a database supplied here, init skips strategy selection and only initializes this
   * database together with RAM.
   */
  public CacheDb(IDB mdbToCache) {
    super();
    cachedMDB = mdbToCache;
  }

  /**
   * Created in init; most methods dereference ram and cachedMDB without checks, so init has to be
   * called first.
   */
  private RamDb ram = null;
  private IDB cachedMDB = null;

  @Override
  public void init(GenericMDB generic, String[] names, int[] pos, MvxRecord[] rec) {
    genMDB = generic;
    if (ram == null) {
      ram = new RamDb();
    }

    // Pick the backing database for the configured strategy.
    if (cachedMDB == null) {
      // Strategy 2 selects RLAAS400, and 3 or 4 select PhysicalMDB; any other value is only logged
      // and leaves cachedMDB unset.
      switch (MvxDBProvider.DB_STRATEGY) {
        case 2:
          cachedMDB = new RLAAS400();
          break;
        case 3:
        case 4:
          cachedMDB = new PhysicalMDB();
          break;
        default:
          KQLOG.E("Missing case for strategy " + MvxDBProvider.DB_STRATEGY + " in cache.");
      }
    }
    // Both layers receive the same names, positions and record array, so a record read by one can
    // be written by the other under the same lfn.
    ram.init(genMDB, names, pos, rec);
    cachedMDB.init(genMDB, names, pos, rec);
  }

  public int getOQFSize(MvxString query, int lf) {
    return 0;
  }

  @Override
  public MvxEnv.ColumnAggregator COLUMN_AGGREGATE(int lfn, String column, MvxRecord key) {
    if (cachedMDB != null) {
      return cachedMDB.COLUMN_AGGREGATE(lfn, column, key);
    } else {
      KQLOG.E("Function not implemented: CacheDb.COLUMN_AGGREGATE");
    }
    return null;
  }

  @Override
  public int TRY_CHAIN_LOCK(int lfn, MvxRecord matchKey) {
    // Goes through the cached CHAIN_LOCK path; the other TRY_ variants reach only the backing
    // store, because their lock reads do.
    boolean ok = CHAIN_LOCK(lfn, matchKey);
    return ok ? 1 : 0;
  }

  @Override
  public int TRY_READ_LOCK(int lfn) {
    return READ_LOCK(lfn) ? 1 : 0;
  }

  @Override
  public int TRY_READP_LOCK(int lfn) {
    return READP_LOCK(lfn) ? 1 : 0;
  }

  @Override
  public int TRY_READE_LOCK(int lfn, MvxRecord matchKey) {
    return READE_LOCK(lfn, matchKey) ? 1 : 0;
  }

  @Override
  public int TRY_REDPE_LOCK(int lfn, MvxRecord matchKey) {
    return REDPE_LOCK(lfn, matchKey) ? 1 : 0;
  }

  @Override
  public void SETLL(int lfn) {
    // Passes a null start key and leaves setll_key and setgt_key untouched, unlike the overload
    // that takes a key.
    cachedMDB.SETLL(lfn, null);
    if (cacheOn) {
      ram.SETLL(lfn, null);
    }
  }

  @Override
  public void SETLL_OPEN(int lfn) {
    SETLL(lfn);
  }

  @Override
  public void SETLL_OPEN(int lfn, MvxRecord startKey) {
    SETLL(lfn, startKey);
  }

  @Override
  public void SETGT_OPEN(int lfn) {
    SETGT(lfn);
  }

  @Override
  public void SETGT_OPEN(int lfn, MvxRecord startKey) {
    SETGT(lfn, startKey);
  }

  @Override
  public void SETGT_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey) {
    SETGT_SCAN(lf, lfn, startMatchKey);

  }

  @Override
  public void SETLL_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey) {
    SETLL_SCAN(lf, lfn, startMatchKey);
  }

  @Override
  public void SETGT(int lfn) {
    cachedMDB.SETGT(lfn, null);
    if (cacheOn) {
      ram.SETGT(lfn, null);
    }
  }

  @Override
  public void SETLL(int lfn, MvxRecord startKey) {
    // The backing store is positioned first, the key is remembered for a later READE or REDPE
    // load, and RAM is positioned only while caching is on.
    cachedMDB.SETLL(lfn, startKey);
    setll_key = startKey;
    setgt_key = null;
    if (cacheOn) {
      ram.SETLL(lfn, startKey);
    }
  }

  @Override
  public void SETGT(int lfn, MvxRecord startKey) {
    cachedMDB.SETGT(lfn, startKey);
    setgt_key = startKey;
    setll_key = null;
    if (cacheOn) {
      ram.SETGT(lfn, startKey);
    }
  }

  @Override
  public void SETLL_SCAN(String lf, int lfn, MvxRecord startMatchKey) {
    // Unlike SETLL(lfn, key), RAM is positioned before the backing store here.
    setll_key = startMatchKey;
    setgt_key = null;
    if (cacheOn) {
      ram.SETLL_SCAN(lf, lfn, startMatchKey);
    }
    cachedMDB.SETLL_SCAN(lf, lfn, startMatchKey);
  }

  /**
   * Not implemented.
   */
  @Override
  public void setSelection(int lfn, String selection) {
    // Do nothing.
  }

  @Override
  public void SETGT_SCAN(String lf, int lfn, MvxRecord startMatchKey) {
    setgt_key = startMatchKey;
    setll_key = null;
    if (cacheOn) {
      ram.SETGT_SCAN(lf, lfn, startMatchKey);
    }
    cachedMDB.SETGT_SCAN(lf, lfn, startMatchKey);
  }

  @Override
  public boolean CHAIN(int lfn, MvxRecord matchKey, FieldSelection fs) {
    return CHAIN(lfn, matchKey);
  }

  @Override
  public boolean READP(int lfn, FieldSelection fs) {
    return READP(lfn);
  }

  @Override
  public boolean READ(int lfn, FieldSelection fs) {
    return READ(lfn);
  }

  @Override
  public boolean READE(int lfn, MvxRecord matchKey, FieldSelection fs) {
    return READE(lfn, matchKey);
  }

  @Override
  public boolean REDPE(int lfn, MvxRecord matchKey, FieldSelection fs) {
    return REDPE(lfn, matchKey);
  }

  @Override
  public boolean CHAIN(int lfn, MvxRecord matchKey) {
    // The RAM token for the current table is held for the whole lookup and released on every
    // return path. A RAM miss for a key that was already loaded means the record does not exist,
    // so false is returned without asking the backing store. Otherwise a backing hit is copied
    // into RAM with ram.WRITE.
    if (cacheOn) {
      ram.getToken(getTable(lfn), this);
      boolean ret = ram.CHAIN(lfn, matchKey);
      if (!ret && !ram.AlreadyInserted(lfn, matchKey)) {
        if (cachedMDB.CHAIN(lfn, matchKey)) {
          if (KQLOG.debF) {
            KQLOG.D("CHAIN from PHYSICAL MDB");
          }
          ram.WRITE(lfn);
          ram.releaseToken(getTable(lfn), this);
          // Recorded as a SETGT key, so a following READE or REDPE that fills RAM resumes just
          // after the chained record.
          setgt_key = matchKey;
          setll_key = null;
          return true;
        } else {
          ram.releaseToken(getTable(lfn), this);
          return false;
        }
      }
      if (KQLOG.debF) {
        KQLOG.D("CHAIN from RAM MDB");
      }
      ram.releaseToken(getTable(lfn), this);
      return ret;
    } else {
      return cachedMDB.CHAIN(lfn, matchKey);
    }
  }

  @Override
  public boolean CHAIN_LOCK(int lfn, MvxRecord matchKey) {
    // Same flow as CHAIN, but both the RAM probe and the backing fallback use their locking
    // variants.
    if (cacheOn) {
      ram.getToken(getTable(lfn), this);
      boolean ret = ram.CHAIN_LOCK(lfn, matchKey);
      if (!ret && !ram.AlreadyInserted(lfn, matchKey)) {
        if (cachedMDB.CHAIN_LOCK(lfn, matchKey)) {
          if (KQLOG.debF) {
            KQLOG.D("CHAIN from PHYSICAL MDB");
          }
          ram.WRITE(lfn);
          ram.releaseToken(getTable(lfn), this);
          setgt_key = matchKey;
          setll_key = null;
          return true;
        } else {
          ram.releaseToken(getTable(lfn), this);
          return false;
        }
      }
      if (KQLOG.debF) {
        KQLOG.D("CHAIN from RAM MDB");
      }
      ram.releaseToken(getTable(lfn), this);
      return ret;
    } else {
      return cachedMDB.CHAIN_LOCK(lfn, matchKey);
    }
  }

  @Override
  public boolean READ(int lfn) {
    // Sequential reads bypass RAM entirely, so they neither use nor fill the cache.
    return cachedMDB.READ(lfn);
  }

  @Override
  public boolean READP(int lfn) {
    return cachedMDB.READP(lfn);
  }

  @Override
  public boolean READE(int lfn, MvxRecord matchKey) {
    // The first READE for a key loads the whole matching group into RAM and marks the key as
    // searched. PhysicalMDB loads it in one getREADE call, and RLAAS400 loads it by reading and
    // writing record by record. Later calls for the same key read straight from RAM.
    if (cacheOn) {
      ram.getToken(getTable(lfn), this);
      if (!ram.AlreadyInserted(lfn, matchKey)) {
        if (cachedMDB instanceof PhysicalMDB) {
          ram.insertRecords(lfn, ((PhysicalMDB) cachedMDB).getREADE(lfn, matchKey), matchKey.trim());
          ram.keySearched(matchKey.trim());
        } else if (cachedMDB instanceof RLAAS400) {
          while (cachedMDB.READE(lfn, matchKey)) {
            ram.WRITE(lfn);
          }
          ram.keySearched(matchKey.trim());
        }
        // Set the position in the current cached table to the same.
        if (setll_key != null) {
          ram.SETLL(lfn, setll_key);
          setll_key = null;
        } else {
          if (setgt_key != null) {
            ram.SETGT(lfn, setgt_key);
            setgt_key = null;
          } else {
            ram.SETLL(lfn, matchKey);
          }
        }
      }
      ram.releaseToken(getTable(lfn), this);
      return ram.READE(lfn, matchKey);
    } else {
      return cachedMDB.READE(lfn, matchKey);
    }
  }

  @Override
  public boolean REDPE(int lfn, MvxRecord matchKey) {
    if (cacheOn) {
      ram.getToken(getTable(lfn), this);
      if (!ram.AlreadyInserted(lfn, matchKey)) {
        if (cachedMDB instanceof PhysicalMDB) {
          // The group is loaded through getREADE, the same query READE uses, because a backward
          // read needs the same set of records.
          ram.insertRecords(lfn, ((PhysicalMDB) cachedMDB).getREADE(lfn, matchKey), matchKey.trim());
          ram.keySearched(matchKey.trim());
        } else if (cachedMDB instanceof RLAAS400) {
          while (cachedMDB.REDPE(lfn, matchKey)) {
            ram.WRITE(lfn);
          }
          ram.keySearched(matchKey.trim());
        }
        // Set the position in the current cached table to the same.
        if (setll_key != null) {
          ram.SETLL(lfn, setll_key);
          setll_key = null;
        } else {
          if (setgt_key != null) {
            ram.SETGT(lfn, setgt_key);
            setgt_key = null;
          } else {
            // With no pending key, RAM is positioned after the group so REDPE reads backward from
            // its last record.
            ram.SETGT(lfn, matchKey);
          }
        }
      }
      ram.releaseToken(getTable(lfn), this);
      return ram.REDPE(lfn, matchKey);
    } else {
      return cachedMDB.REDPE(lfn, matchKey);
    }
  }

  @Override
  public boolean READ_LOCK(int lfn) {
    return cachedMDB.READ_LOCK(lfn);
  }

  @Override
  public boolean READP_LOCK(int lfn) {
    return cachedMDB.READP_LOCK(lfn);
  }

  @Override
  public boolean READE_LOCK(int lfn, MvxRecord matchKey) {
    return cachedMDB.READE_LOCK(lfn, matchKey);
  }

  @Override
  public boolean REDPE_LOCK(int lfn, MvxRecord matchKey) {
    return cachedMDB.REDPE_LOCK(lfn, matchKey);
  }

  @Override
  public boolean UPDAT(int lfn) {
    // The row is located by the logical file's unique key. The backing update runs only if RAM
    // accepted it, and the result is then the backing store's. With job number -1, table 0 is
    // flagged as changed before the backing call.
    boolean res = ram.UPDAT(lfn, genMDB.getUniqueKeyForLf(lfn));
    if (res) {
      if (genMDB.getJobNr() == -1) {
        RamDbTable.changeData(genMDB.getTable(0));
      }
      res = cachedMDB.UPDAT(lfn, genMDB.getUniqueKeyForLf(lfn));
    }
    return res;
  }

  @Override
  public boolean UPDAT(int lfn, MvxRecord matchKey) {
    boolean res = ram.UPDAT(lfn, matchKey);
    if (res) {
      if (genMDB.getJobNr() == -1) {
        RamDbTable.changeData(genMDB.getTable(0));
      }
      res = cachedMDB.UPDAT(lfn, matchKey);
    }
    return res;
  }

  @Override
  public boolean EXISTSLL(int lfn, MvxRecord matchKey) {
    // Short-circuits: the backing store is asked only when RAM reports no match.
    return ram.EXISTSLL(lfn, matchKey) || cachedMDB.EXISTSLL(lfn, matchKey);
  }

  @Override
  public boolean EXISTSGT(int lfn, MvxRecord matchKey) {
    return ram.EXISTSGT(lfn, matchKey) || cachedMDB.EXISTSGT(lfn, matchKey);
  }

  @Override
  public boolean EXISTS(int lfn, MvxRecord matchKey) {
    return ram.EXISTS(lfn, matchKey) || cachedMDB.EXISTS(lfn, matchKey);
  }

  @Override
  public boolean WRITE(int lfn) {
    // RAM first; a RAM failure returns false without writing to the backing store.
    boolean res = ram.WRITE(lfn);
    if (res) {
      if (genMDB.getJobNr() == -1) {
        RamDbTable.changeData(genMDB.getTable(0));
      }
      res = cachedMDB.WRITE(lfn);
    }
    return res;
  }

  @Override
  public boolean WRITE_CHK(int lfn) {
    // Same order as WRITE, but both layers use their checking write.
    boolean res = ram.WRITE_CHK(lfn);
    if (res) {
      if (genMDB.getJobNr() == -1) {
        RamDbTable.changeData(genMDB.getTable(0));
      }
      res = cachedMDB.WRITE_CHK(lfn);
    }
    return res;
  }

  @Override
  public boolean DELET(int lfn) {
    KQLOG.E("DELET(lf) not possible in DbCache!");
    return ram.DELET(lfn);
  }

  @Override
  public boolean DELET(int lfn, MvxRecord matchKey) {
    // The change flag is set and the backing delete runs before the RAM delete. The backing
    // store's result is discarded, so the return value reflects RAM only.
    if (genMDB.getJobNr() == -1) {
      RamDbTable.changeData(genMDB.getTable(0));
    }
    cachedMDB.DELET(lfn, matchKey);
    return ram.DELET(lfn, matchKey);
  }

  @Override
  public void DELET_ALL() {
    if (ram != null) {
      ram.DELET_ALL();
    }
  }

  @Override
  public void UNLOCK(int lfn) {
    // do nothing
  }

  @Override
  public void UNLOCK() {
    // do nothing
  }

  @Override
  public byte[][] openQueryFile(MvxString rs, int lf, int callLevel) {
    return (byte[][]) null;
  }

  /**
   * lfn is ignored; the table is RAM's single current table, so every token in this class is taken
   * per table, not per logical file.
   */
  private String getTable(int lfn) {

    return ram.getTable();
  }

  public void setAccessProfile(String lf, char accesstype) {
  }

  @Override
  public void addSETxxWHERE(ISETxxWHERE c) {
    if (ram != null) {
      ram.addSETxxWHERE(c);
    }
    if (cachedMDB != null) {
      cachedMDB.addSETxxWHERE(c);
    }
    scanprovider = c;
  }

  public void setContents(MvxRecord mr, int lfn) {
    genMDB.setContents(mr, lfn);
  }

  /**
   * mr is ignored; the record comes from genMDB for lfn.
   */
  public MvxRecord getContents(MvxRecord mr, int lfn) {

    return genMDB.getContents(lfn);
  }

  public long getFieldAsInt(int fieldNumber, int lf) {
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

  @SuppressWarnings("unused")
  private int nrOfRecordsInResult(byte[][] data) {
    int nr;
    for (nr = 0; nr < data.length; nr++) {
      if (data[nr] == null) {
        break;
      }
    }
    return nr;
  }

  @Override
  public void setOvrDelay(int seconds) {
    delay = seconds;
  }

  @Override
  public void setOvrDelay(int lfn, int seconds) {
    KQLOG.E("setOvrDelay for logical file NOT implemented");
  }

  @Override
  public void setTable(String new_table) {
    if (ram != null) {
      ram.setTable(new_table);
    }
    if (cachedMDB instanceof RLAAS400) {
      cachedMDB.setTable(new_table);
    }
  }

  @Override
  public void clear() {
    // The backing store is cleared before RAM.
    cachedMDB.clear();
    ram.clear();
  }

  @Override
  public boolean OQFMode() {
    return false;
  }

  @Override
  public void freeResources() {
    cachedMDB.freeResources();
    ram.freeResources();
  }

  /**
   * Takes effect on the next read or positioning call; RAM contents are kept, so cacheOn can
   * resume using them.
   */
  public void cacheOff() {
    cacheOn = false;
  }

  public void cacheOn() {
    cacheOn = true;
  }

  @Override
  public void syncPosFromIDB(IDB idb, int lfn, boolean callLevelUp) {
    KQLOG.E("syncPosFromIDB() - not implemented in CACHE!");
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";

}
