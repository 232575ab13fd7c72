package com.calvodex.sdpod.v3api.workflow;

import java.util.Optional;

/**
 * What the workflow decided for the API request it runs in: whether a field-update action asked
 * for the record's validation.
 */
public class WorkFlowTransientObject {
	public Optional<Boolean> validationForFieldUpdateAction = Optional.empty();
}
