/*
 * Unchecked exception that carries a numeric status code in a public field alongside its message.
 */
package mvx.db.common;

public class TransactionException extends RuntimeException
{
  public int status;

  public TransactionException(String msg,int status)
  {
    super(msg);
    this.status=status;
  }

  public static String version="$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
