package mvx.os;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import mvx.app.common.MvxEnv;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSubs;
import mvx.os.wm.SysParms;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

public class MvxCachedClassLoader extends ClassLoader {

	// pooled free instances, one list per class name
	private HashMap instLookup = new HashMap();

	// cached classes for names starting with mvx.app.pgm.,
	// keyed by the requested class name
	private HashMap classCache = new HashMap();

	// cache configuration, read from the directory in init()
	private static int minFree = 0;

	private static long maxHeap = 32 << 20;

	private static int sweepFreq = 10;

	private static int sweepCount = 1;

	private static boolean bTrace = false;

	private static String[] loadOrder;

	private MvxCachedClassLoader() {
		super(ClassLoader.getSystemClassLoader());
		// Each construction starts a cleaner thread; the singleton keeps it to one.
		new PoolCleaner();
	}

	// this is a singleton
	private static MvxCachedClassLoader singleton = null;

	public synchronized static MvxCachedClassLoader getInstance() {
		if (singleton == null) {
			singleton = new MvxCachedClassLoader();
		}

		return singleton;
	}

	/**
	 * Loads the class with the specified name. Classes of the mvx.app.pgm
	 * package are searched in the configured load order and cached.
	 * 
	 * @param name
	 *            The binary name of the class
	 * @param resolve
	 *            If <tt>true</tt> then resolve the class
	 * @return The resulting <tt>Class</tt> object
	 * @throws ClassNotFoundException
	 *             If the class could not be found
	 */
	public synchronized Class loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		Class c = null;

		// we use the cache only for pgm classes
		if (name.startsWith("mvx.app.pgm.") && !name.endsWith("CSETLDA")) {
			c = (Class) classCache.get(name);

			if (c == null) {
				int p = 0;
				while (p < loadOrder.length && c == null) {
					// The substring keeps the dot, so "mvx.app.pgm.ABC" under package "cust.pgm"
					// becomes "cust.pgm.ABC".
					String cname = loadOrder[p]
							+ name.substring(name.lastIndexOf('.'));

					try {
						if (Thread.currentThread() instanceof MvxThread) {
							MvxThreadGroup tg = (MvxThreadGroup) Thread
									.currentThread().getThreadGroup();
							GenericVM gvm = (GenericVM) tg.getOwner();

							if (gvm instanceof MvxSubs) {
								// trace active subp?
								MvxSubs subs = (MvxSubs) gvm;

								if ((subs.getFlags() & 0x400) != 0) {
									// A traced class is defined by this loader from rewritten
									// bytes and is a different Class from the one the parent
									// loader returns.
									c = traceAdaptClass(cname);
								}
							}
						}

						if (c == null) {
							c = getClass().getClassLoader().loadClass(
									cname);
						}

						// Cached under the requested name, so the first package in load order that
						// has the class wins for all later calls, traced or not.
						classCache.put(name, c);
					} catch (ClassNotFoundException cnfe) {
					}

					p++;
				}
			}

			// No package in the load order had it; try the full name and let
			// ClassNotFoundException propagate.
			if (c == null) {
				c = getClass().getClassLoader().loadClass(name);
				classCache.put(name, c);
			}
		}

		if (c == null) {
			c = getClass().getClassLoader().loadClass(name);
		}

		if (resolve) {
			resolveClass(c);
		}

		return c;
	}

	private Class traceAdaptClass(String name) throws ClassNotFoundException {
		String resource = name.replace('.', '/') + ".class";

		InputStream is = getResourceAsStream(resource);

		if (is == null) {
			throw new ClassNotFoundException(name);
		}

		byte[] classData = TraceAdapter.adaptClass(name, is);

		return defineClass(name, classData, 0, classData.length);
	}

	public Object getInstance(String name) throws InstantiationException {
		return getInstance(name, null);
	}

	static long lastTime = System.currentTimeMillis();

	static int nAllocs = 0;

	static int[] lock = { 0 };

	static boolean bLimited = false;

	public Object getInstance(String name, Object params)
			throws InstantiationException {
		try {
			//
			// try to find a name object in name->name map
			Object nameObj;

			synchronized (nameLookup) {
				nameObj = nameLookup.get(name);
			}

			if (nameObj != null) {
				name = (String) nameObj;
			}

			//
			// try to find an instance in cache
			Object inst = null;
			LinkedList sInst = null;

			synchronized (instLookup) {
				sInst = (LinkedList) instLookup.get(name);
			}

			if (sInst != null) {
				synchronized (sInst) {
					if (!sInst.isEmpty()) {
						inst = sInst.removeLast();

						if (KQLOG.debF) {
							KQLOG.D("Found cached instance:" + inst.getClass());
						}
					}
				}

				if (inst != null) {
					// Params are visible only during clearInstance and are reset to null
					// afterwards.
					if (inst instanceof MvxEnv) {
						((MvxEnv) inst).setPassedParams(params);
						((MvxEnv) inst).clearInstance();
						((MvxEnv) inst).setPassedParams(null);

						if (KQLOG.debF) {
							KQLOG.D("Cleared instance");
						}
					}

					return inst;
				}
			}

			/**
			 * if instantiation rate is too high put a sleep for 100 ms in here
			 */

			long time = System.currentTimeMillis();

			synchronized (lock) {
				// if at least 100 ms elapsed then check average alloc rate
				if (time - lastTime > 100) {
					// Allocations per 100 ms, times ten; the first test keeps the divisor at least
					// 1. Example: 5 allocations in 400 ms give 50 / 4 = 12, above 10, so the
					// caller sleeps. Sleeping inside lock also stalls every other thread creating
					// an instance.
					int average = (int) ((10 * nAllocs) / ((time - lastTime) / 100));

					if (average > 10) {
						MvxThread.sleepMillis(100);
						bLimited = true;
					}
				}

				// at least every 10 sec set back the limiter
				if (time - lastTime > 10000) {
					// if yes we want to know what happened
					if (bLimited) {
						int average = (int) ((10 * nAllocs) / ((time - lastTime) / 100));

						KQLOG.I("Alloc limiter activated, avg. alloc " + average);
					}

					bLimited = false;
					nAllocs = 0;
					lastTime = time;
				}

				nAllocs++;
			}

			//
			// no instance in cache, create new instance
			Class c = loadClass(name);

			// Remembers the resolved class name so later calls look up the pool under the same key
			// that freeInstance uses for MvxEnv instances.
			if (!c.getName().equals(name)) {
				synchronized (nameLookup) {
					nameLookup.put(name, c.getName());
				}
			}

			inst = c.newInstance();

			if (inst instanceof MvxEnv) {
				((MvxEnv) inst).addRef(); // maintain ref counter in new inst
			}

			if (KQLOG.debF) {
				KQLOG.D("Creating new instance:" + c.getName());
			}

			return inst;
		} catch (ClassNotFoundException e) {
			InstantiationException ie = new InstantiationException(FNDMessage.FND0087(
					name, e.toString()));
			ie.initCause(e);
			// The wrapper reports the cause's stack trace instead of its own.
			ie.setStackTrace(e.getStackTrace());

			throw ie;
		} catch (Throwable e) {
			InstantiationException ie = new InstantiationException(FNDMessage.FND0087(
					name, e.toString()));
			ie.setStackTrace(e.getStackTrace());
			ie.initCause(e);

			throw ie;
		}
	}

	public void freeInstance(String name, Object inst) {
		if (inst == null) {
			return;
		}

		// subp instances
		// --> destruct --> destroy!
		boolean isMvxEnv = inst instanceof MvxEnv;

		if (isMvxEnv) {

			((MvxEnv) inst).freeResources();

			// The pool key is the actual class name, whatever name the caller passed.
			name = inst.getClass().getName();
		}

		// Without CLSRU nothing is pooled and MvxEnv instances are destructed at once.
		if (!SysParms.getCLSRU()) {
			if (isMvxEnv) {
				((MvxEnv) inst).destruct();
			}

			return;
		}

		LinkedList sInst;

		synchronized (instLookup) {
			sInst = (LinkedList) instLookup.get(name);

			if (sInst == null) {
				instLookup.put(name, sInst = new LinkedList());
			}
		}

		// capacity 10
		boolean destroy = false;

		synchronized (sInst) {
			// A list is only added to while it holds 10 or fewer, so it can reach 11 entries;
			// beyond that the instance is not pooled.
			if (sInst.size() > 10) {
				destroy = true;
			} else {
				sInst.addLast(inst);

				if (KQLOG.debF) {
					KQLOG.D("Free instance:" + name);
				}
			}
		}

		// Unpooled instances that are not MvxEnv are simply dropped.
		if (destroy && isMvxEnv) {
			((MvxEnv) inst).clearInstance(); // flush files etc
			((MvxEnv) inst).destruct(); // final clean up will take place in
			// here!

			if (KQLOG.debF) {
				KQLOG.D("Destroy instance:" + name);
			}
		}
	}

	// a thread running in the back that tries to free up some space
	// by destroying instances cached in instLookup
	class PoolCleaner extends MvxThread {
		public PoolCleaner() {
			setName("PoolCleaner");
			setDaemon(true);

			// lowest priority, but not annoying
			setPriority(Thread.MIN_PRIORITY);

			start();
		}

		public void runThread() {
			Runtime runtime = Runtime.getRuntime();

			while (!currentMvxThread().isCondemned()) {
				long currentHeap = runtime.totalMemory();
				// Free memory as a percent of the current heap, e.g. 8 MB free of 64 MB gives 12.
				long currentFree = (100L * runtime.freeMemory()) / currentHeap;

				if (currentFree < minFree || currentHeap > maxHeap) {
					if (bTrace) {
						KQLOG.I("ClassLoader: free " + currentFree
								+ "% of heap " + (currentHeap >> 10) + "k"
								+ " run GC");
					}

					runtime.gc();
					runtime.runFinalization();

					currentHeap = runtime.totalMemory();
					currentFree = (100L * runtime.freeMemory()) / currentHeap;

					if (bTrace) {
						KQLOG.I("ClassLoader: free after GC " + currentFree
								+ "% of heap " + (currentHeap >> 10) + "k");
					}

					if (currentFree < minFree || currentHeap > maxHeap) {
						if (bTrace) {
							KQLOG.I("ClassLoader: Try to clean pool");
						}

						cleanPool();
					}
				}

				MvxThread.sleepSeconds(sweepFreq);
			}
		}

		void cleanPool() {
			boolean bWorkDone = false;
			int count = 0;

			synchronized (instLookup) {
				// Each pass removes at most one instance per class; passes repeat up to sweepCount
				// times and stop early once a pass destroys no MvxEnv. Holding instLookup blocks
				// pool lookups meanwhile.
				do {
					bWorkDone = false;

					Iterator it = instLookup.values().iterator();

					while (it.hasNext()) {
						LinkedList sInst = (LinkedList) it.next();
						Object o = null;

						synchronized (sInst) {
							if (!sInst.isEmpty()) {
								o = sInst.removeLast();
							}
						}

						if (o != null) {
							if (bTrace) {
								KQLOG.I("ClassLoader.cleanPool: flushed "
										+ o.getClass().getName());
							}

							// destroy the instance; removeRef matches the
							// addRef done on creation
							if (o instanceof MvxEnv) {
								((MvxEnv) o).clearInstance();
								((MvxEnv) o).destruct();
								((MvxEnv) o).removeRef();
								bWorkDone = true;
							}
						}
					}

					if (!bWorkDone) {
						break;
					}

					// keep cleaning for sweep count iterations, or until
					// further cleaning does not delete more objs
				} while (++count < sweepCount);
			}
		}
	}

	// table caches name to name mapping of packages
	private HashMap nameLookup = new HashMap();

	// initialize cache parameters
	static {
		// Must stay below the static field initializers, which run in textual order and would
		// otherwise overwrite the configured values.
		init();
	}

	// initialize classlookup paths and cache management settings
	private static void init() {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

		minFree = mdir.getPoolMinFree(minFree);
		// The directory value is in KB; the 32 MB default is passed as 32768, and the long cast
		// keeps the shift back from overflowing int.
		maxHeap = (long) mdir.getPoolMaxHeap((int) (maxHeap >> 10)) << 10;
		sweepFreq = mdir.getPoolSweepFrequency(sweepFreq);
		sweepCount = mdir.getPoolSweepCount(sweepCount);
		bTrace = mdir.getPoolTrace();

		// process load-order stuff
		String lorder = mdir.getServersLoadOrder();
		StringTokenizer strTok = new StringTokenizer(lorder, ",");

		int nrOfPack = strTok.countTokens();
		loadOrder = new String[nrOfPack];
		for (int i = 0; i < nrOfPack; i++) {
			loadOrder[i] = strTok.nextToken().trim();
		}

		// If mvx.app.pgm is not listed it is appended last; if listed, its configured position is
		// kept. An empty setting leaves only mvx.app.pgm.
		boolean stdPackage = false;
		for (int i = 0; i < loadOrder.length; i++) {
			if (loadOrder[i].equals("mvx.app.pgm")) {
				stdPackage = true;
				break;
			}
		}
		// set standard package always as last if not set
		if (!stdPackage) {
			String[] tmpLoadOrder = new String[loadOrder.length + 1];
			System.arraycopy(loadOrder, 0, tmpLoadOrder, 0, loadOrder.length);
			tmpLoadOrder[tmpLoadOrder.length - 1] = "mvx.app.pgm";
			loadOrder = tmpLoadOrder;
		}

		for (int i = 0; i < loadOrder.length; i++) {
			KQLOG.D(loadOrder[i] + "\t"+" - Load Order " + i);
		}
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/21 $";
}
