/*
 * Sends a workflow rule's notification for the record that the run changed. Sending first rewrites
 * the subject and description in place, replacing $UpdatedProperties and $<field> variables from
 * the new and old records, and collects inline images whose folder a subclass allows. It then
 * inserts a Notification row, links it to the record, and queues a one-time job carrying the row
 * id plus the image paths and sizes. The job kind is chosen in sendNotification and kept in
 * jobExecutorEnum, which addToJobScheduler reads, so sendNotification must run before
 * sendMailOrSMS queues anything. Subclasses supply the module name and may widen the image
 * folders, field filters, record link and sending route.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the notification of a workflow rule for a record: replaces its dollar variables, records
 * it as a Notification row, maps it to its record and queues the job that mails it. Subclasses
 * give the module's display type, mapping and image folders.
 */
public abstract class WorkFlowNotificationActionDispatcher {

	/**
	 * Matches $ followed by word characters, with the name in group 1; "$abc_1." gives "abc_1",
	 * because the dot ends the match.
	 */
	private static final Pattern DOLLAR_VARIABLE = Pattern.compile("\\$(\\w+)");
	// An inline image in the description, as a path below its folder: inlineimages/<folder>/<file>.
	private static final Pattern INLINE_IMAGE = Pattern.compile("src=[\"'][^\"']*?(inlineimages/([^/\"']+)/[^\"']+)[\"']");

	/**
	 * Replaces a dollar variable of a notification with what the workflow run knows of it.
	 */
	protected interface DollarReplacementFunction {
		void replaceAll(WorkFlowExecutionIO workFlowExecutionIO, NotificationActionDetail notificationActionDetail, String variable);
	}

	/**
	 * Replacement for a variable that stands for the rule name: every occurrence becomes
	 * io.ruleName.
	 */
	protected static final DollarReplacementFunction RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION = (io, detail, variable) -> detail.replace(variable, io.ruleName);

	protected WorkFlowExecutionIO workFlowExecutionIO;
	protected WorkFlowExecutionIO.EntityDOHolder entityDOHolder;
	protected WorkFlowConfig.WorkFlowType workFlowType;
	/**
	 * Null until sendNotification picks the job kind; addToJobScheduler reads it.
	 */
	protected JobExecutorEnum jobExecutorEnum;
	/**
	 * Rewritten in place by variable replacement, so a second dispatch sees text that has already
	 * been replaced.
	 */
	private final NotificationActionDetail notificationActionDetail;

	public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
		this.workFlowExecutionIO = workFlowExecutionIO;
		this.entityDOHolder = workFlowExecutionIO.entityDOHolder;
		this.workFlowType = workFlowExecutionIO.workFlowType;
		// The cast throws ClassCastException for any ActionDetail that is not a
		// NotificationActionDetail.
		this.notificationActionDetail = (NotificationActionDetail) actionDetails;
	}

	/**
	 * The notification that an external script gave as JSON for a record of the module (the
	 * run's entity).
	 */
	public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
		this(workFlowExecutionIO, new NotificationActionDetail(jsonFromExternalScript));
	}

	public void dispatch() throws Exception {
		sendNotification(notificationActionDetail);
	}

	/**
	 * Replaces the variables, picks the job that sends it, and hands the images of the allowed
	 * folders on as files of the mail.
	 */
	protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
		// Replacement runs first, so both the image scan and the stored row see the final text.
		replaceDollarVariablesInNotificationString(inputNotificationActionDetail);
		// Boolean.TRUE.equals treats a null answer from an override as false, which picks the mail
		// job.
		jobExecutorEnum = Boolean.TRUE.equals(canSendNotificationUsingAPI()) ? JobExecutorEnum.API_NOTIFICATION : JobExecutorEnum.MAIL_NOTIFICATION;
		List<String> fileAttachmentPathList = new ArrayList<String>();
		List<Long> fileAttachmentSizeList = new ArrayList<Long>();
		List<String> allowedDirectoryNames = getAllowedInlineImagesDirNames();
		// String.valueOf turns a null description into the text "null", which matches no image, so
		// both lists stay empty.
		Matcher image = INLINE_IMAGE.matcher(String.valueOf(inputNotificationActionDetail.description));
		while (image.find()) {
			// For src="/x/inlineimages/foo/a.png", group 1 is "inlineimages/foo/a.png" and group 2
			// is "foo"; the image is kept only if "foo" is an allowed folder.
			if (allowedDirectoryNames.contains(image.group(2))) {
				fileAttachmentPathList.add(image.group(1));
				// The path is resolved against the working directory, and File.length gives 0 for
				// a file that does not exist, so a missing image is still listed, with size 0.
				fileAttachmentSizeList.add(new File(image.group(1)).length());
			}
		}
		// The new record supplies the id, so it must be a non-null EntityBeanObject.
		Long entityID = ((EntityBeanObject) entityDOHolder.getNewEntityObject()).getId();
		// Always sent as HTML in mail mode with the "workflow" notification type; to and cc are
		// passed on unchanged from the detail.
		sendMailOrSMS(entityID, inputNotificationActionDetail, inputNotificationActionDetail.to, inputNotificationActionDetail.cc, fileAttachmentPathList, fileAttachmentSizeList, "text/html", "workflow", WorkFlowConfig.NotificationModeType.MAIL);
	}

	/**
	 * Records the notification, maps it to its record and queues the job that sends it.
	 */
	protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, List<String> fileAttachmentPathList, List<Long> fileAttachmentSizeList, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode) throws ServiceDeskException, Exception {
		Row row = new Row("Notification");
		row.set("MODULE", getNotificationModuleName());
		row.set("SUBJECT", notificationActionDetail.subject);
		row.set("DESCRIPTION", notificationActionDetail.description);
		row.set("TOADDRESS", toAddress);
		row.set("CCADDRESS", ccAddress);
		row.set("NOTIFICATIONTYPE", notificationContentType);
		row.set("DISPLAYTYPE", notificationActionDetail.notificationDisplayType);
		// The insert sets the generated NOTIFICATIONID back into the row, which the next line
		// reads.
		DataAccessUtil.getInstance().add(row);
		Long notificationID = row.getLong("NOTIFICATIONID");
		// Linking comes after the insert because the link needs the generated id.
		populateNotificationIDToEntityTable(entityID, notificationActionDetail, notificationID, notificationContentType);
		JSONObject input = new JSONObject().put("notification_id", notificationID).put("entity_id", entityID).put("module", getNotificationModuleName());
		input.put("mode", notificationMode.name()).put("content_type", contentType);
		JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
		jobInputObjectStore.put("file_attachment_paths", fileAttachmentPathList);
		jobInputObjectStore.put("file_attachment_sizes", fileAttachmentSizeList);
		// The job gets the ids, module and mode as JSON and the attachment lists through the
		// object store; the two lists keep matching order, one size per path.
		addToJobScheduler(new JobInput(input), jobInputObjectStore);
		// Returns true whenever no exception was thrown.
		return true;
	}

	/**
	 * Replaces $UpdatedProperties with the text of the updated fields, and $<field> with the
	 * record's value; other variables stay as they are.
	 */
	public void replaceDollarVariablesInNotificationString(NotificationActionDetail notificationActionDetail) throws Exception {
		SDResourceBundle bnd = SDResourceBundle.getInstance();
		// The subject is replaced as plain text and the description as HTML, so only description
		// values are HTML-escaped and joined with <br>.
		notificationActionDetail.subject = replaceVariables(notificationActionDetail.subject, notificationActionDetail, bnd, false);
		notificationActionDetail.description = replaceVariables(notificationActionDetail.description, notificationActionDetail, bnd, true);
	}

	private String replaceVariables(String text, NotificationActionDetail notificationDetail, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception {
		if (text == null) {
			return null;
		}
		Entity entity = workFlowExecutionIO.entity;
		EntityBeanObject bean = (EntityBeanObject) entityDOHolder.getNewEntityObject();
		Matcher variable = DOLLAR_VARIABLE.matcher(text);
		StringBuilder replaced = new StringBuilder();
		// Each $name is looked up as a field of the run's entity; when the name is unknown, or the
		// new record lacks it, the match is written back unchanged, so "$foo" stays "$foo".
		while (variable.find()) {
			Field field = entity.getFieldByName(variable.group(1));
			String value = variable.group();
			// UpdatedProperties is checked before the field lookup, so it wins even if the entity
			// has a field of that name.
			if ("UpdatedProperties".equals(variable.group(1))) {
				value = getUpdatedProperties(entity, notificationDetail, bnd, isHTMLEnabled);
			} else if (field != null && bean.has(field.getName())) {
				value = getTransformedValueForMail(entity, field, bean.get(field), bnd, isHTMLEnabled);
			}
			// quoteReplacement keeps $ and backslashes in values literal; without it, a value such
			// as "$5" would be read as a group reference.
			variable.appendReplacement(replaced, Matcher.quoteReplacement(value));
		}
		variable.appendTail(replaced);
		return replaced.toString();
	}

	/**
	 * One line per updated field that the checks let through: name, old and new value.
	 */
	private String getUpdatedProperties(Entity entity, NotificationActionDetail notificationDetail, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception {
		StringBuilder updatedProperties = new StringBuilder();
		// A null map means there is nothing to list, so the variable is replaced with empty text.
		if (workFlowExecutionIO.updatedFields == null) {
			return "";
		}
		Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional = Optional.of(workFlowExecutionIO);
		EntityBeanObject oldBean = (EntityBeanObject) entityDOHolder.getOldEntityObject();
		EntityBeanObject newBean = (EntityBeanObject) entityDOHolder.getNewEntityObject();
		// Diffs are listed in the map's iteration order; each must pass the first subclass hook,
		// resolve to a field, and then pass the second hook.
		for (FieldDiff fieldDiff : workFlowExecutionIO.updatedFields.values()) {
			if (!isFieldValidToUpdatedProperties(entity, workFlowExecutionIOOptional, notificationDetail, updatedProperties, fieldDiff, bnd, isHTMLEnabled)) {
				continue;
			}
			// The diff's name may be a dotted path across refer fields; a path that resolves to
			// nothing skips the entry.
			Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldDiff.getFieldOrColName());
			if (field == null || !validateUpdatedField(entity, workFlowExecutionIOOptional, notificationDetail, updatedProperties, fieldDiff, field, bnd, isHTMLEnabled)) {
				continue;
			}
			// The separator goes before every entry except the first, so there is no trailing
			// break.
			if (updatedProperties.length() > 0) {
				updatedProperties.append(isHTMLEnabled ? "<br>" : "\n");
			}
			// Old and new values get the same formatting, so an empty old value shows as "-".
			String oldValue = getTransformedValueForMail(entity, field, oldBean.opt(field), bnd, isHTMLEnabled);
			String newValue = getTransformedValueForMail(entity, field, newBean.opt(field), bnd, isHTMLEnabled);
			// The bundle's "workflow.updated.property" text receives the field name, the old value
			// and the new value as its three arguments.
			updatedProperties.append(bnd.getString("workflow.updated.property", field.getName(), oldValue, newValue));
		}
		return updatedProperties.toString();
	}

	/**
	 * By default every diff passes; overrides also receive the text built so far and may append to
	 * it.
	 */
	protected boolean isFieldValidToUpdatedProperties(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, SDResourceBundle bnd, boolean isHTMLEnabled) {
		return true;
	}

	protected boolean validateUpdatedField(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, Field field, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception {
		return true;
	}

	/**
	 * A value as a mail shows it: "-" when empty, a date's display value, a refer's name.
	 */
	protected String getTransformedValueForMail(Entity entity, Field field, Object value, SDResourceBundle bnd, boolean isHTMLEnabled) {
		// A refer object shows its display_value when it has that key, otherwise its name; an
		// object with neither ends up as "-".
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			value = object.opt(object.has("display_value") ? "display_value" : "name");
		}
		if (value == null || JSONObject.NULL.equals(value)) {
			return "-";
		}
		// Only HTML text is escaped, so "a<b" becomes "a&lt;b" in the description but stays as it
		// is in the subject.
		return isHTMLEnabled ? StringEscapeUtils.escapeHtml4(value.toString()) : value.toString();
	}

	/**
	 * A request's notifications are the Notification rows that name the request.
	 */
	protected void populateNotificationIDToEntityTable(Long entityID, NotificationActionDetail notificationJson, Long notificationID, String notificationContentType) throws Exception {
		// Sets WORKORDERID on the Notification row just inserted to the record's id.
		DataAccessUtil.getInstance().update("Notification", "NOTIFICATIONID", notificationID, "WORKORDERID", entityID);
	}

	protected abstract String getNotificationModuleName();

	/**
	 * The folders whose inline images go with the mail; subclasses add to this list.
	 */
	protected List<String> getAllowedInlineImagesDirNames() {
		// A fresh empty list on each call, so no image is attached unless a subclass allows its
		// folder.
		return new ArrayList<String>();
	}

	protected void addToJobScheduler(JobInput jobInput, JobInputObjectStore jobInputObjectStore) throws Exception {
		// Queued as a one-time job of the kind that sendNotification chose.
		JobQueue.addOneTimeJob(jobInput, jobExecutorEnum, jobInputObjectStore);
	}

	/**
	 * Whether the notification goes out through the API's sender instead of mail.
	 */
	public Boolean canSendNotificationUsingAPI() {
		// By default, notifications go out through the mail job.
		return Boolean.FALSE;
	}
}
