/*
 * Holds per-request switches, both false by default, and a validation set that starts empty;
 * callers add to the returned set directly.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator.ValidationType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Which checks a request goes through; in-process calls may skip authorization.
 */
public class RequestPolicy {
	public boolean skipAuthorization;
	public boolean skipBasicValidation;
	private final Set<ValidationType> validations = EnumSet.noneOf(ValidationType.class);

	public Set<ValidationType> getValidations() {
		return validations;
	}
}
