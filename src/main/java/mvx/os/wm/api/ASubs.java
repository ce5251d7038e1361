/*
 * Client for one remote subs process, reached through the socket inherited from AGenericVM. Each
 * request writes an integer command code and its arguments, flushes, and then reads the reply from
 * the same stream. Replies that hold many records come back as lazy enumerations, and their
 * nextElement reads the next record from that shared socket. Calls therefore have to run one at a
 * time, and an enumeration should be fully read before the next request is sent. The debug port
 * offset is read once from the directory when the class loads.
 */
package mvx.os.wm.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import mvx.db.common.RamDbTable;
import mvx.db.metadata.IndexView;
import mvx.db.metadata.TableView;
import mvx.os.MvxSocket;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.MvxUtil;

/**
 * This class provide all methods to communicate with a subs.
 */

public class ASubs extends AGenericVM {

  /**
   * Bit set made of the F_ constants below; the two shortest constructors leave it at 0, so no bit
   * is set.
   */
  int flags;
  /**
   * Stays empty unless the four-argument constructor supplies a value.
   */
  public String key="";
  /**
   * Single-bit masks meant to be ORed into flags and tested with AND, as getDebugPort does with
   * F_DEBUG.
   */
  public static final int F_INTER = 0x0001;
  public static final int F_BATCH = 0x0002;
  public static final int F_MIBATCH = 0x0004;
  public static final int F_AUTOBATCH = 0x0008;
  public static final int F_SQLDB = 0x0010;
  public static final int F_RLADB = 0x0020;
  public static final int F_DEBUG = 0x0040;
  public static final int F_X = 0x0080;
  public static final int F_Y = 0x0100;
  public static final int F_Z = 0x0200;
  public static final int F_TRACE = 0x0400;

  public ASubs (String addr, int port, int flags, String key)	{
    super (addr, port);
    this.flags = flags;
    this.key = key;
    return;
  }

  public ASubs (String addr, int port, int flags)	{
    super (addr, port);
    this.flags = flags;
    return;
  }

  public ASubs (String addr, int port)  {
    super (addr, port);
    return;
  }

  /**
   * Takes its connection state from an existing VM object; flags stays 0 and key stays empty.
   */
  public ASubs (AGenericVM aVM)  {
    super (aVM);
    return;
  }

  public int getFlags()   {
    return flags;
  }

  public String getSysKey() throws IOException    {
    sock.writeInt (22);
    sock.flush();
    return sock.readUTF();
  }

  public int getJobCount() throws IOException    {
    sock.writeInt (9);
    sock.flush();
    return sock.readInt();
  }

  /**
   * The zero written after command 90 is an argument the subs expects; the job records are read
   * from the socket only as the enumeration is walked.
   */
  public Enumeration listJobs() throws IOException    {
    sock.writeInt (90);
    sock.writeInt (0);
    sock.flush();
    return new AGenericVM.JobsEnumeration();
  }

  /**
   * Only when the F_DEBUG bit is set does this add the offset loaded at class init to the
   * connection port, so port 6000 with an offset of 10 gives 6010; without the bit the result is
   * 0.
   */
  public int getDebugPort() throws IOException    {
    if ((getFlags() & ASubs.F_DEBUG) != 0)   {
      return getPort() + p_debugPortOffset;
    }
    return 0;
  }

  public Enumeration getRamDbInfos() throws IOException {
    sock.writeInt (24);
    sock.flush();
    return new RamDbInfoEnumeration();
  }

  /**
   * A null LF is sent as an empty string, so the writer never receives null; each record is then
   * read back as a string array.
   */
  public Enumeration getRamDbRecords (int jobId, String table, String LF, int from, int to) throws IOException {
    sock.writeInt (25);
    sock.writeInt (jobId);
    sock.writeString (table);
    sock.writeString ( (LF != null) ? LF : "");
    sock.writeInt (from);
    sock.writeInt (to);
    sock.flush();
    return new RamDbRecsEnumeration();
  }

  /**
   * Shared worker for the public overloads. Empty strings are passed for the filters a caller does
   * not use, and type selects the kind of search, with 1 for the uuid lookup and 2 for the BJNO
   * overload.
   */
  private Enumeration findJobList (String owner, String jno, String name, int type, String BJNO, String uuid) throws IOException {
    sock.writeInt (82);
    sock.writeUTF (owner);
    sock.writeUTF (jno);
    sock.writeUTF (name);
    sock.writeInt (type);
    sock.writeUTF (BJNO);
    sock.writeUTF (uuid);
    sock.flush();
    return new FindJobsEnumeration();
  }

  public Enumeration findJobList (String owner, String jno, String name, String BJNO) throws IOException {
    return findJobList (owner, jno, name, 2, BJNO, "");
  }

  public Enumeration findJobList (String owner, String jno, String name, int type) throws IOException {
    return findJobList (owner, jno, name, type, "", "");
  }

  /**
   * Reads every record the uuid search returns and keeps the last one, so the result is null if
   * nothing matched.
   */
  public AJob findJob (String uuid) throws IOException {
    Enumeration jobs = findJobList ("", "", "", 1, "", uuid);

    AJob job=null;
    while (jobs.hasMoreElements ()) {
      job = (AJob) jobs.nextElement();
    }
    return job;
  }

  /**
   * A nonzero status means the job is not available and nothing more is read; on status 0 the job
   * reads its own details from the socket.
   */
  public AJob getJob (int id) throws IOException    {
    sock.writeInt (3);
    sock.writeInt (id);
    sock.flush();
    if (sock.readInt() != 0) {
      return null;
    }
    AJob job = new AJob (id);
    job.setInfo (sock);
    return job;
  }

  /**
   * Writes the flags as ints 1/0 except dump, which is sent as a boolean, and returns the subs'
   * text reply.
   */
  public String setProfiler (int tid, boolean bProfile, long bits, boolean dump) throws IOException {
    sock.writeInt (13);
    sock.writeInt (tid);
    sock.writeInt ( bProfile ? 1 : 0);
    sock.writeLong (bits);
    sock.writeBoolean (dump);
    sock.flush();
    return sock.readUTF();
  }

  /**
   * With no thread given, the query uses tid 0 with the recursive flag set, while the one-argument
   * form asks about a single thread only.
   */
  public boolean isProfiling() throws IOException {
    return isProfiling (0, true);
  }

  public boolean isProfiling (int tid) throws IOException {
    return isProfiling (tid, false);
  }

  /**
   * The subs answers 0 for profiling on; any other code is treated as off.
   */
  private boolean isProfiling (int tid, boolean recursive) throws IOException {
    int rc;
    sock.writeInt (21);
    sock.writeInt (tid);
    sock.writeInt (recursive ? 1 : 0);
    sock.flush();
    rc = sock.readInt();
    return rc == 0;
  }

  public boolean isTraceDebugging() throws IOException {
    int rc;
    sock.writeInt (23);
    sock.flush();
    rc = sock.readInt();
    return rc == 0;
  }

  public Enumeration listProfileData() throws IOException {
    return listProfileData (0);
  }

  /**
   * A nonzero status returns null instead of an enumeration, so callers must check for null before
   * iterating.
   */
  public Enumeration listProfileData (int tid) throws IOException {
    int rc;
    sock.writeInt (12);
    sock.writeInt (tid);
    sock.flush();
    rc = sock.readInt();
    if (rc != 0) {
      return null;
    }
    return new ProfileEnumeration();
  }

  /**
   * The trailing 1 is a fixed argument of command 5; as with listSubVariables, null means the subs
   * refused.
   */
  public Enumeration listVariables (int tid, int sid) throws IOException {
    int rc;
    sock.writeInt (5);
    sock.writeInt (tid);
    sock.writeInt (sid);
    sock.writeInt (1);
    sock.flush();
    rc = sock.readInt();
    if (rc == 0) {
      return new VariablesEnumeration();
    }
    return null;
  }

  public Enumeration listSubVariables (int tid, int sid, int vid) throws IOException {
    int rc;
    sock.writeInt (6);
    sock.writeInt (tid);
    sock.writeInt (sid);
    sock.writeInt (vid);
    sock.writeInt (1);
    sock.flush();
    rc = sock.readInt();
    if (rc == 0) {
      return new VariablesEnumeration();
    }
    return null;
  }

  /**
   * Command 19 is a metadata request whose second int picks the query: 1 DB table, 2 defined
   * table, 3 schemas, 4 defined indexes, 5 DB indexes; this one reads a count followed by that
   * many names.
   */
  public ArrayList getSchemasForTable (String table) throws IOException {
    sock.writeInt (19);
    sock.writeInt (3);
    sock.writeUTF (table);
    sock.flush();
    int count = sock.readInt();
    ArrayList al = new ArrayList();
    for (int i = 0; i < count; i++) {
      al.add (sock.readUTF());
    }
    return al;
  }

  /**
   * Each IndexView deserializes itself straight from the socket's input stream, so records must be
   * read in order and all count of them consumed.
   */
  public ArrayList getDefIndexesForSchemaTable (String schemaTable) throws IOException {
    sock.writeInt (19);
    sock.writeInt (4);
    sock.writeUTF (schemaTable);
    sock.flush();
    int count = sock.readInt();
    ArrayList al = new ArrayList();
    for (int i = 0; i < count; i++) {
      IndexView iv = new IndexView();
      iv.read (sock.getDataInputStream());
      al.add (iv);
    }
    return al;
  }

  public ArrayList getDBIndexesForSchemaTable (String schemaTable) throws IOException {
    sock.writeInt (19);
    sock.writeInt (5);
    sock.writeUTF (schemaTable);
    sock.flush();
    int count = sock.readInt();
    ArrayList al = new ArrayList();
    for (int i = 0; i < count; i++) {
      IndexView iv = new IndexView();
      iv.read (sock.getDataInputStream());
      al.add (iv);
    }
    return al;
  }

  public TableView getDefTable (String table) throws IOException {
    return getTable (table, 2);
  }

  public TableView getDBTable (String table) throws IOException {
    return getTable (table, 1);
  }

  /**
   * typeCmd is 1 for the DB view or 2 for the defined view; a nonzero status returns null and
   * reads nothing further.
   */
  private TableView getTable (String table, int typeCmd) throws IOException {
    sock.writeInt (19);
    sock.writeInt (typeCmd);
    sock.writeUTF (table);
    sock.flush();
    int rc = sock.readInt();
    if (rc == 0) {
      TableView tv = new TableView();
      tv.read (sock.getDataInputStream());
      return tv;
    }
    return null;
  }


  /**
   * Field reads must match the order in which the subs writes a profile record; an IOException
   * ends the record as null.
   */
  class ProfileEnumeration extends AGenericVM.GenericEnumeration {
    public Object nextElement () {
      try {
        ProfEntry pe = new ProfEntry();

        pe.type = sock.readUTF();
        pe.name = sock.readUTF();
        pe.count = sock.readLong();
        pe.timer = sock.readLong();
        pe.timerCumul = sock.readLong();
        pe.timerLast = sock.readLong();
        pe.cpuTime = sock.readLong();
        pe.cpuTimeCumul = sock.readLong();
        pe.cpuTimeLast = sock.readLong();
        pe.memUsed = sock.readLong();
        pe.refCount = sock.readLong();

        return pe;
      }
      catch (IOException ex) {
        return null;
      }
    }
  }

  /**
   * Built straight from the socket by the RamTableInfo constructor, which reads one table
   * description.
   */
  public static class RamDbInfo extends RamDbTable.RamTableInfo {
    RamDbInfo (MvxSocket sock) throws IOException{
      super(sock);
    }
  };

  class RamDbInfoEnumeration extends AGenericVM.GenericEnumeration {
    public Object nextElement () {
      try {
        return new RamDbInfo (sock);
      }
      catch (IOException ex) {
        return null;
      }
    }
  }

  class RamDbRecsEnumeration extends AGenericVM.GenericEnumeration {
    public Object nextElement () {
      try {
        return sock.readStringArray();
      }
      catch (IOException ex) {
        return null;
      }
    }
  }

  /**
   * Each record is name, id, owner, type, status and change, and the job is built with this
   * connection's address and port.
   */
  class FindJobsEnumeration extends AGenericVM.GenericEnumeration {
    public Object nextElement () {
      try {
        String name = sock.readUTF();
        int id = sock.readInt();
        String owner = sock.readUTF();
        int type = sock.readInt();
        String status = sock.readUTF();
        int change = sock.readInt();
        return new AJob (addr, port, name, id, type, owner, status, change);
      }
      catch (IOException ex) {
        return null;
      }
    }
  }

  /**
   * vid is the id to pass to listSubVariables to open this variable's children.
   */
  class VariablesEnumeration extends AGenericVM.GenericEnumeration {
    public Object nextElement () {
      try {
        String name = sock.readUTF();
        String value = sock.readUTF();
        int vid = sock.readInt ();
        return new Variable (name, value, vid);
      }
      catch (IOException ex) {
        return null;
      }
    }
  }

  /**
   * One profiling record per name. compare with one argument orders by timer alone, and the array
   * form sorts by a chosen list of columns.
   */
  public class ProfEntry implements MvxUtil.ICompare {
    public String type;   // type
    public String name;   // name
    public long count;      // Number of call
    public long timer;      // Time spent
    public long timerCumul;
    public long timerLast;
    public long cpuTime;
    public long cpuTimeCumul;
    public long cpuTimeLast;
    public long memUsed;
    public long refCount;

    public int compare (Object o)   {
      ProfEntry p = (ProfEntry) o;
      if (timer < p.timer)	 return -1;
      if (timer > p.timer)	 return 1;
      return 0;
    }

    /**
     * Maps a column number to a comparison: 0 type, 1 name, 2 count, then the time, per-call,
     * memory and reference columns; an unknown column gives 0.
     */
    int compCol (ProfEntry p, int col)	{
      switch (col)	{
        case 0: return MvxUtil.stringCompare (p.type, type);
        case 1: return MvxUtil.stringCompare (p.name, name);
        case 2: if (count < p.count) return -1;
          if (count > p.count) return 1;
          return 0;
        case 3: if (timer < p.timer) return -1;
          if (timer > p.timer) return 1;
          return 0;
        // Per-call average as a double; a count of 0 gives Infinity or NaN, and since NaN fails
        // both tests the result is then 0.
        case 4: if ( ( (double) timer / count) < ( (double) p.timer / p.count)) return -1;
          if ( ( (double) timer / count) > ( (double) p.timer / p.count)) return 1;
          return 0;
        case 5: if (timerLast < p.timerLast) return -1;
          if (timerLast > p.timerLast) return 1;
          return 0;
        case 6: if (cpuTime < p.cpuTime) return -1;
          if (cpuTime > p.cpuTime) return 1;
          return 0;
        case 7: if ( ( (double) cpuTime / count) < ( (double) p.cpuTime / p.count)) return -1;
          if ( ( (double) cpuTime / count) > ( (double) p.cpuTime / p.count)) return 1;
          return 0;
        case 8: if (cpuTimeLast < p.cpuTimeLast) return -1;
          if (cpuTimeLast > p.cpuTimeLast) return 1;
          return 0;
        case 9: if (timerCumul < p.timerCumul) return -1;
          if (timerCumul > p.timerCumul) return 1;
          return 0;
        case 10: if ( ( (double) timerCumul / count) < ( (double) p.timerCumul / p.count)) return -1;
          if ( ( (double) timerCumul / count) > ( (double) p.timerCumul / p.count)) return 1;
          return 0;
        case 11: if (cpuTimeCumul < p.cpuTimeCumul) return -1;
                 if (cpuTimeCumul > p.cpuTimeCumul) return 1;
                 return 0;
        case 12: if ( ( (double) cpuTimeCumul / count) < ( (double) p.cpuTimeCumul / p.count)) return -1;
                 if ( ( (double) cpuTimeCumul / count) > ( (double) p.cpuTimeCumul / p.count)) return 1;
                 return 0;
        case 13: if (memUsed < p.memUsed) return -1;
                 if (memUsed > p.memUsed) return 1;
                 return 0;
        case 14: if (refCount < p.refCount) return -1;
                 if (refCount > p.refCount) return 1;
                 return 0;
        // Orders by refCount times memUsed, so 3 refs of 100 (300) sorts after 2 refs of 120
        // (240).
        case 15: if (refCount * memUsed < p.refCount * p.memUsed) return -1;
                 if (refCount * memUsed > p.refCount * p.memUsed) return 1;
                 return 0;
      }

      return 0;
    }

    /**
     * Compares column by column in the given order and returns the first nonzero result; for {3,
     * 1}, timer decides and name only breaks ties, while an empty array gives 0.
     */
    public int compare (Object o, int[] comp)  {
      ProfEntry p = (ProfEntry) o;
      for (int k = 0; k < comp.length; k++)       {
        int i = compCol (p, comp[k]);
        if (i != 0) return i;
      }
      return 0;
    }
  };

  public class Variable {
    public String name;
    public String value;
    public int vid;
    Variable (String name, String value, int vid)	{
      this.name = name;
      this.value = value;
      this.vid = vid;
    }
  }

  static final String pn_debugPort[] = {"boot", "subs", "debugport"};
  static int p_debugPortOffset;

  /**
   * Runs once at class load, so the offset is fixed for the whole JVM and a later directory change
   * is not seen.
   */
  static
  {
    initParameters();
  }

  private static void initParameters ()    {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

    p_debugPortOffset = mdir.getSubsDebugPortOffset();
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/FndV1Cleanup/2 $";

}
