package cymevan;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import mvx.db.sql.MvxResultSetAdapter;
import mvx.runtime.FNDMessage;

/**
 * Cursor of a CLIStatement. The rows are fetched by the native library
 * mvxsql; one instance is reused by its statement (see restart()).
 * Methods not implemented here throw an SQLException (MvxResultSetAdapter).
 */
public class CLIResultSet extends MvxResultSetAdapter
{
  private int       hstmt;          // statement handle of the parent statement
  private boolean   bOpen = true;   // open/closed flag of the cursor
  private MetaData  md = null;      // cached result set meta data

  private native boolean CLINext(int statementHandle);
  private native int     CLIGetAllBytes(int statementHandle, byte[] buf, int offset, int len);
  private native String  CLIGetString(int statementHandle, int column);
  private native void    CLICloseCursor(int statementHandle);
  private native int     CLIGetColumnCount(int statementHandle);
  private native String  CLIGetColumnName(int statementHandle, int column);

  public CLIResultSet(CLIStatement stmt)
  {
    hstmt = stmt.hstmt;
    bOpen = true;
  }

  // the statement has been executed again, the cursor is open again
  void restart()
  {
    bOpen = true;
  }

  public boolean next() throws SQLException
  {
    return CLINext(hstmt);
  }

  // copies the current row into buf as laid out by the result data of the statement
  public int getAllBytes(byte[] buf, int offset, int len) throws SQLException
  {
    return CLIGetAllBytes(hstmt, buf, offset, len);
  }

  public String getString(int column) throws SQLException
  {
    return CLIGetString(hstmt, column);
  }

  public synchronized void close() throws SQLException
  {
    if (bOpen)
    {
      CLICloseCursor(hstmt);
      bOpen = false;
    }
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    if (md == null)
      md = new MetaData();
    return md;
  }

  // column count and names of the cursor, as the native layer knows them
  private class MetaData implements ResultSetMetaData
  {
    public int getColumnCount() throws SQLException
    {
      return CLIGetColumnCount(hstmt);
    }

    public boolean isAutoIncrement(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isCaseSensitive(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isSearchable(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isCurrency(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public int isNullable(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isSigned(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public int getColumnDisplaySize(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public String getColumnLabel(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public String getColumnName(int column) throws SQLException
    {
      return CLIGetColumnName(hstmt, column);
    }

    public String getSchemaName(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public int getPrecision(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public int getScale(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public String getTableName(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public String getCatalogName(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public int getColumnType(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public String getColumnTypeName(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isReadOnly(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isWritable(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isDefinitelyWritable(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public String getColumnClassName(int column) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());
    }
  }
}
