/*
 * Tests the rules for relating solutions through a solution's related_solutions sub-path.
 * Solutions are added with a given status id by one SDAdmin technician created before all tests.
 * relate posts the target id under relationid and returns the whole response, so tests can read
 * its status code and field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.TestDatabase.call;
import static com.calvodex.servicedesk.TestDatabase.field;
import static com.calvodex.servicedesk.TestDatabase.statusCode;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.TestDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SolutionRelationValidatorTest {

	private static final long APPROVED = 3, EXPIRED = 5;
	private static long admin;

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.setUp();
		admin = TestDatabase.addUser("Technician", "SDAdmin");
	}

	private static long addSolution(long status) throws Exception {
		JSONObject result = call(admin, EntityOperation.ADD, "/api/v3/solutions", "{\"solution\": {\"title\": \"Solution\", \"status\": {\"id\": " + status + "}}}");
		// Only the new solution's id is kept; tests pass it on to relate.
		return result.getJSONObject("solution").getLong("id");
	}

	private static JSONObject relate(long solution, long related) throws Exception {
		return call(admin, EntityOperation.ADD, "/api/v3/solutions/" + solution + "/related_solutions", "{\"related_solution\": {\"relationid\": {\"id\": " + related + "}}}");
	}

	@Test
	void relatesTwoSolutions() throws Exception {
		long first = addSolution(APPROVED);
		long second = addSolution(APPROVED);
		assertEquals(2000, statusCode(relate(first, second)));
		JSONArray related = call(admin, EntityOperation.GET, "/api/v3/solutions/" + first + "/related_solutions", null).getJSONArray("related_solutions");
		assertEquals(1, related.length());
		// The listing returns the relation with the related solution's id nested under relationid.
		assertEquals(second, related.getJSONObject(0).getJSONObject("relationid").getLong("id"));
	}

	@Test
	void refusesSelfRepeatedAndExpiredRelations() throws Exception {
		long first = addSolution(APPROVED);
		long second = addSolution(APPROVED);
		long expired = addSolution(EXPIRED);
		relate(first, second);
		// Relating a solution to itself, repeating a relation, or involving an expired solution on
		// either side all give 4001.
		assertEquals(4001, statusCode(relate(first, first)));
		assertEquals(4001, statusCode(relate(first, second)));
		assertEquals(4001, statusCode(relate(first, expired)));
		assertEquals(4001, statusCode(relate(expired, first)));
		// The reverse direction of an existing pair is accepted, so the repeat check depends on
		// direction.
		assertEquals(2000, statusCode(relate(second, first)));
		JSONObject missing = call(admin, EntityOperation.ADD, "/api/v3/solutions/" + first + "/related_solutions", "{\"related_solution\": {}}");
		// A relation without relationid fails with 4012 and names the field RelationID.
		assertEquals(4012, statusCode(missing));
		assertEquals("RelationID", field(missing));
	}
}
