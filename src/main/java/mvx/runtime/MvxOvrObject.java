/*
 * Holds one override entry, with an MDB name, logical file, table, shared flag, call level and
 * optional delay, all read back through getters.
 */
package mvx.runtime;

public class MvxOvrObject
{
  private String mdb  = null;  
  private String table  = null;
  
	private String lf  = null;  
	
	private int level=-1;

	/**
	 * Stays -1 unless the six-argument constructor sets it.
	 */
	private int delay=-1;
  
  private boolean shared;
  
  
  public MvxOvrObject(String mdbName, String lf, String table, boolean share, int callLevel)
  {
    mdb = mdbName;
	this.table=table;
    shared = share;
    level = callLevel;
    
    this.lf=lf;
  }
  
  /**
   * This constructor takes table before lf, the reverse of the five-argument form, and the
   * delegating call reorders them so each value lands in its matching field.
   */
  public MvxOvrObject(String mdb, String table, String lf, boolean share, int callLevel, int delay)
  {
  	this(mdb, lf, table, share, callLevel);
  	
  	this.delay=delay;
  }

  /**
   * Table is the only value that can change after construction.
   */
  public void setTable(String table)
  {
    this.table = table;
  }
  
  public boolean isShared()
  {
    return shared;
  }
  
  public String getMDBName()
  {
    return mdb;
  }
  
  public int getOvrLevel()
  {
    return level;
  }
  
  public String getTable()
  {
    return table;
  }
  
  public String getLF()
  {
  	return lf;
  }
  
  public int getDelay()
  {
  	return delay;
  }
  
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
