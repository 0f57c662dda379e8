/*
 * Stand-in for the WinRun4J service host's ServiceException (see AbstractService).
 */
package org.boris.winrun4j;

public class ServiceException extends Exception {
	public ServiceException(String message) {
		super(message);
	}
}
