/*
 * Holds real-time message state in concurrent collections, since the server's handler threads and
 * the chat scheduler use it at once. It keeps per-user message lists, the connected-user set, and
 * each user's open technician chats. store appends messages, readers fetch them by user or search
 * them by chat, and removal also goes by chat. Nothing is persisted, so all of it is lost when the
 * server stops.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-memory state of real-time messages: the connected users, each user's messages, and the
 * technician chats each user has open.
 */
public class NotificationUtil {

	private static final NotificationUtil INSTANCE = new NotificationUtil();
	/**
	 * Package-private so NotificationServlet adds to it directly; ids are only added, never
	 * removed, in this code.
	 */
	final Set<String> loggedInUsers = ConcurrentHashMap.newKeySet();
	private final Map<String, List<Message>> userMessages = new ConcurrentHashMap<String, List<Message>>();
	private final Map<String, Set<String>> openedTechChats = new ConcurrentHashMap<String, Set<String>>();

	public static NotificationUtil getInstance() {
		return INSTANCE;
	}

	void store(String userId, Message message) {
		// A CopyOnWriteArrayList lets readers iterate while other threads append or removeIf,
		// without a ConcurrentModificationException.
		userMessages.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<Message>()).add(message);
	}

	public boolean isUserLoggedIn(String userId) {
		return loggedInUsers.contains(userId);
	}

	public List<Message> getUserMessages(String userId) {
		// An unknown user gets an immutable empty list; a known user gets the live list, so later
		// changes show through it.
		return userMessages.getOrDefault(userId, List.of());
	}

	/**
	 * A message of this type about the chat held for any user, or null.
	 */
	public Message getChatMemoryMessage(String chatId, String type) {
		// Searches every user's list and answers the first match in map iteration order, which is
		// unspecified when several users hold such a message.
		for (List<Message> messages : userMessages.values()) {
			for (Message message : messages) {
				if (chatId.equals(message.entityId) && type.equals(message.type)) {
					return message;
				}
			}
		}
		return null;
	}

	/**
	 * Drops the messages about the chat held for the user (every user when null), of the type
	 * (any type when null).
	 */
	public void removeChatMemoryMessages(String userId, String chatId, String type) {
		for (Map.Entry<String, List<Message>> entry : userMessages.entrySet()) {
			if (userId == null || userId.equals(entry.getKey())) {
				// chatId must not be null: equals is called on it for each message. A null type
				// matches every type.
				entry.getValue().removeIf(m -> chatId.equals(m.entityId) && (type == null || type.equals(m.type)));
			}
		}
	}

	public void addUserOpenedTechChat(String userId, String chatId) {
		openedTechChats.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(chatId);
	}

	public void removeUserOpenedTechChat(String userId, String chatId) {
		Set<String> chats = openedTechChats.get(userId);
		if (chats != null) {
			chats.remove(chatId);
		}
	}

	public ArrayList getUserOpenedTechChatList(String userId) {
		// A copy, so the caller's list does not change as chats are opened or closed afterwards.
		return new ArrayList<String>(openedTechChats.getOrDefault(userId, Set.of()));
	}
}
