/*
 * Checks a notification before it is written. Unless the notification's transient settings allow
 * skipping, it needs recipients and a subject. Every attachment it carries must belong to the
 * record it names in copied_from_module and copied_from_module_id. getModuleNavInfo gives the API
 * paths of that source's attachments; this class returns none and subclasses supply them. Each
 * path is checked against the stored rows before its attachment ids are gathered, and then the
 * base validation runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates a notification: the base checks of what a notification needs, and the attachments it
 * carries from the record it was copied from.
 */
public class NotificationValidator extends DefaultEntityValidator {

	public NotificationValidator(Entity entity) {
		super(entity);
	}

	/**
	 * The attachment paths of the source a notification was copied from. A source this validator
	 * does not know lends no attachments.
	 */
	protected ArrayList<NavigationInfo> getModuleNavInfo(Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception {
		// With no paths, the set of source attachments is empty, so any notification that carries
		// attachments is refused.
		return new ArrayList<NavigationInfo>();
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// A notification needs its recipients ("to") and a subject.
		if (!NotificationV3APIUtil.getNotificationTransientObject(apiRequest).canSkipNotifyBaseValidation()) {
			for (String name : new String[] { "to", "subject" }) {
				// optString gives "" for a missing key, so a missing value and a blank one are
				// both refused.
				if (currentBean.optString(name).isBlank()) {
					throw new SDPAPIException(4012, name);
				}
			}
		}
		JSONArray attachments = currentBean.optJSONArray("attachments");
		if (attachments != null && !attachments.isEmpty()) {
			// The parent id of the request's path is passed on as the entity id of the
			// notification's owner.
			Set<Long> found = getSourceAttachmentIds(currentBean, apiRequest.navigationInfo.getParentId());
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject attachment = attachments.optJSONObject(i);
				// Each entry must be an object whose id is in the source's set. Example: with
				// found {5, 7}, [{"id":5}] passes, while [{"id":6}] or [5] is refused. An object
				// without an id reads as 0.
				if (attachment == null || !found.contains(attachment.optLong("id"))) {
					throw new SDPAPIException(4001, "attachments");
				}
			}
		}
		return super.validate(diff, currentBean, apiRequest);
	}

	/**
	 * The ids of the attachments under the paths of the source that the notification names.
	 */
	private Set<Long> getSourceAttachmentIds(EntityBeanObject bean, Long entityId) throws Exception {
		Set<Long> found = new HashSet<Long>();
		// Without a source module, no attachment can be matched.
		String module = bean.optString("copied_from_module", null);
		if (module == null) {
			return found;
		}
		// The source id may be a number or its text; a missing one is passed on as null.
		Long sourceId = bean.isNull("copied_from_module_id") ? null : Long.valueOf(bean.get("copied_from_module_id").toString());
		for (NavigationInfo path : getModuleNavInfo(entityId, sourceId, module)) {
			// The path's parent navigation info, that is, the record whose attachments the path
			// lists.
			NavigationInfo source = path.getGrandParentInfo();
			if (source.getParentEntity() != null) {
				// A notification or draft lends its attachments only under the request of the path.
				Row sourceRow = DataAccessUtil.getInstance().getFirstRow(source.getEntity().getTableName(), source.getEntity().getIdentifierField().getColumnName(), source.getEntityId());
				// The source row's parent column must equal the parent id in the path; otherwise
				// that path's attachments are skipped.
				if (sourceRow == null || !source.getParentId().equals(sourceRow.get(source.getParentEntity().getIdentifierField().getColumnName()))) {
					continue;
				}
			}
			Entity attachmentEntity = path.getEntity();
			String table = attachmentEntity.getTableName();
			// The attachment entity must have a parent; its rows are read by the parent's
			// identifier column with the path's parent id.
			Iterator<Row> rows = DataAccessUtil.getInstance().get(table, DataAccessUtil.eq(table, attachmentEntity.getParent().getIdentifierField().getColumnName(), path.getParentId())).getRows(table);
			while (rows.hasNext()) {
				found.add(rows.next().getLong(attachmentEntity.getIdentifierField().getColumnName()));
			}
		}
		return found;
	}
}
