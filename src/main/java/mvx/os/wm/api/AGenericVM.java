/*
 * Wraps a connection to a remote VM and turns each management operation into a request written to
 * an MvxSocket, followed by a flush and, for most operations, a blocking read of the reply.
 * Connections come from a static pool shared by every instance: getSys finds or creates a
 * ViewEntry for addr and port, connect or check take its socket, release hands the entry back to
 * the pool and close disconnects it instead. Request methods need connect or check to have set
 * sock first, and because every reply is read from that one stream, requests on one instance must
 * run strictly one at a time. List operations return lazy enumerations that read rows off the
 * socket as they are consumed, so a list has to be read to its end before the next command is
 * sent.
 */
package mvx.os.wm.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import mvx.os.MvxSocket;
import mvx.os.wm.SysPool;
import mvx.os.wm.ViewEntry;
import mvx.os.wm.Warning;

/**
 * Operations for managing a remote MVX VM over an MvxSocket.
 * Connections are taken from and returned to a shared pool of view entries.
 */
public class AGenericVM
{
  /**
   * Plain status values; getStatus returns and setStatus sends a bare int, and nothing here checks
   * a value against these constants.
   */
  public static final int STATUS_NORMAL = 0;
  public static final int STATUS_SUSPENDED = 1;
  public static final int STATUS_SHUTDOWN = 2 ;

  /**
   * addr and port are the pool key for this VM and what toString prints; this class assigns them
   * only in the constructors.
   */
  String addr;
  int port;
  /**
   * Set through setDown; while true, check removes the address from the pool and isUp reports
   * false whatever state the entry is in.
   */
  boolean bDown = false;

  /**
   * Static, so it is shared by every instance: an entry released by one instance can be found by
   * another instance with the same addr and port, and clearPool empties it for all of them.
   */
  static SysPool sysPool = new SysPool();
  /**
   * Current pooled entry; null before connecting, after release or close, and after connect or
   * check finds it down.
   */
  ViewEntry ve;
  /**
   * Every request method uses sock without a null test, so calling one before connect or check, or
   * after release or close, throws NullPointerException.
   */
  MvxSocket sock;
  /**
   * -1 and null mean not fetched yet; once a real value arrives it is cached for the life of the
   * instance.
   */
  private int vmType = -1;
  private String vmName =  null;

  /**
   * Construct a new instance for the VM at the given address.
   *
   * @param addr the address of the VM
   * @param port the port of the VM
   */
  public AGenericVM(String addr, int port)
  {
    this.addr = addr;
    this.port = port;
  }

  /**
   * The copy shares the original's entry and socket, so both instances talk over one stream;
   * vmType and vmName are not copied, so the copy fetches them again on first use.
   */
  public AGenericVM(AGenericVM aVM)
  {
    port = aVM.port;
    addr = aVM.addr;
    ve = aVM.ve;
    bDown = aVM.bDown;
    sock = aVM.sock;
  }

  public int getVMType()
  {
    // Only a non-negative value counts as cached; if the request fails with IOException vmType
    // stays -1, that is returned, and the next call tries the request again.
    if (vmType >= 0)
    {
      return vmType;
    }
    try {
      sock.writeInt (92);
      sock.writeInt(24);
      sock.flush();
      vmType = sock.readInt();
    }
    catch (IOException ioe) {
    }
    return vmType;
  }
  public String getVMName()
  {
    // Same caching as getVMType: on IOException null is returned and the next call asks the VM
    // again.
    if (vmName != null)
    {
      return vmName;
    }
    try {
      sock.writeInt (92);
      sock.writeInt(25);
      sock.flush();
      vmName = sock.readUTF();
    }
    catch (IOException ioe) {
    }
    return vmName;
  }
  public String getRecordLocks(String subsystemName) throws IOException
  {
    sock.writeInt (92);
    sock.writeInt(35);
    sock.writeUTF(subsystemName);
    sock.flush();
    return sock.readUTF();
   }

  /**
   * The reply is a count followed by that many strings; a negative count makes the array
   * allocation throw NegativeArraySizeException.
   */
  public String[] getProperty(String typeName, String propName) throws IOException
  {
    sock.writeInt (92);
    sock.writeInt(26);
    sock.writeUTF(typeName);
    sock.writeUTF(propName);
    sock.flush();
    // The count must be read before the strings because it decides how many readUTFN calls follow.
    int len = sock.readInt();
    String[] s = new String[len];
    for (int i=0; i<len; i++)
    {
      s[i] = sock.readUTFN();
    }
    return s;
   }

  /**
   * Looks the entry up in the shared pool; when none is found, a new ViewEntry is made, and it
   * goes into the pool only when putSys runs later.
   */
  ViewEntry getSys()
  {
    ve = (ViewEntry)sysPool.findLocation (addr, port);
    if (ve == null)
    {
      ve = new ViewEntry(addr, port);
    }
    return ve;
  }

  //returns the entry to the pool
  void putSys()
  {
    // After close or a failed connect ve is null, so nothing is added to the pool.
    if (ve != null)
    {
      sysPool.addEntry(ve);
    }
  }

  /**
   * Reuses ve when present, otherwise fetches one; if the entry turns out to be down, the address
   * is removed from the pool, ve is cleared and the method returns without an exception, leaving
   * sock as it was, so callers should test isUp afterwards.
   */
  public void connect() throws IOException
  {
    if (ve == null)
    {
      getSys();
    }

    ve.check();
    if (!ve.isUp())
    {
        sysPool.removeByAddr (addr, port);
        ve = null;
        return;
    }

    sock = ve.getSocket();
  }

  /**
   * Unlike close, the entry's connection is not disconnected here; it goes back to the pool for
   * the next user of the same addr and port, and this instance must connect again before sending
   * requests.
   */
  public void release()
  {
    putSys();
    ve = null;
    sock = null;
  }

  /**
   * Disconnects the entry and does not return it to the pool, so the next connect for this address
   * creates or finds another entry.
   */
  public void close()
  {
    if (ve != null)
    {
      ve.disconnect();
    }
    ve = null;
    sock = null;
  }

  /**
   * Works like connect, but an IOException from getSys or from the entry's socket calls is caught
   * and leaves ve and sock null instead of reaching the caller; an instance marked down is removed
   * from the pool without any network access.
   */
  public void check () throws IOException
  {
    if (bDown)
    {
        sysPool.removeByAddr (addr, port);
        ve = null;
        return;
    }
    try
    {
      if (ve == null)
      {
        getSys();
      }

      // The socket returned here is discarded; the call comes before isUp is tested, and the
      // socket kept afterwards comes from getSocketFast.
      ve.getSocket();
      if (!ve.isUp())
      {
          sysPool.removeByAddr (addr, port);
          ve = null;
          return;
      }
      sock = ve.getSocketFast();
    }
    catch (IOException ex)
    {
      ve = null;
      sock = null;
    }
  }

  public String getAddr ()
  {
    return addr;
  }

  public int getPort ()
  {
    return port;
  }
  /**
   * Setting true removes the address from the pool and drops ve but leaves sock assigned; isUp
   * still answers false because bDown is tested first. Setting false only clears the flag, and a
   * later connect or check fetches an entry again.
   */
  public void setDown (boolean bDown)
  {
    this.bDown = bDown;
    if (bDown)
    {
      sysPool.removeByAddr (addr, port);
      ve = null;
    }
  }

  /**
   * Ordered checks: the down flag, then a missing entry or socket, and only then the entry's own
   * state.
   */
  public boolean isUp()
  {
    if (bDown)
    {
      return false;
    }
    if (ve == null || sock == null)
    {
      return false;
    }
    return ve.isUp();
  }

  /**
   * Rows are name and int pairs, read as NameIntValue.
   */
  public Enumeration listConcepts() throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (21);
    sock.flush();
    return new NameIntValueEnumeration();
  }

  /**
   * The parameters hide the fields, so the address and port sent are the arguments, not this VM's;
   * true only when the reply int is 0.
   */
  public boolean remove(String addr, int port)
    throws IOException
  {
    sock.writeInt (81);
    sock.writeUTF (addr);
    sock.writeInt (port);
    sock.flush();
    return sock.readInt() == 0;
  }

  /**
   * Same layout and reply rule as remove, under a different command code.
   */
  public boolean retry(String addr, int port)
          throws IOException
  {
    sock.writeInt (80);
    sock.writeUTF (addr);
    sock.writeInt (port);
    sock.flush();
    return sock.readInt() == 0;
  }

  /**
   * Like the other single-value getters that follow, sends two ints and reads one reply;
   * getHeapSize and getStartTime read a long instead of an int, and the reply width must match or
   * later reads lose their alignment.
   */
  public int getThreadCount() throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (3);
    sock.flush();
    return sock.readInt();
  }

    public int getPid() throws IOException 
  {
    sock.writeInt (92);
    sock.writeInt(12);
    sock.flush();
    return sock.readInt();
  }
  
  public int getProcessCpuUsage() throws IOException 
  {
    sock.writeInt (92);
    sock.writeInt(11);
    sock.flush();
    return sock.readInt();
  }
  
  public int getMachineCpuUsage() throws IOException 
  {
    sock.writeInt (92);
    sock.writeInt(13);
    sock.flush();
    return sock.readInt();
  }
  
  public long getHeapSize() throws IOException 
  {
    sock.writeInt (92);
    sock.writeInt(14);
    sock.flush();
    return sock.readLong();
  }
  
   public long getStartTime() throws IOException 
  {
    sock.writeInt (92);
    sock.writeInt(6);
    sock.flush();
    return sock.readLong();
  }
   
   /**
    * One request whose reply CombinedInfo parses field by field in a fixed order.
    */
   public CombinedInfo getCombinedInfo() throws IOException 
  {
    sock.writeInt (92);
    sock.writeInt(15);
    sock.flush();
    return new CombinedInfo (sock);
  }
   
   /**
    * scmd is forwarded as a third int; the reply is parsed by SmartCacheInfo.
    */
   public SmartCacheInfo getSmartCacheInfo(int scmd) throws IOException 
  {
    sock.writeInt (92);
    sock.writeInt(19);
    sock.writeInt(scmd);
    sock.flush();
    return new SmartCacheInfo(sock);
  }
   
  /**
   * A single command int with no subcode, unlike the queries that start with 92.
   */
  public int getStatus() throws IOException
  {
    sock.writeInt (83);
    sock.flush();
    return sock.readInt();
  }

  //reload FAT
  public boolean reloadFAT() throws IOException
  {
    sock.writeInt (71);
    sock.flush();
    return sock.readInt() == 0;
  }

  /**
   * The status is sent as given, with no range check; true only on reply 0.
   */
  public boolean setStatus(int status) throws IOException
  {
    sock.writeInt (74);
    sock.writeInt (status);
    sock.flush();
    return sock.readInt() == 0;
  }

  /**
   * The two ints arrive as log then com, the same order setLogLevel writes them, so a value read
   * here can be sent back unchanged.
   */
  public LogLevel getLogLevel () throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (5);
    sock.flush();
    int log = sock.readInt();
    int com = sock.readInt();
    return new LogLevel (log, com);
  }

  /**
   * No reply is read, so the next command follows directly on the stream.
   */
  public void setLogLevel (LogLevel level) throws IOException
  {
    sock.writeInt (88);
    sock.writeInt (0);
    sock.writeInt (level.log);
    sock.writeInt (level.com);
    sock.flush();
  }

  /**
   * enable is sent as 1 or 0.
   */
  public void enableConcept (String concept, boolean enable) throws IOException
  {
    sock.writeInt (88);
    sock.writeInt (3);
    sock.writeUTF(concept);
    sock.writeInt(enable ? 1 : 0);
    sock.flush();
  }

  /**
   * Each row is a name and a long, read as Counter.
   */
  public Enumeration listCounters() throws IOException
  {
    sock.writeInt (96);
    sock.flush();
    return new CountersEnumeration ();
  }

  /**
   * The extra int 1 follows the command code; each row becomes an AJob.
   */
  public Enumeration listThreads() throws IOException
  {
    sock.writeInt (90);
    sock.writeInt (1);
    sock.flush();
    return new JobsEnumeration ();
  }

  /**
   * bForced goes out as 1 or 0 after tid and delay; no reply is read.
   */
  public void killThread(int tid, int delay, boolean bForced) throws IOException
  {
    sock.writeInt (89);
    sock.writeInt (tid);
    sock.writeInt(delay);
    sock.writeInt (bForced ? 1 : 0);
    sock.flush();
  }

  /**
   * No reply is read after the shutdown request is flushed.
   */
  public void shutdown(int delay) throws IOException
  {
    sock.writeInt (99);
    sock.writeInt (delay);
    sock.flush();
  }

  /**
   * suspend and resume both answer true only when the reply int is 0.
   */
  public boolean suspend() throws IOException
  {
    sock.writeInt (85);
    sock.flush();
    return sock.readInt() == 0;
  }

  public boolean resume() throws IOException
  {
    sock.writeInt (84);
    sock.flush();
    return sock.readInt() == 0;
  }

  public String getClassPath() throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (0);
    sock.flush();
    return sock.readUTF();
  }

  /**
   * listClassFiles, listClassModifications and listClassVersions all yield one string per row
   * through ClassXEnumeration.
   */
  public Enumeration listClassFiles (String name) throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (7);
    sock.writeUTF(name);
    sock.flush();
    return new ClassXEnumeration ();
  }
  public Enumeration listBEClasses (String name) throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (23);
    sock.writeUTF(name);
    sock.flush();
    return new StringEnumeration();
  }
  public Enumeration listSysConfs () throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (17);
    sock.flush();
    return new NameValueEnumeration ();
  }
  public Enumeration getConfigData (String name) throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (18);
    sock.writeUTF(name);
    sock.flush();
    return new StringEnumeration ();
  }
  public Enumeration listClassModifications (String name) throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (16);
    sock.writeUTF(name);
    sock.flush();
    return new ClassXEnumeration ();
  }
  public Enumeration listClassVersions (String name) throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (8);
    sock.writeUTF (name);
    sock.flush();
    return new ClassXEnumeration ();
  }

  public Enumeration listBacklog() throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (4);
    sock.flush();
    return new LogRowsEnumeration ();
  }

  /**
   * Length of the system log, useful for choosing the firstIndex and count passed to listSysLog.
   */
  public int getSysLogLength() throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (29);
    sock.flush();
    return sock.readInt();
  }

  /**
   * firstIndex and count are sent as given, with no check against getSysLogLength; each row
   * becomes a SysLogEntry.
   */
  public Enumeration listSysLog(int firstIndex, int count) throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (28);
    sock.writeInt(firstIndex);
    sock.writeInt(count);
    sock.flush();
    return new SysLogEnumeration ();
  }

  public Enumeration listPfgGroups() throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (30);
    sock.flush();
    return new PtfGroupEnumeration ();
  }

  public Enumeration listProducts() throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (32);
    sock.flush();
    return new ProductDescEnumeration ();
  }

  /**
   * listPtfsByGroup and listPtfsByProd share the Ptf row layout and differ only in subcode and
   * filter strings.
   */
  public Enumeration listPtfsByGroup (String group) throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (31);
    sock.writeUTF (group);
    sock.flush();
    return new PtfEnumeration ();
  }

  public Enumeration listPtfsByProd (String prod, String option) throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (33);
    sock.writeUTF (prod);
    sock.writeUTF (option);
    sock.flush();
    return new PtfEnumeration ();
  }

  /**
   * Fields start as empty strings, so an instance never holds null even before getPtfDetails fills
   * it.
   */
  public static class PtfDetails
  {
    public String id = "";
    public String status = "";
    public String date = "";
    public String product = "";
    public String feature = "";
    public String option = "";
    public String release = "";
    public String target = "";
    public String superseded = "";
    public String apars = "";
    public String dependents = "";
    public String prereqs = "";
    public String coreqs = "";

  };

  /**
   * Reads thirteen strings in the order the fields are declared; changing the order on either side
   * shifts every later field.
   */
  public PtfDetails getPtfDetails (String ptfId) throws IOException
  {
    sock.writeInt (92);
    sock.writeInt (34);
    sock.writeUTF (ptfId);
    sock.flush();
    PtfDetails p = new PtfDetails();
    p.id = sock.readUTF();
    p.status = sock.readUTF();
    p.date = sock.readUTF ();
    p.product = sock.readUTF();
    p.feature = sock.readUTF();
    p.option = sock.readUTF();
    p.release = sock.readUTF();
    p.target = sock.readUTF();
    p.superseded = sock.readUTF();
    p.apars = sock.readUTF();
    p.dependents = sock.readUTF();
    p.prereqs = sock.readUTF();
    p.coreqs = sock.readUTF();
    return p;
  }
  
  /**
   * listJVMInfo, listEnvVars, listMovexInfo and listTypedMovexInfo differ only in subcode and all
   * yield NameValue rows.
   */
  public Enumeration listJVMInfo() throws IOException
  {
    sock.writeInt (92);
    sock.writeInt(2);
    sock.flush();
    return new NameValueEnumeration ();
  }

  public Enumeration listEnvVars() throws IOException
  {
    sock.writeInt (92);
    sock.writeInt(20);
    sock.flush();
    return new NameValueEnumeration ();
  }

  public Enumeration listMovexInfo() throws IOException
  {
    sock.writeInt (92);
    sock.writeInt(9);
    sock.flush();
    return new NameValueEnumeration ();
  }

  public Enumeration listTypedMovexInfo() throws IOException
  {
    sock.writeInt (92);
    sock.writeInt(22);
    sock.flush();
    return new NameValueEnumeration ();
  }


  //////////////////////////////////////////////////////////
  // Inner classes
  //////////////////////////////////////////////////////////
  abstract class GenericEnumeration implements Enumeration
  {
    /**
     * Each call consumes one int from the stream: 1 means a row follows and any other value ends
     * the list. Calling it twice without nextElement in between reads part of the next row as a
     * marker, and an IOException ends the enumeration as false.
     */
    public boolean hasMoreElements ()
    {
      try
      {
        return sock.readInt() == 1;
      }
      catch (IOException ex)
      {
        return false;
      }
    }
    /**
     * Each subclass reads exactly one row's fields and returns null if an IOException occurs part
     * way through.
     */
    public abstract Object nextElement();
  }

  class JobsEnumeration extends GenericEnumeration
  {
    public Object nextElement ()
    {
      try
      {
        // Ten values are read in wire order; owner comes before type on the wire, while the AJob
        // constructor takes type before owner.
        String name = sock.readUTF();
        int id = sock.readInt();
        String owner = sock.readUTF();
        int type = sock.readInt();
        String status = sock.readUTF();
        int change = sock.readInt();
        int cpu = sock.readInt();
        long time = sock.readLong();
        // Both flags arrive as ints, with any nonzero value meaning true.
        boolean isProfiling = sock.readInt() != 0;
        boolean isTrcDebug = sock.readInt() != 0;
        AJob ajob = new AJob(addr, port, name, id, type, owner, status, change, time, isProfiling, isTrcDebug);
        // cpu is set after construction because the constructor call does not take it.
        ajob.cpu = cpu;
        return ajob;
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  public class Counter
  {
    public String name;
    public long value;
    Counter (String name, long value)
    {
      this.name = name;
      this.value = value;
    }
  }

  class CountersEnumeration extends GenericEnumeration
  {
    public Object nextElement ()
    {
      try
      {
        String name = sock.readUTF();
        long value = sock.readLong();
        return new Counter(name, value);
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  class ClassXEnumeration extends GenericEnumeration
  {
    public Object nextElement ()
    {
      try
      {
        return sock.readUTF();
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  /**
   * Reads one string per row, the same layout as ClassXEnumeration.
   */
  class ClassVersionsEnumeration extends GenericEnumeration
  {
    public Object nextElement ()
    {
      try
      {
        return sock.readUTF();
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  public class LogRow
  {
    public String time;
    public String tid;
    public String prefix;
    public String message;
    LogRow (String time, String tid, String prefix, String message)
    {
      this.time = time;
      this.tid = tid;
      this.prefix = prefix;
      this.message = message;
    }
  }

  class LogRowsEnumeration extends GenericEnumeration
  {
    public Object nextElement ()
    {
      try
      {
        // Java evaluates arguments left to right, so the four reads fill time, tid, prefix and
        // message in wire order.
        return new LogRow (sock.readUTF(), sock.readUTF(),
                           sock.readUTF(), sock.readUTF());
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  class StringEnumeration extends GenericEnumeration
  {
    public Object nextElement ()
    {
      try
      {
        String value = sock.readUTF();
        return value;
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  public class NameValue
  {
    public String name;
    public String value;
    NameValue (String name, String value)
    {
      this.name = name;
      this.value = value;
    }
  }

  class NameValueEnumeration extends GenericEnumeration
  {
    public Object nextElement ()
    {
      try
      {
        String name = sock.readUTF();
        String value = sock.readUTF();
        return new NameValue (name, value);
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  public class NameIntValue
  {
    public String name;
    public int value;
    NameIntValue (String name, int value)
    {
      this.name = name;
      this.value = value;
    }
  }

  class NameIntValueEnumeration extends GenericEnumeration
  {
    public Object nextElement ()
    {
      try
      {
        String name = sock.readUTF();
        int value = sock.readInt();
        return new NameIntValue (name, value);
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  public static class SysLogEntry
  {
    public String no;
    public String id;
    public String severity;
    public String type;
    public String date;
    public String text;
    public String help;
  };

  /**
   * Reads seven strings straight into the entry's fields in declaration order.
   */
  class SysLogEnumeration extends GenericEnumeration
  {
    public Object nextElement ()
    {
      try
      {
        SysLogEntry entry = new SysLogEntry();
        entry.no = sock.readUTF();
        entry.id = sock.readUTF();
        entry.severity = sock.readUTF();
        entry.type = sock.readUTF();
        entry.date = sock.readUTF();
        entry.text = sock.readUTF();
        entry.help = sock.readUTF();
        return entry;
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  public static class ProductDesc
  {
    public String id = "";
    public String desc = "";
    public String feature = "";
    public String option = "";
    public String level = "";
  }

  /**
   * Five strings per row, in field order.
   */
  class ProductDescEnumeration extends GenericEnumeration
  {
    public Object nextElement()
    {
      try
      {
        ProductDesc prod = new ProductDesc();
        prod.id = sock.readUTF();
        prod.desc = sock.readUTF();
        prod.feature = sock.readUTF();
        prod.option = sock.readUTF();
        prod.level = sock.readUTF();
        return prod;
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  public static class Ptf
  {
    public String id;
    public String status;
    public String date;
    public String product;
    public String feature;
    public String option;
    public String release;
    public String target;
  }

  class PtfEnumeration extends GenericEnumeration
  {
    public Object nextElement()
    {
      try
      {
        Ptf ptf = new Ptf();
        ptf.id = sock.readUTF();
        ptf.status = sock.readUTF();
        ptf.date = sock.readUTF();
        ptf.product = sock.readUTF();
        ptf.feature = sock.readUTF();
        ptf.option = sock.readUTF();
        ptf.release = sock.readUTF();
        ptf.target = sock.readUTF();
        return ptf;
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  public static class PtfGroup
  {
    public String name;
    public String desc;
    public String level;
    public String status;
  }

  /**
   * Four strings per row: name, desc, level, status.
   */
  class PtfGroupEnumeration extends GenericEnumeration
  {
    public Object nextElement()
    {
      try
      {
        PtfGroup group = new PtfGroup();
        group.name = sock.readUTF();
        group.desc = sock.readUTF();
        group.level = sock.readUTF();
        group.status = sock.readUTF();
        return group;
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  public static class LogLevel
  {
    /**
     * Bit flags that can be OR-ed into one int; for example F_ERR | F_WAR | F_INF is 0x4 + 0x8 +
     * 0x10 = 0x1C, which is 28.
     */
    public static final int F_DEB = 0x1;
    public static final int F_LOG = 0x2;
    public static final int F_ERR = 0x4;
    public static final int F_WAR = 0x8;
    public static final int F_INF = 0x10;

    public int log;
    public int com;

    public LogLevel (int log, int com)
    {
      this.log = log;
      this.com = com;
    }

  }

  /**
   * Unlike the enumerations, the reply is a count followed by that many filters, all read before
   * returning, so nothing is left on the stream.
   */
  public Vector getLogFilters () throws IOException
  {
    sock.writeInt (92);
    sock.writeInt(10);
    sock.flush();
    Vector v = new Vector();

    int count = sock.readInt();
    for (int i = 0; i < count; ++i)
    {
      int filterId = sock.readInt();
      // Any nonzero int means true.
      boolean useTid = sock.readInt()!=0 ? true : false;
      int tid = sock.readInt();
      String statusType = sock.readUTF();
      String statusOp = sock.readUTF();
      String user = sock.readUTF();
      v.addElement (new LogFilter (filterId, useTid, tid, statusType, statusOp, user));
    }
    return v;
  }

  /**
   * filterId is one read by getLogFilters; no reply is read.
   */
  public void removeLogFilter (int filterId) throws IOException
  {
    sock.writeInt (88);
    sock.writeInt (2);
    sock.writeInt (filterId);
    sock.flush();
  }

  /**
   * The filter's filterId is not sent, only its matching fields.
   */
  public void addLogFilter (LogFilter filter) throws IOException
  {
    addLogFilter (filter.useTid, filter.tid, filter.statusType, filter.statusOp, filter.user);
  }

  /**
   * Command 88 is also used by setLogLevel with subcode 0, removeLogFilter with 2 and
   * enableConcept with 3; here subcode 1 is followed by the fields in this order, and no reply is
   * read.
   */
  public void addLogFilter (boolean useTid, int tid, String statusType, String statusOp, String user) throws IOException
  {
    sock.writeInt (88); 
    sock.writeInt (1);
    sock.writeInt (useTid ? 1 : 0);
    sock.writeInt (tid);
    sock.writeUTF (statusType);
    sock.writeUTF (statusOp);
    sock.writeUTF (user);
    sock.flush();
  }

  /**
   * Each row is parsed by the Warning constructor straight from the socket.
   */
  public Enumeration listWarnings() throws IOException
  {
    sock.writeInt (75);
    sock.flush();
    return new WarningsEnumeration ();
  }

  /**
   * Uses writeString, as the DynaTrace commands do, and reads no reply.
   */
  public void addWarning(String warning) throws IOException
  {
    sock.writeInt (73);
    sock.writeString(warning);
    sock.flush();
  }

  /**
   * The wire order differs from the parameter order: postFlag goes before matchName and eqFlag
   * before matchValue; DynaTraceEnumeration reads in this same order, so both must change
   * together.
   */
  public void addDynaTrace(String jobName, String statusName, String matchName, boolean eqFlag, String matchValue, boolean postFlag, String varName)
          throws IOException
  {
    sock.writeInt (72);
    sock.writeInt (12); // add
    sock.writeString(jobName);
    sock.writeString(statusName);
    sock.writeBoolean(postFlag);
    sock.writeString(matchName);
    sock.writeBoolean(eqFlag);
    sock.writeString(matchValue);
    sock.writeString(varName);

    sock.flush();
  }

  /**
   * Each element is cast to String, so any other type throws ClassCastException after earlier
   * items were written but before the flush. Every item is sent as 1 plus the string, and 2 ends
   * the list, so an empty list sends only the end marker.
   */
  public void removeDynaTrace(ArrayList index) throws IOException
  {
    sock.writeInt (72);
    sock.writeInt (13); // remove
// write the job(s) command
    Iterator it = index.iterator();
    while (it.hasNext())
    {
      String s = (String) it.next();
      sock.writeInt (1); // job
      sock.writeString(s);
    }
    sock.writeInt (2); //end

    sock.flush();
  }

  /**
   * Returns the concrete type, unlike the other list methods, so callers get it without a cast.
   */
  public DynaTraceEnumeration listDynaTrace() throws IOException
  {
    sock.writeInt (72);
    sock.writeInt (14);  // list

    sock.flush();

    return new DynaTraceEnumeration ();
  }

  public class DynaTraceEnumeration extends GenericEnumeration
  {
    /**
     * Reads strings with readString to match the writeString calls in addDynaTrace.
     */
    public Object nextElement ()
    {
      try
      {
        DynaTrace dt = new DynaTrace();
        dt.jobName = sock.readString();
        dt.statusName = sock.readString();
        dt.postFlag = sock.readBoolean();
        dt.matchName = sock.readString();
        dt.eqFlag = sock.readBoolean();
        dt.matchValue = sock.readString();
        dt.varName = sock.readString();

        return dt;
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  public class DynaTrace
  {
    public String jobName;
    public String statusName;
    public boolean postFlag;  // pre = false, post = true
    public String matchName;
    public boolean eqFlag;    // equal = true
    public String matchValue;
    public String varName;
  }

  /**
   * Affects every instance because the pool is static; instances still holding a ViewEntry keep it
   * until they release or close it.
   */
  static public void clearPool()
  {
    sysPool.removeAll();
  }

  /**
   * Holds one filter as returned by getLogFilters or passed to addLogFilter.
   */
  static public class LogFilter
  {
    public LogFilter (int filterId, boolean useTid, int tid, String statusType, String statusOp, String user)
    {
      this.filterId = filterId;
      this.useTid = useTid;
      this.tid = tid;
      this.user = user;
      this.statusType = statusType;
      this.statusOp = statusOp;
    }
    public int filterId;
    public boolean useTid;
    public int tid;
    public String user;
    public String statusType;
    public String statusOp;
  }

  class WarningsEnumeration extends GenericEnumeration
  {
    public Object nextElement ()
    {
      try
      {
        return new Warning(sock);
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  /**
   * Filled from the reply to getSmartCacheInfo as a boolean, an int and two strings, in that
   * order.
   */
  public class SmartCacheInfo
  {
      public boolean isEnabled;
      public int maxSize;
      public String enabled;
      public String disabled;

      SmartCacheInfo (MvxSocket sock) throws IOException
      {
        isEnabled = sock.readBoolean();
        maxSize = sock.readInt();
        enabled = sock.readUTF();
        disabled = sock.readUTF();
      }
  }

  public static class Concept
  {
      public String name;
      public boolean enabled;
  }

  /**
   * Filled from one reply: pid, its string form, machine CPU, process CPU, thread count, then
   * start time and heap size as longs.
   */
  public class CombinedInfo
  {
      public int pid;
      public String pidString;
      public int machineCpuUsage;
      public int processCpuUsage;
      public int threadCount;
      public long startTime;
      public long heapSize;
          CombinedInfo (MvxSocket sock) throws IOException
          {
              pid= sock.readInt();
              pidString= sock.readUTF();
              machineCpuUsage= sock.readInt();
              processCpuUsage= sock.readInt();
              threadCount= sock.readInt();
              startTime= sock.readLong();
              heapSize= sock.readLong();
          }
  }


  /**
   * Gives addr and port joined by a colon, so addr "host" with port 1234 prints "host:1234".
   */
  public String toString()
  {
    return addr+":"+port;
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/FndV1Cleanup/2 $";
 }
