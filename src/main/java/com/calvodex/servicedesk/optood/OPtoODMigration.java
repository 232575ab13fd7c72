/*
 * Copies records from this database to an OD instance over its v3 API. The constructor reads the
 * entity list into two ordered maps keyed by entity name: each entity's details and its handler.
 * migrate walks the top-level entities in list order, sending first their UDF definitions and then
 * each record by ascending key through migrateRecord, which recurses into sub-entities. The
 * current key lives on each EntityDetailsForm, so a record's children are read while its key is
 * still set. post form-encodes the JSON as input_data and stops the whole run on any answer other
 * than 200.
 */
package com.calvodex.servicedesk.optood;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.handlers.DefaultEntityMigrationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The start of the OP-to-OD migration: reads the migration entity list (optood_entities.json),
 * then, for each top-level entity, sends its UDF definitions and each of its records with their
 * sub-entities to the OD instance at system property od.url. The database is that of db.url.
 */
public class OPtoODMigration {

	private static final Logger LOGGER = Logger.getLogger(OPtoODMigration.class.getName());
	private final String odUrl;
	/**
	 * LinkedHashMap keeps the list's order, which decides the migration order; a repeated entity
	 * name replaces the earlier entry.
	 */
	private final Map<String, EntityDetailsForm> entities = new LinkedHashMap<String, EntityDetailsForm>();
	private final Map<String, DefaultEntityMigrationHandler> handlers = new LinkedHashMap<String, DefaultEntityMigrationHandler>();
	private final HttpClient client = HttpClient.newHttpClient();

	public static void main(String[] args) throws Exception {
		// The od.url property, or the default, is the base that /api/v3/ and the path are appended
		// to.
		new OPtoODMigration(System.getProperty("od.url", "http://localhost:8095")).migrate();
	}

	public OPtoODMigration(String odUrl) throws Exception {
		this.odUrl = odUrl;
		try (InputStream in = OPtoODMigration.class.getResourceAsStream("/optood_entities.json")) {
			JSONArray list = new JSONArray(new JSONTokener(in));
			for (int i = 0; i < list.length(); i++) {
				EntityDetailsForm entityDetails = new EntityDetailsForm(list.getJSONObject(i));
				entities.put(entityDetails.getEntityName(), entityDetails);
				// The handler holds this same form object, so keys that migrate sets on the form
				// later are seen by the handler.
				handlers.put(entityDetails.getEntityName(), DefaultEntityMigrationHandler.newHandler(entityDetails));
			}
		}
	}

	public void migrate() throws Exception {
		for (EntityDetailsForm entityDetails : entities.values()) {
			// Sub-entities are skipped here; they migrate only through their parent's
			// migrateRecord.
			if (entityDetails.getParentEntityName() == null) {
				migrateUDFs(handlers.get(entityDetails.getEntityName()));
				// Null criteria select every row of the primary key's table, in ascending key
				// order.
				for (Long id : DefaultEntityMigrationHandler.getIdList(entityDetails.getPrimaryKeyDefinition(), null)) {
					// The key must be set before migrateRecord, which reads the record through the
					// handler at this key.
					entityDetails.setPrimaryKeyValue(id);
					migrateRecord(entityDetails, null);
				}
			}
		}
	}

	/**
	 * Sends the UDF definitions (ColumnAliases rows) of the entity's UDF modules, when it has any.
	 */
	private void migrateUDFs(DefaultEntityMigrationHandler handler) throws Exception {
		Map udfModuleMap = handler.getUdfModuleMap();
		// The default handler answers an empty map, so only subclasses that report UDF modules
		// send anything.
		if (udfModuleMap.isEmpty()) {
			return;
		}
		JSONArray fields = new JSONArray();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get("ColumnAliases", handler.getUDFCriteria()).getRows("ColumnAliases"); rows.hasNext();) {
			Row row = rows.next();
			// One field per ColumnAliases row, with its TABLENAME, COLUMNNAME, ALIASNAME and
			// DATATYPE as table, column, name and type.
			fields.put(new JSONObject().put("table", row.get("TABLENAME")).put("column", row.get("COLUMNNAME")).put("name", row.get("ALIASNAME")).put("type", row.get("DATATYPE")));
		}
		// The module map's entries and the fields array go together under udf_fields to the
		// udf_fields path.
		post("udf_fields", new JSONObject().put("udf_fields", new JSONObject(udfModuleMap).put("fields", fields)));
	}

	/**
	 * Sends the record of the entity's current key, then its sub-entities' records: those with a
	 * foreign key one by one, the others as their handler gathers them under the record.
	 */
	private void migrateRecord(EntityDetailsForm entityDetails, EntityDetailsForm parentEntityDetails) throws Exception {
		DefaultEntityMigrationHandler handler = handlers.get(entityDetails.getEntityName());
		JSONObject data = handler.getData(parentEntityDetails);
		// Read after getData, where a handler may set it; for example, url "requests/7/" with
		// plural "notes" posts to requests/7/notes.
		Object url = entityDetails.getTransientValue("url");
		post((url == null ? "" : url) + handler.getPluralName(), data);
		for (Object subEntityName : entityDetails.getSubEntityNames()) {
			EntityDetailsForm subEntityDetails = entities.get(subEntityName);
			// A sub-entity with no foreign key recurses once with this record as parent, and its
			// own current key is left unchanged.
			if (subEntityDetails.getForeignKeyDefinition() == null) {
				migrateRecord(subEntityDetails, entityDetails);
				continue;
			}
			// Keys whose foreign key equals this record's key, in ascending order. Each one
			// overwrites the previous key on the shared form, so each recursion finishes before
			// the next key is set.
			for (Long id : handler.getSubEntityIdList(subEntityDetails)) {
				subEntityDetails.setPrimaryKeyValue(id);
				migrateRecord(subEntityDetails, entityDetails);
			}
		}
	}

	private void post(String path, JSONObject data) throws Exception {
		// The whole JSON goes as the one form field input_data, which is the field that
		// HelpDeskServer.serveAPI reads.
		String body = "input_data=" + URLEncoder.encode(data.toString(), StandardCharsets.UTF_8);
		HttpRequest request = HttpRequest.newBuilder(URI.create(odUrl + "/api/v3/" + path)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 throws with the path, status and body, ending migrate; records
		// already sent stay on the OD side.
		if (response.statusCode() != 200) {
			throw new IOException(path + ": " + response.statusCode() + " " + response.body());
		}
		LOGGER.info("Sent to " + path);
	}
}
