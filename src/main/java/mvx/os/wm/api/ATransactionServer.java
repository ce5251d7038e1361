package mvx.os.wm.api;

import java.io.IOException;
import java.util.ArrayList;

import mvx.db.common.TransactionClient;

/**
 * Class to control the TransactionServer.
 */
public class ATransactionServer extends AGenericVM
{
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

    /**
     * Init a new object. TransactionClient.serverHost and TransactionClient.serverPort are used as transaction server
     * connection
     */
    public ATransactionServer()
    {
	super(TransactionClient.serverHost, TransactionClient.serverPort);
    }

    /**
     * Check the transaction server.
     * @see mvx.os.wm.api.AGenericVM#check()
     */
    public void check() throws IOException
    {
	getTSStatus();
	super.check();
	getTSStatus();
	super.check();
    }

    /**
     * Return the transaction server status.
     * @return int the status of the transaction server, or 1 if it could not be read.
     */
    public int getTSStatus()
    {
	// 1 is also returned when there is no socket or the read fails, so it cannot be told apart
	// from a server reply of 1.
	int result = 1;
	if (sock != null)
	{
	    try
	    {
		sock.writeInt(4242);
		sock.flush();
		result = sock.readInt();
	    }
	    catch (IOException e)
	    {
	    }
	}
	return (result);

    }

    /**
     * Return an ArrayList with all locked tables. The Arraylist contains TableInfo objects.
     * @return the ArrayList with all the locked tables, or null if an error occurs
     */
    public ArrayList getLockedTables()
    {
	ArrayList result = null;
	if (sock != null)
	{
	    try
	    {
		sock.writeInt(4247);
		sock.flush();
		result = new ArrayList();
		// Each entry starts with a positive int; the first value of 0 or less ends the list. On a
		// read error, entries already read are dropped and null is returned.
		while (sock.readInt() > 0)
		{
		    TableInfo tbi = new TableInfo();
		    tbi.table = sock.readUTF();
		    tbi.lockCount = sock.readInt();
		    result.add(tbi);
		}
	    }
	    catch (IOException e)
	    {
		result = null;
	    }
	}
	return (result);
    }

    /**
     * Return an ArrayList with all locks on the given table. The ArrayList contains LockInfo objects
     * @param table the table name to get the locks from
     * @return the ArrayList with the locks or null if an error occurs
     */
    public ArrayList getTableLocks(String table)
    {
	ArrayList result = null;
	if (sock != null)
	{
	    try
	    {
		sock.writeInt(4248);
		sock.writeUTF(table);
		sock.flush();
		result = new ArrayList();
		// Same framing as getLockedTables: a positive int comes before each lock.
		while (sock.readInt() > 0)
		{
		    LockInfo info = new LockInfo();
		    info.lock = sock.readUTF();
		    info.threadId = sock.readInt();
		    info.type = sock.readUTF();
		    info.ident = sock.readUTF();
		    result.add(info);
		}
	    }
	    catch (IOException e)
	    {
		result = null;
	    }
	}
	return (result);
    }

    /**
     * Return an ArrayList with all connections. The ArrayList contains ConnectionInfo objects
     * @return the ArrayList with the connections or null if an error occurs
     */
    public ArrayList getConnections()
    {
	ArrayList result = null;
	if (sock != null)
	{
	    try
	    {
		sock.writeInt(4243);
		sock.flush();
		result = new ArrayList();
		while (sock.readInt() > 0)
		{
		    ConnectionInfo info = new ConnectionInfo();
		    // Read order (ident before type) must follow the server's write order, not the order
		    // the fields are declared in.
		    info.ident = sock.readUTF();
		    info.type = sock.readUTF();
		    info.threadId = sock.readInt();
		    info.start_time = sock.readLong();
		    info.last_time = sock.readLong();
		    info.status = sock.readInt();
		    result.add(info);
		}
	    }
	    catch (IOException e)
	    {
		result = null;
	    }
	}
	return (result);
    }

    /**
     * Set the transaction server status to paused if true
     * @param p says if we pause the server or if we activate it.
     * @return the reply of the server, or -1 if it could not be reached
     */
    public int pause(boolean p)
    {
	int result = -1;
	if (sock != null)
	{
	    try
	    {
		// 4244 pauses and 4245 resumes. -1 is returned when there is no socket or the exchange
		// fails.
		sock.writeInt(p ? 4244 : 4245);
		sock.flush();
		result = sock.readInt();
	    }
	    catch (IOException e)
	    {
	    }
	}
	return (result);
    }

    /**
     * Return the statistics asked for
     * @param op the operation stat we are interested in
     * @return a string with the statistics, or null if an error occurs
     */
    public String getStatistics(int op)
    {
	String result = null;
	if (sock != null)
	{
	    try
	    {
		sock.writeInt(4246);
		sock.writeInt(op);
		sock.flush();
		// Stays null when there is no socket or the read fails.
		result = sock.readUTF();
	    }
	    catch (IOException e)
	    {
	    }
	}
	return (result);
    }

    /**
     * Class holding information about a table.
     */
    public class TableInfo
    {
	public String table;
	public int lockCount;
    }

    /**
     * Object holding information about a lock
     */
    public class LockInfo
    {
	public String lock;
	public int threadId;
	public String type;
	public String ident;
    }

    /**
     * Object holding information about a connection.
     */
    public class ConnectionInfo
    {
	public String type;
	public String ident;
	public int threadId;
	public long start_time;
	public long last_time;
	public int status;
    }
}
