package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Hashtable;
import java.util.Iterator;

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
		query.addJoin(new Join("AaaUser", "QueueTechnicians", new String[] { "USER_ID" }, new String[] { "TECHNICIANID" }, 2));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(DataAccessUtil.eq("QueueTechnicians", "QUEUEID", Long.valueOf(groupId)));
		Hashtable<Long, String> technicians = new Hashtable<Long, String>();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("AaaUser"); rows.hasNext();) {
			Row row = rows.next();
			technicians.put(row.getLong("USER_ID"), row.getString("FIRST_NAME"));
		}
		return technicians;
	}

	/**
	 * Whether the module is on: its row in ModuleSettings says so.
	 */
	public boolean isModuleEnabled(String moduleName) throws Exception {
		Criteria criteria = DataAccessUtil.eq("ModuleSettings", "MODULENAME", moduleName);
		return Boolean.TRUE.equals(DataAccessUtil.getInstance().get("ModuleSettings", criteria).getFirstValue("ModuleSettings", "ENABLED"));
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
		return System.getProperty("web.url", "localhost:" + Integer.getInteger("http.port", 8080));
	}
}
