/*
 * Wraps the posted JSON for an action. The object is held as given, so changes made through
 * getHtmlDataJson are seen by everyone holding it.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * The data an action runs on: the JSON that the page posted.
 */
public class ExecutorData {

	private final JSONObject htmlDataJson;

	public ExecutorData(JSONObject htmlDataJson) {
		this.htmlDataJson = htmlDataJson;
	}

	public JSONObject getHtmlDataJson() {
		return htmlDataJson;
	}
}
