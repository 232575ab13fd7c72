/*
 * Runs the validation steps a handler calls before writing a record. validateAndPreProcess works
 * out the field diff, runs preProcess and then validate, which calls doFieldValidation; subclasses
 * override these hooks. The diff is null on add and a map of changed fields on edit, which lets a
 * hook tell the two apart.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Validates a record before it is written: works out the diff against the stored record (null on
 * add), then runs preProcess, validate and doFieldValidation, which subclasses extend.
 */
public class DefaultEntityValidator {

	protected Entity entity;

	public DefaultEntityValidator(Entity entity) {
		this.entity = entity;
	}

	public void validateAndPreProcess(final EntityBeanObject oldBean, final EntityBeanObject newBean) throws Exception {
		// Validators such as ChatValidator treat a null diff as an add.
		Map<String, FieldDiff> diff = oldBean == null ? null : getDiff(entity, oldBean, newBean);
		preProcess(diff, newBean);
		// validate runs after preProcess, so its checks see the values preProcess filled in; its
		// boolean result is not used here, so a validator refuses a record by throwing.
		validate(diff, newBean, APIContext.getAPIRequest());
	}

	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
	}

	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		return doFieldValidation(diff, apiRequest, currentBean);
	}

	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		return true;
	}

	/**
	 * The fields whose values differ between the two records, in the entity's field order.
	 */
	public static Map<String, FieldDiff> getDiff(Entity entity, EntityBeanObject oldBean, EntityBeanObject newBean) {
		Map<String, FieldDiff> diff = new LinkedHashMap<String, FieldDiff>();
		// Only fields of the entity's definition are compared; other keys in the beans never
		// appear in the diff.
		for (Field field : entity.getFields()) {
			Object oldValue = oldBean.opt(field);
			Object newValue = newBean.opt(field);
			// Values are compared by their string form, so 5 and "5" count as equal, and a missing
			// value ("null") equals an explicit JSON null.
			if (!Objects.equals(String.valueOf(oldValue), String.valueOf(newValue))) {
				diff.put(field.getName(), new FieldDiff(field.getName(), oldValue, newValue));
			}
		}
		return diff;
	}
}
