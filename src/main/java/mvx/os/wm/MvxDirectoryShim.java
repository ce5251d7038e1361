package mvx.os.wm;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import mvx.util.KQLOG;
import mvx.util.MvxHashtable;

/**
 * The directory: parameters read from the class-path files mvx/res/<F>.properties
 * (F = MOVEX by default, DAL, ServerView, Stabilizer, Transaction), overridden by the
 * command line (MvxDirectoryCL). A key is its parts joined with dots (boot.supervisor.port).
 * A list is comma separated (a,b,c), or separated by ';' when its elements hold commas
 * (MainView,main;ShowLog,showlog); a single element with commas goes in double quotes.
 * The typed getters read the MOVEX file.
 */
public class MvxDirectoryShim implements IMvxDirectory {

	static final String MOVEX = "MOVEX";
	static final String[] FILES = { MOVEX, "DAL", "ServerView", "Stabilizer", "Transaction" };

	private final Hashtable files = new Hashtable(); // F -> Properties, loaded on first use
	private final Hashtable info = new Hashtable(); // set by setInfoParameter, shown only

	MvxDirectoryShim() {
	}

	// ---- sources ----

	private Properties getFile(String f) {
		if (f == null)
			f = MOVEX;
		synchronized (files) {
			Properties p = (Properties) files.get(f);
			if (p == null) {
				p = new Properties();
				String res = "mvx/res/" + f + ".properties";
				InputStream in = MvxDirectoryShim.class.getClassLoader().getResourceAsStream(res);
				if (in == null) {
					if (f.equals(MOVEX))
						KQLOG.E("Directory: " + res + " not found on the class path");
					else if (KQLOG.debF)
						KQLOG.D("Directory: " + res + " not found on the class path");
				} else {
					try {
						p.load(new InputStreamReader(in, "UTF-8"));
					} catch (Exception ex) {
						KQLOG.EX("Directory: can not read " + res, ex);
					} finally {
						try {
							in.close();
						} catch (Exception ex) {
						}
					}
				}
				files.put(f, p);
			}
			return p;
		}
	}

	/** Value of key in file f, the command line first; null when not set. */
	private String getValue(String f, String key) {
		String v = MvxDirectoryCL.get(key);
		if (v == null)
			v = getFile(f).getProperty(key);
		return v == null ? null : v.trim();
	}

	private static String join(String[] key) {
		if (key.length == 1)
			return key[0];
		StringBuffer sb = new StringBuffer(64);
		for (int i = 0; i < key.length; i++) {
			if (i > 0)
				sb.append('.');
			sb.append(key[i]);
		}
		return sb.toString();
	}

	/**
	 * Splits a list: by ';' when the value holds one, else by ','. Separators inside
	 * double quotes belong to the element.
	 */
	private static String[] split(String v) {
		if (v.length() == 0)
			return new String[0];
		char sep = ',';
		boolean quoted = false;
		for (int i = 0; i < v.length() && sep == ','; i++) {
			char c = v.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == ';' && !quoted)
				sep = ';';
		}
		Vector list = new Vector();
		StringBuffer sb = new StringBuffer(v.length());
		quoted = false;
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == sep && !quoted) {
				list.addElement(sb.toString().trim());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		list.addElement(sb.toString().trim());
		String[] s = new String[list.size()];
		list.copyInto(s);
		return s;
	}

	private static void notSet(String f, String key, Object value) {
		if (KQLOG.debF)
			KQLOG.D("Directory: " + (f == null ? MOVEX : f) + ":" + key + " not set, using " + value);
	}

	private String string(String f, String key, String value, boolean silent) {
		String v = getValue(f, key);
		if (v == null) {
			if (!silent)
				notSet(f, key, value);
			return value;
		}
		return v;
	}

	private int integer(String f, String key, int value, boolean silent) {
		String v = getValue(f, key);
		if (v == null || v.length() == 0) {
			if (!silent)
				notSet(f, key, Integer.toString(value));
			return value;
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException ex) {
			if (!silent)
				KQLOG.E("Directory: invalid number " + (f == null ? MOVEX : f) + ":" + key + "=" + v + ", using " + value);
			return value;
		}
	}

	private String[] list(String f, String key, String[] value, boolean silent) {
		String v = getValue(f, key);
		if (v == null) {
			if (!silent)
				notSet(f, key, value == null ? null : "list of " + value.length);
			return value;
		}
		return split(v);
	}

	// ---- IMvxDirectory ----

	public String[] getParameterList(String recF3, String[] key, String[] value) {
		return list(recF3, join(key), value, false);
	}

	public String[] getParameterList(String[] key, String[] value) {
		return list(MOVEX, join(key), value, false);
	}

	public String getParameterString(String recF3, String[] key, String value) {
		return string(recF3, join(key), value, false);
	}

	public String getParameterString(String[] key, String value) {
		return string(MOVEX, join(key), value, false);
	}

	public int getParameterInt(String recF3, String[] key, int value) {
		return integer(recF3, join(key), value, false);
	}

	public int getParameterInt(String[] key, int value) {
		return integer(MOVEX, join(key), value, false);
	}

	public String[] getParameterListSilent(String recF3, String[] key, String[] value) {
		return list(recF3, join(key), value, true);
	}

	public String[] getParameterListSilent(String[] key, String[] value) {
		return list(MOVEX, join(key), value, true);
	}

	public String getParameterStringSilent(String recF3, String[] key, String value) {
		return string(recF3, join(key), value, true);
	}

	public String getParameterStringSilent(String[] key, String value) {
		return string(MOVEX, join(key), value, true);
	}

	public int getParameterIntSilent(String recF3, String[] key, int value) {
		return integer(recF3, join(key), value, true);
	}

	public int getParameterIntSilent(String[] key, int value) {
		return integer(MOVEX, join(key), value, true);
	}

	/** The MOVEX parameters (command line included) and the info parameters. */
	public MvxHashtable getParameters() {
		MvxHashtable t = new MvxHashtable();
		Properties p = getFile(MOVEX);
		for (Enumeration en = p.propertyNames(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			t.put(key, getValue(MOVEX, key));
		}
		for (Enumeration en = MvxDirectoryCL.keys(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			t.put(key, MvxDirectoryCL.get(key));
		}
		for (Enumeration en = info.keys(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			t.put(key, info.get(key));
		}
		return t;
	}

	/** All parameters as "F:key" -> value, sorted (so grouped by file). */
	public Map getTypedParameters() {
		TreeMap m = new TreeMap();
		Vector names = new Vector();
		for (int i = 0; i < FILES.length; i++)
			names.addElement(FILES[i]);
		synchronized (files) {
			for (Enumeration en = files.keys(); en.hasMoreElements();) {
				Object f = en.nextElement();
				if (!names.contains(f))
					names.addElement(f);
			}
		}
		for (int i = 0; i < names.size(); i++) {
			String f = (String) names.elementAt(i);
			Properties p = getFile(f);
			for (Enumeration en = p.propertyNames(); en.hasMoreElements();) {
				String key = (String) en.nextElement();
				m.put(f + ":" + key, getValue(f, key));
			}
		}
		for (Enumeration en = MvxDirectoryCL.keys(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			boolean found = false;
			for (int i = 0; i < names.size() && !found; i++)
				found = m.containsKey(names.elementAt(i) + ":" + key);
			if (!found)
				m.put(MOVEX + ":" + key, MvxDirectoryCL.get(key));
		}
		for (Enumeration en = info.keys(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			m.put(MOVEX + ":" + key, info.get(key));
		}
		return m;
	}

	/** Files are read again on next use. */
	public void clearCache() {
		synchronized (files) {
			files.clear();
		}
	}

	/** Keeps a value to show with the parameters (versions, system flags). */
	public void setInfoParameter(String parameter, String value) {
		if (value == null)
			info.remove(parameter);
		else
			info.put(parameter, value);
	}

	// ---- String key forms ----

	public int getParameterIntSilent(String key, int value) {
		return integer(MOVEX, key, value, true);
	}

	public String getParameterStringSilent(String key, String value) {
		return string(MOVEX, key, value, true);
	}

	public String getParameterStringSilent(String recF3, String key, String value) {
		return string(recF3, key, value, true);
	}

	public String[] getParameterListSilent(String recF3, String key, String[] value) {
		return list(recF3, key, value, true);
	}

	public String getParameterString(String recF3, String key, String value) {
		return string(recF3, key, value, false);
	}

	public String[] getParameterList(String recF3, String key, String[] value) {
		return list(recF3, key, value, false);
	}

	// ---- typed getters (MOVEX file): missing is quiet, a bad value is logged ----

	private String str(String key, String value) {
		return string(MOVEX, key, value, true);
	}

	private int num(String key, int value) {
		String v = getValue(MOVEX, key);
		if (v == null || v.length() == 0)
			return value;
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException ex) {
			KQLOG.E("Directory: invalid number " + key + "=" + v + ", using " + value);
			return value;
		}
	}

	/** 1 or true is on, 0 or false is off. */
	private boolean bool(String key, boolean value) {
		String v = getValue(MOVEX, key);
		if (v == null || v.length() == 0)
			return value;
		if (v.equals("1") || v.equalsIgnoreCase("true"))
			return true;
		if (v.equals("0") || v.equalsIgnoreCase("false"))
			return false;
		KQLOG.E("Directory: invalid value " + key + "=" + v + " (1 or 0), using " + (value ? 1 : 0));
		return value;
	}

	private String[] list(String key) {
		return list(MOVEX, key, null, true);
	}

	/** Distinguished names as KeyRing looks them up: no blanks, lower case. */
	private Set certificates(String key) {
		HashSet set = new HashSet();
		String[] dn = list(key);
		for (int i = 0; dn != null && i < dn.length; i++) {
			String s = dn[i].replaceAll(" ", "").toLowerCase();
			if (s.length() > 0)
				set.add(s);
		}
		return set;
	}

	// supervisor and servers

	public String getSupervisorAddress() {
		return str("boot.supervisor.addr", "127.0.0.1");
	}

	public int getSupervisorPort() {
		return num("boot.supervisor.port", MvxSupervisor.DEFAULT_PORT);
	}

	public boolean getSupervisorBalanceLoad() {
		return bool("boot.supervisor.balanceload", false);
	}

	public boolean getSupervisorHandleLibrarylist() {
		return bool("boot.supervisor.handlelibrarylist", false);
	}

	public String[] getServerAddresses() {
		return list("boot.servers.addr");
	}

	public String[] getServerPorts() {
		return list("boot.servers.port");
	}

	/** Letters I,B,M,A,S,R,D,X,Y,Z,T per server; null runs every type. */
	public String[] getServerTypes() {
		return list("boot.servers.type");
	}

	/** Comma separated packages searched for programs (mvx.app.pgm is added last by the callers). */
	public String getServersLoadOrder() {
		return str("boot.servers.loadorder", "");
	}

	public int getServerMaxsubs(int value) {
		return num("boot.server.maxsubs", value);
	}

	/** Addresses allowed to talk to the work management; null runs unsecured. */
	public String[] getAllowedWMList() {
		return list("boot.wm.allowed");
	}

	public boolean getDebugEnabled() {
		return bool("boot.debug.enable", false);
	}

	public String getStartSubsScript() {
		return str("boot.subs.startscript", "startsubs.cmd");
	}

	public String getAppRootPath() {
		return str("boot.approot", "C:\\Movex_12");
	}

	public String getBinType() {
		return str("boot.bintype", "binopt");
	}

	/** Compared with "1243" by MvxServer. */
	public String getMovexVersion() {
		return str("boot.movex.version", "1246");
	}

	public String getEnvironmentName() {
		return str("boot.envname", "");
	}

	public String getMovexName() {
		return str("boot.movex.name", "Movex Java");
	}

	public String getProcessName() {
		return str("boot.process.name", null);
	}

	public int getSysEntryPingTimeout() {
		return num("boot.sysentry.pingtimeout", 10000);
	}

	public int getStarterAutoJobsLifetime() {
		return num("boot.starter.autojobs.lifetime", 0);
	}

	// subsystems

	public int getSubsBaseport(int value) {
		return num("boot.subs.baseport", value);
	}

	public int getSubsUserPort(int value) {
		return num("boot.subs.userport", value);
	}

	public int getSubsDebugPortOffset() {
		return num("boot.subs.debugport", 100);
	}

	public int getSubsMaxJobs(int value) {
		return num("boot.subs.maxjobs", value);
	}

	public int getSubsMaxlife(int value) {
		return num("boot.subs.maxlife", value);
	}

	public int getSubsMaxidle(int value) {
		return num("boot.subs.maxidle", value);
	}

	public int getSubsMaxlost(int value) {
		return num("boot.subs.maxlost", value);
	}

	public boolean getPooledMI() {
		return bool("boot.subs.pooledmi", true);
	}

	// class pool

	public int getPoolMinFree(int value) {
		return num("boot.pool.minfree", value);
	}

	/** In kb. */
	public int getPoolMaxHeap(int value) {
		return num("boot.pool.maxheap", value);
	}

	public int getPoolSweepFrequency(int value) {
		return num("boot.pool.sweepfrequency", value);
	}

	public int getPoolSweepCount(int value) {
		return num("boot.pool.sweepcount", value);
	}

	public boolean getPoolTrace() {
		return bool("boot.pool.trace", false);
	}

	// dispatchers and services

	public int getMeDispatcherPort() {
		return num("boot.medispatcher.port", 9973);
	}

	/** The MI dispatcher listens on boot.batchdispatcher.port. */
	public int getBatchDispatcherPort_MI() {
		return num("boot.batchdispatcher.port", 6800);
	}

	/** The batch dispatcher listens one above the MI dispatcher. */
	public int getBatchDispatcherPort() {
		return getBatchDispatcherPort_MI() + 1;
	}

	public int getBatchDispatcherPort_MI_Trusted() {
		return num("boot.batchdispatcher.trusted.port", getBatchDispatcherPort_MI() + 2);
	}

	public boolean getAPIProxy() {
		return bool("boot.api.proxy", true);
	}

	/** Entries "user,program,type" (type X, Y or Z). */
	public String[] getJobtypeRouting() {
		return list("boot.jobtype.routing");
	}

	public int getMWSFFeaturesPort() {
		return num("boot.MWSFFeatures.port", BCIDispatcher.DEFAULT_PORT);
	}

	public int getMWSFFeaturesDisconnecttime(int value) {
		return num("boot.MWSFFeatures.disconnecttime", value);
	}

	public int getMWSFFeaturesPoolMaxsize() {
		return num("boot.MWSFFeatures.pool.maxsize", 1);
	}

	public int getServerviewPort() {
		return num("boot.wm.html.port", 6666);
	}

	public boolean getServerviewRequireLogon() {
		return bool("boot.wm.html.requireLogon", false);
	}

	public int getKbdServerPort(int value) {
		return num("boot.kbdserver.port", value);
	}

	public int getMeProxyPort(int value) {
		return num("boot.me.proxy.port", value);
	}

	public int getMeProxyRange(int value) {
		return num("boot.me.proxy.range", value);
	}

	public String getLicenseServerAddress() {
		return str("boot.license.addr", "127.0.0.1");
	}

	public int getLicenseServerPort() {
		return num("boot.license.port", 0);
	}

	public String getLicenseServerKey() {
		return str("boot.license.key", "");
	}

	// system flags (see SysParms)

	public boolean getSysparamsCLSRU() {
		return bool("boot.sysparms.CLSRU", true);
	}

	public boolean getSysparamsTstamp() {
		return bool("boot.sysparms.TSTAMP", true);
	}

	public int getSysparamsLogout(int value) {
		return num("boot.sysparms.LOGOUT", value);
	}

	public int getSysparamsLogChg(int value) {
		return num("boot.sysparms.LOGCHG", value);
	}

	public int getSysparamsLogCom(int value) {
		return num("boot.sysparms.LOGCOM", value);
	}

	/** 0 all off, 1 all on, else the letters D, I, T, L that are on. */
	public String getSysparamsKQLOG() {
		String v = str("boot.sysparms.KQLOG", "1");
		return v.length() == 0 ? "1" : v;
	}

	public int getSysparamsBacklog(int value) {
		return num("boot.sysparms.BACKLOG", value);
	}

	public int getSysparamsGrace(int value) {
		return num("boot.sysparms.GRACE", value);
	}

	// socket authorization

	public int getAuthModeInternal() {
		return num("auth.mode.internal", 0);
	}

	public int getAuthModeAPI() {
		return num("auth.mode.api", 0);
	}

	public int getAuthModeMe() {
		return num("auth.mode.me", 0);
	}

	public int getAuthModeBci() {
		return num("auth.mode.bci", 0);
	}

	public int getAuthModeServerView() {
		return num("auth.mode.serverview", 0);
	}

	/** A class-path file under mvx/res. */
	public String getAuthKeystoreName() {
		return str("auth.keystore.name", "Fnd.jks");
	}

	public String getAuthKeystorePassword() {
		return str("auth.keystore.password", "");
	}

	public String getAuthCertificatePassword() {
		return str("auth.certificate.password", "");
	}

	public String getAuthDistinguishedName() {
		return str("auth.distinguishedname", "");
	}

	public Set getCertificatesInternal() {
		return certificates("auth.certificates.internal");
	}

	public Set getCertificatesMi() {
		return certificates("auth.certificates.mi");
	}

	public Set getCertificatesBci() {
		return certificates("auth.certificates.bci");
	}

	public Set getCertificatesMe() {
		return certificates("auth.certificates.me");
	}

	// runtime

	/** Directory for logs and dumps, ending with a separator ("" is the working directory); made when missing. */
	public String getLogPath() {
		String path = str("runtime.log.path", "");
		if (path.length() == 0)
			return path;
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs())
			KQLOG.E("Directory: can not create log path " + path);
		if (!path.endsWith("/") && !path.endsWith(File.separator))
			path += File.separatorChar;
		return path;
	}

	public char getCsvSeparatorChar() {
		String v = str("runtime.csv.separator", ";");
		return v.length() == 0 ? ';' : v.charAt(0);
	}

	public boolean getCounteragentRun() {
		return bool("runtime.counteragent.run", false);
	}

	/** Milliseconds between two snapshots. */
	public int getCounteragentDelay() {
		return num("runtime.counteragent.delay", 60000);
	}

	public String[] getPerfmonModules() {
		return list("runtime.perfmon.modules");
	}

	public boolean getPerfmonShowMDBTrans() {
		return bool("runtime.perfmon.showmdbtrans", false);
	}

	public boolean getPersistentCountersCountDb() {
		return bool("runtime.persistentcounters.countdb", false);
	}

	public boolean getPersistentCountersCountErrorMsg() {
		return bool("runtime.persistentcounters.counterrormsg", false);
	}

	public boolean getApiAuthorization() {
		return bool("runtime.api.authorization", false);
	}

	/** Seconds. */
	public int getApiTimeout(int value) {
		return num("runtime.api.timeout", value);
	}

	public boolean getBidi() {
		return bool("runtime.bidi", false);
	}

	/** EBCDIC or other. */
	public String getMeDspCharmode() {
		return str("runtime.me.dsp.charmode", "UNICODE");
	}

	/** Seconds. */
	public int getMeDspTimeout(int value) {
		return num("runtime.me.dsp.timeout", value);
	}

	public int getRamDbGo2DiskThreshold(int value) {
		return num("runtime.ramdb.go2disk.threshold", value);
	}

	public String getRamDbGo2DiskDirectory() {
		return str("runtime.ramdb.go2disk.directory", null);
	}

	public String getStreamFileDirectory() {
		return str("runtime.mvxout.streamfiledirectory", ".");
	}

	public String getMvxOutStreamServeCodepage(String value) {
		return str("runtime.mvxout.streamservecodepage", value);
	}

	public int getMvxOutConnectAndResponseTimeOutSeconds(int value) {
		return num("runtime.mvxout.connectandresponsetimeout", value);
	}

	/** YMD, DMY or MDY. */
	public String getMvxOutDateFormat(String value) {
		return str("runtime.mvxout.dateformat", value);
	}

	public boolean getMvxOutShowTime() {
		return bool("runtime.mvxout.showtime", true);
	}

	public boolean getMvxOutStreamAllVars() {
		return bool("runtime.mvxout.streamallvars", false);
	}

	/** Movex Explorer view path, comma separated. */
	public String getMexViewPath() {
		return str("mvx.os.movexExplorer.MEProgramRunner.viewPath", "");
	}

	// database

	/** UDB400, UDBMS, ORACLE or SQLSERVER. */
	public String getDbType() {
		return str("db.con.dbtype", "UDB400");
	}

	/** SQL, HYBRID or RLAAS400. */
	public String getDbStrategy() {
		return str("db.con.strategy", "SQL");
	}

	/** Comma separated schemas. */
	public String getDbLibraryList() {
		return str("db.con.libraryList", "");
	}

	/** -1 turns the library list search off. */
	public int getDbLibrarylistStrategy() {
		return num("db.con.libraryList.strategy", 0);
	}

	public String getDbSchemaSeparator() {
		return str("db.con.schemaseparator", ".");
	}

	/** Comma separated tables kept in the cache. */
	public String getDbCache() {
		return str("db.con.cache", "");
	}

	public String getDbConUser() {
		return str("db.con.user", "");
	}

	public String getDbConPassword() {
		return str("db.con.password", "");
	}

	public String getDbMetadataDriverName() {
		return str("db.con.metadatadrivername", "");
	}

	public String getDbUrl() {
		return str("db.con.url", "");
	}

	public int getDbTableBytesPerChar() {
		return num("boot.db.createtable.bytesPerChar", 1);
	}

	/** Host of the AS/400 (record level access). */
	public String getDbAddress() {
		return str("db.address", null);
	}

	public int getDbRLAFilePool() {
		return num("db.rla.filepool", 10);
	}

	public String getDbRLADatabaseEncoding() {
		return str("db.rla.databaseencoding", "UNICODE");
	}
}
