package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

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
		return apiRequest == null ? null : apiRequest.userId;
	}

	/**
	 * "Requester" or "Technician".
	 */
	public String getUserType(Long userId) throws Exception {
		Row user = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaUser");
		return user == null ? null : user.getString("USER_TYPE");
	}

	public boolean isUserContainsRole(String roleName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), getUserId(), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("AaaUserRole", "ROLE_NAME"), roleName, QueryConstants.EQUAL));
		return !DataAccessUtil.getInstance().get("AaaUserRole", criteria).isEmpty();
	}

	/**
	 * The type of the installed licence; null, as no licence ships.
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
		Row login = getLogin(Long.valueOf(userId));
		return login == null ? null : login.getString("NAME");
	}

	/**
	 * The user's login domain; "-" for a local login.
	 */
	public String getDomainNameForUserId(Long userId) throws Exception {
		Row login = getLogin(userId);
		return login == null ? null : login.getString("DOMAINNAME");
	}

	private Row getLogin(Long userId) throws Exception {
		return DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
	}
}
