package mvx.db.dal.pool;

import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALTask;
import mvx.db.dal.DBHandle;
import mvx.db.dal.DBResource;
import mvx.os.wm.PerfMon;
import mvx.util.KQLOG;
import mvx.util.PHashTable;
import mvx.util.pool.IFactory;
import mvx.util.pool.IPoolCleaner;
import mvx.util.pool.IPoolObject;
import mvx.util.pool.IPoolTuner;
import mvx.util.pool.PoolStatistic;

/**
* Internal pool that hands out DB resources, looked up by session id,
* query key, session name or taken from the free queue.
*/
class ComplexPool implements IPoolObject
{
   /**
   * Window for calculating the maximal number of connections lease or
   * instances in the pool
   */
   private static class ValueHistory
   {
      int i_noObjectsInPool = 0;
      int i_noLeasedObjects = 0;
   }
   
   private static final class SessionIdCalculator implements PHashTable.IHashCalc
   {
      public int indexFor(int hash, int tableSize, Object key)
      {
         // Clearing the sign bit keeps the index in 0..tableSize-1 even for negative hashes: -1
         // becomes 2147483647, and 2147483647 % 16 = 15.
         return (hash & 0x7FFFFFFF) % tableSize;
      }

      public int getHash(Object o)
      {
      	byte[] val = (byte[])o;
      	int h = 0;
      	int off = 0;
    		int len = val.length;
          for (int i = len; i > 0; i--) 
          {
          	// Bytes are signed, so each step adds -128..127, and overflow simply wraps. The bytes
          	// {1, 2} hash to 1*37+2 = 39.
          	h = h * 37 + val[off++];
          }
          return h;
      }
   }

   public static class QkeyCalculator implements PHashTable.IHashCalc
   {
      public int indexFor(int hash, int tableSize, Object obj)
      {
         // getHash returns 0, so the whole hash is built here from the string, and the hash
         // argument is ignored.
         String theString = (String)obj;
         int strLen = theString.length();
         int hashcode = 0;
         
         for(int i=0; i < strLen; i++)
         {
            int top = hashcode >> 24;
            // This is the same as hashcode*38 + top + char. The arithmetic shift means top carries
            // the sign.
            hashcode += (hashcode * 37 + top + (int)theString.charAt(i));
         }
         hashcode = (hashcode & 0x7FFFFFFF) % tableSize;
         // Index 0 is never returned; a result of 0 becomes 1. For "A" with tableSize 16, 65 % 16
         // = 1.
         return hashcode == 0 ? 1 : hashcode;
      }
      
      public int getHash(Object obj)
      {
         return 0;
      }
   }

   public static class SNameCalculator implements PHashTable.IHashCalc
   {
      public int indexFor(int hash, int tableSize, Object obj)
      {
         // The hash is built here and getHash returns 0. An empty name gives index 0.
         String theString = (String)obj;
         int strLen = theString.length();
         int hashValue = 0;
         for(int idx=0; idx < strLen; idx++)
         {
            char currentChar = theString.charAt(idx);
            hashValue = (hashValue << 16) + currentChar;
            // Reducing after every character keeps hashValue below tableSize, so the shift stays
            // in range while tableSize is at most 32768. For "AB" with tableSize 10: 65 % 10 = 5,
            // then (5<<16)+66 = 327746, and 327746 % 10 = 6.
            hashValue %= tableSize;
         }
         return hashValue;
      }
      
      public int getHash(Object obj)
      {
         return 0;
      }
   }

   /**
    * The identity comparators hold no state, so they are static and shared. The Comparator_avail
    * instances are created per pool because each is bound to this pool's free queue.
    */
   private static Comparator_identity i_qkey_comparator_sync = new Comparator_identity();
   private Comparator_avail i_qkey_comparator_lookup;

   private static Comparator_identity i_sessionName_sync = new Comparator_identity();
   private Comparator_avail i_sessionName_comparator;

   private static SessionIdCalculator i_idHashCalc = new SessionIdCalculator();
   
   private static QkeyCalculator i_qkeyHashCalc = new QkeyCalculator();
   private static SNameCalculator i_snameHashCalc = new SNameCalculator();
   
   private int i_poolIndex;

   /**
    * Static, so the high-water marks are shared by every ComplexPool instance rather than kept per
    * pool.
    */
   private static ValueHistory i_history = new ValueHistory();
   /** The start time of the pool */
   private long i_startTime = 0;
   /** The accumulated time spent waiting for a free object */
   private long i_totWaitTime = 0;
   /** Number of times we have used this pool */
   private int i_totNoUses = 0;

   private boolean i_doUseSessionNameLookup = false;
   private boolean i_doUseQueryKeyLookup = false;
   /** Mark down the number of locked objects */
   private int i_noLockedObjects = 0;

   private final int STEP_SESSIONID_LOOKUP = 0;
   private final int STEP_QKEY_LOOKUP      = 1;
   private final int STEP_SNAME_LOOKUP     = 2;
   private final int STEP_FREEPOOL_LOOKUP  = 3;

   /**
    * Order in which getAvailable tries the lookups. Entry 0 is always the session id lookup.
    */
   private int[] i_algorithmSteps;
   
   /**
    * Hit and miss counts indexed by the STEP_ constants, hence the size STEP_FREEPOOL_LOOKUP + 1.
    */
   private int[] i_stepSuccess;
   private int[] i_stepFailure;
   
   private PHashTable i_idLookup;
   /** Lookup by query key */
   private PHashTable i_qkeyLookup;
   private PHashTable i_snameLookup;

   /** Objects that is not used currently */
   private FreeQueue i_freePool;
   /** The maximum time to wait for an object from the pool */
   private long i_maxWaitTime;

   public ComplexPool(IFactory fac, int maxObjectsInPool, int maxLeased, long maxWaitTime)
   {
      i_maxWaitTime = maxWaitTime;
      
      String strategy = DALProperties.getLookupAlgorithm();
      // One slot per strategy character, plus the leading session id step. The strategy "123"
      // gives the steps 0, 1, 2, 3.
      int noSteps = strategy.length() + 1;
      
      i_stepSuccess = new int[STEP_FREEPOOL_LOOKUP + 1];
      i_stepFailure = new int[STEP_FREEPOOL_LOOKUP + 1];
      i_algorithmSteps = new int[noSteps];
      
      i_algorithmSteps[0] = STEP_SESSIONID_LOOKUP;
      for(int idx=1; idx<=strategy.length(); idx++)
      {
         // Any other character leaves its slot at 0, so the session id lookup is simply repeated
         // there.
         switch(strategy.charAt(idx-1))
         {
            case '1':
               i_algorithmSteps[idx] = STEP_QKEY_LOOKUP;
               i_doUseQueryKeyLookup = true;
               break;
            case '2':
               i_algorithmSteps[idx] = STEP_SNAME_LOOKUP;
               i_doUseSessionNameLookup = true;
               break;
            case '3':
               i_algorithmSteps[idx] = STEP_FREEPOOL_LOOKUP;
               break;
         }
      }   	
      
      // Initialize structures
      i_idLookup = new PHashTable(DALProperties.getSessionLookupPartitions(), DALProperties.getSessionLookupSize(), (float)0.75, i_idHashCalc, i_idHashCalc);
      
      i_freePool = new FreeQueue(this, fac, maxObjectsInPool);
      
      // The query key and session name tables exist only when the strategy names them. Every later
      // use is guarded by the matching flag.
      if(i_doUseQueryKeyLookup)
      {
         i_qkeyLookup   = new PHashTable(DALProperties.getQueryKeyLookupPartitions(), DALProperties.getQueryKeyLookupSize(), (float)0.75, i_qkeyHashCalc, i_qkeyHashCalc);
      }
      if(i_doUseSessionNameLookup)
      {
         i_snameLookup  = new PHashTable(DALProperties.getSessionNameLookupPartitions(), DALProperties.getSessionNameLookupSize(), (float)0.75, i_snameHashCalc, i_snameHashCalc);
      }
      
      // Set the start time
      i_startTime = System.currentTimeMillis();

      // Created after i_freePool, because each comparator holds the free queue it claims from.
      i_sessionName_comparator = new Comparator_avail(i_freePool);
      i_qkey_comparator_lookup = new Comparator_avail(i_freePool);
   }

   /**
    * The counter names include i_poolIndex, so setPoolIndex must be called first.
    */
   public void initCounters()
   {
      PerfMon.registerCounter("Conn.pool (" + i_poolIndex + ") No. Lookups", new PerfMon.ICounter()
		{
			public long getValue()
			{
				return i_totNoUses;
			}
		});
      
      PerfMon.registerCounter("Open connections (" + i_poolIndex + ")", new PerfMon.ICounter()
		{
			public long getValue()
			{
				return i_freePool.getNoObjectsCreated();
			}
		});
   }
   
   /**
   * Get a object from the pool
   * 
   * <li>1. Do we find the old object (i_idLookup)
   * <li>2. See if we have a object with the query object already loaded
   * <li>3. See if we can reuse a previously used Session name (i_snameLookup)
   * <li>4. Try with the free pool to retrieve a free object (i_freePool)
   * 
   * @param task This is the task holding the sessionId
   * @param allocate if false, only retrieve an old object if it exists
   * @return The resource we got back from the pool
   */
   public DBResource getAvailable(DALTask task, boolean allocate)
   {
   	DBResource res = null;
   	Envelope env = null;
   	int step = 0;
   	int stepIdx = 0;
   	boolean foundSession = false;
   	long retrievalStartTime = System.currentTimeMillis();
   	byte[] sessionID = task.getSessionID();
   	int noSteps = i_algorithmSteps.length;
      try
      {
         // Without allocation, only an existing session binding is returned, and the step counters
         // are left untouched.
         if(!allocate)
         {
            // Ignore the SessionName, since we cannot allocate
            env = (Envelope)i_idLookup.get(sessionID);
            if(env != null)
            {
               foundSession = true;
            }
         }
         else
         {
            // Steps run in the configured order and stop at the first envelope found.
            while(env == null && stepIdx < noSteps)
            {
               step = i_algorithmSteps[stepIdx];
               switch(step)
               {
                  case STEP_SESSIONID_LOOKUP:
                     // Do we find the old object based on the sessionID
                     env = (Envelope)i_idLookup.get(sessionID);
                     if(env != null)
                     {
                        foundSession = true;
                     }
                     break;
                  case STEP_QKEY_LOOKUP:
                     String key = task.getQueryKey().toString();
                     // See if we have a object with the query object already loaded
                     Object[] qkeyargs = new Object[1];
                     qkeyargs[0] = key;
                     // get leaves the query key entry in place. The comparator claims the envelope
                     // from the free queue, so an envelope that cannot be claimed does not match.
                     env = (Envelope)i_qkeyLookup.get(key, i_qkey_comparator_lookup, qkeyargs);
                     break;
                  case STEP_SNAME_LOOKUP:
                     // See if we can reuse a previously used Session name
                     key = task.getSessionName();
                     Object[] snameargs = new Object[1];
                     snameargs[0] = key;
                     // remove both drops the session name entry and claims its envelope from the
                     // free queue.
                     env = (Envelope)i_snameLookup.remove(key, i_sessionName_comparator, snameargs);
                     break;
                  case STEP_FREEPOOL_LOOKUP:
                     // Try with the free pool to retrieve a free object, without waiting
                     env = i_freePool.get(0L, task);
                     break;
               }
               if(env != null)
               {
                  i_stepSuccess[step]++;
               }
               else
               {
                  i_stepFailure[step]++;
               }
               stepIdx++;
            }
         }
         
         if(env != null)
         {
            // An envelope found by any other step is bound to the session id, so the next call for
            // this session hits step 0. Each such binding counts as one locked object.
            if(!foundSession)
            {
               i_idLookup.put(sessionID, env);
               i_noLockedObjects++;
            }
            
         	// Check out the object from its envelope
            res = (DBResource)env.checkoutObject();
         }
      }
      catch(Exception e)
      {
         throw new DALException(e);
      }
      
      // Counted on every call, including misses and non-allocating calls. These totals feed
      // getAverageQueueTime.
      i_totNoUses++;
      i_totWaitTime += System.currentTimeMillis() - retrievalStartTime;
      return res;
   }
   
   /**
   * Put a object back to the pool
   * @param resource The resource to return to the pool
   * @param task The task holding the sessionID
   */
   public void returnObject(DBResource resource, DALTask task)
   {
   	Envelope env = null;
   	byte[] sessionID = task.getSessionID();
   	try
   	{
   		// Status 0 puts the object back in the free queue. Status 1 keeps it bound to the session.
   		// Any other value unbinds it without requeuing.
   		int status = resource.getStatus();
   		
   		/* Status 1: keep the object in the session id lookup,
   		 * only check it back into its envelope
   		 */
   		if(status == 1)
   		{
   		   env = (Envelope)i_idLookup.get(sessionID);
   		   if(env != null)
   		   {
   	         env.checkinObject();
   		   }
   		}
   		else
   		{
   		   // Unbinding the session id undoes the lock taken in getAvailable.
   		   env = (Envelope)i_idLookup.remove(sessionID);
   		   i_noLockedObjects--;
   		}
   		if(env == null)
   		{
   			KQLOG.E("Error in ComplexPool.returnObject: Could not find the sessionID when returning the object, SID=" + KQLOG.toHex(sessionID));
   			return;
   		}
   		// A resource without a connection is discarded. Its session name and query key entries are
   		// removed by identity so that no later lookup returns it, and the free queue's object
   		// count is lowered.
   		if(resource.getMvxConnection() == null)
   		{
   			if(i_doUseSessionNameLookup)
   			{
   			   // Remove object from Session name lookup
               Object[] args = new Object[2];
               args[0] = task.getSessionName();
               args[1] = resource;
               i_snameLookup.remove(task.getSessionName(), i_sessionName_sync, args);
   			}
   			if(i_doUseQueryKeyLookup)
   			{
   			   // Remove object from Query Key lookup
               DBHandle h = resource.popRemovedHandle();
               // Drains every handle the resource dropped. Only entries whose envelope holds this
               // resource are removed.
               if(h != null)
               {
                  Object[] args = new Object[2];
                  args[0] = h.getKey();
                  args[1] = resource;
                  do
                  {
                     i_qkeyLookup.remove(h.getKey(), i_qkey_comparator_sync, args);

                     h = resource.popRemovedHandle();
                  } while(h != null);
               }
   			}
   			
				// Since object was discarded, adjust the number of objects
				i_freePool.reduceValidObjects();
      		return;
   		}
         
         // Points the session name at this envelope, replacing the entry that refers to the same
         // resource.
         if(i_doUseSessionNameLookup)
         {
            // Update the session name lookup
            Object[] args = new Object[2];
            args[0] = task.getSessionName();
            args[1] = resource;

            // Replace the pointer to a envelope to the object
            i_snameLookup.replace(task.getSessionName(), env, i_sessionName_sync, args);
         }
         
         if(i_doUseQueryKeyLookup)
         {
            // Update the Query Key lookup
            DBHandle h = resource.popAddedHandle();
            // Each newly cached handle makes this envelope findable by that handle's query key.
            while(h != null)
            {
               i_qkeyLookup.put(h.getKey(), env);
            
               h = resource.popAddedHandle();
            }
            
            // Only entries under a removed key whose envelope holds this resource are dropped.
            // Entries for other resources under the same key remain.
            h = resource.popRemovedHandle();
            if(h != null)
            {
               Object[] args = new Object[2];
               args[0] = h.getKey();
               args[1] = resource;
               do
               {
                  i_qkeyLookup.remove(h.getKey(), i_qkey_comparator_sync, args);

                  h = resource.popRemovedHandle();
               } while(h != null);
            }
         }
         
         // Only return the object to the pool if the status = 0 (ok)
         if(status == 0)
         {
         	// Check in the pointer to the object in the envelope
         	env.checkinObject();
            
            // Add the object to the queue
            i_freePool.put(env);
         }
   	}
   	catch(Exception e)
   	{
   		throw new DALException(e);
   	}
   }

   /**
	* Check if a session exists
	* 
	* @param task The task to check for
	* @return true if it exists
	*/
	protected boolean exists(DALTask task)
	{
		byte[] sessionID = task.getSessionID();
		// Do we find the old object based on the sessionID
		return i_idLookup.get(sessionID) != null;
	}

   public void setMaxConcurrent(Object keyValue, int maxConcurrentLease)
   {
      // Not supported
   }

   /**
   * Set the new maximum size of the pool (maximum number of objects
   * in the pool)
   * 
   * @param maxInPool The new upper limit of the pool
   */
   public void setMaxInPool(int maxInPool)
   {
		i_freePool.setMaxInPool(maxInPool);
   }

   public void tune(IPoolTuner poolTuner)
   {
      // Not supported
   }

   public PoolStatistic exportStatistics()
   {
      // Not supported
      return null;
   }

   /**
   * @see mvx.util.pool.IPoolObject#getNrObjectsInPool()
   */
   public int getNrObjectsInPool()
   {
      return i_freePool.getNoFreeObjects();
   }

   public void gc(IPoolCleaner poolCleaner)
   {
      // Not supported
   }

   /**
   * @see mvx.util.pool.IPoolObject#resetStatistics()
   */
   public void resetStatistics()
   {
      // Not supported
   }

   /**
	* @see mvx.util.pool.IPoolObject#getPoolStartTime()
	*/
	public long getPoolStartTime()
	{
		return i_startTime;
	}

	/**
   * @see mvx.util.pool.IPoolObject#getNrOfUsedObjects()
   */
   public int getNrOfUsedObjects()
   {
		// Number of sessions currently bound to an envelope.
		return i_idLookup.size();
   }

   /**
	* @see mvx.util.pool.IPoolObject#getPeekNrOfUsedObjects()
	*/
	public int getPeekNrOfUsedObjects()
	{
		return i_history.i_noObjectsInPool;
	}

	/**
   * @see mvx.util.pool.IPoolObject#getQueueLength()
   */
   public int getQueueLength()
   {
		return i_freePool.getNoWaiting();
   }

	/**
   * @see mvx.util.pool.IPoolObject#getAverageQueueTime()
   */
   public long getAverageQueueTime()
   {
		// Integer average in milliseconds, so 25 ms over 4 uses gives 6. With no uses, 0 is
		// returned instead of dividing.
		if(i_totNoUses == 0)
		{
			return 0;
		}
		else
		{
			return i_totWaitTime / i_totNoUses;
		}
   }

   /**
   * @see mvx.util.pool.IPoolObject#getMaxInPool()
   */
   public int getMaxInPool()
   {
      return i_freePool.getMaxInPool();
   }

   /**
	* @see mvx.util.pool.IPoolObject#getMaxConcurrent()
	*/
	public int getMaxConcurrent()
	{
		// The high-water mark advances only when this method is called. It is shared across pools
		// through the static history.
		int curObjects = i_idLookup.size();
	   if(i_history.i_noLeasedObjects < curObjects)
	   {
	      i_history.i_noLeasedObjects = curObjects;
	   }
	   return i_history.i_noLeasedObjects;
	}

	/**
   * @see mvx.util.pool.IPoolObject#setMaxConcurrent(int)
   */
   public void setMaxConcurrent(int maxConcurrent)
   {
      // Not supported
   }

	/**
   * @see mvx.util.pool.IPoolObject#getMaxWaitTime()
   */
   public long getMaxWaitTime()
   {
		return i_maxWaitTime;
   }

	/**
   * @see mvx.util.pool.IPoolObject#setMaxWaitTime(long)
   */
   public void setMaxWaitTime(long maxWaitTime)
   {
		i_maxWaitTime = maxWaitTime;
   }

	/**
   * @see mvx.util.pool.IPoolObject#getStatistics()
   */
   public PoolStatistic.PoolObject getStatistics()
   {
      // Not supported
      return null;
   }

	/**
	* @see java.lang.Object#toString()
	*/
	public String toString()
	{
	   // Not supported
	   return "";
	}

   public void setPoolIndex(int index)
   {
      i_poolIndex = index;
   }
   
   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";
   static
   {
      DALObjectFactory.registerClass("mvx.db.dal.pool.ComplexPool", version);
   }
}
