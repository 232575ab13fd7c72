/*
 * Links a problem to a sent notification by adding one ProblemToNotification row through the
 * shared WorkFlowRuleUtil.mapNotificationId, with the problem id in PROBLEMID.
 */
package com.calvodex.sdpod.v3api.workflow.util;

/**
 * The workflow of problems.
 */
public class ProblemWorkFlowRuleUtil {

	private static final ProblemWorkFlowRuleUtil INSTANCE = new ProblemWorkFlowRuleUtil();

	public static ProblemWorkFlowRuleUtil getInstance() {
		return INSTANCE;
	}

	public void mapNotificationIdToProblemId(Long notificationId, Long problemId) throws Exception {
		WorkFlowRuleUtil.getInstance().mapNotificationId("ProblemToNotification", "PROBLEMID", notificationId, problemId);
	}
}
