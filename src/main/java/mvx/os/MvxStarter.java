/*
 * Starts a server process from command-line flags. main stores the arguments and starts a starter
 * thread; runThread sets up socket authorization, parses the flags into the static fields, and
 * then does one of three things. It sends a suspend, resume or shutdown request to a running
 * supervisor, or it starts a stand-alone transaction server, or it runs the parallel pre-startup
 * checks and then starts the supervisor, the server and the subsystems in that order. The nested
 * CycleAutojobs thread starts the autostart job and can restart it on a fixed lifetime. CheckToken
 * lets each component's parameter check report errors and completion from another thread.
 */
package mvx.os;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import mvx.db.common.TransactionServer;
import mvx.db.dal.TaskManager;
import mvx.db.metadata.ConfigData;
import mvx.os.movexExplorer.MEDispatcher;
import mvx.os.wm.BCIDispatcher;
import mvx.os.wm.BatchDispatcher;
import mvx.os.wm.MvxDirectoryCL;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxKbdMonitor;
import mvx.os.wm.MvxServer;
import mvx.os.wm.MvxSubs;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.RemoteJob;
import mvx.os.wm.SysParms;
import mvx.os.wm.ThreadKiller;
import mvx.os.wm.api.ASupervisor;
import mvx.runtime.FNDMessage;
import mvx.runtime.Version;
import mvx.util.KQLOG;
import mvx.util.KeyRing;

/**
 * Movex Java main class
 */
public class MvxStarter extends MvxThread implements KeyRing.IHandshakeLogger {
    static boolean bStrSubsInter = false;
    static boolean bStrSubsBatch = false;
    static boolean bStrSubsAuto = false;
    static boolean bStrSubsMI = false;
    static boolean bStrSubsSQL = false;
    static boolean bStrSubsRLA = false;
    static boolean bStrSubsDebug = false;
    static boolean bStrSubsTrace = false;
    static boolean bStrSubsX = false;
    static boolean bStrSubsY = false;
    static boolean bStrSubsZ = false;
    static boolean bServerOnly = false;
    static boolean bTSOnly = false;
    static boolean bSubsOnly = false;
    static boolean bNotifySubs = false;
    static boolean bNotifySrv = false;
    /**
     * Port is passed only to the subsystem built in subs-only mode (-strsu) and to its pre-startup
     * check; -subsp: overrides it.
     */
    static int subsPort = 6100;
    static boolean bNoServer = false;
    static boolean bMon = true;
    static boolean bAsj = true;
    /**
     * -1 means no -srvf: option was given, and the server is then built with 2047; a value of 0
     * also skips the MvxSubs pre-startup check.
     */
    static int fSrv = -1;
    static boolean bCheck = true;
    static boolean bSuspend = false;
    static boolean bResume = false;
    static boolean bShutdown = false;
    /**
     * Set by main before the starter thread runs, because runThread has no parameters and reads
     * the flags from here.
     */
    static String[] args;
    static boolean bScanSubs = false;
    static boolean bScanSrv = false;


    /**
     * parse command line
     */
    static boolean parseArgs(String[] args) {
        // Returns false on the first unknown option after printing usage; options after it are not
        // read, and the flags set before it stay set.
        for (int i = 0; i < args.length; i++) {
            // '+' becomes ',' before matching, so, for example, -dX+Y reaches SysParms as "X,Y".
            String orgArg = args[i].replace('+', ',');
            idiot: {
                // A token that does not start with '/' or '-' leaves the block and is reported as
                // unknown.
                if (orgArg.charAt(0) != '/' && orgArg.charAt(0) != '-'){
                    break idiot;
                }
                String arg = orgArg.substring(1);
                // A bare "-" or "/" or a prefix followed only by spaces is ignored instead of
                // being rejected.
                if (arg.length() == 0 || arg.trim().length() == 0){
                    continue; //skip
                }
                // Matching is by prefix and case sensitive, and the first match wins; -d hands
                // SysParms the text after the two-character prefix, while -D hands over the whole
                // token, prefix included.
                if (arg.startsWith("d")){
                    SysParms.parseArg(orgArg.substring(2));
                } else if (arg.startsWith("D")) {
                    MvxDirectoryCL.parseArg(orgArg);
                } else if (arg.startsWith("strts")) {
                    bTSOnly = true;
                } else if (arg.startsWith("strso")) {
                    bServerOnly = true;
                } else if (arg.startsWith("strsu")) {
                    bSubsOnly = true;
                } else if (arg.startsWith("strns")) {
                    bNoServer = true;
                } else if (arg.startsWith("strsb")) {
                    bStrSubsBatch = true;
                } else if (arg.startsWith("strsi")) {
                    bStrSubsInter = true;
                } else if (arg.startsWith("strsa")) {
                    bStrSubsAuto = true;
                } else if (arg.startsWith("strsm")) {
                    bStrSubsMI = true;
                } else if (arg.startsWith("strss")) {
                    bStrSubsSQL = true;
                } else if (arg.startsWith("strsd")) {
                    bStrSubsDebug = true;
                } else if (arg.startsWith("strsr")) {
                    bStrSubsRLA = true;
                } else if (arg.startsWith("strsx")) {
                    bStrSubsX = true;
                } else if (arg.startsWith("strsy")) {
                    bStrSubsY = true;
                } else if (arg.startsWith("strsz")) {
                    bStrSubsZ = true;
                } else if (arg.startsWith("strst")) {
                    bStrSubsTrace = true;
                } else if (arg.startsWith("nolog")) {
                    // Takes effect at once while parsing rather than setting a flag, so it applies
                    // before any later option is read.
                    KQLOG.stopD();
                } else if (arg.startsWith("nomon")) {
                    bMon = false;
                } else if (arg.startsWith("noasj")) {
                    bAsj = false;
                } else if (arg.startsWith("subsn")) {
                    bNotifySubs = true;
                } else if (arg.startsWith("srvn")) {
                    bNotifySrv = true;
                } else if (arg.startsWith("srvf:")) {
                    // The number after the colon is parsed with Integer.parseInt; a non-numeric
                    // value throws NumberFormatException out of parseArgs instead of printing
                    // usage.
                    fSrv = Integer.parseInt(arg.substring(5));
                } else if (arg.startsWith("subsp:")) {
                    subsPort = Integer.parseInt(arg.substring(6));
                } else if (arg.startsWith("nochk")) {
                    bCheck = false;
                } else if (arg.startsWith("suspend")) {
                    bSuspend = true;
                } else if (arg.startsWith("resume")) {
                    bResume = true;
                } else if (arg.startsWith("shutdown")) {
                    bShutdown = true;
                } else if (arg.startsWith("scansubs")) {
                    bScanSubs = true;
                } else if (arg.startsWith("scansrv")) {
                    bScanSrv = true;
                } else if (arg.startsWith("suspend")) {
                    bSuspend = true;
                } else if (arg.startsWith("resume")) {
                    bResume = true;
                } else if (arg.startsWith("shutdown")) {
                    bShutdown = true;
                } else {
                    break idiot;
                }
                // A matched option skips the error report below; only break idiot reaches it.
                continue; // next arg
            }
            System.err.println("Unknown option \"" + orgArg + "\"");
            printUsageInfo();
            return false;
        }
        return true;
    }

    /**
     * print usage info
     */
    private static void printUsageInfo() {
        System.err.println("Usage: java mvx.os.MvxStarter [flags]");
        System.err.println("flags:");
        System.err.println("-strso\tstart only MvxServer");
        System.err.println("-strns\tdo not start MvxServer");

        System.err.println("-strsb\t(pre)start batch MvxSubs");
        System.err.println("-strsi\t(pre)start interactive MvxSubs");
        System.err.println("-strsa\t(pre)start autojob MvxSubs");
        System.err.println("-strsm\t(pre)start MI MvxSubs");
        System.err.println("-strss\t(pre)start SQL Subs");
        System.err.println("-strsd\t(pre)start Debug Subs");
        System.err.println("-strsx\t(pre)start X Subs");
        System.err.println("-strsy\t(pre)start Y Subs");
        System.err.println("-strsz\t(pre)start Z Subs");

        System.err.println("-strsu\tstart only MvxSubs");
        System.err.println("-strts\tstart only TransactionServer");
        System.err.println("-subsp:\tport for MvxSubs");
        System.err.println("-subsn\tnotify MvxSubs startup");
        System.err.println("-nomon\tdo not start Movex server keyboard monitor");
        System.err.println("-noasj\tdo not start Movex Autostart Jobs (CSRVASJ)");
        System.err.println("-nochk\tbypass pre-startup checks");
        System.err.println("-scansubs scan for existing subsystems");
        System.err.println("-scansrv  scan for existing servers");
        System.err.println("-suspend  suspend server (MvxSuperVisor)");
        System.err.println("-resume   resume server (MvxSuperVisor)");
        System.err.println("-shutdown shutdown server (MvxSuperVisor)");
        System.err.println("");
        System.err.println("-D<MvxDirectory parameter:value>");
        System.err.println("");
        SysParms.printUsageInfo();
    }

    /**
     * Entry point
     */
    public static void main(final String[] args) {
        // The launching thread is renamed and does no startup work itself; all of it happens on
        // the MvxStarter thread started below.
        Thread.currentThread().setName("main");
        MvxStarter.args = args;
        MvxThread starter = new MvxStarter();
        starter.start();
    }

    /**
     * Starts the configured components.
     */
    @Override
    public void runThread() {
        // Authorization is set up from the directory before the command line is parsed, so a
        // failure there exits the process even for -suspend, -resume or -shutdown.
        setName("MvxStarter");

        /************* Set Authorization *******/
        initAuthorization();
        
        // parse command line
        if (!parseArgs(args)) {
            System.exit(1);
        }
        // suspend/resume/shutdown
        if (bSuspend) {
            performAction(85, "suspend");
            return;
        }
        if (bResume) {
            performAction(84, "resume");
            return;
        }
        if (bShutdown) {
            performAction(99, "shutdown");
            return;
        }

        // start MvxKbdMonitor
        if (bMon) {
            new MvxKbdMonitor().start();
        }

        KQLOG.I("Movex Java " + mvx.runtime.Version.getMvxVersion() + "." + mvx.runtime.Version.getVersion());

        // start TransactionServer only
        if (bTSOnly) {
            // The stand-alone transaction server is refused when mux is on; the exit status is 0,
            // unlike the other startup failures, which exit with 1.
            if (TransactionServer.mux) {
                KQLOG.E("Sorry, can't start stand-alone transaction server when mux is enabled");
                System.exit(0);
            }
            TransactionServer ts = new TransactionServer();
            ts.createMux();
            ts.start();
            return;
        }
        // pre-startup checks
        if (bCheck && !checkSystemParameters()) {
            KQLOG.E("Pre-startup checks failed, exit");
            System.exit(1);
        }

        // create MvxSupervisor
        if (!bServerOnly && !bSubsOnly) {
            MvxSupervisor msv = MvxSupervisor.construct();
            msv.createMux();
            MDS.createInstance();
            msv.setScan(bScanSrv);
            msv.start();
            msv.waitStart();
        }
        if (!bNoServer && !bSubsOnly) {
            // -srvn only takes effect together with -srvf:, because setNotify is called only on
            // this branch; otherwise the server is built with 2047.
            if (fSrv != -1) {
                MvxServer.setNotify(bNotifySrv);
                MvxServer msv = MvxServer.construct(fSrv);
                msv.createMux();
                msv.setScan(bScanSubs);
                msv.start();
                msv.waitStart();
            } else {
                MvxServer msv = MvxServer.construct(2047);
                msv.createMux();
                msv.setScan(bScanSubs);
                msv.start();
                msv.waitStart();
            }
        }

        // give the server some time to start up
        MvxThread.sleepSeconds(1);
        // The start-up version string is stored in the directory as info parameter
        // boot.version.Movex, so it matches the one logged earlier.
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        String name = mdir.getMovexName();
        mdir.setInfoParameter("boot.version.Movex", mvx.runtime.Version.getMvxVersion() + "." + mvx.runtime.Version.getVersion());
        KQLOG.I(name + " started.");

        // start as subsystem?
        if (bSubsOnly) {
            startAsSubsystem();
        } else {
            prestartSubsystems();
        }

        // The autojobs cycler runs only in the full start-up, neither -strso nor -strsu given, and
        // it can be turned off with -noasj.
        if (bAsj && !bServerOnly && !bSubsOnly) {
            restartAutojobsCycler();
        }
    }

    /**
     * start as subsystem
     */
    private void startAsSubsystem() {
        // Each selected -strs option ORs in its own bit; for example -strsi and -strsb give 1 | 2
        // = 3, and adding -strsd gives 3 | 0x40 = 0x43.
        int flags = 0;

        if (bStrSubsBatch) {
            flags |= 2;
        }
        if (bStrSubsInter) {
            flags |= 1;
        }
        if (bStrSubsMI) {
            flags |= 4;
        }
        if (bStrSubsAuto) {
            flags |= 8;
        }
        if (bStrSubsDebug) {
            flags |= 0x40;
        }
        if (bStrSubsTrace) {
            flags |= 0x400;
        }
        if (bStrSubsX) {
            flags |= 0x80;
        }
        if (bStrSubsY) {
            flags |= 0x100;
        }
        if (bStrSubsZ) {
            flags |= 0x200;
        }
        if (bStrSubsSQL) {
            flags |= 0x10;
        }
        // The subsystem listens on subsPort, 6100 unless -subsp: was given.
        MvxSubs subs = MvxSubs.construct(subsPort, flags);
        subs.createMux();
        subs.setNotify(bNotifySubs);
        subs.start();
    }

    /**
     * pre-start MvxSubs
     */
    private void prestartSubsystems() {
        // Waits 10 seconds, on top of the 1-second pause in runThread, before asking the
        // supervisor for subsystems.
        sleepSeconds(10);
        try {
            // The values are the same bits startAsSubsystem uses, for example 64 = 0x40 for debug;
            // each subsystem is freed as soon as it is obtained, and the caller keeps no
            // reference.
            if (bStrSubsInter) {
                MvxSupervisor.freeSubs(MvxSupervisor.getSubs("", 1));
            }
            if (bStrSubsBatch) {
                MvxSupervisor.freeSubs(MvxSupervisor.getSubs("", 2));
            }
            if (bStrSubsAuto) {
                MvxSupervisor.freeSubs(MvxSupervisor.getSubs("", 8));
            }
            if (bStrSubsMI) {
                MvxSupervisor.freeSubs(MvxSupervisor.getSubs("", 4));
            }
            if (bStrSubsDebug) {
                MvxSupervisor.freeSubs(MvxSupervisor.getSubs("", 64));
            }
            if (bStrSubsX) {
                MvxSupervisor.freeSubs(MvxSupervisor.getSubs("", 128));
            }
            if (bStrSubsY) {
                MvxSupervisor.freeSubs(MvxSupervisor.getSubs("", 256));
            }
            if (bStrSubsZ) {
                MvxSupervisor.freeSubs(MvxSupervisor.getSubs("", 512));
            }
            if (bStrSubsTrace) {
                MvxSupervisor.freeSubs(MvxSupervisor.getSubs("", 1024));
            }
        } catch (Exception ex) {
            KQLOG.EX("Error in MvxStarter.run:", ex);
        }
    }

    /**
     * Authorization
     */
    private void initAuthorization() {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        int authInternal = mdir.getAuthModeInternal();
        int authExternalAPI = mdir.getAuthModeAPI();
        int authExternalME = mdir.getAuthModeMe();
        int authExternalBCI = mdir.getAuthModeBci();
        int authExternalSView = mdir.getAuthModeServerView();
        boolean failedInit = false;
        // Certificates and the keystore are checked only when at least one mode needs them:
        // internal or API equal to 2, BCI or ME above 0, or server view equal to 1.
        if (authInternal == 2
                || authExternalAPI == 2
                || authExternalBCI > 0
                || authExternalME > 0
                || authExternalSView == 1) {

            String ks_name = mdir.getAuthKeystoreName();
            String ks_pwd = mdir.getAuthKeystorePassword();
            String cert_pwd = mdir.getAuthCertificatePassword();
            String dname = mdir.getAuthDistinguishedName();
            // The keystore file is looked up on the class path under mvx/res/, not on the file
            // system.
            URL url = ClassLoader.getSystemResource("mvx/res/" + ks_name);

            // test keystore existence
            if (url == null) {
                KQLOG.E("Could not find configured keystore file " + ks_name
                        + ". System startup failed.");
                failedInit = true;
            }
            // test keys configured
            if (authInternal > 0 && mdir.getCertificatesInternal().isEmpty()) {
                KQLOG.E(FNDMessage.FND0131("auth.mode.internal"));
                failedInit = true;
            }
            else {
                KeyRing.setMode(1, authInternal, this);
            }
            if (authExternalAPI > 0 && mdir.getCertificatesMi().isEmpty()) {
                KQLOG.E(FNDMessage.FND0131("auth.mode.api"));
                failedInit = true;
            }
            else {
                KeyRing.setMode(2, authExternalAPI, this);
            }
            if (authExternalBCI > 0 && mdir.getCertificatesBci().isEmpty()) {
                KQLOG.E(FNDMessage.FND0131("auth.mode.bci"));
                failedInit = true;
            }
            else {
                KeyRing.setMode(3, authExternalBCI, this);
            }
            if (authExternalME > 0 && mdir.getCertificatesMe().isEmpty()) {
                KQLOG.E(FNDMessage.FND0131("auth.mode.me"));
                failedInit = true;
            }
            else {
                KeyRing.setMode(4, authExternalME, this);
            }
            if (authExternalSView > 0) {
                // no certificate check for server view
                KeyRing.setMode(5, authExternalSView, this);
            }
            // test inconsistency
            if (authExternalBCI > 0 && authExternalME == 0) {
                KQLOG.E("If auth.mode.bci is enabled, auth.mode.me has to be enabled as well.");
                failedInit = true;
            }
            // a missing keystore has already been reported above
            if (url != null && !KeyRing.setKeyStore(url.getFile(), ks_pwd, cert_pwd, dname, this)) {
                KQLOG.E("Could not initialize configured keystore Fnd.jks. System startup failed");
                failedInit = true;
            }
            if (failedInit) {
                System.exit(1);
            }
            KQLOG.I("Socket authorization enabled.");
        }
        // Runs whether or not authorization is enabled; an old auth.mode value is only logged and
        // does not stop startup.
        checkForOldValues();
    }

    /**
     * Warn if the replaced auth.mode property is still set
     */
    private void checkForOldValues() {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        // The silent read defaults to 0, so an absent or zero auth.mode gives no warning.
        if(mdir.getParameterIntSilent("auth.mode", 0) != 0) {
            KQLOG.E("The property auth.mode has been replaced. Please read the documentation on how to replace it.");
        }
    }

    /**
     * perform suspend,resume,shutdown
     */
    private static void performAction(int type, String name) {
        // Opens one connection to the supervisor address and port from the directory and writes a
        // short int sequence ending with 98. For example, shutdown with a grace of 60 writes 99,
        // 60, 98, and suspend writes 74, 7, 98.
        try {
            MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
            String address = mdir.getSupervisorAddress();
            int port = mdir.getSupervisorPort();
            MvxSocket sock = new MvxSocket(1, address, port);
            switch (type) {
                case 84:
                    // resume
                    sock.writeInt(74);
                    sock.writeInt(0);
                    break;
                case 85:
                    // suspend
                    sock.writeInt(74);
                    sock.writeInt(7);
                    break;
                default:
                    // shutdown
                    sock.writeInt(type);
                    break;
            }
            if (type == 99) { // 74 takes no grace: a 2 would be read as SUBSCRIBEMSG
                sock.writeInt(mdir.getSysparamsGrace(60));
            }
            sock.writeInt(98);
            sock.flush();
            sock.close();
        } catch (IOException ex) {
            KQLOG.E("Could not " + name + " MvxSuperVisor");
        }
    }
    /**
     * start autojobs cycler thread
     */
    public static void restartAutojobsCycler() {
        CycleAutojobs.restart();
    }

    /**
     * Starts CSRVASJ and, if a lifetime is configured, periodically stops
     * and restarts it.
     */
    private static class CycleAutojobs extends MvxThread {
        /**
         * Holds the one cycler thread; restart replaces it, and it is not guarded by a lock, so
         * restart is expected to be called from one thread at a time.
         */
        static CycleAutojobs inst;

        /**
         * A running cycler is killed first and polled every 10 seconds until it is dead, so two
         * cyclers never run at once when restart is called from a single thread.
         */
        static void restart() {
            if (inst != null) {
                KQLOG.L("Killing autojobs cycler");
                ThreadKiller.kill(inst, 0);
                while (inst.isAlive()) {
                    MvxThread.sleepSeconds(10);
                }
                KQLOG.L("Killed autojobs cycler");
            }
            inst = new CycleAutojobs();
            inst.start();
        }

        CycleAutojobs() {
            setName("CycleAutojobs");
            // Daemon thread, so it does not keep the JVM alive by itself.
            setDaemon(true);
        }

        /**
         * Starts CSRVASJ after 10 seconds and retries every 10 seconds until RemoteJob.start
         * succeeds. With a lifetime of 0 it stops there. Otherwise it checks every 10 seconds.
         * Once the job has run for the lifetime in minutes, it starts EVS015, waits until the
         * supervisor no longer reports a job with findJob(..., 8), waits twice the grace period
         * and then starts CSRVASJ again.
         */
        @Override
        public void runThread() {
            long startTime = System.currentTimeMillis();
            long restartTime = System.currentTimeMillis();
            MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
            int autoTimeout = mdir.getStarterAutoJobsLifetime();

            sleepSeconds(10);
            KQLOG.L("Starting autojobs...");
            while (new RemoteJob().start("CSRVASJ", 0, "", "GB", SysParms.getSYUSR(), "5") == false) {
                sleepSeconds(10);
            }
            KQLOG.L("Autojobs started.");
            if (autoTimeout == 0) {
                return; // bye
            }

            String superAddr = mdir.getSupervisorAddress();
            int superPort = mdir.getSupervisorPort();
            boolean bAsjKilled = false;
            KQLOG.L("Started autojobs cycler");
            while (!isCondemned()) {
                sleepSeconds(10);
                if (isCondemned()) {
                    break;
                }
                long time = System.currentTimeMillis();
                RemoteJob rj = new RemoteJob();

                // stop autojobs
                if (!bAsjKilled && autoTimeout <= (time - startTime) / 60000) {
                    KQLOG.L("Stop autojobs");
                    while (!rj.start("EVS015", 0, "", "GB", SysParms.getSYUSR(), "5")) {
                        sleepSeconds(10);
                    }
                    bAsjKilled = true;
                    restartTime = time;
                    continue;
                }
                // (re)start autojobs
                try {
                    if (bAsjKilled) {
                        // wait until supervisor has terminated killed job
                        ASupervisor aSuper = new ASupervisor(superAddr, superPort);
                        aSuper.connect();
                        // If the supervisor is not reachable, the pass is retried after the next
                        // 10-second sleep.
                        if (!aSuper.isUp()) {
                            continue; // repeat
                        }
                        if (!aSuper.findJob("", "", "", 8)) {
                            sleepSeconds(SysParms.getGRACE() * 2);
                            // job has been killed, start a new one
                            KQLOG.L("Start autojobs.");
                            while (!rj.start("CSRVASJ", 0, "", "GB", SysParms.getSYUSR(), "5")) {
                                sleepSeconds(10);
                            }
                            startTime = System.currentTimeMillis();
                            bAsjKilled = false;
                            KQLOG.L("Restart autojobs finished");
                        } else {
                            // check if stuck
                            if ((time - restartTime) / 1000 > SysParms.getGRACE() * 2) {
                                KQLOG.L("Stop autojobs repeated");
                                bAsjKilled = false;
                            }

                        }
                        aSuper.release();
                    }
                } catch (Exception ex) {
                    KQLOG.EX("Error in CycleAutojobs", ex);
                }
            }
        }
    }

    /* check parameters for consistency */
    static boolean checkSystemParameters() {
        // Each selected component is given its own CheckToken and must call setDone on it,
        // possibly from another thread. Errors are written to the token with errorLog.
        if (KQLOG.debF) {
            KQLOG.D("Pre-startup checks...");
        }
        ArrayList<CheckToken> checkTokens = new ArrayList<CheckToken>();
        // The KQLOG check runs first and on its own; if it fails, no component check is started.
        if(!KQLOG.checkParameters()) {
            return false;
        }
        if (!bSubsOnly && !bServerOnly) {
            CheckToken ct;
            checkTokens.add(ct = new CheckToken("DatabaseMetaData"));
            ConfigData.checkParameters(ct);
        }
        CheckToken ct;
        checkTokens.add(ct = new CheckToken("DALConnection"));
        TaskManager.checkParameters(ct);
        // fSrv is -1 unless -srvf: was given, so the MvxSubs check runs by default and is skipped
        // only for -srvf:0.
        if (fSrv != 0 && !bSubsOnly && !bNoServer) {
            checkTokens.add(ct = new CheckToken("MvxSubs"));
            MvxSubs.checkParameters(ct);
        }
        if (!bSubsOnly && !bServerOnly) {
            checkTokens.add(ct = new CheckToken("MvxSupervisor"));
            MvxSupervisor.checkParameters(ct);
        }
        if (!bSubsOnly && !bNoServer) {
            checkTokens.add(ct = new CheckToken("MvxServer"));
            MvxServer.checkParameters(ct);
        }
        if (!bSubsOnly && !bServerOnly) {
            checkTokens.add(ct = new CheckToken("BCIDispatcher"));
            BCIDispatcher.checkParameters(ct);
        }
        if (!bSubsOnly && !bServerOnly) {
            checkTokens.add(ct = new CheckToken("BatchDispatcher"));
            BatchDispatcher.checkParameters(ct);
        }
        if (!bSubsOnly && !bServerOnly) {
            checkTokens.add(ct = new CheckToken("MEDispatcher"));
            MEDispatcher.checkParameters(ct);
        }
        if (bSubsOnly) {
            checkTokens.add(ct = new CheckToken("MvxSubs"));
            MvxSubs.checkParameters(ct, subsPort);
        }
        boolean rc = true;
        // Polls the list without pausing until every token is done. Finished tokens are removed
        // and their logged errors printed, and one failure makes the result false after all tokens
        // are done.
        while (checkTokens.size() > 0) {
            for (Iterator<CheckToken> it = checkTokens.iterator(); it.hasNext();) {
                CheckToken ct1 = (CheckToken) it.next();
                if (ct1.isDone()) {
                    it.remove();
                    if (ct1.isError()) {
                        KQLOG.E("FAILED Startup check:");
                        ArrayList log = ct1.getLog();
                        for (int i = 0; i < log.size(); i++) {
                            KQLOG.E("->" + ct1.getName() + " " + log.get(i));
                        }
                        rc = false;
                    }
                }
            }
        }
        if (!rc) {
            return false;
        }
        if (KQLOG.debF) {
            KQLOG.D("Pre-startup checks OK.");
        }
        return true;
    }

    // pre-startup check token
    public static class CheckToken {
        /**
         * The token name is used as the prefix of every error line printed for this check.
         */
        private String name;
        /**
         * Stays null until the first errorLog call, so getLog returns null for a check without
         * errors.
         */
        private ArrayList log = null;
        /**
         * A one-element array used as both the done flag and the monitor for waitFor and setDone;
         * 1 means done.
         */
        private int[] state = new int[1];

        /**
         * Holds the creation time until setDone and then the elapsed milliseconds; for example
         * created at 1000 and done at 1250, it becomes 250.
         */
        private long start;

        public CheckToken(String name) {
            if (KQLOG.debF) {
                KQLOG.D("Startup check " + name + "...");
            }
            this.name = name;
            start = System.currentTimeMillis();
        }

        public ArrayList getLog() {
            return log;
        }

        public String getName() {
            return name;
        }

        public void errorLog(String msg) {
            if (log == null) {
                log = new ArrayList();
            }
            log.add(msg);
        }

        /**
         * Any logged message counts as failure, whatever its text.
         */
        public boolean isError() {
            return (log != null);
        }

        public boolean isDone() {
            synchronized (state) {
                return state[0] == 1;
            }
            
        }

        /**
         * Blocks until setDone has run. It returns true both when the wait is interrupted and when
         * errors were logged, so callers treat an interrupt as a failure.
         */
        public boolean waitFor() {
            synchronized (state) {
                while (state[0] != 1) {
                    try {
                        state.wait();
                    } catch (InterruptedException ie) {
                        return true;
                    }
                }
            }
            return isError();
        }

        /**
         * check thread done (called from another thread)
         */
        public void setDone() {
            // Must be called only once: a second call would subtract the elapsed time from itself.
            start= System.currentTimeMillis()-start;
            if(KQLOG.debF)
                KQLOG.D("Startup check "+name+(isError()?" FAILED":" OK")+" ("+start+" ms.)");
            // The flag is set under the monitor and all waiters are woken, so waitFor and isDone
            // see it.
            synchronized (state){
                state[0]= 1;
                state.notifyAll();
            }
        }
    }
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/27 $";
    
    /*********** handshake logging *****************/
    @Override
    public void D(String message) {
        // KeyRing handshake messages go to the server log: D and concept to debug output, E to the
        // error log.
        KQLOG.D(message);
    }

    @Override
    public void E(String message) {
        KQLOG.E(message);
        
    }

    @Override
    public void concept(String message) {
        KQLOG.D(message);
    }
}
