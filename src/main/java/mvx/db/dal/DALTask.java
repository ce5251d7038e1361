package mvx.db.dal;

import java.util.ArrayList;

import mvx.db.common.GenericDef;
import mvx.os.MvxJob;
import mvx.util.DBString;
import mvx.util.MvxRecord;

// class DALTask **********************************************************************************

/**
 * A DAL task holding a list of sub tasks.
 */
public class DALTask {

  // ***********************************************************************************************
  // E N T R I E S *********************************************************************************
  // ***********************************************************************************************

  // the condition codes:
  public final static int POS_NONE    = 0;
  public final static int POS_BEFORE  = 1;
  public final static int POS_ON      = 2;
  public final static int POS_AFTER   = 3;

  // the task group codes (first tasks range (format XX"00")):
  public final static int SELECT_GROUP     = 1;
  public final static int UPDATE_GROUP     = 2;
  public final static int SELECT_EXT_GROUP = 3;
  public final static int NO_QUERY_GROUP   = 4;
  public final static int DB_INFO_GROUP    = 5;
  public final static int DB_MODIFY_GROUP  = 6;




  // ***********************************************************************************************
  // E N T R I E S    s u b t a s k ***************************************************************
  // ***********************************************************************************************

  // the select tasks (second tasks range (format XX"00")):
  public final static int CHAIN            = 1000;
  public final static int READ             = 1001;
  public final static int READE            = 1002;
  public final static int READP            = 1003;
  public final static int REDPE            = 1004;
  public final static int READ_SCAN        = 1005;
  public final static int READE_SCAN       = 1006;
  public final static int READP_SCAN       = 1007;
  public final static int REDPE_SCAN       = 1008;
  public final static int EXISTS           = 1009;
  public final static int COLUMN_AGGREGATE = 1010;

  // the update tasks (second tasks range (format XX"00")):
  public final static int UPDAT_SELECTION = 2000;
  public final static int WRITE           = 2001;
  public final static int WRITE_CHK       = 2002;
  public final static int DELET           = 2003;
  public final static int UPDAT_USER      = 2004;

  // the select ext tasks (second tasks range (format XX"00")):
  public final static int OPEN_SQL           = 3000;
  public final static int OPEN_SQL_MVXSTRINGS= 3001;
  public final static int OQF                = 3002;
  public final static int OQF_TT             = 3003;
  public final static int OQF_RESET          = 3004;
  public final static int OQF_TT_SS          = 3005;
  public final static int FAT_CHECK          = 3006;

  // no queries (second tasks range (format XX"00")):
  public final static int COMMIT      = 4000;
  public final static int ROLLBACK    = 4001;
  public final static int END_SESSION = 4002;
  public final static int UNLOCK      = 4003;
  public final static int FETCH_OQF_TT_RECS = 4004;
  public final static int OQF_RESET_SS = 4005;

  // db info (second tasks range (format XX"00")):
  public final static int TABLE_EXISTS         = 5000;
  public final static int SCHEMA_EXISTS        = 5001;
  public final static int SCHEMATABLE_EXISTS   = 5002;
  public final static int SCHEMA_EXISTS_UDBMS  = 5003;

  // db modify (second tasks range (format XX"00")):
  public final static int CREATE_TABLE        = 6000;
  public final static int CLEAR_TABLE         = 6001;
  public final static int DELETE_TABLE        = 6002;
  public final static int COPY_TABLE          = 6003;
  public final static int DROP_LIB            = 6004;
  public final static int CREATE_LIB          = 6005;
  public final static int CREATE_INDEX        = 6006;
  public final static int DROP_INDEX          = 6007;
  public final static int CREATE_TMP_TABLE    = 6008;
  public final static int INSERT_INTO_TMP_TABLE  = 6009;
  public final static int OQF_DROP               = 6010;


  /**
   * Not final, so changing these affects every DALTask created afterwards. INIT_LENGTH_QUERY_KEY
   * sizes the query key buffer here and in setQueryKey(String).
   */
  public static int INIT_LENGTH_QUERY     = 500;
  public static int INIT_LENGTH_QUERY_KEY = 100;

  /**
   * -1 means before the first sub task.
   */
  private int              currentTaskPos = -1; // an internal pointer
  /**
   * Only indexes 0 to nrOfSubTasks - 1 of currentTaskList are live. Entries past that are spare
   * objects left by clear() for reuse, so the list size can exceed this count.
   */
  private int              nrOfSubTasks = 0;
  private byte[]           sessionID;   // the session id of the session calling task
  private String           sessionName; // the session name
  private String           transactionID;   // the transaction id of the calling session
  private int              connectionType = 0;
  private ArrayList        currentTaskList;
  private DBString         traceQuery = null; // so we can insert a query for debugging
  private DBString         queryKey = null; // so we can insert a querykey (e.g. for file access)




  // ***********************************************************************************************
  // M E T H O D S **********************************************************************************
  // ***********************************************************************************************

  /**
   * Constructor.
   */
  public DALTask() {
    currentTaskList = new ArrayList();
    queryKey = new DBString(INIT_LENGTH_QUERY_KEY);
  }




  /**
   * Sets the global task/job data.
   * 
   * @param sID the sessionID of this job/task
   * @param sName the session name
   * @param transID the transactionID of the calling session
   * @param conType the connection type
   */
  public void setGlobalData(byte[] sID, String sName, String transID, int conType) {
    // A 10 byte id is copied into a new 11 byte buffer whose last byte stays 0. Any other length
    // is stored by reference, so later changes to the caller's array show through. A null sID
    // throws NullPointerException.
    if (sID.length == 10) {
      this.sessionID = new byte[11]; // copy a 10 byte id into an 11 byte buffer
      System.arraycopy(sID, 0, this.sessionID, 0, 10);
    }
    else {
      this.sessionID = sID;
    }
    this.sessionName = sName;
    this.transactionID = transID;
    this.connectionType = conType;
  }




  /**
   * Adds a standard select sub task.
   * 
   * @param accessType the type of the operation (chain, read)
   * @param mdb the data base table name
   * @param def the table definition needed for creating the records
   * @param table the physical table name
   * @param keyVals the key values those determine the position or the pattern to be matched
   * @param posVals the position values
   * @param lf the number of the logical file
   * @param pos the position
   * @param numberRecs the number of records to read
   * @param scan the scan string
   * @param lock true if transaction lock should be taken
   * @param openRS the open resultset ID
   * @param oqfMode the OQF mode
   */
  public void addSelectSubTask(int accessType, String mdb, GenericDef def, String table,
    MvxRecord keyVals, MvxRecord posVals, int lf, int pos, int numberRecs, String scan, boolean lock,
    int openRS, int oqfMode) {

    // Each group's sub task codes start at the group number times 1000 and run up to the next
    // group's start. For example, READ 1001 / 1000 = 1 = SELECT_GROUP, so select codes are 1000 to
    // 1999.
    if ((accessType < DALTask.CHAIN) || (accessType >= DALTask.UPDAT_SELECTION)) {
      String msg = "Task " + accessType + " not in SELECT_GROUP";
      throw new DALException(msg);
    }

    DALSubTask subTask = null;
    // After clear() the list keeps its old DALSubTask objects, so an entry at index nrOfSubTasks
    // is reinitialised instead of allocating a new one. It is removed and reinserted at the same
    // index, so the list length is unchanged and later spare entries keep their positions.
    if (nrOfSubTasks<currentTaskList.size()) {
      // we have one left:
      subTask = (DALSubTask)currentTaskList.remove(nrOfSubTasks);
    }
    else {
      // create a new sub task:
      subTask = new DALSubTask(this);
    }
    subTask.initAsSelectTask(accessType, mdb, def, table, keyVals, posVals, lf, pos, numberRecs,
      scan, lock, openRS, oqfMode);
    currentTaskList.add(nrOfSubTasks, subTask);
    // The pointer is left on the new sub task so getCurrentTask() returns it right away.
    currentTaskPos = nrOfSubTasks;
    nrOfSubTasks++;
  }




  /**
   * Adds a standard update sub task.
   * 
   * @param accessType the type of the operation
   * @param mdb the table to apply the update on
   * @param def the table definition needed for creating the records
   * @param table the physical table name
   * @param lf the logical file
   * @param keyVals the keys
   * @param scan the scan string
   * @param newVals the values to write
   * @param selection the update selection
   * @param oqfMode the OQF mode
   * @param user the related user name
   */
  public void addUpdateSubTask(int accessType, String mdb, GenericDef def, String table, int lf,
    MvxRecord keyVals, String scan, MvxRecord newVals, byte[] selection, int oqfMode, 
    String user) {

    if ((accessType < DALTask.UPDAT_SELECTION) || (accessType >= DALTask.OPEN_SQL)) {
      String msg = "Task " + accessType + " not in UPDATE_GROUP";
      throw new DALException(msg);
    }

    DALSubTask subTask = null;
    if (nrOfSubTasks<currentTaskList.size()) {
      // we have one left:
      subTask = (DALSubTask)currentTaskList.remove(nrOfSubTasks);
    }
    else {
      // create a new sub task:
      subTask = new DALSubTask(this);
    }

    subTask.initAsUpdateTask(accessType, mdb, def, table, lf, keyVals, scan, newVals, selection, 
      oqfMode, user);
    currentTaskList.add(nrOfSubTasks, subTask);
    currentTaskPos = nrOfSubTasks;
    nrOfSubTasks++;

  }




  /**
   * Adds a select ext sub task.
   * 
   * @param accessType the type of the operation
   * @param mdb the data base table name
   * @param def the table definition needed for creating the records
   * @param table the physical table name
   * @param query the OpenSQL query
   * @param lf the logical file
   * @param oqfMode the OQF mode
   * @param nrRecords the nr of records to return
   */
  public void addSelectExtSubTask(int accessType, String mdb, GenericDef def, String table,
    DBString query, int lf, int oqfMode, int nrRecords) {

    if ((accessType < DALTask.OPEN_SQL) || (accessType >= DALTask.COMMIT)) {
      String msg = "Task " + accessType + " not in SELECT_EXT_GROUP";
      throw new DALException(msg);
    }

    DALSubTask subTask = null;
    if (nrOfSubTasks<currentTaskList.size()) {
      // we have one left:
      subTask = (DALSubTask)currentTaskList.remove(nrOfSubTasks);
    }
    else {
      // create a new sub task:
      subTask = new DALSubTask(this);
    }

    subTask.initAsSelectExtTask(accessType, mdb, def, table, query, lf, oqfMode, nrRecords);
    currentTaskList.add(nrOfSubTasks, subTask);
    currentTaskPos = nrOfSubTasks;
    nrOfSubTasks++;
  }



  /**
   * Adds a no query sub task.
   * 
   * @param accessType the type of the operation ...
   * @param mdb the data base table name
   * @param def the table definition needed for creating the records
   * @param table the physical table name
   * @param lf the logical file
   * @param oqfMode the OQF mode
   */
  public void addNoQuerySubTask(int accessType, String mdb, GenericDef def, String table, 
    int lf, int oqfMode) {

    if ((accessType < DALTask.COMMIT) || (accessType >= DALTask.TABLE_EXISTS)) {
      String msg = "Task " + accessType + " not in NO_QUERY_GROUP";
      throw new DALException(msg);
    }

    DALSubTask subTask = null;
    if (nrOfSubTasks<currentTaskList.size()) {
      // we have one left:
      subTask = (DALSubTask)currentTaskList.remove(nrOfSubTasks);
    }
    else {
      // create a new sub task:
      subTask = new DALSubTask(this);
    }

    subTask.initAsNoQueryTask(accessType, mdb, def, lf, oqfMode);
    currentTaskList.add(nrOfSubTasks, subTask);
    currentTaskPos = nrOfSubTasks;
    nrOfSubTasks++;
  }




  /**
   * Adds a db info sub task.
   * 
   * @param accessType the type of the operation ...
   * @param object the object (db or table) to perform the action on
   */
  public void addDBInfoSubTask(int accessType, String object) {

    if ((accessType < DALTask.TABLE_EXISTS) || (accessType >= DALTask.CREATE_TABLE)) {
      String msg = "Task " + accessType + " not in DB_INFO_GROUP";
      throw new DALException(msg);
    }

    DALSubTask subTask = null;
    if (nrOfSubTasks<currentTaskList.size()) {
      // we have one left:
      subTask = (DALSubTask)currentTaskList.remove(nrOfSubTasks);
    }
    else {
      // create a new sub task:
      subTask = new DALSubTask(this);
    }

    subTask.initAsDBInfoTask(accessType, object);
    currentTaskList.add(nrOfSubTasks, subTask);
    currentTaskPos = nrOfSubTasks;
    nrOfSubTasks++;
  }




  /**
   * Adds a db modify sub task.
   * 
   * @param accessType the type of the operation ...
   * @param mdb the name of the DDL object
   * @param def the table definition
   * @param table the object (db or table) to perform the action on
   * @param destTable the destination object (db or table)
   * @param query the query
   * @param lf the logical file
   * @param oqfMode the OQF mode
   */
  public void addDBModifySubTask(int accessType, String mdb, GenericDef def,  
    String table, String destTable, DBString query, int lf, int oqfMode) {

    // No group follows DB_MODIFY_GROUP, so its upper bound is written as 7000 rather than as a
    // constant.
    if ((accessType < DALTask.CREATE_TABLE) || (accessType >= 7000)) {
      String msg = "Task " + accessType + " not in DB_MODIFY_GROUP";
      throw new DALException(msg);
    }

    DALSubTask subTask = null;
    if (nrOfSubTasks<currentTaskList.size()) {
      // we have one left:
      subTask = (DALSubTask)currentTaskList.remove(nrOfSubTasks);
    }
    else {
      // create a new sub task:
      subTask = new DALSubTask(this);
    }

    subTask.initAsDBModifyTask(accessType, mdb, def, table, destTable, query, lf, 
      oqfMode);
    currentTaskList.add(nrOfSubTasks, subTask);
    currentTaskPos = nrOfSubTasks;
    nrOfSubTasks++;
  }




  /**
   * Clears the task. This means the stored sub tasks are overwritten.
   */
  public void clear() {
    // Only the counters are reset; the sub task objects stay in the list to be reinitialised by
    // the next add calls.
    currentTaskPos = -1;
    nrOfSubTasks = 0;
  }
  
  /**
   * The entry goes in at pos and later entries shift up, but currentTaskPos is not moved. A pos
   * above nrOfSubTasks lands among spare entries while the count still grows, so a spare object
   * would then count as live.
   */
  public void insertSubTask(int pos, DALSubTask task){
    currentTaskList.add(pos, task);
    nrOfSubTasks++;
  }

  /**
   * The object is dropped from the list rather than kept for reuse, and currentTaskPos is not
   * adjusted.
   */
  public void removeSubTask(int pos) {
    currentTaskList.remove(pos);
    nrOfSubTasks--;
  }
  
  // getters and setters:
  public int  getCurrentTaskPos() { return currentTaskPos; }
  public int  getNrOfSubTasks() { return nrOfSubTasks; }
  public byte[] getSessionID() { return sessionID; }
  public String getSessionName() { return sessionName; }
  public String getTransactionID() { return transactionID; }
  public int  getConnectionType() { return connectionType; }
  public void setConnectionType(int type) { this.connectionType = type; }
  public DBString getTraceQuery() { return traceQuery; }
  public void setTraceQuery(DBString query) { this.traceQuery = query; }
  public DBString getQueryKey() { return queryKey; }
  public void setQueryKey(DBString query) { this.queryKey = query; }
  /**
   * An existing buffer is reused by moving its append position back to 0. A new one is only
   * allocated when setQueryKey(DBString) left it null.
   */
  public void setQueryKey(String query) { 
    if (queryKey == null) {
      queryKey = new DBString(INIT_LENGTH_QUERY_KEY); 
    }
    else {
      queryKey.setAppendPos(0); // set append pos to zero
    }
    queryKey.append(query);
  }




  /**
   * Gets the next task and returns null, if this is the last task. It stops at each position ONCE.
   * 
   * @return the next task or null
   */
  public DALSubTask getNextTask() {
    // The pointer is advanced before the bounds test, so starting from -1 the first call returns
    // index 0. Once past the end, each further call keeps advancing and returns null until reset()
    // or setPointer().
    currentTaskPos++;
    if (currentTaskPos >= nrOfSubTasks) {
      return null;
    }
    else {
      return (DALSubTask)currentTaskList.get(currentTaskPos);
    }
  }




  /**
   * Gets the array last index and returns always this task.
   * 
   * @return the task (which array index = nrOfSubtasks !)
   */
  public DALSubTask getLastTask() {
    // Returns the entry at index nrOfSubTasks, the first spare entry after the live ones, not the
    // most recently added sub task (that one sits at nrOfSubTasks - 1). It throws
    // IndexOutOfBoundsException when no spare entry exists past the live ones.
    return (DALSubTask)currentTaskList.get(nrOfSubTasks);
  }




  /**
   * Gets the current task.
   * 
   * @return the current task
   */
  public DALSubTask getCurrentTask() {
    // Throws IndexOutOfBoundsException while the pointer is -1, as after clear() or reset(). It is
    // valid after an add call or a non-null getNextTask().
    return (DALSubTask)currentTaskList.get(currentTaskPos);
  }




  /**
   * Resets the pointer to -1.
   */
  public void reset() {
    currentTaskPos = -1;
  }




  /**
   * Sets the pointer to an index.
   */
  public void setPointer(int index) {
    // No bounds check is made; the next getNextTask() returns the entry at index + 1.
    currentTaskPos = index;
  }




  /**
   * For debugging purposes.
   */
  public String getDumpInfo() {
    String dump = "";
    dump += "traceQuery:'" + traceQuery + "'\n";
    dump += "queryKey:'" + queryKey + "'\n";
    if (this.sessionID != null) {
      dump += "sessionID:" + MvxJob.sidToString(this.sessionID) + "\n";
    }
    else {
      dump += "sessionID:null\n";
    }
    dump += "sessionName:" + this.sessionName + "\n";
    dump += "transactionID:" + this.transactionID + "\n";
    dump += "connectionType:" + this.connectionType + "\n";
    return dump;
  }



  /**
   * Only for test purposes.
   */
  public static void main(String[] argv) {
    // test:
    DALTask task = new DALTask();
    // The second add after clear() reinitialises the CHAIN sub task object instead of creating a
    // new one.
    task.addSelectSubTask(DALTask.CHAIN, "BPLEAD", null, "BPLEAD", null, null, 0, 0, 32, null, false,
      0, 0);
    task.clear();
    task.addSelectSubTask(DALTask.READ, "BPLEAD", null, "BPLEAD", null, null, 0, 0, 32, null, false,
      0, 0);
  }
  
  
  /**
   * Returns an empty string for any code without a case here. UPDAT_SELECTION is reported as
   * "UPDAT".
   */
  public static String getAccessByName(int access){
    switch (access) {
      case CHAIN:
        return "CHAIN";
      case READ:
        return "READ";
      case READE:
        return "READE";
      case READP:
        return "READP";
      case REDPE:
        return "REDPE";
      case READ_SCAN:
        return "READ_SCAN";
      case READE_SCAN:
        return "READE_SCAN";
      case READP_SCAN:
        return "READP_SCAN";
      case REDPE_SCAN:
        return "REDPE_SCAN";
      case EXISTS:
        return "EXISTS";
      case COLUMN_AGGREGATE:
        return "COLUMN_AGGREGATE";
      case UPDAT_SELECTION:
        return "UPDAT";
      case WRITE:
        return "WRITE";
      case WRITE_CHK:
        return "WRITE_CHK";
      case DELET:
        return "DELET";
      case UPDAT_USER:
        return "UPDAT_USER";
      case OPEN_SQL:
        return "OPEN_SQL";
      case OPEN_SQL_MVXSTRINGS:
        return "OPEN_SQL_MVXSTRINGS";
      case OQF:
        return "OQF";
      case OQF_TT:
        return "OQF_TT";
      case OQF_RESET:
        return "OQF_RESET";
      case OQF_TT_SS:
        return "OQF_TT_SS";
      case FAT_CHECK:
        return "FAT_CHECK";
      case COMMIT:
        return "COMMIT";
      case ROLLBACK:
        return "ROLLBACK";
      case END_SESSION:
        return "END_SESSION";
      case UNLOCK:
        return "UNLOCK";
      case FETCH_OQF_TT_RECS:
        return "FETCH_OQF_TT_RECS";
      case OQF_RESET_SS:
        return "OQF_RESET_SS";
      case TABLE_EXISTS:
        return "TABLE_EXISTS";
      case SCHEMA_EXISTS:
        return "SCHEMA_EXISTS";
      case SCHEMATABLE_EXISTS:
        return "SCHEMATABLE_EXISTS";
      case CREATE_TABLE:
        return "CREATE_TABLE";
      case CLEAR_TABLE:
        return "CLEAR_TABLE";  
      case DELETE_TABLE:
        return "DELETE_TABLE";
      case COPY_TABLE:
        return "COPY_TABLE";
      case DROP_LIB:
        return "DROP_LIB";
      case CREATE_LIB:
        return "CREATE_LIB";
      case CREATE_INDEX:
        return "CREATE_INDEX";
      case DROP_INDEX:
        return "DROP_INDEX";
      case CREATE_TMP_TABLE:
        return "CREATE_TMP_TABLE";
      case INSERT_INTO_TMP_TABLE:
        return "INSERT_INTO_TMP_TABLE";
      case OQF_DROP:
        return "OQF_DROP";
      default:
        return "";
    }
  }
  

  // ***********************************************************************************************
  // J a v a   f a c t o r y   s u p p o r t *******************************************************
  // ***********************************************************************************************

  /** The class version. */
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
  static {
    // Runs once when the class is loaded, registering its name and version string with the
    // factory.
    DALObjectFactory.registerClass(DALTask.class.getName(), version);
  }
    
}
