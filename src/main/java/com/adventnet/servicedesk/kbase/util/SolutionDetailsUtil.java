package com.adventnet.servicedesk.kbase.util;

import com.adventnet.persistence.Row;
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
		Row status = DataAccessUtil.getInstance().getFirstRow("SolutionStatus", "STATUSNAME", statusName);
		return status == null ? null : status.getLong("STATUSID");
	}
}
