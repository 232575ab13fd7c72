/*
 * Reads single settings from GlobalConfig, where a row is keyed by category and parameter
 * together. Lookups go through the v3api DataAccessUtil and take the first matching row's
 * PARAMVALUE.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The help desk's global settings (table GlobalConfig), by category and parameter.
 */
public class GlobalConfigUtil {

	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The setting's value; null when it is not set.
	 */
	public String getGlobalConfigValue(String category, String parameter) throws Exception {
		// Both keys must match, so the same parameter name under two categories stays separate.
		Criteria criteria = DataAccessUtil.eq("GlobalConfig", "CATEGORY", category).and(DataAccessUtil.eq("GlobalConfig", "PARAMETER", parameter));
		return (String) DataAccessUtil.getInstance().get("GlobalConfig", criteria).getFirstValue("GlobalConfig", "PARAMVALUE");
	}
}
