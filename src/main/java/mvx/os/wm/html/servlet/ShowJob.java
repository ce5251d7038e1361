/*
 * Renders the page for one job of a subsystem, identified by the addr and port parameters and the
 * job id in p1. doShow connects through ASubs and fetches the job. It notes whether profiling or
 * the trace debugger is running for that job, then prints the job's property table and its program
 * call stack. The menu methods link the same job id to the profiler and trace pages, and to RamDB
 * for request levels up to 5, using "0" when p1 is absent.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.Enumeration;

import mvx.os.wm.api.ADebugger;
import mvx.os.wm.api.AJob;
import mvx.os.wm.api.ASubs;
import mvx.util.KQLOG;

/**
 * Class ShowJob is the job properties servlet.
 *
 */
public class ShowJob extends GenericSView
{
   @Override
   public String getServletMenuTitle(String addr, int port)
   {
     // The link label escapes p1, while the raw value is passed as the link parameter.
     if (req.getParameter("p1") != null)
       return cmdLink("job", "Job id="+escapeHtml(req.getParameter("p1")), addr, port, req.getParameter("p1"));
     else
       return "Job";
   }

  @Override
  protected String[] getServletMenu(String addr, int port)
  {
     String p1 = "0";
     if (req.getParameter("p1") != null)
        p1 = req.getParameter("p1");
     // Only a requestLevel of 5 or lower gets the extra RamDB entry.
     if (requestLevel <= 5)
        return new String[]
        {
           cmdLink("prof/show", "Profiler", addr, port, p1),
           cmdLink("dbg.show", "Trace", addr, port, p1),
           cmdLink("ramdb", "RamDB", addr, port, p1)
        };
     else
        return new String[]
        {
           cmdLink("prof/show", "Profiler", addr, port, p1),
           cmdLink("dbg.show", "Trace", addr, port, p1)
        };
  }

  @Override
  void doShow()
  {
     String addr = req.getParameter("addr");
     // Both parameters must be numeric; Integer.parseInt otherwise throws NumberFormatException,
     // which is not an IOException and is not handled in this method.
     int port = Integer.parseInt(req.getParameter("port"));
     int tid = Integer.parseInt(req.getParameter("p1"));

     // connect to the subsystem and look up the job
     try
     {
       ASubs aSubs = new ASubs(addr,port);
       aSubs.check();
       if (!aSubs.isUp())
          {
          println("Can not connect to subsystem " + getFullName(addr) + ":" + port);
          return;
          }
       // count numbers the stack rows from 1, in the order getStack returns them.
       int count = 1;
       AJob aJob = aSubs.getJob(tid);
       // A null job means the subsystem no longer knows this id; the subsystem connection is
       // released before returning.
       if (aJob == null)
       {
         println("Job no more active.");
         aSubs.release();
         return;
       }
       // extraStuff gathers the status notes and stays null when neither profiling nor the
       // debugger applies, so the notes paragraph is then not printed.
       String extraStuff = null;
       if (aSubs.isProfiling(aJob.getId()))
           extraStuff = "Job "+cmdLink("prof/show", "Profiler", aSubs, String.valueOf(aJob.getId())) + " is running. ";

       // check if debugger is running
       ADebugger aDb = new ADebugger(addr,port,tid);
       // The debugger probe has its own try, so an IOException there is dropped and the page still
       // renders; finally releases the debugger in every case.
       try
       {
          aDb.check();
          // All three conditions must hold before the trace note is added.
          if (aDb.isUp() && aDb.isActive() && aDb.getDebug())
             {
             if (extraStuff == null) extraStuff = "";
             extraStuff += "Job "+cmdLink("dbg.show", "TraceDebugger", aSubs, String.valueOf(aJob.getId())) + " is running.";
             }
        }
       catch(IOException ioe)
       {
          // ignore it
       }
       finally
       {
          aDb.release();
       }

       if (extraStuff != null)
       {
         printbr(extraStuff);
         printbr("");
       }
       println("<b>Properties<b>");
       startTableBorder();
       newRow();
       printColHead("Name");
       printColHead("Value");
       endRow();
       Enumeration en = aJob.getProperties();
       while (en.hasMoreElements())
       {
         // The properties come from a raw Enumeration, so each element is cast to AJob.Property.
         AJob.Property prop = (AJob.Property)en.nextElement();
         newRow();
         printCol(prop.name);
         printCol(prop.value);
         endRow();
       }
       endTable();

       // print stack
       println("<br><b>Program Call stack<b>");
       startTableBorder();
       newRow();
       printColHead("No.");
       printColHead("Program Name");
       endRow();
       en = aJob.getStack();
       while (en.hasMoreElements())
       {
         AJob.Stack stack = (AJob.Stack)en.nextElement();
         newRow();
         printCol(Integer.toString(count));
         // Each stack entry links to the vars page and passes the job id and the entry's sid as
         // two parameters.
         printCol(cmdLink("vars",stack.name,aSubs,""+tid,""+stack.sid));
         endRow();
         count++;
       }
       endTable();
       aSubs.release();
     }
     catch(IOException ex)
     {
       // An IOException from the subsystem is only logged, so the page output stops wherever the
       // failure happened.
       KQLOG.WX(ex);
     }
  }

  /**
   * Replaces the five HTML special characters with entities; a null input returns null.
   */
  private static String escapeHtml(String s)
  {
     if (s == null)
        return null;
     StringBuilder sb = new StringBuilder(s.length());
     for (int i = 0; i < s.length(); i++)
     {
        char c = s.charAt(i);
        switch (c)
        {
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

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";
}
