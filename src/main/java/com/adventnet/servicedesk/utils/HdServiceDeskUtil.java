/*
 * Answers help desk questions either by delegating to ServiceDeskUtil or by direct queries. The
 * admin check tests the current user's roles, group technicians come from AaaUser joined with
 * QueueTechnicians, and the web address parts come from system properties with defaults.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Hashtable;

/**
 * Help desk settings and checks of the current user.
 */
public class HdServiceDeskUtil {

	private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

	public static HdServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	public boolean isSDAdmin() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	/**
	 * The technicians of the support group: id to name.
	 */
	public Hashtable<Long, String> getQueueTechnicians(String groupId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		// Joining USER_ID to QueueTechnicians.TECHNICIANID keeps only users listed as technicians
		// of a group.
		query.addJoin(new Join("AaaUser", "QueueTechnicians", new String[] { "USER_ID" }, new String[] { "TECHNICIANID" }, 2));
		// groupId is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException
		// before any query runs.
		query.setCriteria(DataAccessUtil.eq("QueueTechnicians", "QUEUEID", Long.valueOf(groupId)));
		return ServiceDeskUtil.getUserNames(query, new Hashtable<Long, String>());
	}

	/**
	 * Whether the module is on: its row in ModuleSettings says so.
	 */
	public boolean isModuleEnabled(String moduleName) throws Exception {
		// Boolean.TRUE.equals gives false when ENABLED comes back null, instead of failing on
		// unboxing.
		return Boolean.TRUE.equals(DataAccessUtil.getInstance().get("ModuleSettings", DataAccessUtil.eq("ModuleSettings", "MODULENAME", moduleName)).getFirstValue("ModuleSettings", "ENABLED"));
	}

	/**
	 * The user's login name.
	 */
	public String getUserName(Long userId) throws Exception {
		return ServiceDeskUtil.getInstance().getLoginNameFor(String.valueOf(userId));
	}

	/**
	 * The scheme of the help desk's web address, from system property web.scheme (http).
	 */
	public String getScheme() {
		return System.getProperty("web.scheme", "http");
	}

	/**
	 * The host and port of the help desk's web address, from system property web.url
	 * (localhost and the HTTP port).
	 */
	public String getSDWebUrl() {
		// With neither property set the result is localhost:8080; with only http.port=9090 set it
		// is localhost:9090.
		return System.getProperty("web.url", "localhost:" + Integer.getInteger("http.port", 8080));
	}
}
