package mvx.db.dal;

import com.lawson.m3.systools.SysInfo;

import java.util.HashMap;

/**  Connection statistic object.
 *  The connection collects statistics for database access.
 *  The connection gets the statistic info from the database task
 */
public class MvxConnectionStat {
	
    /**
     * Decided once, at class load. With the native library loaded, times are in microseconds and
     * thread CPU time is measured. Without it, wall time is in milliseconds and CPU time is always
     * 0.
     */
    private static boolean sys=SysInfo.isLibraryLoaded(); 
	
	/**
	 * Holds one DBHandleStat per distinct query key string, created on the first stopMeasure for
	 * that key.
	 */
	private HashMap handles=new HashMap(); // map of statistics with key the query key
	
	private long startTime=0;  // begin time for messuring of statistics
    private long startCPUTime=0;

    /**
     * Every instance registers itself with DALStat on construction.
     */
    public MvxConnectionStat() {
        DALStat.addConnectionStat(this);
    }
	/**
	 * Start measuring a query for use
	 * of the specified query
	 */
	public void startMeasure(DALSubTask task, int type) {
        // There is only one start slot per object, so a second startMeasure before stopMeasure
        // overwrites the earlier start time.
        startTime=(sys?SysInfo.getTimeMicros():System.currentTimeMillis()); 
        startCPUTime=(sys?(SysInfo.getCurrentThreadKernelTime() + SysInfo.getCurrentThreadUserTime()):0); 
 	}
	/**
	 * stops the measurements for the key and records the statistics
	 */
	public void stopMeasure(DALSubTask task, int type) {
        long timestamp=(sys?SysInfo.getTimeMicros():System.currentTimeMillis()); 
        long timestampCPU=(sys?(SysInfo.getCurrentThreadKernelTime() + SysInfo.getCurrentThreadUserTime()):0); 
        DBHandleStat handle=(DBHandleStat)handles.get(task.getQueryKey().toString());
        if (handle==null) {
            handle=new DBHandleStat(task);
            handles.put(task.getQueryKey().toString(),handle);
	    }
        if (type==3) {
            // The CPU delta is divided by 1000 with integer division, so 2500 becomes 2. Type 3
            // also records the number of returned records.
            handle.addStats(task, type, timestamp - startTime , (timestampCPU - startCPUTime)/1000 ,
                    task.getReturnedNrRecs());
        }
        else {
            handle.addStats(task, type, timestamp - startTime, (timestampCPU - startCPUTime)/1000);
        }
        // Only startTime is reset; startCPUTime keeps its value until the next startMeasure.
        startTime=0;
	}
	
	/**
	 * clears the statistic handles 
	 */
	public void clear() {
		handles.clear();
	}
	
	/**
	 * Returns the live map rather than a copy, so clear() also empties what callers hold.
	 */
	public HashMap getHandlesStat() {
		return handles;
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

	static {
		DALObjectFactory.registerClass("mvx.db.dal.MvxConnectionStat",
                MvxConnectionStat.version); 
	}
}
