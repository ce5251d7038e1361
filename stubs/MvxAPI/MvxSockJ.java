// Stand-in for MvxAPI.MvxSockJ, the Java MI client of Intentia's MvxAPI (MvxSock), which no
// registry serves: logs on through the MIDispatcher (logon block, CHG / NGCONOK / NOK answer),
// connects to the MI job and exchanges transactions as UTF-16 strings with an int byte length,
// the wire format of mvx.os.wm.MIDispatcher and mvx.app.common.MIBatch.
package MvxAPI;

import java.io.IOException;
import java.util.StringTokenizer;

import mvx.os.MvxSocket;

public class MvxSockJ {

	/** MIDispatcher port. */
	private int port;
	/** Application name sent in the logon block. */
	private String appName = "";

	/** Connection to the MI job, null when not logged on. */
	private MvxSocket sock;

	private String lastError = "";

	/**
	 * Sets the MIDispatcher port to log on through (mvxInit gives its address). Password encryption
	 * (useCrypt, cryptKey) is not supported; the logon block carries the password as the
	 * MIDispatcher's LOGON command reads it.
	 */
	public int mvxSetup(String addr, int port, String appName, int useCrypt, String cryptKey) {
		this.port = port;
		this.appName = appName == null ? "" : appName;
		return 0;
	}

	/**
	 * Logs on to the MI program pgm as user; returns 0 when connected, otherwise 1 with the cause
	 * in mvxGetLastError.
	 */
	public int mvxInit(String addr, String user, String pwd, String pgm) {
		if (sock != null)
			mvxClose();
		MvxSocket disp = null;
		try {
			disp = new MvxSocket(2, addr, port);
			byte[] logon = new byte[149];
			put(logon, 0, 5, "LOGON");
			put(logon, 5, 32, ""); // no company/division: the user's default
			put(logon, 37, 16, user);
			put(logon, 53, 16, pwd);
			put(logon, 69, 32, pgm);
			put(logon, 101, 32, appName);
			// this client's address: the dispatcher relays the stream (NGCONOK) unless it is told
			// not to (boot.api.proxy) and the address is the one it sees, then it answers CHG
			put(logon, 133, 16, disp.getLocalAddress().getHostAddress());
			disp.writeInt(logon.length);
			disp.write(logon, 0, logon.length);
			disp.flush();
			int len = disp.readInt();
			if (len < 0 || len > 4096)
				throw new IOException("invalid answer length " + len);
			byte[] b = new byte[len];
			disp.readSafeBytes(b, 0, len);
			String resp = new String(b, "ASCII");
			if (resp.startsWith("CHG")) {
				// Not proxied: connect to the job on its subsystem (addr,port,portId)
				StringTokenizer st = new StringTokenizer(resp.substring(3).trim(), ",");
				String jobAddr = st.nextToken();
				int jobPort = Integer.parseInt(st.nextToken().trim());
				int portId = Integer.parseInt(st.nextToken().trim());
				disp.close();
				disp = null;
				sock = new MvxSocket(2, jobAddr, jobPort, false);
				sock.writeInt(portId);
				sock.flush();
				int rc = sock.readInt();
				if (rc != 0) {
					lastError = "MI job " + pgm + " did not accept the connection (rc=" + rc + ")";
					sock.close();
					sock = null;
					return 1;
				}
			} else if (resp.startsWith("NGCONOK")) {
				// Proxied: the dispatcher connection now leads to the job
				sock = disp;
				disp = null;
			} else {
				lastError = resp.startsWith("NOK") ? resp.substring(3).trim() : "Unexpected logon answer: " + resp;
				return 1;
			}
			lastError = "";
			return 0;
		} catch (Exception e) {
			lastError = "Logon to " + addr + ":" + port + " failed: " + e;
			if (sock != null) {
				sock.close();
				sock = null;
			}
			return 1;
		} finally {
			if (disp != null)
				disp.close();
		}
	}

	/**
	 * Sends a transaction and returns the first answer, or null on a connection error.
	 */
	public String mvxTrans(String send) {
		if (sock == null) {
			lastError = "Not connected";
			return null;
		}
		try {
			sock.writeInt(send.length() * 2);
			sock.writeChars(send);
			sock.flush();
		} catch (IOException e) {
			lastError = "Send failed: " + e;
			return null;
		}
		return mvxRecv();
	}

	/**
	 * Receives the next answer (after a REP answer), or null on a connection error.
	 */
	public String mvxRecv() {
		if (sock == null) {
			lastError = "Not connected";
			return null;
		}
		try {
			int len = sock.readInt();
			if (len < 0)
				throw new IOException("invalid answer length " + len);
			byte[] b = new byte[len];
			sock.readSafeBytes(b, 0, len);
			return new String(b, "UTF-16BE");
		} catch (IOException e) {
			lastError = "Receive failed: " + e;
			return null;
		}
	}

	public String mvxGetLastError() {
		return lastError;
	}

	/**
	 * Ends the MI program and closes the connection.
	 */
	public int mvxClose() {
		if (sock == null)
			return 0;
		try {
			String send = "CLOSE";
			sock.writeInt(send.length() * 2);
			sock.writeChars(send);
			sock.flush();
		} catch (IOException e) {
			lastError = "Close failed: " + e;
		}
		sock.close();
		sock = null;
		return 0;
	}

	/** Puts s, blank padded or cut to len, as ASCII at off ('?' for other characters). */
	private static void put(byte[] b, int off, int len, String s) {
		if (s == null)
			s = "";
		for (int i = 0; i < len; i++) {
			char c = i < s.length() ? s.charAt(i) : ' ';
			b[off + i] = (byte)(c < 128 ? c : '?');
		}
	}
}
