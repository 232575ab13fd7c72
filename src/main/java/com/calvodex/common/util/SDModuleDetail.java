/*
 * Wraps a custom module's definition bean with its id and name, and reads everything else from
 * that bean on each call without caching. The status text comes from the entity_status record that
 * the status id points at.
 */
package com.calvodex.common.util;

import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomPermission;

import org.json.JSONObject;

/**
 * A custom module as its records' handlers see it, read from its definition: its creator,
 * status, type, permission and configuration.
 */
public class SDModuleDetail {

	private final Long id;
	private final String name;
	private final EntityBeanObject module;

	public SDModuleDetail(Long id, String name, EntityBeanObject module) {
		this.id = id;
		this.name = name;
		this.module = module;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Long getCreatedBy() {
		return module.getEntityBeanObject("created_by").getId();
	}

	public boolean isDraft() {
		// Only draft and published are tested, so any other status makes both isDraft and isActive
		// false.
		return "draft".equals(getStatus());
	}

	public boolean isActive() {
		return "published".equals(getStatus());
	}

	private String getStatus() {
		try {
			return EntityBeanUtil.getTempObject("entity_status", module.getEntityBeanObject("status").getId()).getString("internal_name");
		} catch (Exception e) {
			// Exceptions from the lookup are rethrown unchecked, so the boolean getters need no
			// throws clause.
			throw new IllegalStateException(e);
		}
	}

	public CustomEntityType getCustomEntityType() {
		// configuration becomes CONFIGURATION; any other text that names no constant throws
		// IllegalArgumentException from valueOf.
		return CustomEntityType.valueOf(module.getString("entity_type").toUpperCase());
	}

	public CustomPermission getModulePermission() {
		return new CustomPermission(module.optJSONObject("permission"));
	}

	/**
	 * A value of the module's configuration, as text; null when it is not set.
	 */
	public String getModuleConfiguration(String key) {
		JSONObject configuration = module.optJSONObject("configuration");
		// A missing configuration, a missing key and JSON null all give null; any other value is
		// converted with toString, so true becomes "true".
		return configuration == null || configuration.isNull(key) ? null : configuration.get(key).toString();
	}

	public boolean isAttachmentSupported() {
		// parseBoolean treats null, and anything other than true in any case, as false.
		return Boolean.parseBoolean(getModuleConfiguration("attachments_enabled"));
	}

	public boolean isCommentSupported() {
		return Boolean.parseBoolean(getModuleConfiguration("comments_enabled"));
	}
}
