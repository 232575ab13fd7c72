/*
 * Validation for notifications under requests. getModuleNavInfo turns the source a notification
 * was copied from (another request notification, a request or a request draft) into attachment URL
 * paths and resolves each into navigation info, falling back to the parent when no path is built.
 * validate marks draft and conversation notifications to skip base notify validation, and on
 * updates returns true without further checks unless the workflow transient object holds a
 * field-update validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * Validator class for notifications
 *
 */
public class RequestNotificationValidator extends NotificationValidator {

	public RequestNotificationValidator(Entity entity) {
		super(entity);
	}

	
	
	@Override
	protected ArrayList<NavigationInfo> getModuleNavInfo(Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception {

		String urlPath = null;
		ArrayList<String> urlList = new ArrayList<String>();

		// copiedFromModule is matched case-insensitively and must not be null, since
		// equalsIgnoreCase is called on it. For request_notification with entityId 10 and
		// copiedFromModuleID 7 the list gets /requests/10/notifications/7/attachments,
		// /requests/10/attachments and /requests/10/resolution_attachments.
		if (copiedFromModule.equalsIgnoreCase("request_notification")) {
			if (entityId != null) {

				urlPath = "/requests/" + entityId + "/notifications/" + copiedFromModuleID + "/attachments";
				urlList.add(urlPath);

				urlPath = "/requests/" + entityId + "/attachments";
				urlList.add(urlPath);

				urlPath = "/requests/" + entityId + "/resolution_attachments";
				urlList.add(urlPath);

			}
			
		} else if (copiedFromModule.equalsIgnoreCase("request")) {
			
			// When copying from a request itself, the copied-from id is the request id, so
			// entityId is not used.
			if (copiedFromModuleID != null) {
				urlPath = "/requests/" + copiedFromModuleID + "/attachments";
				urlList.add(urlPath);

				urlPath = "/requests/" + copiedFromModuleID + "/resolution_attachments";
				urlList.add(urlPath);

			}
			
		} else if (copiedFromModule.equalsIgnoreCase("request_draft")) {
			// For drafts only the draft's own attachments path is built.
			if (entityId != null) {
				urlPath = "/requests/" + entityId + "/drafts/" + copiedFromModuleID + "/attachments";
				urlList.add(urlPath);
			}
		}

		// An unknown module name or a null id leaves the list empty and defers to the parent
		// implementation.
		if (urlList != null && urlList.size() > 0) {
			ArrayList<NavigationInfo> navInfoList = new ArrayList<NavigationInfo>();
			Iterator itr = urlList.iterator();

			while (itr.hasNext()) {
				NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo((String) itr.next());
				navInfoList.add(navInfo);
			}

			return navInfoList;

		}

		return super.getModuleNavInfo(entityId, copiedFromModuleID, copiedFromModule);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

		// The cast requires the bean to be a NotificationBean.
		final NotificationBean notifBean = (NotificationBean) currentBean;

		/**
		 * Allow adding empty draft. Can be used to clear existing draft or can be used updating it later.
		 */
		if ("request_draft".equals(apiRequest.entity.getName()) || "conversation".equals(notifBean.getNotificationType())) {
			NotificationV3APIUtil.getNotificationTransientObject(apiRequest).setCanSkipNotifyBaseValidation(true);
		}

		WorkFlowTransientObject workFlowTransientObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
		// Updates pass without parent validation unless validationForFieldUpdateAction holds a
		// value; any other operation reaches super.validate.
		if (EntityOperation.UPDATE.equals(apiRequest.operation) && !workFlowTransientObj.validationForFieldUpdateAction.isPresent()) {
			return true;
		}

		return super.validate(diff, currentBean, apiRequest);
	}
}
