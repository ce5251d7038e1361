package mvx.db.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

import mvx.db.dal.DALProperties;
import mvx.db.dta.CSYNBR;
import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryCL;
import mvx.os.wm.MvxSubs;
import mvx.runtime.MvxSession;

/**
 * A table opened through the session's MvxDBProvider with strategy SQL, on the DB2 stand-in:
 * an H2 database under target/ that gets the shipped schema on first use.
 */
public class GenericMDBSqlTest {

	@Test
	public void writeChainReadDelete() throws Throwable {
		MvxDirectoryCL.parseArg("-Druntime.log.path:target/log");
		File db = new File("target/db/GenericMDBSqlTest");
		new File(db.getPath() + ".mv.db").delete();
		MvxDirectoryCL.parseArg("-Ddb.con.source:" + db.getAbsolutePath());
		MvxDirectoryCL.parseArg("-Ddb.con.url:jdbc:db2:" + db.getAbsolutePath());
		DALProperties.clear(); // read again, should another test have read them
		// record locks are taken from a transaction server, as the supervisor starts it
		ServerSocket free = new ServerSocket(0);
		MvxDirectoryCL.parseArg("-Dtransaction.server.port:" + free.getLocalPort());
		free.close();
		new TransactionServer().start();
		final Throwable[] failure = new Throwable[1];
		// a session belongs to a job, a job to the thread group of a subsystem (not started here)
		MvxSubs subs = MvxSubs.construct(6199, 0);
		Thread starter = new Thread(subs.getThreadGroup(), "starter") {
			public void run() {
				MvxJob job = new MvxJob() {
					public void run() {
						try {
							check();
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

	static void check() {
		// the session takes its job number from CSYNBR
		MvxSession session = new MvxSession(null, null, null, "TEST", "MOVEX", null);
		CSYNBR NBR = (CSYNBR) session.getMDB("CSYNBR");
		assertTrue(write(NBR, 'A', 11));
		assertTrue(write(NBR, 'B', 12));

		key(NBR, 'A');
		assertTrue(NBR.CHAIN("00", NBR.getKey("00")));
		assertEquals(11, NBR.getNBNR());

		key(NBR, ' ');
		NBR.SETLL("00", NBR.getKey("00", 3));
		assertTrue(NBR.READE("00", NBR.getKey("00", 3)));
		assertEquals(11, NBR.getNBNR());
		assertTrue(NBR.READE("00", NBR.getKey("00", 3)));
		assertEquals(12, NBR.getNBNR());
		assertFalse(NBR.READE("00", NBR.getKey("00", 3)));

		for (char id = 'A'; id <= 'B'; id++) {
			key(NBR, id);
			assertTrue(NBR.DELET("00", NBR.getKey("00")));
			assertFalse(NBR.CHAIN("00", NBR.getKey("00")));
		}
	}

	private static void key(CSYNBR NBR, char id) {
		NBR.clear();
		NBR.setCONO(1);
		NBR.setDIVI().move("TST");
		NBR.setNBTY().move("T1");
		NBR.setNBID(id);
	}

	private static boolean write(CSYNBR NBR, char id, long nr) {
		key(NBR, id);
		NBR.setNBDE().move("Test series " + id);
		NBR.setNBNR(nr);
		return NBR.WRITE("00");
	}
}
