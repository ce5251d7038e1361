package mvx.app.util;

import mvx.app.common.Interactive;

/**
 * Copy module SRCOMF09 of the interactive framework: F9 after the panel is
 * read (COMICF2). Like the other keys COMICF2 handles (X0DPMQ for F4, X0CDSP
 * for F5, X0E78R for Enter and the rolls), F9 is flagged for the program in
 * X0PF09 (cleared with the program) and the panel is shown again; COMICF2
 * puts the focus back on the field.
 */
public class cSRCOMF09FW extends GenericCPY {

	private final Interactive pgm;

	public cSRCOMF09FW(Interactive pgm) {
		this.pgm = pgm;
	}

	public void COMF09() {
		pgm.X0PF09 = 1;
		pgm.picSetMethod('D');
	}
}
