/*
 * Runs a worker thread that carries a session id, a stack of status texts and optional diagnostics
 * (profiler, debugger, fine trace, concept log, dyna tracer). The constructor builds an 11-byte id
 * from the owning thread group's id and a thread id taken from a static slot table, then stores it
 * and a UUID as thread properties. setStatus pushes onto a fixed 100-level stack through
 * setJobStatus and then notifies the profiler, debugger and dyna tracer. resetStatus pops, so the
 * two calls must be paired. postJob frees the thread id slot. The socket command methods read an
 * int command and reply with an int, often 0 for accepted and 1 for rejected.
 */
package mvx.os;

import com.lawson.m3.systools.SysInfo;

import java.io.IOException;

import mvx.os.wm.DynaTracer;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxConceptLog;
import mvx.os.wm.MvxDebugger;
import mvx.os.wm.MvxFineTrace;
import mvx.os.wm.MvxProfiler;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxString;

/******************************************************************************
 This class represents an MVX worker thread.

@version $Revision: /main/DEV_12/SP_12.4.6/29 $
 ******************************************************************************/


public class MvxJob extends MvxThread
{
  /**
   * Bytes 0-5 come from the group id and bytes 6-9 from tid. sidToString appends byte 10 after a
   * '-' because the length exceeds 10.
   */
  static final int SESSION_ID_SIZE = 11;

  /**
   * Shared slot table for thread ids 0..9999. getFirstFreeId claims a slot while locking this
   * array, and postJob releases it.
   */
  static boolean[] idLookup = new boolean[10000];
  int tid;
  
  /** Session id. The first six bytes are copied from the id of the owning
   MvxThreadGroup, the next four bytes hold the thread id of this job.
   */

  private byte[] id = new byte[SESSION_ID_SIZE];
  /**
   * The next arrays run in parallel, indexed by stack level. statusPtr counts the pushed levels,
   * so the top is at statusPtr-1. bProf marks levels that opened a profiler entry.
   */
  private final int STATUS_LEN = 100;
  private String[] type = new String[STATUS_LEN];
  private CString[] aStatus = new CString[STATUS_LEN];
  private boolean[] bProf = new boolean[STATUS_LEN];
  private int statusPtr = 0;

  /**
   * Counts pushes since start. getActivityLevel turns this into a rate and then resets both.
   */
  private long setCount = 0;
  private long start = System.currentTimeMillis();

  /** profiler instance.
   * @see MvxProfiler
   */
  MvxProfiler profLocal = null;
  
  MvxDebugger debug = null;

  /** instance of the fine tracer for this job.
      @see MvxFineTrace
  */
  MvxFineTrace fineTrace = null;

  MvxConceptLog conceptLog = null;

  DynaTracer dynaTracer = null;

  int jobType;
  String jobBJNO;
  boolean bKillThrown = false;

  public static boolean STAT = true;

  public static final boolean XSTAT = false;

  // Set once a status stack overflow has been logged, so it is logged only once.
  private boolean overflowDumped = false;
  
  /** MVX Job constructor. The session id is built from the thread group id
   and a free thread id.
   */
  public MvxJob()
  {
    try
      {
	// Throws ClassCastException when the group is not an MvxThreadGroup or its owner is not a
	// GenericVM. The catch then uses a standalone DynaTracer and zero group bytes.
	MvxThreadGroup mtg = (MvxThreadGroup)getThreadGroup();
	GenericVM vm       = (GenericVM)mtg.getOwner();
	dynaTracer         = vm.getDynaTracer();
	byte[]    gid      = mtg.getId();

	for(int i = 0; i < 6; i++)
	  id[i] = gid[i];
      }
    catch(ClassCastException ex)
      {
	KQLOG.E("WARNING: Job not running in thread group");

	// Fallback when not running in an MvxThreadGroup

	dynaTracer = new DynaTracer();
	for(int i = 0; i < 6; i++)
	  id[i] = 0;
      }

    // Stores tid big-endian in bytes 6-9. For example, tid 300 gives 0, 0, 1, 44.
    tid = getFirstFreeId();
    id[6] = (byte)(tid >> 24);
    id[7] = (byte)((tid >> 16) & 0xff);
    id[8] = (byte)((tid >>  8) & 0xff);
    id[9] = (byte)(tid & 0xff);

    setProperty("SessionID", sidToString(id));

    // The 16 bytes are stored as 32 lowercase hex characters by toHexString.
    byte[] uuid = new byte[16];
    SysInfo.getUUID(uuid);
    setProperty("JobUUID", toHexString(uuid));
  }

  public MvxDebugger getMvxDebugger(){ return debug; }
  public MvxFineTrace getMvxFineTrace(){ return fineTrace; }

  private boolean statusPooledIdle = false;

  /** Pushes or pops the "POOLED IDLE" status when the idle state changes. */
  public void setStatusPooledIdle(boolean idle)
  {
    // Acts only when the state changes, so repeated idle calls push the entry once and pop it
    // once.
    if(idle && !statusPooledIdle)
      setStatus("PGM", "POOLED IDLE");
    else
    if(!idle && statusPooledIdle)
      resetStatus();
    statusPooledIdle = idle;
  }

  public boolean isStatusPooledIdle()
  {
    return statusPooledIdle;
  }
  
  /**
   * Does all the common stuff for a job, like setting a lower priority.
   */
  public void run()
  {
    // Lowers the priority one step unless it is already at the minimum, then runs the thread body.
    if (getPriority() > Thread.MIN_PRIORITY)
      setPriority(getPriority() - 1);
    
    super.run();
  }

  private static int getFirstFreeId()
  {
    // The lock keeps two constructors from claiming the same slot. The scan returns the lowest
    // free index.
    synchronized (idLookup)
    {
      for (int i = 0; i < idLookup.length; i++)
      {
        if (idLookup[i] == false)
        {
          idLookup[i] = true;
          return i;
        }
      }
    }
    // Reached only when all 10000 slots are taken.
    throw new Error("Out of thread id numbers");
  }

  public MvxSession getSession()
  {
    return _session;
  }

  public void setSession(MvxSession session)
  {
    _session = session;
  }

  public static MvxJob currentMvxJob()
  {
    // Throws ClassCastException if the current thread is not an MvxJob.
    return (MvxJob)Thread.currentThread();
  }

  public byte[] getJobId() { return id; }

  /**
   * Needs at least 10 bytes. Prints four dotted bytes, a colon, bytes 4-5 as one 16-bit number, an
   * underscore and bytes 6-9 as one 32-bit number.
   */
  public static String sidToString(byte[] sid)
  {
    MvxString sidstr = new MvxString(40);
    sidstr.append(sid[0]&0xff);
    sidstr.append('.');
    sidstr.append(sid[1]&0xff);
    sidstr.append('.');
    sidstr.append(sid[2]&0xff);
    sidstr.append('.');
    sidstr.append(sid[3]&0xff);
    sidstr.append(':');
    sidstr.append(((sid[4]&0xff)<<8)+(sid[5]&0xff));
    sidstr.append('_');
    sidstr.append(((sid[6]&0xff)<<24)+((sid[7]&0xff)<<16)+((sid[8]&0xff)<<8)+(sid[9]&0xff));

    if(sid.length > 10)
    {
      sidstr.append('-');
      sidstr.append(sid[10]&0xff);
    }

    return sidstr.toStringRTrim();
  }

  public String getStatus()
  {
    String status;
    // Copies the top entry while holding its lock. An empty stack gives "NULL".
    if(statusPtr > 0)
      synchronized(aStatus[statusPtr-1])
      {
	status = aStatus[statusPtr-1].toString();
      }
    else
      status = "NULL";
    return status;
  }
  public CString getJobStatus()
  {
    return statusPtr > 0 ? aStatus[statusPtr-1] : null;
  }

  public String getJobStatusType()
  {
    return statusPtr > 0 ? type[statusPtr-1] : null;
  }

  // Activity level: number of status changes per second, averaged over the
  // last measuring periods.

  int[] aLevel = new int[2];
  int pLevel = 0;

  public void updateCpuUsage()
  {
    super.updateCpuUsage();
    getActivityLevel();
  }

  /**
   * Every 10 seconds or more, stores pushes per second in a two-slot ring. The return value is the
   * average of both slots.
   */
  public int getActivityLevel()
  {
    long current = System.currentTimeMillis();
    long elapsed = current-start;
    int level = 0;
    if(elapsed > 10000)
    {
      // Uses integer arithmetic. For example, 50 pushes over 12500 ms store 4, and with 6 in the
      // other slot the level is 5.
      aLevel[pLevel] = (int)(setCount*1000/elapsed);
      pLevel = (pLevel+1) % aLevel.length;
      start = current;
      setCount = 0;
    }
    for(int i=aLevel.length-1; i >= 0; i--)
    {
      level += aLevel[i];
    }
    level /= aLevel.length;
    return level;
  }

  public boolean isProfiling(int flag)
  {
    return profLocal == null ? false : profLocal.isProfiling(flag);
  }

  public void setStatusCounter(int type, int value)
  {
    if(profLocal != null)
      try
      {
	profLocal.setProfileCounter(type, value);
      }
      catch(Exception ex)
      {
	if(KQLOG.debF) KQLOG.EX("Error while setting profiler", ex);
      }
  }

  public int getStatusCounter(int type)
  {
    if(profLocal != null)
      try
      {
	return profLocal.getProfileCounter(type);
      }
      catch(Exception ex)
      {
	if(KQLOG.debF) KQLOG.EX("Error while setting profiler", ex);
	return -1;
      }
    else
      return -1;
  }

  /**
   * Pushes first so that getJobStatus returns the new entry. It then flags that level in bProf so
   * that resetStatus later pops the matching profiler entry.
   */
  public void setStatus(String type, String op, String parm)
  {
    setJobStatus(type, op, parm);
    if(profLocal != null)
      try
      {
	profLocal.setProfileEntry(type, getJobStatus());
	bProf[statusPtr-1] = true;
      }
      catch(Exception ex)
      {
	if(KQLOG.debF) KQLOG.EX("Error while setting profiler", ex);
      }
    if(debug != null)
      debug.setStatus(type, getJobStatus());
    if(dynaTracer.isActive())
      dynaTracer.setStatus(this, getJobStatus());
  }

  public void addToCurrentStatus(String postfix)
  {
    if(profLocal != null)
      try
      {
	profLocal.renameCurrentProfileEntry(postfix);
      }
      catch(Exception ex)
      {
	// Avstängd
      }
  }

  public void setStatus(String type, String status)
  {
    setJobStatus(type, status, null);
    if(profLocal != null)
      try
      {
	profLocal.setProfileEntry(type, getJobStatus());
	bProf[statusPtr-1] = true;
      }
      catch(Exception ex)
      {
      }
    if(debug != null)
      debug.setStatus(type, getJobStatus());
    if(dynaTracer.isActive())
      dynaTracer.setStatus(this, getJobStatus());
  }

  public void setJobStatus(String type, String op)
  {
    setJobStatus(type, op, null);
  }

  /**
   * A pending kill raises JobUserKilledException, so the job unwinds at its next status change.
   */
  public void setJobStatus(String type, String op, String parm)
  {
    if(getKillMe())
      throw new JobUserKilledException(FNDMessage.FND0086());

    if((KQLOG.comF & 4) != 0)
      KQLOG.C(4, "SET " + getStatus() + "->" + op + (parm != null ? " " + parm : ""));

    setCount++;

    String pgmName = _session == null ? "SYSTEM" : _session.getCurrentProgramName();
    // At 100 levels the new entry is dropped, not pushed. The first overflow per job logs every
    // level's text and a Java stack trace.
    if(statusPtr >= STATUS_LEN)
    {
      // Kasta endast ett meddelande
      if(!overflowDumped) // Om redan dumpad
      {
	overflowDumped = true;
	StringBuffer sb = new StringBuffer();
	try
	{
	  for(int i=0; i<STATUS_LEN;i++)
	  {
	    sb.append(" -> ");
	    sb.append(aStatus[i].toString());
	  }
	}
	catch(Exception ex)
	{
	}

	KQLOG.E("MvxJob.setStatus stack overflow in " + pgmName + "  Stack:" + sb);

	KQLOG.EX("Status stack overflow, java stack trace", new RuntimeException());
      }
      return;
    }

    // pLen is the index just past "pgm op". For example, "ABC" and "READ" give 8, so buf[8] gets
    // the space and parm is copied from 9.
    int pLen = pgmName.length();
    pLen += op.length()+1;

    CString fresh;
    // Reuses the buffer already at this level, clearing it, and allocates only the first time a
    // level is reached.
    fresh = aStatus[statusPtr];
    if(fresh == null)
    {
      fresh = new CString(128);
      aStatus[statusPtr] = fresh;
    }
    else
      fresh.clear();

    fresh.strcpy(pgmName);
    fresh.strcat(' ');
    fresh.strcat(op);
    if(parm != null)
    {
      fresh.buf[pLen] = ' ';
      fresh.strocpy(parm, pLen+1);
    }
    
    // Records the type per level, which getJobStatusLevel matches against.
    this.type[statusPtr] = type;
    statusPtr++;
  }

  /** Returns the lowest stack level whose status contains op and whose type equals type,
      or -1. A null argument matches any entry. */
  public int getJobStatusLevel(String type, String op)
  {
    // Scans from the bottom, so the outermost matching level wins.
    for(int i = 0; i < statusPtr; i++)
      if((op == null || aStatus[i].indexOf(op) >= 0) && (type == null || type.equals(this.type[i])))
	return i;
    return -1;
  }

  public int getJobStatusLevel(String type, String op, String parm)
  {
    // Builds "op parm" with one space, the same layout setJobStatus writes.
    return getJobStatusLevel(type, op + ' ' + parm);
  }

  public String[] getTypeStack()
  {
    // Returns the backing array itself, including stale entries above the current depth.
    return type;
  }

  public String[] getStatusStack()
  {
    // Copies only the live levels, each up to its strlen.
    String[] stack = new String[statusPtr];
    for(int i = 0; i < statusPtr; i++)
      stack[i] = new String(aStatus[i].buf, 0, aStatus[i].strlen());
    return stack;
  }

  private int statusSavePtr = -1;

  public void setStatusSavePoint()
  {
    // Only the first save is kept until a load. Later saves before that are ignored.
    if(statusSavePtr < 0)
      statusSavePtr = statusPtr;
  }

  public void setStatusLoadPoint()
  {
    // Restores the saved depth, if any, and always clears the save point.
    if(statusSavePtr != -1)
      statusPtr = statusSavePtr;
    statusSavePtr = -1;
  }

  public int getStatusStackDepth()
  {
    return statusPtr;
  }

  /**
   * Notifies the debugger and tracer before popping, so they see the entry being removed.
   */
  public void resetStatus()
  {
    if(debug != null)
      debug.resetStatus();
    if(dynaTracer.isActive())
      dynaTracer.resetStatus(this, getJobStatus());
    resetJobStatus();
    if(profLocal != null)
      try
      {
	// statusPtr has already been decremented and points at the popped entry
	if(bProf[statusPtr])
	{
	  profLocal.resetProfileEntry();
	  bProf[statusPtr] = false;
	}
      }
      catch(Exception ex)
      {
	KQLOG.EX("Profiler lost for " + Thread.currentThread().getName(), ex);
      }
  }

  public void resetJobStatus()
  {
    if(getKillMe())
      throw new JobUserKilledException(FNDMessage.FND0086());

    // Logs and returns on an empty stack instead of going negative.
    if ((statusPtr <= 0))
    {
      KQLOG.E("MvxJob.resetStatus stack underflow");
      Thread.dumpStack();
      return;
    }

    if((KQLOG.comF & 4) != 0)
      KQLOG.C(4, "RESET " + getStatus() + "->" + (statusPtr > 1 ? aStatus[statusPtr-2].toString() : "NULL"));

    statusPtr--;
  }

  public void preJob()
  {
    // Installs a fresh profiler before the job runs when global profiling is on.
    if(MvxProfiler.getGlobalProfile())
      setProfiler(new MvxProfiler(), false);
  }

  public void postJob()
  {
    // Frees the id slot so later jobs can reuse this tid.
    idLookup[tid] = false;
    if(profLocal != null)
      try
      {
	profLocal.dumpProfile();
      }
      catch(Exception ex)
      {
	KQLOG.EX("Profiler lost for " + Thread.currentThread().getName(), ex);
      }
  }

  public void setBJNO(String bjno)
  {
    jobBJNO = bjno;
  }

  public String getBJNO()
  {
    return jobBJNO != null ? jobBJNO : "";
  }

  public void setType(int type)
  {
    jobType = type;
  }

  public int getType()
  {
    return jobType;
  }

  public MvxProfiler getProfiler()
  {
    return profLocal;
  }

  public String setProfiler(MvxProfiler prof, boolean dump)
  {
    String pName = "OK";
    // A null profiler with dump set detaches and dumps the current one under the thread name. The
    // name returned by the dump replaces "OK".
    if(prof == null && dump)
    {
      MvxProfiler tmpProf = profLocal;
      profLocal = null;
      if(tmpProf != null)
	pName = tmpProf.dumpProfile(getName());
    }

    // Clears all flags, because entries opened under the old profiler no longer apply.
    for(int i = 0; i < STATUS_LEN; i++)
      bProf[i] = false;

    profLocal = prof;

    return pName;
  }

  public void debugCmd(MvxSocket sock)
    throws IOException
  {
    // Command 1 starts the debugger. Command 2 lets it handle the command and then drops it.
    // Command 8 replies 1 if a debugger is active, else 0. Other commands go to an active
    // debugger. Anything else gets 1.
    int cmd = sock.readInt();

    switch(cmd)
    {
      case 1: // Aktivera debugger
	if(debug == null)
	{
	  debug = new MvxDebugger(this);
	  sock.writeInt(0);
	  sock.flush();
	  return;
	}
	break;
      case 2: // Stop debugger
	if(debug != null)
	{
	  debug.debugCmd(sock, cmd);
	  debug = null;
	  sock.writeInt(0);
	  sock.flush();
	  return;
	}
	break;
      case 8: // Is debugger active
	if(debug != null)
	{
	  sock.writeInt(1);
	  sock.flush();
	}
	else
	{
	  sock.writeInt(0);
	  sock.flush();
	}
	return;
      default: // Dispatcha kommandotyp till debugger
	if(debug != null)
      {
	  debug.debugCmd(sock, cmd);
	  return;
	}
	break;
    }

    // Oacceptabelt
    sock.writeInt(1);
    sock.flush();
  }

  public String getUUID()
  {
    return (String)getProperty("JobUUID");
  }

  public void fineTraceCmd(MvxSocket sock)
    throws IOException
  {
    // Command 1 starts and command 2 stops the trace. Each replies 0 plus the file name, or 1 when
    // no name is available. Starting while running or stopping while idle gets 1.
    int cmd = sock.readInt();

    switch(cmd)
    {
      case 1: // Start fine trace
	if(fineTrace == null)
	{
	  fineTrace = new MvxFineTrace(this);
	  String fil = fineTrace.getFileName();
	  if(fil != null)
	  {
	    sock.writeInt(0);
	    sock.writeUTF(fil); // Skicka filnamn till Studiokund
	  }
	  else
	    sock.writeInt(1);
	  sock.flush();
	  return;
	}
	break;

      case 2: // Stop fine trace
	if(fineTrace != null)
	{
	  fineTrace.stop(this);

	  String fil = fineTrace.getFileName();
	  if(fil != null)
	  {
	    sock.writeInt(0);
	    sock.writeUTF(fil); // Skicka filnamn till Studiokund
	  }
	  else
	    sock.writeInt(1);
	  sock.flush();
	  fineTrace = null;
	  return;
	}
	break;
    }

    // Oacceptabelt
    sock.writeInt(1);
    sock.flush();
  }

  public void conceptLogCmd(MvxSocket sock)
    throws IOException
  {
    int cmd = sock.readInt();
    String concept;
    switch(cmd)
    {
      case 1: // Start concept log
	// The concept name is read even when the command is then rejected, which keeps the socket
	// stream aligned.
	concept = sock.readUTF();
	if(conceptLog == null)
	  conceptLog = new MvxConceptLog();
	String fil = conceptLog.start(this, concept);
	if(fil != null)
	{
	  sock.writeInt(0);
	  sock.writeUTF(fil); // Skicka filnamn till Studiokund
	  sock.flush();
	  return;
	}
	break;
      case 2: // Stop concept log
	concept = sock.readUTF();
	if(conceptLog != null)
	{
	  fil = conceptLog.stop(this, concept);
	  if(fil != null)
	  {
	    sock.writeInt(0);
	    sock.writeUTF(fil); // Skicka filnamn till Studiokund
	    sock.flush();
	    return;
	  }
	}
	break;
    }

    // Oacceptabelt
    sock.writeInt(1);
    sock.flush();
  }

protected static String toHexString(byte[] v)
{
  StringBuffer sb = new StringBuffer();
  byte n1, n2;

  for(int c = 0; c < v.length; c++)
  {
    // Splits each byte into its high and low nibbles. For example, 0x3C becomes '3' then 'c'.
    n1 = (byte)((v[c] & 0xf0) >> 4);
    n2 = (byte)(v[c] & 0x0f);
    sb.append((char)(n1 >= 10 ? n1-10+'a' : n1+'0'));
    sb.append((char)(n2 >= 10 ? n2-10+'a' : n2+'0'));
  }
  return sb.toString();
}

  /** Local session object associated with this job.*/
  private MvxSession _session;
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/29 $";
}
