package mvx.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Subclass of GregorianCalendar that packs the current or a given instant into decimal digit
 * fields of an int or long. Every formatting method overwrites this calendar's time first, so
 * afterwards the instance holds the last moment formatted.
 */
public class MvxCalendar extends GregorianCalendar
{
	/**
	 * The implicit super() call uses the default time zone and locale.
	 */
	public MvxCalendar()
	{

	}

	public MvxCalendar(java.util.Locale aLocale)
	{
		super(aLocale);
	}

	public MvxCalendar(java.util.TimeZone zone)
	{
		super(zone);
	}

	/**
	 * Return current date and time as long (yyyyMMddHHmmssSSS)
	 */

	public long getLongTime()
	{
		long retval = 0;

		// setTimeInMillis recomputes all calendar fields, and internalGet then reads them directly
		// without further calculation.
		setTimeInMillis(System.currentTimeMillis());

		// Layout yyyyMMddHHmmssSSS. Each field is shifted past the digits of the fields after it.
		// MONTH is zero-based, hence the +1. Seventeen digits fit easily in a long.
		retval = internalGet(Calendar.YEAR) * 10000000000000L;
		retval = retval + ((internalGet(Calendar.MONTH) + 1) * 100000000000L);
		retval = retval + (internalGet(Calendar.DATE) * 1000000000L);
		retval = retval + (internalGet(Calendar.HOUR_OF_DAY) * 10000000L);
		retval = retval + (internalGet(Calendar.MINUTE) * 100000L);
		retval = retval + (internalGet(Calendar.SECOND) * 1000L);
		retval = retval + (internalGet(Calendar.MILLISECOND));

		return retval;
	}
	/**
	 * Return Movex time ms format as long
	 */
	public long movexTimeDateMS()
	{
		long retval = 0L;

		setTimeInMillis(System.currentTimeMillis());

		// Layout HHmmss yyyyMMdd SSS: hour times 10^15, minute times 10^13, second times 10^11,
		// year times 10^7, month times 10^5, day times 1000, then milliseconds. Hours below 10
		// give one digit fewer.
		retval = internalGet(Calendar.HOUR_OF_DAY) * 1000000000000000L;
		retval = retval + (internalGet(Calendar.MINUTE) * 10000000000000L);
		retval = retval + (internalGet(Calendar.SECOND) * 100000000000L);

		retval = retval + (internalGet(Calendar.YEAR) * 10000000L);
		retval = retval + ((internalGet(Calendar.MONTH) + 1) * 100000L);
		retval = retval + (internalGet(Calendar.DATE) * 1000L);
		retval = retval + (internalGet(Calendar.MILLISECOND));

		return retval;
	}

	/**
	 * Return Movex time format as long
	 */
	public long movexTimeDate()
	{
		long retval = 0;

		setTimeInMillis(System.currentTimeMillis());

		// Layout HHmmss yyyyMMdd. Time 9:05:07 places 90507 ahead of the eight date digits.
		retval = internalGet(Calendar.HOUR_OF_DAY) * 1000000000000L;
		retval = retval + (internalGet(Calendar.MINUTE) * 10000000000L);
		retval = retval + (internalGet(Calendar.SECOND) * 100000000L);

		retval = retval + (internalGet(Calendar.YEAR) * 10000L);
		retval = retval + ((internalGet(Calendar.MONTH) + 1) * 100L);
		retval = retval + (internalGet(Calendar.DATE));

		return retval;
	}

	/**
	 * Return Movex date/time format as long
	 */
	public long movexDateTime()
	{
		long retval = 0;

		setTimeInMillis(System.currentTimeMillis());

		// Layout yyyyMMddHHmmss. The time of day takes the last six digits.
		retval = internalGet(Calendar.YEAR) * 10000000000L;
		retval = retval + ((internalGet(Calendar.MONTH) + 1) * 100000000L);
		retval = retval + (internalGet(Calendar.DATE) * 1000000L);

		retval = retval + (internalGet(Calendar.HOUR_OF_DAY) * 10000L);
		retval = retval + (internalGet(Calendar.MINUTE) * 100L);
		retval = retval + (internalGet(Calendar.SECOND));

		return retval;
	}

	/**
	 * Return Movex date format as int
	 */
	public int movexDate()
	{
		setTimeInMillis(System.currentTimeMillis());
		// yyyyMMdd, computed in long and then cast. A four-digit year keeps the result within int
		// range.
		return((int)(internalGet(Calendar.YEAR) * 10000L + (internalGet(Calendar.MONTH) + 1) * 100L
				  + internalGet(Calendar.DATE)));
	}

	/**
	 * Return Movex date format as int from given millisec
	 */
	public int movexDate(long millisec)
	{
		setTimeInMillis(millisec);
		return((int)(internalGet(Calendar.YEAR) * 10000L + (internalGet(Calendar.MONTH) + 1) * 100L
				  + internalGet(Calendar.DATE)));
	}

	/**
	 * Return Movex date six char format as int
	 */
	public int movexDateSix()
	{
		setTimeInMillis(System.currentTimeMillis());
		// yyMMdd using the last two digits of the year. A leading zero is lost: a year ending in
		// 05 with month 1 and day 2 gives 50102.
		return(internalGet(Calendar.YEAR) % 100 * 10000 +
			   (internalGet(Calendar.MONTH) + 1) * 100 +
			   internalGet(Calendar.DATE));
	}

	/**
	 * Return Movex date six char format as int from given millisec
	 */
	public int movexDateSix(long millisec)
	{
		setTimeInMillis(millisec);
		return(internalGet(Calendar.YEAR) % 100 * 10000 +
			   (internalGet(Calendar.MONTH) + 1) * 100 +
			   internalGet(Calendar.DATE));
	}

	/**
	 * Return Movex time format as int
	 */
	public int movexTime()
	{
		setTimeInMillis(System.currentTimeMillis());
		// HHmmss. 9:05:07 gives 90507, only five digits; the String variants pad it back to six.
		return(internalGet(Calendar.HOUR_OF_DAY) * 10000 +
					  internalGet(Calendar.MINUTE) * 100 +
					  internalGet(Calendar.SECOND) * 1);
	}

	/**
	 * Return Movex time format as int from given millisec
	 */
	public int movexTime(long millisec)
	{
		setTimeInMillis(millisec);
		return(internalGet(Calendar.HOUR_OF_DAY) * 10000 +
					  internalGet(Calendar.MINUTE) * 100 +
					  internalGet(Calendar.SECOND) * 1);
	}

	/**
	 * Return Movex time format as String
	 */
	public String movexTimeString()
	{
		String time = Integer.toString(movexTime());
		return formatString(time, 6);
	}

	/**
	 * Left-pads s with '0' to targetLength, for example "90507" becomes "090507". A longer s keeps
	 * only its first targetLength characters.
	 */
	private String formatString(String s, int targetLength)
	{
		if (s.length() == targetLength)
			return s;

		if (s.length() > targetLength)
			return s.substring(0, targetLength);

		char[] c = new char[targetLength];
		Arrays.fill(c, '0');

		// Copies from the last character backwards, so the digits end up right-aligned behind the
		// zero padding.
		for (int i = s.length() - 1, offs = targetLength - 1; i >= 0; --i)
			c[offs--] = s.charAt(i);

		return new String(c);
	}

	/**
	 * Return Movex time format as String from given millisec
	 */
	public String movexTimeString(long millisec)
	{
		String time = Integer.toString(movexTime(millisec));
		return formatString(time, 6);
	}

	/**
	 * Return Movex date six format as String
	 */
	public String movexDateSixString()
	{
		String date = Integer.toString(movexDateSix());
		return formatString(date, 6);
	}

	/**
	 * Return Movex date six format as String from given millisec
	 */
	public String movexDateSixString(long millisec)
	{
		String date = Integer.toString(movexDateSix(millisec));
		return formatString(date, 6);
	}

	/**
	 * Reads the system clock only and leaves this calendar's time unchanged.
	 */
	public long getTimeStamp()
	{
		return(System.currentTimeMillis());
	}

	/**
	 * <b>For internal test-purpose</b>
	 */
	public static void main(String[] args)
	{
		MvxCalendar c = new MvxCalendar();
		String d = String.valueOf(c.movexDate());
		String t = String.valueOf(c.movexTime());
		// Pads the date to 8 digits and the time to 6 before printing.
		for(;d.length() < 8; d = '0' + d);
		for(;t.length() < 6; t = '0' + t);
		System.out.println(d + "-" + t);
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";
}
