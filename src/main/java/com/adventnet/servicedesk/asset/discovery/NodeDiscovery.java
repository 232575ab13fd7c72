/*
 * Looks up the id another application keeps for a workstation, via one shared instance, by reading
 * AssetToOtherApp and taking OTHER_APP_ID from the first matching row.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * Assets as other applications know them (table AssetToOtherApp).
 */
public class NodeDiscovery {

	private static final NodeDiscovery INSTANCE = new NodeDiscovery();

	public static NodeDiscovery getInstance() {
		return INSTANCE;
	}

	/**
	 * The id that the named application gives the workstation, or null.
	 */
	public Long getOtherAppIdForAsset(Long workstationId, String appName) throws Exception {
		// Both conditions must hold, so a row for the same workstation under another application
		// never matches.
		Criteria criteria = DataAccessUtil.eq("AssetToOtherApp", "WORKSTATIONID", workstationId)
				.and(DataAccessUtil.eq("AssetToOtherApp", "APP_NAME", appName));
		return (Long) DataAccessUtil.getInstance().get("AssetToOtherApp", criteria).getFirstValue("AssetToOtherApp", "OTHER_APP_ID");
	}
}
