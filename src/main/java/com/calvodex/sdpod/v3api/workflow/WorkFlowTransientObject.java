/*
 * Both flags start empty, so a reader can tell "not decided yet" apart from an explicit true or
 * false.
 */
package com.calvodex.sdpod.v3api.workflow;

import java.util.Optional;

/**
 * What the workflow decided for the API request it runs in: whether a field-update action asked
 * for the record's validation, and whether dollar variables may show only what requesters see.
 */
public class WorkFlowTransientObject {
	public Optional<Boolean> validationForFieldUpdateAction = Optional.empty();
	public Optional<Boolean> restrictedDollarVariableReplacement = Optional.empty();
}
