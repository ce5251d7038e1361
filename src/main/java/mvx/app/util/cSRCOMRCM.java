package mvx.app.util;

import mvx.app.common.MvxCoreFunc;
import mvx.runtime.MvxSession;
import mvx.util.MvxString;

/**
 * Copy module SRCOMRCM: program messages. COMPMQ queues a message for the
 * program (for the calling one when MSGLVL is *PRV), where the panel shows it;
 * COMRCM receives the message queued for the program; COMRTM gives the text of
 * a message in MSG. There are no message files: the text of a message is its
 * id followed by its data.
 */
public class cSRCOMRCM extends GenericCPY {

	/** Text of the last message */
	public MvxString MSG = new MvxString(240);
	/** *PRV: send the next message to the calling program */
	public MvxString MSGLVL = new MvxString(10);

	private final MvxCoreFunc pgm;

	public cSRCOMRCM(MvxCoreFunc pgm) {
		this.pgm = pgm;
	}

	/** Sends message messageID with the data to the program message queue */
	public void COMPMQ(String messageID, String... data) {
		String text = text(messageID, data);
		MSG.moveLeftPad(text);
		String target = pgm.getProgramName();
		if (MSGLVL.EQ("*PRV")) {
			target = MvxSession.getProgramName(pgm.session.getCallStackBacktrace(1));
		}
		MSGLVL.clear();
		pgm.session.pgmq.putMSG(target, messageID.trim(), text);
	}

	/** Receives the message queued for the program: id to MSGID, text to MSG */
	public void COMRCM() {
		String id = pgm.session.pgmq.getMSGID(pgm.getProgramName());
		MSG.moveLeftPad(pgm.session.pgmq.getMSG(pgm.getProgramName()));
		pgm.MSGID.moveLeftPad(id);
	}

	/** Text of the message in MSGID with the data in MSGDTA */
	public void COMRTM() {
		COMRTM(pgm.MSGID.toString(), "", pgm.MSGDTA.toString());
	}

	/** Text of message messageID (file messageFile) with the data */
	public void COMRTM(String messageID, String messageFile, String... data) {
		MSG.moveLeftPad(text(messageID, data));
	}

	private static String text(String messageID, String[] data) {
		StringBuffer sb = new StringBuffer(messageID.trim());
		for (int i = 0; i < data.length; i++) {
			String d = data[i] == null ? "" : data[i].trim();
			if (d.length() > 0) {
				sb.append(' ').append(d);
			}
		}
		return sb.toString();
	}

	public void clear() {
		MSG.clear();
		MSGLVL.clear();
	}
}
