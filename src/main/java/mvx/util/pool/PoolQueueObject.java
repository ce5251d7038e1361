/*
 * One waiting request: records when it joined the queue and carries the object a releaser assigns
 * to it, null while still unfilled.
 */
package mvx.util.pool;

public class PoolQueueObject 
{
	private long startQueingTime = 0;
	private IPoolable poolObject = null;
	
	protected PoolQueueObject()
	{
		startQueingTime = System.currentTimeMillis();
	}
	
	protected void setPoolObject(IPoolable poolObject)
	{
		this.poolObject = poolObject;
	}
	
	protected IPoolable getPoolObject()
	{
		return poolObject;
	}
	
	protected long getStartQueingTime()
	{
		return startQueingTime;
	}
	
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

}
