/*
 * Counts the chats that have messages held for a technician by asking ChatUtil for them and
 * answering the array with its length; for example, chats [5, 9] give count 2.
 */
package com.calvodex.servicedesk.notification.util;

import com.calvodex.servicedesk.utils.ChatUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts of what waits for a technician.
 */
public class TechnicianSpaceUtil {

	private static final TechnicianSpaceUtil INSTANCE = new TechnicianSpaceUtil();

	public static TechnicianSpaceUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The chats with messages held for the user: {"chat_array": [chat ids], "count": n}.
	 */
	public JSONObject getChatNotificationCount(Long userId) {
		JSONArray chats = ChatUtil.getInstance().getUserMemoryChats(userId);
		return new JSONObject().put("chat_array", chats).put("count", chats.length());
	}
}
