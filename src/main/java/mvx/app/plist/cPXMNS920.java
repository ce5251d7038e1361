package mvx.app.plist;

import mvx.app.common.MvxCoreFunc;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Parameter list of MNS920, which shows a message to the user and, with
 * PXCNFM = '1', waits for the confirmation.
 */
public class cPXMNS920 extends GenericParm {

	/** Message id */
	public MvxString PXMID1 = new MvxString(7);
	/** Message data */
	public MvxString PXMDA1 = new MvxString(256);
	/** '1' = confirm */
	public char PXCNFM = ' ';

	private final MvxCoreFunc pgm;

	public cPXMNS920(MvxCoreFunc pgm) {
		this.pgm = pgm;
	}

	/**
	 * Calls MNS920.
	 * @return true when MNS920 could not be called
	 */
	public boolean MNS920() {
		return call(pgm, "MNS920");
	}

	protected void preCall(MvxRecord mr) {
		mr.set(PXMID1);
		mr.set(PXMDA1);
		mr.set(PXCNFM);
	}

	protected void postCall(MvxRecord mr) {
		mr.getString(PXMID1);
		mr.getString(PXMDA1);
		PXCNFM = mr.getChar();
	}

	public void clear() {
		PXMID1.clear();
		PXMDA1.clear();
		PXCNFM = ' ';
	}
}
