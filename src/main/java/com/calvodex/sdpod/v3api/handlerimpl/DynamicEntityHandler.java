/*
 * Confines the default handling to one custom module: lists and reads see only rows matching the
 * module's record criteria, and new records get the module's id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONObject;

/**
 * The generic handler of the records of one custom module: they share their tables with the
 * records of every other module, and belong to their module.
 */
public class DynamicEntityHandler extends DefaultEntityHandler {

	public DynamicEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {
		// Returns only the module criteria, ignoring the query, list input and navigation.
		return ((DynamicEntity) entity).getRecordCriteria();
	}

	/**
	 * Reads one record; a record of another module is not found.
	 */
	@Override
	protected DataObject getEntityDataObject(Entity ent, Long id, APIRequest apiRequest) throws Exception {
		DataObject dob = super.getEntityDataObject(ent, id, apiRequest);
		// Checks only this handler's own entity and only when the row was read; an empty
		// DataObject makes a row outside the criteria look absent.
		if (ent == entity && dob.containsTable(ent.getTableName()) && !((DynamicEntity) entity).getRecordCriteria().matches(dob.getFirstRow(ent.getTableName()))) {
			return ResourcesUtil.getInstance().constructDataObject();
		}
		return dob;
	}

	@Override
	protected Long saveRecord(Entity ent, EntityBeanObject bean, Long id, APIRequest apiRequest) throws Exception {
		// A create (null id) of its own entity gets the module id, so the new row passes the
		// criteria above.
		if (id == null && ent == entity) {
			bean.put("module", new JSONObject().put("id", ((DynamicEntity) entity).getSubModuleId()));
		}
		return super.saveRecord(ent, bean, id, apiRequest);
	}
}
