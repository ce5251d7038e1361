/*
 * Serves an HTML page that either shows a form of load-test settings or, when the run parameter is
 * present, runs the test and reports on it. A run first reserves a block of client numbers from
 * the shared SeqHolder table and resets the MEScriptPlayer counters. It then starts one
 * RunnerThread per client and blocks on MEScriptPlayer.readyCount until successes plus failures
 * reach the client count. Each RunnerThread loads a script player class by name, hands it
 * command-line style arguments and runs a session; on any error it counts a failure and wakes the
 * waiting request. The dispatcher port passed to every client is read from the directory when the
 * class loads.
 */
package mvx.os.wm.html.servlet;

import java.io.PrintStream;

import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.html.SeqHolder;
import mvx.tst.common.MEScriptPlayer;

/**
 * Test launcher used from the internet
 * 
 */
public class WebRunner extends GenericSView 
{
	//-------------------------------------------
	// Constants
	//-------------------------------------------
	private static int                 DISPATCHER_DEFAULT_PORT = 9973;

	//-------------------------------------------
	// Variables
	//-------------------------------------------
	static int    p_port = DISPATCHER_DEFAULT_PORT;
	/**
	 * Seed for client numbers, used only when the shared sequence is first created. doShowResult
	 * then overwrites it with the start of the reserved block.
	 */
	int           local  = localPort+3333;
	PrintStream   stream;
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";

	static {
		initParameters();
	}
	//-------------------------------------------
	//-------------------------------------------
	void doShow()
	{
		if (req.getParameter("run") == null) {
			doShowForm();
		} else {
			doShowResult();
		}
	}

	//-------------------------------------------
	//-------------------------------------------
	void doShowForm() 
	{
		head("Run SessionTester @"+getFullName(localName)+":"+localPort);
		startForm("webtest");
		startTable();
		newRow();printCol("Test script name");
		printCol(inputText("script", "", 16, 32));
		endRowNewRow();printCol("Number of clients");
		printCol(inputText("clients", "1", 5, 5));
		endRowNewRow();printCol("Number of logon loops");
		printCol(inputText("logons", "1", 5, 5));
		endRowNewRow();printCol("Number of program loops");
		printCol(inputText("loops", "1", 5, 5));
		endRowNewRow();printCol("Number of transactions");
		printCol(inputText("trans", "1", 5, 5));
		endRowNewRow();printCol("User time percentage");
		printCol(inputText("wait", "0", 5, 5));
		endRowNewRow();printCol("Startup delay (ms)");
		printCol(inputText("delay", "0", 5, 5));
		endRowNewRow();printCol("Debug level (0-4)");
		printCol(inputText("debug", "1", 5, 5));
		endRowNewRow();printCol("Check results");
		printCol(inputCheck("check", false));
		endRow();
		endTable();
		println(inputSubmit("run","Run"));
		endForm();
	}

	//-------------------------------------------
	//-------------------------------------------
	void doShowResult() 
	{
		String script = req.getParameter("script");
		stream        = new PrintStream(out);
		head("Running SessionTest " + script);
		println("<basefont size=4>");
		// parseInt throws NumberFormatException for a missing or non-numeric field, and this
		// happens before any thread is started.
		int nLogons = Integer.parseInt(req.getParameter("logons"));
		int nClients = Integer.parseInt(req.getParameter("clients"));
		int nLoops  = Integer.parseInt(req.getParameter("loops"));
		int nTrans  = Integer.parseInt(req.getParameter("trans"));
		int waitRatio = Integer.parseInt(req.getParameter("wait"));
		int delay = Integer.parseInt(req.getParameter("delay"));
		int debug = Integer.parseInt(req.getParameter("debug"));
		boolean bCheck = req.getParameter("check")!=null;

		// Reserves nClients consecutive numbers across concurrent requests. If the sequence is at
		// 5000 and nClients is 3, this run uses 5000 to 5002 and the sequence moves to 5003.
		synchronized(SeqHolder.class) {
			Object o = SeqHolder.table.get("WebRunner");
			if (o == null) {
				o = new SeqHolder.Seq(local);
				SeqHolder.table.put("WebRunner", o);
			}
			SeqHolder.Seq s = (SeqHolder.Seq)o;
			local = s.value;
			s.value += nClients;
		}

		println("<pre>");
		println("Running: "+nLogons+" logons * "+nClients+" clients * "+nLoops+" loops * "+nTrans+" transactions. ");
		println("User time: "+waitRatio+"%");
		flush();
		
		long time  = System.currentTimeMillis();
		MEScriptPlayer.setStream(stream);

		// reset the counters before any runner thread can update them
		synchronized(MEScriptPlayer.readyCount) {
			MEScriptPlayer.readyCount[0] = 0;
			MEScriptPlayer.failedCount = 0;
		}
		for (int i=0;i<nClients;i++) {
			String[] parms = new String[8];
			int pc = 0;
			parms[pc++] = "/l" + Integer.toString(local++);
			parms[pc++] = "/o" + nLoops;
			parms[pc++] = "/t" + nTrans;
			parms[pc++] = "/m" + waitRatio;
			parms[pc++] = "/p" + p_port;
			parms[pc++] = "/d" + debug;
			parms[pc++] = "/n" + nLogons;
			// Without Check results the /f flag is passed; otherwise a single space fills the
			// eighth slot.
			parms[pc++] = !bCheck?"/f":" ";
			// The script class name gets the suffix Script, and the constructor starts the thread
			// at once.
			new RunnerThread(script + "Script", parms, i, delay);
		}	
		synchronized(MEScriptPlayer.readyCount) {
			// Loops on the condition because wait can return before all clients are done. Any
			// exception from wait ends the wait early, and the counts are printed as they stand.
			while(MEScriptPlayer.readyCount[0]+
					MEScriptPlayer.failedCount < nClients)                                        
			{
				try {
					MEScriptPlayer.readyCount.wait();
				} catch(Exception ex) {
					break;
				}
			}
		} // synchronized

		// Elapsed time in milliseconds. The report divides by 1000 in integer arithmetic, so 2999
		// ms shows as 2.
		int total = (int)(System.currentTimeMillis()-time);	                
		println("All scripts done.<br>Successful: "+MEScriptPlayer.readyCount[0]+
				"<br>Failed: "+MEScriptPlayer.failedCount+
				"<br>Time: "+total/1000);
		println("</pre>");
	}

	//-------------------------------------------
	// exec the Script object in a separate thread
	//-------------------------------------------
	class RunnerThread extends MvxThread 
	{
		String[] parms;
		int nr;
		String script;
		int delay = 0;

		/**
		 * The fields are set before start(), so the new thread sees them.
		 */
		RunnerThread(String s, String[] parms, int nr, int delay) 
		{
			script = s;
			this.parms = parms;
			this.nr = nr;
			this.delay = delay;
			start();
		}

		public void runThread()
		{
			setName("WebRunner.thread");
			try {
				// A missing or wrong-type class, or a failed instantiation, falls to the outer
				// catch. That catch counts a failure but prints no FAILED line.
				MEScriptPlayer mp = (MEScriptPlayer)Class.forName("mvx.tst.script."+script).newInstance();				
				mp.threadNo = nr;	
				// Staggers client starts: with delay 500, client 3 sleeps 1500 ms.
				Thread.sleep(delay*nr);
				try {
					mp.parseArgs(parms);
					mp.runSession();                                                              
				} catch(Throwable t) {
					// The increment and notifyAll run under the same monitor as the waiting loop,
					// so the request thread wakes and rechecks its condition.
					synchronized(MEScriptPlayer.readyCount) {
						MEScriptPlayer.failedCount++;
						MEScriptPlayer.readyCount.notifyAll();
					}
					t.printStackTrace(WebRunner.this.stream);	
					WebRunner.this.println(""+mp.threadNo+":FAILED");
					WebRunner.this.println("Ready: "+(MEScriptPlayer.readyCount[0]+MEScriptPlayer.failedCount));
				}
			} catch (Exception ex) {
				synchronized(MEScriptPlayer.readyCount) {
					MEScriptPlayer.failedCount++;
					MEScriptPlayer.readyCount.notifyAll();
				}
				ex.printStackTrace(WebRunner.this.stream);
			}
		}
	}

	//-------------------------------------------
	// Get parameters from MvxDirectory
	//-------------------------------------------
	private static void initParameters() 
	{
		// Replaces the default port with the dispatcher port from the directory. This runs once,
		// from the static initializer.
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		p_port = mdir.getMeDispatcherPort();
	}
}
