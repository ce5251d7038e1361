/*
 * Serves the debug administration pages under /dbg/: the servlet path picks whether to list
 * debugger users and debug subsystems with an activation form, to switch a user's debug mode
 * through the supervisor, or to start a telnet, local or manual debugger session for one
 * subsystem. The subsystem rows in the list carry addr and port values, which the three start
 * methods parse back from the request. The port offset, telnet port and application root are
 * static and loaded once from the directory when the class is loaded. Every command is refused
 * while the directory reports debug as disabled.
 */
package mvx.os.wm.html.servlet;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxKbdMonitor;
import mvx.os.wm.SysInfo;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;

/**
 *View, activate and deactivate debugger users.
 */
public class SetDebug extends GenericSView
{

	/**
	 * Switches for the command links built in doShowForm: bRemoteEnabled gates the classpath
	 * lookup and the Remote link, and bTelnetEnabled gates both the Telnet and the Local links.
	 */
	boolean bTelnetEnabled = true;
	boolean bRemoteEnabled = true;
	boolean bLocalEnabled  = true;


	/**
	 * The debug-enabled check runs before any supervisor connection is opened. An unknown path
	 * gets only a heading and no body.
	 */
	void doShow()
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

		if ( ! mdir.getDebugEnabled() )
		{
			printBig("Debug not enabled in MOVEX.properties");
			printbr("");
			printbr("");
			printbr("Set 'boot.debug.enable=1' to enable debug");
			return;
		}

		String cmd = req.getServletPath();
		if ( cmd . equals("/dbg/show") )
		{
			doShowForm();
		}
		else if ( cmd . equals("/dbg/set") )
		{
			doSetDebug();
		}
		else if ( cmd . equals("/dbg/telnet") )
		{
			doStartTelnet();
		}
		else if ( cmd . equals("/dbg/local") )
		{
			doStartLocal();
		}
		else if ( cmd . equals("/dbg/manual") )
		{
			doStartManual();
		}
		else
		{
			head("Unknown command "+cmd);
		}
	}


	/**
	 * One supervisor connection, opened here and released after both listings, serves the user
	 * table and the subsystem table. An IOException anywhere is only logged, so the page stays as
	 * far as it was written.
	 */
	void doShowForm()
	{
		head("Work with debugger users @"+getFullName(localName)+":"+localPort);

		try
		{
			ASupervisor aSuper = new ASupervisor(p_superAddr, p_superPort);
			aSuper.check();

			Enumeration en = aSuper.listDebugUsers();
			if ( en.hasMoreElements() )
			{
				printb("Active Debugger Users");
				startTableBorder();
				do
				{
					newRow();
					String userName = (String)en.nextElement();
					printCol(userName);
					// The "0" is the off value, since doSetDebug treats any p1 other than "1" as
					// deactivation.
					printCol(cmdLink("dbg/set", "Deactivate", aSuper, "0", userName) );
					endRow();
				}
				while ( en.hasMoreElements() );
				endTable();
			}

			en = aSuper.findSubsList("", 64);
			if ( en.hasMoreElements() )
			{
				printp("");
				printb("Active Debug Subsystems");
				startTableBorder();
				do
				{
					newRow();
					// The header row sits inside the loop, so it is printed again above each
					// subsystem row.
					printColHeads( new String[] {"Type","Address", "Debug Port", "Jobs","Status","Command"} );
					endRowNewRow();
					ASubs aSubs = (ASubs)en.nextElement();
					String sub = "Sub"+getFlagsBuf(aSubs.getFlags());
					if ( (aSubs.key!=null) && (aSubs.key.length()>0) )
					{
						sub += ':'+aSubs.key;
					}
					printCol(sub);

					printCol( link("subs", aSubs));
					// The debug port is the subsystem port plus p_debugPort; with port 6000 and
					// offset 100 it is 6100, the same sum sent as dbgPort and used by the start
					// methods.
					printCol( aSubs. getPort() + p_debugPort);

					// Refresh the state before isUp; when the subsystem is down, no job count is
					// printed and debugCmd stays null for getStatusCmd.
					aSubs.check();

					String debugCmd	= null;
					String classPath = null;

					if ( aSubs.isUp() )
					{
						printCol( aSubs.getJobCount());

						String sourcePath = "";
						if ( bRemoteEnabled )
						{
							classPath = aSubs.getClassPath();
							sourcePath = SysInfo.getSourcePath(classPath);
							// Rewrite each source path entry under p_movexRoot as "*" plus the
							// remainder, with a separator forced after the star and ';' after
							// every entry; with root "C:\Movex_12" and a backslash separator,
							// "C:\Movex_12\src" becomes "*\src;" and "D:\lib" stays "D:\lib;".
							StringTokenizer st = new StringTokenizer(sourcePath, File.pathSeparator);
							StringBuffer sb = new StringBuffer(sourcePath.length());
							while ( st.hasMoreTokens() )
							{
								String tok = (String)st.nextToken();
								if ( tok.startsWith(p_movexRoot) )
								{
									sb.append("*");
									tok = tok.substring(p_movexRoot.length());
									if ( ! tok.startsWith(File.separator) )
									{
										sb.append(File.separator);
									}
									sb.append(tok);
								}
								else
								{
									sb.append(tok);
								}
								sb.append(';');
							}
							sourcePath = sb.toString();
							// Every file separator becomes a backslash, so "/opt/src" would be
							// sent as "\opt\src".
							sourcePath = sourcePath.replace(File.separatorChar, '\\');

							debugCmd = cmdFullLink(
								"http://127.0.0.1:"+p_clientPort+"/debug?" +
									"addr="+aSubs.getAddr() + "&" +
									"port="+aSubs.getPort() + "&" +
									"dbgPort="+(aSubs.getPort() + p_debugPort) + "&" +
									"srcPath="+sourcePath,
								"Remote");
						}

						if ( bTelnetEnabled )	debugCmd += " "+cmdLink("dbg/telnet",	"Telnet", aSubs);
						if ( bTelnetEnabled ) debugCmd += " "+cmdLink("dbg/local",		"Local", aSubs);
												// The Manual link is added for every running
												// subsystem, whatever the switches say.
												debugCmd += " "+cmdLink("dbg/manual",	"Manual", aSubs);

					}
					print(getStatusCmd( aSubs,
						"Subsystem"+getFlagsBuf(aSubs.getFlags()),
						null,
						debugCmd));


					// Each subsystem handle is released after its row is written.
					aSubs.release();
					endRow();
				}
				while ( en.hasMoreElements() );
				endTable();
			}

			aSuper.release();

			printp("");
			printb("Activate a new debugger user");

			// The form sends p1=1 (activate) and the typed user name as p2 to /dbg/set.
			startForm("/dbg/set");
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
			KQLOG.E("SetDebug.doShowForm() - Debug view failed :"+ex);
		}
	}


	/**
	 * Any p1 other than "1", a missing one included, deactivates. The boolean from setDebugUser
	 * picks both the page message and the log line, and an IOException is reported in the log and
	 * on the page.
	 */
	void doSetDebug()
	{
		head("Set debugger user @"+getFullName(localName)+":"+localPort);

		try
		{
			ASupervisor aSuper = new ASupervisor(p_superAddr, p_superPort);
			aSuper.check();

			boolean bSet = "1". equals(req.getParameter("p1"));
			String userName = req.getParameter("p2");
			// The name is HTML-escaped for the page but written raw to the log.
			println( (bSet ? "Activating" : "Deactivating") +" debugging for user "+escape(userName)+"...<br>");
			boolean bActive = aSuper.setDebugUser(userName, bSet);

			if ( bActive )
			{
				println("Debugger "+(bSet ? "activated" : "deactivated")+" sucessfully.");
				KQLOG.L("User "+userName+" switched to debug mode for client "+clientAddr);
			}
			else
			{
				println("Debugger "+(bSet ? "activation" : "deactivation")+" FAILED.");
				KQLOG.L("User "+userName+" could not switch to debug mode for client "+clientAddr);
			}
		}
		catch ( IOException ex )
		{
			KQLOG.E("SetDebug.doSetDebug() - Could not activate debugger :"+ex);
			println("Could not activate debugger: "+ex);
		}
	}


	/**
	 * The port is parsed before the try, so a missing or non-numeric port throws out of this
	 * method rather than reaching the catch.
	 */
	void doStartTelnet()
	{
		String addr	= req.getParameter("addr");
		int port	= Integer.parseInt(req.getParameter("port"));

		head("Telnet debugger activated @"+getFullName(addr)+":"+port);

		try
		{
			// Turn the keyboard monitor to debug for that subsystem, then offer a telnet link to
			// the supervisor host on p_telnetPort; any failure is only logged.
			MvxKbdMonitor.setDebug(addr, port);
			println( "Click on link to connect to debugger: "+
				cmdFullLink("telnet://"+p_superAddr+":"+p_telnetPort, "Telnet") );
			KQLOG.L("Activated telnet debugger for client "+clientAddr);
		}
		catch ( Exception ex)
		{
			KQLOG.E("SetDebug.doStartTelnet() - Debug connection failed :"+ex);
		}
	}


	/**
	 * Runs startdebug.cmd on the server host with the subsystem address, port, debug port and
	 * quoted source path; a subsystem that is down gets a message and no launch.
	 */
	void doStartLocal()
	{
		String addr	= req.getParameter("addr");
		int port	= Integer.parseInt(req.getParameter("port"));

		head("Starting local debugger @"+getFullName(addr)+":"+port);

		try
		{
			ASubs aSubs = new ASubs(addr, port);
			aSubs.check();
			if ( ! aSubs.isUp() )
			{
				out.println("Could not connect to debug subsystem "+aSubs);
				return;
			}

			String classPath = aSubs.getClassPath();
			String sourcePath = SysInfo.getSourcePath(classPath);

			String[] cmds = { "startdebug.cmd",
					aSubs.getAddr(),
					""+aSubs.getPort(),
					""+(aSubs.getPort() + p_debugPort),
					'"'+sourcePath+'"'
			};
			// The handle is released before exec, because every value the command needs is already
			// copied into cmds.
			aSubs.release();

			Runtime rt = Runtime.getRuntime();
			// exec starts the process without waiting for it, so the success message means only
			// that the launch did not throw.
			rt.exec(cmds);

			println( "Debugger started successfully");
			KQLOG.L("Started debugger for client "+clientAddr);
		}
		catch ( IOException ex)
		{
			KQLOG.E("SetDebug.doStartLocal() - Connection to local JVM failed :"+ex);
		}
	}


	/**
	 * Prints the settings to enter by hand in a JPDA socket debugger, with one source path entry
	 * per line.
	 */
	void doStartManual()
	{
		String addr	= req.getParameter("addr");
		int port	= Integer.parseInt(req.getParameter("port"));

		head("Manual debugger startup @"+getFullName(addr)+":"+port);

		try
		{
			ASubs aSubs = new ASubs(addr, port);
			aSubs.check();
			if ( ! aSubs.isUp() )
			{
				out.println("Could not connect to debug subsystem "+aSubs);
				return;
			}

			String classPath = aSubs.getClassPath();
			String sourcePath = SysInfo.getSourcePath(classPath);

			printb("Start debugging with following parameters:<p>");

			printb("Debug JPDA, protocol: Socket");
			printb("<br>Debug JVM address: "+aSubs.getAddr());
			printb("<br>Debug JVM port: "+(aSubs.getPort()+p_debugPort));
			printb("<br>Source path at server:<br>");
			sourcePath = sourcePath.replace(File.separatorChar, '\\');
			// The replacement above changes only file separators, so splitting on the path
			// separator still finds the same entries.
			StringTokenizer st = new StringTokenizer(sourcePath, File.pathSeparator);
			while ( st.hasMoreTokens() )
			{
				String tok = (String)st.nextToken();
				println(tok+"<br>");
			}
			aSubs.release();
		}
		catch ( IOException ex)
		{
			KQLOG.E("SetDebug.doStartManual() - Debug connection failed :"+ex);
		}
	}


	/**
	 * The -1 is only the default handed to getKbdServerPort.
	 */
	static int p_telnetPort=-1; // Set later, from the directory's keyboard server port
	/**
	 * These values are overwritten by initParameters once the class is loaded.
	 */
	static int p_debugPort	= 100;
	static int p_clientPort	= 19991;
	static String p_movexRoot	= "C:\\Movex_12";

    //===========================================================================

    /**
     *Initialize parameters, by reading server properties.
     */
	static
	{
		// The static block follows the field initializers in textual order, so the defaults are
		// assigned first and the directory values then replace them; placed above them, it would
		// have its values reset.
		initParameters();
	}

    /**
     *Initialize parameters, by reading server properties.
     */
	private static void initParameters()
	{
		// Read once per class load, so later directory changes are not picked up.
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		p_debugPort = mdir.getSubsDebugPortOffset();
		p_telnetPort= mdir.getKbdServerPort(p_telnetPort);
		p_movexRoot = mdir.getAppRootPath();
	}

	/** version */
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";
}
