/*
 * Wraps one pooled object with usage timing. getObject marks it in use and adds the time since its
 * last release to poolTime. insertObjectInPool marks it free and adds the time since its last get
 * to useTime. PoolObject keeps one envelope per tracked object in its map and sets removeNextTime
 * during gc. Pool cleaners read these timings, and the owning pool's counters, through the
 * getters.
 */
package mvx.util.pool;

public class ObjectEnvelope 
{
	boolean removeNextTime = false;
  long lastReleaseTime = 0;
  long lastGetTime = 0;
  long creationTime = 0;
  long useTime = 0;
  long poolTime = 0;
  int timesUsed = 0;
	boolean inUse = false;
	IPoolable object = null;
	IPoolObject pool;
	
	/**
	 * Creation counts as the first use: the object starts in use with timesUsed 1, and both
	 * timestamps equal creationTime.
	 */
	public ObjectEnvelope(IPoolObject pool, IPoolable object)
	{
		this.pool = pool;
		this.object = object;
		creationTime = System.currentTimeMillis();
		lastGetTime = creationTime;
		lastReleaseTime = creationTime;
		inUse = true;
		timesUsed++;
	}
	
	protected IPoolable getObject()
	{
		inUse = true;
		timesUsed++;
		lastGetTime = System.currentTimeMillis();
		// Example: released at 1000 and taken at 1500 adds 500; the first take after creation
		// measures from creationTime, because that is the initial lastReleaseTime.
		poolTime += (lastGetTime - lastReleaseTime);
		return object;
	}
	
	protected void insertObjectInPool()
	{
		inUse = false;
		lastReleaseTime = System.currentTimeMillis();
		useTime += (lastReleaseTime - lastGetTime);
	}
	
	public PoolStatistic.PoolElement getStatistics()
	{
		return new PoolStatistic.PoolElement(creationTime,useTime,poolTime,timesUsed,lastReleaseTime);
	}
	
	/**
	 * Only the totals are cleared; timestamps and inUse are kept, so the next interval still
	 * measures from the last get or release.
	 */
	public void resetStatistics()
	{
		useTime = 0;
		poolTime = 0;
		timesUsed = 0;
	}
	
	// The following methods can be used by the pool cleaner
	// to decide what should be removed from the pool and when.
	public long getPoolStartTime() { return pool.getPoolStartTime(); }
	public int getNrOfPoolObjects() { return pool.getNrObjectsInPool(); }
	public int getNrOfUsedObjects() { return pool.getNrOfUsedObjects(); }
	public int getQueueLength() { return pool.getQueueLength(); }
	public long getAverageQueueTime() { return pool.getAverageQueueTime(); }
	public int getNrOfTimesUsed() { return timesUsed; }
	public long getUsedTime() { return useTime; }
	public long getTotalPoolTime() { return poolTime; }
	/**
	 * Returns the timestamp of the last release, not a duration.
	 */
	public long getLatestPoolTime() { return lastReleaseTime; }
	public long getCreationTime() { return creationTime; }
	
	public String toString()
	{
		return "" +
			"  lastUsedTime=" + lastReleaseTime + 
			" creationTime=" + creationTime +
			" removeNextTime=" + removeNextTime +
			" useTime=" + useTime +
			"\t poolTime=" + poolTime + 
			"\t inUse=" + inUse +
			" timesUsed=" +  timesUsed +
			" object=" + object +
			"\n";
	}

	/**
	 * Unlike getObject, this returns the object without changing inUse, counters or times.
	 */
	protected IPoolable getObjectRef()
	{
		return object;
	}

  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
