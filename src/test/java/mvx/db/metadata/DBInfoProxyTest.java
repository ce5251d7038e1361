package mvx.db.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.Test;

import mvx.db.common.DbSession;
import mvx.os.wm.MvxSubs;
import mvx.os.wm.api.ASubs;

/**
 * Table and index metadata of the stand-in database asked from a running subsystem with command 19
 * (as the web pages dbmetadata and dbcheck ask it), and the configuration tables ConfigData reads.
 */
public class DBInfoProxyTest {

	@Test
	public void tablesAndIndexesThroughTheSubsystem() throws Exception {
		DbSession.setUp();
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		MvxSubs.construct(port, 0).start();
		for (int i = 0; i < 50; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		ASubs subs = new ASubs("127.0.0.1", port);
		subs.connect();

		// the columns in the database are those of the record definition
		TableView db = subs.getDBTable("MVXJDTA.CSYNBR");
		TableView def = subs.getDefTable("CSYNBR");
		assertEquals("MVXJDTA", db.getSchema());
		assertEquals(def.getColumnCount(), db.getColumnCount());
		assertTrue(db.equals(def, true));
		assertNull(subs.getDBTable("MVXJDTA.NOSUCH"));

		ArrayList path = subs.getSchemasForTable("CSYUSR");
		assertEquals("MVXJDTA.CSYUSR", path.get(0));
		assertEquals("MVXJDTA", subs.getSchemasForTable("NOSUCH").get(0));

		// one IndexView per index with its keys in order; unique as created
		ArrayList indexes = subs.getDBIndexesForSchemaTable("MVXJDTA.CSYUSR");
		assertEquals(2, indexes.size());
		IndexView i00 = (IndexView) indexes.get(0);
		IndexView i10 = (IndexView) indexes.get(1);
		assertEquals("CSYUSR00", i00.getName());
		assertTrue(i00.isUnique());
		assertEquals("CSYUSR10", i10.getName());
		assertFalse(i10.isUnique());
		assertEquals("CRRESP", ((IndexView.Key) i10.getKeys().get(0)).getName());
		assertEquals(3, i10.getKeys().size());
		assertEquals(2, subs.getDefIndexesForSchemaTable("CSYUSR").size());
		assertEquals(0, subs.getDefIndexesForSchemaTable("MVXJDTA.NOSUCH").size());
		subs.release();
	}

	@Test
	public void configurationOfUsersAndDivisions() throws Exception {
		DbSession.setUp();
		assertTrue(ConfigData.userHasConoDivi("MOVEX", 1, "AAA"));
		assertFalse(ConfigData.userHasConoDivi("MOVEX", 1, "ZZZ"));
		assertEquals(1, ConfigData.getUser("MOVEX").defaultCono);
		assertNull(ConfigData.getUser("NOBODY"));
		ArrayList divisions = ConfigData.listConoDiviSysconfs();
		assertEquals("MVX", ((ConfigData.ConoDivi) divisions.get(0)).sysconf);
	}
}
