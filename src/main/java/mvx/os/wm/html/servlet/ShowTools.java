/*
 * Lists the custom tools configured for ServerView as links with descriptions. doShow connects to
 * and checks the Supervisor, then reads the tools and tools.desc parameter lists from directory 0.
 * It writes one row per tool, linking its name to its target next to the description that has the
 * same index.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.StringTokenizer;

import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;

/**************************************************************************************************
Show Custom tools
**************************************************************************************************/

public class ShowTools extends GenericSView {
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

	/**
	 * Parameter keys passed to getParameterList under the ServerView section; the description list
	 * is read with a separate key.
	 */
	static String[] p_tools = {"tools"};
	static String[] p_toolsDesc = {"tools.desc"};

/**************************************************************************************************
Process the HTTP request
**************************************************************************************************/

void doShow() {

	try {
		// Try to connect to the Supervisor
		head("Tools: " + getFullName(localName) + ":" + localPort);
		ASupervisor aSuper = new ASupervisor(p_superAddr,p_superPort);
		aSuper.check();

		IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
		String	tools[] = mdir.getParameterList("ServerView", p_tools, null);
		String toolsDesc[] = mdir.getParameterList("ServerView", p_toolsDesc, null);
		// Only the tools list is checked; toolsDesc is indexed with the same i, so it must have at
		// least as many entries as tools.
		if (tools == null) {
			println("ServerView tools not found");
			return;
		}

		startTable(75);
		for (int i = 0; i < tools.length; i++) {
			newRow();
			// Each entry is split on commas into a name and a link, e.g. "Logs,/logs" gives name
			// "Logs" and link "/logs"; later tokens are ignored, and an entry with no comma throws
			// NoSuchElementException.
			StringTokenizer st = new StringTokenizer(tools[i],",");
			String name = (String)st.nextElement();
			String link = (String)st.nextElement();
			printColNB(link(link,name));
			printColNB(toolsDesc[i]);
			endRow();
		}
		endTable();
		aSuper.release();
	} catch (IOException ex) { KQLOG.WX(ex); }
}

}
