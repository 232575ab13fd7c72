/*
 * Specializes the workflow notification dispatcher for problems. Before the parent sends a
 * notification, it takes the new problem bean from the entity holder. At send time it fills in
 * PR_NOT_TECH as the display type when none is set. After sending, it records the notification ID
 * against the problem ID through ProblemWorkFlowRuleUtil, and it adds the Problem and Solution
 * folders to the permitted inline-image directories.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowRuleUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProblemNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher
{

    private Problem problemBean = null;

    public ProblemNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
        super(workFlowExecutionIO, actionDetails);
    }

    public ProblemNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
        super(workFlowExecutionIO, module, jsonFromExternalScript);
    }

    protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
        // The cast requires the holder's new entity object to be a Problem; any other type throws
        // ClassCastException before the parent's sending logic runs.
        problemBean = (Problem) this.entityDOHolder.getNewEntityObject();

        super.sendNotification(inputNotificationActionDetail);
    }

    protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, List<String> fileAttachmentPathList, List<Long> fileAttachmentSizeList, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode) throws ServiceDeskException, Exception {
        if(notificationActionDetail.notificationDisplayType == null) {
            // Only a null display type is replaced, so a type set earlier by the action detail is
            // kept as is.
            notificationActionDetail.setNotificationDisplayType("PR_NOT_TECH");
        }
        return super.sendMailOrSMS(entityID, notificationActionDetail, toAddress, ccAddress, fileAttachmentPathList, fileAttachmentSizeList, contentType, notificationContentType, notificationMode);
    }

    protected void populateNotificationIDToEntityTable(Long entityID, NotificationActionDetail notificationJson, Long notificationID, String notificationContentType) throws Exception {
        // Only the notification ID and the entity ID go into the mapping; the action detail and
        // content type do not influence it.
        ProblemWorkFlowRuleUtil.getInstance().mapNotificationIdToProblemId(notificationID, entityID);
    }

    protected String getNotificationModuleName() {
        return "problem";
    }

    @Override
    protected List<String> getAllowedInlineImagesDirNames() {
        List<String> allowedDirectoryNames = super.getAllowedInlineImagesDirNames();
        // This appends to the list returned by the parent, so that list must be modifiable.
        allowedDirectoryNames.add("Problem");
        allowedDirectoryNames.add("Solution");
        return allowedDirectoryNames;
    }

}
