/*
 * Serves API requests for custom-module records by layering module-level rules over the generic
 * dynamic entity handling. Authorization and query scoping read the module's details: draft and
 * active state, creator, permission, custom entity type, and whether attachments, comments and
 * import are enabled. Trashing is soft: the deleted_time field holds a millisecond timestamp while
 * a record is trashed and null after a restore, and the trash criteria, the trashed check and
 * handleTrash all rely on that one field. History rows are stored with plain operation keys that
 * transformHistoryJson later turns into name and display_name pairs through historyOperationNames,
 * with comment changes logged under a "comments" diff field. Metadata filtering and extra field
 * attributes depend on the request's context parameter.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.tree.ModuleHierarchyTree;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InstanceHandler extends DynamicEntityHandler implements WorkFlowInstanceHandler{

	/**
	 * Maps each operation key stored in a history row to the i18n key of its display name;
	 * transformHistoryJson reads it, and operations missing from the map keep their plain string
	 * value.
	 */
	protected Map<String,String> historyOperationNames ;
	
    public InstanceHandler(Entity entity) {
    	super(entity);
        // Maps the description key to the DESCRIPTION column so workflow history descriptions are
        // stored and can later be parsed back in transformHistoryJson.
        historyColumns.put("description", "DESCRIPTION");
        historyOperationNames =  new HashMap<String,String>();
        historyOperationNames.put("add", "sdp.history.added");
        historyOperationNames.put("edit", "sdp.requests.history.updated");
        historyOperationNames.put("move_to_trash", "sdp.tasks.header.requesttrashed");
        historyOperationNames.put("restore_from_trash", "sdp.requests.history.restored");
        historyOperationNames.put("attachment_add", "sdp.solutions.attachments.addedby");
        historyOperationNames.put("attachment_delete", "sdp.solutions.attachments.deletedby");
        historyOperationNames.put("comment_add", "sdp.admin.survey.history.comment.added");
        historyOperationNames.put("comment_delete", "sdp.admin.survey.history.comment.deleted");
        historyOperationNames.put("comment_edit", "sdp.project.executeaction.commentupdated.lvname");
        historyOperationNames.put("WORKFLOW_CUSTOM_MENU","common.custom.menu");
        historyOperationNames.put("WORKFLOW_NEGATE","request.history.operationdenied");
        historyOperationNames.put("WORKFLOW_EXTERNAL_ACTION","external.action");
        historyOperationNames.put("WORKFLOW_E_MAIL_NOTIFICATION","sdp.admin.security.settings.email.notification");
        historyOperationNames.put("WORKFLOW_SMS_NOTIFICATION","notification.sms.action");
        historyOperationNames.put("WORKFLOW_TIMER_ACTION","timer.action");
        historyOperationNames.put("WORKFLOW_APPLIED_BUSINESS_RULE","sdp.requests.history.rule.applied");
        historyOperationNames.put("WORKFLOW_APPLIED_CUSTOM_TRIGGER","request.applied.ct");
        historyOperationNames.put("WORKFLOW_WEBHOOK","common.webhook");
    }
    
    /**
     * Passes when the license check for custom_module succeeds; otherwise the global CUSTOM_MODULE
     * setting must equal exactly "true". An exception while reading that setting leaves the result
     * false.
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
    	boolean isEnabled = SDPAPIUtil.validateLicenseForEntity("custom_module"); 
    	try{
    		if(!isEnabled){
    			String isCustomModuleEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE","CUSTOM_MODULE");
    			isEnabled = isCustomModuleEnabled != null && isCustomModuleEnabled.equals("true");
    		}
    	}
    	catch(Exception ex){
    		
    	}
        return isEnabled;
    }
    
    @Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		 // When the module permits only "Associated" users and the caller did not create the
		 // module, the existing criteria are ANDed with CREATED_BY equal to the caller, so they
		 // see only records they created. The module's creator sees all records that pass the
		 // parent's scoping.
		 SDModuleDetail module =CustomModuleUtil.getModuleDetails(this.entity.getName());
		 CustomPermission perm = module.getModulePermission();
		if (perm.getAllowedUsers().equals("Associated") && !module.getCreatedBy().equals(apiRequest.userId)){
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn("CustomModuleInstance", "CREATED_BY"),apiRequest.userId,QueryConstants.EQUAL)));
		}
	}
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception {
    	
    	// Operations reached through a parent entity skip every module-level check and use only
    	// the parent's authorization.
    	if (info.parentInfo != null && info.parentInfo.getParentEntity() != null) {
    		return super.isAuthorized(info, definedRoles, eob, apiRequest);
    	}
    	// Module rules run only when the policy asks for a role check or does not skip
    	// authorization or basic validation, and never for the _links operation; every other
    	// request is allowed by the final return.
    	if ((apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK) || !(apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation)) && !"_links".equals(info.operationName)) {
	    	SDModuleDetail module =CustomModuleUtil.getModuleDetails(this.entity.getName());
	    	boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
	    	// For a draft module, access additionally requires the caller to be the module's
	    	// creator, and the checks below still apply.
	    	if(module.isDraft()){
	    		isAuthorized &= module.getCreatedBy().equals(apiRequest.userId);
	    	}
	    	else if(!module.isDraft() && !module.isActive() && info.originalEntityOperation==EntityOperation.GET && module.getCreatedBy().equals(apiRequest.userId)){
	    		return true;
	    	}
	    	else if(!module.isActive()){
	    		return false;
	    	}
	    	else if(module.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.CONFIGURATION) && ServiceDeskUtil.getInstance().isLoggedInUserRequester() && !apiRequest.operation.equals(EntityOperation.GET)){
	    		return false;
	    	}
	    	if (isAuthorized) {
	    		module.getModulePermission();
	    		// Once the parent's check has passed, the module creator is always allowed; anyone
	    		// else needs CustomPermissionUtil to allow the operation for the record's creator.
	    		// That creator id comes from the incoming bean first, then from the stored old
	    		// bean, and stays null when neither has one.
	    		isAuthorized = module.getCreatedBy().equals(apiRequest.userId);
	    		Long createdBy = null;
	    		if (eob != null && !eob.isNull("created_by")) {
	    			createdBy = eob.getEntityBeanObject("created_by").getId();
	    		}else if (info.oldBean != null && !info.oldBean.isNull("created_by")) {
	    			createdBy = info.oldBean.getEntityBeanObject("created_by").getId();
	    		}
	    		isAuthorized = isAuthorized || CustomPermissionUtil.isUserAllowed(this.entity.getName(),info.originalEntityOperation,createdBy,apiRequest.userId);
	    		// Child operations on attachments or comments also need the module to support
	    		// them.
	    		if(info.childOperation){
	    			if(info.referringField.getName().equals("attachments")){
	    				isAuthorized &= module.isAttachmentSupported();
	    			}
	    			if(info.referringField.getName().equals("comments")){
	    				isAuthorized &= module.isCommentSupported();
	    			}
	    		}
	    		if("import".equals(info.operationName)){
	    			// parseBoolean gives false for null or any text other than "true", so import
	    			// is refused unless import_enabled is explicitly enabled.
	    			isAuthorized &= Boolean.parseBoolean(module.getModuleConfiguration("import_enabled"));
	    		}
	    	}
	    	return isAuthorized;
    	}
    	return true;
    }
    protected boolean isTrashable(){
    	return true;
    }
    protected boolean isTrashedInstance(EntityBeanObject ebo){
    	// A record counts as trashed only when deleted_time is present and non-zero; a null bean,
    	// a missing value or 0 all count as not trashed.
    	if(ebo!=null && ebo.getDateTimeValue("deleted_time") != null){
    		return ebo.getDateTimeValue("deleted_time")!=0L;
    	}
    	return false;
    }
    @Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
    	Criteria superCriteria = super.getCriteriaForTrashEntities(excludeTrashCriteria);
    	Criteria currentCriteria = null;
    	// With excludeTrashCriteria true the criteria keep records whose deleted_time equals null,
    	// meaning only untrashed ones; with false they keep only trashed records. The result is
    	// merged with the parent's criteria.
    	int comparator = excludeTrashCriteria?QueryConstants.EQUAL:QueryConstants.NOT_EQUAL;
    	Field deletedTimeField = this.entity.getFieldByName("deleted_time");
		currentCriteria = new Criteria(Column.getColumn(deletedTimeField.getTableName(), deletedTimeField.getColumnName()),null,comparator);
    	return SDPAPIUtil.mergeCriteria(superCriteria, currentCriteria);
    }
    /* Moves the passed entities to trash or restores them from trash; it does not validate whether the passed entities are valid.
    * A history entry is added for each entity and failures are recorded in that entity's messages.
    * @param entityData
    * @param entitymesages
    * @param request
    * @param moveToTrash
    * @throws Exception
    */
   protected void handleTrash(Map<Long,Pair<EntityBeanObject,DataObject>> entityData,Map<Long,EntityMessages> entitymesages,APIRequest request,boolean moveToTrash) throws Exception {
       Field deletedTimeField = this.entity.getFieldByName("deleted_time");
       for(Long id:entityData.keySet()){
    	   try{
	    	   DataObject oldDO = entityData.get(id).getRight();
	           // The clone receives the change so that oldDO stays untouched and the history diff
	           // can compare the two states.
	           DataObject newDO = (DataObject) oldDO.clone();
	           Row instanceRow = newDO.getRow(deletedTimeField.getTableName());
	           String operation;
	           if(moveToTrash){
	               // The current time in milliseconds marks the record as trashed; setting null on
	               // restore makes it match the untrashed criteria again.
	               instanceRow.set(deletedTimeField.getColumnName(), System.currentTimeMillis());
	               operation = "move_to_trash";
	           } else {
	               instanceRow.set(deletedTimeField.getColumnName(), null);
	               operation = "restore_from_trash";
	           }
	           newDO.updateRow(instanceRow);
	           // History is written into newDO before the update, so the history rows and the
	           // deleted_time change are saved by the same update call.
	           addHistoryForOperation(id, operation, null, newDO, oldDO, request.navigationInfo,null,null);
	           DataAccessUtil.getInstance().update(newDO);
    	   }
	       catch(Exception e){
	    	   // A failure on one record is logged and added to that record's messages, and the
	    	   // loop moves on to the rest; entitymesages is expected to hold an entry for every
	    	   // id in entityData.
	    	   EntityMessages entityMessages = entitymesages.get(id);
	    	   entityMessages.addFailure(e);
	    	   LOGGER.log(Level.SEVERE, e.getMessage(), e);
	       }
       }
   }
   @Override
   protected JSONObject transformHistoryJson(JSONObject historyJson,Row rowData) throws Exception {
	   JSONObject toRet = super.transformHistoryJson(historyJson,rowData);
	   String operation = toRet.getString("operation");
	   // For WORKFLOW_ operations whose description is a JSON object string,
	   // populateWorkFlowHistory expands it into the diff array and the raw description is
	   // dropped.
	   if(operation.startsWith("WORKFLOW_")){
		   String desc = historyJson.getString("description");
		   if(JSONUtil.isJSONObjectString(desc)){
			   JSONObject descJson = new JSONObject(desc);
			   populateWorkFlowHistory(operation, descJson,historyJson.getJSONArray("diff"));
			   historyJson.remove("description");
		   }
	   }
	   // Known operations are replaced by an object; for example "edit" becomes name "edit" with
	   // display_name set to the localized text of sdp.requests.history.updated.
	   if(this.historyOperationNames.containsKey(operation)){
		   JSONObject oper = new JSONObject();
		   oper.put("name", toRet.getString("operation"));
		   oper.put("display_name",SDPAPIUtil.getI18NString(this.historyOperationNames.get(toRet.getString("operation"))));
		   toRet.put("operation", oper);
	   }
	   return toRet;
   }
   /**
    * Operations on the handler's own entity keep their name, and so do names that already begin
    * with the entity name. For the comment entity, for example, "add" becomes "comment_add", which
    * matches a key in historyOperationNames.
    */
   protected String getOperationNameForHistory(Entity entityObj,String operation,Map<String,Long> entityIDMap){
	   if(entityObj.equals(entity) || operation.startsWith(entityObj.getName())){
		   return operation;
	   }
	   return entityObj.getName()+"_"+operation;
   }
	@Override
	protected String getColumnNameForHistoryDiff(Field field) {
		// Comment changes are recorded under the single "comments" column, whatever comment field
		// changed.
		if("comment".equals(field.getEntity().getName())) {
			return "comments";
		}
		return super.getColumnNameForHistoryDiff(field);
	}
	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff,DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		// Each comment FieldDiff becomes its own diff row in newDO, labeled "comments" and linked
		// to the history row through its id; oldDO is not consulted here. A null diff list goes to
		// the parent's handling.
		if("comment".equals(entityObj.getName()) && historyDiffValues!=null) {
			for(FieldDiff fieldDiff:historyDiffValues) {
	            Row diffRow = new Row(hisDiff);
	            Object oldVal = fieldDiff.getOldValue();
	            Object newVal =fieldDiff.getNewValue();
	            diffRow.set(historyDiffColumns.get("old_value"), oldVal);
	            diffRow.set(historyDiffColumns.get("new_value"), newVal);
	            diffRow.set(historyDiffColumns.get("field"), "comments");
	            diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
	            newDO.addRow(diffRow);
			}
		}
		else {
			super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
		}
	}
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException,
	Exception {
		try {
			// Associated files are marked deleted before the database delete, and attachments are
			// collected while their rows still exist.
			markAssociatedFilesAsDeleted(apiRequest.inputData.getCurrentEntityID(), this.entity);

			Field idField = EntityFields.getIdentifierField(this.entity);
			Long id = apiRequest.inputData.getCurrentEntityID();
			ArrayList<Long> htmlAttachments = new ArrayList<Long>();
			ArrayList<File> historyAttachments = new ArrayList<File>();                          
			// A failure while collecting attachments is only logged, so the delete still goes
			// ahead with whatever the lists hold.
			try {
				getAttachmentstoDelete(htmlAttachments, historyAttachments);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
			// Deletes the record by its identifier column, then removes its UDF data, HTML content
			// and recent-item entries.
			Criteria delCrit = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL);
			DataAccessUtil.getInstance().delete(delCrit);
			UDFValueHandler.deleteUDFData(entity,id);
			deleteHTMLContent(id, apiRequest, htmlAttachments);
			deleteRecentItems(id, this.entity);
			// Files are removed from disk only after every database step above has succeeded; if
			// the delete throws, the files remain.
			for(File file : historyAttachments){
				file.delete();
				
			}
		}
		catch (DataAccessException daex) {
			// With no cause the message becomes the text "null". Error code 1016, or a cause
			// mentioning a failed foreign key constraint, becomes the custom.record.delete API
			// error; any other data access error is rethrown unchanged.
			String er_message = daex.getCause()!=null?daex.getCause().getMessage():"null";			
			final int errorCode = daex.getErrorCode();
			if (errorCode == 1016 || (er_message != null && er_message.contains("a foreign key constraint fails"))) {
				throw new SDPAPIException("custom.record.delete",4001);
			}
			throw daex;
		}
	}
	/**
	 * The root module name; getAllowedExtendedModulesList also starts its search from "cm_base".
	 */
	public String getBaseEntityName() {
		return "cm_base";
	}

	/**
	 * Returns the entity path, with "/" and the id appended when the bean has one; for example
	 * path P and id 42 give "P/42". A METAINFO request returns null whatever the bean is.
	 */
	public String getAPIURLPath(ENTITY_OPERATION_TYPE operationType,EntityBeanObject bean) {
		String url = this.entity.getPath();
		if(bean!=null && bean.getId()!=null){
			url = url+"/"+bean.getId();			
		}
		if(ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)){
			return null;			
		}
		return url;
	}

	/**
	 * Walks every descendant of cm_base in the module hierarchy and keeps the names of the modules
	 * whose rule configuration is enabled for this rule's workflow type.
	 */
	public List<String> getAllowedExtendedModulesList(RuleConfig ruleConf) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		ModuleHierarchyTree moduleTree = ModuleHierarchyTree.getModuleHierarchyTree();
		ArrayList<SDModuleDetail> childrenList = moduleTree.getModuleNode(CustomModuleUtil.getModuleDetails("cm_base").getId()).getAllChildren();
		for(SDModuleDetail module : childrenList){
			if (CustomModuleUtil.isCustomModuleRuleConfigEnabled(module.getName(),ruleConf.getWorkFlowType().toString())) {
				list.add(module.getName());
			}
		}
		return list;
	}
	@Override
	protected boolean includeFieldInMetainfo(Field field,InputData inputData,NavigationInfo parentInfo) {
		String contextParam = inputData.getContextParam();
		FieldType type = field.getFieldType();
		// is_trashed is hidden from metainfo in every context.
		if(field.getName().equals("is_trashed")){
			return false;
		}
		if("custom_module_business_rule.field_update".equalsIgnoreCase(contextParam)){
			// Field-update rules exclude date, colour, HTML, email, phone, URL and attachment
			// fields; multi-valued fields stay, with their update_config.
			if(FieldType.DATETIME == type || FieldType.DATE == type ||
					FieldType.COLOR== type || FieldType.HTML==type ||
					"Email".equalsIgnoreCase(field.getDisplayType()) || "Phone".equalsIgnoreCase(field.getDisplayType()) || "Url".equalsIgnoreCase(field.getDisplayType()) ||
					"attachment".equals(field.getRefEntityName())
					){
				return false;
			}
		}
		// Criteria contexts for business rules and custom triggers drop identifier fields as well
		// as colour, HTML, email, phone, URL and attachment fields; unlike field-update rules,
		// they keep date fields.
		if(("custom_module_business_rule.criteria".equalsIgnoreCase(contextParam) || "custom_module_custom_trigger.criteria".equalsIgnoreCase(contextParam) ) && (field.isIdentifier() || FieldType.COLOR== type || FieldType.HTML==type ||
				"Email".equalsIgnoreCase(field.getDisplayType()) || "Phone".equalsIgnoreCase(field.getDisplayType()) || "Url".equalsIgnoreCase(field.getDisplayType()) ||
				"attachment".equals(field.getRefEntityName()))){
			return false;
			
		}
		// Unlike the other contexts, this one is compared case-sensitively, and it drops only HTML
		// fields.
		if("udf_refer_entity_fields".equals(contextParam) && FieldType.HTML == type){
			return false;
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
		JSONObject customAttr = new JSONObject();
		String contextParam = apiRequest.inputData.getContextParam();
		// Only collection fields in the field-update context get an update_config entry; every
		// other case returns an empty object.
		if("custom_module_business_rule.field_update".equalsIgnoreCase(contextParam)){
			if(f.isCollection()){
				customAttr.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
			}
		}
		return customAttr;
	}

	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {		
		try {
			String proto = HdServiceDeskUtil.getInstance().getScheme();
			String webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
			String url = proto + "://" + webAddr;
			return url + "/ui/custom_module?module=" + this.entity.getPluralName() + "&mode=details&entity_id=" + id+"&PORTALID="+MDHThreadLocal.getHelpdesk();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "/ui/custom_module?module=" + this.entity.getPluralName() + "&mode=details&entity_id=" + id;  // No I18N
		}		
	}
	/**
	 * Finds the API_NAME of the entity definition that owns an instance by joining
	 * CustomModuleInstance to EntityDefinition on ENTITY_ID. It returns null when no row matches
	 * or when any exception occurs.
	 */
	public static String getEntityNameOfCustomModuleRecord(Long recordID){
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("CustomModuleInstance"));
			sql.addSelectColumn(Column.getColumn("CustomModuleInstance", "INSTANCE_ID"));
			sql.addSelectColumn(Column.getColumn("CustomModuleInstance", "ENTITY_ID"));
			sql.setCriteria(new Criteria(Column.getColumn("CustomModuleInstance", "INSTANCE_ID"), recordID, QueryConstants.EQUAL));
			Join join = new Join("CustomModuleInstance", "EntityDefinition", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1);
			sql.addJoin(join);
			sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
			sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			if(dObj.isEmpty()){
				return null;
			}
			Row row = dObj.getFirstRow("EntityDefinition");
			return row.getString("API_NAME");			
		}
		catch(Exception e){
			LOGGER.info("Exception occured while fetching entity name for the record ID : "+ recordID);
			e.printStackTrace();
			return null;
		}
	}
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest) throws Exception {
		Criteria cri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		// Under an MSP license, the allowed values for created_by are further limited to rows
		// whose RequesterAccountMapping ACCOUNTID equals the MSP organization that the account
		// utility returns.
		if (ServiceDeskUtil.isMSPLicense()) {
			if ("created_by".equals(referringField.getName())) {
				cri = cri.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"),MSPFactory.getAccountUtil().getMSPOrganization() , QueryConstants.EQUAL));
			}
		}
		return cri;
	}
}
