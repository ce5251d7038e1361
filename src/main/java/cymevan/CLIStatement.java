package cymevan;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

import mvx.db.sql.MvxStatement;
import mvx.runtime.FNDMessage;

/**
 * Statement created by a CLIConnection; the work is done by the native
 * library mvxsql. Most JDBC operations are not supported and throw
 * an SQLException.
 */
public class CLIStatement implements MvxStatement
{
  protected int           hstmt;          // statement handle
  private   CLIConnection con;            // parent connection
  private   boolean       bOpen = true;   // open/closed flag
  protected CLIResultSet  rs = null;      // the cursor object, reused

  protected native int  CLIExecuteUpdate(int statementHandle, String sql);
  protected native void CLIExecuteQuery(int statementHandle, String sql);
  protected native void CLISetMaxRows(int statementHandle, int rows);

  private native void   CLICreateResultData(int statementHandle, int count);
  private native void   CLISetResultData(int statementHandle, long[] desc, int pos, int offset, int count);
  private native void   CLISetSingleResultData(int statementHandle, long desc, int pos);
  private native int    CLILoadResultData(int statementHandle);

  public CLIStatement(int hstmt, CLIConnection con)
  {
    this.hstmt = hstmt;
    this.con   = con;
    bOpen      = true;
  }

  public ResultSet executeQuery(String sql) throws SQLException
  {
    CLIExecuteQuery(hstmt, sql);
    if (rs == null)
      rs = new CLIResultSet(this);
    else
      rs.restart();
    return rs;
  }

  public int executeUpdate(String sql) throws SQLException
  {
    return CLIExecuteUpdate(hstmt, sql);
  }

  public synchronized void close() throws SQLException
  {
    if (bOpen)
    {
      if (!con.isClosed())
      {
        CLIConnection.freeStatement(hstmt);
        con.closeStatement(hstmt);
      }
      bOpen = false;
      rs = null;
      con = null;
    }
  }

  public void setColumnData(long[] desc, int pos, int count) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0121());
  }

  public void createResultData(int count) throws SQLException
  {
    CLICreateResultData(hstmt, count);
  }

  public void setResultData(long[] desc, int pos, int offset, int count) throws SQLException
  {
    CLISetResultData(hstmt, desc, pos, offset, count);
  }

  public void setSingleResultData(long desc, int pos) throws SQLException
  {
    CLISetSingleResultData(hstmt, desc, pos);
  }

  public int loadResultData() throws SQLException
  {
    return CLILoadResultData(hstmt);
  }

  public int getMaxFieldSize() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setMaxFieldSize(int size) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int getMaxRows() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setMaxRows(int rows) throws SQLException
  {
    CLISetMaxRows(hstmt, rows);
  }

  public void setEscapeProcessing(boolean enable) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int getQueryTimeout() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setQueryTimeout(int seconds) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void cancel() throws SQLException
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

  public void setCursorName(String name) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean execute(String sql) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public ResultSet getResultSet() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int getUpdateCount() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean getMoreResults() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setFetchDirection(int direction) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int getFetchDirection() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setFetchSize(int rows) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int getFetchSize() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int getResultSetConcurrency() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int getResultSetType() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void addBatch(String sql) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void clearBatch() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int[] executeBatch() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public Connection getConnection() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean getMoreResults(int current) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public ResultSet getGeneratedKeys() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public int getResultSetHoldability() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean isClosed() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void setPoolable(boolean poolable) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean isPoolable() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public void closeOnCompletion() throws SQLException
  {
    throw new SQLException(FNDMessage.FND0035());
  }

  public boolean isCloseOnCompletion() throws SQLException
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
