/*
 * Runs one application program as a job, set up by one of five constructors: an external function
 * call, a batch job, an M3 API job, or an interactive program with or without test data. Each
 * constructor fills the job fields and calls startProgram, which names the job and starts it.
 * runThread then builds the LDA areas and the session through CSETLDA, loads the target class
 * through the shared cached class loader, runs it, and records batch outcomes in CJBCTL. Any
 * failure or crash gets a dump log from dumpInfo. A finally block frees the program, the session
 * and the device session in a fixed order.
 */
package mvx.os;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import mvx.app.common.Batch;
import mvx.app.common.Interactive;
import mvx.app.common.MIBatch;
import mvx.app.common.MIPROXY;
import mvx.app.common.MvxCL;
import mvx.app.common.MvxEnv;
import mvx.app.common.MvxLang;
import mvx.app.common.Print;
import mvx.app.common.SocketBatch;
import mvx.app.pgm.CSETLDA;
import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.db.common.Transactor;
import mvx.db.dal.DALException;
import mvx.db.dta.CJBCTL;
import mvx.dsp.common.BLComm;
import mvx.dsp.common.GenericDSP;
import mvx.os.movexExplorer.ClientLostException;
import mvx.os.movexExplorer.MEConstants;
import mvx.os.movexExplorer.MEPGC;
import mvx.os.wm.BatchDispatcher;
import mvx.os.wm.GenericVM;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSubs;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.PortResolver;
import mvx.os.wm.SysInfo;
import mvx.os.wm.SysParms;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.runtime.cLDAZD;
import mvx.runtime.cLDAZZ;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * This class is a process that handles the execution of
 * an Movex program.
 * It is thread based.
 */

public class PGC extends MvxJob
{
    /**
     * Device link for interactive jobs; null for every other kind. Setting it to null after a lost
     * client makes the finally block skip its end-of-session exchange.
     */
    protected BLComm blcomm = null;
    cLDAZZ LDAZZ = null;
    cLDAZD LDAZD = null;
    /**
     * Only read when a ClientLostException is caught; it decides whether that case writes a dump
     * log or only a warning line.
     */
    private boolean createClientLostDumpLog = false;
    
    /* 
     * field to store test data
     * 
     */
    
    public String test_data = null;

    /**
     * Program instances come from this loader through getInstance, and each one goes back through
     * freeInstance or is destroyed through destruct.
     */
    MvxCachedClassLoader cl = MvxCachedClassLoader.getInstance();
    private boolean hasEnv = false;
    private String program;
    private String miProgram;
    private int cono = 0;
    private String divi = null;
    private String lanc = null;
    private String erpv = null;
    private String usid = null;
    private String bjno = null;
    private String DSJNA = null;
    private String mrpLib = null;
    private int portId = -1;
    private MvxRecord params;
    private boolean isFunction = false;
    private MvxEnv blProgram = null;
    private cLDAZD mesLDAZD;
    /**
     * Both counters are switched on in the static initializer below, and nothing else in this
     * class writes them.
     */
    private static boolean enableJobCount = false;
    private static boolean enableProgramCount = false;
    /**
     * A one-element array, so it can act as the lock object that guards its own flag. Only the
     * interactive constructor sets the flag to true; runThread then rejects any program that does
     * not implement Interactive.
     */
    private boolean[] interactiveOnly = {false};

    /**
     * SimpleDateFormat keeps state between calls, and this instance is shared by every job through
     * the static field.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static
    {
        enableJobCount = true;
        enableProgramCount = true;
    }

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/51 $";

    /**
     * EXECUTE FUNCTION EXTERNAL
     */
    public PGC(String function, MvxRecord params, cLDAZD ldazd)
    {
        // Function path: the caller's params are unpacked into the program before it runs and
        // written back afterwards, and the session uses the caller's ldazd as its external LDA
        // area.
        program = function;
        this.params = params;
        usid = SysParms.getSYUSR();
        // bjno here is the four-character text "null", not a null reference, so it appears in the
        // job properties. The batch-number steps in runThread are skipped by the isFunction checks
        // instead.
        bjno = "null";
        isFunction = true;
        mesLDAZD = ldazd;
        setType(2);
        startProgram();
    }

    /**
     * Start a batch job
     */
    public PGC(String program, String bjno, int cono, String divi, String lanc, String usid, int flag, String mrpLib)
    {
        this(program, bjno, cono, divi, lanc, usid, flag, null, mrpLib);
    }

    /**
     * Start a batch job
     */
    public PGC(String program, String bjno, int cono, String divi, String lanc, String usid, int flag, String dsjna, String mrpLib)
    {
        DSJNA = dsjna;
        // This only reassigns the parameter, which is then copied into the field below, so the
        // stored user id is upper case.
        usid = usid.toUpperCase();
        this.program = program;
        // An empty job number is treated as no job number. That turns off the batch parameter push
        // and the CJBCTL status updates in runThread.
        if (bjno != null && bjno.length() == 0)
            this.bjno = null;
        else
            this.bjno = bjno;

        this.cono = cono;
        this.divi = divi;
        this.lanc = lanc;
        this.usid = usid;
        this.mrpLib = mrpLib;
        // hasEnv makes runThread copy company, division, language and MRP library into CSETLDA.
        hasEnv = true;
        setType(flag);
        startProgram();
    }

    /**
     * Start a M3 API job
     */
    public PGC(String program, String usid, int portId, boolean poolMode, int cono, String divi)
    {
        usid = usid.toUpperCase();
        this.usid = usid;
        this.cono = cono;
        this.divi = divi;
        hasEnv = true;
        // In pool mode the job always runs MIPROXY, and the requested API program name is kept in
        // miProgram. runThread hands miProgram and the port to the proxy.
        if (poolMode)
        {
            this.program = MIPROXY.class.getName();
            miProgram = program;
        }
        else
        {
            this.program = program;
        }
        // A port id of 0 or more marks this as a socket-driven job. On setup failure, runThread
        // writes a failure code to the socket waiting on this port.
        this.portId = portId;
        setType(4);
        startProgram();
    }

    /**
    * Start an interactive program
    */
    public PGC(BLComm blc, String program, String usid, String env_data)
    {
        this(blc, program, usid, env_data, null);
    }

   /**
   * Start an interactive program
   */
    public PGC(BLComm blc, String program, String usid, String env_data, String test_data)
    {
        usid = usid.toUpperCase();
        this.program = program.trim();
        this.usid = usid;

        // The flag set here is checked in runThread after the program is loaded, so an interactive
        // session cannot start batch, API or CL programs.
        synchronized (interactiveOnly)
        {
            interactiveOnly[0] = true;
        }

        setType(1);
        if (env_data != null)
        {
            // env_data has fixed columns: three characters of company number, three of division,
            // two of language, then an optional ERPV character. For example, "100XYZ01Q" gives
            // cono 100, divi "XYZ", lanc "01" and erpv "Q". Text shorter than eight characters
            // throws StringIndexOutOfBoundsException, and a non-numeric company part throws
            // NumberFormatException.
            String conoS = env_data.substring(0, 3).trim();
            cono = Integer.valueOf(conoS).intValue();
            divi = env_data.substring(3, 6);
            lanc = env_data.substring(6, 8);
            if (env_data.length() > 8)
                erpv = env_data.substring(8, 9);
            // hasEnv is set only when env_data was given. Without it, the supervisor LDA cache is
            // neither read nor saved for this session.
            hasEnv = true;
        }

        blcomm = blc;
        // When test_data is set, its first three characters later replace the company number in
        // the external LDA after CSETLDA has run.
        this.test_data = test_data;
        startProgram();
    }

    private void startProgram()
    {
        // The job is named twice. The final name is DSJNA, which defaults to the program name when
        // no batch job name was given.
        setUid(usid.trim());
        setName(program.trim());
        if (DSJNA == null)
            DSJNA = program;
        setName(DSJNA);
        setProperty("Start Time", sdf.format(new Date()).toString());
        setProperty("Owner", usid);
        setProperty("Job no", bjno);
        setBJNO(bjno);
        // Every constructor calls this method last, so all fields the job reads are assigned
        // before start() is called.
        start();
    }

    /**
     * run procedure.
     */
    @Override
    public void runThread()
    {
        // s stays null on the function path and whenever setup fails early. The finally block
        // reloads it from getSession() before cleaning up.
        MvxSession s = null;
        boolean error = false;
        preJob();

        if (STAT) setStatus("PGM", "RUN PGC");

        try
        {
            if (KQLOG.debF)
                KQLOG.DT("Set up LDA");
            CSETLDA CSL = null;
            // This labelled block lets setup failures and the CSETLDA-only run jump straight to
            // the error check below with a single break.
            setup:
            {
                if (!isFunction)
                {
                    try
                    {
                        // Get CSETLDA ENTRY PROGRAM for the purpose
                        // of LDA initialization.
                        Object o = cl.getInstance("mvx.app.pgm.CSETLDA");
                        // CSETLDA is a pooled instance, returned to the loader once setup ends. It
                        // fills the internal LDA (LDAZZ) and the external LDA (LDAZD) that the
                        // session carries.
                        CSL = (CSETLDA) o;
                    }
                    catch (Throwable ie)
                    {
                        KQLOG.E("Unable to instantiate 'CSETLDA'");
                        error = true;
                        break setup;
                    }

                    LDAZZ = new cLDAZZ();
                    LDAZD = new cLDAZD();

                    // Only interactive sessions that have a company environment preload LDA fields
                    // from the supervisor cache. The finally block saves them back under the same
                    // company, division and user key.
                    if (blcomm != null && hasEnv)
                        getSomeLdaValuesFromSupervisor(cono, divi, usid, LDAZZ, LDAZD);

                    s = new MvxSession(LDAZZ, LDAZD, null, DSJNA, usid, cl);

                    CSL.PXUSID.moveLeftPad(usid);
                    if (hasEnv)
                    {
                        CSL.PXCONO = cono;
                        CSL.PXDIVI.moveLeftPad(divi);
                        if (lanc != null)
                            CSL.PXLANC.moveLeftPad(lanc);
                        // An ERPV value takes precedence: the MRP library is copied into LDAZZ
                        // only when no ERPV was supplied.
                        if (erpv != null)
                            CSL.PXERPV.moveLeftPad(erpv);
                        else if (mrpLib != null)
                        {
                            LDAZZ.MRPLIB.moveLeftPad(mrpLib);
                        }
                    }

                    // When CSETLDA itself is the requested program, it runs once with this job
                    // passed in, and only its external LDA is kept. The labelled break skips
                    // loading any other program, and because the name stays "CSETLDA" the
                    // execution step below is skipped as well.
                    if (program.equals("CSETLDA"))
                    {
                        CSL.runProgram(getSession(), this);
                        LDAZD = CSL.ldaZD;
                        break setup;
                    }
                    else
                    {
                        CSL.runProgram(getSession());
                        LDAZZ = CSL.ldaZZ;
                        LDAZD = CSL.ldaZD;
                        LDAZZ.USID.moveLeftPad(usid);
                        // DBGM becomes 1 when the NOSBM system parameter is on, and 0 otherwise.
                        LDAZZ.DBGM = SysParms.getNOSBM() ? 1 : 0;

                        if (KQLOG.debF)
                            KQLOG.DT("Set up LDA finished");

                        // The session was created with the empty LDAs, so it is pointed at the
                        // areas CSETLDA returned, and it gets the device link.
                        s.ZZ = LDAZZ;
                        s.ZD = LDAZD;
                        s.blcomm = blcomm;
                        // A non-blank MRP library means simulation mode. That mode needs an MRPV
                        // value; without one, a dump log is written and the exception leaves
                        // runThread once the finally block has run.
                        if (s.ZZ != null && !s.ZZ.MRPLIB.isBlank())
                        {
                            if(s.ZZ.MRPV.isBlank())
                            {
                                RuntimeException re = new RuntimeException(FNDMessage.FND0083());
                                dumpInfo("DUMPLOG", "SYSTEM", usid, s, re, CSL, false);
                                throw re;
                            }
                            // The library added here is removed again in the finally block, by the
                            // same non-blank MRPLIB test.
                            s.ADDLIBLE(s.ZZ.MRPLIB.toStringRTrim());
                            KQLOG.I("Running in simulation mode: MRPV='"+s.ZZ.MRPV.toStringRTrim()+"' lib='"+s.ZZ.MRPLIB.toStringRTrim()+"'");
                        }
                        /*
                         * copy test_data to ZD
                         *
                         */
                        if (test_data != null)
                        {
                            // CSL.ldaZD is the object just stored in LDAZD and in the session, so
                            // the test company number is what the program sees. For example,
                            // test_data "050..." sets CONO to 50.
                            CSL.ldaZD.CONO = Integer.valueOf(test_data.substring(0, 3).trim()).intValue();
                            if (KQLOG.debF)
                                KQLOG.D("TestData CONO=" + CSL.ldaZD.CONO);
                        }
                    }
                }
                else
                {
                    // The function session is built on the caller's external LDA and has no
                    // internal LDA of its own.
                    new MvxSession(null, mesLDAZD, null, DSJNA, usid, cl);
                }

                // CSL is null on the function path, so only the batch, API and interactive paths
                // return a CSETLDA instance to the pool here.
                if (CSL != null)
                {
                    cl.freeInstance("mvx.app.pgm.CSETLDA", CSL);
                }

                CSL = null;

                try
                {
                    // Get the entry program to start with.
                    KQLOG.I("Starting " + program + " " + sidToString(getJobId()));
                    /* add "mvx.app.pgm." if no full class path*/
                    if (program.indexOf('.') < 0)
                    {
                        // Short names are resolved in the default program package. For example,
                        // "ABC100" becomes "mvx.app.pgm.ABC100", while a name that contains a dot
                        // is used as given.
                        program = "mvx.app.pgm." + program;
                    }
                    blProgram = (MvxEnv) cl.getInstance(program);
                    // If not full class path
                    program = blProgram.getClass().getName();
                    synchronized (interactiveOnly)
                    {
                        if (interactiveOnly[0] && !(blProgram instanceof Interactive))
                        {
                            // Marking the job as an error stops the program from running; the type
                            // text only serves the warning. The branches are checked in order, and
                            // the first matching interface names the type.
                            error = true; // Not allowed
                            String type;
                            if (blProgram instanceof Batch)
                            {
                                type = "Batch/Function/Autojob";
                            }
                            else if (blProgram instanceof MIBatch)
                            {
                                type = "M3 API";
                            }
                            else if (blProgram instanceof MvxCL)
                            {
                                type = "Batch starter (CL)";
                            }
                            else
                            {
                                type = "Unknown (" + blProgram.getClass().getName() + ")";
                            }

                            KQLOG.W("Not allowed to run non-interactive programs. " + program + " is of type: " + type);
                        }
                    }

                    if (KQLOG.debF)
                        KQLOG.DT("...Instance created");
                }
                catch(InstantiationException ie)
                {
                    // A missing class gets a short message. Any other instantiation failure is
                    // logged together with its underlying cause.
                    if (ie.getCause() instanceof ClassNotFoundException)
                    {
                        KQLOG.E("Unable to instantiate class '" + program.trim() + "'!");
                    }
                    else
                    {
                        KQLOG.EX("Unable to instantiate class '" + program.trim() + "'!", ie.getCause());
                    }
                    error = true;
                }
                catch(NoClassDefFoundError ncdfe)
                {
                    KQLOG.E("No class definition found: " + ncdfe.getMessage());
                    error = true;
                }
                catch(Exception e)
                {
                    KQLOG.E("PGC.run(): " + e);
                    error = true;
                }
            }
            if (error)
            {
                // Only the API constructor sets portId to 0 or more. The client waiting on that
                // port gets the integer 1 and the socket is closed; write errors are ignored
                // because the job is ending anyway.
                if (portId >= 0)
                {
                    PortResolver portRes = ((MvxSubs) ((MvxThreadGroup) Thread.currentThread().getThreadGroup()).getOwner()).getPortRes();
                    MvxSocket sock = portRes.waitSocket(portId);
                    if (sock != null)
                    {
                        try
                        {
                            sock.writeInt(1);
                            sock.flush();
                            sock.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
            }

            // The target program runs only when setup succeeded and the job is not a CSETLDA-only
            // run.
            if (!error && !program.equals("CSETLDA"))
            {
                try
                {
                    if (blcomm != null)
                    {
                        // Before the program starts, the device supervisor is sent an ICFCMD
                        // "*JOBID" record: an 8-character record id, a 10-character command and 20
                        // bytes decoded from the job's hex UUID.
                        MvxRecord icfcmd = new MvxRecord();
                        icfcmd.setCharMode(MEConstants.MECHARMODE);
                        MvxString X0RCID = new MvxString(8);
                        MvxString X0CMDX = new MvxString(10);
                        X0RCID.moveLeftPad("ICFCMD");
                        X0CMDX.moveLeftPad("*JOBID");
                        icfcmd.setAlfa(X0RCID);
                        icfcmd.setAlfa(X0CMDX);
                        byte[] X0DATA = new byte[20];
                        String uuid = (String)getProperty("JobUUID");
                        hexString2Byte(uuid, X0DATA);
                        icfcmd.set(X0DATA);
                        blcomm.write(icfcmd.trim());
                    }
                    // Tell device supervisor that a new program are started.
                    if (blcomm != null) blcomm.startProgram();
                    // If BATCH program pass '18 char' BATCH
                    // number to interactive program
                    if (bjno != null && !isFunction)
                    {
                        // A batch program receives the job number as one 18-character entry
                        // parameter. The same value is stored in the session as the batch number.
                        MvxRecord inParam = new MvxRecord();
                        MvxString inString = new MvxString(18);
                        inString.moveLeft(bjno);
                        inParam.set(inString);
                        //push bjno into session
                        getSession().setBatchBJNO(inString);
                        blProgram.DSNPP.move(1);
                        blProgram.unpackEntryParams(inParam);
                    }
                    if (blProgram instanceof MIBatch)
                    {
                        if (portId == -1)
                        {
                            KQLOG.E("No portId passed to MI program");
                        }
                        ((MIBatch) blProgram).portId = portId;
                    }
                    if (blProgram instanceof SocketBatch)
                    {
                        if (portId == -1)
                        {
                            KQLOG.E("No portId passed to Socket program");
                        }
                        ((SocketBatch) blProgram).portId = portId;
                    }
                    if (isFunction)
                    {
                        // Function parameters go in before runProgram and are copied back to the
                        // caller's record right after it returns.
                        blProgram.unpackEntryParams(params);
                    }
                    if (portId >= 0 && blProgram instanceof MIPROXY)
                    {
                        ((MIPROXY) blProgram).runProgram(miProgram, portId);
                    }
                    blProgram.runProgram(getSession());
                    if (isFunction)
                    {
                        blProgram.returnEntryParams(params);
                    }
                    /* Don't forget to set off the alarm clock:) */
                    setKillMe(false);
                    if (bjno != null && !isFunction)
                    {
                        // CJBCTL stores only the short program name. For example,
                        // "mvx.app.pgm.ABC100" becomes "ABC100".
                        updateCJBCTL(program.substring(program.lastIndexOf('.') + 1), usid);
                    }
                }
                catch(Throwable e)
                {
                    setKillMe(false);
                    String dumpLog;
                    // Running out of memory sets the owning VM's status to 3, logged as condemning
                    // the subsystem, when the thread belongs to an MvxThreadGroup.
                    if (e instanceof OutOfMemoryError)
                    {
                        ThreadGroup tg = getThreadGroup();
                        if (tg instanceof MvxThreadGroup)
                        {
                            MvxThreadGroup mtg = (MvxThreadGroup) tg;
                            GenericVM gvm = (GenericVM) mtg.getOwner();
                            gvm.setStatus(3);
                            KQLOG.L("OutOfMemory: Condemn subsystem");
                        }
                    }
                    if(e instanceof ClientLostException)
                    {
                        // error is not set on this path, so the program is freed back to the pool
                        // and the job counts as successful. With blcomm gone, the LDA save, the
                        // end-of-session exchange and endProgram are all skipped.
                        blcomm = null; //cause EndSSession to be skipped, since we have already lost session
                        dumpLog = "";
                        if(createClientLostDumpLog)
                        {
                            dumpLog = dumpInfo("DUMPLOG", program, usid, getSession(), e, blProgram, false);
                            if(dumpLog==null)
                            {
                                //there was a problem with dump info files creation, it will be logged below anyway.
                                //we should log the same thing as when we do not have to create dump log
                                dumpLog = "";
                            }
                        }
                        // An empty dumpLog means no dump file was written, so a one-line warning
                        // is logged instead.
                        if(dumpLog.length()==0)
                        {
                            KQLOG.W("Abnormal termination "+program+". " + e);
                        }
                    }
                    else if (!(e instanceof MvxEndProgramException))
                    {
                        String dumpLogPrefix = "DUMPLOG";
                        if (e instanceof JobUserKilledException)
                        {
                            // A job killed on user request gets its dump file prefixed "REQUESTED"
                            // instead of "DUMPLOG".
                            dumpLogPrefix = "REQUESTED";
                        }
                        dumpLog = dumpInfo(dumpLogPrefix, program, usid, getSession(), e, blProgram, false);
                        if (dumpLog == null)
                        {
                            KQLOG.WX("Abnormal termination " + program + ".", e);
                        }
                        else
                        {
                            KQLOG.W("Abnormal termination "+program+". Dump log created: " + dumpLog);
                        }
                        error = true; //We set this for later use

                        // If the program stopped before finishing its display exchange, one
                        // pending message is read from the device so the link stays in step.
                        if (!blProgram.isDspDone())
                        {
                            if (blcomm != null) blcomm.read();
                        }

                        // decrease the counter for running/in pgm
                        if (enableProgramCount)
                        {
                            getSession().subProgramCallCount(getSession().getCurrentProgramName());
                            AsyncCounter.getInstance().countPgm(getSession().getCurrentProgramName(), usid, false);
                        }
                    }
                    else
                    {
                        //MvxEndProgramException
                        KQLOG.W("Abnormal termination "+program+". " + e);
                    }
                    // A failed batch job has its CJBCTL status set to 25, while a successful one
                    // gets 30 or is deleted.
                    if (bjno !=null && !isFunction)
                    {
                        setWrongStatusInCJBCTL();
                    }

                    /*
                    * Force blProgram restore the thread
                    * call stack to reestablish the right state.
                    */
                    int d = 0;
                    // d stays 0, so this loop keeps restoring call levels until the call stack has
                    // no entry at depth 0. That relies on each restoreCallLevel call removing a
                    // level.
                    while (getSession().getCallStackBacktrace(d) != null)
                    {
                        getSession().restoreCallLevel(true);
                    }
                }
            }
            else
            {
                // When setup failed or only CSETLDA ran, one device read is still done so the
                // interactive client gets an answer.
                if (blcomm != null) blcomm.read();
            }
        }
        finally
        {
            if (!error)
                KQLOG.I("Finished " + getName() + " " + sidToString(getJobId()));

            s = getSession();
            // job counter
            if (enableJobCount)
                AsyncCounter.getInstance().countJob(getName(), usid, !error); /* getName returns the program/job name */

            // LDA values are written back to the supervisor cache only after a successful
            // interactive run with a company environment.
            if (blcomm != null && !error && hasEnv)
            {
                saveSomeLdaValuesInSupervisor(cono, divi, usid, LDAZZ, LDAZD);
            }

            //this needs to happen before s.destruct
            if (blProgram != null)
            {
                blProgram.finalCleanup();
                if (!error)
                {
                    cl.freeInstance(program, blProgram);
                }
                else
                    blProgram.destruct();
            }

            // This undoes the ADDLIBLE done during setup for simulation mode.
            if (s != null && s.ZZ != null && !s.ZZ.MRPLIB.isBlank())
            {
                s.RMVLIBLE(s.ZZ.MRPLIB.toStringRTrim());
                KQLOG.E("RMVLIBLE:" + s.ZZ.MRPLIB.toStringRTrim());
            }

            // Destroy all working variables
            if (s != null)
                s.destruct();

            if (STAT) MvxJob.currentMvxJob().resetStatus();

            postJob();

            if (program.equals("CSETLDA"))
            {
            }

            // Tell device supervisor that this session can go away.
            if (blcomm != null)
            {
                MvxRecord icfcmd = new MvxRecord();
                icfcmd.setCharMode(MEConstants.MECHARMODE);
                MvxString X0RCID = new MvxString(8);
                MvxString X0CMDX = new MvxString(10);
                MvxString X0DATA = new MvxString(10);
                X0RCID.moveLeftPad("ICFCMD");
                X0CMDX.moveLeftPad("ENDSSN");
                X0DATA.moveLeftPad("EndSession");
                icfcmd.setAlfa(X0RCID);
                icfcmd.setAlfa(X0CMDX);
                icfcmd.setAlfa(X0DATA);
                blcomm.write(icfcmd.trim());
                blcomm.read();
            }
            if (blcomm != null) blcomm.endProgram();
        }
    }

    /**
     * Converts a hex string into the given byte array, two hex digits per byte.
     * 
     * @param uuid is uuid in Hex form
     * @param bytes is byte array to store the values that are converted
     */
    private static void hexString2Byte(String uuid, byte[] bytes)
    {
        // Two hex digits fill one byte, so the 20-byte job id buffer takes at most 40 characters.
        // For example, "0A1B" sets bytes[0] to 10 and bytes[1] to 27, and leaves the rest of the
        // array untouched.
        if (uuid.length() > (bytes.length*2))
            throw new ArrayIndexOutOfBoundsException("Job UUID is too long.");

        for (int i = 0; i < uuid.length(); i+=2)
        {
            bytes[i/2] = (byte) Integer.parseInt(uuid.substring(i, i+2), 16);
        }
    }

    /*
    *  Update CJBCTL with status 30 = done, if a
    *  batch program has run. If HIST = 0, delete
    *  job from CJBCTL.
    */
    private void updateCJBCTL(String pgmName, String userId)
    {
        // The table object comes from the finished program, and freeResources releases it on every
        // path. If no row matches the job number, nothing changes.
        CJBCTL JBCTL = (CJBCTL) blProgram.getMDB("CJBCTL", null);

        JBCTL.setBJNO().moveLeftPad(bjno);
        if (JBCTL.CHAIN_LOCK("30", JBCTL.getKey("30", 1)))
        {
            if (JBCTL.getHIST() == 0) //Already have the record locked
            {
                JBCTL.DELET("30", JBCTL.getKey("30", 1));
            }
            else
            {
                JBCTL.setLMDT(MvxLang.movexDate());
                JBCTL.setLMTM(MvxLang.movexTime());
                
                JBCTL.setSTAT().moveLeftPad("30");
                JBCTL.UPDAT("30");//Already have the record locked
            }
        }
        JBCTL.freeResources();
    }
    
    private void setWrongStatusInCJBCTL()
    {
        // Status 25 marks a batch job that ended abnormally. Unlike updateCJBCTL, this never
        // deletes the row, whatever HIST holds.
        CJBCTL JBCTL = (CJBCTL) blProgram.getMDB("CJBCTL", null);

        JBCTL.setBJNO().moveLeftPad(bjno);
        if (JBCTL.CHAIN_LOCK("30", JBCTL.getKey("30", 1)))
        {
            JBCTL.setSTAT().moveLeftPad("25");
            JBCTL.setLMDT(MvxLang.movexDate());
            JBCTL.setLMTM(MvxLang.movexTime());
            JBCTL.UPDAT("30"); // the record is locked
        }
        JBCTL.freeResources();
    }

    /**
     * The device session is ended first and the program's own cleanup follows; the comment inside
     * asks for that order.
     */
    @Override
    public void finalCleanup()
    {
        //Synchronize after correct order down modules.
        if (blcomm != null) blcomm.endSession();
        if (blProgram != null) blProgram.finalCleanup();
    }

    /* getter for cLDAZD */
    public cLDAZD getLDAZD()
    {
        return LDAZD;
    }

    /**
     * This method creates a dump log in the log directory
     * that includes data useful for debugging.
     * @param filePrefix first word in file name
     * @param program name to use for reporting
     * @param usid name
     * @param session navigation and variable info
     * @param exc null unless dump log is created due to an exception
     * @param blProgram program "creating" the dump, instance of running program
     * @param requested true if dump was created due to user request
     * @return file name if successful, null otherwise
     */
    public static String dumpInfo(String filePrefix, String program, String usid, MvxSession session, Throwable exc, MvxEnv blProgram, boolean requested)
    {
        //Dump Program from MvxSession
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        // Dump files go in the directory's log path. The file name is appended directly, so the
        // path must end with a separator.
        String dstPath = mdir.getLogPath();

        String spgm = MvxSession.getProgramName(session.getStartPgm());
        if (spgm.indexOf('.') > 0) spgm = spgm.substring(spgm.lastIndexOf('.')+1);

        Object curPgm = session.getCurPgm();
        String pgm = curPgm == null ? "SYSTEM" : MvxSession.getProgramName(session.getCurPgm());

        if (pgm.indexOf('.') > 0) pgm = pgm.substring(pgm.lastIndexOf('.')+1);

        // For example, start program "mvx.app.pgm.AAA100", current program "mvx.app.pgm.BBB200"
        // and prefix "DUMPLOG" give "DUMPLOG-AAA100-BBB200-" followed by the Movex date and time
        // and ".txt". With no current program, "SYSTEM" takes the second place.
        String fileName = spgm+"-"+pgm+"-"+MvxLang.movexDate()+"-"+MvxLang.movexTimeString()+".txt";

        if ( filePrefix!=null && filePrefix.length() > 0 )
        {
            fileName = filePrefix + "-" + fileName;
        }

        FileWriter fw = null;
        PrintWriter pw = null;

        try
        {
            fw = new FileWriter(dstPath + fileName);
            pw = new PrintWriter(fw);

        }
        catch(IOException ioe)
        {
            // If the file cannot be opened, the method returns null before any warning is raised.
            // Callers treat null as "no dump written".
            KQLOG.E("PGC.dumpInfo() - Dump log could not be created :" + ioe);
            return null;
        }

        GenericVM owner = (GenericVM)((MvxThreadGroup) Thread.currentThread().getThreadGroup()).getOwner();
        String jobType = "X";

        // The first interface that matches sets the one-letter job type sent with the warning. It
        // stays "X" when there is no program or no match.
        if (blProgram != null)
        {
            Object o = blProgram;
            if(o instanceof MIBatch)
                jobType= "M";
            else if (o instanceof SocketBatch)
                jobType= "S";
            else if(o instanceof Batch)
                jobType= "B";
            else if(o instanceof Interactive)
                jobType= "I";
            else if(o instanceof MvxCL)
                jobType= "C";
            else if(o instanceof Print)
                jobType= "P";
        }

        // The warning raised on the owning VM carries the file name and the VM's address and port,
        // so the dump can be found from the server side.
        owner.addWarning("4", "313",
                    "Dump log has been created", "Job", jobType,
                (owner.getAddr() + ':' + owner.getPort()),
                program, fileName);

        try
        {
            pw.println("*** Dump information for job "+program);

            pw.println(" DATE: " + MvxLang.movexDate());
            pw.println(" TIME: " + MvxLang.movexTimeString());
            pw.println(" DUMP PGM: " + session.getCurPgm());
            pw.println(" USER: " + usid);
            pw.println(" Session ID: " + sidToString(currentMvxJob().getJobId()));
            pw.println(" Thread ID: " + MvxThread.getThreadId(Thread.currentThread()));
            pw.println(" CLASSPATH=" + System.getProperty("java.class.path"));
            pw.println();
            pw.println("CALLSTACK:");
            pw.print("--->");
            // Depth 0 is printed after the arrow, and deeper levels are indented under it. The
            // loop ends at the first depth with no entry.
            for (int d=0; true; d++)
            {
                Object o = session.getCallStackBacktrace(d);
                if ( o == null )
                {
                    break;
                }

                if ( d != 0 )
                {
                    pw.print("    ");
                }
                String pgmName = MvxSession.getProgramName(o);
                String type = " Unknown";
                if ( o instanceof MIBatch )
                {
                    type = " MIBatch";
                }
                else if (o instanceof SocketBatch )
                {
                    type = " SocketBatch";
                }
                else if ( o instanceof Batch )
                {
                    type = " Batch";
                }
                else if ( o instanceof Interactive )
                {
                    type = " Interactive";
                }
                else if ( o instanceof MvxCL )
                {
                    type = " Interactive";
                }
                else if ( o instanceof Print )
                {
                    type = " Print";
                }
                pw.println(pgmName + type  + " (" + SysInfo.findClassFile(pgmName) + ")");
            }

            if ( STAT )
            {
                MvxJob job = MvxJob.currentMvxJob();
                pw.println("Status stack:");
                pw.print("--->");
                String[] types = job.getTypeStack();
                String[] statuses = job.getStatusStack();
                // The status stack is printed from its highest index down to 0, so the last pushed
                // status comes first.
                for (int i=job.getStatusStackDepth()-1; i>=0; i--)
                {
                    pw.println(types[i] + ":" + statuses[i]);
                    pw.print("    ");
                }
                pw.println();
            }

            pw.println();
            pw.println("Exception stacktrace:");
            // Everything after this point sits inside the outer try. Any failure, including from
            // printing the exception, ends in the catch below, which returns null.
            exc.printStackTrace(pw);

            try
            {
                //Version information of classes (uncheckable exceptions may be thrown!)
                //Basicly it finds and prints the code version from all loaded and MVX classes
                //First we get the stacktrace and use it to get an exact list
                //of the classes (and superclasses) that have already been loaded into the vm
                //This way we don't load anything new.
                StringWriter sw = new  StringWriter();
                PrintWriter pws = new  PrintWriter(sw);
                exc.printStackTrace(pws);
                String stackTrace = sw.toString();
                HashSet set = new HashSet();
                // Each "at" frame is cut down to its class name. For example, "at
                // mvx.app.pgm.ABC.run(ABC.java:10)" gives "mvx.app.pgm.ABC". Class.forName then
                // finds it, and superclasses are followed while their names start with "mvx.".
                StringTokenizer st = new StringTokenizer(stackTrace, "\n");
                while( st.hasMoreTokens() )
                {
                    String s = st.nextToken();
                    int index = s.indexOf("at ");
                    int index2 = s.indexOf('(');
                    if( index>=0 && index2>index )
                    {
                        String cl = s.substring(index + 3, index2);
                        int ind = cl.lastIndexOf('.');
                        if( ind>0 )
                        {
                            cl = cl.substring(0, ind); //Strip method name
                            try
                            {
                                Class c = Class.forName(cl);
                                while( c!=null )
                                {
                                    if( c.getName().startsWith("mvx.") ) //Skip base java classes
                                    {
                                        set.add(c);
                                        c = c.getSuperclass();
                                    }
                                    else
                                    {
                                        c = null;
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                            }
                        }
                    }
                }
                //Add a number of core classes
                set.add(MvxString.class);
                // These core classes are always listed, even when no frame names them. The set
                // removes duplicates.
                set.add(BatchDispatcher.class);
                set.add(MEPGC.class);
                set.add(Transactor.class);
                set.add(GenericMDB.class);
                set.add(GenericDef.class);
                set.add(GenericDSP.class);
                pw.println();
                pw.println("Class versions");
                Iterator it = set.iterator();
                while( it.hasNext() )
                {
                    Class c = (Class) it.next();
                    try
                    {
                        // Classes without a static "version" field or without all four "_version"
                        // style fields are skipped silently. A class can print both lines.
                        Field f = c.getDeclaredField("version");
                        Object oo = f.get(null); //Assuming static
                        pw.println("  "+c.getName()+": version="+oo);
                    }
                    catch(Exception e)
                    {
                    }
                    try
                    {
                        Field f1 = c.getDeclaredField("_version");
                        Field f2 = c.getDeclaredField("_release");
                        Field f3 = c.getDeclaredField("_spLevel");
                        Field f4 = c.getDeclaredField("_spNumber");
                        Object o1 = f1.get(null); //Assuming static
                        Object o2 = f2.get(null); //Assuming static
                        Object o3 = f3.get(null); //Assuming static
                        Object o4 = f4.get(null); //Assuming static
                        pw.println(" "+c.getName()+" vrsp="+o1+"."+o2+"."+o3+"."+o4);
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
            catch(Throwable e)
            {
                pw.println("--Skipping class versions--" + e);
            }

            //Dump transaction information
            pw.println();
            // The transaction state is dumped before the transactor is reset in the finally block.
            pw.println(session.transactor.toString());


            //Dump database recovery information
            pw.println();
            pw.println();
            if( exc instanceof DALException )
            {
                pw.print(((DALException)exc).getDumpInfo());
                pw.println();
                pw.println();
            }

            //Dump Backlog, if enabled
            pw.println("BACKLOG:--------------");
            KQLOG.BackLog bl = KQLOG.getBackLog();
            if( bl!=null )
            {
                // The backlog is a ring: scanning starts at pos and wraps modulo its length. A
                // null slot means the ring has not filled yet, so the scan jumps to index 0 and
                // stops when it reaches pos again. For example, with length 5, pos 2 and only
                // slots 0 and 1 filled, slot 2 is null, the scan moves to 0, prints slots 0 and 1
                // and stops at 2. An empty ring breaks at once.
                int p = bl.pos;
                int tid = MvxThread.getThreadId(Thread.currentThread());
                //Write entries for crashing thread (till first empty)
                pw.println("-----Crashing thread (TID="+tid+"):");
                do
                {
                    if( bl.log[p]==null )
                    {
                        if( p==0 )
                            break;
                        p = 0;
                    }
                    else
                    {
                        if( bl.tid[p]==tid )
                        {
                            pw.println(KQLOG.timeLog(bl.time[p]) + bl.logPref[p] + bl.log[p]);
                            pw.flush();
                        }

                        p = (p + 1) % bl.log.length;
                    }
                }
                while( p!=bl.pos );
                //Write all entries
                pw.println();
                pw.println();
                pw.println();
                pw.println("-----All threads (TID:log)");
                // p is not reset: it ends the first pass at pos, or at 0 for an empty ring, so
                // this pass covers the same entries for every thread.
                do
                {
                    if( bl.log[p]==null )
                    {
                        if( p==0 )
                            break;
                        p = 0;
                    }
                        else
                    {
                        pw.println(KQLOG.timeLog(bl.time[p]) + ' ' + bl.tid[p] + bl.logPref[p] + bl.log[p]);
                        pw.flush();
                        p = (p + 1) % bl.log.length;
                    }
                }
                while( p!=bl.pos );
            }
            else
            {
                pw.println("Backlogging not enabled.");
            }
            pw.println("###END OF BACKLOG###");

            //Find and Dump system parameters including removing sensitive info
            IMvxDirectory mdirb = MvxDirectoryProvider.getDirectory(0);

            // Keys have the form "type:name" and are assumed to be grouped by type. A heading is
            // printed when the type changes. ServerView and Stabilizer groups are skipped, and a
            // key without a colon stays with the current group.
            Iterator it = mdirb.getTypedParameters().entrySet().iterator();
            String currentType = null;
            while( it.hasNext() )
            {
                Map.Entry entry = (Map.Entry)it.next();
                String key = (String)entry.getKey(); //type:name
                String value = (String)entry.getValue();
                String type = "";
                if (key.indexOf(':') >= 0)
                {
                    type = key.substring( 0, key.indexOf(':') );
                    key = key.substring( key.indexOf(':')+1 );
                    if( currentType==null || !type.equals(currentType) )
                    {
                        if( type.equals("ServerView") || type.equals("Stabilizer") )
                        {
                            //Do not dump these
                            currentType = null;
                        }
                        else
                        {
                            pw.println();
                            pw.println();
                            pw.println("Properties: "+type);
                            currentType = type;
                        }
                    }
                }
                if( currentType != null )
                {
                    //Remove sensitive info
                    if (key.toLowerCase().indexOf("password") >= 0)
                    {
                        //remove the password from the dump-log
                        value = "***";
                    }
                    pw.println(' '+key+"="+value);
                }
            }

            //Dump System (jvm) and properties
            pw.println();
            pw.println();
            pw.println("Properties: JVM");
            for(Enumeration en = System.getProperties().propertyNames(); en.hasMoreElements();)
            {
                String name = (String)en.nextElement();
                String value = System.getProperty(name);
                // JVM properties follow the same masking rule as the directory parameters.
                if (name.toLowerCase().indexOf("password") >= 0)
                {
                    value = "***";
                }
                pw.println(' '+name+"="+value);
            }

            //Dump all current call levels' variables
            Object o = session.getCallStackBacktrace(0);
            pw.println();
            pw.println();
            ((MvxEnv)o).dumpVars(pw);
        }
        catch(Throwable e)
        {
            //If something goes wrong, the stack and backlog should already
            //be written to the log, we just write an extra statement
            try
            {
                pw.println("Error while writing to log");
                e.printStackTrace(pw);
            }
            catch(Throwable t)
            {
            }
            // The finally block below still runs after this return, so the transactor reset and
            // file close happen on failure too.
            return null;
        }
        finally
        {
            // A dump the user asked for leaves the transaction and display alone. Any other dump
            // resets the transactor and shows the dump display, ignoring display errors.
            if( !requested )
            {
                session.transactor.reset();
                if ( blProgram!= null )
                {
                    try
                    {
                        blProgram.displayDump();
                    }
                    catch ( Throwable t )
                    {
                    }
                }
            }

            pw.close();
        }
        return dstPath+fileName;
    }

    /**
     * Method to retrieve the actual value from Supervisor cache.
     * Based on current CONO-DIVI-UserId
     * @param cono Current company number (in)
     * @param divi Current division (in)
     * @param usid Current user id (in)
     * @param ldaZZ The internal area with the cached fields (changed within)
     * @param ldaZD The external area with the cached values (changed within)
     */
    public static void getSomeLdaValuesFromSupervisor(int cono, String divi, String usid, cLDAZZ ldaZZ, cLDAZD ldaZD)
    {
        String key = MvxSupervisor.createLDACacheKey(cono, divi, usid);
        // The cache key is built from company, division and user. When the supervisor has no
        // entry, the null map leaves both LDA areas unchanged.
        HashMap map = MvxSupervisor.getCacheValues(key);
        setLDAsFromCacheMap(map, ldaZZ, ldaZD);
    }

    /**
     * Method to save some of the actual LDA values in the supervisor cache.
     * Based on current CONO-DIVI-UserId
     * @param cono Current company number (in)
     * @param divi Current division (in)
     * @param usid Current user id (in)
     * @param ldaZZ The internal area with the cached fields (in)
     * @param ldaZD The external area with the cached values (in)
     */
    public static void saveSomeLdaValuesInSupervisor(int cono, String divi, String usid, cLDAZZ ldaZZ, cLDAZD ldaZD)
    {
        String key = MvxSupervisor.createLDACacheKey(cono, divi, usid);
        // This writes the same field set that getSomeLdaValuesFromSupervisor reads, so values
        // round-trip between sessions of the same company, division and user.
        HashMap map = createCacheMapForLDAs(ldaZZ, ldaZD);
        MvxSupervisor.setCacheValues(key, map);
    }

    /**
     * Job will be dead so let thread clean up
     */
    @Override
    public void preCleanup()
    {
        super.preCleanup();
        //Dead threads are allowed to clean their resources
        if( getType() == 8 )
        {
            interrupt();
        }
    }

    /**
     * Method that actually collects the value from all LDAs
     * Based on the field name defined by the cLDAZZ interface
     * @param ldaZZ
     * @param ldaZD
     * @return The map containing the cached values (prefixed with the logic name of the area)
     */
    private static HashMap createCacheMapForLDAs(cLDAZZ ldaZZ, cLDAZD ldaZD)
    {
        // cLDAZZ.cached lists the public fields to cache. Each value is stored as text under "ZZ"
        // plus the field name; for example, field "ABC" is stored under "ZZABC". Fields of other
        // types, or ones that fail reflection, are left out.
        String[] fields = cLDAZZ.cached;
        Class c = cLDAZZ.class;
        HashMap map = new HashMap();
        for (int i=0; i<fields.length; i++)
        {
            String cacheName = "ZZ"+fields[i];
            try
            {
                Field f  = c.getField(fields[i]);
                String val = null;
                if (f.getType() == MvxString.class)
                {
                    MvxString ms = (MvxString)f.get(ldaZZ);
                    val = ms.toString();
                }
                else if (f.getType() == int.class)
                {
                    val = String.valueOf(f.getInt(ldaZZ));
                }
                else if (f.getType() == long.class)
                {
                    val = String.valueOf(f.getLong(ldaZZ));
                }
                else if (f.getType() == double.class)
                {
                    val = String.valueOf(f.getDouble(ldaZZ));
                }
                else if (f.getType() == char.class)
                {
                    val = String.valueOf(f.getChar(ldaZZ));
                }

                if (val != null)
                {
                    map.put(cacheName, val);
                }
            }
            catch(Exception e)
            {
                //Ignore this field in case of problem
            }
        }

        return map;
    }

    /**
     * Method that actually fills the LDAs with values from the cache map.
     * The process is vice versa to the above method
     * @param map
     * @param ldaZZ
     * @param ldaZD
     * @see #createCacheMapForLDAs(mvx.runtime.cLDAZZ, mvx.runtime.cLDAZD)
     */
    private static void setLDAsFromCacheMap(HashMap map, cLDAZZ ldaZZ, cLDAZD ldaZD)
    {
        // A null map means nothing was cached for this key, so every LDA field keeps its current
        // value.
        if (map == null)
        {
            return;
        }

        String[] fields = cLDAZZ.cached;
        Class c = cLDAZZ.class;

        for (int i=0; i<fields.length; i++)
        {
            String cacheName = "ZZ"+fields[i];
            String val = (String) map.get(cacheName);

            // Each cached text is parsed back by field type. Text that fails to parse, or an empty
            // string for a char field, throws and is skipped, leaving that field as it was. A char
            // field takes only the first character.
            if (val != null)
            {
                try
                {
                    Field f  = c.getField(fields[i]);
                    if (f.getType() == MvxString.class)
                    {
                        MvxString ms = (MvxString)f.get(ldaZZ);
                        ms.moveLeftPad(val);
                    }
                    else if (f.getType() == int.class)
                    {
                        f.setInt(ldaZZ, Integer.parseInt(val));
                    }
                    else if (f.getType() == long.class)
                    {
                        f.setLong(ldaZZ, Long.parseLong(val));
                    }
                    else if (f.getType() == double.class)
                    {
                        f.setDouble(ldaZZ, Double.parseDouble(val));
                    }
                    else if (f.getType() == char.class)
                    {
                        f.setChar(ldaZZ, val.charAt(0));
                    }
                }
                catch(Exception e)
                {
                    //Ignore this field in case of problem
                }
            }
        }
    }
}
