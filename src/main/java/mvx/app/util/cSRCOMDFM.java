package mvx.app.util;

import mvx.app.common.MvxCoreFunc;

/**
 * Copy module SRCOMDFM: the user's date format, from the local data area, on
 * the calling program's fields: PXDFM1 the format (YMD, DMY, MDY or YWD; YMD
 * when none is set) and PXDFMU the same with the number of digits of the full
 * date (YMD8, DMY8, MDY8, YWD7), as COMDAT takes it.
 */
public class cSRCOMDFM extends GenericCPY {

	private final MvxCoreFunc pgm;

	public cSRCOMDFM(MvxCoreFunc pgm) {
		this.pgm = pgm;
	}

	public void COMDFM() {
		String format = pgm.LDAZD == null ? "" : pgm.LDAZD.DTFM.toStringRTrim();
		if (!format.equals("DMY") && !format.equals("MDY") && !format.equals("YWD")) {
			format = "YMD";
		}
		pgm.PXDFM1.moveLeftPad(format);
		pgm.PXDFMU.moveLeftPad(format + (format.equals("YWD") ? "7" : "8"));
	}
}
