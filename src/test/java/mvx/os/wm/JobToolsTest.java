package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mvx.os.MvxJob;
import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.util.KQLOG;

/**
 * The tools a subsystem switches on and off for its jobs as the web pages and the keyboard
 * monitor ask it: profiler, debugger, dynamic trace, concept log. The commands go over a socket
 * as from the subsystem's connection; the job runs in the subsystem's thread group.
 */
public class JobToolsTest {

	private static MvxSubs subs;
	private static MvxServerSocket server;

	@BeforeClass
	public static void subsystem() throws Exception {
		MvxDirectoryCL.parseArg("-Druntime.log.path:target/log/jobs");
		subs = MvxSubs.construct(6198, 0);
		server = new MvxServerSocket(1, 0);
	}

	@AfterClass
	public static void close() throws Exception {
		server.close();
	}

	/** A job of the subsystem (not started) that runs body. */
	private static MvxJob job(final Runnable body) throws Exception {
		final MvxJob[] job = new MvxJob[1];
		Thread starter = new Thread(subs.getThreadGroup(), "starter") {
			public void run() {
				job[0] = new MvxJob() {
					public void runThread() {
						body.run();
					}
				};
			}
		};
		starter.start();
		starter.join();
		return job[0];
	}

	/** client, subsystem side */
	private static MvxSocket[] connect() throws Exception {
		final MvxSocket[] s = new MvxSocket[2];
		Thread accept = new Thread() {
			public void run() {
				try {
					s[1] = (MvxSocket) server.accept();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		accept.start();
		s[0] = new MvxSocket(1, "127.0.0.1", server.getLocalPort());
		accept.join(10000);
		return s;
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}

	@Test
	public void profilerRecordsWhileOn() throws Exception {
		MvxProfiler.setGlobalProfile(true, 0, false);
		MvxJob job = job(new Runnable() {
			public void run() {
				MvxJob j = MvxJob.currentMvxJob();
				j.preJob();
				j.setStatus("PGM", "TSTPGM");
				j.setStatus("DB", "CHAIN");
				j.resetStatus();
				j.resetStatus();
			}
		});
		job.start();
		job.join(10000);
		assertNotNull(job.getProfiler());
		String file = MvxProfiler.setGlobalProfile(false, 0, true);
		assertFalse(MvxProfiler.getGlobalProfile());
		String csv = read(file);
		assertTrue(csv, csv.indexOf("PGM;SYSTEM TSTPGM;1;") >= 0);
		assertTrue(csv, csv.indexOf("DB;SYSTEM CHAIN;1;") >= 0);
		new File(file).delete();
	}

	@Test
	public void debuggerHaltsTheJobAtABreakpoint() throws Exception {
		final Object go = new Object();
		final boolean[] started = { false };
		MvxJob job = job(new Runnable() {
			public void run() {
				synchronized (go) {
					while (!started[0])
						MvxJob.waitObject(go);
				}
				MvxJob j = MvxJob.currentMvxJob();
				j.setStatus("PGM", "TSTPGM");
				j.setStatus("DB", "CHAIN"); // the breakpoint
				j.resetStatus();
				j.resetStatus();
			}
		});
		job.start();
		MvxSocket[] s = connect();
		s[0].writeInt(MvxDebugger.STARTDEBUG);
		s[0].flush();
		job.debugCmd(s[1]);
		assertEquals(0, s[0].readInt());
		s[0].writeInt(MvxDebugger.SETBREAK);
		s[0].writeString("*CHAIN");
		s[0].flush();
		job.debugCmd(s[1]);
		assertEquals(0, s[0].readInt());
		synchronized (go) {
			started[0] = true;
			go.notifyAll();
		}

		// the job stops at the breakpoint
		boolean active = false;
		for (int i = 0; i < 200 && !active; i++) {
			s[0].writeInt(MvxDebugger.GETBREAKS);
			s[0].flush();
			job.debugCmd(s[1]);
			assertEquals(1, s[0].readInt());
			assertEquals("*CHAIN", s[0].readString());
			active = s[0].readInt() == 1;
			assertEquals(2, s[0].readInt());
			if (!active)
				Thread.sleep(20);
		}
		assertTrue(active);
		job.join(200);
		assertTrue(job.isAlive());

		// run on, then switch the debugger off
		s[0].writeInt(MvxDebugger.EXEC_WAIT);
		s[0].writeInt(MvxDebugger.X_RUN);
		s[0].flush();
		job.debugCmd(s[1]);
		assertEquals(0, s[0].readInt());
		job.join(10000);
		assertFalse(job.isAlive());
		s[0].writeInt(MvxDebugger.STOPDEBUG);
		s[0].flush();
		job.debugCmd(s[1]);
		assertEquals(0, s[0].readInt());
		s[0].writeInt(MvxDebugger.GETDEBUG);
		s[0].flush();
		job.debugCmd(s[1]);
		assertEquals(0, s[0].readInt());

		// the job has ended: the subsystem reads each request whole, refuses it, ends a list at once
		s[0].writeInt(job.getThreadId());
		s[0].writeInt(MvxDebugger.ADDWATCH);
		s[0].writeString("X");
		s[0].writeInt(job.getThreadId());
		s[0].writeInt(MvxDebugger.GETWATCHES);
		s[0].flush();
		subs.doDebugCmd(s[1]);
		subs.doDebugCmd(s[1]);
		assertEquals(1, s[0].readInt());
		assertEquals(2, s[0].readInt());
		s[0].close();
		s[1].close();
	}

	@Test
	public void dynaTraceLogsMatchingStatusesUntilRemoved() throws Exception {
		final DynaTracer tracer = subs.getDynaTracer();
		MvxSocket[] s = connect();
		addTrace(tracer, s, "TRCJOB", "SYSTEM CHA*");
		assertTrue(tracer.isActive());
		tracer.traceCmd(s[1], DynaTracer.LIST_TRACE);
		assertEquals(1, s[0].readInt());
		assertEquals("TRCJOB", s[0].readString());
		assertEquals("SYSTEM CHA*", s[0].readString());
		s[0].readBoolean();
		s[0].readString();
		s[0].readBoolean();
		s[0].readString();
		s[0].readString();
		assertEquals(2, s[0].readInt());

		Runnable work = new Runnable() {
			public void run() {
				MvxJob j = MvxJob.currentMvxJob();
				j.setName("TRCJOB");
				j.setStatus("DB", "CHAIN");
				j.resetStatus();
				j.setStatus("DB", "READE");
				j.resetStatus();
			}
		};
		String out = captured(job(work));
		assertTrue(out, out.indexOf("TRACE: Trace Before Match Job:TRCJOB Status Match: SYSTEM CHA*=SYSTEM CHAIN") >= 0);
		assertTrue(out, out.indexOf("READE") < 0);

		s[0].writeInt(1);
		s[0].writeString("0"); // the first trace of the list
		s[0].writeInt(2);
		s[0].flush();
		tracer.traceCmd(s[1], DynaTracer.REMOVE_TRACE);
		assertFalse(tracer.isActive());
		out = captured(job(work));
		assertTrue(out, out.indexOf("TRACE:") < 0);
		s[0].close();
		s[1].close();
	}

	/** Adds a dynamic trace of a job name and status pattern, with no match and no variable. */
	private static void addTrace(DynaTracer tracer, MvxSocket[] s, String job, String status) throws Exception {
		s[0].writeString(job);
		s[0].writeString(status);
		s[0].writeBoolean(false);
		s[0].writeString("");
		s[0].writeBoolean(true);
		s[0].writeString("");
		s[0].writeString("");
		s[0].flush();
		tracer.traceCmd(s[1], DynaTracer.ADD_TRACE);
	}

	/** STOP ends the dynamic trace: no trace is left active. */
	@Test
	public void dynaTraceStopLeavesNoTraceActive() throws Exception {
		DynaTracer tracer = subs.getDynaTracer();
		MvxSocket[] s = connect();
		addTrace(tracer, s, "STOPJOB", "*");
		assertTrue(tracer.isActive());
		tracer.traceCmd(s[1], DynaTracer.STOP);
		assertFalse(tracer.isActive());
		s[0].close();
		s[1].close();
	}

	/** The job trace of one job (START_DYNATRACE, STOP_DYNATRACE) answers each request once. */
	@Test
	public void jobTraceAnswersEachRequest() throws Exception {
		final Object step = new Object();
		final int[] phase = { 0 };
		MvxJob ended = job(new Runnable() {
			public void run() {
			}
		});
		ended.start();
		ended.join(10000);
		MvxJob job = job(new Runnable() {
			public void run() {
				waitFor(step, phase, 1);
			}
		});
		job.start();
		MvxSocket[] s = connect();
		s[0].setSoTimeout(10000);
		int[] ids = { ended.getThreadId(), job.getThreadIdSafe() };
		for (int i = 0; i < ids.length; i++) {
			s[0].writeInt(ids[i]);
			s[0].writeString("*");
			s[0].writeBoolean(false);
			s[0].writeString("");
			s[0].writeBoolean(true);
			s[0].writeString("");
			s[0].writeString("");
		}
		s[0].flush();
		subs.doStartDynaTrace(s[1]);
		assertEquals(1, s[0].readInt()); // the job has ended
		subs.doStartDynaTrace(s[1]);
		assertEquals(0, s[0].readInt());
		String file = s[0].readUTF();
		for (int i = 0; i < 2; i++) {
			s[0].writeInt(ids[1]);
			s[0].flush();
			subs.doStopDynaTrace(s[1]);
		}
		assertEquals(0, s[0].readInt());
		assertEquals(file, s[0].readUTF());
		assertEquals(1, s[0].readInt()); // no trace left
		next(step, phase, 1);
		job.join(10000);
		s[0].close();
		s[1].close();
	}

	/** What the job wrote to the log (the screen) while it ran. */
	private static String captured(MvxJob job) throws Exception {
		PrintStream screen = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			job.start();
			job.join(10000);
		} finally {
			System.setOut(screen);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void conceptLogKeepsWhatTheJobSaysOfTheConcept() throws Exception {
		final Object step = new Object();
		final int[] phase = { 0 };
		MvxJob job = job(new Runnable() {
			public void run() {
				waitFor(step, phase, 1);
				KQLOG.concept("fnd.UserAuthentication", "logged on");
				synchronized (step) {
					phase[0] = KQLOG.isConceptEnabled("fnd.UserAuthentication") ? 2 : -2;
					step.notifyAll();
				}
				waitFor(step, phase, 3);
				KQLOG.concept("fnd.UserAuthentication", "after the stop");
				synchronized (step) {
					phase[0] = KQLOG.isConceptEnabled("fnd.UserAuthentication") ? -4 : 4;
					step.notifyAll();
				}
			}
		});
		job.start();
		MvxSocket[] s = connect();
		s[0].writeInt(MvxConceptLog.START);
		s[0].writeUTF("fnd.UserAuthentication");
		s[0].flush();
		job.conceptLogCmd(s[1]);
		assertEquals(0, s[0].readInt());
		String file = s[0].readUTF();
		next(step, phase, 1);
		assertEquals(2, waitFor(step, phase, 2));
		s[0].writeInt(MvxConceptLog.STOP);
		s[0].writeUTF("fnd.UserAuthentication");
		s[0].flush();
		job.conceptLogCmd(s[1]);
		assertEquals(0, s[0].readInt());
		assertEquals(file, s[0].readUTF());
		next(step, phase, 3);
		assertEquals(4, waitFor(step, phase, 4));
		job.join(10000);
		String log = read(file);
		assertTrue(log, log.indexOf("logged on") >= 0);
		assertTrue(log, log.indexOf("after the stop") < 0);
		assertNull(KQLOG.stopLocalLog("CONCEPTLOG-fnd.UserAuthentication", job));
		s[0].close();
		s[1].close();
	}

	private static void next(Object step, int[] phase, int p) {
		synchronized (step) {
			phase[0] = p;
			step.notifyAll();
		}
	}

	/** Waits until phase reaches p (or its negative, a failure); returns it. */
	private static int waitFor(Object step, int[] phase, int p) {
		synchronized (step) {
			long end = System.currentTimeMillis() + 10000;
			while (phase[0] != p && phase[0] != -p && System.currentTimeMillis() < end) {
				try {
					step.wait(100);
				} catch (InterruptedException e) {
					return 0;
				}
			}
			return phase[0];
		}
	}
}
