/*
 * Resolves solution status names to ids with one equality lookup on SolutionStatus.STATUSNAME,
 * through a single shared instance.
 */
package com.adventnet.servicedesk.kbase.util;

import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * Details of knowledge base solutions.
 */
public class SolutionDetailsUtil {

	private static final SolutionDetailsUtil INSTANCE = new SolutionDetailsUtil();

	public static SolutionDetailsUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The id of the solution status of this name, or null when there is none.
	 */
	public Long getSolutionStatusId(String statusName) throws Exception {
		// When several statuses share the name, only the first matching row counts.
		return (Long) DataAccessUtil.getInstance().get("SolutionStatus", DataAccessUtil.eq("SolutionStatus", "STATUSNAME", statusName)).getFirstValue("SolutionStatus", "STATUSID");
	}
}
