package mvx.os.wm.api;

import java.io.IOException;
import java.util.Enumeration;

/**
   An AServer encapsulates a Visions Server instance.  There could be more than
   one Visions Server on a platform, as each OS allows.  While there is
   usually only one, this class insulates from the internals of the server,
   and allows a heterogeonous network
*/
public class AServer extends AGenericVM
{
        public static String version = "$Revision: /main/DEV_12/SP_12.4.6/FndV1Cleanup/2 $";

	int flags;

	/**
	   Create a new Visions Server.  
	   @param addr the address of the Visions Server
	   @param port the port of the Visions Server
	   @param flags the attributes of the server
	*/
	public AServer(String addr, int port, int flags)
	{
		super(addr, port);
		this.flags = flags;
	}

	/**
	   Create a new Visions Server.
	   @param addr the address of the Visions Server
	   @param port the port of the Visions Server
	*/
	public AServer(String addr, int port)
	{
		// flags stays 0 with this constructor.
		super(addr, port);
	}

	class SubsEnumeration extends GenericEnumeration 
	{
		SubsEnumeration()
		{
			super();
		}

		/**
		 * Each element is a port, flags, a key and a status int, read in that order. The subsystem
		 * uses this server's address with its own port, and status 1 marks it down. A read failure
		 * gives null.
		 */
		public Object nextElement()
		{
			try {
				int port = sock.readInt();
				int flags = sock.readInt();
				String key = sock.readUTF();
				int stat = sock.readInt();
				ASubs subs = new ASubs(addr, port, flags, key);
				subs.setDown(stat == 1);
				return subs;
			} catch (IOException ex) {
				return null;
			}
		}
	}

	/**
	   Creates a list of all running subsystems under the visions server
	   @return a list of all running subsystems under the visions server
	*/
	public Enumeration listSubsystems() throws IOException
	{
		// Unlike job commands, no id follows the code. The enumeration reads the reply lazily.
		sock.writeInt(3); // list subsystems command
		sock.flush();
		return new SubsEnumeration();
	}

	/**
	   Returns the flags of the Visions Server
	   @return the flags of the Visions Server
	*/
	public int getFlags()
	{
		return flags;
	}
}
