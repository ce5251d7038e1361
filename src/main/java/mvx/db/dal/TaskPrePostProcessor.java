/*
 * Rewrites a DALTask's list of sub-tasks before execution and undoes the rewrite afterwards.
 * preProcess walks the list, inserts extra sub-tasks (split position-key queries, FAT user
 * updates, temp-table steps for OQF queries, schema checks) and moves its loop index and count
 * past whatever was inserted. postProcess walks the list again after execution, merges results
 * back into the original sub-task and removes the inserted ones. The helpers depend on the task's
 * internal pointer: each reads getCurrentTask(), the sub-task last returned by getNextTask(), then
 * sets the pointer so the walk resumes after the sub-tasks it handled. Subclasses supply the
 * temp-table naming and may override the hooks.
 */
package mvx.db.dal;

import java.util.HashMap;

import mvx.app.common.MvxLang;
import mvx.db.common.GenericDef;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public abstract class TaskPrePostProcessor
{
	/**
	 * Keyed by table name; mergeFATUpdate stores the record count returned by a 3006 sub-task
	 * here. Static, so it is shared by every instance.
	 */
	protected static HashMap fatTables = null; 
	
	public void preProcess(DALTask task)
	{
		task.reset();
		int nrTasks = task.getNrOfSubTasks();
		int nrTasksAdded = 0;
		DALSubTask subTask = null;
		for(int i = 0; i < nrTasks; i++)
		{
			subTask = task.getNextTask();
			generalMod(subTask);
			
			switch(subTask.getAccessType())
			{
				case 1000:
				case 1001:
				case 1002:
				case 1003:
				case 1004:
				case 1005:
				case 1006:
				case 1007:
				case 1008:
				case 1009:					
					// Position values beyond the key values. For example, 5 position values and 2
					// key values give 3, so the query becomes the original plus 2 clones.
					int nrPos = subTask.getNrOfPosVals() - subTask.getNrOfKeyVals();
					boolean split = DALProperties.splitPositionKeyQuery();
					// The subIndex 0 check keeps the clones, which carry subIndex 1 and up, from
					// being split again.
					if(split && nrPos > 0 && (subTask.getDBAccessStrategy() != 2) && (subTask.getSubIndex() == 0))
					{
						nrTasksAdded = splitNestledOR(task, i, nrPos);
						// Skipping the index past the inserted sub-tasks stops them from being
						// processed in this loop, while nrTasks grows by the same amount to keep
						// the loop bound.
						i += nrTasksAdded;
						nrTasks += nrTasksAdded;
					}
					break;
					
				case 2000:
				case 2001:
				case 2002:
				case 2003:
					nrTasksAdded = fatUpdate(subTask.getAccessType(), task, i);
					i += nrTasksAdded;
					nrTasks += nrTasksAdded;
					break;

				case 3003:
					nrTasksAdded = splitTaskOQFTempTable(task, i);
					i += nrTasksAdded;
					nrTasks += nrTasksAdded;
					break;
				
				case 3004:
				case 4004:
					// Called with true here and with false for 3005/4005 in postProcess.
					modifyTask(subTask, true);
					break;
					
				case 5001:
					nrTasksAdded = splitSchemaExists(task, i);
					i += nrTasksAdded;
					nrTasks += nrTasksAdded;
					break;
					
				case 6010:
					setTmpTable(subTask);
					nrTasksAdded = splitOQFDrop(task, i);
					i += nrTasksAdded;
					nrTasks += nrTasksAdded;
					break;
				default:
					break;
			}
		}
		// Reset so the executor starts from the first sub-task of the rewritten list.
		task.reset();
	}
	
	public void postProcess(DALTask task)
	{
		task.reset();
		int nrTasks = task.getNrOfSubTasks();
		DALSubTask subTask = null;
		for(int i = 0; i < nrTasks; i++)
		{
			subTask = task.getNextTask();
			
			int taskRemoved;
			switch(subTask.getAccessType())
			{
				case 1000:
				case 1001:
				case 1002:
				case 1003:
				case 1004:
				case 1005:
				case 1006:
				case 1007:
				case 1008:
				case 1009:
					int nrPos = subTask.getNrOfPosVals() - subTask.getNrOfKeyVals();
					boolean split = DALProperties.splitPositionKeyQuery();
					// Unlike preProcess there is no subIndex check: the first sub-task of a split
					// group merges and removes the clones that follow it, so nrTasks shrinks while
					// i stays put.
					if(split && nrPos > 0 && subTask.getDBAccessStrategy() != 2)
					{
						nrTasks -= mergeResultOfNestledOR(task, i, nrPos);
					}
					break;
					
				// 2004 is the chid update inserted by splitFATUpdate; mergeFATUpdate removes it
				// and a preceding 3006.
				case 2004:
				case 3006:
					taskRemoved = mergeFATUpdate(task, i);
					nrTasks = nrTasks - taskRemoved;
					break;

				case 6008:
					taskRemoved = mergeTaskOQFTempTable(task, i);
					nrTasks = nrTasks - taskRemoved;
					break;
					
				case 5001:
				case 5003:
					nrTasks = nrTasks  - mergeSchemaExists(task, i);
					break;
				
				case 3005:
				case 4005:
					modifyTask(subTask, false);
					break;
					
				case 6010:
					taskRemoved = mergeOQFDrop(task, i);
					// Only this case lowers i as well as nrTasks; the default mergeOQFDrop removes
					// nothing.
					i = i - taskRemoved;
					nrTasks = nrTasks  - taskRemoved;
					break;
					
				default:
					break;
			}
		}
		task.reset();
	}
		
	protected abstract String getTmpTableName(DALSubTask st);
	protected abstract void setTmpTable(DALSubTask st);
	
	/**
	 * Used for OQF queries: inserts a task creating a temporary table and a task copying
	 * the records into it before the OQF query.
	 **/
	protected int splitTaskOQFTempTable(DALTask task, int index)
	{
		// Inserting create and copy at index and index+1 pushes this OQF sub-task to index+2, and
		// its table is then switched to the temp table.
		DALSubTask oqf_tt = task.getCurrentTask();
			
		DALSubTask createTmpTable = new DALSubTask(task);
		createTmpTable.initAsDBModifyTask(6008, oqf_tt.getMDB(), oqf_tt.getDef(), getTmpTableName(oqf_tt), null, null, oqf_tt.getLF(), oqf_tt.getOQFMode());
		TaskManager.dbAccessConfigurator.setAccessStrategy(createTmpTable);
		
		DALSubTask copyRecords = new DALSubTask(task);
		copyRecords.initAsDBModifyTask(6009, oqf_tt.getMDB(), oqf_tt.getDef(), getTmpTableName(oqf_tt), null, oqf_tt.getQuery(), oqf_tt.getLF(), oqf_tt.getOQFMode());
		TaskManager.dbAccessConfigurator.setAccessStrategy(copyRecords);
		
		task.insertSubTask(index, createTmpTable);
		task.insertSubTask(index+1, copyRecords);
		
		oqf_tt.setTable(getTmpTableName(oqf_tt));
			
		// Mode 1 keeps the result set open and fetches one row-set at a time. The pointer goes to
		// the OQF sub-task, and 2 sub-tasks were added.
		if(oqf_tt.getOQFMode() == 1)
		{
			oqf_tt.setCloseRS(false);
			oqf_tt.setWantedNrRecs(DALProperties.getOQFRowSetSize());
			task.setPointer(index + 2);
			return 2;
		}
		else if(oqf_tt.getOQFMode() == 2)
		{
			// Mode 2 drops the OQF query itself, leaving create and copy, so the net gain is 1.
			task.removeSubTask(index+2);
			task.setPointer(index + 1);
			return 1;
		}
		return 0;
	}
	protected int mergeTaskOQFTempTable(DALTask task, int index)
	{	
		// Reached on the 6008 create sub-task, which carries the OQF mode copied from the original
		// query.
		task.setPointer(index);
		DALSubTask subTask = task.getCurrentTask();
		
		switch(subTask.getOQFMode())
		{
			case 1:
				// Removing twice at the same index drops create, then copy, which has shifted into
				// its place.
				task.removeSubTask(index);
				task.removeSubTask(index);
				return 2;
			case 2:
				// In mode 2 the create sub-task is turned back into the OQF query (3003) and the
				// copy sub-task after it is removed, reversing the net +1 from the split.
				subTask.setAccessType(3003);
				task.removeSubTask(index+1);
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Allow a DALTask to rewritten if he want to.
	 **/
	protected void modifyTask(DALSubTask task, boolean modify)
	{
		
	}
	/***********************************************************************************
	 *	Pre processing of tasks which splits a nestled OR query into separate queries
	 ***********************************************************************************/
	private int splitNestledOR(DALTask task, int index, int nrPos)
	{
		DALSubTask temp = task.getCurrentTask();
				
		//	split the nestled OR case into one task per possible pos. val
		//	in the first task or group.
		DALSubTask depTask;
		// Builds a chain: each clone depends on the previous sub-task with dependency type 1.
		// TaskManager's pre-check then asks each clone only for the records still missing. For
		// example, if 10 are wanted and the first returns 4, the next wants 6.
		for(int i = 1; i < nrPos; i++)
		{
			depTask = temp.cloneSelectTask();
			TaskManager.dbAccessConfigurator.setAccessStrategy(depTask);
			temp.setDependetTask(depTask);
			depTask.setSubIndex(i);
			depTask.setIsDependent(1);
			task.insertSubTask(index+i, depTask);
			temp = depTask;
		}
		
		return nrPos-1;
	}
	
	/***********************************************************************************
	 *	Post processing of tasks which merges the results of a split nestled OR query
	 ***********************************************************************************/
	private int mergeResultOfNestledOR(DALTask task, int firstIndex, int nrPos)
	{			
		DALSubTask subTask = task.getCurrentTask();
		
		boolean foundTasksToMerge = false;
		DALSubTask depTask;
		for(int i = 0; i < subTask.getNrOfDependentTasks(); i++)
		{
			depTask = subTask.getDependentTask(i);
			// A dependent of the same access type with a higher subIndex shows that this sub-task
			// was split in preProcess.
			if(subTask.getAccessType() == depTask.getAccessType() && depTask.getSubIndex() > subTask.getSubIndex())
			{
				foundTasksToMerge = true;
				break;
			}
		}

		byte[][] recs = null; 
		int totNrRecs = 0;
		
		if(foundTasksToMerge)
		{
			int maxNrRecs = subTask.getWantedNrRecs();
			DALSubTask temp = subTask;
			recs = new byte[maxNrRecs][];
	
			int nrRecsTask = 0;
			// Copies up to the wanted count across the chain in order. For example, with 10 wanted
			// and results of 4, 3 and 5, it copies 4, 3 and 3, for 10 in total.
			for(int i = 0; i < nrPos && totNrRecs < maxNrRecs; i++)
			{
				if(i != 0)
				{
					temp = task.getNextTask();
				}
				nrRecsTask = temp.getReturnedNrRecs();
						
				int recsToCopy;
				if(nrRecsTask < (maxNrRecs-totNrRecs))
				{
					recsToCopy = nrRecsTask;
				}
				else
				{
					recsToCopy = maxNrRecs-totNrRecs;
				}
				byte[][] data = temp.getResultData();
				for(int j = 0; j < recsToCopy; j++, totNrRecs++)
				{
					recs[totNrRecs] = data[j];
				}
				temp = null;
			}
		}
		
		// remove the subsequent tasks
		for(int k = 1; k < nrPos; k++)
		{
			// Each removal shifts the next clone into firstIndex+1, so nrPos-1 removals at the
			// same position clear the whole chain.
			task.removeSubTask(firstIndex+1);
			task.setPointer(firstIndex);
		}
			
		if(foundTasksToMerge)
		{
			// If the chain returned fewer records than wanted, the trailing entries of recs stay
			// null; the returned count marks the valid part.
			subTask.setResultData(recs);
			subTask.setReturnedNrRecs(totNrRecs);
		}
		task.setPointer(firstIndex);
		return nrPos-1;
	}
	
	/***********************************************************************************
	 *	Pre processing of tasks which is used to check if schema exists or not.
	 ***********************************************************************************/
	protected int splitSchemaExists(DALTask task, int index)
	{
		DALSubTask currentTask = task.getCurrentTask();
		DALSubTask subTask=new DALSubTask(task);
		// Adds a 6002 sub-task on <schema>.LIBTST that depends on this one with type 2, so
		// TaskManager runs it only when this sub-task reported ok.
		subTask.initAsDBModifyTask(6002,null,null,currentTask.getSchema()
													+"."+"LIBTST",null,null,0,0);
		TaskManager.dbAccessConfigurator.setAccessStrategy(subTask);
		currentTask.setDependetTask(subTask);
		subTask.setIsDependent(2);
		task.insertSubTask(index+1, subTask);
		subTask=null;
		// The pointer moves onto the inserted sub-task so preProcess's next getNextTask goes past
		// it.
		task.setPointer(index+1);
		return 1;
	}
	
	/***********************************************************************************
	 *	Post processing of tasks which is used to check if schema exists or not.
	 ***********************************************************************************/
	protected int mergeSchemaExists(DALTask task, int index)
	{
		// Removes the schema-check sub-task that splitSchemaExists put right after this one.
		task.removeSubTask(index+1);
		task.setPointer(index);
		
		return 1;
	}
	
	protected void generalMod(DALSubTask task)
	{
		if(task.getOQFMode() == 2)
		{
			switch(task.getAccessGroup())
			{
				case 2:
					break;
				default:
					setTmpTable(task);
			}
		}
		// With splitting on, open result sets are disabled, so TaskManager builds the query key
		// with the wanted record count.
		if(DALProperties.splitPositionKeyQuery())
		{
			task.setOpenRSMode(0);
		}
	}
	
	/**
	 * Hook for subclasses; adds no tasks by default.
	 */
	public int splitOQFDrop(DALTask task, int firstIndex){return 0;}
	/**
	 * Hook for subclasses; removes no tasks by default.
	 */
	public int mergeOQFDrop(DALTask task, int firstIndex){return 0;}
			
	/**
	 * Records the user in the FAT column of the table, if the table has one,
	 * and splits the task when needed.
	 * @param accessType
	 * @param task
	 * @return the number of added tasks
	 */
	protected int fatUpdate(int accessType, DALTask task, int index)
	{
		DALSubTask currentTask = task.getCurrentTask();
		// A negative index means the table has no FAT column, and the task is left unchanged.
		int chidIndex = DALProperties.FATEnabled(currentTask.getTable(), currentTask.getDef());
				
		if(chidIndex < 0)
		{
			return 0;
		}
						
		switch(accessType)
		{
			// ok if we have any new values
			case 2000:
				// An insert with no new values is left unchanged.
				if(currentTask.getNrOfNewVals() == 0)
				{
					return 0;
				}
				updateUser(currentTask, chidIndex);
				return splitFATUpdate(task, index, chidIndex);
			case 2001:
			case 2002:
				updateUser(currentTask, chidIndex);
				return splitFATUpdate(task, index, chidIndex);
			// 2003 writes no user here; splitFATUpdate adds a separate update of the chid column
			// instead.
			case 2003:
				return splitFATUpdate(task, index, chidIndex);
		}
		return 0;
	}
	
	private void updateUser(DALSubTask task, int chidIndex)
	{
		byte[] rec = task.getNewVals().trim();
		
		GenericDef def = task.getDef();
		int chidOffset = def.getFieldOffset(chidIndex, 0);

		// The user is padded to 10 characters and written into the trimmed new-values record at
		// the chid field's offset.
		MvxString user = new MvxString(10, task.getUser());		
		MvxLang.setCharsToBytes(rec, chidOffset, user.toString().toCharArray(), 0, user.length());
		
		if(task.getAccessType() == 2000)
		{
			// For an insert, the chid field is also added to the new fields so that it is written.
			task.addNewField(chidIndex);
		}
	}
	
	private int mergeFATUpdate(DALTask task, int currentIndex)
	{
		DALSubTask subTask = task.getCurrentTask();
		int nrRemoved = 0;
		if(subTask.getAccessType() == 3006)
		{
			int nrRecs = subTask.getReturnedNrRecs();
			
			task.removeSubTask(currentIndex);
			nrRemoved++;
			subTask = task.getCurrentTask();
			// The count is stored under the table of the sub-task that moved into this position
			// after the 3006 sub-task was removed.
			fatTables.put(subTask.getTable(), new Integer(nrRecs));
		}
		if(subTask.getAccessType() == 2004)
		{
			task.removeSubTask(currentIndex);
			nrRemoved++;	
		}
		return nrRemoved;
	}
	/**
	 * Builds a SQL CONCAT expression; subclasses may override it.
	 */
	protected String concat(String str1, String str2){return "CONCAT(" + str1 + ", " + str2 + ")";}

	private int splitFATUpdate(DALTask task, int currentIndex, int chidIndex)
	{
		DALSubTask updTask = task.getCurrentTask();
		DALSubTask currTask = task.getCurrentTask();
		String table = currTask.getTable();
				
		int nrAddedTasks = 0;
		
		DALSubTask fat = null;
		if(updTask.getAccessType() == 2003)
		{
			DALSubTask chidUpdate = new DALSubTask(task);

			GenericDef def = updTask.getDef();
			
			byte[] selection = new byte[def.getNrOfFields(0)];
			// Only the chid field is marked in the selection, so the inserted update changes just
			// that column.
			selection[chidIndex] = 2;
 
			// Add the chid when updating the record.
			MvxString user = new MvxString(def.getFieldLength(chidIndex, 0), updTask.getUser());

			// The buffer holds two bytes per character of the chid field before it is copied into
			// an otherwise empty record.
			byte[] bUser = new byte[def.getFieldLength(chidIndex, 0) * 2];
			byte[] record = new byte[def.getRecordSize(0)];

			MvxLang.setCharsToBytes(bUser, 0, user.toString().toCharArray(), 0, user.length());
			System.arraycopy(bUser, 0, record, def.getFieldOffset(chidIndex, 0), bUser.length);

			chidUpdate.initAsUpdateTask(2004,					//	Update the chid
									   updTask.getMDB(),
									   updTask.getDef(),
								       table,
								       updTask.getLF(),
								       updTask.getKeyVals(),
								       updTask.getScanString(),
								       new MvxRecord(record),
								       selection,
								       0,
								       currTask.getUser());
			TaskManager.dbAccessConfigurator.setAccessStrategy(chidUpdate);
			// Inserted before the current sub-task, so the chid update runs first with the same
			// key values and scan string.
			task.insertSubTask(currentIndex, chidUpdate);
			nrAddedTasks++;
		}
		
		// Leaves the pointer on the original sub-task, now shifted by any insert.
		task.setPointer(currentIndex + nrAddedTasks);
		return nrAddedTasks;
	}
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
	static
	{
		DALObjectFactory.registerClass("mvx.db.dal.TaskPrePostProcessor", version);
	}
}
