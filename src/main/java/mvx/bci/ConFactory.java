/*
 * Pool factory that creates each new poolable as a Connection bound to the pool passed as the key;
 * createParams is ignored.
 */
package mvx.bci;

import mvx.util.pool.IFactory;
import mvx.util.pool.IPoolable;
import mvx.util.pool.SynchronizedPool;

public class ConFactory implements IFactory {
	
	/**
	 * Holds version info for binary identification
	 */
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

	@Override
	public IPoolable createPoolable(Object key, Object[] createParams) {
		return new Connection((SynchronizedPool)key);
	}
}
