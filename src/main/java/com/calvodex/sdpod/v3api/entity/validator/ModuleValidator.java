/*
 * Replaces each refer value given by id in a module definition with the stored record the id
 * names, before validation runs. Refer fields are found through the entity's field definitions,
 * and the stored record comes from EntityBeanUtil.getTempObject. Later checks can then read the
 * referred record's fields directly.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Validator of module definitions: the refer values given by id become the stored records (unknown
 * ids stay, for the write to refuse), so
 * that the checks can read them.
 */
public class ModuleValidator extends DefaultEntityValidator {

	public ModuleValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		for (Field field : entity.getFields()) {
			// Only fields that name a refer entity are looked at; their value is read as an
			// object, even when held as JSON text.
			JSONObject refer = field.getRefEntityName() == null ? null : currentBean.optJSONObject(field);
			// A refer without an id, or whose id finds no stored record, is left as given.
			EntityBeanObject stored = refer == null || !refer.has("id") ? null : EntityBeanUtil.getTempObject(field.getRefEntityName(), refer.getLong("id"));
			if (stored != null) {
				currentBean.put(field.getName(), stored);
			}
		}
	}
}
