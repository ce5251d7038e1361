/*
 * Command-line tool that sends one warning message to a supervisor, at its default address or at a
 * given address and port, and exits with status 0, 1 or 2.
 */
package mvx.os;

import java.io.IOException;

import mvx.os.wm.api.ASupervisor;

public class AddWarning {


	public static void main(String[] args) {
		ASupervisor s = null;
		String msg = null;
		if (args.length == 1) {
			s = new ASupervisor();
			msg = args[0]; 
		} else if (args.length == 3) {
			s = new ASupervisor(args[0], Integer.parseInt(args[1]));
			msg = args[2];
		} else {
			System.err.println("Usage AddWarning [addr port] warning");
			System.exit(1);
		}

		try {
			s.connect();

			if (s.isUp()) {

				s.addWarning(msg);

				s.close();

				System.err.println("Added warning " + msg);

				System.exit(0);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Reached when the supervisor is not up or an IOException occurred.
		System.exit(2);
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
