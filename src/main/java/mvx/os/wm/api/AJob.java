package mvx.os.wm.api;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import mvx.os.MvxSocket;

/**
   Job represent a Job on a Subsystem.
*/

public class AJob extends AGenericVM
{
        public static String version = "$Revision: /main/DEV_12/SP_12.4.6/FndV1Cleanup/2 $";
	int id;

	private String uuid;

	String name;
	String owner;
	String sessionID;

	int type;
	String status;
	int change;
        long startTime;
	int cpu = 0;
	Vector stackList = new Vector();
	Vector infoList = new Vector();
        boolean isProf;
        boolean isTrcDebug;


	/**
	 * These are distinct bits, so they can be combined with OR, for example F_INTER | F_BATCH = 3.
	 */
	public final static int F_INTER = 1;
	public final static int F_BATCH = 2;
	public final static int F_MIBATCH = 4;
	public final static int F_AUTOBATCH = 8;
	

	AJob(int id)
	{
		super(null, 0);
		this.id = id;
	}

	
	/**
	   Create a new Job for a specific subsystem.
	   This is provided as a general utility
	   @param addr address of the subsystem
	   @param port port of the subsystem
	   @params id unique job identifier
	*/
	public AJob(String addr, int port, int id)
	{
		super(addr, port);
		this.id = id;
	}

	AJob(String subsAddr, int subsPort, String name, int id, int type,  String owner, String status, int change)
	{
		super(subsAddr, subsPort);
		this.name = name;
		this.id = id;
		this.type = type;
		this.owner = owner;
		this.status = status;
		this.change = change;
	}

	AJob(String subsAddr, int subsPort, String name, int id, int type,  String owner, String status, int change, long startTime, boolean isProf, boolean isTrcDebug)
	{
		this(subsAddr,subsPort,name,id,type,owner,status,change);
                this.startTime=startTime;
                this.isProf=isProf;
                this.isTrcDebug=isTrcDebug;
	}

	/**
	   Returns true if this job is still active
	   @return true if job is still active in system
	*/
	public boolean isActive() throws IOException
	{
		sock.writeInt(17); // is active command
		sock.writeInt(id);
		sock.flush();
		return (sock.readInt()==0);
	}

	/**
	   Get the id of the job
	   @return the id of the job
	*/
	public int getId()
	{
		return id;
	}
	
	/**
	   Returns true if this job is being profiled
	   @return true if this job is being profiled
	*/
	public boolean isProfiling()
	{
		return isProf;
	}
	
	/**
	   Returns true if this job is being traced debugged
	   @return true if this job is being traced debugged
	*/
	public boolean isTraceDebugging()
	{
		return isTrcDebug;
	}


	public class Property
	{
		public String name;
		public String value;

		Property(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}

	public class Stack
	{
		public String name;
		public int sid;

		Stack(String name, int sid)
		{
			this.name = name;
			this.sid = sid;
		}
	}

	
	/** 
	    Returns the owner of the job
	    @return The owner of the job
	*/
	public String getOwner()
	{
		// The owner is filled lazily from the job info list. It stays null if no "Owner" property
		// arrives, and every later call scans the list again.
		if (owner == null) {
			updateProperties();
			Enumeration myEnum = infoList.elements();
			while (myEnum.hasMoreElements()) {
				Property p = (Property) myEnum.nextElement();
				if (p.name.equals("Owner")) {
					owner = p.value;
					break;
				}
			}
		}

		return owner;
	}

        /**
	   For FND, Returns the SessionID 
	   to which this job belongs. If not FND returns null.
	   @return The SessionID associated with this job
	*/
	public String getSessionID()
	{
		// Same lazy lookup as getOwner, keyed on "SessionID". The result is null when the property
		// is absent.
		if (sessionID == null) {
			updateProperties();
			Enumeration myEnum = infoList.elements();
			while (myEnum.hasMoreElements()) {
				Property p = (Property) myEnum.nextElement();
				if (p.name.equals("SessionID")) {
					sessionID = p.value;
					break;
				}
			}
		}

		return sessionID;
	}

        /** 
            Get the UUID of the job
            @return the UUID of the job
        */
        public String getUUID() throws IOException
	{
		// Same lazy lookup, keyed on "JobUUID". The result is null when the property is absent.
		if (uuid == null) {
			updateProperties();
			Enumeration myEnum = infoList.elements();
			while (myEnum.hasMoreElements()) {
				Property p = (Property) myEnum.nextElement();
				if (p.name.equals("JobUUID")) {
					uuid = p.value;
					break;
				}
			}
		}

		return uuid;

        }
        

        /** 
            Start or stop Fine Trace for this job
            @param cmd the fine trace command
            @return name of the trace file if the command was successful
        */
        public String setFineTrace(int cmd)
        {
                String file = null;

                try {
                        sock.writeInt(26); // fine trace command
                        sock.writeInt(id);
                        sock.writeInt(cmd);
                        sock.flush();

                        // file stays null on a nonzero status or an IOException. Failures are
                        // never thrown.
                        if(sock.readInt()==0)
                                file = sock.readUTF();
                        // This trailing int is sent whether or not the command succeeded. It is
                        // skipped only if an earlier read or write fails.
                        sock.writeInt(98);
                        sock.flush();
                } catch (IOException ex) {
                }

                return(file);
        }


       /**
            Set Concept Logging for this job
            @param cmd the concept logging command
            @param concept the concept to log
            @returns the name of the trace file 
        */
        public String setConceptLog(int cmd, String concept)
        {
                String file = null;
                try {
                        sock.writeInt(27); // concept log command
                        sock.writeInt(id);
                        sock.writeInt(cmd);
                        sock.writeUTF(concept);
                        sock.flush();

                        if(sock.readInt()==0)
                                file = sock.readUTF();
                } catch (IOException ex) {
                }
                return(file);
        }

       /**
            Start the Dyna Tracing of this job
            @param statusName The status name 
            @param matchName The variable name to match
            @param eqFlag for equal or not equal to
            @param matchValue specified value
            @param postFlag for post tracing 
            @param varName user can specify catching a specific variable
            @return String name of the trace file
	*/
        
        public String startDynaTrace (String statusName, String matchName, boolean eqFlag, String matchValue, boolean postFlag, String varName) {

		String file = null;
                
                try {
                        // The wire order differs from the parameter order: postFlag follows
                        // statusName, and eqFlag follows matchName. Keep this order even if the
                        // signature changes.
                        sock.writeInt(28); // start dynamic trace command
                        sock.writeInt(id);
                        sock.writeString(statusName);
                        sock.writeBoolean(postFlag);
                        sock.writeString(matchName);
                        sock.writeBoolean(eqFlag);
                        sock.writeString(matchValue);
                        sock.writeString(varName);
                        sock.flush();

                        if(sock.readInt()==0)
                                file = sock.readUTF();
                } catch (IOException ex) {
                }              
		return file;
	}
	
        /**
            stop the Dyna Tracing of this job
            @return String name of the trace file
        */
        public String stopDynaTrace () {
                
		String file = null;

                try {
                	sock.writeInt(29); // stop dynamic trace command
                        sock.writeInt(id);
                        sock.flush();

                        if(sock.readInt()==0)
                                file = sock.readUTF();
                } catch (IOException ex) {
                }
		return file;
        }


	/** 
	   Returns the job status
	   @return the status of the job
	*/
	public String getJobStatus()
	{
		return status;
	}

	/**
	   Kill the thread which is part of the job
	*/
	public void killThread(int delay, boolean bForced) throws IOException
	{
		killThread(id, delay, bForced);
	}

	public int getChange() {
		return change;
	}

	void setInfo(MvxSocket sock) throws IOException
	{
		// Two lists follow the reply. First come properties as a flag 1, a name and a value; then
		// stack frames as a flag 1, a name and a sid. Any flag other than 1 ends a list. Entries
		// are only appended, never cleared.
		while(sock.readInt() == 1) {
			String name = sock.readUTF();
			String value = sock.readUTF();
			infoList.addElement(new Property(name, value));
		}

		while(sock.readInt() == 1) {
			// Arguments are evaluated left to right, so the name is read before the sid, matching
			// the wire order.
			Stack stk = new Stack(sock.readUTF(), sock.readInt());
			stackList.addElement(stk);
		}
	}
	
	/** 
	   Returns a list of job properties
	   @return Enumeration of list of the properties of a job 
	*/
	public Enumeration getProperties()
	{
		updateProperties();
		return infoList.elements();
	}

	/** 
	    Returns the name of the job
	    @return The name of the job
	*/
	public String getName()
	{
		return name;
	}

	/** 
	    Returns the type of the job
	    @return the type of the job
	*/
	public int getType()
	{
		return type;
	}
	
	/** 
	    Returns the start time of the job
	    @return the start time of the job
	*/
	@Override
	public long getStartTime()
	{
		return startTime;
	}

	/** 
	    Get the cpu usage for the job
	    @return the cpu usage for the job
	*/
	public int getCpuUsage()
	{
		return cpu;
	}

	/** Returns the call stack which is part of the job
	    @return the call stack which is part of the job
	 */
	public Enumeration getStack()
	{
		// This returns only what is already loaded. Unlike getCallStack it never asks the server,
		// so it is empty if the job info was never fetched.
		return stackList.elements();
	}
	
	/** Returns the call stack which is part of the job
	    @return the call stack which is part of the job
	 */
	public Enumeration getCallStack() throws IOException
	{
		updateProperties();
		return stackList.elements();
	}

	/** Returns the status stack which is part of the job
	 */
	public Enumeration getStatusStack() throws IOException
	{
		sock.writeInt(16); // status stack command
		sock.writeInt(id);
		sock.flush();
		// The reply is read lazily as the enumeration is iterated.
		return new StringEnumeration();
	}

	/** Returns the Debugger which is part of the job
	 */
	public ADebugger getDebugger()
	{
		// Each call builds a new debugger with this job's address, port and id.
		ADebugger dbg = new ADebugger(addr, port, id);
		return dbg;
	}

	private void updateProperties()
	{
		try {
			if (!infoList.isEmpty() || sock == null) return; // a job of ASubs.getJob has its info already

			sock.writeInt(3); // job info command
			sock.writeInt(id);
			sock.flush();
			// A nonzero reply leaves infoList empty, so the next call asks again. Once any
			// property has arrived the list is never refetched, even if reading stopped partway.
			if (sock.readInt() == 0) {
				setInfo(sock);
			}
		} catch (IOException e) {
		}
	}

	class StatusEnumeration extends GenericEnumeration
	{
		StatusEnumeration()
		{
			super();
		}

		public Object nextElement()
		{
			try {
				sock.readUTF(); // skip the type sent by the server
				String st = sock.readUTF();
				// The type from the server is discarded, and the job name is stored as the type.
				return new Status(AJob.this.name, st);
			} catch (IOException ex) {
				return null;
			}
		}
	}


	public class Status
	{
		String type;
		String status;

		public Status(String type, String status)
		{
			this.type = type;
			this.status = status;
		}
	}
}
