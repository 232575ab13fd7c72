/*
 * Mutable holder of a notification's texts, recipients and display type. It is filled from JSON
 * and then rewritten in place as variables are replaced. Absent keys stay null, and replace leaves
 * a null subject or description null instead of failing.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import org.json.JSONObject;

/**
 * The notification that a workflow rule sends: its texts, recipients and display type.
 */
public class NotificationActionDetail extends ActionDetail {

	public String subject;
	public String description;
	public String to;
	public String cc;
	public String notificationDisplayType;

	/**
	 * From a rule, or from the JSON of an external script: subject, description, to, cc and
	 * display_type.
	 */
	public NotificationActionDetail(JSONObject notification) {
		// optString with a null default keeps an absent key null rather than turning it into text.
		subject = notification.optString("subject", null);
		description = notification.optString("description", null);
		to = notification.optString("to", null);
		cc = notification.optString("cc", null);
		notificationDisplayType = notification.optString("display_type", null);
	}

	public void setNotificationDisplayType(String notificationDisplayType) {
		this.notificationDisplayType = notificationDisplayType;
	}

	/**
	 * Replaces each occurrence of the variable in the subject and description.
	 */
	public void replace(String variable, String value) {
		// String.replace swaps every literal occurrence; value must be non-null, or the call
		// throws NullPointerException.
		subject = subject == null ? null : subject.replace(variable, value);
		description = description == null ? null : description.replace(variable, value);
	}
}
