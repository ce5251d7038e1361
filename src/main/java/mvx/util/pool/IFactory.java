/*
 * Builds a new poolable object for a key from caller parameters.
 */
package mvx.util.pool;

public interface IFactory 
{
	IPoolable createPoolable(Object key, Object[] params); 

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
