package mvx.os.wm;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.UserAudit;
import mvx.util.KQLOG;
import mvx.util.MvxIntHashtable;

/**
*
* This class implements a server socket listener for MI client connections.
*
*/
public class MIDispatcher extends MvxThread {

  private static boolean useMIProxy = true;
  private boolean TRUSTED_CONNECTION = false; // set when listening on the trusted MI port
  private static Set certsLookup; // certificates used by the trusted MI server socket
  /**
   * socket threshold for when to start up a MIJob.
   */
  static final int STARTMIJOB_THRESHHOLD = 100;
  /**
   * The default port this MIDispatcher should listen to.
   */
  static int p_port;
  /**
   * The default TRUSTED port this MIDispatcher should listen to.
   */
  static int p_port_trusted;
  MvxSocket sockClient;
  MvxServerSocket sockServer;
  /**
   * Filled only by initParameters during class initialisation. Keys have the form USER:PROGRAM,
   * and values are routing flags.
   */
  static final MvxIntHashtable routingTable = new MvxIntHashtable();

  /**
   * The port we should listen to.
   */
  int port;
  static {
    initParameters();
  }

  /**
   * Default constructor. Will listen to default port.
   */
  MIDispatcher() {
    this(p_port);
  }

  /**
   * Constructor which takes boolean parameter for trusted service or not
   * @param trusted
   */
  MIDispatcher(boolean trusted) {
    if (trusted) {
      this.port = p_port_trusted;
      super.setName("MIDispatcher_Trusted");
      TRUSTED_CONNECTION = true;
    } else {
      this.port = p_port;
      super.setName("MIDispatcher");
    }
  }
  /**
   * Constructor which takes a port to listen to.
   * @param port the port to listen to
   */
  MIDispatcher(int port) {
	  this.port = port;
	  super.setName("MIDispatcher");
  }

  /**
   * Listens for incoming connections on the specified port.
   */
  private void serverLoop() {

    try {
      if (TRUSTED_CONNECTION) {
        sockServer = new MvxServerSocket(2, certsLookup, port, 100);
      } else {
        sockServer = new MvxServerSocket(2, port, 100);
      }
      if (KQLOG.debF) {
        KQLOG.D("MIDispatcher:" + port);
      }
      // Accept timeouts and failed SSL handshakes are skipped, so one bad client does not stop the
      // listener. Any other IOException ends the loop and is logged only if the thread was not
      // killed.
      while (isCondemned() == false) {
        MvxSocket sock;
        try {
          sock = (MvxSocket) (sockServer.accept());
        } catch (InterruptedIOException ex) {
          continue;
        } catch (SSLHandshakeException ex) { // handshake failed
          continue;
        }
        MIDConnection midc = new MIDConnection(sock);
        midc.start();
      }
    } catch (IOException ex) {
      if (!isKilled()) {
        KQLOG.EX(ex);
      }
    }
  }

  /**
   * finalCleanup.
   */
  @Override
  public void finalCleanup() {
    try {
      sockServer.close();
    } catch (IOException ex) {
      KQLOG.WX(ex);
    }
  }

  @Override
  public void runThread() {
    this.serverLoop();
  }

  /**
   * Check for routing. Returns routing flags.
   * Key is combination of user name and program name (or generic *) like USERNAME:PROGRAM
   * If exact match of USER:PROGRAM exists, then that value is used.
   * If not program default (*:PROGRAM) is looked for, then user default (USER:*).
   * If none of them exists, parameter values is returned.
   * @param user
   * @param program
   * @param oldFlags
   * @return
   */
  int getRoutingFlags(String user, String program, int oldFlags) {
    // Lookup order, e.g. for user U and program P: "U:P", then "*:P", then "U:*". So a program
    // default takes precedence over a user default.
    if (routingTable.containsKey(user + ":" + program)) {
      return routingTable.getInt(user + ":" + program);
    } else if (routingTable.containsKey("*:" + program)) {
      return routingTable.getInt("*:" + program);
    } else if (routingTable.containsKey(user + ":*")) {
      return routingTable.getInt(user + ":*");
    } else {
      return oldFlags;
    }
  }

  boolean doStartMIJob(MvxSocket sockClient, int mSize) {

    SysEntry se = null;
    int port = -1;
    int portId = -1;
    String addr = "nohost";
    String uid = null;
    String pwd = null;
    String pgm = null;
    String app = null; // application
    String ip = null; // client ip
    try {
      byte[] b = new byte[mSize];
      sockClient.readSafeBytes(b, 0, mSize);
      if (KQLOG.isLoggingC(512)) {
        KQLOG.C("MIDispatcher.doStartMIJob Received client logon block");
      }
      // Sign on
      String cmd = new String(b, 0, 5, "ASCII");
      
      int requestedCono = -1;
      String requestedDivi = null;
      if (cmd.equals("CRLOG")) { // Certificate
        // No logon fields are read for certificate logon
      } else if (cmd.equals("LOGON") || cmd.equals("PWLOG")) { // Support regular and encoded passwords
        // The field is 6 bytes at offset 5. Its first 3 characters, trimmed, must be all digits to
        // count, so "100AB " gives CONO 100 and DIVI "AB " (DIVI is not trimmed). Anything else
        // leaves requestedCono at -1, and the user's default CONO/DIVI is used.
        String conoDivi = new String(b, 5, 6, "ASCII"); // This field should contain either CONO or a CONO + DIVI
        String conoString = conoDivi.substring(0,3).trim();
        String diviString = conoDivi.substring(3);
        boolean conoOk = false;
        if (conoString.length() > 0) {
          conoOk = true;
          for (int i=0; i<conoString.length(); i++) {
            if (conoString.charAt(i) < '0' || conoString.charAt(i) > '9') {
              conoOk = false;
              break;
            }
          }
        }
        if (conoOk) {
          requestedCono = Integer.parseInt(conoString, 10);
          requestedDivi = diviString;
        }
        // The user id is the 16 bytes at offset 37. The bytes between 11 and 36 are not read.
        uid = new String(b, 37, 16, "ASCII").trim().toUpperCase(); // We're going to upper case all identifier names here
        // For PWLOG only the first 10 of the 16 password bytes (offsets 53 to 62) are XORed with
        // the key. The last 6 bytes are taken as sent.
        if (cmd.equals("PWLOG")) {
          String pwdkey = "0123456789";
          char[] pwdChars = new char[10];
          for (int i=0; i<10; i++) {
            byte pwdB = b[i+53];
            byte keyB = (byte) pwdkey.charAt(i);
            if (pwdB != keyB) {
              // Decode by xor with the key; bytes equal to the key byte are kept as is
              pwdChars[i] = (char) ((pwdB ^ keyB) & 0xff);
            } else {
              pwdChars[i] = (char) (pwdB & 0xff);
            }
          }
          // The last 6 chars of 16 are not encoded
          String pwdLast6 = new String(b, 63, 6, "ASCII");
          pwd = (new String(pwdChars) + pwdLast6).trim();
        } else {
          pwd = new String(b, 53, 16, "ASCII").trim();
        }
        // Worked example: with mSize 120, the program field is the 32 bytes from offset 69. The
        // application is the remaining 19 bytes from offset 101, and ip stays null.
        if (mSize < 101) {
          pgm = new String(b, 69, mSize - 69, "ASCII").trim().toUpperCase(); // Method and program
        } else {
          pgm = new String(b, 69, 32, "ASCII").trim().toUpperCase(); // Method and program
          if (mSize < 133) {
            app = new String(b, 101, mSize - 101, "ASCII").trim(); // Application
          } else {
            app = new String(b, 101, 32, "ASCII").trim(); // Application
            // The IP field is read only for blocks longer than 137 bytes. For 133 to 137 bytes, ip
            // stays null, which selects the CHG reply rather than the proxy.
            if (mSize > 137) {
              if (mSize < 149) {
                ip = new String(b, 133, mSize - 133, "ASCII").trim(); // Real client IP address
              } else {
                ip = new String(b, 133, 16, "ASCII").trim(); // Real client IP address
              }
            }
          }
        }
      }
      if (KQLOG.isLoggingC(512)) {
        KQLOG.C("MIDispatcher.doStartMIJob Client data:\n CMD =" + cmd + "\n USID=" + uid + "\n PWD =<***>" + "\n PGM ="
            + pgm + "\n APP =" + app + "\n IP  =" + ip);
      }

      // The current thread's group must be an MvxThreadGroup owned by a GenericVM. Otherwise this
      // cast throws ClassCastException.
      GenericVM vm = (GenericVM) ((MvxThreadGroup) Thread.currentThread().getThreadGroup()).getOwner();
      if (vm.getShutdown()) {
        if (KQLOG.isLoggingC(512)) {
          KQLOG.C("MIDispatcher.doStartMIJob: " + pgm + " not started due to shutdown in progress, sending NOK");
        }
        byte[] response = "NOK       System shutdown in progress".getBytes("ASCII");
        sockClient.writeInt(response.length);
        sockClient.write(response, 0, response.length);
        sockClient.flush();
        return true;
      }

      // Check status for denying due to heavy load
      int status = MvxSupervisor.getInstance().getVMStatus();
      int lockFlags = MvxSupervisor.getInstance().getLockFlags();
      // Bit 4 of the lock flags refuses all new jobs, whatever the VM status.
      if ((4 & lockFlags) != 0) {
        sendLogErrorMessage(sockClient, "System overloaded", "MIDispatcher.doStartMIJob: " + pgm + " not started due to job TYPE LOCK, sending NOK");
        return true;
      } else if (status == 6) {
        sendLogErrorMessage(sockClient, "System overloaded", "MIDispatcher.doStartMIJob: " + pgm + " not started due to CRITICAL status, sending NOK");
        return true;
      } else if (status == 7) {
        sendLogErrorMessage(sockClient, "System maintenance", "MIDispatcher.doStartMIJob: " + pgm + " not started due LOCKED status, sending NOK");
        return true;
      }
      // pgm is still null for any command other than LOGON or PWLOG, including CRLOG. The shutdown
      // and load checks above run first, so such a client may receive one of those replies
      // instead.
      if (pgm == null) { // no logon fields read for this command
        sendLogErrorMessage(sockClient, "Logon failed (unsupported logon command)", "MIDispatcher.doStartMIJob: unsupported logon command '" + cmd + "', sending NOK");
        return true;
      }
      // Respond to loopback request and exit
      if ((app != null && app.startsWith("LOOPBACK")) || pgm.startsWith("LOOPBACK")) {
        if (KQLOG.isLoggingC(512)) {
          KQLOG.C("MIDispatcher.doStartMIJob LOOPBACK (ping), sending OK");
        }
        byte[] response = "OK   ".getBytes("ASCII");
        sockClient.writeInt(response.length);
        sockClient.write(response, 0, response.length);
        sockClient.flush();
        return true;
      }

      if (KQLOG.isLoggingC(512)) {
        KQLOG.C("MIDispatcher.doStartMIJob Validating user/pwd");
      }
      // On the trusted port the password is not checked. Success is recorded in the audit log with
      // a null second argument.
      if (TRUSTED_CONNECTION) {
        UserAudit.authenticationSucceeded(uid, null, "MIBatch (Trusted)");
      } else if (!MvxDirectoryProvider.validatePassword(uid, pwd, "MIBatch")) {
        sendLogErrorMessage(sockClient, "Logon failed.", "MIDispatcher.doStartMIJob Logon failed during password validation for user '" + uid + "'");
        return true;
      }
      // Everything up to and including the first '/' is dropped, so "ABC/PGM" becomes "PGM". A
      // program that is empty after this is rejected, but only after authentication.
      if (pgm.indexOf("/") >= 0) {
        pgm = pgm.substring(pgm.indexOf("/") + 1);
      }
      if (pgm.trim().length() == 0) { // empty program
        sendLogErrorMessage(sockClient, "Auth passed but program is empty", null);
        return true;
      }
      // Validate user in database
      if (KQLOG.isLoggingC(512)) {
        KQLOG.C("MIDispatcher.doStartMIJob Verifying user in MOVEX");
      }
      String conoDivi = MvxSupervisor.getDefaultConoDivi(uid);
      if (conoDivi == null) {
        sendLogErrorMessage(sockClient, "Logon failed", "Logon failed during MOVEX user validation for '" + uid + "'");
        return true;
      }
      int CONO;
      String DIVI = null;
      // Only a positive CONO is honoured. A requested "000" falls back to the user's default, just
      // like a missing one.
      if (requestedCono > 0) {
        boolean userOkForConoDivi = MvxSupervisor.userHasConoDivi(uid, requestedCono, requestedDivi);
        if (!userOkForConoDivi) {
          sendLogErrorMessage(sockClient, "Logon failed (User '" + uid + "' not valid for CONO/DIVI " + requestedCono + "/" + requestedDivi + ")", null);
          return true;
        }
        CONO = requestedCono;
        DIVI = requestedDivi;
      } else {
        CONO = MvxSupervisor.getConoFromConoDivi(conoDivi);
        DIVI = MvxSupervisor.getDiviFromConoDivi(conoDivi);
      }
      // Locate subsystem

      if (KQLOG.isLoggingC(512)) {
        KQLOG.C("MIDispatcher.doStartMIJob Locating subsystem for CONO=" + CONO + " DIVI='" + DIVI + "'");
      }
      // If no routing entry matches, 4 is used as the flags.
      int f_flags = this.getRoutingFlags(uid, pgm, 4); // routing table entry, else 4

      se = MvxSupervisor.getSubs(uid, MvxSupervisor.getSubsKey(CONO, DIVI), f_flags); // Fetch from supervisor

      if (KQLOG.isLoggingC(512)) {
        KQLOG.C("MIDispatcher.doStartMIJob Subsystem located: " + se.addr + ":" + se.port);
        KQLOG.C("MIDispatcher.doStartMIJob Writing job parameters to subsystem, user=" + uid + "pgm=" + pgm + " cono="
            + CONO + " divi=" + DIVI);
      }
      // Forward info to subsystem and ask for a port id on subsystem to use
      MvxSocket sock = se.getSocket();
      sock.writeInt(4);
      sock.writeInt(4);
      sock.writeUTF(uid);
      sock.writeUTF(pgm);
      sock.writeInt(CONO);
      sock.writeUTF(DIVI);
      sock.flush();
      port = sock.readInt();
      portId = sock.readInt();
      addr = sock.getInetAddress().getHostAddress();

      if (KQLOG.isLoggingC(512)) {
        KQLOG.C("MIDispatcher.doStartMIJob Subsystem responded: addr=" + addr + ":" + port + " portId=" + portId);
      }
    } catch (IOException ex) {
      port = -1;
      portId = -1;
      KQLOG.EX("MIDispatcher.doStartMIJob - Exception during validation/subs lookup", ex);
      return true;
    } finally {
      // The subsystem entry is returned on every path once obtained, including after an exception.
      // Its socket is used only inside the try above.
      if (se != null) {
        MvxSupervisor.freeSubs(se);
      }
    }
    // Using proxy for connecting client to job created on subsystem
    String clientIp = sockClient.getInetAddress().getHostAddress();
    if (KQLOG.isLoggingC(512)) {
      KQLOG.C("MIDispatcher.doStartMIJob ProxyCheck: client socket ip=" + clientIp + " forced proxy="
          + useMIProxy + " Client sent ip=" + ip);
    }
    // The proxy is skipped when the client sent no IP field. It is also skipped when useMIProxy is
    // false and the sent IP equals the socket's peer address. Otherwise the client is joined to
    // the subsystem job through a proxy pair.
    if (ip == null || (!useMIProxy && clientIp.equals(ip))) {
      // no proxy used, send client the subsystem's details
      try {
        // A CHG reply sends the client the subsystem address, port and portId, separated by
        // commas, so the client can connect there directly.
        String respString = "CHG            " + addr + "," + port + "," + portId;
        if (KQLOG.isLoggingC(512)) {
          KQLOG.C("MIDispatcher.doStartMIJob NO Proxy chosen, sending '" + respString + "'");
        }
        byte[] response = respString.getBytes("ASCII");
        sockClient.writeInt(response.length);
        sockClient.write(response, 0, response.length);
        sockClient.flush();
      } catch (IOException ex) {
        KQLOG.EX("MIDispatcher.doStartMIJob: Error while sending CHG to client.", ex);
        return true;
      }
    } else {
      // proxy used
      if (KQLOG.isLoggingC(512)) {
        KQLOG.C("MIDispatcher.doStartMIJob Proxy chosen, creating proxy socket with portId=" + portId);
      }
      try {
        // The proxy sends portId to the subsystem port, and a reply of 0 means the job was found.
        // Any other value leads to a NOK reply, and the client socket is closed by the caller.
        MvxSocket internalSock = new MvxSocket(0, addr, port);
        internalSock.writeInt(portId);
        internalSock.flush();
        int rc = internalSock.readInt();
        if (rc != 0) {
          if (KQLOG.isLoggingC(512)) {
            KQLOG.C("MIDispatcher.doStartMIJob Proxy connection failed - portId not found, sending NOK");
          }
          byte[] response = "NOK            Subsystem unable to find internal port id".getBytes("ASCII");
          sockClient.writeInt(response.length);
          sockClient.write(response, 0, response.length);
          sockClient.flush();
          return true;
        }
        if (KQLOG.isLoggingC(512)) {
          KQLOG.C("MIDispatcher.doStartMIJob Proxy connection ok - sending OK (NGCONOK) and creating proxy threads");
        }
        byte[] response = "NGCONOK        ".getBytes("ASCII");
        sockClient.writeInt(response.length);
        sockClient.write(response, 0, response.length);
        sockClient.flush();
        // Connection to subsystem successful, now start two stream proxy threads...
        new ProxyThread(sockClient, internalSock);
        new ProxyThread(internalSock, sockClient);
        return false;
      } catch (Exception e) {
        KQLOG.EX("MIDispatcher.doStartMIJob: Unable to create MI proxy connection", e);
        return true;
      }
    }
    if (KQLOG.isLoggingC(512)) {
      KQLOG.C("MIDispatcher.doStartMIJob Done.");
    }
    return true;
  }

  /**
   * Sends an "NOK" message back to the client, containing the message in the "msg" variable. Also, logs a message
   * indicating failure due to the message in the "logMessage" variable.
   * 
   * @param sockClient The client socket.
   * @param msg The message to be sent to the client.
   * @param logMessage The message to be logged, or null to log msg.
   * @throws IOException
   */
  private void sendLogErrorMessage(MvxSocket sockClient, String msg, String logMessage) throws IOException {
    if (logMessage == null) {
      logMessage = msg;
    }
    if (KQLOG.isLoggingC(512)) {
      KQLOG.C("MIDispatcher.doStartMIJob: " + logMessage);
    }
    // The "NOK" prefix is padded to 10 characters. Like every reply here, it is framed as an int
    // length followed by that many ASCII bytes.
    byte[] response = ("NOK       " + msg).getBytes("ASCII");
    sockClient.writeInt(response.length);
    sockClient.write(response, 0, response.length);
    sockClient.flush();
  }

  /**
   * MIDConnection
   */
  private class MIDConnection extends MvxThread {
    boolean startMI = false;
    MvxSocket sockClient;

    MIDConnection(MvxSocket sock) {
      this.sockClient = sock;
      super.setName("MIDConnection");
    }

    /**
     * Reads the logon block size and starts the MI job.
     */
    @Override
    public void runThread() {
      int msgSize;
      try {
        while (isCondemned() == false) {
          try {
            msgSize = sockClient.readInt();
          } catch (IOException ex) {
            if (ex instanceof InterruptedIOException) {
              continue;
            }
            throw ex;
          }
          // Blocks under 100 bytes or of 4096 and over close the connection with no reply. The
          // lower bound keeps the fixed logon fields, which end at offset 69, inside the buffer,
          // and the upper bound caps the array allocated in doStartMIJob.
          if (msgSize < STARTMIJOB_THRESHHOLD || msgSize >= 4096) {
            sockClient.close();
            return;
          }
          if ((KQLOG.comF & 2) != 0) {
            KQLOG.C(2, "MIDispatcher:STARTMIJOB");
          }
          this.startMI = true;
          // doStartMIJob returns true whenever the client socket should be closed here. It returns
          // false only once a proxy pair has taken over the socket.
          boolean closeSock = MIDispatcher.this.doStartMIJob(sockClient, msgSize);
          if (closeSock) {
            try {
              // Gives the client up to 500 ms to close its side first. A timeout or any other
              // exception from the read is ignored, and the socket is closed regardless.
              sockClient.setSoTimeout(500);
              sockClient.readByte(); // Client should have closed path, if it hasn't, close it anyway
            } catch (Exception e) {
              // Won't care in this case
            }
            sockClient.close();
          }
          return;
        }
      } catch (IOException ex) {
        KQLOG.EX(ex);
      } finally {
        // startMI is set before doStartMIJob runs, so this never closes a socket that the proxy
        // threads now own. When doStartMIJob returns true, the socket is closed explicitly below
        // instead.
        if (!this.startMI) {
          sockClient.close();
        }
      }
    }
  }

  public static boolean checkParameters() {
    if (KQLOG.debF) {
      KQLOG.D("MIDispatcher checking parameters...");
    }
    try {
      // Binds and closes only the plain MI port, to show it can be opened. The trusted port is not
      // checked here.
      MvxServerSocket sock = new MvxServerSocket(2, p_port, 100);
      sock.close();
      if (KQLOG.debF) {
        KQLOG.D("MIDispatcher check OK.");
      }
      return true;
    } catch (IOException ex) {
      KQLOG.EX("MIDispatcher check failed.", ex);
      return false;
    }
  }

  private static void initParameters() {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    p_port = mdir.getBatchDispatcherPort_MI();
    p_port_trusted = mdir.getBatchDispatcherPort_MI_Trusted();
    useMIProxy = mdir.getAPIProxy();
    String[] routing = mdir.getJobtypeRouting();
    if (routing != null && routing.length > 0) {
      for (int i = 0; i < routing.length; i++) {
        // Each entry has the form "user,program,type", and only the first character after the
        // second comma counts. For example, "*,PGM,Y" stores key "*:PGM" with flag 256.
        int ix = routing[i].indexOf(',');
        if (ix < 0) {
          KQLOG.E("Invalid (1) routing table entry " + i + " " + routing[i]);
        } else {
          String user = routing[i].substring(0, ix);
          int ox = ix + 1;
          ix = routing[i].indexOf(',', ox);
          if (ix < 0) {
            KQLOG.E("Invalid (2) routing table entry " + i + " " + routing[i]);
          } else {
            String program = routing[i].substring(ox, ix);
            // Nothing follows the second comma, so there is no type letter.
            if (ix + 1 >= routing[i].length()) {
              KQLOG.E("Invalid (3) routing table entry " + i + " " + routing[i]);
            } else {
              char type = routing[i].substring(ix + 1, ix + 2).charAt(0);
              int f_type = -1;
              switch (type) {
                case 'x':
                case 'X':
                  f_type = 128;
                  break;
                case 'y':
                case 'Y':
                  f_type = 256;
                  break;
                case 'z':
                case 'Z':
                  f_type = 512;
                  break;
                default:
                  KQLOG.E("Invalid (type) routing table entry " + i + " " + routing[i]);
                  break;
              }
              KQLOG.D("Add routing " + user + ":" + program + ":" + type);
              routingTable.put(user + ":" + program, f_type);
            }
          }
        }
      }
    }
    certsLookup = mdir.getCertificatesMi();
  }

  class ProxyThread extends MvxThread {

    private byte[] buffer = new byte[8192];
    private MvxSocket inSock;
    private MvxSocket outSock;

    ProxyThread(MvxSocket inSock, MvxSocket outSock) {
      this.inSock = inSock;
      this.outSock = outSock;
      start();
    }

    @Override
    public void runThread() {
      super.setName("ProxyThread");
      int len = 0;
      try {
        // Each chunk is flushed right away, so replies are not held back in a buffer. A read of -1
        // means the input side closed normally.
        while ((len = inSock.read(buffer)) != -1) {
          outSock.write(buffer, 0, len);
          outSock.flush();
        }
      } catch (IOException ignore) {
      } catch (Throwable e) {
        throw e;
      } finally {
        // Cleanup always flushes and closes both sockets, ignoring every error. This also ends the
        // opposite thread of the pair.
        try {
          outSock.flush();
        } catch (Throwable t) { }
        try {
          outSock.close();
        } catch (Throwable t) { }
        try {
          inSock.close();
        } catch (Throwable t) { }
      }
    }
  }

  /**
   * version
   */
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/18 $";
}
