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
	 * The scheme of the help desk's web address, from system property web.scheme (http).
	 */
	public String getScheme() {
		return System.getProperty("web.scheme", "http");
	}

	/**
	 * The host and port of the help desk's web address, from system property web.url
	 * (localhost and the HTTP port).
	 */
	public String getSDWebUrl() {
		return System.getProperty("web.url", "localhost:" + Integer.getInteger("http.port", 8080));
	}
}
