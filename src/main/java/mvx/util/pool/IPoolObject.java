/*
 * Per-key pool view given to tuners and envelopes: current counts, queue length and average wait,
 * and three limits that can be changed at run time.
 */
package mvx.util.pool;

public interface IPoolObject 
{
	public int getNrObjectsInPool();
	public void resetStatistics();
	public long getPoolStartTime();
	public int getNrOfUsedObjects();
	public int getPeekNrOfUsedObjects();
	public int getQueueLength();
	public long getAverageQueueTime();
	public int getMaxInPool();
	public void setMaxInPool(int maxInPool);
	public int getMaxConcurrent();
	public void setMaxConcurrent(int maxConcurrent);
	public long getMaxWaitTime();
	public void setMaxWaitTime(long maxWaitTime);
	public PoolStatistic.PoolObject getStatistics();

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
