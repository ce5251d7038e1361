/*
 * Shows name and value tables from a VM reached at the addr and port request parameters. p1 picks
 * one entry of files and defaults to the first. The first five entries filter listTypedMovexInfo
 * by a "<type>:" prefix and keep arrival order; the last two show JVM system properties and
 * environment variables sorted by name. doShowList builds the map, masks password values and
 * writes rows, splitting path-like values into numbered sub-rows. The menu offers one link per
 * entry.
 */
package mvx.os.wm.html.servlet;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import mvx.os.wm.api.AGenericVM;

/**************************************************************************************************
Maps /jvminfo: Show VM info
**************************************************************************************************/

public class ShowVMInfo extends GenericSView {
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/9 $";

/**************************************************************************************************
Create Files menu
**************************************************************************************************/

public final static String[] files = {"MOVEX", "DAL", "ServerView", "Stabilizer", "Transaction", "JVM System Properties", "Environment Variables"};

protected String getServletMenuTitle(String addr, int port) {
	return cmdLink("jvminfo", "JVM Info", addr, port);
}

protected String[] getServletMenu(String addr, int port) {
	String cmd[] = new String[files.length];
	for (int i = 0; i < files.length; i++)
		cmd[i] = cmdLink("jvminfo",files[i], addr, port, files[i]);
	return cmd;
}

/**************************************************************************************************
This servlet also supports the following command line parameters:
**************************************************************************************************/

//	p1			Name of property file to show

/**************************************************************************************************
Process the HTTP request
**************************************************************************************************/

void doShow() {

	String	file = req.getParameter("p1");
	if (file == null) file = files[0];
	String	addr = req.getParameter("addr");
	int		port = Integer.parseInt(req.getParameter("port"));

	AGenericVM	aVM = null;	// VM connection

	try {
		aVM = new AGenericVM(addr, port);
		aVM.check();
  		if (!aVM.isUp()) {
			println("Can not connect to VM " + getFullName(addr) + ":" + port);
			return;
		}

		int i = -1;
		// The match is exact and case-sensitive; an unknown name gets a heading with the escaped
		// value and no table.
		for (int j = 0; j < files.length; j++) if (files[j].equals(file)) { i = j; break; }

		if (i < 0) {
			head("Not a valid info type: " + escape(file));
			file = null;
		} else {
			String type = files[i];
			// The index tests depend on the order of files: indices 0 to 4 use the MOVEX source,
			// so reordering or inserting entries changes which source each name reads.
			if (i <= 4) {    // MOVEX properties
				Enumeration en = aVM.listTypedMovexInfo();
				// e.g. type "DAL" keeps only names starting "DAL:" and strips the prefix, so
				// "DAL:x" is shown as "x".
				doShowList(type, en, type + ":", false);
			} else if (i == 5) { // JVM System Properties
				Enumeration en = aVM.listJVMInfo();
				doShowList(type, en, null, true);
			} else if (i == 6) { // Environment Properties
				Enumeration en = aVM.listEnvVars();
				doShowList(type, en, null, true);
			}
		}

	} catch (IOException ioe) {
		print("Failed to display JVM Info");

	} finally {
		// Errors from release are ignored, so a failing release cannot end the request with an
		// exception.
		if (aVM != null) try { aVM.release(); } catch (Exception e) {}
	}
}

void doShowList(String type, Enumeration en, String filter, boolean tree) {

	// TreeMap sorts rows by name and LinkedHashMap keeps arrival order; a repeated name keeps its
	// last value.
	Map map = tree ? (Map)new TreeMap() : (Map)new LinkedHashMap(); // Sorted per proprty name or insert index
	while (en.hasMoreElements()) { // AGenericVM.NameValue{ name, value }
		AGenericVM.NameValue info = (AGenericVM.NameValue)en.nextElement();
		String pname =  info.name, pvalue =  info.value;
		// The check ignores case and runs before filtering, e.g. "db.Password" is shown as "***".
		if (pname.toLowerCase().indexOf("password") >= 0) pvalue = "***"; // Hide passwords
		if (filter == null) { // Everything
			map.put(pname, pvalue);
		} else { // Check filter
			if (!pname.startsWith(filter)) continue; // Wrong category
			pname = pname.substring(filter.length());
			map.put(pname, pvalue);
		}
	}
	head("JVM Info: " + type);
	startTableWide();
	for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
		newRow();
		Map.Entry el = (Map.Entry)it.next();
		String pname = (String)el.getKey();
		String pvalue = (String)el.getValue();
		printCol(pname);
		printCol((String)map.get(pname));

		// Split path-like values into numbered rows
		int cnt = 1;
		// Only values containing the platform path separator whose name ends in PATH, ignoring
		// case, are split, e.g. CLASSPATH "a.jar:b.jar" on Unix adds rows "1." a.jar and "2."
		// b.jar.
		if (pvalue.indexOf(File.pathSeparatorChar) >= 0 && pname.toUpperCase().endsWith("PATH")) {
			for (StringTokenizer st = new StringTokenizer(pvalue, File.pathSeparator); st.hasMoreTokens();) {
				newRow();
				printCol("&nbsp;&nbsp;&nbsp;" + cnt++ + ".");
				printCol(st.nextToken());
				endRow();
			}
		}
		endRow();
	}
	endTable();
}

}
