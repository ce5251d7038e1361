package mvx.os.wm;

import java.util.Vector;

import mvx.os.MvxSocket;

/**
 * Miniature client for calling MI's
 *
 */
public class QuickMICall {

	private MvxSocket socket;

	/**
	 * Connect to an MI.
	 *
	 * @param pgm The MI to connect to.
	 *
	 * @return A QuickMICall instance or null if there was a problem connecting to the MI.
	 */
	public static QuickMICall connect(String pgm) {
		try {
			// The supersedes handshake replies with a port and a port id. The new socket goes to
			// the same host and sends portId first, which PortResolver uses to hand it to the
			// waiting side. Any failure returns null.
			SysEntry se = MvxSupervisor.getSubs("",4);
			MvxSocket sock = se.getSocket();
			sock.writeInt(4);
			sock.writeInt(4);
			sock.writeUTF(SysParms.getSYUSR());
			sock.writeUTF(pgm);
			sock.writeInt(0);
			sock.writeUTF("");
			sock.flush();
			int port = sock.readInt();
			int portId = sock.readInt();
			MvxSupervisor.freeSubs(se);
			String addr = sock.getInetAddress().getHostAddress();
			MvxSocket socket = new MvxSocket(2,
					addr,port,false);
			socket.writeInt(portId);
			socket.flush();
			return new QuickMICall(socket);
		} catch (Exception e) {
			return null;
		}
	}

	private QuickMICall(MvxSocket socket) {
		this.socket = socket;
	}

	/**
	 * Sends a command to the connected MI.
	 *
	 * @param send The string to send to the MI like in a MIExec().
	 *
	 * @return A string array with the lines that were output from the MI,
	 * or null on failure.
	 */
	public String[] trans(String send) {
		try {
			// The length is in bytes: writeChars sends two bytes per char, so "ABC" is sent as
			// length 6.
			socket.writeInt(send.length() * 2);
			socket.writeChars(send);
			socket.flush();
			Vector v = new Vector();
			String ans;
			do {
				int nrBytes;
				int recvLen = 0;
				// Zero-length frames are skipped, with a 10 ms pause between reads.
				while (recvLen == 0) {
					recvLen = socket.readInt();
					Thread.sleep(10);
				}
				// The buffer starts at no more than 8192 bytes and doubles up to recvLen as data
				// arrives.
				byte[] recvBuff = new byte[Math.min(recvLen, 8192)];
				nrBytes = 0;
				while (nrBytes < recvLen) {
					if (nrBytes == recvBuff.length) {
						byte[] grown = new byte[(int) Math.min(
								(long) recvBuff.length * 2, recvLen)];
						System.arraycopy(recvBuff, 0, grown, 0, nrBytes);
						recvBuff = grown;
					}
					nrBytes += socket.read(recvBuff, nrBytes, recvBuff.length - nrBytes);
				}

				// An odd trailing byte is dropped, because recvLen / 2 rounds down.
				char[] c = new char[recvLen / 2];
				for(int i = 0;i < recvLen / 2;i++) {
					// Responses are encoded as big-endian 16-bits UTF characters
					c[i] = (char)(((recvBuff[i*2] & 0xff) << 8) | (recvBuff[i*2+1] & 0xff));
				}
				ans = new String(c);
				// Add blank filler to each element
				ans = ans + "                                   ";
				v.addElement(ans);
			} while (ans.startsWith("REP"));
			String s[] = new String[v.size()];
			for (int i = 0;i < s.length;i++) {
				s[i] = (String)v.elementAt(i);
			}
			return s;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Ends the connection to the MI.
	 */
	public void close() {
		try {
			String send = "CLOSE";
			// Uses the same framing as trans. After close, socket is null, so a later trans
			// returns null.
			socket.writeInt(send.length() * 2);
			socket.writeChars(send);
			socket.flush();
			socket.close();
			socket = null;
		} catch (Exception e) {
		} // ignore exceptions here
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";
}
