/*
 * Collects one record's result entries as JSON objects in a single array, each with a "type" and a
 * "message". addFailure adds a "status_code" and sets the failure flag that hasFailure reports.
 * The localized-message methods only append, so a later success entry never clears an earlier
 * failure. getMessages returns the live array, so anything a caller appends to it becomes part of
 * this object's messages.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of one record's operation: successes and failures, as the answer shows them.
 */
public class EntityMessages {

	private static Logger logger = Logger.getLogger(EntityMessages.class.getName());
	/**
	 * Entries stay in the order they were added; the array is only appended to, never replaced.
	 */
	private final JSONArray messages = new JSONArray();
	/**
	 * Set only by addFailure and never reset, so one failure marks the whole record as failed.
	 */
	private boolean failed;

	public void addFailure(Exception e) {
		JSONObject message = new JSONObject();
		message.put("type", "failed");
		if (e instanceof SDPAPIException) {
			SDPAPIException apiException = (SDPAPIException) e;
			message.put("status_code", apiException.getStatusCode());
			message.put("message", apiException.getMessage());
			// putOpt skips the key when the field is null, so an exception without a field gives
			// an entry with no "field" key.
			message.putOpt("field", apiException.getField());
		} else {
			// Other exceptions are logged with their stack trace here because the entry carries
			// only the generic 4000 text, not the exception's own message.
			logger.log(Level.SEVERE, e.getMessage(), e);
			message.put("status_code", 4000);
			message.put("message", SDPAPIUtil.getI18NString("api.error.4000"));
		}
		messages.put(message);
		failed = true;
	}

	public void addLocalizedMesasge(MessageType type, String key) {
		JSONObject message = new JSONObject();
		// The enum name is lower-cased, so SUCCESS gives "success", the same spelling style as the
		// "failed" literal that addFailure writes.
		message.put("type", type.name().toLowerCase());
		message.put("message", SDPAPIUtil.getI18NString(key));
		messages.put(message);
	}

	public boolean hasFailure() {
		return failed;
	}

	public JSONArray getMessages() {
		return messages;
	}

	public void addLocalizedSuccessMessage(String key) {
		addLocalizedMesasge(MessageType.SUCCESS, key);
	}
}
