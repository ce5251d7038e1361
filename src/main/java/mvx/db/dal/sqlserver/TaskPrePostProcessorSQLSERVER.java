package mvx.db.dal.sqlserver;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DALTask;
import mvx.db.dal.TaskManager;
import mvx.db.dal.TaskPrePostProcessor;

public class TaskPrePostProcessorSQLSERVER extends TaskPrePostProcessor
{
    /** the version of this class */

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

    protected void modifyTask(DALSubTask subTask, boolean prePost)
    {
        // Pre-processing swaps 3004 to 4005 and 4004 to 3005; only the 4004 case also redirects
        // the sub task to the temp table.
        if (prePost)
        {
            switch (subTask.getAccessType())
            {
                case 3004:
                    subTask.setAccessType(4005);
                    break;
                case 4004:
                    subTask.setAccessType(3005);
                    setTmpTable(subTask);
                    break;
            }

        }
        else
        {
            if (prePost)
            {
                switch (subTask.getAccessType())
                {
                    case 3005:
                        subTask.setAccessType(4004);
                        break;
                    case 4005:
                        subTask.setAccessType(3004);
                        break;
                }
            }
        }
    }

    protected void generalMod(DALSubTask task)
    {
        // The open mode is forced to 0 before the base class applies its general changes.
        task.setOpenRSMode(0);
        super.generalMod(task);
    }

    protected void setTmpTable(DALSubTask subTask)
    {
        // The '#' prefix makes a SQL Server local temporary table. getTmpTableName and
        // splitTaskOQFTempTable build the same name, so all three must agree.
        subTask.setTable("#" + subTask.getMDB() + subTask.getLF());
    }

    protected String getTmpTableName(DALSubTask task)
    {
        return "#" + task.getMDB() + task.getLF();
    }

    /**
     * splits the OQF operation for the specified task into a set of tasks which
     * split the OQF into a part which applies the OQF on a source database and
     * stores the result into a temp database and a part which retrieves the
     * result from the temp database.
     * 
     * @param task
     *            the source task.
     * @param oQF
     *            the oqf condition index.
     * 
     * @return always 1.
     */

    protected int splitTaskOQFTempTable(DALTask task, int oQF)
    {
        DALSubTask oqf_tt = task.getCurrentTask();

        DALSubTask createTmpTable = new DALSubTask(task);

        createTmpTable.initAsDBModifyTask(6008, oqf_tt.getMDB(), oqf_tt.getDef(),
                "#" + oqf_tt.getMDB() + oqf_tt.getLF(), null, null, oqf_tt.getLF(),
                oqf_tt.getOQFMode());

        TaskManager.dbAccessConfigurator.setAccessStrategy(createTmpTable);

        DALSubTask copyRecords = new DALSubTask(task);

        copyRecords.initAsDBModifyTask(6009, oqf_tt.getMDB(), oqf_tt.getDef(), "#"
                + oqf_tt.getMDB() + oqf_tt.getLF(), null, oqf_tt.getQuery(), oqf_tt.getLF(), oqf_tt.getOQFMode());

        TaskManager.dbAccessConfigurator.setAccessStrategy(copyRecords);

        // The two new sub tasks go to oQF and oQF+1, which pushes the original OQF task to oQF+2,
        // where it is removed; its query lives on in copyRecords.
        task.insertSubTask(oQF, createTmpTable);
        task.insertSubTask(oQF + 1, copyRecords);
        task.removeSubTask(oQF + 2);
        task.setPointer(oQF + 1);

        return 1;
    }

    /**
     * merges the information of the task for which the OQF has needed to be
     * split into a separate task and an insert into tmp statement.
     * 
     * @param task
     *            the source task.
     * @param oQF
     *            the oqf condition index.
     * 
     * @return always 1.
     */

    protected int mergeTaskOQFTempTable(DALTask task, int oQF)
    {
        // Turns the sub task at oQF into a 3003 task and drops the one that follows it.
        task.setPointer(oQF);

        DALSubTask subTask = task.getCurrentTask();
        subTask.setAccessType(3003);
        task.removeSubTask(oQF + 1);

        return 1;
    }

    protected String concat(String left, String right)
    {
        // SQL Server joins strings with +; "a" and "b" give "a + b".
        return left + " + " + right;
    }

	static
	{
	    DALObjectFactory.registerClass("mvx.db.dal.sqlserver.TaskPrePostProcessorSQLSERVER", version);
	}    
}
