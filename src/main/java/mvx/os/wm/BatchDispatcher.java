/*
 * Accepts batch-job start requests on a configured port and starts one BDConnection thread for
 * each client. Each connection reads int commands in a loop: two literal codes acknowledge the
 * client, and the STARTJOB codes hand the socket to doStartJob or doStartJobExt. Those methods
 * first read the job fields, then refuse the job on a lock-flag overlap or a blocking VM status.
 * Otherwise they take a subsystem from MvxSupervisor, choosing it by routing flags from
 * routingTable. They forward the job over that subsystem's socket, free the subsystem, and write
 * its result back to the client. The routing table and certificates are loaded once by the static
 * initializer.
 */
package mvx.os.wm;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Set;

import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.util.KQLOG;
import mvx.util.MvxIntHashtable;

public class BatchDispatcher extends MvxThread {

    /**
     * Command codes a BDConnection client sends; the codes 97 and 98 are handled as literals in
     * the switch.
     */
    public static final int STARTJOB = 1;
    public static final int STARTJOBEXT = 2;
    public static final int STARTJOBEXT_BLOCKING = 3;

    static final int DEFAULT_PORT = 6800;
    static int p_port = DEFAULT_PORT + 1;

    /**
     * Keys are "user:program", with "*" standing for any user or any program; values are the flag
     * bits filled in by initParameters.
     */
    static final MvxIntHashtable routingTable = new MvxIntHashtable();

    int port = p_port;

    /**
     * Stays -1 until an instance is constructed, so getEffectivePort falls back to p_port before
     * then.
     */
    private static int effectivePort = -1;

    MvxSocket sockClient;
    MvxServerSocket sockServer;
    private static Set certsLookup;

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/28 $";


    BatchDispatcher() {
        this(p_port);
    }

    BatchDispatcher(int port) {
        this.port = port;
        // Shared by all instances, so the port of the most recently constructed instance is the
        // one reported.
        effectivePort = port;
        setName("BatchDispatcher");
    }

    public static int getEffectivePort() {
        if (effectivePort < 0) {
            return p_port;
        }
        return effectivePort;
    }

    /**
     * Each accepted client gets its own BDConnection thread, so a slow job start never holds up
     * accept. A failure creating the server socket ends the loop, and it is logged unless the
     * thread was killed.
     */
    private void serverLoop() {
        try {
            sockServer = new MvxServerSocket(1, certsLookup, port, 100);
            if (KQLOG.debF) KQLOG.D("BatchDispatcher:" + port);
            MvxSocket sock = null;
            while(!isCondemned()) {
                try {
                    sock = (MvxSocket)sockServer.accept();
                    new BDConnection(sock).start();
                } catch(Exception ex) {
                    // A timeout only re-checks isCondemned; other failures are logged, then paused
                    // on for one second before accepting again.
                    if (ex instanceof InterruptedIOException) {
                        continue;
                    } else {
                        KQLOG.EX(ex);
                        try {
                            Thread.sleep(1000);
                        } catch(InterruptedException e) {
                            ;
                        }
                    }
                }
            }
        } catch(IOException ex) {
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
     * Serves one client: it reads int commands until the thread is condemned, a close command
     * arrives or an IOException escapes. The finally block then closes the socket while startMI is
     * false.
     */
    private class BDConnection extends MvxThread {
        boolean startMI = false;
        MvxSocket sockClient;
        BDConnection(MvxSocket sock) {
            sockClient = sock;
            setName("BDConnection");
        }

        public void runThread() {
            try {
                int cmd;
                while(!isCondemned()) {
                    try {
                        cmd = sockClient.readInt();
                    } catch(IOException ex) {
                        // A read timeout only loops back to re-check isCondemned; any other
                        // IOException is rethrown and leaves the loop through the outer catch.
                        if (ex instanceof InterruptedIOException) {
                            continue;
                        } else {
                            throw ex;
                        }
                    }
                    switch (cmd) {
                    // Command 98 acknowledges with 0 and ends the connection; command 97
                    // acknowledges with 0 and keeps it open.
                    case 98:
                        sockClient.writeInt(0);
                        sockClient.flush();
                        return;
                    case 97:
                        sockClient.writeInt(0);
                        sockClient.flush();
                        continue;
                    case STARTJOB:
                        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "BatchDispatcher:STARTJOB");
                        doStartJob(sockClient);
                        continue;
                    case STARTJOBEXT:
                        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "BatchDispatcher:STARTJOB");
                        doStartJobExt(sockClient, false);
                        continue;
                    case STARTJOBEXT_BLOCKING:
                        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "BatchDispatcher:STARTJOB");
                        doStartJobExt(sockClient, true);
                        continue;
                    // Unknown commands are ignored and the next int is read.
                    default:
                    }
                }
            } catch(IOException ex) {
                KQLOG.EX(ex);
            } finally {
                if (!startMI) sockClient.close();
            }
        }
    }


    /**
     * The lookup order favours the most specific match. For user A and program P it tries "A:P",
     * then "*:P", then "A:*", and returns oldFlags if none is present. A "*:*" key is never
     * consulted.
     */
    int getRoutingFlags(String user,String program,int oldFlags) {
        if (routingTable.containsKey(user + ":" + program)) {
            return (routingTable.getInt(user + ":" + program));
        } else if (routingTable.containsKey("*:" + program)) {
            return (routingTable.getInt("*:" + program));
        } else if (routingTable.containsKey(user + ":*")) {
            return (routingTable.getInt(user + ":*"));
        } else {
            return (oldFlags);
        }
    }


    /**
     * Reads flags, cono and seven strings, then answers with 0 at once and later with a second int
     * giving the outcome. After a complete read the client therefore receives two ints, even when
     * the job is refused.
     */
    void doStartJob(MvxSocket sockClient) {
        SysEntry ce = null;
        String user = null;
        String program = null;
        String jobName = null;
        String mrpLib = null;
        int cono = 0;
        int flags = 0;
        String divi = null;
        String lanc = null;
        int result = 1;

        // While the owning VM is shutting down, the request is refused with 1 before any of it is
        // read, and the client socket is closed.
        if (((GenericVM)((MvxThreadGroup)Thread.currentThread().getThreadGroup()).getOwner()).getShutdown()) {
            // shutdown started ==> cancel job
            try {
                sockClient.writeInt(1);
                sockClient.flush();
            } catch(IOException ex) {
                KQLOG.EX(ex);
            }
            sockClient.close();
            return;
        }
        try {
            flags = sockClient.readInt();
            cono = sockClient.readInt();
            divi = sockClient.readUTF();
            lanc = sockClient.readUTF();
            user = sockClient.readUTF();
            program = sockClient.readUTF();
            String bjno = sockClient.readUTF();
            jobName = sockClient.readUTF();
            mrpLib = sockClient.readUTF();
            sockClient.writeInt(0);
            sockClient.flush();
            // The routed flags only choose the subsystem; the lock check and the forwarded request
            // use the flags the client sent.
            int f_flags = getRoutingFlags(user,program,flags);
            
            int status;
            int lockFlags;
            status = MvxSupervisor.getInstance().getVMStatus();
            lockFlags = MvxSupervisor.getInstance().getLockFlags();
            // Any shared bit between the job's flags and the supervisor's lock flags refuses the
            // job with 3.
            if ((flags & lockFlags) != 0) {
                if (KQLOG.logF)
                    KQLOG.L("Job " + program + " not started due to job TYPE LOCK");
                sockClient.writeInt(3);
                sockClient.flush();
                return;
            }
            
            // VM status 6 (logged as CRITICAL) answers 3 and status 7 (logged as LOCKED) answers
            // 4. Both return before a subsystem is taken.
            if (status == 6) {
                if (KQLOG.logF) {
                    KQLOG.L("Batch Job not started because of CRITICAL status");
                }
                sockClient.writeInt(3);
                sockClient.flush();
                return;
            } else if (status == 7) {
                if (KQLOG.logF) {
                    KQLOG.L("Batch Job not started because of LOCKED status");
                }
                sockClient.writeInt(4);
                sockClient.flush();
                return;
            }
            // The subsystem is chosen by user, the cono/divi key and the routed flags. The job
            // goes to it as command 4, followed by the fields in the order they were read, and its
            // reply int becomes the result.
            ce = MvxSupervisor.getSubs(user, MvxSupervisor.getSubsKey(cono,divi), f_flags);
            if (ce != null) {
                MvxSocket sock = ce.getSocket();
                sock.writeInt(4);
                sock.writeInt(flags);
                sock.writeInt(cono);
                sock.writeUTF(divi);
                sock.writeUTF(lanc);
                sock.writeUTF(user);
                sock.writeUTF(program);
                sock.writeUTF(bjno);
                sock.writeUTF(jobName);
                sock.writeUTF(mrpLib);
                sock.flush();
                result = sock.readInt();
            } else {
                KQLOG.I("BatchDispatcher: Could not get subsystem");
                result = 1;
            }
        } catch(Exception ex) {
            KQLOG.EX("BatchDispatcher failed", ex);
            result = 1;
            KQLOG.EX(ex);
        } finally {
            // The subsystem is released in finally, so it goes back to the supervisor even when
            // forwarding throws.
            if (ce != null) MvxSupervisor.freeSubs(ce);
        }
        try {
            sockClient.writeInt(result);
            sockClient.flush();
        } catch(IOException ex) {
            KQLOG.EX(ex);
        }

    }
    
    /**
     * Works like doStartJob but sends no early acknowledgement. The client receives one result int
     * and, only when it is 0, also cono, divi, the job id and the subsystem's host address and
     * port.
     */
    void doStartJobExt(MvxSocket sockClient, boolean blocking) {
        SysEntry ce = null;
        String user = null;
        String program = null;
        String jobName = null;
        String mrpLib = null;
        int cono = 0;
        int flags = 0;
        String divi = null;
        String lanc = null;
        int result = 1;

        if (((GenericVM)((MvxThreadGroup)Thread.currentThread().getThreadGroup()).getOwner()).getShutdown()) {
            // shutdown started ==> cancel job
            try {
                sockClient.writeInt(1);
                sockClient.flush();
            } catch(IOException ex) {
                KQLOG.EX(ex);
            }
            sockClient.close();
            return;
        }

        int jobId = 0;
        String jobAddr = "";
        int jobPort = 0;
        try {
            flags = sockClient.readInt();
            cono = sockClient.readInt();
            divi = sockClient.readUTF();
            lanc = sockClient.readUTF();
            user = sockClient.readUTF();
            program = sockClient.readUTF();
            String bjno = sockClient.readUTF();
            jobName = sockClient.readUTF();
            mrpLib = sockClient.readUTF();
            
            int status;
            int lockFlags;
            status = MvxSupervisor.getInstance().getVMStatus();
            lockFlags = MvxSupervisor.getInstance().getLockFlags();
            if ((flags & lockFlags) != 0) {
                if (KQLOG.logF)
                    KQLOG.L("Job " + program + " not started due to job TYPE LOCK");
                sockClient.writeInt(3);
                sockClient.flush();
                return;
            }
            
            if (status == 6) {
                if (KQLOG.logF) {
                    KQLOG.L("Job " + program + " not started due to CRITICAL status");
                }
                sockClient.writeInt(3);
                sockClient.flush();
                return;
            } else if (status == 7) {
                if (KQLOG.logF) {
                    KQLOG.L("Job " + program + " not started due to LOCKED status");
                }
                sockClient.writeInt(4);
                sockClient.flush();
                return;
            }

            // If the user has no default conoDivi the answer is 2 and no subsystem is taken, even
            // when the client supplied a cono. A negative cono is replaced by the user's default
            // cono and divi.
            String conoDivi = MvxSupervisor.getDefaultConoDivi(user);
            if (conoDivi != null) {
                if (cono < 0) {
                    cono = MvxSupervisor.getConoFromConoDivi(conoDivi);
                    divi = MvxSupervisor.getDiviFromConoDivi(conoDivi);
                }
                int f_flags = getRoutingFlags(user,program,flags);
                ce = MvxSupervisor.getSubs(user, MvxSupervisor.getSubsKey(cono,divi), f_flags);
                if (ce != null) {
                    MvxSocket sock = ce.getSocket();
                    // Command 18 carries the same fields as command 4 plus the blocking flag. The
                    // subsystem sends a job id after its result only when that result is 0.
                    sock.writeInt(18);
                    sock.writeInt(flags);
                    sock.writeInt(cono);
                    sock.writeUTF(divi);
                    sock.writeUTF(lanc);
                    sock.writeUTF(user);
                    sock.writeUTF(program);
                    sock.writeUTF(bjno);
                    sock.writeUTF(jobName);
                    sock.writeUTF(mrpLib);
                    sock.writeBoolean(blocking);
                    sock.flush();
                    result = sock.readInt();
                    if(result==0)
                    {
                        jobId = sock.readInt();
                    }
                    // The address and port come from the subsystem socket itself, not from the
                    // client connection.
                    jobAddr = sock.getInetAddress().getHostAddress();
                    jobPort = sock.getPort();
                } else {
                    KQLOG.E("BatchDispatcher: Could not get subsystem");
                    result = 1;
                }
            } else {
                result = 2;
            }
        } catch(IOException ex) {
            result = 1;
            KQLOG.EX(ex);
        } finally {
            if (ce != null) MvxSupervisor.freeSubs(ce);
        }
        try {
            sockClient.writeInt(result);
            if(result==0)
            {
                sockClient.writeInt(cono);
                sockClient.writeUTF(divi);
                sockClient.writeInt(jobId);
                
                sockClient.writeUTF(jobAddr);
                sockClient.writeInt(jobPort);
            }
            sockClient.flush();
        } catch(IOException ex) {
            KQLOG.EX(ex);
        }

    }

    
    /**
     * Probes p_port by opening and closing a server socket with the internal certificate set. A
     * failure is logged through the token, and setDone runs in every case.
     */
    public static void checkParameters(MvxStarter.CheckToken ct) {
        try {
            MvxServerSocket sock = new MvxServerSocket(0, certsLookup, p_port, 100);
            sock.close();
        } catch(IOException ex) {
            ct.errorLog(BatchDispatcher.class.getName() + " Unable to allocate port " + p_port + ": " + ex);
            return;
        } finally {
            ct.setDone();
        }
    }

    /**
     * Parses each routing entry "user,program,T": the first character of T, X, Y or Z in either
     * case, maps to 128, 256 or 512. These are the bits CounterAgent.getFlagsBuf shows as X, Y and
     * Z. Example: "A,P,y" splits at indexes 1 and 3, giving user "A", program "P", type 'y' and a
     * routingTable entry "A:P" = 256.
     */
    private static void initParameters() {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        p_port = mdir.getBatchDispatcherPort();
        // build routing table...
        MvxIntHashtable rTable = routingTable;
        String routing[] = mdir.getJobtypeRouting();
        if (routing != null && routing.length > 0) {
            int ix;
            for (int i = 0;i < routing.length;i++) {
                ix = routing[i].indexOf(',');
                // Entries lacking a first comma, a second comma, or any character after the second
                // comma are logged and skipped.
                if (ix < 0) {
                    KQLOG.E("Invalid (1) routing table entry " + i + " " + routing[i]);
                    continue;
                }
                String user = routing[i].substring(0,ix);
                int ox = ix + 1;
                ix = routing[i].indexOf(',',ox);
                if (ix < 0) {
                    KQLOG.E("Invalid (2) routing table entry " + i + " " + routing[i]);
                    continue;
                }
                String program = routing[i].substring(ox,ix);
                if ((ix + 1) >= routing[i].length()) {
                    KQLOG.E("Invalid (3) routing table entry " + i + " " + routing[i]);
                    continue;
                }
                char type = routing[i].substring(ix + 1,ix + 2).charAt(0);
                int f_type = -1;
                switch (type) {
                case 'X':
                case 'x':
                    f_type = 128;
                    break;
                case 'Y':
                case 'y':
                    f_type = 256;
                    break;
                case 'Z':
                case 'z':
                    f_type = 512;
                    break;
                default:
                    KQLOG.E("Invalid (type) routing table entry " + i + " " + routing[i]);
                    // An unrecognised type letter is logged, but the entry is still stored, with
                    // -1 as its flags.
                    f_type = -1;
                }
                KQLOG.D("Add routing " + user + ":" + program + ":" + type);
                rTable.put(user + ":" + program,f_type);
            }
        }
        // Read after the routing table; serverLoop and checkParameters pass it to the server
        // socket.
        certsLookup = mdir.getCertificatesInternal();
    }

    static {
        initParameters();
    }
}
