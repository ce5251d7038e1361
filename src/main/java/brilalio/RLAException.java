package brilalio;

/**
 * RLAException is a slight extension of the standard Java Exception class. 
 * It is simply used to define a failure in the RLAFile/IRLA functionality.
 *
 * $Revision: /main/DEV_12/SP_12.4.6/2 $
 */


public class RLAException extends Exception
  {
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
  /**
  @param message - The error message reported by this RLAException object
  */
  public RLAException(String message)
    {
    // Only the message is kept; no error code or cause is carried with it.
    super(message);
    }
  }
