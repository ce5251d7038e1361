package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import mvx.db.common.DbSession;
import mvx.db.dta.CCTLSF;
import mvx.db.dta.CJBCMD;
import mvx.db.dta.CJBCTL;
import mvx.db.dta.CJBLOG;
import mvx.os.MvxJob;
import mvx.os.MvxLog;
import mvx.runtime.MvxSession;
import streamserve.StreamServer;

/**
 * Batch jobs as the server runs them, in this VM: RemoteJob asks the BatchDispatcher, which takes
 * a batch subsystem from the supervisor's pool and has it start PGC with the program (CJB910CL,
 * CJB900, USS900 from stubs/). The jobs work on the DB2 stand-in of DbSession; the job control rows
 * (CJBCTL, CJBCMD) are written as a submitter writes them.
 */
public class BatchJobTest {

	private static int dispatcherPort;

	@BeforeClass
	public static void server() throws Exception {
		DbSession.setUp();
		int supervisorPort = freePort();
		int subsPort = freePort();
		dispatcherPort = freePort();

		// the supervisor (not started) owns the dispatcher's thread group and the subsystem pool
		final MvxSupervisor sup = MvxSupervisor.construct(supervisorPort);
		MvxSubs subs = MvxSubs.construct(subsPort, MvxSupervisor.F_BATCH);
		subs.start();
		for (int i = 0; i < 100 && !SupervisorTest.ping(subsPort); i++)
			Thread.sleep(100);
		SysEntry se = new SysEntry("127.0.0.1", subsPort);
		se.flags = MvxSupervisor.F_BATCH;
		se.connect();
		MvxSupervisor.subsPool.addEntry(se);
		Thread starter = new Thread(sup.getThreadGroup(), "starter") {
			public void run() {
				new BatchDispatcher(dispatcherPort).start();
			}
		};
		starter.start();
		starter.join();
		RemoteJob.p_addr = "127.0.0.1";
		RemoteJob.p_port = dispatcherPort;
		for (int i = 0; i < 100 && !SupervisorTest.ping(dispatcherPort); i++)
			Thread.sleep(100);
	}

	@Test(timeout = 60000)
	public void clJobRunsItsCommandsAndEnds() throws Throwable {
		final String job = "BJT" + System.currentTimeMillis();
		DbSession.run(new DbSession.Body() {
			public void run() {
				MvxSession s = session();
				CJBCTL JBCTL = (CJBCTL) s.getMDB("CJBCTL");
				assertTrue(writeJob(JBCTL, job, "10", 1));
				assertTrue(writeJob(JBCTL, job + "A", "30", 1)); // ended, kept as history
				assertTrue(writeJob(JBCTL, job + "B", "25", 1)); // ended in error
				CJBCMD JBCMD = (CJBCMD) s.getMDB("CJBCMD");
				JBCMD.clear();
				JBCMD.setBJNO().moveLeftPad(job);
				JBCMD.setSEQN(1);
				JBCMD.setQCMD().moveLeftPad("CALL PGM(CJB900)");
				assertTrue(JBCMD.WRITE("00"));
			}
		});

		// command 1, no company given as RemoteJob.main sends it: the job runs in the user's first one
		assertTrue(new RemoteJob().start("CJB910CL", -1, "", "GB", "MOVEX", job));

		DbSession.run(new DbSession.Body() {
			public void run() throws Exception {
				MvxSession s = session();
				CJBCTL JBCTL = (CJBCTL) s.getMDB("CJBCTL");
				String stat = null;
				for (int i = 0; i < 300 && !"30".equals(stat); i++) {
					Thread.sleep(100);
					stat = status(JBCTL, job);
				}
				assertEquals("the job has ended", "30", stat);
				assertEquals("history purged by CJB900", null, status(JBCTL, job + "A"));
				assertEquals("25", status(JBCTL, job + "B"));

				CJBCMD JBCMD = (CJBCMD) s.getMDB("CJBCMD");
				JBCMD.clear();
				JBCMD.setBJNO().moveLeftPad(job);
				JBCMD.SETLL("00", JBCMD.getKey("00", 1));
				assertFalse("the commands of the ended job are removed", JBCMD.READE("00", JBCMD.getKey("00", 1)));

				// the job log: CJB900 called from the CL program (call level 2)
				CJBLOG JBLOG = (CJBLOG) s.getMDB("CJBLOG");
				boolean logged = false;
				JBLOG.SETLL("00");
				while (JBLOG.READ("00")) {
					// MvxLog.L moves the message type to MSID and the text right-aligned, no program name
					if (JBLOG.getCHID().toString().trim().equals("NOT DONE")
							&& JBLOG.getMSID().toString().equals("0000001")
							&& JBLOG.getMSGD().toString().trim().startsWith("1 ended jobs removed from CJBCTL, company 1 division AAA"))
						logged = true;
				}
				assertTrue("job log row of CJB900", logged);
				JBCTL.setCONO(1);
				JBCTL.setDIVI().moveLeftPad("AAA");
				JBCTL.setBJNO().moveLeftPad(job);
				JBCTL.DELET("00", JBCTL.getKey("00"));
				JBCTL.setBJNO().moveLeftPad(job + "B");
				JBCTL.DELET("00", JBCTL.getKey("00"));
			}
		});
	}

	@Test(timeout = 60000)
	public void jobWithoutHistoryLeavesCJBCTL() throws Throwable {
		final String job = "BJH" + System.currentTimeMillis();
		DbSession.run(new DbSession.Body() {
			public void run() {
				assertTrue(writeJob((CJBCTL) session().getMDB("CJBCTL"), job, "10", 0));
			}
		});
		// command 3: the subsystem answers when the job has ended
		RemoteJob rj = new RemoteJob();
		assertEquals(0, rj.startExternal("127.0.0.1", dispatcherPort, "CJB900", 1, "AAA", "GB", "MOVEX", job, "", "", true));
		assertEquals(1, rj.returnedCono);
		assertEquals("AAA", rj.returnedDivi);
		DbSession.run(new DbSession.Body() {
			public void run() {
				assertEquals(null, status((CJBCTL) session().getMDB("CJBCTL"), job));
			}
		});
	}

	@Test(timeout = 60000)
	public void unknownProgramEndsWithoutTouchingItsJob() throws Throwable {
		final String job = "BJU" + System.currentTimeMillis();
		DbSession.run(new DbSession.Body() {
			public void run() {
				assertTrue(writeJob((CJBCTL) session().getMDB("CJBCTL"), job, "10", 1));
			}
		});
		// the subsystem starts the job; PGC can not load the program and ends it, CJBCTL untouched
		assertEquals(0, new RemoteJob().startExternal("127.0.0.1", dispatcherPort, "NOSUCHPGM", 1, "AAA", "GB", "MOVEX", job, "", "", true));
		DbSession.run(new DbSession.Body() {
			public void run() {
				CJBCTL JBCTL = (CJBCTL) session().getMDB("CJBCTL");
				assertEquals("10", status(JBCTL, job));
				JBCTL.DELET("00", JBCTL.getKey("00"));
			}
		});
	}

	@Test(timeout = 60000)
	public void jobLogKeepsAMessageLoggedTwiceInOneSecond() throws Throwable {
		final String text = "BJL" + System.currentTimeMillis();
		DbSession.run(new DbSession.Body() {
			public void run() {
				MvxSession s = session();
				((MvxJob) Thread.currentThread()).setSession(s);
				MvxLog.L(0, 1, text);
				MvxLog.L(0, 1, text);
				CJBLOG JBLOG = (CJBLOG) s.getMDB("CJBLOG");
				int rows = 0;
				JBLOG.SETLL("00");
				while (JBLOG.READ("00"))
					if (JBLOG.getMSGD().toString().trim().equals(text)) // MvxLog right-aligns the text
						rows++;
				assertEquals(2, rows);
			}
		});
	}

	@Test(timeout = 60000)
	public void printJobSendsItsStreamToTheOutputServer() throws Throwable {
		final File dir = Files.createTempDirectory(new File("target").toPath(), "streams").toFile();
		final int port = freePort();
		Thread server = new Thread() {
			public void run() {
				try {
					StreamServer.main(new String[] {Integer.toString(port), dir.getPath()});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		server.setDaemon(true);
		server.start();
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		MvxDirectoryCL.parseArg("-Druntime.mvxout.serverport:" + port);

		// started as RemoteJob.main starts it, without a job number: the program takes one
		assertEquals(0, new RemoteJob().startExternal("127.0.0.1", dispatcherPort, "USS900", 1, "AAA", "GB", "MOVEX", "", "", "", true));

		File[] streams = dir.listFiles();
		assertEquals("streams received", 1, streams.length);
		String stream = new String(Files.readAllBytes(streams[0].toPath()), "UTF-8");
		assertTrue(stream, stream.startsWith("*SERVER\t127.0.0.1\n*PORT\t"));
		assertTrue(stream, stream.indexOf("\nBEGINUSS900H1\n") > 0);
		assertTrue(stream, stream.indexOf("\nL1RESP\tMOVEX\nL1TX40\tMovex system user\nL1LANC\tGB\n") > 0);
		int job = stream.indexOf("*JOBID\t") + 7;
		final String bjno = stream.substring(job, job + 18);
		DbSession.run(new DbSession.Body() {
			public void run() {
				CCTLSF CTLSF = (CCTLSF) session().getMDB("CCTLSF");
				CTLSF.setBJNO().move(bjno);
				CTLSF.setPRTF().moveLeftPad("USS900PF");
				assertFalse("control row deleted once sent (SAVE *NO)", CTLSF.CHAIN("00", CTLSF.getKey("00")));
			}
		});

		// XML output (XmlFormatter) is a well-formed document
		streams[0].delete();
		MvxDirectoryCL.parseArg("-Druntime.mvxout.mediatype:XMLOUTMVX");
		try {
			assertEquals(0, new RemoteJob().startExternal("127.0.0.1", dispatcherPort, "USS900", 1, "AAA", "GB", "MOVEX", "", "", "", true));
		} finally {
			MvxDirectoryCL.parseArg("-Druntime.mvxout.mediatype:STREAM");
		}
		streams = dir.listFiles();
		assertEquals("OUT_DOCUMENT", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(streams[0]).getDocumentElement().getTagName());
	}

	private static MvxSession session() {
		return new MvxSession(null, null, null, "TEST", "MOVEX", null);
	}

	private static boolean writeJob(CJBCTL JBCTL, String bjno, String stat, int hist) {
		JBCTL.clear();
		JBCTL.setCONO(1);
		JBCTL.setDIVI().moveLeftPad("AAA");
		JBCTL.setBJNO().moveLeftPad(bjno);
		JBCTL.setSTAT().moveLeftPad(stat);
		JBCTL.setHIST(hist);
		return JBCTL.WRITE("00");
	}

	/** Status of job bjno in CJBCTL, null when it has no row. */
	private static String status(CJBCTL JBCTL, String bjno) {
		JBCTL.clear();
		JBCTL.setCONO(1);
		JBCTL.setDIVI().moveLeftPad("AAA");
		JBCTL.setBJNO().moveLeftPad(bjno);
		return JBCTL.CHAIN("00", JBCTL.getKey("00")) ? JBCTL.getSTAT().toString() : null;
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
