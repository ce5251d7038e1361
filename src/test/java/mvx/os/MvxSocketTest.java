package mvx.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Two VMs' sockets talking the Data-stream protocol, with the handshake of an internal socket. */
public class MvxSocketTest {

	@Test
	public void internalSocketsTalkAfterHandshake() throws Exception {
		final MvxServerSocket server = new MvxServerSocket(1, 0);
		Thread echo = new Thread() {
			public void run() {
				try {
					MvxSocket s = (MvxSocket) server.accept();
					int cmd = s.readInt();
					String text = s.readString();
					String none = s.readUTFN();
					String[] list = s.readStringArray();
					s.writeInt(cmd + 1);
					s.writeUTF(text.toUpperCase());
					s.writeUTFN(none);
					s.writeStringArray(list);
					s.flush();
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		echo.start();
		MvxSocket c = new MvxSocket(1, "127.0.0.1", server.getLocalPort());
		c.writeInt(97);
		c.writeUTF("ping");
		c.writeUTFN(null);
		c.writeStringArray(new String[] {"a", null, "c"});
		c.flush();
		assertEquals(98, c.readInt());
		assertEquals("PING", c.readString());
		assertNull(c.readUTFN());
		assertArrayEquals(new String[] {"a", null, "c"}, c.readStringArray());
		c.close();
		echo.join(5000);
		server.close();
	}
}
