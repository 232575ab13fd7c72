/*
 * Builds a POST to a UEM server from URL parts, adds the authorization key and user agent, and
 * returns the response body as text.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * A POST to a URL of the UEM server given as protocol, hostName, port and servlet.
 */
public class DCUtil {

	private static final DCUtil INSTANCE = new DCUtil();

	public static DCUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Answers the body; the key is the stored one when none is given.
	 */
	public String commonAPICallDC(Properties urlProp, boolean fromSDP, String apiKey) throws Exception {
		PostMethod method = new PostMethod(urlProp.getProperty("protocol") + "://" + urlProp.getProperty("hostName") + ":" + urlProp.getProperty("port") + urlProp.getProperty("servlet"));
		if (fromSDP) {
			method.addParameter("fromSDP", "true");
		}
		// A null or empty key falls back to the stored key from DCBundlingUtil.
		method.addRequestHeader("Authorization", apiKey == null || apiKey.isEmpty() ? DCBundlingUtil.getDCAPIKey() : apiKey);
		method.addRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		try {
			new HttpClient().executeMethod(method);
			// The body is read before the finally block releases the connection. The HTTP status
			// is not checked, so an error page comes back as the body.
			return method.getResponseBodyAsString();
		} finally {
			method.releaseConnection();
		}
	}
}
