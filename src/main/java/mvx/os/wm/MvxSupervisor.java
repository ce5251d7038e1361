/*
 * Runs a supervisor process that accepts socket connections and dispatches numbered commands to
 * handlers that track servers, hand out subsystem connections and relay job, cache, status and
 * shutdown requests. serverList holds the configured or registered servers with their up flag,
 * serverPool holds idle open connections to servers, and subsPool holds idle connections to
 * subsystems. getSubs, getSrv, getServer and connectSubs take entries out of these pools, and
 * freeSubs, freeSrv or serverPool.addEntry put them back. The static initializer reads parameters
 * and the server list at class load; runThread then starts the SysCheck threads, the dispatchers
 * and finally the accept loop. Background threads poll servers for warnings, derive the VM status
 * and lock flags from them, and carry out delayed shutdowns.
 */
package mvx.os.wm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import mvx.db.common.RamData;
import mvx.db.common.TransactionServer;
import mvx.db.metadata.ConfigData;
import mvx.os.Lock;
import mvx.os.MDS;
import mvx.os.MUX;
import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.movexExplorer.MEDispatcher;
import mvx.os.wm.html.SViewServer;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;
import mvx.util.KeyRing;
import mvx.util.MvxCalendar;
import mvx.util.MvxHashtable;

public class MvxSupervisor extends GenericVM {
    /**
     * When false, both getSubsKey methods return "", so subsystem keys do not depend on company
     * and division; set by initParameters.
     */
    private static boolean libraryListHandling;

    /**
     * Command codes handled by SuperConnection.doCommand; the other codes it handles (76-94 and
     * 102) are written there as bare numbers.
     */
    public final static int LISTSERVERS=1;
    public final static int SUBSCRIBEMSG=2;
    public final static int LISTBATCHQ=3;
    public final static int REMOVESUBS=4;
    public final static int SETDEBUGUSER=5;
    public final static int LISTDEBUGUSERS=6;

    public final static int FINDSUBS=7;
    public final static int GETLOCKFLAGS=8;
    public final static int SETLOCKFLAGS=9;
    public final static int GETVALIDATIONTYPE=10;
    public final static int GETSUBS=11;
    public final static int GETSYSCONF=12;
    public final static int GETDEFAULTCONODIVI=13;
    public final static int LISTCONODIVISYSCONFS=14;
    public final static int LISTUSERS=15;
    public final static int GETSYSCONFDATA=16;
    public final static int SETTRACEUSER=17;
    public final static int LISTTRACEUSERS=18;

    /**
     * Used for p_port only until the static initializer overwrites it with the configured
     * supervisor port.
     */
    public final static int DEFAULT_PORT=6500;

    static String localhost=null;
    int port;
    /**
     * Configured supervisor address and port; the static client helpers findJob, setCacheValues
     * and getCacheValues connect here, and createMux uses p_port+1.
     */
    static String p_addr="127.0.0.1";
    static int p_port=DEFAULT_PORT;
    static boolean p_balanceLoad=false;
    /**
     * Address prefixes matched by serverLoop; when null, connections from any address are
     * accepted.
     */
    static String [] p_allowed=null;
    /**
     * When empty, startDispatchers starts a TransactionServer in this process; initParameters
     * trims it and defaults it to "".
     */
    static String tsServerHost;
    private final String vmName;

    /**
     * One bit per server or subsystem type; getServerList maps the letters I,B,M,A,S,R,D,X,Y,Z,T
     * to these bits, while getTypeString prints only I,B,M,A,S,R,D and T.
     */
    public final static int F_INTER=1;
    public final static int F_BATCH=2;
    public final static int F_MIBATCH=4;
    public final static int F_AUTOBATCH=8;
    public final static int F_SQLDB=16;
    public final static int F_RLADB=32;
    public final static int F_DEBUG=64;
    public final static int F_X=128;
    public final static int F_Y=256;
    public final static int F_Z=512;
    public final static int F_TRACE=1024;

    private static BatchDispatcher batchDispatcher;
    private static MIDispatcher miDispatcher;
    private static MIDispatcher miDispatcher_trusted=null;
    private static MEDispatcher meDispatcher;
    private static int[] subsKeysFetched=new int[1];
    private static Map subsKeys=null;

    /**
     * Each maps a user name to itself; getSubs sends these users to separate subsystems with
     * F_DEBUG or F_TRACE and a user-specific key. Each table is guarded by synchronizing on
     * itself.
     */
    private static MvxHashtable debugUsers=new MvxHashtable();
    private static MvxHashtable traceUsers=new MvxHashtable();
    /**
     * When false, doSetDebug refuses every change and replies 1.
     */
    private static boolean p_enableDebug=false;
    /**
     * Created by the constructor, served by command 102 and shut down by ShutdownThread before the
     * process exits.
     */
    private static PersistentCounters persistentCounters;

    MvxServerSocket sockServer;

    ThreadGroup tgSuper;
    /**
     * serverPool holds idle open connections to servers and subsPool idle connections to
     * subsystems; serverList holds the known servers with their type flags and up state. An entry
     * taken from a pool is owned by the caller until it is added back.
     */
    static SysPool serverPool=new SysPool();
    static SysPool subsPool=new SysPool();
    static SysPool serverList=new SysPool();
    static SysParms sp=new SysParms();
    /**
     * Set by the constructor; getInstance and getLocal both return it.
     */
    static MvxSupervisor localCopy=null;
    /**
     * waitStart blocks on get and serverLoop releases it once the listening socket exists, so
     * waitStart returns only after the supervisor can accept connections.
     */
    private Lock startLock=new Lock(true);
    private static String p_dumpPath="";
    /**
     * Broadcast texts appended by doShutdown; doSubscribeMsg threads wait on this vector and
     * stream new entries.
     */
    Vector msgList=new Vector();
    Hashtable checkTable=new Hashtable();
    public boolean bScanSrv=false;
    /**
     * Maps a cache key to a HashMap of name/value strings; the outer map is locked on itself and
     * each inner map on itself.
     */
    private HashMap cacheValueMap = new HashMap();

    /**
     * F_ bits of job types currently locked; changed by doSetLockFlags, LifeCheck and doSetStatus.
     */
    private int lockFlags=0;
    /**
     * Status and lock flags saved when status 8 is requested and restored when status 7 is
     * requested while in status 8.
     */
    private int oldStat,oldLock;

    public int getLockFlags() {
	return lockFlags;
    }

    /**
     * Builds the MUX instance from the supervisor address and the next port, e.g. supervisor port
     * 6500 gives 6501.
     */
    public void createMux()
    {
	MUX.createInstance(MDS.getVMId(p_addr,p_port+1));
	if ( KQLOG.debF) KQLOG.D("MUX:"+MUX.getInstance().getVMId());
    }

    /**
     * Create a new MvxSupervisor instance with the configured supervisor port.
     * @return The new MvxSupervisor  object
     */
    public static MvxSupervisor construct() {
	return construct(p_port);
    }
    /**
     * Create a new MvxSupervisor instance with the specified port.
     * @param port    Port to listen on
     * @return The new MvxSupervisor  object
     */
    public static MvxSupervisor construct(int port)
    {
	// The six-byte thread group id is the four local IPv4 address bytes followed by the port's
	// high and low byte; port 6500 (0x1964) gives 0x19 and 0x64. If the local host lookup fails,
	// the freshly allocated four-byte array is used as it is.
	MvxThreadGroup tg=new MvxThreadGroup("MvxSupervisor");

	byte[] addr=new byte[4];
	try {
	    addr=InetAddress.getLocalHost().getAddress();
	} catch (Exception e) {
	}
	byte[] id=new byte[6];
	id[0]=addr[0];
	id[1]=addr[1];
	id[2]=addr[2];
	id[3]=addr[3];
	id[4]=(byte)(port >>8);
	id[5]=(byte)(port &255);

	tg.setId(id);
	return new MvxSupervisor(tg,port);
    }

    /**
     * Also replaces localCopy, so the most recently built instance is what getInstance returns;
     * vmName uses the configured p_addr, not the local host address.
     */
    MvxSupervisor(MvxThreadGroup tg,int port)
    {
	super(tg,"MvxSupervisor");
	// persistentCounters is static, so each construction replaces the counters shared by all code
	// in this class.
	persistentCounters=PersistentCounters.create();
	tg.setOwner(this);
	tgSuper=tg;
	this.port=port;
	localCopy=this;
	vmName="Supervisor@"+getAddr()+":"+getPort();
    }

    public int getVMType() { return 0; }

    public String getVMName() { return vmName; }


    /** Get the current instance (singleton). There can only be one prozess running
     * an MvxSupervisor
     * @return The local instance of MvxSupervisor.
     */
    public static MvxSupervisor getInstance() {
	return localCopy;
    }

    /**
     * Returns "" unless library list handling is enabled, cono is positive and divi is non-null;
     * otherwise the sysconf configured for that company and division is looked up.
     */
    public static String getSubsKey(int cono,String divi) {
	if (libraryListHandling && cono > 0 && divi != null) {
	    return MvxUserConfig.getSysConfForConoDivi(cono, divi);
	} else {
	    return "";
	}
    }

    /**
     * Splits a six-character string such as "001ABC" into cono 1 and divi "ABC"; a string of the
     * wrong length gives cono 0 and divi "" and is still looked up.
     */
    public static String getSubsKey(String conoDivi) {
	if (libraryListHandling && conoDivi != null) {
	    return MvxUserConfig.getSysConfForConoDivi(getConoFromConoDivi(conoDivi),
			getDiviFromConoDivi(conoDivi));
	} else {
	    return "";
	}
    }

    /**
     * Order matters: logging is loaded first, SysCheck threads watch the configured servers before
     * dispatchers start using them, and serverLoop blocks until the supervisor is condemned.
     */
    public void runThread()
    {
	KQLOG.load();

	startCheck();

	startDispatchers();

	serverLoop();
    }

    /**
     * Exceptions from the lock are swallowed, so a failing get lets the caller continue before the
     * socket is open.
     */
    public void waitStart()
    {
	try {
	    startLock.get();
	} catch (Exception ex) {}
    }

    /**
     * Reply is an int count followed by that many key/value UTF pairs; an unknown key yields count
     * 0 and nothing else.
     */
    private void doGetCacheValues(MvxSocket sock) throws IOException
    {
	String key = sock.readUTF();
	HashMap localMap = null;
	HashMap map = null;

	synchronized (cacheValueMap)
	{
	    map = (HashMap)cacheValueMap.get(key);
	}

	if (map == null)
	{
	    sock.writeInt(0);
	    sock.flush();
	    return;
	}

	// The inner map is copied under its own lock so that concurrent doSetCacheValues merges cannot
	// change it while it is being written to the socket, and no lock is held during socket writes.
	synchronized (map)
	{
	    localMap = new HashMap(map);
	}

	Set keySet = localMap.keySet();
	int count = keySet.size();
	sock.writeInt(count);

	Iterator it = keySet.iterator();
	while(it.hasNext())
	{
	    String _key = (String)it.next();
	    String _value = (String)localMap.get(_key);

	    sock.writeUTF(_key);
	    sock.writeUTF(_value);
	}

	sock.flush();
    }


/*
    returns the default cono divi of the given user,
    or null if the user is not configured
*/
    public static String getDefaultConoDivi(String user) {
	ConfigData.User usr = MvxUserConfig.getUser(user);
	if (usr == null) {
	    return null;  //user is not configured
	} else {
	    return conoDivi(usr.defaultCono, usr.defaultDivi);
	}
    }

/*
    low level method to check whether a user may access the given cono div
    from a security standpoint
*/
    public static boolean userHasConoDivi(String uid, int cono, String divi) {
	return MvxUserConfig.userHasConoDivi(uid, cono, divi);
    }

    /**
     * Request is a key, a count and that many name/value pairs; no reply is written. Names already
     * stored under the key but not sent are kept, and names sent again are overwritten.
     */
    private void doSetCacheValues(MvxSocket sock) throws IOException
    {
	String key = sock.readUTF();
	HashMap localMap = new HashMap();
	HashMap map = null;

	int count = sock.readInt();
	for(int i = 0; i < count; i++)
	{
	    String _key = sock.readUTF();
	    String _value = sock.readUTF();
	    localMap.put(_key,_value);
	}

	// All pairs are read from the socket before locking, so no lock is held while waiting on the
	// client; a new key stores a copy of the received map.
	synchronized(cacheValueMap)
	{
	    map = (HashMap)cacheValueMap.get(key);
	    if (map == null)
	    {
		map = new HashMap(localMap);
	    }
	    else
	    {
		synchronized (map)
		{
		    map.putAll(localMap);
		}
	    }

	    cacheValueMap.put(key,map);
	}
    }

    public void setScan(boolean bScan) {
	bScanSrv=bScan;
    }

    /**
     * Each accepted connection from an allowed address gets its own SuperConnection thread, so one
     * slow client does not block others.
     */
    private void serverLoop()
    {
    	MvxSocket sock;
	try {

	    sockServer=new MvxServerSocket(1,certsLookup,port,100);
	    startLock.release();

	    if (KQLOG.debF) KQLOG.D("MvxSupervisor:"+port);
	    while (!isCondemned()) {
		try {
		    sock=(MvxSocket)sockServer.accept();
		    String addr=sock.getInetAddress().getHostAddress();
		    if(p_allowed!=null) {
			boolean ok = false;
			for( int i = 0; i < p_allowed.length; i++) {
			    if( addr.startsWith( p_allowed[i])) {
				ok=true;
				break;
			    }
			}
			if(!ok) {
			    sock.close();
			    KQLOG.E("MvxSupervisor: Address not authorized "+addr);
			    continue;
			}
		    }
		} catch (IOException ex) {
		    KQLOG.EX("MvxSupervisor accept failed",ex);
		    continue;
		}
		new SuperConnection(sock).start();
	    }
	} catch (IOException ex) {
	    if (!isKilled()) ex.printStackTrace();
	}

    }

    /**
     * Closes the listening socket created by serverLoop.
     */
    public void finalCleanup() {
	try {
	    sockServer.close();
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
    }

    /** The one and only entry for an MvxSupervisor
     * @param args Command line arguments (not used)
     */
    public static final void main(String args[])
    {
	// Arguments are ignored; the supervisor is built on the configured port and its thread
	// started.
	construct().start();
    }

    /**
     * Starts the dispatcher and daemon threads in a fixed order; the license check runs last, so a
     * failed check only adds warnings and stops nothing.
     */
    void startDispatchers()
    {
	// clean up non-active ramdisk files
	RamData.cleanUpRamDiskFiles();
	    
	// A local TransactionServer is started only when no transaction server host is configured.
	if ( tsServerHost.equals(""))
	    new TransactionServer().start();
	String [] margs=new String[1];
	margs[0]="-n";
	meDispatcher=new MEDispatcher();
	batchDispatcher=new BatchDispatcher();
	batchDispatcher.start();
	// A second MIDispatcher, built with argument true, is started only when
	// KeyRing.getMode_Trusted(2) returns true.
	if (KeyRing.getMode_Trusted(2)) {
	    miDispatcher_trusted=new MIDispatcher(true);
	    miDispatcher_trusted.start();
	    }
	miDispatcher=new MIDispatcher();
	miDispatcher.start();
	new BCIDispatcher().start();
	new SViewServer();
	new MvxKbdServer().start();
	CounterAgent.startCounterAgent( this, port);
	new MvxStabilizer( this).start();
	new MailerDaemon(this).start();
	new SnmpDaemon(this).start();
	new EventUpdater().start();
	new LifeCheck().start();
	checkSystemLicense();
    }

    /**
     * Get the connected Supervisor
     * @return The supervisor object
     */
    public static MvxSupervisor getLocal() {
	return localCopy;
    }

    /**
     * Checks a listed server through an idle pooled connection if one exists, otherwise through a
     * clone of the list entry. On success the list entry is marked up and the connection goes back
     * to serverPool; when down, "Server down" is logged only on the up-to-down change and the
     * pooled entry is dropped. Any exception returns false.
     */
    static boolean checkServer(SysEntry se)
    {
	try {
	    SysEntry seServer=serverPool.findLocation(se.addr,se.port);
	    if (seServer==null) seServer=se.getClone();

	    seServer.check();
	    if (!seServer.isUp()) {
		if (se.isUp()) {
		    KQLOG.E("Server down:"+se.port);
		    se.setUp(false);
		    }
		serverPool.removeByAddr(localhost,se.port);
		return false;
		}

	    se.setUp(true);
	    serverPool.addEntry(seServer);
	    return true;

	} catch (Exception ex) {
	    KQLOG.EX("Server communication error: ",ex);
	    return false;
	}
    }

    void notifyServer() {
	try {
	    byte[] msg=new byte[1];
	    msg[0]=(byte)'^';
	    InetAddress group = InetAddress.getByName("224.0.0.1");
	    MulticastSocket s = new MulticastSocket(p_port);
	    s.joinGroup(group);
	    DatagramPacket hi = new DatagramPacket(msg, msg.length, group, p_port);
	    s.send(hi);
	    s.leaveGroup(group);
	    s.close();
	} catch (Exception ex) {
	    KQLOG.EX("notifySubs:",ex);
	}
    }

    /**
     * Like checkServer, but the connection is returned to the caller instead of pooled, so the
     * caller must add it back to serverPool. On the up-to-down change the list entry is only
     * marked down; the pooled entry is dropped only when it was already down. Returns null when
     * down or on any exception.
     */
    static SysEntry getServer(SysEntry se)
    {
	try {
	    SysEntry seServer=serverPool.findLocation(se.addr,se.port);
	    if (seServer==null) seServer=se.getClone();
	    seServer.check();
	    if (!seServer.isUp()) {
		if (se.isUp()) {
		    KQLOG.E("Server down:"+se.port);
		    se.setUp(false);
		    return null;
		    }
		serverPool.removeByAddr(localhost,se.port);
		return null;
		}
	    se.setUp(true);
	    return seServer;
	} catch (Exception ex) {
	    KQLOG.EX("Server communication error: ",ex);
	    return null;
	}
    }

    /**
     * One SysCheck thread per configured server, registered in checkTable so that registerServer
     * can retarget it and doRemoveServer can stop it.
     */
    void startCheck()
    {
        Enumeration en=serverList.elements();
        while (en.hasMoreElements()) {
            SysEntry se=(SysEntry)en.nextElement();
            SysCheck sc=new SysCheck(se);
            checkTable.put(se.addr+se.port,sc);
            sc.start();
        }
    }

    /**
     * Replies with the int from SysParms.getPSWVALID(); a write failure is only printed.
     */
    void doGetValidationType(MvxSocket sockClient)
    {
	try {
		sockClient.writeInt(SysParms.getPSWVALID());
		sockClient.flush();
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
    }

    /**
     * For each listed server writes 1, address, port, flags and a state of 0 or 1, then the end
     * marker 2. A state of 0 needs the entry to be up and a live checkServer to pass, so the
     * listing waits on every up server.
     */
    void doListServers(MvxSocket sockClient)
    {

	Enumeration en=serverList.elements();
	try {
	    while (en.hasMoreElements()) {
		SysEntry se=(SysEntry)en.nextElement();
		sockClient.writeInt(1);
		sockClient.writeUTF(se.addr);
		sockClient.writeInt(se.port);
		sockClient.writeInt(se.flags);
		if (se.isUp())
		    sockClient.writeInt(checkServer(se) ? 0: 1);
		else
		    sockClient.writeInt(1);
	    }
	    sockClient.writeInt(2);
	    sockClient.flush();
	} catch (IOException ex) {
	    ex.printStackTrace();
	}

    }

    /**
     * Reads the last job number from file JobNr in the working directory, stores the next one and
     * replies with it: a file holding 41 is rewritten with 42 and 42 is sent. A missing file
     * starts at 0, an increment past Integer.MAX_VALUE wraps to 0, and any read or write failure
     * replies -1. It is synchronized so two connections of this instance do not receive the same
     * number.
     */
    synchronized void getJobNr(MvxSocket sockClient)
    {
	DataInputStream dis=null;
	int jbnr=-1;

	try {
	    dis=new DataInputStream( new FileInputStream("JobNr"));
	} catch ( FileNotFoundException f) {
	    jbnr=0;
	}

        try {
	    if(jbnr<0) {
		int nr=dis.readInt();
		jbnr=nr;
		if (++jbnr< 0) jbnr=0;
		}
	    if (!setJobNr(jbnr))
	        jbnr=-1;
	} catch ( Exception ex) {
	    KQLOG.EX( "getJobNr: ", ex);
	    jbnr=-1;
	} finally {
	    if (dis!=null) try { dis.close(); } catch (IOException e) {}
	}
	try {
	    sockClient.writeInt( jbnr);
	    sockClient.flush();
	} catch ( IOException ex) {
	    KQLOG.EX( "getJobNr: ", ex);
	}
    }

   /**
    * Sends command 91 with mdbName then id to every up server and reads no reply; each server
    * connection is returned to serverPool afterwards.
    */
   private synchronized void cacheChanged( String id, String mdbName) {
	Enumeration en=serverList.elements();
	while (en.hasMoreElements()) {
	    SysEntry se=(SysEntry)en.nextElement();
	    if (!se.isUp()) continue;
	    try {
	    	SysEntry seServer=getServer(se);
		if(seServer==null) continue;
		MvxSocket sock=seServer.getSocket();
		if (sock!=null) {
		    sock.writeInt(91);
		    sock.writeUTF(mdbName);
		    sock.writeUTF(id);
		    sock.flush();
		}
		serverPool.addEntry(seServer);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
    }


    /**
     * Sends command 86 with the definition name to every up server, reads no reply and returns
     * each connection to serverPool.
     */
    private synchronized void removeDef( String defName) {
	Enumeration en=serverList.elements();
	while (en.hasMoreElements()) {
	    SysEntry se=(SysEntry)en.nextElement();
	    if (!se.isUp()) continue;
	    try {
	    	SysEntry seServer=getServer(se);
		if(seServer==null) continue;
		MvxSocket sock=seServer.getSocket();
		if (sock!=null) {
		    sock.writeInt(86);
		    sock.writeUTF(defName);
		    sock.flush();
		}
		serverPool.addEntry(seServer);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
    }

    /**
     * Overwrites JobNr with the single int; any failure returns false and the caller reports -1.
     */
    private synchronized boolean setJobNr(int nr) {
	DataOutputStream dos=null;
	try {
	    dos=new DataOutputStream( new FileOutputStream("JobNr"));
	    dos.flush();
	    dos.writeInt(nr);
	    return true;
	} catch (Exception e) {
	    return false;
	} finally {
	    if (dos!=null) try { dos.close(); } catch (IOException e) {}
	}
    }

    /**
     * The delay comes from the client, or SysParms.getGRACE() when called without a socket. A
     * negative delay cancels: the shutdown flag is cleared, which ends a running ShutdownThread at
     * its next one-second check, and every server receives 99 and -1. Otherwise a message is
     * posted to subscribers and a ShutdownThread is started only if none is running, so a repeated
     * request keeps the first delay.
     */
    protected void doShutdown(MvxSocket sockClient)
    {
	int delay=SysParms.getGRACE();
	if (sockClient!=null)
	    try {
		delay=sockClient.readInt();
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }

	if (delay<0) {
	    KQLOG.L("MvxSupervisor: shutdown canceled.");
	    setShutdown( false);
	    threadShutdown=null;
	    Enumeration en=serverList.elements();
	    while (en.hasMoreElements()) {
		try {
		    SysEntry seSrv=(SysEntry)en.nextElement();
		    KQLOG.I("MvxSupervisor: stop shutdown "+seSrv.addr+":"+seSrv.port);
		    seSrv.getSocket();
		    seSrv.sock.writeInt(99);
		    seSrv.sock.writeInt(-1);
		    seSrv.sock.flush();
		} catch (IOException ex) {
		    ex.printStackTrace();
		}
	    }
	} else {
	    KQLOG.L("MvxSupervisor: shutdown starting in "+delay+" seconds.");
	    synchronized( msgList) {
		msgList.addElement( ""+new Date().toString()+"\r\n"+"Shutdown starting in "+delay+" seconds.");
		msgList.notifyAll();
	    }
	    setShutdown(true);
	    if( threadShutdown == null) {
		threadShutdown = new ShutdownThread( delay);
    	    	threadShutdown.start();
	    }
	}
    }

    /**
     * Forwards command 78 with key and flags to every up server and relays each returned record as
     * 1, server address, port, subsystem key and flags; ends with 2. A failing server is marked
     * bad and skipped.
     */
    void doFindSubsList(MvxSocket sockClient) throws IOException
    {

	try {
	    String key=sockClient.readUTF();
	    int flags=sockClient.readInt();
	    Enumeration en=serverList.elements();
	    while (en.hasMoreElements()) {
		SysEntry se=(SysEntry)en.nextElement();
		if (!se.isUp()) continue;
		try {
		    SysEntry seServer=getServer(se);
		    if(seServer==null) continue;
		    MvxSocket sockServer=seServer.getSocket();
		    sockServer.writeInt(78);
		    sockServer.writeString(key);
		    sockServer.writeInt(flags);
		    sockServer.flush();
		    while (sockServer.readInt()==1) {
			int port=sockServer.readInt();
			String subsKey=sockServer.readUTF();
			int subsFlags=sockServer.readInt();
			sockClient.writeInt(1);
			sockClient.writeUTF(seServer.getAddr());
			sockClient.writeInt(port);
			sockClient.writeUTF(subsKey);
			sockClient.writeInt(subsFlags);
			sockClient.flush();
		    }
		    serverPool.addEntry(seServer);
		} catch (IOException ex) {
		    ex.printStackTrace();
		    se.setBad(true);
		}
	    }
	    sockClient.writeInt(2);
	    sockClient.flush();
	} catch (IOException ex) {
	    ex.printStackTrace();
	}

    }

    void doExecuteQuery(MvxSocket sockClient)  throws IOException
    {

    }

    void doExecuteUpdate(MvxSocket sockClient)  throws IOException
    {

    }

    /**
     * Get a system entry for the default user
     * @param key The default sysconf
     * @param flag The supervised subs type
     * @return The SysEntry for the found subs
     * @exception IOException If resource not available.
     */
    public static SysEntry getSubs(String key,int flag) throws IOException
    {
	return getSubs(SysParms.getSYUSR(),key,flag);
    }

    /**
     * Get a system entry for a specified user
     * @param user User name to build the library list from
     * @param key The default sysconf
     * @param flag The supervised subs type
     * @return The SysEntry for the found subs
     * @exception IOException If resource not available.
     */
    public static SysEntry getSubs(String user,String key,int flag) throws IOException
    {
  	return getSubs(user,key,flag,true);
    }

    /**
     * Get a system entry for a specified user
     * @param user User name to build the library list from
     * @param key The default sysconf
     * @param flag The supervised subs type
     * @param createIfNotExisting Whether to create new subs if resource not available
     * @return The SysEntry for the found subs
     * @exception IOException If resource not available.
     */
    public static SysEntry getSubs(String user,String key,int flag,boolean createIfNotExisting) throws IOException
    {
    	if( user != null)
 	   user = user.trim();

	if( user == null || user.length() == 0) {
	    user = SysParms.getSYUSR();
	}

	synchronized (debugUsers) {
	    if (debugUsers.containsKey(user)) {
		flag=MvxSupervisor.F_DEBUG;
		key=key+":"+user ;
		}
	    }

	synchronized (traceUsers) {
	    if (traceUsers.containsKey(user)) {
		flag=MvxSupervisor.F_TRACE;
		key=key+":"+user;
		}
	    }

	// Load balancing is used only when a new subsystem may be created; plain lookups go to the
	// pool.
	if ( p_balanceLoad && createIfNotExisting ) {
	    return findBalancedSubs(key,flag, createIfNotExisting);
	}
	return getGenericSubs(key,flag, createIfNotExisting);
    }

    /**
     * Takes an idle subsystem matching key and flag from subsPool and sends 97; a reply of 0
     * returns it for use. A non-zero reply leaves that entry out of the pool, an IOException
     * removes all pooled entries at its address, and in both cases a new subsystem is requested
     * when creation is allowed.
     */
    private static SysEntry getGenericSubs(String key,int flag,boolean createIfNotExisting) throws IOException
    {
        SysEntry se=subsPool.findEntry( key, flag);
	if (se!=null) {
	    try {
		se.sock.writeInt(97);
		se.sock.flush();
		if (se.sock.readInt()==0) {
		    return se;
		}
	    } catch(IOException ex) {
		KQLOG.EX("Subsystem failed",ex);
		subsPool.removeByAddr(se.addr,se.port);
		se=null;
	    }
	}

	if( createIfNotExisting)
	    se=connectSubs( key, flag);
	return se;
    }

    /**
     * Used to free the SysEntry object from the subsystem, leaving it alone for
     * further clients to get (via getSubs()). Method must be called once each
     * time getSubs() has been called.
     * @param se SysEntry obtained from subs
     */
    public static void freeSubs( SysEntry se) {
	if (se==null) return;
	subsPool.addEntry(se);
    }

    /**
     * Asks a server chosen by getSrv(flag) for a subsystem with command 1, key and flag; a
     * negative port reply returns null. It then connects to that server's host on the returned
     * port up to ten times one second apart, and after ten failures throws an IOException with
     * FND0070. The server connection is handed back through freeSrv in every case.
     */
    static SysEntry connectSubs(String key,int flag) throws IOException
    {
	SysEntry seSubs;
	MvxSocket sock=null;

	SysEntry seSrv=getSrv(flag);
	MvxSocket sockSrv=seSrv.sock;
	try {
	    sockSrv.writeInt(1);
	    sockSrv.writeUTF(key);
	    sockSrv.writeInt(flag);
	    sockSrv.flush();

	    int port=sockSrv.readInt();
	    if(port<0) return null;
	    String addr=sockSrv.getInetAddress().getHostAddress();
	    // The subsystem may still be starting, so connecting is retried for about ten seconds.
	    for( int i=0; i<10; i++) {
		try { 
		    seSubs=new SysEntry( addr, port);
		    if(i>0) KQLOG.I("connectSubs:Connecting");
		    seSubs.connect();
		    if(i>0) KQLOG.I("connectSubs:Connected");
		    seSubs.flags=flag;
		    seSubs.key=key;
		    seSubs.parentAddr=seSrv.addr;
		    seSubs.parentPort=seSrv.port;
		    return seSubs;
		} catch(IOException ex) {
		    try {
			Thread.sleep( 1000);
		    } catch( InterruptedException ie) {
		    }
		}
	    }
	    if (sock==null)
	        throw new IOException(FNDMessage.FND0070());
	    else return null;
	} finally {
	    freeSrv(seSrv);
	}
    }

    /**
     * Same request as the other connectSubs but on the given server, and an idle pooled subsystem
     * at the returned address and port is reused if its socket can be obtained; retries log at
     * debug level.
     */
    static SysEntry connectSubs( String key, int flag, SysEntry seServer) throws IOException
    {
	SysEntry seSubs;
	MvxSocket sock=null;

	MvxSocket sockSrv=seServer.getSocket();
	try {
	    sockSrv.writeInt(1);
	    sockSrv.writeUTF(key);
	    sockSrv.writeInt(flag);
	    sockSrv.flush();

	    int port=sockSrv.readInt();
	    if(port<0) return null;
	    String addr=sockSrv.getInetAddress().getHostAddress();
	    seSubs=subsPool.findLocation(addr, port);
	    if( seSubs != null) {
		try {
		    sock=seSubs.getSocket();
		    return seSubs;
		} catch( IOException ex) {
		    KQLOG.EX("Subsystem failed",ex);
		}
	    }
	    for( int i=0; i<10; i++) {
		try { 
		    seSubs=new SysEntry( addr, port);
		    if(i>0) KQLOG.D("connectSubs:Connecting");
		    seSubs.connect();
		    if(i>0) KQLOG.D("connectSubs:Connected");
		    seSubs.flags=flag;
		    seSubs.key=key;
		    seSubs.parentAddr=seServer.addr;
		    seSubs.parentPort=seServer.port;
		    return seSubs;
		} catch(IOException ex) {
		    try {
			Thread.sleep( 1000);
		    } catch( InterruptedException ie) {
		    }
		}
	    }
	    if (sock==null)
	        throw new IOException(FNDMessage.FND0070());
	    else return null;
	} finally {
	    freeSrv(seServer);
	}
    }

    /**
     * Loops until a subsystem is obtained: while no server is found it sleeps 500, 1000, 2000,
     * 4000, 8000 ms and then 10000 ms each round, logging a warning from the cap on. A null from
     * connectSubs restarts the search with the back-off reset to 500 ms, and an IOException
     * returns null.
     */
    private static SysEntry findBalancedSubs(String key,int flags,boolean createIfNotExisting) throws IOException
    {
	SysEntry seServer = null;

	// Try to find balanced servers
	for(;;)
	{
	    int sleepMS = 500;
	    do
	    {
		seServer=findLeastLoadedServer("",flags);
		if( seServer == null) {
		    sleepMillis( sleepMS);
		    sleepMS*=2;
		    if (sleepMS>10000) {
		    	KQLOG.W("Could not find balanced server:"+flags);
		    	sleepMS=10000;
		    }
		}
	    } while( seServer == null);

	    try
	    {
		SysEntry seSubs=connectSubs(key,flags,seServer);
		if (seSubs==null) continue; //Give it another chance
		return seSubs;
	    }
	    catch (IOException ex) {
	    	KQLOG.E("Could not find balanced subs");
        	return null;
	    }
	}
    }

    /**
     * With exactly one server, an up server whose flags overlap is returned without pinging, from
     * serverPool or as a new unconnected entry. Otherwise matching servers are visited in a
     * rotation starting at a pointer stored per key and flags; a server wins if its ping time is
     * strictly lowest so far and it answers command 4 with 0. With three servers and pointer 1 the
     * order is 1, 2, 0 and the stored pointer becomes 2, so equal ping times are served round
     * robin.
     */
    static SysEntry findLeastLoadedServer(String key, int flags)
    {
	int minLoad=9999999;
	SysEntry minServer=null;
	Vector bin = new Vector();

	if ( serverList.size() == 1) {	// Fast path
	    SysEntry se=( SysEntry)serverList.elements().nextElement();
	    if( se != null && se.isUp() && (se.flags & flags) != 0) {
		SysEntry seConnect=serverPool.findLocation(se);
		if (seConnect==null) seConnect=new SysEntry(se.addr, se.port);
		return seConnect;
	    }
	}
	//Find all servers of given type
	Enumeration en=serverList.elements();
	while (en.hasMoreElements()) {
	    SysEntry se=(SysEntry)en.nextElement();
	    if ( (se.flags & flags) !=0 ) bin.addElement(se);
	}

	int ptr = serverList.findBinPtr(key,flags);
	if (ptr<0) {
	    ptr = 0;
	    serverList.setBinPtr(key,flags,0);
	}

	// Start at ptr and rotate once through the bin
	for (int i=0; bin.size()>0 && i<bin.size(); i++) {
	    SysEntry seServer = null;
	    try
	    {
		seServer = (SysEntry)bin.elementAt((ptr+i)%bin.size());
	    }
	    catch (Exception ex)
	    {
		continue;   // serverList has been updated - skip
	    }

	    // Each checked connection is returned to serverPool, and the winner is looked up there
	    // again or created unconnected, so the caller gets an entry it owns.
	    if (seServer != null && seServer.isUp()) {	// Just a sanity check. Should be up by now
		if( (seServer.flags & flags) != 0) {
		    try { 
		    	SysEntry seConnect=getServer(seServer);
			if (seConnect==null) continue;
			MvxSocket sock=seConnect.getSocket();
			if (sock!=null && seConnect.isUp()) {
			    int load=seConnect.getPingTime();
			    if ((KQLOG.comF&2)!=0)
				KQLOG.C(2,"Checking server "+seConnect.addr+":"+seConnect.port+" load "+load);
			    if (load<minLoad) {
				sock.writeInt( 4);
				sock.flush();
				if(sock.readInt()==0) {
				    minLoad=load;
				    minServer=seConnect;
				}
			    }
			    serverList.setBinPtr(key,flags,(ptr+1)%bin.size());
			    serverPool.addEntry(seConnect);
			}
		    } catch (IOException ex) {
			seServer.setBad(true);
			ex.printStackTrace();
		    }
		}
	    } else {
		KQLOG.I("Skip bad server "+seServer.addr+":"+seServer.port);
	    }
	}

	if (minServer==null) {
	    KQLOG.E("No available server capacity for type "+flags+", client failed");
	} else {
	    if ((KQLOG.comF&2)!=0)
		KQLOG.C(2,"Winning server "+minServer.addr+":"+minServer.port);
	    SysEntry seConnect=serverPool.findLocation(minServer);
	    if (seConnect==null) seConnect=new SysEntry(minServer.addr,minServer.port);
	    return seConnect;
	}

	return null;
    }

    /**
     * Reuses an idle server connection with key "" and overlapping flags after a 97 ping answered
     * with 0; a failed ping disconnects it and a fresh connection is opened. The caller must hand
     * it back with freeSrv.
     */
    static SysEntry getSrv( int flags) throws IOException
    {
	SysEntry se=serverPool.findEntry( "", flags);
	if (se!=null) {
	    try {
		se.sock.writeInt(97);
		    se.sock.flush();
		if (se.sock.readInt()==0)
		    return se;
	    } catch(IOException ex) {
		ex.printStackTrace();
	    }
	    se.disconnect();
	}
	se=connectServer(flags);
	return se;
    }

    static void freeSrv(SysEntry se)
    {
	serverPool.addEntry(se);
    }

    /**
     * Tries each listed server whose flags overlap the request, whether or not it is marked up, up
     * to ten times one second apart; an interrupted sleep moves on to the next server. If none
     * connects, an IOException with FND0071 is thrown.
     */
    static SysEntry connectServer(int flags) throws IOException
    {
	MvxSocket sock=null;

	Enumeration en=serverList.elements();
	while (en.hasMoreElements()) {
	    SysEntry se=(SysEntry)en.nextElement();
	    if ( (flags & se.flags)==0) continue;
	    for( int i=0; i<10; i++) {
		try { 
		    SysEntry seSrv=new SysEntry( se.addr, se.port);
		    if(i>0) 
			KQLOG.I("connectServer:Connecting "+se.addr+":"+se.port);
		    seSrv.connect();
		    if(i>0) 
			KQLOG.I("Connected");
		    return seSrv;
		} catch(IOException ex) {
		    try {
 			Thread.sleep(1000);
		    } catch( InterruptedException ie) {
			break; // Go to next addr/port
		    }
		}
	    }
	}
	if (sock==null)
	    throw new IOException(FNDMessage.FND0071(flags));
	else return null;
    }

    /**
     * Letters follow the bit order, e.g. F_INTER|F_SQLDB = 17 gives "IS"; the X, Y and Z bits
     * produce no letter.
     */
    public static String getTypeString(int type) 
    {
	StringBuffer sb = new StringBuffer();
	if( (type & F_INTER) != 0) sb.append('I');
	if( (type & F_BATCH) != 0) sb.append('B');
	if( (type & F_MIBATCH) != 0) sb.append('M');
	if( (type & F_AUTOBATCH) != 0) sb.append('A');
	if( (type & F_SQLDB) != 0) sb.append('S');
	if( (type & F_RLADB) != 0) sb.append('R');
	if( (type & F_DEBUG) != 0) sb.append('D');
	if( (type & F_TRACE) != 0) sb.append('T');
	return sb.toString();
    }

    /**
     * Builds serverList from parallel address, port and optional type lists. Missing lists or
     * unequal lengths add one entry for localhost:6600 and return false. Without a type list every
     * server gets 2047, the sum of all eleven F_ bits; with one, letters are case-insensitive, so
     * "ib" gives F_INTER|F_BATCH = 3. An unparsable port skips that server.
     */
    static boolean getServerList()
    {
	try {
	    localhost=InetAddress.getLocalHost().getHostAddress();
	} catch (Exception ex) {
	    KQLOG.E("MvxSupervisor: can't get localhost");
	    localhost="127.0.0.1";
	}
    
       	MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
	
    	String[] alist = mdir.getServerAddresses();
    	String[] plist = mdir.getServerPorts();
	/* Get the server types. Might not have any value set for this config param. */
	String[] tlist = mdir.getServerTypes();
	
	if (alist==null || plist==null || alist.length != plist.length ||
	    (tlist != null && alist.length != tlist.length)) 
	{
	    KQLOG.E("Server list not found, using LOCALHOST:6600");
            serverList.addEntry(new SysEntry(localhost,6600));
    	    return false;
	}

	for (int i=0; i<alist.length; i++) {
	    int flags = 2047; // all server types
	    int port;
		try {
		    port=Integer.parseInt(plist[i]);
		} catch( NumberFormatException ex) {
		    KQLOG.E("Invalid port value for servers.port."+i+": "+plist[i]);
		    continue;
		}
		if( tlist != null) {
		    // Check the server types (flags I,B,M,A,S,R,D,X,Y,Z,T)
		    String sflags = tlist[i].toUpperCase();
		    flags=0;
		    if( sflags.indexOf('I') != -1)
		       flags |= F_INTER;
		    if( sflags.indexOf('B') != -1)
		       flags |= F_BATCH;
		    if( sflags.indexOf('M') != -1)
		       flags |= F_MIBATCH;
		    if( sflags.indexOf('A') != -1)
		       flags |= F_AUTOBATCH;
		    if( sflags.indexOf('S') != -1)
		       flags |= F_SQLDB;
		    if( sflags.indexOf('R') != -1)
		       flags |= F_RLADB;
		    if( sflags.indexOf('D') != -1)
		       flags |= F_DEBUG;
		    if( sflags.indexOf('X') != -1)
		       flags |= F_X;
		    if( sflags.indexOf('Y') != -1)
		       flags |= F_Y;
		    if( sflags.indexOf('Z') != -1)
		       flags |= F_Z;
		    if( sflags.indexOf('T') != -1)
		       flags |= F_TRACE;
		}
		if( alist[i].equals("127.0.0.1")) alist[i]=localhost;
                SysEntry se=new SysEntry(alist[i], port);
                se.flags=flags;
                serverList.addEntry(se);
        }

	return true;
    }

    /**
     * Opens a new connection to the supervisor, sends 87 with user, job number, job name and type,
     * treats a non-zero reply as found, then writes 98 and closes. Any IOException returns false.
     */
    public static boolean findJob( String uid, String jobno, String jname, int type)
    {
	MvxSocket sockFind=null;
	boolean bFound=false;
	try {
	sockFind = new MvxSocket(1,p_addr,p_port);
	sockFind.writeInt(87);
	sockFind.writeUTF(uid);
	sockFind.writeUTF(jobno);
	sockFind.writeUTF(jname);
	sockFind.writeInt( type);
	sockFind.flush();
	if(sockFind.readInt() != 0) bFound = true;
	sockFind.writeInt(98);
	sockFind.flush();
	sockFind.close();
	} catch (IOException ex) {
	    if(sockFind != null) sockFind.close();
	    }
	return bFound;
    }

    /**
     * Writes 1 and the name for each debug user, then 2.
     */
    void doListDebugUsers(MvxSocket sockClient)  throws IOException
    {
	Enumeration en=debugUsers.elements();
	while (en.hasMoreElements()) {
	    sockClient.writeInt(1);
	    sockClient.writeUTF((String)en.nextElement());
	}
	sockClient.writeInt(2);
	sockClient.flush();
    }

    /**
     * Writes 1 and the name for each trace user, then 2.
     */
    void doListTraceUsers(MvxSocket sockClient)  throws IOException
    {
	Enumeration en=traceUsers.elements();
	while (en.hasMoreElements()) {
	    sockClient.writeInt(1);
	    sockClient.writeUTF((String)en.nextElement());
	}
	sockClient.writeInt(2);
	sockClient.flush();
    }

    /**
     * Forwards command 82 with user, job number, name, type and batch job number to every up
     * server and relays each eight-field record prefixed with 1; ends with 2. A failing server is
     * marked bad and skipped.
     */
    void doFindJobList(MvxSocket sockClient)
    {
	/*
	 * Cycle through all servers and check if the job(s) is found
	 */
	try {
	    String jusr=sockClient.readUTF();
	    String jobno=sockClient.readUTF();
	    String jname=sockClient.readUTF();
	    int jtype=sockClient.readInt();
	    String bjno=sockClient.readUTF();  
	    Enumeration en=serverList.elements();
	    while (en.hasMoreElements()) {
		SysEntry se=(SysEntry)en.nextElement();

		if (!se.isUp()) continue;
		try {
		    SysEntry seServer=getServer(se);
		    if(seServer==null) continue;
		    MvxSocket sockServer=seServer.getSocket();
		    sockServer.writeInt(82);
		    sockServer.writeUTF(jusr);
		    sockServer.writeUTF(jobno);
		    sockServer.writeUTF(jname);
		    sockServer.writeInt(jtype);
		    sockServer.writeUTF(bjno);
		    sockServer.flush();
		    while (sockServer.readInt()==1) {
			String addr=sockServer.readUTF();
			int port=sockServer.readInt();
			String name=sockServer.readUTF();
			int id=sockServer.readInt();
			String uid=sockServer.readUTF();
			int type=sockServer.readInt();
			String status=sockServer.readUTF();
			int load = sockServer.readInt();
			sockClient.writeInt(1);
			sockClient.writeUTF(addr);
			sockClient.writeInt(port);
			sockClient.writeUTF(name);
			sockClient.writeInt(id);
			sockClient.writeUTF(uid);
			sockClient.writeInt(type);
			sockClient.writeUTF(status);
			sockClient.writeInt(load);
			sockClient.flush();
		    }
		    serverPool.addEntry(seServer);
		} catch (IOException ex) {
		    ex.printStackTrace();
		    se.setBad(true);
		}
	    }
	    sockClient.writeInt(2);
	    sockClient.flush();
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Both request fields are read before any check, so the stream stays aligned when the request
     * is refused. Replies 0 on success and 1 when debugging is disabled or the user is unknown.
     */
    void doSetDebug(MvxSocket sockClient)  throws IOException
    {
	String userName=sockClient.readUTF();
	boolean bSet=sockClient.readInt()!=0;

	if ( !p_enableDebug)  {
	    sockClient.writeInt(1);
	    sockClient.flush();
	    return;
	    }
	if (MvxUserConfig.getUser(userName)!=null) {
	    synchronized (debugUsers) {
		if (bSet) debugUsers.put(userName,userName);
		else debugUsers.remove(userName);
		}
	    sockClient.writeInt(0);
	} else {
	    sockClient.writeInt(1);
	}
	sockClient.flush();
    }

    /**
     * Replies 0 on success and 1 for an unknown user; unlike debug users, tracing has no enable
     * switch.
     */
    void doSetTrace(MvxSocket sockClient)  throws IOException
    {
	String userName=sockClient.readUTF();
	boolean bSet=sockClient.readInt()!=0;

	if (MvxUserConfig.getUser(userName)!=null) {
	    synchronized (traceUsers) {
		if (bSet) traceUsers.put(userName,userName);
		else traceUsers.remove(userName);
		}
	    sockClient.writeInt(0);
	} else {
	    sockClient.writeInt(1);
	}
	sockClient.flush();
    }

    /**
     * Asks up servers in turn with command 87 and stops at the first that replies 1; the client
     * gets 1 when found and 0 otherwise. A failing server is marked bad.
     */
    void doFindJob(MvxSocket sockClient)
    {
	boolean bFound=false;
	/*
	 * Cycle through all servers and check if the job(s) is found
	 */
	try {
	    String jusr=sockClient.readUTF();
	    String jobno=sockClient.readUTF();
	    String jname=sockClient.readUTF();
	    int jtype=sockClient.readInt();

	    Enumeration en=serverList.elements();
	    while (en.hasMoreElements()) {
		SysEntry se=(SysEntry)en.nextElement();
		if (!se.isUp()) continue;
		try {
		    SysEntry seServer=getServer(se);
		    if(seServer==null) continue;
		    MvxSocket sockServer=seServer.getSocket();
		    sockServer.writeInt(87);
		    sockServer.writeUTF(jusr);
		    sockServer.writeUTF(jobno);
		    sockServer.writeUTF(jname);
		    sockServer.writeInt(jtype);
		    sockServer.flush();
		    bFound=sockServer.readInt()==1;
		    serverPool.addEntry(seServer);
		} catch (IOException ex) {
		    ex.printStackTrace();
		    se.setBad(true);
		}
		if (bFound) break;
	    }
	    sockClient.writeInt(bFound?1:0);
	    sockClient.flush();
	} catch (IOException ex) {
		ex.printStackTrace();
	    }
    }

    /**
     * A server announces its port, address and flags in that order. All pooled connections to it
     * and all pooled subsystems it parented are dropped before it is checked, so stale connections
     * are not reused. Only if it answers is it put in serverPool and in serverList marked up; a
     * server that does not answer stays out of serverList. Its SysCheck thread is retargeted, or
     * started when missing.
     */
    void registerServer(MvxSocket sock) throws IOException
    {
	int serverPort=sock.readInt();
	String serverAddr=sock.readUTF();
	int flags=sock.readInt();

	if ((KQLOG.comF&2)!=0)
	    KQLOG.C(2,"RegisterServer: "+serverAddr+":"+serverPort+"-"+flags);
	// The whole update holds the serverPool lock so that doRemoveServer cannot interleave with it.
	synchronized (serverPool) {
	    serverPool.removeByAddr(serverAddr,serverPort);
	    serverList.removeByAddr(serverAddr,serverPort);
	    subsPool.removeByParent(serverAddr,serverPort);
	    SysEntry seServer=new SysEntry(serverAddr,serverPort);
	    seServer.flags=flags;
	    seServer.key="";
	    seServer.check();
	    if (seServer.isUp()) {
		serverPool.addEntry(seServer);
		SysEntry se=seServer.getClone();
		se.setUp(true);
		serverList.addEntry(se);
		SysCheck sc=(SysCheck)checkTable.get(se.addr+se.port);
		if (sc!=null) sc.se=se;
		else {
		    sc=new SysCheck(se);
		    checkTable.put(se.addr+se.port,sc);
		    sc.start();
		    }
		}
	    }
    }

    /**
     * Drops the server from serverPool and serverList, stops its SysCheck thread and removes it
     * from checkTable, then waits five seconds before replying 0.
     */
    void doRemoveServer(MvxSocket sockClient) throws IOException
    {
	String srvAddr=sockClient.readUTF();
	int srvPort=sockClient.readInt();
	if (KQLOG.logF) KQLOG.L("RemoveServer: "+srvAddr+":"+srvPort);
	synchronized (serverPool)	{
	    serverPool.removeByAddr(srvAddr,srvPort);
	    serverList.removeByAddr(srvAddr,srvPort);
	    SysCheck sc=(SysCheck)checkTable.get(srvAddr+srvPort);
	    ThreadKiller.kill(sc,0,false);
	    checkTable.remove(srvAddr+srvPort);
	}
	sleepSeconds(5);
	sockClient.writeInt(0);
	sockClient.flush();
    }

    /**
     * Parses the first three characters as decimal: "001ABC" gives 1. A wrong-length or
     * non-numeric string is logged and gives 0.
     */
    public static int getConoFromConoDivi(String conoDivi) {
	if ( !checkConoDiviFormat(conoDivi) ) {
	    return 0;
	}

	String conoStr = conoDivi.substring(0, 3);

	try {
	    return Integer.parseInt(conoStr, 10);
	} catch (NumberFormatException nfe) {
	    KQLOG.EX("Invalid cono '" + conoStr + "' in conoDivi String '"+ conoDivi + "'", nfe);
	    return 0;
	}

    }

    /**
     * Returns characters 3 to 5, e.g. "001AB " gives "AB "; a wrong-length string gives "".
     */
    public static String getDiviFromConoDivi(String conoDivi) {
	if ( !checkConoDiviFormat(conoDivi) ) {
	    return "";
	}

	String diviStr = conoDivi.substring(3);

	return diviStr;
    }

    /**
     * Accepts only non-null strings of exactly six characters; failures are logged with a new
     * RuntimeException so the caller's stack appears in the log.
     */
    public static boolean checkConoDiviFormat(String conoDivi) {
	if ( conoDivi == null ) {
	    KQLOG.EX("Invalid conoDivi String: null!",
		     new RuntimeException() );
	    return false;
	}
	if ( conoDivi.length() != 6 ) {
	    KQLOG.EX("Invalid conoDivi String, length must be " +
			  "6, string is '" + conoDivi + "'",
		     new RuntimeException() );
	    return false;
	}

	return true;
    }


    /**
     * Writes the three low-order decimal digits of cono and pads or truncates divi to three
     * characters: (1, "AB") gives "001AB " and (1234, "ABCD") gives "234ABC".
     */
    public static String conoDivi(int cono, String divi) {
	char[] c = new char[6];
	for (int i = 2; i >= 0; i--) {
	    c[i] = (char)((cono % 10) + '0');
	    cono /= 10;
	}
	for (int i = 0; i < 3; i++) {
	    c[i+3] = divi.length() > i ? divi.charAt(i) : ' ';
	}
	return new String(c);
    }

    /**
     * Reads cono and divi and replies with the key from getSubsKey, which is "" when library list
     * handling is off.
     */
    void doGetSysConf(MvxSocket sock) throws IOException
    {
	int cono = sock.readInt();
	String divi = sock.readUTF();
	String subsKey = getSubsKey(cono, divi);
	sock.writeUTFN(subsKey);
	sock.flush();
    }

    /**
     * Looks up the named sysconf and writes its data straight to the socket's output stream.
     */
    void doGetSysConfData(MvxSocket sock) throws IOException 
    {
	String sysConf = sock.readUTF();
	ConfigData.SysConfData scd = MvxUserConfig.getSysConfData(sysConf);
    	scd.write(sock.getDataOutputStream());
	sock.flush();
    }

    /**
     * Replies with company and division, or 0 and a null string when the user is not configured.
     */
    void doGetDefaultConoDivi(MvxSocket sock) throws IOException 
    {
	String user = sock.readUTF();
    	String conoDivi = getDefaultConoDivi(user);
	if (conoDivi != null) {
	    sock.writeInt(getConoFromConoDivi(conoDivi));
	    sock.writeUTFN(getDiviFromConoDivi(conoDivi));
	} else {
	    sock.writeInt(0);
	    sock.writeUTFN(null);
	}
	sock.flush();
    }

    /**
     * Writes 1, company, division and sysconf for each configured entry, then 2.
     */
    void doListConoDiviSysconfs(MvxSocket sock) throws IOException 
    {
	List m = MvxUserConfig.listConoDiviSysconfs();
	for ( int i = 0 ; i < m.size() ; i++ ) {
	    ConfigData.ConoDivi cds = (ConfigData.ConoDivi)m.get(i);
	    sock.writeInt(1);
	    sock.writeInt(cds.cono);
	    sock.writeUTF(cds.divi);
	    sock.writeUTF(cds.sysconf);
	}
	sock.writeInt(2);
	sock.flush();
    }

    /**
     * Writes 1, user, default company and default division for each configured user, then 2.
     */
    void doListUsers(MvxSocket sock) throws IOException 
    {
	List m = MvxUserConfig.listUsers();
	for ( int i = 0 ; i < m.size() ; i++ ) {
	    ConfigData.User usr = (ConfigData.User)m.get(i);
	    sock.writeInt(1);
	    sock.writeUTF(usr.user);
	    sock.writeInt(usr.defaultCono);
	    sock.writeUTF(usr.defaultDivi);
	}
	sock.writeInt(2);
	sock.flush();
    }

    /**
     * Reads flags, user, sysconf, company, division and the create flag. When no sysconf is given
     * and creation is asked for, it is derived from company and division if both are set, else
     * from the user's default; an unknown user is cleared so getSubs uses the system user, and
     * creation is then turned off.
     */
    void doGetSubs(MvxSocket sock) throws IOException {
	int flags = sock.readInt();
	String user = sock.readUTFN();
	String sysconf = sock.readUTFN();
	int cono = sock.readInt();
	String divi = sock.readUTFN();
	boolean createIfNotExisting = sock.readBoolean();
	if ( sysconf == null && createIfNotExisting ) {
	    if ( cono > 0 && divi != null ) {
		sysconf = getSubsKey(cono, divi);
	    } else if ( user != null ) {
		String conoDivi = getDefaultConoDivi(user);
		if ( conoDivi == null ) {
		    user = null;
		    createIfNotExisting = false;
		} else {
		    sysconf = getSubsKey(conoDivi);
		}
	    } else {
		createIfNotExisting = false;
	    }
	}
 	// Flags 0 become -1, all bits set, so any type of subsystem matches. Creation needs exactly
 	// one type bit: flags 2 count one bit and may create, flags 3 count two and only look up.
 	if ( flags == 0 ) {
 	    flags = -1; // any type of subs will do
 	} else if ( createIfNotExisting ) {
	    // check if just one type has been specified
	    int bitCount = 0;
	    for ( int f = flags ; f != 0 ; f>>>=1 ) {
		if ( (f & 1) == 1 ) {
		    bitCount++;
		}
	    }
	    if ( bitCount != 1 ) {
		createIfNotExisting = false;
	    }

	}
	// The reply is the address and port, or "" alone when nothing was found; the entry goes
	// straight back to subsPool because the client connects on its own.
	SysEntry se = getSubs(user, sysconf, flags, createIfNotExisting);
	if (se != null ) {
	    sock.writeUTF(se.getAddr());
	    sock.writeInt(se.getPort());
	    freeSubs(se);
	} else {
	    sock.writeUTF("");
	}
	sock.flush();
    }

    /**
     * Drops the idle pooled subsystem entries at that address and port and replies 0.
     */
    void doRemoveSubs(MvxSocket sockClient) throws IOException
    {
	String subsAddr=sockClient.readUTF();
	int subsPort=sockClient.readInt();

	if (KQLOG.logF) KQLOG.L("Supervisor:RemoveSubs: "+subsAddr+":"+subsPort);
	synchronized (subsPool) {
	    subsPool.removeByAddr(subsAddr,subsPort);
	}
	sockClient.writeInt(0);
	sockClient.flush();
    }


    /**
     * Rechecks a listed server, replies 0 if it is up and 1 if not, then adds the entry back to
     * serverList.
     */
    void doRetryServer(MvxSocket sockClient) throws IOException
    {
	String srvAddr=sockClient.readUTF();
	int srvPort=sockClient.readInt();

	if ((KQLOG.comF&2)!=0)
	    KQLOG.C(2,"RetryServer: "+srvAddr+":"+srvPort);
	SysEntry se=serverList.findLocation(srvAddr, srvPort);
	if (checkServer(se)) {
	    sockClient.writeInt(0);
	    sockClient.flush();
	} else {
	    sockClient.writeInt(1);
	    sockClient.flush();
	}
	serverList.addEntry(se);
    }

/**
 * Sends 85 to every listed server and waits for each reply, whose value is ignored; a failing
 * server is logged and skipped. The client then gets 0 and the VM status is set to 1.
 */
void doSuspend(MvxSocket sock)
{
	System.out.println( "*******************Here the new DBResourcePool will be suspended");
        Enumeration en=serverList.elements();
        while (en.hasMoreElements()) {
            try {
                SysEntry seSrv=(SysEntry)en.nextElement();
                KQLOG.I("MvxSupervisor: suspending server "+seSrv.addr+":"+seSrv.port);
                seSrv.getSocket();
                seSrv.sock.writeInt(85);
                seSrv.sock.flush();
                seSrv.sock.readInt();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {
            sock.writeInt(0);
            sock.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
	setStatus(1);
}

/**
 * Sends 84 to every listed server, waits for each reply, replies 0 to the client and sets the VM
 * status to 0.
 */
void doResume(MvxSocket sock)
{
	System.out.println("*****************Here the new DBResourcePool will be resumed");
        Enumeration en=serverList.elements();
        while (en.hasMoreElements()) {
            try {
                SysEntry seSrv=(SysEntry)en.nextElement();
                KQLOG.I("MvxSupervisor: resuming server "+seSrv.addr+":"+seSrv.port);
                seSrv.getSocket();
                seSrv.sock.writeInt(84);
                seSrv.sock.flush();
                seSrv.sock.readInt();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {
            sock.writeInt(0);
            sock.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
	setStatus(0);
}


    /**
     * Occupies this connection's thread until it is condemned. It starts after the messages
     * already in msgList and sends one message per wake-up, in list order; -1 is written at the
     * end and write failures end the loop silently.
     */
    void doSubscribeMsg(MvxSocket sock)
    {
        int msgPos=msgList.size();

	try {
	    while (!MvxThread.currentMvxThread().isCondemned()) {
		 synchronized( msgList) {
		     try {
			 msgList.wait();
		     } catch ( InterruptedException ex) {}

		     sock.writeUTF( (String)msgList.elementAt(msgPos++));
		     sock.flush();
		 }
	    }

	    sock.writeInt( -1);
	} catch( IOException ex)   {
	}
    }

    /**
     * Calls the CJBCTLMI program with a 15-character transaction name followed by the user. After
     * skipping 15 characters, each record is cut into fixed-width fields of 3, 3, 60, 60, 10, 1,
     * 2, 18, 10, 6, 8, 6, 8, 3 and 10 characters, 208 in all. Each record is sent as 1 and 15
     * strings; the list ends with 2, which is also the whole reply when the call fails or returns
     * nothing.
     */
    void doListBatchQ(MvxSocket sockClient) throws IOException
    {
	String user=sockClient.readString();
	QuickMICall mi=QuickMICall.connect("CJBCTLMI");
	if (mi==null) {
	    sockClient.writeInt(2);
	    sockClient.flush();
	    return;
	}
	String[] list=mi.trans("GETRECORDS     "+user);
	if ( list==null || list.length<1) {
	    mi.close();
	    sockClient.writeInt(2);
	    sockClient.flush();
	    return;
	}
	if (list==null) {
	    sockClient.writeInt(2);
	    sockClient.flush();
	    return;
	}
	mi.close();

	String s,CONO,DIVI,SVRA,CLIA,JOBQ,JBPR,STAT,BJNO;
	String JNA,JNU,LMDT,CHNO,RGDT,RGTM,CHID;
	for (int i=0; i<list.length; i++) {
	    // Listing stops at the first record longer than 16535 or shorter than 208 characters.
	    if (list[i].length()>16535) break;
	    if (list[i].length()<208) break;
	    sockClient.writeInt(1);	// Start
	    s=list[i].substring(15);
	    CONO=s.substring(0,3);
	    DIVI=s.substring(3,6);
	    SVRA=s.substring(6,66);
	    CLIA=s.substring(66,126);
	    JOBQ=s.substring(126,136);
	    JBPR=s.substring(136,137);
	    STAT=s.substring(137,139);
	    BJNO=s.substring(139,157);
	    JNA=s.substring(157,167);
	    JNU=s.substring(167,173);
	    RGDT=s.substring(173,181);
	    RGTM=s.substring(181,187);
	    LMDT=s.substring(187,195);
	    CHNO=s.substring(195,198);
	    CHID=s.substring(198,208);
	    sockClient.writeString(CONO);
	    sockClient.writeString(DIVI);
	    sockClient.writeString(SVRA);
	    sockClient.writeString(CLIA);
	    sockClient.writeString(JOBQ);
	    sockClient.writeString(JBPR);
	    sockClient.writeString(STAT);
	    sockClient.writeString(BJNO);
	    sockClient.writeString(JNA);
	    sockClient.writeString(JNU);
	    sockClient.writeString(RGDT);
	    sockClient.writeString(RGTM);
	    sockClient.writeString(LMDT);
	    sockClient.writeString(CHNO);
	    sockClient.writeString(CHID);
	    sockClient.flush();
	}
	sockClient.writeInt(2);	// End
	sockClient.flush();
    }

    /**
     * Status 8 saves the current status and lock flags and clears the lock flags. Status 7 while
     * in 8 restores them instead of setting 7; from any other status it sets 7. Status 0 is
     * accepted only from 7. Accepted requests reply 0; anything else replies 1 and changes
     * nothing. Example: status 10 with lock flags 2, then 8, then 7 leaves status 10 and lock
     * flags 2.
     */
    void doSetStatus(MvxSocket sock) throws IOException
    {
	int status=sock.readInt();

	switch (status) {
	case 7:
	    if (getVMStatus()==8) {
		status=oldStat;
		lockFlags=oldLock;
		oldLock=0;
		KQLOG.L("VM reset from OVERRIDE "+this.getAddr()+":"+this.getPort());
		setVMStatus(status);
		sock.writeInt(0);
		sock.flush();
		return;
	    } else {
		KQLOG.L("VM locked "+this.getAddr()+":"+this.getPort());
		setVMStatus(status);
		sock.writeInt(0);
		sock.flush();
		return;
	    }
	case 8:
		KQLOG.L("VM set to OVERRIDE "+this.getAddr()+":"+this.getPort());
		oldStat=getVMStatus();
		oldLock=lockFlags;
		lockFlags=0;
		setVMStatus(status);
		sock.writeInt(0);
		sock.flush();
		return;
	case 0:
	    if (getVMStatus()==7) {
		KQLOG.L("VM unlocked "+this.getAddr()+":"+this.getPort());
		setVMStatus(status);
		sock.writeInt(0);
		sock.flush();
		return;
	    }
	    break;
	default:
	    break;
	}
	sock.writeInt(1);
	sock.flush();
    }


    /**
     * Replaces all lock flags with the received int; no reply is written.
     */
    void doSetLockFlags(MvxSocket sock) throws IOException
    {
	int lockFlags=sock.readInt();
	this.lockFlags=lockFlags;
    }

    /**
     * Replies with the current lock flags; a write failure is only logged.
     */
    void doGetLockFlags(MvxSocket sockClient)
    {
	try {
	    sockClient.writeInt(getLockFlags());
	    sockClient.flush();
	} catch (IOException ex) {
	    KQLOG.WX(ex);
	}
    }

    //***********************************************
    // SUPERVISOR CONNECTION
    //***********************************************
    private class SuperConnection extends GenericVM.SvcConnection {

	SuperConnection(MvxSocket sock) {
	    super(sock);
setName("SuperConnection");
	}

	/**
	 * Maps each command code to its handler and logs the command name when communication logging
	 * bit 2 is set; an unknown code is logged and ignored. It returns true for every code.
	 */
	public boolean doCommand(int cmd) throws IOException
	{
	    switch (cmd) {
	    case LISTSERVERS:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:LISTSERVERS");
		doListServers(sockClient);
		break;
	    case SUBSCRIBEMSG:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:SUBSCRIBEMSG");
		doSubscribeMsg(sockClient);
		break;
	    case LISTBATCHQ:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:LISTBATCHQ");
		doListBatchQ(sockClient);
		break;
	    case REMOVESUBS:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:REMOVESUBS");
		doRemoveSubs(sockClient);
		break;
	    case SETDEBUGUSER:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:SETDEBUGUSER");
		doSetDebug(sockClient);
		break;
	    case LISTDEBUGUSERS:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:LISTDEBUGUSERS");
		doListDebugUsers(sockClient);
		break;
	    case 80:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:RETRY");
		doRetryServer(sockClient);
		break;
	    case 81:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:REMOVE");
		doRemoveServer(sockClient);
		break;
	    case 87:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:FINDJOB");
		doFindJob(sockClient);
		break;
	    case 82:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:FINDJOBLIST");
		doFindJobList(sockClient);
		break;
            case 85:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:SUSPEND");
                doSuspend(sockClient);
                break;
            case 84:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:RESUME");
                doResume(sockClient);
                break;
	    case SETLOCKFLAGS:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:SETLOCKFLAGS");
		doSetLockFlags(sockClient);
		break;
	    case GETLOCKFLAGS:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:GETLOCKFLAGS");
		doGetLockFlags(sockClient);
		break;
	    case GETVALIDATIONTYPE:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:GETVALIDATIONTYPE");
		doGetValidationType(sockClient);
		break;
            case 93:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:GETJOBNR");
                getJobNr(sockClient);
                break;
	    case 94:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:NOTIFY");
		registerServer(sockClient);
		break;
	    case 91:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:CACHE_CHANGED");
		// The request carries mdbName before id, while cacheChanged takes id first.
		String mdbName=sockClient.readUTF();
		String id=sockClient.readUTF();
		cacheChanged( id, mdbName);
		break;
	    case 86:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:REMOVEDEF");
		String defName=sockClient.readUTF();
		removeDef( defName);
		break;
	    case 78:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:FINDSUBSLIST");
		doFindSubsList( sockClient);
		break;
	    case GETSUBS:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:GETSUBS");
		doGetSubs( sockClient);
		break;
	    case GETSYSCONF:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:GETSYSCONF");
		doGetSysConf( sockClient);
		break;
	    case GETSYSCONFDATA:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:GETSYSCONFDATA");
		doGetSysConfData( sockClient);
		break;
	    case GETDEFAULTCONODIVI:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:GETDEFAULTCONODIVI");
		doGetDefaultConoDivi( sockClient);
		break;
	    case LISTCONODIVISYSCONFS:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:LISTCONODIVISYSCONFS");
		doListConoDiviSysconfs( sockClient);
		break;
	    case LISTUSERS:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:LISTUSERS");
		doListUsers( sockClient);
		break;
	    // Counter commands are handed to PersistentCounterAPI with the shared counters and are not
	    // logged here.
	    case 102:
		PersistentCounterAPI.processCmd(sockClient,persistentCounters);
		break;
	    case SETTRACEUSER:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:SETTRACEUSER");
		doSetTrace(sockClient);
		break;
	    case LISTTRACEUSERS:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:LISTTRACEUSERS");
		doListTraceUsers(sockClient);
		break;
	    case 76:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:SET_CACHE_VALUES");
		doSetCacheValues(sockClient);
		break;
	    case 77:
		if ((KQLOG.comF&2)!=0)
		    KQLOG.C(2,"MvxSupervisor:GET_CACHE_VALUES");
		doGetCacheValues(sockClient);
		break;
	    default:
	        KQLOG.E("MvxSupervisor: invalid request "+cmd);
		break;
	    }
	    return true;
	}
    }

    /**
     * Returns the configured supervisor address for every instance.
     */
    public String getAddr() {
    	return p_addr;
    }

    /**
     * Returns the port given to construct, which may differ from p_port.
     */
    public int getPort() {
    	return port;
    }

    //***********************************************
    // SHUTDOWN THREAD
    //***********************************************
    private ShutdownThread threadShutdown=null;
    private class ShutdownThread extends MvxThread
    {
        /**
         * Seconds to wait after telling the servers to stop.
         */
        int delay;

        ShutdownThread(int delay)
        {
	    this.delay=delay;
	    setName("ShutdownThread");
	    setDaemon(true);
        }

        /**
         * Sends 99 and the delay to every listed server, then checks once per second whether the
         * shutdown was cancelled. After the delay it waits while serverList is non-empty, shuts
         * down the counters, kills every other thread in the supervisor group, waits GRACE seconds
         * more and exits the process with status 0.
         */
        public void runThread()
    	{
            Enumeration en=serverList.elements();
            while (en.hasMoreElements()) {
                try {
                    SysEntry seSrv=(SysEntry)en.nextElement();
                    KQLOG.I("MvxSupervisor: stopping server "+seSrv.addr+":"+seSrv.port);
                    seSrv.getSocket();
                    seSrv.sock.writeInt(99);
                    seSrv.sock.writeInt( delay);
                    seSrv.sock.flush();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
	    for(int i=0;i<delay;i++) {
		sleepSeconds(1);
		// Check if shutdown is canceled by setting a negative delay
		if( !getShutdown()) {
		    threadShutdown=null;
		    return;
		}
	    }
            if (getShutdown()) {
                KQLOG.I("MvxSupervisor: shutdown starting...");
		int timeout=SysParms.getGRACE();
		// The pre-decrement allows at most GRACE-1 one-second waits, e.g. 29 when GRACE is 30.
		while ( serverList.size()>0 && --timeout>0) {
		    sleepSeconds(1);
		}
		persistentCounters.shutDown();
                KQLOG.I("MvxSupervisor: Servers stopped...");
		// The array is sized from activeCount, which may change before enumerate fills it, so
		// unfilled slots stay null and are skipped.
		int count=tgSuper.activeCount();
		Thread [] tl=new Thread[count];
		tgSuper.enumerate( tl);
		for( int i=0; i<count; i++) {
		    if( tl[i] != null && tl[i]!=this){
                	KQLOG.I("MvxSupervisor: stopping thread "+tl[i].getName());
	    		ThreadKiller.kill( tl[i], SysParms.getGRACE(), true);
		    }
		}
	    	MvxThread.sleepSeconds(SysParms.getGRACE());
	    	KQLOG.I("MvxSupervisor:Exit");
	    	threadShutdown=null;
		System.exit(0);
            } else threadShutdown=null;
       	}
    }

    //***********************************************
    // SYSTEM CHECK THREAD
    //***********************************************
    private class SysCheck extends MvxThread
    {
	/**
	 * Replaced by registerServer when the server registers again, so the running thread checks the
	 * new entry.
	 */
	SysEntry se;

	SysCheck(SysEntry se)
	{
	    setName("Supervisor.SysCheck:"+se);
	    setDaemon(true);
	    this.se=se;
	}

	/**
	 * The first check comes after five seconds, then one every ten seconds until the thread is
	 * condemned.
	 */
	public void runThread()
	{
	    sleepSeconds( 5);
	    while (!isCondemned()) {
		MvxSupervisor.checkServer(se);
		sleepSeconds(10);
	    }
	}
    }


/**
 * Parameter path used to read the transaction server address.
 */
private static final String [] 	pn_tsAddr		= {"transaction","server","addr"};

/**
 * License server key, port and address, filled by initLicenseParam.
 */
static String l_key;	
static int l_port;
static	String l_addr;

public static String version;


	static {
	// Runs at class load, before any instance exists, so serverList is already filled when
	// startCheck runs.
	initParameters();  
	getServerList();
	initLicenseParam();
	version = "$Revision: /main/DEV_12/SP_12.4.6/62 $";
        }


    /**
     * Checks that the supervisor port can be bound by opening and closing a listening socket; an
     * error is reported to the token and setDone is called in every case.
     */
    public static void checkParameters( MvxStarter.CheckToken ct)
    {
	try {
		    // check to see if we can allocate a port if not error
		MvxServerSocket sock= new MvxServerSocket(1,certsLookup,p_port,100);
		sock.close();
	} catch (IOException ex) {
	    ct.errorLog(  "mvx.os.wm.MvxSupervisor Unable to allocate port "+p_port+": "+ex);
	} finally {
	    ct.setDone();
	    }
    }


/**
 * Certificates passed to every listening socket this class creates.
 */
private static Set certsLookup;
/**
 * Reads the supervisor address, port, load balancing, library list handling, transaction server
 * host, debug switch, allowed address prefixes, dump path and certificates. A missing allowed list
 * is logged and leaves p_allowed null, so every address is admitted.
 */
private static void initParameters()
{
        MvxDirectoryShim mdir=MvxDirectoryProvider.getDirectory();

    p_addr=mdir.getSupervisorAddress();
    p_port=mdir.getSupervisorPort();
    p_balanceLoad=mdir.getSupervisorBalanceLoad();
libraryListHandling=mdir.getSupervisorHandleLibrarylist();
    tsServerHost=mdir.getParameterString("Transaction",pn_tsAddr,"").trim();

    p_enableDebug=mdir.getDebugEnabled();
    p_allowed=mdir.getAllowedWMList();
    if(p_allowed==null)
	KQLOG.E("No WM address list found, Movex runs in unsecured mode.");
    p_dumpPath=mdir.getLogPath();
    certsLookup=mdir.getCertificatesInternal();
}

	/**
	 * A first check with empty values shows whether the license server answers at all: an empty
	 * reply adds warning 307. Otherwise checkLicense runs, and results 1 to 4 each add their own
	 * warning while 0 adds none.
	 */
	public void checkSystemLicense()
	{
		KQLOG.D("MvxSupervisor checking license...");
		if(!licenseClient_check("","","","MvxSupervisor").equals("")) { 
			if(KQLOG.debF)KQLOG.D("MvxSupervisor license check OK...");
			int licvalue = checkLicense(null,null,"MvxSupervisor");
			if (licvalue > 0 && licvalue < 5) {
				KQLOG.E("There has been a license violation");
				
				switch(licvalue) {
	//1 = ip violation, 2=date violation, 3=multiuser violation, 4=float user violation
					case 1:
						addWarning("0","303","License server ip check failed","","","");
						break;
					case 2:
						 addWarning("0","304","License server date check failed","","","");
						break;
					case 3:
						 addWarning("0","305","License server user check failed","","","");
						break;
					case 4:
						 addWarning("0","306","License server float check failed","","","");
						break;
					default:
						break;
				}
			}
		} else {
			addWarning("0","307","No license server detected","","","");
			KQLOG.E("No license server detected");
		}
	}

	/**
	 * Company is not padded: (1, "AAA", "USR") gives "LDAVALUES CONO=1 DIVI=AAA USID=USR".
	 */
	public static String createLDACacheKey( int cono, String divi, String usid)
	{
	    return "LDAVALUES CONO="+cono+" DIVI="+divi+" USID="+usid;
	}


    /**
     * Opens a plain socket to the license server, sends key, address, current time in
     * milliseconds, user counts and user as UTF strings, and returns the single UTF reply. Any
     * exception gives "", and the streams are closed only after a successful reply.
     */
    private static String licenseClient_check(String ip,String numusers,String floatusers,String user)
    {
	Socket soc = null;
	DataInputStream in = null;
	DataOutputStream out = null;
	String value="";
	try {
	    soc = new Socket(licenseProps_getAddr(),licenseProps_getPort());
	    in  = new DataInputStream(new BufferedInputStream(soc.getInputStream()));
	    out = new DataOutputStream(new BufferedOutputStream(soc.getOutputStream()));
	    out.writeUTF(licenseProps_getKey());
	    out.writeUTF(ip);
	    out.writeUTF(String.valueOf(System.currentTimeMillis()));
	    out.writeUTF(numusers);
	    out.writeUTF(floatusers);
	    out.writeUTF(user);
	    out.flush();
	    //response
	    value = in.readUTF();

	    if (in != null && out != null && soc != null)
	    {
		try {
		    out.close();
		    in.close();
		    soc.close();
		    soc=null;
		}
		catch(IOException e) {
		    System.out.println("Couldn't close socket: "+e);
		}
	    }
	}
	catch (Exception ex)
	{
	    System.err.println("LicenseERROR! No licenseServer found!");
	}
	return value;
    }

    /**
     * Null or empty counts become "0" and an empty user becomes "NOT_ENTERED!". Each local
     * interface address is checked in turn until one whose first reply token is "true"; a reply
     * has four colon-separated tokens for address, date, user count and float count. The result is
     * 0 when all are "true", else the first failing token in that order: "true:true:false:true"
     * gives 3.
     */
    public static int checkLicense(String nusr,String fusr,String user)
    {
	if(KQLOG.debF) KQLOG.C(64,"MvxSupervisor checking License...");
	int rvalue=5;

	String numuser="0";
	String floatuser="0";
	String ssaddr="0.0.0.0";
	String ipcheck="";
	String datecheck="";
	String usercheck="";
	String floatcheck="";
	if((nusr!=null) && (!nusr.equals(""))) numuser=nusr;
	if((fusr!=null) && (!fusr.equals(""))) floatuser=fusr;
	if((user==null) || (user.equals(""))) user="NOT_ENTERED!";

	Set checkAddresses = new HashSet();
	try{

	    for ( Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); ) {
		NetworkInterface iface = (NetworkInterface) ifaces.nextElement();

		for ( Enumeration addresses = iface.getInetAddresses(); addresses.hasMoreElements(); ) {
		    InetAddress address = (InetAddress) addresses.nextElement();
		    String addressString = address.getHostAddress();
		    checkAddresses.add(addressString);
		    KQLOG.C(64,"Adding address: " + addressString + " to be checked for license");
		}
	    }
	} catch(IOException ex) {
	    // If the interfaces cannot be listed, only the local host address is checked; if that also
	    // fails, no address is added.
	    KQLOG.EX("Get server Network Interfaces failed, fallback to first available: ",ex);
	    try {
		InetAddress saddr=InetAddress.getLocalHost();
		checkAddresses.add(saddr.getHostAddress());
	    } catch (IOException ex2) {
		KQLOG.EX("Get server ip failed, using 127.0.0.1: ",ex2);
	    }
	}

	Iterator it = checkAddresses.iterator();
	while(it.hasNext()) {
	    ssaddr=(String)it.next();
	    KQLOG.C(64,"Checking license for address: " + ssaddr);
	    StringTokenizer st=new StringTokenizer(licenseClient_check(ssaddr,numuser,floatuser,user),":");
	    ipcheck=st.nextToken();
	    datecheck=st.nextToken();
	    usercheck=st.nextToken();
	    floatcheck=st.nextToken();
	    if(ipcheck.equals("true")) {
		KQLOG.C(64,"License for address: " + ssaddr + " accepted");
		break;
	    } else {
		KQLOG.C(64,"License for address: " + ssaddr + " rejected");
	    }
	}

	if( ipcheck.equals("true")&&datecheck.equals("true")&&usercheck.equals("true")&&floatcheck.equals("true")) {
	    rvalue=0; }
	else if(!ipcheck.equals("true")) { rvalue=1; }
	else if(!datecheck.equals("true")) { rvalue=2; }
	else if(!usercheck.equals("true")) { rvalue=3; }
	else if(!floatcheck.equals("true")) { rvalue=4; }

	if(KQLOG.isLoggingC(64)){ 
		KQLOG.C(64,"LicenseServer used ..."+licenseProps_getAddr()); 
		KQLOG.C(64,"License check for... "+ssaddr); 
		KQLOG.C(64,"License check, by user... "+user); 
		KQLOG.C(64,"License check, ServerIP... "+ipcheck); 
		KQLOG.C(64,"License check, ExpDate... "+datecheck); 
		KQLOG.C(64,"License check, NumUser... "+usercheck); 
		KQLOG.C(64,"License check, FloatUser... "+floatcheck); 
		KQLOG.C(64,"License check final return value "+rvalue); 
	}
	return rvalue;
    }

    /**
     * Every five seconds asks each up server for its warnings with command 75 and adds each record
     * prefixed with 1 to this VM's warnings; a failing server is marked bad.
     */
    private class EventUpdater extends MvxThread
    {

	public EventUpdater()
	{
	    setName("MvxSupervisor.EventUpdater");
	    setDaemon(true);
	}


	public void runThread()
	{
	    while (!isCondemned()) {
		updateEvents();
		sleepSeconds(5);
		}
	}

	void updateEvents()
	{
	    Enumeration en=serverList.elements();
	    while (en.hasMoreElements()) {
		SysEntry se=(SysEntry)en.nextElement();
		if (!se.isUp()) continue;
		try {
		    SysEntry seServer=getServer(se);
		    if(seServer==null) continue;
		    MvxSocket sockServer=seServer.getSocket();
		    sockServer.writeInt(75);
		    sockServer.flush();
		    while (sockServer.readInt()==1) addWarning(new Warning(sockServer));
		    serverPool.addEntry(seServer);
		} catch (IOException ex) {
		    ex.printStackTrace();
	    		se.setBad(true);
		}
	    }
	}
    }


    //************************************************

    public static void setCacheValues(String key, HashMap name_values)
    {
	// Sends command 76 with key, count and name/value pairs, then 98, reads no reply and closes; a
	// null key or map sends nothing. Every value must be a String.
	if (key == null || name_values == null) return;

	MvxSocket sockFind=null;
	try {
	    sockFind = new MvxSocket(1,p_addr,p_port);
	    sockFind.writeInt(76);
	    sockFind.writeUTF(key);

	    Set keySet = name_values.keySet();
	    int count = keySet.size();
	    sockFind.writeInt(count);

	    Iterator it = keySet.iterator();
	    while(it.hasNext())
	    {
		String _key = (String)it.next();
		String _value = (String)name_values.get(_key);

		sockFind.writeUTF(_key);
		sockFind.writeUTF(_value);
	    }

	    sockFind.writeInt(98);
	    sockFind.flush();
	    sockFind.close();
	} catch (IOException ex) {
	    if(sockFind != null) sockFind.close();
	}
    }

    public static HashMap getCacheValues(String key)
    {
	// Returns null for a null key, for an unknown or empty key (count 0) and on any IOException;
	// otherwise a new map of the stored pairs.
	if (key == null) return null;

	MvxSocket sockFind=null;
	try {
	    sockFind = new MvxSocket(1,p_addr,p_port);
	    sockFind.writeInt(77);
	    sockFind.writeUTF(key);
	    sockFind.flush();
	    int count = sockFind.readInt();

	    HashMap map = null;
	    if(count > 0)
	    {
		map = new HashMap();
		for(int i = 0; i < count; i++)
		{
		    String _key = sockFind.readUTF();
		    String _value = sockFind.readUTF();
		    map.put(_key,_value);
		}
	    }

	    sockFind.writeInt(98);
	    sockFind.flush();
	    sockFind.close();

	    return map;
	} catch (IOException ex) {
	    if(sockFind != null) sockFind.close();
	}

	return null;
    }

    //**********************************************
    // LifeCheck thread
    //**********************************************

    private class LifeCheck extends MvxThread
    {
	/**
	 * Used only to build the name and timestamps of the news dump file.
	 */
	MvxCalendar calendar=new MvxCalendar();


	LifeCheck()
	{
	    setName("Supervisor.LifeCheck");
	    setDaemon(true);
	}

	/**
	 * Every ten seconds rescans the warnings. Only messages starting with "0;" and seen within the
	 * last five minutes count: a memory warning naming a type letter adds that type's lock bit,
	 * and any other such message counts as critical.
	 */
	public void runThread()
	{
	    while (!isCondemned()) {
		MvxThread.sleepSeconds( 10);

		// Check recent warnings for critical messages and
		// for memory warnings that lock single job types

  		Iterator it=warningsTable.values().iterator();
		long time=System.currentTimeMillis();
		int status=getVMStatus();
		boolean bNewCritical=false;
		int newLock=0;
		while (it.hasNext()) {
		    Warning w=(Warning)it.next();
		    String message=w.getMessage();
		    if (message.startsWith("0;")) {
			long lastTime=w.getLastSeen();
			// Whole minutes are compared, so 299999 ms ago counts as 4 minutes and is recent,
			// while 300000 ms counts as 5 and is not.
			if ((time-lastTime)/60000<5) {
			    if( message.indexOf( "Subsystem type is using too much memory")>0) {
				if( message.indexOf( ";I;")>0)
				    newLock |= F_INTER;
				else if( message.indexOf( ";B;")>0)
				    newLock |= F_BATCH;
				else if( message.indexOf( ";M;")>0)
				    newLock |= F_MIBATCH;
				else if( message.indexOf( ";A;")>0)
				    newLock |= F_AUTOBATCH;
				else if( message.indexOf( ";D;")>0)
				    newLock |= F_DEBUG;
				else if( message.indexOf( ";T;")>0)
				    newLock |= F_TRACE;
			    } else bNewCritical=true;
			}
		    }
		}

		// Later branches overwrite newStatus, so the last matching rule wins and only that status
		// is applied.
		int newStatus=-1;
                // In case of new job type lock.
		if (newLock!=0 && (lockFlags|newLock)!=lockFlags) {
		    if (status!=8 && !bNewCritical && status!=2) {
			KQLOG.L("Job TYPE LOCK applied "+(newLock&~lockFlags));
			newStatus=10;
			lockFlags|=newLock;
			}
		    }
                // In case of job type unlock.
		if (lockFlags!=0 && (lockFlags&newLock)!=lockFlags && (status==10 || status==8)) {
		    lockFlags&=newLock;
		    KQLOG.L("Job TYPE LOCK released "+(lockFlags&~newLock));
		    if (lockFlags==0) newStatus=0;
		    }
                // In case of new critical
		if (bNewCritical && status!=8 && status!=6 && status!=2) {
		    newStatus=6;
                    KQLOG.L("System status set to CRITICAL");
                // In case of all normal again
		} else if (!bNewCritical && newLock==0 && (status==6 ||
		    (status==8 && oldLock==0))) {
		    newStatus=0;
		    KQLOG.L("System status set to OK");
                // In case of new job lock, but still critical
		} else if (status==6 && newLock!=0 && !bNewCritical) {
		    KQLOG.L("System status set to TYPE LOCK "+newLock);
		    newStatus=10;
		    }
		if (newStatus!=-1) setVMStatus( newStatus);
		}

	    // Runs once the loop ends: writes each warning as message;first seen;last seen to a NEWS
	    // file named with the current date and time under the dump path.
	    if( warningsTable.size() > 0) {
		String fileName=p_dumpPath+"NEWS-"+calendar.movexDate()+'-'+calendar.movexTimeString()+".txt";
		KQLOG.I("Dumping daily news to "+fileName);
		try {
		    PrintWriter out=new PrintWriter(new FileOutputStream(fileName));
  		    Iterator it=warningsTable.values().iterator();
		    while (it.hasNext()) {
			Warning w=(Warning)it.next();
			StringBuffer message=new StringBuffer();
			message.append( w.getMessage());
			message.append( ';');
			message.append( calendar.movexDateSixString(w.getFirstSeen())+"-"+calendar.movexTimeString(w.getFirstSeen()));
			message.append( ';');
			message.append( calendar.movexDateSixString(w.getLastSeen())+"-"+calendar.movexTimeString(w.getLastSeen()));
			out.println(message);
		    }
		    out.close();
		} catch( IOException ex) {
		    KQLOG.EX("LifeCheck writes news:", ex);
		}
	    }
	}
    }

	/**
	 * Reads the license server address, port and key at class load.
	 */
	private static void initLicenseParam()
	{
		MvxDirectoryShim mdir=MvxDirectoryProvider.getDirectory();
		l_addr=mdir.getLicenseServerAddress();
		l_port=mdir.getLicenseServerPort();
		l_key=mdir.getLicenseServerKey();
	}

	private static int licenseProps_getPort()
	{
		return l_port;
	}
	
	private static String licenseProps_getAddr()
	{
		return l_addr;
	}
	
	private static String licenseProps_getKey()
	{
		return l_key;
	}

}
