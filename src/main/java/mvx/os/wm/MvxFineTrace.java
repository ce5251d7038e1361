package mvx.os.wm;

import java.util.Enumeration;

import mvx.os.MvxJob;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxCalendar;

/**
 * This class does fine grained logging. It has implemented global function to
 * start/stop a trace and then it starts with a list of all current programs in
 * the stack. Then each program will be listed indented as the method call has
 * it depth of method calls.
 */
public class MvxFineTrace {

    /**
     * Internal constants
     */
    public static final int START = 1;

    public static final int STOP = 2;

    private static final String FINETRACE = "FINETRACE";

    static MvxCalendar cal;

    static {
        cal = new MvxCalendar();
    }

    /**
     * This is the file name for retrieving the filename
     */
    private String fileName = null;

    /**
     * This is the current position/depth
     */
    private int indent = -1;


    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

    /**
     * This will start a log for a given job - it will write to the current job
     */
    public MvxFineTrace(MvxJob job) {

        // The log must be open before printInitialEntry writes to it, so this has to come first.
        this.fileName = KQLOG.startLocalLog(FINETRACE, job);

        printInitialEntry(job);

    }

    /**
     * Write an entry to the log for each program in the current call stack
     */
    private void printInitialEntry(MvxJob job) {
        //Create a enum of the call stack

        Enumeration en = job.getSession().getCallStack();

        //run a while loop through it

        while(en.hasMoreElements()) {

            // indent starts at -1, so the first program in the call stack is logged at depth 0
            // with no dots, the next at depth 1, and so on.
            indent++;

            Object o = en.nextElement();

            //Get the program name

            String programName = MvxSession.getProgramName(o);

            //Write the program name

            log(programName, job);

        }

    }

    /**
     * This will return the file name of the currently used log
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * This will set an entry in the fine trace
     */
    public void setEntry() {

        indent++;

        // resetEntry can push indent below zero. An entry is then only logged once enough setEntry
        // calls bring it back to 0 or more.
        if(indent < 0) return;

        MvxJob job = MvxJob.currentMvxJob();

        log(job.getSession().getCurrentProgramName(), job);
    }

    /**
     * This will decrement the indentation number - should end a called program
     */
    public void resetEntry() {

        indent--;

        // This logs the program that control returns to, at the reduced depth.
        if(indent < 0) return;

        MvxJob job = MvxJob.currentMvxJob();

        log(job.getSession().getCurrentProgramName(), job);
    }

    /**
     * This will do the logging to disk
     */
    private void log(String programName, MvxJob job) {

        String ind = "";

        // One dot per depth level, e.g. indent 3 gives "...".
        for(int i = 0; i < indent; i++) ind += ".";

        KQLOG.logLocal(FINETRACE, ind + SysInfo.findClassFile(programName), job);
    }

    /**
     * This will stop/close the log
     */
    public void stop(MvxJob job) {

        // indent and fileName are left as they are, so a stopped trace keeps its last depth.
        KQLOG.stopLocalLog(FINETRACE, job);

    }

}
