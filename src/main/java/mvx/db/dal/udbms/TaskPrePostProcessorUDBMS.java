package mvx.db.dal.udbms;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DALTask;
import mvx.db.dal.TaskPrePostProcessor;

/**
 * TaskPrePostProcessor class for UDBMS.<br>
 * Extends <code>TaskPrePostProcessor</code>.<br>
 * Handles pre/post process of split objects made of a dal task
 * @see TaskPrePostProcessor
 */
public class TaskPrePostProcessorUDBMS extends TaskPrePostProcessor
{
    /** Constructor */    
    public TaskPrePostProcessorUDBMS()
    {
    
    }

    /**
     *  This method gets the tmp table name for a table
     */
    protected String getTmpTableName(DALSubTask task)
    {
        // The name is SESSION plus MDB plus LF, for example MDB "ABC" and LF 2 give
        // "SESSION.ABC2". It must stay identical to the name built in setTmpTable.
        return "SESSION." + task.getMDB() + task.getLF();
    }

    /**
     *  This method sets the tmp table
     */
    protected void setTmpTable(DALSubTask subTask)
    {
        subTask.setTable("SESSION." + subTask.getMDB() + subTask.getLF());
    }

    /**
     *  This method is run before a split. It is used to change the access type
     */
    protected int splitSchemaExists(DALTask task, int index)
    {            
        DALSubTask currentTask = task.getCurrentTask();
        // Before a split, the current subtask's access type is always replaced with 5003, whatever
        // it was.
        currentTask.setAccessType(5003);

        return 0;
    }

    /**
     *  This method is run before a merge. It is used to change the access type
     */
    protected int mergeSchemaExists(DALTask task, int index)
    {            
        DALSubTask currentTask = task.getCurrentTask();
        if(currentTask.getAccessType()==5001)
        {
           currentTask.setAccessType(5001);
           
        }
        return 0;
    }    
    
    /**
     * Revision number 
     */
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

    static // register this 
    {
        DALObjectFactory.registerClass("mvx.db.dal.udbms.TaskPrePostProcessorUDBMS", version);
    }      
}
