package mvx.os.wm.api;

import java.io.IOException;
import java.util.Enumeration;

/**
   A ADynaTrace encapsulates a Dynamic Trace in the EMB.  Dynamic Trace is a session base tracing which will dynamically detect 
   status change for given trace paramacters and stop tracing at this point.  This is performed without having to stop
   the Job during the running process of the tracing of the Job
*/
public class ADynaTrace extends AJob
{
	/**
	   Create a new Dynamic Traec for a specific job.  This is provided as
	   a general utility.  Do not use unless you know how the server works
	   @param addr address of the subsystem
	   @param port port of the subsystem
	   @params id unique job identifier
	   @see AJob
	*/
	public ADynaTrace(String addr, int port, int id)
	{
		super(addr, port, id);
	}

	/**
	   Start tracing of this job.
	   @return true if the command was dispatched to the server
	*/
	public boolean startTrace() throws IOException
	{
		// This goes through the start dynamic trace command (28), not 72. "*" selects every
		// status, and the empty strings mean no match condition and no variable. The result is
		// true only when the server accepted and returned a trace file name. I/O errors come back
		// as false instead of being thrown.
		return startDynaTrace("*", "", true, "", false, "") != null; // every status of the job
	}

	/**
	   Stop tracing of this job.
	   @return true if the command was dispatched to the server
	*/
	public boolean stopTrace() throws IOException
	{
		// This is true only when a file name came back. stopDynaTrace swallows IOException.
		return stopDynaTrace() != null;
	}

	/**
	   Get the debug status of a specific job.
	   @return true if the job is being debugged
	 */
	public boolean getDebug() throws IOException
	{
		// Queries in this class use code 72 with the same id and subcommand layout as the
		// debugger's code 14.
		sock.writeInt(72); // dynamic trace command
		sock.writeInt(id);
		sock.writeInt(8); // get debug status
		sock.flush();
		return (sock.readInt() == 1);
	}

	/**
	   Get all watch variables and watch values
	*/
	public Enumeration getWatchVars() throws IOException
	{
                sock.writeInt(72); // dynamic trace command
                sock.writeInt(id);
                sock.writeInt(4); // get watch vars
                sock.flush();
                // The reply is read lazily as the enumeration is iterated.
                return new WatchEnumeration();
		
	}
	
        /** 
            Get all watch expressions
        */
        public Enumeration getWatches() throws IOException
        {
		sock.writeInt(72); // dynamic trace command
		sock.writeInt(id);
		sock.writeInt(9); // get watches
		sock.flush();
		return new StringEnumeration();
        }

        /** 
            Add a watch expresssion
            @param inp input expression
            @returns true if the command was dispatched to the server
        */
        public boolean addWatch(String inp)  throws IOException
        {
		// Adding a watch starts a new trace on every status, with inp as the variable to catch.
		// The result depends on a trace file name coming back.
		return startDynaTrace("*", "", true, "", false, inp) != null; // the variables inp at every status
        }

        /** 
            Remove a watch expresssion by: in param
            @param name name of watch
            @returns true if the command was dispatched to the server
        */
        public boolean removeWatch(String name)  throws IOException
        {
		sock.writeInt(72); // dynamic trace command
		sock.writeInt(id);
		sock.writeInt(11); // remove watch
		sock.writeUTF(name);			
		sock.flush();
		return (sock.readInt() == 0);
        }

        /** 
            Set a breakpoint
            @param inp breakpoint name
            @returns true if the command was dispatched to the server
        */
        public boolean setBreakpoint(String inp) throws IOException
        {
		// inp becomes the status name to trace, and the other arguments leave matching off.
		return startDynaTrace(inp, "", true, "", false, "") != null; // the statuses inp
	}
	
        /** 
            Remove a breakpoint
            @param name name of the breakpoint
            @returns true if the command was dispatched to the server
        */
        public boolean removeBreakpoint(String name) throws IOException
        {
		sock.writeInt(72); // dynamic trace command
		sock.writeInt(id);
		sock.writeInt(10); // remove breakpoint
		sock.writeUTF(name);			
		sock.flush();
		return (sock.readInt() == 0);
	}       
	
        /** 
            Get Breakpoints
            @returns Enumeration containing the pattern attached to each breakpoint
        */
        public Enumeration getBreakpoints() throws IOException
        {
                sock.writeInt(72); // dynamic trace command
                sock.writeInt(id);
                sock.writeInt(6); // get breakpoints;
                sock.flush();
                return new NameIntValueEnumeration();
	}

	public class Watch
	{
		public String name;
		public String value;
		public String pattern;

		Watch(String name, String value, String pattern)
		{
			this.name = name;
			this.value = value;
			this.pattern = pattern;
		}
	}

	/**
	 * Same layout as the debugger's watches: three strings per element, in the order name, value,
	 * pattern.
	 */
	class WatchEnumeration extends GenericEnumeration 
	{
		WatchEnumeration()
		{
			super();
		}

		public Object nextElement()
		{
			try {
				String name = sock.readString();
				String value = sock.readString();
				String pattern = sock.readString();

				return new Watch(name, value, pattern);
			} catch (IOException ex) {
				return null;
			}
		}
	}

}
