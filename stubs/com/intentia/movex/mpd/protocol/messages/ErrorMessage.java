// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: error answer (package type 1) with an error code and a text.
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ErrorMessage extends Message {

	public static final int MESSAGE_TYPE = 1;

	private int code;
	private String message;

	public ErrorMessage() {
	}

	public ErrorMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	void writeBody(DataOutputStream out) throws IOException {
		out.writeInt(code);
		writeString(out, message);
	}

	public void deserialize(DataInputStream in) throws IOException {
		code = in.readInt();
		message = readString(in);
	}
}
