package mvx.db.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mvx.db.dta.CSYNBR;
import mvx.runtime.MvxSession;

/**
 * A table opened through the session's MvxDBProvider with strategy SQL, on the DB2 stand-in:
 * an H2 database under target/ that gets the shipped schema on first use.
 */
public class GenericMDBSqlTest {

	@Test
	public void writeChainReadDelete() throws Throwable {
		DbSession.run(new DbSession.Body() {
			public void run() {
				check();
			}
		});
	}

	static void check() {
		// the session takes its job number from CSYNBR
		MvxSession session = new MvxSession(null, null, null, "TEST", "MOVEX", null);
		CSYNBR NBR = (CSYNBR) session.getMDB("CSYNBR");
		assertTrue(write(NBR, 'A', 11));
		assertTrue(write(NBR, 'B', 12));

		key(NBR, 'A');
		assertTrue(NBR.CHAIN("00", NBR.getKey("00")));
		assertEquals(11, NBR.getNBNR());

		key(NBR, ' ');
		NBR.SETLL("00", NBR.getKey("00", 3));
		assertTrue(NBR.READE("00", NBR.getKey("00", 3)));
		assertEquals(11, NBR.getNBNR());
		assertTrue(NBR.READE("00", NBR.getKey("00", 3)));
		assertEquals(12, NBR.getNBNR());
		assertFalse(NBR.READE("00", NBR.getKey("00", 3)));

		for (char id = 'A'; id <= 'B'; id++) {
			key(NBR, id);
			assertTrue(NBR.DELET("00", NBR.getKey("00")));
			assertFalse(NBR.CHAIN("00", NBR.getKey("00")));
		}
	}

	private static void key(CSYNBR NBR, char id) {
		NBR.clear();
		NBR.setCONO(1);
		NBR.setDIVI().move("TST");
		NBR.setNBTY().move("T1");
		NBR.setNBID(id);
	}

	private static boolean write(CSYNBR NBR, char id, long nr) {
		key(NBR, id);
		NBR.setNBDE().move("Test series " + id);
		NBR.setNBNR(nr);
		return NBR.WRITE("00");
	}
}
