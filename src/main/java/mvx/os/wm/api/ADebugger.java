package mvx.os.wm.api;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Every debugger request uses the same frame: command code 14, the job id, then a subcommand, then
 * any argument. A status reply is a single int, and 0 means the server accepted the request.
 */
public class ADebugger extends AJob
{
	/**
	   Create a new Debugger for a specific job.  A normal user will not
	   have to construct a Debugger directly, as the Job class provides an
	   instance.  This is provided as a general utility.  Do not use unless
	   you know how the server works
	   @param addr address of the subsystem
	   @param port port of the subsystem
	   @params id unique job identifier
	   @see AJob
	*/
	public ADebugger(String addr, int port, int id)
	{
		super(addr, port, id);
	}

	/**
	   Start debugging of this job.
	   @return true if the command was dispatched to the server
	*/
	public boolean startDebug() throws IOException
	{
		sock.writeInt(14); // debugger command
		sock.writeInt(id);
		sock.writeInt(1); // start debug
		// The request is flushed so the server has all of it before the blocking read of the reply
		// below.
		sock.flush();
		return (sock.readInt() == 0);
	}

	/**
	   Stop debugging of this job.
	   @return true if the command was dispatched to the server
	*/
	public boolean stopDebug() throws IOException
	{
		sock.writeInt(14); // debugger command
		sock.writeInt(id);
		sock.writeInt(2); // stop debug
		sock.flush();
		return (sock.readInt() == 0);
	}

	/**
	   Get the debug status of a specific job.
	   @return true if the job is being debugged
	 */
	public boolean getDebug() throws IOException
	{
		sock.writeInt(14); // debugger command
		sock.writeInt(id);
		sock.writeInt(8); // get debug status
		sock.flush();
		// Unlike the other calls, this reply is compared with 1. A value of 1 means debugging is
		// on, and any other value reads as false.
		return (sock.readInt() == 1);
	}

	/**
	   Get all watch variables and watch values
	*/
	public Enumeration getWatchVars() throws IOException
	{
                sock.writeInt(14); // debugger command
                sock.writeInt(id);
                sock.writeInt(4); // get watch vars
                sock.flush();
                // The reply is not read here. The enumeration reads each watch from the stream as
                // it is iterated, so drain it before sending another command for this job.
                return new WatchEnumeration();
		
	}

	/**
	   Get all watch expressions
	*/
	public Enumeration getWatches() throws IOException
	{
		sock.writeInt(14); // debugger command
		sock.writeInt(id);
		sock.writeInt(9); // get watches
		sock.flush();
		return new StringEnumeration();
		
	}

        /** 
            Add a watch expresssion
            @param input expression
            @returns true if the command was dispatched to the server
        */
        public boolean addWatch(String inp)  throws IOException
        {
		sock.writeInt(14); // debugger command
		sock.writeInt(id);
		sock.writeInt(3); // add watch
		// The string argument goes after the three ints of the frame.
		sock.writeUTF(inp);			
		sock.flush();
		return (sock.readInt() == 0);
        }

        /** 
            Remove a watch expresssion by: in param
            @param name expression
            @returns true if the command was dispatched to the server
        */
        public boolean removeWatch(String name)  throws IOException
        {
		sock.writeInt(14); // debugger command
		sock.writeInt(id);
		sock.writeInt(11); // remove watch
		sock.writeUTF(name);			
		sock.flush();
		return (sock.readInt() == 0);
        }

        /** 
            Set a breakpoint
            @param inp brakpoint name
            @returns true if the command was dispatched to the server
        */
        public boolean setBreakpoint(String inp) throws IOException
        {
		sock.writeInt(14); // debugger command
		sock.writeInt(id);
		sock.writeInt(5); // add breakpoint
		sock.writeUTF(inp);			
		sock.flush();
		return (sock.readInt() == 0);
	}
	
         /** 
            Remove a breakpoint
            @param inp breakpoint name
            @returns true if the command was dispatched to the server
        */
        public boolean removeBreakpoint(String inp) throws IOException
        {
		sock.writeInt(14); // debugger command
		sock.writeInt(id);
		sock.writeInt(10); // remove breakpoint
		sock.writeUTF(inp);			
		sock.flush();
		return (sock.readInt() == 0);
	}       
	
        /** 
            Get Breakpoints
            @returns Enumeration containing the pattern attached to each breakpoint
        */
        public Enumeration getBreakpoints() throws IOException
        {
                sock.writeInt(14); // debugger command
                sock.writeInt(id);
                sock.writeInt(6); // get breakpoints;
                sock.flush();
                return new NameIntValueEnumeration();
	}

        /** 
            Execution Commands
        */

        /** 
            Execute command RUN 
        */
        public boolean execRun() throws IOException
        {
		sock.writeInt(14); // debugger command
		sock.writeInt(id);
		sock.writeInt(7); // exec command
		// Exec commands carry a fourth int that selects the mode. The codes are not contiguous:
		// WAIT is 5, not 4.
		sock.writeInt(1); // RUN			
		sock.flush();
		return (sock.readInt() == 0);
        }
 
        /** 
            Execute command WAIT 
        */
        public boolean execWait() throws IOException
        {
		sock.writeInt(14); // debugger command
		sock.writeInt(id);
		sock.writeInt(7); // exec command
		sock.writeInt(5); // WAIT			
		sock.flush();
		return (sock.readInt() == 0);
        }

        /** 
            Execute command STEP 
        */
        public boolean execStep() throws IOException
        {
		sock.writeInt(14); // debugger command
		sock.writeInt(id);
		sock.writeInt(7); // exec command
		sock.writeInt(2); // STEP			
		sock.flush();
		return (sock.readInt() == 0);
        }

        /** 
            Execute command STEP IN
        */
        public boolean execStepIn() throws IOException
        {
		sock.writeInt(14); // debugger command
		sock.writeInt(id);
		sock.writeInt(7); // exec command
		sock.writeInt(3); // STEP IN			
		sock.flush();
		return (sock.readInt() == 0);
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
	 * Each element is three strings read in the order name, value, pattern. This order must match
	 * what the server sends.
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
				// A read failure yields a null element instead of an exception, so callers must
				// handle null.
				return null;
			}
		}
	}
}
