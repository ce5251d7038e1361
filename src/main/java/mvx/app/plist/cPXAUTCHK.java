package mvx.app.plist;

import mvx.app.common.MvxCoreFunc;
import mvx.util.MvxRecord;

/**
 * Parameter list of CAUTCHK, the authority check of a user for a program in a
 * company. The parameters are the calling program's fields: company PXCONO,
 * program DSPGM and user DSUSS in; PXALPG (1 = allowed to run the program),
 * PXALOP (allowed options), PXALFK (allowed function keys) and PXAUER (error)
 * back.
 */
public class cPXAUTCHK extends GenericParm {

	private final MvxCoreFunc pgm;

	public cPXAUTCHK(MvxCoreFunc pgm) {
		this.pgm = pgm;
	}

	/**
	 * Calls CAUTCHK.
	 * @return true when CAUTCHK could not be called
	 */
	public boolean CAUTCHK() {
		return call(pgm, "CAUTCHK");
	}

	protected void preCall(MvxRecord mr) {
		mr.set(pgm.PXCONO, 3);
		mr.set(pgm.DSPGM);
		mr.set(pgm.DSUSS);
		mr.set(pgm.PXALPG, 1);
		mr.set(pgm.PXALOP);
		mr.set(pgm.PXALFK);
		mr.set(pgm.PXAUER);
	}

	protected void postCall(MvxRecord mr) {
		pgm.PXCONO = mr.getInt(3);
		mr.getString(pgm.DSPGM);
		mr.getString(pgm.DSUSS);
		pgm.PXALPG = mr.getInt(1);
		mr.getString(pgm.PXALOP);
		mr.getString(pgm.PXALFK);
		pgm.PXAUER = mr.getChar();
	}

	// The parameters are the calling program's fields and are cleared with them
	public void clear() {
	}
}
