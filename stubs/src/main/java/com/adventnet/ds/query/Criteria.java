package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for outside persistence code: a small working replacement written from its callers,
 * handing the work on to H2 over JDBC. A condition on a column, or an AND / OR of two conditions.
 * Comparators: 0 equal, 1 not equal, 2 LIKE ('*' wildcard), 5 greater than, 7 less than, 8 IN, 9 NOT IN,
 * 10 starts with, 12 contains.
 */
public class Criteria {
	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	private final Criteria left;
	private final Criteria right;
	private final boolean and;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = this.right = null;
		this.and = false;
	}

	private Criteria(Criteria left, Criteria right, boolean and) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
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
			boolean up = !caseSensitive && values.stream().anyMatch(String.class::isInstance);
			column(sb, up).append(comparator == 8 ? " IN (" : " NOT IN (");
			for (int i = 0; i < values.size(); i++) {
				value(sb.append(i > 0 ? ", " : ""), params, values.get(i), up && values.get(i) instanceof String);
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
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		return value == null ? List.of() : List.of(value);
	}

	/** Evaluates the condition in memory against the row's values (columns matched by name). */
	public boolean matches(Row row) {
		if (left != null) {
			return and ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object v = row.get(column.getColumnName());
		Object x = value instanceof Column ? row.get(((Column) value).getColumnName()) : value;
		if (value instanceof Column && (v == null || x == null)) {
			return false;
		}
		switch (comparator) {
		case 0:
			return x == null ? v == null : v != null && same(v, x);
		case 1:
			return x == null ? v != null : v != null && !same(v, x);
		case 5: case 7:
			return v != null && x != null && compare(v, x) * (comparator == 5 ? 1 : -1) > 0;
		case 8: case 9:
			if (value instanceof DerivedColumn) {
				throw new UnsupportedOperationException("Sub-query criteria cannot be evaluated in memory: " + this);
			}
			List<Object> values = values();
			if (values.isEmpty() || v == null) {
				return values.isEmpty() && comparator == 9;
			}
			boolean in = values.stream().anyMatch(e -> e != null && same(v, e));
			return comparator == 8 ? in : !in;
		default:
			if (v == null) {
				return false;
			}
			String s = String.valueOf(value);
			String re = comparator == 2 ? Arrays.stream(s.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"))
					: (comparator == 12 ? ".*" : "") + Pattern.quote(s) + ".*";
			int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			return Pattern.compile(re, flags).matcher(String.valueOf(v)).matches();
		}
	}

	private boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return number(a).compareTo(number(b)) == 0;
		}
		if (a instanceof String || b instanceof String) {
			return caseSensitive ? String.valueOf(a).equals(String.valueOf(b)) : String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
		}
		return a.equals(b);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return number(a).compareTo(number(b));
		}
		if (a instanceof String || b instanceof String) {
			return caseSensitive ? String.valueOf(a).compareTo(String.valueOf(b)) : String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
		}
		return ((Comparable) a).compareTo(b);
	}

	private static BigDecimal number(Object n) {
		return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		toSql(sb, null);
		return sb.toString();
	}
}
