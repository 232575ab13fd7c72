/*
 * Runs a prepared SelectQuery through the static DataAccess.get. The other classes in this package
 * import the v3api DataAccessUtil of the same simple name, not this one.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Stand-in for outside persistence code, over H2 (JDBC) (through DataAccess).
 */
public class DataAccessUtil {
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public DataObject get(SelectQuery sq) throws Exception {
		return DataAccess.get(sq);
	}
}
