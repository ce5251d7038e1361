/*
 * Keeps a list of status-trace entries and a table of the job names or job UUIDs they target, and
 * writes a log line whenever a job's status and optional variable condition match an entry.
 * Entries arrive over a socket through traceCmd (shared entries by job name) or through
 * startJobTrace (entries tied to one job's UUID, with a local log started for that job). setStatus
 * handles entries whose postFlag is false and resetStatus those whose postFlag is true. Both read
 * public fields of the last program on the session call stack by reflection, to test a condition
 * and to list variable values. The list and the table are changed together under traceLock.
 */
package mvx.os.wm;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import mvx.db.common.GenericMDB;
import mvx.dsp.common.GenericDSP;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.runtime.MvxSession;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxString;
import mvx.util.MvxUtil;

/**
 * One instance holds all trace state. The int constants are command codes, but only the codes
 * listed in traceCmd are acted on here.
 */
public class DynaTracer
{
  public static final int START = 1;  // Start Dynamic Trace if active
  public static final int STOP = 2;  // Stop Dynamic Trace
  public static final int ADDWATCH = 3;  // Add watch (program variable of interest)
  public static final int GETWATCVARS = 4;  // get watch variables
  public static final int SETBREAK = 5;  // Set break point on status
  public static final int GETBREAKS = 6;  // get list of break points and status
  public static final int ISACTIVE = 8;  // is dynamic debugging active
  public static final int GETWATCHES = 9;  // Get list of current watches
  public static final int REMOVE_BREAK = 10;  // Remove breakpoint on status
  public static final int REMOVE_WATCH = 11;  // Remove watch
  public static final int ADD_TRACE = 12;  // add new trace entry
  public static final int REMOVE_TRACE = 13;  // remove existing trace entry
  public static final int LIST_TRACE = 14;  // List trace entries
  public static final int START_TRACE = 15;  // enable or disable dynamic tracer for given job
  /**
   * Ordered DynaTrace entries. removeTrace deletes by position, so these positions must match the
   * order listTrace sent to the client.
   */
  ArrayList traces = new ArrayList();
  /**
   * Keys are the job names or UUIDs that have at least one entry. Only key presence is used, as a
   * fast gate for the status callbacks and for isActive. UUID keys map to a null value.
   */
  HashMap traceTable = new HashMap();
  /**
   * Guards traces and traceTable together, so an entry and its key are added or removed in one
   * step.
   */
  Object traceLock = new Object();

  /**
   * One trace rule. Exactly one of jobUUID and jobName is set: addTrace fills jobName,
   * startJobTrace fills jobUUID. An empty matchName means no variable condition, and an empty
   * varName means no variable listing.
   */
  private class DynaTrace
  {
    String jobUUID;
    String jobName;
    String statusName;
    boolean postFlag;  // post status or before status trace
    String matchName;  // variable name for match check
    boolean eqFlag;  // status match or non match
    String matchValue; // value for match condition
    String varName;  // trace variable values
  }

  ;


  /**
   * Called with the job's current status. For each entry with postFlag false that targets this
   * job, it writes a "Before" log line, after the optional variable condition passes.
   */
  public void setStatus(MvxJob job, CString cstatus)
  {
    // Looks up both the name and the UUID, because entries may target the job either way.
    if (!traceTable.containsKey(job.getName()) && !traceTable.containsKey(job.getUUID())) return; // speed up in non tracer env
    String status = cstatus.toString();

    synchronized(traceLock)
    {
      for (Iterator i=traces.iterator(); i.hasNext();)
      {
        DynaTrace dt = (DynaTrace)i.next();
        // A UUID entry compares only the status pattern. A name entry matches on the joined string
        // instead: the entry with jobName "JOBA" and statusName "S1" gives "JOBA:S1", which is
        // compared with the job name, a colon and the status.
        if ((!dt.postFlag && ((dt.jobUUID != null && job.getUUID().equals(dt.jobUUID) &&
            MvxUtil.match(dt.statusName, status))||
            (dt.jobName != null && MvxUtil.match(dt.jobName + ":" + dt.statusName, job.getName() + ":" + status)))))
        {
          // Status matched
          if (dt.matchName.length() > 0)
          {
            // checkVars returns false on any failed or impossible lookup, so such an entry writes
            // no line.
            if (!checkVars(job, dt)) continue;  // dynatrace variable match required and failed
          }

          String vars = "";
          if (dt.varName.length() > 0)
          {
            StringBuffer list = new StringBuffer(100);
            getWatchVars(list, job, dt);
            vars = list.toString();
          }

          StringBuffer trace = new StringBuffer(255);
          trace.append("Trace Before Match ");
          // UUID entries have no jobName, so the line names the program that is running now.
          if (dt.jobName == null)
          {
            trace.append("Program:");
            trace.append(job.getSession().getCurrentProgramName());
          }
          else
          {
            trace.append("Job:");
            trace.append(dt.jobName);
          }
          trace.append(" Status Match: ");
          trace.append(dt.statusName);
          trace.append('=');
          trace.append(status);
          if (dt.matchName.length() > 0)
          {
            trace.append(" Variable Match: ");
            trace.append(dt.matchName);
            trace.append(dt.eqFlag ? "==" : "!=");
            trace.append(dt.matchValue);
          }
          if (dt.varName.length() > 0)
          {
            trace.append(" Variable Trace: ");
            trace.append(vars);
          }
          KQLOG.dynaTrace(trace.toString());
        }
        ;
      }
    }
  }

  /**
   * Removes every entry and key, both job-name and UUID ones. No local log file is stopped here.
   */
  private void stopTrace()throws IOException
  {
    synchronized(traceLock)
    {
      traces.clear();
      traceTable.clear();
    }
  }

  /**
   * True while at least one job name or UUID has an entry.
   */
  public boolean isActive()
  {
    return !traceTable.isEmpty();
  }


  /**
   * Counterpart of setStatus for entries with postFlag true. It uses the same matching and
   * condition check but writes "Trace After Match" lines.
   */
  public void resetStatus(MvxJob job, CString cstatus)
  {
    if (!traceTable.containsKey(job.getName()) && !traceTable.containsKey(job.getUUID())) return; // speed up in non tracer env
    String status = cstatus.toString();
    synchronized(traceLock)
    {
      for (Iterator i=traces.iterator(); i.hasNext();)
      {
        DynaTrace dt = (DynaTrace)i.next();
        if (dt.postFlag && ((dt.jobUUID != null && job.getUUID().equals(dt.jobUUID) &&
          MvxUtil.match(dt.statusName, status))||
          (dt.jobName != null && MvxUtil.match(dt.jobName + ":" + dt.statusName, job.getName() + ":" + status))))
        {
          // Status matched
          if (dt.matchName.length() > 0)
          {
            if (!checkVars(job, dt)) continue;  // dynatrace variable match required and failed
          }
          String vars = "";
          if (dt.varName.length() > 0)
          {
            StringBuffer list = new StringBuffer(100);
            getWatchVars(list, job, dt);
            vars = list.toString();
          }

          StringBuffer trace = new StringBuffer(255);
          trace.append("Trace After Match ");
          if (dt.jobName == null)
          {
            trace.append("Program:");
            trace.append(job.getSession().getCurrentProgramName());
          }
          else
          {
            trace.append("Job:");
            trace.append(dt.jobName);
          }
          trace.append(" Status Match: ");
          trace.append(dt.statusName);
          trace.append('=');
          trace.append(status);
          if (dt.matchName.length() > 0)
          {
            trace.append(" Variable Match: ");
            trace.append(dt.matchName);
            trace.append(dt.eqFlag ? "==" : "!=");
            trace.append(dt.matchValue);
          }
          if (dt.varName.length() > 0)
          {
            trace.append(" Variable Trace: ");
            trace.append(vars);
          }
          KQLOG.dynaTrace(trace.toString());
        }
        ;
      }
    }
  }


  /**
   * Reads seven values in the order jobName, statusName, postFlag, matchName, eqFlag, matchValue,
   * varName. listTrace writes them back in this same order.
   */
  private void addTrace(MvxSocket sock)throws IOException
  {
    DynaTrace dt = new DynaTrace();
    dt.jobName = sock.readString();
    dt.statusName = sock.readString();
    dt.postFlag = sock.readBoolean();
    dt.matchName = sock.readString();
    dt.eqFlag = sock.readBoolean();
    dt.matchValue = sock.readString();
    dt.varName = sock.readString();
    synchronized(traceLock)
    {
      // Several entries for one job share a single key. removeTrace drops the key only once no
      // entry refers to it.
      traceTable.put(dt.jobName, dt.jobName);
      traces.add(dt);
    }
  }

  /**
   * Builds an entry bound to this job's UUID, reading the same fields as addTrace except the job
   * name. It starts a local log for the job and answers 0 with the log file name, or 1 if no file
   * name was returned.
   */
  public void startJobTrace(MvxSocket sock, MvxJob job)throws IOException
  {
    DynaTrace dt = new DynaTrace();
    dt.jobUUID = job.getUUID();
    dt.statusName = sock.readString();
    dt.postFlag = sock.readBoolean();
    dt.matchName = sock.readString();
    dt.eqFlag = sock.readBoolean();
    dt.matchValue = sock.readString();
    dt.varName = sock.readString();
    // The log is started before the entry is added, so lines written by the first match can reach
    // it.
    String fileName = KQLOG.startLocalLog("DYNATRACE", "txt", false, job);
    synchronized(traceLock)
    {
      traceTable.put(dt.jobUUID, dt.jobName);
      traces.add(dt);
    }
    if (fileName != null)
    {
      sock.writeInt(0);
      sock.writeUTF(fileName);
      sock.flush();
    }
    else
    {
      sock.writeInt(1);
      sock.flush();
    }
  }

  /**
   * Removes the UUID key and every entry with this job's UUID. Entries added by job name stay in
   * place. It then stops the job's local log and answers as startJobTrace does.
   */
  public void stopJobTrace(MvxSocket sock, MvxJob job)throws IOException
  {
    synchronized(traceLock)
    {
      traceTable.remove(job.getUUID());
      for (Iterator i=traces.iterator(); i.hasNext();)
      {
        DynaTrace dt = (DynaTrace)i.next();
        // The test checks for null first, because name-based entries have no UUID.
        if (dt.jobUUID != null && dt.jobUUID.equals(job.getUUID()))
          i.remove();
      }
      ;
    }
    // stop logging; one answer whether the job had no trace, one or several
    String fileName = KQLOG.stopLocalLog("DYNATRACE", job);
    if (fileName != null)
    {
      sock.writeInt(0);
      sock.writeUTF(fileName);
      sock.flush();
    }
    else
    {
      sock.writeInt(1);
      sock.flush();
    }
  }


  /**
   * Reads list positions as strings. Each one is preceded by an int 1, and any other int ends the
   * list. After the removals it drops the table keys that no remaining entry uses.
   */
  private void removeTrace(MvxSocket sock)throws IOException
  {
    ArrayList al = new ArrayList();
    // A position that is not numeric makes parseInt throw NumberFormatException out of this
    // method.
    while (sock.readInt() == 1)
      al.add(sock.readString());
    synchronized(traceLock)
    {
      int diff = 0;
      for (Iterator ali = al.iterator(); ali.hasNext();)
      {
        String s = (String)ali.next();
        // Each removal shifts later entries down by one. For ascending positions 2 and 5, the loop
        // removes 2 and then 4, which held the original entry 5. Positions must therefore arrive
        // in ascending order.
        traces.remove(Integer.parseInt(s) - diff);
        diff++;
      }
      ;
      // Keys are collected first and removed after the loop, because removing from the keySet
      // while iterating it would make the next call to next throw.
      ArrayList aJob = new ArrayList();
      for (Iterator it = traceTable.keySet().iterator(); it.hasNext();)
      {
        String traceJob = (String)it.next();
        boolean b = false;
        for (Iterator it2 = traces.iterator(); it2.hasNext();)
        {
          DynaTrace dt = (DynaTrace)it2.next();
          if (traceJob.equals(dt.jobName) || traceJob.equals(dt.jobUUID))
            b = true;
        }
        ;
        if (!b)
          aJob.add(traceJob);
      }
      ;
      for (Iterator i = aJob.iterator(); i.hasNext();)
      {
        String traceJob = (String)i.next();
        traceTable.remove(traceJob);
      }
      ;
    }
  }


  /**
   * For a GenericMDB value, reads every public no-argument getter whose name, with its "get"
   * prefix removed, matches varName under the field name. For field REC and method getCONO, the
   * name tested is "REC.CONO".
   */
  private void putGetFields(StringBuffer list, String fName, Object fValue, DynaTrace dt)throws Exception
  {
    Class clDb = fValue.getClass();
    Method mList[] = clDb.getMethods();
    for (int k = 0; k < mList.length; k++)
    {
      String mName = mList[k].getName();
      if (!mName.startsWith("get")) continue;
      mName = mName.substring(3);
      if (MvxUtil.match(dt.varName, fName + "." + mName))
      {
        Class c[] = mList[k].getParameterTypes();
        // Getters that take parameters cannot be called without arguments, so they are skipped.
        if (c.length == 0)
        {
          Object mValue = mList[k].invoke(fValue);
          if (mValue != null)
            list.append("\n" + fName + "." + mName + "=" + getVarValue(fName + "." + mName, mValue));
        }
        ;
      }
      ;
    }
    ;
  }


  /**
   * For a GenericDSP value, lists public fields whose names match varName, joined to the owner's
   * name with a dot, such as "DSP.WWQTTP".
   */
  private void putFields(StringBuffer list, String name, Object value, DynaTrace dt)throws Exception
  {
    Class clDb = value.getClass();
    Field fList[] = clDb.getFields();
    for (int k = 0; k < fList.length; k++)
    {
      String fName = fList[k].getName();
      if (MvxUtil.match(dt.varName, name + "." + fName))
      {
        Object fValue = fList[k].get(value);
        if (fValue != null)
          list.append("\n" + name + "." + fName + "=" + getVarValue(name + "." + fName, fValue));
      }
      ;
    }
    ;
  }


  /**
   * Appends "\nname=value" for each matching variable of the innermost program. It returns with
   * nothing added when the status stack depth is below 2, the session is null or the call stack is
   * empty.
   */
  private void getWatchVars(StringBuffer list, MvxJob job, DynaTrace dt)
  {
    if (job.getStatusStackDepth() < 2) return;
    MvxSession session = job.getSession();
    if (session == null) return;
    Enumeration enStack = session.getCallStack();
    if (!enStack.hasMoreElements()) return;
    Object pgm = null;
    // Goes through the whole enumeration and keeps the last element.
    do pgm = enStack.nextElement();   // get last program in the call chain
    while (enStack.hasMoreElements());
    Class cl = pgm.getClass();
    Field fList[] = cl.getFields();
    for (int j = 0; j < fList.length; j++)
    {
      String fName = null;
      Object fValue = null;
      try
      {
        int flags = fList[j].getModifiers();
        // Static final fields are skipped. Only public fields are seen, because getFields is used.
        if (Modifier.isFinal(flags) && Modifier.isStatic(flags)) continue;
        fName = fList[j].getName();
        fValue = fList[j].get(pgm);
        if (fValue == null) continue;
        // A record or display field is expanded into its members, and its own name is still tested
        // on the next line, so both can appear.
        if (fValue instanceof GenericMDB)
          putGetFields(list, fName, fValue, dt);
        else if (fValue instanceof GenericDSP)
          putFields(list, fName, fValue, dt);
        // Uses the same pattern test as the status match, against the plain field name.
        if (MvxUtil.match(dt.varName, fName))
          list.append("\n" + fName + "=" + getVarValue(fName, fValue));
      }
      catch (Exception ex)
      {
// handle access problems
        KQLOG.EX(fName, ex);
      }
    }
    ;
  }


  /**
   * Gives the logged form of a value. The fName argument is not read.
   */
  String getVarValue(String fName, Object o)
  {
    try
    {
      if (o instanceof MvxString)
      {
        MvxString ms = (MvxString)o;
        // The value is trimmed on the right and wrapped in double quotes, so trailing blanks do
        // not appear in the log.
        return '"' + ms.toStringRTrim() + '"';
      }
      else if (o instanceof MvxString[])
      {
        MvxString ms[] = (MvxString[])o;
        StringBuffer sb = new StringBuffer(255);
        sb.append('{');
        for (int i = 0; i < ms.length; i++)
        {
          sb.append('"');
          sb.append(ms[i].toStringRTrim());
          sb.append('"');
          if ((i + 1) < ms.length)
          {
            sb.append(',');
          }
        }
        ;
        sb.append('}');
        return sb.toString();
      }
      else if (o instanceof int[])
      {
        int ms[] = (int[])o;
        StringBuffer sb = new StringBuffer(255);
        sb.append('{');
        for (int i = 0; i < ms.length; i++)
        {
          sb.append(ms[i]);
          if ((i + 1) < ms.length)
          {
            sb.append(',');
          }
        }
        ;
        sb.append('}');
        return sb.toString();
      }
      else if (o instanceof long[])
      {
        long ms[] = (long[])o;
        StringBuffer sb = new StringBuffer(255);
        sb.append('{');
        for (int i = 0; i < ms.length; i++)
        {
          sb.append(ms[i]);
          if ((i + 1) < ms.length)
          {
            sb.append(',');
          }
        }
        ;
        sb.append('}');
        return sb.toString();
      }
      else if (o instanceof double[])
      {
        double ms[] = (double[])o;
        StringBuffer sb = new StringBuffer(255);
        sb.append('{');
        for (int i = 0; i < ms.length; i++)
        {
          sb.append(ms[i]);
          if ((i + 1) < ms.length)
          {
            sb.append(',');
          }
        }
        ;
        sb.append('}');
        return sb.toString();
      }
      else if (o instanceof Character)
      {
        Character c = (Character)o;
        // Shows the character with its code; 'A' is written as 'A'  (65).
        return "\'" + o + "\'  (" + (int)c.charValue() + ")";
      }
      else
        return o.toString(); // raw data
    }
    catch (Exception ex)
    {
      // Any exception, including a null array element, turns the value into "n/a" instead of
      // stopping the trace.
      return "n/a";
    }
  }


  /**
   * Works like putGetFields, but needs exact equality with matchName, not a pattern match. It
   * returns true at the first getter value that meets the condition.
   */
  private boolean checkGetFields(String fName, Object fValue, DynaTrace dt)throws Exception
  {
    Class clDb = fValue.getClass();
    Method mList[] = clDb.getMethods();
    for (int k = 0; k < mList.length; k++)
    {
      String mName = mList[k].getName();
      if (!mName.startsWith("get")) continue;
      mName = mName.substring(3);
      if (dt.matchName.equals(fName + "." + mName))
      {
        Class c[] = mList[k].getParameterTypes();
        if (c.length == 0)
        {
          Object mValue = mList[k].invoke(fValue);
          if (mValue != null)
          {
            boolean b = dt.matchValue.equals(checkVarValue(fName + "." + mName, mValue));
            // eqFlag true needs the values to be equal, and false needs them to differ.
            if ((dt.eqFlag && b) || (!dt.eqFlag && !b))
              return true;
          }
        }
        ;
      }
      ;
    }
    ;
    return false;
  }


  /**
   * The exact-name condition test for public fields of a GenericDSP value.
   */
  private boolean checkFields(String name, Object value, DynaTrace dt)throws Exception
  {
    Class clDb = value.getClass();
    Field fList[] = clDb.getFields();
    for (int k = 0; k < fList.length; k++)
    {
      String fName = fList[k].getName();
      if (dt.matchName.equals(name + "." + fName))
      {
        Object fValue = fList[k].get(value);
        if (fValue != null)
        {
          boolean b = dt.matchValue.equals(checkVarValue(name + "." + fName, fValue));
          if ((dt.eqFlag && b) || (!dt.eqFlag && !b))
            return true;
        }
      }
      ;
    }
    ;
    return false;
  }


  /**
   * Walks the same fields as getWatchVars and returns true as soon as one meets the condition. If
   * no field is named matchName, it returns false even when eqFlag asks for inequality.
   */
  private boolean checkVars(MvxJob job, DynaTrace dt)
  {
    if (job.getStatusStackDepth() < 2) return false;
    MvxSession session = job.getSession();
    if (session == null) return false;
    Enumeration enStack = session.getCallStack();
    if (!enStack.hasMoreElements()) return false;
    Object pgm = null;
    do pgm = enStack.nextElement();   // get last program in the call chain
    while (enStack.hasMoreElements());
    Class cl = pgm.getClass();
    Field fList[] = cl.getFields();
    for (int j = 0; j < fList.length; j++)
    {
      String fName = null;
      Object fValue = null;
      try
      {
        int flags = fList[j].getModifiers();
        if (Modifier.isFinal(flags) && Modifier.isStatic(flags)) continue;
        fName = fList[j].getName();
        fValue = fList[j].get(pgm);
        if (fValue == null) continue;
        if (fValue instanceof GenericMDB)
        {
          if (checkGetFields(fName, fValue, dt))
            return true;
        }
        else if (fValue instanceof GenericDSP)
        {
          if (checkFields(fName, fValue, dt))
            return true;
        }
        // After the record or display check fails, the field's own name is still compared exactly.
        if (!dt.matchName.equals(fName)) continue;
        // Values are compared as text. An int field holding 10 matches a matchValue of "10".
        boolean b = dt.matchValue.equals(checkVarValue(fName, fValue));
        if ((dt.eqFlag && b) || (!dt.eqFlag && !b))
          return true;
      }
      catch (Exception ex)
      {
// handle access problems
        KQLOG.EX(fName, ex);
      }
    }
    ;
    return false;
  }


  /**
   * Gives the form used for comparison. MvxString is right-trimmed without quotes, so matchValue
   * must be written without quotes or trailing blanks.
   */
  String checkVarValue(String fName, Object o)
  {
    try
    {
      if (o instanceof MvxString)
      {
        MvxString ms = (MvxString)o;
        return ms.toStringRTrim();
      }
      else if (o instanceof Character)
      {
        Character c = (Character)o;
        return o.toString();
      }
      else
        return o.toString(); // raw data
    }
    catch (Exception ex)
    {
      return "n/a";
    }
  }


  /**
   * For each entry it sends an int 1 and the seven fields in addTrace order, then an int 2 to end
   * the list. jobName is sent as null for UUID entries.
   */
  private void listTrace(MvxSocket sock)throws IOException
  {
    Object ol[] = traces.toArray();
    for (int i = 0; i < ol.length; i++)
    {
      DynaTrace dt = (DynaTrace)ol[i];
      sock.writeInt(1);
      sock.writeString(dt.jobName);
      sock.writeString(dt.statusName);
      sock.writeBoolean(dt.postFlag);
      sock.writeString(dt.matchName);
      sock.writeBoolean(dt.eqFlag);
      sock.writeString(dt.matchValue);
      sock.writeString(dt.varName);
      sock.flush();
    }
    sock.writeInt(2);
    sock.flush();
  }

// dynatracer overview
// Dynatracer is used to trace job status and program logic. A job status trace facility prints
// the status (before or after) and additionally the variable content of the running program to the
// trace log. A program tracer supports tracing of variable content on an individual program basis.
//-- dynatrace command processing
  public void traceCmd(MvxSocket sock, int cmd)throws IOException
  {
    // Only STOP, ADD_TRACE, REMOVE_TRACE and LIST_TRACE are handled here.
    switch (cmd)
    {
      // Stop Dynamic Trace
      case STOP:
        stopTrace();
        break;
      // Add new status trace entry
      case ADD_TRACE:
        addTrace(sock);
        break;
      // Remove existing status trace entry
      case REMOVE_TRACE:
        removeTrace(sock);
        break;
      // List trace entries
      case LIST_TRACE:
        listTrace(sock);
        break;
      // Other codes, including START and START_TRACE, are only logged, and nothing is written back
      // to the socket.
      default:
        KQLOG.E("Invalid dynatrace command " + cmd);
    }
  }
// dynatracer job trace facility: sub watch
  private class Watch
  {
    String name;

    Watch(String name)

    {
      this.name = name;
    }
  }


  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";

}
