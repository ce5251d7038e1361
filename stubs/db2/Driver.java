// Stand-in for the DB2 server and its JDBC driver, which cannot be had here.
// URLs "jdbc:db2:<name>" open the H2 database <name> in DB2 mode (com.h2database:h2); the file
// database is shared by every VM of the server (AUTO_SERVER). Each statement is handed on to H2
// as it is, less the DB2-only clauses H2 refuses. A new database gets the schema and seed rows
// of the class-path script mvx/res/db/MVXDB.sql. Isolation NONE (DB2 for i, no commitment control)
// runs as read uncommitted; index metadata gives the index schema as INDEX_QUALIFIER, as DB2 does.
package db2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {

	private static final String PREFIX = "jdbc:db2:";
	private static final String SCRIPT = "mvx/res/db/MVXDB.sql";

	/** DB2-only clauses H2 refuses, and what stands for them. */
	private static final Pattern[] DROP = {
		Pattern.compile("(?i)\\s*;\\s*ALTER\\s+TABLE\\s+\\S+\\s+PCTFREE\\s+\\d+"),
		Pattern.compile("(?i)\\s+OPTIMIZE\\s+FOR\\s+\\d+\\s+ROWS?"),
		Pattern.compile("(?i)\\s+WITH\\s+NC\\b"),
		Pattern.compile("(?i)\\s+ALLOW\\s+REVERSE\\s+SCANS"),
		Pattern.compile("(?i)\\s+CCSID\\s+\\d+"),
		Pattern.compile("(?i)\\s+ON\\s+COMMIT\\s+PRESERVE\\s+ROWS\\s+NOT\\s+LOGGED(\\s+IN\\s+\\w+)?"),
		Pattern.compile("(?i)\\s+(PCTFREE\\s+\\d+|CLUSTER)(?=\\s|$)")
	};
	private static final Pattern SCHEMATA = Pattern.compile("(?i)SYSCAT\\.SCHEMATA\\s+WHERE\\s+SCHEMANAME");
	private static final Pattern TEMP_TABLE = Pattern.compile("(?i)DECLARE\\s+GLOBAL\\s+TEMPORARY\\s+TABLE");

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String h2 = "jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=DB2;AUTO_SERVER=TRUE";
		Connection con = new org.h2.Driver().connect(h2, info);
		load(con);
		// as on DB2, an unqualified name is looked for in the schema named as the user
		ResultSet rs = con.getMetaData().getSchemas(null, con.getMetaData().getUserName());
		if (rs.next()) {
			con.setSchema(rs.getString(1));
		}
		rs.close();
		return (Connection) wrap(con, Connection.class, null);
	}

	/** Loads the schema and seed rows into a database that has no table yet. */
	private static synchronized void load(Connection con) throws SQLException {
		Statement st = con.createStatement();
		try {
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'");
			rs.next();
			if (rs.getInt(1) == 0 && Driver.class.getClassLoader().getResource(SCRIPT) != null) {
				st.execute("RUNSCRIPT FROM 'classpath:/" + SCRIPT + "'");
			}
		} finally {
			st.close();
		}
	}

	/** The statement as H2 takes it. */
	static String rewrite(String sql) {
		for (int i = 0; i < DROP.length; i++) {
			sql = DROP[i].matcher(sql).replaceAll("");
		}
		sql = SCHEMATA.matcher(sql).replaceAll("INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME");
		return TEMP_TABLE.matcher(sql).replaceAll("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS");
	}

	/** Wraps an H2 object so that every SQL text passed to it is rewritten first. */
	private static Object wrap(final Object target, Class type, final Object owner) {
		return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[] {type}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if (args != null && args.length > 0 && args[0] instanceof String
					&& (m.getName().startsWith("prepare") || m.getName().startsWith("execute")
						|| m.getName().equals("addBatch") || m.getName().equals("nativeSQL"))) {
					args[0] = rewrite((String) args[0]);
				}
				if (m.getName().equals("setTransactionIsolation") && ((Integer) args[0]).intValue() == Connection.TRANSACTION_NONE) {
					args[0] = Integer.valueOf(Connection.TRANSACTION_READ_UNCOMMITTED); // DB2 for i *NONE: no isolation H2 knows
				}
				if (m.getName().equals("getConnection") && owner != null) {
					return owner;
				}
				Object r;
				try {
					r = m.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				Class rt = m.getReturnType();
				if (r != null && target instanceof Connection
					&& (rt == Statement.class || rt == java.sql.PreparedStatement.class || rt == java.sql.CallableStatement.class)) {
					return wrap(r, rt, proxy);
				}
				if (r != null && rt == java.sql.DatabaseMetaData.class) {
					return wrap(r, rt, proxy);
				}
				if (r != null && m.getName().equals("getIndexInfo")) {
					return indexInfo((ResultSet) r);
				}
				return r;
			}
		});
	}

	/** DB2 answers the schema of an index as INDEX_QUALIFIER, H2 its catalog; an H2 index is in the schema of its table. */
	private static ResultSet indexInfo(final ResultSet rs) {
		return (ResultSet) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[] {ResultSet.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("getString") && (Integer.valueOf(5).equals(args[0]) || "INDEX_QUALIFIER".equals(args[0]))) {
					return rs.getString("TABLE_SCHEM");
				}
				try {
					return m.invoke(rs, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
