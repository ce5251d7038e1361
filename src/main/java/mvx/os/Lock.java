package mvx.os;

/**
 * A Lock object can be used for mutually exclusive access.
 * Each Lock object must be exclusively owned by a thread,
 * and each thread not owning the Lock will wait for its
 * release.
 */
public class Lock 
{
    private boolean locked;

    /**
     * Passing true makes the lock start held, so the first get() waits for a release().
     */
    public Lock(boolean init)
    {
        locked = init;
    }

    /**
     * The loop rechecks after each wakeup, because notifyAll wakes every waiter but only one may
     * take the lock.
     */
    public final synchronized void get() throws InterruptedException 
    {
        while (locked) wait();
        locked = true;
    }

    public final synchronized void release()
    {
        locked = false;
        notifyAll();
    }
    
    public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
