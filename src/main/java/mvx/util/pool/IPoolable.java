/*
 * Pooled item reporting its key and liveness; its hashCode keys the envelope map.
 */
package mvx.util.pool;

public interface IPoolable 
{
	Object getPoolKey();
	void disposePoolable();
	boolean isAlive();
	int hashCode();

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
