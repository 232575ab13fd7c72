/*
 * Wraps a list_info object, putting an empty one in place of null so that readers never see null.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The list_info of a list request: paging, search_criteria and filter_by.
 */
public class ListInfo {

	private final JSONObject listInfo;

	public ListInfo(JSONObject listInfo) {
		this.listInfo = listInfo == null ? new JSONObject() : listInfo;
	}

	public JSONObject getListInfo() {
		return listInfo;
	}

	public String getFilterBy() {
		// An absent or JSON-null filter_by gives null, and any other value becomes text.
		return listInfo.isNull("filter_by") ? null : listInfo.get("filter_by").toString();
	}
}
