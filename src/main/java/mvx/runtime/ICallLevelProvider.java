/*
 * Interface with three call-level methods; implementers define their behaviour and any required
 * call order.
 */
package mvx.runtime;

public interface ICallLevelProvider 
{
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	
	public void newCallLevel();
	public int getCallLevel();
	public void restoreCallLevel();
}
