package com.adventnet.ds.query;

/**
 * Stand-in for outside persistence code, over H2 (JDBC). One ORDER BY entry.
 */
public class SortColumn {
	final Column column;
	final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}
}
