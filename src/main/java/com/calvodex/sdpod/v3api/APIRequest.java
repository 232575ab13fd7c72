/*
 * Carries one v3 API call through its handling as public mutable fields. Each request starts with
 * an empty result and a default policy, and ServiceDeskUtil reads userId from the request bound by
 * APIContext.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One call of the v3 API: the caller, the entity and record, the operation and its input, and
 * the result being built.
 */
public class APIRequest {
	public Long userId;
	public Entity entity;
	public Long entityId;
	public EntityOperation operation;
	public String convenienceOperationName;
	public InputData inputData;
	public EntityResult er = new EntityResult();
	public NavigationInfo navigationInfo;
	public RequestPolicy requestPolicy = new RequestPolicy();
	/** What the handling of this request decided, by the class of its holder. */
	public final Map<Class<?>, Object> transientObjects = new HashMap<Class<?>, Object>();
}
