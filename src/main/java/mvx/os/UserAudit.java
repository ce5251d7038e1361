/*
 * Passes authentication results to the shared AsyncCounter obtained once at class load, with the
 * user name upper-cased.
 */
package mvx.os;

public class UserAudit {
    
    private static AsyncCounter asyncCounter;
    private static boolean enableUserAuditCount = false;
    
    static{
        // The flag is forced on here, so the counter is fetched and both methods count.
        enableUserAuditCount = true;
        if(enableUserAuditCount){
            asyncCounter = AsyncCounter.getInstance();
        }
    }
    
    public static void authenticationSucceeded(String user, String possibleDomain, String source) {
        if (enableUserAuditCount) {
            // A null user throws NullPointerException. possibleDomain is not passed on.
            asyncCounter.countAuth(user.toUpperCase(), source, true);
        }
    }

    public static void authenticationFailed(String user, String source) {
        if (enableUserAuditCount) {
            asyncCounter.countAuth(user.toUpperCase(), source, false);
        }
    }
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
}
