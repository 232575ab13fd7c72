package com.adventnet.ds.query;

/**
 * Stand-in for outside persistence code: a small working replacement written from its callers,
 * handing the work on to H2 over JDBC. Comparator constants for {@link Criteria}.
 */
public interface QueryConstants {
	int EQUAL = 0, NOT_EQUAL = 1;
}
