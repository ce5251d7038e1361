/*
 * Serves log files from the directory in dumpLogPath, either as a filterable, sortable list of
 * names or as the contents of one file shown as HTML or sent as a plain-text download. doShow
 * picks the view: a non-blank p2 with no filter submit shows a file, anything else shows the list.
 * A p2 ending in '_save' makes setHeaders declare a text/plain attachment and doShowDumpLog print
 * lines raw. In the list, p1 carries the sort column digits and p3 or prefilter the URL-encoded
 * name filter; file names are split into type, start program, program, date and time held in
 * DumpEntry objects sorted by MvxUtil.sort.
 */
package mvx.os.wm.html.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import mvx.util.GenericFileFilter;
import mvx.util.MvxUtil;

public class ShowDumpLogs extends GenericSView
{
    public static String version="$Revision: /main/DEV_12/SP_12.4.6/18 $";

    /**
     * @see mvx.os.wm.html.servlet.GenericSView#getServletMenuTitle(java.lang.String, int)
     */
    protected String getServletMenuTitle(String vmName, int port)
    {
        return cmdLink("dumplogs", "Log files");
    }

    /**
     * @see mvx.os.wm.html.servlet.GenericSView#getServletMenu(java.lang.String, int)
     */
    protected String[] getServletMenu(String vmName, int port)
    {
        return new String[] {
            cmdLink("dumplogs", "Log files"),
            cmdLink("filterlogs", "Filter logs") };
    }
    
    void doShow()
    {
        // p2 names the log file to show; setfilter and setprefilter are present only when their
        // Update button was pressed.
        String logName = req.getParameter("p2");
        String setFilter = req.getParameter("setfilter");
        String preFilter = req.getParameter("setprefilter");


        // A request bringing p3 without either button, such as a column heading link carrying the
        // current filter, is treated as a filter submit.
        if (setFilter == null && preFilter == null && req.getParameter("p3") != null)
            setFilter = "setfilter";
        
        if (logName != null && logName.trim().length() != 0 && setFilter == null && 
            preFilter == null)
            doShowDumpLog();
        else {
            // mode tells doShowList which parameter supplies the filter: 0 keeps the type recorded
            // in filtertype, 1 reads p3, 2 reads prefilter.
            int mode = 0; // leave filter as is
            if (setFilter != null)
                mode = 1; // set a new filter
            else if (preFilter != null)
                mode = 2; // set a predefined filter
            doShowList(mode);
        }
    }
    
    protected boolean setHeaders()
    {
        // Returns true only when p2 ends in '_save', after making the response a plain-text
        // attachment.
        String p2 = req.getParameter("p2");
        if (p2 != null && p2.endsWith("_save")) {
            String file = p2.substring(0, p2.length() - "_save".length());
            // The download name drops the suffix and turns each '_' into '-'; e.g.
            // "DUMPLOG_X.log_save" gives "DUMPLOG-X.log".
            file = file.replace('_', '-');
            res.setContentType("text/plain");
            res.setHeader("Content-Disposition", 
                "attachment; filename=\"" + file + "\"");
            return true;
        }
        return false;
    }
    
    static public String decodeURL(String s) 
    { 
        // Decodes form-URL encoding: '+' becomes a space and '%' with two hex digits becomes that
        // character, e.g. "a%41+b" gives "aA b". A '"', literal or as %22, makes the whole result
        // null. A '%' with fewer than two characters after it appends '?' and ends the loop, since
        // the index has passed the end.
        int len = s.length(); 
        StringBuffer b=new StringBuffer(len); 
        for (int i = 0; i < len; i++) { 
            char c = s.charAt(i); 
            if (c == '+') b.append(' '); 
            else if (c == '%') { 
                try { 
                    char v= (char)((hex2int(s.charAt(++i)) * 16) + hex2int(s.charAt(++i))); 
                    if (v == 34) // a '"' is never allowed in the result
                        return null;
                    b.append((char)v); 
                } catch (Exception e) { 
                    b.append('?');
                } 
            } else if (c == 34)
            	return null;
            else 
                b.append(c); 
        } 
        return b.toString(); // will never contain a '"'
    }

    static public final int hex2int(char c) { 
        // Accepts digits and either letter case, e.g. 'b' gives 11; any other character gives 0
        // rather than an error.
        if (c>='0' && c<='9')  return c - '0';  
        if (c>='A' && c<='F')  return c - 'A'+10;  
        if (c>='a' && c<='f')  return c - 'a'+10;  
        return 0; 
    }
    


    
    /**
     * show the list of dumplogs
     */
    void doShowList(int mode)
    {
        // filtertype travels in a hidden field between requests; when absent, it is inferred from
        // which filter parameter arrived.
        String filtertype = req.getParameter("filtertype");
        if (filtertype == null) { // first time call
            if (req.getParameter("p3") != null)
                filtertype = "userdef";
            else if (req.getParameter("prefilter") != null)
                filtertype = "predef";
            else
                filtertype = "";
        }
        
        String encFilter = null;
        
        // An explicit mode wins, mode 0 follows the recorded filtertype, and with neither the
        // predefined "DUMPLOG*" filter is used.
        if ((mode == 0 && filtertype.equals("userdef")) || mode == 1) {
            // use previous filter (user defined)
            filtertype = "userdef";
            encFilter = req.getParameter("p3");
        } else if ((mode == 0 && filtertype.equals("predef")) || mode == 2) {
            // use predefined filter
            filtertype = "predef";
            encFilter = req.getParameter("prefilter");
        } else {
            // nothing defined so far
            filtertype = "predef";
            encFilter = "DUMPLOG*";
        }

        // An empty or missing filter means all files.
        if (encFilter == null || encFilter.length() == 0)
            encFilter = "*";
        
        String filter = null;
        // decodeURL returns null for a filter containing a '"', so filter can be null from here on
        // even though encFilter is not.
        if (encFilter != null)
            filter = decodeURL(encFilter);
        
        int sortType[] = string2Sort(req.getParameter("p1"));
        try {
            head("Dump Logs in " + dumpLogPath);

            startForm("dumplogs");
            // The hidden fields resend the sort order, a blank p2 and the filter type, so
            // submitting the form keeps the sort and shows the list rather than a file.
            println(inputHidden("p1", sort2String(sortType)));
            println(inputHidden("p2", ""));
            println(inputHidden("filtertype", filtertype));

            // do a dropdown field to set the filter
            
            ArrayList preDefinedFilters = new ArrayList();
            preDefinedFilters.add(new String[] {"*" , "All logs"});
            preDefinedFilters.add(new String[] {"DUMPLOG*" , "Dumplogs"});
            preDefinedFilters.add(new String[] {"REQUESTED*" , "Requested dumplogs"});
            preDefinedFilters.add(new String[] {"MVXSUB*" , "Subsystem logs"});
            preDefinedFilters.add(new String[] {"MVXAPP*" , "Supervisor logs"});
            preDefinedFilters.add(new String[] {"PROF*" , "Profile logs"});
            preDefinedFilters.add(new String[] {"TIMEOUT*" , "Transaction timeout logs"});
            preDefinedFilters.add(new String[] {"CounterAgent*" , "Counter agent logs"});
            preDefinedFilters.add(new String[] {"VERTEX*" , "Vertex interaction logs"});
            preDefinedFilters.add(new String[] {"*.txt" , "Old style dumplogs"});

            // select 'Dumplogs' by default 
            int selected = 1;
            
            // Preselects the entry whose pattern equals the decoded filter exactly; a custom
            // filter leaves 'Dumplogs' at index 1 selected.
            for (int i=0; i<preDefinedFilters.size(); i++) {
                String[] filt = (String[]) preDefinedFilters.get(i);
                if (filt[0].equals(filter)) {
                    selected = i;
                    break;
                }
            }
            
            startTable();
            newRow();
            printColHead("Show");
            printColNB(inputComboTitle("prefilter", preDefinedFilters, selected));
            printColNB(inputSubmit("setprefilter", "Update Page"));
            endRowNewRow();

            // set a new filter
            printColHead("Edit Filter");
            printColNB(inputText("p3", filter, 40, 60));
            printColNB(inputSubmit("setfilter", "Update Page"));
            endRow();
            endTable();
            
            endForm();
            
            File f = new File(dumpLogPath);
            GenericFileFilter ff = new GenericFileFilter(filter, null, false, true);
            String[] files = f.list(ff);

            // File.list returns null when dumpLogPath is not a readable directory; no matching
            // files gives an empty array and an empty table instead.
            if (files == null) {
                println("No log files found in log directory " + dumpLogPath);
                return;
            }
            startTableBorder();
            newRow();
            
            String[] heads = {"Type", "Start PGM", "PGM", "Date", "Time", "File"};
            String sortString = sort2String(sortType);
            // Each heading links to a sort order with its column moved to the front and cut to
            // three columns, and its label shows its current 1-based priority; e.g. with the
            // default "345", 'PGM' links to "2345" cut to "234" and 'Time' links to "435".
            for (int i=0; i<heads.length; i++) {
                int idx = sortString.indexOf((char)('0' + i));
                String idxString = idx >= 0 ? " (" + (idx+1) + ")" : "";
                // determine the new order and limit size
                String newSort = null;
                if (idx < 0)
                    newSort = i + sortString;
                else
                    newSort = i + sortString.substring(0, idx) + sortString.substring(idx + 1);
                if (newSort.length() > 3)
                    newSort = newSort.substring(0, 3);
                // The link also carries the still-encoded filter so re-sorting keeps it.
                printColHead(cmdLink("dumplogs", heads[i] + idxString, newSort, "", encFilter));
            }
            printColHead("Action");
            Vector v = new Vector();
            for (int i=0; i<files.length; i++) {
                // Names split on '-', '.' and '_'; with six or more parts the first is the type,
                // with five or more the next is the start program, then program, date and time,
                // and later parts are ignored; e.g. "A-B-C-D-E.log" gives type A, start PGM B, PGM
                // C, date D, time E.
                StringTokenizer st = new StringTokenizer(files[i], "-._");
                try {
                    String file = files[i];
                
                    String pgm = null;
                    String spgm = null;
                    String type = null;
                    String time = null;
                    String date = null;
                
                
                    // files with fewer than four name parts are listed without details
                    int numTok = st.countTokens();
                    if (numTok < 4) {
                        v.addElement(new DumpEntry(file, "-", "-", "-", "-", "-"));
                        continue;
                    }
                    if (numTok >= 6)
                        type = st.nextToken(); // dumplog
                    else
                        type = "-";
                    if (numTok > 4)
                        spgm = st.nextToken(); // start PGM
                    else
                        spgm = "-N/A-";
                    pgm = st.nextToken();
                    date = st.nextToken();
                    time = st.nextToken();
                    v.addElement(new DumpEntry(file, type, spgm, pgm, date, time));
                } catch (Exception e) {}
            }
            // sortType holds the same column indices DumpEntry.compare takes, 0 to 5.
            MvxUtil.sort(v, v.size(), sortType);
            for (int i=0; i<v.size(); i++) {
                DumpEntry de = (DumpEntry) v.elementAt(i);
                newRow();
                printCol(de.type + "&nbsp;");
                printCol(de.spgm + "&nbsp;");
                printCol(de.pgm + "&nbsp;");
                printCol(de.date + "&nbsp;");
                printCol(de.time + "&nbsp;");
                // The name link sends the file as p2, which doShow routes to doShowDumpLog; the
                // Save link appends '_save' so the same file is downloaded.
                printCol(cmdLink("dumplogs", de.file + "&nbsp;", "", de.file));
                printCol(cmdLink("dumplogs", "Save", "", de.file + "_save"));
                endRow(); 
                // Flushes on rows 0, 40, 80 and so on, so the first row appears at once.
                if ((i % 40) == 0)
                    flush(); // in order to show in the browser the non-final content
            }
            endTable();
        } catch (Exception e) {
        }
        
    }
    
    private static String sort2String(int[] sort)
    {
        // Turns column indices into digit characters, e.g. {3,4,5} gives "345"; string2Sort reads
        // this back.
        char[] c = new char[sort.length];
        for (int i=0; i<c.length; i++)
            c[i] = (char) ('0' + sort[i]);
        return new String(c);
    }
    
    /**
     * string2Sort returns this array itself rather than a copy.
     */
    private static final int[] defaultSort = {3,4,5}; // date time file
    
    private static int[] string2Sort(String sort)
    {
        // Falls back to date, time, file order for a missing or empty value or any character
        // outside '0' to '5'; e.g. "21" gives {2,1} but "27" gives the default.
        if (sort == null || sort.length() == 0)
            return defaultSort;
        
        int result[] = new int[sort.length()];
        for (int i=0; i<sort.length(); i++) {
            result[i] = sort.charAt(i) - '0';
            if (result[i] < 0 || result[i] > 5) // may lead to ArrayOutOfBound exception!
                return defaultSort;
        }
        return result;
    }

    //
    // combobox for selecting predefined filters
    //
    
    /**
     * confs: an arraylist of confs. the order is preserved.
     */
    public String inputComboTitle(String name, ArrayList confs, int selectedIndex)
    {
        // Builds an HTML select from String[] {value, label} pairs, marking the one at
        // selectedIndex as SELECTED; other element types and arrays shorter than two are skipped
        // but still count toward the index.
        String s = "<SELECT NAME=\"" + name + "\">";
        for (int i=0; i<confs.size(); i++) {
            if (confs.get(i) instanceof String[]) {
                String[] values = (String[]) confs.get(i);
                if (values.length >= 2) {
                    if (i != selectedIndex)
                        s += "<OPTION VALUE=\"" + values[0] + "\">" + values[1] + "</OPTION>";
                    else
                        s += "<OPTION SELECTED VALUE=\"" + values[0] + "\">" + values[1] + "</OPTION>";
                }
            }
        }
        return s;
    }
    
    /**
     * Dump entry class holder
     */
    private class DumpEntry implements MvxUtil.ICompare
    {
        String file;
        String type;
        String spgm;
        String pgm;
        String date;
        String time;
        String[] row; // speed up by storing the fields in an array
        
        private DumpEntry(String file, String type, String spgm, 
            String pgm, String date, String time) 
        {
            this.file = file;
            this.type = type;
            this.spgm = spgm;
            this.pgm = pgm;
            this.date = date;
            this.time = time;
            // row keeps the fields in heading order, so a column index from the sort string
            // selects a field directly.
            this.row = new String[] {type, spgm, pgm, date, time, file};
        }
        
        
        int[] defComp = {3, 4}; // sort the date ascending and the time ascending
        
        public int compare(Object o)
        {
            // Without a column list, compares by date then time.
            return compare(o, defComp);
        }

        /**
         * 'compType' passes the way that the sort is run, 
         * 0=type, 1=spgm, 2=pgm, 3=date(asc), 4=time(asc), 5=file
         */
        public int compare(Object o, int[] compType)
        {
            // Compares column by column until one differs and returns 0 when all are equal; the
            // other entry's value is passed first to stringCompare, and the direction of every
            // column depends on that order.
            DumpEntry de = (DumpEntry) o;
            for (int i=0; i<compType.length; i++) {
                int col = compType[i];
                int comp = MvxUtil.stringCompare(de.row[col], row[col]);
                if (comp != 0)
                    return (col == 3 || col == 4) ? comp : -comp; // date/time is asc,  others desc
            }
            return 0;
        }
    }
    
    void doShowDumpLog()
    {
        // Shows or downloads one file from dumpLogPath named by p2; a '_save' suffix means
        // download, which skips the HTML heading and prints each line unchanged.
        boolean download = false;
        
        String logName = req.getParameter("p2");
        if (logName.endsWith("_save")) {
            download = true;
            logName = logName.substring(0, logName.length() - "_save".length());
        }
        
        try {
            if (!download)
                head(escape(logName));
            
            // A name containing '..' is refused, so it cannot reach a directory above dumpLogPath
            // that way.
            if (logName.indexOf("..") >= 0)
                println("Not a valid log.");
            else {
                // try-with-resources closes the reader after the last line or on an error.
                try (LineNumberReader lnr = new LineNumberReader(new BufferedReader(new FileReader(
                    dumpLogPath + File.separatorChar + logName)))) {
                    String line = null;
                   
                    while ((line = lnr.readLine()) != null) {
                    	if (download)
                    		println(line);
                    	else {
                        	// Lines starting with five dashes are shown in bold as separators;
                        	// other lines pass through ShowFNDMessage.createFNDLinks before their
                        	// line break.
                        	if (line.startsWith("-----"))
    	                        println("<b>" + line + "</b><br>");
        	                else {
            	                line = ShowFNDMessage.createFNDLinks(this, line);
                	            println(line + "<br>");
                   			}
                    	}
                    }
                }
            }
        } catch (Exception e) {
        	// Any failure, such as a missing file, prints the stack trace and a message with the
        	// escaped name after whatever was already written.
        	e.printStackTrace();
            println("Unable to show dump log" + escape(logName));
        }
        // Flushes in both modes so the last lines reach the client.
        flush();
    }    
}
