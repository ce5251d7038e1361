/*
 * Checks a user name and password against a remote AS400 system through the AS400 access library,
 * logging why a sign-on was refused and reporting each outcome to UserAudit. init must run first
 * because it builds the shared AS400 object from the server, user and password properties.
 * validatePassword then locks that object, so concurrent checks run one at a time.
 */
package mvx.os.wm;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;

import mvx.os.UserAudit;
import mvx.util.KQLOG;

final class PasswordValidationAS400 implements IPasswordValidation
{
	public AS400 as400 = null;
	public String IP = "";

	/**
	 * Validates user and password by connecting to an existing AS400 system.
	 */
	public boolean validatePassword(String user, String password, String source)
	{
		boolean result = false;
		synchronized (as400)
		{
			// Every exception below is only logged, so result stays false and the attempt is
			// audited as failed.
			try
			{
				result = as400.validateSignon(user, password);
			}
			catch (AS400SecurityException secEx)
			{
				int rc = secEx.getReturnCode();
				// Return codes 8 and 32 get their own short messages; any other code logs the
				// whole exception.
				switch (rc)
				{
					case 8 :
						KQLOG.E("Password incorrect for user " + user);
						break;
					case 32 :
						KQLOG.E("User identity " + user + " incorrect");
						break;
					default :
						KQLOG.EX("", secEx);
						break;
				}
			}
			catch (UnknownHostException unknownExcp)
			{
				KQLOG.E("The AS400 with IP=" + IP + " is unknown :" + unknownExcp.toString());
			}
			catch (IOException ioExcp)
			{
				KQLOG.E("Could not make a connection to the AS400 with IP=" + IP + " :" + ioExcp.toString());
			}
			catch (Throwable e)
			{
				KQLOG.EX("Uncaught Exception during AS400 validations for user " + user, e);
			}
		}

		if (result)
			UserAudit.authenticationSucceeded(user, null, source);
		else
			UserAudit.authenticationFailed(user, source);
		
		return result;
	}

	public void init(Map propMap)
	{
		IP = (String)(propMap.get("dir.logon.as400.server"));
		as400 = new AS400(IP, (String)(propMap.get("db.con.user")), (String)(propMap.get("db.con.password")));
	}

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";
}
