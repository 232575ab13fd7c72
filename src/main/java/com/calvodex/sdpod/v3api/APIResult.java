/*
 * Turns an EntityResult into the response JSON by adding response_status to the result's data
 * object, which is changed in place.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer of an API call: the data of its result and a response_status.
 */
public class APIResult {

	public EntityResult er;

	public APIResult(EntityResult er) {
		this.er = er;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject result = er.getData();
		JSONArray messages = new JSONArray();
		for (EntityMessages entityMessages : er.getMessages()) {
			messages.putAll(entityMessages.getMessages());
		}
		JSONObject status = new JSONObject();
		// One failing message anywhere gives status_code 4000 and failed, otherwise 2000 and
		// success; the messages of all records are merged into one array.
		boolean failed = er.hasFailure();
		status.put("status_code", failed ? 4000 : 2000);
		status.put("status", failed ? "failed" : "success");
		status.put("messages", messages);
		result.put("response_status", status);
		return result;
	}
}
