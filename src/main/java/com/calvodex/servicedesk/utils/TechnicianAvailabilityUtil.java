/*
 * Combines the stored user type with the notification layer's login tracking to answer whether a
 * user is online.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

/**
 * Whether a technician is available for chats.
 */
public class TechnicianAvailabilityUtil {

	private static final TechnicianAvailabilityUtil INSTANCE = new TechnicianAvailabilityUtil();

	public static TechnicianAvailabilityUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Online: a user of this type whose browser is connected.
	 */
	public boolean isTechnicianOnline(Long userId, String userType) throws Exception {
		// userType must not be null. The type check runs first, so the connection is only checked
		// for users of that type.
		return userType.equals(ServiceDeskUtil.getInstance().getUserType(userId)) && NotificationUtil.getInstance().isUserLoggedIn(userId.toString());
	}
}
