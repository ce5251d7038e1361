/*
 * Command-line tool that connects to a supervisor, at its default address or at a given address
 * and port. It prints each warning as message;firstSeen;lastSeen, one per line, and exits with
 * status 0 on success, 1 on bad usage and 2 otherwise.
 */
package mvx.os;

import java.io.IOException;
import java.util.Enumeration;

import mvx.os.wm.Warning;
import mvx.os.wm.api.ASupervisor;

public class ListWarnings {


	public static void main(String[] args) {
		ASupervisor s = null;
		if (args.length == 0) {
			s = new ASupervisor();
		} else if (args.length == 2) {
			s = new ASupervisor(args[0], Integer.parseInt(args[1]));
		} else {
			System.err.println("Usage ListWarnings [addr port]");
			System.exit(1);
		}

		try {
			s.connect();

			if (s.isUp()) {

				Enumeration en = s.listWarnings();
				while(en.hasMoreElements()) {
					Warning w = (Warning)en.nextElement();
					System.out.println(w.getMessage() + ";" + w.getFirstSeen() + ";" + w.getLastSeen());
				}

				s.close();

				System.exit(0);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		System.exit(2);
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
