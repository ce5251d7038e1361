package mvx.os.wm;

/**
 * The URL of an LDAP server (RFC 4516) for the JNDI provider URL.
 */
public class LdapUrl {

	private final String base;

	public LdapUrl(String host, int port) {
		// an IPv6 literal goes in brackets
		if (host.indexOf(':') >= 0 && !host.startsWith("["))
			host = "[" + host + "]";
		base = "ldap://" + host + ":" + port + "/";
	}

	/** The server URL without a DN: ldap://host:port/ */
	public String getBase() {
		return base;
	}
}
