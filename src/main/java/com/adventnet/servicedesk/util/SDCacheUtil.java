/*
 * Keeps values in one process-wide synchronized map that all threads share.
 */
package com.adventnet.servicedesk.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Values kept in memory by key for the life of the server.
 */
public class SDCacheUtil {

	private static final Map<String, Object> CACHE = Collections.synchronizedMap(new HashMap<String, Object>());

	public static void addToCache(String key, Object value, String cacheName) {
		// A later put of the same key replaces the earlier value, and nothing here expires or
		// removes entries.
		CACHE.put(key, value);
	}

	public static Object getFromCache(String key) {
		return CACHE.get(key);
	}
}
