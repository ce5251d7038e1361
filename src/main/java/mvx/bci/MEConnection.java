/*
 * Opens and drives client sessions with the MEPGC service. connectMEPGC opens the socket, and
 * logonMEPGC sends a reordered 212-byte logon record and returns the server's code.
 * getMEProgramRunner then asks the service to connect back to a fresh local server socket, which
 * yields a program-runner socket. On that socket, runMES101, runCGETL30 and runMES060 each send a
 * call record naming a program in *LIBL together with its parameter lengths and types, then read a
 * fixed-size reply. disconnect sends a closing code and closes a socket, and main runs this
 * sequence once.
 */
package mvx.bci;

import java.io.IOException;
import java.net.Socket;

import mvx.os.movexExplorer.MEConstants;
import mvx.os.movexExplorer.MEPGC;
import mvx.os.movexExplorer.MESocket;
import mvx.os.wm.BCIDispatcher;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class MEConnection
{
    
    public static MESocket connectMEPGC(String ip, int port)
    {
        // Returns null rather than throwing when the connection fails, after logging the error, so
        // callers must check for null.
        MESocket ms = null;
        
        try
        {
		    Socket s = new Socket(ip,port);
            ms = new MESocket(s);
        }
        catch (Exception e)
        {
            KQLOG.E("MEConnection.connectMEPGC() - Can not connect to MEPGC :" + e);
        }
        return ms;
    }
    
    /**
     * Destination index for each of the 212 logon bytes: encrypt writes data[i] to
     * tmpbuf[pivot[i]].
     */
    private static int []pivot = new int[] 
    {
        208, 108, 206, 166, 168, 160, 75, 114, 128, 200, 
        36, 5, 66, 100, 177, 141, 152, 99, 49, 47, 
        143, 187, 57, 60, 89, 28, 10, 119, 134, 43, 
        116, 159, 192, 46, 102, 13, 210, 135, 117, 111, 
        165, 125, 42, 58, 153, 81, 198, 29, 8, 186, 
        3, 203, 78, 164, 195, 122, 120, 70, 19, 87, 
        53, 123, 21, 40, 34, 211, 112, 131, 156, 205, 
        146, 1, 196, 16, 204, 35, 44, 71, 175, 18, 
        139, 79, 61, 23, 202, 103, 96, 193, 151, 0, 
        178, 167, 145, 27, 126, 54, 25, 104, 163, 31, 
        7, 73, 72, 85, 106, 136, 97, 149, 74, 162, 
        56, 4, 77, 55, 86, 82, 180, 62, 199, 148, 
        124, 90, 183, 51, 20, 24, 182, 14, 121, 181, 
        171, 32, 15, 37, 52, 142, 209, 129, 67, 140, 
        179, 9, 150, 45, 147, 170, 155, 133, 158, 41, 
        50, 93, 101, 83, 63, 11, 76, 113, 137, 94, 
        69, 144, 38, 191, 138, 127, 169, 109, 39, 107, 
        188, 30, 88, 22, 172, 157, 190, 68, 115, 176, 
        80, 132, 207, 184, 95, 173, 174, 17, 6, 189, 
        194, 26, 64, 33, 91, 130, 201, 118, 59, 197, 
        84, 2, 92, 154, 48, 110, 12, 65, 98, 161, 
        185, 105
    };
    
    private static void encrypt(byte[] data)
    {
        // Reorders the first 212 bytes of data in place and leaves any bytes past index 211
        // unchanged. data must hold at least 212 bytes, or the loop throws
        // ArrayIndexOutOfBoundsException.
        byte[] tmpbuf = new byte[212];

        // Scatter the bytes according to the pivot table
        for (int index = 0; index < 212; index++)
            tmpbuf[pivot[index]] = data[index];
        System.arraycopy(tmpbuf, 0, data, 0, tmpbuf.length);
    }
    
    public static int logonMEPGC(MESocket ms, String usid, String pwd, String env, boolean untrustedUser) throws IOException
    {
        // Record fields in order: user (32), password (32), environment (10, padded) and the
        // extension BCI0000 (32, padded), encoded in MEConstants.MECHARMODE.
        MvxRecord logonRecord = new MvxRecord(212);
        logonRecord.setCharMode(MEConstants.MECHARMODE);

        //Logon params 
        MvxString msUid = new MvxString(32);
        msUid.moveLeft(usid);
        MvxString msPwd = new MvxString(32);
        msPwd.moveLeft(pwd);
        MvxString msEnv = new MvxString(10);
        msEnv.moveLeftPad(env);
        MvxString msExt = new MvxString(32);
        msExt.moveLeftPad("BCI0000");

        //Encode and send paramters
        logonRecord.setAlfa(msUid);
        logonRecord.setAlfa(msPwd);
        logonRecord.setAlfa(msEnv);
        logonRecord.setAlfa(msExt);

        //Proxy connect method
        ms.writeInt(untrustedUser?921669:921667);

        byte[] b = logonRecord.trim();
        encrypt(b);
        ms.writeRawData(b);
        ms.flush();
        
        // When this dispatcher runs trusted, the MEPGC side must also be trusted for MNE and a
        // client handshake follows the logon data. Otherwise the socket is closed and -1 is
        // returned without reading a result.
        if(BCIDispatcher.isTrusted())
        {
            if(!MEPGC.isTrusted("MNE"))
            {
                KQLOG.E("Unsupported mode, if the BCIDispatcher is trusted the MEDispatcher must also be trusted for client type 'BCI'.");
                ms.close();
                return -1;
            }
            
            ms.clientHandshake();
        }
        
        //read result
        int rc = ms.readInt();
        // Any result other than 401 closes the socket before the code is returned to the caller.
        if (rc != 401)
            ms.close();
        return rc;
    }


    public static MESocket getMEProgramRunner(MESocket ms, int cono, MvxString divi, MvxString lanc) throws IOException
    {
        // Builds the 56-byte environment record: blank city code (8), blank trace id (10), the
        // company as three characters, then the division, the language and two reserved blanks.
        MvxRecord mr = new MvxRecord(56);
        
        mr.set("",8); //Citycode
        mr.set("",10); //Traceid

        MvxString ts = new MvxString(3);
        ts.move(cono);
        mr.set(ts);
        mr.set(divi);
        mr.set(lanc);
        mr.set("  "); //Reserved
        mr.trim();

        return getMEProgramRunner(ms, mr);
    }
    
    public static MESocket getMEProgramRunner(MESocket ms) throws IOException
    {
        // Same request with *NOENV in place of company, division and language.
        MvxRecord mr = new MvxRecord(56);
        mr.set("",8); //Citycode
        mr.set("",10); //Traceid

        mr.set("*NOENV",10);
        mr.trim();

        return getMEProgramRunner(ms, mr);
    }

    public static MvxRecord runMES101(MESocket pgmSock) throws IOException
    {
        
        // The code 237523 precedes every call record sent by this class.
        pgmSock.writeInt(237523);
        
        MvxString pgm = new MvxString(10,"MES101");
        MvxString lib = new MvxString(10,"*LIBL");

        int pLen;
        int pType;
        byte[] buffer = new byte[49];

        MvxRecord mes100 = new MvxRecord(buffer);
        
        
        // Call record: zoned 0 (2 digits), program and library names (10 each) and parameter count
        // 1. For the single parameter, its length 306 (4 digits) and type 1 follow.
        mes100.reset();
        mes100.setZoned(0,2);
        mes100.setAlfa(pgm);
        mes100.setAlfa(lib);
        mes100.setZoned(1,2);
        pLen = 306;
        pType = 1;
        mes100.setZoned(pLen,4);
        mes100.setZoned(pType,1);

        byte[] b = mes100.trim();
        pgmSock.writeData(b);
        pgmSock.flush();
        
        pgmSock.readInt(); //"SVC resp bytes received (32 bynary)
        byte[] result = null;
        result = pgmSock.readData(pLen + 6); // the length (4) and 2 bytes precede the parameters
        MvxRecord mesResp = new MvxRecord(result);
        
        // The returned record still starts with the 6 prefix bytes, so callers must skip them to
        // reach the 306-byte parameter.
        return mesResp;
    }
    
    public static void disconnect(MESocket pgmSock) throws IOException
    {
        // Sends the code 91289182 and flushes before closing. main uses this for both the runner
        // socket and the logon socket.
        pgmSock.writeInt(91289182);
        pgmSock.flush();
        pgmSock.close();
    }
    
    public static MvxRecord runCGETL30(MESocket pgmSock) throws IOException
    {
        
        // Same call layout as runMES101 but for CGETL30 with one 2400-byte parameter, so the reply
        // read is 2400 + 6 = 2406 bytes.
        pgmSock.writeInt(237523);
        
        MvxString pgm = new MvxString(10);
        MvxString lib = new MvxString(10);
        
        pgm.moveLeftPad("CGETL30");
        lib.moveLeftPad("*LIBL");

        int pLen;
        int pType;
        MvxRecord cgetl30 = new MvxRecord(49);
        
        cgetl30.reset();
        cgetl30.setZoned(0,2);
        cgetl30.setAlfa(pgm);
        cgetl30.setAlfa(lib);
        cgetl30.setZoned(1,2);
        pLen = 2400;
        pType = 1;
        cgetl30.setZoned(pLen,4);
        cgetl30.setZoned(pType,1);

        byte[] b = cgetl30.trim();
        pgmSock.writeData(b);
        pgmSock.flush();
        
        pgmSock.readInt(); //"SVC resp bytes received (32 bynary)
        byte[] result = null;
        result = pgmSock.readData(pLen + 6); // the length (4) and 2 bytes precede the parameters
        MvxRecord l30Resp = new MvxRecord(result);
        
        return l30Resp;
    }
    
    public static boolean runMES060(MESocket pgmSock, String resp, int newCONO, String newDIVI){
    // Calls MES060 with a header that declares four parameters, with lengths 20, 2, 6 and 1 and
    // types 0, 0, 0 and 1. The data that follows is RESP, the company as three characters and
    // DIVI.
    MvxString RESP = new MvxString(10);
    int CONO= 0;
    int VALID= 0;
    MvxString DIVI= new MvxString(3);
    
    RESP.moveLeft(resp);
    CONO= newCONO;
    DIVI.moveLeft(newDIVI);

        pgmSock.writeInt(237523);
        
        MvxString pgm = new MvxString(10);
        MvxString lib = new MvxString(10);
        
        pgm.moveLeftPad("MES060");
        lib.moveLeftPad("*LIBL");

        int pLen;
        int pType;
        MvxRecord cgetl30 = new MvxRecord(94);
        
        cgetl30.reset();
        cgetl30.setZoned(0,2);
        cgetl30.setAlfa(pgm);
        cgetl30.setAlfa(lib);
        cgetl30.setZoned(4,2);
        pLen = 20;
        pType = 0;
        cgetl30.setZoned(pLen,4);
        cgetl30.setZoned(pType,1);
        pLen = 2;
        pType = 0;
        cgetl30.setZoned(pLen,4);
        cgetl30.setZoned(pType,1);
        pLen = 6;
        pType = 0;
        cgetl30.setZoned(pLen,4);
        cgetl30.setZoned(pType,1);
        pLen = 1;
        pType = 1;
        cgetl30.setZoned(pLen,4);
        cgetl30.setZoned(pType,1);
        cgetl30.setAlfa(RESP);
        cgetl30.set(CONO,3);
        cgetl30.setAlfa(DIVI);

        byte[] b = cgetl30.trim();
        pgmSock.writeData(b);
        pgmSock.flush();
        
        pgmSock.readInt(); //"SVC resp bytes received (32 bynary)
        byte[] result = null;
        // Reads only 7 bytes, the 6-byte prefix plus one result character at position 6, which
        // getInt(1) parses. The method returns true when that value is greater than 0.
        result = pgmSock.readData(7);
        MvxRecord l30Resp = new MvxRecord(result);
        l30Resp.reset();
        l30Resp.bufferPointer = 6;
        VALID= l30Resp.getInt(1);
        
        return VALID> 0;
    }
    
    
    private static MESocket getMEProgramRunner(MESocket ms, MvxRecord mr) throws IOException
    {
        // Opens a local server socket, then sends the request code 365262, the environment record
        // and the local port number. It returns the connection that mepr.getSocket() yields, on
        // the port that was sent.
        MEServerSocket mepr = MEServerSocket.createMEServerSocket();
        int localPort = mepr.getPort();
        
        ms.writeInt(365262);
        byte[] b = mr.trim();
        ms.writeRawData(b);
        ms.writeInt(localPort);
        ms.flush();
        
        MESocket pgmSock = mepr.getSocket();
        
        return pgmSock;
    }

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/15 $";
    
    public static void main(String[] args)
    {
        // Runs one session against a local service: logon, a runner socket without an environment,
        // MES101, then MES060 checks for companies 571 and 33. Finally it disconnects the runner
        // socket and then the logon socket.
        new MEConnection();
        try{
            MESocket ms=connectMEPGC("127.0.0.1",29973);
            System.out.println("logon....");
            logonMEPGC(ms,"DEMOUSR","<password>","",false);
            System.out.println("..ok!");
            System.out.println("getMEProgramRunner....");
            MESocket prSock=getMEProgramRunner(ms);
            
            runMES101(prSock);

            System.out.println("valid(OK):"+runMES060(prSock,"DEMORS",571,"AAA"));
            System.out.println("valid(NOK):"+runMES060(prSock,"DEMORS",33,"AAA"));

            disconnect(prSock);
            disconnect(ms);
            
        }
        catch(IOException ioe){
            KQLOG.EX("error",ioe);
        }
    }
}
