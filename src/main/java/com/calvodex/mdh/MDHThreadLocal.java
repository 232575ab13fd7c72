package com.calvodex.mdh;

/**
 * The help desk (portal) that the current thread serves.
 */
public class MDHThreadLocal {

	/**
	 * The id of the help desk, from system property helpdesk.id (this server serves one, 1).
	 */
	public static Long getHelpdesk() {
		return Long.getLong("helpdesk.id", 1L);
	}
}
