/*
 * Runs a lock and transaction manager that clients drive over sockets: each session sends a
 * transaction id and a command, and the server begins, restarts, renews or ends transactions and
 * grants byte-key locks per table, queueing waiters and waking them on release. Lock state is kept
 * in two shared maps, table name to TableLock and transaction id to Transaction, guarded by the
 * maps' monitors and by each TableLock's own monitor. A heartbeat thread, and each lock request
 * that has to wait, search the wait-for graph for cycles and abort one chosen victim. When the
 * port is already taken, a new instance takes over from the running one: the running one drains
 * its clients and hands over its whole serialized state. The server also relays cache entries
 * between peers and answers status, pause and lock-listing queries from admin connections.
 */
package mvx.db.common;

import com.lawson.m3.systools.SysInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import mvx.os.IMDS;
import mvx.os.IMvxSocket;
import mvx.os.MDS;
import mvx.os.MUX;
import mvx.os.MuxSocket;
import mvx.os.MvxJob;
import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.PerfMon;
import mvx.util.KQLOG;

/**
 * Transaction handling server.
 */
@SuppressWarnings("unchecked")
public class TransactionServer extends GenericVM 
{
  /**
   * When false, any TRANSFER_CONNECTION request is answered with STATUS_IDLE, and the requesting
   * instance exits instead of taking over.
   */
  public static boolean allowServerTransfer = true;
  
  /**
   * Server states: reported by VM_GET_STATUS and VM_GET_CONNECTIONS, and sent by transfer as
   * refusal replies, which the requesting instance maps to distinct log messages before exiting.
   */
  public static final int STATUS_UP = 0; 
  public static final int STATUS_DOWN = 1;
  public static final int STATUS_PAUSED = 2;
  public static final int STATUS_RESTARTING = 3;
  public static final int STATUS_IDLE = 4;
  
  /**
   * First int each accepted socket sends: runThread routes CLIENT_CONNECTION to a
   * ServerConnection, TRANSFER_CONNECTION to transfer, and any other value, together with the
   * socket, to a VMProxyConnection. The old server also echoes TRANSFER_CONNECTION to accept a
   * takeover.
   */
  public static final int CLIENT_CONNECTION   = 42424242;
  public static final int TRANSFER_CONNECTION = 69696969;
  /**
   * Admin commands answered by VMProxyConnection.doCommand.
   */
  public static final int VM_GET_STATUS = 4242;
  public static final int VM_GET_CONNECTIONS = 4243;
  public static final int VM_PAUSE = 4244;
  public static final int VM_RESUME = 4245;
  public static final int VM_GET_STATS = 4246;
  public static final int VM_GET_LOCKED_TABLES = 4247;
  public static final int VM_GET_TABLE_LOCKS = 4248;
    
  public static final int DEFAULT_PORT = 4269;
  
  /**
   * Per-command results written back to clients. STATUS_RECONNECT has the same value as
   * Transaction.RECONNECT, which lets transfer pass it straight to Transaction.notify and lets
   * lock() return it unchanged.
   */
  public static final int STATUS_OK = 0;
  public static final int STATUS_ERROR = 1;
  public static final int STATUS_TIMEOUT = 2;
  public static final int STATUS_DEADLOCK = 3;
  public static final int STATUS_RECONNECT = 4;
  public static final int STATUS_DISCONNECTED = 5;
  public static final int STATUS_USER_ABORT = 6;
  
  /**
   * This is the flag used to determine transaction priorities.
   * Higher priority transactions will win a deadlock encounter.
   */
  public static final int PRIO_HIGH = 0;
  /**
   * A lower value means a higher priority; beginTransaction rejects values outside
   * PRIO_HIGH..PRIO_LOW, and deadlockCheck picks the numerically larger value as its victim.
   */
  public static final int PRIO_MEDIUM = 1;
  public static final int PRIO_LOW = 2;
  
  /**
   * Lock request kinds; each value indexes its tag in types for LOCK log lines, so the two lists
   * must stay aligned, with TYPE_UNKNOWN (10) mapping to "?".
   */
  public static final int  TYPE_TRY = 0;
  public static final int  TYPE_EXTERNAL = 1;
  public static final int  TYPE_WRITE = 2;
  public static final int  TYPE_DELET = 3;
  public static final int  TYPE_UPDAT = 4;
  public static final int  TYPE_CHAIN = 5;
  public static final int  TYPE_READ = 6;
  public static final int  TYPE_READE = 7;
  public static final int  TYPE_READP = 8;
  public static final int  TYPE_REDPE = 9;
  public static final int  TYPE_UNKNOWN = 10;
  
  public static final String[] types = { "T", "E", "W", "D", "U", "C", "R", "RE", "RP", "RPE", "?" };
  
  /**
   * Opcodes a ServerConnection reads after each transaction id; the connection acknowledges with
   * 0, reads the command's arguments, runs it and replies with a status int.
   */
  static final int CMD_TRY_LOCK = 4200;
  static final int CMD_LOCK = 4201;
  static final int CMD_UNLOCK = 4202;
  static final int CMD_BEGIN = 4203;
  static final int CMD_RESTART = 4204;
  static final int CMD_RENEW = 4205;
  static final int CMD_END = 4206;
  static final int CMD_END_SESSION = 4207;
  static final int CMD_BACKLOG = 4208;
  static final int CMD_DUMPSTATE = 4209;
  static final int CMD_CACHE_SEND=4210;
  static final int CMD_CACHE_RECV=4211;
  static final int CMD_CHKPT_ADD = 4212;
  static final int CMD_CHKPT_RESTORE = 4213;
  static final int CMD_CACHE_CLOSE = 4214;
  
  
  /**
   * One CacheSender per connected cache subscriber; cacheRecv copies each received entry into the
   * other subscribers' queues while holding this list's monitor, and cacheSend adds or removes
   * itself under the same monitor.
   */
  private ArrayList cacheSenderList = new ArrayList();

  public static boolean mux = false;
  private static int serverPort;
  /**
   * Seconds a lock request waits before timing out; init raises values below 5 to 5 and derives
   * heartbeatDelay from it.
   */
  private static int timeoutSeconds = 120;
  /**
   * When true, lock, wait, unlock and checkpoint events are appended to each Transaction's
   * backlog, which CMD_BACKLOG, CMD_DUMPSTATE and deadlock reports read.
   */
  private static boolean backlog = true;
  private static int heartbeatDelay = 30; /* seconds */
  /**
   * When true, lock() runs a deadlock search right before each wait instead of relying on the
   * heartbeat alone.
   */
  private static boolean instantDeadlockChecks = true;
  /**
   * True when the SysInfo library is loaded; timings then come from SysInfo.getTimeMicros, and
   * every stored duration is divided by 1000 so that Stats and PerfMon get the same scale as with
   * System.currentTimeMillis.
   */
  private static boolean sys = SysInfo.isLibraryLoaded();
  
  /**
   * Next transaction sequence number, shown in hex in transaction names; it is part of the state
   * handed over by transfer.
   */
  private int tc = 1;

  /* Transaction server hibernation */
  private long[] hib = new long[] { 0 };
  
  /* Transaction statistics processing */
  private HashMap statsmap = new HashMap();
  private static boolean stats = false;
  private long stats_start = System.currentTimeMillis();
  private static int deadlockHeartbeats = 0;
  private volatile static int deadlockChecks = 0;
  private volatile static int deadlockCheckTime = 0;

  /* Disconnect idle active transactions */
  private static int maxIdleTime = 0;
  
  /**
   * Certificate set passed to every MvxServerSocket this server opens.
   */
  private static Set certsLookup = null;
  
  private static final String p_port[] = { "transaction", "server", "port" };
  private static final String p_mux[] = { "transaction", "server", "mux" };
  private static final String p_timeout[] = { "transaction", "server", "timeout" };
  private static final String p_stats[] = { "transaction", "server", "statistics" };
  private static final String p_idle[] = { "transaction", "connection", "maxIdleTime" };
  
  /**
   * Cached host address; it stays null after a lookup failure, so the next getAddr call tries
   * again.
   */
  private String localhost = null;
  
  @Override
  public int getVMType()
  {
    return 3;
  }
  
  @Override
  public String getVMName()
  {
    return vmName;
  }

  /**
   * Class setup: init loads the parameters before any instance exists, so the constructor's vmName
   * already carries the configured port; three PerfMon counters then expose the deadlock figures.
   */
  static 
  {
    init();
    PerfMon.registerCounter("Deadlock Checks", new PerfMon.ICounter()
    {
      public long getValue()
      {
        return deadlockChecks;
      }
    });
    PerfMon.registerCounter("Deadlock Check Avg Time", new PerfMon.ICounter()
    {
      public long getValue()
      {
        // Average check time; the zero test keeps the counter readable before the first check.
        return deadlockChecks == 0 ? 0 : deadlockCheckTime / deadlockChecks;
      }
    });
    PerfMon.registerCounter("Deadlock Heartbeats", new PerfMon.ICounter()
    {
      public long getValue()
      {
        return deadlockHeartbeats;
      }
    });
  }
  
  public TransactionServer()
  {
		super(threadGroup, "TransactionServer");
		// vmName is fixed here, so a later getAddr retry after a failed lookup does not change it.
		vmName = "TransactionServer@" + getAddr() + ":" + getPort();
  }
  
  /**
   * Reads the timeout, port, mux, statistics and idle settings and the certificates.
   * heartbeatDelay is a quarter of the timeout, clamped to 10..120 seconds: the default 120 gives
   * 30, a timeout of 20 gives 5, which becomes 10, and 1000 gives 250, which becomes 120. The idle
   * setting is given in seconds and stored in milliseconds.
   */
  private static void init()
  {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    
    timeoutSeconds = mdir.getParameterInt("Transaction", p_timeout, 120);
    if (timeoutSeconds < 5) {
      timeoutSeconds = 5;
    }
    
    heartbeatDelay = timeoutSeconds / 4;
    if (heartbeatDelay < 10) {
      heartbeatDelay = 10;
    }
    if (heartbeatDelay > 120) {
      heartbeatDelay = 120;
    }
    
    serverPort = mdir.getParameterInt("Transaction", p_port, DEFAULT_PORT);
    mux = mdir.getParameterInt("Transaction", p_mux, 0) != 0;
    stats = mdir.getParameterInt("Transaction", p_stats, 0) != 0;
    maxIdleTime = mdir.getParameterInt("Transaction", p_idle, 0) * 1000;
    
    certsLookup = mdir.getCertificatesInternal();
  }
  
  /**
   * Creates the MUX instance from the VM id that MDS returns for serverPort + 1.
   */
  public void createMux() 
  {
    MUX.createInstance(MDS.getVMId(serverPort + 1));
    if(KQLOG.debF) {
      KQLOG.D("MUX:" + MUX.getInstance().getVMId());
    }
  }
  
  public String getAddr()
  {
    if (localhost == null) {
      try {
        localhost = InetAddress.getLocalHost().getHostAddress();
      }
      catch (Exception ex) {
        KQLOG.E("MvxServer: Could not get localhost address");
        ex.printStackTrace();
      }
    }
    return localhost;
  }
  
  public int getPort()
  {
    return serverPort;
  }
  
  /**
   * Pauses (cmd < 0) or resumes (cmd > 0) the server; cmd 0 only returns 0. Pausing keeps the
   * first pause time if already paused, and returns the elapsed whole seconds plus one in the
   * upper bits and the number of open transactions, capped at 255, in the low byte: paused 4.5 s
   * with 3 open gives (4 + 1) << 8 | 3 = 1283. Resuming clears the time and wakes every thread
   * parked in hib_check.
   */
  public int hibernate(int cmd)
  {
    synchronized (hib) {
      if (cmd < 0) {
        if (hib[0] == 0) {
          hib[0] = System.currentTimeMillis();
        }
        int activeCount = 0;
        synchronized (trans) {
          Iterator i = trans.values().iterator();
          while (i.hasNext() && activeCount < 255) {
            Transaction t = (Transaction)i.next();
            if (!t.isClosed()) {
              activeCount++;
            }
          }
        }
        return ((int)(System.currentTimeMillis() - hib[0]) / 1000 + 1) << 8  | activeCount;
      }
      if (cmd > 0) {
        hib[0] = 0;
        hib.notifyAll();
      }
      return 0;
    }
  }

  /**
   * Blocks the calling ServerConnection while the server is paused. The unsynchronized read of
   * hib[0] skips the monitor in the running case, and the loop re-checks under the lock, so a
   * spurious wakeup just waits again. The current thread is cast to ServerConnection to flag it as
   * paused for connection listings, so this must run on a ServerConnection thread.
   */
  private void hib_check(String info)
  {
    if (hib[0] != 0) {
      synchronized (hib) {
        while (hib[0] != 0) {
          KQLOG.I("Transaction server is paused: " + info + " on hold.");
          ServerConnection sc = (ServerConnection)Thread.currentThread();
          sc.paused = true;
          try { hib.wait(); }
          catch (InterruptedException ignore) {}
          sc.paused = false;
        }
      }
    }
  }

  /**
   * Counters for one transaction info string, or for a merged group in getStatistics. count covers
   * completed and restarted runs, and deadlocks holds cycle descriptions in the order found. It is
   * serialized with statsmap during a transfer.
   */
  public static class Stats implements Serializable
  {
    String trans;
    volatile int count = 0;
    volatile int locks = 0;
    volatile int transient_locks = 0;
    volatile int waits = 0;
    volatile long wait_time = 0;
    volatile long tot_time = 0;
    volatile int timeouts = 0;
    volatile int restarts = 0;
    ArrayList deadlocks = null;

    Stats(String trans)
    {
      this.trans = trans;
    }
    void s_lock() { locks++; }
    void s_transient() { transient_locks++; }
    /**
     * With sys on, the readings are divided by 1000 before they are added, so wait_time and
     * tot_time keep the same scale in both clock modes.
     */
    void s_wait_time(long ms) { wait_time += sys ? ms/1000 : ms; waits++; }
    void s_tot_time(long ms) { count++; tot_time += sys ? ms/1000 : ms; }
    void s_timeout() { timeouts++; }
    /**
     * A restart raises count as well as restarts, so it is part of the divisor of the
     * per-transaction averages.
     */
    void s_restart() { restarts++; count++; }
    void s_deadlock(String cycle) {
      synchronized (this) {
        if (deadlocks == null) {
          deadlocks = new ArrayList();
        }
        deadlocks.add(cycle);
      }
    }
  }

  /**
   * Bits 0-1 of op switch collection: 1 turns it on and resets the time base only if it was off, 2
   * clears all data and turns it off, and 0 and 3 change nothing. With bit 2 set, one row is
   * returned per info string; otherwise rows whose info differs only in its last ':' field are
   * merged. The result is one '#'-separated string: the start time, then per row the name, count,
   * average time, average locks, transient locks, waits, average wait, timeouts and restarts, then
   * the deadlock count followed by an "&nbsp;" field and the cycle for each deadlock.
   */
  public String getStatistics(int op)
  {
    switch (op & 3) {
    case 1: if (!stats) stats_start = System.currentTimeMillis(); stats = true; break;
    case 2: statsmap.clear(); stats = false; break;
    }
    if (!stats) {
      return "Statistics are disabled";
    }
    TreeMap sorted;
    synchronized (statsmap) {
      sorted = new TreeMap(statsmap);
    }
    if (sorted.size() == 0) {
      return "No statistics registered yet";
    }
    if ((op & 4) == 0) {
      TreeMap collapsed = new TreeMap();
      Iterator i = sorted.values().iterator();
      while (i.hasNext()) {
        Stats s = (Stats)i.next();
        // Drops the last ':' field and any ':' left right before it, e.g. "A:B:C" becomes "A:B"
        // and "A::C" becomes "A".
        String cs = s.trans.substring(0, s.trans.lastIndexOf(':'));
        if (cs.endsWith(":")) cs = cs.substring(0, cs.length() - 1);
        Stats n = (Stats)collapsed.get(cs);
        if (n == null) {
          n = new Stats(cs);
          collapsed.put(cs, n);
        }
        // Only totals are merged; the averages of a merged row are computed below from these
        // summed totals.
        n.count += s.count;
        n.locks += s.locks;
        n.transient_locks += s.transient_locks;
        n.waits += s.waits;
        n.wait_time += s.wait_time;
        n.tot_time += s.tot_time;
        n.timeouts += s.timeouts;
        n.restarts += s.restarts;
        if (s.deadlocks != null) {
          if (n.deadlocks == null) {
            n.deadlocks = new ArrayList();
          }
          n.deadlocks.addAll(s.deadlocks);
        }
      }
      sorted = collapsed;
    }
    String data = stats_start + "#";
    Iterator i = sorted.values().iterator();
    while (i.hasNext()) {
      Stats s = (Stats)i.next();
      data += s.trans + "#";
      data += s.count + "#";
      // Averages use integer division and print 0 rather than dividing by zero, e.g. tot_time 250
      // over count 4 prints 62.
      data += (s.count > 0 ? s.tot_time / s.count : 0) + "#";
      data += (s.count > 0 ? s.locks / s.count : 0) + "#";
      data += s.transient_locks + "#";
      data += s.waits + "#";
      data += (s.waits > 0 ? s.wait_time / s.waits : 0) + "#";
      data += s.timeouts + "#";
      data += s.restarts + "#";
      if (s.deadlocks == null) {
        data += "0#";
      } else {
        data += s.deadlocks.size() + "#";
        for (int ix = 0; ix < s.deadlocks.size(); ix++) {
          data += "&nbsp;#";
          data += s.deadlocks.get(ix) + "#";
        }
      }
    }
    return data;
  }

  /**
   * Returns the Stats for t.info and registers a new one on first use; transactions that share an
   * info string share one Stats.
   */
  private Stats getStat(Transaction t)
  {
    synchronized (statsmap) {
      Stats s = (Stats)statsmap.get(t.info);
      if (s == null) {
        statsmap.put(t.info, s = new Stats(t.info));
      }
      return s;
    }    
  }

  /**
   * Table name to TableLock; acquire creates an entry the first time a table is locked. The map's
   * monitor guards lookups only; work on a TableLock happens under that TableLock's own monitor.
   */
  private HashMap locks = new HashMap();
  /**
   * Transaction id to Transaction. Ended transactions stay in the map as closed entries until
   * begin or restart replaces them or endSession removes them, which is how restartTransaction
   * finds its predecessor.
   */
  private HashMap trans = new HashMap();
  
  /**
   * Represents a named lock on a group of resources identified by a string.
   */
  private static class TableLock implements Serializable
  {
    /**
     * Partial (masked) locks currently held in this table; an exact request is checked against
     * them.
     */
    HashSet parts = null;
    /**
     * Transactions queued on a partial lock; while this list is non-empty, release drops any lock
     * of the table outright and wakes all of its waiters.
     */
    ArrayList partialWaits = null;
    /**
     * Lock to queue: index 0 is the owner and the rest wait in arrival order.
     */
    HashMap locks = new HashMap();
    
    /**
     * Grants lock to t and returns null, or returns the transaction in the way, appending t to
     * that lock's queue when queueForLock is set. An exact lock in a table without partial locks
     * is a plain map lookup; otherwise every held lock that may intersect is checked, and t waits
     * in the queue of the first conflicting lock owned by another transaction. Locks owned by t
     * itself never block it.
     */
    Transaction acquire(Lock lock, Transaction t, boolean queueForLock)
    {
      ArrayList w = (ArrayList)locks.get(lock);
      // A partial request is checked against every held lock and an exact one only against held
      // partial locks, e.g. an exact key [1,9] conflicts with a held partial [1,*] of another
      // owner.
      if (w == null && (lock.isPartial() || parts != null && parts.size() > 0)) {
        Set s = lock.isPartial() ? locks.keySet() : parts;
        boolean ok = true;
        Iterator i = s.iterator();
        while (i.hasNext()) {
          Lock l = (Lock)i.next();
          if (lock.intersects(l)) {
            w = (ArrayList)locks.get(l);
            if (w.get(0) == t) {
              w = null;
            }
            else {
              ok = false;
              break;
            }
          }
        }
        if (ok) w = null;
      }
      // No entry existed, or no other owner's lock intersects: t becomes the owner of a fresh
      // queue.
      if (w == null) {
        locks.put(lock, w = new ArrayList());
        w.add(t);
        if (lock.isPartial()) {
          if (parts == null) {
            parts = new HashSet();
          }
          parts.add(lock);
          // t may have been queued on a partial lock before; getting one now takes it off the
          // partial waiting list.
          if (partialWaits != null) {
            partialWaits.remove(t);
          }
        }
      }
      else {
        Transaction owner = (Transaction)w.get(0);
        if (owner != t) {
          // Without queueForLock (try_lock) the owner is reported but t is not queued, so no
          // wake-up will follow.
          if (queueForLock) {
            w.add(t);
            if (lock.isPartial()) {
              if (partialWaits == null) {
                partialWaits = new ArrayList();
              }
              partialWaits.add(t);
            }
          }
          return owner;
        }
        else if (backlog) {
          int wsz = w.size();
          for (int i = 1; i < wsz; i++) {
            Transaction waiting = (Transaction)w.get(i);
            waiting.log(waiting.info + " WAIT " + owner, lock);
          }
        }
      }
      return null;
    }
    
    /**
     * Frees a lock held by t. A partial lock, or any lock while partial waiters exist, is dropped
     * outright and every queued waiter is told to RETRY, since a queue does not record which
     * intersections block its waiters. Otherwise ownership passes down the queue to the first
     * waiter that accepts the notification; closed or already notified waiters are removed on the
     * way, and the entry is deleted when nobody is left.
     */
    void release(Lock lock, Transaction t)
    {
      ArrayList w = (ArrayList)locks.get(lock);
      if (lock.isPartial() || partialWaits != null && partialWaits.size() > 0) {
        locks.remove(lock);
        if (parts != null) {
          parts.remove(lock);
        }
        int wsz = w.size();
        for (int i = 1; i < wsz; i++) {
          ((Transaction)w.get(i)).notify(Transaction.RETRY);
        }
      }
      else {
        Transaction notify = null;
        do {
          // After remove(0) the next waiter sits at index 0 and already counts as owner when its
          // notify runs; its retry in lock() then finds itself as owner and is granted at once.
          w.remove(0);
          notify = null;
          if (w.size() > 0) {
            notify = (Transaction)w.get(0);
          }
          else {
            locks.remove(lock);
          }
        }
        while (notify != null && !notify.notify(Transaction.RETRY));
      }
    }
    
    /**
     * Takes t out of a lock's queue after a timeout or abort. If ownership was handed to t in the
     * meantime, t releases it so the lock moves on to the next waiter.
     */
    void dequeue(Lock lock, Transaction t)
    {
      ArrayList w = (ArrayList)locks.get(lock);
      if (w != null) {
        if (w.get(0) == t) {
          release(lock, t);
        }
        else {
          w.remove(t);
        }
      }
    }
  }
  
  /**
   * 0 running, 1 handing over to another instance (stop accepting and end connections), 2
   * receiving state from the old instance (connections wait on transfer).
   */
  private volatile int shutdown = 0;
  /**
   * Monitor that ServerConnections wait on while shutdown is 2; the state reader notifies it once
   * the state is loaded.
   */
  private Object transfer = new Object();
  /**
   * Socket to the old instance, used only on the receiving side of a transfer.
   */
  private MvxSocket transferSocket;
  private MvxServerSocket serverSocket;
  private MUX.IService service = null;
  public static final String serviceId = "TransactionServer";
  private Thread heartbeatThread = null;
  
  /**
   * Live ServerConnection threads; transfer polls its size until it reaches zero, and the cache
   * threads remove themselves so they do not hold up a transfer.
   */
  private ArrayList connections = new ArrayList();
  /**
   * Transaction id to a snapshot of a connection that closed without ending its session; a later
   * connection sending the same id removes it, and admin listings report these entries as
   * disconnected.
   */
  private HashMap idleConnections = new HashMap();
  private final String vmName;
  /**
   * Thread group of the thread that initialized the class, shared by the server, heartbeat and
   * connection threads.
   */
  private static ThreadGroup threadGroup;
  public static String version;
  
  static 
  {
    threadGroup = Thread.currentThread().getThreadGroup();
    version = "$Revision: /main/DEV_12/SP_12.4.6/34 $";
  }
  
	/**
	 * With mux on, registers this VM with MDS as provider of serviceId and registers a MUX service
	 * that starts a ServerConnection for each socket arriving through the multiplexer. Failures
	 * are logged and leave service null.
	 */
	private void initMux()
	{
	  if (mux) {
		  try {
			  MUX mux = MUX.getInstance();
			  IMDS mds = MDS.getInstance();
		    mds.registerServiceProvider(mux.getVMId(), serviceId);
		    MDS.releaseInstance(mds);
				mux.registerService(service = new MUX.IService() {
					public String getServiceId() { return serviceId; }
					public void clientConnected(MuxSocket socket) {
						new ServerConnection(socket).start();
					}
				});
			} 
		  catch (IOException ex) { KQLOG.EX(ex); }
	  }
	}
    
  /**
   * Main loop. When the port is already taken it takes over from the instance holding it, unless
   * mux is on, in which case the process exits. Each accepted socket goes to a short-lived thread
   * that reads the first int and starts the matching handler, so a slow client does not stall
   * accept. The loop ends on shutdown 1 or on an accept failure; after a transfer, serverSocket
   * has been closed and set to null.
   */
  public void runThread()
  {
    /* Open the server socket; if the port is taken, take over from the running server */
    try {
      serverSocket = new MvxServerSocket(1, certsLookup, serverPort, 100);
      initMux();
    }
    catch (IOException e) {
      if (mux) {
        KQLOG.E("TransactionServer: Server transfer not possible when mux is enabled");
        System.exit(0);
      }
      // transfer(null, false) binds the port itself once the old instance agrees, and returns
      // while a background thread loads the old state with shutdown at 2.
      transfer(null, false);
    }
    KQLOG.D("TransactionServer:" + serverPort);
    startHeartbeat();

    /* Accept connections until shutdown */  
    while (shutdown != 1) {
      MvxSocket socket = null;
      try {
        socket = (MvxSocket)serverSocket.accept();
      } catch(Throwable t) {
        KQLOG.EX("TransactionServer: Unexpected error in accept loop", t);
        break;
      }
      
      /* Dispatch the connection by its first command */
      final MvxSocket sock = socket;
      new Thread() { public void run() {
      	int icmd = CLIENT_CONNECTION;
      	// A failed read leaves CLIENT_CONNECTION in place, so the socket still goes to a
      	// ServerConnection.
      	try { icmd = sock.readInt(); } catch (IOException ignore) {}
        if(icmd != CLIENT_CONNECTION) {
          if (icmd == TRANSFER_CONNECTION) {
            transfer(sock, true);
          }
          else {
          	new VMProxyConnection(sock, icmd).start();
          }
          return;
        }
        new ServerConnection(sock).start();
      }}.start();
    }
    // Withdraws the MUX service once the accept loop ends.
    if (service != null) {
      MUX.getInstance().removeService(service);
    }
  }

  /**
   * Creates the heartbeat only when none is running: transfer clears heartbeatThread after
   * interrupting it, and a cancelled transfer calls this again. The DeadlockHeartbeat constructor
   * starts its own thread.
   */
  private void startHeartbeat()
  {
    if (heartbeatThread == null) {
      if (heartbeatDelay > 0) {
        heartbeatThread = new DeadlockHeartbeat(heartbeatDelay * 1000);
      }
      else {
        KQLOG.E("WARNING! Deadlock heartbeat check delay set to 0 (will never run)");
      }
    }
  }
  
  /**
   * Hands the whole lock state from a running instance to a new one on the same port. With
   * serverSide true (old instance) it refuses when transfers are off, one is in progress or it is
   * paused; otherwise it stops accepting, tells every waiting transaction to reconnect, waits
   * until all client connections are gone, sends its serialized state and waits for one
   * acknowledgement int. With serverSide false (new instance that could not bind the port) it
   * requests the transfer, binds the port and reads the state on a background thread.
   */
  private void transfer(MvxSocket socket, boolean serverSide)
  {
    if (serverSide) {
      try {
        if (!allowServerTransfer) {
          socket.writeInt(STATUS_IDLE);
          socket.flush();
          return;
        }
        if (shutdown == 2) {
          socket.writeInt(STATUS_RESTARTING);
          socket.flush();
          return;
        }
        synchronized (hib) {
          if (hib[0] != 0) {
            socket.writeInt(STATUS_PAUSED);
            socket.flush();
            return;            
          }
        }
        // From here on ServerConnections leave their loops and the accept loop ends; the heartbeat
        // is stopped so it does not scan state that is about to be handed over.
        shutdown = 1;
        if (heartbeatThread != null) {
          heartbeatThread.interrupt();
          heartbeatThread = null;
        }
        KQLOG.D("TransactionServer: Transfer requested, not accepting new client requests");
        serverSocket.close();
        serverSocket = null;

        socket.writeInt(TRANSFER_CONNECTION);
        socket.flush();
        
        KQLOG.D("TransactionServer: Waiting for clients to acknowledge transfer");
        // Waking each waiter with STATUS_RECONNECT makes its blocked lock() return
        // STATUS_RECONNECT to its client.
        synchronized (trans) {
          Iterator i = trans.values().iterator();
          while (i.hasNext()) {
            Transaction t = (Transaction)i.next();
            t.notify(STATUS_RECONNECT);
          }
        }
        // Polls every 100 ms until each ServerConnection has run finalCleanup; the state is
        // serialized only after that, so no connection changes it during the write.
        int cc;
        do { 
          try { Thread.sleep(100); } catch (InterruptedException ignore) {}
          synchronized (connections) {
            cc = connections.size();
          }
        }
        while (cc > 0);
        
        KQLOG.D("TransactionServer: Pushing server state");
        // The write order must match the reads on the receiving side: tc, statsmap, stats,
        // stats_start, locks, trans. A single ObjectOutputStream keeps the Transaction objects
        // referenced from TableLock queues identical to those in trans once they are read back.
        byte[] state = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeInt(tc);
        oos.writeObject(statsmap);
        oos.writeBoolean(stats);
        oos.writeLong(stats_start);
        oos.writeObject(locks);
        oos.writeObject(trans);
        state = bos.toByteArray();
        socket.writeInt(state.length);
        socket.write(state, 0, state.length);
        socket.flush();
        
        // Blocks until the new instance confirms it has read the state.
        socket.readInt();
        socket.close();
        KQLOG.D("TransactionServer: Transfer complete");
      }
      catch (Exception e) {
        // Any failure rolls back: the heartbeat restarts, the port is bound again if it was
        // released, and shutdown returns to 0.
        KQLOG.E("TransactionServer: Transfer cancelled, restarting server");
        startHeartbeat();
        if (serverSocket == null) {
          try {
            serverSocket = new MvxServerSocket(1, certsLookup, serverPort, 100);            
          }
          catch (IOException e2) {
            KQLOG.EX("TransactionServer: Transfer cancellation failed", e2);            
          }
        }
        shutdown = 0;
        KQLOG.E("TransactionServer: Cancellation complete, all is well");
      }
    }
    else {
      try {
        KQLOG.D("TransactionServer: Connecting to remote server " + TransactionClient.serverHost + ":" + TransactionClient.serverPort);
        // Connects as a client to the configured transaction server address, expected to be the
        // instance holding the port.
        transferSocket = new MvxSocket(1, TransactionClient.serverHost, TransactionClient.serverPort);
        transferSocket.writeInt(TRANSFER_CONNECTION);
        transferSocket.flush();
        int status = STATUS_DOWN;
        // Waits at most 5 seconds for the reply; on timeout status stays STATUS_DOWN, which counts
        // as an unexpected response and ends the process.
        transferSocket.setSoTimeout(5000);
        try {
          status = transferSocket.readInt();
        } catch (InterruptedIOException ignore) {}
        transferSocket.setSoTimeout(0);
        if (status == STATUS_PAUSED) {
          KQLOG.E("TransactionServer: Failed to initialize transfer, remote server is paused");
          System.exit(0);      
        }
        else if (status == STATUS_RESTARTING) {
          KQLOG.E("TransactionServer: Failed to initialize transfer, already in progress");
          System.exit(0);
        }
        else if (status == STATUS_IDLE) {
          KQLOG.E("TransactionServer: Failed to initialize transfer, refused by remote server");
          System.exit(0);      
        }
        else if (status != TRANSFER_CONNECTION) {
          KQLOG.E("TransactionServer: Failed to initialize transfer, unexpected response");
          System.exit(0);
        }
        // Binds the port the old instance has just closed; shutdown 2 makes incoming connections
        // wait until the state is in place.
        serverSocket = new MvxServerSocket(1, certsLookup, serverPort, 100);
        shutdown = 2;
      }
      catch (Exception e) {
        KQLOG.EX("TransactionServer: Failed to initialize transfer, connection to remote server was unsuccessful", e);
        System.exit(0);
      }
      // Reads the length-prefixed state, replaces this instance's maps and counters with it,
      // acknowledges with 0, then sets shutdown to 0 and wakes connections waiting on transfer.
      // Any failure ends the process.
      new Thread()
      {
        public void run()
        {
          try {
            KQLOG.D("TransactionServer: Awaiting remote server response");
            int stateLength = transferSocket.readInt();
            KQLOG.D("TransactionServer: Reading remote server state");
            byte[] state = new byte[stateLength];
            transferSocket.readSafeBytes(state, 0, stateLength);
            ByteArrayInputStream bis = new ByteArrayInputStream(state);
            ObjectInputStream ois = new ObjectInputStream(bis);
            tc = ois.readInt();
            statsmap = (HashMap)ois.readObject();
            stats = ois.readBoolean();
            stats_start = ois.readLong();
            locks = (HashMap)ois.readObject();
            trans = (HashMap)ois.readObject();
            transferSocket.writeInt(0);
            transferSocket.flush();
            transferSocket.close();          
          }
          catch (Exception e) {
            KQLOG.EX("TransactionServer: Transfer failed", e);
            System.exit(0);
          }
          shutdown = 0;
          synchronized (transfer) {
            transfer.notifyAll();
          }
          KQLOG.D("TransactionServer: Transfer complete");
        }
      }.start();
    }
  }
  
	/**
	 * Remove transactions that belong to this session after a CMD_END_SESSION command.
	 * @param ltid Session transaction id; the two low bits select the session parts.
	 * @param info Transaction info.
	 */
  public void endSession(Long ltid, String info) 
  {
    // Ends and removes the four ids that share the upper bits, e.g. a session id 0x100 covers
    // 0x100 through 0x103; for an id without an open transaction, endTransaction returns an error,
    // which is ignored here.
    long tid = ltid.longValue();
    for (long i = 0; i < 4L; i++) {
      ltid = new Long(tid | i);
      endTransaction(ltid, info);      
      synchronized (trans) {
        trans.remove(ltid);    
      }
    }
  }
  
  /**
   * Runs findDeadlocks every millis milliseconds until condemned; an interrupt, as sent by
   * transfer, ends the thread.
   */
  private class DeadlockHeartbeat extends MvxThread
  {
    private long millis = 1000;
    
    DeadlockHeartbeat(long millis)
    {
      super(threadGroup, "DeadlockHeartbeat");
      this.millis = millis;
      start();
    }
    
    public void runThread()
    {
      KQLOG.D("TransactionServer.DeadlockHeartbeat running at " + millis + " ms intervals.");
      while(!isCondemned()) {
        try { 
          Thread.sleep(millis); 
        }
        catch (InterruptedException ie) {
          KQLOG.E("TransactionServer.DeadlockHeartbeat was interrupted!");
          return;
        }
        findDeadlocks();
      }
    }
  }
  
  /**
   * One lock on a table: an exact key when mask is null, or a partial lock when mask is set, whose
   * zero mask bytes match any key byte. Equality and hash cover table, masked key and mask, which
   * makes it usable as a key in TableLock.locks.
   */
  private static class Lock implements Serializable
  {
    int type;
    String table;
    private byte[] key;
    private byte[] mask;
    private String name;
    private int hashCode = 0;
    
    /**
     * Zeroes the key bytes the mask leaves open, writing into the caller's key array, so partial
     * locks that differ only in those bytes are equal and hash alike; the hash folds each byte in
     * with factor 37 and XORs in the table's hash. Key and mask are taken to have the same length.
     */
    Lock(String table, byte[] key, byte[] mask, String details, int type) 
    { 
      this.type = type;
      this.table = table; 
      this.key = key;
      this.mask = mask;
      for (int i = key.length, ix = 0; i > 0; i--, ix++) {
        if (mask != null && mask[ix] == 0) {
          this.key[ix] = 0;
        }
        hashCode = (hashCode * 37) + this.key[ix];
      }
      hashCode ^= table.hashCode();
      name = table + "(" + details + ")"; 
    }
    
    public boolean isPartial()
    {
      return mask != null;
    }
   
    public boolean equals(Object ob)
    { 
      Lock l = (Lock)ob;
      return Arrays.equals(key, l.key) && Arrays.equals(mask, l.mask) && table.equals(l.table);
    }
    
    /**
     * Whether two locks can cover a common key when at least one is partial; two exact locks
     * return false, since equal exact locks are found by map lookup instead. Only bytes where both
     * effective masks are non-zero are compared, an exact side borrowing the other's mask: partial
     * key [1,2] mask [1,0] against exact [1,9] compares byte 0 only, 1 equals 1, so they
     * intersect.
     */
    public boolean intersects(Lock l)
    {
      if (mask == null && l.mask == null) return false;
      if (!table.equals(l.table)) return false;
      byte[] m1 = mask == null ? l.mask : mask;
      byte[] m2 = l.mask == null ? mask : l.mask;
      for (int i = key.length - 1; i >= 0; i--) {
        if (m1[i] != 0 && m2[i] != 0) {
          if (key[i] != l.key[i]) {
            return false;
          }
        }
      }
      return true;
    }
    
    
    /**
     * Called on a held partial lock to decide whether it covers l. For an exact l every byte this
     * mask sets must match: held [1,*] supersedes exact [1,9]. For a partial l, no byte of this
     * mask may be below l's byte, and bytes set in both masks must match.
     */
    public boolean supersedes(Lock l) 
    {
      if (!table.equals(l.table)) return false;
      if (l.mask == null) {
        for (int i = key.length - 1; i >= 0; i--) {
          if (mask[i] == 0 ||  key[i] == l.key[i]) {
            continue;            
          }
          return false;
        }
      }
      else {
        for (int i = key.length - 1; i >= 0; i--) {
          if (mask[i] < l.mask[i]) {
            return false;
          }
          if (mask[i] != 0 && l.mask[i] != 0 && key[i] != l.key[i]) {
            return false;            
          }
        }
      }
      return true;
    }
    
    public int hashCode() 
    { 
      return hashCode;
    }
    
    public String toString() { return name; }
  }
  
  /**
   * One run of a transaction: priority, sequence number, run count, held locks, log backlog,
   * checkpoints and wake-up status. TableLock queues hold these same objects, and the deadlock
   * search compares them by identity.
   */
  private static class Transaction implements Serializable
  {
    int prio;
    int seqno;
    /**
     * 1 for a new transaction, one more for each restart.
     */
    int cnt = 1;
    String info;
    String name;
    long start_time;
    boolean allowUnlock = false;
    /**
     * Held locks in acquisition order; release pops from the end, so locks are freed last-in
     * first-out. endTransaction sets it to null.
     */
    ArrayList locks = new ArrayList();
    ArrayList backlog = new ArrayList();
    ArrayList checkpoints = null;
    /**
     * Age used in victim choice; a restart copies it from the previous run, so a restarted
     * transaction keeps its original age.
     */
    long timestamp = sys ? SysInfo.getTimeMicros() : System.currentTimeMillis();
    /**
     * Single-element wake-up status; the array is also the monitor for notify and wait.
     */
    private int status[] = new int[] { STATUS_OK };
    
    /**
     * Values notify writes into status. TIMEOUT shares 0 with STATUS_OK, so 0 means nothing
     * happened yet before a wait and timed out when wait returns it; ABORT marks a deadlock
     * victim.
     */
    static final int TIMEOUT = 0;
    static final int RETRY = 1;
    static final int ABORT = 2;
    static final int CLOSED = 3;
    static final int RECONNECT = 4;

    Transaction(String info, int prio, int seqno) 
    { 
      this.info = info; 
      this.prio = prio; 
      this.seqno = seqno;
      // The name is T, a priority letter (H, M or L), a dash and the sequence number in upper-case
      // hex, e.g. priority 0 with seqno 255 gives TH-FF.
      this.name = "T" + (prio == 2 ? "L" : prio == 0 ? "H" : "M") + "-" + Integer.toHexString(seqno).toUpperCase();
      start_time = sys ? SysInfo.getTimeMicros() : System.currentTimeMillis();
    }
    
    /**
     * Next run after a restart: same info, priority, seqno and timestamp, cnt plus one and a
     * "/cnt" suffix, e.g. TH-FF/2. Locks, backlog and status start fresh.
     */
    Transaction(Transaction previous)
    {
      this.info = previous.info;
      this.prio = previous.prio;
      this.seqno = previous.seqno;
      this.cnt = previous.cnt + 1;
      this.timestamp = previous.timestamp;
      this.name = "T" + (prio == 2 ? "L" : prio == 0 ? "H" : "M") + "-" + Integer.toHexString(seqno).toUpperCase() + "/" + cnt;
      start_time = sys ? SysInfo.getTimeMicros() : System.currentTimeMillis();
    }
    
    void close()
    {
      synchronized (status) {
        status[0] = CLOSED;
      }
    }

    boolean isClosed()
    {
      synchronized (status) {
        return status[0] == CLOSED;
      }
    }

    /**
     * True while status is still STATUS_OK, i.e. open and not yet notified; findDeadlocks checks
     * every such transaction whether or not it is blocked.
     */
    boolean isWaiting()
    {
      synchronized (status) {
        return status[0] == STATUS_OK;
      }
    }

    /**
     * Sets the new status and wakes the waiter only if nothing is pending; it returns false for
     * closed or already notified transactions, which release uses to pass a lock on to the next
     * waiter.
     */
    boolean notify(int new_status)
    {
      synchronized (status) {
        if (status[0] == STATUS_OK) {
          status[0] = new_status;
          status.notify();
          return true;
        }
        return false;
      }
    }
    
    /**
     * Waits up to seconds for a notify, re-waiting for the remaining time after spurious wakeups
     * and giving up once under 50 ms remain, so with 120 seconds a wakeup at 119.96 s stops. RETRY
     * and RECONNECT are consumed (reset to STATUS_OK) so the transaction can wait again, while
     * ABORT and CLOSED stay set. Returns the status seen, TIMEOUT (0) when nobody notified.
     */
    int wait(int seconds)
    {
      int ret;
      synchronized (status) {
        if (status[0] == STATUS_OK) {
          long delta = 0;
          long ms = seconds * 1000;
          long tstm = System.currentTimeMillis();
          do {
            try { 
              status.wait(ms - delta); 
            }
            catch (InterruptedException e) {}
            delta = System.currentTimeMillis() - tstm;
          } 
          while (status[0] == STATUS_OK && (ms - delta) > 50);  /* Stop when less than 50 ms remain */
        }
        ret = status[0];
        if (ret == RETRY || ret == RECONNECT) {
          status[0] = STATUS_OK;
        }
      }
      return ret;
    }
  	
  	public String toString()
  	{
      return name;
  	}
  	
  	/**
  	 * Timestamped lines record the time and start with the transaction name; lines logged with
  	 * time 0 carry neither and serve as deadlock report lines.
  	 */
  	public void log(String info)
  	{
  	  log(info, null, true);
  	}
  	
  	public void log(String info, boolean ts)
  	{
      log(info, null, false);
    }

  	public void log(String info, Lock lock)
  	{
      log(info, lock, true);
  	}
    
  	public void log(String info, Lock lock, boolean ts)
  	{
      synchronized (backlog) {
        backlog.add(new LogEntry(ts ? System.currentTimeMillis() : 0, (ts ? (name + " ") : "") + info + (lock == null ? "" : (" " + lock.toString()))));
      }
      if (ts && KQLOG.isLoggingC(56)) {
        KQLOG.C(name + " " + info + " " + (lock == null ? "" : lock.toString()));
      }
  	}
    
  	/**
  	 * Removes up to count entries from the end; deadlockCheck uses it to take back the report
  	 * lines it copied in before meeting a closed member.
  	 */
  	public void clearLastLog(int count)
  	{
      synchronized (backlog) {
        int i = backlog.size() - 1;
        while (count > 0 && i >= 0) {
          count--;
          backlog.remove(i--);
        }
      }
  	}
  	
    /**
     * Appends a snapshot of another transaction's backlog; copying it first means the two backlog
     * monitors are never held together.
     */
    public void log(Transaction foreign)
    {
      ArrayList tmp = null;
      synchronized (foreign.backlog) {
        tmp = new ArrayList(foreign.backlog);
      }
      synchronized (backlog) {
        backlog.addAll(tmp);
      }
    }
  }
    
  /**
   * One backlog line; time is 0 for lines logged without a timestamp.
   */
  public static class LogEntry implements Serializable
  {
    long time;
    public String info;
    
    LogEntry(long time, String info)
    {
      this.time = time;
      this.info = info;
    }
  }

  /**
   * Returns a copy of the transaction's backlog, or an empty array for an unknown id; closed
   * transactions still answer, as they stay in trans.
   */
  public LogEntry[] getBacklog(Long ltid)
  {
    Transaction t = currentTransaction(ltid);
    if (t == null) {
      return new LogEntry[0];
    }
    LogEntry[] entries;
    synchronized (t.backlog) {
      entries = (LogEntry[])(LogEntry[])t.backlog.toArray(new LogEntry[0]);
    }
    return entries;
  }
  
  /**
   * Concatenates the backlogs of the open transactions, or of all with includeClosed, inserting an
   * empty entry when another transaction follows.
   */
  public LogEntry[] dumpState(boolean includeClosed)
  {
    ArrayList dumpList = new ArrayList();
    synchronized (trans) {
      Iterator i = trans.values().iterator();
      while (i.hasNext()) {
        Transaction t = (Transaction)i.next();
        if (t.isClosed() && !includeClosed) continue;
        synchronized (t.backlog) {
          dumpList.addAll(t.backlog);
        }
        if (i.hasNext()) {
          dumpList.add(new LogEntry(0, ""));
        }
      }
    }
    return (LogEntry[])(LogEntry[])dumpList.toArray(new LogEntry[0]);
  }
  
  /**
   * Start a transaction.
   * @param ltid Trans ID
   * @param info Transaction info
   * @param prio Transaction priority
   * @param existsIsOk Outcome if transaction already exists
   * @return If outcome is ok, the transaction was properly initialized and is safe to use.
   * If outcome is failed, transaction id already exists or priority invalid and transaction is unusable
   */
  public int beginTransaction(Long ltid, String info, int prio, boolean existsIsOk)
  {
    if (prio < PRIO_HIGH || prio > PRIO_LOW) {
      return STATUS_ERROR;
    }
    // An open transaction for this id is success only with existsIsOk; a closed or missing one is
    // replaced by a new run.
    Transaction t = currentTransaction(ltid);
    if (t != null && !t.isClosed()) {
      if (!existsIsOk) {
        return STATUS_ERROR;
      }
      return STATUS_OK;
    }
    // Only the base id of a session (low two bits 0) waits out a pause, so further parts of a
    // session already under way are not held up.
    if ((ltid.longValue() & 0x3L) == 0) {
      hib_check(info);
    }
    synchronized (trans) {
      // Sequence numbers count up and go back to 1 when the counter reaches 65536, which keeps
      // names within four hex digits.
      trans.put(ltid, t = new Transaction(info, prio, tc == 65536 ? (tc = 1) : tc++));
    }
    t.log(info + " START TRANSACTION " + MvxJob.sidToString(Transactor.sessionIdFromLong(ltid.longValue())));
    return STATUS_OK;
  }

  /**
   * Starts the next run of a transaction that was ended, keeping its age and raising cnt; it fails
   * if the id is unknown or still open. Nothing is released here, since endTransaction already
   * freed the locks.
   */
  public int restartTransaction(Long ltid, String info)
  {
    Transaction t = currentTransaction(ltid);
    if (t == null || t != null && !t.isClosed()) {
      return STATUS_ERROR;
    }
    hib_check(info);
    synchronized (trans) {
      trans.put(ltid, t = new Transaction(t));
    }
    if (stats) getStat(t).s_restart();
    t.log(info + " RESTART TRANSACTION");
    return STATUS_OK;
  }

  /**
   * Ends the open transaction and begins a fresh one under the same id and priority; the closed
   * entry fetched after endTransaction still supplies prio. A pause may hold the call between the
   * two steps.
   */
  public int renewTransaction(Long ltid, String info)
  {
    if (endTransaction(ltid, info) != STATUS_OK) return STATUS_ERROR;
    hib_check(info);
    Transaction t = currentTransaction(ltid);
    return beginTransaction(ltid, info, t.prio, false);
  }
  
  /** 
   * End Transaction (Unlock) handling.
   * 
   * This stores the transaction as "closed", then each lock that was issued in
   * transaction scope is unlocked, producing lock notifications for transactions
   * waiting for any of our locks.
   * 
   * @return STATUS_OK, or STATUS_ERROR if there is no open transaction
   */
  public int endTransaction(Long ltid, String info)
  {
    Transaction t = currentTransaction(ltid);
    if (t == null || (t != null && t.isClosed())) {
      return STATUS_ERROR;
    }
    Stats tstats = stats ? getStat(t) : null;
    t.close();
    int lcnt = 0;
    // Releases every lock, newest first, and each release may hand a lock to a waiting
    // transaction. With statistics on, lcnt counts the locks and the run's total time is recorded
    // only if at least one lock was held.
    while (release(t, info)) {
      if (tstats != null) {
        tstats.s_lock();
        lcnt++;
      }
    }
    if (lcnt > 0) {
      tstats.s_tot_time((sys ? SysInfo.getTimeMicros() : System.currentTimeMillis()) - t.start_time);
    }
    t.log(info + " END TRANSACTION");
    t.locks = null;
    return STATUS_OK;
  }
  
  /**
   * Try to lock a key without waiting for the lock.
   * 
   * @param ltid Transaction id
   * @param table Table
   * @param key Exact composite key
   * @param info Transaction info
   * @param details Lock details
   * @return true if the lock was acquired, false if it is held by another transaction
   */
  public boolean try_lock(Long ltid, String table, byte[] key, String info, String details)
  {
    // Starts a high-priority transaction implicitly when none is open for ltid.
    beginTransaction(ltid, info, 0, true);
    Transaction t = currentTransaction(ltid);
    if (t == null || (t != null && t.isClosed())) {
      return false;
    }
    Lock lock = new Lock(table, key, null, details, TYPE_TRY); 
    return acquire(ltid, lock, t, info, false);
  }

  /**
   * Acquires a lock, waiting in the queue until it is granted, times out or t is chosen as
   * deadlock victim. Each RETRY wake-up goes back into acquire, which grants at once when
   * ownership was handed over and otherwise queues again. Returns STATUS_OK, STATUS_TIMEOUT,
   * STATUS_DEADLOCK or STATUS_RECONNECT; on timeout or deadlock the request leaves the queue, so
   * it cannot be granted later.
   */
  public int lock(Long ltid, String table, byte[] key, byte[] mask, String info, String details, int type)
  {
    beginTransaction(ltid, info, 0, true);
    Transaction t = currentTransaction(ltid);
    if (t == null || (t != null && t.isClosed())) {
      return STATUS_ERROR;
    }
    Lock lock = new Lock(table, key, mask, details, type); 
    Stats tstats = stats ? getStat(t) : null;
    long s_wait = 0;
    while (!acquire(ltid, lock, t, info, true)) {
      if (tstats != null && s_wait == 0) {
        s_wait = sys ? SysInfo.getTimeMicros() : System.currentTimeMillis();
      }
      // A transaction holding no locks owns nothing another transaction can wait on, so it cannot
      // close a cycle and the search is skipped.
      if (instantDeadlockChecks && t.locks.size() > 0) {
        deadlockCheck(t); // might be dead already at this point
      }
      /* Wait for notification from someone that our lock has been freed */
      int status = t.wait(timeoutSeconds);
      if (status == Transaction.RECONNECT) return STATUS_RECONNECT;
      if (status != Transaction.RETRY) {
        /* Timeout or deadlock during lock wait, remove lock request */
        dequeue(lock, t);
        if (status == Transaction.ABORT) {
          t.log(info + " *** DEADLOCK ***");
          return STATUS_DEADLOCK;
        }
        if (tstats != null) tstats.s_timeout();
        t.log(info + " *** TIMEOUT ***");
        return STATUS_TIMEOUT;
      }
    }
    // Wait time is recorded only for requests that had to wait and then got the lock.
    if (s_wait != 0) {
      tstats.s_wait_time((sys ? SysInfo.getTimeMicros() : System.currentTimeMillis()) - s_wait);
    }
    return STATUS_OK;
  }
    
  /*
   * This is just a way to disallow repeated calls to unlock
   * before actually starting a new lock.
   */
  public int unlock(Long ltid, String info)
  {
    Transaction t = currentTransaction(ltid);
    if (t == null || (t != null && t.isClosed())) {
      return STATUS_ERROR;
    }
    /* It is potentially ok to ignore redundant unlocks */
    if (t.allowUnlock) {
      // allowUnlock is set by a fresh grant and cleared here or by a request for a lock already
      // held, so only a just-acquired newest lock can be released this way, and only once.
      t.allowUnlock = false;
      // A lock released while it is the only one held counts as transient.
      if (stats && t.locks.size() == 1) getStat(t).s_transient();
      if (!release(t, info)) {
        return STATUS_ERROR;
      }
    }
    return STATUS_OK;
  }
  
  private Transaction currentTransaction(Long ltid)
  {
    Object t;
    synchronized (trans) {
      t = trans.get(ltid);
    }
    return (Transaction)t;
  }
  
  /**
   * Heartbeat pass: runs deadlockCheck for every transaction still in STATUS_OK, working on a copy
   * of trans so the map is not locked during the searches.
   */
  private void findDeadlocks()
  {
    HashMap copy;
    synchronized (trans) {
      copy = new HashMap(trans);
    }
    Iterator it = copy.values().iterator();
    while (it.hasNext()) {
      Transaction t = (Transaction)it.next();
      if (t.isWaiting()) {
        deadlockHeartbeats++;
        deadlockCheck(t);
      }
    }
  }
  
  /**
   * Builds a waiter-to-owner map from all TableLock queues and follows it from t, removing each
   * edge it uses, so a cycle that does not contain t ends the walk. If the walk returns to t, the
   * victim gets the other members' backlogs, a cycle line such as "TM-1 -> TL-2 -> TM-1", an
   * optional statistics entry and an ABORT notification. The victim is the member with the lowest
   * priority; among equals, a later member replaces it when it has a lower cnt or a later
   * timestamp. Example: t at priority 1 waits on A at priority 2, which waits on t, so A is
   * aborted.
   */
  @SuppressWarnings("unused")
  private void deadlockCheck(Transaction t)
  {
    long start = sys ? SysInfo.getTimeMicros() : System.currentTimeMillis();
    HashMap wm = new HashMap(trans.size(), 1.0f);
    ArrayList tlocks;
    synchronized (locks) {
      tlocks = new ArrayList(locks.values());
    }
    int tsz = tlocks.size();
    for (int i = 0; i < tsz; i++) {
      TableLock tlock = (TableLock)tlocks.get(i);
      synchronized (tlock) {
        Iterator it = tlock.locks.values().iterator();
        while (it.hasNext()) {
          ArrayList al = (ArrayList)it.next();
          int asz = al.size();
          if (asz > 1) {
            Object owner = al.get(0);
            for (int j = 1; j < asz; j++) {
              wm.put(al.get(j), owner);
            }
          }
        }
      }
    }
    Transaction victim = t;
    Transaction tmp;
    Transaction previous = t;
    ArrayList cycle = null;
    while ((tmp = (Transaction)wm.remove(previous)) != null) {
      if (cycle == null) {
        cycle = new ArrayList();
      }
      cycle.add(tmp);
      if (tmp.equals(t)) {
        int sz = cycle.size();
        String c = t.toString();
        String stat = stats ? t.info: null;
        int logCount = 0;
        for (int j = 0; j < sz; j++) {
          tmp = (Transaction)cycle.get(j);
          // A member closed meanwhile breaks the cycle: the lines already copied into the victim's
          // backlog are taken back and nobody is aborted.
          if (tmp.isClosed()) {    /* Transaction has been closed during this method */
            victim.clearLastLog(logCount);
            logCount = -1; 
            break;
          }
          c += " -> " + tmp;
          if (stat != null) {
            stat += " -> " + tmp.info;
          }
          if (!victim.equals(tmp)) {
            victim.log("--------------------------------", false);
            victim.log(tmp);
            logCount += 1 + tmp.backlog.size();
          }
        }
        if (logCount < 0) break;  /* Transaction is closed */
        victim.log("--------------------------------", false);
        victim.log(c, false);
        victim.log("--------------------------------", false);
        if (KQLOG.debF) {
          KQLOG.D(c);
        }
        if (stat != null) getStat(victim).s_deadlock(stat);
        victim.notify(Transaction.ABORT);
        break;
      }
      previous = tmp;
      if (tmp.prio < victim.prio) continue;
      if (tmp.prio > victim.prio) { victim = tmp; continue; }
      if (tmp.cnt < victim.cnt) { victim = tmp; continue; }
      if (tmp.timestamp > victim.timestamp) { victim = tmp; continue; }
    }
    deadlockChecks++;
    long ctm = (sys ? SysInfo.getTimeMicros() : System.currentTimeMillis()) - start;
    deadlockCheckTime += sys ? ctm/1000 : ctm;
  }
  
  /**
   * The table's TableLock already exists here, since acquire created it before the request was
   * queued.
   */
  private void dequeue(Lock lock, Transaction t)
  {
    TableLock tlock = null;
    synchronized (locks) {
      tlock = (TableLock)locks.get(lock.table);
    }
    synchronized (tlock) {
      tlock.dequeue(lock, t);
    }
  }
  
  /**
   * True when t, or an open lower-numbered part of the same session, already holds the lock
   * exactly or through a superseding partial lock; the lock is then granted without touching the
   * TableLock.
   */
  private boolean alreadyAcquired(Long ltid, Lock lock, Transaction t)
  {
    /* This is the complete analysis on already acquired locks */
    int sz = t.locks.size();
    for (int j = 0; j < sz; j++) {
      Lock p = (Lock)t.locks.get(j);
      if (p.isPartial()) {
        if (p.supersedes(lock)) {
          return true;
        }
      }
      else if (p.equals(lock)) {
        return true;
      }
    }
    /* This is a limited (optimized) analysis on already acquired locks in the session */
    long tid = ltid.longValue();
    // Only parts below this one are searched: for an id ending in binary 10, the parts ending in
    // 01 and 00.
    if ((tid & 0x3L) > 0) {
      for (int i = (int)(tid & 0x3L) - 1; i >= 0; i--) {
        long tmp_tid = tid & ~0x3L | i;
        Transaction a = currentTransaction(new Long(tmp_tid));
        if (a != null && !a.isClosed()) {
          sz = a.locks.size();
          for (int j = 0; j < sz; j++) {
            Lock p = (Lock)a.locks.get(j);
            if (p.isPartial()) {
              if (p.supersedes(lock)) {
                return true;
              }
            }
            else if (p.equals(lock)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Grants a lock or reports the wait: a lock already held returns true without a new entry,
   * otherwise the table's TableLock decides. A fresh grant is appended to t.locks and becomes the
   * one a following CMD_UNLOCK may release.
   */
  private boolean acquire(Long ltid, Lock lock, Transaction t, String info, boolean queueForLock)
  {
    if (alreadyAcquired(ltid, lock, t)) {
      t.allowUnlock = false;
      return true;
    }
    /* Check if lock can be acquired; if not, timeout in the caller */
    TableLock tlock = null;
    synchronized (locks) {
      tlock = (TableLock)locks.get(lock.table);
      if (tlock == null) {
        locks.put(lock.table, tlock = new TableLock());
      }
    }
    Transaction owner = null;
    synchronized (tlock) {
      owner = tlock.acquire(lock, t, queueForLock);
    }
    if (owner == null) {
      t.allowUnlock = true;
      t.locks.add(lock);
      if (backlog) {
        t.log(info + " LOCK/" + types[lock.type], lock);
      }
      return true;
    }
    if (backlog) {
      t.log(info + (queueForLock ? " WAIT " : " TRIED ") + owner, lock);
    }
    return false;
  }
  
  /**
   * Pushes the current number of held locks. Example: with 3 locks a checkpoint stores 3; after 2
   * more locks, restoreCheckpoint releases those 2.
   */
  private int addCheckpoint(Long ltid, String info)
  {
    Transaction t = currentTransaction(ltid);
    if (t == null || (t != null && t.isClosed())) {
      return STATUS_ERROR;
    }
    if (t.checkpoints == null) {
      t.checkpoints = new ArrayList();
    }
    if (backlog) {
      t.log(info + " CHECKPOINT " + (t.checkpoints.size() + 1));
    }
    t.checkpoints.add(new Integer(t.locks.size()));
    return STATUS_OK;
  }
  
  /**
   * Fails when no checkpoint is left; checkpoints nest, and the latest one is restored first.
   */
  private int restoreCheckpoint(Long ltid, String info)
  {
    Transaction t = currentTransaction(ltid);
    if (t == null || (t != null && t.isClosed())) {
      return STATUS_ERROR;
    }
    if (t.checkpoints == null || t.checkpoints.size() == 0) {
      return STATUS_ERROR;
    }
    if (backlog) {
      t.log(info + " RESTORE CHECKPOINT " + t.checkpoints.size());
    }
    Integer ct = (Integer)t.checkpoints.remove(t.checkpoints.size() - 1);
    int ict = ct.intValue();
    while (t.locks.size() > ict) {
      release(t, info);
    }
    return STATUS_OK;
  }
  
  /**
   * Pops t's newest lock and frees it in its TableLock; returns false once t holds none, which
   * ends the loop in endTransaction.
   */
  private boolean release(Transaction t, String info)
  {
    int sz = t.locks.size();
    if (sz > 0) {
      Lock lock = (Lock)t.locks.remove(sz - 1);
      if (backlog) {
        t.log(info + " UNLOCK", lock);
      }
      TableLock tlock = null;
      synchronized (locks) {
        tlock = (TableLock)locks.get(lock.table);
      }
      synchronized (tlock) {
        tlock.release(lock, t);
      }
      return true;
    }
    return false;
  }
  
  /**
   * Serves one client session. After a handshake of an identity string, a type string and a thread
   * id, it repeats: read a transaction id (0 keeps the previous one), read a command, acknowledge
   * with 0, run the command and write its status. It stays in connections for the whole run, so
   * transfer can wait for it.
   */
  private class ServerConnection extends MvxThread
  {
    /**
     * Current transaction id; admin listings read it to match a connection to its transaction.
     */
    public long tid = 0;
    private IMvxSocket socket;
    private String ident = null;
    private String ctype = null;
    private int threadId = -1;
    private long start_time = System.currentTimeMillis();
    private long last_time = 0;
    /**
     * Flags read by VM_GET_CONNECTIONS; hib_check sets paused while the thread waits out a pause.
     */
    boolean paused = false;
    boolean muxed = false;
    boolean sessionEnd = false;
    /**
     * Cleared by commands that start work and set again by CMD_END; only while it is set can the
     * idle limit end the connection.
     */
    private boolean idle = true;
    
    ServerConnection(MvxSocket socket)
    {
      super(TransactionServer.threadGroup, "ServerConnection");
      this.socket = socket;
    }
    
  	ServerConnection(MuxSocket socket)
  	{
  	  super(TransactionServer.threadGroup, "ServerConnection (MUX)");
  		this.socket = socket;
  		this.muxed = true;
  	}
  	
    public void runThread()
    {
      Long ltid = null;
      try {
        boolean ftid = true;
        synchronized (connections) {
          connections.add(this);
        }
        // A muxed socket carries one extra leading int, and any muxed connection switches the idle
        // limit off server-wide.
        if (muxed) {
          socket.readInt();
          TransactionServer.maxIdleTime = 0;
        }
        ident = socket.readUTF();
        ctype = socket.readUTF();
        threadId = socket.readInt();
        // Runs until the session ends or the server hands over; while a transfer is loading state
        // (shutdown 2) it first waits on transfer.
        while(!sessionEnd && shutdown != 1) {
          if (shutdown == 2) {
            synchronized (transfer) {
              try {
                while (shutdown == 2) transfer.wait();
              }
              catch (InterruptedException e) {}
            }
          }
          // Reads with a timeout of about ten seconds so the loop can check shutdown 1 and the
          // idle limit between reads; the idle clock starts at tmsp, so it measures the time since
          // the last command.
          socket.setSoTimeout(1000 * 10 + 357);
          final boolean[] response = { false };
          long tmsp = System.currentTimeMillis();
          do {
            try {
              long tmp = socket.readLong();
              response[0] = true;  /* Keep client alive */
              // Any long counts as a sign of life; 0 keeps the previous transaction id.
              if (tmp != 0) tid = tmp;
            }
            catch (InterruptedIOException e1) {
              if (shutdown == 1) return;
              if (idle && maxIdleTime > 0 && (System.currentTimeMillis() - tmsp) > maxIdleTime) {
                return;
              }
            }
            catch (EOFException e2) {
              // EOF ends the connection; it is logged only when a transaction id was already in
              // use.
              if (ltid != null && ltid.longValue() != 0) {
                KQLOG.WX("TransactionServer: Unexpected EOF (non-critical), forced client reconnect pending.", e2);
              }
              return;
            }
          }
          while(!response[0]);
          if (ltid == null || ltid.longValue() != tid) {
            ltid = new Long(tid);
          }
          // The first non-zero transaction id on this connection clears an idle record left by an
          // earlier connection with that id.
          if (ftid && tid != 0) {
            synchronized (idleConnections) {
              idleConnections.remove(ltid);
              ftid = false;
            }
          }
          socket.setSoTimeout(0);
          last_time = System.currentTimeMillis();
          // The 0 written right away acknowledges the command before its arguments are read.
          int cmd = socket.readInt();
          socket.writeInt(0);
          socket.flush();
          int status = STATUS_ERROR;
          String info;
          switch (cmd) {
            case(CMD_TRY_LOCK): {
              String ttable = socket.readUTF();
              info = socket.readUTF();
              String tdetails = socket.readUTF();
              int tlength = socket.readInt();
              byte[] tkey = new byte[tlength];
              socket.readSafeBytes(tkey, 0, tlength);
              status = try_lock(ltid, ttable, tkey, info, tdetails) ? STATUS_ERROR : STATUS_OK;
              idle = false;
            } break;
            case(CMD_LOCK): {
              String table = socket.readUTF();
              info = socket.readUTF();
              String details = socket.readUTF();
              int type = socket.readInt();
              int length = socket.readInt();
              byte[] key = new byte[length];
              socket.readSafeBytes(key, 0, length);
              length = socket.readInt();
              byte[] mask = null;
              if (length > 0) {
                mask = new byte[length]; 
                socket.readSafeBytes(mask, 0, length);
              }
              status = lock(ltid, table, key, mask, info, details, type);
              idle = false;
            } break;
            case(CMD_UNLOCK): {
              info = socket.readUTF();
              status = unlock(ltid, info);
            } break;
            case(CMD_BEGIN): {
              info = socket.readUTF();
              int prio = socket.readInt();
              status = beginTransaction(ltid, info, prio, false);
              idle = false;
            } break;
            case(CMD_RESTART): {
              info = socket.readUTF();
              status = restartTransaction(ltid, info);
              idle = false;
              break;
            }
            case(CMD_RENEW): {
              info = socket.readUTF();
              status = renewTransaction(ltid, info);
              idle = false;
            } break;
            case(CMD_END): {
              info = socket.readUTF();
              status = endTransaction(ltid, info);
              idle = true;
            } break;
            case(CMD_END_SESSION): {
              info = socket.readUTF();
              endSession(ltid, info);
              sessionEnd = true;
            } break;
            case(CMD_BACKLOG):
            case(CMD_DUMPSTATE): {
              boolean includeClosed = false;
              if (cmd == CMD_DUMPSTATE) {
                includeClosed = socket.readInt() != 0;
              }
              LogEntry[] log = (cmd == CMD_BACKLOG) ? getBacklog(ltid) : dumpState(includeClosed);
              socket.writeInt(log.length);
              for (int i = 0; i < log.length; i++) {
                socket.writeLong(log[i].time);
                socket.writeUTF(log[i].info);
              }
            } break;
            // Cache commands turn this socket into a long-lived cache stream and leave the loop;
            // after cacheSend the socket is cleared, so finalCleanup leaves it alone.
            case(CMD_CACHE_SEND):  {
              cacheSend(socket); 
              sessionEnd = true; 
              socket = null;
              return;
            }
            case(CMD_CACHE_RECV): {
              cacheRecv(socket); 
              sessionEnd = true; 
              return;
            }
            case(CMD_CHKPT_ADD): {
              info = socket.readUTF();
              status = addCheckpoint(ltid, info);
              break;
            }
            case(CMD_CHKPT_RESTORE): {
              info = socket.readUTF();
              status = restoreCheckpoint(ltid, info);
              break;
            }
            case(CMD_CACHE_CLOSE): {
                cacheClose(socket.readUTF(), socket.readInt());
                break;
            }
          }
          socket.writeInt(status);
          socket.flush();
        }
      }
      catch (Throwable e) {
        // Any failure, socket errors included, ends the session parts of the id with its two low
        // bits cleared.
        endSession(new Long(tid & ~0x3L), "SYSTEM:UNKNOWN");
        sessionEnd = true;
      }
      finally {
        finalCleanup();
      }
    }
    
    /**
     * Runs whenever runThread exits. Leaving connections lets a pending transfer proceed, and a
     * session that used an id but ended without CMD_END_SESSION is remembered in idleConnections
     * under that id.
     */
    public void finalCleanup()
    {
      synchronized (connections) {
        connections.remove(this);
      }
      if (!sessionEnd && tid != 0) {
        synchronized (idleConnections) {
          idleConnections.put(new Long(tid), new IdleServerConnection(this));          
        }
      }
      if (socket != null) {
        socket.close();
        socket = null;
      }
    }
  }
  
  protected void doShutdown(MvxSocket sockClient)
  {
  }
  
  /**
   * Snapshot of a closed connection's identity and timing, listed with STATUS_DISCONNECTED.
   */
  private class IdleServerConnection
  {
    private String ident;
    private String type;
    private int threadId;
    private long start_time;
    private long last_time; 
    
    IdleServerConnection(ServerConnection sc)
    {
      this.ident = sc.ident;
      this.type = sc.ctype;
      this.threadId = sc.threadId;
      this.start_time = sc.start_time;
      this.last_time = sc.last_time;
    }
  }
  
  /**
   * Cache receiver sockets keyed by "jvmId#seqno", so cacheClose can close one from another
   * connection.
   */
  private HashMap recvSockets = new HashMap();
  
  /**
   * Turns the connection into a cache feed from one peer: after its jvm id and sequence number it
   * reads entries made of lfn, definition name, qualified table and a length-prefixed byte block,
   * and queues each entry to every CacheSender with a different jvm id. It reads in 1 s slices so
   * it can unregister and close on shutdown 1; any error closes the socket and ends it.
   */
  private void cacheRecv(IMvxSocket socket) {
      String jvmId;
      int seqno;
    // Leaving connections keeps this long-lived stream from blocking a transfer.
    synchronized (connections) {
        connections.remove(Thread.currentThread());
        seqno = 0;
        jvmId = null;
    }
        try {
            jvmId = socket.readUTF();
            seqno = socket.readInt();
            Thread.currentThread().setName("TSCacheRecvThread:" + jvmId + "#" + seqno);
            synchronized (recvSockets) {
                recvSockets.put(jvmId + "#" + seqno, socket);
            }
            while (shutdown != 1) {
                int lfn = -2;
                boolean response = false;
                socket.setSoTimeout(1000);
                do {
                    try {                    
                        lfn = socket.readInt();
                        response = true;                        
                    } catch (InterruptedIOException e) {
                        if (shutdown == 1) {                           
                            synchronized (recvSockets) {
                                recvSockets.remove(jvmId + "#" + seqno);
                                socket.close();
                                return;
                            }
                        }
                    }
                } while (!response);                    
                socket.setSoTimeout(0);

                String defName = socket.readUTF();
                String qualifiedTable = socket.readUTF();
                
                byte[] data = null;
                int sz = socket.readInt();
                if (sz > 0) {
                    data = new byte[sz];
                    socket.readSafeBytes(data, 0, sz);
                }
                Transactor.SmartCacheEntry sce = new Transactor.SmartCacheEntry(defName, qualifiedTable, data, lfn);
                
                /* distribute */
                synchronized (cacheSenderList) {
                    for (Iterator it = cacheSenderList.iterator(); it.hasNext();) {
                        CacheSender cs = (CacheSender)it.next();
                        if (cs.jvmId.equals(jvmId)) {  /* Don't send to senderJVM */
                            continue;
                        }
                        synchronized (cs) {
                            // A subscriber whose current batch started over 30 s ago counts as
                            // stuck: its socket is closed and it is dropped from the list.
                            if (cs.lastSendStart > 0 && (System.currentTimeMillis() - cs.lastSendStart) > 30000) {
                                cs.socket.close();
                                it.remove();
                                continue;
                            }
                            cs.sendItems.add(sce);
                            cs.notify();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            socket.close();
        }
  }

  /**
   * Closes and forgets the receiver socket for jvmId#seqno; unknown keys are ignored.
   */
  private void cacheClose(String jvmId, int seqno) {
      synchronized (recvSockets) {
          IMvxSocket sock = (IMvxSocket)recvSockets.remove(jvmId + "#" + seqno);
          if (sock != null) {
              sock.close();
          }
      }
  }
  
  /**
   * Entry queue for one subscriber; lastSendStart is 0 while idle and the batch start time while
   * writing, which cacheRecv checks to drop stuck subscribers.
   */
  private class CacheSender {
      String jvmId;
      IMvxSocket socket;
      long lastSendStart;
      ArrayList sendItems = new ArrayList();
  }
  
  /**
   * Turns the connection into a cache feed to one peer: it registers a CacheSender under the
   * peer's jvm id, then repeatedly waits for queued entries, moves them to a local list under the
   * monitor and writes them in the layout cacheRecv reads, sending a null or empty data block as
   * length 0. A write failure closes the socket, unregisters and returns.
   */
  private void cacheSend(IMvxSocket socket) throws IOException 
  {
   synchronized (connections) {
       connections.remove(Thread.currentThread());
   }
  
   String jvmId = socket.readUTF();
   CacheSender cs = new CacheSender();
   cs.jvmId = jvmId;
   cs.socket = socket;
   synchronized (cacheSenderList) { 
       cacheSenderList.add(cs);
   }
   Thread.currentThread().setName("TSCacheSendThread:" + jvmId);
   ArrayList listCopy = new ArrayList();
   while (!isCondemned()) {
       int i;
       synchronized (cs) {
           i = 0;
           cs.lastSendStart = 0;
           while (cs.sendItems.size() == 0) {
               try { cs.wait(); } catch (InterruptedException ie) {} 
           }
           // Copying out under the monitor lets cacheRecv keep adding entries while this batch is
           // written unlocked.
           listCopy.addAll(cs.sendItems);
           cs.sendItems.clear();
           cs.lastSendStart = System.currentTimeMillis();
       }
       try {
           for (;i < listCopy.size();i++) {
               Transactor.SmartCacheEntry sce = (Transactor.SmartCacheEntry)listCopy.get(i);
               socket.writeInt(sce.lfn);
               socket.writeUTF(sce.defName);
               socket.writeUTF(sce.qualifiedTable);
               if (sce.data == null || sce.data.length == 0) {
                   socket.writeInt(0);
               } else {
                   socket.writeInt(sce.data.length);
                   socket.write(sce.data, 0, sce.data.length);
               }
           }
           socket.flush();
       } catch (Throwable t) {
           socket.close();
           synchronized (cacheSenderList) {
               cacheSenderList.remove(cs);                   
           }
           return;
       }
       listCopy.clear();
   }
  }

  /**
   * Admin connection started for any first int other than the two connection markers; every
   * handled command ends with a flush.
   */
  class VMProxyConnection extends SvcConnection
  {
   VMProxyConnection(MvxSocket socket, int icmd)
   {
     super(socket, icmd);
     setName("VMProxyConnection");
   }
   
   protected boolean doCommand(final int cmd) throws IOException
   {
     switch(cmd)
     {
       case VM_GET_STATUS:
       {
         int status = STATUS_UP;
         synchronized (hib) {
           if (hib[0] != 0) {
             status = STATUS_PAUSED;
           }
         }
         sockClient.writeInt(status);
       }
         break;
       // Writes one record per live connection that finished its handshake, newest first, then one
       // per idle record; each record starts with 1, the list ends with 0, and an empty type
       // string is shown as "Super".
       case VM_GET_CONNECTIONS:
         /* Lock the connections array */
         synchronized(connections)
         {
           /* walk connections and report to the client */
           int count = connections.size();
           for (int i = count - 1; i >= 0; i--)
           {
             ServerConnection sc = (ServerConnection)connections.get(i);
             if (sc.ident != null) {
               sockClient.writeInt(1);
               sockClient.writeUTF(sc.ident);
               sockClient.writeUTF(sc.ctype.equals("") ? "Super" : sc.ctype);
               sockClient.writeInt(sc.threadId);
               sockClient.writeLong(sc.start_time);
               sockClient.writeLong(sc.last_time);
               // A live connection is PAUSED, RESTARTING during any transfer phase, RECONNECT when
               // its current transaction is closed, and otherwise UP.
               int sts = sc.paused ? STATUS_PAUSED : shutdown != 0 ? STATUS_RESTARTING : STATUS_UP;
               if (sts == STATUS_UP && sc.tid > 0) {
                 Transaction t = currentTransaction(new Long(sc.tid));
                 if (t != null && t.isClosed()) {
                   sts = STATUS_RECONNECT;
                 }
               }
               sockClient.writeInt(sts);
             }
           }
         }
         synchronized (idleConnections)
         {
           Iterator it = idleConnections.values().iterator();
           while (it.hasNext()) {
             IdleServerConnection isc = (IdleServerConnection)it.next();
             sockClient.writeInt(1);
             sockClient.writeUTF(isc.ident);
             sockClient.writeUTF(isc.type.equals("") ? "Super" : isc.type);
             sockClient.writeInt(isc.threadId);
             sockClient.writeLong(isc.start_time);
             sockClient.writeLong(isc.last_time);
             sockClient.writeInt(STATUS_DISCONNECTED);
           }
           sockClient.writeInt(0);
         }
         break;
       case VM_PAUSE: 
         // Pause and resume reply with hibernate's packed value or 0.
         sockClient.writeInt(hibernate(-1));
         break;
       case VM_RESUME: 
         sockClient.writeInt(hibernate(1));
         break;
       case VM_GET_STATS: 
         // Reads the op bits for getStatistics and replies with its string.
         sockClient.writeUTF(TransactionServer.this.getStatistics(sockClient.readInt()));
         break;
       // Lists tables that currently hold lock entries, sorted by name, each as 1, name and entry
       // count, and ends with 0; nothing is listed during a transfer.
       case VM_GET_LOCKED_TABLES: 
         if (shutdown == 0) {
           ArrayList list = new ArrayList();
           synchronized (locks) {
             Iterator j = locks.keySet().iterator();
             while (j.hasNext()) {
               list.add(j.next());
             }
           }
           int count = list.size();
           if (count > 0) {
             Collections.sort(list);
             for (int i = 0; i < count; i++) {
               TableLock tl = null;
               Object table = list.get(i);
               synchronized (locks) {
                 tl = (TableLock)locks.get(table);
               }
               int lockCount = 0;
               synchronized (tl) {
                 lockCount = tl.locks.size();
               }
               if (lockCount > 0) {
                 sockClient.writeInt(1);
                 sockClient.writeUTF((String)table);
                 sockClient.writeInt(lockCount);
               }
             }
           }
         }
         sockClient.writeInt(0);
         break;
       // For one table, lists each lock whose owner traces to a live connection: the owner's id is
       // found by scanning trans for the same object, then the connection with that tid. Each
       // record is 1, lock name, thread id, type and identity, and the list ends with 0.
       case VM_GET_TABLE_LOCKS: 
         if (shutdown == 0) {
           String table = sockClient.readUTF();
           TableLock tl = null;
           synchronized (locks) {
             tl = (TableLock)locks.get(table);
           }
           if (tl != null) {
             HashMap lm = null;
             synchronized (tl) {
               lm = new HashMap(tl.locks);
             }
             int count = lm.size();
             if (count > 0) {
               Iterator i = lm.keySet().iterator();
               while (i.hasNext()) {
                 Lock lock = (Lock)i.next();
                 ArrayList olist = (ArrayList)lm.get(lock);
                 Transaction owner = (Transaction)olist.get(0);
                 if (owner != null) {
                   long tid = 0;
                   synchronized (trans) {
                     for (Iterator j = trans.keySet().iterator(); j.hasNext();) {
                       Long ltid = (Long)j.next();
                       if (trans.get(ltid) == owner) {
                         tid = ltid.longValue();
                         break;
                       }
                     }
                   }
                   if (tid > 0) {
                     ServerConnection sc = null;
                     synchronized (connections) {
                       int scc = connections.size();
                       for (int k = 0; k < scc; k++) {
                         if (((ServerConnection)connections.get(k)).tid == tid) {
                           sc = ((ServerConnection)connections.get(k));
                           break;
                         }
                       }
                     }
                     if (sc != null) {
                       sockClient.writeInt(1);
                       sockClient.writeUTF(lock.name);
                       sockClient.writeInt(sc.threadId);
                       sockClient.writeUTF(sc.ctype);
                       sockClient.writeUTF(sc.ident);
                     }
                   }
                 }
               }
             }
           }
         }
         sockClient.writeInt(0);
         break;
       // Unknown commands are answered with 1.
       default:
         sockClient.writeInt(1);
         break;
     }
     sockClient.flush();
     
     // Returns false once this server has handed over (shutdown 1).
     return shutdown != 1;
   }
    
  }
}
