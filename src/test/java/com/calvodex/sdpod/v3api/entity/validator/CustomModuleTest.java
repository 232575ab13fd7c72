package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.TestDatabase.call;
import static com.calvodex.servicedesk.TestDatabase.callHandler;
import static com.calvodex.servicedesk.TestDatabase.statusCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.TestDatabase;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomModuleTest {

	private static long admin;
	private static int modules;

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.setUp();
		admin = TestDatabase.addUser("Technician", "SDAdmin");
	}

	static JSONArray layouts(String primary) {
		JSONArray fields = new JSONArray()
				.put(new JSONObject("{name: serial, column: UDF_CHAR1, mandatory: true, unique: true}").put("primary", "serial".equals(primary)))
				.put(new JSONObject("{name: tags, column: UDF_CHAR2, collection: true, mandatory: true}"))
				.put(new JSONObject("{name: bought, column: UDF_DATE1, type: date, mandatory: true}"))
				.put(new JSONObject("{name: model, column: UDF_CHAR3}").put("primary", "model".equals(primary)))
				.put(new JSONObject("{name: name}").put("primary", "name".equals(primary)));
		return new JSONArray().put(new JSONObject().put("name", "Default").put("fields", fields));
	}

	/** Adds a published module of this type with the layout above, and returns it. */
	static JSONObject addModule(long user, String type) throws Exception {
		String name = "cm_test" + ++modules;
		JSONObject module = new JSONObject().put("name", name).put("plural_name", name + "s").put("entity_type", type).put("status", new JSONObject().put("id", 2))
				.put("permission", new JSONObject().put("allowed_users", "All")).put("layouts", layouts("serial"));
		return call(user, EntityOperation.ADD, "/api/v3/custom_modules", new JSONObject().put("custom_module", module).toString()).getJSONObject("custom_module");
	}

	static JSONObject record(String serial, String bought) {
		return new JSONObject().put("serial", serial).put("tags", new JSONArray().put("a")).put("bought", new JSONObject(bought));
	}

	static JSONObject addRecord(long user, JSONObject module, JSONObject record) throws Exception {
		return callHandler(user, EntityOperation.ADD, "/api/v3/" + module.getString("plural_name"), new JSONObject().put(module.getString("name"), record).toString());
	}

	private static JSONObject editModule(JSONObject module, JSONObject change) throws Exception {
		return call(admin, EntityOperation.UPDATE, "/api/v3/custom_modules/" + module.getLong("id"), new JSONObject().put("custom_module", change).toString());
	}

	private static String field(JSONObject result) {
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("field");
	}

	private static String message(JSONObject result) {
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	void definesAModule() throws Exception {
		JSONObject draft = call(admin, EntityOperation.ADD, "/api/v3/custom_modules", "{custom_module: {name: cm_draft, plural_name: cm_drafts}}");
		assertEquals(1, draft.getJSONObject("custom_module").getJSONObject("status").getLong("id"));
		JSONObject module = addModule(admin, "general");
		assertEquals("serial", module.getString("primary_field"));
		assertEquals(admin, module.getJSONObject("created_by").getLong("id"));
	}

	@Test
	void publishesOnlyWithLayoutsAndPermission() throws Exception {
		JSONObject noLayouts = call(admin, EntityOperation.ADD, "/api/v3/custom_modules", "{custom_module: {name: cm_bare, plural_name: cm_bares, permission: {}, status: {id: 2}}}");
		assertEquals(SDPAPIUtil.getI18NString("custom.publish.denied"), message(noLayouts));
		assertEquals("status", field(noLayouts));
		JSONObject noPermission = new JSONObject().put("name", "cm_open").put("plural_name", "cm_opens").put("status", new JSONObject().put("id", 2)).put("layouts", layouts("serial"));
		assertEquals(SDPAPIUtil.getI18NString("custom.publish.denied"), message(call(admin, EntityOperation.ADD, "/api/v3/custom_modules", new JSONObject().put("custom_module", noPermission).toString())));
	}

	@Test
	void keepsOnePrimaryField() throws Exception {
		JSONObject none = new JSONObject().put("name", "cm_noprimary").put("plural_name", "cm_noprimaries").put("layouts", layouts(null));
		JSONObject refused = call(admin, EntityOperation.ADD, "/api/v3/custom_modules", new JSONObject().put("custom_module", none).toString());
		assertEquals(SDPAPIUtil.getI18NString("custom.primaryField.alert"), message(refused));
		JSONArray two = layouts("serial");
		two.getJSONObject(0).getJSONArray("fields").getJSONObject(3).put("primary", true);
		JSONObject both = new JSONObject().put("name", "cm_twoprimaries").put("plural_name", "cm_twoprimariess").put("layouts", two);
		JSONObject module = call(admin, EntityOperation.ADD, "/api/v3/custom_modules", new JSONObject().put("custom_module", both).toString()).getJSONObject("custom_module");
		assertEquals("serial", module.getString("primary_field"));
		assertFalse(module.getJSONArray("layouts").getJSONObject(0).getJSONArray("fields").getJSONObject(3).getBoolean("primary"));
	}

	@Test
	void changesThePrimaryFieldOnlyWhenEveryRecordHasAValue() throws Exception {
		JSONObject module = addModule(admin, "configuration");
		JSONObject toModel = new JSONObject().put("layouts", layouts("model"));
		String refused = SDPAPIUtil.getI18NString("custom.invalid.primaryField");
		assertEquals(refused, message(editModule(module, toModel)));
		long record = addRecord(admin, module, record("S1", "{value: 1700000000000}")).getJSONObject(module.getString("name")).getLong("id");
		assertEquals(refused, message(editModule(module, toModel)));
		callHandler(admin, EntityOperation.UPDATE, "/api/v3/" + module.getString("plural_name") + "/" + record, new JSONObject().put(module.getString("name"), new JSONObject().put("model", "M1")).toString());
		assertEquals(2000, statusCode(editModule(module, toModel)));
		addRecord(admin, module, record("S2", "{value: 1700000000000}"));
		assertEquals(refused, message(editModule(module, new JSONObject().put("layouts", layouts("name")))));
		assertEquals(2000, statusCode(editModule(module, new JSONObject().put("layouts", layouts("serial")))));
	}

	@Test
	void addsAndEditsRecords() throws Exception {
		JSONObject module = addModule(admin, "configuration");
		JSONObject added = addRecord(admin, module, record("S1", "{value: 1700000000000}"));
		JSONObject record = added.getJSONObject(module.getString("name"));
		assertEquals("S1", record.getString("name"));
		assertEquals("a", record.getJSONArray("tags").getString(0));
		String url = "/api/v3/" + module.getString("plural_name") + "/" + record.getLong("id");
		JSONObject edited = callHandler(admin, EntityOperation.UPDATE, url, new JSONObject().put(module.getString("name"), new JSONObject().put("serial", "S2")).toString());
		assertEquals("S2", edited.getJSONObject(module.getString("name")).getString("name"));
	}

	@Test
	void checksMandatoryAndUniqueLayoutFields() throws Exception {
		JSONObject module = addModule(admin, "general");
		String date = "{value: 1700000000000}";
		assertEquals("serial", field(addRecord(admin, module, record(null, date))));
		assertEquals("serial", field(addRecord(admin, module, record("  ", date))));
		assertEquals("bought", field(addRecord(admin, module, record("S1", "{value: 0}"))));
		JSONObject noTags = addRecord(admin, module, record("S1", date).put("tags", new JSONArray()));
		assertEquals(4012, statusCode(noTags));
		assertEquals("tags", field(noTags));
		long first = addRecord(admin, module, record("S1", date)).getJSONObject(module.getString("name")).getLong("id");
		JSONObject repeated = addRecord(admin, module, record("S1", date));
		assertEquals(4008, statusCode(repeated));
		assertEquals(2000, statusCode(addRecord(admin, addModule(admin, "general"), record("S1", date))));
		// on edit only the changed fields are checked: a field made mandatory later may stay empty
		JSONArray mandatoryModel = layouts("serial");
		mandatoryModel.getJSONObject(0).getJSONArray("fields").getJSONObject(3).put("mandatory", true);
		assertEquals(2000, statusCode(editModule(module, new JSONObject().put("layouts", mandatoryModel))));
		String url = "/api/v3/" + module.getString("plural_name") + "/" + first;
		assertEquals(2000, statusCode(callHandler(admin, EntityOperation.UPDATE, url, new JSONObject().put(module.getString("name"), new JSONObject().put("serial", "S3")).toString())));
		assertEquals("model", field(callHandler(admin, EntityOperation.UPDATE, url, new JSONObject().put(module.getString("name"), new JSONObject().put("model", "")).toString())));
	}
}
