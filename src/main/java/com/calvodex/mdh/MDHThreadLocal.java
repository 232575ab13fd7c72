/*
 * Keeps a per-thread map of named values, created empty on first use in each thread, together with
 * a help desk id read from a system property. A value stays in the thread's map until it is set to
 * null, so it outlives the code that set it on a reused thread.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * The help desk (portal) that the current thread serves, and what the code running on it was
 * told beside its input, by name (for example "from_move" while a request is being moved).
 */
public class MDHThreadLocal {

	private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	public static Object getAdditionalInfo(String key) {
		return ADDITIONAL_INFO.get().get(key);
	}

	/**
	 * Sets the value; null removes it.
	 */
	public static void setAdditionalInfo(String key, Object value) {
		if (value == null) {
			ADDITIONAL_INFO.get().remove(key);
		} else {
			ADDITIONAL_INFO.get().put(key, value);
		}
	}

	/**
	 * The id of the help desk, from system property helpdesk.id (this server serves one, 1).
	 */
	public static Long getHelpdesk() {
		return Long.getLong("helpdesk.id", 1L);
	}
}
