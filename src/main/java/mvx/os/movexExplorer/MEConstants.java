/*
 * Holds the shared integer codes of the explorer protocol, such as request types, result and error
 * codes, and read and send modes. It also holds three settings that a static block reads from the
 * directory once, when the class loads. These are the character mode the display side assumes and
 * the heartbeat timeout in seconds and in milliseconds. The two timeouts are final, so directory
 * changes made after loading are not seen.
 */
package mvx.os.movexExplorer;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;

public class MEConstants {
    public static final int serverProtocolVersion=2; //The ProrocolVersion of the server

    /**
     * The static block sets this to 1 when the configured mode is EBCDIC in any letter case, and
     * to 0 for any other value. It is not final, so other code can reassign it.
     */
    public static int MECHARMODE;  //which charmode does the dsp believe to use? ASCII/EBCDIC

    public static final int MVXPING=0x6A5; //Ping
    public static final int MVXPINGRESPONS=42; //Ping responds with 42;

    public static final int MVXLOGON =          921667;
    public static final int MVXLOGON_HB =       921668;
    public static final int MVXLOGON_VERIFY=    921669;

    public static final int MVXPROGRAM =            365261;
    public static final int MVXNG_PROGRAM =         365262;
    public static final int MVXNG_PROGRAM_HB =      365263;
    public static final int MVXPROGRAM_TRUSTED =    365264;
    public static final int MVXMOVEXFUNCTION =          534521;
    public static final int MVXNG_MOVEXFUNCTION =       534522;
    public static final int MVXNG_MOVEXFUNCTION_HB =    534523;
    public static final int MVXMOVEXFUNCTION_TRUSTED =  534524;

    public static final int BCIMOVEXFUNCTION = 434522;
    public static final int BCIMOVEXFUNCTION_TRUSTED = 434523;

    public static final int MVXPGM_SP =         753987;
    public static final int MVXNG_PGM_SP =      753988;
    public static final int MVXNG_PGM_SP_HB =   753989; 

    // Create sp on server and call
    public static final int MVXFNC_SP =             753982;
    public static final int MVXNG_FNC_SP =          753983;
    public static final int MVXNG_FNC_SP_HB =       753984; 

    public static final int MVXKILLSERVER =     91289182;
    public static final int MVXHEARTBEAT =      43112;

    public static final int MVXEXECUTE =        237523;
    public static final int MVXENDPGMSVR =      3487634;
    public static final int MVXREAD =           47635;
    public static final int MVXWRITE =          1298713;
    public static final int MVXFLUSH =          23978612;
    public static final int MVXRUN =            921346;

    public static final int MVXFREEFORMAT =         999998;

    public static final int MVXTESTDATA = 999999;    //sending testdata to a session

    public static final int CPF2203 =           101;
    public static final int CPF2204 =           102;
    public static final int CPF2213 =           103;
    public static final int CPF2217 =           104;
    public static final int CPF2225 =           105;
    public static final int CPF22AD =           106;
    public static final int CPF22E2 =           107;

    public static final int CPF22E3 =           108;
    public static final int CPF22E4 =           109;
    public static final int CPF22E5 =           110;
    public static final int CPF22E6 =           111;
    public static final int CPF22E7 =           112;
    public static final int CPF22E9 =           113;
    public static final int CPF3C90 =           114;

    public static final int CPF3CF1 =           115;
    public static final int CPF9872 =           116;

    public static final int MVXNOTLICENSED =    201;
    /**
     * This shares the value 107 with CPF22E2, so a code of 107 alone cannot tell the two apart.
     */
    public static final int MVXNOTALLOWED =     107;
    public static final int MVXVERIFIED =       401;
    public static final int MVXVERIFIED_SERVERVERSION = 402;

    public static final int MVXSERVEROVERLOADED =    510;
    public static final int MVXSERVERMAINTENANCE =   511;

    public static final int MVXSERVER_OUT_OF_CONNECTIONS = 501;
    public static final int MVX_NO_CONNECTION =            502;
    public static final int MVX_END_CONVERSATION =         503;
    public static final int MVX_ALREADY_CONNECTED =        504;
    public static final int MVX_CONNECTION_FAILED=         505;
    public static final int MVX_ALREADY_DISCONNECTED=      506;
    public static final int MVX_FAILED=                    507;
    public static final int MVX_OK=                        508;

    public static final int MVX_READMODE=19;
    public static final int MVX_SENDMODE=20;

    /**
     * These are blank finals, and the static block below is the only place that assigns them.
     */
    public static final int ME_HB_TIMEOUT_SECS;
    public static final int ME_HB_TIMEOUT_MS;

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/9 $";

    
    
    static{
        // Runs once at class load. An exception from these directory lookups aborts class
        // initialization with an ExceptionInInitializerError.
        MvxDirectoryShim  mdir = MvxDirectoryProvider.getDirectory();
        
        // mode must not be null, because equalsIgnoreCase is called on it directly.
        String mode = mdir.getMeDspCharmode();
        if(mode.equalsIgnoreCase("EBCDIC"))
            MECHARMODE =1;
        else
            MECHARMODE =0;
        
        // The value read is clamped to a floor of 20 seconds: a configured 5 becomes 20, while 900
        // stays 900.
        int timeout = mdir.getMeDspTimeout(900);
        if (timeout < 20) {
            timeout = 20;
        }
        ME_HB_TIMEOUT_SECS = timeout;
        // Adds two seconds of slack before converting to milliseconds. For example, 900 seconds
        // gives (900 + 2) * 1000 = 902000 ms, and the 20-second floor gives 22000 ms.
        ME_HB_TIMEOUT_MS = (ME_HB_TIMEOUT_SECS + 2) * 1000;


    }
}
