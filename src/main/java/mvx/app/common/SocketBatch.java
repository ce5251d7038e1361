/*
 * Runs a batch job over a socket handed over for portId. accept waits for the connection, and the
 * read and write methods then pass data straight to it. finalCleanup closes the socket after the
 * inherited cleanup, so accept must succeed before any I/O call, and the socket stays in use until
 * cleanup.
 */
package mvx.app.common;

import java.io.IOException;

import mvx.os.MvxSocket;
import mvx.os.MvxThreadGroup;
import mvx.os.wm.MvxSubs;
import mvx.os.wm.PortResolver;
import mvx.util.KQLOG;

public class SocketBatch extends Batch {
	public int portId=-1;
	MvxSocket sock;
	public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	
	public boolean accept() {
		KQLOG.D("PortResolver starting "+portId);
		// The resolver is reached through the current thread's group, which must be an
		// MvxThreadGroup whose owner is an MvxSubs; a thread in any other group fails the casts.
		PortResolver portRes = ((MvxSubs)((MvxThreadGroup)Thread.currentThread().getThreadGroup()).getOwner()).getPortRes();
		sock = portRes.waitSocket(portId);
		KQLOG.D("PortResolver finished "+portId);
	
		if (sock == null)
			return false;
		
		// acknowledge the connection to the peer
		try {
			sock.writeInt(0);
			sock.flush();
		} catch (Exception ex) {
			// A failed acknowledgement counts as a failed accept, but sock stays set, so
			// finalCleanup still closes it.
			return false;
		}

		KQLOG.D("Accept finished "+portId);
		return true;

	}

	public int readBytes(byte[] buffer, int lenTotal) {
		try {
			boolean local = buffer == null || buffer.length < lenTotal;
			if (local)
				buffer = new byte[lenTotal];

			int lenRead, lenSock;
			// Loops because one read may return fewer bytes than asked; lenTotal 100 might arrive
			// as 60 and then 40. A negative count means the stream ended early, and the method
			// returns -1.
			for (lenSock=0; lenSock < lenTotal;lenSock+=lenRead) {
				lenRead = sock.read(buffer,  lenSock,lenTotal-lenSock);
				if (lenRead < 0)
					return -1;
			}
				
			return local ? -1 : lenSock;
		} catch (Exception ex) {
			return -1;
		}
		
	}
	public int writeBytes(byte[] buffer) {
		return writeBytes(buffer, 0, buffer.length);
	}

	public int writeBytes(byte[] buffer, int length) {
		return writeBytes(buffer, 0, length);
	}

	public int writeBytes(byte[] buffer, int offset, int length) {
		try {
			sock.write(buffer, offset, length);
		} catch (Exception ex) {
			return -1;
		}
		
		return length;
	}

	public String readUTF() throws IOException {
		return sock.readUTF();
	}

	public void writeUTF(String s) throws IOException {
		sock.writeUTF(s);
	}

	public short readShort() throws IOException {
		return sock.readShort();
	}

	public void writeShort(short s) throws IOException {
		sock.writeShort(s);
	}

	public int readInt() throws IOException {
		return sock.readInt();
	}

	public void writeInt(int s) throws IOException {
		sock.writeInt(s);
	}

	public void flush() throws IOException {
		sock.flush();
	}
	
	public void close() throws IOException {
		sock.flush();
	}

	public void finalCleanup() {
		super.finalCleanup();
		
		if (sock != null) {
			sock.close();
			sock = null;
		}
	}
	
	
	
	public class PARAM {
		public byte[] in;
		public int inSize;
		
		public byte[] out;
		public int outSize;
				
	}
	
}
