package mvx.os.wm;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Iterator;

import org.junit.Test;

/** A stabilizer run: the shipped rules check what the supervisor answers and leave warnings. */
public class MvxStabilizerTest {

	@Test
	public void supervisorThatDoesNotAnswerIsWarnedOf() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		MvxDirectoryCL.parseArg("-Druntime.log.path:target/log");
		MvxDirectoryCL.parseArg("-Dboot.supervisor.port:" + closed);
		MvxSupervisor sup = MvxSupervisor.construct(6592);
		MvxStabilizer stabilizer;
		try {
			stabilizer = new MvxStabilizer(sup);
		} finally {
			MvxDirectoryCL.parseArg("-Dboot.supervisor.port:6500");
		}
		assertTrue(stabilizer.stabilize());
		assertTrue(stabilizer.stabilize()); // the run before is cleaned up first

		String found = "";
		for (Iterator it = sup.getWarnings(); it.hasNext();)
			found += ((Warning) it.next()).getMessage() + "\n";
		// rules found and their checksums right: no 310-312
		assertTrue(found, found.indexOf(";31") < 0);
		assertTrue(found, found.indexOf("1;320;Supervisor does not answer;Supervisor;") >= 0);
	}
}
