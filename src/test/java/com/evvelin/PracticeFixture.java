package com.evvelin;

import com.evvelin.pms.PMSSystem;
import com.evvelin.pms.PMSSystemFactory;
import com.evvelin.remoting.client.RemotingCall;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.bookingserver.BookingServer;

/**
 * A practice as the service joins it: the practice system connected to a fresh in-memory database of
 * the SQL Server stand-in, and, from startService(), ClientConnectionService built as
 * PMSPluginService builds it, linked to the booking-server stand-in over a real socket.
 * Tests seed the database between connect() and startService(), or later.
 */
public class PracticeFixture implements AutoCloseable {

	public static final String API_KEY = "test-api-key";

	public final Properties props = new Properties();
	public BookingServer server;
	public PMSSystem pms;
	public ClientConnectionService service;

	/** system: "bestpractice" (pms.vendor BP) or "medicaldirector" (PS); the flags start off. */
	public PracticeFixture(String system) {
		props.setProperty("apikey", API_KEY);
		props.setProperty("pms.vendor", system.equals("medicaldirector") ? "PS" : "BP");
		props.setProperty("upload.days", "2");
		props.setProperty("db.jdbcDriverClass", "standin.sqlserver.StandInDriver");
		props.setProperty("db.jdbcDriverConnectURL", "jdbc:standin:" + system + ":");
		props.setProperty("db.dbServiceName", "mem:" + UUID.randomUUID());
		props.setProperty("db.userId", "sa");
		props.setProperty("db.password", "");
		props.setProperty("booking.server.monitor.min.sec.sleeptime", "1");
		props.setProperty("booking.server.monitor.max.sec.sleeptime", "1");
	}

	public PracticeFixture set(String key, String value) {
		props.setProperty(key, value);
		return this;
	}

	public PracticeFixture connect() throws Exception {
		// The stand-in builds a new database on first open, which can outlast the pool's 1 s checkout.
		Class.forName(props.getProperty("db.jdbcDriverClass"));
		db().close();
		pms = PMSSystemFactory.getPMSSystem(props.getProperty("pms.vendor"));
		pms.setAPIKey(API_KEY);
		pms.connect(props);
		return this;
	}

	public PracticeFixture startService() throws Exception {
		server = BookingServer.start(0);
		service = new ClientConnectionService(pms, "localhost", String.valueOf(server.getPort()), API_KEY,
				Integer.parseInt(props.getProperty("upload.days")), flag("enable.recalls"), flag("enable.reminders"),
				flag("reminders.sendOnStartup"), props.getProperty("reminders.schedule"), flag("enable.patientUpload"),
				flag("patient.uploadOnStartup"), flag("enable.doctorUpload"), flag("enable.appointmentUpload"), props);
		waitFor(() -> server.getRegistrations() == 1, "the practice registers");
		return this;
	}

	private boolean flag(String key) {
		return "true".equalsIgnoreCase(props.getProperty(key));
	}

	/** The callback request sent by the booking server, and the plugin's answer. */
	public Object callback(Object request) throws Exception {
		return server.callback(request);
	}

	public Connection db() throws SQLException {
		return DriverManager.getConnection(props.getProperty("db.jdbcDriverConnectURL") + props.getProperty("db.dbServiceName"), "sa", "");
	}

	public int update(String sql, Object... params) throws SQLException {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	/** The rows of a query, each as an array of its columns. */
	public List<Object[]> query(String sql, Object... params) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Object[] row = new Object[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++) row[i] = rs.getObject(i + 1);
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** The calls of this name the booking server has received so far, oldest first. */
	public List<RemotingCall> calls(String method) {
		List<RemotingCall> found = new ArrayList<>();
		for (RemotingCall call : server.getCalls()) {
			if (call.getMethod().equals(method)) found.add(call);
		}
		return found;
	}

	public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting until " + what);
			Thread.sleep(50);
		}
	}

	@Override
	public void close() throws Exception {
		if (service != null) {
			service.terminate();
			service.disconnect();
		}
		if (server != null) server.stop();
		if (pms != null) pms.disconnect();
	}
}
