package com.adventnet.ds.query;

import java.util.List;

/**
 * Stand-in for outside persistence code, over H2 (JDBC). A SELECT over a base table, its joins, criteria and order.
 */
public interface SelectQuery {
	void addSelectColumn(Column column);

	/** Adds every {@link Column} of the list. */
	void addSelectColumns(List<?> columns);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	/** The SQL with ? placeholders, their values appended to params in order (params null: values inline, for display). */
	String toSql(List<Object> params);

	/** The select list as emitted; all columns of the base table when none was added. */
	List<Column> getSelectColumns();

	/** The real table name behind an alias of this query (the alias itself when unknown). */
	String getTableName(String alias);
}
