/*
 * Wraps one JDBC statement, which is plain, prepared or a stored-procedure callable, keyed by a
 * string and tied to a DBResource, and runs a DALSubTask through it. execute dispatches on the
 * handle type, and each path applies a row limit. It then either runs a query, stores the
 * ResultSet on the resource's current handle and reads rows through RSResolver, or runs an update.
 * Binding and row reading use a ParamBinder and RSResolver chosen once by driver type, and phases
 * are bracketed by statistics measurements when DAL statistics are enabled. Errors become
 * DALException unless the caller allows them.
 */
package mvx.db.dal;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import mvx.util.DBString;
import mvx.util.KQLOG;

public class DBHandle {

	/**
	 * Handle types; PREP_STAT is also the strategy DBAccessConfigurator picks for blob updates.
	 */
	public static final int STMT = 0;
	public static final int PREP_STAT = 1;
	public static final int STORED_PROC = 2;
	
	public static final int NOT_IN_USE = 0;
	public static final int IN_USE = 1;
	
	private Statement stmt = null;
	private PreparedStatement ps = null;
	private CallableStatement sp = null;
	private ResultSet rs = null;
	private DBResource dbResource = null;
	/**
	 * Lookup key; for a stored-procedure handle it is also the procedure name that close drops.
	 */
	private String key=null;
	private int handleType = -1;
	private int status = NOT_IN_USE;
	private int columnCount = 0;
	
	private static ParamBinder paramBinder = null;
	private static RSResolver rsResolver = null;
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/9 $";
	
	static {
		if (paramBinder == null) paramBinder = (ParamBinder)DALObjectFactory.getClass("mvx.db.dal", "ParamBinder", 
				DALProperties.getDriverType(),true);
		if (rsResolver == null) rsResolver = (RSResolver)DALObjectFactory.getClass("mvx.db.dal", "RSResolver", 
				DALProperties.getDriverType(),true);
		DALObjectFactory.registerClass("mvx.db.dal.DBHandle",version);
	}
	
	public DBHandle(String key, DBResource dbResource,Statement stmt) {
		this.stmt = stmt;
		this.dbResource = dbResource;
		this.key = key;
		handleType = STMT;
	}
	
	public DBHandle(String key, DBResource dbResource, PreparedStatement ps) {
		this.ps = ps;
		this.dbResource = dbResource;
		this.key = key;
		handleType = PREP_STAT;
	}
	
	public DBHandle(String key, DBResource dbResource, CallableStatement sp) {
		this.sp = sp;
		this.dbResource = dbResource;
		this.key = key;
		handleType = STORED_PROC;
	}
	
	public PreparedStatement getPS() {
		return ps;
	}
	
	public Statement getStmt() {
		return stmt;	
	}
	
	public CallableStatement getSP() {
		return sp;
	}
	
	/**
	 * Closes the result set first, then the statement for the handle type. A stored-procedure
	 * handle also drops the procedure named by key through a new callable, so the connection must
	 * still be usable. Any failure is logged and rethrown as DALException.
	 */
	public boolean close() {
		closeResultSet();
		try {
			switch (handleType) {
				case STMT :
					if (stmt != null) stmt.close();
					stmt = null;
					break;
				case PREP_STAT : 
					if (ps != null) ps.close();
					ps = null;
					break;
				case STORED_PROC :
					if (sp != null) sp.close();
					sp = null;
					sp = dbResource.getMvxConnection().createStoredProcedure("drop procedure " + key);
					sp.executeUpdate();
					sp.close();
					sp =null;
					break;
			}
		} catch (Throwable t) {
			KQLOG.E("Error in mvx.db.dal.close:" + t.getMessage());
			throw new DALException(t);
		}
		return true;
	}
	
	public int getHandleType() {
		return handleType;
	}
	
	public int getStatus() {
		return status;
	}

	/**
	 * A stored-procedure handle always counts as in use; other handles count only while a
	 * ResultSet is held.
	 */
	public void updateStatus() {
		if (handleType == STORED_PROC || rs != null) {
			status = IN_USE;
		} else {
			status = NOT_IN_USE;
		}
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public boolean getRecords(DALSubTask task) {
		setStat("MDX",3,task);
		boolean b = rsResolver.getRecords(dbResource,task);
		resetStat(3,task);
		return b;
	}
	
	public String getKey() {
		return key;
	}
	
	public void setResultSet(ResultSet rs) {
		this.rs = rs;
	}
	
	public ResultSet getResultSet() {
		return rs;
	}
	
	/**
	 * Close failures are logged, not thrown, and rs is cleared either way so close() can go on to
	 * the statement.
	 */
	public void closeResultSet() {
		try {
			if (rs != null) rs.close();
			rs = null;
		} catch (Throwable t) {
        	KQLOG.E("Error in mvx.db.dal.DBHandle.closeResultSet: Couldn't close ResultSet " + t);
			rs = null;
		}
	}
	
	/**
	 * Plain statements have nothing to bind and get false; the callers here ignore the result.
	 */
	private boolean setParams(DALSubTask task) {
		switch (handleType) {
			case PREP_STAT :
				return paramBinder.bindParams(ps, task,dbResource);
			case STORED_PROC :
				return paramBinder.bindParams(sp, task, dbResource);
			default : 
				return false;
		}
	}
	
	public boolean execute(DALSubTask task) {
		return execute(task, false);
	}
	
	public boolean execute(DALSubTask task, boolean allowError) {
		switch (handleType) {
			case STMT :
				return executeSTMT(task,allowError);
			case PREP_STAT :
				return executePS(task,allowError);
			case STORED_PROC :
				return executeSP(task,allowError);
		}
		return false;
	}

	/**
	 * True for groups 1 and 3 and for access types 5002 and 5003 in group 5; other group 5 types
	 * reach default and return false.
	 */
	public static boolean returnsResultSet(DALSubTask task) {
		int accessType = task.getAccessType();
		switch (task.getAccessGroup()) {
			case 1 : 
			case 3 :
				return true;
			case 5 :
				switch (accessType) {
					case 5002 :
					case 5003 :
						return true;
				}
			default :
				return false;
		}
	}
	
	/**
	 * Binds parameters under measurement type 1, applies the row limit, then executes under
	 * measurement type 2.
	 */
	protected boolean executePS(DALSubTask task, boolean allowError) {
		ResultSet rs = null;
		setStat("MDX",1,task);
		setParams(task);
		resetStat(1,task);
		try {
		  	// The row cap is skipped for 3002-3004 and, for prepared statements, also unless
		  	// open-RS mode is 0; e.g. 50 wanted records with mode 0 limits the result to 50 rows.
		  	if (task.getWantedNrRecs() > 0) {
				 switch (task.getAccessType()) {
				 	case 3002:
					case 3003:
					case 3004:
						break;
					default : 
						if (task.getOpenRSMode() == 0) {
				    		ps.setMaxRows(task.getWantedNrRecs());
				    	} 
				    	break;
				 } 
			}
			if (returnsResultSet(task)) {
            		setStat("MDX",2,task);
					rs = ps.executeQuery();
					resetStat(2,task);
					// Rows are read later from the resource's current handle, so the ResultSet is
					// stored there; the local reference is dropped.
					dbResource.getCurrentDBHandle().setResultSet(rs);
					rs = null;
					getResult(dbResource, task);
			} else if (task.getAccessGroup() == 2) {
					setStat("MDX",2,task);
					// Only group 2 records the update count on the task; the other non-query types
					// discard it.
					task.setModifiedRecords(ps.executeUpdate());
					resetStat(2,task);
			} else {
					setStat("MDX",2,task);
					ps.executeUpdate();
					resetStat(2,task);
			}
		} catch (Throwable t) {
			task.setMessage(t.getMessage());
    		if (allowError) {
    			KQLOG.C(32, t.getMessage());
    			return false;
    		}
    		KQLOG.E("Error in mvx.db.dal.DBHandle.executePS:" + t.getMessage());
    		throw new DALException(t);
		}
		return true;
	}
	
	/**
	 * Same flow as executePS, but nothing is bound and the SQL text is passed from task.getQuery()
	 * at execution time.
	 */
	protected boolean executeSTMT(DALSubTask task, boolean allowError) {
		ResultSet rs = null;
		try {
			if (task.getWantedNrRecs() > 0) {
				switch (task.getAccessType()) {
					case 3002:
					case 3003:
					case 3004:
						break;
					default : 
						stmt.setMaxRows(task.getWantedNrRecs());
						break;
				} 
			}
			if (returnsResultSet(task)) {
					setStat("MDX",2,task);
					rs = stmt.executeQuery(task.getQuery().toString());
					resetStat(2,task);
					dbResource.getCurrentDBHandle().setResultSet(rs);
					rs = null;
					getResult(dbResource, task);
			} else if (task.getAccessGroup() == 2) {
					setStat("MDX",2,task);
					task.setModifiedRecords(stmt.executeUpdate(task.getQuery().toString()));
					resetStat(2,task);
			} else {
					setStat("MDX",2,task);
					stmt.executeUpdate(task.getQuery().toString());
					resetStat(2,task);
			}
		} catch (Throwable t) {
			task.setMessage(t.getMessage());
			if (allowError) {
				KQLOG.C(32, t.getMessage());
    			return false;
			}
        	KQLOG.E("Error in mvx.db.dal.executeSTMT:" + t.getMessage());
        	throw new DALException(t);
		}
		return true;
	}
	
	/**
	 * Builds '{call <query key>(?,?,?)}' for three parameters, replaces any earlier callable with
	 * a fresh one, binds and executes, with no statistics measurement.
	 */
	protected boolean executeSP(DALSubTask task, boolean allowError) {
		ResultSet rs = null;
		int nrOfParams = getSPNrOfParams(task);
		DBString callString = new DBString(3000);
		callString.append("{call ");
		callString.append(task.getQueryKey().toString());
		if (nrOfParams > 0) {
			callString.append(getSPParamString(nrOfParams));
		}
		callString.append("}");
		// A close failure on the earlier callable is only logged.
		if (sp != null) {
			try {
				sp.close();
			} catch (Throwable t) {
				KQLOG.E("Error in mvx.db.dal.DBHandle.executeSP: Couldn't close CallableStatement " + t);
			}
			sp = null;
		}
		sp = dbResource.getMvxConnection().createStoredProcedure(callString.toString());
		setParams(task);
		try {
			if (task.getWantedNrRecs() > 0) {
			 	switch (task.getAccessType()) {
			 		case 3002:
					case 3003:
					case 3004:
						break;
					default : 
						sp.setMaxRows(task.getWantedNrRecs());
						break;
			 	} 
			}
			if (returnsResultSet(task)) {
					rs = sp.executeQuery();
					dbResource.getCurrentDBHandle().setResultSet(rs);
					getResult(dbResource, task);
			} else if (task.getAccessGroup() == 2) {
					task.setModifiedRecords(sp.executeUpdate());
			} else {
					sp.execute();
			}
			// The callable stays open only when a ResultSet was produced, since its rows are read
			// afterwards; otherwise it is closed now.
			if (rs == null) {
				sp.close();
				sp = null;
			}
		} catch (Throwable t) {
			task.setMessage(t.getMessage());
			if (allowError) {
				KQLOG.C(32, t.getMessage());
    			return false;
			}
        	KQLOG.E("Error in mvx.db.dal.executeSP:" + t.getMessage());
        	throw new DALException(t);
		}
		return true;
	}
	
	/**
	 * 3001 reads rows as strings, 5003 reads a record count, and every other type reads records,
	 * each under measurement type 3.
	 */
	private void getResult(DBResource dbResource, DALSubTask task) {
		switch(task.getAccessType()) {
			case 3001: 
				 setStat("MDX",3,task);
				 rsResolver.getMvxStringRecords(dbResource, task, true);
				 resetStat(3,task);
				 break;
			case 5003:
				 setStat("MDX",3,task);
				 rsResolver.getNrOfRecords(dbResource,task);
				 resetStat(3,task);
				 break;
			default : 
				setStat("MDX",3,task);
				rsResolver.getRecords(dbResource,task);
				resetStat(3,task);
				break;
		}
	}
		
	/**
	 * Returns the handle type, whose values match the access strategy values.
	 */
	public int getDBAccessStrategy() {
		return handleType;
	}
	
	/**
	 * Counts '?' placeholders per access type. For 1001-1008 it is key values plus any extra
	 * position values plus scan values, e.g. 2 keys, 3 positions and 1 scan give 2+1+1=4. 2000
	 * adds key and new values, 2001-2002 use new values, one fewer when the definition isRR, 1000
	 * and 1009 use key values, and others get 0.
	 */
	protected static int getSPNrOfParams(DALSubTask task) {
		switch (task.getAccessType()) {
			case 1001:
			case 1002:
			case 1003:
			case 1004:
			case 1005:
			case 1006:
			case 1007:
			case 1008:
				int nrVals = task.getNrOfKeyVals();
				if (task.getNrOfPosVals() > task.getNrOfKeyVals()) nrVals += (task.getNrOfPosVals() - task.getNrOfKeyVals());
				nrVals += task.getNrOfScanVals();
				return nrVals;
			case 2000:
				return (task.getNrOfKeyVals() + task.getNrOfNewVals());
			case 2001:
			case 2002:
				if (task.getDef().isRR()) {
					return task.getNrOfNewVals() - 1;
				} else {
					return task.getNrOfNewVals();
				}
			case 1000:
			case 1009:
				return task.getNrOfKeyVals();
		}
		return 0;
	}
	
	/**
	 * For 3 it gives '(?,?,?)'; executeSP calls it only for positive counts.
	 */
	private static String getSPParamString(int nrParams) {
		DBString str = new DBString(5000);
		str.append('(');
		for (int i = 0; i < nrParams; i ++) {
			if (i != 0) str.append(',');
			str.append('?');
		}
		str.append(')');
		return str.toString();
	}
	
	// DBStatistics
	private final void setStat(String dbType, int type, DALSubTask task) {
		// Measurement starts only when DAL statistics are above 0; resetStat with the same type
		// stops it.
		if (DALProperties.getDALStatistics() > 0) {
			dbResource.getStatObject().startMeasure(task,type);
		}
	}

	private final void resetStat(int type,DALSubTask task) {
		if (DALProperties.getDALStatistics() > 0) {
			dbResource.getStatObject().stopMeasure(task, type);
		}
	}

}
