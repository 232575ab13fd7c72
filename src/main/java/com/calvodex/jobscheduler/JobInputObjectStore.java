/*
 * Collects named objects in insertion order; JobQueue converts them to JSON text once, when the
 * job is queued.
 */
package com.calvodex.jobscheduler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The objects a job's executor gets beside its input, by name.
 */
public class JobInputObjectStore {

	private final Map<String, Object> objects = new LinkedHashMap<String, Object>();

	public void put(String name, Object value) {
		objects.put(name, value);
	}

	public Map<String, Object> getObjects() {
		return objects;
	}
}
