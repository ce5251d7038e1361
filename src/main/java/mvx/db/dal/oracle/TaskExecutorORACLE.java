/*
 * Runs subtasks on Oracle by passing every access type to the parent executor except 6007. That
 * type runs through executeCatch and is then counted as successful when its message reports
 * ORA-01418.
 */
package mvx.db.dal.oracle;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DBResource;
import mvx.db.dal.TaskExecutor;

public class TaskExecutorORACLE extends TaskExecutor {


    public boolean execute(DBResource pSession, DALSubTask pTask) {
        boolean ok;
        switch (pTask.getAccessType()) {
        case 6007:
            ok = executeCatch(pSession, pTask);
            if (!ok) {
                String mess = pTask.getMessage();
                if (mess != null && mess.indexOf("ORA-01418") >= 0){ //the index to drop does not exist
                    ok = true;
                    // The task's own ok flag is set as well, so anything that reads the task
                    // afterwards sees success.
                    pTask.setOk(ok);
                }
            }
            break;
        default:
            ok = super.execute(pSession, pTask);
            break;
        }
        return ok;
    }

  

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
    static {
        DALObjectFactory.registerClass("mvx.db.dal.udb400.TaskExecutorORACLE", version);
    }
}
