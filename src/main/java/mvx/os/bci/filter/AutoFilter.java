/*
 * Drives a program through its scripted panels without user input. init steps into the current
 * program and loads its panel sequence. addReadFormats queues the format names the program will
 * read and checks each shown panel against that sequence. write captures the buffers of queued
 * formats, and read takes the oldest queued name and lets loadFormat fill that buffer from the
 * data holder. The queue readFormats and the map formatRecs are shared by these calls, so a format
 * must be written before it is read or loadFormat throws, and the dialog flags set by startDialog
 * and endDialog change how loadFormat answers a panel.
 */
package mvx.os.bci.filter;

import java.util.Enumeration;

import mvx.dsp.common.GenericDSP;
import mvx.os.bci.BCIEnv;
import mvx.os.bci.BCIException;
import mvx.os.bci.BCIProgram;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;

/**
 * AutoFilter is used in combination with mfAuto().
 * Automates the MOVEX batch mode using KQL formats.
 *
 */
    
public class AutoFilter extends BatchFilter {
	/**
	 * Session captured by init and handed to newProgram when addReadFormats steps into the next
	 * program of the script.
	 */
	MvxSession nextPgmSession = null;
	/**
	 * Counts how often a panel was shown again in place of the next one; it is reset only by init,
	 * and addReadFormats throws once it exceeds 3.
	 */
	int multiplePanelCounter = 0;
	/**
	 * Message text of the last addReadFormats call; a non-empty value makes loadFormat force ENTER
	 * instead of the scripted function key.
	 */
	String currentMessage = "";
	/**
	 * Set by startDialog or advancedDialog and cleared by endDialog; while set, loadFormat answers
	 * the panel with a key and WWCNF2 only, using dialogMessageId to look up a scripted answer.
	 */
	private boolean dialog = false;
	private String dialogMessageId = null;		
    
	// ----------------------------------------------------------------
    public AutoFilter( MvxVector readFormats, BCIEnv bciEnv, MvxVector serverBuffer )
    {   		
        // serverBuffer collects the buffers that write and writeControl pass on once the script
        // runs interactive-to-end.
        super( readFormats, bciEnv );
        this.serverBuffer = serverBuffer;
	} // end of AutoFilter
    
    
    // ----------------------------------------------------------------    
    public void init( MvxSession mvxSession ) throws BCIException		
    {
    	// Repeat counts from a previous program must not carry over to this one.
    	multiplePanelCounter = 0;    	    	    	    	
    	nextPgmSession = mvxSession;        	
    	 
    	// Is the current program another one than the data holder's program?
        if (!MvxSession.getCurrentPgmName().equals( bciEnv.getDataHolder().getProgramName() ))
        {
			// Is it within the script?
			// if true then enable new program.
			if (!bciEnv.isProgramAdded() && bciEnv.isProgramInScript( MvxSession.getCurrentPgmName() )
				)
			{      
				// A different program is stepped into only when none has been added yet and the
				// script lists it; otherwise init changes nothing beyond the reset counter and
				// stored session.
				newProgram(mvxSession);
				
				// Set current panel seq. 
				bciEnv.setPanelSequence(bciEnv.getDataHolder().getActiveProgram().getPanelSequence());

            	KQLOG.C(128,"mvx.os.bci.AutoFilter.init()-Setting panelSequence='"
                	+new String(bciEnv.getPanelSequence())+"'");
            	
            	// PICC and FPNM are set only when the sequence starts with panel A or B; a
            	// sequence starting with E, for example, leaves them untouched.
            	if( bciEnv.getPanel(0) == 'A' || bciEnv.getPanel(0) == 'B')
            	{
	            	bciEnv.getProgramInstance().LDAZZ.PICC.moveLeftPad(bciEnv.getPanel(0)+"I");
					bciEnv.getProgramInstance().LDAZZ.FPNM.moveLeftPad("BCI");
            	}
				
 				bciEnv.addProgram();
	        }
        }
        else
        {
			// Same program as the data holder: newProgram throws if it cannot be entered, and PICC
			// and FPNM are set whatever the first panel is.
			newProgram( mvxSession );

			// Set current panel seq.
			bciEnv.setPanelSequence(bciEnv.getDataHolder().getActiveProgram().getPanelSequence());
			bciEnv.getProgramInstance().LDAZZ.PICC.moveLeftPad(bciEnv.getPanel(0)+"I");
			bciEnv.getProgramInstance().LDAZZ.FPNM.moveLeftPad("BCI");

            KQLOG.C(128,"mvx.os.bci.AutoFilter.init()-Setting panelSequence='"
                +new String(bciEnv.getPanelSequence())+"'");
            
			// Programs registered earlier are dropped so this program is the only one added.
			bciEnv.removeAllPrograms();			
			bciEnv.addProgram();
        }
    	// Guards the log line against a missing instance or LDAZZ.
    	if (bciEnv.getProgramInstance() != null && bciEnv.getProgramInstance().LDAZZ != null)
    	{
    	  KQLOG.C(128,"LDAZZ.PICC=" + bciEnv.getProgramInstance().LDAZZ.PICC);	
    	}

    } // end of init
    /**
     * Panel of the previous addReadFormats call; a change of panel lets the end-of-script branch
     * run even when a message is pending.
     */
    private char oldPanel = ' ';
    
    // ----------------------------------------------------------------
    public int addReadFormats( MvxString[] formats,
    						   char panel, String msg,
                               String msgId, int errorLevl)					  
    throws BCIException		
    {
       	KQLOG.C(128,"mvx.os.bci.AutoFilter.addReadFormats "+bciEnv.getProgramName());
       	    
	  // next program?
      if (!bciEnv.isProgramAdded())
      {   
		// First call after a program switch advances the panel counter before the program is
		// entered.
		bciEnv.incrementPanelCounter();

		// For MNS920 without a message, every format up to the first blank one is queued and the
		// counter moves back once per format, so with two formats the net change is -1. The call
		// returns batch mode 3 without the panel checks below.
		if( MvxSession.getCurrentPgmName().equals("MNS920") && msg.equals(""))
		{
    		int i = 0;
    		for(i = 0; i< formats.length && !formats[i].isBlank(); i++)
    		{
      			String format = formats[i].toStringRTrim();
				KQLOG.C(128,"mvx.os.bc.AutoFilter.addReadFormats - "+format);      			
      			readFormats.addElement( format  );
    			bciEnv.decrementPanelCounter();
    		}
    		// i counts the queued formats; zero means the first entry was already blank.
    		if ( i < 1 ){
        		throw new BCIException(FNDMessage.FND0079(), 1024, 1024, null);
    		}
    		
          	bciEnv.addProgram();
          	return (3);
		}	  

		// Enters the current program; if that fails, a non-empty message from this call is
		// reported instead of the generic not-in-script text.
		newProgram(nextPgmSession, msg, msgId);
               		
        // end of script?
        if ( bciEnv.interactiveToEnd() ) return (1);
			
		// Set current panel sequence.
		bciEnv.setPanelSequence(bciEnv.getDataHolder().getActiveProgram().getPanelSequence());	
      	// Marks the program as added so later calls skip this block until the next switch.
      	bciEnv.addProgram();
      } // end of "nextProgram"

      // prepare next batch of formats
      int mode = 3;
      // Mode starts at 3 (batch) and becomes 1 (interactive) when the data holder's BCI mode for
      // the current panel is 998 or 1; mode 1 also switches the script to interactive-to-end.
      // Formats are queued in order until the first blank entry.
      for(int i = 0; i< formats.length && !formats[i].isBlank(); i++)
      {
      	String format = formats[i].toStringRTrim();

		// check for action exeptions
		if ( bciEnv.getDataHolder().getBCIMode(bciEnv.getPanelCounter()) == 998 )
		{
			mode = 1;
		}
		else if ( bciEnv.getDataHolder().getBCIMode(bciEnv.getPanelCounter()) == 1 )
		{
			mode = 1;
			bciEnv.setInteractiveToEnd();
		}
		else if ( bciEnv.getDataHolder().getBCIMode(bciEnv.getPanelCounter()) == 999 )
		{
			// to handle ampersand-enters
		}
			
		KQLOG.C(128,"mvx.os.bc.AutoFilter.addReadFormats - "+format
		+" go to "+(mode==3 ? "BATCH" : "INTERACTIVE"));
      	readFormats.addElement( format  );
      }

      // initialise the format counter ...
      bciEnv.resetFormatCounter();
    
      // end of script?
      if(scriptEnd() && 
	 	(evaluateMessage(msg, msgId, errorLevl) == NO_MSG  || 
	 	 oldPanel != panel))
      {

		// Next  panel sequence (if nested)
		while(scriptEnd())
		{
			KQLOG.C(128,"mvx.os.bc.AutoFilter.addReadFormats - "+
				"panelSequence finished, panelCounter="+bciEnv.getPanelCounter());									
			// Climbs the parent chain while the sequence counts as finished; a program without a
			// parent ends the script, restoring mode 3 and CSYSTR and returning the mode chosen
			// above without the panel checks below.
			BCIProgram parent = bciEnv.getDataHolder().getActiveProgram().getParent();
			if (parent == null)
			{
				// end of script - restore
				// BATCH-mode
				bciEnv.setMode(3);
				bciEnv.restoreCSYSTR();
				return mode;
			}
			else
			{
				bciEnv.getDataHolder().setActiveProgram(parent);
			}
		}
      }
      
    /*-- Next Action exeption ----*/
     if(multiplePanelCounter > 3)
     {
      	// Checked before this call's repeat is counted, so the call after the fourth repeat of a
      	// panel fails.
      	throw new BCIException(FNDMessage.FND0080(panel),
            	      	8, 24, null); 
	 }	      	
  	  
     // A repeat of the panel just passed moves the counter back one slot so correctPanel compares
     // against it. Example: with sequence EF, after E is accepted the counter is 1; E shown again
     // moves it to 0, E matches, and the counter returns to 1.
     if(previuosPanel(panel))
     {
       multiplePanelCounter = multiplePanelCounter + 1;  
	   bciEnv.decrementPanelCounter();   	  
      }
		
      // Only a panel matching the current slot advances the counter; any other panel aborts with
      // FND0081 naming the expected panel.
      if(correctPanel(panel))
      {
      	switch (evaluateMessage(msg, msgId, errorLevl))
      	{
			case ERROR_MSG:
	  			KQLOG.C(128,"mvx.os.bc.InteractivFilter.addReadFormats - "+"WARNING:"+msg+"("+msgId+")");

        	     // The same error id twice in a row means the entry did not resolve it: with a
        	     // MEIP value in the data holder the script goes interactive and moves on,
        	     // otherwise it aborts.
        	     if ( msgId.equals( previousMsgId ) ) 
        	     {
	            		if( bciEnv.getDataHolder().getMEIP() != null ) 
	            		{				  
		  					mode = 1;
	              			bciEnv.incrementPanelCounter();
	             		}
	             	    else throw new BCIException(FNDMessage.FND0078(msg),
        	      						     8, 40, msgId );    
        		
        		}
        	    else bciEnv.incrementPanelCounter();
	  		
	  		break;
        	    		
    	    case WARNING_MSG:
	  			KQLOG.C(128,"mvx.os.bc.InteractivFilter.addReadFormats - "+"WARNING:"+msg+"("+msgId+")");
                // A repeated warning id aborts; a new warning is accepted and the counter
                // advances.
                if ( msgId.equals( previousMsgId  ) ) 
                	throw new BCIException(FNDMessage.FND0078(msg),
                		8, 40, msgId );
                else
                	bciEnv.incrementPanelCounter();
             	
	  			break;
        	    				   
    	    case NO_MSG: // no messages
              bciEnv.incrementPanelCounter();
	  		  break;
      	}
      }
 	  else
 	  {
        	throw new BCIException(FNDMessage.FND0081(panel,bciEnv.getPanel(bciEnv.getPanelCounter())),
        							8, 24, null); 
      }
       
      // Kept for the next call: repeated-message detection, the forced ENTER in loadFormat and the
      // panel-change test above.
      previousMsgId = msgId;
	  currentMessage = msg;
	  oldPanel = panel;
      return (mode);

    } // end of addReadFormats

    
    // ----------------------------------------------------------------
    public byte[] read() throws BCIException
    {
       
       byte[] buffer = null;
       String readFormat = null;

       KQLOG.C(128,"mvx.os.bc.AutoFilter.read - panelCounter=" +bciEnv.getPanelCounter());
       // With an empty queue nothing is loaded and null is returned, but the interactive-to-end
       // step below still runs.
       if( !readFormats.isEmpty()) {
	        bciEnv.incrementFormatCounter();
            // Formats are served first in, first out.
            readFormat = (String)readFormats.elementAt( 0 );
            // The name after its first six characters selects the record format; a name ABCDEFG1,
            // for example, gives G1.
            String readFormatSuffix = readFormat.substring(6);
            buffer = loadFormat( readFormat, readFormatSuffix );

            for( Enumeration e = formatRecs.keys(); e.hasMoreElements(); )
            	KQLOG.C(128,"mvx.os.bci.AutoFilter.read - read format from client: " + e.nextElement());

        	// The captured buffer and the queue entry are dropped after use, so each captured
        	// buffer serves one read.
        	formatRecs.remove( readFormat );  			// remove
        	readFormats.removeElementAt(0);				// remove format to send from the requests-list
       }
 	   bciEnv.stepIntoInteractiveToEnd(); // in case we have ampersand-enter
       
	   return( buffer );
    } // end of read

    
    // ----------------------------------------------------------------
    public void write( String format, byte[] buffer )
    {
    	// Only buffers of formats waiting in the queue are kept for loadFormat.
    	if( readFormats.contains( format ))
		{
			KQLOG.C(128, "mvx.os.bci.AutoFilter.write()- format to send:" + format );
			formatRecs.put( format, buffer );
		}

		// In interactive-to-end mode every written buffer, queued or not, is also passed on
		// through serverBuffer.
		if (bciEnv.interactiveToEnd())
		{
			serverBuffer.addElement( buffer );
		}

		
    } // end of write
    
    
    // ----------------------------------------------------------------
    public void writeControl( String formatName, byte[] buffer )
    {
		// Control formats are only forwarded, never queued or filled.
		if(bciEnv.interactiveToEnd())
		{
			serverBuffer.addElement( buffer );
		}
		
	} // end of writeControl


    // ----------------------------------------------------------------
	public byte[] loadFormat( String formatName, String formatSuffix ) throws BCIException
	{
		KQLOG.C(128,"mvx.os.bci.AutoFilter.LoadFormat - " + formatName);

        // Without a DSP there is no layout to fill, and null is returned.
        GenericDSP dsp = bciEnv.getDSP();
        if ( dsp == null )
            return null;
        	        
		MvxRecord rec = null;

	    int formatIndex = dsp.getRecFormatIndex( formatSuffix );

	    String programName = bciEnv.getProgramName();               
	    byte[] record;
		// The buffer must have been captured by write under this exact name; otherwise FND0077 is
		// raised.
		record = (byte[]) formatRecs.get( formatName );
	    if (record == null)		 
	    { 
        	throw new BCIException(FNDMessage.FND0077(formatName),
				                   8, 56, null);     
	    }
	    else
	    {
			rec = new MvxRecord(record);
			rec.setCharMode(GenericDSP.charMode);

			KQLOG.C(128,"mvx.os.bci.AutoFilter.loadFormat - "+"Found '"+ formatName + "' with length="+record.length );
		}
            
		// go into dialog-mode
		if (dialog )
		{
			// Dialog mode sets only the key and WWCNF2 and returns without filling other fields.
			int fieldIndexInFormat_WWCNF2 = dsp.getIndexForFieldInFormat(formatIndex, "WWCNF2");
			// default-answer is '1'
			setPXFKEY(record,'\u00f1',formatIndex);
			if (fieldIndexInFormat_WWCNF2 >= 0)
			{
				// A scripted value under the dialog message id selects the '<' key; without one
				// WWCNF2 is set to '1' and the default key stays. Formats without WWCNF2 get only
				// the default key.
				String messageId_answer = bciEnv.getDataHolder().getValue(programName,dialogMessageId);
				if (messageId_answer != null)
				{
					setPXFKEY(record,'<',formatIndex);				
				}
				else dsp.set(rec,'1', formatIndex, fieldIndexInFormat_WWCNF2);				

				KQLOG.C(128,"set WWCNF2=" + dsp.getChar(rec,formatIndex, fieldIndexInFormat_WWCNF2));
			}			
			return record;
		}
		// error - leave with F03
		if (bciEnv.getMode() == 2)
		{
     		// Mode 2 (error) and mode 3 (finished) both leave with key 3, make the parent the
     		// active program if there is one, and fill no fields.
     		setPXFKEY(record,'3',formatIndex);
			KQLOG.C(128,"mvx.os.bci.filter.AutoFilter.LoadFormat - Error, F03 send to movex.");
   			BCIProgram parent = bciEnv.getDataHolder().getActiveProgram().getParent();
   			if (parent != null)
   			{
				// Go back to parent program
				bciEnv.getDataHolder().setActiveProgram(parent);						
			}				
			return record;		
		}
		// scipt to end?
		else if (bciEnv.getMode() == 3)
		{
     		setPXFKEY(record,'3',formatIndex);
			KQLOG.C(128,"mvx.os.bci.filter.AutoFilter.LoadFormat - Finish, F03 send to movex.");
   			BCIProgram parent = bciEnv.getDataHolder().getActiveProgram().getParent();
   			if (parent != null)
   			{
				// Go back to parent program
				bciEnv.getDataHolder().setActiveProgram(parent);						
			}
			return record;		
		}
			
		// Otherwise the function key scripted for the active program is sent.
		char fkey = bciEnv.getDataHolder().getActiveProgram().getPXFKEY();
				
		if (currentMessage != null && !currentMessage.equals(""))
		{
			fkey = '\u00f1'; // Force ENTER
		}
      			
		// A scripted key 3 on a program without a parent ends the script, so later calls see mode
		// 3 and take the exit path above.
		if (fkey == '3')
		{
   			BCIProgram parent = bciEnv.getDataHolder().getActiveProgram().getParent();
   			if (parent == null)
   			{
				// no parent program - end of script
     			bciEnv.setMode(3);				
			}				
		}
		setPXFKEY(record,fkey,formatIndex);

      	// Fields of display type 0 or 2 are filled, and in formats whose name starts with A or B
      	// every field is.
      	int nrOfFields = dsp.getNrOfFieldsInRecFormat(formatIndex);      	             	
      	for( int i = 0;i < nrOfFields;i++ )
	    {  
	        // is it data or literal-field?	        
	        if( dsp.getDisplayFieldType(formatIndex,i) == 2 ||
	            dsp.getDisplayFieldType(formatIndex,i) == 0 ||
	            (dsp.getFormatName(formatIndex).charAt(0) == 'A'
	            || dsp.getFormatName(formatIndex).charAt(0) == 'B'))
	        {    
	        	int dataType = dsp.getJavaDataType(formatIndex,i);
	        	
	            int fieldIndex = dsp.getFieldIndex( formatIndex, i );		            

	            String fieldName = dsp.getFieldName( fieldIndex );              
				int length = dsp.getLength( fieldIndex );                 			
				// A field with no value in the data holder keeps what the buffer already holds.
				String in = bciEnv.getDataHolder().getValue(programName,fieldName);
 
	            
		        KQLOG.C(128,"mvx.os.bci.AutoFilter.loadFormat - "+fieldName + "=" + in);
					
	            // is it in the action request-list?
	            // send fields only once!
	            if(in != null && 
	            	!initValues.contains(fieldName))
	            {	
	            	// Old value set. !!
	            	initValues.put(fieldName, fieldName);

	            	 // Each field is written at most once per program, since initValues is cleared
	            	 // only by newProgram and clear; a later read of the same format leaves that
	            	 // field's buffer content as it is.
	            	 switch (dataType) 			
					 {
						  case 0     : // char 
						  						// Char fields take the first character of the value,
						  						// or a blank for an empty value.
						  						if (in.length() != 0)
	                       							dsp.set( rec,  in.charAt(0),
											            		  formatIndex, i );
	                       						else 	   
	                       							dsp.set( rec,  ' ',
											            		  formatIndex, i );
											            		  
	                       
						  						break;
						  												  
						  case 1   : // String
						  							// Strings are left-justified and padded to the field
						  							// length.
						  							MvxString tmp = new MvxString(length);
						  							tmp.moveLeftPad(in);
						  							
						  					        dsp.set( rec, tmp,
						  							formatIndex, i );
						  					        
						  							break;
						  								              
						  // Numeric values are trimmed first and an empty value writes zero; text
						  // that does not parse makes Integer.parseInt, Long.parseLong or
						  // Double.valueOf throw NumberFormatException.
						  case 2      : // int												  
						  						    in = in.trim();	
						  						   	if (in.length() != 0)
						  						   	{
				                   						dsp.set( rec,
							                    		  	     Integer.parseInt(in),
										            			 formatIndex, i );
						  							} 				
						  							 	 						                   							
	                   							else  	                   								
	                   								dsp.set( rec,0, formatIndex, i );

						  								
		                   					break;

						  case 3     : // long
						  								    in = in.trim();
						  								    
						  						   	
						  						   	if (in.length() != 0)	                   								
			                   							dsp.set( rec, Long.parseLong(in),
										            			 formatIndex, i );
										    else 										            			 		     										            			 
						  								dsp.set( rec, 0d,formatIndex, i );
						  								
						  								
						  					break;
						  case 4    :   // double
						  								in = in.trim();						  								
						  								
						  								if (in.length() != 0)
						  								{						  									
						  								   dsp.set( rec, Double.valueOf(in).
						  								   	                    doubleValue(),
						  								   	                    formatIndex, i );
							                   		
						  								}
							                   	else  	  
							                   		dsp.set( rec,0d,formatIndex, i );
											  									            			 
							                 break;
					 }
	            }
	        }
	    }

		// For programs marked to return their format, the filled record is also converted by
		// getFormat and stored as the program's data.
		if (bciEnv.getDataHolder().getActiveProgram().isReturnFormat())
			bciEnv.getDataHolder().getActiveProgram().setData(getFormat(record));

	    return( record );
	}
	
	/**
	 * Stores the message id whose scripted answer loadFormat looks up; returns false, unlike the
	 * base default of true.
	 */
	public boolean startDialog(String messageId)
	{
		dialogMessageId =messageId;
		dialog = true;
		return false;
	}

	/**
	 * Enables dialog mode and keeps whatever message id is already stored.
	 */
	public boolean advancedDialog()
	{
		dialog = true;
		return false;
	}
	
	/**
	 * Leaves dialog mode, so loadFormat fills fields again.
	 */
	public boolean endDialog()
	{
		dialogMessageId = null;
		dialog = false;
		return false;
	}

	// ----------------------------------------------------------------
    public void clear()
    {
       // Clears the repeated-message memory before the shared tables are emptied.
       previousMsgId = "";
       super.clear();
    } // end of clear    
	
 	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/26 $";	
    
} // end of AutoFilter
