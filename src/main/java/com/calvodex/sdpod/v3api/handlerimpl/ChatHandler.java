/*
 * Serves the chat entity of the REST API. It narrows chat lists by named filters and searches,
 * routes named chat actions such as pickup, transfer, close, join and group management to ChatUtil
 * and the notification layer, and checks access per chat. List requests pass through
 * getFilterCriteria, addSelectColumnsToSelectQuery and getSearchCriteria, and these must agree:
 * the ChatUsers columns that two filters use can only be reached through the join added for those
 * filters. Named actions enter handleOperation, which checks status, chat type and membership,
 * updates membership and in-memory chat state, and then either edits the record or returns a fresh
 * GET of the chat. In add, an existing chat for the same pair, group or request is reused instead
 * of creating another one.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatHandler extends DefaultEntityHandler{
	
	private static Logger logger = Logger.getLogger(ChatHandler.class.getName());
	/**
	 * These are filled from their getInstance singletons when getFilterCriteria, handleOperation
	 * or add begins; the constructor leaves them null.
	 */
	private ServiceDeskUtil sdUtil = null;
	private NotificationUtil notifUtil = null;
	private TechnicianAvailabilityUtil techUtil = null;
	
	public ChatHandler(Entity entity){
		super(entity);
	}
	
	/**
	 * Turns the filter_by name of a list request into a Criteria for the current user. The user
	 * type from getUserType decides how ownership is expressed: requesters match by SENDERID,
	 * technicians by chat membership. An unrecognised filter name leaves the result null. Any
	 * exception is printed, and the method returns whatever criteria had been built so far, which
	 * may be null.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq,ListInfo input,NavigationInfo navigationInfo){
		String  filterBy = input.getFilterBy();
		Criteria criteria = null;
		try{
			sdUtil = ServiceDeskUtil.getInstance();
			notifUtil = NotificationUtil.getInstance();
			ChatUtil chatUtil = ChatUtil.getInstance();
			long userId 		= APIContext.getAPIRequest().userId;
			String sdp_user_type = sdUtil.getUserType((new Long(userId)));
			if(filterBy != null){
				// filter_by arrives as a JSON string, and only its name key picks the branch
				// below.
				JSONObject filterByJson = new JSONObject(filterBy);
				String filterName = filterByJson.getString("name");
				if("my_recent_chats".equals(filterName) || "my_chats".equals(filterName)){
					try {
						// This is built first so that both user types exclude chats whose
						// CHAT_ENTITY equals the value from getZiaChatEntity().
						Criteria ziaExcludeCrit = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat", "CHAT_ENTITY"), ChatUtil.getInstance().getZiaChatEntity(), QueryConstants.NOT_EQUAL);
						if("Requester".equals(sdp_user_type)){
							criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","SENDERID"),userId,QueryConstants.EQUAL);
							criteria = criteria.and(ziaExcludeCrit);
						}
						else if("Technician".equals(sdp_user_type)){
							// Technicians see every chat they belong to, not only the ones they
							// started. The LAST_MESG_INFO check drops chats in which no message
							// was recorded.
							ArrayList<Long> chatIds = chatUtil.getChatIdsForTheUser(userId);
							criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","ID"),chatIds.toArray(),QueryConstants.IN);
							criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","LAST_MESG_INFO"),null,QueryConstants.NOT_EQUAL));
							criteria = criteria.and(ziaExcludeCrit);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				else if("unread_chats".equals(filterName)){
					// Unread chats come from the notification counter, not from chat tables: each
					// element of chat_array is used as a chat ID in the IN list.
					JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(new Long(userId));
					JSONArray chatArray = (JSONArray)chatCountObj.get("chat_array");
					int len = chatArray.length();
					ArrayList chatList = new ArrayList();
					for(int i = 0;i < len; i++){
						chatList.add(chatArray.get(i));
					}
					criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","ID"),chatList.toArray(),QueryConstants.IN);
				}
				else if("active_chats".equals(filterName)){
					// These ChatUsers columns resolve only because addSelectColumnsToSelectQuery
					// joins ChatUsers for this same filter name.
					criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("ChatUsers", "USERID"),userId,QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("ChatUsers", "STATUS"),"active",QueryConstants.EQUAL));
					Criteria chatStatusCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat", "STATUS"),chatUtil.getChatStatusID("ongoing"),QueryConstants.EQUAL);
					// Requesters also see chats still waiting for a technician, so their active
					// list holds unpicked as well as ongoing chats.
					if("Requester".equals(sdp_user_type)){
						chatStatusCriteria = chatStatusCriteria.or(new Criteria(com.adventnet.ds.query.Column.getColumn("Chat", "STATUS"),chatUtil.getChatStatusID("unpicked"),QueryConstants.EQUAL));
					}
					criteria = criteria.and(chatStatusCriteria);
					Criteria chatTypeCrit = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","CHAT_ENTITY"), chatUtil.getChatEntityNumber("requester_chat"), QueryConstants.EQUAL);
					chatTypeCrit = chatTypeCrit.or(new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","CHAT_ENTITY"), chatUtil.getChatEntityNumber("tech_req_chat"), QueryConstants.EQUAL));
					Criteria openTechChatCrit = null;
					// Technician-only chat types are let back in only when the technician has them
					// open in the notification layer. With an empty open list, only requester_chat
					// and tech_req_chat remain.
					if("Technician".equals(sdp_user_type)){
						ArrayList openTechChatList = notifUtil.getUserOpenedTechChatList(Long.toString(userId));
						if(openTechChatList.size() > 0){
							openTechChatCrit = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","ID"),openTechChatList.toArray(),QueryConstants.IN);
						}
					}
					if(openTechChatCrit != null){
						criteria = criteria.and(chatTypeCrit.or(openTechChatCrit));
					}
					else{
						criteria = criteria.and(chatTypeCrit);
					}
				}
				else if("ongoing".equals(filterName)){
					criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat", "STATUS"),chatUtil.getChatStatusID("ongoing"),QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","CHAT_ENTITY"), chatUtil.getChatEntityNumber("requester_chat"), QueryConstants.EQUAL));
				}
				else if("unpicked".equals(filterName)){
					criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat", "STATUS"),chatUtil.getChatStatusID("unpicked"),QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","CHAT_ENTITY"), chatUtil.getChatEntityNumber("requester_chat"), QueryConstants.EQUAL));
					// Only unpicked chats that started inside the wait window are listed. For
					// example, with a wait time of 300000 ms and a current time of 1000000, time
					// is 700000: a chat started at 800000 qualifies and one started at 600000 does
					// not.
					long time = new Long(System.currentTimeMillis()) - chatUtil.getChatWaitTime();
					criteria = criteria.and(new Criteria(new com.adventnet.ds.query.Column("Chat", "START"), time , QueryConstants.GREATER_THAN));
				}
				else if("missed_today".equals(filterName) || "missed_this_week".equals(filterName)|| "missed_this_month".equals(filterName)
						|| "missed_this_year".equals(filterName) ||"missed_last_year".equals(filterName)){
					criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat", "STATUS"),chatUtil.getChatStatusID("missed"),QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","CHAT_ENTITY"), chatUtil.getChatEntityNumber("requester_chat"), QueryConstants.EQUAL));
					// This strips the 7-character "missed_" prefix, so "missed_this_week" yields
					// "this_week", which getChatTimeCriteria applies to the START column.
					String duration = filterName.substring(7,filterName.length());
					criteria = criteria.and(chatUtil.getChatTimeCriteria(duration,"START"));
				}
				else if("completed_today".equals(filterName) || "completed_this_week".equals(filterName)|| "completed_this_month".equals(filterName)
						|| "completed_this_year".equals(filterName) ||"completed_last_year".equals(filterName)){
					criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat", "STATUS"),chatUtil.getChatStatusID("completed"),QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","CHAT_ENTITY"), chatUtil.getChatEntityNumber("requester_chat"), QueryConstants.EQUAL));
					// This strips the 10-character "completed_" prefix, so "completed_last_year"
					// yields "last_year", which is measured against FINISH instead of START.
					String duration = filterName.substring(10,filterName.length());
					criteria = criteria.and(chatUtil.getChatTimeCriteria(duration,"FINISH"));
				}
				else if("common_chats".equals(filterName)){
					// The other technician is read from search_fields.user, which holds a JSON
					// string that is parsed again for its id. An empty-string search_fields or a
					// missing id leaves otherTechId null, and then the criteria stay null.
					JSONObject listInfo = input.getListInfo();
					Long otherTechId = null;
					Object search_field_str = listInfo.get("search_fields");
					if (!"".equals(search_field_str))
					{
						JSONObject search_field_obj = listInfo.getJSONObject("search_fields");
						if (search_field_obj.has("user")){
							JSONObject tech_type = new JSONObject(search_field_obj.getString("user"));
	                                 
	                        	if(tech_type.has("id")){
	                                	otherTechId = tech_type.getLong("id");
	                                }
	                     	}
					}
					if (otherTechId != null){
					// The subquery selects the chats where the other technician has an active
					// ChatUsers row. The outer criteria keep the current user's active rows whose
					// CHATID is in that set, so only chats shared by both users and holding at
					// least one message are returned.
					SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ChatUsers"));
					subQuery.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
					Criteria userCrit = new Criteria(com.adventnet.ds.query.Column.getColumn("ChatUsers", "STATUS"),"active",2);
					userCrit = userCrit.and(new Criteria(com.adventnet.ds.query.Column.getColumn("ChatUsers", "USERID"),otherTechId,QueryConstants.EQUAL));
					subQuery.setCriteria(userCrit);
					DerivedColumn valueColumn = new DerivedColumn("ChatUsers", subQuery);
					Criteria crit = new Criteria(com.adventnet.ds.query.Column.getColumn("ChatUsers", "USERID"),userId,QueryConstants.EQUAL);
					crit = crit.and(new Criteria(com.adventnet.ds.query.Column.getColumn("ChatUsers", "STATUS"),"active",2));
					crit = crit.and(new Criteria(com.adventnet.ds.query.Column.getColumn("ChatUsers", "CHATID"),valueColumn,QueryConstants.IN));
					crit = crit.and(new Criteria(com.adventnet.ds.query.Column.getColumn("Chat", "LAST_MESG_INFO"),null,QueryConstants.NOT_EQUAL));
					criteria = crit; 
					}
				}
			}
			else{
				// With no filter_by, only chats sent by the current user are listed.
				criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","SENDERID"),userId,QueryConstants.EQUAL);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return criteria;
	}
	
	/**
	 * Adds the join Chat.ID = ChatUsers.CHATID before the parent adds its columns, because the
	 * active_chats and common_chats criteria filter on ChatUsers columns. Other filters query Chat
	 * alone. The join must be in place before the parent builds the query, or those criteria would
	 * point at a table missing from it.
	 */
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
	{
		String  filterBy = input.getFilterBy();
		if(filterBy != null)
		{
			
			JSONObject filterByJson = new JSONObject(filterBy);
			String filterName = filterByJson.getString("name");
			if("active_chats".equals(filterName) || "common_chats".equals(filterName))
			{
				Join chatUsersJoin = new Join("Chat","ChatUsers",new String[]{"ID"},new String[]{"CHATID"},1);
				query.addJoin(chatUsersJoin);
			}
		}
		super.addSelectColumnsToSelectQuery(query, input);
	}
	
	
	/**
	 * Before delegating, records a technician-only chat as opened by the requesting user in the
	 * notification layer. The active_chats filter later reads that list to keep the chat in the
	 * user's list. The chat ID is taken from apiRequest.entityId, not from the id argument.
	 */
	@Override
	public APIResult getEntity(Long id,APIRequest apiRequest){
		Long chatId = apiRequest.entityId;
		ChatUtil chatUtil = ChatUtil.getInstance();
		if(chatUtil.isChatExists(chatId) && entity != null)
		{
			long userId 		= apiRequest.userId;
			if (chatUtil.isChatForTechnicians(chatId))
			{
				notifUtil.addUserOpenedTechChat(Long.toString(userId),chatId.toString());
			}
		}

		return super.getEntity(id, apiRequest);
	}
	
	/**
	 * Dispatches on convenienceOperationName. For requests with an entity ID, the chat must exist,
	 * and its status and entity type are loaded first. Each branch either throws SDPAPIException,
	 * edits the chat through edit and returns apiRequest.er, or returns a fresh GET of the chat.
	 * Unknown names go to the parent handler.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception {
		// When chat is disabled, only a GET by an SD admin passes. Trace: disabled with a
		// non-admin GET gives true && (false || true), which throws; disabled with an admin GET
		// gives true && (false || false), which continues.
		if(!ChatUtil.getInstance().getIsSDPChatEnabled() && (!apiRequest.operation.equals(EntityOperation.GET) || !HdServiceDeskUtil.getInstance().isSDAdmin()))
			throw new SDPAPIException("api.chat.disabled.message",4020);
		sdUtil = ServiceDeskUtil.getInstance();
		notifUtil = NotificationUtil.getInstance();
		techUtil = TechnicianAvailabilityUtil.getInstance();
		String convenienceOperationName = apiRequest.convenienceOperationName;
		ChatUtil chatUtil = ChatUtil.getInstance();
		long userId 		= apiRequest.userId;
		Long chatId = apiRequest.entityId;
		// Without an entity ID these defaults stand, so checks below that compare the status or
		// type see "New" and "requester_chat".
		String chat_status = "New";
		String chat_entity = "requester_chat";
		if(chatId != null){
			if(!chatUtil.isChatExists(chatId)){
				throw new SDPAPIException(4007);
			}
			chat_status = chatUtil.getChatStatus(chatId);
			chat_entity = chatUtil.getChatEntityType(chatId);
		}
		// Membership and the in-memory chat map are updated before the record edit. edit receives
		// a new bean holding only status, set to the ongoing status ID, in place of the request's
		// own bean.
		if(convenienceOperationName.equals("pickup")){
			if(!chatUtil.checkIsUserPermitted(chatId,userId,"pickup")){
				throw new SDPAPIException("api.chat.operation.not.allowed",4020);
			}
			chatUtil.addMemberToChat(chatId,userId);
			chatUtil.updateChatMap(chatId,userId,"Running",null);
			JSONObject statusObj = new JSONObject();
			statusObj.put("id",chatUtil.getChatStatusID("ongoing"));
			EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(entity);
			Obj.put("status",statusObj.toString());
			apiRequest.inputData.setEntityBeanObject(Obj);
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else if(convenienceOperationName.equals("transfer")){
			// A transfer needs permission, a requester_chat in Running status, and no
			// new_transfer_chat message in chat memory. A transfer that is still waiting for an
			// answer therefore blocks another one.
			if(!chatUtil.checkIsUserPermitted(chatId,userId,convenienceOperationName)){
				throw new SDPAPIException(4002);
			}
			if(!"requester_chat".equals(chat_entity)){
				throw new SDPAPIException("api.chat.transfer.chat.warning",4020);
			}
			if(!"Running".equals(chat_status)){
				throw new SDPAPIException("api.chat.transfer.chat.warning",4020);
			}
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(),"new_transfer_chat");
			if(msg != null){
				throw new SDPAPIException("api.chat.tranfer.chat.warning.message",4020);
			}
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			// The target technician ID is read from chat.technician.id in the request body.
			long transferTo = inputData.getJSONObject("chat").getJSONObject("technician").getLong("id");
			if(!chatUtil.isChatEnabledForTheUser(transferTo)){
				throw new SDPAPIException("api.chat.user.chat.disabled.message",4020);
			}
			// The target must be a technician who is logged in to the notification layer and
			// online; a transfer to oneself is rejected only after those checks. The current
			// holder becomes transfer_inactive and the target transfer_idle until the target
			// answers through accept_transfer or reject_transfer.
			if("Technician".equals(sdUtil.getUserType(new Long(transferTo))) && notifUtil.isUserLoggedIn(Long.toString(transferTo)) && techUtil.isTechnicianOnline(new Long(transferTo),"Technician")){
				if(userId == transferTo){
					throw new SDPAPIException("api.chat.transfer.chat.warning",4020);
				}
				chatUtil.addMemberToChat(chatId,userId,"transfer_inactive");
				chatUtil.addMemberToChat(chatId,transferTo,"transfer_idle");
				chatUtil.intimateTransferChat(userId,chatId,transferTo);
			}
			else{
				throw new SDPAPIException("api.chat.user.transfer.warning.message",4020);
			}
			
			return SDPAPIUtil.invokeGetAPI("chat", chatId, null, null, false, false, false, null).result;
		}
		else if(convenienceOperationName.equals("accept_transfer")){
			// Only a Running requester_chat whose pending transfer this user may answer can be
			// accepted. The accepting user becomes active, and the previous technician from
			// getChatTechnicianID is made inactive and removed. The chat map then points at the
			// new user before both sides are notified.
			if(("Running".equals(chat_status)) && "requester_chat".equals(chat_entity)){
				boolean canAccept = chatUtil.checkTransferChatAccept(userId,chatId);
				if(!canAccept){
					throw new SDPAPIException(4002);
				}
				String techId = chatUtil.getChatTechnicianID(chatId);
				chatUtil.addMemberToChat(chatId,userId,"active");
				chatUtil.makeUserInactive(new Long(techId),chatId);
				chatUtil.removeChatUser(techId,chatId);
				chatUtil.updateChatMap(chatId,userId,null,null);
				chatUtil.intimateAcceptTransferNew(techId,chatId,userId);
			}
			else{
				throw new SDPAPIException("api.chat.transfer.chat.warning",4020);
			}
			
			return SDPAPIUtil.invokeGetAPI("chat", chatId, null, null, false, false, false, null).result;
		}
		else if(convenienceOperationName.equals("reject_transfer")){
			// The rejecting user is marked transfer_rejected. The original technician is made
			// inactive and then set back to active, so the chat stays with its previous holder.
			if(("Running".equals(chat_status))  && "requester_chat".equals(chat_entity)){
				boolean canReject = chatUtil.checkTransferChatAccept(userId,chatId);
				if(!canReject){
					throw new SDPAPIException("api.chat.operation.not.allowed",4020);
				}
				String techId = chatUtil.getChatTechnicianID(chatId);
				chatUtil.makeUserInactive(new Long(techId),chatId);
				chatUtil.addMemberToChat(chatId,userId,"transfer_rejected");
				chatUtil.addMemberToChat(chatId,new Long(techId),"active");
				chatUtil.intimateRejectTransferNew(techId,chatId,userId);
			}
			else{
				throw new SDPAPIException("api.chat.transfer.chat.warning",4020);
			}
			return SDPAPIUtil.invokeGetAPI("chat", chatId, null, null, false, false, false, null).result;
		}
		else if(convenienceOperationName.equals("close") || convenienceOperationName.equals("close_create_request")){
			// Closing applies to Running or New chats that are not technician-only chats, and it
			// needs permission for the exact operation name.
			if((("Running".equals(chat_status)) || chat_status.equals("New")) && !chatUtil.isChatForTechnicians(chatId)){
				if(!chatUtil.checkIsUserPermitted(chatId,userId,convenienceOperationName)){
					throw new SDPAPIException("api.chat.operation.not.allowed",4020);
				}
				JSONObject statusObj = new JSONObject();
				statusObj.put("id",chatUtil.getChatStatusID("completed"));
				JSONObject endTimeObj = new JSONObject();
				endTimeObj.put("value", System.currentTimeMillis());
				EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(entity);
				Obj.put("status",statusObj.toString());
				// Status becomes completed and end_time the current time in milliseconds. The
				// success message is attached to the first EntityMessages that edit left in
				// apiRequest.er.
				Obj.put("end_time",System.currentTimeMillis());
				apiRequest.inputData.setEntityBeanObject(Obj);
				edit(apiRequest);
				EntityMessages messages = apiRequest.er.getMessages().get(0);

				// Only a plain close by a technician, with auto request creation on, can create a
				// request, and only when the chat has none yet. For example, a chat already linked
				// to a request leaves woID null and gives the plain close message;
				// close_create_request always takes the else branch here.
				if(convenienceOperationName.equals("close") && chatUtil.getIsAutoReqCreateEnabled() && "Technician".equals(sdUtil.getUserType(new Long(userId)))){
					Long woID = null;
					Long reqId = chatUtil.getChatRequestID(chatId);
					if(reqId == null){
						logger.log(Level.INFO,"auto request creation enabled, so creating a new request for the chat:::: "+chatId);
						woID = chatUtil.createNewChatRequest(chatId,userId);
					}
					if(woID != null){
						messages.addLocalizedSuccessMessage("api.chat.close.chat.create.request.success");
					}
					else{
						messages.addLocalizedSuccessMessage("api.chat.close.chat.success");
					}
				}
				else{
					messages.addLocalizedSuccessMessage("api.chat.close.chat.success");
				}
			}
			else{
				throw new SDPAPIException("api.chat.close.chat.warning",4020);
			}
			return new APIResult(apiRequest.er);
		}
		else if(convenienceOperationName.equals("leave")){
			// Leaving is refused once the chat is Completed or Dropped, or when technician chat is
			// turned off.
			String chatStatus = chatUtil.getChatStatus(chatId);
			if(!"Completed".equals(chatStatus) && ! "Dropped".equals(chatStatus))
			{
				if(!chatUtil.isTechnicianChatEnabled())
				{
					throw new SDPAPIException("api.tech.chat.disabled.message",4020);
				}
				// Leaving is limited to active members of collaborator and fluid group chats.
				// getChatUsers holds IDs as strings, so the user ID is converted before contains.
				if(chatUtil.isActiveChatUser(chatId,userId) && ("collaborators_chat".equals(chat_entity) || "fluid_group_chat".equals(chat_entity)))
				{

					ArrayList chatUsersList = chatUtil.getChatUsers(chatId);
					if(!chatUsersList.contains(Long.toString(userId)))
					{
						throw new SDPAPIException("api.chat.operation.not.allowed",4020);
					}
					chatUtil.leaveChatGroup(chatId,userId);
					chatUtil.intimateAddRemoveMember(chatId,userId,userId,"member_left");
					EntityMessages messages = new EntityMessages();
					messages.addLocalizedMesasge(MessageType.SUCCESS,"chat.left.group");
					APIResult apiResult = new APIResult(apiRequest.er);
					apiResult.er.addMessages(messages);
					return apiResult;
				}
				else
				{
					throw new SDPAPIException("api.chat.operation.not.allowed",4020);
				}
			}
			else
			{
				throw new SDPAPIException("api.chat.operation.not.allowed",4020);
			}
		}
		else if(convenienceOperationName.equals("join")){
			// Joining applies only to collaborator chats, whose entity ID is the linked request.
			if("collaborators_chat".equals(chat_entity))
			{

				Long workorderId = chatUtil.getChatEntityId(chatId);
				Hashtable collaborators = chatUtil.getCollaboratorsList(workorderId);
				// Only a collaborator of the linked request may join. The values of the
				// collaborators table hold technician IDs as strings, and a user who is already a
				// member is refused.
				if(!collaborators.containsValue(Long.toString(userId)))
				{
					throw new SDPAPIException("api.chat.new.member.add.failure",4020);
				}
				ArrayList chatUsersList = chatUtil.getChatUsers(chatId);
				if(chatUsersList.contains(Long.toString(userId)))
				{
					throw new SDPAPIException("api.chat.new.member.add.warning.mesg",4020);
				}
				chatUtil.addMemberToChat(chatId,userId);
				chatUtil.updateChatMap(chatId,userId,null,chat_entity);
				chatUtil.intimateUserJoinedMessage(chatId,userId);
				return SDPAPIUtil.invokeGetAPI("chat", chatId, null, null, false, false, false, null).result;
			}
			else
			{

				throw new SDPAPIException("api.chat.operation.not.allowed",4020);
			}
		}
		else if(convenienceOperationName.equals("add_member")){
			String chatStatus = chatUtil.getChatStatus(chatId);
			if(!"Completed".equals(chatStatus) && ! "Dropped".equals(chatStatus))
			{
				if(!chatUtil.isTechnicianChatEnabled())
				{
					throw new SDPAPIException("api.tech.chat.disabled.message",4020);
				}
				JSONObject inputData = apiRequest.inputData.getInputJSON();
				long newMemId = inputData.getJSONObject("chat").getJSONObject("technician").getLong("id");
				// The new member must be a technician with a login; the long ID is boxed to Long
				// for the map lookup.
				LinkedHashMap usersMap = sdUtil.getLoginExistsTechnicians();
				if (!usersMap.containsKey(newMemId))
				{
					throw new SDPAPIException(4001);
				}
				// Only an active member may add others, and only to technician, collaborator or
				// fluid group chats. A member who is already present is refused.
				if(chatUtil.isActiveChatUser(chatId,userId) && ("technician_chat".equals(chat_entity) || "collaborators_chat".equals(chat_entity) || "fluid_group_chat".equals(chat_entity)))
				{

					ArrayList chatUsersList = chatUtil.getChatUsers(chatId);
					if(chatUsersList.contains(Long.toString(newMemId)))
					{
						throw new SDPAPIException("api.chat.new.member.add.warning.mesg",4020);
					}
					chatUtil.addMemberToChat(chatId,newMemId,"active");
					chatUtil.updateChatMap(chatId,newMemId,null,null);
					JSONObject statusObj = new JSONObject();
					statusObj.put("id",chatUtil.getChatStatusID("ongoing"));
					EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(entity);
					Obj.put("status",statusObj.toString());
					// A chat not tied to a request's collaborators turns into a fluid_group_chat
					// once a member is added. For example, a two-person technician_chat becomes a
					// group chat of three.
					if(!"collaborators_chat".equals(chat_entity))
					{
						Obj.put("entity",chatUtil.getChatEntityNumber("fluid_group_chat"));
					}
					apiRequest.inputData.setEntityBeanObject(Obj);
					edit(apiRequest);
				}
				else
				{

					throw new SDPAPIException("api.chat.operation.not.allowed",4020);
				}
			}
			else
			{

				throw new SDPAPIException("api.chat.operation.not.allowed",4020);
			}
			return new APIResult(apiRequest.er);
		}
		else if(convenienceOperationName.equals("update_title")){
			// Titles are fixed on closed chats and on technician, support group and tech_req
			// chats. Otherwise an active member's request input is passed to edit as it is.
			if("Completed".equals(chat_status) || "Dropped".equals(chat_status))
			{
				throw new SDPAPIException("api.chat.title.warning",4020);
			}
			if("technician_chat".equals(chat_entity) || "support_group_chat".equals(chat_entity) || "tech_req_chat".equals(chat_entity ))
			{
				throw new SDPAPIException("api.chat.title.warning",4020);
			}
			if(!chatUtil.isActiveChatUser(chatId,userId))
			{
				throw new SDPAPIException(4002);
			}
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else if(convenienceOperationName.equals("get_members_toadd")){
			// Candidates to add are listed only for chat types that accept new members, and only
			// to active members.
			if(!chatUtil.isActiveChatUser(chatId,userId))
			{
				throw new SDPAPIException(4002);
			}
			if(!chat_entity.equals("requester_chat") && !chat_entity.equals("tech_req_chat") && !chat_entity.equals("support_group_chat"))
			{
				JSONArray chatUsersArray = chatUtil.getMembersToAdd(chatId);
				JSONObject usersObj = new JSONObject();
				usersObj.put("users",chatUsersArray);
				apiRequest.er.setData(usersObj);
				apiRequest.er.addMessages(new EntityMessages());
				return new APIResult(apiRequest.er);
			}
			else
			{
				throw new SDPAPIException("api.chat.operation.not.allowed",4020);
			}
		}
		else if(convenienceOperationName.equals("get_techs_totransfer")){
			// Transfer targets exist only for requester_chat; with chat enabled they are listed
			// only for technicians, through getLoggedInTechinicans.
			if(!chatUtil.isActiveChatUser(chatId,userId))
			{
				throw new SDPAPIException(4002);
			}
			String userType = sdUtil.getUserType(new Long(userId));
			if(chat_entity.equals("requester_chat"))
			{
				if(chatUtil.getIsSDPChatEnabled())
				{
					if("Technician".equals(userType))
					{
						JSONArray techArray = chatUtil.getLoggedInTechinicans(new Long(userId));
						JSONObject usersObj = new JSONObject();
						usersObj.put("users",techArray);
						apiRequest.er.setData(usersObj);
						apiRequest.er.addMessages(new EntityMessages());
						return new APIResult(apiRequest.er);
					}
					else
					{
						throw new SDPAPIException("sdp.common.operation.autherror",4020);
					}
				}
				else
				{
					throw new SDPAPIException("api.chat.disabled.message",4020);
				}
			}
			else
			{
				throw new SDPAPIException("sdp.common.operation.autherror",4020);
			}
		}
		else if(convenienceOperationName.equals("remove_chat"))
		{
			// Only removes the chat from the user's opened list in the notification layer, which
			// hides it from active_chats. The chat record and its membership stay unchanged.
			if(chatUtil.isChatForTechnicians(chatId))
			{
				notifUtil.removeUserOpenedTechChat(Long.toString(userId),chatId.toString());
				EntityMessages messages = new EntityMessages();
				messages.addLocalizedMesasge(MessageType.SUCCESS,"api.chat.close.chat.success");
				APIResult apiResult = new APIResult(apiRequest.er);
				apiResult.er.addMessages(messages);
				return apiResult;
			}
			else
			{
				throw new SDPAPIException("api.chat.operation.not.allowed",4020);
			}
		}
		else if(convenienceOperationName.equals("transcript")){
			// A transcript is given only for Completed or Dropped chats, using the create_request
			// permission check.
			if(("Completed".equals(chat_status) || "Dropped".equals(chat_status))  && chatUtil.checkIsUserPermitted(chatId,userId,"create_request"))
			{
				JSONObject chatObj = chatUtil.getTranscriptObj(userId,chatId);
				apiRequest.er.setData(chatObj);
				apiRequest.er.addMessages(new EntityMessages());
				return new APIResult(apiRequest.er);
			}
			else
			{
				throw new SDPAPIException("sdp.common.operation.autherror",4020);
			}
		}
		else if(convenienceOperationName.equals("summary")){
			// The chat summary is limited to SD admins.
			if(HdServiceDeskUtil.getInstance().isSDAdmin())
			{
				JSONObject chatSummaryObj = chatUtil.getChatSummaryObj();
				apiRequest.er.setData(chatSummaryObj);
				apiRequest.er.addMessages(new EntityMessages());
				return new APIResult(apiRequest.er);
			}
			else
			{
				throw new SDPAPIException(4002);
			}
		}
		else if(convenienceOperationName.equals("technicians_list"))
		{
			 // Pages through all technicians whose login name is not null, 100 at a time, until
			 // list_info reports no more rows. For 250 technicians the calls use start_index 1,
			 // 101 and 201, and the third reply ends the loop.
			 boolean hasMoreRows = false;	
			 JSONArray allTechsJson = new JSONArray();
			 int startIndex = 1;
		 	 int RowCount = 100;
			 do{	
			 JSONObject listInfo = new JSONObject();
			 listInfo.put("start_index",startIndex);
			 listInfo.put("row_count",RowCount);
			 JSONObject searchCriteria = new JSONObject();
			 searchCriteria.put("field","login_name");
			 searchCriteria.put("condition","is not");
			 searchCriteria.put("value",JSONObject.NULL);
			 listInfo.put("search_criteria",searchCriteria);
			 APIResult apiResult = SDPAPIUtil.invokeListAPICall("technician",  listInfo, null, null,true, false).result;
		 	 JSONObject resultObject = apiResult.getResultJSON(EntityOperation.GET);
		 	 JSONArray techsArr = resultObject.getJSONArray("technicians");
			 int arrayLength = techsArr.length();
			 // The bridge is loaded by class name on every page. A technician is marked online
			 // only when logged in to the notification layer and online according to the bridge;
			 // all others are offline.
			 AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			 for(int i = 0;i < arrayLength; i++)
			 {
				JSONObject techObj = techsArr.getJSONObject(i);
				Long techId = techObj.getLong("id");
				String status = "offline";
				if(NotificationUtil.getInstance().isUserLoggedIn(techId.toString()) && sdpBridge.isTechnicianOnline(techId, "Technician"))
				{
					status = "online";
				}
				techObj.put("status",status);
				allTechsJson.put(techObj);
			 }
			 JSONObject responseListInfo = resultObject.getJSONObject("list_info");
			 hasMoreRows	= responseListInfo.getBoolean("has_more_rows");
			 startIndex+= RowCount;

			} while(hasMoreRows);
			 JSONObject usersObj = new JSONObject();
			 usersObj.put("users",allTechsJson);
			 apiRequest.er.setData(usersObj);
			 apiRequest.er.addMessages(new EntityMessages());
			 return new APIResult(apiRequest.er);
		}
		else if(convenienceOperationName.equals("notified_chats"))
		{
			// Both the global chat switch and the user's own chat setting must be on before the
			// chats held in memory for the user are returned.
			if(chatUtil.getIsSDPChatEnabled())
			{
				if(chatUtil.isChatEnabled(userId,sdUtil.getUserType(new Long(userId))))
				{
					JSONArray chatArray = chatUtil.getUserMemoryChats(userId);
	 				JSONObject chatSummaryObj = new JSONObject();
					chatSummaryObj.put("chats",chatArray);
					apiRequest.er.setData(chatSummaryObj);
					apiRequest.er.addMessages(new EntityMessages());
					return new APIResult(apiRequest.er);
				}
				else
				{
					throw new SDPAPIException("api.chat.user.disabled.message",4020);
				}
			}
			else
			{
				throw new SDPAPIException("api.chat.disabled.message",4020);
			}
		}
		else if(convenienceOperationName.equals("check_create_req_role_exists")){
			// Reports whether the user holds the CreateRequests role for the chat's portal, as a
			// flag and not as an error.
			boolean is_role_exists = chatUtil.checkRoleExistsForUserInPortal(chatId,userId,"CreateRequests");
			JSONObject roleObj =new JSONObject();
			roleObj.put("is_role_exists",is_role_exists);
			apiRequest.er.setData(roleObj);
			apiRequest.er.addMessages(new EntityMessages());
			return new APIResult(apiRequest.er);
		}
		else if(convenienceOperationName.equals("get_templates")){
			JSONObject templatesObj = chatUtil.getRequestTemplates(chatId,userId);
			apiRequest.er.setData(templatesObj);
			apiRequest.er.addMessages(new EntityMessages());
			return new APIResult(apiRequest.er);
		}
		else if(convenienceOperationName.equals("new_group"))
		{
			// Creates a separate fluid_group_chat and leaves the existing chat as it is. The new
			// technician comes first in technician_list, followed by every current member of the
			// existing chat by ID.
			if(!chatUtil.isActiveChatUser(chatId,userId))
			{
				throw new SDPAPIException(4002);
			}
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			JSONObject newMemJson = inputData.getJSONObject("chat").getJSONObject("technician");
			
			ArrayList UsersForExistingChat = chatUtil.getChatUsers(chatId);
			JSONArray techlist = new JSONArray();
			techlist.put(newMemJson);
			int usersLength  = UsersForExistingChat.size();
			for(int i = 0;i < usersLength;i++)
			{
				String chatUserId = (String)UsersForExistingChat.get(i);
				JSONObject techIdJson = new JSONObject();
				techIdJson.put("id",chatUserId);
				techlist.put(techIdJson);
			}
			JSONObject statusObj = new JSONObject();
			statusObj.put("id",chatUtil.getChatStatusID("ongoing"));
			JSONObject chatObj = new JSONObject();
			JSONObject Obj = new JSONObject();
			Obj.put("entity",chatUtil.getChatEntityNumber("fluid_group_chat"));
			Obj.put("technician_list",techlist);
			return SDPAPIUtil.invokeAddAPI("chat", "chats", Obj, null, false, false, false,false, null, false, true).result;
		}
		else{
			return super.handleOperation(apiRequest);
		}
	}
	
	/**
	 * Adds a chat unless an equivalent one already exists, in which case that one is returned
	 * instead. Failures, including the SDPAPIException checks in this method, are logged and added
	 * to apiRequest.er as failure messages, not thrown.
	 */
	@Override
	public void add(APIRequest apiRequest){
		EntityMessages messages = new EntityMessages();
		try{
			sdUtil = ServiceDeskUtil.getInstance();
			notifUtil = NotificationUtil.getInstance();
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			ChatUtil chatUtil = ChatUtil.getInstance();
			long userId 		= apiRequest.userId;
			String userType = sdUtil.getUserType(new Long(userId));
			Long existingChatId = null;
			Long otherTechId = null;
			Long groupId = null;
			// For technicians the lookups run in the order technician, group, request association,
			// so when several are given, the later lookup's result wins.
			if(userType.equals("Technician")){
				if(inputData.getJSONObject("chat").has("technician") && !inputData.getJSONObject("chat").getJSONObject("technician").isNull("id")){
					otherTechId = inputData.getJSONObject("chat").getJSONObject("technician").getLong("id");
					// A technician cannot open a direct chat with themselves.
					if(otherTechId.toString().equals(Long.toString(userId)))
					{
						throw new SDPAPIException("sdp.common.operation.autherror",4020);
					}
					existingChatId = chatUtil.getTechChatForUsers(userId,otherTechId);
				}
				if(inputData.getJSONObject("chat").has("group") && !inputData.getJSONObject("chat").getJSONObject("group").isNull("id")){
					groupId = inputData.getJSONObject("chat").getJSONObject("group").getLong("id");
					existingChatId = chatUtil.getEntityChatId("support_group_chat",groupId);
				}
				if(inputData.getJSONObject("chat").has("request_chat_association") && inputData.getJSONObject("chat").getJSONObject("request_chat_association") != null){
					Long workorderId = null;
					workorderId = inputData.getJSONObject("chat").getJSONObject("request_chat_association").getJSONObject("request").getLong("id");
					if(inputData.getJSONObject("chat").has("technician_list")){
						existingChatId = chatUtil.getEntityChatId("collaborators_chat",workorderId);
					}
					else{
						// Without technician_list, a chat already tied to the request that this
						// user is not a member of blocks creation with chat.tech.chat.exist.
						existingChatId = chatUtil.getChatIdForTheRequest(userId,workorderId);
						if(existingChatId != null){
							ArrayList<Long> list = chatUtil.getChatUsers(existingChatId);
							if(list != null && !list.contains(Long.toString(userId))){
								throw new SDPAPIException("chat.tech.chat.exist",4001);
							}
						}
					}
				}
			}
			else if(userType.equals("Requester")){
				// Requesters reuse only a chat tied to the same request; without a request
				// association, a new chat is always added.
				Long workorderId = null;
				if(inputData.getJSONObject("chat").has("request_chat_association") && inputData.getJSONObject("chat").getJSONObject("request_chat_association") != null){
					workorderId = inputData.getJSONObject("chat").getJSONObject("request_chat_association").getJSONObject("request").getLong("id");
				}
				if(workorderId != null){
					existingChatId = chatUtil.getChatIdForTheRequest(userId,workorderId);
				}
			}
			// The parent adds a record only when no existing chat matched. Otherwise the response
			// is the existing chat fetched by GET, the user gets a my_new_chat websocket message,
			// and the chat is marked as opened for them.
			if(existingChatId == null){
				super.add(apiRequest);
			}
			else{
				// The input is still passed through the entity's validator and pre-processing,
				// even though no record is added on this path.
				EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(null, apiRequest.inputData.getBeanObjectInInput());;
				APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat", existingChatId, null, null, false, false, false, null).result;
				apiRequest.er = apiResult.er;
				ArrayList techsList = new ArrayList();
				if(inputData.getJSONObject("chat").has("group")){
					// Collects the group's queue technicians that have a login; keys are unboxed
					// from Long to long before the lookup.
					Hashtable chatEntityTechs = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString());
					Iterator iter = chatEntityTechs.keySet().iterator();
					LinkedHashMap loginExistsTechMap = sdUtil.getLoginExistsTechnicians();
					while(iter.hasNext()){
						long techId = (long)iter.next();
						if(loginExistsTechMap.containsKey(techId)){
							techsList.add(new Long(techId));
						}
					}
				}
				else if(inputData.getJSONObject("chat").has("technician")){
					techsList.add(Long.toString(userId));
					techsList.add(otherTechId.toString());
				}
				chatUtil.isChatExists(existingChatId);
				// The websocket message names the existing chat ID, so the client opens that chat
				// and not a new one.
				Message mesg = new Message("",5000L,Long.toString(userId),"chat","my_new_chat",existingChatId.toString());
				NotificationServlet.sendUserMessage(Long.toString(userId), mesg);
				notifUtil.addUserOpenedTechChat(Long.toString(userId),existingChatId.toString());
			}
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error while Creating tech chat");
			messages.addFailure(e);
			apiRequest.er.addMessages(messages);
		}
	}
	
	/**
	 * Starts from the parent's role-based decision and can only narrow it, because every change
	 * happens inside the isAuthorized branch. When chat is disabled, non-admins are refused by
	 * exception even if the parent denied them.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception{
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(!ChatUtil.getInstance().getIsSDPChatEnabled() && !HdServiceDeskUtil.getInstance().isSDAdmin())
			throw new SDPAPIException("api.chat.disabled.message",4020);
		if(isAuthorized){
			EntityOperation operation = info.originalEntityOperation;
			ChatUtil chatUtil = ChatUtil.getInstance();
			long userId 		= apiRequest.userId;
			Long chatId = null;
			if("chat".equals(apiRequest.entity.getName())){
				chatId = apiRequest.entityId;
			}
			else{
				// For sub-entities the chat ID comes from the navigation parent when that parent
				// is a chat, otherwise from the grandparent.
				NavigationInfo navInfo = apiRequest.navigationInfo;
				if(navInfo != null){
					if(navInfo.getParentEntity().getName().equals("chat")){
						chatId = navInfo.getParentId();
					}
					else{
						chatId = navInfo.getGrandParentInfo().getParentId();
					}
				}
			}
			// For reads, an SD admin may see any requester_chat; everyone else needs chat_access
			// permission. A missing or unknown chat ID keeps the parent's decision.
			if(operation == EntityOperation.GET){
				if(chatId != null && chatUtil.isChatExists(chatId)){
					String chat_entity_str = chatUtil.getChatEntityType(chatId);
					if((HdServiceDeskUtil.getInstance().isSDAdmin() && "requester_chat".equals(chat_entity_str)) || chatUtil.checkIsUserPermitted(chatId,userId,"chat_access")){
						isAuthorized = true;
					}
					else{
						isAuthorized = false;
					}
				}
			}
			else{
				String convenienceOperationName = apiRequest.convenienceOperationName;
				// Only uploads and chat_message operations get the extra new_message permission
				// check; other non-GET operations keep the parent's decision.
				if(convenienceOperationName != null && ("upload".equals(convenienceOperationName) || "chat_message".equals(apiRequest.entity.getName()))){
					if(!chatUtil.checkIsUserPermitted(chatId,userId,"new_message")) {
						isAuthorized = false;
					}
				}
			}
		}
		return isAuthorized;
	}
	
	/**
	 * A technician.id search replaces the parent's criteria entirely with the chats that
	 * technician belongs to. Other search fields keep the parent's result.
	 */
	@Override
	protected Criteria getSearchCriteria(ListInfo input,SelectQuery sq) throws Exception{
		Criteria toReturn = super.getSearchCriteria(input, sq);
		JSONObject listInfoJson = input.getListInfo();
		if(listInfoJson.has("search_criteria")){
			JSONObject serchCritJson = listInfoJson.getJSONObject("search_criteria");
			String searchFld = serchCritJson.getString("field");
			if("technician.id".equals(searchFld)){
				long technicianId = serchCritJson.getLong("value");
				ChatUtil chatUtil = ChatUtil.getInstance();
				ArrayList<Long> chatIds = chatUtil.getChatIdsForTheUser(technicianId);
				toReturn = new Criteria(com.adventnet.ds.query.Column.getColumn("Chat","ID"),chatIds.toArray(),QueryConstants.IN);
			}
		}
		return toReturn;
	}
	
	/**
	 * Adjusts the allowed values offered for referring fields. For support_groups, with both input
	 * JSON and list info present, the request's site handling is applied through WorkOrderAPIUtil.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt,Long referringEntityId,Field referringField,JSONObject referEntJSON,ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception{
        Criteria returnCrit = baseCrit;
       if("support_groups".equals(referringField.getName())&& (apiRequest.inputData.getInputJSON() != null) && (apiRequest.inputData.listInfoObj != null))
       {
               WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
       }
        if("group".equals(referringField.getName())){
			long userId 		= apiRequest.userId;
			// Only in a service desk build is the group list narrowed by
			// getChatGroupCriteriaForUser. That criteria is ANDed with the base criteria, or used
			// alone when there is none.
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
					Criteria cri = ChatUtil.getInstance().getChatGroupCriteriaForUser(userId);
					if(returnCrit == null){
							returnCrit = cri;
					}
					else{
							returnCrit = returnCrit.and(cri);
					}
			}
		}
		return returnCrit;
	}	
}
