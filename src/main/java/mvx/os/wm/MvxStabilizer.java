/*
 * Periodically feeds a snapshot of the supervisor, its servers, their subsystems and their jobs
 * into a Prolog-style rule engine, then turns the warning terms the engine derives into warnings
 * on the owning VM. runThread sleeps for the configured interval and calls stabilize. stabilize
 * first verifies both rules files with checkFile, builds one Engine on its first call and keeps
 * its knowledge base across runs, reconsults the rules and runs the cleanup goal. It then asserts
 * fresh facts through addSysInfo, addProperties and addCounters, runs the stabilize goal and scans
 * the knowledge base for warning clauses. The static parameters that drive all of this are read
 * from the directory once, when the class is loaded.
 */
package mvx.os.wm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.zip.CRC32;

import mprolog.Clause;
import mprolog.Engine;
import mprolog.KnowledgeBase;
import mprolog.Term;

import mvx.os.MvxThread;
import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.api.AJob;
import mvx.os.wm.api.AServer;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;

/**
 * <div NAME="DOC" TYPE="CLASS">
 * MvxStabilizer runs the rule engine.  It collects system information,
 * which it gives to the rule engine.  It also contains the
 * code for converting the stabilization errors detected by the rule engine into
 * warnings.
 * </div>
 */
public class MvxStabilizer extends MvxThread {
    private static final boolean DEBUG = false;
    /**
     * Receives every problem found, through the addWarning calls in checkFile and stabilize.
     */
    GenericVM vm;

    /**
     * The thread is made a daemon, so the JVM can exit while it is still sleeping between runs.
     */
    MvxStabilizer(GenericVM vm) {
        this.vm = vm;
        setName("MvxStabilizer");
        setDaemon(true);
    }

    public void runThread() {
        // An interval of -1 disables the stabilizer entirely; the clamp in initParameters leaves
        // -1 untouched.
        if (p_runInterval == -1) {
            KQLOG.L("Stabilizer NOT started");
            return;
        }
        // Because of this extra sleep before the loop, the first run happens only after two
        // intervals, for example 120 seconds with the default of 60.
        sleepSeconds(p_runInterval);
        while (!isCondemned()) {
            sleepSeconds(p_runInterval);
            // An exception from one run is logged and the loop goes on to the next interval, so an
            // unreachable supervisor or a failing rule does not end the thread.
            try {
                if (!stabilize()) {
                }
            } catch (Exception ex) {
                KQLOG.EX("Rule Engine failed", ex);
            }
        }
    }

    /**
     * Convert subsystem flags to string.
     */
    public static String getTypeString(int subsFlags) {
        // Letters are appended in the fixed order T, D, B, I, M, A, S, R, whatever the bit values:
        // 0x41 gives "DI" and 0x406 gives "TBM". Bits not tested here are dropped.
        StringBuffer flagsBuf = new StringBuffer(10);
        // The exact value 255 short-circuits to ":All" before any bit is tested, and 0 falls
        // through to an empty string.
        if (subsFlags == 255) return ":All";
        if (subsFlags != 0) {
            if ((subsFlags & 0x400) != 0) flagsBuf.append('T');
            if ((subsFlags & 0x40) != 0) flagsBuf.append('D');
            if ((subsFlags & 2) != 0) flagsBuf.append('B');
            if ((subsFlags & 1) != 0) flagsBuf.append('I');
            if ((subsFlags & 4) != 0) flagsBuf.append('M');
            if ((subsFlags & 8) != 0) flagsBuf.append('A');
            if ((subsFlags & 0x10) != 0) flagsBuf.append('S');
            if ((subsFlags & 0x20) != 0) flagsBuf.append('R');
        }
        return flagsBuf.toString();
    }

    /**
     * Maps one job type code to a label. The codes 1, 2, 8 and 4 match the I, B, A and M bits of
     * getTypeString, and any other value, including a combination such as 3, becomes "Thread".
     */
    String getJobTypeString(int type) {
        String typeStr;
        switch (type) {
            case 1:
                typeStr = "Job:I";
                break;
            case 2:
                typeStr = "Job:B";
                break;
            case 8:
                typeStr = "Job:A";
                break;
            case 4:
                typeStr = "Job:M";
                break;
            default:
                typeStr = "Thread";
        }
        return typeStr;
    }

    /**
     * The words returned here are asserted as vmStatus facts, so rules must match these exact
     * strings; 6 and anything outside 0 to 9 give "unknown".
     */
    String getStatusString(int status) {
        switch (status) {
            case 0:
                return ("normal");
            case 1:
                return ("suspended");
            case 8:
                return ("override");
            case 2:
                return ("shutdown");
            case 3:
                return ("condemned");
            case 4:
                return ("idle");
            case 7:
                return ("locked");
            case 9:
                return ("stale");
            case 5:
                return ("lost");
            default:
                return ("unknown");
        }
    }

    /**
     * Collect information from subsystems.
     * Put the information into a KnowledgeBase, which is used
     * by the rule engine.
     */
    void addSysInfo(KnowledgeBase kb) throws IOException {
        ASupervisor aSuper = new ASupervisor(p_superAddr, p_superPort);
        aSuper.check();

        int machineCpuUsage = 0;
        int superThreads = 0;
        long superStart = 0;
        int superPid = 0;
        int superCpuUsage = 0;
        long superHeap = 0;

        // Times are asserted in whole minutes, milliseconds divided by 60000. The vmStart facts
        // below use the same division, so they share a unit with currentTime. This fact is
        // asserted even when the supervisor is down, and it is then the only one added.
        kb.assertFact("info", "currentTime", System.currentTimeMillis() / 60000);
        // propCache is emptied once per pass, so a pair that was suppressed in the previous run
        // can be asserted again now; within this pass every VM visited shares it.
        propCache.clear();
        // When the supervisor is not up, nothing else is collected: no server, subsystem or job
        // facts are added in this run.
        if (aSuper.isUp()) {
            // Add the supervisor.
            AGenericVM.CombinedInfo superInfo = aSuper.getCombinedInfo();
            // System cpu and super threads
            superThreads = superInfo.threadCount;
            superStart = superInfo.startTime;
            superPid = superInfo.pid;
            machineCpuUsage = superInfo.machineCpuUsage;
            superCpuUsage = superInfo.processCpuUsage;
            superHeap = superInfo.heapSize;
            String superAddr = aSuper.getAddr() + ":" + aSuper.getPort();
            // The supervisor's thread count goes under the sysinfo predicate, while its other
            // figures use vminfo; rules must match the predicate names as asserted here.
            kb.assertFact("sysinfo", "Supervisor", superAddr, "vmThreads", superThreads);
            kb.assertFact("vminfo", "Supervisor", superAddr, "vmStart", superStart / 60000);
            kb.assertFact("vminfo", "Supervisor", superAddr, "machineCpuUsage", machineCpuUsage);
            kb.assertFact("vminfo", "Supervisor", superAddr, "vmCpuUsage", superCpuUsage);
            // Heap sizes are divided by 1024 before they are asserted, and servers and subsystems
            // get the same scaling.
            kb.assertFact("vminfo", "Supervisor", superAddr, "vmHeap", superHeap / 1024);
            kb.assertFact("vminfo", "Supervisor", superAddr, "vmPid", superPid);
            kb.assertFact("vminfo", "Supervisor", superAddr, "vmStatus", getStatusString(aSuper.getStatus()));
            addProperties(aSuper, kb);
            addCounters(aSuper, kb);
            // Add the servers
            Enumeration enServers = aSuper.listServers();
            while (enServers.hasMoreElements()) {
                AServer aServer = (AServer) enServers.nextElement();
                aServer.check();
                int srvThreads = 0;
                long srvStart = 0;
                int srvPid = 0;
                int srvCpuUsage = 0;
                long srvHeap = 0;
                String serverAddr = aServer.getAddr() + ":" + aServer.getPort();
                // A down server gets only the literal vmStatus "down", not a getStatusString word,
                // and its subsystems are not listed.
                if (!aServer.isUp()) {
                    kb.assertFact("vminfo", "Server", serverAddr, "vmStatus", "down");
                    continue;
                }
                AGenericVM.CombinedInfo srvInfo = aServer.getCombinedInfo();
                srvThreads = srvInfo.threadCount;
                srvStart = srvInfo.startTime;
                srvPid = srvInfo.pid;
                // The shared machineCpuUsage local is overwritten with this server's figure, which
                // is asserted under sysinfo rather than the vminfo used for the supervisor.
                machineCpuUsage = srvInfo.machineCpuUsage;
                srvCpuUsage = srvInfo.processCpuUsage;
                srvHeap = srvInfo.heapSize;
                kb.assertFact("sysinfo", "Server", serverAddr, "machineCpuUsage", machineCpuUsage);
                kb.assertFact("vminfo", "Server", serverAddr, "vmStart", srvStart / 60000);
                kb.assertFact("vminfo", "Server", serverAddr, "vmCpuUsage", srvCpuUsage);
                kb.assertFact("vminfo", "Server", serverAddr, "vmThreads", srvThreads);
                kb.assertFact("vminfo", "Server", serverAddr, "vmHeap", srvHeap / 1024);
                kb.assertFact("vminfo", "Server", serverAddr, "vmPid", srvPid);
                kb.assertFact("vminfo", "Server", serverAddr, "vmStatus", getStatusString(aServer.getStatus()));
                addProperties(aServer, kb);
                addCounters(aServer, kb);
                // Add the subsystems.
                Enumeration enSubs = aServer.listSubsystems();
                while (enSubs.hasMoreElements()) {
                    ASubs aSubs = (ASubs) enSubs.nextElement();
                    aSubs.check();
                    int subsThreads = 0;
                    int subsJobs = 0;
                    long subsStart = 0;
                    int subsPid = 0;
                    int subsCpuUsage = 0;
                    long subsHeap = 0;
                    String subsAddr = aSubs.getAddr() + ":" + aSubs.getPort();
                    // A down subsystem still reports its type letters beside status "down", so
                    // rules can see which kind of subsystem is down, but it gets no properties,
                    // counters or jobs.
                    if (!aSubs.isUp()) {
                        kb.assertFact("vminfo", "Subsystem", subsAddr, "vmType", getTypeString(aSubs.getFlags()));
                        kb.assertFact("vminfo", "Subsystem", subsAddr, "vmStatus", "down");
                        continue;
                    }
                    subsJobs = aSubs.getJobCount();
                    AGenericVM.CombinedInfo subsInfo = aSubs.getCombinedInfo();
                    subsThreads = subsInfo.threadCount;
                    subsStart = subsInfo.startTime;
                    subsPid = subsInfo.pid;
                    subsCpuUsage = subsInfo.processCpuUsage;
                    subsHeap = subsInfo.heapSize;
                    kb.assertFact("vminfo", "Subsystem", subsAddr, "vmCpuUsage", subsCpuUsage);
                    kb.assertFact("vminfo", "Subsystem", subsAddr, "vmStart", subsStart / 60000);
                    kb.assertFact("vminfo", "Subsystem", subsAddr, "vmThreads", subsThreads);
                    kb.assertFact("vminfo", "Subsystem", subsAddr, "vmHeap", subsHeap / 1024);
                    kb.assertFact("vminfo", "Subsystem", subsAddr, "vmPid", subsPid);
                    kb.assertFact("vminfo", "Subsystem", subsAddr, "subsJobs", subsJobs);
                    kb.assertFact("vminfo", "Subsystem", subsAddr, "subsKey", aSubs.key);
                    kb.assertFact("vminfo", "Subsystem", subsAddr, "vmStatus", getStatusString(aSubs.getStatus()));
                    kb.assertFact("vminfo", "Subsystem", subsAddr, "vmType", getTypeString(aSubs.getFlags()));
                    addProperties(aSubs, kb);
                    addCounters(aSubs, kb);
                    // Add the jobs.
                    Enumeration enJobs = aSubs.listJobs();
                    while (enJobs.hasMoreElements()) {
                        AJob aJob = (AJob) enJobs.nextElement();
                        // Job facts are keyed by the subsystem's "addr:port" and the job id as a
                        // string, so the same id on two subsystems yields separate facts. The job
                        // type goes through getTypeString, so a type of 1 is asserted as "I".
                        kb.assertFact("jobName", subsAddr, "" + aJob.getId(), aJob.getName());
                        kb.assertFact("jobType", subsAddr, "" + aJob.getId(), getTypeString(aJob.getType()));
                        kb.assertFact("jobCPU", subsAddr, "" + aJob.getId(), aJob.getCpuUsage());
                        kb.assertFact("jobChange", subsAddr, "" + aJob.getId(), aJob.getChange());
                        kb.assertFact("jobOwner", subsAddr, "" + aJob.getId(), aJob.getOwner());
                        kb.assertFact("jobStatus", subsAddr, "" + aJob.getId(), aJob.getJobStatus());
                    }
                    // Release the subsystem
                    aSubs.release();
                }
                // Release the server
                aServer.release();
            }
            // Release the supervisor
            aSuper.release();
        }
    }

    /**
     * Set of name-plus-value strings already asserted during the current addSysInfo pass. It is
     * shared by all VMs and by the property, JVM and environment groups, so a pair seen once is
     * skipped for every later VM in the same pass.
     */
    MvxHashtable propCache = new MvxHashtable(100);
    /**
     * Created by the first stabilize call and kept afterwards, so its knowledge base, including
     * the maxmem facts asserted at creation, carries over between runs.
     */
    Engine engine;

    /**
     * Asserts three groups of name/value pairs for one VM as property, jvminfo and envvar facts
     * keyed by "addr:port". Values that pass isNumber are asserted as longs and all others as
     * strings, so "512" becomes the number 512 while "512m" stays text.
     */
    void addProperties(AGenericVM aVm, KnowledgeBase kb) throws IOException {
        Enumeration en = aVm.listMovexInfo();
        String addr;
        while (en.hasMoreElements()) {
            AGenericVM.NameValue nv = (AGenericVM.NameValue) en.nextElement();
            String nvs = nv.name + nv.value;
            // The cache key holds neither the address nor the group, so if two servers report the
            // same JVM property with the same value, only the first server visited gets the fact.
            if (propCache.containsKey(nvs)) continue;
            propCache.put(nvs, nvs);
            addr = aVm.getAddr() + ":" + aVm.getPort();
            if (isNumber(nv.value)) {
                kb.assertFact("property", addr, nv.name, Long.parseLong(nv.value));
            } else {
                kb.assertFact("property", addr, nv.name, nv.value);
            }
        }
        en = aVm.listJVMInfo();
        while (en.hasMoreElements()) {
            AGenericVM.NameValue nv = (AGenericVM.NameValue) en.nextElement();
            String nvs = nv.name + nv.value;
            if (propCache.containsKey(nvs)) continue;
            propCache.put(nvs, nvs);
            addr = aVm.getAddr() + ":" + aVm.getPort();
            if (isNumber(nv.value)) {
                kb.assertFact("jvminfo", addr, nv.name, Long.parseLong(nv.value));
            } else {
                kb.assertFact("jvminfo", addr, nv.name, nv.value);
            }
        }
        en = aVm.listEnvVars();
        while (en.hasMoreElements()) {
            AGenericVM.NameValue nv = (AGenericVM.NameValue) en.nextElement();
            String nvs = nv.name + nv.value;
            if (propCache.containsKey(nvs)) continue;
            propCache.put(nvs, nvs);
            addr = aVm.getAddr() + ":" + aVm.getPort();
            if (isNumber(nv.value)) {
                kb.assertFact("envvar", addr, nv.name, Long.parseLong(nv.value));
            } else {
                kb.assertFact("envvar", addr, nv.name, nv.value);
            }
        }
    }

    /**
     * Unlike addProperties, counters bypass propCache, so every counter of every VM that is up is
     * asserted on each pass, keyed by that VM's address and port.
     */
    void addCounters(AGenericVM aVm, KnowledgeBase kb) throws IOException {
        Enumeration en = aVm.listCounters();
        String addr;
        while (en.hasMoreElements()) {
            AGenericVM.Counter counter = (AGenericVM.Counter) en.nextElement();
            addr = aVm.getAddr() + ":" + aVm.getPort();
            kb.assertFact("counter", addr, counter.name, counter.value);
        }
    }

    /**
     * Accepts a non-empty run of characters that Character.isDigit accepts, optionally led by one
     * minus sign: "42" and "-7" pass, while "", "-", "1-2", "+5" and "3.0" fail.
     */
    boolean isNumber(String s) {
        int l = s.length();
        char c;
        if (l == 0) return false;
        for (int i = 0; i < l; i++) {
            c = s.charAt(i);
            // A minus is allowed only at index 0 and only when more characters follow, which is
            // why a lone "-" returns false.
            if (!Character.isDigit(c) && (i != 0 || c != '-' || l <= 1)) return false;
        }
        return true;
    }

    /**
     * Make sure that a rules file is valid.  Report any errors detected.
     */
    boolean checkFile(String fileName) {
        try {
            // The rules file is looked up as a system class loader resource; a null stream means
            // the name was not found, which is reported as a warning and stops the run.
            InputStream file = ClassLoader.getSystemResourceAsStream(fileName);
            if (file == null) {
                KQLOG.E("Could not find rules file " + fileName);
                vm.addWarning("1", "310", "Could not find rules file", "", fileName, "");
                return false;
            }
            DataInputStream in = new DataInputStream(file);
            String line = in.readLine();
            // A valid file starts with a line made of "%Rule:" and a decimal checksum. Any other
            // first line, including none at all in an empty file, is reported as invalid and
            // returns false.
            if (line != null && line.startsWith("%Rule:")) {
                // The number is parsed as a long and narrowed to int so it can be compared with
                // the narrowed CRC32 below. A CRC of 0xFFFFFFFF therefore matches a header of
                // either 4294967295 or -1. A non-numeric header throws and is handled by the catch
                // at the end.
                int fval = (int) Long.parseLong(line.substring(6));
                int len = in.available();
                int l;
                int gotBytes;
                byte[] buf = new byte[len];
                // Reads the byte count that available() reported, stopping early if the stream
                // ends. On break the for-update is skipped, so gotBytes holds only the bytes
                // actually read.
                for (gotBytes = 0; gotBytes < len; gotBytes += l) {
                    l = in.read(buf, gotBytes, len - gotBytes);
                    if (l < 0) {
                        break;
                    }
                }
                in.close();
                // The checksum covers every byte after the header line's terminator, so any edit
                // to the rules body changes it.
                CRC32 crc = new CRC32();
                crc.update(buf, 0, gotBytes);
                int val = (int) crc.getValue();
                // On a mismatch a warning carrying the computed value in hex is added, but true is
                // still returned, so stabilize goes on to consult the file.
                if (fval != val) {
                    vm.addWarning("2", "312", "Invalid rules file", Integer.toHexString(val), fileName, " ");
                    return true;
                }
                return true;
            } else {
                KQLOG.E("Invalid rules file " + fileName);
                vm.addWarning("1", "311", "Invalid rules file", "", fileName, "");
                in.close();
                return false;
            }
        } catch (Exception ex) {
            // A read failure or a malformed checksum is logged here and the file counts as
            // unusable, which makes stabilize return false.
            KQLOG.EX("Exception while reading rule file " + fileName, ex);
            return false;
        }
    }

    /**
     * Run the rule engine to collect information about the entire MVC and store
     * it in a knowledge base.
     * Run the stabilization rules to look for problems and create warnings
     * where necessary.
     */
    boolean stabilize() throws Exception {
        KnowledgeBase kb = null;

        // Both files are checked on every run; if either check fails, the run ends before any
        // engine work.
        if (checkFile("mvx/res/Stabilizer.rules") == false) return false;
        if (checkFile("mvx/res/Constraints.rules") == false) return false;

        // The maxmem limits from the configuration are asserted only when the engine is first
        // built, so they remain in the knowledge base for later runs.
        if (engine == null) {
            engine = new Engine();
            kb = engine.getKnowledge();
            kb.assertFact("maxmem", "Instance", p_maxmemInstance);
            kb.assertFact("maxmem", "I", p_maxmemI);
            kb.assertFact("maxmem", "B", p_maxmemB);
            kb.assertFact("maxmem", "M", p_maxmemM);
            kb.assertFact("maxmem", "A", p_maxmemA);
            kb.assertFact("maxmem", "D", p_maxmemD);
        } else {
            kb = engine.getKnowledge();
        }

        // Both rules files are consulted again on every run, before the cleanup goal runs on the
        // carried-over knowledge base; the cleanup result is not checked.
        engine.consult("mvx/res/Stabilizer.rules");
        engine.consult("mvx/res/Constraints.rules");

        // cleanup.
        engine.setQuery("cleanup");

        // Add system information to the rules knowledge base.
        try {
            // New facts are asserted only after cleanup has run. A collection failure is logged,
            // and the run ends with false before the stabilize goal runs.
            addSysInfo(kb);
        } catch (IOException ex) {
            KQLOG.EX("MvxStabilizer:Failed to collect system information", ex);
            return false;
        }
        KQLOG.DT("Run Stabilizer");

        // run the rule engine.
        String goal = "stabilize";
        // If the stabilize goal fails, no warnings are collected in this run.
        boolean res = engine.setQuery(goal);
        if (!res) {
            KQLOG.E("Could not stabilize - rule engine failed");
            return false;
        }
        KQLOG.DT("End Stabilizer");

        // add warnings to the queue.
        Enumeration en = kb.elements();
        // Each knowledge base entry that is a Clause may head a chain linked by nextClause, and
        // every clause in the chain is examined; entries of other types are skipped.
        while (en.hasMoreElements()) {
            Object o = en.nextElement();
            if (!(o instanceof Clause)) continue;
            Clause c = (Clause) o;
            do {
                Term t = c.getTerm();
                // Inside a do-while, continue jumps to the nextClause test, so a clause without a
                // term is skipped without ending the chain.
                if (t == null) continue;
                String functor = t.getfunctor();
                if (functor != null && functor.equals("warning")) {
                    // A warning with no arguments breaks out of the do-while, so later clauses in
                    // the same chain are not examined.
                    if (t.getarity() == 0) break;
                    if (t.getarity() < 6) {
                        StringBuffer warning = new StringBuffer(100);
                        int count = t.getarity();
                        int i;
                        for (i = 0; i < count; i++) {
                            warning.append(t.getarg(i).toString());
                            warning.append(';');
                        }
                        // Short warnings are padded. Each argument ends with a semicolon and then
                        // 8 minus the arity more are added, so arity 3 gives "a;b;c;" plus five,
                        // eight semicolons in all.
                        for (i = count; i < 8; i++) warning.append(';');
                        vm.addWarning(warning.toString());
                    } else if (t.getarity() == 6) {
                        // Must have left off the gate and arg values.
                        StringBuffer warning = new StringBuffer(100);
                        // Six arguments, each followed by a semicolon, plus one extra:
                        // warning(a,b,c,d,e,f) becomes "a;b;c;d;e;f;;".
                        warning.append(t.getarg(0).toString());
                        warning.append(';');
                        warning.append(t.getarg(1).toString());
                        warning.append(';');
                        warning.append(t.getarg(2).toString());
                        warning.append(';');
                        warning.append(t.getarg(3).toString());
                        warning.append(";");
                        warning.append(t.getarg(4).toString());
                        warning.append(';');
                        warning.append(t.getarg(5).toString());
                        warning.append(';');
                        // Empty gate and arg.
                        warning.append(';');
                        vm.addWarning(warning.toString());
                    } else if (t.getarity() == 7) {
                        // Must have left off the gate.
                        StringBuffer warning = new StringBuffer(100);
                        warning.append(t.getarg(0).toString());
                        warning.append(';');
                        warning.append(t.getarg(1).toString());
                        warning.append(';');
                        // The third field is built from arguments 2, 3 and 6, and the fixed words
                        // "System" and "Configuration" fill the next two fields.
                        // warning(a,b,heap,512,x,y,1024) becomes "a;b;heap(512) <
                        // 1024;System;Configuration;x;y", with no trailing semicolon.
                        warning.append(t.getarg(2) + "(" + t.getarg(3) + ") < " + t.getarg(6));
                        warning.append(';');
                        warning.append("System");
                        warning.append(";");
                        warning.append("Configuration");
                        warning.append(';');
                        warning.append(t.getarg(4).toString());
                        warning.append(';');
                        warning.append(t.getarg(5).toString());
                        vm.addWarning(warning.toString());
                    } else if (t.getarity() == 8) {
                        // The full warning.
                        StringBuffer warning = new StringBuffer(100);
                        // All eight arguments are copied in order, each followed by a semicolon.
                        warning.append(t.getarg(0).toString());
                        warning.append(';');
                        warning.append(t.getarg(1).toString());
                        warning.append(';');
                        warning.append(t.getarg(2).toString());
                        warning.append(';');
                        warning.append(t.getarg(3).toString());
                        warning.append(";");
                        warning.append(t.getarg(4).toString());
                        warning.append(';');
                        warning.append(t.getarg(5).toString());
                        warning.append(';');
                        warning.append(t.getarg(6).toString());
                        warning.append(';');
                        warning.append(t.getarg(7).toString());
                        warning.append(';');
                        vm.addWarning(warning.toString());
                    } else {
                        // Arities above eight are only logged, and no warning is added.
                        KQLOG.E("Unknown warning/" + t.getarity());
                    }
                } else if (functor != null && functor.equals("addlock")) {
                    // Ignore.
                } else if (functor == null) {
                    // Ignore.
                } else if (functor.equals("releaselock")) {
                    // Ignore for now.
                }
            } while ((c = c.nextClause()) != null);
        }
        // Returns true once scanning ends, whether or not any warning was found.
        return true;
    }

    /**
     * Value passed to sleepSeconds between runs; -1 disables the thread, and initParameters clamps
     * other values.
     */
    static int p_runInterval = 60;
    /**
     * The maxmem limits default to 0 when the directory has no entry, and they are asserted as
     * maxmem facts when the engine is created.
     */
    static int p_maxmemInstance = 0;
    static int p_maxmemI = 0;
    static int p_maxmemB = 0;
    static int p_maxmemM = 0;
    static int p_maxmemA = 0;
    static int p_maxmemD = 0;

    /**
     * Default supervisor endpoint, replaced in initParameters by the address and port the
     * directory returns.
     */
    static String p_superAddr = "127.0.0.1";
    static int p_superPort = 6500;

    /**
     * Key paths handed to getParameterInt together with the section "Stabilizer"; the substype
     * paths end in the same letters that are asserted as the maxmem fact names.
     */
    static final String[] pn_runInterval = {"stabilizer", "interval"};
    static final String[] pn_maxmemInstance = {"maxmem", "instance"};
    static final String[] pn_maxmemI = {"maxmem", "substype", "I"};
    static final String[] pn_maxmemB = {"maxmem", "substype", "B"};
    static final String[] pn_maxmemM = {"maxmem", "substype", "M"};
    static final String[] pn_maxmemA = {"maxmem", "substype", "A"};
    static final String[] pn_maxmemD = {"maxmem", "substype", "D"};

    static {
        // Static initializers run in textual order, so the defaults declared above are already set
        // when initParameters passes them as fallbacks. Moving this block above those fields would
        // let their initializers overwrite the configured values.
        initParameters();
    }

    private static void initParameters() {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        p_runInterval = mdir.getParameterInt("Stabilizer", pn_runInterval, p_runInterval);
        // Clamp: values from 0 to 59 become 60, values above 180 become 180, and -1 is kept as the
        // off switch; 120 passes unchanged.
        if (p_runInterval > -1 && p_runInterval < 60) {
            p_runInterval = 60;
        } else if (p_runInterval > 180) {
            p_runInterval = 180;
        }

        p_maxmemInstance = mdir.getParameterInt("Stabilizer", pn_maxmemInstance, p_maxmemInstance);
        p_maxmemI = mdir.getParameterInt("Stabilizer", pn_maxmemI, p_maxmemI);
        p_maxmemB = mdir.getParameterInt("Stabilizer", pn_maxmemB, p_maxmemB);
        p_maxmemM = mdir.getParameterInt("Stabilizer", pn_maxmemM, p_maxmemM);
        p_maxmemA = mdir.getParameterInt("Stabilizer", pn_maxmemA, p_maxmemA);
        p_maxmemD = mdir.getParameterInt("Stabilizer", pn_maxmemD, p_maxmemD);
        p_superAddr = mdir.getSupervisorAddress();
        p_superPort = mdir.getSupervisorPort();
        try {
            if (p_superAddr.equals("127.0.0.1")) {
                p_superAddr = InetAddress.getLocalHost().getHostAddress();
            }
        } catch (Exception ex) {
            KQLOG.WX(ex);
        }
    }
    
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/16 $";
}
