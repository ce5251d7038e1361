// Stand-in for an application program of Movex (the application layer is not part of this
// source): the server autostart job, loaded by name as mvx.app.pgm.CSRVASJ.
package mvx.app.pgm;

import mvx.app.common.Batch;
import mvx.os.MvxLog;

/**
 * Server autostart job, started by the server at boot (MvxStarter's autojob cycle). In its
 * plainest form: no autostart jobs are defined here, it notes its run in the job log (CJBLOG)
 * and ends.
 */
public class CSRVASJ extends Batch {

	public void movexMain() {
		MvxLog.L(0, 1, "Autostart job run by " + DSUSS.toStringRTrim() + ", company " + LDAZD.CONO
				+ " division " + LDAZD.DIVI.toStringRTrim(), "CSR0001");
		SETLR();
	}
}
