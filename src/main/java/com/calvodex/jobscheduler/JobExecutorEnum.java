/*
 * Names what runs a queued job; JobQueue stores the constant's name() in EXECUTOR.
 */
package com.calvodex.jobscheduler;

/**
 * What runs a job: the mail sender, or the sender of notifications through the API.
 */
public enum JobExecutorEnum {
	MAIL_NOTIFICATION, API_NOTIFICATION
}
