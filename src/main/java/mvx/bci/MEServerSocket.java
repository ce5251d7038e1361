package mvx.bci;

import java.io.IOException;

import mvx.os.MvxServerSocket;
import mvx.os.MvxThread;
import mvx.os.movexExplorer.MEPGC;
import mvx.os.movexExplorer.MESocket;

/**
 *	MEServerSocket - listens for an incoming MEPGC connection.
 *	The 'real port' can be retrieved by a getPort call after creation.
 */

public class MEServerSocket extends MvxThread {

  private MvxServerSocket ss;
  private MESocket sock = null;
  /**
   * One-element array used as monitor and flag: 0 until the accept thread has finished, then 1.
   */
  private int[] sync = new int[1];

  static final int startPort = 9871,endPort = 9876;
  static int[] nextPort = {startPort};

  private MEServerSocket()
	throws java.io.IOException {
	try {
	  ss = new MvxServerSocket(0,0);	// no handshake on accept: getSocket shakes hands the ME way
	} catch (java.io.IOException ignore) {
	  ignore.printStackTrace();
	}
	start();
  }
  
  /**
   * returns new ME server or null if sockets could not be allocated
   */
  public static MEServerSocket createMEServerSocket() {
	try {
	  MEServerSocket mepr = new MEServerSocket();
	  return mepr;
	} catch (IOException ie) {
	  return null;
	}
  }
  
  /**
   * returns localport
   */
  public int getPort() { return ss.getLocalPort(); }

  /**
   * create ME socket from incoming pgc process.
   */
  public MESocket getSocket() {
	if (sock != null) {
	  // One int sent by the client is read and discarded before any handshake.
	  sock.readInt();
	  // The handshake runs only when MEPGC reports "MNE" trusted. On failure the socket is closed
	  // and null is returned.
	  if (MEPGC.isTrusted("MNE")) {
		try {
		  sock.clientHandshake();
		} catch (java.io.IOException e) {
		  sock.close();
		  sock = null;
		  return null;
		} 
	  }
	  return sock;
	} else
	  synchronized (sync) {
		// Looping on the flag guards against spurious wakeups. An interrupt makes the caller get
		// null.
		while (sync[0] == 0) {
		  try { sync.wait(); } catch (InterruptedException ie) { return null; }
		}
	  }
	sock.readInt();
	if (MEPGC.isTrusted("MNE")) {
	  try {
		sock.clientHandshake();
	  } catch (java.io.IOException e) {
		sock.close();
		sock = null;
		return null;
	  } 
	}
	return sock;
  }

  @Override
  public void runThread() {
	// wait for the incoming connection in own thread
	try {
	  sock = new MESocket(ss.accept());	// blocks until a client connects
	} catch (java.io.IOException ie) {
	} finally {
	  // Closed in finally after the first accept, successful or not, so at most one connection is
	  // ever served.
	  try { ss.close(); } catch (java.io.IOException ignore) { }
	}
	synchronized (sync) {
	  // Set inside the monitor after sock is assigned, so a waiter that sees 1 also sees sock.
	  sync[0] = 1;
	  sync.notifyAll();
	}
  }
  
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/9 $";

}
