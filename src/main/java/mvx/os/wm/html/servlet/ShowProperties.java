package mvx.os.wm.html.servlet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.LineNumberReader;

import mvx.os.wm.SysInfo;
import mvx.os.wm.SysParms;

/**
 * Class ShowProperties is the properties servlet
 */

public class ShowProperties extends GenericSView
{
   @Override
   protected String getServletMenuTitle(String addr, int port)
   {
      return cmdLink("properties", "Properties", addr, port);
   }

   String[] files =
   {
      "MOVEX",
      "DAL",
      "ServerView",
      "Stabilizer",
      "Transaction"
   };

   @Override
   protected String[] getServletMenu(String addr, int port)
   {
      String[] cmd = new String[files.length];
      for (int i = 0; i < files.length; i++)
         cmd[i] = cmdLink("properties", files[i], files[i]);
      return cmd;
   }

   @Override
   void doShow()
   {
      String file = req.getParameter("p1");
      if (file == null)
         file = files[0];

      printbr("");
      boolean ok = false;
      for (int i = 0; i < files.length; i++)
         if (files[i].equals(file))
         {
            ok = true;
            break;
         }
      if (!ok)
      {
         printBig("Not a valid property file: " + escapeHtml(file));
         printbr("");
         printbr("");
         file = null;
      }
      else
      {
         String pFile = SysInfo.findClassFile("mvx.res." + file + ".properties");
         if (pFile == null)
            printbr("Properties: " + SysParms.getSYUSR() + ".properties" + " not found");
         else
         {
            printBig("Properties: " + pFile);
            printbr("");
            printbr("");

            showProperties(mne, this, pFile);
         }
      }
   }

   static void showProperties(boolean mne, GenericSView view, String file)
   {
      try
      {
         String textHighColor;
         String textLowColor;
         if (mne || !view.useColor)
         {
            textHighColor = "<FONT COLOR=\"000000\">";
            textLowColor = "<FONT COLOR=\"808080\">";
         }
         else
         {
            textHighColor = "<FONT COLOR=\"" + view.prefText + "\">";
            textLowColor = "<FONT COLOR=\"" + view.prefLink + "\">";
         }
         view.println("<font face=\"Courier New,Courier\" size=2>");
         LineNumberReader lnr =
              new LineNumberReader(
                 new BufferedReader(
                    new FileReader(file)));
         String line = null;
         int color = 0;
         int lineCount = 0;
         while ((line = lnr.readLine()) != null)
         {
            if (line.indexOf("password") >= 0) continue;
            if (line.length() > 0 && line.charAt(0) != '#')
            {
               if (color != 1)
               {
                  view.print(textHighColor);
                  color = 1;
               }
               view.println(line + "<br>");
            }
            else
            {
               if (color != 2)
               {
                  view.print(textLowColor);
                  color = 2;
               }
               view.println(line + "<br>");
            }
            lineCount++;
            if (lineCount % 20 == 0)
               view.flush();
         }
      }
      catch(Exception e)
      {
         view.println("Unable to show " + file);
      }
      view.flush();
   }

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

   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/13 $";
}
