package mvx.os.bci.filter;

import mvx.os.bci.BCIEnv;
import mvx.os.bci.BCIException;
import mvx.os.bci.BCISession;
import mvx.runtime.MvxSession;
import mvx.util.MvxString;
import mvx.util.MvxVector;

/**
 * Base for filters that exchange records with the client through session buffers rather than
 * running purely in batch.
 */
public abstract class MEFilter extends BCIFilter
{
   protected BCISession bciSession;

   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

   public MEFilter(MvxVector readFormats, BCIEnv bciEnv, BCISession bciSession)
   {
      super(readFormats, bciEnv);
      this.bciSession = bciSession;
   }

   abstract public void init(MvxSession mvxSession) throws BCIException;

   /**
   * Supply the AS/400 with a new variable set
   * If no record is initialised or an empty record is returned, then
   * the panel is finished and the next panel in the sequence should be read in.
   */
   abstract public byte[] read() throws BCIException;
  
   abstract public void write(String formatName, byte[] buffer) throws BCIException;

   abstract public int addReadFormats(MvxString [] formatNames, char actualPanel, String msg, String msgId, int actualMode) throws BCIException;

   /**
    * This clear is empty and does not call BCIFilter.clear, so subclasses that call super.clear()
    * reach only this.
    */
   public void clear() {}
  
   abstract public void endProgram();

   /**
   * Write command cascading, 
   * @param formatName the record format about to be written to the AS/400
   * @param buffer a byte array containing data to set into the AS/400 variables
   */
   public void writeControl(String formatName, byte[] buffer)
   {
      // Control records are queued exactly as given, with no script values filled in.
      serverBuffer.addElement(buffer);
   }
}
