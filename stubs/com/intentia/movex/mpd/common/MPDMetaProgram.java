// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: meta data of a program (its panels), answer to GetMPDInfo.
package com.intentia.movex.mpd.common;

import java.util.Vector;

public class MPDMetaProgram {

	public String Name;

	/** MPDMetaPanel */
	public Vector Panels = new Vector();
}
