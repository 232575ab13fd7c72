/*
 * Builds the attachment list for one problem, covering files attached to the problem itself and to
 * its root cause, impact and symptom records. getData derives the table name from the entity
 * definition and restricts a prebuilt query to the parent problem id. It then turns each
 * attachment row into JSON until a cumulative size limit is hit. generateQueryForAttachmentGet and
 * addSDeskAttachmentToSQL build that query by joining each record table to its attachment mapping
 * table and then to the shared attachment table.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemAttachmentMigrationHandler extends AttachmentMigrationHandler{
	
	private static final Logger LOGGER = Logger.getLogger(ProblemAttachmentMigrationHandler.class.getName());
	
	public ProblemAttachmentMigrationHandler() {
		LOGGER.log(Level.INFO, "ProblemAttachmentMigrationHandler instantiated");
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject returnJSON = new JSONObject();
		// The definition is "Table:Column". The inherited entityTableName and entityColumnName
		// fields are overwritten on every call, and the presence check below relies on
		// entityTableName.
		String primaryKeyDefinition                 = this.entityDetails.getPrimaryKeyDefinition();
        int index                                   = primaryKeyDefinition.indexOf(":");
        this.entityTableName                        = primaryKeyDefinition.substring(0,index);
        this.entityColumnName                       = primaryKeyDefinition.substring(index+1);
        Long parentEntityId = parentEntityDetails.getPrimaryKeyValue();
		String parentEntity = parentEntityDetails.getEntityName();
		JSONArray attachmentArray = new JSONArray();
		SelectQuery sql                             = generateQueryForAttachmentGet();
    	// setCriteria only filters on the problem id, while the joins added when the query was
    	// built carry the attachment filtering.
    	sql.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"), parentEntityId, QueryConstants.EQUAL));
    	DataObject dob                              = DataAccessUtil.getInstance().get(sql);
    	// Rows are read only if the result holds one of the mapping tables, and they are always
    	// read from SDeskAttachment.
    	if (dob.containsTable(this.entityTableName) || dob.containsTable("RootCauseAttachment") || dob.containsTable("ImpactDetailsAttachment") || dob.containsTable("SymptomAttachment")) {
    		Iterator attachmentsItr = dob.getRows("SDeskAttachment");
    		Long size = 0L;
			while(attachmentsItr.hasNext()) {
				Row row = (Row)attachmentsItr.next();
				Long attachmentSize = (Long)row.get("ATTACHMENTSIZE");
				// The size is added before the check, so the attachment that reaches the limit is
				// itself dropped. With sizes of 30000000 and then 20000000, the total becomes
				// 50000000 at the second attachment, the loop breaks and only the first is kept.
				size = size + attachmentSize;
				// Stop once the accumulated attachment size reaches the limit
				if (size >= 48000000) {
		            break;
		        }
				JSONObject attachmentJson = this.generateAttachmentResponseJSON(parentEntity, parentEntityId, row);
				if(!attachmentJson.isEmpty()){
					attachmentArray.put(attachmentJson);
				}
			}
    	}
    	// The key "attachment" is always present and holds an empty array when nothing matched.
    	returnJSON.put("attachment", attachmentArray);
		return this.getTransformedEntityData(returnJSON);
	}
	
	private JSONObject generateAttachmentResponseJSON(String parentEntity, Long parentEntityId, Row row) throws Exception {
		JSONObject attachmentJSON = new JSONObject();
		String attachmentName = (String)row.get("ATTACHMENTNAME");
		attachmentJSON.put("name", attachmentName);
		// The regex "\\.." matches a dot followed by any character, and the first match is
		// replaced by the configured attachment root. For example, "../a/b" becomes "<root>/a/b".
		// quoteReplacement keeps backslashes and "$" in that root literal.
		attachmentJSON.put("file_path_op", ((String)row.get("ATTACHMENTPATH")).replaceFirst("\\..", Matcher.quoteReplacement(ServiceDeskUtil.getInstance().getAttachmentPath())));
		// Attachments from a non-"problem" module get an extra module folder. With parent
		// "<parent>", id 7, module "M", attachment 12 and file "f.txt", the path is
		// "<parent>/7/M/12/f.txt". For the "problem" module it is "<parent>/7/12/f.txt".
		if (!("problem".equals(row.getString("MODULE")))) {
			attachmentJSON.put("file_path", parentEntity + "/" + parentEntityId + "/" + row.getString("MODULE") +"/" + row.getLong("ATTACHMENTID") + "/" + attachmentName);
		} else {
			attachmentJSON.put("file_path", parentEntity + "/" + parentEntityId + "/" + row.getLong("ATTACHMENTID") + "/" + attachmentName);
		}
		attachmentJSON.put("authentication_id", row.getLong("AUTHENTICATIONID"));
		// The timestamp is emitted both raw under "value" and formatted under "display_value".
		Long attachedOn = row.getLong("ATTACHEDON");
		JSONObject attachedOnJsonObj = new JSONObject();
		attachedOnJsonObj.put("display_value", ServiceDeskUtil.getTimeAsString(attachedOn, "-"));
		attachedOnJsonObj.put("value", attachedOn);
		attachmentJSON.put("attached_on", attachedOnJsonObj);
		Long attachedBy = row.getLong("ATTACHEDBY");
		JSONObject attachedByJson = new JSONObject();
		attachedByJson.put("id", attachedBy);
		String email = ServiceDeskUtil.getInstance().getUserEMailID(attachedBy);
		// The email is optional, while the name is always added.
		if(email != null) {
			attachedByJson.put("email_id", email);
		}
		attachedByJson.put("name", ServiceDeskUtil.getInstance().getUserName(attachedBy));
		attachmentJSON.put("attached_by",attachedByJson);
		String module = row.getString("MODULE");
		// The module is omitted only for the literal "undefined", and the description only when it
		// is exactly the empty string.
		if(!("undefined".equals(module))){
			attachmentJSON.put("module", row.getString("MODULE"));
		}
		if(!("".equals(row.get("DESCRIPTION")))){
			attachmentJSON.put("description", row.get("DESCRIPTION"));
		}
		attachmentJSON.put("id",row.getLong("ATTACHMENTID"));
		attachmentJSON.put("entity", parentEntity);
		return attachmentJSON;
	}
	
	private SelectQuery generateQueryForAttachmentGet() throws Exception{
		// The three child tables are joined on PROBLEMID. The two maps then pair each base table
		// with its attachment mapping table and the key column shared by both.
		SelectQuery squery = new SelectQueryImpl(Table.getTable("Problem"));
		squery.addJoin(new Join("Problem", "RootCause", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 1));
		squery.addJoin(new Join("Problem", "ImpactDetail", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 1));
		squery.addJoin(new Join("Problem", "Symptom", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 1));

		HashMap<String, String> baseToReferTableForJoinMap = new HashMap<String, String>(){{
			put("Problem", "ProblemFileAttachment");
			put("RootCause", "RootCauseAttachment");
			put("Symptom", "SymptomAttachment");
			put("ImpactDetail", "ImpactDetailsAttachment");
		}};

		HashMap<String, String> baseToColForJoinMap = new HashMap<String, String>(){{
			put("Problem", "PROBLEMID");
			put("RootCause", "ROOTCAUSEID");
			put("Symptom", "SYMPTOMID");
			put("ImpactDetail", "IMPACTID");
		}};

		addSDeskAttachmentToSQL(squery, baseToReferTableForJoinMap, baseToColForJoinMap);
		return squery;
	}

	public void addSDeskAttachmentToSQL(SelectQuery sql,HashMap<String, String> baseToReferTableForJoinMap, HashMap<String, String> baseToColForJoinMap){
		// Every column of SDeskAttachment and of each mapping table is selected, so mapping rows
		// also appear in the resulting DataObject.
		sql.addSelectColumn(Column.getColumn("SDeskAttachment","*"));
		for (String baseTableName: baseToReferTableForJoinMap.keySet()) {
			sql.addSelectColumn(Column.getColumn(baseToReferTableForJoinMap.get(baseTableName), "*"));
		}
		
		String refTableName = null;
		Criteria sdeskCriteria = null;
		for (String baseTableName: baseToReferTableForJoinMap.keySet()) {
			refTableName = baseToReferTableForJoinMap.get(baseTableName);
			String colName = baseToColForJoinMap.get(baseTableName);
			if(refTableName != null && colName != null){
				// For each base table the mapping table is joined on the shared key. A subquery
				// over a "sub"-prefixed alias of the mapping table returns the ATTACHMENTIDs whose
				// key equals the outer mapping row's key. Each such IN test is OR-ed into one
				// criteria, so HashMap order does not change the result.
				Join attachJoin = new Join(baseTableName, refTableName, new String[]{colName}, new String[]{colName}, 1);
				sql.addJoin(attachJoin);
				SelectQueryImpl subSQL = new SelectQueryImpl(Table.getTable(refTableName, "sub"+refTableName));
				subSQL.addSelectColumn(Column.getColumn("sub"+refTableName, "ATTACHMENTID"));
				subSQL.setCriteria(new Criteria(Column.getColumn("sub"+refTableName, colName), Column.getColumn(refTableName, colName), QueryConstants.EQUAL));
				DerivedColumn subCol = new DerivedColumn(baseTableName+"ATTACHMENTID",subSQL);

				if(sdeskCriteria != null) {
					sdeskCriteria = sdeskCriteria.or(new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),subCol,QueryConstants.IN));
				}else
				{
					sdeskCriteria = new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),subCol,QueryConstants.IN);
				}
			}
		}

		// SDeskAttachment is joined to Problem on HELPDESKID, and the OR-ed criteria on that join
		// keeps only attachments listed by one of the mapping tables. With empty maps no join is
		// added, even though SDeskAttachment columns were still selected.
		if(refTableName != null && sdeskCriteria != null){
			Join sdeskJoin = new Join("Problem", "SDeskAttachment", new String[]{"HELPDESKID"}, new String[]{"HELPDESKID"}, 1);
			sdeskJoin.setCriteria(sdeskCriteria);
			sql.addJoin(sdeskJoin);  
		}
	}

	public void addSDeskAttachmentToSQL(SelectQuery sql,String mainTable, String mappingTable, String colName, String mappingColName){
		// This overload chains main table, then mapping table, then SDeskAttachment. The main-side
		// and mapping-side key columns may have different names, and there is no filtering
		// subquery.
		sql.addSelectColumn(Column.getColumn("SDeskAttachment","*"));
		sql.addSelectColumn(Column.getColumn(mappingTable, "*"));  
		Join attachJoin = new Join(mainTable, mappingTable, new String[]{colName}, new String[]{mappingColName}, 1);
		Join attachFileJoin = new Join(mappingTable, "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 1);
		sql.addJoin(attachJoin);
		sql.addJoin(attachFileJoin);
	}
}
