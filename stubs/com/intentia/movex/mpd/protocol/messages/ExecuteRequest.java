// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: request to run an MPD in a BCI session; the MPD travels as its XML.
package com.intentia.movex.mpd.protocol.messages;

import com.intentia.movex.mpd.common.MPD;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ExecuteRequest extends Message {

	public static final int MESSAGE_TYPE = 6;

	private String sessionId;
	private MPD mpd;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public String getSessionId() {
		return sessionId;
	}

	public MPD getMPD() {
		return mpd;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setMPD(MPD mpd) {
		this.mpd = mpd;
	}

	void writeBody(DataOutputStream out) throws IOException {
		writeString(out, sessionId);
		writeString(out, mpd == null ? null : mpd.toXML());
	}

	public void deserialize(DataInputStream in) throws IOException {
		sessionId = readString(in);
		String xml = readString(in);
		mpd = xml == null ? null : MPD.fromXML(xml);
	}
}
