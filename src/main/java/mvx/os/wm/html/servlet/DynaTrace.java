/*
 * Serves the pages of a remote trace and debug view for one subsystem, identified by the addr,
 * port and p1 (tid) request parameters, and picks its action from the servlet path. The show page
 * draws three forms: a status stack with run and step buttons that carries a run counter, a
 * breakpoint list with checkboxes c0, c1, …, and watch variables grouped by pattern with
 * checkboxes w0, w1, …. The watch and break handlers map those checkbox indices back to names by
 * walking a fresh list from the subsystem, so the listing order must be the same as when the page
 * was drawn. Every handler builds an ADynaTrace, calls check, and acts only if isUp is true. Run
 * counters per tid live in the shared SeqHolder.table.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import mvx.os.wm.api.ADynaTrace;
import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.html.SeqHolder;
import mvx.util.KQLOG;

public class DynaTrace extends GenericSView
{
   /**
    * Obtains a run counter for a subsystem tid.
    * @param tid tid to obtain rc for
    * @return run counter
    */
   static int getRunCounter (int tid)
   {
      // Keys are the decimal text of the tid, and each value is a one-element int array, so the
      // count can be raised in place without putting it back into the table.
      int[] runCounter = (int[])SeqHolder.table.get (Integer.toString (tid));

      if (runCounter == null)
      {
         // The first call for a tid registers a zero counter, so it returns 1; a later call for
         // the same tid returns 2, and so on.
         runCounter = new int[1];
         SeqHolder.table.put (Integer.toString (tid), runCounter);
      }

      // Pre-increment: the caller gets the new value, and the stored value moves forward for every
      // later caller.
      return ++runCounter[0];
   }
   
   /**
    * Obtains the current run counter for a subsystem tid.
    * @param tid tid to obtain rc for
    * @return run counter
    */   
   static int getRun (int tid)
   {
      // Same lookup as getRunCounter, but it does not advance the counter: a tid that was never
      // counted reads 0, and after two getRunCounter(7) calls getRun(7) returns 2.
      int[] runCounter = (int[])SeqHolder.table.get (Integer.toString (tid));

      if (runCounter == null)
      {
         runCounter = new int[1];
         SeqHolder.table.put (Integer.toString (tid), runCounter);
      }

      return runCounter[0];
   }

   /**
    * Escapes HTML special characters so request text can be echoed safely.
    */
   private static String escapeHtml (String s)
   {
      // The string must not be null, because its length is read at once. Example: a<"b" becomes
      // a&lt;&quot;b&quot;.
      StringBuilder sb = new StringBuilder (s.length ());
      for (int i = 0; i < s.length (); i++)
      {
         char c = s.charAt (i);
         switch (c)
         {
            case '&': sb.append ("&amp;"); break;
            case '<': sb.append ("&lt;"); break;
            case '>': sb.append ("&gt;"); break;
            case '"': sb.append ("&quot;"); break;
            case '\'': sb.append ("&#39;"); break;
            default: sb.append (c);
         }
      }
      return sb.toString ();
   }

   @Override
   void doShow ()
   {
      String addr = req.getParameter ("addr");
      // Integer.parseInt throws NumberFormatException if port or p1 is missing or not numeric, so
      // no handler runs in that case.
      int port = Integer.parseInt (req.getParameter ("port"));
      int tid = Integer.parseInt (req.getParameter ("p1"));
      
      // Each path is checked separately with equals. A path that matches none of the five produces
      // no output.
      if (req.getServletPath().equals ("/trc/show"))
         doShow (addr,port,tid);
      
      if (req.getServletPath().equals ("/trc/start"))
         doSetTrace (addr,port,tid,true);
      
      if (req.getServletPath().equals ("/trc/stop"))
         doSetTrace (addr,port,tid,false);
         
      if (req.getServletPath().equals ("/trc/watch"))
         doWatch (addr,port,tid);         
         
      if (req.getServletPath().equals ("/trc/break"))
         doBreak (addr,port,tid);         
   }

   void doShow (String addr, int port, int tid)
   {
      try
      {
         // The tid is shown only when it is non-zero, for example host:8080:12, but host:8080 for
         // tid 0.
         head ("DynaTrace: "+getFullName(addr)+":"+port+
               (tid != 0 ? ":"+tid : ""));
               
         ADynaTrace aTrace = new ADynaTrace (addr, port, tid);
         // The connection state must be refreshed with check before isUp and the other queries are
         // read.
         aTrace.check ();
         if (aTrace.isUp())
         {
            if (!aTrace.isActive())
            {
      println ("Job no more active.");
               aTrace.release ();
               return;
            }
            
            boolean bTrace = aTrace.isActive();
            if (!bTrace)
            {
               println ("Trace is not started");
               aTrace.release ();
               return;
            }
              
            //
            // Draw status stack
            // 
            Enumeration en = aTrace.getStatusStack();
            // Every render calls getRunCounter, so each page view advances the tid's counter and
            // puts the new value into the hidden rc field.
            startForm ("/dbg.exec");
            println (inputHidden ("addr",addr));
            println (inputHidden ("port",""+port));
            println (inputHidden ("p1",""+tid));
            println (inputHidden ("rc",""+getRunCounter(tid)));
            startTableBorder ();
            printColHeadSpan ("Status stack",2);
            
            // The stack is read two elements at a time, type then status, so the enumeration must
            // hold complete pairs.
            while (en.hasMoreElements())
            {
               newRow ();
               String type = (String)en.nextElement ();
               String status = (String)en.nextElement ();
               printCol (type);
               printCol (status);
               endRow ();
            }
            
            printColHeadAttr (
               inputSubmit ("run","&nbsp;&nbsp;Run&nbsp;&nbsp;")+"&nbsp;"+
               inputSubmit ("step","Step")+ "&nbsp;"+
               inputSubmit ("stepin","Step in")+ "&nbsp;"+
               inputSubmit ("wait","Wait")+ "&nbsp;",
               "align=left colspan=2");
               
            endTable ();
            endForm ();
            println ("<br>");
            

            //
            // Draw breakpoints
            // 
            en = aTrace.getBreakpoints();
            startForm ("/dbg.break");
            println (inputHidden ("addr",addr));
            println (inputHidden ("port",""+port));
            println (inputHidden ("p1",""+tid));
            startTableBorder ();
            newRow ();
            printColHead ("Breakpoint");
            printColHead ("Status");
            
            // The index i names the checkboxes c0, c1, … in listing order. The breakpoint-removal
            // handler rebuilds the same indices from getBreakpoints.
            int i = 0;
            while (en.hasMoreElements())
            {
               newRow ();               
               AGenericVM.NameIntValue nv = (AGenericVM.NameIntValue)en.nextElement ();
               
               printCol (
                  inputCheck ("c"+i,false)+"&nbsp;"+escapeHtml (nv.name));
               
               // A value of 1 shows as Active. Any other value shows as Sleep.
               printCol (nv.value == 1 ? 
                  "<blink>Active</blink>" : "Sleep");
               
               endRow ();
               i++;
            }

            // allow adding and deleting breakpoints            
            newRow ();
            printColSpan (
               inputText ("break", "", 16, 16)+"&nbsp;"+
               inputSubmit ("add","Add")+"&nbsp;"+
               inputSubmit ("remove","Remove"),2);
            endRow ();               
               
            endTable ();
            endForm ();
            
            println ("<br>");
            

            //
            // Draw watchvars
            // 
            en = aTrace.getWatchVars();
            startForm ("/dbg.watch");
            println (inputHidden ("addr",addr));
            println (inputHidden ("port",""+port));
            println (inputHidden ("p1",""+tid));
            startTableBorder ();
            newRow ();
            printColHead ("Watch");
            printColHead ("Variable");
            printColHead ("Value");
            endRow ();
            
            // collect watch vars by pattern
            Hashtable patterns =  new Hashtable ();
            Vector orderedPatterns =  new Vector ();
            while (en.hasMoreElements())
            {
               ADynaTrace.Watch w = (ADynaTrace.Watch)en.nextElement ();
               Vector v = (Vector)patterns.get (w.pattern);
               if (v == null)
               {
                  v = new Vector ();
                  patterns.put (w.pattern,v);
               }

               if (w.name.length() == 0)
                  orderedPatterns.addElement (v);
               
               v.addElement (w);
            }
              
            //
            // now draw watch table
            //
            en = orderedPatterns.elements();
            // Here i counts only the rows that get a checkbox, one per drawn pattern group, so the
            // w indices number the groups, not every variable.
            for (i = 0; en.hasMoreElements();)
            {
               Vector v = (Vector)en.nextElement ();
               Enumeration enw = v.elements ();
                  
               // With more than one entry, the first element is skipped as the pattern entry.
               // Example: [X* with no name, X1=5, X2=7] draws X1 in the checkbox row under X*,
               // then X2 in a row with an empty first cell. A vector of size 1 keeps its only
               // entry, which is drawn as the pattern with blank name and value cells.
               if (v.size() > 1)
                  enw.nextElement (); // skip pattern
               
               // if there are plain watches display pseudo record with only pattern
               if (enw.hasMoreElements())
               {
                  ADynaTrace.Watch w = (ADynaTrace.Watch)enw.nextElement ();
                  newRow ();
                  printCol (inputCheck ("w"+i++,false)+"&nbsp;"+escapeHtml (w.pattern));               
                  printCol (w.name.length() > 0 ? escapeHtml (w.name) : "&nbsp;");
                  printCol (w.value.length() > 0 ? escapeHtml (w.value) : "&nbsp;");
                  endRow ();
               }
               
               // go thru all wildcard watches and draw them
               while (enw.hasMoreElements())
               {
                  ADynaTrace.Watch w = (ADynaTrace.Watch)enw.nextElement ();
                  newRow ();
                  printCol ("&nbsp;");                     
                  printCol (escapeHtml (w.name));
                  printCol (escapeHtml (w.value));
                  endRow ();                     
               }               
            }

            // finally allow adding of watch vars
            newRow ();
            // The input spans 3 columns here and 2 in the breakpoint table, matching each table's
            // header width.
            printColSpan (
               inputText ("watch", "", 16, 16)+"&nbsp;"+
               inputSubmit ("add","Add")+"&nbsp;"+
               inputSubmit ("remove","Remove"),3);
            endRow ();               
               
            endTable ();
            endForm ();

            aTrace.release ();
            
         }        
         else
         {
            println ("Can not connect to subsystem "+getFullName(addr)+":"+port);
         }
      }
      catch (IOException ex)
      {
         KQLOG.WX(ex);
      }
   }
   
   void doSetTrace (String addr, int port, int tid, boolean bStart)
   {
      // This stays false if an IOException is thrown, so after the error is logged the page
      // reports that the trace could not be started or stopped.
      boolean bResult = false;
      try
      {
         head ("DynaTrace: "+getFullName(addr)+":"+port+
               (tid != 0 ? ":"+tid : ""));
         ADynaTrace aTrace = new ADynaTrace (addr, port, tid);
         aTrace.check ();
         if (aTrace.isUp())
         {
            if (bStart)
               bResult = aTrace.startTrace ();
            else
               bResult = aTrace.stopTrace ();
               
            aTrace.release ();               
         }        
         else
         {
            println ("Can not connect to subsystem "+getFullName(addr)+":"+port);
            // Returning here skips the success or failure message, so an unreachable subsystem
            // shows only the connection error.
            return;
         }
      }
      catch (IOException ex)
      {
         KQLOG.WX(ex);
      }    
  
      if (bResult)
      {
         if (bStart)
            println ("Trace started successfully");
         else
            println ("Trace stopped successfully");
      }
      else
      {
         if (bStart)
            println ("Could not start trace");
         else
            println ("Could not stop trace");
      }
         
   }

   void doWatch (String addr, int port, int tid)
   {
      try
      {
         // Browsers send only the name of the submit button that was clicked, so a remove
         // parameter means Remove was pressed. Otherwise the request is treated as an add.
         if (req.getParameter ("remove") != null)
         {
      head ("Removing Watches: "+getFullName(addr)+":"+port+
            (tid != 0 ? ":"+tid : ""));
            
            ADynaTrace aTrace = new ADynaTrace (addr, port, tid);
            aTrace.check ();
            if (!aTrace.isUp())
            {
               println ("Can not connect to subsystem "+getFullName(addr)+":"+port);
               return;
            }                              
 
            // remove selected watches
            Vector removeList = new Vector ();
            Enumeration en = aTrace.getWatches();
            
            // Checkbox w+i is matched against the i-th entry of getWatches(). A newRow call runs
            // for every entry, even when nothing is selected.
            for (int i = 0; en.hasMoreElements(); i++)
            {
               newRow ();               
               String s = (String)en.nextElement ();
               
               if (req.getParameter ("w"+i) != null)
                  removeList.addElement (s);
            }
            
            // Removals are applied only after the walk has finished, so the indices are matched
            // against the list as it stood before anything was removed.
            en = removeList.elements();
            while (en.hasMoreElements())
            {
               String name = (String)en.nextElement();
               aTrace.removeWatch (name);
               println ("Removing <b>"+name+"</b><br>");
            }

            // see if a watch was provided in text field
            String name = req.getParameter ("watch");
            // A name typed into the text field is removed as well, on its own or alongside any
            // checked entries. An empty field is ignored.
            if (name != null && name.length () > 0)
            {
               aTrace.removeWatch (name);
               println ("Removing <b>"+escapeHtml (name)+"</b><br>");
            }
           
            aTrace.release ();
            return;
         }         
         
         // With no watch parameter, the add path returns without writing a header or any output.
         if (req.getParameter ("watch") == null)
            return;

         String name = req.getParameter ("watch");
         head ("Adding Watch: "+getFullName(addr)+":"+port+
               (tid != 0 ? ":"+tid : "")+" "+escapeHtml (name));
         
         ADynaTrace aTrace = new ADynaTrace (addr, port, tid);
         aTrace.check ();
         if (aTrace.isUp())
         {
            // An empty but present watch field still reaches addWatch. Only a null field is
            // filtered out above.
            boolean bOK = aTrace.addWatch (name);
            if (bOK)
               println ("Watch added.");
            else
               println ("Could not add watch!"); 
               
            aTrace.release ();
         }        
         else
         {
            println ("Can not connect to subsystem "+getFullName(addr)+":"+port);
         }
      }
      catch (IOException ex)
      {
         KQLOG.WX(ex);
      }
   }
   
   void doBreak (String addr, int port, int tid)
   {
      try
      {
         if (req.getParameter ("remove") != null)
         {
      head ("Removing Breakpoint: "+getFullName(addr)+":"+port+
            (tid != 0 ? ":"+tid : ""));
            
            ADynaTrace aTrace = new ADynaTrace (addr, port, tid);
            aTrace.check ();
            if (!aTrace.isUp())
            {
               println ("Can not connect to subsystem "+getFullName(addr)+":"+port);
               return;
            }                              

            // remove selected breakpoints
            Vector removeList = new Vector ();
            Enumeration en = aTrace.getBreakpoints();
            
            // Checkbox c+i is matched against the i-th entry of getBreakpoints(), the same listing
            // order the show page used to number its checkboxes.
            for (int i = 0; en.hasMoreElements(); i++)
            {
               newRow ();               
               AGenericVM.NameIntValue nv = (AGenericVM.NameIntValue)en.nextElement ();
               if (req.getParameter ("c"+i) != null)
                  removeList.addElement (nv.name);
            }

            en = removeList.elements();
            while (en.hasMoreElements())
            {
               String name = (String)en.nextElement();
               aTrace.removeBreakpoint (name);
               println ("Removing <b>"+name+"</b><br>");
            }
            
            // see if a breakpoint was provided in text field
            String name = req.getParameter ("break");
            // As with watches, a non-empty text field removes that breakpoint by name as well as
            // any checked rows. Here the name is passed on without replacing plus signs.
            if (name != null && name.length () > 0)
            {
               aTrace.removeBreakpoint (name);
               println ("Removing <b>"+escapeHtml (name)+"</b><br>");
            }
           
            aTrace.release ();
            return;
         }
         
         if (req.getParameter ("break") == null)
            return;

         // The header shows the name as received, before the plus-to-space replacement below.
         String name = req.getParameter ("break");
         head ("Setting Breakpoint: "+getFullName(addr)+":"+port+
               (tid != 0 ? ":"+tid : "")+" "+escapeHtml (name));
         
         ADynaTrace aTrace = new ADynaTrace (addr, port, tid);
         aTrace.check ();
         if (aTrace.isUp())
         {
            // Every plus sign becomes a space only on the set path, so foo+bar is set as foo bar.
            name = name.replace ('+',' ');
            boolean bOK = aTrace.setBreakpoint (name);
            if (bOK)
               println ("Breakpoint set.");
            else
               println ("Could not set breakpoint!"); 
               
            aTrace.release ();
         }        
         else
         {
            println ("Can not connect to subsystem "+getFullName(addr)+":"+port);
            // On an unreachable subsystem only the connection message is printed, and nothing is
            // logged.
            return;
         }
         
      }
      catch (IOException ex)
      {
         KQLOG.WX(ex);
      }
   }
   
   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

}
