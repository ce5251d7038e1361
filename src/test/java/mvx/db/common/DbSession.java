package mvx.db.common;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import mvx.db.dal.DALProperties;
import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryCL;
import mvx.os.wm.MvxSubs;

/**
 * What the database tests share in one VM, as the program has it once per VM: the DB2 stand-in
 * (an H2 database under target/ that gets the shipped schema on first use), a transaction server
 * on a free port, and a subsystem (not started) whose thread group the jobs run in.
 */
public final class DbSession {

	/** Test code run as a job. */
	public interface Body {
		void run() throws Throwable;
	}

	private static MvxSubs subs;

	/** runtime.ramdb.go2disk.directory */
	public static File ramdb;

	/** Settings, database and transaction server, once per VM. */
	public static synchronized void setUp() throws Exception {
		if (subs != null)
			return;
		MvxDirectoryCL.parseArg("-Druntime.log.path:target/log");
		// a directory of this VM's own: other VMs may run the tests in the same tree at the same time
		File dir = new File("target/db/vm" + System.currentTimeMillis() + "-" + System.nanoTime() % 1000000);
		ramdb = new File(dir, "ramdb");
		ramdb.mkdirs();
		File db = new File(dir, "MvxDbTest");
		dir.deleteOnExit();
		ramdb.deleteOnExit();
		new File(db.getPath() + ".mv.db").deleteOnExit();
		new File(db.getPath() + ".trace.db").deleteOnExit();
		MvxDirectoryCL.parseArg("-Ddb.con.source:" + db.getAbsolutePath());
		MvxDirectoryCL.parseArg("-Ddb.con.url:jdbc:db2:" + db.getAbsolutePath());
		DALProperties.clear(); // read again, should another test have read them
		MvxDirectoryCL.parseArg("-Druntime.ramdb.go2disk.directory:" + ramdb.getAbsolutePath());
		// record locks are taken from a transaction server, as the supervisor starts it
		ServerSocket free = new ServerSocket(0);
		MvxDirectoryCL.parseArg("-Dtransaction.server.port:" + free.getLocalPort());
		free.close();
		if (TransactionClient.serverPort != free.getLocalPort()) // read once per VM: never take over another server
			throw new IllegalStateException("transaction server port read before the test set it");
		new TransactionServer().start();
		for (int i = 0; i < 50; i++) {
			try {
				new Socket(TransactionClient.serverHost, TransactionClient.serverPort).close();
				break;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		// a session belongs to a job, a job to the thread group of a subsystem
		subs = MvxSubs.construct(6199, 0);
	}

	/** Runs body as a job of the subsystem and rethrows what it threw. */
	public static void run(final Body body) throws Throwable {
		setUp();
		final Throwable[] failure = new Throwable[1];
		Thread starter = new Thread(subs.getThreadGroup(), "starter") {
			public void run() {
				MvxJob job = new MvxJob() {
					public void run() {
						try {
							body.run();
						} catch (Throwable t) {
							failure[0] = t;
						}
					}
				};
				job.start();
				try {
					job.join();
				} catch (InterruptedException e) {
					failure[0] = e;
				}
			}
		};
		starter.start();
		starter.join();
		if (failure[0] != null)
			throw failure[0];
	}
}
