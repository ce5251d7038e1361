package mvx.os;

import com.lawson.m3.systools.SysInfo;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import mvx.app.common.MvxLang;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.SysParms;
import mvx.util.KQLOG;

public class MvxThread extends Thread {

    /**
     * Defaults to the system user from SysParms when the thread object is built; setUid() can
     * replace it later.
     */
    private String uid = SysParms.getSYUSR();
    private boolean bCondemned = false;
    private int grace = 0;
    private Hashtable propertyTable = null;
    private boolean bUndead = false;
    private boolean bForceKill = false;
    private boolean bKilled = false;
    private static IThreadIdProvider idProvider = null;
    /**
     * super.hashCode() is needed because hashCode() here returns threadId itself. Until setId()
     * runs inside run(), the id is this identity hash.
     */
    private int threadId = super.hashCode();
    private long startTime;
    private String status;
    private boolean killMeIfYouCan = false;
    /**
     * Holds one TimerInfo per timer name.
     */
    private HashMap timerMap = new HashMap();
    /**
     * Used to track whether threadId has been set or not. Can be use to let
     * threads wait until the threadId is properly setup.
     */
    private boolean[] idIsSet = {false};

    /**
     * Creates a new instance of MvxThread
     */
    public MvxThread(ThreadGroup tg, String name) {
        super(tg, name);
        this.startTime = System.currentTimeMillis();
    }

    public MvxThread(String name) {
        super(name);
        this.startTime = System.currentTimeMillis();
    }

    public MvxThread() {
        this.startTime = System.currentTimeMillis();
    }

    public MvxThread(Runnable r) {
        super(r);
        this.startTime = System.currentTimeMillis();
    }

    public boolean getKillMe() {
        return this.killMeIfYouCan;
    }

    public void setKillMe(boolean doIt) {
        this.killMeIfYouCan = doIt;
    }

    /**
     * Replaces any timer with the same name. The replaced timer is returned with currentTime set
     * to now, so its getAge() is how long it ran. If no timer had that name, null is returned.
     * Example: started at 1000 and restarted at 4000 gives a returned age of 3000.
     */
    public TimerInfo startTimer(String tName, String infoString) {
        long now = System.currentTimeMillis();
        TimerInfo oldTI = (TimerInfo) timerMap.put(tName, new TimerInfo(infoString, now));
        if (oldTI != null) {
            oldTI.currentTime = now;
            return oldTI;
        }
        return null;
    }

    /**
     * Sets currentTime to now so getAge() gives the time elapsed so far; the timer stays in the
     * map.
     */
    public TimerInfo getTimer(String tName) {
        TimerInfo oldTI = (TimerInfo) timerMap.get(tName);
        if (oldTI != null) {
            oldTI.currentTime = System.currentTimeMillis();
            return oldTI;
        }
        return null;
    }

    /**
     * Like getTimer(), but the timer is also taken out of the map.
     */
    public TimerInfo removeTimer(String tName) {
        TimerInfo oldTI = (TimerInfo) timerMap.remove(tName);
        if (oldTI != null) {
            oldTI.currentTime = System.currentTimeMillis();
            return oldTI;
        }
        return null;
    }

    // Resolves the thread id and wakes threads waiting in getThreadIdSafe().
    private void setId() {
        // idIsSet is both the lock and the flag that getThreadIdSafe() waits on. The flag must be
        // set before notifyAll(), or a waiter could wake up and wait again.
        synchronized (idIsSet) {
            if (SysInfo.isLibraryLoaded()) {
                // getCurrentThreadId() reads the calling thread, so this only gives this thread's
                // id when called from run().
                threadId = (int) SysInfo.getCurrentThreadId();
            }
            // A loaded provider overrides the native id.
            if (idProvider != null) {
                threadId = idProvider.getThreadId();
            }
            idIsSet[0] = true;
            idIsSet.notifyAll();
        }
    }

    /**
     * Static method to inquire about "condemned" status of the current (self)
     * thread.
     */
    public static boolean condemned() {
        // Throws ClassCastException when called from a thread that is not an MvxThread.
        return currentMvxThread().isCondemned();
    }

    /**
     * Returns whether this thread has been marked as condemned.
     */
    public boolean isCondemned() {
        return bCondemned;
    }

    /**
     * Return the creation timestamp of the thread. Note: this "startTime" is
     * close to, but is not exactly the same as, the time thread.start() is
     * called
     */
    public long getStartTime() {
        return startTime;
    }

    public void setCondemned(boolean bCondemned) {
        this.bCondemned = bCondemned;
    }

    public int getGrace() {
        return grace;
    }

    public void setGrace(int grace) {
        this.grace = grace;
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * A null value removes the key. The table is created on first use. A null key makes Hashtable
     * throw NullPointerException.
     */
    public void setProperty(String key, Object o) {
        if (propertyTable == null) {
            propertyTable = new Hashtable();
        }
        if (o == null) {
            propertyTable.remove(key);
            return;
        }
        propertyTable.put(key, o);
    }

    public Object getProperty(String key) {
        if (propertyTable == null) {
            return null;
        }
        return propertyTable.get(key);
    }

    /**
     * Returns null, not an empty enumeration, when no property was ever set.
     */
    public Enumeration getProperties() {
        if (propertyTable != null) {
            return propertyTable.keys();
        }
        return null;
    }

    /**
     * Invoked before action is taken to "kill" a thread (if thread is not going
     * to finish by itself during its grace period).
     */
    public void preCleanup() {
    }

    /**
     * Invoked after a thread is declared dead. Action to be taken includes
     * freeing of resources (DB command, connections, reference to objects, etc)
     */
    public void finalCleanup() {
    }

    /**
     * Method to short-cut for retrieving the current thread as a MvxThread.
     */
    public static MvxThread currentMvxThread() {
        return (MvxThread) currentThread();
    }

    public static void sleepSeconds(int seconds) {
        try {
            // The 1000L keeps the multiplication in long, so large second counts do not overflow
            // int. The interrupt is re-asserted so callers can still see it.
            sleep(seconds * 1000L);
        } catch (InterruptedException ex) {
            currentThread().interrupt();
        }
    }

    public static void sleepMillis(int millis) {
        try {
            sleep(millis);
        } catch (InterruptedException ex) {
            currentThread().interrupt();
        }
    }

    /**
     * Marks the thread as killed, runs finalCleanup() and interrupts it. If the
     * thread is still alive afterwards it is flagged as undead.
     */
    public void kill() {
        // bKilled is set before finalCleanup() so cleanup code can tell it is running because of a
        // kill.
        bKilled = true;
        finalCleanup();
        if (isAlive()) {
            interrupt();
        }
        // interrupt() does not stop the thread at once. A thread still alive at this instant is
        // flagged undead.
        if (isAlive()) {
            bUndead = true;
        }
    }

    public boolean isUndead() {
        return bUndead;
    }

    public void impale() {
        // Forcible stop through Thread.stop(). Unlike kill(), it runs no cleanup hook and sets no
        // flags.
        stop();
    }

    public boolean getForceKill() {
        return bForceKill;
    }

    public void setForceKill() {
        this.bForceKill = true;
    }

    public boolean isKilled() {
        return bKilled;
    }

    /**
     * An unique identifier of this thread. May or may not match the JVM Id of
     * the thread doing the work.
     */
    public int getThreadId() {
        return threadId;
    }

    /**
     * An unique identifier of this thread. May or may not match the JVM Id of
     * the thread doing the work.
     *
     * This version will wait until the threadId is properly setup before
     * returning. Avoid using if you don't want to sleep until threadId is set.
     */
    public int getThreadIdSafe() {
        // Blocks until setId() has run, which happens only once the thread has entered run().
        // Interrupts are swallowed and the wait goes on.
        synchronized (idIsSet) {
            while (!idIsSet[0]) {
                try {
                    idIsSet.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
        return this.threadId;
    }

    public String getThreadIdHex() {
        return Integer.toHexString(threadId);
    }

    /**
     * A null thread gives 0. A plain Thread gives its own hashCode().
     */
    public static int getThreadId(Thread t) {
        if (t instanceof MvxThread) {
            return ((MvxThread) t).getThreadId();
        }
        if (t != null) {
            return t.hashCode();
        }
        return 0;
    }

    /**
     * Provide a mechanism to use the hashCode function as thread identifier
     * that can be used with log tracer to better identify the thread in the
     * log.
     */
    @Override
    public int hashCode() {
        // The value changes when setId() runs. An MvxThread stored in a hash collection before it
        // starts may not be found there afterwards.
        return threadId;
    }

    /**
     * Override the standard Thread.run to capture and setup thread specific
     * data and invariants.
     */
    @Override
    public void run() {
        // setId() must come first so the id belongs to the native thread now running, and so that
        // waiters in getThreadIdSafe() are released.
        setId();
        try {
            this.runThread();
        } catch (Throwable t) {
            // No Throwable leaves run(). Errors also get a dump file named from the error text,
            // the thread name, the date and the time. Any failure while creating that file is
            // ignored.
            KQLOG.EX("MvxThread "+this.getName()+" ended with uncaught exception:",t);
            if (t instanceof Error) {
                try {
                    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
                    String dstPath = mdir.getLogPath();
                    String fileName = t+"-"+this.getName()+"-"+MvxLang.movexDate()+"-"+MvxLang.movexTimeString()+".txt";
                    FileWriter fw = new FileWriter(dstPath+fileName);
                    PrintWriter pw = new PrintWriter(fw);
                    pw.close();
                    KQLOG.E("An EXCEPTION dump log has been created: "+dstPath+fileName);
                } catch (Throwable tt) {
                }
            }
        }
    }

    /**
     * To be overridden.
     */
    public void runThread() {
    }

    /**
     * Waits on the given object; returns false if interrupted.
     */
    public static boolean waitObject(Object o) {
        // The caller must already hold o's monitor, or wait() throws IllegalMonitorStateException,
        // which is not caught. When interrupted, the interrupt status is left cleared.
        try {
            o.wait();
        } catch (InterruptedException ex) {
            return false;
        }
        return true;
    }

    /**
     * Synchronizes on the given object and waits on it; returns false if
     * interrupted.
     */
    public static boolean waitObjectSync(Object o) {
        try {
            synchronized (o) {
                o.wait();
            }
        } catch (InterruptedException ex) {
            return false;
        }
        return true;
    }

    /**
     * Synchronizes on the given object and notifies one waiter.
     */
    public static void notifySync(Object o) {
        synchronized (o) {
            o.notify();
        }
    }

    /**
     * Synchronizes on the given object and notifies all waiters.
     */
    public static void notifyAllSync(Object o) {
        synchronized (o) {
            o.notifyAll();
        }
    }

    static void loadIdProvider() {
        try {
            // Looks up a class named ThreadIdProvider in the default package. If it is absent,
            // idProvider stays null and the native or identity id is used. Only the three listed
            // exceptions are absorbed.
            Class c = Class.forName("ThreadIdProvider");
            idProvider = (IThreadIdProvider) c.newInstance();
        } catch (ClassNotFoundException ex) {
        } catch (InstantiationException ex) {
        } catch (IllegalAccessException ex) {
        }
    }

    public String getStatus() {
        // Falls back to the class name when no status has been set.
        return (status != null) ? status : this.getClass().getName();
    }

    public void setStatus(String status) {
        this.status = status;
    }
    /**
     * lastCpu of 0 means no sample has been taken yet.
     */
    long lastCpu = 0;
    long lastTimer = 0;
    int lastUsage = 0;
    /**
     * 0 means idle. A positive value is the millisecond time when high usage began. -1 means the
     * timer has fired.
     */
    long runawayTimer = 0;

    public void updateCpuUsage() {
        if (SysInfo.isLibraryLoaded()) {
            long cpu = SysInfo.getThreadUserTime(threadId) + SysInfo.getThreadKernelTime(threadId);
            long timer = SysInfo.getTimeNanos();
            // The first call only records a baseline. lastTimer takes a fresh reading, not timer.
            if (lastCpu == 0) {
                lastCpu = cpu;
                lastTimer = SysInfo.getTimeNanos();
                return;
            }
            // Zero elapsed time would make the long division below throw ArithmeticException.
            if ((timer - lastTimer) == 0) {
                return;
            }
            // Percentage of elapsed time spent on CPU. Example: 30 units of CPU over 60 units of
            // elapsed time gives 50.
            lastUsage = (int) ((cpu - lastCpu) * 100 / (timer - lastTimer));
            lastCpu = cpu;
            lastTimer = timer;

            // runaway timer already popped
            if (runawayTimer < 0) {
                return; // infinity
            }

            // if drops lower, reset timer
            if (lastUsage <= 40) {
                runawayTimer = 0; // reset
                return;
            }

            long millis = System.currentTimeMillis();
            // initialize timer
            if (runawayTimer == 0) {
                runawayTimer = millis;
                return;
            }

            // if timer not pass, just continue ticking
            if ((millis - runawayTimer) <= 60000) {
                return;
            }

            // timer popped set forever
            runawayTimer = -1;

            // still running, we can lower the priority now
            if (this.getPriority() > Thread.MIN_PRIORITY) {
                this.setPriority(this.getPriority() - 1);
                KQLOG.L("Thread " + this.getName() + " priority lowered to " + this.getPriority());
            }
        }
    }

    public int getCpuUsage() {
        return lastUsage;
    }

    static {
        loadIdProvider();
    }

    /**
     * currentTime is stamped only by MvxThread's timer methods. Before that it is 0, so getAge()
     * is meaningless.
     */
    public static class TimerInfo {

        String info;
        long startTime;
        long currentTime;

        public String getInfo() {
            return info;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getCurrentTime() {
            return currentTime;
        }

        public long getAge() {
            return currentTime - startTime;
        }

        public TimerInfo(String info) {
            this(info, System.currentTimeMillis());
        }

        public TimerInfo(String info, long start) {
            this.info = info;
            this.startTime = start;
        }
    }
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/15 $";
}
