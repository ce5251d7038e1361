/*
 * Each of the six static checks tests a boolean and, when its category flag is on and the test is
 * false, prints a failure line to standard error, dumps the current stack and ends the JVM with
 * status 1. ASSERT, PRE and POST differ only in their flag and wording, and the two-argument forms
 * add the message.
 */
package mvx.util;

public class Assert {

	/**
	 * The flags are compile-time constants, so setting one to false makes every check of that kind
	 * do nothing; callers still evaluate the condition and message arguments.
	 */
	public static final boolean assertionsEnabled = true;
	public static final boolean preconditionsEnabled = true;
	public static final boolean postconditionsEnabled = true;

	public static final void ASSERT(boolean assertion){
		if (assertionsEnabled && !assertion) {
			System.err.println("Assertion failed ");
			Thread.dumpStack();
			System.exit(1);
		}
	}

	public static final void ASSERT(boolean assertion,String message){
		if (assertionsEnabled && !assertion) {
			System.err.println("Assertion failed : " + message);
			Thread.dumpStack();
			System.exit(1);
		}
	}

	public static final void PRE(boolean assertion){
		if (preconditionsEnabled && !assertion) {
			System.err.println("Precondition failed ");
			Thread.dumpStack();
			System.exit(1);
		}
	}

	public static final void PRE(boolean assertion,String message){
		if (preconditionsEnabled && !assertion) {
			System.err.println("Precondition failed : " + message);
			Thread.dumpStack();
			System.exit(1);
		}
	}

	public static final void POST(boolean assertion){
		if (postconditionsEnabled && !assertion) {
			System.err.println("Postcondition failed ");
			Thread.dumpStack();
			System.exit(1);
		}
	}

	public static final void POST(boolean assertion,String message){
		if (postconditionsEnabled && !assertion) {
			System.err.println("Postcondition failed : " + message);
			Thread.dumpStack();
			System.exit(1);
		}
	}
	/** Version tag */
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";
}
