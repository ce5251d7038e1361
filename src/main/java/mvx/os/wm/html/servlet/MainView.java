/*
 * Renders the main status page as one HTML table: a row for the supervisor, one for the
 * transaction server, and then, for every server the supervisor lists, a server row followed by
 * that server's subsystem rows. Each component is probed with check() before its figures are read,
 * and it is released after its row is written. The subsystem rows of a server are first collected
 * as string arrays, then sorted by the column in mainsort, and only then printed. On requests
 * carrying p1, setHeaders stores the chosen sort column under the cookie key mainsort.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.api.AServer;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.os.wm.api.ATransactionServer;
import mvx.util.KQLOG;

/**
 * Main view of Movex WM.
 *
 * $Revision: /main/DEV_12/SP_12.4.6/13 $
 */
public class MainView extends GenericSView
{
  /** Columns which are sortable in the Subsystems listing on the main page */
  private static final int[] sortableSubsColumns =
    { 1, 2, 4, 5, 6, 7, 8 };

  /** Columns which are sortable numerically in the Subsystems listing on the main page */
  private static final boolean[] sortableSubsNumeric =
    { false, false, false, true, true, true, true };

  /**
   * Set headers which should be sent to the browser.
   *
   * @return <code>true</code> if the headers has been sent by the function,
   *     <code>false</code> otherwise.
   */
  protected boolean setHeaders() {
    // Only a request that carries p1 changes the cookie, and every other request leaves the stored
    // sort order untouched.
    if (req.getParameter("p1") != null) {
      Map cookie = getCookie();
      // Falls back to column 1 (Type) when p1 is not a number or names a column that cannot be
      // sorted, so p1=3 (PID) and p1=abc both store 1.
      int sc = 1;
      try {
        sc = Integer.parseInt(req.getParameter("p1"));
        // binarySearch works here because sortableSubsColumns is listed in ascending order.
        if (Arrays.binarySearch(sortableSubsColumns, sc) < 0) {
          sc = 1;
        }
      }
      catch (Exception e) { }

      if (Arrays.binarySearch(sortableSubsColumns, sc) < 0) {
        sc = 1;
      }
      // The column is stored as a string and parsed again wherever the cookie is read.
      cookie.put("mainsort", "" + sc);
      setCookie(cookie);
    }
    // Returns false because this method only adds the cookie and does not send the headers itself.
    return false;
  }

  /**
   * Show main page with Supervisor, Transaction Server, Servers and Subsystems.
   */
  void doShow() {
    try {
      ASupervisor aSuper = new ASupervisor(p_superAddr, p_superPort);
      aSuper.check();
      // These stay at zero when the supervisor is down, so its row then shows zero counts and the
      // date for time 0. machineCpuUsage is reused below for every server row.
      int machineCpuUsage = 0;
      // superCount is fixed at 1 and prefixes every row number, as in 1, 1.0 and 1.2.
      int superCount = 1;
      int superThreads = 0;
      long superStart = 0;
      int superPid = 0;
      String superPidString = "";
      int superCpuUsage = 0;
      long superHeap = 0;
      if (aSuper.isUp()) {
        AGenericVM.CombinedInfo si = aSuper.getCombinedInfo();
        superThreads = si.threadCount;
        superStart = si.startTime;
        superPidString = si.pidString;
        superPid = si.pid;
        machineCpuUsage = si.machineCpuUsage;
        superCpuUsage = si.processCpuUsage;
        superHeap = si.heapSize;
      }

      startTableWide();

      String[] head = {"No", "Type", "Address", "PID", "Started", "Jobs", "Threads", "CPU%", "Heap/kb", "Status"};
      newRow();
      for (int i = 0; i < head.length; ++i) {
        // Only indexes found in sortableSubsColumns become links that carry their own index. No
        // (0), PID (3) and Status (9) stay plain text.
        printColHead(Arrays.binarySearch(sortableSubsColumns, i) >= 0 ?
                     cmdLink("", head[i], i + "") : head[i]);
      }
      // The extra heading matches the command cell that the rows add only at request level 1.
      if (requestLevel == 1) {
        printColHead("Command");
      }

      endRow();
      newRowClass("tableRow2");
      printCol(new String[]{superCount + "",
               "Supervisor", link("super", aSuper),
               altText(superPid + "", superPidString),
               ymd8.format(new Date(superStart)), "-",
               superThreads + "", superCpuUsage + "/" + machineCpuUsage,
               superHeap + ""
               });
      // This is written with print rather than printCol, so the text from getStatusCmd goes into
      // the row exactly as returned.
      print(getStatusCmd(aSuper, "Supervisor"));

      ATransactionServer aTS = new ATransactionServer();
      aTS.check();
      AGenericVM.CombinedInfo ti = null;
      int status = aTS.getTSStatus();
      // When the server is down (1), no combined info is fetched and ti stays null. Every column
      // below that reads ti is guarded by status == 1 and prints "-" instead.
      if (status != 1) {
        ti = aTS.getCombinedInfo();
      }
      endRow();
      newRowClass("tableRow2");
      String statusStr;
      String cmdStr;
      // 0 = up, 1 = down, 2 = paused, 3 = restarting
      switch (status) {
        case 0:
          statusStr = "<td>Up</td>";
          cmdStr = cmdLink("snooze", "Pause", aTS);
          break;
        case 2:
          statusStr = "<td BGCOLOR=\"#FFFF00\"><FONT COLOR=\"#000000\">Paused</td>";
          cmdStr = cmdLink("wakeup", "Resume", aTS);
          break;
        case 3:
          statusStr = "<td BGCOLOR=\"#FFFF00\"><FONT COLOR=\"#000000\">Restarting</td>";
          cmdStr = "&nbsp;";
          break;
        default:
          statusStr = "<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Down</td>";
          cmdStr = "&nbsp;";
      }
      // The Pause or Resume link cell is added only at request level 1, in line with the Command
      // heading.
      if (requestLevel == 1)
        statusStr += ("<td>" + cmdStr + "</td>");
      // The machine CPU figure follows a slash only when the transaction server runs under a
      // different pid than the supervisor, for example 3/40 for a separate process but just 3 when
      // the pids match.
      printCol(new String[]{superCount + ".0",
               "Transaction Server", link("ts", aTS),
               status == 1 ? "-" : altText(ti.pid + "", ti.pidString),
               status == 1 ? "-" : ymd8.format(new Date(ti.startTime)), "-",
               status == 1 ? "-" : ti.threadCount + "",
               status == 1 ? "-" : (ti.processCpuUsage + (ti.pid != superPid ? "/" + ti.machineCpuUsage : "") + ""),
               status == 1 ? "-" : ti.heapSize + ""
               });
      print(statusStr);
      aTS.release();

      flush();

      // Servers and subsystems are listed only while the supervisor is up. Otherwise the table
      // ends after the two rows above.
      if (aSuper.isUp()) {
        Enumeration enServers = aSuper.listServers();
        int srvCount = 0;

        while (enServers.hasMoreElements()) {
          AServer aServer = (AServer)enServers.nextElement();
          aServer.check();

          int srvThreads = 0;
          long srvStart = 0;
          int srvPid = 0;
          String srvPidString = "";
          int srvCpuUsage = 0;
          long srvHeap = 0l;
          if (aServer.isUp()) {
            AGenericVM.CombinedInfo smi = aServer.getCombinedInfo();
            srvThreads = smi.threadCount;
            srvStart = smi.startTime;
            srvPidString = smi.pidString;
            srvPid = smi.pid;
            // This overwrites the shared machineCpuUsage, so each server row shows its own machine
            // figure.
            machineCpuUsage = smi.machineCpuUsage;
            srvCpuUsage = smi.processCpuUsage;
            srvHeap = smi.heapSize;
          }

          endRow();
          newRowClass("tableRow2");
          flush();
          // srvCount is incremented here, which numbers rows as supervisor.server, for example 1.2
          // for the second server.
          printCol(new String[]{superCount + "." + (++srvCount),
                   "Server", link("server", aServer),
                   altText(srvPid + "", srvPidString),
                   ymd8.format(new Date(srvStart)), "-",
                   srvThreads + "", (srvCpuUsage + (srvPid != superPid ? "/" + machineCpuUsage : "") + ""), srvHeap + ""
                   });
          // The Remove and Retry commands are issued through the supervisor and pass this server's
          // address and port.
          print(getStatusCmd(aServer, "Server", cmdLink("remove", "Remove", aSuper, aServer.getAddr(), aServer.getPort() + "") + " " + cmdLink("retry", "Retry", aSuper, aServer.getAddr(), aServer.getPort() + "")));

          // A server that is down keeps its row, but none of its subsystems are listed.
          if (!aServer.isUp()) {
            continue;
          }

          // Rows are gathered as String arrays so the whole list can be sorted before any
          // subsystem row is printed.
          ArrayList subsList = new ArrayList();

          Enumeration enSubs = aServer.listSubsystems();
          while (enSubs.hasMoreElements()) {
            ASubs aSubs = (ASubs)enSubs.nextElement();
            aSubs.check();

            int subsThreads = 0;
            int subsJobs = 0;
            long subsStart = 0;
            int subsPid = 0;
            String subsPidString = "";
            int subsCpuUsage = 0;
            long subsHeap = 0;
            boolean hasProf = false;
            boolean hasTraceDebug = false;
            if (aSubs.isUp()) {
              subsJobs = aSubs.getJobCount();
              hasProf = aSubs.isProfiling();
              hasTraceDebug = aSubs.isTraceDebugging();

              AGenericVM.CombinedInfo sui = aSubs.getCombinedInfo();
              subsThreads = sui.threadCount;
              subsStart = sui.startTime;
              subsPidString = sui.pidString;
              subsPid = sui.pid;
              subsCpuUsage = sui.processCpuUsage;
              subsHeap = sui.heapSize;
            }
            flush();
            int flags = aSubs.getFlags();
            // The label is built as "Sub" plus the flags text, then ":" plus the key when the key
            // is non-empty, then a suffix. With both profiling and trace debug on, the suffix is "
            // (Profiling,TraceDebug)".
            String sub = "Sub" + getFlagsBuf(flags);
            if (aSubs.key != null && aSubs.key.length() > 0) {
              sub += (":" + aSubs.key);
            }
            if (hasProf || hasTraceDebug) {
              if (!hasTraceDebug) {
                sub += " (Profiling)";
              }
              else if (!hasProf) {
                sub += " (TraceDebug)";
              }
              else {
                sub += " (Profiling,TraceDebug)";
              }
            }
            // Indexes 0 to 8 line up with the headings in head, so a heading index doubles as the
            // sort key into this array. Index 0 holds only the server number, and the last element
            // holds the status cell.
            String[] subsData = new String[]{superCount + "." + srvCount,
                                             sub, link("subs", aSubs),
                                             altText(subsPid + "", subsPidString),
                                             ymd8.format(new Date(subsStart)), subsJobs + "",
                                             subsThreads + "", subsCpuUsage + "",
                                             subsHeap + "",
                                             getStatusCmd(aSubs, "Subsystem" + getFlagsBuf(flags), cmdLink("remove", "Remove", aServer, aSubs.getAddr(), aSubs.getPort() + "") + " " + cmdLink("retry", "Retry", aServer, aSubs.getAddr(), aSubs.getPort() + "")),
            };
            subsList.add(subsData);
            aSubs.release();
          }

          // Sort list
          if (Arrays.binarySearch(sortableSubsColumns, mainsort) < 0)
            mainsort = 1;
          // These are copied into finals because the anonymous comparator can only capture final
          // locals.
          final int sortColumn = mainsort;
          // sortableSubsNumeric runs parallel to sortableSubsColumns. Column 6 sits at position 4
          // and sorts numerically, while column 2 sits at position 1 and sorts as text.
          final boolean sortNumeric = sortableSubsNumeric[Arrays.binarySearch(sortableSubsColumns, sortColumn)];
          Collections.sort(subsList, new Comparator()
          {
            public int compare(Object o1, Object o2)
            {
              String[] a1 = (String[])o1;
              String[] a2 = (String[])o2;
              // Numeric columns sort in descending order, so a heap of 2048 comes before 512.
              // Values that do not parse become -1 and end up after every non-negative value.
              if (sortNumeric) {
                int aa = -1;
                int ab = -1;
                try { aa = Integer.parseInt(a1[sortColumn]); } catch (Exception e) { }
                try { ab = Integer.parseInt(a2[sortColumn]); } catch (Exception e) { }
                return ab - aa;
              }
              // Text columns sort ascending on the rendered string, which for column 2 is the link
              // markup built by link().
              return a1[sortColumn].compareTo(a2[sortColumn]);
            }
          });

          for (int i = 0; i < subsList.size(); i++) {
            // Closes the previous row, whether it is the server row or an earlier subsystem row,
            // and opens this one.
            endRowNewRow();
            String[] subsData = (String[])subsList.get(i);
            // The position is appended after sorting, so numbers follow the displayed order. The
            // third sorted subsystem of server 2 shows as 1.2.3.
            printCol(subsData[0] + "." + (i + 1));
            for (int c = 1; c < subsData.length - 1; c++) {
              printCol(subsData[c]);
            }
            // The status element is written raw and the row is closed by hand, as with the rows
            // above.
            print(subsData[subsData.length - 1]);
            println("</tr>");
          }
          aServer.release();
        }

        aSuper.release();
      }
      // Closes whichever row was written last, along with the table.
      endRowEndTable();
    }
    catch (IOException ex) {
      // An IOException from any call above stops the page where it got to and is passed to
      // KQLOG.WX.
      KQLOG.WX(ex);
    }
  }

  /** Version */
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/13 $";
}
