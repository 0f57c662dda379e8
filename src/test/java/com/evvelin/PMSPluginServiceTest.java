package com.evvelin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvelin.remoting.request.PractitionerDTO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.boris.winrun4j.AbstractService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.bookingserver.BookingServer;

/**
 * The service's configuration checks, each ending serviceMain with exit code 1 before any
 * connection, and a start on Best Practice that runs until the stop request.
 */
class PMSPluginServiceTest {

	@TempDir
	Path dir;

	@AfterEach
	void clearProps() {
		// The "props" system property is global to the JVM, so clearing it keeps one test's
		// configuration path from reaching the other.
		System.clearProperty("props");
	}

	@Test
	void configurationErrorsEndWithExitCode1() throws Exception {
		assertEquals(1, new PMSPluginService().serviceMain(new String[0]), "no -Dprops");

		System.setProperty("props", "plugin.properties");
		// A file name with no directory is expected to be rejected just like a missing property.
		assertEquals(1, new PMSPluginService().serviceMain(new String[0]), "bare file name");

		File noKey = dir.resolve("nokey.properties").toFile();
		// The file holds every setting but apikey, so the exit code here comes from that one
		// missing key.
		Files.writeString(noKey.toPath(), "booking.server.host=localhost\nbooking.server.port=1\nupdate.period=60\nupload.days=1\n");
		System.setProperty("props", noKey.getPath());
		assertEquals(1, new PMSPluginService().serviceMain(new String[0]), "no apikey");
	}

	@Test
	@SuppressWarnings("unchecked")
	void startsOnBestPracticeUploadsAgainAfterReconnectingAndStops() throws Exception {
		// A random UUID gives each run its own in-memory database.
		String db = "jdbc:standin:bestpractice:mem:" + UUID.randomUUID();
		Class.forName("standin.sqlserver.StandInDriver");
		try (Connection c = DriverManager.getConnection(db, "sa", ""); Statement st = c.createStatement()) {
			// One USERS row, which should come back as the single practitioner named Anna.
			st.execute("INSERT INTO USERS (recordstatus, titlecode, firstname, surname, groupcode, appointments, accounts, created)"
					+ " VALUES (1, 1, 'Anna', 'Smith', 4, 1, 1, LOCALTIMESTAMP)");
		}
		BookingServer server = BookingServer.start(0);
		File props = dir.resolve("bp.properties").toFile();
		// dbServiceName takes the "mem:..." tail of db, so the connect URL plus it rebuilds the
		// URL seeded above; one-second monitor sleeps keep the reconnect quick.
		Files.writeString(props.toPath(), "apikey=start-key\npms.vendor=BP\nbooking.server.host=localhost\nbooking.server.port=" + server.getPort()
				+ "\nupdate.period=60\nupload.days=1\ndb.jdbcDriverClass=standin.sqlserver.StandInDriver\ndb.jdbcDriverConnectURL=jdbc:standin:bestpractice:"
				+ "\ndb.dbServiceName=" + db.substring(db.indexOf("mem:")) + "\ndb.userId=sa\ndb.password=\n"
				+ "booking.server.monitor.min.sec.sleeptime=1\nbooking.server.monitor.max.sec.sleeptime=1\n");
		System.setProperty("props", props.getPath());
		PMSPluginService service = new PMSPluginService();
		AtomicInteger exitCode = new AtomicInteger(-1);
		// The exit code comes back through the AtomicInteger, and -1 means serviceMain has not
		// returned.
		Thread main = new Thread(() -> {
			try {
				exitCode.set(service.serviceMain(new String[0]));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			main.start();
			PracticeFixture.waitFor(() -> uploads(server, "uploadAvailableBookingTimes") == 1, "the practice registers and uploads");
			assertEquals(1, server.getRegistrations());
			// peek gives the oldest recorded call, whose first argument carries the api key.
			assertEquals("start-key", server.getCalls().peek().getArgs()[0]);
			try (Connection c = DriverManager.getConnection(db, "sa", ""); Statement st = c.createStatement();
					ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM PATIENTS WHERE firstname = 'New Online' AND surname = 'Patient'")) {
				rs.next();
				assertEquals(1, rs.getInt(1), "the shared online patient record");
			}

			// Closing the client sockets makes the service reconnect, register again and repeat
			// its uploads, so each count reaches 2.
			server.closeClients();
			PracticeFixture.waitFor(() -> uploads(server, "uploadAvailableBookingTimes") == 2, "the practice registers and uploads again");
			assertEquals(2, server.getRegistrations());
			assertEquals(2, uploads(server, "uploadPractitionersData"));
			// Keeping the last element of the reduce picks the latest practitioner upload; its
			// second argument holds the list.
			Object[] practitioners = server.getCalls().stream().filter(call -> call.getMethod().equals("uploadPractitionersData"))
					.reduce((first, last) -> last).get().getArgs();
			assertEquals("Anna", ((List<PractitionerDTO>) practitioners[1]).get(0).getFirstName());

			assertEquals(0, service.serviceRequest(AbstractService.SERVICE_CONTROL_STOP));
			// If serviceMain has not returned within 30 s, exitCode stays -1 and the next
			// assertion fails.
			main.join(30_000);
			assertEquals(0, exitCode.get(), "serviceMain ends with exit code 0");
		} finally {
			// A second stop request ends the service thread even when an assertion failed earlier.
			service.serviceRequest(AbstractService.SERVICE_CONTROL_STOP);
			server.stop();
		}
	}

	/**
	 * Counts the recorded calls with this method name, across every connection so far.
	 */
	private static int uploads(BookingServer server, String method) {
		return (int) server.getCalls().stream().filter(call -> call.getMethod().equals(method)).count();
	}
}
