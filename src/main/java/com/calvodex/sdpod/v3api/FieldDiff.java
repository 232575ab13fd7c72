package com.calvodex.sdpod.v3api;

/**
 * The old and new value of a field that an edit changes.
 */
public class FieldDiff {

	private final Object oldValue;
	private final Object newValue;

	public FieldDiff(Object oldValue, Object newValue) {
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	private String fieldOrColName;

	public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
		this(oldValue, newValue);
		this.fieldOrColName = fieldOrColName;
	}

	public String getFieldOrColName() {
		return fieldOrColName;
	}
}
