/*
 * A real-time message whose fields are all final and set once. Ids are kept as strings so they
 * compare directly with the user and chat ids that NotificationUtil matches on.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

/**
 * A real-time message for one user's browser: its text, how long it shows (ms), the user it
 * comes from, the module and message type, and the record (a chat id) it is about.
 */
public class Message {

	public final String text;
	public final long displayTime;
	public final String fromUserId;
	public final String module;
	public final String type;
	public final String entityId;

	public Message(String text, long displayTime, String fromUserId, String module, String type, String entityId) {
		this.text = text;
		this.displayTime = displayTime;
		this.fromUserId = fromUserId;
		this.module = module;
		this.type = type;
		this.entityId = entityId;
	}
}
