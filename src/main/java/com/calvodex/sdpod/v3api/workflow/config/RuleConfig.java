/*
 * Immutable holder of a rule's workflow type string, set once by the constructor and read back
 * unchanged.
 */
package com.calvodex.sdpod.v3api.workflow.config;

/**
 * The configuration of a workflow rule: its type (business_rule, custom_trigger, ...).
 */
public class RuleConfig {

	private final String workFlowType;

	public RuleConfig(String workFlowType) {
		this.workFlowType = workFlowType;
	}

	public String getWorkFlowType() {
		return workFlowType;
	}
}
