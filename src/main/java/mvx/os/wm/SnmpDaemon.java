/*
 * Background thread that periodically turns the VM's current warnings into SNMP traps. Every
 * p_runInterval minutes it walks vm.getWarnings() and parses each message as severity;id;rest. It
 * records a clone of each warning in warningsTable, keyed by its full text, so that repeats can be
 * suppressed for p_resendTime minutes. A warning is sent only if its id is in filterTable (or the
 * filter is "*") and its severity is at most p_maxSeverity. The static initializer loads these
 * settings from the directory once, and the tables are shared by all instances.
 */
package mvx.os.wm;

import com.intentia.common.message.SystemMessageManager;
import com.intentia.common.message.SystemTrap;

import java.util.HashMap;
import java.util.Iterator;

import mvx.os.MvxThread;
import mvx.util.KQLOG;
import mvx.util.MvxCalendar;

public class SnmpDaemon extends MvxThread {
  private static final boolean DEBUG = false;

  static int p_runInterval = 10; //10 minutes
  static int p_minSeverity = 0;
  static int p_maxSeverity = 0;
  static int p_resendTime = 0;
  static String p_recipients[];
  static String p_interval;
  /**
   * Keyed by full warning text; holds the clone recorded the last time that text got past the
   * resend check.
   */
  static HashMap warningsTable = new HashMap();
  /**
   * Id strings from the filter parameter, or the single key "*" for all ids; a warning whose id is
   * absent is never sent.
   */
  static HashMap filterTable = new HashMap();
  /**
   * Ids whose warnings bypass the resend delay; "*" lets every warning bypass it.
   */
  static HashMap significantTable = new HashMap();

  boolean timeslots[];
  int count = 0;
  MvxCalendar calendar = new MvxCalendar();
  GenericVM vm;

  public SnmpDaemon(GenericVM vm) {
    setDaemon(true);
    setName("SnmpDaemon");
    this.vm = vm;
  }

  public void runThread() {
    // Without recipients the thread returns at once, before its first sleep.
    if (p_recipients == null || p_recipients.length == 0) {
      KQLOG.W("SnmpDaemon has no recipients configured, will stop.");
      return;
    }

    while (!isCondemned()) {
      MvxThread.sleepSeconds(60 * p_runInterval);
      //we should get here every p_runInterval minutes
      Iterator it = vm.getWarnings();
      StringBuffer message = new StringBuffer();
      boolean bEnough;
      Warning warning;
      int severity = 100;
      while (it.hasNext()) {
        warning = (Warning)it.next();
        String s = warning.getMessage();
        int ox = 0;
        int ix = s.indexOf(";");
        bEnough = false;
        // Text before the first ';' must parse as an int or the warning is skipped; bEnough is set
        // when it is at most p_maxSeverity. E.g. "3;1205;Disk full" with p_maxSeverity 5 gives
        // severity 3 and bEnough true.
        if ( ix > 0 ) {
          String sev = s.substring(0, ix);
          try {
            int si = Integer.parseInt(sev);
            if ( si < severity ) {
              severity = si;
            }
            if ( si <= p_maxSeverity ) {
              bEnough = true;
            }
          } catch (Exception ex) {
            KQLOG.EX("SnmpDaemon: Invalid warning format " + s, ex);
            continue;
          }
        }

        // The id is the text between the first and second ';'; a non-numeric id skips the warning,
        // and a missing second ';' leaves id 0 and ids empty.
        ox = ix + 1;
        ix = s.indexOf(";", ox);

        int id = 0;
        String ids = "";
        if ( ix > 0) {
          ids = s.substring(ox, ix);
          try {
            id = Integer.parseInt(ids);
          } catch (Exception ex) {
            KQLOG.EX("SnmpDaemon: Invalid warning format " + s, ex);
            continue;
          }
        }

        Warning w2;
        if ((w2 = (Warning)warningsTable.get(warning.getMessage())) != null) {//we have sent it already
          //make sure it does not remain indefinitely
          if (((warning.getLastSeen() - w2.getLastSeen()) / 60000) < p_resendTime ) {
            if ( !significantTable.containsKey("*") && !significantTable.containsKey(ids) ) {
              continue;
            }
          }

          //update the timestamps
          warningsTable.put(warning.getMessage(), warning.clone());
        } else {
          warningsTable.put(warning.getMessage(), warning.clone());
        }

        // warningsTable was already updated above, so a warning filtered out here still counts as
        // seen for the resend check.
        if ( filterTable.containsKey("*") || filterTable.containsKey(ids) ) {
          if (!bEnough){
            continue;
          }
        }
        else {
          continue;
        }

        // The trap text is the original message, then ';', the first-seen date-time, ';', the
        // last-seen date-time and a newline.
        message.setLength(0);
        message.append(s);
        message.append(';');
        message.append(calendar.movexDateSixString(warning.getFirstSeen()) + "-" +
                calendar.movexTimeString(warning.getFirstSeen()));
        message.append(';');
        message.append(calendar.movexDateSixString(warning.getLastSeen()) + "-" +
                calendar.movexTimeString(warning.getLastSeen()));
        message.append('\n');

        sendTrap(message.toString(), id);
      }
    }
  }

  /**
   * Severity is read again from the text before the first ';', which runThread has already parsed
   * for every message it passes here; without a ';' severity stays 0.
   */
  void sendTrap(String message, int id) {
    SystemMessageManager smm = SystemMessageManager.getInstance();
    KQLOG.I("Sending SNMP Trap " + message);
    int ix = message.indexOf(';');
    int severity = 0;
    if ( ix > 0 ) {
      severity = Integer.parseInt( message.substring(0, ix) );
    }

    SystemTrap st = new SystemTrap(2, severity, id, 0L);
    st.addVariable("1.3.6.1.4.1.21070.1.3.2.2", message);
    // Recipients are set on the shared SystemMessageManager on every send, before the trap goes
    // out.
    smm.setHosts(p_recipients);
    smm.send(st);
    KQLOG.I("Sending SNMP Trap finished " + st);
  }


  /**
   * Parameter path parts looked up under "Stabilizer" by initParameters.
   */
  static final String pn_movexName[] =     {"boot", "movex", "name"};
  static final String pn_minSeverity[] =   {"snmp", "minseverity"};
  static final String pn_maxSeverity[] =   {"snmp", "maxseverity"};
  static final String pn_recipients[] =    {"snmp", "recipients"};
  static final String pn_runInterval[] =   {"snmp", "interval"};
  static final String pn_resendTime[] =    {"snmp", "resendtime"};
  static final String pn_filter[] =        {"snmp", "filter"};
  static final String pn_significant[] =   {"snmp", "significant"};

  /**
   * Each numeric value uses the current static as its default, so missing parameters keep the
   * values declared above.
   */
  private static void initParameters() {
    IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
    p_runInterval = mdir.getParameterInt("Stabilizer", pn_runInterval, p_runInterval);
    p_resendTime = mdir.getParameterInt("Stabilizer", pn_resendTime, p_resendTime);
    p_minSeverity = mdir.getParameterInt("Stabilizer", pn_minSeverity, p_minSeverity);
    p_maxSeverity = mdir.getParameterInt("Stabilizer", pn_maxSeverity, p_maxSeverity);
    p_recipients = mdir.getParameterList("Stabilizer", pn_recipients, null);
    String filter = mdir.getParameterString("Stabilizer", pn_filter, null);
    if ( filter != null) {
      if ( filter.equals("*") ) {
        filterTable.put("*", "*");
      } else {
        // Splits the comma list into ids, e.g. "1205,1300" stores keys "1205" and "1300"; the text
        // after the last comma is added by the check that follows the loop.
        int ox = 0;
        int ix = 0;
        while ( (ix = filter.indexOf(',', ox)) > 0 ) {
          String id = filter.substring(ox, ix);
          filterTable.put(id, id);
          ox = ix + 1;
        }
        if ( filter.length() - ox > 0 ) {
          String id = filter.substring(ox);
          filterTable.put(id, id);
        }
      }
    }

    String significant = mdir.getParameterString("Stabilizer", pn_significant, null);
    if ( significant != null ) {
      if ( significant.equals("*") ) {
        significantTable.put("*", "*");
      } else {
        // Parsed the same way as the filter list.
        int ox = 0;
        int ix = 0;
        while ( (ix = significant.indexOf(',', ox)) > 0 ) {
          String id = significant.substring(ox, ix);
          significantTable.put(id, id);
          ox = ix + 1;
        }
        if ( significant.length() - ox > 0 ) {
          String id = significant.substring(ox);
          significantTable.put(id, id);
        }
      }
    }

  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

  static {
    // Parameters are read once, when the class is initialized, not on each run.
    initParameters();
  }
}
