/*
 * Inserts one note row for a request through ResourcesUtil, stamped with the current time in
 * milliseconds and the author's user id. The two flag strings become booleans case-insensitively:
 * "TRUE" or "Yes" count as set, while null or any other text counts as not set.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The notes of a request (table WorkOrderNotes, the request's "notes").
 */
public class RequestNotesAPIUtil {

	private static final RequestNotesAPIUtil INSTANCE = new RequestNotesAPIUtil();

	public static RequestNotesAPIUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds a note by the user; showToRequester and notifyTechnician are "true"/"yes" or not.
	 */
	public void addNotes(Long requestId, String notesText, Long userId, String showToRequester, String notifyTechnician) throws Exception {
		Row note = new Row("WorkOrderNotes");
		note.set("WORKORDERID", requestId);
		note.set("NOTESTEXT", notesText);
		note.set("USERID", userId);
		note.set("NOTESDATE", System.currentTimeMillis());
		note.set("ISPUBLIC", isYes(showToRequester));
		note.set("NOTIFYTECH", isYes(notifyTechnician));
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		// The row is wrapped in a data object because the insert goes through ResourcesUtil's
		// data-object add.
		dataObject.addRow(note);
		ResourcesUtil.getInstance().add(dataObject);
	}

	private static boolean isYes(String flag) {
		return "true".equalsIgnoreCase(flag) || "yes".equalsIgnoreCase(flag);
	}
}
