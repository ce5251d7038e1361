package mvx.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The program state that a panel restart saves before its update transaction and restores when
 * the transaction fails.
 */
public class MvxEnvTest {

	public static class Program extends MvxEnv {
		public String first; // null when the state is saved
		public StringBuilder second = new StringBuilder("saved");
	}

	@Test
	public void restoreBringsBackTheSavedFields() throws Exception {
		Program p = new Program();
		byte[] state = p.saveState();
		p.first = "set by the transaction";
		p.second = new StringBuilder("changed");
		p.restoreState(state);
		assertNull(p.first);
		assertEquals("saved", p.second.toString());
	}
}
