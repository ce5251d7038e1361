/*
 * Wraps an MESocket so that each client read and write is also copied, as a tagged record, to a
 * separate script socket. Each record is a one-byte tag (IN_BYTES, OUT_BYTES, IN_INT or OUT_INT),
 * then a 4-byte big-endian int, then the data itself for byte records. The constructor opens the
 * script socket, and close shuts it before the client socket. Script-side exceptions in the record
 * methods are printed rather than thrown.
 */
package mvx.os.movexExplorer;

import java.io.IOException;
import java.net.Socket;

import mvx.os.MvxSocket;
import mvx.runtime.MvxPool;
import mvx.util.KQLOG;
import mvx.util.MvxIntVector;

public class METestSocket extends MESocket {

	// put into bytestream first for input/output
	public static final int IN_BYTES = 1;
	public static final int OUT_BYTES = 2;
	public static final int IN_INT = 3;
	public static final int OUT_INT = 4;

	private final static boolean DEBUG = false;

	/** Socket to which the recorded data flow is copied **/
	private MvxSocket script = null;

	public void flush() {
		try {
			script.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	void openScript(String addr, int port) throws IOException {
		if (KQLOG.debF)
			KQLOG.D("OpenScript " + addr + ":" + port);
		// A second call keeps the existing script socket, so only the first address given takes
		// effect.
		if (script != null)
			return;
		script = new MvxSocket(0, addr, port);
	}

	/**
	 * Method closeFile Description Flushes and closes the script socket
	 **/
	void closeFile() {
		if (script == null)
			return;
		try {
			script.flush();
			script.close();
			script = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public METestSocket(Socket s, int scriptPort) throws IOException {
		super(s);
		openScript(s.getInetAddress().getHostAddress(), scriptPort);
	}

	public METestSocket(Socket s, String addr, int port) throws IOException {
		super(s);
		openScript(addr, port);
	}

	/**
	 * The record holds the requested count and the whole returned buffer, so it mirrors what the
	 * caller receives.
	 */
	public byte[] readData(int cChars, MvxPool pool) {
		byte[] buff = super.readData(cChars, pool);
		try {
			script.write(IN_BYTES);
			putInt(cChars);
			script.write(buff);
			script.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buff;
	}

	public byte[] readData(int cChars) {
		byte[] buff = super.readData(cChars);
		try {
			script.write(IN_BYTES);
			putInt(cChars);
			script.write(buff);
			script.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buff;
	}

	/**
	 * The parent's chunk headers go through the overridden writeIntWithoutFlush, so they are
	 * recorded as OUT_INT entries first. The whole buffer then follows as one OUT_BYTES record.
	 */
	public void writeData(byte[] buffer, MvxPool pool, MvxIntVector breakPoints) {
		super.writeData(buffer, pool, breakPoints);
		try {
			script.write(OUT_BYTES);
			putInt(buffer.length);
			script.write(buffer);
			script.flush();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parent's length header is recorded as an OUT_INT entry before this OUT_BYTES record.
	 */
	public void writeData(byte[] buffer) {
		super.writeData(buffer);
		try {
			script.write(OUT_BYTES);
			putInt(buffer.length);
			script.write(buffer);
			script.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds an IN_BYTES record without touching the client socket.
	 */
	public void writeTestData(byte[] buffer) {
		try {
			script.write(IN_BYTES);
			putInt(buffer.length);
			script.write(buffer);
			script.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes big-endian; for example, x = 258 gives the bytes 0, 0, 1, 2.
	 */
	public void putInt(int x) {
		try {

			for (int i = 0; i < 4; i++)
				script.write((x >> ((3 - i) * 8)) & 0xff);
			script.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeIntWithoutFlush(int x) {
		super.writeIntWithoutFlush(x);
		try {
			script.write(OUT_INT);

			for (int i = 0; i < 4; i++)
				script.write((x >> ((3 - i) * 8)) & 0xff);
			script.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeTestInt(int x) {
		try {
			script.write(IN_INT);
			for (int i = 0; i < 4; i++)
				script.write((x >> ((3 - i) * 8)) & 0xff);
			script.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * At end of stream the parent marks the socket done and returns 0, and that 0 is still
	 * recorded.
	 */
	public int readInt() {
		int x = super.readInt();
		try {
			script.write(IN_INT);
			for (int i = 0; i < 4; i++)
				script.write((x >> ((3 - i) * 8)) & 0xff);
			script.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return x;
	}

	/**
	 * The script is flushed and closed before the client socket closes.
	 */
	public void close() {
		closeFile();
		super.close();
	}

	public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
