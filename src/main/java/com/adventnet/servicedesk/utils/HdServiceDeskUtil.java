package com.adventnet.servicedesk.utils;

/**
 * Help desk settings and checks of the current user.
 */
public class HdServiceDeskUtil {

	private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

	public static HdServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	public boolean isSDAdmin() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	/**
	 * The user's login name.
	 */
	public String getUserName(Long userId) throws Exception {
		return ServiceDeskUtil.getInstance().getLoginNameFor(String.valueOf(userId));
	}
}
