// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: a program of an MPD, its input values, its panels in sequence and the programs it calls.
package com.intentia.movex.mpd.common;

import java.util.Vector;

public class MPDProgram {

	/** Program name, e.g. MMS001. */
	public String Name;

	/** Panels (MPDPanel) in panel sequence. */
	public Vector Panels = new Vector();

	/** Called programs (MPDProgram). */
	public Vector Programs = new Vector();

	/** Input values (MPDField) given by the client. */
	Vector inputs = new Vector();

	/**
	 * Returns the input value given for the variable, or null if the client gave none.
	 */
	public String getFieldValue(String variable) {
		for (int i = 0; i < inputs.size(); i++) {
			MPDField f = (MPDField)inputs.get(i);
			if (f.Name.equals(variable))
				return f.value;
		}
		return null;
	}
}
