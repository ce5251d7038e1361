/*
 * Renders the page for numbered messages. With a p1 parameter it shows one entry of
 * FNDMessage.idStrings plus a description read from a classpath text file; without p1 it lists
 * every entry. Descriptions pass through createFNDLinks, which turns each bracketed ID such as
 * [FND0012] into a command link to this same page, so messages can refer to one another. The list
 * view and the detail view share the four-digit ID form built by i2s4, so index 7 maps to FND0007
 * and to the resource FND0007.txt.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mvx.runtime.FNDMessage;

/**
 * Class ShowFNDMessage is the servlet that displays the FND messages
 */

public class ShowFNDMessage extends GenericSView
{
   @Override
   void doShow()
   {
      if (req.getParameter("p1") != null)
         doShowParam(req.getParameter("p1"));
      else
         doShowList();
   }

   private void doShowParam(String fndID)
   {
      head("Message ID: " + escapeHtml(fndID));
      // The exact pattern of FND plus four digits means the parse below cannot throw, and the ID
      // can go into a resource path with no other characters.
      if (!fndID.matches("FND[0-9][0-9][0-9][0-9]"))
      {
         println("The error message id " + escapeHtml(fndID) + " is not valid");
         return;
      }
      // The parse uses radix 10 and accepts leading zeros, so FND0042 gives 42.
      int id = Integer.parseInt(fndID.substring(3), 10);
      // Index 0 is rejected, matching the list view that starts at 1, and any index past the end
      // of the array is rejected instead of throwing.
      if (id < 1 || id >= FNDMessage.idStrings.length)
      {
         println("The error message id " + fndID + " is not valid");
         return;
      }

      //
      // print out the message text
      //
      startTable();
      newRow();
      printColHead("Message");
      endRow();
      newRow();
      printCol(FNDMessage.idStrings[id]);
      endRow();
      endTable();

      printbr("");

      //
      // print description
      //
      startTable();
      newRow();
      printColHead("Description");
      endRow();
      newRow();
      // A null result covers both a missing resource and a read failure.
      String message = getDocument(fndID);
      if (message == null)
         printCol("<pre>No further description for " + fndID + " is available.</pre>");
      else
      {
         message = createFNDLinks(this, message);
         printCol("<pre>" + message + "</pre>");
      }
      endRow();
      endTable();
   }

   /**
    * The pattern includes the square brackets, so a bare FND0001 in the text is not linked.
    */
   private static Pattern fndMessagePattern = Pattern.compile("\\[FND[0-9][0-9][0-9][0-9]\\]");
   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

   public static String createFNDLinks(GenericSView sView, String line)
   {
      Matcher m;
      // Only the creation of the matcher is inside the lock; the Matcher itself stays local to
      // this call.
      synchronized (fndMessagePattern) 
      {
         m = fndMessagePattern.matcher(line);
      }
      int idx = 0;
      String _line = null;

      // find(idx) resets the matcher and searches from the end of the previous match, so each
      // stretch between matches is copied once; for "see [FND0002] now" the result is "see " plus
      // the link plus " now".
      while (m.find(idx))
      {
         if (_line == null)
            _line = line.substring(0, m.start());
         else
            _line += line.substring(idx, m.start());
         idx = m.end();
         // Stripping the brackets turns "[FND0002]" into "FND0002", which becomes the link
         // parameter while the bracketed text stays as the label.
         String fndID = line.substring(m.start() + 1, m.end() - 1);
         if (docExists(fndID))
            _line += sView.cmdLink("fndmessage", line.substring(m.start(), m.end()), fndID);
         else
            _line += line.substring(m.start(), m.end());
      }
      // _line stays null when nothing matched, and the input is then returned unchanged.
      if (_line != null)
      {
         _line += line.substring(idx);
         line = _line;
      }
      return line;
   }

   private static boolean docExists(String fndID)
   {
      return true;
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

   private static String getDocument(String fndID)
   {
      try
      {
         StringBuffer sb = new StringBuffer();
         // The resource name comes from the validated ID; the reader uses the platform default
         // charset and reads one char at a time until end of stream.
         InputStream in = ShowFNDMessage.class.getClassLoader().getResourceAsStream("mvx/res/fndmessages/" + fndID + ".txt");
         if (in == null)
            return null;
         InputStreamReader isr = new InputStreamReader(in);
         int ch = 0;
         while ((ch = isr.read()) >= 0)
            sb.append((char)ch);
         return sb.toString();
      }
      catch (IOException ioe)
      {
         return null;
      }
   }

   private void doShowList()
   {
      head("Message IDs");
      final String[] idStrings = FNDMessage.idStrings;

      startTable();
      newRow();
      printColHead("ID");
      printColHead("Message");
      endRow();

      for (int i = 1; i < idStrings.length; i++)
      {
         newRow();
         String fndID = "FND" + i2s4(i);
         if (docExists(fndID))
            printCol(cmdLink("fndmessage", fndID, fndID) + "&nbsp;&nbsp;");
         else
            printCol(fndID + "&nbsp;&nbsp;");
         printCol(idStrings[i]);
         endRow();
      }
      endTable();
   }

   /**
    * Left-pads to four digits, so 7 gives "0007" and 123 gives "0123"; values of 1000 and up are
    * returned as they are, so 12345 keeps five digits.
    */
   public static String i2s4(int i)
   {
      if (i < 10)
         return "000" + i;
      if (i < 100)
         return "00" + i;
      if (i < 1000)
         return "0" + i;
      return String.valueOf(i);
   }
}
