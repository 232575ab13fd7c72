package com.calvodex.sdpod.v3api.workflow.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of workflow rules.
 */
public class WorkFlowRuleUtil {

	/**
	 * How a field-update action may change a multi-valued field: add values, remove them, or
	 * replace them all (the default).
	 */
	public static JSONObject getMultiSelectUpdateConfigMeta() {
		return new JSONObject().put("operations", new JSONArray().put("append").put("remove").put("replace")).put("default", "replace");
	}
}
