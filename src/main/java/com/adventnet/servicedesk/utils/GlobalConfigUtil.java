package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The help desk's global settings (table GlobalConfig), by category and parameter.
 */
public class GlobalConfigUtil {

	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The setting's value; null when it is not set.
	 */
	public String getGlobalConfigValue(String category, String parameter) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
		Row row = DataAccessUtil.getInstance().get("GlobalConfig", criteria).getFirstRow("GlobalConfig");
		return row == null ? null : row.getString("PARAMVALUE");
	}
}
