/*
 * Identifies the current user from the API request bound to the thread, and reads user facts from
 * AaaUser and AaaLogin through the v3api DataAccessUtil. Role, requester and account checks all
 * build on getUserId, so they depend on a request being set in APIContext. The build facts are
 * fixed values: a service desk build, not an MSP build, with no licence type.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The users of the help desk: who the current user is, and what a user is.
 */
public class ServiceDeskUtil {

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The user of the API request that the current thread serves.
	 */
	public Long getUserId() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Gives null on a thread where no request was set, and isUserContainsRole passes that null
		// into its query unchanged.
		return apiRequest == null ? null : apiRequest.userId;
	}

	/**
	 * "Requester" or "Technician".
	 */
	public String getUserType(Long userId) throws Exception {
		return getUserValue("AaaUser", userId, "USER_TYPE");
	}

	public boolean isUserContainsRole(String roleName) throws Exception {
		// True when at least one AaaUserRole row pairs the current user with the role name.
		return !DataAccessUtil.getInstance().get("AaaUserRole", DataAccessUtil.eq("AaaUserRole", "USER_ID", getUserId()).and(DataAccessUtil.eq("AaaUserRole", "ROLE_NAME", roleName))).isEmpty();
	}

	/**
	 * The technicians who have a login, in id order: id to name.
	 */
	public LinkedHashMap<Long, String> getLoginExistsTechnicians() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		// The join to AaaLogin keeps only technicians that have a login row, and the ascending
		// USER_ID sort sets the LinkedHashMap's order.
		query.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
		query.setCriteria(DataAccessUtil.eq("AaaUser", "USER_TYPE", "Technician"));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true));
		return getUserNames(query, new LinkedHashMap<Long, String>());
	}

	/**
	 * The users that the query selects, id to name, put into the map.
	 */
	static <M extends Map<Long, String>> M getUserNames(SelectQuery query, M users) throws Exception {
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("AaaUser"); rows.hasNext();) {
			Row row = rows.next();
			// Only FIRST_NAME is stored; a later row with the same USER_ID replaces the earlier
			// one, and the map type the caller passes decides the order.
			users.put(row.getLong("USER_ID"), row.getString("FIRST_NAME"));
		}
		return users;
	}

	public boolean isServiceDeskBuild() {
		return true;
	}

	/**
	 * The folder of the attachment files (system property attachment.path), ending in a separator.
	 */
	public String getAttachmentPath() {
		// The default is the absolute path of fileAttachments under the working directory plus a
		// separator; a value set in the property is returned as given.
		return System.getProperty("attachment.path", new File("fileAttachments").getAbsolutePath() + File.separator);
	}

	/**
	 * The time as the API shows it, or the default value when there is none.
	 */
	public static String getTimeAsString(Long time, String defaultValue) {
		// Null, zero and negative times give the default. Other times are formatted in the JVM's
		// default time zone on a 12-hour clock; for example, 86400000 in UTC gives 02/01/1970
		// 12:00 AM.
		return time == null || time <= 0 ? defaultValue : new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date(time));
	}

	public String getUserEMailID(Long userId) throws Exception {
		return getUserValue("AaaUser", userId, "EMAILID");
	}

	public String getUserName(Long userId) throws Exception {
		return getUserValue("AaaUser", userId, "FIRST_NAME");
	}

	/**
	 * A column of the user's row in the table (AaaUser, AaaLogin), or null.
	 */
	private static String getUserValue(String table, Long userId, String column) throws Exception {
		// Takes the first row whose USER_ID matches, so a missing user gives null for any column.
		Row row = DataAccessUtil.getInstance().getFirstRow(table, "USER_ID", userId);
		return row == null ? null : row.getString(column);
	}

	/**
	 * The type of the installed licence; null, as this build installs none.
	 */
	public String getLicenseType() {
		return null;
	}

	/**
	 * Whether this build serves several customers; it does not.
	 */
	public boolean isMSPBuild() {
		return false;
	}

	public String getLoginNameFor(String userId) throws Exception {
		// userId goes through Long.valueOf, so a non-numeric string throws NumberFormatException.
		return getUserValue("AaaLogin", Long.valueOf(userId), "NAME");
	}

	/**
	 * The user's login domain; "-" for a local login.
	 */
	public String getDomainNameForUserId(Long userId) throws Exception {
		return getUserValue("AaaLogin", userId, "DOMAINNAME");
	}

	public static boolean isMSPLicense() {
		// getLicenseType returns null here, so this is always false.
		return "MSP".equals(getInstance().getLicenseType());
	}

	public boolean isLoggedInUserRequester() throws Exception {
		// Compares the stored USER_TYPE exactly, so a different case such as requester does not
		// count.
		return "Requester".equals(getUserType(getUserId()));
	}
}
