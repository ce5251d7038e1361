package mvx.os.wm;

import java.util.Map;

import mvx.util.KQLOG;

/**
 * Password validation against MDS, which is not supported.
 * 
 */

final class PasswordValidationMDS implements IPasswordValidation {

    public static final String version =
                       "$Revision: /main/DEV_12/SP_12.4.6/7 $";

    /**
     * Always rejects the login and logs an error on every call, since MDS authentication is not
     * supported.
     */
    public boolean validatePassword(String user, String password, String source) {
        KQLOG.E("MDS Authentication is not supported.");
        return false;
    }

    public void init(Map propMap) {
        //Not used by MDS.
    }

}
