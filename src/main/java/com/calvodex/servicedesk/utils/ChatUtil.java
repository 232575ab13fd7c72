/*
 * Reads and changes chat records in the Chat, ChatUsers, ChatStatus and ChatSettings tables, and
 * pushes real-time messages to members. A chat's type is stored as a number taken from its
 * position in CHAT_ENTITIES, and statuses are stored as ids looked up by key on every call, so
 * most queries first turn names into numbers. Membership is one ChatUsers row per chat and user,
 * and its STATUS (active, inactive, transfer_idle) drives the permission checks. Notifications go
 * to whoever is an active member at the moment they are sent. A request made from a chat goes
 * through the API layer and is then written back into the chat's WORKORDERID.
 */
package com.calvodex.servicedesk.utils;

import static com.calvodex.sdpod.v3api.utils.DataAccessUtil.eq;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chats: their settings (ChatSettings), types, statuses and members (ChatUsers), and the
 * real-time messages that tell members of a change.
 */
public class ChatUtil {

	private static final ChatUtil INSTANCE = new ChatUtil();
	/** The chat types; a chat's CHAT_ENTITY is the position of its type here, from 1. */
	private static final List<String> CHAT_ENTITIES = List.of("requester_chat", "technician_chat", "support_group_chat", "tech_req_chat", "collaborators_chat", "fluid_group_chat", "zia_chat");

	public static ChatUtil getInstance() {
		return INSTANCE;
	}

	/** The rows of the table that match; a database failure is unchecked here. */
	private static DataObject get(String table, Criteria criteria) {
		try {
			return DataAccessUtil.getInstance().get(table, criteria);
		} catch (DataAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Row getChat(Long chatId) {
		// Null when no chat has this id, so the methods that read a column straight from this row
		// need an existing chat id.
		return get("Chat", eq("Chat", "ID", chatId)).getFirstRow("Chat");
	}

	/** The id of a chat that matches (the first one), or null. */
	private static Long findChat(Criteria criteria) {
		Row chat = get("Chat", criteria).getFirstRow("Chat");
		return chat == null ? null : chat.getLong("ID");
	}

	private static String getSetting(String name) {
		// Values are stored as text and parsed by the callers: "true" in any case turns a flag on,
		// and anything else turns it off.
		return (String) get("ChatSettings", eq("ChatSettings", "PARAMNAME", name)).getFirstValue("ChatSettings", "PARAMVALUE");
	}

	public boolean getIsSDPChatEnabled() {
		return Boolean.parseBoolean(getSetting("chat_enabled"));
	}

	public boolean isTechnicianChatEnabled() {
		return getIsSDPChatEnabled() && Boolean.parseBoolean(getSetting("technician_chat_enabled"));
	}

	public boolean getIsAutoReqCreateEnabled() {
		return Boolean.parseBoolean(getSetting("auto_request_creation"));
	}

	/** How long (ms) a requester's new chat waits for a technician before it is missed. */
	public long getChatWaitTime() {
		// Converts seconds to milliseconds, so a stored "120" gives 120000; the setting must be a
		// whole number or parseLong throws.
		return Long.parseLong(getSetting("wait_time_seconds")) * 1000;
	}

	/** Gives each requester's chat still New after the wait time the missed status. */
	public void markMissedChats() throws Exception {
		// START is compared as epoch milliseconds: with a 120-second wait at moment T, chats whose
		// START is below T - 120000 match.
		Criteria waited = new Criteria(Column.getColumn("Chat", "START"), System.currentTimeMillis() - getChatWaitTime(), QueryConstants.LESS_THAN);
		// Only requester chats still in the unpicked status match; other chat types never become
		// missed here.
		Criteria unpicked = eq("Chat", "STATUS", getChatStatusID("unpicked")).and(eq("Chat", "CHAT_ENTITY", getChatEntityNumber("requester_chat")));
		// One bulk update sets every matching row to the missed status id; chats already picked up
		// are untouched because the criteria require unpicked.
		DataAccessUtil.getInstance().update("Chat", unpicked.and(waited), "STATUS", getChatStatusID("missed"));
	}

	/** Chat is on for requesters, and for technicians who have a login. */
	public boolean isChatEnabled(long userId, String userType) throws Exception {
		// && binds tighter than ||, so the login check applies only to technicians; any other user
		// type, or null, gives false.
		return getIsSDPChatEnabled() && ("Requester".equals(userType) || "Technician".equals(userType) && ServiceDeskUtil.getInstance().getLoginExistsTechnicians().containsKey(userId));
	}

	public boolean isChatEnabledForTheUser(long userId) throws Exception {
		return isChatEnabled(userId, ServiceDeskUtil.getInstance().getUserType(userId));
	}

	public int getChatEntityNumber(String chatType) {
		// An unknown type gives -1 + 1 = 0, which matches no stored chat; "support_group_chat"
		// gives 3.
		return CHAT_ENTITIES.indexOf(chatType) + 1;
	}

	/** The type of the chats with the chat bot, which lists of one's chats leave out. */
	public int getZiaChatEntity() {
		return getChatEntityNumber("zia_chat");
	}

	public String getChatEntityType(Long chatId) {
		// Reverses getChatEntityNumber: a stored 3 reads position 2, "support_group_chat". A
		// stored 0, or a value past the end of the list, throws IndexOutOfBoundsException.
		return CHAT_ENTITIES.get(getChat(chatId).getLong("CHAT_ENTITY").intValue() - 1);
	}

	public boolean isChatExists(Long chatId) {
		// The null check comes first, so getChat is never asked for a null id.
		return chatId != null && getChat(chatId) != null;
	}

	/** A chat among technicians: one without a requester. */
	public boolean isChatForTechnicians(Long chatId) {
		String chatType = getChatEntityType(chatId);
		// Every type except requester_chat and tech_req_chat counts as technicians-only, including
		// group, collaborator and bot chats.
		return !"requester_chat".equals(chatType) && !"tech_req_chat".equals(chatType);
	}

	/** The id of the status of this key: unpicked, ongoing, completed or missed. */
	public Long getChatStatusID(String statusKey) {
		// The key must exist: getFirstRow gives null for a missing status, and the getLong call
		// then throws.
		return get("ChatStatus", eq("ChatStatus", "STATUSKEY", statusKey)).getFirstRow("ChatStatus").getLong("STATUSID");
	}

	/** The chat's status name: New, Running, Completed or Dropped. */
	public String getChatStatus(Long chatId) {
		// Makes two lookups: the chat's STATUS id, then the name stored for that id in ChatStatus.
		return (String) get("ChatStatus", eq("ChatStatus", "STATUSID", getChat(chatId).get("STATUS"))).getFirstValue("ChatStatus", "STATUSNAME");
	}

	/** Chats whose time in the column falls in the period: today, this_week, this_month, this_year or last_year. */
	public Criteria getChatTimeCriteria(String duration, String column) {
		LocalDate today = LocalDate.now();
		// Finds the first day of the period: this_week rolls back to Monday (two days back on a
		// Wednesday), this_month to the 1st, and this_year and last_year to January 1, one year
		// earlier for last_year. Any other value falls through to the start of this year.
		LocalDate from = "today".equals(duration) ? today : "this_week".equals(duration) ? today.with(DayOfWeek.MONDAY)
				: "this_month".equals(duration) ? today.withDayOfMonth(1) : today.withDayOfYear(1).minusYears("last_year".equals(duration) ? 1 : 0);
		Column time = Column.getColumn("Chat", column);
		// Greater than the start minus one millisecond means from midnight of the start day
		// inclusive, in the server's default time zone. There is no upper bound except for
		// last_year.
		Criteria criteria = new Criteria(time, millis(from) - 1, QueryConstants.GREATER_THAN);
		// last_year also has to end before January 1 of this year, which gives exactly the
		// previous calendar year.
		return "last_year".equals(duration) ? criteria.and(new Criteria(time, millis(today.withDayOfYear(1)), QueryConstants.LESS_THAN)) : criteria;
	}

	private static long millis(LocalDate date) {
		return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** The group's id for a support group chat, else the id of the chat's request. */
	public Long getChatEntityId(Long chatId) {
		Row chat = getChat(chatId);
		// Any chat that holds a GROUPID is answered by its group, whatever its type; otherwise the
		// result is WORKORDERID, which may be null.
		return chat.get("GROUPID") != null ? chat.getLong("GROUPID") : chat.getLong("WORKORDERID");
	}

	public String getChatTechnicianID(Long chatId) {
		return getChat(chatId).getString("TECHNICIANID");
	}

	public Long getChatRequestID(Long chatId) {
		return getChat(chatId).getLong("WORKORDERID");
	}

	/** The open chat of the given type about the support group or request. */
	public Long getEntityChatId(String chatType, Long entityId) {
		// Support group chats are keyed by group, and every other type by request.
		String column = "support_group_chat".equals(chatType) ? "GROUPID" : "WORKORDERID";
		// Only chats that are not completed or missed match; if several match, the first row
		// returned wins.
		return findChat(eq("Chat", "CHAT_ENTITY", getChatEntityNumber(chatType)).and(eq("Chat", column, entityId)).and(isOpen()));
	}

	/** The open chat with a requester about the request. */
	public Long getChatIdForTheRequest(long userId, Long workorderId) {
		// Matches either chat type that includes a requester, about this request and still open.
		Criteria chatType = eq("Chat", "CHAT_ENTITY", getChatEntityNumber("requester_chat")).or(eq("Chat", "CHAT_ENTITY", getChatEntityNumber("tech_req_chat")));
		return findChat(chatType.and(eq("Chat", "WORKORDERID", workorderId)).and(isOpen()));
	}

	public Long getTechChatForUsers(long userId, Long otherTechId) {
		// Both users need a ChatUsers row in the chat, in any member status. The chat's own status
		// is not checked, so a closed chat can be returned.
		return findChat(eq("Chat", "CHAT_ENTITY", getChatEntityNumber("technician_chat")).and(memberOf(userId)).and(memberOf(otherTechId)));
	}

	private Criteria isOpen() {
		// Open means any status except completed and missed, so unpicked and ongoing chats both
		// count.
		return new Criteria(Column.getColumn("Chat", "STATUS"), new Long[] { getChatStatusID("completed"), getChatStatusID("missed") }, QueryConstants.NOT_IN);
	}

	private static Criteria memberOf(long userId) {
		// A subquery of the chat ids in which the user has a ChatUsers row, whatever its status,
		// used as IN (...) on Chat.ID.
		SelectQuery chatIds = new SelectQueryImpl(Table.getTable("ChatUsers"));
		chatIds.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
		chatIds.setCriteria(eq("ChatUsers", "USERID", userId));
		return new Criteria(Column.getColumn("Chat", "ID"), new DerivedColumn("ChatUsers", chatIds), QueryConstants.IN);
	}

	/** The chats the user is or was a member of. */
	public ArrayList<Long> getChatIdsForTheUser(long userId) {
		ArrayList<Long> chatIds = new ArrayList<Long>();
		// Takes all of the user's ChatUsers rows, active or not, one chat id per row.
		for (Iterator<Row> rows = get("ChatUsers", eq("ChatUsers", "USERID", userId)).getRows("ChatUsers"); rows.hasNext();) {
			chatIds.add(rows.next().getLong("CHATID"));
		}
		return chatIds;
	}

	/** The support groups the user belongs to. */
	public Criteria getChatGroupCriteriaForUser(long userId) {
		// Same subquery shape as memberOf, but over QueueTechnicians; the result filters
		// SupportGroup.QUEUEID, so the caller's query must include that table.
		SelectQuery groupIds = new SelectQueryImpl(Table.getTable("QueueTechnicians"));
		groupIds.addSelectColumn(Column.getColumn("QueueTechnicians", "QUEUEID"));
		groupIds.setCriteria(eq("QueueTechnicians", "TECHNICIANID", userId));
		return new Criteria(Column.getColumn("SupportGroup", "QUEUEID"), new DerivedColumn("QueueTechnicians", groupIds), QueryConstants.IN);
	}

	private static Criteria member(Long chatId, long userId) {
		return eq("ChatUsers", "CHATID", chatId).and(eq("ChatUsers", "USERID", userId));
	}

	/** The user's status in the chat (active, inactive, transfer_idle, ...), or null. */
	private static String getMemberStatus(Long chatId, long userId) {
		// Null when the user has no row in the chat; the callers treat null as not a member.
		return (String) get("ChatUsers", member(chatId, userId)).getFirstValue("ChatUsers", "STATUS");
	}

	public boolean isActiveChatUser(Long chatId, long userId) {
		return "active".equals(getMemberStatus(chatId, userId));
	}

	/** The ids, as strings, of the chat's active members. */
	public ArrayList getChatUsers(Long chatId) {
		ArrayList<String> users = new ArrayList<String>();
		// Only active rows count, and ids come back as strings, which is why getMembersToAdd
		// compares string keys.
		for (Iterator<Row> rows = get("ChatUsers", eq("ChatUsers", "CHATID", chatId).and(eq("ChatUsers", "STATUS", "active"))).getRows("ChatUsers"); rows.hasNext();) {
			users.add(rows.next().getString("USERID"));
		}
		return users;
	}

	public void addMemberToChat(Long chatId, long userId) throws Exception {
		addMemberToChat(chatId, userId, "active");
	}

	/** Adds the user to the chat with the status, or gives the member that status. */
	public void addMemberToChat(Long chatId, long userId, String status) throws Exception {
		// Read, modify, write: an existing row is reused, so each chat and user pair keeps a
		// single row and only its STATUS changes.
		DataObject dob = DataAccessUtil.getInstance().get("ChatUsers", member(chatId, userId));
		Row row = dob.getFirstRow("ChatUsers");
		if (row == null) {
			row = new Row("ChatUsers");
			row.set("CHATID", chatId);
			row.set("USERID", userId);
			// A new row is added to the fetched DataObject so that the single update below inserts
			// it; an existing row is updated in place.
			dob.addRow(row);
		}
		row.set("STATUS", status);
		dob.updateRow(row);
		DataAccessUtil.getInstance().update(dob);
	}

	public void makeUserInactive(Long userId, Long chatId) throws Exception {
		// Membership is never deleted: leaving keeps the row as inactive, so the user still
		// appears in getChatIdsForTheUser and still passes chat_access.
		addMemberToChat(chatId, userId, "inactive");
	}

	public void leaveChatGroup(Long chatId, long userId) throws Exception {
		makeUserInactive(userId, chatId);
	}

	/** Drops the messages about the chat held for the technician who left it. */
	public void removeChatUser(String techId, Long chatId) {
		// Only the messages held in memory are dropped; the ChatUsers row is left as it is.
		NotificationUtil.getInstance().removeChatMemoryMessages(techId, chatId.toString(), null);
	}

	/**
	 * A chat with a requester gets the user as its technician (pickup, accepted transfer). The
	 * status and type are written by the edit that follows.
	 */
	public void updateChatMap(Long chatId, long userId, String status, String chatType) throws Exception {
		// Technician chats have no single assigned technician, so only chats with a requester get
		// TECHNICIANID set.
		if (!isChatForTechnicians(chatId)) {
			DataAccessUtil.getInstance().update("Chat", "ID", chatId, "TECHNICIANID", userId);
		}
	}

	public boolean checkTransferChatAccept(long userId, Long chatId) {
		return "transfer_idle".equals(getMemberStatus(chatId, userId));
	}

	/**
	 * Whether the user may: pickup (a technician, a requester's new chat), chat_access (a member,
	 * or one who may pick it up), transfer (its technician), create_request (a technician
	 * who was a member, or an admin), new_message (an active member of an open chat), close and
	 * close_create_request (an active member; the latter a technician).
	 */
	public boolean checkIsUserPermitted(Long chatId, long userId, String operation) throws Exception {
		// The member status is read once for all cases; null means the user has never been a
		// member.
		String status = getMemberStatus(chatId, userId);
		boolean technician = "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId));
		switch (operation) {
		case "pickup":
			// Compares the display name "New", so this check depends on ChatStatus names rather
			// than keys.
			return technician && "requester_chat".equals(getChatEntityType(chatId)) && "New".equals(getChatStatus(chatId));
		case "chat_access":
			// Any member, even an inactive one, may view the chat; a non-member may only when
			// pickup would pass.
			return status != null || checkIsUserPermitted(chatId, userId, "pickup");
		case "transfer":
			// Compares the id as a string with TECHNICIANID, so a chat with no technician gives
			// false.
			return Long.toString(userId).equals(getChatTechnicianID(chatId));
		case "create_request":
			// Allowed for a technician who has any member row, or for any technician when
			// isSDAdmin is true.
			return technician && (status != null || HdServiceDeskUtil.getInstance().isSDAdmin());
		case "new_message":
			// Chats whose status name is Completed or Dropped refuse new messages even from active
			// members; each check makes its own status lookup.
			return "active".equals(status) && !"Completed".equals(getChatStatus(chatId)) && !"Dropped".equals(getChatStatus(chatId));
		default:
			// Covers close, close_create_request and any other name. An active requester may only
			// close, and an active technician may do either; an unknown operation behaves like
			// close_create_request.
			return "active".equals(status) && (technician || "close".equals(operation));
		}
	}

	private static void tell(Collection<String> userIds, long fromUserId, Long chatId, String type, String text) {
		for (String userId : userIds) {
			// Sends one message per recipient, with the sender and the chat id passed as strings.
			NotificationServlet.sendUserMessage(userId, new Message(text, 5000L, Long.toString(fromUserId), "chat", type, chatId.toString()));
		}
	}

	public void intimateTransferChat(long userId, Long chatId, long transferTo) {
		// Only the target technician hears of the offer; no member status is changed here.
		tell(List.of(Long.toString(transferTo)), userId, chatId, "new_transfer_chat", "");
	}

	public void intimateAcceptTransferNew(String techId, Long chatId, long userId) {
		endTransfer(techId, chatId, userId, "transfer_accepted");
	}

	public void intimateRejectTransferNew(String techId, Long chatId, long userId) {
		endTransfer(techId, chatId, userId, "transfer_rejected");
	}

	/** The pending transfer ends; the technician who asked for it hears the answer. */
	private void endTransfer(String techId, Long chatId, long userId, String type) {
		// Drops the held transfer offer for the chat before the reply goes out, so the offer no
		// longer shows as pending.
		NotificationUtil.getInstance().removeChatMemoryMessages(null, chatId.toString(), "new_transfer_chat");
		tell(List.of(techId), userId, chatId, type, "");
	}

	/** Tells the chat's active members that the member joined or left (type). */
	public void intimateAddRemoveMember(Long chatId, long userId, long memberId, String type) {
		// Recipients are the active members at the time of the call: after addMemberToChat the new
		// member is included, and after makeUserInactive the member who left is not.
		tell(getChatUsers(chatId), userId, chatId, type, Long.toString(memberId));
	}

	public void intimateUserJoinedMessage(Long chatId, long userId) {
		intimateAddRemoveMember(chatId, userId, userId, "member_joined");
	}

	/** The chats about which messages are held for the user (notified, unread). */
	public JSONArray getUserMemoryChats(long userId) {
		JSONArray chatIds = new JSONArray();
		for (Message message : NotificationUtil.getInstance().getUserMessages(Long.toString(userId))) {
			Long chatId = Long.valueOf(message.entityId);
			// Repeated chat ids are skipped, so each chat appears once, in the order it was first
			// seen.
			if ("chat".equals(message.module) && !chatIds.toList().contains(chatId)) {
				chatIds.put(chatId);
			}
		}
		return chatIds;
	}

	/** The collaborators of the request: user id to user id as a string. */
	public Hashtable getCollaboratorsList(Long workorderId) {
		Hashtable<Long, String> collaborators = new Hashtable<Long, String>();
		for (Iterator<Row> rows = get("WorkOrder_Collaborators", eq("WorkOrder_Collaborators", "WORKORDERID", workorderId)).getRows("WorkOrder_Collaborators"); rows.hasNext();) {
			Row row = rows.next();
			// Key and value are the same user id, once as a Long and once as a string.
			collaborators.put(row.getLong("USERID"), row.getString("USERID"));
		}
		return collaborators;
	}

	/** The technicians with a login who are not active members of the chat. */
	public JSONArray getMembersToAdd(Long chatId) throws Exception {
		JSONArray technicians = new JSONArray();
		ArrayList members = getChatUsers(chatId);
		for (Map.Entry<Long, String> tech : ServiceDeskUtil.getInstance().getLoginExistsTechnicians().entrySet()) {
			// Ids are compared as strings, and inactive members are offered again because
			// getChatUsers lists only active ones.
			if (!members.contains(tech.getKey().toString())) {
				technicians.put(new JSONObject().put("id", tech.getKey()).put("name", tech.getValue()));
			}
		}
		return technicians;
	}

	/** The other technicians with a login who are logged in and online. */
	public JSONArray getLoggedInTechinicans(Long userId) throws Exception {
		JSONArray technicians = new JSONArray();
		for (Map.Entry<Long, String> tech : ServiceDeskUtil.getInstance().getLoginExistsTechnicians().entrySet()) {
			// Leaves the caller out; online needs both the Technician type and a live connection.
			if (!tech.getKey().equals(userId) && TechnicianAvailabilityUtil.getInstance().isTechnicianOnline(tech.getKey(), "Technician")) {
				technicians.put(new JSONObject().put("id", tech.getKey()).put("name", tech.getValue()));
			}
		}
		return technicians;
	}

	/** The chat and its messages. */
	public JSONObject getTranscriptObj(long userId, Long chatId) throws Exception {
		JSONObject chat = SDPAPIUtil.invokeGetAPI("chat", chatId, null, userId, true, false, false, null).result.er.getData();
		// Integer.MAX_VALUE as row_count asks for every message in one list call.
		JSONObject listInfo = new JSONObject().put("row_count", Integer.MAX_VALUE);
		APIResult messages = SDPAPIUtil.invokeListAPICall("chat_message", listInfo, "/chats/" + chatId, userId, true, false).result;
		// put returns the same object, so the result is the chat data with the messages added;
		// createNewChatRequest reads its "chat" and "chat_messages" keys.
		return chat.put("chat_messages", messages.er.getData().getJSONArray("chat_messages"));
	}

	/** The number of requesters' chats in each status. */
	public JSONObject getChatSummaryObj() throws Exception {
		JSONObject summary = new JSONObject();
		// Null criteria reads every status, and one count query per status follows.
		for (Iterator<Row> statuses = get("ChatStatus", null).getRows("ChatStatus"); statuses.hasNext();) {
			Row status = statuses.next();
			SelectQuery query = new SelectQueryImpl(Table.getTable("Chat"));
			query.addSelectColumn(Column.getColumn("Chat", "ID").count());
			query.setCriteria(eq("Chat", "STATUS", status.get("STATUSID")).and(eq("Chat", "CHAT_ENTITY", getChatEntityNumber("requester_chat"))));
			// Keyed by STATUSKEY, for example {"unpicked": 3, "ongoing": 1, ...}, and counts only
			// requester chats.
			summary.put(status.getString("STATUSKEY"), DButilities.getInstance().executeAndGetCountFromDB(query, 1));
		}
		return summary;
	}

	public boolean checkRoleExistsForUserInPortal(Long chatId, long userId, String roleName) {
		return !get("AaaUserRole", eq("AaaUserRole", "USER_ID", userId).and(eq("AaaUserRole", "ROLE_NAME", roleName))).isEmpty();
	}

	/** The request templates a request of the chat may use. */
	public JSONObject getRequestTemplates(Long chatId, long userId) throws Exception {
		JSONObject listInfo = new JSONObject().put("row_count", Integer.MAX_VALUE);
		// Fetches every template in one call, with the same unlimited row_count as the transcript.
		return SDPAPIUtil.invokeListAPICall("request_template", listInfo, null, userId, true, false).result.er.getData();
	}

	/**
	 * Makes a request of the chat: its creator is the requester, the user its technician, the
	 * messages its description; the chat then refers to it. Null when the request is refused.
	 */
	public Long createNewChatRequest(Long chatId, long userId) throws Exception {
		JSONObject transcript = getTranscriptObj(userId, chatId);
		JSONObject chat = transcript.getJSONObject("chat");
		StringBuilder description = new StringBuilder();
		JSONArray messages = transcript.getJSONArray("chat_messages");
		for (int i = 0; i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			// Each message becomes one line: a sender named A with content "hello" gives "A:
			// hello" followed by a newline.
			description.append(message.getJSONObject("sender").opt("name")).append(": ").append(message.optString("content")).append('\n');
		}
		// The chat's title becomes the subject, or "Chat 42" for a chat 42 that has no title.
		JSONObject request = new JSONObject().put("subject", chat.isNull("title") ? "Chat " + chatId : chat.getString("title"));
		// The chat's sender object is passed unchanged as the requester, and the acting user
		// becomes the technician.
		request.put("description", description.toString()).put("requester", chat.get("sender")).put("technician", new JSONObject().put("id", userId));
		APIResult result = SDPAPIUtil.invokeAddAPI("request", "requests", request, null, true, false, false, false, userId, false, true).result;
		// On failure nothing is written to the chat and null is returned; the API result carries
		// the reason.
		if (result.er.hasFailure()) {
			return null;
		}
		Long workorderId = result.er.getData().getJSONObject("request").getLong("id");
		// The link is written only after the request exists; if this update throws, the request
		// stays unlinked from the chat.
		DataAccessUtil.getInstance().update("Chat", "ID", chatId, "WORKORDERID", workorderId);
		return workorderId;
	}
}
