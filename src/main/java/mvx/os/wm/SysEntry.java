/*
 * Holds one node's address and port, an optional cached MvxSocket to it, and status flags.
 * getSocket connects on demand and checks the link with ping, where code 97 is sent and a zero
 * reply counts as alive. It reconnects once before failing, while getSocketFast skips that check.
 * disconnect sends code 98 before closing while close just closes, and both reset sock to null.
 * setBad and isBad keep a countdown that marks the entry bad for the next ten isBad calls.
 */
package mvx.os.wm;

import java.io.IOException;

import mvx.os.MvxSocket;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/*
  Represents a host and port and makes it possible to
  connect/disconnect to that host/port.
 */
public class SysEntry {
  String addr;
  int port;
  String parentAddr;
  int parentPort;

  String key = "";
  int flags = 0;

  MvxSocket sock = null;
  /**
   * Counts down in isBad; see setBad.
   */
  int badCount = 0;
  /**
   * Last known liveness, set by getSocket and check; disconnect also uses it to decide whether to
   * log a send failure.
   */
  boolean bUp = false;
  int type;
  String stack;
  public final static boolean logCloseOnFinalize = false;

  /**
   * Copies address, parent, key and flags only; the copy has no socket, a zero bad count and bUp
   * false.
   */
  public SysEntry getClone() {
    SysEntry se = new SysEntry(addr, port);
    se.parentAddr = parentAddr;
    se.parentPort = parentPort;
    se.key = key;
    se.flags = flags;
    return se;
  }

  public SysEntry(String addr, int port) {
    this(addr, port, false);
  }

  public SysEntry(String addr, int port, boolean bUp) {
    this.addr = addr;
    this.port = port;
    this.bUp = bUp;
  }

  /**
   * Overloads rather than overrides Object.equals, so collection lookups still use identity;
   * compares address and port, ignoring key and flags.
   */
  public boolean equals(SysEntry se) {
    return addr.equals(se.addr) && port == se.port;
  }

  public int getPort() {
    return port;
  }

  public String getAddr() {
    return addr;
  }

  public String getKey() {
    return key;
  }

  public int getFlags() {
    return flags;
  }

  public void connect() throws IOException {
    if ((KQLOG.comF & 2) != 0)
      KQLOG.C(KQLOG.comF, "Connecting " + addr + ":" + port);
    sock = new MvxSocket(1, addr, port);
  }

  public void disconnect() {
    if (sock == null)
      return;
    try {
      sock.writeInt(98);
      sock.flush();
    } catch (IOException ex) {
      if (bUp && (KQLOG.comF & 2) != 0)
        KQLOG.CX(KQLOG.comF, ex);
    } finally {
      sock.close();
    }
    sock = null;
  }

  public void close() {
    if (sock == null)
      return;
    sock.close();
    sock = null;
  }

  /**
   * Elapsed milliseconds of one ping, including any wait up to PING_TIMEOUT; a failed ping throws
   * instead.
   */
  public int getPingTime() throws IOException {
    long start = System.currentTimeMillis();
    if (!ping())
      throw new IOException(FNDMessage.FND0063(addr, port));
    return (int)(System.currentTimeMillis() - start);
  }

  /**
   * Requires an open socket; sends code 79 and discards the int reply.
   */
  public void remember() throws IOException {
    //remember the dispatcher
    sock.writeInt(79);
    sock.flush();
    sock.readInt();
  }

  /**
   * Waits at most PING_TIMEOUT ms for the reply; a timeout or other IOException during the
   * exchange returns false instead of throwing.
   */
  public boolean ping() throws IOException {
    int to = sock.getSoTimeout();
    try {
      sock.setSoTimeout(PING_TIMEOUT);
      sock.writeInt(97);
      sock.flush();
      if (sock.readInt() != 0)
        return false;
      sock.setSoTimeout(to);
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * bUp becomes false only after both the first and the fresh connection fail their ping; an
   * IOException from connect itself propagates without changing bUp.
   */
  public MvxSocket getSocket() throws IOException {
    if (sock == null)
      connect();
    if (ping()) {
      bUp = true;
      return sock;
    }

    disconnect();
    sock = null;
    //The socket may be stale; set up a new connection and try again.
    connect();
    if (ping()) {
      bUp = true;
      return sock;
    }

    bUp = false;
    throw new IOException(FNDMessage.FND0063(addr, port));
  }

  public MvxSocket getSocketFast() throws IOException {
    // do not check whether node is up and connection fails
    if (sock == null)
      connect();
    return sock;
  }

  public void setBad(boolean bBad) {
    // E.g. after setBad(true), isBad returns true ten times and then false until setBad(true) is
    // called again.
    badCount = bBad ? 10 : 0;
  }

  public boolean isBad() {
    if (badCount == 0)
      return false;

    badCount--;
    return true;
  }

  public boolean isUp() {
    return bUp;
  }

  public void setUp(boolean bUp) {
    this.bUp = bUp;
  }

  /**
   * Works like ping but stores the result in bUp and logs failures; on IOException the socket is
   * closed without the 98 exchange.
   */
  public boolean check() {
    try {
      if (sock == null)
        connect();
      int to = sock.getSoTimeout();
      sock.setSoTimeout(PING_TIMEOUT);
      sock.writeInt(97);
      sock.flush();
      int rc = sock.readInt();

      bUp = (rc == 0);
      sock.setSoTimeout(to);
      if (!bUp)
        KQLOG.E("SysEntry failed " + this + " " + rc);
      return bUp;
    } catch (IOException ex) {
      KQLOG.CX(2, "SysEntry failed " + this, ex);
      close();
      bUp = false;
      return false;
    }
  }

  public String toString() {
    return addr + ":" + port + "-" + flags;
  }

  /**
   * disconnect returns at once when no socket is held.
   */
  protected void finalize() throws java.lang.Throwable {
    // close socket on finalization
    disconnect();
  }

  /**
   * Milliseconds, as setSoTimeout expects; the static initializer replaces this default with the
   * directory value.
   */
  public static int PING_TIMEOUT = 10000;
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";
  static {
    initParameters();
  }
  private static void initParameters() {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    PING_TIMEOUT = mdir.getSysEntryPingTimeout();
  }
}
