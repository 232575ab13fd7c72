package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for outside persistence code, over H2 (JDBC URL from system property db.url, user sa, empty password).
 */
public final class DataAccess {
	private DataAccess() {
	}

	/** A new connection; the caller closes it. */
	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:./data/helpdesk;AUTO_SERVER=TRUE"), "sa", "");
	}

	/** One Row per selected table alias and result row (CLOBs as strings); all-null (outer-join misses) and repeated rows skipped. */
	public static DataObject get(SelectQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		String sql = query.toSql(params);
		try (Connection c = getConnection(); PreparedStatement ps = bind(c.prepareStatement(sql), sql, params);
				ResultSet rs = ps.executeQuery()) {
			List<String[]> owners = new ArrayList<>();
			for (Column col : query.getSelectColumns()) {
				String table = query.getTableName(col.getTableAlias());
				int n = "*".equals(col.getColumnName()) && !col.isCount() ? columnCount(c, table) : 1;
				for (int i = 0; i < n; i++) {
					owners.add(new String[] { col.getTableAlias().toUpperCase(Locale.ROOT), table });
				}
			}
			ResultSetMetaData md = rs.getMetaData();
			if (owners.size() != md.getColumnCount()) {
				throw new SQLException("Select list does not match the " + md.getColumnCount() + " result columns");
			}
			DataObject result = new DataObject();
			Map<String, Set<Map<String, Object>>> seen = new HashMap<>();
			while (rs.next()) {
				Map<String, Row> rows = new LinkedHashMap<>();
				for (int i = 1; i <= owners.size(); i++) {
					String[] o = owners.get(i - 1);
					Object value = rs.getObject(i);
					rows.computeIfAbsent(o[0], k -> new Row(o[1])).set(md.getColumnLabel(i), value instanceof Clob ? rs.getString(i) : value);
				}
				rows.forEach((alias, row) -> {
					if (row.values.values().stream().anyMatch(v -> v != null)
							&& seen.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), k -> new HashSet<>()).add(row.values)) {
						result.hold(row);
					}
				});
			}
			return result;
		} catch (SQLException e) {
			throw wrap(e, sql);
		}
	}

	/** All columns of the table's rows matching the criteria (null: every row). */
	public static DataObject get(String table, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.setCriteria(criteria);
		return get(query);
	}

	/** The given (1-based) column of the first result row as a long; 0 when there is no row or it is null. */
	public static long getCount(SelectQuery query, int columnIndex) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		String sql = query.toSql(params);
		try (Connection c = getConnection(); PreparedStatement ps = bind(c.prepareStatement(sql), sql, params);
				ResultSet rs = ps.executeQuery()) {
			Object v = rs.next() ? rs.getObject(columnIndex) : null;
			return v == null ? 0L : ((Number) v).longValue();
		} catch (SQLException e) {
			throw wrap(e, sql);
		}
	}

	/** Inserts the added rows, setting generated primary keys back into them. */
	public static DataObject add(DataObject data) throws DataAccessException {
		save(data, false);
		return data;
	}

	/** Inserts the added rows and updates the changed ones by primary key, in one transaction. */
	public static void update(DataObject data) throws DataAccessException {
		save(data, true);
	}

	/** Deletes from the table of the criteria's first column. */
	public static int delete(Criteria criteria) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		StringBuilder sb = new StringBuilder("DELETE FROM ").append(Table.q(criteria.getColumn().getTableAlias())).append(" WHERE ");
		criteria.toSql(sb, params);
		try (Connection c = getConnection(); PreparedStatement ps = bind(c.prepareStatement(sb.toString()), sb, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw wrap(e, sb.toString());
		}
	}

	public static DataObject constructDataObject() {
		return new DataObject();
	}

	/** Inserts the added rows in order; a row's null column takes the key generated for that column by an earlier row. */
	private static void save(DataObject data, boolean withUpdates) throws DataAccessException {
		try (Connection c = getConnection()) {
			c.setAutoCommit(false);
			try {
				Map<String, Object> generated = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (Row row : data.getAddedRows()) {
					row.values.replaceAll((k, v) -> v == null ? generated.get(k) : v);
					insert(c, row, generated);
				}
				for (Row row : withUpdates ? data.getUpdatedRows() : List.<Row>of()) {
					update(c, row);
				}
				c.commit();
			} catch (SQLException | RuntimeException e) {
				c.rollback();
				throw e;
			}
			data.saved(withUpdates);
		} catch (SQLException e) {
			throw wrap(e, null);
		}
	}

	private static void insert(Connection c, Row row, Map<String, Object> generatedKeys) throws SQLException {
		List<String> names = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		row.values.forEach((k, v) -> {
			if (v != null) {
				names.add(Table.q(k));
				values.add(v);
			}
		});
		String sql = "INSERT INTO " + Table.q(row.getTableName()) + (names.isEmpty() ? " DEFAULT VALUES"
				: " (" + String.join(", ", names) + ") VALUES (" + "?, ".repeat(names.size() - 1) + "?)");
		List<String> pk = primaryKey(c, row.getTableName());
		String generated = pk.size() == 1 && row.get(pk.get(0)) == null ? pk.get(0) : null;
		try (PreparedStatement ps = bind(c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS), sql, values)) {
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				if (generated != null && keys.next()) {
					row.set(generated, keys.getObject(generated));
					generatedKeys.put(generated, row.get(generated));
				}
			}
		}
	}

	private static void update(Connection c, Row row) throws SQLException {
		List<String> pk = primaryKey(c, row.getTableName());
		List<String> set = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		row.values.forEach((k, v) -> {
			if (pk.stream().noneMatch(k::equalsIgnoreCase)) {
				set.add(Table.q(k) + " = ?");
				values.add(v);
			}
		});
		if (set.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(Table.q(row.getTableName())).append(" SET ").append(String.join(", ", set));
		for (int i = 0; i < pk.size(); i++) {
			sql.append(i == 0 ? " WHERE " : " AND ").append(Table.q(pk.get(i))).append(" = ?");
			values.add(row.get(pk.get(i)));
		}
		try (PreparedStatement ps = bind(c.prepareStatement(sql.toString()), sql, values)) {
			ps.executeUpdate();
		}
	}

	private static List<String> primaryKey(Connection c, String table) throws SQLException {
		Map<Short, String> columns = new TreeMap<>();
		try (ResultSet rs = c.getMetaData().getPrimaryKeys(null, c.getSchema(), table.toUpperCase(Locale.ROOT))) {
			while (rs.next()) {
				columns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
		}
		return List.copyOf(columns.values());
	}

	private static int columnCount(Connection c, String table) throws SQLException {
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM " + Table.q(table) + " WHERE 1=0")) {
			return rs.getMetaData().getColumnCount();
		}
	}

	private static PreparedStatement bind(PreparedStatement ps, CharSequence sql, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	/** Foreign-key violations get a cause worded "a foreign key constraint fails". */
	private static DataAccessException wrap(SQLException e, String sql) {
		String state = e.getSQLState();
		Throwable cause = "23503".equals(state) || "23506".equals(state)
				? new SQLException("a foreign key constraint fails: " + e.getMessage(), state, e.getErrorCode(), e) : e;
		return new DataAccessException(sql == null ? e.getMessage() : e.getMessage() + " [" + sql + "]", e.getErrorCode(), cause);
	}
}
