package mvx.bci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.Connection;

import org.junit.Test;

import com.intentia.movex.mpd.common.MPD;
import com.intentia.movex.mpd.common.MPDPanel;
import com.intentia.movex.mpd.protocol.messages.ErrorMessage;
import com.intentia.movex.mpd.protocol.messages.ExecuteRequest;
import com.intentia.movex.mpd.protocol.messages.ExecuteResponse;
import com.intentia.movex.mpd.protocol.messages.GetMPDAll;
import com.intentia.movex.mpd.protocol.messages.GetUserInfo;
import com.intentia.movex.mpd.protocol.messages.GetUserInfoResponse;
import com.intentia.movex.mpd.protocol.messages.GetUserViewpath;
import com.intentia.movex.mpd.protocol.messages.GetUserViewpathResponse;
import com.intentia.movex.mpd.protocol.messages.IMessage;
import com.intentia.movex.mpd.protocol.messages.LogoffRequest;
import com.intentia.movex.mpd.protocol.messages.LogoffResponse;
import com.intentia.movex.mpd.protocol.messages.LogonRequest;
import com.intentia.movex.mpd.protocol.messages.LogonResponse;

import mvx.os.MvxSocket;
import mvx.os.movexExplorer.ServerProcess;
import mvx.os.wm.BCIDispatcher;

/**
 * A BCI client of the BCI dispatcher of a running server: logon, user info and view path,
 * an MPD run of the panel program USS001, logoff; and the dispatcher's pool commands.
 */
public class BCISessionTest {

	@Test(timeout = 120000)
	public void logonExecuteLogoff() throws Exception {
		ServerProcess.start();
		Connection db = ServerProcess.db();
		db.createStatement().executeUpdate("INSERT INTO MVXJDTA.CSYUSR VALUES(1, 'AAA', 'BCIUSER', 'BCI user', 'DE', 'DMY', ',', 'F01', 'W01', 'MENU01', 'V2', 1, 1, 7)");
		db.close();

		LogonRequest logon = new LogonRequest();
		logon.setUsername("BCIUSER");
		logon.setPassword("secret");
		String session = ((LogonResponse) send(logon, new LogonResponse())).getSessionId();
		assertTrue(session != null);

		// GetMPDAll while MI work is refused (CRITICAL after the start) fails in the dispatcher: its
		// connection ends, and the requests that follow are served all the same
		MvxSocket all = new MvxSocket(3, "127.0.0.1", ServerProcess.bciPort);
		all.writeInt(GetMPDAll.MESSAGE_TYPE);
		all.writeInt(session.length());
		all.write(session.getBytes("UTF-8"));
		all.flush();
		all.read(new byte[1]); // the answer, or the end of the connection
		all.close();

		// GetMPDInfo while MI work is refused answers all the same (a program without panels)
		MvxSocket meta = new MvxSocket(3, "127.0.0.1", ServerProcess.bciPort);
		meta.writeInt(10); // GetMPDInfo
		meta.writeInt(session.length());
		meta.write(session.getBytes("UTF-8"));
		meta.writeInt(6);
		meta.write("USS001".getBytes("UTF-8"));
		meta.flush();
		assertEquals(11, meta.readInt()); // GetMPDInfoResponse
		meta.close();

		GetUserInfo info = new GetUserInfo();
		info.setSessionId(session);
		GetUserInfoResponse user = (GetUserInfoResponse) send(info, new GetUserInfoResponse());
		assertEquals("1", user.getCONO());
		assertEquals("AAA", user.getDIVI());
		assertEquals("DE", user.getLANC());
		assertEquals("Company 1", user.getCOFN());
		assertEquals("BCI user", user.getUSFN());
		assertEquals("MENU01", user.getDFMN());
		assertEquals("1", user.getMNLC());
		assertEquals("1", user.getMNMN());

		GetUserViewpath path = new GetUserViewpath();
		path.setSessionId(session);
		assertEquals(ServerProcess.VIEW_PATH.replace(',', ';'),
				((GetUserViewpathResponse) send(path, new GetUserViewpathResponse())).getViewpath());

		// the pool page lists the session
		MvxSocket s = new MvxSocket(3, "127.0.0.1", ServerProcess.bciPort);
		s.writeInt(BCIDispatcher.GET_BCI_SESSIONS);
		s.flush();
		assertEquals(1, s.readInt());
		assertEquals("BCIUSER", s.readUTF());
		assertEquals(session, s.readUTF());
		s.close();

		// USS001: key the user on panel A, Enter, and read the panel it shows then, F3
		MPD mpd = ((ExecuteResponse) send(execute(session, "BCIUSER"), new ExecuteResponse())).getMPD();
		MPDPanel shown = (MPDPanel) mpd.MainProgram.Panels.get(1);
		assertEquals("BCI user", shown.getFieldValue("WWTX40"));
		assertEquals("1", shown.getFieldValue("WWCONO"));
		assertEquals("AAA", shown.getFieldValue("WWDIVI"));
		// the session runs the next MPD; the program's message comes back as an error
		ErrorMessage error = (ErrorMessage) send(execute(session, "NOBODY"), new ExecuteResponse());
		assertEquals(2002, error.getCode());
		assertTrue(error.getMessage(), error.getMessage().indexOf("XRE0103 NOBODY") >= 0);

		LogoffRequest logoff = new LogoffRequest();
		logoff.setSessionId(session);
		assertTrue(send(logoff, new LogoffResponse()) instanceof LogoffResponse);
		ErrorMessage gone = (ErrorMessage) send(info, new GetUserInfoResponse());
		assertEquals(1005, gone.getCode());
		info.setSessionId(null); // the session id of a refused logon
		assertEquals(1005, ((ErrorMessage) send(info, new GetUserInfoResponse())).getCode());
	}

	private static ExecuteRequest execute(String session, String user) throws Exception {
		ExecuteRequest ex = new ExecuteRequest();
		ex.setSessionId(session);
		ex.setMPD(MPD.fromXML("<MPD Name='USS001'><Program Name='USS001'>"
				+ "<Field Name='WWUSID' Value='" + user + "'/>"
				+ "<Panel Name='A' PXFKey='ENTER'/>"
				+ "<Panel Name='A' PXFKey='F03'><Field Name='WWTX40'/><Field Name='WWCONO'/><Field Name='WWDIVI'/></Panel>"
				+ "</Program></MPD>"));
		return ex;
	}

	/** One request on a connection of its own, as the dispatcher takes them. */
	private static IMessage send(IMessage request, IMessage answer) throws Exception {
		MvxSocket s = new MvxSocket(3, "127.0.0.1", ServerProcess.bciPort);
		try {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(request.getPackageType());
			request.serialize(out);
			DataInputStream in = new DataInputStream(s.getInputStream());
			if (in.readInt() == ErrorMessage.MESSAGE_TYPE)
				answer = new ErrorMessage();
			answer.deserialize(in);
			return answer;
		} finally {
			s.close();
		}
	}
}
