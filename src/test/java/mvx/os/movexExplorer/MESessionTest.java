package mvx.os.movexExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import mvx.bci.MEConnection;
import mvx.dsp.common.movexExplorer.MEDSPAdapter;
import mvx.dsp.obj.USS001DSP;
import mvx.util.MvxRecord;

/**
 * Movex Explorer sessions on a running server: the panel program USS001 in a session of the
 * ME dispatcher, and the called programs of the ME program runner.
 */
public class MESessionTest {

	@Test(timeout = 120000)
	public void sessionRunsThePanelProgram() throws Exception {
		ServerProcess.start();
		MEClient me = new MEClient("MOVEX");
		USS001DSP dsp = (USS001DSP) me.panel(new USS001DSP());
		MEDSPAdapter ctl = (MEDSPAdapter) dsp.DSPImpl;

		assertEquals(0, me.run("USS001", "  1AAAGB"));
		assertEquals(Arrays.asList("ICFCMD", "ICFCTL", "USS001A0"), me.read(dsp));
		assertEquals("USS001A0", ctl.X0FMT1.toStringRTrim());
		// the panel starts with the user of the session
		assertEquals("MOVEX", dsp.WWUSID.toStringRTrim());
		assertTrue(dsp.WWTX40.isBlank());

		// while the panel waits, free format requests go to the program
		JSONObject info = new JSONObject(me.freeFormat("{\"formatName\":\"GetProgramInfoRequest\"}"));
		assertEquals("GetProgramInfoResponse", info.getString("formatName"));
		assertFalse(info.getBoolean("supportsSearch"));
		assertEquals(null, me.freeFormat("{\"formatName\":\"NoSuchRequest\"}"));

		// Enter looks the user up (seed row of CSYUSR)
		assertEquals(0, me.write(dsp, "A0", '\u00f1'));
		assertEquals(Arrays.asList("ICFCTL", "USS001A0"), me.read(dsp));
		assertTrue(ctl.MSG.isBlank());
		assertEquals("Movex system user", dsp.WWTX40.toStringRTrim());
		assertEquals(1, dsp.WWCONO);
		assertEquals("AAA", dsp.WWDIVI.toStringRTrim());
		assertEquals("GB", dsp.WWLANC.toStringRTrim());

		// F3 ends the program, the session waits for the next one
		assertEquals(0, me.write(dsp, "A0", '3'));
		assertEquals(Arrays.asList("ICFCMD"), me.read(dsp));
		assertEquals("ENDSSN", ctl.X0CMDX.toStringRTrim());
		assertEquals(0, me.write(ctl.loadControlRecord(MEDSPAdapter.ICFCMD).getContents()));
		assertEquals(0, me.run("USS001", "  1AAAGB"));
		assertEquals(Arrays.asList("ICFCMD", "ICFCTL", "USS001A0"), me.read(dsp));
		me.end();
	}

	@Test(timeout = 120000)
	public void programRunnerRunsCalledPrograms() throws Exception {
		ServerProcess.start();
		MESocket logon = MEConnection.connectMEPGC("127.0.0.1", ServerProcess.mePort);
		assertEquals(MEConstants.MVXVERIFIED, MEConnection.logonMEPGC(logon, "MOVEX", "", "", false));
		MESocket runner = MEConnection.getMEProgramRunner(logon);
		runner.setReadTimeout(30000);
		// MES101: the user's environment, from the local data area the runner set up
		MvxRecord mes101 = MEConnection.runMES101(runner);
		mes101.bufferPointer = 6;
		assertEquals(1, mes101.getInt(3));
		MEConnection.runCGETL30(runner); // the view path; its whole answer is read
		// MES060 on the same runner: may the user work in the company/division
		assertTrue(MEConnection.runMES060(runner, "MOVEX", 1, "AAA"));
		assertFalse(MEConnection.runMES060(runner, "MOVEX", 2, "AAA"));
		MEConnection.disconnect(runner);
		MEConnection.disconnect(logon);
	}
}
