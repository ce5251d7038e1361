/*
 * Mirrors database record changes to an indexing server over TCP. The static initializer reads the
 * server address, port and activation flag; only when all three are usable does it mark the
 * updater active, load the list of updatable tables and schedule a daemon timer that reloads it.
 * Producers (addTask, updateRecord, deleteRecord, indexTableQueued) drop tables that are not both
 * indexed and updatable, then push entries at the head of a bounded list. Four UpdateThread
 * workers take entries from the tail, so entries leave in arrival order, and stream each one as a
 * framed message.
 */
package mvx.db.search;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DALTask;
import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.PerfMon;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;

/**
 * The index updater is a part of the index server stack. System or custom code
 * that changes database records must notify the index updater about the change.
 * 
 * This can be done by calling <code>updateRecord</code>, <code>deleteRecord</code>.
 */
public class IndexUpdater implements SearchConstants {

	/**
	 * 10 * 60 * 1000 = 600000 ms between table-list reloads, after a first timer run with zero
	 * delay.
	 */
	private static final int META_UPDATE_TIME = 10 * 60 * 1000;

	/**
	 * Read timeout set only on the refreshMeta socket; worker sockets get no read timeout.
	 */
	private static final int SOCKET_TIMEOUT = 20 * 1000;

	/**
	 * Connect timeout used both by the workers and by refreshMeta.
	 */
	private static final int CONNECT_TIMEOUT = 20 * 1000;

	/**
	 * Time to wait before trying to reconnect to server
	 */
	private static final int RECONNECT_WAIT_TIME = 20000;


	/**
	 * Max number of records in queue.
	 */
	private static final int QUEUE_SIZE = 10000;


	
	/**
	 * Directory parameter names read once in the static initializer; the flag counts as on when
	 * nonzero.
	 */
	private static final String p_ServerAddr = "index.server.addr";

	private static final String p_ServerPort = "index.server.port";

	private static final String p_UpdateActive = "index.update.active";

	/**
	 * Producers insert at index 0 and removeFromQueue takes the last element, so the list works as
	 * FIFO; it is also the monitor that producers notify and idle workers wait on.
	 */
	private List<UpdateEntry> queue = new ArrayList<UpdateEntry>(100);

	/**
	 * Read live by the PerfMon counters registered in the constructor.
	 */
	protected int overflowCounter;

	protected int updateCounter;

	protected int deleteCounter;

	private ArrayList<UpdateThread> updateThreads = new ArrayList<UpdateThread>();

	/**
	 * When false, addTask, updateRecord, deleteRecord and indexTableQueued queue nothing, and the
	 * constructor starts no threads.
	 */
	private static boolean isActive = false;

	/**
	 * Hostname of indexing server
	 */
	private static String serverAddr = null;

	/**
	 * Port of indexing server
	 */
	private static int serverPort = -1;

	/**
	 * Permanent activation flag
	 */
	private static boolean updateActive = false;


	/**
	 * Set containing all updateable tables.
	 */
	private static Set<String> updated = new HashSet<String>();

	/**
	 * Employed as a copy in <code>refreshMeta()</code>.
	 */
	private static Set<String> updatedCopy = new HashSet<String>();

	/**
	 * Timer to refresh list of index tables, regularly checks the indexing server for changes in
	 * the index table list.
	 */
	private static Timer metaTimer;

	/**
	 * One-element array so it can serve as a monitor and a mutable flag; set true after the first
	 * successful refreshMeta.
	 */
	private static boolean[] metaCheck = {false};

	private static IndexUpdater instance;


	static {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		serverAddr = mdir.getParameterStringSilent(p_ServerAddr, null);
		serverPort = mdir.getParameterIntSilent(p_ServerPort, -1);
		updateActive = mdir.getParameterIntSilent(p_UpdateActive, 0) != 0;

		if ( serverAddr != null && serverAddr.length() != 0 && serverPort > 0 &&
			 updateActive ) {
			isActive = true;
			// Synchronous first load during class initialization; the timer below also runs
			// immediately because its delay is 0.
			refreshMeta();
	
			metaTimer = new Timer("IndexUpdaterMeta", true);
			metaTimer.schedule(new TimerTask() {
									public void run() {
										refreshMeta();
									}
								  },
								   0,
								   META_UPDATE_TIME
							   );
		}
		// Created last, so the constructor sees the final isActive value and any already loaded
		// table list.
		instance = new IndexUpdater();
	}


	public IndexUpdater() {
		// Inactive: no shutdown hook, workers or counters are created.
		if (!isActive) return;

		createIndexUpdater();

		PerfMon.registerCounter("Index Overflow Count",
			new PerfMon.ICounter() {
				public long getValue() {
					return overflowCounter;
				}
			}
		);

		PerfMon.registerCounter("Index Update Count",
			new PerfMon.ICounter() {
				public long getValue() {
					return updateCounter;
				}
			}
		);

		PerfMon.registerCounter("Index Delete Count",
			new PerfMon.ICounter() {
				public long getValue() {
					return deleteCounter;
				}
			}
		);

		PerfMon.registerCounter("Index Queue Size",
			new PerfMon.ICounter() {
				public long getValue() {
					return queue.size();
				}
			}
		);

		// Waits at most 10 s for a first table list. If refreshMeta failed, updated stays empty
		// and isUpdated rejects every table until a later timer run succeeds.
		synchronized (metaCheck)
		{
			if (!metaCheck[0])
			{
				try { metaCheck.wait(10000);
				} catch (InterruptedException e) {
				}
			}
		}
	}


	private void createIndexUpdater() {
		// The hook condemns and interrupts the workers at JVM shutdown.
		Runtime.getRuntime().addShutdownHook(new Hook());
		for (int i=0; i<4; i++)
		{
			UpdateThread ut = new UpdateThread();
			updateThreads.add(ut);
			ut.start();
		}
	}


	/**
	 * Add an entry to the queue. Overflows are recorded and ignored.
	 */
	public void addToQueue(UpdateEntry entry) {
		// A full queue drops the entry: with 10000 entries queued, the next call only increments
		// overflowCounter.
		synchronized (queue) {
			if (queue.size() < QUEUE_SIZE) {
				queue.add(0, entry);
				queue.notifyAll();
			}
			else {
				overflowCounter++;
				if (KQLOG.isLoggingC(1024)) {
					KQLOG.C(1024, "Queue overflow " + overflowCounter);
				}
			}
		}
	}


	/**
	 * Add an entry to the queue. If the queue is full, wait for an entry to be consumed.
	 */
	 public void addToQueueWait(UpdateEntry entry) {
		 // Sleeps outside the lock so workers can drain meanwhile; this blocks for as long as no
		 // worker removes entries.
		 do {
			synchronized (queue) {
				if (queue.size() < QUEUE_SIZE) {
					queue.add(0, entry);
					queue.notifyAll();
					return;
				}
			}
			MvxThread.sleepMillis(1000);
		 }
		 while (true);
	 }


	private UpdateEntry removeFromQueue() {
		synchronized (queue) {
			if (queue.size() > 0)
				return queue.remove(queue.size()-1);
			else
				return null;
		}
	}


	/**
	 * Add a DAL task to the index updater queue
	 */
	@SuppressWarnings("deprecation")
	public void addTask(DALTask dalTask) {
		if (!isActive) {
			return;
		}

		DALSubTask currentTask = dalTask.getCurrentTask();
		// Walks the sub-tasks from getCurrentTask through getNextTask until null.
		while (currentTask != null) {
			String tableName = currentTask.getMDB();
			if (isActive && IndexReader.isIndexed(tableName) && isUpdated(tableName)) {
				String term;
				int accessType = currentTask.getAccessType();
				switch (accessType) {
				default:
					break;

				// Access types 2000 and 2002 queue an UPDATE carrying the new values; 2003 queues
				// a DELETE with only the key; any other type is ignored.
				case 2002:
				case 2000:
					term = DbUtil.extractKeyStringFromRecord(currentTask);
					if (term == null) {
						// Advancing before continue is required, or the loop would revisit the
						// same sub-task forever.
						currentTask = dalTask.getNextTask();
						continue;
					}
					UpdateEntry entry = new UpdateEntry();
					entry.type = UpdateEntry.UPDATE;
					entry.document = currentTask.getNewVals().trim();
					entry.table = currentTask.getMDB();
					entry.keyValue = term;
					entry.lf = currentTask.getLF();
					entry.def = currentTask.getDef();
					addToQueue(entry);
					updateCounter++;
					break;

				case 2003:
					term = DbUtil.extractKeyStringFromKey(currentTask);
					if (term == null) {
						KQLOG.C(1024, "Key term not found");
						currentTask = dalTask.getNextTask();
						continue;
					}
					entry = new UpdateEntry();
					entry.type = UpdateEntry.DELETE;
					entry.table = currentTask.getMDB();
					entry.keyValue = term;

					addToQueue(entry);
					deleteCounter++;
					break;
				}
			}
			currentTask = dalTask.getNextTask();
		}
	}


	/**
	 * Add a record update (or creation) for indexing.
	 * @param lfn the logical file number of the key to update
	 * @param mdb an open database 
	 */
	public void updateRecord(int lfn, GenericMDB mdb, byte[] buf) {
		String tableName = mdb.getTable(mdb.getLFNumber("00"));
		if (isActive && IndexReader.isIndexed(tableName) && isUpdated(tableName)) {
			String term = DbUtil.extractKeyStringFromRecord(mdb, buf);
			if (term == null) return;
			UpdateEntry entry = new UpdateEntry();
			entry.type = UpdateEntry.UPDATE;
			// Copies buf so the caller can reuse its buffer while the entry waits in the queue.
			entry.document = new byte[buf.length];
			System.arraycopy(buf, 0, entry.document, 0, buf.length);
			entry.keyValue = term;
			entry.lf = lfn;
			entry.def = mdb.getDefinition();
			entry.table = mdb.getTable(mdb.getLFNumber("00"));
			addToQueue(entry);
			updateCounter++;
		}
	}


	public void deleteRecord(int lfn, GenericMDB mdb, byte[] buf) {
		String tableName = mdb.getTable(mdb.getLFNumber("00"));
		if (isActive && IndexReader.isIndexed(tableName) && isUpdated(tableName)) {
			String term = DbUtil.extractKeyStringFromRecord(mdb, buf);
			if (term == null) {
				if (KQLOG.isLoggingC(1024)) {
					KQLOG.C(1024, "Key term not found");
				}
				return;
			}
			// DELETE entries carry no document, so the worker sends only the key field.
			UpdateEntry entry = new UpdateEntry();
			entry.type = UpdateEntry.DELETE;
			entry.table = mdb.getTable(mdb.getLFNumber("00"));
			entry.keyValue = term;

			addToQueue(entry);
			deleteCounter++;
		}
	}



	/**
	 * Index a table by inserting all records into the indexing queue. If the queue is full, 
	 * this method will block until there is room in the queue.
	 */
	@SuppressWarnings("deprecation")
	public void indexTableQueued(GenericMDB mdb) {
		String tableName = mdb.getTable(mdb.getLFNumber("00"));
		if (isActive && IndexReader.isIndexed(tableName) && isUpdated(tableName)) {
			KQLOG.I("Indexing " + mdb.getDefinition().getFileDescription());
			// Positions at the start of logical file "00" and reads records in its order.
			mdb.SETLL("00");
			boolean found = mdb.READ("00");
			int count = 1;
			MvxRecord old = mdb.getKey("00").cloneTrim();
			while (found) {
				GenericDef def = mdb.getDefinition();
				int lf00 = def.getLFNumber("00");
				// Use the first unique logical file, if any
				for (int i=0; i<def.getNrOfLFs(); i++) {
					if (def.isLFUnique(i)) {
						lf00 = i;
						break;
					}
				}

				String term = DbUtil.extractKeyStringFromRecord(mdb);

				UpdateEntry entry = new UpdateEntry();
				entry.type = UpdateEntry.UPDATE;
				entry.document = (byte[]) mdb.getRecord(lf00).buffer.clone();
				entry.lf = lf00;
				entry.keyValue = term;
				entry.table = mdb.getTable(mdb.getLFNumber("00"));
				entry.def = mdb.getDefinition();
				// Records with no extractable key are skipped but still counted below.
				if (term != null) addToQueueWait(entry);

				old = mdb.getKey("00").cloneTrim();
				found = mdb.READ("00");

				// Aborts when a read leaves the key unchanged, so the scan cannot loop on the same
				// record.
				if ( mdb.getKey("00").equals(old)) {
					KQLOG.E("Duplicate key, aborting scan");
					break;
				}
				else {
					count++;
					// Progress log every 1000 records, including the current overflow count.
					if (count % 1000 == 0) {
						KQLOG.I(mdb.getTable(mdb.getLFNumber("00")) + " " + count + " " + mdb.getFieldAsInt(0, 0) + " O:" + overflowCounter);
					}
				}
			}
			KQLOG.I("Indexed records: " + count);
		}
	}



	class Hook extends Thread {
		/**
		 * Ensure that all update threads terminate.
		 */
		public void run() {

			for (int i=0; i<updateThreads.size(); i++) {
				((MvxThread)updateThreads.get(i)).setCondemned(true);
				((MvxThread)updateThreads.get(i)).interrupt();
			}
		}
	}

	/**
	 * Each worker owns its socket and reconnects after failures; all workers share the queue.
	 */
	private class UpdateThread extends MvxThread {
		public UpdateThread() {
			super("IndexUpdateThread");
			setDaemon(true);
		}


		public void runThread() {

			Socket sock = null;
			DataOutputStream out = null;

			// Outer loop reconnects; every pass, normal or failed, ends with a 20 s sleep.
			while (!isCondemned()) {

				UpdateEntry entry = null;

				try {
					KQLOG.I("Connecting to indexing server");
					if (sock == null) {
						sock = new Socket();
						sock.connect(new InetSocketAddress(serverAddr, serverPort), CONNECT_TIMEOUT);
						out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(), 8192));
					}

					while (!isCondemned()) {
						// The unlocked size check is only a hint; removeFromQueue rechecks under
						// the lock and returns null if another worker took the last entry.
						while (queue.size() > 0 && !isCondemned()) {

							entry = removeFromQueue();
							if (entry == null) break;

							// Frame: opcode, entry type, table, a boolean, field count 1, name and
							// value of the key field, record data for updates only, then END.
							out.writeInt(UPDATE_INDEX_1);
							out.writeInt(entry.type);
							out.writeUTF(entry.table);
							out.writeBoolean(true);

							out.writeInt(1);
							out.writeUTF("keyValue");
							out.writeUTF(entry.keyValue);

							if (entry.document != null)
								DbUtil.sendRecordData(out, entry.lf, entry.def, entry.document);

							out.writeInt(END);
						}
						// One flush per drained batch rather than per entry.
						out.flush();

						synchronized (queue) {
							// Waits only when empty; producers' notifyAll wakes the worker.
							if (queue.size() == 0)
								waitObject(queue);
							// On shutdown the worker sends CLOSE and exits without the reconnect
							// sleep.
							if (isCondemned()) {
								out.writeInt(CLOSE);
								out.flush();
								sock.close();
								return;
							}
						}
					}
					out.writeInt(CLOSE);
					out.flush();
					sock.close();
				}
				catch (UnknownHostException uhe) {
					KQLOG.EX("Indexing server not found", uhe);
					sock = null;
				}
				catch (IOException ioe) {
					KQLOG.E("Indexing server connection failed");
					if (entry != null) {
						// The entry being written is requeued at the head, behind newer entries,
						// and is dropped if the queue is full.
						addToQueue(entry);
					}
					sock = null;
				}
				sleepMillis(RECONNECT_WAIT_TIME);
			}
		}
	}


	public static boolean isActive() {
		return isActive;
	}


	/**
	 * This method should run in a background thread. It checks the indexing server 
	 * for the availability of table indexes.
	 */
	@SuppressWarnings("deprecation")
	private static void refreshMeta() {
		// Locking updatedCopy serializes the initializer's call and the timer's calls, which share
		// this scratch set.
		synchronized (updatedCopy) {

			updatedCopy.clear();

			Socket sock = null;

			try {
				sock = new Socket();
				sock.connect(new InetSocketAddress(serverAddr, serverPort), CONNECT_TIMEOUT);
				sock.setSoTimeout(SOCKET_TIMEOUT);
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(), 4096));
				DataInputStream in = new DataInputStream(sock.getInputStream());

				out.writeInt(LIST_UPDATED_TABLES);
				out.flush();

				// The reply is a run of NEXT plus table name pairs, ended by any other value.
				while (in.readInt() == NEXT) {
					String indexName = in.readUTF();
					updatedCopy.add(indexName);
					if (KQLOG.isLoggingC(1024)) {
						KQLOG.C(1024, "Updateable " + indexName);
					}
				}

				// The swap happens under the updated lock, so isUpdated never sees a half-filled
				// set; on any failure the previous list stays in force.
				synchronized (updated) {
					updated.clear();
					updated.addAll(updatedCopy);
				}

				synchronized (metaCheck) {
					metaCheck[0] = true;
					metaCheck.notifyAll();
				}

				out.writeInt(CLOSE);
				out.flush();
				sock.close();
				// Cleared so the finally block closes only a socket left open by an exception.
				sock = null;
			}
			catch (SocketTimeoutException ste) {
				KQLOG.EX("Indexing server connection timed out", ste);
			}
			catch (UnknownHostException uhe) {
				KQLOG.EX("Indexing server not found", uhe);
			} 
			catch (IOException ioe) {
				KQLOG.EX("Indexing server connection lost", ioe);
			}
			finally {
				if (sock != null) {
					try { sock.close(); } catch (IOException e) { KQLOG.EX("Could not close indexing server connection", e); }
				}
			}
		}
	}


	/**
	 * True if an index table is available for a given table name.
	 * 
	 * @return true if an index table with the given name can be updated
	 */
	public static boolean isUpdated(String tableName) {
		synchronized (updated) {
			return updated.contains(tableName);
		}
	}


	/**
	 * Returns the instance of the index updater.
	 * 
	 * @return the instance of the index updater
	 */
	public static IndexUpdater getInstance() {

		return instance;
	}


	/**
	 * type, table and keyValue are set for every entry; document, lf and def are set only for
	 * updates.
	 */
	public static class UpdateEntry implements Serializable {
		private static final long serialVersionUID = 2000596241313927852L;

		public GenericDef def;

		public int lf;

		public String keyValue;

		public static final int DELETE = 0;

		public static final int UPDATE = 1;

		public static final int OPTIMIZE = 2;

		public int type;

		public String table;

		public byte[] document;
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/9 $";
}
