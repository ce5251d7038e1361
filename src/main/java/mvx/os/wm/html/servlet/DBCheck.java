/*
 * Renders a diagnostic page that compares a table's layout and indexes in the database with its
 * metadata definition, as reported by a subsystem reached through ASubs. doShow reads the request:
 * without a table name it shows the entry form. With a table name it calls resolveSubs, which
 * finds and connects to a subsystem, then dispatches to the schema list, the column check or the
 * index comparison. The addr and port fields are shared state that doShow sets before resolveSubs
 * and doShowForm read them. The check and index views print the database side on the left and the
 * definition side on the right, highlighting the cells that differ.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;

import mvx.db.metadata.IndexView;
import mvx.db.metadata.TableView;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.SysEntry;
import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;

public class DBCheck extends GenericSView {
    /**
     * Set by doShow from the addr parameter; when non-null the page is bound to one subsystem,
     * which resolveSubs prefers over any configuration lookup and doShowForm passes on as a hidden
     * field.
     */
    String addr;
    /**
     * Parsed only when addr is present; otherwise it keeps its default of 0.
     */
    int port;

 	public static final String version = 
	  "$Revision: /main/DEV_12/SP_12.4.6/7 $";

 	void doShow() {
		head("DB-Check");

		addr = req.getParameter("addr");
		boolean subsMode = (addr != null);
        if(subsMode) {
            // When addr is given, port must be numeric, or Integer.parseInt throws
            // NumberFormatException.
            port = Integer.parseInt(req.getParameter("port"));
        }

		String table = req.getParameter("p1");
		String cmd = req.getParameter("p2");

		// No p1 parameter means the form has not been submitted yet, so no subsystem is contacted.
		if(table == null) {
            doShowForm(subsMode);
        }else{
			// On success resolveSubs has already printed the subsystem heading and the lookup log
			// above whatever the command prints next.
			ASubs aSub = resolveSubs();
			if(aSub == null) {
                println("Unable to connect to Subsystem "
                        + escapeHtml(addr) + ":" + port);
                flush();return;
            }
			String schema = null;
			// The split happens only when the dot is past the first character: "LIB.TAB" gives
			// schema "LIB" and table "TAB", while ".TAB" stays a table name with no schema.
			if(table.indexOf('.') > 0) {
				schema = table.substring(0, table.indexOf('.'));
				table = table.substring(table.indexOf('.') + 1);
            }
			// A missing p2 defaults to the schema list; any unrecognised command prints nothing
			// after the subsystem heading.
			if(cmd == null || cmd.equals("list"))
			  doShowSchemaTables(aSub, schema, table);
			else if(cmd.equals("check"))
			  doShowCheck(aSub, schema, table);
			else if(cmd.equals("indexes"))
			  doShowIndexes(aSub, schema, table);
        }
    }

	void doShowSchemaTables(ASubs aSub, String schema, String table) {
		// Only the table name is upper-cased; the requested schema is matched case-insensitively
		// further down.
		table = table.toUpperCase();
		
        printp("");
		try {
			ArrayList al = aSub.getSchemasForTable(table);
			startTableBorder();
			newRow();
			printColSpan("Searched schemas", 2);
			printCol("Found");
			printCol("Command");
			endRow();
			
			boolean boldDone = false;
			for(int i=0; i < al.size(); i++) {
				newRow();
				printCol(String.valueOf(i+1));
				
				// Each entry is either "schema.table" or a bare schema; stable stays empty for a
				// bare schema, and the loop treats that as "not found in this schema".
				String schemaTable = (String) al.get(i);
				String _schema = schemaTable;
				String stable = "";

				if(_schema.indexOf('.') > 0) {
					stable = _schema.substring(_schema.indexOf('.')+1);
					_schema = _schema.substring(0, _schema.indexOf('.'));
                }
				// At most one row is emphasised: the first whose schema matches the requested one
				// or, when no schema was requested, the first schema that holds the table.
				if( (!boldDone) && ((schema != null && 
									schema.equalsIgnoreCase(_schema)) ||
									(schema == null && stable.length() > 0))) 
				{
					boldDone = true;
					printColHead(_schema);
					printColHead(stable);
                }else{
					printCol(_schema);
					printCol(stable);
                }
				// Check and Indexes links are offered only for schemas where the table exists, and
				// they pass the full "schema.table" entry as the table parameter.
				if(stable.length() > 0)
				  printCol(
						   cmdLink("dbcheck", "Check", aSub, 
								   schemaTable, "check")
						   + "&nbsp;"
						   + cmdLink("dbcheck", "Indexes", aSub, 
									 schemaTable, "indexes"));
				else
				  printCol("");
				endRow();
            }
			endTable();
        }catch(IOException ioe){
        }
        // Any IOException above is swallowed, so whatever part of the table was already written is
        // still flushed.
        flush();
    }

	void doShowIndexes(ASubs aSub, String schema, String table) {
		String schemaTable = null;
		
		if(schema != null) {
			schemaTable = schema + '.' + table;
        }else{
			schemaTable = table;
        }

		try {
			ArrayList defIndexes = aSub.getDefIndexesForSchemaTable(schemaTable);
			ArrayList dbIndexes = aSub.getDBIndexesForSchemaTable(schemaTable);

			// The TreeSet merges both lists into one ordered set of distinct indexes, using
			// IndexView's natural ordering, so an index present on both sides produces one group
			// of rows.
			TreeSet sorted = new TreeSet();
			sorted.addAll(defIndexes);
			sorted.addAll(dbIndexes);

			startTableBorder();
			printColHead("");
			printColHeadSpan("Database", 2);
			printColHead("");
			printColHeadSpan("Metadata definition", 2);
			// A blank spacer row is printed before every group except the first.
			int count = 0;
			for(Iterator it = sorted.iterator(); it.hasNext(); ) {
				if(count > 0) {
					newRow();
					printCol("&nbsp;");
					printColSpan("", 2);
					printCol("&nbsp;");
					printColSpan("", 2);					
					endRow();
                }
				newRow();
				
				IndexView iv = (IndexView) it.next();
				// indexOf matches by equals, so each side gets its own instance of the current
				// index, or null when that side lacks it.
				IndexView ivDef = defIndexes.indexOf(iv) >= 0 ? 
					(IndexView) defIndexes.get(defIndexes.indexOf(iv)) :  null;
				IndexView ivDB = dbIndexes.indexOf(iv) >= 0 ? 
					(IndexView) dbIndexes.get(dbIndexes.indexOf(iv)) :  null;
				
				// Each heading is given the other side's index too, so both columns are laid out
				// by the same pair.
				printIndexHeading(ivDB, ivDef);
				printIndexHeading(ivDef, ivDB);

				endRow();				
				int defLen=0;
				if(ivDef != null) 
				  defLen = ivDef.getKeyCount();
				int dbLen=0;
				if(ivDB != null) 
				  dbLen = ivDB.getKeyCount();
				
				// The key rows run to the longer key list; the shorter side gets blank cells. For
				// example, four database keys against two definition keys give four rows.
				int iLen = Math.max(defLen, dbLen);
				for(int j=0; j < iLen; j++) {
					newRow();
					printIndexKey(ivDB, ivDef, j);				
					printIndexKey(ivDef, ivDB, j);				
					endRow();
				}
				count ++;
			}
			endTable();
			flush();
        }catch(IOException e){
        }
	}

	/**
	 * Prints one side's key at position idx as a spacer cell plus name and sort-order cells. If
	 * the other side has a key at the same position and the two are not equal, both cells use the
	 * 0xb00000 colour. If this side has no key there, it prints a blank two-column cell.
	 */
	private void printIndexKey(IndexView iv, IndexView iv2, int idx) {
		printCol("&nbsp;&nbsp;");
		if(iv == null || idx >= iv.getKeyCount()) {
			printColSpan("", 2);					
			return;
        }
		IndexView.Key key = iv.getKey(idx);

		if((iv2 != null) && (iv2.getKeyCount() > idx)) {
			IndexView.Key key2compare = iv2.getKey(idx);
			if(!key.equals(key2compare)) {
				printCol(false, 0, 0xb00000, key.getName(), 0, "");
				printCol(false, 0, 0xb00000,
						 key.isAscending() ? "ASC" : "DESC", 0, "");
				return;
            }
        }
		printCol(key.getName());
		printCol(key.isAscending() ? "ASC" : "DESC");		
    }
	/**
	 * Prints a spacer cell, then the index name across two columns, prefixed by "schema." when the
	 * schema is non-empty, or a "Not found" cell when this side has no such index.
	 */
	private void printIndexHeading(IndexView iv, IndexView iv2) {
		printCol("");
		if(iv == null) {
			printCol(false, 0, 0xc0c000, "Not found", 2, "");			
        }else{
			if(iv.getSchema().length() > 0) 
			  printColSpan(iv.getSchema() + "." +iv.getName(), 2);			
			else
			  printColSpan(iv.getName(), 2);
        }
    }
		 

	/**
	 * Alternative index view: lists the definition indexes and then the database indexes in two
	 * separate tables, without pairing or comparing them.
	 */
	void _doShowIndexes(ASubs aSub, String schema, String table) {
		String schemaTable = null;
		
		if(schema != null) {
			schemaTable = schema + '.' + table;
        }else{
			schemaTable = table;
        }

		try {
			ArrayList defIndexes = aSub.getDefIndexesForSchemaTable(schemaTable);
			
			printp("");
			printBig("Definition Index");
			printp("");
			startTableBorder();
			newRow();
			printCol("Name&nbsp;");
			printCol("Key name");			
			endRowNewRow();
			
			for(int i=0; i < defIndexes.size(); i++) {
				IndexView iv = (IndexView) defIndexes.get(i);

				printCol(iv.getName());

				IndexView.Key key = null;

				// The first key shares the row that holds the index name; each further key opens a
				// new row with an empty name cell.
				for(int j=0; j < iv.getKeyCount(); j++) {
					key = iv.getKey(j);
					if(j > 0) {
						newRow();
						printCol("");
                    }
					printCol(key.getName());
					endRow();
                }

				printCol("");
				printCol("&nbsp;");
				endRow();
            }
			endTable();
			flush();

            ArrayList dbIndexes = aSub.getDBIndexesForSchemaTable(schemaTable);

			printBig("DB Index");
			printp("");
			startTableBorder();
			newRow();
			printCol("Name&nbsp;");
			printCol("Key name");			
			endRowNewRow();
			
			for(int i=0; i < dbIndexes.size(); i++) {
				IndexView iv = (IndexView) dbIndexes.get(i);

				printCol(iv.getName());

				IndexView.Key key = null;

				for(int j=0; j < iv.getKeyCount(); j++) {
					key = iv.getKey(j);
					if(j > 0) {
						newRow();
						printCol("");
                    }
					printCol(key.getName());
					endRow();
                }

				printCol("");
				printCol("&nbsp;");
				endRow();
            }
			endTable();
			flush();
        }catch(IOException e){
        }
    }

 	/**
 	 * Loads the definition table and the database table, prints where each was found and an
 	 * overall OK or Mismatch when both exist, then prints one row per column position comparing
 	 * the two layouts side by side.
 	 */
 	void doShowCheck(ASubs aSub, String schema, String table) {
		TableView tvDef = null;
		TableView tv = null;
 		try {
 			// The definition is looked up by the bare table name, while the database table
 			// includes the schema when one was given.
 			tvDef = aSub.getDefTable(table);
			if(schema != null)
			  tv = aSub.getDBTable(schema + "." + table);
			else
 			  tv = aSub.getDBTable(table);
 		}catch(IOException ioe) {
 			// On an IOException the views that were not loaded stay null and are reported as "Not
 			// found" below.
 			ioe.printStackTrace();
 			println("urk!");
 		}
 		// Max number of columns
 		int count = 0;
 		if(tv != null) 
 		  count = tv.getColumnCount();
 		// For example, 12 database columns against 10 definition columns give 12 rows.
 		if(tvDef != null && tvDef.getColumnCount() > count)
 		  count = tvDef.getColumnCount();
		printp("");
		printp("");
 		startTable();
		newRow();
		printCol("DB Table from");
		printCol(tv != null ? tv.getSchema(): "Not found");
		endRowNewRow();
		printCol("Def interface from");
		printCol(tvDef != null ? tvDef.getSchema() : "Not found");
		endRow();

		if(tv != null && tvDef != null) {
			newRow();
			printCol("Layout check");
			// The overall verdict relies on TableView.equals; the per-column highlighting below is
			// computed separately, column by column.
			boolean check = tv.equals(tvDef);
			if(check) {
				printCol(false, 0, 0xc000, "OK", 1, "");			
            }else{
				printCol(false, 0, 0xc00000, "Mismatch", 1, "");			
            }
			endRow();
        }


        
		endTable();
		printp("");
 		startTableBorder();

		newRow();
		printCol("");
		printColSpan("Database", 5);
		printCol("");
		printColSpan("Metadata definition", 5);		
		endRowNewRow();

		printCol("");
		printCol("Field");
		printCol("ByteSize");
		printCol("Type");
		printCol("Length");
		printCol("Decimals");

		printCol("");
		printCol("Field");
		printCol("ByteSize");
		printCol("Type");
		printCol("Length");
		printCol("Decimals");
		endRow();

 		// Each row prints the database column at position i with the definition as reference, then
 		// the definition column with the database as reference, so a difference shows on both
 		// sides.
 		for(int i=0; i < count; i++) {
			newRow();			

			printColumnLayout(true, tv, i, tvDef);
			printColumnLayout(false, tvDef, i, tv);
				
			endRow();
        }
 		endTable();
		flush();
    }
	
 	/**
 	 * The form submits p1 to /dbcheck. Without a bound subsystem the user picks a system
 	 * configuration or enters company and division, which resolveSubs turns into a subsystem. With
 	 * a bound subsystem, addr and port travel as hidden fields.
 	 */
 	void doShowForm(boolean subsMode) {
		startForm("/dbcheck");

		int nrCols = 3;
		startTable();
		newRow();
		printCol("1.");
		printCol("Table name:");
		printCol(inputText("p1", "", 32, 64));
		printCol("");
		endRowNewRow();

		printColSpan("<hr>", nrCols);
		endRowNewRow();
        
        if(!subsMode) {
            ArrayList sysConfs = getSysConfs();
			// The placeholder takes index 0, which inputComboTitle marks as selected, and
			// resolveSubs treats its "[select]" value as no choice.
			sysConfs.add(0, new String [] { "[select]", "[select]" });
 			printCol("2.");
 			printCol("System Config");
 			printCol(inputComboTitle("sysconf",  sysConfs, 0));
			endRowNewRow();

			printColSpan("<hr>", nrCols);
			endRowNewRow();
        
			printCol("2.");
 			printCol("Company:");
 			printCol(inputText("cono", "", 3, 3));
			endRowNewRow();
			printCol("");
			printCol("Division:");
			printCol(inputText("divi", "", 3, 3));
			endRowNewRow();
            printColSpan("<hr>", nrCols);
            endRowNewRow();
            printColSpan("<hr>", nrCols);
            endRowNewRow();
            printCol("3.");
        }else{
            printCol("2.");            
        }
		printCol("");
		printCol(inputSubmit("check", "check"));
 		endRow();
 		endTable();
        if(subsMode) {
            println(inputHidden("addr", addr));
            println(inputHidden("port", port));
        }
 		endForm();
    }

	/**
	 * Builds option tags from entries of the form [value, label], marking the entry at
	 * selectedIndex as SELECTED. Entries that are not String arrays or have fewer than two
	 * elements are skipped, but they still count toward the index.
	 */
	public String inputComboTitle(String name, ArrayList confs, int selectedIndex) {
        String s = "<SELECT NAME=\"" + name + "\">";

		for(int i=0; i < confs.size(); i++) {
			if(!(confs.get(i) instanceof String []))
			  continue;
			String [] values = (String []) confs.get(i);
			if(values.length < 2)
			  continue;
			if(i != selectedIndex)
			  s += "<OPTION VALUE=\""+ values[0] + "\">" + values[1] + "</OPTION>";
			else
			  s += "<OPTION SELECTED VALUE=\""+ values[0] + "\">" + values[1] + "</OPTION>";
        }
        return s;
    }

	/**
	 * Picks the subsystem by precedence: an explicit addr and port, then a chosen system
	 * configuration, then company and division, then a user name. It connects and returns null if
	 * no address results or the connection check fails. Each lookup step adds a line to a log that
	 * is printed only after the connection succeeds.
	 */
	private ASubs resolveSubs() {
		ArrayList log = new ArrayList();
		String subsys = null;

		if(addr != null)
		  subsys = addr + ":" + port; 
		
		String sysconf = req.getParameter("sysconf");
		if((sysconf != null) && sysconf.equals("[select]"))
		  sysconf = null;

        String cono = req.getParameter("cono");
        String divi = req.getParameter("divi");        
		String user = req.getParameter("user");

		// The user path is taken only when nothing else was given. It fills company and division
		// from getConoDivi.
		if(subsys == null && sysconf == null && 
		   cono == null && user != null && user.length()!=0) 
		{
			String [] conoDivi = getConoDivi(user);
			cono = conoDivi[0];
			divi = conoDivi[1];
			log.add("User: '" + escapeHtml(user) + "'");
        }

		if(subsys == null && sysconf == null && cono != null && !cono.equals("")) {
			// cono must be numeric here, or Integer.parseInt throws.
			sysconf = getSysConf(Integer.parseInt(cono), divi);
			log.add("Company: " + cono + " Division: '" + escapeHtml(divi) + "'");
        }
		if(subsys == null && sysconf != null && !sysconf.equals("[select]")) {
			subsys = getSubSystemAddr(sysconf);
			log.add("System configuration: '" + escapeHtml(sysconf) + "'");
        } 
    
		if(subsys == null || subsys.length() == 0) 
		  return null;
		// The address is split at the first colon: "host1:6800" gives host "host1" and port 6800.
		String subAddr = subsys.substring(0, subsys.indexOf(':'));
		String subPortStr = subsys.substring(subsys.indexOf(':')+1);
		int subPort = Integer.parseInt(subPortStr);

		ASubs aSub = new ASubs(subAddr, subPort);
		// A failed check yields null, which doShow reports as "Unable to connect".
		try {
			aSub.check();
		} catch (java.io.IOException ioe) {
			return null;
		}

        printBig("Subsystem: '" + aSub.getAddr() + 
                 ":" + aSub.getPort() + "'");
		startTableBorder();
		for(int i=0; i < log.size(); i++) {
			newRow();
			printCol(log.get(i).toString());
			endRow();
        }
		endTable();
        flush();
		return aSub;
    }

	// Escapes request values before they are written into the page
	private static String escapeHtml(String s) {
		if(s == null)
		  return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
    }

	/**
	 * Prints one side of a column row: a lead cell, then name, byte size, type, length and
	 * decimals. The state records why a column is missing or differs. With idx true the lead cell
	 * carries the row number. Otherwise it is blank for states 0 to 2, or an "x" marker for the
	 * others.
	 */
	private void printColumnLayout(boolean idx, TableView tv, int i, 
								   TableView compareTo) 
	{
		int state = 0; // 0 == exist, 1 == no-tv, 2 == no-def, 3 == not in tv, 
		// 4 == not in def, 5 == warning mismatch

		if(tv == null)
		  state = 1;
		else if(compareTo == null)
		  state = 2;
		else if(i >= tv.getColumnCount())
		  state = 3;
		else if(i >= compareTo.getColumnCount())
		  state = 4;
		else if(!tv.getColumn(i).equals(compareTo.getColumn(i)))
		  state = 5;
		if(idx)
		  printCol(String.valueOf(i + 1));
		else if(state < 3)
		  printCol("&nbsp;&nbsp;&nbsp;&nbsp;");
		else
		  printCol(false, 0, 0xb00000, "&nbsp;x", 1, "");			

		String [] values = new String [] { "", "", "", "", "" };		
		String [] attr = new String [] 
		{ "", "align=\"right\"", "", "align=\"right\"", "align=\"right\"" };
		boolean [] bad = new boolean[5];

		// Values are filled whenever this side has a column at i. For state 3, where this side is
		// shorter, the five cells stay empty but are all highlighted. For example, a definition
		// with 10 columns against 12 database columns shows highlighted empty cells in rows 11 and
		// 12.
		if(state == 0 || state == 2 ||state == 4 || state == 5) {
			TableView.Column col = tv.getColumn(i);
			values[0] = col.getName();
			values[1] = String.valueOf(col.getByteSize());
			values[2] = TableView.Column.typeToString(col.getType());
			values[3] = String.valueOf(col.getLength());
			// Decimals are shown only for type code 1; other types leave the cell blank.
			if(col.getType() == 1)
			  values[4] = String.valueOf(col.getNrOfDecimals());

			if(state == 5) {
				TableView.Column compCol = compareTo.getColumn(i);
				bad[0] = !col.getName().equals(compCol.getName());
				bad[1] = col.getByteSize() != compCol.getByteSize();
				bad[2] = col.getType() != compCol.getType();
				bad[3] = col.getLength() != compCol.getLength();
				bad[4] = col.getNrOfDecimals() != compCol.getNrOfDecimals();
            }
        }else if(state == 3) {
			// Entire field is x
			Arrays.fill(bad, true);
        }

		// Differing cells use the 0xFFFFFF and 0xb00000 colours; the others keep their right
		// alignment through printColAttr.
		for(int j=0; j < 5; j++) {
			if(bad[j]) {
				printCol(false, 0xFFFFFF, 0xb00000, values[j], 1, attr[j]);
            }else{
				printColAttr(values[j], attr[j]);
            }
        }
    }

	/**
	 * Returns a two-element array of nulls; resolveSubs reads index 0 as the company and index 1
	 * as the division.
	 */
	private String [] getConoDivi(String user) {
		return new String [] { null, null };
    }

	/**
	 * The key returned by MvxSupervisor.getSubsKey serves as the system configuration name, which
	 * getSubSystemAddr later resolves.
	 */
	private String getSysConf(int cono, String divi) {
		String key = MvxSupervisor.getSubsKey( cono, divi );

		return key;
    }

	/**
	 * Returns the subsystem address as "addr:port", the format that resolveSubs splits. The entry
	 * is closed after reading, and any IOException yields null.
	 */
	private String getSubSystemAddr(String sysconf) {
		try {
            SysEntry syse = MvxSupervisor.getSubs( sysconf, 2 );
			String addr = syse.getAddr();
			int port = syse.getPort();
 			syse.close();
			return (addr + ":" + port);
		} catch (java.io.IOException e) {
		    e.printStackTrace();

			return null;
		}
	}	
    
    /**
     * Returns an empty or partial list if connecting or listing fails, since the IOException is
     * swallowed.
     */
    private ArrayList getSysConfs() {
        ArrayList result = new ArrayList();
        ASupervisor aSuper = new ASupervisor();
        try {            
            aSuper.check();
            Enumeration configs = aSuper.listSysConfs();
            while(configs.hasMoreElements()) {
                AGenericVM.NameValue nv = (AGenericVM.NameValue) configs.nextElement();        
                String id = nv.name;
                String description = nv.value;
                // Entries use the [value, label] shape that inputComboTitle expects, with the id
                // repeated in the label.
                result.add(new String [] {
                        id,  description + " (" + id + ")"
                        });
            }            

        }catch(IOException e){
        }

		return result;
    }

}
