package standin.uem;

import com.calvodex.servicedesk.HelpDeskServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the UEM server that the help desk's UEM integration calls (that server can't be had
 * here). It serves the URLs the integration calls, answering from a JSON data file of users (a user
 * with an api_key may call), computers, templates, remote control settings, tool ports and the
 * server's build number, read again at each request and filtered by the query it is sent.
 * Start: UEMServer <port> <data file>; it listens on localhost only.
 */
public class UEMServer {

	private static final Logger logger = Logger.getLogger(UEMServer.class.getName());
	private static final Pattern TOOL = Pattern.compile("/dcapi/tools/(?:remoteControl/)?(\\d+)/(resourceUsers|initiate|connect)");
	private static final Pattern SHUTDOWN = Pattern.compile("/api/remoteshutdown/computers/(lock|shutdown|restart|standby|hibernate)/?");
	private final Path dataFile;
	private final AtomicLong sequence = new AtomicLong(1000);

	private UEMServer(Path dataFile) {
		this.dataFile = dataFile;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Path.of(args[1]));
		logger.info("UEM stand-in serving " + args[1] + " on port " + args[0]);
	}

	public static HttpServer start(int port, Path dataFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new UEMServer(dataFile)::serve);
		server.start();
		return server;
	}

	private void serve(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			answer = answer(exchange);
		} catch (Exception e) {
			answer = error("10001", String.valueOf(e.getMessage()));
		}
		HelpDeskServer.send(exchange, 200, answer);
	}

	private JSONObject answer(HttpExchange exchange) throws Exception {
		JSONObject data = new JSONObject(Files.readString(dataFile));
		String path = exchange.getRequestURI().getPath().replaceFirst("^/api/[^/]+/", "/api/");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		Map<String, String> params = HelpDeskServer.parseParams(exchange.getRequestURI().getRawQuery());
		JSONObject json = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
		params.putAll(body.startsWith("{") ? Map.of() : HelpDeskServer.parseParams(body));
		String key = exchange.getRequestHeaders().getFirst("Authorization");
		JSONObject caller = find(data.getJSONArray("users"), u -> u.has("api_key") && u.getString("api_key").equals(key));
		if (path.equals("/dcapi/server/info")) {
			return new JSONObject().put("build_number", data.get("build_number")).put("product_name", data.get("product_name"));
		}
		if (path.equals("/dcapi/server/validateKey")) {
			return new JSONObject().put("valid", caller != null);
		}
		if (caller == null) {
			return error("10002", "Invalid API key");
		}
		JSONArray computers = data.getJSONArray("computers");
		Matcher tool = TOOL.matcher(path);
		Matcher shutdown = SHUTDOWN.matcher(path);
		JSONObject computer = find(computers, c -> String.valueOf(c.get("resource_id")).equals(tool.matches() ? tool.group(1) : params.getOrDefault("resource_id", params.get("resourceId"))));
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		if (path.equals("/api/som/computers")) {
			JSONArray found = new JSONArray();
			for (Object c : computers) {
				if (matches((JSONObject) c, params)) {
					found.put(c);
				}
			}
			return success("computers", found);
		}
		if (path.equals("/dcapi/users/apiKey")) {
			JSONObject user = find(data.getJSONArray("users"), u -> u.has("api_key") && u.getString("name").equalsIgnoreCase(params.get("loginName")) && u.getString("domain").equalsIgnoreCase(params.get("domainName")));
			return user != null ? new JSONObject().put("api_key", user.get("api_key")) : error("10004", "Requested user is not present in DesktopCentral");
		}
		if (path.equals("/dcapi/tools/chat/computerNames")) {
			JSONObject user = find(data.getJSONArray("users"), u -> u.getString("name").equalsIgnoreCase(params.get("loginName")) && u.getString("domain").equalsIgnoreCase(params.get("domainName")));
			JSONObject loggedIn = new JSONObject();
			for (Object c : computers) {
				if (user != null && ((JSONObject) c).getJSONArray("users").toList().contains(user.getString("name"))) {
					loggedIn.put(((JSONObject) c).getString("resource_name"), ((JSONObject) c).get("resource_id"));
				}
			}
			return new JSONObject().put("userResourceID", user == null ? 0 : user.get("resource_id")).put("loggedInComputers", loggedIn.isEmpty() ? null : loggedIn);
		}
		if (path.equals("/dcapi/tools/ws/wsProperties")) {
			return new JSONObject().put("portDetails", data.get("tool_ports"));
		}
		if (path.equals("/api/configuration/Template")) {
			return success("template", data.get("templates"));
		}
		if (path.equals("/api/configuration/deploytemplate/1/")) {
			if (!data.getJSONObject("templates").has(params.get("templateid"))) {
				return error("10005", "No such template");
			}
			return success("deploytemplate", new JSONObject().put("colln_id", sequence.incrementAndGet()).put("config_status", "Ready to deploy"));
		}
		if (path.equals("/api/wakeonlan/computers/wake/") || shutdown.matches()) {
			for (Object id : json.getJSONArray("resource_ids")) {
				JSONObject target = find(computers, c -> String.valueOf(c.get("resource_id")).equals(String.valueOf(id)));
				if (target == null || (shutdown.matches() && target.getInt("computer_live_status") != 1)) {
					return error("10003", "Computer " + id + " is not reachable");
				}
			}
			return new JSONObject().put("status", "success");
		}
		if (computer == null) {
			return error("10003", "No such computer");
		}
		boolean live = computer.getInt("computer_live_status") == 1;
		if (path.equals("/api/userManagement/users/getUsersforComputer")) {
			JSONArray users = new JSONArray();
			for (Object name : computer.getJSONArray("users")) {
				users.put(new JSONObject().put("resourceID", find(data.getJSONArray("users"), u -> u.getString("name").equals(name)).get("resource_id")).put("name", name));
			}
			return success("users", users.isEmpty() ? new JSONObject().put("MESSAGE", "User is not available for that computer") : new JSONObject().put(String.valueOf(computer.get("resource_id")), users));
		}
		if (tool.matches() && tool.group(2).equals("resourceUsers")) {
			JSONObject users = new JSONObject();
			for (Object name : computer.getJSONArray("users")) {
				users.put((String) name, find(data.getJSONArray("users"), u -> u.getString("name").equals(name)).get("resource_id"));
			}
			return new JSONObject().put("resourceUsers", users.isEmpty() ? null : users);
		}
		if (!live) {
			return tool.matches() ? new JSONObject().put("isSuccess", false).put("errorCode", "10003").put("errorMsg", "The computer is not live") : error("10003", "The computer is not live");
		}
		if (path.equals("/api/remotecontrol/computers/connect")) {
			String uri = base + "/rds?viewerkey=" + sequence.incrementAndGet() + "&clientId=" + computer.get("resource_id") + "&useTcp=true&useMyComputerGateway=false&displayname=" + computer.get("resource_name");
			return success("computers", new JSONObject().put("connection_uri", uri).put("connection_id", sequence.incrementAndGet()));
		}
		if (path.equals("/api/sysmanager/computers/connect")) {
			return success("computers", new JSONObject().put("system_manager_uri", base + "/sysmanager?resourceId=" + computer.get("resource_id")));
		}
		if (tool.matches() && tool.group(2).equals("initiate")) {
			return new JSONObject().put("isSuccess", true).put("connectionDetails", new JSONObject().put("connectionId", sequence.incrementAndGet()));
		}
		if (tool.matches()) {
			return new JSONObject(data.getJSONObject("remote_control").toMap()).put("computerName", computer.get("resource_name")).put("osName", computer.get("os_name"))
					.put("ipAddress", computer.get("ip_address")).put("clientId", computer.get("resource_id")).put("meetingKey", sequence.incrementAndGet())
					.put("email", caller.get("email")).put("loginID", caller.get("resource_id")).put("clientIp", exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		return error("10001", "No such URL: " + path);
	}

	/**
	 * The filters of /som/computers that the query names.
	 */
	private static boolean matches(JSONObject c, Map<String, String> params) {
		Map<String, Predicate<String>> filters = Map.of(
				"residfilter", v -> String.valueOf(c.get("resource_id")).equals(v),
				"fqdnfilter", v -> c.getString("fqdn_name").equalsIgnoreCase(v),
				"domainfilter", v -> c.getString("domain_netbios_name").equalsIgnoreCase(v),
				"computernamefilter", v -> c.getString("resource_name").equalsIgnoreCase(v),
				"searchcomputerfilter", v -> c.getString("fqdn_name").toLowerCase().contains(v.toLowerCase()),
				"platformfilter", v -> String.valueOf(c.get("os_platform")).equals(v));
		return filters.entrySet().stream().allMatch(f -> !params.containsKey(f.getKey()) || f.getValue().test(params.get(f.getKey())));
	}

	private static JSONObject find(JSONArray list, Predicate<JSONObject> test) {
		for (Object o : list) {
			if (test.test((JSONObject) o)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private static JSONObject success(String name, Object value) {
		return new JSONObject().put("status", "success").put("message_response", new JSONObject().put(name, value));
	}

	private static JSONObject error(String code, String description) {
		return new JSONObject().put("status", "error").put("error_code", code).put("error_description", description);
	}
}
