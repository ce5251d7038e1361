/*
 * Turns a DALSubTask into SQL text, and into a key string that describes the shape of that SQL.
 * createQueryKey and getQuery both dispatch on the task's numeric access type to per-statement
 * builders, which reset and refill the task's query-key, query or trace-query DBString buffers.
 * Values are written in one of three ways, chosen by the task's access strategy: as literals, as
 * '?' markers or as numbered stored-procedure parameters; trace mode always writes literals into a
 * separate trace buffer. A single static KeyBuilder, created when the class loads, appends
 * conditions for the SELECT, UPDATE, DELETE and aggregate builders. Subclasses must supply table
 * and index creation and may override the hint, wrapper and select-end hooks.
 */
package mvx.db.dal;

import java.util.StringTokenizer;

import mvx.app.common.MvxLang;
import mvx.db.common.GenericDef;
import mvx.util.DBString;
import mvx.util.MvxRecord;

/**
 * Holds no per-instance state of its own: every builder reads and writes the DALSubTask passed in,
 * while the KeyBuilder is shared by every instance and subclass.
 */
public abstract class QueryBuilder
{
   /**
    * Shared by all instances and subclasses. It is created once in the static block, and each new
    * builder is handed to it through init in the constructor.
    */
   protected static KeyBuilder                   keyBuilder                   = null;
   /**
    * Schema prefix that getTableSpace matches, followed by a dot, to choose the archive
    * tablespace.
    */
   protected static String                       ARCHIVE_SCHEMA = "MVXARCH";
   /**
    * Tablespace returned by getTableSpace for tables whose names start with the archive schema.
    */
   protected static String                       ARCHIVE_TABLESPACE = "TMVXARCH";
   
   /**
    * Passed with the class name to DALObjectFactory.registerClass when the class loads.
    */
   public static String                    version = "$Revision: /main/DEV_12/SP_12.4.6/20 $";

    static
    {
    	// Runs once per class load. The KeyBuilder class is then chosen through the factory from
    	// DALProperties.getKeyBuilderConfig, and the field was just set to null, so one builder is
    	// created here for the whole class.
    	DALObjectFactory.registerClass("mvx.db.dal.QueryBuilder", version);
    	
      // Instantiate a KeyBuilder. 
      if (keyBuilder == null)
        keyBuilder = (KeyBuilder)DALObjectFactory.getClass("mvx.db.dal", "KeyBuilder",
                                                           DALProperties.getKeyBuilderConfig(), true);
 
    }

    public
    QueryBuilder()
    {
      // Every construction calls init on the one shared KeyBuilder with the new instance, so that
      // KeyBuilder must already exist; the static block guarantees this before any constructor
      // runs.
      keyBuilder.init(this);
    }

    /**
     * Fills the task's query-key buffer by dispatching on the access type. Several types share one
     * key builder; for example, 1000 through 1009 all use createREADQueryKey, and their keys still
     * differ because that builder puts the access type in the key. An unlisted access type throws
     * DALException, whereas getQuery ignores it.
     */
    public void 
    createQueryKey(DALSubTask pTask)
    {
      switch (pTask.getAccessType())
      {
        case 1000 :
        case 1001 :
        case 1002 :
        case 1003 :
        case 1004 :
        case 1005 :
        case 1006 :
        case 1007 :
        case 1008 :
        case 1009 :
          createREADQueryKey(pTask);
        break;

        case 1010 :
          createAggQueryKey(pTask);
        break;

        case 2000 :
        case 2004 :
          createUPDATQueryKey(pTask);
        break;

        case 2001 :
        case 2002 :
          createWRITEQueryKey(pTask);
        break;
        
        case 2003 :  
          createDELETQueryKey(pTask);
        break;
        
        case 3000 :     
        case 3001 :
        case 3006 :
          // These three types get a key built from the query text already in the task. getQuery
          // has no case for them, so their query text is left untouched there.
          createOpenSQLKey(pTask);
        break;
        
        case 3002 :
        case 3003 :
        case 3005 :
          createOQFQueryKey(pTask);
        break;
        
        case 5000 :
        case 5002 :
        case 6000 :
        case 6001 :
        case 6002 :
        case 6008 :
        case 6010 :
          createDefaultQueryKey(pTask);
        break;

        case 5001 : 
        case 5003 :
        	createSchemaExistsQueryKey(pTask);
        break;
        
        case 6003 :
          createCopyTableQueryKey(pTask);
        break;

        case 6004 : 
        case 6005 :
          createSchemaQueryKey(pTask);
        break;
          
        case 6006 :
        case 6007 :
          createIndexQueryKey(pTask);                  
        break;

        case 6009 :
          createInsertIntoTmpTableQueryKey(pTask);
        break;

        default :
          // The message names the unhandled numeric type. No key is written, so the buffer keeps
          // whatever it held before.
          String msg = "Function " + pTask.getAccessType() + " not implemented";
          throw (new DALException(msg));
      }
    }

    /**
     * Builds the statement for the task's access type into the task's query buffer, or into its
     * trace buffer when tracing. A built query is reused: once setQueryBuilt(true) has been
     * recorded, later non-trace calls return at once.
     */
    public void 
    getQuery(DALSubTask pTask)
    {
      // Tracing never short-circuits and never sets the built flag, so each traced call rewrites
      // the trace buffer while the real query stays reusable.
      if (pTask.isQueryBuilt() &&
          !pTask.isTrace())
        return;

      switch (pTask.getAccessType())
      {
        case 1000 :
        case 1001 :
        case 1002 :
        case 1003 :
        case 1004 :
        case 1005 :
        case 1006 :
        case 1007 :
        case 1008 :
        case 1009 :
          createREADQuery(pTask);
        break;

        case 1010 :
          createAggQuery(pTask);
        break;

        case 2000 :
        case 2004 :
          createUPDATQuery(pTask);
        break;

        case 2001 :
        case 2002 :
          createWRITEQuery(pTask);
        break;
        
        case 2003 :  
          // The delete query is never marked as built.
          createDELETQuery(pTask);
        // Returning here skips the setQueryBuilt step at the end, so each getQuery call rebuilds
        // the DELETE from the task's current values.
        return;
        
        case 3002 :
          // Without temporary-table access, createOQFQuery changes nothing, so the query already
          // in the task is used as is.
          createOQFQuery(pTask, false);
        break;
        
        case 3003 :
          createOQFQuery(pTask, true);
        break;
        
        case 3005 :
          // Empty in this class, so the query is left unchanged unless a subclass overrides
          // createOQFSSQuery.
          createOQFSSQuery(pTask);
        break;

        case 5000 :
        case 5002 :
          createTableExistQuery(pTask);
        break;

        case 5001 :
        case 5003 :
          createSchemaExistsQuery(pTask);
        break;
        
        case 6000 :
          createTableQuery(pTask);
        break;

        case 6001 :
          createClearTableQuery(pTask);
        break;

        case 6002 :
        case 6010 :
          createDropTableQuery(pTask);              
        break;

        case 6003 :
          createCopyTableQuery(pTask);
        break;

        case 6004 :
          createDropSchemaQuery(pTask);
        break;
        
        case 6005 : 
          createSchemaQuery(pTask);
        break;

        case 6006 :
          createIndexQuery(pTask);                  
        break;

        case 6007 :
          createDropIndexQuery(pTask);
        break;

        case 6008 :
        {
          GenericDef d = pTask.getDef();
          // A dynamic join definition is marked as allowing nulls before the same table-creation
          // path used by type 6000 runs.
          if (d.isDynamicJoin()) {
          	pTask.setNullAllowed(true);
          }
          createTableQuery(pTask);
        }
        break;

        case 6009 :
          createInsertIntoTmpTableQuery(pTask);
        break;

        default :
        // Unlisted types build nothing here but still reach the end and are marked built, so later
        // calls do not retry them.
        break;
      }

      if (!pTask.isTrace())
      // Indicate that the query is built so that we don't
      // have to do it again.
      pTask.setQueryBuilt(true);
    }

    /**
     * Writes the table (or the MDB for MOP access), access type, LF and key/position counts, then
     * the selection, split marker, record count, scan shape, session and dynamic-definition parts.
     * For table T, type 1001, LF 2, one key value, pos 0, one position value, selection {0,2,1}
     * and 50 wanted records, with no split, scan or session part, the key is
     * T_1001__2_1_0_1010_50.
     */
    protected void 
    createREADQueryKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();
      String table = pTask.getTable();
      int accessType = pTask.getAccessType();
      int lf = pTask.getLF();
      int nrOfKeyVals = pTask.getNrOfKeyVals();
      int pos = pTask.getPos();
      int nrOfPosVals = pTask.getNrOfPosVals();
      int nrOfRecs = pTask.getWantedNrRecs();

      // Resetting the append position reuses the buffer; without it the new key would be appended
      // to the previous one.
      queryKey.setAppendPos(0);

      if (pTask.isMOPAccess())
        queryKey.append(pTask.getMDB());
      else
        queryKey.append(table);

      queryKey.append('_');
      queryKey.append(accessType);
      queryKey.append('_');
      queryKey.append('_');
      queryKey.append(lf);
      queryKey.append('_');
      queryKey.append(nrOfKeyVals);
      queryKey.append('_');
      queryKey.append(pos);
      queryKey.append('_');
      queryKey.append(nrOfPosVals);

      byte[] selection = pTask.getSelection();
      if (selection != null)
        queryKey.append(selectionAsString(selection));

      // Position values beyond the key values; for example, 1 key value and 3 position values give
      // 2. The 'S' plus sub-index marker is added only when such values exist, splitting is
      // configured and strategy 2 is not in use.
      int nrPos = nrOfPosVals - nrOfKeyVals;
      boolean split = DALProperties.splitPositionKeyQuery();

      if ((nrPos > 0) && split &&
          (pTask.getDBAccessStrategy() != 2))
      {
        queryKey.append('S');
        queryKey.append(pTask.getSubIndex());
      }

      queryKey.append('_');
 
      // A record count of zero or less leaves nothing after the trailing underscore.
      if (nrOfRecs > 0)
        queryKey.append(nrOfRecs);

      appendScanFieldsKey(pTask);

      // Under strategy 2 the key also carries the session id in hex, so each session gets its own
      // key.
      if (pTask.getDBAccessStrategy() == 2)
      {
        queryKey.append('_');
        queryKey.append(sidToHexString(pTask.getSessionID()));
      }

      // Dynamic LFs add field names, key order and select/omit text, so the key changes when any
      // of these change.
      if((pTask.getDef()!=null) && (pTask.getDef().isDynamic(lf)))
      	addDynamicQueryKey(queryKey,pTask.getDef(),lf);

    }

    /**
     * For OSS definitions, all field names of the LF are concatenated without separators. For
     * sort-option LFs, each key adds '_', its field index and its sort order (for example, field 4
     * with order 1 adds _41), followed by the select/omit condition when there is one.
     */
    protected void addDynamicQueryKey(DBString s,GenericDef def,int lfNr) {
    	if (def.isOSSDef()) {
    		// Add all field names of the LF.
    		for(int i=0;i<def.getNrOfFields(lfNr);i++){
    		  s.append(def.getFieldName(i,lfNr));
    		}
    	}

    	if(def.isSorOpt(lfNr)) {
    		// Add the key fields and their sort order.
    		for(int i=0;i<def.getNrOfKeysInLF(lfNr);i++) {
    			int fieldIndex=def.getKeyPtr(lfNr, i);
    	    s.append("_"+fieldIndex);
    	    s.append(def.getKeySortorder(lfNr,i));
    		}
 
    		String so=def.getSelectOmitCond(lfNr);
    		if (so!=null) s.append(so);
    	}
    }

    /**
     * Adds nothing when the task has no scan string. Otherwise each scan field adds its optional
     * delimiter, operator, field number and value count; operator 'A' on field 3 with two values
     * and no delimiters gives _A_3_2_. Assumes scanOp, scanVals and delims are at least as long as
     * scanFields. A delimiter array with one extra entry contributes that last element at the end.
     */
    private void appendScanFieldsKey(DALSubTask pTask)
    {
      String scanStr = pTask.getScanString();
      if (scanStr != null)
      {
        DBString queryKey = pTask.getQueryKey();
        queryKey.append('_');

        char scanOp[] = pTask.getScanOp();
        int scanFields[] = pTask.getScanFields();

        String delims[] = pTask.getScanDelims();
        String scanVals[][] = pTask.getScanVals();

        for (int i = 0; i < scanFields.length; i++)
        {
          if (delims != null)
          {
            queryKey.append(delims[i]);
            queryKey.append('_');
          }
          queryKey.append(scanOp[i]);
          queryKey.append('_');
          queryKey.append(scanFields[i]);
          queryKey.append('_');
          queryKey.append(scanVals[i].length);
          queryKey.append('_');
        }

        if ((delims != null) &&
            (delims.length > scanFields.length))
          queryKey.append(delims[delims.length-1]);
      }
    }

    /**
     * The key uses the constant 2001 rather than the task's access type, so both insert types,
     * 2001 and 2002, share one key per table.
     */
    protected void 
    createWRITEQueryKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();
      String table = pTask.getTable();
      int lf = pTask.getLF();

      queryKey.setAppendPos(0);

      queryKey.append(table);
      queryKey.append('_');
      queryKey.append(2001);


      if (pTask.getDBAccessStrategy() == 2)
      {
        queryKey.append('_');
        queryKey.append(sidToHexString(pTask.getSessionID()));
      }
      
      if((pTask.getDef()!=null) && (pTask.getDef().isDynamic(lf)))
      	addDynamicQueryKey(queryKey,pTask.getDef(),lf);
    }

    /**
     * Keys on table, access type, LF and the changed-field pattern from selectionAsString, because
     * the SET list built later depends on which fields changed. A null selection writes ALL.
     */
    protected void 
    createUPDATQueryKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();
      String table = pTask.getTable();
      int lf = pTask.getLF();
      byte[] selection = pTask.getSelection();

      queryKey.setAppendPos(0);

      queryKey.append(table);
      queryKey.append('_');
      queryKey.append(pTask.getAccessType());
      queryKey.append('_');
      queryKey.append(lf);
      queryKey.append('_');
      queryKey.append(selectionAsString(selection));

      appendScanFieldsKey(pTask);
                  
      if (pTask.getDBAccessStrategy() == 2)
      {
        queryKey.append('_');
        queryKey.append(sidToHexString(pTask.getSessionID()));
      }
      
      if((pTask.getDef()!=null) && (pTask.getDef().isDynamic(lf)))
      	addDynamicQueryKey(queryKey,pTask.getDef(),lf);
    }

    /**
     * Uses the constant 2003 plus the LF and the number of key values, so deletes with a different
     * number of key values get different keys.
     */
    protected void 
    createDELETQueryKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();
      String table = pTask.getTable();
      int lf = pTask.getLF();
      int nrOfKeyVals = pTask.getNrOfKeyVals();

      queryKey.setAppendPos(0);

      queryKey.append(table);
      queryKey.append('_');
      queryKey.append(2003);
      queryKey.append('_');
      queryKey.append(lf);
      queryKey.append('_');
      queryKey.append(nrOfKeyVals);
      
      appendScanFieldsKey(pTask);
      
      if (pTask.getDBAccessStrategy() == 2)
      {
        queryKey.append('_');
        queryKey.append(sidToHexString(pTask.getSessionID()));
      }
      
      if((pTask.getDef()!=null) && (pTask.getDef().isDynamic(lf)))
      	addDynamicQueryKey(queryKey,pTask.getDef(),lf);
    }

    /**
     * The key is the query text the task currently holds, followed by '_' and the access type, so
     * it reflects whatever text is present when this is called.
     */
    protected void 
    createOpenSQLKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();

      queryKey.setAppendPos(0);
      queryKey.append(pTask.getQuery());
      queryKey.append('_');
      queryKey.append(pTask.getAccessType());
    }

    /**
     * Index keys combine table, access type and LF, matching createDropIndexQuery, which builds a
     * separate index name for each LF.
     */
    protected void 
    createIndexQueryKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();

      queryKey.setAppendPos(0);

      queryKey.append(pTask.getTable());
      queryKey.append('_');
      queryKey.append(pTask.getAccessType());
      queryKey.append('_');
      queryKey.append(pTask.getLF());
    }

    /**
     * Both the source and destination tables appear in the key. Any text already in the task's
     * query buffer is added too, so the same table pair with different query text gets a different
     * key.
     */
    protected void 
    createCopyTableQueryKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();

      queryKey.setAppendPos(0);

      queryKey.append(pTask.getDestTable());
      queryKey.append('_');
      queryKey.append(pTask.getAccessType());
      queryKey.append('_');
      queryKey.append(pTask.getTable());

      if (pTask.getQuery().getAppendPos() > 0)
        queryKey.append(pTask.getQuery());
    }

    /**
     * Used for the existence, create, clear and drop types, whose key is only the table name and
     * access type.
     */
    protected void 
    createDefaultQueryKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();

      queryKey.setAppendPos(0);

      queryKey.append(pTask.getTable());
      queryKey.append('_');
      queryKey.append(pTask.getAccessType());
    }

    protected void 
    createOQFQueryKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();

      queryKey.setAppendPos(0);
      queryKey.append(pTask.getTable());
      queryKey.append('_');
      queryKey.append(pTask.getAccessType());
    }    

    /**
     * MDB and LF are joined with no separator; for example, MDB X and LF 12 give X12_6009.
     */
    protected void 
    createInsertIntoTmpTableQueryKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();

      queryKey.setAppendPos(0);
      queryKey.append(pTask.getMDB());
      queryKey.append(pTask.getLF());
      queryKey.append('_');
      queryKey.append(pTask.getAccessType());
    }
    
    /**
     * Marks list tasks with _l, then adds the LF, key-value count and aggregated column index; the
     * access type is not included. Table T, a list task, LF 1, two key values and column 5 give
     * T_l_1_2_5.
     */
    protected void 
    createAggQueryKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();

      queryKey.setAppendPos(0);

      queryKey.append(pTask.getTable());
      if (pTask.getList())
      {
        queryKey.append('_');
        queryKey.append('l');
      }
      queryKey.append('_');
      queryKey.append(pTask.getLF());
      queryKey.append('_');
      queryKey.append(pTask.getNrOfKeyVals());
      queryKey.append('_');
      queryKey.append(pTask.getColIndex());
    }

    /**
     * Keys on schema name and access type only; the table name plays no part.
     */
    protected void 
    createSchemaExistsQueryKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();

      queryKey.setAppendPos(0);

      queryKey.append(pTask.getSchema());
      queryKey.append('_');
      queryKey.append(pTask.getAccessType());	
    }
    
    protected void 
    createSchemaQueryKey(DALSubTask pTask)
    {
      DBString queryKey = pTask.getQueryKey();

      queryKey.setAppendPos(0);

      queryKey.append(pTask.getSchema());
      queryKey.append('_');
      queryKey.append(pTask.getAccessType());
    }
    
    /**
     * Construct a SQL Query.
     **/
    protected void
    createREADQuery(DALSubTask pTask)
    {
      GenericDef d = pTask.getDef();

      // Definitions with multiple record formats take a separate path that builds one sub-select
      // per stream.
      if (d.isMultipleRF())
      {
        createMultipleRFQuery(pTask);
        return;
      }

      DBString query = null;

      // Trace mode writes into the separate trace buffer, so the real query already built for the
      // task is not overwritten.
      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      query.setAppendPos(0);

      // The wrapper hook is empty here. A subclass can prefix the statement, and
      // storedProcPostWrapper runs after the statement is complete.
      if (pTask.getDBAccessStrategy() == 2)
     	  storedProcPreWrapper(0, pTask, query);
   
      String table = pTask.getTable();

      // The base appendPreHint writes only SELECT, so both branches give the same text unless a
      // subclass adds a hint.
      if (DALProperties.preHintQuery())
        appendPreHint(pTask, query);
      else
        query.append("SELECT ");

      appendSelectedFields(pTask, query);

      query.append(" FROM ");

      // Join LFs outside OQF mode list the aliased inner tables and open the WHERE clause with the
      // join conditions. Every other read selects from the plain table name.
      if (d.isJoinFile(pTask.getLF()) &&
          (pTask.getOQFMode() == 0))
      {
        appendJoinTables(pTask, query);

        query.append(" WHERE ");
        // Extended JOIN INFO.
        query.append(d.getJoinConditionsEx(pTask.getLF()));
      }
      else
        query.append(table);

      query.append(' ');

      // The shared KeyBuilder is given only the task; its conditions must land after the FROM part
      // and before the ORDER BY appended next. ORDER BY is added only when fewer key values than
      // LF keys are given: 2 of 3 keys adds it, 3 of 3 does not.
      keyBuilder.buildKey(pTask);

      // Order by only required if positional key in SQL.
      if (pTask.getNrOfKeyVals() < d.getNrOfKeysInLF(pTask.getLF()))
        appendOrderBy(pTask, query);
            
      if (DALProperties.postHintQuery())
        appendPostHint(pTask, query);

      // The base class ends every single-format read with FOR READ ONLY; subclasses can replace
      // this through appendSelectEnd.
      appendSelectEnd(pTask, query);

      if (pTask.getDBAccessStrategy() == 2)
        storedProcPostWrapper(query);
    }
    
    protected void
    createMultipleRFQuery(DALSubTask pTask)
    {
      DBString query = null;

      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      GenericDef d = pTask.getDef();
      query.setAppendPos(0);
      String str = null;

      // Loop over the subqueries ('streams').
      for (int i = 0; (str = d.getSelect(i)) != null; i++)
      {
        // Set the current RF. This is needed for getting the correct
        // table which will be different for every stream.
        pTask.setCurrentRF(i);

        // Each stream starts with a space, so it is not run into the text of the previous stream.
        query.append(' ');

        // Get the select part from the query.
        int index = str.lastIndexOf(" ");
        // Everything up to and including the last space of the stored select is kept, and the
        // final word is replaced by the stream's inner table. SELECT A,B FROM T1 becomes SELECT
        // A,B FROM followed by inner table 0.
        query.append(str.substring(0, index+1));
        query.append(pTask.getInnerTable(i));
        query.append(' ');

        // Get the where part from the query.
        keyBuilder.buildKey(pTask);
      }

      // Order by only required if positional key in SQL.
      if (pTask.getNrOfKeyVals() < d.getNrOfKeysInLF(pTask.getLF()))
        appendOrderByMOP(pTask, query);

      // Any ordering added above uses the a-numbered aliases from appendOrderByMOP rather than
      // field names; the read-only ending then follows, as for single-format reads.
      appendSelectEnd(pTask, query);
    }

    protected void 
    createUPDATQuery(DALSubTask pTask)
    {
      DBString query = null;

      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      query.setAppendPos(0);

      int nrSetVals = 0;
      GenericDef d = pTask.getDef();
      int lf = pTask.getLF();
      String fields[] = d.getNames(lf);
      String table = pTask.getTable();
      byte[] selection = pTask.getSelection();
      
      query.setAppendPos(0);

      query.append(" UPDATE ");

      query.append(table);

      query.append(" SET ");

      // A null selection sets every field of the LF. A selection of {1,2,0,3} sets only fields 1
      // and 3, giving SET F1=v,F3=v.
      for (int i = 0; i < fields.length; i++)
      {
        // Only update the fields that have changed.
     	// Start with some value than select=0 or 1 (not touched value)
      	if ((selection == null) ||  (selection[i]>1) )
        {
          if (nrSetVals != 0)
            query.append(',');

          query.append(fields[i]);
          query.append('=');

          // Values come from the new-value record (type 0) at field index i. Under strategy 2 the
          // parameter is named P(i+1) from the field index, not from the count of fields already
          // set.
          appendField(0, i, 0, pTask, query);
          nrSetVals++;
        }
      }
      
      query.append(' ');

      // Holds the word that introduces the next condition, starting as WHERE. The KeyBuilder
      // receives it together with the running count of values.
      DBString operator= new DBString(5);
      operator.append("WHERE");

      if (pTask.getNrOfKeyVals() > 0)
      {
        // The running count starts at the number of SET entries and grows by whatever each
        // KeyBuilder call returns.
        nrSetVals += keyBuilder.appendKeyFields(operator, nrSetVals, pTask, query);
      }

      if (pTask.getScanFields()!=null)
      {
        nrSetVals += keyBuilder.appendScanFields(operator, nrSetVals, pTask, query);
      }
    }

    protected void 
    createWRITEQuery(DALSubTask pTask)
    {
      DBString query = null;

      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      String table = pTask.getTable();
      int nrOfFields = pTask.getNrOfNewVals();

      query.setAppendPos(0);

      query.append("INSERT INTO ");
      query.append(table);
      query.append(" VALUES ( ");

      // No column list is written, so the nrOfNewVals values must follow the table's column order.
      // Two values give INSERT INTO T VALUES ( v0,v1 ).
      for (int i = 0; i < nrOfFields; i++)
      {
        if (i != 0)
          query.append(',');

        appendField(0, i, 0, pTask, query);
      }

      query.append(" )");
    }

    protected void 
    createDELETQuery(DALSubTask pTask)
    {
      int nrSetVals = 0;

      DBString query = null;

      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      GenericDef d = pTask.getDef();
      String table = pTask.getTable();

      query.setAppendPos(0);

      query.append("DELETE FROM ");

      query.append(table);

      query.append(' ');
            
      DBString operator= new DBString(5);
      operator.append("WHERE");
      
      // Key conditions are always requested, even with no key values. The count they report
      // decides whether later parts are introduced with AND instead of WHERE.
      nrSetVals += keyBuilder.appendKeyFields(operator, nrSetVals, pTask, query);
      
      if (pTask.getScanFields()!=null)
      {
        if (nrSetVals>0)
        {
          operator.setAppendPos(0);
          operator.append("AND");
        }
        nrSetVals += keyBuilder.appendScanFields(operator, nrSetVals, pTask, query);
      }

      // The LF's select/omit conditions are appended last, joined with AND when any condition came
      // before.
      if (d.isSelectOmit(pTask.getLF()))
      {
        if (nrSetVals>0)
        {
          operator.setAppendPos(0);
          operator.append("AND");
        }
        keyBuilder.appendSelectOmit(operator, nrSetVals, pTask, query);
      }

    }

    /**
     * This method creates a query on a specific table that returns no
     * records. If the table does not exist a exception will be
     * thrown.
     *
     * "Driver" dependent code will be handled in derived classes.
     */
    protected void 
    createTableExistQuery(DALSubTask pTask)
    {
      DBString query = null;
      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      query.setAppendPos(0);

      // A constant column keeps the select list independent of the table's columns, and 1 = 0
      // makes the result empty.
      query.append("SELECT CAST(1 AS DECIMAL(3,0)) FROM ");
      query.append(pTask.getTable());
      query.append(" WHERE 1 = 0");
    }

    /**
     * Create a query to drop a table.
     */
    public void 
    createDropTableQuery(DALSubTask pTask)
    {
      DBString query = null;
      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      query.setAppendPos(0);

      query.append("DROP ");
      query.append("TABLE ");
      query.append(pTask.getTable());
    }

    /**
     * Construct a query to delete all records from a table.
     */
    protected void
    createClearTableQuery(DALSubTask pTask)
    {
      DBString query = null;
      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      query.setAppendPos(0);

      // No WHERE clause is added, so every row of the table is removed.
      query.append("DELETE FROM ");
      query.append(pTask.getTable());
    }

    /**
     * Construct a query to copy the data from one table to another.
     * This query only works if the structure of the 2 table are similiar.
     */
    protected void
    createCopyTableQuery(DALSubTask pTask)
    {
      DBString query = null;
      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      query.setAppendPos(0);

      // Neither side has a column list, so columns are matched by position.
      query.append("INSERT INTO ");
      query.append(pTask.getDestTable());
      query.append(" SELECT * FROM ");
      query.append(pTask.getTable());
    }

    /**
     * Create query to drop A MVX index.
     */
    protected void 
    createDropIndexQuery(DALSubTask pTask)
    {
      DBString query = null;
      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      GenericDef d = pTask.getDef();
      String table = pTask.getTable();
      String indexSchema = pTask.getSchema();
      String indexName=null;

      // With a schema, the part of the table name after its first dot is placed in that schema:
      // table LIB.FILE, schema IDX and LF name L1 give IDX.FILEL1. A name without a dot is used
      // whole. Without a schema the qualified table name is kept, giving LIB.FILEL1.
      if (indexSchema!=null)
        indexName = indexSchema+"."+table.substring(table.indexOf(".")+1);
      else
        indexName=table;
      
      indexName = indexName + d.getLFName(pTask.getLF());

      query.setAppendPos(0);

      query.append("DROP INDEX ");
      query.append(indexName);
    }
    
    /**
     * Create query to create a MVX table.
     * For each DB we have to use an specify query construction.
     */
    protected abstract void 
    createTableQuery(DALSubTask pTask);
    
    /**
     * Create query to create a MVX index.
     * For each DB we have to use an specify query construction.
     */
    public abstract void 
    createIndexQuery(DALSubTask pTask);


    /**
     * Build a query for a MVX OQF query with True SQL mode.
     */
    protected void 
    createOQFQuery(DALSubTask pTask, boolean pTmpTableAccess)
    {
      DBString query = pTask.getQuery();

      // Only temporary-table access rewrites the query. The new statement reads from the task's
      // table and copies the ordering that follows ORDER BY in the current real query, up to its
      // append position, so that query must already contain ORDER BY.
      if (pTmpTableAccess)
      {
        DBString ttQuery = new DBString(pTask.getQuery().length());
        ttQuery.append("SELECT * FROM ");
        ttQuery.append(pTask.getTable());        
        ttQuery.append(" ORDER BY ");
        
        int index = 0;
        int tmpIndex = 0;        
        index = query.indexOf("ORDER BY ") + 9;
        tmpIndex = query.getAppendPos();
        
        String orderBy = query.substring(index, tmpIndex).toString();
        
        // ORDER BY sometimes can contain table name (table.column - but it can be owner.table.column)
        // TEMPORARY TABLE MUST NOT CONTAIN TABLE NAME!!!!!!!!
        if (orderBy.indexOf(".") < 0)
        {
           // no table name is used in string
           ttQuery.append(orderBy);
        }
        else
        {
           // remove table name - in order by can be more then one column
           StringTokenizer tok = new StringTokenizer(orderBy, ",");
           // Each comma-separated term with a dot after its first character is replaced by the
           // text after its last dot, so S.T.A, B becomes A, B.
           DBString newOrderBy = new DBString(orderBy.length());
           newOrderBy.append(orderBy);
           while (tok.hasMoreTokens())
           {
              String field = tok.nextToken();
              if (field.indexOf(".") > 0)
              {
                 int lastIndex = field.lastIndexOf(".") + 1;
                 String s = field.substring(lastIndex);
                 newOrderBy.replaceFirst(field, s);
              }
           }
           ttQuery.append(newOrderBy);
        }
        // A new DBString replaces the task's buffer instead of refilling it. The text was taken
        // from the real query even when tracing.
        if (pTask.isTrace()) pTask.setTraceQuery(ttQuery);
        else pTask.setQuery(ttQuery);
      }
    }    
    
    protected void
    createOQFSSQuery(DALSubTask pTask)
    {
    }

    protected void 
    createInsertIntoTmpTableQuery(DALSubTask pTask)
    {
      GenericDef d = pTask.getDef();
      int lf = pTask.getLF();
      // Reads the query already built for the task, which must contain ORDER BY, and turns it into
      // an INSERT INTO the task's table without the ordering.
      DBString query = pTask.getQuery();
      DBString tmp = new DBString(25000);

      tmp.setAppendPos(0);

      tmp.append("INSERT INTO ");
      tmp.append(pTask.getTable());

      int startIndex = 0;
      int endIndex = 0;
      
      // Special construction for handling dynamic joins.
      if ((query.indexOf("SELECT * ") >= 0) &&
          (d.getLFName(lf).charAt(0) == 'J'))
      {
        // A SELECT * over an LF whose name starts with J gets an explicit column list from the
        // definition. The rest of the query is taken from after '* ' up to ORDER BY.
        int nrOfFields = d.getNrOfFields(lf);

        tmp.append(" SELECT ");

        for (int i = 0; i < nrOfFields; i++)
        {
          if (i != 0)
            tmp.append(',');

          tmp.append(d.getFieldName(i,lf));
        }

        startIndex = query.indexOf("* ") + 2;
        endIndex = query.indexOf("ORDER BY");

        tmp.append(' ');
        tmp.append(query.substring(startIndex, endIndex));
      }
      else
      {
        // Remove the ORDER BY part from the query string.
        endIndex = query.indexOf("ORDER BY");
        // Otherwise the original select is copied up to ORDER BY: SELECT A FROM T WHERE X=1 ORDER
        // BY A becomes INSERT INTO TMP SELECT A FROM T WHERE X=1 followed by a space.
        tmp.append(' ');
        tmp.append(query.substring(0, endIndex));
      }

      // As in createOQFQuery, the buffer object itself is replaced.
      if (pTask.isTrace())
        pTask.setTraceQuery(tmp);
      else
        pTask.setQuery(tmp);
    }

    protected void 
    createAggQuery(DALSubTask pTask)
    {
      GenericDef d = pTask.getDef();
      int lf = pTask.getLF();
      int colIndex = pTask.getColIndex();
      String table = pTask.getTable();

      DBString query = null;
      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      query.setAppendPos(0);

      // Definitions with multiple record formats are rejected after the buffer was reset, so it is
      // left empty.
      if (d.isMultipleRF())
      {
        String msg = "COLUMN_AGGREGATE not implemented for multiple " +
                     "record format files!";

        throw (new DALException(msg));
      }

      String colName = d.getFieldName(colIndex, lf);
      query.append("SELECT ");

      // Field type 1 is the numeric case, as in setVal, and only it gets a SUM, cast with the
      // column's own decimal count; 2 decimals give DECIMAL(18, 2).
      boolean numeric = (d.getFieldType(colIndex, lf) == 1);

      query.append("MIN(");
      query.append(colName);
      query.append("), MAX(");
      query.append(colName);
      query.append("), CAST(COUNT(*) AS DECIMAL(15, 0)) ");

      if (numeric)
      {
        int numDec = d.getFieldNrOfDecimals(colIndex, lf);

        query.append(", CAST(SUM(");
        query.append(colName);
        query.append(") AS DECIMAL(18, ");
        query.append(numDec);
        query.append("))");
      }

      query.append("FROM ");
      query.append(table);
      query.append(' ');

      // The key builder then adds the conditions. No ORDER BY or read-only ending is appended for
      // aggregates.
      keyBuilder.buildKey(pTask);
    }
    
    protected void 
    createSchemaExistsQuery(DALSubTask pTask)
    {
      DBString query = null;
      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      query.setAppendPos(0);

      // The statement creates a one-column table named LIBTST in the given schema rather than
      // querying a catalog.
      query.append("CREATE TABLE ");
      query.append(pTask.getSchema());      
      query.append('.');      
      query.append("LIBTST(F1 CHAR(1))");      
    }
    
    protected void 
    createDropSchemaQuery(DALSubTask pTask)
    {
      DBString query = null;
      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      query.setAppendPos(0);

      query.append("DROP SCHEMA ");
      query.append(pTask.getSchema());      
    }
    
    protected void 
    createSchemaQuery(DALSubTask pTask)
    {
      DBString query = null;
      if (pTask.isTrace())
        query = pTask.getTraceQuery();
      else
        query = pTask.getQuery();

      query.setAppendPos(0);

      query.append("CREATE SCHEMA ");
      query.append(pTask.getSchema());      
    }    
    
    /**
     * Append the fields that should be selected to the query string.
     */ 
    protected void 
    appendSelectedFields(DALSubTask pTask, DBString pQuery)
    {
      int nrFieldsSet = 0;
      GenericDef d = pTask.getDef();
      int lf = pTask.getLF();
      IResultSetDef rsDef = pTask.getRSDef();
      byte[] selection = null;

      // Join LFs outside OQF mode list every field qualified by its table, and the selection is
      // not consulted.
      if (d.isJoinFile(lf) && (pTask.getOQFMode() == 0))
      {
        int nrOfFields = d.getNrOfFields(lf);
        
        for (int i = 0; i < nrOfFields; i++)
        {

            if (i != 0)
          pQuery.append(',');

            pQuery.append(d.getTableNameForField(i, lf));
            pQuery.append('.');
            pQuery.append(d.getFieldName(i, lf));
        }        
      }
      else
      {  
        // Without a result-set definition or a selection, all columns are read with *.
        if (rsDef == null)
          pQuery.append('*');
        else
        {
          selection = rsDef.getSelection();

          if (selection == null)
            pQuery.append('*');
          else
          {
            int nrOfFieldsToSet = rsDef.getNrOfFields();

            for (int i = 0; i < selection.length; i++)
            // start with some value above select=0 or 1 (not touched value)
            if (selection[i]>1)
            {
              // Only fields with a selection value above 1 are named. Commas are omitted when the
              // definition reports exactly one field; selection {0,3,2} with a field count of 2
              // gives F1,F2.
              if ((nrFieldsSet != 0) &&
                  (nrOfFieldsToSet != 1))
                pQuery.append(',');

              pQuery.append(d.getFieldName(i,lf));
              nrFieldsSet++;
            }
          }
        }  
      }
        
    }

    /**
     * Writes one scan condition: the field, its operator and the values at scan index subKeyIndex.
     * Operators '0' to '6' and 'A' to 'G' map to =, <>, LIKE, >, >=, <, <=, and the letter forms
     * compare UPPER(field). 'H' is BETWEEN, with values joined by AND; 'I' is IN, closed with a
     * parenthesis. 'I' on character field F with values A and B, written as literals, gives F IN
     * ('A','B').
     */
    public void 
    appendScanField(int startIndex, int subKeyIndex, int scanField, char scanOp, DALSubTask pTask, DBString pQuery)
    {
      GenericDef d = pTask.getDef();

      // Append the scanned field, in upper case for 'A'..'G'.
      switch(scanOp)
      {
        case '0' :
        case '1' :
        case '2' :
        case '3' :
        case '4' :
        case '5' :
        case '6' :
        case 'H' :
        case 'I' : 
          // MOP access names the field as it appears in the current record format, which
          // createMultipleRFQuery sets for each stream.
          if (pTask.isMOPAccess())
          {
            int rf = pTask.getCurrentRF();
            pQuery.append(d.getnRFFieldName(scanField,rf));
          }
          else
            appendFieldName(scanField, pTask, pQuery);
          
        break;
			
        case 'A' :
        case 'B' :
        case 'C' :
        case 'D' :
        case 'E' :
        case 'F' :
        case 'G' : {
      
             pQuery.append("UPPER(");
          if (pTask.isMOPAccess())
          {
            int rf = pTask.getCurrentRF();
                pQuery.append(d.getnRFFieldName(scanField,rf));
          }
          else
            appendFieldName(scanField, pTask, pQuery);
             pQuery.append(')');
        }
         break;        
      }

      // Get the scan operator.
      switch (scanOp)
      {
        case 'A' : 
        case '0' :
          pQuery.append('=');
        break;

        case 'B' : 
        case '1' :
          pQuery.append("<>");
        break;

        case 'C' : 
        case '2' :
          pQuery.append(" LIKE ");
        break;

        case 'D' : 
        case '3' :
          pQuery.append('>');
        break;

        case 'E' : 
        case '4' :
          pQuery.append(">=");
        break;

        case 'F' : 
        case '5' :
          pQuery.append('<');
        break;

        case 'G' : 
        case '6' :
          pQuery.append("<=");
        break;

        case 'H' :
    				pQuery.append(" BETWEEN ");
        break;

        case 'I' :
          pQuery.append(" IN (");
        break;
      }

      // scanVals must hold an entry at subKeyIndex; an empty entry leaves the operator with no
      // values after it.
      String scanVals[][] = pTask.getScanVals();

      // Append the scan values.
      for (int i = 0; i < scanVals[subKeyIndex].length; i++)
      {
        if (i != 0)
        {
          switch (scanOp)
          {
            case 'H' :
              pQuery.append(" AND ");
            break;
            
            default :
              pQuery.append(',');
          }
        }
        // Values are written as scan values (type 3). Literals have * turned into % and quotes
        // doubled, while the prepared and stored-procedure strategies write markers instead.
        appendField(startIndex, subKeyIndex, i,
    		              3, pTask, pQuery);
      }

      // Add ')' in case of the IN-operator.
      switch(scanOp)
      {
        case 'I' :
          pQuery.append(')');
        break;
      }
    }

    /**
     * Lists every key field of the LF and adds DESC when the reverse flag and the key's sort order
     * disagree. Sort order 1 without reverse, or 0 with reverse, gives DESC.
     */
    protected void 
    appendOrderBy(DALSubTask pTask, DBString pQuery)
    {
      GenericDef d = pTask.getDef();
      int lf = pTask.getLF();
      boolean reverse = pTask.isReverseAccess();

      pQuery.append(" ORDER BY ");

      for (int i = 0; i < d.getNrOfKeysInLF(lf); i++)
      {
        if (i != 0)
          pQuery.append(',');

        appendKeyFieldName(i,pTask,pQuery);
          
        // Append DESC when the resulting sort order (taking reverse
        // access into account) is descending.
        if (    (reverse  && (d.getKeySortorder(lf, i) == 0)) 
                || (!reverse) && (d.getKeySortorder(lf, i) == 1) )
            pQuery.append(" DESC ");
      }
    }

    /**
     * Refers to columns by the letter a plus the key pointer minus one; key pointer 3 gives a2.
     */
    protected void 
    appendOrderByMOP(DALSubTask pTask, DBString pQuery)
    {
      GenericDef d = pTask.getDef();
      int lf = pTask.getLF();
      boolean reverse = pTask.isReverseAccess();

      pQuery.append(" ORDER BY ");
      
      int totNrOfKeyFields = d.getNrOfKeysInLF(lf);

      for (int i = 0; i < totNrOfKeyFields; i++)
      {
          if (i != 0)
              pQuery.append(',');

          pQuery.append('a');
          pQuery.append(d.getKeyPtr(lf,i)- 1);
          
          // Append DESC when the resulting sort order (taking reverse
          // access into account) is descending.
          if (    (reverse  && (d.getKeySortorder(lf, i) == 0)) 
                  || ((!reverse) && (d.getKeySortorder(lf, i) == 1) ) )
              pQuery.append(" DESC");
      }
    }
    
    /**
     * Hook for subclasses. In reads, this text follows ORDER BY and any post hint.
     */
    protected void 
    appendSelectEnd(DALSubTask pTask, DBString pQuery)
    {
      pQuery.append(" FOR READ ONLY");
    }

    protected void
    appendPreHint(DALSubTask pTask, DBString pQuery)
    {
    	// When pre hints are enabled, createREADQuery relies on this hook to start the statement,
    	// so overrides must still write SELECT.
    	pQuery.append("SELECT ");
    }

    /**
     * Empty hook, called after ORDER BY when post hints are enabled.
     */
    protected void
    appendPostHint(DALSubTask pTask, DBString pQuery)
    {
    }

    /**
     * A null selection gives ALL. Otherwise there is one character per field, 1 for values above 1
     * and 0 otherwise; {0,2,1,5} gives 0101.
     */
    private String selectionAsString(byte[] pSel)
    {
      if (pSel == null)
        return "ALL";

      DBString string = new DBString(pSel.length);

      for (int i = 0; i < pSel.length; i++)
        // Look for 0 or 1 (not touched value)
        if (pSel[i]>1)
          string.append('1');
        else
          string.append('0');

      return string.toString();
    }

    public void
    appendField(int nrValsSetBeforeSubKey, int subKeyIndex, int subKeyType, DALSubTask pTask, DBString pQuery)
    {
    	// The second index is 0; only scan values use it.
    	appendField(nrValsSetBeforeSubKey, subKeyIndex, 0, subKeyType, pTask, pQuery);
    }

    /**
     * Writes a value or its placeholder according to the strategy. Trace mode and strategy 0 write
     * the literal, 1 writes ?, and 2 writes P followed by nrValsSetBeforeSubKey + subKeyIndex + 1,
     * so 3 and 1 give P5. Any other strategy writes nothing.
     */
    public void
    appendField(int nrValsSetBeforeSubKey, int subKeyIndex, int subKeyIndex2, int subKeyType, DALSubTask pTask, DBString pQuery)
    {
      if (pTask.isTrace())
        appendValue(subKeyIndex, subKeyIndex2, subKeyType, pTask, pQuery);
      else
        switch (pTask.getDBAccessStrategy())
        {
          case 0 :
            appendValue(subKeyIndex, subKeyIndex2, subKeyType, pTask, pQuery);
          break;

          case 1 :
            appendPrepStatField(pQuery);
          break;

          case 2 :
            appendStoredProcField(nrValsSetBeforeSubKey, subKeyIndex, pQuery);
          break;
        }
    }
    
    public void
    appendValue(int subKeyIndex, int subKeyType, DALSubTask pTask, DBString pQuery)
    {
    	appendValue(subKeyIndex, 0, subKeyType, pTask, pQuery);
    }

    /**
     * subKeyType selects the source. Type 0 is the new-value record laid out by field; types 1 and
     * 2 are key and position values laid out by LF key; type 3 is the scan value strings; type 5
     * is an OQF row bound. Any other type writes nothing.
     */
    public void
    appendValue(int subKeyIndex, int subKeyIndex2, int subKeyType, DALSubTask pTask, DBString pQuery)
    {
      GenericDef d = pTask.getDef();

      int lf = pTask.getLF();
      MvxRecord vals = null;
      String val;
      switch(subKeyType)
      {
        case 0 :  
          vals = pTask.getNewVals();
          setVal(vals,
                 d.getFieldLength(subKeyIndex,lf),
                 d.getFieldOffset(subKeyIndex,lf),
                 d.getFieldType(subKeyIndex,lf),
                 d.getFieldNrOfDecimals(subKeyIndex,lf),
                 pQuery, true);
        break;
        case 1 :  
          vals = pTask.getKeyVals();
          setVal(vals,
                 d.getKeyLength(lf, subKeyIndex),
                 d.getKeyOffset(lf, subKeyIndex),
                 d.getKeyType(lf, subKeyIndex),
                 d.getKeyNrOfDecimals(lf, subKeyIndex),
                 pQuery, true);
        break;
        case 2 :  
          vals = pTask.getPosVals();
          setVal(vals,
                 d.getKeyLength(lf, subKeyIndex),
                 d.getKeyOffset(lf,subKeyIndex),
                 d.getKeyType(lf, subKeyIndex),
                 d.getKeyNrOfDecimals(lf, subKeyIndex),
                 pQuery, true);
        break;
            
        case 3 :
          // Scan value: '*' becomes the SQL wildcard and quotes are escaped.
        	val = pTask.getScanVals()[subKeyIndex][subKeyIndex2];
        	val = val.replace('*', '%');
          val = replace(val, "'", "''");
          // Scan values take the type of the scanned field, so character values are quoted and
          // right-trimmed; AB* gives 'AB%'.
          setVal(val, pQuery, d.getFieldType(pTask.getScanFields()[subKeyIndex],lf));
        break;

        case 5 :
          val = "";
          // Index 0 gives the current OQF index, and any other index gives that index plus the
          // configured row set size. Both are written unquoted as type 1.
          if (subKeyIndex == 0)
            val += pTask.getCurrentOQFIndex();
          else
            val += pTask.getCurrentOQFIndex() + DALProperties.getOQFRowSetSize();
          setVal(val, pQuery, 1);
        break;
      }
    }
    
   /**
    * Copies s with each non-overlapping occurrence of find replaced, scanning left to right, and
    * appends the text after the last match. O'Neil with ' replaced by '' gives O''Neil.
    */
   private static String replace(String s, String find, String replaceWith) {
    StringBuffer sb = new StringBuffer();
    int searchIndex, foundIndex;
    
    for(searchIndex = 0; 
        ((foundIndex = s.indexOf(find, searchIndex)) >= 0) && 
        (searchIndex < s.length());
        searchIndex = foundIndex + find.length()) {
        sb.append(s.substring(searchIndex, foundIndex));
        sb.append(replaceWith); 
    }
    
    if (searchIndex < s.length())
        sb.append(s.substring(searchIndex));

    return sb.toString();

    }    
    
    /**
     * Type 0 values are quoted and right-trimmed with ParamBinder.rTrim; every other type is
     * written unchanged. Quotes are not doubled here, so callers must escape them first.
     */
    protected void 
    setVal(String val,DBString pQuery, int fieldType) {
      
      switch(fieldType)
      {
        case 0 :
          pQuery.append('\'');
          pQuery.append(
            ParamBinder.rTrim(val)
          );
          pQuery.append('\'');
        break;

        default :
          pQuery.append(val);
        break;
      }
    }

    /**
     * Reads the field from the record bytes at fieldOffset. Type 0 decodes fieldLength characters,
     * trims them when asked, doubles quotes and wraps the result in quotes. Type 1 is read as an
     * int below length 10, as a long from 10 up, and as a double when it has decimals. Type 3
     * writes the getBLOBAsString text, and any other type writes nothing.
     */
    protected void 
    setVal(MvxRecord rec, int fieldLength, int fieldOffset, int fieldType, int fieldNrDec, DBString pQuery, boolean trim)
    {
      switch(fieldType)
      {
        case 0 :
        {
          char[] dest = new char[fieldLength];
          MvxLang.getCharsFromBytes(dest,0,dest.length,rec.trim(),fieldOffset);
          String str= new String(dest);
          if (trim) {
            pQuery.append('\'');
            pQuery.append(replace(str.trim(), "'", "''"));
            pQuery.append('\'');
          } else {
            pQuery.append('\'');
            pQuery.append(replace(str, "'", "''"));
            pQuery.append('\'');
          }
        }
        break;
        
        case 1 :
        {
          if (fieldNrDec==0) {
            if (fieldLength<10) {
              int value=MvxLang.getIntFromBytes(fieldLength,rec.trim(),fieldOffset);
              pQuery.append(value);
            } else {
              long lvalue=MvxLang.getLongFromBytes(fieldLength,rec.trim(),fieldOffset);
              pQuery.append(lvalue);
            }
          } else {
            double val=MvxLang.getDoubleFromBytes(fieldLength,fieldNrDec,rec.trim(),fieldOffset);
            pQuery.append(String.valueOf(val));
          }  
        }
        break;
        
        case 3 :
        {
          pQuery.append(getBLOBAsString(fieldLength,rec.trim(),fieldOffset));
        }
        break;
      }
    }

    
    /**
     * The base version ignores the bytes and returns fixed marker text.
     */
    protected String getBLOBAsString(int fieldLength, byte[] blob, int fieldOffset) {
      return "*****BLOB*****";
    }
    
    protected void 
    appendPrepStatField(DBString pQuery)
    {
      pQuery.append('?');
    }

    /**
     * For join LFs outside OQF mode, the key is qualified by the table of the field its key
     * pointer names; otherwise only the key name is written.
     */
    public void 
    appendKeyFieldName(int index, DALSubTask pTask, DBString pQuery)
    {
      GenericDef d = pTask.getDef();
      int lf = pTask.getLF();

      // For JOIN files the full table name is required. 
      if (d.isJoinFile(lf) && 
          (pTask.getOQFMode() == 0))
      {
        pQuery.append(d.getTableNameForField(d.getKeyPtr(lf, index),lf));
        pQuery.append('.');
      }
      

      pQuery.append(d.getKeyName(lf,index));
    }

    /**
     * Same qualifying rule as appendKeyFieldName, but indexed directly by field.
     */
    public void 
    appendFieldName(int index,DALSubTask pTask, DBString pQuery)
    {
      GenericDef d = pTask.getDef();
      int lf = pTask.getLF();

      // For JOIN files the full table name is required. 
      if (d.isJoinFile(lf) && 
          (pTask.getOQFMode() == 0))
      {
        pQuery.append(d.getTableNameForField(index,lf));
        pQuery.append('.');
      }

      pQuery.append(d.getFieldName(index,lf));
    }

    /**
     * Pairs each inner table with the alias at the same position, so two tables give inner0 as
     * A,inner1 as B. The alias list length decides how many inner tables are read.
     */
    protected void 
    appendJoinTables(DALSubTask pTask, DBString pQuery)
    {
      // The JOIN aliases. 
        String[] tablesNoSchema = pTask.getDef().getJoinTablesEx(pTask.getLF());
      for (int i=0; i < tablesNoSchema.length; i++) {
        if (i != 0)
          pQuery.append(',');

        pQuery.append(pTask.getInnerTable(i));
        pQuery.append(" as ");
        pQuery.append(tablesNoSchema[i]);
      }
    }

    protected void
    appendStoredProcField(int nrValsSetBeforeSubKey, int subKeyIndex, DBString pQuery)
    {
      pQuery.append('P');
      pQuery.append(nrValsSetBeforeSubKey + subKeyIndex+1);
    }

    public void
    appendScanCondTrace(DALSubTask pTask, DBString pQuery)
    {
      // Starts with an empty operator buffer and a count of 0, then writes only the scan
      // conditions.
      keyBuilder.appendScanFields(new DBString(10), 0, pTask, pQuery);
    }
    
    /**
     * Both wrapper hooks are empty in this class.
     */
    protected void storedProcPreWrapper(int nrOfParams, DALSubTask pTask, DBString pQuery) { }
    protected void storedProcPostWrapper(DBString pQuery) { }
    
    /**
     * Declares one parameter per key value, numbered from index, as in-parameter name and SQL
     * type, each ending in a comma. Index 1 and a character key of length 10 give ' in P1
     * char(10),'. Key types other than 0 and 1 get a name without a type. Returns the number
     * declared.
     */
    protected int appendStoredProcKey(int index, DALSubTask pTask, DBString pQuery)
    {
    	int nrOfKeyVals = pTask.getNrOfKeyVals();
    	GenericDef def = pTask.getDef();
    	int lf = pTask.getLF();
    	
    	for (int i = 0; i < nrOfKeyVals; i++)
    	{        
    		// Declare the parameter type.
    		pQuery.append(getInParamString() + "P" + (index + i) + " ");
    		
    		// Derive the parameter type from the data type.
    		switch(def.getKeyType(lf,i))
    		{
    		case 0 :
    			pQuery.append("char(" + def.getKeyLength(lf,i) + "),");
    		break;
    		
    		case 1 :
    			pQuery.append("decimal(" + def.getKeyLength(lf,i) + "," + def.getKeyNrOfDecimals(lf,i) + "),");
    		break;
    		}
    	}
    	return nrOfKeyVals;
    }

    /**
     * Numbers continue at index plus the key position. Index 1, one key value and three position
     * values declare P2 and P3 and return 2.
     */
    protected int appendStoredProcPos(int index, DALSubTask pTask, DBString pQuery)
    {
    	int nrOfKeyVals = pTask.getNrOfKeyVals();
    	int nrOfPosVals = pTask.getNrOfPosVals();
    	GenericDef def = pTask.getDef();
    	int lf = pTask.getLF();
    
    	// Add the position parameters to the wrapper.    
    	for (int i = nrOfKeyVals; i < nrOfPosVals; i++)
    	{
    		// Declare the parameter type.
    		pQuery.append(getInParamString() + "P" + (index + i) + " ");
    		
    		// Derive the parameter type from the data type.
    		switch(def.getKeyType(lf,i))
    		{
    		case 0 :
    			pQuery.append("char(" + def.getKeyLength(lf,i) + "),");
    		break;
    		
    		case 1 :
    			pQuery.append("decimal(" + def.getKeyLength(lf,i) + "," + 
    					def.getKeyNrOfDecimals(lf,i) + "),");
    		break;
    		}
    	}
    	return nrOfPosVals - nrOfKeyVals;
    }    

    /**
     * Declares one parameter for each of getNrOfScanVals entries, typed from each scanned field,
     * so scanFields must be at least that long.
     */
    protected int appendStoredProcScan(int index, DALSubTask pTask, DBString pQuery)
    {
    	int nrOfScanFields = pTask.getNrOfScanVals();
    	int scanFields[] = pTask.getScanFields();
    	GenericDef def = pTask.getDef();
    	int lf = pTask.getLF();
    	
    	for (int i = 0; i < nrOfScanFields; i++)
    	{        
    		// Declare the parameter type.
    		pQuery.append(getInParamString() + "P" + (index + i)+ " ");
    
    		// Derive the parameter type from the data type.
    		switch(def.getFieldType(scanFields[i],lf))
    		{
    		case 0 :
    			pQuery.append("char(" + def.getFieldLength(scanFields[i],lf) + "),");
    		break;
    		
    		case 1 :
    			pQuery.append("decimal(" + def.getFieldLength(scanFields[i],lf) + "," + 
    					def.getFieldNrOfDecimals(scanFields[i],lf) + "),");
    		break;
    		}
    
    	}
    	return nrOfScanFields;
    }
    
    /**
     * Prefix written before each parameter declaration; overridable.
     */
    protected String getInParamString()
    {
    	return " in ";
    }

    /**
     * Maps 0 to 9 to digits and 10 to 15 to A to F, so 11 gives B; anything else gives ?.
     */
    private static char
    toHexChar(int v)
    {
      if ((v >= 0) &&
          (v < 10))
        return (char)('0' + v);
      else if ((v >= 10) &&
               (v < 16))
        return (char)('A' + (v-10));

      return '?';
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first, and leaves out the last byte,
     * so {0x01, 0x2F, 0x7C} gives 012F. Masking after the shift gives the right high nibble even
     * for negative bytes. An empty array makes the length -1, and the char array allocation then
     * throws.
     */
    public static String
    sidToHexString(byte[] pSid)
    {
      int len = pSid.length-1;
      char[] c = new char[len*2];

      for (int i = 0, cc = 0; i < len; i++)
      {
        c[cc++] = toHexChar((pSid[i] >>> 4) & 0xF);
        c[cc++] = toHexChar(pSid[i] & 0xF);
      }

      return new String(c);
    }
    
    /**
     * Only names that begin with the archive schema plus a dot match, so a name starting
     * MVXARCHX.T gets the runtime tablespace. A null table name throws.
     */
    public static String getTableSpace(String table) {
      String tableSpace = null;
      // Tables of the archive schema use the archive tablespace.
      if (table.startsWith(ARCHIVE_SCHEMA+".")) { 
        tableSpace = ARCHIVE_TABLESPACE;
      } else {
        tableSpace = DALProperties.getRuntimeTableSpace();
      }
      return tableSpace;
    }

    /**
     * Prints the hex form of a fixed six-byte array; only its first five bytes appear in the
     * output.
     */
    public static void
    main(String[] pArgs)
    {
      System.out.println(sidToHexString(new byte[] { (byte)0xDE, (byte)0xAD, (byte)0xBE, (byte)0xEF, 0x1, (byte)0x91 }));
    }
}
