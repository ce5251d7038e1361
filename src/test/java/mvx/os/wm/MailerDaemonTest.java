package mvx.os.wm;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** MailerDaemon mails the supervisor's warnings through Sender to the SMTP server of the settings. */
public class MailerDaemonTest {

	@Test
	public void warningMailArrives() throws Exception {
		ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		smtp.setSoTimeout(30000);
		MvxDirectoryCL.parseArg("-Druntime.log.path:target/log");
		MvxDirectoryCL.parseArg("-Dmailer.smtphost:127.0.0.1");
		MvxDirectoryCL.parseArg("-Dmailer.smtpport:" + smtp.getLocalPort());
		MvxDirectoryCL.parseArg("-Dmailer.recipients:ops@example.com");
		MvxDirectoryCL.parseArg("-Dmailer.sender:movex@example.com");
		MvxDirectoryCL.parseArg("-Dmailer.interval:1");
		MvxDirectoryCL.parseArg("-Dmailer.filter:*");
		MvxDirectoryCL.parseArg("-Dmailer.maxseverity:1");
		MvxDirectoryCL.parseArg("-Dmailer.minseverity:1");

		MvxSupervisor sup = MvxSupervisor.construct(6590);
		sup.addWarning("0", "320", "Supervisor does not answer", "Supervisor", "", "", "", "");
		sup.addWarning("3", "309", "CallStack Depth", "Job", "", "", "", "");
		MailerDaemon daemon = new MailerDaemon(sup);
		daemon.start();
		// wake it from its interval for one last round, as a shutdown does
		while (daemon.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(10);
		daemon.setCondemned(true);
		daemon.interrupt();

		String mail = receive(smtp);
		smtp.close();
		assertTrue(mail, mail.indexOf("RCPT TO:<ops@example.com>") >= 0);
		assertTrue(mail, mail.indexOf("Subject: Movex Java - Movex Critical Problem") >= 0);
		assertTrue(mail, mail.indexOf("0;320;Supervisor does not answer;Supervisor;") >= 0);
		assertTrue(mail, mail.indexOf(";309;") < 0);
	}

	/** One SMTP session: the commands and the message as they came. */
	private static String receive(ServerSocket server) throws Exception {
		Socket s = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
		OutputStream out = s.getOutputStream();
		StringBuffer got = new StringBuffer();
		out.write("220 test SMTP\r\n".getBytes("US-ASCII"));
		String line;
		boolean data = false;
		while ((line = in.readLine()) != null) {
			got.append(line).append('\n');
			String reply = null;
			if (data) {
				if (line.equals(".")) {
					data = false;
					reply = "250 queued";
				}
			} else if (line.startsWith("DATA")) {
				data = true;
				reply = "354 go on";
			} else if (line.startsWith("QUIT")) {
				out.write("221 bye\r\n".getBytes("US-ASCII"));
				break;
			} else {
				reply = "250 ok";
			}
			if (reply != null)
				out.write((reply + "\r\n").getBytes("US-ASCII"));
		}
		s.close();
		return got.toString();
	}
}
