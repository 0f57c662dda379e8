/*
 * Stand-in for the WinRun4J Windows service host: the jar's Main-Class. It creates the service and
 * runs serviceMain; a stop (Ctrl-C, SIGTERM) becomes serviceRequest(SERVICE_CONTROL_STOP), and the
 * process exits with serviceMain's return code once the service loop has ended.
 */
package standin.winrun4j;

import com.evvelin.PMSPluginService;

import java.util.concurrent.CountDownLatch;

import org.boris.winrun4j.AbstractService;

public class ServiceHost {

	public static void main(String[] args) throws Exception {
		PMSPluginService service = new PMSPluginService();
		CountDownLatch done = new CountDownLatch(1);
		int[] exitCode = new int[1];
		Thread stop = new Thread(() -> {
			try {
				service.serviceRequest(AbstractService.SERVICE_CONTROL_STOP);
				done.await();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Runtime.getRuntime().halt(exitCode[0]);
		});
		Runtime.getRuntime().addShutdownHook(stop);
		try {
			exitCode[0] = service.serviceMain(args);
		} finally {
			done.countDown();
		}
		try {
			Runtime.getRuntime().removeShutdownHook(stop);
		} catch (IllegalStateException e) {
			return; // a stop is under way: its hook ends the process with the code
		}
		System.exit(exitCode[0]);
	}
}
