package com.adventnet.ds.query;

import java.util.List;

/**
 * Stand-in for outside persistence code, over H2 (JDBC). Joins a table (alias = its name) to an alias already in the query.
 */
public class Join {
	private final String baseTableAlias;
	final String referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final int joinType;
	private Criteria criteria;

	/** joinType: 2 = INNER JOIN, 1 = LEFT OUTER JOIN. */
	public Join(String baseTableAlias, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTableAlias = baseTableAlias;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	/** Extra ON condition, ANDed to the column pairs. */
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	void toSql(StringBuilder sb, List<Object> params) {
		sb.append(joinType == 2 ? " INNER JOIN " : " LEFT OUTER JOIN ").append(Table.q(referencedTable)).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++) {
			sb.append(i > 0 ? " AND " : "").append(Table.q(baseTableAlias)).append('.').append(Table.q(baseColumns[i]))
					.append(" = ").append(Table.q(referencedTable)).append('.').append(Table.q(referencedColumns[i]));
		}
		if (criteria != null) {
			sb.append(baseColumns.length > 0 ? " AND " : "");
			criteria.toSql(sb, params);
		}
	}
}
