// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: logoff request for a BCI session.
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LogoffRequest extends Message {

	public static final int MESSAGE_TYPE = 4;

	private String sessionId;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	void writeBody(DataOutputStream out) throws IOException {
		writeString(out, sessionId);
	}

	public void deserialize(DataInputStream in) throws IOException {
		sessionId = readString(in);
	}
}
