// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: request for the meta data (panels, fields) of a program.
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetMPDInfo extends Message {

	public static final int MESSAGE_TYPE = 10;

	private String sessionId;
	private String program;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getProgram() {
		return program;
	}

	void writeBody(DataOutputStream out) throws IOException {
		writeString(out, sessionId);
		writeString(out, program);
	}

	public void deserialize(DataInputStream in) throws IOException {
		sessionId = readString(in);
		program = readString(in);
	}
}
