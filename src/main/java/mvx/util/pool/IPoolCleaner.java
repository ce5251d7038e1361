/*
 * Cleaner verdict per envelope: keep it (VOID), remove it once it is free (GC), or remove it now
 * (KILL).
 */
package mvx.util.pool;

public interface IPoolCleaner 
{
	public final int VOID = 0;
	public final int GC = 1;
	public final int KILL = 2;
	
	public int gc(ObjectEnvelope env);

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
