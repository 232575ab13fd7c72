/*
 * Enums naming workflow kinds and notification delivery modes; the dispatcher stores the mode's
 * name in the job input.
 */
package com.calvodex.sdpod.v3api.workflow.config;

/**
 * The kinds of workflow and the ways a workflow notification goes out.
 */
public class WorkFlowConfig {

	public enum WorkFlowType {
		BUSINESS_RULES
	}

	public enum NotificationModeType {
		MAIL
	}
}
