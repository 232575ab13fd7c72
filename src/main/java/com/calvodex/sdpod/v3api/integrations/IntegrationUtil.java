/*
 * Looks up an integration's settings row by name, turns it into JSON, and builds a base URL from
 * that JSON; one shared stateless instance serves all callers.
 */
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import org.json.JSONObject;

/**
 * The stored settings of an integration with another server (table IntegrationSettings, one row
 * per integration name): where the server is, and the key the help desk calls it with.
 */
public class IntegrationUtil {

	private static final IntegrationUtil INSTANCE = new IntegrationUtil();

	public static IntegrationUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * protocol, server and port to call the server at; serverProtocol and serverName for the
	 * links a browser opens (the same server); apiKey when one is stored.
	 */
	public JSONObject getIntegrationServiceConfiguration(String name) throws Exception {
		Row row = DataAccessUtil.getInstance().getFirstRow("IntegrationSettings", "NAME", name);
		// A missing row fails with an exception rather than returning null, so getMEAppURL also
		// throws.
		if (row == null) {
			throw new Exception("No settings stored for the integration " + name);
		}
		// JSONObject.put drops a key whose value is null, so empty columns leave their keys out.
		return new JSONObject().put("protocol", row.get("PROTOCOL")).put("server", row.get("SERVER")).put("port", row.get("PORT"))
				.put("serverProtocol", row.get("PROTOCOL")).put("serverName", row.get("SERVER")).put("apiKey", row.get("API_KEY"));
	}

	/**
	 * The base URL of the integrated server, protocol://server:port.
	 */
	public String getMEAppURL(String name) throws Exception {
		JSONObject settings = getIntegrationServiceConfiguration(name);
		return settings.get("protocol") + "://" + settings.get("server") + ":" + settings.get("port");
	}
}
