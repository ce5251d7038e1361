/*
 * Supplies an integer thread id through a single method.
 */
package mvx.os;

public interface IThreadIdProvider
{
	
	public int getThreadId();
	
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
