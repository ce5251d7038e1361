package mvx.os.wm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * MvxDirectoryProvider.validatePassword with the validation SysParms PSWVALID picks: a right
 * password passes, a wrong one is refused, against servers on this machine.
 */
public class PasswordValidationTest {

	private static InMemoryDirectoryServer ldap;

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		cfg.addAdditionalBindCredentials("cn=Directory Manager", "manager");
		// binds as user@example.com, as Active Directory takes them
		cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest r) throws LDAPException {
				String dn = r.getRequest().getBindDN();
				if (dn.endsWith("@example.com"))
					r.setRequest(new SimpleBindRequest("uid=" + dn.substring(0, dn.indexOf('@')) + ",ou=people,dc=example,dc=com",
							r.getRequest().getPassword().getValue()));
			}
		});
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice",
				"sn: Smith", "userPassword: secret");
		ldap.startListening();
		int port = ldap.getListenPort();

		MvxDirectoryCL.parseArg("-Ddir.logon.ldap.server:127.0.0.1");
		MvxDirectoryCL.parseArg("-Ddir.logon.ldap.port:" + port);
		MvxDirectoryCL.parseArg("-Ddir.logon.ldap.prefix:dc=example,dc=com");
		MvxDirectoryCL.parseArg("-Ddir.logon.ldap.suffix:@example.com");
		MvxDirectoryCL.parseArg("-Ddir.logon.ldapv2.queries:\"ldap://127.0.0.1:" + port
				+ "/ou=people,dc=example,dc=com?uid?sub?(objectClass=inetOrgPerson)\"");
		MvxDirectoryCL.parseArg("-Ddir.logon.ldapv2.bindusers:cn=Directory Manager");
		MvxDirectoryCL.parseArg("-Ddir.logon.ldapv2.bindpasswords:manager");
	}

	@AfterClass
	public static void stopDirectory() {
		ldap.shutDown(true);
		SysParms.parseArg("PSWVALID:DUMMY");
	}

	@Test
	public void ldapBindsAsTheUser() {
		SysParms.parseArg("PSWVALID:LDAP");
		assertTrue(MvxDirectoryProvider.validatePassword("alice", "secret", IPasswordValidation.SOURCE_API));
		assertFalse(MvxDirectoryProvider.validatePassword("alice", "wrong", IPasswordValidation.SOURCE_API));
		assertFalse(MvxDirectoryProvider.validatePassword("alice", "", IPasswordValidation.SOURCE_API));
		assertFalse(MvxDirectoryProvider.validatePassword("bob", "secret", IPasswordValidation.SOURCE_API));
	}

	@Test
	public void ldapv2FindsTheUserThenBinds() {
		SysParms.parseArg("PSWVALID:LDAPV2");
		assertTrue(MvxDirectoryProvider.validatePassword("alice", "secret", IPasswordValidation.SOURCE_MI));
		assertFalse(MvxDirectoryProvider.validatePassword("alice", "wrong", IPasswordValidation.SOURCE_MI));
		assertFalse(MvxDirectoryProvider.validatePassword("bob", "secret", IPasswordValidation.SOURCE_MI));
		assertFalse(MvxDirectoryProvider.validatePassword("a*", "secret", IPasswordValidation.SOURCE_MI));
	}
}
