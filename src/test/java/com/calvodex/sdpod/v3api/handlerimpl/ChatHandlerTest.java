/*
 * Drives the chat API end to end as different users to cover starting, listing, picking up,
 * closing, transferring, membership and the refusal rules. Every test shares the same users, a
 * support group of techA and techB, and a request whose collaborator is techC, all created once,
 * so tests start their own chats rather than reuse others'. Local helpers prefix /api/v3, wrap
 * input under chat or chat_message, and read stored chats back as beans. withSetting flips a
 * ChatSettings row for the length of a block. Refusals are checked by the status code of the first
 * message and the text of the last.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.EntityOperation.ADD;
import static com.calvodex.sdpod.v3api.EntityOperation.GET;
import static com.calvodex.sdpod.v3api.EntityOperation.UPDATE;
import static com.calvodex.servicedesk.TestDatabase.field;
import static com.calvodex.servicedesk.TestDatabase.insert;
import static com.calvodex.servicedesk.TestDatabase.statusCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.TestDatabase;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ChatHandlerTest {

	/**
	 * techA, techB and techC have logins and live connections, the admin also has the SDAdmin
	 * role, and the requester has neither.
	 */
	private static long requester, techA, techB, techC, admin, group, request;

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.setUp();
		requester = TestDatabase.addUser("Requester");
		techA = technician();
		techB = technician();
		techC = technician();
		admin = technician("SDAdmin");
		group = call(admin, ADD, "/support_groups", "{support_group: {name: Desk, technicians: [{id: " + techA + "}, {id: " + techB + "}]}}").getJSONObject("support_group").getLong("id");
		// techC is a collaborator of this request, which later decides who may join a chat tied to
		// it.
		request = call(requester, ADD, "/requests", "{request: {subject: Printer, requester: {id: " + requester + "}, collaborators: [{id: " + techC + "}]}}").getJSONObject("request").getLong("id");
	}

	/** A technician with a login, whose browser is connected. */
	private static long technician(String... roles) throws Exception {
		long id = TestDatabase.addUser("Technician", roles);
		// The login row and the connected socket are set up here. A technician added without them
		// is refused as a transfer target.
		insert("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, ?)", id, "tech" + id);
		NotificationServlet.userConnected("" + id);
		return id;
	}

	/** Runs the checks with the chat setting at this value, and turns it back. */
	private static void withSetting(String setting, boolean value, Executable checks) throws Throwable {
		// The row is restored by writing the opposite value, so callers must pass the opposite of
		// the stored setting. The finally block restores it even when a check fails.
		insert("UPDATE ChatSettings SET PARAMVALUE = ? WHERE PARAMNAME = ?", Boolean.toString(value), setting);
		try {
			checks.execute();
		} finally {
			insert("UPDATE ChatSettings SET PARAMVALUE = ? WHERE PARAMNAME = ?", Boolean.toString(!value), setting);
		}
	}

	private static JSONObject call(long user, EntityOperation operation, String path, String input) throws Exception {
		return TestDatabase.call(user, operation, "/api/v3" + path, input);
	}

	private static long start(long user, String chat) throws Exception {
		JSONObject result = call(user, ADD, "/chats", "{chat: " + chat + "}");
		assertEquals(2000, statusCode(result), result.toString());
		return result.getJSONObject("chat").getLong("id");
	}

	private static JSONObject say(long user, long chat, String text) throws Exception {
		return call(user, ADD, "/chats/" + chat + "/chat_messages", "{chat_message: {content: '" + text + "'}}");
	}

	private static JSONObject op(long user, long chat, String operation, String input) throws Exception {
		// A null input sends no body, for operations such as pickup or close that need none.
		return call(user, UPDATE, "/chats/" + chat + "/" + operation, input == null ? null : "{chat: " + input + "}");
	}

	private static JSONObject read(long user, long chat, String operation) throws Exception {
		return call(user, GET, "/chats/" + chat + (operation == null ? "" : "/" + operation), null);
	}

	private static JSONObject chat(long chat) throws Exception {
		return SDPAPIUtil.getEntityBeanObject("chat", chat);
	}

	private static List<Object> ids(JSONArray records) {
		// Collects each record's id in list order; every element must be a JSON object.
		return records.toList().stream().map(record -> (Object) ((Map<?, ?>) record).get("id")).toList();
	}

	private static List<Object> list(long user, String listInfo) throws Exception {
		// row_count 1000 keeps the new chats on one page. listInfo is appended inside list_info,
		// so it must start with a comma.
		return ids(call(user, GET, "/chats", "{list_info: {row_count: 1000" + listInfo + "}}").getJSONArray("chats"));
	}

	private static List<Object> filter(long user, String name) throws Exception {
		return list(user, ", filter_by: {name: " + name + "}");
	}

	private static String tech(long id) {
		return "{technician: {id: " + id + "}}";
	}

	/** The last message is the key's text; with a code, the first message is that failure. */
	private static void assertRefused(JSONObject result, int code, String key) {
		JSONArray messages = result.getJSONObject("response_status").getJSONArray("messages");
		// Code 0 skips the status check, for operations whose last message is a success or info
		// text.
		if (code != 0) {
			assertEquals(code, messages.getJSONObject(0).getInt("status_code"), result.toString());
		}
		assertEquals(SDPAPIUtil.getI18NString(key), messages.getJSONObject(messages.length() - 1).getString("message"));
	}

	@Test
	void listsChatsByFilter() throws Exception {
		// asked is started by the requester and has no technician. between carries a message, and
		// empty has none.
		long asked = start(requester, "{title: VPN}");
		long between = start(techA, tech(techB));
		say(techA, between, "hello");
		long empty = start(techA, tech(techC));
		assertTrue(list(requester, "").contains(asked));
		assertTrue(filter(techA, "my_recent_chats").contains(between));
		// my_chats leaves out a chat with no messages.
		assertFalse(filter(techA, "my_chats").contains(empty));
		assertTrue(filter(requester, "active_chats").contains(asked));
		// A requester's chat that nobody has picked up shows in techB's unpicked list.
		assertTrue(filter(techB, "unpicked").contains(asked));
		// common_chats takes the other user from search_fields. A search_criteria on technician.id
		// splits the chats the same way.
		List<Object> common = list(techA, ", search_fields: {user: '{id: " + techB + "}'}, filter_by: {name: common_chats}");
		assertTrue(common.contains(between) && !common.contains(empty));
		List<Object> withB = list(techA, ", search_criteria: {field: technician.id, value: " + techB + "}");
		assertTrue(withB.contains(between) && !withB.contains(empty));
		// Starting the same pair again reuses between, which then shows in techA's unread chats.
		start(techA, tech(techB));
		assertTrue(filter(techA, "unread_chats").contains(between));
		op(techA, asked, "pickup", null);
		assertTrue(filter(techB, "ongoing").contains(asked));
		op(techA, asked, "close", null);
		long missed = start(requester, "{}");
		// Moving START back by the wait time plus one second makes markMissedChats treat this chat
		// as missed.
		insert("UPDATE Chat SET START = START - ? WHERE ID = ?", ChatUtil.getInstance().getChatWaitTime() + 1000, missed);
		ChatUtil.getInstance().markMissedChats();
		for (String period : new String[] { "today", "this_week", "this_month", "this_year", "last_year" }) {
			// Both chats end today, so every period except last_year lists them.
			assertEquals(!"last_year".equals(period), filter(techB, "completed_" + period).contains(asked));
			assertEquals(!"last_year".equals(period), filter(techB, "missed_" + period).contains(missed));
		}
	}

	@Test
	void startsChatsOfEachKind() throws Exception {
		// A requester's chat starts as New with entity 1. The later starts give entity 2 for two
		// technicians, 3 for a group, 4 for a request, 5 for a request with an empty technician
		// list, and 6 for a technician list.
		JSONObject asked = chat(start(requester, "{}"));
		assertEquals("New", asked.query("/status/name"));
		assertEquals(1, asked.getInt("entity"));
		long between = start(techA, tech(techB));
		assertEquals(2, chat(between).getInt("entity"));
		// Starting the same pair from the other side returns the existing chat. techB then holds a
		// my_new_chat message for it and has it in its opened list.
		assertEquals(between, start(techB, tech(techA)));
		assertTrue(NotificationUtil.getInstance().getUserMessages("" + techB).stream().anyMatch(m -> "my_new_chat".equals(m.type) && m.entityId.equals("" + between)));
		assertTrue(NotificationUtil.getInstance().getUserOpenedTechChatList("" + techB).contains("" + between));
		long grouped = start(techA, "{group: {id: " + group + "}}");
		assertEquals(3, chat(grouped).getInt("entity"));
		assertEquals(grouped, start(techB, "{group: {id: " + group + "}}"));
		String onRequest = "{request_chat_association: {request: {id: " + request + "}}";
		assertEquals(4, chat(start(techA, onRequest + "}")).getInt("entity"));
		// A second request chat by another technician is refused with 4001.
		assertRefused(call(techB, ADD, "/chats", "{chat: " + onRequest + "}}"), 4001, "chat.tech.chat.exist");
		assertEquals(5, chat(start(techA, onRequest + ", technician_list: []}")).getInt("entity"));
		assertEquals(6, chat(start(techA, "{technician_list: [{id: " + techC + "}]}")).getInt("entity"));
		// A title alone cannot start a chat and fails with 4012. An unknown request gives 4001
		// naming request_chat_association.
		assertEquals(4012, statusCode(call(techA, ADD, "/chats", "{chat: {title: Lost}}")));
		JSONObject unknown = call(techA, ADD, "/chats", "{chat: {request_chat_association: {request: {id: 99}}}}");
		assertEquals(4001, statusCode(unknown));
		assertEquals("request_chat_association", field(unknown));
	}

	@Test
	void picksUpAndCloses() throws Throwable {
		// With automatic request creation on, a plain close of a running chat creates a request
		// for the requester, with the chat's messages in its description.
		withSetting("auto_request_creation", true, () -> {
			long asked = start(requester, "{title: Mail}");
			say(requester, asked, "No mail");
			op(techA, asked, "pickup", null);
			// Pickup moves the chat to Running and makes techA its technician.
			assertEquals("Running", chat(asked).query("/status/name"));
			assertEquals(techA, chat(asked).getJSONObject("technician").getLong("id"));
			assertRefused(op(techA, asked, "close", null), 0, "api.chat.close.chat.create.request.success");
			JSONObject made = call(admin, GET, "/requests/" + chat(asked).query("/request/id"), null).getJSONObject("request");
			assertEquals(requester, made.getJSONObject("requester").getLong("id"));
			assertTrue(made.getString("description").contains("No mail"));
			// other has no messages. Closing it with close_create_request reports a plain close,
			// leaves request null and sets the status to Completed.
			long other = start(requester, "{}");
			op(techA, other, "pickup", null);
			assertRefused(op(techA, other, "close_create_request", null), 0, "api.chat.close.chat.success");
			assertTrue(chat(other).isNull("request"));
			assertEquals("Completed", chat(other).query("/status/name"));
		});
	}

	@Test
	void transfersAcceptsAndRejects() throws Exception {
		long asked = start(requester, "{}");
		op(techA, asked, "pickup", null);
		op(techA, asked, "transfer", tech(techB));
		// While the transfer to techB is pending, a second transfer is refused.
		assertRefused(op(techA, asked, "transfer", tech(techC)), 4020, "api.chat.tranfer.chat.warning.message");
		op(techB, asked, "accept_transfer", null);
		assertEquals(techB, chat(asked).getJSONObject("technician").getLong("id"));
		// techB cannot transfer to itself, nor to a technician added without a login and
		// connection.
		assertRefused(op(techB, asked, "transfer", tech(techB)), 4020, "api.chat.transfer.chat.warning");
		assertRefused(op(techB, asked, "transfer", tech(TestDatabase.addUser("Technician"))), 4020, "api.chat.user.chat.disabled.message");
		op(techB, asked, "transfer", tech(techC));
		// Only the transfer target may reject: techA is refused and techC succeeds, after which
		// techB may transfer again.
		assertRefused(op(techA, asked, "reject_transfer", null), 4020, "api.chat.operation.not.allowed");
		assertEquals(2000, statusCode(op(techC, asked, "reject_transfer", null)));
		assertEquals(2000, statusCode(op(techB, asked, "transfer", tech(techA))));
	}

	@Test
	void changesMembersAndTitles() throws Exception {
		long between = start(techA, tech(techB));
		// A two-person chat refuses a title. Adding techC turns it into entity 6, where a title is
		// accepted and a repeated add is refused.
		assertRefused(op(techA, between, "update_title", "{title: Ops}"), 4020, "api.chat.title.warning");
		assertEquals(2000, statusCode(op(techA, between, "add_member", tech(techC))));
		assertEquals(6, chat(between).getInt("entity"));
		assertRefused(op(techA, between, "add_member", tech(techC)), 4020, "api.chat.new.member.add.warning.mesg");
		assertEquals("Ops", op(techC, between, "update_title", "{title: Ops}").query("/chat/title"));
		// Leaving reports chat.left.group as the last message.
		assertRefused(op(techC, between, "leave", null), 0, "chat.left.group");
		long grouped = op(techA, between, "new_group", tech(techC)).getJSONObject("chat").getLong("id");
		assertTrue(read(techC, grouped, null).has("chat"));
		// On a request chat with an empty technician list, only techC, the request's collaborator,
		// may join.
		long collaborators = start(techA, "{request_chat_association: {request: {id: " + request + "}}, technician_list: []}");
		assertRefused(op(techB, collaborators, "join", null), 4020, "api.chat.new.member.add.failure");
		assertEquals(2000, statusCode(op(techC, collaborators, "join", null)));
		// remove_chat closes the chat for techA and drops it from techA's opened list.
		NotificationUtil.getInstance().addUserOpenedTechChat("" + techA, "" + between);
		assertRefused(op(techA, between, "remove_chat", null), 0, "api.chat.close.chat.success");
		assertFalse(NotificationUtil.getInstance().getUserOpenedTechChatList("" + techA).contains("" + between));
	}

	@Test
	void readsHelperLists() throws Exception {
		long asked = start(requester, "{}");
		say(requester, asked, "Help");
		op(techA, asked, "pickup", null);
		// Both helper lists are read by techA after pickup, and each technicians_list entry
		// carries a status.
		assertTrue(ids(read(techA, asked, "get_techs_totransfer").getJSONArray("users")).contains(techB));
		JSONArray technicians = read(techA, asked, "technicians_list").getJSONArray("users");
		assertTrue(ids(technicians).contains(techC) && technicians.getJSONObject(0).has("status"));
		long between = start(techA, tech(techB));
		assertTrue(ids(read(techA, between, "get_members_toadd").getJSONArray("users")).contains(techC));
		start(techB, tech(techA));
		// After techB starts the pair again, between is among techB's notified chats.
		assertTrue(read(techB, between, "notified_chats").getJSONArray("chats").toList().contains(between));
		op(techA, asked, "close", null);
		// The transcript of the closed chat begins with the requester's message.
		assertEquals("Help", read(techA, asked, "transcript").query("/chat_messages/0/content"));
		assertTrue(read(admin, asked, "summary").getInt("completed") > 0);
		// summary answers the admin but refuses techA with 4002.
		assertEquals(4002, statusCode(read(techA, asked, "summary")));
		assertFalse(read(techA, asked, "check_create_req_role_exists").getBoolean("is_role_exists"));
		assertEquals("Default Request", read(techA, asked, "get_templates").query("/request_templates/0/name"));
	}

	@Test
	void refusesOperationsAgainstTheirRules() throws Throwable {
		long asked = start(requester, "{}");
		long between = start(techA, tech(techB));
		withSetting("chat_enabled", false, () -> {
			// With chat turned off, reading and remove_chat are refused, but the admin's summary
			// still works.
			assertRefused(read(techA, between, null), 4020, "api.chat.disabled.message");
			assertEquals(2000, statusCode(read(admin, asked, "summary")));
			assertRefused(op(admin, asked, "remove_chat", null), 4020, "api.chat.disabled.message");
		});
		// techC is not in between and gets 4002 for reading, uploading, messaging and new_group.
		// So does a requester who is not part of asked.
		assertEquals(4002, statusCode(read(techC, between, null)));
		assertEquals(4002, statusCode(op(techC, between, "upload", null)));
		assertEquals(4002, statusCode(say(techC, between, "Hi")));
		assertEquals(4002, statusCode(op(techC, between, "new_group", tech(techC))));
		assertEquals(4002, statusCode(say(TestDatabase.addUser("Requester"), asked, "Hi")));
		// A member who uploads without input gets 4007.
		assertEquals(4007, statusCode(op(techB, between, "upload", null)));
		long own = call(admin, ADD, "/support_groups", "{support_group: {name: Own, technicians: [{id: " + techA + "}]}}").getJSONObject("support_group").getLong("id");
		// Starting a chat with a group one does not belong to fails on the group field.
		assertEquals("group", field(call(techC, ADD, "/chats", "{chat: {group: {id: " + own + "}}}")));
		// A requester cannot pick up a chat.
		assertRefused(op(requester, asked, "pickup", null), 4020, "api.chat.operation.not.allowed");
		// A chat between technicians cannot be closed, and a requester cannot be added to it as a
		// member.
		assertRefused(op(techA, between, "close", null), 4020, "api.chat.close.chat.warning");
		assertRefused(op(techA, between, "add_member", tech(requester)), 4001, "api.error.4001");
		op(techA, asked, "pickup", null);
		// After pickup, the requester is refused the transfer list and the transcript with an
		// authorization message.
		assertRefused(op(requester, asked, "get_techs_totransfer", null), 4020, "sdp.common.operation.autherror");
		assertRefused(op(requester, asked, "transcript", null), 4020, "sdp.common.operation.autherror");
		op(requester, asked, "close", null);
		// After the requester closes the chat, messages fail with 4002, titles are refused and
		// techA cannot close it again.
		assertEquals(4002, statusCode(say(requester, asked, "Late")));
		assertRefused(op(requester, asked, "update_title", "{title: Late}"), 4020, "api.chat.title.warning");
		assertRefused(op(techA, asked, "close", null), 4020, "api.chat.close.chat.warning");
		// With technician chat off, adding a member to an existing technician chat is refused.
		withSetting("technician_chat_enabled", false, () -> assertRefused(op(techA, between, "add_member", tech(techC)), 4020, "api.tech.chat.disabled.message"));
	}
}
