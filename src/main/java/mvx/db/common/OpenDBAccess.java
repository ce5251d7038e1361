/*
 * Runs table, index and library maintenance plus ad hoc SQL for one MvxSession by building a
 * DALTask and executing it through the session's transactor task manager. Every DAL operation
 * follows the same order: setGlobalData with the session ID and name, add one subtask with its own
 * fixed operation code, exec, reset, then getNextTask to read that subtask's status or result
 * data. Unqualified table names get their schema from session.getTableWithSchema, while names
 * containing a dot are used as given. clearTable and deleteTable also drop the transactor's
 * smart-cache entries for the table.
 */
package mvx.db.common;

import mvx.db.dal.DALSubTask;
import mvx.db.dal.DALTask;
import mvx.db.dal.ResultSetDef;
import mvx.db.sql.DescriptionProvider;
import mvx.runtime.MvxSession;
import mvx.util.DBString;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class OpenDBAccess {
	/**
	 * Source of schema lookup, of the ID and name stamped on every task, and of the transactor
	 * that runs them; set only by the constructor.
	 */
	private MvxSession session = null;
	public OpenDBAccess(MvxSession session, byte[] sessionID, String sessionName) {
		this.session = session;
	}

	public boolean initMDBS(String libList) {
		return true;
				
	}
	public boolean clearTable(String table) {
		String schemaTable = null;
		// A name with no dot, such as "TBL", is qualified by the session; "LIB.TBL" passes through
		// unchanged.
		if (table.indexOf(".")<0) {
			schemaTable = session.getTableWithSchema(table, false);
		} else {
			schemaTable = table;
		}
		DALTask dalTask = new DALTask();
		dalTask.setGlobalData(session.sessionID,session.sessionName,null,0);
		dalTask.addDBModifySubTask(6001,table,null,schemaTable,null,null,0,0);
		session.transactor.taskManager.exec(dalTask);

		dalTask.reset();
		
		// The smart cache is cleared under the schema-qualified name, the same one sent in the
		// subtask.
		session.transactor.clearSmartCacheTable(schemaTable);		
		
		// The method's result is the isOk status of the subtask fetched after reset.
		boolean b = dalTask.getNextTask().isOk();
		return b;
	}
	public boolean deleteTable(String table) {
		String schemaTable = null;
		if (table.indexOf(".")<0) {
			schemaTable = session.getTableWithSchema(table, false);
		} else {
			schemaTable = table;
		}
		DALTask dalTask = new DALTask();
		dalTask.setGlobalData(session.sessionID,session.sessionName,null,0);
		dalTask.addDBModifySubTask(6002,table,null,schemaTable,null,null,0,0);
		session.transactor.taskManager.exec(dalTask);

		session.transactor.clearSmartCacheTable(schemaTable);		

		dalTask.reset();
		boolean b = dalTask.getNextTask().isOk();
		return b;
	}
	public boolean createTable(String table) {
		return createTable(table,null);
	}
	public boolean createTable(String table, String mdb) {
		String schemaTable = null;
		int i;
		// Without an explicit mdb, a qualified name supplies it from the text after the first dot:
		// "LIB.TBL" gives mdb "TBL". An unqualified name, or one starting with a dot, leaves mdb
		// null for the getMDB lookup below.
		if (mdb==null) {
			if((i=table.indexOf("."))>0) {
				mdb = table.substring(i+1,table.length());
			}
		}
		if (table.indexOf(".")<0) {
			schemaTable = session.getTableWithSchema(table, false);
		} else {
			schemaTable = table;
		}
		DALTask dalTask = new DALTask();
		dalTask.setGlobalData(session.sessionID,session.sessionName,null,0);
		// The definition found for mdb travels with the subtask together with the schema-qualified
		// table.
		GenericDef def = DescriptionProvider.getMDB(mdb);
		dalTask.addDBModifySubTask(6000,mdb,def,schemaTable,null,null,0,0);
		session.transactor.taskManager.exec(dalTask);
		dalTask.reset();
		boolean b = dalTask.getNextTask().isOk();
		return b;
	}
	public boolean createIndex(String mdb, String table,int lf, boolean unique) {
		DALTask dalTask = new DALTask();
		dalTask.setGlobalData(session.sessionID,session.sessionName,null,0);
		// Unlike the table methods, the table name here is always passed to getTableWithSchema,
		// even when it already contains a dot.
		String schemaTable = session.getTableWithSchema(table, false);
		GenericDef def = DescriptionProvider.getMDB(mdb);
		dalTask.addDBModifySubTask(6006,mdb,def,schemaTable,null,null,lf,0);
		// The unique flag is set on the current subtask after it is added and before exec, so it
		// is part of what runs.
		DALSubTask task = dalTask.getCurrentTask();
		task.setUnique(unique);
		session.transactor.taskManager.exec(dalTask);
		dalTask.reset();
		boolean b = dalTask.getNextTask().isOk();
		return b;
	}
	public boolean dropIndex(String mdb, String table,int lf) {
		DALTask dalTask = new DALTask();
		dalTask.setGlobalData(session.sessionID,session.sessionName,null,0);
		String schemaTable = session.getTableWithSchema(table, false);
		GenericDef def = DescriptionProvider.getMDB(mdb);
		dalTask.addDBModifySubTask(6007,mdb,def,schemaTable,null,null,lf,0);
		session.transactor.taskManager.exec(dalTask);
		dalTask.reset();
		boolean b = dalTask.getNextTask().isOk();
		return b;
	}
	public boolean createLib(String lib) {
		DALTask dalTask = new DALTask();
		dalTask.setGlobalData(session.sessionID,session.sessionName,null,0);
		dalTask.addDBModifySubTask(6005,null,null,null,null,null,0,0);
		// The library name is attached through setSchema, since every table and definition
		// argument of the subtask is null here.
		dalTask.getCurrentTask().setSchema(lib);
		session.transactor.taskManager.exec(dalTask);
		dalTask.reset();

		boolean b = dalTask.getNextTask().isOk();
		return b;
	}
	public boolean dropLib(String lib) {
		DALTask dalTask = new DALTask();
		dalTask.setGlobalData(session.sessionID,session.sessionName,null,0);
		dalTask.addDBModifySubTask(6004,null,null,null,null,null,0,0);
		dalTask.getCurrentTask().setSchema(lib);
		session.transactor.taskManager.exec(dalTask);
		dalTask.reset();

		boolean b = dalTask.getNextTask().isOk();
		return b;
	}
	public boolean copyTable(String source, String dest) {
		String srcSchemaTable = null;
		String tgtSchemaTable = null;
		// Source and destination are qualified independently, so one may be qualified and the
		// other not.
		if (source.indexOf(".")<0) {
			srcSchemaTable = session.getTableWithSchema(source, false);
		} else {
			srcSchemaTable = source;
		}
		if (dest.indexOf(".")<0) {
			tgtSchemaTable = session.getTableWithSchema(dest, false);
		} else {
			tgtSchemaTable = dest;
		}
		DALTask dalTask = new DALTask();
		dalTask.setGlobalData(session.sessionID,session.sessionName,null,0);
		dalTask.addDBModifySubTask(6003,null,null,srcSchemaTable,tgtSchemaTable,null,0,0);
		session.transactor.taskManager.exec(dalTask);
		dalTask.reset();
		boolean b = dalTask.getNextTask().isOk();
		return b;
	}

	public boolean tableExists(String table) {
		// Existence is checked through the session's CHKOBJ with object type "*FILE" rather than
		// through a DAL task.
		return session.CHKOBJ(table,"*FILE");
	}

	public boolean schemaExists(String schema) {
		DALTask dalTask = new DALTask();
		dalTask.setGlobalData(session.sessionID,session.sessionName,null,0);
		// An info subtask carries the schema name; its isOk status is the answer.
		dalTask.addDBInfoSubTask(5001,schema);
		session.transactor.taskManager.exec(dalTask);
		dalTask.reset();
		boolean b = dalTask.getNextTask().isOk();
		return b;
	}
	
	public String getLib(String file) {
		// Returns the text before the first dot of the qualified name, e.g. "LIB.TBL" gives "LIB";
		// null when the session returns a name without a dot.
		String str = session.getTableWithSchema(file, false);
		int index = str.indexOf(".");
		if (index >=0 ) {
			return str.substring(0, index);
		} else {
			return null;
		}
	}

	public byte[][] open_SQL(String query, String mdb, int nrOfResults) {
		if (query.toUpperCase().indexOf("SELECT")>10 && query.toUpperCase().indexOf("SELECT")<0) {
			return (byte[][])null;
		}
		// The query is copied into a DBString 20 characters longer than itself, which
		// resolveSchema then works on before it is sent.
		DBString q = new DBString(query.length()+20);
		q.append(query);
		resolveSchema(q);
		GenericDef def = null;
		ResultSetDef rsDef = null;
		def = DescriptionProvider.getMDB(mdb);
		// With a known definition the result layout comes from it; otherwise ResultSetDef is built
		// from the mdb name alone.
		if (def!=null) {
			rsDef = new ResultSetDef(def,0);
		} else {
			rsDef = new ResultSetDef(mdb);
		}
		DALTask dalTask = new DALTask();
		dalTask.setGlobalData(session.sessionID, session.sessionName, null,0);
		dalTask.addSelectExtSubTask(3000, null,def,null,q,0,0,nrOfResults);
		dalTask.getCurrentTask().setRSDef(rsDef);
		session.transactor.taskManager.exec(dalTask);
		dalTask.reset();
		return dalTask.getNextTask().getResultData();
	}
	
	public void closeOQF(String mdb, int lf, int callLevel) {
		DALTask dalTask = new DALTask();
		dalTask.setGlobalData(session.sessionID, session.sessionName, null,0);
		// Only mdb and lf identify what is closed; no table name or definition is passed, and
		// callLevel is not sent.
		dalTask.addDBModifySubTask(6010,mdb,null,null,null,null,lf,0);
		session.transactor.taskManager.exec(dalTask);
		dalTask.reset();
		dalTask.getNextTask().isOk();
	}
	
	public MvxString[] SQL(String query,int nrOfResults) {
		if (query.toUpperCase().indexOf("SELECT")>10 && query.toUpperCase().indexOf("SELECT")<0) {
			return null;
		}
		DBString q = new DBString(query.length()+20);
		q.append(query);
		resolveSchema(q);
		DALTask dalTask = new DALTask();
		dalTask.setGlobalData(session.sessionID, session.sessionName, null,0);
		// Unlike open_SQL, no definition or result-set layout is attached, and results come back
		// as DBStrings.
		dalTask.addSelectExtSubTask(3001,null,null,null,q,0,0,nrOfResults);
		session.transactor.taskManager.exec(dalTask);
		dalTask.reset();
		// Each non-null DBString is copied into an MvxString of the same length; null entries stay
		// null, and the array keeps the result's length.
		DBString[] strs =  dalTask.getNextTask().getDBStringResultData();
		MvxString[] mStrs = new MvxString[strs.length];
		for (int i=0;i<strs.length;i++) {
			if (strs[i]!=null) {
				mStrs[i] = new MvxString(strs[i].length());
				mStrs[i].append(strs[i].toString());
			}
		}
		return mStrs;
	}
	
	public void initDBForPGM(String pgm) {
	}

	public void removeMDBDef(String mdb) {
	}

	public void createMDBDef(String mdb, MvxRecord def) {
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
	
	/**
	 * Qualifies only the first table after FROM. Example: in "SELECT A FROM T1", " FROM " is at 8,
	 * so the name starts at 14; with no later space it runs to getAppendPos (16), giving "T1", and
	 * " FROM T1" is replaced by " FROM " plus the session's qualified name.
	 */
	private void resolveSchema(DBString query) {
		int index = 0;
		int endIndex = 0;
		String table = null;
		String schemaAndTable = null;
		// Because of the ||, lowercase " from " is searched only when uppercase is absent or at
		// position 0; mixed case such as " From " is never matched.
		if ((index=query.indexOf(" FROM "))>0 || (index=query.indexOf(" from "))>0) {
			index+=6;
			endIndex = query.indexOf(" ",index);
			if (endIndex <0) {
				endIndex = query.getAppendPos();
			}
			// between index and endIndex is the table name, optionally qualified by a schema delimited by '.'
			table = query.substring(index,endIndex).toString();
			if (table.indexOf(".")<0) {
				schemaAndTable = session.getTableWithSchema(table, false);
				String clause = query.substring(index-6,endIndex).toString();
				// The first six characters of the matched clause are kept, so the original case of
				// the keyword survives the replacement.
				query.replaceFirst(clause, clause.substring(0,6) + schemaAndTable);
			}
		}
	}


}
