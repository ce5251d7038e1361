/*
 * Keeps one PoolObject per key in a map and hands out IPoolable objects from it, or builds new
 * ones through the IFactory. The PoolObject for a key is created on first use with the limits
 * given to the constructor. getAvailable goes through get, which takes a free object or creates
 * one while the key's in-use count is below its concurrency limit (or always when noRelease is
 * set). It counts the use, and discards and retries any object that reports itself not alive.
 * release returns an object to its key's PoolObject, which keeps it, passes it to a waiting thread
 * or disposes it. gc, tune, resetStatistics and exportStatistics each walk all keys while holding
 * the map's lock.
 */
package mvx.util.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class GenericPool 
{
	/**
	 * Factory that createNew calls with the key and the caller's creation parameters whenever a
	 * key has no free object to reuse.
	 */
	private IFactory fac = null;
	/**
	 * Maps each key to its PoolObject; every read or insert happens under synchronized(pool) so
	 * concurrent callers for a new key share one PoolObject.
	 */
	protected HashMap pool = new HashMap();
	/**
	 * The three limits are only copied into a PoolObject when it is created, so changing them
	 * afterwards does not affect keys already in the map; both constructors overwrite the -1 wait
	 * default.
	 */
	protected int MAX_IN_POOL;
	protected int MAX_CONCURRENT;
	protected long MAX_WAIT_TIME = -1;
	
	public GenericPool(IFactory fac, int maxObjectsInPool, int maxConcurrentInPool, long maxWaitTime)
	{
		this.fac = fac;
		MAX_IN_POOL = maxObjectsInPool;
		MAX_CONCURRENT = maxConcurrentInPool;
		MAX_WAIT_TIME = maxWaitTime;
	}
	
	/**
	 * Same as the first constructor, plus a background thread that calls gc with poolCleaner every
	 * gcMillisec milliseconds.
	 */
	public GenericPool(IFactory fac, int maxObjectsInPool, int maxConcurrentInPool, long maxWaitTime, IPoolCleaner poolCleaner, int gcMillisec)
	{
		this(fac, maxObjectsInPool, maxConcurrentInPool, maxWaitTime);
		// The thread starts at once and loops for as long as it runs; as a plain Thread it
		// inherits daemon status from the constructing thread.
		new GCThread(this, poolCleaner, gcMillisec).start();
	}
	
	/**
	 * Never waits: returns null when no free object exists and the key already has its maximum
	 * number of objects in use.
	 */
	public IPoolable getAvailable(Object key, Object[] createParams)
	{
		return get(key, createParams, false, false);
	}
	
	/**
	 * With noRelease the object is taken out of, or never added to, the key's envelope map, so gc
	 * and statistics stop tracking it and the concurrency limit is not checked when creating one.
	 */
	public IPoolable getAvailable(Object key, Object[] createParams, boolean noRelease)
	{
		return get(key, createParams, false, noRelease);
	}
	
	/**
	 * Recurses until it gets an alive object or null; each retry uses up one dead pooled object,
	 * so the depth is bounded by the free list plus factory calls.
	 */
	protected IPoolable get(Object key, Object[] createParams, boolean wait, boolean noRelease)
	{
		IPoolable obj = null;
			PoolObject po = getPoolObject(key);
			
	  		obj = getPoolable(po, key, createParams, wait, noRelease);
	  		if (obj != null)
	  		{
	  			// Counters change only on success, so a null result leaves the key's statistics
	  			// untouched.
	  			po.incrementNrOfUsers();
	  			po.incrementUsedObjects();
	  		}
	  		
	  		if (obj != null && !obj.isAlive())
	  		{
				// The object is not alive.
				// Remove it
				po.deleteObject(obj);
	  			// and try again
	  			po.decrementUsedObjects();
	  			return get(key, createParams, wait, noRelease);
			}
	  	
		return obj;
	}
	
	/**
	 * The key comes from the object itself; releasing an object whose key was never seen creates
	 * an empty PoolObject for that key.
	 */
	public void release(IPoolable poolable)
	{
		Object key = poolable.getPoolKey();
			PoolObject po = getPoolObject(key);
			// Return it to the pool
			if (po != null)
			{
				releasePoolable(po, poolable);
			}
	}
	
	/**
	 * Example: maxConcurrent 5, five objects out and none free gives null; with noRelease a new
	 * object is created regardless of the count.
	 */
	protected IPoolable getPoolable(PoolObject po, Object key, Object[] createParams, boolean wait, boolean noRelease)
	{
		// Try and get an object from the pool
		IPoolable obj = po.getObject(noRelease);
  		if (obj == null && (po.getNrOfUsedObjects() < po.getMaxConcurrent() || noRelease))
  		{
  			obj = createNew(po, key, createParams, noRelease);
  		}
		return obj;
	}
	
	/**
	 * An object goes back to the free list only if it is alive, the free list is below maxInPool
	 * and the envelope map holds no more than maxConcurrent objects. Otherwise deleteObjectToQueue
	 * passes it to a waiting thread or disposes it. For example, with maxInPool 2 and two objects
	 * already free, a third release goes that second way.
	 */
	protected void releasePoolable(PoolObject po, IPoolable poolable)
	{
			// In pool?
			if (poolable.isAlive() && 
				po.getNrObjectsInPool() < po.getMaxInPool() && 
				po.getConcurrentObjects().size() <= po.getMaxConcurrent())
				po.insertObjectInPool(poolable);
			else
				po.deleteObjectToQueue(poolable);
			// Decremented in every case; when the object went straight to a waiter the PoolObject
			// has already incremented, so the in-use count stays the same.
			po.decrementUsedObjects();
	}
	
	/**
	 * Without an envelope the object is unknown to the key's map until it is released, at which
	 * point insertObjectInPool or deleteObjectToQueue creates one.
	 */
	protected IPoolable createNew(PoolObject po, Object key, Object[] createParams, boolean noRelease)
	{
		IPoolable obj = fac.createPoolable(key, createParams);
  	if (!noRelease)
  		po.createEnvelope(obj);
		return obj;
	}
	
	/**
	 * Lazy creation under the map lock means the first caller for a key fixes that key's initial
	 * limits from MAX_IN_POOL, MAX_CONCURRENT and MAX_WAIT_TIME.
	 */
	protected PoolObject getPoolObject(Object key)
	{
		synchronized(pool)
		{
			PoolObject po = (PoolObject) pool.get(key);
			if (po == null)
			{
				po = new PoolObject(key, MAX_IN_POOL, MAX_CONCURRENT, MAX_WAIT_TIME);
				pool.put(key, po);
			}
			return po;
		}
	}
	
	public void setMaxConcurrent(Object key, int concurrent)
	{
			PoolObject obj = getPoolObject(key);
			obj.setMaxConcurrent(concurrent);
	}
	
	/**
	 * Creates the key if needed; shrinking the limit disposes surplus free objects at once.
	 */
	public void setMaxInPool(Object key, int maxInPool)
	{
			PoolObject obj = getPoolObject(key);
			obj.setMaxInPool(maxInPool);
	}
	
	/**
	 * Called by the GC thread; each PoolObject.gc also locks that PoolObject, so the map lock is
	 * held around the per-key locks.
	 */
	public void gc(IPoolCleaner poolCleaner)
	{
		synchronized(pool)
		{
			Set set = pool.keySet();
			Iterator t = set.iterator();
			
			while (t.hasNext())
			{
				Object key = t.next();
				PoolObject po = (PoolObject) pool.get(key);
				if (po == null)
					continue;
					po.gc(poolCleaner);
			}
		}
	}
	
	/**
	 * The PoolObject's monitor is also the lock guarding its envelope map, so a tuner runs
	 * exclusive of gc and envelope changes for that key.
	 */
	public void tune(IPoolTuner poolTuner)
	{
		synchronized(pool)
		{
		Iterator t = pool.keySet().iterator();
		
		while (t.hasNext())
		{
			PoolObject po = (PoolObject) pool.get(t.next());
			if (po == null)
				continue;
			synchronized(po)
			{
				poolTuner.tune(po);
			}
		}
		}
	}
	
	public void resetStatistics()
	{
		synchronized(pool)
		{
			Set set = pool.keySet();
			Iterator t = set.iterator();
			
			while (t.hasNext())
			{
				Object key = t.next();
				PoolObject po = (PoolObject) pool.get(key);
				if (po == null)
					continue;
					
					po.resetStatistics();
			}
		}
	}
	
	/**
	 * Builds one statistics entry per key, in the map's iteration order, each taken under that
	 * key's monitor.
	 */
	public PoolStatistic exportStatistics()
	{
		synchronized(pool)
		{
			Set set = pool.keySet();
			Iterator t = set.iterator();
			ArrayList statObjects = new ArrayList();
			
			while (t.hasNext())
			{
				Object key = t.next();
				PoolObject po = (PoolObject) pool.get(key);
				if (po == null)
					continue;
				
				synchronized(po)
				{
					statObjects.add(po.getStatistics());
				}
			}
		return new PoolStatistic(statObjects);
		}
	}
	
	/**
	 * Holds the cleaner and the sleep period used by the endless gc loop below.
	 */
	private class GCThread extends Thread
	{
		GenericPool pool = null;
		private IPoolCleaner poolCleaner = null;
		private int gcMillisec = 0;
		/**
		 * Constructor for GenericPool.GCThread.
		 */
		public GCThread(GenericPool genericPool, IPoolCleaner poolCleaner, int gcMillisec)
		{
			super();
			this.pool = genericPool;
			this.poolCleaner = poolCleaner;
			this.gcMillisec = gcMillisec;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			while (true)
			{
				// An interrupt is swallowed and the loop goes on, so interrupting does not stop
				// the thread; a period of 0 runs gc back to back, and a negative one makes sleep
				// throw and ends the thread.
				try { sleep(gcMillisec); } catch (InterruptedException e) { }
				pool.gc(poolCleaner);
			}
		}
	}


	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
