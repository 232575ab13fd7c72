/*
 * An immutable record of one changed field or column with its old and new values; nothing checks
 * the values, so either may be null.
 */
package com.calvodex.sdpod.v3api;

/**
 * The old and new value of a field that an edit changes.
 */
public class FieldDiff {

	private final String fieldOrColName;
	private final Object oldValue;
	private final Object newValue;

	public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
		this.fieldOrColName = fieldOrColName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldOrColName() {
		return fieldOrColName;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
