/*
 * True only when the text parses as a JSON object, so null and "[1]" both give false.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks of JSON text.
 */
public class JSONUtil {

	public static boolean isJSONObjectString(String text) {
		try {
			new JSONObject(text);
			return true;
		} catch (JSONException | NullPointerException e) {
			return false;
		}
	}
}
