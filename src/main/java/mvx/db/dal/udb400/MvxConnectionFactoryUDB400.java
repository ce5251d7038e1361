/*
 * Configures each connection taken from the parent factory for a UDB400 task: its isolation level
 * and auto-commit mode follow the task's connection type. The static block registers the class and
 * its version with DALObjectFactory. main waits for a keystroke, looks the factory up through
 * DALObjectFactory and creates one connection.
 */
package mvx.db.dal.udb400;

import java.sql.Connection;

import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALTask;
import mvx.db.dal.MvxConnection;
import mvx.db.dal.MvxConnectionFactory;
import mvx.util.KQLOG;

/**
 *  Class for making Connections from the Connection pool
 *
 */
public class MvxConnectionFactoryUDB400 extends MvxConnectionFactory {

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

    static {
        DALObjectFactory.registerClass("mvx.db.dal.udb400.MvxConnectionFactoryUDB400"
                                ,version);
    }

    public MvxConnectionFactoryUDB400() {
    }

    /**
     * Get a connection from the Connection pool.
     * @param task
     * @return Connection
     */
    public MvxConnection createMvxConnection(DALTask task) {
        MvxConnection con = super.createInternal(task);
        Connection c  = con.getConnection();
        try {
          // A null task counts as type 0, so it gets no isolation and auto-commit.
          int conType = 0;
          if (task != null) {
            conType = task.getConnectionType();
          }
          // connection type of the task decides isolation level and commit mode
          switch (conType) {
            case 0:
            case 1:
                   c.setTransactionIsolation(Connection.TRANSACTION_NONE);
                   c.setAutoCommit(true);
                   break;
            case 2:
                   c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                   c.setAutoCommit(false);
                   break;
            case 3:
                   c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                   c.setAutoCommit(false);
                   break;
            // Any other type keeps the isolation and commit mode that createInternal left on the
            // connection.
            default:
                   break;
          }
          return con;
        }
        catch (Throwable t) {
            // A failure from either JDBC setter is logged and rethrown as a DALException, so no
            // connection is returned.
            KQLOG.E("Error in mvx.db.dal.udb400.MvxConnectionFactoryUDB400.createMvxConnection:" + t.getMessage());
            throw new DALException(t);
        }
    }

/////////////////////////////////////////////////////////////////////
// TEST
/////////////////////////////////////////////////////////////////////
   public static void main (String argv[]) {
      try {
         // Blocks until a byte arrives on standard input; read errors are ignored.
         System.in.read();
      }
      catch (Exception e) {}

     MvxConnectionFactory fac = (MvxConnectionFactory)
                   DALObjectFactory.getClass("mvx.db.dal","MvxConnectionFactory","UDB400");
     fac.createMvxConnection(new DALTask());

   }
}
