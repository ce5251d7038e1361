/*
 * Admin page that talks to the supervisor's features port over MvxSocket using int command codes:
 * 1001 sets pool limits, 1002 reads pool statistics, 1003 lists user sessions, 1004 logs off one
 * session. doShow first applies a submitted pool update, then chooses the page by p1, defaulting
 * to the pool form. Address and port are read once from the directory in the static initializer
 * and shared by every request.
 */
package mvx.os.wm.html.servlet;

import java.io.EOFException;
import java.io.IOException;

import mvx.os.MvxSocket;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;

///////////////////////////////////////////////////////////////////////////
//
// Description: Supervisor GUI functions
//
///////////////////////////////////////////////////////////////////////////

public class BCIServlet extends GenericSView {

  /**
   * Set only by initParameters in the static initializer.
   */
  static int p_port;
  static String p_addr;

  /**
   * Initialisations static
   */
  static {
    initParameters();
  }

  @Override
  protected String getServletMenuTitle(String addr, int port) {
    return cmdLink("BCIServlet", "LWS Features");
  }

  @Override
  protected String[] getServletMenu(String addr, int port) {
    return new String[] {
	    cmdLink("BCIServlet", "Users", "bciSession")
    };
  }

  @Override
  void doShow() {
      // Runs before rendering so the pool page shown next reads back the new limits; a missing or
      // non-numeric field makes parseInt throw.
      if (req.getParameter("pool") != null &&
              req.getParameter("pool").equals("Update")) {
          int maxConc = Integer.parseInt(
                  req.getParameter("maxConcurrent"));
          int maxPool = Integer.parseInt(req.getParameter("maxInPool"));
          doSendUpdate(maxConc, maxPool);
      }

      if (req.getParameter("p1") == null) {
          doBciPool();
          return;
      }
      if (req.getParameter("p1").equals("bciSession")) {
          doBciThreads();
      }
      else if (req.getParameter("p1").equals("bciPool")) {
          doBciPool();
      }
      else if (req.getParameter("p1").equals("Logoff")) {
          // p2 carries the log id placed in each row's Logoff link; the list is redrawn
          // afterwards.
          doLogoff(req.getParameter("p2"));
          doBciThreads();
      }
  }

  private void doSendUpdate(int maxConc, int maxPool) {
      MvxSocket sock = null;
      try {
          sock = new MvxSocket(1, p_addr, p_port);
          // Clamped before sending, e.g. maxConc 1, maxPool 5 sends 2 and 2; the order is code,
          // pool size, then concurrency.
          if (maxConc < 2) maxConc = 2;
          if (maxPool > maxConc) maxPool = maxConc;
          sock.writeInt(1001);
          sock.writeInt(maxPool);
          sock.writeInt(maxConc);
          sock.flush();
      }
      catch (IOException e) {
          e.printStackTrace();
      }
      finally {
          if (sock != null) sock.close();
      }
  }

  private void doLogoff(String logNo) {
      MvxSocket sock = null;
      try {
          sock = new MvxSocket(1, p_addr, p_port, false);
          // The session is named by the log id string read from the 1003 listing.
          sock.writeInt(1004);
          sock.writeUTF(logNo);
          sock.flush();
      }
      catch (IOException e) {

      }
  }

  private void doBciThreads() {
      head("LWS Features");
      String[] str;

      startTableWide();
      MvxSocket sock = null;
      try {
          sock = new MvxSocket(1, p_addr, p_port);
          sock.writeInt(1003);
          sock.flush();

          str = new String[4];
          str[0] = "User";
          str[1] = "Idle time (secs)";
          str[2] = "Status";
          str[3] = "";
          newRow(); printCol(str);

          // Each session record is preceded by int 1; any other value ends the list. A record is
          // user, log id, idle seconds, running flag, read in that order.
          while (sock.readInt() == 1) {
              String user = sock.readUTF();
              String log = sock.readUTF();
              int time = sock.readInt();

              // Idle seconds become [h:]mm:ss, e.g. 3725 gives 1:02:05 and 65 gives 01:05.
              int hour = time / 3600;
              int min = (time % 3600) / 60;
              int sec = time % 60;
              String stime = (hour > 0) ? hour + ":" : "";
              stime += ((min < 10) ? "0" : "");
              stime += min + ":";
              stime += ((sec < 10) ? "0" : "") + sec;
              boolean running = sock.readBoolean();

              str = new String[4];
              str[0] = user;
              str[1] = stime;
              str[2] = ((running) ? "RUNNING" : "-------");
              str[3] = cmdLink("BCIServlet", "Logoff", "Logoff", log);
              newRow(); printCol(str);
          }
      }
      catch (IOException e) {

      }
      finally {
          if (sock != null) sock.close();
      }
  }

  private void doBciPool() {
      head("LWS Features");
      String[][] str = new String[8][2];

      startForm("pool");
      startTableWide();
      MvxSocket sock = null;
      try {
          sock = new MvxSocket(3, p_addr, p_port);
          sock.writeInt(1002);
          sock.flush();

          // Reply fields must be read in the server's order: int, int, long, then four ints. An
          // early EOF leaves the table partly empty, but the form is still closed.
          try {
          int max = sock.readInt();
          int maxPool = sock.readInt();
          long avg = sock.readLong();
          int nrCPool = sock.readInt();
          int nrUsed = sock.readInt();
          int nrUseP = sock.readInt();
          int queue = sock.readInt();

          str[0][0] = "Max LWS connections in use";
          str[0][1] = inputText("maxConcurrent", "" + max, 3, 3);
          str[1][0] = "Max nr of LWS connections in pool";
          str[1][1] = inputText("maxInPool", "" + maxPool, 3, 3);
          str[2][0] = "Average queue time";
          str[2][1] = "" + avg;
          str[3][0] = "Nr of LWS connections in pool";
          str[3][1] = "" + nrCPool;
          str[4][0] = "Nr of connections in use";
          str[4][1] = "" + nrUsed;
          str[5][0] = "Peek nr of connections in use";
          str[5][1] = "" + (nrUseP - 1);
          str[6][0] = "Queue length in pool";
          str[6][1] = "" + queue;
          str[7][0] = "";
          // Submits pool=Update, which doShow turns into a doSendUpdate with the two text fields.
          str[7][1] = inputSubmit("pool", "Update");
          for (int i = 0; i < str.length; i++) {
              newRow(); printCol(str[i]);
          }
          }
          catch(EOFException e) { }
          endForm();
      }
      catch (IOException e) {e.printStackTrace();  }
      finally {
          if (sock != null) sock.close();
      }
  }

  private static void initParameters() {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    p_port = mdir.getMWSFFeaturesPort();
    p_addr = mdir.getSupervisorAddress();
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/12 $";

}
