/*
 * Creates a connection through the superclass and then sets its JDBC connection from the task's
 * connection type. Types 0 and 1 get read-uncommitted isolation with auto-commit, and types 2 and
 * 3 get read-uncommitted without auto-commit, so the caller commits. The static block registers
 * the class with the object factory when it loads.
 */
package mvx.db.dal.udbms;

import java.sql.Connection;

import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALTask;
import mvx.db.dal.MvxConnection;
import mvx.db.dal.MvxConnectionFactory;
import mvx.util.KQLOG;

public class MvxConnectionFactoryUDBMS extends MvxConnectionFactory
{
    public MvxConnection createMvxConnection(DALTask task)
    {
        MvxConnection con = super.createInternal(task);
        java.sql.Connection c = con.getConnection();
        try 
        {
            int conType = 0;
            // A null task counts as type 0, so it gets an auto-committing connection.
            if(task!=null)
            {
                conType = task.getConnectionType();
            }
            // Any other type keeps the isolation and auto-commit the superclass set.
            switch(conType)
            {
                case     0:
                case     1:                   
                {
                    c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                    c.setAutoCommit(true);
                    break;
                }

                case     2:
                case     3:
                {
                    c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                    c.setAutoCommit(false);
                    break;
                }
            }
        }           
        catch (Throwable t)
        {
            // A failure while setting up the connection is logged and rethrown inside a
            // DALException, so the connection is not returned.
            KQLOG.E("Error in mvx.db.dal.udbms.MvxConnectionFactoryUDBMS.createMvxConnection:" + t.getMessage());
            throw new DALException(t);
        }
        return con;
    }

     public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

    static
    {
        DALObjectFactory.registerClass("mvx.db.dal.udbms.MvxConnectionFactoryUDBMS", version);
    }
  }
