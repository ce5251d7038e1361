package mvx.runtime;

/**
 * Indicates that a runtime object may be cleared.
 */
public interface IClearable
{
	/**
	 * Invoked to clear this runtime object; what gets cleared is up to the implementation.
	 */
	public void clear();
}
