/*
 * Two entry points into NotificationUtil's in-memory state: sending a message stores it under the
 * user's id, and connecting adds the id to the connected set. Nothing is removed here.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

/**
 * The websocket end of real-time messages. Browsers are another program: here a message sent to
 * a user goes to that user's in-memory store (NotificationUtil), from which the chat code reads
 * it back; a user whose browser calls the API counts as connected.
 */
public class NotificationServlet {

	public static void sendUserMessage(String userId, Message message) {
		NotificationUtil.getInstance().store(userId, message);
	}

	public static void userConnected(String userId) {
		NotificationUtil.getInstance().loggedInUsers.add(userId);
	}
}
