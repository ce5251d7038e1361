/*
 * Wraps one native statement handle that belongs to an OCIConnection and passes it to each native
 * call. executeQuery runs the SQL natively and then hands back one OCIResultSet: it is built on
 * the first query and restarted on later ones, so every query on this statement returns the same
 * object. executeUpdate, setMaxRows and the result-data methods forward straight to native code
 * with the handle. close releases the handle through the connection once and drops the links to
 * the connection and result set. Most other JDBC Statement methods throw an SQLException instead
 * of doing anything.
 */
package garsano;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

import mvx.db.sql.MvxStatement;
import mvx.runtime.FNDMessage;

/**
 * OCIStatement class is a simple wrapper class to handle 
 * database Statements created by an OCIConnection.
 * Most of the JDBC Statement operations are not supported and throw
 * an SQLException.
 *
 * $Revision: /main/DEV_12/SP_12.4.6/5 $
 */

public class OCIStatement implements MvxStatement
  {
  /**
   * Handle given by the connection at construction and passed as the first argument to every
   * native call.
   */
  protected int        hstmt;      // Our statement handle
  protected int        maxRows = 0;// Max rows returned
  private OCIConnection con;       // Our parent
  private  boolean     bOpen = true;// Open/closed flag
  /**
   * Set by the first executeQuery and kept for later queries; cleared by close.
   */
  protected OCIResultSet rs = null; // The cursor object
  public static final   String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

  protected native int  OCIExecuteUpdate(int handle,String sql);
  protected native void OCIExecuteQuery(int handle, String sql);
  protected native void OCISetMaxRows(int handle, int rows);
  protected native void OCISetColumnData(int handle, long[] desc,int pos,int count);

  private native void OCICreateResultData(int handle,int count);
  private native void OCISetResultData(int handle,long[] desc,int pos,int offset,int count);
  private native void OCISetSingleResultData(int handle,long desc,int pos);
  private native int  OCILoadResultData(int handle);

  public OCIStatement(int hstmt,OCIConnection con)
    {
    this.hstmt = hstmt;
    this.con   = con;
    bOpen      = true;
    }

  public ResultSet executeQuery(String sql) throws SQLException
    {
    // The native query runs before the result set is built or restarted, so the cursor object
    // always reads the results of the query just issued.
    OCIExecuteQuery(hstmt,sql);
    // Because the same instance is restarted, a ResultSet returned by an earlier executeQuery is
    // reset by the next one and no longer shows the old rows.
    if (rs == null)
      rs = new OCIResultSet(this);
    else
      rs.restart();
    return rs;
    } 

  public int executeUpdate(String sql) throws SQLException
    {
    // The count is whatever OCIExecuteUpdate returns for the handle, passed through without
    // checks.
    int rows = OCIExecuteUpdate(hstmt,sql);
    return rows;
    }


  /**
   * Synchronized, and guarded by bOpen, so a second or concurrent close finds bOpen false and does
   * nothing.
   */
  public synchronized void close() throws SQLException
    {
    if (bOpen)
      {
      // When the connection is already closed the handle is not freed here; the statement is only
      // marked closed and its links are dropped.
      if (!con.isClosed())
        {
        // The handle is freed through the static OCIConnection.freeStatement and then
        // closeStatement is called on this statement's connection, both with the same handle.
        OCIConnection.freeStatement(hstmt);
        con.closeStatement(hstmt);
        }
      bOpen = false;
      rs = null;
      // Clearing con and rs leaves a closed statement holding no reference to its connection or
      // cursor.
      con = null;
      }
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


  /**
   * The limit goes to native code only; it is not stored in maxRows, and getMaxRows throws, so it
   * cannot be read back from this class.
   */
  public void setMaxRows(int rows) throws SQLException
    {
    OCISetMaxRows(hstmt,rows);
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


  public  boolean getMoreResults() throws SQLException
    {
      throw new SQLException(FNDMessage.FND0035());	    
    }




  /**
   * Empty, so collecting an unclosed statement releases nothing; the handle is freed only through
   * close.
   */
  protected void finalize() throws Throwable
    {
    }

  /**
   * False only after close has run; isClosed throws instead, so callers needing the open state use
   * this method.
   */
  protected boolean isOpen()
    {
    return bOpen;
    }



  /**
   * Throws FND0121 rather than the FND0035 used by the other unsupported methods.
   */
  public void setColumnData(long[] desc,int pos,int count) throws SQLException
  {
    throw new SQLException(FNDMessage.FND0121());
  }
  
  /**
   * Forwards the descriptor array, position, offset and count to native code with the handle,
   * without checking them.
   */
  public void setResultData(long[] desc,int pos,int offset,int count) throws SQLException
  {
    OCISetResultData(hstmt,desc,pos,offset,count);
  }

  public void setSingleResultData(long desc,int pos) throws SQLException
  {
    OCISetSingleResultData(hstmt,desc,pos);
  }

  /**
   * Passes the count to native code for this handle, unchecked.
   */
  public void createResultData(int count) throws SQLException
  {
    OCICreateResultData(hstmt,count);
  }

  /**
   * Returns the native result for the handle as is, with no conversion or error check.
   */
  public int loadResultData() throws SQLException
  {
	  return OCILoadResultData(hstmt);
  }



/**
 * This and every method below it throw an SQLException with FND0035 and change no state.
 */
public void setFetchDirection(int direction) throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public int getFetchDirection() throws SQLException{
	throw new SQLException (FNDMessage.FND0035());
}
public void setFetchSize(int rows) throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public int getFetchSize() throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public int getResultSetConcurrency() throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public int getResultSetType() throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public void addBatch(String sql) throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public void clearBatch() throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public int[] executeBatch() throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public Connection getConnection() throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public int getResultSetHoldability() throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public boolean getMoreResults(int current) throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public int executeUpdate(String sql, int autoGeneratedKeys)
		throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public boolean execute(String sql, int[] columnIndexes) throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public ResultSet getGeneratedKeys() throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public int executeUpdate(String sql, String[] columnNames) throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public boolean execute(String sql, String[] columnNames) throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
/**
 * Throws rather than reporting bOpen; use isOpen for the open state.
 */
public boolean isClosed() throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public boolean isPoolable() throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public void setPoolable(boolean poolable) throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public boolean isWrapperFor(Class<?> iface) throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public <T> T unwrap(Class<T> iface) throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public void closeOnCompletion() throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
public boolean isCloseOnCompletion() throws SQLException {
	throw new SQLException (FNDMessage.FND0035());
}
  }
