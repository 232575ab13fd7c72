/*
 * Test support shared by the API tests: setUp points the program at a named in-memory H2 database
 * and builds its tables, addUser, insert and strings read and write it over JDBC through
 * DataAccess, and call and callHandler run API requests in-process and return their JSON result.
 * The test classes call setUp in @BeforeAll before using the rest. With DB_CLOSE_DELAY=-1 H2 keeps
 * the database open between connections until the JVM ends, so rows written by one test class stay
 * visible to the others run in it.
 */
package com.calvodex.servicedesk;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An in-memory database made by the server's own schema, its users, and API calls in-process.
 */
public class TestDatabase {

	public static void setUp() throws Exception {
		System.setProperty("db.url", "jdbc:h2:mem:helpdesk;DB_CLOSE_DELAY=-1");
		HelpDeskServer.createTables();
	}

	/**
	 * Adds a user of this type holding these roles, and returns its id.
	 */
	public static long addUser(String type, String... roles) throws Exception {
		// The first name is built from the type, e.g. "Technician user", so users of one type
		// share a name and only the generated id tells them apart.
		long userId = insert("INSERT INTO AaaUser (FIRST_NAME, USER_TYPE) VALUES (?, ?)", type + " user", type);
		// With no roles the user has only its type, like the requester in the tests.
		for (String role : roles) {
			insert("INSERT INTO AaaUserRole (USER_ID, ROLE_NAME) VALUES (?, ?)", userId, role);
		}
		return userId;
	}

	/**
	 * Runs the statement with these values; the key it generated, or 0.
	 */
	public static long insert(String sql, Object... values) throws Exception {
		// Asks for generated keys even for statements that make none, such as CREATE TABLE.
		try (Connection connection = DataAccess.getConnection(); PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters are 1-based, so values[0] fills the first ?.
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
			ResultSet keys = statement.getGeneratedKeys();
			// The first generated key when it is a number, otherwise 0, e.g. 0 for a DDL statement
			// or a table with no generated column.
			return keys.next() && keys.getObject(1) instanceof Number key ? key.longValue() : 0;
		}
	}

	/**
	 * The first column of the rows the query with these values gives.
	 */
	public static List<String> strings(String sql, Object... values) throws Exception {
		try (Connection connection = DataAccess.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			ResultSet rows = statement.executeQuery();
			List<String> list = new ArrayList<String>();
			while (rows.next()) {
				// Each value is read as a string, so a COUNT(*) comes back as "0" and callers
				// compare with List.of("0").
				list.add(rows.getString(1));
			}
			return list;
		}
	}

	public static JSONObject call(long userId, EntityOperation operation, String url, String input) throws Exception {
		// The full framework path, licence gate included; a null input sends no body, otherwise
		// the string is parsed by org.json, which accepts unquoted names and values.
		return APIFrameworkUtil.execute(APIFrameworkUtil.getAPIRequest(operation, url, input == null ? null : new JSONObject(input), userId)).getResultJSON(operation);
	}

	/**
	 * The status code of the first failure, or 2000.
	 */
	public static int statusCode(JSONObject result) {
		JSONObject status = result.getJSONObject("response_status");
		// With no messages the top-level status_code is used; otherwise the first message's code,
		// whatever its type, so a batch reports only its first entry.
		return status.getJSONArray("messages").isEmpty() ? status.getInt("status_code") : status.getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	public static Object message(JSONObject result) {
		// optQuery gives null instead of throwing when there is no message.
		return result.optQuery("/response_status/messages/0/message");
	}

	public static Object field(JSONObject result) {
		return result.optQuery("/response_status/messages/0/field");
	}

	/**
	 * As call, for an API behind the licence gate: the handler of the top-level record
	 * authorizes and runs the request in-process, as the program joins it after the gate.
	 */
	public static JSONObject callHandler(long userId, EntityOperation operation, String url, String input) throws Exception {
		APIRequest apiRequest = APIFrameworkUtil.getAPIRequest(operation, url, input == null ? null : new JSONObject(input), userId);
		// Set as the thread's current request before authorization and cleared in finally, after a
		// failure too.
		APIContext.setAPIRequest(apiRequest);
		try {
			AuthInfo info = APIFrameworkUtil.getAuthInfo(apiRequest);
			// Authorization goes to the handler of the parent entity in the URL, while the roles
			// come from the requested entity, e.g. a comment on a module record is checked by the
			// module's handler with the comment's roles.
			DefaultEntityHandler handler = APIFrameworkUtil.getHandler(info.parentInfo.getEntity());
			// Only adds and updates pass the input bean to the check; GET and DELETE pass null.
			boolean write = operation == EntityOperation.ADD || operation == EntityOperation.UPDATE;
			if (!handler.isAuthorized(info, apiRequest.entity.getDefinedRoles(operation.name()), write ? apiRequest.inputData.getBeanObjectInInput() : null, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			return handler.handleOperation(apiRequest).getResultJSON(operation);
		} catch (SDPAPIException e) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(e);
			apiRequest.er.addMessages(messages);
			return new APIResult(apiRequest.er).getResultJSON(operation);
		} finally {
			APIContext.setAPIRequest(null);
		}
	}
}
