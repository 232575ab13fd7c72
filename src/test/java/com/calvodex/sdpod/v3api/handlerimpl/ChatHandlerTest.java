package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.TestDatabase.statusCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.TestDatabase;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChatHandlerTest {

	private static long requester, techA, techB, techC, admin, group, request;

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.setUp();
		requester = TestDatabase.addUser("Requester");
		techA = technician();
		techB = technician();
		techC = technician();
		admin = technician("SDAdmin");
		group = call(admin, EntityOperation.ADD, "/support_groups", "{\"support_group\": {\"name\": \"Desk\", \"technicians\": [{\"id\": " + techA + "}, {\"id\": " + techB + "}]}}").getJSONObject("support_group").getLong("id");
		request = call(requester, EntityOperation.ADD, "/requests", "{\"request\": {\"subject\": \"Printer\", \"requester\": {\"id\": " + requester + "}, \"collaborators\": [{\"id\": " + techC + "}]}}").getJSONObject("request").getLong("id");
	}

	/** A technician with a login, whose browser is connected. */
	private static long technician(String... roles) throws Exception {
		long id = TestDatabase.addUser("Technician", roles);
		sql("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, ?)", id, "tech" + id);
		NotificationServlet.userConnected(Long.toString(id));
		return id;
	}

	private static void sql(String sql, Object... params) throws Exception {
		try (Connection connection = DataAccess.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			statement.executeUpdate();
		}
	}

	private static JSONObject call(long user, EntityOperation operation, String path, String input) throws Exception {
		return TestDatabase.call(user, operation, "/api/v3" + path, input);
	}

	private static long start(long user, String chat) throws Exception {
		JSONObject result = call(user, EntityOperation.ADD, "/chats", "{\"chat\": " + chat + "}");
		assertEquals(2000, statusCode(result), result.toString());
		return result.getJSONObject("chat").getLong("id");
	}

	private static JSONObject op(long user, long chat, String operation, String input) throws Exception {
		return call(user, EntityOperation.UPDATE, "/chats/" + chat + "/" + operation, input == null ? null : "{\"chat\": " + input + "}");
	}

	private static JSONObject read(long user, long chat, String operation) throws Exception {
		return call(user, EntityOperation.GET, "/chats/" + chat + (operation == null ? "" : "/" + operation), null);
	}

	private static JSONObject chat(long chat) throws Exception {
		return SDPAPIUtil.getEntityBeanObject("chat", chat);
	}

	private static List<Long> list(long user, String listInfo) throws Exception {
		JSONObject result = call(user, EntityOperation.GET, "/chats", "{\"list_info\": {\"row_count\": 1000" + listInfo + "}}");
		assertEquals(2000, statusCode(result), result.toString());
		List<Long> ids = new ArrayList<Long>();
		result.getJSONArray("chats").forEach(c -> ids.add(((JSONObject) c).getLong("id")));
		return ids;
	}

	private static List<Long> filter(long user, String name) throws Exception {
		return list(user, ", \"filter_by\": {\"name\": \"" + name + "\"}");
	}

	private static String tech(long id) {
		return "{\"technician\": {\"id\": " + id + "}}";
	}

	private static void assertRefused(JSONObject result, int code, String key) {
		JSONObject message = result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(code, message.getInt("status_code"), result.toString());
		assertEquals(SDPAPIUtil.getI18NString(key), message.getString("message"));
	}

	private static String message(JSONObject result) {
		JSONArray messages = result.getJSONObject("response_status").getJSONArray("messages");
		return messages.getJSONObject(messages.length() - 1).getString("message");
	}

	private static long techChat(long user, long other) throws Exception {
		long chat = start(user, tech(other));
		call(user, EntityOperation.ADD, "/chats/" + chat + "/chat_messages", "{\"chat_message\": {\"content\": \"hello\"}}");
		return chat;
	}

	@Test
	void listsChatsByFilter() throws Exception {
		long asked = start(requester, "{\"title\": \"VPN\"}");
		long between = techChat(techA, techB);
		long empty = start(techA, tech(techC));
		assertTrue(list(requester, "").contains(asked));
		assertTrue(filter(requester, "my_chats").contains(asked));
		assertTrue(filter(techA, "my_recent_chats").contains(between));
		assertFalse(filter(techA, "my_chats").contains(empty));
		assertTrue(filter(requester, "active_chats").contains(asked));
		assertTrue(filter(techB, "unpicked").contains(asked));
		assertTrue(list(techA, ", \"search_fields\": {\"user\": \"{\\\"id\\\": " + techB + "}\"}, \"filter_by\": {\"name\": \"common_chats\"}").contains(between));
		assertFalse(list(techA, ", \"search_fields\": {\"user\": \"{\\\"id\\\": " + techB + "}\"}, \"filter_by\": {\"name\": \"common_chats\"}").contains(empty));
		List<Long> withB = list(techA, ", \"search_criteria\": {\"field\": \"technician.id\", \"value\": " + techB + "}");
		assertTrue(withB.contains(between));
		assertFalse(withB.contains(empty));
		start(techA, tech(techB));
		assertTrue(filter(techA, "unread_chats").contains(between));
		op(techA, asked, "pickup", null);
		assertTrue(filter(techB, "ongoing").contains(asked));
		op(techA, asked, "close", null);
		sql("UPDATE Chat SET STATUS = 4 WHERE ID = ?", empty);
		for (String period : new String[] { "today", "this_week", "this_month", "this_year", "last_year" }) {
			assertEquals(!"last_year".equals(period), filter(techB, "completed_" + period).contains(asked));
			assertFalse(filter(techB, "missed_" + period).contains(empty));
		}
		sql("UPDATE Chat SET CHAT_ENTITY = 1 WHERE ID = ?", empty);
		assertTrue(filter(techB, "missed_today").contains(empty));
	}

	@Test
	void startsChatsOfEachKind() throws Exception {
		JSONObject asked = chat(start(requester, "{}"));
		assertEquals("New", asked.getJSONObject("status").getString("name"));
		assertEquals(requester, asked.getJSONObject("sender").getLong("id"));
		assertEquals(1, asked.getInt("entity"));
		long between = start(techA, tech(techB));
		assertEquals(2, chat(between).getInt("entity"));
		assertEquals(between, start(techB, tech(techA)));
		JSONObject again = call(techA, EntityOperation.ADD, "/chats", "{\"chat\": " + tech(techB) + "}");
		assertEquals(between, again.getJSONObject("chat").getLong("id"));
		assertTrue(NotificationUtil.getInstance().getUserMessages(Long.toString(techA)).stream().anyMatch(m -> "my_new_chat".equals(m.type) && m.entityId.equals(Long.toString(between))));
		assertTrue(NotificationUtil.getInstance().getUserOpenedTechChatList(Long.toString(techA)).contains(Long.toString(between)));
		long grouped = start(techA, "{\"group\": {\"id\": " + group + "}}");
		assertEquals(3, chat(grouped).getInt("entity"));
		assertEquals(grouped, start(techB, "{\"group\": {\"id\": " + group + "}}"));
		long onRequest = start(techA, "{\"request_chat_association\": {\"request\": {\"id\": " + request + "}}}");
		assertEquals(4, chat(onRequest).getInt("entity"));
		assertEquals(2000, statusCode(read(requester, onRequest, null)));
		assertRefused(call(techB, EntityOperation.ADD, "/chats", "{\"chat\": {\"request_chat_association\": {\"request\": {\"id\": " + request + "}}}}"), 4001, "chat.tech.chat.exist");
		long collaborators = start(techA, "{\"request_chat_association\": {\"request\": {\"id\": " + request + "}}, \"technician_list\": []}");
		assertEquals(5, chat(collaborators).getInt("entity"));
	}

	@Test
	void picksUpAndCloses() throws Exception {
		sql("UPDATE ChatSettings SET PARAMVALUE = 'true' WHERE PARAMNAME = 'auto_request_creation'");
		try {
			long asked = start(requester, "{\"title\": \"Mail\"}");
			call(requester, EntityOperation.ADD, "/chats/" + asked + "/chat_messages", "{\"chat_message\": {\"content\": \"No mail\"}}");
			assertEquals(2000, statusCode(op(techA, asked, "pickup", null)));
			assertEquals("Running", chat(asked).getJSONObject("status").getString("name"));
			assertEquals(techA, chat(asked).getJSONObject("technician").getLong("id"));
			assertEquals(SDPAPIUtil.getI18NString("api.chat.close.chat.create.request.success"), message(op(techA, asked, "close", null)));
			long created = chat(asked).getJSONObject("request").getLong("id");
			JSONObject made = call(admin, EntityOperation.GET, "/requests/" + created, null).getJSONObject("request");
			assertEquals(requester, made.getJSONObject("requester").getLong("id"));
			assertTrue(made.getString("description").contains("No mail"));
			long other = start(requester, "{}");
			op(techA, other, "pickup", null);
			assertEquals(SDPAPIUtil.getI18NString("api.chat.close.chat.success"), message(op(techA, other, "close_create_request", null)));
			assertTrue(chat(other).isNull("request"));
			assertEquals("Completed", chat(other).getJSONObject("status").getString("name"));
		} finally {
			sql("UPDATE ChatSettings SET PARAMVALUE = 'false' WHERE PARAMNAME = 'auto_request_creation'");
		}
	}

	@Test
	void transfersAcceptsAndRejects() throws Exception {
		long asked = start(requester, "{}");
		op(techA, asked, "pickup", null);
		assertEquals(2000, statusCode(op(techA, asked, "transfer", tech(techB))));
		assertRefused(op(techA, asked, "transfer", tech(techC)), 4020, "api.chat.tranfer.chat.warning.message");
		assertEquals(2000, statusCode(op(techB, asked, "accept_transfer", null)));
		assertEquals(techB, chat(asked).getJSONObject("technician").getLong("id"));
		assertRefused(op(techB, asked, "transfer", tech(techB)), 4020, "api.chat.transfer.chat.warning");
		long offline = TestDatabase.addUser("Technician");
		assertRefused(op(techB, asked, "transfer", tech(offline)), 4020, "api.chat.user.chat.disabled.message");
		assertEquals(2000, statusCode(op(techB, asked, "transfer", tech(techC))));
		assertRefused(op(techA, asked, "reject_transfer", null), 4020, "api.chat.operation.not.allowed");
		assertEquals(2000, statusCode(op(techC, asked, "reject_transfer", null)));
		assertEquals(techB, chat(asked).getJSONObject("technician").getLong("id"));
		assertEquals(2000, statusCode(op(techB, asked, "transfer", tech(techA))));
	}

	@Test
	void changesMembersAndTitles() throws Exception {
		long between = start(techA, tech(techB));
		assertRefused(op(techA, between, "update_title", "{\"title\": \"Ops\"}"), 4020, "api.chat.title.warning");
		assertEquals(2000, statusCode(op(techA, between, "add_member", tech(techC))));
		assertEquals(6, chat(between).getInt("entity"));
		assertRefused(op(techA, between, "add_member", tech(techC)), 4020, "api.chat.new.member.add.warning.mesg");
		assertEquals("Ops", op(techC, between, "update_title", "{\"title\": \"Ops\"}").getJSONObject("chat").getString("title"));
		assertEquals(SDPAPIUtil.getI18NString("chat.left.group"), message(op(techC, between, "leave", null)));
		assertEquals(4002, statusCode(read(techC, between, "get_members_toadd")));
		JSONObject grouped = op(techA, between, "new_group", tech(techC));
		assertEquals(6, grouped.getJSONObject("chat").getInt("entity"));
		assertTrue(read(techC, grouped.getJSONObject("chat").getLong("id"), null).has("chat"));
		long collaborators = start(techA, "{\"request_chat_association\": {\"request\": {\"id\": " + request + "}}, \"technician_list\": []}");
		assertRefused(op(techB, collaborators, "join", null), 4020, "api.chat.new.member.add.failure");
		assertEquals(2000, statusCode(op(techC, collaborators, "join", null)));
		assertRefused(op(techC, collaborators, "join", null), 4020, "api.chat.new.member.add.warning.mesg");
		NotificationUtil.getInstance().addUserOpenedTechChat(Long.toString(techA), Long.toString(between));
		assertEquals(SDPAPIUtil.getI18NString("api.chat.close.chat.success"), message(op(techA, between, "remove_chat", null)));
		assertFalse(NotificationUtil.getInstance().getUserOpenedTechChatList(Long.toString(techA)).contains(Long.toString(between)));
	}
}
