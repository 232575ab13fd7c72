/*
 * Holds one shared instance whose count method passes a select query and a 1-based column index
 * straight to DataAccess.getCount and returns its Long.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;

/**
 * Stand-in for outside persistence code, over H2 (JDBC) (through DataAccess).
 */
public class DButilities {
	private static final DButilities INSTANCE = new DButilities();

	public static DButilities getInstance() {
		return INSTANCE;
	}

	/** The value of the given 1-based column of the first result row of a count query. */
	public Long executeAndGetCountFromDB(SelectQuery sq, int columnIndex) throws Exception {
		return DataAccess.getCount(sq, columnIndex);
	}
}
