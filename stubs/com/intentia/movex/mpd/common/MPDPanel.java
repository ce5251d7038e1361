// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: one panel of an MPD program, with the function key to press, the BCI mode and the
// fields whose values are returned to the client.
package com.intentia.movex.mpd.common;

import java.util.Vector;

public class MPDPanel {

	/** Panel name, first character is the panel (format) letter. */
	public String Name;

	/** BCI mode of the panel (1, 998 interactive, 999 interactive on error). */
	public int Mode = 0;

	/** Function key pressed on the panel: ENTER, ROLLU, F03, ... */
	public String PXFKey = "ENTER";

	/** Return fields (MPDField). */
	public Vector Fields = new Vector();

	/**
	 * Returns the value of the return field of that name, null when there is no such field or it has none.
	 */
	public String getFieldValue(String name) {
		for (int i = 0; i < Fields.size(); i++) {
			MPDField f = (MPDField)Fields.get(i);
			if (f.Name.equals(name))
				return f.value;
		}
		return null;
	}

	/**
	 * Stores a value in the return field of that name; names not returned are ignored.
	 */
	public void setFieldValue(String name, String value) {
		for (int i = 0; i < Fields.size(); i++) {
			MPDField f = (MPDField)Fields.get(i);
			if (f.Name.equals(name)) {
				f.value = value;
				return;
			}
		}
	}
}
