/*
 * Serves several transaction server pages, chosen by servlet path. /ts and /tranconn list
 * connections, /snooze and /wakeup pause or resume, /tranprops shows a properties file, /tstart
 * prints a placeholder, /tlocks lists locked tables or one table's locks, and any other path shows
 * statistics. doShow opens and checks an ATransactionServer, keeps it in aTS for the show methods,
 * dispatches, and releases it in finally. The static collapsed flag is shared across requests and
 * toggled by /toggle. The Enable, Disable and Toggle Users menu appears only on paths that fall
 * through to statistics.
 */
package mvx.os.wm.html.servlet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import mvx.os.wm.SysInfo;
import mvx.os.wm.api.ATransactionServer;
import mvx.util.KQLOG;

/**************************************************************************************************
Maps /transtats: Show transaction statistics
**************************************************************************************************/

public class ShowTransactions extends GenericSView {
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/16 $";

// Lists the tool links specific for this servlet

public String getServletMenuTitle(String addr, int port) {
	// These paths mirror the ones doShow sends to other methods; when a page is added there it
	// must be added here too, or the statistics menu will appear on it.
	String request = req.getServletPath();
	if (request.equals("/ts") || request.equals("/tranconn") || request.equals("/snooze") || request.equals("/wakeup") || request.equals("/tranprops") || request.equals("/tstart") || request.equals("/tlocks"))
		return null; // Not supported on these pages
	else
		return cmdLink("transtats", "Statistics", addr, port);
}

protected String[] getServletMenu(String addr, int port) {
	// The title is computed only to learn whether the current path is a statistics page; its link
	// text is discarded.
	if (getServletMenuTitle(null, 0) == null) return null;
	String menu[] = {cmdLink("enablestats",  "Enable",  addr, port),
			cmdLink("disablestats", "Disable", addr, port),
			cmdLink("toggle",       "Toggle Users", addr, port),
	};
	return menu;
}

/**************************************************************************************************
This servlet also supports the following command line parameters:
**************************************************************************************************/

//	None

/**************************************************************************************************
Process the HTTP request
**************************************************************************************************/

private static String[] lheads = {"Virtual Record Lock&nbsp;&nbsp;", "Current Owner&nbsp;&nbsp;", "Owner Type" };
private static String[] theads = {"Table", "Locks" };
private static String[] cheads = {"Established&nbsp;&nbsp;", "Idle Time&nbsp;&nbsp;", "Type&nbsp;&nbsp;", "From&nbsp;&nbsp;", "Job Id&nbsp;&nbsp;", "Status" };
/**
 * Ten headings: nine plain values followed by the deadlock column, matching the nine-token loop
 * and the deadlock token in showStats.
 */
private static String[] heads  = {"Transaction*", "Count", "Avg (ms)", "Locks Avg", "Transients", "Waits", "Wait Avg (ms)", "Timeouts", "Restarts", "Deadlocks" };

String addr;
int port;
ATransactionServer aTS;
/**
 * Static, so the per-user statistics view persists between requests and is shared by every request
 * this class serves.
 */
private static boolean collapsed = true;

void doShow() {

	try {
		// A non-numeric port throws NumberFormatException, which the catch-all below logs like any
		// other failure.
		addr = req.getParameter("addr");
		port = Integer.parseInt(req.getParameter("port"));
		// addr and port SHOULD be localhost and to-be-defined
		aTS = new ATransactionServer();
		aTS.check();
		showTools();

		String request = req.getServletPath();
		if (request.equals("/ts") || request.equals("/tranconn"))
			showConnections();
		else if (request.equals("/snooze") || request.equals("/wakeup"))
			hibernate(request.equals("/snooze"));
		else if (request.equals("/tranprops"))
			showProps();
		else if (request.equals("/tstart"))
			showStart();
		else if (request.equals("/tlocks"))
			showLocks();
		else
			showStats();

	} catch (Exception ex) { KQLOG.WX(ex); } finally {
		// Releasing in finally frees the connection on every path, including exceptions thrown by
		// the show methods.
		if (aTS != null) aTS.release();
	}
}

// Placeholder for transaction server tools, currently shows nothing

public void showTools() {
}

public void showStart() {
	println("Not implemented");
}

void printBig(String hdr) {
	// Prefixes every page heading, e.g. "Locks" becomes "Transaction Server: Locks".
	super.printBig("Transaction Server: " + hdr);
}

public void showProps() {
	// The properties file is located as a resource; null means it was not found, otherwise its
	// path becomes the heading and ShowProperties renders its contents.
	String pFile = SysInfo.findClassFile("mvx.res.Transaction.properties");
	if (pFile == null) {
		printBig("Properties Not Found");
		ruler();
	} else {
		printBig(pFile);
		ruler();
		ShowProperties.showProperties(mne, this, pFile); // Use the show properties class
	}
}

// Show current connections

public void showConnections() {
	printBig("Connections");

	ArrayList list = aTS.getConnections();
	// A null list means no reply from the server, while an empty list means it has no connections.
	if (list == null) {
		println("The transaction server is not responding");
		return;
	}
	int count = list.size();
	if (count <= 0) {
		println("None");
		return;
	}
	startColoredTableWide();
	newRow();
	printColHeads(cheads);
	endRow();
	String thisHost = "";
	try {
		// The local host name is found by a reverse lookup of the local address; on failure
		// thisHost stays empty and connections are almost never linked.
		InetAddress ia = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress());
		thisHost = ia.getHostName();
	} catch (UnknownHostException e) { }

	for (int i = 0; i < count; i++) {
		newRow();
		ATransactionServer.ConnectionInfo info = (ATransactionServer.ConnectionInfo)list.get(i);
		printCol(ymd8.format(new Date(info.start_time)) + "&nbsp;&nbsp;");
		// Idle time is split into zero-padded hours, minutes and seconds, e.g. 3725 s gives s=5,
		// m=2, hours=1, shown as "01:02:05"; hours never wrap, so 100 or more show three digits.
		long tmp = (System.currentTimeMillis() - info.last_time) / 1000;
		long s = tmp % 60; tmp /= 60;
		long m = tmp % 60; tmp /= 60;
		printCol((tmp < 10 ? "0" : "") + tmp + ":" +
				 (m < 10   ? "0" : "") + m  + ":" +
				 (s < 10   ? "0" : "") + s + "&nbsp;&nbsp;");
		printCol(info.type + "&nbsp;&nbsp;");

		// ident is split at its first colon into host and port; with no colon the whole ident is
		// the host and there is no port.
		int cix = info.ident.indexOf(':');
		String thatHost = cix == -1 ? info.ident : info.ident.substring(0, cix);
		String thatPort = cix == -1 ? null : info.ident.substring(cix + 1);
		// The ident becomes a link to this server's /job page only when the thread id is known,
		// the host is this machine and a port is present; the link carries that host, port and
		// thread id.
		if (info.threadId != -1 && thatHost.equals(thisHost) && thatPort != null) {
			printCol("<a href=\"http://" + requestHost + ":" +
					localPort +
					"/job?addr=" + thatHost + "&port=" + thatPort + "&p1=" + info.threadId + "\">" +
					info.ident + "</a>&nbsp;&nbsp;");
		} else {
			printCol(info.ident + "&nbsp;&nbsp;");
		}
		printCol((info.threadId == -1) ? "-" : "" + info.threadId);
		// Connection status codes
		if (info.status == 4)
			printCol("Idle");
		else if (info.status == 2)
			printCol(0, 0xFFFF00, "Paused");
		else if (info.status == 3)
			printCol(0, 0xFFFF00, "Reconnecting");
		else if (info.status == 5)
			printCol("Idle/Disconnected");
		else
			printCol("Active");
		endRow();
	}
	endTable();
}

// Show locks

public void showLocks() {
	String table = null;
	// Any failure reading p1 is treated the same as no table parameter.
	try { table = req.getParameter("p1"); } catch (Exception e) { } // No parameter p1
	ArrayList list = null;
	// count stays -1 when no list was fetched, so after either branch null means no response, 0
	// means "None", and a positive count gets the snapshot note.
	int count = -1;

	if (table == null) {
		printBig("Locked Tables");
		list = aTS.getLockedTables();
		if (list != null) {
			count = list.size();
			if (count > 0) {
				startColoredTableWide();
				newRow();
				printColHeads(theads);
				endRow();
				for (int i = 0; i < count; i++) {
					newRow();
					ATransactionServer.TableInfo info = (ATransactionServer.TableInfo)list.get(i);
					// Each table name links back to tlocks with the table as p1, which shows that
					// table's record locks.
					printCol(cmdLink("tlocks", info.table, aTS, info.table) + "&nbsp;&nbsp;");
					printCol(info.lockCount);
					endRow();
				}
				endTable();
			}
		}
	} else {
		// The table name comes from the request, so it is escaped before being written into the
		// heading.
		printBig(escape(table)+" Virtual Locks");
		list = aTS.getTableLocks(table);
		if (list != null) {
			count = list.size();
			if (count > 0) {
				String thisHost = "";
				try {
					InetAddress ia = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress());
					thisHost = ia.getHostName();
				} catch (UnknownHostException e) { }
				startColoredTableWide();
				newRow();
				printColHeads(lheads);
				endRow();
				for (int i = 0; i < count; i++) {
					newRow();
					ATransactionServer.LockInfo info = (ATransactionServer.LockInfo)list.get(i);
					printCol(info.lock + "&nbsp;&nbsp;");
					int cix = info.ident.indexOf(':');
					String thatHost = cix == -1 ? info.ident : info.ident.substring(0, cix);
					String thatPort = cix == -1 ? null : info.ident.substring(cix + 1);
					if (info.threadId != -1 && thatHost.equals(thisHost) && thatPort != null)
						printCol("<a href=\"http://" + requestHost + ":" + localPort + "/job?addr=" + thatHost +
								 "&port=" + thatPort + "&p1=" + info.threadId + "\">" +
								 info.ident + "</a>&nbsp;&nbsp;");
					else
						printCol(info.ident + "&nbsp;&nbsp;");
					printCol(info.type);
					endRow();
				}
				endTable();
			}
		}
	}
	if (list == null) println("The transaction server is not responding");
	else if (count == 0) println("None");
	else {
		ruler();
		println("Note: This is a snapshot of currently locked " + (table == null ? "tables" : "records") + " and has most likely changed since this page was generated");
	}
}

/**************************************************************************************************
Pause or resume the transaction server and report the outcome. When pausing, the low byte of the
returned status is the number of transactions still active.
**************************************************************************************************/

public void hibernate(boolean pause) {
	// pause(true) pauses and pause(false) resumes; -1 from either means the server did not reply.
	int status = aTS.pause(pause);
	if (status == -1) {		//No response
		printBig("Pause/Resume");
		ruler();
		println("The transaction server is not responding");
	} else if (pause == true) { // Success pausing
		printBig("Pause");
		ruler();
		// Keeps only the low byte, e.g. 0x103 leaves 3 and prints "(3)"; 255 is printed as
		// "(>255)".
		status &= 255;
		if (status == 0) println("The transaction server is paused");
		else			 println("Waiting for active transactions to complete (" + (status == 255 ? ">" : "") + status + ")");
	} else {				   // Success resuming
		printBig("Resume");
		ruler();
		println("The transaction server is up and running");
	}
}

// Show statistics, optionally enabling/disabling them or toggling the per-user view

public void showStats() {
	printBig("Statistics");

	// op bits: 1 enables and 2 disables statistics, and 4 is added when the per-user view is
	// expanded, e.g. /enablestats while expanded sends 5.
	int op = 0;

	if (req.getServletPath().equals("/enablestats"))
		op = 1;
	else if (req.getServletPath().equals("/disablestats"))
		op = 2;
	else if (req.getServletPath().equals("/toggle"))
		collapsed = !collapsed;
	// /toggle flips collapsed before this bit is set, so the toggling request already uses the new
	// view.
	if (!collapsed) op |= 4;
	String data = aTS.getStatistics(op);
	if (data == null) {
		println("The transaction server is not responding");
		return;
	}
	// Data is '#'-separated: a start time in milliseconds, then per transaction nine values and a
	// deadlock field that is "-" or a count n, followed by n pairs of detail tokens.
	StringTokenizer st = new StringTokenizer(data,"#");
	int cnt = st.countTokens();
	// Fewer than two tokens means a plain message such as statistics being disabled, so it is
	// printed as-is.
	if (cnt < 2) {
		println(data); // Disabled or No statistics
		return;
	}
	long start_time = Long.parseLong(st.nextToken());
	println("<I>Since " + new Date(start_time) + "</I>");
	startTableWide();
	newRow();
	printColHeads(heads);
	endRow();
	// At least one token follows the start time here; a record cut short throws
	// NoSuchElementException, which doShow's catch-all logs.
	do {
		newRow();
		for (int j = 0; j < 9; j++)
			printCol(st.nextToken());
		String dl = st.nextToken();
		if (!dl.equals("-")) {
			int dlc = Integer.parseInt(dl);
			// e.g. a deadlock field of "2" prints "2 (details below)" and then two sub-rows, each
			// with one cell and one cell spanning nine columns.
			printCol(dlc + (dlc > 0 ? " (details below)" : ""));
			if (dlc > 0) {
				for (int i = 0; i < dlc; i++) {
					endRowNewRow();
					printCol(st.nextToken());
					printColSpan(st.nextToken(),9);
				}
			}
		} else printCol("-");
		endRow();
	} while (st.hasMoreTokens());
	endTable();
	// The footnote names the key format in use: the ":user" suffix appears only when the view is
	// expanded.
	println("<br><i>*) pgm:&lt;transaction name&gt;" + (collapsed ? "" : ":user") + "</i><br>");
}

}
