/*
 * Reads one field's settings from its JSON definition on each call and applies the defaults the
 * handler relies on. A field with no column is not stored by the handler. A field with a key
 * column is a collection kept in its own table. A field whose table differs from its entity's
 * table is joined in by the entity's identifier.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity, read from its definition: its column and table, its type, the entity it
 * refers to, and whether it is a collection, editable, internal or the identifier.
 */
public class Field {

	private final Entity entity;
	private final JSONObject definition;

	public Field(Entity entity, JSONObject definition) {
		this.entity = entity;
		this.definition = definition;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getName() {
		// getString throws when a definition has no "name", so every field must have one.
		return definition.getString("name");
	}

	public String getColumnName() {
		return definition.optString("column", null);
	}

	public String getTableName() {
		// Defaults to the owning entity's table, so only fields stored elsewhere need "table".
		return definition.optString("table", entity.getTableName());
	}

	public String getType() {
		return definition.optString("type", "string");
	}

	public FieldType getFieldType() {
		// The type is upper-cased to match the enum, so "datetime" gives DATETIME; an unknown type
		// throws IllegalArgumentException.
		return FieldType.valueOf(getType().toUpperCase());
	}

	public String getRefEntityName() {
		return definition.optString("refer", null);
	}

	public boolean isCollection() {
		// optBoolean gives false when the key is missing, as do isInternal and isIdentifier.
		return definition.optBoolean("collection");
	}

	public boolean isEditable() {
		// When "editable" is absent, the identifier is read-only and every other field is
		// editable, so the handler drops a client-given id.
		return definition.optBoolean("editable", !isIdentifier());
	}

	public boolean isInternal() {
		return definition.optBoolean("internal");
	}

	public boolean isIdentifier() {
		return definition.optBoolean("identifier");
	}

	public String getDisplayType() {
		return definition.optString("display_type", null);
	}

	/**
	 * For a collection kept in a table of its own: that table's column holding the record's id.
	 */
	public String getKeyColumnName() {
		return definition.optString("key", null);
	}

	/**
	 * The object field of the record that holds this field's value ("resolution" holds "content"), or null.
	 */
	public String getContainerName() {
		return definition.optString("container", null);
	}
}
