package com.valtenor.sdk;

/**
 * Tool-made name used by BCAppApi; a() is another name for DateUtils.getTimezoneOffset.
 */
final class bc
{
	public static String a()
	{
		return DateUtils.getTimezoneOffset();
	}
}
