/*
 * Serves a job search against the supervisor. Without a find parameter it shows a form; with one
 * it reads name, user, type and batch job number and lists matching jobs in a table. Type letters
 * become a bit mask, and findJobList is queried either by that mask or by batch number. Each job
 * row shows a colour-coded change value and, at request level 1, a kill link. Queued jobs from
 * listJobQueue can be appended, numbered with the same running counter.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.Enumeration;

import mvx.os.wm.api.AJob;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;

/**
 * Find job.
 *
 * Searches by job name, user, type and batch job number, optionally
 * including queued jobs.
 */
public class FindJob extends GenericSView {

	@Override
	void doShow() {
		// The presence of the submit button's "find" parameter, not its value, selects the result
		// page.
		if (req.getParameter("find") == null)
			doShowForm();
		else
			doShowResult();
	}

	void doShowForm() {
		String myName = getFullName(localName);

		head("Find Job @" + myName + ":" + localPort);

		startForm("findjob");

		startTable();
		newRow();
		printColNB("Job Name");
		printColNB(inputText("name", "", 18, 18));
		endRowNewRow();
		printColNB("User");
		printColNB(inputText("owner", prefUser, 18, 18));
		endRowNewRow();
		printColNB("Type (B/I/M/A)");
		printColNB(inputText("type", "", 4, 4));
		endRowNewRow();
		printColNB("Batch Job Number (Type B)");
		printColNB(inputText("bjno", "", 18, 18));
		endRowNewRow();
		printColNB("Queued");
		printColNB(inputCheck("queued", false));
		endRowEndTable();
		printbr("");
		println(inputSubmit("find", "Find"));

		endForm();
	}

	void doShowResult() {
		String name = req.getParameter("name");
		String owner = req.getParameter("owner");
		String type = req.getParameter("type");
		String bjno = req.getParameter("bjno");

		// Missing parameters become empty strings, so doFindJob can call length and indexOf
		// without null checks.
		name = name != null ? name : "";
		owner = owner != null ? owner : "";
		type = type != null ? type : "";
		bjno = bjno != null ? bjno : "";

		doFindJob(name, owner, type, bjno);
	}

	private void doFindJob(String pgm, String usr, String type, String bjno) {
		head("Find Job " + pgm + ":" + usr + ":" + type);
		int count = 1;
		int ntype = 0;
		String typeStr;

		/* find job type bit mask */
		if (type.length() > 0) {
			// Each letter, in either case, sets one bit, and letters not listed are ignored. For
			// example "bI" gives 0x2|0x1 = 0x3, and an empty type leaves the mask at 0.
			if (type.indexOf('B') != -1 || type.indexOf('b') != -1) {
				ntype |= 0x2;
			}
			if (type.indexOf('I') != -1 || type.indexOf('i') != -1) {
				ntype |= 0x1;
			}
			if (type.indexOf('M') != -1 || type.indexOf('m') != -1) {
				ntype |= 0x4;
			}
			if (type.indexOf('A') != -1 || type.indexOf('a') != -1) {
				ntype |= 0x8;
			}
			if (type.indexOf('S') != -1 || type.indexOf('s') != -1) {
				ntype |= 0x10;
			}
			if (type.indexOf('R') != -1 || type.indexOf('r') != -1) {
				ntype |= 0x20;
			}
			if (type.indexOf('D') != -1 || type.indexOf('d') != -1) {
				ntype |= 0x40;
			}
			if (type.indexOf('X') != -1 || type.indexOf('x') != -1) {
				ntype |= 0x80;
			}
			if (type.indexOf('Y') != -1 || type.indexOf('y') != -1) {
				ntype |= 0x100;
			}
			if (type.indexOf('Z') != -1 || type.indexOf('z') != -1) {
				ntype |= 0x200;
			}
			if (type.indexOf('T') != -1 || type.indexOf('t') != -1) {
				ntype |= 0x400;
			}
		}

		try {
			ASupervisor aSuper; // Supervisor access

			/* access supervisor */
			aSuper = new ASupervisor(p_superAddr, p_superPort);
			aSuper.check();

			/* show table headers and columns */
			startTableWide();

			// Level 1 adds a Command column, which each job row fills with its kill link.
			if (requestLevel == 1) {
				String[] head = { "No", "Type", "Location", "Name", "Id", "User", "Status", "Change", "Command" };
				printColHeads(head);
			} else {
				String[] head = { "No", "Type", "Location", "Name", "Id", "User", "Status", "Change" };
				printColHeads(head);
			}
			if (aSuper.isUp()) {
				/* find matching jobs */
				Enumeration en;
				
				// A non-blank batch number selects the overload that takes bjno, and the type mask
				// is then not passed.
				if(bjno.trim().length() == 0) {
					en = aSuper.findJobList(usr, "", pgm, ntype);
				} else {
					en = aSuper.findJobList(usr, "", pgm, bjno);					
				}

				/* iterate over all found jobs */
				while (en.hasMoreElements()) {
					AJob aJob = (AJob) en.nextElement();
					// The ASubs for the job's address and port feeds the location link and the job
					// and kill links.
					ASubs aSubs = new ASubs(aJob.getAddr(), aJob.getPort(), 0);

					newRow();

					/* show job type in human friendly format */
					switch (aJob.getType()) {
						case 1:
							typeStr = "Job:I";
							break;
						case 2:
							typeStr = "Job:B";
							break;
						case 4:
							typeStr = "Job:M";
							break;
						case 8:
							typeStr = "Job:A";
							break;
						default:
							typeStr = "Thread";
							break;
					}

					/* show change in human friendly format */
					int load = aJob.getChange();
					int bgColor = 0xfffff, fontColor = 0x000000;

					// Change 0 gives white on blue, 100 to 1000 gives black on yellow, and above
					// 1000 gives white on red. Values from 1 to 99 are printed without colour
					// below.
					if (load == 0) {
						bgColor = 0xff;
						fontColor = 0xffffff;
					}

					if (load >= 100 && load <= 1000) {
						bgColor = 0xffff00;
						fontColor = 0x000000;
					}

					if (load > 1000) {
						bgColor = 0xff0000;
						fontColor = 0xffffff;
					}

					printCol(new String[] {
							"" + count, typeStr,
							link("subs", aSubs),
							cmdLink("job", aJob.getName(), aSubs, "" + aJob.getId()),
							"" + aJob.getId(), aJob.getOwner(), aJob.getJobStatus() });

					if (load > 0 && load < 100)
						printCol(load);
					else
						printCol(fontColor, bgColor, "" + load);

					/* add kill job command */
					if (requestLevel == 1)
						printCol(cmdLink("killjob", "Kill", aSubs, "" + aJob.getId(), aJob.getName()));

					/* increment counter */
					count++;

					endRow();

				}
				
				// A checkbox parameter is sent only when the box is ticked, so null means queued
				// jobs are not wanted.
				if (req.getParameter("queued") != null) {
					en = aSuper.listJobQueue(usr);
					pgm = pgm.toUpperCase();

					// The queue filter is case-insensitive. A '*' turns it into a prefix match on
					// the text before the first '*' (for example "AB*C" matches names starting
					// "AB"). Without one the match is exact, and an empty name matches every
					// queued job.
					boolean genSearch = pgm.indexOf('*') >= 0;
					if (genSearch)
						pgm = pgm.substring(0, pgm.indexOf('*'));

					while (en.hasMoreElements()) {
						ASupervisor.QueueJob j = (ASupervisor.QueueJob) en.nextElement();

						if (pgm.length() != 0 && ((genSearch) ? (!j.JNA.toUpperCase().startsWith(pgm))
								: (!j.JNA.toUpperCase().equals(pgm))))
							continue;

						newRow();

						printCol("" + count);
						printCol("Job:B");
						printCol("Job Queue");
						printCol(j.JNA);
						printCol(j.BJNO);
						printCol(j.CHID);
						printCol("Queued");
						printCol(0xffffff, 0xff, "N/A");
						printCol("&nbsp;");

						endRow();

						/* increment counter */
						count++;

					}
				}

				// This is reached only when the supervisor is up.
				aSuper.release();
				endTable();
			}
		} catch (IOException ex) {
			// An IOException is logged, and the page stops wherever output had reached.
			KQLOG.WX(ex);
		}
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";

}
