/*
 * Implements a JDBC connection on top of the native library mvxsql, which it reaches through
 * integer handles. The constructor calls connect. Under a class-wide lock, connect loads the
 * library once per class, checks the library's version against minVersion, publishes that version,
 * registers the native performance counters, and then opens a connection handle. Statements are
 * built from that handle and given this connection; closeStatement and freeStatement pass
 * statement handles back to native code. Most optional JDBC features throw SQLException with
 * FND0035, and close is guarded by bConnected and is also run from finalize.
 */
package cymevan;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.PerfMon;
import mvx.runtime.FNDMessage;
import mvx.util.MvxUtil;

public class CLIConnection implements Connection
{
  // minimum version of MVXSQL required by CYMEVAN
  private static String minVersion = "1.23";

  /**
   * Native connection handle returned by CLIConnect. Every connection-level native call takes it,
   * and toString prints it.
   */
  private int                   hcon;
  /**
   * Set to true only after CLIConnect returns. close checks it, so the native close runs at most
   * once per object, even when close and finalize both call it.
   */
  private boolean               bConnected = false;
  /**
   * Shared by all instances and read or written only while connectLock is held. It is set to true
   * only after the load, the version check and counter registration all succeed, so a failed
   * attempt is tried again on the next connect.
   */
  private static boolean        bLoaded = false;
  private CLIDatabaseMetaData   md = null;
  /**
   * connect is synchronized only on its own instance, so this static lock is what serializes
   * library loading and CLIConnect across all connections.
   */
  private static Object   connectLock = new Object();

  /**
   * These values equal the java.sql.Connection constants of the same names and hide them in this
   * class. setTransactionIsolation passes the level to native code without checking it.
   */
  static public final int TRANSACTION_NONE             = 0;
  static public final int TRANSACTION_READ_UNCOMMITTED = 1;
  static public final int TRANSACTION_READ_COMMITTED   = 2;
  static public final int TRANSACTION_REPEATABLE_READ  = 4;
  static public final int TRANSACTION_SERIALIZABLE     = 8;

  /**
   * Native entry points bound from mvxsql. The two static ones, CLIFreeStatement and
   * CLIGetVersion, need no instance; getValueCount, getValue and getName expose the native counter
   * table by index.
   */
  private native int    CLIConnect(String server, String uid, String pwd);
  private native void   CLICloseConnection(int connectionHandle);
  private native int    CLICreateStatement(int connectionHandle);
  private static native void     CLIFreeStatement(int statementHandle);
  private native void   CLICloseStatement(int statementHandle);
  private native void   CLIPrepareStatement(int statementHandle, String sql);
  private native void   CLICommit(int connectionHandle);
  private native void   CLIRollback(int connectionHandle);
  private native void   CLISetAutoCommit(int connectionHandle, int autoCommit);
  private native void   CLISetTransIsolation(int connectionHandle, int level);
  private native int    CLIGetAutoCommit(int connectionHandle);
  private static native String  CLIGetVersion();
  private native int    getValueCount();
  private native int    getValue(int index);
  private native String getName(int index);

  /**
   * Must succeed before any other method is used, because every native call depends on hcon.
   */
  private synchronized void connect(String server, String uid, String pwd) throws SQLException
  {
    synchronized (connectLock)
    {
        if (bLoaded == false)
        {
          try
          {
            // Resolves the platform-specific file name for mvxsql on java.library.path. The native
            // methods cannot be called until this succeeds.
            System.loadLibrary("mvxsql");
          }
          catch (UnsatisfiedLinkError le)
          {
            System.err.println("Could not load connection library");
            // bLoaded stays false here, so a later connection attempt will try to load the library
            // again.
            throw new SQLException(FNDMessage.FND0125(le.toString()));
          }
          String version = CLIGetVersion();
          // A negative result from the comparison rejects the loaded library as older than
          // minVersion, and no connection is opened.
          if (MvxUtil.stringCompare(version, minVersion) < 0)
          {
            throw new SQLException(FNDMessage.FND0126(version, minVersion));
          }
          IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
          // Records the native version under directory 0, where other code can read it.
          mdir.setInfoParameter("boot.version.MVXSQL", version);
          // Runs before bLoaded is set, so counters are registered during the first successful
          // load.
          loadCounters();
          bLoaded = true;
        }
        // hcon is assigned only when CLIConnect returns normally; bConnected is set only after the
        // lock is released.
        hcon = CLIConnect(server, uid, pwd);
    }
    bConnected = true;
  }

  public CLIConnection(String server, String uid, String pwd) throws SQLException
  {
    connect(server, uid, pwd);
  }

  public Statement createStatement() throws SQLException
  {
    // Each call allocates a new native statement handle; the statement also receives this
    // connection.
    int hstmt = CLICreateStatement(hcon);
    Statement stmt = new CLIStatement(hstmt, this);
    return stmt;
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    int hstmt = CLICreateStatement(hcon);
    // The SQL is prepared natively before the wrapper exists, so the returned PreparedStatement
    // already holds a prepared handle.
    CLIPrepareStatement(hstmt, sql);
    PreparedStatement stmt = new CLIPreparedStatement(hstmt, this);
    return stmt;
  }

  public CallableStatement prepareCall(String sql) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public String nativeSQL(String sql) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setAutoCommit(boolean flag) throws SQLException
  {
    // The native layer takes 1 for on and 0 for off.
    CLISetAutoCommit(hcon, (flag ? 1 : 0));
  }

  public boolean getAutoCommit() throws SQLException
  {
    // Only an exact 1 reads as true; any other native value reads as false.
    return (CLIGetAutoCommit(hcon) == 1 ? true : false);
  }

  public void commit() throws SQLException
  {
    CLICommit(hcon);
  }

  public void rollback() throws SQLException
  {
    CLIRollback(hcon);
  }

  /**
   * Synchronized so that two concurrent closes cannot both pass the bConnected check. A second
   * call does nothing.
   */
  public synchronized void close() throws SQLException
  {
    if (bConnected)
    {
      CLICloseConnection(hcon);
      bConnected = false;
    }
  }

  public boolean isClosed() throws SQLException
  {
    return !bConnected;
  }

  public DatabaseMetaData getMetaData() throws SQLException
  {
    // Created on first use and cached; each later call returns the same object.
    if (md == null)
      md = new CLIDatabaseMetaData(this);
    return md;
  }

  public void setReadOnly(boolean flag) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean isReadOnly() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setCatalog(String catalog) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public String getCatalog() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setTransactionIsolation(int level) throws SQLException
  {
    CLISetTransIsolation(hcon, level);
  }

  public int getTransactionIsolation() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public SQLWarning getWarnings() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void clearWarnings() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public Map getTypeMap() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  protected void closeStatement(int hstmt) throws SQLException
  {
    // Forwards a statement handle that a statement of this connection obtained from
    // CLICreateStatement.
    CLICloseStatement(hstmt);
  }

  protected static void freeStatement(int hstmt) throws SQLException
  {
    // Static, so a statement handle can be freed without reference to a connection instance.
    CLIFreeStatement(hstmt);
  }

  protected void finalize() throws Throwable
  {
    // Relies on the bConnected guard, so an explicit close followed by finalization closes the
    // native connection only once.
    close();
  }

  public String toString()
  {
    // Shows only the handle number; for example, a handle of 7 prints "7".
    return Integer.toString(hcon);
  }

  // loads all command counters of C layer to  PerfMon
  void loadCounters()
  {
    // Walks the indices from last to first and registers each one under its native name; a count
    // of 3 registers 2, 1 and 0, and a count of 0 registers nothing.
    for (int i = getValueCount() - 1; i >= 0; i--)
    {
      PerfMon.registerCounter(getName(i), new Counter(i));
    }
  }

  /**
   * Holds only an index. Each getValue call reads the current native value through the connection
   * that registered it, which keeps that connection reachable from PerfMon.
   */
  private class Counter implements PerfMon.ICounter
  {
    int counter;

    Counter(int counter)
    {
      this.counter = counter;
    }

    public long getValue()
    {
      return CLIConnection.this.getValue(counter);
    }
  }

  /**
   * Separate from minVersion; connect checks the native library against minVersion only.
   */
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";

    @Override
    public int getHoldability() throws SQLException {
	// From here on, every method rejects the call with FND0035, except the setClientInfo pair.
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public Blob createBlob() throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public Clob createClob() throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public NClob createNClob() throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public Properties getClientInfo() throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
	// Throws instead of returning false, so pool validation through isValid cannot be used with
	// this connection.
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
	// The interface allows only SQLClientInfoException here, so no FND0035 message is attached.
	throw new SQLClientInfoException();
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
	throw new SQLClientInfoException();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
	// isWrapperFor and unwrap both throw, so callers cannot reach an underlying object through the
	// Wrapper methods.
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setSchema(String schema) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public String getSchema() throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void abort(Executor executor) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }
}
