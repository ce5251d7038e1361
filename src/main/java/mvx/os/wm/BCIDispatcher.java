/*
 * Runs a server thread that accepts client sockets on a configured port and passes each one to a
 * ConnectionQueue. An inner monitor thread sweeps Connection.sessionPool and logs off sessions
 * that have been unused too long. A static initializer reads the port, the idle limit, the
 * certificate set and the trusted mode from the directory before any instance exists. Trusted mode
 * picks both the certificate-based server socket and the thread name. serverLoop creates the queue
 * and the socket, and finalCleanup later closes that socket. checkParameters only probes whether
 * the port can be bound.
 */
package mvx.os.wm;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Set;

import mvx.bci.BCIEntry;
import mvx.bci.Connection;
import mvx.bci.ConnectionQueue;
import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.util.KQLOG;
import mvx.util.KeyRing;
import mvx.util.MvxHashtable;

public class BCIDispatcher extends MvxThread {

    public static final int SET_POOL_SIZE = 1001;
    public static final int GET_POOL_INFO = 1002;
    public static final int GET_BCI_SESSIONS = 1003;
    public static final int LOGOFF_SESSION = 1004;
    public static final int PING = 1005;

    static final int DEFAULT_PORT = 9090;
    /**
     * Idle limit in seconds. The monitor multiplies it by 1000 to compare it with millisecond
     * unused times, and initParameters may replace it from the directory.
     */
    static int DEFAULT_DISCONNECT_TIME = 300;

    static int p_port = DEFAULT_PORT;
    static int p_disconnect_time = DEFAULT_DISCONNECT_TIME;
    /**
     * Certificate set read from the directory; it is passed to the server socket only in trusted
     * mode.
     */
    private static Set certsLookup;
    private static boolean isTrusted = false;

    public static boolean isTrusted() {
        return (isTrusted);
    }

    /**
     * Starts as p_port, which the static initializer has already loaded; both constructors
     * overwrite it.
     */
    int port = p_port;
    MvxSocket sockClient;
    MvxServerSocket sockServer;

    /** pool of connections */
    private ConnectionQueue queue = null;
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/17 $";


    BCIDispatcher() {
        this(p_port);
    }

    /**
     * isTrusted is already set by the static initializer when this runs, so the thread name
     * matches the configured mode.
     */
    BCIDispatcher(int port) {
        this.port = port;
        if (isTrusted) {
            setName("BCIDispatcher_Trusted");
        } else {
            setName("BCIDispatcher");
        }
    }

    /**
     * Starts the idle-session monitor and the connection queue before binding, so accepted sockets
     * always have a queue to go to. The method returns when the thread is condemned or when
     * creating the server socket throws.
     */
    private void serverLoop() {
        try {
            BCISessionMonitor session_monitor = new BCISessionMonitor();
            session_monitor.start();
            queue = new ConnectionQueue();
            queue.start();
            if (isTrusted) {
                sockServer = new MvxServerSocket(3, certsLookup, port, 100);
            } else {
                sockServer = new MvxServerSocket(3, port, 100);
            }
            MvxSocket sock = null;
            if (KQLOG.debF) KQLOG.C(128, "BCIDispatcher:" + port);
            while(!isCondemned()) {
                try {
                    sock = (MvxSocket)sockServer.accept();
                    queue.addConnection(sock);
                } catch(Exception ex) {
                    // An InterruptedIOException only sends the loop back to re-check isCondemned,
                    // which lets the thread stop between accepts.
                    if (ex instanceof InterruptedIOException) {
                        continue;
                    } else {
                        KQLOG.EX(ex);
                        try {
                            // Other accept failures are logged and followed by a one-second pause,
                            // so a persistent error does not spin the loop.
                            Thread.sleep(1000);
                        } catch(InterruptedException e) {
                            ;
                        }
                    }
                }
            }
        } catch(IOException ex) {
            ex.printStackTrace();
            if (!isKilled()) KQLOG.EX(ex);
        }
    }

    public void finalCleanup() {
        try {
            sockServer.close();
        } catch(IOException ex) {
            KQLOG.WX(ex);
        }
    }

    public void runThread() {
        serverLoop();
    }

    /**
     * Sweeps the shared session pool repeatedly until this monitor thread is condemned.
     */
    private class BCISessionMonitor extends MvxThread {
        BCISessionMonitor() {
            this.setName("BCISessionMonitor");
        }

        public void run() {
            KQLOG.C(128, "BCISessionMonitor created!");
            while(!isCondemned()) {
                try {
                    // With the default of 300 this sleeps 90000 ms between sweeps, while sessions
                    // are logged off only after more than 300000 ms unused.
                    Thread.sleep(300 * p_disconnect_time);
                } catch(Exception e) {
                    KQLOG.E("BCISessionMonitor.run() - " + e.toString());
                }
                MvxHashtable users = Connection.sessionPool;
                Enumeration e = users.keys();
                while(e.hasMoreElements()) {
                    String pid = (String)e.nextElement();
                    BCIEntry session = (BCIEntry)users.get(pid);
                    KQLOG.C(128, "Unused BCI connection " + session.getUserId() + " - " + session.getUnusedTime() + "ms. (disconnects at " + (p_disconnect_time * 1000) + " ms)");
                    if (session.getUnusedTime() > (p_disconnect_time * 1000)) {
                        // When logoff returns false the session stays in the pool and is checked
                        // again on the next sweep.
                        if (session.logoff()) {
                            KQLOG.C(128, "User " + session.getUserId() + " removed");
                            users.remove(pid);
                        } else {
                            KQLOG.C(128, "User " + session.getUserId() + " is running");
                        }
                    }
                }
            }
        }
    }

    public static void main(String args[]) {
        new BCIDispatcher(p_port).start();
    }

    /**
     * Probes the configured port by opening and closing a plain server socket. setDone runs in the
     * finally block whether or not the probe failed.
     */
    public static void checkParameters(MvxStarter.CheckToken ct) {
        try {
            MvxServerSocket sock = new MvxServerSocket(3, p_port, 100);
            sock.close();
        } catch(IOException ex) {
            ct.errorLog(BCIDispatcher.class.getName() + " Unable to allocate port " + p_port + ": " + ex);
            return;
        } finally {
            ct.setDone();
        }
    }


    private static void initParameters() {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        p_port = mdir.getMWSFFeaturesPort();
        p_disconnect_time = mdir.getMWSFFeaturesDisconnecttime(p_disconnect_time);
        certsLookup = mdir.getCertificatesBci();
        isTrusted = KeyRing.getMode_Trusted(3);
    }

    static {
        // Runs at class load, so every constructor and checkParameters see the directory values.
        initParameters();
    }
}
