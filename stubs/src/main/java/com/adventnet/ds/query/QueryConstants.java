package com.adventnet.ds.query;

/**
 * Stand-in for outside persistence code: a small working replacement written from its callers,
 * handing the work on to H2 over JDBC. Comparator constants for {@link Criteria}.
 */
public interface QueryConstants {
	int EQUAL = 0, NOT_EQUAL = 1, GREATER_THAN = 5, LESS_THAN = 7, IN = 8, NOT_IN = 9;
}
