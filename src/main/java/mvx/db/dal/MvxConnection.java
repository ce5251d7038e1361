/*
 * Wraps one JDBC connection built from DAL properties. The constructor opens the connection at
 * once, and the statement creators reopen it if it is null. Statement, prepared statement and
 * callable statement creation, commit and rollback all go through the shared con field. close()
 * sets that field to null, so the next statement creator reconnects. Failures are logged and
 * rethrown as DALException, except in close(), which returns false instead.
 */
package mvx.db.dal;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import mvx.util.KQLOG;

/**  Connection object.
 *
 */
public class MvxConnection {
	
	/**
	 * Shared by every method. Null means the connection was never opened or has been closed.
	 */
	protected Connection con=null;
	
	/**
	 * Stays -1 until setType is called. MvxConnectionFactory.createInternal sets it to the task's
	 * connection type, or to SHARED when there is no task.
	 */
	protected int conType = -1;

    public MvxConnection() {
        super();
        // The connection is opened here with the user and password from the properties, so a
        // failed connect makes the constructor throw.
        init(null,null);
    }

    public void init(String user, String pwd) {
        // A null argument falls back to the property value, so init(null,null) always uses the
        // configured credentials.
        if (user == null) {
            user = DALProperties.getUser();
        }
        if (pwd == null) {
            pwd = DALProperties.getPwd();
        }
        String url="";
        // For DB type 2 the source follows ":@". For example, protocol "jdbc", subprotocol "x" and
        // source "h:1:d" give "jdbc:x:@h:1:d". Any other type gives "jdbc:x:h:1:d".
        if (DALProperties.getDBType() == 2) {
            url=DALProperties.getDriverProtocol()+":"+DALProperties.getDriverSubProtocol()+":@"+DALProperties.getSource();
        }
        else {
            url=DALProperties.getDriverProtocol()+":"+DALProperties.getDriverSubProtocol()+":"+DALProperties.getSource();
        }
        try {
            // Loading the driver class before getConnection lets a driver that registers itself in
            // its static initializer be found by DriverManager.
            Class.forName(DALProperties.getStdJDBCDriver());
            con=DriverManager.getConnection(url, user, pwd);
            
  }
        catch ( Throwable t) {
            // Catching Throwable means a missing driver class is also wrapped as a DALException.
            KQLOG.E("Error in mvx.db.dal.MvxConnection.init:"+t.getMessage());
            DALException e=new DALException(t);
            throw e;
        }
      }

	public static final int SHARED=0;
	public static final int SHARED_PRIVATE=1;
	public static final int DEDICATED=2;
	public static final int TRANSACTOR=3;
	public static final int ALL=4;
	
	public void setType(int type) {
		conType = type;
	}
	/**
	 * Gets the connection type.
	 * @return the connection type
	 */
	public int getType() {
		return conType;
	}
	/**
     * Create a statement
	 * @param task task for which a statement has to be returned
	 * @return the statement
	 */
	public Statement createStatement(DALSubTask task)  {
        // A connection that was closed or never opened is reopened with the property credentials
        // before the statement is created.
        if (con==null) init(null,null);
        Statement stmt;
        try {
            stmt=con.createStatement();
    	}
        catch (Throwable t) {
            KQLOG.E("Error in mvx.db.dal.MvxConnection.createStatement:"+t.getMessage());
            throw new DALException(t);
        }
        return stmt;
    }
	/**
     * Prepares a statement
	 * @param task task for which a prepared statement have to be returned
     * @return the prepared statement
	 */
	public PreparedStatement prepareStatement(DALSubTask task) {
        if (con==null) init(null,null);
        try {
            PreparedStatement stmt;
            // The SQL text comes from the task's query buffer.
            stmt=con.prepareStatement(task.getQuery().toString());
            return stmt;
        }
        catch (Throwable t) {
                throw new DALException(t);
        }
    }
    /**
     * Gets a  stored procedure call
	 * @param task task holding the stored procedure call
	 * @return the callable statement
     */
	public CallableStatement createStoredProcedure(
            DALSubTask task) 
    {
        if (con==null) init(null,null);
        try {
            // prepareCall is used so that stored procedure escape syntax and output parameters are
            // handled by the driver.
            CallableStatement stmt=con.prepareCall(task.getQuery().toString());
            return stmt;
        }
        catch (Throwable e) {
            KQLOG.E("Error in mvx.db.dal.MvxConnection.createStoresProcedure:"+e.getMessage());
            throw new DALException(e);
        }
    }
    /**
     * Gets a  stored procedure call
	 * @param query the stored procedure call
	 * @return the callable statement
     */
	public CallableStatement createStoredProcedure(
            String query) 
    {
        if (con==null) init(null,null);
        try {
            CallableStatement stmt=con.prepareCall(query);
            return stmt;
        }
        catch (Throwable e) {
            KQLOG.E("Error in mvx.db.dal.MvxConnection.createStoreProcedure:"+e.getMessage());
            throw new DALException(e);
        }
    }
	
	public Connection getConnection(){
		return con;
	}
	
	public boolean close() {
        try {
            if (con!=null) {
                con.close();
                // Setting con to null lets a later statement creator reopen the connection.
                con=null;
            } 
            return true;
        }
        catch (Throwable e) {
            KQLOG.E("Error in mvx.db.dal.MvxConnection.close: Couldn't close connection"+e);
            // con is cleared even when close fails, so the next use starts a new connection; the
            // failure is reported as false rather than thrown.
            con=null;
            return false;
        }
    }
	   public boolean commit() {
	        try {
	            con.commit();
	            return true;
	        }
	        catch (Throwable e) {
	            KQLOG.E("Error in mvx.db.dal.MvxConnection.commit:"+e.getMessage());
	            throw new DALException(e);
	        }
	    }
	    public boolean rollback() {
	        try {
	            con.rollback();
	            return true;
	        }
	        catch (Throwable e) {
	            KQLOG.E("Error in mvx.db.dal.MvxConnection.rollback:"+e.getMessage());
	            throw new DALException(e);
	        }
	    }
    public static void main(String [] argv) {
        MvxConnection con = new MvxConnection();
        // The constructor has already connected, so this call runs init a second time and replaces
        // con with a new connection.
        con.init(null,null);
    }
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";

	static {
		// Registers this class's revision string with DALObjectFactory when the class is loaded.
		DALObjectFactory.registerClass("mvx.db.dal.MvxConnection",
                          MvxConnection.version); 
		
	}
}
