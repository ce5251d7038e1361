/*
 * Contract for a display handler driven by an interactive program: init binds a pool, a client
 * technology name, an Interactive and a GenericDSP, and initComm attaches a BLComm for byte-level
 * send and receive. Its methods cover writing records, handling named subfiles (clear, read, add,
 * update, prompt), panel headings, dialog, prompt and modal phases, control-format records keyed
 * by an infds number, and field focus.
 */
package mvx.dsp.common;

import mvx.app.common.Interactive;
import mvx.runtime.MvxPool;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public interface IDSP {

   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

   public void init(MvxPool pool, String clientTechnology, Interactive interactive, GenericDSP dsp);
   public void write(String recordName, String mepName);
   public void prep();
   public void updateSFL(String subfile);   
   public void prepareCall(String program);
   public void clearSFL(String subfile);   
   public void clearSFL(String subfile, int numRow);
   public boolean readSFL(String subfile);
   public void readAllSFL(String subfile);
   public boolean addSFL(String subfile);
   public boolean promptSFL(String subfile);
   public void promptDataSFL(String subfile);
   public void showProgress(String text);
   public void preparePanelHeading(String xGr, String yGr, int questionMode, String panel, String text);
   public void putHeading();
   public void putMEACON();
   public void putMEAFOT();
   public void startDialog();
   public void advancedDialog();
   public void endDialog();
   public void startPrompt();
   public void endPrompt();
   public void startModal(String windowName);
   public void endModal();
   public void endProgram();
   public void clear();

   public void initComm(BLComm sopServer);

   public void send(byte[] msg);
   public byte[] receive();

   public void startText(MvxString text);
   public void endText();

   public String getSysRecordFormat(String format);
   /**
    * loadControlformat and unloadControlformat form a pair keyed by the same infds number: one
    * hands out the control record bytes and the other takes them back.
    */
   public byte[] loadControlformat(int infds);
   public void dumpControlformat(String formatName, byte[] recordData);
   public MvxRecord loadControlRecord(int infds);
   public void unloadControlformat(int infds, byte[] recordData);

   public void writeFocus(String fld);
   /**
    * The subfile variant names the subfile and a relative record number as well as the field.
    */
   public void writeSubfileFocus(String fld, String name, int rrn);
   public void receiveFocus(byte[] data);
   
   /** 
    * Writes the date format.
    * 
    * @param dateFormat the date format
    */
   public void writeDateFormat(MvxString dateFormat);
   
   public MvxPool getPool();
   public void setPool(MvxPool pool);
}
