/*
 * Base for a VM thread that answers an administrative command protocol over MvxSocket. Each
 * SvcConnection thread reads integer command codes in a loop and dispatches them to handlers in
 * the outer VM: info queries, logging parameters, thread listing and killing, warnings and status
 * changes. Codes it does not know go to the subclass's doCommand. Most list replies write 1 before
 * each item and 2 as the terminator, so the client reads until it sees 2. Static state shared by
 * every VM is vmCount, dynaTracer, thread_counter and the PerfMon counters registered in the
 * static initializer. Each instance keeps its own status and warningsTable.
 */
package mvx.os.wm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import mvx.db.common.RLAAS400;
import mvx.db.common.Transactor;
import mvx.db.dal.DALProperties;
import mvx.db.metadata.ConfigData;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxLongHashtable;

public abstract class GenericVM extends MvxThread
{
	/**
	 * VM kind codes; a subclass returns one of these from getVMType, and it is sent unchanged for
	 * I_VMTYPE.
	 */
	public static final int VMTYPE_SUPERVISOR = 0;
	public static final int VMTYPE_SERVER = 1;
	public static final int VMTYPE_SUBSYSTEM = 2;
	public static final int VMTYPE_TRANSACTIONSERVER = 3;


	/**
	 * Sub-request codes that doGetInfo reads as the first int after command 92; each selects one
	 * case of its switch, and an unmatched value is only logged.
	 */
	public static final int	I_CLASSPATH		= 0;
	public static final int	I_CLASSFILE		= 1;
	public static final int	I_JVMINFO		= 2;
	public static final int	I_THREADCOUNT	= 3;
	public static final int	I_BACKLOG		= 4;
	public static final int	I_KQLOG			= 5;
	public static final int	I_STARTTIME		= 6;
	public static final int I_CLASSFILELIST	= 7;
	public static final int I_CLASSVERSIONLIST	= 8;
	public static final int I_MOVEXINFO		= 9;
	public static final int I_KQLOGFILTERS	= 10;
	public static final int I_PROCESSCPUUSAGE	= 11;
	public static final int I_PID			= 12;
	public static final int I_MACHINECPUUSAGE	= 13;
	public static final int I_HEAPSIZE		= 14;
	public static final int I_COMBINEDINFO	= 15;
	public static final int I_CLASSMODIFICATIONLIST	= 16;
	public static final int I_CONFIG_LIST   = 17;
	public static final int I_CONFIG_INFO   = 18;
	public static final int I_SMARTCACHEINFO   = 19;
	public static final int I_ENVVARS		= 20;
	public static final int I_CONCEPTS		= 21;
	public static final int	I_TYPEDMOVEXINFO = 22;
	public static final int	I_BECLASSFILELIST = 23;
	public static final int I_VMTYPE		= 24;
    public static final int I_VMNAME		= 25;
	public static final int I_PROPERTY		= 26;
	public static final int I_SYSLOG          = 28;
	public static final int I_SYSLOG_LENGTH   = 29;	
	public static final int I_PTF_GROUPS      = 30;
	public static final int I_PTF_BYGROUP     = 31;
	public static final int I_PRODUCTS        = 32;
	public static final int I_PTF_BYPROD      = 33;
	public static final int I_PTF_DETAILS     = 34;
    public static final int I_RECORDLOCKS     = 35;

	/**
	 * Parameter codes that doSetParam reads after command 88.
	 */
	public static final int P_KQLOG = 0x00000000;
	public static final int P_KQLOGADDFILTER = 0x00000001;	/* Add filter */
	public static final int P_KQLOGREMOVEFILTER = 0x00000002;	/* Remove filter */
	public static final int P_CONCEPT = 0x00000003;	/* Enable concept */

	/**
	 * Status values held in status; S_OK and S_NORMAL share the value 0, so a switch can list only
	 * one of them.
	 */
	public static final int S_OK = 0x00000000;					/* Command completed normally */
	public static final int S_NORMAL = 0x00000000;			/* Normal mode */
	public static final int S_SUSPENDED = 0x00000001;			/* Suspended */
	public static final int S_SHUTDOWN = 0x00000002;			/* Shutdown */
	public static final int S_CONDEMNED = 0x00000003;			/* Condemned */
	public static final int S_IDLE = 0x00000004;				/* Idle */
	public static final int S_LOST = 0x00000005;				/* Lost */
	public static final int S_CRITICAL = 0x00000006;			/* Critical */
	public static final int S_LOCKED = 0x00000007;			/* Locked */
	public static final int S_OVERRIDE = 0x00000008;			/* Override */
	public static final int S_STALE = 0x00000009;		    	/* Stale */
	public static final int S_TYPELOCK = 0x0000000A;		    /* Typelock */
	/**
	 * Maps a status code to display text; any value outside the listed constants, such as 11 or
	 * -1, falls out of the switch and gives "Unknown".
	 */
	public static final String status2String(int status)
	{
	  switch(status)
	  {
		  case S_OK:return "Up";
		  case S_SUSPENDED:return "Suspended";
		  case S_SHUTDOWN:return "Shutdown";
		  case S_CONDEMNED:return "Condemned";
		  case S_IDLE:return "Idle";
		  case S_LOST:return "Lost";
		  case S_CRITICAL:return "Critical";
		  case S_LOCKED:return "Locked";
		  case S_OVERRIDE:return "Override";
		  case S_STALE:return "State";
		  case S_TYPELOCK:return "Typelock";
	  }
	  return "Unknown";
	}


	protected static  HashMap certs = new HashMap();

	/**
	 * Wall-clock milliseconds set by both constructors; sent for I_STARTTIME and inside
	 * I_COMBINEDINFO.
	 */
	protected long startTime;
	/**
	 * Holds one of the S_ constants; written by setShutdown, setStatus, setVMStatus and
	 * doSetStatus, and read by getShutdown and getVMStatus.
	 */
	int status;
	/**
	 * A one-element array rather than a plain int, so the same object serves both as the counter
	 * and as the lock that addVM synchronizes on, which a primitive field cannot do.
	 */
	static int[] vmCount;
	/**
	 * Keyed by the full message text, so adding the same text twice updates one Warning instead of
	 * creating a second entry.
	 */
	protected TreeMap warningsTable = new TreeMap();
	static DynaTracer dynaTracer;

	static {
		initPerformanceCounters();
		vmCount = new int[] {0};
		dynaTracer = new DynaTracer();
		thread_counter = 0;
		PerfMon.registerCounter("thread.comm.internal.count"
			,new PerfMon.ICounter()
			{
				// Reads the live number of SvcConnection loops; the value can change between reads
				// because each connection raises and lowers it.
				public long getValue(){return thread_counter;}
			});
	}

	/**
	 * Each counter computes its value when it is read, not when it is registered; heap figures are
	 * in KB through integer division, so 8388608 bytes reads as 8192.
	 */
	private static void initPerformanceCounters() 	{
		PerfMon.registerCounter("Threads count"
			,new PerfMon.ICounter()
			{
				public long getValue(){return Thread.activeCount();}
			});
		PerfMon.registerCounter("Heap total"
			,new PerfMon.ICounter()
			{
				public long getValue(){return Runtime.getRuntime().totalMemory()/1024;}
			});
		PerfMon.registerCounter("Heap free"
			,new PerfMon.ICounter()
			{
				public long getValue(){return Runtime.getRuntime().freeMemory()/1024;}
			});
		PerfMon.registerCounter("Heap used"
			,new PerfMon.ICounter()
			{
				// Runtime.getRuntime always returns the single runtime object, so keeping it in a
				// field gives the same values as fetching it on each read.
				Runtime rt = Runtime.getRuntime();
				public long getValue(){return (rt.totalMemory() - rt.freeMemory())/1024;}
			});
	}

	/**
	 * Subclass hooks: getAddr and getPort only appear in the status log lines of doSetStatus here.
	 */
	public abstract void createMux();
	public abstract String getAddr();
	public abstract int getPort();

	/**
	 * Every construction counts toward getVMCount; nothing in this class lowers the count.
	 */
	public GenericVM()
	{
		startTime = System.currentTimeMillis();
		addVM();
	}

	public DynaTracer getDynaTracer()
	{
		return dynaTracer;
	}

	/**
	 * Same bookkeeping as the no-argument constructor, but the thread joins the given group under
	 * the given name.
	 */
	public GenericVM(ThreadGroup tg, String name)
	{
		super(tg, name);
		startTime = System.currentTimeMillis();
		addVM();
	}

	/**
	 * Increments under the vmCount lock so VMs built on different threads do not lose an
	 * increment; getVMCount reads without that lock.
	 */
	void addVM()
	{
		synchronized(vmCount) {vmCount[0]++;}
	}

	public static int getVMCount()
	{
		return vmCount[0];
	}

	/**
	 * Passing false sets S_OK, which also clears any other status such as S_LOCKED or S_CRITICAL,
	 * not only S_SHUTDOWN.
	 */
	void setShutdown(boolean b)
	{
		if (b)
			status = S_SHUTDOWN;
		else
			status = S_OK;
	}

	/**
	 * True only for exactly S_SHUTDOWN; every other status, including S_CONDEMNED, reads as false.
	 */
	public boolean getShutdown()
	{
		return status == S_SHUTDOWN;
	}

	protected abstract int getVMType();

	protected abstract String getVMName();

	/**
	 * Turns a flag mask into a short label. Exactly 0xFF gives ":All" and 0 gives an empty string.
	 * Any other value gives a colon followed by one letter per set bit, always in the fixed order
	 * T D B I M A S R X Y Z whatever the bit values. For example 0x41 gives ":DI", and 0x1FF is
	 * not 0xFF so it gives ":DBIMASRXY". Bits above 0x400 add nothing.
	 */
	public static String getFlagsBuf(int subsFlags)
	{
		StringBuffer flagsBuf = new StringBuffer(10);
		if(subsFlags == 0xFF)
			return ":All";

		if(subsFlags != 0)
		{
			// one letter per set flag
			flagsBuf.append(':');
			if((subsFlags & 0x400) != 0)
				flagsBuf.append('T');
			if((subsFlags & 0x40)  != 0)
				flagsBuf.append('D');
			if((subsFlags & 0x02)  != 0)
				flagsBuf.append('B');
			if((subsFlags & 0x01)  != 0)
				flagsBuf.append('I');
			if((subsFlags & 0x04)  != 0)
				flagsBuf.append('M');
			if((subsFlags & 0x08)  != 0)
				flagsBuf.append('A');
			if((subsFlags & 0x10)  != 0)
				flagsBuf.append('S');
			if((subsFlags & 0x20)  != 0)
				flagsBuf.append('R');
			if((subsFlags & 0x80)  != 0)
				flagsBuf.append('X');
			if((subsFlags & 0x100)  != 0)
				flagsBuf.append('Y');
			if((subsFlags & 0x200)  != 0)
				flagsBuf.append('Z');
		}

		return flagsBuf.toString();
	}

	/**
	 * Called by the connection loop for command 99; the loop goes back to reading commands
	 * afterwards unless the thread has been condemned.
	 */
	protected abstract void doShutdown(MvxSocket sock);

	/**
	 * Reads one sub-request code and writes the matching reply on the same socket. An IOException
	 * is logged and swallowed, so the connection loop carries on with its next command.
	 */
	void doGetInfo(MvxSocket sockClient)
	{
		try {
			String name;
			String file;
			String[] files;
			String versions[];
			ThreadGroup tg;
			KQLOG.KQFilter f;
			Vector v;
			int count;

			int cmd = sockClient.readInt();
			switch(cmd) {
				case I_CLASSPATH:
					sockClient.writeUTF(System.getProperty("java.class.path"));
					sockClient.flush();
					break;
				case I_CLASSFILE:
					name = sockClient.readUTF();
					// The literal text "null" is sent when no class file is found, so the client
					// always receives a string.
					file = SysInfo.findClassFile(name);
					if (file == null)
						file = "null";
					sockClient.writeUTF(file);
					sockClient.flush();
					break;
				case I_JVMINFO:
					doGetJvmInfo(sockClient);
					break;
				case I_THREADCOUNT:
					tg = Thread.currentThread().getThreadGroup();
					sockClient.writeInt(tg.activeCount());
					sockClient.flush();
					break;
				case I_BACKLOG:
					doGetBackLog(sockClient);
					break;
				case I_KQLOG:
					sockClient.writeInt(KQLOG.getLogLevel());
					sockClient.writeInt(KQLOG.getComLevel());
					sockClient.flush();
					break;
				case I_STARTTIME:
					sockClient.writeLong(startTime);
					sockClient.flush();
					break;
				case I_CLASSFILELIST:
					name = sockClient.readUTF();
					files = SysInfo.findClassFileList(name);
					if (files != null)	{
						// Each found file is preceded by 1, and the final 2 marks the end; a null
						// result therefore sends only the 2.
						for (int i = 0; i < files.length; i++ ) {
							sockClient.writeInt(1);
							sockClient.writeUTF(files[i]);
						}
					}
					sockClient.writeInt(2);
					sockClient.flush();
					break;
				case I_CLASSVERSIONLIST:
					name = sockClient.readUTF();
					versions = SysInfo.getClassVersions(name);
					if (versions != null)	{
						for (int i = 0; i < versions.length; i++ ) {
							sockClient.writeInt(1);
							sockClient.writeUTF(versions[i]);
						}
					}
					sockClient.writeInt(2);
					sockClient.flush();
					break;
				case I_MOVEXINFO:
					doGetMovexInfo(sockClient,false);
					break;
				case I_KQLOGFILTERS:
					v = KQLOG.getFilters();
					// Unlike most lists this one is count-prefixed: the number of filters comes
					// first, then six fields per filter, with null strings sent as "".
					count = v == null?0:v.size();
					sockClient.writeInt(count);
					for (int i=0;i<count;i++) {
						f = (KQLOG.KQFilter)v.elementAt(i);
						sockClient.writeInt(f.filterId);
						sockClient.writeInt(f.tidActive ? 1:0);
						sockClient.writeInt(f.tid);
						sockClient.writeUTF(f.statusType == null?"":f.statusType);
						sockClient.writeUTF(f.statusOp == null?"":f.statusOp);
						sockClient.writeUTF(f.user == null?"":f.user);
					}
					sockClient.flush();
					break;

				case I_PROCESSCPUUSAGE:
					int cpuUsage = 0;
					// Without the native systools library the reply is 0; with it, the native
					// figure is divided by 10 with truncation, so 457 becomes 45.
					if (com.lawson.m3.systools.SysInfo.isLibraryLoaded())
					{
						cpuUsage = (int)(com.lawson.m3.systools.SysInfo.getProcessPercentUsedCPU(com.lawson.m3.systools.SysInfo.getCurrentProcessId()) / 10);
					}
					sockClient.writeInt(cpuUsage);
					sockClient.flush();
					break;
				case I_PID:
					int pid = 0;
					if (com.lawson.m3.systools.SysInfo.isLibraryLoaded())
					{
						pid = (int)com.lawson.m3.systools.SysInfo.getCurrentProcessId();
					}
					sockClient.writeInt(pid);
					sockClient.flush();
					break;
				case I_MACHINECPUUSAGE:
					cpuUsage = 0;
					if (com.lawson.m3.systools.SysInfo.isLibraryLoaded())
					{
						cpuUsage = (int)(com.lawson.m3.systools.SysInfo.getTotalPercentUsedCPU() / 10);
					}
					sockClient.writeInt(cpuUsage);
					sockClient.flush();
					break;
				case I_HEAPSIZE:
					// Total heap in KB, converted to int before being written as a long.
					sockClient.writeLong((int)(Runtime.getRuntime().totalMemory() / 1024));
					sockClient.flush();
					break;
				// Reply order is fixed and the client must read it the same way: pid, pid text,
				// machine CPU, process CPU, thread count, start time, heap KB. Every field is
				// written even when the native library is missing, using 0 or "".
				case I_COMBINEDINFO:
					{
					pid = 0;
					if (com.lawson.m3.systools.SysInfo.isLibraryLoaded())
					{
						pid = (int)com.lawson.m3.systools.SysInfo.getCurrentProcessId();
					}
					sockClient.writeInt(pid);
					String pidString = "";
					if (com.lawson.m3.systools.SysInfo.isLibraryLoaded())
					{
						pid = (int)com.lawson.m3.systools.SysInfo.getCurrentProcessId();
						pidString = com.lawson.m3.systools.SysInfo.getProcessIdString(pid);
						if (pidString == null)
						{
							pidString = "";
						}
					}
					sockClient.writeUTF(pidString);
					cpuUsage = 0;
					if (com.lawson.m3.systools.SysInfo.isLibraryLoaded())
					{
						cpuUsage = (int)(com.lawson.m3.systools.SysInfo.getTotalPercentUsedCPU() / 10);
					}
					sockClient.writeInt(cpuUsage);
					// When the library is missing, cpuUsage still holds the 0 assigned before the
					// machine figure, so the process figure is also 0.
					if (com.lawson.m3.systools.SysInfo.isLibraryLoaded())
					{
						cpuUsage = (int)(com.lawson.m3.systools.SysInfo.getProcessPercentUsedCPU(com.lawson.m3.systools.SysInfo.getCurrentProcessId()) / 10);
					}
					sockClient.writeInt(cpuUsage);
					tg = Thread.currentThread().getThreadGroup();
					sockClient.writeInt(tg.activeCount());
					sockClient.writeLong(startTime);
					sockClient.writeLong((int)(Runtime.getRuntime().totalMemory() / 1024));

					sockClient.flush();
					break;
					}
				case I_CLASSMODIFICATIONLIST:
					name = sockClient.readUTF();
					String[] modifications = SysInfo.getClassModifications(name);
					if (modifications != null) {
						for (int i=0; i<modifications.length;i++) {
							sockClient.writeInt(1);
							sockClient.writeUTF(modifications[i]);
						}
					}
					sockClient.writeInt(2);
					sockClient.flush();
					break;
				// Sends the configuration list with the fixed "MVX" default entry placed before
				// the first entry that compares greater than or equal to "MVX". An entry equal to
				// "MVX" is replaced by the default entry instead of being sent twice. The loop
				// runs one step past the end while the default is unsent; at that step scd is null
				// and comp is 0. For example ["ABC","XYZ"] sends ABC, then MVX, then XYZ, and an
				// empty list sends only MVX.
				case I_CONFIG_LIST:
					{
						String std = "MVX";
     					ArrayList sysConfs = MvxUserConfig.listSysConfs();
						boolean stdSent = false;
						for (int i=0; (i< sysConfs.size()) || (!stdSent);i++) {
							ConfigData.SysConfData scd =
								(i < sysConfs.size())?
									((ConfigData.SysConfData)sysConfs.get(i)) : null;
							int comp = (scd == null)?0:scd.sysConf.compareTo(std);

							if (comp >= 0 && !stdSent)
							{
								sockClient.writeInt(1);
								sockClient.writeUTF(std);
								sockClient.writeUTF("Default Configuration");
								stdSent = true;
							}

							if (comp != 0)
							{
								sockClient.writeInt(1);
								sockClient.writeUTF(scd.sysConf);
								sockClient.writeUTF(scd.description);
							}
						}
						sockClient.writeInt(2);
						sockClient.flush();
					}
					break;

				case I_CONFIG_INFO:
					name = sockClient.readUTF();
					// Stops at the first null element, so entries after a null slot are not sent.
					String[] configs = MvxServer.getSubsData(name, 0, null);
					if (configs != null) {
						for (int i=0;i<configs.length && configs[i] != null;i++) {
							sockClient.writeInt(1);
							sockClient.writeUTF(configs[i]);
						}
					}
					sockClient.writeInt(2);
					sockClient.flush();
					break;

				case I_SMARTCACHEINFO:
					// -1 resets, 1 enables and 2 disables the smart cache; any other value, such
					// as 0, changes nothing and only queries.
					int scmd = sockClient.readInt();
		        	switch(scmd)
			        {
				        case -1:
					        Transactor.resetSmartCache();
					        break;
				        case 1:
					        Transactor.enableSmartCache();
					        break;
				        case 2:
					        Transactor.disableSmartCache();
					        break;
			        }
			        // The four state fields are written for every sub-code, so the reply layout
			        // never depends on the request.
			        sockClient.writeBoolean(Transactor.isSmartCacheEnabled());
			        sockClient.writeInt(Transactor.getSmartCacheMaxSize());
			        sockClient.writeUTF(Transactor.getSmartCacheSetting(true));
			        sockClient.writeUTF(Transactor.getSmartCacheSetting(false));
			        sockClient.flush();
			        break;
				case I_ENVVARS:
					doGetEnvVars(sockClient);
					break;
				case I_CONCEPTS:
					doGetConcepts(sockClient);
					break;
				case I_TYPEDMOVEXINFO:
					doGetMovexInfo(sockClient,true);
					break;
				case I_BECLASSFILELIST:
					{
						// Searches for the named class in the load-order packages, then in the
						// fixed base packages, sending each package-qualified name that
						// Class.forName can load. A hit in a load-order package other than the
						// last moves the index so the search continues with the first base
						// package. For example, with load order [a,b,c] pgmOffset is 2, and a hit
						// in a sets i to 2; the loop's i++ then reaches index 3, the first base
						// package, so b and c are skipped.
						String bename = sockClient.readUTF();

						// Load order packages first,
						// then all the standard search packages
						String[] loadOrder = SysInfo.getLoadOrder();

						// With no configured load order, "mvx.app.pgm" stands as the only
						// load-order package, which keeps pgmOffset at 0.
						if (loadOrder == null || loadOrder.length == 0)
							loadOrder = new String[] {"mvx.app.pgm"};

						int pgmOffset = loadOrder.length -1; //Last loadorder package offset

						String[] basePackages = new String[]
										{
												"mvx.app.util"
												,"mvx.app.plist"
												,"mvx.db.dta"
												,"mvx.db.def"
												,"mvx.dsp.obj"
												,"mvx.out.obj"
										};

						String[] searchPackages = new String[loadOrder.length + basePackages.length];

						System.arraycopy(loadOrder, 0, searchPackages, 0, loadOrder.length);
						System.arraycopy(basePackages, 0, searchPackages, loadOrder.length, basePackages.length);

						for (int i=0;i < searchPackages.length;i++) {
							String pkgbename = searchPackages[i] + "." + bename;
							try
							{
								// Class.forName also initializes the class when it is found, so a
								// successful probe runs its static initializers.
								Class.forName(pkgbename);
								sockClient.writeInt(1);
								sockClient.writeUTF(pkgbename);
								if (i < pgmOffset) //Found in the load order: skip the rest of
									i = pgmOffset; // the load order packages
							}
							catch(ClassNotFoundException cnf){}
						}
						sockClient.writeInt(2);
						sockClient.flush();
					}
					break;

				case I_VMTYPE:
					sockClient.writeInt(getVMType());
					sockClient.flush();
					break;

				case I_VMNAME:
                    sockClient.writeUTF(getVMName());
					sockClient.flush();
					break;

				case I_PROPERTY:
					getProperty(sockClient);
					break;

				case I_SYSLOG:
				{
					doGetSysLog(sockClient);
					break;
				}
				
				case I_SYSLOG_LENGTH:
				{
					doGetSysLogLength(sockClient);
					break;
				}
												
				case I_PTF_GROUPS:
				{
					doListPtfGroups(sockClient);
					break;
				}
				
				case I_PTF_BYGROUP:
				{
					doListPtfsByGroup(sockClient);
					break;
				}
				
				case I_PTF_BYPROD:
				{
					doListPtfsByProd(sockClient);
					break;
				}
				
				case I_PRODUCTS:
				{
					doListProducts(sockClient);
					break;
				}
				
				case I_PTF_DETAILS:
				{
					doGetPtfDetails(sockClient);
					break;
				}
				
                case I_RECORDLOCKS:
                {
                    // Reads the host name first, then returns the record-lock text for it as one
                    // string.
                    String host = sockClient.readUTF();
                    sockClient.writeUTF(RLAAS400.getRecordLocks(host));
                    sockClient.flush();
                    break;     
                }
                 
				default:
					// No reply is written for an unknown code, so the client gets nothing to read
					// for this request.
					KQLOG.E("GenericVM.doGetInfo: unknown request: " + cmd);
					break;
			}
		}
		catch(java.io.IOException ex)
		{
			KQLOG.WX(ex);
		}
	}


    //Get PTF Details
    void doGetPtfDetails(MvxSocket sockClient)
    throws java.io.IOException
	{
		// The PTF id is read before the platform check so the request is consumed either way. Off
		// OS/400 the socket is closed instead of sending a reply.
		String ptfId  = sockClient.readUTF();
		String os = System.getProperty("os.name");
		if (!os.equals("OS/400"))
		{
			sockClient.close();
			return;
		} 
				
		PtfList list = new PtfList();
		PtfList.PtfDetails p = list.getPtfDetails(ptfId);
			
        // Thirteen strings in fixed order, ending with superseded, apars, dependents, prereqs and
        // coreqs.
        sockClient.writeUTF(p.id);
		sockClient.writeUTF(p.status);
		sockClient.writeUTF(p.date); 
		sockClient.writeUTF(p.product); 
		sockClient.writeUTF(p.feature); 
		sockClient.writeUTF(p.option); 
		sockClient.writeUTF(p.release);
		sockClient.writeUTF(p.target); 
		
		sockClient.writeUTF(p.superseded); 
		sockClient.writeUTF(p.apars); 
		sockClient.writeUTF(p.dependents); 
		
		sockClient.writeUTF(p.prereqs); 
		sockClient.writeUTF(p.coreqs);   
		
		sockClient.flush();
		return;
	}

	//Get Ptf Groups
	void doListPtfGroups(MvxSocket sockClient)
	throws java.io.IOException
	{
		// Off OS/400 only the terminator 2 is sent, which the client reads as an empty list.
		String os = System.getProperty("os.name");
		if (!os.equals("OS/400"))
		{
						sockClient.writeInt(2);
						sockClient.flush();
						return;
		} 
				
		PtfList list = new PtfList();
		PtfList.PtfGroup[] pga = list.listPtfGroups();
						
		for(int i=0; i<pga.length; i++)
		{			
			sockClient.writeInt(1);
					
			sockClient.writeUTF(pga[i].name);
			sockClient.writeUTF(pga[i].desc);
			sockClient.writeUTF(pga[i].level);
			sockClient.writeUTF(pga[i].status); 
		}		
		
		sockClient.writeInt(2);
		sockClient.flush();
	}
	
	//List Products
	void doListProducts(MvxSocket sockClient)
	throws java.io.IOException
	{
		String os = System.getProperty("os.name");
		if (!os.equals("OS/400"))
		{
						sockClient.writeInt(2);
						sockClient.flush();
						return;
		} 
				
		PtfList list = new PtfList();
		PtfList.ProductDesc[] pda = list.listProducts();
						
		for(int i=0; i<pda.length; i++)
		{						
							sockClient.writeInt(1);
							sockClient.writeUTF(pda[i].id);
							sockClient.writeUTF(pda[i].desc);
							sockClient.writeUTF(pda[i].feature);
							sockClient.writeUTF(pda[i].option);
							sockClient.writeUTF(pda[i].level);
		}		
		
		sockClient.writeInt(2);
		sockClient.flush();
	}
	
	//List PTFS by Group
	void doListPtfsByGroup(MvxSocket sockClient)
	throws java.io.IOException
	{
		// The group name is read before the platform check; left unread, it would be taken as the
		// next command code.
		String groupName  = sockClient.readUTF();
		
        String os = System.getProperty("os.name");
        if (!os.equals("OS/400"))
        {
        				sockClient.writeInt(2);
        				sockClient.flush();
        				return;
        }
        		
		PtfList list = new PtfList();
		PtfList.Ptf[] pa = list.listPtfsByGroup(groupName);
		// A null result is answered as an empty list rather than an error.
		if(pa == null)
		{
			sockClient.writeInt(2);
			sockClient.flush();
			return;
		}
						
		for(int i=0; i<pa.length; i++)
		{			
			sockClient.writeInt(1);
					
			sockClient.writeUTF(pa[i].id);
			sockClient.writeUTF(pa[i].status);
			sockClient.writeUTF(pa[i].date); 
			sockClient.writeUTF(pa[i].product); 
			sockClient.writeUTF(pa[i].feature); 
			sockClient.writeUTF(pa[i].option); 
			sockClient.writeUTF(pa[i].release);
			sockClient.writeUTF(pa[i].target); 
		}		
		
		sockClient.writeInt(2);
		sockClient.flush();
	}
	
	//List PTFS by Product
	void doListPtfsByProd(MvxSocket sockClient)
	throws java.io.IOException
	{
		// Both arguments are read before the platform check so the stream stays aligned for the
		// next command.
		String prod = sockClient.readUTF();
		String option = sockClient.readUTF();
		
		String os = System.getProperty("os.name");
		if (!os.equals("OS/400"))
		{
						sockClient.writeInt(2);
						sockClient.flush();
						return;
		}
				
		PtfList list = new PtfList();
		PtfList.Ptf[] pa = list.listPtfsByProd(prod,option);
		if(pa == null)
		{
			sockClient.writeInt(2);
			sockClient.flush();
			return;
		}
						
		for(int i=0; i<pa.length; i++)
		{			
			sockClient.writeInt(1);
					
			sockClient.writeUTF(pa[i].id);
			sockClient.writeUTF(pa[i].status);
			sockClient.writeUTF(pa[i].date); 
			sockClient.writeUTF(pa[i].product); 
			sockClient.writeUTF(pa[i].feature); 
			sockClient.writeUTF(pa[i].option); 
			sockClient.writeUTF(pa[i].release);
			sockClient.writeUTF(pa[i].target); 
		}		
		
		sockClient.writeInt(2);
		sockClient.flush();
	}
	
	/**
	 * Reads a parameter type and name and replies with a count followed by that many strings. A
	 * parameter list gives its length plus one, with an empty string first; for example, three
	 * values send 4, "", then the three. A single string value sends 1 and the value, and no value
	 * sends 0 with nothing after it.
	 */
	void getProperty(MvxSocket sockClient) throws IOException
	{
		String type = sockClient.readUTF();
		String name = sockClient.readUTF();

		MvxDirectoryShim mdir = (MvxDirectoryShim)MvxDirectoryProvider.getDirectory(0);

		String[] s = mdir.getParameterListSilent(type, name, null);
		if (s != null)
		{
        	sockClient.writeInt(s.length + 1);
			sockClient.writeUTFN("");
			for (int i =0; i< s.length; i++)
            	sockClient.writeUTFN(s[i]);
        	sockClient.flush();
			return;
		}

		String ss = mdir.getParameterString(type, name, null);
		if (ss != null)
		{
			sockClient.writeInt(1);
   			sockClient.writeUTFN(ss);
        	sockClient.flush();
			return;
		}


		sockClient.writeInt(0);
        sockClient.flush();
	}

    void doGetSysLog(MvxSocket sockClient) throws IOException
	{
		// Index and count are read before the platform check so an unanswered request still leaves
		// the stream aligned.
		int index = sockClient.readInt();
		int count = sockClient.readInt();
		
		String os = System.getProperty("os.name");
        if (!os.equals("OS/400"))
        {
            sockClient.writeInt(2);
            sockClient.flush();
            return;
        }
	
		SystemLog sysLog = new SystemLog();
		SystemLog.LogEntry[] logs = sysLog.listJobLog(index, count);
		if(logs == null)
		{
            sockClient.writeInt(2);
			sockClient.flush();
			return;
		}

		for(int i=0; i<logs.length; i++)
		{
					sockClient.writeInt(1);
					// These fields go through writeString rather than writeUTF, so the client must
					// read them with the matching method.
					sockClient.writeString(logs[i].no);
					sockClient.writeString(logs[i].id);
					sockClient.writeString(logs[i].severity);
					sockClient.writeString(logs[i].type);
					sockClient.writeString(logs[i].date);
					sockClient.writeString(logs[i].text);
					sockClient.writeString(logs[i].help);
		}		
		sockClient.writeInt(2);
    	sockClient.flush();
			
	}
	
	/**
	 * Writes the system log entry count as one int; unlike doGetSysLog it answers without a
	 * platform check.
	 */
	void doGetSysLogLength(MvxSocket sockClient) throws IOException
	{
			
		System.getProperty("os.name");
				
		SystemLog sysLog = new SystemLog();
		sockClient.writeInt(sysLog.getLogCount());
    	sockClient.flush();
			
	}

	/**
	 * Sends the in-memory backlog from bl.pos onward, wrapping at the end of the array. When
	 * logging to the backlog is off, only the terminator is sent.
	 */
	void doGetBackLog(MvxSocket sockClient) throws IOException
	{
		if(!KQLOG.backF)
		{
			sockClient.writeInt(2);
			sockClient.flush();
			return;
		}

		KQLOG.BackLog bl = KQLOG.getBackLog();
		int p = bl.pos;
		// Hitting an empty slot jumps to index 0, and an empty slot at 0 ends the walk. With
		// length 4, entries in slots 0 and 1 and pos 2: slot 2 is empty so p becomes 0, slots 0
		// and 1 are sent, and p reaches pos again. An empty backlog with pos 0 breaks at once.
		do {

			if(bl.log[p] == null)
			{
				if(p == 0)
					break;
				p = 0;
			}
			else
			{
				sockClient.writeInt(1);
				sockClient.writeUTF(KQLOG.timeLog(bl.time[ p]));
				sockClient.writeUTF("" + bl.tid[p]);
				sockClient.writeUTF(bl.logPref[p].trim());
				sockClient.writeUTF(bl.log[p]);
				p = (p + 1)%(bl.log.length);
			}
		}
		while(p != bl.pos);
		sockClient.writeInt(2);
		sockClient.flush();
	}

	/**
	 * Applies logging settings read from the socket and writes no reply in any case; an unknown
	 * code is ignored after only the code has been read.
	 */
	void doSetParam(MvxSocket sockClient)
	{
		try
		{
			String user;
			String name;
			String statusType;
			String statusOp;
			int tid;

			int cmd = sockClient.readInt();
			switch(cmd)
			{
				case P_KQLOG:
					KQLOG.setLogLevel(sockClient.readInt());
					KQLOG.setComLevel(sockClient.readInt());
					break;
				case P_KQLOGADDFILTER:
					// Only the value 1 turns on matching by thread id; any other value turns it
					// off.
					boolean useTid = (sockClient.readInt() == 1);
					tid = sockClient.readInt();
					statusType = sockClient.readUTF();
					statusOp = sockClient.readUTF();
					user = sockClient.readUTF();
					KQLOG.addFilter(useTid, tid, statusType, statusOp, user);
					break;
				case P_KQLOGREMOVEFILTER:
					KQLOG.removeFilter(sockClient.readInt());
					break;
				case P_CONCEPT:
					name = sockClient.readUTF();
					boolean value = sockClient.readInt() != 0;
					KQLOG.enableConcept(name,value);
					break;
			}
		}
		catch(java.io.IOException ex)
		{
			KQLOG.WX(ex);
		}
	}

	/**
	 * Sends every system property as a key/value pair; an empty key is sent as "[blank]", and a
	 * pair whose key and value are both empty is skipped.
	 */
	void doGetJvmInfo(MvxSocket sockClient) throws IOException
	{
		Iterator properties = System.getProperties().entrySet().iterator();
		while(properties.hasNext())
		{
			Map.Entry en = (Map.Entry)properties.next();
			String key = en.getKey().toString();
			String value = en.getValue().toString();
			if(key.equals(""))
			{
				if(value.equals(""))
					continue;
				sockClient.writeInt(1);
				sockClient.writeUTF("[blank]");
				sockClient.writeUTF(value);
			}
			else
			{
				sockClient.writeInt(1);
				sockClient.writeUTF(key);
				sockClient.writeUTF(value);
			}
		}
		sockClient.writeInt(2);
		sockClient.flush();
	}

	/**
	 * Sends every concept with a flag, 0 for disabled and 1 for enabled, where the flag is the
	 * index into c. Declared concepts that are in neither list are added to the disabled list
	 * first, so they appear with flag 0.
	 */
	void doGetConcepts(MvxSocket sockClient) throws IOException
	{
		List disabled = KQLOG.getConcepts(false);
		List enabled = KQLOG.getConcepts(true);
		List declared = MvxConceptLog.getDeclaredConcepts();
		for(int i=0; i < declared.size(); i++)
		{
			String s = (String)declared.get(i);
			if(enabled.contains(s) || disabled.contains(s))
				continue;
			disabled.add(s);
		}
		List[] c = new List[] {disabled,enabled};
		for(int j=0; j < c.length; j++)
		{
			List concepts = c[j];
			for(int i=0; i < concepts.size(); i++)
			{
				String name = (String)concepts.get(i);
				sockClient.writeInt(1);
				sockClient.writeUTF(name);
				sockClient.writeInt(j);
			}
		}
		sockClient.writeInt(2);
		sockClient.flush();
	}

	void doGetEnvVars(MvxSocket sockClient) throws IOException
	{
		//Sends the environment variables as name/value pairs.
		if (com.lawson.m3.systools.SysInfo.isLibraryLoaded())
		{
			String[] env = com.lawson.m3.systools.SysInfo.getAllEnvVar();
			if (env != null)
			{
				for (int i=0; i<env.length; i++)
				{
					String var = env[i];
					if (var != null)
					{
						// Splits at the first '=' only, so "PATH=/a=b" sends name "PATH" and value
						// "/a=b"; entries without '=' are skipped.
						int ix = var.indexOf('=');
						if (ix >= 0)
						{
							sockClient.writeInt(1);
							sockClient.writeUTF(var.substring(0,ix));
							sockClient.writeUTF(var.substring(ix+1,var.length()));
						}
					}
				}
			}
		}
		sockClient.writeInt(2);
		sockClient.flush();
	}

	/**
	 * Sends the directory parameters as key/value pairs, either untyped or typed. The value of any
	 * key containing the lower-case text "password" is replaced by "***"; the match is
	 * case-sensitive, so "Password" is not masked.
	 */
	void doGetMovexInfo(MvxSocket sockClient, boolean typed) throws IOException
	{
		IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
		if(!typed)
		{
			MvxHashtable.Enumerator enp = (MvxHashtable.Enumerator)mdir.getParameters().elements();
			while (enp.hasMoreElements())
			{
				enp.nextElement();
				sockClient.writeInt(1);
				String key = (String)enp.getKey();
				String value = (String)enp.getValue();
				if (key.indexOf("password") >= 0) value="***";
				sockClient.writeUTF(key);
				sockClient.writeUTF(value);
			}
		}
		else
		{
			Iterator it = mdir.getTypedParameters().entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				String key = (String)entry.getKey();
				String value = (String)entry.getValue();
				sockClient.writeInt(1);
				if(key.indexOf("password") >= 0) value="***";
				sockClient.writeUTF(key);
				sockClient.writeUTF(value);
			}			
		}
		sockClient.writeInt(2);
		sockClient.flush();
	}

	/**
	 * Refreshes the counters first so each value sent reflects the moment of the request, then
	 * sends name and long value pairs.
	 */
	void doListInfo(MvxSocket sockClient)
	{
		MvxLongHashtable.Enumerator en;
		PerfMon.updateCounters();
		en = (MvxLongHashtable.Enumerator)PerfMon.getCounters();
		try
		{
			while(en.hasMoreElements())
			{
				MvxLongHashtable.Entry e = en.nextEntryElement();
				sockClient.writeInt(1);
				sockClient.writeUTF((String)e.getKey());
				sockClient.writeLong(e.getValue());
			}
			sockClient.writeInt(2);
			sockClient.flush();
		}
		catch(java.io.IOException ex)
		{
			KQLOG.WX(ex);
		}
	}

	/**
	 * Reads the thread id, a grace value and a force flag, then passes each matching thread in the
	 * current thread's group to ThreadKiller. No reply is written, and a read failure returns
	 * without doing anything.
	 */
	void doKillThread(MvxSocket sockClient)
	{
		int count;
		int id;
		int grace;
		boolean bForce = false;
		try
		{
			id = sockClient.readInt();
			grace = sockClient.readInt();
            bForce = sockClient.readInt()!=0;
		}
		catch(java.io.IOException ex)
		{
			return;
		}
		count = Thread.activeCount();
		Thread tl[] = new Thread[count];
		Thread.enumerate(tl);
		for(int i=0; i<count; i++)
		{
			if(MvxThread.getThreadId(tl[i]) == id)
				ThreadKiller.kill(tl[i], grace, bForce);
		}
	}

	/**
	 * Lists threads in the current group; reading 1 lists all of them, any other value only MvxJob
	 * threads.
	 */
	void doListThreads(MvxSocket sockClient)
	{
		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		int count = tg.activeCount();
		Thread tl[] = new Thread[count];
		tg.enumerate(tl);
		try
		{
			boolean bAll = sockClient.readInt() == 1;
			for(int i=0; i<count; i++)
			{
				// enumerate can fill fewer slots than activeCount reported when threads end in
				// between, so the unfilled null slots are skipped.
				if (tl[i] == null)
					continue;

				if (!bAll)
				{
					if (!(tl[i] instanceof MvxJob))
						continue;
				}

				// Every record has the same ten fields: name, id, uid, type, status, activity,
				// CPU, start time, profiler flag, debugger flag. Threads that are not MvxThread
				// send "System" as the uid, their class name as the status and zeros elsewhere, so
				// the client can parse every record the same way.
				sockClient.writeInt(1);
				String name = tl[i].getName();
				sockClient.writeUTF(name != null?name:"Thread");
				sockClient.writeInt(MvxThread.getThreadId(tl[i]));
				if (tl[i] instanceof MvxThread)
				{
					MvxThread mt = (MvxThread)tl[i];
					sockClient.writeUTF(mt.getUid());
					MvxJob job = tl[i] instanceof MvxJob ? (MvxJob)tl[i] : null;
					if (job != null) {
						sockClient.writeInt(job.getType());
						sockClient.writeUTF(job.getStatus());
						sockClient.writeInt(job.getActivityLevel());
						sockClient.writeInt(job.getCpuUsage());
					} else {
						sockClient.writeInt(0);
						sockClient.writeUTF(mt.getStatus());
						sockClient.writeInt(0);
						sockClient.writeInt(mt.getCpuUsage());
					}
					sockClient.writeLong(mt.getStartTime());
					if (job != null) {
						sockClient.writeInt( job.getProfiler() != null ? 1 : 0 );
						sockClient.writeInt( job.getMvxDebugger() != null ? 1 : 0 );
					} else {
						sockClient.writeInt(0);
						sockClient.writeInt(0);
					}

				}
				else
				{
					sockClient.writeUTF("System");
					sockClient.writeInt(0);
					sockClient.writeUTF(tl[i].getClass().getName());
					sockClient.writeInt(0);
					sockClient.writeInt(0);
					sockClient.writeLong(0);
					sockClient.writeInt(0);
					sockClient.writeInt(0);
				}
			}
			sockClient.writeInt(2);
			sockClient.flush();
		}
		catch(java.io.IOException ex)
		{
			KQLOG.WX(ex);
		}
	}

	void doGetStatus(MvxSocket sockClient)
	{
		try
		{
			sockClient.writeInt(getVMStatus());
			sockClient.flush();
		}
		catch(java.io.IOException ex)
		{
			KQLOG.WX(ex);
		}
	}

	/**
	 * setStatus and setVMStatus both only assign the field, with no check of the current state.
	 */
	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setVMStatus(int status)
	{
		this.status = status;
	}

	public int getVMStatus()
	{
		return status;
	}

	/**
	 * Builds a record with each field followed by ';', in the order severity, id, message,
	 * msgType, itemType, addr, then files it through addWarning(String).
	 */
	public void addWarning(String severity, String id, String message, String itemType, String msgType, String addr)
	{
		StringBuffer buffer = new StringBuffer();
		buffer	.append(severity)
				.append(';')
				.append(id)
				.append(';')
				.append(message)
				.append(';')
				.append(msgType)
				.append(';')
				.append(itemType)
				.append(';')
				.append(addr)
				.append(';');
		addWarning(buffer.toString());
	}

	/**
	 * Same record as the six-argument form, with name and nameValue appended as two more
	 * ';'-terminated fields.
	 */
	public void addWarning(String severity, String id, String message, String msgType, String itemType, String addr, String name, String nameValue)
	{
		StringBuffer buffer = new StringBuffer();
		buffer	.append(severity)
				.append(';')
				.append(id)
				.append(';')
				.append(message)
				.append(';')
				.append(msgType)
				.append(';')
				.append(itemType)
				.append(';')
				.append(addr)
				.append(';')
				.append(name)
				.append(';')
				.append(nameValue)
				.append(';');
		addWarning(buffer.toString());
	}

	/**
	 * A repeated message only calls setSeen on the stored Warning, so the table holds one entry
	 * per distinct text.
	 */
	public void addWarning(String message)
	{
		synchronized(warningsTable)
		{
			Warning warning = (Warning)warningsTable.get(message);
			if(warning == null)
			{
				warning = new Warning(message);
				warning.setSeen();
				warningsTable.put(message, warning);
			}
			else
			{
				warning.setSeen();
			}
		}
	}

	/**
	 * Replaces any stored Warning that has the same message text.
	 */
	public void addWarning(Warning warning)
	{
		synchronized(warningsTable)
		{
			warningsTable.put(warning.getMessage(), warning);
		}
	}

	/**
	 * Iterates the live table values in message order.
	 */
	public Iterator getWarnings()
	{
		return warningsTable.values().iterator();
	}

	void doAddWarning(MvxSocket sockClient) throws IOException
	{
		String warning = sockClient.readString();
		addWarning(warning);
	}

	/**
	 * Copies the values before sorting, so the table itself stays keyed and ordered by message
	 * while the reply uses Warning's own ordering.
	 */
	void doListWarnings(MvxSocket sockClient) throws IOException
	{
		ArrayList sl = new ArrayList(warningsTable.values());
		Collections.sort(sl);
		Iterator it = sl.iterator();
		while(it.hasNext())
		{
			sockClient.writeInt(1);
			Warning warning = (Warning)it.next();
			warning.write(sockClient);
		}
		sockClient.writeInt(2);
		sockClient.flush();
	}

	/**
	 * Reads a sub-command and hands the socket to the shared tracer, which writes any reply; a
	 * read failure returns silently.
	 */
	void doDynaTraceCmd(MvxSocket sockClient)
	{
		int cmd;
		try
		{
			cmd = sockClient.readInt();
			dynaTracer.traceCmd(sockClient,cmd);
		}
		catch(java.io.IOException ex)
		{
			return;
		}
	}

	/**
	 * Replies 0 when the change is accepted and 1 when it is refused. S_OK is accepted only from
	 * S_LOCKED: a locked VM asked for 0 is unlocked, while a critical one gets 1. A lock request
	 * on a VM in S_OVERRIDE sets S_CRITICAL instead of S_LOCKED. S_OVERRIDE is always accepted,
	 * and any other requested code is refused.
	 */
	void doSetStatus(MvxSocket sock) throws IOException
	{
		int status = sock.readInt();
		switch(status)
		{
		case S_OK:
			// Only a locked VM can be set back to normal
			if(getVMStatus() == S_LOCKED)
			{
				KQLOG.L("VM unlocked " + getAddr() + ":" + getPort());
				setVMStatus(status);
				sock.writeInt(0);
				sock.flush();
				return;
			}
			break;
		case S_LOCKED:
			if(getVMStatus() == S_OVERRIDE)
			{
				status = S_CRITICAL;
				KQLOG.L("VM reset to CRITICAL " + getAddr() + ":" + getPort());
				setVMStatus(status);
				sock.writeInt(0);
				sock.flush();
				return;
			}
			else
			{
				KQLOG.L("VM locked " + getAddr() + ":" + getPort());
				setVMStatus(status);
				sock.writeInt(0);
				sock.flush();
				return;
			}
		case S_OVERRIDE:
			KQLOG.L("VM set to OVERRIDE " + getAddr() + ":" + getPort());
			setVMStatus(status);
			sock.writeInt(0);
			sock.flush();
			return;
		}
		sock.writeInt(1);
		sock.flush();
	}

    /**
     * Number of SvcConnection loops currently running; raised when a loop starts and lowered in
     * its finally block.
     */
    private static int thread_counter;
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/54 $";

	/**
	 * Inner class, so each connection runs the handlers against the VM instance that created it.
	 */
	public abstract class SvcConnection extends MvxThread
	{
		/**
		 * A command code to run before reading from the socket; -1 means none, and it is reset to
		 * -1 once used so it runs only once.
		 */
		private int icmd = -1;
		protected MvxSocket sockClient;

		public SvcConnection(MvxSocket sock)
		{
			sockClient = sock;
		}

		public SvcConnection(MvxSocket sock, int icmd)
		{
			sockClient = sock;
			this.icmd = icmd;
		}

		/**
		 * Handles codes the shared switch does not know; returning false ends the connection.
		 */
		protected abstract boolean doCommand(int cmd) throws java.io.IOException;

		/**
		 * Runs commands until the thread is condemned, a read fails, disconnect arrives or
		 * doCommand returns false. Each exit path goes through the finally block, which lowers the
		 * counter and closes the socket.
		 */
		public final void runThread()
		{
			thread_counter++;
			int cmd = -1;
			try
			{
				if((KQLOG.comF & 2) != 0)
					KQLOG.C(2, this.getClass() + ":Started");
				loop:
				while(!isCondemned())
				{
					try
					{
						if(icmd == -1)
							cmd = sockClient.readInt();
						else
						{
							cmd = icmd;
							icmd = -1;
						}
					}
					catch(java.io.IOException ex)
					{
						if(!isKilled() && (KQLOG.comF & 2) != 0)
							KQLOG.C(2, "Error in " + this.getClass() + " :" + ex);
						return;
					}
					// Checked again after the read so a command that arrives while the thread is
					// being condemned is not executed.
					if(isCondemned())
						break;
					switch(cmd)
					{
					case 97: // ping
						if(KQLOG.debF)
						{
							if((KQLOG.comF & 2) != 0)
								KQLOG.C(2, this.getClass() + ":PING");
						}
						// Ping answers with 0 so the client can tell the connection is alive.
						sockClient.writeInt(0);
						sockClient.flush();
						break;
					case 71: // reload FAT
						DALProperties.reloadFAT();
						sockClient.writeInt(0);
						sockClient.flush();
						break;
					case 89: // kill thread
						if((KQLOG.comF & 2) != 0)
							KQLOG.C(2, this.getClass() + ":KILLTHREAD");
						doKillThread(sockClient);
						break;
					case 92: // get info
						if((KQLOG.comF & 2) != 0)
							KQLOG.C(2, this.getClass() + ":GETINFO");
						doGetInfo(sockClient);
						break;
					case 88: // set param
						if((KQLOG.comF & 2) != 0)
							KQLOG.C(2, this.getClass() + ":SETPARAM");
						doSetParam(sockClient);
						break;
					case 90: // list threads
						if((KQLOG.comF & 2) != 0)
							KQLOG.C(2, this.getClass() + ":LISTINFO");
						doListThreads(sockClient);
						break;
					case 96: // list info
						if((KQLOG.comF & 2) != 0)
							KQLOG.C(2, this.getClass() + ":LISTINFO");
						doListInfo(sockClient);
						break;
					case 98: // disconnect
						if((KQLOG.comF & 2) != 0)
							KQLOG.C(2, this.getClass() + ":DISCONNECT");
						// Reads one more byte before leaving the loop; an IOException here is
						// expected when the peer has already closed and is only logged in debug
						// mode.
						try
						{
						  sockClient.readByte();
						}
						catch(IOException ioe)
						{
							if (KQLOG.debF)
							{
							  KQLOG.D("GenericVM.SvcConnection.loop - Connection gracefully closed.");
							}
						}
						break loop;
					case 99: // shutdown
						if((KQLOG.comF & 2) != 0)
							KQLOG.C(2, this.getClass() + ":SHUTDOWN");
						doShutdown(sockClient);
						continue;
					case 83: // get status
						if((KQLOG.comF & 2) != 0)
							KQLOG.C(2, this.getClass() + ":GETSTATUS");
						doGetStatus(sockClient);
						break;
					case 73: // add warning
						if((KQLOG.comF & 2) != 0)
							KQLOG.C(2, this.getClass() + ":ADDWARNING");
						doAddWarning(sockClient);						
						break;
					case 75: // list warnings
						if((KQLOG.comF & 2) != 0)
							KQLOG.C(2, this.getClass() + ":LISTWARNINGS");
						doListWarnings(sockClient);						
						break;
					case 74: // set status
						if((KQLOG.comF & 2) != 0)
							KQLOG.C(2, "MvxSupervisor:SETSTATUS");
						doSetStatus(sockClient);						
						break;
					case 72: // dynatrace command
						doDynaTraceCmd(sockClient);						
						break;
					default:
						// The subclass decides whether an unknown code ends the connection.
						if(!doCommand(cmd))
						{
							break loop;
						}
						break;
					}
				}
			}
			catch(Throwable ex)
			{
				// Catches any Throwable, including runtime errors from a handler, and logs it with
				// the last command read.
				KQLOG.EX("Error in " + this.getClass() + ". Last proc cmd=" + cmd, ex);
			}
			finally
			{
				thread_counter--;
				sockClient.close();
			}
			if((KQLOG.comF & 2) != 0)
				KQLOG.C(2, this.getClass() + ":Finished");
		}

		/**
		 * Closes the socket with a log line when the connection thread is cleaned up.
		 */
		public void finalCleanup()
		{
			if((KQLOG.comF & 2) != 0) KQLOG.C(2, this.getClass() + ":Closing connection");
			sockClient.close();
		}
	}
}
