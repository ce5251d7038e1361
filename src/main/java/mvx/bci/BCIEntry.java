/*
 * Holds one logged-in session and its company context. logon connects to the dispatcher and logs
 * on over the session socket. createBCISocket then opens a second socket for requests and
 * announces it, with company, division and language, over that session socket. sendMPD exchanges
 * request and response messages on the second socket, so createBCISocket must run first.
 * initUserInfo and initUserInfoInteractive fill the profile fields and view path from programs run
 * over the session socket. changeEnvironment rebuilds the request socket for a new company and
 * division. The running flag makes logoff and changeEnvironment hold off while a request is in
 * flight.
 */
package mvx.bci;

import com.intentia.movex.mpd.protocol.messages.ErrorMessage;
import com.intentia.movex.mpd.protocol.messages.ExecuteRequest;
import com.intentia.movex.mpd.protocol.messages.ExecuteResponse;
import com.intentia.movex.mpd.protocol.messages.IMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mvx.os.movexExplorer.MEConstants;
import mvx.os.movexExplorer.MESocket;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * 
 * Maps a BCI request session.
 * 
 *
 */
public class BCIEntry {

    /** Character mode */
    public static int charMode = MEConstants.MECHARMODE;

    /** Session user */
    private String USER;
    
    /** Session password */
    private String PWD;
    
    /** Environment to which we are logged in. */
    private String ENV;


    /** Company number */
    public int CONO;
    /** Division code */
    public MvxString DIVI = new MvxString(3);
    /** Language code */
    public MvxString LANC = new MvxString(2);
    
    /* Data from MES101. */
    public MvxString COFN = new MvxString(40);
    public MvxString DIFN = new MvxString(36);
    public MvxString WHLO = new MvxString(3);
    public MvxString USFN = new MvxString(40);
    public MvxString DFMN = new MvxString(10);
    public MvxString MNVR = new MvxString(10);
    /**
     * MNLC, MNMN and TLVA are filled by extractMES101 with widths 1, 1 and 2, read in that order
     * right after MNVR.
     */
    public int MNLC = 0;  // 1N
    public int MNMN = 0;  // 1N
    public int TLVA = 0;  // 2P 

    /**
     * Semicolon-joined list built by extractViewPath; null until initUserInfoInteractive succeeds,
     * and an empty string when every slot read is blank.
     */
    public String VIEW_PATH = null;


    /**  flag for: user profile fetched through MES101 */
    private boolean userInfoFetched = false;

    /**  flag for: also need GET user profile, interactive style */
    private boolean userInfoInteractiveFetched = false;

    /** When not conected: cause of failure */
    private String error;
    
    /** When running and logged in */
    private boolean connected = false;
    
    /** time of last use of the session */
    private long unusedTime = 0;

    /** true while a request is being sent */
    private boolean running = false;

    /** Return code from logon */
    private int returnCode = 0;
    
    /** The socket connection for the user session */
    private MESocket ms = null;

    /** The socket connection for BCI sessions */
    private MESocket bciSocket = null;

    /** Server address to Supervisor and the ME dispatcher */
    private static String addr = null;
    /** ME Dispatcher Port */
    private static int port = -1;

    static {
        // The address and port are resolved once when the class loads and are shared by every
        // logon.
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        addr = mdir.getSupervisorAddress();
        port = mdir.getMeDispatcherPort();
    }

    /**
     * Private constructor to enforce usage of factory method 
     */
    private BCIEntry(MESocket sock, String user, String pwd, String env) {
        this.USER = user;
        this.PWD = pwd;
        ENV = env;
        this.ms = sock;
        // Starts the idle clock at creation, so getUnusedTime counts from logon until the first
        // successful sendMPD.
        unusedTime = System.currentTimeMillis();
    }
    
    /**
     * Factory method used to access server.
     * Encapsulates server side login actions.
     * @param user user id
     * @param pwd password
     * @param env environment code
     * @return a BCIEntry representing the logged in user. 
     */
    public static BCIEntry logon(String user, String pwd, String env, boolean untrustedUser) {
        MESocket msocket = null;

        int retC = 0;
        try {
            // If no socket comes back, logon is not attempted and null is returned below.
            msocket = MEConnection.connectMEPGC(addr, port);
            if (msocket != null) {
                retC = MEConnection.logonMEPGC(msocket, user, pwd, env, untrustedUser);
            }
	    } catch (IOException e) {
            KQLOG.E("BCIEntry.logon() - Can not connect to server :" + e);
            return null;
	    }

        // An entry is returned whenever the socket opened, even if the logon return code is
        // nonzero, so callers must check getReturnCode.
        if (msocket != null) {
            BCIEntry ent = new BCIEntry(msocket, user, pwd, env);
            ent.returnCode = retC; 
            return ent;
        }
        return null;
    }



    /**
     * Returns false and does nothing while sendMPD runs; otherwise it returns true even when
     * closing fails, since the IOException is only logged.
     */
    public boolean logoff() {
        if (!running) {
            try {
                MEConnection.disconnect(ms);
                KQLOG.C(128, "Logoff bci user " + USER);

                if (bciSocket != null)
                    bciSocket.close();
            } catch (IOException e) {
                KQLOG.E("BCIEntry.logoff() - unable to logoff user " + USER + " (error: " + e + ")");
            }
            return true;
        }
        return false;
    }

    public IMessage sendMPD(ExecuteRequest req) throws IOException {
        KQLOG.C(128, "RUN BCI XML:");

        Object o = null;

        running = true;
        try {
        // Locking the request socket keeps one request and its response from interleaving with
        // another thread's; if createBCISocket has not run, bciSocket is null and this throws
        // NullPointerException.
        synchronized (bciSocket) {
            OutputStream os = bciSocket.getSocket().getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeInt(req.MESSAGE_TYPE);
            // These properties are set before serializing, so the session's current company,
            // division and language replace any values the caller put in the MPD.
            req.getMPD().setProperty("CONO", "" + CONO);
            req.getMPD().setProperty("DIVI", DIVI.toString());  
            req.getMPD().setProperty("LANG", LANC.toString());  
            
            req.serialize(dos);

            InputStream is = bciSocket.getSocket().getInputStream();
            DataInputStream dis = new DataInputStream(is);
            // The type read first decides which message class parses the rest of the reply.
            int type = dis.readInt();

            // type 1 is an error message
            if (type == 1) {
                o = new ErrorMessage();
            } else {
                o = new ExecuteResponse();
            }

            ((IMessage) o).deserialize(dis);
        }
        } finally {
            // Cleared in finally so a failed exchange does not leave logoff and changeEnvironment
            // blocked for good.
            running = false;
        }
        // Only reached on success, so a failed exchange does not reset the idle clock.
        unusedTime = System.currentTimeMillis();

        return (IMessage) o;
    }

    /**
     * Order matters: the server socket opens first so its port can be sent; the session socket
     * then gets the code, a record with two blank fields, CONO as three characters, DIVI, LANC and
     * two spaces, and finally the port, and after the flush the socket taken from mepr becomes the
     * request socket.
     */
    public void createBCISocket() {
        KQLOG.D("create new BCI Socket!");
        MEServerSocket mepr = MEServerSocket.createMEServerSocket();
        int localPort = mepr.getPort();
        ms.writeInt(434522);

        MvxRecord mr = new MvxRecord(56);
        mr.set("", 8);
        mr.set("", 10);
        MvxString ts = new MvxString(3);
        ts.move(CONO);
        mr.set(ts); // CONO
        mr.set(DIVI); // DIVI
        mr.set(LANC); // LANG
        mr.set("  ");
        byte[] b = mr.trim();
        ms.writeRawData(b);
        ms.writeInt(localPort);
        ms.flush();

        bciSocket = mepr.getSocket();
        KQLOG.C(128, "New environment ready(CONO=" + CONO + ",DIVI=" + DIVI + ")!");
    }

    public boolean changeEnvironment(int newCONO, String newDIVI) {

        boolean okToChange = false;
        try {
            MESocket prSock = MEConnection.getMEProgramRunner(ms);
            okToChange = MEConnection.runMES060(prSock, USER, newCONO, newDIVI);
            MEConnection.disconnect(prSock);
        } catch (IOException e) {
            e.printStackTrace();
            okToChange = false;
        }

        // The old request socket is closed and the fields updated before createBCISocket, so the
        // new socket is announced with the new CONO and DIVI.
        if (okToChange && !running) {
            if (bciSocket != null)
                bciSocket.close();
            
            DIVI.move(newDIVI);
            CONO = newCONO;

            createBCISocket();
            // Only a view path fetched before is refreshed, because it was read under the old
            // company and division.
            if (userInfoInteractiveFetched) {
                userInfoInteractiveFetched = false;
                initUserInfoInteractive();
            }

            okToChange = true;
        }

        return okToChange;
    }

    /**
     * Fetches at most once; after a success, later calls return true without contacting the
     * server.
     */
    public boolean initUserInfo() {
        if (!userInfoFetched) {
            try {
                MESocket prSock = MEConnection.getMEProgramRunner(ms);
                MvxRecord mes101 = MEConnection.runMES101(prSock);
                MEConnection.disconnect(prSock);
                
                extractMES101(mes101);
                userInfoFetched = true;
            } catch (IOException e) {
                userInfoFetched = false;
            }
            
            // A zero company with a blank division counts as a failed fetch, so the next call
            // tries again.
            if (CONO == 0 && DIVI.isBlank()) {
                userInfoFetched = false;
            }
        }
        return userInfoFetched;
    }

    public boolean initUserInfoInteractive() {
        if (!userInfoInteractiveFetched) {
            try {
                // Unlike the MES101 runner, this one is opened with the session's company,
                // division and language, so the view path depends on them.
                MESocket prSock = MEConnection.getMEProgramRunner(ms, CONO, DIVI, LANC);
                MvxRecord vPath = MEConnection.runCGETL30(prSock);
                extractViewPath(vPath);
                MEConnection.disconnect(prSock);
                
                userInfoInteractiveFetched = true;
            } catch (IOException e) {
                userInfoInteractiveFetched = false;
            }
        }
        return userInfoInteractiveFetched;
    }


    /**
     * Reads 25 thirty-character slots from offset 900, trims each and joins the non-blank ones
     * with semicolons; slots A, blank, B give "A;B". The local ms hides the socket field.
     */
    private void extractViewPath(MvxRecord params) {
        MvxString ms = new MvxString(30);
        params.bufferPointer = 900;
        StringBuffer viewPath = null;
        for (int i = 0; i < 25; i++) {
            params.getStringAlfa(ms);
            if (! ms.isBlank()) {
                if (viewPath == null) {
                    viewPath = new StringBuffer();
                } else {
                    viewPath.append(";");
                }
                viewPath.append(ms.toStringRTrim().trim());
            }
        }
        
        VIEW_PATH = viewPath != null? viewPath.toString() : "";
    }

    /**
     * Fields are read one after another from offset 6, so the order of reads must match the record
     * layout; the three-character field between DIVI and LANC is read and dropped.
     */
    public void extractMES101(MvxRecord mesResp) throws IOException {
        mesResp.bufferPointer = 6;
        CONO = mesResp.getInt(3);
        mesResp.getStringAlfa(DIVI);
        MvxString ignore = new MvxString(3);
        mesResp.getStringAlfa(ignore);
        mesResp.getStringAlfa(LANC);
        mesResp.getStringAlfa(COFN);
        mesResp.getStringAlfa(DIFN);
        mesResp.getStringAlfa(WHLO);
        mesResp.getStringAlfa(USFN);
        mesResp.getStringAlfa(DFMN);
        mesResp.getStringAlfa(MNVR);
        MNLC = mesResp.getInt(1);
        MNMN = mesResp.getInt(1);
        TLVA = mesResp.getInt(2);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isRunning() {
        return running;
    }

    public String getError() {
        return error;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public boolean checkPassword(String pwd) {
        // The reference check lets two nulls match; otherwise equals runs only on a non-null
        // argument.
        return pwd == PWD || (pwd != null && pwd.equals(PWD));
    }

    public long getUnusedTime() {
        // Milliseconds since construction or the last successful sendMPD.
        return System.currentTimeMillis() - unusedTime;
    }

    public String getUserId() {
        return USER;
    }

    public String getPwd() {
        return PWD;
    }
    
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/16 $";

}
