/*
 * Specializes the workflow notification dispatcher for releases. Before the parent's sending logic
 * runs, it keeps the new entity object from the entity holder. At send time it fills in
 * Notify_Release as the display type when none is set. After sending, it maps each sent
 * notification ID to the release ID through ReleaseOPWorkFlowUtil, and it reports that release
 * notifications may be sent through the API.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.ReleaseOPWorkFlowUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher
{

    private EntityBeanObject releaseBean = null;

    public ReleaseNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
        super(workFlowExecutionIO, actionDetails);
    }

    public ReleaseNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
        super(workFlowExecutionIO, module, jsonFromExternalScript);
    }

    protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
        // The cast only needs an EntityBeanObject, so no release-specific type check happens here.
        releaseBean = (EntityBeanObject) this.entityDOHolder.getNewEntityObject();

        super.sendNotification(inputNotificationActionDetail);
    }

    protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, List<String> fileAttachmentPathList, List<Long> fileAttachmentSizeList, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode) throws ServiceDeskException, Exception {
        if(notificationActionDetail.notificationDisplayType == null) {
            // An already set display type, including one from an external script's JSON, is left
            // untouched.
            notificationActionDetail.setNotificationDisplayType("Notify_Release");
        }
        return super.sendMailOrSMS(entityID, notificationActionDetail, toAddress, ccAddress, fileAttachmentPathList, fileAttachmentSizeList, contentType, notificationContentType, notificationMode);
    }

    protected void populateNotificationIDToEntityTable(Long entityID, NotificationActionDetail notificationJson, Long notificationID, String notificationContentType) throws Exception {
        // The mapping uses only the notification and entity IDs; the detail and content type are
        // ignored here.
        ReleaseOPWorkFlowUtil.getInstance().mapNotificationIdToReleaseId(notificationID, entityID);
    }
    
    public Boolean canSendNotificationUsingAPI() {
        // Unconditionally true for releases, whatever the action detail or workflow type.
        return Boolean.TRUE;
    }

    protected String getNotificationModuleName() {
        return "release";
    }

}
