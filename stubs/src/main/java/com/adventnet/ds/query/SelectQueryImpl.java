package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for outside persistence code, over H2 (JDBC). Builds the SELECT statement text.
 */
public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private final List<Column> columns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sorts = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	@Override
	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	@Override
	public void addSelectColumns(List<?> list) {
		for (Object o : list) {
			columns.add((Column) o);
		}
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void addSortColumn(SortColumn sortColumn) {
		sorts.add(sortColumn);
	}

	@Override
	public List<Column> getSelectColumns() {
		return columns.isEmpty() ? List.of(Column.getColumn(table.getTableAlias(), "*")) : List.copyOf(columns);
	}

	@Override
	public String getTableName(String alias) {
		if (table.getTableAlias().equalsIgnoreCase(alias)) {
			return table.getTableName();
		}
		for (Join j : joins) {
			if (j.referencedTable.equalsIgnoreCase(alias)) {
				return j.referencedTable;
			}
		}
		return alias;
	}

	@Override
	public String toSql(List<Object> params) {
		StringBuilder sb = new StringBuilder("SELECT ");
		List<Column> cols = getSelectColumns();
		for (int i = 0; i < cols.size(); i++) {
			sb.append(i > 0 ? ", " : "");
			cols.get(i).toSql(sb);
		}
		sb.append(" FROM ").append(Table.q(table.getTableName()));
		if (!table.getTableAlias().equalsIgnoreCase(table.getTableName())) {
			sb.append(' ').append(Table.q(table.getTableAlias()));
		}
		for (Join j : joins) {
			j.toSql(sb, params);
		}
		if (criteria != null) {
			sb.append(" WHERE ");
			criteria.toSql(sb, params);
		}
		for (int i = 0; i < sorts.size(); i++) {
			sb.append(i > 0 ? ", " : " ORDER BY ");
			sorts.get(i).column.toSql(sb);
			sb.append(sorts.get(i).ascending ? " ASC" : " DESC");
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toSql(new ArrayList<>());
	}
}
