/*
 * Serves the PTF pages and picks a view from the servlet path. /ptf/group lists groups or the PTFs
 * of one group, /ptf/prod lists products or the PTFs of one product and option, and /ptf/details
 * shows a single PTF. Each view opens its own ASupervisor, checks that it is up and prints an HTML
 * table from the records it returns; connection errors appear as one line of text. Links between
 * views carry their keys as parameters: a group or product row leads to its PTF list, a loaded PTF
 * leads to its details, and the prerequisite, corequisite, dependent and superseding IDs there
 * lead to further details.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.api.ASupervisor;

/**
 * class ShowPtfs is the PTF servlet.
 */
public class ShowPtfs extends GenericSView
{
   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

   @Override
   void doShow()
   {
      // Paths are compared exactly, so any other path, including one with a trailing slash, falls
      // through to the unknown-command message, where the path is escaped because it comes from
      // the request.
      if (req.getServletPath().equals("/ptf/group"))
      {
         // Without p1 the group index is shown; with p1, the PTFs of that group.
         if (req.getParameter("p1") == null)
            doShowPtfGroups();
         else
            doShowPtfsByGroup(req.getParameter("p1"));
      }
      else if (req.getServletPath().equals("/ptf/prod"))
      {
         if (req.getParameter("p1") == null)
            doShowProducts();
         else
            doShowPtfsByProd(req.getParameter("p1"), req.getParameter("p2"));
      }
      else if (req.getServletPath().equals("/ptf/details"))
         doShowPtfDetails(req.getParameter("p1"));
      else
         println("Unknown command " + escapeHtml(req.getServletPath()));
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

   /**
    * Every field starts as an empty string rather than null.
    */
   public static class PtfDetails
   {
      public String id = "";
      public String status = "";
      public String date = "";
      public String product = "";
      public String feature = "";
      public String option = "";
      public String release = "";
      public String target = "";
      public String apars = "";
      public String dependents = "";
      public String prereqs = "";
      public String coreqs = "";
   }

   void doShowPtfDetails(String ptfId)
   {
      try
      {
         head("PTF Details: " + escapeHtml(ptfId));
         ASupervisor as;
         as = new ASupervisor();
         as.check();
         if (!as.isUp())
         {
            println("Error while connecting to supervisor ");
            return;
         }
         AGenericVM.PtfDetails p = as.getPtfDetails(ptfId);
         // Each row holds a heading cell and a value cell. endRowNewRow closes one row and opens
         // the next, and the last pair closes with endRow.
         startTableBorder();
         
         newRow();
         printColHead("ID");
         printCol(p.id);
         endRowNewRow();
         
         printColHead("Status");
         printCol(p.status);
         endRowNewRow();
         
         printColHead("Date");
         printCol(p.date);
         endRowNewRow();
         
         printColHead("Product");
         printCol(p.product);
         endRowNewRow();
         
         printColHead("Feature");
         printCol(p.feature);
         endRowNewRow();
         
         printColHead("Option");
         printCol(p.option);
         endRowNewRow();
         
         printColHead("Release");
         printCol(p.release);
         endRowNewRow();
         
         printColHead("Target Release");
         printCol(p.target);
         endRowNewRow();
         
         printColHead("Superseded by");
         // An empty superseded value prints an empty cell, which keeps the two-column layout.
         if (p.superseded.length() > 0)
            printCol(cmdLink("ptf/details", p.superseded, p.superseded));
         else
            printCol("");
         endRowNewRow();
         
         printColHead("APARs");
         // The APAR, prerequisite, corequisite and dependent values are newline-separated lists,
         // and the helpers below render each list into a single cell.
         printApars(p.apars);
         endRowNewRow();
         
         printColHead("Pre-requisites");
         printPtfList(p.prereqs);
         endRowNewRow();
         
         printColHead("Co-requisites");
         printPtfList(p.coreqs);
         endRowNewRow();
         
         printColHead("Dependents");
         printPtfList(p.dependents);
         endRow();
         endTable();
      }
      catch (IOException ex)
      {
         println("Error while connecting to supervisor " + ex);
      }
   }

   void doShowPtfGroups()
   {
      try
      {
         head("Group PTFs");
         ASupervisor as;
         as = new ASupervisor();
         as.check();
         if (!as.isUp())
         {
            println("Error while connecting to supervisor ");
            return;
         }
         startTableWide();
         newRow();
         printColHead("Name");
         printColHead("Description");
         printColHead("Level");
         printColHead("Status");
         endRow();
         // Each element is cast to AGenericVM.PtfGroup, and its name links back to /ptf/group with
         // the name as p1.
         for (Enumeration en = as.listPfgGroups(); en.hasMoreElements();)
         {
            newRow();
            AGenericVM.PtfGroup pg = (AGenericVM.PtfGroup)en.nextElement();
            printCol(cmdLink("ptf/group", pg.name, pg.name));
            printCol(pg.desc);
            printCol(pg.level);
            printCol(pg.status);
            endRow();
         }
         endTable();
      }
      catch (IOException ex)
      {
         println("Error while connecting to supervisor " + ex);
      }
   }

   /**
    * Splits on newlines, and StringTokenizer skips empty lines. A line whose first space comes
    * after position 0 is split into an ID and the rest: the ID becomes a web search link with a
    * textImg label, and the rest follows as plain text with its leading space, so "AB12345 fix
    * crash" gives a link for AB12345 followed by " fix crash". A line with no space, or one
    * starting with a space, is emitted unchanged.
    */
   void printApars(String list)
   {
      StringTokenizer st = new StringTokenizer(list, "\n");
      boolean b = false;
      String res = "";
      while (st.hasMoreTokens())
      {
         // b records that a line has already been written, so "<br>" goes between lines and never
         // before the first.
         if (b)
            res += "<br>";
         else
            b = true;
         String tok = st.nextToken();
         int i = tok.indexOf(" ");
         if (i > 0)
         {
            String ap = tok.substring(0, i);
            String msg = tok.substring(i, tok.length());
            String edex = "<a href=\"http://www.google.com/search?q=" + ap + "+site:ibm.com\">" + textImg(ap) + "</a>";
            res += edex + msg;

         }
         else
            res += tok;
      }
      printCol(res);
   }

   /**
    * Each newline-separated ID becomes a details link and the links are joined with "<br>"; an
    * empty list gives an empty cell.
    */
   void printPtfList(String list)
   {
      StringTokenizer st = new StringTokenizer(list, "\n");
      boolean b = false;
      String res = "";
      while (st.hasMoreTokens())
      {
         if (b)
            res += "<br>";
         else
            b = true;
         String tok = st.nextToken();
         res += cmdLink("ptf/details", tok, tok);
      }
      printCol(res);
   }

   void doShowPtfsByGroup(String group)
   {
      try
      {
         head("PTFs for Group: " + escapeHtml(group));
         ASupervisor as;
         as = new ASupervisor();
         as.check();
         if (!as.isUp())
         {
            println("Error while connecting to supervisor ");
            return;
         }
         startTableWide();
         newRow();
         printColHead("ID");
         printColHead("Status");
         printColHead("Date");
         printColHead("Product");
         printColHead("Feature");
         printColHead("Option");
         printColHead("Release");
         printColHead("Target");
         endRow();
         for (Enumeration en = as.listPtfsByGroup(group); en.hasMoreElements();)
         {
            newRow();
            AGenericVM.Ptf p = (AGenericVM.Ptf)en.nextElement();
            // Only PTFs whose status is not "Not loaded" get a details link; the rest show their
            // ID as plain text.
            if (!p.status.equals("Not loaded"))
               printCol(cmdLink("ptf/details", p.id, p.id));
            else
               printCol(p.id);

            printCol(p.status);
            // NOWRAP keeps the date on one line in the wide table.
            printColAttr(p.date, "NOWRAP");
            printCol(p.product);
            printCol(p.feature);
            printCol(p.option);
            printCol(p.release);
            printCol(p.target);
            endRow();
         }
         endTable();
      }
      catch (IOException ex)
      {
         println("Error while connecting to supervisor " + ex);
      }
   }

   void doShowProducts()
   {
      try
      {
         head("Product list");
         ASupervisor as;
         as = new ASupervisor();
         as.check();
         if (!as.isUp())
         {
            println("Error while connecting to supervisor ");
            return;
         }
         startTableWide();
         newRow();
         printColHead("ID");
         printColHead("Description");
         printColHead("Feature");
         printColHead("Option");
         printColHead("Level");
         endRow();
         for (Enumeration en = as.listProducts(); en.hasMoreElements();)
         {
            newRow();
            AGenericVM.ProductDesc p = (AGenericVM.ProductDesc)en.nextElement();
            // The product link passes the option as a second parameter, which doShowPtfsByProd
            // receives as p2.
            printCol(cmdLink("ptf/prod", p.id, p.id, p.option));
            printCol(p.desc);
            printCol(p.feature);
            printCol(p.option);
            printCol(p.level);
            endRow();
         }
         endTable();
      }
      catch (IOException ex)
      {
         println("Error while connecting to supervisor " + ex);
      }
   }

   void doShowPtfsByProd(String prod, String option)
   {
      try
      {
         head("Product PTFs, Product: " + escapeHtml(prod) + " Option: " + escapeHtml(option));
         ASupervisor as;
         as = new ASupervisor();
         as.check();
         if (!as.isUp())
         {
            println("Error while connecting to supervisor ");
            return;
         }
         startTableWide();
         newRow();
         printColHead("ID");
         printColHead("Status");
         printColHead("Date");
         printColHead("Product");
         printColHead("Feature");
         printColHead("Option");
         printColHead("Release");
         printColHead("Target");
         endRow();
         // The listing is keyed by both product and option, so the same product with another
         // option gives a different list.
         for (Enumeration en = as.listPtfsByProd(prod, option); en.hasMoreElements();)
         {
            newRow();
            AGenericVM.Ptf p = (AGenericVM.Ptf)en.nextElement();
            if (!p.status.equals("Not loaded"))
               printCol(cmdLink("ptf/details", p.id, p.id));
            else
               printCol(p.id);

            printCol(p.status);
            printColAttr(p.date, "NOWRAP");
            printCol(p.product);
            printCol(p.feature);
            printCol(p.option);
            printCol(p.release);
            printCol(p.target);
            endRow();
         }
         endTable();
      }
      catch (IOException ex)
      {
         println("Error while connecting to supervisor " + ex);
      }
   }
}
