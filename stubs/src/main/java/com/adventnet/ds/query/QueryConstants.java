package com.adventnet.ds.query;

/**
 * Stand-in for outside persistence code, over H2 (JDBC). Comparator constants for {@link Criteria}.
 */
public interface QueryConstants {
	int EQUAL = 0, NOT_EQUAL = 1, GREATER_THAN = 5, LESS_THAN = 7, IN = 8, NOT_IN = 9;
}
