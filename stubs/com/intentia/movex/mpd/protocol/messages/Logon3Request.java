// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: logon request of an untrusted user, with company and division.
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Logon3Request extends Message {

	public static final int MESSAGE_TYPE = 20;

	private String username;
	private String password;
	private String company;
	private String division;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getCompany() {
		return company;
	}

	public String getDivision() {
		return division;
	}

	void writeBody(DataOutputStream out) throws IOException {
		writeString(out, username);
		writeString(out, password);
		writeString(out, company);
		writeString(out, division);
	}

	public void deserialize(DataInputStream in) throws IOException {
		username = readString(in);
		password = readString(in);
		company = readString(in);
		division = readString(in);
	}
}
