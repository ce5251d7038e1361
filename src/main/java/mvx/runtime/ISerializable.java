package mvx.runtime;

import java.io.Serializable;

/**
 * Indicates that a runtime object can save and restore its state.
 */
public interface ISerializable extends Serializable
{
	/**
	 * This interface also extends Serializable, so implementers take part in standard Java
	 * serialization as well as in getSaveState and setSaveState.
	 */
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	
	/**
	 * Should return all data needed for restoring state (by the method
	 * setSaveState) from this instance.
	 * @see #setSaveState(Object)
	 */
	public Object getSaveState();

	/**
	 * Should restore the state of this instance using the 
	 * data given by <code>data</code>.
	 * @param data expected to be the value returned earlier
	 * by the method getSaveState.
	 * @see #getSaveState()
	 */
	public void setSaveState(Object data);
}
