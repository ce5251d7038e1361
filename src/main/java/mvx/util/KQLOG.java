package mvx.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import mvx.os.MvxJob;
import mvx.os.MvxThread;
import mvx.os.wm.GenericSubs;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxSubs;
import mvx.os.wm.SysParms;

/**
 * The central logger. Streams: D debug, L system log, E error, W warning, I information,
 * T timing trace (DT), C component log (comF bits), concepts, dynamic traces.
 * Output goes to screen or file as SysParms LOGOUT says (0 nothing, 1 screen, 2 file,
 * 3 file changed every LOGCHG minutes), with a time stamp when TSTAMP is on, and to the
 * back log ring (BACKLOG lines) used by dump logs and the web/keyboard monitors.
 * Filters narrow D, L, I, T, C and concept output to some threads, users or job statuses.
 * Local logs are per-job files in the log path (fine trace, concept log, trace, dynatrace).
 */
public class KQLOG {

	public static boolean debF = false;
	public static boolean logF = true;
	public static boolean infF = true;
	public static boolean warF = true;
	public static boolean trcF = false;
	public static boolean backF = false;
	public static boolean dbdebugF = false;
	/** component log bits: 2 work mgmt, 4 status, 8/16/32 db, 64 licence, 128 MWSF, 256 DSP, 512 logon, 1024 search */
	public static int comF = 0;

	private static boolean bStopD = false;
	private static boolean bTstamp = true;
	private static int logOut = 1;
	private static int logChg = 1440;
	private static BackLog backLog = null;

	private static final Object lock = new Object();
	private static PrintWriter logFile = null;
	private static String logFileBase = null; // e.g. /logs/MVXAPP-MvxSupervisor-6000
	private static long logFileStart = 0;

	private static final Hashtable concepts = new Hashtable();
	private static final Vector filters = new Vector();
	private static int lastFilterId = 0;

	private static final SimpleDateFormat tsFormat = new SimpleDateFormat("yyMMdd HHmmss.SSS");
	private static final SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

	private static final String LOCAL = "KQLOG.";

	/** Back log ring: pos is the next slot to write; slots not yet used hold null. */
	public static class BackLog {
		public int pos = 0;
		public String[] log;
		public long[] time;
		public int[] tid;
		public String[] logPref;

		BackLog(int size) {
			log = new String[size];
			time = new long[size];
			tid = new int[size];
			logPref = new String[size];
		}

		synchronized void add(long t, int id, String pref, String msg) {
			time[pos] = t;
			tid[pos] = id;
			logPref[pos] = pref;
			log[pos] = msg;
			pos = (pos + 1) % log.length;
		}
	}

	/** A log filter; null fields (and tidActive false) match anything. */
	public static class KQFilter {
		public int filterId;
		public boolean tidActive;
		public int tid;
		public String statusType;
		public String statusOp;
		public String user;

		boolean matches(int curTid, String curUser, String curType, String curOp) {
			if (tidActive && tid != curTid)
				return false;
			if (user != null && (curUser == null || !user.equalsIgnoreCase(curUser.trim())))
				return false;
			if (statusType != null && (curType == null || !statusType.equalsIgnoreCase(curType.trim())))
				return false;
			if (statusOp != null && (curOp == null || !curOp.startsWith(statusOp)))
				return false;
			return true;
		}
	}

	/** A per-job log file; toString gives the file name (shown among the job properties). */
	private static class LocalLog {
		String fileName;
		PrintWriter out;
		boolean raw;

		public String toString() {
			return fileName;
		}
	}

	// ---- settings ----

	/** (Re)reads the settings from SysParms and opens the log file when output goes to file. */
	public static void load() {
		debF = SysParms.getKQLOG() && !bStopD;
		infF = SysParms.getKQLOGI() && !bStopD;
		trcF = SysParms.getKQLOGT() && !bStopD;
		logF = SysParms.getKQLOGL() && !bStopD;
		setComLevel(SysParms.getLOGCOM());
		bTstamp = SysParms.getTSTAMP();
		logChg = SysParms.getLOGCHG();
		int lines = SysParms.getBACKLOG();
		if (lines <= 0) {
			backF = false;
		} else {
			if (backLog == null || backLog.log.length != lines)
				backLog = new BackLog(lines);
			backF = true;
		}
		String base = null;
		if (logFileBase == null && SysParms.getLOGOUT() >= 2)
			base = logPath() + fileBaseName();
		synchronized (lock) {
			if (base != null)
				logFileBase = base;
			logOut = SysParms.getLOGOUT();
			if (logOut < 2)
				closeFile();
			else if (logFile == null)
				openFile();
		}
	}

	/** Turns the D, I, T and L streams off for good ("nolog"). */
	public static void stopD() {
		bStopD = true;
		debF = false;
		infF = false;
		trcF = false;
		logF = false;
	}

	/** Pre-startup check: the log path must be a writable directory. */
	public static boolean checkParameters() {
		String path = logPath();
		File dir = new File(path);
		if (!dir.isDirectory() || !dir.canWrite()) {
			E("Log path " + path + " is not a writable directory");
			return false;
		}
		return true;
	}

	/** Bits D1 L2 E4 W8 I16; errors are always on. */
	public static int getLogLevel() {
		return (debF ? 1 : 0) | (logF ? 2 : 0) | 4 | (warF ? 8 : 0) | (infF ? 16 : 0);
	}

	public static void setLogLevel(int level) {
		debF = (level & 1) != 0;
		logF = (level & 2) != 0;
		warF = (level & 8) != 0;
		infF = (level & 16) != 0;
	}

	public static int getComLevel() {
		return comF;
	}

	public static void setComLevel(int level) {
		comF = level;
		dbdebugF = (level & 0x38) != 0;
	}

	// ---- streams ----

	public static void D(String s) {
		if (debF)
			log(" D: ", s, true);
	}

	/** Debug timing: the message followed by the current time. */
	public static void DT(String s) {
		if (trcF)
			log(" T: ", s + timeLog(System.currentTimeMillis()), true);
	}

	public static void L(String s) {
		if (logF)
			log(" L: ", s, true);
	}

	public static void I(String s) {
		if (infF)
			log(" I: ", s, true);
	}

	public static void W(String s) {
		if (warF)
			log(" W: ", s, false);
	}

	public static void E(String s) {
		log(" E: ", s, false);
	}

	public static void EX(Throwable t) {
		E(stackToString(t));
	}

	public static void EX(String s, Throwable t) {
		E(s + "\n" + stackToString(t));
	}

	public static void WX(Throwable t) {
		W(stackToString(t));
	}

	public static void WX(String s, Throwable t) {
		W(s + "\n" + stackToString(t));
	}

	/** True when component log bits in level are on and the filters let this thread through. */
	public static boolean isLoggingC(int level) {
		return (comF & level) != 0 && passFilters();
	}

	public static void C(int level, String s) {
		if (isLoggingC(level))
			log(" C" + level + ": ", s, false);
	}

	/** Component log for callers that tested isLoggingC themselves. */
	public static void C(String s) {
		log(" C: ", s, false);
	}

	public static void CX(int level, String s, Throwable t) {
		if (isLoggingC(level))
			log(" C" + level + ": ", s + "\n" + stackToString(t), false);
	}

	public static void CX(int level, Throwable t) {
		if (isLoggingC(level))
			log(" C" + level + ": ", stackToString(t), false);
	}

	/** Output of a dynamic trace: to the job's DYNATRACE log when started, else to the log. */
	public static void dynaTrace(String s) {
		Thread t = Thread.currentThread();
		if (t instanceof MvxJob && localLog("DYNATRACE", (MvxJob)t) != null)
			logLocal("DYNATRACE", s, (MvxJob)t);
		else
			log(" TRACE: ", s, false);
	}

	// ---- concepts ----

	/** Enabled globally, or a concept log runs for the current job. Unknown names are registered as off. */
	public static boolean isConceptEnabled(String concept) {
		Boolean on = (Boolean)concepts.get(concept);
		if (on == null)
			concepts.put(concept, on = Boolean.FALSE);
		if (on.booleanValue())
			return true;
		Thread t = Thread.currentThread();
		return t instanceof MvxJob && localLog("CONCEPTLOG-" + concept, (MvxJob)t) != null;
	}

	public static void enableConcept(String concept, boolean on) {
		concepts.put(concept, Boolean.valueOf(on));
	}

	/** Sorted names of the concepts that are on (or off). */
	public static ArrayList getConcepts(boolean enabled) {
		ArrayList list = new ArrayList();
		synchronized (concepts) {
			for (Enumeration en = concepts.keys(); en.hasMoreElements();) {
				String name = (String)en.nextElement();
				if (((Boolean)concepts.get(name)).booleanValue() == enabled)
					list.add(name);
			}
		}
		Collections.sort(list);
		return list;
	}

	public static void concept(String concept, String s) {
		if (Boolean.TRUE.equals(concepts.get(concept)))
			log(" A: ", concept + ": " + s, true);
		Thread t = Thread.currentThread();
		if (t instanceof MvxJob)
			logLocal("CONCEPTLOG-" + concept, s, (MvxJob)t);
	}

	// ---- filters ----

	public static void addFilter(boolean tidActive, int tid, String statusType, String statusOp, String user) {
		KQFilter f = new KQFilter();
		f.tidActive = tidActive;
		f.tid = tid;
		f.statusType = emptyToNull(statusType);
		f.statusOp = emptyToNull(statusOp);
		f.user = emptyToNull(user);
		synchronized (filters) {
			f.filterId = ++lastFilterId;
			filters.addElement(f);
		}
	}

	public static void removeFilter(int filterId) {
		synchronized (filters) {
			for (int i = 0; i < filters.size(); i++) {
				if (((KQFilter)filters.elementAt(i)).filterId == filterId) {
					filters.removeElementAt(i);
					return;
				}
			}
		}
	}

	public static Vector getFilters() {
		return (Vector)filters.clone();
	}

	private static String emptyToNull(String s) {
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	/** No filters, or the current thread conforms to at least one. */
	private static boolean passFilters() {
		if (filters.isEmpty())
			return true;
		Thread t = Thread.currentThread();
		int tid = MvxThread.getThreadId(t);
		String user = t instanceof MvxThread ? ((MvxThread)t).getUid() : null;
		String type = null;
		String op = null;
		if (t instanceof MvxJob) {
			type = ((MvxJob)t).getJobStatusType();
			op = ((MvxJob)t).getStatus();
		}
		Vector v = getFilters();
		for (int i = 0; i < v.size(); i++) {
			if (((KQFilter)v.elementAt(i)).matches(tid, user, type, op))
				return true;
		}
		return false;
	}

	// ---- back log ----

	/** The back log, null when backlogging is off. */
	public static BackLog getBackLog() {
		return backF ? backLog : null;
	}

	public static String timeLog(long time) {
		synchronized (tsFormat) {
			return tsFormat.format(new Date(time));
		}
	}

	// ---- output ----

	private static void log(String pref, String s, boolean filtered) {
		long now = System.currentTimeMillis();
		int tid = MvxThread.getThreadId(Thread.currentThread());
		BackLog bl = backLog;
		if (backF && bl != null)
			bl.add(now, tid, pref, s);
		if (filtered && !passFilters())
			return;
		String line = (bTstamp ? timeLog(now) + " " : "") + tid + pref + s;
		synchronized (lock) {
			if (logOut == 3 && logFile != null && logChg > 0 && now - logFileStart >= logChg * 60000L) {
				closeFile();
				openFile();
			}
			if (logOut >= 2 && logFile != null)
				logFile.println(line);
			else if (logOut >= 1)
				System.out.println(line);
		}
	}

	/** Opens logFileBase-yyyyMMdd-HHmmss.log; on failure output falls back to the screen. Caller holds lock. */
	private static void openFile() {
		if (logFileBase == null)
			return;
		logFileStart = System.currentTimeMillis();
		String name;
		synchronized (fileFormat) {
			name = logFileBase + "-" + fileFormat.format(new Date(logFileStart)) + ".log";
		}
		try {
			logFile = new PrintWriter(new BufferedWriter(new FileWriter(name, true)), true);
		} catch (IOException ex) {
			logFile = null;
			System.out.println("KQLOG: cannot open log file " + name + ": " + ex);
		}
	}

	private static void closeFile() {
		if (logFile != null)
			logFile.close();
		logFile = null;
	}

	/** MVXSUB-<service>-<port> for a subsystem, else MVXAPP-<service>-<port>, from the VM thread calling load(). */
	private static String fileBaseName() {
		Thread t = Thread.currentThread();
		int port = 0;
		if (t instanceof GenericVM)
			port = ((GenericVM)t).getPort();
		String type = (t instanceof GenericSubs || t instanceof MvxSubs) ? "MVXSUB" : "MVXAPP";
		String cls = t.getClass().getName();
		return type + "-" + fileSafe(cls.substring(cls.lastIndexOf('.') + 1)) + "-" + port;
	}

	/** Keeps letters, digits, '.', '-' and '_' for use in a file name. */
	private static String fileSafe(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_')
				sb.append(c);
		}
		return sb.toString();
	}

	private static String logPath() {
		String path = MvxDirectoryProvider.getDirectory().getLogPath();
		if (path.length() > 0 && !path.endsWith("/") && !path.endsWith(File.separator))
			path += File.separatorChar;
		return path;
	}

	// ---- local (per job) logs ----

	public static String startLocalLog(String name, MvxJob job) {
		return startLocalLog(name, "txt", false, job);
	}

	/**
	 * Starts the job's local log name, file <name>-<user>-<tid>-yyyyMMdd-HHmmss.<ext> in the log path.
	 * A raw log gets the lines as they are, else each line starts with a time stamp.
	 * Returns the file name (the running one if already started), null on failure.
	 */
	public static String startLocalLog(String name, String ext, boolean raw, MvxJob job) {
		LocalLog ll = localLog(name, job);
		if (ll != null)
			return ll.fileName;
		String path = logPath();
		ll = new LocalLog();
		synchronized (fileFormat) {
			ll.fileName = path + fileSafe(name) + "-" + fileSafe(job.getUid()) + "-" + job.getThreadId()
				+ "-" + fileFormat.format(new Date()) + "." + ext;
		}
		ll.raw = raw;
		try {
			ll.out = new PrintWriter(new BufferedWriter(new FileWriter(ll.fileName, true)));
		} catch (IOException ex) {
			E("Failed to start local log " + ll.fileName + ": " + ex);
			return null;
		}
		job.setProperty(LOCAL + name, ll);
		return ll.fileName;
	}

	/** Writes to the current job's local log name, if started. */
	public static void logLocal(String name, String s) {
		Thread t = Thread.currentThread();
		if (t instanceof MvxJob)
			logLocal(name, s, (MvxJob)t);
	}

	public static void logLocal(String name, String s, MvxJob job) {
		LocalLog ll = localLog(name, job);
		if (ll == null)
			return;
		synchronized (ll) {
			if (ll.out != null)
				ll.out.println(ll.raw ? s : timeLog(System.currentTimeMillis()) + " " + s);
		}
	}

	/** Closes the job's local log name; returns its file name, null if none was running. */
	public static String stopLocalLog(String name, MvxJob job) {
		LocalLog ll = localLog(name, job);
		if (ll == null)
			return null;
		job.setProperty(LOCAL + name, null);
		synchronized (ll) {
			ll.out.close();
			ll.out = null;
		}
		return ll.fileName;
	}

	private static LocalLog localLog(String name, MvxJob job) {
		Object o = job == null ? null : job.getProperty(LOCAL + name);
		return o instanceof LocalLog ? (LocalLog)o : null;
	}

	// ---- helpers ----

	/** Hex of the bytes, 32 bytes a line. */
	public static String toHex(byte[] b) {
		if (b == null)
			return "null";
		StringBuffer sb = new StringBuffer(b.length * 2 + b.length / 32);
		for (int i = 0; i < b.length; i++) {
			if (i > 0 && i % 32 == 0)
				sb.append('\n');
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}

	/** The caller's stack. */
	public static String stackToString() {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		StringBuffer sb = new StringBuffer();
		for (int i = 2; i < st.length; i++) // skip getStackTrace and this method
			sb.append("\n\tat ").append(st[i]);
		return sb.toString();
	}

	public static String stackToString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		String s = sw.toString();
		while (s.endsWith("\n") || s.endsWith("\r"))
			s = s.substring(0, s.length() - 1);
		return s;
	}
}
