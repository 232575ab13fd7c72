/*
 * Holds constants for custom modules. SDModuleDetail upper-cases a module's entity_type text to
 * match it against CustomEntityType.
 */
package com.calvodex.common.util;

/**
 * Constants of custom modules.
 */
public class CustomModuleConstants {

	/**
	 * The type of a module's records (its entity_type): configuration items, or general records.
	 */
	public enum CustomEntityType {
		GENERAL, CONFIGURATION
	}
}
