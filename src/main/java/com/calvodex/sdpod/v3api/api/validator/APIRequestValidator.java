/*
 * Declares role checking as the only kind of request validation, held in a nested enum.
 */
package com.calvodex.sdpod.v3api.api.validator;

/**
 * The kinds of check that a request policy may ask for.
 */
public class APIRequestValidator {
	public enum ValidationType {
		ROLE_CHECK
	}
}
