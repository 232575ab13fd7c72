/*
 * Reads workstation data through the shared v3api DataAccessUtil with single-table lookups. A name
 * resolves to a workstation id in SystemInfo, and that id is the key for the OS name in OsInfo.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
		// Matches WORKSTATIONNAME by equality, passing the final false to Criteria as is; when
		// several rows match, only the first row's id comes back.
		return (Long) DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationName, QueryConstants.EQUAL, false)).getFirstValue("SystemInfo", "WORKSTATIONID");
	}

	public String getOSName(Long workstationId) throws Exception {
		return (String) DataAccessUtil.getInstance().get("OsInfo", DataAccessUtil.eq("OsInfo", "WORKSTATIONID", workstationId)).getFirstValue("OsInfo", "OSNAME");
	}
}
