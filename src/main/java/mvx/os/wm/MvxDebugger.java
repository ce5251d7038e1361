/*
 * Lets a remote client debug one job. The job's own thread calls setStatus and resetStatus as its
 * status stack changes and may pause there, while a client thread drives debugCmd over an
 * MvxSocket to set breakpoints and watches, read variables and resume the job. The two threads
 * meet through debugWait and runWait, one-element boolean arrays used as both monitor and flag:
 * the job sets debugWait when it stops, and the client sets runWait to let it go. stepType and
 * stepLevel decide where stepping pauses. List replies send int 1 before each record and int 2 at
 * the end, while simple commands answer 0.
 */
package mvx.os.wm;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;

import mvx.db.common.GenericMDB;
import mvx.dsp.common.GenericDSP;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.runtime.MvxSession;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxString;
import mvx.util.WildcardDictionary;

public class MvxDebugger
{
	final static public int STARTDEBUG 	= 1;
	final static public int STOPDEBUG 	= 2;
	final static public int ADDWATCH 	= 3;
	final static public int GETWATCVARS = 4;
	final static public int SETBREAK 	= 5;
	final static public int GETBREAKS 	= 6;
	final static public int EXEC_WAIT 	= 7;
	final static public int GETDEBUG 	= 8;
	final static public int GETWATCHES 	= 9;
	final static public int REMOVE_BREAK = 10;
	final static public int REMOVE_WATCH = 11;
	
	/**
	 * A watch is looked up by "field" or "field.member" names when variables are listed.
	 */
	private class Watch
	{
		String name;

        Watch (String name)
        {
        	this.name = name;
        }
	}
	
	private class Breakpoint
	{
		String name;
		/**
		 * True only while the job is paused at this breakpoint; reported by GETBREAKS.
		 */
		boolean bActive;
		
        Breakpoint (String name)
        {
        	this.name = name;
        }
	}
	
	WildcardDictionary breakpoints = new WildcardDictionary();
	WildcardDictionary watches = new WildcardDictionary();
	/**
	 * Records each distinct status name passed to setStatus.
	 */
	Hashtable statusList = new Hashtable();

	MvxJob job;
	/**
	 * Last breakpoint the job paused at, set under the debugWait lock.
	 */
	Breakpoint activeBreak = null;

    /**
     * debugWait[0] true means the job has stopped, or has run at depth below 2, and a client
     * blocked in waitForBreak may return.
     */
    boolean [] debugWait = new boolean[1];
    /**
     * runWait[0] true means the client has released the paused job.
     */
    boolean [] runWait = new boolean[1];

	/**
	 * Reference depth for X_STEP; -1 means take the depth at the next status call.
	 */
	int stepLevel = 0;
	int stepType = 0;
	
    final static public int X_RUN     = 1;
    final static public int X_STEP    = 2;
    final static public int X_STEP_IN = 3;
    final static public int X_STEP_OUT = 4;
    final static public int X_WAIT    = 5;

	
	public MvxDebugger(MvxJob job)
	{
		this.job = job;
	}

	/**
	 * Called by the job thread on each status change; it may block here until the client resumes
	 * it.
	 */
	public void setStatus(String type, CString cstatus)
	{
		String status = cstatus.toString();
		
    	int stackLevel = job.getStatusStackDepth();
    	
    	// Below depth 2 the job never pauses here; it only sets debugWait so that a client waiting
    	// in waitForBreak is released.
    	if (stackLevel < 2)
    	{
    		debugWait[0] = true;
    		MvxThread.notifyAllSync(debugWait);
    		
    		return;
    	}
    	
    	// After a step request, the first status call sets the reference depth, so X_STEP pauses
    	// at the very next change.
    	if (stepLevel == -1)
    		stepLevel = stackLevel;
    	
    	// X_STEP_IN pauses on every status change, while X_STEP pauses only at or above the
    	// reference depth: with stepLevel 3, a call at depth 4 runs on and one at depth 3 pauses.
    	if (stepType == X_STEP_IN || (stepType == X_STEP && stackLevel <= stepLevel))
    	{
        	job.setJobStatus("DBG", "WAIT SET");
        	
    		// Cleared before signalling the client so the release it sends next is told apart from
    		// an earlier one; the check inside the lock skips the wait if that release has already
    		// arrived.
    		runWait[0] = false;
   		
    		synchronized (debugWait)
    		{
    			debugWait[0] = true;
    			debugWait.notifyAll();
    		}
    		
    		
    		synchronized(runWait)
	    	{
    			if (! runWait[0])
    				MvxThread.waitObject(runWait);
	    	}
	    	
	    	job.resetJobStatus();
	    	
	    	// If the client reset stepLevel to -1 while this thread waited, the depth of this
	    	// pause becomes the new reference.
	    	if (stepLevel == -1)
	         	stepLevel = stackLevel;
	    	
    		return;
    	}
    	
    	if (! statusList.containsKey(status))
    	{
    		String s = status.toString();
    		statusList.put(s,s);
    	}

        // Only statuses with a breakpoint entry pause; otherwise the call returns after recording
        // the status.
        Breakpoint bp = (Breakpoint) breakpoints.get(status);
        
        if (bp == null)
            return;
        
        bp.bActive = true;
           
       	job.setJobStatus("DBG", "WAIT BREAK");
		
    	runWait[0] = false;
    
    	synchronized (debugWait)
		{
			activeBreak = bp;
			debugWait[0] = true;
			debugWait.notifyAll();
		}
		
    	synchronized(runWait)
    	{
    		if (! runWait[0])
    			MvxThread.waitObject(runWait);

    		// Reset while still holding the lock so the next pause starts from false.
    		runWait[0] = false;
    	}
    	
    	bp.bActive = false;
    	
    	job.resetJobStatus();
    	
    	if (stepLevel == -1)
         	stepLevel = stackLevel;
	}
	
    /**
     * Drops stepping and every breakpoint, then releases a paused job so it runs freely; no reply
     * is written to the socket.
     */
    private void stopDebug() throws IOException
    {
    	stepType = 0;
    	breakpoints.clear();
    	
		synchronized(runWait)
    	{
			if (! runWait[0]) 
			{
				runWait[0] = true;
				runWait.notifyAll();
			}
    	}
    }

    /**
     * Handles EXEC_WAIT. It reads the run mode into stepType and releases the paused job; for any
     * mode but X_RUN it then blocks until the job stops again before replying 0. X_STEP_OUT and
     * X_WAIT match neither stepping test, so with those modes the job stops again only at a
     * breakpoint or at depth below 2.
     */
    private void waitForBreak(MvxSocket sock) throws IOException
    {
    	int method = sock.readInt();
    	
    	stepType = method;
    	
		synchronized(runWait)
    	{
			if (! runWait[0]) 
			{
				runWait[0] = true;
				runWait.notifyAll();
			}
    	}
    	
		if (method != X_RUN)
		{
			stepLevel = -1;
           	
			synchronized (debugWait)
			{
				if (! debugWait[0])
					MvxThread.waitObject(debugWait);
				
				// Cleared under the lock so the next EXEC_WAIT waits for a fresh stop.
				debugWait[0] = false;
			}
		}
		
        sock.writeInt(0);
        sock.flush();
    }

	
    /**
     * Called by the job thread when it leaves a status; it may block like setStatus.
     */
    public void resetStatus()
    {
    	int stackLevel = job.getStatusStackDepth();
    	
    	if (stackLevel < 2)
    	{
    		debugWait[0] = true;
    		MvxThread.notifyAllSync(debugWait);
    		
    		return;
    	}
    	
    	// The reference depth only decreases: with stepLevel 4, a reset at depth 3 makes it 3, so
    	// X_STEP can pause in the caller.
    	if (stepLevel == -1 || stackLevel < stepLevel)
    		stepLevel = stackLevel;
    	
    	// Unlike setStatus, X_STEP pauses here only at exactly the reference depth.
    	if (stepType == X_STEP_IN || (stepType == X_STEP && stackLevel == stepLevel))
    	{
        	job.setJobStatus("DBG", "WAIT RESET");
			
        	runWait[0] = false;
       		
        	synchronized (debugWait)
    		{
    			debugWait[0] = true;
    			debugWait.notifyAll();
    		}
    		
        	synchronized(runWait)
	    	{
	    		if (! runWait[0])
	    			MvxThread.waitObject(runWait);
	    	}
        	
        	job.resetJobStatus();
        	
        	if (stepLevel == -1)
             	stepLevel = stackLevel;
    	}
    }

    private void setBreakpoint(MvxSocket sock) throws IOException
    {
    	String name = sock.readString();
  	
    	// An existing entry with the same name is replaced, which also clears its bActive flag.
    	breakpoints.put(name, new Breakpoint(name));
    	
    	sock.writeInt(0);
        sock.flush();
    }

    private void removeBreak(MvxSocket sock) throws IOException
    {
    	String name = sock.readString();
  	
    	breakpoints.remove(name);
    	
    	sock.writeInt(0);
        sock.flush();
    }

    private void removeWatch(MvxSocket sock) throws IOException
    {
    	String name = sock.readString();

    	watches.remove(name);
    	
        sock.writeInt(0);
        sock.flush();
    }

    private void addNamedWatch(MvxSocket sock) throws IOException
    {
    	String name = sock.readString();
  	
    	watches.put(name, new Watch(name));

    	sock.writeInt(0);
        sock.flush();
    }

    /**
     * For a field holding a GenericMDB, reports each public getter whose name without "get",
     * joined to the field name, has a watch; e.g. getName on field rec is watched as "rec.Name".
     * Null results are skipped.
     */
    private void putGetFields(MvxSocket sock, String fName, Object fValue) throws Exception
    {
        Class clDb = fValue.getClass();
    
        Method [] mList = clDb.getMethods();
    
        for (int k=0; k<mList.length; k++)
        {
            String mName = mList[k].getName();
        
            if (mName.startsWith("get"))
            {
                mName = mName.substring(3);
            
                Watch watch = (Watch) watches.get(fName + "." + mName);
                
                if (watch == null)
                	continue;
                
                // Getters that take arguments are skipped even when watched.
                Class [] c = mList[k].getParameterTypes();
            
                if (c.length==0)
                {
                    Object mValue = mList[k].invoke(fValue);
                
                    if (mValue != null)
                    {
                        sock.writeInt(1);
                        sock.writeString(fName + "." + mName);
                        sock.writeString(getVarValue(fName + "." + mName, mValue));
                		sock.writeString(watch.name);
                		sock.flush();
                    }
                } 
            }
        }
    }
    
    /**
     * For a field holding a GenericDSP, reports each public field watched as "field.subfield"
     * whose value is not null.
     */
    private void putFields(MvxSocket sock, String name, Object value) throws Exception
    {
        Class clDb = value.getClass();
    
        Field [] fList = clDb.getFields();
        
        for (int k=0; k<fList.length; k++)
        {
            String fName = fList[k].getName();
        
            Watch watch = (Watch) watches.get(name + "." + fName);
            
            if (watch == null)
            	continue;
            
            Object fValue = fList[k].get(value);
        
            if (fValue != null)
            {
            	sock.writeInt(1);
                sock.writeString(name + "." + fName);
                sock.writeString(getVarValue(name + "." + fName, fValue));
        		sock.writeString(watch.name);
        		sock.flush();
            }
        }
    }

    /**
     * Replies 2 alone when the job is below depth 2, has no session or has an empty call stack.
     */
    private void getWatchVars(MvxSocket sock) throws IOException
    {
    	if (job.getStatusStackDepth() < 2)
    	{
    		sock.writeInt(2);
    		sock.flush();
    		return;
    	}
    	
    	MvxSession session = job.getSession();
    	
    	if (session == null)
    	{
    		sock.writeInt(2);
    		sock.flush();
    		return;
    	}
    	
    	Enumeration enStack = session.getCallStack();
    	
    	if (! enStack.hasMoreElements())
    	{
    		sock.writeInt(2);
    		sock.flush();
    		return;
    	}
    	
    	Object pgm = null; 
    	
    	// Walks to the last element of the call stack and inspects that object's public fields.
    	do
    	{
    		pgm = enStack.nextElement();
    	} while (enStack.hasMoreElements());
    	
    	Class cl = pgm.getClass();
    	
    	Field [] fList = cl.getFields();
    		            
        Enumeration en = watches.elements();
    	
    	// Every watch is first sent once with a blank name and value, so the client receives all
    	// watch names even if none resolves.
    	while (en.hasMoreElements())
    	{
    		Watch w = (Watch) en.nextElement();
    		
    		sock.writeInt(1);
            sock.writeString("");
            sock.writeString("");
    		sock.writeString(w.name);
    		sock.flush();
    	}
    	
        Watch watch = null;
        
        for (int j=0; j<fList.length; j++)
        {
        	String fName = null;
        	Object fValue = null;
        	
			try
            {
		        int flags = fList[j].getModifiers();
		        
		        // Skips only fields that are both static and final.
		        if (! Modifier.isFinal(flags) || ! Modifier.isStatic(flags))
		        {
				    fName = fList[j].getName();
		       
			        fValue = fList[j].get(pgm);
			        
			        if (fValue != null)
	                {	                
			            if (fValue instanceof GenericMDB)
	                    {
	                    	putGetFields(sock, fName, fValue);
	                    }
	                    else if (fValue instanceof GenericDSP)
	                    {
	                        putFields(sock, fName, fValue);
	                    }
	                    
			            watch = (Watch) watches.get(fName);
			            
			            if (watch != null)
			            {
			            	sock.writeInt(1);
			            	sock.writeString(fName);
			            	sock.writeString(getVarValue(fName, fValue));
			            	sock.writeString(watch.name);
			            	sock.flush();
			            }
	                }            
		        }
            } catch (Exception ex) 
            {
				// A failure on one field is logged and the loop continues with the next field.
				KQLOG.EX(fName, ex);
			}
		}
        
        sock.writeInt(2);
        sock.flush();
    }

    /**
     * Formats a value for display, and any exception yields "n/a". e.g. int[]{1,2,3} gives
     * "{1,2,3}", an empty array gives "{}", and the Character 'A' gives "'A'  (65)".
     */
    String getVarValue(String fName, Object o)
    {
       	try
    	{
    		if (o instanceof MvxString)
    		{
    			MvxString ms = (MvxString) o;

    			// MvxString values are right-trimmed and quoted.
    			return '"' + ms.toStringRTrim() + '"';
    		}
    		else if (o instanceof MvxString[])
    		{
    			MvxString [] ms = (MvxString []) o;

    			StringBuffer sb = new StringBuffer(255);
    			
    			sb.append('{');
    			
    			for (int i=0; i<ms.length; i++)
       			{
       				sb.append('"');
       				sb.append(ms[i].toStringRTrim());
       				sb.append('"');
       				
       				if (i+1 < ms.length)
       					sb.append(',');
      			}
    			
    			sb.append('}');
    			
    			return sb.toString();
    		} 
    		else if (o instanceof int [])
    		{
    			int [] ms = (int []) o;

    			StringBuffer sb = new StringBuffer(255);
    			
    			sb.append('{');
    			
    			for (int i=0; i<ms.length; i++)
       			{
       				sb.append(ms[i]);
       				
       				if (i+1 < ms.length)
       					sb.append(',');
      			}
    			
    			sb.append('}');
    			
    			return sb.toString();
    		}
    		else if (o instanceof long [])
    		{
    			long [] ms = (long []) o;

    			StringBuffer sb = new StringBuffer(255);
    			
    			sb.append('{');
    			
    			for (int i=0; i<ms.length; i++)
       			{
       				sb.append(ms[i]);
       				
       				if (i+1 < ms.length)
       					sb.append(',');
      			}
    			
    			sb.append('}');
    			
    			return sb.toString();
    		}
    		else if (o instanceof double [])
    		{
    			double [] ms = (double []) o;

    			StringBuffer sb = new StringBuffer(255);
    			
    			sb.append('{');
    			
    			for (int i=0; i<ms.length; i++)
       			{
       				sb.append(ms[i]);
       				
       				if (i+1 < ms.length)
       					sb.append(',');
      			}
    			
    			sb.append('}');
    			
    			return sb.toString();
    		}
    		else if (o instanceof Character)
    		{
				Character c = (Character)o;
				
				return "'" + o + "'  (" + ((int)c.charValue()) + ")"; 
    		}
    		
   			return o.toString();    		
    	} catch (Exception ex) 
    	{
    		return "n/a";
    	}
    }
    
    /**
     * Lists watch names only, one record each, then the end marker.
     */
    private void getWatches(MvxSocket sock) throws IOException
    {
        Enumeration en = watches.elements();
        
        while (en.hasMoreElements())
        {
            Watch w = (Watch) en.nextElement();
        
            sock.writeInt(1);
            sock.writeString(w.name);
            sock.flush();
        }
        
        sock.writeInt(2);
        sock.flush();    	
    }

    private void getBreakpoints(MvxSocket sock) throws IOException
    {
        Enumeration en = breakpoints.elements();
        
        while (en.hasMoreElements())
	    {
	        Breakpoint bp = (Breakpoint) en.nextElement();
	    
	       	sock.writeInt(1);
	       	sock.writeString(bp.name);
	       	// Sends 1 while the job is paused at this breakpoint, else 0.
	       	sock.writeInt(bp.bActive?1:0);
	       	sock.flush();
        }
    
       	sock.writeInt(2);
       	sock.flush();
    }

    /**
     * cmd is the command code already read from the socket; each handler reads its own arguments
     * and writes its own reply.
     */
    public void debugCmd(MvxSocket sock, int cmd) throws IOException
    {
		switch (cmd)
		{
		case MvxDebugger.ADDWATCH:
			addNamedWatch(sock);
			break;
			
			
		case MvxDebugger.REMOVE_WATCH:
			removeWatch(sock);
			break;
			
		case MvxDebugger.GETWATCVARS:
			getWatchVars(sock);
			break;
			
		case MvxDebugger.GETWATCHES:
			getWatches(sock);
			break;

		case MvxDebugger.SETBREAK:			
			setBreakpoint(sock);
			break;
			
		case MvxDebugger.REMOVE_BREAK:			
			removeBreak(sock);
			break;
			
		case MvxDebugger.GETBREAKS:
			getBreakpoints(sock);
			break;
			
		case MvxDebugger.EXEC_WAIT:
			waitForBreak(sock); // Unless X_RUN is requested, this suspends the client thread until the job stops at a step or breakpoint
			break;
			
        case MvxDebugger.STOPDEBUG:
            stopDebug();
            break;
			
        default:
            // Codes with no case here, including STARTDEBUG and GETDEBUG, get the single reply 1.
            sock.writeInt(1);
            sock.flush();
		}
    }

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $"; 
}
