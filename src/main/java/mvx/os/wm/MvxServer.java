/*
 * Runs a server VM that accepts client connections on its port and manages a set of subsystem
 * processes on local ports; each accepted socket gets a ServerConnection thread whose command
 * codes dispatch to the do* handlers. subsList holds one SysEntry per known subsystem, with its
 * key, flags and up state, each watched by a SysCheck thread, while subsPool holds entries whose
 * sockets can be reused. Handlers fetch an entry with getSubs or findLocation, exchange codes with
 * the subsystem and return the entry with subsPool.addEntry. doGetSubs reserves a running
 * subsystem for a key and flags, or under a per-key lock starts a new one through runSubs, which
 * reserves a port with findPort, launches the subsystem and polls until it answers. Static
 * configuration comes from the directory in the static initializer, and shutdown passes a delay to
 * every subsystem before the ShutdownThread stops the thread group.
 */
package mvx.os.wm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import mvx.db.metadata.ConfigData;
import mvx.os.Lock;
import mvx.os.MDS;
import mvx.os.MUX;
import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxString;

public class MvxServer extends GenericVM
{
    /**
     * Command codes handled by ServerConnection.doCommand; the other codes it accepts are written
     * there as literals.
     */
    public static final int GETSUBS = 1;
    public static final int LISTSUBS = 3;
    public static final int GETCAPACITY = 4;

    /**
     * Initial values of p_debugPort and p_usrPort; initParameters replaces both from the
     * directory.
     */
    public static final int DEFAULT_DEBUGPORT = 100;
    public static final int DEFAULT_USRPORT = 200;
    public static final int DEFAULT_PORT = 6600;
    /**
     * 0x07ff sets the eleven bits 0x001 through 0x400; parseArgs clears single bits of it, and
     * runSubs runs a subsystem inline only when the requested flags share a bit with these server
     * flags.
     */
    public static final int DEFAULT_FLAGS = 0x07ff;

    /**
     * Port used by construct and by the constructors that take no port; initParameters sets it
     * from getLocalPort, and the -p option can override it afterwards.
     */
    static int argPort = DEFAULT_PORT;
    static int p_basePort = 6100;
    static int p_maxJobs = 0;
    static int p_maxSubs = 0;
    static int p_debugPort = DEFAULT_DEBUGPORT;
    /**
     * Cached result of getLocalPort, -1 until resolved; it is also the UDP port used by notifySubs
     * and the port reported to the supervisor when the server shuts down.
     */
    static int localPort = -1;
    /**
     * Type bits parsed from the directory's server type letters in getLocalPort and sent to the
     * supervisor by notifySupervisor.
     */
    static int localType = 0x00ff;
    int port = DEFAULT_PORT;
    /**
     * Address under which every subsystem entry is stored and looked up; getLocalPort replaces it
     * with the host address when the directory lists server addresses.
     */
    static String localhost = "127.0.0.1";
    static int flags = DEFAULT_FLAGS;

    MvxServerSocket sockServer;

    /**
     * Entries whose subsystem connections are held for reuse; handlers fetch an entry with
     * findLocation or getSubs and put it back with addEntry after each exchange.
     */
    private SysPool subsPool = new SysPool();
    /**
     * One entry per registered or started subsystem, carrying its key, flags and up state; the
     * list, broadcast and reservation loops all iterate this pool.
     */
    private SysPool subsList = new SysPool();
    /**
     * Ports handed out by findPort or taken by registration; findPort and releasePort synchronize
     * on this vector.
     */
    private Vector portList = new Vector();
    static boolean bNotify = false;
    /**
     * Last constructed instance; every constructor sets it, and getLocal returns it.
     */
    static MvxServer localCopy = null;
    /**
     * serverLoop releases this right after the listening socket is created; waitStart waits on it.
     */
    private Lock startLock = new Lock(true);
    /**
     * Maps the string addr + port to the SysCheck thread watching that subsystem, so doRemoveSubs
     * can find the thread and kill it.
     */
    Hashtable checkTable = new Hashtable();
    public boolean bScanSubs = false;
    static String p_superAddr = "127.0.0.1";
    static int p_superPort = 6500;
    private static boolean p_enableDebug = false;

    /**
     * Time in milliseconds before which doGetSubs waits, giving subsystems that answer notifySubs
     * time to register.
     */
    long scanTime = 0;
    /**
     * Address prefixes allowed to connect; when null, serverLoop accepts every address.
     */
    static String p_allowed[] = null;

    static String p_startsubs = "startsubs.cmd";

    static int p_usrPort = DEFAULT_USRPORT;

    /**
     * Maps key + flags to a one-element boolean array that doGetSubs uses both as a busy flag and
     * as a monitor, so only one thread at a time starts a subsystem for a given key and flags.
     */
    MvxHashtable subsLocks = new MvxHashtable();

    /**
     * Passed to each MvxServerSocket opened with certificates, in serverLoop and checkParameters.
     */
    private static Set certsLookup;
    private final String vmName;

    @Override
    public void createMux() {
        // The MUX VM id is derived from port + 1, not from the server port itself.
        MUX.createInstance(MDS.getVMId(port + 1));
        if(KQLOG.debF) KQLOG.D("MUX:"+MUX.getInstance().getVMId());
    }

    public static MvxServer construct(int flags)
    {
        MvxThreadGroup tg = new MvxThreadGroup("MvxServer");
        byte addr[] = new byte[4];
        try {
            addr = InetAddress.getLocalHost().getAddress();
        } catch(Exception e) { }
        byte id[] = new byte[6];
        id[0] = addr[0];
        id[1] = addr[1];
        id[2] = addr[2];
        id[3] = addr[3];
        id[4] = (byte)(argPort >> 8);
        id[5] = (byte)(argPort & 0xff);
        tg.setId(id);
        return new MvxServer(tg, argPort, flags);
    }

    /**
     * Makes this VM the owner of the given group; like the public constructor, it sets localCopy,
     * installs the verifier and starts the counter agent before building vmName, which combines
     * address, port and flag text.
     */
    MvxServer(MvxThreadGroup tg, int port, int flags)
    {
        super(tg, "MvxServer");
        tg.setOwner(this);
        this.port = port;
        this.flags = flags;
        localCopy = this;
        setVerifier();
        CounterAgent.startCounterAgent(this, port, flags);
        vmName = "Server@"+getAddr()+":"+getPort()+":"+getFlagsBuf(flags);
    }

    /**
     * Uses argPort, so parseArgs has to run before construction for a -p option to take effect, as
     * main does.
     */
    public MvxServer()
    {
        this(argPort, DEFAULT_FLAGS);
    }

    public MvxServer(int flags)
    {
        this(argPort, flags);
    }

    public MvxServer(int port, int flags)
    {
        this.port = port;
        this.flags = flags;
        setName("MvxServer");
        localCopy = this;
        setVerifier();
        CounterAgent.startCounterAgent(this, port, flags);
        vmName = "Server@"+getAddr()+":"+getPort()+":"+getFlagsBuf(flags);
    }

    @Override
    public int getVMType() { return 1; }
    
    @Override
    public String getVMName() { return vmName; }

    public static void setNotify(boolean bNotify)        
    {
        MvxServer.bNotify = bNotify;
    }

    /**
     * Only when p_maxJobs is positive does subsPool get a verifier; it sends code 11 to the pooled
     * subsystem and accepts the entry only if the subsystem replies nonzero.
     */
    private void setVerifier()
    {
        if(p_maxJobs > 0) {
            subsPool.setVerify(new SysPool.IVerify() {
                @Override
                public boolean verify(SysEntry se) throws Exception {
                    se.sock.writeInt(11);
                    se.sock.flush();
                    if(se.sock.readInt() != 0)
                        return true;
                    return false;
                }
            });
        }
    }

    /**
     * Blocks on startLock until serverLoop has created the listening socket; any exception from
     * the lock is swallowed and the method returns.
     */
    public void waitStart()
    {
        try {
            startLock.get();
        } catch(Exception ex) { }
    }

    public void setScan(boolean bScan)
    {
        bScanSubs = bScan;
    }        

    void notifySubs()
    {
        try {
            byte msg[] = new byte[] { 94 };
            InetAddress group = InetAddress.getByName("224.0.0.1");
            MulticastSocket s = new MulticastSocket(localPort);
            s.joinGroup(group);
            DatagramPacket hi = new DatagramPacket(msg, msg.length, group, localPort);
            s.send(hi);
            s.leaveGroup(group);
            s.close();
            scanTime = System.currentTimeMillis() + SysParms.getSYSTICK() * 1000;
        } catch(Exception ex) {
            KQLOG.EX("notifySubs:", ex);
        }
    }

    /**
     * Makes up to 60 attempts, one second apart, to send code 94, the port, the host address,
     * localType and closing code 98 to the supervisor; progress is logged on attempts 6, 12 and so
     * on up to 54, and an error is logged once all attempts fail.
     */
    void notifySupervisor()
    {
        // Loopback stays as the reported address if the host address cannot be resolved.
        String localAddr = "127.0.0.1";
        try {
            localAddr = InetAddress.getLocalHost().getHostAddress();
        } catch(UnknownHostException ex) {
            ex.printStackTrace();
        }

        for(int i = 0; i < 60; i++)
        {
            if(i > 1 && (i % 6) == 0)
                KQLOG.I("MvxServer trying to notify MvxSupervisor "+p_superAddr+":"+p_superPort);
            try {
                MvxSocket sock = new MvxSocket(1, p_superAddr, p_superPort);
                sock.writeInt(94);
                sock.writeInt(port);
                sock.writeUTF(localAddr);
                sock.writeInt(localType);
                sock.writeInt(98);
                sock.flush();
                sock.close();
                return;
            } catch(IOException ex) {
                MvxThread.sleepSeconds(1);
            }
        }
        KQLOG.E("MvxServer: could not notify MvxSupervisor");
    }

    /**
     * Options start with '/' or '-': a, b, i and m clear flag bits 8, 2, 1 and 4, and p takes the
     * rest of the argument as argPort, as in "-p6700". Arguments without either prefix are
     * skipped, while an unknown letter or a non-numeric port returns false right away.
     */
    static boolean parseArgs(String[] args)
    {
        for(int i = 0; i < args.length; i++)
        {
            if(args[i].charAt(0) == '/' || args[i].charAt(0) == '-')
            {
                switch(args[i].charAt(1))
                {
                case 'a':                    
                    flags &= ~8;
                    break;
                case 'b':
                    flags &= ~2;
                    break;
                case 'i':
                    flags &= ~1;
                    break;
                case 'm':
                    flags &= ~4;
                    break;
                case 'p':   // Server port
                        try { argPort = Integer.parseInt(args[i].substring(2)); }
                        catch(NumberFormatException e) {
                            System.err.println("Invalid server port: "+args[i]);
                            return false;
                        }
                        break;
                default:
                    System.err.println("Unknown option \""+args[i]+"\"");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The steps run in order: bind the listening socket, release startLock, optionally multicast
     * to subsystems and notify the supervisor, then accept until the thread is condemned. Each
     * accepted client runs on its own ServerConnection thread, so a slow command does not hold up
     * later connections.
     */
    private void serverLoop()
    {
        try {
            sockServer = new MvxServerSocket(1, certsLookup, port, 100);
            startLock.release();
            if(bScanSubs)
                notifySubs();
            if(bNotify)
                notifySupervisor();
            if(KQLOG.debF) KQLOG.D("MvxServer:"+port);
            while(!isCondemned()) {
                MvxSocket sock;
                try {
                    sock = (MvxSocket)sockServer.accept();
                    String addr = sock.getInetAddress().getHostAddress();
                    if(p_allowed != null) {
                        int i;
                        for(i = 0; i < p_allowed.length; i++) {
                            if(addr.startsWith(p_allowed[i]))
                                break;
                        }
                        if(i == p_allowed.length) {
                            sock.close();
                            KQLOG.E("MvxServer: Address not authorized "+addr);
                            continue;
                        }
                    }
                } catch(IOException ex) {
                    KQLOG.EX("MvxServer accept failed", ex);
                    continue;
                }
                new ServerConnection(sock).start();
           }
        } catch(IOException ex) {
            // No error is logged when the thread was killed, because finalCleanup closes the
            // socket.
            if(!isKilled())
                KQLOG.EX("MvxServer failed", ex);
        }
    }

    /**
     * Closing the listening socket makes a blocked accept in serverLoop fail, which lets the
     * server thread end.
     */
    @Override
    public void finalCleanup()
    {
        try {
            sockServer.close();
        } catch(IOException ex) { ex.printStackTrace(); }
    }

    /**
     * Checks a subsystem through its pooled entry, or a clone of the list entry when none is
     * pooled. If it is down, the list entry is marked down (logged only on the up-to-down change)
     * and the pooled entry removed; if it is up, the checked entry is remembered, the list entry
     * marked up and the pooled entry returned. The result is whether it is up, and any exception
     * counts as down.
     */
    boolean checkSubs(SysEntry se)
    {
        try
        {
            SysEntry seSubs = subsPool.findLocation(se.addr, se.port);
            if(seSubs == null)
                seSubs = se.getClone();
            seSubs.check();
            if(!seSubs.isUp())
            {
                if(se.isUp())
                {
                    KQLOG.E("Subsystem down:"+se.port);
                    se.setUp(false);
                }
                subsPool.removeByAddr(localhost, se.port);
                return false;
            }
            seSubs.remember();
            se.setUp(true);
            subsPool.addEntry(seSubs);
            return true;
        }
        catch(Exception ex)
        {
            KQLOG.EX("Subsystem communication error: ", ex);
            return false;
        }
    }

    /**
     * Runs the same check as checkSubs but hands the checked entry to the caller instead of
     * returning it to the pool; each caller puts it back with subsPool.addEntry after its
     * exchange. Returns null when the subsystem is down or the check throws.
     */
    SysEntry getSubs(SysEntry se)
    {
        try
        {
            SysEntry seSubs = subsPool.findLocation(se.addr, se.port);
            if(seSubs == null)
                seSubs = se.getClone();
            seSubs.check();
            if(!seSubs.isUp())
            {
                if(se.isUp())
                {
                    // The new Exception records the caller's stack in the log next to the down
                    // message.
                    KQLOG.EX("Subsystem down:"+se.port, new Exception());
                    se.setUp(false);
                }
                subsPool.removeByAddr(localhost, se.port);
                return null;
            }
            se.setUp(true);
            return seSubs;
        }
        catch(Exception ex)
        {
            KQLOG.EX("Subsystem communication error: ", ex);
            return null;
        }
    }

    public static MvxServer getLocal() { return localCopy; }

    /**
     * The result of parseArgs is ignored; the server thread then runs runThread.
     */
    public static void main(String args[])
    {
        parseArgs(args);
        new MvxServer().start();
    }

    /**
     * Loads the log settings and starts the multicast listener for supervisor datagrams before
     * serverLoop blocks this thread.
     */
    @Override
    public void runThread()
    {
        KQLOG.load();
        new SuperCast().start();
        serverLoop();
    }

    /**
     * The delay comes from the client, or is GRACE when no client socket is given. A negative
     * delay cancels: the shutdown flag is cleared, and every live subsystem is sent code 99 with
     * -1. Otherwise the flag is set and a ShutdownThread is started only if none is running; a
     * later request while one runs just sets the flag again.
     */
    @Override
    protected void doShutdown(MvxSocket sockClient)
    {
        int delay = SysParms.getGRACE();
        if(sockClient != null)
        {
            try { delay = sockClient.readInt(); }
            catch(IOException ex) { ex.printStackTrace(); }
        }
        if(delay < 0)
        {
            KQLOG.L("MvxServer: Shutdown canceled.");
            setShutdown(false);
            threadShutdown = null;
            Enumeration en = subsList.elements();
            while(en.hasMoreElements())
            {
                SysEntry se = (SysEntry)en.nextElement();
                if(!se.isUp()) continue;
                try
                {
                    SysEntry seSubs = getSubs(se);
                    if(seSubs == null) continue;
                    MvxSocket sockSubs = seSubs.getSocket();
                    sockSubs.writeInt(99);
                    sockSubs.writeInt(-1);
                    sockSubs.flush();
                    subsPool.addEntry(seSubs);
                }
                catch(IOException ex) { KQLOG.EX(ex); }
            }
        }
        else
        {
            KQLOG.L("MvxServer: Shutdown starting in "+delay+" seconds.");
            setShutdown(true);
            if(threadShutdown == null)
            {
                threadShutdown = new ShutdownThread(delay);
                threadShutdown.start();
            }
        }
    }

    /**
     * Writes one record per listed subsystem (1, port, flags, key or empty string, then 0 if the
     * check passes and 1 otherwise) and ends with 2. An entry already marked down is reported as 1
     * without being checked again.
     */
    void doListSubs(MvxSocket sockClient)
    {
        Enumeration en = subsList.elements();
        try {
            while(en.hasMoreElements())
            {
                SysEntry se = (SysEntry)en.nextElement();
                sockClient.writeInt(1);
                sockClient.writeInt(se.port);
                sockClient.writeInt(se.flags);
                sockClient.writeUTF(se.key==null ? "" : se.key);
                if(!se.isUp())
                    sockClient.writeInt(1);
                else
                    sockClient.writeInt(checkSubs(se) ? 0 : 1);
            }

            sockClient.writeInt(2);
            sockClient.flush();
        } catch(IOException ex) { ex.printStackTrace(); }
    }

    /**
     * Reads a name and an id, then forwards code 91 with both to every live subsystem and returns
     * each entry to the pool. Nothing is written back to the client, and the first IOException
     * from a subsystem stops the forwarding to the ones after it.
     */
    void doClearCache(MvxSocket sockClient)
    {
        String mdbName = null;
        String id = null;
        try {
            mdbName = sockClient.readUTF();
            id = sockClient.readUTF();
        } catch(IOException e) { e.printStackTrace(); }
        
        try
        {
            Enumeration en = subsList.elements();
            while(en.hasMoreElements())
            {
                SysEntry se = (SysEntry)en.nextElement();
                if(!se.isUp()) continue;
                SysEntry seSubs = getSubs(se);
                if(seSubs == null) continue;
                MvxSocket sock = seSubs.getSocket();
                sock.writeInt(91);
                sock.writeUTF(mdbName);
                sock.writeUTF(id);
                sock.flush();
                subsPool.addEntry(seSubs);
            }
        }
        catch(IOException ex) { ex.printStackTrace(); }
    }

    /**
     * Reads a definition name and forwards it with code 86 to every live subsystem, returning each
     * entry to the pool; the client gets no reply, and an IOException ends the loop.
     */
    void doRemoveDef(MvxSocket sockClient)
    {
        String defName = null;
        try {
            defName = sockClient.readUTF();
        } catch(IOException e) { e.printStackTrace(); }
        
        try
        {
            Enumeration en = subsList.elements();
            while(en.hasMoreElements())
            {
                SysEntry se = (SysEntry)en.nextElement();
                if(!se.isUp()) continue;
                SysEntry seSubs = getSubs(se);
                if(seSubs == null) continue;
                MvxSocket sock = seSubs.getSocket();
                sock.writeInt(86);
                sock.writeUTF(defName);
                sock.flush();
                subsPool.addEntry(seSubs);
            }
        }
        catch(IOException ex) { ex.printStackTrace(); }
    }

    /**
     * Reads port, flags and key. Under subsPool's monitor, older pool and list entries for that
     * port are dropped, a new entry is checked, and only if it answers is the port added to
     * portList, the entry pooled and an up clone added to subsList with its own SysCheck thread.
     * The client gets 0 whether or not the subsystem answered.
     */
    void doRegisterSubs(MvxSocket sockClient) throws IOException
    {
        int subsPort = sockClient.readInt();
        int flags = sockClient.readInt();
        String key = sockClient.readUTF();
        if(KQLOG.logF) KQLOG.L("Server:RegisterSubs: "+localhost+":"+subsPort);
        synchronized(subsPool)
        {
            subsPool.removeByAddr(localhost, subsPort);
            subsList.removeByAddr(localhost, subsPort);

            SysEntry seSubs = new SysEntry(localhost, subsPort);
            seSubs.flags = flags;
            seSubs.key = key;
            seSubs.check();
            if(seSubs.isUp())
            {
                portList.addElement((Object)new Integer(subsPort));
                seSubs.remember();
                subsPool.addEntry(seSubs);
                SysEntry se = seSubs.getClone();
                se.setUp(true);
                subsPool.removeByAddr(localhost, se.port);
                subsList.addEntry(se);
                SysCheck sc = new SysCheck(se);
                checkTable.put(se.addr + se.port, sc);
                sc.start();
            }
        }
        sockClient.writeInt(0);
        sockClient.flush();
    }

    void doRemoveSubs(MvxSocket sockClient) throws IOException
    {
        // The leading string is read only to keep the stream in step; entries are always looked up
        // under localhost.
        sockClient.readUTF();
        int subsPort = sockClient.readInt();
        if(KQLOG.logF) KQLOG.L("Server:RemoveSubs: "+localhost+":"+subsPort);
        SysEntry se = subsList.findLocation(localhost, subsPort);
        // Holding the entry's monitor first, the same monitor SysCheck holds while checking, keeps
        // a check from running while its thread is killed and the port is released.
        if(se != null) {
            synchronized(se) {
                synchronized(subsPool) {
                    subsPool.removeByAddr(localhost, subsPort);
                    SysCheck sc = (SysCheck)checkTable.get(localhost + subsPort);
                    ThreadKiller.kill(sc, 0, false);
                    checkTable.remove(localhost + subsPort);
                    Enumeration en = portList.elements();
                    while(en.hasMoreElements()) {
                        Integer val = (Integer)en.nextElement();
                        if(val.intValue() == subsPort)
                            portList.removeElement(val);
                    }
                }
            }
        }
        // After local cleanup the supervisor gets code 4 with address and port, its int reply is
        // read, and closing code 98 is sent; the client gets 0 only after a further five-second
        // sleep.
        MvxSocket sock = new MvxSocket(1, p_superAddr, p_superPort);
        sock.writeInt(4);
        sock.writeUTF(localhost);
        sock.writeInt(subsPort);
        sock.flush();
        sock.readInt();
        sock.writeInt(98);
        sock.flush();
        sock.close();
        sleepSeconds(5);
        sockClient.writeInt(0);
        sockClient.flush();
    }

    /**
     * The string is read and ignored. The entry for the port is checked again; the client gets 0
     * if it is up and 1 otherwise, and the entry is then added back to subsList.
     */
    void doRetrySubs(MvxSocket sockClient) throws IOException
    {
        sockClient.readUTF();
        int subsPort = sockClient.readInt();
        if((KQLOG.comF & 2) != 0) KQLOG.C(2, "RetrySubs: "+
            localhost+":"+subsPort);
        SysEntry se = subsList.findLocation(localhost, subsPort);
        if(checkSubs(se)) {
            sockClient.writeInt(0);
            sockClient.flush();
        } else {
            sockClient.writeInt(1);
            sockClient.flush();
        }
        subsList.addEntry(se);
    }

    /**
     * Under subsPool's monitor, sums the replies to code 9 from all live subsystems, skipping any
     * that throw.
     */
    void doGetCapacity(MvxSocket sockClient)
    {
        int jobCount = 0;

        synchronized(subsPool) {
            Enumeration en = subsList.elements();
            while(en.hasMoreElements()) {
                SysEntry se = (SysEntry)en.nextElement();
                if(!se.isUp()) continue;
                try {
                    SysEntry seSubs = getSubs(se);
                    if(seSubs == null) continue;
                    MvxSocket sockSubs = seSubs.getSocketFast();
                    sockSubs.writeInt(9);
                    sockSubs.flush();
                    int count = sockSubs.readInt();
                    jobCount += count;
                    subsPool.addEntry(seSubs);
                } catch(Exception ex) { }
            }
        }
        try {
            if((KQLOG.comF & 2) != 0) KQLOG.C(2, "Server:"+port+" has jobs "+jobCount+" of "+p_maxJobs*p_maxSubs);
            // The client gets 0 when the VM status is 0 and p_maxSubs is 0, or when the total is
            // below p_maxJobs * p_maxSubs, and 1 otherwise; with p_maxJobs 10 and p_maxSubs 3, a
            // total of 29 gives 0 and 30 gives 1.
            if((getVMStatus() == 0 && p_maxSubs == 0) || jobCount < p_maxJobs*p_maxSubs) {
                sockClient.writeInt(0);
                sockClient.flush();
                return;
            }
            sockClient.writeInt(1);
            sockClient.flush();

        } catch(Exception ex) { return; }
    }

    /**
     * Reserves a subsystem for a key and flags: after waiting out scanTime, it walks the matching
     * bin round-robin from the stored pointer, and the first up subsystem that replies 0 to code
     * 11 is reserved and its port sent to the client. If none qualifies, the thread either waits
     * for another thread starting one for the same key and then searches again, or starts one
     * itself through runSubs. The client receives a port, or -1 on refusal, failure or interrupt.
     */
    @SuppressWarnings("unchecked")
    void doGetSubs(MvxSocket sockClient) throws IOException
    {
        String key = sockClient.readUTF();
        int flags = sockClient.readInt();

        while(System.currentTimeMillis() < scanTime) {
            KQLOG.I("Waiting for subsystem scan..." + 
                (scanTime - System.currentTimeMillis())/1000);
            MvxThread.sleepSeconds(1);
        }

        while(true) {
            SysEntry seSubs = null;
            Vector v = subsList.findBin(key, flags);
            int ptr = subsList.findBinPtr(key, flags);
            // A bin without a pointer starts at slot 0.
            if(ptr < 0) {
                ptr = 0;
                subsList.setBinPtr(key, flags, ptr);
            }
            if(v != null) {
                for(int i = 0; i < v.size(); i++) {
                    int pos = 0;
                    SysEntry se = null;
                    // (ptr + i) % size visits each slot once starting at ptr; with size 3 and ptr
                    // 2 the order is 2, 0, 1. Any exception while reading the slot skips it.
                    try { se = (SysEntry)v.elementAt(pos = (ptr+i) % v.size()); }
                    catch(Exception ex) { continue; }
                    if(se != null) {
                        if(se.isUp()) {
                            seSubs = subsPool.findLocation(se.addr, se.port);
                            try {
                                if(seSubs == null) seSubs = se.getClone();
                                MvxSocket sock = seSubs.getSocket();
                                // A subsystem with no socket, or one found down, is dropped from
                                // the pool and marked down in the list, and the search moves on.
                                if(sock == null || !seSubs.isUp()) {
                                    subsPool.removeByAddr(se.addr, se.port);
                                    KQLOG.E("Subsystem down:"+se.port);
                                    se.setUp(false);
                                    continue;
                                }
                                sock.writeInt(11);
                                sock.flush();
                                // A nonzero reply leaves that subsystem unreserved; its entry goes
                                // back to the pool and the next slot is tried.
                                if(sock.readInt() != 0) {
                                    subsPool.addEntry(seSubs); // not ours
                                    continue;
                                }
                                sockClient.writeInt(se.port);
                                sockClient.flush();
                                if((KQLOG.comF & 2) != 0)
                                    KQLOG.C(2, "Subsystem reserved:"+pos+" "+seSubs.addr+":"+seSubs.port);
                                // The stored pointer advances from ptr, not from the slot used;
                                // with size 3, ptr 0 and a reservation at slot 2, the next search
                                // starts at slot 1.
                                subsList.setBinPtr(key, flags, (ptr + 1) % v.size());
                                subsPool.addEntry(seSubs);
                                return;
                            } catch(IOException ex) {
                                // An I/O failure during the exchange removes the pooled entry and
                                // marks the subsystem down, then the search continues.
                                subsPool.removeByAddr(seSubs.addr, seSubs.port);
                                KQLOG.E("Subsystem down:"+se.port);
                                se.setUp(false);
                            }
                        }
                    }
                }
            }

            // start new subsystem runner process while denying access to other tries for the same key
            boolean lock[] = null;
            // The lock key is the key text followed by the decimal flags, such as "ABC" with flags
            // 6 giving "ABC6".
            String subsKey = key + flags;
            synchronized(subsLocks) {
                lock = (boolean[])subsLocks.get(subsKey);
                if(lock == null) {
                    lock = new boolean[1];
                    subsLocks.put(subsKey, lock);
                }
            }
            synchronized(lock) {
                // When another thread holds the flag, this one waits until notified and then
                // continue repeats the whole search, so it can reserve the subsystem the other
                // thread just started.
                if(lock[0]) { // blocking thread started subsystem instance for me
                    try {
                        if(KQLOG.warF) KQLOG.W("Subsystem runner locked, waiting for:"+subsKey);
                        lock.wait();
                    } catch(InterruptedException ex) {
                        sockClient.writeInt(-1);
                        sockClient.flush();
                        return;
                    }
                    continue;
                }
                lock[0] = true;  // block other threads for the same key
            }

            // From here on, every exit clears lock[0] and calls notifyAll; skipping that on any
            // path would leave later requests for this key waiting forever. When the pool already
            // holds p_maxSubs entries, the client gets -1 and nothing is started.
            if(p_maxSubs != 0 && subsPool.size() >= p_maxSubs) {
                synchronized(lock) {
                   lock[0] = false;  // release other thread
                   lock.notifyAll();
                }
                sockClient.writeInt(-1);
                sockClient.flush();
                return;
            }

            try {
                // runSubs may throw; the handler releases the lock before rethrowing the exception
                // to the connection.
                seSubs = runSubs(key, flags);
            } catch(IOException ex) {
                synchronized(lock) {
                   lock[0] = false;  // release other thread
                   lock.notifyAll();
                }
                throw ex;
            }
            if(seSubs != null) {
                sockClient.writeInt(seSubs.getPort());
                sockClient.flush();
                subsPool.addEntry(seSubs);
                if(KQLOG.logF) KQLOG.L("Server:RunSubs:"+subsKey+": "+localhost+":"+seSubs.getPort());
                synchronized(lock) {
                   lock[0] = false;  // release other thread
                   lock.notifyAll();
                }
                return;
            } else {
                KQLOG.E("Subsystem runner lock released due to startup failure");
                synchronized(lock) {
                   lock[0] = false;  // release other thread
                   lock.notifyAll();
                }
                sockClient.writeInt(-1);
                sockClient.flush();
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public int findPort(int start, int len) {
        synchronized(portList)
        {
            boolean bNext = false;
            for(int i = start; i < (start+len); i++)
            {
                bNext = false;
                Enumeration en = portList.elements();
                while(en.hasMoreElements()) {
                    if(i == ((Integer)en.nextElement()).intValue()) {
                        bNext = true;
                        break;
                    }
                }
                if(!bNext)
                {
                    try {
                        MvxServerSocket s = new MvxServerSocket(1, i);
                        s.close();
                    } catch(IOException ex) { KQLOG.E("Subsystem port exists "+i+"-"+ex); continue; }
                    portList.addElement((Object)new Integer(i));
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Reserves a port from p_basePort over p_usrPort - 1 candidates, so 6100 and 200 give 6100
     * through 6298, and throws when none is free. The subsystem then runs inline or as an external
     * process, and the method polls it until it answers. On success the list holds a new up entry
     * with its own SysCheck thread, and the returned entry is for the caller to pool. A launch
     * error or timeout frees the port again.
     */
    SysEntry runSubs(String key, int flags) throws IOException
    {
        SysEntry seSubs = null;
        int subsPort = findPort(p_basePort, p_usrPort - 1);
        if(subsPort < 0) throw new IOException(FNDMessage.FND0072());
        // Inline means the requested flags share a bit with the server flags, so a request of 0x40
        // runs inline against 0x07ff but not after the server flags lose bit 0x40. A nonempty key
        // always forces an external process.
        boolean b = (MvxServer.flags & flags) != 0; // run inline ?
        if(b) {
            if(key != null && key.length() != 0) b = false;
            else MvxSubs.construct(subsPort, flags).start();
        }
        if(!b)
        {
            // In this mode the launch script also receives the class path, library list and view
            // path of the system configuration named by the key.
            if(libListHandling) 
            {
                String classPath = null;
                String dbLibList = null;
                String viewPath = null;
                // A key of the form "CFG:USR1" splits into configuration "CFG" and user "USR1";
                // "CFG:" gives user null, and a key without a colon is used whole.
                int ix =  key != null ?  key.indexOf(':') : -1;

                String tempKey = ix >= 0 ?  key.substring(0,ix) : key;
                String user    = (ix >= 0 && key.length()>ix+1) ? key.substring(ix+1): null;

                if(tempKey != null)
                {
                    String data[] = getSubsData(tempKey, flags,user);
                    // remove white spaces
                    classPath  = data[0] != null ? data[0].trim() : null;
                    dbLibList  = data[1] != null ? data[1].trim() : null;
                    viewPath   = data[2] != null ? data[2].trim() : null;
                }

                // Holds up to 255 launch arguments; only the first argC are copied out before
                // exec.
                String args[] = new String[0xff];
                int argC = 0;

                args[argC++] = p_startsubs;
                args[argC++] = "-libs";

                // add the classpath elements
                String        cp= '"' + System.getProperty("path.separator");    
                if(classPath != null && classPath.length() > 0) {
                    cp += classPath;
                    cp += System.getProperty("path.separator");
                }
        
                String cpTemp = cp+System.getProperty("java.class.path");
                // swap binopt => bindbg only when the DEBUG flag is set and debugging is enabled

                if( ((flags & 0x40) != 0) && p_enableDebug) 
                {
                    StringBuffer sb = new StringBuffer(cpTemp.length());
                    int i =  0, j= 0;
                    while( ( i = cpTemp.indexOf( "binopt", j ) ) >= 0)   
                    {
                        sb.append( cpTemp.substring(j,i) );
                        sb.append( "bindbg" );
                        j=i+6;
                    }
                    sb.append( cpTemp.substring(j,cpTemp.length()) );
                    cpTemp = sb.toString();
                }

                cp = cpTemp;
                cp += System.getProperty("path.separator")+'"';

                args[argC++] = cp;

                // The debug flag without debugging enabled aborts the launch: the port is released
                // and null returned, so doGetSubs replies -1.
                if((flags & 0x40) != 0) {                    
                    if(p_enableDebug)  {
                        args[argC++] = "-debug";
                        // The debug port is the subsystem port plus p_debugPort, so 6105 with an
                        // offset of 100 gives 6205.
                        args[argC++] = Integer.toString(subsPort + p_debugPort);
                    } else {                    
                        KQLOG.E("Trying to run debugger but debugging is not enabled, flags "+flags);
                        releasePort(subsPort);
                        return null;              
                    }
                }
                args[argC++] = "-subsp:"+subsPort;
                // Each requested flag bit adds one option, in the fixed order below; bits outside
                // these eleven add none.
                if((flags & 1) != 0)
                    args[argC++] = "-strsi";
                if((flags & 2) != 0)
                    args[argC++] = "-strsb";
                if((flags & 4) != 0)
                    args[argC++] = "-strsm";
                if((flags & 8) != 0)
                    args[argC++] = "-strsa";
                if((flags & 0x20) != 0)
                    args[argC++] = "-strsr";
                if((flags & 0x10) != 0)
                    args[argC++] = "-strss";
                if((flags & 0x40) != 0)
                    args[argC++] = "-strsd";
                if((flags & 0x80) != 0)
                    args[argC++] = "-strsx";
                if((flags & 0x100) != 0)
                    args[argC++] = "-strsy";
                if((flags & 0x200) != 0)
                    args[argC++] = "-strsz";
                if((flags & 0x400) != 0)
                    args[argC++] = "-strst";

                // Library entries are split on spaces and commas, and the first occurrence of each
                // is kept; the standard libList is appended and removeDuplicates drops repeats
                // across both parts.
                if(dbLibList != null && dbLibList.length() > 0)
                {    
                    MvxHashtable used = new MvxHashtable();
                    
                    String str = "";
                    StringTokenizer st = new StringTokenizer(dbLibList," ,");
                    
                    while( st.hasMoreTokens() )
                    {
                        String dir = st.nextToken();    
                        if( used.get(dir) == null) {
                            str += dir + ','; 
                            used.put(dir,"");
                        }
                    }
                    // add the standard library list 
                    args[argC++] = "-Ddb.con.libraryList:"+ removeDuplicates(str+libList);
                }
                // The view path gets the same deduplication, followed by the standard view path.
                if(viewPath != null && viewPath.length() > 0)
                {    
                    MvxHashtable used = new MvxHashtable();
                    
                    String str = "";
                    StringTokenizer st = new StringTokenizer(viewPath," ,");
                    while( st.hasMoreTokens() )
                    {
                        String dir = st.nextToken();    
                        if( used.get(dir) == null) {
                            str += dir + ',';
                            used.put(dir,"");
                        }
                    }
                    args[argC++] = "-Dmvx.os.movexExplorer.MEProgramRunner.viewPath:"+ removeDuplicates(str+viewPathStd);
                }

                // Every comma in every argument, including the class path, is replaced by '+', so
                // the lists reach the script as '+'-separated values.
                String a[] = new String[argC];
                for(int i = 0; i < argC; i++) {
                    a[i] = args[i].replace(',', '+');
                }

                Runtime rt = Runtime.getRuntime();
                // If the process cannot be launched, the reserved port is freed before the
                // exception propagates.
                try { rt.exec(a); }
                catch(IOException ex) { releasePort(subsPort); throw ex; }

            } else {

                // Without library list handling the script gets only the debug setting, the port
                // and the flag options, with room for 80 arguments.
                String args[] = new String[80];
                int argC = 0;

                args[argC++] = p_startsubs;
                args[argC++] = "-nolibs";
                if((flags & 0x40) != 0) {                    
                    if(p_enableDebug)  {
                        args[argC++] = "-debug";
                        args[argC++] = Integer.toString(subsPort + p_debugPort);
                    } else {                    
                        KQLOG.E("Trying to run debugger but debugging is not enabled, flags "+flags);
                        releasePort(subsPort);
                        return null;              
                    }
                }
                args[argC++] = "-subsp:"+subsPort;
                if((flags & 1) != 0)
                    args[argC++] = "-strsi";
                if((flags & 2) != 0)
                    args[argC++] = "-strsb";
                if((flags & 4) != 0)
                    args[argC++] = "-strsm";
                if((flags & 8) != 0)
                    args[argC++] = "-strsa";
                if((flags & 0x20) != 0)
                    args[argC++] = "-strsr";
                if((flags & 0x10) != 0)
                    args[argC++] = "-strss";
                if((flags & 0x40) != 0)
                    args[argC++] = "-strsd";
                if((flags & 0x80) != 0)
                    args[argC++] = "-strsx";
                if((flags & 0x100) != 0)
                    args[argC++] = "-strsy";
                if((flags & 0x200) != 0)
                    args[argC++] = "-strsz";
                if((flags & 0x400) != 0)
                    args[argC++] = "-strst";


                String a[] = new String[argC];
                for(int i = 0; i < argC; i++) {
                    a[i] = args[i];
                }

                Runtime rt = Runtime.getRuntime();
                try { rt.exec(a); }
                catch(IOException ex) { releasePort(subsPort); throw ex; }
            }
        }
        // The counter time advances by 5000 per attempt until it reaches SysEntry.PING_TIMEOUT *
        // 30. Each attempt connects, sends code 20 with the key (empty when null) and checks the
        // subsystem; only an IOException causes the five-second sleep, so a connection that is not
        // yet up retries at once.
        for(int time = 0; time < SysEntry.PING_TIMEOUT*30; time += 5000)
        {
            try
            {
                if(time > 0)
                    KQLOG.I("Server:Connecting: "+localhost+":"+subsPort);
                seSubs = new SysEntry(localhost, subsPort);
                seSubs.connect();
                MvxSocket sock = seSubs.getSocketFast();
                sock.writeInt(20);
                sock.writeUTF(key == null ? "" : key);
                sock.flush();
                if(time > 0)
                    KQLOG.I("Server:Connected: "+localhost+":"+subsPort);
                seSubs.key = key;
                seSubs.flags = flags;
                seSubs.check();
                if(!seSubs.isUp()) continue;
                // The list gets an up clone watched by SysCheck, while the connected entry itself
                // goes back to the caller, which returns it to the pool.
                SysEntry se = seSubs.getClone();
                se.setUp(true);
                subsPool.removeByAddr(localhost, se.port);
                subsList.addEntry(se);
                SysCheck sc = new SysCheck(se);
                checkTable.put(localhost + se.port, sc);
                sc.start();
                return seSubs;
            }
            catch(IOException ex)
            {
                // An interrupt during the wait ends the polling early and falls through to the
                // timeout path.
                try { Thread.sleep(5000); }
                catch(InterruptedException ie)
                {
                    KQLOG.EX("Subs wait interrupted", ex);
                    break;
                }
            }
        }
        // On timeout the port goes back to the free set and null is returned, which doGetSubs
        // answers with -1.
        KQLOG.E("getSubs:Timeout while connecting to subsystem "+subsPort);
        releasePort(subsPort);
        return null;
    }

    private void releasePort(int subsPort)
    {
        synchronized(portList) {
            // Removal matches by Integer value, so a new Integer with the same number finds the
            // stored element.
            portList.removeElement(new Integer(subsPort));
        }
    }

    /**
     * Splits on commas, trims each entry and keeps only its first occurrence, in the original
     * order; "A, B,A,,C" becomes "A,B,C", since the tokenizer skips empty tokens between commas.
     */
    private static String removeDuplicates(String commaSeparatedPath)
    {
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(commaSeparatedPath,",");
        HashSet<String> entries = new HashSet<String>();
        while( st.hasMoreTokens() )
        {
            String entry = st.nextToken().trim();
            if(!entries.contains(entry))
            {
                entries.add(entry);
                if(sb.length() > 0)
                    sb.append(',');
                sb.append(entry);
            }
        }
        return sb.toString();
    }



   /**
    * Caches getSubsData results, keyed by configuration + user + binType, or configuration +
    * binType without a user.
    */
   private static MvxHashtable subsData = new MvxHashtable();

   /**
    * Reads a fixed-width field from a component line; a field starting inside the line but running
    * past its end yields "" rather than a shorter string, so with a line of 50 characters, offset
    * 45 and width 30 give "".
    */
   private static String substring (String src, int offs, int length)
   {
       int len = src.length();
       if (offs+length<=len) {
           return src.substring(offs, offs+length);
       }
       else if (offs<=len) {
           return "";
       }
     
       // given offs greater than src-length of string
       return src.substring(offs, len-offs);
   }

   /**
    * Flattens the configurations into pairs, id then description, in an array twice as long as the
    * list: id0, desc0, id1, desc1 and so on.
    */
   public static String[] getConfigsInfo()
   {
	   ArrayList confs = MvxUserConfig.listSysConfs();
	   String configIDs[] = new String[confs.size()*2]; 
	   for (int i=0; i < confs.size(); i++)
	   {
		   ConfigData.SysConfData scd = (ConfigData.SysConfData)confs.get(i);
		   configIDs[i*2] = scd.sysConf;
		   configIDs[i*2+1] = scd.description;
	   }
	 
	   return configIDs;
   }
   // class path, database library list and view path of a system configuration
   public static String[] getSubsData(String key, int flags, String user) 
   {        
       // Returns class path, library list and view path for a configuration. The bin type and user
       // are part of the cache key, so debug and normal requests and each user get separate cached
       // results; an unknown configuration returns three nulls and is not cached.
       String   binType = BIN_TYPE;

       // use bindbg only when the DEBUG flag is set and debugging is enabled

       if( p_enableDebug && ((flags & 0x40) != 0)) 
       {
           binType = "bindbg";
       }
 
       // users MSRVADM and MOVEX get the paths without a user specific fix path

       if( user != null)
       {
            // The two reserved user names drop the user part, so their results are built without a
            // user fix path.
            if( user.trim().equals("MSRVADM") || user.trim().equals("MOVEX") ) { user = null; }
            // the user names a folder of the fix path: no path of its own
            else if( !user.trim().matches("[\\w#$@]+") ) { user = null; }
       }

       String ps = System.getProperty("path.separator");
       String sp = System.getProperty("file.separator");
       synchronized(subsData) 
       {
           String     data[] = null;
           // A cache hit returns the same array instance each time.
           if(user != null) data = (String [])subsData.get(key+user+binType);
           else             data = (String [])subsData.get(key+binType);
           if(data != null)           return data;

            // Each component is written into a 495-character line in the fixed layout that the
            // parsing below reads: "REP" at 0, the component name at 15, and class path, database
            // and view entries of 30 characters each starting at 45, 195 and 345.
            ConfigData.SysConfData scd = MvxUserConfig.getSysConfData(key);
            if(scd!=null && scd.found)
            {
        	    String ids[] = new String[scd.components.size()+1];
                // last line is the return code
                ids[ids.length-1] = "OK             ";
                for (int i =0; i < scd.components.size(); i++)
                {
                	ConfigData.SysConfComponent scc = (ConfigData.SysConfComponent)scd.components.get(i);
                	// Port to old style, we will decode the lines as before
                	MvxString ms = new MvxString(495);
                	ms.setAppendPos(0);
                	ms.append("REP");
                	ms.setAppendPos(15);// Component Name
                	ms.append(scc.sysConfComp);
                	ArrayList stuff[] = new ArrayList[3];
                	stuff[0] = scc.classPathElements;
                	stuff[1] = scc.dbSchemas;
                	stuff[2] = scc.viewPathElements;
                	for (int j=0; j < stuff.length; j++)
                	{
                		for (int k=0; k < stuff[j].size(); k++)
                        {
                			// 45 Start class path
                			// 195 Start DB
                			// 345 Start View
                			ms.setAppendPos(45+j*150+k*30);
                            String text = (String)stuff[j].get(k);
                            ms.append(text);
                        }
                	}
                	ids[i] = ms.toString();
                }
            	final int  LINLEN       = 495;
                StringBuffer cp = new StringBuffer(LINLEN/4);
                StringBuffer db = new StringBuffer(LINLEN/4);
                StringBuffer vp =  new StringBuffer(LINLEN/4);
                boolean dbSep = false;
                boolean vpSep = false;
                // Compares version strings lexicographically with "1243"; results at or after it
                // use newStructure and the environment fix paths.
                if(verString.compareTo("1243")>=0)
                {
                	newStructure(cp,db,vp,ids,ps,sp,binType,user);
                }
                else
                {
                    for(int i = 0; i < ids.length - 1; i++) // last line is return code
                    {
                        String line = ids[i];
                            // In this layout each non-empty class path entry of a component
                            // becomes separator, root, component, version, entry, binType; for
                            // component ABC and entry x that is ";root/ABC/ver/x/bin" with ';' and
                            // '/'.
                            String comp = substring(line, 15, 30).trim();
                            String path = ps + NG_ROOT + sp + comp + sp + verString;
                            for(int j = 0; j < 5; j++)
                            {
                                String cpsp = substring(line, 45 + j*30, 30).trim();                            
                                if(cpsp.length() != 0)
                                {
                                    cp.append(path);
                                    cp.append(sp);
                                    cp.append(cpsp);
                                    cp.append(sp);
                                    cp.append(binType);
                                }
                                String lib = substring(line, 195 + j*30, 30).trim();
                                if(lib.length() != 0)
                                {
                                    // dbSep and vpSep put a comma before every element except the
                                    // first of each list.
                                    if(dbSep)
                                        db.append(',');
                                    else
                                        dbSep = true;
                                    db.append(lib);
                                }
                                String viewp = substring(line, 345 + j*30, 30).trim();
                                if(viewp.length() != 0)
                                {
                                    if(vpSep)
                                        vp.append(',');
                                    else
                                        vpSep = true;
                                    vp.append(viewp);
                                }
                            }
                            // Each component ends with its base directory, also under the root,
                            // component and version.
                            cp.append(path);
                            cp.append(sp);
                            cp.append("base");
                            cp.append(sp);
                            cp.append(binType);
                    }
                }
                // Fields of the result can be empty strings when the configuration lists nothing
                // of that kind.
                data = new String[3];
                data[0] = cp.toString();
                data[1] = db.toString();
                data[2] = vp.toString();
                if(user != null)    subsData.put(key+user+binType, data);
                else                subsData.put(key+binType,      data);
                return data;
   
            }
        // A configuration that is missing or not found returns an array of three nulls.
        return new String[3]; // fallback
       }
   }


	// builds class path, library list and view path from the component lines
	private static void newStructure(StringBuffer cp, StringBuffer db, StringBuffer vp, String ids[], String ps, String sp, String binType,String userName)
	{
	
		// The component with this name gets no base path, and its presence stops the user fix path
		// from being added again after the loop.
		final String MDLN = "MVX";
	
		String  comp    = null;
	    boolean dbSep = false;
	    boolean vpSep = false;
	    boolean stdDone = false;
		// The loop stops before the final return-code line; lines with a blank component name are
		// skipped.
		for(int i = 0; i < ids.length - 1; i++) // last line is return code
		{
			String line = ids[i];
			comp = substring(line, 15, 30).trim();
			
			if(comp.trim().length() == 0) continue;
			if(comp.equals(MDLN) ) {stdDone = true;}
			
			// add the (user) fix path directly
			if(userName != null) 
			{
				// With a user, each component first gets its user fix path
				// env/envName/Fix/comp/HFix/user/binType and a view entry viewDef_comp_HFix_user,
				// ahead of its other entries.
				createPath(cp, ps, sp, envName,comp, "HFix",binType,userName);
				// domains:view definitions
				if (vpSep) vp.append(',');
				else   		vpSep = true;

				vp.append("viewDef_"+comp+"_"+"HFix"+"_"+userName);
			}
	
			for(int j = 0; j < 5; j++)
		    {
		        String cpsp = substring(line, 45 + j*30, 30).trim();                            
		        //check fix or env
		        if(cpsp.length() != 0 )
		        {            
		           // A four-character entry ending in "Fix" is taken as a fix directory under the
		           // environment tree, without a user; any other entry sits under
		           // root/comp/version.
		           if (cpsp.length() == 4 && (cpsp.endsWith("Fix")))
		           {	//Movex Fixes
		        	   createPath(cp, ps, sp, envName,comp, cpsp,binType,null);
		           }
		           else
		           {
		        	   cp.append(ps);
		        	   cp.append(NG_ROOT);
		        	   cp.append(sp);
		        	   cp.append(comp);
		        	   cp.append(sp);
		        	   cp.append(verString);
		        	   cp.append(sp);
		        	   cp.append(cpsp);
		        	   cp.append(sp);
		        	   cp.append(binType);
		           }
		        }      
		        //getting right databases
		        String lib = substring(line, 195 + j*30, 30).trim();
		        if(lib.length() != 0)
		        {
		            if(dbSep)
		                db.append(',');
		            else
		                dbSep = true;
		            db.append(lib);
		        }
	
		        // view definitions
		        String viewp = substring(line, 345 + j*30, 30).trim();
		        if(viewp.length() != 0)
		        {
		            if(vpSep)
		                vp.append(',');
		            else
		                vpSep = true;
		            vp.append(viewp);
		        }
		    }
	    
	
			// add the base path, not for the MO 
			if( !comp.equals(MDLN) )
			{
				cp.append(ps);
				cp.append(NG_ROOT);
				cp.append(sp);
				cp.append(comp);
				cp.append(sp);
				cp.append(verString);
				cp.append(sp);
				cp.append("base");
				cp.append(sp);
				cp.append(binType);
			}
	    }
	    // If the component named by MDLN never appeared, a user still gets its fix path and view
	    // entry at the end.
	    if(userName != null && !stdDone) { // MVX component not listed, add its user fix path anyway
	    		createPath(cp, ps, sp, envName,MDLN, "HFix",binType,userName);
				
				if(vpSep)
						vp.append(',');
				else
					vpSep = true;
				
				vp.append("viewDef_"+MDLN+"_"+"HFix"+"_"+userName);

	    }
	}


	/**
	 * Appends one class path element: separator, root, env, environment name, Fix, component,
	 * entry, the user when given, and the bin type, all joined by file separators; for component
	 * C, entry HFix and user U that is ";root/env/E/Fix/C/HFix/U/bin".
	 */
	private static void createPath(StringBuffer cp, String ps, String sp,String envName, String comp, String cpsp,String binType,String userName)
	{
		cp.append(ps);
		cp.append(NG_ROOT);
		cp.append(sp);
		cp.append("env");
		cp.append(sp);
		cp.append(envName);
		cp.append(sp);
		cp.append("Fix");
		cp.append(sp);
		cp.append(comp);
		cp.append(sp);
		cp.append(cpsp);
		cp.append(sp);
		if(userName != null)
		{
			cp.append(userName);
			cp.append(sp);
		}
		cp.append(binType);
	}
    /**
     * Reads user, job number, job name and type, then asks each live subsystem with code 87 and
     * stops at the first reply of 1. The client gets 1 if any subsystem found the job and 0
     * otherwise; a subsystem that throws is marked down.
     */
    void doFindJob(MvxSocket sockClient)
    {
        boolean bFound = false;
        
        try
        {
            String jusr = sockClient.readUTF();
            String jobno = sockClient.readUTF();
            String jname = sockClient.readUTF();
            int jtype = sockClient.readInt();            

            Enumeration en = subsList.elements();
            while(en.hasMoreElements()) {
                SysEntry se = (SysEntry)en.nextElement();
                if(!se.isUp()) continue;
                try {                    
                    SysEntry seSubs = getSubs(se);
                    if(seSubs == null) continue;
                    MvxSocket sockSubs = seSubs.getSocket();
                    sockSubs.writeInt(87);
                    sockSubs.writeUTF(jusr);
                    sockSubs.writeUTF(jobno);
                    sockSubs.writeUTF(jname);
                    sockSubs.writeInt(jtype);
                    sockSubs.flush();
                    bFound = sockSubs.readInt() == 1 ? true : false;
                    subsPool.addEntry(seSubs);
                } catch(IOException ex) {
                    ex.printStackTrace();                    
                    KQLOG.E("Subsystem down:"+se.port);
                    se.setUp(false);
                }
                if(bFound) break;
            }
            sockClient.writeInt(bFound ? 1 : 0);
            sockClient.flush();

        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forwards the query with code 82 and a trailing empty string to every live subsystem, then
     * relays each record it returns while the reply is 1, prefixed with that subsystem's address
     * and port. Ends with 2; a subsystem that fails midway is marked down.
     */
    void doFindJobList(MvxSocket sockClient)
    {
        try
        {
            String juid = sockClient.readUTF();
            String jno = sockClient.readUTF();
            String jname = sockClient.readUTF();
            int jtype = sockClient.readInt();
            String bjno = sockClient.readUTF();

            Enumeration en = subsList.elements();
            while(en.hasMoreElements()) {
                SysEntry se = (SysEntry)en.nextElement();
                if(!se.isUp()) continue;
                try {
                    SysEntry seSubs = getSubs(se);
                    if(seSubs == null) continue;
                    MvxSocket sockSubs = seSubs.getSocket();
                    sockSubs.writeInt(82);
                    sockSubs.writeUTF(juid);
                    sockSubs.writeUTF(jno);
                    sockSubs.writeUTF(jname);
                    sockSubs.writeInt(jtype);
                    sockSubs.writeUTF(bjno);
                    sockSubs.writeUTF("");
                    sockSubs.flush();
                    while(sockSubs.readInt() == 1)
                    {
                        String name = sockSubs.readUTF();
                        int id = sockSubs.readInt();
                        String uid = sockSubs.readUTF();
                        int type = sockSubs.readInt();
                        String status = sockSubs.readUTF();
                        int load = sockSubs.readInt();
                        sockClient.writeInt(1);
                        sockClient.writeUTF(seSubs.getAddr());
                        sockClient.writeInt(seSubs.getPort());
                        sockClient.writeUTF(name);
                        sockClient.writeInt(id);
                        sockClient.writeUTF(uid);
                        sockClient.writeInt(type);
                        sockClient.writeUTF(status);
                        sockClient.writeInt(load);
                        sockClient.flush();
                    }
                    subsPool.addEntry(seSubs);
                } catch(IOException ex) {
                    ex.printStackTrace();                    
                    KQLOG.E("Subsystem down:"+se.port);
                    se.setUp(false);
                }
            }
            sockClient.writeInt(2);
            sockClient.flush();

        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists live subsystems matching the key and flags; an empty key or zero flags matches any
     * value. Each match is written as 1, port, key and flags, and the list ends with 2.
     */
    void doFindSubsList(MvxSocket sockClient)
    {
        try
        {
            String key = sockClient.readUTF();
            int flags = sockClient.readInt();

            Enumeration en = subsList.elements();
            while(en.hasMoreElements()) {
                SysEntry se = (SysEntry)en.nextElement();
                if(!se.isUp())
                    continue;
                if(!"".equals(key) && !key.equals(se.key))
                    continue;
                if(flags != 0 && flags != se.flags)
                    continue;
                sockClient.writeInt(1);
                sockClient.writeInt(se.getPort());
                sockClient.writeString(se.getKey());
                sockClient.writeInt(se.getFlags());
            }
            sockClient.writeInt(2);
            sockClient.flush();

        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends code 85 to each live subsystem and reads one int reply, then answers the client 0 and
     * sets status 1. Failures are only printed, so the status changes even if some subsystems did
     * not reply.
     */
    void doSuspend(MvxSocket sock)
    {
        Enumeration en = subsList.elements();
        while(en.hasMoreElements())
        {
            SysEntry se = (SysEntry)en.nextElement();
            if(!se.isUp())
                continue;
            try 
            {
                SysEntry seSubs = getSubs(se);
                if(seSubs == null)
                    continue;
                KQLOG.I("MvxServer: suspending subsystem "+seSubs.addr+":"+seSubs.port);
                seSubs.sock.writeInt(85);
                seSubs.sock.flush();
                seSubs.sock.readInt();
                subsPool.addEntry(seSubs);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        try
        {
            sock.writeInt(0);
            sock.flush();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        setStatus(1);
    }    
    
    /**
     * Streams this server's own warnings first, then those of each live subsystem fetched with
     * code 75, each record preceded by 1, and ends with 2.
     */
    @Override
    void doListWarnings(MvxSocket sockClient) throws IOException
    {
        Iterator it = warningsTable.values().iterator();
        while(it.hasNext())
        {
            sockClient.writeInt(1);
            Warning warning = (Warning)it.next();
            warning.write(sockClient);
        }
        Enumeration en = subsList.elements();
        while(en.hasMoreElements())
        {
            SysEntry se = (SysEntry)en.nextElement();
            if(!se.isUp())
                continue;
            try 
            {
                SysEntry seSubs = getSubs(se);
                if(seSubs == null)
                    continue;
                MvxSocket sockSubs = seSubs.getSocket();
                sockSubs.writeInt(75);
                sockSubs.flush();
                while (sockSubs.readInt() == 1)
                {
                    Warning warning = new Warning(sockSubs);
                    sockClient.writeInt(1);
                    warning.write(sockClient);
                }
                subsPool.addEntry(seSubs);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();                    
                KQLOG.E("Subsystem down:"+se.port);
                se.setUp(false);
            }
        }
        sockClient.writeInt(2); //no more data
        sockClient.flush();
    }

    /**
     * Mirror of doSuspend with code 84, setting status 0 afterwards; doGetCapacity's unlimited
     * case applies only at status 0.
     */
    void doResume(MvxSocket sock)
    {
        Enumeration en = subsList.elements();
        while(en.hasMoreElements())
        {
            SysEntry se = (SysEntry)en.nextElement();
            if(!se.isUp())
                continue;
            try 
            {
                SysEntry seSubs = getSubs(se);
                if(seSubs == null)
                    continue;
                KQLOG.I("MvxServer: resuming subsystem "+seSubs.addr+":"+seSubs.port);
                seSubs.sock.writeInt(84);
                seSubs.sock.flush();
                seSubs.sock.readInt();
                subsPool.addEntry(seSubs);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        try
        {
            sock.writeInt(0);
            sock.flush();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        
        setStatus(0);
    }
    
    /**
     * Maps command codes read from the client to the handlers above; unknown codes are logged, and
     * doCommand returns true for every code, known or not.
     */
    private class ServerConnection extends GenericVM.SvcConnection
    {
        ServerConnection(MvxSocket sockClient)
        {
            super(sockClient);
            setName("ServerConnection");
        }

        @Override
        public boolean doCommand(int cmd) throws IOException 
        {
            switch(cmd) 
            {
            case GETSUBS:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxServer:GETSUBS");
                doGetSubs(sockClient);
                break;
            case LISTSUBS:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxServer:LISTSUBS");
                doListSubs(sockClient);
                break;
            case GETCAPACITY:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxServer:GETCAPACITY");
                doGetCapacity(sockClient);
                break;
            case 94:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxServer:REGISTERSUBS");
                doRegisterSubs(sockClient);
                break;
            case 81:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxServer:REMOVE" );
                doRemoveSubs(sockClient);
                break;
            case 80:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxServer:RETRY");
                doRetrySubs(sockClient);
                break;
            case 87:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxServer:FINDJOB");
                doFindJob(sockClient);
                break;
            case 82:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxServer:FINDJOBLIST");
                doFindJobList(sockClient);
                break;
            case 78:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxSupervisor:FINDSUBSLIST");
                doFindSubsList(sockClient);
                break;
            case 85:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxServer:SUSPEND");
                doSuspend(sockClient);
                break;
            case 84:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxServer:RESUME");
                doResume(sockClient);
                break;
            case 86:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxServer:REMOVEDEF");
                doRemoveDef(sockClient);
                break;
            case 91:
                if((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxServer:CACHE_CHANGED");
                doClearCache(sockClient);
                break;
            default:
                KQLOG.E("MvxServer: invalid request "+cmd);
 
            }
            return true;
        }
    }
    
    /**
     * Refers to the running ShutdownThread, if any; doShutdown starts one only when this is null,
     * and it is cleared when the thread ends or a cancel arrives.
     */
    private ShutdownThread threadShutdown = null;

    /**
     * Passes the delay to every live subsystem with code 99, then counts down one second at a time
     * and ends early if the shutdown flag has been cleared. After the countdown it waits for
     * subsList to empty, deregisters from the supervisor, kills the other threads of its group and
     * the server itself, and may end the process.
     */
    private class ShutdownThread extends MvxThread
    {
        int delay;

        ShutdownThread(int delay)
        {
            this.delay = delay;
            setName("ShutdownThread");
            setDaemon(true);
        }
    
        @Override
        public void runThread()
        {
            Enumeration en = subsList.elements();
            while(en.hasMoreElements())
            {
               SysEntry se = (SysEntry)en.nextElement();
               if(!se.isUp()) continue;
               try
               {
                   SysEntry seSubs = getSubs(se);
                   if(seSubs == null) continue;
                   MvxSocket sockSubs = seSubs.getSocket();
                   sockSubs.writeInt(99);
                   sockSubs.writeInt(delay);
                   sockSubs.flush();
                   subsPool.addEntry(seSubs);
               }
               catch(IOException ex) { KQLOG.EX(ex); }
            }
    
            for(int i = 0; i < delay; i++)
            {    
                sleepSeconds(1);
                // A cancel through doShutdown clears the shutdown flag, and the check here ends
                // the thread within one second.
                if(!getShutdown())
                {
                   threadShutdown = null;
                   return;
                }
            }
    
            if(getShutdown())
            {
                KQLOG.I("MvxServer: Shutdown starting...");
                int timeout = SysParms.getGRACE();
                // The pre-decrement means a GRACE of 10 allows at most nine one-second waits for
                // the subsystems to leave the list.
                while(subsList.size() > 0 && --timeout > 0)
                    sleepSeconds(1);
                KQLOG.I("MvxServer: Subsystems stopped...");    

                try
                {
                    // The supervisor gets code 81 with this address and localPort, its reply is
                    // read, and code 98 closes the exchange; any failure is ignored so shutdown
                    // goes on.
                    MvxSocket sock = new MvxSocket(1, p_superAddr, p_superPort);
                    sock.writeInt(81);
                    sock.writeUTF(localhost);
                    sock.writeInt(localPort);
                    sock.flush();
                    sock.readInt();
                    sock.writeInt(98);
                    sock.flush();
                    sock.close();
                }
                catch(IOException ex) { }

                // enumerate fills a snapshot that may hold nulls when threads ended after
                // activeCount; this thread is skipped so it can finish the shutdown.
                ThreadGroup tgServer = Thread.currentThread().getThreadGroup();
                int count = tgServer.activeCount();
                Thread tl[] = new Thread[count];
                tgServer.enumerate(tl);
                for(int i = 0; i < count; i++) 
                {
                    if(tl[i] == null || tl[i] == this) continue;
                    KQLOG.I("MvxServer: stopping thread "+tl[i].getName());
                    ThreadKiller.kill(tl[i], SysParms.getGRACE(), true);
                }

                ThreadKiller.kill(MvxServer.this);

                threadShutdown = null;
                // The process exits, after twice GRACE seconds, only when MvxSupervisor.getLocal()
                // returns null.
                if(MvxSupervisor.getLocal() == null) 
                {
                    MvxThread.sleepSeconds(SysParms.getGRACE()*2);
                    KQLOG.I("MvxServer:Exit");
                    System.exit(0);
                }
            }
            else
                threadShutdown = null;
        }
    }

    /**
     * Watches one subsystem: every ten seconds it runs checkSubs while holding the entry's
     * monitor, the same one doRemoveSubs holds before killing the thread. badCounter counts down
     * results in total and never resets, so the thread stops at the 30th down check or when
     * condemned.
     */
    private class SysCheck extends MvxThread
    {
        SysEntry se;
        int badCounter = 0;

        SysCheck(SysEntry se)
        {
            setName("Server.SysCheck:"+se);
            setDaemon(true);
            this.se = se;
        }

        @Override
        public void runThread()
        {
            while(!isCondemned())
            {    
                synchronized(se)
                {
                    // Checking the condition again inside the monitor keeps a check from starting
                    // after doRemoveSubs has condemned the thread.
                    if(isCondemned()) return;
                    checkSubs(se);
                }
                if(!se.isUp()) badCounter++;
                if(badCounter == 30) break;
                sleepSeconds(10);
            }
        }
    }

    private class SuperCast extends MvxThread
    {
        MulticastSocket sock;
    
        SuperCast()
        {
            setName("Server.SuperCast");
            setDaemon(true);
        }

        @Override
        public void runThread()
        {
            try 
            {
                InetAddress group = InetAddress.getByName("224.0.0.1");
                sock = new MulticastSocket(p_superPort);
                sock.joinGroup(group);
                byte buf[] = new byte[1000];
                DatagramPacket recv = new DatagramPacket(buf, buf.length);
                while(!isCondemned())
                {
                    sock.receive(recv);
                    KQLOG.L("Received supervisor datagram "+buf[0]);
                    if(buf[0] == 94)
                    {
                        if(MvxServer.this.getVMStatus() == 2) continue;
                        notifySupervisor();
                    }
                }
                sock.leaveGroup(group);
                sock.close();    
                
            } catch(Exception ex) {
                if(!isKilled())
                    KQLOG.EX("SuperCast:", ex);
            }
        }

        @Override
        public void finalCleanup()
        {
            sock.close();
        }
    }

    /**
     * Checks that localPort can be bound by opening and closing a server socket, logging an error
     * through the token if it cannot; the finally block marks the token done in both cases.
     */
    public static void checkParameters(MvxStarter.CheckToken ct)
    {
        MvxServerSocket sock;
        try
        {
            sock = new MvxServerSocket(1, certsLookup, localPort, 100);
            sock.close();
        }
        catch(IOException ex)
        {
        	ct.errorLog(MvxServer.class.getName()+ " Unable to allocate port "+localPort+": "+ex);
            return;
        }
        finally
        {
            ct.setDone();
        }
    }

    @Override
    public String getAddr() { return localhost; } 
    @Override
    public int getPort() { return port; }

    // port and address handling
    static int getLocalPort(IMvxDirectory mdir)
    {
        // Returns the cached port when already resolved. Otherwise it looks for the first listed
        // server address equal to the host address or loopback, turns that entry's type letters
        // into bits (I 1, B 2, M 4, A 8, S 0x10, R 0x20, D 0x40, T 0x400, so "IBD" gives 0x43) and
        // parses its port. Every failure path caches and returns DEFAULT_PORT.
        MvxDirectoryShim shim = (MvxDirectoryShim)mdir;
        if(localPort >= 0) return localPort;
        String alist[] = shim.getServerAddresses();
        String plist[] = shim.getServerPorts();
        String tlist[] = shim.getServerTypes();

        // Without address or port lists, localhost stays at the loopback address and the default
        // port is used.
        if(alist == null || plist == null)
        {
            localPort = DEFAULT_PORT;
            return DEFAULT_PORT;
        }

        int i;
        try { localhost = InetAddress.getLocalHost().getHostAddress(); }
        catch(Exception ex)
        {
            KQLOG.E("MvxServer: Could not get localhost address");
            ex.printStackTrace();
            localPort = DEFAULT_PORT;
            return DEFAULT_PORT;
        }

        for(i = 0; i < alist.length; i++) if(alist[i].equals(localhost) || alist[i].equals("127.0.0.1")) break;

        if(i < alist.length)
        {
            try {
                if(tlist != null)
                {
                    String sflags = tlist[i].toUpperCase();
                    int flags = 0;    // default flags
                    if(sflags.indexOf('I') != -1)
                        flags |= 1;
                    if(sflags.indexOf('B') != -1)
                        flags |= 2;
                    if(sflags.indexOf('M') != -1)
                        flags |= 4;
                    if(sflags.indexOf('A') != -1)
                        flags |= 8;
                    if(sflags.indexOf('S') != -1)
                        flags |= 0x10;
                    if(sflags.indexOf('R') != -1)
                        flags |= 0x20;
                    if(sflags.indexOf('D') != -1)
                        flags |= 0x40;
                    if(sflags.indexOf('T') != -1)
                        flags |= 0x400;
                    localType = flags;
                }
                return localPort = Integer.parseInt(plist[i]);    
            } catch(NumberFormatException ex) 
            {
                KQLOG.E("MvxServer: invalid port value:"+plist[i]);
                localPort = DEFAULT_PORT;
                return DEFAULT_PORT;
            }
        }
        else
        {
            localPort = DEFAULT_PORT;
            return DEFAULT_PORT;
        }
    }
    

    /**
     * Configuration read once by initParameters; runSubs, getSubsData and newStructure build
     * launch arguments and paths from these values.
     */
    private static String libList;
    private static String viewPathStd;
    private static String envName = null;
    private static String NG_ROOT;
    private static String BIN_TYPE;
    private static boolean libListHandling;
    private static String verString;
    
    static {
        // Runs once at class load, before any instance exists, so the directory has to be readable
        // by then.
        initParameters();
    }
    
    private static void initParameters() {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

        p_superAddr = mdir.getSupervisorAddress();
        p_superPort = mdir.getSupervisorPort();
        p_debugPort = mdir.getSubsDebugPortOffset(); 
        // getLocalPort also fills localPort, localhost and localType as side effects, so argPort
        // and those fields agree.
        argPort = getLocalPort(mdir);
        libList = mdir.getDbLibraryList();
        viewPathStd = mdir.getMexViewPath();
        p_basePort = mdir.getSubsBaseport(p_basePort);
        p_maxJobs = mdir.getSubsMaxJobs(p_maxJobs);
        p_maxSubs = mdir.getServerMaxsubs(p_maxSubs);
        NG_ROOT = mdir.getAppRootPath();
        BIN_TYPE = mdir.getBinType();

        libListHandling = mdir.getSupervisorHandleLibrarylist();
        verString = mdir.getMovexVersion();
        // The environment name is read only for versions at or after "1243" in string order;
        // createPath, used only on that path, needs it.
        if(verString.compareTo("1243")>= 0) {
        	envName = mdir.getEnvironmentName();
        }

        p_enableDebug = mdir.getDebugEnabled();
        p_usrPort = mdir.getSubsUserPort(p_usrPort);
        p_allowed = mdir.getAllowedWMList();
        // With no allow list, serverLoop accepts connections from any address.
        if(p_allowed == null) {
            KQLOG.E("No WM address list found, Movex runs in unsecured mode.");
        }
        p_startsubs = mdir.getStartSubsScript();
        certsLookup = mdir.getCertificatesInternal();
    }

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/50 $";
}
