package mvx.os.wm;

import java.util.Enumeration;
import java.util.Hashtable;

import mvx.util.KQLOG;

/**
 * Directory parameters given on the command line: -Dkey:value, a comma written as '+'
 * (e.g. -Ddb.con.libraryList:MVXJDTA+MVXCDTA). They override the values of the
 * property files, see MvxDirectoryShim.
 */
public class MvxDirectoryCL {

	private static final Hashtable params = new Hashtable();

	/** Keeps "-Dkey:value" (or "/Dkey:value") as an override of key. */
	public static void parseArg(String arg) {
		String s = arg.replace('+', ',');
		if (s.length() >= 2 && (s.charAt(0) == '-' || s.charAt(0) == '/') && s.charAt(1) == 'D')
			s = s.substring(2);
		int ix = s.indexOf(':');
		if (ix <= 0) {
			KQLOG.E("Invalid directory parameter " + arg + ", use -D<parameter>:<value>");
			return;
		}
		String key = s.substring(0, ix).trim();
		String value = s.substring(ix + 1).trim();
		params.put(key, value);
		if (KQLOG.debF)
			KQLOG.D("Directory parameter " + key + "=" + (key.indexOf("password") >= 0 ? "***" : value));
	}

	/** The override of key, null when none was given. */
	static String get(String key) {
		return (String) params.get(key);
	}

	static Enumeration keys() {
		return params.keys();
	}
}
