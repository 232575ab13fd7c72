/*
 * Serves an entity's API operations generically from its definition, and also those of its child
 * entities on paths under its records. handleOperation routes a convenience operation (history,
 * metainfo, _links, trash) to handleRecordOperation and the rest to list, get, add, edit or
 * delete. Reads go through getEntityDataObject, which joins the field tables and applies parent
 * criteria and scoping, and toBean, which shapes rows for output. Writes strip non-editable
 * fields, run the entity's validator, save with saveRecord, run workflow rules, and re-read the
 * record for the response. Results and failures are put in the request's response object, and most
 * exceptions become failure messages there instead of leaving the method. The protected hooks
 * return neutral values so that subclasses can narrow queries or add trash and history behaviour.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The generic handler of an entity: list, get, add, edit and delete of its records and of its
 * children's records, over the entity definitions. Subclasses change its hooks.
 */
public class DefaultEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
	/**
	 * The entity this handler was made for; when apiRequest.entity differs, the request targets a
	 * child entity, and filters, scoping, trash and workflow rules are skipped.
	 */
	protected Entity entity;
	/** The columns of the history table and of its diff table, by the keys of the history JSON. */
	protected Map<String, String> historyColumns = new HashMap<String, String>(Map.of("id", "HISTORY_ID", "operation", "OPERATION", "done_by", "OPERATION_OWNER", "time", "OPERATION_TIME"));
	protected Map<String, String> historyDiffColumns = new HashMap<String, String>(Map.of("field", "FIELD", "old_value", "OLD_VALUE", "new_value", "NEW_VALUE"));

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		return true;
	}

	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Null means no limit. An empty array allows nobody, and any one matching role is enough.
		if (definedRoles == null) {
			return true;
		}
		for (int i = 0; i < definedRoles.length(); i++) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i))) {
				return true;
			}
		}
		return false;
	}

	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// The names match, ignoring case, for a plain operation such as GET with convenience name
		// "get". A differing name, such as GET with "history", is a record operation, and one that
		// handleRecordOperation does not know gives 4007.
		if (!apiRequest.operation.name().equalsIgnoreCase(apiRequest.convenienceOperationName)) {
			if (!handleRecordOperation(apiRequest)) {
				throw new SDPAPIException(4007);
			}
			return new APIResult(apiRequest.er);
		}
		switch (apiRequest.operation) {
		case GET:
			// Without a record id, GET lists records instead.
			if (apiRequest.entityId != null) {
				return getEntity(apiRequest.entityId, apiRequest);
			}
			list(apiRequest);
			break;
		case ADD:
			// Only the handler's own entity goes through the overridable add; child records always
			// use the generic add.
			if (apiRequest.entity == entity) {
				add(apiRequest);
			} else {
				addRecord(apiRequest);
			}
			break;
		case UPDATE:
			edit(apiRequest);
			break;
		case DELETE:
			delete(apiRequest);
			break;
		}
		return new APIResult(apiRequest.er);
	}

	protected void list(APIRequest apiRequest) throws Exception {
		Entity ent = apiRequest.entity;
		String table = ent.getTableName();
		// Without list_info in the input, the defaults below apply.
		ListInfo listInfo = apiRequest.inputData.listInfoObj != null ? apiRequest.inputData.listInfoObj : new ListInfo(null);
		JSONObject listInfoJson = listInfo.getListInfo();
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		Criteria criteria = getParentCriteria(ent, apiRequest);
		// Child listings are limited to their parent only; filters, search, trash and scoping
		// apply to the handler's own entity.
		if (ent == entity) {
			addSelectColumnsToSelectQuery(query, listInfo);
			criteria = SDPAPIUtil.mergeCriteria(criteria, getFilterCriteria(query, listInfo, apiRequest.navigationInfo));
			criteria = SDPAPIUtil.mergeCriteria(criteria, getSearchCriteria(listInfo, query));
			if (isTrashable()) {
				// is_trashed defaults to false, so trashed records are left out unless they are
				// asked for.
				criteria = SDPAPIUtil.mergeCriteria(criteria, getCriteriaForTrashEntities(!listInfoJson.optBoolean("is_trashed")));
			}
			// Merged with criteria already on the query, which subclass hooks may have set.
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), criteria));
			applyScopingRulesForSelectQuery(query, apiRequest);
		} else {
			query.setCriteria(criteria);
		}
		// Sorted by identifier, ascending, so that paging by index gives the same pages each time.
		query.addSortColumn(new SortColumn(Column.getColumn(table, ent.getIdentifierField().getColumnName()), true));
		// Every matching row is fetched and paged in memory below.
		DataObject dob = DataAccessUtil.getInstance().get(query);
		int startIndex = listInfoJson.optInt("start_index", 1);
		int rowCount = listInfoJson.optInt("row_count", 10);
		JSONArray records = new JSONArray();
		boolean hasMoreRows = false;
		int index = 0;
		for (Iterator<Row> rows = dob.getRows(table); rows.hasNext();) {
			Row row = rows.next();
			// The index is 1-based. Example: start_index 11 and row_count 10 skip rows 1 to 10 and
			// take rows 11 to 20, and row 21 sets has_more_rows.
			if (++index < startIndex) {
				continue;
			}
			// The check runs before adding, so one extra row is read to learn whether more exist.
			if (records.length() == rowCount) {
				hasMoreRows = true;
				break;
			}
			records.put(toBean(ent, row));
		}
		JSONObject data = new JSONObject();
		data.put(ent.getPluralName(), records);
		// row_count in the reply is the number returned, which may be less than asked.
		data.put("list_info", new JSONObject().put("start_index", startIndex).put("row_count", records.length()).put("has_more_rows", hasMoreRows));
		apiRequest.er.setData(data);
		apiRequest.er.addMessages(new EntityMessages());
	}

	public APIResult getEntity(Long id, APIRequest apiRequest) {
		EntityMessages messages = new EntityMessages();
		try {
			// Reads with the request, so a record outside the parent or the scoping rules gives
			// 4007 as a failure message.
			setRecordData(apiRequest, getEntityDataObject(apiRequest.entity, id, apiRequest));
		} catch (Exception e) {
			messages.addFailure(e);
		}
		apiRequest.er.addMessages(messages);
		return new APIResult(apiRequest.er);
	}

	public void add(APIRequest apiRequest) {
		addRecord(apiRequest);
	}

	/**
	 * The generic add; a child record (a chat's message) is added by it, not by an override of add.
	 */
	private void addRecord(APIRequest apiRequest) {
		EntityMessages messages = new EntityMessages();
		try {
			Entity ent = apiRequest.entity;
			EntityBeanObject bean = apiRequest.inputData.getBeanObjectInInput();
			// Stripped before validation, so values that the validator fills in itself are kept
			// even for non-editable fields.
			removeFieldsNotEditable(ent, bean);
			EntityValidatorUtil.getEntityValidatorInstance(ent).validateAndPreProcess(null, bean);
			// Returns the id the new row was given.
			Long id = saveRecord(ent, bean, null, apiRequest);
			executeWorkFlowRules(ent, null, bean, id, apiRequest);
			// Read back by id without the request, so the response shows the saved record even if
			// scoping would hide it.
			setRecordData(apiRequest, getEntityDataObject(ent, id, null));
		} catch (Exception e) {
			messages.addFailure(e);
		}
		apiRequest.er.addMessages(messages);
	}

	public void edit(APIRequest apiRequest) {
		EntityMessages messages = new EntityMessages();
		try {
			Entity ent = apiRequest.entity;
			Long id = apiRequest.entityId;
			// The stored record is read by id alone, without parent criteria or scoping; a missing
			// record gives 4007.
			EntityBeanObject oldBean = getBean(ent, id);
			if (oldBean == null) {
				throw new SDPAPIException(4007);
			}
			// Only records of the handler's own entity are checked for trash.
			if (ent == entity && isTrashedInstance(oldBean)) {
				throw new SDPAPIException("api.record.trashed", 4001);
			}
			EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
			removeFieldsNotEditable(ent, input);
			// A fresh bean of the entity's class, so validators see the subclass they expect.
			EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(ent);
			// Stored non-null values are copied first and input values then override them.
			// Example: stored {"a":1,"b":null} with input {"b":2} gives {"a":1,"b":2}; an explicit
			// null in the input is kept and clears the column when saved.
			oldBean.keySet().stream().filter(key -> !oldBean.isNull(key)).forEach(key -> newBean.put(key, oldBean.get(key)));
			input.keySet().forEach(key -> newBean.put(key, input.get(key)));
			EntityValidatorUtil.getEntityValidatorInstance(ent).validateAndPreProcess(oldBean, newBean);
			saveRecord(ent, newBean, id, apiRequest);
			executeWorkFlowRules(ent, oldBean, newBean, id, apiRequest);
			setRecordData(apiRequest, getEntityDataObject(ent, id, null));
		} catch (Exception e) {
			messages.addFailure(e);
		}
		apiRequest.er.addMessages(messages);
	}

	public void delete(APIRequest apiRequest) {
		EntityMessages messages = new EntityMessages();
		try {
			Entity ent = apiRequest.entity;
			// Read with the request, so a record outside its parent or the scoping rules gives
			// 4007.
			DataObject dob = getEntityDataObject(ent, apiRequest.entityId, apiRequest);
			if (!dob.containsTable(ent.getTableName())) {
				throw new SDPAPIException(4007);
			}
			if (ent == entity) {
				// The own entity's delete is left to the handleDelete hook, which gets the record
				// as the API shows it.
				handleDelete(dob, apiRequest, toBean(ent, dob.getFirstRow(ent.getTableName())));
			} else {
				// A child row is deleted directly, and the delete is recorded in the parent's
				// history.
				DataAccessUtil.getInstance().delete(DataAccessUtil.eq(ent.getTableName(), ent.getIdentifierField().getColumnName(), apiRequest.entityId));
				DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
				// With no new row, every non-null value in the child's own table is listed as an
				// old value.
				addHistoryForOperation(apiRequest.navigationInfo.getParentId(), "delete", ent, historyDO, null, apiRequest.navigationInfo, getFieldDiffs(ent, dob.getFirstRow(ent.getTableName()), null), null);
				// The history entry is written separately, because the child row is already gone.
				DataAccessUtil.getInstance().update(historyDO);
			}
		} catch (Exception e) {
			messages.addFailure(e);
		}
		apiRequest.er.addMessages(messages);
	}

	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// Deletes only the row in the entity's own table, matched by the request's record id.
		DataAccessUtil.getInstance().delete(DataAccessUtil.eq(entity.getTableName(), entity.getIdentifierField().getColumnName(), apiRequest.entityId));
	}

	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		// Selects every column of the entity's own table; joined field tables are not read here.
		query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
	}

	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {
		return null;
	}

	/**
	 * The list_info search_criteria {field, condition "is" or "is not", value} on one field.
	 */
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		JSONObject search = input.getListInfo().optJSONObject("search_criteria");
		Field field = search == null ? null : entity.getFieldByName(search.getString("field"));
		// No search_criteria, an unknown field, or a field without a column leaves the list
		// unfiltered.
		if (field == null || field.getColumnName() == null) {
			return null;
		}
		Object value = toColumnValue(field, search.opt("value"));
		// Any condition other than "is not" is treated as "is". Example: a refer field with
		// condition "is not" and value {"id":3} matches rows whose column is not 3.
		int comparator = "is not".equals(search.optString("condition")) ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL;
		return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, comparator);
	}

	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
		return null;
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	protected boolean isTrashable() {
		return false;
	}

	protected boolean isTrashedInstance(EntityBeanObject ebo) {
		return false;
	}

	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// The stored value must be a Long; it is wrapped in a list, and input other than a JSON
		// object is passed on as null.
		ArrayList<Long> current = currentValueInDB == null ? null : new ArrayList<Long>(Collections.singletonList((Long) currentValueInDB));
		// The joins list goes no further, so with the default hooks the check query has no joins.
		return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData instanceof JSONObject ? (JSONObject) referEntData : null, current, apiRequest);
	}

	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// Allows any existing record of the refer entity.
		return baseCrit;
	}

	/**
	 * The stored record of the entity, or null when there is none.
	 */
	public EntityBeanObject getBean(Entity ent, Long id) throws Exception {
		// Read without a request, so parent criteria and scoping do not apply.
		DataObject dob = getEntityDataObject(ent, id, null);
		return dob.containsTable(ent.getTableName()) ? toBean(ent, dob.getFirstRow(ent.getTableName())) : null;
	}

	/**
	 * Reads one record; with the request, only under its parent and within the scoping rules.
	 */
	protected DataObject getEntityDataObject(Entity ent, Long id, APIRequest apiRequest) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(ent.getTableName()));
		query.addSelectColumn(Column.getColumn(ent.getTableName(), "*"));
		Criteria idCriteria = DataAccessUtil.eq(ent.getTableName(), ent.getIdentifierField().getColumnName(), id);
		// Parent criteria apply only when a request is given; reads for saving and history pass
		// null.
		query.setCriteria(SDPAPIUtil.mergeCriteria(idCriteria, getParentCriteria(ent, apiRequest)));
		for (String table : getFieldTables(ent)) {
			// Each field table is joined on the column named like the entity's identifier, so that
			// table must hold the record's id under the same name.
			query.addJoin(new Join(ent.getTableName(), table, new String[] { ent.getIdentifierField().getColumnName() }, new String[] { ent.getIdentifierField().getColumnName() }, 1));
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		// Scoping rules apply only to the handler's own entity and only with a request.
		if (apiRequest != null && ent == entity) {
			applyScopingRulesForSelectQuery(query, apiRequest);
		}
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The tables, other than the entity's own, that keep some of its fields by its identifier.
	 */
	private Set<String> getFieldTables(Entity ent) {
		Set<String> tables = new LinkedHashSet<String>();
		for (Field field : ent.getFields()) {
			// Fields without a column, collections kept in their own tables, and fields of the
			// main table are left out; the set joins each table once.
			if (field.getColumnName() != null && field.getKeyColumnName() == null && !field.getTableName().equals(ent.getTableName())) {
				tables.add(field.getTableName());
			}
		}
		return tables;
	}

	private Criteria getParentCriteria(Entity ent, APIRequest apiRequest) {
		// A top-level entity, or a read without a request, has no parent criteria.
		if (ent.getParent() == null || apiRequest == null) {
			return null;
		}
		// The child's table must hold a column named like the parent's identifier column, holding
		// the parent id from the path.
		return DataAccessUtil.eq(ent.getTableName(), ent.getParent().getIdentifierField().getColumnName(), apiRequest.navigationInfo.getParentId());
	}

	private void setRecordData(APIRequest apiRequest, DataObject dob) throws Exception {
		Entity ent = apiRequest.entity;
		if (!dob.containsTable(ent.getTableName())) {
			// A record outside the parent or the scoping rules gives 4007 here.
			throw new SDPAPIException(4007);
		}
		// Set under the singular entity name, replacing any data already in the response.
		apiRequest.er.setData(new JSONObject().put(ent.getName(), toBean(ent, dob.getFirstRow(ent.getTableName()))));
	}

	private void removeFieldsNotEditable(Entity ent, EntityBeanObject bean) {
		for (Field field : ent.getFields()) {
			if (!field.isEditable()) {
				// Identifier fields are not editable by default, so a client-given id never
				// reaches saveRecord.
				bean.remove(field.getName());
			}
		}
	}

	/**
	 * Writes the bean's fields into the entity's row, and into the rows of other tables that keep
	 * some of its fields: new rows under the parent when id is null, the creator being the caller.
	 * A refer value must be among the refer entity's allowed values.
	 */
	protected Long saveRecord(Entity ent, EntityBeanObject bean, Long id, APIRequest apiRequest) throws Exception {
		String table = ent.getTableName();
		String idColumn = ent.getIdentifierField().getColumnName();
		// On add, created_by is always the caller, whatever the input held; edits leave it as
		// stored.
		if (id == null && ent.getFieldByName("created_by") != null) {
			bean.put("created_by", new JSONObject().put("id", apiRequest.userId));
		}
		DataObject stored = id == null ? null : getEntityDataObject(ent, id, null);
		// The clone gets the changes and the stored object keeps the old values, which the history
		// code compares against.
		DataObject dob = id == null ? ResourcesUtil.getInstance().constructDataObject() : (DataObject) stored.clone();
		Map<String, Row> rows = new LinkedHashMap<String, Row>();
		// The main table's row goes in first; it is taken out again before the other tables are
		// written.
		rows.put(table, id == null ? new Row(table) : dob.getFirstRow(table));
		for (Field field : ent.getFields()) {
			// Skipped: fields without a column, collections saved in their own tables, the
			// identifier, and fields absent from the bean, which keep their stored values.
			if (field.getColumnName() == null || field.getKeyColumnName() != null || field.isIdentifier() || !bean.has(field.getName())) {
				continue;
			}
			Row row = rows.get(field.getTableName());
			if (row == null) {
				// A field table's row comes from the stored record when it has one; otherwise a
				// new row is started.
				row = dob.getFirstRow(field.getTableName()) != null ? dob.getFirstRow(field.getTableName()) : new Row(field.getTableName());
				rows.put(field.getTableName(), row);
			}
			Object value = toColumnValue(field, bean.opt(field));
			Object current = row.get(field.getColumnName());
			// The refer check runs only when the value changes, so keeping the stored refer id
			// passes even if that record is no longer allowed.
			if (field.getRefEntityName() != null && value != null && !value.equals(current)) {
				checkReferValue(field, (Long) value, id, bean.opt(field), current, apiRequest);
			}
			row.set(field.getColumnName(), value);
		}
		// Removing the main row leaves only the other tables' rows for the loop below.
		Row row = rows.remove(table);
		String operation = id == null ? "add" : "edit";
		if (id != null) {
			dob.updateRow(row);
		} else {
			if (ent.getParent() != null) {
				// A new child row gets the parent id from the path.
				row.set(ent.getParent().getIdentifierField().getColumnName(), apiRequest.navigationInfo.getParentId());
			}
			dob.addRow(row);
			// The main row is added first so that its id can be read back and given to the field
			// table rows and collection rows.
			ResourcesUtil.getInstance().add(dob);
			id = row.getLong(idColumn);
			// Collection rows are written only on add; an edit does not rewrite them.
			saveCollectionRows(ent, bean, id);
		}
		for (Row fieldRow : rows.values()) {
			// A row without the record id is new and is linked to the record; a stored row is
			// updated.
			if (fieldRow.get(idColumn) == null) {
				fieldRow.set(idColumn, id);
				dob.addRow(fieldRow);
			} else {
				dob.updateRow(fieldRow);
			}
		}
		if (ent == entity) {
			// The own entity's history compares the stored record with the changed clone.
			addHistoryForOperation(id, operation, null, dob, stored, apiRequest.navigationInfo, null, null);
		} else {
			// A child's change is recorded in the parent's history, with the diff of the child's
			// own table columns.
			List<FieldDiff> diffs = getFieldDiffs(ent, stored == null ? null : stored.getFirstRow(table), row);
			addHistoryForOperation(apiRequest.navigationInfo.getParentId(), operation, ent, dob, null, apiRequest.navigationInfo, diffs, null);
		}
		// One update writes the main row changes, the field table rows and the history rows
		// together.
		DataAccessUtil.getInstance().update(dob);
		return id;
	}

	private void checkReferValue(Field field, Long value, Long id, Object input, Object current, APIRequest apiRequest) throws Exception {
		Entity referEnt = Entity.getByName(field.getRefEntityName());
		Column referId = Column.getColumn(referEnt.getTableName(), referEnt.getIdentifierField().getColumnName());
		ArrayList<Join> joins = new ArrayList<Join>();
		// Starts from the refer id alone; subclasses may narrow the criteria and add joins to
		// limit the values allowed.
		Criteria criteria = modifyCriteriaForReferEntityAllowedValues(new Criteria(referId, value, QueryConstants.EQUAL), referEnt, id, field, input, current, joins, apiRequest);
		SelectQuery query = new SelectQueryImpl(Table.getTable(referEnt.getTableName()));
		query.addSelectColumn(referId);
		for (Join join : joins) {
			query.addJoin(join);
		}
		query.setCriteria(criteria);
		// No matching row refuses the write with 4001 naming the field.
		if (DataAccessUtil.getInstance().get(query).isEmpty()) {
			throw new SDPAPIException(4001, field.getName());
		}
	}

	/**
	 * The stored form of a value given in a bean: a refer or date object gives its id or value,
	 * a JSON value or a collection its text.
	 */
	public static Object toColumnValue(Field field, Object value) {
		// A missing value and JSON null both clear the column.
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		// Checked before the object handling, so a JSON field's object or a collection held in a
		// column is stored as its text, e.g. {"a":1} as "{\"a\":1}".
		if (field.getFieldType() == FieldType.JSON || field.isCollection() && field.getKeyColumnName() == null) {
			return value.toString();
		}
		// A refer held as JSON text, such as "{\"id\":7}", is parsed first and gives 7L.
		if (value instanceof String && field.getRefEntityName() != null) {
			value = new JSONObject((String) value);
		}
		if (value instanceof JSONObject) {
			// A refer gives its "id", and any other object its "value": {"value":86400000} gives
			// 86400000L. An object without that key gives null.
			value = ((JSONObject) value).opt(field.getRefEntityName() != null ? "id" : "value");
			return value == null ? null : Long.valueOf(value.toString());
		}
		switch (field.getFieldType()) {
		case LONG:
		case DATE:
		case DATETIME:
			return Long.valueOf(value.toString());
		case BOOLEAN:
			// Any text other than "true", in any case, gives false.
			return Boolean.valueOf(value.toString());
		default:
			return value.toString();
		}
	}

	/**
	 * The record of a row as the API shows it, with the fields kept in other tables: refers as
	 * {"id", "name"}, dates as {"value", "display_value"}, JSON values and collections parsed.
	 */
	protected EntityBeanObject toBean(Entity ent, Row row) throws Exception {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(ent);
		// Caches one row per table, so each field table is read once per record, including tables
		// where no row is found.
		Map<String, Row> rows = new HashMap<String, Row>();
		rows.put(ent.getTableName(), row);
		String idColumn = ent.getIdentifierField().getColumnName();
		for (Field field : ent.getFields()) {
			if (field.getColumnName() == null || field.getKeyColumnName() != null) {
				continue;
			}
			String table = field.getTableName();
			if (!rows.containsKey(table)) {
				// The field table is read by the entity's identifier column with this row's id.
				rows.put(table, DataAccessUtil.getInstance().getFirstRow(table, idColumn, row.get(idColumn)));
			}
			Object value = rows.get(table) == null ? null : rows.get(table).get(field.getColumnName());
			if (value != null && field.getRefEntityName() != null) {
				// Each refer costs one more read when the refer entity has a "name" field; a
				// missing refer row gives a null name.
				Entity referEnt = Entity.getByName(field.getRefEntityName());
				JSONObject refer = new JSONObject().put("id", value);
				Field nameField = referEnt.getFieldByName("name");
				if (nameField != null) {
					Row referRow = DataAccessUtil.getInstance().getFirstRow(referEnt.getTableName(), referEnt.getIdentifierField().getColumnName(), value);
					refer.put("name", referRow == null ? null : referRow.get(nameField.getColumnName()));
				}
				value = refer;
			} else if (value != null && (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME)) {
				// Formatted with the JVM's default time zone and, for date-times, a 12-hour clock
				// with AM or PM; the stored value must be a Long.
				String pattern = field.getFieldType() == FieldType.DATE ? "dd/MM/yyyy" : "dd/MM/yyyy hh:mm a";
				value = new JSONObject().put("value", value).put("display_value", new SimpleDateFormat(pattern).format(new Date((Long) value)));
			} else if (value != null && (field.getFieldType() == FieldType.JSON || field.isCollection())) {
				// The stored text is parsed back into an object, array or plain value.
				value = new JSONTokener(value.toString()).nextValue();
			}
			String container = field.getContainerName();
			// The container object is made the first time one of its fields is met. Example: a
			// field "content" with container "resolution" gives {"resolution":{"content":...}}.
			if (container != null && !bean.has(container)) {
				bean.put(container, new JSONObject());
			}
			(container == null ? bean : (JSONObject) bean.get(container)).put(field.getName(), value == null ? JSONObject.NULL : value);
		}
		return bean;
	}

	/**
	 * Writes each collection field kept in a table of its own (the field's "key" column holds the
	 * record's id, its column a member's id): one row per member of the new record.
	 */
	private void saveCollectionRows(Entity ent, EntityBeanObject bean, Long id) throws Exception {
		// All collection rows go in one data object and are added in a single call.
		DataObject dob = ResourcesUtil.getInstance().constructDataObject();
		for (Field field : ent.getFields()) {
			JSONArray members = field.getKeyColumnName() == null ? null : bean.optJSONArray(field);
			// Each member goes through toColumnValue. Example: members [{"id":3},{"id":5}] of a
			// refer collection give two rows, each holding the record's id in the key column and 3
			// or 5 in the field's column.
			for (int i = 0; members != null && i < members.length(); i++) {
				Row row = new Row(field.getTableName());
				row.set(field.getKeyColumnName(), id);
				row.set(field.getColumnName(), toColumnValue(field, members.get(i)));
				dob.addRow(row);
			}
		}
		ResourcesUtil.getInstance().add(dob);
	}

	protected void executeWorkFlowRules(Entity ent, EntityBeanObject oldBean, EntityBeanObject inputBean, Long id, APIRequest apiRequest) throws Exception {
		// Workflow rules run only for the handler's own entity, never for child records.
		if (ent == entity) {
			WorkFlowRuleUtil.getInstance().executeRules(ent, oldBean, inputBean, id, apiRequest);
		}
	}

	/**
	 * Runs the operations of a record other than list, get, add, edit and delete: history,
	 * metainfo, _links, and move_to_trash / restore_from_trash of trashable entities. False for an
	 * operation it does not know.
	 */
	private boolean handleRecordOperation(APIRequest apiRequest) throws Exception {
		String name = apiRequest.convenienceOperationName;
		boolean get = apiRequest.operation == EntityOperation.GET;
		// Convenience operations are served only for the handler's own entity; child paths give
		// false, which becomes 4007.
		if (apiRequest.entity != entity) {
			return false;
		} else if (get && "history".equals(name) && apiRequest.entityId != null && entity.getHistoryTableName() != null) {
			history(apiRequest);
		} else if (get && "metainfo".equals(name)) {
			JSONObject fields = new JSONObject();
			for (Field field : entity.getFields()) {
				if (includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
					// Custom attributes are copied over the base keys and may replace type,
					// collection or refer.
					JSONObject meta = new JSONObject().put("type", field.getType()).put("collection", field.isCollection()).putOpt("refer", field.getRefEntityName());
					JSONObject attributes = getCustomAttributesForField(field, false, apiRequest);
					for (String key : attributes.keySet()) {
						meta.put(key, attributes.get(key));
					}
					fields.put(field.getName(), meta);
				}
			}
			apiRequest.er.setData(new JSONObject().put("metainfo", new JSONObject().put("name", entity.getName()).put("fields", fields)));
		} else if (get && "_links".equals(name) && apiRequest.entityId != null) {
			// Read with the request, so a record outside the parent or the scoping rules gives
			// 4007 instead of a link.
			DataObject dob = getEntityDataObject(entity, apiRequest.entityId, apiRequest);
			if (!dob.containsTable(entity.getTableName())) {
				throw new SDPAPIException(4007);
			}
			EntityBeanObject bean = toBean(entity, dob.getFirstRow(entity.getTableName()));
			apiRequest.er.setData(new JSONObject().put("_links", new JSONObject().put("self", generateLink(apiRequest.entityId, "self", bean))));
		} else if (apiRequest.operation == EntityOperation.UPDATE && isTrashable() && ("move_to_trash".equals(name) || "restore_from_trash".equals(name))) {
			trash(apiRequest, "move_to_trash".equals(name));
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The history of the record, oldest first, each entry with its field changes under "diff".
	 */
	private void history(APIRequest apiRequest) throws Exception {
		// Checks first that the caller may see the record, and refuses with 4007 otherwise.
		if (!getEntityDataObject(entity, apiRequest.entityId, apiRequest).containsTable(entity.getTableName())) {
			throw new SDPAPIException(4007);
		}
		String table = entity.getHistoryTableName();
		String diffTable = entity.getHistoryDiffTableName();
		String idColumn = historyColumns.get("id");
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		// History rows are found by the entity's identifier column and sorted by history id.
		query.setCriteria(DataAccessUtil.eq(table, entity.getIdentifierField().getColumnName(), apiRequest.entityId));
		query.addSortColumn(new SortColumn(Column.getColumn(table, idColumn), true));
		JSONArray history = new JSONArray();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows(table); rows.hasNext();) {
			Row row = rows.next();
			JSONObject historyJson = new JSONObject();
			historyColumns.forEach((key, column) -> historyJson.put(key, row.get(column)));
			JSONArray diff = new JSONArray();
			// Runs one query per history entry to read its diff rows.
			for (Iterator<Row> diffRows = DataAccessUtil.getInstance().get(diffTable, DataAccessUtil.eq(diffTable, idColumn, row.get(idColumn))).getRows(diffTable); diffRows.hasNext();) {
				Row diffRow = diffRows.next();
				JSONObject diffJson = new JSONObject();
				historyDiffColumns.forEach((key, column) -> diffJson.put(key, diffRow.get(column)));
				diff.put(diffJson);
			}
			historyJson.put("diff", diff);
			history.put(transformHistoryJson(historyJson, row));
		}
		apiRequest.er.setData(new JSONObject().put("history", history));
	}

	/**
	 * Moves the records of the path, or of the input's "ids", to trash or back; each record
	 * answers on its own.
	 */
	private void trash(APIRequest apiRequest, boolean moveToTrash) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONArray given = input == null ? null : input.optJSONArray("ids");
		for (int i = 0; given != null && i < given.length(); i++) {
			// getLong throws on an id that is not a number, which fails the whole operation
			// instead of a single record.
			ids.add(given.getLong(i));
		}
		if (apiRequest.entityId != null) {
			// The record of the path, if any, comes after the listed ids.
			ids.add(apiRequest.entityId);
		}
		Map<Long, Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<Long, Pair<EntityBeanObject, DataObject>>();
		Map<Long, EntityMessages> messages = new LinkedHashMap<Long, EntityMessages>();
		for (Long id : ids) {
			messages.put(id, new EntityMessages());
			DataObject dob = getEntityDataObject(entity, id, apiRequest);
			if (dob.containsTable(entity.getTableName())) {
				entityData.put(id, Pair.of(toBean(entity, dob.getFirstRow(entity.getTableName())), dob));
			} else {
				// A record that is missing or out of scope fails on its own with 4007 and is not
				// passed to handleTrash.
				messages.get(id).addFailure(new SDPAPIException(4007));
			}
		}
		handleTrash(entityData, messages, apiRequest, moveToTrash);
		JSONArray results = new JSONArray();
		for (Map.Entry<Long, EntityMessages> entry : messages.entrySet()) {
			// Any id the hook left without a failure is reported as moved or restored.
			if (!entry.getValue().hasFailure()) {
				entry.getValue().addLocalizedMesasge(MessageType.SUCCESS, moveToTrash ? "api.record.moved_to_trash" : "api.record.restored");
			}
			results.put(new JSONObject().put("id", entry.getKey()).put("messages", entry.getValue().getMessages()));
			apiRequest.er.addMessages(entry.getValue());
		}
		apiRequest.er.setData(new JSONObject().put(entity.getPluralName(), results));
	}

	/**
	 * Moves the records to trash or restores them; trashable entities implement it.
	 */
	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception {
	}

	/**
	 * Adds to newDO, for writing with it, an entry of the record's history: the operation on the
	 * record, or on its child record of entityObj, and the changes of its fields.
	 */
	protected void addHistoryForOperation(Long id, String operation, Entity entityObj, DataObject newDO, DataObject oldDO, NavigationInfo navigationInfo, List<FieldDiff> historyDiffValues, Map<String, Long> entityIDMap) throws Exception {
		String table = entity.getHistoryTableName();
		// Entities without a history table keep no history, and the call adds nothing.
		if (table == null) {
			return;
		}
		Entity changed = entityObj == null ? entity : entityObj;
		Row historyRow = new Row(table);
		// The history id is left null here; the diff rows copy whatever value this row holds.
		historyRow.set(historyColumns.get("id"), null);
		historyRow.set(entity.getIdentifierField().getColumnName(), id);
		historyRow.set(historyColumns.get("operation"), getOperationNameForHistory(changed, operation, entityIDMap));
		historyRow.set(historyColumns.get("done_by"), ServiceDeskUtil.getInstance().getUserId());
		historyRow.set(historyColumns.get("time"), System.currentTimeMillis());
		newDO.addRow(historyRow);
		// The default fill compares oldDO with newDO, so an add or a child change, which pass no
		// oldDO, writes no diff rows.
		fillHistoryDiffRow(changed, historyDiffValues, entity.getHistoryDiffTableName(), newDO, oldDO, historyRow);
	}

	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		return operation;
	}

	protected String getColumnNameForHistoryDiff(Field field) {
		return field.getName();
	}

	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		// Goes over no fields without an old data object.
		for (Field field : oldDO == null ? List.<Field>of() : entityObj.getFields()) {
			Row oldRow = oldDO.getFirstRow(field.getTableName());
			Row newRow = newDO.getFirstRow(field.getTableName());
			Object oldValue = field.getColumnName() == null || oldRow == null ? null : oldRow.get(field.getColumnName());
			Object newValue = field.getColumnName() == null || newRow == null ? null : newRow.get(field.getColumnName());
			// Compares the first row of each field's table. Example: a column changed from 2 to 3
			// gives a diff row with the field's name, "2" and "3".
			if (!Objects.equals(oldValue, newValue)) {
				Row diffRow = new Row(hisDiff);
				diffRow.set(historyDiffColumns.get("field"), getColumnNameForHistoryDiff(field));
				diffRow.set(historyDiffColumns.get("old_value"), oldValue == null ? null : oldValue.toString());
				diffRow.set(historyDiffColumns.get("new_value"), newValue == null ? null : newValue.toString());
				diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
				newDO.addRow(diffRow);
			}
		}
	}

	private List<FieldDiff> getFieldDiffs(Entity ent, Row oldRow, Row newRow) {
		List<FieldDiff> diffs = new ArrayList<FieldDiff>();
		for (Field field : ent.getFields()) {
			// Only non-identifier columns of the child's own table are compared.
			if (field.getColumnName() != null && !field.isIdentifier() && field.getTableName().equals(ent.getTableName())) {
				Object oldValue = oldRow == null ? null : oldRow.get(field.getColumnName());
				Object newValue = newRow == null ? null : newRow.get(field.getColumnName());
				// With no new row, every non-null old value is listed, which is how a deleted
				// child's values are recorded.
				if (!Objects.equals(oldValue, newValue)) {
					diffs.add(new FieldDiff(field.getName(), oldValue, newValue));
				}
			}
		}
		return diffs;
	}

	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		return historyJson;
	}

	protected void populateWorkFlowHistory(String operation, JSONObject description, JSONArray diff) {
		for (String key : description.keySet()) {
			// Each key of the description becomes a diff entry that has only a new value.
			diff.put(new JSONObject().put("field", key).put("new_value", description.get(key)));
		}
	}

	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// Internal fields are left out of metainfo.
		return !field.isInternal();
	}

	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
		return new JSONObject();
	}

	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
		// Example: plural name "requests" and id 9 give "/api/v3/requests/9".
		return "/api/v3" + entity.getPath() + "/" + id;
	}

	/**
	 * The files of the record's attachments are marked deleted (the record's attachments are
	 * the children of its "attachments" field).
	 */
	protected void markAssociatedFilesAsDeleted(Long id, Entity ent) throws Exception {
		// The attachment entity is the child with plural name "attachments" under ent; without one
		// nothing is marked.
		Entity attachment = Entity.getByPluralName("attachments", ent);
		if (attachment != null) {
			// Marks every attachment row whose column named like ent's identifier holds id.
			DataAccessUtil.getInstance().update(attachment.getTableName(), ent.getIdentifierField().getColumnName(), id, "DELETED", true);
		}
	}

	/**
	 * Gathers the marked attachments of the current request's record: their ids, and their files
	 * (attachments.dir setting, default ./data/attachments, then the entity name and the id).
	 */
	protected void getAttachmentstoDelete(ArrayList<Long> htmlAttachments, ArrayList<File> historyAttachments) throws Exception {
		Entity attachment = Entity.getByPluralName("attachments", entity);
		if (attachment == null) {
			return;
		}
		String table = attachment.getTableName();
		// The record id comes from the current API request in APIContext, not from a parameter.
		Criteria criteria = DataAccessUtil.eq(table, entity.getIdentifierField().getColumnName(), APIContext.getAPIRequest().entityId);
		criteria = criteria.and(DataAccessUtil.eq(table, "DELETED", true));
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get(table, criteria).getRows(table); rows.hasNext();) {
			Long attachmentId = rows.next().getLong(attachment.getIdentifierField().getColumnName());
			htmlAttachments.add(attachmentId);
			// Example: with no attachments.dir, entity "request" and attachment id 12 give
			// ./data/attachments/request/12.
			historyAttachments.add(new File(System.getProperty("attachments.dir", "./data/attachments"), entity.getName() + File.separator + attachmentId));
		}
	}

	/**
	 * Deletes the record's HTML content and the attachment rows of the given ids.
	 */
	protected void deleteHTMLContent(Long id, APIRequest apiRequest, ArrayList<Long> htmlAttachments) throws Exception {
		// Deletes the rows of the HTML fields kept outside the main table first.
		deleteFieldTableRows(entity, id, true);
		Entity attachment = Entity.getByPluralName("attachments", entity);
		// Nothing is deleted when there is no attachment entity or no id is given.
		if (attachment != null && !htmlAttachments.isEmpty()) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(attachment.getTableName(), attachment.getIdentifierField().getColumnName()), htmlAttachments.toArray(), QueryConstants.IN));
		}
	}

	/**
	 * Deletes the rows that keep the record's fields outside its own table: of its HTML fields, or
	 * of the others.
	 */
	static void deleteFieldTableRows(Entity ent, Long id, boolean html) throws Exception {
		Set<String> tables = new LinkedHashSet<String>();
		for (Field field : ent.getFields()) {
			// The html flag selects the tables of HTML fields, or those of every other field kept
			// outside the main table.
			if (field.getColumnName() != null && !field.getTableName().equals(ent.getTableName()) && (field.getFieldType() == FieldType.HTML) == html) {
				tables.add(field.getTableName());
			}
		}
		for (String table : tables) {
			// Rows are matched by the column named like the entity's identifier.
			DataAccessUtil.getInstance().delete(DataAccessUtil.eq(table, ent.getIdentifierField().getColumnName(), id));
		}
	}

	protected void deleteRecentItems(Long id, Entity ent) throws Exception {
		Criteria criteria = DataAccessUtil.eq("RecentItems", "ENTITY_NAME", ent.getName());
		// Removes recent-item rows only where both the entity name and the item id match.
		DataAccessUtil.getInstance().delete(criteria.and(DataAccessUtil.eq("RecentItems", "ITEM_ID", id)));
	}
}
