/*
 * Starts the help desk. The server runs the bundled schema, holds a connection open, and serves
 * two HTTP contexts from an eight-thread pool, while a scheduler marks missed chats every two
 * seconds. API calls are checked by their authtoken header against AaaUser API keys. They become
 * an APIRequest built from the method, the path and input_data, and are answered as JSON with an
 * HTTP status derived from response_status. UEM calls get the same key check and run one
 * integration action, with the caller set in APIContext for that call only.
 */
package com.calvodex.servicedesk;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.integrations.DCIntegration;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The start of the help desk server: creates the tables (system property db.url names the
 * database) and serves the v3 API over HTTP on the port of system property http.port.
 */
public class HelpDeskServer {

	private static Logger logger = Logger.getLogger(HelpDeskServer.class.getName());
	/** Held for the server's life: keeps the database open between requests. */
	private static Connection keepOpen;

	public static void main(String[] args) throws Exception {
		// Integer.getInteger reads a system property, not an environment variable; a value that is
		// absent or not a number gives 8080.
		int port = Integer.getInteger("http.port", 8080);
		// Tables are made before the server starts, so the first request already finds them.
		createTables();
		keepOpen = DataAccess.getConnection();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		// Contexts match by path prefix, so every path under /api/v3/ reaches serveAPI, which
		// passes the full path on to the framework.
		server.createContext("/api/v3/", HelpDeskServer::serveAPI);
		server.createContext("/integrations/uem", HelpDeskServer::serveUEMAction);
		// Eight threads run the handlers at once, so the static helpers and the singletons they
		// call are used concurrently.
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		// The first run comes two seconds after start, and each later run two seconds after the
		// previous one ends.
		Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(HelpDeskServer::markMissedChats, 2, 2, TimeUnit.SECONDS);
		logger.info("Help desk serving on port " + port);
	}

	/**
	 * Every exception is caught here because a scheduled task that throws gets no further runs.
	 */
	private static void markMissedChats() {
		try {
			ChatUtil.getInstance().markMissedChats();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Marking missed chats failed", e);
		}
	}

	/**
	 * Runs the schema, which creates what is absent and the reference rows.
	 */
	public static void createTables() throws Exception {
		// The schema is read whole as UTF-8 from the classpath root; a missing resource makes
		// getResourceAsStream return null and this line throw.
		String schema = new String(HelpDeskServer.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
		try (Connection connection = DataAccess.getConnection(); Statement statement = connection.createStatement()) {
			// Statements split at a semicolon followed by optional whitespace and then a newline,
			// so a semicolon inside a line stays part of its statement.
			for (String sql : schema.split(";\\s*\n")) {
				// Comments are stripped only for this emptiness test; a piece made only of
				// comments and blanks is skipped, while others run with their comments intact.
				if (!sql.replaceAll("--.*", "").isBlank()) {
					statement.execute(sql);
				}
			}
		}
	}

	private static void serveAPI(HttpExchange exchange) throws IOException {
		JSONObject answer;
		int httpStatus = 200;
		try {
			Map<String, String> params = parseParams(exchange.getRequestURI().getRawQuery());
			// Body parameters are added after the query's and replace any of the same name, so
			// input_data in a form body wins over one in the URL.
			params.putAll(parseParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			// The key is read only from the authtoken header; a missing key and an unknown key
			// both end in 401.
			Long userId = getUserIdForKey(exchange.getRequestHeaders().getFirst("authtoken"));
			if (userId == null) {
				// The status is set before the throw so the mapping below keeps 401 instead of
				// deriving 400 from the failure.
				httpStatus = 401;
				throw new SDPAPIException("api.authtoken.invalid", 4001);
			}
			// Every authenticated API call marks its user connected for real-time messages.
			NotificationServlet.userConnected(userId.toString());
			String input = params.get("input_data");
			// Without input_data the input JSON is null; malformed input_data throws and becomes a
			// failed answer.
			APIRequest apiRequest = APIFrameworkUtil.getAPIRequest(getOperation(exchange.getRequestMethod()), exchange.getRequestURI().getPath(), input == null ? null : new JSONObject(input), userId);
			answer = APIFrameworkUtil.execute(apiRequest).getResultJSON(apiRequest.operation);
		} catch (Exception e) {
			// Any exception is wrapped into the same response_status shape that successful calls
			// answer, so the status mapping below can read it.
			EntityResult er = new EntityResult();
			EntityMessages messages = new EntityMessages();
			messages.addFailure(e);
			er.addMessages(messages);
			answer = new APIResult(er).getResultJSON(null);
		}
		JSONObject status = answer.getJSONObject("response_status");
		// Only the first message's status_code decides the status: 4002 gives 403, 4007 gives 404,
		// and any other code, such as 4000, gives 400.
		if (httpStatus == 200 && "failed".equals(status.getString("status"))) {
			int code = status.getJSONArray("messages").getJSONObject(0).getInt("status_code");
			httpStatus = code == 4002 ? 403 : code == 4007 ? 404 : 400;
		}
		send(exchange, httpStatus, answer);
	}

	public static void send(HttpExchange exchange, int httpStatus, JSONObject answer) throws IOException {
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		// The declared length is the UTF-8 byte count, not the character count, so non-ASCII text
		// is sent whole.
		exchange.sendResponseHeaders(httpStatus, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Only these four methods map to operations; any other, such as PATCH, throws
	 * SDPAPIException(4000), which serveAPI's catch turns into a failed answer.
	 */
	private static EntityOperation getOperation(String method) throws SDPAPIException {
		switch (method) {
		case "GET":
			return EntityOperation.GET;
		case "POST":
			return EntityOperation.ADD;
		case "PUT":
			return EntityOperation.UPDATE;
		case "DELETE":
			return EntityOperation.DELETE;
		default:
			throw new SDPAPIException(4000);
		}
	}

	/**
	 * Splits on & and at the first =, URL-decoding both sides: "a=1&b&c=x%3Dy" gives a=1, b="" and
	 * c=x=y. A repeated name keeps its last value, and a null or empty query gives an empty map.
	 */
	public static Map<String, String> parseParams(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] keyValue = pair.split("=", 2);
				params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	/**
	 * A null header returns at once without a query; otherwise the first AaaUser row with a
	 * matching API_KEY gives the user id.
	 */
	private static Long getUserIdForKey(String apiKey) throws Exception {
		if (apiKey == null) {
			return null;
		}
		Row user = DataAccessUtil.getInstance().getFirstRow("AaaUser", "API_KEY", apiKey);
		return user == null ? null : user.getLong("USER_ID");
	}

	/**
	 * The UEM tools of a request: the posted JSON goes to the UEM integration as the caller's.
	 */
	private static void serveUEMAction(HttpExchange exchange) throws IOException {
		// Errors here answer a small {"error": ...} object rather than the API's response_status
		// shape.
		try {
			Long userId = getUserIdForKey(exchange.getRequestHeaders().getFirst("authtoken"));
			if (userId == null) {
				send(exchange, 401, new JSONObject().put("error", SDPAPIUtil.getI18NString("api.authtoken.invalid")));
				return;
			}
			send(exchange, 200, executeUEMAction(userId, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
		} catch (Exception e) {
			// String.valueOf turns a null message into the text "null", because JSONObject.put
			// with null would drop the key.
			send(exchange, 400, new JSONObject().put("error", String.valueOf(e.getMessage())));
		}
	}

	/**
	 * Runs one action of the UEM integration as the user, and answers its result.
	 */
	public static JSONObject executeUEMAction(Long userId, JSONObject input) throws Exception {
		APIRequest apiRequest = new APIRequest();
		apiRequest.userId = userId;
		// The request is set on APIContext for this thread so the integration code can read the
		// user; finally clears it so a pooled thread never carries this user into its next
		// exchange.
		APIContext.setAPIRequest(apiRequest);
		try {
			return DCIntegration.getInstance().execute(new ExecutorData(input));
		} finally {
			APIContext.setAPIRequest(null);
		}
	}
}
