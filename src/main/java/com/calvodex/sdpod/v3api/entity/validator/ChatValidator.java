/*
 * Fills in, on add only, the values a new chat or chat message takes from the current API request
 * and the stored data. A message gets its sender and time and is written as the parent chat's last
 * message info. A chat gets its creator as sender and first member, and a type chosen from the
 * creator's user type and the group, request, technician or technician list given. The chosen type
 * settles extra members, the status and the entity number, and the members are written back as
 * technician_list. The validator keeps state only in the bean it is given.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills in what a new chat or chat message takes from its context. A chat: its creator, start
 * time, type, status and members. A message: its sender and time; it becomes its chat's last
 * message.
 */
public class ChatValidator extends DefaultEntityValidator {

	public ChatValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject bean) throws Exception {
		// A non-null diff means an edit, and edits are left as given.
		if (diff != null) {
			return;
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		long userId = apiRequest.userId;
		long now = System.currentTimeMillis();
		bean.put("sender", new JSONObject().put("id", userId));
		if ("chat_message".equals(entity.getName())) {
			bean.put("sent_time", now);
			// The parent chat comes from the request path, so a message only updates the chat it
			// is posted under; the update runs before the message itself is saved.
			DataAccessUtil.getInstance().update("Chat", "ID", apiRequest.navigationInfo.getParentId(), "LAST_MESG_INFO", bean.optString("content"));
			return;
		}
		ChatUtil chatUtil = ChatUtil.getInstance();
		// A LinkedHashSet drops duplicate ids and keeps the creator first.
		Set<Long> members = new LinkedHashSet<Long>();
		members.add(userId);
		JSONArray technicianList = bean.optJSONArray("technician_list");
		for (int i = 0; technicianList != null && i < technicianList.length(); i++) {
			// Entries without an id add null here, which is removed before the list is written.
			members.add(idOf(technicianList.getJSONObject(i), null));
		}
		JSONObject association = bean.optJSONObject("request_chat_association");
		Long requestId = association == null ? null : idOf(association, "request");
		String chatType = null;
		// The checks run in order and the first match wins. Example: a technician who gives a
		// request association and a technician_list, but no group, gets collaborators_chat. The
		// same call without technician_list gets tech_req_chat.
		if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
			chatType = "requester_chat";
		} else if (idOf(bean, "group") != null) {
			chatType = "support_group_chat";
			members.addAll(HdServiceDeskUtil.getInstance().getQueueTechnicians(idOf(bean, "group").toString()).keySet());
		} else if (requestId != null) {
			chatType = technicianList != null ? "collaborators_chat" : "tech_req_chat";
		} else if (idOf(bean, "technician") != null) {
			chatType = "technician_chat";
			members.add(idOf(bean, "technician"));
		} else if (technicianList != null) {
			chatType = "fluid_group_chat";
		} else if (!bean.has("entity")) {
			throw new SDPAPIException(4012, "technician");
		}
		if (requestId != null) {
			bean.put("request", new JSONObject().put("id", requestId));
			if ("tech_req_chat".equals(chatType)) {
				EntityBeanObject request = SDPAPIUtil.getEntityBeanObject("request", requestId);
				if (request == null) {
					throw new SDPAPIException(4001, "request_chat_association");
				}
				// The requester of the associated request joins, and the creating technician
				// becomes the chat's technician.
				members.add(idOf(request, "requester"));
				bean.put("technician", new JSONObject().put("id", userId));
			}
		}
		if (chatType != null) {
			bean.put("entity", chatUtil.getChatEntityNumber(chatType));
		}
		// Only a requester chat starts unpicked; every other chat starts ongoing.
		bean.put("status", new JSONObject().put("id", chatUtil.getChatStatusID("requester_chat".equals(chatType) ? "unpicked" : "ongoing")));
		bean.put("start_time", now);
		members.remove(null);
		JSONArray memberList = new JSONArray();
		for (Long member : members) {
			memberList.put(new JSONObject().put("id", member));
		}
		bean.put("technician_list", memberList);
	}

	/** The id of the refer value under the key (the object itself when key is null), or null. */
	private static Long idOf(JSONObject value, String key) {
		JSONObject refer = key == null ? value : value.optJSONObject(key);
		// The id may be a number or its text; both become a Long.
		return refer == null || refer.isNull("id") ? null : Long.valueOf(refer.get("id").toString());
	}
}
