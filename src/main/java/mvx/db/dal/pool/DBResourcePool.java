package mvx.db.dal.pool;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALTask;
import mvx.db.dal.DBResource;
import mvx.os.MvxJob;
import mvx.util.KQLOG;
import mvx.util.pool.IFactory;
import mvx.util.pool.IPoolable;

/**
 *        Contains the pools of DB connections: one shared by all Kql threads
 *        and one for private (dedicated and transactor) connections.
 */
public class DBResourcePool {
	
	// while set, jobs without an active connection are suspended on new connection requests.
	private static boolean bSuspend = false;
	private static Object suspendLock = new Object();

	
	/**
	 * Creates one DBResource per call; createParams[0] must be the DALTask, and the key is
	 * ignored.
	 */
	public static class DBResourceFactory implements IFactory {
		public IPoolable createPoolable(Object key, Object[] createParams)
		{
			DBResource res = new DBResource();
			res.init((DALTask)createParams[0]);
			return res;
		}
	}
	/**
	 * Only two pools exist. DEDICATED and TRANSACTOR are connection types, not pool indices, and
	 * both map to SHARED_PRIVATE.
	 */
	private static final int NO_POOLS=2;
	public static final int SHARED=0;
	public static final int SHARED_PRIVATE=1;	
	public static final int DEDICATED=2;
	public static final int TRANSACTOR=3;
	
	
	static private ComplexPool[] i_resourcePools = new ComplexPool[NO_POOLS];
	static {
		
		// Both pools share one factory and take the same size, concurrency and wait-time limits
		// from DALProperties.
		DBResourceFactory fac = new DBResourceFactory();
		i_resourcePools[SHARED] = new ComplexPool(fac,
			DALProperties.getMaxNrOfConnections(),
			DALProperties.getMaxNrOfConnections_concurrent(),
			DALProperties.getWaitQueue_maxWaitTime());
		
		i_resourcePools[SHARED].setPoolIndex(SHARED);
		i_resourcePools[SHARED].initCounters();

		i_resourcePools[SHARED_PRIVATE] = new ComplexPool(fac, 
			DALProperties.getMaxNrOfConnections(),
			DALProperties.getMaxNrOfConnections_concurrent(),
			DALProperties.getWaitQueue_maxWaitTime());
			
		i_resourcePools[SHARED_PRIVATE].setPoolIndex(SHARED_PRIVATE);
		i_resourcePools[SHARED_PRIVATE].initCounters();
	}

	/*
	 * There are two pools, one for shared connections (type 0) and one for
	 * private connections (types 2 and 3).
	 * 
	 *@param connectionType the connection type of the task
	 *@return int Returns the pool index for the particular type of resource requested, or -1 if not supported.
	 */
	private static int resolvePool(int connectionType)
	{
		// Connection type 1 and any unlisted type give -1, so getDBResource logs an error and
		// returns null.
		int poolIndex=-1;
		switch (connectionType) {

			case 0:
                poolIndex = SHARED;
                break;
			case 2:
                poolIndex = SHARED_PRIVATE;
                break;
			case 3:
                poolIndex = SHARED_PRIVATE;
			    break;
		}
		return poolIndex;
	}

	public static DBResource getDBResource (DALTask task, boolean allocate )	{
		
		DBResource res=null;
		int poolIdx = resolvePool(task.getConnectionType());

		// Deadlock detection.
		if(bSuspend) {
			boolean bActive = false;
			
			int i = NO_POOLS;
			while( i-- >=0) {
				if(i_resourcePools[i].exists(task)) {
					bActive = true;
					KQLOG.I("Wait for:" + task.getSessionName());	
				}
			}
			
			if(!bActive) {
				KQLOG.I("Suspend:" + task.getSessionName());
				waitSuspend();
				KQLOG.I("Resume:" + task.getSessionName());					
			}
		}

		if(poolIdx>=0)	{
			ComplexPool pool= i_resourcePools[poolIdx];
			if (pool==null) {
				KQLOG.E("Error in DBResourcePool.getDBResource: A pool with type "+poolIdx+" was not allocated");
			}
			res = pool.getAvailable(task, allocate);
		} else {
			KQLOG.E("Connection type not supported.");
		}			
	return res;	
	}

	
	/**
	 * Always allocates.
	 */
	public static DBResource getDBResource (DALTask task )	{
        return getDBResource( task, true );
	}
	
	public static void returnDBResource( DALTask task, DBResource resource )	{
		if (task==null){
			KQLOG.E("Error in DBResourcePool.returnDBResource: Task is not allowed to be null");
		}
		int poolIdx = resolvePool(task.getConnectionType());

		ComplexPool pool= i_resourcePools[poolIdx];
		if (pool==null) {
			KQLOG.E("Error in DBResourcePool.returnDBResource: A pool with type "+poolIdx+" was not allocated");
		}
		
		pool.returnObject(resource,task);
	}

	// Wait suspend for other threads.
	private static void waitSuspend() {
		Thread t = Thread.currentThread();
		
		// Job status is shown only when the thread is an MvxJob and MvxJob.STAT is on.
		if(t instanceof MvxJob) {
			if(MvxJob.STAT) {
				((MvxJob)t).setStatus("MDB", "SUSPEND WAIT");			
			}
		}
		
		// Waits with no time limit. Only a notify on suspendLock, or an interrupt, ends the wait.
		synchronized(suspendLock) {
			try {
				suspendLock.wait();
			} catch(InterruptedException ex) {
			}
		}
		
		if(t instanceof MvxJob) {
			if(MvxJob.STAT) {
				((MvxJob)t).resetStatus();			
			}
		}
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	static {
		DALObjectFactory.registerClass( "mvx.db.dal.DBResourcePool", version );
	}
}
