/*
 * Validates custom module instances against the layout of the module that owns them. After the
 * inherited checks succeed, it loads the module bean by the entity's sub-module id and walks the
 * fields of its first layout. For configuration modules it copies the primary field's value into
 * name, then enforces each layout field's mandatory and unique flags, throwing 4012 or 4008 with
 * the field name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

/**
 * 
 * Validator for custom module instances
 *
 */
public class InstanceValidator extends DefaultEntityValidator {

	public InstanceValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		final boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);

		if (isValid) {
			// The cast requires the entity to be a DynamicEntity; its sub-module id identifies the
			// custom module whose layout governs this instance.
			final Long moduleId = ((DynamicEntity) entity).getSubModuleId();

			final EntityBeanObject moduleBean = SDPAPIUtil.getEntityBeanObject("custom_module", moduleId);
			// Only the module's first layout is read.
			final Layout layout = Layout.parse(moduleBean.getJSONArray("layouts").getJSONObject(0));

			for (LayoutField layoutField : layout.getFields()) {
				final Field field = EntityFields.getFieldByName(entity, layoutField.getName());

				// for configuration modules the value of the primary field is also used as the name
				if (layoutField.isPrimary() && moduleBean.getString("entity_type").equals("configuration") && EntityFields.getFieldByName(entity, "name") != null && !currentBean.isNull(field)) {
					currentBean.put("name", currentBean.optString(field));
				}
				// With a non-null diff, fields absent from it skip the mandatory and unique
				// checks; a null diff checks every layout field. The name copy above runs before
				// this skip, so it happens even for unchanged fields.
				if (diff != null && !diff.containsKey(field.getName())) {
					continue;
				}

				// A mandatory value fails when null, an empty collection, a date or datetime whose
				// value is 0, or text that is blank after trimming, such as "   ".
				if (layoutField.isMandatory()) {

					if (currentBean.isNull(field)) {
						throw new SDPAPIException(4012, field.getName());
					}

					if (field.isCollection() && currentBean.optJSONArray(field).length() == 0) {
						throw new SDPAPIException(4012, field.getName());
					}

					if (("date".equals(field.getType()) || "datetime".equals(field.getType())) && (currentBean.optJSONObject(field)).optLong("value") == 0L) {
						throw new SDPAPIException(4012, field.getName());
					}

					Object obj = currentBean.opt(field);
					if ("".equals(obj.toString().trim())) {
						throw new SDPAPIException(4012, field.getName());
					}
				}

				// Uniqueness is delegated to EntityBeanUtil with the bean id and diff; a failed
				// check throws 4008.
				if (layoutField.isUnique() && !EntityBeanUtil.doIndividualUniqueCheck(entity, currentBean.getId(), field, currentBean, diff)) {
					throw new SDPAPIException(4008, field.getName());
				}
			}
		}
		return isValid;
	}
}
