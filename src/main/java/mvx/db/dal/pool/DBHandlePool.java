package mvx.db.dal.pool;

import java.util.Enumeration;
import java.util.LinkedList;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DBHandle;
import mvx.db.dal.DBHandleFactory;
import mvx.db.dal.DBResource;
import mvx.db.dal.QueryBuilder;
import mvx.os.wm.PerfMon;
import mvx.util.DBString;
import mvx.util.MvxHashtable;
import mvx.util.MvxLinkedHashtable;

/** 
* The DBHandlePool manages the DBHandles of a DBResource. The pool is
* responsible to perform lookups of corresponding handles on requests from
* a user thread, and to create new handles on behalf of the different users
* of the DBResource.
*/
public class DBHandlePool
{
   /**
    * Handle cache keyed by query key. It holds at most i_maxEntries handles, which is 10 until
    * setMaxEntries is called.
    */
   private static class HandleCache extends MvxLinkedHashtable
   {
      private int i_maxEntries = 10;
      private static MvxHashtable.IHashCalculator hashCalc = new QKeyHashCalculator();

      public HandleCache(int initialCapacity)
      {
         super(initialCapacity, (float)0.75, true);
         
         setHashCalculator(hashCalc);
      }
      
      protected boolean removeEldestEntry(MvxLinkedHashtable.HashtableEntry eldest)
      {
         // Evicts the eldest entry as soon as an insert pushes the size past the limit.
         return(size() > i_maxEntries);
      }
      
      /**
       * Change the limit of number of entries in hash.
       * @param entries new number of entries
       */
      public void setMaxEntries(int entries)
      {
         i_maxEntries = entries;
      }
   }
   
   /**
    * Installed as the cache's removed callback. It records handles removed from the cache so that
    * ComplexPool can drop their query key entries.
    */
   private class ActionRemoveCallback implements MvxLinkedHashtable.IActionCallback
   {
      private LinkedList i_affectedHandles;
      private DBHandlePool i_pool;
      
      ActionRemoveCallback(LinkedList handleList, DBHandlePool thePool)
      {
         i_pool = thePool;
         i_affectedHandles = handleList;
      }
      
      /**
       * Status 1 handles are also not reported, yet the counters are still decremented for them.
       */
      public void handle(Object key, Object value)
      {
         // Handles with status 1 are left open
         if(((DBHandle)value).getStatus() != 1)
         {
            ((DBHandle)value).close();
            i_affectedHandles.addFirst(value);
         }
         i_pool.updateNrHandles(((DBHandle)value).getHandleType(), false);
      }
   }
   
   /**
    * Installed as the cache's added callback. Every handle is counted, but status 1 handles are
    * not reported as added, so ComplexPool gives them no query key entry.
    */
   private class ActionAddCallback implements MvxLinkedHashtable.IActionCallback
   {
      private LinkedList i_affectedHandles;
      private DBHandlePool i_pool;
      
      ActionAddCallback(LinkedList handleList, DBHandlePool thePool)
      {
         i_pool = thePool;
         i_affectedHandles = handleList;
      }
      
      public void handle(Object key, Object value)
      {
         i_pool.updateNrHandles(((DBHandle)value).getHandleType(), true);
         if(((DBHandle)value).getStatus() != 1)
         {
            i_affectedHandles.addFirst(value);
         }
      }
   }
   
   /**Handles. */
   private HandleCache handles = null;
   
   /**parent resource. */
   private DBResource resource = null;
   
   private static DBHandleFactory handleFactory = null;
   private static QueryBuilder queryBuilder = null;
   
   private int nrOfStmts = 0;
   private int nrOfPrepStats = 0;
   private int nrOfStoredProcs = 0;
   
   /**
    * Static totals across all pools, read by the PerfMon counters. The nrOf fields count this pool
    * only.
    */
   private static int stmtCount = 0;
   private static int psCount = 0;
   private static int spCount = 0;
   
   /**
    * The callbacks use addFirst and the pop methods use removeFirst, so handles are popped newest
    * first.
    */
   private LinkedList removedHandles = new LinkedList();
   private ActionRemoveCallback i_removalCallback = new ActionRemoveCallback(removedHandles, this);
   
   private LinkedList addedHandles = new LinkedList();
   private ActionAddCallback i_addedCallback = new ActionAddCallback(addedHandles, this);
   
   static
   {
      // The factory and query builder are resolved once per class load, from the configured
      // database vendor.
      if(handleFactory == null)
      {
         handleFactory = (DBHandleFactory)DALObjectFactory.getClass("mvx.db.dal",
                         "DBHandleFactory",
                         DALProperties.getDBVendor(),
                         true);
      }
      if(queryBuilder == null)
      {
         String[] strs = new String[2];
         strs[0] = DALProperties.getQueryBuilderConfig();
         strs[1] = DALProperties.getDBVendor();
         queryBuilder = (QueryBuilder)DALObjectFactory.getClass("mvx.db.dal",
                        "QueryBuilder",
                        strs,
                        true);
      }
   }
   
   /**
    * Create a pool and initialize all settings and counters.
    * The HashTable created has a initial size fitting the estimated number of
    * entries when it should be full, and would not come to rehashing.
    * @param parent parent resource.
    */
   public DBHandlePool(DBResource parent)
   {
      resource = parent;
      initPerformanceCounters();
      // Sized so that the maximum number of entries stays under the 0.75 load factor. A limit of
      // 30 gives 30 / 0.75 + 1 = 41.
      int initialCapacity = (int)(DALProperties.getMaxNrOfPrepStats() / 0.75F + 1.0F);
      handles = new HandleCache(initialCapacity);
      handles.setAddedCallback(i_addedCallback);
      handles.setRemovedCallback(i_removalCallback);
      handles.setMaxEntries(DALProperties.getMaxNrOfPrepStats());
   }
   
   /**
    * @return removed handles in order
    */
   public DBHandle popRemovedHandle()
   {
      if(removedHandles.size() > 0)
      {
         return (DBHandle)removedHandles.removeFirst();
      }
      return null;
   }
   
   /**
    * @return newly added handles in order
    */
   public DBHandle popAddedHandle()
   {
      if(addedHandles.size() > 0)
      {
         return (DBHandle)addedHandles.removeFirst();
      }
      return null;
   }
   
   private static void initPerformanceCounters()
   {
      PerfMon.registerCounter("DBHandlePool stmtCount", new PerfMon.ICounter()
      {
         public long getValue()
         {
            return stmtCount;
         }
      });
      PerfMon.registerCounter("DBHandlePool psCount", new PerfMon.ICounter()
      {
         public long getValue()
         {
            return psCount;
         }
      });
      PerfMon.registerCounter("DBHandlePool spCount", new PerfMon.ICounter()
      {
         public long getValue()
         {
            return spCount;
         }
      });
   }
   
   /**
    * Find a DBHandle for a query within the pool. If no matching handle can be
    * found, a new will be created and added to the pool.
    * @param task Sub task to process through the handle.
    * @param createNew if set it return the newly created DBHandle
    * @return handle for processing a certain query.
    */
   public DBHandle getHandle(DALSubTask task, boolean createNew)
   {
      DBHandle handle;
      
      /*
       * Check pool for matching handle
       */
      handle = (DBHandle)handles.get(task.getQueryKey());
      
      // When createNew is false, a miss returns null and the resource's current handle is left
      // unchanged.
      if(handle == null && !createNew)
      {
         // If only a old DBHandle is requested, return when not found
         return null;
      }
      
      /*
       * Nothing found, create a new handle
       */
      if(handle == null)
      {
         /* Build the query first, except for access group 4 and for
          * access types 3000 and 3001 in access group 3.
          */
         switch(task.getAccessGroup())
         {
            case 3:
               switch(task.getAccessType())
               {
                  case 3000:
                  case 3001:
                     break;
                  default:
                     queryBuilder.getQuery(task);
                     break;
               }
               break;
            case 4:
               break;
            default:
               queryBuilder.getQuery(task);
         }

         handle = DBHandleFactory.createHandle(resource, task);
         // Stores a clone of the key, so later changes to the task's key object cannot alter the
         // cache key.
         handles.put(task.getQueryKey().clone(), handle);
      }
      /*
       * Register the current handle in the resource.
       */
      resource.setCurrentHandle(handle);
      
      return handle;
   }
   
   /**
    * Return a handle after a task.
    * A statement handle (type 0) without result set is closed and removed,
    * unless the task is an OQF access.
    * 
    * @param handle DBHandle
    * @param task Sub task to process through the handle.
    */
   public void returnHandle(DBHandle handle, DALSubTask task)
   {
      switch(handle.getHandleType())
      {
         case 0:
            if(handle.getResultSet() == null && !task.isOQFAccess())
            {
               handle.close();
               handles.remove(task.getQueryKey());
            }
            break;
         default:
            break;
         // We never release prepstats and stored procs...
      }
      // A handle that still holds a result set makes the resource update its status.
      if(handle.getResultSet() != null)
      {
         resource.updateStatus(null);
      }
      // Always do this when returning handle to (OQF) pool
      handle.updateStatus();
   }
   
   /**
    * Return and close a handle.
    * @param handle DBHandle Handle to close
    * @param task the subtask to get key from
    */
   public void returnAndCloseHandle(DBHandle handle, DALSubTask task)
   {
      // The cache entry is removed even when no handle is passed.
      if(handle != null)
      {
         handle.close();
      }
      handles.remove(task.getQueryKey());
      handle = null;
   }
   
   /**
    * Closes all handles matching key.
    * Find the handle in the hashtable and close that handle + remove it.
    * @param pattern key to lookup in Hashtable handles
    * @param uniqueHandle Means that only one is to be deleted 
    * (normal pool call = true).
    */
   public void closeHandlesMatchingKey(String pattern, boolean uniqueHandle)
   {
      if(handles == null || handles.size() == 0)
      {
         return;
      }
      
      DBHandle handle;
      if(uniqueHandle)
      {
         // Unique removal looks up the exact key. Otherwise every key containing the pattern as a
         // substring is removed.
         handle = (DBHandle)handles.remove(new DBString(pattern));
         if(handle != null)
         {
            handle.close();
            handle = null;
         }
      }
      else
      {
         // Close every handle whose key contains the pattern
         Enumeration e = handles.keys();
         for(;e.hasMoreElements();)
         {
            DBString key = (DBString)e.nextElement();
            if(key.indexOf(pattern) >= 0)
            {
               handle = (DBHandle)handles.remove(key);
               if(handle != null)
               {
                  handle.close();
                  handle = null;
               }
            }
         }
      }
   }
   
   /**
    * Close open result set and make ready for next search.
    * @param key key of result set to be closed
    */
   public void closeOpenRS(String key)
   {
      // Builds a DBString key sized to the string. Only the result set is closed; the handle stays
      // cached.
      DBHandle handle = (DBHandle)handles.get(new DBString(key.length()).append(key));
      if(handle != null)
      {
         handle.closeResultSet();
      }
   }
   
   /**
    * Close and remove all handles in pool, loop trough the hashtable.
    */
   public void close()
   {
      if(handles == null || handles.size() == 0)
      {
         return;
      }
      
      DBHandle handle;
      // Go through the whole pool
      Enumeration e = handles.keys();
      for(;e.hasMoreElements();)
      {
         DBString key = (DBString)e.nextElement();
         // Get it AS the specific handle instance
         handle = (DBHandle)handles.get(key);
         handle.close();
         handles.remove(key);
         handle = null;
      }
      // After close the cache is null, so no other method of this pool may be called afterwards.
      handles = null;
   }
   
   /**
    * Update the handle counters; handle type 0 = statement,
    * 1 = prepared statement, 2 = stored procedure.
    */
   protected void updateNrHandles(int handleType, boolean add)
   {
      // Changes to the stored procedure count also make the resource update its status. Other
      // handle types are ignored.
      switch(handleType)
      {
         case 0:
            if(add)
            {
               nrOfStmts++;
               stmtCount++;
            }
            else
            {
               nrOfStmts--;
               stmtCount--;
            }
            break;
         case 1:
            if(add)
            {
               nrOfPrepStats++;
               psCount++;
            }
            else
            {
               nrOfPrepStats--;
               psCount--;
            }
            break;
         case 2:
            if(add)
            {
               nrOfStoredProcs++;
               spCount++;
            }
            else
            {
               nrOfStoredProcs--;
               spCount--;
            }
            resource.updateStatus(null);
            break;
      }
   }
   
   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
   static
   {
      DALObjectFactory.registerClass("mvx.db.dal.DBHandlePool", version);
   }

}
