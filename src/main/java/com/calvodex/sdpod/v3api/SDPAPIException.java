/*
 * Carries a status code, an optional message key and an optional field; the message text is looked
 * up once, at construction.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * An API error: its status code, the key of its message text and the field it is about.
 */
public class SDPAPIException extends Exception {

	private final int statusCode;
	private final String messageKey;
	private final String field;

	public SDPAPIException(int statusCode) {
		this(null, statusCode, null);
	}

	public SDPAPIException(int statusCode, String field) {
		this(null, statusCode, field);
	}

	public SDPAPIException(String messageKey, int statusCode) {
		this(messageKey, statusCode, null);
	}

	public SDPAPIException(String messageKey, int statusCode, String field) {
		// Without a key the text comes from api.error plus the code, so code 404 looks up
		// api.error.404, while messageKey stays null.
		super(SDPAPIUtil.getI18NString(messageKey != null ? messageKey : "api.error." + statusCode));
		this.statusCode = statusCode;
		this.messageKey = messageKey;
		this.field = field;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getField() {
		return field;
	}
}
