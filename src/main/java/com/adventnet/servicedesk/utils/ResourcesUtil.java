/*
 * Passes reads, inserts, updates and the creation of empty DataObjects straight to the static
 * DataAccess methods, through one shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Stand-in for outside persistence code, over H2 (JDBC) (through DataAccess).
 */
public class ResourcesUtil {
	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	public DataObject get(SelectQuery sq) throws Exception {
		return DataAccess.get(sq);
	}

	/** Inserts the added rows; the same DataObject comes back with generated keys set. */
	public DataObject add(DataObject dataObject) throws Exception {
		return DataAccess.add(dataObject);
	}

	public void update(DataObject dataObject) throws Exception {
		// Unlike add, this returns nothing, so the caller keeps its own reference to the
		// DataObject.
		DataAccess.update(dataObject);
	}

	public DataObject constructDataObject() {
		return DataAccess.constructDataObject();
	}
}
