package mvx.os.wm;

import java.io.PrintStream;
import java.util.Enumeration;

import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxLongHashtable;

/**
 * The PerfMon class is a container for all centralized performance
 * counters.
 *
 */
public class PerfMon
{
    private static MvxLongHashtable perfTable = new MvxLongHashtable();
    private static MvxHashtable regTable     	= new MvxHashtable();
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";

    public interface ICounter
    {
        /**
         * Should return the actual counter value.  A negative value
         * means that no value exists.
         *
         * @return the value of this counter
         */
        public long getValue();
    }

    public interface IModule
    {
        public void loadCounters();
    }

    static {
        // Runs after perfTable and regTable are initialised above, so modules may register or set
        // counters from loadCounters.
        loadModules();
    }

    /**
     * Sets the value of a performance counter.
     *
     * @param       counter Name of counter
     * @param       value Value of counter
     */

    public static long setCounter(String counter, long value)
    {
        return perfTable.put(counter, value);
    }

    /**
     * Gets the value of a performance counter.
     *
     * @param       counter Name of counter
     * @return      Value of counter
     */

    public static long getCounter(String counter)
    {
        return perfTable.getLong(counter);
    }

    /**
     * Adds to a performance counter.
     *
     * @param       counter Name of counter
     * @param       value Value to add to counter
     * @return      Value of the counter after the add has been done
     */

    public static long addToCounter(String counter, int value)
    {
        long val = perfTable.getLong(counter);
        // Integer.MIN_VALUE marks a counter that has no value yet
        if (val == Integer.MIN_VALUE)
            val = value;
        else
            val += value;
        return setCounter(counter, val);
    }

    /**
     * Register a dynamic performance counter
     *
     * @param    counter Name of counter.
     * @param    c       Counter to register
     */
    public static void registerCounter(String counter, ICounter c)
    {
        regTable.put(counter, c);
    }

    /**
     * Dump performance info to a PrintStream
     *
     * @param    out print stream
     */
    public static void dumpInfo(PrintStream out)
    {
        // Lists only the static table. Registered counters appear only after updateCounters has
        // copied them in.
        MvxLongHashtable.Enumerator en = (MvxLongHashtable.Enumerator)perfTable.elements();
        MvxLongHashtable.Entry      e;
        while (en.hasMoreElements()) {
            e = en.nextEntryElement();
            out.println(e.getKey() + " : " + e.getValue());
        }
    }

    /**
     * Update the registered counters into the
     * static performance counter hashtable.
     *
     */
    public static void updateCounters()
    {
        MvxHashtable.Enumerator en = (MvxHashtable.Enumerator)regTable.elements();
        ICounter c;
        String   key;
        long     value;
        while (en.hasMoreElements()) {
            c     = (ICounter) en.nextElement();
            key   = (String)en.getKey();
            value = c.getValue();
            // A negative value means no value exists, so the previously stored value is kept.
            if (value < 0)
                continue;
            // A null or empty name is stored under "[blank]" so it still shows in the dump.
            if (key == null || key.length()==0)
                perfTable.put("[blank]", value);
            else
                perfTable.put(key, value);
        }
    }

    /**
     * Load external performance counter modules
     */
    private static void loadModules()
    {
        IModule      m;
        MvxDirectoryShim  mdir = MvxDirectoryProvider.getDirectory();
        String[]     mlist = mdir.getPerfmonModules();
        // A null module list means no modules are configured.
        if (mlist == null)
            return;
        for (int i = 0; i < mlist.length; i++) {
            KQLOG.D("Loading module " + mlist[i]);
            try {
                // Each module needs a no-argument constructor. A failure is logged, and the
                // remaining modules still load.
                m = (IModule)Class.forName(mlist[i]).newInstance();
                m.loadCounters();
            } catch (Exception e) {
                KQLOG.E("PerfMon.loadModules: can not load " + mlist[i]);
            }
        }
    }

    public static Enumeration getCounters()
    {
        return perfTable.elements();
    }
}
