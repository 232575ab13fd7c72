/*
 * Gives a static entry point for clearing one record's user-defined field values, delegating to
 * the default handler's field-table row deletion.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The values of user-defined (layout) fields, kept outside a record's own table.
 */
public class UDFValueHandler {

	/**
	 * Deletes the record's values of its user-defined fields.
	 */
	public static void deleteUDFData(Entity entity, Long id) throws Exception {
		DefaultEntityHandler.deleteFieldTableRows(entity, id, false);
	}
}
