// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: the names of all programs.
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class GetMPDAllResponse extends Message {

	public static final int MESSAGE_TYPE = 9;

	private Vector programNames = new Vector();

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void addProgramName(String name) {
		programNames.addElement(name);
	}

	void writeBody(DataOutputStream out) throws IOException {
		out.writeInt(programNames.size());
		for (int i = 0; i < programNames.size(); i++)
			writeString(out, (String)programNames.elementAt(i));
	}

	public void deserialize(DataInputStream in) throws IOException {
		programNames.removeAllElements();
		int n = in.readInt();
		for (int i = 0; i < n; i++)
			programNames.addElement(readString(in));
	}
}
