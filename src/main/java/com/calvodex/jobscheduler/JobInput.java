/*
 * Wraps a job's input JSON, which JobQueue stores as text in the JOBINPUT column.
 */
package com.calvodex.jobscheduler;

import org.json.JSONObject;

/**
 * The input of a job, as it is stored with the job.
 */
public class JobInput {

	private final JSONObject input;

	public JobInput(JSONObject input) {
		this.input = input;
	}

	public JSONObject getInput() {
		return input;
	}
}
