/*
 * Reads API repository metadata from database tables and returns it as lists of small holder
 * objects: programs, their transactions, each transaction's inbound or outbound fields, and
 * numbered text lines. Each list method builds a SQL string and passes it to execQuery, which
 * finds the schema holding the table in the configured library list, caches it per table,
 * qualifies the table name and runs the query on a pooled connection. The list method then reads
 * every row and calls release in finally, which closes the result set and its plain statement and
 * returns the connection. The static initializer sets the library list and the empty-string flag
 * that the queries and rTrim read. SQL errors are swallowed, so callers get an empty or partial
 * list instead of an exception.
 */
package mvx.os.wm.html.servlet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mvx.db.metadata.DatabaseMetaData;
import mvx.os.MvxStarter;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;

public class MIData
{
	/**
	 * Library list read once at class load and passed to getSchemaForTable to find which schema
	 * holds a table.
	 */
	private static String schemaPath;

	/**
	 * Set when the database type is Oracle; rTrim then returns one space instead of an empty string.
	 */
	private static boolean oracleNoEmptyString;



	/**
	 * Maps table name to schema name and is shared across threads through the synchronized
	 * wrapper. A table that is not found is stored as null, and get returns null for it, so it is
	 * looked up again on every call.
	 */
	private static Map schemaCache = Collections.synchronizedMap(new HashMap());



	public static class MIProgram
	{
		public String pgmName;
		public String description;
		public String pre;
		public String pos;

		public MIProgram(String pgmName, String description, String pre, String pos)
		{
			this.pgmName = pgmName;
			this.description = description;
			this.pre = pre;
			this.pos = pos;
		}
	}
	/**
	 * Returns all program rows ordered by name, with name and description trimmed and the two text
	 * ids kept as read. The list is empty if the schema is not found or the query fails, and
	 * partial if reading stops on an SQLException.
	 */
	public static ArrayList listMIPrograms()
	{
		ArrayList miPrograms = new ArrayList();
		String pgmName;
		String desc;
		String pre;
		String pos;

		String sql = "select MIMINM, MIMIDS, MITXT1, MITXT2 from CMIPGM order by MIMINM";
		PCRS pcrs = execQuery("CMIPGM", sql);
		if (pcrs != null)
		{
			ResultSet rs = pcrs.rs;
			try
			{
				while (rs.next())
				{
					pgmName = rs.getString(1).trim();
					desc = rs.getString(2).trim();
					pre = rs.getString(3);
					pos = rs.getString(4);
					miPrograms.add(new MIProgram(pgmName, desc, pre, pos));
				}
			}
			catch (SQLException sqle)
			{
			}
			finally
			{
				release(pcrs);
			}
		}
		return miPrograms;
	}



	public static class MITransaction
	{
		public String trnName;
		public String description;
		public String pre;
		public String pos;

		public MITransaction(String trnName, String description, String pre, String pos)
		{
			this.trnName = trnName;
			this.description = description;
			this.pre = pre;
			this.pos = pos;
		}
	}
	/**
	 * Lists one program's transactions. The name is right-trimmed and its quotes are doubled
	 * before it is spliced into the WHERE clause, so O'X becomes 'O''X'.
	 */
	public static ArrayList listMITransactions(String pgm)
	{
		ArrayList miTransactions = new ArrayList();
		String trnName;
		String desc;
		String pre;
		String pos;

		pgm = rTrim(pgm);
		String sql = "select TRTRNM, TRTRDS, TRTXT1, TRTXT2 from CMITRN where TRMINM='" + sqlString(pgm) + "' order by TRTRNM";
		PCRS pcrs = execQuery("CMITRN", sql);
		if (pcrs != null)
		{
			ResultSet rs = pcrs.rs;
			try
			{
				while (rs.next())
				{
					trnName = rs.getString(1).trim();
					desc = rs.getString(2).trim();
					pre = rs.getString(3);
					pos = rs.getString(4);
					miTransactions.add(new MITransaction(trnName, desc, pre, pos));
				}
			}
			catch (SQLException sqle)
			{
			}
			finally
			{
				release(pcrs);
			}
		}
		return miTransactions;
	}



	public static class MIField
	{
		public String name;
		public String desc;
		public String from;
		public String to;
		public String len;
		public String mand;
		public String type;

		public MIField(String name, String desc, String from, String to, String len, String mand, String type)
		{
			this.name = name;
			this.desc = desc;
			this.from = from;
			this.to = to;
			this.len = len;
			this.mand = mand;
			this.type = type;
		}
	}
	public static ArrayList listMIFields(String pgm, String trn, String io)
	{
		ArrayList miFields = new ArrayList();
		String name;
		String desc;
		String from;
		String to;
		String len;
		String mand;
		String type;

		pgm = rTrim(pgm);
		trn = rTrim(trn);
		io = rTrim(io);
		String sql = "select FLFLNM, FLFLDS, FLFRPO, FLTOPO, FLLENG, FLMAND, FLTYPE from CMIFLD "
				+ "where FLMINM='"
				+ sqlString(pgm)
				+ "' and FLTRNM='"
				+ sqlString(trn)
				+ "' and FLTRTP='"
				+ sqlString(io)
				+ "' order by FLFRPO";
		PCRS pcrs = execQuery("CMIFLD", sql);
		if (pcrs != null)
		{
			ResultSet rs = pcrs.rs;
			try
			{
				while (rs.next())
				{
					name = rs.getString(1).trim();
					desc = rs.getString(2).trim();
					from = rs.getString(3).trim();
					to = rs.getString(4).trim();
					len = rs.getString(5).trim();
					mand = rs.getString(6).trim();
					type = rs.getString(7).trim();
					miFields.add(new MIField(name, desc, from, to, len, mand, type));
				}
			}
			catch (SQLException sqle)
			{
			}
			finally
			{
				release(pcrs);
			}
		}
		return miFields;
	}



	public static class MIText
	{
		public String text;

		public MIText(String text)
		{
			this.text = text;
		}
	}
	/**
	 * Returns the lines of one text id in line-number order. A null id yields an empty list.
	 */
	public static ArrayList listMITexts(String id)
	{
		ArrayList miTexts = new ArrayList();
		String text;

		id = rTrim(id);
		// the id goes unquoted into the statement, so only a plain number is accepted
		if (id == null || !id.trim().matches("[-+]?\\d+(\\.\\d*)?"))
		{
			return miTexts;
		}
		// The id passed the numeric check above; for example " 42" is accepted and used as is,
		// while "42;x" returned early without a query.
		String sql = "select TLTX60 from CMITXL where TLTXID=" + id + " order by TLLINO";
		PCRS pcrs = execQuery("CMITXL", sql);
		if (pcrs != null)
		{
			ResultSet rs = pcrs.rs;
			try
			{
				while (rs.next())
				{
					text = rs.getString(1).trim();
					miTexts.add(new MIText(text));
				}
			}
			catch (SQLException sqle)
			{
			}
			finally
			{
				release(pcrs);
			}
		}
		return miTexts;
	}



	/**
	 * Strips trailing spaces only; tabs and leading spaces stay. For example "AB  " gives "AB",
	 * and "   " gives "" or, when oracleNoEmptyString is set, " ". Null is returned unchanged.
	 */
	private static String rTrim(String s)
	{
		if (s == null)
		{
			return null;
		}
		int len = s.length();
		while (len > 0 && s.charAt(len - 1) == ' ')
		{
			len -= 1;
		}
		if (len == 0)
		{
			if (oracleNoEmptyString)
			{
				return " ";
			}
			return "";
		}
		if (len != s.length())
		{
			return s.substring(0, len);
		}
		return s;
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String sqlString(String s)
	{
		if (s == null)
		{
			return null;
		}
		return s.replace("'", "''");
	}



	/**
	 * Resolves the table's schema (cache first), then runs the qualified SQL on a new pooled
	 * connection. The caller owns the returned PCRS and must pass it to release. It returns null
	 * when the schema is unknown, and on SQLException it also releases any connection it took.
	 */
	private static PCRS execQuery(String table, String sql)
	{
		DatabaseMetaData dmd = DatabaseMetaData.getInstance();
		DatabaseMetaData.PooledCon pcon = null;
		try
		{
			String schema = (String) schemaCache.get(table);
			if (schema == null)
			{
				schema = dmd.getSchemaForTable(schemaPath, table);
				schemaCache.put(table, schema);
			}
			if (schema == null) // not found in the library list
			{
				return null;
			}
			// replaceFirst treats the table name as a regex, and the names passed here are plain
			// letters. The column names in each query do not contain the table name, so the first
			// match is the table after FROM; with schema S, "from CMIPGM" becomes "from S.CMIPGM".
			sql = sql.replaceFirst(table, schema + "." + table);
			pcon = dmd.getConnection();
			Statement stmt = pcon.con.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			return new PCRS(pcon, rs);
		}
		catch (SQLException sqle)
		{
			dmd.releaseConnection(pcon);
			return null;
		}
	}



	/**
	 * Pairs an open result set with the pooled connection it came from, so release can free both.
	 */
	private static class PCRS
	{
		private ResultSet rs;
		private DatabaseMetaData.PooledCon pcon;
		private PCRS(DatabaseMetaData.PooledCon pcon, ResultSet rs)
		{
			this.pcon = pcon;
			this.rs = rs;
		}
	}
	/**
	 * Closes the result set, then its statement unless that is a PreparedStatement, then returns
	 * the connection. The statement is fetched before rs.close because JDBC's getStatement throws
	 * on a closed result set. Each close swallows SQLException so the connection is still
	 * released.
	 */
	private static void release(PCRS pcrs)
	{
		ResultSet rs = pcrs.rs;
		Statement stmt = null;
		if (rs != null)
		{
			try
			{
				Statement rsStmt = rs.getStatement();
				if (!(rsStmt instanceof PreparedStatement))
				{
					stmt = rsStmt;
				}
			}
			catch (SQLException sqle)
			{
			}
		}
		if (rs != null)
		{
			try
			{
				rs.close();
			}
			catch (SQLException sqle)
			{
			}
		}
		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException sqle)
			{
			}
		}
		DatabaseMetaData.getInstance().releaseConnection(pcrs.pcon);
	}



	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

	/**
	 * Runs once at class load. It sets the flag from the directory's database type, compared
	 * case-insensitively, and reads the library list.
	 */
	static
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		String dbType = mdir.getDbType();
		if (dbType.toUpperCase().equals("ORACLE"))
		{
			oracleNoEmptyString = true;
		}
		else
		{
			oracleNoEmptyString = false;
		}
		MvxDirectoryShim libDir = MvxDirectoryProvider.getDirectory();
		schemaPath = libDir.getDbLibraryList();
	}



	/**
	 * Runs the connection check on a new thread so the caller does not wait for the database.
	 */
	public static void checkParameters(final MvxStarter.CheckToken ct)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				check(ct);
			}
		}.start();
	}
	/**
	 * Gets a pooled connection and returns it at once. Any Throwable is written to the token's
	 * error log, and setDone runs in every case.
	 */
	private static void check(MvxStarter.CheckToken ct)
	{
		try
		{
			DatabaseMetaData.PooledCon pcon = DatabaseMetaData.getInstance().getConnection();
			DatabaseMetaData.getInstance().releaseConnection(pcon);
		}
		catch (Throwable t)
		{
			ct.errorLog("mvx.db.metadata.ConfigData " + t.getMessage());
		}
		ct.setDone();
	}
}
