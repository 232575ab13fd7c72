/*
 * A checked exception for a UEM call that the server refused, carrying the server's message.
 */
package com.calvodex.servicedesk.asset.dc;

/**
 * A call of the UEM server that it refused; the message is the server's.
 */
public class DCAPIException extends Exception {

	public DCAPIException(String message) {
		super(message);
	}
}
