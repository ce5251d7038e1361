package mvx.os;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Set;

import mvx.runtime.FNDMessage;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.KeyRing;
import mvx.util.MvxString;

/**
 * Socket with buffered Data streams. Sockets of type > 0 run the KeyRing
 * handshake when the streams are opened: the accepted (server) side runs the
 * in handshake, which always starts by writing a boolean, the connecting
 * (client) side runs the out handshake, which reads it.
 */
public class MvxSocket extends Socket implements IMvxSocket {
	private static final String CONCEPT_Trusted = "fnd.MvxSocket.Trust";

	private int socketType;
	private Set certs = null;
	private boolean serverSide = false;
	private boolean handshake = true;
	private DataInputStream in = null;
	private DataOutputStream out = null;

	/**
	 * Connects to host:port and opens the streams (with the out handshake on
	 * type > 0).
	 */
	public MvxSocket(int type, String host, int port) throws IOException {
		this(type, host, port, true);
	}

	/**
	 * Connects to host:port; handshake false skips the out handshake (the
	 * other side is a type 0 server socket).
	 */
	public MvxSocket(int type, String host, int port, boolean handshake) throws IOException {
		super(host, port);
		socketType = type;
		this.handshake = handshake;
		openStreams();
	}

	/**
	 * Connects with type 1 to the dispatchers (they accept on type > 0).
	 */
	public MvxSocket(String host, int port) throws IOException {
		this(1, host, port, true);
	}

	/**
	 * Unconnected socket for MvxServerSocket.implAccept; certs are the DNs
	 * allowed by the in handshake (null = any known key).
	 */
	MvxSocket(int type, Set certs) {
		super();
		socketType = type;
		this.certs = certs;
		serverSide = true;
	}

	/**
	 * Creates the buffered Data streams over the connected socket and runs
	 * the KeyRing handshake on type > 0.
	 */
	public void openStreams() throws IOException {
		boolean open = false;
		try {
			setTcpNoDelay(true);
			in = new DataInputStream(new BufferedInputStream(super.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(super.getOutputStream()));
			if (socketType > 0) {
				HandshakeLogger logger = new HandshakeLogger();
				if (serverSide) {
					if (!KeyRing.inHandshake(in, out, socketType, certs, logger)) {
						KQLOG.E("Handshake failed for incoming connection from " + getRemoteSocketAddress());
						throw new IOException(FNDMessage.FND0054(String.valueOf(getRemoteSocketAddress())));
					}
				} else if (handshake) {
					if (!KeyRing.outHandshake(in, out, logger)) {
						KQLOG.E("Handshake failed for outgoing connection to " + getRemoteSocketAddress());
						throw new IOException(FNDMessage.FND0132(String.valueOf(getRemoteSocketAddress())));
					}
				}
			}
			open = true;
		} finally {
			if (!open)
				close();
		}
	}

	public int getSocketType() {
		return socketType;
	}

	public DataInputStream getDataInputStream() {
		return in;
	}

	public DataOutputStream getDataOutputStream() {
		return out;
	}

	public void flush() throws IOException {
		out.flush();
	}

	/** Flushes what is buffered, then closes the socket. */
	public void close() {
		try {
			if (out != null && !isClosed())
				out.flush();
		} catch (IOException e) {
			if (KQLOG.debF) KQLOG.D("MvxSocket.close flush: " + e);
		}
		try {
			super.close();
		} catch (IOException e) {
			if (KQLOG.debF) KQLOG.D("MvxSocket.close: " + e);
		}
	}

	/// InputStream methods

	public int read(byte[] b) throws IOException {
		return in.read(b);
	}

	public int readx(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public void readSafeBytes(byte b[], int off, int len) throws IOException {
		in.readFully(b, off, len);
	}

	public int read(byte b[], int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public int readUnsignedByte() throws IOException {
		return in.readUnsignedByte();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public int readUnsignedShort() throws IOException {
		return in.readUnsignedShort();
	}

	public char readChar() throws IOException {
		return in.readChar();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public float readFloat() throws IOException {
		return in.readFloat();
	}

	public double readDouble() throws IOException {
		return in.readDouble();
	}

	public String readUTF() throws IOException {
		return in.readUTF();
	}

	/** Same encoding as readUTF. */
	public String readString() throws IOException {
		return in.readUTF();
	}

	/** Reads what writeUTFN wrote: a boolean (true = not null), then the UTF. */
	public String readUTFN() throws IOException {
		if (!in.readBoolean())
			return null;
		return in.readUTF();
	}

	/** Reads what writeStringArray wrote: count (-1 = null), then the nullable strings. */
	public String[] readStringArray() throws IOException {
		int len = in.readInt();
		if (len < 0)
			return null;
		String[] s = new String[len];
		for (int i = 0; i < len; i++)
			s[i] = readUTFN();
		return s;
	}

	/// OutputStream methods

	public void write(byte[] b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public void writeByte(byte v) throws IOException {
		out.writeByte(v);
	}

	public void writeChar(char v) throws IOException {
		out.writeChar(v);
	}

	/** Each char as two bytes, high byte first. */
	public void writeChars(String s) throws IOException {
		out.writeChars(s);
	}

	public void writeDouble(double v) throws IOException {
		out.writeDouble(v);
	}

	public void writeFloat(float v) throws IOException {
		out.writeFloat(v);
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		out.writeLong(v);
	}

	public void writeShort(short v) throws IOException {
		out.writeShort(v);
	}

	public void writeUTF(String s) throws IOException {
		out.writeUTF(s);
	}

	public void writeUTF(CString s) throws IOException {
		out.writeUTF(s.toString());
	}

	public void writeUTF(MvxString s) throws IOException {
		out.writeUTF(s.toString());
	}

	/** Same encoding as writeUTF. */
	public void writeString(String s) throws IOException {
		out.writeUTF(s);
	}

	/** Nullable string: a boolean (true = not null), then the UTF. */
	public void writeUTFN(String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null)
			out.writeUTF(s);
	}

	/** Count (-1 for a null array), then each element as writeUTFN. */
	public void writeStringArray(String[] s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(s.length);
		for (int i = 0; i < s.length; i++)
			writeUTFN(s[i]);
	}

	private static class HandshakeLogger implements KeyRing.IHandshakeLogger {
		public void concept(String msg) {
			if (KQLOG.debF)
				KQLOG.concept(CONCEPT_Trusted, msg);
		}

		public void E(String msg) {
			KQLOG.E(msg);
		}

		public void D(String msg) {
			if (KQLOG.debF)
				KQLOG.D(msg);
		}
	}
}
