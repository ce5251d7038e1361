package mvx.db.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import mvx.os.wm.api.ATransactionServer;
import mvx.util.CString;

/**
 * Record locks of two clients (two sessions, as two VMs have them) through the running transaction
 * server: each test uses its own table name and transaction ids.
 */
public class TransactionServerTest {

	private static final byte[] K1 = "0001AAA1".getBytes();
	private static final byte[] K2 = "0001AAA2".getBytes();

	@BeforeClass
	public static void server() throws Exception {
		DbSession.setUp();
	}

	private static long tid(int n) {
		return (0x7E0000L + n) << 16;
	}

	/** b.lock(tid, table, key) in a thread; result[0] is its status once it returns */
	private static Thread lockLater(final TransactionClient b, final long tid, final String table, final byte[] key,
			final int[] result) {
		Thread t = new Thread() {
			public void run() {
				result[0] = b.lock(tid, table, key, "B::U2", new String(key), TransactionServer.TYPE_CHAIN);
			}
		};
		t.start();
		return t;
	}

	@Test
	public void secondClientWaitsUntilTheFirstEnds() throws Exception {
		TransactionClient a = TransactionClient.getServerProxy();
		TransactionClient b = TransactionClient.getServerProxy();
		long ta = tid(1), tb = tid(2);
		assertEquals(TransactionServer.STATUS_OK, a.lock(ta, "T.WAIT", K1, "A::U1", "K1", TransactionServer.TYPE_CHAIN));
		assertFalse(b.try_lock(tb, "T.WAIT", K1, "B::U2", "K1"));
		assertTrue(b.try_lock(tb, "T.WAIT", K2, "B::U2", "K2"));

		// the monitor (web page ts) sees the two locks
		ATransactionServer ats = new ATransactionServer();
		ats.check();
		ArrayList locks = ats.getTableLocks("T.WAIT");
		ats.release();
		assertEquals(2, locks.size());

		int[] result = { -1 };
		Thread waiting = lockLater(b, tb, "T.WAIT", K1, result);
		waiting.join(500);
		assertTrue("B waits for the lock A holds", waiting.isAlive());
		assertEquals(TransactionServer.STATUS_OK, a.endTransaction(ta, new CString("A::U1")));
		waiting.join(5000);
		assertEquals(TransactionServer.STATUS_OK, result[0]);
		b.endSession(tb, new CString("B::U2"));
		a.endSession(ta, new CString("A::U1"));
	}

	@Test
	public void deadlockAbortsTheLowerPriority() throws Exception {
		TransactionClient a = TransactionClient.getServerProxy();
		TransactionClient b = TransactionClient.getServerProxy();
		long ta = tid(3), tb = tid(4);
		assertEquals(0, a.beginTransaction(ta, new CString("A::U1"), TransactionServer.PRIO_LOW));
		assertEquals(0, b.beginTransaction(tb, new CString("B::U2"), TransactionServer.PRIO_HIGH));
		assertEquals(TransactionServer.STATUS_OK, a.lock(ta, "T.DEAD", K1, "A::U1", "K1", TransactionServer.TYPE_CHAIN));
		assertEquals(TransactionServer.STATUS_OK, b.lock(tb, "T.DEAD", K2, "B::U2", "K2", TransactionServer.TYPE_CHAIN));

		int[] aResult = { -1 };
		Thread aWaits = lockLater(a, ta, "T.DEAD", K2, aResult);
		aWaits.join(300);
		int[] bResult = { -1 };
		Thread bWaits = lockLater(b, tb, "T.DEAD", K1, bResult);
		// the cycle is found at once: A (low) is the victim, B goes on waiting for K1
		aWaits.join(5000);
		assertEquals(TransactionServer.STATUS_DEADLOCK, aResult[0]);
		assertTrue(bWaits.isAlive());
		a.endTransaction(ta, new CString("A::U1")); // rollback of the victim frees K1
		bWaits.join(5000);
		assertEquals(TransactionServer.STATUS_OK, bResult[0]);
		b.endSession(tb, new CString("B::U2"));
		a.endSession(ta, new CString("A::U1"));
	}

	@Test
	public void restoredCheckpointReleasesOnlyLaterLocks() throws Exception {
		TransactionClient a = TransactionClient.getServerProxy();
		TransactionClient b = TransactionClient.getServerProxy();
		long ta = tid(5), tb = tid(6);
		a.lock(ta, "T.CHKPT", K1, "A::U1", "K1", TransactionServer.TYPE_CHAIN);
		assertEquals(TransactionServer.STATUS_OK, a.addCheckpoint(ta, new CString("A::U1")));
		a.lock(ta, "T.CHKPT", K2, "A::U1", "K2", TransactionServer.TYPE_CHAIN);
		assertEquals(TransactionServer.STATUS_OK, a.restoreCheckpoint(ta, new CString("A::U1")));
		assertTrue(b.try_lock(tb, "T.CHKPT", K2, "B::U2", "K2"));
		assertFalse(b.try_lock(tb, "T.CHKPT", K1, "B::U2", "K1"));
		assertEquals(TransactionServer.STATUS_ERROR, a.restoreCheckpoint(ta, new CString("A::U1")));
		b.endSession(tb, new CString("B::U2"));
		a.endSession(ta, new CString("A::U1"));
	}

	@Test
	public void secondUnlockKeepsTheEarlierLock() throws Exception {
		TransactionClient a = TransactionClient.getServerProxy();
		TransactionClient b = TransactionClient.getServerProxy();
		long ta = tid(9), tb = tid(10);
		a.lock(ta, "T.UNLOCK", K1, "A::U1", "K1", TransactionServer.TYPE_CHAIN);
		a.lock(ta, "T.UNLOCK", K2, "A::U1", "K2", TransactionServer.TYPE_CHAIN);
		assertEquals(TransactionServer.STATUS_OK, a.unlock(ta, new CString("A::U1")));
		assertEquals(TransactionServer.STATUS_OK, a.unlock(ta, new CString("A::U1")));
		assertTrue(b.try_lock(tb, "T.UNLOCK", K2, "B::U2", "K2"));
		assertFalse(b.try_lock(tb, "T.UNLOCK", K1, "B::U2", "K1"));
		b.endSession(tb, new CString("B::U2"));
		a.endSession(ta, new CString("A::U1"));
	}

	@Test
	public void partialKeyLockCoversTheKeysItMasks() throws Exception {
		TransactionClient a = TransactionClient.getServerProxy();
		TransactionClient b = TransactionClient.getServerProxy();
		long ta = tid(7), tb = tid(8);
		// a delete by the first 4 key bytes locks every key that starts with them
		byte[] mask = { 1, 1, 1, 1, 0, 0, 0, 0 };
		assertEquals(TransactionServer.STATUS_OK,
				a.lock(ta, "T.PART", "0001....".getBytes(), mask, "A::U1", "0001", TransactionServer.TYPE_DELET));
		assertFalse(b.try_lock(tb, "T.PART", K2, "B::U2", "K2"));
		assertTrue(b.try_lock(tb, "T.PART", "0002AAA1".getBytes(), "B::U2", "other"));
		a.endTransaction(ta, new CString("A::U1"));
		assertTrue(b.try_lock(tb, "T.PART", K2, "B::U2", "K2"));
		b.endSession(tb, new CString("B::U2"));
		a.endSession(ta, new CString("A::U1"));
	}
}
