package mvx.app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import mvx.app.common.MvxCoreFunc;

/**
 * Copy module SRCOMADJ: rounding of a value to a number of decimals
 * (a negative number of decimals rounds to tens, hundreds...).
 */
public class cSRCOMADJ extends GenericCPY {

	public cSRCOMADJ(MvxCoreFunc pgm) {
		// the routines work on their arguments only
	}

	/** Rounds half away from zero */
	public double halfAdjust(double num, int dec) {
		return adjust(num, dec, RoundingMode.HALF_UP);
	}

	/** Rounds away from zero */
	public double upAdjust(double num, int dec) {
		return adjust(num, dec, RoundingMode.UP);
	}

	/** Rounds towards zero (truncates) */
	public double downAdjust(double num, int dec) {
		return adjust(num, dec, RoundingMode.DOWN);
	}

	private static double adjust(double num, int dec, RoundingMode mode) {
		if (Double.isNaN(num) || Double.isInfinite(num)) {
			return num;
		}
		return new BigDecimal(Double.toString(num)).setScale(dec, mode).doubleValue();
	}
}
