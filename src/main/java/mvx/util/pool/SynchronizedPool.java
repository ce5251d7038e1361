package mvx.util.pool;

/**
 * This class is a subclass of GenericPool. Its methods are
 * synchronized for thread safety.
 *
 */
public final class SynchronizedPool extends GenericPool {


  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

  /**
   * Constructor calls GenericPool constructor.
   */

  public SynchronizedPool(IFactory fac, int maxObjectsInPool,
                          int maxConcurrentInPool, long maxWaitTime) {
    super(fac, maxObjectsInPool, maxConcurrentInPool, maxWaitTime);
  }

  /**
   * Constructor calls GenericPool constructor.
   */
  public SynchronizedPool(IFactory fac, int maxObjectsInPool,
                          int maxConcurrentInPool, long maxWaitTime,
                          IPoolCleaner poolCleaner, int gcMillisec) {
    super(fac, maxObjectsInPool, maxConcurrentInPool, maxWaitTime, poolCleaner,
          gcMillisec);
  }

  /**
   * The synchronization in this method lies in the get(key, createParams, wait, noRelease).
   * @param key pool key that is used to search for right servant, when null then no key is used.
   * @param createParams String array of parameters that are needed to create servant in factory
   */
  public IPoolable get(Object key, Object[] createParams) {
    return get(key, createParams, true, false);
  }

  /**
   * The synchronization in this method lies in the get(key, createParams, wait, noRelease).
   * @param key pool key that is used to search for right servant, when null then no key is used.
   * @param createParams String array of parameters that are needed to create servant in factory
   */
  public IPoolable get(Object key, Object[] createParams, boolean noRelease) {
    return get(key, createParams, true, noRelease);
  }

  /**
   * In this method a servant is taken from the pool, or created when none is free. It is thread safe.
   * @param key pool key that is used to search for right servant, when null then no key is used.
   * @param createParams String array of parameters that are needed to create servant in factory
   * @param wait defines whether to wait in the queue when no servant is available
   */
  @Override
  public IPoolable get(Object key, Object[] createParams, boolean wait, boolean noRelease) {
    PoolObject po;
    IPoolable obj = null;
    // The pool lock guards only the key lookup and is dropped before the per-key locks are taken.
    synchronized (pool) {
      po = getPoolObject(key);
    }
    // The queue lock is always taken before the po lock, in the same order as release, so get and
    // release never hold them in opposite order.
    synchronized ( po.objectQueue.queue) {
      synchronized (po) {
        obj = po.getObject(noRelease);
        // With noRelease a new servant is created even when the used count has reached the
        // concurrent maximum.
        if (obj == null && (po.getNrOfUsedObjects() < po.getMaxConcurrent() || noRelease)) {
          obj = createNew(po, key, createParams, noRelease);
          // A freshly created servant that is not alive is returned as null, before the user and
          // used counts are raised.
          if(!obj.isAlive())
          {
             return null;
          }
        }
        if (obj != null) {
          po.incrementNrOfUsers();
          po.incrementUsedObjects();
        }
      }
      // Waiting happens outside the po lock but still inside the queue lock.
      if (obj == null && wait) {
        obj = po.queue();
      }
    }
    if(obj != null)
    {
       // A dead servant from the pool or the queue is deleted and uncounted, then the whole get is
       // retried.
       if(!obj.isAlive())
       {
          synchronized(po) {
             po.deleteObject(obj);
             po.decrementUsedObjects();
          }
          return get(key,createParams,wait,noRelease);
       }
       else
       {
          return obj;
       }
    }
    else
    {
       return obj;
    }
  }

  /**
   * In this method a servant can be released to the pool. It is thread safe.
   * @param poolable the servant that must be released
   */
  @Override
  public void release(IPoolable poolable) {
    PoolObject po = null;
    Object key = poolable.getPoolKey();
    synchronized (pool) {
      po = getPoolObject(key);
    }
    synchronized ( po.objectQueue.queue) {
      synchronized (po) {
        releasePoolable(po, poolable);
      }
    }
  }


}
