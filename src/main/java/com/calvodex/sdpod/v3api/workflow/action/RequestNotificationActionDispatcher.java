/*
 * Specializes the workflow notification dispatcher for requests. It keeps the new work order bean
 * before sending and defaults the display type to system_notification. It replaces
 * $BusinessRuleName ahead of the general dollar-variable pass. It also decides which changed
 * fields appear in the updated-properties text: it hides internal, non-editable and timer fields,
 * can limit them to what the requester may view on the request template, and skips date fields
 * that stay empty. While a request is being moved, notification jobs go straight to the database
 * queue.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher
{
    private WorkOrder woBean = null;
    /**
     * Lazily loaded cache of the template's requester view fields, kept for the life of this
     * dispatcher instance.
     */
    private JSONObject templateFields = null;

    public RequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
        super(workFlowExecutionIO, actionDetails);
    }

    public RequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
        super(workFlowExecutionIO, module, jsonFromExternalScript);
    }

    protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
        // The work order is stored so that the template lookup in isFieldValidToUpdatedProperties
        // can read its template ID.
        woBean = (WorkOrder) this.entityDOHolder.getNewEntityObject();

        super.sendNotification(inputNotificationActionDetail);
    }

    protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, List<String> fileAttachmentPathList, List<Long> fileAttachmentSizeList, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode) throws ServiceDeskException, Exception {
        if(notificationActionDetail.notificationDisplayType == null) {
            notificationActionDetail.setNotificationDisplayType("system_notification");
        }
        return super.sendMailOrSMS(entityID, notificationActionDetail, toAddress, ccAddress, fileAttachmentPathList, fileAttachmentSizeList, contentType, notificationContentType, notificationMode);
    }

    @Override
    public void replaceDollarVariablesInNotificationString(NotificationActionDetail notificationActionDetail) throws Exception {
        // Rule-name replacement runs before the parent's pass, and only for business-rule
        // workflows.
        if (this.workFlowType != null && this.workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
            //replace $BusinessRuleName with the business rule name (request module workflow only)
            RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION.replaceAll(workFlowExecutionIO, notificationActionDetail, "$BusinessRuleName");
        }
        super.replaceDollarVariablesInNotificationString(notificationActionDetail);
    }

    protected boolean isFieldValidToUpdatedProperties(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, SDResourceBundle bnd, boolean isHTMLEnabled) {
        try {
            String fieldName = fieldDiff.getFieldOrColName();
            Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);
            ArrayList<String> invalidFields = new ArrayList<String>() {
                {
                    add("repeat_count");
                    add("timer_name");
                    add("timer_stage_name");
                }
            };
            // Because && binds tighter than ||, timer and repeat fields are always rejected; sla
            // and ola_due_by_time stay listed even when they are internal or not editable.
            if (invalidFields.contains(fieldName) || field != null && (!field.isEditable() || field.isInternal()) && !"sla".equals(fieldName) && !"ola_due_by_time".equals(fieldName)) {
                return false;
            }
            WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // An empty Optional or a false value skips the requester-visibility filter, and the
            // field counts as valid.
            if (wfTransObj.restrictedDollarVariableReplacement.isPresent() && wfTransObj.restrictedDollarVariableReplacement.get()) {
                if (this.templateFields == null) {
                    // The template is fetched once per dispatcher with the view mode and the
                    // Requester role, so later fields reuse the same JSON; if woBean is null, the
                    // resulting exception is caught below and the field is treated as valid.
                    this.templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(this.woBean.getTemplateID(), "view", "Requester");
                }

                if (!this.templateFields.has(fieldName)) {
                    // A field missing from the template's view layout is hidden from the
                    // requester's update summary.
                    return false;
                }
                final JSONObject fieldProperty = (JSONObject) this.templateFields.get(fieldName);
                // The value is cast to Boolean; a non-boolean value throws ClassCastException,
                // which lands in the catch and returns true.
                return (Boolean) fieldProperty.get("requester_can_view");
            }
        } catch (Exception e) {
            // Any failure during these checks is only printed, so the field falls through to true
            // and is still listed.
            e.printStackTrace();
        }
        return true;
    }


    protected boolean validateUpdatedField(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, Field field, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception {
        // Only date and datetime fields get this check; every other type is accepted.
        if (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) {
            EntityBeanObject oldBean = (EntityBeanObject) this.entityDOHolder.getOldEntityObject();
            EntityBeanObject newBean = (EntityBeanObject) this.entityDOHolder.getNewEntityObject();
            // The old value is formatted as it would appear in the mail, which is how an empty
            // date becomes the dash compared below.
            String oldValue = getTransformedValueForMail(entity, field, oldBean.get(field), bnd, isHTMLEnabled);
            Object newValue = newBean.get(field);

            // For example, an old date shown as "-" and a new value of null or the text "null"
            // mean no visible change, so the field is dropped.
            if ("-".equals(oldValue) &&
                    (newValue == null || JSONObject.NULL.toString().equalsIgnoreCase(newValue.toString()))) {
                return false;
            }
        }
        return true;
    }

    protected String getNotificationModuleName() {
        return "Request";
    }

    // Jobs raised while a request is being moved are written straight to the DB queue
    @Override
    protected void addToJobScheduler(JobInput jobInput, JobInputObjectStore jobInputObjectStore) throws Exception
    {
    // The flag only has to be present; its value is never inspected.
    Object moveTicketObj = MDHThreadLocal.getAdditionalInfo("from_move");
        if(moveTicketObj != null){
        // In this branch the job is saved with TO_QUEUE status instead of being handed to the
        // parent's scheduler path.
        JobQueue.addOneTimeJobToDB(jobInput, jobExecutorEnum, JobSchedulerStatusEnum.TO_QUEUE);
        }
        else{
            super.addToJobScheduler(jobInput, jobInputObjectStore);
        }
    }

    @Override
    protected List<String> getAllowedInlineImagesDirNames() {
        List<String> allowedDirectoryNames = super.getAllowedInlineImagesDirNames();
        // This extends the parent's list in place, so that list must be modifiable.
        allowedDirectoryNames.add("WorkOrder");
        return allowedDirectoryNames;
    }


}
