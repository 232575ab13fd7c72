/*
 * Wraps the request's input JSON with its entity and record id. list_info is parsed once in the
 * constructor. The record bean is built on first request and then cached, unless a bean was set
 * beforehand, in which case that bean is returned as it is.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The input_data of a request: the record of the entity under its name, and the list_info.
 */
public class InputData {

	private final JSONObject inputJSON;
	private final Entity entity;
	private final Long currentEntityID;
	private EntityBeanObject beanObject;
	public ListInfo listInfoObj;

	public InputData(JSONObject inputJSON, Entity entity, Long currentEntityID) {
		this.inputJSON = inputJSON;
		this.entity = entity;
		this.currentEntityID = currentEntityID;
		// A null input, or one without list_info, leaves listInfoObj null.
		if (inputJSON != null && inputJSON.has("list_info")) {
			listInfoObj = new ListInfo(inputJSON.getJSONObject("list_info"));
		}
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public Long getCurrentEntityID() {
		return currentEntityID;
	}

	public String getContextParam() {
		return inputJSON == null ? null : inputJSON.optString("context_param", null);
	}

	public void setEntityBeanObject(EntityBeanObject beanObject) {
		this.beanObject = beanObject;
	}

	/**
	 * The record given in the input, as a bean of the entity's bean class.
	 */
	public EntityBeanObject getBeanObjectInInput() throws Exception {
		if (beanObject == null) {
			beanObject = EntityBeanObject.getNewBeanObject(entity);
			// The record is read from the key equal to the entity's name; a missing key or a null
			// input still gives an empty bean of the entity's class.
			JSONObject record = inputJSON == null ? null : inputJSON.optJSONObject(entity.getName());
			if (record != null) {
				for (String key : record.keySet()) {
					beanObject.put(key, record.get(key));
				}
			}
		}
		return beanObject;
	}
}
