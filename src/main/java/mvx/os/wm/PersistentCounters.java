package mvx.os.wm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import mvx.util.KQLOG;

/**
 * The supervisor's persistent counters (pcount): one row per type, subtype, param and user
 * (JOB, PGM, DB, AUTH, ERROR, see AsyncCounter) with a count and the first and latest time.
 * The rows live in an embedded H2 database in <logPath>pcount/; backups are gzip files in
 * <logPath>pcount/backup/ named by their date and time. Served through PersistentCounterAPI.
 * A blank selection value matches any value.
 */
public class PersistentCounters {

	/** Row columns; column i has the bit 1<<i (ShowPersistentCounters C_TYPE ... C_LAST) */
	private static final String[] COLUMNS = { "PCTYPE", "PCSUBTYPE", "PCPARAM", "PCUSID", "PCCOUNT", "PCFIRST", "PCLAST" };
	private static final String BACKUP_MAGIC = "PCOUNT1";
	private static final String BACKUP_EXT = ".pcb";

	private final File dbFile;
	private final File backupDir;
	private Connection conn;

	private PersistentCounters(File dir) {
		dbFile = new File(dir, "pcount");
		backupDir = new File(dir, "backup");
	}

	public static PersistentCounters create() {
		final String logPath = MvxDirectoryProvider.getDirectory().getLogPath();
		return new PersistentCounters(new File(logPath + "pcount"));
	}

	/** Opens the database on first use and makes the table. */
	private synchronized Connection getConnection() throws SQLException {
		if (conn == null) {
			File dir = dbFile.getParentFile();
			if (!dir.exists() && !dir.mkdirs())
				KQLOG.E("PersistentCounters: can not create " + dir.getAbsolutePath());
			Connection c = DriverManager.getConnection("jdbc:h2:file:" + dbFile.getAbsolutePath(), "sa", "");
			Statement st = c.createStatement();
			try {
				st.executeUpdate("CREATE TABLE IF NOT EXISTS PCOUNT (PCTYPE VARCHAR NOT NULL, PCSUBTYPE VARCHAR NOT NULL, "
						+ "PCPARAM VARCHAR NOT NULL, PCUSID VARCHAR NOT NULL, PCCOUNT BIGINT NOT NULL, "
						+ "PCFIRST TIMESTAMP NOT NULL, PCLAST TIMESTAMP NOT NULL, PRIMARY KEY (PCTYPE, PCSUBTYPE, PCPARAM, PCUSID))");
			} finally {
				st.close();
			}
			conn = c;
			KQLOG.I("PersistentCounters: database " + dbFile.getAbsolutePath());
		}
		return conn;
	}

	private static String blankIfNull(String s) {
		return s == null ? "" : s.trim();
	}

	/** Appends " AND col=?" for each non blank value and returns the values to bind. */
	private static Vector where(StringBuffer sql, String type, String subtype, String param, String usid) {
		final String[] values = { blankIfNull(type), blankIfNull(subtype), blankIfNull(param), blankIfNull(usid) };
		Vector binds = new Vector();
		for (int i = 0; i < values.length; i++) {
			if (values[i].length() > 0) {
				sql.append(" AND ").append(COLUMNS[i]).append("=?");
				binds.addElement(values[i]);
			}
		}
		return binds;
	}

	/**
	 * Adds addValue to the row, making it when new; the first and latest times take in timestamp.
	 * @return the number of rows changed (1), or -1 on failure
	 */
	public synchronized int addCounter(String type, String subtype, String param, String usid, long addValue,
			long timestamp) {
		final Timestamp ts = new Timestamp(timestamp > 0 ? timestamp : System.currentTimeMillis());
		final String[] key = { blankIfNull(type), blankIfNull(subtype), blankIfNull(param), blankIfNull(usid) };
		try {
			Connection c = getConnection();
			PreparedStatement ps = c.prepareStatement("UPDATE PCOUNT SET PCCOUNT=PCCOUNT+?, PCFIRST=LEAST(PCFIRST,?), "
					+ "PCLAST=GREATEST(PCLAST,?) WHERE PCTYPE=? AND PCSUBTYPE=? AND PCPARAM=? AND PCUSID=?");
			int n;
			try {
				ps.setLong(1, addValue);
				ps.setTimestamp(2, ts);
				ps.setTimestamp(3, ts);
				for (int i = 0; i < key.length; i++)
					ps.setString(4 + i, key[i]);
				n = ps.executeUpdate();
			} finally {
				ps.close();
			}
			if (n > 0)
				return n;
			ps = c.prepareStatement("INSERT INTO PCOUNT (PCTYPE, PCSUBTYPE, PCPARAM, PCUSID, PCCOUNT, PCFIRST, PCLAST) "
					+ "VALUES (?,?,?,?,?,?,?)");
			try {
				for (int i = 0; i < key.length; i++)
					ps.setString(1 + i, key[i]);
				ps.setLong(5, addValue);
				ps.setTimestamp(6, ts);
				ps.setTimestamp(7, ts);
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			KQLOG.EX("PersistentCounters: can not add to " + key[0] + "/" + key[1] + "/" + key[2] + "/" + key[3], e);
			return -1;
		}
	}

	/**
	 * Removes the matching rows; toDate (Timestamp format, blank for any) keeps rows whose
	 * latest time is after it.
	 * @return the number of rows removed, or -1 on failure
	 */
	public synchronized int removeCounters(String type, String subtype, String param, String usid, String toDate) {
		StringBuffer sql = new StringBuffer("DELETE FROM PCOUNT WHERE 1=1");
		Vector binds = where(sql, type, subtype, param, usid);
		Timestamp to = null;
		toDate = blankIfNull(toDate);
		if (toDate.length() > 0) {
			try {
				to = Timestamp.valueOf(toDate);
			} catch (IllegalArgumentException e) {
				KQLOG.E("PersistentCounters: bad date " + toDate);
				return -1;
			}
			sql.append(" AND PCLAST<=?");
		}
		try {
			PreparedStatement ps = getConnection().prepareStatement(sql.toString());
			try {
				int i = 0;
				for (; i < binds.size(); i++)
					ps.setString(i + 1, (String) binds.elementAt(i));
				if (to != null)
					ps.setTimestamp(i + 1, to);
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			KQLOG.EX("PersistentCounters: can not remove counters", e);
			return -1;
		}
	}

	/**
	 * Lists the matching rows as String[7] (type, subtype, param, user, count, first, latest).
	 * The first four columns whose bits are in sumColumns are summed over (shown blank): the
	 * rows are grouped by the others. orderBy holds column bits; count and times sort from
	 * the highest, text columns from the lowest. maxRows <= 0 is no limit.
	 */
	public synchronized CounterIterator list(String type, String subtype, String param, String usid, int sumColumns,
			int[] orderBy, int maxRows) {
		StringBuffer sql = new StringBuffer("SELECT ");
		StringBuffer groupBy = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			if ((sumColumns & (1 << i)) != 0) {
				sql.append("'' AS C").append(i + 1).append(", ");
			} else {
				sql.append(COLUMNS[i]).append(" AS C").append(i + 1).append(", ");
				groupBy.append(groupBy.length() == 0 ? " GROUP BY " : ", ").append(COLUMNS[i]);
			}
		}
		sql.append("SUM(PCCOUNT) AS C5, MIN(PCFIRST) AS C6, MAX(PCLAST) AS C7 FROM PCOUNT WHERE 1=1");
		Vector binds = where(sql, type, subtype, param, usid);
		if (groupBy.length() > 0)
			sql.append(groupBy);
		else
			sql.append(" HAVING COUNT(*)>0");

		// given order first, then the grouped text columns
		StringBuffer order = new StringBuffer();
		int used = 0;
		for (int i = 0; orderBy != null && i < orderBy.length; i++) {
			for (int c = 0; c < COLUMNS.length; c++) {
				if (orderBy[i] == (1 << c) && (used & orderBy[i]) == 0) {
					used |= orderBy[i];
					order.append(order.length() == 0 ? " ORDER BY " : ", ").append('C').append(c + 1).append(c >= 4 ? " DESC" : " ASC");
				}
			}
		}
		for (int c = 0; c < 4; c++) {
			if ((sumColumns & (1 << c)) == 0 && (used & (1 << c)) == 0)
				order.append(order.length() == 0 ? " ORDER BY " : ", ").append('C').append(c + 1).append(" ASC");
		}
		sql.append(order);

		try {
			PreparedStatement ps = getConnection().prepareStatement(sql.toString());
			try {
				for (int i = 0; i < binds.size(); i++)
					ps.setString(i + 1, (String) binds.elementAt(i));
				if (maxRows > 0)
					ps.setMaxRows(maxRows);
				return new CounterIterator(ps, ps.executeQuery(), maxRows);
			} catch (SQLException e) {
				ps.close();
				throw e;
			}
		} catch (SQLException e) {
			KQLOG.EX("PersistentCounters: can not list counters", e);
			return new CounterIterator(null, null, 0);
		}
	}

	/**
	 * Writes all rows with the comment to a new backup file.
	 * @return the path of the backup file, or null on failure
	 */
	public synchronized String backupCounters(String comment) {
		if (!backupDir.exists() && !backupDir.mkdirs()) {
			KQLOG.E("PersistentCounters: can not create " + backupDir.getAbsolutePath());
			return null;
		}
		String name = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		File file = new File(backupDir, name + BACKUP_EXT);
		for (int i = 2; file.exists(); i++)
			file = new File(backupDir, name + "-" + i + BACKUP_EXT);
		File tmp = new File(backupDir, file.getName() + ".tmp");
		try {
			Statement st = getConnection().createStatement();
			DataOutputStream out = null;
			try {
				ResultSet rs = st.executeQuery("SELECT PCTYPE, PCSUBTYPE, PCPARAM, PCUSID, PCCOUNT, PCFIRST, PCLAST FROM PCOUNT");
				out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(tmp))));
				out.writeUTF(BACKUP_MAGIC);
				out.writeUTF(blankIfNull(comment));
				while (rs.next()) {
					out.writeBoolean(true);
					for (int i = 1; i <= 4; i++)
						out.writeUTF(rs.getString(i));
					out.writeLong(rs.getLong(5));
					out.writeLong(rs.getTimestamp(6).getTime());
					out.writeLong(rs.getTimestamp(7).getTime());
				}
				out.writeBoolean(false);
				out.close();
				out = null;
			} finally {
				st.close();
				if (out != null)
					out.close();
			}
			if (!tmp.renameTo(file))
				throw new IOException("can not rename " + tmp + " to " + file);
			return file.getAbsolutePath();
		} catch (Exception e) {
			KQLOG.EX("PersistentCounters: backup failed", e);
			tmp.delete();
			return null;
		}
	}

	/**
	 * Lists the backups, newest first, three strings each: name (date and time), comment, size.
	 * @return the list, or null when there are no backups
	 */
	public String[] listBackups() {
		String[] files = backupDir.list();
		if (files == null)
			return null;
		Arrays.sort(files);
		Vector v = new Vector();
		for (int i = files.length - 1; i >= 0; i--) {
			if (!files[i].endsWith(BACKUP_EXT))
				continue;
			File f = new File(backupDir, files[i]);
			String comment;
			DataInputStream in = null;
			try {
				in = openBackup(f);
				comment = in.readUTF();
			} catch (IOException e) {
				comment = "(unreadable: " + e.getMessage() + ")";
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
					}
			}
			v.addElement(files[i].substring(0, files[i].length() - BACKUP_EXT.length()));
			v.addElement(comment);
			v.addElement(((f.length() + 1023) / 1024) + " KB");
		}
		if (v.size() == 0)
			return null;
		String[] s = new String[v.size()];
		v.copyInto(s);
		return s;
	}

	/** The backup file for a name from listBackups, null for a name that is not one. */
	private File backupFile(String name) {
		name = blankIfNull(name);
		if (name.length() == 0 || name.startsWith(".") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
			return null;
		File f = new File(backupDir, name + BACKUP_EXT);
		return f.isFile() ? f : null;
	}

	/** Opens a backup file and reads past its header up to the comment. */
	private static DataInputStream openBackup(File f) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(f))));
		try {
			if (!BACKUP_MAGIC.equals(in.readUTF()))
				throw new IOException("not a counters backup");
		} catch (IOException e) {
			in.close();
			throw e;
		}
		return in;
	}

	public synchronized boolean deleteBackup(String name) {
		File f = backupFile(name);
		if (f == null || !f.delete()) {
			KQLOG.E("PersistentCounters: can not delete backup " + name);
			return false;
		}
		return true;
	}

	/** Replaces all rows with those of the backup, all or nothing. */
	public synchronized boolean restoreBackup(String name) {
		File f = backupFile(name);
		if (f == null) {
			KQLOG.E("PersistentCounters: no backup " + name);
			return false;
		}
		DataInputStream in = null;
		Connection c = null;
		try {
			in = openBackup(f);
			in.readUTF(); // comment
			c = getConnection();
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			try {
				st.executeUpdate("DELETE FROM PCOUNT");
			} finally {
				st.close();
			}
			PreparedStatement ps = c.prepareStatement("INSERT INTO PCOUNT (PCTYPE, PCSUBTYPE, PCPARAM, PCUSID, PCCOUNT, PCFIRST, PCLAST) "
					+ "VALUES (?,?,?,?,?,?,?)");
			try {
				int n = 0;
				while (in.readBoolean()) {
					for (int i = 1; i <= 4; i++)
						ps.setString(i, in.readUTF());
					ps.setLong(5, in.readLong());
					ps.setTimestamp(6, new Timestamp(in.readLong()));
					ps.setTimestamp(7, new Timestamp(in.readLong()));
					ps.addBatch();
					if (++n % 500 == 0)
						ps.executeBatch();
				}
				ps.executeBatch();
			} finally {
				ps.close();
			}
			c.commit();
			KQLOG.I("PersistentCounters: restored backup " + name);
			return true;
		} catch (Exception e) {
			KQLOG.EX("PersistentCounters: restore of backup " + name + " failed", e);
			if (c != null)
				try {
					c.rollback();
				} catch (SQLException e2) {
				}
			return false;
		} finally {
			if (c != null)
				try {
					c.setAutoCommit(true);
				} catch (SQLException e) {
				}
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
	}

	/** Closes the database. */
	public synchronized void shutDown() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				KQLOG.EX("PersistentCounters: close failed", e);
			}
			conn = null;
		}
	}

	/**
	 * Rows of a list, read as they are asked for; closes itself at the end.
	 * ASupervisor.CounterIterator reads the rows from the socket instead.
	 */
	public static class CounterIterator implements Iterator {
		protected String[] currentObject;
		private Statement stmt;
		private ResultSet rs;
		private final int maxRows;
		private int rows;
		private boolean fetched;
		private boolean more;
		private SimpleDateFormat df;

		protected CounterIterator(Statement stmt, ResultSet rs, int maxRows) {
			this.stmt = stmt;
			this.rs = rs;
			this.maxRows = maxRows;
		}

		public boolean hasNext() {
			if (rs == null)
				return false;
			if (!fetched) {
				fetched = true;
				try {
					more = (maxRows <= 0 || rows < maxRows) && rs.next();
				} catch (SQLException e) {
					KQLOG.EX("PersistentCounters: list failed", e);
					more = false;
				}
				if (!more)
					close();
			}
			return more;
		}

		public String[] nextRow() {
			if (!hasNext())
				return null;
			fetched = false;
			rows++;
			try {
				if (df == null)
					df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String[] row = new String[7];
				for (int i = 0; i < 4; i++)
					row[i] = rs.getString(i + 1);
				row[4] = String.valueOf(rs.getLong(5));
				row[5] = df.format(rs.getTimestamp(6));
				row[6] = df.format(rs.getTimestamp(7));
				currentObject = row;
				return row;
			} catch (SQLException e) {
				KQLOG.EX("PersistentCounters: list failed", e);
				close();
				return null;
			}
		}

		public Object next() {
			return nextRow();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public void close() {
			more = false;
			fetched = true;
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
			rs = null;
			stmt = null;
		}
	}
}
