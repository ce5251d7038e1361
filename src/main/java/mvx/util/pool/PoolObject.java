/*
 * Keeps one pool of reusable IPoolable objects for a single key. Idle envelopes sit on a list used
 * as a stack, and a map links every known object, idle or lent, to its envelope. Borrowing pops
 * the top envelope; returning hands the object straight to the first waiter in PoolQueue if one
 * exists, or else pushes it back, while objects flagged for removal are disposed or handed to a
 * waiter instead. gc walks the map under the instance lock and lets an IPoolCleaner dispose idle
 * objects or flag busy ones. Usage counters feed the statistics snapshot.
 */
package mvx.util.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PoolObject implements IPoolObject 
{
	private long startTime = 0;
	private long totWaitTime = 0;
	private int totNrUsers = 0;
	private int nrOut = 0;
	private int peekNrOut = 0;
	private int nrObjectsInPool = 0;
	/**
	 * Idle envelopes, where the end of the list is the top, so the last one returned is the first
	 * one lent; guarded by its own monitor together with nrObjectsInPool.
	 */
	private ArrayList list = null;
	/**
	 * Maps each object the pool tracks to its envelope; guarded by the instance lock.
	 */
	private HashMap map = null;
	private int maxInPool;
	private int maxConcurrent;
	private long maxWaitTime;
	public PoolQueue objectQueue = null;
	private Object key = null;
	
	public PoolObject(Object key, int maxInPool, int maxConcurrent, long maxWaitTime)
	{
		this.key = key;
		this.maxInPool = maxInPool;
		this.maxConcurrent = maxConcurrent;
		this.maxWaitTime = maxWaitTime;
		this.list = new ArrayList(maxInPool);
		this.map = new HashMap(maxInPool);
		this.startTime = System.currentTimeMillis();
		this.objectQueue = new PoolQueue(maxInPool);
	}
	
	public int getNrObjectsInPool()
	{
		return nrObjectsInPool;
	}
	
	/**
	 * Pops the top idle envelope, or returns null when none is idle. For example, with three idle
	 * the count drops from 3 to 2 and index 2 is removed. With noRelease the object also leaves
	 * the map, so the pool stops tracking it.
	 */
	protected IPoolable getObject(boolean noRelease)
	{
		IPoolable obj = null;
		ObjectEnvelope env = null;
		
		synchronized(list)
		{
			if (nrObjectsInPool == 0)
				return null;
			
			--nrObjectsInPool;
			env = (ObjectEnvelope) list.remove(nrObjectsInPool);
		}
		
		obj = env.getObject();
		if (noRelease)
		{
			synchronized(this)
			{
				map.remove(obj);
			}
		}
		return obj;
	}
	
	protected ObjectEnvelope createEnvelope(IPoolable obj)
	{
		ObjectEnvelope env = new ObjectEnvelope(this, obj);
		synchronized(this)
		{
			map.put(obj, env);
		}
		return env;
	}
	
	protected void insertObjectInPool(IPoolable obj)
	{
		// Get the envelope
		ObjectEnvelope env = (ObjectEnvelope) map.get(obj);
		// An object the pool has not seen before gets a new envelope and a map entry here.
		if (env == null)
		{
			env = createEnvelope(obj);
		}
		
		// An envelope that gc flagged while it was lent is not pooled again, but is passed on for
		// disposal or to a waiter.
		if (env.removeNextTime)
		{
			deleteObjectToQueue(obj);
			return;
		}	
		env.insertObjectInPool();
		
		synchronized(objectQueue.queue)
		{
			if (objectQueue.queue.size() > 0)
			{
				// Skip the pool, and let the first object
				// in the queue to have this object 
				// immediately
				totWaitTime += objectQueue.releaseQueue(obj);
				env.getObject();
				incrementNrOfUsers();
				incrementUsedObjects();
				return;
			}
		
			// added under the queue lock, which a borrower holds while it finds the pool empty and queues
			synchronized (list)
			{
				list.add(env);
				nrObjectsInPool++;
			}
		}
	}
	
	protected void deleteObject(IPoolable obj)
	{
		synchronized(this)
		{
			map.remove(obj);
		}
		// clean up after the object
		obj.disposePoolable();
	}
	
	/**
	 * Disposes the object unless someone is queued, in which case the first waiter receives it
	 * instead and it is counted as lent.
	 */
	protected void deleteObjectToQueue(IPoolable obj)
	{
		synchronized(objectQueue.queue)
		{
			ObjectEnvelope env = (ObjectEnvelope) map.get(obj);
			if (env == null)
				env = createEnvelope(obj);
			if (objectQueue.queue.size() > 0)
			{
				// Skip the pool, and let the first object
				// in the queue to have this object 
				// immediately
				totWaitTime += objectQueue.releaseQueue(obj);
				env.getObject();
				incrementNrOfUsers();
				incrementUsedObjects();
			} 
			else			
				deleteObject(obj);
		}	
	}
	
	protected void deleteObjectFromPool(ObjectEnvelope env)
	{
		synchronized (list)
		{
			// The count drops only if env was actually idle in the list, so removing a lent
			// envelope leaves nrObjectsInPool unchanged.
			if (list.remove(env))
				nrObjectsInPool--;
		}
	}
	
	protected IPoolable queue()
	{
		IPoolable obj = null;
		// The wait limit is read at each call, so setMaxWaitTime affects later waits.
		obj = objectQueue.queueForObject(maxWaitTime);
		return obj;
	}
	
	public void gc(IPoolCleaner poolCleaner)
	{
		synchronized(this)
		{
			// Entries are removed through the iterator so the map can shrink during the walk.
			Iterator i = map.keySet().iterator();
			while (i.hasNext())
			{
				ObjectEnvelope env = (ObjectEnvelope) map.get(i.next());
				// GC spares a lent object by flagging it, while KILL disposes it even if in use;
				// any other result leaves the entry alone.
				switch (poolCleaner.gc(env))
				{
					case IPoolCleaner.GC :
						if (env.inUse)
							// It's in use right now. 
							// Mark it and remove it as soon as possible
							env.removeNextTime = true;
						else
						{
							// Remove it now
							deleteObjectFromPool(env);
							i.remove();
							env.getObject().disposePoolable();
						}
						break;
					
					case IPoolCleaner.KILL :
						// This is serious. Kill it!
						deleteObjectFromPool(env);
						i.remove();
						env.getObject().disposePoolable();
				}
			}
		}
	}
	
	public void resetStatistics()
	{
		synchronized (this)
		{
			totNrUsers = 0;
			totWaitTime = 0;
			peekNrOut = 0;
			Iterator i = map.keySet().iterator();
			while (i.hasNext())
			{
				ObjectEnvelope env = (ObjectEnvelope) map.get(i.next());
				env.resetStatistics();
			}
		}
	}

	public long getPoolStartTime()
	{
		return startTime;
	}

	public int getNrOfUsedObjects()
	{
		return nrOut;
	}
	
	public int getPeekNrOfUsedObjects()
	{
		return peekNrOut;
	}

	public void incrementUsedObjects()
	{	
		// peekNrOut keeps the highest nrOut since start or the last reset; for example, counts of
		// 2, 3, then 2 leave a peak of 3.
		nrOut++;
		if (nrOut > peekNrOut)
			peekNrOut = nrOut;
	}
	
	public void decrementUsedObjects()
	{	
		nrOut--;
	}

	public void incrementNrOfUsers()
	{	
		totNrUsers++;
	}

	public int getQueueLength()
	{
		return objectQueue.queue.size();
	}

	public long getAverageQueueTime()
	{
		// Integer division truncates: 1000 ms over 3 users gives 333.
		if (totNrUsers == 0)
			return 0;
		else
			return totWaitTime/totNrUsers;
	}


	public int getMaxInPool()
	{
		return maxInPool;
	}
	

	public void setMaxInPool(int maxInPool)
	{
		if (this.maxInPool != maxInPool)
		{
			// Remove objects from the current pool, if necessary
			int nrInPool = getNrObjectsInPool();
			// Only idle objects are popped and disposed, so lent objects can still push the total
			// above the new limit. For example, 5 idle with a new maximum of 3 disposes two;
			// raising the maximum only stores the new value.
			if (nrInPool > maxInPool)
			{
				for (int i=0; i<(nrInPool-maxInPool); i++)
				{
					// Remove an object from pool
					IPoolable obj = getObject(false);
					if (obj != null)
					{
						synchronized(this)
						{
							map.remove(obj);
						}
						obj.disposePoolable();
					}
				}
			}
			this.maxInPool = maxInPool;
		}
	}
	

	public int getMaxConcurrent()
	{
		return maxConcurrent;
	}
	

	public void setMaxConcurrent(int maxConcurrent)
	{
		this.maxConcurrent = maxConcurrent;
	}
	

	public long getMaxWaitTime()
	{
		return maxWaitTime;
	}
	

	public void setMaxWaitTime(long maxWaitTime)
	{
		this.maxWaitTime = maxWaitTime;
	}
	
	protected HashMap getConcurrentObjects()
	{
		return map;
	}
	
	public PoolStatistic.PoolObject getStatistics()
	{
		ArrayList elements = new ArrayList();
		// Per-object statistics cover idle envelopes only, since they are read from the list and
		// not the map.
		for (int i=0; i<list.size(); i++)
		{
			ObjectEnvelope env = (ObjectEnvelope)list.get(i);
			elements.add(env.getStatistics());
		}
		
		return new PoolStatistic.PoolObject(key, startTime, getAverageQueueTime(), getQueueLength(), nrOut, peekNrOut, nrObjectsInPool, maxInPool, maxConcurrent, elements);
	}
	
	public String toString()
	{
		StringBuffer ret = new StringBuffer("" + nrObjectsInPool + " TotOut=" + nrOut + " NrWaiting=" + objectQueue.queue.size()  + "\n");
		ret.append(" AvarageQueueTime=" + getAverageQueueTime() + "\n");
		Iterator t = list.iterator();
		ret.append(" In Pool...\n");
		while (t.hasNext())
		{
			ObjectEnvelope pe = (ObjectEnvelope) t.next();
			ret.append(" " + pe);
		}
		Iterator i = map.keySet().iterator();
		ret.append(" In Use or in Pool...\n");
		while (i.hasNext())
		{
			Object key = i.next();
			ObjectEnvelope pf = (ObjectEnvelope) map.get(key);
			ret.append(" " + pf);
		}
		return ret.toString();
		
	}
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
