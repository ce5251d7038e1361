/*
 * Base of the filters that pass formats between the program's display handling, the calling
 * application and the servers. It holds the tables its subclasses share and the panel-sequence
 * checks they use. Subclasses queue format names in readFormats and buffers in formatRecs.
 * newProgram enters the current program in the environment, and correctPanel, previuosPanel,
 * scriptEnd and programEnd compare a panel against bciEnv's panel sequence at its panel counter.
 * getFormat turns a record back into a name-to-value table, and clear empties the shared state.
 */
package mvx.os.bci.filter;

import java.util.Hashtable;

import mvx.dsp.common.GenericDSP;
import mvx.os.bci.BCIEnv;
import mvx.os.bci.BCIException;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;

/**
 * BCIFilter is the topmost base class for all concreate filter implementations
 * classes.<br>
 * BCIFilter and its subclasses defines filters that are used in the interaction between
 * MVX (internally used DSPs), user application and mvx-servers.
 *
 */

public abstract class BCIFilter
{

    // Message levels.
    public static final int ERROR_MSG   = 0;                  
    /**
     * evaluateMessage maps each message to one of these levels.
     */
    public static final int WARNING_MSG = 1;
    public static final int NO_MSG      = 2;
    
    // ----------------------------------------------------------------
    // Static variables
    // ---------------------------------------------------------------- 
    public static final String LF = new String(System.getProperty("line.separator"));
    // ----------------------------------------------------------------
    // Instance variables
    // ----------------------------------------------------------------
    
    /** Support object for storing KQL-formats */
    protected MvxHashtable formatRecs = new MvxHashtable(); 

    /** Support object for storing KQL-formats that MOVEX has printed. */
    protected Hashtable printedFormats = new Hashtable();

    /** Internal result buffer */
    protected StringBuffer returnData = new StringBuffer(); 
    
    /** Used in batchmode */
    protected MvxVector readFormats;
    
    /** Enviromental information for filters such as mode and panel sequence */
    protected BCIEnv bciEnv; 
    
    /** Used in batchmode - if format should be sent, but no read format active */
    protected MvxVector serverBuffer;
    
    /** Used in interactivemode */
    String previousMsgId = "";

    /**
     * Names of fields already written into a record for the current program, stored as both key
     * and value; cleared when a program is entered and by clear.
     */
    protected MvxHashtable initValues = new MvxHashtable();
        
    // ----------------------------------------------------------------    
    public BCIFilter ( MvxVector readFormats, BCIEnv bciEnv )
    {     
        this.readFormats = readFormats;
        this.bciEnv      = bciEnv; 
    } // end of constructor    

    public abstract void init(MvxSession mvxSession) throws BCIException;
    
    // ----------------------------------------------------------------
    public abstract byte[] read() throws BCIException;
    // ----------------------------------------------------------------
    

    // ----------------------------------------------------------------
    public abstract void write( String format, byte[] buffer) throws BCIException;
    // ----------------------------------------------------------------


    // ----------------------------------------------------------------
    public abstract void writeControl( String formatName, byte[] buffer);
    // ----------------------------------------------------------------

    
    // ----------------------------------------------------------------
    public abstract int addReadFormats ( MvxString[] formats, char s, String msg,
                                          String msgId, int errorLevl)    		                                       
    throws BCIException;
    // ----------------------------------------------------------------


	public abstract void setPromptMode(boolean b);

	public abstract void setSFLFormatName(String sflbcin);
    
    public abstract void endProgram();	   
    
    /**
     * Dialog hooks default to true; AutoFilter overrides them to return false.
     */
    public boolean startDialog(String messageId)
    {
    	return true;
    }
    public boolean advancedDialog()
    {
    	return true;
    }
    public boolean endDialog()
    {
    	return true;
    }
    
    /**
     * Get new instance from usercommand...
     */
    protected void newProgram( MvxSession mvxSession ) throws BCIException
    {
	   // An empty error text means a failure reports the generic not-in-script message.
	   newProgram(mvxSession,"",null);
    }

    protected void newProgram( MvxSession mvxSession, String errorMSG,
                               String msgId ) throws BCIException
    {
    	// Stepping into interactive-to-end is tried only when moving to the current program fails,
    	// because || short-circuits.
    	if ( !(bciEnv.moveToProgram(MvxSession.getCurrentPgmName())
       	    || bciEnv.stepIntoInteractiveToEnd()))
       	{
			// A caller-supplied message is reported with code 512; otherwise the program name is
			// reported as missing from the script with code 104.
			if (!errorMSG.equals(""))
    		{
    			throw new BCIException(FNDMessage.FND0078(errorMSG),
                                            8, 512, msgId);
    		}

    		String msg = MvxSession.getCurrentPgmName() + " not specified in script";
			throw new BCIException(FNDMessage.FND0078(msg),
                                            8, 104, msgId);
		}
		KQLOG.C(128,"step into "+MvxSession.getCurrentPgmName());
        // Each program starts with no fields marked as written.
        initValues.clear();
        bciEnv.setMvxSession(mvxSession);
    }

    protected String error = new String();
    public String getError() {
        return error;
    }
    
    /**
     *  The Format is converted to a hashtable.
     */
    public MvxHashtable getFormat(byte[] record)
    {
        GenericDSP dsp = bciEnv.getDSP();
		// The name comes from the record's first eight characters, and its part after the sixth
		// character selects the layout.
		String format = getFormatName(record);		
		String formatSuffix = format.substring(6);
		MvxRecord rec = new MvxRecord(record);
		rec.setCharMode(GenericDSP.charMode);
		int formatIndex = dsp.getRecFormatIndex( formatSuffix );
    	int nrOfFields = dsp.getNrOfFieldsInRecFormat(formatIndex);
    	String fieldValue = "";
		String fieldName = "";

    	MvxHashtable table = new MvxHashtable();

      	for( int i = 0;i < nrOfFields;i++ )
	    {
            int dataType = dsp.getJavaDataType(formatIndex,i);
            int fieldIndex = dsp.getFieldIndex( formatIndex, i );
        	int length = dsp.getLength( fieldIndex );
            fieldName = dsp.getFieldName( fieldIndex );

    		// Only fields marked as return fields are reported, skipping display types 0, 3 and 5
    		// and names whose first OPT is at index 2 or first SEQ at index 3; a name XXOPTN, for
    		// example, is skipped.
    		if (bciEnv.getDataHolder().getActiveProgram().isReturnField(fieldName)
              && dsp.getDisplayFieldType(formatIndex,i) != 5
    		  && dsp.getDisplayFieldType(formatIndex,i) != 0
    		  && dsp.getDisplayFieldType(formatIndex,i) != 3
    		  && fieldName.indexOf("OPT") != 2
    		  && fieldName.indexOf("SEQ") != 3)
    		{
				switch (dataType)
	            	{
			  			case 0     : // char
						    char val = dsp.getChar(rec, formatIndex, i);
	            			fieldValue = String.valueOf(val).trim();
						    break;

			  			case 1   : // String
						    MvxString str = new MvxString(length);
							dsp.getString(rec, str, formatIndex, i);
							fieldValue = str.toStringRTrim();
						    break;

    		  			case 2      : // int
	                   		fieldValue = String.valueOf(dsp.getInt(rec, formatIndex, i));
						    break;

		      		    case 3     : // long
			   			    fieldValue = String.valueOf(bciEnv.getDSP().getLong(rec, formatIndex, i));
		                    break;

		      		    case 4   : // double
			   			    fieldValue = String.valueOf(bciEnv.getDSP().getDouble(rec, formatIndex, i));
		                    break;

				    }
					// Values are trimmed, so an all-blank field reads back as an empty string.
					table.put(fieldName,fieldValue.trim());
    		}
    	}
    	return table;
    }

	protected static String getFormatName(byte[] buffer)
	{
    	// Reads up to eight characters from the start of the buffer and drops trailing blanks.
    	MvxString format = new MvxString(8);
		MvxRecord temp = new MvxRecord(buffer);
		temp.setCharMode(GenericDSP.charMode);
    	temp.reset();
    	temp.getStringAlfa(format);    	
    	return format.toStringRTrim();
	}	
    
    /**
     * Check if it is a control format.
     * @return -1 no control format, 0 ICFCTL, 1 ICFCMD, 2 MEACON, 3 MEAFMT, 4 MEAFOT. 
     * @exclude
     */
 	public int isControlFormat(String formatName)
 	{
	    // Only these exact, case-sensitive names count as control formats.
	    if(formatName.equals("ICFCTL")) return 0;
 	    if(formatName.equals("ICFCMD")) return 1;
 	    if(formatName.equals("MEACON")) return 2;
 	    if(formatName.equals("MEAFMT")) return 3;
 	    if(formatName.equals("MEAFOT")) return 4;
 	    
 	    return -1;
 	}

    /**
     * Evaluate MsgId.
     * @param msg - the message.
     * @param msgId - the message id.
     * @param errorLevl -The error level.
     */
    protected int evaluateMessage( String msg, String msgId, int errorLevl)
    {
   	   	// checks for messages
	    // no messages
	   	if( msg.equals("") ) return NO_MSG;
	   	else
	   	{
		    // error?
		   	if( errorLevl != 10) 
		    {
		      // Only error level 10 counts as a warning; a non-empty message at any other level,
		      // including 0, is an error. msg must not be null.
		      return ERROR_MSG;
		    }
		    else        			
		    {
		      return WARNING_MSG;
		    }
	   	}    	
    } // end of evaluateMessage

    /**
     * Check panel sequence.
     */
    boolean correctPanel(char panel) throws BCIException
    {
    	// Without a panel sequence no panel is correct.
    	if (bciEnv.getPanelSequence() != null)
    	{
    		if (bciEnv.getPanel(bciEnv.getPanelCounter()) == panel)
    		{
                KQLOG.C(128,"correctPanel:yes - panelCounter="+
    				bciEnv.getPanelCounter()+
					"panel in seq="+bciEnv.getPanel(bciEnv.getPanelCounter())+
					"  movex panel="+panel);
    			return true;
    		}
    	}
        KQLOG.C(128,"correctPanel:no - panelCounter="+
    				bciEnv.getPanelCounter()+
					"panel in seq="+bciEnv.getPanel(bciEnv.getPanelCounter())+
					"  movex panel="+panel);
        return false;
    }

    /**
     * Check panel sequence for Action exeptions.
     */
    boolean previuosPanel(char panel) throws BCIException
    {
        // At the first slot there is no previous panel to repeat.
        if (bciEnv.getPanelCounter() == 0) return false;
        if (bciEnv.getPanelSequence() != null)
    	{
    		// A panel matching the current slot is not a repeat even if it also matches the
    		// previous one; with sequence EE at counter 1, panel E returns false.
    		if ( bciEnv.getPanelCounter() <= bciEnv.getPanelSequence().length &&
                            bciEnv.getPanel(bciEnv.getPanelCounter()) == panel)
    		{
                return false;
    		}
    		else if(bciEnv.getPanel(bciEnv.getPanelCounter()-1) == panel &&
    			bciEnv.getPanelCounter() <= bciEnv.getPanelSequence().length)
    		{
                KQLOG.C(128,"previuosPanel: panelCounter="+
    				bciEnv.getPanelCounter()+
					"panel in seq="+bciEnv.getPanel(bciEnv.getPanelCounter())+
					"  movex panel="+panel);

    			// skip the format
    		  return true;
    		}
    		else {
    			KQLOG.C(128,"previuosPanel: panelCounter="+
    				bciEnv.getPanelCounter()+
					"panel in seq="+bciEnv.getPanel(bciEnv.getPanelCounter())+
					"  movex panel="+panel);

    		}

    	}
        return false;
    }

    /**
     * Check if end of panel sequence.
     * @return true if end of panel sequence or else false.
     */
    boolean scriptEnd() throws BCIException
    {

		// True once the counter has reached or passed the sequence length; with sequence EF, a
		// counter of 2 is the end.
		if (bciEnv.getPanelSequence() != null &&
		bciEnv.getPanelCounter() >= bciEnv.getPanelSequence().length)
		{
			return true;
		} 
		else return false;
    }


    /**
     * Check if end of one panel-sequence for the panel.
     */
    boolean programEnd() throws BCIException
    {
        if (bciEnv.getPanelSequence() != null)
        {
        	// Unlike scriptEnd, only an exact match of counter and length counts.
        	if ( bciEnv.getPanelCounter() == bciEnv.getPanelSequence().length)
        	{
        		KQLOG.C(128,"scriptEnd: panelCounter="+
        			bciEnv.getPanelCounter()+
					"panel in seq="+bciEnv.getPanel(bciEnv.getPanelCounter())
				);
			return true;
        	}
		}
    	return false;
    }

    /**
     * Clear object
     */
    public void clear() {
    	// Also resets the environment's bFinished flag, so a cleared filter starts from an
    	// unfinished state.
    	initValues.clear();
		formatRecs.clear();
    	printedFormats.clear();
    	readFormats.removeAllElements();
		bciEnv.bFinished = false;
    }
	
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/15 $";		    
} // end of BCIFilter
