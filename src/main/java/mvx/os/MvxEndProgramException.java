package mvx.os;

/**
 * MvxEndProgramException is thrown to stop the execution of a program.
 */

public class MvxEndProgramException extends RuntimeException {
	/**
	 * Unchecked, so it can unwind through methods without throws clauses.
	 */
	public MvxEndProgramException(String errorMessage) {
		super(errorMessage);
	}

	public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
