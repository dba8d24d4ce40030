package com.valtenor.sdk;

/**
 * Another name for DateUtils.getTimezoneOffset.
 */
final class TimezoneUtils
{
	public static String getTimezoneOffset()
	{
		return DateUtils.getTimezoneOffset();
	}
}
