/*
 * Holds an entity record as a JSON object and reads its values by key or by a Field's name.
 * Records are made through getNewBeanObject from the bean class the entity names, so handlers get
 * the subclass the definition asks for. getJSONObject is overridden so that a value kept as JSON
 * text is parsed when read. optJSONObject(Field) and getEntityBeanObject both go through that
 * override. Missing and null keys read as null instead of throwing.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A record of an entity as JSON, with the overloads that read a value by its Field. Refer
 * values may be held as JSON strings; they are read as objects.
 */
public class EntityBeanObject extends JSONObject {

	/**
	 * Reflection needs the named class to have a public no-argument constructor and to extend this
	 * class; otherwise the lookup, the constructor call or the cast throws.
	 */
	public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception {
		return (EntityBeanObject) Class.forName(entity.getBeanClass()).getConstructor().newInstance();
	}

	public Long getId() {
		Object id = opt("id");
		// The id may be a number or its text, because both go through toString: 42 and "42" both
		// give 42L, and non-numeric text throws NumberFormatException.
		return id == null ? null : Long.valueOf(id.toString());
	}

	public EntityBeanObject getEntityBeanObject(String key) {
		JSONObject value = getJSONObject(key);
		if (value == null) {
			return null;
		}
		// The copy is always a plain EntityBeanObject, whatever bean class the nested entity
		// names; the nested values themselves are the same objects, not copies.
		EntityBeanObject bean = new EntityBeanObject();
		for (String name : value.keySet()) {
			bean.put(name, value.get(name));
		}
		return bean;
	}

	/**
	 * The value of a date or datetime field, held as {"value": ..} or as a number; null when unset.
	 */
	public Long getDateTimeValue(String key) {
		// isNull is true both for a missing key and for JSONObject.NULL, so both end as null here
		// instead of making get throw.
		Object value = isNull(key) ? null : get(key);
		if (value instanceof JSONObject) {
			// Example: {"value": 86400000} and 86400000 both give 86400000L, while {"value": null}
			// gives null.
			value = ((JSONObject) value).isNull("value") ? null : ((JSONObject) value).get("value");
		}
		return value == null ? null : Long.valueOf(value.toString());
	}

	/**
	 * The object under the key, or null where the key is missing or null.
	 */
	@Override
	public JSONObject getJSONObject(String key) {
		if (isNull(key)) {
			return null;
		}
		Object value = get(key);
		// Text such as "{\"id\":3}" is parsed into a new object on every call, so changing the
		// result does not change the stored text.
		return value instanceof String ? new JSONObject((String) value) : super.getJSONObject(key);
	}

	public boolean isNull(Field field) {
		return isNull(field.getName());
	}

	public Object opt(Field field) {
		return opt(field.getName());
	}

	public String optString(Field field) {
		return optString(field.getName());
	}

	public JSONArray optJSONArray(Field field) {
		return optJSONArray(field.getName());
	}

	public JSONObject optJSONObject(Field field) {
		// Goes through the overridden getJSONObject, so a refer value held as text still reads as
		// an object.
		return isNull(field) ? null : getJSONObject(field.getName());
	}

	public Object get(Field field) {
		return get(field.getName());
	}
}
