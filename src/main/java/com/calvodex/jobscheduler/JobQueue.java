/*
 * Stores one-time jobs as JobQueue rows through the v3api DataAccessUtil. Both public methods
 * funnel into addJob, which writes the executor and status by enum name and the input as JSON
 * text. Only addOneTimeJob stores the objects; the other leaves OBJECTS null.
 */
package com.calvodex.jobscheduler;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import org.json.JSONObject;

/**
 * The queue of one-time jobs, kept as JobQueue rows. Nothing here runs them.
 */
public class JobQueue {

	/**
	 * Queues the job in the scheduler, with the objects its executor gets.
	 */
	public static void addOneTimeJob(JobInput jobInput, JobExecutorEnum jobExecutor, JobInputObjectStore jobInputObjectStore) throws Exception {
		// The status is always QUEUED here, whereas addOneTimeJobToDB lets the caller pick QUEUED
		// or TO_QUEUE.
		addJob(jobInput, jobExecutor, JobSchedulerStatusEnum.QUEUED, new JSONObject(jobInputObjectStore.getObjects()).toString());
	}

	/**
	 * Writes the job straight to the database, in the given state, without objects.
	 */
	public static void addOneTimeJobToDB(JobInput jobInput, JobExecutorEnum jobExecutor, JobSchedulerStatusEnum status) throws Exception {
		addJob(jobInput, jobExecutor, status, null);
	}

	private static void addJob(JobInput jobInput, JobExecutorEnum jobExecutor, JobSchedulerStatusEnum status, String objects) throws Exception {
		Row row = new Row("JobQueue");
		row.set("EXECUTOR", jobExecutor.name());
		row.set("STATUS", status.name());
		row.set("JOBINPUT", jobInput.getInput().toString());
		row.set("OBJECTS", objects);
		DataAccessUtil.getInstance().add(row);
	}
}
