/*
 * Snapshot built by GenericPool.exportStatistics: a list of PoolObject entries, one per key, each
 * holding that key's counters and limits plus PoolElement timing records for the envelopes free at
 * snapshot time. The numbers are copied when built, so later pool activity does not change them.
 */
package mvx.util.pool;

import java.util.ArrayList;

public class PoolStatistic
{
	private ArrayList poolObjects = null;
	
	/**
	 * Times are milliseconds from System.currentTimeMillis; useTime and poolTime are totals since
	 * the last statistics reset.
	 */
	public static class PoolElement
	{
	  long creationTime = 0;
	  long useTime = 0;
	  long poolTime = 0;
	  int timesUsed = 0;
	  long lastReleaseTime = 0;

		public PoolElement(long creationTime, long useTime, long poolTime, int timesUsed, long lastReleaseTime)
		{
			this.creationTime = creationTime;
			this.useTime = useTime;
			this.poolTime = poolTime;
			this.timesUsed = timesUsed;
			this.lastReleaseTime = lastReleaseTime;
		}
		
		public long getCreationTime()
		{
			return creationTime;
		}
		public long getTotalUsedTime()
		{
			return useTime;
		}
		public long getTotalPoolTime()
		{
			return poolTime;
		}
		public int getNrOfTimesUsed()
		{
			return timesUsed;
		}
		/**
		 * Absolute timestamp of the last release, or of creation if the object was never released.
		 */
		public long getReleaseTime()
		{
			return lastReleaseTime;
		}
	}
	
	/**
	 * Data only, despite sharing its name with the pool's per-key class.
	 */
	public static class PoolObject
	{
		Object key = null;
		private long startTime;
		private long averageQueueTime;
		private int nrOut;
		private int nrInQueue;
		private int peekNrOut;
		private int nrObjectsInPool;
		private int maxInPool;
		private int maxConcurrent;
		private ArrayList elements;

		/**
		 * Argument order differs from the field order: averageQueueTime, then nrInQueue, then
		 * nrOut, matching the call in the pool's PoolObject.getStatistics.
		 */
		public PoolObject(Object key, long startTime, long averageQueueTime, int nrInQueue, int nrOut, int peekNrOut, int nrObjectsInPool, int maxInPool, int maxConcurrent, ArrayList elements)
		{
			this.key = key;
			this.startTime = startTime;
			this.averageQueueTime = averageQueueTime;
			this.nrInQueue = nrInQueue;
			this.nrOut = nrOut;
			this.peekNrOut = peekNrOut;
			this.nrObjectsInPool = nrObjectsInPool;
			this.maxInPool = maxInPool;
			this.maxConcurrent = maxConcurrent;
			this.elements = elements;
		}
		
		public Object getKey()
		{
			return key;
		}
		
		public long getPoolStartTime() 
		{ 
			return startTime; 
		}
		
		public long getAverageQueueTime()
		{
			return averageQueueTime;
		}

		public int getQueueLength() 
		{ 
			return nrInQueue; 
		}
		
		public int getNrOfUsedObjects() 
		{ 
			return nrOut; 
		}
		
		public int getPeekNrOfUsedObjects() 
		{ 
			return peekNrOut; 
		}
		
		public int getNrOfPoolObjects() 
		{ 
			return nrObjectsInPool; 
		}
		
		public int getMaxInPool()
		{
			return maxInPool;
		}
		
		public int getMaxConcurrent()
		{
			return maxConcurrent;
		}
		
		/**
		 * Holds PoolElement items, one per envelope that was on the free stack.
		 */
		public ArrayList getObjects()
		{
			return elements;
		}
	}
	
	public PoolStatistic(ArrayList poolObjects)
	{
		this.poolObjects = poolObjects;
	}
	
	public ArrayList getPoolObjects()
	{
		return poolObjects;
	}
	
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
