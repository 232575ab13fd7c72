/*
 * Holds the attachment entity's table and key column for subclasses to use; it adds no behaviour
 * of its own, so on its own it migrates as the default handler does.
 */
package com.calvodex.servicedesk.optood.handlers;

/**
 * Migrates the attachments of a record: the table and key column of the attachment entity, which
 * a subclass sets from the entity's primary key definition.
 */
public class AttachmentMigrationHandler extends DefaultEntityMigrationHandler {

	protected String entityTableName;
	protected String entityColumnName;
}
