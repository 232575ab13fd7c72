/*
 * Collects an operation's output. The data starts as an empty JSON object and can be replaced
 * whole, while message groups accumulate per record in order.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * What an operation produced: its data, keyed by entity or plural name, the list info of a list,
 * and the messages of each record.
 */
public class EntityResult {

	private JSONObject data = new JSONObject();
	private final List<EntityMessages> messages = new ArrayList<EntityMessages>();

	public void setData(JSONObject data) {
		this.data = data;
	}

	public JSONObject getData() {
		return data;
	}

	public void addMessages(EntityMessages entityMessages) {
		messages.add(entityMessages);
	}

	public List<EntityMessages> getMessages() {
		return messages;
	}

	public boolean hasFailure() {
		// Any single failing group makes the whole result a failure, and with no messages the
		// result counts as success.
		for (EntityMessages entityMessages : messages) {
			if (entityMessages.hasFailure()) {
				return true;
			}
		}
		return false;
	}
}
