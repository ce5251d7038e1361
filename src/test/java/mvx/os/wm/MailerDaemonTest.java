package mvx.os.wm;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/** MailerDaemon mails the supervisor's warnings through Sender to the SMTP server of the settings. */
public class MailerDaemonTest {

	private String[] was;

	@After
	public void resetSettings() {
		if (was != null)
			set(was);
	}

	@Test
	public void warningMailArrives() throws Exception {
		ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		smtp.setSoTimeout(30000);
		was = set(new String[] { "runtime.log.path:target/log", "mailer.smtphost:127.0.0.1",
				"mailer.smtpport:" + smtp.getLocalPort(), "mailer.recipients:ops@example.com",
				"mailer.sender:movex@example.com", "mailer.interval:1", "mailer.filter:*", "mailer.maxseverity:1",
				"mailer.minseverity:1" });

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

	/**
	 * Gives the directory the overrides key:value (as -Dkey:value); answers key:value as the
	 * directory gave them before, "" for a key it did not have, which its readers take as not set.
	 */
	static String[] set(String[] settings) {
		MvxDirectoryShim dir = MvxDirectoryProvider.getDirectory();
		String[] was = new String[settings.length];
		for (int i = 0; i < settings.length; i++) {
			String key = settings[i].substring(0, settings[i].indexOf(':'));
			was[i] = key + ":" + dir.getParameterStringSilent(key.startsWith("runtime.") ? "MOVEX" : "Stabilizer", key, "");
			MvxDirectoryCL.parseArg("-D" + settings[i]);
		}
		return was;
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
