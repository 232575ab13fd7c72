/*
 * Builds, for one request template, a JSON object of its fields. Each field carries a single
 * visibility flag read from RequestTemplateField, with the flag chosen by user type and mode.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Request templates: which of their fields a kind of user may see.
 */
public class WOTemplateUtil {

	private static final WOTemplateUtil INSTANCE = new WOTemplateUtil();

	public static WOTemplateUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The template's fields by name, each with its "<user type>_can_<mode>" flag (for example
	 * requester_can_view, column REQUESTER_CAN_VIEW of RequestTemplateField).
	 */
	public JSONObject getTemplateFieldsJSON(Long templateId, String mode, String userType) throws Exception {
		// The same name is the output key and the column read from each row; for example,
		// Requester with VIEW gives requester_can_view.
		String property = (userType + "_can_" + mode).toLowerCase(Locale.ROOT);
		JSONObject fields = new JSONObject();
		Criteria criteria = DataAccessUtil.eq("RequestTemplateField", "TEMPLATEID", templateId);
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get("RequestTemplateField", criteria).getRows("RequestTemplateField"); rows.hasNext();) {
			Row row = rows.next();
			// A field name seen twice keeps the later row's flag, and a null flag leaves an empty
			// object, because org.json drops keys put with null.
			fields.put(row.getString("FIELDNAME"), new JSONObject().put(property, row.get(property)));
		}
		return fields;
	}
}
