/*
 * Checks the general API path for solutions through TestDatabase.call: permission and reference
 * refusals first, then listing with search and paging, editing and deleting. Both tests share the
 * users made once in setUp and every solution either test adds, so lists and counts depend on what
 * is already stored.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.servicedesk.TestDatabase.call;
import static com.calvodex.servicedesk.TestDatabase.statusCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.TestDatabase;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APIFrameworkUtilTest {

	/**
	 * Made once for the class: admin holds SDAdmin, requester no role.
	 */
	private static long admin, requester;

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.setUp();
		admin = TestDatabase.addUser("Technician", "SDAdmin");
		requester = TestDatabase.addUser("Requester");
	}

	/**
	 * Adds a solution as admin with the given title and status id and returns its id; the JSON is
	 * quoted by hand, so the title must hold no quote marks.
	 */
	private static long addSolution(String title, long status) throws Exception {
		JSONObject result = call(admin, EntityOperation.ADD, "/api/v3/solutions", "{\"solution\": {\"title\": \"" + title + "\", \"status\": {\"id\": " + status + "}}}");
		return result.getJSONObject("solution").getLong("id");
	}

	@Test
	void refusesWhatTheRulesDoNotAllow() throws Exception {
		long solution = addSolution("Printer", 3);
		// A requester may read a solution but not add one.
		assertEquals(4002, statusCode(call(requester, EntityOperation.ADD, "/api/v3/solutions", "{\"solution\": {\"title\": \"Mine\"}}")));
		assertEquals(2000, statusCode(call(requester, EntityOperation.GET, "/api/v3/solutions/" + solution, null)));
		// Parent id 999999, which the test never made, gives 4007; a real parent with an unknown
		// referred id gives 4001 instead.
		assertEquals(4007, statusCode(call(admin, EntityOperation.ADD, "/api/v3/solutions/999999/related_solutions", "{\"related_solution\": {\"relationid\": {\"id\": " + solution + "}}}")));
		JSONObject unknownRefer = call(admin, EntityOperation.ADD, "/api/v3/solutions/" + solution + "/related_solutions", "{\"related_solution\": {\"relationid\": {\"id\": 999999}}}");
		assertEquals(4001, statusCode(unknownRefer));
		assertEquals(4007, statusCode(call(admin, EntityOperation.UPDATE, "/api/v3/solutions/" + solution + "/approve", "{}")));
		// Navigation info for an unknown entity throws instead of returning, with status code
		// 4007.
		assertEquals(4007, assertThrows(SDPAPIException.class, () -> APIFrameworkUtil.getNavigationInfo("/api/v3/nothing/1")).getStatusCode());
	}

	@Test
	void listsEditsAndDeletes() throws Exception {
		long solution = addSolution("Scanner", 1);
		addSolution("Scanner driver", 5);
		// Searches for status id 1 with one row per page; the status-5 solution added next never
		// matches.
		JSONObject listInfo = new JSONObject().put("row_count", 1).put("search_criteria", new JSONObject().put("field", "status").put("condition", "is").put("value", new JSONObject().put("id", 1)));
		JSONObject page = call(admin, EntityOperation.GET, "/api/v3/solutions", new JSONObject().put("list_info", listInfo).toString());
		assertEquals(solution, page.getJSONArray("solutions").getJSONObject(0).getLong("id"));
		// A second status-1 solution gives two matches for a one-row page, so has_more_rows turns
		// true.
		addSolution("Scanner setup", 1);
		page = call(admin, EntityOperation.GET, "/api/v3/solutions", new JSONObject().put("list_info", listInfo).toString());
		assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));

		// A partial update changes only the status; the title stays and the reply names status 3
		// Approved.
		JSONObject edited = call(admin, EntityOperation.UPDATE, "/api/v3/solutions/" + solution, "{\"solution\": {\"status\": {\"id\": 3}}}");
		assertEquals("Scanner", edited.getJSONObject("solution").getString("title"));
		assertEquals("Approved", edited.getJSONObject("solution").getJSONObject("status").getString("name"));
		assertEquals(2000, statusCode(call(admin, EntityOperation.DELETE, "/api/v3/solutions/" + solution, null)));
		// After the delete the same GET answers 4007.
		assertEquals(4007, statusCode(call(admin, EntityOperation.GET, "/api/v3/solutions/" + solution, null)));
	}
}
