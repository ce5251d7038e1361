/*
 * Holds only a version string and has no behavior.
 */
package mvx.os.wm;

public class JobLoader {

	public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
