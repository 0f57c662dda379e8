/*
 * Drives each callback the booking server can send to the Best Practice plugin through the
 * fixture's callback method, then checks the answer and the rows left in the database. start seeds
 * one doctor with a weekly session, finds the fixture's placeholder patient, starts the service
 * and waits for its two start-up slot uploads, so later upload counts start at 2. Small helpers
 * insert doctors, patients, appointments and pending results, and read single rows back. The
 * booking, verify, delete, note and recallAction builders fill in a request and send it. Each test
 * builds its own fixture in start, and stop closes it.
 */
package com.evvelin.pms.bestpractice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvelin.PracticeFixture;
import com.evvelin.pms.PMSPatient;
import com.evvelin.remoting.callback.*;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.client.RemotingCall;
import com.evvelin.remoting.request.*;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The booking server's callbacks on Best Practice, each sent by the booking-server stand-in through
 * ClientConnectionService to BestPracticeSystem on the SQL Server stand-in. Every test starts with
 * one doctor who works 09:00-10:00 tomorrow in 15-minute slots.
 */
class BestPracticeCallbacksTest {

	/**
	 * TOMORROW is fixed once per class load. DAY is its ISO yyyy-MM-dd text, as sent in requests
	 * and compared with appointmentdate. TODAY is compared with action and sent dates.
	 */
	private static final LocalDate TOMORROW = LocalDate.now().plusDays(1);
	private static final String DAY = TOMORROW.toString();
	private static final String TODAY = LocalDate.now().toString();

	/**
	 * JUnit makes a new temporary folder per test. start sets it as registration.saveFolder, so
	 * the PDF written by CreatePatientExt can be found and counted.
	 */
	@TempDir
	Path pdfDir;

	/**
	 * Rebuilt in start for each test. doctor holds that test's userid; online holds the id of the
	 * seeded placeholder patient that bookings for unknown people are put on.
	 */
	private PracticeFixture fx;
	private int doctor;
	private int online;

	@BeforeEach
	void start() throws Exception {
		fx = new PracticeFixture("bestpractice").set("registration.saveFolder", pdfDir.toString()).connect();
		doctor = doctor("Anna", "Smith", "2345678A");
		// 32400 = 9 × 3600 (09:00) and 36000 = 10 × 3600 (10:00); with 900-second slots this gives
		// four slots: 09:00, 09:15, 09:30 and 09:45. DayOfWeek runs Monday 1 to Sunday 7, so value
		// % 7 + 1 maps Sunday to 1 and Monday to 2.
		fx.update("INSERT INTO SESSIONS (recordstatus, userid, locationid, dayofweek, starttime, endtime, length) VALUES (1, ?, 1, ?, 32400, 36000, 900)",
				doctor, TOMORROW.getDayOfWeek().getValue() % 7 + 1);
		// This patient is not inserted here; the fixture's database already holds it, and get(0)
		// fails the test if it does not.
		online = id("SELECT internalid FROM PATIENTS WHERE firstname = 'New Online'");
		// letters get other ids than investigations, which are looked up first
		fx.update("ALTER TABLE CorrespondenceIn ALTER COLUMN documentid RESTART WITH 101");
		// The wait makes sure both start-up slot uploads are recorded before a test adds calls of
		// its own, because assertUploads counts every call of that name.
		fx.startService();
		PracticeFixture.waitFor(() -> fx.calls("uploadAvailableBookingTimes").size() == 2, "the start-up uploads are done");
	}

	@AfterEach
	void stop() throws Exception {
		fx.close();
	}

	/**
	 * Only the first row is returned; an empty result throws IndexOutOfBoundsException and so
	 * fails the test.
	 */
	private Object[] row(String sql, Object... params) throws Exception {
		return fx.query(sql, params).get(0);
	}

	/**
	 * Goes through Number so Integer and Long columns both work; COUNT(*) comes back as Long, as
	 * the 1L check in the CreatePatientExt test shows.
	 */
	private int id(String sql, Object... params) throws Exception {
		return ((Number) row(sql, params)[0]).intValue();
	}

	/**
	 * The highest userid after the insert is taken as the new row's id, which holds as long as
	 * nothing inserts users between the two statements.
	 */
	private int doctor(String first, String last, String providerNo) throws Exception {
		fx.update("INSERT INTO USERS (recordstatus, titlecode, firstname, surname, groupcode, providerno, mobilephone, locationid, appointments, accounts, created)"
				+ " VALUES (1, 1, ?, ?, 4, ?, '0411111111', 1, 1, 1, CURRENT_TIMESTAMP)", first, last, providerNo);
		return id("SELECT MAX(userid) FROM USERS");
	}

	private int patient(String first, String dob, String mobile) throws Exception {
		fx.update("INSERT INTO PATIENTS (recordstatus, patientstatus, titlecode, firstname, surname, dob, mobilephone, medicareno, medicarelineno, created)"
				+ " VALUES (1, 1, 0, ?, 'Citizen', ?, ?, '2123456789', '1', CURRENT_TIMESTAMP)", first, dob, mobile);
		return id("SELECT MAX(internalid) FROM PATIENTS");
	}

	private int jane() throws Exception {
		return patient("Jane", "1980-05-17", "0412345678");
	}

	/** A booked (appointmentcode 1) 15-minute appointment with the doctor. */
	private int appointment(int patientId, LocalDate day, int time, int type, String reason) throws Exception {
		// Time is in seconds since midnight. The reason is stored as given; the placeholder
		// bookings use it to carry a person's name and mobile.
		fx.update("INSERT INTO APPOINTMENTS (recordstatus, internalid, userid, locationid, appointmentdate, appointmenttime, appointmentlength,"
				+ " appointmenttype, appointmentcode, consultationtime, reason, created) VALUES (1, ?, ?, 1, ?, ?, 900, ?, 1, 0, ?, CURRENT_TIMESTAMP)",
				patientId, doctor, day.toString(), time, type, reason);
		return id("SELECT MAX(recordid) FROM APPOINTMENTS");
	}

	/** A result waiting for the patient (action 6): an investigation, or an incoming letter. */
	private int recall(boolean investigation, int patientId) throws Exception {
		// Investigations are keyed by reportid and letters by documentid. Each row starts
		// unactioned (actioned 0) with comment 'Seen.', the state the recall tests change.
		String table = investigation ? "Investigations" : "CorrespondenceIn";
		fx.update("INSERT INTO " + table + " (recordstatus, internalid, userid, action, actioned, comment, created) VALUES (1, ?, ?, 6, 0, 'Seen.', CURRENT_TIMESTAMP)",
				patientId, doctor);
		return id("SELECT MAX(" + (investigation ? "reportid" : "documentid") + ") FROM " + table);
	}

	private static <T extends PatientDTO> T person(T p, String first, String last, String dob, String mobile) {
		p.setFirstName(first);
		p.setLastName(last);
		// A null dob leaves the birth date null instead of failing in LocalDate.parse; the generic
		// type lets PatientExtDTO get the same fields.
		p.setDateOfBirth(dob != null ? LocalDate.parse(dob) : null);
		p.setMobile(mobile);
		return p;
	}

	/**
	 * The DTO form of the patient that jane() seeds; the caller passes the mobile so tests can
	 * change its format or leave it out.
	 */
	private static PatientDTO jane(String mobile) {
		return person(new PatientDTO(), "Jane", "Citizen", "1980-05-17", mobile);
	}

	private static PatientDTO tom() {
		// Tom is never seeded, and his mobile is given with spaces.
		return person(new PatientDTO(), "Tom", "Newman", "1990-02-03", "0498 765 432");
	}

	/** The patient id CheckPatientExists answers, 0 for none. */
	private int check(PatientDTO patient) throws Exception {
		CheckPatientExistsCallbackRequest check = new CheckPatientExistsCallbackRequest();
		check.setPatient(patient);
		// The answer comes back as Object; its id is the matched internalid.
		return ((PatientDTO) fx.callback(check)).getId();
	}

	/** The day's slots were uploaded count times in all, the last time with these start times. */
	private void assertUploads(int count, String... starts) {
		List<RemotingCall> uploads = fx.calls("uploadAvailableBookingTimes");
		assertEquals(count, uploads.size());
		// count must be at least 1. In each call, argument 1 holds the day and argument 2 the list
		// of AvailableBookingTimeDTO.
		RemotingCall last = uploads.get(count - 1);
		assertEquals(DAY, last.getArgs()[1]);
		List<String> uploaded = new ArrayList<>();
		for (Object slot : (List<?>) last.getArgs()[2]) {
			uploaded.add(((AvailableBookingTimeDTO) slot).getStartTime());
		}
		assertEquals(List.of(starts), uploaded);
	}

	@Test
	void checkPatientExistsFindsThePatientByBirthDateAndMobile() throws Exception {
		int jane = jane();
		// The stored mobile is 0412345678, yet +61 412 345 678 still matches, despite the country
		// prefix and the spaces.
		assertEquals(jane, check(jane("+61 412 345 678")));
		// Same name and mobile but a birth date one day later gives 0, the no-match answer.
		assertEquals(0, check(person(new PatientDTO(), "Jane", "Citizen", "1980-05-18", "0412345678")));
	}

	@Test
	void createPatientAddsANewPatientOnceOnly() throws Exception {
		CreatePatientCallbackRequest create = new CreatePatientCallbackRequest();
		create.setPatient(tom());
		// M is stored as sexcode 2, and the spaced mobile is stored without spaces, as the row
		// check below expects.
		create.getPatient().setGender("M");
		int id = (Integer) fx.callback(create);
		assertArrayEquals(new Object[] { "Tom", "Newman", "0498765432", 2, 1 },
				row("SELECT firstname, surname, mobilephone, sexcode, recordstatus FROM PATIENTS WHERE internalid = ? AND dob = '1990-02-03'", id));
		// A repeated create returns the same id and still leaves a single Newman row.
		assertEquals(id, fx.callback(create));
		assertEquals(1, id("SELECT COUNT(*) FROM PATIENTS WHERE surname = 'Newman'"));
	}

	@Test
	void createPatientExtAddsThePatientWithBookingInsurerAndPdfThenUpdatesIt() throws Exception {
		// A placeholder booking whose reason names Tom and his mobile; creating Tom must move it
		// onto his new record.
		int booking = appointment(online, TOMORROW, 32400, 4, "Tom Newman; Mob: 0498765432");
		CreatePatientExtCallbackRequest create = new CreatePatientExtCallbackRequest();
		PatientExtDTO tom = person(new PatientExtDTO(), "Tom", "Newman", "1990-02-03", "0498765432");
		tom.setPrivateInsurer("HealthCo");
		tom.setPrivateInsurerMemberNumber("HC-1");
		tom.setPrivateInsurerExpiry("2030-01");
		tom.setMedicalNotificationsConsent(true);
		create.setPatient(tom);
		int id = (Integer) fx.callback(create);
		assertArrayEquals(new Object[] { "Tom", "HealthCo", "HC-1", "2030-01", "Medical Notifications Consent = Yes" },
				row("SELECT firstname, healthfundname, healthfundno, healthfundexpiry, othernotes FROM PATIENTS WHERE internalid = ?", id));
		assertEquals(id, id("SELECT internalid FROM APPOINTMENTS WHERE recordid = ?", booking));
		// The PDF is found by its Newman_Tom_ prefix and .pdf suffix; exactly one, and not empty.
		File[] pdfs = pdfDir.toFile().listFiles((dir, name) -> name.startsWith("Newman_Tom_") && name.endsWith(".pdf"));
		assertEquals(1, pdfs.length);
		assertTrue(pdfs[0].length() > 0);

		// A second call with a changed address updates the same row: the same id comes back, there
		// is still one Newman, and address1 is set.
		tom.setAddress1("9 New Rd");
		assertEquals(id, fx.callback(create));
		assertArrayEquals(new Object[] { 1L, "9 New Rd" }, row("SELECT COUNT(*), MAX(address1) FROM PATIENTS WHERE surname = 'Newman'"));
	}

	/**
	 * Asks for 15 minutes with the test doctor on DAY. code is the appointment code string (RC,
	 * NP, TA or null), and the checks below show it choosing the appointment type and reason
	 * prefix.
	 */
	private CreateBookingCallbackRequest booking(PatientDTO patient, String time, String code) {
		CreateBookingCallbackRequest book = new CreateBookingCallbackRequest();
		book.setPracticeId("1");
		book.setBookingResourceId(String.valueOf(doctor));
		book.setPatient(patient);
		book.setDate(DAY);
		book.setTime(time);
		book.setDuration(15);
		book.setAppointmentCodeStr(code);
		book.setAppointmentReason("Check-up");
		return book;
	}

	@Test
	void createBookingBooksKnownAndUnknownPatientsWithTheirCodes() throws Exception {
		int jane = jane();
		int recall = recall(true, jane);
		CreateBookingCallbackRequest rc = booking(jane("0412345678"), "09:00", "RC");
		// Ties the RC booking to the pending investigation; this is where the followup row checked
		// below comes from.
		rc.setPmsRecallId(String.valueOf(recall));
		int rcId = (Integer) fx.callback(rc);
		PatientDTO tom = tom();
		// Tom is unknown, so his booking goes on the placeholder patient, with his name, Medicare
		// number and mobile written into the reason.
		tom.setMedicareNumber("2987654321");
		int npId = (Integer) fx.callback(booking(tom, "09:15", "NP"));
		int taId = (Integer) fx.callback(booking(jane("0412345678"), "09:30", "TA"));

		String sql = "SELECT internalid, appointmenttype, appointmenttime, appointmentlength, reason FROM APPOINTMENTS WHERE recordid = ? AND appointmentdate = ?";
		// RC gives type 25 and a '[MyPractice App]' prefix (with two spaces before the reason), NP
		// gives type 4 on the placeholder, and TA gives type 29 with '[Telehealth]'. 32400, 33300
		// and 34200 are 09:00, 09:15 and 09:30.
		assertArrayEquals(new Object[] { jane, 25, 32400, 900, "[MyPractice App]  Check-up" }, row(sql, rcId, DAY));
		assertArrayEquals(new Object[] { online, 4, 33300, 900, "Tom Newman; 2987654321; Mob: 0498 765 432 Check-up" }, row(sql, npId, DAY));
		assertArrayEquals(new Object[] { jane, 29, 34200, 900, "[MyPractice App] [Telehealth] Check-up" }, row(sql, taId, DAY));
		assertTrue(((String) row("SELECT comment FROM followup WHERE resultid = ? AND resulttype = 1", recall)[0])
				.startsWith("Appointment made via app for " + DAY + " on "));
		// Two start-up uploads plus one per booking makes 5, and only 09:45 is left free.
		assertUploads(5, "09:45");

		// With no birth date, even a known-looking booking goes onto the placeholder.
		PatientDTO noBirthDate = person(new PatientDTO(), "Ann", "Newman", null, "0498 111 222");
		int noBirthDateId = (Integer) fx.callback(booking(noBirthDate, "09:45", "NP"));
		assertEquals(online, row(sql, noBirthDateId, DAY)[0]);
	}

	@Test
	void createBookingOfATakenSlotAnswersCode4AndUploadsTheDayAgain() throws Exception {
		// Jane's appointment takes 09:00 before Tom asks for it.
		appointment(jane(), TOMORROW, 32400, 1, "");
		CreateBookingCallbackError error = (CreateBookingCallbackError) fx.callback(booking(tom(), "09:00", null));
		assertEquals("4", error.getCode());
		assertEquals("Your appointment slot has been taken. Please try another appointment slot.", error.getMessage());
		// The refused booking adds no row, yet the day is uploaded a third time, now with the
		// three free slots.
		assertEquals(1, id("SELECT COUNT(*) FROM APPOINTMENTS"));
		assertUploads(3, "09:15", "09:30", "09:45");
	}

	/**
	 * Medicare goes with spaces and Jane's mobile stays fixed; only recordId, names and time
	 * change between calls.
	 */
	private Object verify(int recordId, String first, String last, String time) throws Exception {
		VerifyBookingCallbackRequest verify = new VerifyBookingCallbackRequest();
		verify.setRecordId(recordId);
		verify.setBookingResourceId(String.valueOf(doctor));
		verify.setPatientFirstName(first);
		verify.setPatientLastName(last);
		verify.setPatientMedicare(" 2123 45678 9 ");
		verify.setPatientMobile("0412345678");
		verify.setDate(DAY);
		verify.setTime(time);
		verify.setDuration(15);
		return fx.callback(verify);
	}

	@Test
	void verifyBookingMatchesCancelledAndDifferentBookings() throws Exception {
		int own = appointment(jane(), TOMORROW, 32400, 1, "");
		int onOnline = appointment(online, TOMORROW, 33300, 4, "Tom Newman; Mob: 0498765432");
		// 0 means the booking matches, 2 means it differs in time or name, and 1 means it was
		// cancelled (recordstatus 2). A placeholder booking matches on the name held in its
		// reason.
		assertEquals(0, verify(own, "Jane", "Citizen", "09:00"));
		assertEquals(0, verify(onOnline, "Tom", "Newman", "09:15"));
		assertEquals(2, verify(own, "Jane", "Citizen", "09:15"));
		assertEquals(2, verify(own, "Jane", "Other", "09:00"));
		fx.update("UPDATE APPOINTMENTS SET recordstatus = 2 WHERE recordid = ?", own);
		assertEquals(1, verify(own, "Jane", "Citizen", "09:00"));
	}

	private Object delete(int recordId) throws Exception {
		DeleteBookingCallbackRequest delete = new DeleteBookingCallbackRequest();
		delete.setRecordId(String.valueOf(recordId));
		return fx.callback(delete);
	}

	@Test
	void deleteBookingCancelsAndUploadsTheDayAgain() throws Exception {
		int booked = appointment(jane(), TOMORROW, 32400, 1, "");
		// Cancelling sets recordstatus 2, and a third upload shows all four slots free again.
		assertEquals("OK", delete(booked));
		assertEquals(2, id("SELECT recordstatus FROM APPOINTMENTS WHERE recordid = ?", booked));
		assertUploads(3, "09:00", "09:15", "09:30", "09:45");
	}

	@Test
	void deleteBookingRefusesUnknownAndRecallBookings() throws Exception {
		int recallBooking = appointment(jane(), TOMORROW, 32400, 25, "");
		// recallBooking + 1 is an id that no row has. Type 25 marks the other booking as a recall,
		// which is refused with its own message.
		assertEquals("The appointment you are attempting to cancel does not exist", delete(recallBooking + 1));
		assertEquals("Your appointment has been designated as a Recall by your doctor. Medical results are pending."
				+ " To cancel the appointment, please call the medical practice.", delete(recallBooking));
		// Neither refusal changes the row or uploads the day again; the count stays at the two
		// start-up uploads.
		assertEquals(1, id("SELECT recordstatus FROM APPOINTMENTS WHERE recordid = ?", recallBooking));
		assertEquals(2, fx.calls("uploadAvailableBookingTimes").size());

		// cancelling for an unknown patient without a usable Medicare number
		for (String medicare : new String[] { null, "21" }) {
			// Called on the plugin directly, not as a callback. An unknown patient with no
			// Medicare number, or a too-short one ('21'), gets error code 3.
			PMSPatient unknown = new PMSPatient(tom());
			unknown.setMedicareNumber(medicare);
			assertEquals(3, assertThrows(CallbackHandlerException.class,
					() -> fx.pms.cancelAppointment("1", String.valueOf(doctor), unknown, DAY, "09:00", 15)).getErrorCode());
		}
	}

	@Test
	void arriveBookingByIdRelinksThePatientAndByPatientFindsTodaysBooking() throws Exception {
		int jane = jane();
		int onOnline = appointment(online, TOMORROW, 32400, 4, "Jane Citizen");
		ArriveBookingCallbackRequest arrive = new ArriveBookingCallbackRequest();
		arrive.setAppointmentId(onOnline);
		arrive.setPatientId(jane);
		// Arriving by appointment id and patient id moves the placeholder booking to Jane and sets
		// appointmentcode 2.
		assertEquals(0, fx.callback(arrive));
		assertArrayEquals(new Object[] { jane, 2 }, row("SELECT internalid, appointmentcode FROM APPOINTMENTS WHERE recordid = ?", onOnline));

		// Today's booking at the current time, found next by name and birth date with a search
		// window of 1, and then marked arrived.
		int today = appointment(jane, LocalDate.now(), LocalTime.now().toSecondOfDay(), 1, "");
		arrive = new ArriveBookingCallbackRequest();
		arrive.setFirstName("Jane");
		arrive.setLastName("Citizen");
		arrive.setDateOfBirth("1980-05-17");
		arrive.setSearchWindow(1);
		assertEquals(0, fx.callback(arrive));
		assertEquals(2, id("SELECT appointmentcode FROM APPOINTMENTS WHERE recordid = ?", today));
	}

	@Test
	void checkApptWithPatientFindsTheComingBooking() throws Exception {
		int booking = appointment(online, TOMORROW, 33300, 4, "Tom Newman; Mob: 0498765432");
		CheckApptWithPatientCallbackRequest check = new CheckApptWithPatientCallbackRequest();
		check.setPatient(person(new PatientDTO(), "Tom", "Newman", null, "0498 765 432"));
		BookingDTO found = (BookingDTO) fx.callback(check);
		// getId is a long, hence the cast of booking; getPmsBookingId carries the same id as text.
		assertArrayEquals(new Object[] { (long) booking, String.valueOf(booking), DAY, "09:15" },
				new Object[] { found.getId(), found.getPmsBookingId(), found.getStartDate(), found.getStartTime() });

		// The first name Tim breaks the match; the answer is still a BookingDTO, with id 0 instead
		// of null.
		check.getPatient().setFirstName("Tim");
		assertEquals(0, ((BookingDTO) fx.callback(check)).getId());
	}

	@Test
	void createUpdateAppointmentCreatesUpdatesAndDeletes() throws Exception {
		int jane = jane();
		AppointmentExtDTO appt = new AppointmentExtDTO();
		appt.setOperation("CREATE");
		appt.setDate(DAY);
		appt.setTime("09:30");
		appt.setDurationInMins(30);
		appt.setAppointmentType("1");
		appt.setCreatedByUserId("7");
		appt.setPatientId(jane);
		// The practitioner is given by provider number 2345678A, which resolves to the test
		// doctor's userid.
		appt.setPractitionerId("2345678A");
		appt.setReason("Flu");
		appt.setUrgent(true);
		CreateUpdateAppointmentCallbackRequest request = new CreateUpdateAppointmentCallbackRequest();
		request.setApptDTO(appt);
		int id = (int) ((AppointmentExtDTO) fx.callback(request)).getId();
		// 09:30 is 34200 seconds and 30 minutes is 1800. Creating user 7 fills both createdby and
		// bookedby.
		assertArrayEquals(new Object[] { jane, doctor, 34200, 1800, "Flu", true, 7, 7 },
				row("SELECT internalid, userid, appointmenttime, appointmentlength, reason, urgent, createdby, bookedby FROM APPOINTMENTS WHERE recordid = ?", id));

		appt.setId(id);
		appt.setOperation("UPDATE");
		// 'shot' is added after the stored 'Flu' with a space. Comment, code and updatedby are
		// replaced, and updated gets a value.
		appt.setReason("shot");
		appt.setComment("Bring card");
		appt.setAppointmentCode("2");
		appt.setUpdatedByUserId("8");
		assertEquals(id, ((AppointmentExtDTO) fx.callback(request)).getId());
		assertArrayEquals(new Object[] { "Flu shot", "Bring card", 2, 8 },
				row("SELECT reason, comment, appointmentcode, updatedby FROM APPOINTMENTS WHERE recordid = ? AND updated IS NOT NULL", id));

		appt.setOperation("DELETE");
		// DELETE cancels the row (recordstatus 2) and returns the DTO; a DELETE for an id with no
		// row returns null.
		assertEquals(2, ((AppointmentExtDTO) fx.callback(request)).getRecordStatus());
		assertEquals(2, id("SELECT recordstatus FROM APPOINTMENTS WHERE recordid = ?", id));
		appt.setId(id + 1);
		assertNull(fx.callback(request));
	}

	@Test
	void waitingQueueCountsArrivedPatients() throws Exception {
		int jane = jane();
		// Times 32400, 33300 and 34200 make three appointments at 09:00, 09:15 and 09:30; 35100
		// ends the loop.
		for (int time = 32400; time < 35100; time += 900) {
			appointment(jane, TOMORROW, time, 1, "");
		}
		// Only 09:00 and 09:15 are marked arrived (code 2), so the queue counts 2.
		fx.update("UPDATE APPOINTMENTS SET appointmentcode = 2 WHERE appointmenttime < 34200");
		WaitingQueueCallbackRequest queue = new WaitingQueueCallbackRequest();
		queue.setApptDate(DAY);
		queue.setPractitionerId(String.valueOf(doctor));
		assertEquals(2, fx.callback(queue));
	}

	@Test
	void findPractitionerMatchesNamePrefixesAndNumbers() throws Exception {
		// Last name Smith matches both Smith and Smithers as a prefix. Adding Bob's provider
		// number narrows the result to him, with the id returned as a string.
		int bob = doctor("Bob", "Smithers", "3456789B");
		FindPractitionerCallbackRequest find = new FindPractitionerCallbackRequest();
		find.setLastName("Smith");
		assertEquals(2, ((List<?>) fx.callback(find)).size());
		find.setProviderNumber("3456789B");
		List<?> found = (List<?>) fx.callback(find);
		assertEquals(1, found.size());
		assertEquals(String.valueOf(bob), ((PractitionerDTO) found.get(0)).getId());
	}

	@Test
	void createServiceAddsAnInvoiceWithItsServiceRow() throws Exception {
		int jane = jane();
		// MBS item 23 with rebate85 4190; both the invoice total and the service fee take that
		// value.
		fx.update("INSERT INTO Medicare (item, recordstatus, rebate85) VALUES (23, 1, 4190)");
		fx.update("INSERT INTO mbsdescription (mbsitem, shortdescription) VALUES (23, 'Level B consultation')");
		CreateServiceCallbackRequest service = new CreateServiceCallbackRequest();
		// The patient goes without a mobile but with Jane's Medicare number.
		service.setPatient(jane(null));
		service.getPatient().setMedicareNumber("2123456789");
		service.setPractitioner(new PractitionerDTO());
		service.getPractitioner().setProviderNumber("2345678A");
		service.setServiceItem(new ServiceItemDTO());
		service.getServiceItem().setMbsItemNumber(23);
		service.getServiceItem().setServiceDate(LocalDate.now());
		assertEquals(0, fx.callback(service));

		// The invoice has payercode 2. The services row takes its description from mbsdescription
		// and is dated today.
		int invoice = id("SELECT invoiceid FROM invoices WHERE internalid = ? AND userid = ? AND total = 4190 AND payercode = 2", jane, doctor);
		assertArrayEquals(new Object[] { 23, "Level B consultation", 4190 },
				row("SELECT mbsitem, description, fee FROM services WHERE invoiceid = ? AND servicedate = ?", invoice, TODAY));
	}

	/**
	 * The note text starts with a space, so appending it to 'Seen.' gives 'Seen. Booked online.'.
	 */
	private Object note(String recallId, int patientId, boolean append) throws Exception {
		AddRecallNoteCallbackRequest note = new AddRecallNoteCallbackRequest();
		note.setPmsRecallId(recallId);
		note.setPatientId(patientId);
		note.setNote(" Booked online.");
		note.setAppendToComments(append);
		return fx.callback(note);
	}

	@Test
	void addRecallNoteWritesAFollowUpAndAppendsTheComment() throws Exception {
		int jane = jane();
		int investigation = recall(true, jane);
		int letter = recall(false, jane);
		// Known results answer 0; letter + 1, an id with no row, answers -1.
		assertEquals(0, note("" + investigation, jane, true));
		assertEquals(0, note("" + letter, jane, false));
		assertEquals(-1, note("" + (letter + 1), jane, false));

		assertEquals("Seen. Booked online.", row("SELECT comment FROM Investigations WHERE reportid = ?", investigation)[0]);
		assertEquals("Seen.", row("SELECT comment FROM CorrespondenceIn WHERE documentid = ?", letter)[0]);
		// followup rows use resulttype 1 for an investigation and 2 for a letter. The result's own
		// comment changes only when appendToComments is true.
		assertArrayEquals(new Object[] { 1, " Booked online." }, row("SELECT resulttype, comment FROM followup WHERE resultid = ?", investigation));
		assertArrayEquals(new Object[] { 2, " Booked online." }, row("SELECT resulttype, comment FROM followup WHERE resultid = ?", letter));
	}

	private Object recallAction(int recallId, int patientId, String action) throws Exception {
		UpdateRecallCallbackRequest update = new UpdateRecallCallbackRequest();
		update.setPmsRecallId(String.valueOf(recallId));
		update.setPatientId(patientId);
		update.setRecallAction(action);
		return fx.callback(update);
	}

	@Test
	void updateRecallSetsTheActionAndNotesIt() throws Exception {
		int jane = jane();
		int investigation = recall(true, jane);
		int letter = recall(false, jane);
		// BOOKED sets actioned 2 with note CONTACTED, and SEEN_BY_DOCTOR sets actioned 1 with note
		// GIVEN; each returns 1. An empty action returns 0 and leaves the letter at actioned 1.
		assertEquals(1, recallAction(investigation, jane, "BOOKED"));
		assertEquals(1, recallAction(letter, jane, "SEEN_BY_DOCTOR"));
		assertEquals(0, recallAction(letter, jane, ""));

		assertEquals(2, id("SELECT actioned FROM Investigations WHERE reportid = ? AND actiondate = ?", investigation, TODAY));
		assertEquals(1, id("SELECT actioned FROM CorrespondenceIn WHERE documentid = ? AND actiondate = ?", letter, TODAY));
		String sql = "SELECT comment FROM followup WHERE resultid = ? AND resulttype = ?";
		assertTrue(((String) row(sql, investigation, 1)[0]).startsWith("Status updated by mobile app to CONTACTED on " + TODAY));
		assertTrue(((String) row(sql, letter, 2)[0]).startsWith("Status updated by mobile app to GIVEN on " + TODAY));
	}

	@Test
	void updateRemindersRecordsEachSentReminder() throws Exception {
		int jane = jane();
		// An open reminder (reminderstatus 1) due on DAY for Jane with the test doctor.
		fx.update("INSERT INTO reminders (recordstatus, reminderstatus, internalid, userid, locationid, reasontext, reminderdue, created)"
				+ " VALUES (1, 1, ?, ?, 1, 'Flu vaccine', ?, CURRENT_TIMESTAMP)", jane, doctor, DAY);
		ReminderDTO reminder = new ReminderDTO();
		reminder.setPmsReminderId(id("SELECT MAX(reminderid) FROM reminders"));
		reminder.setPmsPatientId(jane);
		reminder.setPmsPractitionerId(doctor);
		reminder.setPmsLocationId(1);
		UpdateRemindersCallbackRequest update = new UpdateRemindersCallbackRequest();
		update.setReminders(List.of(reminder));
		// The callback answers null. Its effect is reminderstatus 2 with updated set, plus one
		// reminderssent row dated today.
		assertNull(fx.callback(update));

		assertEquals(2, id("SELECT reminderstatus FROM reminders WHERE reminderid = ? AND updated IS NOT NULL", reminder.getPmsReminderId()));
		Object[] sent = row("SELECT internalid, userid, reminderid, locationid, actiontext FROM reminderssent WHERE sentdate = ?", TODAY);
		assertArrayEquals(new Object[] { jane, doctor, reminder.getPmsReminderId(), 1 }, new Object[] { sent[0], sent[1], sent[2], sent[3] });
		assertTrue(((String) sent[4]).startsWith("App notification sent " + TODAY));
	}

	@Test
	void patientsSharingBirthDateAndMobileAreToldApartByNameOrMedicare() throws Exception {
		int jane = jane();
		int john = patient("John", "1980-05-17", "0412345678");
		fx.update("UPDATE PATIENTS SET preferredname = 'Jack', medicarelineno = '2' WHERE internalid = ?", john);
		// Jack matches through the preferred name, and the surname matches despite the capitals.
		PatientDTO patient = person(new PatientDTO(), "Jack", "CITIZEN", "1980-05-17", "0412345678");
		assertEquals(john, check(patient));
		patient.setFirstName("Jill");
		assertEquals(0, check(patient));
		patient.setMedicareNumber("2123456789");
		patient.setMedicareIRN("1");
		assertEquals(jane, check(patient));

		// a booking matches on the birth date alone, where the check also needs the mobile
		int booked = (Integer) fx.callback(booking(jane("0400000000"), "09:00", null));
		assertEquals(jane, id("SELECT internalid FROM APPOINTMENTS WHERE recordid = ?", booked));
		assertEquals(0, check(jane("0400000000")));
	}

	@Test
	void failuresReachTheBookingServerWithCode1() throws Exception {
		CreateBookingCallbackRequest book = booking(jane(null), "09:00", null);
		// A non-numeric resource id makes the booking fail. The booking server gets code '1' with
		// the parse error's text.
		book.setBookingResourceId("Anna");
		CreateBookingCallbackError error = (CreateBookingCallbackError) fx.callback(book);
		assertArrayEquals(new Object[] { "1", "For input string: \"Anna\"" }, new Object[] { error.getCode(), error.getMessage() });

		// A non-numeric recall id makes the note callback throw instead, still with code 1 and the
		// parse message.
		CallbackHandlerException e = assertThrows(CallbackHandlerException.class, () -> note("R1", 0, false));
		assertArrayEquals(new Object[] { 1, "For input string: \"R1\"" }, new Object[] { e.getErrorCode(), e.getMessage() });
	}
}
