/*
 * A view over one field's JSON object, made only by Layout: reads fall back to defaults when a key
 * is absent, and setPrimaryField writes into the shared object.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * A field of a layout; it reads and writes the field's JSON in the layout it came from.
 */
public class LayoutField {

	private final JSONObject field;

	LayoutField(JSONObject field) {
		this.field = field;
	}

	public String getName() {
		// name is required: getString throws JSONException when it is missing, while the flags
		// below default to false.
		return field.getString("name");
	}

	public boolean isPrimary() {
		return field.optBoolean("primary");
	}

	public void setPrimaryField(boolean primary) {
		field.put("primary", primary);
	}

	public boolean isMandatory() {
		return field.optBoolean("mandatory");
	}

	public boolean isUnique() {
		return field.optBoolean("unique");
	}
}
