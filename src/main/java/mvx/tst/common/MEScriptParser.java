/*
 * Reads a recorded client/server session from a binary file and writes two Java sources under
 * classPath/mvx/tst/script: an abstract "<className>ScriptPattern" class with one check or prepare
 * method per screen record, and a "<className>Script" subclass whose runScript replays the
 * recorded commands in order. main sets defaults, parseArgs overrides them, and parse makes two
 * passes over the same file. findPgm scans up to the first MVXRUN to learn the starting display,
 * then the second pass sends each tagged command to a writer method. Record buffers are decoded
 * with display classes loaded by reflection in loadDisplay. Fields such as curDsp*, bufMode,
 * rvals/uvals, vars, mdbRefs and the end-session flags carry state from one call to the next, and
 * the head writers must run before any record and the tail writers after the stream ends.
 */
package mvx.tst.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import mvx.dsp.common.GenericDSP;
import mvx.dsp.common.movexExplorer.MEDSPAdapter;
import mvx.util.MvxHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 Parses a recorded session script and generates the Java sources
 of a test script and its script pattern from it.
 */

public class MEScriptParser
{

	/**
	 * All parser diagnostics go through println to this stream, which flushes after each line, so
	 * reassigning it redirects the log.
	 */
	public static PrintStream out = System.err;
	static final boolean bDebug = false;
	/**
	 * Set by the first MVXRUN so that the generated "for(loopNo...)" opening is written only once;
	 * parseMVXKILLSERVER writes the matching closing brace.
	 */
	boolean bLoopStarted = false;
	int transLevel = 0;

	/**
	 * className is the prefix of both generated class names, classPath the output base directory,
	 * and scriptName the recorded input file.
	 */
	String className;
	String classPath;
	String scriptName;

	/**
	 * The stream is opened twice: findPgm reads it and closes it, and parse then reopens it from
	 * the start.
	 */
	FileInputStream fin;
	/**
	 * fout receives the ScriptPattern source and fouts the Script source; most writers append to
	 * one or both while the input is read.
	 */
	PrintWriter fout;
	PrintWriter fouts;

	int state = 0;
	/**
	 * Incremented after each decoded record, so every generated method name check<format>_<n> or
	 * prepare<format>_<n> is unique across the pattern class.
	 */
	int formatCount = 0;
	/**
	 * Counts bookmark test-data entries: an odd count opens a timed transaction loop in the
	 * script, and an even count closes it.
	 */
	int bookCount = 0;
	/**
	 * Holds the X0DATA value that followed an SFLALL command in an ICFCMD check record;
	 * writeBufContent uses it as the format name for later records whose format is blank.
	 */
	String SFLAll = "";

	/**
	 * The current display: its class, an instance that supplies field metadata, its fully
	 * qualified name, and the variable name used for it in the generated code.
	 */
	Class curDspClass = null;
	GenericDSP curDspInst = null;
	String curDspName = null;
	String curDspVar = null;
	/**
	 * newDspVar is set when loadDisplay registers a new display variable, so that writeBufContent
	 * declares it as a field; chgDspVar is set when the current variable changes, so that the next
	 * generated method starts with setDSP.
	 */
	String newDspVar = null;
	String chgDspVar = null;
	/**
	 * Subfile data captured from an ICFCMD SFL command in a check buffer; it is used once as the
	 * format name for the next blank-format record and then cleared.
	 */
	String sflSave = null;
	/**
	 * bufMode values: IN_BUF for read buffers, whose fields become checks, and OUT_BUF for write
	 * buffers, whose fields become assignments.
	 */
	static final int IN_BUF = 1;
	static final int OUT_BUF = 2;
	/**
	 * Maps each generated display variable name to its class name; writeInit emits one
	 * construction per entry.
	 */
	MvxHashtable dspVars = new MvxHashtable();

	public static void main(String[] args) {
		// Defaults are set before parseArgs, which exits when given fewer than three arguments, so
		// the defaults only fill in options that were not supplied.
		MEScriptParser parser = new MEScriptParser();
		parser.classPath = "./";
		parser.className = "POS015_";
		parser.scriptName = "POS015.dsp";
		parser.parseArgs(args);
		try {
			parser.parse();
		}
		catch(Exception ex) {
			println("Parser encountered an error:");
			ex.printStackTrace(out);
		}
	}

	/**
	 * Emits the package, the imports and the opening of the abstract pattern class, plus a field
	 * for the display found by findPgm, so it depends on curDspName and curDspVar already being
	 * set. The class body is left open for the generated methods, and writeTail closes it.
	 */
	void writeHead() {
		fout.println("package mvx.tst.script;\n");
		fout.println("import java.util.Hashtable;\n");
		fout.println("import mvx.dsp.common.movexExplorer.MEDSPAdapter;\n");
		fout.println("abstract class "+className+"ScriptPattern extends mvx.tst.common.MEScriptPlayer\n{\n");
		fout.println("\t"+curDspName+" "+curDspVar+";\n");
	}

	/**
	 * Emits the Script class with a main that exits with 0 or 1, and a runSession that calls
	 * initDSP, setDSP, initSession, startSession, runScript and stopSession. It then opens
	 * runScript, whose body is filled by the command parsers and closed by writeScriptTail.
	 */
	void writeScriptHead() {
		fouts.println("package mvx.tst.script;\n");
		fouts.println("import java.util.Hashtable;\n");
		fouts.println("import mvx.util.KQLOG;\n");
		fouts.println("import mvx.os.movexExplorer.MEConstants;\n");
		String script = className+"Script";
		fouts.println("public class "+className+"Script extends "+className+"ScriptPattern\n{\n");
		fouts.println("\tpublic " + className+"Script() {;}\n");
		fouts.println("\tpublic static void main(String args[])\n\t{");
		fouts.println("\t\t"+script+" player=new "+script+"();");
		fouts.println("\t\tplayer.parseArgs(args);");
		fouts.println("\t\tif(player.runSession()) {\n\t\t\tSystem.exit(0);\n\t\t}\n\t\telse {\n\t\t\tSystem.exit(1);\n\t\t}\n\t}\n");
 		fouts.println("\tpublic boolean runSession()\n\t{");
		fouts.println("\t\tinitDSP();");
		fouts.println("\t\tsetDSP("+curDspVar+");");
		fouts.println("\t\tinitSession();");
		fouts.println("\t\tif(!startSession()) {\n\t\t\treturn false;\n\t\t}");
		fouts.println("\t\tboolean bOK=runScript();");
		fouts.println("\t\tstopSession(bOK);\n\t\treturn bOK;\n\t}\n");
		fouts.println("\tboolean runScript()\n\t{\n\t\tboolean bScriptError=false;\n");
	}

	/**
	 * Emits initDSP. For each registered display it constructs the object, gives it a new
	 * Interactive as WW, shares that WW with the adapter in DSPImpl, and constructs one
	 * "<mdb>_dir" object for each MDB name that mdbRefs holds for that display class.
	 */
	void writeInit() {
		MvxHashtable.Enumerator en
		 = (MvxHashtable.Enumerator)dspVars.elements();
		fout.println("\tpublic void initDSP()\n\t{");
		while(en.hasMoreElements()) {
			// nextElement only advances the enumerator; the key and value of the current entry are
			// then read back from it.
			en.nextElement();
			String dspVar=(String)en.getKey();
			String dspName=(String)en.getValue();
			fout.println("\t\t"+dspVar+"=new "+dspName+"();");
			fout.println("\t\t"+dspVar+".WW=new mvx.app.common.Interactive();");
			fout.println("\t\t((MEDSPAdapter)"+dspVar+".DSPImpl).WW="+dspVar+".WW;");
			// mdbRefs is keyed by the fully qualified display class name, the same string stored
			// as the value in dspVars.
			Hashtable mdbVars = (Hashtable)mdbRefs.get(dspName);
			if(mdbVars != null) {
				Enumeration enV = mdbVars.elements();
				while(enV.hasMoreElements()) {
					String mdbName = (String)enV.nextElement();
					fout.println("\t\t"+dspVar+"."+mdbName+"_dir=new "
					 +"mvx.db.dta." + mdbName + "();");
				}
			}
		}
		fout.println("\n\t}\n");
	}

	void writeTail() {
		// initDSP is written last so that it covers every display and MDB found while the records
		// were decoded.
		writeInit();
		println("Finished pattern");
		fout.println("}\n");
	}

	/**
	 * Closes runScript so that it returns !bScriptError, then declares each captured variable
	 * collected in vars as a field of the Script class.
	 */
	void writeScriptTail() {
		println("Finished script");
		fouts.println("\t\treturn !bScriptError;\n\t}");
		Enumeration en = vars.elements();
		while(en.hasMoreElements()) {
			String var = (String)en.nextElement();
			fouts.println("\t"+var);
		}
		fouts.println("\n}\n");
	}


	/**
	 * The match is a substring search in the list, so "ICFCTL" gives "put", "ABC100" gives "load",
	 * and a fragment such as "ICF" would also give "put".
	 */
	String getLoadName(String format) {
		String sysFormats = "ICFCMD ICFCTL MEAFMT";
		if(sysFormats.indexOf(format) >= 0)
			return "put";
		return "load";
	}

	String getUnloadName(String format) {
		String sysFormats = "ICFCMD ICFCTL MEAFMT";
		if(sysFormats.indexOf(format) >= 0)
			return "get";
		return "unload";
	}

	/**
	 * Maps a record format to a display class and makes it current, returning false after logging
	 * when the class cannot be loaded or instantiated. System formats keep the current display.
	 * For other formats the third character is replaced by 'S' and the name is cut to six
	 * characters, so "ABC100A1" becomes "ABS100", giving the variable "dspABS100" and the class
	 * "mvx.dsp.obj.ABS100DSP".
	 */
	boolean loadDisplay(String format) {
		StringBuffer dspName = new StringBuffer(format);
		String  sysFormats = "ICFCMD ICFCTL MEAFMT";

		String oldDspVar = curDspVar;

		String className;
		boolean bSysFormat = sysFormats.indexOf(format) >= 0;
		if(bSysFormat)
			className = curDspName;
		else {
			dspName.setCharAt(2,'S');
			dspName.setLength(6);
			dspName.append("");
			curDspVar = "dsp"+dspName;
			dspName.append("DSP");
			// A first sighting registers the variable and marks it in newDspVar, so that
			// writeBufContent declares it as a field in the pattern.
			if(!dspVars.containsKey(curDspVar)) {
				dspVars.put(curDspVar, "mvx.dsp.obj."+dspName);
				newDspVar = curDspVar;
			}

			// Any change of variable from the previous one sets chgDspVar, and the next generated
			// method then begins with setDSP.
			if(oldDspVar == null || !curDspVar.equals(oldDspVar)) {
				chgDspVar = curDspVar;
			}

			className = "mvx.dsp.obj." + dspName;
		}

		try {
		  	// An existing instance of the same class is reused; parseMVXRUN sets curDspInst to
		  	// null to force a fresh instance after each program start.
		  	if(curDspName.equals(className) && curDspInst != null) {
				return true;
			}
			curDspClass = Class.forName(className);
			curDspName = className;
			curDspInst = (GenericDSP) curDspClass.newInstance();
			return true;
		}
		catch(ClassNotFoundException ex) {
			println("Could not load class " + className);
		}
		catch(SecurityException ex) {
			println("Security violation in " + className);
		}
		catch(Exception ex) {
			println("Error loading " + className);
			ex.printStackTrace(out);
		}
		return false;
	}

	/**
	 * Lazily caches the adapter class, whose public fields are searched for names that the display
	 * class lacks.
	 */
	private Class idsp;
	public Class getImpl() {
		if(idsp == null)
			return (idsp = mvx.dsp.common.movexExplorer.MEDSPAdapter.class);
		return idsp;
	}

    /**
     * Emits one assignment into the open prepare method for a field of a system-format record. The
     * field type comes from reflection: normal formats look on the display class first and then on
     * the adapter, system formats look on the adapter first and then on the display, and PXFKEY is
     * always a char on WW. ifield records a hit on the adapter, which turns the target into
     * ((MEDSPAdapter)(var.DSPImpl)). A field found on neither is logged and skipped.
     */
    public void putDspField(String formatName, String fieldName, String value) {

		boolean ifield = false;
		String start="";
		String end = "";
		String typeName;

		if(!checkIfSysFormat(formatName)) {
			try {
				Field field = curDspClass.getField(fieldName);
				typeName = field.getType().getName();
			}
			catch(java.lang.NoSuchFieldException ex) {
				try {
					Field field = getImpl().getField(fieldName);
					typeName = field.getType().getName();
					ifield = true;
				}
				catch(java.lang.NoSuchFieldException ex2) {
					println("Could not load field "+fieldName+"for "+curDspClass.getName());
					return;
				}
			}
		}
		else {
			if(fieldName.equals("PXFKEY")) {
				typeName = "char";
			}
			else {
				try {
					Field field = getImpl().getField(fieldName);
					typeName = field.getType().getName();
					ifield = true;
				}
				catch(java.lang.NoSuchFieldException ex2) {
					try {
						Field field = curDspClass.getField(fieldName);
						typeName = field.getType().getName();
					}
					catch(java.lang.NoSuchFieldException ex) {
						println("Could not load field "+fieldName+" for "+curDspClass.getName()+"."+formatName);
						return;
					}
				}
			}
		}
		// Examples of emitted statements: an MvxString with "ABC" gives .moveLeftPad("ABC"); and
		// an empty one gives .clear();. Numbers give =value;. A boolean "1" gives =true;. A char
		// "A" gives =0x41;, and an empty char becomes a blank, giving =0x20;.
		if(typeName.endsWith("MvxString")) {
			typeName = "MvxString";
			if(value.length() != 0) {
				start = ".moveLeftPad(\"";
				end="\");";
			}
			else {
				start = ".clear();";
				end = "";
			}
		}
		else if(typeName.equals("int")) {
			start="=";
			end="" + ";";
		}
		else if(typeName.equals("long")) {
			start="=";
			end="" + ";";
		}
		else if(typeName.equals("double")) {
			start="=";
			end="" + ";";
		}
		else if(typeName.equals("boolean")) {
			start="=";
			end="" + ";";
			if(value.equals("0")) value = "false";
			else if(value.equals("1")) value = "true";
		}
		else if(typeName.equals("char")) {
			if(value.length() == 0)
				value = " ";
			char c = value.charAt(0);
			int i = c;
			value = Integer.toHexString(i);
			start = "=" + "0x";
			end="" + ";";
		}
		else {
			// An unrecognised field type ends the JVM here, leaving both output files only partly
			// written.
			println("Unknown type:" + typeName);
			System.exit(1);
		}

		// PXFKEY belongs to the WW object rather than to the display, so its target is var.WW.
		if(!fieldName.equals("PXFKEY"))
			fout.println("\t\t"
				+(ifield ? "((MEDSPAdapter)(" : "")
				+curDspVar
				+(ifield ? ".DSPImpl))" : "")
				+"."
				+fieldName+start+value+end);
		else
			fout.println("\t\t"
				+curDspVar
				+".WW."
				+fieldName+start+value+end);

    }


    /**
     * Emits a check into the open check method for a field of a system-format record. Type lookup
     * follows the same order as putDspField. On a mismatch the generated code stores the actual
     * value in errFields under the field name and prints the expected and actual values.
     */
    public void putCheckField(String format, String fieldName, String value) {

	// Skip some fields:
	if(fieldName.endsWith("RGDT")
	 || fieldName.endsWith("RGTM")
	 || fieldName.endsWith("LMDT")
	 || fieldName.endsWith("CHNO")
	 || fieldName.endsWith("CHID"))
		return;


		boolean ifield = false;
		String start="";
		String end = "";
		String ostart = "";
		String oend = "";
		String typeName;

		if(!checkIfSysFormat(format)) {
			try {
				Field field = curDspClass.getField(fieldName);
				typeName = field.getType().getName();
			}
			catch(java.lang.NoSuchFieldException ex) {
				try {
					Field field = getImpl().getField(fieldName);
					typeName = field.getType().getName();
					ifield = true;
				}
				catch(java.lang.NoSuchFieldException ex2) {
					println("Could not load field " + fieldName + "for " + curDspClass.getName());
					return;
				}
			}
		}
		else {
			if(fieldName.equals("PXFKEY")) {
				typeName = "char";
			}
			else {
				try {
					Field field = getImpl().getField(fieldName);
					typeName = field.getType().getName();
					ifield = true;
				}
				catch(java.lang.NoSuchFieldException ex) {
					try {
						Field field = curDspClass.getField(fieldName);
						typeName = field.getType().getName();
					}
					catch(java.lang.NoSuchFieldException ex2) {
						println("Could not load field " + fieldName + " for " + curDspClass.getName() + "." + format);
						return;
					}
				}
			}
		}
		// MvxString fields compare with EQ("value"), or with isBlank() when the recorded value is
		// empty. Primitives compare with == and are boxed by ostart/oend before going into
		// errFields. A char compares against a quoted literal, so "A" gives =='A'.
		if(typeName.endsWith("MvxString")) {
			typeName = "MvxString";
			if(value.length() != 0) {
				start = ".EQ(\"";
				end = "\")";
			}
			else {
				start = ".isBlank()";
				end = "";
			}
			ostart = "";
			oend = "";
		}
		else if(typeName.equals("int")) {
			start = "==";
			end = "";
			ostart = "new Integer(";
			oend = ")";
		}
		else if(typeName.equals("long")) {
			start = "==";
			end="";
			ostart = "new Long(";
			oend = ")";
		}
		else if(typeName.equals("double")) {
			start = "==";
			end = "";
			ostart = "new Double(";
			oend = ")";
		}
		else if(typeName.equals("boolean")) {
			start = "==";
			end = "";
			if(value.equals("0")) value = "false";
			else if(value.equals("1")) value = "true";
			ostart = "new Boolean(";
			oend = ")";
		}
		else if(typeName.equals("char")) {
			ostart = "new Character(";
			oend = ")";
			if(value.length() == 0)
				value = " ";
			char c = value.charAt(0);
			value = ""+c;
			start = "=='";
			end = "'";
			end = "'";
		}
		else {
			println("Unknown type:" + typeName);
			System.exit(1);
		}
		// The condition, the errFields entry and both messages all read the field through the same
		// target expression, which is the adapter cast when ifield is set and WW for PXFKEY.
		if(!fieldName.equals("PXFKEY")) {
			fout.println("\t\tif(!("
				+(ifield ? "((MEDSPAdapter)(" : "")
				+curDspVar
				+(ifield ? ".DSPImpl))" : "")
				+"."
				+fieldName+start+value+end+")) {\n\t\t\terrFields.put(\""
				+fieldName+"\", "
				+ostart
				+(ifield ? "((MEDSPAdapter)(" : "")
				+curDspVar
				+(ifield ? ".DSPImpl))" : "")
				+"."
				+fieldName
				+oend
				+");");
			fout.println("\t\t\tprintln(\"    "
				+format+"."
				+fieldName+" should be "+ value+"\");");
			fout.println("\t\t\tprintln(\"but "+format+"."
				+fieldName+"        is \"+"
				+(ifield ? "((MEDSPAdapter)(" : "")
				+curDspVar
				+(ifield ? ".DSPImpl))" : "")
				+"."
				+fieldName+");");
		}
		else {
			fout.println("\t\tif(!("
				+curDspVar
				+".WW."
				+fieldName+start+value+end+")) {\n\t\t\terrFields.put(\""
				+fieldName+"\", "
				+ostart
				+curDspVar
				+".WW."
				+fieldName
				+oend
				+");");
			fout.println("\t\t\tprintln(\"    "
				+format+"."
				+fieldName+" should be "+ value+"\");");
			fout.println("\t\t\tprintln(\"but "+format+"."
				+fieldName+"        is \"+"
				+curDspVar+".WW."
				+fieldName+");");
		}

		// Closes the if block opened by the first statement of the chosen branch.
		fout.println("\t\t}");

    }

	/**
	 * Walks each field of a display record format using the display's metadata and reads its value
	 * from the buffer through MvxRecord. Each value is turned into a Java literal built from
	 * prefix, value and suffix. In OUT_BUF mode it emits assignments into the pattern, in IN_BUF
	 * mode it emits checks, and for values listed in rvals or uvals it also emits variable capture
	 * and use into the script.
	 */
	public void unpackRecord(String formatName, String formatVarName, byte[] buffer) {
		int formatNo = curDspInst.getRecFormatIndex(formatName);
		// A negative index is only logged; the field loop below still runs with it.
		if(formatNo < 0) {
			println("Error in format "+curDspName+"."+formatName);
		}
		int fieldCount = curDspInst.getNrOfFieldsInRecFormat(formatNo);
		MvxRecord rec = new MvxRecord(buffer);

		//**********************************
		// Loop through the record format
		//**********************************
		for(int i=0;i<fieldCount;i++) {
			int fi = curDspInst.getFieldIndex(formatNo, i);
			curDspInst.getUNICODEOffset(formatNo, i);
			int len = curDspInst.getLength(fi);
			curDspInst.getNrOfDecimals(fi);
			String name = curDspInst.getFieldName(fi);
			curDspInst.getDataType(fi);
			int ftype = curDspInst.getFieldType(fi);
			String value = null;
			String typeName = null;
			String suffix = null;
			String prefix = null;
			String mdbName = null;

			// Adjust for MDB:
			if(ftype == 2) {
				mdbName = curDspInst.getMDBName(
					 curDspInst.getMDBIndex(fi));
				Hashtable mdbList = (Hashtable)mdbRefs.get(curDspName);
				if(mdbList == null) {
					mdbList = new Hashtable();
					mdbRefs.put(curDspName, mdbList);
				}
				if(!mdbList.containsKey(mdbName))
					mdbList.put(mdbName,mdbName);
				name = name.substring(2);
			}

			int jtype = curDspInst.getJavaDataType(formatNo, i);
			// PXFKEY becomes a hex char literal, and its name gets the "WW." prefix so the
			// generated code targets the Interactive object.
			if(name.equals("PXFKEY")) {
				prefix = "(char)0x";
				value = Integer.toHexString(curDspInst.getPXFKEY(rec, formatNo, i));
				suffix = "";
				typeName = "char";
				name = "WW."+name;
			}
			else if(name.equals("PXIN93")) {
				prefix="";
				value = "" + (curDspInst.getChar(rec, formatNo, i) == '1');
				suffix = "";
				typeName = "boolean";
			}
			else {
				// jtype selects the literal form: 0 gives a hex char cast such as (char)0x41, 1 a
				// quoted string, 2 an int, 3 a long with an "l" suffix, and 4 a double with ".0"
				// appended when Double.toString gives no '.'.
				switch(jtype) {
				case 0: // char
					prefix = "(char)0x";
					value = Integer.toHexString(curDspInst.getChar(rec, formatNo, i));
					suffix = "";
					typeName = "char";
					break;
				case 1: // string
					{
						MvxString str = new MvxString(len);
						curDspInst.getString(rec, str, formatNo, i);
						prefix = "\"";
						value = str.toStringRTrim();
						// We must replace some characters with correct java-syntax
						StringBuffer buf =new StringBuffer(value.length()*2);
						for(int k=0;k<value.length();k++) {
							char c  = value.charAt(k);
							if(c == '"')
								buf.append("\\\"");
							else if(c == '\n')
								buf.append("\\n");
							else if(c == '\r')
								buf.append("\\r");
							else if((c>0 && c<32) || c > 255) {
								buf.append("\\u");
								String num = Integer.toHexString((int)c);
								for(int l=0;l<(4-num.length());l++)
									buf.append('0');
								buf.append(num);
							}
							else
								buf.append(c);
						}
						value = buf.toString();
						suffix = "\"";
						typeName = "MvxString";
					}
					break;
				case 2: // int
					prefix="";
					value = Integer.toString(curDspInst.getInt(rec, formatNo, i));
					suffix= "";
					typeName = "int";
					break;
				case 3: // long
					prefix = "";
					value =  Long.toString(curDspInst.getLong(rec, formatNo, i));
					suffix = "l";
					typeName = "long";
					break;
				case 4: // double
					prefix = "";
					value = Double.toString(curDspInst.getDouble(rec, formatNo, i));
					if( value.indexOf(".") < 0 )
						suffix = ".0";
					else
						suffix = "";
					typeName = "double";
					break;
				default:
					System.err.println("unpackRecord: Unknown java type " + jtype);
					break;
				}
			}

			// Create  mapping to user or script var:
			String valTrim = value.trim();
			// rvals entries are matched by trimmed value. In a read buffer the first match writes
			// script code that copies the field from the display into a variable named after the
			// field, declares that variable through vars, and sets bDef so that later matches
			// capture nothing more. In a write buffer the field is instead assigned from the
			// variable recorded in varName. These script lines follow the check or prepare call
			// that writeBufContent has already emitted, so at run time they act after that method.
			if(value != null && rvals.containsKey(valTrim)) {
				Val rval = (Val)rvals.get(valTrim);
				if(bufMode == IN_BUF) {
					if(!rval.bDef) {
						fouts.println("\t\t// Renew var "
							+ name + "=[" + value + "]");
						if(ftype != 2) {
							if(jtype == 1)
								fouts.println("\t\t"
									+ name + ".moveLeftPad("
									+ curDspVar + "."
									+ name + ");");
							else
								fouts.println("\t\t"
									+ name + "="
									+ curDspVar + "."
									+ name + ";");
						}
						else {
							if(jtype == 1)
								fouts.println("\t\t"
									+ name + ".moveLeftPad("
									+ curDspVar + "."
									+ mdbName + "_dir."
									+ "get" + name + "());");
							else
								fouts.println("\t\t"
									+ name + "="
									+ curDspVar + "."
									+ mdbName + "_dir."
									+ name + ";");
						}
						rval.bDef = true;
						rval.varName = name;
						println("Created rvar " + name
							+ "=" + value);
						// Declarations go into vars keyed by field name: strings become MvxString
						// objects sized to the field length, and other types are declared as
						// primitives.
						if(jtype == 1)
							vars.put(name, "mvx.util.MvxString " + name
								+ "=new mvx.util.MvxString("
								+ len + ");");
						else
							vars.put(name, typeName + " " + name + ";");
					}
				}
				else {
					if(ftype != 2) {
						if(jtype == 1)
							fouts.println("\t\t"
								+curDspVar+"."+name+".moveLeftPad("
								+rval.varName+");");
						else
							fouts.println("\t\t"
								+curDspVar+"."+name+"="
								+rval.varName+";");
					}
					else {
						if(jtype == 1)
							fouts.println("\t\t"
								+curDspVar+"."+mdbName+"_dir."+"set"
								+name+"().moveLeftPad("
								+rval.varName+");");
						else
							fouts.println("\t\t"
								+curDspVar+"."+mdbName
								+"_dir."+"set"
								+name+"("+rval.varName+");");
					}
				}
			}


			// uvals are handled only in write buffers and only on their first match. The generated
			// script copies the field from the display into a new variable and then assigns the
			// variable back to the display field. Because the prepare call comes earlier in
			// runScript, this runs after the recorded literal has been set.
			if(value != null && uvals.containsKey(valTrim)) {
				Val uval = (Val)uvals.get(valTrim);
				if(bufMode == OUT_BUF) {
					if(!uval.bDef) {
						fouts.println("\t\t// User var "
							+ name + "=[" + value + "]");
						if(ftype != 2) {
							if(jtype == 1)
								fouts.println("\t\t"
									+ name + ".moveLeftPad("
									+ curDspVar + "."
									+ name + ");");
							else
								fouts.println("\t\t"
									+ name + "="
									+ curDspVar + "."
									+ name + ";");
						}
						else {
							if(jtype == 1)
								fouts.println("\t\t"
									+ name + ".moveLeftPad("
									+ curDspVar + "."
									+ mdbName + "_dir."
									+ "get" + name + "());");
							else
								fouts.println("\t\t"
									+ name + "="
									+ curDspVar + "."
									+ mdbName + "_dir."
									+ name + ";");

						}
						uval.bDef = true;
						uval.varName = name;
						println("Created uvar " + name
							+ "=" + value);
						if(jtype == 1)
							vars.put(name, "mvx.util.MvxString " + name
								+ "=new mvx.util.MvxString("
								+ len + ");");
						else
							vars.put(name, typeName + " " + name + ";");

						if(ftype != 2) {
							fouts.println("\t\t"
								 +curDspVar+"."+name+(jtype == 1 ? ".moveLeftPad(" : "=(")
								 +uval.varName+");");
						}
						else {
							fouts.println("\t\t"
								  +curDspVar+"."+mdbName+"_dir."+"set"
								  +name+(jtype == 1 ? "().moveLeftPad(" : "(")
								  +uval.varName+");");
						}
					}
				}
			}

			// In write buffers the recorded literal is assigned into the display field, or through
			// the MDB setter; string fields use moveLeftPad.
			if(bufMode == OUT_BUF) {
				if(jtype != 1) {
					if(ftype != 2)
						fout.println("\t\t"+curDspVar+"."+name+"="+prefix+value+suffix+";");
					else
						fout.println("\t\t"+curDspVar+"."+mdbName
							+"_dir."
							+"set"+name+"("
							+prefix
							+value
							+suffix+");");
				}
				else {
					if(ftype != 2)
						fout.println("\t\t"
							+curDspVar+"."
							+name+".moveLeftPad("+prefix+value+suffix+");");
					else
						fout.println("\t\t"
							+curDspVar+"."+mdbName+"_dir."+"set"
							+name+"().moveLeftPad("+prefix
							+value+suffix+");");
				}

			}
			else
			{
				// In read buffers primitives are compared with == and strings with EQ. On a
				// mismatch errFields receives the actual value, as a string for primitives and as
				// the MvxString for strings, and both values are printed.
				if(jtype != 1) {
					if(ftype != 2) {
		    			fout.println("\t\tif(!("
						   +curDspVar+"."
						   +name+"=="+prefix+value+suffix+")) {"
						   +"\n\t\t\terrFields.put(\""
						   +name+"\", \"\"+"
						   +curDspVar+"."+name+");");
		    			fout.println("\t\t\tprintln(\"    "
						   +formatName+"."
						   +name+" should be (\"+"
						   +prefix
						   +value
						   +suffix
						   +"+\")\");");
		    			fout.println("\t\t\tprintln(\"but "
						   +formatName+"."
						   +name+" is        (\"+"
						   +curDspVar+"."
						   +name+"+\")\");");
					}
		    		else {
						fout.println("\t\tif(!("
						   +curDspVar+"."
						   +mdbName+"_dir."
						   +"get"
						   +name+"()"+"=="+prefix+value+suffix+")) {"
						   +"\n\t\t\terrFields.put(\""
						   +name+"\", \"\"+"
						   +curDspVar+"."
						   +mdbName+"_dir."
						   +"get"
						   +name+"());");
		    			fout.println("\t\t\tprintln(\"    "
						   +formatName+"."
						   +name+" should be (\"+"
						   +prefix
						   +value
						   +suffix
						   +"+\")\");");
		    			fout.println("\t\t\tprintln(\"but "
						   +formatName+"."
						   +name+" is        (\"+"
						   +curDspVar+"."
						   +mdbName+"_dir."
						   +"get"+name+"()"
						   +"+\")\");");
					}
				}
				else {
					if(ftype != 2)
		    			fout.println("\t\tif(!("
						   +curDspVar+"."
						   +name+".EQ("+prefix + value + suffix+"))) {"
						   +"\n\t\t\terrFields.put(\""
						   +name+"\", "
						   +curDspVar+"."
						   +name+");");
					else
						fout.println("\t\tif(!("
						   +curDspVar+"."
						   +mdbName+"_dir."
						   +"get"+name+"().EQ("
						   +prefix + value + suffix+"))) {"
						   +"\n\t\t\terrFields.put(\""
						   +name+"\", "
						   +curDspVar+"."
						   +mdbName+"_dir."
						   +"get"+name+"());");
		    		fout.println("\t\t\tprintln(\"    "
					   +formatName+"."
					   +name+" should be (\"+"
					   +prefix
					   +value
					   +suffix
					   +"+\")\");");
					if(ftype != 2)
		    			fout.println("\t\t\tprintln(\"but "
						   +formatName+"."
						   +name+" is        (\"+"
						   +curDspVar+"."
						   +name+"+\")\");");
					else
						fout.println("\t\t\tprintln(\"but "
						   +formatName+"."
						   +name+" is        (\"+"
						   +curDspVar+"."
						   +mdbName+"_dir."
						   +"get"+name+"()"
						   +"+\")\");");
				}
			// Closes the generated if block for this field.
			fout.println("\t\t}");
			}
		}
	}
	/**
	 * Decodes a system-format record by walking the layout string from getRecordFormat, which
	 * holds comma-separated entries of the form "<type><length>[.<decimals>] <name>". startpos
	 * advances by the size of each field: type A uses two bytes per character, P uses length/2+1
	 * bytes, S uses length bytes, and PXFKEY uses 2 bytes, taking the low byte as the key. For
	 * example "P7.2" is 7 digits with 2 decimals and takes 4 bytes. Any other type letter leaves
	 * the result null and startpos unchanged.
	 */
	public void unpackSysRecord(String formatName, String formatVarName, byte[] buffer) {

		boolean	bCheckSFL = false;
		boolean	bSFL = false;
		boolean sflAllDetected = false;
		boolean jobId = false;

		String rcf;
		try {
			rcf = curDspInst.getRecordFormat(formatName);
		}
		catch(Exception ex) {
			println("Error in sys format "+curDspName+"."+formatName);
			ex.printStackTrace(out);
			return;
		}

		StringTokenizer fields = new StringTokenizer(rcf, ",");
		int startpos=0;
		while (fields.hasMoreTokens()) {
			StringTokenizer field = new StringTokenizer(fields.nextToken(), " ");
			String formatAndLength = field.nextToken();
			char format = formatAndLength.charAt(0);
			String lengthString = formatAndLength.substring(1);
			String nrOfDecimalsString = "0";
			if(lengthString.indexOf('.') > 0) {
				nrOfDecimalsString = lengthString.substring(lengthString.indexOf('.') + 1);
				lengthString = lengthString.substring(0, lengthString.indexOf('.'));
			}
			int length = Integer.parseInt(lengthString);
			int nrOfDecimals = Integer.parseInt(nrOfDecimalsString);
			String fieldName = field.nextToken();
			String result = null;
			if (fieldName.equals("PXFKEY")) {
				result = ""+(char) (buffer[startpos+1] & 0xff);
				startpos +=2;
			}
			else {
				switch (format) {
				case 'A':
					result = ByteToString(buffer, startpos, length);
					startpos += length * 2;
					break;
				case 'P':
					result = packedToString(buffer, startpos, length, nrOfDecimals);
					startpos += length / 2 + 1;
					break;
				case 'S':
					result = zonedToString(buffer, startpos, length, nrOfDecimals);
					startpos+=length;
					break;
				}
			}

			// Write buffers become assignments through putDspField. Read buffers become checks
			// through putCheckField, except for the X0DATA that follows a *JOBID command.
			if( OUT_BUF==bufMode )
				putDspField(formatVarName, fieldName, result);
			else if( jobId && fieldName.equals("X0DATA") )
				; // the id of the job differs from run to run
			else
			{
				putCheckField(formatVarName, fieldName, result);
				// jobId is recomputed for each field that is checked, so it only reflects the most
				// recently checked field.
				jobId = fieldName.equals("X0CMDX") && result.equals("*JOBID");
				// In ICFCMD records the X0DATA that follows an SFLALL command is kept in SFLAll
				// for later blank-format records.
				if( formatName.equals("ICFCMD") )
				{
					if(fieldName.equals("X0CMDX") && result.equals("SFLALL"))
						sflAllDetected = true;

					if(fieldName.equals("X0DATA") && sflAllDetected)
					{
						SFLAll = result;
						sflAllDetected = false;
					}
				}

				// Keep track of pos for a subfile record for later.
				if( fieldName.equals("X0RCID") && result.equals("ICFCMD") )
				{
					// The three steps are X0RCID equal to ICFCMD, then X0CMDX equal to SFL, then
					// X0DATA, which is saved to sflSave; the flags are local, so the whole
					// sequence must occur within one record.
					bCheckSFL = true;
				}
				else if( bCheckSFL && fieldName.equals("X0CMDX") && result.equals("SFL") )
				{
					bSFL = true;
				}
				else if( bSFL && fieldName.equals("X0DATA") )
				{
					sflSave = result;
				}
			}
		}
	}



	/**
	 * Splits a buffer into entries. Each entry has a 4-byte big-endian length at bufPtr, its
	 * record bytes start at bufPtr+8, and the next entry starts at bufPtr+len+8. For example, a
	 * length of 40 at offset 0 covers bytes 8 to 47 and the next entry starts at 48. A zero length
	 * skips 8 bytes, and a negative length stops the walk. The format name is the first 8 two-byte
	 * characters of the record.
	 */
	void writeBufContent(byte[] buf) {
		int bufPtr = 0;
		while(bufPtr < buf.length) {
			int len = getBufferInt(buf, bufPtr);
			if(len == 0) {
				bufPtr += 8;
				continue;
			} else if( len < 0 )
			{
				println( "*ERROR\tin buffer" );
				return;
			}
			getBufferInt(buf, bufPtr);
			String format = ByteToString(buf, bufPtr+8, 8);
			format.trim();
			// A blank format falls back to the one-shot sflSave, which is always cleared here, and
			// otherwise to SFLAll.
			if(format.length() == 0 && sflSave != null)
				format = sflSave;
			sflSave = null;
			if(format.equals("")) {
				format=SFLAll;
			}
			// When loading fails, only comments with the raw content are written and no method is
			// generated, but bufPtr still advances to the next entry.
			boolean bLoad = loadDisplay(format);
			if(!bLoad) {
				fout.println("// Unknown" + (bufMode == IN_BUF ? " check " : " prepare ") + "format, length " + buf.length);
				fout.println("// " + ByteToString(buf, 8, buf.length));
			}
			if(bLoad) {
				byte[] rcBuf = new byte[len];
				System.arraycopy(buf, bufPtr+8, rcBuf, 0, rcBuf.length);
				// The record is dumped as text in a comment of the pattern so the generated method
				// can be traced back to its source data.
				String tmps=ByteToStringNoTrim(rcBuf, 0, rcBuf.length);
				fout.println("// len("+rcBuf.length+", "+tmps.length()+") '"+tmps+"'");
				if(bufMode == IN_BUF) {
					// Characters 8 to 13 hold the command of an ICFCMD record. ENDSSN sets
					// bEndSession; parseMVXWRITE still emits the next write and then sets
					// bEndFormat, which drops every later write.
					if(tmps.startsWith("ICFCMD") && tmps.substring(8,14).equals("ENDSSN")) {
						bEndSession=true;
					}

					// The script first calls checkFormat, whose failure makes runScript return
					// false, and then the check method, whose failure only sets bScriptError. The
					// check method reads the format and returns true early when bCheckFields is
					// off.
					fout.println("\tboolean check"+format+"_"+formatCount+"()\n\t{");
					if(chgDspVar != null) {
						fout.println("\t\tsetDSP("+curDspVar+");");
						chgDspVar = null;
					}
					fouts.println("\t\tif(!checkFormat(\""+format+"\")) {\n\t\t\treturn false;\n\t\t}");
					fouts.println("\t\tif(!check"+format+"_"+formatCount+"()) {\n\t\t\tbScriptError=true;\n\t\t}");
					fout.println("\t\treadFormat();");
					fout.println("\t\tif(!bCheckFields) return true;");
					fout.println("\t\terrFields.clear();");
					if(checkIfSysFormat(format))
					{
						unpackSysRecord(format, format+"_"+formatCount, rcBuf);
					}
					else {
						unpackRecord(format, format+"_"+formatCount, rcBuf);
					}
				}
				else {
					// The script calls the prepare method and, after the unpacked fields,
					// writeFormat for the same format.
					fout.println("\tvoid prepare"+format+"_"+formatCount+"()\n\t{");
					if(chgDspVar != null) {
						fout.println("\t\tsetDSP("+curDspVar+");");
						chgDspVar = null;
					}
					fouts.println("\t\tprepare"+format+"_"+formatCount+"();");
					if(checkIfSysFormat(format))
					{
						unpackSysRecord(format, format+"_"+formatCount, rcBuf);
					}
					else {
						unpackRecord(format, format+"_"+formatCount, rcBuf);
					}
					fouts.println("\t\twriteFormat(\""+format+"\");");
				}
				if(bufMode == IN_BUF) {
					fout.println("\t\treturn errFields.isEmpty();\n");
				}
				fout.println("\t}\n");
				// Only records whose display loaded advance formatCount.
				formatCount++;
				// A display variable first seen in this record is declared as a field between
				// methods of the pattern class.
				if(newDspVar != null) {
					fout.println("\t"+curDspName+" "+curDspVar+";\n");
					newDspVar = null;
				}
			}
			bufPtr += (len + 8);

			fout.flush();
			fouts.flush();
		}
	}


	/**
	 * Reads the MVXRUN payload: tag 1 with a length and bytes, then tag 4 with an int. The program
	 * name is the 10 two-byte characters at byte 20, upper-cased and cut to six, so "ABC123XYZ"
	 * gives "dspABC123" and "mvx.dsp.obj.ABC123DSP". Unlike loadDisplay it keeps the third
	 * character. It returns true on error and false on success.
	 */
	boolean getDsp()
	{
		try {
			int i=fin.read();
			if( i != 1 )
			{
				println( "Invalid MVXRUN" );
				return true;
			}

			int count = getInt();
			byte[] inBytes = new byte[count];
			fin.read(inBytes,0,count);

			i=fin.read();
			if( i != 4 )
			{
				println( "Invalid MVXRUN" );
				return true;
			}

			getInt();
			String program = ByteToString(inBytes,20,10).toUpperCase();
			ByteToString(inBytes,0,10);

			StringBuffer dspName = new StringBuffer(program);
			dspName.setLength(6);
			curDspVar = "dsp"+dspName;
			dspName.append("DSP");
			dspName.insert(0,"mvx.dsp.obj.");
			curDspName = dspName.toString();
			if(!dspVars.containsKey(curDspVar))
				dspVars.put(curDspVar, dspName.toString());

			return false;
		}
		catch(Exception ex) {
			return true;
		}
	}

	/**
	 * First pass over the file: items are skipped by tag, where tags 1 and 2 are length-prefixed
	 * byte blocks and tags 3 and 4 carry one 4-byte int. The pass stops at the first MVXRUN int,
	 * reads its display through getDsp, and closes the stream, so that writeHead has a display to
	 * declare.
	 */
	void findPgm(String file) {


		try {
			fin = new FileInputStream(file);
		}
		catch(Exception ex) {
			ex.printStackTrace(out);
			return;
		}

		//**********************************************
		// Loop until end of script(or possible error)
		//**********************************************
		boolean done = false;
		while(!done) {
			int cmd = 0;
			int count;
			try {
				cmd = fin.read();
				if(cmd < 0) {
			  		done = true;
			  		break;
				}
		  		switch(cmd) {
		  		case 0x01:	// Output
					count = getInt();
					fin.skip(count);
					break;
 		  		case 0x02:	// Writable input
					count = getInt();
					fin.skip(count);
					break;
	   			case 0x03:	// int in
					int inInt=getInt();
					if(inInt == 921346) // MVXRUN
					{
						getDsp();
						done = true;
						break;
					}
					break;
		 		case 0x04:	// int out
					getInt();
					break;
		  		default:
					println("*Parser: Invalid cmd "+new Integer(cmd).toString());
					done = true;
					break;
				}
			}
			catch(Exception ex) {
				ex.printStackTrace(out);
				return;
			}
		}

		try {
			fin.close();
		}
		catch(Exception ex) {
			ex.printStackTrace(out);
			return;
		}
	}

    /**
     * Command line arguments:<BR>
     * /bCLASS_DIR - Base dir for script directory<BR>
     * /cCLASS_NAME - Script name without Script or Pattern<BR>
     * /sFILE_NAME - Script name<BR>
    **/

    public void parseArgs(String[] args)
    {
		// With fewer than three arguments it prints usage and exits. Options start with '/' or
		// '-': -b has the path separator appended when missing, -r and -u take comma-separated
		// value lists, and any unknown option exits. A value repeated in a list replaces its
		// earlier Val.
		if(args.length < 3) {
			printUsageInfo();
			System.exit(1);
		}

		for(int i = 0; i < args.length; i++)
		{
			if( args[i] == null )
				continue;
			if( args[i].startsWith( "/b" ) || args[i].startsWith( "-b" ) )
			{
				classPath = args[i].substring( 2 );
				if(!classPath.endsWith(System.getProperty("file.separator")))
					classPath += System.getProperty("file.separator");
			}
			else if( args[i].startsWith( "/c" ) || args[i].startsWith( "-c" ) )
			{
				className = args[i].substring( 2 );
			}
			else if( args[i].startsWith( "/s" ) || args[i].startsWith( "-s" ) )
			{
				scriptName= args[i].substring( 2 );
			}
	        else if ( args[i].startsWith( "/r" ) || args[i].startsWith( "-r" ) )
	        {
			// Each -r value becomes an rvals entry; a field holding that value in a read buffer is
			// captured into a script variable and reused in later write buffers.
			StringTokenizer st = new StringTokenizer(args[i].substring(2), ",");
			while(st.hasMoreElements())
			{
				String rval = (String)st.nextElement();
				println("RVal "+rval);
				rvals.put(rval, new Val());
			}

	        }
	        else if ( args[i].startsWith( "/u" ) || args[i].startsWith( "-u" ) )
	        {
	        	StringTokenizer st = new StringTokenizer(args[i].substring(2), ",");
				while(st.hasMoreElements())
				{
					String uval = (String)st.nextElement();
					println("UVal "+uval);
					uvals.put(uval, new Val());
				}
	        }
	        else
	        {
	            System.err.println("Unknown option \"" + args[i] + "\"");
	            printUsageInfo();
				System.exit(1);
	        }
		}
    }

    void printUsageInfo()
    {
			println("Use: MEScriptParser /bCLASS_DIR /cCLASS_NAME /sSCRIPT_FILE");
    }

    /**
     * Runs findPgm first, then opens the input again together with the two output files under
     * classPath/mvx/tst/script. That directory must already exist, since FileOutputStream does not
     * create it. Tag 1 and 2 blocks are read and discarded, tag 3 ints go to parseInInt, which
     * returns true to stop, and tag 4 ints become checkInt calls. After the loop both tails are
     * written and both files are closed.
     */
    public void parse()
    {

			findPgm(scriptName);		// Finds the first program run and its display

			try {
				fin = new FileInputStream(scriptName);

				fout = new PrintWriter(
	 				new FileOutputStream(classPath+"mvx"+File.separatorChar
	 				+"tst"+File.separatorChar+"script"+File.separatorChar+""+className+"ScriptPattern.java"));
				fouts = new PrintWriter(
	 				new FileOutputStream(classPath+"mvx"+File.separatorChar
	 				+"tst"+File.separatorChar+"script"+File.separatorChar+""+className+"Script.java"));
			}
			catch(Exception ex) {
				println("Could not open file");
			  	ex.printStackTrace(out);
				return;
			}

			writeHead();
			writeScriptHead();

			//**********************************************
			// Loop until end of script(or possible error)
			//**********************************************
			boolean done = false;
			while(!done) {
				int cmd = 0;
				try {
					cmd = fin.read();
					if(cmd < 0) {
				  		done = true;
				  		break;
					}
			  		switch(cmd) {
			  		case 0x01:				// Output
						parseInBytes();
						break;
	 		  		case 0x02:				// Writable input
						parseOutBytes();
						break;
	   			case 0x03:				// int in
						done = parseInInt();
						break;
	 		 		case 0x04:				// int out
						parseOutInt();
						break;
	 		  		default:
						println("*Parser: Invalid cmd "+new Integer(cmd).toString());
						done = true;
						break;
					}
				}
				catch(Exception ex) {
					ex.printStackTrace(out);
					return;
				}
			}

			// writeTail must run before the pattern file is closed, because it emits initDSP from
			// the state gathered during parsing.
			writeTail();
			fout.flush();
			fout.close();

			writeScriptTail();
			fouts.flush();
			fouts.close();
    }

	/**
	 * Consumes a length-prefixed block without producing any output.
	 */
	void parseOutBytes() throws IOException {
		int count = getInt();
		byte[] outBytes = new byte[count];
		fin.read(outBytes, 0, count);
	}

	void parseInBytes() throws IOException {
		int count = getInt();
		byte[] inBytes = new byte[count];
		fin.read(inBytes, 0, count);
	}

	/**
	 * Reads a big-endian 4-byte int from the input, so bytes 00 00 01 02 give 258. Exceptions are
	 * printed, and whatever was assembled up to that point is returned.
	 */
	int getInt() {

    	int cChars = 0;
    	int cCharsTmp;
    	try {
    		int shift;
    		for(shift = 24; shift >= 0 ; shift -= 8)
			{
	  			cCharsTmp = fin.read();
	  			cChars |= cCharsTmp << shift;
			}
    	}
    	catch(Exception e) {
			e.printStackTrace(out);
		}
    	return cChars;
	}


	/**
	 * An int received from the server becomes a checkInt in the script, and a mismatch makes
	 * runScript return false.
	 */
	void parseOutInt() {
    	int outInt;
    	try {
			outInt = getInt();
			}
		catch(Exception ex) {

	    		ex.printStackTrace(out);
	    		return;
		}
		fouts.println("\t\tif(!checkInt("+Integer.toString(outInt)+")) {"
    			+ "\n\t\t\treturn false;\n\t\t}");
	}

	/**
	 * Handles an int sent by the client. Plain commands produce a println and a writeInt of their
	 * MEConstants name. Commands with a payload are passed to their own parser, and unknown values
	 * are written as plain numbers. A true return ends the parse, which happens on malformed input
	 * and on MVXKILLSERVER.
	 */
	boolean parseInInt() {
		boolean done=false;
		int inInt;
		try {
			inInt = getInt();
		}

		catch(Exception ex) {
			ex.printStackTrace(out);
			return true;
		}

		String pref = "MEConstants.";
		state = inInt;
        switch( inInt ) {
	    	case 42: // MVXPINGRESPONS
	    	case 1701: // MVXPING
	    	case 237523: // MVXEXECUTE
	    	case 921667: // MVXLOGON
	    	case 3487634: // MVXENDPGMSVR
	    	case 23978612: // MVXFLUSH
	      // Separates the methods in the pattern with a blank line.
	      fout.println( "" );
				fouts.println("\t\tprintln(\""+getIntString(inInt)+"\");");
	     	break;
			case 47635: // MVXREAD
				return parseMVXREAD();
			case 365261: // MVXPROGRAM
				return parseMVXPROGRAM();
			case 534521: // MVXMOVEXFUNCTION
				return parseMVXMOVEXFUNCTION();
			case 921346: // MVXRUN
				return parseMVXRUN();
			case 999999: // MVXTESTDATA
				return parseMVXTESTDATA();
	    	case 1298713: // MVXWRITE
				return parseMVXWRITE();
			case 91289182: // MVXKILLSERVER
				parseMVXKILLSERVER();
				return true;
			default:
				pref = "";
				break;
		}
		fouts.println("\t\twriteInt("
			+pref+getIntString(inInt)
			+");");
		return done;
	}

	/**
	 * Maps command values to the constant names used in the generated code, and returns any other
	 * value as its decimal text.
	 */
	static String getIntString(int inInt) {
		switch(inInt) {
			case 42:
				return "MVXPINGRESPONS";
			case 1701:
				return "MVXPING";
			case 47635:
				return "MVXREAD";
			case 237523:
				return "MVXEXECUTE";
			case 365261:
				return "MVXPROGRAM";
			case 534521:
				return "MVXMOVEXFUNCTION";
			case 921346:
				return "MVXRUN";
			case 921667:
				return "MVXLOGON";
			case 1298713:
				return "MVXWRITE";
			case 3487634:
				return "MVXENDPGMSVR";
			case 23978612:
				return "MVXFLUSH";
			case 91289182:
				return "MVXKILLSERVER";
		}
		return Integer.toString(inInt);
	}

	/**
	 * Reads a big-endian int from the array, converting each signed byte to 0 to 255 first. A
	 * leading byte of 0x80 or above gives a negative result, which writeBufContent treats as a
	 * buffer error.
	 */
	private static int getBufferInt(byte[] buffer , int bufferPointer) {

		int cChars = 0;
		int cCharsTmp;

		for(int i = 0; i < 4; i++)
		{
			cCharsTmp = (int) buffer[ i + bufferPointer ];
			cCharsTmp = ( cCharsTmp >= 0 ? cCharsTmp : ( 256 + cCharsTmp ) );
			cChars |= ( cCharsTmp << ( 3 - i ) * 8 );
		}
		return cChars;
	}

	static int fncount = 0;
	/**
	 * Emits setClient and writeInt of the command, then reads a tag 3 port and emits writeInt and
	 * setServer with it. It returns true when the tag is missing.
	 */
	boolean parseMVXMOVEXFUNCTION() {
		fouts.println("\t\tsetClient();");
		fouts.println("// MVXMOVEXFUNCTION");
		fouts.println("\t\twriteInt(MEConstants.MVXMOVEXFUNCTION);");
		try {
			int i=fin.read();
			if( i != 3 )
			{
				println( "Invalid MVXMOVEXFUNCTION" );
				return true;
			}
		}
		catch(Exception ex) {
			return true;
		}

		int port = getInt();
		fouts.println("\t\twriteInt("+Integer.toString(port)+");");
		fouts.println("\t\tsetServer("+Integer.toString(port)+");");

	return false;
	}
	/**
	 * Consumes the tag and the int but writes only commented-out lines into the pattern, so
	 * nothing is replayed for this command.
	 */
	boolean parseMVXPROGRAM() {
		fout.println("// MVXPROGRAM");
		fout.println("\t\t//writeInt(MEConstants.MVXPROGRAM);");
		try {
			int i=fin.read();
			if( i != 3 )
			{
				println( "Invalid MVXMOVEXFUNCTION" );
				return true;
			}
		}
		catch(Exception ex) {
			return true;
		}

		int port = getInt();
		fout.println("\t\t//writeInt("+Integer.toString(port)+");");

	return false;
	}


	/**
	 * Reads the same payload layout as getDsp. The first run opens the replay loop in the script.
	 * It then emits doMVXRUN with the program name and the first 10 characters as environment
	 * data. curDspInst is cleared so that the next loadDisplay creates a fresh instance, chgDspVar
	 * forces a setDSP, and both end-of-session flags are reset.
	 */
	boolean parseMVXRUN() {
		fout.println("");
		try {

		  int i=fin.read();
		  if( i != 1 )
		   {
			println( "Invalid MVXRUN" );
			return true;
		  }

		int count = getInt();

			byte[] inBytes = new byte[count];
			fin.read(inBytes,0,count);

		  i=fin.read();
		 if( i != 4 )
		 {
			println( "Invalid MVXRUN" );
			return true;
		 }

		 getInt();
		 String program = ByteToString(inBytes,20,10).toUpperCase();
		 String env_data = ByteToString(inBytes,0,10);

		if(!bLoopStarted) {
			fouts.println("// loop");
			fouts.println("\t\tfor(loopNo=0;loopNo<loopCount;loopNo++) {\n");
			bLoopStarted = true;
		}
		fouts.println("// MVXRUN");
		fouts.println("\t\tif(!doMVXRUN(\""+program+"\", \""+env_data+"\")) {\n\t\t\treturn false;\n\t\t}");

		StringBuffer dspName = new StringBuffer(program);
					dspName.setLength(6);
					dspName.append("DSP");
					dspName.insert(0,"mvx.dsp.obj.");
					curDspName = dspName.toString();
					curDspInst = null;
					chgDspVar = curDspVar;

			bEndFormat = false;
			bEndSession = false;

			return false;
		}
		catch(Exception ex) {
			return true;
		}

	}



	/**
	 * Reads a tag 3 type. Type 1 reads a tag 1 user id, decoded with the default charset, and
	 * writes an initSession override that sets logonUid. Type 2 is a bookmark. Type 3 reads a tag
	 * 3 timestamp and emits syncTime. Other types write nothing.
	 */
	boolean parseMVXTESTDATA() {
		fout.println("");
		try {
			int i = fin.read();
			if(i != 3) {
				println("Invalid MVXTESTDATA");
				return true;
			}
			int type = getInt();
			switch(type) {
			case 1: {
				i = fin.read();
				if(i != 1) {
					println("Invalid MVXTESTDATA");
					return true;
				}
				int count = getInt();
				byte[] inBytes = new byte[count];
				fin.read(inBytes,0,count);
				String uid = new String(inBytes);
				fout.println(
					"\tprotected void initSession() "
					+"\n\t{"
					+"\n\t\tlogonUid=\""+uid+"\";"
					+"\n\t}" );
				}
				break;
			case 2:
				fouts.println("// Bookmark_"+bookCount++);
				// bookCount has already been incremented, so the first bookmark makes it 1 and
				// opens the timed transaction loop, and the second makes it 2 and closes it.
				if(bookCount % 2 != 0) {
					fouts.println("\t\tfor(transNo=0;transNo<transCount;transNo++) {");
					fouts.println("\t\tstartTimer();");
				}
				else {
					fouts.println("\t\tstopTimer();");
					fouts.println("\t\t} //trans");
					fouts.println("\t\tprintTimer();");
				}
				break;
			case 3:
				i = fin.read();
				if(i != 3) {
					println("Invalid MVXTESTDATA");
					return true;
				}
				int tstamp = getInt();
				fouts.println("\t\tsyncTime("+tstamp+");");
			}
			return false;
 		}
		catch(Exception ex) {
			return true;
        }
 	}

	/**
	 * Reads a tag 3 int, a tag 1 block holding the write buffer, and a tag 4 int. bufMode must be
	 * OUT_BUF before writeBufContent so that records become assignments. In the script, the
	 * prepare and writeFormat calls come before doMVXWRITE.
	 */
	boolean parseMVXWRITE() {
		fout.println("");
		try {
			int i=fin.read();
			if( i != 3 )
			{
				println( "Invalid MVXWRITE" );
				return true;
			}
			getInt();
			i = fin.read();
			if(i != 1) {
				println("Invalid MVXWRITE");
				return true;
			}

			int count = getInt();

			byte[] inBytes = new byte[count];

			fin.read(inBytes,0,count);

			i=fin.read();
			if( i != 4 )
			{
				println( "Invalid MVXWRITE" );
				return true;
			}

			getInt();

			if(!bEndFormat) {

				fouts.println("// MVXWRITE");

				bufMode=OUT_BUF;
				writeBufContent(inBytes);

				fouts.println("\t\tif(!doMVXWRITE()) {\n\t\t\treturn false;\n\t\t}");
			}
			else
				fouts.println("// MVXWRITE REMOVED");

			// Once an ENDSSN read has been seen, this write is the last one kept.
			if(bEndSession)
				bEndFormat = true;
			return false;
		}
		catch(Exception ex) {
			ex.printStackTrace(out);
			return true;
		}
	}
	/**
	 * Reads two tag 4 ints and then a tag 2 block holding the read buffer. doMVXREAD is emitted
	 * before the checks, so at run time they test the data just read.
	 */
	boolean parseMVXREAD() {
		fout.println("");
		try {

			int i=fin.read();
			if( i != 4 )
			{
				println( "Invalid MVXREAD" );
				return true;
			}

			getInt();

			i=fin.read();
			if( i != 4 )
			{
				println( "Invalid MVXREAD" );
				return true;
			}
			getInt();

			i=fin.read();
			if( i != 2 )
			{
				println( "Invalid MVXREAD" );
				return true;
			}

			int cnt = getInt();

			byte[] outBytes = new byte[cnt];

			fin.read(outBytes,0,cnt);

			bufMode=IN_BUF;

			fouts.println("// MVXREAD");
			fouts.println("\t\tif(!doMVXREAD()) {\n\t\t\treturn false;\n\t\t}");
			writeBufContent(outBytes);
			return false;
		}
		catch(Exception ex) {
			ex.printStackTrace(out);
			return true;
		}
	}



	/**
	 * Closes the loop opened by the first MVXRUN; parseInInt then returns true, ending the parse.
	 */
	void parseMVXKILLSERVER() {
		fouts.println("\t\t} // loop");
		fouts.println("// MVXKILLSERVER");
		fouts.println("\t\tdoMVXKILLSERVER();\n");
	}





  /**
   * checkIfSysFormat compares the first six characters of a format against these entries exactly,
   * so "ICFCMD01" is a system format while "ICF" is not.
   */
  String[] sysFormats =
    {
      "ICFCTL",
      "ICFCMD",
      "MEAFMT"
    };

  static final byte pos = (byte) 0xF0;
  /**
   * A high nibble of 0xD marks a negative value in zoned and packed decoding.
   */
  static final byte neg = (byte) 0xD0;
  static final char decimalchar = '.';
  static final boolean TrimZeros = true;
  static final boolean TrimAlfas = false;


 /**
  * Names shorter than six characters are never system formats.
  */
 boolean checkIfSysFormat( String inputFormat )
  {
    String format;
    if (inputFormat.length() >= 6)
    {
      format = inputFormat.substring( 0, 6 );
      for( int i = 0; i < sysFormats.length; i++ )
      {
        if( format.equals( sysFormats[ i ] ) )
          return true;
      }
    }
    return false;
  }

  /**
   * Copies length two-byte characters from buffer into dest.
   */
  static void ByteToRpgString(MvxString dest, byte[] buffer, int startpos, int length)
  {
    int i = 0;
    for (i = 0; i < length; i++)
    {
      // Each character is built from two big-endian bytes, the high byte first.
      dest.setCharAt(i, (char)((buffer[startpos+i*2] << 8) + (buffer[startpos+i*2+1] & 0xff)));
    }

  }

  /**
   * Decodes up to length big-endian two-byte characters from startpos, stopping early at the end
   * of the buffer. Only trailing blanks are dropped, so bytes 00 41 00 20 give "A", and an
   * all-blank field gives "".
   */
  static String ByteToString(byte[] buffer, int startpos, int length)
  {
    char[] ca = new char[length];

	/* Decode two-byte characters and drop trailing blanks */
    int j = -1;
    for (int i = 0; startpos+i*2+1 < buffer.length && i < length; i++)
		if(' ' != (ca[i] = (char) ((buffer[startpos+i*2] << 8) + (buffer[startpos+i*2+1] & 0xff))))
			j = i;
	if(j==-1) return "";
    return new String(ca, 0, j+1);
  }

  /**
   * Same decoding without trimming; the string length equals the number of characters actually
   * decoded.
   */
  static String ByteToStringNoTrim(byte[] buffer, int startpos, int length)
  {
    char[] ca = new char[length];

    int i = 0;
    for (i = 0; startpos+i*2+1 < buffer.length && i < length; i++) {
	  		ca[i] = (char) ((buffer[startpos+i*2] << 8) + (buffer[startpos+i*2+1] & 0xff));
	}

    return new String(ca, 0, i);
  }

  /**
   * One digit per byte, taken from the low nibble; any byte whose high nibble is 0xD makes the
   * result negative, and the point goes before the last nrOfDecimals digits. For example, F0 F1 F2
   * D5 with 4 digits and 2 decimals builds "01.25", which becomes "-1.25".
   */
  static String zonedToString( byte[] buffer, int startpos, int nrOfDigits, int nrOfDecimals )
  {
    StringBuffer sb = new StringBuffer(nrOfDigits + 2);
    boolean negative = false;
    for (int i = 0; i < nrOfDigits; i++)
    {
      if((byte)(buffer[startpos+i] & 0xf0) == neg)
      {
        negative = true;
      }
      if (i == nrOfDigits - nrOfDecimals)
        sb.append(decimalchar);
      sb.append((char)((buffer[startpos+i] & 0x0f) + '0'));
    }
    String s;
    if (negative)
      s = "-" + trimZeros(sb);
		else
      s = trimZeros(sb);

    return s;
  }

  /**
   * Two digits per byte, high nibble first, followed by a sign nibble where 0xD means negative.
   * For example, bytes 12 34 5D with 5 digits and 2 decimals give the nibbles 1 to 5, build
   * "123.45", and read the sign from the low nibble of the third byte, giving "-123.45".
   */
  public static String packedToString( byte[] buffer, int startpos, int nrOfDigits, int nrOfDecimals )
  {
    boolean negative = false;
    char c;

    StringBuffer sb = new StringBuffer(nrOfDigits + 2);
    int i = 0;
    for (i = 0; i < nrOfDigits; i++)
    {
      if (i == nrOfDigits - nrOfDecimals)
        sb.append(decimalchar);

      if ((i & 1) == 1)
      {
        c = (char) (((int)
                     (buffer[startpos+(i >> 1)] & 0x0f)) + '0');
      }
      else
      {
        c = (char) (((int)
                     ((buffer[startpos+(i >> 1)] & 0xf0) >> 4) & 0x0f) + '0');
      }
      sb.append(c);
    }

    // After an odd number of digits the sign is the low nibble of the current byte, which is
    // shifted up for comparison; after an even number it is the high nibble of the next byte.
    if ((i & 1) == 1)
    {
      byte a = (byte) (buffer[startpos+(i >> 1)] << 4);
      if((byte)(a & 0xf0) == neg)
      {
        negative = true;
      }
    }
    else
    {
      byte a = buffer[startpos+(i >> 1)];
      if((byte)(a & 0xf0) == neg)
      {
        negative = true;
      }
    }

    String s;
    if (negative)
      s = "-" + trimZeros(sb);
    else
      s = trimZeros(sb);
    return s;

  }

  /**
   * Trims leading zeros, and trailing zeros after the decimal point.
   * @param sb StringBuffer
   * @return String
   */
  private static String trimZeros(StringBuffer sb){

    // Examples: "00120" gives "120", "0012.500" gives "12.5", "00.50" gives ".5", and a string of
    // only zeros without a point gives "0".
    int trimstart=0;
    int trimend=0;
    int i=0;

	while (sb.charAt(i) == '0' && i < sb.length())
	{
	  i++;
	  if (i == sb.length())
		return "0";
	}
	trimstart = i;

	String tmp = sb.toString();
	if ( tmp.indexOf('.') < 0 )
		return tmp.substring(trimstart);

	i = sb.length() - 1;
	while (sb.charAt(i) == '0' && i >0 )
		i--;
	// When every decimal is zero, one zero is kept after the point, so "12.00" gives "12.0".
	if (sb.charAt(i) == '.')
		i++;

	trimend = i + 1;
    return new String(sb).substring(trimstart, trimend);
  }


  /**
   * Inverse of ByteToString: it writes each character as two big-endian bytes and pads the rest of
   * the field with 0x00 0x20 pairs, stopping early when the buffer ends.
   */
  public static void stringToByte(String value, byte[] buffer, int startpos, int length)
  {
    int i = 0;
	for(i=0;(i<length) && ((startpos+i*2)<buffer.length) ; i++)
		{
		if(i<value.length())
			{
			buffer[startpos+i*2] = (byte) (value.charAt(i) >>> 8);
			buffer[startpos+i*2+1] = (byte) (value.charAt(i) & 0xff);
			}
		else
			{
			buffer[startpos+i*2] = (byte) (0x00);			// set byte 1 to nil
			buffer[startpos+i*2+1] = (byte) (' ');			// set byte 2 to space
			}
		}
  }

	public static void println(String str) {
		// Flushing after each message keeps the log in order with stack traces printed to the same
		// stream.
		out.println(str);
		out.flush();
	}

	/**
	 * Capture state for one -r or -u value: bDef is set once its variable is generated, and
	 * varName holds that variable's name.
	 */
	class Val {
		boolean	bDef=false;
		int		varNo=0;
		String	varName=null;
	}

	/**
	 * mdbRefs maps a display class to the table of its MDB names. rvals and uvals are keyed by
	 * trimmed value text. vars maps a field name to its declaration, so a name is declared once
	 * and a later capture replaces its declaration.
	 */
	Hashtable	mdbRefs = new Hashtable();
	Hashtable	rvals = new Hashtable();
	Hashtable	uvals = new Hashtable();
	Hashtable	vars = new Hashtable();
	/**
	 * Set by parseMVXREAD and parseMVXWRITE before each writeBufContent call, and consulted by
	 * every unpack and put method.
	 */
	int bufMode = 0;

	/*
	 * Set when an ENDSSN command is found in a read buffer.
	 */
	boolean bEndSession = false;


	/**
	 * Once set, further MVXWRITE buffers are left out of the script.
	 */
	boolean bEndFormat = false;

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

}
