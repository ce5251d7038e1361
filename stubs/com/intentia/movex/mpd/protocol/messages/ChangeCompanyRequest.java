// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: request to change company and division of a BCI session.
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChangeCompanyRequest extends Message {

	public static final int MESSAGE_TYPE = 18;

	private String sessionId;
	private String company;
	private String division;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getCompany() {
		return company;
	}

	public String getDivision() {
		return division;
	}

	void writeBody(DataOutputStream out) throws IOException {
		writeString(out, sessionId);
		writeString(out, company);
		writeString(out, division);
	}

	public void deserialize(DataInputStream in) throws IOException {
		sessionId = readString(in);
		company = readString(in);
		division = readString(in);
	}
}
