package mvx.runtime;

/**
 * This error object is thrown when a thread is killed.
 *
 * A thread should never recover from this error but instead just
 * exit.
 */
public class ThreadKilled extends Error
{
  /**
   * Extends Error, so catch (Exception) blocks do not stop it.
   */
  public ThreadKilled(String text)
  {
    super(text);
  }

  public static final String version =
  "$Revision: /main/DEV_12/SP_12.4.6/2 $";
  
}
