/*
 * Renders an HTML page of the warnings held by the supervisor, filtered by a minimum severity and
 * a last-seen cutoff that are kept in a newsConfig cookie. A plain request goes to showNews, which
 * reads the cookie, pulls warnings through ASupervisor, splits each semicolon-separated message
 * into table cells and counts the rows each filter hides. A request carrying showall, shownew or
 * setlevel goes to doChange instead. setHeaders calls it to send the updated cookie as a header,
 * and doShow calls it again to print a confirmation body. The refresh interval p_runInterval is
 * static and is loaded once when the class initialises.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.Warning;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;
import mvx.util.MvxCalendar;

public class News extends GenericSView
{
  /**
   * Supplies the date and time strings for the current moment and for each warning's first-seen
   * and last-seen times.
   */
  MvxCalendar calendar = new MvxCalendar();

  /**
   * Uses the same three parameters that setHeaders checks, so a change request runs doChange
   * twice: once for the header and once for the body.
   */
  void doShow()
  {
    if (req.getParameter("showall") == null && req.getParameter("shownew") == null && req.getParameter("setlevel") == null) {
      showNews();
    } else
      doChange(false);
  }

  /**
   * Change requests must send the new cookie here, because response headers have to be set before
   * any body output; the method returns false in every case.
   */
  protected boolean setHeaders()
  {
    if ((req.getParameter("showall") != null) || (req.getParameter("shownew") != null) || (req.getParameter("setlevel") != null)) {
      doChange(true);
    }

    return false;
  }

  /**
   * Rebuilds the newsConfig cookie from the incoming one plus the request. setlevel takes the
   * level parameter, shownew moves the cutoff to now, and showall resets both to their defaults.
   * With setHeader true it only sets Set-Cookie; otherwise it only prints a short page. Both calls
   * therefore recompute the same values from the same request.
   */
  void doChange(boolean setHeader)
  {
    int curLevel = 4;
    String showDate = "000000-000000";
    String cook = req.getHeader("Cookie");
    // cx + 11 skips the 11 characters of "newsConfig=". Commas, semicolons and spaces all act as
    // delimiters, so later cookies and attributes are read as separate tokens too.
    int cx = cook != null ? cook.indexOf("newsConfig=") : -1;
    if (cx >= 0) {
      StringTokenizer st = new StringTokenizer(cook.substring(cx + 11), ",; ");
      while (st.hasMoreElements()) {
        String s = (String)st.nextElement();
        if (s.startsWith("news_level=")) {
          // substring(11) drops "news_level="; a non-numeric value raises NumberFormatException
          // out of this method.
          curLevel = Integer.parseInt(s.substring(11));
        }
        if (s.startsWith("news_date=")) {
          showDate = s.substring(10);
          if (showDate.length() == 0) {
            showDate = null;
          }
        }
      }
    }
    if (req.getParameter("setlevel") != null) {
      // A missing or non-numeric level parameter makes parseInt throw. For example, level=2 hides
      // severities 3 and 4 from then on.
      curLevel = Integer.parseInt(req.getParameter("level"));
    } else if (req.getParameter("shownew") != null) {
      // Builds the cutoff in the same date-dash-time form as the per-warning timestamps in
      // showNews, so the two can be compared as strings there.
      showDate = this.calendar.movexDateSixString() + "-" + this.calendar.movexTimeString();
    } else if (req.getParameter("showall") != null) {
      showDate = "000000-000000";
      curLevel = 4;
    }
    // Yields for example news_level=2,news_date=000000-000000; the comma matches a tokenizer
    // delimiter used when the cookie is read back.
    cook = "news_level=" + curLevel + "," + 
      "news_date=" + showDate;
    // The cookie path /news covers both the list page and /news/change, so each of them receives
    // the settings.
    cook = "newsConfig=" + cook + "; path=/news; expires=Thu, 31-Dec-2009 13:46:00 GMT;";
    if (setHeader) {
      res.setHeader("Set-Cookie", cook);
    } else {
      head("Change News Parameters");
      println("Parameters set");
    }
  }

  /**
   * Reads the filter settings from the cookie, then walks the warnings, skipping those last seen
   * before the cutoff or above the minimum severity and counting each kind of skip. The control
   * form and column header are printed lazily on the first visible row. This lets the end of the
   * page tell apart an empty list, a fully filtered list and a normal table.
   */
  void showNews()
  {
    int curLevel = 4;
    String showDate = "000000-000000";

    // The interval is in minutes; for example, 5 gives a reload after 300 seconds back to /news,
    // where the cookie filters still apply.
    if (p_runInterval > 0) {
      String link = req.getScheme() + "://" + this.requestHost + ":" + this.requestPort + "/news";

      println("<META HTTP-EQUIV=Refresh CONTENT=\"" + p_runInterval * 60 + "; URL=" + link + "\">");
    }
    head("Current Events and Warnings");
    try {
      ASupervisor aSuper = new ASupervisor(this.p_superAddr, this.p_superPort);

      aSuper.check();
      String cook = req.getHeader("Cookie");
      int cx = cook != null ? cook.indexOf("newsConfig=") : -1;
      if (cx >= 0) {
        StringTokenizer st = new StringTokenizer(cook.substring(cx + 11), ",; ");
        while (st.hasMoreElements()) {
          String s = (String)st.nextElement();
          if (s.startsWith("news_level=")) {
            curLevel = Integer.parseInt(s.substring(11));
          }
          if (s.startsWith("news_date=")) {
            showDate = s.substring(10);
            // An empty news_date here falls back to the all-zero default instead of being held as
            // null.
            if (showDate.length() == 0) {
              showDate = "000000-000000";
            }
          }
        }
      }

      String[] head = { "Severity", "Id", "Message", "Type", "Location", "Info", "First Seen", "Last Seen" };
      if (aSuper.isUp()) {
        boolean isHeadShown = false;
        printp("Local time is " + this.calendar.movexDateSixString() + "-" + this.calendar.movexTimeString());
        Enumeration en = aSuper.listWarnings();
        int hiddenLevel = 0; int hiddenDate = 0;
        while (en.hasMoreElements()) {
          Warning w = (Warning)en.nextElement();
          // Builds this warning's last-seen time in the same form as showDate and compares the two
          // as strings.
          String timestamp = this.calendar.movexDateSixString(w.getLastSeen()) + "-" + this.calendar.movexTimeString(w.getLastSeen());

          if ((showDate != null) && (timestamp.compareTo(showDate) < 0)) {
            hiddenDate++;
            continue;
          }
          String warning = w.getMessage();

          // A message is a semicolon-separated record:
          // severity;ids;message;kind;subType;addr[:port];name;id. ix marks the next separator and
          // ox the start of the current field. A message without any semicolon is dropped and is
          // not counted as hidden.
          int ix = warning.indexOf(';');
          int ox = 0;
          if (ix < 0) {
            continue;
          }
          String severity = warning.substring(ox, ix);
          ox = ix + 1;
          if (severity.length() > 0) {
            int sev = Integer.parseInt(severity);
            // With the default curLevel 4, a severity of 5 is hidden and counted, while 0 through
            // 4 are shown.
            if (sev > curLevel) {
              hiddenLevel++;
              continue;
            }if (!isHeadShown) {
              startForm("/news/change");
              startTableBorder();
              newRow();
              printColNB(inputSubmit("showall", "Show All"));
              printColNB(inputSubmit("shownew", "Only New"));
              printColNB(" ");
              printColNB("Severity:");
              printColNB(inputText("level", curLevel, 3, 1));
              printColNB(inputSubmit("setlevel", "Only Level"));
              endRow();
              endTable();
              endForm();

              startTableBorder();
              newRow();
              printColHeads(head);
              endRow();
              isHeadShown = true;
            }
            newRow();
            // Severities 0, 1 and 2 each get a cell with their own colour argument; any other
            // value prints as a plain cell.
            switch (Integer.parseInt(severity))
            {
            case 0:
              printCol(false, 0, 16711680, severity, 0, null);
              break;
            case 1:
              printCol(false, 0, 16744192, severity, 0, null);
              break;
            case 2:
              printCol(false, 0, 16776960, severity, 0, null);
              break;
            default:
              printCol(severity);
            }
          }
          // The ids, message, kind and subType fields each need a following semicolon; if indexOf
          // returns -1, substring throws StringIndexOutOfBoundsException.
          ix = warning.indexOf(';', ox);
          String ids = warning.substring(ox, ix);
          ox = ix + 1;
          if (ids.length() > 0) {
            printColAttr(ids, "align=\"right\"");
          }
          ix = warning.indexOf(';', ox);
          String message = warning.substring(ox, ix);
          ox = ix + 1;
          if (message.length() > 0)
            printCol(message);
          else {
            printCol("");
          }

          ix = warning.indexOf(';', ox);
          String kind = warning.substring(ox, ix);
          ox = ix + 1;
          String cmdAddr = ""; String cmd = "";
          ix = warning.indexOf(';', ox);
          String subType = warning.substring(ox, ix);
          ox = ix + 1;
          // Example: 1;5;Low memory;Server;Heap;host:6800;pool;3 gives the type cell "Server:
          // Heap" and the link target server. Because cmd stays empty, the Info cell becomes
          // "pool: 3".
          if (kind.length() > 0) {
            if (subType.length() > 0)
              printCol(kind + ": " + subType);
            else {
              printCol(kind);
            }

            // The kind picks the page the address links to. A message starting with Property or
            // Dump overrides that choice, and Dump also sets the dumplogs command.
            if (kind.startsWith("Supervisor")) {
              cmdAddr = "super";
            } else if (kind.startsWith("Server")) {
              cmdAddr = "server";
            } else if (kind.startsWith("Subs")) {
              cmdAddr = "subs";
            } else if ((kind.startsWith("Job")) && (!message.startsWith("Dump"))) {
              cmdAddr = "subs";
              cmd = "job";
            }
            if (message.startsWith("Property")) {
              cmdAddr = "jvminfo";
            } else if (message.startsWith("Dump")) {
              cmdAddr = "showlog";
              cmd = "dumplogs";
            }
          } else {
            printCol("");
          }

          String addr = ""; int port = 0;
          ix = warning.indexOf(';', ox);
          // The address may be the last field: with no later semicolon it runs to the end of the
          // message.
          ix = ix >= ox ? ix : warning.length();
          addr = warning.substring(ox, ix);
          ox = ix + 1;
          int ax = addr.indexOf(':');
          port = 0;
          // host:6800 splits into addr host and port 6800; with no colon, or a colon at position
          // 0, the port stays 0 and the address is kept whole.
          if (ax > 0) {
            String addrt = addr.substring(0, ax);
            port = Integer.parseInt(addr.substring(ax + 1));
            addr = addrt;
          }
          ix = warning.indexOf(';', ox);
          String name = "";
          // name is taken only when another separator follows; otherwise it stays empty and ox
          // does not move.
          if (ix >= ox) {
            name = warning.substring(ox, ix);
            ox = ix + 1;
          }
          ix = warning.indexOf(';', ox);
          ix = ix >= 0 ? ix : warning.length();
          String id = "";
          if (ix > ox) {
            id = warning.substring(ox, ix);
            ox = ix + 1;
          }
          if (addr.length() > 0) {
            if (cmdAddr.length() != 0)
              printCol(link(cmdAddr, addr, port));
            else
              printCol(link(addr));
          }
          else {
            printCol(" ");
          }
          // Dump rows link to the log command through the supervisor itself, not the warning's
          // address. Other rows link a command only when both cmd and id are set, otherwise they
          // show "name: id", with 'blank' for an empty id.
          if (message.startsWith("Dump"))
            printCol(cmdLink(cmd, name, aSuper, "", id));
          else if (name.length() > 0) {
            if ((cmd.length() > 0) && (id.length() > 0)) {
              printCol(cmdLink(cmd, name + ':' + id, addr, port, id));
            } else {
              if (id.length() == 0) {
                id = "'blank'";
              }
              printCol(name + ": " + id);
            }
          }
          else printCol("N/A");

          printCol(this.calendar.movexDateSixString(w.getFirstSeen()) + "-" + this.calendar.movexTimeString(w.getFirstSeen()));

          printCol(this.calendar.movexDateSixString(w.getLastSeen()) + "-" + this.calendar.movexTimeString(w.getLastSeen()));

          endRow();
        }
        aSuper.release();
        endTable();
        // When no row was printed, the filter form still appears if something was hidden, so the
        // filters can be relaxed; otherwise the empty-list message is shown.
        if (!isHeadShown) {
          if ((hiddenLevel > 0) || (hiddenDate > 0)) {
            startForm("/news/change");
            startTableBorder();
            newRow();
            printCol(inputSubmit("showall", "Show All"));
            printCol(inputSubmit("shownew", "Only New"));
            printCol(" ");
            printCol("Severity:");
            printCol(inputText("level", curLevel, 3, 1));
            printCol(inputSubmit("setlevel", "Only Level"));
            endRow();
            endTable();
            endForm();
            if (hiddenLevel > 0) {
              printp("" + hiddenLevel + " message(s) not shown due to minimum level.");
            }
            if (hiddenDate > 0)
              printp("" + hiddenDate + " message(s) not shown due to date/time limit.");
          } else {
            printp("No news (is good news).");
          }
        } else {
          // The severity legend is printed only under a table that has rows.
          if (hiddenLevel > 0) {
            printp("" + hiddenLevel + " message(s) not shown due to minimum level.");
          }
          if (hiddenDate > 0) {
            printp("" + hiddenDate + " message(s) not shown due to date/time limit.");
          }
          printp("");
          printbr("Comments:");
          printbr("Severity 0 means that the warning is extremely critical and the system is running in limited mode.");
          printbr("Severity 1 means that the warning is critical and system stability is affected.");
          printbr("Severity 2 means that the warning is important and system performance or stability may be affected.");
          printbr("Severity 3 means that the warning is intended as recommendation for configuring of system.");
          printbr("Severity 4 means that the warning is related to a specific job or event and probably not a general problem.");
        }
      }
      else {
        println("Could not connect to Supervisor");
      }
    } catch (IOException ex) {
      KQLOG.WX(ex);
    }
  }

  /**
   * Minutes between automatic reloads; 0 leaves out the refresh meta tag.
   */
  static int p_runInterval = 0;
  static final String[] pn_runInterval = { "news", "interval" };

  static { initParameters(); }

  /**
   * Reads the Stabilizer parameter news/interval from directory 0, passing the current value as
   * the default.
   */
  private static void initParameters() {
    IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);

    p_runInterval = mdir.getParameterInt("Stabilizer", pn_runInterval, p_runInterval);
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";
}
