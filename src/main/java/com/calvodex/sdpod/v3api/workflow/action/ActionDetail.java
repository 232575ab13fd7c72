package com.calvodex.sdpod.v3api.workflow.action;

/**
 * The action of a workflow rule, as its dispatcher gets it.
 */
public class ActionDetail {
}
