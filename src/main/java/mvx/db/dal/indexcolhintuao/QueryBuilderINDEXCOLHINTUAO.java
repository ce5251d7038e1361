/*
 * Builds read queries whose optimizer hint lists index columns instead of an index name. When a
 * read has more than one position field, the query becomes a UNION ALL of subqueries, each with
 * its own hint, selected fields, key and ordering, followed by one common ending. The hint holds
 * the key columns of the logical file. For non-unique select/omit files it also holds the
 * select/omit columns that are not already key columns, in sorted order.
 */
package mvx.db.dal.indexcolhintuao;

import java.util.ArrayList;
import java.util.Collections;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.uao.QueryBuilderUAO;
import mvx.util.DBString;

public class  QueryBuilderINDEXCOLHINTUAO extends QueryBuilderUAO {

	protected void appendPreHint(DALSubTask task, DBString query) {
		
		String tableWithSchema = task.getTable();
		
		// This removes a schema prefix: "S.T" becomes "T". A name without '.' has indexOf -1 and
		// is kept whole.
		String table =  tableWithSchema.substring(tableWithSchema.indexOf('.') + 1, tableWithSchema.length());
		
		query.append("SELECT /*+");
		appendPreHintFirstRows(task.getALWantedNrRecs(), query);

		if (task.isReverseAccess())
			query.append(" INDEX_DESC");
		else
			query.append(" INDEX");
		query.append("(" + table + " (");
		
		GenericDef def = task.getDef();
		int lf = task.getLF();

		int nrOfKeys = (def.getNrOfKeysInLF(lf) > 32) ? 32 : def.getNrOfKeysInLF(lf); // the index hint takes at most 32 columns
		
		// Select/omit columns are added only for non-unique files whose key count is under the
		// 32-column cap.
		if (def.isSelectOmit(lf) && nrOfKeys != 32 && ! def.isUnique(lf))
		{
			ArrayList keys = new ArrayList();
			for (int i = 0; i < nrOfKeys; i++)
				keys.add(def.getKeyName(lf, i));
			
			ArrayList soKeys = new ArrayList();
			for (int i = 0; i < def.getNrOfSelectOmits(lf); i++)
			{
				int fieldIndex = def.getSelectOmitFieldIndex(lf, i);
				String soKey = def.getFieldName(fieldIndex, lf);
				// A column goes in only once, and never if it is already a key column.
				if (soKeys.contains(soKey) == false && keys.contains(soKey) == false)
					soKeys.add(soKey);
			}
			nrOfKeys = (keys.size()>32)?32:keys.size(); // the index hint takes at most 32 columns
			for (int i = 0; i < nrOfKeys; i++)
			{
				if (i > 0)
					query.append(',');
				query.append((String)keys.get(i));
			}
			
			// Sorting makes the order of the added columns independent of the order of the
			// select/omit definitions.
			Collections.sort(soKeys);
			
			for (int i = 0; i < soKeys.size(); i++)
			{
				query.append(',');
				query.append((String)soKeys.get(i));
			}			
		}
		else
		{
			for (int i = 0; i < nrOfKeys; i++)
			{
				if (i > 0)
					query.append(',');
				query.append(def.getKeyName(lf, i));
			}	
		}		
		
		query.append(")) */ ");		
	}
	
	protected void createREADQuery(DALSubTask task) {
		
		// with at most one position field use the default query
		GenericDef def = task.getDef();
		int nrPos = (task.getNrOfPosVals() - task.getNrOfKeyVals());
	

		// Reads with zero or one position field, or a definition with multiple record formats, use
		// the parent's query.
		if (nrPos <= 1 || def.isMultipleRF()) {
			super.createREADQuery(task);
			return;
		}
		
		
		if (def.isMultipleRF()) {
			createMultipleRFQuery(task); 
			return;
		}		
		
		DBString query = null; 
		if (task.isTrace()) {
			query = task.getTraceQuery();
		} else {
			query = task.getQuery();
		}
		
		// The query is rebuilt from the start, over any earlier text in the same buffer.
		query.setAppendPos(0);
		
		// Access strategy 2 wraps the whole UNION in the stored-procedure pre and post wrappers.
		if (task.getDBAccessStrategy() == 2)
			storedProcPreWrapper(0, task, query);

		String table = task.getTable();

		for (int i = 0; i < nrPos; i++)
		{
			if (i != 0)
				query.append(" UNION ALL "); // plain UNION would remove duplicate records and sort
			query.append("SELECT * FROM (");

			// The sub index is set before the hint and key of this subquery are built, so those
			// calls can tell which branch is being built.
			task.setSubIndex(i);			
			
			if (DALProperties.preHintQuery()) {				
				appendPreHint(task, query);
			} else {
				query.append("SELECT /*+ FIRST_ROWS(32) */ ");
			}			
			appendSelectedFields(task, query);	
			query.append(" FROM ");
			// Join tables and their conditions are used only when OQFMode is 0; otherwise the
			// plain table is read.
			if (def.isJoinFile(task.getLF()) && task.getOQFMode() == 0) {
				appendJoinTables(task, query);
				query.append(" WHERE ");
				query.append(def.getJoinConditionsEx(task.getLF()));
			}
			else
				query.append(table);
	
			query.append(' ');
			
			keyBuilder.buildKey(task);
				
			// ORDER BY is added only when the key values do not cover every key of the logical
			// file.
			if (task.getNrOfKeyVals() < def.getNrOfKeysInLF(task.getLF()))
				appendOrderBy(task, query);
			query.append(')'); // close every sub query
		}		
	
		// The common ending is appended once, after the last subquery is closed.
		appendSelectEnd(task, query);	  // important: Append select/where conditions !!	
		
		
		if (task.getDBAccessStrategy() == 2)
			storedProcPostWrapper(query);
		
	} 
	
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	static {
		DALObjectFactory.registerClass("mvx.db.dal.indexcolhintuao.QueryBuilderINDEXCOLHINTUAO", version);	
	}		
}
