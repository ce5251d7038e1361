package mvx.app.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

import mvx.app.common.MvxCoreFunc;

/**
 * Copy module SRCOMDAT: date conversion on the calling program's fields. The
 * date PXDATI in format PXDFMI is checked and given back in format PXDFMO
 * (PXDATO) and in the other forms: PXYMD8, PXYMD6, PXDMY6, PXMDY6, the user's
 * format (PXUDF8, PXUDF6, from the LDA date format), year/week/day PXYWD5,
 * day of week PXWDNO (1 = Monday) and day of year PXYDNO. PXDTER is 1 when the
 * date is not valid.
 * <p>Formats: YMD8, YMD6, DMY8, DMY6, MDY8, MDY6, YWD5, YWD7; YMD, DMY, MDY
 * and YWD mean the six and five digit forms, blank means YMD8. Two digit
 * years are 1940-2039.
 */
public class cSRCOMDAT extends GenericCPY {

	private final MvxCoreFunc pgm;

	public cSRCOMDAT(MvxCoreFunc pgm) {
		this.pgm = pgm;
	}

	public void COMDAT() {
		GregorianCalendar date = toDate(format(pgm.PXDFMI.toStringRTrim()), pgm.PXDATI);
		if (date == null) {
			pgm.PXDTER = 1;
			pgm.PXDATO = 0;
			return;
		}
		pgm.PXDTER = 0;
		pgm.PXDATO = fromDate(format(pgm.PXDFMO.toStringRTrim()), date);
		pgm.PXYMD8 = fromDate("YMD8", date);
		pgm.PXYMD6 = fromDate("YMD6", date);
		pgm.PXDMY6 = fromDate("DMY6", date);
		pgm.PXMDY6 = fromDate("MDY6", date);
		pgm.PXYWD5 = fromDate("YWD5", date);
		String user = pgm.LDAZD == null ? "" : pgm.LDAZD.DTFM.toStringRTrim();
		if (user.length() != 3) {
			user = "YMD";
		}
		pgm.PXUDF8 = fromDate(user.equals("YWD") ? "YWD7" : user + "8", date);
		pgm.PXUDF6 = fromDate(user.equals("YWD") ? "YWD5" : user + "6", date);
		pgm.PXWDNO = weekday(date);
		pgm.PXYDNO = date.get(Calendar.DAY_OF_YEAR);
	}

	private static String format(String f) {
		if (f.length() == 0) {
			return "YMD8";
		}
		if (f.length() == 3) {
			return f.equals("YWD") ? "YWD5" : f + "6";
		}
		return f;
	}

	private static GregorianCalendar newCalendar() {
		GregorianCalendar c = new GregorianCalendar();
		c.clear();
		c.setLenient(false);
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setMinimalDaysInFirstWeek(4);
		return c;
	}

	private static int century(int yy) {
		return yy < 40 ? 2000 + yy : 1900 + yy;
	}

	private static int weekday(GregorianCalendar c) {
		int d = c.get(Calendar.DAY_OF_WEEK) - 1;
		return d == 0 ? 7 : d;
	}

	/** The date, or null when the value is no date in the format */
	private static GregorianCalendar toDate(String format, int value) {
		if (value <= 0) {
			return null;
		}
		int y, m, d;
		if (format.equals("YMD8")) {
			y = value / 10000; m = value / 100 % 100; d = value % 100;
		} else if (format.equals("YMD6")) {
			y = century(value / 10000); m = value / 100 % 100; d = value % 100;
		} else if (format.equals("DMY8")) {
			d = value / 1000000; m = value / 10000 % 100; y = value % 10000;
		} else if (format.equals("DMY6")) {
			d = value / 10000; m = value / 100 % 100; y = century(value % 100);
		} else if (format.equals("MDY8")) {
			m = value / 1000000; d = value / 10000 % 100; y = value % 10000;
		} else if (format.equals("MDY6")) {
			m = value / 10000; d = value / 100 % 100; y = century(value % 100);
		} else if (format.equals("YWD5") || format.equals("YWD7")) {
			int year = format.equals("YWD5") ? century(value / 1000) : value / 1000;
			int week = value / 10 % 100;
			int day = value % 10;
			GregorianCalendar c = newCalendar();
			c.set(year, Calendar.JUNE, 1);
			if (day < 1 || day > 7 || week < 1 || week > c.getWeeksInWeekYear()) {
				return null;
			}
			c.setWeekDate(year, week, day % 7 + 1);
			return c;
		} else {
			return null;
		}
		if (y < 1 || m < 1 || m > 12 || d < 1) {
			return null;
		}
		GregorianCalendar c = newCalendar();
		c.set(y, m - 1, d);
		try {
			c.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			return null;
		}
		return c;
	}

	/** The date in the format, 0 for an unknown format */
	private static int fromDate(String format, GregorianCalendar c) {
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		if (format.equals("YMD8")) return y * 10000 + m * 100 + d;
		if (format.equals("YMD6")) return y % 100 * 10000 + m * 100 + d;
		if (format.equals("DMY8")) return d * 1000000 + m * 10000 + y;
		if (format.equals("DMY6")) return d * 10000 + m * 100 + y % 100;
		if (format.equals("MDY8")) return m * 1000000 + d * 10000 + y;
		if (format.equals("MDY6")) return m * 10000 + d * 100 + y % 100;
		if (format.equals("YWD5")) return c.getWeekYear() % 100 * 1000 + c.get(Calendar.WEEK_OF_YEAR) * 10 + weekday(c);
		if (format.equals("YWD7")) return c.getWeekYear() * 1000 + c.get(Calendar.WEEK_OF_YEAR) * 10 + weekday(c);
		return 0;
	}
}
