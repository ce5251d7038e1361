package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import MvxAPI.MvxSockJ;
import mvx.db.common.DbSession;
import mvx.util.MvxCalendar;

/**
 * MI calls as a client makes them: MvxSockJ logs on to an MIDispatcher, which checks the password
 * and the user's company, takes an MI subsystem from the supervisor's pool and has it start the
 * program (PGC, pooled through MIPROXY) that answers the transactions. All in this VM, on free
 * ports, with the database of DbSession.
 */
public class MICallTest {

	private static int miPort;

	@BeforeClass
	public static void server() throws Throwable {
		DbSession.setUp();
		// a subsystem for MI jobs, its jobs' client port 200 above its own
		int subsPort;
		while (true) {
			ServerSocket s = new ServerSocket(0);
			subsPort = s.getLocalPort();
			s.close();
			try {
				new ServerSocket(subsPort + MvxSubs.DEFAULT_USRPORT).close();
				break;
			} catch (java.io.IOException inUse) {
			}
		}
		MvxSubs subs = MvxSubs.construct(subsPort, MvxSupervisor.F_MIBATCH);
		subs.start();
		// the supervisor hands it out to the dispatcher as it does a subsystem it has connected
		final MvxSupervisor sup = MvxSupervisor.construct(freePort());
		SysEntry se = new SysEntry("127.0.0.1", subsPort);
		for (int i = 0; se.sock == null; i++) {
			try {
				se.connect();
			} catch (java.io.IOException notYet) {
				if (i == 50)
					throw notYet;
				Thread.sleep(100);
			}
		}
		se.flags = MvxSupervisor.F_MIBATCH;
		se.key = MvxSupervisor.getSubsKey(1, "AAA");
		MvxSupervisor.freeSubs(se);
		// the dispatcher runs in the supervisor's thread group, as startDispatchers starts it
		miPort = freePort();
		Thread starter = new Thread(sup.getThreadGroup(), "starter") {
			public void run() {
				new MIDispatcher(miPort).start();
			}
		};
		starter.start();
		starter.join();
		for (int i = 0; i < 50; i++) {
			try {
				new java.net.Socket("127.0.0.1", miPort).close();
				break;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static MvxSockJ logon(String user, String pwd, String pgm) {
		MvxSockJ mi = new MvxSockJ();
		mi.mvxSetup("127.0.0.1", miPort, "MICallTest", 0, "");
		mi.mvxInit("127.0.0.1", user, pwd, pgm);
		return mi;
	}

	@Test
	public void transactionIsAnsweredFromTheDatabase() {
		MvxSockJ mi = logon("movex", "any", "MNS150MI");
		assertEquals("", mi.mvxGetLastError());
		String r = mi.mvxTrans("GetUserData");
		// CSYUSR of company 1 division AAA, user MOVEX (the schema's seed)
		assertTrue(r, r.startsWith("OK             MOVEX     "));
		assertEquals("AAA", r.substring(28, 31));
		assertEquals("Movex system user", r.substring(31, 71).trim());
		assertEquals("GB", r.substring(71, 73));
		r = mi.mvxTrans("GetUserData    NOBODY");
		assertTrue(r, r.startsWith("NOK            User NOBODY does not exist"));
		mi.mvxClose();

		// the supervisor's own client reaches the same program through the subsystem
		QuickMICall q = QuickMICall.connect("MNS150MI");
		String[] answer = q.trans("GetUserData    MOVEX");
		q.close();
		assertEquals(1, answer.length);
		assertTrue(answer[0], answer[0].startsWith("OK             MOVEX     "));
		assertEquals("Movex system user", answer[0].substring(31, 71).trim());
	}

	@Test
	public void builtInTransactions() {
		MvxSockJ mi = logon("MOVEX", "any", "MNS150MI");
		assertEquals("LOOPBACK", mi.mvxTrans("LOOPB"));
		MvxCalendar cal = new MvxCalendar();
		int today = cal.movexDate(cal.getTimeStamp());
		String r = mi.mvxTrans("GetServerTime");
		// date (10), time (6), milliseconds (18)
		assertTrue(r, r.startsWith("OK             " + today));
		long ms = Long.parseLong(r.substring(31).trim());
		assertTrue(Math.abs(System.currentTimeMillis() - ms) < 60000);
		assertEquals("OK             ", mi.mvxTrans("SetDateFormat  DMY6/"));
		assertTrue(mi.mvxTrans("SetDateFormat  ABCD").startsWith("NOK"));
		assertEquals("NOK            Transaction Nothing does not exist", mi.mvxTrans("Nothing"));
		mi.mvxClose();
	}

	@Test(timeout = 30000)
	public void zippedTransactionLongerThan4096Bytes() throws Exception {
		MvxSockJ mi = logon("MOVEX", "any", "MNS150MI");
		assertEquals("OK             ", mi.mvxTrans("ZipTransOn "));
		assertTrue(mi.mvxTrans(zipped("LOOPB" + new String(new char[3000]).replace('\0', ' '))) != null);
		assertTrue(mi.mvxTrans(zipped("ZipTransOff ")) != null);
		assertEquals("LOOPBACK", mi.mvxTrans("LOOPB"));
		mi.mvxClose();
	}

	/** The deflated UTF-16 bytes of s as the chars that MvxSockJ sends. */
	private static String zipped(String s) throws Exception {
		java.util.zip.Deflater d = new java.util.zip.Deflater();
		d.setInput(s.getBytes("UTF-16BE"));
		d.finish();
		byte[] b = new byte[s.length() * 2 + 64];
		int n = d.deflate(b);
		char[] c = new char[(n + 1) / 2];
		for (int i = 0; i < c.length; i++)
			c[i] = (char) ((b[2 * i] & 0xFF) << 8 | (b[2 * i + 1] & 0xFF));
		return new String(c);
	}

	@Test
	public void unknownProgramIsRefused() {
		MvxSockJ mi = logon("MOVEX", "any", "NOSUCHMI");
		assertEquals("Subsystem unable to find internal port id", mi.mvxGetLastError());
		assertEquals(null, mi.mvxTrans("LOOPB"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// passwords in CMNPWD, on the connection the SQL validation uses
		if (DispatcherDBCommands.conn == null)
			DispatcherDBCommands.initStatement();
		Statement st = DispatcherDBCommands.conn.createStatement();
		st.executeUpdate("CREATE TABLE IF NOT EXISTS CMNPWD (JPUSID CHAR(10) NOT NULL PRIMARY KEY, JPPWMT CHAR(128) NOT NULL)");
		st.executeUpdate("DELETE FROM CMNPWD WHERE JPUSID = 'MOVEX'");
		st.executeUpdate("INSERT INTO CMNPWD VALUES ('MOVEX', 'SECRET')");
		st.close();
		SysParms.parseArg("PSWVALID:SQL");
		try {
			MvxSockJ mi = logon("MOVEX", "SECRE", "MNS150MI");
			assertEquals("Logon failed.", mi.mvxGetLastError());
			mi = logon("MOVEX", "SECRET", "MNS150MI");
			assertEquals("", mi.mvxGetLastError());
			assertEquals("LOOPBACK", mi.mvxTrans("LOOPB"));
			mi.mvxClose();
		} finally {
			SysParms.parseArg("PSWVALID:DUMMY");
		}
	}
}
