/*
 * Socket abstraction that combines typed reads and writes of primitives, byte arrays and UTF
 * strings with flush, close and timeout attributes. Callers can exchange typed data without
 * depending on a concrete socket class.
 */
package mvx.os;

import java.io.IOException;
import java.net.SocketException;

import mvx.util.CString;
import mvx.util.MvxString;

public interface IMvxSocket {

	/**
	 * MDS callers flush after composing each request and before reading the reply.
	 */
	public void flush() throws IOException;

	
	public void close();

	/// InputStream methods

	public int read(byte[] b) throws IOException;

	public int readx(byte[] b, int off, int len) throws IOException;

	public void readSafeBytes(byte b[], int off, int len) throws IOException;

	public int read(byte b[], int off, int len) throws IOException ;

	/**
	 * The typed readers follow DataInput method names, and each must consume exactly what the
	 * matching writer on the peer produced.
	 */
	public boolean readBoolean() throws IOException;

	public byte readByte() throws IOException;

	public int readUnsignedByte() throws IOException;

	public short readShort() throws IOException;

	public int readUnsignedShort() throws IOException;

	public char readChar() throws IOException;

	public int readInt() throws IOException;

	public long readLong() throws IOException;

	public float readFloat() throws IOException;

	public double readDouble() throws IOException;

	public String readUTF() throws IOException;


	/// OutputStream methods

	public void write(byte[] b) throws IOException;
		
	public void write(byte[] b, int off, int len) throws IOException ;
		
	public void write(int b) throws IOException;

	/**
	 * The typed writers follow DataOutput names. A value written by one is read by the matching
	 * reader on the other end; for example, MDS pairs writeInt with readInt and writeUTF with
	 * readUTF to frame its commands.
	 */
	public void writeBoolean(boolean v) throws IOException;

	public void writeByte(byte v) throws IOException;

	public void writeChar(char v) throws IOException;

	public void writeDouble(double v) throws IOException;

	public void writeFloat(float v) throws IOException;

	public void writeInt(int v) throws IOException;

	public void writeLong(long v) throws IOException;

	public void writeShort(short v) throws IOException;

	public void writeUTF(String s) throws IOException;

	/**
	 * These overloads accept the project's own string types as well as String.
	 */
	public void writeUTF(CString s) throws IOException;

	public void writeUTF(MvxString s) throws IOException;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Attributes methods
	//
	//
	///////////////////////////////////////////////////////////////////////////////////////////////

	public void setSoTimeout(int timeout) throws SocketException ;

	public int getSoTimeout() throws SocketException;

	public int getSocketType();

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
