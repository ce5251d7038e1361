/*
 * Builds UDB400-specific SQL text for a DALSubTask by overriding QueryBuilder hooks: query keys,
 * select suffixes, scan-field predicates, stored-procedure wrappers, and CREATE TABLE, CREATE
 * INDEX and CREATE COLLECTION statements. The methods write into a DBString that belongs to the
 * task (its query, trace query or query key). Several of them first reset the append position to
 * 0, so earlier content is overwritten rather than extended. storedProcPreWrapper and
 * storedProcPostWrapper wrap the select text. The first opens a create procedure whose parameters
 * follow the configured key order and declares cursor curSel, and the second opens that cursor and
 * ends the body.
 */
package mvx.db.dal.udb400;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.QueryBuilder;
import mvx.util.DBString;

public class QueryBuilderUDB400 extends QueryBuilder {

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";

    static {
        DALObjectFactory.registerClass("mvx.db.dal.udb400.QueryBuilderUDB400"
                                ,version);
    }

    public QueryBuilderUDB400() {
    }


    // QTEMP.<MDB><LF>_<ACCESSTYPE>
    protected void createOQFQueryKey(DALSubTask task) {
        DBString queryKey = task.getQueryKey();
        // Rewrites the key from the start. For example, OQF mode 1, MDB M, LF 3 and access type 5
        // give "QTEMP.M3_5"; with OQF mode 0 the key is "M3_5".
        queryKey.setAppendPos(0);
        if (task.getOQFMode() > 0)
          queryKey.append("QTEMP.");
        queryKey.append(task.getMDB());
        queryKey.append(task.getLF());
        queryKey.append("_" + task.getAccessType());
    }

    protected void appendSelectEnd(DALSubTask task, DBString query) {
        GenericDef def = task.getDef();
        int lf = task.getLF();
        // A suffix is added only when this property is on; otherwise the select ends as it is.
        if (DALProperties.postHintForUpdateUDB400()) {
          // Join files and files without a usable non-key field are read with 'WITH NC'
          if (def.isJoinFile(lf)
              || (def.getNonKeyField() == null)
              || (def.getNonKeyField().equals("null"))) {
            query.append(" FOR READ ONLY WITH NC ");
          } else {
            query.append(" FOR UPDATE OF ");
            query.append(def.getNonKeyField());
          }
        }
    }


    protected void appendPostHint(DALSubTask task, DBString query) {
        // Appended for every subtask; no task state is read.
        query.append(" OPTIMIZE FOR 1 ROWS");
    }
// UDB
// BETWEEN  <field> BETWEEN <val1> AND <val2>
// IN       <field> IN (<val1>,<val2>,<val3>...<valN>)
// LIKE     TRIM(<field>) LIKE <val>
    public void appendScanField(int startIndex,int subKeyIndex,int scanField,char scanOp,DALSubTask task,DBString query) {
        GenericDef def = task.getDef();
        switch (scanOp) {
            case '2':
            case '0':
            case '1':
            case '3':
            case '4':
            case '5':
            case '6':
            case 'H':
            case 'I':
                      if (scanOp == '2') {
                        query.append("TRIM(");
                      }
                      if (task.isMOPAccess()) {
                        int rf = task.getCurrentRF();
                        query.append(def.getnRFFieldName(scanField,rf));
                      }
                      else {
                        appendFieldName(scanField,task,query);
                      }
                      if (scanOp == '2') {
                        query.append(')');
                      }
                      break;
            case 'C':
            case 'A':
            case 'B':
            case 'D':
            case 'E':
            case 'F':
            case 'G':
                      if (scanOp == 'C') {
                        query.append("TRIM(");
                      }
                      query.append("UPPER(");
                      if (task.isMOPAccess()) {
                        int rf = task.getCurrentRF();
                        query.append(def.getnRFFieldName(scanField,rf));
                      }
                      else {
                        appendFieldName(scanField,task,query);
                      }
                      query.append(')');
                      if (scanOp == 'C') {
                        query.append(')');
                      }
                      break;
        }
        // Each letter operator shares its comparison with a digit operator. For example, both 'D'
        // and '3' give '>'; the letter form only adds the UPPER wrapping above.
        switch (scanOp) {
            case '0':
            case 'A':
              query.append('=');
              break;
            case '1':
            case 'B':
              query.append("<>");
              break;
            case '2':
            case 'C':
              query.append(" LIKE ");
              break;
            case '3':
            case 'D':
              query.append('>');
              break;
            case '4':
            case 'E':
              query.append(">=");
              break;
            case '5':
            case 'F':
              query.append('<');
              break;
            case '6':
            case 'G':
              query.append("<=");
              break;
            case 'H':
              query.append(" BETWEEN ");
              break;
            case 'I':
              query.append(" IN (");
              break;
        }
        String[][] scanVals = task.getScanVals();
        // Values come from row subKeyIndex of the scan values. With H, two values give "f BETWEEN
        // v1 AND v2"; with I, three values give "f IN (v1,v2,v3)".
        for (int i=0;i < scanVals[subKeyIndex].length;i++) {
          if (i != 0) {
            switch (scanOp) {
              case 'H':
                 query.append(" AND ");
                 break;
              default:
                 query.append(',');
                 break;
            }  // end: switch
          }    // end: i != 0
          // 3 = scan key type
          appendField(startIndex,subKeyIndex,i,3,task,query);
        }      // end: for(i=0...
        // Only IN opened a parenthesis, so only IN closes one here.
        switch (scanOp) {
          case 'I':
            query.append(')');
            break;
        }
    }


    protected void storedProcPreWrapper(int nrOfParams,DALSubTask task,DBString query ) {
          query.append("create procedure ");
          // Fills the task's query key, which then serves as the procedure name.
          createQueryKey(task);
          query.append(task.getQueryKey().toString() + "(");
          int[] subKeyOrder = DALProperties.getKeyOrder();
          // Parameter numbering starts at 1. Each subkey returns how many parameters it appended,
          // so the next subkey continues from there.
          int  currentStartIndex = 1;
          for (int i=0;i<subKeyOrder.length;i++) {
            currentStartIndex += appendStoredProcSubKey(currentStartIndex,task,subKeyOrder[i],query);
          }
          // Moves the append position back one, so the comma after the last parameter is
          // overwritten by ") result sets...".
          query.setAppendPos(query.getAppendPos()-1);    // remove last ","
          query.append(") result sets 1 language sql");
          query.append(" begin ");
          query.append(" declare curSel cursor with return for ");
    }


  protected void storedProcPostWrapper(DBString query ) {
        query.append(" ; open curSel; end");
  }


    // subKey: 1 = key, 2 = position, 3 = scan, 4 = sort
    protected int appendStoredProcSubKey(int startIndex,DALSubTask task,int subKey,DBString query) {
      int[] scanFields = task.getScanFields();
      // Key parameters are added only when key values exist. Position parameters are added only
      // when there are more position values than key values. Scan parameters are added only when
      // scan fields exist. Sort (4) and any other subkey add none and return 0.
      switch (subKey) {
        case 1:
          if (task.getNrOfKeyVals() != 0)
            return appendStoredProcKey(startIndex,task,query);
          break;
        case 2:
          if (task.getNrOfPosVals() > task.getNrOfKeyVals())
            return appendStoredProcPos(startIndex,task,query);
          break;
        case 3:
          if (scanFields != null && scanFields.length != 0)
            return appendStoredProcScan(startIndex,task,query);
          break;
        case 4:
          break;
      }
      return 0;
    }

    protected String getInParamString() {
         return " in ";
    }


//////////////////////////////////////////////////////////////
/////////////// CREATE TABLE /////////////////////////////////
  protected void createTableQuery(DALSubTask task) {
    boolean nullAllowed = task.isNullAllowed();
    DBString query = null;
    // Trace tasks are built into the trace query, so the task's normal query is left untouched.
    if (task.isTrace())
      query = task.getTraceQuery();
    else
      query =  task.getQuery();
    query.setAppendPos(0);
    GenericDef def = task.getDef();
    int lf = task.getLF();
    int BYTES_PER_CHAR = DALProperties.getBytesPerChar();
    // Only 1 or 2 bytes per character are accepted; any other value throws before column
    // definitions are appended.
    if ( (BYTES_PER_CHAR > 2)  ||
         (BYTES_PER_CHAR < 1)
       ) {
       String msg = "Invalid property value:boot.db.createtable.bytesPerChar=" +
                     BYTES_PER_CHAR + ", only values between 1-2 are valid";
       throw new RuntimeException(msg);
    }
    int nrOfFields = def.getNrOfFields(lf);
    query.setAppendPos(0);
    query.append("CREATE TABLE ");

    // For access type 6000, a table name without a '.' gets the default schema: "T" becomes
    // "<defaultSchema>.T". A name that already has a dot is used unchanged.
    if ( task.getAccessType() == 6000) {
       // add default schema name if query table
       // do not contain a schema prefix
       if (task.getTable().indexOf(".") < 0) {
          query.append(DALProperties.getDefaultSchema());
          query.append('.');
          query.append(task.getTable());     
       }          
       else
          query.append(task.getTable());    
    }
    else
      query.append(task.getTable());
    query.append(" ( ");
    // Columns are comma-separated. Type 1 becomes DECIMAL(length,decimals). Type 0 becomes
    // CHAR(length) at 1 byte per character, or GRAPHIC(length) CCSID 13488 at 2. Type 3 becomes
    // VARCHAR(length) FOR BIT DATA. Any other type gets only its name, and NOT NULL follows each
    // column when nulls are not allowed.
    for (int j=0;j<nrOfFields ; j++) {
         if (j != 0)
            query.append(',');
         query.append(def.getFieldName(j,lf));
         int fieldType = def.getFieldType(j,lf);
         // field types: 1 = numeric, 0 = character, 3 = binary
         if (fieldType == 1) {
            query.append(" DECIMAL(");
            query.append(def.getFieldLength(j,lf));
            query.append(',');
            query.append(def.getFieldNrOfDecimals(j,lf));
            query.append(") ");
         }
         else
           if (fieldType == 0) {
              if (BYTES_PER_CHAR == 1) {
                 query.append(" CHAR(");
                 query.append(def.getFieldLength(j,lf));
                 query.append(") ");
              }
              else {
                 query.append(" GRAPHIC(");
                 query.append(def.getFieldLength(j,lf));
                 query.append(") CCSID 13488 ");
              }
           }
           else
             if (fieldType == 3) {
                query.append(" VARCHAR(");
                query.append(def.getFieldLength(j,lf));
                query.append(") FOR BIT DATA ");
             }
         // add NOT NULL CLAUSE
         if (!nullAllowed)
            query.append("NOT NULL");
     }
     query.append(')');
  }


///////////////////////////////////////////////////////////////
///////// CREATE INDEX /////////////////////////////////////
  public void createIndexQuery(DALSubTask task) {
    DBString query = null;
    // As for tables, trace tasks write into the trace query.
    if (task.isTrace())
      query = task.getTraceQuery();
    else
      query = task.getQuery();
    query.setAppendPos(0);
    GenericDef def = task.getDef();
    int lf = task.getLF();
    String indexSchema = task.getSchema();
    String table = task.getTable();
    boolean useExtraKeys = task.getUseExtraKeys();
    boolean unique = task.getUnique();
    query.append("CREATE ");
    if (unique)
       query.append("UNIQUE ");
    query.append("INDEX ");
    // The index name is the table name plus the LF name. With schema S, table "A.T" and LF name
    // "L1", it is S.TL1 on A.T. If the table name has no dot, indexOf gives -1, so the substring
    // keeps the whole name.
    if (indexSchema != null) {
       query.append(indexSchema + ".");
       // table name can be schema+fullTableName, use only the part after the first '.'
       query.append(table.substring(table.indexOf(".")+1));
       query.append(def.getLFName(lf));
    }
    else {
       query.append(table);
       query.append(def.getLFName(lf));
    }
    query.append(" ON ");
    query.append(table);
    query.append(" (");
    int keys = def.getNrOfKeysInLF( lf );
    // The loop stops at the first key that was added only to make the index unique, and any keys
    // after it are left out too. With useExtraKeys set, every key of the LF is included.
    for (int i=0;i < keys && (useExtraKeys ||  !def.isAddedFieldToMakeIndexUnique(lf,i)); i++) {
       if (i != 0)
         query.append(",");
       query.append(def.getKeyName(lf,i));
       // sort order 0 = ascending
       if (def.getKeySortorder(lf,i) == 0)
          query.append(" ASC");
       else
          query.append(" DESC");
    }
    query.append(")");
  }

   protected void getCreateLib(DBString query,String lib) {
       // Clears the buffer, so the result holds only the CREATE COLLECTION statement for lib.
       query.setAppendPos(0);
       query.append("CREATE COLLECTION ");
       query.append(lib);
   }
}
