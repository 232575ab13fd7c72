/*
 * Shared single instance whose one method takes the request and the support group entity and
 * changes nothing, so the allowed group values stay exactly as the caller built them.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Helpers of the request API.
 */
public class WorkOrderAPIUtil {

	private static final WorkOrderAPIUtil INSTANCE = new WorkOrderAPIUtil();

	public static WorkOrderAPIUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Narrows the allowed support groups to the site of the request. Support groups and requests
	 * carry no site in this server, so every group stays allowed.
	 */
	public void modifySiteCriteriaForGroupAllowedValues(APIRequest apiRequest, Entity groupEntity) {
	}
}
