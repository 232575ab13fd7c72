package com.adventnet.persistence;

/**
 * Stand-in for outside persistence code, over H2 (JDBC). A failed database operation; the error code is the JDBC one.
 */
public class DataAccessException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errorCode;

	public DataAccessException(String message, Throwable cause) {
		this(message, 0, cause);
	}

	public DataAccessException(String message, int errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
