/*
 * Parses a layout's JSON into LayoutField views that share the field objects with it, so edits
 * made through a field change the original JSON.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A layout of a custom module, over its JSON: {"name": .., "fields": [{"name", "type", "column",
 * "primary", "mandatory", "unique", ..}]}.
 */
public class Layout {

	private final List<LayoutField> fields = new ArrayList<LayoutField>();

	private Layout(JSONObject layout) {
		JSONArray fieldsJson = layout.optJSONArray("fields");
		// A missing fields array leaves the list empty.
		for (int i = 0; fieldsJson != null && i < fieldsJson.length(); i++) {
			fields.add(new LayoutField(fieldsJson.getJSONObject(i)));
		}
	}

	/**
	 * The layout over the given JSON; changes of its fields are made in that JSON.
	 */
	public static Layout parse(JSONObject layout) {
		return new Layout(layout);
	}

	public List<LayoutField> getFields() {
		// Returns the live list, not a copy.
		return fields;
	}
}
