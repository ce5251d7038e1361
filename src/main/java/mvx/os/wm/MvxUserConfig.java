package mvx.os.wm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import mvx.db.metadata.ConfigData;

public class MvxUserConfig
{
	// conoDiviCache and conoDiviFetched are a union, the cache is created
	// the first time a call to getConoDiviSysconfs is made.
	// conoDiviFetched is 1 while the cache is being created and 2 once it is done.
	
	private static Map conoDiviCache = new TreeMap();
	private static int [] conoDiviFetched = new int[1];

	/**
	 * Get the sysconf
	 * for this conoDivi combination
	 * never returns null, if no entry found ""
	 * is returned.
	 * @param cono
	 * @param divi
	 * @return the sysconf or ""
	 */
	public static String getSysConfForConoDivi(int cono, String divi)
	{
		Map map = MvxUserConfig.getConoDiviSysconfs();
		ConfigData.ConoDivi cds = (ConfigData.ConoDivi) map.get(MvxSupervisor.conoDivi(cono,divi));		
		if (cds != null)
		{
			return cds.sysconf;
		}
        return "";
	}

	public static Map getConoDiviSysconfs()
	{
		synchronized (conoDiviFetched)
		{
			if (conoDiviFetched[0] == 0) // need to fill the cache
			{
				conoDiviFetched[0] = 1; // busy fetching
				try
				{
					java.util.ArrayList list = ConfigData.listConoDiviSysconfs(); 
					for (int i=0;i<list.size();i++)
					{
						ConfigData.ConoDivi cds = (ConfigData.ConoDivi)list.get(i);
						String conoDivi = MvxSupervisor.conoDivi(cds.cono, cds.divi);
						conoDiviCache.put(conoDivi, cds);
					}
					conoDiviFetched[0] = 2; // Done Fetching
				}
				finally
				{
					if (conoDiviFetched[0] == 1) conoDiviFetched[0] = 0; // failed: the next caller fetches again
				}
				conoDiviFetched.notifyAll();
			}
			else
			{
				while (conoDiviFetched[0] < 2)
				{
					try
					{
						conoDiviFetched.wait();
					}
					catch(InterruptedException ie)
					{						
					}
				}
			}
		} 
		return MvxUserConfig.conoDiviCache;
	}
	

	public static java.util.ArrayList listConoDiviSysconfs()
	{
		Map m = getConoDiviSysconfs();
		java.util.ArrayList res = new java.util.ArrayList(m.values());
		return res;
	}

	/**
	 * If it is ask for MVX (or "") then return the default configuration
	 * else get it from ConfigData...
	 * @param sysConf
	 * @return the sysconf data
	 */
	public static ConfigData.SysConfData getSysConfData(String sysConf)
	{
		if (sysConf.equals("MVX") || sysConf.equals(""))
		{
			ConfigData.SysConfData scd = new ConfigData.SysConfData("MVX", "Default Configuration");
			scd.components.add(MvxUserConfig.getSysConfComponent("MVX"));
			return scd;
		}
		return ConfigData.getSysConfData(sysConf);
	}

	public static ConfigData.SysConfComponent getSysConfComponent(String sysConfComponent)
	{
		if (sysConfComponent.equals("MVX"))
		{
			ConfigData.SysConfComponent scc = new ConfigData.SysConfComponent("MVX");
			MvxUserConfig.add(libList,scc.dbSchemas);
			scc.description = "Default Component";
			MvxUserConfig.add(viewPathStd,scc.viewPathElements);
			return scc;
		}
		return ConfigData.getSysConfComponent(sysConfComponent);
	}

	private static void add(String csstring, ArrayList dest)
	{
		if (csstring != null && dest != null)
		{
			StringTokenizer st = new StringTokenizer(csstring, ",");
			while (st.hasMoreTokens())
			{
				dest.add(st.nextToken().trim());
			}
		}
	}
	
	public static java.util.ArrayList listSysConfs()
	{
		return ConfigData.listSysConfs();
	}
	
	private static HashMap userCache = new HashMap();
	private static String  libList;
	private static String  viewPathStd;
	
	static {
	    MvxDirectoryShim mDir = MvxDirectoryProvider.getDirectory();
	    libList = mDir.getDbLibraryList();
	    viewPathStd = mDir.getMexViewPath();
	}
	
	/**
	 * Cached users are looked up again after 30 seconds.
	 * @return the user as returned by ConfigData
	 */
	public static ConfigData.User getUser(String usid)
	{
		ConfigData.User user = null;
		synchronized(userCache)
		{
			user = (ConfigData.User)userCache.get(usid);
			if(user != null && System.currentTimeMillis() - user.creationTimeStamp > 30000L)
			user = null;
		}

		if(user == null)
		{
			user = ConfigData.getUser(usid);
			synchronized(userCache)
			{
				userCache.put(usid,user);
			}
		}

		return user;
	}

	/**
	 * True if there exists a record in the database
	 * telling me that this user/cono/divi combo is 
	 * kosher!
	 * @return true or false
	 */
	public static boolean userHasConoDivi(String uid, int cono, String divi)
	{
		return ConfigData.userHasConoDivi(uid,cono,divi);
	}

	/**
	 * List all users configured and stuff.
	 */
	public static java.util.ArrayList listUsers()
	{
		return ConfigData.listUsers();
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
