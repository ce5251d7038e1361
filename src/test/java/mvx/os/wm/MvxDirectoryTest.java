package mvx.os.wm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings come from mvx/res/<F>.properties on the class path, -Dkey:value overrides them. */
public class MvxDirectoryTest {

	@Test
	public void propertiesAndOverrides() {
		MvxDirectoryShim dir = MvxDirectoryProvider.getDirectory();
		assertEquals(6500, dir.getSupervisorPort());
		assertEquals("127.0.0.1", dir.getSupervisorAddress());
		MvxDirectoryCL.parseArg("-Dboot.supervisor.port:6510");
		assertEquals(6510, dir.getParameterInt(new String[] {"boot", "supervisor", "port"}, 0));
		// ServerView lists hold items with commas, separated by ';'
		String[] aliases = dir.getParameterList("ServerView", new String[] {"aliases"}, null);
		assertEquals("MainView,/", aliases[0]);
		MvxDirectoryCL.parseArg("-Dboot.supervisor.port:6500");
	}
}
