/*
 * Turns a custom module name into its id and entity bean, and reads a rule switch from that
 * module's stored configuration. The base module is answered without any lookup; every other name
 * goes through the entity registry.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * The custom modules by name.
 */
public class CustomModuleUtil {

	/**
	 * The module of this name; the base of every module (cm_base) has id 0 and no definition.
	 */
	public static SDModuleDetail getModuleDetails(String moduleName) throws Exception {
		if (DynamicEntity.BASE_ENTITY.equals(moduleName)) {
			return new SDModuleDetail(0L, moduleName, new EntityBeanObject());
		}
		// The name must belong to a dynamic entity, because the entity looked up is cast to
		// DynamicEntity to get its sub-module id.
		Long id = ((DynamicEntity) Entity.getByName(moduleName)).getSubModuleId();
		return new SDModuleDetail(id, moduleName, SDPAPIUtil.getEntityBeanObject("custom_module", id));
	}

	/**
	 * Whether the module's configuration turns on rules of this workflow type:
	 * {"rule_config": {"<type>": true}}.
	 */
	public static boolean isCustomModuleRuleConfigEnabled(String moduleName, String workFlowType) throws Exception {
		String ruleConfig = getModuleDetails(moduleName).getModuleConfiguration("rule_config");
		// rule_config is stored as JSON text; a missing config, or a type not set to true, gives
		// false.
		return ruleConfig != null && new JSONObject(ruleConfig).optBoolean(workFlowType);
	}
}
