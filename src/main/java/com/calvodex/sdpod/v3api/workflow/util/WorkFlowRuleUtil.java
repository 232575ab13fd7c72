/*
 * Runs a module's business rules after one of its records is added or edited. executeRules picks
 * the module's dispatcher class, loads the module's BusinessRule rows, and reads the stored record
 * back. For each rule it builds a WorkFlowExecutionIO and dispatches the rule's notification. The
 * WorkFlowTransientObject kept in the APIRequest carries per-request state, such as whether dollar
 * variables are restricted, and is set only once per request. mapNotificationId is the row insert
 * that the problem and release helpers share to link a notification to its record.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.NotificationActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ProblemNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.ReleaseNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workflow of the API requests: the business rules of a module (BusinessRule rows) run when
 * one of its records is added or edited, each sending its notification through the module's
 * dispatcher.
 */
public class WorkFlowRuleUtil {

	private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());
	private static final WorkFlowRuleUtil INSTANCE = new WorkFlowRuleUtil();
	/**
	 * Rules run only for these three entity names; any other entity gets no dispatcher, and
	 * executeRules returns before querying anything.
	 */
	private static final Map<String, Class<? extends WorkFlowNotificationActionDispatcher>> DISPATCHERS = Map.of("request", RequestNotificationActionDispatcher.class, "problem", ProblemNotificationActionDispatcher.class, "release", ReleaseNotificationActionDispatcher.class);

	public static WorkFlowRuleUtil getInstance() {
		return INSTANCE;
	}

	public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
		// The object is keyed by its class, so the first call in a request creates it and later
		// calls in the same request get that same object, keeping values set on it across rules
		// and calls.
		return (WorkFlowTransientObject) apiRequest.transientObjects.computeIfAbsent(WorkFlowTransientObject.class, k -> new WorkFlowTransientObject());
	}

	/**
	 * Runs the rules of the module on its stored record of this id. oldBean is null for a new
	 * record; inputBean is what the edit asked for. A rule that fails is logged.
	 */
	public void executeRules(Entity entity, EntityBeanObject oldBean, EntityBeanObject inputBean, Long id, APIRequest apiRequest) throws Exception {
		Class<? extends WorkFlowNotificationActionDispatcher> dispatcherClass = DISPATCHERS.get(entity.getName());
		// The rule query runs only when a dispatcher exists; with no dispatcher or no rules the
		// method leaves without loading the record.
		DataObject rules = dispatcherClass == null ? null : DataAccessUtil.getInstance().get("BusinessRule", DataAccessUtil.eq("BusinessRule", "MODULE", entity.getName()));
		if (rules == null || rules.isEmpty()) {
			return;
		}
		// The record is read after the change is stored, so rules see the saved state as newBean
		// next to oldBean's state from before.
		EntityBeanObject newBean = SDPAPIUtil.getEntityBeanObject(entity.getName(), id);
		WorkFlowTransientObject transientObj = getWorkFlowTransientObjFromAPIRequest(apiRequest);
		// The decision is made once per request; a later executeRules in the same request reuses
		// it instead of asking for the user type again.
		if (!transientObj.restrictedDollarVariableReplacement.isPresent()) {
			// A requester's change shows in its notifications only what requesters may see.
			transientObj.restrictedDollarVariableReplacement = Optional.of("Requester".equals(ServiceDeskUtil.getInstance().getUserType(apiRequest.userId)));
		}
		// One diff between the old record and the requested input, shared by every rule; an added
		// record has nothing to compare, so it stays null.
		Map<String, FieldDiff> updatedFields = oldBean == null ? null : DefaultEntityValidator.getDiff(entity, oldBean, inputBean);
		for (Iterator<Row> rows = rules.getRows("BusinessRule"); rows.hasNext();) {
			// Each rule is read as a business_rule entity by its RULEID, which gives its name,
			// type and actions in bean form.
			EntityBeanObject rule = SDPAPIUtil.getEntityBeanObject("business_rule", rows.next().getLong("RULEID"));
			try {
				String type = rule.optString("type", null);
				// A rule without a type gets a null WorkFlowType; an unknown type string makes
				// valueOf throw IllegalArgumentException, which the catch below logs.
				WorkFlowExecutionIO io = new WorkFlowExecutionIO(entity, new WorkFlowExecutionIO.EntityDOHolder(oldBean, newBean), updatedFields, rule.optString("name"), type == null ? null : WorkFlowConfig.WorkFlowType.valueOf(type));
				// The dispatcher is built by reflection, so every class in DISPATCHERS needs a
				// public (WorkFlowExecutionIO, ActionDetail) constructor; without one,
				// getConstructor throws for every rule.
				dispatcherClass.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(io, new NotificationActionDetail(rule)).dispatch();
			} catch (Exception e) {
				// The exception is logged and not rethrown, so one failing rule never stops the
				// later rules or the request.
				LOGGER.log(Level.SEVERE, "Business rule " + rule.optString("name") + " failed", e);
			}
		}
	}

	/**
	 * Adds a single row to the caller's link table, setting NOTIFICATIONID and the caller's entity
	 * column, for example ProblemToNotification with PROBLEMID.
	 */
	public void mapNotificationId(String table, String entityColumn, Long notificationId, Long entityId) throws Exception {
		Row row = new Row(table);
		row.set("NOTIFICATIONID", notificationId);
		row.set(entityColumn, entityId);
		DataAccessUtil.getInstance().add(row);
	}

	/**
	 * How a field-update action may change a multi-valued field: add values, remove them, or
	 * replace them all (the default).
	 */
	public static JSONObject getMultiSelectUpdateConfigMeta() {
		// Answers {"operations":["append","remove","replace"],"default":"replace"}, built fresh on
		// every call so a caller can change it freely.
		return new JSONObject().put("operations", new JSONArray().put("append").put("remove").put("replace")).put("default", "replace");
	}
}
