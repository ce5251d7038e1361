/*
 * Hands out pooled AS400 record-level-access connections, one pool for reads and one for writes,
 * chosen by TYPE_READ or TYPE_WRITE. The static initializer reads address and credentials from the
 * MvxDirectoryShim, pings the record-access service, and fails class loading with a
 * RuntimeException if the ping fails. It then builds both pools with one shared listener that
 * keeps RLAFile informed of expiry and maintenance. Callers pair getInstance with returnInstance
 * using the same type, so a connection goes back to the pool it came from.
 */
package mvx.db.common;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ConnectionPool;
import com.ibm.as400.access.AS400File;
import com.ibm.as400.access.AS400JPing;
import com.ibm.as400.access.ConnectionPoolEvent;
import com.ibm.as400.access.ConnectionPoolListener;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

public class RLAConnection {
    /**
     * Indexed by TYPE_READ and TYPE_WRITE; any other type index is out of bounds.
     */
    private static AS400ConnectionPool[] pool;

    /**
     * Set once by the static initializer and shared by every getInstance call.
     */
    private static String address, uid, pwd;
    public static final int TYPE_READ = 0,
    TYPE_WRITE = 1;
    private static final int RETRY_COUNT = 5;

	// Static initializer.
	static 
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		
		uid = mdir.getDbConUser();
		pwd = mdir.getDbConPassword();
		address = mdir.getDbAddress();

		AS400JPing pingObj = new AS400JPing(address, AS400.RECORDACCESS, false);
		if(pingObj.ping() == false)
		{
			throw new RuntimeException("Could not connect to=" + address + 
					" for user=" + uid + "\nThe record-level access classes will not function"
					+ " if the DDM server is not started.\nRun \"STRTCPSVR SERVER(*DDM)\""
					+ " from an OS/400 command prompt to start the server.\nThe record-level"
					+ " access classes will not function if the \"DDM Request Access\""
					+ " network attribute is set to *REJECT.\nRun \"DSPNETA\" from an OS/400"
					+ " command prompt to make sure this attribute is set to *OBJAUT.\nBy default,"
					+ " the record-level access server runs in the QSYSWRK subsystem.\nRun"
					+ " \"STRSBS QCMN\" from an OS/400 command prompt to start the server.");
		}
		
		//create a connection pool listener
		ConnectionPoolListener listener = new ConnectionPoolListener() 
		{
            public void connectionCreated(ConnectionPoolEvent event) {}
            // Expired pooled connections are also removed from RLAFile's pool, and each
            // maintenance run calls RLAFile.poolMaintenance.
            public void connectionExpired(ConnectionPoolEvent event) { RLAFile.removeFromPool((AS400)event.getSource()); }
            public void connectionPoolClosed(ConnectionPoolEvent event) {}
            public void connectionReleased(ConnectionPoolEvent event) {}
            public void connectionReturned(ConnectionPoolEvent event) {}
            public void maintenanceThreadRun(ConnectionPoolEvent event) { RLAFile.poolMaintenance(); }
        };
		
        //create the connection pools
		pool = new AS400ConnectionPool[2];
		
		//for reading
        pool[TYPE_READ] = new AS400ConnectionPool();
        pool[TYPE_READ].addConnectionPoolListener(listener);
        // 1000 * 60 * 5 ms = 300,000 ms, a five-minute cleanup interval, the same for both pools.
        pool[TYPE_READ].setCleanupInterval(1000 * 60 * 5);
        pool[TYPE_READ].setRunMaintenance(true);
        
    	//for writing       
        pool[TYPE_WRITE] = new AS400ConnectionPool();
        pool[TYPE_WRITE].addConnectionPoolListener(listener);        
        pool[TYPE_WRITE].setCleanupInterval(1000 * 60 * 5);
        pool[TYPE_WRITE].setRunMaintenance(true);

    }

	//return a connection based on the type
    public static AS400 getInstance(int type) {
        // Tries RETRY_COUNT (5) times with no pause; failures on attempts 0 to 3 are swallowed and
        // retried, while the fifth is logged and rethrown inside a RuntimeException. A bad type
        // index takes the same path, since Throwable is caught.
        for (int attempt = 0; attempt < RETRY_COUNT; ++attempt) {
            try {
                AS400 connection = pool[type].getConnection(address, uid, pwd, AS400.RECORDACCESS);

                //if the commitment control is not started, start it
				if (type == TYPE_WRITE && !AS400File.isCommitmentControlStarted(connection))	{
				    AS400File.startCommitmentControl(connection, 0);
				}
				
				return connection;
            } 
            catch (Throwable t) {
                if(attempt == RETRY_COUNT - 1) {
                	KQLOG.EX("Failed to get connection from pool", t);
                    throw new RuntimeException("Failed to get connection from pool", t);
                }
            }
        }
        
        return null;
    }

	//return a connection to the pool
    public static void returnInstance(int type, AS400 connection) {
        try 
        {
            // If returning fails, the error is logged and the connection is disconnected instead;
            // only a failure to disconnect escapes, as a RuntimeException.
            pool[type].returnConnectionToPool(connection);
        } 
        catch (Throwable t) {
        	KQLOG.EX("Failed to return connection to pool", t);

        	//if returning the connection to the pool fails, then just disconnect the connection
			try 
			{	connection.disconnectAllServices(); }					
			catch (Throwable t2){
				throw new RuntimeException("Failed to close connection", t2);
			}        	
        }
    }

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
}
