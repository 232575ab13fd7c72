/*
 * Decides whether a user may act on a custom module's records by reading the module's permission
 * and branching on its allowed-users value.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;

/**
 * Checks of a user against a custom module's permission.
 */
public class CustomPermissionUtil {

	/**
	 * "All" allows everyone; "Selected" the users it lists; "Associated" everyone on new records
	 * and lists, and on a stored record only its creator.
	 */
	public static boolean isUserAllowed(String moduleName, EntityOperation operation, Long createdBy, Long userId) throws Exception {
		CustomPermission permission = CustomModuleUtil.getModuleDetails(moduleName).getModulePermission();
		switch (permission.getAllowedUsers()) {
		case "All":
			return true;
		case "Selected":
			return permission.isSelectedUser(userId);
		case "Associated":
			// For example, createdBy 7 with userId 7 is allowed and userId 8 is refused; a null
			// userId against a stored record is refused as well.
			return createdBy == null || createdBy.equals(userId);
		default:
			// Any other allowed-users value is denied, including one that differs only in letter
			// case.
			return false;
		}
	}
}
