/*
 * Holds, for each client address, the display and database script ports and the display script
 * address. The display values work as a one-shot handoff: setting them clears count, the getters
 * return them only while count is 0, and resetDSPScript sets count to 1 so later lookups return 0
 * or null until they are set again.
 */
package mvx.tst.common;

import java.util.Hashtable;

import mvx.util.KQLOG;

/**
 * Keeps the display and database script ports and addresses per
 * client address.
 */
public class ScriptSession
{
  public static final int TEST_LOGIN  = 1;
  public static final int TEST_BSTAMP = 2;
  public static final int TEST_TSTAMP = 3;

  /**
   * Maps each client address string to its ScriptEntry. Entries are created on the first set call
   * and never removed.
   */
  private static Hashtable scriptPool = new Hashtable();

  private static class ScriptEntry
  {
    int dbScriptPort = 0;
    String dbScriptAddr = "127.0.0.1";
    String dbScriptName = "";
    int dspScriptPort = 0;
    String dspScriptAddr = "127.0.0.1";
    String dspScriptName = "";
    /**
     * 0 means the display settings are still available; resetDSPScript sets it to 1 to hide them.
     */
    int count = 0;
  }

  public static int getDBScriptPort(String addr)
  {
    ScriptEntry se = (ScriptEntry)scriptPool.get(addr);
    if (se == null) return 0;
    return se.dbScriptPort;
  }

  public static void setDBScriptPort(String addr, int port)
  {
    ScriptEntry se = (ScriptEntry)scriptPool.get(addr);
    if (se == null)
    {
      se = new ScriptEntry();
      scriptPool.put(addr, se);
    }
    se.dbScriptPort = port;
    // Bit 2 of KQLOG.comF turns on the trace lines in this class.
    if ((KQLOG.comF & 2) != 0)
    {
      KQLOG.C(2,"SetDB:"+addr+":scripted:"+port);
    }

  }

  public static int getDSPScriptPort(String addr)
  {
    ScriptEntry se = (ScriptEntry)scriptPool.get(addr);
    if (se == null) 
    {
      if ((KQLOG.comF & 2) != 0)
      {
	KQLOG.C(2,"GetDsp:"+addr+":not there");
      }
      return 0;
    }
    if ((KQLOG.comF & 2) != 0)
    {
      KQLOG.C(2,"GetDsp:"+addr+":scripted"+se.dspScriptPort);
    }
    // An entry that has been reset reports 0, the same as an unknown address, so callers cannot
    // tell the two cases apart.
    if (se.count == 0)
    {
      return se.dspScriptPort;
    }
    return 0;
  }

  public static String getDSPScriptAddr(String addr)
  {
    ScriptEntry se = (ScriptEntry)scriptPool.get(addr);
    if (se == null) 
    {
      if ((KQLOG.comF & 2) != 0)
      {
	KQLOG.C(2,"GetDsp:"+addr+":not there");
      }
      return null;
    }
    if ((KQLOG.comF & 2) != 0)
    {
      KQLOG.C(2,"GetDsp:"+addr+":scripted"+se.dspScriptAddr);
    }
    if (se.count == 0)
    {
      return se.dspScriptAddr;
    }
    return null;
  }

  /**
   * An unknown address is only logged, and no entry is created for it.
   */
  public static void resetDSPScript(String addr)
  {
    ScriptEntry se = (ScriptEntry)scriptPool.get(addr);
    if (se == null) 
    {
      if ((KQLOG.comF & 2) != 0)
      {
	KQLOG.C(2,"GetDsp:"+addr+":not there");
      }
      return;
    }
    se.count = 1;
  }
  
  public static void setDSPScriptPort(String addr, int port)
  {
    ScriptEntry se = (ScriptEntry)scriptPool.get(addr);
    if (se == null)
    {
      se = new ScriptEntry();
      scriptPool.put(addr, se);
    }
    se.dspScriptPort = port;
    // Setting a new port makes the display settings visible again after a reset.
    se.count = 0;
    if ((KQLOG.comF & 2) != 0)
    {
      KQLOG.C(2,"SetDsp:"+addr+":scripted:"+se.dspScriptPort);
    }
    
  }

  public static void setDSPScriptAddr(String addr, String scriptAddr)
  {
    ScriptEntry se = (ScriptEntry)scriptPool.get(addr);
    if (se == null)
    {
      se = new ScriptEntry();
      scriptPool.put(addr, se);
    }
    se.dspScriptAddr = scriptAddr;
    // As with the port, a new address also clears the reset.
    se.count = 0;
    if ((KQLOG.comF & 2) != 0)
    {
      KQLOG.C(2,"SetDsp:"+addr+":scripted:"+se.dspScriptPort);
    }

  }

  public static final String version =
  "$Revision: /main/DEV_12/SP_12.4.6/3 $";

  public static void start()
  {
  }

  public static void stop()
  {
  }
}
