/*
 * Writes DAL access traces to KQLOG under channel values 8, 16 and 32. Channel 8 gets the access
 * name, target and session before a call and the outcome after it. Channel 16 gets key, position,
 * scan, select/omit and new-value details, and channel 32 gets the generated SQL. One shared
 * QueryBuilder is created in the static initializer from the configured builder and vendor, and it
 * renders values and conditions. traceKeyInfo can instead gather the detail lines into one
 * newline-separated string when dump is true, and it turns the task's trace flag on before the
 * detail steps and off after them.
 */
package mvx.db.dal;

import mvx.db.common.GenericDef;
import mvx.os.MvxJob;
import mvx.util.DBString;
import mvx.util.KQLOG;

public class DALTrace {
	/**
	 * Shared by every trace method; set once in the static block below and used to render bound
	 * values, scan conditions and the traced query.
	 */
	private static QueryBuilder queryBuilder = null;
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

	static {
		DALObjectFactory.registerClass("mvx.db.dal.DALTrace", version);
		
		if (queryBuilder == null) {
			queryBuilder = (QueryBuilder) DALObjectFactory.getClass("mvx.db.dal", "QueryBuilder",new String[] {DALProperties.getQueryBuilderConfig(),DALProperties.getDBVendor() },true);
		}
		
	}
	
    /**
     * Logs one line on channel 8, e.g. '*** <access name>_LOCK <MDB><LF name> <session>' for a
     * locking group-1 access; only sub-task 0 is traced, so a task split into sub-tasks logs once.
     */
    public static void traceAccessInfo(DALSubTask task) {
		if (!KQLOG.isLoggingC(8)) {
			return;
		}
		if (task.getSubIndex() != 0) return;
		DBString traceString = new DBString(1000);
		traceString.setAppendPos(0);
		traceString.append("*** ");
		traceString.append(DALTask.getAccessByName(task.getAccessType()));
		// Groups 1 and 2 add the MDB and logical file name, group 5 adds a table name only for
		// access type 5002, and any other group adds nothing before the session id.
		switch (task.getAccessGroup()) {
			case 1 :
				if (task.isLockAccess()) {
					traceString.append("_LOCK");
				}
				// falls through to append the table name
			case 2 :
				traceString.append(" " + task.getMDB() + task.getDef().getLFName(task.getLF()));
				break;
			case 5 :
				switch (task.getAccessType()) {
					case 5002 :
						traceString.append(" " + task.getTable());
						break;
				}
				break;
		}
		traceString.append(" " + MvxJob.sidToString(task.getSessionID()));
		KQLOG.C(8, traceString.toString());
	}
	
    /**
     * Logs the detail lines directly; the dump variant returns null here, so nothing is lost.
     */
    public static void traceKeyInfo(DALSubTask task) {
		traceKeyInfo(task,false);
	}
	/**
	 * With dump true it returns the detail lines joined by newlines, even for sub-tasks other than
	 * 0. It returns null when channel 16 is off, when the sub-index is non-zero and dump is false,
	 * or when the access group is not 1 or 2.
	 */
	public static String traceKeyInfo(DALSubTask task, boolean dump) {
		DBString str = null;
		// The buffer exists only in dump mode; every append below is guarded by dump, so it is
		// never touched otherwise.
		if (dump) {
			str = new DBString(1000);
		}
		if (!KQLOG.isLoggingC(16)) {
			return null;
		}
		if (task.getSubIndex() != 0 && !dump) return null;
		switch (task.getAccessGroup()) {
			case 1 :
			case 2 :
				// Trace mode stays on for all the detail steps below and is switched off only
				// after the new values are written.
				task.setTrace(true);
				if (task.getNrOfKeyVals() > 0) {
					// For MOP access the line is written once per RF, selecting each through
					// setCurrentRF because key names depend on the current RF; with 3 RFs, three
					// MATCH KEY lines result.
					if (task.isMOPAccess()) {
						for (int i = 0; i < task.getDef().getNrOfRFs(); i ++) {
							task.setCurrentRF(i);
							if (dump) {
								str.append(traceMatchKey(task,true));
							} else {
								traceMatchKey(task,false);
							}
						}
					} else {
						if (dump) {
							str.append(traceMatchKey(task,true));
						} else {
							traceMatchKey(task,false);
						}
					}
					// Puts the current RF back to 0 so the following steps and the caller see the
					// default RF.
					task.setCurrentRF(0);
				}
				if (task.getNrOfPosVals() > 0) {
					if (task.isMOPAccess()) {
						for (int i = 0; i < task.getDef().getNrOfRFs(); i ++) {
							task.setCurrentRF(i);
							if (dump) {
								str.append(tracePosKey(task,true));
							} else {
								tracePosKey(task,false);
							}
						}
					} else {
						if (dump) {
							str.append(tracePosKey(task,true));
						} else {
							tracePosKey(task,false);
						}
					}
					task.setCurrentRF(0);
				}
				if (task.getNrOfScanVals() > 0) {
					if (task.isMOPAccess()) {
						for (int i = 0; i < task.getDef().getNrOfRFs(); i ++) {
							task.setCurrentRF(i);
							if (dump) {
								str.append(traceScanVals(task,true));
							} else {
								traceScanVals(task,false);
							}
						}
					} else {
						if (dump) {
							str.append(traceScanVals(task,true));
						} else {
							traceScanVals(task,false);
						}
					}
					task.setCurrentRF(0);
				}
				// The select/omit line is written only when the logical file has a select/omit
				// definition.
				if (task.getDef() != null && task.getDef().isSelectOmit(task.getLF())) {
					if (dump) {
						str.append(traceSelectOmit(task,true));
					} else {
						traceSelectOmit(task,false);
					}
				}
				if (task.getNrOfNewVals() > 0) {
					if (dump) {
						str.append(traceNewVals(task,true));
					} else {
						traceNewVals(task,false);
					}
				}
				task.setTrace(false);
				// Only dump mode returns here; otherwise control leaves the switch and null is
				// returned.
				if (dump) return str.toString();
		}
		return null;
	}
	 
	/**
	 * Builds 'MATCH KEY: name=value,...' over the key values, taking names from the RF-specific
	 * list in MOP access and from the LF key list otherwise; QueryBuilder renders value i with
	 * category 1, where tracePosKey passes 2 and traceNewVals 0.
	 */
	private static String traceMatchKey(DALSubTask task, boolean dump) {
		GenericDef def = task.getDef();
		int lf = task.getLF();
		DBString traceString = new DBString(2000);
		traceString.setAppendPos(0);
		traceString.append("MATCH KEY: ");
		for (int i = 0; i < task.getNrOfKeyVals(); i ++) {
			if (i != 0) {
				traceString.append(',');
			}
			if (task.isMOPAccess()) {
				int rf = task.getCurrentRF();
				traceString.append(def.getnRFKeyName(lf, i,rf));
			} else {
				traceString.append(def.getKeyName(lf,i));
			}
			traceString.append('=');
			queryBuilder.appendValue(i, 1, task, traceString);
		}
		// Dump mode returns the line with a trailing newline and logs nothing; otherwise it logs
		// on channel 16 and returns null.
		if (dump) {
			return (traceString.toString() + "\n");
		} else {
			KQLOG.C(16, traceString.toString());
		}
		return null;
	}
	
	/**
	 * Same layout as traceMatchKey over the position values, headed by a letter for the
	 * positioning mode, e.g. 'POS KEY(B):' for pos 1; a pos outside 0..3 gives 'POS KEY():'.
	 */
	private static String tracePosKey(DALSubTask task, boolean dump) {
		GenericDef def = task.getDef();
		int lf = task.getLF();

		DBString traceString = new DBString(2000);
		traceString.setAppendPos(0);
		traceString.append("POS KEY(");
		switch (task.getPos()) {
			case 0	: traceString.append('N'); break;
			case 1	: traceString.append('B'); break;
			case 2	: traceString.append('O'); break;
			case 3	: traceString.append('A'); break;
		}
		traceString.append("):");
		for (int i = 0; i < task.getNrOfPosVals(); i ++) {
			if (i != 0) {
				traceString.append(',');
			}
			if (task.isMOPAccess()) {
				int rf = task.getCurrentRF();
				traceString.append(def.getnRFKeyName(lf, i,rf));
			} else {
				traceString.append(def.getKeyName(lf,i));
			}
			traceString.append('=');
			queryBuilder.appendValue(i, 2, task, traceString);
		}
		if (dump) {
			return (traceString.toString() + "\n");
		} else {
			KQLOG.C(16, traceString.toString());
		}
		return null;
	
	}
	
    /**
     * The condition text after 'SCAN: ' comes entirely from QueryBuilder.
     */
    private static String traceScanVals(DALSubTask task, boolean dump) {
		DBString traceString = new DBString(2000);
		traceString.setAppendPos(0);
		traceString.append("SCAN: ");
		
		queryBuilder.appendScanCondTrace(task,traceString);
		
		if (dump) {
			return (traceString.toString() + "\n");
		} else {
			KQLOG.C(16, traceString.toString());
		}
		return null;
	}
	
    /**
     * Lists fields whose selection byte is above 1, or every field of the LF when there is no
     * selection array; e.g. selection {0,2,3} traces fields 1 and 2, with the field index also
     * used as the value index.
     */
    private static String traceNewVals(DALSubTask task, boolean dump) {
		GenericDef def = task.getDef();
		int lf = task.getLF();
		int nrFields = def.getNrOfFields(lf);
		byte selection[] = task.getSelection();
		DBString traceString = new DBString(2000);
		traceString.setAppendPos(0);
		traceString.append("NEW VALUES: ");
		int nrSetFields = 0;
		for (int i = 0; i < nrFields; i ++) {
			if (selection == null || selection[i] > 1) {
				// nrSetFields counts entries already written, so a comma goes only between
				// entries.
				if (nrSetFields != 0) traceString.append(',');
				nrSetFields++;
				traceString.append(def.getFieldName(i,lf));
				traceString.append('=');
				queryBuilder.appendValue(i, 0, task, traceString);
			}
		}
		
		if (dump) {
			return (traceString.toString() + "\n");
		} else {
			KQLOG.C(16, traceString.toString());
		}
		return null;
	}
	
    /**
     * Returns an empty string when the LF has no select/omit condition, so a dump append adds
     * nothing; otherwise it behaves like the other helpers.
     */
    private static String traceSelectOmit(DALSubTask task,boolean dump) {
		GenericDef def = task.getDef();
		int lf = task.getLF();
		
		String str = def.getSelectOmitCond(lf);
		if (str != null) {
			DBString traceString = new DBString(2000);
			traceString.setAppendPos(0);
			traceString.append("SELECT OMIT: ");
			traceString.append(str);
			if (dump) {
				return (traceString.toString() + "\n");
			} else {
				KQLOG.C(16, traceString.toString());
			}
		} else {
			return "";
		}
		return null;
	}
	
	/**
	 * Gives the task a trace query buffer even when channel 32 is off, then logs the SQL for the
	 * access type.
	 */
	public static void traceQuery(DALSubTask task) {
		if (task.getTraceQuery() == null) {
			DBString trace = new DBString(DALTask.INIT_LENGTH_QUERY);
			task.setTraceQuery(trace);
		}
		if (!KQLOG.isLoggingC(32)) return;
		switch (task.getAccessType()) {
			// These types already carry their query text, which is logged as is.
			case 3000 :
			case 3001 :
				KQLOG.C(32, task.getQuery().toString());
				break;
			// These access types produce no query trace.
			case 3004:
			case 4000:
			case 4001:
			case 4002:
			case 4003:
			case 4004:
			case 4005:
				break;
			default :
				// Other types rebuild the query through QueryBuilder with trace mode on, then log
				// the trace query buffer rather than task.getQuery().
				task.setTrace(true);
				queryBuilder.getQuery(task);
				task.setTrace(false);
				KQLOG.C(32, task.getTraceQuery().toString());
				break;
		}
	}
	
	/**
	 * Logs the outcome on channel 8: table found or not found for 5002, affected row count for
	 * group 2, and result-set row count for group 1, for 4004 and for group 3 except 3003, where
	 * an empty line is logged; everything else logs nothing.
	 */
	public static void traceResult(DALSubTask task) {
		if (!KQLOG.isLoggingC(8)) return;
		DBString traceString = new DBString(100);
		traceString.setAppendPos(0);
		switch (task.getAccessGroup()) {
			case 5 :
				switch (task.getAccessType()) {
					case 5002 :
						if (task.isOk()) {
							traceString.append("Table '" + task.getTable() + "' found " + MvxJob.sidToString(task.getSessionID()));
						} else {
							traceString.append("Table '" + task.getTable() +"' not found " + MvxJob.sidToString(task.getSessionID()));
						}
						break;
					default :
						return;
				}
				break;
			case 2 :
				traceString.append("Nr of affected records: " + task.getNrModifiedRecords() + " " + MvxJob.sidToString(task.getSessionID()));
				break;
			case 1 :
				traceNrRecs(traceString, task);
				break;
			case 4 :
				switch (task.getAccessType()) {
					case 4004:
				     	traceNrRecs(traceString, task);
					 	break;
					default :
						return;
				}
				break;
			case 3 :
				switch (task.getAccessType()) {
					case 3003:
						break;
					default:
						traceNrRecs(traceString, task);
				}
				break;
			default : 
				return;
		}
		KQLOG.C(8, traceString.toString());
	}
	
	private static void traceNrRecs(DBString traceString, DALSubTask task) {
		traceString.append("Nr of records in ResultSet: " + task.getReturnedNrRecs() + " " + MvxJob.sidToString(task.getSessionID()));
	}

}
