/*
 * Lazily builds one shared Gson with the Date serializer and deserializer registered, and returns
 * that same instance on every later call.
 */
package com.valtenor.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

final class GsonHolder
{
	private static Gson gson;

	public static Gson getGson()
	{
		if (gson == null)
		{
			gson = new GsonBuilder()
				.registerTypeAdapter(Date.class, DateTypeAdapters.SERIALIZER)
				.registerTypeAdapter(Date.class, DateTypeAdapters.DESERIALIZER)
				.create();
		}
		return gson;
	}
}
