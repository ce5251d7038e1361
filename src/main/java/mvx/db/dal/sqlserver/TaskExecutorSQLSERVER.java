package mvx.db.dal.sqlserver;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DBResource;
import mvx.db.dal.TaskExecutor;

/**
 * this class is responsible for communication with the target database for MSSQL.
 * 
 * @see DALTask
 * @see DALSubTask
 */

public class TaskExecutorSQLSERVER extends TaskExecutor
{
    /**
     * executes sql statements and some specials (create db, insert records into
     * db, create tables, create indexes, sp_compile...
     * 
     * @see TaskExecutor#execute(mvx.db.dal.DBResource, DALSubTask)
     * 
     * @param rSet
     *            the result set it will communicate on
     * @param subTask
     *            the sub task for which operation(s) specified by mode have to
     *            be executed
     * 
     * @return true if the result of the operation(s) is ok.
     */

    public boolean execute(DBResource rSet, DALSubTask subTask)
    {
        boolean ok = true;

        // Only access type 6007 is handled here; every other type goes to the base executor.
        switch (subTask.getAccessType())
        {
            // just catch the exception
            case 6007:
                ok = executeCatch(rSet, subTask);  
                if(ok == false) {
                    String mess = subTask.getMessage();
                    
                    // A failure whose message carries either state code is turned into success,
                    // and the sub task is also marked ok so the following steps still run.
                    if(mess != null && (mess.indexOf("S0012") >= 0 || mess.indexOf("42S12") >= 0)) {
                        // java.sql.SQLException: [MERANT][SQLServer JDBC Driver][SQLServer]There is no index 'x' on table or view 'x'.
                        ok = true;
                        subTask.setOk(true); // go ahead
                    }    
                    
                }
                break;
                
            default:
                ok = super.execute(rSet, subTask);
        }

        return ok;
    }

    /** the version of this class */

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
    
	static
	{
	    DALObjectFactory.registerClass("mvx.db.dal.sqlserver.TaskExecutorSQLSERVER", version);
	}    
}
