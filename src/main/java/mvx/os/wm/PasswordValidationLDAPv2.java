package mvx.os.wm;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import mvx.os.UserAudit;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/**
 * Class for password validation using LDAP and JNDI.
 * 
 */

final class PasswordValidationLDAPv2 implements IPasswordValidation {
    
    public static final   String version = "$Revision: /main/DEV_12/SP_12.4.6/12 $";
    private static final int LDAP_RETRY_COUNT = 5;
    private static final long LDAP_RETRY_SLEEP = 1000; // 1 second
    
    private boolean isConceptEnabled = false;
    
    class AuthValue {
        String   binduser;
        String   bindpassword;
        String   connectionURI;
        String   filter;
        String   attribute;
        Name     searchName;
        int      scope;
        boolean  ssl; // not sure that this is necessary
        Hashtable ldapEnv;

        void createLdapEnv()
        {
            ldapEnv = new Hashtable();
            ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            ldapEnv.put(Context.PROVIDER_URL, connectionURI);
            ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
            ldapEnv.put(Context.SECURITY_PRINCIPAL, binduser);
            ldapEnv.put(Context.SECURITY_CREDENTIALS, bindpassword);
            ldapEnv.put(Context.REFERRAL, "follow");
            String timeout = System.getProperty("com.sun.jndi.ldap.connect.timeout",null);
            if (timeout != null) {
                ldapEnv.put("com.sun.jndi.ldap.connect.timeout",timeout);
            }
            ldapEnv.put("com.sun.jndi.ldap.connect.pool","true");
        }

        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append ("URI: '");     buf.append (connectionURI); 
            buf.append ("' Filter: '"); buf.append (filter);
            buf.append ("' Attribute: '"); buf.append (attribute);
            buf.append ("' Name: '"); buf.append (searchName); buf.append ("'.");
            return buf.toString();
        }
    }
    
    private ArrayList authValues = new ArrayList();
    private Properties props = null;

    PasswordValidationLDAPv2() {
        props = new Properties();
        // Comma separated, right to left LDAP name syntax
        props.put("jndi.syntax.direction", "right_to_left");
        props.put("jndi.syntax.separator", ",");
        props.put("jndi.syntax.separator.typeval", "=");
    }

    /**
     * Validates a password using LDAP.
     *  
     */
    
    public boolean validatePassword(String user, String password, String source) {
        isConceptEnabled = KQLOG.isConceptEnabled("fnd.UserAuthentication");
        
        if (isConceptEnabled) {
            log("Authenticating user: '"+user+"'"+" from "+source);
        }

        if ((password == null) || (password.length() == 0)) {
            // A blank password is never accepted
            if (isConceptEnabled) {
                log("Blank password is not allowed for " + user + " from " + source);
            }
            return false;
        }
        for (int i = 0; i < authValues.size(); i++) {
            AuthValue authValue = (AuthValue) authValues.get(i);

            if (isConceptEnabled) {
                log("AuthValue: "+authValue);
            }

            Name userDn;
            try {
                userDn = findUserDN(user, authValue);
                if ((userDn != null) && bindUser(userDn, password, authValue)) {
                    if (isConceptEnabled) {
                        log("User '" + userDn + "' from " + source + " is authenticated.");
                    }
                    UserAudit.authenticationSucceeded(user, userDn.toString(), source);
                    // We found and bound authenticated user
                    return true;
                }
            } catch (NamingSecurityException e) {
                if (isConceptEnabled) {
                    log("User '"+user+" is not authenticated. ("+e.getExplanation()+")");
                }
            } catch (NamingException e) {
                KQLOG.E("LDAPv2: Error when authenticating user '"+user+"' on '"+
                        authValue.toString()+"' from "+source+" Exception: "+e.getClass()+":"+e.getMessage());
            } catch (Throwable t) {
                KQLOG.E("LDAPv2: Unexpected exception when authenticating user '"+user+"' on '"+
                        authValue.toString()+"' from "+source+" Exception: "+t.getClass()+":"+t.getMessage());
            }
            // Go on and try
        }

        if (isConceptEnabled) {
            log("Failed to authenticate user '"+user+"' from "+source);
        }
        UserAudit.authenticationFailed(user, source);
        return false;
    }

    private boolean bindUser(Name userDn, String password, AuthValue authValue)
    {
        Hashtable ldapEnv = new Hashtable();
        ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldapEnv.put(Context.PROVIDER_URL, authValue.connectionURI);
        ldapEnv.put(Context.SECURITY_PRINCIPAL, userDn.toString());
        ldapEnv.put(Context.SECURITY_CREDENTIALS, password);
        ldapEnv.put(Context.REFERRAL, "follow");
        DirContext context = null;

        try {
            context = context_new(ldapEnv);
            // If we did not fail here we know the password is good
            return true;
        } catch (NamingSecurityException e) {
            if (isConceptEnabled) {
                log("Wrong password for user '"+userDn+"' in '"+authValue+"'. "+e.getMessage());
            }
        } catch (NamingException e) {
            KQLOG.E("LDAPv2: Other error in authentication:"+e);
        } finally {
            context_close(context);
        }
        return false;
    }

    private Name findUserDN(String user, AuthValue authValue) throws Exception {
    	Name result = null;
        NamingEnumeration ne = context_new_and_search(user, authValue);

        if (ne.hasMoreElements()) {
        	Name userDn;
            SearchResult sr = (SearchResult) ne.nextElement(); 
            userDn = null;
            userDn = getUserDn(sr, authValue.searchName);

            if (isConceptEnabled) {
                log("Found user '" + user + "' as '" + userDn + "'.");
            }
            // Check that there is only one user
            if (ne.hasMoreElements()) {
                // More than one user found, dont authenticate
                String firstUser = userDn.toString();
                sr = (SearchResult) ne.nextElement(); userDn = null;
                userDn = getUserDn(sr, authValue.searchName);
                String secondUser = userDn.toString();
                KQLOG.E("LDAPv2: Found more than one match for user '" + user + "' in server '" + authValue.connectionURI + ". The first two users are '" + firstUser + "' and '" + secondUser + "'.");
                if (isConceptEnabled) {
                    log("Found also user '" + user + "' as '" + secondUser + "'.");
                }
            } else {
            	result = userDn;
            }
        } else {
            if (isConceptEnabled) {
                log("Did not find user '" + user + "'.");
            }
        }
        return result;
    }

    private NamingEnumeration context_new_and_search(String user, AuthValue authValue) throws Exception {
        DirContext userLookup = null;
        int        retryCount = 0;
        boolean    callStackEmitted = false;

        while (true) {
            userLookup = context_new(authValue.ldapEnv);
            SearchControls sc = new SearchControls(authValue.scope, 0, 0, new String[0], /* returnObj */ false, /* deref link */ false);
            String filter = getFilter(authValue, user);
            Exception retryEx = null;

            try {
                return userLookup.search(authValue.searchName, filter, sc);
            } catch (Exception searchEx) {
                retryEx = searchEx;
            } finally {
                try {
                    context_close(userLookup);
                } catch (Throwable ignore) { /* Who cares */ }
            }
            
            if (retryEx != null) {
                // Try to recover if something happened...
                if (retryCount++ < LDAP_RETRY_COUNT) {
                    // The call stack is only emitted the first time in order not to cloud the output inappropriately.. 
                    if (!callStackEmitted) {
                        callStackEmitted = true;
                        KQLOG.WX("LDAPv2: Communication error, will retry operation", retryEx);
                    } else {
                        KQLOG.W("LDAPv2: Communication error, will retry operation: " + retryEx);
                    }
                    
                    try {
                        Thread.sleep(LDAP_RETRY_SLEEP);
                    } catch (InterruptedException ie) { /* Who cares; we don't! */ }
                } else {
                    throw retryEx;
                }
            }
        }
    }

    private Name getUserDn(SearchResult sr, Name searchName) throws InvalidNameException {
        Name userDn = null;
        if (sr.isRelative()) {
            // If relative name then append with searchname
            userDn = (Name) searchName.clone();
            userDn.addAll(new CompoundName(sr.getName(), props));
        } else {
            userDn = new CompoundName(sr.getName(), props);
        }
        return userDn;
    }

    public void init(Map propMap) {
        String[] queries   = (String[]) propMap.get("dir.logon.ldapv2.queries");
        String[] bindusers = (String[]) propMap.get("dir.logon.ldapv2.bindusers");
        String[] bindpasswords = (String[]) propMap.get("dir.logon.ldapv2.bindpasswords");

        if (    (queries.length != bindpasswords.length) || 
                (bindpasswords.length != bindusers.length)) {
            KQLOG.E("LDAPv2: The number of queries, bindusers and bindpasswords are not equal.");
        } else {
            for (int i=0;i<queries.length;i++) {
                String str = queries[i];
                try {
                    AuthValue authValue = new AuthValue();
                    authValue.binduser     = bindusers[i];
                    authValue.bindpassword = bindpasswords[i];

                    // look for the query part after the '?' (LDAP URL)
                    int queryPos = str.indexOf('?');
                    if (queryPos < 0) {
                        KQLOG.E("LDAPv2: Malformed URI("+i+"): " + str);
                        continue;
                    }

                    String uriPart = str.substring(0, queryPos);
                    String queryPart = str.substring(queryPos +1);
                    URI uriQuery = new URI(uriPart);

                    if (uriQuery.getScheme()==null) {
                        KQLOG.E("LDAPv2: Malformed URI("+i+"): " + uriPart);
                        continue;
                    }

                    int port = getPort(uriQuery);
                    if (uriQuery.getScheme().equals("ldaps")) authValue.ssl = true;
                    authValue.connectionURI = new URI(uriQuery.getScheme(), null, uriQuery.getHost(), port, null, null, null).toString();

                    parseQueryPart(authValue, queryPart);
                    authValue.searchName = new CompoundName(uriQuery.getPath().substring(1), props);
                    authValue.createLdapEnv();
                    authValues.add(authValue);
                } catch (URISyntaxException e) {
                    KQLOG.E("LDAPv2: URI Query Syntax error, query("+i+"): "+str+". "+e);
                } catch (NoSuchElementException e) {
                    KQLOG.E("LDAPv2: Malformed Query("+i+") Part: "+e.getMessage());
                } catch (InvalidNameException e) {
                    KQLOG.E("LDAPv2: Malformed basedn in Query("+i+"): "+e.getMessage());
                }
            }
        }
    }

    private int getPort(URI uri) {
        int port = uri.getPort();
        if (port == -1) {
            if (uri.getScheme().equals("ldaps")) {
                port = 636; 
            } else 
            if (uri.getScheme().equals("ldap")) {
                port = 389;
            } else {
                throw new RuntimeException(FNDMessage.FND0065(uri.toString()));
            }
        }
        return port;
    }

    private void parseQueryPart(AuthValue authValue, String query) {
        StringTokenizer tok = new StringTokenizer(query,"?",true);
        
        // First parse the attribute field. There must be one
        String attribute = tok.nextToken();
        if (attribute.equals("?")) {
            throw new NoSuchElementException(FNDMessage.FND0066(query));
        }
        if (!tok.nextToken().equals("?")) {
            throw new NoSuchElementException(FNDMessage.FND0067(query));
        }

        // Get the scope part. If empty -> sub
        String scope = tok.nextToken();
        if (scope.equals("?"))  { 
            // If it was empty then fine. sub is default
            scope = "sub";
        } else
        if (scope.equals("sub") || scope.equals("one")) {
            // If it was one or sub then just parse next one which should be another "?"
            if (!tok.nextToken().equals("?")) {
                throw new NoSuchElementException(FNDMessage.FND0069(query));
            }
        } else {
            throw new NoSuchElementException(FNDMessage.FND0068(query));
        }

        // The filter part. There will not be any following part
        String filter = null;
        if (tok.hasMoreTokens()) {
            filter = tok.nextToken();
        }
        if (filter == null) {
            filter = "(objectClass=*)";
        }
        authValue.attribute = attribute;
        authValue.filter = filter;
        authValue.scope = scope.equals("sub") ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE;
    }

    private String getFilter(AuthValue authValue, String user) {
        // Get the user name and replace control chars.
        // RFC2254 specifies this.

        String escapedUser = user;
        escapedUser = escapedUser.replaceAll("\\\\", "\\\\5C"); // Must be first !
        escapedUser = escapedUser.replaceAll("\\*", "\\\\2A");
        escapedUser = escapedUser.replaceAll("\\(", "\\\\28");
        escapedUser = escapedUser.replaceAll("\\)", "\\\\29");
        escapedUser = escapedUser.replaceAll("\u0000", "\\\\00");

        StringBuffer buf = new StringBuffer();
        buf.append("(&");
        buf.append(authValue.filter);
        buf.append("(");
        buf.append(authValue.attribute);
        buf.append("=");
        buf.append(escapedUser);
        buf.append("))");
        return buf.toString();
    }

    protected DirContext context_new(Hashtable env)
    throws NamingException {
        int        retryCount = 0;
        boolean    callStackEmitted = false;

        while (true) {
            NamingException retryEx = null;

            try {
                return new InitialDirContext(env);
            } catch (NamingSecurityException nse) {
                if (isConceptEnabled) {
                    log("Unable to logon user: " + nse.getExplanation());
                }
                throw nse;
            } catch (NamingException ne) {
                retryEx = ne;
            }
            
            if (retryEx != null) {
                // Try to recover if we have a retry count...
                if (retryCount++ < LDAP_RETRY_COUNT) {
                    // The call stack is only emitted the first time in order not to cloud the output inappropriately.. 
                    if (!callStackEmitted) {
                        callStackEmitted = true;
                        KQLOG.WX("LDAPv2: Communication error, will retry operation", retryEx);
                    } else {
                        KQLOG.W("LDAPv2: Communication error, will retry operation: " + retryEx);
                    }
                    
                    try {
                        Thread.sleep(LDAP_RETRY_SLEEP);
                    } catch (InterruptedException ie) { /* Who cares; we don't! */ }
                } else {
                    throw retryEx;
                }
            }
        }
    }

    protected void context_close(DirContext context) {
        try {
            if (context != null) {
                context.close();
            }
        } catch(NamingException e) {
            // Don't care.
        }
    }
    
    private void log(String logString) {
        KQLOG.concept("fnd.UserAuthentication", " LDAPv2: "+logString);
    }

    public static void main(String[] args) {
        KQLOG.enableConcept("fnd.UserAuthentication",true);
        HashMap propMap = new HashMap();

        String[] queries = new String[]{"ldaps://dc1.corp.example/dc=corp,dc=example?sAMAccountName?sub?(objectClass=user)"};
        String[] users   = new String[]{ "testuser1"};   // { "domain\\user" }
        String[] passwords = new String[]{ "<bind-password>"};    // {"password" }

        PasswordValidationLDAPv2 junk = new PasswordValidationLDAPv2();

        propMap.put("dir.logon.ldapv2.queries",queries);
        propMap.put("dir.logon.ldapv2.bindusers",users);
        propMap.put("dir.logon.ldapv2.bindpasswords",passwords);

        junk.init(propMap);
        try {
            junk.validatePassword("TEST", "******", "test");
        } catch(Throwable t) {
            System.exit(-1);
        }

    }
}
