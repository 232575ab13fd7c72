/*
 * Builds and caches the entity of a custom module from its row in the EntityDefinition table. The
 * base entity's definition is copied and given the module's plural name. Every layout field not
 * already present is then added, pointing at the layout fields' table. Entity.getByName and
 * getByPluralName fall back to getModuleEntity when no defined entity matches. Records of all
 * modules share one table and are told apart by getRecordCriteria. A cached entity is replaced
 * only when the module id or the built definition changes, so callers can compare entities by
 * identity while a module stays the same.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The record entity of one custom module, named by the module's name: the standard fields of the
 * base entity (table CustomModuleInstance), plus the fields of the module's layouts, each kept in
 * its own column of the layout fields' table.
 */
public class DynamicEntity extends Entity {

	public static final String BASE_ENTITY = "cm_base";
	static final String LAYOUT_FIELDS_TABLE = "CustomModuleUDF";
	/**
	 * Keyed by the module's API name, so two modules cannot share a name here; a ConcurrentHashMap
	 * lets requests read it on several threads.
	 */
	private static final Map<String, DynamicEntity> MODULES = new ConcurrentHashMap<String, DynamicEntity>();

	/**
	 * Compared against ENTITY_ID by getRecordCriteria and when checking whether the cached entity
	 * is stale.
	 */
	private final Long subModuleId;

	private DynamicEntity(String name, JSONObject definition, Long subModuleId) {
		super(name, definition);
		this.subModuleId = subModuleId;
	}

	/**
	 * The id of the module's definition.
	 */
	public Long getSubModuleId() {
		return subModuleId;
	}

	/**
	 * Matches the records of this module among those of every module.
	 */
	public Criteria getRecordCriteria() {
		return DataAccessUtil.eq(getTableName(), "ENTITY_ID", subModuleId);
	}

	/**
	 * The record entity of the module whose definition column holds the value, or null. The same
	 * object comes back while the module's definition stays the same.
	 */
	static DynamicEntity getModuleEntity(String column, String value) {
		Row module;
		try {
			module = DataAccessUtil.getInstance().getFirstRow("EntityDefinition", column, value);
		} catch (DataAccessException e) {
			// A data access failure is treated the same as an unknown module: the caller gets
			// null.
			return null;
		}
		if (module == null) {
			return null;
		}
		// The base definition is copied through its text so that adding plural and fields never
		// changes the shared base entity; cm_base must be among the loaded definitions.
		JSONObject definition = new JSONObject(getByName(BASE_ENTITY).definition.toString());
		definition.put("plural", module.getString("PLURAL_NAME"));
		JSONArray fields = definition.getJSONArray("fields");
		// A module without LAYOUTS gets only the base fields.
		JSONArray layouts = new JSONArray(module.get("LAYOUTS") == null ? "[]" : module.getString("LAYOUTS"));
		for (int i = 0; i < layouts.length(); i++) {
			JSONArray layoutFields = layouts.getJSONObject(i).optJSONArray("fields");
			// A layout without a "fields" array adds nothing.
			for (int j = 0; layoutFields != null && j < layoutFields.length(); j++) {
				JSONObject field = new JSONObject(layoutFields.getJSONObject(j).toString());
				// On a name clash the base field, or the first layout's field, is kept and later
				// ones are dropped.
				if (!hasField(fields, field.getString("name"))) {
					fields.put(field.put("table", LAYOUT_FIELDS_TABLE));
				}
			}
		}
		String name = module.getString("API_NAME");
		Long id = module.getLong("ENTITY_ID");
		DynamicEntity entity = MODULES.get(name);
		// similar compares the JSON structurally, so a definition rebuilt with the same content
		// keeps the cached object.
		if (entity == null || !entity.subModuleId.equals(id) || !entity.definition.similar(definition)) {
			entity = new DynamicEntity(name, definition, id);
			MODULES.put(name, entity);
		}
		return entity;
	}

	private static boolean hasField(JSONArray fields, String name) {
		for (int i = 0; i < fields.length(); i++) {
			if (fields.getJSONObject(i).getString("name").equals(name)) {
				return true;
			}
		}
		return false;
	}
}
