/*
 * Servlet that returns a class file's bytes for the request path. It drops one leading slash, asks
 * SysInfo.findClassStream for a stream, and answers 404 with an empty body when none is found.
 * Otherwise it copies the stream as application/octet-stream with status 200.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mvx.os.wm.SysInfo;
import mvx.os.wm.html.SViewUtils;
import mvx.util.KQLOG;

///////////////////////////////////////////////////////////////////////////
//
// Description: An internal servlet to serve the class files found by SysInfo
//
///////////////////////////////////////////////////////////////////////////

public class AppletServer extends HttpServlet {

  public void service(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    OutputStream out = res.getOutputStream();

    // Only the servlet path is used, so "/a/B.class" is looked up as "a/B.class".
    String path = req.getServletPath();
    KQLOG.C(2, "AppletServer request " + path);

    // strip /
    if (path.startsWith("/")) path = path.substring(1);

	// find stream
	InputStream is = SysInfo.findClassStream(path);
	// Null means no class resource; status is set without writing a body.
	if (is == null) {
      res.setStatus(404);
	  return;
	}
    res.setStatus(200);
    res.setContentType("application/octet-stream");

    SViewUtils.copyStream(is, out);
    is.close();
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

}
