/*
 * Renders all counters of one virtual machine, addressed by the addr and port request parameters,
 * as a two-column table sorted by counter name. Counters are first collected into a HashMap, so a
 * name listed twice keeps its last value; the keys are then sorted in natural String order, which
 * is case-sensitive with uppercase first, and looked up again for printing.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import mvx.os.wm.api.AGenericVM;
import mvx.util.KQLOG;

/**
 * Show all counters of a virtual machine in alphabetical order
 */ 
public class ShowCounters extends GenericSView 
{
    /**
     * show the counters for a virtual machine
     */ 
    void doShow()
    {
        String addr = req.getParameter("addr");
        // A missing or non-numeric port throws NumberFormatException here, outside the try, so the
        // IOException handler does not catch it.
        int port = Integer.parseInt(req.getParameter("port"));
        try {
            head("Counters: " + getFullName(addr) + ":" + port);

            AGenericVM aVM = new AGenericVM(addr, port);
            aVM.check();
            // When the VM cannot be reached the page shows only the heading and this message.
            if (!aVM.isUp()) {
                println("Can not connect to VM " + getFullName(addr) + ":" + port);
                return;
            }
            startTableWide();
            
            Enumeration en = aVM.listCounters();
            HashMap m = new HashMap();
            while (en.hasMoreElements()) {
                AGenericVM.Counter counter = (AGenericVM.Counter) en.nextElement();
                m.put(counter.name, String.valueOf(counter.value));
            }

            ArrayList list = new ArrayList(m.keySet());
            Collections.sort(list);

            // header
            newRow();
            printColHead("Name");
            printColHead("Value");
            endRow();
            
            int cnt = list.size();

            for (int i=0; i<cnt; i++) {
                newRow();
                String name = (String) list.get(i);
                printCol(name);
                printCol((String) m.get(name));
                endRow();
            }
            endTable();
            aVM.release();
        } catch (IOException ex) {
            // IOExceptions are only logged; output already written stays on the page.
            KQLOG.WX(ex);
        }
    }
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";
}
