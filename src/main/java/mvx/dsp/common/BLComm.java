/*
 * Declares the transport a display layer talks through: subclasses supply raw byte reads, data and
 * control writes, a buffer pool, program and session start and end hooks, session setup and client
 * capability queries.
 */
package mvx.dsp.common;

import mvx.runtime.MvxPool;
import mvx.runtime.MvxSession;

public abstract class BLComm {

   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

   public abstract byte[] read();
   public abstract void write(byte[] bytes);
   public abstract void writeControl(byte[] bytes);
   public abstract void setPool(MvxPool pool);
   public abstract MvxPool getPool();   
   public abstract void startProgram();
   public abstract void endProgram();
   public abstract void startSession();
   public abstract void endSession();
   public abstract void init(MvxSession session);
   public abstract boolean interactiveSubFile();   
   public abstract int getClientVersion();    

   public abstract void readOnce();
}
