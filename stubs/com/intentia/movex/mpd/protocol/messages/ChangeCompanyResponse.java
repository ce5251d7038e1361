// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: answer to a change of company (no data).
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChangeCompanyResponse extends Message {

	public static final int MESSAGE_TYPE = 19;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	void writeBody(DataOutputStream out) throws IOException {
	}

	public void deserialize(DataInputStream in) throws IOException {
	}
}
