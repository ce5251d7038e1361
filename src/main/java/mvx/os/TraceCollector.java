/*
 * Handles trace events only on threads that are MvxJob instances and ignores all others. The first
 * event on such a thread opens a local KQLOG "TRACE" log and keeps its name in a thread-local
 * Trace. Entry, exit and line events are each appended as one line, and finishTrace closes the log
 * and clears the thread's state.
 */
package mvx.os;

import mvx.os.wm.SysInfo;
import mvx.util.KQLOG;

// Receives the calls injected by TraceAdapter and writes them to a per-job trace log.
public class TraceCollector {

    /**
     * Holds one Trace per thread, so each job writes its own log without locking.
     */
    static ThreadLocal traceLocal = new ThreadLocal();

    public static void startMethod(String className, String methodName) {
        Trace trace = getTrace();
        if (trace == null) {
            return;
        }
        // Strips the package path, so "a/b/Foo" becomes "Foo". A name with no slash is kept whole,
        // because lastIndexOf returns -1.
        String appName = className.substring(className.lastIndexOf('/') + 1);
        StringBuffer sb = new StringBuffer(255);
        sb.append("METHOD > ");
        sb.append(methodName);
        sb.append(' ');
        sb.append(className);
        sb.append(' ');
        sb.append(SysInfo.findClassFile(appName));
        KQLOG.logLocal("TRACE", sb.toString());
    }

    public static void endMethod(String className, String methodName) {
        Trace trace = getTrace();
        if (trace == null) {
            return;
        }
        StringBuffer sb = new StringBuffer(255);
        sb.append("METHOD < ");
        sb.append(methodName);
        sb.append(' ');
        sb.append(className);
        KQLOG.logLocal("TRACE", sb.toString());
    }

    private static Trace getTrace() {
        // only MvxJob threads are traced
        if (!(Thread.currentThread() instanceof MvxJob)) {
            return null;
        }
        Trace trace = (Trace) traceLocal.get();
        if (trace == null) {
            trace = new Trace();
            String fileName = KQLOG.startLocalLog("TRACE", "trace", true, MvxJob.currentMvxJob());
            // Nothing is stored on failure, so every later event on this thread tries to open the
            // log again and logs the error again.
            if (fileName == null) {
                KQLOG.E("Failed to start trace");
                return null;
            }
            trace.fileName = fileName;
            traceLocal.set(trace);
            KQLOG.I("Starting trace " + trace.fileName);
        }
        return trace;
    }

    public static void collectTrace(int line) {
        Trace trace = getTrace();
        if (trace == null) {
            return;
        }
        KQLOG.logLocal("TRACE", Integer.toString(line));
    }

    public static void finishTrace() {
        Trace trace = (Trace) traceLocal.get();
        if (trace == null) {
            return;
        }
        if (trace.fileName != null) { // the trace has started
            KQLOG.stopLocalLog("TRACE", MvxJob.currentMvxJob());
            // Clearing the thread-local means the next traced call on this thread starts a new
            // log.
            traceLocal.set(null);
            KQLOG.I("Finished trace " + trace.fileName);
        }
    }

    /**
     * Per-thread trace state. Only fileName, the name returned by startLocalLog, is set and read
     * here.
     */
    static class Trace {

        String currentClassName = null;
        String fileName = null;
        int level = -1;
        String method = null;
    }
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
