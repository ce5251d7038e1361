/*
 * Pairs incoming connections with waiting callers by a numeric id. A caller reserves an id with
 * getNewId, passes it to its peer and blocks in waitSocket. The accept thread, started by the
 * constructor, reads the first int of each new connection as that id, and putSocket then wakes the
 * waiter. Entries stay in ids until removeSocket drops them.
 */
package mvx.os.wm;

import java.io.IOException;
import java.util.Hashtable;

import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.util.KQLOG;

public class PortResolver {
	/**
	 * This single-element array is both the next-id counter and the lock that makes id allocation
	 * and token registration atomic.
	 */
	int portId[] = { 0 };

	private class PortToken {
		MvxSocket socket = null;
	}

	Hashtable ids = new Hashtable();

	int port;

	public PortResolver(int port) throws IOException {
		this.port = port;
		new PortResolver_Accept();
	}

	public int getNewId() {
		int i;
		synchronized (portId) {
			ids.put(Integer.toString(portId[0]), new PortToken());
			i = portId[0]++;
		}
		return i;
	}

	public MvxSocket waitSocket(int portId) {
		PortToken pt = (PortToken) ids.get(Integer.toString(portId));
		if (pt == null)
			return null;
		try {
			synchronized (pt) {
				// Waits in 10-second slices for at most about 60 seconds; after a timeout the
				// socket is still null, so null is returned.
				long startWait = System.currentTimeMillis();
				while ((pt.socket == null)
						&& (System.currentTimeMillis() - startWait < 60000))
					pt.wait(10000);
			}
		} catch (Exception ex) {
			KQLOG.E("waitSocket:PortID " + portId + " not found");
			return null;
		}
		return pt.socket;
	}

	public void removeSocket(int portId) {
		ids.remove(Integer.toString(portId));
	}

	public void putSocket(int portId, MvxSocket sock) {
		PortToken pt = (PortToken) ids.get(Integer.toString(portId));
		if (pt == null) {
			KQLOG.E("putSocket:PortID " + portId + " not found");
			return;
		}
		synchronized (pt) {
			pt.socket = sock;
			pt.notifyAll();
		}
	}

	private class PortResolver_Accept extends MvxThread {
		MvxServerSocket sockServer;

		PortResolver_Accept() throws IOException {
			sockServer = new MvxServerSocket(0, port);
			setName("PortResolver:" + port);
			start();
		}

		public void runThread() {
			while (!isCondemned()) {
				MvxSocket sock;
				try {
					sock = (MvxSocket) sockServer.accept();
				} catch (IOException ex) {
					// Once the thread is killed, an accept failure ends it; otherwise it logs,
					// pauses 10 seconds and retries.
					if (!isKilled()) {
						KQLOG.EX("PortResolver_Accept " + portId
								+ " accept failed", ex);
						sleepSeconds(10);
						continue;
					}
					return;
				}
				try {
					putSocket(sock.readInt(), sock);
				} catch (IOException ex) {
					KQLOG.EX("PortResolver_Accept " + portId
							+ " read failed", ex);
					sock.close();
				}
			}
		}

		public void finalCleanup() {
			try {
				sockServer.close();
			} catch (IOException ex) {
				KQLOG.WX(ex);
			}
		}
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/9 $";
}
