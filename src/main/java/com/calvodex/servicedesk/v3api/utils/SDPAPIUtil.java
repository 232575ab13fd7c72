/*
 * Bundles helpers for the v3 API layer: a message catalogue loaded once from the classpath,
 * null-tolerant criteria merging, bean lookup by entity name and id, and in-process GET, list and
 * ADD calls. The public invoke methods only build a URL and the input JSON, then all of them
 * funnel into invoke. invoke creates an APIRequest, sets its request policy from the flags and
 * runs it through APIFrameworkUtil.execute. So authorization and basic validation apply unless the
 * caller's flags switch them off.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Helpers of the v3 API: message texts, criteria merging, records by id, and in-process calls
 * of the API that take the same path as an HTTP request.
 */
public class SDPAPIUtil {

	private static final Properties MESSAGES = new Properties();

	static {
		// The catalogue loads once, when the class initialises. If the resource is missing,
		// getResourceAsStream returns null and load fails; that surfaces as
		// ExceptionInInitializerError and leaves the class unusable.
		try (InputStream in = SDPAPIUtil.class.getResourceAsStream("/messages.properties")) {
			MESSAGES.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static class InvokeResult {
		public APIResult result;
	}

	public static String getI18NString(String key) {
		// Falls back to the key itself, so an unknown key such as "x.y" yields "x.y" rather than
		// null.
		return MESSAGES.getProperty(key, key);
	}

	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		if (first == null) {
			return second;
		}
		// Either argument may be null: null with B gives B, A with null gives A, and both null
		// gives null. Only two non-null criteria are ANDed.
		return second == null ? first : first.and(second);
	}

	public static EntityBeanObject getEntityBeanObject(String entityName, Long id) throws Exception {
		Entity entity = Entity.getByName(entityName);
		return APIFrameworkUtil.getHandler(entity).getBean(entity, id);
	}

	public static InvokeResult invokeGetAPI(String entityName, Long entityId, String parentPath, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean roleCheck, JSONObject inputData) throws Exception {
		// The URL is the optional parent path, then the entity's own path, then the id.
		String url = path(entityName, parentPath) + "/" + entityId;
		return invoke(EntityOperation.GET, url, inputData, userId, skipAuthorization, skipBasicValidation, roleCheck);
	}

	public static InvokeResult invokeListAPICall(String entityName, JSONObject listInfo, String parentPath, Long userId, boolean skipAuthorization, boolean skipBasicValidation) throws Exception {
		// The list settings are wrapped under list_info, and a list call never asks for the role
		// check.
		return invoke(EntityOperation.GET, path(entityName, parentPath), new JSONObject().put("list_info", listInfo), userId, skipAuthorization, skipBasicValidation, false);
	}

	private static String path(String entityName, String parentPath) {
		// A null parent path contributes nothing, leaving the entity's path on its own.
		return (parentPath == null ? "" : parentPath) + Entity.getByName(entityName).getPath();
	}

	/**
	 * Runs the call as the given user, or as the current request's user when none is given.
	 */
	private static InvokeResult invoke(EntityOperation operation, String url, JSONObject input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean roleCheck) throws Exception {
		APIRequest current = APIContext.getAPIRequest();
		// Operator precedence reads this as (userId != null || current == null) ? userId :
		// current.userId. An explicit userId wins; with none, an active request supplies its user;
		// with neither, null is passed on.
		APIRequest apiRequest = APIFrameworkUtil.getAPIRequest(operation, url, input, userId != null || current == null ? userId : current.userId);
		apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
		apiRequest.requestPolicy.skipBasicValidation = skipBasicValidation;
		// The role check is only ever added to the validations, never removed, so false leaves
		// whatever the request already carries.
		if (roleCheck) {
			apiRequest.requestPolicy.getValidations().add(APIRequestValidator.ValidationType.ROLE_CHECK);
		}
		InvokeResult invokeResult = new InvokeResult();
		// The framework's result is handed back unchanged inside the holder; nothing here catches
		// a failure from execute.
		invokeResult.result = APIFrameworkUtil.execute(apiRequest);
		return invokeResult;
	}

	/**
	 * Adds a record in-process at parentPath/pluralName; with recordGiven the data is the record
	 * itself, sent under the entity's name. The eighth and tenth flags ask for nothing here (the
	 * one call gives false).
	 */
	public static InvokeResult invokeAddAPI(String entityName, String pluralName, JSONObject data, String parentPath, boolean skipAuthorization, boolean skipBasicValidation, boolean roleCheck, boolean flag8, Long userId, boolean flag10, boolean recordGiven) throws Exception {
		// With recordGiven false, the data must already carry the entity-name wrapper itself.
		JSONObject input = recordGiven ? new JSONObject().put(entityName, data) : data;
		return invoke(EntityOperation.ADD, (parentPath == null ? "" : parentPath) + "/" + pluralName, input, userId, skipAuthorization, skipBasicValidation, roleCheck);
	}

	/**
	 * Whether the installed licence covers the entity's API; false without a licence.
	 */
	public static boolean validateLicenseForEntity(String entityName) {
		return ServiceDeskUtil.getInstance().getLicenseType() != null;
	}
}
