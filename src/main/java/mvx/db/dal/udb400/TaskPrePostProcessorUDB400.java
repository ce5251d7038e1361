package mvx.db.dal.udb400;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.TaskPrePostProcessor;

/**
 *  Preparation and postprocessor of database tasks in the database. One task can
 *  consists of one or many queries
 *
 */
public class TaskPrePostProcessorUDB400 extends TaskPrePostProcessor {

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";


    static {
        // Registers this class with DALObjectFactory on class load. The string must equal the
        // fully qualified class name.
        DALObjectFactory.registerClass("mvx.db.dal.udb400.TaskPrePostProcessorUDB400"
                                ,version);
    }

    public TaskPrePostProcessorUDB400() {
    }


    /*
      Set the name name for the tmp table on this subTask
      @param   task   On which subtask do we set the name
    */
    protected void setTmpTable(DALSubTask subTask) {
      // QTEMP followed by Mdb and LF
      subTask.setTable("QTEMP." + subTask.getMDB() + subTask.getLF());
    }


    /*
      Return the name for the tmp table
      @param   task   For which subtask do we return the name
    */
    protected String getTmpTableName(DALSubTask task) {
      // Must match the name setTmpTable assigns. Example: MDB XYZ with LF 3 gives QTEMP.XYZ3.
      return  "QTEMP." + task.getMDB() + task.getLF();
    }

}
