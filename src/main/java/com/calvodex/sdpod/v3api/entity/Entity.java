/*
 * Loads every defined entity once, when the class is first used, from the entities.json resource
 * and keeps them in file order. Each entity wraps its JSON definition and builds its Field list at
 * construction, while the getters read the definition on each call and fall back to defaults for
 * the handler, validator and bean classes. Lookups by name, or by plural name under a parent,
 * search the definitions first and then the custom modules through DynamicEntity. Parents are
 * compared by identity, which works because getByName returns the one loaded instance for each
 * defined name.
 */
package com.calvodex.sdpod.v3api.entity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An entity of the v3 API, read from the entity definitions resource (entities.json): its name,
 * plural, table, handler, validator and bean classes, parent and fields.
 */
public class Entity {

	/**
	 * Insertion order follows the file, so when two entities share a plural name and parent,
	 * getByPluralName returns the earlier one.
	 */
	private static final Map<String, Entity> ENTITIES = new LinkedHashMap<String, Entity>();

	static {
		// A missing or malformed resource makes class loading fail with
		// ExceptionInInitializerError, after which every use of Entity fails.
		try (InputStream in = Entity.class.getResourceAsStream("/entities.json")) {
			JSONObject definitions = new JSONObject(new JSONTokener(in));
			for (String name : definitions.keySet()) {
				ENTITIES.put(name, new Entity(name, definitions.getJSONObject(name)));
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final String name;
	protected final JSONObject definition;
	private final List<Field> fields = new ArrayList<Field>();

	protected Entity(String name, JSONObject definition) {
		this.name = name;
		this.definition = definition;
		// Every definition must hold a "fields" array; getJSONArray throws otherwise.
		JSONArray fieldDefinitions = definition.getJSONArray("fields");
		for (int i = 0; i < fieldDefinitions.length(); i++) {
			fields.add(new Field(this, fieldDefinitions.getJSONObject(i)));
		}
	}

	/**
	 * The entity of this name: one of the definitions, or the record entity of a custom module.
	 */
	public static Entity getByName(String name) {
		Entity entity = ENTITIES.get(name);
		// Only names absent from the definitions reach the database lookup of custom modules.
		return entity != null ? entity : DynamicEntity.getModuleEntity("API_NAME", name);
	}

	/**
	 * The entity of this plural name under the given parent entity (null for a top-level one).
	 * Custom module records are top-level; their children are defined under the base entity.
	 */
	public static Entity getByPluralName(String pluralName, Entity parent) {
		// Children of custom module records are defined once under cm_base, so a module parent is
		// swapped for the base entity before the identity comparison.
		Entity definedParent = parent instanceof DynamicEntity ? getByName(DynamicEntity.BASE_ENTITY) : parent;
		for (Entity entity : ENTITIES.values()) {
			if (entity.getPluralName().equals(pluralName) && entity.getParent() == definedParent) {
				return entity;
			}
		}
		// Only a top-level plural name can name a custom module; for a child path no match gives
		// null.
		return parent == null ? DynamicEntity.getModuleEntity("PLURAL_NAME", pluralName) : null;
	}

	public String getName() {
		return name;
	}

	public String getPluralName() {
		return definition.getString("plural");
	}

	public String getPath() {
		return "/" + getPluralName();
	}

	public String getTableName() {
		return definition.getString("table");
	}

	public Entity getParent() {
		// Resolved on each call, and may reach the module lookup when the parent name is not a
		// defined entity.
		return definition.has("parent") ? getByName(definition.getString("parent")) : null;
	}

	public String getHandlerClass() {
		// The default handler applies to any entity whose definition names none.
		return definition.optString("handler", "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler");
	}

	public String getValidatorClass() {
		return definition.optString("validator", "com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator");
	}

	public String getBeanClass() {
		return definition.optString("bean", "com.calvodex.sdpod.v3api.bean.EntityBeanObject");
	}

	/**
	 * The roles that may run the operation; null when anyone may.
	 */
	public JSONArray getDefinedRoles(String operation) {
		// Both a missing "roles" object and an operation not listed under it give null, so either
		// way getDefinedRoles places no limit on who may run the operation.
		JSONObject roles = definition.optJSONObject("roles");
		return roles == null ? null : roles.optJSONArray(operation);
	}

	public List<Field> getFields() {
		return fields;
	}

	public Field getFieldByName(String fieldName) {
		for (Field field : fields) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The first field marked identifier wins; callers dereference the result, so every stored
	 * entity needs one.
	 */
	public Field getIdentifierField() {
		for (Field field : fields) {
			if (field.isIdentifier()) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The table of the history of the entity's records; null when it keeps none.
	 */
	public String getHistoryTableName() {
		return definition.optString("history_table", null);
	}

	public String getHistoryDiffTableName() {
		return definition.optString("history_diff_table", null);
	}
}
