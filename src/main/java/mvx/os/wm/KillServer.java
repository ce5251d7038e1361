package mvx.os.wm;

import java.io.IOException;

import mvx.os.MvxSocket;
import mvx.util.KQLOG;

/** Shutdown server from command line
 */
public class KillServer {
	public static void main(String[] args) {
		String addr="127.0.0.1";
		if(args.length<1) {
			KQLOG.E("Parameters: port [addr]");
			System.exit(1);
		}
		// A non-numeric port makes parseInt throw before any connection; connection failures are
		// ignored.
		int port=Integer.parseInt(args[0]);
		if(args.length==2) addr=args[1];
		try {
			MvxSocket sock=new MvxSocket(1,addr,port);
			sock.writeInt(99);
			sock.writeInt(SysParms.getGRACE()); // shutdown delay
			sock.writeInt(98);
			sock.flush();
			sock.close();
		} catch(IOException ex) {
		
		}
		
	}
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

}
