package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import mvx.os.MvxSocket;
import mvx.os.wm.api.ASupervisor;

import org.junit.Assume;
import org.junit.Test;

/**
 * Starts the server in this VM through mvx.os.MvxStarter (supervisor with its dispatchers and
 * services, and the server; no subsystems, keyboard monitor or autostart jobs) on a free block
 * of ports, and talks to the supervisor over its socket protocol: ping (97), server list (1),
 * persistent counters (102), shutdown (99). MvxStarter runs in a class loader of its own, so the
 * settings given on its command line and the statics of the server do not meet those of the other
 * tests. The supervisor ends its shutdown with System.exit(0); the test refuses that call and checks it.
 */
public class SupervisorTest {

	static final int PORTS = 12;

	/** System.exit from the server's threads is refused and remembered. */
	static class NoExit extends SecurityManager {
		final ClassLoader loader;
		volatile int status = -1;

		NoExit(ClassLoader loader) {
			this.loader = loader;
		}

		public void checkExit(int status) {
			if (!ours(Thread.currentThread(), loader))
				return;
			this.status = status;
			throw new SecurityException("System.exit(" + status + ") refused by SupervisorTest");
		}

		public void checkPermission(Permission perm) {
		}

		public void checkPermission(Permission perm, Object context) {
		}
	}

	@Test(timeout = 30000)
	public void startPingListShutdown() throws Exception {
		int base = freePorts();
		int superPort = base, serverPort = base + 2;
		File logDir = File.createTempFile("SupervisorTest", "");
		logDir.delete();
		logDir.mkdirs();
		String[] args = {
				"-nomon", "-noasj", "-nochk", "-dKQLOG:0", "-dLOGCOM:0", "-dGRACE:1",
				"-Dboot.supervisor.addr:127.0.0.1", "-Dboot.supervisor.port:" + superPort,
				"-Dboot.servers.addr:127.0.0.1", "-Dboot.servers.port:" + serverPort,
				"-Dtransaction.server.port:" + (base + 4), "-Dboot.medispatcher.port:" + (base + 5),
				"-Dboot.batchdispatcher.port:" + (base + 6), "-Dboot.MWSFFeatures.port:" + (base + 8),
				"-Dboot.wm.html.port:" + (base + 9), "-Dboot.kbdserver.port:" + (base + 10),
				"-Dboot.subs.baseport:" + (base + 11), "-Druntime.log.path:" + logDir.getPath() };

		URLClassLoader loader = serverLoader();
		NoExit noExit = new NoExit(loader);
		SecurityManager old = System.getSecurityManager();
		try {
			System.setSecurityManager(noExit);
		} catch (UnsupportedOperationException ex) {
			loader.close();
			Assume.assumeNoException("needs -Djava.security.manager=allow to refuse System.exit", ex);
		}
		Set before = new HashSet(Thread.getAllStackTraces().keySet());
		try {
			loader.loadClass("mvx.os.MvxStarter").getMethod("main", new Class[] { String[].class })
					.invoke(null, new Object[] { args });

			// ping until the supervisor answers, then the server list until the server is up
			assertTrue("supervisor does not answer ping", waitFor(superPort, 15000));
			int[] entry = null;
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
				entry = listServers(superPort);
				if (entry != null && entry[2] == 0)
					break;
				Thread.sleep(200);
			}
			assertTrue("no server in the list", entry != null);
			assertEquals(serverPort, entry[0]);
			assertEquals("server status", 0, entry[2]);

			// persistent counters: added as AsyncCounter adds them, listed as the persistent page lists them;
			// DriverManager hands the server's classes only the H2 driver of their own loader, so it is
			// registered first, as in a VM of the server alone
			Class.forName("org.h2.Driver", true, loader);
			ASupervisor aSuper = new ASupervisor("127.0.0.1", superPort);
			aSuper.check();
			aSuper.addCounter("AUTH", "API", "OK", "ALICE", 2, 0);
			aSuper.addCounter("AUTH", "API", "OK", "ALICE", 1, 0);
			ASupervisor.CounterIterator it = aSuper.list("AUTH", "API", "OK", "ALICE", 0, null, 0);
			assertTrue(it.hasNext());
			assertTrue(it.hasNext()); // asking again reads no row
			assertEquals("3", it.nextRow()[4]);
			assertTrue(!it.hasNext());
			aSuper.release();

			// shutdown now: the servers stop, then the supervisor exits
			MvxSocket sock = new MvxSocket(1, "127.0.0.1", superPort);
			sock.writeInt(MvxConst.SHUTDOWN);
			sock.writeInt(0);
			sock.writeInt(MvxConst.DISCONNECT);
			sock.flush();
			sock.close();
			for (long end = System.currentTimeMillis() + 15000; noExit.status < 0
					&& System.currentTimeMillis() < end;)
				Thread.sleep(100);
			assertEquals("supervisor exit", 0, noExit.status);
		} finally {
			stopLeftovers(loader, before);
			System.setSecurityManager(old);
			loader.close();
			deleteAll(logDir);
		}
		int used = -1;
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			used = -1;
			for (int i = PORTS - 1; i >= 0; i--)
				if (!free(base + i))
					used = i;
			if (used < 0)
				break;
		}
		assertEquals("first port still in use, base " + base, -1, used);
		// threads the server never ends (idle web server pool, BCI queue) wait on, no port held
		ArrayList left = leftovers(loader, before);
		for (int i = 0; i < left.size(); i++)
			System.err.println("SupervisorTest: still waiting " + ((Thread) left.get(i)).getName());
	}

	/** A class loader of the test class path without the test's parent, its statics fresh. */
	static URLClassLoader serverLoader() throws IOException {
		ArrayList urls = new ArrayList();
		StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		while (st.hasMoreTokens())
			urls.add(new File(st.nextToken()).toURI().toURL());
		return new URLClassLoader((URL[]) urls.toArray(new URL[urls.size()]),
				ClassLoader.getSystemClassLoader().getParent());
	}

	/** Port, flags, status of the first server the supervisor lists; null when none. */
	static int[] listServers(int superPort) throws IOException {
		MvxSocket sock = new MvxSocket(1, "127.0.0.1", superPort);
		try {
			sock.writeInt(MvxSupervisor.LISTSERVERS);
			sock.flush();
			int[] first = null;
			while (sock.readInt() == 1) {
				assertEquals("127.0.0.1", sock.readUTF());
				int[] e = { sock.readInt(), sock.readInt(), sock.readInt() };
				if (first == null)
					first = e;
			}
			sock.writeInt(MvxConst.DISCONNECT);
			sock.flush();
			return first;
		} finally {
			sock.close();
		}
	}

	static boolean ping(int port) {
		try {
			MvxSocket sock = new MvxSocket(1, "127.0.0.1", port);
			try {
				sock.setSoTimeout(5000);
				sock.writeInt(MvxConst.PING);
				sock.flush();
				boolean up = sock.readInt() == 0;
				sock.writeInt(MvxConst.DISCONNECT);
				sock.flush();
				return up;
			} finally {
				sock.close();
			}
		} catch (IOException ex) {
			return false;
		}
	}

	static boolean waitFor(int port, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			if (ping(port))
				return true;
			Thread.sleep(200);
		}
		return false;
	}

	/**
	 * Does what the refused exit leaves undone: the server's MvxThreads still alive (the starter
	 * waiting to pre-start subsystems, the thread killer, threads in their grace time) are
	 * condemned and killed, server sockets they hold closed, other threads of the server
	 * interrupted once.
	 */
	static void stopLeftovers(ClassLoader loader, Set before) throws Exception {
		// the supervisor's accept loop ends when condemned, its server socket open
		closeServerSockets(loader.loadClass("mvx.os.wm.MvxSupervisor").getMethod("getLocal", new Class[0])
				.invoke(null, new Object[0]), loader);
		ArrayList left = leftovers(loader, before);
		for (int i = 0; i < left.size(); i++) {
			Thread t = (Thread) left.get(i);
			if (t.getClass().getClassLoader() != loader) {
				t.interrupt();
				continue;
			}
			closeServerSockets(t, loader);
			try {
				t.getClass().getMethod("setCondemned", new Class[] { boolean.class }).invoke(t, new Object[] { Boolean.TRUE });
				t.getClass().getMethod("kill", new Class[0]).invoke(t, new Object[0]);
			} catch (NoSuchMethodException ex) {
				t.interrupt();
			}
		}
	}

	/** Closes the server sockets o holds in its fields. */
	static void closeServerSockets(Object o, ClassLoader loader) throws Exception {
		for (Class c = o == null ? null : o.getClass(); c != null && c.getClassLoader() == loader; c = c.getSuperclass()) {
			Field[] f = c.getDeclaredFields();
			for (int j = 0; j < f.length; j++) {
				if (ServerSocket.class.isAssignableFrom(f[j].getType()) && !Modifier.isStatic(f[j].getModifiers())) {
					f[j].setAccessible(true);
					ServerSocket ss = (ServerSocket) f[j].get(o);
					if (ss != null)
						ss.close();
				}
			}
		}
	}

	/** Live threads started since before, of the server's classes or in its thread groups. */
	static ArrayList leftovers(ClassLoader loader, Set before) {
		ArrayList left = new ArrayList();
		Iterator it = Thread.getAllStackTraces().keySet().iterator();
		while (it.hasNext()) {
			Thread t = (Thread) it.next();
			if (!before.contains(t) && t.isAlive() && ours(t, loader))
				left.add(t);
		}
		return left;
	}

	/** A thread of a class of the server's loader, or in one of its thread groups. */
	static boolean ours(Thread t, ClassLoader loader) {
		boolean ours = t.getClass().getClassLoader() == loader;
		for (ThreadGroup g = t.getThreadGroup(); !ours && g != null; g = g.getParent())
			ours = g.getClass().getClassLoader() == loader;
		return ours;
	}

	/** The first of PORTS free ports in a row. */
	static int freePorts() {
		Random r = new Random();
		for (;;) {
			int base = 10000 + r.nextInt(10000 - PORTS); // below the ephemeral ports, apart from ServerProcess
			int i = 0;
			while (i < PORTS && free(base + i))
				i++;
			if (i == PORTS)
				return base;
		}
	}

	static boolean free(int port) {
		try {
			ServerSocket s = new ServerSocket();
			s.bind(new InetSocketAddress(port));
			s.close();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	static void deleteAll(File f) {
		File[] l = f.listFiles();
		for (int i = 0; l != null && i < l.length; i++)
			deleteAll(l[i]);
		f.delete();
	}
}
