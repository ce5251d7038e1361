/*
 * Abstract test client that replays a script against a server over TCP. startSession connects to
 * address:portServer, sends a 212-byte logon record and expects reply 0x191. It then starts
 * SocketSync to listen on the local port, sends that port number, and moves all further I/O onto
 * the first connection that arrives there. A subclass's runSession then queues records with
 * writeFormat, sends them with doMVXWRITE, fetches replies with doMVXREAD and unpacks them with
 * readFormat. Every message starts with a 4-byte big-endian command code, and replies are checked
 * as ints. Per-player and static global timings and finish counters are gathered for reporting.
 */
package mvx.tst.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import mvx.dsp.common.GenericDSP;
import mvx.os.Lock;
import mvx.os.MvxThread;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxPool;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public abstract class MEScriptPlayer {
    static final int BUFFER_SIZE=512;

    /**
     * Connection to the server at address:portServer, opened by startSession. Used again by
     * stopNologSession for the final command.
     */
    private Socket socketClient     = null;
    /**
     * Listener bound to the local port by SocketSync. socketLocal is the single connection it
     * accepts.
     */
    private ServerSocket socketServer = null;
    private Socket socketLocal      = null;

    /**
     * The connection that writeInt, readInt, writeBytes and readBytes use. setClient points it at
     * socketClient, and SocketSync.setServer points it at socketLocal, each time wrapping the
     * streams in 512-byte buffers.
     */
    private Socket socket           = null;
    private BufferedOutputStream out= null;
    private BufferedInputStream  in = null;

    /**
     * Shared output for all players. It is static, so setStream redirects every instance at once.
     */
    private static PrintStream stream=System.err;

    // All options and temp vars
    private int portServer          = 9973;
    /**
     * Set by doMVXKILLSERVER so that stopNologSession does not send the terminate code a second
     * time over the active connection.
     */
    private boolean bKilled         = false;
    /**
     * alock pairs createServer with getServer until the listener is bound. block pairs setServer
     * with getServer until a connection is accepted or accepting has failed.
     */
    private Lock alock              = new Lock(true);
    private Lock block              = new Lock(true);
    // Run options
    private int debugLevel          = 0;
    public int loopCount            = 1;
    public int transCount           = 1;
    public boolean bCheckFields     = true;
    public boolean bPrint           = true;
    public int timeMulti            = 0;
    public boolean bExitBeep        = false;
    public int nLogons              = 1;

    /**
     * Created anew for each startSession and runs exactly one accept.
     */
    SocketSync sync;

    /**
     * Logon defaults; getLogonBuffer copies them into fixed slots of the logon record.
     */
    public String logonUid            = "USER01";
    public String logonPwd            = "";
    public String logonEnv            = "11";

    // Optional argument: the CONO digits (max 3) sent by doMVXTESTDATA.
    // Fewer than three digits are padded with zeroes to the front.
    // If one runs with '-c' parameter, the flag testFlag will become 'true'.
    public String testCONO;
    boolean testFlag = false;

    public GenericDSP dsp;

    public MvxHashtable errFields = new MvxHashtable();

    /**
     * Static, so '-g' in any player's arguments disables the global median and 90% figures for all
     * players.
     */
    private static boolean bGMed = true;

    /**
     * Records queued by writeFormat until doMVXWRITE sends them and clears the queue. readBufs
     * holds the records split out by doMVXREAD, consumed front-first by readFormat.
     */
    Vector writeBufs = new Vector();
    Vector readBufs = new Vector();
    String address;
    int port;
    /**
     * One dump file shared by all players; the first '-u' option to run opens it, and the file is
     * also used as the lock when printTimer writes to it.
     */
    static PrintWriter dump = null;
    static Object dumpLock = new Object();

    /**
     * A one-element array, so the counter can live in an object that doubles as the monitor for
     * stopScript's updates and notifyAll.
     */
    public static int readyCount[] = {0};
    public static int failedCount = 0;
    public int threadNo;
    public int transNo = 0;
    public int loopNo  = 0;
    public boolean bPrintTrans=true;

    /**
     * Shared with the DSP by setDSP. doMVXWRITE and doMVXREAD take buffers from it and return them
     * to it.
     */
    private MvxPool pool = new MvxPool();

    /**
     * Parses arguments and variables in current object.
     * @param args Arguments to be parsed.
     */
    public void parseArgs (String [] args) {
        // Defaults are reset on every call, so address and port come only from this argument list.
        address = "127.0.0.1";
        port = 2874;

        for (int i=0; i<args.length; i++) {
          if(args[i] != null)
            if(args[i].charAt(0) == 0x2F || args[i].charAt(0) == '-')
              switch(args[i].charAt(1)) {
                case 'a':     address = args[i].substring(2);
                              KQLOG.D("Address "+address);
                              break;
                case 'l':
                  try {
                            port    = Integer.parseInt( args[i].substring(2) );
                            KQLOG.D("Port "+port);
                  } catch(NumberFormatException e) {
                            println(""+threadNo+":ERROR: Invalid local port: "+args[i]);
                            printUsageInfo();
                            // exit has an empty body, so after the usage text parsing goes on and
                            // the field keeps its previous value.
                            exit(1); }
                                  break;
                case 'p':
                  try {
                            portServer = Integer.parseInt( args[i].substring(2) );
                            KQLOG.D("Port "+port);
                  } catch(NumberFormatException e) {
                            println(""+threadNo+":ERROR: Invalid server port: "+args[i]);
                            printUsageInfo();
                            exit(1); }
                                  break;
                case 'u':
                  try {
                            // One common file
                            synchronized(dumpLock) {
                              // Only the first player to see '-u' opens the file; later '-u'
                              // options are ignored.
                              if(dump == null) {
                                dump = new PrintWriter(new FileOutputStream(args[i].substring(2)));
                              }
                            }
                  } catch(IOException ex) {
                            println(""+threadNo+":ERROR: Can not open dump file:"+args[i].substring(2));
                            ex.printStackTrace(stream);
                            // An unopenable dump file stops parsing here, so any arguments after
                            // it are not applied.
                            return;
                  }
                            KQLOG.D("Dump file: "+args[i].substring(2));
                            break;
                case 'o':
                  try {
                            loopCount = Integer.parseInt(args[i].substring(2));
                            KQLOG.D("loopCount "+loopCount);
                  } catch(NumberFormatException e) {
                            println(""+threadNo+":ERROR: Invalid loopCount: "+args[i]);
                            printUsageInfo();
                            exit(1); }
                                  break;
                case 't':
                  try {
                            transCount = Integer.parseInt(args[i].substring(2));
                            KQLOG.D("transCount "+transCount);
                  } catch(NumberFormatException e) {
                            println(""+threadNo+":ERROR: Invalid transCount: "+args[i]);
                            printUsageInfo();
                            exit(1); }
                                  break;
                case 'f':         bCheckFields = false;
                                  KQLOG.D("bCheckFielda "+bCheckFields);
                                  break;
                case 'd':
                  try {
                            debugLevel = Integer.parseInt( args[i].substring(2) );
                            KQLOG.D("DebugLevel "+debugLevel);
                  } catch(NumberFormatException e) {
                            println(""+threadNo+":ERROR: Invalid debug level: "+args[i]);
                            printUsageInfo();
                            exit(1); }
                              // Runs even when parsing failed, using the old level. 0 silences
                              // output, 1 prints only transaction names, and 2 or more (and any
                              // negative value) prints everything.
                              switch(debugLevel) {
                case 0:       bPrint = false;
                              bPrintTrans = false;
                              break;
                case 1:       bPrint = false;
                              bPrintTrans = true;
                              break;
                default:      bPrint = true;
                              bPrintTrans = true;
                              break;
                              }
                              break;
                case 'm':
                  try {
                            timeMulti = Integer.parseInt(args[i].substring(2));
                            KQLOG.D("TimeMulti "+timeMulti);
                  } catch(NumberFormatException e) {
                            println(""+threadNo+":ERROR: Invalid time multiplier: "+args[i]);
                            printUsageInfo();
                            exit(1); }
                                  break;
                case 'b':         bExitBeep = true;
                                  KQLOG.D("bExitBeep "+bExitBeep);
                                  break;
                case 'n':
                  try {
                            nLogons = Integer.parseInt(args[i].substring(2));
                            KQLOG.D("Logons "+nLogons);
                  } catch(NumberFormatException e) {
                            println(""+threadNo+":ERROR: Invalid logon count: "+args[i]);
                            printUsageInfo();
                            exit(1); }
                                  break;
                // Consumed by doMVXTESTDATA, which startSession calls only when testFlag is set.
                case 'c':         testCONO = args[i].substring(2);
                                  testFlag = true;
                                  KQLOG.D("CONO "+testCONO);
                                  break;
                case 'g':         bGMed = false;
                                  break;
                default:  println(""+threadNo+":ERROR: Unknown option \""+args[i]+"\"");
                          printUsageInfo();
                          exit(1); }
        }
    }

    /**
     * Prints usage information to <code>stream</code>.
     * @see #println(java.lang.String)
     */
    public void printUsageInfo() {
        // toString gives "class pkg.Name", so cutting off "class" leaves " pkg.Name" with a
        // leading space.
        String className = getClass().toString().substring("class".length());

        println("Use: "+className+"/a"+"INET_ADDRESS\n"+
                         "/p"+"SERVERPORT\n"+
                        "/l"+"LOCALPORT\n"+
                        "/c"+"CONO\n"+
                        "/o"+"LOOPCOUNT\n"+
                        "/t"+"TRANSCOUNT\n"+
                        "/m"+"TIMEMULTI"+
                        "/d"+"DEBUG_LEVEL (0-2)\n"+
                        "/f Fast mode (no verify)\n"+
                        "/g Global statistics\n"+
                        "/u Dump times\n"
                        );
    }

    /**
     * Prints one string to <code>stream</code>, and
     * flushes the stream.
     * @param str String to be printed.
     */
    public static void println (String str) {
        // Flushes on every line, so output from many player threads appears as it happens.
        stream.println(str);
        stream.flush();
    }

    /**
     * Prints one string to <code>stream</code>.
     * @param str String to be printed.
     */
    public static void print (String str) {
        stream.print(str);
    }

    /**
     * Main method.
     * @param args <code>args</code> contains command line arguments.
     */
    public static void main(String args[]) {
    }

    /* The following functions could be overloaded if
       you want to do EDI exchange etc. before you
       go to the MVX (for example) - yes, but it's a hack.
    */
    public void dummyServer(int port) {
        // Blocks until one client connects, then returns without using that connection.
        try {
            ServerSocket dummyServ =
                new ServerSocket(port);
            dummyServ.accept();
        } catch(Exception ex) {
            ex.printStackTrace(stream);
        }
    }

    /**
     * Points the active streams back at the server connection. startSession calls it after
     * connecting, and stopNologSession calls it to leave the local connection.
     */
    public void setClient() {
        try {
            socket      = socketClient;
            out = new BufferedOutputStream( socket.getOutputStream(),
                                            BUFFER_SIZE );
            in  = new BufferedInputStream( socket.getInputStream(),
                                           BUFFER_SIZE );
        } catch (Exception ex) {
            ex.printStackTrace(stream);
        }
    }

    /**
     * Sends x big-endian, most significant byte first; 0x00000191 goes out as 00 00 01 91. Errors
     * are only printed.
     */
    public void writeInt(int x) {
        try {
            for(int i=0; i<4; ++i)
                out.write(x >> (3-i)*8 & 0xFF);
            out.flush();
        } catch (Exception e) {
            println(threadNo+":Failed:"+KQLOG.stackToString(e));
        }
    }

    /**
     * Leaves the bytes buffered so that doMVXWRITE can send its code, length and payload as one
     * flush.
     */
    public void writeIntNoFlush(int x) {
        try {
            for(int i=0; i<4; ++i)
                out.write(x >> (3-i)*8 & 0xFF);
        } catch (Exception e) {
            println(threadNo+":Failed:"+KQLOG.stackToString(e));
        }
    }

    /**
     * Rebuilds a big-endian int from four reads, shifting 24, 16, 8, then 0. A read that throws
     * contributes nothing and the loop goes on.
     */
    int readInt() {
        int x=0;

        for(int i = 24; i>=0; i-=8) {
            try {
                int cCharsTmp = in.read();
                x = x | (cCharsTmp << i);
            } catch(Exception e) {
                println(threadNo+":Failed:"+KQLOG.stackToString(e));
            }
        }
        return x;
    }

    /**
     * Reads a length-prefixed block: a 4-byte count, then that many bytes.
     */
    public int readBytes(byte[] buf) {
        return readBytes(readInt(), buf);
    }

    public int readBytes(int cBytes, byte[] buf) {
        // Counts that are negative or larger than buf are refused with -1, before anything is
        // read.
        if(cBytes<0 || cBytes>buf.length) return -1;
        try {

            // A single read may return fewer bytes than asked. The loop keeps reading until cBytes
            // have arrived or the stream ends, which returns -1.
            int inBytes = in.read(buf, 0, cBytes);

            // Let's be paranoid (not probably needed)
            if(inBytes < cBytes)
                for(; inBytes < cBytes; ) {
                    int n = in.read(buf, inBytes, cBytes-inBytes);
                    if(n < 0) return -1;
                    inBytes += n;
                }
            return cBytes;
        } catch(Exception e) {
            println(""+threadNo+":"+"ERROR: readBytes failed");
            e.printStackTrace(stream);
            return -1;
        }
    }

    public void writeBytes(byte[] buffer) {
        try {
            out.write(buffer, 0, buffer.length);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace(stream);
        }
    }

    /**
     * Consumes one int and compares it; a mismatch logs the received value in decimal.
     */
    public boolean checkInt(int x) {
        int inInt = readInt();
        if(inInt != x) {
            println(""+threadNo+":"+"ERROR: Mismatched integer "+Integer.toString(inInt));
            return false;
        }
        return true;
    }

    /**
     * Same byte order as writeInt. The caller must leave four bytes free at bufferPointer.
     */
    static void putBufferInt(int x, byte[] buffer, int bufferPointer) {
        for(int i=0; i<4; ++i)
            buffer[i+bufferPointer] = (byte)(x >> (3-i)*8 & 0xFF);
    }

    private static int getBufferInt(byte[] buffer, int bufferPointer) {
        int cChars = 0;
        for(int i=0; i<4; ++i) {
            int cCharsTmp = buffer[i+bufferPointer];
            // Java bytes are signed, so -1 becomes 255 here. Without this, sign extension would
            // fill the upper bits of the result.
            cCharsTmp = (cCharsTmp<0)?256+cCharsTmp:cCharsTmp;
            cChars = cChars | (cCharsTmp << ((3-i)*8));
        }
        return cChars;
    }

    public void sleep(int sec) {
        try {
            // Takes seconds; an interrupt just ends the sleep early.
            Thread.sleep(sec*1000);
        } catch(Exception ex) {}
    }

    public void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch(Exception ex) {}
    }

    public void syncTime(int millis) {
        // Random delay below millis*timeMulti/100, in integer arithmetic. With millis 2000 and
        // timeMulti 50 the bound is 1000, giving 0 to 999 ms. With the default timeMulti 0 there
        // is never a delay.
        int syncTime = (int)(Math.random()*(millis*timeMulti/100));
        try {
            if(syncTime>0) {
                if(bPrint) println(""+threadNo+":"+loopNo+":"+transNo+":"+"SYNCTIME:"+syncTime);
                Thread.sleep(syncTime);
                // Recorded only while a timer runs, so stopTimer can subtract it from the measured
                // time.
                if(bTimer) syt += syncTime;
            }
        } catch(Exception ex) {}
    }

    public long time() {
        return System.currentTimeMillis();
    }

    public void stopSession(boolean bOK) {
        stopNologSession(bOK);
        stopScript(bOK);
    }

    public void stopNologSession(boolean bOK) {
        // After a one-second pause, the terminate code goes over the active connection unless
        // doMVXKILLSERVER already sent it. It is then sent again on the server connection before
        // the three sockets are closed.
        sleep(1);
        if(!bKilled)
            writeInt(91289182);
        setClient();
        writeInt(91289182);
        try {
            socketClient.close();
            socketServer.close();
            socketLocal.close();
        } catch(Exception ex) {
            ex.printStackTrace(stream);
        }
    }

    public void stopScript(boolean bOK) {
        if(bExitBeep) {
            System.out.print((char) 0x7);
            System.out.flush();
        }

        // Counters and the notifyAll share the readyCount monitor, so any thread waiting on it
        // sees both counts updated. The printed "Ready" total is finished plus failed.
        synchronized(readyCount) {
            if(bOK)
                ++readyCount[0];
            else
                ++failedCount;
            readyCount.notifyAll();
            if(bOK)
                println(""+threadNo+":"+"FINISHED");
            else
                println(""+threadNo+":"+"FAILED");
            println("Ready: "+(readyCount[0]+failedCount));
        }
    }

    /**
     * The client connects to pre-set ports in
     * \\$address and enters the loop where
     * testcases will be run.
     */
    public boolean startSession() {

        // First try to get a socket
        int tryes=0;
        // Retries at once while the connection is refused. A failure when tryes is already 10
        // gives up, so at most eleven attempts are made.
        do {
            try {
                socketClient = new Socket (
                    InetAddress.getByName(address),
                    portServer);
                socketClient.setTcpNoDelay(true);
                setClient();
            } catch(Exception ex) {
               // Sometimes happens, that we got ECONNREFUSED
               // if there's lots of pending connections (and queue is full)
               // Just retry. After ten retries give up.
                if(tryes>=10) {
                println(""+threadNo+":"+"ERROR: MEScriptPlayer: failed\tto create socket");
                return false;}
            }
            ++tryes;
        } while (socketClient==null);
        if(socketClient==null)
            return false;

        if (debugLevel>2)
            println(threadNo+":"+"createServer "+port);

        // createServer returns once the local listener is bound. The extra second gives the
        // listener thread time to reach accept.
        sync = new SocketSync();
        sync.createServer(port);
        sleepMillis(1000);

        // Only the println is guarded by bPrint. The logon code and the 212-byte record are always
        // sent, and the reply must be 0x191.
        if(bPrint) println(""+threadNo+":"+"MVXLOGON"); writeInt(921667); writeBytes(getLogonBuffer());
                   if(!checkInt(0x00000191))
                       return false;

        if(debugLevel>2)
                   println(""+threadNo+":"+"logonOk "+port);

        KQLOG.D("writeInt");
        // Tells the peer the local port. setServer then waits for the connection on it and
        // switches all later I/O to that connection.
        writeInt(534521);
        writeInt(port);

        sync.setServer();

        if(testFlag)
          doMVXTESTDATA(testCONO);

        return true;
    }

    // Buffer should really be MvxString ...
    byte [] getLogonBuffer() {
        // Fixed layout: user at 0 (32 bytes), password at 64 (32 bytes), environment at 128 (10
        // bytes). All other bytes stay zero.
        byte [] buffer = new byte[212];
        MEScriptParser.stringToByte(logonUid,buffer,0,32);
        MEScriptParser.stringToByte(logonPwd,buffer,64,32);
        MEScriptParser.stringToByte(logonEnv,buffer,128,10);

        return buffer;
    }

    public abstract void initDSP();

    public abstract boolean runSession();

    /**
     * Gives the DSP and its DSPImpl the player's pool. Prints the short class name, so "a.b.XDSP"
     * prints as "XDSP".
     */
    public void setDSP(GenericDSP dsp) {
        this.dsp = dsp;
        dsp.setPool(pool);
        dsp.DSPImpl.setPool(pool);

        if(bPrintTrans) {
            String name = dsp.getClass().getName();
            name = name.substring(name.lastIndexOf('.')+1);
            println(""+threadNo+":"+loopNo+":"+transNo+":"+name);}
    }

// -------------------------------
// FILE I/O
// -------------------------------

    public boolean doMVXRUN(String program, String env_data) {
        if(bPrint) println(""+threadNo+":"+"MVXRUN");
        writeInt(921346);
        // Environment goes at offset 0 and the program at offset 20, 10 bytes each. A reply of 0
        // means success.
        byte [] buf = new byte[40];
        MEScriptParser.stringToByte(env_data,buf,0,10);
        MEScriptParser.stringToByte(program,buf,20,10);

        String env = MEScriptParser.ByteToString(buf, 0, buf.length);
        println(""+threadNo+":RUN:"+env);

        writeBytes(buf);

        return readInt()==0;
    }

    /**
     * Reused across calls; only its first three bytes are ever set.
     */
    private byte[] testBuf = new byte[40];

    public boolean doMVXTESTDATA(String cono) {
      if(bPrint) println(""+threadNo+":"+"MVXTESTDATA");
      writeInt(999999);
      byte []bb = cono.getBytes();
      int i = 0;

      if(KQLOG.debF)
          KQLOG.D(""+bb.length);

      // Left-pads to three digits: "5" sends '0','0','5' and "12" sends '0','1','2'. Only the
      // first three bytes of a longer value are sent.
      if(bb.length < 3)
        testBuf[0] = '0';
      else testBuf[0]=bb[i++];

      if(bb.length < 2)
        testBuf[1] = '0';
      else testBuf[1]=bb[i++];

      testBuf[2]=bb[i++];

      writeBytes(testBuf);

      return readInt()==0;
    }

    public void writeFormat(String format) {
        MvxRecord rcRec;

        // The three control formats map to control records 0, 1 and 3. Any other name must have at
        // least 8 characters, because characters 6 to 7 pick the DSP format: "ABCDEF12" loads
        // "12".
        if( format.equals("ICFCMD") )
            rcRec = dsp.DSPImpl.loadControlRecord(0);
        else if( format.equals("ICFCTL") )
            rcRec = dsp.DSPImpl.loadControlRecord(1);
        else if( format.equals("MEAFMT") )
            rcRec = dsp.DSPImpl.loadControlRecord(3);
        else {
            String shortFormat = format.substring(6, 8);
            rcRec = dsp.loadFormat(shortFormat);
        }

        byte[] rcBuf = rcRec.getContents();

        if(debugLevel>2) {
            // At this level the shared formatRead is overwritten with the outgoing record's name.
            MEScriptParser.ByteToRpgString(formatRead, rcBuf, 0, 8);
            String err = MEScriptParser.ByteToString(rcBuf, 0, rcBuf.length);
            println(""+threadNo+":WRITE:"+err);
        }

        // Only queued here; nothing is sent until doMVXWRITE.
        writeBufs.addElement(rcBuf);
    }

    public boolean doMVXWRITE() {

        if(bPrint && debugLevel<4) println(""+threadNo+":"+"MVXWRITE");

        int bufPtr=0;
        int bufLen=0;

        Enumeration e = writeBufs.elements();

        // First pass sizes the frame: each record gets an 8-byte header. Records of 100 and 50
        // bytes give 8+100+8+50 = 166.
        while (e.hasMoreElements()) {
           byte[] rcBuf = (byte[]) e.nextElement();
           bufLen += rcBuf.length+8;
        }

        byte[] buf = pool.getBuff(bufLen);

        e = writeBufs.elements();

        while (e.hasMoreElements()) {
           byte[] rcBuf = (byte[]) e.nextElement();
           // The first four header bytes hold the record length. The other four are not written
           // here.
           putBufferInt(rcBuf.length, buf, bufPtr);
           System.arraycopy(rcBuf, 0, buf, bufPtr+8, rcBuf.length);
           bufPtr += 8+rcBuf.length;
           // Each queued record goes back to the pool once copied, so it must not be used after
           // this call.
           pool.releaseBuff(rcBuf);
        }

        // Code, length and payload go out in a single flush from writeBytes. A reply of 0 means
        // success.
        writeIntNoFlush(1298713);
        writeIntNoFlush(bufLen);

        writeBytes(buf);

        if(debugLevel>3) {
                String env = MEScriptParser.ByteToString(buf, 0, bufLen);
                println(""+threadNo+":"+"MVXWRITE:"+env);}

        pool.releaseBuff(buf);
        writeBufs.removeAllElements();

        return readInt()==0;
    }

    /**
     * Holds one whole reply; readBytes refuses any reply longer than this.
     */
    private byte[] readBuf = new byte[65535];

    public boolean doMVXREAD() {

        if(bPrint && debugLevel<4) println(""+threadNo+":"+"MVXREAD");

        int bufPtr=0;
        int bufLen=0;
        int cBytes=0;

        // The request must be answered with 0 before the length-prefixed reply is read.
        writeInt(47635);
        if(!checkInt(0x0))
            return false;

        cBytes = readBytes(readBuf);
        if(cBytes < 0)
            return false;

        if(debugLevel>3) {
        String env = MEScriptParser.ByteToString(readBuf, 0, cBytes);
        println(""+threadNo+":"+"MVXREAD:"+env);}

        bufPtr = 0;

        // Records left from the previous read are dropped here.
        readBufs.removeAllElements();

        // Splits the reply on the same 8-byte headers doMVXWRITE builds. With cBytes 166 and
        // lengths 100 then 50, bytes 8..107 and 116..165 are copied and bufPtr ends at 166.
        // Zero-length records are skipped, and bad or overrunning lengths fail the read.
        while (bufPtr < cBytes) {
            if(cBytes-bufPtr < 8) {
                println(""+threadNo+":"+"ERROR: truncated record header");
                return false;
            }
            bufLen=getBufferInt(readBuf, bufPtr);
            if(bufLen==0) {
                bufPtr += 8;
                continue; }
            if(bufLen<0) {
                println(""+threadNo+":"+"ERROR: bufLen<0");
                return false;
            }
            if(bufLen > cBytes-bufPtr-8) {
                println(""+threadNo+":"+"ERROR: bufLen exceeds data");
                return false;
            }
            byte[] rcBuf = pool.getBuff(bufLen);

            System.arraycopy(readBuf, bufPtr+8, rcBuf, 0, bufLen);
            readBufs.addElement(rcBuf);
            bufPtr += bufLen+8;
        }

        return true;
    }

    // This is used to save the string constructions when doing 'isFormat' etc.
    MvxString formatRead = new MvxString(8);

    public void readFormat() {

        // Removes the front record, so each call consumes one. readBufs must not be empty.
        byte[] rcBuf = (byte[])readBufs.elementAt(0);
        readBufs.removeElementAt(0);
        MEScriptParser.ByteToRpgString(formatRead, rcBuf, 0, 8);

        if(debugLevel>2) {
            String err = MEScriptParser.ByteToString(rcBuf, 0, rcBuf.length);
            println(""+threadNo+":"+"READ:"+err);}

        if( formatRead.equals("ICFCMD") )
            dsp.DSPImpl.unloadControlformat(0, rcBuf);
        else if( formatRead.equals("ICFCTL") )
            dsp.DSPImpl.unloadControlformat(1, rcBuf);
        else if( formatRead.equals("MEAFMT") )
            dsp.DSPImpl.unloadControlformat(3, rcBuf);
        else {
            // Narrows the view to characters 6 to 7 to pass the two-character format id. The full
            // 8-character view is then restored for the next name.
            formatRead.offset=6;
            formatRead.length=2;
            dsp.unloadFormat(formatRead, rcBuf);
            formatRead.offset=0;
            formatRead.length=8;
        }
    }

    // This is used to save the string constructions when doing 'isFormat' etc.
    private MvxString formatChk = new MvxString(8);

    public boolean isFormat(String format) {
      // Only peeks at the front record; it stays queued for readFormat.
      byte[] rcBuf = (byte[])readBufs.elementAt(0);
      MEScriptParser.ByteToRpgString(formatChk, rcBuf, 0, 8);
        if(!( formatChk.EQ(format) )) {
            return false; }
        return true;
    }

    public boolean checkFormat(String format) {

        byte[] rcBuf = (byte[])readBufs.elementAt(0);
        MEScriptParser.ByteToRpgString(formatChk, rcBuf, 0, 8);
        if(!(formatChk.EQ(format))) {
            println(""+threadNo+":"+"ERROR:Expected format:\""+format+"\", got:\""+formatChk+"\".");
            String err = MEScriptParser.ByteToString(rcBuf, 0, rcBuf.length);
            println(""+threadNo+":"+"DATA:"+err);
            // The exception is thrown and caught at once, only to print the current call stack.
            try { throw new Exception(FNDMessage.FND0114());
            } catch(Exception ex){
                print(""+threadNo+":"+"STACK:");
                ex.printStackTrace(stream);
                return false;
            }
        }
        return true;
    }

    public void doMVXKILLSERVER() {
        if(bPrint) println(""+threadNo+":"+"MVXKILLSERVER");
        // Sets bKilled first, so stopNologSession will not resend the code over this connection.
        bKilled=true;
        writeInt(91289182);
    }

    static byte [] nullBuf = new byte[65635];

    static {
        for(int i=0; i<nullBuf.length; ++i)
            nullBuf[i] = 0;
    }

    /**
     * Static; replaces the output for all players and all later println and print calls.
     */
    public static void setStream(PrintStream stream) {
        MEScriptPlayer.stream = stream;
    }

    /**
     * Two-lock handshake: createServer starts the thread and calls alock.get(), which getServer
     * matches with a release once the listener is bound. setServer calls block.get(), released
     * after the accept.
     */
    class SocketSync extends MvxThread {
        void createServer(int port) {
            start();
            try {
                alock.get();
            } catch(Exception ex) {
                ex.printStackTrace(stream);
            }
        }

        private void getServer() {
            // Ensures alock is released exactly once, even when binding fails. block is released
            // on every path so setServer never waits for a connection that will not come.
            boolean aReleased = false;
            try {
                socketServer = new ServerSocket(MEScriptPlayer.this.port);
                alock.release();
                aReleased = true;
                socketLocal = socketServer.accept();
                socketLocal.setTcpNoDelay(true);
                block.release();
            } catch(Exception ex) {
                ex.printStackTrace(stream);
                try {
                    if(!aReleased) alock.release();
                    block.release();
                } catch(Exception ex2) {
                    ex2.printStackTrace(stream);
                }
            }
        }

        @Override
        public void runThread() {
            setName("SocketSync");
            // One accept per thread; the thread then ends.
            getServer();
        }

        void setServer() {
            try {
                block.get();
                // If the accept failed, socketLocal is null; the resulting exception is caught and
                // printed here.
                socket = socketLocal;
                out = new BufferedOutputStream( socket.getOutputStream(),
                                                                              BUFFER_SIZE );
                in  = new BufferedInputStream( socket.getInputStream(),
                                                               BUFFER_SIZE );
            } catch(Exception ex) {
                ex.printStackTrace(stream);
            }
        }
    }

    // For performance timings:
    int aac = 0, mac = 0, mic = 99999999;
    long nac = 0;
    long acc = 0;
    long syt = 0;

    boolean bTimer = false;

    /**
     * gvalp is the next free slot, kept in an array so it can serve as the lock. Each player takes
     * one slot in gvals and gvalc, so at most 1024 players can store samples.
     */
    static int [] gvalp = new int[1];
    static int[][] gvals = new int[1024][];
    int valp = -1;
    static int[] gvalc = new int[1024];
    static int transc;

    static long [] gaac = new long[1];
    static long gnac = 0;
    static int gmic = 99999999, gmac = 0;

    /**
     * Updates the totals across all players under the gaac monitor.
     */
    public static void setGlobalTimer(long acc) {
        synchronized(gaac) {
            gaac[0] += acc;
            ++gnac;
            if(acc>gmac) gmac = (int)acc;
            if(acc<gmic) gmic = (int)acc;
        }
    }

    public void printGlobalTimer() {
        if(gnac>0) {
            stream.print(""+threadNo+": Global Avg: "+gaac[0]/gnac+
                " Min: "+gmic+" Max: "+gmac);
            if(transc>1) {
                printGmedian();}
            println("");
        }
    }

    public void startTimer() {
        acc=System.currentTimeMillis();
        bTimer = true;
    }

    public void stopTimer() {
        // Subtract the sync time so that only the actual logic is measured
        acc = System.currentTimeMillis()-acc-syt;
        ++nac;
        aac += acc;
        syt = 0;
        bTimer = false;
        if(acc>mac) mac = (int)acc;
        if(acc<mic) mic = (int)acc;
        if(transCount>1) {
            // The sample slot is claimed on first use under gvalp's lock. It is sized for every
            // run: transCount 5, loopCount 2 and nLogons 1 give 10 entries.
            if(valp<0) {
                synchronized(gvalp) {
                    valp = gvalp[0]++;
                    gvals[valp] = new int[transCount*loopCount*nLogons];
                }
            }
            gvals[valp][gvalc[valp]++] = (int)acc;
        }
        setGlobalTimer(acc);
    }

    public void printTimer() {
        if(nac>0) {
            stream.print(""+threadNo+": Avg: "+(aac/nac)+
                " Min: "+mic+" Max: "+mac);
            if(valp>=0) {
                // Sorts and reports only the first transCount samples, in place.
                sort(gvals[valp], transCount);
                printMedian(gvals[valp], transCount);
                print90(gvals[valp], transCount);}
            println("");
        }
        // Must be set before printGlobalTimer, which uses it to decide whether to print global
        // medians.
        transc = transCount*loopCount*nLogons;
        printGlobalTimer();
        // Dump the times if necessary:
        if(transCount > 1 && dump!=null) {
            synchronized(dump) {
                for(int i=0; i<gvalc[valp]; ++i) {
                    dump.println(gvals[valp][i]);
                }
           dump.flush();
        }
        }
    }

    /**
     * Pools the samples of players that recorded more than half of transc; with transc 10 a player
     * needs at least 6.
     */
    static void printGmedian() {
        if(!bGMed)
            return;
        int valc = gvalp[0];
        int [] allvals = new int[valc*transc];
        int allp = 0;
        for(int i=0; i<valc; ++i) { int j=gvalc[i];
                if(j>(transc/2)) {
            System.arraycopy(gvals[i], 0, allvals, allp, j);
            allp+=j;}
        }
        sort(allvals, allp);
        if(allp>0) {
            printMedian(allvals, allp);
            print90(allvals, allp);
        }
    }

    static void print90(int[] vals, int length) {
      // With 10 values p90 is 9, so vals[8] is printed: the ninth smallest, in sorted input.
      int p90 = (length*90)/100;
      stream.print(" 90%: "+vals[p90-1]);
    }

    static void printMedian(int[] vals, int length) {
      stream.print(" Med: "+median(vals, length));
    }

    /**
     * Input must be sorted. Length 5 gives vals[2]; length 4 gives the integer mean of vals[1] and
     * vals[2], so 3 and 6 give 4.
     */
    static int median(int[] vals, int length) {
      if(length%2!=0)
          return vals[length/2];
      return (vals[length/2-1]+vals[length/2])/2;
    }

    /**
     * Sorts only a[0..length-1], ascending and in place.
     */
    private static void sort(int[] a, int length) {
        QuickSort(a, 0, length-1);
    }

    static void QuickSort(int[] a, int lo0, int hi0) {
    	  int lo = lo0;
          int hi = hi0;
          if (hi0 > lo0) {
            // Uses the middle value as pivot. After the scan, a[lo0..hi] holds values no greater
            // than mid and a[lo..hi0] values no smaller, and each side is sorted recursively.
            int mid = a[(lo0+hi0)/2];
            while (lo <= hi) {
      		while ((lo < hi0) && (a[lo] < mid))
        		lo++;
    		while ((hi > lo0) && (a[hi] > mid)) 
        		hi--;
    		if (lo <= hi) {
        		swap(a, lo, hi);
        		lo++;
        		hi--; }
    	    }
            if (lo0 < hi)
                QuickSort(a, lo0, hi);
            if (lo < hi0)
                QuickSort(a, lo, hi0);
          }
    }

     private static final void swap(int[] a, int i, int j) {
        int T=a[i];
        a[i]=a[j];
        a[j]=T;
     }

     public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";

     // Intentionally does not terminate the process.
     static void exit(int i) {
     }
}
