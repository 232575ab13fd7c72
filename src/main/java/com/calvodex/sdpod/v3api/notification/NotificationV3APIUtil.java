/*
 * Keeps exactly one NotificationTransientObject per API request in that request's transientObjects
 * map, keyed by the class. Every caller that handles the same request therefore reads and writes
 * the same flag, and a new request starts with a fresh object.
 */
package com.calvodex.sdpod.v3api.notification;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Helpers of the notification API.
 */
public class NotificationV3APIUtil {

	/**
	 * What the handling of a notification decided for the API request it belongs to.
	 */
	public static class NotificationTransientObject {
		/**
		 * Starts false for each request until a caller sets it.
		 */
		private boolean canSkipNotifyBaseValidation;

		public boolean canSkipNotifyBaseValidation() {
			return canSkipNotifyBaseValidation;
		}

		public void setCanSkipNotifyBaseValidation(boolean canSkipNotifyBaseValidation) {
			this.canSkipNotifyBaseValidation = canSkipNotifyBaseValidation;
		}
	}

	public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest) {
		// computeIfAbsent creates the object on the first call and returns the stored one on later
		// calls; the cast holds as long as this class key only ever maps to this type.
		return (NotificationTransientObject) apiRequest.transientObjects.computeIfAbsent(NotificationTransientObject.class, k -> new NotificationTransientObject());
	}
}
