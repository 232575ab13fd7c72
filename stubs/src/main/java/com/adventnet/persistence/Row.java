package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for outside persistence code: a small working replacement written from its callers,
 * handing the work on to H2 over JDBC. One row of a table; column names are case-insensitive.
 */
public class Row {
	private final String tableName;
	final Map<String, Object> values = new Values();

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

	@Override
	public String toString() {
		return tableName + values;
	}

	/** Keys kept upper-cased, as H2 reports unquoted column names. */
	private static final class Values extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		private static Object key(Object k) {
			return k instanceof String ? ((String) k).toUpperCase(Locale.ROOT) : k;
		}

		@Override
		public Object put(String k, Object v) {
			return super.put((String) key(k), v);
		}

		@Override
		public Object get(Object k) {
			return super.get(key(k));
		}

		@Override
		public boolean containsKey(Object k) {
			return super.containsKey(key(k));
		}
	}
}
