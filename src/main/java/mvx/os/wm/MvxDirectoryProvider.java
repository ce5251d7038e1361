package mvx.os.wm;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import mvx.util.KQLOG;
import mvx.util.MvxHashtable;

/**
 * Gives the directory of this VM and checks passwords with the validation
 * SysParms PSWVALID names.
 */
public class MvxDirectoryProvider {

	private static final MvxDirectoryShim directory = new MvxDirectoryShim();

	// PasswordValidation<name> by SysParms.getPSWVALID()
	private static final String[] validations = { "Dummy", "AS400", "SQL", "NT", "LDAP", "MDS", "LDAPv2" };
	private static IPasswordValidation validation = null;
	private static int validationType = -1;

	public static MvxDirectoryShim getDirectory() {
		return directory;
	}

	/** Directory of a level; 0 is the top level (system) directory, the only one there is. */
	public static IMvxDirectory getDirectory(int level) {
		return directory;
	}

	/**
	 * Checks user and password; source is where the logon comes from
	 * (IPasswordValidation.SOURCE_*). False when the validation can not be loaded.
	 */
	public static boolean validatePassword(String user, String password, String source) {
		IPasswordValidation pv = getValidation();
		if (pv == null)
			return false;
		return pv.validatePassword(user, password, source);
	}

	private static synchronized IPasswordValidation getValidation() {
		int type = SysParms.getPSWVALID();
		if (validation != null && type == validationType)
			return validation;
		String name = "mvx.os.wm.PasswordValidation" + validations[type];
		try {
			IPasswordValidation pv = (IPasswordValidation) Class.forName(name).newInstance();
			pv.init(getValidationParameters());
			validation = pv;
			validationType = type;
			if (KQLOG.debF)
				KQLOG.D("Password validation " + name);
			return pv;
		} catch (Throwable t) {
			KQLOG.EX("Password validation " + name + " could not be started", t);
			return null;
		}
	}

	/** MOVEX parameters by key (String); the LDAPv2 settings as lists (String[]). */
	private static Map getValidationParameters() {
		HashMap map = new HashMap();
		MvxHashtable t = directory.getParameters();
		for (Enumeration en = t.keys(); en.hasMoreElements();) {
			Object key = en.nextElement();
			map.put(key, t.get(key));
		}
		String[] lists = { "dir.logon.ldapv2.queries", "dir.logon.ldapv2.bindusers", "dir.logon.ldapv2.bindpasswords" };
		for (int i = 0; i < lists.length; i++)
			map.put(lists[i], directory.getParameterListSilent(MvxDirectoryShim.MOVEX, lists[i], new String[0]));
		return map;
	}
}
