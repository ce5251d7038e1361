// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: request for the user's environment (company, division, language, ...).
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetUserInfo extends Message {

	public static final int MESSAGE_TYPE = 12;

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
