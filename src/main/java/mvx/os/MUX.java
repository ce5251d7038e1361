/*
 * Multiplexes many logical byte-stream connections between named VMs over two TCP sockets per peer
 * VM. Each MuxPipe sends its own commands (OPEN_MUX, DATA, CLOSE_MUX, CLOSE_REMOTE) on an out
 * socket and reads replies there, while an InThread reads the peer's commands from the in socket
 * and answers on it. A ClientConnection is one logical connection, addressed by its slot index
 * (localId) in the pipe's connections array and by the peer's slot (remoteId). Writes are batched
 * by MuxOutputStream into DATA frames; incoming frames are queued by storeBuffer and drained by
 * MuxInputStream through fetchBuffer. An AcceptThread, started by the first registerService, binds
 * arriving sockets to pipes, and 4096-byte arrays are recycled through a shared pool; when the
 * target VM is this VM the pipe is local and data is copied straight into the peer connection's
 * queue.
 */
package mvx.os;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/**
 * A full-duplex socket connection multiplexer.
 */
public class MUX {
	private static final boolean SINGLE_SOCKET = false;
	/**
	 * Size of every pooled array and of each MuxOutputStream array, so a stream sends at most 4096
	 * bytes per DATA frame.
	 */
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Initial capacity of both hashtables and initial length of each pipe's connections array.
	 */
	private static final int TABLE_SIZE = 1024;
	/**
	 * Caps the buffer pool and sets the ring length of each connection's queue; because one ring
	 * slot stays empty, a queue holds at most 99 buffers.
	 */
	private static final int MAX_BUFFERS = 100;

	/**
         * Some buffer caching.
         */
        private byte[][] buffers = new byte[MAX_BUFFERS][];
	/**
	 * Number of pooled arrays, held in slots 0..bufferCount-1; read and changed only under the
	 * buffers lock.
	 */
	private int bufferCount = 0;

	private AcceptThread acceptThread = null;
	static final boolean DEBUG = false;
	/**
	 * Codes 91 to 93 are the first int on a newly accepted socket and give its role; 94 to 98
	 * travel on an established pipe.
	 */
	private static final byte OPEN_IN = 91;
	private static final byte OPEN_OUT = 92;
	private static final byte OPEN_INOUT = 93;
	private static final byte OPEN_MUX = 94;
	private static final byte CLOSE_MUX = 95;
	private static final byte DATA = 96;
	private static final byte CLOSE_REMOTE = 97;
	private static final byte CLOSE_LOCAL = 98;
	int serviceCounter = 0;
	/**
	 * One MuxPipe per peer VM id; serviceTable maps service ids to IService handlers.
	 */
	private Hashtable pipeTable = new Hashtable(TABLE_SIZE);
	private Hashtable serviceTable = new Hashtable(TABLE_SIZE);
	private String vmId;

        /**
         * Used by InThread.finalCleanup; getInstance returns null until createInstance has run.
         */
        static MUX singleInstance = null;

        public static MUX getInstance()
        {
          return singleInstance;
        }
        
        public static void createInstance(String vmId)
        {
          singleInstance = new MUX(vmId);
        }
          
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";

	public MUX(String vmId) {
		this.vmId = vmId;
	}

	public String getVMId() {
		return vmId;
	}

	public MuxSocket connect(String vmId, String serviceId) throws IOException {
		return new MuxSocket(openOutPipe(vmId, serviceId));
	}

	/**
	 * Finds or creates the peer's pipe under the pipeTable lock, then marks it local when the id
	 * is ours or opens its sockets; createStreams only opens sockets that are still null, so
	 * repeated calls reuse them. It then asks the peer for serviceId and throws when the peer
	 * answers -1.
	 */
	public ClientConnection openOutPipe(String vmId, String serviceId)
			throws IOException {
		MuxPipe pipe = null;
		synchronized (pipeTable) {
			pipe = (MuxPipe) pipeTable.get(vmId);
			if (pipe == null) {
				pipe = new MuxPipe(vmId);
				pipeTable.put(vmId, pipe);
			}
		}
		if (vmId.equals(this.vmId))
			pipe.setLocal();
		else
			pipe.createStreams();
		return pipe.openOutConnection(serviceId);
	}

	void openInPipe(String vmId) throws IOException {
		MuxPipe pipe = null;
		synchronized (pipeTable) {
			pipe = (MuxPipe) pipeTable.get(vmId);
			if (pipe == null) {
				pipe = new MuxPipe(vmId);
				pipeTable.put(vmId, pipe);
			}
		}
	}

	void removePipe(String vmId) throws IOException {
		synchronized (pipeTable) {
			pipeTable.remove(vmId);
		}
	}

	/**
	 * Each pipe sends CLOSE_REMOTE and waits for the peer's reply before its sockets are closed,
	 * then is removed from the table.
	 */
	public void shutDown() throws IOException {
		Enumeration en = pipeTable.elements();
		while (en.hasMoreElements()) {
			MuxPipe pipe = (MuxPipe) en.nextElement();
			pipe.close();
			removePipe(pipe.vmId);
		}
	}

	/**
	 * The accept thread is created lazily by the first registration, under the serviceTable lock
	 * so only one starts; a later service with the same id replaces the earlier one.
	 */
	public void registerService(IService service) throws IOException {
		synchronized (serviceTable) {
			if (acceptThread == null) {
				acceptThread = new AcceptThread();
				acceptThread.start();
			}
			serviceTable.put(service.getServiceId(), service);
		}
	}

	public void removeService(IService service) {
		synchronized (serviceTable) {
			serviceTable.remove(service.getServiceId());
		}
	}

	/**
	 * Pops the most recently released array, or allocates a new 4096-byte one outside the lock
	 * when the pool is empty.
	 */
	byte[] getBuffer() {
		synchronized (buffers) {
			if (bufferCount > 0)
				return buffers[--bufferCount];
		}
		return new byte[BUFFER_SIZE];
	}

	/**
	 * Once 100 arrays are pooled, further ones are not kept. Null is ignored because a
	 * MuxInputStream has no buffer before its first fetch.
	 */
	void releaseBuffer(byte[] buffer) {
		if (buffer == null)
			return;
		synchronized (buffers) {
			if (bufferCount < MAX_BUFFERS)
				buffers[bufferCount++] = buffer;
		}
	}

	/**
	 * Listens on this VM's registered address and port with a backlog of 100; each accepted socket
	 * sends an int role code and the peer's VM id before it is attached to that peer's pipe.
	 */
	private class AcceptThread extends MvxThread {
		ServerSocket sockServer = null;

		public void runThread() {
			setName("Accept");
			if (!isCondemned())
				try {
					IMDS.VMAddr vma = MDS.getVMAddress(vmId);
					sockServer = new ServerSocket(vma.port, 100, InetAddress
							.getByName(vma.addr));
					while (true) {
						Socket sock = sockServer.accept();
						try {
						sock.setTcpNoDelay(true);
						DataInputStream sockIn = new DataInputStream(sock
								.getInputStream());
						DataOutputStream sockOut = new DataOutputStream(sock
								.getOutputStream());
						int cmd = sockIn.readInt();
						String vmId = sockIn.readUTF();
						MuxPipe pipe = null;
						synchronized (pipeTable) {
							pipe = (MuxPipe) pipeTable.get(vmId);
							if (pipe == null) {
								pipe = new MuxPipe(vmId);
								pipeTable.put(vmId, pipe);
							}
						}
						// Roles are mirrored: the peer's OPEN_IN socket becomes our out socket,
						// its OPEN_OUT socket becomes our in socket with a new InThread, and the
						// reply 0 completes the peer's handshake.
						switch (cmd) {
						case OPEN_IN:
							pipe.setOutStreams(sock, sockIn, sockOut);
							sockOut.writeInt(0);
							break;
						case OPEN_OUT:
							pipe.setInStreams(sock, sockIn, sockOut);
							sockOut.writeInt(0);
							break;
						case OPEN_INOUT:
							pipe.setInStreams(sock, sockIn, sockOut);
							pipe.setOutStreams(sock, sockIn, sockOut);
							sockOut.writeInt(0);
							break;
						default:
							System.err.println("Invalid open cmd" + cmd);
							break;
						}
						} catch (IOException ex) {
							System.err.println("MUX open failed " + ex);
							try {
								sock.close();
							} catch (IOException e) {
							}
						}
					}
				} catch (Exception ex) {
					System.err.println("Could not create MUX Server" + ex);
				}
		}

		/**
		 * Closing the server socket makes a blocked accept throw, which ends runThread.
		 */
		public void finalCleanup() {
			try {
				sockServer.close();
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Reads the peer's commands from a pipe's in socket until the thread is condemned or a close
	 * command arrives; the finally block closes the pipe's sockets on every exit path.
	 */
	private class InThread extends MvxThread {
		MuxPipe pipe;

		InThread(MuxPipe pipe) {
			this.pipe = pipe;
		}

		public void runThread() {
			setName("inThread");
			try {
				while (!isCondemned()) {
					int cmd = pipe.inInStream.readInt();
					switch (cmd) {
					// The peer sends its own local id, which becomes our remoteId, and gets back
					// our new local id, or -1 when the service is not registered.
					case OPEN_MUX: {
						int remoteId = pipe.inInStream.readInt();
						String serviceId = pipe.inInStream.readUTF();
						int localId = pipe.openInConnection(serviceId, remoteId);
						pipe.inOutStream.writeInt(localId);
						pipe.inOutStream.flush();
					}
						break;
					// The id is our localId, because the sender writes the remoteId it holds.
					case CLOSE_MUX:
						int localId = pipe.inInStream.readInt();
						pipe.closeConnection(localId);
						break;
					// Loops because read may return fewer bytes than asked; the pooled array then
					// belongs to the target connection's queue.
					case DATA: {
						int localId2 = pipe.inInStream.readInt();
						int size = pipe.inInStream.readInt();
						int bytesRead = 0;
						byte[] buffer = getBuffer();
						while (bytesRead < size)
							bytesRead += pipe.inInStream.read(buffer, bytesRead,
									size - bytesRead);
						pipe.routeBuffer(localId2, buffer, size);
					}
						break;
					// The peer is shutting down: first CLOSE_LOCAL goes out on our out socket and
					// its ack is awaited, so the peer's InThread stops; only then is CLOSE_REMOTE
					// acked, which releases the peer's blocked close, and the pipe is dropped and
					// closed.
					case CLOSE_REMOTE:
						synchronized (pipe.out) {
							pipe.outOutStream.writeInt(CLOSE_LOCAL);
							pipe.outOutStream.flush();
							pipe.outInStream.readInt();
						}
						pipe.inOutStream.writeInt(0);
						pipe.inOutStream.flush();
						removePipe(pipe.vmId);
						pipe.closeStreams();
						return;
					// Second half of the CLOSE_REMOTE exchange: ack and stop reading; the finally
					// block then closes this pipe's sockets.
					case CLOSE_LOCAL:
						pipe.inOutStream.writeInt(0);
						pipe.inOutStream.flush();
						return;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			} finally {
				try {
					pipe.closeStreams();
				} catch (IOException e) {
					KQLOG.E("MUX.runThread() - Failed to close streams :" + e);
					pipe.isClosed = true;
				}
			}
		}

		public void finalCleanup() {
			try {
				// Relies on createInstance having set the shared instance.
				MUX.getInstance().shutDown();
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Per-peer state: two sockets with their data streams and the table of logical connections.
	 * Locking on the out socket keeps each command and its reply together.
	 */
	public class MuxPipe {
		boolean isClosed = false;

		Socket out;

		Socket in;

		/**
		 * Names read socket then direction: inOutStream writes replies on the in socket,
		 * outInStream reads replies from the out socket.
		 */
		DataOutputStream inOutStream;

		DataOutputStream outOutStream;

		DataInputStream inInStream;

		DataInputStream outInStream;

		String vmId = null;

		/**
		 * Set only when the table is full; see createClientConnection.
		 */
		int connectionCounter = 0;

		/**
		 * Index is the localId and a null slot is free; the array grows by half when every slot is
		 * taken.
		 */
		ClientConnection[] connections = new ClientConnection[TABLE_SIZE];

		boolean isLocal = false;

		MuxPipe(String vmId) throws IOException {
			this.vmId = vmId;
		}

		void setLocal() {
			this.isLocal = true;
		}

		boolean isLocal() {
			return isLocal;
		}

		/**
		 * Returns early when no out socket was ever set. Otherwise it holds the out lock until the
		 * peer has finished its whole CLOSE_REMOTE exchange.
		 */
		synchronized void close() throws IOException {
			if (out == null) {
				System.err.println("Out allready closed");
				return;
			}
			synchronized (out) {
				outOutStream.writeInt(CLOSE_REMOTE);
				outOutStream.flush();
				outInStream.readInt();
			}
			closeStreams();
		}

		/**
		 * Waking every connection's queue lets readers blocked in fetchBuffer see isClosed and
		 * throw.
		 */
		synchronized void closeStreams() throws IOException {
			out.close();
			in.close();
			isClosed = true;
			for (int i = 0; i < connections.length; i++) {
				ClientConnection c = connections[i];
				if (c != null) {
					synchronized (c.bufferQueue) {
						c.bufferQueue.notifyAll();
					}
				}
			}
		}

		/**
		 * Opens each missing socket to the peer's registered address, sends a role code and our VM
		 * id, and expects 0 back; being synchronized, concurrent opens to one VM create each
		 * socket once.
		 */
		synchronized void createStreams() throws IOException {
			IMDS.VMAddr vma = MDS.getVMAddress(vmId);

			if (out == null) {
    			out = new Socket(vma.addr, vma.port);
				out.setTcpNoDelay(true);
				outInStream = new DataInputStream(out.getInputStream());
				outOutStream = new DataOutputStream(out.getOutputStream());
				
				// OPEN_OUT tells the peer it will read our commands from this socket.
				outOutStream.writeInt(OPEN_OUT);
				outOutStream.writeUTF(MUX.this.vmId);
				outOutStream.flush();

				if (outInStream.readInt() != 0)
                                  throw new IOException(FNDMessage.FND0089());
			}
			    if (in == null) {
			    	in = new Socket(vma.addr, vma.port);
				in.setTcpNoDelay(true);
				inInStream = new DataInputStream(in.getInputStream());
				inOutStream = new DataOutputStream(in.getOutputStream());

				// OPEN_IN tells the peer to send its commands to us on this socket, read by the
				// InThread started below.
				inOutStream.writeInt(OPEN_IN);
				inOutStream.writeUTF(MUX.this.vmId);
				inOutStream.flush();

				if (inInStream.readInt() != 0)
                                  throw new IOException(FNDMessage.FND0089());				    
				new InThread(this).start();
			    }
		}

		/**
		 * Called by the accept thread for a peer's OPEN_OUT socket; starting the InThread here
		 * begins reading that peer's commands.
		 */
		synchronized void setInStreams(Socket sock, DataInputStream inStream,
				DataOutputStream outStream) {
			in = sock;
			inInStream = inStream;
			inOutStream = outStream;
			new InThread(this).start();
		}

		synchronized void setOutStreams(Socket sock, DataInputStream inStream,
				DataOutputStream outStream) {
			out = sock;
			outInStream = inStream;
			outOutStream = outStream;
		}

		/**
		 * A frame is DATA, the peer's id, the length and the bytes, written under the out lock so
		 * frames of different connections never interleave. A local pipe copies into a pooled
		 * array because the caller reuses its own, then queues it on the peer connection.
		 */
		void sendBuffer(ClientConnection connection, byte[] buffer, int length)
				throws IOException {
			if (!isLocal) {
				synchronized (out) {
					outOutStream.writeInt(DATA);
					outOutStream.writeInt(connection.remoteId);
					outOutStream.writeInt(length);
					outOutStream.write(buffer, 0, length);
					outOutStream.flush();
				}
			} else {
				byte[] copy = getBuffer();
				System.arraycopy(buffer, 0, copy, 0, length);
				routeBuffer(connection.remoteId, copy, length);
			}
		}

		/**
		 * An empty slot is logged and the buffer is not queued or returned to the pool.
		 */
		void routeBuffer(int localId, byte[] buffer, int length) {
			if (connections[localId] == null) {
				System.err.println("Route error " + localId);
				return;
			}
			connections[localId].storeBuffer(buffer, length);
		}

		/**
		 * Freeing the slot lets createClientConnection hand the id out again.
		 */
		void closeConnection(int localId) {
			synchronized (connections) {
				connections[localId] = null;
			}
		}

		/**
		 * The far end frees its slot (our remoteId), directly when the pipe is local; then our own
		 * slot is freed.
		 */
		void closeConnection(ClientConnection connection) throws IOException {
			if (isClosed) {
					System.err.println("Connection allready closed");
				connections[connection.localId] = null;
			}
			if (!isLocal) {
				synchronized (out) {
					outOutStream.writeInt(CLOSE_MUX);
					outOutStream.writeInt(connection.remoteId);
					outOutStream.flush();
				}
			} else {
				closeConnection(connection.remoteId);
			}
			synchronized (connections) {
				connections[connection.localId] = null;
			}
		}

		/**
		 * Takes the lowest free slot. When none is free the array grows by half and the new id is
		 * the old length, e.g. 1024 slots grow to 1536 and the id is 1024.
		 */
		ClientConnection createClientConnection() {
			ClientConnection connection = new ClientConnection(this);
			synchronized (connections) {
				int localId = -1;
				for (int i = 0; i < connections.length; i++) {
					if (connections[i] == null) {
						localId = i;
						break;
					}
				}
				if (localId < 0) {
					connectionCounter = connections.length;
					if (connectionCounter == connections.length) {
						ClientConnection[] temp = new ClientConnection[connections.length
								+ connections.length / 2];
						System.arraycopy(connections, 0, temp, 0,
								connections.length);
						connections = temp;
					}
					localId = connectionCounter++;
				}
				connection.setLocalId(localId);
				connections[localId] = connection;
				return connection;
			}
		}

		/**
		 * The service callback runs on the calling thread, the InThread for remote opens, before
		 * the id is returned to the opener.
		 */
		int openInConnection(String serviceId, int remoteId) {
			IService service = (IService) serviceTable.get(serviceId);
			if (service == null)
				return -1;
			ClientConnection connection = createClientConnection();
			connection.setRemoteId(remoteId);
			service.clientConnected(new MuxSocket(connection));
			return connection.getLocalId();
		}

		/**
		 * The slot is reserved first so the peer can be told our id; the peer's reply is its own
		 * id for this connection.
		 */
		ClientConnection openOutConnection(String serviceId)
				throws IOException {
			ClientConnection connection = createClientConnection();
			int remoteId = -1;
			if (!isLocal) {
				synchronized (out) {
					outOutStream.writeInt(OPEN_MUX);
					outOutStream.writeInt(connection.getLocalId());
					outOutStream.writeUTF(serviceId);
					outOutStream.flush();
					remoteId = outInStream.readInt();
				}
			} else {
				remoteId = openInConnection(serviceId, connection.getLocalId());
			}
			if (remoteId < 0){
				throw new IOException(FNDMessage.FND0090(serviceId));
			}
			connection.setRemoteId(remoteId);
			return connection;
		}
	}

        /**
         * Incoming buffers sit in a ring between queueStart (next to read) and queueEnd (next to
         * fill); equal indexes mean empty.
         */
        public class ClientConnection {
		MuxPipe pipe;

		/**
		 * 0 waits indefinitely; any other value bounds each wait in milliseconds.
		 */
		int timeout = 0;

		int remoteId;

		int localId;

		int queueStart = 0;

		int queueEnd = 0;

		byte[][] bufferQueue = new byte[MAX_BUFFERS][];

		int[] bufferLengths = new int[MAX_BUFFERS];

		MuxInputStream in;

		MuxOutputStream out;

		ClientConnection(MuxPipe pipe) {
			this.pipe = pipe;
			in = new MuxInputStream(this);
			out = new MuxOutputStream(this);
		}

		int getLocalId() {
			return localId;
		}

		void setLocalId(int localId) {
			this.localId = localId;
		}

		void setRemoteId(int remoteId) {
			this.remoteId = remoteId;
		}

		int getRemoteId() {
			return remoteId;
		}

		public InputStream getInputStream() {
			return in;
		}

		public OutputStream getOutputStream() {
			return out;
		}

		public void setTimeout(int millis) {
			timeout = millis;
		}

		public int getTimeout() {
			return timeout;
		}

		void sendBuffer(byte[] buffer, int length) throws IOException {
			pipe.sendBuffer(this, buffer, length);
		}

		/**
		 * Blocks until a buffer is queued, the pipe closes (IOException), or a timed wait ends
		 * with the queue still empty (InterruptedIOException). The stream's previous array returns
		 * to the pool before the new one is installed, so the stream holds one array at a time.
		 */
		void fetchBuffer() throws IOException {
			byte[] buffer = null;
			int length = 0;
			synchronized (bufferQueue) {
				while (queueStart == queueEnd) {
					try {
						if (timeout == 0)
							bufferQueue.wait();
						else
							bufferQueue.wait(timeout);
					} catch (InterruptedException ex) {
						ex.printStackTrace(System.err);
					}
					// Fail if the pipe was closed while waiting.
					if (pipe.isClosed) {
						throw new IOException(FNDMessage.FND0091());
                                        }
					if ((timeout != 0) && (queueStart == queueEnd))
						throw new InterruptedIOException();
				}
				buffer = bufferQueue[queueStart];
				length = bufferLengths[queueStart];
				bufferQueue[queueStart] = null;
				bufferLengths[queueStart] = 0;
				queueStart = (queueStart + 1) % MAX_BUFFERS;
			}
			releaseBuffer(in.getBuffer());
			in.setBuffer(buffer, length);
		}

		// called from pipe
		void storeBuffer(byte[] buffer, int length) {
			if (((queueEnd + 1) % MAX_BUFFERS) == queueStart)
                          throw new RuntimeException(FNDMessage.FND0092());
			synchronized (bufferQueue) {
				if (((queueEnd + 1) % MAX_BUFFERS) == queueStart) {
					System.err.println("Queue overflow");
                                        throw new RuntimeException(FNDMessage.FND0092());
				}
				bufferQueue[queueEnd] = buffer;
				bufferLengths[queueEnd] = length;
				queueEnd = (queueEnd + 1) % MAX_BUFFERS;
				bufferQueue.notifyAll();
			}
		}

		/**
		 * Frees the slot on both ends; the streams themselves are left untouched.
		 */
		void close() throws IOException {
			pipe.closeConnection(this);
		}
	}

	/**
	 * Serves bytes from the current buffer between offset and length and fetches the next queued
	 * buffer whenever it is used up.
	 */
	private class MuxInputStream extends InputStream {
		ClientConnection connection;

		byte[] buffer = null;

		int offset = 0;

		int length = 0;

		MuxInputStream(ClientConnection connection) {
			this.connection = connection;
		}

		void setBuffer(byte[] buffer, int length) {
			this.buffer = buffer;
			this.length = length;
			offset = 0;

		}

		byte[] getBuffer() {
			return buffer;
		}

		public int available() {
			return Integer.MAX_VALUE;
		}

		public void close() {
		}

		public void mark(int readlimit) {
			throw new UnsupportedOperationException();
		}

		public boolean markSupported() {
			return false;
		}

		/**
		 * Never returns -1; it blocks until data arrives or fetchBuffer throws.
		 */
		public int read() throws IOException {
			while ((buffer == null) || (offset == length)) {
				connection.fetchBuffer();
			}
			return 0xFF & buffer[offset++];
		}

		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		/**
		 * Returns only after all len bytes are copied, across as many buffers as needed; e.g. len
		 * 10 with 4 bytes left copies 4, fetches, then copies 6.
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			int bytesRead = 0;
			while (bytesRead < len) {
				if ((buffer == null) || (offset == length)) {
					connection.fetchBuffer();
				}
				int count = ((length - offset) < (len - bytesRead)) ? (length - offset)
						: (len - bytesRead);
				System.arraycopy(buffer, offset, b, off + bytesRead, count);
				offset += count;
				bytesRead += count;
			}
			return bytesRead;
		}

		public void reset() {
			throw new UnsupportedOperationException();
		}

		public long skip(long n) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Collects bytes in its own 4096-byte array; nothing is sent until flush or until the array
	 * fills.
	 */
	private class MuxOutputStream extends OutputStream {
		byte[] buffer = new byte[BUFFER_SIZE];

		int offset = 0;

		int client = -1;

		ClientConnection connection;

		MuxOutputStream(ClientConnection connection) {
			this.connection = connection;
		}

		public void close() {
		}

		/**
		 * Sends whatever is buffered, even zero bytes, as one frame, then starts again at offset
		 * 0.
		 */
		public void flush() throws IOException {
			connection.sendBuffer(buffer, offset);
			offset = 0;
		}

		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		/**
		 * Copies chunks that fit the remaining space and flushes first when a chunk would fill the
		 * array. E.g. offset 4000 and 200 bytes: l is 96, 4000+96 reaches 4096, so the 4000 bytes
		 * are sent and l becomes 200 at offset 0.
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			int l;
			int bytesWritten = 0;
			while (bytesWritten < len) {
				l = ((BUFFER_SIZE - offset) > (len - bytesWritten)) ? (len - bytesWritten) : (BUFFER_SIZE - offset);
				if ((offset + l) >= BUFFER_SIZE) {
					flush();
					l = ((BUFFER_SIZE - offset) > (len - bytesWritten)) ? (len - bytesWritten) : (BUFFER_SIZE - offset);
				}
				System.arraycopy(b, off + bytesWritten, buffer, offset, l);
				offset += l;
				bytesWritten += l;
			}
		}

		/**
		 * Flushes only when the array is already full, so this method can leave a full 4096 bytes
		 * pending.
		 */
		public void write(int b) throws IOException {
			if (offset < BUFFER_SIZE)
				buffer[offset++] = (byte) b;
			else {
				flush();
				buffer[offset++] = (byte) b;
			}
		}
	}

	/**
	 * clientConnected runs before the opener gets its reply, so blocking in it also holds up that
	 * pipe's other incoming commands.
	 */
	public interface IService {
		String getServiceId();

		void clientConnected(MuxSocket sock);
	}

	/**
	 * Load test: with no second argument it is the server, whose service handlers echo ints; with
	 * two arguments it is the client, opening 1000 connections to the supervisor VM. Both sides
	 * wait until all 1000 are ready, then each connection exchanges 100 ints in order and reports
	 * any mismatch.
	 */
	public static void main(String[] args) {
		final String serviceId = "TransServer";

		final String vmSuper = "SupervisorVM";
		final String vmSubs = "SubsystemVM";
		final MUX muxSuper = new MUX(vmSuper);
		final MUX muxSubs = new MUX(vmSubs);

		final int MAX_CLIENTS = 1000;
		final int LOOP_COUNT = 100;
		// One-element array so the inner classes can change it; also the lock and monitor for both
		// barriers.
		final int[] readyCount = { 0 };
		String argRemote = null;
		if (args.length == 2) {
			argRemote = args[1];
		}
		final String remoteAddr = argRemote;
		if (remoteAddr == null) {
			class ConnectionHandler extends Thread {
				MuxSocket sock = null;

				ConnectionHandler(MuxSocket sock) {
					this.sock = sock;
				}

				/**
				 * Each handler waits until all 1000 have connected, then answers every int read
				 * with its own counter and stops at the first mismatch.
				 */
				public void run() {
					synchronized (readyCount) {
						readyCount[0]++;
						readyCount.notifyAll();
						while (readyCount[0] < MAX_CLIENTS)
							MvxThread.waitObject(readyCount);
					}
					DataInputStream in = sock.getInputStream();
					DataOutputStream out = sock.getOutputStream();
					try {
						int b1;
						int b2 = 0;

						for (int i = 0; i < LOOP_COUNT; i++) {
							b1 = in.readInt();
							out.writeInt(b2);
							out.flush();
							if (b2 != b1) {
								System.err.println("Mismatch at " + b2 + " "
										+ b1);
								break;
							}
							b2++;
						}
						synchronized (readyCount) {
							readyCount[0]--;
							readyCount.notifyAll();
						}
					} catch (Exception ex) {
						ex.printStackTrace(System.err);
					}
				}
			}

			new Object() {
				void startService() {
					try {
						muxSuper.registerService(new IService() {
							public String getServiceId() {
								return serviceId;
							}

							public void clientConnected(MuxSocket sock) {
								new ConnectionHandler(sock).start();
							}
						});
					} catch (IOException ex) {
						ex.printStackTrace(System.err);
					}
				}
			}.startService();
		}
		try {
			Thread.sleep(1000);
		} catch (Exception ex) {
		}
		// Runs only in client mode, since remoteAddr is null on the server.
		for (int i = 0; (remoteAddr != null) && (i < MAX_CLIENTS); i++) {
			final int threadNo = i;
			new Thread() {
				public void run() {
					setName("out" + threadNo);
					try {
						ClientConnection connection = muxSubs.openOutPipe(
														vmSuper, serviceId);
						synchronized (readyCount) {
							readyCount[0]++;
							readyCount.notifyAll();
							while (readyCount[0] < MAX_CLIENTS)
								MvxThread.waitObject(readyCount);
						}
						InputStream in = connection.getInputStream();
						OutputStream out = connection.getOutputStream();
						DataInputStream din = new DataInputStream(in);
						int b1;
						int b2 = 0;
						DataOutputStream dout = new DataOutputStream(out);

						for (int i = 0; i < LOOP_COUNT; i++) {
							dout.writeInt(b2);
							dout.flush();
							b1 = din.readInt();
							if (b1 != b2) {
								System.err.println("Mismatch at " + b2 + " "
										+ b1);
								break;
							}
							b2++;
						}
						dout.flush();
						connection.close();
						synchronized (readyCount) {
							readyCount[0]--;
							readyCount.notifyAll();
						}
					} catch (Exception ex) {
						ex.printStackTrace(System.err);
					}
				}
			}.start();
		}
		// First barrier: the count rises to 1000 as handlers or clients become ready; the second
		// below waits for it to fall back to 0 as each finishes.
		synchronized (readyCount) {
			while (readyCount[0] < MAX_CLIENTS) {
				try {
					readyCount.wait();
				} catch (Exception ex) {
				}
				if (remoteAddr == null)
					System.err.println("Server started " + readyCount[0]);
				else
					System.err.println("Client started " + readyCount[0]);
			}
		}
		System.err.println("All connected");
		synchronized (readyCount) {
			while (readyCount[0] > 0) {
				try {
					readyCount.wait();
				} catch (Exception ex) {
				}
				if (remoteAddr == null)
					System.err.println("Server finished, left " + readyCount[0]);
				else
					System.err.println("Client finished, left " + readyCount[0]);
			}
		}
		// The server sleeps five seconds before exiting; the client shuts down its pipes, sending
		// CLOSE_REMOTE to the server.
		if (remoteAddr == null) {
			System.err.println("All servers ready");
			try {
				MvxThread.sleepSeconds(5);
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		} else {
			System.err.println("All clients ready");
			try {
				muxSubs.shutDown();
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}
		System.exit(0);
	}
}
