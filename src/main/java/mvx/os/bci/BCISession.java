/*
 * Runs one BCI session: a program request is read from the server connection, the named program is
 * started through PGC on a BCIBuffer, and records are then relayed between that buffer and an
 * optional interactive client socket. If the connection succeeds, the constructor opens the server
 * socket and starts a BCISessionStartup thread, whose run() drives the command loop. MVXREAD
 * frames the buffer's pending records into one package for the client. MVXWRITE splits a client
 * package into records for the buffer. endProgram either closes the client with an ENDSSN record
 * or answers the server through returnMessage, and endSession releases the user reservation and
 * closes both sockets.
 */
package mvx.os.bci;

import com.intentia.movex.mpd.common.MPD;
import com.intentia.movex.mpd.protocol.messages.ErrorMessage;
import com.intentia.movex.mpd.protocol.messages.ExecuteRequest;
import com.intentia.movex.mpd.protocol.messages.ExecuteResponse;
import com.intentia.movex.mpd.protocol.messages.IMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;

import mvx.dsp.common.ASFormatConverter;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.PGC;
import mvx.os.movexExplorer.MEConstants;
import mvx.os.movexExplorer.MEPGC;
import mvx.os.movexExplorer.MESocket;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxSubs;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxPool;
import mvx.tst.common.ScriptSession;
import mvx.util.KQLOG;
import mvx.util.MvxIntVector;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;

public class BCISession
{

	/**
	 * socket is the interactive client connection, opened lazily in run() and nulled by endProgram
	 * so the next pass reconnects; socka is the server connection that carries the ExecuteRequest
	 * in and the response out.
	 */
	private MESocket socket, socka;
	private String uid;
	/**
	 * Shared by all sessions; 1 selects a 20-byte MVXRUN header and a 281-byte ICFCTL record, any
	 * other value selects 40 and 562.
	 */
	public static int charMode = MEConstants.MECHARMODE;
	/**
	 * Set by MVXTESTDATA, passed to PGC in initBCI, and cleared after one MVXRUN.
	 */
	private String test_data = null;
	/**
	 * The startup thread whose completion startProgram waits for; endProgram replaces it unless
	 * the buffer reports interactive-to-end.
	 */
	private BCISessionStartup meStart;
	/**
	 * Upper bound on run() loop passes; lowered to 1 in the non-interactive branches and after the
	 * loop, and raised by MVXTESTDATA so one more command is read.
	 */
	int nStart = 2;
	private MvxSubs owner = null;
	private BCIBuffer bciBuffer;
	private BCIDataHolder data;
	/**
	 * When set, returnMessage sends ErrorMessage 2001 with this text instead of any program
	 * result.
	 */
	private String fatalError = null;
	public String logMessage = "";
	private int clientVersion;

	public BCISession(InetAddress ip, int port, String uid, MvxSubs owner, boolean isTrusted, int clientVersion) {
		this.owner = owner;
		this.uid = uid;
		this.clientVersion = clientVersion;
		try {
			KQLOG.C(128, "mvx.os.bci.BCISession - create new Socket port:" + port + " ip:" + ip);
			socka = new MESocket(new Socket(ip, port));
			socka.setClientVersion(clientVersion);
			// The leading 0 identifies the protocol, as for the client socket in run(), and must
			// precede the handshake.
			socka.writeInt(0);
			if (isTrusted) {
				KQLOG.C(128, "mvx.os.bci.BCISession - shake hands to establish trust " + port + " ip:" + ip);
				socka.serverHandshake(MEPGC.getCertificates());
			}
		} catch (IOException e) {
			// On failure bciBuffer and meStart stay null, so no startup thread runs and the user
			// reservation is released here.
			KQLOG.EX("Unable to connect to BCI Server!", e);
			if (socka != null)
				socka.close();
			owner.unReserveUser();
			return;
		}

		// The buffer must exist before BCISessionStartup, because that constructor starts the
		// thread that calls run(), which reads bciBuffer at once.
		bciBuffer = new BCIBuffer(this);
		meStart = new BCISessionStartup();
	}

	public void run() {
		boolean done = false;
		// The label lets MVXRUN leave the loop without setting done, so the end-of-session cleanup
		// below is skipped and the program keeps running.
		l1 : for (int i = 0; i < nStart && !done; i++) {
			int cmd = -1;

			// Three sources of the command: a nonzero mode with filter 1 reads it from the client
			// socket; filter 3, set by initBCI, takes the buffer mode itself; otherwise command 0
			// runs initBCI. In the last two, nStart drops to 1 so this pass is the last.
			if (bciBuffer.getMode() != 0 && bciBuffer.getFilterType() == 1) {
				if (socket == null) {
					// (Re)connect to the client
					try {
						KQLOG.C(128, "mvx.os.bci.BCISession - PORT=" + data.getMEIP() + ":" + data.getMEPort());
						socket = new MESocket(MEPGC.createSocket(data.getMEIP(), data.getMEPort()));
						socket.setClientVersion(clientVersion);
						// protocol identification
						socket.writeInt(0);
						if (MEPGC.isTrusted("BCI")) {
							socket.clientHandshake();
						}
						// The server gets its response only after the client connection is up,
						// just before commands are read from it.
						returnMessage();
						KQLOG.C(128, "Now we go interactive");
					} catch (Exception e) {
						KQLOG.EX("Failed to connect to client (mvx.os.bci.BCISession - PORT=" + data.getMEIP() + ":" + data.getMEPort() + ")", e);
						// With fatalError set and socket still null, endProgram reaches
						// returnMessage, which sends ErrorMessage 2001; the RuntimeException then
						// ends the startup thread.
						try {
							fatalError = "Can't connect to MovexExplorer.";
							endProgram();
						} catch (Exception e2) {
							KQLOG.EX("Failed to end called program", e2);
						}
						throw new RuntimeException(e.toString());
					}
				}
				cmd = socket.readInt();
				// In filter 1 a client command of 0 is handled as 2, which ends the session.
				if (bciBuffer.getFilterType() == 1 && cmd == 0) {
					cmd = 2;
				}
			} else if (bciBuffer.getFilterType() == 3) {
				nStart = 1;
				cmd = bciBuffer.getMode();
			} else {
				nStart = 1;
				cmd = 0;
			}

			switch (cmd) {
				case 0 :
					initBCI();
					bciBuffer.setMode(1);
					
					break;
				case 2 :
					done = true;
					// done both stops the loop and triggers the socket flush, endSession and
					// buffer stop after it.
					bciBuffer.setMode(2);
					
					break;
				case 3 :
					
					break;
				case 921346 : // MVXRUN
					// In filter 1 only the MVXRUN header is consumed and acknowledged; otherwise
					// doMVXRUN hands the run request to the buffer.
					if (bciBuffer.getFilterType() == 1) {
						initINTERACTIVE();
						
						break l1;
					} else {
						doMVXRUN();
					}
					
					break l1;
				case 47635 : // MVXREAD
					doMVXREAD();
					
					break;
				case 1298713 : // MVXWRITE
					// The shown doMVXWRITE always returns true, so this sets done to false and the
					// loop continues.
					done = !doMVXWRITE();
					
					break;
				case 3487634 :
					if (KQLOG.debF)
						KQLOG.C(128, "BCISession:MVXENDPGMSVR!");
					socket.flush();
					done = true;
					
					break;
				case 91289182 :
					if (KQLOG.debF)
						KQLOG.C(128, "BCISession:MVXKILLSERVER");
					done = true;
					socket.flush();
					
					break;
				case 999999 : // MVXTESTDATA
					doMVXTESTDATA();
					
					break;
				case 23978612 :
					KQLOG.E("MVXFLUSH encountered!!! (should not happen)");
					
					break;
				default :
					// this should never happen.
					System.err.println("Stop in MESession " + cmd);
					done = true;
			}
		}
		// Any later call to run() is limited to a single pass.
		nStart = 1;
		if (done) {
			if (socket != null)
				socket.flush();
			endSession();
			bciBuffer.stop();
			ScriptSession.stop();
		}
	}

	public void initINTERACTIVE() {
		// Reads and discards the MVXRUN header, 20 or 40 bytes by charMode, then acknowledges with
		// 0.
		int size = (charMode == 1) ? 20 : 40;
		socket.readData(size);
		socket.writeInt(0);
	}

	public void initBCI() {
		// Blocks on socka for one ExecuteRequest, builds the data holder from its properties and
		// starts the program through PGC. An IOException ends the session, and a missing program,
		// empty uid or empty environment string closes socka without starting anything.
		if (KQLOG.debF) {
			KQLOG.C(128, "mvx.os.bci.BCISession.intBCI()-Waiting for BCI XML!");
		}
		ExecuteRequest req = new ExecuteRequest();
		MPD mpd = null;
		try {
			InputStream is = socka.getSocket().getInputStream();
			DataInputStream dis = new DataInputStream(is);
			dis.readInt(); //Discard the package type.
			//Already know its an ExecuteRequest
			
			req.deserialize(dis);
			mpd = req.getMPD();
		} catch (IOException e) {
			endSession();
			return;
		}
		KQLOG.C(128, "XML:\n" + mpd.toXML());
		// Now, we need to get the program from the xml string and start it
		data = new BCIDataHolder();
		BCIProgram pgm = new BCIProgram(mpd.MainProgram);
		data.setPrograms(pgm);
		data.setCONO(mpd.getProperty("CONO"));
		data.setDIVI(mpd.getProperty("DIVI"));
		data.setLang(mpd.getProperty("LANG"));
		if (mpd.isInteractive()) {
			data.setMEIP(mpd.getInteractiveHost());
			data.setMEPort(mpd.getInteractivePort());
		}

		data.setProgramName(mpd.MainProgram.Name);

		// Filter 3 makes later run() passes take their command from the buffer mode instead of the
		// socket.
		bciBuffer.setFilter(3);
		data.setUID(uid);
		if (KQLOG.debF)
			KQLOG.C(128, "BCISession - CONO=" + data.getCONO());
		bciBuffer.setDataHolder(data);
		String program = data.getProgramName();
		// The three values are concatenated, e.g. CONO "100", DIVI "AAA", LANG "GB" give
		// "100AAAGB".
		String env_data = data.getCONO() + data.getDIVI() + data.getLang();

		if (program == null || uid.equals("") || env_data.equals("")) {
			socka.close();
			return;
		}
		if (KQLOG.debF) {
			KQLOG.C(128, "mvx.os.bci.BCISession.initBCI - program:" + program + ":");
			KQLOG.C(128, "mvx.os.bci.BCISession.initBCI - uid:" + uid + ":");
			KQLOG.C(128, "mvx.os.bci.BCISession.initBCI - env_data:" + env_data + ":");
			KQLOG.C(128, "mvx.os.bci.BCISession.initBCI - test_data:" + test_data + ":");
		}
		KQLOG.C(128, "BCISession - Try to start " + program + " in BCI mode.");

		new PGC(bciBuffer, program, uid, env_data, test_data);
	}

	/**
	 * Package sizes handed to the pooled socket write; cleared after every send.
	 */
	private MvxIntVector packageSizeContr = new MvxIntVector(5, 5);

	/**
	 * Takes every buffer the program has produced and sends them as one package, each preceded by
	 * a 4-byte big-endian length and a 4-byte mode: 19 for all but the last, 20 for the last. For
	 * buffers of 10 and 5 bytes the total is 31, with headers (10,19) at 0 and (5,20) at 18.
	 */
	public void doMVXREAD() {
		if (KQLOG.debF) {
			KQLOG.C(128, "MVXREAD!");
		}

		MvxPool pool = null;
		int length = 0;
		int bufferPointer = 0;

		pool = bciBuffer.getPool();
		if (KQLOG.debF)
			KQLOG.C(128, "BCISession: trying serverRead()");
		MvxVector accumulatedBuffers = bciBuffer.serverRead();
		if (accumulatedBuffers == null)
			return;
		// Each buffer is sent with an 8 byte header: its length and its mode
		int packageLength = 0;
		// Starts at 0 on every call, so only entry 0 is set, holding the total package length.
		int nrOfPackages = 0;
		for (Enumeration e = accumulatedBuffers.elements(); e.hasMoreElements();) {
			byte[] buffer = (byte[]) e.nextElement();
			length += buffer.length + 8;
			packageLength += buffer.length + 8;
		}

		/*
		 Send the size of the package as control information
		 */
		if (packageLength > 0) {
			packageSizeContr.set(nrOfPackages++, length);
			packageSizeContr.incValidElements();
		}

		// All available buffers are sent as one package
		byte[] sendBuffer;

		if (pool != null)
			sendBuffer = pool.getBuff(length);
		else
			sendBuffer = new byte[length];

		for (Enumeration e = accumulatedBuffers.elements(); e.hasMoreElements();) {
			byte[] buffer = (byte[]) e.nextElement();
			int mode;

			if (e.hasMoreElements())
				mode = 19;
			else
				mode = 20;

			putBufferInt(buffer.length, sendBuffer, bufferPointer);
			putBufferInt(mode, sendBuffer, bufferPointer + 4);

			try {
				System.arraycopy(buffer, 0, sendBuffer, bufferPointer + 8, buffer.length);
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			bufferPointer += buffer.length + 8;
		}

		// Send the packet to be written to  network

		if (pool != null) {
			socket.writeData(sendBuffer, pool, packageSizeContr);
		} else {
			socket.writeIntWithoutFlush(0);
			socket.writeData(sendBuffer);
		}

		packageSizeContr.reset();
	}

	public boolean doMVXWRITE() {

		if (KQLOG.debF) {
			KQLOG.C(128, "MVXWRITE!");
		}

		MvxPool pool = bciBuffer.getPool();
		byte[] buffer;

		if (pool != null)
			buffer = socket.readData(pool);
		else
			buffer = socket.readData();

		socket.writeInt(0); // Data have been read

		int bufferPointer = 0;
		MvxString ms = new MvxString(12);
		MvxRecord mr = new MvxRecord(buffer);

		mr.setCharMode(charMode);

		while (bufferPointer < buffer.length) {
			if (buffer.length - bufferPointer < 8) {
				KQLOG.E("BCISession.doMVXWRITE() - incomplete record header at offset " + bufferPointer);
				break;
			}
			int length = getBufferInt(buffer, bufferPointer);

			// For a 20-byte package at offset 0, a length of 15 exceeds the 12 bytes left after
			// the header and stops the walk.
			if (length < 0 || length > buffer.length - bufferPointer - 8) {
				KQLOG.E("BCISession.doMVXWRITE() - invalid record length " + length + " at offset " + bufferPointer);
				break;
			}

			if (length == 0) {
				bufferPointer += 8;
				bciBuffer.serverFlush();
				continue;
			}
			// The first 12 characters after the header are the record id; the ICFCMD *ENV and *BYE
			// forms are dropped instead of forwarded.
			mr.bufferPointer = bufferPointer + 8;
			mr.getStringAlfa(ms);
			String s = ms.toStringRTrim();
			if (s.equals("ICFCMD  *ENV") || s.equals("ICFCMD *BYE") || s.equals("ICFCMD  *BYE")) {
				// these commands are not passed on
			} else {
				byte[] subBuffer;
				if (pool != null)
					subBuffer = pool.getBuff(length);
				else
					subBuffer = new byte[length];

				try {
					System.arraycopy(buffer, bufferPointer + 8, subBuffer, 0, length);
					bciBuffer.serverWrite(subBuffer);
					recordTrace(subBuffer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			bufferPointer += length + 8;
		}
		// Only copies were forwarded, so the received package can go back to the pool.
		if (pool != null)
			pool.releaseBuff(buffer);

		return true;

	}

	public void doMVXTESTDATA() {
		// Reads 40 bytes as test data using the platform default charset, acknowledges, and grants
		// the loop one extra pass for the following command.
		if (KQLOG.debF)
			KQLOG.C(128, "MVXTESTDATA!");

		byte[] buffer = socket.readData(40);
		test_data = new String(buffer);
		socket.writeInt(0);
		nStart++;
	}

	public void doMVXRUN() {
		// Requires the current thread group to be an MvxThreadGroup owned by a GenericVM; during
		// shutdown the client socket is closed and nothing is read. Otherwise it reads the two
		// 10-character names, acknowledges, and sends a filled ICFCTL record to the buffer.
		if (KQLOG.debF)
			KQLOG.C(128, "MVXRUN!");

		if (((GenericVM) ((MvxThreadGroup) Thread.currentThread().getThreadGroup()).getOwner()).getShutdown() == true) {
			socket.close();
			return;
		}
		if (KQLOG.debF) {
			KQLOG.C(128, "charMode = " + ((charMode == 1) ? "EBCDIC" : "UNICODE"));
		}
		int size = (charMode == 1) ? 20 : 40;
		byte[] buffer = socket.readData(size);

		MvxString env = new MvxString(10);
		MvxString pgm = new MvxString(10);
		MvxRecord mr = new MvxRecord(buffer);
		mr.setCharMode(charMode);
		mr.reset();

		mr.getStringAlfa(env);
		mr.getStringAlfa(pgm);

		int ICFCTLlen = (charMode == 1) ? 281 : 562;

		MvxPool pool = null;
		byte[] ICFCTL = null;
		pool = bciBuffer.getPool();

		if (pool != null)
			ICFCTL = pool.getBuff(ICFCTLlen);
		else
			ICFCTL = new byte[ICFCTLlen];
		socket.writeInt(0); // Data have been read
		String program = pgm.toStringRTrim().toUpperCase();
		String env_data = env.toStringRTrim().toUpperCase();
		if (KQLOG.debF) {
			KQLOG.C(128, "mvx.os.bci.BCISession.doMVXRUN - program=" + program + "'");
			KQLOG.C(128, "mvx.os.bci.BCISession.doMVXRUN - env_data='" + env_data + "'");
		}
		// Fills every byte with 64 when charMode is 1, otherwise each byte pair with 0,32, before
		// the id is written at the start.
		if (charMode == 1) {
			for (int i = 0; i < ICFCTL.length; i++)
				ICFCTL[i] = 64;
		} else {
			for (int i = 0; i + 1 < ICFCTL.length; i += 2) {
				ICFCTL[i] = 0;
				ICFCTL[i + 1] = 32;
			}
		}
		MvxRecord IcfctlRec = new MvxRecord(ICFCTL);
		MvxString Xorcid = new MvxString(10);
		Xorcid.moveLeftPad("ICFCTL");
		IcfctlRec.setCharMode(charMode);
		IcfctlRec.reset();
		IcfctlRec.setAlfa(Xorcid);
		bciBuffer.serverWrite(IcfctlRec.getContents());
		// Make sure the test data string is only used once !!!
		test_data = null;

	}

	//###############   Helper methods.    ##############

	private static int getBufferInt(byte[] buffer, int bufferPointer) {
		// Reads 4 bytes big-endian; negative bytes are lifted by 256 so sign extension does not
		// spill into higher bits. Bytes 0,0,1,2 give 258.
		int cChars = 0;
		int cCharsTmp;

		for (int i = 0; i < 4; i++) {
			cCharsTmp = buffer[i + bufferPointer];
			cCharsTmp = (cCharsTmp < 0) ? 256 + cCharsTmp : cCharsTmp;
			cChars |= cCharsTmp << (3 - i) * 8;
		}
		return cChars;
	}

	private static void putBufferInt(int x, byte[] buffer, int bufferPointer) {

		for (int i = 0; i < 4; i++) {
			buffer[i + bufferPointer] = (byte) ((x >> (3 - i) * 8) & 0xFF);
		}

	}

	private static void recordTrace(byte block[]) {
		// Traces the record format of a written record
		String format = ASFormatConverter.EBCDICToString(block, 1, 8);
		if (KQLOG.debF) {
			KQLOG.C(128, " Got record " + format);
		}

	}

	//************************************************************************************

	public void endSession() {
		// Reached from run(), initBCI and the thread's finalCleanup; a close failure on socka is
		// only printed.
		owner.unReserveUser();
		if (socket != null)
			socket.close();
		if (socka != null) {
			try {
				socka.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void startProgram() {
		// Reads meStart once, so a replacement by endProgram does not change which object is
		// waited on; an interrupt restores the flag and returns early.
		BCISessionStartup start = meStart;
		synchronized (start) {
			while (!start.bFinished) {
				try {
					start.wait();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public void endProgram() {

		if (KQLOG.debF)
			KQLOG.C(128, "mvx.os.bci.BCISession.endProgram - Time to return data");
		if (socket != null) {
			if (KQLOG.debF)
				KQLOG.C(128, "write ENDSSN to socket!");
			MvxRecord icfcmd = new MvxRecord();
			icfcmd.setCharMode(MEConstants.MECHARMODE);
			// Fixed widths 8, 10 and 10, each filled by moveLeftPad.
			MvxString X0RCID = new MvxString(8), X0CMDX = new MvxString(10), X0DATA = new MvxString(10);
			X0RCID.moveLeftPad("ICFCMD");
			X0CMDX.moveLeftPad("ENDSSN");
			X0DATA.moveLeftPad("EndSession");
			icfcmd.setAlfa(X0RCID);
			icfcmd.setAlfa(X0CMDX);
			icfcmd.setAlfa(X0DATA);
			socket.writeData(icfcmd.trim());
			socket.close();
			socket = null;
		} else {
			try { // just in case we were waiting
				returnMessage();
			} catch (Exception e) {
			};
		}
		bciBuffer.setMode(0);
		 
		if (!bciBuffer.isInteractiveToEnd()) {
			meStart = new BCISessionStartup();
		}
	}

	private void returnMessage() throws Exception {
		// Picks the response: fatalError gives 2001. A mode other than 2 with no buffer error
		// gives an ExecuteResponse naming the start program. Anything else gives 2002 with the
		// buffer's message or a generic text. The int package type is written first, matching the
		// int initBCI discards on read.
		IMessage resp = null;
		if (fatalError != null) {
			resp = new ErrorMessage(2001, fatalError);
		} else {
			if ((bciBuffer.getMode() != 2) && (bciBuffer.getErrorMessage().equals(""))) {
				ExecuteResponse exe = new ExecuteResponse();
				com.intentia.movex.mpd.common.MPD pgm = new com.intentia.movex.mpd.common.MPD();
				pgm.MainProgram = data.getStartProgram().getProgram();
				pgm.Name = data.getStartProgram().getName();
				exe.setMPD(pgm);
				resp = exe;
			} else {
				if (bciBuffer.getErrorMessage().equals(""))
					resp = new ErrorMessage(2002, "An error in Movex occured, see Movex Server logg for details.");
				else
					resp = new ErrorMessage(2002, bciBuffer.getErrorMessage());
			}
		}
		try {
			OutputStream os = socka.getSocket().getOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeInt(resp.getPackageType());
			/* Send message depending on if successful or not..*/
			resp.serialize(dos);
		} catch (IOException e) {
			KQLOG.E("BCISession.returnMessage() - Cannot return data from BCISession :" + e);
			throw new RuntimeException(FNDMessage.FND0082(), e);
		}

	}

	/**
	 * Runs the session loop on its own thread, then sets bFinished and notifies the waiters in
	 * startProgram; cleanup ends the session.
	 */
	private class BCISessionStartup extends MvxThread {
		boolean bFinished = false;

		BCISessionStartup() {
			setUid(BCISession.this.uid);
			setName("BCISessionStartup");
			start();
		}

		@Override
		public void run() {
			// The loop runs outside the monitor, so waiters are not locked out while it executes.
			BCISession.this.run();
			synchronized (this) {
				bFinished = true;
				notifyAll();
			}
		}

		@Override
		public void finalCleanup() {
			BCISession.this.endSession();
		}
	}



	

	//************************************************************************
	
	static LineNumberReader stdin = new LineNumberReader(new InputStreamReader(System.in));
	static String readln() {
		// Repeats readLine until it yields a non-null line; an IOException returns null.
		String in = null;
		try {
			do {
				in = stdin.readLine();		
			}while (in == null);	
		} catch (IOException ex) {
			return null;
		}
		return in;
	}	
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/24 $";
}
