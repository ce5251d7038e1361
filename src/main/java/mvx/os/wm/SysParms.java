/*
 * Holds run-time system settings as static fields with built-in defaults. When the class loads,
 * its static block calls initParameters, which replaces several defaults with directory values and
 * decodes the KQLOG mode string into four logging flags. parseArg can later override single
 * settings from "NAME:value" flags. It writes each handled value back to the directory as a
 * boot.sysparms.NAME info parameter. The getters return the current fields.
 */
package mvx.os.wm;

import mvx.util.KQLOG;

/**
 * Run-time system parameters, read from the directory and from system flags (see parseArg):
 * NOSBM - start submit jobs locally
 * CLSRU - classloaders are reused or not
 * KQLOG - general level for UE system logging
 * KQLOGI, KQLOGT, KQLOGL - further KQLOG logging levels
 * TSTAMP - timestamp in KQLOG messages
 * BACKLOG - number of lines backlogged, 0 is off
 * PROFF - turn on/off profiler
 */
public class SysParms {

    /**
     * Defaults. The field initializers run before the static block at the end of the class, so
     * values read by initParameters replace them. NOSBM, PROFF, SYUSR and PSWVALID are set only by
     * parseArg, and SYSTICK is never changed in this class.
     */
    private static boolean bNOSBM = false;
    private static boolean bCLSRU = true;
    private static boolean bKQLOG = true;
    private static boolean bKQLOGI = true;
    private static boolean bKQLOGT = true;
    private static boolean bKQLOGL = true;
    private static boolean bTSTAMP = true;
    private static int iBACKLOG = 0;
    private static boolean bPROFF = false;
    private static int iGRACE = 5; // thread killing grace period in seconds
    private static String SYUSR = "MOVEX";
    private static String PSWVALID = "DUMMY";
    private static int passwordValidation = 0; // default DUMMY
    private static int iLOGOUT = 1;
    private static int iLOGCHG = 1440;
    private static int iLOGCOM = -1;
    private static int SYSTICK = 10;


    static void initParameters() {

        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

        bCLSRU = mdir.getSysparamsCLSRU();
        bTSTAMP = mdir.getSysparamsTstamp();
        iLOGOUT = mdir.getSysparamsLogout(iLOGOUT);
        iLOGCHG = mdir.getSysparamsLogChg(iLOGCHG);

        iLOGCOM = mdir.getSysparamsLogCom(iLOGCOM);

        // The first character decides the mode. '0' turns all four levels off and '1' turns them
        // all on. Anything else starts from all off and enables a level for each D, I, T or L
        // found, ignoring other characters, so "DL" enables only the general and L levels. The
        // string must be non-empty, because its first character is read unconditionally.
        String kql = mdir.getSysparamsKQLOG();
        // '0' turns all KQLOG levels off
        if (kql.charAt(0) == '0') {
            bKQLOG = false;
            bKQLOGI = false;
            bKQLOGT = false;
            bKQLOGL = false;
        } else {
            if (kql.charAt(0) == '1') {
                // Global turn it on
                bKQLOG = true;
                bKQLOGI = true;
                bKQLOGT = true;
                bKQLOGL = true;
            } else {
                // Otherwise - give mode
                bKQLOG = false;
                bKQLOGI = false;
                bKQLOGT = false;
                bKQLOGL = false;
                for (int i = 0; i < kql.length(); i++) {
                    switch (kql.charAt(i)) {
                        case 'D':
                            bKQLOG = true;
                            break;
                        case 'I':
                            bKQLOGI = true;
                            break;
                        case 'T':
                            bKQLOGT = true;
                            break;
                        case 'L':
                            bKQLOGL = true;
                            break;
                    }
                }
            }
        }
        iBACKLOG = mdir.getSysparamsBacklog(iBACKLOG);
        iGRACE = mdir.getSysparamsGrace(iGRACE);
    }

    public static boolean getNOSBM() {
        return bNOSBM;
    }

    public static boolean getCLSRU() {
        return bCLSRU;
    }

    public static boolean getKQLOG() {
        return bKQLOG;
    }

    public static boolean getKQLOGI() {
        return bKQLOGI;
    }

    public static boolean getKQLOGT() {
        return bKQLOGT;
    }

    public static boolean getKQLOGL() {
        return bKQLOGL;
    }

    public static int getBACKLOG() {
        return iBACKLOG;
    }

    public static boolean getTSTAMP() {
        return bTSTAMP;
    }

    public static boolean getPROFF() {
        return bPROFF;
    }

    public static int getGRACE() {
        return iGRACE;
    }

    public static String getSYUSR() {
        return SYUSR;
    }

    /**
     * Returns the numeric mode decoded by parseArg, not the PSWVALID text.
     */
    public static int getPSWVALID() {
        return passwordValidation;
    }

    public static int getLOGOUT() {
        return iLOGOUT;
    }

    public static int getLOGCHG() {
        return iLOGCHG;
    }

    public static int getLOGCOM() {
        return iLOGCOM;
    }
    
	public static int getSYSTICK() {
		return SYSTICK;
	}

    /**
     * Writes the flag summary to standard error; it is text only and does not drive parseArg.
     */
    public static void printUsageInfo() {
        System.err.println("system flags: /dXXXXX:value");
        System.err.println("NOSBM:<0|1> start submit jobs locally");
        System.err.println("CLSCH:<0|1> classloader, cache classes");
        System.err.println("CLSLD:<0|1> classloader, custom loader");
        System.err.println("CLSRU:<0|1> classloader, reuse instances");
        System.err.println("CLSPR:<0|1> classloader, print class file location");
        System.err.println("KQLOG:<0|1> turn off/on KQLOG debugging");
        System.err.println("BACKLOG:<lines> Nr of lines backlog, 0 off");
        System.err.println("TSTAMP:<0|1> turn off/on log timestamp printing");
        System.err.println("PROFF:<0|1> turn off/on profiler");
        System.err.println("GRACE:<seconds> thread killing grace period");
        System.err.println("SYUSR:<name> system user name");
        System.err.println("PSWVALID:<DUMMY|AS400|NT|LDAP|MDS> password validation type");
        System.err.println("LOGOUT:<0|1|2|3> change KQLOG output nothing/screen/file/tfile");
        System.err.println("LOGCHG:<minutes> log change value (time), if LOGOUT:3");
        System.err.println("LOGCOM:<number> component log value (bits)");
        System.err.println("");
    }

    /**
     * Matches the argument by prefix in a fixed order; the first match wins, and anything
     * unmatched is logged as unknown. Boolean flags are true only when the character right after
     * the colon is '1', so "NOSBM:0" and "NOSBM:yes" are both false. A flag with nothing after the
     * colon throws StringIndexOutOfBoundsException.
     */
    public static void parseArg(String arg) {
        IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);

        if (arg.startsWith("NOSBM:")) {
            bNOSBM = arg.charAt(6) == '1';
            if (KQLOG.debF) KQLOG.D("NOSBM=" + bNOSBM);
            mdir.setInfoParameter("boot.sysparms.NOSBM", ((Boolean) bNOSBM).toString());
        } else if (arg.startsWith("CLSRU:")) {
            bCLSRU = arg.charAt(6) == '1';
            if (KQLOG.debF) KQLOG.D("CLSRU=" + bCLSRU);
            mdir.setInfoParameter("boot.sysparms.CLSRU", ((Boolean) bCLSRU).toString());
        } else if (arg.startsWith("KQLOG:")) {
            bKQLOG = arg.charAt(6) == '1';
            if (KQLOG.debF) KQLOG.D("KQLOG=" + bKQLOG);
            mdir.setInfoParameter("boot.sysparms.KQLOG", ((Boolean) bKQLOG).toString());
        } else if (arg.startsWith("TSTAMP:")) {
            bTSTAMP = arg.charAt(7) == '1';
            if (KQLOG.debF) KQLOG.D("TSTAMP=" + bTSTAMP);
            mdir.setInfoParameter("boot.sysparms.TSTAMP", ((Boolean) bTSTAMP).toString());
        } else if (arg.startsWith("GRACE:")) {
            try {
                // A value that is not an integer is logged and the previous value is kept, and
                // that kept value is still written to the directory. The other numeric flags
                // behave the same way.
                iGRACE = Integer.parseInt(arg.substring(6, arg.length()));
            } catch (NumberFormatException ex) {
                KQLOG.E("Invalid parameter:" + arg);
            }
            if (KQLOG.debF) KQLOG.D("GRACE=" + iGRACE);
            mdir.setInfoParameter("boot.sysparms.GRACE", ((Integer) iGRACE).toString());
        } else if (arg.startsWith("BACKLOG:")) {
            try {
                iBACKLOG = Integer.parseInt(arg.substring(8, arg.length()));
            } catch (NumberFormatException ex) {
                KQLOG.E("Invalid parameter:" + arg);
            }
            if (KQLOG.debF) KQLOG.D("BACKLOG=" + iBACKLOG);
            mdir.setInfoParameter("boot.sysparms.BACKLOG", ((Integer) iBACKLOG).toString());
        } else if (arg.startsWith("SYUSR:")) {
            // Everything after the colon is taken as is, including an empty string.
            SYUSR = arg.substring(6);
            if (KQLOG.debF) KQLOG.D("SYUSR=" + SYUSR);
            mdir.setInfoParameter("boot.sysparms.SYUSR", SYUSR);
        } else if (arg.startsWith("PROFF:")) {
            bPROFF = arg.charAt(6) == '1';
            if (KQLOG.debF) KQLOG.D("PROFF=" + bPROFF);
            mdir.setInfoParameter("boot.sysparms.PROFF", ((Boolean) bPROFF).toString());
        } else if (arg.startsWith("PSWVALID:")) {
            // The mode is chosen by prefix: DUMMY 0, AS400 1, SQL 2, NT 3, LDAP 4, MDS 5 and
            // LDAPV2 6. LDAPV2 must be tested before LDAP because it also starts with LDAP. For an
            // unrecognised value the number keeps its previous value, 0 unless set earlier, while
            // the raw text is still stored and written to the directory.
            PSWVALID = arg.substring(9);
            if (PSWVALID.startsWith("DUMMY")) passwordValidation = 0;
            else if (PSWVALID.startsWith("AS400")) passwordValidation = 1;
            else if (PSWVALID.startsWith("SQL")) passwordValidation = 2;
            else if (PSWVALID.startsWith("NT")) passwordValidation = 3;
            else if (PSWVALID.startsWith("LDAPV2")) passwordValidation = 6;
            else if (PSWVALID.startsWith("LDAP")) passwordValidation = 4;
            else if (PSWVALID.startsWith("MDS")) passwordValidation = 5;
            else KQLOG.E(PSWVALID + " is invalid input for PSWVALID, valid input for are: DUMMY, AS400, NT, LDAP, MDS. DUMMY will be used\n");
            if (KQLOG.debF) KQLOG.D("PasswordValidation(PSWVALID)=" + PSWVALID);
            mdir.setInfoParameter("boot.sysparms.PSWVALID", PSWVALID);
        } else if (arg.startsWith("LOGOUT:")) {
            try {
                iLOGOUT = Integer.parseInt(arg.substring(7, arg.length()));
            } catch (NumberFormatException ex) {
                KQLOG.E("Invalid parameter:" + arg);
            }
            if (KQLOG.debF) KQLOG.D("LOGOUT=" + iLOGOUT);
            mdir.setInfoParameter("boot.sysparms.LOGOUT", ((Integer) iLOGOUT).toString());
        } else if (arg.startsWith("LOGCHG:")) {
            try {
                iLOGCHG = Integer.parseInt(arg.substring(7, arg.length()));
            } catch (NumberFormatException ex) {
                KQLOG.E("Invalid parameter:" + arg);
            }
            if (KQLOG.debF) KQLOG.D("LOGCHG=" + iLOGCHG);
            mdir.setInfoParameter("boot.sysparms.LOGCHG", ((Integer) iLOGCHG).toString());
        } else if (arg.startsWith("LOGCOM:")) {
            try {
                iLOGCOM = Integer.parseInt(arg.substring(7, arg.length()));
            } catch (NumberFormatException ex) {
                KQLOG.E("Invalid parameter:" + arg);
            }
            if (KQLOG.debF) KQLOG.D("LOGCOM=" + iLOGCOM);
            mdir.setInfoParameter("boot.sysparms.LOGCOM", ((Integer) iLOGCOM).toString());
        } else {
            KQLOG.E("Unknown system parameter: " + arg);
        }
    }

	static {
		// Runs after all the field initializers above, because static initializers execute in
		// source order. Moving this block above the fields would let their defaults overwrite the
		// directory values.
		initParameters();
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $"; 
}
