/*
 * Base of the per-entity migration handlers. newHandler builds the class named in the entity list
 * by reflection and binds it to the entity's form. getData reads the record at the form's current
 * key through the local v3 GET and reshapes it in a fixed order: safe-string fields are escaped,
 * attributes renamed, then HTML fields converted. The hooks here answer empty maps, empty lists or
 * null, so a plain entity passes through unchanged. The id-list helpers read primary keys straight
 * from the tables in ascending order.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * Migrates the records of one entity of the migration entity list: reads a record through the v3
 * GET of its entity, and applies the safe-string fields, the rename map and the HTML fields before
 * a subclass's own transform. Subclasses change the hooks for their entities.
 */
public class DefaultEntityMigrationHandler {

	protected String entityName;
	protected EntityDetailsForm entityDetails;

	/**
	 * A handler of the class that the entity names, for the entity.
	 */
	public static DefaultEntityMigrationHandler newHandler(EntityDetailsForm entityDetails) throws Exception {
		// The class needs a public no-argument constructor and must extend this class, or
		// newInstance or the cast throws. The fields are set after construction, so a constructor
		// cannot use them.
		DefaultEntityMigrationHandler handler = (DefaultEntityMigrationHandler) Class.forName(entityDetails.getHandlerClassName()).getConstructor().newInstance();
		handler.entityName = entityDetails.getEntityName();
		handler.entityDetails = entityDetails;
		return handler;
	}

	/**
	 * The UDF entities and module of this entity ("entity_name", "module"); empty when it has none.
	 */
	public Map getUdfModuleMap() throws Exception {
		// A raw map that OPtoODMigration wraps in a JSONObject, so its keys become keys of the
		// posted udf_fields object.
		return new HashMap();
	}

	/**
	 * The criteria on ColumnAliases that selects the UDF definitions of this entity; null when it has none.
	 */
	public Criteria getUDFCriteria() throws Exception {
		return null;
	}

	public String getPluralName() throws Exception {
		Entity entity = Entity.getByName(this.entityName);
		// An entity that Entity.getByName does not know gets its name plus "s"; for example, note
		// becomes notes.
		return entity == null ? this.entityName + "s" : entity.getPluralName();
	}

	/**
	 * The record of entityDetails' key, {entityName: record}, as the OD instance takes it.
	 */
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		// The GET runs in-process at the current key; a failure throws with the key and the full
		// result JSON, which ends the migration.
		APIResult result = SDPAPIUtil.invokeGetAPI(this.entityName, this.entityDetails.getPrimaryKeyValue(), null, null, true, true, false, null).result;
		if (result.er.hasFailure()) {
			throw new Exception(this.entityName + " " + this.entityDetails.getPrimaryKeyValue() + ": " + result.getResultJSON(EntityOperation.GET));
		}
		return getTransformedEntityData(result.er.getData());
	}

	/**
	 * Escapes the safe-string fields (or their names), renames the attributes, and makes the HTML
	 * fields (or their content) HTML.
	 */
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// Data with no object under the entity's name is answered unchanged.
		JSONObject entityJSON = entityData.optJSONObject(this.entityName);
		if (entityJSON == null) {
			return entityData;
		}
		// Safe-string fields are escaped before the renames, so they are named by their source
		// names; HTML fields come after, so they go by their renamed names.
		for (String field : getODSDPSafeStrFields()) {
			transformValue(entityJSON, field, "name", false);
		}
		for (Map.Entry<String, String> rename : getOPtoODAtrributeMap().entrySet()) {
			if (entityJSON.has(rename.getKey())) {
				// remove answers the old value, which is stored under the new name and overwrites
				// any value already there.
				entityJSON.put(rename.getValue(), entityJSON.remove(rename.getKey()));
			}
		}
		for (String field : getHTMLFieldNames()) {
			transformValue(entityJSON, field, "content", true);
		}
		return entityData;
	}

	/**
	 * Escapes the string value of the field, or the key's value of an object value; as HTML, a
	 * value with no tag also gets its line breaks as br tags, and a value with tags stays.
	 */
	private void transformValue(JSONObject entityJSON, String field, String key, boolean html) {
		Object value = entityJSON.opt(field);
		// For an object value the text is that object's "name" or "content" key; otherwise it is
		// the field's own value.
		JSONObject holder = value instanceof JSONObject ? (JSONObject) value : entityJSON;
		String name = value instanceof JSONObject ? key : field;
		Object text = holder.opt(name);
		// Values that are not strings, including absent or null ones, are left alone. For HTML, a
		// value that already has a tag-like <x...>, </...> or <!...> stays as it is, so
		// "<p>hi</p>" is unchanged.
		if (!(text instanceof String) || html && ((String) text).matches("(?s).*<[a-zA-Z/!][^>]*>.*")) {
			return;
		}
		String escaped = StringEscapeUtils.escapeHtml4((String) text);
		// Escaping runs before the newline swap so the added br tags are not escaped; for example,
		// "a\nx < 2" becomes "a<br>x &lt; 2".
		holder.put(name, html ? escaped.replaceAll("\r?\n", "<br>") : escaped);
	}

	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		return new ArrayList<String>();
	}

	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		return new HashMap<String, String>();
	}

	public ArrayList<String> getHTMLFieldNames() {
		return new ArrayList<String>();
	}

	/**
	 * The keys of the sub-entity's records under the record of this handler.
	 */
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
		String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
		// The foreign key column is looked up on the sub-entity's own table, the table part of its
		// primary key, and only the column part of foreign_key is used. For example, Notes:NOTESID
		// with foreign key Notes:WORKORDERID selects the Notes rows whose WORKORDERID equals this
		// record's key.
		Column foreignKey = Column.getColumn(primaryKeyDefinition.split(":")[0], subEntityDetails.getForeignKeyDefinition().split(":")[1]);
		return getIdList(primaryKeyDefinition, new Criteria(foreignKey, this.entityDetails.getPrimaryKeyValue(), QueryConstants.EQUAL));
	}

	/**
	 * The keys in the "Table:Column" primary key of the rows that the criteria select (null: all), in order.
	 */
	public static ArrayList<Long> getIdList(String primaryKeyDefinition, Criteria criteria) throws Exception {
		// The definition must be "Table:Column"; without a colon, primaryKey[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] primaryKey = primaryKeyDefinition.split(":");
		SelectQuery query = new SelectQueryImpl(Table.getTable(primaryKey[0]));
		query.addSelectColumn(Column.getColumn(primaryKey[0], primaryKey[1]));
		query.setCriteria(criteria);
		// The ascending sort keeps the id order, and so the migration order, the same from run to
		// run.
		query.addSortColumn(new SortColumn(Column.getColumn(primaryKey[0], primaryKey[1]), true));
		DataObject dob = DataAccessUtil.getInstance().get(query);
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Iterator rows = dob.getRows(primaryKey[0]); rows.hasNext();) {
			ids.add(((Row) rows.next()).getLong(primaryKey[1]));
		}
		return ids;
	}
}
