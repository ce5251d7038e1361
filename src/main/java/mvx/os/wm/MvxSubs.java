/*
 * Runs a worker-manager service that listens on its own port, drops clients whose address matches
 * none of the allowed prefixes, and gives each accepted client a SubsConnection thread that reads
 * command codes and dispatches them to the do* handlers. The handlers start jobs (PGC instances or
 * pooled MIPROXY programs), reserve job capacity, and inspect running MvxJob threads found by
 * enumerating threads, for thread details, call stacks, reflected variables, profiling, debugging
 * and tracing. Two daemon threads run beside the accept loop: LifeCheck, which every ten seconds
 * moves the VM status by the lifetime, idle and lost limits and starts a ShutdownThread, and
 * ServerCast, which answers multicast datagrams by notifying the local MvxServer again.
 * Reservation state (preJobCount, reserveTime) is shared under jobSync by doReserveJob,
 * unReserveJob and LifeCheck. The static p_ parameters are loaded from the directory once, in the
 * static initializer, before any instance exists.
 */
package mvx.os.wm;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Set;

import mvx.app.common.MIPROXY;
import mvx.db.common.GenericMDB;
import mvx.db.common.RamDbTable;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALStat;
import mvx.db.metadata.DBInfoProxy;
import mvx.db.sql.DescriptionProvider;
import mvx.os.MDS;
import mvx.os.MUX;
import mvx.os.MvxJob;
import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.PGC;
import mvx.os.bci.BCISession;
import mvx.os.movexExplorer.MEProgramRunner;
import mvx.os.movexExplorer.MESession;
import mvx.os.wm.api.AGenericVM;
import mvx.runtime.MvxSession;
import mvx.tst.common.ScriptSession;
import mvx.util.KQLOG;

/**
<PRE>
  Movex Worker Manager.

  Starts Movex jobs (PGC), Movex Explorer programs and sessions
  (MEProgramRunner, MESession), BCI sessions (BCISession) and handles
  MvxCmd (internal commands).
</PRE>
*/
public class MvxSubs extends GenericVM {

  /**
   * Command codes read by SubsConnection.doCommand; the values must match what clients send. Codes
   * 79, 82, 84 to 87 and 91 are dispatched there as literals instead of named constants.
   */
  public static final int MECMD = 1; // Worker related commands
  public static final int GETTHREAD = 3;
  public static final int STARTJOB = 4; // Start a PGC job
  public static final int LISTVARS = 5; // List variables for a thread
  public static final int LISTSUBVARS = 6; // List memvars of single program
  public static final int REGSCRIPT = 7;
  public static final int GETJOBCOUNT = 9; // Job count
  public static final int RESERVEJOB = 11;
  public static final int GETPROFDATA = 12;
  public static final int SETPROF = 13;
  public static final int DEBUGCMD = 14;
  public static final int GETPROGSTACK = 15;
  public static final int GETSTATUSSTACK = 16;
  public static final int IS_JOB_ACTIVE = 17;
  public static final int STARTJOBEXT = 18; // Start a job with id returned
  public static final int DBMETA = 19;
  public static final int SET_SUBSKEY = 20;
  public static final int IS_PROFILING = 21;
  public static final int GETSUBSKEY = 22;
  public static final int IS_TRACE_DEBUGGING = 23;
  public static final int LISTRAMDBS = 24;
  public static final int LISTRAMDBRECS = 25;
  public static final int FINETRACE_CMD = 26;
  public static final int CONCPEPT_LOG_CMD = 27;
  public static final int START_DYNATRACE = 28;
  public static final int STOP_DYNATRACE = 29;

  /**
   * DEFAULT_PORT is the fallback for argPort and DEFAULT_USRPORT the fallback for p_usrPort when
   * the directory has no value; createMux adds DEFAULT_USRPORT itself rather than p_usrPort.
   */
  public static final int DEFAULT_PORT = 6100;
  public static final int DEFAULT_USRPORT = 200;
  public static final int NOTFOUND = 2;

  private int port;
  private static int serverPort;
  // This is the start number for incoming subs jobs
  private static int argPort = DEFAULT_PORT;

  // Parameters as read from the directory or defaults
  // The P_ stands for "parameter"
  static int p_usrPort = DEFAULT_USRPORT;
  /**
   * Zero means no limit: doReserveJob then grants every reservation without counting it in
   * preJobCount.
   */
  static int p_maxJobs = 0;
  /**
   * Only used by check(), which probes 100 port pairs when this is zero.
   */
  static int p_maxSubs = 0;
  /**
   * The three limits below are in minutes and LifeCheck ignores each one while it is zero.
   */
  static int p_maxLife = 0;
  static int p_maxIdle = 0;
  static int p_maxLost = 0;
  /**
   * Address prefixes of clients serverLoop accepts; null disables the check entirely.
   */
  static String[] p_allowed = null;

  /**
   * Refreshed by doReserveJob and by LifeCheck whenever jobs or sessions exist; LifeCheck sets
   * status 4 once p_maxIdle minutes pass since it.
   */
  long idleTime = Long.MAX_VALUE;
  /**
   * Set by doRemember. Starting at Long.MAX_VALUE makes time - rememberTime negative, so the
   * p_maxLost check in LifeCheck cannot fire until the first REMEMBER arrives.
   */
  long rememberTime = Long.MAX_VALUE;

  /**
   * Replaced by the constructor argument; passed to CounterAgent, shown in the VM name via
   * getFlagsBuf and sent to MvxServer by notifyServer.
   */
  private int flags = 2;

  /**
   * The notify flag makes this instance of MvxSubs to notify MvxServer by
   * sending a message after start.
   */
  static boolean bNotify = false;

  /**
   * Created in serverLoop and closed by finalCleanup.
   */
  MvxServerSocket sockServer;
  /**
   * Appended to the service name so each thread group made by construct gets a distinct name, e.g.
   * MvxSubs0, MvxSubs1.
   */
  static int subsCounter;
  /**
   * Job and session counts, condemnJobs, isActive and the shutdown loop enumerate only this group,
   * while the lookups by thread id use Thread.enumerate, which covers the calling thread's group
   * and its subgroups.
   */
  ThreadGroup tgSubs;

  // This instance resolves user-specified ports for all cono.
  PortResolver usrPortRes = null;

  /**
   * Used to count jobs when reserving a new job using the MvxCmd interface.
   * Also used when PGC is in the process of starting.
   */
  int preJobCount = 0;
  /**
   * Time of the last granted reservation; once more than 60 seconds pass, doReserveJob and
   * getReservedJobCount reset preJobCount to 0, so unused reservations expire after a minute.
   */
  long reserveTime = 0;

  /**
   * Changed by SET_SUBSKEY, returned by GETSUBSKEY and sent to MvxServer in notifyServer.
   */
  String key = ""; // Key set by the client; used for identification

  /**
   * Passed only to the main listen socket; the user-port probe in checkParameters opens its socket
   * without it.
   */
  private static Set certsLookup;

  /**
   * Cached text returned by getVMName; rebuilt by updateVMName whenever the key changes.
   */
  private String vmName = "";

  /**
   * Guards preJobCount and reserveTime, and lets LifeCheck decide on shutdown while no reservation
   * changes preJobCount.
   */
  Object jobSync = new Object();

  static String getServiceName() {
    return "MvxSubs";
  }

  @Override
  public void createMux() {
    // The MUX id is derived from port + DEFAULT_USRPORT, e.g. port 6100 gives 6300, whatever
    // p_usrPort is set to.
    MUX.createInstance(MDS.getVMId(port + DEFAULT_USRPORT));
    if (KQLOG.debF) KQLOG.D("MUX:" + MUX.getInstance().getVMId());
  }

  /**
   * Builds the worker's own thread group, tags it with the six-byte id from getId and registers
   * the new instance as the group's owner through the constructor.
   */
  public static MvxSubs construct(int port, int flags) {
    MvxThreadGroup tg = new MvxThreadGroup(getServiceName() + subsCounter++);
    tg.setId(getId(port));
    return new MvxSubs(tg, port, flags);
  }

  MvxSubs(ThreadGroup tg, int port, int flags) {
    super(tg, "Subs:" + port);

    updateVMName();

    tgSubs = tg;
    ((MvxThreadGroup) tg).setOwner(this);
    this.port = port;
    this.flags = flags;

    // Register the perfmon counter for job count & start counter agent
    PerfMon.registerCounter("Subs jobcount", new PerfMon.ICounter() {
      @Override
      public long getValue() {
        return getActiveJobCount(true);
      }
    });
    CounterAgent.startCounterAgent(this, port, flags);
  }

  public int getFlags() { return flags; }

  /**
   * Rebuilding the name makes the key appear as a ":key" suffix in getVMName.
   */
  private void setSubsKey(String subsKey) {
    key = subsKey;

    updateVMName();
  }

  /**
   * Format is "Subs@" + local address + ":" + port + the flags text from getFlagsBuf, plus ":" +
   * key only when the key is non-empty.
   */
  private void updateVMName() {
    if (key != null && key.length() > 0) {
      vmName = "Subs@" + getAddr() + ":" + getPort() + getFlagsBuf(flags) + ":" + key;
    } else {
      vmName = "Subs@" + getAddr() + ":" + getPort() + getFlagsBuf(flags);
    }
  }

  /**
   * Used to identify the different services; 2 = Subs
   */
  @Override
  public int getVMType() { return 2; }

  /**
   * Get the information string for this worker
   */
  @Override
  public String getVMName() {
    return vmName;
  }

  public PortResolver getPortRes() { return usrPortRes;  }

  /**
   * Only the first four bytes of the local address are copied, followed by the port as high and
   * low byte; port 6100 (0x17D4) gives 0x17 and 0xD4. Returns null when the local host cannot be
   * resolved.
   */
  static byte[] getId(int port) {
    byte[] id = new byte[6];
    byte ida[];

    try {
      ida = InetAddress.getLocalHost().getAddress();
    } catch (UnknownHostException ex) {
      KQLOG.E(getServiceName() + ".getId() - Failed :" + ex);
      return null;
    }

    id[0] = ida[0];
    id[1] = ida[1];
    id[2] = ida[2];
    id[3] = ida[3];
    id[4] = (byte) (port >> 8);
    id[5] = (byte) (port & 0xff);

    return id;
  }

  /**
   * Sets the notify flag for this worker-manager. Shall MvxServer be notified
   * when the worker has started? Default is false.
   */
  public void setNotify(boolean bNotify) {
    // bNotify is static, so this setting applies to every MvxSubs in the JVM.
    this.bNotify = bNotify;
  }

  /**
   * Sends a message to the MvxServer running on the local host
   */
  boolean notifyServer() {
    MvxSocket sock;
    boolean bOK;

    for (int i = 0; i < 60; i++) {
      if (i > 0 && (i % 6) == 0) KQLOG.I(getServiceName() + " trying to notify MvxServer 127.0.0.1:" + serverPort);

      try {
        sock = new MvxSocket(1, "127.0.0.1", serverPort);

        sock.writeInt(94);
        sock.writeInt(port);
        sock.writeInt(flags);
        sock.writeUTF(key);
        sock.flush();

        bOK = sock.readInt() == 0; // 0 == success

        sock.writeInt(98);
        sock.flush();
        sock.close();

        return bOK;
      } catch (IOException ex) {
        KQLOG.EX(ex);
        MvxThread.sleepSeconds(1);
      }
    }
    KQLOG.E("MvxSubs: could not notify MvxServer");
    return false;
  }

  /**
   * Binds the listen socket with a backlog of 100 and notifies MvxServer only after the bind
   * succeeds, so the server is told about a port that already accepts connections.
   */
  private void serverLoop() {
    MvxSocket sock;
    String addr;

    try {
      // Create socket and wait for connections
      sockServer = new MvxServerSocket(1, certsLookup, port, 100);

      if (bNotify) notifyServer();
      if (KQLOG.debF) KQLOG.D(getServiceName() + ":" + port);
      while (!isCondemned()) {
        try {
          sock = (MvxSocket) sockServer.accept();

          addr = sock.getInetAddress().getHostAddress();
          // addr is blanked as soon as one allowed entry is a prefix of the client address; a
          // non-empty addr after the loop means nothing matched, so the socket is closed and the
          // loop waits for the next client.
          if (p_allowed != null) {
            for (int i = 0; i < p_allowed.length; i++) {
              if (addr.startsWith(p_allowed[i])) {
                addr = "";
                break;
              }
            }
            if (addr.length() > 0) {
              sock.close();
              KQLOG.E(getServiceName() + ".serverLoop() - Address not authorized :" + addr);
              continue;
            }
          }
        } catch (IOException ex) {
          KQLOG.E(getServiceName() + ".serverLoop() - Accept failed :" + ex);
          continue;
        }

        (new SubsConnection(sock)).start();
      }
    } catch (IOException ex) {
      if (isKilled() == false) KQLOG.E(getServiceName() + ".serverLoop() - Failed :" + ex);
    }
  }

  @Override
  public void finalCleanup() {
    try {
      sockServer.close();
    } catch (IOException ex) {
      KQLOG.WX(ex);
    }
  }

  @Override
  public void runThread() {
    // The two daemon threads are started before serverLoop because serverLoop blocks in accept
    // until the worker is condemned.
    KQLOG.load();
    (new LifeCheck()).start();
    (new ServerCast()).start();

    serverLoop();
  }

  /**
   * Reads a definition name and removes it from DescriptionProvider; no reply is written.
   */
  void doRemoveDef(MvxSocket sockClient) {
    String defName = null;

    try {
      defName = sockClient.readUTF();
    } catch (IOException ex) { KQLOG.WX(ex); }

    DescriptionProvider.removeMDB(defName);
  }

  /**
   * Reads a definition name and an id and reports the change to RamDbTable; no reply is written.
   */
  void doClearCache(MvxSocket sockClient) {
    String mdbName = null;
    String id = null;

    try {
      mdbName = sockClient.readUTF();
      id = sockClient.readUTF();
    } catch (IOException ex) { KQLOG.WX(ex); }

    RamDbTable.dataHasBeenChanged(mdbName, id);
  }

  /**
   * Responds with job entries
   */
  void doFindJobList(MvxSocket sockClient) {
    Thread[] tl;
    MvxSession session;
    MvxJob mj;
    String uid, jno;
    String jname; // If jname contains '*' we will do a 'startswith' on the part before it
    String name;
    int type, count;
    boolean genSearch, found = false;
    int i;
    String bjno;
    String uuid;

    try {
      uid = sockClient.readUTF();
      jno = sockClient.readUTF();
      jname = sockClient.readUTF().toUpperCase();
      // A name with '*' matches on the text before the first star only, so "ABC*X" becomes a
      // prefix search for "ABC" and "X" is ignored.
      genSearch = jname.indexOf('*') >= 0;
      if (genSearch) jname = jname.substring(0, jname.indexOf('*'));
      type = sockClient.readInt();
      bjno = sockClient.readUTF();
      uuid = sockClient.readUTF();

      // The array is sized from the active-count estimate, so threads started after this point can
      // be missed and unused slots stay null.
      count = Thread.activeCount();
      tl = new Thread[count];
      Thread.enumerate(tl);

      for (i = 0; i < count; i++) {
        if (tl[i] != null && tl[i] instanceof MvxJob) {
          mj = (MvxJob) tl[i];
          session = mj.getSession();

          if (uid.length() != 0 && uid.toUpperCase().equals(mj.getUid().toUpperCase()) == false) continue;
          if (jno.length() != 0) {
            // When a job UUID is given, found is set and the loop stops after writing this job,
            // since at most one job carries that UUID.
            if (jno.equals(mj.getUUID()) == false) continue;
            found = true;
          }
          if (jname.length() != 0 && ! (genSearch ? mj.getName().toUpperCase().startsWith(jname) : mj.getName().toUpperCase().equals(jname))) continue;
          if (!(type == 0 || (type & mj.getType()) != 0)) continue;
          // The BJNO filter passes when it equals either the job's own BJNO or the batch BJNO of
          // the job's session.
          if (!(bjno == null || bjno.length() == 0 || bjno.equals(mj.getBJNO()) || session.getBatchBJNO().equals(bjno))) continue;
          if (!(uuid == null || uuid.length() == 0 || uuid.equals(mj.getProperty("JobUUID")))) continue;

          sockClient.writeInt(1);
          name = mj.getName();
          sockClient.writeUTF(name != null ? name : "Thread");
          sockClient.writeInt(mj.getThreadId());
          sockClient.writeUTF(mj.getUid());
          sockClient.writeInt(mj.getType());
          sockClient.writeUTF(mj.getStatus());
          sockClient.writeInt(mj.getActivityLevel());

          if (found) break;
        }
      }
      sockClient.writeInt(2);
      sockClient.flush();
    } catch (IOException ex) {
    }
  }

  /**
   * Responds with a positive or negative return code
   */
  void doFindJob(MvxSocket sockClient) {
    Thread[] tl;
    MvxSession session;
    MvxJob mj;
    String uid;
    String jno;
    String jname;
    int type, count;
    int i;

    try {
      uid = sockClient.readUTF().trim();
      jno = sockClient.readUTF();
      jname = sockClient.readUTF().toUpperCase();
      type = sockClient.readInt();

      count = Thread.activeCount();
      tl = new Thread[count];
      Thread.enumerate(tl);

      for (i = 0; i < count; i++) {
        if (tl[i] != null && tl[i] instanceof MvxJob) {
          mj = (MvxJob) tl[i];
          session = mj.getSession();

          if (uid.length() != 0 && uid.toUpperCase().equals(mj.getUid().toUpperCase()) == false) continue;
          if (jno.length() != 0 && jno.equals(Integer.toString(session.DSJNU)) == false) continue;
          if (jname.length() != 0 && jname.equals(mj.getName().toUpperCase()) == false) continue;
          if (!(type == 0 || (type & mj.getType()) != 0)) continue;
          // IM look for an active user
          sockClient.writeInt(1);
          sockClient.flush();
          return;
        }
      }
      sockClient.writeInt(0);
      sockClient.flush();
    } catch (IOException ex) {
    }
  }

  /**
   * If sockClient is null, the default grace delay is used; otherwise the
   * delay is read from the socket.
   *
   * If the delay is >= 0 then shutdown this instance after that many seconds.
   * If the delay is < 0, then cancel shutdown.
   */
  @Override
  protected void doShutdown(MvxSocket sockClient) {
    int delay;

    // The grace period is the default; if reading the client's delay fails the grace value is
    // kept.
    delay = SysParms.getGRACE();
    // Try to get seconds input from WM
    if (sockClient != null) {
      try {
        delay = sockClient.readInt();
      } catch (IOException ex) { KQLOG.WX(ex); }
    }

    if (delay < 0) {
      KQLOG.L("MvxSubs: shutdown canceled.");
      setShutdown(false);
    } else {
      KQLOG.L("MvxSubs: shutdown starting in " + delay + " seconds.");
      setShutdown(true);

      // Only one ShutdownThread counts down at a time, so a second request while one is waiting
      // keeps the first delay; a later cancel still works because that thread checks getShutdown
      // every second.
      if (threadShutdown == null) {
        threadShutdown = new ShutdownThread(delay);
        threadShutdown.start();
      }
    }
  }

  /**
   * Every MECMD begins with a code, client address and client port. Each known code then reads a
   * user id and client version, and the debug and trace booleans are true only for the matching
   * code of its group. The constructed object is not kept, and unReserveJob releases the
   * reservation made by RESERVEJOB; unknown codes read only the header and release nothing.
   */
  void doMvxCmd(MvxSocket sock) throws IOException {
    int cmd = sock.readInt();
    String addr = sock.readUTF();
    int port = sock.readInt();
    String _uid;
    int clientVersion = 0;

    switch (cmd) {
    // Program runner: normal, debug, trace
    case 365261:
    case 365263:
    case 365264:
      _uid = sock.readUTF();
      clientVersion = sock.readInt();
      if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "MVXPROGRAM! " + addr + ":" + port);
      new MEProgramRunner(InetAddress.getByName(addr), port, _uid, cmd == 365263, cmd == 365264, clientVersion); // Dummy instantiation !
      unReserveJob();
      break;
    // BCI session: normal, trace
    case 434522:
    case 434523:
      String userid = sock.readUTF();
      clientVersion = sock.readInt();
      if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "BCIMOVEXFUNCTION! " + addr + ":" + port + " " + userid + " clientVersion(" + clientVersion + ")");
      new BCISession(InetAddress.getByName(addr), port, userid, this, cmd == 434523, clientVersion); // Dummy instantiation !
      unReserveJob();
      break;
    // Movex Explorer session: normal, debug, trace
    case 534521:
    case 534523:
    case 534524:
      String uid = sock.readUTF();
      clientVersion = sock.readInt();
      if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "MVXMOVEXFUNCTION! " + addr + ":" + port + " " + uid + " clientVersion(" + clientVersion + ")");
      new MESession(InetAddress.getByName(addr), port, uid, this, cmd == 534523, cmd == 534524, clientVersion); // Dummy instantiation !
      unReserveJob();
      break;
    }
  }

  /**
   * Applies the same 60-second expiry as doReserveJob, so LifeCheck does not wait for reservations
   * that were never used.
   */
  int getReservedJobCount() {
    long time = System.currentTimeMillis();

    synchronized (jobSync) {
      if (time - reserveTime > 60 * 1000) {
        preJobCount = 0;
        KQLOG.I("Released timeout job");
      }
    }
    return preJobCount;
  }

  /**
   * Returns number of active jobs.
   * If the parameter is set then count all instances of MIProxy programs
   * in idleWait; otherwise count only the ones in state running.
   */
  int getActiveJobCount(boolean includeIdleMIProxies) {
    int count = tgSubs.activeCount();
    Thread[] tl = new Thread[count];
    tgSubs.enumerate(tl);
    int i, activeCount = 0;

    try {
      for (i = 0; i < count; i++) {
        if (tl[i] != null && tl[i] instanceof MvxJob && tl[i].isAlive()) {
          if (includeIdleMIProxies) {
            activeCount ++;
          } else {
            if (((MvxJob)tl[i]).isStatusPooledIdle() == false) activeCount ++;
          }
        }
      }
    } catch(Exception ex) {
    }
    return activeCount;
  }

  /**
   * Counts alive MEProgramRunner threads plus alive threads named MESessionStartup or
   * BCISessionStartup; LifeCheck uses this together with the job count to judge idleness.
   */
  int getActiveSessionCount() {
    int count = tgSubs.activeCount();
    Thread[] tl = new Thread[count];
    tgSubs.enumerate(tl);
    int i, activeCount = 0;

    try {
      for (i = 0; i < count; i++) {
        if (tl[i] != null) {
          if (tl[i] instanceof MEProgramRunner && tl[i].isAlive()) {
            activeCount ++;
          } else if (tl[i].isAlive() == true && (tl[i].getName().equals("MESessionStartup") || tl[i].getName().equals("BCISessionStartup"))) {
            activeCount ++;
          }
        }
      }
    } catch(Exception ex) {
    }
    return activeCount;
  }

  /**
   * Sets the condemned flag on every alive MvxJob of this worker's group.
   */
  int condemnJobs() {
    int count = tgSubs.activeCount();
    Thread[] tl = new Thread[count];
    tgSubs.enumerate(tl);
    int i, activeCount = 0;

    for (i = 0; i < count; i++) {
      if (tl[i] != null && tl[i] instanceof MvxJob && tl[i].isAlive()) {
        ((MvxThread)tl[i]).setCondemned(true);
      }
    }
    return activeCount;
  }

  /**
   * Replies with the count including idle pooled MI jobs, unlike doReserveJob, which leaves them
   * out.
   */
  void doGetJobCount(MvxSocket sockClient) {
    try {
      sockClient.writeInt(getActiveJobCount(true));
      sockClient.flush();
    } catch (IOException ex) { KQLOG.WX(ex); }
  }

  /**
   * Never lets preJobCount go below zero, because every start path calls it whether or not a
   * reservation was made.
   */
  public void unReserveJob() {
    synchronized (jobSync) {
      if (preJobCount > 0) {
        preJobCount--;
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "UNRESERVED:" + preJobCount);
      }
    }
  }

  public void unReserveUser() {
  }

  /**
   * Replies 0 when a job slot is granted and 1 when refused; any status other than 0, such as 1
   * after SUSPEND, refuses at once.
   */
  void doReserveJob(MvxSocket sockClient) {
    int activeCount;
    int result;
    long time;

    if (status != 0) {
      try {
        sockClient.writeInt(1);
        sockClient.flush();
        return;
      } catch (IOException ex) { KQLOG.WX(ex); }
    }

    // A reservation attempt counts as activity for the idle limit even if it is refused.
    idleTime = System.currentTimeMillis();

    // Idle pooled MI jobs are not counted against p_maxJobs.
    activeCount = getActiveJobCount(false);
    result = 1;
    time = System.currentTimeMillis();

    if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "ACTIVE:" + activeCount);
    if (p_maxJobs == 0) { // IM unlimited users

      result = 0;
    } else if (activeCount < p_maxJobs) {

      synchronized (jobSync) {
        if (time - reserveTime > 60 * 1000) preJobCount = 0;
        // Running and reserved jobs together must stay below the limit: with p_maxJobs 10, 7
        // active and 2 reserved, 9 < 10 grants and preJobCount becomes 3, and the next request
        // sees 10 and is refused.
        if (activeCount + preJobCount < p_maxJobs) {
          preJobCount++;
          result = 0;
          reserveTime = time;
          if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "RESERVED:" + preJobCount);
        } else {
          if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "***Active pre user " + activeCount + " " + preJobCount + " " + p_maxJobs);
        }
      }
    } else {
      if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "***Active " + activeCount + " " + p_maxJobs);
    }

    try {
      sockClient.writeInt(result);
      sockClient.flush();
    } catch (IOException ex) { KQLOG.WX(ex); }
  }

  /**
   * Reads a thread id. For the first thread with that id it writes 0, then its properties as 1,
   * key, value pairs ended by 2, then its stack as 1, name, id entries ended by 2; a thread that
   * is not an MvxJob gets one entry with its class name and thread id. An unknown id gets 1.
   */
  void doGetThread(MvxSocket sockClient) {
    Enumeration enInfo;
    MvxThread mt;
    String key;
    Object value;
    Enumeration enStack;
    int i, count = Thread.activeCount();
    Thread[] tl = new Thread[count];
    int id;
    Object pgm;
    Thread.enumerate(tl);

    try {
      id = sockClient.readInt();

      for (i = 0; i < count; i++) {
        if (tl[i] == null || MvxThread.getThreadId(tl[i]) != id) continue;

        sockClient.writeInt(0);
        sockClient.flush();

        if (tl[i] instanceof MvxThread) {
          mt = (MvxThread) tl[i];
          enInfo = mt.getProperties();

          if (enInfo != null) {
            while (enInfo.hasMoreElements()) {
              key = (String) enInfo.nextElement();

              sockClient.writeInt(1);
              sockClient.writeUTF(key);

              value = mt.getProperty(key);
              // Property values that are not strings are sent through toString.
              if (!(value instanceof String)) value = value.toString();
              sockClient.writeUTF((String) value);
              sockClient.flush();
            }
          }
        }
        sockClient.writeInt(2);
        sockClient.flush();

        if (tl[i] instanceof MvxJob) {
          MvxSession session = ((MvxJob) tl[i]).getSession();

          if (session != null) {
            enStack = session.getCallStack();

            while (enStack.hasMoreElements()) {
              pgm = enStack.nextElement();

              sockClient.writeInt(1);
              sockClient.writeUTF(MvxSession.getProgramName(pgm));
              // The hash code of the program object is the stack id a client later passes to
              // LISTVARS and LISTSUBVARS.
              sockClient.writeInt(pgm.hashCode());
              sockClient.flush();
            }
          }
        } else {
          sockClient.writeInt(1);
          sockClient.writeUTF(tl[i].getClass().getName());
          sockClient.writeInt(MvxThread.getThreadId(tl[i]));
          sockClient.flush();
        }
        sockClient.writeInt(2);
        sockClient.flush();

        return;
      }
      // The thread was not found
      sockClient.writeInt(1);
      sockClient.flush();
    } catch (IOException ex) { KQLOG.WX(ex); }
  }

  /**
   * For an MvxJob with the given id it writes the call stack as 1, program name, hash code entries
   * ended by 2; unlike doGetThread there is no leading 0, and a thread with that id that is not an
   * MvxJob leads to the not-found reply 1.
   */
  void doGetProgStack(MvxSocket sockClient) {
    int i, count = Thread.activeCount();
    Thread[] tl = new Thread[count];
    int id;
    Thread.enumerate(tl);
    Object pgm;

    try {
      id = sockClient.readInt();

      for (i = 0; i < count; i++) {
        if (MvxThread.getThreadId(tl[i]) != id) continue;

        if (tl[i] instanceof MvxJob) {
          Enumeration enStack = ((MvxJob) tl[i]).getSession().getCallStack();

          while (enStack.hasMoreElements()) {
            pgm = enStack.nextElement();

            sockClient.writeInt(1);
            sockClient.writeUTF(MvxSession.getProgramName(pgm));
            sockClient.writeInt(pgm.hashCode());
            sockClient.flush();
          }
          sockClient.writeInt(2);
          sockClient.flush();

          return;
        }
      }
      // The thread was not found
      sockClient.writeInt(1);
      sockClient.flush();
    } catch (IOException ex) { KQLOG.WX(ex); }
  }

  /**
   * Sends the job's type and status stacks as parallel entries 1, type, status for the first
   * getStatusStackDepth elements, ended by 2; 1 when no MvxJob has the id.
   */
  void doGetStatusStack(MvxSocket sockClient) {
    int i, j, count = Thread.activeCount();
    Thread[] tl = new Thread[count];
    int id;
    MvxJob mj;
    int stackLen;
    String status[], type[];
    Thread.enumerate(tl);

    try {
      id = sockClient.readInt();

      for (i = 0; i < count; i++) {
        if (MvxThread.getThreadId(tl[i]) != id) continue;

        if (tl[i] instanceof MvxJob) {
          mj = (MvxJob) tl[i];
          stackLen = mj.getStatusStackDepth();
          status = mj.getStatusStack();
          type = mj.getTypeStack();

          for (j = 0; j < stackLen; j++) {
            sockClient.writeInt(1);
            sockClient.writeUTF(type[j]);
            sockClient.writeUTF(status[j]);
            sockClient.flush();
          }
          sockClient.writeInt(2);
          sockClient.flush();

          return;
        }
      }
      // The thread was not found
      sockClient.writeInt(1);
      sockClient.flush();
    } catch (IOException ex) { KQLOG.WX(ex); }
  }

  /**
   * Used by doListVars and sendSubVars
   */
  void sendVars(MvxSocket sockClient, Object t, boolean bAll) throws IOException {
    Field[] fList;
    String fName, fVal;
    int i, j;
    Class cl = t.getClass();
    Method[] methods;
    String name;
    Object val;
    Class[] parms;

    // Send Fields
    fList = cl.getFields();
    for (j = 0; j < fList.length; j++) {
      try {
        int flags = fList[j].getModifiers();

        if ((Modifier.isFinal(flags) && Modifier.isStatic(flags)) || (bAll == false && fList[j].getDeclaringClass().equals(t.getClass()) == false)) continue;

        fName = fList[j].getName();
        fVal = fList[j].get(t).toString();
      } catch (Exception ex) {
        continue;
      } // Ignore this one

      sockClient.writeInt(1);
      sockClient.writeUTF(fName);
      sockClient.writeUTF(fVal);
      sockClient.writeInt(fList[j].hashCode());
      sockClient.flush();
    }

    if ((t instanceof GenericMDB) == false) return;

    // Send methods: Only works for GenericMDB
    methods = t.getClass().getMethods();
    // Only GenericMDB objects get their getters sent: public no-argument methods whose name after
    // "get" holds only A-Z and 0-9, so getITNO is sent as ITNO while getItem is skipped.
    for (i = 0; i < methods.length; i++) {
      name = methods[i].getName();

      if (name.startsWith("get") == false) continue;

      // Allow characters A-Z (they are equal to fields) and 0-9
      for (j = 3; j < name.length() && ((name.charAt(j) >= 'A' && name.charAt(j) <= 'Z') || (name.charAt(j) >= '0' && name.charAt(j) <= '9')); j++) {
      }
      if (j != name.length()) continue;

      // Take only methods without parameters
      parms = methods[i].getParameterTypes();
      if (parms.length > 0) continue;

      try {
        val = methods[i].invoke(t);
      } catch (Exception e) {
        continue;
      } // Ignore this one

      name = name.substring(3);
      sockClient.writeInt(1);
      sockClient.writeUTF(name);

      sockClient.writeUTF(val.toString());
      // Integer.MIN_VALUE in place of a field hash marks the entry as a getter result, which
      // cannot be expanded with LISTSUBVARS.
      sockClient.writeInt(Integer.MIN_VALUE); // We send negative value to indicate this is a function call
      sockClient.flush();
    }
  }

  /**
   * Reads thread id, stack id and an all flag (1 = all). For a found thread it writes 0, then
   * variables of every stack program whose hash code equals the stack id, or of the thread object
   * itself when it is not an MvxJob, then 2; an unknown thread id gets 1.
   */
  void doListVars(MvxSocket sockClient) {
    int i, count = Thread.activeCount();
    Thread[] tl = new Thread[count];
    int threadId, stackId;
    Enumeration enStack;
    Object pgm;
    boolean bAll;
    Thread.enumerate(tl);

    try {
      threadId = sockClient.readInt();
      stackId = sockClient.readInt();
      bAll = sockClient.readInt() == 1;

      for (i = 0; i < count; i++) {
        if (tl[i] == null || MvxThread.getThreadId(tl[i]) != threadId) continue;

        sockClient.writeInt(0);
        sockClient.flush();

        if (tl[i] instanceof MvxJob) {
          enStack = ((MvxJob) tl[i]).getSession().getCallStack();

          while (enStack.hasMoreElements()) {
            pgm = enStack.nextElement();
            if (pgm.hashCode() != stackId) continue;

            sendVars(sockClient, pgm, bAll);
          }
        } else {
          sendVars(sockClient, tl[i], bAll);
        }
        sockClient.writeInt(2);
        sockClient.flush();

        return;
      }
      // The thread/stack was not found
      sockClient.writeInt(1);
      sockClient.flush();
    } catch (IOException ex) { KQLOG.WX(ex); }
  }

  /**
   * Looks for the public non-static-final field whose hash code equals id, the value sendVars
   * reported for it, and sends the variables of that field's value; a failing read or null value
   * is skipped without output.
   */
  void sendSubVars(MvxSocket sockClient, Object t, int id, boolean bAll) throws IOException {
    Field[] fList;
    int j;
    Class cl = t.getClass();

    // Which field are we talking about ?
    fList = cl.getFields();
    for (j = 0; j < fList.length; j++) {
      try {
        int flags = fList[j].getModifiers();

        if ((Modifier.isFinal(flags) && Modifier.isStatic(flags)) || fList[j].hashCode() != id) continue;

        sendVars(sockClient, fList[j].get(t), bAll);
      } catch (Exception ex) {
      } // Ignore this one
    }
  }

  /**
   * Same search as doListVars with an extra field id, so the client can descend one level into a
   * program variable.
   */
  void doListSubVars(MvxSocket sockClient) {
    int i, count = Thread.activeCount();
    Thread[] tl = new Thread[count];
    int threadId, stackId, varId;
    boolean bAll;
    Enumeration enStack;
    Object pgm;
    Thread.enumerate(tl);

    try {
      threadId = sockClient.readInt();
      stackId = sockClient.readInt();
      varId = sockClient.readInt();
      bAll = sockClient.readInt() == 1;

      for (i = 0; i < count; i++) {
        if (tl[i] == null || MvxThread.getThreadId(tl[i]) != threadId) continue;

        sockClient.writeInt(0);
        sockClient.flush();

        if (tl[i] instanceof MvxJob) {
          enStack = ((MvxJob) tl[i]).getSession().getCallStack();

          while (enStack.hasMoreElements()) {
            pgm = enStack.nextElement();
            if (pgm.hashCode() != stackId) continue;

            sendSubVars(sockClient, pgm, varId, bAll);
          }
        } else {
          sendSubVars(sockClient, tl[i], varId, bAll);
        }
        sockClient.writeInt(2);
        sockClient.flush();

        return;
      }
      // The thread/stack was not found
      sockClient.writeInt(1);
      sockClient.flush();
    } catch (IOException ex) { KQLOG.WX(ex); }
  }

  /**
   * Bit 4 of flag selects user-port mode, in which the request carries only user, program, company
   * and division and the reply is the user port and a new id. Otherwise the full job description
   * is read and a PGC is constructed; the reply is 0, plus the thread id for STARTJOBEXT, or 1 on
   * failure. Every path ends by releasing a reservation.
   */
  void doStartJob(MvxSocket sockClient, boolean sendId) {
    String divi, lanc;
    String usid;
    String pgm;
    String bjno;
    String jna, mrpLib;
    boolean blocking = false;
    int cono = 0;
    int id;
    int flag;

    divi = lanc = usid = pgm = "";

    try {
      flag = sockClient.readInt();

      // IM Check if we are in usrPort mode
      if ((flag & 4) != 0) {

        usid = sockClient.readUTF();
        pgm = sockClient.readUTF();
        cono = sockClient.readInt();
        divi = sockClient.readUTF();

        synchronized (this) {
          if (usrPortRes == null) {
            try {
              // The resolver listens on port + p_usrPort, e.g. 6100 + 200 = 6300, which is also
              // the port sent back to the client.
              usrPortRes = new PortResolver(port + p_usrPort);
            } catch (Exception ex) {
              KQLOG.E(getServiceName() + ".doStartJob() - PortResolver cannot be created: " + port + " :" + ex);

              // Replies -1, -1 in place of port and id, and releases the reservation itself
              // because the return skips the release at the end.
              sockClient.writeInt(-1);
              sockClient.writeInt(-1);
              sockClient.flush();
              unReserveJob();
              return;
            }
          }
        }

        id = usrPortRes.getNewId();

        // Get PooledMI from pool or start new one.
        // It may happen that getting from pool fails. Choose another one.
        MIPROXY miProxy = MIPROXY.getFromPool(usid, cono, divi);

        // Keeps taking pooled instances for this user, company and division until one accepts the
        // program; the loop ends with null when the pool has nothing left.
        for (; miProxy != null; miProxy = MIPROXY.getFromPool(usid, cono, divi)) {
          boolean ok = miProxy.runProgram(pgm, id);

          if (ok == true)
            break;
        } // Try as many times until ok

        if (miProxy == null) { // Nothing in pool, start new one
          try {
            // With no pooled instance a new PGC is constructed with the same id, and pooledMI
            // decides its pooling mode.
            new PGC(pgm, usid, id, pooledMI, cono, divi); // StartUp an instance of MIProxy Program
          } catch (NoClassDefFoundError ex) {
            KQLOG.EX(ex);

            sockClient.writeInt(-1);
            sockClient.writeInt(-1);
            sockClient.flush();
          }
        }

        sockClient.writeInt(port + p_usrPort);
        sockClient.writeInt(id);
        sockClient.flush();
      } else { // Ordinary job
        cono = sockClient.readInt();
        divi = sockClient.readUTF();
        lanc = sockClient.readUTF();
        usid = sockClient.readUTF();
        pgm = sockClient.readUTF();
        bjno = sockClient.readUTF();
        jna = sockClient.readUTF();
        mrpLib = sockClient.readUTF();
        // Only STARTJOBEXT carries the blocking flag; with it set, the reply waits until the job
        // thread has ended.
        if (sendId) blocking = sockClient.readBoolean();
        try {
          PGC pgc2 = new PGC(pgm, bjno, cono, divi, lanc, usid, flag, jna, mrpLib);

          if (blocking == true)
            pgc2.join();
          sockClient.writeInt(0);
          // The thread id lets the client use IS_JOB_ACTIVE, DEBUGCMD and similar commands on this
          // job.
          if (sendId) sockClient.writeInt(pgc2.getThreadIdSafe());

          sockClient.flush();
        } catch (NoClassDefFoundError ex) {
          KQLOG.EX(ex);

          sockClient.writeInt(1);
          sockClient.flush();
        } catch (InterruptedException ie) {
          sockClient.writeInt(1);
          sockClient.flush();
        }
      }
    } catch (IOException ex) { KQLOG.WX(ex); }
    unReserveJob();
  }

  /**
   * Reads a port and an address key, registers the port under that key, and records the connecting
   * client's address under the same key; a loopback client is recorded with the local host's
   * address instead. No reply is written.
   */
  void doRegScript(MvxSocket sockClient) {
    int port;
    String addr;

    try {
      port = sockClient.readInt();
      addr = sockClient.readString();

      ScriptSession.setDSPScriptPort(addr, port);
      String scriptAddr;

      scriptAddr = sockClient.getInetAddress().getHostAddress();
      if (scriptAddr.equals("127.0.0.1")) scriptAddr = InetAddress.getLocalHost().getHostAddress();

      ScriptSession.setDSPScriptAddr(addr, scriptAddr);

    } catch (IOException ex) { KQLOG.WX(ex); }
  }

  /**
   * Reads thread id, on/off flag, profile bits and a dump flag. Id 0 switches global profiling,
   * giving every MvxJob found a new profiler with those bits or none, and replies with the text
   * from setGlobalProfile. For one job, switching on replies "OK" and switching off replies what
   * setProfiler(null, dump) returns; an unknown id replies an empty string.
   */
  void doSetProf(MvxSocket sockClient) {
    int i;
    MvxJob mj;
    int count = Thread.activeCount();
    Thread[] tl = new Thread[count];
    int id, set;
    long bits;
    String pName;
    boolean dump;
    Thread.enumerate(tl);

    try {
      pName = "OK";
      id = sockClient.readInt();
      set = sockClient.readInt();
      bits = sockClient.readLong();
      dump = sockClient.readBoolean();

      if (id == 0) { // It's global time !
        pName = MvxProfiler.setGlobalProfile(set != 0, bits, dump);
        for (i = 0; i < count; i++) {
          if (tl[i] instanceof MvxJob) {
            ((MvxJob) tl[i]).setProfiler((set != 0) ? new MvxProfiler(bits) : null, false);
          }
        }
        sockClient.writeUTF(pName);
        sockClient.flush();
        return;
      }

      for (i = 0; i < count; i++) {
        if (tl[i] == null || MvxThread.getThreadId(tl[i]) != id) continue; // This is the wrong thread

        if (tl[i] instanceof MvxJob) {
          mj = (MvxJob) tl[i];

          if (set != 0) {
            mj.setProfiler(new MvxProfiler(bits), false);
          } else {
            pName = mj.setProfiler(null, dump);
          }
          sockClient.writeUTF(pName);
          sockClient.flush();
          return;
        }
      }
      // The thread/stack was not found, so empty string
      sockClient.writeUTF("");
      sockClient.flush();
    } catch (IOException ex) {
    }

  }

  /**
   * Each RAM table info follows a 1 and is written by the info itself; 2 ends the list.
   */
  void doListRamDbs(MvxSocket sockClient) throws IOException {
    ArrayList ramDbInfos = RamDbTable.getRamTableInfos();

    for (int i = 0; i < ramDbInfos.size(); i++) {
      RamDbTable.RamTableInfo ri = (RamDbTable.RamTableInfo) ramDbInfos.get(i);
      sockClient.writeInt(1);
      ri.write(sockClient);
    }
    sockClient.writeInt(2);
    sockClient.flush();
  }

  /**
   * Reads job id, table, LF and a from/to range, then sends each record as 1 followed by its
   * string array, ending with 2.
   */
  void doListRamDbRecs(MvxSocket sockClient) throws IOException {
    int jobId = sockClient.readInt();
    String table = sockClient.readString();
    String LF = sockClient.readString();
    int from = sockClient.readInt();
    int to = sockClient.readInt();

    String[][] recs = RamDbTable.getRamTableRecs(jobId, table, LF, from, to);

    for (int i = 0; i < recs.length; i++) {
      String[] rec = recs[i];
      sockClient.writeInt(1);
      sockClient.writeStringArray(rec);
    }
    sockClient.writeInt(2);
    sockClient.flush();
  }

  /**
   * Replies 0 if any MvxJob has a debugger attached, otherwise 1.
   */
  void doFindTraceDebuggers(MvxSocket sockClient) throws IOException {
    MvxJob mj;
    int count = Thread.activeCount();
    Thread[] tl = new Thread[count];
    Thread.enumerate(tl);

    for (int i = 0; i < count; i++) {
      if (tl[i] == null || !(tl[i] instanceof MvxJob)) continue; // This is the wrong thread

      mj = (MvxJob) tl[i];
      if (mj.getMvxDebugger() != null) {
        sockClient.writeInt(0);
        sockClient.flush();
        return;
      }
    }
    sockClient.writeInt(1);
    sockClient.flush();
  }

  /**
   * Serves GETPROFDATA (writeData true) and IS_PROFILING (writeData false, which also reads a
   * recursive flag). Replies 0 when a profiler is found, followed by its data for GETPROFDATA; 2
   * when the target is not profiling; 1 when the thread is not found. Id 0 asks about global
   * profiling.
   */
  void doGetProfData(MvxSocket sockClient, boolean writeData) {
    int i;
    MvxJob mj;
    int count;
    Thread[] tl;
    MvxProfiler prof;
    int id;
    boolean recursive = false;

    try {
      id = sockClient.readInt();

      if (!writeData) recursive = sockClient.readInt() == 1;

      if (id == 0) { // It's global time !
        if (MvxProfiler.getGlobalProfile()) {
          sockClient.writeInt(0);
          if (writeData) {
            MvxProfiler.writeGlobalProfileData(sockClient);
            return;
          } else {
            sockClient.flush();
            return;
          }
        } else if (recursive == false) {
          sockClient.writeInt(2);
          sockClient.flush();
          return;
        }
      }

      count = Thread.activeCount();
      tl = new Thread[count];
      Thread.enumerate(tl);

      for (i = 0; i < count; i++) {
        // Recursive mode ignores the id, so the first MvxJob with a profiler answers 0; for
        // example IS_PROFILING with id 0, recursive 1 and one job profiling replies 0.
        if (tl[i] == null || ((MvxThread.getThreadId(tl[i]) != id) && (recursive == false))) continue; // This is the wrong thread

        if (tl[i] instanceof MvxJob) {
          mj = (MvxJob) tl[i];
          prof = mj.getProfiler();
          if (prof != null) {
            sockClient.writeInt(0);
            if (writeData) {
              prof.writeProfileData(sockClient);
              return;
            } else {
              sockClient.flush();
              return;
            }
          } else if (recursive == false) {
            sockClient.writeInt(2);
            sockClient.flush();
            return;
          }
        }
      }
      // The thread/stack was not found
      sockClient.writeInt(recursive ? 2 : 1);
      sockClient.flush();
    } catch (IOException ex) {
    }

  }

  void doSuspend(MvxSocket sock) {
    System.out.println("***********************Here the new DBResourcePool will be suspended");
    try {
      sock.writeInt(0);
      sock.flush();
    } catch (IOException ex) {
      KQLOG.WX(ex);
    }
    // Status 1 makes doReserveJob refuse every reservation until RESUME sets 0 again.
    setStatus(1);
  }

  void doResume(MvxSocket sock) {
    System.out.println("********************Here the new DBResourcePool will be resumed");
    try {
      sock.writeInt(0);
      sock.flush();
    } catch (IOException ex) { KQLOG.WX(ex); }
    setStatus(0);
  }

  /**
   * Refreshes the time LifeCheck compares with p_maxLost; without a REMEMBER for p_maxLost
   * minutes, LifeCheck sets status 5, which leads to shutdown.
   */
  void doRemember(MvxSocket sock) {
    rememberTime = System.currentTimeMillis();

    try {
      sock.writeInt(0);
      sock.flush();
    } catch (IOException ex) { KQLOG.WX(ex); }
  }

  /**
   * Look for a job with this thread id
   */
  private MvxJob findJob(int id) {
    int count = Thread.activeCount();
    Thread[] tl = new Thread[count];
    Thread.enumerate(tl);

    for (int i = 0; i < count; i++) {
      if (MvxThread.getThreadId(tl[i]) != id) continue;

      if (tl[i] instanceof MvxJob) {
        return (MvxJob) tl[i];
      }
    }

    return null;
  }

  /**
   * Execute a new debugger command
   */
  void doDebugCmd(MvxSocket sockClient) {
    try {
      MvxJob mj = findJob(sockClient.readInt());
      if (mj != null) {
        mj.debugCmd(sockClient);
        return;
      }
      int cmd = sockClient.readInt(); // the job has ended: no debugger, no lists
      if (cmd == MvxDebugger.ADDWATCH || cmd == MvxDebugger.SETBREAK || cmd == MvxDebugger.REMOVE_BREAK || cmd == MvxDebugger.REMOVE_WATCH)
        sockClient.readString();
      sockClient.writeInt(cmd == MvxDebugger.GETWATCVARS || cmd == MvxDebugger.GETBREAKS || cmd == MvxDebugger.GETWATCHES ? 2 : 1);
      sockClient.flush();
    } catch (IOException ex) {
    }
  }

  /**
   * Replies 0 while a job with the id is running, otherwise 1.
   */
  void doIsJobActive(MvxSocket sockClient) {
    try {
      MvxJob mj = findJob(sockClient.readInt());
      if (mj != null) {
        sockClient.writeInt(0);
        sockClient.flush();
        return;
      }
      sockClient.writeInt(1);
      sockClient.flush();
    } catch (IOException ex) {
    }
  }

  /**
   * The job reads its own arguments and writes its reply; 1 is sent when no job has the id.
   */
  void doFineTraceCmd(MvxSocket sockClient) {
    try {
      MvxJob mj = findJob(sockClient.readInt());
      if (mj != null) {
        mj.fineTraceCmd(sockClient);
        return;
      }
      sockClient.writeInt(1);
      sockClient.flush();
    } catch (IOException ex) {
    }
  }

  /**
   * Same pattern as doFineTraceCmd: the job handles the request, or 1 is sent when it has ended.
   */
  void doConceptLogCmd(MvxSocket sockClient) {
    try {
      MvxJob mj = findJob(sockClient.readInt());
      if (mj != null) {
        mj.conceptLogCmd(sockClient);
        return;
      }
      sockClient.writeInt(1);
      sockClient.flush();
    } catch (IOException ex) {
    }
  }

  void doStartDynaTrace(MvxSocket sockClient) {
    try {
      MvxJob mj = findJob(sockClient.readInt());
      if (mj != null) {
        // dynaTracer reads the trace request and replies itself.
        dynaTracer.startJobTrace(sockClient, mj);
        return;
      }
      sockClient.readString(); // the job has ended: the trace asked (status, match, variables) is read, not started
      sockClient.readBoolean();
      sockClient.readString();
      sockClient.readBoolean();
      sockClient.readString();
      sockClient.readString();
      sockClient.writeInt(1);
      sockClient.flush();
    } catch (IOException ex) {
    }
  }

  /**
   * Replies 1 when the job has ended; otherwise dynaTracer stops the job's trace and replies.
   */
  void doStopDynaTrace(MvxSocket sockClient) {
    try {
      MvxJob mj = findJob(sockClient.readInt());
      if (mj != null) {
        dynaTracer.stopJobTrace(sockClient, mj);
        return;
      }
      sockClient.writeInt(1);
      sockClient.flush();
    } catch (IOException ex) {
    }
  }

  void prepareShutdown() {
  }

  void finishShutdown() {
  }

  /**
   * Serves one accepted client; each handler reads its own arguments from sockClient and writes
   * its reply, so a handler must read exactly what the client sent or the next command code is
   * read out of place.
   */
  private class SubsConnection extends SvcConnection {

    SubsConnection(MvxSocket sockClient) {
      super(sockClient);
      setName("SubsConnection:" + port);
      // getHostName can do a reverse name lookup for the client address.
      setProperty("Client Address", sockClient.getInetAddress().getHostName());
    }

    /**
     * Kept only to name the previous command when an invalid one is logged.
     */
    private int lastCMD = -1;

    /**
     * Returns true to keep connection open
     */
    @Override
    public boolean doCommand(int cmd) throws IOException {
      switch (cmd) {
      case MECMD:
        doMvxCmd(sockClient);
        break;

      case GETTHREAD:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":GETTHREAD");
        doGetThread(sockClient);
        break;

      case SET_SUBSKEY: // Sets the subs key that is used to identify this module
        // No reply is written; the new key shows up in getVMName and the next notifyServer.
        String subsKey = sockClient.readUTF();
        setSubsKey(subsKey);
        break;

      case STARTJOB:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":STARTJOB");
        doStartJob(sockClient, false);

        break;

      case STARTJOBEXT:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":STARTJOB");
        doStartJob(sockClient, true);

        break;

      case LISTVARS:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":LISTVARS");
        doListVars(sockClient);
        break;

      case LISTSUBVARS:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":LISTSUBVARS");
        doListSubVars(sockClient);
        break;

      case REGSCRIPT:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":REGSCRIPT");
        doRegScript(sockClient);
        break;

      case DBMETA:
        DBInfoProxy.processCommand(sockClient);
        break;

      case GETJOBCOUNT:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":GETJOBCOUNT");
        doGetJobCount((MvxSocket) sockClient);
        break;

      case RESERVEJOB:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":RESERVEJOB");
        doReserveJob((MvxSocket) sockClient);
        break;

      case GETPROFDATA:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":GETPROFDATA");
        doGetProfData((MvxSocket) sockClient, true);
        break;

      case IS_PROFILING:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":IS_PROFILING");
        doGetProfData((MvxSocket) sockClient, false);
        break;

      case SETPROF:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":SETPROF");
        doSetProf((MvxSocket) sockClient);
        break;

      case DEBUGCMD:
        doDebugCmd(sockClient);
        break;

      case IS_JOB_ACTIVE:
        doIsJobActive(sockClient);
        break;

      case FINETRACE_CMD:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxSubs:" + "FINETRACE_CMD");
        doFineTraceCmd(sockClient);
        break;

      case CONCPEPT_LOG_CMD:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxSubs:" + "CONCEPTLOG_CMD");
        doConceptLogCmd(sockClient);
        break;

      case START_DYNATRACE:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxSubs:" + "START_DYNATRACE");
        doStartDynaTrace(sockClient);
        break;

      case STOP_DYNATRACE:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, "MvxSubs:" + "STOP_DYNATRACE");
        doStopDynaTrace(sockClient);
        break;

      case IS_TRACE_DEBUGGING:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":IS_TRACE_DEBUGGING");
        doFindTraceDebuggers(sockClient);
        break;

      case LISTRAMDBS:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":LISTRAMDBS");
        doListRamDbs(sockClient);
        break;

      case LISTRAMDBRECS:
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":LISTRAMDBRECS");
        doListRamDbRecs(sockClient);
        break;

      case GETPROGSTACK:
        doGetProgStack(sockClient);
        break;

      case GETSTATUSSTACK:
        doGetStatusStack(sockClient);
        break;

      case 79: // REMEMBER
        if (KQLOG.debF) {
          if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":REMEMBER");
        }
        doRemember(sockClient);
        break;

      case 82: // FINDJOBLIST
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":FINDJOBLIST");
        doFindJobList(sockClient);
        break;

      case 84: // RESUME
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":RESUME");
        doResume(sockClient);
        break;

      case 85: // SUSPEND
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":SUSPEND");
        doSuspend(sockClient);
        break;

      case 86: // REMOVEDEF
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":REMOVEDEF");
        doRemoveDef(sockClient);
        break;

      case 87: // FINDJOB
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":FINDJOB");
        doFindJob(sockClient);
        break;

      case 91: // CACHE_CHANGED
        if ((KQLOG.comF & 2) != 0) KQLOG.C(2, getServiceName() + ":CACHE_CHANGED");
        doClearCache(sockClient);
        break;

      case GETSUBSKEY:
        sockClient.writeUTF(MvxSubs.this.key);
        sockClient.flush();
        break;

      // An unknown code is only logged; its arguments, if any, are not read and the connection
      // stays open.
      default:
        KQLOG.E(getServiceName() + ":invalid request " + cmd + " Last request was " + lastCMD);
      }

      lastCMD = cmd;

      return true;
    }

  }

  /**
   * At most one ShutdownThread runs; it is cleared when the thread cancels or finishes so a later
   * request can start another.
   */
  private ShutdownThread threadShutdown = null;

  private class ShutdownThread extends MvxThread {
    int delay;

    ShutdownThread(int delay) {
      this.delay = delay;
      setName("ShutdownThread");
    }

    @Override
    public void runThread() {
      // Counts down the delay, then stops this worker's threads, tells MvxServer, and exits the
      // JVM if this is the only VM in it.
      Thread[] tl;
      int i;
      int count;

      // Wait the number of seconds. If the shutdown condition turns false during
      // that time, then cancel the shutdown
      for (i = 0; i < delay; i++) {
        // A delay of 0 skips the wait; otherwise a cancel seen during any one-second step ends the
        // thread without shutting down.
        sleepSeconds(1);

        if (MvxSubs.this.getShutdown() == false) {
          threadShutdown = null;
          return;
        }
      }

      // If we arrive here with shutdown, then start shutdown
      if (MvxSubs.this.getShutdown()) {
        prepareShutdown();

        MvxSubs.this.setCondemned(true);

        KQLOG.I(getServiceName() + ": shutdown starting...");

        // Send shutdown condition to all threads
        // The result should be that they will finish
        count = tgSubs.activeCount();
        tl = new Thread[count];
        tgSubs.enumerate(tl);
        for (i = 0; i < count; i++) {
          // Every other thread of the group, connections and daemons included, is killed with the
          // grace period; the thread itself is skipped so it can finish the sequence.
          if (tl[i] != null && tl[i] != this) {
            KQLOG.I(getServiceName() + ": stopping thread " + tl[i].getName());
            ThreadKiller.kill(tl[i], SysParms.getGRACE(), true);
          }
        }

        if (MvxProfiler.getGlobalProfile()) {
          MvxProfiler.dumpGlobalProfile();
        }
        if (DALProperties.getDALStatistics() > 0) {
          DALStat.printStats(port + "");
        }

        threadShutdown = null;

        MvxSocket sock;
        try {
          sock = new MvxSocket(1, "127.0.0.1", serverPort);

          // Sends 81 with the loopback address and this port so MvxServer can drop this worker,
          // waits for one int, then ends the session with 98.
          sock.writeInt(81);
          sock.writeUTF("127.0.0.1");
          sock.writeInt(port);
          sock.flush();

          sock.readInt();
          sock.writeInt(98);
          sock.flush();
          sock.close();
        } catch (IOException ex) {
          KQLOG.EX(ex);
        }

        finishShutdown();

        // Wait until there is no non-daemon thread running
        // If we wait too long we exit without REALLY shutting down.
        i = SysParms.getGRACE() * 2; // The message per client in subs can be deadlocked ... So we take twice the time of SYSPARM GRACE
        // Exiting the JVM happens only when this is the last VM; otherwise other VMs in the JVM
        // keep running and this one just logs its end.
        if (GenericVM.getVMCount() == 1) {
          KQLOG.I(getServiceName() + ":Waiting to exit.");

          // With a grace of 30 seconds, i starts at 60 and the pre-decrement allows 59 one-second
          // checks before giving up and exiting anyway.
          while (--i > 0) {
            sleepSeconds(1);

            // The array keeps the size counted before the threads were killed, which is enough
            // since no new threads are expected in the group by now.
            tl = new Thread[count];
            tgSubs.enumerate(tl);
            int tcount = 0;
            for (int j = 0; j < tl.length; j++) {
              if (tl[j] == null || tl[j].isDaemon()) continue;

              // Its own thread and ThreadKiller helpers do not hold up the exit.
              if ((tl[j] == this) || (tl[j] instanceof ThreadKiller)) continue;

              tcount++;
              if (i % 10 == 0) KQLOG.D("Nondaemon still active " + tl[j].getName());
            }

            if (tcount == 0) break;
          }

          AGenericVM.clearPool();
          KQLOG.I(getServiceName() + ":Exit");
          System.exit(0);
        } else {
          KQLOG.I(getServiceName() + ":Shutdown finished (" + GenericVM.getVMCount() + ")");
        }
      } else {
        threadShutdown = null;
      }
    }
  }

  /**
   * Binds and closes the main port with certificates, then port + p_usrPort without; tport names
   * whichever bind failed in the error. setDone is always called, even after a failure.
   */
  public static void checkParameters(MvxStarter.CheckToken ct, int port) {
    MvxServerSocket sock;
    int tport;

    tport = 0;
    try {
      tport = port;
      sock = new MvxServerSocket(1, certsLookup, port, 100);
      sock.close();

      tport = port + p_usrPort;
      sock = new MvxServerSocket(1, tport, 100);
      sock.close();
    } catch (IOException ex) {
      ct.errorLog(MvxSubs.class.getName() + " Unable to allocate port " + tport + ": " + ex);
    } finally {
      ct.setDone();
    }

  }

  /**
   * Returns at once; the check runs on a separate thread and signals completion through
   * ct.setDone.
   */
  public static void checkParameters(final MvxStarter.CheckToken ct) {
    (new Thread() {

      @Override
      public void run() {
        check(ct);
      }
    }).start();
  }

  /**
   * Checks in a background thread that the ports of all worker managers
   * can be allocated
   * @param ct
   */
  private static void check(MvxStarter.CheckToken ct) {
    MvxServerSocket[] socks;
    int i, port, max;

    port = 0;
    max = p_maxSubs;
    if (max == 0) max = 100; // IM something > 0

    // Sockets are held open until every pair is bound, so a port taken within the range itself is
    // also detected.
    socks = new MvxServerSocket[max * 2];
    try {
      for (i = 0; i < max; i++) {
        port = argPort + i;
        socks[i * 2] = new MvxServerSocket(1, port, 100);
        port = argPort + i + p_usrPort;
        socks[i * 2 + 1] = new MvxServerSocket(1, port, 100);
      }
      for (i = 0; i < max * 2; i++) {
        socks[i].close();
      }
    } catch (IOException ex) {
      ct.errorLog(MvxSubs.class.getName() + " Failed to allocate port " + port + ": " + ex);
    }

    ct.setDone();
  }

  /**
   * Returns an empty string when the local host cannot be resolved, which makes the VM name start
   * with "Subs@:".
   */
  @Override
  public String getAddr() {
    String localhost = "";

    try {
      localhost = InetAddress.getLocalHost().getHostAddress();
    } catch (Exception ex) {
      KQLOG.E("MvxServer: Could not get localhost address");
      ex.printStackTrace();
    }

    return localhost;
  }

  @Override
  public int getPort() {
    return port;
  }

  /**
   * @return true if there is a job status that makes the MvxSubs wm
   *         not idle; the only status indicating the opposite should be
   *         READ_DSP
   */
  private boolean isActive() {
    int count = tgSubs.activeCount();
    Thread[] tl = new Thread[count];
    tgSubs.enumerate(tl);
    int i;
    boolean active = false;

    try {
      for (i = 0; i < count; i++) {
        if (tl[i] != null && tl[i] instanceof MvxJob && tl[i].isAlive()) {
          MvxJob mj = ((MvxJob)tl[i]);
          if (mj.getStatus().indexOf("READ_DSP") == -1) {
            active = true;
            break;
          }
        }
      }
    } catch(Exception ex) {
    }

    return active;
  }

  /**
   * Daemon thread that checks the limits every ten seconds and ends with a break once it has
   * started a shutdown.
   */
  private class LifeCheck extends MvxThread {
    LifeCheck() {
      setName("Subs.LifeCheck:" + port);
      setDaemon(true);
    }

    @Override
    public void runThread() {
      long time, staleTime = 0;

      // Idle minutes are counted from the start of this thread, not from the first reservation.
      idleTime = System.currentTimeMillis();

      while (isCondemned() == false) {
        sleepSeconds(10);
        time = System.currentTimeMillis();

        // IM set STATUS if shutdown is pending
        if (getVMStatus() == 3 && staleTime == 0) staleTime = time;

        // In status 0 or 7 the lifetime limit is checked first: with p_maxLife 480 and a start
        // eight hours ago, 480 <= 480 sets status 3. The continue defers the shutdown decision to
        // the next round.
        if (getVMStatus() == 0 || getVMStatus() == 7) {
          if (p_maxLife > 0 && p_maxLife <= ((time - MvxSubs.this.startTime) / (60 * 1000))) {
            KQLOG.L("MvxSubs exceeded maximum lifetime " + p_maxLife);
            setVMStatus(3);
            staleTime = time;

            continue;
          }

          // Any running job or session restarts the idle clock, so p_maxIdle measures time with
          // neither.
          if (getActiveJobCount(false) != 0 || getActiveSessionCount() != 0) {
            idleTime = System.currentTimeMillis();
          }

          if (p_maxIdle > 0 && p_maxIdle <= ((time - idleTime) / (60 * 1000))) {
            KQLOG.L("MvxSubs exceeded maximum idletime " + p_maxIdle);
            setVMStatus(4);
            staleTime = time;

            continue;
          }
        } else if (getVMStatus() == 4 && (getActiveJobCount(false) != 0 || getActiveSessionCount() != 0)) {
          setVMStatus(0);

          continue;
        }

        // IM Prepare shutdown by synchronizing jobs
        synchronized (jobSync) {
          if (getVMStatus() == 3 || getVMStatus() == 4) {
            KQLOG.C(2, "Pre-shutdown A:" + getActiveJobCount(false) + " AS:" + getActiveSessionCount() + " RJ:" + preJobCount);
          }

          boolean doShutdown = false;
          // Statuses 3, 9 and 4 shut down once no job, session or reservation remains. Status 5
          // shuts down unconditionally, status 3 also once no job is active and it has lasted over
          // an hour, and status 9 once isActive reports only READ_DSP or no jobs.
          if ((getVMStatus() == 3 || getVMStatus() == 9 || getVMStatus() == 4) && (getActiveJobCount(false) == 0 && getActiveSessionCount() == 0 && getReservedJobCount() == 0)) {
            doShutdown = true;
          } else {
            if (getVMStatus() == 5) {
              doShutdown = true;
            } else if (getVMStatus() == 3) {
              if (getActiveJobCount(false) == 0 && (time - staleTime) > 1 * 60 * 60 * 1000) doShutdown = true;

            } else if (getVMStatus() == 9) {
              // Check out if in the meantime real userjobs have been started
              if (!isActive()) doShutdown = true;
            }
          }

          if (doShutdown == false) {
            if (getVMStatus() == 3 || getVMStatus() == 4) {
              // A status 3 or 4 that has not led to shutdown within twelve hours turns into 9,
              // which then waits only for jobs outside READ_DSP.
              if ((time - staleTime) > 12 * 60 * 60 * 1000) {
                setVMStatus(9);
              }
            }
          } else {
            // Status 2 stops the lost check below; an already running ShutdownThread is reused.
            setVMStatus(2);
            setShutdown(true);

            if (threadShutdown == null) {
              int delay = SysParms.getGRACE();

              KQLOG.L("MvxSubs:Shutdown starting in " + delay + " seconds.");
              threadShutdown = new ShutdownThread(delay);
              threadShutdown.start();
            }

            break;
          }
        }

        // Minutes since the last REMEMBER; status 5 here makes the next round shut down regardless
        // of running jobs.
        if (getVMStatus() != 2 && p_maxLost > 0 && p_maxLost <= ((time - rememberTime) / (60 * 1000))) {
          KQLOG.L("MvxSubs has been lost for " + ((time - rememberTime) / (60 * 1000)) + " minutes");
          setVMStatus(5);
        }
      }
    }
  }

  private class ServerCast extends MvxThread {
    MulticastSocket sock;

    ServerCast() {
      setName("Subs.ServerCast:" + port);
      setDaemon(true);
    }

    @Override
    public void runThread() {
      try {
        InetAddress group = InetAddress.getByName("224.0.0.1");
        byte buf[];
        DatagramPacket recv;

        sock = new MulticastSocket(serverPort);
        sock.joinGroup(group);

        // One 1000-byte buffer is reused for every datagram and only its first byte is examined.
        buf = new byte[1000];
        recv = new DatagramPacket(buf, buf.length);
        while (isCondemned() == false) {
          sock.receive(recv);
          KQLOG.L("Received server datagram " + buf[0]);
          if (buf[0] != 94 || getShutdown() == true) continue;

          KQLOG.L("Notify server, status" + getVMStatus());
          notifyServer();
        }
        sock.leaveGroup(group);
        sock.close();
      } catch (Exception ex) {
        if (isKilled() == false) KQLOG.E(getServiceName() + ".ServerCast.runThread() :" + ex);
      }
    }

    @Override
    public void finalCleanup() {
      // Closing the multicast socket makes a blocked receive fail, which ends the loop.
      sock.close();
    }
  }

  /**
   * Read from the directory; decides the pooled mode of a PGC started in user-port mode.
   */
  private static boolean pooledMI = true;

  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/64 $";

  static {
    // Runs once when the class is initialised, so construct and checkParameters already see the
    // directory values.
    initParameters();
  }

  /**
   * Each directory getter is given the default to use when no value is set; a null allowed list is
   * only logged, and serverLoop then accepts every address.
   */
  private static void initParameters() {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

    argPort = mdir.getSubsBaseport(DEFAULT_PORT); // default: DEFAULT_PORT
    p_usrPort = mdir.getSubsUserPort(DEFAULT_USRPORT); // default: DEFAULT_USRPORT
    serverPort = MvxServer.getLocalPort(mdir);
    p_maxJobs = mdir.getSubsMaxJobs(0); // default: 0
    p_maxSubs = mdir.getServerMaxsubs(0); // default: 0
    p_maxLife = mdir.getSubsMaxlife(0); // default: 0
    p_maxIdle = mdir.getSubsMaxidle(0); // default: 0
    p_maxLost = mdir.getSubsMaxlost(0); // default: 0
    p_allowed = mdir.getAllowedWMList();
    if (p_allowed == null) {
      KQLOG.E("No WM address list found, Movex runs in unsecured mode.");
    }

    certsLookup = mdir.getCertificatesInternal();
    pooledMI = mdir.getPooledMI();
  }

}
