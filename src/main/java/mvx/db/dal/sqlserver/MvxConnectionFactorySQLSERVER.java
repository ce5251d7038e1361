/*
 * Creates a connection through the base factory, then sets its isolation level and commit mode
 * from the task's connection type and adds a lock timeout. Any failure is logged and rethrown as
 * DALException.
 */
package mvx.db.dal.sqlserver;

import java.sql.Connection;
import java.sql.Statement;

import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALTask;
import mvx.db.dal.MvxConnection;
import mvx.db.dal.MvxConnectionFactory;
import mvx.util.KQLOG;

/**
 * Creates SQL Server connections configured for the type of connection of the task.
 */

public class MvxConnectionFactorySQLSERVER extends MvxConnectionFactory {

	public MvxConnection createMvxConnection( DALTask task ) {
		MvxConnection con = super.createInternal( task );
		Connection c = con.getConnection();
		try {
            // A null task is treated as connection type 0.
            int conType = 0;
            if (task != null){
                conType = task.getConnectionType();
            }
			switch (conType)	{
                
                case 0:
                case 1:
                    // Tries no isolation, then read uncommitted, then read committed, and stops at
                    // the first level the driver accepts. A failure on the last one is ignored,
                    // and autocommit is turned on.
                    if (trySetIsolation(c,Connection.TRANSACTION_NONE) || 
                        trySetIsolation(c,Connection.TRANSACTION_READ_UNCOMMITTED)) {
                    } else {
                        trySetIsolation(c,Connection.TRANSACTION_READ_COMMITTED);
                    } 

					c.setAutoCommit(true);
					break;

                // Types 2 and 3 use manual commit, with read committed and read uncommitted
                // isolation respectively; any other type keeps the driver defaults.
                case 2:
                    c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
					c.setAutoCommit(false);
					break;

                case 3:
                    c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
					c.setAutoCommit(false);
					break;
			}

			Statement stmt = con.createStatement (null);
			// SQL Server's LOCK_TIMEOUT is in milliseconds, so a lock wait ends after 120 seconds.
			stmt.executeUpdate ("SET LOCK_TIMEOUT 120000");
			stmt.close ();			
		} catch ( Throwable t ) {
			KQLOG.E("Error in mvx.db.dal.sqlserver.MvxConnectionFactorySQLSERVER.createMvxConnection:" + t.getMessage());
			throw new DALException( t );
		}
		return con;			
	}

	/**
	 *@return boolean true if the isolation level could be set
	 */
	private boolean trySetIsolation(Connection c,int IsolationLevel){
		// Any Throwable from the driver counts as a failure, so the caller can try the next level.
		boolean suc = true;
		try {
			c.setTransactionIsolation(IsolationLevel);
		} catch(Throwable t) {
			suc = false;
		}
		return suc;
	}
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
	static {
		DALObjectFactory.registerClass( "mvx.db.dal.sqlserver.MvxConnectionFactorySQLSERVER", version );
	}
	
}
