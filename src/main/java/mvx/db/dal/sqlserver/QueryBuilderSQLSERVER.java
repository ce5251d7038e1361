package mvx.db.dal.sqlserver;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.QueryBuilder;
import mvx.util.DBString;

/**
 * this class is responsible for creating SELECT statements for read and write
 * statements.
 * 
 * @see DBString
 */

public class QueryBuilderSQLSERVER extends QueryBuilder
{
    /** the maximum number of keys used when creating an index */

    public static int MAX_NR_OF_KEYS = 16;

    /** used to create the read query implementation */

    protected void createREADQuery(DALSubTask task)
    {
        // Multiple-RF definitions are built by a separate path, so none of the steps below apply
        // to them.
        GenericDef def = task.getDef();

        if (def.isMultipleRF())
        {
            createMultipleRFQuery(task);
            return;
        }

        DBString query = null;

        // Trace mode builds into its own buffer, so the executable query is left untouched.
        if (task.isTrace())
        {
            query = task.getTraceQuery();
        }
        else
        {
            query = task.getQuery();
        }

        // Resetting the append position reuses the buffer, and earlier text is overwritten from
        // the start.
        query.setAppendPos(0);

        // Strategy 2 wraps the statement in stored-procedure text; the post wrapper at the end
        // must run under the same condition.
        if (task.getDBAccessStrategy() == 2)
            storedProcPreWrapper(0, task, query);

        String table = task.getTable();

        // With pre-hints on, appendPreHint writes the SELECT keyword itself, so exactly one branch
        // emits it.
        if (DALProperties.preHintQuery())
        {
            appendPreHint(task, query);
        }
        else
        {
            query.append("SELECT ");
        }

        appendSelectedFields(task, query);

        query.append(" FROM ");

        // Join tables are listed only outside OQF mode; the same condition guards the join WHERE
        // clause below, and the two must stay in step.
        if (def.isJoinFile(task.getLF()) && task.getOQFMode() == 0)
        {
            appendJoinTables(task, query);
        }
        else
        {
            query.append(table);
        }

        // NOLOCK is appended after the whole FROM list, joined or not.
        query.append(" (NOLOCK)");
        
        if (def.isJoinFile(task.getLF()) && task.getOQFMode() == 0)
        {
            query.append(" WHERE ");
            query.append((def.getJoinConditionsEx(task.getLF())));
        }

        // Separates the FROM or WHERE part from text appended afterwards.
        query.append(' ');
        
        keyBuilder.buildKey(task);

        // ORDER BY is added only when fewer key values are given than the LF has keys; 2 values on
        // a 3-key LF are ordered, 3 of 3 are not.
        if (task.getNrOfKeyVals() < def.getNrOfKeysInLF(task.getLF()))
        {
            appendOrderBy(task, query);
        }

        appendSelectEnd(task, query);

        if (DALProperties.postHintQuery())
        {
            appendPostHint(task, query);
        }

        if (task.getDBAccessStrategy() == 2)
        {
            storedProcPostWrapper(query);
        }
    }

    /**
     * appends a the given access condition on a field to the query.
     * 
     * @param startIndex
     *            the start index.
     * @param recordIndex
     *            the record index
     * @param scanField
     *            the field to access.
     * @param scanOp
     *            the access operator.
     * @param task
     *            the sub task.
     * @param query
     *            the query.
     */

    public void appendScanField(int startIndex, int recordIndex, int scanField,
            char scanOp, DALSubTask task, DBString query)
    {
        // Letter operators compare UPPER(field) and digit operators the raw field. 'C' and '2'
        // (LIKE) also open RTRIM and rely on falling through to the next case, so 'C' gives
        // RTRIM(UPPER(name)). An operator not listed appends no field and no operator.
        GenericDef def = task.getDef();

        // append the field name... some operators can be applied to the field
        // only

        switch (scanOp)
        {
        case 'C':
            query.append("RTRIM(");
        case 'A':
        case 'B':
        case 'D':
        case 'E':
        case 'F':
        case 'G':
            // fall through

            query.append("UPPER(");

            // MOP access uses the field name for the current RF instead of the normal field name.
            if (task.isMOPAccess())
            {
                int rf = task.getCurrentRF();

                query.append(def.getnRFFieldName(scanField, rf));
            }
            else
            {
                appendFieldName(scanField, task, query);
            }

            query.append(')');

            // Closes the RTRIM opened before the fall-through.
            if (scanOp == 'C')
                query.append(')');

            break;

        case '2':
            query.append("RTRIM(");
        case '0':
        case '1':
        case '3':
        case '4':
        case '5':
        case '6':
        case 'H':
        case 'I':
            // fall through

            if (task.isMOPAccess())
            {
                int rf = task.getCurrentRF();

                query.append(def.getnRFFieldName(scanField, rf));
            }
            else
            {
                appendFieldName(scanField, task, query);
            }

            if (scanOp == '2')
                query.append(')');

            break;
        }

        // append the operator...

        switch (scanOp)
        {
        // Each digit operator maps to the same SQL operator as its letter twin; BETWEEN and IN
        // exist only as 'H' and 'I'.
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

        // append the field... or the fields this can support
        // accesses where more fields are needed...

        String scanVals[][] = task.getScanVals();

        // One value is appended per scan value of the record. BETWEEN joins them with AND and all
        // others with commas, so BETWEEN yields valid SQL only with exactly two values.
        for (int i = 0; i < scanVals[recordIndex].length; i++)
        {
            if (i != 0)
            {
                switch (scanOp)
                {
                case 'H':
                    query.append(" AND ");
                    break;
                default:
                    query.append(',');
                }
            }

            appendField(startIndex, recordIndex, i, 3,
                    task, query);
        }

        // terminate the IN list with a closing brace

        switch (scanOp)
        {
        // Only IN opened a parenthesis, so only IN closes one.
        case 'I':
            query.append(')');
        }
    }

    /**
     * appends a hint which specifies the maximum number of records which has to
     * be returned to the query. In case of MSSQL the hint is: 'SELECT TOP x'
     * where x is the maximum number of records to be returned. This hint is
     * placed right behind the SELECT clause; possibly a DISTINCT clause.
     * 
     * @param task
     *            the sub task.
     * @param query
     *            the query.
     */

    protected void appendPreHint(DALSubTask task, DBString query)
    {
        int resSize = task.getALWantedNrRecs();

        // A wanted count of zero or less means no limit and writes a plain SELECT; 50 gives
        // "SELECT TOP 50 ".
        if (resSize > 0)
        {
            query.append("SELECT TOP " + resSize + " ");
        }
        else
        {
            query.append("SELECT ");
        }
    }

    /**
     * appends a hint which specifies the maximum number of records which has to
     * be returned to the query. In case of MSSQL no such hint is needed.
     * 
     * @param task
     *            the sub task.
     * @param query
     *            the query.
     */

    protected void appendPostHint(DALSubTask task, DBString query)
    {
    }

    /**
     * appends the end of the select statement. In case of MSSQL nothing has to
     * be appended.
     * 
     * @param task
     *            the sub task.
     * @param query
     *            the query.
     */

    protected void appendSelectEnd(DALSubTask task, DBString query)
    {
    }

    /**
     * used to create the create table query implementation
     */

    protected void createTableQuery(DALSubTask task)
    {
        boolean nullAllowed = task.isNullAllowed();
        DBString query = null;

        if (task.isTrace())
        {
            query = task.getTraceQuery();
        }
        else
        {
            query = task.getQuery();
        }

        query.setAppendPos(0);

        GenericDef def = task.getDef();
        int lf = task.getLF();
        // Bytes per char must be 1 to 4; any other value throws DALException with the buffer
        // already reset.
        int BYTES_PER_CHAR = DALProperties.getBytesPerChar();
        
        // check the value of the property
        if(BYTES_PER_CHAR > 4 || BYTES_PER_CHAR < 1) {
            String msg = "Invalid property dal.createtable.bytesPerChar=" + BYTES_PER_CHAR + ", only values between 1-4 are valid";
            throw new DALException(msg);
        }
        
        int nrOfFields = def.getNrOfFields(lf);

        query.append("CREATE TABLE ");
        
        // Access type 6000 prefixes the default schema only when the table name has no schema
        // part, i.e. no dot.
        if(task.getAccessType() == 6000 && task.getTable().indexOf(".") < 0) {
            query.append(DALProperties.getDefaultSchema());
            query.append('.');
            query.append(task.getTable());
        }
        else {
            query.append(task.getTable());
        }
        
        query.append(" ( ");
        int CHAR_UPPER_LIMIT = DALProperties.getCharUpperLimit();
        int CHAR_VAR_UPPER_LIMIT = DALProperties.getCharVarUpperLimit();

        for (int j = 0; j < nrOfFields; j++)
        {
            if (j != 0)
                query.append(',');

            query.append(def.getFieldName(j, lf));

            int fieldType = def.getFieldType(j, lf);
            
            // NOT NULL numeric columns default to 0.
            if (fieldType == 1)
            {
                query.append(" NUMERIC(");
                query.append(def.getFieldLength(j, lf));
                query.append(',');
                query.append(def.getFieldNrOfDecimals(j, lf));
                query.append(") ");
                
                if(!nullAllowed)
                {                     
                    query.append("DEFAULT 0 NOT NULL");
                }
            }
            else if (fieldType == 0)
            {
                int length = def.getFieldLength(j, lf);
                
                // With one byte per char the length is compared with the limits directly.
                if(BYTES_PER_CHAR == 1)
                {
                    // use CHAR, VARCHAR or TEXT
                    if(length <= CHAR_UPPER_LIMIT)  {
                        query.append(" CHAR(");
                        query.append(length);
                        query.append(") ");                        
                    }
                    else if(length <= CHAR_VAR_UPPER_LIMIT) {
                        query.append(" VARCHAR(");
                        query.append(length);
                        query.append(") ");
                    }
                    else {
                        query.append(" TEXT ");                        
                    }
                    
                    if(!nullAllowed)
                    {                     
                        query.append("DEFAULT '' NOT NULL");
                    }                    
                }
                else  
                {
                    // Timestamps always become VARCHAR of their length, whatever the limits.
                    if(def.isTimeStamp(j)) 
                    {
                        query.append(" VARCHAR(");
                        query.append(length);
                        query.append(") ");                        
                    }
                    else if(length * BYTES_PER_CHAR <= CHAR_UPPER_LIMIT)
                    {
                        query.append(" NCHAR(");
                        query.append(length);
                        query.append(") ");                        
                    }
                    else if(length * BYTES_PER_CHAR <= CHAR_VAR_UPPER_LIMIT) {
                        query.append(" NVARCHAR(");
                        query.append(length);
                        query.append(") ");
                    }
                    else {
                        query.append(" NTEXT ");                        
                    }
                    
                    if(!nullAllowed)
                    {                     
                        query.append("DEFAULT '' NOT NULL");
                    }                                 
                }
            }
            else if (fieldType == 3) 
            {
                // Binary columns get NOT NULL without a default.
                query.append(" BINARY(");
                query.append(def.getFieldLength(j, lf));
                query.append(")  ");
             
                if(!nullAllowed)
                {
                    query.append("NOT NULL");
                }                
            }
        }

        // The identity ID column is what createOQFSSQuery uses to read the temp table in ranges.
        if(nullAllowed || task.getOQFMode() == 1) {
            query.append(",ID NUMERIC(10,0) IDENTITY");
        }
        
        query.append(')');
        
        // Type 6008 is the temp table created in splitTaskOQFTempTable; it gets no tablespace.
        if(task.getAccessType() != 6008) {
            // use lookup tablespace if any
            String tableSpace = QueryBuilder.getTableSpace(task.getTable());
            
            if(tableSpace != null) {
                query.append(" ON " + tableSpace);
            }             
        }
    }

    /**
     * used to create the create index query implementation
     */

    public void createIndexQuery(DALSubTask task)
    {
        DBString query = null;

        if (task.isTrace())
        {
            query = task.getTraceQuery();
        }
        else
        {
            query = task.getQuery();
        }

        query.setAppendPos(0);

        GenericDef def = task.getDef();
        int lf = task.getLF();
        String table = task.getTable();
        boolean useExtraKeys = task.getUseExtraKeys();
        boolean unique = task.getUnique();
        // The index is clustered only if it is unique and no earlier LF is unique, so at most the
        // first unique LF gets the single clustered index a table may have.
        boolean cluster = unique;

        if (unique)
        {
            for (int i = 0; i < lf; i++)
            {
                if (def.isUnique(i))
                {
                    cluster = false;
                }
            }
        }

        query.setAppendPos(0);

        query.append("CREATE ");

        if (unique)
        {
            query.append("UNIQUE ");
        }

        if (!cluster)
        {
            query.append("NON");
        }

        query.append("CLUSTERED INDEX ");

        // Table name without schema plus LF name; createDropIndexQuery builds the same name, so
        // both must change together.
        query.append(table.substring(table.indexOf(".") + 1));
        query.append(def.getLFName(lf));
        query.append(" ON ");
        query.append(table);
        query.append(" (");

        // The key list stops at the first key that was only added for uniqueness, unless extra
        // keys are used, and after MAX_NR_OF_KEYS keys; keys after the stop are left out.
        int keys = def.getNrOfKeysInLF(lf);

        // at most MAX_NR_OF_KEYS keys are used for the index
        for (int i = 0; i < keys && (useExtraKeys || (!def.isAddedFieldToMakeIndexUnique(lf, i))) && i != MAX_NR_OF_KEYS; i++)
        {
            if (i != 0)
            {
                query.append(",");
            }

            query.append(def.getKeyName(lf, i));

            if (def.getKeySortorder(lf, i) == 0)
            {
                query.append(" ASC");
            }
            else
            {
                query.append(" DESC");
            }
        }

        query.append(")");

        // if a relative free area is specified, use it when creating an index
        if ((DALProperties.getRuntimeTablePctFree() != -1))
        {
            // FILLFACTOR is the complement of the free percentage; 20 percent free gives
            // FILLFACTOR=80.
            query.append(" WITH  FILLFACTOR=" + (100-DALProperties.getRuntimeTablePctFree()) + " ");
        }

        // possibly add a tablespace to the query

        String tableSpace = QueryBuilder.getTableSpace(task.getTable());

        if (tableSpace != null)
        {
            query.append(" ON " + tableSpace);
        }
    }

    /** used to create the insert query to insert records into a temp table */

    protected void createInsertIntoTmpTableQuery(DALSubTask task)
    {
        GenericDef def = task.getDef();
        int lf = task.getLF();
        DBString query = task.getQuery();
        DBString temp = new DBString(query.length());

        temp.setAppendPos(0);
        temp.append("INSERT INTO ");
        temp.append(task.getTable());

        // SELECT * is rewritten to list the LF fields, so the column order matches the temp table
        // built from the same field list. "SELECT * FROM T WHERE x" becomes "INSERT INTO t SELECT
        // a,b FROM T WHERE x".
        if (query.indexOf("SELECT * ") >= 0)
        {
            int startIndex = 0;
            int endIndex = 0;
            int nrOfFields = def.getNrOfFields(lf);

            temp.append(" SELECT ");

            for (int i = 0; i < nrOfFields; i++)
            {
                if (i != 0)
                    temp.append(',');

                temp.append(def.getFieldName(i, lf));
            }

            // Adding 2 skips the star and the space after it.
            startIndex = query.indexOf("* ") + 2;
            // Text past the append position is left out, since the reused buffer may still hold
            // older content there.
            endIndex = query.getAppendPos();

            temp.append(" "
                    + query.substring(startIndex, endIndex));
        }
        else
        {
            temp.append(" " + query.toString());
        }

        if (task.isTrace())
        {
            task.setTraceQuery(temp);
        }
        else
        {
            task.setQuery(temp);
        }
    }

    /**
     * used to create the general OQF support (select from tmp table between
     * specified ranges)
     */

    protected void createOQFSSQuery(DALSubTask task)
    {
        DBString query = task.getQuery();
        GenericDef def = task.getDef();
        int lf = task.getLF();

        DBString ttQuery = new DBString(query.length());

        ttQuery.append("SELECT ");

        int cols = def.getNrOfFields(lf);

        for (int i = 0; i < cols; i++)
        {
            if (i != 0)
                ttQuery.append(',');

            ttQuery.append(def.getFieldName(i, lf));
        }

        ttQuery.append(" FROM ");
        ttQuery.append(task.getTable());
        // Reads the temp table by identity range: value 0 is an exclusive lower bound and value 1
        // an inclusive upper bound, so 0 and 100 return IDs 1 to 100 in order.
        ttQuery.append(" WHERE ID>");
        appendValue(0, 5, task, ttQuery);
        ttQuery.append(" AND ID<=");
        appendValue(1, 5, task, ttQuery);
        ttQuery.append(" ORDER BY ID");

        if (task.isTrace())
            task.setTraceQuery(ttQuery);
        else
            task.setQuery(ttQuery);
    }

    /**
     * used to create a query to drop an index.
     * @see QueryBuilder#createDropIndexQuery(DALSubTask)
     */

    protected void createDropIndexQuery(DALSubTask task)
    {
        System.out.println("Drop task");
        DBString query = null;

        if (task.isTrace())
        {
            query = task.getTraceQuery();
        }
        else
        {
            query = task.getQuery();
        }

        GenericDef def = task.getDef();
        String table = task.getTable();
        String indexSchema = task.getSchema();
        String indexName = null;
        String tableBlanco = table.substring(table.indexOf(".") + 1);

        // when index is explicitly aligned with schema, use a different name

        if (indexSchema != null)
        {
            indexName = indexSchema + "."
            + tableBlanco + "." + tableBlanco + def.getLFName(task.getLF());
            		
        }
        else
        {
            indexName = table + "." + tableBlanco + def.getLFName(task.getLF());
        }

        query.setAppendPos(0);
        query.append("DROP INDEX ");
        query.append(indexName);
        System.out.println(query);
    }

    /**
     * the version of this class.
     */

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/15 $";

	static
	{
	    DALObjectFactory.registerClass("mvx.db.dal.sqlserver.QueryBuilderSQLSERVER", version);
	}    
}
