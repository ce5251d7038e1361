/*
 * Renders and drives a web page for tracing one job (tid) on a remote subsystem reached by address
 * and port. dbg.show lists the status stack, the breakpoints and the watches as three forms, and
 * dbg.start, dbg.stop, dbg.break, dbg.watch and dbg.exec act on the debugger and report the
 * result. Debugger work goes through a fresh ADebugger per request, checked with check() and
 * isUp() before use. A per-tid counter kept in the shared SeqHolder.table is stamped into the exec
 * form and compared on submit, so a resubmitted older page only redisplays instead of stepping the
 * job again. Checkbox names carry list positions, so the form handlers rebuild the same list to
 * find what was ticked.
 */
package mvx.os.wm.html.servlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import mvx.os.wm.api.ADebugger;
import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.html.SeqHolder;
import mvx.util.KQLOG;

public class Debugger extends GenericSView
{

    // ctor
    public Debugger() {}


    /**
     * Description of this servlet.
     */

    public String getServletMenuTitle(String addr, int cp)
    {
        // Without a p1 job id there is no job to trace, so no menu title is offered (null);
        // otherwise the title links to dbg.show for that job.
        if (req.getParameter("p1") == null) return null;
        return cmdLink("dbg.show", "Trace Debugger", addr, cp,
            req.getParameter("p1"));
    }

    protected String[] getServletMenu(String addr, int cp)
    {
        // Same p1 guard as the title; each of the three links passes p1 on, so the job, start and
        // stop pages act on the same job.
        if (req.getParameter("p1") == null) return null;
        return new String[] {
              cmdLink("job", "Job", addr, cp,
                req.getParameter("p1")),
              cmdLink("dbg.start", "Start", addr, cp,
                req.getParameter("p1")),
              cmdLink("dbg.stop", "Stop", addr, cp,
                req.getParameter("p1"))
          };
    }

    /**
     * Increments and returns the page-generation number for tid. It is kept as a one-element int
     * array in SeqHolder.table under the decimal tid string, so it can be changed in place; a tid
     * seen for the first time gets 0 stored and returns 1. doShow calls it each time it renders
     * the exec form.
     */
    static int getRunCounter(int tid) {
        int[] runCounter =
            (int[])SeqHolder.table.get(Integer.toString(tid));
        if (runCounter == null) {
            runCounter = new int[1];
            SeqHolder.table.put(Integer.toString(tid), runCounter);
        }
        return ++runCounter[0];
    }

    /**
     * Reads the counter without advancing it, creating the 0 entry just as getRunCounter does;
     * doExec compares this value with the rc posted by the form.
     */
    static int getRun(int tid) {
        int[] runCounter =
            (int[])SeqHolder.table.get(Integer.toString(tid));
        if (runCounter == null) {
            runCounter = new int[1];
            SeqHolder.table.put(Integer.toString(tid), runCounter);
        }
        return runCounter[0];
    }

    // Escapes text for inclusion in HTML output.
    private static String escapeHtml(String s) {
        // Null passes through; otherwise each of the five HTML-special characters becomes its
        // entity and every other character is copied, e.g. a<b&c becomes a&lt;b&amp;c.
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    void doShow() {
        String addr = req.getParameter("addr");
        // port and p1 must be decimal integers; a missing or non-numeric value makes parseInt
        // throw NumberFormatException before any handler runs.
        int port = Integer.parseInt(req.getParameter("port"));
        int tid = Integer.parseInt(req.getParameter("p1"));

        // The servlet path picks the handler; the paths are distinct, so at most one branch runs,
        // and an unknown path produces no output.
        if (req.getServletPath().equals("/dbg.show")) doShow(addr, port, tid);
        if (req.getServletPath().equals("/dbg.start")) doSetDebug(addr, port, tid, true);
        if (req.getServletPath().equals("/dbg.stop")) doSetDebug(addr, port, tid, false);
        if (req.getServletPath().equals("/dbg.watch")) doWatch(addr, port, tid);
        if (req.getServletPath().equals("/dbg.break")) doBreak(addr, port, tid);
        if (req.getServletPath().equals("/dbg.exec")) doExec(addr, port, tid);
    }


    void doShow(String addr, int port, int tid) {
        try {
            // The job id is appended to the title only when it is nonzero.
            head("Trace: " + getFullName(addr) + ":" + port + (tid != 0 ? ":" + tid : ""));
            ADebugger aDb = new ADebugger(addr, port, tid);
            aDb.check();
            if (!aDb.isUp()) {
                println("Can not connect to subsystem " + getFullName(addr) + ":" + port);
                return;
            }
            if (!aDb.isActive()) {
                println("Job no more active.");
                aDb.release();
                return;
            }
            // The stack and lists are shown only while tracing is on; otherwise the page stops
            // after a one-line reason.
            boolean bDebug = aDb.getDebug();
            if (!bDebug) {
                println("Trace is not started");
                aDb.release();
                return;
            }
            // The status stack enumeration yields type and status strings alternately, so the loop
            // below takes two elements per row and expects an even count.
            Enumeration en = aDb.getStatusStack();
            startForm("/dbg.exec");
            println(inputHidden("addr", addr));
            println(inputHidden("port", "" + port));
            println(inputHidden("p1", "" + tid));
            // Each rendering advances the run counter and stamps the new value as rc. For example,
            // counter 4 becomes 5 and the form posts rc=5, so only the latest page for this job
            // matches in doExec.
            println(inputHidden("rc", "" + getRunCounter(tid)));
            startTableBorder();
            printColHeadSpan("Status stack", 2);
            while (en.hasMoreElements()) {
                newRow();
                String type = (String)en.nextElement();
                String status = (String)en.nextElement();
                printCol(type);
                printCol(status);
                endRow();
            }
            printColNBSpan(
                inputSubmit("run", "&nbsp;&nbsp;Run&nbsp;&nbsp;") + "&nbsp;" +
                inputSubmit("step", "Step") + "&nbsp;" +
                inputSubmit("stepin", "Step in") + "&nbsp;" +
                inputSubmit("wait", "Wait") + "&nbsp;"
                , 2);
            endTable();
            endForm();

            println("<br>");
            en = aDb.getBreakpoints();
            startForm("/dbg.break");
            println(inputHidden("addr", addr));
            println(inputHidden("port", "" + port));
            println(inputHidden("p1", "" + tid));
            startTableBorder();
            newRow();
            printColHead("Breakpoint");
            printColHead("Status");
            // Checkboxes are named c0, c1, ... by position in getBreakpoints(). doBreak walks that
            // list again on submit to turn ticked indexes back into names, so the order must be
            // the same at both times.
            int i = 0;
            while (en.hasMoreElements()) {
                newRow();
                AGenericVM.NameIntValue nv = (AGenericVM.NameIntValue)en.nextElement();
                printCol(inputCheck("c" + i, false) + "&nbsp;" + escapeHtml(nv.name));
                // A status value of 1 shows as Active, and any other value as Sleep.
                printCol((nv.value == 1 ? "<blink>Active</blink>" : "Sleep"));
                endRow(); i++;
            }
            newRow();
            printColNBSpan(inputText("break", "", 16, 16) + "&nbsp;" +
                inputSubmit("add", "Add") + "&nbsp;" + inputSubmit("remove", "Remove"), 2);
            endRow();
            endTable();
            endForm();

            println("<br>");
            en = aDb.getWatchVars();
            startForm("/dbg.watch");
            println(inputHidden("addr", addr));
            println(inputHidden("port", "" + port));
            println(inputHidden("p1", "" + tid));
            startTableBorder();
            newRow();
            printColHead("Watch");
            printColHead("Variable");
            printColHead("Value");
            endRow();
            // Watches are grouped by pattern in arrival order. A pattern's group is queued for
            // display once for each watch with an empty name, so a pattern without such an entry
            // is never shown.
            Hashtable patterns = new Hashtable();
            Vector orderedPatterns = new Vector();
            while (en.hasMoreElements()) {
                ADebugger.Watch w = (ADebugger.Watch)en.nextElement();
                Vector v = (Vector)patterns.get(w.pattern);
                if (v == null) {
                    v = new Vector();
                    patterns.put(w.pattern, v);
                }
                if (w.name.length() == 0) orderedPatterns.addElement(v);
                v.addElement(w);
            }
            en = orderedPatterns.elements();
            i = 0;
            while (en.hasMoreElements()) {
                Vector v = (Vector)en.nextElement();
                Enumeration enw = v.elements();
                // With more than one watch in a group, the first one added for the pattern is
                // skipped; the next gets the checkbox and pattern, and the rest follow with a
                // blank first column. For example, x* with (empty), (x1,5), (x2,7) gives rows [w0
                // x*, x1, 5] and [blank, x2, 7], while a lone y gives [w1 y, blank, value or
                // blank].
                if (v.size() > 1) enw.nextElement();
                if (enw.hasMoreElements()) {
                    ADebugger.Watch w = (ADebugger.Watch)enw.nextElement();
                    newRow();
                    // The w index advances only on pattern rows, so w<i> counts displayed
                    // patterns, which doWatch matches against positions in getWatches().
                    printCol(inputCheck("w" + i++, false) + "&nbsp;" + escapeHtml(w.pattern));
                    printCol(w.name.length() > 0 ? escapeHtml(w.name) : "&nbsp;");
                    printCol(w.value.length() > 0 ? escapeHtml(w.value) : "&nbsp;");
                    endRow();
                }
                while (enw.hasMoreElements()) {
                    ADebugger.Watch w = (ADebugger.Watch)enw.nextElement();
                    newRow();
                    printCol("&nbsp;");
                    printCol(escapeHtml(w.name));
                    printCol(escapeHtml(w.value));
                    endRow();
                }
            }
            newRow();
            printColNBSpan(inputText("watch", "", 16, 16) + "&nbsp;" +
                inputSubmit("add", "Add") + "&nbsp;" + inputSubmit("remove", "Remove"), 3);
            endRow();
            endTable();
            endForm();

            aDb.release();
        } catch(java.io.IOException ex) {
            // I/O failures are only logged; whatever was already written stays as the page.
            KQLOG.WX(ex);
        }
    }

    void doSetDebug(String addr, int port, int tid, boolean bStart) {
        // bResult stays false if an IOException is thrown, so a failed call prints the could-not
        // message. When the subsystem is down, the method returns before any result line.
        boolean bResult = false;
        try {
            head("Trace: " + getFullName(addr) + ":" + port + (tid != 0 ? ":" + tid : ""));
            ADebugger aDb = new ADebugger(addr, port, tid);
            aDb.check();
            if (!aDb.isUp()) {
                println("Can not connect to subsystem " + getFullName(addr) + ":" + port);
                return;
            }
            if (bStart)
                bResult = aDb.startDebug();
            else
                bResult = aDb.stopDebug();
            aDb.release();
        } catch(java.io.IOException ex) {
            KQLOG.WX(ex);
        }

        if (bResult) {
            if (bStart)
                println("Trace started successfully");
            else
                println("Trace stopped successfully");
        } else {
            if (bStart)
                println("Could not start trace");
            else
                println("Could not stop trace");
        }
    }

    void doWatch(String addr, int port, int tid) {
        try {
            // A Remove press is handled first even if the watch field is filled; the field's text
            // is then removed as well.
            if (req.getParameter("remove") != null) {
                head("Removing Watches: " + getFullName(addr) + ":" + port + (tid != 0 ? ":" + tid : ""));
                ADebugger aDb = new ADebugger(addr, port, tid);
                aDb.check();
                if (!aDb.isUp()) {
                    println("Can not connect to subsystem " + getFullName(addr) + ":" + port);
                    return;
                }
                Vector removeList = new Vector();
                // Positions in getWatches() are paired with the w<i> checkboxes from doShow.
                // Ticked names are gathered in one full pass before any removeWatch call is made.
                Enumeration en = aDb.getWatches();
                int i = 0;
                while (en.hasMoreElements()) {
                    newRow();
                    String s = (String)en.nextElement();
                    if (req.getParameter("w" + i) != null)
                        removeList.addElement(s);
                    i++;
                }
                en = removeList.elements();
                while(en.hasMoreElements()) {
                    String name = (String)en.nextElement();
                    aDb.removeWatch(name);
                    println("Removing <b>" + escapeHtml(name) + "</b><br>");
                }
                String name = req.getParameter("watch");
                if (name != null && name.length() > 0) {
                    aDb.removeWatch(name);
                    println("Removing <b>" + escapeHtml(name) + "</b><br>");
                }
                aDb.release();
                return;
            }
            // Without a remove button and without a watch field there is nothing to do, and no
            // page is written.
            if (req.getParameter("watch") == null) return;
            {
                String name = req.getParameter("watch");
                head("Adding Watch: " + getFullName(addr) + ":" + port + (tid != 0 ? ":" + tid : "") + " " + escapeHtml(name));
                    
                ADebugger aDb = new ADebugger(addr, port, tid);
                aDb.check();
                if (!aDb.isUp()) {
                    println("Can not connect to subsystem " + getFullName(addr) + ":" + port);
                    return;
                }
                // addWatch reports success as a boolean, which is shown as a one-line message.
                boolean bOK = aDb.addWatch(name);
                if (bOK)
                    println("Watch added.");
                else
                    println("Could not add watch!");
                aDb.release();
            }
        } catch(java.io.IOException ex) {
            KQLOG.WX(ex);
        }
    }

    void doBreak(String addr, int port, int tid) {
        try {
            // Mirrors watch removal: ticked c<i> boxes are mapped to names by walking
            // getBreakpoints() in the same order as doShow, then the break field's text is removed
            // too if it is not empty.
            if (req.getParameter("remove") != null) {
                head("Removing Breakpoint: " + getFullName(addr) + ":" + port + (tid != 0 ? ":" + tid : ""));
                ADebugger aDb = new ADebugger(addr, port, tid);
                aDb.check();
                if (!aDb.isUp()) {
                    println("Can not connect to subsystem " + getFullName(addr) + ":" + port);
                    return;
                }
                Vector removeList = new Vector();
                Enumeration en = aDb.getBreakpoints();
                int i = 0;
                while (en.hasMoreElements()) {
                    newRow();
                    AGenericVM.NameIntValue nv = (AGenericVM.NameIntValue)en.nextElement();
                    if (req.getParameter("c" + i) != null)
                        removeList.addElement(nv.name);
                    i++;
                }
                en = removeList.elements();
                while(en.hasMoreElements()) {
                    String name = (String)en.nextElement();
                    aDb.removeBreakpoint(name);
                    println("Removing <b>" + escapeHtml(name) + "</b><br>");
                }
                String name = req.getParameter("break");
                if (name != null && name.length() > 0) {
                    aDb.removeBreakpoint(name);
                    println("Removing <b>" + escapeHtml(name) + "</b><br>");
                }
                aDb.release();
                return;
            }
            // Without a remove button and without a break field nothing is done and no page is
            // written.
            if (req.getParameter("break") == null) return;
            {
                String name = req.getParameter("break");
                head("Setting Breakpoint: " + getFullName(addr) + ":" + port + (tid != 0 ? ":" + tid : "") + " " + escapeHtml(name));
                    
                ADebugger aDb = new ADebugger(addr, port, tid);
                aDb.check();
                if (!aDb.isUp()) {
                    println("Can not connect to subsystem " + getFullName(addr) + ":" + port);
                    return;
                }
                // Plus signs are turned into spaces before the breakpoint is set, e.g. PGM+120
                // becomes PGM 120.
                name = name.replace('+', ' ');
                boolean bOK = aDb.setBreakpoint(name);
                if (bOK)
                    println("Breakpoint set.");
                else
                    println("Could not set breakpoint!");
                aDb.release();
            }
        } catch(java.io.IOException ex) {
            KQLOG.WX(ex);
        }
    }

    void doExec(String addr, int port, int tid) {
        try {
            // stale run counter: the form was already processed, just redisplay
            if (Integer.parseInt(req.getParameter("rc")) != getRun(tid)) {
                doShow(addr, port, tid);
                return;
            }
            ADebugger aDb = new ADebugger(addr, port, tid);
            aDb.check();
            if (!aDb.isUp()) {
                head("Exec: " + getFullName(addr) + ":" + port + (tid != 0 ? ":" + tid : ""));
                println("Can not connect to subsystem " + getFullName(addr) + ":" + port);
                return;
            }
            // Nothing is executed for a job that has ended; only the reason is shown.
            if (!aDb.isActive()) {
                head("Exec: " + getFullName(addr) + ":" + port + (tid != 0 ? ":" + tid : ""));
                println("Job no more active.");
                aDb.release();
                return;
            }
            // Only one action is applied, tested in the order run, wait, step, step in. If no
            // known button was posted, nothing is executed but the page is still redrawn.
            if (req.getParameter("run") != null) {
                aDb.execRun();
            }
            else if (req.getParameter("wait") != null) {
                aDb.execWait();
            }
            else if (req.getParameter("step") != null) {
                aDb.execStep();
            }
            else if (req.getParameter("stepin") != null) {
                aDb.execStepIn();
            }
            aDb.release();
            // The redisplay shows the new stack and issues a fresh rc for the next submit.
            doShow(addr, port, tid);
        } catch(java.io.IOException ex) {
            KQLOG.WX(ex);
        }
    }


    public static String version =
    "$Revision: /main/DEV_12/SP_12.4.6/7 $";
}
