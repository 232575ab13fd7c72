/*
 * Builds an entity's validator by reflection from its definition's class name.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;

/**
 * Creates the validator that an entity's definition names.
 */
public class EntityValidatorUtil {

	public static DefaultEntityValidator getEntityValidatorInstance(Entity entity) throws Exception {
		// Needs a public Entity constructor; otherwise, or for a missing class or wrong type, it
		// throws.
		return (DefaultEntityValidator) Class.forName(entity.getValidatorClass()).getConstructor(Entity.class).newInstance(entity);
	}
}
