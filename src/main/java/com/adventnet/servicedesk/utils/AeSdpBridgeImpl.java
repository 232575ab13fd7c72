/*
 * Implements the bridge by delegating the online check to the shared TechnicianAvailabilityUtil
 * instance, passing the id and type through unchanged.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;

/**
 * The help desk core's side of {@link AeSdpBridgeInterface}.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

	@Override
	public boolean isTechnicianOnline(Long userId, String userType) throws Exception {
		return TechnicianAvailabilityUtil.getInstance().isTechnicianOnline(userId, userType);
	}
}
