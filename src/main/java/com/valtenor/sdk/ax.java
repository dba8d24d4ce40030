package com.valtenor.sdk;

import com.google.gson.Gson;

/**
 * Tool-made name used by BCAppApi; a() is another name for GsonHolder.getGson.
 */
final class ax
{
	public static Gson a()
	{
		return GsonHolder.getGson();
	}
}
