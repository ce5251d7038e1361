/*
 * Bridges a client socket to an external debugger process. The debug subsystem is checked through
 * ASubs, and a startdebug.cmd command line is built from its address, port and source path before
 * the process is launched. Two threads then copy bytes between the socket and the process, and run
 * blocks on the shared finished flag until either thread ends. After that it destroys the process
 * and closes the socket. Both fields debugProcess and sockClient must be set before the forwarding
 * threads are constructed, because their constructors read them.
 */
package mvx.os.wm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.wm.api.ASubs;
import mvx.util.KQLOG;

public class DebugActivator {
	Process debugProcess = null;
	MvxSocket sockClient ;
	/**
	 * One-element array that serves as both the monitor and the done flag shared by run and both
	 * forwarding threads.
	 */
	boolean finished[] = {false};
	static int p_debugPort = 100;
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";

	static {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		// The default of 100 is replaced when the class loads; the offset is added to the
		// subsystem port, so port 6000 with offset 100 gives a debug port of 6100.
		p_debugPort = mdir.getSubsDebugPortOffset();
	}
	
	public void run(MvxSocket sock, String addr, int port) {
		try {
			KQLOG.L("Starting debugger for client " + sock.getInetAddress());
			
			PrintStream out = new PrintStream(sock.getOutputStream());
			ASubs aSubs = new ASubs(addr,port);
			aSubs.check();
			
			
			if(aSubs.isUp() == false) {
				out.println("Could not connect to debug subsystem " + aSubs);
				return;			
			}
			
			String classPath = aSubs.getClassPath();

			String p_sourcePath = SysInfo.getSourcePath(classPath);
			// Arguments are the console switch, subsystem address, subsystem port, debug port
			// (port plus offset), and the source path in quotes so that spaces survive.
			String cmds[] = {"startdebug.cmd", "-console", aSubs.getAddr(), aSubs.getPort() + "", (aSubs.getPort() + p_debugPort) + "", "\"" + p_sourcePath + "\""};
			
			aSubs.release();
			
			out.println("Starting debugger...\r");			

			
			Runtime rt = Runtime.getRuntime();
			debugProcess = rt.exec(cmds);
			// Assigned before the threads start, since both thread constructors take their streams
			// from sockClient and debugProcess.
			sockClient = sock;
			
			new InputStreamForward().start();
			new OutputStreamForward().start();
			
			// Wait until one of the forwarding threads ends; an interrupted wait stops waiting
			synchronized (finished)
			{
				while (! finished[0])
				{
					try
					{
						finished.wait();
					}
					catch (Exception ex)
					{
						break;
					}
				}
			}

			KQLOG.L("Stopping debugger for client " + sock.getInetAddress());
			this.debugProcess.destroy();
			this.sockClient.close();
			
		}
		catch (IOException ex)
		{
			KQLOG.EX("Debug console failed" ,ex);
		}
		
	}
	
	private class OutputStreamForward extends MvxThread {
		OutputStream out;
		InputStream inSock;
		OutputStream outSock;
		
		OutputStreamForward() throws IOException {
			out = debugProcess.getOutputStream();
			outSock = sockClient.getOutputStream();
			inSock = sockClient.getInputStream();
		}

		public void runThread() {
			try {
				int read=0, last=0;
				// Each client byte is echoed back with CR expanded to CR LF, then passed to the
				// debugger's stdin; end of stream or any exception ends the loop.
				while ((read = inSock.read()) >= 0) {
					outSock.write((char)read);
					if ((char ) read == '\r') {
						outSock.write('\n');
					}
					outSock.flush();
					out.write((char)read);
					out.flush();
					last = read;
				}
			} catch (Exception ex) {
			}
			
			synchronized (finished)
			{
				finished[0] = true;
				finished.notifyAll();
			}		
		}
	}
	

	private class InputStreamForward extends MvxThread {
		InputStream in;
		OutputStream outSock;
		
		InputStreamForward() throws IOException {
			in = debugProcess.getInputStream();
			outSock = sockClient.getOutputStream();
		}

		public void runThread() {
			try {
				int read=0, last=0;
				while ((read = in.read()) >= 0) {
					// A lone LF becomes CR LF, so "a\nb" reaches the client as "a\r\nb", while an
					// existing "\r\n" passes unchanged.
					if ((char ) read == '\n' && last != '\r') {
						outSock.write((char)'\r');
					}
					outSock.write((char)read);
					outSock.flush();
					last = read;
				}
			} catch (Exception ex) {
			}
			
			// Whichever thread ends first sets the flag and wakes run, which then tears down both
			// the process and the socket.
			synchronized (finished)
			{
				finished[0] = true;
				finished.notifyAll();
			}		
		}
	}
	
}
