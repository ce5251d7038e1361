package mvx.os.movexExplorer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import mvx.os.MvxServerSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

/**
 * Dispatcher thread of the movex explorer server. Accepts client connections
 * and hands each one to an MEPGC.
 */

public class MEDispatcher extends MvxThread {

	private int port = -1;
	private static int DISPATCHER_DEFAULT_PORT=9973;
	/**
	 * The static block replaces this with the directory's port, so 9973 holds only until class
	 * initialisation finishes.
	 */
	static int p_port = DISPATCHER_DEFAULT_PORT;
	ServerSocket serverSocket = null;

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";

	static {
		initParameters();
	}

	public MEDispatcher() {
		this(p_port);
	}

	/**
	 * Starts the thread at once, so the constructor alone brings the dispatcher up.
	 */
	public MEDispatcher(int port) {
		this.port = port;
		setName("MEDispatcher");
		start();
	}

	public void runThread() {
		try {
			// Create new server socket - port - backlog of 300 requests
			serverSocket = new ServerSocket(port, 300);
		} catch (IOException e) {
			KQLOG
					.E("MEDispatcher.runThread() - Unable to create server socket :"
							+ e);
			return;
		}

		if (KQLOG.debF)
			KQLOG.D("MEDispatcher:" + port);

		Socket s;
		while (!isCondemned()) {

			// Check for incoming Socket connections

			try {
				s = serverSocket.accept();
				// A connection accepted during shutdown is closed and ends the loop. The casts
				// require the thread group to be an MvxThreadGroup owned by a GenericVM.
				if (((GenericVM) ((MvxThreadGroup) Thread.currentThread()
						.getThreadGroup()).getOwner()).getShutdown()) {
					s.close();
					break;
				}
				// The dispatcher keeps no reference to the socket once MEPGC has it.
				new MEPGC(s);

				if (KQLOG.debF)
					KQLOG.D("Accepting connection.");

			}

			// Something went wrong in the server socket.
			catch (IOException e) {
				// A killed thread closes the server socket, which makes
				// accept fail; that is not worth logging.
				if (!isKilled())
					KQLOG.EX(e);
			}
			// Take a nap between checking for incoming connections.
			MvxThread.sleepMillis(10);

		}
	}

	public static void checkParameters(MvxStarter.CheckToken ct) {
		try {
			// Checks the port by binding it and releasing it straight away. setDone runs in
			// finally, so the check completes even when binding fails.
			MvxServerSocket sock = new MvxServerSocket(
					4, p_port, 100);
			sock.close();
		} catch (IOException ex) {
			ct.errorLog(
					"mvx.os.movexExplorer.MEDispatcher Unable to allocate port "
							+ p_port + ": " + ex);
		} finally {
			ct.setDone();
		}
	}

	public void finalCleanup() {
		try {
			serverSocket.close();
		} catch (IOException ex) {
			KQLOG.EX(ex);
		}

	}

	private static void initParameters() {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		p_port = mdir.getMeDispatcherPort();
	}
}
