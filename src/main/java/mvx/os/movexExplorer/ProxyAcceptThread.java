package mvx.os.movexExplorer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/**
 * Accepts one connection on a port from the proxy range and relays data
 * between it and a client socket.
 */

class ProxyAcceptThread extends MvxThread {
	private static int basePort;
	private static int range;
	/**
	 * Live users per port offset. 0 means free. Binding sets the slot to 2, one for each
	 * ProxyThread, and each thread decrements it when it ends.
	 */
	private static byte used[];

	private int portOffs;
	private MESocket clientSocket;
	private ServerSocket ss;
	static {
		// Port range comes from the directory configuration, with defaults
		basePort = 7000;
		// The defaults apply only when the directory gives no value. The used array is sized once
		// from the final range.
		range = 1000;
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		basePort = mdir.getMeProxyPort(basePort);
		range = mdir.getMeProxyRange(range);
		used = new byte[range];
	}

	/**
	 * Try to bind a port from range
	 * 
	 * @param base
	 *            Port base
	 * @return Bound server socket, or null if no port could be bound
	 */
	private static ServerSocket findPort(int base) {
		// Ports that fail to bind, for example because another process holds them, are skipped
		// without being marked.
		synchronized (used) {
			for (int i = 0; i < range; i++) {
				if (used[i] == 0) {
					try {
						ServerSocket s = new ServerSocket(base + i);
						used[i] = 2;
						return s;
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * Create a proxy port for a client socket
	 * 
	 * @param clientSocket
	 *            socket to relay data to and from
	 * @return Number of port to contact, or -1 if none is free
	 */
	static int createProxy(MESocket clientSocket) {
		ServerSocket serverSocket = findPort(basePort);
		if (serverSocket == null) {
			KQLOG.EX(new RuntimeException(FNDMessage.FND0055(basePort,
					(basePort + range))));
			return -1;
		}
		int portOffs = serverSocket.getLocalPort() - basePort;
		new ProxyAcceptThread(serverSocket, portOffs, clientSocket).start();
		return basePort + portOffs;
	}

	/**
	 * Create a proxy pair for some server connection
	 * 
	 * @param ss
	 *            Already bound server side
	 * @param portOffs
	 *            Offset of the bound port in the range
	 * @param clientSocket
	 *            Client side socket
	 */
	ProxyAcceptThread(ServerSocket ss, int portOffs, MESocket clientSocket) {
		super("ProxyInternalAccept:" + ss.getLocalPort());
		this.ss = ss;
		this.portOffs = portOffs;
		this.clientSocket = clientSocket;
	}

	/**
	 * Background acceptance thread
	 */
	public void runThread() {
		Socket sock = null;
		try {
			// Only one connection is accepted. The server socket is closed straight away.
			sock = ss.accept();
			ss.close(); // We do not expect further connections.
			ss = null;
		} catch (Exception e) {
			synchronized (used) {
				// No ProxyThread will ever decrement this slot, so it is freed here.
				used[portOffs] = 0;
			}
			KQLOG.E("MEPGC.ProxyAcceptThread: Unable to accept connection on "
					+ ss.getLocalPort() + ":");
			KQLOG.EX(e);
			return;
		}
		// One thread per direction. Each thread starts itself in its constructor.
		new ProxyThread(portOffs, clientSocket.getSocket(), sock, "IN");
		new ProxyThread(portOffs, sock, clientSocket.getSocket(), "OUT");
	}

	/**
	 * Proxy thread for one direction of a connection
	 * 
	 */
	class ProxyThread extends MvxThread {
		byte buffer[] = new byte[8192];
		InputStream in;
		OutputStream out;
		int index;

		ProxyThread(int rangeIndex, Socket inSock, Socket outSock, String dir) {
			super("Proxy" + dir + ":" + outSock.getLocalPort());
			index = rangeIndex;
			try {
				in = inSock.getInputStream();
				out = outSock.getOutputStream();
			} catch (Exception e) {
				synchronized (used) {
					// The thread does not start, so it gives up its share of the slot at once.
					used[index]--;
				}
				KQLOG.EX(e);
				return;
			}
			start();
		}

		/**
		 * Copy data as good as we can until something breaks.
		 */
		public void runThread() {
			int len = 0;
			try {
				// Copies until end of stream or an IOException. Closing a socket stream closes the
				// socket, which also ends the thread copying the other direction.
				while ((len = in.read(buffer)) != -1)
					out.write(buffer, 0, len);
			} catch (IOException ignore) {
			}
			try {
				out.flush();
				out.close();
				in.close();
			} catch (IOException ignore) {
			}
			synchronized (used) {
				used[index]--;
			}
		}
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/FndV1Cleanup/2 $";
}
