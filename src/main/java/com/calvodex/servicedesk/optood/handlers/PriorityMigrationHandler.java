/*
 * Adjusts generic archive-entity migration for several entity names held in the inherited
 * `entityName` field, such as archive_request, archive_task, archive_worklog, archive_notification
 * and archive_task_comment. Each override branches on that name and either returns entity-specific
 * values or falls back to the parent class. The values are custom-field lookups, plural names,
 * safe-string, HTML and renamed field lists, and post-processing of exported JSON. The worklog
 * branch of getSubEntityIdList runs its own database query. The other overrides return fixed lists
 * and maps.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PriorityMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(PriorityMigrationHandler.class.getName());
	
    public PriorityMigrationHandler() {
		logger.log(Level.INFO, "PriorityMigrationHandler instantiated");
	}
    
    /**
     * For archive_request the map holds the custom-field entity names under "entity_name" and the
     * module "REQUEST". The service entry is added only when the ServiceCatalog module is enabled.
     * Any other entity gets an empty map, not null.
     */
    @Override
    public Map getUdfModuleMap() throws Exception {
    	Map udfModuleMap = new HashMap();
    	if(this.entityName.equals("archive_request")) {
    		ArrayList<String> entityList = new ArrayList<>();
    		entityList.add("incident_udf_field");
    		if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
    			entityList.add("service_udf_field");
    		}
    		udfModuleMap.put("entity_name", entityList);
    		udfModuleMap.put("module", "REQUEST");
    	}
        return udfModuleMap;
    }
    
	@Override
	public Criteria getUDFCriteria() throws Exception {
		// The request tables are always included, and the service catalog tables are OR-ed in only
		// when that module is enabled. Entities other than archive_request get null, so callers
		// must handle a missing criteria.
		if(this.entityName.equals("archive_request")) {
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields*", 2);
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Multi_Fields*", 2));
			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields*", 2));
				criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", 2));
			}
			return criteria;
		}
		return null;
	}
	
	@Override
    public String getPluralName() throws Exception {
    	// Unlisted entity names, including archive_request, fall through to the parent's plural
    	// name.
    	if(this.entityName.equals("archive_note")) {
    		return "notes";
    	} else if(this.entityName.equals("archive_task")) {
    		return "tasks";
    	} else if(this.entityName.equals("archive_worklog")) {
    		return "worklogs";
    	} else if(this.entityName.equals("archive_notification")) {
    		return "notifications";
    	} else if(entityName.equals("archive_task_comment")) {
    		return "comments";
    	}
    	return super.getPluralName();
    }
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		// Tasks and notifications get a URL built from their parent before delegating, for example
		// parent "request" with key 5 gives "requests/5/". It is stored as a transient value so it
		// is in place when super.getData runs.
		if(this.entityName.equals("archive_task") || this.entityName.equals("archive_notification")) {
			this.entityDetails.setTransientValue("url", parentEntityDetails.getEntityName() + "s/" + parentEntityDetails.getPrimaryKeyValue() + "/");
		}
		return super.getData(parentEntityDetails);
	}
    
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
    	// The parent transformation runs first, then the result is edited in place under the key
    	// equal to entityName. org.json's get throws if that key is absent.
    	entityData = super.getTransformedEntityData(entityData);
    	JSONObject entityJSON = (JSONObject)entityData.get(this.entityName);
    	if(this.entityName.equals("archive_notification")) {
    		// A missing message id is derived from the time value, or from an empty string if
    		// there is no "time". Type "conversation" in any case gives "conversation@<time>" and
    		// every other type gives "chat_conversation@<time>". The "type" key must exist, or get
    		// throws.
    		if(entityJSON.has("messageid") && (entityJSON.get("messageid") == null || entityJSON.get("messageid") == JSONObject.NULL || entityJSON.get("messageid").equals(""))) {
    			String timestamp = "";
    			if(entityJSON.has("time")) {
    				timestamp = entityJSON.getJSONObject("time").get("value").toString();
    			}
    			if("conversation".equalsIgnoreCase(entityJSON.get("type").toString())) {
    				entityJSON.put("messageid", "conversation@"+timestamp);
    			} else {
    				entityJSON.put("messageid", "chat_conversation@"+timestamp);
    			}
    		}
    		// Runs after the id fill-in above, so for REQ_CONVERSATION any generated id is
    		// replaced by the raw time value. A fixed color is also set here, which keeps the
    		// random-color step below from running for these records.
    		if(entityJSON.get("type").equals("REQ_CONVERSATION")) {
    			entityJSON.put("type", "CONVERSATION");
    			entityJSON.put("module", "request");
    			entityJSON.put("is_conversation", true);
    			entityJSON.put("messageid", ((JSONObject)entityJSON.get("time")).get("value"));
    			entityJSON.put("color", "#ff0000");
    		}
    	} else if(this.entityName.equals("archive_request")) {
    		// A resolution longer than 65535 characters keeps only its first 65535, so 70000
    		// characters become 65535. Shorter content is left untouched.
    		if(entityJSON.has("resolution") && entityJSON.optJSONObject("resolution") != null && entityJSON.optJSONObject("resolution").has("content")) {
    			String resolutionContent = entityJSON.optJSONObject("resolution").optString("content");
    			if(resolutionContent.length() > 65535) {
    				entityJSON.optJSONObject("resolution").put("content", resolutionContent.substring(0, 65535));
    			}
    		}
    	} else if(this.entityName.equals("archive_task")) {
    		// The nested effort object is flattened into three top-level keys and then removed. A
    		// missing sub-key puts null, which org.json's put treats as removing that key.
    		if(entityJSON.has("estimated_effort")) {
    			JSONObject estimatedEffort = entityJSON.getJSONObject("estimated_effort");
    			entityJSON.put("estimated_effort_hours", estimatedEffort.opt("estimated_effort_hours"));
    			entityJSON.put("estimated_effort_minutes", estimatedEffort.opt("estimated_effort_minutes"));
    			entityJSON.put("estimated_effort_days", estimatedEffort.opt("estimated_effort_days"));
    			entityJSON.remove("estimated_effort");
    		}
    	}
    	// Applies to every entity, not only the branches above. An empty or JSON-null color is
    	// replaced by "#" plus one list entry, and nextInt(length) picks an index from 0 to
    	// length-1. A key with no "color" at all is left without one.
    	if(entityJSON.has("color") && ("".equals(entityJSON.get("color")) || entityJSON.get("color") == JSONObject.NULL)) {
    		String[] colorsList = {"000000","000033","000066","000099","0000cc","0000ff","006600","006633","006666","006699","0066cc","0066ff","00ff00","00ff33","00ff66","00ff99","00ffcc","00ffff","990000","990033","990066","990099","9900cc","9900ff","996600","996633","996666","996699","9966cc","9966ff","999900","999933","999966","999999","9999cc","9999ff","ff0000","ff0033","ff0066","ff0099","ff00cc","ff00ff","ff6600","ff6633","ff6666","ff6699","ff66cc","ff66ff","ffff00","ffff33","ffff66","ffff99","ffffcc","ffffff","0c0c0c","393939","666666","939393","c0c0c0","cfcfcf"}; //No I18N
    		SecureRandom r = new SecureRandom();
    		int randomNumber = r.nextInt(colorsList.length);
    		entityJSON.put("color", "#"+colorsList[randomNumber]); //No I18N
    	}
    	return entityData;
    }
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		// Each branch returns its own list, and unlisted entities get an empty list. The
		// "priority" branch falls through to the same final return.
		ArrayList<String> list = new ArrayList<>();
		if(this.entityName.equals("archive_request")) {
			list.add("subject");
			list.add("impact_details");
			list.add("sla_violated_group");
			list.add("sla_violated_technician");
			list.add("requester_ack_comments");
			list.add("closure_code");
			list.add("closure_comments");
			list.add("impact");
			list.add("status");
			list.add("mode");
			list.add("sla");
			list.add("department");
			list.add("site");
			list.add("service_category");
			list.add("approval_status");
			list.add("group");
			list.add("priority");
			list.add("level");
			list.add("category");
			list.add("subcategory");
			list.add("item");
			list.add("urgency");
			list.add("request_type");
			list.add("primary_asset");
			return list;
		} else if(this.entityName.equals("archive_task")) {
			list.add("title");
			list.add("group");
			list.add("status");
			list.add("priority");
			list.add("type");
			return list;
		} else if(this.entityName.equals("archive_worklog")) {
			list.add("type");
			return list;
		} else if(this.entityName.equals("archive_notification") || this.entityName.equals("archive_conversation")) {
			list.add("subject");
			return list;
		} else if(this.entityName.equals("priority")) {
			list.add("name");
			list.add("description");
		}
		return list;
	}
	
	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		// For the listed entities, each key is renamed to its value, for example a worklog's
		// "owner_cost" becomes "tech_charge". Other entities get an empty map.
		Map<String, String> renamedAttributes = new HashMap();
		if(this.entityName.equals("archive_task_comment")) {
			renamedAttributes.put("content", "comment");
		} else if(this.entityName.equals("archive_worklog")) {
			renamedAttributes.put("other_cost", "other_charge");
			renamedAttributes.put("owner_cost", "tech_charge");
			renamedAttributes.put("total_cost", "total_charge");
			renamedAttributes.put("created_time", "recorded_time");
		} else if(this.entityName.equals("archive_task")) {
			renamedAttributes.put("type", "task_type");
		}
		return renamedAttributes;
	}
	
	@Override
	public ArrayList<String> getHTMLFieldNames() {
		// The checks are independent ifs, but the entity names do not overlap, so each entity
		// matches at most one block. archive_request gets both "description" and "resolution".
		ArrayList<String> htmlFieldNames = new ArrayList<>();
		if(this.entityName.equals("archive_task") || this.entityName.equals("archive_notification") || this.entityName.equals("archive_conversation") || this.entityName.equals("archive_note")) {
			htmlFieldNames.add("description");
		}
		if(this.entityName.equals("archive_request")) {
			htmlFieldNames.add("description");
			htmlFieldNames.add("resolution");
		}
		if(this.entityName.equals("archive_task_comment")) {
			htmlFieldNames.add("comment");
		}
		return htmlFieldNames;
	}
	
	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
		// Only worklogs under a request use this custom query, and every other pair is delegated
		// to the parent.
		if("archive_worklog".equals(subEntityDetails.getEntityName()) && "archive_request".equals(subEntityDetails.getParentEntityName())) {
			logger.log(Level.INFO, "DefaultEntityMigrationHandler getSubEntityIdList instantiated");
			Long primaryKeyValue = this.entityDetails.getPrimaryKeyValue();
			ArrayList<Long> subEntityIdList = new ArrayList<Long>();
			// Both definitions are read as "Table:Column". The table comes from the primary-key
			// definition, and only the column part of the foreign-key definition is used, so both
			// columns are taken from that one table. A definition without ":" makes indexOf return
			// -1 and substring throw.
			String primaryKeyDefinition                 = subEntityDetails.getPrimaryKeyDefinition();
			String foreignKeyDefinition                 = subEntityDetails.getForeignKeyDefinition();
			int index                                   = primaryKeyDefinition.indexOf(":");
			String tableName                            = primaryKeyDefinition.substring(0,index);
			String primaryKeyColumn                     = primaryKeyDefinition.substring(index+1,primaryKeyDefinition.length());
			int index1                                  = foreignKeyDefinition.indexOf(":");
			String foreignKeyColumn                     = foreignKeyDefinition.substring(index1+1,foreignKeyDefinition.length());
			SelectQueryImpl sql                         = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName,"*"));
			// Selects this request's worklogs, meaning rows whose foreign key equals the request
			// id, and excludes any whose id appears in Arc_TaskToCharge.CHARGEID. The subquery is
			// not correlated, so it excludes ids linked to any task.
			Criteria criteria                           = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, QueryConstants.EQUAL);
			// Worklogs of the request that are not linked to any task
			SelectQuery subquery						= new SelectQueryImpl(Table.getTable("Arc_TaskToCharge"));
			subquery.addSelectColumn(Column.getColumn("Arc_TaskToCharge", "CHARGEID"));
			DerivedColumn column						= new DerivedColumn("CHARGEID", subquery);
			sql.setCriteria(criteria.and(new Criteria(Column.getColumn(tableName, primaryKeyColumn), column, QueryConstants.NOT_IN)));
			logger.log(Level.INFO, "DefaultEntityMigrationHandler getSubEntityIdList sql :::::::"+sql.toString());
			DataObject dob                              = DataAccessUtil.getInstance().get(sql);
			// An empty result has no table in the DataObject, which gives an empty list. Each id
			// is cast to Long, so the primary-key column must hold Long values.
			if(dob.containsTable(tableName)){
				Iterator itr = dob.getRows(tableName);
				while(itr.hasNext())
				{
					Row row=(Row)itr.next();			
					subEntityIdList.add((Long) row.get(primaryKeyColumn));
				}    			
			}
			return subEntityIdList;
		} else {
			return super.getSubEntityIdList(subEntityDetails);
		}
	}
}
