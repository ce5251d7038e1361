// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: meta data of one field of a program panel, as DSPMeta reads it from the MI.
package com.intentia.movex.mpd.common;

public class MPDMetaField {

	public String Name;

	/** Message id of the description; DSPMeta replaces it with the text. */
	public String Description;

	/** Display kind (0 input, 1 output, 2 both, 3 hidden, 4 protected, 5 control). */
	public int Kind;

	/** Data type (0 char, 1 string, 2 int, 3 long, 4 double). */
	public int DataType;

	public int Length;
}
