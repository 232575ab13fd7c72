/*
 * Enum constants that Field.getFieldType matches against the upper-cased "type" of a field
 * definition.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * The value types of entity fields, as the entity definitions name them in lower case. JSON
 * values are kept as their text.
 */
public enum FieldType {
	STRING, LONG, BOOLEAN, DATE, DATETIME, HTML, COLOR, JSON
}
