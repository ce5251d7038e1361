/*
 * Sends job start requests to a batch dispatcher over an MvxSocket and reads the reply. Each
 * request opens a connection if none is held and writes a request code (1, 2 or 3), the flags and
 * the job fields in a fixed order. It then reads the answer and ends with closeSock, which does a
 * final exchange; on any IOException dropSock closes without that exchange. The dispatcher address
 * and port live in statics that the class initializer loads from the directory and main may
 * override from the command line. startExternal also leaves the dispatcher's reply fields in
 * public members for the caller.
 */
package mvx.os.wm;

import java.io.IOException;

import mvx.os.MvxSocket;
import mvx.util.KQLOG;

public class RemoteJob {
  /**
   * Connection used within one request; it is null between requests because every path ends in
   * closeSock or dropSock.
   */
  MvxSocket sock;

  static final int DEFAULT_PORT = 6800;
  /**
   * Dispatcher address and port used by start and the short startExternal; the static initializer
   * replaces these defaults, and main's -a and -p options replace them again after that.
   */
  static String p_addr = "127.0.0.1";
  static int p_port = 6801;

  /**
   * Sent as the second int of every request; the no-argument constructor keeps the value 2.
   */
  int flags = 2;

  public RemoteJob() {
  }

  public RemoteJob(int flags) {
    this.flags = flags;
  }

  public boolean start(String pgm, int cono, String divi, String lanc, String usid, String bjno) {
    // Uses the program name as the job name and an empty mrpLib.
    return start(p_addr, pgm, cono, divi, lanc, usid, bjno, pgm, "");
  }

  public boolean start(String pgm, int cono, String divi, String lanc, String usid, String bjno, String jna, String mrpLib) {
    return start(p_addr, pgm, cono, divi, lanc, usid, bjno, jna, mrpLib);
  }

  public boolean start(String pgm, int cono, String divi, String lanc, String usid, String bjno, String jna) {
    return start(p_addr, pgm, cono, divi, lanc, usid, bjno, jna, "");
  }

  /**
   * Connects to addr but always on p_port. Returns true only if both ints read back are zero;
   * because && short-circuits, a nonzero first reply leaves the second unread before closeSock
   * runs.
   */
  public boolean start(String addr, String pgm, int cono, String divi, String lanc, String usid, String bjno, String jna, String mrpLib) {
    try {
      if (sock == null)
        sock = new MvxSocket(1, addr, p_port);
      // Field order must match what the dispatcher reads: code, flags, cono, then divi, lanc,
      // usid, pgm, bjno, jna and mrpLib as UTF strings.
      sock.writeInt(1);
      sock.writeInt(flags);
      sock.writeInt(cono);
      sock.writeUTF(divi);
      sock.writeUTF(lanc);
      sock.writeUTF(usid);
      sock.writeUTF(pgm);
      sock.writeUTF(bjno);
      sock.writeUTF(jna);
      sock.writeUTF(mrpLib);
      sock.flush();
      // the dispatcher acknowledges the request, then answers whether the job was started
      boolean ret = sock.readInt() == 0 && sock.readInt() == 0;
      closeSock();
      return ret;
    } catch (IOException ex) {
      KQLOG.D("Exception in RemoteJob.start: " + ex.toString());
      dropSock();
      return false;
    }
  }

  /**
   * Passes empty bjno, jna and mrpLib; the empty jna is later replaced by pgm.
   */
  public int startExternal(String pgm, int cono, String divi, String lanc, String usid) {
    return startExternal(p_addr, p_port, pgm, cono, divi, lanc, usid, "", "", "");
  }
  /**
   * Filled only when the dispatcher answers 0, so check the returned code first; only returnedCono
   * and returnedDivi are reset, to -1 and null, at the start of each call.
   */
  public int returnedCono;
  public String returnedDivi;
  public int returnedId;
  public String returnedAddr;
  public int returnedPort;

  /**
   * Sends request code 2 and returns the dispatcher's code, or 1 when the exchange fails with an
   * IOException. On code 0 the reply carries cono, divi, an id, an address and a port, read in
   * that order.
   */
  public int startExternal(String addr, int port, String pgm, int cono, String divi, String lanc, String usid, String bjno, String jna, String mrpLib) {
    returnedCono = -1;
    returnedDivi = null;
    try {
      if (sock == null)
        sock = new MvxSocket(1, addr, port);
      // A null or blank job name falls back to the program name, e.g. jna "  " with pgm "PGM1"
      // sends "PGM1".
      if (jna == null || jna.trim().length() == 0)
        jna = pgm;
      sock.writeInt(2);
      sock.writeInt(flags);
      sock.writeInt(cono);
      sock.writeUTF(divi);
      sock.writeUTF(lanc);
      sock.writeUTF(usid);
      sock.writeUTF(pgm);
      sock.writeUTF(bjno);
      sock.writeUTF(jna);
      sock.writeUTF(mrpLib);
      sock.flush();
      int rc = sock.readInt();
      if (rc == 0) {
        returnedCono = sock.readInt();
        returnedDivi = sock.readUTF();
        returnedId = sock.readInt();
        returnedAddr = sock.readUTF();
        returnedPort = sock.readInt();
      }
      closeSock();
      return rc;
    } catch (IOException ex) {
      KQLOG.D("Exception in RemoteJob.start: " + ex.toString());
      dropSock();
      return 1;
    }
  }

  /**
   * With blocking false this delegates to the non-blocking form; otherwise it repeats the same
   * exchange with request code 3.
   */
  public int startExternal(String addr, int port, String pgm, int cono, String divi, String lanc, String usid, String bjno, String jna, String mrpLib, boolean blocking) {
    if (!blocking)
      return startExternal(addr, port, pgm, cono, divi, lanc, usid, bjno, jna, mrpLib);
    returnedCono = -1;
    returnedDivi = null;
    try {
      if (sock == null)
        sock = new MvxSocket(1, addr, port);
      if (jna == null || jna.trim().length() == 0)
        jna = pgm;
      sock.writeInt(3);
      sock.writeInt(flags);
      sock.writeInt(cono);
      sock.writeUTF(divi);
      sock.writeUTF(lanc);
      sock.writeUTF(usid);
      sock.writeUTF(pgm);
      sock.writeUTF(bjno);
      sock.writeUTF(jna);
      sock.writeUTF(mrpLib);
      sock.flush();
      int rc = sock.readInt();
      if (rc == 0) {
        returnedCono = sock.readInt();
        returnedDivi = sock.readUTF();
        returnedId = sock.readInt();
        returnedAddr = sock.readUTF();
        returnedPort = sock.readInt();
      }
      closeSock();
      return rc;
    } catch (IOException ex) {
      KQLOG.D("Exception in RemoteJob.start: " + ex.toString());
      dropSock();
      return 1;
    }
  }

  /**
   * Ends the session by sending 98 and waiting for one int before closing; an IOException there
   * falls back to dropSock, so sock still ends up null.
   */
  private void closeSock() {
    try {
      if (sock != null) {
        sock.writeInt(98);
        sock.flush();
        sock.readInt();
        sock.close();
        sock = null;
      }
    } catch (IOException ex) {
      KQLOG.D("Exception in RemoteJob.closeSock: " + ex.toString());
      dropSock();
    }
  }

  /**
   * Closes without any exchange and only logs errors; sock is set to null even if close throws.
   */
  private void dropSock() {
    try {
      if (sock != null)
        sock.close();
    } catch (Exception ex) {
      KQLOG.D("Exception in RemoteJob.dropSock: " + ex.toString());
    }
    sock = null;
  }

  /**
   * closeSock does nothing when sock is null, so finalizing an object with no request in progress
   * sends nothing.
   */
  protected void finalize() throws java.lang.Throwable {
    if (sock != null)
      KQLOG.W("RemoteJob: closing socket on finalize");
    closeSock();
  }

  private static void printUsageInfo() {
    KQLOG.E("usage:  java mvx.os.wm.RemoteJob [flags] PGM [USER]");
    KQLOG.E("flags:");
    KQLOG.E("-a<ipaddress>");
    KQLOG.E("-p<port>");
  }

  /**
   * Flags are read until the first argument not starting with '/' or '-'; that argument is the
   * program, and the next one is the user only if exactly two remain. E.g. "-p7000 PGM1 USR" gives
   * ap=1 and two remaining arguments, so user becomes "USR"; with three or more remaining, the
   * system user name is kept.
   */
  public static void main(String args[]) {
    String user = System.getProperty("user.name");

    if (args.length < 1) {
      printUsageInfo();
      System.exit(1);
    }

    int i, ap;
    for (i = 0, ap  = 0; i < args.length; i++) {
      if (args[i].charAt(0) == '/' || args[i].charAt(0) == '-') {
        // Flag letters other than a and p are ignored.
        switch (args[i].charAt(1)) {
          case 'a' :
            p_addr = args[i].substring(2);
            KQLOG.D("Address " + p_addr);
            break;
          case 'p' :
            try {
              p_port = Integer.parseInt(args[i].substring(2));
              KQLOG.D("Port " + p_port);
            } catch (NumberFormatException e) {
              System.err.println("Invalid dispatcher port: " + args[i]);
              System.exit(1);
            }
            break;
        }
      } else {
        ap = i;
        break;
      }
    }

    if (args.length - ap < 1) {
      printUsageInfo();
      System.exit(1);
    }

    if (args.length - ap == 2)
      user = args[ap + 1];

    RemoteJob job = new RemoteJob();
    // Starts with cono -1, empty divi and bjno and language "GB"; the process exits with 0
    // whatever start returns.
    job.start(args[ap], -1, "", "GB" , user, "");
    System.exit(0);
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";

  static {
    // Runs before main, so command-line -a and -p override the directory values.
    initParameters();
  }
  private static void initParameters() {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    p_addr = mdir.getSupervisorAddress();
    p_port = mdir.getBatchDispatcherPort();
  }
}
