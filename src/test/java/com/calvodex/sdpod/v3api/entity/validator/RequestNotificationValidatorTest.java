/*
 * Checks the request-notification validator through real API calls and one direct call of its
 * navigation helper. A technician with SDAdmin is created once. add posts a record and returns its
 * id, and addNotification posts under a request's notifications or drafts path and returns only
 * the status code. The tests cover which notification kinds need base fields, where copied
 * attachments may come from, when an update is validated, and the attachment paths built for each
 * source module.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.TestDatabase.call;
import static com.calvodex.servicedesk.TestDatabase.field;
import static com.calvodex.servicedesk.TestDatabase.statusCode;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.TestDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequestNotificationValidatorTest {

	private static long tech;

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.setUp();
		tech = TestDatabase.addUser("Technician", "SDAdmin");
	}

	private static long add(String url, String name, String record) throws Exception {
		// The JSON is wrapped under the given name and the id is read back from the same key, so
		// name must match the response wrapper.
		return call(tech, EntityOperation.ADD, url, "{\"" + name + "\": " + record + "}").getJSONObject(name).getLong("id");
	}

	private static int addNotification(long request, String plural, String name, String record) throws Exception {
		return statusCode(call(tech, EntityOperation.ADD, "/api/v3/requests/" + request + "/" + plural, "{\"" + name + "\": " + record + "}"));
	}

	@Test
	void baseChecksApplyToNotificationsButNotToDraftsOrConversations() throws Exception {
		long request = add("/api/v3/requests", "request", "{\"subject\": \"Printer\"}");
		JSONObject noSubject = call(tech, EntityOperation.ADD, "/api/v3/requests/" + request + "/notifications", "{\"request_notification\": {\"to\": \"a@example.com\"}}");
		// A plain notification without a subject fails with 4012 naming subject. A
		// conversation-type notification and a draft pass with no subject at all.
		assertEquals(4012, statusCode(noSubject));
		assertEquals("subject", field(noSubject));
		assertEquals(2000, addNotification(request, "notifications", "request_notification", "{\"to\": \"a@example.com\", \"subject\": \"Done\"}"));
		assertEquals(2000, addNotification(request, "notifications", "request_notification", "{\"type\": \"conversation\"}"));
		assertEquals(2000, addNotification(request, "drafts", "request_draft", "{}"));
	}

	@Test
	void copiedAttachmentsMustComeFromTheSource() throws Exception {
		long request = add("/api/v3/requests", "request", "{\"subject\": \"Scanner\"}");
		long other = add("/api/v3/requests", "request", "{\"subject\": \"Other\"}");
		long own = add("/api/v3/requests/" + request + "/attachments", "request_attachment", "{\"name\": \"log.txt\"}");
		long foreign = add("/api/v3/requests/" + other + "/attachments", "request_attachment", "{\"name\": \"other.txt\"}");
		// The copy template takes the request itself as its source, and %d takes the attachment
		// id. The replace calls below derive the other variants from this template.
		String copy = "{\"to\": \"a@example.com\", \"subject\": \"Fwd\", \"copied_from_module\": \"request\", \"copied_from_module_id\": " + request + ", \"attachments\": [{\"id\": %d}]}";
		assertEquals(2000, addNotification(request, "notifications", "request_notification", String.format(copy, own)));
		// An attachment of another request is refused with 4001. So is claiming the copy came from
		// a change while the id is still the request's.
		assertEquals(4001, addNotification(request, "notifications", "request_notification", String.format(copy, foreign)));
		assertEquals(4001, addNotification(request, "notifications", "request_notification", String.format(copy.replace("\"request\"", "\"change\""), own)));
		long otherNotification = add("/api/v3/requests/" + other + "/notifications", "request_notification", "{\"to\": \"a@example.com\", \"subject\": \"Hi\"}");
		long otherNotificationFile = add("/api/v3/requests/" + other + "/notifications/" + otherNotification + "/attachments", "notification_attachment", "{\"name\": \"mail.txt\"}");
		// Swaps the source for the other request's notification, keeping the attachments
		// placeholder.
		String fromNotification = copy.replace("\"request\", \"copied_from_module_id\": " + request, "\"request_notification\", \"copied_from_module_id\": " + otherNotification);
		// The same notification attachment is refused when the new notification is added under the
		// request. It is accepted under the other request, which owns the source notification.
		assertEquals(4001, addNotification(request, "notifications", "request_notification", String.format(fromNotification, otherNotificationFile)));
		assertEquals(2000, addNotification(other, "notifications", "request_notification", String.format(fromNotification, otherNotificationFile)));
	}

	@Test
	void updateIsValidatedOnlyForAFieldUpdateAction() throws Exception {
		long request = add("/api/v3/requests", "request", "{\"subject\": \"Mouse\"}");
		long notification = add("/api/v3/requests/" + request + "/notifications", "request_notification", "{\"to\": \"a@example.com\", \"subject\": \"Hi\"}");
		String url = "/api/v3/requests/" + request + "/notifications/" + notification;
		JSONObject clear = new JSONObject("{\"request_notification\": {\"subject\": \"\"}}");
		// Through the normal API, an empty subject on update is accepted.
		assertEquals(2000, statusCode(call(tech, EntityOperation.UPDATE, url, clear.toString())));
		APIRequest apiRequest = APIFrameworkUtil.getAPIRequest(EntityOperation.UPDATE, url, clear, tech);
		// Marking this request's workflow transient object as a field-update action makes the same
		// update fail with 4012. The request must be built, then flagged, then executed, in that
		// order.
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).validationForFieldUpdateAction = Optional.of(true);
		assertEquals(4012, statusCode(APIFrameworkUtil.execute(apiRequest).getResultJSON(EntityOperation.UPDATE)));
	}

	private static List<String> paths(Long entityId, Long sourceId, String module) throws Exception {
		List<String> paths = new ArrayList<String>();
		for (NavigationInfo info : new RequestNotificationValidator(Entity.getByName("request_notification")).getModuleNavInfo(entityId, sourceId, module)) {
			// Each entry becomes entity:parentId, for example notification_attachment:9.
			paths.add(info.getEntity().getName() + ":" + info.getParentId());
		}
		return paths;
	}

	@Test
	void buildsTheAttachmentPathsOfEachSource() throws Exception {
		// For a notification, source id 9 parents the notification attachments and entity id 5 the
		// request and resolution attachments. For a request source, given here as "Request", both
		// use the source id. A draft gives only draft attachments.
		assertEquals(List.of("notification_attachment:9", "request_attachment:5", "request_resolution_attachment:5"), paths(5L, 9L, "request_notification"));
		assertEquals(List.of("request_attachment:9", "request_resolution_attachment:9"), paths(null, 9L, "Request"));
		assertEquals(List.of("draft_attachment:9"), paths(5L, 9L, "request_draft"));
		// A missing entity id with a notification source, a missing source id, or an unhandled
		// module such as problem all give no paths.
		assertEquals(List.of(), paths(null, 9L, "request_notification"));
		assertEquals(List.of(), paths(5L, null, "request"));
		assertEquals(List.of(), paths(5L, 9L, "problem"));
	}
}
