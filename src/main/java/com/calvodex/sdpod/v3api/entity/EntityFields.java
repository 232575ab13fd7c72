/*
 * Static shortcuts that pass field lookups on to the entity's own search of its fields.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * Looks up the fields of an entity.
 */
public class EntityFields {

	public static Field getFieldByName(Entity entity, String name) {
		return entity.getFieldByName(name);
	}

	public static Field getIdentifierField(Entity entity) {
		return entity.getIdentifierField();
	}
}
