/*
 * Trace counterpart of the debug pages. /trc/show lists trace users with deactivate links and
 * trace subsystems with their job counts, then offers a form to activate a user. /trc/set switches
 * one user through the supervisor. There are no start commands, so each status cell gets a null
 * command.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.Enumeration;

import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;

/**
 *View, activate and deactivate trace users.
 */
public class SetTrace extends GenericSView
{
	void doShow()
	{
		String cmd = req.getServletPath();
		if ( cmd . equals("/trc/show") )
		{
			doShowForm();
		}
		else if ( cmd . equals("/trc/set") )
		{
			doSetTrace();
		}
		else
		{
			head("Unknown command "+cmd);
		}
	}


	void doShowForm()
	{
		// The supervisor connection serves both tables and is released before the form is written;
		// an IOException is only logged.
		head("Work with trace users @"+getFullName(localName)+":"+localPort);

		try
		{
			ASupervisor aSuper = new ASupervisor(p_superAddr, p_superPort);
			aSuper.check();

			Enumeration en = aSuper.listTraceUsers();
			if ( en.hasMoreElements() )
			{
				printb("Active Trace Users");
				startTableBorder();
				do
				{
					newRow();
					String userName = (String)en.nextElement();
					printCol(userName);
					// The "0" is the off value, because doSetTrace treats any p1 other than "1" as
					// deactivation.
					printCol(cmdLink("trc/set", "Deactivate", aSuper, "0", userName) );
					endRow();
				}
				while ( en.hasMoreElements() );
				endTable();
			}

			// The 1024 is passed as findSubsList's second argument, where the debug page passes
			// 64.
			en = aSuper.findSubsList("", 1024);
			if ( en.hasMoreElements() )
			{
				printp("");
				printb("Active Trace Subsystems");
				startTableBorder();
				do
				{
					newRow();
					printColHeads( new String[] {"Type","Address", "Jobs","Status","Command"} );
					endRowNewRow();
					ASubs aSubs = (ASubs)en.nextElement();
					String sub = "Sub"+getFlagsBuf(aSubs.getFlags());
					if ( (aSubs.key!=null) && (aSubs.key.length()>0) )
					{
						sub += ':'+aSubs.key;
					}
					printCol(sub);

					printCol( link("subs", aSubs));

					// Refresh the state first, so a job count is printed only for a subsystem that
					// is up.
					aSubs.check();
					if ( aSubs.isUp() )
					{
						printCol( aSubs.getJobCount());
					}
					print(getStatusCmd( aSubs,
						"Subsystem"+getFlagsBuf(aSubs.getFlags()),
						null,
						null));

					aSubs.release();
					endRow();
				}
				while ( en.hasMoreElements() );
				endTable();
			}

			aSuper.release();

			printp("");
			printb("Activate a new trace user");

			startForm("/trc/set");
			startTable();
			newRow();
			printColHead(
				inputHidden("p1", "1")+	// on
				"User: ");
			printColNB(
				inputText("p2", "", 15, 15));

			printColNB(
				inputSubmit("set", "Activate"));
			endRow();
			endTable();
			endForm();
		}
		catch ( IOException ex )
		{
			KQLOG.E("SetTrace.doShowForm() - Trace view failed :"+ex);
		}
	}


	/**
	 * p1 equal to "1" activates and any other value deactivates. The supervisor is released right
	 * after setTraceUser, before the result is reported.
	 */
	void doSetTrace()
	{
		head("Set trace user @"+getFullName(localName)+":"+localPort);

		try
		{
			ASupervisor aSuper = new ASupervisor(p_superAddr, p_superPort);
			aSuper.check();

			boolean bSet = "1". equals(req.getParameter("p1"));
			String userName = req.getParameter("p2");
			// The name is HTML-escaped for the page but logged raw.
			println( (bSet ? "Activating" : "Deactivating") +" trace for user "+escape(userName)+"...<br>");
			boolean bActive = aSuper.setTraceUser(userName, bSet);
			aSuper.release();

			if ( bActive )
			{
				println("Trace "+(bSet ? "activated" : "deactivated")+" sucessfully.");
				KQLOG.L("User "+userName+" switched to trace mode for client "+clientAddr);
			}
			else
			{
				println("Trace "+(bSet ? "activation" : "deactivation")+" FAILED.");
				KQLOG.L("User "+userName+" could not switch to trace mode for client "+clientAddr);
			}
		}
		catch ( IOException ex )
		{
			KQLOG.E("SetTrace.doSetTrace() - Could not activate trace :"+ex);
			println("Could not activate trace: "+ex);
		}
	}
	/** version */
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
}
