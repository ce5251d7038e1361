/*
 * Reads database-access settings from a directory obtained once when the class loads, and caches
 * each one in a static field. Most getters check a sentinel (null for strings, a negative number
 * for ints), and only then ask the directory for a fixed key path with a default, so a stored
 * value that is itself negative or null is fetched again on every call. clear() puts most caches
 * back to their sentinels. FATEnabled loads a set of audited tables from the database on first
 * use, then records each table's CHID position taken from a GenericDef; reloadFAT discards that
 * set. The statistics getters turn configured column positions into an ordered list of field
 * codes, and the sort-field getter indexes into that list.
 */
package mvx.db.dal;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import mvx.db.common.GenericDef;
import mvx.db.metadata.DatabaseMetaData;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.util.KQLOG;

public class DALProperties
{
  //db-types
  public static final int UDB400 = 0;
  /**
   * Together with UDB400, these are the codes getDBType returns for the four vendor names it
   * recognises; any other name yields 5, which matches none of them.
   */
  public static final int UDBMS = 1;
  public static final int ORACLE = 2;
  public static final int SQLSERVER = 3;
  public static int PARANOIA_MODE = 1;
  
  /**
   * Cached settings. A string cache of null or an int cache of -1 means the directory has not been
   * read yet; the matching getter fills it on first call and returns the cached value afterwards.
   */
  private static String dbVendor=null;
  private static int dbVendorInt=-1;
  private static String driverProtocol=null;
  private static String driverSubProtocol=null;
  private static String user=null;
  private static String pwd=null;
  private static String stdDriver=null;
  private static String driverType=null;
  private static String source=null;
  private static int traceLevel=-1;
  private static int driverLogLevel=-1;
  private static int driverTraceLevel=-1;
  private static int paranoiaMode=-1;
  private static int selectDefault=-1;
  private static int updateDefault=-1;
  private static int extendedDefault=-1;
  /**
   * Filled by getKeyOrder: slot i holds the rank, 1 to 4, of the field group configured for
   * position i.
   */
  private static int[] keyOrder=null;
  private static int posFieldsOrder=-1;
  private static int maxNrOfConnections=-1;
  private static int maxNrOfConnections_concurrent=-1;
  private static int maxNrOfPrepStats=-1;
  private static int bytesPerChar=-1;
  private static int charUpperLimit=-1;
  private static int charVarUpperLimit=-1;
  private static String runtimeTableSpace=null;
  private static String temporaryTableSpace=null;
  private static int runtimeTablePctFree=-1;
  private static int runtimeIndexPctFree=-1;
  private static int oqfRowSetSize=-1;
  private static int splitPositionKeyQuery=-1;
  private static String defaultSchema=null;
  private static int maxNrOfKeys=-1;
  private static int preHint=-1;
  private static int postHint=-1;
  private static int postHintForUpdate400=-1;
  private static String keyBuilderConfig=null;
  private static String queryBuilderConfig=null;
  
  /**
   * Statistics settings; statFields holds field codes in configured column order, and
   * statSortField is one of those codes, not a column position.
   */
  private static int dalStat=-1;
  private static ArrayList statFields=null;
  private static int statSortField=-1;
  private static int statSortOrder=-1;
  private static String statFileName=null;
  private static String statLogPath=null;

  /**
   * fatEnabled becomes 0 either from configuration or after a failed metadata read in FATEnabled,
   * and a 0 makes every later FATEnabled call return -1 at once.
   */
  private static String fatSchema=null;
  private static int fatEnabled=-1;
  private static int waitQueueMaxWaitTime=-1;

  /**
   * Pool lookup settings; like the other int caches they stay at -1 until their getter first reads
   * them.
   */
  private static int sessionLookupSize=-1;
  private static int sessionLookupPartitions=-1;
  private static int queryKeyLookupSize=-1;
  private static int queryKeyLookupPartitions=-1;
  private static int sessionNameLookupSize=-1;
  private static int sessionNameLookupPartitions=-1;
  private static String poolLookupAlgorithm=null;
    
  /**
   * Each p_ array is the key path handed to the directory for one setting, outermost level first;
   * changing an element changes which stored value is read.
   */
  private static final String[] p_dbVendor = {"db", "con", "dbtype"};
  private static final String[] p_driverProt = {"db", "con", "protocol"};
  private static final String[] p_driverSubProt = {"db", "con", "subprotocol"};
  private static final String[] p_user = {"db", "con", "user"};
  private static final String[] p_pwd = {"db", "con", "password"};
  private static final String[] p_driverType = {"db", "con", "drivertype"};
  private static final String[] p_stdDriverName = {"db", "con", "drivername"};
  private static final String[] p_source = {"db", "con", "source"};
  private static final String[] p_traceLevel = {"db", "con", "dbstracelevel"};
  private static final String[] p_driverLog = {"db", "con", "loglevel"};
  private static final String[] p_driverTrace = {"db", "con", "tracelevel"};
  private static final String[] p_paranoiaMode = {"dal", "driver", "paranoia"};
  private static final String[] p_DALStat = {"dal", "stat"};
  private static final String[] p_statFileName = {"dal", "stat", "fileName"};
  private static final String[] p_statLogPath = {"runtime", "log", "path"};
  private static final String[] p_statSortField = {"dal", "stat", "sortField"};
  private static final String[] p_statSortOrder = {"dal", "stat", "sortOrder"};  
  private static final String[] p_statFieldQuery = {"dal", "stat", "field", "query"};
  private static final String[] p_statFieldQueryKey = {"dal", "stat", "field", "queryKey"};
  private static final String[] p_statFieldTableName = {"dal", "stat", "field", "tableName"};
  private static final String[] p_statFieldAvgPrepTime = {"dal", "stat", "field", "avgPrepTime"};
  private static final String[] p_statFieldMaxPrepTime = {"dal", "stat", "field", "maxPrepTime"};
  private static final String[] p_statFieldAvgPrepCPUTime = {"dal", "stat", "field", "avgPrepCPUTime"};
  private static final String[] p_statFieldMaxPrepCPUTime = {"dal", "stat", "field", "maxPrepCPUTime"};
  private static final String[] p_statFieldPrepCount = {"dal", "stat", "field", "prepCount"};
  private static final String[] p_statFieldAvgBindTime = {"dal", "stat", "field", "avgBindTime"};
  private static final String[] p_statFieldMaxBindTime = {"dal", "stat", "field", "maxBindTime"};
  private static final String[] p_statFieldAvgBindCPUTime = {"dal", "stat", "field", "avgBindCPUTime"};
  private static final String[] p_statFieldMaxBindCPUTime = {"dal", "stat", "field", "maxBindCPUTime"};
  private static final String[] p_statFieldAvgExecTime = {"dal", "stat", "field", "avgExecTime"};
  private static final String[] p_statFieldMaxExecTime = {"dal", "stat", "field", "maxExecTime"};
  private static final String[] p_statFieldAvgExecCPUTime = {"dal", "stat", "field", "avgExecCPUTime"};
  private static final String[] p_statFieldMaxExecCPUTime = {"dal", "stat", "field", "maxExecCPUTime"};
  private static final String[] p_statFieldExecCount = {"dal", "stat", "field", "execCount"};
  private static final String[] p_statFieldAvgFetchTime = {"dal", "stat", "field", "avgFetchTime"};
  private static final String[] p_statFieldMaxFetchTime = {"dal", "stat", "field", "maxFetchTime"};
  private static final String[] p_statFieldAvgFetchCPUTime = {"dal", "stat", "field", "avgFetchCPUTime"};
  private static final String[] p_statFieldMaxFetchCPUTime = {"dal", "stat", "field", "maxFetchCPUTime"};
  private static final String[] p_statFieldAvgFetchCount = {"dal", "stat", "field", "avgFetchCount"};
  private static final String[] p_statFieldTotFetchCount = {"dal", "stat", "field", "totFetchCount"};
  private static final String[] p_statFieldAvgTotalTime = {"dal", "stat", "field", "avgTotalTime"};
  private static final String[] p_statFieldTotalTime = {"dal", "stat", "field", "totalTime"};
  private static final String[] p_statFieldAvgTotalCPUTime = {"dal", "stat", "field", "avgTotalCPUTime"};
  private static final String[] p_statFieldTotalCPUTime = {"dal", "stat", "field", "totalCPUTime"};
  private static final String[] p_statFieldAccess = {"dal", "stat", "field", "access"};
  private static final String[] p_splitPositionKeyQuery = {"db", "con", "positionQuerySplit"};
  private static final String[] p_bytesPerChar = {"boot", "db", "createtable", "bytesPerChar"};
  private static final String[] p_charUpperLimit = {"boot", "db", "createtable", "charUpperLimit"};
  private static final String[] p_charVarUpperLimit = {"boot", "db", "createtable", "charVarUpperLimit"};
  private static final String[] p_runtimeTableSpace = {"boot", "db", "createtable", "runtimeTableSpace"};
  private static final String[] p_temporaryTableSpace = {"boot", "db", "createtable", "temporaryTableSpace"};
  private static final String[] p_runtimeTablePctFree = {"boot", "db", "createtable", "runtimeTablePctFree"};
  private static final String[] p_runtimeIndexPctFree = {"boot", "db", "createtable", "runtimeIndexPctFree"};
  private static final String[] p_defaultSchema = {"db", "con", "defaultschema"};
  private static final String[] p_maxNrOfKeys = {"dal", "createtable", "maxNrOfKeys"};
  private static final String[] p_oqfRowSetSize = {"boot", "db", "oqfmaxrecsinramdb"};
  /**
   * Shared directory that every getter reads through; assigned once in the first static block.
   */
  private static IMvxDirectory mdir = null;
  private static final String[] p_selectDefaultStrat = {"dal", "config", "selectdefault"};
  private static final String[] p_updateDefaultStrat = {"dal", "config", "updatedefault"};
  private static final String[] p_extendedDefaultStrat = {"dal", "config", "extendeddefault"};
  private static final String[] p_preHint = {"dal", "query", "preHint"};
  private static final String[] p_postHint = {"dal", "query", "postHint"};
  private static final String[] p_postHintForUpdate400 = {"dal", "query", "udb400", "postHintForUpdate"};
  private static final String[] p_keyBuilderConfig = {"dal", "config", "keyBuilderConfig"};
  private static final String[] p_queryBuilderConfig = {"dal", "config", "queryBuilderConfig"};

  private static final String[] p_keyFieldsIndex = {"dal", "query", "keyfields"};
  private static final String[] p_posFieldsIndex = {"dal", "query", "posfields"};
  private static final String[] p_scanFieldsIndex = {"dal", "query", "scanfields"};
  private static final String[] p_selectomitIndex = {"dal", "query", "selectomit"};
  private static final String[] p_posFieldsOrder = {"dal", "query", "posfieldsorder"};

  private static final String[] p_fatEnabled = {"tools", "fat", "enabled"};
  private static final String[] p_fatSchema = {"tools", "fat", "schema"};

  private static final String[] p_maxNrOfConnections = {"boot", "db", "conpool", "maxcon"};
  private static final String[] p_maxNrOfConnections_concurrent = {"boot", "db", "conpool", "maxcon_concurrent"};
  private static final String[] p_maxNrOfPrepStats = {"db", "con", "pspercon"};
  private static final String[] p_waitQueueMaxWaitTime = {"dal", "pool", "waitQueue", "maxWaitTime"};
  private static final String[] p_lookupAlgorithm = {"dal", "pool", "lookup", "algorithm"}; 
  private static final String[] p_sessionLookupPartitions = {"dal", "pool", "sessionID", "partitions"}; 
  private static final String[] p_sessionLookupSize = {"dal", "pool", "sessionID", "initialsize"}; 
  private static final String[] p_queryKeyLookupPartitions = {"dal", "pool", "queryKey", "partitions"}; 
  private static final String[] p_queryKeyLookupSize = {"dal", "pool", "queryKey", "initialSize"}; 
  private static final String[] p_sessionNameLookupPartitions = {"dal", "pool", "sessionName", "partitions"}; 
  private static final String[] p_sessionNameLookupSize = {"dal", "pool", "sessionName", "initialSize"}; 
  
  static
  {
    // Runs at class load before any getter can run, so mdir is set by the time a getter reads it;
    // an exception here fails class initialisation and leaves the class unusable.
    mdir=MvxDirectoryProvider.getDirectory(0);
  }
  
  /**
   * Maps the configured vendor name to a numeric code and caches it in dbVendorInt. The comparison
   * is exact and case-sensitive, so "oracle" maps to 5, not ORACLE. It also overwrites dbVendor,
   * so a later getDBVendor returns the same name without a second read.
   */
  public static int getDBType()
  {
    if(dbVendorInt<0)
    {
      // Reads the name even if getDBVendor already cached it; the default "UDB400" gives code 0
      // when nothing is configured.
      dbVendor=mdir.getParameterString(p_dbVendor,"UDB400");
      if(dbVendor.equals("UDB400"))
      {
        dbVendorInt = DALProperties.UDB400;
      }
      else if(dbVendor.equals("UDBMS"))
      {
        dbVendorInt = DALProperties.UDBMS;
      }
      else if(dbVendor.equals("ORACLE"))
      {
        dbVendorInt = DALProperties.ORACLE;
      }
      else if(dbVendor.equals("SQLSERVER"))
      {
        dbVendorInt = DALProperties.SQLSERVER;
      }
      else{
        // Any unrecognised name lands here, including a lower-case spelling of a known one; 5 is
        // not negative, so the lookup is not repeated.
        dbVendorInt = 5; // "no-vendor";
      }
    }
    
    return(dbVendorInt);
  }
  
  /**
   * Shares dbVendor with getDBType; whichever runs first fills it.
   */
  public static String getDBVendor()
  {
    if(dbVendor==null)
    {
      dbVendor=mdir.getParameterString(p_dbVendor,"UDB400");
    }
    return(dbVendor);
  }
  
  public static String getDriverProtocol()
  {
    if(driverProtocol==null)
    {
      driverProtocol=mdir.getParameterString(p_driverProt,"JDBC");
    }
    return(driverProtocol);
  }
  
  public static String getDriverSubProtocol()
  {
    if(driverSubProtocol==null)
    {
      driverSubProtocol=mdir.getParameterString(p_driverSubProt,"ODBC");
    }
    return(driverSubProtocol);
  }
  
  /**
   * An empty-string default is cached like any other value; only null triggers a reread, so
   * getUser and getPwd read the directory once.
   */
  public static String getUser()
  {
    if(user==null)
    {
      user=mdir.getParameterString(p_user,"");
    }
    return(user);
  }
  
  public static String getPwd()
  {
    if(pwd==null)
    {
      pwd=mdir.getParameterString(p_pwd,"");
    }
    return(pwd);
  }
    
  public static String getSource()
  {
    if(source==null)
    {
      source=mdir.getParameterString(p_source,"MVXIDS");
    }
    return(source);
  }

  public static int getParanoia()
  {
    if(paranoiaMode<0)
    {
      paranoiaMode=mdir.getParameterInt("DAL",p_paranoiaMode,0);
    }
    return(paranoiaMode);
  }
  
  public static int getDALStatistics()
  {
    if(dalStat<0)
    {
      dalStat = mdir.getParameterInt("DAL", p_DALStat, 0);
    }
    return(dalStat);
  }

  /**
   * Upper-cases the configured driver type so it can be compared against upper-case constants
   * however it was entered; the default "CLI" is already upper case.
   */
  public static String getDriverType()
  {
    if(driverType==null)
    {
      driverType=mdir.getParameterString(p_driverType,"CLI");
      // Guards toUpperCase against a null result from the directory.
      if(driverType!=null)
        driverType = driverType.toUpperCase();
    }
    return(driverType);
  }

  public static String getStdJDBCDriver()
  {
    if(stdDriver==null)
    {
      stdDriver=mdir.getParameterString(p_stdDriverName,"com.ms.jdbc.odbc.JdbcOdbcDriver");
    }
    return(stdDriver);
  }

  public static int getDALTraceLevel()
  {
    if(traceLevel<0)
    {
      traceLevel=mdir.getParameterInt("DAL",p_traceLevel,0);
    }
    return(traceLevel);
  }

  public static int getDriverTraceLevel()
  {
    if(driverTraceLevel<0)
    {
      driverTraceLevel=mdir.getParameterInt(p_driverTrace,0);
    }
    return(driverTraceLevel);
  }

  public static int getDriverLogLevel()
  {
    if(driverLogLevel<0)
    {
      driverLogLevel=mdir.getParameterInt(p_driverLog,0);
    }
    return(driverLogLevel);
  }
  
  public static int getSelectDefaultStrat()
  {
    if(selectDefault<0)
    {
      selectDefault=mdir.getParameterInt("DAL", p_selectDefaultStrat, 1);
    }
    return(selectDefault);
  }

  public static int getUpdatDefaultStrat()
  {
    if(updateDefault<0)
    {
      updateDefault=mdir.getParameterInt("DAL", p_updateDefaultStrat, 1);
    }
    return(updateDefault);
  }

  public static int getExtendedDefaultStrat()
  {
    if(extendedDefault<0)
    {
      extendedDefault=mdir.getParameterInt("DAL", p_extendedDefaultStrat, 1);
    }
    return(extendedDefault);
  }

  /**
   * Builds a rank table for four query field groups. The directory gives each group a position
   * from 0 to 3 (defaults key=0, pos=1, scan=2, selectomit=3), and the rank 1 to 4 is stored at
   * that position. So the defaults give {1,2,3,4}, and keyfields=2 with scanfields=0 gives
   * {3,2,1,4}.
   */
  public static int[] getKeyOrder()
  {
    if(keyOrder==null)
    {
      keyOrder = new int[4];
      int key=mdir.getParameterInt("DAL", p_keyFieldsIndex, 0);
      int pos=mdir.getParameterInt("DAL", p_posFieldsIndex, 1);
      int scan=mdir.getParameterInt("DAL", p_scanFieldsIndex, 2);
      int so=mdir.getParameterInt("DAL", p_selectomitIndex, 3);
      // Positions must lie in 0..3 or these writes throw ArrayIndexOutOfBoundsException. Two
      // groups given the same position overwrite each other, the later write wins, and another
      // slot stays 0.
      keyOrder[key]=1;
      keyOrder[pos]=2;
      keyOrder[scan]=3;
      keyOrder[so]=4;
    }
    // Returns the cached array itself, so a caller that writes into it changes the order for every
    // later caller.
    return(keyOrder);
  }

  public static int getPosFieldsOrder()
  {
    if(posFieldsOrder<0)
    {
      posFieldsOrder=mdir.getParameterInt("DAL", p_posFieldsOrder, 123);
    }
    return(posFieldsOrder);
  }

  public static int getMaxNrOfConnections()
  {
    if(maxNrOfConnections<0)
    {
      maxNrOfConnections=mdir.getParameterInt(p_maxNrOfConnections,50);
    }
    return(maxNrOfConnections);
  }

  public static int getMaxNrOfConnections_concurrent()
  {
    if(maxNrOfConnections_concurrent<0)
    {
      maxNrOfConnections_concurrent=mdir.getParameterInt(p_maxNrOfConnections_concurrent,10);
    }
    return(maxNrOfConnections_concurrent);
  }  
    
  public static int getWaitQueue_maxWaitTime()
  {
    if(waitQueueMaxWaitTime<0){
        waitQueueMaxWaitTime = mdir.getParameterInt("DAL", p_waitQueueMaxWaitTime,5000);
    }
    
    return waitQueueMaxWaitTime;
  }
  
  public static int getSessionLookupPartitions(){
      if(sessionLookupPartitions<0){
          sessionLookupPartitions = mdir.getParameterInt("DAL", p_sessionLookupPartitions,5);
      }
      return sessionLookupPartitions;
  }
  
  public static int getSessionLookupSize(){
      if(sessionLookupSize<0){
          sessionLookupSize = mdir.getParameterInt("DAL", p_sessionLookupSize,30);
      }
      return sessionLookupSize;
  }
  
  public static int getQueryKeyLookupSize(){
      if(queryKeyLookupSize<0){
          queryKeyLookupSize = mdir.getParameterInt("DAL", p_queryKeyLookupSize,300);
      }
      return queryKeyLookupSize;
  }

  public static int getQueryKeyLookupPartitions(){
      if(queryKeyLookupPartitions<0){
          queryKeyLookupPartitions = mdir.getParameterInt("DAL", p_queryKeyLookupPartitions,5);
      }
      return queryKeyLookupPartitions;
  }
  
  public static int getSessionNameLookupSize(){
      if(sessionNameLookupSize<0){
          sessionNameLookupSize = mdir.getParameterInt("DAL", p_sessionNameLookupSize,300);
      }
      
      return sessionNameLookupSize;
  }
  
  public static int getSessionNameLookupPartitions(){
      if(sessionNameLookupPartitions<0){
          sessionNameLookupPartitions = mdir.getParameterInt("DAL", p_sessionNameLookupPartitions,5);
      }
      
      return sessionNameLookupPartitions;
  }
  
  public static String getLookupAlgorithm(){
      if(poolLookupAlgorithm==null){
       poolLookupAlgorithm = mdir.getParameterString("DAL", p_lookupAlgorithm,"123");   
      }
      
      return poolLookupAlgorithm;
  }
  
  public static int getMaxNrOfPrepStats()
  {
    if(maxNrOfPrepStats<0)
    {
      maxNrOfPrepStats=mdir.getParameterInt(p_maxNrOfPrepStats,50);
    }
    return(maxNrOfPrepStats);
  }

  public static int getBytesPerChar()
  {
    if(bytesPerChar<0)
    {
      bytesPerChar=mdir.getParameterInt(p_bytesPerChar,1);
    }
    return(bytesPerChar);
  }

  public static int getCharUpperLimit()
  {
    if(charUpperLimit<0)
    {
      charUpperLimit=mdir.getParameterInt(p_charUpperLimit,20);
    }
    return(charUpperLimit);
  }

  public static int getCharVarUpperLimit()
  {
    if(charVarUpperLimit<0)
    {
      charVarUpperLimit=mdir.getParameterInt(p_charVarUpperLimit,8000);
    }
    return(charVarUpperLimit);
  }

  /**
   * No default here: when the setting is absent the result is null, and the directory is asked
   * again on every call.
   */
  public static String getRuntimeTableSpace()
  {
    if(runtimeTableSpace==null)
    {
      runtimeTableSpace=mdir.getParameterString(p_runtimeTableSpace,null);
    }
    return(runtimeTableSpace);
  }

  /**
   * Same as getRuntimeTableSpace: null when unset, and reread on each call while it stays null.
   */
  public static String getTemporaryTableSpace()
  {
    if(temporaryTableSpace==null)
    {
      temporaryTableSpace=mdir.getParameterString(p_temporaryTableSpace,null);
    }
    return(temporaryTableSpace);
  }

  public static int getRuntimeTablePctFree()
  {
    if(runtimeTablePctFree<0)
    {
      runtimeTablePctFree=mdir.getParameterInt(p_runtimeTablePctFree,10);
    }
    return(runtimeTablePctFree);
  }

  public static int getRuntimeIndexPctFree()
  {
    if(runtimeIndexPctFree<0)
    {
      runtimeIndexPctFree=mdir.getParameterInt(p_runtimeIndexPctFree,10);
    }
    return(runtimeIndexPctFree);
  }

  public static int getOQFRowSetSize()
  {
    if(oqfRowSetSize<0)
    {
      oqfRowSetSize=mdir.getParameterInt(p_oqfRowSetSize,1000);
    }
    return(oqfRowSetSize);
  }

  /**
   * True only when positionQuerySplit is configured as 1 and the key-builder config, upper-cased
   * by getKeyBuilderConfig, is exactly "STD"; any other builder setting disables splitting even
   * when positionQuerySplit is 1.
   */
  public static boolean splitPositionKeyQuery()
  {
    if(splitPositionKeyQuery<0)
    {
      splitPositionKeyQuery=mdir.getParameterInt(p_splitPositionKeyQuery,0);
    }
    // Called only to fill keyBuilderConfig, which the return line then reads directly.
    if(keyBuilderConfig==null)
      getKeyBuilderConfig();
    return(splitPositionKeyQuery==1 && keyBuilderConfig.equals("STD"));
  }

  /**
   * Turns a 0/1 setting into a boolean; only the exact value 1 means true, so 2 counts as false.
   * Defaults to on, as postHintQuery does.
   */
  public static boolean preHintQuery()
  {
    if(preHint<0)
    {
      preHint=mdir.getParameterInt("DAL", p_preHint, 1);
    }   
    return(preHint==1);
  }

  public static boolean postHintQuery()
  {
    if(postHint<0)
    {
      postHint=mdir.getParameterInt("DAL", p_postHint, 1);
    }
    return(postHint==1);
  }

  /**
   * Off by default; as with the other hint getters, only a configured 1 turns it on.
   */
  public static boolean postHintForUpdateUDB400()
  {
    if(postHintForUpdate400<0)
    {
      postHintForUpdate400=mdir.getParameterInt("DAL", p_postHintForUpdate400, 0);
    }
    return(postHintForUpdate400==1);
  }

  public static String getDefaultSchema()
  {
    if(defaultSchema==null)
    {
      defaultSchema=mdir.getParameterString(p_defaultSchema,"MVXJDTA");
    }
    return(defaultSchema);
  }

  public static int getMaxNrOfKeys()
  {
    if(maxNrOfKeys<0)
    {
      maxNrOfKeys=mdir.getParameterInt("DAL",p_maxNrOfKeys,16);
    }
    return(maxNrOfKeys);
  }

  /**
   * Upper-cased once on first read, so callers such as splitPositionKeyQuery can compare against
   * "STD" exactly.
   */
  public static String getKeyBuilderConfig()
  {
    if(keyBuilderConfig==null)
    {
      keyBuilderConfig=mdir.getParameterString("DAL", p_keyBuilderConfig, "STD");
      if(keyBuilderConfig!=null)
        keyBuilderConfig = keyBuilderConfig.toUpperCase();
    }
    return(keyBuilderConfig);
  }

  /**
   * Same normalisation as getKeyBuilderConfig, for the query-builder setting.
   */
  public static String getQueryBuilderConfig()
  {
    if(queryBuilderConfig==null)
    {
      queryBuilderConfig=mdir.getParameterString("DAL", p_queryBuilderConfig, "STD");
      if(queryBuilderConfig!=null)
        queryBuilderConfig = queryBuilderConfig.toUpperCase();
    }
    return(queryBuilderConfig);
  }

  /**
   * A one-element array used both as the monitor guarding fatTables and as the loaded flag in slot
   * 0 (0 not loaded, 1 loaded); because it is final, every thread locks the same object.
   */
  private final static int[] fatMetaSync={0};
  /**
   * Maps "SCHEMA.TABLE" in upper case to a one-element int array holding the CHID index, or -1
   * while it is not yet resolved.
   */
  private final static HashMap fatTables = new HashMap();

	/**
	 * Drops the loaded FAT table list under the same lock FATEnabled uses, so the next FATEnabled
	 * call reads AUDFIL again. It leaves fatEnabled untouched, so after a configured 0 or a failed
	 * load it changes nothing until clear() resets fatEnabled.
	 */
	public static void reloadFAT(){
		synchronized(fatMetaSync){
			fatTables.clear();
			fatMetaSync[0] = 0;
		}
	}
	
  /**
   * Returns the CHID field index for a table under FAT, or -1 when FAT is off, the table is not
   * listed, or the record definition has no CHID. The first call after startup or reloadFAT reads
   * the table list from the database. Later calls answer from fatTables and store each table's
   * index on first use.
   */
  public static int FATEnabled(String schemaTable, GenericDef def)
  {
    // Read outside the lock; it moves from -1 to the configured value here, and only the failure
    // path below changes it afterwards.
    if(fatEnabled<0)
    {
      fatEnabled=mdir.getParameterInt(p_fatEnabled,0);
    }
    if(fatEnabled==0)
      return(-1);

    // Holding the lock over the whole load stops a second caller from seeing a half-filled map or
    // running the query twice.
    synchronized(fatMetaSync)
    {
			//Load FAT metadata if it's not already loaded
      if(fatMetaSync[0]==0)
      {
        DatabaseMetaData dbm = DatabaseMetaData.getInstance();
        DatabaseMetaData.PooledCon con=dbm.getConnection();
        try
        {
          Statement stmt=con.con.createStatement();
          // Selects schema and table for each AUDFIL row whose ACTE is non-zero, in the schema
          // named by getFATSchema.
          ResultSet rs=stmt.executeQuery("select SLIB,SFIL from "+getFATSchema()+".AUDFIL where ACTE<>0");
          while(rs.next())
          {
            // Trimmed and upper-cased so the key does not depend on padding or case in the stored
            // columns. The schemaTable argument must use the same upper-case "SCHEMA.TABLE" form,
            // since the HashMap lookup is exact.
            String schema=rs.getString(1).trim().toUpperCase();
            String table=rs.getString(2).trim().toUpperCase();
            // CJBCTL is never registered, so FATEnabled returns -1 for it in any schema.
            if(table.equals("CJBCTL"))
              continue;
            // Each table starts at -1, meaning no GenericDef has been asked for its CHID position
            // yet.
            fatTables.put(schema+"."+table,new int[]{-1});
          }
        }
        catch(SQLException e)
        {
          KQLOG.E("DALProperties: FAT disabled, unable to read FAT metadata from "+getFATSchema()+".AUDFIL: "+e);
          // Setting fatEnabled to 0 makes every later call return -1 at the first check without
          // retrying the query. The loaded flag stays 0, and any rows already put remain in
          // fatTables.
          fatEnabled=0;
          return(-1);
        }
        finally
        {
          // Runs on the normal path and on the early return in the catch block, so the pooled
          // connection goes back to DatabaseMetaData either way.
          dbm.releaseConnection(con);
        }
        // Set only after the loop completes, so a failed read never marks the list as loaded.
        fatMetaSync[0]=1;
      }

			// Example: with "LIB.TAB" listed and def reporting CHID at index 7, the first call
			// stores 7 in the entry and returns it, and later calls return 7 without asking def.
			int[] val=(int[])fatTables.get(schemaTable);
      if(val==null)
      {
        //No FAT for the table
        return(-1);
      }
      else
      {
        //FAT for the table, determine location of CHID
        if(val[0]==-1)
        {
          int chidIndex=def.getCHIDIndex();
          // A negative index means this record layout has no CHID, so the entry is removed and the
          // table falls into the not-listed branch from then on.
          if(chidIndex<0)
          {
            //Record is not FAT:ed, no need to recheck
            fatTables.remove(schemaTable);
            return(-1);
          }
          else
          {
            val[0]=chidIndex;
            return(chidIndex);
          }
        }
        else
        {
          // Returned without consulting def, so the index taken from the first caller's definition
          // is used for every later call on the same table.
          return(val[0]);
        }
      }
    }
  }

  public static String getFATSchema()
  {
    if(fatSchema==null)
    {
      // Also used to qualify AUDFIL in the FAT metadata query and its error message.
      fatSchema=mdir.getParameterString(p_fatSchema,"FAT");
    }
    return(fatSchema);
  }

  public static String getStatFileName(){
    if(statFileName==null)
    {
      statFileName=mdir.getParameterString("DAL",p_statFileName,"dalstat");
    }
    return statFileName;
  }
  
  public static String getStatLogPath(){
    if(statLogPath==null)
    {
      statLogPath=mdir.getParameterString("MOVEX",p_statLogPath,".");
    }
    return statLogPath;
  }
  
  /**
   * Inverts the setting: a configured 1, the default, is stored and returned as 0, and any other
   * value as 1. The result is never negative, so the directory is read once until clear().
   */
  public static int getStatSortOrder(){
  	if(statSortOrder<0)
  	{
  		int tmp = mdir.getParameterInt("DAL",p_statSortOrder,1);
  		if(tmp==1)	
  			statSortOrder = 0;
  		else
  			statSortOrder = 1;
  	}
  	return statSortOrder;
  }
   
  /**
   * Turns the configured sort column position into the field code at that index of getStatFields.
   * Example: with statFields [0, 1, 11] and sortField 2, the result is 11.
   */
  public static int getStatSortField(){
  	if(statSortField<0)
  	{
  		// Ensures statFields exists before it is indexed below.
  		if(statFields==null)
  			getStatFields();
  		
  		int tmp = mdir.getParameterInt("DAL",p_statSortField,0);

      // An out-of-range position leaves statSortField at -1, so the method returns -1 and tries
      // again on the next call.
      if(tmp >= 0 && tmp < statFields.size()) {
        Object o = statFields.get(tmp);
        if(o != null) {
          Integer val = (Integer)o;
          statSortField = val.intValue();  
        } else {
          statSortField = -1;
        }
      } 
  	}
  	return statSortField;
  }
	  
  /**
   * Builds, once, the list of statistics field codes in the order their columns are configured.
   * Each dal/stat/field setting gives a column position; settings left at the default -1 are
   * skipped. The code paired with each setting is what goes into the list, so query=0, tableName=1
   * and avgExecTime=2 give the codes 0, 1 and 11 in that order.
   */
  public static ArrayList getStatFields(){
  	if(statFields==null)
  	{
  		statFields = new ArrayList();
      // Keyed by configured position, so two settings with the same position collide and the one
      // put later in this method replaces the earlier one.
      HashMap map = new HashMap();
      int tmp = mdir.getParameterInt("DAL",p_statFieldQuery,-1);
      if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(0));
      tmp = mdir.getParameterInt("DAL",p_statFieldQueryKey,-1);
      if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(27));      
  		tmp = mdir.getParameterInt("DAL",p_statFieldTableName,-1);  		
      if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(1));
  		tmp = mdir.getParameterInt("DAL",p_statFieldAvgPrepTime,-1);
      if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(2));
  		tmp = mdir.getParameterInt("DAL",p_statFieldMaxPrepTime,-1);
      if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(3));
  		tmp = mdir.getParameterInt("DAL",p_statFieldAvgPrepCPUTime,-1);
      if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(4));
  		tmp = mdir.getParameterInt("DAL",p_statFieldMaxPrepCPUTime,-1);
      if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(5));
  		tmp = mdir.getParameterInt("DAL",p_statFieldPrepCount,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(6));
  		tmp = mdir.getParameterInt("DAL",p_statFieldAvgBindTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(7));
  		tmp = mdir.getParameterInt("DAL",p_statFieldMaxBindTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(8));
  		tmp = mdir.getParameterInt("DAL",p_statFieldAvgBindCPUTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(9));
  		tmp = mdir.getParameterInt("DAL",p_statFieldMaxBindCPUTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(10));
  		tmp = mdir.getParameterInt("DAL",p_statFieldAvgExecTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(11));
  		tmp = mdir.getParameterInt("DAL",p_statFieldMaxExecTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(12));
  		tmp = mdir.getParameterInt("DAL",p_statFieldAvgExecCPUTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(13));
  		tmp = mdir.getParameterInt("DAL",p_statFieldMaxExecCPUTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(14));
      tmp = mdir.getParameterInt("DAL",p_statFieldExecCount,-1);
      if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(15));        
  		tmp = mdir.getParameterInt("DAL",p_statFieldAvgFetchTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(16));
  		tmp = mdir.getParameterInt("DAL",p_statFieldMaxFetchTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(17));
  		tmp = mdir.getParameterInt("DAL",p_statFieldAvgFetchCPUTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(18));
  		tmp = mdir.getParameterInt("DAL",p_statFieldMaxFetchCPUTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(19));
  		// The fetch-count and total-time settings are read in a different order from their codes
  		// (21 before 20, 24 before 23); this order decides the winner only when their positions
  		// collide.
  		tmp = mdir.getParameterInt("DAL",p_statFieldTotFetchCount,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(21));       
  		tmp = mdir.getParameterInt("DAL",p_statFieldAvgFetchCount,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(20));  		
  		tmp = mdir.getParameterInt("DAL",p_statFieldAvgTotalTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(22));
  		tmp = mdir.getParameterInt("DAL",p_statFieldTotalTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(24));
  		tmp = mdir.getParameterInt("DAL",p_statFieldAvgTotalCPUTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(23));
  		tmp = mdir.getParameterInt("DAL",p_statFieldTotalCPUTime,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(25));
  		
      tmp = mdir.getParameterInt("DAL",p_statFieldAccess,-1);
  		if(tmp >= 0)
        map.put(new Integer(tmp), new Integer(26));
			

  		// Insert "sorted"
  		for(Iterator it = new TreeMap(map).values().iterator(); it.hasNext(); ){
        // TreeMap iterates by ascending position, so gaps are closed up: positions 0, 4 and 9
        // become list indexes 0, 1 and 2, and getStatSortField indexes this compacted list.
        Integer val = (Integer)it.next();
        if(val != null)
          statFields.add(val);  
  		}

  	}
  	return statFields;
  }	
	/**
	 * Resets the listed caches to their not-read sentinels so the next getter call reads the
	 * directory again. Resetting fatEnabled lets FATEnabled retry after an earlier failure; the
	 * FAT table list itself is discarded only by reloadFAT.
	 */
	public static void clear()
	{
    dbVendor=null;
    driverProtocol=null;
    driverSubProtocol=null;
    user=null;
    pwd=null;
    stdDriver=null;
    driverType=null;
    source=null;
    traceLevel=-1;
    driverLogLevel=-1;
    driverTraceLevel=-1;
    paranoiaMode=-1;
    selectDefault=-1;
    updateDefault=-1;
    extendedDefault=-1;
    keyOrder=null;
    maxNrOfConnections=-1;
    maxNrOfPrepStats=-1;
    bytesPerChar=-1;
    charUpperLimit=-1;
    charVarUpperLimit=-1;
    runtimeTableSpace=null;
    runtimeTablePctFree=-1;
    runtimeIndexPctFree=-1;
    oqfRowSetSize=-1;
    splitPositionKeyQuery=-1;
    defaultSchema=null;
    maxNrOfKeys=-1;
    preHint=-1;
    postHint=-1;
    keyBuilderConfig=null;
    queryBuilderConfig=null;
  	statSortField=-1;
  	statSortOrder=-1;
  	statFileName=null;
  	statLogPath=null;
    fatSchema=null;
    fatEnabled=-1;
	}	
  /**
   * Passed to DALObjectFactory with the class name by the static block below.
   */
  public static String version="$Revision: /main/DEV_12/SP_12.4.6/6 $";
  
  static
  {
    // Static initialisers run in text order, so this registration happens after mdir has been set
    // by the first block.
    DALObjectFactory.registerClass("mvx.db.dal.DALProperties",version);
  }
}
