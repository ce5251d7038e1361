package mvx.os;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;

import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxString;

/**
 * IMvxSocket over one multiplexed MUX connection. The MUX streams buffer
 * themselves; flush() sends the buffered data as one MUX block.
 */
public class MuxSocket implements IMvxSocket {
	private MUX.ClientConnection connection;
	private DataInputStream in;
	private DataOutputStream out;
	private boolean pending = false;

	public MuxSocket(MUX.ClientConnection connection) {
		this.connection = connection;
		in = new DataInputStream(connection.getInputStream());
		out = new DataOutputStream(connection.getOutputStream());
	}

	public DataInputStream getInputStream() {
		return in;
	}

	public DataOutputStream getOutputStream() {
		return out;
	}

	public void flush() throws IOException {
		pending = false;
		out.flush();
	}

	/** Sends what is still written but not flushed, then closes the connection. */
	public void close() {
		try {
			// an empty MUX block would be read as data by the other side
			if (pending)
				flush();
		} catch (IOException e) {
			KQLOG.EX(e);
		}
		try {
			connection.close();
		} catch (IOException e) {
			KQLOG.EX(e);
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

	/// OutputStream methods

	public void write(byte[] b) throws IOException {
		pending = true;
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		pending = true;
		out.write(b, off, len);
	}

	public void write(int b) throws IOException {
		pending = true;
		out.write(b);
	}

	public void writeBoolean(boolean v) throws IOException {
		pending = true;
		out.writeBoolean(v);
	}

	public void writeByte(byte v) throws IOException {
		pending = true;
		out.writeByte(v);
	}

	public void writeChar(char v) throws IOException {
		pending = true;
		out.writeChar(v);
	}

	public void writeDouble(double v) throws IOException {
		pending = true;
		out.writeDouble(v);
	}

	public void writeFloat(float v) throws IOException {
		pending = true;
		out.writeFloat(v);
	}

	public void writeInt(int v) throws IOException {
		pending = true;
		out.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		pending = true;
		out.writeLong(v);
	}

	public void writeShort(short v) throws IOException {
		pending = true;
		out.writeShort(v);
	}

	public void writeUTF(String s) throws IOException {
		pending = true;
		out.writeUTF(s);
	}

	public void writeUTF(CString s) throws IOException {
		writeUTF(s.toString());
	}

	public void writeUTF(MvxString s) throws IOException {
		writeUTF(s.toString());
	}

	/// Attributes

	/** Read timeout in ms, 0 = wait for ever; a timeout throws InterruptedIOException. */
	public void setSoTimeout(int timeout) throws SocketException {
		connection.setTimeout(timeout);
	}

	public int getSoTimeout() throws SocketException {
		return connection.getTimeout();
	}

	/** MUX connections have no key ring handshake. */
	public int getSocketType() {
		return 0;
	}
}
