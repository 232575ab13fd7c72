/*
 * Runs remote-management actions on a managed computer server on behalf of the signed-in help-desk
 * user, and answers with a status JSON for the caller to render. execute reads an action name from
 * the request data, resolves a per-thread API key for the user, then branches. Device actions
 * (chat users, remote control, system manager, power actions, wake-on-lan) first resolve the
 * computer through getComputerAvailabeStatus and then call the server's HTTP API. Listing and
 * template actions query local tables (SystemInfo, OsInfo, AaaLogin) or the server, and template
 * deployment also writes ExternalTask rows. Every HTTP helper reads the server base URL from
 * IntegrationUtil and sends either the thread's user key or the shared key from getDCAPIKey. The
 * thread-local key is cleared in execute's finally block, so helpers that call getUserAPIKey rely
 * on running inside execute.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends DefaultActionInterface so the action-plugin executor can call execute with ExecutorData.
 * Per-call data lives in locals and in the ThreadLocal key; the static fields (the shared instance
 * and the API version) are visible to every thread.
 */
public class DCIntegration extends DefaultActionInterface {
	
	/**
	 * Shared instance, created lazily by getInstance and read by getUserAPIKey as a key fallback.
	 */
	private static DCIntegration dcIntegration = null;
	private static Logger logger = Logger.getLogger(DCIntegration.class.getName());
	/**
	 * Last key stored by setUserAPIKey on this instance. getUserAPIKey only reads it through
	 * getInstance(), and only when the current thread has no ThreadLocal entry, for example after
	 * execute's finally has removed it.
	 */
	public String desktopCentralAPI = null;
	 /**
	  * Version segment placed in every "/api/<version>/..." path. It is static and mutable:
	  * getDesktopCentralAPIVersion overwrites it for all threads, so a build check made in one
	  * call changes the paths later calls build.
	  */
	 public static String desktopCentralAPIVersion = "1.3";
	/**
	 * Holds the API key of the user served by the current thread, wrapped in a one-element array.
	 * This lets a stored null key be told apart from "nothing stored".
	 */
	private static final ThreadLocal<String[]> userAPIKey = new ThreadLocal<String[]>();
	
	/**
	 * Writes the key to both the instance field and the thread slot. A null key is stored as
	 * {null}, so getUserAPIKey then returns null instead of falling back to the instance field.
	 */
	private void setUserAPIKey(String apiKey){
		desktopCentralAPI = apiKey;
		userAPIKey.set(new String[]{apiKey});
	}
	
	/**
	 * Prefers the thread's own key. When the slot is empty (never set, or removed at the end of
	 * execute), it returns the desktopCentralAPI field of the shared instance.
	 */
	private static String getUserAPIKey(){
		String[] apiKey = userAPIKey.get();
		return apiKey != null ? apiKey[0] : getInstance().desktopCentralAPI;
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static DCIntegration getInstance(){
		if(dcIntegration==null){
			dcIntegration = new DCIntegration();
		}
		return dcIntegration;
	}
	
	/**
	 * Dispatches on dataJson "action", compared case-insensitively, and always returns resultJson.
	 * An action no branch knows, or an exception caught by the outer catch, yields whatever was
	 * put so far, often an empty object. Early returns inside the try still pass through finally,
	 * which clears the thread key.
	 */
	@Override
	public JSONObject execute(ExecutorData data) throws Exception {
		// Used only by the power and wake-on-lan branches, which build their POST request inline
		// instead of going through a helper.
		HttpClient httpClient=null;
		PostMethod method=null;
		StringRequestEntity entity=null;
		JSONObject resultJson = new JSONObject();
		try {
			JSONObject dataJson=data.getHtmlDataJson();
			String action=dataJson.getString("action");
			String licenseType = null;
			Long userIdforSDP = null;
			String userNameforSDP = null;
			String domainNameforSDP = null;
			String URL = null;
			// Collects protocol, host and port of the integration configuration. The getComputers
			// and getWorkstationlist branches add a "servlet" entry before handing it to
			// DCUtil.commonAPICallDC.
			Properties URLProp = new Properties();		
			Long requestId = null;
			// Server build number. It stays 0 when the basic lookups below fail, and then every
			// threshold check takes its lower-build path: getComputersforId reports incompatible
			// and getLoggedInComp reports "build below".
			int compatablity = 0;
			// All basic lookups share one try. A failure part way through leaves the later values
			// null, for example URL, which the power branches prepend to their request path, or
			// licenseType, which several branches treat as the standard license.
			try{
				licenseType = ServiceDeskUtil.getInstance().getLicenseType();
				userIdforSDP = ServiceDeskUtil.getInstance().getUserId();
				userNameforSDP = HdServiceDeskUtil.getInstance().getUserName(userIdforSDP);
				domainNameforSDP = ServiceDeskUtil.getInstance().getDomainNameForUserId(userIdforSDP);
				URL = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
				JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
				URLProp.put("protocol",dcAppJSON.get("protocol").toString());
				URLProp.put("hostName",dcAppJSON.get("server").toString());
				URLProp.put("port",dcAppJSON.get("port").toString());
				compatablity = UEMMetaDataUtil.getBuildNumber();
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "Error while getting the Basic details "+e);
			}
			
			// The chat action writes its request note before the API-key check below. The note is
			// therefore recorded even when the user turns out to be unknown to the server, and no
			// later branch handles "chat".
			if(action.equalsIgnoreCase("chat")){
				String workstationNameforDC = dataJson.getString("computerName");
				if(dataJson.has("requestId") && !dataJson.isNull("requestId")){
					requestId = dataJson.getLong("requestId");
				}
				String notesText = action;
				// The computer name and product name are HTML-encoded because the note text is
				// HTML that wraps the computer name in <b>.
				notesText += " action has been successfully initiated for <b>"+XSSEncoder.getInstance().encodeHTML(workstationNameforDC)+"</b> using "+XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName());
				if(requestId != null && workstationNameforDC != null){
					RequestNotesAPIUtil.getInstance().addNotes(requestId, notesText, userIdforSDP, "true", "no");
				}
			}
			// Decides whether the admin or the non-admin variant of each status string is returned
			// later.
			boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
			// Fetches the user's key fresh for this call and stores it for this thread. Every
			// later helper that calls getUserAPIKey sends this key as its Authorization header.
			setUserAPIKey(getAPIKeyforUser());
			// getAPIKeyforUser returns this sentinel text when the server reports the user as
			// absent. The branch returns the user name and domain so the caller can show who is
			// missing.
			if(("User is not in DesktopCentral").equalsIgnoreCase(getUserAPIKey())){
				resultJson.put("userName", userNameforSDP);
				// A domain of "-" is reported as Local Authentication. The getUserList branch
				// filters out the same "-" value to leave only domain logins.
				if(domainNameforSDP.equalsIgnoreCase("-")){
					domainNameforSDP = "Local Authentication";
				}
				resultJson.put("domainName", domainNameforSDP);
				if(isAdmin){
					resultJson.put("sdp_status", "adminusernot available");
				}
				else{
					resultJson.put("sdp_status", "usernot available");
				}
				return resultJson;
			}
			
			if(action.equalsIgnoreCase("getChatUsers")){
				String workstationNameforDC = dataJson.getString("computerName");
				// The result has resource_id and computer_live_status when the computer was found.
				// It has sdp_status when the key refresh found the user missing, and otherwise
				// carries neither key, which leads to computernotavailable below.
				JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,getUserAPIKey());
				String response = null;
				String resource_id = null;
				int computerLiveStatus = 0;
				if(computerStatus.has("resource_id") && computerStatus.has("computer_live_status")){
					resource_id=String.valueOf(computerStatus.get("resource_id"));
					// getComputerAvailabeStatus stores the live status as a String. getInt parses
					// it, so a stored "1" counts as live.
					computerLiveStatus = computerStatus.getInt("computer_live_status");
					if(computerLiveStatus == 1){
						HashMap map=new HashMap();
						JSONObject userJSON = null;
						JSONArray userArray = null;
						JSONObject resuljs = new JSONObject();
						// Servers below build 100677 are asked through the older /api servlet via
						// the URLConnection-based getResponseFromDC. Newer builds use the /dcapi
						// tools endpoint through getAPIResponse.
						if(compatablity < 100677){
							String servletURL = "/api/"+desktopCentralAPIVersion+"/userManagement/users/getUsersforComputer?resourceId="+resource_id;
							response = getResponseFromDC(servletURL);
						JSONObject responsefromDC = new JSONObject(response);
						// Any server-side error_code ends the branch as failed, with the code and
						// description copied into the result.
						if(responsefromDC.has("error_code")){
							resultJson.put("sdp_status","failed");
							resultJson.put("error_code",String.valueOf(responsefromDC.get("error_code")));
							resultJson.put("error_description",String.valueOf(responsefromDC.get("error_description")));
							return resultJson;
						}
						JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
						userJSON = responseJSON.getJSONObject("users");
						// This exact MESSAGE text means the computer has no users, and is reported
						// as "User not available".
						if(userJSON.has("MESSAGE")){
							String errorMessage = userJSON.getString("MESSAGE");
							if(errorMessage.equalsIgnoreCase("User is not available for that computer")){
								resultJson.put("sdp_status", "User not available");
								return resultJson;
							}
						}
						// The users object holds one array per computer, keyed by the resource id
						// sent in the query.
						userArray = userJSON.getJSONArray(resource_id);
						if(userArray.length() > 0){
							try{
								JSONObject value;
								int i=0;
								while((value=userArray.getJSONObject(i)) != null){
									// Each array element supplies resourceID and name; the user
									// name becomes the key in resuljs.
									String userId = String.valueOf(value.get("resourceID"));
									String userName = value.getString("name");
									map.put("userresourceId", userId);
									map.put("username", userName);
									resuljs.put(userName, map);
									i++;
								}
							}
							catch(Exception e){
								logger.log(Level.SEVERE, "Error while getting the chat users for particular computer from SDP"+e);
							}
						}
						}
						else{
							// The newer endpoint answers with a resourceUsers object mapping user
							// names to resource ids. getDatafromResponse turns it into entries
							// keyed by resource id.
							String servletURL = "/dcapi/tools/"+resource_id+"/resourceUsers?";
							 response = getAPIResponse(servletURL);
							// A null or empty response leaves resuljs empty, which the count check
							// below reports as "User not available".
							if (response != null && !response.isEmpty() ){
								JSONObject resourceUsers = (new JSONObject(response)).optJSONObject("resourceUsers");
								if(resourceUsers == null ){
									resultJson.put("sdp_status", "User not available");
									return resultJson;
								}
								 resuljs = getDatafromResponse(resourceUsers);
							}
						}
						// The status depends on how many users were found: 1 gives onlyoneuser, 0
						// gives "User not available", and 2 or more give success.
						if(resuljs.length()==1){
							resultJson.put("sdp_status", "onlyoneuser");
						}
						else if(resuljs.length()==0){
							resultJson.put("sdp_status", "User not available");
						}
						else{
							resultJson.put("sdp_status", "success");
						}
						if(compatablity >= 100677){
							// getToolBaseUrl makes its own HTTP call for the gateway port. The
							// loggedOnUserName parameter is left empty here, whereas
							// getLoggedInComp fills it with the requester's login name.
							String chat_uri = getToolBaseUrl()+"/webclient#/uems/tools/chat/"+resource_id+"/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=";
							resultJson.put("chat_uri", chat_uri);
						}
						resultJson.put("computerList", resuljs);
					}
					else{
						resultJson.put("sdp_status", "computerisnotlive");
					}
				}
				else if(computerStatus.has("sdp_status")){
					String sdpStatus = computerStatus.getString("sdp_status");
					if(sdpStatus.equalsIgnoreCase("adminusernot available")){
						resultJson.put("sdp_status", "adminusernot available");
					}
					else{
						resultJson.put("sdp_status", "usernot available");
					}					
				}
				else{
					resultJson.put("sdp_status", "computernotavailable");
				}
			}
			else if(action.equalsIgnoreCase("getLoggedInComp")){
				// The user id is turned into a String and then into a Long for the domain lookup.
				// A non-numeric value throws, and the outer catch then returns an empty result.
				String userId = String.valueOf(dataJson.get("userId"));
				String loginName = ServiceDeskUtil.getInstance().getLoginNameFor(userId);
				String requesterDomainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(new Long(userId));
				// The null check on the login name comes after the domain lookup, so a failing
				// domain lookup still ends in the outer catch.
				if(loginName == null){
					resultJson.put("sdp_status", "No loginName");
					return resultJson;
				}
				// Only builds at or above 100677 can list a user's logged-in computers. Older
				// builds get "build below" together with the requester's login name.
				if(compatablity >= 100677){
					String servletURL = "/dcapi/tools/chat/computerNames?domainName="+requesterDomainName+"&loginName="+loginName;
					String response = null;
					JSONObject resuljs = new JSONObject();
					response = getAPIResponse(servletURL);
					if (response != null ){
						JSONObject responseJson = new JSONObject(response);
						// optLong gives 0 when userResourceID is missing or not numeric, so either
						// case is reported as "User not in product".
						Long userResourceID = responseJson.optLong("userResourceID");
						if(userResourceID == 0){
							resultJson.put("sdp_status", "User not in product");
							return resultJson;
						}
						JSONObject loggedInComp = responseJson.optJSONObject("loggedInComputers");
						if(loggedInComp!=null){
							 // loggedInComputers maps computer names to resource ids and is
							 // converted like chat users. Exactly one entry gives onlyoneuser; any
							 // other count gives success.
							 resuljs = getDatafromResponse(loggedInComp);
							if(resuljs.length()==1){
								resultJson.put("sdp_status", "onlyoneuser");
							}
							else{
								resultJson.put("sdp_status", "success");
							}
							// The path keeps the literal segment resource_id instead of an actual
							// id, and appends the requester's login name.
							String chat_uri = getToolBaseUrl()+"/webclient#/uems/tools/chat/resource_id/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName="+loginName;
							resultJson.put("chat_uri", chat_uri);
						}
						else{
							resultJson.put("sdp_status", "User not available");
						}
						// computerList is always set, and stays empty when loggedInComputers was
						// absent.
						resultJson.put("computerList", resuljs);
					}
				}
				else{
					resultJson.put("sdp_status", "build below");
					resultJson.put("requesterName", loginName);
				}
			}
			
			else if(action.equalsIgnoreCase("remotecontrol")){
				String workstationNameforDC = dataJson.getString("computerName");
				// optString yields "" when rmcRequestId is absent, which is why the later checks
				// test for both null and "".
				String rmcRequestId = dataJson.optString("rmcRequestId");
				JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,getUserAPIKey());
				String resource_id = null;
				int computerLiveStatus = 0;
				if(computerStatus.has("resource_id") && computerStatus.has("computer_live_status")){
				    resource_id= String.valueOf(computerStatus.get("resource_id"));
				    computerLiveStatus = computerStatus.getInt("computer_live_status");
				    // The request id is read only after the computer is found, so it is never
				    // parsed for an unknown computer.
				    if(dataJson.has("requestId") && !dataJson.isNull("requestId")){
						requestId = dataJson.getLong("requestId");
					}
				    if(computerLiveStatus == 1){
				    	// Older builds connect through /api with sdp_ticket_id. String
				    	// concatenation turns a null requestId into the text "null" in that query.
				    	if(compatablity < 100677){
					    String servletURL = "/api/"+desktopCentralAPIVersion+"/remotecontrol/computers/connect?resource_id="+resource_id+"&sdp_ticket_id="+requestId;
					    String response = getResponseFromDC(servletURL);
					    JSONObject responsefromDC = new JSONObject(response);
					    String success = responsefromDC.getString("status");
					    JSONObject responseJSON = null;
					    String url = new String();
					    String connectionid = new String();
					    // Only a "success" status yields connection_uri and connection_id. Any
					    // other status reports failed with error_description, and a missing
					    // description throws to the outer catch.
					    if(success.equalsIgnoreCase("success")){
					    responseJSON = responsefromDC.getJSONObject("message_response");
					    JSONObject remoteControlJSON = responseJSON.getJSONObject("computers");
					    if(remoteControlJSON != null){	
					    	url = remoteControlJSON.getString("connection_uri");
					    	connectionid = String.valueOf(remoteControlJSON.get("connection_id"));
					    	resultJson.put("sdp_status", "success");
						    resultJson.put("rds_uri", url);
						    resultJson.put("connection_id", connectionid);
						    // The work-log link reuses viewer parameters parsed out of
						    // connection_uri. For a URI containing "viewerkey=k1&clientId=7",
						    // getParamValue(url,"clientId") returns "7", and a missing parameter
						    // contributes "".
						    if(rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("")){
						    	String viewerkey = "viewerkey";
						    	String useTcp = "useTcp";
						    	String clientId = "clientId";
						    	String useMyComputerGateway = "useMyComputerGateway";
						    	String displayname   = "displayname";
						    	String WorkLogUrl = DCCommonUtil.getInstance().getDCAppURL()+"/jsp/tools/worklog.jsp?viewerkey="+getParamValue(url,viewerkey)+"&clientId="+getParamValue(url,clientId)+"&useTcp="+getParamValue(url,useTcp)+"&useMyComputerGateway="+getParamValue(url,useMyComputerGateway)+"&displayname="+getParamValue(url,displayname)+"&ticketId="+rmcRequestId+"&resourceID="+resource_id+"&domainName="+XSSEncoder.getInstance().encodeURL(domainNameforSDP);
						    	resultJson.put("WorkLogUrl", WorkLogUrl);
						    }
					    }
					    }else{
					    	resultJson.put("sdp_status", "failed");
					    	String errorDesc = responsefromDC.getString("error_description");
					    	resultJson.put("errorDesc", errorDesc);
					    }
				    }
				    else{
				    	// Newer builds take two calls: a POST to initiate the session with a JSON
				    	// body, then a GET to connect that returns the viewer settings. A missing
				    	// reasonMessage throws from getString.
				    	String servletURL = "/dcapi/tools/remoteControl/"+resource_id+"/initiate";
				    	String reasonMsg = dataJson.getString("reasonMessage");
				    	String response = null;
				    	// Newlines in the reason are replaced with spaces before the reason goes
				    	// into the JSON body; the same raw text is later added to the viewer URI.
				    	String requestEntity = new JSONObject()
								.put("shadowUserSessionName", "Desktop")
								.put("reasonMessage", reasonMsg.replaceAll("\n", " "))
								.toString();
				    	// A null response, which the helper returns after any exception, leaves
				    	// resultJson without a status.
				    	response = getRemoteControlInitiationResponse(servletURL,requestEntity);
				    	 if (response != null ){
				    		 JSONObject responseJson = new JSONObject(response);
				    		 // isSuccess false or absent reports failed, uses errorCode as
				    		 // errorDesc, and logs errorMsg.
				    		 if(responseJson.optBoolean("isSuccess")){
				    			Long connectionId = (responseJson.getJSONObject("connectionDetails")).getLong("connectionId");
				    			// The ticket id attached to the connect call prefers the numeric
				    			// requestId and falls back to rmcRequestId; with neither, no
				    			// sdpTicketID parameter is sent.
				    			servletURL = "/dcapi/tools/remoteControl/"+resource_id+"/connect?isAlreadyConnectTech=false";
				    			if(requestId != null){
				    			servletURL += "&sdpTicketID="+requestId;
							    } else if(rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("")){
							    	servletURL += "&sdpTicketID="+rmcRequestId;
							    }
				    			String connectResponse = getAPIResponse(servletURL);
				    			JSONObject connectJSON = new JSONObject(connectResponse);
				    			// Every get, getString and getBoolean below throws when its key is
				    			// absent. The catch then logs, and resultJson keeps no status.
				    			// Only relayIp, natPort, turnPortStatus, ticket and worklog are
				    			// read with opt and may be missing.
				    			try{
				    			JSONObject fileTransferSetting = connectJSON.getJSONObject("fileTransferSettings"); 
				    			String clientIP = connectJSON.getString("clientIp");
				    			// The viewer URI is relative; getToolBaseUrl is put in front of it
				    			// when rds_uri is stored. turnPortStatus defaults to 0 when
				    			// absent.
				    			String remoteControlURI = "/htmlViewer?resourceId="+resource_id
				    					+"&connectReason="+reasonMsg
										+"&connectTo=Desktop"
										+"&displayname="+connectJSON.getString("computerName")
										+"&viewerkey="+String.valueOf(connectJSON.get("meetingKey"))
										+"&clientId="+String.valueOf(connectJSON.get("clientId"))
										+"&isUserHasCallAccess="+connectJSON.getBoolean("isUserHasCallAccess")
										+"&gatewayname="+String.valueOf(connectJSON.get("serverName"))
										+"&email="+connectJSON.getString("email")
										+"&viewOnlyMode="+String.valueOf(connectJSON.get("viewOnlyMode"))
										+"&showQuickLaunch="+String.valueOf(connectJSON.get("showQuickLaunch"))
										+"&osName="+connectJSON.getString("osName")
										+"&hideCursor="+String.valueOf(connectJSON.get("isHideCursor"))
										+"&clientIp="+clientIP
										+"&defBlankScreen="+String.valueOf(connectJSON.get("isDefaultBlankScreen"))
										+"&defBlockInput="+String.valueOf(connectJSON.get("isDefaultBlockInput"))
										+"&showMMMsg="+connectJSON.getBoolean("showMultiMonitorMsg")
										+"&serverLogLevel="+connectJSON.getString("serverLogLevel")
										+"&isRtcEnabled="+connectJSON.getBoolean("isRtcEnabled")
										+"&isFTDisabled="+connectJSON.getBoolean("isFTDisabled")
										+"&relayIp="+connectJSON.optString("relayIp")
										+"&isMSP="+ServiceDeskUtil.getInstance().isMSPBuild()
										+"&loginID="+String.valueOf(connectJSON.get("loginID"))
										+"&wsSecurePort="+String.valueOf(connectJSON.get("wsSecurePort"))
										+"&wsNonSecurePort="+String.valueOf(connectJSON.get("wsNonSecurePort"))
										+"&wsSecurePortStatus="+String.valueOf(connectJSON.get("wsSecurePortStatus"))
										+"&wsNonSecurePortStatus="+String.valueOf(connectJSON.get("wsNonSecurePortStatus"))
										+"&natPort="+String.valueOf(connectJSON.opt("natPort"))
										+"&enableSSL="+connectJSON.getBoolean("useSSL")
										+"&turnPortStatus="+""+connectJSON.optInt("turnPortStatus",0)
										+"&FtpPort="+String.valueOf(connectJSON.get("ftpPort"))
										+"&agent_ipaddress="+String.valueOf(connectJSON.get("ipAddress"))
										+"&webServerPort="+String.valueOf(connectJSON.get("webserverport"))
										+"&lanNumofThreads="+String.valueOf(fileTransferSetting.get("lanThreadCount"))
										+"&compressionEnabled="+String.valueOf(fileTransferSetting.get("isCompressionEnabled"))
										+"&wanCompressionType="+String.valueOf(fileTransferSetting.get("wanCompressionType"))
										+"&checksumEnabled="+String.valueOf(fileTransferSetting.get("isChecksumEnabled"))
										+"&lanChunkSize="+String.valueOf(fileTransferSetting.get("lanChunkSize"));
						    	// The auth ticket is appended only when the connect response holds
						    	// a non-blank one.
						    	String auth = connectJSON.optString("ticket");
						    	if (auth != null && !"".equals(auth.trim())) {
						    		remoteControlURI += "&authticket=" + auth;
								}
				    			resultJson.put("sdp_status", "success");
							    resultJson.put("rds_uri", getToolBaseUrl()+remoteControlURI);
							    resultJson.put("connection_id", connectionId);
							    // This work-log link is built only when a ticket id was supplied
							    // and the connect response sets worklog to true.
							    boolean worklog = connectJSON.optBoolean("worklog");
							    if(rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("") && worklog){
							    	String WorkLogUrl = DCCommonUtil.getInstance().getDCAppURL()+"/jsp/tools/worklog.jsp?viewerkey="+String.valueOf(connectJSON.get("meetingKey"))+"&clientId="+String.valueOf(connectJSON.get("clientId"))+"&displayname="+connectJSON.getString("computerName")+"&ticketId="+rmcRequestId+"&resourceID="+resource_id+"&domainName="+XSSEncoder.getInstance().encodeURL(domainNameforSDP);
							    	resultJson.put("WorkLogUrl", WorkLogUrl);
							    }
				    			}
				    			catch(Exception e){
				    				logger.log(Level.SEVERE, "Error while forming htmlviewer url "+e);
				    			}
				    		 }
				    		 else{
				    			String errorCode = String.valueOf(responseJson.get("errorCode"));
			 				    resultJson.put("sdp_status", "failed");
						    	resultJson.put("errorDesc", errorCode);
						    	logger.log(Level.WARNING, "RemoteControl Status failed "+String.valueOf(responseJson.opt("errorMsg")));
				    		 }
				    	}
				    }
				    }
				    else{
				    	resultJson.put("sdp_status", "computerisnotlive");
				    }
				}
				else if(computerStatus.has("sdp_status")){
					String sdpStatus = computerStatus.getString("sdp_status");
					if(sdpStatus.equalsIgnoreCase("adminusernot available")){
						resultJson.put("sdp_status", "adminusernot available");
					}
					else{
						resultJson.put("sdp_status", "usernot available");
					}					
				}
				else{
					resultJson.put("sdp_status", "computernotavailable");
				}
			}
			else if(action.equalsIgnoreCase("system manager")){
				String workstationNameforDC = dataJson.getString("computerName");
				if(dataJson.has("requestId") && !dataJson.isNull("requestId")){
					requestId = dataJson.getLong("requestId");
				}
				JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,getUserAPIKey());
				String resource_id = null;
				int computerLiveStatus = 0;
				if(computerStatus.has("resource_id") && computerStatus.has("computer_live_status")){
				    resource_id= String.valueOf(computerStatus.get("resource_id"));
				    computerLiveStatus = computerStatus.getInt("computer_live_status");
				    if(computerLiveStatus == 1){
				    	// System manager always uses the /api servlet, whatever the server build.
				    	String servletURL = "/api/"+desktopCentralAPIVersion+"/sysmanager/computers/connect?resource_id="+resource_id;
				    	String response = getResponseFromDC(servletURL);
				    	JSONObject responsefromDC = new JSONObject(response);
					    String success = responsefromDC.getString("status");
					    JSONObject responseJSON = null;
					    // Unlike the other actions, success puts the system manager URI itself
					    // into sdp_status rather than the word success.
					    if(success!=null && success.equalsIgnoreCase("success")){
					    responseJSON = responsefromDC.getJSONObject("message_response");
					    JSONObject systemManagerJSON = responseJSON.getJSONObject("computers");
					    if(systemManagerJSON != null){
					    	String url = systemManagerJSON.getString("system_manager_uri");
						    resultJson.put("sdp_status", url);
						    String notesText = action;
						    notesText += " action has been successfully initiated for <b>"+XSSEncoder.getInstance().encodeHTML(workstationNameforDC)+" </b>using "+XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName());
						    if(requestId != null){
								RequestNotesAPIUtil.getInstance().addNotes(requestId, notesText, userIdforSDP, "true", "no");
							}
						    resultJson.put("notesText",notesText);
					    }
					    }
					    else{
					    	 // On failure, error_code is copied when present. getString on
					    	 // error_description throws when it is missing, which sends the call
					    	 // to the outer catch.
					    	 if(responsefromDC.has("error_code")){
							    	resultJson.put("error_code",String.valueOf(responsefromDC.get("error_code")));
							    }
					    	resultJson.put("sdp_status", "failed");
					    	String errorDesc = responsefromDC.getString("error_description");
					    	resultJson.put("errorDesc", errorDesc);
					    }
				    }
				    else{
				    	resultJson.put("sdp_status", "computerisnotlive");
				    }
				}
				else if(computerStatus.has("sdp_status")){
					String sdpStatus = computerStatus.getString("sdp_status");
					if(sdpStatus.equalsIgnoreCase("adminusernot available")){
						resultJson.put("sdp_status", "adminusernot available");
					}
					else{
						resultJson.put("sdp_status", "usernot available");
					}					
				}
				else{
					resultJson.put("sdp_status", "computernotavailable");
				}
			}
			else if(action.equalsIgnoreCase("lock") || action.equalsIgnoreCase("shutdown") || action.equalsIgnoreCase("restart") || action.equalsIgnoreCase("standby") || action.equalsIgnoreCase("Hibernate")){
				String workstationNameforDC = dataJson.getString("computerName");
				JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,getUserAPIKey());
				String resource_id = null;
				int computerLiveStatus = 0;
				if(dataJson.has("requestId") && !dataJson.isNull("requestId")){
					requestId = dataJson.getLong("requestId");
				}
				if(computerStatus.has("resource_id") && computerStatus.has("computer_live_status")){
				    resource_id= String.valueOf(computerStatus.get("resource_id"));
				    computerLiveStatus = computerStatus.getInt("computer_live_status");
				    // The body lists the resource id unquoted, e.g. resource id 101 gives
				    // {"resource_ids": [101] }.
				    String requestBody =	"    {\"resource_ids\": ["+resource_id+"] }";
				    if(computerLiveStatus == 1){
					    // Lower-casing happens before both the URL and the note are built.
					    // "Hibernate" becomes ".../remoteshutdown/computers/hibernate/", and the
					    // note reads "hibernate action has been...".
					    action = action.toLowerCase();
					    String servletURL = "/api/"+desktopCentralAPIVersion+"/remoteshutdown/computers/"+action+"/";
					    httpClient = new HttpClient();
					    method = new PostMethod(URL+servletURL);
					    entity = new StringRequestEntity(requestBody.toString(),"application/json",null);
						method.setFollowRedirects(false);
						// The user's own key authorizes the call, so the server applies that
						// user's permissions.
						method.addRequestHeader("Authorization", getUserAPIKey());
						method.addRequestHeader("DC-Integ-Param","ServiceDeskPlus");
						method.setRequestEntity(entity);
						method.setFollowRedirects(false);
						httpClient.executeMethod(method);
						String response = method.getResponseBodyAsString();
						// The connection is released only after the body has been read into a
						// String, so the parse below works on data already held in memory.
						method.releaseConnection();
						JSONObject toolsJSON = new JSONObject(response);
						// A missing status key throws here and sends the call to the outer catch,
						// leaving resultJson empty.
						String status = toolsJSON.getString("status");
						if(status.equalsIgnoreCase("success")){
							resultJson.put("sdp_status", "success");
							String notesText = action;
						    notesText += " action has been successfully initiated for <b>"+XSSEncoder.getInstance().encodeHTML(workstationNameforDC)+"</b> using "+XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName());
						    if(requestId != null){
								RequestNotesAPIUtil.getInstance().addNotes(requestId, notesText, userIdforSDP, "true", "no");
							}
						    resultJson.put("notesText",notesText);
						}
						else{
						    if(toolsJSON.has("error_code")){
						    	 resultJson.put("error_code",String.valueOf(toolsJSON.get("error_code")));
						    }
						    resultJson.put("sdp_status", "failed");
						    String errorDesc = toolsJSON.getString("error_description");
						    resultJson.put("errorDesc", errorDesc);
						}
					}
					else{
						 resultJson.put("sdp_status", "computerisnotlive");
					}
				}
				else if(computerStatus.has("sdp_status")){
					String sdpStatus = computerStatus.getString("sdp_status");
					if(sdpStatus.equalsIgnoreCase("adminusernot available")){
						resultJson.put("sdp_status", "adminusernot available");
					}
					else{
						resultJson.put("sdp_status", "usernot available");
					}					
				}
				else{
					 resultJson.put("sdp_status", "computernotavailable");
				}
			}
			
			else if(action.equalsIgnoreCase("wakeonlan") || action.equalsIgnoreCase("wake on lan")){
				String workstationNameforDC = dataJson.getString("computerName");
				JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,getUserAPIKey());
				String resource_id = null;
				int computerLiveStatus = 0;
				if(computerStatus.has("resource_id")){
				    resource_id= String.valueOf(computerStatus.get("resource_id"));
				    computerLiveStatus = computerStatus.getInt("computer_live_status");
				    // isNull also returns true when the key is absent, so a missing requestId
				    // leaves requestId null and no note is added.
				    if(!dataJson.isNull("requestId")){
				    	requestId = dataJson.getLong("requestId");
				    }
					    String requestBody =	"    {\"resource_ids\": ["+resource_id+"] }";
					    String servletURL = "/api/"+desktopCentralAPIVersion+"/wakeonlan/computers/wake/";
					    httpClient = new HttpClient();
					    method = new PostMethod(URL+servletURL);
					    entity = new StringRequestEntity(requestBody.toString(),"application/json",null);
						method.setFollowRedirects(false);
						method.addRequestHeader("Authorization", getUserAPIKey());
						method.addRequestHeader("DC-Integ-Param","ServiceDeskPlus");
						method.setRequestEntity(entity);
						method.setFollowRedirects(false);
						httpClient.executeMethod(method);
						String response = method.getResponseBodyAsString();
						method.releaseConnection();
						JSONObject wolJSON = new JSONObject(response);
						String status = wolJSON.getString("status");
						if(status.equalsIgnoreCase("success")){
							resultJson.put("sdp_status", "success");
							String notesText = action;
						    notesText += " action has been successfully initiated for <b>"+XSSEncoder.getInstance().encodeHTML(workstationNameforDC)+"</b>  using "+XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName());
						    if(requestId != null){
								RequestNotesAPIUtil.getInstance().addNotes(requestId, notesText, userIdforSDP, "true", "no");
							}
						    resultJson.put("notesText", notesText);
						}
						else{
						    if(wolJSON.has("error_code")){
						    	resultJson.put("error_code",String.valueOf(wolJSON.get("error_code")));
						    }
						    resultJson.put("sdp_status", "failed");
						    String errorDesc = wolJSON.getString("error_description");
						    resultJson.put("errorDesc", errorDesc);
						}
				}
				else if(computerStatus.has("sdp_status")){
					String sdpStatus = computerStatus.getString("sdp_status");
					if(sdpStatus.equalsIgnoreCase("adminusernot available")){
						resultJson.put("sdp_status", "adminusernot available");
					}
					else{
						resultJson.put("sdp_status", "usernot available");
					}					
				}
				else{
					resultJson.put("sdp_status", "computernotavailable");
				}
			}
			
			else if(action.equalsIgnoreCase("getComputersforId")){
				boolean isServerRunning = false;
				try{
					isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
					// Sets the shared API version from the build number before any /api path is
					// built for this call. When it runs, paths in later calls on every thread
					// change as well.
					getDesktopCentralAPIVersion(compatablity);
				}
				catch(Exception e){
					logger.log(Level.SEVERE,"Exception while getting the DC server details", e);
				}
				// Only the exact string "false" counts as an invalid key; null or any other value
				// goes on to the next check.
				String isValidAPIKey  = DCBundlingUtil.getInstance().requestValidateAPIKey();
				if(isValidAPIKey != null && isValidAPIKey.equals("false")){
					if(isAdmin){
						resultJson.put("sdp_status", "admin_auth_failed");
					}
					else{
						resultJson.put("sdp_status", "auth_failed");
					}
					return resultJson;
				}
				else{					
					if(!isServerRunning){
						if(isAdmin){
							resultJson.put("sdp_status", "admin_server_down");
						}
						else{
							resultJson.put("sdp_status", "server_down");
						}
						return resultJson;
					}
					else{
						if(compatablity < 100211){
							if(isAdmin){
								resultJson.put("sdp_status", "admin_incompatiable");
							}
							else{
								resultJson.put("sdp_status", "incompatiable");
							}
							return resultJson;
						}
						// The thread key was already set at the start of execute. A null key is
						// fetched again and cached under DESKTOPCENTRAL_API; otherwise the thread
						// key is replaced by whatever that cache entry holds.
						if(getUserAPIKey() == null){
							setUserAPIKey(getAPIKeyforUser());
							SDCacheUtil.addToCache("DESKTOPCENTRAL_API",getUserAPIKey(), null);
						}						
						else{
							setUserAPIKey((String)SDCacheUtil.getFromCache("DESKTOPCENTRAL_API"));
						}
				if(getUserAPIKey() != null && getUserAPIKey().equalsIgnoreCase("User is not in DesktopCentral")){
					resultJson.put("userName", XSSEncoder.getInstance().encodeHTML(userNameforSDP));
					if(domainNameforSDP.equalsIgnoreCase("-")){
						domainNameforSDP = "Local Authentication";
					}
					resultJson.put("domainName", XSSEncoder.getInstance().encodeHTML(domainNameforSDP));
					if(isAdmin){
						resultJson.put("sdp_status", "adminusernot available");
					}
					else{
						resultJson.put("sdp_status", "usernot available");
					}
					return resultJson;
				}
				else{
					 // A null or standard license, or toolAction "chatuser", ends with status
					 // "desktopcentral" and no workstation list. getString throws when toolAction
					 // is absent and the other two tests are false.
					 if(licenseType==null || licenseType.equalsIgnoreCase("standard") || dataJson.getString("toolAction").equalsIgnoreCase("chatuser")){
						resultJson.put("sdp_status", "desktopcentral");
					}
					else{
						HashMap workstationmap=new HashMap();
						JSONArray assetList = new JSONArray();
						JSONObject citoWorkorderID = new JSONObject();
						// Candidate computers are the assets linked to the request; without a
						// request id, the single wsName from the request data is used.
						if(!dataJson.isNull("requestId")){
							requestId = dataJson.getLong("requestId");
							assetList = WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(requestId);
						}
						else{
							JSONObject wsName = new JSONObject(); 
							wsName.put("text",dataJson.getString("wsName"));
							assetList.put(wsName);
						}
						JSONArray computerList = new JSONArray();
						int size = assetList.length();
						String toolsAction = dataJson.getString("toolAction");
						if(size > 0){
							for(int i=0;i<size;i++){
								JSONObject assetJSON=assetList.getJSONObject(i);
								String workstationName = assetJSON.getString("text");
								Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
								String osName = AssetUtil.getInstance().getOSName(workstationID);
								// OS filter per tool: Remotecontrol accepts any OS, Wakeonlan,
								// Chat and System Manager accept only Windows, and every other
								// tool accepts Windows or Mac. The match is a case-insensitive
								// substring, so "Mac OS X" is rejected for Chat, and a null OS
								// name is accepted only for remote control.
								String os = "notaccepted";
								if(toolsAction.equalsIgnoreCase("Remotecontrol")){
									os="accepted";
								}
								else if(toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")){
									if(osName != null && (osName.toLowerCase().contains("windows"))){
										os="accepted";
									}
								}
								else{
									if(osName != null && (osName.toLowerCase().contains("windows") || osName.toLowerCase().contains("mac"))){
										os="accepted";
									}
								}
								if(os.equalsIgnoreCase("accepted")){
									JSONObject jobj = new JSONObject();
									jobj.put("id", workstationID);
									jobj.put("text", workstationName);
									computerList.put(jobj);
								}
							}							
						}
						// One accepted computer gives "onlyone" with workstationID and
						// ComputerName. Several give "morethanone" with ComputerName and
						// resourceId. None leaves sdp_status unset and workstationnames empty.
						size = computerList.length();
						if(size==1){
							JSONObject ciJSON=computerList.getJSONObject(0);
							String workstationId = String.valueOf(ciJSON.get("id"));
							String workstationName = ciJSON.getString("text");
							Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
							workstationmap.put("workstationID",String.valueOf(workstationID));
							workstationmap.put("ComputerName",workstationName);
							citoWorkorderID.put(String.valueOf(workstationID),workstationmap);
							resultJson.put("sdp_status", "onlyone");
						}
						else if(size > 1){
							for(int i=0;i<size;i++){
								JSONObject ciJSON=computerList.getJSONObject(i);
								String workstationId = String.valueOf(ciJSON.get("id"));
								String workstationName = ciJSON.getString("text");
								Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
								workstationmap.put("ComputerName",workstationName);
								workstationmap.put("resourceId",workstationID);
								citoWorkorderID.put(String.valueOf(workstationId),workstationmap);
								resultJson.put("sdp_status", "morethanone");
							}
						}
						resultJson.put("workstationnames", citoWorkorderID);
					}
				}
			}
			}
			}
			
			// getComputersMapped starts a separate if rather than joining the else-if chain above.
			// It requires requestId; getLong throws when it is missing, and the outer catch then
			// returns the result built so far.
			if(action.equalsIgnoreCase("getComputersMapped")){
				requestId =	dataJson.getLong("requestId");
				HashMap workstationmap=new HashMap();
				JSONObject citoWorkorderID = new JSONObject();
				JSONArray assetList = WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(requestId);
				int size = assetList.length();
				for(int i=0;i<size;i++){
					JSONObject assetJSON=assetList.getJSONObject(i);
					String workstationId = String.valueOf(assetJSON.get("id"));
					String workstationName = assetJSON.getString("text");
					Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
					workstationmap.put("ComputerName",workstationName);
					workstationmap.put("resourceId",workstationID);
					citoWorkorderID.put(String.valueOf(workstationId),workstationmap);
				}
				resultJson.put("computerList", citoWorkorderID);
			}
			
			// A standard license asks the server for matching computers, while other licenses
			// search the local SystemInfo and OsInfo tables.
			if(action.equalsIgnoreCase("getComputers")){					
				String searchString = dataJson.getString("searchString");
				String toolsAction = dataJson.getString("toolAction");
				if(licenseType != null && licenseType.equalsIgnoreCase("standard")){
					String servletURL = null;
					if(toolsAction.equalsIgnoreCase("Remotecontrol")){
						// Windows-only tools add platformfilter=1, which mirrors the Windows-only
						// rule used in getComputersforId. The search text goes into the query
						// string as given.
						servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?searchcomputerfilter="+searchString;
					}
					else if(toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")){
						servletURL="/api/"+desktopCentralAPIVersion+"/som/computers?platformfilter=1&searchcomputerfilter="+searchString;
					}
					else{
						servletURL="/api/"+desktopCentralAPIVersion+"/som/computers?searchcomputerfilter="+searchString;
					}
					URLProp.put("servlet",servletURL);				
					// DCUtil.commonAPICallDC receives the protocol, host and port gathered at the
					// start, plus the servlet path added just above.
					String response = DCUtil.getInstance().commonAPICallDC(URLProp,true,null);
					JSONObject responsefromDC = new JSONObject(response);
					JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
					JSONArray responseArray = responseJSON.getJSONArray("computers");	
					JSONObject workstationJson = new JSONObject();
					for(int i=0; i< responseArray.length(); i++){
						JSONObject objects = responseArray.getJSONObject(i);
						HashMap<String,String> workstationmap=new HashMap<String,String>();
						String osPlatform = objects.getString("os_platform_name");
						// For tools outside the named four, computers are kept only when
						// os_platform_name contains "Windows" or "Mac" (a case-sensitive match
						// here). In both paths, entries whose fqdn_name is "--" are skipped.
						if(!toolsAction.equalsIgnoreCase("Remotecontrol") && !toolsAction.equalsIgnoreCase("Wakeonlan") && !toolsAction.equalsIgnoreCase("Chat") && !toolsAction.equalsIgnoreCase("System Manager")){
						if(osPlatform.contains("Windows") || osPlatform.contains("Mac")){
							String computerName = objects.getString("fqdn_name");
							String resourceid = String.valueOf(objects.get("resource_id"));
							if(!computerName.equalsIgnoreCase("--")){
								workstationmap.put("ComputerName",computerName);
								workstationmap.put("resourceId",resourceid);
								// Entries are keyed by resource id, so a resource id that repeats
								// overwrites the earlier entry.
								workstationJson.put(resourceid,workstationmap);
							}
						}
						}
						else{
							String computerName = objects.getString("fqdn_name");
							String resourceid = String.valueOf(objects.get("resource_id"));
							if(!computerName.equalsIgnoreCase("--")){
								workstationmap.put("ComputerName",computerName);
								workstationmap.put("resourceId",resourceid);
								workstationJson.put(resourceid,workstationmap);
							}
						}						
					}
					resultJson.put("computerList", workstationJson);
				}
				else{
				// Local search: SystemInfo joined with OsInfo on WORKSTATIONID, filtered by name
				// and OS, and sorted by workstation id.
				SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));//No I18N
				workstationQuery.addJoin((new Join("SystemInfo", "OsInfo", new String[] {"WORKSTATIONID"}, new String[] {"WORKSTATIONID"}, 2)));//No I18N
				workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));//No I18N
				workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));//No I18N
				Criteria osCrit = null;
				Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), searchString, 12, Boolean.FALSE);//No I18N
				if(toolsAction.equalsIgnoreCase("Remotecontrol")){
					osCrit = null; 
					}
				else if(toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")){
					// The OS criteria repeat the remote rule: Windows only for the three named
					// tools, Windows or Mac for the rest.
					osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "windows", 12, false);
				}
				else{					
					osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "windows", 12, false);
					Criteria macCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "mac", 12, false);
					osCrit = osCrit.or(macCrit);
				}
				searchCrit = searchCrit.and(osCrit);
				workstationQuery.setCriteria(searchCrit);
				workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));////No I18N
				DataObject resultDO = DataAccessUtil.getInstance().get(workstationQuery);
				LinkedHashMap map = new LinkedHashMap();
				Iterator iter = resultDO.getRows("SystemInfo");//No I18N
				JSONObject resuljs = new JSONObject();
				while(iter.hasNext()){
					Row softwareRow = (Row) iter.next();
					map.put("ComputerName",(String)softwareRow.get("WORKSTATIONNAME"));
					map.put("resourceId",(Long)softwareRow.get("WORKSTATIONID"));
					// Results are keyed by the workstation id as a String.
					resuljs.put(((Long)softwareRow.get("WORKSTATIONID")).toString(), map);
				}
				resultJson.put("computerList", resuljs);
			}
			}
			
			// Lists domain logins whose name matches the search text. The DOMAINNAME "-" criterion
			// drops the logins that this class elsewhere reports as Local Authentication.
			if(action.equalsIgnoreCase("getUserList")){
			String searchString = dataJson.getString("searchString");
			SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));//No I18N
			userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));//No I18N
			Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.NOT_EQUAL);//No I18N
			Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchString, 10, false);//No I18N
			domainCrit = domainCrit.and(searchCrit);		
			userQuery.setCriteria(domainCrit);
				userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));////No I18N
				DataObject userDO =DataAccessUtil.getInstance().get(userQuery);
				Iterator userIter = userDO.getRows("AaaLogin");//No I18N
				JSONObject userNameJson = new JSONObject();
				while(userIter.hasNext()){
					HashMap<String,String> usernameMap=new HashMap<String,String>();
					Row userNameRow = (Row) userIter.next();
					String userName = (String) userNameRow.get("NAME");
					Long userID = (Long) userNameRow.get("LOGIN_ID");
					usernameMap.put("userName",userName);
					usernameMap.put("userNameid",String.valueOf(userID));
					// Each entry is keyed by LOGIN_ID and holds the name and the id as Strings.
					userNameJson.put(String.valueOf(userID),usernameMap);
				}
				resultJson.put("usernamelist",userNameJson);
			}
			
			else if(action.equalsIgnoreCase("getWorkstationlist")){
				String searchString = dataJson.getString("searchString");
				String osType = dataJson.getString("ostype");
				int os=Integer.parseInt(osType);
				if(osType.equalsIgnoreCase("1")){
					osType = "windows";	
				}
				else if(osType.equalsIgnoreCase("2")){
					osType = "mac";	
				}
				else if(osType.equalsIgnoreCase("3")){
					osType = "Ubuntu";	
				}
				// The license comparison ignores case, so "standard" and "Standard" both take the
				// server path.
				if(licenseType != null && licenseType.equalsIgnoreCase("Standard")){
					String servletURL="/api/"+desktopCentralAPIVersion+"/som/computers?platformfilter="+os+"&searchcomputerfilter="+searchString;
					URLProp.put("servlet",servletURL);				
					String response = DCUtil.getInstance().commonAPICallDC(URLProp,true,"");
					JSONObject responsefromDC = new JSONObject(response);
					JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
					JSONArray responseArray = responseJSON.getJSONArray("computers");	
					JSONObject workstationJson = new JSONObject();
					for(int i=0; i< responseArray.length(); i++){
						JSONObject objects = responseArray.getJSONObject(i);
						HashMap<String,String> workstationmap=new HashMap<String,String>();
						String computerName = objects.getString("fqdn_name");
						String resourceid = String.valueOf(objects.get("resource_id"));
						if(!computerName.equalsIgnoreCase("--")){
							workstationmap.put("WorkstationName",computerName);
							workstationmap.put("Workstationid",resourceid);
							workstationJson.put(resourceid,workstationmap);
						}				
					}
					resultJson.put("workstationlist", workstationJson);
				}
				else{
				SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));//No I18N
				workstationQuery.addJoin((new Join("SystemInfo", "OsInfo", new String[] {"WORKSTATIONID"}, new String[] {"WORKSTATIONID"}, 2)));//No I18N
				workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));//No I18N
				workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));//No I18N
				Criteria osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), osType, 12, false);//No I18N
				Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), searchString, 10, false);//No I18N				
				searchCrit = searchCrit.and(osCrit);
				workstationQuery.setCriteria(searchCrit);
				workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));////No I18N
				DataObject result =DataAccessUtil.getInstance().get(workstationQuery);
				Iterator workstationIter = result.getRows("SystemInfo");//No I18N
				JSONObject workstationJson = new JSONObject();
				while(workstationIter.hasNext()){
					Row workstationRow = (Row) workstationIter.next();
					HashMap<String,String> workstationmap=new HashMap<String,String>();
					String workstationName = (String) workstationRow.get("WORKSTATIONNAME");
					Long workstationid = (Long) workstationRow.get("WORKSTATIONID");
					workstationmap.put("WorkstationName",workstationName);
					workstationmap.put("Workstationid",String.valueOf(workstationid));
					workstationJson.put(String.valueOf(workstationid),workstationmap);
				}
				resultJson.put("workstationlist",workstationJson);
			}
			}
			
			else if(action.equalsIgnoreCase("TemplateAction")){
				String userNameforDC = dataJson.getString("userName");
				String workstationNameforDC = dataJson.getString("workstation");
				String templateid = String.valueOf(dataJson.get("templateid"));
				String template = dataJson.getString("template");
				String isClosed = dataJson.getString("isclose");
				requestId = dataJson.getLong("requestId");
				String domainName = null;
				String osname = null;
				try{
					String installationstatus = null;
					// User target: the user's DOMAINNAME is read from AaaLogin (the last matching
					// row wins). checkDomain then decides between domainexist and
					// domainnotavailable by whether the server lists any computers for that
					// domain.
					if(workstationNameforDC == null || workstationNameforDC.equalsIgnoreCase("")){
						SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("AaaLogin"));
						sqlImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));
						
						sqlImpl.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), userNameforDC, 2, false));
						DataObject domainObject =DataAccessUtil.getInstance().get(sqlImpl);
						if(domainObject!=null){
							Iterator iter=domainObject.getRows("AaaLogin");
							while(iter.hasNext()){
								Row domainRow=(Row)iter.next();
								domainName=(String)domainRow.get("DOMAINNAME");
							}
						}
						String response = checkDomain(domainName);
						JSONObject responsefromDC = new JSONObject(response);
						JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
						JSONArray responseArray = responseJSON.getJSONArray("computers");
						if(responseArray.length() > 0){
							installationstatus = "domainexist";
						}
						else{
							installationstatus = "domainnotavailable";
						}
					}
					else{
						// Computer target: the local domain is looked up first, then the server is
						// asked by fully qualified name. A hit supplies the installation status,
						// the NetBIOS domain and the OS name.
						SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
						sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
						sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
						sqlImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
						sqlImpl.addJoin(new Join("SystemInfo", "SystemInfoDomain", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, 2));
						sqlImpl.addJoin(new Join("SystemInfoDomain", "DomainInfo", new String[] { "DOMAINID" }, new String[] { "DOMAINID" }, 2));
						sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, 2, false));
						DataObject domainObject =DataAccessUtil.getInstance().get(sqlImpl);
						if(domainObject!=null){
							Iterator it=domainObject.getRows("DomainInfo");
							while(it.hasNext()){
								Row domain=(Row)it.next();
								domainName=(String)domain.get("DOMAINNAME");
							}
						}
						String response = getComputerStatus(domainName,workstationNameforDC,null);
						JSONObject responsefromDC = new JSONObject(response);
						JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
						JSONArray responseArray = responseJSON.getJSONArray("computers");
						if(responseArray.length() > 0){
							JSONObject value = responseArray.getJSONObject(0);
							installationstatus = String.valueOf(value.get("installation_status"));
							domainName = value.getString("domain_netbios_name");
							osname = value.getString("os_name");
							// The name is reduced to its first label for the deployment target,
							// e.g. "PC1.corp.local" becomes "pc1".
							int index = workstationNameforDC.toLowerCase().indexOf(".");
							if(index > 0){
								workstationNameforDC = workstationNameforDC.toLowerCase().substring(0,index);
							}
						}
						else{
							// When the name lookup finds nothing, a second lookup by domain and
							// short name runs, using "-" when no local domain is known. A miss
							// there too returns computernotavailable.
							if(domainName == null){
								domainName = "-";
							}
							int index = workstationNameforDC.toLowerCase().indexOf(".");
							if(index > 0){
								workstationNameforDC = workstationNameforDC.toLowerCase().substring(0,index);
							}
							response = getComputerStatusfromdomain(domainName,workstationNameforDC,null);
							responsefromDC = new JSONObject(response);
							responseJSON = responsefromDC.getJSONObject("message_response");
							responseArray = responseJSON.getJSONArray("computers");
							if(responseArray.length() > 0){								
								JSONObject value = responseArray.getJSONObject(0);
								domainName = value.getString("domain_netbios_name");
								installationstatus = String.valueOf(value.get("installation_status"));
								osname = value.getString("os_name");
							}
							else{
								resultJson.put("sdp_status", "computernotavailable");
								return resultJson;
							}
						}
					}
					// Deployment goes ahead for a computer whose installation status is neither
					// "23" nor "21", or for a user whose domain exists. Those three other outcomes
					// map to the statuses in the else-if branches below.
					if((workstationNameforDC != null && !workstationNameforDC.equalsIgnoreCase("") && !installationstatus.equalsIgnoreCase("23") && !installationstatus.equalsIgnoreCase("21")) || ((userNameforDC != null && !userNameforDC.equalsIgnoreCase("")) && installationstatus.equalsIgnoreCase("domainexist"))){
						Long userId = ServiceDeskUtil.getInstance().getUserId();
						// The ExternalTask row is added first so the detail rows can take its
						// TASKID. taskId is then read back from the DataObject that add returned.
						DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
						Row externalRow = new Row("ExternalTask");
						externalRow.set("CREATEDTIME", System.currentTimeMillis());
						externalRow.set("CREATEDBY", userId);
						dataObject.addRow(externalRow);
						dataObject = ResourcesUtil.getInstance().add(dataObject);
						dataObject.addRow(addTaskDetails((Long)externalRow.get("TASKID"), "Template Name", template));
						dataObject.addRow(addTaskDetails((Long)externalRow.get("TASKID"),"Operation Type", "Deploy Configuration"));
						dataObject.addRow(addTaskDetails((Long)externalRow.get("TASKID"),"Task Name", "Deploy Configuration"));
						dataObject.addRow(addTaskDetails((Long)externalRow.get("TASKID"),"Task Type", "Deploy Configuration"));
						if(userNameforDC != null && !userNameforDC.equalsIgnoreCase("")){
							dataObject.addRow(addTaskDetails((Long)externalRow.get("TASKID"),"For Users", userNameforDC));
						}
						else{
							dataObject.addRow(addTaskDetails((Long)externalRow.get("TASKID"),"For Workstations", workstationNameforDC));
						}
						Row taskRow = dataObject.getRow("ExternalTask");
						Long taskId = (Long)dataObject.getFirstValue("ExternalTask", "TASKID");
						String response = null;
						JSONObject templatereponsejson = new JSONObject();
						JSONObject responseJson = new JSONObject();
						JSONArray targetJSONarray = new JSONArray();
						JSONArray valueJSONarray = new JSONArray();
						JSONObject filterJSONobject = new JSONObject();
						JSONObject valuesJSONobject = new JSONObject();
						// For a computer, the target array takes the form
						// [{"domains":["CORP"],"filter":{"type":"computer","values":[{"value":"pc1","domain":"CORP"}]}}].
						// For a user target the type is "user" and the value is the user name.
						JSONArray domainArray = new JSONArray();
						domainArray.put(domainName);
						responseJson.put("domains", domainArray);
						if(userNameforDC != null && !userNameforDC.equalsIgnoreCase("")){
							valuesJSONobject.put("value", userNameforDC);
							filterJSONobject.put("type", "user");	
						}
						else{
							filterJSONobject.put("type", "computer");
							valuesJSONobject.put("value", workstationNameforDC);
						}
						valuesJSONobject.put("domain", domainName);
						valueJSONarray.put(valuesJSONobject);
						filterJSONobject.put("values",valueJSONarray);
						responseJson.put("filter",filterJSONobject);
						targetJSONarray.put(responseJson);
						try{						
							// deployConfig returns null after any error. Parsing null then throws
							// into the inner catch, which logs it; the task and detail rows added
							// above stay stored without a work-order mapping.
							response = deployConfig(taskId,templateid,osname,targetJSONarray,workstationNameforDC);
							JSONObject responseJSON = new JSONObject(response);
							String responsefromDC = responseJSON.getString("status");
							// sdp_status is set to the server's own status string before the rest
							// of the response is parsed.
							resultJson.put("sdp_status", responsefromDC);
							JSONObject messageResponse = responseJSON.getJSONObject("message_response");
							JSONObject deploytemplate = messageResponse.getJSONObject("deploytemplate");
							String collid = String.valueOf(deploytemplate.get("colln_id"));
							String configStatus = deploytemplate.getString("config_status");
							// The work order is linked to the task, and IS_CLOSE is set only when
							// isclose is "true". The collection id and config status are then
							// stored as two more detail rows in a separate add.
							Row mapper = new Row("WorkOrderToExternalTasks");
							mapper.set("WORKORDERID", requestId);
							mapper.set("TASKID", taskRow.get("TASKID"));
							if(isClosed != null && isClosed.equalsIgnoreCase("true")){
								mapper.set("IS_CLOSE", true);
							}
							dataObject.addRow(mapper);
							ResourcesUtil.getInstance().update(dataObject);
							DataObject DO =  ResourcesUtil.getInstance().constructDataObject();
							Row detailsRow = addTaskDetails((Long)externalRow.get("TASKID"), "Collection ID", collid);
							DO.addRow(detailsRow);
							Row statusRow = addTaskDetails((Long)externalRow.get("TASKID"), "Status", configStatus);
							DO.addRow(statusRow);
							ResourcesUtil.getInstance().add(DO);
						}
						catch(Exception e){
							logger.log(Level.SEVERE, "Error while deploying template configuration in desktop central"+e);
						}
					}
					else if(installationstatus.equalsIgnoreCase("23")){
						resultJson.put("sdp_status", "computernotavailable");
					}
					else if(installationstatus.equalsIgnoreCase("21")){
						resultJson.put("sdp_status", "agentnotinstalled");
					}
					else if(installationstatus.equalsIgnoreCase("domainnotavailable")){
						resultJson.put("sdp_status", "domainnotavailable");
					}
					
				}catch(Exception e){
					logger.log(Level.SEVERE, "Error while deploying template configuration"+e);
					resultJson.put("sdp_status", "Exception");					
				}
			}			
			else if(action.equalsIgnoreCase("gettemplate")){	
				try{
					requestId = dataJson.getLong("requestId");
					// The requester's name is later matched exactly against AaaLogin NAME to list
					// that requester's domain logins.
					LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(String.valueOf(requestId));
					String requesterName = (String)requestDetails.get("REQUESTER");
					boolean isServerRunning = false;
					try{
						isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
						getDesktopCentralAPIVersion(compatablity);
					}
					catch(Exception e){	
						logger.log(Level.SEVERE, "Error while testing the connection to desktop central",e);
					}
					String isValidAPIKey  = DCBundlingUtil.getInstance().requestValidateAPIKey();
					// An invalid key sets an auth status without returning; the else below is
					// skipped, so the call ends with just that status.
					if(isValidAPIKey != null && isValidAPIKey.equals("false")){
						if(isAdmin){
							resultJson.put("sdp_status", "admin_auth_failed");
						}
						else{
							resultJson.put("sdp_status", "auth_failed");
						}
					}
					else{					
						if(!isServerRunning){
							if(isAdmin){
								resultJson.put("sdp_status", "admin_server_down");
							}
							else{
								resultJson.put("sdp_status", "server_down");
							}
							return resultJson;
						}
						else{
							if(compatablity < 100139){
								if(isAdmin){
									resultJson.put("sdp_status", "admin_incompatiable");
								}
								else{
									resultJson.put("sdp_status", "incompatiable");
								}
								return resultJson;
							}
							String servlet = "/api/"+desktopCentralAPIVersion+"/configuration/Template";
							// The template list is fetched with the shared key from getDCAPIKey,
							// not the user's key. A null result, returned on any failure, leaves
							// only earlier statuses in resultJson.
							JSONObject json = getResponseFromDC(servlet,"gettemplate",getDCAPIKey());
							if(json!=null){
								boolean errorcode = json.has("error_code");
								if(!errorcode){
									JSONObject responseJson = json.getJSONObject("message_response");
									JSONObject resultJs = responseJson.getJSONObject("template");
									JSONObject resuljs = new JSONObject();
									Iterator<?> keys = resultJs.keys();
									while(keys.hasNext()){
										String key = (String) keys.next();
										// Only entries whose value is an object are templates.
										// Apostrophes in Name and Desc are replaced with %27
										// before they are returned.
										if (resultJs.get(key) instanceof JSONObject){
											JSONObject tempjson = resultJs.getJSONObject(key);
											String desc = tempjson.getString("Desc");
											desc = desc.replaceAll("\'", "%27");
											String type = tempjson.getString("type");
											String name = tempjson.getString("Name");
											name = name.replaceAll("\'", "%27");
											String ostype = tempjson.getString("ostype");
											HashMap map = new HashMap();
											map.put("Name", name);
											map.put("type", type);
											map.put("Desc", desc);
											map.put("ostype", ostype);
											resuljs.put(key, map);
										}	
									}
									String url = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
									url = url+"/webclient#/uems/configuration/templates/";
									JSONObject urljson = new JSONObject();
									JSONObject citoWorkorderID = new JSONObject();
									HashMap workstationmap=new HashMap();
									// A computer is preselected only under a non-standard license
									// when the request has exactly one linked asset.
									if(licenseType != null && !licenseType.equalsIgnoreCase("Standard")){
										JSONArray assetList = WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(new Long(requestId));
										int size = assetList.length();
										if(size == 1){
											JSONObject assetJSON=assetList.getJSONObject(0);
											String workstationId = String.valueOf(assetJSON.get("id"));
											String workstationName = assetJSON.getString("text");
											Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
											String osname = CommonAssetUtil.getInstance().getOSName(workstationID);
											workstationmap.put("workstationID",workstationId);
											workstationmap.put("workstationName",workstationName);
											workstationmap.put("osname",osname);
											citoWorkorderID.put(String.valueOf(workstationId),workstationmap);
										}
									}
									SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));//No I18N
									userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));//No I18N
									Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.NOT_EQUAL);//No I18N
									Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), requesterName, QueryConstants.EQUAL, false);//No I18N
									domainCrit = domainCrit.and(searchCrit);		
									userQuery.setCriteria(domainCrit);
										userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));////No I18N
										DataObject userDO =DataAccessUtil.getInstance().get(userQuery);
										Iterator userIter = userDO.getRows("AaaLogin");//No I18N
										JSONObject userNameJson = new JSONObject();
										while(userIter.hasNext()){
											HashMap<String,String> usernameMap=new HashMap<String,String>();
											Row userNameRow = (Row) userIter.next();
											String userName = (String) userNameRow.get("NAME");
											Long userID = (Long) userNameRow.get("LOGIN_ID");
											usernameMap.put("userName",userName);
											usernameMap.put("userNameid",String.valueOf(userID));
											userNameJson.put(String.valueOf(userID),usernameMap);
										}
										urljson.put("url",url);
										resultJson.put("workstationnames", citoWorkorderID);
										resultJson.put("templates", resuljs);
										resultJson.put("url", urljson);
										resultJson.put("usernames", userNameJson);
								}
							}
						}
					}
				}catch(Exception e){
					logger.log(Level.SEVERE, "Error while getting template list from desktop central"+e);
				}
			}
	} catch (Exception e) {
		logger.log(Level.SEVERE, "Error in Deploy template configuration"+e);
		e.printStackTrace();
	} finally {
		// Clears this thread's key so a pooled thread does not carry it into its next call;
		// afterwards getUserAPIKey falls back to the shared instance field.
		userAPIKey.remove();
	}
		return resultJson;
	}
	
		/**
		 * Posts the deployment as form parameters authorized with the shared key. The callback
		 * path carries taskId so later status reports can be matched to the ExternalTask row. It
		 * returns the raw body, or null after any exception.
		 */
		private String deployConfig(Long taskId,String templateid,String osname,JSONArray targetJSONarray,String workstationNameforDC){
		String callbackurl = "api/v3/DcServlet?taskId="+taskId;
		String DCServlet="/api/"+desktopCentralAPIVersion+"/configuration/deploytemplate/1/";
		String targerstring = targetJSONarray.toString();
		String url = null;
		try{
			url = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
		HttpClient httpClnt = new HttpClient();
		PostMethod method = new PostMethod(url+DCServlet);
		method.setFollowRedirects(false);
		method.addParameter("OPERATION_NAME", "deploytemplate");
		method.addRequestHeader("Authorization", getDCAPIKey());
		method.addParameter("fromSDP", "true");
		method.addParameter("templateid", templateid);
		method.addParameter("config_name", "SDP_CONFIG");
		// The os parameter is sent only for computer targets, because osname is filled only while
		// resolving a workstation.
		if(workstationNameforDC!=null && !workstationNameforDC.equalsIgnoreCase(""))
		{
		method.addParameter("os", osname);
		}
		method.addParameter("targets", targerstring);
		method.addParameter("callbackurl", callbackurl);
		method.addParameter("config_desc", "SDP Configuration template action");
		method.addRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		httpClnt.executeMethod(method);
		String response = method.getResponseBodyAsString();
		method.releaseConnection();
		return response;
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error while getting response from desktop central"+e);
			return null;
		}
		
	}
	
	/**
	 * Finds the first occurrence of the parameter name anywhere in the URL, skips the name plus
	 * one character for '=', and reads up to the next '&' or the end. For
	 * "a?viewerkey=k1&useTcp=true", "useTcp" yields "true"; a name not present yields "".
	 */
	private String getParamValue(String url,String queryParam){
		int index = url.indexOf(queryParam);
		if(index!=-1){
			index = index+queryParam.length()+1;
			int end = url.indexOf("&",index);
			if(end == -1){
				end = url.length();
			}
			return url.substring(index,end);
		}
		return "";
	}
	
	private String getToolBaseUrl() {
		JSONObject dcAppJSON = null;
		try {
			dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String proto = dcAppJSON.get("serverProtocol").toString();
		String host = dcAppJSON.get("serverName").toString();
		String port = "";
		String response = getAPIResponse("/dcapi/tools/ws/wsProperties");
		 if (response != null){
			 JSONObject result = new JSONObject(response);
			 JSONObject portDetails = result.getJSONObject("portDetails");
			 if(proto.equalsIgnoreCase("https")){
				 port = String.valueOf(portDetails.get("gwSecurePort"));
			 }
			 else{
				 port = String.valueOf(portDetails.get("gwNonSecurePort"));
			 }
		 }
		 StringBuffer url = new StringBuffer();
		 if(proto != null && host != null && !proto.equals("") && !host.equals("")) {
		 url
		 .append(proto)
		 .append("://")
		 .append(host);
		 }
		 if(port !=null && !port.equals("")) {
		 url
		 .append(":")
		 .append(port);
		 }
		 return url.toString();
	}	
	
	/**
	 * POSTs the remote-control initiation body with the user's key, using the media types shown
	 * for Content-Type and Accept. It returns the raw body, or null after any exception.
	 */
	private String getRemoteControlInitiationResponse(String servletURL, String requestBody) {
		String response =null;
		String URL = null;
		try {
			URL = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
			HttpClient httpClient = new HttpClient();
	        PostMethod method = new PostMethod(URL+servletURL);
	        method.setFollowRedirects(false);
	        StringRequestEntity entity = new StringRequestEntity(requestBody.toString(),"application/rdsConnectComputer.v1+json",null);//No I18N
	        method.addRequestHeader("Content-Type","application/rdsConnectComputer.v1+json");//No I18N
	        method.addRequestHeader("Accept","application/rdsConnectionInfo.v1+json");//No I18N
	        method.addRequestHeader("Authorization", getUserAPIKey());//No I18N
			method.addRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
	        method.setRequestEntity(entity);
	        method.setFollowRedirects(false);
			httpClient.executeMethod(method);
			response = method.getResponseBodyAsString();
			method.releaseConnection();
			return response;
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while initiating Remote control in DC", e);
		}
		return null;
	}

	/**
	 * GETs a /dcapi path with the user's key and returns the raw body, or null after any
	 * exception.
	 */
	private String getAPIResponse(String servletURL) {
		String response ="";
		String URL = null;
		try {
		URL = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
		HttpClient httpClient = new HttpClient();
		GetMethod method = new GetMethod(URL+servletURL);
		method.setFollowRedirects(false);
		method.addRequestHeader("Authorization",getUserAPIKey());
		method.addRequestHeader("DC-Integ-Param","ServiceDeskPlus");
		method.addRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		method.setFollowRedirects(false);
		httpClient.executeMethod(method);
		 response = method.getResponseBodyAsString();
		method.releaseConnection();
		return response;
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error while getting response from desktop central"+e);
			return null;
		}
	}
	
	/**
	 * Turns a name-to-resource-id object into entries keyed by resource id. For example {"u1":305}
	 * becomes {"305":{"username":"u1","userresourceId":"305"}}. Two names sharing one id leave
	 * only the last one, and a failing entry is logged and skipped.
	 */
	private JSONObject getDatafromResponse(JSONObject response) {
		JSONObject resuljs = new JSONObject();
		Iterator responseIterator = response.keys();
		while (responseIterator.hasNext()){
			try{
			HashMap map = new HashMap();
			String userName = String.valueOf(responseIterator.next());
			map.put("username",userName);
			map.put("userresourceId", String.valueOf(response.get(userName)));
			resuljs.put(String.valueOf(response.get(userName)), map);
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "Error while getting the chat users for particular computer from SDP"+e);
			}
		}
		return resuljs;
	}


	/**
	 * Looks a computer up by resource id with the shared key, whatever key the caller holds. It
	 * returns the raw body, or null after any exception.
	 */
	private String getComputerStatusfromResourceId(String resourceId){		
		try{
		String servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?residfilter="+resourceId;
		String URL = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
		HttpClient httpClient = new HttpClient();
		PostMethod method = new PostMethod(URL+servletURL);
		method.setFollowRedirects(false);
		method.addRequestHeader("Authorization", getDCAPIKey());
		method.addParameter("fromSDP", "true");
		method.addRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		httpClient.executeMethod(method);
		String response = method.getResponseBodyAsString();
		method.releaseConnection();
		return response;
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error while getting response from desktop central"+e);
			return null;
		}
	}
	
	/**
	 * Looks a computer up by fully qualified name (fqdnfilter). A null api means the shared key
	 * from DCBundlingUtil; otherwise the given key is sent. It returns null after any exception.
	 */
	private String getComputerStatus(String domainName,String workstationNameforDC,String api) {
		try{
			String servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?fqdnfilter="+workstationNameforDC;
			String URL = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
			HttpClient httpClient = new HttpClient();
			PostMethod method = new PostMethod(URL+servletURL);
			method.setFollowRedirects(false);
			if(api==null){
				api=DCBundlingUtil.getDCAPIKey();
			}
			method.addRequestHeader("Authorization", api);
			method.addParameter("fromSDP", "true");
			method.addRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			httpClient.executeMethod(method);
			String response = method.getResponseBodyAsString();
			method.releaseConnection();
			return response;
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "Error while getting response from desktop central"+e);
				return null;
			}
	}
	
	/**
	 * Looks a computer up by domain and short name, applying the same null-key rule as
	 * getComputerStatus. It returns null after any exception.
	 */
	private String getComputerStatusfromdomain(String domainName,String workstationNameforDC,String api) {
		try{
			String servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?domainfilter="+domainName+"&computernamefilter="+workstationNameforDC;
			String URL = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
			HttpClient httpClient = new HttpClient();
			PostMethod method = new PostMethod(URL+servletURL);
			method.setFollowRedirects(false);
			method.addParameter("fromSDP", "true");
			if(api==null){
				api=DCBundlingUtil.getDCAPIKey();
			}
			method.addRequestHeader("Authorization", api);
			method.addRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			httpClient.executeMethod(method);
			String response = method.getResponseBodyAsString();
			method.releaseConnection();
			return response;
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "Error while getting response from desktop central"+e);
				return null;
			}
	}
	
	/**
	 * Lists the server's computers in a domain with the shared key. TemplateAction uses only
	 * whether that list is empty.
	 */
	private String checkDomain(String domainName){
		try{
			String servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?domainfilter="+domainName;
			String URL = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
			HttpClient httpClient = new HttpClient();
			PostMethod method = new PostMethod(URL+servletURL);
			method.setFollowRedirects(false);
			method.addRequestHeader("Authorization", getDCAPIKey());
			method.addParameter("fromSDP", "true");
			method.setFollowRedirects(false);
			method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			httpClient.executeMethod(method);
			String response = method.getResponseBodyAsString();
			method.releaseConnection();
			return response;
		}catch(Exception nt){
			logger.log(Level.SEVERE, "Error while getting response from desktop central"+nt);
			return null;
		}
	}
	
	/**
	 * Posts an operation name and returns the parsed JSON. Every failure, including a body that is
	 * not JSON, is caught and gives null, so callers test for null rather than catching the
	 * declared exceptions.
	 */
	private JSONObject getResponseFromDC(String servlet,String operation,String apiKey) throws IOException, JSONException{
		 String url = null;
		 try{
			 url = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
			 HttpClient httpClient = new HttpClient();
			 PostMethod method = new PostMethod(url+servlet);
			 method.setFollowRedirects(false);
			 method.addParameter("OPERATION_NAME",operation);
			 method.addParameter("fromSDP", "true");
			 method.setRequestHeader("Authorization", apiKey);
			 method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			 httpClient.executeMethod(method);
			 String response = method.getResponseBodyAsString();
			 method.releaseConnection();
			 return new JSONObject(response);
		 }
		 catch(Exception e){
			 logger.log(Level.SEVERE, "Error while getting response from desktop central"+e);
			 return null;
		 }
	 }
	
	/**
	 * Maps the server's "user not present" error to the sentinel text that execute and
	 * getComputerAvailabeStatus test for. Any other failure gives null.
	 */
	public static String getAPIKeyforUser(){
		String api = null;
		try{
			api = DCAPIChannel.getInstance().getAPIKeyOfDCForUser();
		}
		catch (DCAPIException dce) {
			String errorMsg = dce.getMessage();
			String errorI18 = null;
			if (errorMsg != null && "Requested user is not present in DesktopCentral".equals(errorMsg)) {
				api = "User is not in DesktopCentral";
			}
		}
		catch(Exception e){
				logger.log(Level.SEVERE, "Exception while getting the api key from desktop central",e);
		}
		return api;
	}
	
	/**
	 * Returns the shared integration key, or null when the lookup throws.
	 */
	public static String getDCAPIKey(){
		String apiKey=null;
		try{
			apiKey = DCCommonUtil.getInstance().getDCApiKey();			
		}
		catch(Exception e){
			apiKey = null;
			logger.log(Level.SEVERE,"Exception while getting api key");
			e.printStackTrace();
		}
		return apiKey;
	}
	
	/**
	 * Chooses the API version from the build number: 100371 or higher gives "1.3", and 100370 or
	 * lower gives "1.0". The result is written to the static field used by every path builder.
	 */
	public static void getDesktopCentralAPIVersion(int compatableBuildNumber){
		if(compatableBuildNumber > 100370){
			desktopCentralAPIVersion = "1.3";
		}
		else{
			desktopCentralAPIVersion = "1.0";
		}
	}
	/**
	 * Builds an unsaved ExternalTaskDetails name/value row; the caller adds it to a DataObject and
	 * persists it.
	 */
	public static Row addTaskDetails(Long taskId,String paramName,String paramValue) throws Exception{
		Row details = new Row("ExternalTaskDetails");
		details.set("TASKID",taskId);
		details.set("PARAMNAME",paramName);
		details.set("PARAMVALUE",paramValue);
		return details;
	}
	
	/**
	 * POSTs an /api path over the URLConnection that DCCommonUtil creates, using the user's key.
	 * The cast matches the configured serverProtocol. Response lines are trimmed and joined with
	 * no separator, so "{\n \"a\":1\n}" becomes "{\"a\":1}". Any failure gives "".
	 */
	public static String getResponseFromDC(String servletURL){
	    String response ="";
	    try{
	    	HttpClient httpclient = new HttpClient();
			String contentType = "text/xml; charset=\"UTF-8\"" ;
			URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(servletURL,
					contentType, true, true, true,null);
			JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
			String dcServerProtocol = dcAppJSON.get("serverProtocol").toString();
			boolean ishttps = "https".equalsIgnoreCase(dcServerProtocol) ? true : false;
			logger.log(Level.INFO,"ishttps :: "+ishttps);
			if(ishttps) {
				((HttpsURLConnection)urlConn).setRequestMethod("POST");
			}
			else {
		    ((HttpURLConnection)urlConn).setRequestMethod("POST");
			}
		    urlConn.setRequestProperty("Accept", "application/json");
		    urlConn.addRequestProperty("Authorization", getUserAPIKey());
		    urlConn.addRequestProperty("DC-Integ-Param","ServiceDeskPlus");
		    urlConn.addRequestProperty("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		    if(ishttps) {
		    	((HttpsURLConnection)urlConn).connect();
		    }
		    else {
		    ((HttpURLConnection)urlConn).connect();
		    }
		    StringBuilder response1 =new StringBuilder();
	        try (BufferedReader br = new BufferedReader(
	  	      new InputStreamReader(urlConn.getInputStream(), "utf-8"))){
	            String responseLine = null;
	            while ((responseLine = br.readLine()) != null) {
	            	response1.append(responseLine.trim());
	            }
	            logger.log(Level.FINE, "Response :: "+response1.toString());
	        }
	        
			return response1.toString();
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while validating the computer in DC",e);
		}
		return response;
	}
	
	/**
	 * Resolves a computer name to the server's resource id and live status. It tries the asset's
	 * linked agent id first, then the fully qualified name, then domain plus short name. An empty
	 * name returns an empty object, which callers report as computernotavailable.
	 */
	public JSONObject getComputerAvailabeStatus(String workstationNameforDC, String api) {
		String computerLiveStatus = null;
		String resource_id = null;
		String domainName = null;
		String response = null;
		JSONObject computerStatus = new JSONObject();
		try{
			if(workstationNameforDC == null || workstationNameforDC.equalsIgnoreCase("")){
				return computerStatus;
			}
			SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
			sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
			sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
			sqlImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
			sqlImpl.addJoin(new Join("SystemInfo", "SystemInfoDomain", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, 2));
			sqlImpl.addJoin(new Join("SystemInfoDomain", "DomainInfo", new String[] { "DOMAINID" }, new String[] { "DOMAINID" }, 2));
			// The name is matched against local SystemInfo joined through SystemInfoDomain to
			// DomainInfo; when several rows match, the last one supplies both the domain and the
			// workstation id.
			sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, 2, false));
			DataObject domainObject =DataAccessUtil.getInstance().get(sqlImpl);
			Long wsId = null;
			if(domainObject!=null){
				Iterator it=domainObject.getRows("DomainInfo");
				while(it.hasNext()){
					Row domain=(Row)it.next();
					domainName=(String)domain.get("DOMAINNAME");
				}
				it=domainObject.getRows("SystemInfo");
				while(it.hasNext()){
					Row sysRow =(Row)it.next();
					wsId = (Long)sysRow.get("WORKSTATIONID");
				}
			}
			
			Long dcResIdTemp = null;
			if(wsId != null){
				// When the local asset is linked to an agent id, the lookup goes by that id and
				// skips the name matching below.
				dcResIdTemp = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "UEM Agent");
			}
			if(dcResIdTemp != null){
				response = getComputerStatusfromResourceId(String.valueOf(dcResIdTemp));
			}
			else{
				int index = workstationNameforDC.toLowerCase().indexOf(".");
				if(index > 0){
					response = getComputerStatus(domainName,workstationNameforDC,api);
				}
				else{
					// A bare name gets the local domain appended, e.g. "pc1" with domain "CORP"
					// becomes "pc1.CORP". A name that already contains a dot is sent unchanged.
					response =getComputerStatus(domainName,workstationNameforDC+"."+domainName,api);
				}
			}
			JSONObject responsefromDC = new JSONObject(response);
			if(responsefromDC.has("error_code")){//Refresh the user's API key and retry with it, if it changed, when the product returns an error
				setUserAPIKey(getAPIKeyforUser());
				String refreshedAPIKey = getUserAPIKey();
				boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
				if(refreshedAPIKey != null && refreshedAPIKey.equalsIgnoreCase("User is not in DesktopCentral")){
					if(isAdmin){
						computerStatus.put("sdp_status", "adminusernot available");
					}
					else{
						computerStatus.put("sdp_status", "usernot available");
					}
					return computerStatus;
				}
				else{
					SDCacheUtil.addToCache("DESKTOPCENTRAL_API",refreshedAPIKey, null);
					// The retry runs only when the refreshed key differs from the key just used. A
					// second error therefore refreshes to the same key and stops, which bounds the
					// recursion at one level.
					if(!Objects.equals(refreshedAPIKey, api)){
						computerStatus = getComputerAvailabeStatus(workstationNameforDC, refreshedAPIKey);
					}
					return computerStatus;
				}
			}
			JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
			JSONArray responseArray = responseJSON.getJSONArray("computers");
			if(responseArray.length() > 0){						
				JSONObject value = responseArray.getJSONObject(0);
				domainName = value.getString("domain_netbios_name");
				resource_id = String.valueOf(value.get("resource_id"));
				computerLiveStatus = String.valueOf(value.get("computer_live_status"));
				computerStatus.put("resource_id",resource_id);
				computerStatus.put("computer_live_status", computerLiveStatus);
				computerStatus.put("domainName", domainName);
				return computerStatus;
			}
			else{
				// The fallback search uses the short name and "-" when no local domain was found,
				// matching the TemplateAction fallback.
				if(domainName == null){
					domainName = "-";
				}
				int index = workstationNameforDC.toLowerCase().indexOf(".");
				if(index > 0){
					workstationNameforDC = workstationNameforDC.toLowerCase().substring(0,index);
				}
				response = getComputerStatusfromdomain(domainName,workstationNameforDC,api);
				responsefromDC = new JSONObject(response);
				responseJSON = responsefromDC.getJSONObject("message_response");
				responseArray = responseJSON.getJSONArray("computers");
				if(responseArray.length() > 0){
					JSONObject value = responseArray.getJSONObject(0);
					domainName = value.getString("domain_netbios_name");
					resource_id = String.valueOf(value.get("resource_id"));
					computerLiveStatus = String.valueOf(value.get("computer_live_status"));
					computerStatus.put("resource_id",resource_id);
					computerStatus.put("computer_live_status", computerLiveStatus);
					computerStatus.put("domainName", domainName);
					return computerStatus;
				}
			}
			// The not-found marker is stored under "status", not sdp_status. Callers see neither
			// resource_id nor sdp_status and produce computernotavailable themselves.
			computerStatus.put("status", "computernotavailable");
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while validating the computer in DC",e);
		}
		return computerStatus;
	}	


}
