/*
 * Handles Oracle temporary tables and the subtask list around an OQF drop. The table name is built
 * in the default schema from the MDB, the logical file and the session id, and a modify subtask on
 * that table is inserted before the current step or removed again.
 */
package mvx.db.dal.oracle;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DALTask;
import mvx.db.dal.QueryBuilder;
import mvx.db.dal.TaskManager;
import mvx.db.dal.TaskPrePostProcessor;

public class TaskPrePostProcessorORACLE extends TaskPrePostProcessor {

    /**
     * The name is the schema, then ".T_", the first six MDB characters, the LF number and the hex
     * session id. Example: MDB ABCDEFG with LF 3 gives schema.T_ABCDEF3 followed by the hex id. An
     * MDB shorter than six characters makes substring throw.
     */
    protected void setTmpTable(DALSubTask pTask){
        pTask.setTable(DALProperties.getDefaultSchema() + ".T_" + 
        			   pTask.getMDB().substring(0, 6) + 
        			   pTask.getLF() + 
        			   QueryBuilder.sidToHexString(pTask.getSessionID()));
    }
    protected String getTmpTableName(DALSubTask pTask){
        return DALProperties.getDefaultSchema() + ".T_" + 
		   pTask.getMDB().substring(0, 6) + 
		   pTask.getLF() + 
		   QueryBuilder.sidToHexString(pTask.getSessionID());
    }

    /**
     * Inserts an access type 6001 subtask on the temporary table at pFirstIndex, sets its access
     * strategy, and moves the pointer to the step after it.
     */
    public int splitOQFDrop(DALTask pTask, int pFirstIndex) {
        DALSubTask subTask=pTask.getCurrentTask();
        DALSubTask clearTask = new DALSubTask(pTask);        
        clearTask.initAsDBModifyTask(6001,subTask.getMDB(),subTask.getDef(),getTmpTableName(subTask),null,null,subTask.getLF(),subTask.getOQFMode());
        TaskManager.dbAccessConfigurator.setAccessStrategy(clearTask);
        pTask.insertSubTask(pFirstIndex, clearTask);
        pTask.setPointer(pFirstIndex+1);
        return 1;
    }

    /**
     * Removes the subtask just before pIndex and moves the pointer to its place, which undoes
     * splitOQFDrop when pIndex is one past the inserted subtask.
     */
    public int mergeOQFDrop(DALTask pTask, int pIndex) {

        pTask.removeSubTask(pIndex-1);
        pTask.setPointer(pIndex-1);
        return 1;
    }

    public static String version="$Revision: /main/DEV_12/SP_12.4.6/3 $";

    static {
        DALObjectFactory.registerClass("mvx.db.dal.oracle.TaskPrePostProcessorORACLE",version);
    }
}
