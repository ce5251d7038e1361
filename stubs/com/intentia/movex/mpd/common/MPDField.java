// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: a field of an MPD panel, or an input value of an MPD program.
package com.intentia.movex.mpd.common;

public class MPDField {

	/** Field name, e.g. WWITNO. */
	public String Name;

	/** Field value, null when not set. */
	String value;

	MPDField(String name, String value) {
		Name = name;
		this.value = value;
	}
}
