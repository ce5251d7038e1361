/*
 * Integer codes for the wm package. They group into request command numbers 71–102, NEXT and END
 * markers for multi-part replies, reply status codes, and a separate set of state values.
 */
package mvx.os.wm;

public class MvxConst
{
	/**
	 * Command codes run contiguously from 71 to 99, with 100–102 as a second block; each value
	 * must stay distinct within the command set.
	 */
	public static final int RELOADFAT = 71;
    public static final int DYNATRACECMD = 72;
	public static final int ADDWARNING = 73;
	public static final int SETSTATUS = 74;
	public static final int LISTWARNINGS = 75;
	public static final int SET_CACHE_VALUES = 76;
	public static final int GET_CACHE_VALUES = 77;
	public static final int FINDSUBSLIST = 78;
	public static final int REMEMBER = 79;
	public static final int RETRY = 80;
	public static final int REMOVE = 81;
	public static final int FINDJOBLIST = 82;
	public static final int GETSTATUS = 83;
	public static final int RESUME = 84;
	public static final int SUSPEND = 85;
	public static final int REMOVEDEF = 86;
	public static final int FINDJOB = 87;
	public static final int SETPARAM = 88;
	public static final int KILLTHREAD = 89;
	public static final int LISTTHREADS = 90;
	public static final int CACHE_CHANGED = 91;
	public static final int GETINFO = 92;
	public static final int GETJOBNR = 93;
	public static final int NOTIFY = 94;
	public static final int LISTPARAM = 95;
	public static final int LISTINFO = 96;
	public static final int PING = 97;
	public static final int DISCONNECT = 98;
	public static final int SHUTDOWN = 99;

	public static final int EXECUTEUPDATE = 100;
	public static final int EXECUTEQUERY = 101;
	public static final int PERSISTENTCOUNTER_CMD = 102;
		
    // protocol 
    public static final int NEXT  = 1;
    /**
     * The same values 1 and 2 appear as the record and end markers that MvxDebugger writes in its
     * list replies.
     */
    public static final int END   = 2;
    
    // Status codes 
    public static final int OK = 0;
    public static final int ERROR = 1;
    public static final int ERROR_USER_NOT_EXIST = 2;
    public static final int ERROR_SYSTEM_OVERLOADED = 3;
    public static final int ERROR_SYSTEM_MAINTENANCE = 4;
    
    /**
     * UP to SUSPENDED reuse 0–3, overlapping the status codes above, so a value has meaning only
     * in the context it was sent for.
     */
    public static final int UP = 0;
    public static final int DOWN = 1;
    public static final int EXPIRED = 2;
    public static final int SUSPENDED = 3;
    
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/15 $"; 
}
