/*
 * Checks a field's uniqueness against the database and fetches stored records as beans through
 * SDPAPIUtil. The unique check turns the bean's value into a column value and selects the entity's
 * id column where the field's column equals that value. It excludes the record being saved by its
 * id, adds a dynamic entity's record criteria, and reports the value as unique when no row comes
 * back.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

/**
 * Records of entities as beans, and checks of their values against the stored records.
 */
public class EntityBeanUtil {

	/**
	 * The stored record of the entity, or null.
	 */
	public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
		return SDPAPIUtil.getEntityBeanObject(entityName, id);
	}

	/**
	 * False when another record of the entity (of the same module, for custom module records)
	 * holds the bean's value of the field.
	 */
	public static boolean doIndividualUniqueCheck(Entity entity, Long id, Field field, EntityBeanObject bean, Map<String, FieldDiff> diff) throws Exception {
		Object value = DefaultEntityHandler.toColumnValue(field, bean.opt(field));
		// A null column value is never checked, so any number of records may leave the field
		// empty.
		if (value == null) {
			return true;
		}
		String table = entity.getTableName();
		Column idColumn = Column.getColumn(table, entity.getIdentifierField().getColumnName());
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(idColumn);
		// A field stored in another table is reached by joining that table on the id column's
		// name, so both tables must have a column of that name.
		if (!field.getTableName().equals(table)) {
			query.addJoin(new Join(table, field.getTableName(), new String[] { idColumn.getColumnName() }, new String[] { idColumn.getColumnName() }, 2));
		}
		Criteria criteria = DataAccessUtil.eq(field.getTableName(), field.getColumnName(), value);
		// For a new record the id is null and no exclusion is added, so every stored record
		// counts; on update the record's own row is excluded, so saving record 7 with its
		// unchanged value still passes.
		criteria = SDPAPIUtil.mergeCriteria(criteria, id == null ? null : new Criteria(idColumn, id, QueryConstants.NOT_EQUAL));
		query.setCriteria(SDPAPIUtil.mergeCriteria(criteria, entity instanceof DynamicEntity ? ((DynamicEntity) entity).getRecordCriteria() : null));
		return DataAccessUtil.getInstance().get(query).isEmpty();
	}
}
