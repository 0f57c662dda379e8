/*
 * Stand-in for the WinRun4J service host's AbstractService (the Windows service launcher, which
 * cannot run here). The host calls serviceMain on start and serviceRequest with a control code when
 * Windows asks the service to stop; standin.winrun4j.ServiceHost plays the host's part.
 */
package org.boris.winrun4j;

public abstract class AbstractService {
	public static final int SERVICE_CONTROL_STOP = 1;
	public static final int SERVICE_CONTROL_SHUTDOWN = 5;

	protected volatile boolean shutdown = false;

	public int serviceRequest(int control) throws ServiceException {
		if (control == SERVICE_CONTROL_STOP || control == SERVICE_CONTROL_SHUTDOWN) {
			shutdown = true;
		}
		return 0;
	}

	public abstract int serviceMain(String[] args) throws ServiceException;
}
