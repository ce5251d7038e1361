// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: the user's view path (';' separated).
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetUserViewpathResponse extends Message {

	public static final int MESSAGE_TYPE = 15;

	private String viewpath;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void setViewpath(String viewpath) {
		this.viewpath = viewpath;
	}

	public String getViewpath() {
		return viewpath;
	}

	void writeBody(DataOutputStream out) throws IOException {
		writeString(out, viewpath);
	}

	public void deserialize(DataInputStream in) throws IOException {
		viewpath = readString(in);
	}
}
