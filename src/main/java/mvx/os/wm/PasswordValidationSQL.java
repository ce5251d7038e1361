/*
 * Checks a password against the stored crypted value through DispatcherDBCommands and records
 * success or failure with UserAudit; it needs no configuration.
 */
package mvx.os.wm;

import java.util.Map;

import mvx.os.UserAudit;

/**
 * Class for password validation against the database.
 */

final class PasswordValidationSQL implements IPasswordValidation {

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

    /**
     * Validates a password using DispatcherDBCommands.
     */
    public boolean validatePassword(String user, String password, String source) {
        boolean result = DispatcherDBCommands.checkCryptPassword(user, password);
        if (result) {
            // No domain or server applies here, so the audit detail is null.
            UserAudit.authenticationSucceeded(user, null, source);
        } else {
            UserAudit.authenticationFailed(user, source);
        }
        return result;
    }

    public void init(Map propMap) {
    }

}
