/*
 * Talks to the UEM server over HTTP, with its base URL and API key taken from the stored
 * configuration of the integration named by INTEGRATION_NAME. createSDPURLConnection appends a
 * servlet path to that base and sets headers, and getDCResponse builds on it to GET and parse the
 * reply as JSON. The base URL is read again on every call, so changed settings apply to the next
 * connection.
 */
package com.adventnet.servicedesk.setup.util;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Calls of the UEM server: its URL and key from the stored settings of the "UEM Products"
 * integration, and connections to its URLs.
 */
public class DCCommonUtil {

	public static final String INTEGRATION_NAME = "UEM Products";
	private static final DCCommonUtil INSTANCE = new DCCommonUtil();

	public static DCCommonUtil getInstance() {
		return INSTANCE;
	}

	public String getDCAppURL() throws Exception {
		return IntegrationUtil.getInstance().getMEAppURL(INTEGRATION_NAME);
	}

	public String getDCApiKey() throws Exception {
		// optString with a null default gives null when apiKey is absent, and
		// createSDPURLConnection then sends no Authorization header.
		return IntegrationUtil.getInstance().getIntegrationServiceConfiguration(INTEGRATION_NAME).optString("apiKey", null);
	}

	/**
	 * A connection, not yet opened, to the servlet URL of the UEM server; with the key as
	 * Authorization when one is given.
	 */
	public URLConnection createSDPURLConnection(String servletURL, String contentType, boolean doInput, boolean doOutput, boolean noCaches, String apiKey) throws Exception {
		// The path is appended by plain concatenation, so it must supply any separator the base
		// URL lacks; nothing is inserted or removed.
		HttpURLConnection connection = (HttpURLConnection) new URL(getDCAppURL() + servletURL).openConnection();
		connection.setRequestProperty("Content-Type", contentType);
		connection.setDoInput(doInput);
		connection.setDoOutput(doOutput);
		connection.setUseCaches(!noCaches);
		// Redirects are not followed, so a 3xx reply reaches the caller unchanged.
		connection.setInstanceFollowRedirects(false);
		if (apiKey != null) {
			connection.setRequestProperty("Authorization", apiKey);
		}
		return connection;
	}

	/**
	 * GETs the servlet URL of the UEM server and answers its JSON.
	 */
	public JSONObject getDCResponse(String servletURL, String apiKey) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) createSDPURLConnection(servletURL, "application/json", true, false, true, apiKey);
		connection.setRequestProperty("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		// Codes below 400 read the normal body and the rest read the error body, so an error reply
		// is still parsed as JSON instead of getInputStream throwing an IOException.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}
}
