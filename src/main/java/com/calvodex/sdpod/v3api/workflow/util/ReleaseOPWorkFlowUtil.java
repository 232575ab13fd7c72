/*
 * Links a release to a sent notification by adding one ReleaseToNotification row through the
 * shared WorkFlowRuleUtil.mapNotificationId, with the release id in RELEASEID.
 */
package com.calvodex.sdpod.v3api.workflow.util;

/**
 * The workflow of releases.
 */
public class ReleaseOPWorkFlowUtil {

	private static final ReleaseOPWorkFlowUtil INSTANCE = new ReleaseOPWorkFlowUtil();

	public static ReleaseOPWorkFlowUtil getInstance() {
		return INSTANCE;
	}

	public void mapNotificationIdToReleaseId(Long notificationId, Long releaseId) throws Exception {
		WorkFlowRuleUtil.getInstance().mapNotificationId("ReleaseToNotification", "RELEASEID", notificationId, releaseId);
	}
}
