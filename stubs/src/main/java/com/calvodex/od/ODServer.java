package com.calvodex.od;

import com.calvodex.servicedesk.HelpDeskServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the OD instance that migrated records go to (another server, not to be had here).
 * A POST to /api/v3/PATH stores its input_data under PATH; a GET of /api/v3/PATH shows the records
 * stored under each path that starts with PATH. The records live in memory while it runs.
 * Start: java com.calvodex.od.ODServer (system property od.port, default 8095).
 */
public class ODServer {

	private static final Logger LOGGER = Logger.getLogger(ODServer.class.getName());
	private static final Map<String, JSONArray> RECORDS = new TreeMap<String, JSONArray>();

	public static void main(String[] args) throws IOException {
		start(Integer.getInteger("od.port", 8095));
	}

	/**
	 * Serves on the port (0: a free one).
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/api/v3/", ODServer::serve);
		server.start();
		LOGGER.info("OD stand-in serving on port " + server.getAddress().getPort());
		return server;
	}

	/**
	 * The records stored under each path that starts with the given one.
	 */
	public static synchronized JSONObject getRecords(String path) {
		JSONObject records = new JSONObject();
		RECORDS.forEach((key, value) -> {
			if (key.startsWith(path)) {
				records.put(key, new JSONArray(value.toString()));
			}
		});
		return records;
	}

	private static synchronized void store(String path, JSONObject record) {
		RECORDS.computeIfAbsent(path, key -> new JSONArray()).put(record);
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/api/v3/".length());
		if (!"POST".equals(exchange.getRequestMethod())) {
			HelpDeskServer.send(exchange, 200, getRecords(path));
			return;
		}
		try {
			JSONObject record = new JSONObject(HelpDeskServer.parseParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("input_data"));
			store(path, record);
			HelpDeskServer.send(exchange, 200, record);
		} catch (RuntimeException e) {
			HelpDeskServer.send(exchange, 400, new JSONObject().put("error", "no input_data: " + e.getMessage()));
		}
	}
}
