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
	 * The type of the installed licence; null, as this build installs none.
	 */
	public String getLicenseType() {
		return null;
	}

	public static boolean isMSPLicense() {
		return "MSP".equals(getInstance().getLicenseType());
	}

	public boolean isLoggedInUserRequester() throws Exception {
		return "Requester".equals(getUserType(getUserId()));
	}
}
