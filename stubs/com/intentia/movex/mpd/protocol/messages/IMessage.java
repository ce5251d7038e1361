// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: a BCI message. On the wire a message is its package type (int, written and
// read by the sender / receiver, e.g. mvx.bci.Connection) followed by the body that serialize
// writes and deserialize reads back.
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public interface IMessage {

	/** The package type the message is sent with. */
	public int getPackageType();

	/** Writes the body of the message (not the package type) and flushes. */
	public void serialize(OutputStream out) throws IOException;

	/** Reads the body of the message; the package type has been read already. */
	public void deserialize(DataInputStream in) throws IOException;
}
