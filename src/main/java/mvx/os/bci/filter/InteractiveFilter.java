/*
 * Relays display records between a client and the running program, imitating a server-side
 * interactive session. write fills input fields from script values and appends outgoing records to
 * serverBuffer; read takes incoming records from rpgBuffer, running the session until one arrives
 * or the environment finishes. addReadFormats is called for each panel: it queues the format names
 * that read later consumes in order, moves the panel counter shared through bciEnv, and returns 1
 * for interactive or 3 for batch. Unless prompting, read rewrites the PXFKEY of incoming records
 * so that only the script's key and a few navigation keys take effect.
 */
package mvx.os.bci.filter;

import mvx.dsp.common.GenericDSP;
import mvx.os.bci.BCIEnv;
import mvx.os.bci.BCIException;
import mvx.os.bci.BCIProgram;
import mvx.os.bci.BCISession;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;

//
// This filter imitates a AS/400 MEServer-application
//

public class InteractiveFilter extends MEFilter 
{
   /**
    * Records arriving from the client; read looks only at the first element.
    */
   private MvxVector rpgBuffer; // Bytes from client to server
   private boolean promptMode = false;
   /**
    * Session handed to init, kept so addReadFormats can start the next program with it.
    */
   private MvxSession nextPgmSession = null;

   public InteractiveFilter(MvxVector recordFormats, BCIEnv bciEnv, MvxVector serverBuffer, MvxVector rpgBuffer, BCISession bciSession)
   {
      super(recordFormats, bciEnv, bciSession);
      this.serverBuffer = serverBuffer;   // Bytes from server to client
      this.rpgBuffer = rpgBuffer;         // Bytes from client to server
   }
   
   /**
    * Leaving prompt mode steps the panel counter back by one; entering prompt mode leaves the
    * counter unchanged.
    */
   public void setPromptMode(boolean promptMode)
   {
      if(promptMode == false)
         bciEnv.decrementPanelCounter();
      KQLOG.C(128, "interactive - set prompt mode = " + promptMode +" panelCounter="+bciEnv.getPanelCounter());
      this.promptMode = promptMode;
   }

   public void init(MvxSession mvxSession) throws BCIException
   {
      nextPgmSession = mvxSession;
      // If the current program is not the data holder's program, only nextPgmSession is stored and
      // no program setup happens.
      if(!MvxSession.getCurrentPgmName().equals(bciEnv.getDataHolder().getProgramName())) //If program was started from script it is already finished 
         return;
      newProgram(mvxSession);
      bciEnv.setPanelSequence(bciEnv.getDataHolder().getActiveProgram().getPanelSequence());      
      // PICC receives the first panel of the sequence followed by "I", and FPNM receives "BCI".
      bciEnv.getProgramInstance().LDAZZ.PICC.moveLeftPad(bciEnv.getPanel(0)+"I");
      bciEnv.getProgramInstance().LDAZZ.FPNM.moveLeftPad("BCI");
      
      KQLOG.C(128, "mvx.os.bci.InteractiveFilter.init()-Setting panelSequence='" + new String(bciEnv.getPanelSequence()) + "'");
      // The program list is reset to a single entry after the panel sequence has been installed.
      bciEnv.removeAllPrograms();
      bciEnv.addProgram();
      if (bciEnv.getProgramInstance() != null && bciEnv.getProgramInstance().LDAZZ != null)
         KQLOG.C(128, "LDAZZ.PICC=" + bciEnv.getProgramInstance().LDAZZ.PICC);
   }

 
   public int addReadFormats(MvxString [] formatNames, char panel, String msg, String msgId, int errorLevl) throws BCIException
   {
      KQLOG.C(128, "mvx.os.bci.InteractiveFilter.addReadFormats "+bciEnv.getProgramName());
            
      // While prompting or once interactive-to-end is set, this returns 1 at once without queuing
      // formats or moving the counter.
      if(promptMode || bciEnv.interactiveToEnd())
      {
         KQLOG.C(128, "mvx.os.bci.InteractiveFilter.addReadFormats - prompting");
         return 1;
      }

      KQLOG.C(128, "mvx.os.bci.InteractiveFilter.addReadFormats - panel="+panel);

      // For a program not yet added, the counter is advanced, the next program is started from
      // nextPgmSession, its panel sequence loaded and the program recorded.
      if(!bciEnv.isProgramAdded() && !promptMode)
      {  
         /* Don't increment counter the first time, but if we are called
          * when another program has finishied called from script (for example 2 panels in
          * customermaintenance, and the first that is started from script finishes)
          */
         bciEnv.incrementPanelCounter();
         // An empty message while MNS920 is current raises FND0075 before any new program is
         // started.
         if(MvxSession.getCurrentPgmName().equals("MNS920") && msg.equals("")) //Should catch signon program finished with PXFKEY=3
            throw new BCIException(FNDMessage.FND0075(), 8, 1024, null);
         newProgram(nextPgmSession);
         bciEnv.setPanelSequence(bciEnv.getDataHolder().getActiveProgram().getPanelSequence());      
         bciEnv.addProgram();
      }

      int mode = 1; //set mode for interactive
      // The loop stops at the end of the array or at the first blank name. The BCI mode is read
      // for the current panel counter, which does not change inside the loop: mode 1 sets
      // interactive-to-end and keeps mode 1, 998 keeps mode 1, and any other value makes the
      // result 3 (batch).
      for(int i = 0; i < formatNames.length && !formatNames[i].isBlank(); i++)
      {
         String format = formatNames[i].toStringRTrim(); // format is terminated by 4-x'40'
         if(bciEnv.getDataHolder().getBCIMode(bciEnv.getPanelCounter())==1)
            bciEnv.setInteractiveToEnd();
         else if(bciEnv.getDataHolder().getBCIMode(bciEnv.getPanelCounter())!=998)
            mode = 3;
         KQLOG.C(128, "mvx.os.bc.InteractivFilter.addReadFormats - " + format + " go to "+(mode==3?"BATCH":"INTERACTIVE"));
         readFormats.addElement(format);
      }
      
      if(!promptMode)
      {         
         // The format counter restarts at zero for the formats just queued, and read advances it
         // once per format.
         bciEnv.resetFormatCounter();
         // When the program has ended and the message evaluates to 2, a program with no parent
         // ends the script with mode 3 and the CSYSTR value restored; otherwise the parent becomes
         // the active program and checking continues.
         if(this.programEnd() && evaluateMessage(msg, msgId, errorLevl)==2)
         {
            BCIProgram bciProgram = bciEnv.getDataHolder().getActiveProgram().getParent();
            if(bciProgram==null)
            {
               bciEnv.setMode(3);
               bciEnv.restoreCSYSTR();
               KQLOG.C(128, "mvx.os.bc.InteractivFilter.addReadFormats - script finished (panel="+panel+")\n"+bciEnv.getDataHolder().getStartProgram().toString());
               return mode;
            }
            else
            {
               bciEnv.getDataHolder().setActiveProgram(bciProgram);
               KQLOG.C(128, "mvx.os.bc.InteractivFilter.addReadFormats - panelsequence finished move to preivious program (panel="+panel+")\n"+bciEnv.getDataHolder().getStartProgram().toString());
            }
         }
         
         // A step back is applied before the panel check, so the received panel is compared with
         // the earlier panel.
         if(previuosPanel(panel))
            bciEnv.decrementPanelCounter();
         // A panel other than the one expected at the counter raises FND0076, naming both the
         // received and the expected panel.
         if(!correctPanel(panel))
         {
            String msg2 = FNDMessage.FND0076(panel, bciEnv.getPanel(bciEnv.getPanelCounter()));
            throw new BCIException(msg2, 8, 24, null);
         }
         // Results 0 (error) and 1 (warning) force interactive mode; result 2 keeps the mode
         // chosen in the loop. All three advance the counter, while any other result leaves both
         // counter and mode unchanged.
         switch (evaluateMessage(msg, msgId, errorLevl))
         {
            case 0:
               KQLOG.C(128, "mvx.os.bc.InteractivFilter.addReadFormats - ERROR:"+msg);
               mode = 1; //set mode for interactive if error message
               bciEnv.incrementPanelCounter();
               break;
            case 1:
               KQLOG.C(128, "mvx.os.bc.InteractivFilter.addReadFormats - WARNING:"+msg);
               mode = 1; //set mode for interactive if warning message
               bciEnv.incrementPanelCounter(); 
               break;
            case 2:
               bciEnv.incrementPanelCounter(); 
               break;
         }
      } 
      else
         mode = 1;      
      KQLOG.C(128, "mvx.os.bc.InteractivFilter.addReadFormats - go to "+(mode==3?"BATCH":"INTERACTIVE"));
      return mode;
   }

   /**
    * When rpgBuffer is empty, the session runs repeatedly until a record arrives or bFinished is
    * set; finishing yields null without touching the format queue.
    */
   public byte[] read()
   {
      KQLOG.C(128, "mvx.os.bc.InteractivFilter.read - panelCounter="+bciEnv.getPanelCounter());
      byte [] buffer;
      String readFormat = null;
      if(!rpgBuffer.isEmpty())
      {
         buffer = (byte[])rpgBuffer.firstElement();
         if(!promptMode && !bciEnv.interactiveToEnd()) 
         {
            readFormat = (String)readFormats.elementAt(0);
            if(readFormat != null)
            {
               // Drops the first six characters, so a 10-character format name leaves a
               // 4-character suffix used to look up the record format; a name shorter than six
               // characters throws.
               String readFormatSuffix = readFormat.substring(6); // Skip the 6-character prefix
               onlyAllowScriptPXFKEY(buffer, readFormatSuffix);
               KQLOG.C(128, "mvx.os.bci.InteractiveFilter.read - read format from client: " + readFormat);
            }
         }
      }
      else
      {
         while(!bciEnv.bFinished && rpgBuffer.isEmpty())
         {
            bciSession.run();
         }
         if(bciEnv.bFinished)
         {
            KQLOG.C(128, "INTER.AREAD PANELCOUNTER=" + (bciEnv.getPanelCounter()) + " format:" + readFormat);
            return null;
         }

         buffer = (byte[])rpgBuffer.firstElement();
         if(!promptMode && !bciEnv.interactiveToEnd()) 
         {
            readFormat = (String)readFormats.elementAt(0);
            if(readFormat != null)
            {
               String readFormatSuffix = readFormat.substring(6); // Skip the 6-character prefix
               KQLOG.C(128, KQLOG.toHex(buffer));
               onlyAllowScriptPXFKEY(buffer, readFormatSuffix);
               KQLOG.C(128, "mvx.os.bci.InteractiveFilter.read - read format from client: " + readFormat);
            }
         }
      }
      // Each returned record consumes one queued format and advances the format counter, also in
      // prompt mode where the format was not checked.
      if(!readFormats.isEmpty())
      {
         bciEnv.incrementFormatCounter();
         readFormats.removeElementAt(0);
      }
      return buffer;
   }

   public void write(String formatName, byte[] buffer) throws BCIException
   {
      // ICFCMD formats and prompt mode skip field filling, and the record is sent as given.
      if(!formatName.startsWith("ICFCMD") && !promptMode)
      {
         modifyFormat(formatName, buffer);
      }
      KQLOG.C(128, "mvx.os.bci.InteractiveFilter.write()- format to send:" + formatName);
      serverBuffer.addElement(buffer); // to client
   }

   public void endProgram()
   {
   }

   public void setSFLFormatName(String formatName) {}

   /**
    * Only the first field named PXFKEY is examined; with no such field the record comes back
    * trimmed and unchanged. The script's own key and '4' return the original record untouched. '<'
    * looks at the filter type two panels back: type 1 moves the counter back two and returns the
    * record as is, otherwise the key becomes '5' and the counter moves back one, so counter 5 with
    * type 1 at panel 3 ends at 3. '3' switches to mode 3, and every other key is replaced by '5'.
    */
   public byte[] onlyAllowScriptPXFKEY(byte[] record, String formatSuffix)
   {
      String fieldName = null;
      MvxRecord rec = new MvxRecord(record);    
      rec.setCharMode(GenericDSP.charMode);
      GenericDSP dsp = bciEnv.getDSP();
      int formatIndex = dsp.getRecFormatIndex(formatSuffix);
      int nrOfFields = dsp.getNrOfFieldsInRecFormat(formatIndex);
      for (int i = 0; i < nrOfFields; i++)
      {
         int fieldIndex = dsp.getFieldIndex(formatIndex, i);
         fieldName = dsp.getFieldName(fieldIndex);
         if (!fieldName.equals("PXFKEY"))
            continue;
         char PXFKEY = dsp.getPXFKEY(rec, formatIndex, i);
         // Diagnostic output only; the values logged do not affect the checks below.
         KQLOG.C(128, "******PXFKEY panelCounter="+bciEnv.getDataHolder().getActiveProgram().getPanelCounter()+" panel="+bciEnv.getDataHolder().getActiveProgram().getPanelSequence().length);
         char scriptPXFKEY = bciEnv.getDataHolder().getActiveProgram().getPXFKEY();
         if (PXFKEY == scriptPXFKEY)
         {
            KQLOG.C(128, "mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - PXFKEY as in script.");
            return record;
         }         
         if(PXFKEY == '4')
         {
            KQLOG.C(128, "mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - PXFKEY=PROMPT");
            return record;
         }
         else if(PXFKEY == '<')
         {
            if(bciEnv.getFilterType(bciEnv.getPanelCounter()-2)==1)
            {
               KQLOG.C(128, "mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - Panel "+bciEnv.getPanel(bciEnv.getPanelCounter()-2)+" should run INTERACTIVE");
               KQLOG.C(128, "mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - BACK...");
               bciEnv.decrementPanelCounter();
               bciEnv.decrementPanelCounter();
               return record;
            }
            else
            {
               KQLOG.C(128, "mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - Panel "+bciEnv.getPanel(bciEnv.getPanelCounter()-2)+" should run in BATCH");
               KQLOG.C(128, "mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - REFRESH...");
               dsp.setPXFKEY(rec, '5', formatIndex, i);
               bciEnv.decrementPanelCounter();
            }
         }
         else if(PXFKEY == '3')
         {
            KQLOG.C(128, "mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - FINISH...");
            bciEnv.setMode(3);
            dsp.setPXFKEY(rec, PXFKEY, formatIndex, i);
         }
         else
            dsp.setPXFKEY(rec, '5', formatIndex, i);
         break;
      }
      return rec.trim();
   }

   /**
    * Returns without change when there is no DSP or the active program is not the current one; a
    * null record then raises FND0077. Only fields whose display type is 0 or 2 are filled.
    */
   public void modifyFormat(String formatName, byte[] record) throws BCIException
   {
      KQLOG.C(128, "mvx.os.bci.InteractiveFilter.modifyFormat - " + formatName);
      GenericDSP dsp = bciEnv.getDSP();
      if (dsp == null)
         return;
      MvxRecord rec = null;
      String formatSuffix = formatName.substring(6);
      int formatIndex = dsp.getRecFormatIndex(formatSuffix);
      dsp.getSubFileExt(formatSuffix);
      String programName = bciEnv.getProgramName();
      BCIProgram bciProgram = bciEnv.getDataHolder().getActiveProgram();
      if (bciProgram == null || !bciProgram.getName().equals(programName))
         return;
      else if (record == null)
         throw new BCIException(FNDMessage.FND0077(formatName), 8, 72, null);
      rec = new MvxRecord(record);    
      rec.setCharMode(GenericDSP.charMode);      
      KQLOG.C(128, "mvx.os.bci.InteractiveFilter.modifyFormat - Found '" + formatName + "' with length=" + record.length);
      int fieldIndex;
      int length;
      String fieldName;
      int dataType;
      int nrOfFields = dsp.getNrOfFieldsInRecFormat(formatIndex);
      for (int i = 0; i < nrOfFields; i++)
      {
         if (dsp.getDisplayFieldType(formatIndex, i) == 2 || 
              dsp.getDisplayFieldType(formatIndex, i) == 0)
         {
            dataType = dsp.getJavaDataType(formatIndex, i);

            fieldIndex = dsp.getFieldIndex(formatIndex, i);

            fieldName = dsp.getFieldName(fieldIndex);
	         length = dsp.getLength(fieldIndex);

            String in = bciEnv.getDataHolder().getValue(programName, fieldName);
            
            KQLOG.C(128, "mvx.os.bci.InteractiveFilter.modifyFormat - "+fieldName+"="+in);
         
            // Fields without a script value are skipped, and a field already recorded in
            // initValues is filled at most once while that entry remains.
            if (in == null || initValues.contains(fieldName))
               continue;
            initValues.put(fieldName, fieldName);
      
            // The Java data type selects the setter: 2 parses an int, 3 a long, 4 a double, 1
            // places the text in a string of the field length, 0 takes the first character. Empty
            // text yields zero or a blank, so "42" with type 2 sets 42 and "" sets 0; non-numeric
            // text for types 2 to 4 throws NumberFormatException.
            switch (dataType)
            {
               case 2 :
               {
                  if (in.length() != 0)
                     dsp.set(rec, Integer.parseInt(in), formatIndex, i);
                  else
                     dsp.set(rec, 0, formatIndex, i);
                  break;
               }
               case 3 :
               {
                  if (in.length() != 0)
                     dsp.set(rec, Long.parseLong(in), formatIndex, i);
                  else
                     dsp.set(rec, 0.0, formatIndex, i);
                  break;
               }
               case 4 :
               {
                  if (in.length() != 0)
                     dsp.set(rec, Double.valueOf(in).doubleValue(), formatIndex, i);
                  else
                     dsp.set(rec, 0.0, formatIndex, i);
                  break;
               }
               case 1 :
               {
                  // The string is sized to the field's declared length before the value is moved
                  // in.
                  MvxString str = new MvxString(length);
                  str.moveLeftPad(in);
                  dsp.set(rec, str, formatIndex, i);
                  break;
               }
                  
               case 0 :
               {
                  if (in.length() != 0)
                     dsp.set(rec, in.charAt(0), formatIndex, i);
                  else
                     dsp.set(rec, ' ', formatIndex, i);
                  break;
               }
               default    :
                  break;
            }
         }
      }
   }

   /** 
   *   Clear filter 
   */   
   public void clear()
   {
      super.clear();
   }

   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";
}
