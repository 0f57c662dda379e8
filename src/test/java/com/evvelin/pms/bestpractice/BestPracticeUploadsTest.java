/*
 * Checks what the Best Practice plugin sends to the booking server on its scheduled jobs, then
 * checks the free-slot rules by calling getAllBookingsForDay directly. Each test builds its
 * fixture with bp and the settings it needs, seeds USERS, PATIENTS, APPOINTMENTS, SESSIONS and
 * related tables, and then starts the service. await then holds until the named upload has been
 * recorded often enough. Recorded calls are read back one list per call and turned into strings
 * with map, so a whole list compares in one assertion.
 */
package com.evvelin.pms.bestpractice;

import static org.apache.commons.codec.digest.DigestUtils.sha256Hex;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvelin.PracticeFixture;
import com.evvelin.remoting.client.RemotingCall;
import com.evvelin.remoting.request.AppointmentDTO;
import com.evvelin.remoting.request.AvailableBookingTimeDTO;
import com.evvelin.remoting.request.DoctorContactDTO;
import com.evvelin.remoting.request.PractitionerDTO;
import com.evvelin.remoting.request.RecallDTO;
import com.evvelin.remoting.request.ReminderDTO;
import com.evvelin.remoting.request.UserContactDTO;
import com.evvelin.util.Util;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The uploads of Best Practice (pms.vendor BP): each job run by ClientConnectionService against the
 * booking-server stand-in on data seeded in the SQL Server stand-in, then the rules the free slots
 * are built by.
 */
class BestPracticeUploadsTest {

	/**
	 * TODAY and TOMORROW are fixed per class load. now is taken per test instance, and every
	 * seeded created time is an offset from it, so the time windows are relative to the test's
	 * start.
	 */
	private static final LocalDate TODAY = LocalDate.now();
	private static final LocalDate TOMORROW = TODAY.plusDays(1);

	private final LocalDateTime now = LocalDateTime.now();
	/**
	 * Assigned in bp, which every test calls first; close relies on that.
	 */
	private PracticeFixture practice;

	@AfterEach
	void close() throws Exception {
		practice.close();
	}

	/** A connected Best Practice fixture with the given key/value settings. */
	private PracticeFixture bp(String... settings) throws Exception {
		practice = new PracticeFixture("bestpractice");
		// Settings are read as key/value pairs, two at a time.
		for (int i = 0; i < settings.length; i += 2) practice.set(settings[i], settings[i + 1]);
		return practice.connect();
	}

	private int lastId(String sql) throws Exception {
		// Casts the first column of the first row to Integer, which suits id columns.
		return (Integer) practice.query(sql).get(0)[0];
	}

	/** An active doctor in the appointment book; returns the userid. */
	private int doctor(String firstName, String mobile, String providerNo) throws Exception {
		// Every doctor is a Smith with prescriber 7654321 and registration MED0001, created 30
		// days before now.
		practice.update("INSERT INTO USERS (recordstatus, titlecode, firstname, surname, groupcode, providerno, prescriberno, registrationno,"
				+ " mobilephone, locationid, appointments, accounts, created) VALUES (1, 1, ?, 'Smith', 4, ?, '7654321', 'MED0001', ?, 1, 1, 1, ?)",
				firstName, providerNo, mobile, ts(now.minusDays(30)));
		return lastId("SELECT MAX(userid) FROM USERS");
	}

	private int patient(String firstName, String mobile, LocalDateTime created) throws Exception {
		practice.update("INSERT INTO PATIENTS (recordstatus, patientstatus, titlecode, firstname, surname, dob, mobilephone, medicareno,"
				+ " medicarelineno, created) VALUES (1, 1, 2, ?, 'Jones', '1980-02-03', ?, '2123456781', '1', ?)", firstName, mobile, ts(created));
		return lastId("SELECT MAX(internalid) FROM PATIENTS");
	}

	private int appointment(int userId, int patientId, LocalDate day, String time, int minutes, LocalDateTime created) throws Exception {
		practice.update("INSERT INTO APPOINTMENTS (recordstatus, internalid, userid, locationid, appointmentdate, appointmenttime,"
				+ " appointmentlength, appointmenttype, appointmentcode, consultationtime, created) VALUES (1, ?, ?, 1, ?, ?, ?, 1, 1, 0, ?)",
				patientId, userId, day.toString(), secs(time), minutes * 60, ts(created));
		return lastId("SELECT MAX(recordid) FROM APPOINTMENTS");
	}

	/** A weekly session on the weekday of day. */
	private void session(int userId, LocalDate day, String start, String end, int minutes) throws Exception {
		practice.update("INSERT INTO SESSIONS (recordstatus, userid, locationid, dayofweek, starttime, endtime, length) VALUES (1, ?, 1, ?, ?, ?, ?)",
				userId, dayOfWeek(day), secs(start), secs(end), minutes * 60);
	}

	private static int secs(String time) {
		// Uses the plugin's own parser; for example, 09:45 gives 9 × 3600 + 45 × 60 = 35100.
		return Util.stringToTimeInSecs(time);
	}

	private static int dayOfWeek(LocalDate day) {
		// Monday 1 to Sunday 7 becomes Sunday 1, Monday 2, and so on up to Saturday 7.
		return day.getDayOfWeek().getValue() % 7 + 1;
	}

	private static Timestamp ts(LocalDateTime time) {
		return Timestamp.valueOf(time);
	}

	/** The list argument of the calls of this name so far, one list per call. */
	@SuppressWarnings("unchecked")
	private <T> List<List<T>> uploads(String method, int listArg) {
		List<List<T>> lists = new ArrayList<>();
		// Each call's argument at listArg is cast without a check, so a wrong index surfaces as a
		// ClassCastException when elements are used.
		for (RemotingCall call : practice.calls(method)) lists.add((List<T>) call.getArgs()[listArg]);
		return lists;
	}

	private <T> List<List<T>> await(String method, int listArg, int count) throws Exception {
		// Waits for at least count calls, not exactly, and returns all lists recorded so far,
		// oldest first.
		PracticeFixture.waitFor(() -> practice.calls(method).size() >= count, method + " is called " + count + " time(s)");
		return uploads(method, listArg);
	}

	private static <T> List<String> map(List<T> list, Function<T, Object> f) {
		// String.valueOf prints a null field as "null" instead of throwing, so it shows up in the
		// comparison.
		return list.stream().map(t -> String.valueOf(f.apply(t))).collect(Collectors.toList());
	}

	/** The free slots of one day as "userid HH:mm-HH:mm", as the plugin builds them. */
	private List<String> slots(LocalDate day) {
		List<AvailableBookingTimeDTO> times = new ArrayList<>();
		// The second list is passed fresh and never read.
		practice.pms.getAllBookingsForDay(day.toString(), times, new ArrayList<>());
		return slotText(times);
	}

	private static List<String> slotText(List<AvailableBookingTimeDTO> times) {
		return map(times, t -> t.getResourceId() + " " + t.getStartTime() + "-" + t.getEndTime());
	}

	// ---- the uploads ----

	@Test
	void practitionersAreUploadedWithoutTheExcludedDoctors() throws Exception {
		bp("excluded.doctors", "2");
		// Ids 1 and 2 rely on USERS being empty at the start. excluded.doctors 2 drops Ben; Anna's
		// titlecode 1 shows as Dr.
		assertEquals(1, doctor("Anna", "0411111111", "111111AA"));
		assertEquals(2, doctor("Ben", "0422222222", "222222BB"));
		practice.startService();

		List<List<PractitionerDTO>> uploads = await("uploadPractitionersData", 1, 1);
		assertEquals(List.of("1 Anna Smith Dr 111111AA"), map(uploads.get(0),
				d -> d.getId() + " " + d.getFirstName() + " " + d.getLastName() + " " + d.getTitle() + " " + d.getProviderNumber()));
	}

	@Test
	void freeSlotsForUploadDaysLeaveOutBookingsReservedSlotsAndDaysAwayAndAddExtraSessions() throws Exception {
		bp();
		int gp = doctor("Anna", "0411111111", "111111AA");
		int patient = patient("Carl", "0433333333", now.minusDays(3));
		for (LocalDate day : List.of(TODAY, TOMORROW)) session(gp, day, "09:00", "10:00", 15);
		// Away for today only, so today's upload is empty.
		practice.update("INSERT INTO DAYSAWAY (recordstatus, userid, startdate, finishdate) VALUES (1, ?, ?, ?)", gp, TODAY.toString(), TODAY.toString());
		// A 30-minute booking at 09:00 takes 09:00 and 09:15, and the reserved 09:45 is held back,
		// leaving 09:30.
		appointment(gp, patient, TOMORROW, "09:00", 30, now.minusDays(3));
		practice.update("INSERT INTO RESERVEDAPPOINTMENTS (recordstatus, userid, dayofweek, appointmenttime) VALUES (1, ?, ?, ?)",
				gp, dayOfWeek(TOMORROW), secs("09:45"));
		// An extra 14:00-14:30 session tomorrow with 900-second slots adds 14:00 and 14:15.
		practice.update("INSERT INTO EXTRASESSIONS (recordstatus, userid, locationid, sessiondate, starttime, endtime, length) VALUES (1, ?, 1, ?, ?, ?, ?)",
				gp, TOMORROW.toString(), secs("14:00"), secs("14:30"), 900);
		practice.startService();

		await("uploadAvailableBookingTimes", 2, 2);
		List<RemotingCall> calls = practice.calls("uploadAvailableBookingTimes");
		// The start-up run uploads one call per day, today then tomorrow, with the day in argument
		// 1.
		assertEquals(List.of(TODAY.toString(), TOMORROW.toString()), map(calls, c -> c.getArgs()[1]));
		assertEquals(List.of(), uploads("uploadAvailableBookingTimes", 2).get(0), "the doctor is away today");
		// The extra-session slots come before the weekly session's 09:30.
		assertEquals(List.of(gp + " 14:00-14:15", gp + " 14:15-14:30", gp + " 09:30-09:45"),
				slotText(this.<AvailableBookingTimeDTO>uploads("uploadAvailableBookingTimes", 2).get(1)));
	}

	@Test
	void recallsCreatedInTheLastFiveMinutesOrActionedTodayAreUploaded() throws Exception {
		bp("enable.recalls", "true");
		int gp = doctor("Anna", "0411111111", "111111AA");
		int patient = patient("Carl", "0433333333", now.minusDays(3));
		String investigation = "INSERT INTO Investigations (recordstatus, internalid, userid, testname, requestdate, action, actioned, actiondate,"
				+ " completionflag, created) VALUES (1, ?, ?, ?, ?, 6, ?, ?, 1, ?)";
		// New FBC was created a minute ago and Old FBC an hour ago; only the first falls inside
		// the five-minute window. Given LFT was actioned today. The two rows with recordstatus 0
		// must not appear.
		practice.update(investigation, patient, gp, "New FBC", ts(now.minusDays(1)), 0, null, ts(now.minusMinutes(1)));
		practice.update(investigation, patient, gp, "Old FBC", ts(now.minusDays(9)), 0, null, ts(now.minusHours(1)));
		practice.update(investigation, patient, gp, "Given LFT", ts(now.minusDays(9)), 1, TODAY.toString(), ts(now.minusDays(8)));
		practice.update(investigation.replace("VALUES (1,", "VALUES (0,"), patient, gp, "Deleted TSH", ts(now.minusDays(9)), 1, TODAY.toString(), ts(now.minusDays(8)));
		practice.update("INSERT INTO CorrespondenceIn (recordstatus, internalid, userid, category, action, actioned, actiondate, created)"
				+ " VALUES (0, ?, ?, 'Deleted letter', 6, 1, ?, ?)", patient, gp, TODAY.toString(), ts(now.minusDays(8)));
		practice.update("INSERT INTO CorrespondenceIn (recordstatus, internalid, userid, category, correspondencedate, action, actioned, created)"
				+ " VALUES (1, ?, ?, 'Letter', ?, 6, 0, ?)", patient, gp, ts(now.minusDays(1)), ts(now.minusMinutes(2)));
		practice.startService();

		List<List<RecallDTO>> uploads = await("uploadRecalls", 1, 1);
		// actioned 1 shows as SEEN_BY_DOCTOR and actioned 0 as NOT_SENT. The third entry, New FBC,
		// carries the doctor, patient, first name and mobile.
		assertEquals(List.of("Given LFT SEEN_BY_DOCTOR", "Letter NOT_SENT", "New FBC NOT_SENT"),
				map(uploads.get(0), r -> r.getTestName() + " " + r.getAction()));
		RecallDTO recall = uploads.get(0).get(2);
		assertEquals(List.of(gp, patient, "Carl", "0433333333"),
				List.of(recall.getPractitionerId(), recall.getPatientId(), recall.getFirstName(), recall.getMobileNum()));
	}

	@Test
	void recallStartTimestampMovesTheWindow() throws Exception {
		// With the start set an hour back, a recall created 62 minutes ago is still returned and
		// one from 70 minutes ago is not. getRecalls is called without starting the service.
		bp("recall.start.timestamp", now.minusHours(1).format(Util.ISO_TIMESTAMP_FORMAT));
		int gp = doctor("Anna", "0411111111", "111111AA");
		int patient = patient("Carl", "0433333333", now.minusDays(3));
		String investigation = "INSERT INTO Investigations (recordstatus, internalid, userid, testname, action, actioned, created) VALUES (1, ?, ?, ?, 6, 0, ?)";
		practice.update(investigation, patient, gp, "Hour-old FBC", ts(now.minusMinutes(62)));
		practice.update(investigation, patient, gp, "Older FBC", ts(now.minusMinutes(70)));
		assertEquals(List.of("Hour-old FBC"), map(practice.pms.getRecalls(), RecallDTO::getTestName));
	}

	@Test
	void patientsAddedSinceTheLastSyncAreUploaded() throws Exception {
		bp("enable.patientUpload", "true");
		// Old was created a day ago and NoPhone has no mobile, so only Recent goes up.
		patient("Old", "0411000001", now.minusDays(1));
		int recent = patient("Recent", "0411000002", now.minusMinutes(2));
		patient("NoPhone", null, now.minusMinutes(1));
		practice.startService();

		List<List<UserContactDTO>> uploads = await("uploadUserContactsSynced", 1, 1);
		assertEquals(List.of(String.valueOf(recent)), map(uploads.get(0), UserContactDTO::getId));
		UserContactDTO contact = uploads.get(0).get(0);
		// Mobile and birth date go up only as SHA-256 hex of their text.
		assertEquals(sha256Hex("0411000002"), contact.getMobileHash());
		assertEquals(sha256Hex("1980-02-03"), contact.getDobHash());

		int added = patient("Added", "0411000003", LocalDateTime.now());
		// A manual periodic run uploads only Added, the patient created since the first sync.
		practice.service.sendPeriodicUpdates(false, false);
		uploads = await("uploadUserContactsSynced", 1, 2);
		assertEquals(List.of(String.valueOf(added)), map(uploads.get(1), UserContactDTO::getId), "only what was added since the last sync");
	}

	@Test
	void allPatientsAreUploadedOnStartup() throws Exception {
		bp("enable.patientUpload", "true", "patient.uploadOnStartup", "true");
		// With uploadOnStartup the full list goes to uploadUserContacts, including a patient
		// created 100 days ago.
		int old = patient("Old", "0411000001", now.minusDays(100));
		int recent = patient("Recent", "0411000002", now.minusMinutes(2));
		practice.startService();

		List<List<UserContactDTO>> uploads = await("uploadUserContacts", 1, 1);
		assertEquals(List.of(String.valueOf(old), String.valueOf(recent)), map(uploads.get(0), UserContactDTO::getId));
	}

	@Test
	void doctorContactsWithProviderNumberAndMobileAreUploaded() throws Exception {
		// Ben has no mobile and Cleo, userid 3, is excluded, which leaves Anna.
		bp("enable.doctorUpload", "true", "excluded.doctors", "3");
		int anna = doctor("Anna", "0411111111", "111111AA");
		doctor("Ben", null, "222222BB");
		doctor("Cleo", "0433333333", "333333CC");
		practice.startService();

		List<List<DoctorContactDTO>> uploads = await("uploadDoctors", 1, 1);
		assertEquals(List.of(anna + " 0411111111 111111AA MED0001"),
				map(uploads.get(0), d -> d.getId() + " " + d.getMobile() + " " + d.getProviderNumber() + " " + d.getRegistrationNumber()));
	}

	@Test
	void appointmentsBookedOrCancelledSinceTheLastSyncAreUploaded() throws Exception {
		bp("enable.appointmentUpload", "true");
		// The doctor's spaced mobile comes back without spaces in the upload.
		int gp = doctor("Anna", "0411 111 111", "111111AA");
		int patient = patient("Carl", "0433333333", now.minusDays(3));
		int booked = appointment(gp, patient, TOMORROW, "09:00", 15, now.minusMinutes(2));
		// Created a day ago, so it is left out of the first sync and goes up only after it is
		// cancelled.
		int older = appointment(gp, patient, TOMORROW, "10:00", 15, now.minusDays(1));
		practice.startService();

		List<List<AppointmentDTO>> uploads = await("uploadAppointments", 1, 1);
		// The appointment date prints as a Timestamp: the date plus 09:00:00.0.
		assertEquals(List.of(booked + " 1 0433333333 0411111111 " + TOMORROW + " 09:00:00.0"), map(uploads.get(0),
				a -> a.getId() + " " + a.getRecordStatus() + " " + a.getPatientMobile() + " " + a.getDoctorMobile() + " " + a.getAppointmentDate()));

		// cancelAppointment returns 0, and the next periodic run uploads the booking with
		// recordstatus 2.
		assertEquals(0, practice.pms.cancelAppointment(older, new ArrayList<>()));
		practice.service.sendPeriodicUpdates(false, false);
		uploads = await("uploadAppointments", 1, 2);
		assertEquals(List.of(older + " 2"), map(uploads.get(1), a -> a.getId() + " " + a.getRecordStatus()));
	}

	@Test
	void remindersDueThisWeekAreUploadedOnStartup() throws Exception {
		bp("enable.reminders", "true", "reminders.sendOnStartup", "true");
		int gp = doctor("Anna", "0411111111", "111111AA");
		int patient = patient("Carl", "0433333333", now.minusDays(3));
		String reminder = "INSERT INTO reminders (recordstatus, reminderstatus, internalid, userid, locationid, reasontext, reminderdue, created)"
				+ " VALUES (1, ?, ?, ?, 1, ?, ?, ?)";
		// Only Flu shot qualifies: it is due tomorrow with reminderstatus 1. Too late is due in
		// nine days and Done has status 2. The location name comes from location 1 in the
		// fixture's data.
		practice.update(reminder, 1, patient, gp, "Flu shot", TOMORROW.toString(), ts(now.minusDays(20)));
		practice.update(reminder, 1, patient, gp, "Too late", TODAY.plusDays(9).toString(), ts(now.minusDays(20)));
		practice.update(reminder, 2, patient, gp, "Done", TOMORROW.toString(), ts(now.minusDays(20)));
		practice.startService();

		List<List<ReminderDTO>> uploads = await("uploadReminders", 1, 1);
		assertEquals(List.of("Flu shot Carl Dr Anna Smith Main Surgery"),
				map(uploads.get(0), r -> r.getReason() + " " + r.getFirstName() + " " + r.getPractitionerName() + " " + r.getLocationName()));
	}

	// ---- the rules the free slots are built by ----

	@Test
	void sessionsGiveSlotsWithinTheirTimesDatesAndCycleWeeks() throws Exception {
		bp();
		int gp = doctor("Anna", "0411111111", "111111AA");
		// 20-minute slots from 09:00 to 10:00 give three. The 11:00 session falls on the next
		// weekday and gives nothing tomorrow.
		session(gp, TOMORROW, "09:00", "10:00", 20);
		session(gp, TOMORROW.plusDays(1), "11:00", "12:00", 15);
		String sessionWithDates = "INSERT INTO SESSIONS (recordstatus, userid, locationid, dayofweek, starttime, endtime, length, startdate, enddate,"
				+ " weeks, cycledate, cycleweek) VALUES (1, ?, 1, ?, ?, ?, 900, ?, ?, ?, ?, ?)";
		int dow = dayOfWeek(TOMORROW);
		// This session ended today (enddate TODAY), so there are no 13:00 slots tomorrow.
		practice.update(sessionWithDates, gp, dow, secs("13:00"), secs("13:30"), null, TODAY.toString(), null, null, null);
		// These three cycled rows fit a count of whole weeks from cycledate, taken modulo weeks,
		// plus one, compared with cycleweek. Three weeks in a 2-week cycle gives 2 and is kept,
		// four gives 1, and zero in a 3-week cycle gives 1.
		practice.update(sessionWithDates, gp, dow, secs("14:00"), secs("14:30"), TOMORROW.toString(), null, 2, TOMORROW.minusWeeks(3).toString(), 2);
		practice.update(sessionWithDates, gp, dow, secs("15:00"), secs("15:30"), null, null, 2, TOMORROW.minusWeeks(4).toString(), 2);
		practice.update(sessionWithDates, gp, dow, secs("16:00"), secs("16:30"), null, null, 3, TOMORROW.toString(), 2);
		assertEquals(List.of(gp + " 09:00-09:20", gp + " 09:20-09:40", gp + " 09:40-10:00", gp + " 14:00-14:15", gp + " 14:15-14:30"),
				slots(TOMORROW));
	}

	@Test
	void bookingsTakeTheSlotsTheyOverlap() throws Exception {
		bp();
		int gp = doctor("Anna", "0411111111", "111111AA");
		int patient = patient("Carl", "0433333333", now.minusDays(3));
		session(gp, TOMORROW, "09:00", "12:00", 15);
		// 08:45 for 30 minutes ends at 09:15 and takes 09:00. 10:00 for 20 takes 10:00 and 10:15.
		// 10:35 for 20 takes 10:30 and 10:45. 11:05 for 10 takes 11:00.
		appointment(gp, patient, TOMORROW, "08:45", 30, now);
		// This booking is cancelled (recordstatus 2), so 09:30 stays free.
		practice.update("UPDATE APPOINTMENTS SET recordstatus = 2 WHERE recordid = ?", appointment(gp, patient, TOMORROW, "09:30", 15, now));
		appointment(gp, patient, TOMORROW, "10:00", 20, now);
		appointment(gp, patient, TOMORROW, "10:35", 20, now);
		appointment(gp, patient, TOMORROW, "11:05", 10, now);
		// Keeps only each slot's start time, the text between the space and the dash.
		assertEquals(List.of("09:15", "09:30", "09:45", "11:15", "11:30", "11:45"),
				map(slots(TOMORROW), s -> s.substring(s.indexOf(' ') + 1, s.indexOf('-'))));
	}
}
