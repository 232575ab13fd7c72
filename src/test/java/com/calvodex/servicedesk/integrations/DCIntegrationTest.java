/*
 * Runs the help desk's UEM actions through HelpDeskServer.executeUEMAction against a local HTTP
 * server (UEMServer) that answers from a JSON data file, and checks the JSON replies, the notes
 * written to the request and the external tasks created. start builds one shared data set: three
 * technicians and a requester, three computers in domain CORP with only pc-alpha mapped to agent
 * resource 701, and one request linked to pc-alpha. Before each test, reset restores the data file
 * and rewrites the integration settings row. Tests may therefore change the build number, API key
 * or port without affecting each other, whatever order JUnit picks.
 */
package com.calvodex.servicedesk.integrations;

import static com.calvodex.servicedesk.TestDatabase.insert;
import static com.calvodex.servicedesk.TestDatabase.strings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.HelpDeskServer;
import com.calvodex.servicedesk.TestDatabase;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.uem.UEMServer;

/** The UEM actions as the server's route runs them, against the stand-in UEM server and its data file. */
class DCIntegrationTest {

	/**
	 * Started once for the class on a free port and shut down in stop.
	 */
	private static HttpServer uem;
	/**
	 * Temporary file the UEM server was started with; build() rewrites it mid-test, and the
	 * assertions after each rewrite rely on the server reading the new contents on later calls.
	 */
	private static Path dataFile;
	private static long alice, bob, erin, carol, requestId;

	@BeforeAll
	static void start() throws Exception {
		// The test database must exist before any of the inserts below.
		TestDatabase.setUp();
		dataFile = Files.createTempFile("uem-data", ".json");
		// Port 0 lets the system choose a free port; reset and the status test read the real one
		// back through uem.getAddress().getPort().
		uem = UEMServer.start(0, dataFile);
		// alice and erin get identical rows and roles, so their different outcomes in
		// statusesTellWhyAnActionCannotRun depend only on the login name. bob lacks SDAdmin, and
		// carol is the only user in domain CORP.
		alice = login("alice", "-", "Technician", "SDAdmin");
		bob = login("bob", "-", "Technician");
		erin = login("erin", "-", "Technician", "SDAdmin");
		carol = login("carol", "CORP", "Requester");
		// alpha starts at 0 only so the variable is assigned before the loop fills it.
		long domain = insert("INSERT INTO DomainInfo (DOMAINNAME) VALUES (?)", "CORP"), alpha = 0;
		// pc-alpha comes last, so alpha keeps its id
		for (String[] computer : new String[][] { { "mac-gamma", "macOS 14" }, { "pc-beta", "Windows 10" }, { "pc-alpha", "Windows 11" } }) {
			// Each pass overwrites alpha with the new SystemInfo id, so after the loop it holds
			// the third id, pc-alpha's.
			alpha = insert("INSERT INTO SystemInfo (WORKSTATIONNAME) VALUES (?)", computer[0]);
			insert("INSERT INTO OsInfo (WORKSTATIONID, OSNAME) VALUES (?, ?)", alpha, computer[1]);
			insert("INSERT INTO SystemInfoDomain (WORKSTATIONID, DOMAINID) VALUES (?, ?)", alpha, domain);
		}
		// Only pc-alpha gets an agent id, 701, which is the resourceId/clientId expected in the
		// URLs. mac-gamma, having none, yields "agentnotinstalled" and is left out of
		// getComputersMapped.
		insert("INSERT INTO AssetToOtherApp (WORKSTATIONID, APP_NAME, OTHER_APP_ID) VALUES (?, 'UEM Agent', 701)", alpha);
		// The request belongs to carol and is linked to pc-alpha only; onRequest() attaches its id
		// to action inputs.
		requestId = insert("INSERT INTO WorkOrder (TITLE, REQUESTERID) VALUES ('Printer offline', ?)", carol);
		insert("INSERT INTO WorkOrderToAsset (WORKORDERID, WORKSTATIONID) VALUES (?, ?)", requestId, alpha);
	}

	@AfterAll
	static void stop() {
		uem.stop(0);
	}

	/** The shipped data file, and settings pointing at the stand-in with its administrator's key. */
	@BeforeEach
	void reset() throws Exception {
		// REPLACE_EXISTING is needed because createTempFile already created the file; without it
		// the copy would throw FileAlreadyExistsException.
		Files.copy(Path.of("stubs/uem-data.json"), dataFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Rewritten every time because statusesTellWhyAnActionCannotRun switches to a bad key and
		// then a closed port.
		settings(uem.getAddress().getPort(), "UEM-KEY-ADMIN");
	}

	@Test
	void toolActionsRunOnTheComputerAndNoteTheRequest() throws Exception {
		// The remote control URLs carry the agent id 701, the reason text and rmcRequestId as
		// ticketId.
		JSONObject remote = run(alice, onRequest("action: remotecontrol, computerName: pc-alpha, rmcRequestId: '7', reasonMessage: help"));
		assertTrue(remote.getString("rds_uri").contains("/htmlViewer?resourceId=701&connectReason=help"));
		assertTrue(remote.getString("WorkLogUrl").contains("ticketId=7&resourceID=701"));
		assertTrue(status(alice, onRequest("action: 'system manager', computerName: pc-alpha")).endsWith("/sysmanager?resourceId=701"));
		run(alice, onRequest("action: lock, computerName: pc-alpha"));
		run(alice, onRequest("action: wakeonlan, computerName: pc-beta"));
		run(alice, onRequest("action: chat, computerName: pc-alpha"));
		// Five actions ran on the request but only four notes are expected, so remote control adds
		// none. The spacing around </b> differs per action and must match exactly.
		assertEquals(List.of("system manager action has been successfully initiated for <b>pc-alpha </b>using UEM Server (stand-in)",
				"lock action has been successfully initiated for <b>pc-alpha</b> using UEM Server (stand-in)",
				"wakeonlan action has been successfully initiated for <b>pc-beta</b>  using UEM Server (stand-in)",
				"chat action has been successfully initiated for <b>pc-alpha</b> using UEM Server (stand-in)"),
				strings("SELECT NOTESTEXT FROM WorkOrderNotes WHERE WORKORDERID = ? ORDER BY NOTESID", requestId));
		build(100600);
		remote = run(alice, "{action: remotecontrol, computerName: pc-alpha, rmcRequestId: '7'}");
		assertTrue(remote.getString("rds_uri").contains("/rds?viewerkey="));
		assertTrue(remote.getString("WorkLogUrl").contains("&clientId=701&useTcp=true&useMyComputerGateway=false&displayname=pc-alpha&ticketId=7"));
	}

	@Test
	void lookUpsAnswerTheUsersAndComputers() throws Exception {
		JSONObject chatUsers = run(alice, "{action: getChatUsers, computerName: pc-alpha}");
		assertEquals("carol", chatUsers.getJSONObject("computerList").getJSONObject("502").getString("username"));
		assertTrue(chatUsers.getString("chat_uri").contains("/uems/tools/chat/701/"));
		// carol's id goes in as userId, and both pc-alpha and pc-beta come back as her logged-in
		// computers.
		assertEquals("[pc-alpha, pc-beta]", names(run(alice, "{action: getLoggedInComp, userId: " + carol + "}").getJSONObject("computerList"), "username"));
		// On the request with toolAction Chat, the reply has no workstationnames key at all.
		assertFalse(run(alice, onRequest("action: getComputersforId, toolAction: Chat")).has("workstationnames"));
		assertEquals("[pc-alpha]", names(run(alice, onRequest("action: getComputersMapped")).getJSONObject("computerList"), "ComputerName"));
		assertEquals("[pc-alpha, pc-beta]", names(run(alice, "{action: getComputers, searchString: A, toolAction: Chat}").getJSONObject("computerList"), "ComputerName"));
		assertEquals("[mac-gamma]", names(run(alice, "{action: getWorkstationlist, searchString: mac, ostype: '2'}").getJSONObject("workstationlist"), "WorkstationName"));
		// The prefix "car" matches carol only.
		assertEquals("[carol]", names(run(alice, "{action: getUserList, searchString: car}").getJSONObject("usernamelist"), "userName"));
		build(100600);
		chatUsers = run(alice, "{action: getChatUsers, computerName: pc-alpha}");
		// After the build change, getChatUsers keys its list by user name instead of by number,
		// and dave appears from the data file.
		assertEquals("[carol, dave]", chatUsers.getJSONObject("computerList").keySet().stream().sorted().toList().toString());
		// The same build makes getLoggedInComp refuse with status "build below".
		assertEquals("build below", status(alice, "{action: getLoggedInComp, userId: " + carol + "}"));
	}

	@Test
	void templatesAreListedAndDeployedAsTasksOfTheRequest() throws Exception {
		JSONObject templates = run(alice, onRequest("action: gettemplate"));
		assertEquals("Disable USB storage", templates.getJSONObject("templates").getJSONObject("302").getString("Name"));
		assertEquals("[carol]", names(templates.getJSONObject("usernames"), "userName"));
		// isclose 'true' makes the new task count as a closing task, which is why the query below
		// filters on IS_CLOSE.
		run(alice, onRequest("action: TemplateAction, userName: '', workstation: pc-alpha, templateid: 302, template: 'Disable USB storage', isclose: 'true'"));
		// Reads every parameter of the newest closing task on the request, as NAME=VALUE strings,
		// for example "Status=Ready to deploy".
		List<String> task = strings("SELECT PARAMNAME || '=' || PARAMVALUE FROM ExternalTaskDetails WHERE TASKID = (SELECT MAX(TASKID) FROM WorkOrderToExternalTasks WHERE WORKORDERID = ? AND IS_CLOSE) ORDER BY PARAMNAME", requestId);
		assertEquals(7, task.size());
		assertTrue(task.containsAll(List.of("Template Name=Disable USB storage", "For Workstations=pc-alpha", "Status=Ready to deploy")));
	}

	@Test
	void statusesTellWhyAnActionCannotRun() throws Exception {
		// bob lacks SDAdmin, and the non-admin variant of the status has no "admin" prefix. The
		// same pairing of alice with admin_ statuses and bob with plain ones shows in the auth and
		// server_down checks below.
		assertEquals("usernot available", status(bob, "{action: lock, computerName: pc-alpha}"));
		JSONObject notThere = run(erin, "{action: lock, computerName: pc-alpha}");
		assertEquals("adminusernot available", notThere.getString("sdp_status"));
		assertEquals("Local Authentication", notThere.getString("domainName"));
		// A name absent from the data set gives computernotavailable.
		assertEquals("computernotavailable", status(alice, "{action: lock, computerName: pc-nowhere}"));
		// pc-beta is mapped in the UEM data but reported as not live, so remote control is
		// refused.
		assertEquals("computerisnotlive", status(alice, "{action: remotecontrol, computerName: pc-beta, reasonMessage: help}"));
		assertEquals("agentnotinstalled", status(alice, onRequest("action: TemplateAction, userName: '', workstation: mac-gamma, templateid: 301, template: Wallpaper, isclose: 'false'")));
		// An older build (100100) makes listing computers and templates report
		// admin_incompatiable.
		build(100100);
		assertEquals("admin_incompatiable", status(alice, onRequest("action: getComputersforId, toolAction: Chat")));
		assertEquals("admin_incompatiable", status(alice, onRequest("action: gettemplate")));
		settings(uem.getAddress().getPort(), "NOT-A-KEY");
		// With a bad key, the lock lookup still reports the computer as unavailable rather than an
		// authentication failure.
		assertEquals("computernotavailable", status(alice, "{action: lock, computerName: pc-alpha}"));
		assertEquals("admin_auth_failed", status(alice, onRequest("action: gettemplate")));
		assertEquals("auth_failed", status(bob, onRequest("action: getComputersforId, toolAction: Chat")));
		// Reserves a free port and closes it when the try block ends, so the settings point at a
		// port where nothing listens and the calls after it get the server_down statuses.
		try (ServerSocket closed = new ServerSocket(0)) {
			settings(closed.getLocalPort(), "UEM-KEY-ADMIN");
		}
		assertEquals("admin_server_down", status(alice, onRequest("action: getComputersforId, toolAction: Chat")));
		assertEquals("server_down", status(bob, onRequest("action: gettemplate")));
	}

	/**
	 * Calls the server entry point directly; inputs use the lenient JSON syntax org.json accepts,
	 * with unquoted keys and single quotes.
	 */
	private static JSONObject run(long userId, String input) throws Exception {
		return HelpDeskServer.executeUEMAction(userId, new JSONObject(input));
	}

	private static String onRequest(String fields) {
		// Wraps the field list into an object tied to the shared request; for example "action:
		// lock" becomes "{action: lock, requestId: N}".
		return "{" + fields + ", requestId: " + requestId + "}";
	}

	private static String status(long userId, String input) throws Exception {
		// getString throws if the reply has no sdp_status, so an action that unexpectedly succeeds
		// fails the test here.
		return run(userId, input).getString("sdp_status");
	}

	private static String names(JSONObject list, String field) {
		// Collects one field from each entry of an object keyed by id and sorts the values,
		// because JSONObject key order is not defined; the result looks like "[pc-alpha,
		// pc-beta]".
		return list.keySet().stream().map(k -> list.getJSONObject(k).getString(field)).sorted().toList().toString();
	}

	private static void build(int buildNumber) throws Exception {
		// Read-modify-write of the data file that keeps everything except build_number; reset
		// restores the shipped value.
		Files.writeString(dataFile, new JSONObject(Files.readString(dataFile)).put("build_number", buildNumber).toString());
	}

	private static void settings(int port, String apiKey) throws Exception {
		// MERGE keyed on NAME replaces the single 'UEM Products' row, so repeated calls change its
		// port and key instead of adding rows.
		insert("MERGE INTO IntegrationSettings KEY (NAME) VALUES ('UEM Products', 'http', 'localhost', ?, ?)", port, apiKey);
	}

	private static long login(String name, String domain, String type, String... roles) throws Exception {
		// TestDatabase.addUser creates the user with its type and roles; the AaaLogin row adds the
		// login name and domain the actions look up.
		long userId = TestDatabase.addUser(type, roles);
		insert("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?)", userId, name, domain);
		return userId;
	}
}
