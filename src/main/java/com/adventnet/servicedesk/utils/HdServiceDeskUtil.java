package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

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
	 * Whether the module is on: its row in ModuleSettings says so.
	 */
	public boolean isModuleEnabled(String moduleName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ModuleSettings", "MODULENAME"), moduleName, QueryConstants.EQUAL);
		return Boolean.TRUE.equals(DataAccessUtil.getInstance().get("ModuleSettings", criteria).getFirstValue("ModuleSettings", "ENABLED"));
	}
}
