/*
 * Looks up one WorkOrder row by its numeric id, turns its REQUESTERID into a login name, and
 * returns that name in an ordered map under the key REQUESTER.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.LinkedHashMap;

/**
 * Details of a request by its id.
 */
public class SDPAPIRequestUtil {

	private static final SDPAPIRequestUtil INSTANCE = new SDPAPIRequestUtil();

	public static SDPAPIRequestUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * REQUESTER: the login name of the request's requester.
	 */
	public LinkedHashMap<String, Object> getRequestDetails(String requestId) throws Exception {
		// requestId must be a decimal number, or Long.valueOf throws NumberFormatException before
		// any lookup is made.
		Row request = DataAccessUtil.getInstance().getFirstRow("WorkOrder", "WORKORDERID", Long.valueOf(requestId));
		LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
		details.put("REQUESTER", ServiceDeskUtil.getInstance().getLoginNameFor(String.valueOf(request.get("REQUESTERID"))));
		return details;
	}
}
