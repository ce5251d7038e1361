package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** Performance counters counted and listed, snapshots of the counter agent. */
public class CountersTest {

	@Test
	public void counterAgentWritesWhatChanged() throws Exception {
		File dir = new File("target/log/counteragent-" + System.currentTimeMillis());
		MvxDirectoryCL.parseArg("-Druntime.log.path:" + dir.getPath());
		MvxDirectoryCL.parseArg("-Druntime.counteragent.run:1");
		MvxDirectoryCL.parseArg("-Druntime.counteragent.delay:50");
		final long[] jobs = { 7 };
		PerfMon.registerCounter("test.jobs", new PerfMon.ICounter() {
			public long getValue() {
				return jobs[0];
			}
		});
		PerfMon.addToCounter("test.calls", 2);
		PerfMon.addToCounter("test.calls", 3);
		assertEquals(5, PerfMon.getCounter("test.calls"));

		MvxSupervisor sup = MvxSupervisor.construct(6593);
		CounterAgent.startCounterAgent(sup, 6593);
		File csv = waitForLine(dir, "CounterAgent-MvxSupervisor6593-", "test.jobs=7");
		String first = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
		assertTrue(first, first.indexOf("test.calls=5") >= 0);
		jobs[0] = 8;
		waitForLine(dir, "CounterAgent-MvxSupervisor6593-", "test.jobs=8");
		sup.setCondemned(true);
		MvxDirectoryCL.parseArg("-Druntime.counteragent.run:0");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PerfMon.dumpInfo(new PrintStream(out, true));
		assertTrue(out.toString(), out.toString().indexOf("test.jobs : 8") >= 0);
	}

	private static File waitForLine(File dir, String prefix, String text) throws Exception {
		for (int i = 0; i < 200; i++) {
			File[] files = dir.listFiles();
			for (int j = 0; files != null && j < files.length; j++) {
				if (files[j].getName().startsWith(prefix)
						&& new String(Files.readAllBytes(files[j].toPath()), "UTF-8").indexOf(text) >= 0)
					return files[j];
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + text + " in " + prefix + "* of " + dir);
	}
}
