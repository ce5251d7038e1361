/*
 * Builds Oracle SQL text for the data access layer by overriding QueryBuilder hooks that append to
 * a DBString: bind markers, SELECT hints, join table lists, scan conditions, CREATE TABLE and
 * CREATE INDEX, TRUNCATE, literal field values, and an INSERT that copies a select into a
 * temporary table. Most builders write into the task's trace query when the task is traced and
 * into its normal query otherwise, resetting the append position first so that old text is
 * overwritten. A scan condition passes from appendScanFields, which handles grouping and
 * connectives, to appendScanField, which writes one comparison and hands each value to
 * appendField. The class registers itself with DALObjectFactory when it is loaded.
 */
package mvx.db.dal.oracle;

import mvx.app.common.MvxLang;
import mvx.db.common.GenericDef;
import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.QueryBuilder;
import mvx.util.DBString;
import mvx.util.MvxRecord;

/**
 *  Class for building ORACLE Query strings
 */
public class QueryBuilderORACLE extends QueryBuilder {

    /**
     * Every call writes the same numbered bind marker text, whatever the field.
     */
    protected void appendPrepStatField(DBString pQuery) {
        pQuery.append(":1");
    }

    /**
     * The wanted record count is added to the read key because appendPreHint puts a FIRST_ROWS
     * value derived from that count into the SQL, so the key changes along with the hint.
     */
    protected void createREADQueryKey(DALSubTask pTask) {
        super.createREADQueryKey(pTask);
        DBString qKey = pTask.getQueryKey();
        qKey.append("_"+pTask.getALWantedNrRecs());
    }

    /**
     * Writes nothing after the select for Oracle, which replaces whatever the parent class would
     * write here.
     */
    protected void appendSelectEnd(DALSubTask pTask, DBString pQuery) {

    }

    protected void appendPreHint(DALSubTask pTask, DBString pQuery) {
        int recCount=pTask.getALWantedNrRecs();
        pQuery.append("SELECT /*+");
        appendPreHintFirstRows(recCount, pQuery);
        pQuery.append(" */ ");
    }

    /**
     * FIRST_ROWS(n) is written only for a positive count, and n is rounded up to a power of ten so
     * that nearby counts share one hint value.
     */
    protected void appendPreHintFirstRows(int pNrWantedRecs, DBString pQuery) {
        if (pNrWantedRecs > 0) {
            pQuery.append(" FIRST_ROWS(");
            // Example: a count of 37 steps recordCount through 1, 10 and 100, giving
            // FIRST_ROWS(100); a count of exactly 100 stays 100, and a count of 1 is written
            // unchanged.
            if (pNrWantedRecs > 1) {
                int recordCount = 1;
                //Count out how many powers of 10 we need to add to get larger than pNrWantedrecs
                while (recordCount < pNrWantedRecs)
                    recordCount *= 10;
                //recordCount is now 10^x>=nrWantedRecs
                pNrWantedRecs = recordCount;
            }
            pQuery.append(pNrWantedRecs);
            pQuery.append(")");
        }
    }


    /**
     * The definition's join tables for this logical file set only how many entries are written;
     * each name that is written comes from the task's getInnerTable(i), separated by commas.
     */
    protected void appendJoinTables(DALSubTask pTask, DBString pQuery) {
        String[] tablesNoSchema = pTask.getDef().getJoinTablesEx(pTask.getLF());

        for (int i = 0; i < tablesNoSchema.length; i++) {
            if (i != 0)
                pQuery.append(',');
            pQuery.append(pTask.getInnerTable(i));
        }

    }

    /**
     * Writes nothing after the table list, which replaces the parent's post hint.
     */
    protected void appendPostHint(DALSubTask pTask, DBString pQuery) {

    }

    /**
     * Writes the operator, then a parenthesised condition over every scan field, and returns the
     * number of scan fields; operator is then reset to "AND " so that the next clause the caller
     * adds is joined with AND.
     */
    protected int appendScanFields(DBString operator, int startIndex, DALSubTask pTask, DBString pQuery) {
        int[] scanFields = pTask.getScanFields();
        char[] scanOp = pTask.getScanOp();
        String[] scanDelim = pTask.getScanDelims();

        pQuery.append(' ');
        pQuery.append(operator);

        pQuery.append(" (");
        // Each delimiter string is read character by character: | and & become OR and AND except
        // at index 0, parentheses are copied, and other characters are skipped. The field with the
        // same index follows. Example with two fields and delimiters "(", "|", ")": this gives
        // "(f0 OR f1)", and the third delimiter only closes the group.
        if (scanDelim != null) {
            for (int i = 0; i < scanDelim.length; i++) {
                for (int j = 0; j < scanDelim[i].length(); j++) {
                    switch (scanDelim[i].charAt(j)) {
                    case '|':
                        if (i != 0)
                            pQuery.append(" OR ");
                        break;
                    case '&':
                        if (i != 0)
                            pQuery.append(" AND ");
                        break;
                    case '(':
                    case ')':
                        pQuery.append(scanDelim[i].charAt(j));
                        break;
                    }
                }
                // Delimiters may outnumber fields, so an index past the last field writes its
                // delimiters without a comparison.
                if (i < scanFields.length)
                    appendScanField(startIndex, i, scanFields[i], scanOp[i], pTask, pQuery);
            }

        } else {
            // Without delimiters, all scan fields are joined with AND.
            for (int i = 0; i < scanFields.length; i++) {
                if (i != 0)
                    pQuery.append(" AND ");
                appendScanField(startIndex, i, scanFields[i], scanOp[i], pTask, pQuery);
            }
        }
        pQuery.append(')');
        // The caller's operator buffer is rewritten in place, so its old text is lost after this
        // call.
        operator.setAppendPos(0);
        operator.append("AND ");

        return scanFields.length;
    }

    /**
     * Writes one comparison for a scan field: the field name (wrapped for case-insensitive or LIKE
     * operators), the operator, then every value of this subkey. For MOP access the name comes
     * from the definition for the current RF instead of appendFieldName.
     */
    public void appendScanField(int pStartIndex, int pSubKeyIndex, int pScanField, char pScanOp, DALSubTask pTask,
            DBString pQuery) {
        GenericDef def = pTask.getDef();

        // '2' is a trimmed LIKE, 'C' its case insensitive variant
        if (pScanOp == '2' || pScanOp == 'C')
            pQuery.append("TRIM(");

        switch (pScanOp) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case 'H':
        case 'I':
            if (pTask.isMOPAccess()) {
                int rf = pTask.getCurrentRF();
                pQuery.append(def.getnRFFieldName(pScanField, rf));
            }
            else {
                appendFieldName(pScanField, pTask, pQuery);
            }

            // This closes the TRIM( opened for '2'. For 'C' the extra close after UPPER does it,
            // giving "TRIM(UPPER(F)) LIKE TRIM(v)" where '2' gives "TRIM(F) LIKE TRIM(v)".
            if (pScanOp == '2')
                pQuery.append(')');
            break;
        // case insensitive operators compare the upper case field
        case 'A':
        case 'B':
        case 'D':
        case 'E':
        case 'F':
        case 'G':
        case 'C':
            pQuery.append("UPPER(");

            if (pTask.isMOPAccess()) {
                int rf = pTask.getCurrentRF();
                pQuery.append(def.getnRFFieldName(pScanField, rf));
            }
            else {
                appendFieldName(pScanField, pTask, pQuery);
            }
            pQuery.append(')');
            if (pScanOp == 'C')
                pQuery.append(')');

            break;

        }
        switch (pScanOp) {
        case '0':
        case 'A':
            pQuery.append('=');
            break;
        case '1':
        case 'B':
            pQuery.append("<>");
            break;
        case '2':
        case 'C':
            pQuery.append(" LIKE TRIM(");
            break;
        case '3':
        case 'D':
            pQuery.append('>');
            break;
        case '4':
        case 'E':
            pQuery.append(">=");
            break;
        case '5':
        case 'F':
            pQuery.append('<');
            break;
        case '6':
        case 'G':
            pQuery.append("<=");
            break;
        case 'H':
            pQuery.append(" BETWEEN ");
            break;
        case 'I':
            pQuery.append(" IN (");
            break;
        }

        String[][] scanVals = pTask.getScanVals();

        // Every value of the subkey is appended, so BETWEEN with two values gives "F BETWEEN a AND
        // b" and IN with three gives "F IN (a,b,c)".
        for (int i = 0; i < scanVals[pSubKeyIndex].length; i++) {
            if (i != 0) {
                switch (pScanOp) {
                case 'H':
                    pQuery.append(" AND ");
                    break;
                default:
                    pQuery.append(',');
                    break;
                }
            }

            appendField(pStartIndex, pSubKeyIndex, i, 3, pTask, pQuery);

        }

        // This closes the "LIKE TRIM(" or "IN (" opened by the operator switch; other operators
        // need nothing closed.
        switch (pScanOp) {
        case 'C':
        case '2':
            pQuery.append(')');
            break;
        case 'I':
            pQuery.append(')');
            break;
        }
    }

    /**
     * Writes CREATE TABLE with one column per field of the logical file: type 1 becomes
     * DECIMAL(length,decimals), type 0 becomes CHAR, VARCHAR2 or LONG by byte size, and type 3
     * becomes RAW(length). Any other type gets only its column name. Unless nulls are allowed,
     * columns are NOT NULL, with default 0 for numbers and a blank for characters.
     */
    protected void createTableQuery(DALSubTask pTask) {
        boolean nullAllowed = pTask.isNullAllowed();
        DBString query = null;
        if (pTask.isTrace())
            query = pTask.getTraceQuery();
        else {
            query = pTask.getQuery();
        }

        query.setAppendPos(0);
        GenericDef def = pTask.getDef();
        int lf = pTask.getLF();
        int bytesPerChar = DALProperties.getBytesPerChar();
        // The query has already been reset when this check throws, so a failed call leaves the
        // task's query empty.
        if (bytesPerChar > 4 || bytesPerChar < 1) {
            String msg = "Invalid property dal.createtable.bytesPerChar=" + bytesPerChar
                    + ", only values between 1-4 are valid";
            throw new DALException(msg);
        }

        int nrOfFields = def.getNrOfFields(lf);
        query.setAppendPos(0);
        query.append("CREATE ");
        query.append("TABLE ");
        // For access type 6000, a table name without a dot is given the default schema; a
        // qualified name is written as it is.
        if (pTask.getAccessType() == 6000 && pTask.getTable().indexOf(".") < 0) {
            query.append(DALProperties.getDefaultSchema());
            query.append('.');
            query.append(pTask.getTable());
        }
        else
            query.append(pTask.getTable());
        query.append(" ( ");
        for (int j = 0; j < nrOfFields; j++) {
            if (j != 0)
                query.append(',');
            query.append(def.getFieldName(j, lf));
            int fieldType = def.getFieldType(j, lf);
            // 0 = char string
            // 1 = number
            // 2 = single, not handled here
            // 3 = blob

            if (fieldType == 1) {
                query.append(" DECIMAL(");
                query.append(def.getFieldLength(j, lf));
                query.append(',');
                query.append(def.getFieldNrOfDecimals(j, lf));
                query.append(") ");
                if (!nullAllowed)
                    query.append("DEFAULT 0 NOT NULL");
            }
            else if (fieldType == 0) {
                int length = def.getFieldLength(j, lf);
                // Character sizes are counted in bytes. Example with bytesPerChar 2 and length 30:
                // this gives 60, so the column is CHAR(60) if 60 is within the char limit,
                // otherwise VARCHAR2(60) if it is within the varchar limit, otherwise LONG.
                if (bytesPerChar * length <= DALProperties.getCharUpperLimit()) {
                    query.append(" CHAR(");
                    query.append(length * bytesPerChar);
                    query.append(") ");
                }
                else  if (bytesPerChar * length <= DALProperties.getCharVarUpperLimit()) {
                    query.append(" VARCHAR2(");
                    query.append(length * bytesPerChar);
                    query.append(") ");
                }
                else {
                    query.append(" LONG ");
                }
                if (!nullAllowed)
                    query.append("DEFAULT ' ' NOT NULL");
            }
            else if (fieldType == 3) {
                query.append(" RAW(");
                query.append(def.getFieldLength(j, lf));
                query.append(") ");
                if (!nullAllowed)
                    query.append("NOT NULL");
            }
        }
        
        // For access type 6008 on a logical file with keys, a PRIMARY KEY over those keys closes
        // the column list.
        if(pTask.getAccessType() == 6008 && def.getNrOfKeysInLF(lf) != 0) {
        	query.append(", PRIMARY KEY (");
        	int nrKeyFields = def.getNrOfKeysInLF(lf);
            for (int i = 0; i < nrKeyFields; i++) {
                if (i != 0)
                    query.append(',');
                query.append(def.getKeyName(lf, i));
            }
           
            // Non-join files become index organized with OVERFLOW and an optional tablespace; join
            // files get neither.
            if(!def.isJoinFile(lf)) {
            	query.append(")) ORGANIZATION INDEX OVERFLOW"); 
            	String tableSpace = getTableSpace(pTask.getTable());
            	if(tableSpace != null) {
            		query.append(" TABLESPACE ");
                    query.append(tableSpace);
            	}
        	}
            else {
            	query.append(")) ");
            }
        }
        else {	
        	// Otherwise the column list closes, followed by the tablespace if getTableSpace
        	// returns one for this table.
        	query.append(") ");      
        	String tableSpace = getTableSpace(pTask.getTable());
        	if(tableSpace != null) {
        		query.append(" TABLESPACE ");
            	query.append(tableSpace);      
        	}        
        }
        
        // PCTFREE is added only outside access type 6008 and only when the property is not -1;
        // type 6008 tables get NOLOGGING instead.
        if (pTask.getAccessType() != 6008) {
            if (DALProperties.getRuntimeTablePctFree() != -1) {
                query.append(" PCTFREE ");
                query.append(DALProperties.getRuntimeTablePctFree());
                query.append(' ');
            }
        }
        else{
        	query.append(" NOLOGGING ");
        }
    }

    /**
     * Writes CREATE [UNIQUE] INDEX named after the table plus the logical file name, over the
     * file's key fields with their sort order, then adds optional PCTFREE and tablespace.
     */
    public void createIndexQuery(DALSubTask pTask) {
        DBString query = null;
        if (pTask.isTrace())
            query = pTask.getTraceQuery();
        else {
            query = pTask.getQuery();
        }
        query.setAppendPos(0);
        GenericDef def = pTask.getDef();
        int lf = pTask.getLF();
        String indexSchema = pTask.getSchema();
        String table = pTask.getTable();
        boolean useExtraKeys = pTask.getUseExtraKeys();
        boolean unique = pTask.getUnique();

        query.append("CREATE ");
        if (unique)
            query.append("UNIQUE ");
        query.append("INDEX ");

        // With an index schema, that schema replaces any schema part of the table in the index
        // name. Example: schema S, table A.B and file name L give S.BL, while no schema gives
        // A.BL.
        if (indexSchema != null) {
            query.append(indexSchema);
            query.append('.');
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
        int keys = def.getNrOfKeysInLF(lf);
        // Unless extra keys are wanted, the list stops at the first key that was added only to
        // make the index unique.
        for (int i = 0; i < keys; i++) {
            if (!useExtraKeys) {
                if (def.isAddedFieldToMakeIndexUnique(lf, i)) {
                    break;
                }
            }
            // No more than getMaxNrOfKeys keys are written; sort order 0 becomes ASC and any other
            // value becomes DESC.
            if (i == DALProperties.getMaxNrOfKeys())
                break;
            if (i != 0)
                query.append(',');
            query.append(def.getKeyName(lf, i));
            if (def.getKeySortorder(lf, i) == 0)
                query.append(" ASC");
            else
                query.append(" DESC");
        }
        query.append(')');

        if (DALProperties.getRuntimeTablePctFree() != -1) {
            query.append(" PCTFREE ");
            query.append(DALProperties.getRuntimeTablePctFree());
            query.append(' ');
        }
        String tableSpace = getTableSpace(pTask.getTable());
        if(tableSpace != null) {
    		query.append(" TABLESPACE ");
        	query.append(tableSpace);      
    	}
    }

    /**
     * Appends one field of the record as an SQL literal, read from the record bytes at the field
     * offset. Type 0 becomes a quoted string, type 1 a number, and type 3 uses getBLOBAsString;
     * any other type appends nothing.
     */
    protected void setVal(MvxRecord pRec, int pFieldLength, int pFieldOffset, int pFieldType, int pFieldNrDec,
            DBString pQuery, boolean pTrim) {

          switch (pFieldType) {
          case 0:
              char[] dest = new char[pFieldLength];
              MvxLang.getCharsFromBytes(dest, 0, dest.length, pRec.trim(), pFieldOffset);
              String str = new String(dest);
              if(pTrim) {
                  str = str.trim();
                  if(str.length() == 0)
                      str = " "; //an empty string is written as a single blank
              }
              // Single quotes are doubled, so the value it's is written as 'it''s'.
              pQuery.append('\'');
              pQuery.append(str.replace("'", "''"));
              pQuery.append('\'');
              break;
          case 1:
              // Whole numbers with a length below 10 are read as int and longer ones as long;
              // numbers with decimals are read as double and written with String.valueOf.
              if (pFieldNrDec == 0) {
                  if (pFieldLength < 10) {
                      int value = MvxLang.getIntFromBytes(pFieldLength, pRec.trim(), pFieldOffset);
                      pQuery.append(value); 
                  }
                  else {
                      long value = MvxLang.getLongFromBytes(pFieldLength, pRec.trim(), pFieldOffset);
                      pQuery.append(value); 
                  }
              }
              else {
                  double val = MvxLang.getDoubleFromBytes(pFieldLength, pFieldNrDec, pRec.trim(), pFieldOffset);
                  pQuery.append(String.valueOf(val));  
              }              
              break;
          case 3:
              pQuery.append(getBLOBAsString(pFieldLength, pRec.trim(), pFieldOffset)); 
              break;
          }        

    }

    /**
     * Empties the table with TRUNCATE, written into the trace query or the normal query.
     */
    protected void createClearTableQuery(DALSubTask pTask) {
        DBString query = null;
        if (pTask.isTrace())
            query = pTask.getTraceQuery();
        else {
            query = pTask.getQuery();
        }
        query.setAppendPos(0);
        query.append("TRUNCATE TABLE ");
        query.append(pTask.getTable());
    }

    protected void createInsertIntoTmpTableQuery(DALSubTask pTask) {
        GenericDef def = pTask.getDef();
        int lf = pTask.getLF();
        DBString query = pTask.getQuery();
        DBString tmp = new DBString(25000);
        tmp.setAppendPos(0);
        tmp.append("INSERT /*+ APPEND */ INTO ");
        tmp.append(pTask.getTable());

        int startIndex = 0;
        int endIndex = 0;
        // For SELECT * over a logical file whose name starts with J, the star is replaced by the
        // file's own field names in definition order, and the text from after "* " up to ORDER BY
        // is kept.
        if(query.indexOf("SELECT * ") >= 0 && def.getLFName(lf).charAt(0) == 'J') {
            int nrOfFields = def.getNrOfFields(lf);
            tmp.append(" SELECT ");

            for (int i = 0; i < nrOfFields; i++) {
                if (i != 0)
                    tmp.append(',');
                tmp.append(def.getFieldName(i, lf));
            }
            startIndex = query.indexOf("* ") + 2;

            // The source query must contain ORDER BY, because its position marks where the copied
            // select ends.
            endIndex = query.indexOf("ORDER BY");
            tmp.append(' ');
            tmp.append(query.substring(startIndex, endIndex));
        }
        else {
            endIndex = query.indexOf("ORDER BY");
            tmp.append(' ');
            tmp.append(query.substring(0, endIndex));
        }

        // Mode 1 copies the original ORDER BY clause to the end, mode 2 orders by the logical
        // file's keys, and any other mode leaves the insert unordered.
        switch (pTask.getOQFMode()) {
        case 1:
            int index = query.indexOf("ORDER BY");
            tmp.append(query.substring(index, query.getAppendPos()));
            break;
        case 2:
            int nrOfKeyFields = def.getNrOfKeysInLF(lf);
            tmp.append(" ORDER BY ");
            for (int i = 0; i < nrOfKeyFields; i++) {
                if (i != 0)
                    tmp.append(',');
                tmp.append(def.getKeyName(lf, i));
            }
            break;
        }
        if (pTask.isTrace())
            pTask.setTraceQuery(tmp);
        else
            pTask.setQuery(tmp);
    }

    public static String version =
            "$Revision: /main/DEV_12/SP_12.4.6/14 $";
    static {
        // Registers the class name and revision string with DALObjectFactory when the class is
        // initialized.
        DALObjectFactory.registerClass("mvx.db.dal.oracle.QueryBuilderORACLE", version);
    }
}
