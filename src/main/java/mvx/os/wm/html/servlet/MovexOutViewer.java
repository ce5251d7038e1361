/*
 * Serves the files of the stream file directory through a servlet view: with no usable file name
 * it renders a filter form and a table of links, and otherwise it sends the named file as escaped
 * text in HTML, as an attachment, or raw as XML. setHeaders reads the same download and parsexml
 * parameters that doShow later checks, and doShow refreshes the static directory and encoding
 * fields before choosing displayFile, downloadFile or displayXML. The three file readers fall back
 * to the platform charset when the configured name is unsupported. They treat a file as XML when
 * its first line starts with "<?XML " in any case.
 */
package mvx.os.wm.html.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.GenericFileFilter;

/**
 * MovexOutViewer supports listing, viewing and downloading of files in the
 * stream file directory. Files can be listed, filtered by a file mask, shown and downloaded.
 *
 * $Revision: /main/DEV_12/SP_12.4.6/7 $
 */
public class MovexOutViewer extends GenericSView {
  /** Directory to use for file access */
  public static String movexOut = ".";

  /** Character encoding for MovexOut */
  public static String mvxOutEncoding = "UTF-8";

  /**
   * Set headers which should be sent to the browser.
   *
   * @return <code>true</code> if the headers has been sent by the function,
   *     <code>false</code> otherwise.
   */
  protected boolean setHeaders() {
    // Only the presence of the parameter counts here, so download=1 still returns true, while
    // doShow needs the value "true". downloadFile later sets the type and disposition again from
    // the file's first line.
    if (req.getParameter("download") != null) {
      String file = req.getParameter("file");
      if (file != null) {
        res.setContentType("text/plain; charset=UTF-8");
        res.setHeader("Content-Disposition", "attachment; filename=\"" + file + ".txt\"");
      }
      return true;
    }
    else if (req.getParameter("parsexml") != null) {
      res.setContentType("text/xml; charset=UTF-8");
      return true;
    }
    return false;
  }

  /**
   * Do not display the menu.
   *
   * @return Should the menu be displayed?.
   */
  protected boolean showMenu() {
    return false;
  }

  /**
   * Show a file from the stream file directory, or list the directory.
   */
  void doShow() {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    // These static fields are shared by every instance and are overwritten on each call, with the
    // current encoding passed in to the lookup.
    movexOut = mdir.getStreamFileDirectory();
    mvxOutEncoding = mdir.getMvxOutStreamServeCodepage(mvxOutEncoding);

    boolean download = false;
    boolean xml = false;
    String file = req.getParameter("file");
    // A name containing ".." or the platform separator falls back to the listing, so only entries
    // directly inside movexOut are opened; on Unix, "a/b" is listed rather than shown.
    if ((file == null) || (file.indexOf("..") >= 0) || (file.indexOf(File.separatorChar) >= 0)) {
      head("Movex Output File Viewer");
      listFiles();
    }
    else {
      File pFile = new File(movexOut + System.getProperty("file.separator") + file);
      String sDownload = null;
      // Only the value "true" in any case selects a branch, and download wins when both download
      // and parsexml are set.
      if (((sDownload = req.getParameter("download")) != null) &&
          (sDownload.equalsIgnoreCase("true"))) {
        download = true;
      }
      String sXml = null;
      if (((sXml = req.getParameter("parsexml")) != null) &&
          (sXml.equalsIgnoreCase("true"))) {
        xml = true;
      }

      if (download) {

        downloadFile(pFile, file);
      }
      else if (xml) {
        displayXML(pFile, file);
      }
      else {
        head("Movex Output File Viewer");
        displayFile(pFile, file);
      }
    }
  }

  /**
   * Show listing of files in the directory.
   */
  public void listFiles() {
    startForm("mvxout");
    startTable();
    newRow();
    printColNB("Filter:");
    String filter = req.getParameter("filter");
    // A missing filter becomes empty, which leaves the input blank and selects the unfiltered list
    // below.
    if (filter == null) filter = "";
    printColNB(inputText("filter", filter, 30, 50));
    printColNB(inputSubmit("setfilter", "Set filter"));
    endRow();
    endTable();
    endForm();

    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    movexOut = mdir.getStreamFileDirectory();
    File f = new File(movexOut);
    String[] files;
    if (filter != null && filter.length() > 0) {
      GenericFileFilter ff = new GenericFileFilter(filter, null, false, true);
      files = f.list(ff);
    }
    else {
      files = f.list();
    }

    startTable();
    printColHeads(new String[] {"File", "Action"});
    for (int i = 0; i < files.length; i++) {
      newRow();
      // Each row links the raw name to the display view and to the download view of the same
      // servlet command.
      printCol(cmdLinkParm("mvxout", files[i], "file=" + files[i]));
      printCol(cmdLinkParm("mvxout", "Download", "download=true&file=" + files[i]));
      endRow();
    }
    endTable();
  }

  /**
   * Display a file with '<' escaped
   */
  public void displayFile(File pFile, String file) {
    BufferedReader br = null;
    try {
        try {
        	 // If the encoding name is unsupported, the reader is rebuilt with the platform
        	 // default charset, so text is still shown, possibly with wrong characters.
        	 br = new BufferedReader(
                     new InputStreamReader(
                        new FileInputStream(pFile), mvxOutEncoding));
        } catch (UnsupportedEncodingException uex) {
        	br = new BufferedReader(
                     new InputStreamReader(
                        new FileInputStream(pFile)));
        }
      boolean xml = false;
      // The first line is read once, used for the XML test, and then printed as the loop's
      // starting value rather than read again.
      String line = br.readLine();
      // For an empty file the info table is skipped and only an empty pre block is written.
      if (line != null) {
        // The trailing space is required, so "<?xml version=..." matches but "<?xml?>" does not.
        if (line.toUpperCase().startsWith("<?XML ")) {
          xml = true;
        }
        startTableWideNoBorder();
        printCol("File: " + pFile.getCanonicalPath());
        printCol(cmdLinkParm("mvxout", "Download", "download=true&file=" + pFile.getName()));
        if (xml) {
          printCol(cmdLinkParm("mvxout", "Show XML", "parsexml=true&file=" + pFile.getName()));
        }
        endTable();
      }
      println("<pre>");
      for (; line != null; line = br.readLine()) {
        println(format(line));
      }
      println("</pre>");
    }
    catch (Exception e) {
      // Any failure, including a missing file, prints this message, and output already written
      // stays in place.
      println("Display: Unable to show " + format(String.valueOf(pFile)));
    }
    finally {
      if (br != null) {
        try { br.close(); } catch (Exception ce) { }
      }
    }
  }

  /**
   * Download a file as XML or plain text.
   */
  public void downloadFile(File pFile, String file) {
    BufferedReader br = null;
    try {
        try {
        	 br = new BufferedReader(
                     new InputStreamReader(
                        new FileInputStream(pFile), mvxOutEncoding));
        } catch (UnsupportedEncodingException uex) {
        	br = new BufferedReader(
                     new InputStreamReader(
                        new FileInputStream(pFile)));
        }
      String line = null;
      boolean setRes = false;
      while ((line = br.readLine()) != null) {
        // Headers are set once, from the first line; an empty file sends nothing here and keeps
        // whatever setHeaders chose.
        if (!setRes) {
          if (line.toUpperCase().startsWith("<?XML ")) {
            res.setContentType("text/xml");
            res.setHeader("Content-Disposition", "attachment; filename=\"" + pFile.getName() + ".xml\"");
          }
          else {
            res.setContentType("text/plain");
            res.setHeader("Content-Disposition", "attachment; filename=\"" + pFile.getName() + ".txt\"");
          }
          setRes = true;
        }
        println(line);
      }
      flush();
    }
    catch (Exception e) {
      // This switches to HTML for the error page; it only takes effect if the response has not
      // been committed by earlier output.
      res.setContentType("text/html");
      head(movexName);
      println("Download: Unable to show " + format(String.valueOf(pFile)));
    }
    finally {
      if (br != null) {
        try { br.close(); } catch (Exception ce) { }
      }
    }
  }

  /**
   * Send an XML file as text/xml
   */
  public void displayXML(File pFile, String file) {
    BufferedReader br = null;
    try {
        try {
       	 br = new BufferedReader(
                    new InputStreamReader(
                       new FileInputStream(pFile), mvxOutEncoding));
       } catch (UnsupportedEncodingException uex) {
       	br = new BufferedReader(
                    new InputStreamReader(
                       new FileInputStream(pFile)));
       }
      String line = null;
      boolean setRes = false;
      while ((line = br.readLine()) != null) {
        if (!setRes) {
          // A non-XML first line is not echoed: the response becomes an HTML notice and the loop
          // stops. An empty file sends no body.
          if (!line.toUpperCase().startsWith("<?XML ")) {
            res.setContentType("text/html");
            head(movexName);
            println("Not a XML document : " + format(String.valueOf(pFile)));
            break;
          }
          else {
            res.setContentType("text/xml");
            setRes = true;
          }
        }
        println(line);
      }
      flush();
    }
    catch (Exception e) {
      res.setContentType("text/html");
      head(movexName);
      println("Download: Unable to show " + format(String.valueOf(pFile)));
    }
    finally {
      if (br != null) {
        try { br.close(); } catch (Exception ce) { }
      }
    }
  }

  /**
   * Replace all '<' in XML data
   */
  private String format(String xmlData) {
    // This escapes only '<', so "a<b" becomes "a&lt;b", while '&' and '>' pass through unchanged.
    StringBuffer sb = new StringBuffer(xmlData);
    String from = "<";
    String to = "lt;";

    for (int i = 0; i < sb.length(); i++) {
      if (sb.charAt(i) == from.charAt(0)) {
        sb.setCharAt(i, "&".charAt(0));
        // The inserted "lt;" holds no '<', so continuing the scan over it never escapes the same
        // character twice.
        sb.insert(i + 1, to);
      }
    }
    return sb.toString();
  }


  /** Version */
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";
}
