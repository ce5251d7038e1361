/*
 * Serves one client session: the constructor opens the client socket, or an METestSocket when a
 * DSP script port is registered for the client's address, and then starts an MESessionStartup
 * thread that runs run() and wakes any startProgram() waiters when it ends. run() reads command
 * codes: doMVXWRITE splits the client's records into internalBuffer, and doMVXREAD packs what
 * internalBuffer returns into one framed reply. doMVXRUN queues a control record and starts the
 * requested program through PGC without waiting for it. nStart limits how many commands one run()
 * pass handles, and endProgram restores it and starts a new startup thread.
 */
package mvx.os.movexExplorer;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.PGC;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxSubs;
import mvx.runtime.MvxPool;
import mvx.tst.common.ScriptSession;
import mvx.util.KQLOG;
import mvx.util.MvxIntVector;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/** A MESession handles a MVX session.
 *
 */

public class MESession {

  /**
   * If doMVXFREEFORMAT is told a larger size, it answers 0 and does not read the payload.
   */
  private static final int FREE_FORMAT_MAX_LEN = 100 * 1024;

  private MESocket socket;
  private MEBuffer internalBuffer;
  /**
   * Holds the cumulative end offsets of the packages that doMVXREAD cuts sendBuffer into for the
   * pooled write; it is reset after each send.
   */
  private MvxIntVector packageSizeContr = new MvxIntVector(5,5);
  String uid;
  private boolean bScript = false;
  private static int charMode    = MEConstants.MECHARMODE;
  private String test_data = null;

  /**
   * Time of the last script sync record; syncTimer holds the milliseconds from it to the end of
   * the last doMVXWRITE.
   */
  private long tstamp = 0;
  private int  syncTimer = 0;

  private MESessionStartup meStart;
  /**
   * Number of commands one run() pass handles: doMVXTESTDATA adds one, doMVXRUN ends the pass
   * early, run() then sets it to 1 and endProgram sets it back to 2.
   */
  int nStart = 2;

  private MvxSubs owner = null;

  public boolean bciMode = false;
  public boolean saveBciFlow = false;
  public String flowName = "Edit Manager";

  /** The MESession constructor spawns a MESession.
   *
   *  @param ip the IP address of the client
   *  @param port the port of the client to connect to
   */

  public MESession(InetAddress ip, int port, String uid, MvxSubs owner,
                   boolean hb, boolean isTrusted, int clientVersion) {

    // Need a reference to the tenant to check reserved users
    this.owner = owner;

    this.uid   = uid;

    try {

      // Test script support for DSP

      String addr = ip.getHostAddress();
      // A loopback client is looked up under the local host's address instead.
      if ( addr.equals("127.0.0.1") )
        addr = InetAddress.getLocalHost().getHostAddress();
      
      int    scriptPort = ScriptSession.getDSPScriptPort(addr);
      String scriptAddr = ScriptSession.getDSPScriptAddr(addr);


      // A nonzero script port selects the test socket, which also gets a start record with the
      // user id.
      if ( scriptPort != 0 ) {
        ScriptSession.resetDSPScript(addr);

        socket = new METestSocket(new Socket(ip,port),scriptAddr,scriptPort);
        socket.writeInt(0);
        bScript = true;

        // Save the program id & set the time stamp

        ((METestSocket) socket).writeTestInt(999999);
        ((METestSocket) socket).writeTestInt(1);
        ((METestSocket) socket).writeTestData(uid.getBytes());

        tstamp = System.currentTimeMillis();
      }
      else {
        socket = new MESocket(MEPGC.createSocket(ip,port));
        socket.setClientVersion(clientVersion);

        // Setting read time out

        if(hb)
          socket.getSocket().setSoTimeout(MEConstants.ME_HB_TIMEOUT_MS);

        socket.writeInt(0);

        if(isTrusted)
          socket.serverHandshake(MEPGC.getCertificates());
      }
    } catch(Exception e) {
      // On failure the reserved user is released and internalBuffer and meStart stay null, so no
      // startup thread is started.
      KQLOG.EX(e);
      if(socket != null)
        socket.close();

      // Unreserve the user

      owner.unReserveUser();
      return;
    }

    // Must exist before meStart, because the MESessionStartup constructor starts the thread that
    // runs run() and uses internalBuffer.
    internalBuffer = new MEBuffer(this);
    meStart = new MESessionStartup();
  }
    public int getClientVersion() {
        return socket.getClientVersion();
    }
  /** Here is the main loop of the MESession.
   */

  public void run() {
    boolean done = false;

    ScriptSession.start();

    for(int i=0; i<nStart && !done; i++) {
      // Client command codes
      int cmd = socket.readInt();
      switch (cmd) {
        case 999998:
          if (KQLOG.debF)
            KQLOG.D("MESession:MVXFREEFORMAT");
          doMVXFREEFORMAT();
          break;
        case 47635:
          doMVXREAD();
          break;
        case 1298713:
          doMVXWRITE();
          break;
        case 999999:
          doMVXTESTDATA();
          break;
        case 3487634:
          if (KQLOG.debF)
            KQLOG.D("MVXENDPGMSVR!");
          done = true;
          break;
        case 23978612:
          KQLOG.E("MVXFLUSH encountered!!! (should not happen)");
          break;
        case 91289182:
          if (KQLOG.debF)
            KQLOG.D("MESession:MVXKILLSERVER");
          done = true;
          break;
        case 921346:
          doMVXRUN();
          // Ends the pass without setting done, so the socket stays open while the started program
          // runs.
          i=nStart;
          break;
        case 43112:
          // Ignore
          break;
        default:
          System.err.println("Stop in MESession "+cmd);
          done = true;
          break;
      }
    }

    // Unless endProgram resets it, a later pass handles only one command.
    nStart = 1;
    if (done) {
      socket.flush();
      socket.close();
      endSession();
      internalBuffer.stop();
      ScriptSession.stop();
    }
  }

  private void doMVXFREEFORMAT() {
    final int size = socket.readInt();
    if (FREE_FORMAT_MAX_LEN < size) {
      socket.writeInt(0);
      return;
    }
    byte[] buf = socket.readData(size);
    buf = FreeFormatProcessor.getInstance().process(buf);
    if (buf == null) {
      socket.writeInt(0);
      return;
    } else {
      // result OK
      socket.writeData(buf);
    }
  }

  /** Handle the MVXREAD command. This routine collects all data from
   *  the wqueue and sends it to the client.
   */

  public void doMVXREAD() {
    MvxPool pool = null;
    int length = 0;
    int bufferPointer = 0;

    pool = internalBuffer.getPool();
    Vector accumulatedBuffers = internalBuffer.serverRead();

    if(accumulatedBuffers != null){
      int packageLength = 0;
      int nrOfPackages = 0;

      for (Enumeration e=accumulatedBuffers.elements() ; e.hasMoreElements() ;) {
        byte[] buffer = (byte[])e.nextElement();
        // Each buffer costs its length plus an 8-byte header of length and mode.
        length += (buffer.length + 8);
        packageLength += (buffer.length + 8);

        // Example: buffers of 100000 and 50000 bytes give 100008, then 150016, which is over
        // 131072, so 100008 is recorded as the first package end and packageLength restarts at
        // 50008; the final entry after the loop is 150016.
        if(packageLength > 131072 ){
          packageSizeContr.set(nrOfPackages++, length - (buffer.length + 8));
          packageSizeContr.incValidElements();
          packageLength =  buffer.length + 8;
        }
      }

      if(packageLength > 0 ){
        packageSizeContr.set(nrOfPackages++, length);
        packageSizeContr.incValidElements();
      }

      byte[] sendBuffer = null;
      
      if(pool != null){
        sendBuffer = pool.getBuff(length);
      }
      else{
        sendBuffer = new byte[length];
      }


	    for (Enumeration e=accumulatedBuffers.elements() ; e.hasMoreElements() ;) {
	        byte[] buffer = (byte[])e.nextElement();	    	
	    	// 19: more data follows, 20: last buffer
	    	int mode = 19;
	
	    	// Only the last buffer is marked 20, so the client knows where the reply ends.
	    	if (!e.hasMoreElements()){
	    		mode = 20;
	    	}
	
	    	putBufferInt(buffer.length, sendBuffer, bufferPointer);
	    	putBufferInt(mode, sendBuffer, bufferPointer + 4);
	
	    	try{
	    		System.arraycopy(buffer, 0, sendBuffer, bufferPointer + 8, buffer.length);
	    	}
	    	catch(Exception exception){
	    		KQLOG.EX(exception);
	    	}
	    	bufferPointer += buffer.length + 8;
	    }
      
      // The pooled write receives the package boundaries; without a pool a 0 and the whole buffer
      // are sent as one block.
      if(pool != null){
        socket.writeData(sendBuffer, pool, packageSizeContr);
      }
      else{
        socket.writeIntWithoutFlush(0);
        socket.writeData(sendBuffer);
      }

      packageSizeContr.reset();

      if(bScript) {
        // In script mode a sync record with the elapsed milliseconds is written only when more
        // than 100 ms passed, and the time stamp restarts.
        if ( syncTimer > 100 ){
          ((METestSocket)socket).writeTestInt(999999);
          ((METestSocket)socket).writeTestInt(3);
          ((METestSocket)socket).writeTestInt(syncTimer);
          tstamp = System.currentTimeMillis();
        }
      }
    }
  }

  /** Handle MVXWRITE.
   *
   */


  public void doMVXWRITE()
  {
    long nstamp = 0;

    MvxPool pool    = internalBuffer.getPool();
    byte[]  buffer;

    if(pool != null)
      buffer = socket.readData(pool);
    else
      buffer = socket.readData();

    // The client is acknowledged before its data is parsed.
    socket.writeInt(0);

    int     bufferPointer = 0;
    MvxString ms       = new MvxString(12);
    MvxRecord mr       = new MvxRecord(buffer);

    mr.setCharMode(charMode);

    // Each record is a 4-byte length, 4 further header bytes and that many payload bytes; a zero
    // length marks a flush and carries no payload.
    while(bufferPointer < buffer.length){
      int length = getBufferInt(buffer, bufferPointer);

      if (length == 0) {
        bufferPointer += 8;
        internalBuffer.serverFlush();

        continue;
      }

      mr.bufferPointer = bufferPointer + 8;
      // The first 12 characters of the payload name the record; ICFCMD *ENV and *BYE records are
      // dropped.
      mr.getStringAlfa(ms);

      String s = ms.toStringRTrim();

      if(!s.equals("ICFCMD  *ENV") && !s.equals("ICFCMD  *BYE")) {
        byte[] subBuffer = null;

        if(pool != null)
          subBuffer = pool.getBuff(length);
        else
          subBuffer = new byte[length];

        try{
          System.arraycopy(buffer, bufferPointer + 8, subBuffer, 0, length);
          internalBuffer.serverWrite(subBuffer);
        } catch (Exception e) {
          KQLOG.EX(e);
        }
      }
      bufferPointer += (length+8);
    }

    if ( bScript ) {
      nstamp    = System.currentTimeMillis() ;
      syncTimer = (int)(nstamp - tstamp);

    }
    // Only the input buffer goes back to the pool; the copied records now belong to
    // internalBuffer.
    if(pool != null)
      pool.releaseBuff(buffer);
  }

  public void doMVXTESTDATA()
  {
    // The 40 bytes are handed to the next program started by doMVXRUN and then cleared; raising
    // nStart keeps this command from using up the pass's slot for the run command.
    byte[] buffer = socket.readData(40);
    test_data = new String(buffer);

    socket.writeInt(0);

    nStart++;
  }



  public void doMVXRUN() {
    // If we are allready shuting down do nothing

    if(((GenericVM)((MvxThreadGroup)Thread.currentThread().getThreadGroup()).
                                                      getOwner()).getShutdown()) {
      // During VM shutdown the socket is closed without a reply.
      socket.close();
      return;
    }

    // Read ENV and Program
    int size    = (charMode == 1)?20:40;
    // Two 10-character fields, environment then program, at 1 byte per character when charMode is
    // 1 and 2 otherwise.
    byte[] buffer = socket.readData(size);

    MvxString env = new MvxString(10);
    MvxString pgm = new MvxString(10);
    MvxRecord mr  = new MvxRecord(buffer);
    mr.setCharMode(charMode);
    mr.reset();
    mr.getStringAlfa(env);
    mr.getStringAlfa(pgm);

    // The control record is 281 characters, so 281 or 562 bytes depending on charMode.
    int ICFCTLlen = (charMode==1)?281:562;
    MvxPool pool = null;
    byte[] ICFCTL = null;
    pool = internalBuffer.getPool();

    if(pool != null)
    {
      ICFCTL = pool.getBuff(ICFCTLlen);
    }
    else{
      ICFCTL = new byte[ICFCTLlen];
    }

    socket.writeInt(0);

    // The program name and environment are right trimmed and upper cased

    String program = pgm.toStringRTrim().toUpperCase();
    String env_data = env.toStringRTrim().toUpperCase();

    if(charMode == 1)
    {
      for(int i=0;i<ICFCTL.length;i++)
      {
        ICFCTL[i] = 0x40;
      }
    }
    else
    {
      for(int i=0;i+1<ICFCTL.length;i=i+2)
      {
        ICFCTL[i]   = 0x00;
        ICFCTL[i+1] = 0x20;
      }
    }

    // The filled control record is queued in internalBuffer before the program is started.
    internalBuffer.serverWrite(ICFCTL);

    // Fire off the program

    internalBuffer.dump();

    // The PGC is not joined, so this returns at once; the test data is used for this one program
    // only.
    new PGC(internalBuffer,program,uid,env_data,test_data);
    test_data = null;
  }

  // get INT from 4 bytes

  private static int getBufferInt(byte[] buffer, int bufferPointer) {
    int cChars = 0;
    for (int i = 0; i < 4; i++) {
      int cCharsTmp=buffer[i + bufferPointer];
      // Turns a negative signed byte into 0..255; example: bytes 00 00 01 FF give 256 + 255 = 511.
      cCharsTmp=(cCharsTmp<0)?256+cCharsTmp:cCharsTmp;
      cChars |= cCharsTmp << (3 - i) * 8;
    }
    return cChars;
  }

  // put INT into 4 bytes

  private static void putBufferInt(int x, byte[] buffer, int bufferPointer) {
    // Most significant byte first, the inverse of getBufferInt.
    for(int i=0; i< 4; i++){
      buffer[i+bufferPointer] = (byte)((x>>((3 - i) * 8))&0xFF);
    }
  }

  /** Ends the session: releases the reserved user and closes the socket. */

  public void endSession() {
    // Called both when run() ends and from the startup thread's finalCleanup.
    owner.unReserveUser();
    socket.close();
  }

  public void startProgram() {
    // Waits on the startup thread's monitor until bFinished is set; an interrupt ends the wait
    // early.
    if(!meStart.bFinished) {
      MESessionStartup start = meStart;
      synchronized(start){
        try{
          while(!start.bFinished)
            start.wait();
        } catch (InterruptedException ex){
          // Do nothing
        }
      }
    }
  }

  public void endProgram() {
    // Allows two commands again and at once starts a new thread that runs the next pass.
    nStart = 2;
    meStart = new MESessionStartup();
  }

  /**
   * Runs one pass of run() on its own MvxThread under the session's user id.
   */
  private class MESessionStartup extends MvxThread {
    boolean bFinished = false;

    MESessionStartup() {
      setUid(MESession.this.uid);
      setName("MESessionStartup");
      start();
    }

    @Override
    public void runThread() {
      MESession.this.run();

      // bFinished is set under the same monitor that startProgram waits on, so no wakeup is lost.
      synchronized(this) {
        bFinished = true;
        this.notifyAll();
      }
    }

    @Override
    public void finalCleanup() {
      MESession.this.endSession();
    }
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/16 $";

}
