/*
 * Exercises the custom-module record API against the shared in-memory test database. Each test
 * first creates a fresh module as the admin through call, then drives records through callHandler,
 * which runs the module's handler directly and so gets past the licence check that call itself
 * hits. All tests share one database, one module counter and the three users from setUp, so module
 * names stay unique but records from earlier tests stay stored. Helpers build URLs from the module
 * name plus "s", matching the plural name addModule gives, and build record JSON keyed by the
 * singular name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.EntityOperation.ADD;
import static com.calvodex.sdpod.v3api.EntityOperation.DELETE;
import static com.calvodex.sdpod.v3api.EntityOperation.GET;
import static com.calvodex.sdpod.v3api.EntityOperation.UPDATE;
import static com.calvodex.servicedesk.TestDatabase.call;
import static com.calvodex.servicedesk.TestDatabase.callHandler;
import static com.calvodex.servicedesk.TestDatabase.insert;
import static com.calvodex.servicedesk.TestDatabase.message;
import static com.calvodex.servicedesk.TestDatabase.statusCode;
import static com.calvodex.servicedesk.TestDatabase.strings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.servicedesk.TestDatabase;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InstanceHandlerTest {

	/**
	 * Ids sent as the module status in addModule; the tests show a draft module refusing a
	 * technician's read and an inactive one refusing even the admin's add, while published modules
	 * serve every user.
	 */
	private static final long DRAFT = 1, PUBLISHED = 2, INACTIVE = 3;
	/**
	 * User ids made once in setUp and shared by every test in the class.
	 */
	private static long admin, technician, requester;
	/**
	 * Counts modules made so far; addModule pre-increments it, so the first module is cm_rec1 and
	 * no test reuses a name in the shared database.
	 */
	private static int modules;

	@BeforeAll
	static void setUp() throws Exception {
		// Runs before addUser, since it sets the database URL and builds the tables the users are
		// inserted into.
		TestDatabase.setUp();
		// Only admin holds the SDAdmin role, and addModule creates every module as this user;
		// technician and requester carry just their user type.
		admin = TestDatabase.addUser("Technician", "SDAdmin");
		technician = TestDatabase.addUser("Technician");
		requester = TestDatabase.addUser("Requester");
	}

	/** A new module of the admin's (plural: name + "s"): a serial (primary), a multi-valued tags and a date field. */
	private static String addModule(long status, String type, String permission, String configuration) throws Exception {
		// Pre-increment keeps names unique across all tests here, e.g. the third call gives
		// cm_rec3 with plural cm_rec3s.
		String name = "cm_rec" + ++modules;
		// Made through call on the custom_modules endpoint, relying on org.json accepting unquoted
		// names and values. The layout maps serial to UDF_CHAR1 as primary, tags to UDF_CHAR2 as a
		// collection and bought to UDF_DATE1 as a date, which describesTheFieldsForEachContext
		// later checks field by field.
		call(admin, ADD, "/api/v3/custom_modules", "{custom_module: {name: " + name + ", plural_name: " + name + "s, entity_type: " + type + ", status: {id: " + status + "}, permission: " + permission
				+ ", configuration: " + configuration + ", layouts: [{fields: [{name: serial, column: UDF_CHAR1, primary: true}, {name: tags, column: UDF_CHAR2, collection: true}, {name: bought, column: UDF_DATE1, type: date}]}]}}");
		return name;
	}

	/**
	 * Published general module open to all users, varying only the configuration flags.
	 */
	private static String addModule(String configuration) throws Exception {
		return addModule(PUBLISHED, "general", "{allowed_users: All}", configuration);
	}

	/**
	 * Must match the plural_name addModule sets, e.g. cm_rec2 maps to /api/v3/cm_rec2s; a
	 * different suffix would send every request to a path no module answers.
	 */
	private static String path(String module) {
		return "/api/v3/" + module + "s";
	}

	/**
	 * 2000 when the handler's response carries no message, otherwise the first message's code.
	 */
	private static int status(long user, EntityOperation operation, String url, String input) throws Exception {
		return statusCode(callHandler(user, operation, url, input));
	}

	/**
	 * Only serial is set, so tags and bought stay empty; the serial goes in unquoted, so it has to
	 * be a plain word.
	 */
	private static String record(String module, String serial) {
		return "{" + module + ": {serial: " + serial + "}}";
	}

	private static long addRecord(long user, String module, String serial) throws Exception {
		// Reads the id of the record returned under the singular key; a refused add has no such
		// key, so getJSONObject throws instead of returning an id.
		return callHandler(user, ADD, path(module), record(module, serial)).getJSONObject(module).getLong("id");
	}

	private static JSONArray list(long user, String module, String listInfo) throws Exception {
		// listInfo goes straight into list_info, e.g. {is_trashed: true} lists only trashed
		// records; the page comes back under the plural key.
		return callHandler(user, GET, path(module), "{list_info: " + listInfo + "}").getJSONArray(module + "s");
	}

	@Test
	void refusesTheRecordsApiWithoutALicence() throws Exception {
		// Uses call rather than callHandler, so the request meets the licence gate and is refused
		// with 4002 and the restricted-licence message.
		JSONObject refused = call(admin, GET, path(addModule("{}")), null);
		assertEquals(4002, statusCode(refused));
		assertEquals(SDPAPIUtil.getI18NString("api.license.restricted"), message(refused));
	}

	@Test
	void authorizesByModuleStatusTypePermissionAndSupport() throws Exception {
		String draft = addModule(DRAFT, "general", "{allowed_users: All}", "{}");
		// Draft module: the admin may read it, a technician is refused.
		assertEquals(2000, status(admin, GET, path(draft), null));
		assertEquals(4002, status(technician, GET, path(draft), null));
		String inactive = addModule(INACTIVE, "general", "{allowed_users: All}", "{}");
		// Inactive module still lists for the admin but takes no new record, even from the admin.
		assertEquals(2000, status(admin, GET, path(inactive), null));
		assertEquals(4002, status(admin, ADD, path(inactive), record(inactive, "S1")));
		String configuration = addModule(PUBLISHED, "configuration", "{allowed_users: All}", "{comments_enabled: true}");
		// Configuration module: a requester may read but not add; the technician's add that
		// follows succeeds and gives the record for the next checks.
		assertEquals(2000, status(requester, GET, path(configuration), null));
		assertEquals(4002, status(requester, ADD, path(configuration), record(configuration, "S1")));
		String item = path(configuration) + "/" + addRecord(technician, configuration, "S1");
		// With comments_enabled only, a comment is accepted but attachments and import are
		// refused; on a module with import_enabled the import call gets past the 4002 refusal and
		// answers 4007 instead.
		assertEquals(2000, status(admin, ADD, item + "/comments", "{comment: {content: Checked}}"));
		assertEquals(4002, status(admin, ADD, item + "/attachments", "{attachment: {name: a.txt}}"));
		assertEquals(4002, status(admin, ADD, path(configuration) + "/import", "{}"));
		assertEquals(4007, status(admin, ADD, path(addModule("{import_enabled: true}")) + "/import", "{}"));
		// With allowed_users Associated a technician lists only the record they added and is
		// refused the admin's record by id, while the admin lists both.
		String associated = addModule(PUBLISHED, "general", "{allowed_users: Associated}", "{}");
		long own = addRecord(technician, associated, "T1");
		long others = addRecord(admin, associated, "A1");
		JSONArray seen = list(technician, associated, "{}");
		assertEquals(1, seen.length());
		assertEquals(own, seen.getJSONObject(0).getLong("id"));
		assertEquals(4002, status(technician, GET, path(associated) + "/" + others, null));
		assertEquals(2, list(admin, associated, "{}").length());
	}

	@Test
	void movesRecordsToTrashAndBack() throws Exception {
		String module = addModule("{}");
		long first = addRecord(admin, module, "S1");
		long second = addRecord(admin, module, "S2");
		addRecord(admin, module, "S3");
		// The ids mix two real records with 999999, which the test never made; each id gets its
		// own entry in request order, so index 0 reports success and index 1, the unknown id,
		// reports 4007.
		JSONObject moved = callHandler(admin, UPDATE, path(module) + "/move_to_trash", "{ids: [" + first + ", 999999, " + second + "]}");
		assertEquals("success", moved.query("/" + module + "s/0/messages/0/type"));
		assertEquals(4007, moved.query("/" + module + "s/1/messages/0/status_code"));
		// Two of the three records are trashed, so one stays in the default list and two show with
		// is_trashed.
		assertEquals(1, list(admin, module, "{}").length());
		assertEquals(2, list(admin, module, "{is_trashed: true}").length());
		String url = path(module) + "/" + first;
		// An update of a trashed record is refused with the trashed-record message and not
		// applied.
		assertEquals(SDPAPIUtil.getI18NString("api.record.trashed"), message(callHandler(admin, UPDATE, url, record(module, "X"))));
		callHandler(admin, UPDATE, url + "/restore_from_trash", null);
		// After the restore the default list holds two records again.
		assertEquals(2, list(admin, module, "{}").length());
		// Index 0 is the add, so trash and restore follow at 1 and 2; the refused update in
		// between left no history entry.
		JSONArray history = callHandler(admin, GET, url + "/history", null).getJSONArray("history");
		assertEquals("move_to_trash", history.query("/1/operation/name"));
		assertEquals("restore_from_trash", history.query("/2/operation/name"));
	}

	@Test
	void showsTheHistoryOfARecord() throws Exception {
		String module = addModule("{comments_enabled: true}");
		long record = addRecord(admin, module, "S1");
		String url = path(module) + "/" + record;
		// Changing serial from S1 to S2 becomes the diff of history entry 1.
		callHandler(admin, UPDATE, url, record(module, "S2"));
		long comment = callHandler(admin, ADD, url + "/comments", "{comment: {content: First}}").getJSONObject("comment").getLong("id");
		// Editing the comment is recorded as a diff on the comments field, with the old and new
		// content, at entry 3.
		callHandler(admin, UPDATE, url + "/comments/" + comment, "{comment: {content: Second}}");
		// Writes a webhook entry straight into the history table with a JSON DESCRIPTION; the
		// checks below expect it shown as a diff whose new_value is Notify, with no description
		// key passed through.
		insert("INSERT INTO CustomModuleHistory (INSTANCE_ID, OPERATION, DESCRIPTION) VALUES (?, 'WORKFLOW_WEBHOOK', '{\"webhook\": \"Notify\"}')", record);
		JSONArray history = callHandler(admin, GET, url + "/history", null).getJSONArray("history");
		// Entries come back oldest first: add, the serial edit, comment add, comment edit, then
		// the inserted webhook at index 4.
		assertTrue(new JSONObject("{name: add, display_name: Added}").similar(history.query("/0/operation")));
		assertTrue(new JSONObject("{field: serial, old_value: S1, new_value: S2}").similar(history.query("/1/diff/0")));
		assertEquals("comment_add", history.query("/2/operation/name"));
		assertTrue(new JSONObject("{field: comments, old_value: First, new_value: Second}").similar(history.query("/3/diff/0")));
		assertEquals("WORKFLOW_WEBHOOK", history.query("/4/operation/name"));
		assertFalse(history.getJSONObject(4).has("description"));
		assertEquals("Notify", history.query("/4/diff/0/new_value"));
	}

	@Test
	void deletesARecordWithWhatBelongsToIt() throws Exception {
		// The attachments.dir property points at a fresh temp folder, so the test can check that
		// the stored file is gone after the delete.
		File folder = Files.createTempDirectory("attachments").toFile();
		System.setProperty("attachments.dir", folder.getPath());
		String module = addModule("{attachments_enabled: true}");
		// The description goes in as HTML, giving the record a row in CustomModuleHTML that the
		// delete must clear too.
		long record = callHandler(admin, ADD, path(module), "{" + module + ": {serial: S1, description: '<p>Rack 4</p>'}}").getJSONObject(module).getLong("id");
		String url = path(module) + "/" + record;
		// The stored path is the folder, the module name, then the attachment id; the test writes
		// the file itself so there is one to delete.
		File file = new File(folder, module + File.separator + callHandler(admin, ADD, url + "/attachments", "{attachment: {name: a.txt}}").query("/attachment/id"));
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "content");
		// A recent-items row for the record, which the delete also has to remove.
		insert("INSERT INTO RecentItems (USER_ID, ENTITY_NAME, ITEM_ID) VALUES (?, ?, ?)", admin, module, record);
		assertEquals(2000, status(admin, DELETE, url, null));
		// Collects the record's id from the UDF, HTML, recent-items and attachment tables; UNION
		// ALL keeps duplicates, so a count of "0" means none of the four still holds it.
		String held = "SELECT INSTANCE_ID ID FROM CustomModuleUDF UNION ALL SELECT INSTANCE_ID FROM CustomModuleHTML UNION ALL SELECT ITEM_ID FROM RecentItems UNION ALL SELECT INSTANCE_ID FROM CustomModuleAttachment";
		assertEquals(List.of("0"), strings("SELECT COUNT(*) FROM (" + held + ") WHERE ID = ?", record));
		assertFalse(file.exists());
		long used = addRecord(admin, module, "S2");
		// A table with a foreign key to the instance makes the second record referenced elsewhere,
		// so its delete is refused with the custom.record.delete message; insert returns 0 for
		// this DDL.
		insert("CREATE TABLE IF NOT EXISTS RecordUse (INSTANCE_ID BIGINT REFERENCES CustomModuleInstance (INSTANCE_ID))");
		insert("INSERT INTO RecordUse VALUES (?)", used);
		assertEquals(SDPAPIUtil.getI18NString("custom.record.delete"), message(callHandler(admin, DELETE, path(module) + "/" + used, null)));
	}

	@Test
	void describesTheFieldsForEachContext() throws Exception {
		// One metainfo URL answers differently for each context_param.
		String module = addModule("{}"), url = path(module) + "/metainfo", fieldUpdate = "{context_param: custom_module_business_rule.field_update}";
		JSONObject fields = (JSONObject) callHandler(admin, GET, url, fieldUpdate).query("/metainfo/fields");
		// TreeSet sorts the keys for a stable comparison; for field update the system fields
		// appear but bought does not, and tags carries update_config while serial does not.
		assertEquals("[comments, created_by, id, module, name, serial, tags]", new TreeSet<String>(fields.keySet()).toString());
		assertTrue(fields.getJSONObject("tags").has("update_config") && !fields.getJSONObject("serial").has("update_config"));
		// The criteria context offers the date and tags fields but neither id nor description.
		fields = (JSONObject) callHandler(admin, GET, url, "{context_param: custom_module_custom_trigger.criteria}").query("/metainfo/fields");
		assertTrue(fields.has("bought") && fields.has("tags") && !fields.has("id") && !fields.has("description"));
		// The refer context offers id but not description.
		fields = (JSONObject) callHandler(admin, GET, url, "{context_param: udf_refer_entity_fields}").query("/metainfo/fields");
		assertTrue(fields.has("id") && !fields.has("description"));
	}

	@Test
	void linksARecord() throws Exception {
		// rule_config turns on business rules for this module, which getAllowedExtendedModulesList
		// checks below.
		String module = addModule("{rule_config: {business_rule: true}}");
		long record = addRecord(admin, module, "S1");
		Object link = callHandler(admin, GET, path(module) + "/" + record + "/_links", null).query("/_links/self");
		// The self link points at the UI details page of the record, using the plural module name
		// and the record id.
		assertEquals("http://localhost:8080/ui/custom_module?module=" + module + "s&mode=details&entity_id=" + record + "&PORTALID=1", link);
		Entity entity = Entity.getByName(module);
		// Gets the module's handler directly to check its URL path and rule-module list without
		// going through a request.
		InstanceHandler handler = (InstanceHandler) APIFrameworkUtil.getHandler(entity);
		assertEquals("/" + module + "s/" + record, handler.getAPIURLPath(ENTITY_OPERATION_TYPE.GET, handler.getBean(entity, record)));
		// METAINFO has no API path, so null comes back.
		assertNull(handler.getAPIURLPath(ENTITY_OPERATION_TYPE.METAINFO, null));
		assertTrue(handler.getAllowedExtendedModulesList(new RuleConfig("business_rule")).contains(module));
		assertFalse(handler.getAllowedExtendedModulesList(new RuleConfig("custom_trigger")).contains(module));
		// Maps a record id back to its module name; 999999, never created, gives null.
		assertEquals(module, InstanceHandler.getEntityNameOfCustomModuleRecord(record));
		assertNull(InstanceHandler.getEntityNameOfCustomModuleRecord(999999L));
	}
}
