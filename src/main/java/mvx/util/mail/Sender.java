package mvx.util.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

/**
 * Sends one plain text mail through JavaMail. The host settings come from the Stabilizer
 * file beside the other mailer keys: mailer.smtphost and mailer.smtpport (the SMTP server,
 * port 25 when not set), mailer.mailhost, mailer.protocol and mailer.mailer (the X-Mailer header).
 */
public class Sender {

	public static String mailer = "Movex Java";
	public static String smtphost = null;
	public static int smtpport = 0;
	public static String protocol = "smtp";
	public static String mailhost = null;

	public String from;
	public String subject;
	public String text;
	public String[] recipients;

	static {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		mailer = mdir.getParameterString("Stabilizer", new String[] { "mailer", "mailer" }, mailer);
		smtphost = mdir.getParameterString("Stabilizer", new String[] { "mailer", "smtphost" }, smtphost);
		smtpport = mdir.getParameterInt("Stabilizer", new String[] { "mailer", "smtpport" }, smtpport);
		protocol = mdir.getParameterString("Stabilizer", new String[] { "mailer", "protocol" }, protocol);
		mailhost = mdir.getParameterString("Stabilizer", new String[] { "mailer", "mailhost" }, mailhost);
	}

	public Sender() {
	}

	/** Sends the mail to all recipients; a failure is logged. */
	public void send() {
		Properties props = new Properties();
		if (protocol != null && protocol.length() > 0)
			props.put("mail.transport.protocol", protocol);
		if (mailhost != null && mailhost.length() > 0)
			props.put("mail.host", mailhost);
		String prot = protocol != null && protocol.length() > 0 ? protocol : "smtp";
		if (smtphost != null && smtphost.length() > 0)
			props.put("mail." + prot + ".host", smtphost);
		if (smtpport > 0)
			props.put("mail." + prot + ".port", String.valueOf(smtpport));
		try {
			Session session = Session.getInstance(props, null);
			MimeMessage msg = new MimeMessage(session);
			if (from != null && from.length() > 0)
				msg.setFrom(new InternetAddress(from));
			else
				msg.setFrom();
			InternetAddress[] to = new InternetAddress[recipients == null ? 0 : recipients.length];
			for (int i = 0; i < to.length; i++)
				to[i] = new InternetAddress(recipients[i].trim());
			msg.setRecipients(Message.RecipientType.TO, to);
			msg.setSubject(subject, "UTF-8");
			msg.setText(text, "UTF-8");
			if (mailer != null && mailer.length() > 0)
				msg.setHeader("X-Mailer", mailer);
			msg.setSentDate(new Date());
			Transport.send(msg);
		} catch (MessagingException e) {
			KQLOG.EX("Sender: can not send mail '" + subject + "'", e);
		}
	}
}
