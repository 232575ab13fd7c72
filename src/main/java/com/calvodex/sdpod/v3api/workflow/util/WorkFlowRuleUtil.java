package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;

/**
 * The workflow of the API requests.
 */
public class WorkFlowRuleUtil {

	public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
		return (WorkFlowTransientObject) apiRequest.transientObjects.computeIfAbsent(WorkFlowTransientObject.class, k -> new WorkFlowTransientObject());
	}
}
