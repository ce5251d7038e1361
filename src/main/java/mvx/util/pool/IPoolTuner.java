/*
 * Adjusts one key's limits; GenericPool.tune calls it holding that PoolObject's lock.
 */
package mvx.util.pool;

public interface IPoolTuner 
{
	void tune(IPoolObject poolObject); 

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
