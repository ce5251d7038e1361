/*
 * Holds only the version string of its class.
 */
package mvx.bci;

public class MWSF {
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/16 $";
}
