/*
 * Fetches the text for a key through SDPAPIUtil.getI18NString and fills its placeholders with
 * MessageFormat, so getString(k, 5) turns "Found {0}" into "Found 5".
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.MessageFormat;

/**
 * The help desk's texts, from the message texts file, with their arguments filled in.
 */
public class SDResourceBundle {

	private static final SDResourceBundle INSTANCE = new SDResourceBundle();

	public static SDResourceBundle getInstance() {
		return INSTANCE;
	}

	public String getString(String key, Object... args) {
		return MessageFormat.format(SDPAPIUtil.getI18NString(key), args);
	}
}
