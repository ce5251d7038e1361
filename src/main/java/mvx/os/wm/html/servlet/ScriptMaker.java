/*
 * Serves three SessionTester pages chosen by servlet path: recording a script, parsing and then
 * compiling one, and compiling only. Each page shows its form until a "script" value passes
 * isPlainName, then runs the action. Output goes to the response through the stream field, which
 * ScriptRecorder and MEScriptParser also write to through their static out fields. binpath and
 * srcpath are read from directory parameters in the static initializer, once per class load, and
 * sunCompile uses them to find sources and place classes. Recording draws a number from a sequence
 * in SeqHolder that all requests share.
 */
package mvx.os.wm.html.servlet;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.SysEntry;
import mvx.os.wm.html.SeqHolder;
import mvx.tst.common.MEScriptParser;
import mvx.tst.common.ScriptRecorder;

/**
 * Servlet for recording, parsing and compiling SessionTester scripts.
 */
public class ScriptMaker extends GenericSView
{

	/**
	 * Wraps the response output. It is set at the start of each action, before any code that
	 * writes to it runs.
	 */
	PrintStream stream;

	static String binpath = "";
	static String srcpath = "";

	/**
	 * Paths are tested by separate ifs; a path that matches none of them prints nothing.
	 */
	void doShow()
	{

		if (req.getServletPath().equals("/scriptrec"))
		{
			// A name containing "..", "/" or "\" is treated as missing, and the form is shown
			// again.
			if (req.getParameter("script") == null || !isPlainName(req.getParameter("script")))
			{
				doShowRecForm();
			}
			else
			{
				doShowRecord();
			}
		}

		if (req.getServletPath().equals("/parsescript"))
		{
			if (req.getParameter("script") == null || !isPlainName(req.getParameter("script")))
			{
				doShowParseForm();
			}
			else
			{
				doShowParse();
			}
		}

		if (req.getServletPath().equals("/compscript"))
		{
			if (req.getParameter("script") == null || !isPlainName(req.getParameter("script")))
			{
				doShowCompForm();
			}
			else
			{
				doShowComp();
			}
		}
	}

	void doShowRecForm()
	{
		head(
			"Create SessionTester Script @"
				+ getFullName(localName)
				+ ":"
				+ localPort);
		startForm("scriptrec");
		startTable();
		newRow();
		printCol("Save script as");
		printCol(inputText("script", "", 16, 16));
		endTable();
		println(inputSubmit("record", "Record"));
		endForm();
	}

	void doShowRecord()
	{
		String script = req.getParameter("script");
		stream = new PrintStream(out);
		head("Recording SessionTester Script " + script);
		SysEntry se;
		try
		{
			// Any failure to get a subsystem entry ends the page with a message.
			se = MvxSupervisor.getSubs("", 1);
		}
		catch (Exception ex)
		{
			println("Could not get interactive subs");
			return;
		}
		// The sequence under key "ScriptMaker" starts at 6900. The first recording gets 6900 and
		// each later one the next number, such as 6901 and then 6902. The lock on SeqHolder.class
		// keeps concurrent recordings from drawing the same value.
		int local = 6900;
		SeqHolder.Seq s;
		synchronized (SeqHolder.class)
		{
			Object o = SeqHolder.table.get("ScriptMaker");
			if (o == null)
			{
				o = new SeqHolder.Seq(local); // Start at 6900
				SeqHolder.table.put("ScriptMaker", o);
				s = (SeqHolder.Seq) o;
				s.value = local;
			}
			s = (SeqHolder.Seq) o;
			local = s.value;
			s.value++;
		}
		// Build a string array from parms
		String a = "-a" + se.getAddr();
		String p = "-p" + se.getPort();
		String s2 = "-s" + script;
		String l = "-l" + local;
		String c = "-c" + clientAddr;
		// The entry is handed back once its address and port have been copied into the arguments.
		MvxSupervisor.freeSubs(se);
		String[] parms = new String[5];
		parms[0] = a;
		parms[1] = p;
		parms[2] = s2;
		parms[3] = l;
		parms[4] = c;
		println("<basefont size=4>");
		println("<pre>");
		stream.flush();
		// Runner calls ScriptRecorder.main in its constructor, so recording runs on this request
		// thread and "Recording done." appears only after it returns.
		new Runner(parms);
		println("Recording done.");
		println("</pre>");
	}

	void doShowParseForm()
	{
		head(
			"Parse and compile SessionTester Script @"
				+ getFullName(localName)
				+ ":"
				+ localPort);
		startForm("parsescript");
		startTable();
		newRow();
		printCol("Saved script name");
		printCol(inputText("script", "", 16, 16));
		endRowNewRow();
		printCol("Renew values");
		printCol(inputText("rvals", "", 32, 128));
		endRowNewRow();
		printCol("User values");
		printCol(inputText("uvals", "", 32, 128));
		endRow();
		endTable();
		println(inputSubmit("parse", "Parse"));
		endForm();
	}

	void doShowParse()
	{
		String script = req.getParameter("script");
		String rvals = req.getParameter("rvals");
		String uvals = req.getParameter("uvals");
		stream = new PrintStream(out);
		head("Creating SessionTester Script " + script);
		// Build a string array from parms
		String s = "-s" + script;
		String c = "-c" + script;
		String p = "-b" + srcpath;
		// Slots 3 and 4 are filled only when rvals or uvals is posted; otherwise they stay null.
		String[] parms = new String[5];
		parms[0] = s;
		parms[1] = c;
		parms[2] = p;
		// Compress rvals
		if (rvals != null)
		{
			// Turns each literal "%2C" into a comma. Example "a%2Cb": the first pass finds index
			// 1, appends "a" and moves j to 4. The second pass finds none, adds ',' because j > 0
			// and stops. The tail "b" then gives "a,b".
			int i = 0;
			int j = 0;
			StringBuffer svals = new StringBuffer(100);
			while (true)
			{
				i = rvals.indexOf("%2C", j);
				if (j > 0)
					svals.append(',');
				if (i < 0)
					break;
				svals.append(rvals.substring(j, i));
				j = i + 3;
			}
			svals.append(rvals.substring(j));
			parms[3] = "-r" + svals;
		}
		if (uvals != null)
		{
			// Compress uvals
			int i = 0;
			int j = 0;
			StringBuffer svals = new StringBuffer(100);
			while (true)
			{
				i = uvals.indexOf("%2C", j);
				if (j > 0)
					svals.append(',');
				if (i < 0)
					break;
				svals.append(uvals.substring(j, i));
				j = i + 3;
			}
			svals.append(uvals.substring(j));
			parms[4] = "-u" + svals;
		}
		// Run the parser
		println("<basefont size=4>");
		println("<pre>");
		stream.flush();
		// The static out must be set before parseArgs and parse, which report through it.
		MEScriptParser parser = new MEScriptParser();
		MEScriptParser.out = stream;
		parser.parseArgs(parms);
		try
		{
			println("Parsing...");
			println("Source path " + srcpath);
			println("Bin path " + binpath);
			stream.flush();
			parser.parse();
			println("Parser finished.");
			println("Compiling...");
			stream.flush();
			// Launch sun's compiler
			String err = sunCompile(script + "ScriptPattern.java");
			if (err != null)
			{
				println("Errors:");
				println(err);
			}
			else
			{
				err = sunCompile(script + "Script.java");
				if (err != null)
				{
					println("Errors:");
					println(err);
				}
				else
				{
					println("Compiler finished.");
				}
			}
		}
		catch (Throwable ex)
		{
			println("Parser encountered an error:");
			ex.printStackTrace(stream);
		}

		println("</pre>");
	}

	void doShowCompForm()
	{
		head(
			"Compile SessionTester Script @"
				+ getFullName(localName)
				+ ":"
				+ localPort);
		startForm("compscript");
		startTable();
		newRow();
		printCol("Saved script name");
		printCol(inputText("script", "", 16, 16));
		endRow();
		endTable();
		println(inputSubmit("comp", "Compile"));
		endForm();
	}

	void doShowComp()
	{
		String script = req.getParameter("script");
		stream = new PrintStream(out);
		head("Compiling SessionTester Script " + script);
		// Build a string array from parms
		String s = "-s" + script;
		String c = "-c" + script;
		String p = "-b" + srcpath;
		String[] parms = new String[5];
		parms[0] = s;
		parms[1] = c;
		parms[2] = p;
		println("<basefont size=4>");
		println("<pre>");
		stream.flush();
		try {
			println("Compiling...");
			stream.flush();
			// Launch sun's compiler
			String err = sunCompile(script + "ScriptPattern.java");
			if (err != null)
			{
				println("Errors:");
				println(err);
			}
			else
			{
				err = sunCompile(script + "Script.java");
				if (err != null)
				{
					println("Errors:");
					println(err);
				}
				else
				{
					println("Compiler finished.");
				}
			}
		}
		catch (Throwable ex)
		{
			println("Compiler encountered an error:");
			ex.printStackTrace(stream);
		}

		println("</pre>");
	}

	/**
	 * Runs javac on one file under srcpath/mvx/tst/script, using the running class path and
	 * writing classes into binpath. Example: srcpath "/src" and script "FooScript.java" give
	 * "/src/mvx/tst/script/FooScript.java" on a system whose separator is "/". Returns null on
	 * success, the compiler output if it contains "error", or a message if the compiler class
	 * cannot be loaded or called.
	 */
	protected String sunCompile(String script)
	{
		String[] source = new String[5];
		source[0] = "-classpath";
		String classPath = System.getProperty("java.class.path");
		source[1] = classPath;
		source[2] = "-d";
		source[3] = binpath;
		String file = srcpath;
		// The separator is added only when srcpath does not already end with one, so "/src/" and
		// "/src" give the same path.
		if (!file
			.endsWith(System.getProperty("file.separator")))
		{
			file = file + System.getProperty("file.separator");
		}
		file =
			file
				+ "mvx"
				+ System.getProperty("file.separator")
				+ "tst"
				+ System.getProperty("file.separator")
				+ "script"
				+ System.getProperty("file.separator")
				+ script;
		source[4] = file;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// javac invoked via reflection
		try
		{
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos));
			// The compiler is looked up by name through reflection, so the JDK tools classes must
			// be on the class path at run time. Otherwise the catch returns the error text.
			Class cls = Class.forName("com.sun.tools.javac.Main");
			Object o = cls.newInstance();
			Method m =
				cls.getMethod("compile", new Class[] { 
					String[].class, PrintWriter.class });
			m.invoke(o, new Object[] {source, pw });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "Compiler could not be run: " + e;
		}

		// Success is judged only by whether the captured text contains "error".
		if (baos.toString().indexOf("error") != -1)
		{
			return baos.toString();
		}

		return null;
	}

	/**
	 * Accepts a name only if it has no "..", "/" or "\", so it stays a bare file name inside the
	 * script folders.
	 */
	private static boolean isPlainName(String name)
	{
		return name.indexOf("..") < 0
			&& name.indexOf('/') < 0
			&& name.indexOf('\\') < 0;
	}

	/**
	 * Not a thread: the constructor calls run directly.
	 */
	class Runner
	{
		Runner(String[] parms)
		{
			this.parms = parms;
			run();
		}
		String[] parms;
		public void run()
		{
			// The recorder prints through the servlet's current stream, so stream must already be
			// set.
			ScriptRecorder.out = stream;
			ScriptRecorder.main(parms);
		}
	}

	// parameters
	final static String[] pn_binpath =
		{ "tools", "ScriptMaker", "binpath" };
	final static String[] pn_srcpath =
		{ "tools", "ScriptMaker", "srcpath" };

	/**
	 * Parameters are read once when the class is loaded. The current values, "" at first, are
	 * passed in as defaults.
	 */
	static
	{
		initParameters();
	}

	static private void initParameters()
	{
		IMvxDirectory mdir =
			MvxDirectoryProvider.getDirectory(0);
		binpath = mdir.getParameterString("ServerView", pn_binpath, binpath);
		srcpath = mdir.getParameterString("ServerView", pn_srcpath, srcpath);
	}

	public static String version =
		"$Revision: /main/DEV_12/SP_12.4.6/7 $";
}
