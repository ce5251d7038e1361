/*
 * Renders HTML pages about the supervisor's system configurations: a list of sysconfs with
 * descriptions, the detail of one sysconf, a list of users and a list of company/division entries.
 * doShow reads the request parameters p1 and p2 and passes control to one of the list or detail
 * methods, with the sysconf list for an absent or unknown section. Each of those methods creates
 * its own ASupervisor, calls check before asking isUp, reads enumerations from it and writes rows
 * through the inherited table helpers, then releases it once the tables are written. The user and
 * company/division lists resolve sysconf names through HashMaps filled from the supervisor before
 * the first row is printed, and sysconf names are printed as links back to this page with section
 * 'sysconf'.
 */
package mvx.os.wm.html.servlet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.api.ASupervisor;
import mvx.runtime.FNDMessage;

/**
 * Show the runtime configuration of a specific supervisor of the domain
 */
public class ShowConfigs extends GenericSView 
{
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
    
    /**
     * @see mvx.os.wm.html.servlet.GenericSView#getServletMenuTitle(java.lang.String, int)
     */
    protected String getServletMenuTitle(String vmName, int port)
    {
        return cmdLink("configs", "SysConfs");
    }

    /**
     * @see mvx.os.wm.html.servlet.GenericSView#getServletMenu(java.lang.String, int)
     */
    protected String[] getServletMenu(String vmName, int port)
    {
        // The third arguments, "users" and "conodivi", are the section names doShow dispatches on.
        return new String[] {
            cmdLink("configs", "All Users", "users"),
            cmdLink("configs", "Company/Division", "conodivi") };
    }
    
    void doShow()
    {
        try 
        {
            // p1 is the section to show and p2 the item within it; only the 'sysconf' section uses
            // p2.
            String section = req.getParameter("p1");
            String item = req.getParameter("p2");

            // A null or unknown section shows the sysconf list, so a bare request always gets a
            // page.
            if (section == null)
                doListSysConfs();
            else if (section.equals("sysconf")) {
                // A sysconf section without an item falls back to the list rather than an empty
                // detail page.
                if (item == null)
                    doListSysConfs();
                else
                    doShowSysConf(item);
            } else if (section.equals("users"))
                doListUsers();
            else if (section.equals("conodivi"))
                doListConoDivis();
            else
                doListSysConfs();
        } catch (IOException e) {
            // An IOException, such as the FND0056 one thrown when the supervisor is not up, is
            // only printed to the stack trace, so the response keeps whatever was written before
            // it.
            e.printStackTrace();
        }
    }
    
    /**
     * List the sysconf data
     */
    private void doShowSysConf(String sysConf) throws IOException
    {
        // Builds up to three tables for one sysconf: its name and description, each component's
        // schema, viewpath and classpath lists, and the resolved configuration from getConfigData.
        // When the supervisor is down nothing is printed and no exception is thrown, unlike the
        // list methods, and release still runs.
        ASupervisor aSuper = new ASupervisor();
        aSuper.check();
        if (aSuper.isUp())
        {
            ASupervisor.SysConfData scd = aSuper.getSysConfData(sysConf);
            startTableBorder();
            
            // head
            newRow();
            printColHead("SysConf:");
            printCol(scd.sysConf);
            endRow();
            
            // An unknown sysconf ends the page after the name row; the red error cell spans two
            // columns so it fills the name/value table.
            if (!scd.found) {
                newRow();
                printCol(false, 0xffffff, 0xb00000,
                        "This SysConf does not exist!", 2, null);
                endRow();
                endTable();
            } else {
                newRow();
                printColHead("Description:");
                printCol(scd.description);
                endRow();
                endTable();
                printbr(""); // space between tables

                // components
                startTableBorder();
                // One header row per component in list order; a found component is followed by
                // three label/value rows.
                for (int i=0; i<scd.components.size(); i++) {
                    ASupervisor.SysConfComponent scc = 
                        (ASupervisor.SysConfComponent) scd.components.get(i);
                    newRow();
                        printColHead("Component " + scc.sysConfComp);
                        // A missing component keeps its header cell, with the error cell in place
                        // of the description and no detail rows.
                        if (!scc.found) {
                            printCol(false, 0xffffff, 0xb00000,
                            "This SysConf component does not exist!", 2, null);
                            endRow();
                        } else {
                        printColHead(scc.description);
                        endRow();
                        newRow();
                        printCol("Database Schema Elements&nbsp;");
                        printCol(getListAsCommaSeparatedString(scc.dbSchemas));
                        endRow();
                        newRow();
                        printCol("Viewpath Elements&nbsp;");
                        printCol(getListAsCommaSeparatedString(scc.viewPathElements));
                        endRow();
                        newRow();
                        printCol("Classpath Elements&nbsp;");
                        printCol(getListAsCommaSeparatedString(scc.classPathElements));
                        endRow();
                    }
                }
                endTable();
                
                // resulting resolved config for this sysconf
                Enumeration en = aSuper.getConfigData(sysConf);
                // Only the first three strings of the resolved config are kept; the rows below
                // print index 1 as the schemas, 2 as the viewpath and 0 as the classpath.
                String[] parts = new String[3];
                int idx = 0;
                while (en.hasMoreElements()) {
                    if (idx < 3)
                        parts[idx++] = (String) en.nextElement();
                }

                printbr(""); // space between tables
                startTableBorder();
                newRow();
                printColHeadSpan("Resulting Configuration", 2);
                endRow();

                // database schemas
                newRow();
                printCol("Database Schema Elements&nbsp;");
                printCol(parts[1]);
                endRow();

                // viewpath elements
                newRow();
                printCol("Viewpath Elements&nbsp;");
                printCol(parts[2]);
                endRow();

                // classpath elements
                StringTokenizer st = new StringTokenizer(parts[0], File.pathSeparator);
                // The classpath is split on the platform path separator, ':' on Unix and ';' on
                // Windows, so each element gets its own row with the label only in the first; e.g.
                // "a.jar:b.jar" on Unix gives rows "Classpath Elements | a.jar" and " | b.jar".
                boolean head = true;
                while (st.hasMoreTokens()) {
                    newRow();
                    if (head) {
                        printCol("Classpath Elements&nbsp;");
                        head = false;
                    } else
                        printCol("");
                    printCol(st.nextToken());
                    endRow();
                }
                endTable();
            }
        }
        // Reached whether or not the supervisor was up.
        aSuper.release();
    }
    
    /**
     * Get the string as a list of comma separated for a list of entries
     */
    private String getListAsCommaSeparatedString(ArrayList al)
    {
        // Joins the elements' string forms with ", " and no trailing separator; e.g. [A, B, C]
        // gives "A, B, C" and an empty list gives an empty string.
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<al.size(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(al.get(i));
        }
        return sb.toString();
    }
    
    /**
     * List the users
     */ 
    private void doListUsers() throws IOException
    {
        // Prints one row per user with the sysconf found through the user's company and division,
        // and throws an IOException with the FND0056 message when the supervisor is not up.
        ASupervisor aSuper = new ASupervisor();
        aSuper.check();
        if (aSuper.isUp())
        {
            // cache the company/division mapping table to set sysconf for company/division
            HashMap cacheCD = new HashMap();
            Enumeration enCD = aSuper.listConoDivis();
            while (enCD.hasMoreElements()) {
                ASupervisor.ConoDivi conoDiviSysconf = (ASupervisor.ConoDivi) enCD.nextElement();
                // Keys join cono and the trimmed divi with an underscore, e.g. cono 100 and divi
                // "AAA " give "100_AAA"; a later entry with the same key replaces an earlier one.
                cacheCD.put(conoDiviSysconf.cono + "_" + conoDiviSysconf.divi.trim(), 
                        conoDiviSysconf.sysconf);
            }
            
            // cache the sysconf names and descriptions names -> descriptions
            HashMap cacheSC = new HashMap();
            Enumeration enSC = aSuper.listSysConfs();
            while (enSC.hasMoreElements()) {
                AGenericVM.NameValue sc = (AGenericVM.NameValue) enSC.nextElement();
                cacheSC.put(sc.name, sc.value);
            }
            
            // list users
            startTableBorder();
            newRow();
            printColHead("Usid");
            printColHead("Cono");
            printColHead("Divi");
            printColHead("SysConf");
            printColHead("SysConf Description");
            endRow();
            Enumeration en = aSuper.listUsers();
            int rowCount = 0;
            while (en.hasMoreElements())
            {
                ASupervisor.User usr = (ASupervisor.User) en.nextElement();
                newRow();
                printCol(usr.usid);
                printCol(usr.cono);
                printCol(usr.divi);

                // Must build the key exactly as the cache does, trimming divi, or lookups miss and
                // the user is shown with an unknown company/division.
                String sysConf = (String) cacheCD.get(usr.cono + "_" + usr.divi.trim());

                // Three outcomes: a listed sysconf gets a link and its description; a mapped but
                // unlisted sysconf is printed as plain text with an error cell unless its name is
                // empty; no mapping prints one error cell spanning both sysconf columns.
                if (sysConf != null) {
                    String desc = (String) cacheSC.get(sysConf);
                    if (desc != null) {
                        printColSysConf(sysConf);
                        printCol(desc);
                    } else {
                        printCol(sysConf);
                        if (sysConf.length() == 0)
                            printCol("");
                        else
                            printCol(false, 0xffffff, 0xb00000,
                                    "SysConf does not exist!", 1, null);
                    }
                } else
                    printCol(false, 0xffffff, 0xb00000,
                            "Company/division does not exist!", 2, null);
                endRow();
                // Flushes after every 30th row (rowCount 29, 59, ...) so the browser can render a
                // long user list before it is complete.
                if ((rowCount++ % 30) == 29)
                    flush(); 
            }
            endTable();
            aSuper.release();
        } else
            throw new IOException(FNDMessage.FND0056());
    }

    /**
     * List cono, divi -> sysconf
     */ 
    private void doListConoDivis() throws IOException
    {
        // Same sysconf lookup as the user list but one row per company/division entry, so only the
        // name-to-description cache is needed; throws the same FND0056 IOException when the
        // supervisor is down.
        ASupervisor aSuper = new ASupervisor();
        aSuper.check();
        if (aSuper.isUp())
        {            
            // cache the sysconf names and descriptions names -> descriptions
            HashMap cacheSC = new HashMap();
            Enumeration enSC = aSuper.listSysConfs();
            while (enSC.hasMoreElements()) {
                AGenericVM.NameValue sc = (AGenericVM.NameValue) enSC.nextElement();
                cacheSC.put(sc.name, sc.value);
            }
            
            // list cono, divi -> sysconf
            startTableBorder();
            newRow();
            printColHead("Cono");
            printColHead("Divi");
            printColHead("SysConf");
            printColHead("SysConf Description");
            endRow();
            Enumeration en = aSuper.listConoDivis();
            while (en.hasMoreElements())
            {
                ASupervisor.ConoDivi cds = (ASupervisor.ConoDivi) en.nextElement();
                newRow();
                printCol(cds.cono);
                printCol(cds.divi);

                String desc = (String) cacheSC.get(cds.sysconf);
                if (desc != null) {
                    printColSysConf(cds.sysconf);
                    printCol(desc);
                } else {
                    printCol(cds.sysconf);
                    // An empty sysconf name leaves the description blank instead of flagging it as
                    // missing.
                    if (cds.sysconf.length() == 0)
                        printCol("");
                    else
                        printCol(false, 0xffffff, 0xb00000,
                                "SysConf does not exist!", 1, null);
                }
                
                endRow();
            }
            endTable();
            aSuper.release();
        } else
            throw new IOException(FNDMessage.FND0056());
    }
    
    /**
     * List the sysconfs
     */
    private void doListSysConfs() throws IOException
    {
        // Lists every sysconf name as a link to its detail page with its description beside it;
        // throws the FND0056 IOException when the supervisor is down.
        ASupervisor aSuper = new ASupervisor();
        aSuper.check();
        if (aSuper.isUp())
        {
            startTableBorder();
            newRow();
            printColHead("SysConf");
            printColHead("Description");
            endRow();
            Enumeration en = aSuper.listSysConfs();
            while (en.hasMoreElements())
            {
                AGenericVM.NameValue nv = (AGenericVM.NameValue) en.nextElement();
                newRow();
                printColSysConf(nv.name);
                printCol(nv.value);
                endRow();
            }
            endTable();
            aSuper.release();
        } else
            throw new IOException(FNDMessage.FND0056());
    }
    
    private void printColSysConf(String sysConf)
    {
        // Passes section "sysconf" and the name as item, which doShow routes to doShowSysConf.
        printCol(cmdLink("configs", sysConf, "sysconf", sysConf));
    }
}
