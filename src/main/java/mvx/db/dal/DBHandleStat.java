/*
 * Accumulates timing statistics for one database query across four phases (prepare, bind, execute
 * and fetch), keeping for each the maximum and running average of elapsed and CPU time, plus
 * prepare, execute and fetched-record counts. Callers feed measurements through addStats, can fold
 * in another instance's figures with syncHandleStat, order instances with compareTo by the static
 * sort field and order in DALStat, and write tab-separated reports with printHead followed by one
 * printLine per instance. The same field numbers select the columns in printHead, printLine and
 * compareTo.
 */
package mvx.db.dal;

import com.lawson.m3.systools.SysInfo;

import java.io.FileWriter;
import java.util.ArrayList;

import mvx.db.common.GenericDef;

/**
 * DB access performance data.
 */

public class DBHandleStat implements Comparable {
	
	/**
	 * The four phase constants serve both as the type argument of addStats and as indexes into the
	 * four-element time arrays.
	 */
	public static final int PREP = 0;
	public static final int BIND_PARMS = 1;
	public static final int EXEC = 2;
	public static final int FETCH_RECS = 3;
	
	/**
	 * Set once when the class loads; it only chooses the unit label, us when true and ms when
	 * false, for elapsed-time headers.
	 */
	private static boolean sys;
	static {
		sys = SysInfo.isLibraryLoaded();
	}
	
	private String query = null;
	private String queryKey = null;
	private String table = null;
	private String access = null;
	private int nrPrep;
	private int nrExec;
	/**
	 * Each array holds one slot per phase, indexed by PREP, BIND_PARMS, EXEC and FETCH_RECS;
	 * averages are kept as whole longs, so each update truncates.
	 */
	private long[] timeMax = new long[4];
	private long[] timeAvg = new long[4];
	private long[] CPUTimeMax = new long[4];
	private long[] CPUTimeAvg = new long[4];
	/**
	 * Kept as a double so the per-execution record average is not truncated.
	 */
	private double nrRecsFetchedAvg;
	private int nrRecsFetchedTot;

	/**
	 * The access description is the task's access name, a space, then the MDB value if present and
	 * the LF name from the def if present.
	 */
	public DBHandleStat( DALSubTask task ) {
		query = task.getQuery().toString();
		queryKey = task.getQueryKey().toString();
		table = task.getTable();
		access = DALTask.getAccessByName(task.getAccessType());
		GenericDef def = task.getDef();
		access += ' ';
		if( task.getMDB() != null ) {
			access += task.getMDB();
		}
		if ( def != null ) {
			access += def.getLFName( task.getLF() );
		}
	}
	
	public void addStats( DALSubTask task, int type, long time, long CPUTime ) {
		// A measurement without a record count, recorded as 0 fetched records.
		addStats(task,type,time,CPUTime,0);
	}
			
	public void addStats( DALSubTask task, int type, long time, long CPUTime, int count ) {
		
		switch (type) {
			case (PREP) :
				if (time > timeMax[PREP]) timeMax[PREP] = time;
				if (CPUTime > CPUTimeMax[PREP]) CPUTimeMax[PREP] = CPUTime;
				// Running average over nrPrep earlier samples, e.g. average 5 over 2 preps plus a
				// new 8 gives (10 + 8) / 3 = 6.
				timeAvg[PREP] = (timeAvg[PREP] * nrPrep + time) / (nrPrep + 1);
				CPUTimeAvg[PREP] = (CPUTimeAvg[PREP] * nrPrep + CPUTime) / (nrPrep + 1);
				nrPrep++;
				break;
			case (BIND_PARMS) :
				if (time > timeMax[BIND_PARMS]) timeMax[BIND_PARMS] = time;
				if (CPUTime > CPUTimeMax[BIND_PARMS]) CPUTimeMax[BIND_PARMS] = CPUTime;
				// Bind uses nrExec without incrementing it, so a bind sample must be added before
				// the EXEC sample of the same execution; e.g. average 6 over 3 executions plus 10
				// gives (18 + 10) / 4 = 7.
				timeAvg[BIND_PARMS] = (timeAvg[BIND_PARMS] * nrExec + time) / (nrExec + 1);
				CPUTimeAvg[BIND_PARMS] = (CPUTimeAvg[BIND_PARMS] * nrExec + CPUTime) / (nrExec + 1);
				break;
			case (EXEC) :
				if (time > timeMax[EXEC]) timeMax[EXEC] = time;
				if (CPUTime > CPUTimeMax[EXEC]) CPUTimeMax[EXEC] = CPUTime;				
				timeAvg[EXEC] = (timeAvg[EXEC] * nrExec + time) / (nrExec + 1);
				CPUTimeAvg[EXEC] = (CPUTimeAvg[EXEC] * nrExec + CPUTime) / (nrExec + 1);
				// Only EXEC advances nrExec, so bind and fetch averages follow the execute count.
				nrExec++;
				break;
			case (FETCH_RECS) :
				if (time > timeMax[FETCH_RECS]) timeMax[FETCH_RECS] = time;
				if (CPUTime > CPUTimeMax[FETCH_RECS]) CPUTimeMax[FETCH_RECS] = CPUTime;
				// Fetch assumes EXEC was already recorded for this execution, so nrExec includes
				// it: the old average is weighted by nrExec - 1 and the sum divided by nrExec,
				// e.g. nrExec 2, average 10, new 40 gives (10 + 40) / 2 = 25.
				timeAvg[FETCH_RECS] = (timeAvg[FETCH_RECS] * (nrExec - 1) + time) / (nrExec);
				CPUTimeAvg[FETCH_RECS] = (CPUTimeAvg[FETCH_RECS] * (nrExec - 1) + CPUTime) / (nrExec);
				nrRecsFetchedAvg = (nrRecsFetchedAvg * (nrExec - 1) + count) / (nrExec);
				nrRecsFetchedTot += count;
				break;
		}
	}
	
	public void syncHandleStat( DBHandleStat source ) {
		// Maxima keep the larger of the two values; averages are weighted by each side's count.
		if (source.getPrepTimeMax() > timeMax[PREP]) timeMax[PREP] = source.getPrepTimeMax();
		if (source.getPrepCPUTimeMax() > CPUTimeMax[PREP]) CPUTimeMax[PREP] = source.getPrepCPUTimeMax();
		timeAvg[PREP] = (( source.getPrepTimeAvg() 		* source.getNrPrep()) + (timeAvg[PREP] 		* nrPrep))/(nrPrep 	+ source.getNrPrep());
		CPUTimeAvg[PREP] = ((source.getPrepCPUTimeAvg() * source.getNrPrep()) + (CPUTimeAvg[PREP] 	* nrPrep))/(nrPrep 	+ source.getNrPrep());
		if (source.getBindTimeMax() > timeMax[BIND_PARMS]) timeMax[BIND_PARMS] = source.getBindTimeMax();
		if (source.getBindCPUTimeMax() > CPUTimeMax[BIND_PARMS]) CPUTimeMax[BIND_PARMS] = source.getBindCPUTimeMax();
		// Math.max keeps the divisor at least 1, so merging two instances without executions
		// leaves zero averages; e.g. average 10 over 2 executions merged with 4 over 1 gives (4 +
		// 20) / 3 = 8.
		timeAvg[BIND_PARMS] = ((source.getBindTimeAvg() * source.getNrExec()) + (timeAvg[BIND_PARMS] * nrExec))/Math.max(nrExec + source.getNrExec(), 1);
		CPUTimeAvg[BIND_PARMS] = ((source.getBindCPUTimeAvg() * source.getNrExec()) + (CPUTimeAvg[BIND_PARMS] * nrExec))/Math.max(nrExec + source.getNrExec(), 1);
		if (source.getExecTimeMax() > timeMax[EXEC]) timeMax[EXEC] = source.getExecTimeMax();
		if (source.getExecCPUTimeMax() > CPUTimeMax[EXEC]) CPUTimeMax[EXEC] = source.getExecCPUTimeMax();
		timeAvg[EXEC] = ((source.getExecTimeAvg() * source.getNrExec()) + (timeAvg[EXEC] * nrExec))/Math.max(nrExec + source.getNrExec(), 1);
		CPUTimeAvg[EXEC] = ((source.getExecCPUTimeAvg() * source.getNrExec()) + (CPUTimeAvg[EXEC] * nrExec))/Math.max(nrExec + source.getNrExec(), 1);
		if (source.getFetchTimeMax() > timeMax[FETCH_RECS]) timeMax[FETCH_RECS] = source.getFetchTimeMax();
		if (source.getFetchCPUTimeMax() > CPUTimeMax[FETCH_RECS]) CPUTimeMax[FETCH_RECS] = source.getFetchCPUTimeMax();
		timeAvg[FETCH_RECS] = ((source.getFetchTimeAvg() * source.getNrExec()) + (timeAvg[FETCH_RECS] * nrExec))/Math.max(nrExec + source.getNrExec(), 1);
		CPUTimeAvg[FETCH_RECS] = (( source.getFetchCPUTimeAvg() * source.getNrExec() ) + ( CPUTimeAvg[FETCH_RECS] * nrExec )) / Math.max( nrExec + source.getNrExec(), 1 );
		nrRecsFetchedAvg = (( source.getNrRecsFetchedAvg() 	  * source.getNrExec() ) + ( nrRecsFetchedAvg * nrExec )) / Math.max( nrExec + source.getNrExec(), 1 );
		// Counts are summed only after every average is merged, because the weighted averages
		// above need the counts from before the merge.
		nrRecsFetchedTot += source.getNrRecsFetchedTot(); 
		nrPrep += source.getNrPrep();
		nrExec += source.getNrExec();
	}
	
	@Override
	public int compareTo( Object o ) {
		
		// Any object that is not a DBHandleStat causes a ClassCastException.
		DBHandleStat comp = (DBHandleStat)o;
		
		// A sort field matched by no case leaves res at 0, so all instances compare equal.
		int res = 0;
		
		// field numbers match the columns written by printHead
		switch (DALStat.SORT_FIELD) {
			case 1: 
				//Sort on table
				res = table.compareTo(comp.getTable()); 
				break;
			case 2: 
				// Long differences are cast to int, so only the sign and magnitude of the
				// difference order the entries.
				res = (int)(this.timeAvg[PREP] - comp.getPrepTimeAvg()); 
				break;
			case 3: 
				res = (int)(this.timeMax[PREP] - comp.getPrepTimeMax()); 
				break;
			case 4: 
				res = (int)(this.CPUTimeAvg[PREP] - comp.getPrepCPUTimeAvg()); 
				break;
			case 5: 
				res = (int)(this.CPUTimeMax[PREP] - comp.getPrepCPUTimeMax()); 
				break;
			case 6: 
				res = nrPrep - comp.getNrPrep(); 
				break;
				
			case 11: 
				res = (int)(this.timeAvg[EXEC] - comp.getExecTimeAvg()); 
				break;
			case 12: 
				res = (int)(this.timeMax[EXEC] - comp.getExecTimeMax()); 
				break;
				
			case 13: 
				res = (int)(this.CPUTimeAvg[EXEC] - comp.getExecCPUTimeAvg()); 
				break;
			case 14: 
				res = (int)(this.CPUTimeMax[EXEC] - comp.getExecCPUTimeMax()); 
				break;
			case 15: 
				res = nrExec - comp.getNrExec();
				break;

			case 16: 
				res = (int)(this.timeAvg[FETCH_RECS] - comp.getFetchTimeAvg()); 
				break;
			case 17: 
				res = (int)(this.timeMax[FETCH_RECS] - comp.getFetchTimeMax()); 
				break;	
			case 18: 
				res = (int)(this.CPUTimeAvg[FETCH_RECS] - comp.getFetchCPUTimeAvg()); 
				break;
			case 19: 
				res = (int)(this.CPUTimeMax[FETCH_RECS] - comp.getFetchCPUTimeMax()); 
				break;	
			case 20: 
				// Adding 0.5 before the int cast rounds the difference instead of truncating it.
				res = (int)(this.nrRecsFetchedAvg - comp.getNrRecsFetchedAvg()+.5); 
				break;	
			case 21: 
				res = (int)(this.nrRecsFetchedTot - comp.getNrRecsFetchedTot()); 
				break;	
				
			case 22: 
				// Average total time per execution is the sum of each phase average times its
				// count, divided by nrExec, at least 1; e.g. prep 2 over 3 preps plus bind 1, exec
				// 5 and fetch 3 over 4 executions is 6 + 4 + 20 + 12 = 42, and 42 / 4 = 10.
				res = (int)( (this.timeAvg[PREP] * nrPrep + this.timeAvg[BIND_PARMS] * nrExec + this.timeAvg[EXEC] * nrExec + this.timeAvg[FETCH_RECS] * nrExec) / Math.max(nrExec, 1) - 
									 (comp.getPrepTimeAvg() * comp.getNrPrep() + comp.getBindTimeAvg() * comp.getNrExec() + comp.getExecTimeAvg() * comp.getNrExec() + comp.getFetchTimeAvg() * comp.getNrExec() ) / Math.max( comp.getNrExec(), 1 ) ); 
				break;	
			case 23: 
				res = (int)( (this.CPUTimeAvg[PREP] * nrPrep + this.CPUTimeAvg[BIND_PARMS] * nrExec + this.CPUTimeAvg[EXEC] * nrExec + this.CPUTimeAvg[FETCH_RECS] * nrExec) / Math.max(nrExec, 1) - 
										 (comp.getPrepCPUTimeAvg() * comp.getNrPrep() + comp.getBindCPUTimeAvg() * comp.getNrExec() + comp.getExecCPUTimeAvg() * comp.getNrExec() + comp.getFetchCPUTimeAvg() * comp.getNrExec() ) / Math.max( comp.getNrExec(), 1 ) ); 
				break;
			case 24: 
				// Total time is the same sum without dividing by the execution count, 42 in the
				// example above.
				res = (int)(this.timeAvg[PREP] * nrPrep + this.timeAvg[BIND_PARMS] * nrExec + this.timeAvg[EXEC] * nrExec + this.timeAvg[FETCH_RECS] * nrExec - 
										(comp.getPrepTimeAvg() * comp.getNrPrep() + comp.getBindTimeAvg() * comp.getNrExec() + comp.getExecTimeAvg() * comp.getNrExec() + comp.getFetchTimeAvg() * comp.getNrExec() ) ); 
				break;	
			case 25: 
				res = (int)(this.CPUTimeAvg[PREP] * nrPrep + this.CPUTimeAvg[BIND_PARMS] * nrExec + this.CPUTimeAvg[EXEC] * nrExec + this.CPUTimeAvg[FETCH_RECS] * nrExec - 
											(comp.getPrepCPUTimeAvg() * comp.getNrPrep() + comp.getBindCPUTimeAvg() * comp.getNrExec() + comp.getExecCPUTimeAvg() * comp.getNrExec() + comp.getFetchCPUTimeAvg() * comp.getNrExec() ) ); 
				break;	
			case 26: 
				res = access.compareTo(comp.getAccess());
				break;	
		}
	  
		// 1 = descending
		if (DALStat.SORT_ORDER == 1) res = res * (-1); 
		
		// Negative when this entry sorts before the other in the chosen order.
		return res;
	}
	
	/**
	 * Writes one tab-separated row, one column for each Integer field number in selectedVals, in
	 * the list's order, then a newline, and flushes.
	 */
	public void  printLine(FileWriter writer, ArrayList selectedVals) {
		
		int nrFields = selectedVals.size();
		int type;
		int nrVals = 0;
		try {
			for (int i=0; i< nrFields; i++) {
				type = ((Integer)selectedVals.get(i)).intValue();
				// The tab is written before every column after the first, even when the field
				// number matches no case, so the columns stay aligned with printHead.
				if (nrVals>0) { writer.write("\t"); };
			
				// field numbers match the columns written by printHead
				switch (type) {
					case 0: 
						writer.write(query); 
						break;
					case 1: 
						writer.write(table); 
						break;	
					case 2: 
						writer.write("" + timeAvg[PREP]); 
						break;
					case 3: 
						writer.write("" + timeMax[PREP]); 
						break;
					case 4: 
						writer.write("" + CPUTimeAvg[PREP]); 
						break;
					case 5: 
						writer.write("" + CPUTimeMax[PREP]); 
						break;
					case 6: 
						writer.write("" + nrPrep); 
						break;               

					case 11: 
						writer.write("" + timeAvg[EXEC]); 
						break;
					case 12: 
						writer.write("" + timeMax[EXEC]); 
						break;              
					case 13: 
						writer.write("" + CPUTimeAvg[EXEC]); 
						break;
					case 14: 
						writer.write("" + CPUTimeMax[EXEC]); 
						break;
					case 15: 
						writer.write("" + nrExec); 
						break; 

					case 7: 
						writer.write("" + timeAvg[BIND_PARMS]); 
						break;
					case 8: 
						writer.write("" + timeMax[BIND_PARMS]); 
						break;              
					case 9: 
						writer.write("" + CPUTimeAvg[BIND_PARMS]); 
						break;
					case 10: 
						writer.write("" + CPUTimeMax[BIND_PARMS]); 
						break;
							
					case 16: 
						writer.write("" + timeAvg[FETCH_RECS]); 
						break;
					case 17: 
						writer.write("" + timeMax[FETCH_RECS]); 
						break;              
					case 18: 
						writer.write("" + CPUTimeAvg[FETCH_RECS]); 
						break;
					case 19: 
						writer.write("" + CPUTimeMax[FETCH_RECS]); 
						break;
					case 20: 
						// truncate the nr of records per access to 3 decimals
						long l = (long)(nrRecsFetchedAvg * 1000) ;
						double d = ((double)l) / 1000;
						writer.write( "" + d );
						break;			            
					case 21: 
						writer.write("" + nrRecsFetchedTot); 
						break;
					
					case 22: 
						// Same sum as the sort key for field 22, divided by nrExec.
						writer.write("" + (int)( (this.timeAvg[PREP] * nrPrep + this.timeAvg[BIND_PARMS] * nrExec + this.timeAvg[EXEC] * nrExec + this.timeAvg[FETCH_RECS] * nrExec) / nrExec)); 
						break;
					case 23: 
						writer.write("" + (int)( (this.CPUTimeAvg[PREP] * nrPrep + this.CPUTimeAvg[BIND_PARMS] * nrExec + this.CPUTimeAvg[EXEC] * nrExec + this.CPUTimeAvg[FETCH_RECS] * nrExec)/ nrExec)); 
						break;
					case 24: 
						writer.write("" + (int)(this.timeAvg[PREP] * nrPrep + this.timeAvg[BIND_PARMS] * nrExec + this.timeAvg[EXEC] * nrExec + this.timeAvg[FETCH_RECS] * nrExec)); 
						break;
					case 25: 
						writer.write("" + (int)(this.CPUTimeAvg[PREP] * nrPrep + this.CPUTimeAvg[BIND_PARMS] * nrExec + this.CPUTimeAvg[EXEC] * nrExec + this.CPUTimeAvg[FETCH_RECS] * nrExec)); 
						break;
				
					case 26 		: 
						writer.write(access); 
						break;
					case 27 		: 
						writer.write(queryKey); 
						break;									
				}
				
				// Counted for every entry in selectedVals, including unknown field numbers.
				nrVals++;
			}
			
			writer.write("\n");
			writer.flush();
		
		} catch (Throwable t) {
		}
		
	}
	
	/**
	 * Writes the header row for the same selectedVals list that printLine uses, so each header
	 * sits above its column.
	 */
	public static void printHead(FileWriter writer, ArrayList selectedVals) {
		int nrFields = selectedVals.size();
		int type;
		int nrVals = 0;
		try {
			for (int i=0; i< nrFields; i++) {
				type = ((Integer)selectedVals.get(i)).intValue();
				if (nrVals>0) { writer.write("\t"); };
			
				switch (type) {
					case 0: 
						writer.write("Query"); 
						break;
					case 1: 
						writer.write("Table");nrVals++;	
						break;	
					case 2: 
						// Elapsed-time headers take their unit from sys; CPU-time headers always
						// say us.
						writer.write("Prep time avg(" + (sys ? "us" : "ms") + "/access)"); 
						break;
					case 3: 
						writer.write("Prep time max(" + (sys ? "us" : "ms") + ")"); 
						break;
					case 4: 
						writer.write("Prep cpu time avg(us/access)"); 
						break;
					case 5: 
						writer.write("Prep cpu time max(us)"); 
						break;
					case 6: 
						writer.write("Total nr of prep"); 
						break;               

					case 11: 
						writer.write("Exec time avg(" + (sys ? "us" : "ms") + "/access)"); 
						break;
					case 12: 
						writer.write("Exec time max(" + (sys ? "us" : "ms") + ")"); 
						break;              
					case 13: 
						writer.write("Exec cpu time avg(us/access)"); 
						break;
					case 14: 
						writer.write("Exec cpu time max(us)"); 
						break;
					case 15: 
						writer.write("Total nr of exec"); 
						break; 

					case 7: 
						writer.write("Bind time avg(" + (sys ? "us" : "ms") + "/access)"); 
						break;
					case 8: 
						writer.write("Bind time max(" + (sys ? "us" : "ms") + ")"); 
						break;              
					case 9: 
						writer.write("Bind cpu time avg(us/access)"); 
						break;
					case 10: 
						writer.write("Bind cpu time max(us)"); 
						break;
							
					case 16: 
						writer.write("Records fetch time avg(" + (sys ? "us" : "ms") + "/access)"); 
						break;
					case 17: 
						writer.write("Records fetch time max(" + (sys ? "us" : "ms") + ")"); 
						break;              
					case 18: 
						writer.write("Records fetch cpu time avg(us/access)"); 
						break;
					case 19: 
						writer.write("Records fetch cpu time max(us)"); 
						break;
					case 20: 
						writer.write("Avg nr of records fetched/access"); 
						break;				            
					case 21: 
						writer.write("Total nr of records fetched"); 
						break;
					
					case 22: 
						writer.write("Avg Total time(" + (sys ? "us" : "ms") + "/access)");
						break;
					case 23: 
						writer.write("Avg Total cpu time(us/access)"); 
						break;
					case 24: 
						writer.write("Total time(" + (sys ? "us" : "ms") + ")"); 
						break;
					case 25: 
						writer.write("Total cpu time(us)"); 
						break;
								
					case 26 		: 
						writer.write("MOVEX DB ACCESS"); 
						break;
					case 27 		: 
						writer.write("QueryKey"); 
						break;									
				}
				nrVals++;
			}
			
			writer.write("\n");
			writer.flush();
		
		} catch (Throwable t) {
		}
	}
	
	public int getNrPrep() {
		return nrPrep;
	}
	
	public int getNrExec() {
		return nrExec;
	}
	
	public long getPrepTimeMax() {
		return timeMax[PREP];
	}
	
	public long getPrepTimeAvg() {
		return timeAvg[PREP];
	}
	
	public long getBindTimeMax() {
		return timeMax[BIND_PARMS];
	}
	
	public long getBindTimeAvg() {
		return timeAvg[BIND_PARMS];
	}
	
	public long getExecTimeMax() {
		return timeMax[EXEC];
	}
	
	public long getExecTimeAvg() {
		return timeAvg[EXEC];
	}
	
	public long getFetchTimeMax() {
		return timeMax[FETCH_RECS];
	}
	
	public long getFetchTimeAvg() {
		return timeAvg[FETCH_RECS];
	}
	
	public double getNrRecsFetchedAvg() {
		return nrRecsFetchedAvg;
	}
	
	public int getNrRecsFetchedTot() {
		return nrRecsFetchedTot;
	}
	
	public String getQuery() {
		return query;
	}
	
	public String getTable() {
		return table;
	}
	
	public long getPrepCPUTimeAvg() {
		return CPUTimeAvg[PREP];
	}
	
	public long getPrepCPUTimeMax() {
		return CPUTimeMax[PREP];
	}
	
	public long getBindCPUTimeAvg() {
		return CPUTimeAvg[BIND_PARMS];
	}
	
	public long getBindCPUTimeMax() {
		return CPUTimeMax[BIND_PARMS];
	}
	
	public long getExecCPUTimeAvg() {
		return CPUTimeAvg[EXEC];
	}
	
	public long getExecCPUTimeMax() {
		return CPUTimeMax[EXEC];
	}
	
	public long getFetchCPUTimeAvg() {
		return CPUTimeAvg[FETCH_RECS];
	}
	
	public long getFetchCPUTimeMax() {
		return CPUTimeMax[FETCH_RECS];
	}
	
	public String getAccess() {
		return access;
	}
	
	static public String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
 
	static {
		// Registers this class and its revision string with DALObjectFactory when the class is
		// loaded.
		DALObjectFactory.registerClass( "mvx.db.dal.DBHandleStat",version );
	}

}
