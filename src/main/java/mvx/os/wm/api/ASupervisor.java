package mvx.os.wm.api;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import mvx.db.metadata.ConfigData;
import mvx.os.MvxSocket;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.PersistentCounters;

/**
 * Each request writes an int code, then its fields, then flushes; field order must match what the
 * supervisor reads. Many replies are left on the shared socket for an enumeration to read, so one
 * reply must be fully read before the next request.
 */
public class ASupervisor extends AGenericVM
{
	static String p_addr = "127.0.0.1";
	static int p_port = 6500;
	public static String version;
	
	static
	{
		initParameters();
		version = "$Revision: /main/DEV_12/SP_12.4.6/FndV1Cleanup/2 $";
	}
	
	public ASupervisor()
	{
		super(p_addr, p_port);
	}
	
	public ASupervisor(final String addr, final int port)
	{
		super(addr,port);
	}
	
	public static String getLocalAddress()
	{
		return p_addr;
	}
	
	public static int getLocalPort()
	{
		return p_port;
	}
	
	public ASubs getSubsystem(final int typeFlags, final String debugUser, final String sysconf, final int company, final String divi, final boolean createIfNotExisting) throws IOException
	{
		
		ASubs aSubs;
		sock.writeInt(11);
		sock.writeInt(typeFlags);
		sock.writeUTFN(debugUser);
		sock.writeUTFN(sysconf);
		sock.writeInt( company);;
		sock.writeUTFN(divi);
		sock.writeBoolean(createIfNotExisting);
		sock.flush();
		// An empty address means no subsystem, and the server then sends no port, so return before
		// reading one.
		final String addr = sock.readUTF();
		if (addr.length() == 0)
		{
			return null;
		}
		final int port = sock.readInt();
		
		aSubs = new ASubs(addr, port,typeFlags);
		// A subsystem that does not report itself up after the check is treated as not found.
		aSubs.check();
		
		if( aSubs.isUp())
			return aSubs;
		
		return null;
	}
	
	public String getSysconfFor(int cono, final String divi) throws IOException
	{
		sock.writeInt(12);
		sock.writeInt(cono);
		sock.writeUTF(divi);
		sock.flush();
		return sock.readUTFN();
	}
	
	public void setCacheValues(String user, int cono, String divi, Map name_values)
		throws IOException 
		{
		String key = MvxSupervisor.createLDACacheKey(cono, divi, user);
		
		sock.writeInt(76);
		sock.writeUTF(key);
		Set keySet = name_values.keySet();
		int count = keySet.size();
		sock.writeInt(count);
		// The pair count goes ahead of the pairs. Keys and values must be Strings or the cast
		// fails. No reply is read.
		for (Iterator it = keySet.iterator();it.hasNext();)
			{
			String _key = (String)it.next();
			String _value = (String)name_values.get(_key); 
			sock.writeUTF(_key);
			sock.writeUTF(_value);
			}
		sock.flush();
		}

	public Map getCacheValues(String user, int cono, String divi)
		throws IOException 
		{
		String key = MvxSupervisor.createLDACacheKey(cono, divi, user);
		
		sock.writeInt(77);
		sock.writeUTF(key);
		sock.flush();
		// Exactly count pairs are read; if a key repeats, the later value replaces the earlier
		// one.
		int count = sock.readInt();
		Map map = new HashMap();
		for (int i = 0;i < count;i++)
			{
			String _key = sock.readUTF();
			String _value = sock.readUTF();
			map.put(_key,_value);
			}
		sock.flush();
		
		return map;
		}
	
	public static class ConoDivi extends ConfigData.ConoDivi
	{
		public ConoDivi(int cono, String divi)
		{
			super(cono, divi);
		}
		
		public ConoDivi(int cono, String divi, String sysConf)
		{
			super(cono, divi, sysConf);
		}
	}
	
	public static class SysConfData extends ConfigData.SysConfData
	{
		public SysConfData(DataInputStream dis) throws IOException
		{
			super(dis);
		}
		
		public ConfigData.SysConfComponent createSubComponent(DataInputStream dis) throws IOException
		{
			return new SysConfComponent(dis);
		}
	}
	
	public static class SysConfComponent extends ConfigData.SysConfComponent
	{
		public SysConfComponent(DataInputStream dis) throws IOException
		{
			super(dis);
		}
	}
	
	public Enumeration listUsers() throws IOException 
	{
		// The reply rows are left on the socket for the returned enumeration to read one element
		// at a time.
		sock.writeInt(15);
		sock.flush();
		return new UsersEnumeration();
	}
	
	public SysConfData getSysConfData(String sysConf) throws IOException
	{
		// Nothing is sent for a null sysConf.
		if (sysConf == null)
		{
			return null;
		}
		sock.writeInt(16);
		sock.writeUTF(sysConf);
		sock.flush();
		// SysConfData parses its reply straight from the socket stream.
		return new SysConfData(sock.getDataInputStream());
	}
	public Enumeration listConoDivis() throws IOException 
	{
		sock.writeInt(14);
		sock.flush();
		return new ConoDiviEnumeration();
	}
	
	public ConoDivi getDefaultContextForUser(final String user) throws IOException
	{
		sock.writeInt(13);
		sock.writeUTF(user);
		sock.flush();
		int cono = sock.readInt();
		// divi is read even when cono is 0, so the reply is fully consumed before returning.
		String divi = sock.readUTFN();
		if (cono == 0)
		{
			return null;
		}
		
		return new ConoDivi(cono, divi);
	}
	
	public int getLockFlags() throws IOException
	{
		sock.writeInt(8);
		sock.flush();
		return sock.readInt();
	}
	
	public int getValidationType() throws IOException
	{
		sock.writeInt(10);
		sock.flush();
		return sock.readInt();
	}
	
	public void setLockFlags(final int lockFlags) throws IOException
	{
		sock.writeInt(9);
		sock.writeInt(lockFlags);
		sock.flush();
	}
	
	public Enumeration listServers() throws IOException {
		sock.writeInt(1);
		sock.flush();
		return new ServersEnumeration();
	}
	
	public boolean findJob(final String owner, final String jno, final String name, final int type) throws IOException {
		sock.writeInt(87);
		sock.writeUTF(owner);
		sock.writeUTF(jno);
		sock.writeUTF(name);
		sock.writeInt(type);
		sock.flush();
		// Here 1 means found, while the set*User methods treat 0 as success.
		return (sock.readInt() == 1);
	}
	
	public Enumeration findSubsList(final String key, final int flags) throws IOException {
		sock.writeInt(78);
		sock.writeUTF(key);
		sock.writeInt(flags);
		sock.flush();
		return new FindSubsEnumeration();
	}
	
	/**
	 * Find all jobs matching the parameters.
	 * @param owner Job queue owner
	 * @param jno Job queue number
	 * @param name Job queue name
	 * @param type the subsystem type to search
	 * @return Enumeration of AJob objects
	 * @throws IOException 
	 */
	public Enumeration findJobList(final String owner, final String jno, final String name, final int type) throws IOException
	{
		// An empty BJNO is sent, so only owner, jno, name and type are supplied.
		return findJobList(owner, jno, name, type, "");
	}
	
	/**
	 * Find all jobs matching the parameters, searching with type 2.
	 * @param owner Job queue owner
	 * @param jno Job queue number
	 * @param name Job queue name
	 * @param BJNO Batch job number
	 * @return Enumeration of AJob objects
	 * @throws IOException
	 */
	public Enumeration findJobList(final String owner, final String jno, final String name, String BJNO) throws IOException
	{
		return findJobList(owner, jno, name, 2, BJNO);
	}	
	
	/**
	 * Find all jobs related to the specified BJNO.
	 * @param BJNO the BJNO to look for
	 * @param type the subsystem type to search
	 * @return Enumeration of AJob's
	 * @throws IOException
	 */
	public Enumeration findJobList(String BJNO, int type) throws IOException
	{
		// Blank owner, jno and name are sent, so only BJNO and type are supplied.
		return findJobList("", "", "", type, BJNO);
	}

	private Enumeration findJobList(final String owner, final String jno, final String name, final int type, final String BJNO) throws IOException
	{
		sock.writeInt(82);
		sock.writeUTF(owner);
		sock.writeUTF(jno);
		sock.writeUTF(name);
		sock.writeInt(type);
		sock.writeUTF(BJNO);
		sock.flush();
		return new FindJobsEnumeration();
	}
	
	/**
	 * Sets debugging for the user, or removes it if bSet is false.
	 * @return true if the server reported success
	 * @throws IOException
	 */
	public boolean setDebugUser(final String userName, final boolean bSet) throws IOException {
		sock.writeInt(5);
		sock.writeUTF(userName);
		sock.writeInt(bSet?1:0);
		sock.flush();
		// A reply of 0 is success.
		return (sock.readInt() == 0);
	}
	
	public Enumeration listDebugUsers() throws IOException
	{
		sock.writeInt(6);
		sock.flush();
		return new StringEnumeration();
	}
		
	public boolean setTraceUser(final String userName, final boolean bSet) throws IOException {
		sock.writeInt(17);
		sock.writeUTF(userName);
		sock.writeInt(bSet?1:0);
		sock.flush();
		return (sock.readInt() == 0);
	}
	
	public Enumeration listTraceUsers() throws IOException
	{
		sock.writeInt(18);
		sock.flush();
		return new StringEnumeration();
	}
	
	public Enumeration listJobQueue(final String owner) throws IOException
	{
		
		sock.writeInt(3);
		sock.writeUTF(owner);
		sock.flush();
		return new JobQEnumeration();
	}
	
	
	class FindJobsEnumeration extends GenericEnumeration {
		
		FindJobsEnumeration()
		{
			super();
		}

		public Object nextElement() {
			try {
				final String addr = sock.readUTF();
				final int port = sock.readInt();
				final String name = sock.readUTF();
				final int id = sock.readInt();
				final String uid = sock.readUTF();
				final int type = sock.readInt();
				final String status = sock.readUTF();
				final int load = sock.readInt();
				return new AJob(addr,port,name,id,type,uid,status,load);
			} catch (IOException ex) {
				return null;
			}
		}
	}
	
	class FindSubsEnumeration extends GenericEnumeration {
		
		FindSubsEnumeration()
		{
			super();
		}

		public Object nextElement() {
			try {
				final String addr = sock.readUTF();
				final int port = sock.readInt();
				final String key = sock.readUTF();
				final int flags = sock.readInt();
				return new ASubs(addr,port,flags,key);
			} catch (IOException ex) {
				return null;
			}
		}
	}
	
	class ServersEnumeration extends GenericEnumeration {
		ServersEnumeration()
		{
			super();
		}
		
	
		public Object nextElement() {
			try {
				final String addr = sock.readUTF();
				final int port = sock.readInt();
				final int flags = sock.readInt();
				final int status = sock.readInt();
				AServer aServer = new AServer(addr,port,flags);
				// Status 1 marks the server down.
				aServer.setDown(status == 1);
				return aServer;
			} catch (IOException ex) {
				return null;
			}
		}
	}
	
	class ConoDiviEnumeration extends GenericEnumeration {
		ConoDiviEnumeration()
		{
			super();
		}

		public Object nextElement() {
			try {
				final int cono = sock.readInt();
				final String divi = sock.readUTF();
				final String sysconf = sock.readUTF();
				return new ConoDivi(cono,divi, sysconf);
			} catch (IOException ex) {
				return null;
			}
		}
	}
	
	class UsersEnumeration extends GenericEnumeration {
		UsersEnumeration()
		{
			super();
		}
		
		public Object nextElement() {
			try {
				final String user = sock.readUTF();
				final int cono = sock.readInt();
				final String divi = sock.readUTF();
				
				return new User(user,cono,divi);
			} catch (IOException ex) {
				return null;
			}
		}
	}
	
	public static class User
	{
		public String usid;
		public int    cono;
		public String divi;
		
		public User(final String usid, final int cono, final String divi)
		{
			this.usid = usid;
			this.cono = cono;
			this.divi = divi;
		}
	}
	
	class JobQEnumeration extends GenericEnumeration
	{
		JobQEnumeration()
		{
			super();
		}

		public Object nextElement() 
		{
			try 
			{
				QueueJob j = new QueueJob();

				j.CONO =  sock.readString(); 
				j.DIVI =  sock.readString(); 
				j.SVRA =  sock.readString(); 
				j.CLIA =  sock.readString();
				j.JOBQ =  sock.readString();
				j.JBPR =  sock.readString();
				j.STAT =  sock.readString();
				j.BJNO =  sock.readString();
				j.JNA =  sock.readString();
				j.JNU =  sock.readString();
				j.RGDT =  sock.readString();
				j.RGTM =  sock.readString();
				j.LMDT =  sock.readString();
				j.CHNO =  sock.readString();
				j.CHID =  sock.readString();		

				return j;
			} catch (IOException ex) 
			{
				return null;
			}
		}
	}
	
	public class QueueJob
	{
		public String CONO;
		public String DIVI;
		public String SVRA;
		public String CLIA;
		public String JOBQ;
		public String JBPR;
		public String STAT;
		public String BJNO;
		public String JNA;
		public String JNU;
		public String RGDT;
		public String RGTM;
		public String LMDT;
		public String CHNO;
		public String CHID;
	}
	
	// ----- pcount interface ---------------------------------------------------
	
	/**
	 * Add to a pcount row. Nothing is sent unless addValue is greater than zero.
	 * @throws IOException
	 */
	public void addCounter(String typeOptional, String subtypeOptional, String paramOptional,
			String usidOptional, long addValue, long timestamp) throws IOException
	{
		// Zero or negative values send nothing, since addRemoveCounter treats every non-negative
		// value as an add.
		if (addValue > 0)
		{
			addRemoveCounter(typeOptional, subtypeOptional, paramOptional, usidOptional, null, addValue, timestamp);
		}
	}
	
	/**
	 * Remove the pcount row(s) specified by the parameter values given. Null values are sent as blanks.
	 * @return the number of rows removed, or -1 on failure
	 * @throws IOException
	 */
	public int removeCounters(String typeOptional, String subtypeOptional, String paramOptional,
			String usidOptional) throws IOException
	{
		return addRemoveCounter(typeOptional, subtypeOptional, paramOptional, usidOptional, null, -1, -1);
	}
	
	/**
	 * Remove the pcount row(s) specified by the parameter values given. Null values are sent as blanks.
	 * @param lastDateLessOrEqual pcount row(s) with last date prior to or equal to this date are removed.
	 * @return the number of rows removed, or -1 on failure
	 * @throws IOException
	 */
	public int removeCounters(String typeOptional, String subtypeOptional, String paramOptional,
			String usidOptional, String lastDateLessOrEqual) throws IOException
	{
		return addRemoveCounter(typeOptional, subtypeOptional, paramOptional, usidOptional, lastDateLessOrEqual, -1, -1);
	}
	/**
	 * Internal helper method for add/remove counters. A non-negative addValue
	 * adds, otherwise rows are removed.
	 * @return the count sent back by the server, or -1 on failure
	 * @throws IOException
	 */
	private int addRemoveCounter(String typeOptional, String subtypeOptional, String paramOptional,
			String usidOptional, String lastDateLessOrEqual, long addValue, long timestamp) throws IOException
	{
		int reqType;
		sock.writeInt(102);
		// The remove overloads pass -1 to select request type 2.
		if (addValue >= 0)
		{
			reqType = 1;
			sock.writeInt(reqType);
		}
		else
		{
			reqType = 2;
			sock.writeInt(reqType);
		}
		sock.writeUTF(blankIfNull(typeOptional));
		sock.writeUTF(blankIfNull(subtypeOptional));
		sock.writeUTF(blankIfNull(paramOptional));
		sock.writeUTF(blankIfNull(usidOptional));
		// An add sends the value and timestamp; a remove sends only the date limit.
		if (reqType == 1)
		{
			sock.writeLong(addValue);
			sock.writeLong(timestamp);
		}
		else
			sock.writeUTF(blankIfNull(lastDateLessOrEqual));
		sock.flush();
		
		int rc = sock.readInt();
		int count = -1;
		// The count follows only when rc is 0; otherwise nothing more is read and -1 is returned.
		if (rc == 0)
		{
			count = sock.readInt();
		}
		return count;
	}
	
	/**
	 * <code>list</code> returns the pcount rows matching the values provided.
	 * The caller should close the returned <code>CounterIterator</code> if not all rows
	 * were read, so that unread rows are drained from the socket.
	 * The returned <code>CounterIterator</code> has the following behaviour:<ul>
	 * <li><code>hasNext</code> returns <b>true</b> until the end of the result set is reached.</li>
	 * <li><code>next</code> returns the next row as a <i>String[]</i>, or <b>null</b> on a read error.</li>
	 * <li><code>close</code> reads any un-processed rows from the socket.</li></ul>
	 *  
	 * @param sumColumnsBitMask tells the server which columns to aggregate.
	 * @param orderBy an int[] of column numbers to order by; <b>null</b> or empty sends no order rules.
	 * @param maxRows the maximum number of rows to fetch.
	 * @return CounterIterator whose rows are <code>String[7]</code>
	 * @throws IOException
	 */
	public CounterIterator list(String typeOptional, String subtypeOptional, String paramOptional,
			String usidOptional, int sumColumnsBitMask, int[] orderBy, int maxRows) throws IOException
	{
		int reqType = 3;
		sock.writeInt(102);
		sock.writeInt(reqType);
		sock.writeUTF(blankIfNull(typeOptional));
		sock.writeUTF(blankIfNull(subtypeOptional));
		sock.writeUTF(blankIfNull(paramOptional));
		sock.writeUTF(blankIfNull(usidOptional));
		sock.writeInt(sumColumnsBitMask);
		// A null orderBy is sent as a count of 0 with no entries.
		int orderByCount = (orderBy != null) ? orderBy.length : 0;
		sock.writeInt(orderByCount);
		for (int i=0; i<orderByCount; ++i)
		{
			sock.writeInt(orderBy[i]);
		}
		sock.writeInt(maxRows);
		sock.flush();
		
		return new CounterIterator(sock);
	}
	
	
	/**
	 * Backup all pcount rows.
	 * @param comment the text sent with the backup request
	 * @return the backup name (on success) otherwise <b>null</b>
	 */
	public String backupCounters(String comment) throws IOException {
		int reqType = 4;
		sock.writeInt(102);
		sock.writeInt(reqType);
		sock.writeUTF(comment);
		sock.flush();
		
		int rc = sock.readInt();
		// The backup name follows only when rc is 0.
		return (rc == 0)? sock.readUTF() : null;
	}
	
	/**
	 * List all pcount backups.
	 * @return the <code>StringEnumeration</code> listing the backups, or <b>null</b> if there are none
	 * @throws IOException
	 */
	public Enumeration listBackups() throws IOException {
		int reqType = 5;
		sock.writeInt(102);
		sock.writeInt(reqType);
		sock.flush();
		
		final int listSize = sock.readInt();
		// The size is read first; no enumeration is returned for 0 backups, so callers must handle
		// null.
		return (listSize > 0) ? new StringEnumeration() : null;
	}
	
	/**
	 * Delete the backup having the given name. 
	 * @return <b>true</b> if the backup was deleted
	 * @throws IOException
	 */
	public boolean deleteBackup(String backupName) throws IOException {
		int reqType = 6;
		sock.writeInt(102);
		sock.writeInt(reqType);
		sock.writeUTF(backupName);
		sock.flush();
		
		int rc = sock.readInt();
		return rc == 0;
	}

	/**
	 * Restore the pcount rows from the backup having the supplied backup name. 
	 * @return boolean value, <b>true</b> if the database pcount rows were restored.
	 * @throws IOException
	 */
	public boolean restoreBackup(String backupName) throws IOException {
		int reqType = 7;
		sock.writeInt(102);
		sock.writeInt(reqType);
		sock.writeUTF(backupName);
		sock.flush();
		
		int rc = sock.readInt();
		return rc == 0;
	}
	
	private static String blankIfNull(String s) {
		// Non-null values are also trimmed, so " A1 " is sent as "A1" and "   " as "".
		return (s == null)? "" : s.trim();
	}
	
	public static class CounterIterator extends PersistentCounters.CounterIterator
	{
		private MvxSocket sock;
		private boolean rowPending;
		
		CounterIterator(MvxSocket sock) 
			{
			// Rows come only from the socket.
			super(null, null, 0);
			this.sock = sock;
			}
		/**
		 * rowPending keeps repeated hasNext calls from using up a second marker. A marker other
		 * than 1 ends the result and drops the socket, so later calls return false without
		 * reading.
		 */
		public boolean hasNext() {
			if (rowPending) {
				return true;
			}
			if (sock != null) {
				try 
				{
					int rc = sock.readInt();
					if (rc == 1) {
						rowPending = true;
						return true;
					} else {
						sock = null;
						return false;
					}
				} catch (IOException ioe) {
					return false;
				}
			} else {
				return false;
			}
		}
		/**
		 * Always call hasNext first: it reads the int marker that comes before each row. Calling
		 * nextRow straight away would read the marker as row text. The same String[7] is reused
		 * for every row, so copy a row you want to keep.
		 */
		public String[] nextRow() 
		{			
			rowPending = false;
			if (sock != null) {
				try 
					{
					if (currentObject == null) 
						currentObject = new String[7];
					for (int i=0; i<7; ++i)
						{
						currentObject[i] = sock.readUTF();
						}
					return currentObject;
					} catch (IOException ioe) 
						{
						// After a read error the rest of the row cannot be found on the stream, so
						// reading stops for good.
						sock = null;
						}
			} 
			return null;
		}
		
		/**
		 * Drains unread rows so that the next request on the socket does not read them as its
		 * reply.
		 */
		public void close() 
		{
			while (hasNext())
				{
				nextRow();
				}
		}
		public Object next() 
		{
			return nextRow();
		}
	}
	
	class StringArrayEnumeration extends GenericEnumeration
	{
		StringArrayEnumeration()
		{
			super();
		}

		public Object nextElement() {
			try {
				return sock.readStringArray();
			} catch (IOException ex) {
				return null;
			}
		}
	}
	
	private static void initParameters()
	{
		final MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		p_addr = mdir.getSupervisorAddress();
		p_port = mdir.getSupervisorPort();
	}
	
	
}
