package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import mvx.os.wm.api.ASubs;
import mvx.util.KQLOG;

/**************************************************************************************************
Maps /ramdb: Show the RamDb (QTEMP) tables of a subsystem or of one of its jobs, and the records
of a table through one of its indexes
**************************************************************************************************/

public class ShowRamDb extends GenericSView {

	// Records shown at a time
	static final int PAGE = 25;

// Lists the tool links specific for this servlet

protected String getServletMenuTitle(String addr, int port) {
	String tid = req.getParameter("p1");
	return cmdLink("ramdb", "RamDB", addr, port, tid != null ? tid : "0");
}

protected String[] getServletMenu(String addr, int port) {
	String tid = req.getParameter("p1");
	if (tid == null || tid.equals("0")) return null;
	return new String[] {cmdLink("job", "Job", addr, port, tid)};
}

/**************************************************************************************************
This servlet also supports the following command line parameters:
**************************************************************************************************/

//	p1			Selected thread id (0 = all jobs of the subsystem).
//	p2			Selected table.
//	p3			Selected index (LF).
//	p4			First record shown.

/**************************************************************************************************
Process the HTTP request
**************************************************************************************************/

void doShow() {
	String addr = req.getParameter("addr");
	int port = Integer.parseInt(req.getParameter("port"));
	int tid = 0;
	if (req.getParameter("p1") != null)
		tid = Integer.parseInt(req.getParameter("p1"));
	String table = req.getParameter("p2");
	String lf = req.getParameter("p3");
	int from = 0;
	if (req.getParameter("p4") != null)
		from = Integer.parseInt(req.getParameter("p4"));

	try {
		// Try to connect to the subsystem
		head("RamDB: " + getFullName(addr) + ":" + port + (tid != 0 ? ":" + tid : ""));
		ASubs aSubs = new ASubs(addr,port);
		aSubs.check();
		if (!aSubs.isUp()) {
			println("Can not connect to subsystem " + getFullName(addr) + ":" + port);
			return;
		}

		// The tables of the selected job, or of all jobs
		ArrayList infos = new ArrayList();
		Enumeration xe = aSubs.getRamDbInfos();
		while (xe.hasMoreElements()) {
			ASubs.RamDbInfo info = (ASubs.RamDbInfo) xe.nextElement();
			if (tid == 0 || info.jobId == tid)
				infos.add(info);
		}
		if (infos.size() == 0) {
			println("There is no RamDb table.");
			aSubs.release();
			return;
		}

		ASubs.RamDbInfo chosen = null;
		startTableWide();
		newRow();
		printColHeads(new String[] {"Job", "Name", "User", "Table", "Records", "Size", "Type", "Indexes" });
		endRow();
		for (int i = 0; i < infos.size(); i++) {
			ASubs.RamDbInfo info = (ASubs.RamDbInfo) infos.get(i);
			if (info.table.equals(table)) chosen = info;
			String indexes = "";
			for (int j = 0; j < info.indexes.length; j++)
				indexes += cmdLink("ramdb", info.indexes[j], addr, port, "" + info.jobId, info.table, info.indexes[j], "0") + " ";
			newRow();
			printCol(cmdLink("job", "" + info.jobId, aSubs, "" + info.jobId));
			printCol(info.jobName);
			printCol(info.jobUser);
			printCol(info.table);
			printCol(info.recordCount);
			printCol(Long.toString(info.sizeBytes));
			printCol(escape(info.type));
			// no index built yet: the records in the order of the first one
			printCol(indexes.length() > 0 ? indexes : cmdLink("ramdb", "Records", addr, port, "" + info.jobId, info.table, "", "0"));
			endRow();
		}
		endTable();

		// The records from p4 through the index p3 of the chosen table
		if (chosen != null) {
			println("<br><b>Records of " + chosen.table + (lf != null && lf.length() > 0 ? " by index " + escape(lf) : "") + "</b>");
			xe = aSubs.getRamDbRecords(chosen.jobId, chosen.table, lf, from, from + PAGE);
			startTableWide();
			// the first row holds the field names
			for (boolean heads = true; xe.hasMoreElements(); heads = false) {
				String[] rec = (String[]) xe.nextElement();
				newRow();
				for (int i = 0; i < rec.length; i++) {
					if (heads) printColHead(rec[i]);
					else printCol(escape(rec[i]));
				}
				endRow();
			}
			endTable();
			String nav = "";
			if (from > 0)
				nav += cmdLink("ramdb", "Previous", addr, port, "" + chosen.jobId, chosen.table, lf, "" + Math.max(0, from - PAGE)) + " ";
			if (from + PAGE < chosen.recordCount)
				nav += cmdLink("ramdb", "Next", addr, port, "" + chosen.jobId, chosen.table, lf, "" + (from + PAGE));
			printbr(nav);
		}
		aSubs.release();
	} catch (IOException ex) { KQLOG.WX(ex); }
}

}
