package mvx.db.dal;

import mvx.db.dal.pool.DBResourcePool;
import mvx.os.MvxStarter;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/**
 * Runs a DALTask in four phases: set each sub task's access strategy, pre process (which may
 * insert helper sub tasks), execute by connection type, then post process (which removes them
 * again and merges their results).
 */
public class TaskManager implements ITaskManager
{
	private TaskExecutor taskExecutor;
	private static QueryBuilder queryBuilder = null;
	private static TaskPrePostProcessor taskPrePostProc = null;
	
	public static DBAccessConfigurator dbAccessConfigurator = null;
		
	public TaskManager()
	{
		// The executor class is chosen by database vendor.
		taskExecutor = (TaskExecutor)DALObjectFactory.getClass("mvx.db.dal", "TaskExecutor", DALProperties.getDBVendor());
	}
	
	//	execute the tasks
	@Override
	public boolean exec(DALTask task)
	{
		DBResource dbResource = null;
		DALSubTask subTask = null;
		try
		{
			
			//	set the access strategy of every sub task
			task.reset();
			for(int i = 0; i < task.getNrOfSubTasks(); i++)
			{
				subTask = task.getNextTask();
				dbAccessConfigurator.setAccessStrategy(subTask);
			}
			// Pre process - Used to verify and alter the DALTask. 
			taskPrePostProc.preProcess(task);
			
			// Execute Tasks, depending on the connection type
			int conType = task.getConnectionType();
			// Any connection type other than 0, 2, 3 or 4 executes no sub tasks, but post
			// processing still runs.
			switch(conType)
			{
				case 0:
					// one connection per sub task
					for(int i = 0; i < task.getNrOfSubTasks(); i++)
					{
						subTask = task.getNextTask();
						if(preExecuteSubTask(subTask))
						{
							// A connection is taken only for sub tasks that pass the pre check.
							// The variable is cleared after the return so the catch block cannot
							// return the same resource twice.
							dbResource = DBResourcePool.getDBResource(task);
							executeSubTask(subTask, dbResource);
							DBResourcePool.returnDBResource(task, dbResource);
							dbResource = null;
							
							postExecuteSubTask(subTask);
						}						
					}
					break;
				
				case 2:
				case 3:
					// one connection shared by all sub tasks
					dbResource = DBResourcePool.getDBResource(task);
					for(int i = 0; i < task.getNrOfSubTasks(); i++)
					{
						subTask = task.getNextTask();
						if(preExecuteSubTask(subTask))
						{
							executeSubTask(subTask, dbResource);
							postExecuteSubTask(subTask);
						}
					}
					DBResourcePool.returnDBResource(task, dbResource);
					dbResource = null;
					break;
									
				case 4:
					for(int i = 0; i < task.getNrOfSubTasks(); i++)
					{
						subTask = task.getNextTask();
					
						switch(subTask.getAccessType())
						{
							case 4002:
								// clean up the resources of connection types 3 and 0
								DALTrace.traceAccessInfo(subTask);
								// The pool looks resources up by the task's connection type. The
								// type is switched to 3 and then 0 to reach those resources, then
								// restored to 4. A null result means there is nothing to clean.
								task.setConnectionType(3);
								dbResource = DBResourcePool.getDBResource(task, false);
								if(dbResource != null)
								{
									dbResource.cleanUp();
									DBResourcePool.returnDBResource(task, dbResource);
									dbResource = null;
								}
								task.setConnectionType(0);
								dbResource = DBResourcePool.getDBResource(task, false);
								if(dbResource != null)
								{
									dbResource.cleanUp();
									DBResourcePool.returnDBResource(task, dbResource);
									dbResource = null;
								}
								task.setConnectionType(4);
								subTask.setOk(true);
								break;
						}
					}
						
					break;
			}
			
			taskPrePostProc.postProcess(task);

			// If there was only one task, set the return value to the return value of the subtask Otherwise, return true 
			if(task.getNrOfSubTasks() == 1)
			{
				task.reset();
				return task.getNextTask().isOk();		
			}
			else
			{
				return true;	
			}
			
		}
		catch(Throwable t)
		{
			KQLOG.EX(t);
			
			DALException e = null; 
			// Other throwables are wrapped, and existing DALExceptions get the FND0036 text.
			// Either way the message is formatted once.
			if(!(t instanceof DALException))
			{
				e = new DALException(FNDMessage.FND0036(t.getMessage()), t);
			}
			else
			{
				e = (DALException)t;
				e.setMessage(FNDMessage.FND0036(e.getMessage()));
			}
			e.setTask(task, task.getCurrentTaskPos());
			
			//	Include (some trace) in the generated exception
			subTask.setTrace(true);
			// Builds the query with tracing on so the trace ends up in the exception. Any failure
			// here is ignored so that e is still thrown.
			try{queryBuilder.getQuery(subTask);}catch(Throwable t1){ }
			subTask.setTrace(false);			
			// The resource's state is unknown after a failure, so it is cleaned and closed before
			// it goes back to the pool.
			if(dbResource != null)
			{
				dbResource.cleanUp();
				dbResource.close();
				DBResourcePool.returnDBResource(task, dbResource);
			}
			dbResource = null;
			throw e;
		}		
	}
	
	/**
	 * Returns false when a dependency says the sub task should not run. Otherwise it builds the
	 * query key, except for access group 4 and access type 3004.
	 */
	private boolean preExecuteSubTask(DALSubTask subTask) throws DALException
	{
		if(!executionPreCheck(subTask))
		{
			return false;
		}
		
		
		//	make sure that if the access group requires a key, it's been created.
		int wantedNrRecs;
		switch(subTask.getAccessGroup())
		{
			case 4:
				//	no key for this access group
				break;
				
			default:
				// For an open result set, the key is created without a wanted number of records
				if(subTask.getOpenRSMode() > 0)
				{
					// The open result set key must not contain a record count. Wanted is set to -1
					// only while the key is built, then restored.
					wantedNrRecs = subTask.getWantedNrRecs();
					subTask.setWantedNrRecs(-1);
					if(subTask.getAccessType() != 3004)
					{	
						queryBuilder.createQueryKey(subTask);
					}
					subTask.setWantedNrRecs(wantedNrRecs);
				}
				else
				{
					if(subTask.getAccessType() != 3004)
					{	
						queryBuilder.createQueryKey(subTask);
					}
				}	
				break;
		}
		
		DALTrace.traceAccessInfo(subTask);
		DALTrace.traceKeyInfo(subTask);
		
		return true;
	}
	
	private void executeSubTask(DALSubTask subTask, DBResource dbResource) throws DALException
	{
		
		//	For a next page access, start from the current first index of the OQF object
		if(subTask.getAccessType() == 3005)
		{
			// If the resource has no OQF object yet, the next page starts at index 0.
			int startIndex = 0;
			OQFObject o = dbResource.getOQFObject(subTask);
			if(o != null)
			{
				startIndex = o.getCurrentFirstIndex();	
			}			 
			subTask.setCurrentOQFIndex(startIndex);
		}
		
		DALTrace.traceQuery(subTask);
						
		//	execute the task
		taskExecutor.execute(dbResource, subTask);
	}

	private void postExecuteSubTask(DALSubTask subTask) throws DALException
	{
		executionPostCheck(subTask);
		DALTrace.traceResult(subTask);
	}
	
	/**
	 * Dependency type 1 asks only for what is still missing. For example, wanted 50 and 20 already
	 * fetched gives wanted 30, and 50 fetched skips the task. Type 2 runs only if the previous
	 * task succeeded. Type 3 needs a key from the previous task. Unknown types run.
	 */
	private boolean executionPreCheck(DALSubTask task)
	{
		if(task.isDependent())
		{
			int depType = task.getDependentType();
			switch(depType)
			{ 
				case 1:
					int totRecs = task.getWantedNrRecs();
					int recordFetched = task.getPrevTaskNrRecs();
					
					// All wanted records are already fetched
					if(totRecs == recordFetched)
						return false;
					
					// The number of records fetched by the last task was larger then 0. So we calculate how 
					// many more records we need.
					else if(recordFetched > 0)
					{
						task.setWantedNrRecs(totRecs-recordFetched);
						return true;
					}

					//	no information about what happened, so we return true to run the query				
					return true;

				case 2:
					return task.getPrevTaskResult();
				
				case 3:
					if(task.getPrevTaskKey() == null)
					{
						return false;
					}
					return true;
			}
		}
		return true;
	}
	
	private void executionPostCheck(DALSubTask subTask)
	{
		DALSubTask depTask;
		for(int i = 0; i < subTask.getNrOfDependentTasks(); i++)
		{
			depTask = subTask.getDependentTask(i);
			switch(depTask.getDependencyType())
			{
				case 1:
					if(depTask.getSubIndex() > 0)
					{
						// Clones after the first carry a running total. If the first returns 20
						// and the second returns 15, the third sees 35 fetched.
						depTask.setPrevTaskNrRecs(subTask.getReturnedNrRecs() + subTask.getPrevTaskNrRecs());
					}
					else
					{
						depTask.setPrevTaskNrRecs(subTask.getReturnedNrRecs());
					}
					break;
				
				case 2:
					depTask.setPrevTaskResult(subTask.isOk());	
					break;
			}
			if(depTask.hasDependentTask())
			{
				// Recurses so that dependents of dependents are updated as well.
				executionPostCheck(depTask);
			}
		}
	}

	/**
	 * Loaded once per class and shared by all instances. TaskPrePostProcessor uses
	 * dbAccessConfigurator directly.
	 */
	static
	{
		if(queryBuilder == null)
		{
			queryBuilder = (QueryBuilder)DALObjectFactory.getClass("mvx.db.dal", "QueryBuilder", new String[]{DALProperties.getQueryBuilderConfig(), DALProperties.getDBVendor()}, true);			
		}
		
		if(taskPrePostProc == null)
		{
			taskPrePostProc = (TaskPrePostProcessor)DALObjectFactory.getClass("mvx.db.dal", "TaskPrePostProcessor", DALProperties.getDBVendor(), true);
		}
				
		if(dbAccessConfigurator == null)
		{
			dbAccessConfigurator = (DBAccessConfigurator)DALObjectFactory.getClass("mvx.db.dal", "DBAccessConfigurator", DALProperties.getDBVendor(), true);
		}
	}


	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";
	static 
	{
		DALObjectFactory.registerClass("mvx.db.dal.TaskManager", version);
	}

	public static void checkParameters(MvxStarter.CheckToken ct)
	{
		// The connection check runs on its own thread so the caller is not blocked.
		new Thread()
		{
			@Override
			public void run()
			{
				TaskManager.check(ct);
			}
		}.start();
	}

	private static void check(MvxStarter.CheckToken ct)
	{
		boolean check = false;
		Throwable exception = null;
		try
		{
			// Any throwable from the check counts as a failure. setDone is always reached, so the
			// token is completed on both success and failure.
			check = MvxConnectionFactory.verifyConnection();
		}
		catch(Throwable t)
		{
			exception = t;
		}

		if (!check)
		{
			String errorMessage = "mvx.db.dal.TaskManager Connection creation failed.";
			if(exception != null)
			{
				errorMessage = errorMessage  + "\n" + exception;
			}
			ct.errorLog(errorMessage);
		}

		ct.setDone();
	}

}
