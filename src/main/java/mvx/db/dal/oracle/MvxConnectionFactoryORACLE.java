package mvx.db.dal.oracle;

import java.sql.Connection;

import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALTask;
import mvx.db.dal.MvxConnection;
import mvx.db.dal.MvxConnectionFactory;
import mvx.util.KQLOG;

/**
 *  Implements ORACLE specific configurations when creating a new connection
 */
public class MvxConnectionFactoryORACLE extends MvxConnectionFactory {

    /**
     *  Creates a connection and sets isolation level and auto commit
     *  according to the connection type of the task.
     *
     * @param  pTask, the task from which the method is called
     * @return  A connection
     */
    @Override
    public MvxConnection createMvxConnection(DALTask pTask) {

        MvxConnection lCon = super.createInternal(pTask);
        Connection c = lCon.getConnection();
        try {
            int conType = 0;
            // A null task is treated as connection type 0, so it gets the auto commit setup.
            if (pTask != null)
                conType = pTask.getConnectionType();

            // Types other than 0-3 keep the isolation level and auto commit the driver returned.
            switch (conType) {
            case 0:
            case 1:
                // Each level is tried in turn and a refusal is ignored. If all three fail, the
                // driver default stays and auto commit is still switched on.
                if (!trySetIsolation(c, Connection.TRANSACTION_NONE))
                    if (!trySetIsolation(c, Connection.TRANSACTION_READ_UNCOMMITTED))
                        trySetIsolation(c, Connection.TRANSACTION_READ_COMMITTED);
                c.setAutoCommit(true);
                break;
            case 2:
                // Type 2 sets READ_COMMITTED directly, so a refusal here fails the whole creation
                // with a DALException.
                c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                c.setAutoCommit(false);
                break;
            case 3:
                if (!trySetIsolation(c, Connection.TRANSACTION_READ_UNCOMMITTED))
                    trySetIsolation(c, Connection.TRANSACTION_READ_COMMITTED);
                c.setAutoCommit(false);

                break;
            default:
                break;
            }
        } catch(Throwable t) {
            KQLOG.E("Error in mvx.db.dal.oracle.MvxConnectionFactoryORACLE.createMvxConnection:" + t.getMessage());
            throw new DALException(t);
        }

        return lCon;
    }

    /**
     * Try to set isolation level on connection.
     *
     *@param  c               DBResource connection
     *@param  IsolationLevel  The isolation level
     *@return                 False if the isolation level could not be set
     */
    private boolean trySetIsolation(Connection c, int IsolationLevel) {
        try {
            c.setTransactionIsolation(IsolationLevel);
            return true;
        } catch(Throwable t) {
            // Any Throwable counts as a refusal, so the caller can fall back to the next level.
            return false;
        }

    }



    public static String version =
            "$Revision: /main/DEV_12/SP_12.4.6/5 $";
    static {
        DALObjectFactory.registerClass("mvx.db.dal.oracle.MvxConnectionFactoryORACLE", version);
    }
}
