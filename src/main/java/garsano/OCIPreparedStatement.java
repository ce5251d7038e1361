/*
 * Extends OCIStatement with a prepared statement whose SQL was already prepared natively on the
 * handle hstmt by OCIConnection.prepareStatement, serving both JDBC callers and the
 * MvxPreparedStatement data interface. Parameters are bound by index through native setters for
 * int, long, double and String, or in bulk from byte buffers and long descriptor arrays, and each
 * call goes straight to the native handle. executeQuery runs the handle and reuses the inherited
 * rs across calls, restarting it instead of building a new result set, while executeUpdate returns
 * the native result. Most other JDBC setters and execute variants always throw SQLException.
 */
package garsano;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import mvx.db.sql.MvxPreparedStatement;
import mvx.runtime.FNDMessage;

/**
 * JDBC Prepared Statement to support two purposes:
 *
 * 1) support regular JDBC 2) support the data interface implementing
 * MvxPreparedStatement
 *
 */
public class OCIPreparedStatement extends OCIStatement implements
        MvxPreparedStatement {

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

    //
    // Native methods
    //
    private native int OCIExecuteQuery(int hstmt);

    /**
     * Its result is returned unchanged by executeUpdate.
     */
    private native int OCIExecuteUpdate(int hstmt);

    private native void OCISetInt(int hstmt, int parameterIndex, int value);

    private native void OCISetLong(int hstmt, int parameterIndex, long value);

    private native void OCISetDouble(int hstmt, int parameterIndex, double value);

    private native void OCISetString(int hstmt, int parameterIndex, String value);

    /**
     * The bulk binders take a caller buffer with offset and len and return an int from native
     * code, which the public wrappers pass back as is.
     */
    private native int OCISetAllBytes(int hstmt, byte[] buf, int offset, int len);

    private native int OCISetBytesToCol(int hstmt, int startColumn,
            int colCount, byte[] buf, int offset, int len);

    private native void OCICreateParameterData(int hstmt, int len);

    /**
     * Takes the long descriptor array together with comboOffset, colOffset and len, all supplied
     * unchanged by setParameterData.
     */
    private native void OCISetParameterData(int hstmt, long[] descBuf,
            int comboOffset, int colOffset, int len);

    private native void OCISetSingleParameterData(int hstmt, long desc,
            int comboOffset);

    /**
     * getTimeNanos returns its result unchanged.
     */
    private native long OCIGetTimeNanos();

    //
    // Constructor
    //
    public OCIPreparedStatement(int hstmt, OCIConnection con) {
        // hstmt must already be allocated; OCIConnection supplies handles it created with
        // OCICreateStatement on its own connection.
        super(hstmt, con);
    }

    //
    // Standard JDBC Interface Methods
    //
    public ResultSet executeQuery() throws SQLException {
        // A native result of 0 means there is no result set; any other value makes this method
        // hand out rs.
        int ret = OCIExecuteQuery(hstmt);

        // if there is no result set, return null;
        // otherwise, reuse the local rs for calls to this method.
        if (ret == 0) {
            // Callers get null rather than an empty ResultSet and must check for it.
            return null;
        } else {
            // The first query that yields a result set creates the OCIResultSet; later ones
            // restart that same object. A ResultSet obtained earlier is therefore reset by the
            // next executeQuery instead of staying as it was.
            if (rs == null) {
                rs = new OCIResultSet(this);
            } else {
                rs.restart();
            }

            return rs;
        }
    }

    public int executeUpdate() throws SQLException {
        // The native return value comes back unchanged, with no check in Java.
        return OCIExecuteUpdate(hstmt);
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // Null binding is not implemented. Apart from the int, long, double and String setters,
        // the setters below always throw a SQLException from FNDMessage.FND0035.
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setBoolean(int parameterIndex, boolean flag) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        // parameterIndex is not range-checked in Java; native code receives it unchanged.
        OCISetInt(hstmt, parameterIndex, x);
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        OCISetLong(hstmt, parameterIndex, x);
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        OCISetDouble(hstmt, parameterIndex, x);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        // x is passed unchanged, null included, with no check in Java.
        OCISetString(hstmt, parameterIndex, x);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setDate(int parameterIndex, java.sql.Date x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setTimestamp(int parameterIndex, Timestamp x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void clearParameters() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType,
            int scale) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * execute always throws; only executeQuery and executeUpdate run the prepared SQL.
     */
    public boolean execute() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int setBytes(int column, byte[] buf, int offset, int len)
            throws SQLException {
        // This single-column byte setter of the data interface always throws. Byte binding goes
        // through setBytesToCol or setAllBytes instead.
        throw new SQLException(FNDMessage.FND0035());
    }

    public int setBytesToCol(int startColumn, int colCount, byte[] buf,
            int offset, int len) throws SQLException {
        // startColumn, colCount, offset and len reach native code unchanged. Nothing here checks
        // that offset plus len fits buf; for example, offset 10 with len 20 relies on buf holding
        // at least 30 bytes.
        return OCISetBytesToCol(hstmt, startColumn, colCount, buf, offset, len);
    }

    public int setAllBytes(byte[] buf, int offset, int len) throws SQLException {
        // Same as setBytesToCol but with no column range; buf, offset and len are not checked in
        // Java.
        return OCISetAllBytes(hstmt, buf, offset, len);
    }

    public void createParameterData(int len) throws SQLException {
        // Forwards len to native code with no check here for zero or negative values.
        OCICreateParameterData(hstmt, len);
    }

    public void setParameterData(long[] desc, int offset, int len)
            throws SQLException {
        // The three-argument form always throws, using FND0122 rather than the FND0035 of the
        // unsupported JDBC methods. Only the four-argument form with comboOffset and colOffset
        // reaches native code.
        throw new SQLException(FNDMessage.FND0122());
    }

    public void setParameterData(long[] desc, int comboOffset, int colOffset,
            int len) throws SQLException {
        // desc, comboOffset, colOffset and len pass unchanged; desc is not checked for null or
        // length here.
        OCISetParameterData(hstmt, desc, comboOffset, colOffset, len);
    }

    public void setSingleParameterData(long desc, int comboOffset)
            throws SQLException {
        // Single-descriptor variant: one long value bound at comboOffset.
        OCISetSingleParameterData(hstmt, desc, comboOffset);
    }

    public void addBatch() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        // Always throws, so column information is not available from the statement before
        // execution.
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setDate(int parameterIndex, java.sql.Date x, Calendar cal)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setTime(int parameterIndex, Time x, Calendar cal)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setNull(int paramIndex, int sqlType, String typeName)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public long getTimeNanos() {
        // Unlike most methods here, this one declares no SQLException and simply returns the
        // native value.
        return OCIGetTimeNanos();
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getResultSetHoldability() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean getMoreResults(int current) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * The SQL-string execute and executeUpdate overloads with generated-key options always throw
     * as well.
     */
    public int executeUpdate(String sql, int autoGeneratedKeys)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean execute(String sql, int autoGeneratedKeys)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int executeUpdate(String sql, int[] columnIndexes)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int executeUpdate(String sql, String[] columnNames)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean execute(String sql, String[] columnNames)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public void setColumnData(long[] desc, int offset, int len) {
    }

    /**
     * The JDBC stream, LOB, NString, RowId and SQLXML overloads below all throw FND0035 too.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length)
            throws SQLException {

        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader)
            throws SQLException {

        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader,
            long length) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {

        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length)
            throws SQLException {

        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value,
            long length) throws SQLException {

        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setNString(int parameterIndex, String value)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject)
            throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public boolean isClosed() throws SQLException {
        // Always throws rather than reporting state, unlike OCIConnection.isClosed, which reads
        // bConnected.
        throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());

    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Wrapper queries always throw, so callers cannot test for or unwrap a delegate through
        // this statement.
        throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

}
