/*
 * Kinds of result entry, written lower-cased as an entry's "type" ("success", "failed").
 */
package com.calvodex.sdpod.v3api.message;

public enum MessageType {
	SUCCESS, FAILED
}
