/*
 * Validates custom module definitions when they are saved. Once the inherited field checks pass,
 * it reads the bean's first layout and keeps the first field flagged primary as the module's
 * primary field, clearing the flag on any later ones, then stores that field on the bean. When an
 * existing configuration module switches to a different primary field, it loads the module's
 * instances and rejects the change if any instance has no value for the new field. preProcess
 * fills in a default status and refuses the published status unless layouts and a permission entry
 * are present.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Validator for CustomModule module
 *
 */
public class CustomModuleValidator extends ModuleValidator {

	public CustomModuleValidator(Entity entity) {
		super(entity);
	}

	public String getPrefixForCategory() {
		return "cm";
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		// The custom checks run only when the inherited validation reports the bean valid; a false
		// result is returned unchanged.
		final boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);

		if (isValid) {
			// Only the first entry of the layouts array is parsed; a missing or empty array gives
			// null and skips every primary-field check.
			final Layout layout = currentBean.has("layouts") && currentBean.getJSONArray("layouts").length() > 0 ? Layout.parse(currentBean.getJSONArray("layouts").getJSONObject(0)) : null;

			if (layout != null) {
				String primaryField = null;

				final List<LayoutField> layoutFields = layout.getFields();
				// Layout order decides the primary field: with fields a, b and c where b and c are
				// flagged, b is kept and c has its flag cleared.
				for (LayoutField layoutField : layoutFields) {
					if (layoutField.isPrimary()) {
						if (primaryField == null) {
							primaryField = layoutField.getName();
						} else {
							layoutField.setPrimaryField(false);
						}
					}
				}

				if (primaryField == null) {
					// Need to select any one field from the UI before saving
					throw new SDPAPIException("custom.primaryField.alert", 4001);
				} else {
					currentBean.put("primary_field", primaryField);

					// The instance check applies only to updates of configuration-type modules;
					// other cases just get primary_field set.
					if (apiRequest.operation.equals(EntityOperation.UPDATE) && currentBean.getString("entity_type").equals("configuration")) {
						// Entity is marked as configuration
						final Criteria entityCrit = new Criteria(new Column("EntityDefinition", "ENTITY_ID"), currentBean.getId(), QueryConstants.EQUAL);
						// Reads the primary field stored before this update; a null stored value
						// skips the instance check.
						String oldPrimaryField = DataAccessUtil.getInstance().get("EntityDefinition", entityCrit).getFirstRow("EntityDefinition").getString("PRIMARY_FIELD");
						if ((oldPrimaryField != null) && (oldPrimaryField.equals(primaryField) == false)) {
							// The primary field is changed. Every existing instance must already have a value for the new primary field.
							final Field field = EntityFields.getFieldByName(Entity.getByName(currentBean.getString("name")), primaryField);

							final Long entityId = currentBean.getId();
							final List<Long> instanceIds = new ArrayList<>();

							Criteria criteria = new Criteria(new Column("CustomModuleInstance", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
							DataObject dobj = DataAccessUtil.getInstance().get("CustomModuleInstance", criteria);
							// A module with no instances has none that could lack the new primary
							// field, so the change is kept.
							if (dobj.isEmpty()) {
								return isValid;
							}

							final Iterator<Row> rows = dobj.getRows("CustomModuleInstance");
							rows.forEachRemaining(row -> instanceIds.add(row.getLong("INSTANCE_ID")));

							// When the field lives in the instance table, the already loaded
							// instance rows are filtered for a null TITLE without a second query,
							// and any match rejects the change.
							if (field.getTableName().equals("CustomModuleInstance")) {
								criteria = criteria.and(new Criteria(new Column("CustomModuleInstance", "TITLE"), null, QueryConstants.EQUAL));

								final DataObject dob1 = dobj.getDataObject("CustomModuleInstance", criteria);
								if (dob1.isEmpty() == false) {
									throw new SDPAPIException("custom.invalid.primaryField", 4001);
								}
							} else {
								// Otherwise the field sits in another table keyed by the instance
								// identifier; rows for these instances with a non-null value are
								// counted.
								criteria = new Criteria(new Column(field.getTableName(), field.getEntity().getIdentifierField().getColumnName()), instanceIds.toArray(),
										QueryConstants.IN);
								criteria = criteria.and(new Criteria(new Column(field.getTableName(), field.getColumnName()), null, QueryConstants.NOT_EQUAL));

								final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(field.getTableName()));
								selectQuery.setCriteria(criteria);
								selectQuery.addSelectColumn(new Column(field.getTableName(), field.getEntity().getIdentifierField().getColumnName()).count());

								Long count = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
								// The count must equal the number of instances, so with 5
								// instances and only 4 filled values the update fails with 4001.
								if (count != instanceIds.size()) {
									throw new SDPAPIException("custom.invalid.primaryField", 4001);
								}
							}
						}
					}
				}
			}
		}

		return isValid;
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);

		// A null status defaults to the entity_status record with id 1 before the publish check
		// reads it.
		if (currentBean.isNull("status")) {
			EntityBeanObject statusBean = EntityBeanUtil.getTempObject("entity_status", 1L);
			currentBean.put("status", statusBean);
		}

		// A bean with no layouts, an empty layouts array or no permission may keep any status
		// except the one whose internal name is published; that status fails with 4001 on the
		// status field.
		if ((!currentBean.has("layouts") || currentBean.getJSONArray("layouts").length() == 0) || !currentBean.has("permission")) {
			if (currentBean.getEntityBeanObject("status").getString("internal_name").equals("published")) {
				throw new SDPAPIException("custom.publish.denied", 4001, "status");
			}
		}
	}
}
