/*
 * Contract that a handler implements to take part in workflows. Implementers supply the base
 * entity name, a record's API path for each operation type, and, from a rule's configuration, the
 * names of the modules that extend it.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;

import java.util.List;

/**
 * A handler whose records workflow rules run on: its base entity, the API path of a record for
 * an operation, and the modules that extend it for a rule.
 */
public interface WorkFlowInstanceHandler {

	/**
	 * The operations a workflow asks a path for.
	 */
	enum ENTITY_OPERATION_TYPE {
		GET, METAINFO
	}

	String getBaseEntityName();

	String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean);

	List<String> getAllowedExtendedModulesList(RuleConfig ruleConf) throws Exception;
}
