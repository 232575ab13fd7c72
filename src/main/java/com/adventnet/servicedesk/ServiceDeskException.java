package com.adventnet.servicedesk;

/**
 * A failure of the help desk's own work (as opposed to an API error).
 */
public class ServiceDeskException extends Exception {
}
