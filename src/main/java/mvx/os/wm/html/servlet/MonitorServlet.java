/*
 * Serves an XML status report over HTTP. After an authorization check, doPost streams one root
 * document through an XMLOutputter: it first echoes the request parameters, then adds a category
 * element for each requested section (jobs, services, JVMs, news, counters, status). The sections
 * read a supervisor and its servers and subsystems through ASupervisor, AServer and ASubs handles,
 * each checked, read and released, and some sections probe dispatcher ports directly over sockets.
 * doPost stores the request's start time, the parsed from/to window and the XML writer in instance
 * fields before any section helper reads them, so addParameters has to run before addNews.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mvx.os.MvxSocket;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.Warning;
import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.api.AJob;
import mvx.os.wm.api.AServer;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.os.wm.api.ATransactionServer;

import org.znerd.xmlenc.LineBreak;
import org.znerd.xmlenc.XMLOutputter;

public class MonitorServlet extends HttpServlet {

    /**
     * Attribute names written verbatim into the response. Renaming a value changes the XML format
     * that clients receive.
     */
    private static final String ATTR_VERSION = "version";

    private static final String ATTR_ACTIVE_JOB_COUNT = "activeJobCount";

    private static final String ATTR_ACTIVITY_LEVEL = "activityLevel";

    private static final String ATTR_ADDRESS = "address";

    private static final String ATTR_ADDRESS_PORT = "addressPort";

    private static final String ATTR_COUNT = "count";

    private static final String ATTR_CPU_USAGE = "cpuUsage";

    private static final String ATTR_DATE = "date";

    private static final String ATTR_DESCRIPTION = "description";

    private static final String ATTR_FIRST_SEEN = "firstSeen";

    private static final String ATTR_HEAP_SIZE_K_B = "heapSizeKB";

    private static final String ATTR_JOB_QUEUE_LENGTH = "jobQueueLength";

    private static final String ATTR_LAST_SEEN = "lastSeen";

    private static final String ATTR_MACHINE_CPU_USAGE = "machineCpuUsage";

    private static final String ATTR_MESSAGE = "message";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_OWNER = "owner";

    private static final String ATTR_PID = "pid";

    private static final String ATTR_PID_STRING = "pidString";

    private static final String ATTR_PORT_STATUS = "port-status";

    private static final String ATTR_PROCESS_CPU_USAGE = "processCpuUsage";

    private static final String ATTR_SEVERITY = "severity";

    private static final String ATTR_START_TIME = "startTime";

    private static final String ATTR_SUPERVISOR_STATUS = "supervisorStatus";

    private static final String ATTR_SYSTEM_C_P_U = "systemCPU";

    private static final String ATTR_THREAD_ID = "threadId";

    private static final String ATTR_THREAD_STATUS = "thread-status";

    private static final String ATTR_THREADS = "threads";

    private static final String ATTR_TIME = "time";

    private static final String ATTR_TIMESTAMP = "timestamp";

    private static final String ATTR_TYPE = "type";

    private static final String ATTR_VALUE = "value";

    private static final String ATTR_VMNAME = "vmName";

    /**
     * Section names, matched against the values of the "category" request parameter and also
     * written as each section's name attribute.
     */
    private static final String CATEGORY_ALLJOBS = "alljobs";

    private static final String CATEGORY_AUTOJOBS = "autojobs";

    private static final String CATEGORY_BATCHJOBS = "batchjobs";

    private static final String CATEGORY_COUNTERS = "counters";

    private static final String CATEGORY_INTERACTIVEJOBS = "interactivejobs";

    private static final String CATEGORY_JVMS = "jvms";

    private static final String CATEGORY_MIJOBS = "mijobs";

    private static final String CATEGORY_NEWS = "news";

    private static final String CATEGORY_SERVICES = "services";

    private static final String CATEGORY_STATUS = "status";

    /**
     * Request parameters holding the news window bounds, parsed by getDate.
     */
    private static final String PARAM_FROM = "from";

    private static final String PARAM_TO = "to";

    /**
     * Element names of the response document; "category" is also the request parameter that
     * selects sections.
     */
    private static final String TAG_CATEGORY = "category";

    private static final String TAG_COUNTER = "counter";

    private static final String TAG_FROM_PARSED = "from_parsed";

    private static final String TAG_JOB = "job";

    private static final String TAG_JVM = "jvm";

    private static final String TAG_M3MONITORS = "M3Monitors";

    private static final String TAG_PARAM = "param";

    private static final String TAG_PARAMETERS = "parameters";

    private static final String TAG_SERVICE = "service";

    private static final String TAG_SUBSYSTEM = "subsystem";

    private static final String TAG_TO_PARSED = "to_parsed";

    private static final String TAG_VALUES = "values";

    private static final String outputEncoding = "UTF-8";

 	/**
 	 * Default upper bound of the news window when "to" is absent or cannot be parsed, so no
 	 * warning is cut off at the top end.
 	 */
 	private static final long DATE_END_OF_THE_UNIVERSE = 253402297199000L;

    /**
     * Output formatter for date-only text; like every SimpleDateFormat here it uses the JVM's
     * default time zone and locale.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Parsers for inputs of 6 and 8 date digits (two- and four-digit year); outputDateFromYMD
     * tries the 8-digit one first.
     */
    private final SimpleDateFormat dateParser6 = new SimpleDateFormat("yyMMdd");

    private final SimpleDateFormat dateParser8 = new SimpleDateFormat("yyyyMMdd");

    /**
     * ISO-style local date-time used for every timestamp, startTime, firstSeen and lastSeen
     * attribute.
     */
    private final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Parses full 14-digit values and the padded 6- and 8-digit forms that getDate builds.
     */
    private final SimpleDateFormat dateTimeParser14 = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Date-time patterns with a zone suffix, tried by outputDateTimeFromYMD in
     * 8-digit-then-6-digit order.
     */
    private final SimpleDateFormat dateTimeParser6 = new SimpleDateFormat("yyMMdd'T'HHmmZ");

    private final SimpleDateFormat dateTimeParser8 = new SimpleDateFormat("yyyyMMdd'T'HHmmZ");

    static private final DecimalFormatSymbols syms = new DecimalFormatSymbols(Locale.ENGLISH);
	
    /**
     * Indexed by number of fraction digits, 0 through 6. The '#' patterns drop trailing zeros, so
     * 2.50 with two decimals prints "2.5". English symbols keep '.' as the decimal separator
     * whatever the server locale.
     */
    private final DecimalFormat[] decimalFormats = { new DecimalFormat("#", syms), new DecimalFormat("#.#", syms), new DecimalFormat("#.##", syms), new DecimalFormat("#.###", syms), new DecimalFormat("#.####", syms),
            new DecimalFormat("#.#####", syms), new DecimalFormat("#.######", syms) };

    /**
     * Formats the time part of the parsed from/to echo as HHmmss.
     */
    private final SimpleDateFormat timeParser6 = new SimpleDateFormat("HHmmss");

    /**
     * Default zone ID read once at class load and appended to date/time strings before they are
     * parsed with the zone patterns.
     */
    static private final String timeZone = TimeZone.getDefault().getID();

    /**
     * Configuration directory looked up once per class. The PN_ key paths below are read from it,
     * each lookup with its own default.
     */
    static private final IMvxDirectory mdir = MvxDirectoryProvider.getDirectory();

    /**
     * checkMEXPort returns these same values: 1 and 2 mean the connection itself failed, 3 a
     * matching handshake reply, 4 to 6 a connection that opened but whose handshake did not match
     * or failed.
     */
    private static final int MEX_CONNECT_TIMEOUT = 1;

    private static final int MEX_CONNECT_ERROR = 2;

    private static final int MEX_SERVER_SANE = 3;

    private static final int MEX_SERVER_INSANE = 4;

    private static final int MEX_SERVER_TIMEOUT = 5;

    private static final int MEX_SERVER_ERROR = 6;
    
    /**
     * Key paths into the configuration directory. The supervisor address is shared by every socket
     * probe.
     */
    public static final String PN_SUPERVISOR_ADDR[] = { "boot", "supervisor", "addr" };
    
    public static final String PN_MEDISPATCHER_PORT[] = { "boot", "medispatcher", "port" };
    
    public static final String PN_BATCH_DISPATCHER_PORT[] = { "boot", "batchdispatcher", "port" };
    
    public static final String PN_MWSFFEATURES_PORT[] = { "boot", "MWSFFeatures", "port" };

    /**
     * Per-request state: addParameters sets fromDate and toDate, and addNews reads them later in
     * the same request.
     */
    private Date fromDate;
    
    /**
     * Captured once per request so that every timestamp attribute in one response shows the same
     * instant.
     */
    private Date nowDate;
    
    private Date toDate;

    /**
     * Writer for the current response, replaced by doPost on each request; every tag, attribute
     * and text helper writes through it.
     */
    XMLOutputter output;

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
    

    /**
     * GET is handled exactly like POST, so parameters may come from the query string or a form
     * body.
     */
    protected void doGet(HttpServletRequest arg0, HttpServletResponse arg1) throws ServletException, IOException {
        doPost(arg0, arg1);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Authorization comes before any header or body is written. On rejection this method
        // writes nothing further.
        if (!APIServlet.checkAuthorization(req, res))
            return;
        // Taken before any section runs, and also the day that getDate uses for 6-digit time
        // inputs.
        nowDate = new Date();

        // Headers and encoding are set before initXML opens the output stream, because header
        // changes after the body starts have no effect.
        res.setContentType("text/xml");
        res.setHeader("Content-Transfer-Encoding", outputEncoding);
        res.setCharacterEncoding(outputEncoding);
        res.setHeader("Cache-Control", "no-cache");
        output = initXML(res.getOutputStream());
        // The root element stays open until endDocument, so every section nests inside it.
        startDocument(TAG_M3MONITORS);
        attribute(ATTR_VERSION, "1.0");
        // Must precede the sections: it fills fromDate and toDate, which addNews filters on.
        addParameters(req);

        // Records whether any single job type was included; if so, alljobs is skipped so jobs are
        // not listed twice. With no category parameter all four types are included and alljobs
        // never appears; it appears only when requested without any specific type.
        boolean specType = false;

        if (includeCategory(CATEGORY_AUTOJOBS, req)) {
            addJobs(CATEGORY_AUTOJOBS);
            specType = true;
        }
        if (includeCategory(CATEGORY_BATCHJOBS, req)) {
            addJobs(CATEGORY_BATCHJOBS);
            specType = true;
        }
        if (includeCategory(CATEGORY_INTERACTIVEJOBS, req)) {
            addJobs(CATEGORY_INTERACTIVEJOBS);
            specType = true;
        }
        if (includeCategory(CATEGORY_MIJOBS, req)) {
            addJobs(CATEGORY_MIJOBS);
            specType = true;
        }
        if (!specType) {
            if (includeCategory(CATEGORY_ALLJOBS, req))
                addJobs(CATEGORY_ALLJOBS);
        }
        // The remaining sections are independent of each other and are written in this fixed order
        // when included.
        if (includeCategory(CATEGORY_SERVICES, req))
            addServices();
        if (includeCategory(CATEGORY_JVMS, req))
            addJVMs();
        if (includeCategory(CATEGORY_NEWS, req))
            addNews(req);
        if (includeCategory(CATEGORY_COUNTERS, req))
            addCounters();
        if (includeCategory(CATEGORY_STATUS, req))
            addStatus();
        // Ends the root element and the document, then both flushes push the buffered XML to the
        // client.
        endDocument();
        res.getOutputStream().flush();
        res.flushBuffer();
    }

    /**
     * Joins strings with a separator placed only between items: the first append writes the bare
     * string, and each later one is prefixed by the separator.
     */
    private static class FirstAppender {
        private char separator;

        private StringBuilder sb;

        private boolean first = true;

        FirstAppender(char separator, StringBuilder sb) {
            this.separator = separator;
            this.sb = sb;
        }

        void append(String s) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(s);
        }
    }

    /**
     * Turns the flag bits into a '|'-joined list in fixed bit order (8, 2, 1, 4, then 16 upward).
     * For example, flags 10 (8|2) give "autojobs|batchjobs", and 0 gives an empty string. Bits
     * above 1024 are ignored.
     */
    private static String getTypeString(int flags) {
        StringBuilder sb = new StringBuilder();
        FirstAppender fa = new FirstAppender('|', sb);
        if ((flags & 8) != 0)
            fa.append(CATEGORY_AUTOJOBS);
        if ((flags & 2) != 0)
            fa.append(CATEGORY_BATCHJOBS);
        if ((flags & 1) != 0)
            fa.append(CATEGORY_INTERACTIVEJOBS);
        if ((flags & 4) != 0)
            fa.append(CATEGORY_MIJOBS);
        if ((flags & 16) != 0)
            fa.append("sql");
        if ((flags & 32) != 0)
            fa.append("rla");
        if ((flags & 64) != 0)
            fa.append("debug");
        if ((flags & 128) != 0)
            fa.append("x");
        if ((flags & 256) != 0)
            fa.append("y");
        if ((flags & 512) != 0)
            fa.append("z");
        if ((flags & 1024) != 0)
            fa.append("trace");
        return sb.toString();
    }

    /**
     * Maps status codes 0 to 10 to names. Any other value, negatives included, yields "unknown".
     */
    private static String getStatusString(int status) {
        switch (status) {
            case 0:
                return "normal";
            case 1:
                return "suspended";
            case 2:
                return "shutdown";
            case 3:
                return "condemned";
            case 4:
                return "idle";
            case 5:
                return "lost";
            case 6:
                return "critical";
            case 7:
                return "locked";
            case 8:
                return "override";
            case 9:
                return "stale";
            case 10:
                return "typelocked";
        }
        return "unknown";
    }

    /**
     * Writes one subsystem element per subsystem of every server, each holding a counter element
     * per name/value pair. Walks supervisor, then servers, then subsystems, calling check on each
     * handle before reading it and releasing inner handles before outer ones. An IOException from
     * getASuper or a check is not caught here and propagates out of doPost.
     */
    private void addCounters() throws IOException {
        startTag(TAG_CATEGORY);
        attribute(ATTR_NAME, CATEGORY_COUNTERS);
        attribute(ATTR_DESCRIPTION, "Collection of counter values for all subsystems");
        attribute(ATTR_TIMESTAMP, dateTimeFormatter.format(nowDate));
        ASupervisor aSuper = getASuper();
        aSuper.check();
        if (aSuper.isUp()) {
            Enumeration enServers = aSuper.listServers();
            while (enServers.hasMoreElements()) {
                AServer aServer = (AServer)enServers.nextElement();
                aServer.check();
                Enumeration enSubs = aServer.listSubsystems();
                while (enSubs.hasMoreElements()) {
                    ASubs aSubs = (ASubs)enSubs.nextElement();
                    aSubs.check();
                    // The address:port pair is the only identification each subsystem gets in the
                    // output.
                    String addr = aSubs.getAddr() + ":" + aSubs.getPort();
                    startTag(TAG_SUBSYSTEM);
                    attribute(ATTR_ADDRESS_PORT, addr);
                    Enumeration en = aSubs.listCounters();
                    while (en.hasMoreElements()) {
                        AGenericVM.Counter counter = (AGenericVM.Counter)en.nextElement();
                        startTag(TAG_COUNTER);
                        attribute(ATTR_NAME, counter.name);
                        // Counter values are longs written as plain decimal text.
                        attribute(ATTR_VALUE, Long.toString(counter.value));
                        endTag();
                    }
                    endTag();
                    release(aSubs);
                }
                release(aServer);
            }
            release(aSuper);
        }
        endTag();
    }

    /**
     * Collects the jobs first, releasing the supervisor in finally, and only then writes the
     * category. If the supervisor cannot be reached, the IOException is swallowed and no category
     * element is written for this type.
     */
    private void addJobs(String type) throws IOException {
        ArrayList jobs = new ArrayList();
        ASupervisor aSuper = null;
        try {
            aSuper = getASuper();
            String pid = "";
            // 15 is the union of the four type bits (1 interactive, 2 batch, 4 MI, 8 auto). It
            // stays in effect for alljobs or any unrecognised type name.
            int typeMask = 15;

            switch (0) {

                default:

                    if( type.equals(CATEGORY_AUTOJOBS) )
                    {
                        typeMask = 8;
                    }
                    else if( type.equals(CATEGORY_BATCHJOBS) )
                    {
                        typeMask = 2;
                    }
                    else if( type.equals(CATEGORY_INTERACTIVEJOBS) )
                    {
                        typeMask = 1;
                    }
                    else if( type.equals(CATEGORY_MIJOBS) )
                    {
                        typeMask = 4;
                    }
                    
                    // An empty pid string is passed with the mask. Jobs are copied into a list so
                    // the supervisor can be released before any output is written.
                    Enumeration findJobList = aSuper.findJobList(pid, typeMask);
                    while (findJobList.hasMoreElements()) {
                        jobs.add(findJobList.nextElement());
                    }
                    break;
            }
        } catch (IOException e) {
            return;
        } finally {
            if (aSuper != null) {
                release(aSuper);
            }
        }
        startTag(TAG_CATEGORY);
        attribute(ATTR_NAME, type);
        attribute(ATTR_DESCRIPTION,
                Character.toUpperCase(type.charAt(0)) + type.substring(1) + " jobs currently running in the system");
        attribute(ATTR_COUNT, String.valueOf(jobs.size()));
        attribute(ATTR_TIMESTAMP, dateTimeFormatter.format(nowDate));
        // Caches pid and VM name per address:port, so several jobs on one subsystem cost one check
        // call. Failures are not cached, so the next job on the same address retries.
        HashMap subsystemPid = new HashMap();
        HashMap subsystemVmName = new HashMap();
        for (int i = 0; i < jobs.size(); i++) {
            String jobType = "job";
            AJob job = (AJob)jobs.get(i);
            // Type codes match the mask bits above. Any other code leaves the generic "job".
            switch (job.getType()) {
                case 8:
                    jobType = "auto";
                    break;
                case 4:
                    jobType = "mi";
                    break;
                case 2:
                    jobType = "batch";
                    break;
                case 1:
                    jobType = "interactive";
            }
            String jobPid;
            String jobVmName;
            String key = job.getAddr() + ":" + job.getPort();
            if (subsystemPid.containsKey(key)) {
                jobPid = (String)subsystemPid.get(key);
                jobVmName = (String)subsystemVmName.get(key);
            } else {
                try {
                    // check loads the job's details; it must succeed before getPid and getVMName
                    // are read.
                    job.check();
                    jobPid = String.valueOf(job.getPid());
                    jobVmName = job.getVMName();
                    subsystemPid.put(key, jobPid);
                    subsystemVmName.put(key, jobVmName);
                    // Closed only on success. On IOException both values become "N/A" for this
                    // job.
                    job.close();
                } catch (IOException ioe) {
                    jobPid = "N/A";
                    jobVmName = "N/A";
                }
            }
            startTag(TAG_JOB);
            attribute(ATTR_NAME, job.getName());
            attribute(ATTR_OWNER, job.getOwner());
            attribute(ATTR_TYPE, jobType);
            // activityLevel is the job's change value, and threadId its id.
            attribute(ATTR_ACTIVITY_LEVEL, String.valueOf(job.getChange()));
            attribute(ATTR_THREAD_ID, String.valueOf(job.getId()));
            attribute(ATTR_PID, jobPid);
            attribute(ATTR_VMNAME, jobVmName);
            attribute(ATTR_CPU_USAGE, String.valueOf(job.getCpuUsage()));
            endTag();
        }
        endTag();
    }

    /**
     * Writes a flat list of jvm elements: first the supervisor, then each server followed by its
     * subsystems, so containment is shown only by order. Only the supervisor entry carries an
     * address, and subsystem entries carry no machine CPU figure. IOExceptions propagate as in
     * addCounters.
     */
    private void addJVMs() throws IOException {
        startTag(TAG_CATEGORY);
        attribute(ATTR_NAME, CATEGORY_JVMS);
        attribute(ATTR_DESCRIPTION, "Collection of counter important values for all virtual machines");
        attribute(ATTR_TIMESTAMP, dateTimeFormatter.format(nowDate));
        ASupervisor aSuper = getASuper();
        if (aSuper.isUp()) {
            String superAddr = aSuper.getAddr() + ":" + aSuper.getPort();
            AGenericVM.CombinedInfo superInfo = aSuper.getCombinedInfo();
            startTag(TAG_JVM);
            attribute(ATTR_TYPE, "Supervisor");
            attribute(ATTR_ADDRESS, superAddr);
            attribute(ATTR_THREADS, superInfo.threadCount);
            // startTime is taken as epoch milliseconds and written as local ISO-style text.
            attribute(ATTR_START_TIME, dateTimeFormatter.format(new Date(superInfo.startTime)));
            attribute(ATTR_MACHINE_CPU_USAGE, superInfo.machineCpuUsage);
            attribute(ATTR_PROCESS_CPU_USAGE, superInfo.processCpuUsage);
            attribute(ATTR_HEAP_SIZE_K_B, superInfo.heapSize);
            attribute(ATTR_PID_STRING, superInfo.pidString);
            attribute(ATTR_PID, superInfo.pid);
            // Status is written by name via getStatusString, so unexpected codes show as
            // "unknown".
            attribute("status", getStatusString(aSuper.getStatus()));
            endTag();
            Enumeration enServers = aSuper.listServers();
            while (enServers.hasMoreElements()) {
                AServer aServer = (AServer)enServers.nextElement();
                aServer.check();
                AGenericVM.CombinedInfo srvInfo = aServer.getCombinedInfo();
                startTag(TAG_JVM);
                attribute(ATTR_TYPE, "Server");
                attribute(ATTR_MACHINE_CPU_USAGE, srvInfo.machineCpuUsage);
                attribute(ATTR_START_TIME, dateTimeFormatter.format(new Date(srvInfo.startTime)));
                attribute(ATTR_PROCESS_CPU_USAGE, srvInfo.processCpuUsage);
                attribute(ATTR_THREADS, srvInfo.threadCount);
                attribute(ATTR_HEAP_SIZE_K_B, srvInfo.heapSize);
                attribute(ATTR_PID_STRING, srvInfo.pidString);
                attribute(ATTR_PID, srvInfo.pid);
                attribute("status", getStatusString(aServer.getStatus()));
                endTag();
                Enumeration enSubs = aServer.listSubsystems();
                while (enSubs.hasMoreElements()) {
                    ASubs aSubs = (ASubs)enSubs.nextElement();
                    aSubs.check();
                    AGenericVM.CombinedInfo subsInfo = aSubs.getCombinedInfo();
                    startTag(TAG_JVM);
                    // A subsystem's type is its '|'-joined flag list from getTypeString rather
                    // than a fixed label.
                    attribute(ATTR_TYPE, getTypeString(aSubs.getFlags()));
                    attribute(ATTR_START_TIME, dateTimeFormatter.format(new Date(subsInfo.startTime)));
                    attribute(ATTR_PROCESS_CPU_USAGE, subsInfo.processCpuUsage);
                    attribute(ATTR_THREADS, subsInfo.threadCount);
                    attribute(ATTR_HEAP_SIZE_K_B, subsInfo.heapSize);
                    attribute(ATTR_PID_STRING, subsInfo.pidString);
                    attribute(ATTR_PID, subsInfo.pid);
                    attribute("status", getStatusString(aSubs.getStatus()));
                    endTag();
                    release(aSubs);
                }
                release(aServer);
            }
            release(aSuper);
        }
        endTag();
    }

    /**
     * Reads all warnings, releases the supervisor, then writes those whose last-seen time lies
     * within fromDate to toDate. Relies on addParameters having set both bounds earlier in this
     * request; with neither parameter, every warning passes. Errors reaching the supervisor
     * propagate.
     */
    private void addNews(HttpServletRequest req) throws IOException {
        ArrayList warnings = new ArrayList();
        ASupervisor aSuper = getASuper();
        Enumeration e = aSuper.listWarnings();
        while (e.hasMoreElements()) {
            warnings.add(e.nextElement());
        }
        release(aSuper);
        startTag(TAG_CATEGORY);
        attribute(ATTR_NAME, CATEGORY_NEWS);
        attribute(ATTR_DESCRIPTION,
                "Collection of news from " + dateTimeFormatter.format(fromDate) + " to " + dateTimeFormatter.format(toDate));
        attribute(ATTR_TIMESTAMP, dateTimeFormatter.format(nowDate));
        // Base link built from the request's own scheme, host and port, with empty p1 and p2 query
        // values.
        attribute("baseLogUrl", req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + "/dumplogs?p1=&p2=");
        for (int i = 0; i < warnings.size(); i++) {
            Warning w = (Warning)warnings.get(i);
            Date last = new Date(w.getLastSeen());
            // The before-or-equals test on each side makes the range inclusive: a warning last
            // seen exactly at toDate is still listed.
            if ((fromDate.before(last) || fromDate.equals(last)) && (toDate.after(last) || toDate.equals(last))) {
                startTag("news");
                attribute(ATTR_MESSAGE, w.getMessage());
                attribute(ATTR_SEVERITY, String.valueOf(w.getSeverity()));
                attribute(ATTR_COUNT, String.valueOf(w.getCount()));
                attribute(ATTR_FIRST_SEEN, dateTimeFormatter.format(new Date(w.getFirstSeen())));
                attribute(ATTR_LAST_SEEN, dateTimeFormatter.format(last));
                endTag();
            }
        }
        endTag();
    }

    /**
     * Echoes every request parameter once, then parses from and to into fromDate and toDate. A
     * name repeated by the enumeration is written only once, guarded by the names set.
     */
    private void addParameters(HttpServletRequest req) throws IOException {
        startTag(TAG_PARAMETERS);
        Enumeration parameterNames = req.getParameterNames();
        Set names = new HashSet();
        while (parameterNames.hasMoreElements()) {
            String pName = (String)parameterNames.nextElement();
            if (names.contains(pName))
                continue;
            names.add(pName);
            startTag(TAG_PARAM);
            attribute(ATTR_NAME, pName);
            String[] values = req.getParameterValues(pName);
            // A listed name can have null values; then the param element carries only its name.
            if (values != null) {
                // A single value becomes a value attribute; several values become a values element
                // holding one value text element each.
                if (values.length == 1) {
                    attribute(ATTR_VALUE, values[0]);
                } else {
                    startTag(TAG_VALUES);
                    for (int i = 0; i < values.length; i++)
                        outputText(ATTR_VALUE, values[i]);
                    endTag();
                }
            }
            endTag();
        }
        // A parsed bound is echoed as from_parsed or to_parsed with date yyyyMMdd and time HHmmss.
        // On a parse error the message is written as element text instead, and the bound falls
        // back to its widest value, so a bad input widens the window rather than emptying it.
        if (req.getParameter(PARAM_FROM) != null) {
            try {
                // true makes an 8-digit date start at 000000 of that day.
                fromDate = getDate(req.getParameter(PARAM_FROM), true);
                startTag(TAG_FROM_PARSED);
                attribute(ATTR_DATE, dateParser8.format(fromDate));
                attribute(ATTR_TIME, timeParser6.format(fromDate));
                endTag();
            } catch (ParseException e) {
                outputText(TAG_FROM_PARSED, e.getMessage());
                // Epoch 0 is the widest lower bound the window can have.
                fromDate = new Date(0L);
            }
        } else {
            fromDate = new Date(0L);
        }
        if (req.getParameter(PARAM_TO) != null) {
            try {
                // false makes an 8-digit date end at 235959, so the whole day is covered.
                toDate = getDate(req.getParameter(PARAM_TO), false);
                startTag(TAG_TO_PARSED);
                attribute(ATTR_DATE, dateParser8.format(toDate));
                attribute(ATTR_TIME, timeParser6.format(toDate));
                endTag();
            } catch (ParseException e) {
                outputText(TAG_TO_PARSED, e.getMessage());
                toDate = new Date(DATE_END_OF_THE_UNIVERSE);
            }
        } else {
            toDate = new Date(DATE_END_OF_THE_UNIVERSE);
        }
        endTag();
    }

    /**
     * Gathers the names of the supervisor's threads into a set, then writes one service element
     * per entry point. port-status comes from a direct probe and thread-status from the presence
     * of named threads. If the thread list cannot be read, nothing is written.
     */
    private void addServices() throws IOException {
        ArrayList threads = new ArrayList();
        ASupervisor aSuper = null;
        try {
            aSuper = getASuper();
            Enumeration threadList = aSuper.listThreads();
            while (threadList.hasMoreElements())
                threads.add(threadList.nextElement());
        } catch (IOException e) {
            return;
        } finally {
            if (aSuper != null) {
                release(aSuper);
            }
        }
        startTag(TAG_CATEGORY);
        attribute(ATTR_NAME, CATEGORY_SERVICES);
        attribute(ATTR_DESCRIPTION, "The status of M3 foundation entry points");
        attribute(ATTR_TIMESTAMP, dateTimeFormatter.format(nowDate));
        HashSet services = new HashSet();
        for (int i = 0; i < threads.size(); i++) {
            AJob job = (AJob)threads.get(i);
            services.add(job.getName());
        }
        // One probe result serves both entry points below. Codes 1 and 2 (connect timeout or
        // error) map to down. Codes 3 through 6 map to up, because the port accepted the
        // connection even when the handshake then failed.
        int mexStatus = checkMEXPort();
        startTag(TAG_SERVICE);
        attribute(ATTR_NAME, "mex-std");
        attribute(ATTR_DESCRIPTION, "MovexExplorer/NetExtension/Workplace/SmartOffice standard entry point");
        if (mexStatus == 3) {
            attribute(ATTR_PORT_STATUS, "up");
        } else if (mexStatus == 2 || mexStatus == 1) {
            attribute(ATTR_PORT_STATUS, "down");
        } else if (mexStatus == 6 || mexStatus == 5 || mexStatus == 4) {
            attribute(ATTR_PORT_STATUS, "up");
        }
        // The standard entry point needs both the Pgm and Cmd threads; the single-port one below
        // needs only the Cmd thread.
        if (services.contains("MEPGC_Pgm") && services.contains("MEPGC_Cmd")) {
            attribute(ATTR_THREAD_STATUS, "up");
        } else {
            attribute(ATTR_THREAD_STATUS, "down");
        }
        endTag();
        startTag(TAG_SERVICE);
        attribute(ATTR_NAME, "mex-sp");
        attribute(ATTR_DESCRIPTION, "MovexExplorer/NetExtension/Workplace/SmartOffice single-port entry point");
        if (mexStatus == 3) {
            attribute(ATTR_PORT_STATUS, "up");
        } else if (mexStatus == 2 || mexStatus == 1) {
            attribute(ATTR_PORT_STATUS, "down");
        } else if (mexStatus == 6 || mexStatus == 5 || mexStatus == 4) {
            attribute(ATTR_PORT_STATUS, "up");
        }
        if (services.contains("MEPGC_Cmd")) {
            attribute(ATTR_THREAD_STATUS, "up");
        } else {
            attribute(ATTR_THREAD_STATUS, "down");
        }
        endTag();
        startTag(TAG_SERVICE);
        attribute(ATTR_NAME, "stabilizer");
        boolean stabilizerUp = services.contains("MvxStabilizer");
        attribute(ATTR_DESCRIPTION, "M3 Foundation Stabilizer service");
        // No port is probed for this service, so port-status is the fixed text N/A.
        attribute(ATTR_PORT_STATUS, "N/A");
        attribute(ATTR_THREAD_STATUS, stabilizerUp ? "up" : "down");
        endTag();
        // Each probe below opens its own connection, separate from the handle released above, so a
        // slow probe delays the rest of the response.
        boolean isSuperUp = isSuperUp();
        startTag(TAG_SERVICE);
        attribute(ATTR_NAME, "supervisor");
        attribute(ATTR_DESCRIPTION, "M3 Foundation supervisor");
        attribute(ATTR_PORT_STATUS, isSuperUp ? "up" : "down");
        attribute(ATTR_THREAD_STATUS, isSuperUp ? "up" : "down");
        endTag();
        boolean isMIDispUp = isMIDispatcherUp();
        startTag(TAG_SERVICE);
        attribute(ATTR_NAME, "MIDispatcher");
        attribute(ATTR_DESCRIPTION, "M3 Foundation MI jobs dispatcher");
        attribute(ATTR_PORT_STATUS, isMIDispUp ? "up" : "down");
        // Port and thread status are judged separately: a listening port with no matching thread
        // shows up/down.
        if (services.contains("MIDispatcher")) {
            attribute(ATTR_THREAD_STATUS, "up");
        } else {
            attribute(ATTR_THREAD_STATUS, "down");
        }
        endTag();
        boolean isBatchDispUp = isBatchDispatcherUp();
        startTag(TAG_SERVICE);
        attribute(ATTR_NAME, "BatchDispatcher");
        attribute(ATTR_DESCRIPTION, "M3 Foundation Batch jobs dispatcher");
        attribute(ATTR_PORT_STATUS, isBatchDispUp ? "up" : "down");
        if (services.contains("BatchDispatcher")) {
            attribute(ATTR_THREAD_STATUS, "up");
        } else {
            attribute(ATTR_THREAD_STATUS, "down");
        }
        endTag();
        boolean isBCIDispUp = isBCIDispatcherUp();
        startTag(TAG_SERVICE);
        attribute(ATTR_NAME, "BCIDispatcher");
        attribute(ATTR_DESCRIPTION, "M3 Foundation LWS connections dispatcher");
        attribute(ATTR_PORT_STATUS, isBCIDispUp ? "up" : "down");
        if (services.contains("BCIDispatcher")) {
            attribute(ATTR_THREAD_STATUS, "up");
        } else {
            attribute(ATTR_THREAD_STATUS, "down");
        }
        endTag();
        boolean isTsUp = isTSUp();
        startTag(TAG_SERVICE);
        attribute(ATTR_NAME, "Transaction Server");
        attribute(ATTR_DESCRIPTION, "M3 Foundation locks and transactions server");
        attribute(ATTR_PORT_STATUS, isTsUp ? "up" : "down");
        if (services.contains("TransactionServer")) {
            attribute(ATTR_THREAD_STATUS, "up");
        } else {
            attribute(ATTR_THREAD_STATUS, "down");
        }
        endTag();
        endTag();
    }

    /**
     * Writes supervisor status, job-queue length, active-job count, machine CPU usage and start
     * time as attributes of one category element. Both counts come from draining their
     * enumerations, so their cost grows with the number of entries.
     */
    private void addStatus() throws IOException {
        startTag(TAG_CATEGORY);
        attribute(ATTR_NAME, CATEGORY_STATUS);
        attribute(ATTR_DESCRIPTION, "Various system status indicators");
        attribute(ATTR_TIMESTAMP, dateTimeFormatter.format(nowDate));
        ASupervisor aSuper = getASuper();
        int status = aSuper.getStatus();
        attribute(ATTR_SUPERVISOR_STATUS, getStatusString(status));
        int queueLength = 0;
        // Only the number of queue entries matters; each element is fetched and discarded.
        Enumeration e = aSuper.listJobQueue("");
        while (e.hasMoreElements()) {
            e.nextElement();
            ++queueLength;
        }
        attribute(ATTR_JOB_QUEUE_LENGTH, Integer.toString(queueLength));
        int jobCount = 0;
        // Uses the four-argument findJobList with empty strings and 0, rather than the pid/mask
        // form that addJobs uses.
        e = aSuper.findJobList("", "", "", 0);
        while (e.hasMoreElements()) {
            e.nextElement();
            ++jobCount;
        }
        attribute(ATTR_ACTIVE_JOB_COUNT, Integer.toString(jobCount));
        AGenericVM.CombinedInfo superInfo = aSuper.getCombinedInfo();
        attribute(ATTR_SYSTEM_C_P_U, Integer.toString(superInfo.machineCpuUsage));
        attribute(ATTR_START_TIME, dateTimeFormatter.format(new Date(superInfo.startTime)));
        release(aSuper);
        endTag();
        endTag();
    }

    /**
     * Long overload, writing the value as decimal text.
     */
    private void attribute(String name, long value) throws IOException {
        output.attribute(name, Long.toString(value));
    }

    private void attribute(String name, String value) throws IOException {
        output.attribute(name, value);
    }

    /**
     * Refreshes the handle's state and turns a not-up result into an IOException naming its
     * address:port.
     */
    private void check(AGenericVM vm) throws IOException {
        vm.check();
        if (!vm.isUp())
            throw new IOException("Unable to connect to " + vm.getAddr() + ":" + vm.getPort());
    }

    private int checkMEXPort() {
        int port = mdir.getParameterInt(PN_MEDISPATCHER_PORT, 9973);
        String addr = mdir.getParameterString(PN_SUPERVISOR_ADDR, "127.0.0.1");
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(addr, port), 5000);
        } catch (SocketTimeoutException ste) {
            return 1;
        } catch (IOException e) {
            return 2;
        }
        try {
            OutputStream dos = s.getOutputStream();
            InputStream dis = s.getInputStream();
            writeInt(dos, 1701);
            // readInt yields 0 on end of stream or error, which counts as a non-matching reply (4)
            // rather than an exception.
            int resp = readInt(dis);
            boolean sane = (resp == 42);
            writeInt(dos, 91289182);
            s.close();
            return sane ? 3 : 4;
        } catch (SocketTimeoutException ste) {
            return 5;
        } catch (IOException ioe) {
            return 6;
        }
    }

    private void endDocument() throws IOException {
        output.endDocument();
    }

    private void endTag() throws IOException {
        output.endTag();
    }

    /**
     * Returns a supervisor handle that is up, or throws IOException naming its address. Callers
     * must release the handle when finished.
     */
    private ASupervisor getASuper() throws IOException {
        ASupervisor aSuper = new ASupervisor();
        check(aSuper);
        if (aSuper.isUp())
            return aSuper;
        throw new IOException("Unable to connect to Supervisor: " + aSuper.getAddr() + ":" + aSuper.getPort());
    }
	
    /**
     * Chooses the format by input length. 6 digits are a time HHmmss on the request's day, with
     * nowDate's yyyyMMdd prefixed. 8 digits are a date padded to the start or end of that day,
     * depending on isFrom. 14 digits are a full yyyyMMddHHmmss. Any other length throws
     * ParseException with offset 0. For example, "083000" becomes 08:30:00 today.
     */
    private Date getDate(String s, boolean isFrom) throws ParseException {
        if (s.length() == 6)
            return dateTimeParser14.parse(dateParser8.format(nowDate) + s);
        if (s.length() == 8)
            return dateTimeParser14.parse(s + (isFrom ? "000000" : "235959"));
        if (s.length() == 14)
            return dateTimeParser14.parse(s);
        throw new ParseException("Malformed date/time input: should be YMD8, HMS6 or YMD8HMS6", 0);
    }

    /**
     * With no category parameter every section is included. Otherwise a section is included only
     * if some value matches its name exactly, case-sensitively.
     */
    private boolean includeCategory(String catName, HttpServletRequest req) {
        String[] cats = req.getParameterValues(TAG_CATEGORY);
        if (cats == null)
            return true;
        for (int i = 0; i < cats.length; i++) {
            if (cats[i].equals(catName))
                return true;
        }
        return false;
    }

    /**
     * Wraps the response stream in a UTF-8 writer and configures CRLF line breaks with two-space
     * indentation.
     */
    private XMLOutputter initXML(OutputStream outStream) throws UnsupportedEncodingException {
        Writer writer = new OutputStreamWriter(outStream, outputEncoding);
        XMLOutputter op = new XMLOutputter(writer, outputEncoding);
        op.setLineBreak(LineBreak.DOS);
        op.setIndentation("  ");
        return op;
    }

    /**
     * Connects to the configured batch dispatcher port plus one (default 6800, so 6801). It sends
     * 97, treats a reply of 0 as up, then sends 98 and reads one more reply before closing. Any
     * connection or I/O error means down.
     */
    private boolean isBatchDispatcherUp() {
        boolean isOk = false;
        int port = mdir.getParameterInt(PN_BATCH_DISPATCHER_PORT, 6800);
		port += 1;
        String addr = mdir.getParameterString(PN_SUPERVISOR_ADDR, "127.0.0.1");
        try {
            MvxSocket sock = new MvxSocket(addr, port);
            sock.writeInt(97);
            sock.flush();
            isOk = (sock.readInt() == 0);
            sock.writeInt(98);
            sock.flush();
            sock.readInt();
            sock.close();
            return isOk;
        } catch (UnknownHostException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends the single request 1005 to the configured features port (default 9090) and reports up
     * only for a reply of 0.
     */
    private boolean isBCIDispatcherUp() {
        boolean isOk = false;
        int port = mdir.getParameterInt(PN_MWSFFEATURES_PORT, 9090);
        String addr = mdir.getParameterString(PN_SUPERVISOR_ADDR, "127.0.0.1");
        try {
            MvxSocket sock = new MvxSocket(addr, port);
            sock.writeInt(1005);
            sock.flush();
            isOk = (sock.readInt() == 0);
            sock.close();
            return isOk;
        } catch (UnknownHostException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reports up when a connection to the configured batch dispatcher port opens and one int can
     * be written and flushed. It uses the default 6800 without the +1 above, and reads no reply.
     */
    private boolean isMIDispatcherUp() {
        int port = mdir.getParameterInt(PN_BATCH_DISPATCHER_PORT, 6800);
        String addr = mdir.getParameterString(PN_SUPERVISOR_ADDR, "127.0.0.1");
        try {
            MvxSocket sock = new MvxSocket(addr, port);
            sock.writeInt(1);
            sock.flush();
            sock.close();
            return true;
        } catch (UnknownHostException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uses a fresh handle and catches every Exception, so a failure here yields down instead of
     * aborting the response.
     */
    private boolean isSuperUp() {
        try {
            ASupervisor aSuper = new ASupervisor();
            aSuper.check();
            boolean isSuperUp = aSuper.isUp();
            release(aSuper);
            return isSuperUp;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any IOException from check counts as down.
     */
    private boolean isTSUp() {
        ATransactionServer aTS = new ATransactionServer();
        try {
            aTS.check();
            boolean isTsUp = aTS.isUp();
            release(aTS);
            return isTsUp;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes a text element holding the date as yyyy-MM-dd.
     */
    private void outputDate(String tagName, Date date) throws IOException {
        String formattedDate = dateFormatter.format(date);
        outputText(tagName, formattedDate);
    }

    /**
     * Tries the 8-digit yyyyMMdd pattern first and falls back to yyMMdd. A ParseException from the
     * fallback reaches the caller.
     */
    private void outputDateFromYMD(String tagName, String dateString) throws IOException, ParseException {
        Date date;
        try {
            date = dateParser8.parse(dateString);
        } catch (ParseException e) {
            date = dateParser6.parse(dateString);
        }
        outputDate(tagName, date);
    }

    private void outputDateTime(String tagName, Date date) throws IOException {
        String text = dateTimeFormatter.format(date);
        outputText(tagName, text);
    }

    /**
     * Joins date, 'T', time and the default zone ID. It parses with the four-digit-year pattern,
     * falls back to the two-digit one, and writes the result with the ISO-style formatter.
     */
    private void outputDateTimeFromYMD(String tagName, String dateString, String timeString) throws ParseException, IOException {
        String fullDateTime = dateString + "T" + timeString + timeZone;
        Date date;
        try {
            date = dateTimeParser8.parse(fullDateTime);
        } catch (ParseException e) {
            date = dateTimeParser6.parse(fullDateTime);
        }
        outputDateTime(tagName, date);
    }

    /**
     * Rounds to the chosen number of decimals with the matching pattern: 3.14159 with 2 gives
     * "3.14". Values outside 0 to 6 throw IllegalArgumentException.
     */
    private void outputNumeric(String tagName, double d, int noOfDecimals) throws IOException {
        if (noOfDecimals < 0 || noOfDecimals >= decimalFormats.length)
            throw new IllegalArgumentException("Number of decimals out of range: " + noOfDecimals + ". Valid range 0 - " + (decimalFormats.length - 1));
        outputText(tagName, decimalFormats[noOfDecimals].format(d));
    }

    /**
     * Whole numbers use pattern "#", so 42 prints as "42" with no decimal point or grouping.
     */
    private void outputNumeric(String tagName, long value) throws IOException {
        outputNumeric(tagName, value, 0);
    }

    /**
     * Writes nothing for a null date.
     */
    private void outputOptionalDate(String tagName, Date date) throws IOException {
        if (date != null) {
            String formattedDate = dateFormatter.format(date);
            outputText(tagName, formattedDate);
        }
    }

    /**
     * Skips null or blank strings; otherwise parses like outputDateFromYMD, with the same
     * fallback.
     */
    private void outputOptionalDateFromYMD(String tagName, String dateString) throws IOException, ParseException {
        if (dateString != null && dateString.trim().length() > 0) {
            Date date;
            try {
                date = dateParser8.parse(dateString);
            } catch (ParseException e) {
                date = dateParser6.parse(dateString);
            }
            outputDate(tagName, date);
        }
    }

    /**
     * Skips null or whitespace-only text, so no empty element is written.
     */
    private void outputOptionalText(String tagName, String text) throws IOException {
        if (text != null && text.trim().length() > 0)
            outputText(tagName, text);
    }

    /**
     * Each text value gets its own element containing the text as character data.
     */
    private void outputText(String tagName, String text) throws IOException {
        output.startTag(tagName);
        output.pcdata(text);
        output.endTag();
    }

    /**
     * Reads four bytes big-endian, first byte most significant: bytes 0,0,1,2 give 258. End of
     * stream or an IOException at any byte yields 0, which looks the same as a real 0.
     */
    private int readInt(InputStream is) {
        int i = 0;
        for (int shift = 24; shift >= 0; shift -= 8) {
            try {
                int iTmp = is.read();
                if (iTmp >= 0) {
                    i |= iTmp << shift;
                    continue;
                }
                return 0;
            } catch (IOException e) {
                return 0;
            }
        }
        return i;
    }

    /**
     * Single place where VM handles are given back after use.
     */
    private void release(AGenericVM vm) {
        vm.release();
    }

    /**
     * Writes the XML declaration before opening the root element.
     */
    private void startDocument(String tagName) throws IOException {
        output.declaration();
        output.startTag(tagName);
    }

    private void startTag(String tagName) throws IOException {
        output.startTag(tagName);
    }

    /**
     * Writes the int as four bytes, most significant first, matching readInt: 258 goes out as
     * 0,0,1,2.
     */
    private void writeInt(OutputStream os, int i) throws IOException {
        os.write(i >> 24 & 0xFF);
        os.write(i >> 16 & 0xFF);
        os.write(i >> 8 & 0xFF);
        os.write(i >> 0 & 0xFF);
    }
}
