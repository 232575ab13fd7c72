package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for outside persistence code, over H2 (JDBC). Rows grouped by table (names case-insensitive), plus the
 * rows added or changed since the last save.
 */
public class DataObject implements Cloneable {
	private final Map<String, List<Row>> tables = new LinkedHashMap<>();
	private final List<Row> added = new ArrayList<>();
	private final List<Row> updated = new ArrayList<>();

	private List<Row> rows(String table) {
		return tables.getOrDefault(table.toUpperCase(Locale.ROOT), List.of());
	}

	void hold(Row row) {
		tables.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(row);
	}

	public boolean isEmpty() {
		return tables.values().stream().allMatch(List::isEmpty);
	}

	public boolean containsTable(String table) {
		return !rows(table).isEmpty();
	}

	public Iterator<Row> getRows(String table) {
		return new ArrayList<>(rows(table)).iterator();
	}

	public Row getRow(String table) {
		return getFirstRow(table);
	}

	public Row getFirstRow(String table) {
		List<Row> l = rows(table);
		return l.isEmpty() ? null : l.get(0);
	}

	public Object getFirstValue(String table, String column) {
		Row r = getFirstRow(table);
		return r == null ? null : r.get(column);
	}

	/** A new DataObject holding this table's rows that match the criteria, filtered in memory. */
	public DataObject getDataObject(String table, Criteria criteria) {
		DataObject d = new DataObject();
		for (Row r : rows(table)) {
			if (criteria == null || criteria.matches(r)) {
				d.hold(r);
			}
		}
		return d;
	}

	public void addRow(Row row) {
		hold(row);
		added.add(row);
	}

	public void updateRow(Row row) {
		if (!rows(row.getTableName()).contains(row)) {
			hold(row);
		}
		if (!added.contains(row) && !updated.contains(row)) {
			updated.add(row);
		}
	}

	/** A deep copy of the rows, with no pending additions or changes. */
	@Override
	public Object clone() {
		DataObject d = new DataObject();
		tables.values().forEach(l -> l.forEach(r -> d.hold(r.copy())));
		return d;
	}

	public List<Row> getAddedRows() {
		return Collections.unmodifiableList(added);
	}

	public List<Row> getUpdatedRows() {
		return Collections.unmodifiableList(updated);
	}

	void saved(boolean withUpdates) {
		added.clear();
		if (withUpdates) {
			updated.clear();
		}
	}
}
