package com.adventnet.persistence;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for outside persistence code, over H2 (JDBC). One row of a table.
 */
public class Row {
	private final String tableName;
	/** Column names case-insensitive, as H2 reports unquoted ones upper-cased. */
	final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String column) {
		return values.get(column);
	}

	public Long getLong(String column) {
		Object v = values.get(column);
		return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
	}

	public String getString(String column) {
		Object v = values.get(column);
		return v == null ? null : v.toString();
	}

	public void set(String column, Object value) {
		values.put(column, value);
	}

	Row copy() {
		Row r = new Row(tableName);
		r.values.putAll(values);
		return r;
	}
}
