// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: result of an executed MPD: the MPD with the return fields filled in,
// as its XML.
package com.intentia.movex.mpd.protocol.messages;

import com.intentia.movex.mpd.common.MPD;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ExecuteResponse extends Message {

	public static final int MESSAGE_TYPE = 7;

	private MPD mpd;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void setMPD(MPD mpd) {
		this.mpd = mpd;
	}

	public MPD getMPD() {
		return mpd;
	}

	void writeBody(DataOutputStream out) throws IOException {
		writeString(out, mpd == null ? null : mpd.toXML());
	}

	public void deserialize(DataInputStream in) throws IOException {
		String xml = readString(in);
		mpd = xml == null ? null : MPD.fromXML(xml);
	}
}
