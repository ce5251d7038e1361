/*
 * Runs a single daemon thread that samples PerfMon counters at a fixed interval and writes the
 * changed values to a CSV file. startCounterAgent creates the agent at most once, and only when
 * the directory enables it; the constructor starts the thread. runThread builds the file name from
 * the log path, the owning VM's class, the optional port and flag letters, and the start time.
 * Each written row holds a timestamp followed by key=value pairs for counters whose value changed
 * since the last write. Sampling stops when the owning VM is condemned or the sleep is
 * interrupted.
 */
package mvx.os.wm;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import mvx.os.MvxThread;
import mvx.util.KQLOG;
import mvx.util.MvxLongHashtable;

//CounterAgent takes periodic snapshots of the Performance Counters.
//Parameters can be given to specify logging behaviour.


public class CounterAgent extends MvxThread {
    /**
     * Holds the single agent. It is set once under startSync and never cleared, so later start
     * calls do nothing.
     */
    private static CounterAgent ca = null;
    private static Object startSync = new Object();
    private GenericVM mother;
    private int port;
    private int type;


    /** starts a CounterAgent if none started yet */
    public static void startCounterAgent(GenericVM mother) {
        startCounterAgent(mother,-1,-1);
    }

    /** starts a CounterAgent if none started yet */
    public static void startCounterAgent(GenericVM mother,int port) {
        startCounterAgent(mother,port,-1);
    }

    /** starts a CounterAgent if none started yet */
    public static void startCounterAgent(GenericVM mother,int port,int type) {
        // Returns without starting anything when the agent is disabled or mother is null. The lock
        // keeps two concurrent callers from creating two agents, and a port or type of -1 leaves
        // that part out of the file name.
        if (!doRun || mother == null) {
            return;
        }
        synchronized(startSync) {
            if (ca == null) {
                ca = new CounterAgent(mother,port,type);
            }
        }
    }

    private CounterAgent(GenericVM mother,int port,int type) {
        this.mother = mother;
        this.port = port;
        this.type = type;
        // Marked as a daemon before start, so this thread does not keep the JVM alive.
        setDaemon(true);
        this.start();
    }


    /**
     * Maps each tested flag bit to a letter in a fixed order; for example, 0x82 gives "BX" because
     * B (2) is tested before X (0x80). Zero, and any bits other than the eleven tested, add
     * nothing.
     */
    static public String getFlagsBuf(int subsFlags) {
        StringBuffer flagsBuf = new StringBuffer(10);
        if (subsFlags != 0) {
            if ((subsFlags & 2) != 0) {
                flagsBuf.append('B');
            }
            if ((subsFlags & 1) != 0) {
                flagsBuf.append('I');
            }
            if ((subsFlags & 4) != 0) {
                flagsBuf.append('M');
            }
            if ((subsFlags & 8) != 0) {
                flagsBuf.append('A');
            }
            if ((subsFlags & 0x10) != 0) {
                flagsBuf.append('S');
            }
            if ((subsFlags & 0x20) != 0) {
                flagsBuf.append('R');
            }
            if ((subsFlags & 0x40) != 0) {
                flagsBuf.append('D');
            }
            if ((subsFlags & 0x80) != 0) {
                flagsBuf.append('X');
            }
            if ((subsFlags & 0x100) != 0) {
                flagsBuf.append('Y');
            }
            if ((subsFlags & 0x200) != 0) {
                flagsBuf.append('Z');
            }
            if ((subsFlags & 0x400) != 0) {
                flagsBuf.append('T');
            }
        }
        return (flagsBuf.toString());
    }

    public void runThread() {
        PrintWriter pw = null;

        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
            SimpleDateFormat dfn = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String fileName;
            // The file name is logPath plus a separator if missing, "CounterAgent-", the simple
            // class name of mother, the optional port and flag letters, '-', the start time and
            // ".csv". For a mother of class p.Q on port 5 with type 2 this gives
            // CounterAgent-Q5B-, then the time, then .csv.
            fileName = logPath;
            if (!fileName.endsWith(System.getProperty("file.separator"))) {
                fileName = fileName + System.getProperty("file.separator");
            }
            fileName = fileName + "CounterAgent-";
            String cn = mother.getClass().getName();
            int index;
            if ((index = cn.lastIndexOf('.')) > 0) {
                fileName = fileName + cn.substring(index + 1);
            } else {
                fileName = fileName + cn;
            }
            if (port >= 0) {
                fileName = fileName + port;
            }
            if (type >= 0) {
                fileName = fileName + getFlagsBuf(type);
            }
            fileName = fileName + '-';
            fileName = fileName + dfn.format(new java.util.Date());
            dfn = null;
            fileName = fileName + ".csv";

            pw = new PrintWriter(new FileWriter(fileName));
            boolean interrupted = false;
            pw.print("Time");
            pw.println();
            MvxLongHashtable oldVals = new MvxLongHashtable(50,50.0F);
            StringBuffer sb = new StringBuffer(100);
            // The loop ends when the owning VM is condemned, not this thread, or when the sleep is
            // interrupted.
            while(!mother.isCondemned() && !interrupted) {
                boolean modified = false;

                PerfMon.updateCounters();
                sb.append(df.format(new java.util.Date()));
                MvxLongHashtable.Enumerator en = (MvxLongHashtable.Enumerator)PerfMon.getCounters();
                while (en.hasMoreElements()) {
                    MvxLongHashtable.Entry e = en.nextEntryElement();
                    Object key = e.getKey();
                    long val = e.getValue();
                    long oldVal = oldVals.getLong(key);
                    // Counters whose value equals the last one written are skipped; only changed
                    // ones are appended and remembered.
                    if (oldVal != Long.MIN_VALUE && oldVal == val) {
                        continue;
                    }
                    oldVals.put(key,val);
                    modified = true;
                    sb.append(columnSep);
                    sb.append(key);
                    sb.append('=');
                    sb.append(val);
                }
                // A row is written and flushed only when at least one counter changed, so a quiet
                // period adds no lines; sb is cleared either way.
                if (modified) {
                    pw.println(sb.toString());
                    pw.flush();
                }
                sb.setLength(0);
                try {
                    Thread.sleep(milliSecDelay);
                } catch(InterruptedException ie) {
                    interrupted = true;
                }
            }
            // Marks in the file that the sampling was ended by an interrupt.
            if (interrupted) {
                pw.println("*** Interrupted ***");
            }
            pw.close();
        } catch(IOException e) {
            KQLOG.EX("CounterAgent error writing:",e);
        } finally {
            // Flush and close run again here so the writer is also closed on the IOException path;
            // any error from them is ignored.
            try {
                if (pw != null) {
                    pw.flush();
                    pw.close();
                }
            } catch(Exception e) {
            }
        }
    }

    //Static
    private static boolean doRun = false;
    /**
     * Sampling interval in milliseconds, passed straight to Thread.sleep.
     */
    private static int milliSecDelay;
    private static String logPath;
    /**
     * Separator written before each key=value pair in a row.
     */
    private static char columnSep;

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";

    /**
     * Called from the static initializer, so doRun and the other settings are loaded before any
     * start call.
     */
    private static void initParameters() {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        doRun = mdir.getCounteragentRun();
        milliSecDelay = mdir.getCounteragentDelay();
        logPath = mdir.getLogPath();
        columnSep = mdir.getCsvSeparatorChar();
    }

    static {
        initParameters();
    }
}
