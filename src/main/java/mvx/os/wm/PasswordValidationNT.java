/*
 * Authenticates a user name and password against one or more Windows domains over SMB/NTLM. init
 * builds the domain list from one or two configured controller names. validatePassword then tries
 * each domain in order, returns true at the first successful logon and records the outcome through
 * UserAudit. A missing user name or password is refused before any network call is made.
 */
package mvx.os.wm;

import java.net.UnknownHostException;
import java.util.Map;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbSession;

import mvx.os.UserAudit;
import mvx.util.KQLOG;

/**
 * Class for password validation using NT against a domain.
 * 
 */

final class PasswordValidationNT implements IPasswordValidation {

    public static String version =
        "$Revision: /main/DEV_12/SP_12.4.6/7 $";

    /**
     * Set only by init, so init must run before validatePassword reads its length.
     */
    private String[] domains;
    
    /**
     * Validates a password using JCIFS toolkit.
     */
    public boolean validatePassword(String user, String password, String source) {
        if (domains.length==0) {
            KQLOG.E("NTLM: No domains defined. User authentication impossible.");
            UserAudit.authenticationFailed(user, source);
            return false;
        }

        // Read on each call, so turning the concept on or off takes effect at the next
        // authentication.
        boolean isConcept = KQLOG.isConceptEnabled("fnd.UserAuthentication");
        // If the user name is null or empty we return false
        if ((user == null) || (user.length() == 0)) {
            if (isConcept) {
                log("Not authenticating user with no name.");
            }
            // Unlike the other refusals, an empty user name is not reported to UserAudit.
            return false;
        }

        // If the password is null or empty we return false
        if ((password == null) || (password.length() == 0)) {
            if (isConcept) {
                log("Not authenticating user '"+user+"' with no password.");
            }
            UserAudit.authenticationFailed(user, source);
            return false;
        }

        if (isConcept) {
            log("Authenticating user: "+user);
        }

        // Counts failures other than a rejected password, such as an unknown host or another SMB
        // error; it only picks the closing log message.
        int otherErrors = 0;
        for (int i=0;i<domains.length;i++) {
            String domain = domains[i];
            try {
                // Resolving the domain name can throw UnknownHostException before any logon is
                // tried.
                UniAddress addr = UniAddress.getByName(domain);
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication( domain, user, password );
            
                if (isConcept) {
                    log("Authenticating '"+user+"' against domain: '"+domain+"' from "+source);
                }
                // The logon will throw an exception if the password is wrong.
                SmbSession.logon( addr, auth );
                if (isConcept) {
                    log("Authentication succeeded for '"+user+"' on '"+domain+"' from "+source);
                }
                // The domain that accepted the logon is passed as the audit detail.
                UserAudit.authenticationSucceeded(user, domain, source);
                return true;
            } catch (UnknownHostException e) {
                otherErrors++;
                KQLOG.E("NTLM: Domain: '"+domain+"' was not found. "+e.getClass()+":"+e.getMessage());
            } catch (SmbAuthException e) {
                // Credentials were rejected.
                if (isConcept) {
                    // A rejected password is not counted in otherErrors, and the loop moves on to
                    // the next domain.
                    log("Authentication failed for '"+user+"' on '"+domain+"'.");
                }
            } 
            
            catch (SmbException e) {
                // Other SMB error.
                otherErrors++;
                KQLOG.E("NTLM: Other authentication error for '"+user+"' on '"+domain+"'. "+e.getClass()+":"+e.getMessage());
            }
        }

        if (isConcept) {
            if (otherErrors>0) {
                log("Authentication failed for '"+user+"' from "+source+". However, one or more non-auth errors occurred.");
            } else {
                log("All authentication attempts failed for user '"+user+"' from "+source);
            }
        }
        // Reached only when no domain accepted the logon, whatever mix of errors occurred.
        UserAudit.authenticationFailed(user, source);
        return false;
    }
    
    private void log(String logString) {
        KQLOG.concept("fnd.UserAuthentication", " NTLM: "+logString);
    }

    public void init(java.util.Map propMap) {
        String domain1 = (String) propMap.get("dir.logon.nt.domainController1");
        String domain2 = (String) propMap.get("dir.logon.nt.domainController2");
        // Example: domainController1 "DOM1" and domainController2 "DOM2" give "DOM1;DOM2", which
        // splits into ["DOM1","DOM2"], tried in that order; an empty or missing second value
        // leaves only the first.
        if ((domain2!=null) && (domain2.length()>0)) {
            domain1 += ";";
            domain1 += domain2; // Add second domain to list with a delimiter
        }
        // Split domain1 at delimiter
        domains = domain1.split(";"); // split takes a regex; ";" has no special meaning there

        if (domains.length==0) {
            KQLOG.E("PSWVALID is NT, but no domains were specified.");
        }
    }
}
