/*
 * Queues usage counts for jobs, programs, database access, authentication and errors in memory,
 * and forwards them to a supervisor from one background daemon thread. Callers append entries to
 * the shared list while holding its lock. About once a second the thread checks the list and, if
 * it is not empty, drains it entry by entry to the supervisor. Each entry carries the time it was
 * queued.
 */
package mvx.os;

import java.io.IOException;
import java.util.LinkedList;

import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;

public class AsyncCounter {
	private LinkedList counterUpdates = new LinkedList();
	
	private static AsyncCounter instance;

	private AsyncCounter() {
		new Counter().start();
	}

	public class Counter extends MvxThread {
		Counter() {
			setName("AsyncCounter");
			setDaemon(true);
		}
		public void runThread() {
			while (!isCondemned()) {
				waitMillis(1000);
				performQueuedUpdates();
			}
			// Once condemned, the thread waits five more seconds and then flushes once more, so
			// entries queued during shutdown are still sent.
			waitMillis(5000);
			performQueuedUpdates();
		}
		private void waitMillis(long waitMillis) {
			try {
				sleep(waitMillis);
			} catch (InterruptedException ex) {}
		}
		private void performQueuedUpdates() {
			// The early return avoids creating a supervisor connection when there is nothing to
			// send. The lock is released before connecting, so callers of count are not blocked
			// during network I/O.
			synchronized (counterUpdates) {
				if (counterUpdates.isEmpty())
					return;
			}

			ASupervisor aSuper = new ASupervisor();
			try {
				aSuper.check();
				if (aSuper.isUp()) {
					while (true) {
						Entry entry;
						synchronized (counterUpdates) {
							if (counterUpdates.isEmpty())
								break;
							// Each entry is removed under the lock but sent outside it. If
							// addCounter throws, the entries not yet removed stay queued for the
							// next pass.
							entry = (Entry) counterUpdates.removeFirst();
						}
						aSuper.addCounter(entry.type, entry.subtype, entry.param, entry.usid, entry.count, entry.timestamp);
					}
				}
			} catch (IOException ioe) { // Warn but do not panic
				KQLOG.EX("mvx.os.AsyncCounter failed to communicate persistent counter to supervisor", ioe);
			} finally {
				aSuper.release();
			}
		}
	}

	public static class Entry {
		String type;
		String subtype;
		String param;
		String usid;
		long count;
		long timestamp = System.currentTimeMillis();

		public Entry(String type, String subtype, String param, String usid, long count) {
			this.type = type;
			this.subtype = subtype;
			this.param = param;
			this.usid = usid;
			this.count = count;
		}
	}

	/**
	 * The first call creates the instance, which starts the counter thread.
	 */
	public static AsyncCounter getInstance() {
		if (instance == null)
			instance = new AsyncCounter();
		return instance;
	}
	public void countJob(String jobName, String usid, boolean successful) {
		count("JOB", jobName, successful ? "OK" : "FAIL", usid, 1);
	}
	public void countPgm(String pgmName, String usid, boolean successful) {
		count("PGM", pgmName, successful ? "OK" : "FAIL", usid, 1);
	}
	public void countPgm(String pgmName, String usid, long count) {
		count("PGM", pgmName, "OK", usid, count);
	}
	public void countDb(String table, String lf, String usid, long increment) {
		count("DB", table, lf, usid, increment);
	}
	public void countAuth(String usid, String source, boolean successful) {
		count("AUTH", source, successful ? "OK" : "FAIL", usid, 1);
	}
	public void countError(int id, String usid) {
		// The error id becomes the subtype as decimal text with an empty param; for example 42 is
		// sent as "42".
		count("ERROR", id + "", "", usid, 1);
	}
	private void count(String type, String subtype, String param, String usid, long count) {
		synchronized (counterUpdates) {
			counterUpdates.addLast(new Entry(type, subtype, param, usid, count));
		}
	}
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/9 $";
}
