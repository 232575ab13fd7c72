package com.adventnet.ds.query;

/**
 * Stand-in for outside persistence code: a small working replacement written from its callers,
 * handing the work on to H2 over JDBC. A sub-query used as the value list of an IN / NOT IN criteria.
 */
public class DerivedColumn {
	final String name;
	final SelectQuery subQuery;

	public DerivedColumn(String name, SelectQuery subQuery) {
		this.name = name;
		this.subQuery = subQuery;
	}
}
