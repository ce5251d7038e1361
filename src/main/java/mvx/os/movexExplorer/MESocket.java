package mvx.os.movexExplorer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Set;

import mvx.os.wm.PerfMon;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxPool;
import mvx.util.KQLOG;
import mvx.util.KeyRing;
import mvx.util.MvxIntVector;

/**
 * Abstraction of MVX socket that is aware of client state.
 **/
public class MESocket implements KeyRing.IHandshakeLogger {
	/**
	 * Every MESocket instance adds one to socket_counter when constructed. It removes that one
	 * exactly once, through close, closeThrow or finalize. The inUse flag guards both sides so the
	 * count cannot change twice.
	 */
	private Socket socket;
	private BufferedOutputStream out = null;
	private BufferedInputStream in = null;

	public final static int STREAM_BUFFER_SIZE = 2048;
	public final static int ME_BUFFER_SIZE = 128 * 1024;

	private final static boolean DEBUG = false;

	private int clientVersion = 0;
	private String clientType = "";
	private boolean trusted = false;
	private boolean done = false;
	private static final String CONCEPT_Trusted = "fnd.MESocket.Trust";

	private int doneCount = 0;

	/**
	 * Shared by all instances and reported as the "socket.me.count" counter. It reads as the
	 * number of MESocket instances not yet closed.
	 */
	private static int socket_counter = 0;
	private boolean inUse = false;

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/20 $";

	static {
		PerfMon.registerCounter("socket.me.count", new PerfMon.ICounter() {
			@Override
			public long getValue() {
				return socket_counter;
			}
		});
	}

	/**
	 * Constructor MESocket: Wraps the client socket in buffered streams
	 * 
	 * @param s
	 *            Socket for client connection
	 **/
	public MESocket(Socket s) throws IOException {
		socket = s;
		out = new BufferedOutputStream(socket.getOutputStream(),
				STREAM_BUFFER_SIZE);
		in = new BufferedInputStream(socket.getInputStream(), STREAM_BUFFER_SIZE);
		// Nagle is disabled so that small framed writes, such as a single 4-byte int, leave as
		// soon as they are flushed.
		socket.setTcpNoDelay(true);
		if (!inUse) {
			inUse = true;
			socket_counter++;
		}
	}

	@Override
	public void finalize() {
		if (inUse) {
			KQLOG.W("Closing MvxSocket on finalize! " + toString());
			close();
		}
	}

	public String toString() {
		if (socket != null) {
			return "LOCAL:" + getLocalAddress() + ":" + socket.getLocalPort()
					+ " REMOTE:" + getInetAddress() + ":" + socket.getPort();
		} else {
			return "MESocket: socket is null!!!";
		}
	}

	public void setDone(boolean d) {
		done = d;
	}

	/**
	 * Each call made while done is set increases doneCount. hasData uses that count to give up on
	 * a peer that has reached end of stream.
	 */
	public boolean isDone() {
		if (done)
			doneCount++;
		return done;
	}

	public void setTrusted(boolean trustMe) {
		trusted = trustMe;
	}

	public boolean isTrusted() {
		return trusted;
	}

	public void setClientVersion(int version) {
		clientVersion = version;
	}

	public int getClientVersion() {
		return clientVersion;
	}

	public void setClientType(String type) {
		clientType = type;
	}

	public String getClientType() {
		return clientType;
	}

	/**
	 * Method flush Description Flushes the output stream
	 **/
	public void flush() {
		try {
			out.flush();
		} catch (Exception e) {
			closeThrow("Exception during flush in MESocket", e);
		}
	}

	/**
	 * Method close Description Closes the socket
	 **/
	public void close() {
		// The counter is released before the close is attempted. closeThrow checks inUse again, so
		// a failing close does not decrement it a second time.
		if (inUse) {
			inUse = false;
			socket_counter--;
		}
		try {
			socket.close();
		} catch (Exception e) {
			closeThrow("Exception during close in MESocket", e);
		}
	}

	/**
	 * This method always throws. Code after a call to it in a catch block does not run. The thrown
	 * exception keeps the original cause and carries the remote address, or "<N/A>" if the address
	 * could not be read.
	 */
	void closeThrow(String message, Throwable t) {
		if (inUse) {
			inUse = false;
			socket_counter--;
		}
		String remoteAddr = "<N/A>";
		try {
			remoteAddr = socket.getInetAddress().toString();
			socket.close();
		} catch (Exception nested) {
			// Ignore nested exception
		}

		// No throws clause is declared, so ClientLostException propagates as an unchecked
		// exception through every read and write method.
		throw new ClientLostException(remoteAddr, FNDMessage.FND0052(message,
				remoteAddr), t);
	}

	public boolean isClosed() {
		return !inUse;
	}

	public Socket getSocket() {
		return socket;
	}

	/****************************
	 * Routines for ME data transfer
	 ****************************/

	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	/**
	 * Method readData*: Routines for data reads. Variants without a byte count
	 * first read the count as an int.
	 * 
	 * @return byte[]: The data array that was read
	 **/
	public byte[] readData(MvxPool pool) {
		return readData(readInt(), pool);
	}

	/**
	 * Method readData
	 * 
	 * @param cChars
	 *            int Number of bytes to read
	 * @param pool
	 *            MvxPool from where to allocate the data
	 * @return byte[]: The data array that was read
	 **/
	public byte[] readData(int cChars, MvxPool pool) {
		// A negative count returns null without reading. A count of zero returns the pool buffer
		// without reading anything.
		if (cChars < 0)
			return null;
		byte[] buff = pool.getBuff(cChars);
		try {
			int nrOfBytes = 0;
			int rc;
			// Short reads are accumulated until cChars bytes have arrived. At end of stream the
			// loop stops early, and the rest of the buffer is left as the pool returned it.
			while (nrOfBytes < cChars) {
				rc = in.read(buff, nrOfBytes, cChars - nrOfBytes);
				if (rc == -1) {
					break;
				}
				nrOfBytes += rc;
			}
		} catch (Exception e) {
			closeThrow("Exception during readData in MESocket", e);
		}
		return buff;
	}

	public byte[] readData() {
		return readData(readInt());
	}

	public byte[] readData(int cChars) {
		if (cChars < 0)
			return null;
		byte[] buff = new byte[cChars];
		try {
			int nrOfBytes = 0;
			int rc;
			// accumulate until end of stream.
			while (nrOfBytes < cChars) {
				rc = in.read(buff, nrOfBytes, cChars - nrOfBytes);
				if (rc == -1) {
					break;
				}
				nrOfBytes += rc;
			}
		} catch (Exception e) {
			closeThrow("Exception during readData in MESocket", e);
		}
		return buff;
	}

	/**
	 * Method writeData*: Routines for data writes. The data is preceded by its
	 * length.
	 * 
	 * @param buffer
	 *            byte[] The data to write
	 **/
	public void writeData(byte[] buffer) {
		// The length is written without a flush, so the length and the data leave together on the
		// single flush below.
		writeIntWithoutFlush(buffer.length);
		try {
			out.write(buffer, 0, buffer.length);
			out.flush();
		} catch (Exception e) {
			closeThrow("Exception during writeData in MESocket", e);
		}
	}

	/**
	 * Method writeRawData: Write data and do not write out any length field
	 * 
	 * @param buffer
	 *            byte[] data to be sent
	 **/
	public void writeRawData(byte[] buffer) {
		try {
			out.write(buffer, 0, buffer.length);
			out.flush();
		} catch (Exception e) {
			closeThrow("Exception during writeRawData in MESocket", e);
		}
	}

	public void writeData(byte[] buffer, MvxPool pool, MvxIntVector breakPoints) {
		int pointer = 0;
		try {
			// Each segment is framed as an int 0, then its length, then its bytes. Breakpoints 100
			// and 250 send 100 bytes and then 150 bytes. Bytes after the last breakpoint are not
			// sent.
			for (int i = 0; i < breakPoints.getNrOfValidElements(); i++) {
				writeIntWithoutFlush(0);
				writeIntWithoutFlush(breakPoints.get(i) - pointer);
				out.write(buffer, pointer, breakPoints.get(i) - pointer);
				pointer = breakPoints.get(i);
				out.flush();
			}
		} catch (Exception e) {
			closeThrow("Exception during writeData in MESocket", e);
		}
		// The buffer goes back to the pool only after every segment has been written.
		if (pool != null)
			pool.releaseBuff(buffer);
	}

	/**
	 * Method writeIntWithoutFlush: Writes 4 bytes
	 * 
	 * @param x
	 *            int to be sent
	 **/
	public void writeIntWithoutFlush(int x) {
		// Big-endian, most significant byte first. For example, 258 is sent as 00 00 01 02.
		try {
			for (int i = 0; i < 4; i++) {
				out.write((x >> ((3 - i) * 8)) & 0xff);
			}
		} catch (Exception e) {
			closeThrow("Exception during writeIntWithoutFlush in MESocket", e);
		}
	}

	/**
	 * Method writeInt: Writes 4 bytes and flushes the socket buffer
	 * 
	 * @param x
	 *            int to be sent
	 **/
	public void writeInt(int x) {
		writeIntWithoutFlush(x);
		try {
			out.flush();
		} catch (Exception e) {
			closeThrow("Exception during writeInt in MESocket", e);
		}
	}

	/**
	 * Method readInt Reads an int.
	 * 
	 * @return int: number read
	 **/
	public int readInt() {
		// Reads 4 bytes big-endian. If the stream ends part way, done is set, the bytes already
		// read are dropped, and 0 is returned. That 0 cannot be told apart from a real zero.
		int cChars = 0;
		int shift = 24;
		while (shift >= 0) {
			try {
				int cCharsTmp = in.read();
				if (cCharsTmp >= 0) {
					cChars |= cCharsTmp << shift;
					shift -= 8;
				} else {
					setDone(true);
					return 0;
				}
			} catch (Exception e) {
				closeThrow("Exception during readInt in MESocket", e);
				return 0;
			}
		}
		return cChars;
	}

	public boolean hasData(int len) throws IOException {
		// isDone counts its own calls. Once done is set, this throws from the 11th isDone call
		// onward.
		if (isDone() && doneCount > 10) {
			throw new IOException(FNDMessage.FND0053());
		}
		return in.available() >= len;
	}

	/**
	 * Method serverHandshake: We act as server
	 * 
	 * @param certs
	 *            Set passed on to the incoming key ring handshake
	 * @exception IOException
	 *                On handshake failure
	 **/
	public void serverHandshake(Set certs) throws IOException {
		// The data streams wrap the same buffered streams, so the handshake bytes share their
		// buffers with later framed traffic.
		if (!KeyRing.inHandshake(new DataInputStream(in),
				new DataOutputStream(out),
				4, certs, this)) {
			KQLOG.E("MNE Handshake failed for incoming connection from "
					+ socket.getRemoteSocketAddress());
			// Closing first releases the counter before the failure is reported.
			close();
			throw new IOException(FNDMessage.FND0054(socket
					.getRemoteSocketAddress().toString()));
		} else if (KQLOG.debF) {
			KQLOG.D("MNE incoming handshake succeeded from "
					+ socket.getRemoteSocketAddress());
		}
	}

	/**
	 * Method clientHandshake: We act as client
	 * 
	 * @exception IOException
	 *                On handshake failure
	 **/
  public void clientHandshake() throws IOException {
		if (!KeyRing.outHandshake(new DataInputStream(in),
				new DataOutputStream(out), this)) {
			KQLOG.E("MNE Handshake failed for outgoing connection to "
					+ socket.getRemoteSocketAddress());
			close();
			throw new IOException(FNDMessage.FND0054(socket
					.getRemoteSocketAddress().toString()));
		} else if (KQLOG.debF) {
			KQLOG.D("MNE outgoing handshake succeeded to "
					+ socket.getRemoteSocketAddress());
		}
	}

	public void setReadTimeout(int i) throws SocketException {
		socket.setSoTimeout(i);
	}

	/**
	 * Handshake logger callbacks. Debug and concept output appear only when KQLOG.debF is set.
	 */
	@Override
	public void D(String message) {
		if (KQLOG.debF)
			KQLOG.D(message);
	}

	@Override
	public void E(String message) {
		KQLOG.E(message);
	}

	@Override
	public void concept(String message) {
		if (KQLOG.debF)
			KQLOG.concept(CONCEPT_Trusted, message);
	}

}
