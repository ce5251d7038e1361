/*
 * Renders a servlet page that lists the log files in the dump-log directory and lets the user
 * narrow them by a date-time window, by substrings and by hand selection. The chosen files are
 * then merged through LogMerger, either as an HTML page or as a plain-text download, and a single
 * log can also be shown on its own. All choices live in a State map that travels between requests
 * as the hex string in parameter "p1": doShow rebuilds it, the request handlers update it, and the
 * form writes it back as a hidden field. The class implements LogMerger.IWriter, so the merger
 * sends its output lines back through writeln.
 */
package mvx.os.wm.html.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import mvx.app.common.MvxLang;
import mvx.util.GenericFileFilter;
import mvx.util.MvxUtil;

/**
 * Holds per-instance date formatters and a line counter, so the methods share these across one
 * rendering.
 */
public class FilteredLogs extends GenericSView implements LogMerger.IWriter {

    /**
     * The ymd8 and hms6 formats only validate input. ymd8hms6 parses a date string and a time
     * string joined into 14 digits.
     */
    final SimpleDateFormat ymd8 = new SimpleDateFormat("yyyyMMdd");
    final SimpleDateFormat hms6 = new SimpleDateFormat("HHmmss");
    final SimpleDateFormat ymd8hms6 = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * This layout is fixed-width with the most significant field first, so comparing two formatted
     * strings gives chronological order; doShowList relies on that for its window test.
     */
    final SimpleDateFormat visualDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

    protected String getServletMenuTitle(String addr, int port) {
        return cmdLink("dumplogs", "Log files");
    }

    protected String[] getServletMenu(String addr, int port) {
        return new String[] {
            cmdLink("dumplogs", "Log files"),
            cmdLink("filterlogs", "Filter logs"),
        };
    }

    /**
     * A log file named in the state means a single log is shown; otherwise the filter and list
     * page is built.
     */
    void doShow() {
        State state = new State(req.getParameter("p1"));

        if (state.getShowLogFile() != null) {
            doShowDumpLog(state);
        } else {
            doShowList(state);
        }
    }

    /**
     * Only the download button changes the headers: plain text, sent as an attachment named
     * MERGEDLOG.txt. The return value reports whether headers were set here.
     */
    protected boolean setHeaders() {
        if (req.getParameter("downloadresult") != null) {
            res.setContentType("text/plain");
            String file = "MERGEDLOG.txt";
            res.setHeader("Content-Disposition", "attachment; filename=\"" + file + "\"");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns '+' into a space and each "%XX" into the character with that hex code; for example
     * "a+b%41" becomes "a bA". A double quote, written literally or encoded, makes the whole
     * result null. A '%' with too few characters after it raises an index exception, which is
     * caught and gives '?'.
     */
    public static String decodeURL(String value) {
        int len = value.length();
        StringBuffer b = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c = value.charAt(i);

            if (c == '+') {
                b.append(' ');
            } else if (c == '%') {
                try {
                    i++;
                    int high = hex2int(value.charAt(i)) * 16;
                    i++;
                    char decoded = (char) (high + hex2int(value.charAt(i)));
                    if (decoded != '"') {
                        b.append(decoded);
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    b.append('?');
                }
            } else {
                if (c != '"') {
                    b.append(c);
                } else {
                    return null;
                }
            }
        }
        return b.toString();
    }

    /**
     * Maps one hex digit of either case to 0-15. Any other character gives 0 instead of failing,
     * so "%zz" decodes to character 0.
     */
    public static final int hex2int(char c) {
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;
        if (c >= 'a' && c <= 'f')
            return c - 'a' + 10;
        return 0;
    }

    private String checkTime(String hms6, String def) {
        if (hms6 == null) return def;
        return def;
    }

    private ArrayList getFilterStrings() {
        ArrayList filterStrings = new ArrayList();

        // Already existing filter strings
        for (int i = 0;; i++) {
            String filter = req.getParameter("filterstring" + i);
            if (filter == null)
                break;
            filterStrings.add(filter);
        }

        // Add the new filter string
        if (req.getParameter("addfilter") != null
                || (req.getParameter("addf") != null && req.getParameter("addf").length() > 0)) {

            filterStrings.add(req.getParameter("addf"));
        }

        // Remove filter
        if (req.getParameter("p3") != null) {
            filterStrings.remove(req.getParameter("p3"));
        }

        return filterStrings;
    }

    /**
     * Accepts only exactly eight characters that the yyyyMMdd format can parse; null fails.
     */
    private boolean dateOk(String _ymd8) {
        if (_ymd8 == null)
            return false;
        if (_ymd8.length() != 8)
            return false;
        try {
            ymd8.parse(_ymd8);
            return true;
        } catch (ParseException pe) {
            return false;
        }
    }

    /**
     * Same check as dateOk, for six-character HHmmss times.
     */
    private boolean timeOk(String _hms6) {
        if (_hms6 == null)
            return false;
        if (_hms6.length() != 6)
            return false;
        try {
            hms6.parse(_hms6);
            return true;
        } catch (ParseException pe) {
            return false;
        }
    }

    /**
     * For each of the four bounds, a valid request value wins. An invalid or missing one keeps the
     * value already in the state. Only when the state has none is a default used: the date from
     * MvxLang for both dates, "000000" for the start time and "235959" for the end time, which
     * covers whole days.
     */
    private void updateDates(State state) {

        if (dateOk(req.getParameter("fromdate"))) {
            state.setFromDate(req.getParameter("fromdate"));
        } else if (state.getFromDate() == null) {
            state.setFromDate(MvxLang.movexDate() + "");
        }

        if (timeOk(req.getParameter("fromtime"))) {
            state.setFromTime(req.getParameter("fromtime"));
        } else if (state.getFromTime() == null) {
            state.setFromTime("000000");
        }

        if (dateOk(req.getParameter("todate"))) {
            state.setToDate(req.getParameter("todate"));
        } else if (state.getToDate() == null) {
            state.setToDate(MvxLang.movexDate() + "");
        }

        if (timeOk(req.getParameter("totime"))) {
            state.setToTime(req.getParameter("totime"));
        } else if (state.getToTime() == null) {
            state.setToTime("235959");
        }
    }

    private Set getSelectedFiles(State state) {
        if (req.getParameter("selectall") != null) {
            return null;
        }
        if (req.getParameter("deselectall") != null) {
            return new HashSet();
        }

        // Get all selected files
        Set set = new HashSet();
        for (Enumeration en = req.getParameterNames(); en.hasMoreElements();) {
            String s = (String) en.nextElement();
            // Parameter names are decoded before the prefix test, because the checkbox names embed
            // file names.
            String name = decodeURL(s);
            if (name.startsWith("selected_")) {
                set.add(name.substring("selected_".length()));
            }
        }
        return set;
    }

    /**
     * Adds the "addf" text when it is non-empty. Each Remove button is named
     * "removefilter_<filter>", so the pressed button's name says which filter to drop.
     */
    private void resolveFilterStrings(State state) {
        if (req.getParameter("addf") != null && req.getParameter("addf").length() > 0) {
            state.addFilterString(req.getParameter("addf"));
        }

        for (Enumeration en = req.getParameterNames(); en.hasMoreElements();) {
            String s = (String) en.nextElement();
            String name = decodeURL(s);
            if (name.startsWith("removefilter_")) {
                state.removeFilterString(name.substring("removefilter_".length()));
            }
        }
    }

    /**
     * Calls run in a fixed order: dates, then selection, then filters. This way the merge branch
     * and the hidden "p1" field both see the request's changes. A state with no sort uses {2, 3},
     * that is Port then From, as indexes into the column headings.
     */
    void doShowList(State state) {
        try {
            // Current sort type

            int[] sortType = state.getSort();
            if (sortType == null)
                sortType = new int[] { 2, 3 };

            updateDates(state);
            Set selectedFiles = getSelectedFiles(state);
            resolveFilterStrings(state);

            // Either result button skips the form entirely, and the merged output becomes the
            // whole response.
            if (req.getParameter("showresult") != null || req.getParameter("downloadresult") != null) {
                doMerge(state, selectedFiles);
                return;
            }
            // From date, to date

            Date dateFrom = ymd8hms6.parse("" + state.getFromDate() + state.getFromTime());
            Date dateTo = ymd8hms6.parse("" + state.getToDate() + state.getToTime());

            String fromFilter = visualDateFormat.format(dateFrom);
            String toFilter = visualDateFormat.format(dateTo);

            head("Filter logs");
            startForm("filterlogs");
            // Carries the updated state to the next submission.
            println(inputHidden("p1", state.toHexStr()));

            startTable();
            newRow();
            printColNBSpan("", 2);
            printColNB("YYYYMMDD");
            printColNB("");
            printColNB("HHMMSS");
            printColNB("");
            endRow();
            newRow();
            printColNB("From");
            printColNB("Date");
            printColNB(inputText("fromdate", state.getFromDate(), 8, 8));
            printColNB("&nbsp;Time");
            printColNB(inputText("fromtime", state.getFromTime(), 6, 6));
            printColNB("");
            endRow();
            newRow();
            printColNB("To");
            printColNB("Date");
            printColNB(inputText("todate", state.getToDate(), 8, 8));
            printColNB("&nbsp;Time");
            printColNB(inputText("totime", state.getToTime(), 6, 6));
            printColNB(inputSubmit("setdate", "Set"));
            endRow();
            endTable();

            printbr("");

            printbr("");

            // Existing filter strings

            String[] filterStrings = state.getFilterStrings();
            if (filterStrings != null) {
                startTable();
                newRow();
                printColNBSpan("Show only log messages containing any of the strings", 2);
                endRow();
                endTable();
                startTable();
                for (int i = 0; i < filterStrings.length; i++) {
                    String filter = filterStrings[i];
                    newRow();
                    printCol(escape(filter));
                    // The filter text forms part of the button name; resolveFilterStrings recovers
                    // it after decodeURL.
                    printCol(inputSubmit(escape("removefilter_" + filter), "Remove"));
                    endRow();
                }
                endTable();
            }

            printbr("");

            printbr("");

            // Add new filter

            startTable();
            newRow();
            printColNB("New Filter String");
            printColNB(inputText("addf", "", 30, 80));
            printColNB(inputSubmit("addfilter", "Add"));
            endRow();
            endTable();

            printbr("");

            startTable();
            newRow();
            printColNB(inputSubmit("showresult", "Show Result"));
            printColNB("&nbsp;&nbsp;");
            printColNB(inputSubmit("downloadresult", "Download Result"));
            endRow();
            endTable();
            printbr("");

            printbr("");

            printbr("");

            // File.list returns null when the directory cannot be read, which ends the page with a
            // message. Entries are limited to the two name patterns handled by GenericFileFilter.
            File f = new File(dumpLogPath);
            GenericFileFilter ff = new GenericFileFilter(new String[] { "MVXAPP*", "MVXSUB*" }, null, false, true);
            String[] files = f.list(ff);
            if (files == null) {
                println("No log files found in log directory " + dumpLogPath);
                return;
            }

            println(inputSubmit("selectall", "Select All"));
            println(inputSubmit("deselectall", "Deselect All"));

            startTableBorder();
            newRow();

            String[] heads = { "Type", "Sub", "Port", "From", "To", "File" };

            // Used to change sort order

            String sortString = sort2String(sortType);

            // Each heading link moves its column to the front of the sort keys. With "23",
            // clicking File (5) gives "523", and clicking From (3) gives "32". The heading also
            // shows its current key position, for example " (2)".
            for (int i = 0; i < heads.length; i++) {
                int idx = sortString.indexOf('0' + i);
                String idxString = idx >= 0 ? " (" + (idx + 1) + ")" : "";

                String newSort = null;
                if (idx < 0) {
                    newSort = i + sortString;
                } else {
                    newSort = i + sortString.substring(0, idx) + sortString.substring(idx + 1);
                }
                // At most three sort keys are kept.
                if (newSort.length() > 3) {
                    newSort = newSort.substring(0, 3);
                }

                // The link carries a copy of the state, so building one link does not change the
                // sort in the others or in "p1".
                printColHead(cmdLink("filterlogs", heads[i] + idxString, state.cpy().setSort(string2Sort(newSort)).toHexStr(), "", "")); // Sort order
            }

            // Select files

            printColHead("Select");

            Vector v = new Vector();
            for (int i = 0; i < files.length; i++) {
                // The name is split on '-', '.' and '_'. With four tokens the first is the
                // program; five add a leading sub value; six or more add a leading type as well.
                // The two tokens after the program are joined as date plus time to give the start.
                StringTokenizer st = new StringTokenizer(files[i], "-._");

                String file;
                String type;
                String spgm;
                String pgm;
                String from;
                String to;
                try {
                    file = files[i];
                    int numTok = st.countTokens();

                    // Names with fewer than four tokens can't hold a program, date and time, so
                    // they are not listed.
                    if (numTok < 4)
                        continue;
                    if (numTok >= 6) {
                        type = st.nextToken();
                    } else {
                        type = "-";
                    }
                    if (numTok > 4) {
                        spgm = st.nextToken();
                    } else {
                        spgm = "-N/A-";
                    }

                    pgm = st.nextToken();

                    // Oldest date
                    from = visualDateFormat.format(ymd8hms6.parse(st.nextToken() + st.nextToken()));

                    File theFile = new File(f, file);
                    // A file missing by now, or a name whose date and time don't parse, is skipped
                    // through the catch.
                    if (!theFile.exists()) continue;
                    // Newest, last modified date
                    to = visualDateFormat.format(new Date(theFile.lastModified()));

                } catch (Exception e) {
                    continue;
                }

                // Filter date

                if (to.compareTo(fromFilter) >= 0 && from.compareTo(toFilter) <= 0) {
                    v.addElement(new DumpEntry(file, type, spgm, pgm, from, to));
                }
            }

            // The sortType entries are column indexes into DumpEntry.row, which uses the same
            // order as the headings.
            MvxUtil.sort(v, v.size(), sortType);

            for (int i = 0; i < v.size(); i++) {
                DumpEntry de = (DumpEntry) (DumpEntry) v.elementAt(i);
                newRow();
                printCol(de.type + "&nbsp;");
                printCol(de.spgm + "&nbsp;");
                printCol(de.pgm + "&nbsp;");
                printCol(de.from + "&nbsp;");
                printCol(de.to + "&nbsp;");
                printCol(cmdLink("filterlogs", de.file + "&nbsp;", state.cpy().setShowLogFile(de.file).toHexStr()));

                boolean selected;
                // A null selection means "Select All", so every row is checked.
                if (selectedFiles == null) {
                    selected = true;
                } else {
                    selected = selectedFiles.contains(de.file);
                }

                // Select
                printCol(inputCheck("selected_" + de.file, selected));

                endRow();
                // Flushes on the first row and on every 40th after it, so a long list reaches the
                // browser gradually.
                if (i % 40 == 0) {
                    flush();
                }
            }

            endTable();

        } catch (Exception e) {
        }

        endForm();
    }

    /**
     * Builds the file list from the selected names and parses the window from the state. It then
     * writes a heading in the chosen format and lets LogMerger send each output line back through
     * writeln. HTML output is wrapped in pre so the lines keep their layout.
     */
    private void doMerge(State state, Set selectedFiles) throws Exception {

        boolean download = req.getParameter("downloadresult") != null;

        // Merge

        File f = new File(dumpLogPath);

        ArrayList fileList = new ArrayList();

        for (Iterator it = selectedFiles.iterator(); it.hasNext();) {
            String name = (String) it.next();
            File _f = new File(f, name);
            // Names containing ".." and names with no existing file in the log directory are left
            // out.
            if (name.indexOf("..") < 0 && _f.exists()) {
                fileList.add(_f);
            }
        }

        File[] files = (File[]) fileList.toArray(new File[fileList.size()]);

        Date fromDate = ymd8hms6.parse("" + state.getFromDate() + state.getFromTime());
        Date toDate = ymd8hms6.parse("" + state.getToDate() + state.getToTime());
        String[] filters = state.getFilterStrings();

        if (download) {
            writeMergedHeadingDownload(fromDate, toDate, filters, files);
        } else {
            writeMergedHeadingHTML(fromDate, toDate, filters, files);
        }

        if (!download) {
            println("<pre>");
        }
        LogMerger merger = new LogMerger();
        merger.merge(fromDate, toDate, files, filters, this);

        if (!download) {
            println("</pre>");
        }
    }
    /**
     * Counts lines written through writeln for this instance, which sets the flush rhythm.
     */
    int count = 0;

    private void writeMergedHeadingHTML(Date fromDate, Date toDate, String[] filters, File[] files) {
        head("Merged filtered logs");
        startTable();
        newRow();
        printCol("From Date");
        printCol(fromDate.toString());
        endRow();
        newRow();
        printCol("To Date");
        printCol(toDate.toString());
        endRow();
        endTable();
        printbr("");
        startTable();
        newRow();
        printColHead("Filters");
        endRow();
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                newRow();
                printCol(escape(filters[i]));
                endRow();
            }
        }
        endTable();
        printbr("");
        startTable();
        newRow();
        printColHead("Id");
        printColHead("Selected Log Files");
        endRow();

        for (int i = 0; i < files.length; i++) {
            newRow();
            printCol(String.valueOf(i + 1));
            printCol(files[i].toString());
            endRow();
        }
        endTable();
        flush();
    }

    /**
     * Plain-text version of the heading; the filter section appears only when filters exist.
     */
    private void writeMergedHeadingDownload(Date fromDate, Date toDate, String[] filters, File[] files) {
        println("Merged filtered logs");
        println("");
        println("From Date: " + fromDate.toString());
        println("To Date:   " + toDate.toString());
        println("");
        if (filters != null) {
            println("Filters:");
            for (int i = 0; i < filters.length; i++) {
                println("  " + filters[i]);
            }
            println("");
        }
        println("Id   Selected Log Files");
        for (int i = 0; i < files.length; i++) {
            String ids = String.valueOf(i + 1);
            // Pads the id to eight characters, so "1" gets seven trailing spaces and the file
            // names line up.
            while (ids.length() < 8) {
                ids += " ";
            }
            println(ids + files[i].toString());
        }
        println("");
        flush();
    }

    /**
     * Callback from LogMerger: writes one line and flushes after every 50th.
     */
    public void writeln(String s) {
        println(s);
        count++;
        if (count % 50 == 0) {
            flush();
        }
    }

    /**
     * Writes each index as one digit character, so only values 0-9 round-trip through string2Sort.
     */
    private static String sort2String(int[] sort) {
        char[] c = new char[sort.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) (sort[i] + '0');
        }
        return new String(c);
    }
    /**
     * Fallback sort: From, To, File.
     */
    private static final int[] defaultSort = new int[] { 3, 4, 5 };

    /**
     * Reverses sort2String: "52" gives {5, 2}. An empty string, or any character outside '0' to
     * '5', returns defaultSort for the whole sort, so "57" gives {3, 4, 5}.
     */
    private static int[] string2Sort(String sort) {
        if (sort == null || sort.length() == 0) {
            return defaultSort;
        }
        int[] sortType = new int[sort.length()];
        for (int i = 0; i < sort.length(); i++) {
            sortType[i] = sort.charAt(i) - '0';
            if (sortType[i] < 0 || sortType[i] > 5) {
                return defaultSort;
            }
        }
        return sortType;
    }

    /**
     * Adds one OPTION for each String[] entry with at least two elements, using element 0 as the
     * value and element 1 as the label. selectedIndex counts positions in the whole list,
     * including skipped entries.
     */
    public String inputComboTitle(String name, ArrayList confs, int selectedIndex) {
        String s = "<SELECT NAME=\"" + name + "\">";
        for (int i = 0; i < confs.size(); i++) {
            if (confs.get(i) instanceof String[]) {
                String[] values = (String[]) (String[]) confs.get(i);
                if (values.length >= 2) {
                    if (i != selectedIndex) {
                        s += "<OPTION VALUE=\"" + values[0] + "\">" + values[1] + "</OPTION>";
                    } else {
                        s += "<OPTION SELECTED VALUE=\"" + values[0] + "\">" + values[1] + "</OPTION>";
                    }
                }
            }
        }
        return s;
    }
    /**
     * Holds one listed log file. The row array repeats the fields in heading order, so a sort
     * column index selects the field directly.
     */
    private class DumpEntry implements MvxUtil.ICompare {
        String file;
        String type;
        String spgm;
        String pgm;
        String from;
        String to;
        String[] row;

        private DumpEntry(String file, String type, String spgm, String pgm, String from, String to) {
            this.file = file;
            this.type = type;
            this.spgm = spgm;
            this.pgm = pgm;
            this.from = from;
            this.to = to;
            this.row = new String[] { type, spgm, pgm, from, to, file };
        }
        /**
         * Default comparison: From, then To.
         */
        int[] defComp = new int[] { 3, 4 };

        public int compare(Object o) {
            return compare(o, defComp);
        }

        /**
         * The first column that differs decides. The argument's value is compared against this
         * entry's, and the sign is kept only for From (3) and To (4). As a result the two date
         * columns order in the opposite direction to the text columns, and entries equal in every
         * listed column compare as 0.
         */
        public int compare(Object o, int[] compType) {
            DumpEntry de = (DumpEntry) o;
            for (int i = 0; i < compType.length; i++) {
                int col = compType[i];
                int comp = MvxUtil.stringCompare(de.row[col], row[col]);
                if (comp != 0) {
                    if (col == 3 || col == 4)
                        return comp; else
                        return -comp;
                }
            }
            return 0;
        }
    }

    /**
     * A "_save" suffix requests the raw file: the suffix is stripped, and the lines are printed
     * unchanged with no page heading. Otherwise, lines starting with "-----" are printed bold, and
     * the others pass through ShowFNDMessage.createFNDLinks before the line break.
     */
    void doShowDumpLog(State state) {
        boolean download = false;
        String logName = state.getShowLogFile();
        if (logName.endsWith("_save")) {
            download = true;
            logName = logName.substring(0, logName.length() - ("_save".length()));
        }
        try {
            if (!download)
                head(logName);
            // A name containing ".." is refused without opening anything.
            if (logName.indexOf("..") >= 0) {
                println("Not a valid log.");
            } else {
                // try-with-resources closes the reader even when reading fails midway.
                try (LineNumberReader lnr = new LineNumberReader(new BufferedReader(new FileReader(dumpLogPath + File.separatorChar + logName)))) {
                    String line = null;
                    while ((line = lnr.readLine()) != null) {
                        if (download) {
                            println(line);
                        } else {
                            if (line.startsWith("-----")) {
                                println("<b>" + line + "</b><br>");
                            } else {
                                line = ShowFNDMessage.createFNDLinks(this, line);
                                println(line + "<br>");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            println("Unable to show dump log" + logName);
        }
        flush();
    }

    /**
     * Typed access to the StateMap keys used by this page. The setters return this, so a copy can
     * be changed and encoded in one expression.
     */
    private static class State extends StateMap {

        private State(String str) {
            super(str);
        }

        private State(HashMap params) {
            super(params);
        }

        /**
         * Clones the parameter map so that changes made for a link stay out of the current state.
         * HashMap.clone is shallow, so stored values are shared until a setter replaces them.
         */
        public State cpy() {
            return new State((HashMap) parameters.clone());
        }

        /**
         * Filters are kept as one array under the key "filters".
         */
        public String[] getFilterStrings() {
            return getParamStringArray("filters");
        }

        public State addFilterString(String filter) {
            addArrayElement("filters", filter, false);
            return this;
        }

        public State removeFilterString(String filter) {
            removeArrayElement("filters", filter);
            return this;
        }

        String getShowLogFile() {
            return getParamString("logfile");
        }

        State setShowLogFile(String logfile) {
            setParam("logfile", logfile);
            return this;
        }

        int[] getSort() {
            return getParamIntArray("sort");
        }

        State setSort(int[] sort) {
            setParam("sort", sort);
            return this;
        }

        String getFromDate() {
            return getParamString("fromdate");
        }

        State setFromDate(String fromdate) {
            setParam("fromdate", fromdate);
            return this;
        }

        String getFromTime() {
            return getParamString("fromtime");
        }

        State setFromTime(String fromtime) {
            setParam("fromtime", fromtime);
            return this;
        }

        String getToDate() {
            return getParamString("todate");
        }

        State setToDate(String todate) {
            setParam("todate", todate);
            return this;
        }

        String getToTime() {
            return getParamString("totime");
        }

        State setToTime(String totime) {
            setParam("totime", totime);
            return this;
        }
    }
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
}
