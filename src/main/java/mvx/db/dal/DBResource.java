package mvx.db.dal;

import java.util.Enumeration;

import mvx.db.dal.pool.DBHandlePool;
import mvx.util.DBString;
import mvx.util.MvxHashtable;
import mvx.util.pool.IPoolable;

/**
 * The DBResource is a wrapper around one or more DBHandles
 */
public class DBResource implements IPoolable {

    /** DBResource is not in use */
    public static final int NOT_IN_USE = 0;
    /** DBResource is in use */
    public static final int IN_USE = 1;
    
	/** OQF related Objects for this DBResource. */
	private MvxHashtable oqfObjects;
	/** Query keys of the open ResultSets, keyed by MDB and LF. */
	private MvxHashtable openResultSets;
	/** The DBHandlePool used by this DBResource. */
	private DBHandlePool handlePool = null;
	/** The current DBHandle being used, performing exec operations. */
	private DBHandle currentHandle = null;
	/** The MvxConnection used for this DBResource (DBHandles). */
	private MvxConnection connection = null;
	/** The current state of the DBResource, {@link #NOT_IN_USE} or {@link #IN_USE}. */
	private int status = NOT_IN_USE;
	/** The factory for creating Connections. */
	private static MvxConnectionFactory conFac = null; 

	private MvxConnectionStat conStat = null;

    /** Maintenance data/version string */
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";

    static {
      if (conFac == null) {
        // The connection factory is resolved once per class load, for the configured database
        // vendor.
        conFac = (MvxConnectionFactory) DALObjectFactory.getClass("mvx.db.dal", "MvxConnectionFactory", DALProperties.getDBVendor(), true);
      }
      DALObjectFactory.registerClass("mvx.db.dal.DBResource", version);
    }

	/**
	 * Creates, if not yet available, the DBHandlePool, the MvxConnection and,
	 * when DAL statistics are enabled, the connection statistics object.
     * 
	 * @return true is init succeeded
	 */
	public boolean init(DALTask task) {
		// Only missing parts are created, so repeated calls keep the existing pool and connection.
		if (handlePool == null)
			handlePool = new DBHandlePool(this);
		if (connection == null)
  		    connection = conFac.createMvxConnection(task);
		
		if (conStat == null && DALProperties.getDALStatistics() > 0) {
			conStat = new MvxConnectionStat(); 
		}
		return true;
	}

	/**
	 * @return the current DBHandle being used
	 */
	public DBHandle getCurrentDBHandle() {
		return currentHandle;
	}

	/**
	 * Method calls the DBHandlePool to get a DBHandle when no current DBHandle is set
	 * @param task
	 * @return the current DBHandle used during execution of the task
	 */
	public DBHandle getDBHandle(DALSubTask task) {
		if (currentHandle == null) {
			// The return value is not used. The result is whatever currentHandle holds after this
			// call.
			handlePool.getHandle(task,true);
		}
		return currentHandle;
	}

	/**
	 * @return the current state of the DBResource
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Method to update the current status of the DBResource.
	 * The status is IN_USE while OQF objects or open ResultSets are held, otherwise NOT_IN_USE.
	 * 
	 * @param task
	 */
	public void updateStatus(DALSubTask task) {
        // Status is IN_USE while either table exists. The tables are set to null when they become
        // empty, so a null check is enough to detect that nothing is held.
        if (oqfObjects != null || openResultSets != null) {
            status = IN_USE;
        }
        else {
            if (task != null) {
                switch (task.getAccessGroup()) {
                case 4:
                    switch (task.getAccessType()) {
                    case 4000:
                    case 4001:
                        status = NOT_IN_USE;
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
            }
            status = NOT_IN_USE;    
        }
	}

	/**
	 * Returns the given DBHandle to the DBHandlePool, which uses the task
	 * to decide if the DBHandle can stay alive or not.
	 * For OQF create and data tasks the OQFObject of the task is created or updated.
	 *
	 * @param handle
	 *    the DBHandle to return
	 * @param task
	 *    the task which determines if the DBHandle can stay alive or not
	 *
	 */
	public void returnDBHandle(DBHandle handle, DALSubTask task) {

		handlePool.returnHandle(handle, task);
		
		// For access types 3003 and 3005 the OQFObject for MDB plus LF is created if missing and
		// re-initialised if present. Mode 1 stores the current handle's key and the query text.
		if (task.getAccessType() == 3003 || task.getAccessType() == 3005) {
			OQFObject o = null;
			if (oqfObjects == null)
				oqfObjects = new MvxHashtable();
			o = (OQFObject) oqfObjects.get(task.getMDB() + task.getLF());
			if (o == null) {
				o = new OQFObject();
				// set all given information in OQFObject
				if (task.getOQFMode() == 1) {
					// getCurrentDBHandle() must still be set here. currentHandle is only cleared
					// at the end of this method, after both init calls.
					o.init(getCurrentDBHandle().getKey(),
						   task.getMDB(),
				           task.getLF(),
				           task.getTable(),
				           task.getRSDef(),
				           task.getQuery().toString());
				}
				else {
					o.init(task.getMDB(),task.getLF(),task.getTable());
				}
				oqfObjects.put(task.getMDB() + task.getLF(), o);
			}
			else {
				if (task.getOQFMode() == 1) {
					o.init(getCurrentDBHandle().getKey(),
						   task.getMDB(),
				  	       task.getLF(),
				      	   task.getTable(),
				      	   task.getRSDef(),
				      	   task.getQuery().toString());
				}
				else {
					o.init(task.getMDB(),task.getLF(),task.getTable());
				}
			}
		}
		currentHandle = null;
	}

	/**
	 * Returns the given DBHandle to the DBHandlePool and closes it.
	 *
	 * @param handle
	 * @param task
	 */
	public void returnAndCloseDBHandle(DBHandle handle, DALSubTask task) {
		handlePool.returnAndCloseHandle(handle, task);
		currentHandle = null;
	}

	/**
	 * Closes all DBHandles matching the table of the OQFObject of the task
	 * and removes the OQFObject.
	 *
	 * @param task
	 */
	public void closeOQF(DALSubTask task) {
		if (oqfObjects == null)
			return;
		OQFObject o = (OQFObject) oqfObjects.get(task.getMDB() + task.getLF());
		if (o == null)
			return;
        
        String k = o.getTable();
        if (k != null) {
            handlePool.closeHandlesMatchingKey(k,false);
        }
	    oqfObjects.remove(task.getMDB()+task.getLF());
	    // Dropping the empty table keeps updateStatus from treating this resource as in use.
	    if(oqfObjects.size()==0)
		    oqfObjects = null;
	}
	
	
	public void resetOQF(DALSubTask task) {
		if (oqfObjects == null)
			return;
		OQFObject o = (OQFObject) oqfObjects.get(task.getMDB() + task.getLF());
		if (o == null)
			return;
        
        // the query is only re-executed when a handle key is set
		String handleKey = o.getHandleKey();
		// Nothing is re-executed without a handle key. When a key is set, o.getQuery() must be
		// non-null.
		if (handleKey != null) {
		    task.setQueryKey(new DBString(handleKey.length()).append(handleKey));
		    String q = o.getQuery();
		    task.setQuery(new DBString(q.length()).append(q));
		    task.setRSDef(o.getRSDef());
		    DBHandle handle = handlePool.getHandle(task, false);
		    handle.closeResultSet();
			handle.execute(task);
			returnDBHandle(handle, task);
		}
	}

	/**
	 * Reads records of the OQF query belonging to the task.
	 *
	 * @param task
	 * @return false if no OQF objects exist
	 */
	public boolean getOQFRecords(DALSubTask task) {
		if (oqfObjects == null) {
			// The record count is reset so the caller does not see a count left from an earlier
			// call.
			task.setReturnedNrRecs(0);
			return false;
		}

		OQFObject o = (OQFObject) oqfObjects.get(task.getMDB() + task.getLF());
		if (o == null) {
			task.setReturnedNrRecs(0);
			return false;
		}
		String k = o.getHandleKey();
		if (k != null) {
        	task.setQueryKey(new DBString(k.length()).append(k));
        	DBHandle h = handlePool.getHandle(task, false);
        	if (h != null) {
        		// The handle is current only while getRecords runs. currentHandle is cleared
        		// afterwards even when no handle was found.
        		currentHandle = h;
        		h.getRecords(task);
        		handlePool.returnHandle(h, task);
        		h = null;
        	}
		}
		currentHandle = null;
		// end() runs whenever the object exists, even if no records were read.
		o.end();
		return true;
	}

	/**
	 * This method creates a new OQFObject for the task and stores it into the oqfObjects hash table.<br>
	 * When an OQFObject already exists it is overwritten
	 *
	 * @param task
	 */
	public void createOQF(DALSubTask task) {
		OQFObject o = null;
		if (oqfObjects == null)
			oqfObjects = new MvxHashtable();
		o = new OQFObject();
		oqfObjects.put(task.getMDB() + task.getLF(), o);
	}

	/**
	 * Searches the OQFObject belonging to the task within the oqfObjects hash table and returns it.<br>
	 * If the hash table doesn't exist or no OQFObject is found in the hash table <code>null</code> is returned.
	 *
	 * @param task
	 */
	public OQFObject getOQFObject(DALSubTask task) {
		if (oqfObjects != null)
			return (OQFObject) oqfObjects.get(task.getMDB() + task.getLF());
		return null;
	}

	/**
	 * This method stores the query key of the task's open ResultSet into the openResultSets hash table.
	 * An existing entry for the task is replaced.
	 *
	 * @param task
	 */
	public void createOpenRS(DALSubTask task) {
		if (openResultSets == null)
			openResultSets = new MvxHashtable();
		openResultSets.put(task.getMDB() + task.getLF(), task.getQueryKey().toString());
	}

	/**
	 * @param task
	 * @return the access key of the open result set belonging to the specified task, <code>null</code> if no such key exists
	 */
	public String getOpenRSAccessKey(DALSubTask task) {
		if (openResultSets != null)
			return (String) openResultSets.get(task.getMDB() + task.getLF());
		return null;
	}


	/**
	 * Close the open resultset of the task in handlePool and the handles matching its key
	 *
	 * @param task
	 */
	public void closeOpenRS(DALSubTask task) {
        closeOpenRS(task, true);
	}
    
    /**
     * Close the open resultset of the task in handlePool, or all open resultsets when task is null
     *
     * @param task
     * @param closeHandles
     */
    public void closeOpenRS(DALSubTask task, boolean closeHandles) {
        if (openResultSets != null) {
            // A null task closes every open ResultSet. It never closes matching handles, whatever
            // closeHandles says.
            if (task == null) {
                Enumeration e = openResultSets.elements();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    handlePool.closeOpenRS(key);
                }
                openResultSets = null;
            } else {
                // The entry is removed before its ResultSet is closed. Matching handles are closed
                // last and only if a key was found.
                String key = (String) openResultSets.remove(task.getMDB() + task.getLF());
                if (key != null)
                    handlePool.closeOpenRS(key);
                // An empty table is set to null for the same reason as in closeOQF.
                if (openResultSets.size() == 0)
                    openResultSets = null;
                if (key != null && closeHandles) {
                    handlePool.closeHandlesMatchingKey(key, true);
                }
			}
		}

	}

	/**
	 * @param handle is the new current DBHandle
	 */
	public void setCurrentHandle(DBHandle handle) {
		currentHandle = handle;
	}
	

	public MvxConnection getMvxConnection(){
		return this.connection;
	}

	/**
	 * @return connection statistic object
	 */
	public MvxConnectionStat getStatObject(){
		return this.conStat;
	}
	
	/**
	 * Set the current DBHandle to null, close the DBHandlePool and the MvxConnection.
	 */
	public void close() {

		// Child handles are closed before the connection they use.
		currentHandle = null;
		//CLOSES ALL CHILD HANDLES
		if (handlePool != null)
			handlePool.close();

		if (connection != null){

          	//Rollback all outstanding transactions on this connection before closing it
		    try{
            	// Rollback failures are ignored so that close() still runs.
            	connection.rollback();
            } catch (Throwable ignore) {
            	//there's nothing we can do at this moment!
            }

            connection.close();
			connection = null;
		}
		// Synchronize the connection statistics.
		if (DALProperties.getDALStatistics() > 0) {
			DALStat.syncConnectionStatistics(this.conStat);
			this.conStat = null;
		}
	}

	/**
	 * Close all open resultsets and reset the state
	 *
	 */
	public void cleanUp() {
		// Closes all open ResultSets without closing handles, then resets the state directly.
		if (openResultSets != null)
			closeOpenRS(null, false);
		currentHandle = null;
		status = NOT_IN_USE;

	}
  
    @Override
    public Object getPoolKey() {
        return null;
    }
  
    @Override
    public boolean isAlive() {
        // Stays alive until close() clears the connection.
        return connection != null;
    }
    
    @Override
    public void disposePoolable() {
    }
    
    public DBHandle popRemovedHandle() {
      return handlePool.popRemovedHandle();
    }
    
    public DBHandle popAddedHandle() {
      return handlePool.popAddedHandle();
    }
}
