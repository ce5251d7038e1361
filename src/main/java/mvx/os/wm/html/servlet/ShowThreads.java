/*
 * Renders an HTML table of the threads and jobs that a subsystem at the addr and port request
 * parameters reports. doShow writes the page head, connects through ASubs and stops with a message
 * if the subsystem is not up. It then walks listThreads and writes one numbered row per entry: a
 * type label, name, id, owner, status, change and CPU values colored by threshold, and start time.
 * At request level 1 an extra Command column carries a kill link for each row, and an IOException
 * is logged through KQLOG.WX.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import mvx.os.wm.api.AJob;
import mvx.os.wm.api.ASubs;
import mvx.util.KQLOG;

/**************************************************************************************************
Show threads
**************************************************************************************************/

public class ShowThreads extends GenericSView {
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";

/**************************************************************************************************
Process the HTTP request
**************************************************************************************************/

void doShow() {
	String		addr;			// address of subsystem
	int			port;			// port of subsystem

	addr = req.getParameter("addr");
	// A missing or non-numeric port throws NumberFormatException here, before the try block, so
	// the IOException handler does not catch it.
	port = Integer.parseInt(req.getParameter("port"));

	ASubs		aSubs = null;	// subsystem connection

	try {
		// Try to connect to the subsystem
		head("Threads: " + getFullName(addr) + ":" + port);
		aSubs = new ASubs(addr,port);
		aSubs.check();
  		if (!aSubs.isUp()) {
			println("Can not connect to subsystem " + getFullName(addr) + ":" + port);
			return;
		}

		// Row numbers shown in the No column start at 1.
		int thrdcount = 1; // Count threads and jobs
		Enumeration xe = aSubs.listThreads();

		startTableWide();
		newRow();
		printColHeads(new String[] {"No", "Type", "Name", "Id", "User", "Status", "Change", "CPU%", "Started" });
		// The Command header is only added at level 1, matching the extra cell written per row at
		// that level, so header and data column counts stay equal.
		if (requestLevel == 1) printColHead("Command");
		endRow();

		while (xe.hasMoreElements()) {
			newRow();
			AJob aJob = (AJob) xe.nextElement();
			// A start time of 0 is shown as "-" instead of a formatted date.
			String startTime = aJob.getStartTime() != 0 ? ymd8.format(new Date(aJob.getStartTime())) : "-";
			String type;
			// Only the exact codes 1, 2, 4 and 8 get a Job label; any other value, including a sum
			// of these bits, is labelled Thread.
			switch (aJob.getType()) {
				case 1:		type = "Job:I"; break;
				case 2:		type = "Job:B"; break;
				case 4:		type = "Job:M"; break;
				case 8:		type = "Job:A"; break;
				default:	type = "Thread"; break;
			}
			// Setup change color
			int rgb, fcol, load;
			// Change coloring: 0 gives the blue pair, 100 to 1000 the yellow pair with black text,
			// above 1000 the red pair, and anything else keeps the black pair set here.
			rgb = 0x000000;
			fcol = 0xFFFFFF;
			if ((load = aJob.getChange()) == 0) {
				rgb = 0x0000FF;
				fcol = 0xFFFFFF;
			}
			if (load >= 100 && load <= 1000) {
				rgb = 0xFFFF00;
				fcol = 0x000000;
			}
			if (load > 1000) {
				rgb = 0xFF0000;
				fcol = 0xFFFFFF;
			}
			int rgb1, fcol1, cpu;
			rgb1 = 0x000000;
			fcol1= 0xFFFFFF;
			// CPU coloring: 0 is blue, 11 to 40 yellow, above 40 red, and 1 to 10 or negative
			// values keep the default black pair.
			if ((cpu = aJob.getCpuUsage()) == 0) {
				rgb1 = 0x0000FF;
				fcol1= 0xFFFFFF;
			} else if (cpu > 10 && cpu < 41 ) {
				rgb1 = 0xFFFF00;
				fcol1= 0x000000;
			} else if (cpu > 40 ) {
				rgb1 = 0xFF0000;
				fcol1= 0xFFFFFF;
			}

			printCol(thrdcount);
			printCol(type);
			printCol(aJob.getName());
			int tid = aJob.getId();
			// The id is shown in decimal with a hex alternative, e.g. 255 and "0xff".
			printColAlt(Integer.toString(tid), "0x" + Integer.toHexString(tid));
			printCol(aJob.getOwner());
			printCol(aJob.getJobStatus());
			// Values from 1 to 99 are printed plain; everything else, including 0, is printed with
			// the pair chosen above, e.g. 50 is plain and 500 is on yellow.
			if(load > 0 && load < 100) {
				printCol(load);				
		    }else {
		    	printCol(fcol, rgb, "" + load);
		    }
			// CPU values from 1 to 10 are printed plain, so their default pair is never used; 0
			// and values above 10 get their color.
			if(cpu > 0 && cpu < 11) {
				printCol(cpu);				
			}else {
				printCol(fcol1, rgb1, Integer.toString(cpu));
			}
			printCol(startTime);
			if (requestLevel == 1) printCol(cmdLink("killthread", "Kill", aJob, "" + aJob.getId(), aJob.getName()));

			thrdcount++;
			endRow();
		}
		endTable();
		// The subsystem connection is released once the table is complete.
		aSubs.release();
	} catch (IOException ex) { KQLOG.WX(ex); }
}

}
