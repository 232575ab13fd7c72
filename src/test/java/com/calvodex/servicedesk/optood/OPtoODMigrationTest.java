/*
 * Runs OPtoODMigration.main against a test database and checks what it posted to a local ODServer,
 * reading the records back with sent(). setUp starts that server on a free port and sets the
 * od.url and attachment.path system properties before any migration runs. Each migration test
 * first inserts its source rows, and the expectations then show how values are reshaped: escaping,
 * truncation, paths, types and omitted fields. transformRules instead calls handler transforms
 * directly on JSON records. The server keeps records across runs, so sent() matches by id and
 * takes the last one.
 */
package com.calvodex.servicedesk.optood;

import static com.calvodex.servicedesk.TestDatabase.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.od.ODServer;
import com.calvodex.servicedesk.TestDatabase;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.handlers.DefaultEntityMigrationHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OPtoODMigrationTest {

	private static HttpServer od;

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.setUp();
		od = ODServer.start(0);
		// The port is known only after start(0), so the URL is built from the address the server
		// actually bound.
		System.setProperty("od.url", "http://localhost:" + od.getAddress().getPort());
		// This prefix replaces the leading "./" of stored attachment paths in file_path_op; for
		// example "./Problem/log.txt" becomes "/srv/attachments/Problem/log.txt".
		System.setProperty("attachment.path", "/srv/attachments/");
	}

	@AfterAll
	static void stop() {
		od.stop(0);
	}

	/** The last record of the entity with this id (alone or in a list) that the OD stand-in holds under the path. */
	private static JSONObject sent(String path, String entity, long id) {
		// Stays null when the path has no records or no entity carries the id; callers use
		// assertNull on that to show a row was not sent.
		JSONObject found = null;
		for (Object record : ODServer.getRecords(path).optJSONArray(path, new JSONArray())) {
			Object sent = ((JSONObject) record).get(entity);
			// An entity value may be one object or an array of them; wrapping a single object lets
			// one loop handle both.
			for (Object one : sent instanceof JSONArray list ? list : new JSONArray().put(sent)) {
				// Later matches overwrite earlier ones, so a record sent again by a later
				// migration run wins.
				found = ((JSONObject) one).getLong("id") == id ? (JSONObject) one : found;
			}
		}
		return found;
	}

	@Test
	void migratesPrioritiesAndArchivedRequests() throws Exception {
		// The name contains HTML characters and the colour is empty; the expectations are an
		// escaped name and a generated colour in #rrggbb form.
		long priority = insert("INSERT INTO Priority (PRIORITYNAME, PRIORITYCOLOR) VALUES (?, ?)", "P1 <urgent>", "");
		// The newline should turn into <br>, and the 70000-character resolution should be cut to
		// 65535 characters.
		long request = insert("INSERT INTO Arc_WorkOrder (TITLE, DESCRIPTION, RESOLUTION, PRIORITYID) VALUES (?, ?, ?, ?)", "Mail", "line 1\nline 2", "r".repeat(70000), priority);
		long task = insert("INSERT INTO Arc_TaskDetails (WORKORDERID, TASKTYPE, EST_DAYS) VALUES (?, ?, ?)", request, "Implementation", 1);
		long comment = insert("INSERT INTO Arc_TaskComments (TASKID, COMMENTTEXT) VALUES (?, ?)", task, "<p>done</p>");
		// Two worklogs share one insert: the first is linked to the task and must not be sent as
		// an archive_worklog, while the second is sent with recorded_time 2000 taken from
		// CREATEDTIME.
		String worklogSql = "INSERT INTO Arc_ChargesTable (WORKORDERID, CREATEDTIME) VALUES (?, ?)";
		long taskWorklog = insert(worklogSql, request, 1000L);
		insert("INSERT INTO Arc_TaskToCharge (TASKID, CHARGEID) VALUES (?, ?)", task, taskWorklog);
		long worklog = insert(worklogSql, request, 2000L);
		// The empty MESSAGEID is expected to be replaced by the NOTIFICATIONDATE value 12345.
		// REQ_CONVERSATION becomes CONVERSATION and gets colour #ff0000.
		long notification = insert("INSERT INTO Arc_Notification (WORKORDERID, NOTIFICATIONTYPE, SUBJECT, MESSAGEID, NOTIFICATIONDATE) VALUES (?, ?, ?, ?, ?)", request, "REQ_CONVERSATION", "Re: mail", "", 12345L);
		// Two aliases for the same column. Only the WorkOrder_Fields one, "Asset tag", should
		// reach the incident UDF record; the ServiceReq_2 one stays out while the ServiceCatalog
		// module is off.
		insert("INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME, ALIASNAME) VALUES (?, ?, ?), (?, ?, ?)", "WorkOrder_Fields", "UDF_CHAR1", "Asset tag", "ServiceReq_2", "UDF_CHAR1", "Laptop model");

		OPtoODMigration.main(new String[0]);

		JSONObject sentPriority = sent("priorities", "priority", priority);
		assertEquals("P1 &lt;urgent&gt;", sentPriority.getString("name"));
		assertTrue(sentPriority.getString("color").matches("#[0-9a-f]{6}"));
		JSONObject sentRequest = sent("archive_requests", "archive_request", request);
		assertEquals("line 1<br>line 2", sentRequest.getString("description"));
		assertEquals(65535, sentRequest.query("/resolution/content").toString().length());
		JSONObject sentTask = sent("archive_requests/" + request + "/tasks", "archive_task", task);
		assertEquals(1, sentTask.getInt("estimated_effort_days"));
		assertEquals("Implementation", sentTask.getString("task_type"));
		assertEquals("<p>done</p>", sent("comments", "archive_task_comment", comment).getString("comment"));
		assertNull(sent("worklogs", "archive_worklog", taskWorklog));
		assertEquals(2000, sent("worklogs", "archive_worklog", worklog).query("/recorded_time/value"));
		JSONObject sentNotification = sent("archive_requests/" + request + "/notifications", "archive_notification", notification);
		assertEquals("CONVERSATION", sentNotification.getString("type"));
		assertEquals(12345, sentNotification.getLong("messageid"));
		assertEquals("#ff0000", sentNotification.getString("color"));
		JSONArray udfs = ODServer.getRecords("udf_fields").getJSONArray("udf_fields");
		// Takes the newest udf_fields record, since earlier runs may have posted others.
		JSONObject udf = udfs.getJSONObject(udfs.length() - 1).getJSONObject("udf_fields");
		assertEquals("[\"incident_udf_field\"]", udf.getJSONArray("entity_name").toString());
		assertTrue(udf.toString().contains("Asset tag") && !udf.toString().contains("Laptop model"));
	}

	@Test
	void migratesProblemAttachments() throws Exception {
		// tina has an email and nico does not, so only tina's attachment should carry
		// attached_by.email_id.
		long tina = insert("INSERT INTO AaaUser (FIRST_NAME, EMAILID) VALUES (?, ?)", "Tina", "tina@example.com");
		long nico = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "Nico");
		long problem = insert("INSERT INTO Problem (TITLE) VALUES (?)", "Mail down");
		long rootCause = insert("INSERT INTO RootCause (PROBLEMID, DESCRIPTION) VALUES (?, ?)", problem, "Disk full");
		String attachSql = "INSERT INTO SDeskAttachment (ATTACHMENTNAME, ATTACHMENTPATH, ATTACHMENTSIZE, ATTACHEDON, ATTACHEDBY, MODULE, DESCRIPTION) VALUES (?, ?, ?, ?, ?, ?, ?)";
		// A problem's own attachment goes to problem/<problemId>/<attachmentId>/<name>.
		long own = insert(attachSql, "log.txt", "./Problem/log.txt", 10L, 1000L, tina, "problem", "Log");
		insert("INSERT INTO ProblemFileAttachment (PROBLEMID, ATTACHMENTID) VALUES (?, ?)", problem, own);
		// A root cause attachment goes under problem/<problemId>/rootcause/<attachmentId>/<name>;
		// its empty description means no description field is sent.
		long cause = insert(attachSql, "df.png", "./RootCause/df.png", 20L, 1000L, nico, "rootcause", "");
		insert("INSERT INTO RootCauseAttachment (ROOTCAUSEID, ATTACHMENTID) VALUES (?, ?)", rootCause, cause);
		// 48,000,000 bytes; this attachment is expected not to be sent at all.
		long overCap = insert(attachSql, "dump", "./Problem/dump", 48000000L, 1000L, tina, "problem", "Dump");
		insert("INSERT INTO ProblemFileAttachment (PROBLEMID, ATTACHMENTID) VALUES (?, ?)", problem, overCap);

		OPtoODMigration.main(new String[0]);

		assertEquals("Disk full", sent("root_causes", "root_cause", rootCause).getString("description"));
		JSONObject ownSent = sent("attachments", "attachment", own), causeSent = sent("attachments", "attachment", cause);
		assertEquals("problem/" + problem + "/" + own + "/log.txt", ownSent.getString("file_path"));
		assertEquals("/srv/attachments/Problem/log.txt", ownSent.getString("file_path_op"));
		assertEquals("tina@example.com", ownSent.getJSONObject("attached_by").getString("email_id"));
		assertEquals("problem/" + problem + "/rootcause/" + cause + "/df.png", causeSent.getString("file_path"));
		assertFalse(causeSent.getJSONObject("attached_by").has("email_id"));
		assertFalse(causeSent.has("description"));
		assertNull(sent("attachments", "attachment", overCap));
	}

	private static DefaultEntityMigrationHandler handler(String entity, String primaryKey) throws Exception {
		// Builds a handler through newHandler from a form naming the entity,
		// PriorityMigrationHandler as the handler class, and a TABLE:COLUMN primary key.
		return DefaultEntityMigrationHandler.newHandler(new EntityDetailsForm(new JSONObject("{entity: " + entity + ", handler: com.calvodex.servicedesk.optood.handlers.PriorityMigrationHandler, primary_key: '" + primaryKey + "'}")));
	}

	@Test
	void transformRules() throws Exception {
		DefaultEntityMigrationHandler notifications = handler("archive_notification", "Arc_Notification:NOTIFICATIONID");
		JSONObject conversation = new JSONObject("{type: Conversation, messageid: '', time: {value: 12345}}");
		JSONObject mail = new JSONObject("{type: mail, messageid: null, time: {value: 12345}}");
		JSONObject noMessageId = new JSONObject("{type: mail}");
		for (JSONObject record : new JSONObject[] { conversation, mail, noMessageId }) {
			// The assertions read the same objects passed in, so the transform is expected to
			// change each record in place.
			notifications.getTransformedEntityData(new JSONObject().put("archive_notification", record));
		}
		// An empty messageid becomes the lower-cased type plus "@" and time.value. A null one on
		// the mail record becomes chat_conversation@ plus the time. A record with neither field
		// gets no messageid.
		assertEquals("conversation@12345", conversation.getString("messageid"));
		assertEquals("chat_conversation@12345", mail.getString("messageid"));
		assertFalse(noMessageId.has("messageid"));

		DefaultEntityMigrationHandler requests = handler("archive_request", "Arc_WorkOrder:WORKORDERID");
		// Turns ServiceCatalog on so service request UDFs are included; the finally block turns it
		// back off so migratesPrioritiesAndArchivedRequests still sees only incident UDFs,
		// whatever order the tests run in.
		insert("MERGE INTO ModuleSettings KEY (MODULENAME) VALUES (?, ?)", "ServiceCatalog", true);
		try {
			assertTrue(requests.getUdfModuleMap().get("entity_name").toString().contains("service_udf_field"));
			assertTrue(requests.getUDFCriteria().toString().contains("ServiceReq"));
		} finally {
			insert("MERGE INTO ModuleSettings KEY (MODULENAME) VALUES (?, ?)", "ServiceCatalog", false);
		}
	}
}
