package com.valtenor.sdk;

import java.util.Date;

/**
 * Another name for DateUtils.getLastMonthStart.
 */
final class DateHelper
{
	public static Date getLastMonthStart()
	{
		return DateUtils.getLastMonthStart();
	}
}
