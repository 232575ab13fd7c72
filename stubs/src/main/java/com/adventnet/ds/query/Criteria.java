package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for outside persistence code, over H2 (JDBC). A condition on a column, or an AND / OR of two conditions.
 * Comparators: 0 equal, 1 not equal, 2 LIKE ('*' wildcard), 5 greater than, 7 less than, 8 IN, 9 NOT IN,
 * 10 starts with, 12 contains.
 */
public class Criteria {
	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive;
	private Criteria left;
	private Criteria right;
	private boolean and;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, Criteria right, boolean and) {
		this.left = left;
		this.right = right;
		this.and = and;
	}

	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, other, true);
	}

	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, other, false);
	}

	/** The column of the first condition. */
	public Column getColumn() {
		return left != null ? left.getColumn() : column;
	}

	/** Appends the condition with ? placeholders, adding their values to params (params null: values inline). */
	public void toSql(StringBuilder sb, List<Object> params) {
		if (left != null) {
			sb.append('(');
			left.toSql(sb, params);
			sb.append(and ? " AND " : " OR ");
			right.toSql(sb, params);
			sb.append(')');
			return;
		}
		switch (comparator) {
		case 0: case 1: case 5: case 7:
			if (value == null && comparator < 5) {
				column(sb, false).append(comparator == 0 ? " IS NULL" : " IS NOT NULL");
			} else {
				boolean up = !caseSensitive && value instanceof String;
				column(sb, up).append(comparator == 0 ? " = " : comparator == 1 ? " <> " : comparator == 5 ? " > " : " < ");
				value(sb, params, value, up);
			}
			return;
		case 8: case 9:
			if (value instanceof DerivedColumn) {
				column(sb, false).append(comparator == 8 ? " IN (" : " NOT IN (");
				sb.append(((DerivedColumn) value).subQuery.toSql(params)).append(')');
				return;
			}
			List<Object> values = values();
			if (values.isEmpty()) {
				sb.append(comparator == 8 ? "1=0" : "1=1");
				return;
			}
			column(sb, false).append(comparator == 8 ? " IN (" : " NOT IN (");
			for (int i = 0; i < values.size(); i++) {
				value(sb.append(i > 0 ? ", " : ""), params, values.get(i), false);
			}
			sb.append(')');
			return;
		default:
			String esc = String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
			column(sb, !caseSensitive).append(" LIKE ");
			value(sb, params, comparator == 2 ? esc.replace('*', '%') : comparator == 10 ? esc + "%" : "%" + esc + "%", !caseSensitive);
		}
	}

	private StringBuilder column(StringBuilder sb, boolean upper) {
		sb.append(upper ? "UPPER(" : "");
		column.toSql(sb);
		return sb.append(upper ? ")" : "");
	}

	private static void value(StringBuilder sb, List<Object> params, Object v, boolean upper) {
		sb.append(upper ? "UPPER(" : "");
		if (v instanceof Column) {
			((Column) v).toSql(sb);
		} else if (params != null) {
			sb.append('?');
			params.add(v);
		} else {
			sb.append(v instanceof String ? "'" + ((String) v).replace("'", "''") + "'" : String.valueOf(v));
		}
		sb.append(upper ? ")" : "");
	}

	private List<Object> values() {
		return value instanceof Object[] ? Arrays.asList((Object[]) value) : value == null ? List.of() : List.of(value);
	}

	/** Evaluates the condition in memory against the row's values (columns matched by name); the callers' need: equal, AND / OR. */
	public boolean matches(Row row) {
		if (left != null) {
			return and ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object v = row.get(column.getColumnName());
		return value == null ? v == null : v != null && String.valueOf(v).equals(String.valueOf(value));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		toSql(sb, null);
		return sb.toString();
	}
}
