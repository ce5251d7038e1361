package mvx.os.bci.filter;

import mvx.dsp.common.GenericDSP;
import mvx.os.bci.BCIEnv;
import mvx.os.bci.BCIException;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;

/**
 * Filter class for running in batch-mode.
 * <p>
 * When using the term "record format" below it signifies a combination of
 * subfile name and subfile extension, separated by a colon. For example:
 * MNS8500S:01 or MCUSTOMERS.
 */
public abstract class BatchFilter extends BCIFilter
{
   /** Whether the subfile extension should be prepositioned using the current start record.
     * Cleared by clear().
     */
   protected boolean subFilePositioning = true;
   char[] panelSequence = null;

   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

   /**
   * Create batch-filter
   * @param readFormats the vector containing record formats
   * @param bciEnv any relevant info about the program that is being run in 
   *        batch can be found in this instance
   */
   public BatchFilter(MvxVector readFormats, BCIEnv bciEnv) 
   {
      super(readFormats, bciEnv);
   }

   /**
   * Initialize either for first time, or after panelchange
   * of the supplied panelSequence
   * @param mvxSession the session of the new program
   */
   abstract public void init(MvxSession mvxSession) throws BCIException;

   /**
   * Supply the AS/400 with a new record
   * If no record is initialised or an empty record is returned, then
   * the panel is finished and the next panel in the sequence should be read in.
   */
   abstract public byte[] read() throws BCIException;

   /**
   * @param formatName the record format about to be written to the AS/400
   * @param buffer a byte array containing data to set into the AS/400 variables
   */
   abstract public void write(String formatName, byte[] buffer) ;

   /**
   * Write command cascading, 
   * @param formatName the record format about to be written to the AS/400
   * @param buffer a byte array containing data to set into the AS/400 variables
   */
   abstract public void writeControl(String formatName, byte[] buffer);

   /**
    * The int returned is a mode. InteractiveFilter returns 1 to stay interactive and 3 to go to
    * batch.
    */
   abstract public int addReadFormats(MvxString [] formatNames, char actualPanel, String msg, String msgId, int actualMode) throws BCIException;

   /**
   *   Set promptMode.
   *   When true the application runs in prompt-mode
   */
   public void setPromptMode(boolean promptMode) {}
  
   public void setSFLFormatName(String formatName) {}

   /**
   * Set the PXFKEY value into the record
   * @param record record to set PXFKEY into
   * @param pxfKey the value to set into PXFKEY
   * @param formatIndex index of the record format
   */
   public byte[] setPXFKEY(byte[] record, char pxfKey, int formatIndex)
   {
      // Finds the field named PXFKEY in the given record format and sets the key there. Only the
      // first match is set. If the format has no such field, the record comes back unchanged apart
      // from the trim.
      GenericDSP dsp = bciEnv.getDSP();
      String fieldName = null;
      MvxRecord rec = new MvxRecord(record);
      rec.setCharMode(GenericDSP.charMode);
      int nrOfFields = dsp.getNrOfFieldsInRecFormat(formatIndex);
      for(int i = 0; i < nrOfFields; i++)
      {
         int fieldIndex = dsp.getFieldIndex(formatIndex, i);
         fieldName = dsp.getFieldName(fieldIndex);
         if(fieldName.equals("PXFKEY"))
         {
            KQLOG.C(128, "set PXFKEY='" + pxfKey + "'");
            dsp.setPXFKEY(rec, pxfKey, formatIndex, i);
            break;
         }         
      }
      // The trimmed record is returned, so its length can differ from the array passed in.
      return rec.trim();
   }

   public void endProgram() {}

   /** Clear filter */
   public void clear()
   {
      // Positioning starts out on, and stays off after a clear until a subclass turns it on again.
      subFilePositioning = false;
      super.clear();
   }
}
