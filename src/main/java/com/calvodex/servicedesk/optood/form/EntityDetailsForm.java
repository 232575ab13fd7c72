/*
 * Wraps one JSON object of the migration entity list and adds mutable state: the key of the record
 * being migrated, and transient values. A missing entity or primary_key throws JSONException when
 * read, while optional keys answer null or a default. The migration loop and the entity's handler
 * share the same form, which is how the current key reaches the handler.
 */
package com.calvodex.servicedesk.optood.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the migration entity list: its name, handler class, primary and foreign key
 * ("Table:Column"), parent entity and sub-entities, the key of the record being migrated, and
 * transient values that its handler sets on the way ("url": the path that the record goes under).
 */
public class EntityDetailsForm {

	private final JSONObject definition;
	private Long primaryKeyValue;
	private final Map<String, Object> transientValues = new HashMap<String, Object>();

	public EntityDetailsForm(JSONObject definition) {
		this.definition = definition;
	}

	public String getEntityName() {
		return definition.getString("entity");
	}

	public String getHandlerClassName() {
		// An entity that names no handler uses the default handler class.
		return definition.optString("handler", "com.calvodex.servicedesk.optood.handlers.DefaultEntityMigrationHandler");
	}

	public String getParentEntityName() {
		// Null marks a top-level entity, the only kind that migrate starts from.
		return definition.optString("parent", null);
	}

	public String getPrimaryKeyDefinition() {
		return definition.getString("primary_key");
	}

	/**
	 * Null for an entity whose records its handler gathers whole under the parent record.
	 */
	public String getForeignKeyDefinition() {
		return definition.optString("foreign_key", null);
	}

	public List<Object> getSubEntityNames() {
		JSONArray subEntities = definition.optJSONArray("sub_entities");
		// Entries come through JSONArray.toList, so they are plain Objects; an entity without
		// sub_entities gives an empty immutable list.
		return subEntities == null ? List.of() : subEntities.toList();
	}

	public Long getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Long primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}
}
