package mvx.db.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

import mvx.db.dta.CSYNBR;
import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryCL;
import mvx.os.wm.MvxSubs;
import mvx.os.wm.html.SViewServer;
import mvx.runtime.MvxSession;

/**
 * A QTEMP duplicate (CDUPOBJ) is a RamDb of the session: past runtime.ramdb.go2disk.threshold
 * records (1024 by default) its records go to a file, and it keeps reading in key order.
 */
public class RamDbTest {

	private static final int N = 1100;

	@Test
	public void qtempCopySpillsToDiskAndReadsInKeyOrder() throws Throwable {
		DbSession.run(new DbSession.Body() {
			public void run() {
				check();
			}
		});
	}

	static void check() {
		MvxSession session = new MvxSession(null, null, null, "TEST", "MOVEX", null);
		session.CDUPOBJ("CSYNBR", "CSYNBR");
		CSYNBR NBR = (CSYNBR) session.getMDB("CSYNBR");
		assertEquals(GenericMDB.MDB_STRAT_RAMDB, NBR.getStratType());
		for (int i = N - 1; i >= 0; i--) {
			key(NBR, i);
			NBR.setNBNR(i);
			assertTrue(NBR.WRITE("00"));
		}
		assertTrue("records went to a RAMDISK file", ramDiskFile(session.transactor.getTid()));

		key(NBR, 700);
		assertTrue(NBR.CHAIN_LOCK("00", NBR.getKey("00")));
		assertEquals(700, NBR.getNBNR());
		NBR.setNBNR(9700);
		assertTrue(NBR.UPDAT("00"));
		key(NBR, 701);
		NBR.DELET("00", NBR.getKey("00"));
		key(NBR, 701);
		assertFalse(NBR.CHAIN("00", NBR.getKey("00")));

		key(NBR, 0);
		NBR.SETLL("00", NBR.getKey("00", 2));
		int i = 0;
		while (NBR.READE("00", NBR.getKey("00", 2))) {
			if (i == 701)
				i++;
			assertEquals(i == 700 ? 9700 : i, NBR.getNBNR());
			i++;
		}
		assertEquals(N, i);
		// the duplicate is the session's own: nothing reached the database
		assertEquals("0", session.SQL("SELECT COUNT(*) FROM CSYNBR WHERE NBDIVI = 'RAM'", 1)[1].toString().trim());
	}

	/** an update by a key that is not there changes no record */
	@Test
	public void updateByAMissingKeyChangesNothing() throws Throwable {
		DbSession.run(new DbSession.Body() {
			public void run() {
				MvxSession session = new MvxSession(null, null, null, "TEST", "MOVEX", null);
				session.CDUPOBJ("CSYNBR", "CSYNBR");
				CSYNBR NBR = (CSYNBR) session.getMDB("CSYNBR");
				for (int i = 0; i <= 2; i += 2) {
					key(NBR, i);
					NBR.setNBNR(i);
					assertTrue(NBR.WRITE("00"));
				}
				key(NBR, 1);
				NBR.setNBNR(99);
				assertFalse(NBR.UPDAT("00", NBR.getKey("00")));
				key(NBR, 2);
				assertTrue(NBR.CHAIN("00", NBR.getKey("00")));
				assertEquals(2, NBR.getNBNR());
			}
		});
	}

	/** The Server View's RamDB page asks a subsystem of this VM for the job's QTEMP copy and its records. */
	@Test(timeout = 60000)
	public void ramDbPageShowsTheQtempCopy() throws Throwable {
		DbSession.setUp();
		final int subsPort = freePort(), webPort = freePort();
		MvxSubs.construct(subsPort, 0).start();
		MvxDirectoryCL.parseArg("-Dboot.wm.html.port:" + webPort);
		new SViewServer();
		DbSession.run(new DbSession.Body() {
			public void run() throws Exception {
				MvxSession session = new MvxSession(null, null, null, "TEST", "MOVEX", null);
				session.CDUPOBJ("CSYNBR", "CSYNBR");
				CSYNBR NBR = (CSYNBR) session.getMDB("CSYNBR");
				key(NBR, 0);
				NBR.setNBNR(4711);
				assertTrue(NBR.WRITE("00"));
				URL url = new URL("http://127.0.0.1:" + webPort + "/ramdb?addr=127.0.0.1&port=" + subsPort
						+ "&p1=" + MvxThread.currentMvxThread().getThreadId() + "&p2=CSYNBR&p3=00&p4=0");
				String page;
				do { // until the subsystem listens
					Thread.sleep(100);
					page = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next();
				} while (page.indexOf("Can not connect") >= 0);
				assertTrue(page, page.indexOf("<td>CSYNBR</td><td>1</td>") >= 0);
				assertTrue(page, page.indexOf("<td>4711</td>") >= 0);
			}
		});
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** record i: key (1, RAM, 10 + i / 26, A + i % 26), in the order of i */
	private static void key(CSYNBR NBR, int i) {
		NBR.clear();
		NBR.setCONO(1);
		NBR.setDIVI().move("RAM");
		NBR.setNBTY().move(String.valueOf(10 + i / 26));
		NBR.setNBID((char) ('A' + i % 26));
	}

	/** RamData names its file RAMDISK-port-*-tid, in runtime.ramdb.go2disk.directory or the temp directory */
	private static boolean ramDiskFile(long tid) {
		File[] dirs = { DbSession.ramdb, new File(System.getProperty("java.io.tmpdir")) };
		for (int d = 0; d < dirs.length; d++) {
			String[] names = dirs[d].list();
			for (int i = 0; names != null && i < names.length; i++) {
				if (names[i].startsWith("RAMDISK-") && names[i].endsWith("-" + tid))
					return true;
			}
		}
		return false;
	}
}
