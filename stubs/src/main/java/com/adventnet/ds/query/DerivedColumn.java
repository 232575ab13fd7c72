package com.adventnet.ds.query;

/**
 * Stand-in for outside persistence code, over H2 (JDBC). A sub-query used as the value list of an IN / NOT IN criteria.
 */
public class DerivedColumn {
	final SelectQuery subQuery;

	public DerivedColumn(String name, SelectQuery subQuery) {
		this.subQuery = subQuery;
	}
}
