/*
 * Small probes of the integrated UEM server through DCCommonUtil: its product name, whether it
 * answers, and whether the stored key is valid. The two flag probes catch and log every exception,
 * so their callers get false or null instead of an error.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The integrated UEM server: its product name, whether it answers, whether the stored key is good.
 */
public class DCBundlingUtil {

	public static final String DC_USER_AGENT = "HelpDesk-UEM-Integration";
	private static final Logger logger = Logger.getLogger(DCBundlingUtil.class.getName());
	private static final DCBundlingUtil INSTANCE = new DCBundlingUtil();

	public static DCBundlingUtil getInstance() {
		return INSTANCE;
	}

	public static String getDCAPIKey() throws Exception {
		return DCCommonUtil.getInstance().getDCApiKey();
	}

	public String getIntegProdName() throws Exception {
		// Unlike the probes below, this passes every failure up to the caller, including an answer
		// that has no product_name.
		return DCCommonUtil.getInstance().getDCResponse("/dcapi/server/info", null).getString("product_name");
	}

	/**
	 * "true" or "false" as the UEM server judges the stored key; null when it can't be asked.
	 */
	public String requestValidateAPIKey() {
		try {
			// null, not "false", means the server could not be asked or gave no readable valid
			// flag, so callers have three outcomes to tell apart.
			return String.valueOf(DCCommonUtil.getInstance().getDCResponse("/dcapi/server/validateKey", getDCAPIKey()).getBoolean("valid"));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not check the key with the UEM server: " + e);
			return null;
		}
	}

	public boolean testDCConnection() {
		try {
			DCCommonUtil.getInstance().getDCResponse("/dcapi/server/info", null);
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "The UEM server does not answer: " + e);
			return false;
		}
	}
}
