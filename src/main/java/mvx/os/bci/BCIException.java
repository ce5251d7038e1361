package mvx.os.bci;

/**
* Exception thrown on errors in the BCI interface.
*/
public class BCIException extends Exception{
	
	/**
	 * Each value from BCI_ERROR to PGMJUMP_ERROR has bit 0x008 set, e.g. 0x038 & 0x008 == 0x008.
	 */
	public static final int FATAL_ERROR = 0x001;
	
	public static final int SCRIPT_SYNTAX = 0x003;
	public static final int INTERACTIVE_SOCKET = 0x005;

	public static final int BCI_ERROR = 0x008;
	public static final int PANEL_ERROR = 0x018;
	public static final int MULTIPLE_WARNING = 0x028;
	public static final int READ_ERROR = 0x038;
	public static final int WRITE_ERROR = 0x048;
	public static final int PXFKEY_ERROR = 0x058;
	public static final int PGMJUMP_ERROR = 0x068;
	public static final int UNKNOWN_ERROR = 0x400;
	public static final int BUSINESS_ERROR = 0x200;
	/** The error type. */
	private int type = -1;
	
	/** The error message. */
	private String err = null;
	
	  private String msgId = null;
	
	/**
	* Initialize a new exception with an error message.
	* @param e the error message
	* @param category error category
	* @param type error type
	* @param msgId message id, may be null
	*/
	public BCIException( String e, int category, int type, String msgId )
	{
		// category is not stored; only type and msgId are kept.
		super( e );
		this.type = type;
		err = e;
		this.msgId = msgId;
	}

	/**
	* Get the type of the error.
	* @return the error type
	*/
	public int getType()
	{
		return type;
	}
	
	/**
	* Get the error message, followed by the message id if there is one.
	* @return the error, or null if no type is set
	*/
	public String getError( )
	{ 
		// The constructor always sets type, so this returns null only when -1 was passed in.
		if (type == -1)
			return null;
                if(msgId==null){
                   return err;
                }
		// For example, message "Bad" with id "X1" gives "Bad (X1)".
		return err + " (" + msgId + ")";
	}

	/**
	 * Only SCRIPT_SYNTAX and INTERACTIVE_SOCKET produce text, e.g. 0x003 gives "Fatal:Script
	 * syntax error". Every other code, FATAL_ERROR included, gives null.
	 */
	public String getFatalError( int fatalErrCode ) {
		StringBuffer fatalError = new StringBuffer();
        if (fatalErrCode == SCRIPT_SYNTAX) fatalError.append("Script syntax error");
        if (fatalErrCode == INTERACTIVE_SOCKET) fatalError.append("Socket connection to MovexExplorer failed");
        if (fatalError.length() == 0) return null;
        return "Fatal:"+fatalError.toString();
    }

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";
    }
