/*
 * Describes one step of an API path: an entity, its record id, and the navigation info of the
 * record it sits under, which links steps into a chain back to the top level. Parent entity and id
 * are read from the linked info. The convenience operation name is the only value that can change
 * after construction.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Where an API path points: the entity, its id and convenience operation, and the navigation
 * info of the record it sits under (that record's entity and id are the parent entity and id).
 */
public class NavigationInfo {

	private final Entity entity;
	private final Long entityId;
	private final NavigationInfo parentInfo;
	/**
	 * The only mutable value; it is set after construction and read back as given.
	 */
	private String operationName;

	public NavigationInfo(Entity entity, Long entityId, NavigationInfo parentInfo) {
		this.entity = entity;
		this.entityId = entityId;
		this.parentInfo = parentInfo;
	}

	public Entity getEntity() {
		return entity;
	}

	public Long getEntityId() {
		return entityId;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public Entity getParentEntity() {
		// Null for a top-level path, as is getParentId.
		return parentInfo == null ? null : parentInfo.entity;
	}

	public Long getParentId() {
		return parentInfo == null ? null : parentInfo.entityId;
	}

	public NavigationInfo getGrandParentInfo() {
		// The parent's info itself; its getParentId gives the id one level further up.
		return parentInfo;
	}
}
