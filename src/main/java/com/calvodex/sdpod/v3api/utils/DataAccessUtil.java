/*
 * Instance wrappers around static DataAccess calls, reached through one shared instance. It also
 * has helpers that build an equality criterion, read a first row, insert one row, and set one
 * column across all matching rows. The column update reads the matching rows into a data object,
 * changes each one, and writes the whole object back with a single update call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/**
 * Stand-in for outside persistence code, over H2 (JDBC) (through DataAccess).
 */
public class DataAccessUtil {
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public DataObject get(String table, Criteria criteria) throws DataAccessException {
		return DataAccess.get(table, criteria);
	}

	public DataObject get(SelectQuery sq) throws DataAccessException {
		return DataAccess.get(sq);
	}

	public void update(DataObject dataObject) throws DataAccessException {
		DataAccess.update(dataObject);
	}

	public void delete(Criteria criteria) throws DataAccessException {
		DataAccess.delete(criteria);
	}

	/** The table's column equals the value. */
	public static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/** The first row of the table whose column equals the value, or null. */
	public Row getFirstRow(String table, String column, Object value) throws DataAccessException {
		return get(table, eq(table, column, value)).getFirstRow(table);
	}

	/** Inserts the row; a generated key is set back into it. */
	public void add(Row row) throws DataAccessException {
		// The row is wrapped in a fresh data object because DataAccess.add takes a data object,
		// not a single row.
		DataObject dob = DataAccess.constructDataObject();
		dob.addRow(row);
		DataAccess.add(dob);
	}

	/** Sets the column in the table's rows whose key column equals the key. */
	public void update(String table, String keyColumn, Object key, String column, Object value) throws DataAccessException {
		update(table, eq(table, keyColumn, key), column, value);
	}

	/** Sets the column in the table's rows that match the criteria. */
	public void update(String table, Criteria criteria, String column, Object value) throws DataAccessException {
		// When nothing matches, the loop does nothing and the unchanged data object is still
		// passed to update.
		DataObject dob = get(table, criteria);
		for (Iterator<Row> rows = dob.getRows(table); rows.hasNext();) {
			Row row = rows.next();
			row.set(column, value);
			// updateRow marks each changed row inside the data object, so the single update below
			// writes all of them together.
			dob.updateRow(row);
		}
		update(dob);
	}
}
