/*
 * Lists job states; JobQueue stores the chosen constant's name in the STATUS column.
 */
package com.calvodex.jobscheduler;

/**
 * The state of a queued job: in the scheduler's queue, or in the database waiting to enter it.
 */
public enum JobSchedulerStatusEnum {
	QUEUED, TO_QUEUE
}
