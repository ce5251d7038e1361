/*
 * Holds the warning codes as string constants numbered 301 to 313; besides these values the class
 * has only its revision string.
 */
package mvx.os.wm;

public class WarningId
{
   /**
    * The codes are three-digit strings rather than ints, so they compare with equals and join text
    * without conversion.
    */
   public static final String W_PANELSWITCH  = "301";
   public static final String W_LICENSEUSER  = "302";
   public static final String W_LICENSEIP    = "303";
   public static final String W_LICENSEDATE  = "304";
   public static final String W_LICENSEUSER2 = "305";
   public static final String W_LICENSEFLOAT = "306";
   public static final String W_LICENSESERVER ="307";
   public static final String W_FORCEDKILL    ="308";
   public static final String W_CALLSTACK     ="309";
   public static final String W_RULESFILE     ="310";
   public static final String W_RULESFORMAT   ="311";
   public static final String W_RULESCHECK    ="312";

   public static final String W_DUMPLOG       ="313";

   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
