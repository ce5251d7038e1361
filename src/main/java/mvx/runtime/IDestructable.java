package mvx.runtime;

/**
 * Indicates that a runtime object may be destructed.
 */
public interface IDestructable
{
	/**
	 * Invoked to destruct this runtime object; what gets released is up to the implementation.
	 */
	public void destruct();
}
