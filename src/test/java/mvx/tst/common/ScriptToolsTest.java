package mvx.tst.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

import mvx.dsp.common.movexExplorer.MEDSPAdapter;
import mvx.dsp.obj.USS001DSP;
import mvx.os.movexExplorer.MEClient;
import mvx.os.movexExplorer.ServerProcess;

/**
 * The script tools on a running server: ScriptRecorder records a Movex Explorer session of
 * USS001, MEScriptParser writes the script sources from the recording, and the compiled script
 * (an MEScriptPlayer) plays the session again and checks each panel against the recording.
 */
public class ScriptToolsTest {

	@Test(timeout = 120000)
	public void recordedSessionPlaysBack() throws Exception {
		ServerProcess.start();
		File dir = new File(ServerProcess.dir, "script");
		new File(dir, "src/mvx/tst/script").mkdirs();
		new File(dir, "classes").mkdirs();
		File recording = new File(dir, "USS001.dsp");

		// the recorder registers with the subsystem and waits for the session
		final ByteArrayOutputStream recorderOut = new ByteArrayOutputStream();
		ScriptRecorder.out = new PrintStream(recorderOut, true);
		ScriptRecorder.in = new InputStream() { // no bookmarks from the console
			public synchronized int read() {
				try {
					wait();
				} catch (InterruptedException e) {
				}
				return -1;
			}
		};
		final String[] recorderArgs = { "/a127.0.0.1", "/p" + ServerProcess.subsPort, "/l" + freePort(),
				"/s" + recording.getPath() };
		Thread recorder = new Thread() {
			public void run() {
				ScriptRecorder.main(recorderArgs);
			}
		};
		recorder.start();
		while (recorderOut.toString().indexOf("Waiting for script connection") < 0) {
			assertTrue(recorderOut.toString(), recorder.isAlive());
			Thread.sleep(50);
		}

		MEClient me = new MEClient("MOVEX");
		USS001DSP dsp = (USS001DSP) me.panel(new USS001DSP());
		assertEquals(0, me.run("USS001", "  1AAAGB"));
		me.read(dsp);
		me.write(dsp, "A0", '\u00f1');
		me.read(dsp);
		me.write(dsp, "A0", '3');
		me.read(dsp);
		me.write(((MEDSPAdapter) dsp.DSPImpl).loadControlRecord(MEDSPAdapter.ICFCMD).getContents());
		me.end();
		recorder.join(30000);
		assertTrue(recorderOut.toString(), recorderOut.toString().indexOf("ScriptRecorder finished.") >= 0);

		ByteArrayOutputStream parserOut = new ByteArrayOutputStream();
		MEScriptParser.out = new PrintStream(parserOut, true);
		MEScriptParser.main(new String[] { "/b" + new File(dir, "src").getPath(), "/cUSS001_", "/s" + recording.getPath() });
		assertTrue(parserOut.toString(), parserOut.toString().indexOf("Finished script") >= 0);

		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		ByteArrayOutputStream javacOut = new ByteArrayOutputStream();
		String src = new File(dir, "src/mvx/tst/script").getPath() + File.separator;
		assertEquals(javacOut.toString(), 0, javac.run(null, javacOut, javacOut, "-nowarn", "-encoding", "UTF-8",
				"-cp", System.getProperty("java.class.path"), "-d", new File(dir, "classes").getPath(),
				src + "USS001_ScriptPattern.java", src + "USS001_Script.java"));

		URLClassLoader loader = new URLClassLoader(new URL[] { new File(dir, "classes").toURI().toURL() },
				getClass().getClassLoader());
		MEScriptPlayer player = (MEScriptPlayer) loader.loadClass("mvx.tst.script.USS001_Script").newInstance();
		ByteArrayOutputStream playerOut = new ByteArrayOutputStream();
		MEScriptPlayer.setStream(new PrintStream(playerOut, true));
		player.parseArgs(new String[] { "/a127.0.0.1", "/p" + ServerProcess.mePort, "/l" + freePort() });
		assertTrue(playerOut.toString(), player.runSession());
		assertTrue(playerOut.toString(), playerOut.toString().indexOf("FINISHED") >= 0);
	}

	@Test(timeout = 60000)
	public void fastRunnerEndsWhenTheScriptClassIsMissing() throws Exception {
		MEScriptPlayer.readyCount[0] = 0;
		MEScriptPlayer.failedCount = 0;
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream("\n".getBytes())); // "Press <enter>"
		try {
			FastRunner.main(new String[] { "NoSuchScript", "1" });
		} finally {
			System.setIn(in);
		}
		assertEquals(1, MEScriptPlayer.failedCount);
	}

	@Test(timeout = 60000)
	public void playerEndsWhenTheLogonIsRefused() throws Exception {
		final ServerSocket dispatcher = new ServerSocket(0);
		new Thread() { // an ME dispatcher that refuses the logon (MVXNOTALLOWED)
			public void run() {
				try {
					Socket s = dispatcher.accept();
					new DataInputStream(s.getInputStream()).readFully(new byte[4 + 212]);
					new DataOutputStream(s.getOutputStream()).writeInt(107);
				} catch (Exception e) {
				}
			}
		}.start();
		MEScriptPlayer player = new MEScriptPlayer() {
			public void initDSP() {
			}

			public boolean runSession() {
				return false;
			}
		};
		player.parseArgs(new String[] { "/a127.0.0.1", "/p" + dispatcher.getLocalPort(), "/l" + freePort() });
		assertFalse(player.startSession());
		dispatcher.close();
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
