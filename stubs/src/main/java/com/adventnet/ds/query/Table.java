package com.adventnet.ds.query;

import java.util.Locale;

/**
 * Stand-in for outside persistence code, over H2 (JDBC). A table reference, optionally under an alias.
 */
public class Table {
	private final String name;
	private final String alias;

	public Table(String name) {
		this(name, name);
	}

	private Table(String name, String alias) {
		this.name = name;
		this.alias = alias == null ? name : alias;
	}

	public static Table getTable(String name) {
		return new Table(name);
	}

	public static Table getTable(String name, String alias) {
		return new Table(name, alias);
	}

	public String getTableName() {
		return name;
	}

	public String getTableAlias() {
		return alias;
	}

	/** An identifier double-quoted and upper-cased, so unquoted DDL names and reserved words both work. */
	public static String q(String id) {
		return '"' + id.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + '"';
	}
}
