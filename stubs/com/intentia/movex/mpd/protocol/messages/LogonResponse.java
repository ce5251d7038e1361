// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: answer to the logon requests: the BCI session id (null when the logon failed).
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LogonResponse extends Message {

	public static final int MESSAGE_TYPE = 3;

	private String sessionId;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	void writeBody(DataOutputStream out) throws IOException {
		writeString(out, sessionId);
	}

	public void deserialize(DataInputStream in) throws IOException {
		sessionId = readString(in);
	}
}
