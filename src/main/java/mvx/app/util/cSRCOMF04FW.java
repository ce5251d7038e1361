package mvx.app.util;

import mvx.app.common.Interactive;

/**
 * Copy module SRCOMF04 of the interactive framework: F4=Prompt on the field
 * at the cursor. The cursor stays on the field (X0CLIN/X0CPOS to
 * WWCLIN/WWCPOS) and message XF04001 is sent, as the panels' own prompt
 * methods (PxPMT) do when the field has no prompt.
 */
public class cSRCOMF04FW extends GenericCPY {

	private final Interactive pgm;

	public cSRCOMF04FW(Interactive pgm) {
		this.pgm = pgm;
	}

	public void COMF04() {
		pgm.SDSP.WWCLIN = pgm.SDSP.X0CLIN;
		pgm.SDSP.WWCPOS = pgm.SDSP.X0CPOS;
		pgm.COMPMQ("XF04001");
	}
}
