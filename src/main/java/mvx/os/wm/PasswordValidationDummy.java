/*
 * Accepts any user and password without checking them, recording each call as a successful
 * authentication with UserAudit; init ignores its properties.
 */
package mvx.os.wm;

import java.util.Map;

import mvx.os.UserAudit;

final class PasswordValidationDummy implements IPasswordValidation
{
	/**
	 * Dummy accepts every user and password.
	 */
	public boolean validatePassword(String user, String password, String source)
	{
		UserAudit.authenticationSucceeded(user, null, source);
		return true;
	}
	/**
	 * Do nothing.
	 */
	public void init(Map propMap)
	{}
		public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
