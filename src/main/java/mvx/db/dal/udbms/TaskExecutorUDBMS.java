package mvx.db.dal.udbms;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DBResource;
import mvx.db.dal.TaskExecutor;

/**
 * TaskExecutor class for UDBMS. Extends <code>TaskExecutor</code>.<br>
 * Made to execute a dal task
 * @see TaskExecutor
 */
public class TaskExecutorUDBMS 
    extends TaskExecutor
    
{   
  
    /** Constructor */
    public TaskExecutorUDBMS()
    {
     
    }    
    
    /** Execute the current task and set all status values in the task according to result, including "ok" */
    public boolean execute(
                DBResource resource,
                DALSubTask 	task
                )
    {
        boolean ok = true;     
        // Only access type 6007 tolerates errors here; every other type returns the superclass
        // result unchanged.
        switch (task.getAccessType())
        {            
            case 6007 :
            {                
                ok = executeCatch(resource, task);
                if(ok==false)
                {
                    String mess = task.getMessage();
                    // Both the return value and the task status are set to ok, so later checks on
                    // the task also see success.
                    if(mess!=null && (mess.indexOf("SQL0204N")>=0 || mess.indexOf("S0012")>=0)) 
                    {
                        // An "object not found" error is accepted as success
                        ok = true;         
                        task.setOk(true);
                    }
                }
                break;
            } 
            
            default:
            {                
                ok = super.execute(resource,task);
                break;
            }
        }
        return ok;
    }    

    
    /** Revision number */
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

    static // register this 
    {
        DALObjectFactory.registerClass("mvx.db.dal.udb400.TaskExecutorUDBMS", version);
    }  
}
