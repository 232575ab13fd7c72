package com.adventnet.ds.query;

/**
 * Stand-in for outside persistence code, over H2 (JDBC). A column of a table alias; "*" means every column of it.
 */
public class Column {
	private final String tableAlias;
	private final String columnName;
	private final boolean count;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, false);
	}

	private Column(String tableAlias, String columnName, boolean count) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.count = count;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	/** A new column selecting COUNT of this one. */
	public Column count() {
		return new Column(tableAlias, columnName, true);
	}

	public boolean isCount() {
		return count;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	void toSql(StringBuilder sb) {
		boolean all = "*".equals(columnName);
		if (count) {
			sb.append(all ? "COUNT(*)" : "COUNT(" + Table.q(tableAlias) + "." + Table.q(columnName) + ")");
		} else {
			sb.append(Table.q(tableAlias)).append('.').append(all ? "*" : Table.q(columnName));
		}
	}
}
