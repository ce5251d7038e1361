package mvx.runtime;

/**
 * A very simple container for the current mvx version number.
 */
public class Version
{
  public static final String version =
  "$Revision: /main/DEV_12/SP_12.4.6/176 $";

  /**
   * Get current version.
   */
  public static final String getVersion()
  {
    // Returns the fixed internal version string, not the revision tag in version.
    return int_version;
  }

  private static final String int_version = "9.0.4.4 2011-09-26 (MF_112691)";
  private static final String mvxVersion = "N/A" ;

  public static final String getMvxVersion()
  {
    return mvxVersion;
  }

}
