/*
 * Reads the id from a request record's "template" object; getLong throws when that object has no
 * numeric id.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A request record.
 */
public class WorkOrder extends EntityBeanObject {

	/**
	 * The id of the request's template, or null.
	 */
	public Long getTemplateID() {
		JSONObject template = optJSONObject("template");
		return template == null ? null : template.getLong("id");
	}
}
