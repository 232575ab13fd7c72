/*
 * A plain holder whose public fields the caller fills in before asking a handler's isAuthorized;
 * nothing has a default, so unset references stay null and childOperation stays false.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What a handler's isAuthorized is asked about: the operation, the record's own parents, and for
 * an operation on a child (comments, attachments) the parent's field that refers to it.
 */
public class AuthInfo {
	public NavigationInfo parentInfo;
	public String operationName;
	public EntityOperation originalEntityOperation;
	public EntityBeanObject oldBean;
	public boolean childOperation;
	public Field referringField;
}
