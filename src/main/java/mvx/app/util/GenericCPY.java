package mvx.app.util;

import java.util.Vector;

/**
 * Base of the copy modules, the common routines a program includes. The
 * runtime clears them with the program and asks them for the variables they
 * hold (tables to free, values to clear).
 */
public abstract class GenericCPY {

	/** Clears the module's own values */
	public void clear() {
	}

	/** Adds the module's variables to v */
	public String getVarList(Vector v) {
		return "";
	}
}
