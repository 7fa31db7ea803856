/*
 * Static getters that read one typed value from a JSONObject, returning a default ("", 0, 0.0 or
 * false) when the key is absent, holds JSON null, or can't be converted.
 */
package com.nordeno.ra45;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/**
	 * json must not be null; only JSONException is caught, so a null object throws
	 * NullPointerException.
	 */
	public static String getStringValue(JSONObject json, String key) {
		String ret = "";
		try {
			if (!json.isNull(key))
				ret = json.getString(key);
		} catch (JSONException e) {
			ret = "";
		}
		return ret;
	}

	public static long getLongValue(JSONObject json, String key) {
		long ret = 0l;
		try {
			if (!json.isNull(key))
				ret = json.getLong(key);
		} catch (JSONException e) {
			ret = 0;
		}
		return ret;
	}

	public static int getIntValue(JSONObject json, String key) {
		int ret = 0;
		try {
			if (!json.isNull(key))
				ret = json.getInt(key);
		} catch (JSONException e) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Returns a boxed Double, unlike the other getters, which return primitives.
	 */
	public static Double getDoubleValue(JSONObject json, String key) {
		Double ret = 0.0;
		try {
			if (!json.isNull(key))
				ret = json.getDouble(key);
		} catch (JSONException e) {
			ret = 0.0;
		}
		return ret;
	}

	public static boolean getBooleanValue(JSONObject json, String key) {
		boolean ret = false;
		try {
			if (!json.isNull(key))
				ret = json.getBoolean(key);
		} catch (JSONException e) {
			ret = false;
		}
		return ret;
	}
}
