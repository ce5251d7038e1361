package mvx.os.bci;

import mvx.dsp.common.BLComm;
import mvx.dsp.common.GenericDSP;
import mvx.os.bci.filter.AutoFilter;
import mvx.os.bci.filter.BCIFilter;
import mvx.os.bci.filter.InteractiveFilter;
import mvx.os.bci.filter.MEFilter;
import mvx.runtime.MvxPool;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;

/**
 * BLComm buffer that passes the records of a BCI run through the active BCIFilter.
 */
public class BCIBuffer extends BLComm 
{
	/**
	* The type of active filter.
	* @see mvx.os.bci.BCIBuffer#setFilter
	* @see mvx.os.bci.BCIBuffer#getFilterType
	*/
	private int filterType = -1;

	/** The active filter type is interactive. */
	public static final int INTERACTIVE_FILTER = 1;

	/** The active filter type is automatic. */
	public static final int AUTO_FILTER = 3;	

	/**
	* The pool set through setPool.
	*/
	private MvxPool pool = null;

	// the buffer is used to transfer the records to the server
	private MvxVector serverBuffer = new MvxVector( 5 ,5);

	
	/**
	 * Buffers passed to serverWrite collect here. The interactive filter holds the same vector, so
	 * clear empties it in place rather than replacing it.
	 */
	private MvxVector rpgBuffer = new MvxVector(5,5);
	
	/**
	 * Both filters hold this same vector, so it is only ever emptied, never reassigned; a new
	 * instance would leave the filters on the old one.
	 */
	private MvxVector readFormats = new MvxVector(5,5);

	/**
	* The session related to the buffer 
	*/
	private BCISession bciSession;
	
	/**
	 * Stays null until setFilter picks an interactive or automatic filter. init, write, read and
	 * the dialog methods dereference it without a check.
	 */
	public BCIFilter bciFilter;

	private AutoFilter autoFilter;
	private InteractiveFilter interactiveFilter;
	

	/**
	 * Shared with both filters through their constructors, so its state is reset with its own
	 * clear rather than by creating a new one.
	 */
	private BCIEnv bciEnv = new BCIEnv();
	
	
	/**
	* Creates a BCIBuffer and its automatic and interactive filters.
	* @param bciSession the session related to the buffer
	*/ 
	public BCIBuffer(BCISession bciSession)
	{
		this.bciSession = bciSession;
		autoFilter = new AutoFilter(readFormats, bciEnv, serverBuffer);
		interactiveFilter = new InteractiveFilter(readFormats, bciEnv, serverBuffer, rpgBuffer, bciSession);
		
	}
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";
	/**
	* return the current protocol version of the BLC protocol
	*/
	public int getClientVersion() { return 0; }

	
	/**
	* Initialize the BCIFilter object.<br>
	* The method simply calls the init method of the BCIFilter object.
	* @param session The MvxSession containing the program arguments
	* @see mvx.os.bci.filter.BCIFilter#init
	*/
	public void init( MvxSession session)
	{
		try{
			bciFilter.init(session);
		}catch(BCIException bciex){
			setError(bciex);
		}
	}

	public void setDataHolder(BCIDataHolder dh){
		bciEnv.setDataHolder(dh);
	}

	public void addReadFormat(MvxString[] formats, char panel,  String msg, String msgId, int errorLevel){
		try{

			// The current filter's answer becomes the new filter mode, so adding read formats can
			// switch between the interactive and automatic filter.
			setFilter(bciFilter.addReadFormats(formats, panel, msg, msgId, errorLevel));
		}catch(BCIException bciex){
			KQLOG.E("BCI:error="+bciex);
			setError(bciex);
		}
		
	}
	
	/**
	* Set the BCIFilter to use.<br>
	* Interactive and automatic filters are supported; other modes keep the current filter. <br> 
	* The filter strategy pattern is used. The BCIBuffer contains the filter that is used during BCI.<br>
	* All the filters are in mvx.os.bci.filter<br>
	* @param mode the Filter mode
	* @see INTERACTIVE_FILTER
	* @see AUTO_FILTER
	*/
	public void setFilter( int mode)   
	{  
		switch(mode)
		{
		case INTERACTIVE_FILTER:
			bciFilter = interactiveFilter;
			break;
		case AUTO_FILTER:
			bciFilter = autoFilter;
			break;
		}	
		// The mode is recorded even when it matches no case. getFilterType can then report a mode
		// while bciFilter keeps the previous filter.
		this.filterType = mode;
	}

	public String getFocusField(String focusDefault)
	{
		return focusDefault;
	}
	
	/**
	* Get the type of the filter in use.<br>
	* This field is set using the setFilter method.<br>
	* @return the filter type, -1 if none is set
	* @see setFilter
	*/
	public int getFilterType()   {  return this.filterType; }

	public BCIFilter getFilter(){
		return bciFilter;
	}	


	public void setMode(int mode){
		bciEnv.setMode(mode);
	}	
	public int getMode(){
		return bciEnv.getMode();
	}
	
	/**
	 * The format name is the first 8 characters of the record, read in the DSP character mode and
	 * right-trimmed.
	 */
	private String getFormatName( byte[] buffer )
	{			
		MvxString format = new MvxString(8);
		MvxRecord temp=new MvxRecord( buffer );
		temp.setCharMode( GenericDSP.charMode );
		temp.reset();
		temp.getStringAlfa(format); 
		return format.toStringRTrim();
	}


	public void write( byte[] buffer )    
	{ 
		// A null buffer only sets ERROR mode. No error object is stored and nothing reaches the
		// filter.
		if(buffer==null){
			bciEnv.setMode(BCIEnv.ERROR);
		}else{	
			try
			{
				bciFilter.write(getFormatName(buffer), buffer);
			}catch(BCIException bciex){
				setError(bciex);
			} 
		}
	
	}

	public void writeControl(byte[] buffer){
		String formatName = getFormatName(buffer);
		bciFilter.writeControl(formatName, buffer);
	}
	/**
	* Read the next buffer from the active filter.<br>
	* @return the buffer, or null if the filter reported an error
	* @see mvx.os.bci.filter.BCIFilter#read
	*/
	public byte[] read( )
	{ 
		try{
			return bciFilter.read();
		}catch(BCIException bciex){
			setError(bciex);
		}
		// Null is returned only after setError, so callers can tell the error case from the ERROR
		// mode.
		return null;
	}



	/**
	 * The error is stored before the mode changes, so anyone who sees ERROR mode can already fetch
	 * the message.
	 */
	public void setError( BCIException error )
	{
		bciEnv.setError(error);
		bciEnv.setMode(BCIEnv.ERROR);
	}



	public void serverWrite( byte[] buffer )    {  rpgBuffer.addElement(buffer); }
	
	public void serverFlush(){

	}

	/**
	 * Returns null rather than an empty vector when nothing is pending. The clone is taken before
	 * the shared buffer is emptied.
	 */
	public MvxVector serverRead(){
		if ( serverBuffer.isEmpty() )
		{
			return null;
		}
		MvxVector returnValue=(MvxVector)serverBuffer.clone();
		serverBuffer.removeAllElements();
		return returnValue;
	}




	/**
	* Start interactive dialog.
	* @see mvx.os.bci.filter.BCIFilter#startDialog
	*/
	public boolean startDialog(String messageId)  
	{
			
		return bciFilter.startDialog(messageId);  
	}

	/**
	* Start automatic dialog.
	* @see mvx.os.bci.filter.BCIFilter#advancedDialog
	*/
	public boolean advancedDialog()
	{
		return bciFilter.advancedDialog();
	}

	/**
	* End interactive dialog.
	* @see mvx.os.bci.filter.BCIFilter#endDialog
	*/
	public boolean endDialog()
	{
		return bciFilter.endDialog();
	}


	/**
	* Start a new session.<br>
	*/
	public void startSession()
	{
		
	}

	/**
	* End the current session. <br>
	*/
	public void endSession()
	{
		bciSession.endSession();
	}

	public void startProgram(){
		bciSession.startProgram();
	}
	void stop()
	{
		bciEnv.bFinished = true;
	}
	
	/**
	* End the current program. <br>
	*/
	public void endProgram()
	{
		bciSession.endProgram();
		// The session ends the program before the filter is told.
		bciFilter.endProgram();
	}
	
	public void readOnce(){}

	public BCIProgram getReturnData(){
		return bciEnv.getDataHolder().getStartProgram();
	}

	public String getErrorMessage(){
		return bciEnv.getError();
	}
	
	public void setPool(MvxPool pool){
		this.pool = pool;
	}

	public MvxPool getPool()
	{
		return( pool );
	}
	
	public void setPromptMode(boolean advanced){
		bciFilter.setPromptMode(advanced);
	}

	public boolean interactiveSubFile(){
		// True for an MEFilter. It is also true once the environment has switched to
		// interactive-to-end, whatever the active filter.
		if(bciFilter instanceof MEFilter||bciEnv.interavtiveToEnd){
			return true;
		}
		return false;
	}

	
	/**
	 * bciFilter is not reset, so the last filter stays in use until setFilter runs again. The data
	 * holder must be set again because the environment drops it.
	 */
	public void clear(){
		bciEnv.clear();
		
		autoFilter.clear();
		interactiveFilter.clear();		
		filterType=-1;
		pool=null;
		// BCIEnv.clear leaves bFinished untouched, so it is reset here.
		bciEnv.bFinished = false;
		serverBuffer.removeAllElements();
		rpgBuffer.removeAllElements();
		readFormats.removeAllElements();
	}
	
	public void setSFLFormatName(String SFLFormatName){
		bciFilter.setSFLFormatName(SFLFormatName);
	}

	public boolean isInteractiveToEnd(){
		return bciEnv.interactiveToEnd();
	}
	
	
}
