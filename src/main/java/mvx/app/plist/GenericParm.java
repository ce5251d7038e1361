package mvx.app.plist;

import mvx.app.common.MvxEnv;
import mvx.util.MvxRecord;

/**
 * Base of the parameter lists. A parameter list writes its parameters to a
 * record, calls the program with it and reads the returned values back, in the
 * order the called program reads and writes them (unpackEntryParams /
 * returnEntryParams).
 */
public abstract class GenericParm {

	/** The record passed to the called program */
	protected final MvxRecord plist = new MvxRecord();

	/** Clears the parameters */
	public abstract void clear();

	/** Writes the parameters to the record before the call */
	protected abstract void preCall(MvxRecord mr);

	/** Reads the returned parameters from the record after the call */
	protected abstract void postCall(MvxRecord mr);

	/**
	 * Calls the program from the calling program pgm.
	 * @return true when the program could not be called
	 */
	protected boolean call(MvxEnv pgm, String program) {
		plist.reset();
		preCall(plist);
		boolean error = pgm.apCall(program, plist);
		plist.reset();
		postCall(plist);
		return error;
	}
}
