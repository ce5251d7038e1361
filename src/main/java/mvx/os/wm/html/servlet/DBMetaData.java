/*
 * Renders HTML pages that compare one table's layout and indexes in a subsystem's database against
 * its metadata definition. doShow reads p1 (a table name, optionally prefixed "schema.") and p2 (a
 * command). Without a table it shows an entry form. With a table it resolves an ASubs connection
 * and dispatches to a schema listing, a column layout check or an index comparison. The addr and
 * port fields are set by doShow and later read by resolveSubs and doShowForm, so doShow must run
 * first on each request. All output goes through the inherited row and column printing helpers,
 * called strictly in table order and ended with flush.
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

public class DBMetaData extends GenericSView
{
    /**
     * Subsystem host taken from the addr request parameter and reset on every doShow call; null
     * means no subsystem was given, so the form offers system config and company/division inputs
     * instead.
     */
    String addr;
    /**
     * Parsed only when addr is present; otherwise it keeps whatever value the instance already
     * held.
     */
    int    port;

    public static final String version="$Revision: /main/DEV_12/SP_12.4.6/12 $";

    /* (non-Javadoc)
     * @see mvx.os.wm.html.servlet.GenericSView#getServletMenuTitle(java.lang.String, int)
     */
    protected String getServletMenuTitle(String addr, int port)
    {
        return cmdLink("dbmetadata", "DBMetaData", addr, port);
    }

    /* (non-Javadoc)
     * @see mvx.os.wm.html.servlet.GenericSView#getServletMenu(java.lang.String, int)
     */
    protected String[] getServletMenu(String addr, int port)
    {
        // Menu links are built only when table, command and addr are all present; this uses the
        // addr argument, not the field of the same name.
        String p1 = req.getParameter("p1");
        String p2 = req.getParameter("p2");
        if ((p1 != null) && (addr != null) && (p2 != null))
        {
            // Strips any schema prefix so that "Find" searches every schema for the bare name; for
            // example "S1.TAB" becomes "TAB" and ".TAB" also becomes "TAB".
            String table = p1;
            if (table.indexOf('.') >= 0) {
                table = table.substring(table.indexOf('.') + 1);
            }
            String[] cmd = new String[2];
            cmd[0] = cmdLink("dbmetadata", "Find " + table, addr, port, table);
            // The second link toggles between pages: the layout page offers the index view, and
            // any other p2 value (such as "list" or "indexes") offers the layout check.
            if (req.getParameter("p2").equals("check"))
            {
                cmd[1] = cmdLink("dbmetadata", "Indexes for " + p1, addr, port, p1, "indexes");
            }else
            {
                cmd[1] = cmdLink("dbmetadata", "Layout for " + p1, addr, port, p1, "check");
            }
            return cmd;
        } else return new String[0];
    }

    void doShow()
    {
        head("DB-MetaData");

        addr = req.getParameter("addr");
        boolean subsMode = (addr != null);
        if (subsMode) {
            // port must come with addr and be numeric, otherwise Integer.parseInt throws
            // NumberFormatException.
            port = Integer.parseInt(req.getParameter("port"));
        }
        String table = req.getParameter("p1");
        String cmd = req.getParameter("p2");

        if (table == null)
        {
            doShowForm(subsMode);
        } 
        else
        {
            // On success resolveSubs has already printed the subsystem heading and the table of
            // how it was chosen.
            ASubs aSub = resolveSubs();
            if (aSub == null)
            {
                // addr may be null here when resolution went through sysconf or company;
                // String.valueOf then prints "null", and port shows the field's current value.
                println("Unable to connect to Subsystem "+escape(String.valueOf(addr))+":"+port);
                flush();
                return;
            } 

            String schema = null;
            // Splits only when the dot is past position 0: "S1.TAB" gives schema "S1" and table
            // "TAB", while ".TAB" is left whole with schema null.
            if (table.indexOf('.') > 0)
            {
                schema = table.substring(0, table.indexOf('.'));
                table = table.substring(table.indexOf('.') + 1);
            }
            // A missing p2 or "list" lists the schemas; an unknown command prints nothing after
            // the heading.
            if ((cmd == null) || (cmd.equals("list")))
            {
                doShowSchemaTables(aSub, schema, table);
            } else if (cmd.equals("check"))
            {
                 doShowCheck(aSub, schema, table);
            }
            else if (cmd.equals("indexes"))
            {
                doShowIndexes(aSub, schema, table);
            }
        }
    }

    /**
     * @param schema optional schema name, if a schema was specified, else null
     * @param table table name (without schema name prefix even if a schema was specified)
     */
    void doShowSchemaTables(ASubs aSub, String schema, String table)
    {
        // Upper-casing the name makes "tab" and "TAB" search the same way.
        table = table.toUpperCase();
        printp("");
        try
        {
            // Each entry is read as a String. An entry with a dot past position 0 is split into
            // schema and found table; any other entry is shown as a schema with an empty Found
            // cell.
            ArrayList al = aSub.getSchemasForTable(table);

            startTableBorder();
            newRow();
            printColSpan("Searched schemas", 2);
            printCol("Found");
            printCol("Command");
            endRow();
            // Ensures that at most one row, the first one that qualifies, is printed in heading
            // style.
            boolean boldDone = false;
            for (int i = 0; i < al.size(); i++)
            {
                newRow();
                printCol(String.valueOf(i + 1));
                String schemaTable = (String) al.get(i);
                String _schema = schemaTable;
                String stable = "";
                if (_schema.indexOf('.') > 0)
                {
                    stable = _schema.substring(_schema.indexOf('.') + 1);
                    _schema = _schema.substring(0, _schema.indexOf('.'));
                }

                // A row is highlighted when the requested schema matches it case-insensitively,
                // or, with no schema requested, when the table was found in it. For example, with
                // schema null the first "S2.TAB" row is bold even if earlier "S1" rows had no
                // match.
                if ((boldDone == false) && ((((schema != null) && (schema.equalsIgnoreCase(_schema)))) || ((schema == null) && (stable.length() > 0))))
                {
                    boldDone = true;
                    printColHead(_schema);
                    printColHead(stable);
                }
                else
                {
                    printCol(_schema);
                    printCol(stable);
                }
                // Command links appear only where the table was found, and they pass the full
                // "schema.table" so that doShow splits it again on the next request.
                if (stable.length() > 0)
                {
                    printCol(cmdLink("dbmetadata", "Check layout", aSub, schemaTable, "check") + "&nbsp;" + cmdLink("dbmetadata", "Check indexes", aSub, schemaTable, "indexes"));
                }
                else
                {
                    printCol("");
                }
                endRow();
            }
            endTable();
        }
        catch (IOException ioe)
        {
        }
        // If an IOException occurs, the table ends wherever it stopped and flush still sends what
        // was written.
        flush();
    }

    /**
     * @param schema optional schema name, if a schema was specified, else null
     * @param table table name (without schema name prefix even if a schema was specified)
     */
    void doShowIndexes(ASubs aSub, String schema, String table)
    {
        // Database lookups use "schema.table" when a schema was given and the bare name otherwise.
        String schemaTable = null;
        if (schema != null)
        {
            schemaTable = schema + "." + table;
        }
        else
        {
            schemaTable = table;
        }
        try
        {
            ArrayList defIndexes = aSub.getDefIndexesForSchemaTable(schemaTable);
            ArrayList dbIndexes = aSub.getDBIndexesForSchemaTable(schemaTable);

            // The TreeSet merges both lists and orders them by IndexView's natural ordering, so an
            // index that compares equal in both lists appears only once.
            TreeSet sorted = new TreeSet();
            sorted.addAll(defIndexes);
            sorted.addAll(dbIndexes);
            startTableBorder();
            
            printColHead(""); // empty Key column
            printColHeadSpan("Database", 2);
            printColHead(""); // empty space between tables
            printColHeadSpan("Metadata definition", 2);
            Iterator it = sorted.iterator();
            int count = 0;
            while(it.hasNext())
            {
                // Adds a blank separator row between index blocks but not before the first block;
                // count grows only for printed blocks, so skipped ones add no separators.
                if (count > 0)
                {
                    newRow();
                    printCol("&nbsp;");
                    printColSpan("", 2);
                    printCol("&nbsp;");
                    printColSpan("", 2);
                    endRow();
                }
                IndexView iv = (IndexView)it.next();
                // indexOf matches with equals, so each side gets its own instance of the merged
                // index, or null when only the other list holds it.
                IndexView ivDef = (defIndexes.indexOf(iv) >= 0) ? (IndexView)defIndexes.get(defIndexes.indexOf(iv)) : null;
                IndexView ivDB = (dbIndexes.indexOf(iv) >= 0) ? (IndexView)dbIndexes.get(dbIndexes.indexOf(iv)) : null;

                // Skip primary key definition if not found on database
                if ((ivDef != null) && ivDef.getName().equals("RR"))
                {
                    // The "RR" definition is kept only when its database counterpart's name ends
                    // in "RR"; for example a DB index "XRR" keeps it and "X00" skips it.
                    if ((ivDB == null) || ((ivDB != null) && (ivDB.getName().endsWith("RR") == false)))
                    {
                        continue;
                    }
                }

                newRow();
                // The database side receives dbIndexes so that a definition-only index can report
                // an equal or subset database index; the definition side gets null and can only
                // report "Not found".
                printIndexHeading(ivDB, ivDef, dbIndexes);
                printIndexHeading(ivDef, ivDB, null);
                endRow();
                
                // Determine keyList length (for blank dummy rows)
                int defLen = 0;
                if (ivDef != null)
                {
                    defLen = ivDef.getKeyCount();
                }
                int dbLen = 0;
                if (ivDB != null)
                {
                    dbLen = ivDB.getKeyCount();
                }
                // Rows follow the longer key list; 3 database keys and 2 definition keys give 3
                // rows, with the definition side blank on the last one.
                int iLen = Math.max(defLen, dbLen);
                for (int j=0; j < iLen; j++)
                {
                    newRow();
                    // Print columns for Index key definition, based on difference in key definition
                    printIndexKey(ivDB, ivDef, j);
                    printIndexKey(ivDef, ivDB, j);
                    endRow();
                }                
                count++;
            }
            endTable();
            flush();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Print key column pair.
     * Use different highlight if the two columns differ.
     * @param iv
     * @param ivOther
     * @param idx
     */
    private void printIndexKey(IndexView iv, IndexView ivOther, int idx)
    {
        // Spacer column that lines up with the empty key header above.
        printCol("&nbsp;&nbsp;");

        // Past the end of this index's keys, a two-column blank keeps the row aligned.
        if ((iv != null) && idx < iv.getKeyCount())
        {
            IndexView.Key key = iv.getKey(idx);

            // Not def or Key definition identical
            if ((ivOther == null) || (ivOther.getKeyCount() <= idx) || key.equals(ivOther.getKey(idx)))
            {
                printCol(key.getName());
                printCol(key.isAscending() ? "ASC" : "DESC");
            }
            else
            {
                // Highlighted only when both indexes have a key at idx and the keys differ; both
                // sides are compared against the same pair, so a mismatch shows on both.
                printCol(false, 0, 0xb00000, key.getName(), 0, "");
                printCol(false, 0, 0xb00000, key.isAscending() ? "ASC" : "DESC", 0, "");
            }
        }
        else
        {
            printColSpan("", 2);
        }
    }

    /**
     * pre: if iv is null, ivOther is not null
     * @param iv
     * @param ivOther
     * @param dbIndexes
     */
    private void printIndexHeading(IndexView iv, IndexView ivOther, ArrayList dbIndexes)
    {
        // Empty leading cell lines up with the key column.
        printCol("");
        if (iv == null)
        {
            // Relies on the precondition that ivOther is non-null whenever iv is null.
            String name = ivOther.getName();
            // check if an auto-join index was defined, we check on the delimiter 'J' to avoid any extra visual output
            if ((name.length() >= 2)&& (name.charAt(name.length()-2) == 'J'))
            {
                printColHeadSpan("", 2);
                return; // skip info for auto-join indexes
            }
            else
            {
                // Find different variants: not found, equal (with different name), subset
                String equalsName = null;
                String subsetName = null;
                if (dbIndexes != null)
                {
                    for (int i=0; i < dbIndexes.size(); i++)
                    {
                        IndexView cIV = (IndexView)dbIndexes.get(i);
                        // equals with both flags returns an int: 2 is treated as equal and 1 as
                        // subset, and only the first database index of each kind is kept.
                        int rc = ivOther.equals(cIV, true, true);
                        if ((equalsName == null) && (rc == 2))
                        {
                            equalsName = cIV.getName();
                        }
                        if ((subsetName == null) && (rc == 1))
                        {
                            subsetName = cIV.getName();
                        }
                    }
                }
                // An equal match takes precedence over a subset match in the message.
                if (equalsName != null)
                {
                    printCol(false, 0, 0xc0c000, "Not found (equal to "+equalsName+")", 2, "");
                }
                else if (subsetName != null)
                {
                    printCol(false, 0, 0xc0c000, "Not found (subset of "+subsetName+")", 2, "");
                }
                else
                {
                    printCol(false, 0, 0xc0c000, "Not found", 2, "");
                }
            }
        }
        else if (iv.getSchema().length() > 0)
        {
            printColHeadSpan(iv.getSchema() + "." + iv.getName(), 2);
            if (iv.getFieldExpression() != null)
            {
                printCol("Condition: "+iv.getFieldExpression());
            }
        }
        else if (iv.getFieldExpression() != null)
        {
            printColHeadSpan(iv.getName(), 2);
            printCol("Condition: "+iv.getFieldExpression());
        }
        else
        {
            printColHeadSpan(iv.getName(), 2);
        }
    }

    /**
     * @param schema optional schema name, if a schema was specified, else null
     * @param table table name (without schema name prefix even if a schema was specified)
     */
    void doShowCheck(ASubs aSub, String schema, String table)
    {
        TableView tvDef = null;
        TableView tv = null;
        try
        {
            // The definition is looked up by the bare table name, while the database table uses
            // the schema prefix when one was given.
            tvDef = aSub.getDefTable(table);
            if (schema != null)
            {
                tv = aSub.getDBTable(schema + "." + table);
            }
            else
            {
                tv = aSub.getDBTable(table);
            }
        }
        catch (IOException ioe)
        {
            // On failure it prints "urk!", and whichever lookup had not completed stays null and
            // is reported as "Not found" below.
            ioe.printStackTrace();
            println("urk!");
        }

        // Uses the larger column count so every column of either side gets a row; it stays 0 when
        // both are missing, leaving only the headers.
        int count = 0;
        if (tv != null)
        {
            count = tv.getColumnCount();
        }
        if ((tvDef != null) && (tvDef.getColumnCount() > count))
        {
            count = tvDef.getColumnCount();
        }
        printp("");

        printp("");
        startTable();
        newRow();
        printColHead("DB Table from");
        printCol((tv != null) ?tv.getSchema() : "Not found");
        endRowNewRow();
        printColHead("Def interface from");
        printCol((tvDef != null) ?tvDef.getSchema() : "Not found");
        endRow();
        
        // The overall verdict comes from TableView.equals and is shown only when both sides exist.
        if ((tv != null) && (tvDef != null))
        {
            newRow();
            printColHead("Layout check");
            boolean check = tv.equals(tvDef);
            if (check)
            {
                printCol(false, 0, 0xC000, "OK", 1, "");
            }
            else
            {
                printCol(false, 0, 0xC00000, "Mismatch", 1, "");
            }
            endRow();            
        }
        endTable();

        printp("");
        startTableBorder();
        
        newRow();
        printColHead(""); // empty Key column
        // Each side spans the five columns produced by getColumnValues.
        printColHeadSpan("Database", 5);
        printColHead(""); // empty space between tables
        printColHeadSpan("Metadata definition", 5);
        endRowNewRow();
        printColHead("");
        printColHead("Field");
        printColHead("ByteSize");
        printColHead("Type");
        printColHead("Length");
        printColHead("Decimals");
        printColHead("");
        printColHead("Field");
        printColHead("ByteSize");
        printColHead("Type");
        printColHead("Length");
        printColHead("Decimals");
        endRow();

        for (int i = 0; i < count; i++)
        {
            newRow();
            printColumnLayout(tv, tvDef, i);
            endRow();
        }
        endTable();
        flush();
    }

    private void printColumnLayout(TableView tvDB, TableView tvDef, int index)
    {
        // State codes: 0 columns equal, 1 no database table, 2 no definition, 3 index past the
        // database columns, 4 index past the definition columns, 5 both columns present but
        // different. States 0, 1 and 2 leave every highlight code at 0.
        int state = 0;
        if (tvDB == null)
        {
            state = 1;
        }
        else if (tvDef == null)
        {
            state = 2;
        }
        else if (index >= tvDB.getColumnCount())
        {
            state = 3;
        }
        else if (index >= tvDef.getColumnCount())
        {
            state = 4;
        }
        else if (tvDB.getColumn(index).equals(tvDef.getColumn(index)) == false)
        {
            state = 5;
        }

        // A missing table or an index past its end yields five blank cells.
        String[] valuesDB = getColumnValues(tvDB, index);
        String[] valuesDef = getColumnValues(tvDef, index);

        // Right-aligns the ByteSize, Length and Decimals cells.
        String[] attr = {"", "align=\"right\"", "", "align=\"right\"", "align=\"right\""};
        int[] badCodeDB = new int[5];
        int[] badCodeDef = new int[5];
        if (state == 3)
        {
            // The database side is blank at this index, so all five of its blank cells are marked
            // as mismatched.
            Arrays.fill(badCodeDB, 2); // 2 = mismatch, 1 = size not comparable
        }
        else if (state == 4)
        {
            Arrays.fill(badCodeDef, 2);
        }
        else if (state == 5) // Detailed comparison of definition and table fields
        {
            TableView.Column colDB = tvDB.getColumn(index);
            TableView.Column colDef = tvDef.getColumn(index);
            badCodeDB[0] = colDB.getName().equals(colDef.getName()) ? 0 : 2;
            // Byte size: equal gives 0; otherwise a database value of 0 or at least 0x7FFFFFFE
            // gives 1, and anything else gives 2. For example, DB 0 against definition 8 gives 1.
            badCodeDB[1] = (colDB.getByteSize() == colDef.getByteSize()) ? 0 : ((colDB.getByteSize()==0) || (colDB.getByteSize()>=0x7FFFFFFE)) ? 1:2;
            badCodeDB[2] = (colDB.getType() == colDef.getType()) ? 0 : 2;
            // Length differences count as 1 when the database length is 0 or the database byte
            // size is at least 0x7FFFFFFE, and as 2 otherwise.
            badCodeDB[3] = (colDB.getLength() == colDef.getLength()) ? 0 : ((colDB.getLength()==0) || (colDB.getByteSize()>=0x7FFFFFFE)) ? 1:2;
            badCodeDB[4] = (colDB.getNrOfDecimals() == colDef.getNrOfDecimals()) ? 0 : 2;
            // Copying the codes makes both sides highlight the same cells.
            System.arraycopy(badCodeDB, 0, badCodeDef, 0, 5);
        }
        // Print row
        printCol(String.valueOf(index + 1));
        printColumn(valuesDB, attr, badCodeDB);
        printCol("&nbsp;&nbsp;&nbsp;&nbsp;");
        printColumn(valuesDef, attr, badCodeDef);
    }

    private void printColumn(String[] values, String[] attr, int[] badCode)
    {
        // Code 2 prints with the 0xFFFFFF and 0xb00000 colours, code 1 with 0xC0C000, and 0 prints
        // plain with only the alignment attribute.
        for (int j = 0; j < 5; j++)
        {
            if (badCode[j] == 2)
            {
                printCol(false, 0xFFFFFF, 0xb00000, values[j], 1, attr[j]);
            }
            else if (badCode[j] == 1)
            {
                printCol(false, 0, 0xC0C000, values[j], 1, attr[j]);
            }
            else
            {
                printColAttr(values[j], attr[j]);
            }
        }
    }

    private String[] getColumnValues(TableView tv, int index)
    {
        // Returns Name, ByteSize, Type, Length and Decimals as strings, in the order of the table
        // headers.
        if ((tv != null) && (index < tv.getColumnCount()))
        {
            String[] values = new String[5];
            TableView.Column col = tv.getColumn(index);
            values[0] = col.getName();
            values[1] = String.valueOf(col.getByteSize());
            values[2] = TableView.Column.typeToString(col.getType());
            values[3] = String.valueOf(col.getLength());
            if (col.getType() == 1)
            {
                values[4] = String.valueOf(col.getNrOfDecimals()); // Decimals only shown for type 1
            } else
            {
                values[4] = "";
            }
            return values;

        }
        return new String[] {"", "", "", "", ""};
    }

    /**
     * @param subsMode true if a subsystem address was given, which hides the subsystem selection
     */
    void doShowForm(boolean subsMode)
    {
        // The table name goes in p1, which doShow reads on submit.
        startForm("/dbmetadata");

        int nrCols = 3;
        startTable();
        newRow();
        printColNB("1.");
        printColNB("Table name:");
        printColNB(inputText("p1", "", 32, 64));
        printColNB("");
        endRowNewRow();
        printColNBSpan("<hr>", nrCols);
        endRowNewRow();
        // Without a subsystem address, the form offers a system config choice and company/division
        // inputs, so resolveSubs can find the subsystem from those.
        if (subsMode == false)
        {
            ArrayList sysConfs = getSysConfs();
            // Adds a blank first option with an empty id, selected by default as index 0;
            // resolveSubs treats an empty sysconf like no choice and falls back to company.
            sysConfs.add(0, new String[] {"", "[blank]"});

            printColNB("2.");
            printColNB("System Config");
            printColNB(inputComboTitle("sysconf", sysConfs, 0));
            endRowNewRow();
            printColNBSpan("<hr>", nrCols);
            endRowNewRow();
            printColNB("2.");
            printColNB("Company:");
            printColNB(inputText("cono", "", 3, 3));
            endRowNewRow();
            printColNB("");
            printColNB("Division:");
            printColNB(inputText("divi", "", 3, 3));
            endRowNewRow();
            printColNBSpan("<hr>", nrCols);
            endRowNewRow();
            printColNB("3.");
        }else
        {
            printColNB("2.");
        }
        printColNB("");
        printColNB(inputSubmit("check", "Find"));
        endRow();
        endTable();
        if (subsMode)
        {
            // Hidden fields carry addr and port into the next request, so doShow resolves the same
            // subsystem again.
            println(inputHidden("addr", addr));
            println(inputHidden("port", port));            
        }
        endForm();
    }

    /**
     * @param name
     * @param confs Strings[] {id, description}
     * @param selectedIndex
     * @return
     */
    public String inputComboTitle( String name, ArrayList confs, int selectedIndex)
    {
        // Entries that are not String[] with at least two elements are skipped, but selectedIndex
        // is still compared against list positions, including skipped ones.
        String s = "<SELECT NAME=\"" + name + "\">";
        for (int i = 0; i < confs.size(); i++)
        {
            if (confs.get(i) instanceof String[])
            {
                String[] values = (String[])confs.get(i);
                if (values.length >= 2)
                {
                    if (i != selectedIndex)
                    {
                        s += "<OPTION VALUE=\"" + values[0] + "\">" + values[1] + "</OPTION>";
                    } else
                    {
                        s += "<OPTION SELECTED VALUE=\"" + values[0] + "\">" + values[1] + "</OPTION>";
                    }
                }
            }
        }
        return s;
    }

    /**
     * @return reference to ASubs to be used or null if not available
     */
    private ASubs resolveSubs()
    {
        // Collects lines describing how the subsystem was chosen; they are printed only when
        // resolution succeeds.
        ArrayList log = new ArrayList();

        String subsys = null;
        if (addr != null)
        {
            subsys = addr + ":" + port;
        }

        // There can be only 1 (either user or cono/divi or sysconf)
        String sysconf = req.getParameter("sysconf");
        // "[select]" counts as no configuration chosen.
        if ((sysconf != null) && (sysconf.equals("[select]")))
        {
            sysconf = null;
        }
        String cono = req.getParameter("cono");
        String divi = req.getParameter("divi");
        String user = req.getParameter("user");

        // Precedence: addr:port first, then user (only when no company was given), then
        // company/division, then the system configuration key.
        if ((subsys == null) && (sysconf == null) && (cono == null) && (user != null) && (user.length() != 0))
        {
            String[] conoDivi = getConoDivi(user);
            cono = conoDivi[0];
            divi = conoDivi[1];
            log.add("User: '" + user + "'");
        }

        // For example, sysconf "" from the blank option with cono "1" calls getSysConf(1, divi); a
        // non-numeric cono makes parseInt throw NumberFormatException.
        if ((subsys == null) && (sysconf == null || sysconf.length() == 0) && (cono != null) && (!cono.equals("")))
        {
            sysconf = getSysConf(Integer.parseInt(cono), divi);
            log.add("Company: " + cono + " Division: '" + divi + "'");
        }

        if ((subsys == null) && (sysconf != null) && (!sysconf.equals("[select]")))
        {
            subsys = getSubSystemAddr(sysconf);
            log.add("System configuration: '" + sysconf + "'");
        }

        // A null or empty result makes doShow print "Unable to connect".
        if ((subsys == null) || subsys.length() == 0)
        {
            return null;
        }

        // Expects "host:port", split at the first colon; for example "h:6800" gives host "h" and
        // port 6800.
        String subAddr = subsys.substring(0, subsys.indexOf(':'));
        String subPortStr = subsys.substring(subsys.indexOf(':') + 1);
        int subPort = Integer.parseInt(subPortStr);
        ASubs aSub = new ASubs(subAddr, subPort);
        try
        {
            // A failed check returns null, just like an unresolvable subsystem.
            aSub.check();
        }
        catch (IOException ioe)
        {
            return null;
        }
        // The heading and log table are printed before the caller's output.
        printBig("Subsystem: '" + aSub.getAddr() + ":" + aSub.getPort() + "'");

        startTableBorder();
        for (int i = 0; i < log.size(); i++)
        {
            newRow();
            printCol(log.get(i).toString());
            endRow();
        }
        endTable();
        flush();
        return aSub;
    }

    private String[] getConoDivi(String user)
    {
        return new String[] {null, null};
    }

    private String getSysConf(int cono, String divi)
    {
        // The returned key is used as the system configuration id in getSubSystemAddr.
        String key = MvxSupervisor.getSubsKey(cono, divi);
        return key;
    }

    private String getSubSystemAddr(String sysconf)
    {
        try
        {
            // The entry is closed after its address and port are read; an IOException gives null,
            // which resolveSubs treats as no subsystem.
            SysEntry syse = MvxSupervisor.getSubs(sysconf, 2);
            String addr = syse.getAddr();
            int port = syse.getPort();
            syse.close();
            return addr + ":" + port;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return ArrayList with String[] 
     */
    private ArrayList getSysConfs()
    {
        ArrayList result = new ArrayList();
        ASupervisor aSuper = new ASupervisor();
        try
        {
            aSuper.check();
            Enumeration configs = aSuper.listSysConfs();
            while (configs.hasMoreElements())
            {
                AGenericVM.NameValue nv = (AGenericVM.NameValue)configs.nextElement();
                String id = nv.name;
                String description = nv.value;
                // Each option label is "description (id)", and its value is the id.
                result.add(new String[] {id, description + " (" + id + ")"});
            }
        }
        catch (IOException e) {}
        // On IOException it returns whatever was collected, possibly nothing, which leaves only
        // the blank option in the form.
        return result;
    }
    
}
