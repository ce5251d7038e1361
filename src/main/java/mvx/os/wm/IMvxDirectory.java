package mvx.os.wm;

import java.util.Map;

import mvx.util.MvxHashtable;

/** Directory service for master and slave VMs
 */
public interface IMvxDirectory {
	/**
	 * Socket type codes. 0 means the type is undefined, 1 is internal, and 2 to 5 are the external
	 * kinds.
	 */
	public static final int SOCKET_TYPE_UNDEFINED=0;
	public static final int SOCKET_TYPE_INTERNAL=1;
	public static final int SOCKET_TYPE_EXTERNAL_API=2;
	public static final int SOCKET_TYPE_EXTERNAL_BCI=3;
	public static final int SOCKET_TYPE_EXTERNAL_ME=4;
	public static final int SOCKET_TYPE_EXTERNAL_SVIEW=5;
	
	
	/** Parse a parameter list of values delimited by commas. */
	public String[] getParameterList(String recF3,String[] key,String[] value);
	/**
	 * Same as the method above but without recF3, matching the other two-form overloads in this
	 * interface.
	 */
	public String[] getParameterList(String[] key,String[] value);
	
	/** Obtain application string value from top level directory */
	public String getParameterString(String recF3,String[] key,String value);
	
	/** Obtain application string from top level directory */
	public String getParameterString(String[] key,String value);
	
	/** Obtain application integer value from top level directory */
	public int getParameterInt(String recF3,String[] key,int value);
	
	/** Obtain system integer value */
	public int getParameterInt(String[] key,int value);
	
	/** Return all parameters in a hash table */
	public MvxHashtable getParameters();
	
	/** Return all parameters in a map */
	public Map getTypedParameters();

	/** Parse a parameter list of values delimited by commas, but doesn't
	 * make any noise in the log */
	public String[] getParameterListSilent(String recF3,String[] key,String[] value);
	
	/** Parse a parameter list of values delimited by commas, but doesn't make any noise in the log */
	public String[] getParameterListSilent(String[] key,String[] value);
	
	/** Obtain system string value, but doesn't make any noise in the log */
	public String getParameterStringSilent(String recF3,String[] key,String value);
	
	/** Obtain system string, but doesn't make any noise in the log */
	public String getParameterStringSilent(String[] key,String value);
	
	/** Obtain system integer value, but doesn't make any noise in the log */
	public int getParameterIntSilent(String recF3,String[] key,int value);
	
	/** Obtain system integer value, but doesn't make any noise in the log */
	public int getParameterIntSilent(String[] key,int value);
	
	/** Erase cached parameters */
	public void clearCache();
	
	/** Set info parameter */
	public void setInfoParameter(String parameter, String value);
	/**
	 * An interface field, so every implementing class inherits this constant.
	 */
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";
	
}
