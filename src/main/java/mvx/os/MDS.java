/*
 * Service directory that maps each service id to the set of VM ids ("addr:port") providing it. The
 * VM that calls createInstance holds the table and registers an MDS service with MUX, and each
 * connecting client gets its own Service thread that answers integer commands over a MuxSocket.
 * Other VMs obtain a Client from getInstance, which connects to the supervisor address at the
 * supervisor port plus one and sends the same commands. releaseInstance ends the Client's session.
 * The supervisor address and port are read from the directory when the class loads.
 */
package mvx.os;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;

public class MDS implements IMDS {

	static String p_superAddr = "127.0.0.1";
	static int p_superPort = 6500;
	static String vmSuper;

	public static IMDS getInstance() throws IOException {
		// Returns the local table when this VM created it; otherwise each call opens a new Client
		// connection.
		return singleInstance == null ? (IMDS) new MDS.Client() : (IMDS) singleInstance;
	}

	public static void releaseInstance(IMDS inst) {
		if (inst instanceof Client)
			((Client)inst).close();
	}

	public static void createInstance() {
		singleInstance = new MDS();
		singleInstance.initInstance();
	}

	Hashtable serviceTable = new Hashtable();
	static MDS singleInstance = null;
	static final String serviceId = "MDS";

	private MDS() {
	}

	private void initInstance() {
		try {
			// An IOException from registration is ignored; the table is still usable in this VM
			// through getInstance.
			MUX.getInstance().registerService(new MUX.IService() {
				public String getServiceId() { return serviceId; }
				public void clientConnected(MuxSocket sock) {
					new Service(sock).start();
				}
			});
		} catch (IOException ex) {}
	}


	static MvxHashtable vmTable = new MvxHashtable(10);

	public static VMAddr getVMAddress(String vmId) {
		synchronized (vmTable) {

			VMAddr vmAddr = (VMAddr)vmTable.get(vmId);
		
			if (vmAddr != null) {
				return vmAddr;
			}
		
			int i = vmId.indexOf(':');
		
			String addr = vmId.substring(0, i);
			int port = Integer.parseInt(vmId.substring(i + 1));
		
			vmAddr = new VMAddr(addr, port);
		
			return vmAddr;
		}
	}

	public static String getVMId(String addr, int port) {
		return addr + ":" + port;
	}
	
	public static String getVMId(int port) {
		try {
			return InetAddress.getLocalHost().getHostAddress() + ":" + port;
		} catch (UnknownHostException ex) {
			KQLOG.EX(ex);
			return null;
		}
	}
	
	/**
	 * Returns null for a service id that was never registered.
	 */
	public Enumeration findServiceProvider(String serviceId) {
		MvxHashtable h = null;
		synchronized (serviceTable) {
			h = (MvxHashtable)serviceTable.get(serviceId);
			if (h == null)
				return null;
		}
		return h.elements();
	}

	public void registerServiceProvider(String vmId, String serviceId) {
		MvxHashtable h = null;

		KQLOG.D("RegisterServiceProvider " + vmId + " " + serviceId);

		synchronized (serviceTable) {
			h = (MvxHashtable)serviceTable.get(serviceId);
			if (h == null) {
				h = new MvxHashtable(5);
				serviceTable.put(serviceId, h);
			}
			// Keyed by vmId, so registering the same provider twice keeps a single entry.
			h.put(vmId, vmId);
		}
	}

	public void deregisterServiceProvider(String vmId, String serviceId) {
		KQLOG.D("DeRegisterServiceProvider " + vmId + " " + serviceId);
		MvxHashtable h = null;
		synchronized (serviceTable) {
			h = (MvxHashtable)serviceTable.get(serviceId);
			if (h == null)
				return;
			h.remove(vmId);
		}
	}

	static final int REGISTER_SERVICE = 1;
	static final int FIND_SERVICE = 2;
	static final int DEREGISTER_SERVICE = 3;

	private static class Client implements IMDS {
		MuxSocket sock;
		Client() throws IOException {
			this.sock = MUX.getInstance().connect(vmSuper, serviceId);
		}

		/**
		 * The returned enumeration reads the reply lazily. Each hasMoreElements reads an int: 1
		 * means another id follows, while the end marker 2 or an I/O error ends the list. The
		 * caller must drain it before sending another command on this socket.
		 */
		public Enumeration findServiceProvider(String serviceId) throws IOException {
			sock.writeInt(FIND_SERVICE);
			sock.writeUTF(serviceId);
			sock.flush();
			return new Enumeration() {
				public boolean hasMoreElements() {
					try {
						return sock.readInt() == 1;
					} catch (IOException ex) {
						return false;
					}
				}
				public Object nextElement() {
					try {
						return sock.readUTF();
					} catch (IOException ex) {
						return null;
					}
				}
			};
		}
		public void registerServiceProvider(String vmId, String serviceId) throws IOException {
			sock.writeInt(REGISTER_SERVICE);
			sock.writeUTF(vmId);
			sock.writeUTF(serviceId);
			sock.flush();
			// Reads and discards the 0 acknowledgement so that the next command starts at a reply
			// boundary.
			sock.readInt();
		}
		public void deregisterServiceProvider(String vmId, String serviceId) throws IOException {
			sock.writeInt(DEREGISTER_SERVICE);
			sock.writeUTF(vmId);
			sock.writeUTF(serviceId);
			sock.flush();
			sock.readInt();
		}
		public void close() {
			try {
				// release the socket at the service side
				sock.writeInt(98);
				sock.close();
			} catch (Exception ex) {
				KQLOG.EX(ex);
			}
		}
		
	}

	private class Service extends MvxThread {
		MuxSocket sock;
		public Service(MuxSocket sock) {
			this.setName("MDS.Service");
			this.sock = sock;
		}
		public void runThread() {
			try {
				while (true) {
				int i = sock.readInt();
				switch (i) {
					case REGISTER_SERVICE :
						{
							String vmId = sock.readUTF();
							String serviceId = sock.readUTF();
							registerServiceProvider(vmId, serviceId);
							sock.writeInt(0);
							sock.flush();
							break;
						}
					case FIND_SERVICE :
						{
							String serviceId = sock.readUTF();
							Enumeration en = findServiceProvider(serviceId);
							if (en != null) {
								while (en.hasMoreElements()) {
									// A 1 precedes each id, which is what the client's
									// hasMoreElements expects.
									sock.writeInt(1);
									String vmId = (String)en.nextElement();
									sock.writeUTF(vmId);
								}
							}
							// end of list
							sock.writeInt(2);
							sock.flush();
							break;
						}
					case DEREGISTER_SERVICE :
						{
							String vmId = sock.readUTF();
							String serviceId = sock.readUTF();
							deregisterServiceProvider(vmId, serviceId);
							sock.writeInt(0);
							sock.flush();
							break;
						}
					// 98 is the client's close command and ends this thread.
					case 98 :
						return;
					default:
						// An unknown command gets no reply; the loop keeps reading.
						KQLOG.E("MDS.Service: Invalid command");
						break;
				}
				}
			} catch (Exception ex) {
				// Any exception ends this service thread after it is logged.
				KQLOG.EX(ex);
			}
		} 		
	}

	public static String version;

	private static void initParameters() {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		p_superAddr = mdir.getSupervisorAddress();
		p_superPort = mdir.getSupervisorPort();
		// The directory listens one above the supervisor port; for example, port 6500 gives
		// "addr:6501".
		vmSuper = getVMId(p_superAddr, p_superPort + 1);
	}


	static {
	    // Runs at class load, so vmSuper is set before any Client is created.
	    initParameters();
		version =  "$Revision: /main/DEV_12/SP_12.4.6/6 $";
	};
}
