/*
 * Puts two library encoders behind one shared instance: HTML entity escaping, and UTF-8 form
 * encoding of URL parts.
 */
package com.calvodex.servicedesk.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Encodes text for a place in HTML or in a URL.
 */
public class XSSEncoder {

	private static final XSSEncoder INSTANCE = new XSSEncoder();

	public static XSSEncoder getInstance() {
		return INSTANCE;
	}

	@SuppressWarnings("deprecation")
	public String encodeHTML(String text) {
		return StringEscapeUtils.escapeHtml4(text);
	}

	public String encodeURL(String text) {
		// This is form encoding, so "a b&c" becomes "a+b%26c" and spaces turn into plus signs, not
		// %20.
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
