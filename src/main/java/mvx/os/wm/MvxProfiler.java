/*
 * Measures nested, named sections of work for a session and records wall time and thread CPU time
 * for each section. setProfileEntry pushes a named level onto a fixed stack of up to 100 timers,
 * and resetProfileEntry pops it. Each level's time is charged to a MvxJobPerf record keyed by the
 * level's name. Records live in a per-instance table and, while global profiling is on, also in a
 * static table that all instances share; each table is guarded by synchronizing on it. A nested
 * level's time is charged only to the inner name, while the cumulative fields include nested time.
 * Either table can be streamed to a socket or written as a CSV file under the configured log path.
 */
package mvx.os.wm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import com.lawson.m3.systools.SysInfo;

import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;

public class MvxProfiler {

    public MvxProfiler() {
        initProfiler();
    }

    /**
     * Sets bits after the delegated constructor, so the given option bits replace the default
     * g_bits copied in initProfiler.
     */
    public MvxProfiler(long bits) {
        this();
        this.bits = bits;
    }

    /**
     *
     * Tests if profiler is enabled for this session. Useful for block profiler entries
     */
    public boolean isProfiling(int flag) {
        // Only T_MEM depends on options: it is on when bit b_bytes (1 << 11, value 2048) is set in
        // bits. For example, bits 2049 enables it and bits 1 does not.
        if ((flag & T_MEM) != 0)
            return (bits & b_bytes) != 0;
        // All other flags are always profiled
        return true;
    }

    /**
     *
     * Renames current profile entry for the proper grouping
     * If multiple temporary entries are created they can be grouped here with a common label
     */
    public void renameCurrentProfileEntry(String add) {
        // Requires an open entry (timerPtr > 0). The changed name becomes the key used when the
        // entry closes, so time charged from now on lands under "name add". Slices already charged
        // under the old name stay there.
        timerName[timerPtr - 1].strcat(" ").strcat(add);
    }

    /**
     *
     * Inits profiler data containers
     */
    private void initProfiler() {
        // Entries are put under their String names but looked up with CString keys, and the table
        // hashes both through the CString calculator. Reusing the table with clear() keeps that
        // calculator.
        if (profTable == null) {
            profTable = new MvxHashtable();
            profTable.setHashCalculator(new CString.HashCalculator());
        }
        else {
            profTable.clear();
        }
        // Each stack slot gets a reusable buffer with capacity 512. Names are copied into it with
        // strcpy, so the slots must exist before the first setProfileEntry.
        for (int i = 0; i < TIMER_LEN; i++ ) {
            timerName[i] = new CString(512);
        }
        // New profilers start with the global default options; the bits constructor overrides
        // them.
        bits = g_bits;
    }

    /**
     *
     * Allocate new profiling entry to functional level given by code
     */
    public void setProfileEntry(String type, CString name) {

        // At most TIMER_LEN (100) levels may be open; a deeper call is logged and ignored, leaving
        // the stack unchanged.
        if (timerPtr >= TIMER_LEN) {
            KQLOG.E("MvxProfiler.resetProfileEntry stack overflow");
            Thread.dumpStack();
            return;
        }

        long _time = 0;
        long _cpu = 0;

        // Wall time is in microseconds either way. Without the native library it comes from the
        // millisecond clock times 1000, and CPU stays 0, so the CPU columns stay zero.
        if (SysInfo.isLibraryLoaded()) {
            _time = SysInfo.getTimeMicros();
            _cpu = (SysInfo.getCurrentThreadUserTime() + SysInfo.getCurrentThreadKernelTime()) / 1000;
        } else {
	            _time = System.currentTimeMillis() * 1000;
            _cpu = 0;
        }

        // Before pushing, charge the enclosing level for the time since it last resumed, so later
        // it is billed only for its own work. Example: if the outer level opened at 1000 and the
        // inner one opens at 1500, the outer record gains timer 500 and timerLast 500.
        if (timerPtr > 0) {
            long diffTimer = _time - timer[timerPtr - 1];
            long diffCpu = _cpu - cpu[timerPtr - 1];

            CString tmpName = timerName[timerPtr - 1];

            MvxJobPerf p;
            synchronized (profTable) {
                p = (MvxJobPerf) profTable.get(tmpName);
                if (p == null) {
                    p = new MvxJobPerf(timerType[timerPtr - 1], tmpName);
                    profTable.put(p.name, p);
                }

                // timerCumul is not touched here; the outer level's whole span is added to it when
                // that level closes.
                p.timer += diffTimer;
                p.cpuTime += diffCpu;
                p.timerLast += diffTimer;
                p.cpuTimeLast += diffCpu;
            }

            // Global records get the same self-time slice but not the Last fields, which
            // resetProfileEntry copies from the local record.
            if (bProfGlobal) {
                // The global table may be reset concurrently,
                // hence the write op is in a try/catch statement
                try {
                    synchronized (profTableGlobal) {
                        p = (MvxJobPerf) profTableGlobal.get(tmpName);
                        if (p == null) {
                            p = new MvxJobPerf(timerType[timerPtr - 1], tmpName);
                            profTableGlobal.put(p.name, p);
                        }

                        p.timer += diffTimer;
                        p.cpuTime += diffCpu;
                    }
                } catch (Exception ex) {
                    KQLOG.EX("Profiler lost for " + Thread.currentThread().getName(), ex);
                }
            }
        }

        timerType[timerPtr] = type;
        // a job without a session (no programs called) has no call stack to prefix
        if(fullCallStackMode && MvxJob.currentMvxJob().getSession() != null){
       		timerName[timerPtr].strcpy(MvxJob.currentMvxJob().getSession().getCallStackString(-1));
       		timerName[timerPtr].strcat("->");
       		timerName[timerPtr].strcat(name);
        }else{
        	timerName[timerPtr].strcpy(name);
        }
        // timer marks when this level last resumed and is moved forward when nested levels close;
        // timerCumul keeps the opening time for the inclusive total.
        timer[timerPtr] = _time;
        timerCumul[timerPtr] = _time;
        cpu[timerPtr] = _cpu;
        cpuCumul[timerPtr] = _cpu;

        // The record for the new name is created if needed and its Last fields are zeroed, so they
        // hold only this invocation's self time.
        synchronized (profTable) {
            CString tmpName = timerName[timerPtr];
            MvxJobPerf p = (MvxJobPerf) profTable.get(tmpName);
            if (p == null) {
                p = new MvxJobPerf(timerType[timerPtr], tmpName);
                profTable.put(p.name, p);
            }
            p.timerLast = 0;
            p.cpuTimeLast = 0;
        }

        timerPtr++;
    }

    /**
     *
     * Resets profiling entry at current level and dumps recorded statistics
     * into the session collection.
     */
    public void resetProfileEntry() {

        // Closing with no open level is logged and ignored.
        if (timerPtr <= 0) {
            KQLOG.E("MvxProfiler.resetProfileEntry stack underflow");
            Thread.dumpStack();
            return;
        }

        long _time = 0;
        long _cpu = 0;

        if (SysInfo.isLibraryLoaded()) {
            _time = SysInfo.getTimeMicros();
            _cpu = (SysInfo.getCurrentThreadUserTime() + SysInfo.getCurrentThreadKernelTime()) / 1000;
        } else {
	            _time = System.currentTimeMillis() * 1000;
            _cpu = 0;
        }

        // Pop first so that timerPtr indexes the level being closed.
        timerPtr--;
        CString tmpName = timerName[timerPtr];

        // diffTimer is self time since the level last resumed; diffTimerCumul spans the whole
        // invocation, nested levels included. Continuing the example: the inner level closes at
        // 1800 and adds 300 to both. The outer closes at 2000 and adds 200 self time (700 in
        // total) and 1000 cumulative.
        long diffTimer = _time - timer[timerPtr];
        long diffCpu = _cpu - cpu[timerPtr];
        long diffTimerCumul = _time - timerCumul[timerPtr];
        long diffCpuCumul = _cpu - cpuCumul[timerPtr];

        // Update local rec. If not found create new.
        MvxJobPerf p, px;
        synchronized (profTable) {
            p = (MvxJobPerf) profTable.get(tmpName);
            if (p == null) {
                p = new MvxJobPerf(timerType[timerPtr], tmpName);
                profTable.put(p.name, p);
            }

            p.timer += diffTimer;
            p.cpuTime += diffCpu;
            p.timerCumul += diffTimerCumul;
            p.cpuTimeCumul += diffCpuCumul;
            p.timerLast += diffTimer;
            p.cpuTimeLast += diffCpu;
            // count is the number of completed invocations, and it is what the dump divides by.
            p.count++;
        }
        // Kept so the global record can copy this session's Last values and memory reading.
        px = p;

        // Update global rec. If not found create new.
        if (bProfGlobal) {
            // The global table may be reset concurrently,
            // hence the write op is in a try/catch statement
            try {
                synchronized (profTableGlobal) {
                    p = (MvxJobPerf) profTableGlobal.get(tmpName);
                    if (p == null) {
                        p = new MvxJobPerf(timerType[timerPtr], tmpName);
                        profTableGlobal.put(p.name, p);
                    }

                    p.timer += diffTimer;
                    p.cpuTime += diffCpu;
                    p.timerCumul += diffTimerCumul;
                    p.cpuTimeCumul += diffCpuCumul;
                    p.timerLast = px.timerLast;
                    p.cpuTimeLast = px.cpuTimeLast;
                    // The global record keeps the largest memory figure seen across sessions.
                    if (px.memUsed > p.memUsed)
                        p.memUsed = px.memUsed;
                    p.count++;
                }
            } catch (Exception ex) {
                KQLOG.EX("Profiler lost for " + Thread.currentThread().getName(), ex);
            }
        }

        // Clearing the buffer lets the next setProfileEntry at this depth reuse the slot.
        timerName[timerPtr].clear();

        // Back to previous counts if nesting
        if (timerPtr > 0) {
            // Resume the enclosing level from now, so the time spent in the closed level is not
            // charged to it as well.
            timer[timerPtr - 1] = _time;
            cpu[timerPtr - 1] = _cpu;
        }

    }

    /**
     *
     * Set counters (bytes, refs) for profile entry.
     */
    public void setProfileCounter(int type, int value) {

        // Without an open entry there is nothing to attach the value to, so it is dropped.
        if (timerPtr == 0)
            return;

        MvxJobPerf p;
        CString tmpName = timerName[timerPtr - 1];
        String tmpType = timerType[timerPtr - 1];

        synchronized (profTable) {

            p = (MvxJobPerf) profTable.get(tmpName);
            if (p == null) {
                p = new MvxJobPerf(tmpType, tmpName);
                profTable.put(p.name, p);
            }
            // Values overwrite rather than add; any other type code only makes sure the record
            // exists.
            switch (type) {
                case T_MEM :
                    p.memUsed = value;
                    break;
                case T_REF :
                    p.refCount = value;
                    break;
            }
        }

        if (bProfGlobal) {
            // The global table may be reset concurrently,
            // hence the write op is in a try/catch statement
            try {
                synchronized (profTableGlobal) {
                    p = (MvxJobPerf) profTableGlobal.get(tmpName);
                    if (p == null) {
                        p = new MvxJobPerf(tmpType, tmpName);
                        profTableGlobal.put(p.name, p);
                    }

                    switch (type) {
                        case T_MEM :
                            p.memUsed = value;
                            break;
                        case T_REF :
                            p.refCount = value;
                            break;
                    }
                }
            } catch (Exception ex) {
                KQLOG.EX("Profiler lost for " + Thread.currentThread().getName(), ex);
            }
        }
    }

    /**
     *
     * Get counters (bytes, refs) for profile entry.
     */
    public int getProfileCounter(int type) {

        // The result is -1 when no entry is open, when no record holds its name, or when the type
        // is neither T_MEM nor T_REF.
        if (timerPtr == 0)
            return -1;

        MvxJobPerf p;
        CString tempName = timerName[timerPtr - 1];

        // The global record is preferred when global profiling is on and that table holds the
        // name; otherwise the session record is read.
        if (bProfGlobal) {
            // The global table may be reset concurrently,
            // hence the read op is in a try/catch statement
            try {
                synchronized (profTableGlobal) {
                    p = (MvxJobPerf) profTableGlobal.get(tempName);
                    if (p != null) {
                        switch (type) {
                            case T_MEM :
                                KQLOG.D("Got Mem" + p.memUsed);
                                return (int) p.memUsed;
                            case T_REF :
                                KQLOG.D("Got Ref" + p.refCount);
                                return (int) p.refCount;
                        }
                    }
                }
            } catch (Exception ex) {
                KQLOG.EX("Profiler lost for " + Thread.currentThread().getName(), ex);
            }
        }

        synchronized (profTable) {
            p = (MvxJobPerf) profTable.get(tempName);
            if (p != null) {
                switch (type) {
                    case T_MEM :
                        return (int) p.memUsed;
                    case T_REF :
                        return (int) p.refCount;
                }
            }
        }

        return -1;
    }

    /**
     *
     * Returns enumeration of currently recorded profiling list
     */

    public Enumeration getProfileData() {
        return profTable.elements();
    }

    /**
     *
     * Returns enumeration of the global recorded profiling list
     */

    public static Enumeration getGlobalProfileData() {
        // Reads the current static table, which is null after setGlobalProfile(false, ...).
        return profTableGlobal.elements();
    }

    /**
     *
     * Dumps global profile to socket
     */

    public static void writeGlobalProfileData(MvxSocket sockClient) throws IOException {
        Enumeration en = getGlobalProfileData();
        writeProfileData(sockClient, en);
    }

    /**
     *
     * Dumps stored profile to socket
     */
    public void writeProfileData(MvxSocket sockClient) throws IOException {
        Enumeration en = getProfileData();
        writeProfileData(sockClient, en);
    }

    /**
     *
     * Dumps stored profile to socket
     */
    private static void writeProfileData(MvxSocket sockClient, Enumeration en) throws IOException {
        // Stream format: each record is an int 1, then type and name as UTF, then nine longs in
        // this order: count, timer, timerCumul, timerLast, cpuTime, cpuTimeCumul, cpuTimeLast,
        // memUsed, refCount. An int 2 ends the list.
        while (en.hasMoreElements()) {
            MvxJobPerf p = (MvxJobPerf) en.nextElement();
            sockClient.writeInt(1);
            sockClient.writeUTF(p.type);
            sockClient.writeUTF(p.name);
            sockClient.writeLong(p.count);
            sockClient.writeLong(p.timer);
            sockClient.writeLong(p.timerCumul);
            sockClient.writeLong(p.timerLast);
            sockClient.writeLong(p.cpuTime);
            sockClient.writeLong(p.cpuTimeCumul);
            sockClient.writeLong(p.cpuTimeLast);
            sockClient.writeLong(p.memUsed);
            sockClient.writeLong(p.refCount);
        }
        sockClient.writeInt(2);
        sockClient.flush();
    }

    public String dumpProfile() {
        // The session table is written to a file tagged with the calling thread's name.
        return dumpProfile(Thread.currentThread().getName());
    }

    public String dumpProfile(String tName) {
        return dumpProfile(profTable, staticLogPath, tName);
    }

    public static String dumpGlobalProfile() {
        // Returns the written file name, or null when global profiling is off or the file cannot
        // be opened.
        if (bProfGlobal)
            return dumpProfile(profTableGlobal, staticLogPath, "SUBS");
        else
            return null;
    }

    /**
     * Enabling starts an empty global table and drops any earlier one; disabling detaches the
     * table first and dumps it if asked. The result is the file name, null if that dump failed, or
     * "OK". g_bits affects only profilers created afterwards.
     */
    public static String setGlobalProfile(boolean bProf, long bits, boolean dump) {
        bProfGlobal = bProf;
        g_bits = bits;
        if (bProf) {
            profTableGlobal = new MvxHashtable();
            profTableGlobal.setHashCalculator(new CString.HashCalculator());
        } else {
            MvxHashtable mp = profTableGlobal;
            profTableGlobal = null;
            if (dump && mp != null)
                return dumpProfile(mp, staticLogPath, "SUBS");
        }
        return "OK";
    }

    public static boolean getGlobalProfile() {
        return bProfGlobal;
    }

    /**
     *
     * Dump a given profile table to a file
     */
    private static String dumpProfile(MvxHashtable prof, String path, String name) {

        // A separator is appended when missing, so the file name can be concatenated onto the
        // directory.
        if (!path.endsWith(System.getProperty("file.separator")))
            path += System.getProperty("file.separator");

        // The name is PROF-<name>-na- plus a timestamp to the millisecond and a four-digit random
        // suffix (42 becomes 0042), which keeps concurrent dumps apart.
        String fileName = path + "PROF-" + name + "-na-";
        fileName += MvxProfiler.dateFormat.format(new Date());
        fileName += randomSuffixFormat.format((int) (Math.random() * 10000));
        fileName += ".csv";

        KQLOG.I("Dumping profile log to " + fileName);

        PrintWriter out;

        try {
            // If the file cannot be opened, the error is logged and null is returned.
            out = new PrintWriter(new FileOutputStream(fileName));
        } catch (IOException ex) {
            KQLOG.EX("MvxProfiler.dumpProfile:", ex);
            return null;
        }

        Enumeration en = prof.elements();
        DecimalFormat f = new DecimalFormat("0.##");

        out.println(
            "Type"
                + csvSeparator
                + "Task"
                + csvSeparator
                + "Count"
                + csvSeparator
                + "Time"
                + csvSeparator
                + "Time/Count"
                + csvSeparator
                + "C.Time"
                + csvSeparator
                + "C.Time/Count"
                + csvSeparator
                + "CPU"
                + csvSeparator
                + "CPU/Count"
                + csvSeparator
                + "C.CPU"
                + csvSeparator
                + "C.CPU/Count"
                + csvSeparator
                + "Bytes"
                + csvSeparator
                + "Ref"
                + csvSeparator
                + "Ref*Mem"
                + csvSeparator);

        while (en.hasMoreElements()) {
            MvxJobPerf p = (MvxJobPerf) en.nextElement();
            // Entries never closed have count 0 and are skipped, which also keeps the per-count
            // columns from dividing by zero.
            if (p.count > 0) {
                out.print(p.type + csvSeparator + p.name + csvSeparator + p.count + csvSeparator);
                // Stored times are divided by 1000 before printing. Wall time is kept in
                // microseconds, so this prints milliseconds; 1500000 prints as 1500.
                out.print(f.format(p.timer / 1000.0) + csvSeparator);
                out.print(f.format(p.timer / (1000.0 * p.count)) + csvSeparator);
                out.print(f.format(p.timerCumul / 1000.0) + csvSeparator);
                out.print(f.format(p.timerCumul / (1000.0 * p.count)) + csvSeparator);
                out.print(f.format(p.cpuTime / 1000.0) + csvSeparator);
                out.print(f.format(p.cpuTime / (1000.0 * p.count)) + csvSeparator);
                out.print(f.format(p.cpuTimeCumul / 1000.0) + csvSeparator);
                out.print(f.format(p.cpuTimeCumul / (1000.0 * p.count)) + csvSeparator);
                out.print(f.format(p.memUsed) + csvSeparator);
                out.print(f.format(p.refCount) + csvSeparator);
                // The product is computed in long arithmetic before formatting.
                out.print(f.format(p.memUsed * p.refCount) + csvSeparator);
                out.println();
            }
        }

        out.close();

        return fileName;
    }

    /**
     * Totals for one name: timer is self time, timerCumul includes nested levels, the Last fields
     * cover only the latest invocation, and count is the number of completed invocations.
     */
    public class MvxJobPerf {

        MvxJobPerf(String type, CString name) {
            this.type = type;
            // Stored as a String and used as this record's key in the table.
            this.name = name.toString();
        }

        long timer = 0;
        long timerCumul = 0;
        long timerLast = 0;
        long cpuTime = 0;
        long cpuTimeCumul = 0;
        long cpuTimeLast = 0;
        long count = 0;
        long memUsed = 0;
        long refCount = 0;
        String type = null;
        String name = null;
    }

    public static final int T_MEM = 1;
    public static final int T_REF = 2;

    // Profiler session table
    MvxHashtable profTable = null;

    /*
     * Starting a new profile requires no more than a clear() of the MvxHashtable;
     * MvxJobPerf entries are created on a need base instead of stacking them.
     * This way the caller may reuse the object for as long as it's desired.
     */

    // Temporary timers, stack etc
    static final int TIMER_LEN = 100;

    /**
     * Parallel arrays form the stack of open levels; timerPtr is both the number of open levels
     * and the index of the next free slot.
     */
    CString[] timerName = new CString[TIMER_LEN];
    String[] timerType  = new String[TIMER_LEN];
    long[] timer        = new long[TIMER_LEN];
    long[] timerCumul   = new long[TIMER_LEN];
    long[] cpu          = new long[TIMER_LEN];
    long[] cpuCumul     = new long[TIMER_LEN];
    int timerPtr        = 0;

    // Profiling option bits for this session
    long bits = 0;

    // Default option bits for new profilers
    static long g_bits = 0;

    // Bit enabling byte count instrumentation (see isProfiling)
    private final static long b_bytes = (1 << 11);

    // Static global profiler section.
    static boolean bProfGlobal = false;
    /**
     * Shared by all instances. The static initializer creates it, and setGlobalProfile replaces it
     * or sets it to null.
     */
    static MvxHashtable profTableGlobal = null;

    /**
     * Shared formatter for the timestamp part of dump file names.
     */
    static private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
    static private final DecimalFormat randomSuffixFormat = new DecimalFormat("0000");

    static private char csvSeparator;
    
    static private String staticLogPath;

    // Entry names are prefixed with the session call stack when set
    private boolean fullCallStackMode = true;

    public static String version;

    /**
     * Runs once at class load. It reads the CSV separator and log path from the directory and
     * creates an empty global table, even though global profiling starts off.
     */
    private static void initParameters() {
    	MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    	csvSeparator = mdir.getCsvSeparatorChar();
        profTableGlobal = new MvxHashtable();
        profTableGlobal.setHashCalculator(new CString.HashCalculator());
    	staticLogPath = mdir.getLogPath();
    }

    static {
        initParameters();
        version = "$Revision: /main/DEV_12/SP_12.4.6/17 $";
    }

}
