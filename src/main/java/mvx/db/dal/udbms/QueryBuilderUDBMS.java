/*
 * Supplies the database-specific SQL text that the QueryBuilder superclass puts together from a
 * DALSubTask: the read-only select suffix, scan predicates, and full CREATE TABLE, schema-exists
 * and CREATE INDEX statements. The select-end and create methods write into the task's trace query
 * when tracing is on and into its normal query otherwise. The create methods reset the append
 * position to 0, so each statement replaces earlier text. Field names, types, lengths and keys
 * come from the task's GenericDef for its LF, and limits, table spaces and PCTFREE come from
 * DALProperties.
 */
package mvx.db.dal.udbms;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.QueryBuilder;
import mvx.util.DBString;

/**
 * QueryBuilder class for UDBMS.<br>
 * Made to build an UDBMS query from a <code>DALSubTask</code>.
 */
public class QueryBuilderUDBMS extends QueryBuilder
{ 
    /**
     * QueryBuilderUDBMS constructor.
     */    
    public  QueryBuilderUDBMS()
    {

    }

    /**
     * Method to append the end of a select query.
     */    
    protected void appendSelectEnd(DALSubTask task, DBString query)
    {
        // The query parameter is replaced by the task's own trace or normal query, and the suffix
        // is appended there.
        if(task.isTrace())
        {
            query = task.getTraceQuery();
        }
        else
        {
            query = task.getQuery();  
        }      
        // Makes the cursor read-only and asks the optimizer to favour returning the first row
        // quickly.
        query.append(" FOR READ ONLY OPTIMIZE FOR 1 ROWS");   
    }

    /**
     * Method to append a scanvalue.<br>
     * <br>
     * It overrides the method in the superclass.<br>
     * 2 and C (like) wrap the field in RTRIM(), A-G compare the field in upper case.
     * @param startIndex The start index passed on when appending the values
     * @param subKeyIndex The index of the scan values to append
     * @param scanField The field being scanned
     * @param scanOp The scan operator
     * @param task The DALSubTask object the query is built from
     * @param query The DBString object to build the query being built with the information in the DALSubTask object
     * @see DALSubTask
     * @see DBString
     */
    public void appendScanField(int startIndex, int subKeyIndex, int scanField, char scanOp, DALSubTask task, DBString query)
    {
        GenericDef def = task.getDef();
        // The first switch writes the left-hand side, the second writes the operator and the loop
        // writes the values. Digit operators compare the field as stored, and 'A'-'G' compare its
        // upper-cased form. An operator outside these cases writes no field and no operator, only
        // the values.
        switch(scanOp)
        {
            // LIKE without case folding opens RTRIM and falls into the plain-field case, so field
            // F is written as RTRIM(F) and its trailing blanks are dropped before matching.
            case '2':
            {
                query.append("RTRIM(");
            }
            // falls through
            case '0':
            case '1':
            case '3':
            case '4':
            case '5':
            case '6':
            case 'H':
            case 'I':
            {                
                // With MOP access the name comes from the def for the current RF instead of the
                // usual field-name lookup.
                if(task.isMOPAccess())
                {
                    int rf = task.getCurrentRF();
                    query.append(def.getnRFFieldName(scanField,rf));
                }
                else
                {
                    appendFieldName(scanField, task, query);
                }                
                // close the rtrim()
                if(scanOp=='2')
                {
                    query.append(')');
                }
                break;
            }
        
            // Case-insensitive LIKE gives RTRIM(UPPER(F)): UPPER is closed at the shared
            // parenthesis and RTRIM after it.
            case 'C':
            {
                query.append("RTRIM(");
            }
            // falls through
            case 'A':
            case 'B':
            case 'D':
            case 'E':
            case 'F':
            case 'G':
            {
                query.append("UPPER(");                 
                if(task.isMOPAccess())
                {
                    int   rf = task.getCurrentRF();
                    query.append(def.getnRFFieldName(scanField,rf));             
                }
                else
                {
                    appendFieldName(scanField, task, query);
                }
                query.append(')');  
                // close the rtrim()
                if(scanOp=='C')
                {
                    query.append(")");
                }           
                break;
            }
        }
        
        // Each digit and its letter counterpart map to the same operator, so '4' and 'E' both give
        // >=. LIKE, BETWEEN and IN carry spaces because they are words that would otherwise run
        // into the field name and the value.
        switch(scanOp)
        {
            case '0':
            case 'A': 
            {
                query.append('='); 
                break;
            }
            case '1':
            case 'B':
            {
                query.append("<>"); 
                break;
            }
            case '2':
            case 'C':
            {
                query.append(" LIKE ");
                break;
            }
            case '3':
            case 'D': 
            {
                query.append('>'); 
                break;
            }
            case '4':
            case 'E':        
            {
                query.append(">="); 
                break;
            }
            case '5':
            case 'F':    
            {
                query.append('<'); 
                break;
            }
            case '6':
            case 'G': 
            {
                query.append("<="); 
                break;
            }
            
            case 'H':
            {
                query.append(" BETWEEN ");            // and
                break;
            }
            
            case 'I':
            {
                query.append(" IN (");
                break;
            }
        }
        
        // append the value.
        String[][] scanVals = task.getScanVals();
                
        // One value is written per entry in the subkey's scan-value row. BETWEEN joins them with
        // AND and every other operator with commas, so two values under 'H' give F BETWEEN v1 AND
        // v2 and three under 'I' give F IN (v1,v2,v3).
        for(int i=0; i<scanVals[subKeyIndex].length;i++)
        {
            if(i!=0)
            {
                switch(scanOp)
                {
                    case 'H':
                    {
                        query.append(" AND ");
                        break;
                    }
                    default:
                    {
                        query.append(',');
                        break;
                    }
                }
            }

            // The superclass's appendField writes each value for this start index, subkey and
            // value position.
            appendField(startIndex, subKeyIndex, i,3,task,query);            
        }
            
        // Only IN opened a parenthesis, so only IN closes one.
        switch(scanOp)
        {
            case 'I':
            {
                query.append(')'); 
                break;
            }
        }   
        
    }
        
    /**
     * Method to create and append the UDBMS createTable query.
     */    
    protected void createTableQuery(DALSubTask task)
    {
        // When nulls are not allowed every column gets NOT NULL. Decimal and character columns
        // also get a matching default of 0, '' or G''.
        boolean nullAllowed = task.isNullAllowed();
        DBString query = null;
        if(task.isTrace())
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

        // Only 1 or 2 bytes per character are accepted. Any other setting throws a
        // RuntimeException before any text is appended.
        final int BYTES_PER_CHAR =  DALProperties.getBytesPerChar();
        if((BYTES_PER_CHAR > 2) || (BYTES_PER_CHAR < 1))
        {
            // Report error
            String msg =  "Invalid property value:boot.db.createtable.bytesPerChar=" + BYTES_PER_CHAR + ", only values between 1-2 are valid";
            throw new RuntimeException(msg);
        }
 
        int nrOfFields = def.getNrOfFields(lf);
        query.setAppendPos(0);
        // Access type 6000 creates a permanent table. Every other type declares a session
        // temporary table.
        if(task.getAccessType()==6000)
        {
            // Prefix the default schema if the table name has none
            query.append("CREATE TABLE ");            
            // A table name without a dot gets the default schema, so T becomes <defaultSchema>.T.
            // A qualified name is kept as it is.
            if(task.getTable().indexOf(".")<0) 
            {
                query.append(DALProperties.getDefaultSchema());
                query.append('.');
                query.append(task.getTable());
            } 
            else 
            {
                query.append(task.getTable());
            }
        }
        else
        {
            query.append("DECLARE GLOBAL TEMPORARY TABLE ");
            String table = task.getTable();
            // The temporary table is declared without its schema part: for SESSION.T the dot is at
            // index 7, so T is written.
            int index = table.indexOf(".");
            if(index>=0)
            {
                table = table.substring(index+1);
            }
            query.append(table);
        }      
        query.append(" ( ");             
        
        // Create the fields:
        for(int j=0;j<nrOfFields;j++)
        {
            if(j!=0)
            {
                query.append(",");
            }
                
            query.append(def.getFieldName(j,lf));
            int fieldType = def.getFieldType(j,lf);
            int length =  def.getFieldLength(j,lf);
            // Type 1 becomes DECIMAL with the def's length as precision and its decimal count as
            // scale, so length 7 with 2 decimals gives DECIMAL(7,2).
            if(fieldType ==1 )
            {
                query.append(" DECIMAL(");
                query.append(def.getFieldLength(j,lf));
                query.append(',');
                query.append(def.getFieldNrOfDecimals(j,lf));               
                query.append(") ");
                if(nullAllowed==false)
                {
                   query.append("DEFAULT 0 NOT NULL");
                }
            }                   
            else if(fieldType ==0 )
            {
                // If bytes per char is 1:
                if (BYTES_PER_CHAR == 1)
                {
                    // With single-byte characters the length is compared directly: CHAR up to the
                    // CHAR limit, VARCHAR up to the VARCHAR limit, LONG VARCHAR beyond that.
                    if(length  <= DALProperties.getCharUpperLimit())                 
                    {
                        query.append(" CHAR(");
                        query.append(length);
                        query.append(") ");
                    }
                    else if(length  <= DALProperties.getCharVarUpperLimit())                  
                    {
                        query.append(" VARCHAR(");
                        query.append(length);
                        query.append(") ");
                    }
                    else
                    {
                        query.append(" LONG VARCHAR ");
                    }
                    if(nullAllowed==false)
                    {
                       query.append("DEFAULT '' NOT NULL");
                    }
                }
                // If bytes per char is 2:
                else
                {
                    // Make timestamp fields VARCHAR. 
                    if(def.isTimeStamp(j))
                    {
                        // Timestamp fields stay VARCHAR even with double-byte characters.
                        query.append(" VARCHAR(");
                        query.append(length);
                        query.append(") ");
                        if(nullAllowed==false)
                        {
                           query.append("DEFAULT '' NOT NULL");
                        }
                    }
                    else
                    {
                        // The limits are checked in bytes but the declared length is in
                        // characters, so length 100 at 2 bytes per char tests 200 against the
                        // limits and writes GRAPHIC(100).
                        if(length*BYTES_PER_CHAR  <= DALProperties.getCharUpperLimit())                 
                        {
                            query.append(" GRAPHIC(");
                            query.append(length);
                            query.append(") ");
                            if(nullAllowed==false)
                            {
                               query.append("DEFAULT G'' NOT NULL");
                            }
                        }
                        else if(length*BYTES_PER_CHAR  <= DALProperties.getCharVarUpperLimit())                 
                        {
                            query.append(" VARGRAPHIC(");
                            query.append(length);
                            query.append(") ");
                            if(nullAllowed==false)
                            {
                               query.append("DEFAULT G'' NOT NULL");
                            }
                        }
                        else
                        {
                            query.append(" LONG VARGRAPHIC ");
                            if(nullAllowed==false)
                            {
                               query.append("DEFAULT G'' NOT NULL");
                            }
                        }
                    }
                }
            }
            else if(fieldType==3)
            {
                // Type 3 is binary data stored as VARCHAR FOR BIT DATA. It gets NOT NULL but no
                // default.
                query.append(" VARCHAR(");
                query.append(def.getFieldLength(j,lf));
                query.append(") FOR BIT DATA ");
                if(nullAllowed==false)
                {
                  query.append("NOT NULL");
                }
            }
        }      
        query.append(')');  
        
        // If this is a normal create statement, add qualifier, otherwise just end the table statement.        
        if(task.getAccessType()==6000)
        {
            // A table space configured for the table holds both its data and its indexes. When
            // none is configured, no IN clause is written.
            String tableSpace =  QueryBuilder.getTableSpace(task.getTable()) ;
            if(tableSpace != null)
            {
                query.append(" IN " + tableSpace);   
                query.append(" INDEX IN " + tableSpace);
            }     
            // A PCTFREE setting other than -1 is applied by a second ALTER TABLE statement after a
            // semicolon, so the text holds two statements.
            if(DALProperties.getRuntimeTablePctFree() != -1)
            {
                query.append(";ALTER TABLE ");
                query.append(task.getTable());
                query.append(" PCTFREE " + DALProperties.getRuntimeTablePctFree());
            } 
        }
        else
        {
            // Temporary tables keep their rows across commits, are not logged, and are placed in
            // the configured temporary table space.
            query.append("ON COMMIT PRESERVE ROWS NOT LOGGED IN ");  
            query.append(DALProperties.getTemporaryTableSpace());
        }
    }   

    /**
     * Method to create and append the UDBMS schema exists query.
     */    
    protected void createSchemaExistsQuery(DALSubTask task)
    {
        DBString query = null;
        if(task.isTrace())
        {
            query = task.getTraceQuery();
        }
        else
        {
            query = task.getQuery();
        }
        query.setAppendPos(0);        
        // Yields one row holding 1 when the catalog lists the schema and no rows otherwise. The
        // schema name goes between the quotes exactly as given.
        query.append("SELECT CAST(1 AS DECIMAL(3,0)) FROM SYSCAT.SCHEMATA WHERE SCHEMANAME='");
        query.append(task.getSchema());
        query.append("'");       
    }

    /**
     * Method to create and append the UDBMS index create query.
     * @param task The DALSubTask object the query is built from
     * @see DALSubTask
     */
    public void createIndexQuery(DALSubTask task)
    {
        DBString query = null;
        if(task.isTrace())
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
        
      
        // When the task's schema is set, it qualifies the index name in place of the table's
        // schema.
        String indexSchema = task.getSchema();
        String table = task.getTable();
        boolean useExtraKeys = task.getUseExtraKeys();
        boolean unique  = task.getUnique();
        query.append("CREATE ");
        if(unique)
        {
           query.append("UNIQUE ");
        }
        query.append("INDEX "); 
    
        // Use the index schema if available, with the table name stripped of its schema
        if(indexSchema != null)
        { 
           // The index name is the schema, the unqualified table name and the LF name run
           // together: schema X, table S.T and LF name N give X.TN. A table without a dot is used
           // whole because indexOf returns -1.
           query.append(indexSchema + ".");
           query.append(table.substring(table.indexOf(".") + 1));
           query.append(def.getLFName(lf));      
        }
        else
        {
            query.append(table);
            query.append(def.getLFName(lf));
        }

        query.append(" ON ");
        query.append(table);                // table name
        query.append(" (");               // the fields separated by , and sorting order.
        int keys = def.getNrOfKeysInLF(lf);
        
        for(int i=0; i<keys;i++)
        {
            // Unless extra keys are wanted, the list stops at the first field added only to make
            // the index unique, and that key and all later keys are left out.
            if(!useExtraKeys)
            {
                if(def.isAddedFieldToMakeIndexUnique(lf, i))
                {
                    break;
                }
            }
            // The number of keys is capped: with a maximum of 16, keys 0 to 15 are written.
            if ( i == DALProperties.getMaxNrOfKeys() ) 
            {
                break;
            }
            if(i!=0) 
            {
                query.append(",");
            }
            query.append(def.getKeyName(lf,i));
            
            // Sort order 0 gives ascending. Any other value gives descending.
            if(def.getKeySortorder(lf,i)==0)            
            {
                query.append(" ASC");
            }
            else
            {
                query.append(" DESC");
            }
        }
        query.append(") ");
        // The options follow the closing parenthesis, each with a trailing space: CLUSTER if
        // requested, PCTFREE unless the setting is -1, and ALLOW REVERSE SCANS every time.
        if(task.isClusterIndex())
        {
            query.append("CLUSTER ");
        }
        if(DALProperties.getRuntimeIndexPctFree() != -1)
        {
            query.append("PCTFREE " + DALProperties.getRuntimeIndexPctFree() + " ");
        }    
        query.append("ALLOW REVERSE SCANS ");
    }
        
    /** Revision number */
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";

    /**
     * Runs when the class loads and registers this builder and its revision with the object
     * factory.
     */
    static // register this 
    {
        DALObjectFactory.registerClass("mvx.db.dal.udbms.QueryBuilderUDBMS", version);
    }  
 
}
