// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: common part of the messages: the body is built in a buffer and
// written in one go; strings are an int byte length (-1 for null) and UTF-8 bytes.
package com.intentia.movex.mpd.protocol.messages;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

abstract class Message implements IMessage {

	public void serialize(OutputStream out) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
		DataOutputStream dout = new DataOutputStream(buf);
		writeBody(dout);
		dout.flush();
		buf.writeTo(out);
		out.flush();
	}

	/** Writes the fields in the order deserialize reads them. */
	abstract void writeBody(DataOutputStream out) throws IOException;

	static void writeString(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes("UTF-8");
		out.writeInt(b.length);
		out.write(b);
	}

	static String readString(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 0)
			return null;
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, "UTF-8");
	}
}
