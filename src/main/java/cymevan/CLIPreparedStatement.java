/*
 * Prepared statement over a native statement handle that CLIConnection.prepareStatement has
 * already created and prepared. Parameters are bound by index through native setters for int,
 * long, double and String. Byte buffers and long descriptor arrays are passed in bulk through the
 * MvxPreparedStatement methods. executeQuery or executeUpdate then runs the statement natively,
 * and executeQuery reuses one CLIResultSet per statement. Most other PreparedStatement methods
 * throw an SQLException built from an FNDMessage code instead of acting.
 */
package cymevan;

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

public class CLIPreparedStatement extends CLIStatement implements MvxPreparedStatement
{
  /**
   * Each native call takes the handle held by CLIStatement and resolves against the mvxsql library
   * that CLIConnection.connect loads.
   */
  private native void   CLIExecuteQuery(int statementHandle);
  private native int    CLIExecuteUpdate(int statementHandle);
  private native void   CLISetInt(int statementHandle, int parameterIndex, int value);
  private native void   CLISetLong(int statementHandle, int parameterIndex, long value);
  private native void   CLISetDouble(int statementHandle, int parameterIndex, double value);
  private native void   CLISetString(int statementHandle, int parameterIndex, String value);
  /**
   * The two byte setters return the native int result to the caller unchanged.
   */
  private native int    CLISetAllBytes(int statementHandle, byte[] buf, int offset, int len);
  private native int    CLISetBytesToCol(int statementHandle, int startColumn, int colCount, byte[] buf, int offset, int len);
  private native void   CLICreateParameterData(int statementHandle, int count);
  private native void   CLISetParameterData(int statementHandle, long[] desc, int pos, int offset, int count);
  private native void   CLISetSingleParameterData(int statementHandle, long desc, int pos);

  /**
   * Expects a handle on which SQL is already prepared, as CLIConnection.prepareStatement supplies.
   * The handle and connection are kept by CLIStatement.
   */
  public CLIPreparedStatement(int hstmt, CLIConnection con)
  {
    super(hstmt, con);
  }

  public ResultSet executeQuery() throws SQLException
  {
    // The query runs first, then the single result set for this statement is created on the first
    // call or reset through restart on later calls. A ResultSet returned earlier is the same
    // object as the one returned now.
    CLIExecuteQuery(hstmt);
    if (rs == null)
      rs = new CLIResultSet(this);
    else
      rs.restart();
    return rs;
  }

  public int executeUpdate() throws SQLException
  {
    // The native update count is returned as is.
    return CLIExecuteUpdate(hstmt);
  }

  public void setNull(int parameterIndex, int sqlType) throws SQLException
  {
    // Like the other setters here for booleans, bytes, shorts, floats, decimals, byte arrays,
    // dates, times, streams and objects, this throws an SQLException from FND0035. Only the int,
    // long, double and String setters bind values.
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setBoolean(int parameterIndex, boolean flag) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setByte(int parameterIndex, byte byte0) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setShort(int parameterIndex, short word0) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setInt(int parameterIndex, int value) throws SQLException
  {
    // parameterIndex is passed to the native layer unchanged.
    CLISetInt(hstmt, parameterIndex, value);
  }

  public void setLong(int parameterIndex, long value) throws SQLException
  {
    CLISetLong(hstmt, parameterIndex, value);
  }

  public void setFloat(int parameterIndex, float value) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setDouble(int parameterIndex, double value) throws SQLException
  {
    // Doubles go through natively; setFloat above throws, so floats must be widened by the caller
    // to be bound.
    CLISetDouble(hstmt, parameterIndex, value);
  }

  public void setBigDecimal(int parameterIndex, BigDecimal bigdecimal) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setString(int parameterIndex, String value) throws SQLException
  {
    // The String, null included, is handed to the native call as given.
    CLISetString(hstmt, parameterIndex, value);
  }

  public void setBytes(int parameterIndex, byte abyte0[]) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setDate(int parameterIndex, Date date) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setTime(int parameterIndex, Time time) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setTimestamp(int parameterIndex, Timestamp timestamp) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setAsciiStream(int parameterIndex, InputStream inputstream, int length) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setUnicodeStream(int parameterIndex, InputStream inputstream, int length) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setBinaryStream(int parameterIndex, InputStream inputstream, int length) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void clearParameters() throws SQLException
  {
    // Throws instead of resetting, and no method here resets bindings.
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setObject(int parameterIndex, Object x) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean execute() throws SQLException
  {
    // Only executeQuery and executeUpdate run the prepared SQL; the generic execute throws.
    throw new SQLException(FNDMessage.FND0035());
  }

  public int setBytes(int column, byte[] buf, int offset, int len) throws SQLException
  {
    // The single-column byte form throws; the column-range and whole-statement forms below are the
    // ones backed by native code.
    throw new SQLException(FNDMessage.FND0035());
  }

  public int setBytesToCol(int startColumn, int colCount, byte[] buf, int offset, int len) throws SQLException
  {
    // Passes buf with offset and len and the column range given by startColumn and colCount to the
    // native layer, and returns its int result.
    return CLISetBytesToCol(hstmt, startColumn, colCount, buf, offset, len);
  }

  public int setAllBytes(byte[] buf, int offset, int len) throws SQLException
  {
    // Same buffer arguments as setBytesToCol but with no column range.
    return CLISetAllBytes(hstmt, buf, offset, len);
  }

  public void createParameterData(int count) throws SQLException
  {
    // Forwards count to the native layer for this statement's parameter data.
    CLICreateParameterData(hstmt, count);
  }

  public void setParameterData(long[] desc, int offset, int count) throws SQLException
  {
    // This form without pos throws an SQLException from FND0122 rather than FND0035, so callers
    // must use the four-argument form.
    throw new SQLException(FNDMessage.FND0122());
  }

  public void setParameterData(long[] desc, int pos, int offset, int count) throws SQLException
  {
    // desc, pos, offset and count all reach the native call unchanged.
    CLISetParameterData(hstmt, desc, pos, offset, count);
  }

  public void setSingleParameterData(long desc, int pos) throws SQLException
  {
    // One descriptor value for position pos, without building an array.
    CLISetSingleParameterData(hstmt, desc, pos);
  }

  public void addBatch() throws SQLException
  {
    // Batching throws, so each set of bindings must be executed separately.
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setRef(int parameterIndex, Ref x) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setBlob(int parameterIndex, Blob x) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setClob(int parameterIndex, Clob x) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setArray(int parameterIndex, Array x) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    // Throws instead of describing the result columns; the first executeQuery is what builds a
    // CLIResultSet.
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setURL(int parameterIndex, URL x) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public ParameterMetaData getParameterMetaData() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int getResultSetHoldability() throws SQLException
  {
    // This method and the Statement overloads below that take SQL text throw, so a prepared
    // statement only ever runs the SQL it was prepared with.
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean getMoreResults(int current) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public ResultSet getGeneratedKeys() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

    /**
     * It declares no SQLException and reads none of its arguments, so every call returns normally
     * with nothing passed to native code.
     */
    @Override
    public void setColumnData(long[] desc, int offset, int len) {
      // column data is ignored by this implementation
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
	// The stream overloads without an int length throw like the older stream setters above.
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    /**
     * Blob, Clob and NClob binding throws in every form, whether given an object, stream or
     * reader.
     */
    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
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
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
	// Only setString binds text; the national-character variants throw.
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public boolean isClosed() throws SQLException {
	// Throws instead of reporting state, so closure cannot be tested through this statement.
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public boolean isPoolable() throws SQLException {
	// Pooling hints throw in both directions.
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
	// Both wrapper methods throw, so unwrap never returns this object as another interface.
	throw new SQLException(FNDMessage.FND0035());
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
	throw new SQLException(FNDMessage.FND0035());
    }
  public static final String version =  "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
