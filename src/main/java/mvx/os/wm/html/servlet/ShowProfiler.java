/*
 * Serves the profiler web pages for a whole subsystem or for one job, where p1 = 0 means the
 * subsystem and any other value is a job id. doShow picks a handler from the servlet path. The
 * list page fetches ProfEntry records through ASubs, sorts them by three keys, can filter them by
 * type and name patterns, and prints a table whose metric columns come from a bit mask. Bit n of
 * the mask shows the column sorts[n + 2]; Type and Name are always shown. The mask, the three sort
 * keys and the filter switch are kept in a profConfig cookie, written in setHeaders for
 * /prof/setconf and read back by the list, start and configure pages.
 */
package mvx.os.wm.html.servlet;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASubs.ProfEntry;
import mvx.util.KQLOG;
import mvx.util.MvxUtil;

public class ShowProfiler extends GenericSView {

   /**
    * Implementation of the GenericSView abstract method to set servlet menu
    * title.
    * 
    * @param addr
    *           Address of the subsystem.
    * @param port
    *           Port number of the subsystem.
    */
   @Override
   protected String getServletMenuTitle(String addr, int port) {
      // A missing p1 counts as "0", so the title and link refer to the subsystem rather than a
      // job.
      String p1 = "0";
      if (req.getParameter("p1") != null)
         p1 = req.getParameter("p1");
      String title = p1.equals("0") ? "Subsystem Profiler" :
            ("Job Profiler@id=" + p1);
      return cmdLink("prof/show", title, addr, port, p1);
   }

   /**
    * Pairs of servlet path and link label; getServletMenu walks it two entries at a time, so its
    * length must stay even.
    */
   private String[] cmds =
   {"prof/start", "Start",
         "prof/stop", "Stop",
         "prof/stopdump", "Stop and save",
         "prof/conf", "Configure"};

   /**
    * Implementation of the GenericSView abstract method to create the servlet
    * menu links.
    * 
    * @param addr
    *           Address of the subsystem.
    * @param port
    *           Port number of the subsystem.
    */
   @Override
   protected String[] getServletMenu(String addr, int port) {
      String p1 = "0";
      if (req.getParameter("p1") != null)
         p1 = req.getParameter("p1");
      // offs shifts the command links one slot right when a Job link takes slot 0. Example: p1 =
      // "12" gives a 5-slot menu with "prof/start" in slot 1; p1 = "0" gives 4 slots with
      // "prof/start" in slot 0.
      int offs = 0;
      String[] menu;
      if (!p1.equals("0")) {
         menu = new String[cmds.length / 2 + 1];
         offs = 1;
         menu[0] = cmdLink("job", "Job", addr, port, p1);
      } else
         menu = new String[cmds.length / 2];
      for (int i = 0; i < cmds.length; i += 2)
         menu[i / 2 + offs] = cmdLink(cmds[i], cmds[i + 1], addr, port, p1);
      return menu;
   }

   /**
    * Implementation of the GenericSView abstract method to set override default
    * check headers in case a profiler configuration is being set.
    */
   @Override
   protected boolean setHeaders() {
      // The configuration cookie has to go out with the response headers, so it is set here while
      // headers are prepared and not in doSetConfig, which runs later.
      if (req.getServletPath().equals("/prof/setconf"))
         doSetConfigCookie();
      return false;
   }

   /**
    * Default sort keys as indexes into sorts: Type, then Name, then Time.
    */
   static final int[] def_comp = {0, 1, 3};
   /**
    * Column labels, used as table headers, as sort-key names and as combo options. From index 2
    * on, each label lines up with the bit constant 1 << (index - 2).
    */
   static final String[] sorts = {"Type", "Name", "Count", "Time",
         "Time/Count", "L.Time", "CPU", "CPU/Count", "L.CPU", "C.Time",
         "C.Time/Count", "C.CPU", "C.CPU/Count", "Bytes"};
   /**
    * Column-visibility bits. The bit order must match sorts from index 2, so count is "Count" at
    * index 2 and bytes is "Bytes" at index 13. The default mask count | time | timeCount is 7.
    */
   private static final long count         = 1 << 0;
   private static final long time          = 1 << 1;
   private static final long timeCount     = 1 << 2;
   private static final long timeLast      = 1 << 3;
   private static final long cpu           = 1 << 4;
   private static final long cpuCount      = 1 << 5;
   private static final long cpuLast       = 1 << 6;
   private static final long timeCumul     = 1 << 7;
   private static final long timeCumulCount= 1 << 8;
   private static final long cpuCumul      = 1 << 9;
   private static final long cpuCumulCount = 1 << 10;
   private static final long bytes         = 1 << 11;

   // Dispatches to the handler for the requested servlet path
   @Override
   void doShow() {
      String addr = req.getParameter("addr");
      // A missing or non-numeric port or p1 throws NumberFormatException here, before any page
      // output.
      int port = Integer.parseInt(req.getParameter("port"));
      int tid = Integer.parseInt(req.getParameter("p1"));
      if (req.getServletPath().equals("/prof/show"))
         doShowList(addr, port, tid, -1, null, false);
      else if (req.getServletPath().equals("/prof/start"))
         doSetProfiler(addr, port, tid, true, false);
      else if (req.getServletPath().equals("/prof/stop"))
         doSetProfiler(addr, port, tid, false, false);
      else if (req.getServletPath().equals("/prof/stopdump"))
         doSetProfiler(addr, port, tid, false, true);
      else if (req.getServletPath().equals("/prof/conf"))
         doShowConfig(addr, port, tid);
      else if (req.getServletPath().equals("/prof/setconf"))
         doSetConfig(addr, port, tid);
   }

   /**
    * Creates the table with profiler data list
    * 
    * @param addr
    *           Host IP address.
    * @param port
    *           Port number.
    * @param tid
    *           Task id.
    * @param bits
    *           Used to show/hide columnst.
    * @param comp
    *           Sort columns.
    * @param enabled
    *           <code>true</code> if filters enabled
    */
   void doShowList(String addr, int port, int tid, long bits, int[] comp,
         boolean enabled){
      // groupCols stays null and group stays false in this method, so the grouping branches below
      // always print the real values.
      boolean[] groupCols = null;
      String[] filterCols = null;
      String sortParams = null;
      List<ProfEntry> entries = null;
      long timeTotal = 0L;
      long cpuTotal = 0L;
      long memTotal = 0l;
      try {
         head("Profiler: " + getFullName(addr) + ":" + port +
               (tid != 0 ? (":" + tid) : ""));
         ASubs aSubs = new ASubs(addr, port);
         aSubs.check();
         if (!aSubs.isUp()) {
            println("Can not connect to subsystem "
                  + (getFullName(addr) + ":" + port));
            return;
         }
         startForm("/prof/show");
         print(inputHidden("addr", aSubs.getAddr()));
         print(inputHidden("port", aSubs.getPort()));
         print(inputHidden("p1", tid));
         // A null enumeration and an empty one both lead to the "not available" message below.
         Enumeration en = aSubs.listProfileData(tid);
         if (en != null) {
            entries = new ArrayList<ProfEntry>();
            while (en != null && en.hasMoreElements()) {
               ProfEntry pe = (ProfEntry)en.nextElement();
               entries.add(pe);
            }
         }

         if (en == null || entries.size() == 0) {
            println("Profile data" + (tid != 0 ? " for job " + tid : " ")
                  + " not available");
            aSubs.release();
            endForm();
            return;
         }

         // A bits of -1 means the caller gave no column set, so the cookie's prof_cols is used if
         // present and the default count | time | timeCount otherwise. doSetConfig passes its own
         // mask, so the cookie is skipped, and a mask of 0 then shows only Type and Name.
         if (bits == -1) {
            bits = count | time | timeCount;
            String cook = req.getHeader("Cookie");
            if (cook != null) {
               StringTokenizer st = new StringTokenizer(profCookie(cook), ",; ");
               while (st.hasMoreElements()) {
                  String s = (String) st.nextElement();
                  if (s.startsWith("prof_cols=")) {
                     // "prof_cols=" is 10 characters long, so the number starts at offset 10.
                     bits = Integer.parseInt(s.substring(10));
                  }
               }
            }
         }
         // Sort keys and the filter switch come from the cookie only when no comp array was passed
         // in. def_comp is cloned so cookie values never change the shared default.
         if (comp == null) {
            comp = def_comp.clone();
            String cook = req.getHeader("Cookie");
            if (cook != null) {
               StringTokenizer st = new StringTokenizer(profCookie(cook), ",; ");
               while (st.hasMoreElements()) {
                  String s = (String) st.nextElement();
                  if (s.startsWith("prof_sort0=")) {
                     // "prof_sort0=" is 11 characters long, and "enable=" is 7, which gives the
                     // offsets used here.
                     comp[0] = Integer.parseInt(s.substring(11));
                  }
                  if (s.startsWith("prof_sort1=")) {
                     comp[1] = Integer.parseInt(s.substring(11));
                  }
                  if (s.startsWith("prof_sort2=")) {
                     comp[2] = Integer.parseInt(s.substring(11));
                  }
                  if (s.startsWith("enable=")) {
                     enabled = "1".equals(s.substring(7));
                  }
               }
            }
         }

         // p2 is the column clicked in a header link, and s0..s2 are the previous sort keys. A new
         // key moves to the front and the old order shifts down one place. Example: keys (0,1,3),
         // click 3 gives (3,0,1); click 1 gives (1,0,3), because selectedSort equals s1 and s2 is
         // kept.
         String sort0 = req.getParameter("p2");
         int selectedSort = 0;
         if (sort0 != null) {
            int s0 = Integer.parseInt(req.getParameter("s0"));
            int s1 = Integer.parseInt(req.getParameter("s1"));
            int s2 = Integer.parseInt(req.getParameter("s2"));
            selectedSort = Integer.parseInt(sort0);
            if (selectedSort != s0) {
               comp[0] = selectedSort;
               comp[1] = s0;
               comp[2] = (selectedSort == s1) ? s2 : s1;
            } else {
               comp[0] = s0;
               comp[1] = s1;
               comp[2] = s2;
            }
         }

         // Hidden s0..s2 and p2 = comp[0] make the "Update filters" submit reuse the current sort
         // order, through the unchanged branch above.
         for (int i=0; i<comp.length; i++)
            print(inputHidden("s" + i, comp[i]));
         print(inputHidden("p2", comp[0]));
         // sortParams goes on every header link, so a re-sort keeps the current order and, below,
         // the current filter values.
         sortParams = "s0=" + comp[0] + "&amp;s1=" + comp[1] + "&amp;s2=" + comp[2];
         MvxUtil.sort(entries, entries.size(), comp);

         boolean filter = false;
         boolean group = false;

         // filters
         if (enabled) {
            // The local count means the two filter fields, f0 for type and f1 for name; within
            // this block it hides the count bit constant.
            int count = 2;
            filterCols = new String[count];
            for (int i = 0; i < filterCols.length; i++) {
               String s = req.getParameter("f" + i);
               if (s != null && s.length() > 0) {
                  filterCols[i] = s;
                  filter = true;
                  sortParams += "&amp;" + "f" + i + "=" + s;
               }
            }
            // filterEntries returns its kept entries in reverse order, so after filtering the data
            // loop below shows the rows in the opposite order to an unfiltered list.
            if (filter)
               entries = filterEntries(entries, filterCols, true);
         }

         println("<FONT SIZE=\"-3\">");
         startTableWide();
         newRow();

         // headers
         for (int i = 0; i < sorts.length; i++) {
            // Type and Name (indexes 0 and 1) are always shown. Index i >= 2 is shown only if bit
            // i - 2 is set; with the default mask 7, those are Count, Time and Time/Count.
            if (i > 1) {
               if ((bits & (1 << (i - 2))) == 0)
                  continue;
            }
            String sort = "";
            // The suffixes (1), (2) and (3) mark a header's rank among the sort keys, and one
            // column can carry more than one mark.
            if (comp[0] == i)
               sort += "(1)";
            if (comp[1] == i)
               sort += "(2)";
            if (comp[2] == i)
               sort += "(3)";
            String p = "p1=" + tid + "&amp;" + "p2=" + i + "&amp;" +
                  sortParams;
            printColHead(cmdLinkParm("prof/show", sorts[i] + sort, aSubs, p));
         }

         endRow();

         // filter row
         if (enabled) {
            newRow();

            for (int i = 0; i < filterCols.length; i++) {
               if (group && groupCols[i])
                  printCol("");
               else
                  printCol(inputText("f" + i, filterCols[i] != null
                        ? filterCols[i]
                        : "", (i == 0 ? 6 : 20), 50));
            }
            // Pads the filter row with one empty cell per visible metric column, so it spans the
            // same width as the header.
            printBlankColumns(bits);
            endRow();
         }

         // data
         DecimalFormat f = new DecimalFormat("0.##");
         // Prints the sorted list from its last element to its first.
         for (int i = entries.size() - 1; i >= 0; i--) {
            ProfEntry pe = (ProfEntry) entries.get(i);
            // A zero count is raised to 1 in the entry itself, so the per-count columns divide by
            // at least 1 and the Count column shows 1.
            if (pe.count == 0)
               pe.count += 1;
            newRow();
            if (group && groupCols[0])
               printCol("");
            else
               printCol(pe.type);
            if (group && groupCols[1])
               printCol("");
            else
               printCol(pe.name);
            if ((bits & count) != 0) {
               printCol((int) pe.count);
            }
            if ((bits & time) != 0) {
               // Only Time, CPU and Bytes collect totals, and each only for the columns that are
               // visible.
               timeTotal += pe.timer;
               // Raw values are divided by 1000 and printed with at most two decimals. Example:
               // timer 12340 prints "12.34"; with count 3 and timer 12000, Time/Count prints "4".
               printCol(f.format(pe.timer / 1000.0));
            }
            if ((bits & timeCount) != 0) {
               printCol(f.format(pe.timer / (1000.0 * pe.count)));
            }
            if ((bits & timeLast) != 0) {
               printCol(f.format(pe.timerLast / 1000.0));
            }
            if ((bits & cpu) != 0) {
               cpuTotal += pe.cpuTime;
               printCol(f.format(pe.cpuTime / 1000.0));
            }
            if ((bits & cpuCount) != 0) {
               printCol(f.format((pe.cpuTime/(1000.0*pe.count))));
            }
            if ((bits & cpuLast) != 0) {
               printCol(f.format(pe.cpuTimeLast / 1000.0));
            }
            if ((bits & timeCumul) != 0) {
               printCol(f.format(pe.timerCumul / 1000.0));
            }
            if ((bits & timeCumulCount) != 0) {
               printCol(f.format((pe.timerCumul/(1000.0*pe.count))));
            }
            if ((bits & cpuCumul) != 0) {
               printCol(f.format(pe.cpuTimeCumul / 1000.0));
            }
            if ((bits & cpuCumulCount) != 0) {
               printCol(f.format((pe.cpuTimeCumul/(1000.0*pe.count))));
            }
            if ((bits & bytes) != 0) {
               memTotal += pe.memUsed;
               printCol(f.format(pe.memUsed));
            }
            endRow();
         }
         // The SUM row prints a cell, blank or total, for every visible column, so its cells stay
         // under the right headers.
         newRow();
         printCol("SUM");
         printCol("TOTAL");
         if ((bits & count) != 0) {
            printCol("");
         }
         if ((bits & time) != 0) {
            printCol(f.format(timeTotal / 1000.0));
         }
         if ((bits & timeCount) != 0) {
            printCol("");
         }
         if ((bits & timeLast) != 0) {
            printCol("");
         }
         if ((bits & cpu) != 0) {
            printCol(f.format(cpuTotal / 1000.0));
         }
         if ((bits & cpuCount) != 0) {
            printCol("");
         }
         if ((bits & cpuLast) != 0) {
            printCol("");
         }
         if ((bits & timeCumul) != 0) {
            printCol("");
         }
         if ((bits & timeCumulCount) != 0) {
            printCol("");
         }
         if ((bits & cpuCumul) != 0) {
            printCol("");
         }
         if ((bits & cpuCumulCount) != 0) {
            printCol("");
         }
         if ((bits & bytes) != 0) {
            printCol(f.format(memTotal));
         }
         endRow();

         endTable();
         println("</FONT>");

         if (enabled) {
            printp("");
            print(inputSubmit("Update", "Update filters"));
         }
         endForm();

         // The ASubs connection is released only on this path and on the "not available" path
         // above.
         aSubs.release();
      }
      catch (IOException ex) {
         KQLOG.WX(ex);
      }
   }

   /**
    * Starts or stops the profiler for a Job or all Jobs in a subsystem
    * 
    * @param addr
    *           Host IP address.
    * @param port
    *           Port number.
    * @param tid
    *           Task id.
    * @param bSet
    *           Sets the profiler up or down.
    */
   void doSetProfiler(String addr, int port, int tid, boolean bSet,
         boolean dump) {
      ASubs aSubs = new ASubs(addr, port);
      try {
         // jobPref and jobPost only shape the page title: "Job" with ":tid" appended, or
         // "Subsystem".
         String jobPref = "", jobPost = "";
         if (tid != 0) {
            jobPref = "Job";
            jobPost = ":" + tid;
         }
         else
            jobPref = "Subsystem";
         head("Setting Profiler for " + jobPref + ": " + getFullName(addr)
               + ":" + port + jobPost);
         aSubs.check();
         if (!aSubs.isUp()) {
            println("Can not connect to subsystem "
                  + (getFullName(addr) + ":" + port));
            return;
         }
         // The current state is checked first, so starting a running profiler or stopping an idle
         // one only prints a message and never calls setProfiler.
         boolean profRunning = aSubs.isProfiling(tid);
         if (profRunning && bSet) {
            printbr("Profiler already started.");
            return;
         }
         if (!profRunning && !bSet) {
            printbr("The profiler is not running.");
            return;
         }
         // The profiler is started with the columns saved in the cookie, so the Mem marker appears
         // only when the bytes bit is set there.
         int bits = (int) (count | time | timeCount);
         String cook = req.getHeader("Cookie");
         if (cook != null) {
            StringTokenizer st = new StringTokenizer(profCookie(cook), ",; ");
            while (st.hasMoreElements()) {
               String s = (String) st.nextElement();
               if (s.startsWith("prof_cols=")) {
                  bits = Integer.parseInt(s.substring(10));
               }
            }
         }
         // The reply decides the outcome. An empty string means failure, "OK" means success with
         // nothing to link, and any other value is a saved file path.
         String pName = aSubs.setProfiler(tid, bSet, bits, dump);
         if (pName.length() > 0) {
            if (bSet)
               printbr("Profiler started " +
                     (((bits & bytes) != 0) ? " (Mem)" : ""));
            else
               printbr("Profiler stopped " +
                     (((bits & bytes) != 0) ? " (Mem)" : ""));
            // Only the file name of the returned path is shown, as a link to the dumplogs page.
            if (!bSet && dump && !pName.equals("OK")) {
               File file = new File(pName);
               pName = file.getName();
               println("Profiler data saved to file: " +
                     cmdLink("dumplogs", pName, "", "", pName));
            }
         } else {
            if (bSet)
               println("Profiler could not be started");
            else
               println("Profiler could not be stopped");
         }
      }
      catch (IOException ex) {
         KQLOG.WX(ex);
      }
      finally {
         // The finally block releases the connection on every exit, including the early returns
         // for a down subsystem or an unchanged state.
         aSubs.release();
      }
   }

   /**
    * Creates the UI to configure the profiler timer columns and enable/disable
    * filters.
    * 
    * @param addr
    *           Host address
    * @param port
    *           Remote port
    * @param tid
    *           Task id.
    */
   void doShowConfig(String addr, int port, int tid) {
      head("Configure Profiler: " + getFullName(localName) + ":" + localPort);
      String cook = req.getHeader("Cookie");
      long bits = count | time | timeCount;
      int[] comp = def_comp.clone();
      boolean enabled = false;
      // With a cookie present the mask starts at 0, so only a stored prof_cols counts. If there is
      // no profConfig part, or the stored mask is 0, the default 7 is restored below.
      if (cook != null) {
         bits = 0;
         KQLOG.D("Cook " + cook);
         // profCookie gives "" when profConfig is absent, so the tokenizer yields nothing and the
         // defaults stay.
         StringTokenizer st = new StringTokenizer(profCookie(cook), ",; ");
         while (st.hasMoreElements()) {
            String s = (String) st.nextElement();
            if (s.startsWith("prof_cols=")) {
               bits = Integer.parseInt(s.substring(10));
            }
            else if (s.startsWith("prof_sort0=")) {
               comp[0] = Integer.parseInt(s.substring(11));
            }
            else if (s.startsWith("prof_sort1=")) {
               comp[1] = Integer.parseInt(s.substring(11));
            }
            else if (s.startsWith("prof_sort2=")) {
               comp[2] = Integer.parseInt(s.substring(11));
            }
            else if (s.startsWith("enable=")) {
               enabled = "1".equals(s.substring(7));
            }
         }
         if (bits == 0) {
            bits = count | time | timeCount;
         }
      }

      String[] headers = {"Column Name", "Show", "Description"};
      startForm("/prof/setconf");
      startTable();
      printColHeads(headers);
      // Each checkbox is named like its bit constant; doSetConfig and doSetConfigCookie read those
      // names back to rebuild the mask.
      newRow();
      printCol("Count");
      printCol(inputCheck("count", (bits & count) != 0));
      printCol("Execution count for item");
      endRowNewRow();
      printCol("Time");
      printCol(inputCheck("time", (bits & time) != 0));
      printCol("Sum of calendar time used for item");
      endRowNewRow();
      printCol("Time/Count");
      printCol(inputCheck("timeCount", ((bits & timeCount) != 0)));
      printCol("Per item calendar time used");
      endRowNewRow();
      printCol("L.Time");
      printCol(inputCheck("timeLast", ((bits & timeLast) != 0)));
      printCol("Last calendar time used for item");
      endRowNewRow();
      printCol("CPU");
      printCol(inputCheck("cpu", (bits & cpu) != 0));
      printCol("Sum of processor time used for item");
      endRowNewRow();
      printCol("CPU/Count");
      printCol(inputCheck("cpuCount", (bits & cpuCount) != 0));
      printCol("Per item processor time used");
      endRowNewRow();
      printCol("L.CPU");
      printCol(inputCheck("cpuLast", (bits & cpuLast) != 0));
      printCol("Last processor time used for item");
      endRowNewRow();
      printCol("C.Time");
      printCol(inputCheck("timeCumul", (bits & timeCumul) != 0));
      printCol("Sum of cumulative calendar time " + "used for this and called items");
      endRowNewRow();
      printCol("C.Time/Count");
      printCol(inputCheck("timeCumulCount", (bits & timeCumulCount) != 0));
      printCol("Per item cumulative calendar time " +
            "used for this and called items");
      endRowNewRow();
      printCol("C.CPU");
      printCol(inputCheck("cpuCumul", (bits & cpuCumul) != 0));
      printCol("Sum of cumulative processor time " + "used for this and called items");
      endRowNewRow();
      printCol("C.CPU/Count");
      printCol(inputCheck("cpuCumulCount", (bits & cpuCumulCount) != 0));
      printCol("Per item cumulative processor time " +
            "used for this and called items");
      endRow();
      endTable();
      println("<p>");
      startTable();
      newRow();
      printColNB("Sorting column 1");
      // Each combo lists the sorts labels with the current key selected. The submitted value is
      // the label text, which the setconf handlers turn back into an index.
      printColNB(inputCombo("sort0", sorts, comp[0]));
      endRowNewRow();
      printColNB("Sorting column 2");
      printColNB(inputCombo("sort1", sorts, comp[1]));
      endRowNewRow();
      printColNB("Sorting column 3");
      printColNB(inputCombo("sort2", sorts, comp[2]));
      endRowNewRow();
      printColNB("");
      printColNB("");
      endRowNewRow();
      printColNB("Enable filters");
      printColNB(inputCheck("enable", enabled));
      endRow();
      endTable();
      println("<p>");
      println(inputSubmit("set", "Set Configuration"));
      // addr, port and p1 are passed on so that /prof/setconf can go on to show the list for the
      // same target.
      println(inputHidden("addr", addr));
      println(inputHidden("port", "" + port));
      println(inputHidden("p1", "" + tid));
      endForm();
   }

   /**
    * Reads the submitted profiler configuration and shows the profiler data
    * list with it.
    * 
    * @param addr
    *           Host address.
    * @param port
    *           Remote Port.
    * @param tid
    *           Task id.
    */
   void doSetConfig(String addr, int port, int tid) {
      // The cookie text built here is not sent. doSetConfigCookie sends the same settings in a
      // header, and this method passes cols, comp and enabled straight to doShowList.
      String cook = "";
      int cols = 0;
      int[] comp = def_comp.clone();
      boolean enabled = false;
      try {
         // Only checked boxes are submitted, so a missing parameter leaves its bit clear; with no
         // boxes checked, cols stays 0.
         if (req.getParameter("count") != null)
            cols |= count;
         if (req.getParameter("time") != null)
            cols |= time;
         if (req.getParameter("timeCount") != null)
            cols |= timeCount;
         if (req.getParameter("timeLast") != null)
            cols |= timeLast;
         if (req.getParameter("cpu") != null)
            cols |= cpu;
         if (req.getParameter("cpuCount") != null)
            cols |= cpuCount;
         if (req.getParameter("cpuLast") != null)
            cols |= cpuLast;
         if (req.getParameter("timeCumul") != null)
            cols |= timeCumul;
         if (req.getParameter("timeCumulCount") != null)
            cols |= timeCumulCount;
         if (req.getParameter("cpuCumul") != null)
            cols |= cpuCumul;
         if (req.getParameter("cpuCumulCount") != null)
            cols |= cpuCumulCount;
         if (req.getParameter("bytes") != null)
            cols |= bytes;
         if (req.getParameter("enable") != null)
            enabled = true;
         int i, k;
         String sort, chr;
         for (int n = 0; n < 3; n++) {
            if (req.getParameter("sort" + n) != null) {
               sort = req.getParameter("sort" + n);
               // Each pass decodes at most one %XX escape before comparing with sorts[i]. Example:
               // "C.Time%2FCount" becomes "C.Time/Count" in the first pass and matches index 10
               // later. A '%' at position 0 is not decoded, and an unmatched label leaves the
               // default key.
               for (i = 0; i < sorts.length; i++) {
                  k = sort.indexOf('%');
                  if (k > 0) {
                     chr = sort.substring(k + 1, k + 3);
                     sort = sort.substring(0, k) + (char) Integer.parseInt(chr, 16)
                           + sort.substring(k + 3, sort.length());
                  }
                  if (sorts[i].equals(sort)) {
                     comp[n] = i;
                     break;
                  }
               }
            }
         }
      }catch(Exception ex) {
            KQLOG.E("ShowProfiler.doSetConfig() - Error setting profiler properties :" + ex);
      }

      cook += "prof_sort0=" + comp[0] + ",";
      cook += "prof_sort1=" + comp[1] + ",";
      cook += "prof_sort2=" + comp[2] + ",";
      cook += "enable=" + (enabled ? "1" : "0") + ",";
      cook += "prof_cols=" + cols;

      doShowList(addr, port, tid, cols, comp, enabled);
   }

   /**
    * Sets the cookie as configuration for the profiler.
    */
   private void doSetConfigCookie() {
      // Rebuilds the mask, sort keys and filter switch from the submitted form in the same way as
      // doSetConfig.
      String cook = "";
      int cols = 0;
      int[] comp = def_comp.clone();
      boolean enabled = false;
      try {
         if (req.getParameter("count") != null)
            cols |= count;
         if (req.getParameter("time") != null)
            cols |= time;
         if (req.getParameter("timeCount") != null)
            cols |= timeCount;
         if (req.getParameter("timeLast") != null)
            cols |= timeLast;
         if (req.getParameter("cpu") != null)
            cols |= cpu;
         if (req.getParameter("cpuCount") != null)
            cols |= cpuCount;
         if (req.getParameter("cpuLast") != null)
            cols |= cpuLast;
         if (req.getParameter("timeCumul") != null)
            cols |= timeCumul;
         if (req.getParameter("timeCumulCount") != null)
            cols |= timeCumulCount;
         if (req.getParameter("cpuCumul") != null)
            cols |= cpuCumul;
         if (req.getParameter("cpuCumulCount") != null)
            cols |= cpuCumulCount;
         if (req.getParameter("bytes") != null)
            cols |= bytes;
         if (req.getParameter("enable") != null)
            enabled = true;
         int i, k;
         String sort, chr;
         for (int n = 0; n < 3; n++) {
            if (req.getParameter("sort" + n) != null) {
               sort = req.getParameter("sort" + n);
               for (i = 0; i < sorts.length; i++) {
                  k = sort.indexOf('%');
                  if (k > 0) {
                     chr = sort.substring(k + 1, k + 3);
                     sort = sort.substring(0, k) + (char) Integer.parseInt(chr, 16)
                           + sort.substring(k + 3, sort.length());
                  }
                  if (sorts[i].equals(sort)) {
                     comp[n] = i;
                     break;
                  }
               }
            }
         }
      }catch(Exception ex) {
            KQLOG.E("ShowProfiler.doSetConfig() - Error setting profiler properties :" + ex);
      }

      cook += "prof_sort0=" + comp[0] + ",";
      cook += "prof_sort1=" + comp[1] + ",";
      cook += "prof_sort2=" + comp[2] + ",";
      cook += "enable=" + (enabled ? "1" : "0") + ",";
      cook += "prof_cols=" + cols;

      // The value is a comma-separated list such as
      // "prof_sort0=0,prof_sort1=1,prof_sort2=3,enable=0,prof_cols=7", which profCookie and the
      // comma tokenizers take apart again. The path limits it to the profiler pages.
      res.setHeader("Set-Cookie", "profConfig=" + cook +
          "; path=/prof; expires=Thu, 31-Dec-2009 13:46:00 GMT;");
   }

   /**
    * Prints one empty cell per set bit, in the same order as the header loop, so the padding
    * matches the visible columns.
    */
   private void printBlankColumns(long bits) {
      if ((bits & count) != 0)
         printCol("");
      if ((bits & time) != 0)
         printCol("");
      if ((bits & timeCount) != 0)
         printCol("");
      if ((bits & timeLast) != 0)
         printCol("");
      if ((bits & cpu) != 0)
         printCol("");
      if ((bits & cpuCount) != 0)
         printCol("");
      if ((bits & cpuLast) != 0)
         printCol("");
      if ((bits & timeCumul) != 0)
         printCol("");
      if ((bits & timeCumulCount) != 0)
         printCol("");
      if ((bits & cpuCumul) != 0)
         printCol("");
      if ((bits & cpuCumulCount) != 0)
         printCol("");
      if ((bits & bytes) != 0)
         printCol("");
   }

   /**
    * Builds patternMatrix[column][alternative] from the filter fields, then keeps the entries that
    * testFilter accepts. If building a pattern throws, the list comes back unfiltered. The input
    * list is drained from its end, so the result is in reverse order and the caller's list is left
    * empty.
    */
   private List filterEntries(List entries, String[] filterCols, boolean simple) {
      ProfEntry e = null;
      List filterList = new ArrayList();
      Pattern[][] patternMatrix = null;
      boolean exclude = false;
      String filter = null;
      String[] filters = null;
      try {
         patternMatrix = new Pattern[filterCols.length][];
         for (int i = 0; i < filterCols.length; i++) {
            filter = filterCols[i];
            if (filter != null && filter.length() > 0) {
               // Alternatives are split on commas only when the first comma is past position 0.
               // Example: "A,B*" gives two patterns, and a field without a comma gives one.
               if (filter.indexOf(',') > 0) {
                  filters = filter.split(",");
                  patternMatrix[i] = new Pattern[filters.length];
                  for (int j = 0; j < filters.length; j++) {
                     exclude = false;
                     filter = filters[j];
                     if (filter.length() > 0) {
                        if (simple) {
                           // With simple syntax, a leading '-' is removed and passed on as the
                           // exclude flag before the wildcards are converted.
                           if (filter.charAt(0) == '-') {
                              filter = filter.substring(1);
                              exclude = true;
                           }
                           filter = getRegexSimple(filter, exclude);
                        }
                        patternMatrix[i][j] = Pattern.compile(filter);
                     }
                  }
               } else {
                  patternMatrix[i] = new Pattern[1];
                  if (simple) {
                     if (filter.charAt(0) == '-') {
                        filter = filter.substring(1);
                        exclude = true;
                     }
                     filter = getRegexSimple(filter, exclude);
                  }
                  patternMatrix[i][0] = Pattern.compile(filter);
               }
            }

         }
      }
      catch (Exception ex) {
         if (KQLOG.dbdebugF)
            KQLOG.D("ShowProfiler.filterEntries: " + ex);
         return entries;
      }

      while (entries.size() > 0) {
         e = (ProfEntry)entries.remove(entries.size() - 1);
         if (testFilter(e, patternMatrix))
            filterList.add(e);
      }

      return filterList;
   }

   private String getRegexSimple(String filter, boolean exclude) {
      // From simple filter format to java regex format
      filter = filter.replaceAll("\\*", ".*");
      filter = filter.replaceAll("\\?", ".?");

      return filter;
   }

   private static String profCookie(String cook) {
      // The result is the text after "profConfig=" (11 characters), and it also holds any cookies
      // that follow it in the header. Callers split it on commas, semicolons and spaces.
      int k = cook.indexOf("profConfig=");
      return k < 0 ? "" : cook.substring(k + 11);
   }

   /**
    * Alternatives within one column are ORed, since the first match stops the inner loop, and
    * columns are ANDed, since the first failing column stops the outer loop. Columns without
    * patterns are skipped. matches() must cover the whole type or name. Example: f0 "A,B" and f1
    * "get*" accept type B with name getX.
    */
   private boolean testFilter(ProfEntry e, Pattern[][] patternMatrix) {
      boolean pass = true;
      Pattern[] patterns = null;
      Pattern p = null;
      for (int i = 0; i < patternMatrix.length; i++) {
         patterns = patternMatrix[i];
         if (patterns != null) {
            for (int j = 0; j < patterns.length; j++) {
               p = patterns[j];
               switch (i) {
               case 0:
                  pass = p.matcher(e.type).matches();
                  break;
               case 1:
                  pass = p.matcher(e.name).matches();
                  break;
               }
               if (pass)
                  break;
            }
         }
         if (!pass)
            break;
      }
      return pass;
   }

   public static String version =
         "$Revision: /main/DEV_12/SP_12.4.6/16 $";
}
