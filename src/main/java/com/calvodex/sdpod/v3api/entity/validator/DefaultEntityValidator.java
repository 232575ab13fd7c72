package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashMap;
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
		Map<String, FieldDiff> diff = null;
		if (oldBean != null) {
			diff = new HashMap<String, FieldDiff>();
			for (Field field : entity.getFields()) {
				Object oldValue = oldBean.opt(field);
				Object newValue = newBean.opt(field);
				if (!Objects.equals(String.valueOf(oldValue), String.valueOf(newValue))) {
					diff.put(field.getName(), new FieldDiff(oldValue, newValue));
				}
			}
		}
		preProcess(diff, newBean);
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
}
