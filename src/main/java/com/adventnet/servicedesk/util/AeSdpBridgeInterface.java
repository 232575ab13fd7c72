/*
 * Declares the single check the API layer needs from the help desk core: whether a technician is
 * online.
 */
package com.adventnet.servicedesk.util;

/**
 * What the API layer asks of the help desk core, through a class loaded by name.
 */
public interface AeSdpBridgeInterface {

	boolean isTechnicianOnline(Long userId, String userType) throws Exception;
}
