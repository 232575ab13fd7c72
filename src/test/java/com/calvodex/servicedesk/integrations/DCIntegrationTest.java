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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.uem.UEMServer;

/**
 * The UEM actions as the server's route runs them, against the stand-in UEM server and its data file.
 */
public class DCIntegrationTest {

	private static HttpServer uem;
	private static Path dataFile;
	private static long alice, bob, erin, carol, requestId;

	@BeforeAll
	public static void start() throws Exception {
		TestDatabase.setUp();
		dataFile = Files.createTempFile("uem-data", ".json");
		uem = UEMServer.start(0, dataFile);
		alice = login(TestDatabase.addUser("Technician", "SDAdmin"), "alice", "-");
		bob = login(TestDatabase.addUser("Technician"), "bob", "-");
		erin = login(TestDatabase.addUser("Technician", "SDAdmin"), "erin", "-");
		carol = login(TestDatabase.addUser("Requester"), "carol", "CORP");
		long domain = insert("INSERT INTO DomainInfo (DOMAINNAME) VALUES (?)", "CORP");
		List<Long> computers = new ArrayList<Long>();
		for (String[] computer : new String[][] { { "pc-alpha", "Windows 11" }, { "pc-beta", "Windows 10" }, { "mac-gamma", "macOS 14" } }) {
			long id = insert("INSERT INTO SystemInfo (WORKSTATIONNAME) VALUES (?)", computer[0]);
			insert("INSERT INTO OsInfo (WORKSTATIONID, OSNAME) VALUES (?, ?)", id, computer[1]);
			insert("INSERT INTO SystemInfoDomain (WORKSTATIONID, DOMAINID) VALUES (?, ?)", id, domain);
			computers.add(id);
		}
		insert("INSERT INTO AssetToOtherApp (WORKSTATIONID, APP_NAME, OTHER_APP_ID) VALUES (?, 'UEM Agent', 701)", computers.get(0));
		requestId = insert("INSERT INTO WorkOrder (TITLE, REQUESTERID) VALUES ('Printer offline', ?)", carol);
		insert("INSERT INTO WorkOrderToAsset (WORKORDERID, WORKSTATIONID) VALUES (?, ?)", requestId, computers.get(0));
	}

	@AfterAll
	public static void stop() {
		uem.stop(0);
	}

	/**
	 * The shipped data file and settings that point at the stand-in with its administrator's key.
	 */
	@BeforeEach
	public void reset() throws Exception {
		Files.copy(Path.of("stubs/uem-data.json"), dataFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		settings(uem.getAddress().getPort(), "UEM-KEY-ADMIN");
	}

	@Test
	public void toolActionsRunOnTheComputerAndNoteTheRequest() throws Exception {
		JSONObject remote = run(alice, "{'action': 'remotecontrol', 'computerName': 'pc-alpha', 'requestId': " + requestId + ", 'rmcRequestId': '7', 'reasonMessage': 'help'}");
		assertTrue(remote.getString("rds_uri").contains("/htmlViewer?resourceId=701&connectReason=help"), remote.toString());
		assertTrue(remote.getString("WorkLogUrl").contains("ticketId=7&resourceID=701"));
		assertTrue(run(alice, "{'action': 'system manager', 'computerName': 'pc-alpha', 'requestId': " + requestId + "}").getString("sdp_status").endsWith("/sysmanager?resourceId=701"));
		assertEquals("success", run(alice, "{'action': 'lock', 'computerName': 'pc-alpha', 'requestId': " + requestId + "}").getString("sdp_status"));
		assertEquals("success", run(alice, "{'action': 'wakeonlan', 'computerName': 'pc-beta', 'requestId': " + requestId + "}").getString("sdp_status"));
		run(alice, "{'action': 'chat', 'computerName': 'pc-alpha', 'requestId': " + requestId + "}");
		assertEquals(List.of("system manager action has been successfully initiated for <b>pc-alpha </b>using UEM Server (stand-in)",
				"lock action has been successfully initiated for <b>pc-alpha</b> using UEM Server (stand-in)",
				"wakeonlan action has been successfully initiated for <b>pc-beta</b>  using UEM Server (stand-in)",
				"chat action has been successfully initiated for <b>pc-alpha</b> using UEM Server (stand-in)"),
				strings("SELECT NOTESTEXT FROM WorkOrderNotes WHERE WORKORDERID = ? ORDER BY NOTESID", requestId));
		build(100600);
		remote = run(alice, "{'action': 'remotecontrol', 'computerName': 'pc-alpha', 'rmcRequestId': '7'}");
		assertTrue(remote.getString("rds_uri").contains("/rds?viewerkey="), remote.toString());
		assertTrue(remote.getString("WorkLogUrl").contains("&clientId=701&useTcp=true&useMyComputerGateway=false&displayname=pc-alpha&ticketId=7"));
	}

	@Test
	public void lookUpsAnswerTheUsersAndComputers() throws Exception {
		JSONObject chatUsers = run(alice, "{'action': 'getChatUsers', 'computerName': 'pc-alpha'}");
		assertEquals("carol", chatUsers.getJSONObject("computerList").getJSONObject("502").getString("username"));
		assertTrue(chatUsers.getString("chat_uri").contains("/uems/tools/chat/701/"));
		assertEquals("[pc-alpha, pc-beta]", names(run(alice, "{'action': 'getLoggedInComp', 'userId': " + carol + "}").getJSONObject("computerList"), "username"));
		assertFalse(run(alice, "{'action': 'getComputersforId', 'toolAction': 'Chat', 'requestId': " + requestId + "}").has("workstationnames"));
		assertEquals("[pc-alpha]", names(run(alice, "{'action': 'getComputersMapped', 'requestId': " + requestId + "}").getJSONObject("computerList"), "ComputerName"));
		assertEquals("[pc-alpha, pc-beta]", names(run(alice, "{'action': 'getComputers', 'searchString': 'A', 'toolAction': 'Chat'}").getJSONObject("computerList"), "ComputerName"));
		assertEquals("[mac-gamma]", names(run(alice, "{'action': 'getWorkstationlist', 'searchString': 'mac', 'ostype': '2'}").getJSONObject("workstationlist"), "WorkstationName"));
		assertEquals("[carol]", names(run(alice, "{'action': 'getUserList', 'searchString': 'car'}").getJSONObject("usernamelist"), "userName"));
		build(100600);
		chatUsers = run(alice, "{'action': 'getChatUsers', 'computerName': 'pc-alpha'}");
		assertEquals("[carol, dave]", chatUsers.getJSONObject("computerList").keySet().stream().sorted().toList().toString());
		assertFalse(chatUsers.has("chat_uri"));
		assertEquals("build below", run(alice, "{'action': 'getLoggedInComp', 'userId': " + carol + "}").getString("sdp_status"));
	}

	@Test
	public void templatesAreListedAndDeployedAsTasksOfTheRequest() throws Exception {
		JSONObject templates = run(alice, "{'action': 'gettemplate', 'requestId': " + requestId + "}");
		assertEquals("Disable USB storage", templates.getJSONObject("templates").getJSONObject("302").getString("Name"));
		assertEquals("[carol]", names(templates.getJSONObject("usernames"), "userName"));
		assertEquals("success", run(alice, "{'action': 'TemplateAction', 'userName': '', 'workstation': 'pc-alpha', 'templateid': 302, 'template': 'Disable USB storage', 'isclose': 'true', 'requestId': " + requestId + "}").getString("sdp_status"));
		List<String> task = strings("SELECT PARAMNAME || '=' || PARAMVALUE FROM ExternalTaskDetails WHERE TASKID = (SELECT MAX(TASKID) FROM WorkOrderToExternalTasks WHERE WORKORDERID = ? AND IS_CLOSE) ORDER BY PARAMNAME", requestId);
		assertEquals(7, task.size(), task.toString());
		assertTrue(task.containsAll(List.of("Template Name=Disable USB storage", "For Workstations=pc-alpha", "Status=Ready to deploy")), task.toString());
	}

	@Test
	public void statusesTellWhyAnActionCannotRun() throws Exception {
		assertEquals("usernot available", run(bob, "{'action': 'lock', 'computerName': 'pc-alpha'}").getString("sdp_status"));
		JSONObject notThere = run(erin, "{'action': 'lock', 'computerName': 'pc-alpha'}");
		assertEquals("adminusernot available", notThere.getString("sdp_status"));
		assertEquals("Local Authentication", notThere.getString("domainName"));
		assertEquals("computernotavailable", run(alice, "{'action': 'lock', 'computerName': 'pc-nowhere'}").getString("sdp_status"));
		assertEquals("computerisnotlive", run(alice, "{'action': 'remotecontrol', 'computerName': 'pc-beta', 'reasonMessage': 'help'}").getString("sdp_status"));
		assertEquals("agentnotinstalled", run(alice, "{'action': 'TemplateAction', 'userName': '', 'workstation': 'mac-gamma', 'templateid': 301, 'template': 'Wallpaper', 'isclose': 'false', 'requestId': " + requestId + "}").getString("sdp_status"));
		build(100100);
		assertEquals("admin_incompatiable", run(alice, "{'action': 'getComputersforId', 'toolAction': 'Chat', 'requestId': " + requestId + "}").getString("sdp_status"));
		assertEquals("admin_incompatiable", run(alice, "{'action': 'gettemplate', 'requestId': " + requestId + "}").getString("sdp_status"));
		settings(uem.getAddress().getPort(), "NOT-A-KEY");
		assertEquals("admin_auth_failed", run(alice, "{'action': 'gettemplate', 'requestId': " + requestId + "}").getString("sdp_status"));
		assertEquals("auth_failed", run(bob, "{'action': 'getComputersforId', 'toolAction': 'Chat', 'requestId': " + requestId + "}").getString("sdp_status"));
		try (ServerSocket closed = new ServerSocket(0)) {
			settings(closed.getLocalPort(), "UEM-KEY-ADMIN");
		}
		assertEquals("admin_server_down", run(alice, "{'action': 'getComputersforId', 'toolAction': 'Chat', 'requestId': " + requestId + "}").getString("sdp_status"));
		assertEquals("server_down", run(bob, "{'action': 'gettemplate', 'requestId': " + requestId + "}").getString("sdp_status"));
	}

	private static JSONObject run(long userId, String input) throws Exception {
		return HelpDeskServer.executeUEMAction(userId, new JSONObject(input));
	}

	private static String names(JSONObject list, String field) {
		return list.keySet().stream().map(k -> list.getJSONObject(k).getString(field)).sorted().toList().toString();
	}

	private static void build(int buildNumber) throws Exception {
		Files.writeString(dataFile, new JSONObject(Files.readString(dataFile)).put("build_number", buildNumber).toString());
	}

	private static void settings(int port, String apiKey) throws Exception {
		insert("MERGE INTO IntegrationSettings KEY (NAME) VALUES ('UEM Products', 'http', 'localhost', ?, ?)", port, apiKey);
	}

	private static long login(long userId, String name, String domain) throws Exception {
		insert("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?)", userId, name, domain);
		return userId;
	}
}
