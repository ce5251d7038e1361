/*
 * Serves persistent-counter requests over an MvxSocket. processCmd reads one command int and hands
 * the socket to a handler, which reads that command's arguments in a fixed order, calls the
 * matching PersistentCounters method and writes a reply. Replies use int markers: 0 or 1 for
 * success or failure, and for lists a 1 before each row and a 2 after the last. Every handler
 * flushes before it returns.
 */
package mvx.os.wm;

import java.io.IOException;

import mvx.os.MvxSocket;

public class PersistentCounterAPI {
	public static final int
		UPDATE_COUNTER = 1,
		DELETE_COUNTER = 2,
		LIST_COUNTERS = 3,
		BACKUP_COUNTERS = 4,
		LIST_BACKUPS = 5,
		DELETE_BACKUP = 6,
		RESTORE_BACKUP = 7;

	static void processCmd(MvxSocket sock, PersistentCounters pc)
			throws IOException  {
		// Only the seven listed codes are handled; any other value falls through the switch and
		// gets no reply.
		int cmd = sock.readInt();

		switch (cmd) {
		case UPDATE_COUNTER:
			updateCounter(sock, pc, true);
			break;
		case DELETE_COUNTER:
			updateCounter(sock, pc, false);
			break;
		case LIST_COUNTERS:
			listCounters(sock, pc);
			break;
		case BACKUP_COUNTERS:
			backupCounters(sock, pc);
			break;
		case LIST_BACKUPS:
			listBackups(sock, pc);
			break;
		case DELETE_BACKUP:
			deleteBackup(sock, pc);
			break;
		case RESTORE_BACKUP:
			restoreBackup(sock, pc);
			break;
		}
	}

	private static void listCounters(MvxSocket sock, PersistentCounters pc)
			throws IOException {
		String type = sock.readUTF();
		String subtype = sock.readUTF();
		String param = sock.readUTF();
		String usid = sock.readUTF();
		int sumColumns = sock.readInt();

		int orderByCount = sock.readInt();
		int[] orderBy = null;
		// A count of zero or less leaves orderBy null. Otherwise the array starts at no more than
		// 64 slots and doubles, capped at the count, only as ints actually arrive; for example, a
		// count of 200 grows 64, 128, 200.
		if (orderByCount > 0) {
			orderBy = new int[Math.min(orderByCount, 64)];
			for (int i = 0; i < orderByCount; i++) {
				if (i == orderBy.length) {
					int[] grown = new int[(int) Math.min(
							(long) orderBy.length * 2, orderByCount)];
					System.arraycopy(orderBy, 0, grown, 0, i);
					orderBy = grown;
				}
				orderBy[i] = sock.readInt();
			}
		}

		int maxRows = sock.readInt();

		PersistentCounters.CounterIterator it = pc.list(type, subtype, param,
				usid, sumColumns, orderBy, maxRows);

		while (it.hasNext()) {
			// Each row is sent as marker 1 followed by one UTF string per column, and marker 2
			// after the loop ends the list.
			sock.writeInt(1); //Row indicator
			sock.flush();
			String[] s = it.nextRow();
			for (int i = 0; i < s.length; i++) {
				sock.writeUTF(s[i]);
			}
			sock.flush();
		}

		// end of data indicator
		sock.writeInt(2);
		sock.flush();
	}

	private static void updateCounter(MvxSocket sock, PersistentCounters pc,
			boolean update) throws IOException {
		String type = sock.readUTF();
		String subtype = sock.readUTF();
		String param = sock.readUTF();
		String usid = sock.readUTF();
		int count;
		// Update reads an amount and a timestamp as two longs, while delete reads a single UTF
		// toDate string instead, so the client must send the arguments that match its command.
		if (update) {
			long addValue = sock.readLong();
			long timestamp = sock.readLong();
			count = pc.addCounter(type, subtype, param, usid, addValue,
					timestamp);
		} else {
			String toDate = sock.readUTF();
			count = pc.removeCounters(type, subtype, param, usid, toDate);
		}

		sock.writeInt(0);
		sock.writeInt(count);
		sock.flush();
	}

	private static void backupCounters(MvxSocket sock, PersistentCounters pc)
			throws IOException {
		String comment = sock.readUTF();
		String fileName = pc.backupCounters(comment);
		if (fileName != null) {
			sock.writeInt(0);
			sock.writeUTF(fileName);
		} else {
			sock.writeInt(1);
		}
		sock.flush();
	}

	private static void listBackups(MvxSocket sock, PersistentCounters pc)
			throws IOException {
		String backupNames[] = pc.listBackups();
		// A null list and an empty list both answer -1; otherwise the row count is sent ahead of
		// the per-row markers.
		if ((backupNames != null) && (backupNames.length > 0)) {
			sock.writeInt(backupNames.length); // Number of rows
			for (int i = 0; i < backupNames.length; i++) {
				sock.writeInt(1); // row indicator
				sock.writeUTF(backupNames[i]); // backup name
			}
			sock.writeInt(2); // end of data indicator
		} else {
			sock.writeInt(-1); // failure indicator
		}
		sock.flush();
	}

	private static void deleteBackup(MvxSocket sock, PersistentCounters pc)
			throws IOException {
		String backupName = sock.readUTF();
		boolean success = pc.deleteBackup(backupName);
		if (success) {
			sock.writeInt(0);
		} else {
			sock.writeInt(1);
		}
		sock.flush();
	}

	private static void restoreBackup(MvxSocket sock, PersistentCounters pc)
			throws IOException {
		String backupName = sock.readUTF();
		boolean success = pc.restoreBackup(backupName);
		if (success) {
			sock.writeInt(0);
		} else {
			sock.writeInt(1);
		}
		sock.flush();
	}

	public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
