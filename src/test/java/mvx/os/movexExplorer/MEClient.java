package mvx.os.movexExplorer;

import java.util.Vector;

import mvx.app.common.Interactive;
import mvx.bci.MEConnection;
import mvx.bci.MEServerSocket;
import mvx.dsp.common.GenericDSP;
import mvx.runtime.MvxPool;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * A Movex Explorer client as the tests need one: logs on to the ME dispatcher, gets a session
 * (MVXMOVEXFUNCTION, the subsystem connects back), runs programs in it (MVXRUN), reads what a
 * program shows (MVXREAD) into a panel class and writes the panel back (MVXWRITE).
 */
public class MEClient {

	public final MESocket logon;
	public final MESocket session;
	private final MvxPool pool = new MvxPool();

	public MEClient(String user) throws Exception {
		logon = MEConnection.connectMEPGC("127.0.0.1", ServerProcess.mePort);
		int rc = MEConnection.logonMEPGC(logon, user, "", "", false);
		if (rc != MEConstants.MVXVERIFIED)
			throw new IllegalStateException("logon refused: " + rc);
		MEServerSocket back = MEServerSocket.createMEServerSocket();
		logon.writeInt(MEConstants.MVXMOVEXFUNCTION);
		logon.writeInt(back.getPort());
		session = back.getSocket();
		session.setReadTimeout(30000);
	}

	/** A panel class to read into and write from. */
	public GenericDSP panel(GenericDSP dsp) {
		dsp.WW = new Interactive();
		dsp.setPool(pool);
		dsp.DSPImpl.setPool(pool);
		dsp.DSPImpl.init(pool, dsp.formatName(), dsp.WW, dsp);
		return dsp;
	}

	/** MVXRUN; env is company (3), division (3), language (2). */
	public int run(String program, String env) {
		session.writeInt(MEConstants.MVXRUN);
		MvxRecord r = new MvxRecord(40);
		r.setAlfa(new MvxString(10, env));
		r.setAlfa(new MvxString(10, program));
		session.writeRawData(r.trim());
		return session.readInt();
	}

	/**
	 * MVXREAD: the records the program wrote since the last read. Control records go into the
	 * panel's ME adapter, panel formats into the panel; returns the record names in order.
	 */
	public Vector read(GenericDSP dsp) {
		session.writeInt(MEConstants.MVXREAD);
		if (session.readInt() != 0)
			throw new IllegalStateException("MVXREAD not answered");
		byte[] b = session.readData();
		Vector names = new Vector();
		for (int p = 0; p < b.length;) {
			int len = getInt(b, p);
			byte[] rec = pool.getBuff(len);
			System.arraycopy(b, p + 8, rec, 0, len);
			MvxString name = new MvxString(8);
			MvxRecord mr = new MvxRecord(rec);
			mr.reset();
			mr.getStringAlfa(name);
			String n = name.toStringRTrim();
			names.addElement(n);
			if (n.equals("ICFCMD"))
				dsp.DSPImpl.unloadControlformat(0, rec);
			else if (n.equals("ICFCTL"))
				dsp.DSPImpl.unloadControlformat(1, rec);
			else
				dsp.unloadFormat(n.substring(6), rec);
			p += 8 + len;
		}
		return names;
	}

	/** MVXWRITE of a panel format with the function key; returns the answer. */
	public int write(GenericDSP dsp, String format, char fkey) {
		dsp.WW.PXFKEY = fkey;
		return write(dsp.loadFormat(format).getContents());
	}

	/** MVXWRITE of one record; returns the answer. */
	public int write(byte[] rec) {
		byte[] b = new byte[rec.length + 8];
		putInt(b, 0, rec.length);
		System.arraycopy(rec, 0, b, 8, rec.length);
		session.writeInt(MEConstants.MVXWRITE);
		session.writeData(b);
		return session.readInt();
	}

	/** MVXFREEFORMAT; the answer, null for none. */
	public String freeFormat(String json) throws Exception {
		session.writeInt(MEConstants.MVXFREEFORMAT);
		session.writeData(json.getBytes("UTF-8"));
		int len = session.readInt();
		return len == 0 ? null : new String(session.readData(len), "UTF-8");
	}

	/** Ends the session and logs off (MVXKILLSERVER on both, as the client does). */
	public void end() throws Exception {
		session.writeInt(MEConstants.MVXKILLSERVER);
		session.close();
		MEConnection.disconnect(logon);
	}

	private static int getInt(byte[] b, int p) {
		return ((b[p] & 255) << 24) | ((b[p + 1] & 255) << 16) | ((b[p + 2] & 255) << 8) | (b[p + 3] & 255);
	}

	private static void putInt(byte[] b, int p, int x) {
		for (int i = 0; i < 4; i++)
			b[p + i] = (byte) (x >> ((3 - i) * 8));
	}
}
