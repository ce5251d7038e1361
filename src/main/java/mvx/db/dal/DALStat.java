/*
 * Gathers per-query statistics from connection statistics objects and writes them to one report
 * file. Connections register through addConnectionStat and are held only weakly. getStats merges
 * each live connection's handle statistics into the shared handlesStat map, keyed by query key,
 * and then clears that connection's statistics. printStats runs this merge, then writes a header
 * and one sorted line per entry for the fields in SELECTED_VALS.
 */
package mvx.db.dal;

import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DALStat {

	private static boolean printed = false;

	public final static int QUERY = 0;
	public final static int TABLE_NAME = 1;
	public final static int AVG_PREP_TIME = 2;
	public final static int MAX_PREP_TIME = 3;
	public final static int AVG_PREP_CPU_TIME = 4;
	public final static int MAX_PREP_CPU_TIME = 5;
	public final static int PREP_COUNT = 6;
	public final static int AVG_BIND_TIME = 7;
	public final static int MAX_BIND_TIME = 8;
	public final static int AVG_BIND_CPU_TIME = 9;
	public final static int MAX_BIND_CPU_TIME = 10;
	public final static int AVG_EXEC_TIME = 11;
	public final static int MAX_EXEC_TIME = 12;
	public final static int AVG_EXEC_CPU_TIME = 13;
	public final static int MAX_EXEC_CPU_TIME = 14;
	public final static int EXEC_COUNT = 15;
	public final static int AVG_FETCH_TIME = 16;
	public final static int MAX_FETCH_TIME = 17;
	public final static int AVG_FETCH_CPU_TIME = 18;
	public final static int MAX_FETCH_CPU_TIME = 19;
	public final static int AVG_FETCH_COUNT = 20;
	public final static int TOTAL_FETCH_COUNT = 21;
	public final static int AVG_TOTAL_TIME = 22;
	public final static int AVG_TOTAL_CPU_TIME = 23;
	public final static int TOTAL_TIME = 24;
	public final static int TOTAL_CPU_TIME = 25;
	public final static int ACCESS = 26;
	public final static int QUERYKEY = 27;
	public final static int NR_STAT_FIELDS = 27;

	private static ArrayList SELECTED_VALS = new ArrayList();

	//Flags for sorting
	public final static int ASC = 0;
	public final static int DESC = 1;

	/**
	 * Shared across all connections; the accesses here are synchronized on the map itself.
	 */
	private static HashMap handlesStat = new HashMap();
	private static ArrayList connections = new ArrayList();
	private static FileWriter writer = null;

	public static int SORT_FIELD = -1;
	public static int SORT_ORDER = -1;

	public	static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

	/**
	 * Field selection and sort settings come from DALProperties when the class is first loaded.
	 */
	static
	{
		SELECTED_VALS = DALProperties.getStatFields();
		SORT_FIELD = DALProperties.getStatSortField();
		SORT_ORDER = DALProperties.getStatSortOrder();

		DALObjectFactory.registerClass("mvx.db.dal.DALStat", version);
	}

	public static void addConnectionStat(MvxConnectionStat conStat)
	{
		// A weak reference lets the connection statistics be garbage collected; getStats skips
		// cleared references.
		WeakReference ref = new WeakReference(conStat);
		synchronized(connections)
		{
			connections.add(ref);
		}
	}

	public static void selectVal(int type)
	{
		SELECTED_VALS.add(new Integer(type));
	}

	public static void syncConnectionStatistics(MvxConnectionStat conStat)
	{
		HashMap handles = conStat.getHandlesStat();
		synchronized (handlesStat)
		{
			Set keys = handles.keySet();
			Iterator it = keys.iterator();

			while (it.hasNext())
			{
				String qKey = (String)it.next();
				// An entry already present is merged through syncHandleStat. A new key stores the
				// connection's own DBHandleStat object.
				if (handlesStat.containsKey(qKey))
					((DBHandleStat)handlesStat.get(qKey)).syncHandleStat((DBHandleStat)handles.get(qKey));
				else
					handlesStat.put(qKey, handles.get(qKey));
			}
		}
	}

	public static void getStats()
	{
		// An empty selection falls back to all fields from 0 to 26.
		if (SELECTED_VALS.size()==0)
			for (int i=0; i<NR_STAT_FIELDS; i++)
			{
				SELECTED_VALS.add(new Integer(i));
			}

		synchronized(connections)
		{
			for (int i=0; i<connections.size(); i++)
			{
				WeakReference ref = (WeakReference)connections.get(i);
				MvxConnectionStat stat = (MvxConnectionStat)ref.get();
				if (stat!=null)
				{
					syncConnectionStatistics(stat);
					stat.clear();
				}
			}
		}
	}

	public static void printStats(String subsID)
	{
		synchronized(connections)
		{
			// The flag is tested and set under the connections lock, so only the first call writes
			// a report and later calls return at once.
			if (printed)
				return;
			else
				printed = true;
		}

		// For example, path "logs", name "dal" and subsID "A1" give logs/dal_A1.txt with a slash
		// separator.
		String fileName = DALProperties.getStatLogPath() +
				File.separator + DALProperties.getStatFileName() + "_" + subsID + ".txt";

		getStats();

		DBHandleStat hStat = null;
		try
		{
			// A failure to open the file is ignored, and printing continues with the writer as it
			// stands.
			writer = new FileWriter(new File(fileName));
  	}
		catch (Throwable t) {}

		DBHandleStat.printHead(writer, SELECTED_VALS);
		synchronized(handlesStat)
		{
			ArrayList list = sortStatistics();

			for (int i=0; i<list.size(); i++)
			{
				hStat = (DBHandleStat)list.get(i);
				hStat.printLine(writer, SELECTED_VALS);
			}
		}
		try
		{
			if (writer != null)
				writer.close();
		}
		catch (Throwable t) {}
	}

	public static void setSort(int sortField, int sortOrder)
	{
		SORT_FIELD = sortField;
		SORT_ORDER = sortOrder;
	}

	private static ArrayList sortStatistics()
	{
		ArrayList list = new ArrayList(handlesStat.values());
		// Sorts a copy by DBHandleStat's natural ordering, leaving the map unchanged.
		Collections.sort(list);
		return list;
	}
}
