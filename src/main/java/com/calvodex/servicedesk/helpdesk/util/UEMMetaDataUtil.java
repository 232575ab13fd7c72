/*
 * Reads the UEM server's build number from its server info; a failed call or a build_number that
 * is not an integer throws to the caller.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;

/**
 * What the UEM server tells of itself.
 */
public class UEMMetaDataUtil {

	public static int getBuildNumber() throws Exception {
		return DCCommonUtil.getInstance().getDCResponse("/dcapi/server/info", null).getInt("build_number");
	}
}
