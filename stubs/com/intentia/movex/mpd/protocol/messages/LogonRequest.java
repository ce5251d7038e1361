// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: logon request (user, password).
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LogonRequest extends Message {

	public static final int MESSAGE_TYPE = 2;

	private String username;
	private String password;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	void writeBody(DataOutputStream out) throws IOException {
		writeString(out, username);
		writeString(out, password);
	}

	public void deserialize(DataInputStream in) throws IOException {
		username = readString(in);
		password = readString(in);
	}
}
