// Stand-in for an application program of Movex (the application layer is not part of this
// source): a CL program (MvxCL), loaded by name as mvx.app.pgm.CJB910CL.
package mvx.app.pgm;

import mvx.app.common.MvxCL;
import mvx.util.KQLOG;

/**
 * Runs the CL commands of its batch job: the submitter leaves them in CJBCMD under the job
 * number, in sequence. A command CALL PGM(name) calls the program with the job number; any
 * other command, or a program that can not be called, ends the job through the CL error path.
 * At the end of the job MvxCL removes its commands.
 */
public class CJB910CL extends MvxCL {

	public boolean BODY() {
		while (JBCMD.READE("00", EJBCMD())) {
			String cmd = JBCMD.getQCMD().toStringRTrim().trim().toUpperCase();
			if (!cmd.startsWith("CALL PGM(") || !cmd.endsWith(")")) {
				KQLOG.E("CJB910CL: job " + PXBJNO.toStringRTrim() + " command not supported: " + cmd);
				return false;
			}
			if (jobCall(cmd.substring(9, cmd.length() - 1).trim())) {
				return false;
			}
		}
		return true;
	}
}
