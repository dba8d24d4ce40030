/*
 * Date helpers built on a UTC calendar with the default locale: one gives an offset string, the
 * other the moment one month before the first day of the current month.
 */
package com.valtenor.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class DateUtils
{
	public static String getTimezoneOffset()
	{
		Calendar calendar = Calendar.getInstance(utc, locale);
		// Pattern "Z" gives a sign and four digits, such as "+0000". The formatter keeps the
		// default time zone, so the printed offset is that zone's.
		SimpleDateFormat formatter = new SimpleDateFormat("Z", locale);
		return formatter.format(calendar.getTime());
	}

	public static Date getLastMonthStart()
	{
		Calendar calendar = Calendar.getInstance(utc, locale);
		// get date at first day of the month - 1
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// Time of day is kept: the 15th at 10:30 gives the 1st of the month before at 10:30.
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTime();
	}

	private static Locale locale = Locale.getDefault();
	private static TimeZone utc = TimeZone.getTimeZone("UTC");
}
