/*
 * Serves the supervisor's current warnings as an RSS 2.0 feed, one item per warning, using the
 * same semicolon-separated message layout as the HTML news page. showNews opens the channel,
 * fetches warnings through ASupervisor and turns each message into an item title, description and
 * link. startChannel, printItem and endChannel write the XML pieces and must run in that order for
 * the elements to nest. The severity and date filters stay at their defaults here rather than
 * coming from a cookie.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import mvx.os.wm.Warning;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;
import mvx.util.MvxCalendar;

public class RSSNews extends GenericSView
{
  MvxCalendar calendar = new MvxCalendar();

  void doShow()
  {
    showNews();
  }

  void showNews()
  {
    int curLevel = 4;
    String showDate = "000000-000000";
    // The RFC 822 style pattern suits RSS pubDate; Locale.US keeps day and month names in English
    // whatever the server locale is.
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
    try
    {
      ASupervisor aSuper = new ASupervisor(this.p_superAddr, this.p_superPort);

      aSuper.check();
      String pubDate = sdf.format(new Date(System.currentTimeMillis()));

      String link = req.getScheme() + "://" + this.requestHost + ":" + this.requestPort + "/rssnews";
      // Counts every warning read from the enumeration, including skipped ones. A placeholder item
      // is added only when none was read at all or the supervisor is down.
      int items = 0;
      startChannel("Movex Current Events", link, this.requestHost + " Current Events and Warnings", pubDate);

      if (aSuper.isUp()) {
        Enumeration en = aSuper.listWarnings();
        int hiddenLevel = 0;
        while (en.hasMoreElements())
        {
          items++;
          Warning w = (Warning)en.nextElement();
          String timestamp = this.calendar.movexDateSixString(w.getLastSeen()) + "-" + this.calendar.movexTimeString(w.getLastSeen());

          // The cutoff is the fixed default, so this only skips timestamps that sort below it.
          if ((showDate == null) || (timestamp.compareTo(showDate) >= 0)) {
            String warning = w.getMessage();

            int ix = warning.indexOf(';');
            int ox = 0;
            if (ix < 0) {
              continue;
            }

            StringBuffer itemTitle = new StringBuffer();
            StringBuffer itemDesc = new StringBuffer();
            StringBuffer itemLink = new StringBuffer();
            StringBuffer itemPubDate = new StringBuffer();

            // The severity sets a title prefix: 0 and 1 become CRITICAL with a bold explanatory
            // line, 2 becomes IMPORTANT, and other values get none. Values above curLevel (4) are
            // counted and skipped.
            String severity = warning.substring(ox, ix);
            ox = ix + 1;
            if (severity.length() > 0) {
              int sev = Integer.parseInt(severity);
              if (sev > curLevel) {
                hiddenLevel++;
                continue;
              }
              switch (Integer.parseInt(severity))
              {
              case 0:
                itemTitle.append("CRITICAL - ");
                itemDesc.append("<b>The system is running in limited mode.</b><br>");

                break;
              case 1:
                itemTitle.append("CRITICAL - ");
                itemDesc.append("<b>The system stability may be affected.</b><br>");

                break;
              case 2:
                itemTitle.append("IMPORTANT - ");

                break;
              default:
              }
            }

            ix = warning.indexOf(';', ox);
            String ids = warning.substring(ox, ix);
            ox = ix + 1;
            // The title reads prefix, then ids, then ": message"; for example, fields 5 and Low
            // memory give "5: Low memory".
            if (ids.length() > 0) {
              itemTitle.append(ids);
            }

            ix = warning.indexOf(';', ox);
            String message = warning.substring(ox, ix);
            if (message.length() > 0) {
              itemTitle.append(": " + message);
            }
            ox = ix + 1;

            ix = warning.indexOf(';', ox);
            String kind = warning.substring(ox, ix);
            ox = ix + 1;
            String cmdAddr = ""; String cmd = "";
            ix = warning.indexOf(';', ox);
            String subType = warning.substring(ox, ix);
            ox = ix + 1;
            if (kind.length() > 0) {
              itemDesc.append("Type: ");
              if (subType.length() > 0)
                itemDesc.append(kind + ": " + subType);
              else {
                itemDesc.append(kind);
              }
              itemDesc.append("<br>");

              // These are the same link-target rules as the HTML page; cmdAddr picks the item link
              // built below.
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
            }

            String addr = ""; int port = 0;
            ix = warning.indexOf(';', ox);
            ix = ix >= ox ? ix : warning.length();
            addr = warning.substring(ox, ix);
            ox = ix + 1;
            int ax = addr.indexOf(':');
            port = 0;
            if (ax > 0) {
              String addrt = addr.substring(0, ax);
              port = Integer.parseInt(addr.substring(ax + 1));
              addr = addrt;
            }
            ix = warning.indexOf(';', ox);
            String name = "";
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
            // With a target, the link is for example /server?addr=host&port=6800 on this host.
            // Without a target it points at /news, and without an address it stays empty.
            if (addr.length() > 0) {
              if (cmdAddr.length() != 0)
              {
                itemLink.append(req.getScheme() + "://" + this.requestHost + 
                  ":" + this.requestPort + "/" + cmdAddr + "?" + 
                  "addr=" + addr + "&" + 
                  "port=" + port);
              }
              else
              {
                itemLink.append(req.getScheme() + "://" + this.requestHost + 
                  ":" + this.requestPort + "/news");
              }
            }

            // Dump warnings link the dumplogs command at the supervisor's own address, with the id
            // passed as p2.
            if (message.startsWith("Dump")) {
              itemDesc.append("Dumplog: <a href=\"" + req.getScheme() + "://" + this.requestHost + ":" + this.requestPort + "/" + cmd + "?" + "addr=" + aSuper.getAddr() + "&" + "port=" + aSuper.getPort() + "&" + "p1=" + "" + "&" + "p2=" + id + "\">" + name + "</a>");
            }
            else if (name.length() > 0)
            {
              if ((cmd.length() > 0) && (id.length() > 0)) {
                itemDesc.append("Command: <a href=\"" + req.getScheme() + "://" + this.requestHost + ":" + this.requestPort + "/" + cmd + "?" + "addr=" + addr + "&" + "port=" + port + "&" + "p1=" + id + "\">" + name + ':' + id + "</a>");
              }
              else {
                if (id.length() == 0) {
                  id = "'blank'";
                }
                itemDesc.append("Info: " + name + ": " + id);
              }
            }

            // The item date uses the first-seen time, while the filter above used the last-seen
            // time.
            itemPubDate.append(sdf.format(new Date(w.getFirstSeen())));

            // Adding items to the first-seen time makes the guid differ between warnings that
            // share a first-seen time.
            printItem(itemTitle.toString(), itemLink.toString(), itemDesc.toString(), itemPubDate.toString(), w.getFirstSeen() + items);
          }
        }aSuper.release();
      } else {
        println("Could not connect to Supervisor");
      }
      if (items == 0) {
        printItem("No news since startup", req.getScheme() + "://" + this.requestHost + ":" + this.requestPort + "/news", "", pubDate, System.currentTimeMillis());
      }

      endChannel();
    } catch (IOException ex) {
      KQLOG.WX(ex);
    }
  }

  /**
   * Opens the rss and channel elements, which stay open until endChannel. Text fields are wrapped
   * in CDATA so markup in titles and descriptions is passed through as written.
   */
  public void startChannel(String title, String link, String description, String pubDate) {
    print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    print("<rss version=\"2.0\">\n");
    print("  <channel>\n");
    print("    <title><![CDATA[" + title + "]]></title>\n");
    print("    <link><![CDATA[" + link + "]]></link>\n");
    print("    <description><![CDATA[" + description + "]]></description>\n");
    print("    <language>en-us</language>\n");
    print("    <pubDate>" + pubDate + "</pubDate>\n");
    print("    <generator>Movex Java Foundation</generator>\n");
  }

  /**
   * Writes one complete item inside the open channel; the guid is a number, so it is marked as not
   * a permalink.
   */
  public void printItem(String title, String link, String description, String pubDate, long guid) {
    print("    <item>\n");
    print("      <title><![CDATA[" + title + "]]></title>\n");
    print("      <link><![CDATA[" + link + "]]></link>\n");
    print("      <description><![CDATA[" + description + "]]></description>\n");

    print("      <pubDate>" + pubDate + "</pubDate>\n");
    print("      <guid isPermaLink=\"false\">" + guid + "</guid>\n");
    print("    </item>\n");
  }

  /**
   * Closes the elements opened by startChannel and flushes the output.
   */
  public void endChannel() {
    print("  </channel>\n");
    print("</rss>\n");
    flush();
  }

  /**
   * Declares the response as XML before the feed body is written.
   */
  protected boolean setHeaders()
  {
    res.setContentType("text/xml");
    return true;
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
}
