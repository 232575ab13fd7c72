/*
 * Lists the four operations an API call can perform.
 */
package com.calvodex.sdpod.v3api;

/**
 * The operations of the v3 API; HTTP GET, POST, PUT and DELETE map to them.
 */
public enum EntityOperation {
	GET, ADD, UPDATE, DELETE
}
