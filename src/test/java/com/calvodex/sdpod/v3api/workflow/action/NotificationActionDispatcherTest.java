/*
 * Checks what business-rule notifications write to the database. setUp adds one rule each for
 * requests, problems and releases, with dollar variables in subject and description and three
 * inline images after the description. Each test adds or edits a record through the API, then
 * follows the rows it left: the mapping table gives the notification id, the Notification row
 * holds subject, description and display type, and the last JobQueue row naming that id shows how
 * the mail was queued and which image paths went with it. The last test runs the request
 * dispatcher directly on a hand-made diff.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import static com.calvodex.servicedesk.TestDatabase.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.TestDatabase;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NotificationActionDispatcherTest {

	/**
	 * One image path each for WorkOrder, Problem and Solution; the tests expect a request to keep
	 * only the WorkOrder one, a problem the Problem and Solution ones, and a release none.
	 */
	private static final String IMAGES = "<img src='/inlineimages/WorkOrder/a.png'><img src='/inlineimages/Problem/b.png'><img src='/inlineimages/Solution/c.png'>";
	private static long admin, requester;

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.setUp();
		admin = TestDatabase.addUser("Technician", "SDAdmin");
		requester = TestDatabase.addUser("Requester");
		for (String module : new String[] { "request", "problem", "release" }) {
			// All three rules send to the same address; the request rule puts $subject in the
			// subject, the problem and release rules $title.
			JSONObject rule = new JSONObject().put("module", module).put("name", "Tell the team").put("to", "team@example.com");
			rule.put("subject", "[$BusinessRuleName] " + (module.equals("request") ? "$subject" : "$title")).put("description", "$UpdatedProperties" + IMAGES);
			add("/api/v3/business_rules", "business_rule", rule, admin);
		}
	}

	private static long add(String url, String name, Object record, long user) throws Exception {
		// Wraps the record under its singular key and reads the new id from the same key of the
		// reply.
		return call(user, EntityOperation.ADD, url, "{" + name + ": " + record + "}").getJSONObject(name).getLong("id");
	}

	private static void edit(long user, long request, String fields) throws Exception {
		call(user, EntityOperation.UPDATE, "/api/v3/requests/" + request, "{request: " + fields + "}");
	}

	/** The last row of the table whose column holds the value. */
	private static Row last(String table, String column, Object value) throws Exception {
		// Walks every matching row and keeps the final one, so the newest row in the order
		// returned wins; null when nothing matches.
		Row last = null;
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL)).getRows(table); it.hasNext();) {
			last = it.next();
		}
		return last;
	}

	private static Row notification(String mappingTable, String column, long id) throws Exception {
		// Two steps: the newest mapping row for the record gives NOTIFICATIONID, then the newest
		// Notification row with that id; for requests the mapping table is Notification itself,
		// keyed by WORKORDERID.
		return last("Notification", "NOTIFICATIONID", last(mappingTable, column, id).get("NOTIFICATIONID"));
	}

	private static Row job(Row notification) throws Exception {
		Row found = null;
		// Scans the whole queue and keeps the last job whose JSON input names this notification
		// id; every JOBINPUT has to parse as JSON holding notification_id, or getLong throws.
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("JobQueue", null).getRows("JobQueue"); it.hasNext();) {
			Row job = it.next();
			found = new JSONObject(job.getString("JOBINPUT")).getLong("notification_id") == notification.getLong("NOTIFICATIONID") ? job : found;
		}
		return found;
	}

	private static String images(Row job) {
		return new JSONObject(job.getString("OBJECTS")).getJSONArray("file_attachment_paths").toString();
	}

	@Test
	void requestRuleSendsItsNotificationMappedAndQueued() throws Exception {
		long request = add("/api/v3/requests", "request", "{subject: Printer}", admin);
		Row created = notification("Notification", "WORKORDERID", request);
		// $BusinessRuleName and $subject are both replaced, giving the rule name in brackets, then
		// the subject.
		assertEquals("[Tell the team] Printer", created.get("SUBJECT"));
		assertEquals("system_notification", created.get("DISPLAYTYPE"));
		Row job = job(created);
		assertEquals("QUEUED", job.get("STATUS"));
		assertEquals("MAIL_NOTIFICATION", job.get("EXECUTOR"));
		// Only the request's own module image is attached, without the leading slash.
		assertEquals("[\"inlineimages/WorkOrder/a.png\"]", images(job));
	}

	@Test
	void movedRequestQueuesItsJobInTheDatabase() throws Exception {
		long request = add("/api/v3/requests", "request", "{subject: Laptop}", admin);
		// The from_move flag is set on the thread only for this edit and cleared in finally, so
		// later tests queue normally.
		MDHThreadLocal.setAdditionalInfo("from_move", true);
		try {
			edit(admin, request, "{subject: 'Laptop moved'}");
		} finally {
			MDHThreadLocal.setAdditionalInfo("from_move", null);
		}
		Row job = job(notification("Notification", "WORKORDERID", request));
		// During a move the job is stored as TO_QUEUE with no OBJECTS instead of being queued.
		assertEquals("TO_QUEUE", job.get("STATUS"));
		assertNull(job.get("OBJECTS"));
	}

	@Test
	void problemRuleSendsATechnicianNotification() throws Exception {
		long problem = add("/api/v3/problems", "problem", "{title: Outage}", admin);
		Row notification = notification("ProblemToNotification", "PROBLEMID", problem);
		// Here $BusinessRuleName stays unreplaced while $title is filled in, and the technician
		// display type is used.
		assertEquals("[$BusinessRuleName] Outage", notification.get("SUBJECT"));
		assertEquals("PR_NOT_TECH", notification.get("DISPLAYTYPE"));
		assertEquals("[\"inlineimages/Problem/b.png\",\"inlineimages/Solution/c.png\"]", images(job(notification)));
	}

	@Test
	void releaseRuleIsSentThroughTheAPI() throws Exception {
		long release = add("/api/v3/releases", "release", "{title: 'Spring update'}", admin);
		Row notification = notification("ReleaseToNotification", "RELEASEID", release);
		assertEquals("Notify_Release", notification.get("DISPLAYTYPE"));
		Row job = job(notification);
		// Release notifications use the API executor and attach none of the images.
		assertEquals("API_NOTIFICATION", job.get("EXECUTOR"));
		assertEquals("[]", images(job));
	}

	@Test
	void requesterSeesOnlyTheFieldsTheTemplateShowsRequesters() throws Exception {
		long template = add("/api/v3/request_templates", "request_template", "{name: Hardware}", admin);
		// The template lets requesters view subject but not description.
		add("/api/v3/request_templates/" + template + "/fields", "request_template_field", "{name: subject, requester_can_view: true}", admin);
		add("/api/v3/request_templates/" + template + "/fields", "request_template_field", "{name: description, requester_can_view: false}", admin);
		long request = add("/api/v3/requests", "request", "{subject: Mouse, template: {id: " + template + "}}", requester);
		edit(requester, request, "{subject: 'Mouse broken', description: 'Left button'}");
		// The requester's edit lists only subject in $UpdatedProperties, as field: old -> new,
		// followed by the images from the rule.
		assertEquals("subject: Mouse -> Mouse broken" + IMAGES, notification("Notification", "WORKORDERID", request).get("DESCRIPTION"));
		edit(admin, request, "{subject: 'Mouse dead', description: 'Right button'}");
		// The admin's edit lists both changes joined by <br>, subject first, then description.
		assertEquals("subject: Mouse broken -> Mouse dead<br>description: Left button -> Right button" + IMAGES, notification("Notification", "WORKORDERID", request).get("DESCRIPTION"));
	}

	@Test
	void updatedPropertiesLeaveOutNonEditableFieldsButSlaAndDatesClearedFromNothing() throws Exception {
		long request = add("/api/v3/requests", "request", "{subject: Phone}", admin);
		// Two separate loads of the same request: oldBean keeps the stored values, newBean gets
		// the changes.
		EntityBeanObject oldBean = SDPAPIUtil.getEntityBeanObject("request", request);
		EntityBeanObject newBean = SDPAPIUtil.getEntityBeanObject("request", request);
		newBean.put("subject", "Phone lost").put("sla", "Gold").put("created_time", new JSONObject("{value: 1, display_value: '01/01/1970'}"));
		Map<String, FieldDiff> diff = new LinkedHashMap<String, FieldDiff>();
		for (String field : new String[] { "created_time", "due_by_time", "sla", "subject" }) {
			// Every diff entry has null old and JSON null new values; the expected text shows the
			// old and new values are taken from the two beans, with the diff only naming the four
			// fields in this order.
			diff.put(field, new FieldDiff(field, null, JSONObject.NULL));
		}
		WorkFlowExecutionIO io = new WorkFlowExecutionIO(Entity.getByName("request"), new WorkFlowExecutionIO.EntityDOHolder(oldBean, newBean), diff, "Rule", WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
		JSONObject detail = new JSONObject("{subject: $BusinessRuleName, description: $UpdatedProperties, display_type: custom}");
		APIRequest apiRequest = APIFrameworkUtil.getAPIRequest(EntityOperation.UPDATE, "/api/v3/requests/" + request, null, admin);
		// Turns off restricted dollar-variable replacement on this request's transient object
		// before the dispatch.
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).restrictedDollarVariableReplacement = Optional.of(false);
		// Set as the thread's current request for the dispatch and cleared in finally, so no later
		// call on this thread sees it.
		APIContext.setAPIRequest(apiRequest);
		try {
			new RequestNotificationActionDispatcher(io, new NotificationActionDetail(detail)).dispatch();
		} finally {
			APIContext.setAPIRequest(null);
		}
		Row notification = notification("Notification", "WORKORDERID", request);
		// Only sla and subject appear: created_time is left out although it changed, due_by_time
		// too, and sla, empty before, shows its old value as a dash.
		assertEquals("sla: - -> Gold<br>subject: Phone -> Phone lost", notification.get("DESCRIPTION"));
		// The display_type from the action detail is stored as given.
		assertEquals("custom", notification.get("DISPLAYTYPE"));
	}
}
