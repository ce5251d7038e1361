// Stand-in for the output server (MvxOut / StreamServe), which is outside the program: the server
// that mvx.out.common.CSNDSTMF sends the stream files of the printer files to (address and port of
// the control row CCTLSF). It speaks sendFile's protocol: the size of the stream (int), which it
// echoes, the bytes of the stream, then 0 when it has kept the stream, any other int when not. It
// keeps each stream it receives as a file in the directory it is given.
// Usage: java streamserve.StreamServer PORT DIRECTORY
package streamserve;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class StreamServer extends Thread {

	private static int received;

	private final Socket socket;
	private final File dir;

	private StreamServer(Socket socket, File dir) {
		this.socket = socket;
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java streamserve.StreamServer PORT DIRECTORY");
			System.exit(1);
		}
		File dir = new File(args[1]);
		dir.mkdirs();
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("StreamServer: port " + server.getLocalPort() + ", streams to " + dir.getAbsolutePath());
		while (true) {
			new StreamServer(server.accept(), dir).start();
		}
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			int size = in.readInt();
			out.writeInt(size);
			out.flush();
			byte[] stream = new byte[size];
			in.readFully(stream);
			int rc = 0;
			File f = null;
			try {
				f = next(dir);
				FileOutputStream fos = new FileOutputStream(f);
				try {
					fos.write(stream);
				} finally {
					fos.close();
				}
			} catch (IOException ex) {
				System.out.println("StreamServer: can not keep the stream: " + ex);
				rc = 1;
			}
			out.writeInt(rc);
			out.flush();
			if (rc == 0) {
				System.out.println("StreamServer: " + size + " bytes from " + socket.getInetAddress().getHostAddress() + " kept as " + f);
			}
		} catch (IOException ex) {
			System.out.println("StreamServer: " + ex);
		} finally {
			try {
				socket.close();
			} catch (IOException ex) {
			}
		}
	}

	/** A file of its own for the next stream: stream-<time>-<n> */
	private static synchronized File next(File dir) {
		return new File(dir, "stream-" + System.currentTimeMillis() + "-" + (++received));
	}
}
