// Stand-in for com.lawson.m3.systools.SysInfo, Lawson's native system-information helper (a JNI
// library), which no registry serves: the same answers from the JDK (java.lang.management,
// System, java.util.UUID). It does the library's work, so isLibraryLoaded() is true and the
// callers (PID, CPU, environment, thread and timer figures) use it.
package com.lawson.m3.systools;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class SysInfo {

	/** Wall clock in microseconds at nanoBase. */
	private static final long microBase = System.currentTimeMillis() * 1000;
	private static final long nanoBase = System.nanoTime();

	private static final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

	/** True when the native library is loaded; this stand-in does its work. */
	public static boolean isLibraryLoaded() {
		return true;
	}

	/** Process id of this VM. */
	public static long getCurrentProcessId() {
		String name = ManagementFactory.getRuntimeMXBean().getName(); // pid@host
		int ix = name.indexOf('@');
		try {
			return Long.parseLong(ix > 0 ? name.substring(0, ix) : name);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Process id string of the process (pid@host), null for another process. */
	public static String getProcessIdString(long pid) {
		if (pid != getCurrentProcessId())
			return null;
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	/** Id of the current thread (the VM's thread id, which the thread time methods take). */
	public static long getCurrentThreadId() {
		return Thread.currentThread().getId();
	}

	/** User mode CPU time of the thread in nanoseconds, -1 if not available. */
	public static long getThreadUserTime(long threadId) {
		return threads.getThreadUserTime(threadId);
	}

	/** Kernel mode CPU time of the thread in nanoseconds, -1 if not available. */
	public static long getThreadKernelTime(long threadId) {
		long cpu = threads.getThreadCpuTime(threadId);
		long user = threads.getThreadUserTime(threadId);
		return (cpu < 0 || user < 0) ? -1 : cpu - user;
	}

	public static long getCurrentThreadUserTime() {
		return threads.getCurrentThreadUserTime();
	}

	public static long getCurrentThreadKernelTime() {
		long cpu = threads.getCurrentThreadCpuTime();
		long user = threads.getCurrentThreadUserTime();
		return (cpu < 0 || user < 0) ? -1 : cpu - user;
	}

	/** Wall clock time in microseconds. */
	public static long getTimeMicros() {
		return microBase + (System.nanoTime() - nanoBase) / 1000;
	}

	/** High resolution timer in nanoseconds. */
	public static long getTimeNanos() {
		return System.nanoTime();
	}

	/** Recent CPU use of the whole machine in tenths of a percent, -1 if not available. */
	public static long getTotalPercentUsedCPU() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			double load = ((com.sun.management.OperatingSystemMXBean)os).getSystemCpuLoad();
			if (load >= 0)
				return Math.round(load * 1000);
		}
		return -1;
	}

	/** Recent CPU use of the process in tenths of a percent; only this VM's process is known. */
	public static long getProcessPercentUsedCPU(long pid) {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (pid == getCurrentProcessId() && os instanceof com.sun.management.OperatingSystemMXBean) {
			double load = ((com.sun.management.OperatingSystemMXBean)os).getProcessCpuLoad();
			if (load >= 0)
				return Math.round(load * 1000);
		}
		return -1;
	}

	/** The environment as NAME=value strings. */
	public static String[] getAllEnvVar() {
		Map env = System.getenv();
		String[] vars = new String[env.size()];
		int i = 0;
		for (Iterator it = env.entrySet().iterator(); it.hasNext(); i++) {
			Map.Entry e = (Map.Entry)it.next();
			vars[i] = e.getKey() + "=" + e.getValue();
		}
		return vars;
	}

	/** Fills uuid (16 bytes) with a new random UUID. */
	public static void getUUID(byte[] uuid) {
		UUID u = UUID.randomUUID();
		long hi = u.getMostSignificantBits();
		long lo = u.getLeastSignificantBits();
		for (int i = 0; i < 8 && i < uuid.length; i++)
			uuid[i] = (byte)(hi >>> (56 - 8 * i));
		for (int i = 8; i < 16 && i < uuid.length; i++)
			uuid[i] = (byte)(lo >>> (120 - 8 * i));
	}
}
