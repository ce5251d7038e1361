/*
 * Builds the read SQL for a split position as a UNION ALL of parenthesised sub selects, one per
 * position level. Each sub select has a FIRST_ROWS hint, the selected fields, the table or join,
 * the key conditions for that level and, where needed, an ORDER BY. All other cases use the Oracle
 * builder. Access strategy 2 wraps the whole statement in the stored procedure pre and post parts.
 */
package mvx.db.dal.uao;

import mvx.db.common.GenericDef;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.oracle.QueryBuilderORACLE;
import mvx.util.DBString;

/**
 * This class is based on the QueryBuilderORACLE class.
 */
public class QueryBuilderUAO extends QueryBuilderORACLE {

protected void createREADQuery(DALSubTask task) {
    GenericDef def = task.getDef();
    int nrPos = task.getNrOfPosVals() - task.getNrOfKeyVals();
    if (nrPos > 1 && !def.isMultipleRF()) {
        if (def.isMultipleRF()) {
            createMultipleRFQuery(task);
            return;
        }
        // No multiple record fields.
        DBString query = null;
        if (task.isTrace()){
            query = task.getTraceQuery();
        } else {
            query = task.getQuery();
        }
        // Resets the write position so the query buffer is rebuilt from its start.
        query.setAppendPos(0);
        if (task.getDBAccessStrategy() == 2) {
            storedProcPreWrapper(0, task, query);
        }
        
        String table = task.getTable();
        // One sub select per position level, joined with UNION ALL.
        for (int i = 0; i < nrPos; i++) {
            if (i != 0) {
                query.append(" UNION ALL ");
            }
            query.append("SELECT * FROM (");
            // Must precede buildKey: KeyBuilderUAO.appendPosFields uses nrPos minus this index, so
            // with nrPos 3 level 0 compares three position fields and level 2 compares one.
            task.setSubIndex(i);
            query.append("SELECT /*+ FIRST_ROWS(" + task.getALWantedNrRecs());
            query.append(") */ ");
            appendSelectedFields(task, query);
            query.append(" FROM ");
            if (def.isJoinFile(task.getLF()) &&
                task.getOQFMode() == 0) {
                appendJoinTables(task, query);
                query.append(" WHERE ");
                query.append(def.getJoinConditionsEx(task.getLF()));
            } else {
                query.append(table);
            }   
            query.append(' ');
            keyBuilder.buildKey(task);
            // An ORDER BY is added only when the key values do not cover every key of the logical
            // file.
            if (task.getNrOfKeyVals() < def.getNrOfKeysInLF(task.getLF())) {
                appendOrderBy(task, query);   
            }
            query.append(')');
        }
        // Finishes the statement once, after every sub select is closed.
        appendSelectEnd(task, query);
        if (task.getDBAccessStrategy() == 2) {
            storedProcPostWrapper(query);
        }
    } else {
        super.createREADQuery(task);
    }
}
/**
* Standard version string.
*/
public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";

/**
 Register the class on the factory class.
 */
static {
    DALObjectFactory.registerClass(
            "mvx.db.dal.uao.QueryBuilderUAO"
            ,QueryBuilderUAO.version);
}
}
