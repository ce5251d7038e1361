/*
 * Shows a form for starting a program as a job and, once the form is posted with "run", starts it
 * through RemoteJob and reports the outcome. doShow picks the form or the result by whether "run"
 * is present. Each rendered form stores a random token under "runjob_" in the shared
 * SViewServer.magics map. The result only starts a job if removing that token succeeds, so one
 * form can start at most one job. The menu title links back to runjob carrying the current request
 * values.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import mvx.os.wm.RemoteJob;
import mvx.os.wm.SysParms;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.os.wm.html.SViewServer;

public class RunJob extends GenericSView
{
	/**
	 * Gives a menu link only when a program name is in the request, and the link repeats all five
	 * values so the form reopens prefilled. cono must then be present as well, since it is trimmed
	 * directly.
	 */
	protected String getServletMenuTitle(String addr, int port)
	{
		String pgm = req.getParameter("pgm");
		if (pgm != null)
		{
			String usr = req.getParameter("usr");
			String type = req.getParameter("type");
			String cono = req.getParameter("cono").trim();
			String divi = req.getParameter("divi");
			String param =
				"pgm=" + pgm
					+ "&usr="
					+ usr
					+ "&type="
					+ type
					+ "&cono="
					+ cono
					+ "&divi="
					+ divi;
			return cmdLinkParm("runjob", "Run Job", param);
		}
		return null;
	}

	protected String[] getServletMenu(String addr, int port)
	{
		// This page has no sub-menu entries.
		return new String[0];
	}

	void doShow()
	{
		// check arguments
		if (req.getParameter("run") == null)
		{
			doShowForm();
		}
		else
		{
			doShowResult();
		}
	}

	void doShowForm()
	{
		head("Run Job @" + getFullName(localName) + ":" + localPort);
		startForm("/runjob");
		startTable();
		newRow();
		printColNB("Program:");
		printColNB(inputText("pgm", getReqParam("pgm", ""), 16, 16));
		endRowNewRow();
		printColNB("User:");
		printColNB(inputText("usr", getReqParam("usr", prefUser), 16, 16));
		endRowNewRow();
		printColNB("Company:");
		printColNB(inputText("cono", getReqParam("cono", ""), 3, 3));
		endRowNewRow();
		printColNB("Divison:");
		printColNB(inputText("divi", getReqParam("divi", ""), 3, 3));
		endRowNewRow();
		printColNB("Type:");
		String type = getReqParam("type", "Batch");
		if (type.equals("Batch"))
		{
			printColNB(
				"<SELECT NAME=\"type\"><OPTION SELECTED>Batch</OPTION><OPTION>Auto</OPTION></SELECT>");
		}
		else
		{
			printColNB(
				"<SELECT NAME=\"type\"><OPTION>Batch</OPTION><OPTION SELECTED>Auto</OPTION></SELECT>");
		}
		endRowEndTable();
		printbr("");
		println(inputSubmit("run", "Run"));
		// Post magic
		Random rand = new SecureRandom();
		// The token is a random long as text; doShowResult removes it again, which ties each
		// submit to one rendered form.
		String magic = String.valueOf(rand.nextLong());
		SViewServer.magics.put("runjob_" + magic, "");
		println(inputHidden("magic", magic));
		endForm();
		println(
			textSmall(
				"Note: If company is omitted, default company and division for user is used",
				true));
	}

	/**
	 * The default applies only when the parameter is absent; an empty value is returned as is.
	 */
	String getReqParam(String p, String d)
	{
		String pv = req.getParameter(p);
		return pv != null ? pv : d;
	}

	void doShowResult()
	{
		String pgm = req.getParameter("pgm");
		String usr = req.getParameter("usr");
		String type = req.getParameter("type");
		String comp = req.getParameter("cono").trim();
		String divi = req.getParameter("divi");
		// Company text is parsed digit by digit. Any non-digit leaves cono at -1, which is passed
		// on as is and shown as "Default". Example: "012" goes 0, 1, 12; "1a" gives -1.
		int cono = -1;
		if (comp.length() > 0)
		{
			int c = 0;
			for (int i = 0; i < comp.length(); i++)
			{
				char ch = comp.charAt(i);
				if (ch < '0' | ch > '9')
				{
					c = -1;
					break;
				}
				c = (c * 10) + ch - '0';
			}
			if (c >= 0)
				cono = c;
		}
		// flags is 2 unless type is "Auto", which selects 8.
		int flags = 2;
		// An empty user field is replaced by the system user from SysParms.
		if (usr.length() == 0)
		{
			usr = SysParms.getSYUSR();
		}
		if (type.equals("Auto"))
		{
			flags = 8;
		}
		pgm = pgm.toUpperCase();
		String magic = req.getParameter("magic");
		if (magic != null)
		{
			// remove returns null if the token was never issued or was already used, so a refresh
			// or replay falls through to the message at the end.
			if (SViewServer.magics.remove("runjob_" + magic) != null)
			{
				head(
					"Running Job "
						+ pgm
						+ "   User: "
						+ usr
						+ "   Company/Division: "
						+ (cono < 0
							? "Default"
							: (cono + " / " + divi)));
				RemoteJob rj = new RemoteJob(flags);
				int rc = rj.startExternal(pgm, cono, divi, "GB", usr);
				// Codes 2, 3 and 4 get their own messages; any other non-zero code points to the
				// supervisor's log.
				if (rc == 0)
				{
					String link =
						cmdLink(
							"job?addr="
								+ rj.returnedAddr
								+ "&port="
								+ rj.returnedPort
								+ "&p1="
								+ rj.returnedId,
							pgm);
					// The subsystem link is best effort: if check throws IOException the cell
					// shows "N/A", and release runs in either case.
					ASubs sub =
						new ASubs(
							rj.returnedAddr,
							rj.returnedPort);
					String subLink = null;
					try
					{
						sub.check();
						subLink = cmdLink("subs", sub.getVMName(), sub);
					}
					catch (IOException ioe)
					{
						subLink = "N/A";
					}
					finally
					{
						sub.release();
					}
					startTable();
					newRow();
					printColHeadSpan("Job Started", 2);
					endRowNewRow();
					printCol("User:");
					printCol(usr);
					endRowNewRow();
					printCol("Subsystem:");
					printCol(subLink);
					endRowNewRow();
					printCol("Job:");
					printCol(link);
					endRow();
					endTable();
				}
				else
				{
					if (rc == 2)
					{
						println("<b>Job NOT started:</b> User '"+escape(usr)+"' does not exist.");
					}
					else
					if (rc == 3)
					{
						println("<b>Job NOT started:</b> The system is overloaded.");
					}
					else
					if (rc == 4)
					{
						println("<b>Job NOT started:</b> The system is under maintenance.");
					}
					else
					{
						ASupervisor aSuper = new ASupervisor(p_superAddr, p_superPort);
						println("<b>Job NOT started.</b> Check system log " + cmdLink("showlog", "Log", aSuper));
					}
				}
				printbr("");
				printbr("");
				// The Back form carries the entered values without "run", so doShow renders the
				// form again prefilled. comp keeps the typed company text rather than the parsed
				// number.
				startForm("runjob");
				println(inputHidden("pgm", pgm));
				println(inputHidden("usr", usr));
				println(inputHidden("cono", comp));
				println(inputHidden("divi", divi));
				println(inputHidden("type", type));
				println(inputSubmit("back", "Back"));
				endForm();
				return;
			}
		}
		// Reached when no token was posted or it was not in the map.
		head(
			"Run job already issued or did not originate from a valid link.");
		return;
	}

	public static String version =
		"$Revision: /main/DEV_12/SP_12.4.6/11 $";
}
