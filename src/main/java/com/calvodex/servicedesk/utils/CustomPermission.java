/*
 * Wraps one permission JSON and answers its allowed-users mode and whether an id is in its user
 * list; how the two combine is left to callers.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Who may use a custom module's records besides its creator, from the module's permission:
 * {"allowed_users": "All" | "Associated" | "Selected", "users": [user ids]}. With "Associated",
 * users work on the records they created.
 */
public class CustomPermission {

	private final JSONObject permission;

	public CustomPermission(JSONObject permission) {
		// A null permission acts as an empty one: getAllowedUsers gives "" and isSelectedUser
		// gives false.
		this.permission = permission == null ? new JSONObject() : permission;
	}

	public String getAllowedUsers() {
		return permission.optString("allowed_users");
	}

	public boolean isSelectedUser(Long userId) {
		JSONArray users = permission.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			// userId is unboxed for the compare, so it must not be null, and a non-numeric entry
			// makes getLong throw.
			if (users.getLong(i) == userId) {
				return true;
			}
		}
		return false;
	}
}
