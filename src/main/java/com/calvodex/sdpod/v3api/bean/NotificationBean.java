/*
 * Reads a notification's "type" string, giving null where the key is absent.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A notification or draft of a record.
 */
public class NotificationBean extends EntityBeanObject {

	public String getNotificationType() {
		return optString("type", null);
	}
}
