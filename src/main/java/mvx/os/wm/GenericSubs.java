/*
 * Runs the socket server shared by the Subs services. runThread starts a lifetime checker and a
 * multicast listener, then accepts connections on port and passes each socket to the subclass's
 * startConnection, where SubsConnection maps command codes to the abstract do* handlers. LifeCheck
 * moves the VM status between numeric states and, once the VM is due to stop, starts a
 * ShutdownThread that unregisters from the local MvxServer and stops every thread in the group.
 * notifyServer registers with MvxServer at startup when bNotify is set, on a multicast request, or
 * after too long without a REMEMBER.
 */
package mvx.os.wm;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.util.KQLOG;

/** Server for all Subs types
 *
 */
public abstract class GenericSubs extends GenericVM {
	public static final int RESERVEJOB = 11;

	public static final int GETPROFDATA = 12;

	public static final int SETPROF = 13;

	public static final int DEFAULT_PORT = 6100;

	public static final int DEFAULT_USRPORT = 200;

	public final static int NOTFOUND = 2;

	/**
	 * Filled from the directory's Subs base port by initParameters, with 6100 as the default; each
	 * instance copies it into port at construction, so later changes leave existing instances
	 * alone.
	 */
	protected static int argPort = DEFAULT_PORT;

	protected int port = argPort;

	/**
	 * Local MvxServer port, used both as the connect target for notify and unregister and as the
	 * port the ServerCast multicast socket binds to.
	 */
	private static int serverPort;

	static int p_maxJobs = 0;

	static int p_maxSubs = 0;

	int flags = 0;

	/**
	 * Static, so setNotify on any instance changes it for every GenericSubs loaded by this class
	 * loader.
	 */
	static boolean bNotify = false;

	MvxServerSocket sockServer;

	static int subsCounter;

	ThreadGroup tgSubs;

	long reserveTime = 0;

	String key = "";

	static String serviceName = null;

	/**
	 * The three limits are in minutes, and LifeCheck tests each only when it is above 0, so 0
	 * disables that check.
	 */
	static int p_maxLife = 0;

	static int p_maxIdle = 0;

	static int p_maxLost = 0;

	/**
	 * Stays at MAX_VALUE until LifeCheck stamps the current time at its start.
	 */
	long idleTime = Long.MAX_VALUE;

	/**
	 * While this holds MAX_VALUE, time minus rememberTime is negative, so the lost check in
	 * LifeCheck cannot fire before the first REMEMBER arrives.
	 */
	long rememberTime = Long.MAX_VALUE;

	/**
	 * LifeCheck holds this lock while it checks for zero active jobs and starts the shutdown.
	 */
	Object jobSync = new Object();

	static {
		// Runs once at class load, so the limits and argPort are set before any constructor copies
		// argPort into port.
		initParameters();
	}

	GenericSubs(ThreadGroup tg, String serviceName) {
		super(tg, serviceName);
		// The static name is overwritten by each constructor, so getServiceName reports the
		// service constructed last.
		GenericSubs.serviceName = serviceName;
		tgSubs = tg;
	}

	static String getServiceName() {
		return serviceName;
	}

	public void setNotify(boolean bNotify) {
		GenericSubs.bNotify = bNotify;
	}

	boolean notifyServer() {
		// Up to 60 attempts with a one-second sleep after each failure, about a minute in all; the
		// log line appears on attempts 6, 12, ... 54.
		for(int i = 0; i < 60; i++) {
			if(i > 0 && i % 6 == 0) { // log every 6 attempts
				KQLOG.I(getServiceName() + ": trying to notify MvxServer 127.0.0.1:" + serverPort);
			}
			try {
				MvxSocket sock = new MvxSocket(1, "127.0.0.1", serverPort);
				sock.writeInt(94);
				sock.writeInt(port);
				sock.writeInt(flags);
				sock.writeUTF(key);
				sock.flush();
				// The server's reply decides the result, and 0 means accepted; a non-zero reply
				// returns false at once without retrying, and only an IOException leads to another
				// attempt.
				boolean bOK = (sock.readInt() == 0);
				sock.writeInt(98);
				sock.flush();
				sock.close();
				return bOK;
			} catch(IOException ex) {
				MvxThread.sleepSeconds(1);
			}
		}
		KQLOG.E(getServiceName() + ": could not notify MvxServer");
		return false;
	}

	abstract void startConnection(MvxSocket sock);

	abstract int getActiveJobCount();

	abstract int getReservedJobCount();

	abstract void doReserveJob(MvxSocket sockClient);

	abstract void doFindJobList(MvxSocket sockClient);

	abstract void doFindJob(MvxSocket sockClient);

	abstract void doGetJobCount(MvxSocket sockClient);

	abstract void doSetProf(MvxSocket sockClient);

	abstract void doGetProfData(MvxSocket sockClient);

	public void runThread() {
		KQLOG.load();

		// Both helper threads start before serverLoop blocks in accept, because serverLoop only
		// returns when the server stops.
		new LifeCheck().start();
		new ServerCast().start();
		serverLoop();
	}

	private void serverLoop() {
		MvxSocket sock;

		try {
			// The socket is opened before notifyServer, so the port is already listening when
			// MvxServer is told about it.
			sockServer = new MvxServerSocket(1, port, 100);
			// Initiate connection
			if(bNotify) {
				notifyServer();
			}
			if(KQLOG.debF) {
				KQLOG.D("RemoteSQL:" + port);
			}
			for(;;) {
				// The condemned flag is checked only between accepts. An InterruptedIOException
				// loops back to check it again, and any other IOException leaves the loop and is
				// logged unless the VM was killed.
				if(isCondemned()) break;
				try {
					sock = (MvxSocket)sockServer.accept();
				} catch(IOException ex) {
					if(ex instanceof InterruptedIOException) {
						continue;
					}
					throw(ex);
				}
				// Spawn child thread
				startConnection(sock);
			}
		} catch(IOException ex) {
			if(!isKilled()) {
				KQLOG.EX(ex);
			}
		}
	}

	public void finalCleanup() {
		try {
			sockServer.close();
		} catch(IOException ex) {
			KQLOG.WX(ex);
		}
	}

	/**
	 * The delay defaults to the grace period and is replaced by the int the client sends; if that
	 * read fails, the default stays. A negative value cancels. If a ShutdownThread is already
	 * pending, a new request only sets the flag and keeps the earlier timer.
	 */
	protected void doShutdown(MvxSocket sockClient) {
		int delay = SysParms.getGRACE();

		if(sockClient != null) {
			try {
				delay = sockClient.readInt();
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}

		if(delay < 0) {
			KQLOG.I(getServiceName() + ": Shutdown canceled.");
			setShutdown(false);
		} else {
			KQLOG.I(getServiceName() + ": Shutdown starting in " + delay + " seconds.");

			setShutdown(true);
			if(threadShutdown == null) {
				threadShutdown = new ShutdownThread(delay);
				threadShutdown.start();
			}
		}
	}

	/**
	 * Replies 0 before setting status 1; doResume does the same and sets status 0.
	 */
	void doSuspend(MvxSocket sock) {
		System.out.println("*********************Here the new DBResourcePool will be suspend");
		try {
			sock.writeInt(0);
			sock.flush();
		} catch(IOException ex) {
			KQLOG.WX(ex);
		}
		setStatus(1);
	}

	void doResume(MvxSocket sock) {
		System.out.println("*****************Here the new DBResourcePool will be resumed");
		try {
			sock.writeInt(0);
			sock.flush();
		} catch(IOException ex) {
			KQLOG.WX(ex);
		}
		setStatus(0);
	}

	protected ShutdownThread threadShutdown = null;

	/**
	 * After sleeping it checks getShutdown again, so a cancel that arrives during the wait just
	 * clears threadShutdown.
	 */
	private class ShutdownThread extends MvxThread {
		int delay;

		ShutdownThread(int delay) {
			this.delay = delay;
			setName("ShutdownThread");
			setDaemon(true);
		}

		public void runThread() {
			// Shutdown the job and all subs in the VM
			sleepSeconds(delay);
			if(GenericSubs.this.getShutdown()) {
				// Unregister from MvxServer and mark as condemned (killed)
				try {
					// The unregister message goes to the local MvxServer. Any IOException is
					// ignored, so the VM is still condemned and its threads are stopped.
					MvxSocket sock = new MvxSocket(1, "127.0.0.1", serverPort);
					sock.writeInt(81);
					sock.writeUTF("127.0.0.1");
					sock.writeInt(port);
					sock.writeInt(98);
					sock.flush();
					sock.close();
				} catch(IOException ex) {
				}

				GenericSubs.this.setCondemned(true);

				KQLOG.I(getServiceName() + ": shutdown starting...");

				// Stop all remaining threads
				int count = tgSubs.activeCount();
				Thread[] tl = new Thread[count];
				tgSubs.enumerate(tl);

				for(int i = 0; i < count; i++) {
					if(tl[i] != null && tl[i] != this) {
						KQLOG.I(getServiceName() + ": stopping thread " + tl[i].getName());
						ThreadKiller.kill(tl[i], SysParms.getGRACE(), true);
					}
				}
				if(MvxProfiler.getGlobalProfile()) {
					MvxProfiler.dumpGlobalProfile();
				}
				threadShutdown = null;

				// if this is the last VM, exit
				if(GenericVM.getVMCount() == 1) {
					KQLOG.I(getServiceName() + ":Waiting to exit.");
					MvxThread.sleepSeconds(SysParms.getGRACE() * 2);
					System.exit(0);
				} else {
					KQLOG.I(getServiceName() + ":Shutdown finished (" + GenericVM.getVMCount() + ")");
				}
			} else {
				threadShutdown = null;
			}
		}
	}

	// Build an id from the local host address and the given port
	static byte[] getId(int port) {
		// The first four bytes of the local address are followed by the port in big-endian order;
		// port 6100 (0x17D4) gives 0x17 and 0xD4. Returns null if the local host cannot be
		// resolved.
		byte[] id = new byte[6];
		byte[] ida;

		try {
			ida = InetAddress.getLocalHost().getAddress();
		} catch(UnknownHostException ex) {
			KQLOG.EX("Error in RemoteSQL.getId:", ex);
			return null;
		}
		id[0] = ida[0];
		id[1] = ida[1];
		id[2] = ida[2];
		id[3] = ida[3];
		id[4] = (byte)(port >> 8);
		id[5] = (byte)(port & 0xff);
		return id;
	}

	void doRemember(MvxSocket sock) {
		// Resets the lost timer that LifeCheck compares with p_maxLost, then replies 0.
		rememberTime = System.currentTimeMillis();
		try {
			sock.writeInt(0);
			sock.flush();
		} catch(IOException ex) {
			KQLOG.WX(ex);
		}
	}

	class SubsConnection extends GenericVM.SvcConnection {

		SubsConnection(MvxSocket sockClient) {
			super(sockClient);
			setProperty("Client Address", sockClient.getInetAddress().getHostName());
		}

		/**
		 * Each known code passes the same client socket to its handler, and unknown codes are only
		 * logged. Both paths return true. Logging requires bit 2 of comF, and REMEMBER also
		 * requires debF.
		 */
		public boolean doCommand(int cmd) throws IOException {
			switch(cmd) {
			case RESERVEJOB:
				if((KQLOG.comF & 2) != 0) {
					KQLOG.C(2, getServiceName() + ":RESERVEJOB");
				}
				doReserveJob(sockClient);
				break;
			case 82:
				if((KQLOG.comF & 2) != 0) {
					KQLOG.C(2, getServiceName() + ":FINDJOBLIST");
				}
				doFindJobList(sockClient);
				break;
			case 87:
				if((KQLOG.comF & 2) != 0) {
					KQLOG.C(2, getServiceName() + ":FINDJOB");
				}
				doFindJob(sockClient);
				break;
			case 9:
				if((KQLOG.comF & 2) != 0) {
					KQLOG.C(2, getServiceName() + ":GETJOBCOUNT");
				}
				doGetJobCount(sockClient);
				break;
			case GETPROFDATA:
				if((KQLOG.comF & 2) != 0) {
					KQLOG.C(2, getServiceName() + ":GETPROFDATA");
				}
				doGetProfData(sockClient);
				break;
			case SETPROF:
				if((KQLOG.comF & 2) != 0) {
					KQLOG.C(2, getServiceName() + ":SETPROF");
				}
				doSetProf(sockClient);
				break;
			case 85:
				if((KQLOG.comF & 2) != 0) {
					KQLOG.C(2, getServiceName() + ":SUSPEND");
				}
				doSuspend(sockClient);
				break;
			case 84:
				if((KQLOG.comF & 2) != 0) {
					KQLOG.C(2, getServiceName() + ":RESUME");
				}
				doResume(sockClient);
				break;
			case 79:
				if(KQLOG.debF && (KQLOG.comF & 2) != 0) {
					KQLOG.C(2, "MvxSubs:REMEMBER");
				}
				doRemember(sockClient);
				break;
			default:
				KQLOG.E(getServiceName() + ":invalid request " + cmd);
				break;
			}
			return true;
		}
	}

	/**
	 * Every 10 seconds, in status 0 it sets status 3 once the minutes since startTime reach
	 * p_maxLife. Otherwise it refreshes idleTime while jobs are active, or sets status 4 after
	 * p_maxIdle idle minutes. A status-4 VM that gets jobs again returns to 0. For example, with
	 * p_maxIdle 15 and no jobs, status 4 is set after 15 minutes, and the shutdown starts on that
	 * same pass.
	 */
	private class LifeCheck extends MvxThread {
		LifeCheck() {
			setName("Subs.LifeCheck");
			setDaemon(true);
		}

		public void runThread() {
			long time;

			idleTime = System.currentTimeMillis();

			for(;;) {
				if(isCondemned()) break;
				sleepSeconds(10);

				if(getVMStatus() == 0) {
					time = System.currentTimeMillis();
					if(p_maxLife > 0 && p_maxLife <= (time - GenericSubs.this.startTime) / 60000) {
						KQLOG.L(serviceName + " exceeded maximum lifetime " + p_maxLife);
						setVMStatus(3);
						continue;
					} else {
						if(getActiveJobCount() != 0) {
							idleTime = System.currentTimeMillis();
						} else if(p_maxIdle > 0 && p_maxIdle <= (time - idleTime) / 60000) {
							KQLOG.L(serviceName + " exceeded maximum idletime " + p_maxIdle);
							setVMStatus(4);
							continue;
						}
					}
				} else { // idle VM that got work again becomes available
					if(getVMStatus() == 4 && getActiveJobCount() != 0) {
						setVMStatus(0);
						continue;
					}
				}

				synchronized(jobSync) {
					// Parsed as (status 3 or 4 with no active jobs) or status 5, so status 5 shuts
					// down even while jobs remain; LifeCheck then sets status 2 and ends.
					if(((getVMStatus() == 3) || (getVMStatus() == 4)) && (getActiveJobCount() == 0)
							|| getVMStatus() == 5) {
						setVMStatus(2);
						setShutdown(true);
						if(threadShutdown == null) {
							int delay = SysParms.getGRACE();
							KQLOG.L(getServiceName() + ":Shutdown starting in " + delay + " seconds.");
							threadShutdown = new ShutdownThread(delay);
							threadShutdown.start();
						}
						return;
					}
				}
				if(getVMStatus() != 2) {
					time = System.currentTimeMillis();
					if(p_maxLost > 0 && p_maxLost <= (time - rememberTime) / 60000) {
						KQLOG.L(getServiceName() + " has been lost for " + (time - rememberTime) / 60000 + " minutes");
						// If notifyServer fails after all its retries, status 5 is set, and the
						// next pass starts the shutdown.
						if(!notifyServer()) {
							setVMStatus(5);
						}
					}
				}
			}
		}
	}

	private class ServerCast extends MvxThread {
		ServerCast() {
			setName("Subs.ServerCast");
			setDaemon(true);
		}

		/**
		 * Joins the multicast group on serverPort and looks only at the first byte of each
		 * datagram, which reuses one buffer. A 94 triggers notifyServer unless shutdown is set.
		 * receive blocks, so the condemned flag is checked only after a datagram arrives, and any
		 * exception ends the thread after logging.
		 */
		public void runThread() {
			try {
				InetAddress group = InetAddress.getByName("224.0.0.1");
				MulticastSocket s = new MulticastSocket(serverPort);
				s.joinGroup(group);
				byte[] buf = new byte[1000];
				DatagramPacket recv = new DatagramPacket(buf, buf.length);

				for(;;) {
					if(isCondemned()) break;
					s.receive(recv);
					KQLOG.L("Received server datagram " + buf[0]);
					if(buf[0] == 94) {
						if(!GenericSubs.this.getShutdown()) {
							KQLOG.L("Notify server, status" + getVMStatus());
							notifyServer();
						}
					}
				}
				s.leaveGroup(group);
			} catch(Exception ex) {
				KQLOG.EX("ServerCast:", ex);
			}
		}
	}

	@Override
	public String getAddr() {
		// Returns an empty string if the local host address cannot be resolved.
		String localhost = "";
		try {
			localhost = InetAddress.getLocalHost().getHostAddress();
		} catch(Exception ex) {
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
	 * Each getter receives the current value as its default, so the values set in the field
	 * declarations apply when the directory has no entry.
	 */
	private static void initParameters() {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		argPort = mdir.getSubsBaseport(argPort);
		serverPort = MvxServer.getLocalPort(mdir);
		p_maxJobs = mdir.getSubsMaxJobs(p_maxJobs);
		p_maxSubs = mdir.getServerMaxsubs(p_maxSubs);
		p_maxLife = mdir.getSubsMaxlife(p_maxLife);
		p_maxIdle = mdir.getSubsMaxidle(p_maxIdle);
		p_maxLost = mdir.getSubsMaxlost(p_maxLost);
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";

}
