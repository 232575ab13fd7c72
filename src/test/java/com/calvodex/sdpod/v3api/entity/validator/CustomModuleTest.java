/*
 * Exercises custom-module definition and record handling end to end through the v3 API against a
 * test database, with one SDAdmin technician created once for all tests. Helpers build a
 * five-field layout whose primary flag can be moved, add modules under unique generated names, and
 * add or edit records under a module's plural path with the module name as the wrapper key. Tests
 * treat status code 2000 as success and read refusals back through the message and field helpers.
 * They compare messages with the texts from SDPAPIUtil.getI18NString.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.TestDatabase.call;
import static com.calvodex.servicedesk.TestDatabase.callHandler;
import static com.calvodex.servicedesk.TestDatabase.field;
import static com.calvodex.servicedesk.TestDatabase.message;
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
	/**
	 * Counter behind the generated names; it is static and only increases, so each module from
	 * addModule(long, String) gets a name not yet used in the run.
	 */
	private static int modules;

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.setUp();
		admin = TestDatabase.addUser("Technician", "SDAdmin");
	}

	static JSONArray layouts(String primary) {
		// The tests rely on field order: index 0 is serial, 3 is model and 4 is name. Only the
		// field equal to primary gets primary true, so layouts(null) yields a layout with no
		// primary field.
		return new JSONArray("[{name: Default, fields: [{name: serial, column: UDF_CHAR1, mandatory: true, unique: true, primary: " + "serial".equals(primary)
				+ "}, {name: tags, column: UDF_CHAR2, collection: true, mandatory: true}, {name: bought, column: UDF_DATE1, type: date, mandatory: true}, {name: model, column: UDF_CHAR3, primary: "
				+ "model".equals(primary) + "}, {name: name, primary: " + "name".equals(primary) + "}]}]");
	}

	private static JSONObject addModule(String module) throws Exception {
		return call(admin, EntityOperation.ADD, "/api/v3/custom_modules", "{custom_module: " + module + "}");
	}

	/** Adds a published module of this type with the layout above, and returns it. */
	static JSONObject addModule(long user, String type) throws Exception {
		String name = "cm_test" + ++modules;
		// Status id 2 together with permission All and a layout is the combination the publish
		// tests show being accepted.
		return addModule("{name: " + name + ", plural_name: " + name + "s, entity_type: " + type + ", status: {id: 2}, permission: {allowed_users: All}, layouts: " + layouts("serial") + "}").getJSONObject("custom_module");
	}

	static JSONObject record(String serial, String bought) {
		// Every record gets the tag "a" so the mandatory collection passes. bought is parsed from
		// the given JSON text, for example "{value: 0}".
		return new JSONObject().put("serial", serial).put("tags", new JSONArray().put("a")).put("bought", new JSONObject(bought));
	}

	static JSONObject addRecord(long user, JSONObject module, JSONObject record) throws Exception {
		return callHandler(user, EntityOperation.ADD, "/api/v3/" + module.getString("plural_name"), "{" + module.getString("name") + ": " + record + "}");
	}

	private static JSONObject editRecord(JSONObject module, long id, String fields) throws Exception {
		return callHandler(admin, EntityOperation.UPDATE, "/api/v3/" + module.getString("plural_name") + "/" + id, "{" + module.getString("name") + ": " + fields + "}");
	}

	private static JSONObject editModule(JSONObject module, Object layouts) throws Exception {
		return call(admin, EntityOperation.UPDATE, "/api/v3/custom_modules/" + module.getLong("id"), "{custom_module: {layouts: " + layouts + "}}");
	}

	@Test
	void definesAModule() throws Exception {
		// A module added with no status is stored with status id 1.
		assertEquals(1L, addModule("{name: cm_draft, plural_name: cm_drafts}").query("/custom_module/status/id"));
		JSONObject module = addModule(admin, "general");
		assertEquals("serial", module.getString("primary_field"));
		assertEquals(admin, module.getJSONObject("created_by").getLong("id"));
	}

	@Test
	void publishesOnlyWithLayoutsAndPermission() throws Exception {
		// Publishing is refused without layouts, and without permission. Updating a draft to
		// status 2 without permission is refused too, and in each case the error names the status
		// field.
		JSONObject noLayouts = addModule("{name: cm_bare, plural_name: cm_bares, permission: {}, status: {id: 2}}");
		assertEquals(SDPAPIUtil.getI18NString("custom.publish.denied"), message(noLayouts));
		assertEquals("status", field(noLayouts));
		assertEquals(SDPAPIUtil.getI18NString("custom.publish.denied"), message(addModule("{name: cm_open, plural_name: cm_opens, status: {id: 2}, layouts: " + layouts("serial") + "}")));
		long draft = addModule("{name: cm_later, plural_name: cm_laters, layouts: " + layouts("serial") + "}").getJSONObject("custom_module").getLong("id");
		assertEquals("status", field(call(admin, EntityOperation.UPDATE, "/api/v3/custom_modules/" + draft, "{custom_module: {status: {id: 2}}}")));
	}

	@Test
	void keepsOnePrimaryField() throws Exception {
		// A layout with no primary field is refused outright. With two primaries, the first in the
		// layout (serial) is kept and model's flag is cleared.
		JSONObject refused = addModule("{name: cm_noprimary, plural_name: cm_noprimaries, layouts: " + layouts(null) + "}");
		assertEquals(SDPAPIUtil.getI18NString("custom.primaryField.alert"), message(refused));
		JSONArray two = layouts("serial");
		// Index 3 is model, so this marks a second primary field.
		two.getJSONObject(0).getJSONArray("fields").getJSONObject(3).put("primary", true);
		JSONObject module = addModule("{name: cm_twoprimaries, plural_name: cm_twoprimariess, layouts: " + two + "}").getJSONObject("custom_module");
		assertEquals("serial", module.getString("primary_field"));
		assertFalse(module.getJSONArray("layouts").getJSONObject(0).getJSONArray("fields").getJSONObject(3).getBoolean("primary"));
	}

	@Test
	void changesThePrimaryFieldOnlyWhenEveryRecordHasAValue() throws Exception {
		JSONObject module = addModule(admin, "configuration");
		String refused = SDPAPIUtil.getI18NString("custom.invalid.primaryField");
		// While the module has no records, the primary field can move freely.
		assertEquals(2000, statusCode(editModule(module, layouts("model"))));
		assertEquals(2000, statusCode(editModule(module, layouts("serial"))));
		long record = addRecord(admin, module, record("S1", "{value: 1700000000000}")).getJSONObject(module.getString("name")).getLong("id");
		// S1 exists without a model value, so model cannot become primary until that record gets
		// one.
		assertEquals(refused, message(editModule(module, layouts("model"))));
		editRecord(module, record, "{model: M1}");
		assertEquals(2000, statusCode(editModule(module, layouts("model"))));
		addRecord(admin, module, record("S2", "{value: 1700000000000}"));
		// S2 has neither model nor name, so name is refused; serial, filled in both records, is
		// accepted.
		assertEquals(refused, message(editModule(module, layouts("name"))));
		assertEquals(2000, statusCode(editModule(module, layouts("serial"))));
	}

	@Test
	void addsAndEditsRecords() throws Exception {
		JSONObject module = addModule(admin, "configuration");
		JSONObject record = addRecord(admin, module, record("S1", "{value: 1700000000000}")).getJSONObject(module.getString("name"));
		// The record's name mirrors the primary field's value and follows it when serial is
		// edited.
		assertEquals("S1", record.getString("name"));
		assertEquals("a", record.getJSONArray("tags").getString(0));
		assertEquals("S2", editRecord(module, record.getLong("id"), "{serial: S2}").getJSONObject(module.getString("name")).getString("name"));
	}

	@Test
	void checksMandatoryAndUniqueLayoutFields() throws Exception {
		JSONObject module = addModule(admin, "general");
		String date = "{value: 1700000000000}";
		// A null serial, a whitespace-only serial and a zero date all count as empty mandatory
		// values, and each refusal names its field.
		assertEquals("serial", field(addRecord(admin, module, record(null, date))));
		assertEquals("serial", field(addRecord(admin, module, record("  ", date))));
		assertEquals("bought", field(addRecord(admin, module, record("S1", "{value: 0}"))));
		JSONObject noTags = addRecord(admin, module, record("S1", date).put("tags", new JSONArray()));
		// An empty collection is refused with 4012 and names the tags field.
		assertEquals(4012, statusCode(noTags));
		assertEquals("tags", field(noTags));
		long first = addRecord(admin, module, record("S1", date)).getJSONObject(module.getString("name")).getLong("id");
		// A repeated serial in the same module gives 4008, but the same value in a fresh module is
		// accepted, so uniqueness holds per module.
		assertEquals(4008, statusCode(addRecord(admin, module, record("S1", date))));
		assertEquals(2000, statusCode(addRecord(admin, addModule(admin, "general"), record("S1", date))));
		// on edit only the changed fields are checked: a field made mandatory later may stay empty
		JSONArray mandatoryModel = layouts("serial");
		mandatoryModel.getJSONObject(0).getJSONArray("fields").getJSONObject(3).put("mandatory", true);
		assertEquals(2000, statusCode(editModule(module, mandatoryModel)));
		assertEquals(2000, statusCode(editRecord(module, first, "{serial: S3}")));
		// Here model itself is the changed field, so the newly mandatory rule now applies to it.
		assertEquals("model", field(editRecord(module, first, "{model: ''}")));
	}
}
