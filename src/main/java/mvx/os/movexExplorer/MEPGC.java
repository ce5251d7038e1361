/*
 * Accepts client sockets, authenticates each one and forwards its requests to subsystem sockets
 * obtained from MvxSupervisor. Every new MEPGC wraps its socket in an MESocket and queues it in
 * the shared cmdSockets vector, and the first instance starts two polling threads. The command
 * thread reads a 4-byte command from each queued socket and runs logon, which parses a 212-byte
 * block, may check capacity, validates the password and now and then checks the licence. It then
 * either hands the socket to a proxy and tells a subsystem, or moves it into pgmUsers. The program
 * thread polls pgmUsers, drops idle heartbeat users and relays each request to a subsystem.
 * Supervisor address, certificates, trust flags and the SSL flag are static and are loaded once by
 * the static initializer.
 */
package mvx.os.movexExplorer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;

import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.UserAudit;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.SysEntry;
import mvx.os.wm.api.AJob;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;
import mvx.util.KeyRing;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * MEPGC.java
 * 
 * This contains the user base and some helper functions
 */

public class MEPGC
{
  protected byte[] cnv_id = null;
  /**
   * Shared by every instance and the command thread: sockets still waiting for a logon command. A
   * socket leaves this list on successful logon or when polling it fails.
   */
  static Vector cmdSockets = new Vector();
  /**
   * UserEntry objects for sockets that logged on with addToPgmCon set; polled only by the program
   * thread, which removes entries on timeout, unknown command or error.
   */
  static Vector pgmUsers   = new Vector();
  /**
   * One-element array used both as the lock and as the started flag, so the two threads are
   * created once across all instances.
   */
  static boolean[] threadOk = {false};
  static Set certsLookup;

  /**
   * Defaults only; initParameters overwrites both from the directory at class load, and countUsers
   * connects to them.
   */
  static String pc_addr = "127.0.0.1";
  static int    pc_port = 6500;

  /**
   * Set once in initParameters; SSL selects the socket factory in createSocket, and the two trust
   * flags decide isTrusted for client types MNE and BCI.
   */
  private static boolean isSSLEnabled;
  private static boolean isTrustEnabledMe;
  private static boolean isTrustEnabledBci;

  public static Set getCertificates()
  {
    return certsLookup;
  }

  /**
   * Refuses only clients whose version is above 0. Lock bit 1 is tested before VM status, so a
   * locked server in status 7 still sends 510, not 511. On refusal a reply code plus 0 goes out
   * and the method returns false; callers then mark the socket done or skip the request.
   */
  private static boolean checkCanRun(MESocket socket, String uid)
  {
    if (socket.getClientVersion() > 0)
    {
      int status = MvxSupervisor.getInstance().getVMStatus(); 
      int lockFlags = MvxSupervisor.getInstance().getLockFlags();
      if (((1 & lockFlags)) != 0)
      {
        if (KQLOG.isLoggingC(512))
        {
          KQLOG.C("MEPGC: Sending [int]MVXSERVEROVERLOADED + [int]0 to client");
        }
        // The first int is not flushed, so both ints reach the client together.
        socket.writeIntWithoutFlush(510);
        socket.writeInt(0);
        return false;
      }
      else if (status == 6)
      {
        if (KQLOG.isLoggingC(512))
        {
          KQLOG.C("MEPGC: Sending [int]MVXSERVEROVERLOADED + [int]0 to client");
        }
        socket.writeIntWithoutFlush(510);
        socket.writeInt(0);
        return false;
      }
      else if (status == 7)
      {
        if (KQLOG.isLoggingC(512))
        {
          KQLOG.C("MEPGC: Sending [int]MVXSERVERMAINTENANCE + [int]0 to client");
        }
        socket.writeIntWithoutFlush(511);
        socket.writeInt(0);
        return false;
      }
      if (KQLOG.isLoggingC(512))
      {
        KQLOG.C("MEPGC: Run allowed - no overload/maintenance issues...");
      }
    }
    else
    {
      // Clients with version 0 or below see the same conditions only in the log, and the method
      // falls through to true.
      int status = MvxSupervisor.getInstance().getVMStatus();
      int lockFlags = MvxSupervisor.getInstance().getLockFlags();
      if (((1 & lockFlags)) != 0)
      {
        if (KQLOG.logF) KQLOG.L("Connection NOT refused due to old client for user " + uid + " for INTERACTIVE lockout.");
      }
      else if (status == 6)
      {
        if (KQLOG.logF) KQLOG.L("Connection NOT refused due to old client for user " + uid + " for CRITICAL status.");
      }
      else if (status == 7)
      {
        if (KQLOG.logF) KQLOG.L("Connection NOT refused due to old client for user " + uid + " for LOCKED status.");
      }
    }
    return true;
  }

  /**
   * The first 3 characters of ext become the client type and the next 4 a decimal version, e.g.
   * "MNE0003" gives type MNE, version 3. Empty ext, a first character outside 13..255, or the
   * fixed 32-character filler leave the socket untouched. A non-numeric version is swallowed
   * before either setter runs, so type and version both keep their earlier values.
   */
  private void resolveClientVersion(MESocket socket, String uid, String pwd, String env, String ext)
  {
    if (ext.length() != 0 && !(ext.charAt(0) > 255) && !(ext.charAt(0) < 13) && !ext.equals("01234567890123456789012345678901"))
    {
      String type      = ext.substring(0, 3);
      String _version  = ext.substring(3, 7);
      try
      {
        int version = Integer.parseInt(_version, 10);
        socket.setClientVersion(version);
        socket.setClientType(type);
      }
      catch (Exception e) { }
    }
  }

  /**
   * Runs from the static initializer, so these values are set before any constructor starts the
   * threads; trusted-mode indexes 4 and 3 feed the MNE and BCI checks in isTrusted.
   */
  private static void initParameters()
  {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    pc_addr  = mdir.getSupervisorAddress();
    pc_port  = mdir.getSupervisorPort();
    certsLookup = mdir.getCertificatesMe();
    isTrustEnabledMe  = KeyRing.getMode_Trusted(4);
    isTrustEnabledBci = KeyRing.getMode_Trusted(3);
    isSSLEnabled = KeyRing.getMode_SSL(4);
  }
  
  /**
   * Lists every job on the supervisor and collects distinct owner strings, returning that count
   * plus one as a string. For jobs owned by A, A and B, countjobs is 3, user.size() is 2, and the
   * result is "3". On IOException only countjobs is reset, so any owners already collected still
   * count; the supervisor is closed in finally either way.
   */
  private String countUsers()
  {
    int countjobs = 0;
    Vector user = new Vector();
    ASupervisor aSuper = null;
    try {
      aSuper = new ASupervisor(pc_addr, pc_port);
      aSuper.check();
      if (aSuper.isUp())
      {
        Enumeration en = aSuper.findJobList("", "", "", 0);
        while (en.hasMoreElements())
        {
          AJob aJob = (AJob)en.nextElement();
          String mvUsr = aJob.getOwner().toString();
          if (!user.contains(mvUsr))
          {
            user.addElement(mvUsr);
          }
          countjobs++;                    
        }
        aSuper.release();
      }
    }
    catch (IOException ex)
    {
      KQLOG.WX(ex);
      System.out.println("Error");
      countjobs = 0;
    }
    finally
    {
      if (aSuper != null)
      {
        aSuper.close();
      }
    }
    if (KQLOG.debF)
    {
      KQLOG.C(64, "Number of jobs " + countjobs + " run by " + (user.size() + 1) + " users.");
    }
    return String.valueOf(user.size() + 1);
  }

  /**
   * A negative port is masked to its low 16 bits, e.g. -1 becomes 65535 and -15536 becomes 50000;
   * non-negative values pass through unchanged.
   */
  static final int checkPort(int port)
  {
    if (port < 0)
    {
      int p2 = port & 0xFFFF;
      KQLOG.W("MEPGC: Illegal port from MovexExplorer:" + port + ". Converted to " + p2);
      return p2;
    }
    return port;
  }

  /**
   * If wrapping the socket fails, the error is only logged and nothing is queued. The threads are
   * inner classes, so they are bound to whichever instance first sees threadOk false.
   */
  public MEPGC(Socket s)
  {
    cnv_id = new byte[8];
    try
    {
      MESocket mes = new MESocket(s);
      cmdSockets.addElement(mes);
    }
    catch (IOException ie)
    {
      KQLOG.E("Failed to create MESocket");
    }
    synchronized (threadOk)
    {
      if (!threadOk[0])
      {
        // First time - create threads
        new MEPGC_CmdConnection("MEPGC_Cmd");
        new MEPGC_PgmConnection();
        threadOk[0] = true;
      }
    }
  }

  /**
   * Counts successful authentications in logon; every 10000th one triggers the licence check.
   */
  private static int usersCounter = 0;

  /**
   * Polls cmdSockets every 100 ms, reads one command per socket that has data, and either replies,
   * runs a logon, or closes the socket.
   */
  private class MEPGC_CmdConnection extends MvxThread
  {
    MEPGC_CmdConnection(String name)
    {
      super(name);
      start();
    }

    @Override
    public void runThread()
    {
      MESocket socket;
      int cmd;

      while (!isCondemned())
      {
        Enumeration en = cmdSockets.elements();
        while (en.hasMoreElements())
        {
          socket = null;
          try
          {
            socket = (MESocket)en.nextElement();
            try
            {
              // Sockets without a full 4-byte int waiting are skipped this pass; an IOException
              // here means the client is gone, so it is closed and dropped from the list.
              if (!socket.hasData(4))
              {
                continue;
              }
            }
            catch (IOException ex)
            {
              if (!socket.isDone())
              {
                KQLOG.E("MEPGC.runThread() - CmdConnection:Client has failed: " + socket + " :"+ ex);
              }
              socket.close();
              cmdSockets.removeElement(socket);
              continue;
            }
            cmd = socket.readInt();
            switch (cmd)
            {
              case 91289182:
              {
                if (KQLOG.isLoggingC(512))
                {
                  KQLOG.C("MEPGC: MVXKILLSERVER received, finished.");
                }
                socket.setDone(true);
                break;
              }

              // Answered with 42 without any logon.
              case 1701:
                socket.writeInt(42);
                break;
              case 753982:
              case 753983:
              case 753984:
              case 753987:
              case 753988:
              case 753989:
              {
                // Maps six request codes: 753984 and 753989 are heartbeat variants (534523 and
                // 365263), 753987 and 753988 give 365261, 753982 and 753983 give 534521. The codes
                // ending in 3, 4, 8 or 9 also carry an environment key block.
                boolean hb = cmd == 753989 || cmd == 753984;
                boolean readEnv = hb || cmd == 753988 || cmd == 753983;
                int subCmd;
                if (hb)
                {
                  if (cmd == 753984)
                  {
                    subCmd = 534523;
                  }
                  else
                  {
                    subCmd = 365263;
                  }
                }
                else if (cmd != 753982 && cmd != 753983)
                {
                  subCmd = 365261;
                }
                else
                {
                  subCmd = 534521;
                }
                String key = null;
                if (readEnv)
                {
                  // The key block is read before the logon block because that is the order in
                  // which they are read from the stream.
                  key = readKey(socket);
                }
                // addToPgmCon is false, so a successful logon removes the socket from cmdSockets
                // without adding it to pgmUsers; from here on the proxy owns it.
                String uid = logon(socket, false, hb, false);
                if (uid == null)
                {
                  break;
                }
                if (key == null)
                {
                  // No key, or an environment of *NOENV, falls back to the user's default key.
                  key = MvxSupervisor.getDefaultConoDivi(uid);
                }
                SysEntry seSubs = null;
                try
                {
                  seSubs = MvxSupervisor.getSubs(uid, MvxSupervisor.getSubsKey(key), 1);
                  if (seSubs == null)
                  {
                    socket.writeInt(105);
                    break;
                  }
                  MvxSocket sock = seSubs.getSocket();
                  if (sock == null)
                  {
                    socket.writeInt(105);
                    break;
                  }
                  // A negative port means the proxy could not be set up, and the client gets 105
                  // like the other failures.
                  int proxyPort = ProxyAcceptThread.createProxy(socket);
                  if (proxyPort < 0)
                  {
                    // Internal - should not happen
                    socket.writeInt(105);
                    break;
                  }

                    // The client is told it is verified (401, or 402 plus server version 2 when
                    // its version is above 0), heartbeat variants also get the timeout in seconds,
                    // and then the subsystem gets clone flag 1, the sub-command, this server's
                    // local address, the proxy port, uid and client version in one flush.
                    if (socket.getClientVersion() <= 0)
                    {
                      if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: [SP] Sending [int]MVXVERIFIED [classic protocol]");
                      socket.writeInt(401);
                    }
                    else
                    {
                      if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: [SP] Sending [int]MVXVERIFIED_SERVERVERSION + [int]2 [server_version]");
                      socket.writeIntWithoutFlush(402);
                      socket.writeInt(2);                          
                    }
                    if (hb)
                    {
                      if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: [SP] Sending [int]" + MEConstants.ME_HB_TIMEOUT_SECS + " [client_heartbeat]");
                      socket.writeInt(MEConstants.ME_HB_TIMEOUT_SECS);
                    }
                  sock.writeInt(1); // Always clone
                  sock.writeInt(subCmd);
                  sock.writeUTF(socket.getLocalAddress().getHostAddress());
                  sock.writeInt(proxyPort);
                  sock.writeUTF(uid);
                  sock.writeInt(socket.getClientVersion());
                  sock.flush();
                }
                catch (IOException e)
                {
                  // socket might be closed, if client fails to write all bytes
                  socket.close();
                }
                finally
                {
                  if (seSubs != null)
                  {
                    // Runs on every exit path, including the early breaks, so the subsystem entry
                    // is always returned.
                    MvxSupervisor.freeSubs(seSubs);
                  }
                }
              }
                break;

              // Three logon variants that move the socket to pgmUsers: 921667 plain, 921668
              // heartbeat controlled, 921669 checks the password even for trusted clients. Failure
              // marks the socket done and closes it.
              case 921667:
              {
                if (logon(socket, true, false, false) == null)
                {
                  socket.setDone(true);
                  socket.close();
                }
              }
                break;
              // Same as logon but heartbeat controlled
              case 921668:
                if (logon(socket, true, true, false) == null)
                {
                  socket.setDone(true);
                  socket.close();
                }
                break;
              // Same as logon but verifies username+pwd anyway
              case 921669:
                if (logon(socket, true, false, true) == null)
                {
                  socket.setDone(true);
                  socket.close();
                }
                break;
              default:
                KQLOG.E("CmdConnection:Undefined request " + cmd + " Closing socket.");
                socket.setDone(true);
                socket.close();
            }
            // Yields between sockets so one busy pass does not hold the CPU.
            yield();
          }
          catch (Throwable t)
          {
            // Any Throwable drops the socket; it is logged only when the socket was not already
            // marked done, which hides errors from sockets that ended on purpose.
            if (socket == null)
            {
              KQLOG.EX("Uncaught Exception in MEPGC_CmdConnection (socket=null!)", t);
            }
            else
            {
              if (!socket.isDone())
              {
                KQLOG.EX("Uncaught Exception in MEPGC_CmdConnection (removing socket)", t);
              }
              try
              {
                socket.close();
              }
              catch (Exception e)
              {
              }
              cmdSockets.removeElement(socket);
            }
          }
        }
        sleepMillis(100);
      }
    }

    /**
     * Rebuilds the block as a permutation: output byte i is input byte pivot[i]. The input must
     * hold at least 212 bytes, and pivot needs 212 entries in 0..211.
     */
    private byte[] decrypt(byte[] buffer)
    {
      byte[] b = new byte[212];
      for (int i = 0; i < 212; i++)
      {
        b[i] = buffer[pivot[i]];
      }
      return b;
    }

    private int[] pivot =     {208, 108, 206, 166, 168, 160, 75, 114, 128, 200, 36, 5, 66, 100, 177, 141, 152, 99, 49,
                                47, 143, 187, 57, 60, 89, 28, 10, 119, 134, 43, 116, 159, 192, 46, 102, 13, 210, 135,
                                117, 111, 165, 125, 42, 58, 153, 81, 198, 29, 8, 186, 3, 203, 78, 164, 195, 122, 120,
                                70, 19, 87, 53, 123, 21, 40, 34, 211, 112, 131, 156, 205, 146, 1, 196, 16, 204, 35, 44,
                                71, 175, 18, 139, 79, 61, 23, 202, 103, 96, 193, 151, 0, 178, 167, 145, 27, 126, 54, 25,
                                104, 163, 31, 7, 73, 72, 85, 106, 136, 97, 149, 74, 162, 56, 4, 77, 55, 86, 82, 180, 62,
                                199, 148, 124, 90, 183, 51, 20, 24, 182, 14, 121, 181, 171, 32, 15, 37, 52, 142, 209,
                                129, 67, 140, 179, 9, 150, 45, 147, 170, 155, 133, 158, 41, 50, 93, 101, 83, 63, 11,
                                76, 113, 137, 94, 69, 144, 38, 191, 138, 127, 169, 109, 39, 107, 188, 30, 88, 22, 172,
                                157, 190, 68, 115, 176, 80, 132, 207, 184, 95, 173, 174, 17, 6, 189, 194, 26, 64, 33,
                                91, 130, 201, 118, 59, 197, 84, 2, 92, 154, 48, 110, 12, 65, 98, 161, 185, 105};

    /**
     * Returns the trimmed uid on success, or null after replying with an error code, failing the
     * handshake, or failing checkCanRun. On success the socket always leaves cmdSockets and, when
     * addToPgmCon is set, is verified and added to pgmUsers.
     */
    private String logon(MESocket socket, boolean addToPgmCon, boolean hb, boolean verifyAnyway)
    {
      byte buffer[];
      String clientIp;

      // A 74-character field is read first; if any character in the rest of the block is neither
      // NUL nor space, the whole block is treated as permuted and passed through decrypt before
      // parsing.
      buffer = socket.readData(212);
      if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: logon data block received.");
      MvxRecord mmr = new MvxRecord(buffer);
      mmr.setCharMode(MEConstants.MECHARMODE);
      MvxString temp = new MvxString(74);
      mmr.reset();
      mmr.getStringAlfa(temp);
      int lenLeft = 212 - mmr.length();
      if (MEConstants.MECHARMODE == 0)
      {
        // Mode 0 halves the byte count to a character count, matching readKey's 56 bytes versus
        // 28.
        lenLeft /= 2;
      }
      MvxString isBlank = new MvxString(lenLeft);
      mmr.getStringAlfa(isBlank);
      for (int i = 0; i < isBlank.length(); i++)
      {
        if (isBlank.charAt(i) != '\0' && isBlank.charAt(i) != ' ')
        {
          buffer = decrypt(buffer);
          break;
        }
      }
      // The fields hold 32+32+10+32 = 106 characters, which is 212 bytes in char mode 0, the size
      // read above.
      MvxRecord data = new MvxRecord(buffer);
      data.setCharMode(MEConstants.MECHARMODE);
      MvxString msUid = new MvxString(32);
      MvxString msPwd = new MvxString(32);
      MvxString msEnv = new MvxString(10);
      MvxString msExt = new MvxString(32);
      data.reset();
      data.getStringAlfa(msUid);
      data.getStringAlfa(msPwd);
      data.getStringAlfa(msEnv);
      data.getStringAlfa(msExt);

      String uid = msUid.toStringRTrim();
      String pwd = msPwd.toStringRTrim();
      String env = msEnv.toStringRTrim();
      String ext = msExt.toStringRTrim();

      // Must run before isTrustedConnection and checkCanRun, as both depend on the type and
      // version it sets.
      resolveClientVersion(socket, uid, pwd, env, ext);
      if (KQLOG.isLoggingC(512))
      {
        KQLOG.C("MEPGC: Client data: uid='" + uid + "' pwd='" + "***" + "' env='" + env + "' client=" + socket.getClientType() + ":" + socket.getClientVersion() + " server=" + 2);
      }

      // For a trusted client type a server handshake against certsLookup runs first; its failure
      // returns null without marking the socket done.
      boolean isTrustedConnection = isTrustedConnection(socket);
      if (isTrustedConnection)
      {
        try
        {
          socket.serverHandshake(certsLookup);
        }
        catch (IOException ex)
        {
          if (KQLOG.isLoggingC(512)) {
            KQLOG.CX(512, "MEPGC logon failed", ex);
          }
          return null;
        }
      }
      if (socket.getClientVersion() > 0)
      {
        if (!checkCanRun(socket, uid))
        {
          socket.setDone(true);
          return null;
        }
      }
      // Check username+password here
      if (isTrustedConnection && !verifyAnyway)
      {
        // Trusted clients skip the password unless verifyAnyway is set; the audit records a
        // success with no password.
        UserAudit.authenticationSucceeded(uid, null, "Client (Trusted)");
      }
      else if (!MvxDirectoryProvider.validatePassword(uid, pwd, "Client"))
      {
        if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]MVXNOTALLOWED [User/pwd invalid] to client");
        socket.writeInt(107);
        socket.setDone(true);
        return null;
      }

      // Only every 10000th successful logon does this. A uid with no default key gets 102;
      // otherwise current users are counted and passed to checkLicense only when that count is a
      // multiple of 5. Results 1 to 5 add a supervisor warning, reply 201 and fail the logon; any
      // other result lets it through.
      if (++usersCounter % 10000 == 0)
      {
        String defaultConoDivi = MvxSupervisor.getDefaultConoDivi(uid);
        if (defaultConoDivi == null)
        {
          if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]CPF2204 [Movex user does not exist] to client");
          socket.writeInt(102);
          socket.setDone(true);
          return null;
        }
        int nrUsers = 1;
        String curUsers = countUsers();
        if (KQLOG.isLoggingC(64))
        {
          KQLOG.C("MEPGC: Licenscheck: User doing the check " + uid);
          KQLOG.C("MEPGC: Licenscheck: Total users in MNS150 " + nrUsers);
          KQLOG.C("MEPGC: Licenscheck: Number of users currently using Movex  " + curUsers);
        }
        int lic = 0;
        if (Integer.parseInt(curUsers) % 5 == 0)
        {
          lic = MvxSupervisor.checkLicense(String.valueOf(nrUsers), curUsers, uid);
        }
        else
        {
          lic = MvxSupervisor.checkLicense(String.valueOf(nrUsers), "", uid);
        }
        if ((lic == 1) || (lic == 2) || (lic == 3) || (lic == 4) || (lic == 5))
        {
          MvxSupervisor.getInstance().addWarning("4", "302", "License server user check failed", "", "" + lic, "");
          if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]MVXNOTLICENSED to client");
          socket.writeInt(201);
          if(KQLOG.isLoggingC(64))KQLOG.C("MEPGC: License error number: " + lic);
          socket.setDone(true);
          return null;
        }
      }

      // The socket leaves cmdSockets before any reply, so the command thread stops polling it.
      cmdSockets.removeElement(socket);
      if (addToPgmCon)
      {
        clientIp = null;
        if (socket.getClientVersion() <= 0)
        {
          if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]MVXVERIFIED [classic protocol]");
          socket.writeInt(401);
        }
        else
        {
          if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]MVXVERIFIED_SERVERVERSION + [int]2 [server_version]");
          socket.writeIntWithoutFlush(402);
          socket.writeInt(2);                          
          if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Expecting [int] client ip...");
          // Clients with version above 0 then send their address as one int, decoded most
          // significant byte first, e.g. 0xC0A80105 becomes 192.168.1.5.
          int ip = socket.readInt();
          clientIp = "" + ((ip >> 24) & 255) + "." + ((ip >> 16) & 255) + "." + ((ip >> 8) & 255) + "." + (ip & 255);
          if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Client ip received: " + clientIp);
        }
        if (hb)
        {
          if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]" + MEConstants.ME_HB_TIMEOUT_SECS + " [client_heartbeat]");
          socket.writeInt(MEConstants.ME_HB_TIMEOUT_SECS); // Send our timeout value only for PGM cmds
        }
        // clientIp stays null for older clients, so UserEntry falls back to the socket's remote
        // address.
        pgmUsers.addElement(new UserEntry(uid, socket, hb, clientIp));
      }
      return msUid.toStringRTrim();
    }
  }

  private boolean isTrustedConnection(MESocket socket)
  {
    return isTrusted(socket.getClientType());
  }

  /**
   * True only for type MNE with Me trust enabled or type BCI with BCI trust enabled.
   */
  public static boolean isTrusted(String clientType)
  {
    if (    (isTrustEnabledMe  && clientType.equals("MNE"))
         || (isTrustEnabledBci && clientType.equals("BCI")))
    {
      return true;
    }
    return false;
  }

  /**
   * Uses the KeyRing SSL context's socket factory when SSL is enabled, otherwise a plain socket;
   * the String overload below behaves the same.
   */
  static java.net.Socket createSocket(InetAddress ip, int port) throws IOException
  {
    if (isSSLEnabled)
    {
      return KeyRing.getSslContext().getSocketFactory().createSocket(ip, port);
    }
    return new Socket(ip, port);
  }

  public static java.net.Socket createSocket(String ip, int port) throws IOException
  {
    if (isSSLEnabled)
    {
      return KeyRing.getSslContext().getSocketFactory().createSocket(ip, port);
    }
    return new Socket(ip, port);
  }

  /**
   * Reads 28 characters: an 8-character field, a 10-character field that is skipped and a
   * 10-character environment. Unless it is *NOENV, the first three characters as a number and
   * characters 3 to 5, trimmed, are passed to conoDivi; otherwise null is returned and callers use
   * the user's default.
   */
  private String readKey(MESocket socket)
  {
    byte[] b = socket.readData(MEConstants.MECHARMODE == 0 ? 56 : 28);
    MvxRecord mr = new MvxRecord(b);
    mr.setCharMode(MEConstants.MECHARMODE);
    mr.reset();

    MvxString ms = new MvxString(8);
    mr.getStringAlfa(ms);
    ms = new MvxString(10);
    mr.getStringAlfa(ms); // Skip installation
    mr.getStringAlfa(ms);
    if (ms.NE("*NOENV"))
    {
      return MvxSupervisor.conoDivi(ms.getIntLeft(3), ms.substring(3, 6).toStringRTrim());
    }
    return null;
  }

  /**
   * Polls pgmUsers every 100 ms and relays each client request to a subsystem, or drops users
   * whose heartbeat has expired.
   */
  private class MEPGC_PgmConnection extends MvxThread
  {
    MEPGC_PgmConnection()
    {
      setName("MEPGC_Pgm");
      start();
    }

    @Override
    public void runThread()
    {
      while (!isCondemned())
      {
        // One timestamp per pass is used both to refresh and to expire heartbeat users.
        long now = System.currentTimeMillis();
        Enumeration en = pgmUsers.elements();
        UserEntry ue;
        MESocket socket;
        int cmd, prt, port;

        while (en.hasMoreElements())
        {
          ue = (UserEntry)en.nextElement();
          socket = ue.socket;
          MvxSocket sock;
          SysEntry seSubs = null;

          try
          {
            // lastAccess above 0 marks a heartbeat user: data refreshes it, and silence longer
            // than ME_HB_TIMEOUT_MS drops the user. Other users keep -1 and never expire.
            if (socket.hasData(4))
            {
              if (ue.lastAccess > 0) // heartbeat controlled
              {
                ue.lastAccess = now;
              }
            }
            else if (ue.lastAccess > 0 && (ue.lastAccess + (MEConstants.ME_HB_TIMEOUT_MS) < now))
            {
              pgmUsers.removeElement(ue);
              socket.close();
              continue;
            }
            else continue;

            // The 30-second read timeout covers the rest of this request and is reset to 0
            // afterwards or on the early continues.
            cmd = socket.readInt();

            // Timeout by MEP will be 30 seconds
            socket.setReadTimeout(30000);
            
            // Only 91289182 and 43112 need no subsystem. The five codes that carry a key read it
            // first; clients with version above 0 get 508 after checkCanRun passes and before the
            // subsystem lookup.
            if (cmd != 91289182 && cmd != 43112)
            {
              String key = null;
              if (cmd == 365262 || cmd == 534522 || cmd == 365263 || cmd == 534523 || cmd == 434522)
              {
                key = readKey(socket);
                if (key == null)
                {
                  key = MvxSupervisor.getDefaultConoDivi(ue.uid);
                }
              }

              // A refused request leaves the user in pgmUsers; only this request is skipped.
              if (!checkCanRun(socket, ue.uid))
              {
                socket.setReadTimeout(0);
                continue;
              }
  
              if (socket.getClientVersion() > 0)
              {
                socket.writeInt(508);
              }
              seSubs = MvxSupervisor.getSubs(ue.uid, MvxSupervisor.getSubsKey(key), 1);
              // With no subsystem, the request is dropped and the user stays in the list.
              if (seSubs == null)
              {
                KQLOG.I("MEPGC: Could not get subsystem");
                socket.setReadTimeout(0);
                continue;
              }
              sock = seSubs.getSocket();
            }
            else
            {
              sock = null;
            }
            switch (cmd)
            {
              // Needs no further action; receiving it has already refreshed lastAccess above.
              case 43112:
                break;
              // The port from the client is normalised by checkPort, and trusted clients have the
              // code rewritten to 434523 before it is relayed with the client address from
              // UserEntry.
              case 434522:
                port = socket.readInt();
                port = checkPort(port);
                sock.writeInt(1); // Clone
                if (isTrustedConnection(socket))
                {
                  cmd = 434523;
                }
                sock.writeInt(cmd);
                sock.writeUTF(ue.meAddr);
                sock.writeInt(port);
                sock.writeUTF(ue.uid);
                sock.writeInt(socket.getClientVersion());
                sock.flush();
                break;
              // Trusted clients are sent 534524; otherwise 534523 is kept and 534521 or 534522
              // becomes 534521.
              case 534521:
              case 534522:
              case 534523:
                port = socket.readInt();
                port = checkPort(port);
                sock.writeInt(1); // Clone
                if (isTrustedConnection(socket))
                {
                  cmd = 534524;
                }
                else if (cmd != 534523)
                {
                  cmd = 534521;
                }
                sock.writeInt(cmd);
                sock.writeUTF(ue.meAddr);
                sock.writeInt(port);
                sock.writeUTF(ue.uid);
                sock.writeInt(socket.getClientVersion());
                sock.flush();
                break;
              // Same mapping for this family: trusted gives 365264, otherwise 365263 is kept and
              // 365261 or 365262 becomes 365261.
              case 365261:
              case 365262:
              case 365263:
                prt = socket.readInt();
                sock.writeInt(1);
                if (isTrustedConnection(socket))
                {
                  cmd = 365264;
                }
                else
                {
                  if (cmd != 365263)
                  {
                    cmd = 365261;
                  }
                }
                sock.writeInt(cmd);
                sock.writeUTF(ue.meAddr);
                sock.writeInt(checkPort(prt));
                sock.writeUTF(ue.uid);
                sock.writeInt(socket.getClientVersion());
                sock.flush();
                break;
              case 91289182:
                if (KQLOG.isLoggingC(512))
                {
                  KQLOG.C("MEPGC: MVXKILLSERVER received, finished.");
                }
                socket.setDone(true);
                break;
              default:
                KQLOG.E("MEPGC.PgmConnection: Unknown client command " + cmd);
                pgmUsers.removeElement(ue);
                socket.close();
                break;
            }
            if (!socket.isClosed())
            {
              try
              {
                socket.setReadTimeout(0);
              }
              catch (Exception e)
              {
                // We might have just released to a SysEntry
              }
            }
            // Freed and cleared here, so the free after the catch runs only when an exception
            // struck after getSubs.
            if (seSubs != null)
            {
              MvxSupervisor.freeSubs(seSubs);
              seSubs = null;
            }
          }
          catch (Exception ex)
          {
            // Any exception drops the user and closes the socket; it is logged only when the
            // socket was not already marked done.
            if (!socket.isDone())
            {
              KQLOG.EX(ex);
            }
            pgmUsers.removeElement(ue);
            socket.close();
          }
          if (seSubs != null)
          {
            MvxSupervisor.freeSubs(seSubs);
          }
          yield();
        }
        sleepMillis(100);
      }
    }
  }

  public void finalCleanup() { }

  private class UserEntry
  {
    UserEntry(String uid, MESocket socket, boolean heartBeatControlled)
    {
      this(uid, socket, heartBeatControlled, null);
    }

    UserEntry(String uid, MESocket socket, boolean heartBeatControlled, String ip)
    {
      this.uid = uid;
      this.socket = socket;
      if (heartBeatControlled)
      {
        this.lastAccess = System.currentTimeMillis();
      }
      if (ip == null)
      {
        meAddr = socket.getInetAddress().getHostAddress();
        try
        {
          if (meAddr.equals("127.0.0.1"))
          {
            meAddr = java.net.InetAddress.getLocalHost().getHostAddress();
          }
        }
        catch (Exception ex)
        {
        }
      }
      else
      {
        meAddr = ip;
      }
    }
    protected long lastAccess = -1;
    protected String uid = null;
    protected String pwd = null;
    protected String meAddr;
    MESocket socket;
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/41 $";

  /**
   * Loads the parameters once at class load, before any instance can start the threads.
   */
  static
  {
    initParameters();
  }
}
