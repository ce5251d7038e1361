package mvx.db.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mvx.db.dta.CSYNBR;
import mvx.runtime.MvxSession;

/**
 * Table maintenance through the session's OpenDBAccess on the DB2 stand-in, as programs use it
 * (CRTLIB, CRTDUPOBJ, OVRDBF, CPYF, CLRPFM, DLTF, DLTLIB): the statements the UDBMS DAL emits.
 */
public class OpenDBAccessTest {

	@Test
	public void createWriteReadCopyClearDrop() throws Throwable {
		DbSession.run(new DbSession.Body() {
			public void run() {
				check();
			}
		});
	}

	static void check() {
		MvxSession s = new MvxSession(null, null, null, "TEST", "MOVEX", null);
		OpenDBAccess o = s.openDBAccess;
		assertTrue(s.CRTLIB("MVXODB"));
		assertTrue(s.CHKOBJ("MVXODB", "*LIB"));
		assertTrue(o.createTable("MVXODB.CSYNBR"));
		assertTrue(o.createIndex("CSYNBR", "MVXODB.CSYNBR", 0, true));
		assertTrue(o.tableExists("MVXODB.CSYNBR"));

		// the program's CSYNBR read and written in the new table
		assertTrue(s.OVRDBF("CSYNBR00", "CSYNBR00", false, "MVXODB.CSYNBR"));
		CSYNBR NBR = (CSYNBR) s.getMDB("CSYNBR");
		assertEquals("MVXODB.CSYNBR", NBR.getTable(0));
		assertTrue(write(NBR, 'A', 11));
		assertEquals("0", count(s, "MVXJDTA.CSYNBR WHERE NBDIVI = 'ODB'"));

		assertTrue(o.createTable("MVXODB.CSYNBC", "CSYNBR"));
		assertTrue(o.copyTable("MVXODB.CSYNBR", "MVXODB.CSYNBC"));
		assertEquals("1", count(s, "MVXODB.CSYNBC"));

		assertTrue(o.dropIndex("CSYNBR", "MVXODB.CSYNBR", 0));
		assertTrue(o.clearTable("MVXODB.CSYNBR"));
		key(NBR, 'A');
		assertFalse(NBR.CHAIN("00", NBR.getKey("00")));
		assertTrue(s.DLTOVR("CSYNBR00"));

		assertTrue(o.deleteTable("MVXODB.CSYNBR"));
		assertTrue(o.deleteTable("MVXODB.CSYNBC"));
		assertFalse(o.tableExists("MVXODB.CSYNBR"));
		assertTrue(s.DLTLIB("MVXODB"));
		assertFalse(s.CHKOBJ("MVXODB", "*LIB"));
	}

	private static String count(MvxSession s, String from) {
		// row 0 is the column heading
		return s.SQL("SELECT COUNT(*) FROM " + from, 1)[1].toString().trim();
	}

	private static void key(CSYNBR NBR, char id) {
		NBR.clear();
		NBR.setCONO(1);
		NBR.setDIVI().move("ODB");
		NBR.setNBTY().move("T1");
		NBR.setNBID(id);
	}

	private static boolean write(CSYNBR NBR, char id, long nr) {
		key(NBR, id);
		NBR.setNBNR(nr);
		return NBR.WRITE("00");
	}
}
