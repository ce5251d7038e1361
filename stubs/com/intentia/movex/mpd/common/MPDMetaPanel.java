// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: meta data of one program panel (its fields).
package com.intentia.movex.mpd.common;

import java.util.Vector;

public class MPDMetaPanel {

	public String Name;

	/** MPDMetaField */
	public Vector Fields = new Vector();
}
