package com.adventnet.ds.query;

/**
 * Stand-in for outside persistence code: a small working replacement written from its callers,
 * handing the work on to H2 over JDBC. One ORDER BY entry.
 */
public class SortColumn {
	final Column column;
	final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}
}
