/*
 * The base of tools-menu actions: a subclass takes the posted data in an ExecutorData and answers
 * a JSON result.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * An action that a tools menu runs: it gets the posted data and answers JSON.
 */
public abstract class DefaultActionInterface {

	public abstract JSONObject execute(ExecutorData data) throws Exception;
}
