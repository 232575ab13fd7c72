/*
 * Joins WorkOrderToAsset to SystemInfo on WORKSTATIONID for one request, and turns each
 * workstation row into an id and text pair in a JSON list.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workstations associated with a request (table WorkOrderToAsset).
 */
public class WorkOrderToAssetUtil {

	private static final WorkOrderToAssetUtil INSTANCE = new WorkOrderToAssetUtil();

	public static WorkOrderToAssetUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * [{"id": workstation id, "text": workstation name}, ...]
	 */
	public JSONArray getAssociatedASSETsAsJSON(Long requestId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(new Table("WorkOrderToAsset"));
		// Every SystemInfo column is selected, though only WORKSTATIONID and WORKSTATIONNAME are
		// read below.
		query.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		query.addJoin(new Join("WorkOrderToAsset", "SystemInfo", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, 2));
		query.setCriteria(DataAccessUtil.eq("WorkOrderToAsset", "WORKORDERID", requestId));
		DataObject assets = DataAccessUtil.getInstance().get(query);
		JSONArray list = new JSONArray();
		// Rows are read from SystemInfo, so only associations whose workstation row came back in
		// the join appear; a request with none gives an empty array.
		for (Iterator<Row> it = assets.getRows("SystemInfo"); it.hasNext();) {
			Row row = it.next();
			list.put(new JSONObject().put("id", row.get("WORKSTATIONID")).put("text", row.get("WORKSTATIONNAME")));
		}
		return list;
	}
}
