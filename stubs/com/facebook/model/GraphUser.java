package com.facebook.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3 GraphUser: the Graph user fields of a JSON object. A field that
 * is absent reads as null, as in the SDK.
 */
public class GraphUser {

	private final JSONObject json;

	/**
	 * A class built from a JSONObject here, whereas the SDK's GraphUser is an interface made
	 * through GraphObject.Factory.
	 */
	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, json.opt(key));
		}
		return map;
	}

	public String getId() {
		return getString("id");
	}

	public String getFirstName() {
		return getString("first_name");
	}

	public String getLastName() {
		return getString("last_name");
	}

	public String getBirthday() {
		return getString("birthday");
	}

	private String getString(String key) {
		return json.isNull(key) ? null : json.optString(key);
	}
}
