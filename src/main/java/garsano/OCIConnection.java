/*
 * Implements java.sql.Connection on top of a native library that is loaded once per JVM. Each
 * supported call goes to a native function that takes the integer handle hcon, which the
 * constructor obtains. The constructor must succeed before any other call: it loads and
 * version-checks the library, records that version in the directory and opens the connection.
 * Statements are created as native handles and wrapped in OCIStatement or OCIPreparedStatement
 * along with this connection. Transaction calls pass straight through, most other JDBC methods
 * throw an SQLException built from FND0035, and close and finalize share bConnected so the native
 * connection is closed at most once.
 */
package garsano;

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
import mvx.runtime.FNDMessage;
import mvx.util.MvxUtil;

/**
 * OCI (Direct) Connection
 *
 * Enables connectivity to the database via OCI access.
 *
 */
public class OCIConnection implements Connection {

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";

    // connection handle
    private int hcon;

    // indicator whether connected (or already closed)
    private boolean bConnected = false;

    // static flag whether native library has been loaded
    private static boolean bLoaded = false;

    // cached instance of database meta data
    private OCIDatabaseMetaData md = null;

    /**
     * Static lock shared by every instance; the synchronized modifier on connect only guards one
     * object, so this lock is what keeps two connections from loading the library or checking
     * bLoaded at the same time.
     */
    private static Object connectLock = new Object();

    /**
     * Returns the native handle that is stored in hcon and passed to every later native call on
     * this connection.
     */
    private native int OCIConnect(String server, String uid, String pwd);

    private native void OCICloseConnection(int hcon);

    private native int OCICreateStatement(int hcon);

    /**
     * Static so that the static freeStatement can release a statement handle without a connection
     * instance.
     */
    private native static void OCIFreeStatement(int hstmt);

    private native void OCICloseStatement(int hstmt);

    private native void OCIPrepareStatement(int hstmt, String sql);

    private native void OCICommit(int hcon);

    private native void OCIRollback(int hcon);

    private native void OCISetAutoCommit(int hcon, int autoCommit);

    private native void OCISetTransIsolation(int hcon, int level);

    private native int OCIGetAutoCommit(int hcon);

    private native static String OCIGetVersion();

    /**
     * connect to the server with the given server and user parameters
     * (protected by a lock to prevent concurrent loading of the library)
     */
    private synchronized void connect(String server, String uid, String pwd)
            throws SQLException {
        // The library load and OCIConnect both run under the shared lock, so native connects are
        // made one at a time across all instances.
        synchronized (connectLock) {
            // bLoaded is set only after the load, version check and directory update have all
            // succeeded, so a failure leaves it false and the next connection attempt tries again.
            if (!bLoaded) {
                try {
                    System.loadLibrary("mvxoci");
                } catch (UnsatisfiedLinkError le) {
                    // The UnsatisfiedLinkError is turned into an SQLException so callers only have
                    // to handle the exception type declared by the JDBC methods.
                    System.err.println("Could not load connection library");
                    throw new SQLException(FNDMessage.FND0125(le.toString()));
                }

                // This local variable hides the static version field, so the field keeps its own
                // revision text and is never changed here.
                String version = OCIGetVersion();

                // Loading stops when MvxUtil.stringCompare ranks the library's reported version
                // below "0.28".
                if (MvxUtil.stringCompare(version, "0.28") < 0) {
                    throw new SQLException(FNDMessage.FND0127(version));
                }

                // Publishes the loaded library version under boot.version.MVXOCI in the directory
                // returned for index 0.
                IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
                mdir.setInfoParameter("boot.version.MVXOCI", version);
                bLoaded = true;
            }

            hcon = OCIConnect(server, uid, pwd);
        }
        // Set only after OCIConnect has returned, so an exception during loading or connecting
        // leaves the object counted as closed.
        bConnected = true;
    }

    public OCIConnection(String server, String uid, String pwd)
            throws SQLException {
        connect(server, uid, pwd);
    }

    public Statement createStatement() throws SQLException {
        // Each call makes a new native statement handle, and the wrapper gets this connection
        // along with it.
        int hstmt = OCICreateStatement(hcon);

        Statement stmt = new OCIStatement(hstmt, this);

        return stmt;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        int hstmt = OCICreateStatement(hcon);

        // The SQL is prepared natively on the new handle before it is wrapped, so the returned
        // PreparedStatement is already bound to this text.
        OCIPrepareStatement(hstmt, sql);

        PreparedStatement stmt = new OCIPreparedStatement(hstmt, this);

        return stmt;
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String nativeSQL(String sql) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setAutoCommit(boolean flag) throws SQLException {
        // The native layer takes an int flag, so true is sent as 1 and false as 0.
        OCISetAutoCommit(hcon, flag ? 1 : 0);
    }

    public boolean getAutoCommit() throws SQLException {
        // Only a native result of exactly 1 counts as auto-commit on; any other value reads as
        // false.
        return OCIGetAutoCommit(hcon) == 1;
    }

    public void commit() throws SQLException {
        OCICommit(hcon);
    }

    public void rollback() throws SQLException {
        OCIRollback(hcon);
    }

    public synchronized void close() throws SQLException {
        // can close only once
        if (bConnected) {
            OCICloseConnection(hcon);
            bConnected = false;
        }
    }

    public boolean isClosed() throws SQLException {
        return !bConnected;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        // Created on the first call and returned again on later calls; each instance is tied to
        // this connection.
        if (md == null) {
            md = new OCIDatabaseMetaData(this);
        }

        return md;
    }

    public void setReadOnly(boolean flag) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isReadOnly() throws SQLException {

        throw new SQLException(FNDMessage.FND0035());
    }

    public void setCatalog(String catalog) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getCatalog() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    //
    // Transaction Isolation Levels
    //

    public static final int TRANSACTION_NONE = 0;

    /**
     * These values equal the java.sql.Connection constants (0, 1, 2, 4, 8) and hide them with the
     * same numbers, so either set can be passed to setTransactionIsolation.
     */
    public static final int TRANSACTION_READ_UNCOMMITTED = 1;

    public static final int TRANSACTION_READ_COMMITTED = 2;

    public static final int TRANSACTION_REPEATABLE_READ = 4;

    public static final int TRANSACTION_SERIALIZABLE = 8;

    public void setTransactionIsolation(int level) throws SQLException {
        // The level is handed to the native layer unchecked; no range check is made on the Java
        // side.
        OCISetTransIsolation(hcon, level);
    }

    public int getTransactionIsolation() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public SQLWarning getWarnings() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void clearWarnings() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public Map getTypeMap() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Protected entry points that pass a statement handle to the native close or free call;
     * freeStatement needs no connection.
     */
    protected void closeStatement(int hstmt) throws SQLException {
        OCICloseStatement(hstmt);
    }

    protected static void freeStatement(int hstmt) throws SQLException {
        OCIFreeStatement(hstmt);
    }

    protected void finalize() throws java.lang.Throwable {
        // Releases the native connection when an unclosed instance is collected; the bConnected
        // check in close makes this a no-op if close was already called.
        close();
    }

    public String toString() {
        // Shows the raw native handle number, for example "17" when OCIConnect returned 17.
        return Integer.toString(hcon);
    }

    public int getHoldability() throws SQLException {
        // Reports a fixed 0 without asking the native layer.
        return 0;
    }

    public void setHoldability(int holdability) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public Savepoint setSavepoint() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public Statement createStatement(int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public Array createArrayOf(String typeName, Object[] elements)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public Blob createBlob() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public Clob createClob() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public NClob createNClob() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public SQLXML createSQLXML() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public Struct createStruct(String typeName, Object[] attributes)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public Properties getClientInfo() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getClientInfo(String name) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isValid(int timeout) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setClientInfo(Properties properties)
            throws SQLClientInfoException {
        // Connection.setClientInfo may only throw SQLClientInfoException, so these two methods
        // cannot use the FND0035 SQLException that the other methods throw.
        throw new SQLClientInfoException();
    }

    public void setClientInfo(String name, String value)
            throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setSchema(String schema) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getSchema() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void abort(Executor executor) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setNetworkTimeout(Executor executor, int milliseconds)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getNetworkTimeout() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

}
