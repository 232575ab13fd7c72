/*
 * Hands out one shared AccountUtil, which finds the account of the current API request's user in
 * RequesterAccountMapping.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The parts of the help desk that serve several organizations (accounts) under an MSP licence.
 */
public class MSPFactory {

	private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();

	public static AccountUtil getAccountUtil() {
		return ACCOUNT_UTIL;
	}

	public static class AccountUtil {

		/**
		 * The account of the current user (table RequesterAccountMapping); null when there is none.
		 */
		public Long getMSPOrganization() throws Exception {
			// The user comes from the thread's APIContext through ServiceDeskUtil.getUserId, which
			// is null on a thread that has no request set.
			Criteria criteria = DataAccessUtil.eq("RequesterAccountMapping", "USER_ID", ServiceDeskUtil.getInstance().getUserId());
			return (Long) DataAccessUtil.getInstance().get("RequesterAccountMapping", criteria).getFirstValue("RequesterAccountMapping", "ACCOUNTID");
		}
	}
}
