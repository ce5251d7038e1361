package mvx.db.dal;

import mvx.db.common.GenericDef;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;

/**
 * An Executor for a subtask to be sent to the MDSDB core. It assumes the 
 * <code>DALSubTask</code> object to have been created with the following
 * information, that can be extracted from the task:
 * <li> type of requests
 * <li> keys to fetch
 * <li> fields to fetch
 * <li> operations and filters to use in selection
 * <li> number of records to fetch
 * <li> position to start
 * <li> definition of the datastore
 * <li> lf to use if any
 * <li> the object to update with the result.
 * The TaskExecutor uses the specified information, to execute the task and create
 * the following information: 
 * <li> execution status
 * <li> byte string of information if any
 * 
 * 
 */
public class TaskExecutor {

/**
 * Executes a sub task. As a result the subtask data area 'data' will be updated
 * with the result of the execution. The subtask property 'ok' is set to the
 * result of the execution.
 *  
 * @param resource
 * The resource responsible for the execution. It is responsible for 
 * the DB handles to be used, unless one is supplied.
 * @param task 
 * The sub task to be executed
 * @return true if the task was executed ok. 
 */
	public boolean execute(DBResource resource, DALSubTask task) {
		boolean ok=false;
		// The label lets the inner switches skip straight to the status update below.
		groups: switch	(task.getAccessGroup()) {

			case 1: {

				switch (task.getAccessType()) {
					case 1001:
					case 1005:
					case 1007:
						break;
					case 1002:
					case 1004:
					case 1006:
					case 1008:
						// A failed pre-check means no row can match. The task already holds an
						// empty result, so the database is not called.
						if (!selectPreCheck(task)) {
							ok=false;
							break groups;
						}
						break;
					default: {
							ok=executeDefault(resource,task,false);
							break groups;
					}
				}	
				// A scan with like conditions closes its handle afterwards.
				if (task.getNrLikeCondsScan()>0) {
					ok=executeDefault(resource,task,true);
				} else {
					ok=executeDefault(resource,task,false);
				}
				break;		
	
			}
			case 2: {
				switch (task.getAccessType()) {
					case 2000:
					case 2004:
						// With no new values there is nothing to change, so zero modified rows
						// counts as success.
						if (task.getNrOfNewVals()==0) {
							task.setModifiedRecords(0);
							ok=true;
							break groups;
						}
						break;
					case 2002:
						ok=executeCatch(resource,task);
						break groups;
				}
				ok=executeDefault(resource,task,false);
				break;		
			}
			case 3: {
				switch	(task.getAccessType()) {
					case 3003:
						if (task.getOQFMode()==1) {
							// With a wanted count of zero, getRecords returns at once, so the
							// query runs but no rows are read.
							task.setWantedNrRecs(0);
							ok=executeDefault(resource,task,false);

						}
						break;
					case 3004:
						if (task.getOQFMode()==1) {
							resource.resetOQF(task);
						}
						break;
					case 3005:
						ok=executeDefault(resource,task,true);
						OQFObject o=resource.getOQFObject(task);
						if (o!=null) {
							// Advance past the rows just returned, e.g. first index 0 plus 50 rows
							// gives 50.
							o.setCurrentFirstIndex(o.getCurrentFirstIndex()+task.getReturnedNrRecs());
						}
						break;
					default:
						ok=executeDefault(resource,task,true);
						break;
					}
					break;
			}
			case 4: {
				switch	(task.getAccessType()) {
					case 4000:
						ok=resource.getMvxConnection().commit();
						break;
					case 4001:
						ok=resource.getMvxConnection().rollback();
						break;
					case 4002:
						resource.cleanUp();	// Does not require any interaction with the core.
						ok=true;
						break;
					case 4003:
						ok=executeUnlock(resource,task);
						break;
					case 4004:
						if (task.getRSDef()==null) {
							task.setRSDef(new ResultSetDef(task.getDef(),task.getLF()));
						}
						// Fetch one row set and keep the result set open, so the next call
						// continues from there.
						task.setWantedNrRecs(DALProperties.getOQFRowSetSize());												
						task.setCloseRS(false);
						ok=resource.getOQFRecords(task);						
						break;
					case 4005:
						if (task.getOQFMode()==1) {

							OQFObject o=resource.getOQFObject(task);
							if (o!=null) {
								o.setCurrentFirstIndex(0);
							}
						}					
				}
				break;
			}
			case 5: {
				switch	(task.getAccessType()) {
					case	5003:
							ok=executeCount(resource,task);
							break;
					default:
							ok=executeCatch(resource,task);
							break;
				}
				break;
			}
			case 6: {
				switch	(task.getAccessType()) {
					case	6006:
					case	6007:
							ok=executeCatch(resource,task);
							break;
					case	6008:
							ok=executeDefault(resource,task,true);
							resource.createOQF(task);
							break;
					case	6010:
							resource.closeOQF(task);
							ok=executeDefault(resource,task,true);
							break;
					default:
							ok=executeDefault(resource,task,true);
							break;
				}
				break;
			}
		} // end switch	(task.getAccessGroup())
		// The status is updated for every group, including unknown ones, where ok stays false.
		resource.updateStatus(task);
		switch (task.getAccessType()) {
			case 3006:
				// Type 3006 succeeds only when exactly one record came back, whatever execute
				// returned.
				task.setOk((task.getReturnedNrRecs()==1));
				break;
			default:
				task.setOk(ok);
				break;
		}
		return ok;
	}
	
	protected boolean executeDefault(DBResource  resource,DALSubTask task,boolean close) {
		IResultSetDef rsDef=null;
		rsDef=task.getRSDef();
		if (rsDef==null) {
			if (DBHandle.returnsResultSet(task)) {
				rsDef=new ResultSetDef(task.getDef(),task.getLF());
				task.setRSDef(rsDef);
			}
		}

		DBHandle handle=null;
		boolean ok=false;
		
		switch (task.getOpenRSMode()) {
		case 0:
			resource.closeOpenRS(task);
			handle=resource.getDBHandle(task);
			ok=handle.execute(task);
			break;
		case 1:
			// Mode 1 closes open result sets and then falls through to the mode 2 handling.
			resource.closeOpenRS(task,false);
		case 2:
			String key=resource.getOpenRSAccessKey(task);
			// With no open result set for this key, one is created and the query executed.
			// Otherwise the next rows come from the existing one.
			if (key==null) {
				resource.createOpenRS(task);
				key=task.getQueryKey().toString();
				handle=resource.getDBHandle(task);
				ok=handle.execute(task);
			} else {
				task.setQueryKey(key);
				handle=resource.getDBHandle(task);
				ok=handle.getRecords(task);
			}
			break;
		default:
			break;
		}	
		if (close) {
			resource.returnAndCloseDBHandle(handle,task);
		} else {
			resource.returnDBHandle(handle,task);
		}
		handle=null;
		return ok;
	}

	/**
	 * 
	 * Executes a task whose result is not fetched with getRecords. Except for
	 * access types 2002 and 6006, a single connection strategy is used and the
	 * result is read using a result set definition with one numeric column.  
	 *  
	 * @param resource The DBResource for this thread
	 * @param task The subtask that needs to execute
	 * @return The return value is true if ok, false otherwise
	 */
	protected boolean executeCatch(DBResource  resource,DALSubTask task) {
		DBHandle handle=null;
		boolean ok=false;
		int accessType=task.getAccessType();
		switch (accessType) {
			case 2002:
			case 6006:
				handle=resource.getDBHandle(task);
				break;
				
			default:
				task.setDBAccessStrategy(1);
				// A single numeric column of length 3 with no decimals. getColumn reads it as an
				// int.
				task.setRSDef(new ResultSetDef(new int[]{1},new int[]{3},new int[]{0}));
				try {
					handle=resource.getDBHandle(task);
			    } catch (Throwable t) {
			    	task.setMessage(t.getMessage());
			    	KQLOG.C(32,t.getMessage());
					task.setOk(false);
					return false;
				}
				break;
		}
		ok=handle.execute(task,true);
		task.setOk(ok);
		switch (accessType) {
			case 2002:
				// Only 2002 returns its handle without closing it.
				resource.returnDBHandle(handle,task);
				break;
				
			default:
				resource.returnAndCloseDBHandle(handle,task);
				break;
		}
		handle=null;
		return ok;
	}
	
		protected boolean executeCount(DBResource  resource,DALSubTask task) {
		DBHandle handle=null;
		boolean ok=false;
		switch (task.getAccessType()) {
			case	5003:
					task.setRSDef(new ResultSetDef(new int[]{1},new int[]{3},new int[]{0}));
					handle=resource.getDBHandle(task);
					handle.execute(task);
					// Success depends on the returned count, not on the result of execute.
					if (task.getReturnedNrRecs() > 0) {
						ok=true;
					} else {
						ok=false;
					}	
					break;
			default:
					ok=false;
					break;
		}
		resource.returnAndCloseDBHandle(handle,task);
		handle=null;
		return ok;
	}
		
	private boolean selectPreCheck(DALSubTask task) {
		int	requestType=task.getAccessType();
		MvxRecord	keyVals=task.getKeyVals();
		MvxRecord	posVals=task.getPosVals();
		int	nrOfPosVals=task.getNrOfPosVals();
		int	nrOfKeyVals=task.getNrOfKeyVals();
		int	lf=task.getLF();
		int pos=task.getPos();
		GenericDef def=task.getDef();
		
		int comp;

		// Without both key and position values, nothing can be ruled out, so the query runs.
		if (keyVals==null) {
			return true;
		}
		if (posVals==null) {
			return true;
		}
		// Positive comp with 1002 or 1006, or negative comp with 1004 or 1008, means the range is
		// empty.
		comp=GenericDef.compTwoKeys(posVals.trim(),keyVals.trim(),lf,def);
		
		// No results possible: no further calls based on this instance
		if	((comp>0) &&	(requestType==1002 || requestType==1006) ||
				 (comp<0) && (requestType==1004 || requestType==1008)) { 
			task.setReturnedNrRecs(0);
			task.setResultData(null);
			return false;
		} else if	(	(comp==0) && 
					(nrOfPosVals==nrOfKeyVals) && 
					(
					(pos==3 && 
						(requestType==1002 || requestType==1006)) ||
					(pos==1 && (requestType==1004 || requestType==1008)) ||
					(pos==2 && requestType<=1008))) {
			// Equal full keys combined with these pos and type pairs also leave nothing to return.
			task.setReturnedNrRecs(0);
			task.setResultData(null);
			return false;
		}
		return true;
	}
	
	protected boolean executeUnlock(DBResource  resource,DALSubTask task) {
        return true;
	}
	
	public static String version="$Revision: /main/DEV_12/SP_12.4.6/8 $";

	  static {DALObjectFactory.registerClass("mvx.db.dal.TaskExecutor", version);}
}
