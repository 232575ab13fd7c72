/*
 * Looks up the UEM key of the current help desk user. It reads the user's login and domain names,
 * asks the UEM server using the stored key, and turns a refusal into a DCAPIException carrying the
 * server's text.
 */
package com.calvodex.servicedesk.asset.dc;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import org.json.JSONObject;

/**
 * Asks the UEM server, with the stored key, for the key of the current help desk user.
 */
public class DCAPIChannel {

	private static final DCAPIChannel INSTANCE = new DCAPIChannel();

	public static DCAPIChannel getInstance() {
		return INSTANCE;
	}

	/**
	 * The UEM key of the user of the same login name and domain; DCAPIException with the
	 * server's message when it refuses (no such user there among them).
	 */
	public String getAPIKeyOfDCForUser() throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		String loginName = ServiceDeskUtil.getInstance().getLoginNameFor(String.valueOf(userId));
		String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
		JSONObject answer = DCCommonUtil.getInstance().getDCResponse("/dcapi/users/apiKey?loginName=" + XSSEncoder.getInstance().encodeURL(loginName)
				+ "&domainName=" + XSSEncoder.getInstance().encodeURL(domainName), DCBundlingUtil.getDCAPIKey());
		// An answer with error_description counts as a refusal; any other answer must carry
		// api_key, or getString throws JSONException.
		if (answer.has("error_description")) {
			throw new DCAPIException(answer.getString("error_description"));
		}
		return answer.getString("api_key");
	}
}
