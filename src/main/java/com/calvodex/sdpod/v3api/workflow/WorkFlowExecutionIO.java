/*
 * Immutable carrier that a workflow run hands to its actions: the entity, the before-and-after
 * record pair, the field diffs, the rule name and the workflow type. The notification dispatcher
 * reads the new record from the holder for variable values and for the record id. It reads both
 * records for the updated-properties text and treats a null updatedFields as nothing to list.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Map;

/**
 * One run of a workflow rule on a record: the record's entity, its stored state before and after
 * the change, the fields the change updated (null for a new record), and the rule.
 */
public class WorkFlowExecutionIO {

	/**
	 * The record before (null for a new record) and after the change.
	 */
	public static class EntityDOHolder {
		/**
		 * Typed as Object; readers such as the notification dispatcher cast both records to
		 * EntityBeanObject.
		 */
		private final Object oldEntityObject;
		private final Object newEntityObject;

		public EntityDOHolder(Object oldEntityObject, Object newEntityObject) {
			this.oldEntityObject = oldEntityObject;
			this.newEntityObject = newEntityObject;
		}

		public Object getOldEntityObject() {
			return oldEntityObject;
		}

		public Object getNewEntityObject() {
			return newEntityObject;
		}
	}

	public final Entity entity;
	public final EntityDOHolder entityDOHolder;
	/**
	 * Keyed by field or column name; the dispatcher lists only the values.
	 */
	public final Map<String, FieldDiff> updatedFields;
	public final String ruleName;
	public final WorkFlowConfig.WorkFlowType workFlowType;

	public WorkFlowExecutionIO(Entity entity, EntityDOHolder entityDOHolder, Map<String, FieldDiff> updatedFields, String ruleName, WorkFlowConfig.WorkFlowType workFlowType) {
		this.entity = entity;
		this.entityDOHolder = entityDOHolder;
		this.updatedFields = updatedFields;
		this.ruleName = ruleName;
		this.workFlowType = workFlowType;
	}
}
