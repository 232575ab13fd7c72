/*
 * Gives other modules the operating system name of a workstation by passing straight through to
 * AssetUtil's OsInfo lookup.
 */
package com.adventnet.servicedesk.common.util;

import com.adventnet.servicedesk.asset.util.AssetUtil;

/**
 * Asset details that several modules read.
 */
public class CommonAssetUtil {

	private static final CommonAssetUtil INSTANCE = new CommonAssetUtil();

	public static CommonAssetUtil getInstance() {
		return INSTANCE;
	}

	public String getOSName(Long workstationId) throws Exception {
		return AssetUtil.getInstance().getOSName(workstationId);
	}
}
