/*
 * Turns a v3 API path into a chain of NavigationInfo links and an APIRequest, then runs the
 * request against the handler of the outermost record in that chain. execute makes the request the
 * current APIContext request for the run and restores the caller's request afterwards, so nested
 * in-process calls see their own request. Handlers are built once per entity by reflection and
 * cached in a shared concurrent map. getAuthInfo walks the same chain to load the stored top-level
 * record and to find the parent's collection field for a child, while getFieldForXPath resolves
 * dotted field paths across refer fields.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Parses v3 API paths and runs a request through its handler: licence gate, authorization, then
 * the operation. The HTTP server and the in-process calls both come here.
 */
public class APIFrameworkUtil {

	/**
	 * One handler per entity, shared by all threads and reused for every request on that entity.
	 */
	private static final Map<Entity, DefaultEntityHandler> HANDLERS = new ConcurrentHashMap<Entity, DefaultEntityHandler>();

	/**
	 * Parses /api/v3/plural[/id[/child plural[/id]]][/operation].
	 */
	public static NavigationInfo getNavigationInfo(String url) throws SDPAPIException {
		// For "/api/v3/x/5/close", where x is a plural name, the prefix is stripped and the split
		// gives ["", "x", "5", "close"]; the empty first segment is why the loop starts at 1.
		String[] segments = url.replaceFirst("^/api/v3", "").split("/");
		NavigationInfo info = null;
		for (int i = 1; i < segments.length; i++) {
			// The plural name is looked up together with the entity parsed so far, so a child
			// plural resolves under its parent.
			Entity entity = Entity.getByPluralName(segments[i], info == null ? null : info.getEntity());
			if (entity == null) {
				// A segment that names no entity is accepted only when it is the last segment and
				// a record has already been parsed; it then becomes the operation name, and in
				// every other case the path fails with 4007.
				if (info == null || i != segments.length - 1) {
					throw new SDPAPIException(4007);
				}
				info.setOperationName(segments[i]);
				break;
			}
			Long id = null;
			// Only an all-digit segment is taken as an id; ++i consumes it so that the next round
			// does not read it as a plural name.
			if (i + 1 < segments.length && segments[i + 1].matches("\\d+")) {
				id = Long.valueOf(segments[++i]);
			}
			// The previous link is passed in as the parent, so the returned info is the innermost
			// record and the outermost one is reached by following getGrandParentInfo.
			info = new NavigationInfo(entity, id, info);
		}
		// An empty path, or one that is only the prefix, leaves info null.
		if (info == null) {
			throw new SDPAPIException(4007);
		}
		return info;
	}

	public static APIRequest getAPIRequest(EntityOperation operation, String url, JSONObject input, Long userId) throws SDPAPIException {
		NavigationInfo info = getNavigationInfo(url);
		APIRequest apiRequest = new APIRequest();
		apiRequest.userId = userId;
		apiRequest.entity = info.getEntity();
		apiRequest.entityId = info.getEntityId();
		apiRequest.operation = operation;
		// A trailing operation segment wins; otherwise the lower-cased operation name is used, so
		// UPDATE gives "update".
		apiRequest.convenienceOperationName = info.getOperationName() != null ? info.getOperationName() : operation.name().toLowerCase();
		apiRequest.navigationInfo = info;
		apiRequest.inputData = new InputData(input, info.getEntity(), info.getEntityId());
		return apiRequest;
	}

	public static DefaultEntityHandler getHandler(Entity entity) throws Exception {
		DefaultEntityHandler handler = HANDLERS.get(entity);
		if (handler == null) {
			// The entity names the handler class, which must have a constructor taking an Entity;
			// any reflection failure propagates, and execute turns it into a failure entry.
			handler = (DefaultEntityHandler) Class.forName(entity.getHandlerClass()).getConstructor(Entity.class).newInstance(entity);
			HANDLERS.put(entity, handler);
		}
		return handler;
	}

	/**
	 * Runs the request through the handler of its top-level record; an operation on a child
	 * record is a child operation of that handler. Failures end up in the result's messages.
	 */
	public static APIResult execute(APIRequest apiRequest) {
		// The caller's context request is saved here so the finally block can restore it, which
		// leaves an enclosing request's context intact after an in-process call.
		APIRequest outerRequest = APIContext.getAPIRequest();
		APIContext.setAPIRequest(apiRequest);
		try {
			NavigationInfo root = apiRequest.navigationInfo;
			// Walk up to the outermost link, because licensing, authorization and the operation
			// itself all go through the top-level record's handler.
			while (root.getGrandParentInfo() != null) {
				root = root.getGrandParentInfo();
			}
			DefaultEntityHandler handler = getHandler(root.getEntity());
			// The licence gate runs before any stored record is loaded for authorization.
			if (!handler.isApiAllowedForCurrentLicense(apiRequest)) {
				throw new SDPAPIException("api.license.restricted", 4002);
			}
			AuthInfo info = getAuthInfo(apiRequest);
			// Only add and update pass the bean from the input to isAuthorized; every other
			// operation passes null.
			boolean write = apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE;
			// requestPolicy.skipAuthorization bypasses the role check completely; otherwise the
			// roles are those the innermost entity defines for the operation's name.
			if (!apiRequest.requestPolicy.skipAuthorization && !handler.isAuthorized(info, apiRequest.entity.getDefinedRoles(apiRequest.operation.name()), write ? apiRequest.inputData.getBeanObjectInInput() : null, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			return handler.handleOperation(apiRequest);
		} catch (Exception e) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(e);
			apiRequest.er.addMessages(messages);
			return new APIResult(apiRequest.er);
		} finally {
			APIContext.setAPIRequest(outerRequest);
		}
	}

	/**
	 * The field that a dotted path names, through the refer fields on the way ("template.name").
	 */
	public static Field getFieldForXPath(Entity entity, String xPath) {
		// For "template.name", the first round finds template on the given entity and the second
		// round switches to the entity that template refers to and finds name there. A missing
		// name, or a field on the way with no refer entity, makes entity null, and every later
		// lookup then gives null.
		Field field = null;
		for (String name : xPath.split("\\.")) {
			if (field != null) {
				entity = field.getRefEntityName() == null ? null : Entity.getByName(field.getRefEntityName());
			}
			field = entity == null ? null : entity.getFieldByName(name);
		}
		return field;
	}

	/**
	 * What the handler of the request's top-level record is asked to authorize: the operation,
	 * the stored top-level record, and for a child record the parent's field that refers to it.
	 */
	public static AuthInfo getAuthInfo(APIRequest apiRequest) throws Exception {
		// After the loop, child is the link directly below the root; for a path with a single
		// link, child, root and the request's link are the same object.
		NavigationInfo child = apiRequest.navigationInfo;
		NavigationInfo root = child;
		while (root.getGrandParentInfo() != null) {
			child = root;
			root = root.getGrandParentInfo();
		}
		AuthInfo info = new AuthInfo();
		info.parentInfo = root;
		info.operationName = apiRequest.convenienceOperationName;
		info.originalEntityOperation = apiRequest.operation;
		// Compared by identity, so this is true whenever the path has more than one link.
		info.childOperation = root != apiRequest.navigationInfo;
		if (root.getEntityId() != null) {
			// The top-level record is loaded through its own handler. A missing record is an error
			// only for child operations, so a top-level operation on an absent id continues with
			// oldBean null.
			info.oldBean = getHandler(root.getEntity()).getBean(root.getEntity(), root.getEntityId());
			if (info.oldBean == null && info.childOperation) {
				throw new SDPAPIException(4007);
			}
		}
		if (info.childOperation) {
			// If several collection fields refer to the child's entity, the last one in field
			// order wins.
			for (Field field : root.getEntity().getFields()) {
				if (field.isCollection() && child.getEntity().getName().equals(field.getRefEntityName())) {
					info.referringField = field;
				}
			}
		}
		return info;
	}
}
