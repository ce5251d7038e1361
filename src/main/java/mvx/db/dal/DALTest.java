/*
 * Runs a console timing test of the DAL layer. main builds schema-qualified table names, then
 * reads lines from standard input, using each as a loop count for runTest. runTest builds random
 * select tasks and executes them through a TaskManager. The generator is reseeded with 666 on each
 * run, so the same count replays the same task sequence. createTask reuses one DALTask by clearing
 * it and needs init to have filled the mdb array by reflection.
 */
package mvx.db.dal;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Random;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.db.sql.DescriptionProvider;
import mvx.util.MvxRecord;

// class DALTest ***********************************************************************************

/**
 * Test of DAL. 
 */
public class DALTest {

  /**
   * createTask picks an index by scaling a random double by 10, so this array must keep ten
   * entries.
   */
  private static String[] mdbs = { "BPLEAD", "MITMAS", "MPDMAT", "CSYNBR", "MITBAL", "CMNUQL",
    "CJBCTL", "OOLINE", "MPLINE", "CSYSTR" };

  private static GenericMDB[] mdb = new GenericMDB[mdbs.length];
  private static String[] smdbs = new String[mdbs.length];
  private static String schema = "MC4____D";

  private Random random = new Random(666);
  private TaskManager manager = new TaskManager();

  
  // V E R S I O N ****************************************************************************

  /** The class version. */
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";



  

  // M A I N  *********************************************************************************

  /**
   * Main.
   */
  public static void main(String[] argv) {
    // For example, "BPLEAD" becomes "MC4____D.BPLEAD", which is passed as the physical table name.
    for (int i=0; i<mdbs.length; i++)
      smdbs[i] = schema + '.' + mdbs[i];
    
    if (argv!=null && argv.length!=0 && argv[0]==null) {
    }        
    DALTest dalTest = new DALTest();
    // in line by line mode:
    LineNumberReader lnr = null;
    try {
      lnr = new LineNumberReader(new InputStreamReader(System.in));
    } catch (Exception ex1) {
      return;
    }
    while(true) {
      System.out.print(">"); 
      try {
        String line = lnr.readLine();
        // readLine returns null at end of input, which ends the loop just as a line starting with
        // "x" does.
        if (line==null || line.startsWith("x")) break;
        try {
          // A non-numeric line throws NumberFormatException, which is swallowed, so the prompt
          // simply repeats.
          int nrLoops = Integer.parseInt(line);
          dalTest.runTest(nrLoops);
        } catch(Exception e){}
      } catch (Exception ex) {
      }
    }
  }
  




  /**
   * Constructor.
   */
  public DALTest() {
    init();
  }




  /**
   * Runs the test.
   */
  public void runTest(int nrLoops) {
    // Reseeding makes runs with equal counts issue identical tasks, so their timings can be
    // compared.
    random = new Random(666);
    long ms = System.currentTimeMillis();
    DALTask task = null;
    for (int i=0; i<nrLoops; i++) {
      task = createTask(task);
      manager.exec(task);
    }
    long time = System.currentTimeMillis() - ms;
    System.out.println("...All done! " + time + "ms.");
  }





  /**
   * Initialize test - aquire table description instances. 
   */
  private void init() {
    try {
      for (int i=0; i<mdb.length; i++) {
        // The first class that fails to load ends the loop, leaving that entry and all later
        // entries null.
        Class c = Class.forName("mvx.db.dta."+mdbs[i]);
        mdb[i] = (GenericMDB)c.newInstance();
      }
    }catch(Throwable t){}
  }




  /**
   * Creates a random task.
   */
  public DALTask createTask(DALTask task) {
    if (task == null) {
      // setGlobalData stores an 11-byte id unchanged; only a 10-byte id is copied into a new
      // buffer.
      byte[] sid = new byte[11];
      task = new DALTask();
      task.setGlobalData(sid, "TEST", null, 0);
    }
    else {
      // clear resets the count, so addSelectSubTask reuses the stored sub task instead of creating
      // one.
      task.clear();
    }
    
    int tabIndex = (int)(random.nextDouble() * 10);
    GenericDef def = DescriptionProvider.getMDB(mdbs[tabIndex]);
    // This yields 1000 to 1004, which are CHAIN, READ, READE, READP or REDPE; the scan variants
    // are never chosen.
    int accessType = 1000+(int)(random.nextDouble() * 5);
    int nrPosKeys = 0;
    int nrMatchKeys = 0;
    int pos = 0;
    int lf = (int)(random.nextDouble() * def.getNrOfLFs());
    MvxRecord posKey = null;
    MvxRecord matchKey = null;
    int nrRecs = 0;
    switch (accessType) {
      case DALTask.CHAIN:
        // This picks 1 to keys minus 1 match keys; for example, a logical file with 3 keys gives 1
        // or 2.
        nrMatchKeys = 1 + (int)(random.nextDouble() * (def.getNrOfKeysInLF(lf)-1));
        matchKey = mdb[tabIndex].getKey(mdb[tabIndex].getLFName(lf), nrMatchKeys);
        nrRecs = 1;
        break;
      case DALTask.READ:
      case DALTask.READP:
        // This gives 1 to 3, matching POS_BEFORE, POS_ON or POS_AFTER.
        pos = 1+(int)(random.nextDouble() * 3);
        nrPosKeys = (int)(random.nextDouble() * def.getNrOfKeysInLF(lf));
        if (nrPosKeys == 0)
          posKey = null;
        else
          posKey = mdb[tabIndex].getKey(mdb[tabIndex].getLFName(lf), nrPosKeys);
        nrRecs = 32;
        break;
      case DALTask.READE:
      case DALTask.REDPE:
        pos = 1+(int)(random.nextDouble() * 3);
        nrPosKeys = (int)(random.nextDouble() * def.getNrOfKeysInLF(lf));
        nrMatchKeys = 1 + (int)(random.nextDouble() * (def.getNrOfKeysInLF(lf)-1));
        if (nrPosKeys == 0)
          posKey = null;
        else
          posKey = mdb[tabIndex].getKey(mdb[tabIndex].getLFName(lf), nrPosKeys);
        matchKey = mdb[tabIndex].getKey(mdb[tabIndex].getLFName(lf), nrMatchKeys);
        nrRecs = 32;
        break;
    }
    
    task.addSelectSubTask(accessType, mdbs[tabIndex], def, smdbs[tabIndex],
      matchKey, posKey, lf, pos, nrRecs, null, false, 0, 0);
    
    return task;
  }




  
}
