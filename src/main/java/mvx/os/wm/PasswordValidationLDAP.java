/*
 * Authenticates a user by binding to LDAP servers through JNDI with simple authentication, trying
 * the configured URLs in order. init builds the URL list and bind settings from the property map
 * and must run before validatePassword. validatePassword rejects an empty user and, unless
 * allowed, a blank password before binding. A successful bind or a credential rejection ends the
 * search, while other errors move on to the next URL. Each result goes to UserAudit, and details
 * go to the fnd.UserAuthentication concept when it is enabled.
 */
package mvx.os.wm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import mvx.os.UserAudit;
import mvx.util.KQLOG;

final class PasswordValidationLDAP implements IPasswordValidation
{
	private static final String DEFAULT_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	private static final String DEFAULT_SECURITY_AUTHENTICATION = "simple";

	private int providerPort;
	private ArrayList validProviderUrls;
	/**
	 * When it is non-empty, it is appended to the user id to form the bind principal.
	 */
	String suffix = "";
	private boolean acceptBlankPassword = false;
	/**
	 * Refreshed on each validatePassword call and read by bindAs, so logging follows the current
	 * concept setting.
	 */
	private boolean isConcept = false;

	/**
	 * Connect to LDAP and test userid and password.
	 * Tries to authenticate against all LDAP servers in turn.
	 */
	public boolean validatePassword(String user, String password, String source)
	{
		int bindresult;

		if (validProviderUrls.size() == 0)
		{
			KQLOG.E("No valid authentication domain was found, unable to validate password!");
			return false;
		}

		if (user == null || user.length() == 0)
		{
			return false;
		}

		//KQLOG is a bit expensive, check if it should be logged
		isConcept = KQLOG.isConceptEnabled("fnd.UserAuthentication");
		
		if (acceptBlankPassword == false && (password == null || password.length() == 0))
		{
			if (isConcept)
			    log("Logon with blank password is not accepted for user " + user + " from " + source);
			return false;
		}

		// Reached only when blank passwords are accepted; a null becomes empty because a Hashtable
		// cannot hold a null credential value.
		if(password == null)
		{
			password = "";
		}

		bindresult = bindAs(user, password);

		if(bindresult == 0)
		{
			if (isConcept)
			    log("Authentication successful for user " + user + " from " + source);

			UserAudit.authenticationSucceeded(user, null, source);
			return true;
		}
		else
		{
			if (isConcept)
			    log("Authentication failed for user " + user  + " from " + source);

			UserAudit.authenticationFailed(user, source);
			return false;
		}
	}


	/**
	 * Initialize configuration.
	 */
	public void init(Map propMap)
	{
		String provider = null;
		String domains;
		String port;
		String top = "";
		String prefix = "";

		port = (String)(propMap.get("dir.logon.ldap.port"));
		domains = (String)(propMap.get("dir.logon.ldap.server"));
		// The two server properties are joined with ';' so the tokenizer below yields one entry
		// per server.
		domains += ";";
		domains += (String)(propMap.get("dir.logon.ldap.server2"));

		validProviderUrls = new ArrayList();

		providerPort = toPortNumber(port);

		top = (String)(propMap.get("dir.logon.ldap.top"));
		prefix = (String)(propMap.get("dir.logon.ldap.prefix"));
		suffix = (String)(propMap.get("dir.logon.ldap.suffix"));
		// When the suffix key is missing or empty, the value under the alternate key
		// dir.logon.ldap.sufix is used.
		if (suffix == null || suffix.length()==0)
		{
			suffix = (String)(propMap.get("dir.logon.ldap.sufix"));
		}


		String blank = (String)(propMap.get("dir.logon.ldap.acceptBlankPassword"));
		// Only the exact string 1 enables blank passwords; any other value, or no value, leaves
		// them rejected.
		if ("1".equals(blank))
		{
			acceptBlankPassword = true;
		}
		else
		{
			acceptBlankPassword = false;
		}

		// A valid top URL is added first, so it is tried before any server URL.
		if (validateTopUrl(top))
		{
			validProviderUrls.add(top);
		}

		if (domains != null)
		{
			StringTokenizer domainTokens = new StringTokenizer(domains, ";");
			while (domainTokens.hasMoreTokens())
			{
				provider = domainTokens.nextToken();
				validProviderUrls.add(getUrl(provider, providerPort, prefix));
			}
		}

		if (validProviderUrls.size() == 0)
		{
			KQLOG.E("No valid authentication domain was found!");
		}

		if (KQLOG.isConceptEnabled("fnd.UserAuthentication"))
		{
			log("top: " + top);
			log("prefix: " + prefix);
			log("suffix: " + suffix);
			log("acceptBlankPassword: " + acceptBlankPassword);

			for (int i = 0; i < validProviderUrls.size(); i++)
			{
				log("provider url " + (i+1) + ": " + (String)validProviderUrls.get(i));
			}
		}

	}

	private int toPortNumber(String port)
	{
		// 389 is returned when port is null or not an integer; for example, "abc" logs a message
		// and yields 389.
		int prt = 389;
		try
		{
			prt = Integer.parseInt(port);
		}
		catch (Exception e)
		{
			KQLOG.E("Invalid port number " + port + " - using 389");
		}
		return prt;
	}

	/**
	 * Return true if given top is valid.
	 */
	private boolean validateTopUrl(String top)
	{
		if (top != null)
		{
			if (top.startsWith("ldap:///"))
			{
				return true;
			}
			else
			{
				KQLOG.W("dir.logon.ldap.top must start with ldap:/// to be used");
			}
		}

		return false;
	}

	/**
	 * Given a server, return a valid url for logon.
	 * The configured provider port is used.
	 */
	private String getUrl(String server, int port, String prefix)
	{
		String url;
		url = "ldap://" + server + ":" + providerPort + "/" + prefix;
		return url;
	}

	/**
	 * Try to authenticate against an LDAP-server.
	 * @param principal
	 * @param credentials
	 * @return
	 *     -1 == other error
	 *      0 == ok
	 *      1 == bad user/password
	 */
	private int bindAs(String principal, String credentials)
	{
		// -1 remains if every URL fails with a non-authentication error.
		int result = -1;

		Hashtable ldapEnv = new Hashtable(11);

		// Initial context implementation to use
		ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, DEFAULT_CONTEXT_FACTORY);

		// Set security level, none, simple, or strong
		ldapEnv.put(Context.SECURITY_AUTHENTICATION, DEFAULT_SECURITY_AUTHENTICATION);

		if (suffix != null && suffix.length()>0)
		{
			// For example, user jdoe with suffix @corp gives principal jdoe@corp.
			ldapEnv.put(Context.SECURITY_PRINCIPAL, principal + suffix);
		}
		else
		{
			ldapEnv.put(Context.SECURITY_PRINCIPAL, principal);
		}

		ldapEnv.put(Context.SECURITY_CREDENTIALS, credentials);

		// A connect timeout set as a JVM system property is copied into the environment; otherwise
		// the JNDI default applies.
		String timeout = System.getProperty("com.sun.jndi.ldap.connect.timeout", null);
		if (timeout != null)
		{
		    ldapEnv.put("com.sun.jndi.ldap.connect.timeout", timeout);
		}

		DirContext ldapContext;
		// loop through servers to find one that authenticates

		for (int i = 0; i < validProviderUrls.size(); i++)
		{
			ldapEnv.put(Context.PROVIDER_URL, (String)validProviderUrls.get(i));
			try
			{
				if (isConcept)
				{
			        log("Host: " + ldapEnv.get(Context.PROVIDER_URL));
			        log("User: " + ldapEnv.get(Context.SECURITY_PRINCIPAL));
				}
				// Creating the context performs the bind; it is closed at once because only the
				// outcome is needed.
				ldapContext = new InitialDirContext(ldapEnv);
				ldapContext.close();
				result = 0;
				break;

			}
			catch (javax.naming.AuthenticationException aex)
			{
				String message = "Invalid userid or password for " + principal;
				if (isConcept)
					log(message + ":" + aex.toString());

				// A credential rejection is final, and the remaining URLs are not tried.
				result = 1;
				break;
			}
			catch (Exception ex)
			{
				KQLOG.E("Failed to authenticate " + principal +  " " + ex.getClass() + ":" + ex.getMessage());
				result = -1;
			}
		}
		// Clearing removes the principal and credentials from the environment table before
		// returning.
		ldapEnv.clear();
		return result;
	}

	
	private void log(String logString)
	{
		// Every message is prefixed with LDAP: and written under the fnd.UserAuthentication
		// concept.
		KQLOG.concept("fnd.UserAuthentication", "LDAP: " + logString);
	}
			
	
		public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/18 $";
}
