/*
 * Binds an APIRequest to the current thread for ServiceDeskUtil.getUserId to read; it stays set
 * until it is replaced, since nothing here clears it.
 */
package com.calvodex.sdpod.v3api;

/**
 * Holds the API request that the current thread serves.
 */
public class APIContext {

	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<APIRequest>();

	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	public static void setAPIRequest(APIRequest apiRequest) {
		REQUEST.set(apiRequest);
	}
}
