package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The workstations among the assets (SystemInfo) and their operating systems (OsInfo).
 */
public class AssetUtil {

	private static final AssetUtil INSTANCE = new AssetUtil();

	public static AssetUtil getInstance() {
		return INSTANCE;
	}

	public Long getWorkstationId(String workstationName) throws Exception {
		Row row = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationName, QueryConstants.EQUAL, false)).getFirstRow("SystemInfo");
		return row == null ? null : row.getLong("WORKSTATIONID");
	}

	public String getOSName(Long workstationId) throws Exception {
		Row row = DataAccessUtil.getInstance().getFirstRow("OsInfo", "WORKSTATIONID", workstationId);
		return row == null ? null : row.getString("OSNAME");
	}
}
