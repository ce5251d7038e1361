// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: answer to a logoff request (no data).
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LogoffResponse extends Message {

	public static final int MESSAGE_TYPE = 5;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	void writeBody(DataOutputStream out) throws IOException {
	}

	public void deserialize(DataInputStream in) throws IOException {
	}
}
