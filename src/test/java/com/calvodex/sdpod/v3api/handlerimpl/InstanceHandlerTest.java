package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.TestDatabase.call;
import static com.calvodex.servicedesk.TestDatabase.callHandler;
import static com.calvodex.servicedesk.TestDatabase.statusCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.servicedesk.TestDatabase;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InstanceHandlerTest {

	private static final long DRAFT = 1, PUBLISHED = 2, INACTIVE = 3;
	private static long admin, technician, requester;
	private static int modules;

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.setUp();
		admin = TestDatabase.addUser("Technician", "SDAdmin");
		technician = TestDatabase.addUser("Technician");
		requester = TestDatabase.addUser("Requester");
	}

	/** A module of the admin's, with a serial (primary), a multi-valued tags and a date field. */
	private static JSONObject addModule(long status, String type, String permission, String configuration) throws Exception {
		String name = "cm_rec" + ++modules;
		JSONArray fields = new JSONArray("[{name: serial, column: UDF_CHAR1, primary: true}, {name: tags, column: UDF_CHAR2, collection: true}, {name: bought, column: UDF_DATE1, type: date}]");
		JSONObject module = new JSONObject().put("name", name).put("plural_name", name + "s").put("entity_type", type).put("status", new JSONObject().put("id", status))
				.put("permission", new JSONObject(permission)).put("configuration", new JSONObject(configuration)).put("layouts", new JSONArray().put(new JSONObject().put("fields", fields)));
		return call(admin, EntityOperation.ADD, "/api/v3/custom_modules", new JSONObject().put("custom_module", module).toString()).getJSONObject("custom_module");
	}

	private static String path(JSONObject module) {
		return "/api/v3/" + module.getString("plural_name");
	}

	private static JSONObject run(long user, EntityOperation operation, String url, Object input) throws Exception {
		return callHandler(user, operation, url, input == null ? null : input.toString());
	}

	private static String message(JSONObject result) {
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	private static JSONObject record(JSONObject module, String serial) {
		return new JSONObject().put(module.getString("name"), new JSONObject().put("serial", serial));
	}

	private static long addRecord(long user, JSONObject module, String serial) throws Exception {
		return run(user, EntityOperation.ADD, path(module), record(module, serial)).getJSONObject(module.getString("name")).getLong("id");
	}

	private static JSONArray list(long user, JSONObject module, JSONObject listInfo) throws Exception {
		return run(user, EntityOperation.GET, path(module), new JSONObject().put("list_info", listInfo)).getJSONArray(module.getString("plural_name"));
	}

	/** Runs the SQL; for a query, the number in its first column. */
	private static long sql(String sql) throws Exception {
		try (Connection connection = DataAccess.getConnection(); Statement statement = connection.createStatement()) {
			if (!statement.execute(sql)) {
				return 0;
			}
			ResultSet rs = statement.getResultSet();
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void refusesTheRecordsApiWithoutALicence() throws Exception {
		JSONObject module = addModule(PUBLISHED, "general", "{allowed_users: All}", "{}");
		JSONObject refused = call(admin, EntityOperation.GET, path(module), null);
		assertEquals(4002, statusCode(refused));
		assertEquals(SDPAPIUtil.getI18NString("api.license.restricted"), message(refused));
		assertEquals("false", GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE", "CUSTOM_MODULE"));
	}

	@Test
	void authorizesByModuleStatusTypePermissionAndSupport() throws Exception {
		JSONObject draft = addModule(DRAFT, "general", "{allowed_users: All}", "{}");
		assertEquals(2000, statusCode(run(admin, EntityOperation.GET, path(draft), null)));
		assertEquals(4002, statusCode(run(technician, EntityOperation.GET, path(draft), null)));
		JSONObject inactive = addModule(INACTIVE, "general", "{allowed_users: All}", "{}");
		assertEquals(2000, statusCode(run(admin, EntityOperation.GET, path(inactive), null)));
		assertEquals(4002, statusCode(run(admin, EntityOperation.ADD, path(inactive), record(inactive, "S1"))));
		assertEquals(4002, statusCode(run(technician, EntityOperation.GET, path(inactive), null)));
		JSONObject configuration = addModule(PUBLISHED, "configuration", "{allowed_users: All}", "{comments_enabled: true}");
		assertEquals(2000, statusCode(run(requester, EntityOperation.GET, path(configuration), null)));
		assertEquals(4002, statusCode(run(requester, EntityOperation.ADD, path(configuration), record(configuration, "S1"))));
		String item = path(configuration) + "/" + addRecord(technician, configuration, "S1");
		assertEquals(2000, statusCode(run(admin, EntityOperation.ADD, item + "/comments", "{comment: {content: Checked}}")));
		assertEquals(4002, statusCode(run(admin, EntityOperation.ADD, item + "/attachments", "{attachment: {name: a.txt}}")));
		assertEquals(4002, statusCode(run(admin, EntityOperation.ADD, path(configuration) + "/import", "{}")));
		JSONObject importing = addModule(PUBLISHED, "general", "{allowed_users: All}", "{import_enabled: true}");
		assertEquals(4007, statusCode(run(admin, EntityOperation.ADD, path(importing) + "/import", "{}")));
		JSONObject selected = addModule(PUBLISHED, "general", "{allowed_users: Selected, users: [" + technician + "]}", "{}");
		assertEquals(2000, statusCode(run(technician, EntityOperation.GET, path(selected), null)));
		assertEquals(4002, statusCode(run(requester, EntityOperation.GET, path(selected), null)));
		JSONObject associated = addModule(PUBLISHED, "general", "{allowed_users: Associated}", "{}");
		long own = addRecord(technician, associated, "T1");
		long others = addRecord(admin, associated, "A1");
		JSONArray seen = list(technician, associated, new JSONObject());
		assertEquals(1, seen.length());
		assertEquals(own, seen.getJSONObject(0).getLong("id"));
		assertEquals(technician, seen.getJSONObject(0).getJSONObject("created_by").getLong("id"));
		assertEquals(4002, statusCode(run(technician, EntityOperation.GET, path(associated) + "/" + others, null)));
		assertEquals(2, list(admin, associated, new JSONObject()).length());
	}

	@Test
	void movesRecordsToTrashAndBack() throws Exception {
		JSONObject module = addModule(PUBLISHED, "general", "{allowed_users: All}", "{}");
		long first = addRecord(admin, module, "S1");
		long second = addRecord(admin, module, "S2");
		long kept = addRecord(admin, module, "S3");
		JSONObject moved = run(admin, EntityOperation.UPDATE, path(module) + "/move_to_trash", new JSONObject().put("ids", new JSONArray().put(first).put(999999).put(second)));
		JSONArray results = moved.getJSONArray(module.getString("plural_name"));
		assertEquals("success", results.getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("type"));
		assertEquals(4007, results.getJSONObject(1).getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertEquals("success", results.getJSONObject(2).getJSONArray("messages").getJSONObject(0).getString("type"));
		assertEquals(1, list(admin, module, new JSONObject()).length());
		assertEquals(kept, list(admin, module, new JSONObject()).getJSONObject(0).getLong("id"));
		assertEquals(2, list(admin, module, new JSONObject().put("is_trashed", true)).length());
		assertEquals(SDPAPIUtil.getI18NString("api.record.trashed"), message(run(admin, EntityOperation.UPDATE, path(module) + "/" + first, record(module, "X"))));
		assertEquals("success", run(admin, EntityOperation.UPDATE, path(module) + "/" + first + "/restore_from_trash", null).getJSONObject("response_status").getString("status"));
		assertEquals(2, list(admin, module, new JSONObject()).length());
		JSONArray history = run(admin, EntityOperation.GET, path(module) + "/" + first + "/history", null).getJSONArray("history");
		assertEquals("move_to_trash", history.getJSONObject(1).getJSONObject("operation").getString("name"));
		assertEquals("deleted_time", history.getJSONObject(1).getJSONArray("diff").getJSONObject(0).getString("field"));
		assertEquals("restore_from_trash", history.getJSONObject(2).getJSONObject("operation").getString("name"));
	}

	@Test
	void showsTheHistoryOfARecord() throws Exception {
		JSONObject module = addModule(PUBLISHED, "general", "{allowed_users: All}", "{comments_enabled: true}");
		long record = addRecord(admin, module, "S1");
		String url = path(module) + "/" + record;
		run(admin, EntityOperation.UPDATE, url, record(module, "S2"));
		long comment = run(admin, EntityOperation.ADD, url + "/comments", "{comment: {content: First}}").getJSONObject("comment").getLong("id");
		run(admin, EntityOperation.UPDATE, url + "/comments/" + comment, "{comment: {content: Second}}");
		sql("INSERT INTO CustomModuleHistory (INSTANCE_ID, OPERATION, DESCRIPTION) VALUES (" + record + ", 'WORKFLOW_WEBHOOK', '{\"webhook\": \"Notify\"}')");
		JSONArray history = run(admin, EntityOperation.GET, url + "/history", null).getJSONArray("history");
		assertEquals(new JSONObject("{name: add, display_name: Added}").toString(), history.getJSONObject(0).getJSONObject("operation").toString());
		JSONObject edit = history.getJSONObject(1).getJSONArray("diff").getJSONObject(0);
		assertEquals("serial", edit.getString("field"));
		assertEquals("S2", edit.getString("new_value"));
		assertEquals("comment_add", history.getJSONObject(2).getJSONObject("operation").getString("name"));
		JSONObject commentEdit = history.getJSONObject(3).getJSONArray("diff").getJSONObject(0);
		assertEquals("comments", commentEdit.getString("field"));
		assertEquals("First", commentEdit.getString("old_value"));
		assertEquals("Second", commentEdit.getString("new_value"));
		JSONObject workflow = history.getJSONObject(4);
		assertEquals("WORKFLOW_WEBHOOK", workflow.getJSONObject("operation").getString("name"));
		assertFalse(workflow.has("description"));
		assertEquals("Notify", workflow.getJSONArray("diff").getJSONObject(0).getString("new_value"));
	}

	@Test
	void deletesARecordWithWhatBelongsToIt() throws Exception {
		File folder = Files.createTempDirectory("attachments").toFile();
		System.setProperty("attachments.dir", folder.getPath());
		JSONObject module = addModule(PUBLISHED, "general", "{allowed_users: All}", "{attachments_enabled: true}");
		JSONObject described = record(module, "S1");
		described.getJSONObject(module.getString("name")).put("description", "<p>Rack 4</p>");
		long record = run(admin, EntityOperation.ADD, path(module), described).getJSONObject(module.getString("name")).getLong("id");
		String url = path(module) + "/" + record;
		long attachment = run(admin, EntityOperation.ADD, url + "/attachments", "{attachment: {name: a.txt}}").getJSONObject("attachment").getLong("id");
		File file = new File(folder, module.getString("name") + File.separator + attachment);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "content");
		sql("INSERT INTO RecentItems (USER_ID, ENTITY_NAME, ITEM_ID) VALUES (" + admin + ", '" + module.getString("name") + "', " + record + ")");
		assertEquals(2000, statusCode(run(admin, EntityOperation.DELETE, url, null)));
		assertEquals(0, sql("SELECT COUNT(*) FROM CustomModuleUDF WHERE INSTANCE_ID = " + record) + sql("SELECT COUNT(*) FROM CustomModuleHTML WHERE INSTANCE_ID = " + record)
				+ sql("SELECT COUNT(*) FROM RecentItems WHERE ITEM_ID = " + record) + sql("SELECT COUNT(*) FROM CustomModuleAttachment WHERE INSTANCE_ID = " + record));
		assertFalse(file.exists());
		long used = addRecord(admin, module, "S2");
		sql("CREATE TABLE IF NOT EXISTS RecordUse (INSTANCE_ID BIGINT REFERENCES CustomModuleInstance (INSTANCE_ID))");
		sql("INSERT INTO RecordUse VALUES (" + used + ")");
		assertEquals(SDPAPIUtil.getI18NString("custom.record.delete"), message(run(admin, EntityOperation.DELETE, path(module) + "/" + used, null)));
	}

	@Test
	void describesTheFieldsForEachContext() throws Exception {
		JSONObject module = addModule(PUBLISHED, "general", "{allowed_users: All}", "{}");
		String fieldUpdate = "{context_param: custom_module_business_rule.field_update}";
		JSONObject fields = run(admin, EntityOperation.GET, path(module) + "/metainfo", fieldUpdate).getJSONObject("metainfo").getJSONObject("fields");
		assertEquals("[created_by, id, module, name, serial]", new java.util.TreeSet<String>(fields.keySet()).toString());
		fields = run(admin, EntityOperation.GET, path(module) + "/metainfo", "{context_param: custom_module_custom_trigger.criteria}").getJSONObject("metainfo").getJSONObject("fields");
		assertTrue(fields.has("bought") && fields.has("tags") && !fields.has("id") && !fields.has("description"));
		fields = run(admin, EntityOperation.GET, path(module) + "/metainfo", "{context_param: udf_refer_entity_fields}").getJSONObject("metainfo").getJSONObject("fields");
		assertTrue(fields.has("id") && !fields.has("description"));
		// the field-update context leaves multi-valued fields out of the list; their attributes carry update_config
		Entity entity = Entity.getByName(module.getString("name"));
		InstanceHandler handler = (InstanceHandler) APIFrameworkUtil.getHandler(entity);
		APIRequest request = APIFrameworkUtil.getAPIRequest(EntityOperation.GET, path(module) + "/metainfo", new JSONObject(fieldUpdate), admin);
		assertTrue(handler.getCustomAttributesForField(entity.getFieldByName("tags"), false, request).has("update_config"));
		assertFalse(handler.getCustomAttributesForField(entity.getFieldByName("serial"), false, request).has("update_config"));
	}

	@Test
	void linksARecord() throws Exception {
		JSONObject module = addModule(PUBLISHED, "general", "{allowed_users: All}", "{rule_config: {business_rule: true}}");
		long record = addRecord(admin, module, "S1");
		String link = run(admin, EntityOperation.GET, path(module) + "/" + record + "/_links", null).getJSONObject("_links").getString("self");
		assertEquals("http://localhost:8080/ui/custom_module?module=" + module.getString("plural_name") + "&mode=details&entity_id=" + record + "&PORTALID=1", link);
		Entity entity = Entity.getByName(module.getString("name"));
		InstanceHandler handler = (InstanceHandler) APIFrameworkUtil.getHandler(entity);
		EntityBeanObject bean = handler.getBean(entity, record);
		assertEquals("/" + module.getString("plural_name") + "/" + record, handler.getAPIURLPath(ENTITY_OPERATION_TYPE.GET, bean));
		assertNull(handler.getAPIURLPath(ENTITY_OPERATION_TYPE.METAINFO, bean));
		assertTrue(handler.getAllowedExtendedModulesList(new RuleConfig("business_rule")).contains(module.getString("name")));
		assertFalse(handler.getAllowedExtendedModulesList(new RuleConfig("custom_trigger")).contains(module.getString("name")));
		assertEquals(module.getString("name"), InstanceHandler.getEntityNameOfCustomModuleRecord(record));
		assertNull(InstanceHandler.getEntityNameOfCustomModuleRecord(999999L));
	}
}
