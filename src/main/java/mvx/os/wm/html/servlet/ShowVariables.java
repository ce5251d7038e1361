/*
 * Lists a job's program variables on a subsystem. p1 is the thread id, p2 the subsystem id and p3
 * an optional variable id. Without p3 the top-level variables come from listVariables, and each
 * name links to the subvars page with its vid. With p3, listSubVariables supplies rows shown as
 * plain text, so the drill-down goes one level deep. The title and menu link back to the job and
 * the top-level variable list.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.Enumeration;

import mvx.os.wm.api.ASubs;
import mvx.util.KQLOG;

/**************************************************************************************************
Maps /vars: Show variables in the context of a job
**************************************************************************************************/

public class ShowVariables extends GenericSView {
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

// Lists the tool links specific for this servlet

protected String getServletMenuTitle(String addr, int port) {
	String tid = req.getParameter("p1");
	String sid = req.getParameter("p2");
	String vid = req.getParameter("p3");
	// Without both ids the title is plain text; otherwise it links to the current page, to vars at
	// top level or to subvars when a variable id is present.
	if (tid == null || sid == null) return "Program Variables";
	else if (vid == null)
		return cmdLink("vars", "Program Variables", addr, port, tid, sid);
	else
		return cmdLink("subvars", "Program Variables", addr, port, tid, sid, vid);
}

protected String[] getServletMenu(String addr, int port) {
	String tid = req.getParameter("p1");
	String sid = req.getParameter("p2");
	String vid = req.getParameter("p3");
	// Only the thread id is checked; with no p1 there is no menu.
	if (tid == null) return null;
	else if (vid == null)
		return new String[] {cmdLink("job", "Job", addr, port, req.getParameter("p1"))};
	else {
 		return new String[] {cmdLink("job", "Job", addr, port, req.getParameter("p1")),
							 cmdLink("vars", "Program Variables", addr, port, tid, sid) };
	}
}

/**************************************************************************************************
This servlet also supports the following command line parameters:
**************************************************************************************************/

//	p1			Selected thread id.
//	p2			Selected subsystem id.
//  p3          Selected variable id

/**************************************************************************************************
Process the HTTP request
**************************************************************************************************/

void doShow() {
	String addr = req.getParameter("addr");
	int port = Integer.parseInt(req.getParameter("port"));
	// p1 and p2 are required; if either is missing or non-numeric, NumberFormatException is thrown
	// before the try block.
	int tid = Integer.parseInt(req.getParameter("p1"));
	int sid = Integer.parseInt(req.getParameter("p2"));
	// Integer.MIN_VALUE marks "no p3", so a p3 of exactly -2147483648 is treated as absent.
	int vid = Integer.MIN_VALUE;
	if (req.getParameter("p3") != null)
		vid = Integer.parseInt(req.getParameter("p3"));

	try {
		// Try to connect to the subsystem
		head("Variables: " + getFullName(addr) + ":" + port + ":" + tid + ":" + sid);
		ASubs aSubs = new ASubs(addr,port);
		aSubs.check();
  		if (!aSubs.isUp()) {
			println("Can not connect to subsystem " + getFullName(addr) + ":" + port);
			return;
		}

		int varcount = 1; // Count variables
		boolean bSubVars = false;
		Enumeration xe = null;
		if (vid == Integer.MIN_VALUE)
			xe = aSubs.listVariables(tid, sid);
		else {
			xe = aSubs.listSubVariables(tid, sid, vid);
			bSubVars = true;
		}

		// A null enumeration means the object could not be listed; the connection is released
		// before returning.
		if (xe == null) {
			println("Object not available");
			aSubs.release();
			return;
		}

		startTableWide();
		newRow();
		printColHead("No");
		printColHead("Name");
		printColHead("Value");
		endRow();

		while (xe.hasMoreElements()) {
			ASubs.Variable var = (ASubs.Variable)xe.nextElement();
			newRow();
			if (!bSubVars) {
				printCol(varcount);
				// The link passes the thread id, subsystem id and this variable's vid as p1 to p3,
				// reopening this servlet in sub-variable mode.
				printCol(cmdLink("subvars", var.name, aSubs, ""+tid, ""+sid, ""+var.vid));
				printCol(var.value);
			} else {
				// Sub-variable rows are not linked, which stops the drill-down at one level.
				printCol(varcount);
				printCol(var.name);
				printCol(var.value);
			}

			varcount++;
			endRow();
		}
		endTable();
		aSubs.release();
	} catch (IOException ex) { KQLOG.WX(ex); }
}

}
