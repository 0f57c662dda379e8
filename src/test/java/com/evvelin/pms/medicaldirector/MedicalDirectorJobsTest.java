/*
 * Tests the practice-management jobs end to end: each test builds a practice database through
 * PracticeFixture, optionally starts the service, then checks what the service uploaded through
 * the calls the fixture records, or what a callback returned and wrote to the tables. The shared
 * field f holds the fixture of the running test, and the helpers all write through it, so
 * practice() must run before any other helper. Uploads happen on the service's own threads, so
 * tests poll with PracticeFixture.waitFor before reading them. The last group calls the pms object
 * directly, without starting the service, to pin down the slot and patient-matching rules the jobs
 * depend on.
 */
package com.evvelin.pms.medicaldirector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvelin.PracticeFixture;
import com.evvelin.pms.PMSPatient;
import com.evvelin.remoting.callback.ArriveBookingCallbackRequest;
import com.evvelin.remoting.callback.CheckApptWithPatientCallbackRequest;
import com.evvelin.remoting.callback.CheckPatientExistsCallbackRequest;
import com.evvelin.remoting.callback.CreateBookingCallbackError;
import com.evvelin.remoting.callback.CreateBookingCallbackRequest;
import com.evvelin.remoting.callback.CreatePatientCallbackRequest;
import com.evvelin.remoting.callback.CreatePatientExtCallbackRequest;
import com.evvelin.remoting.callback.CreateUpdateAppointmentCallbackRequest;
import com.evvelin.remoting.callback.DeleteBookingCallbackRequest;
import com.evvelin.remoting.callback.EchoCallbackRequest;
import com.evvelin.remoting.callback.FindPractitionerCallbackRequest;
import com.evvelin.remoting.client.RemotingCall;
import com.evvelin.remoting.request.AppointmentDTO;
import com.evvelin.remoting.request.AppointmentExtDTO;
import com.evvelin.remoting.request.AvailableBookingTimeDTO;
import com.evvelin.remoting.request.BookingDTO;
import com.evvelin.remoting.request.DoctorContactDTO;
import com.evvelin.remoting.request.PatientDTO;
import com.evvelin.remoting.request.PatientExtDTO;
import com.evvelin.remoting.request.PractitionerDTO;
import com.evvelin.remoting.request.UserContactDTO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MedicalDirector (pms.vendor PS) jobs run through MedicalDirectorSystem, ClientConnectionService
 * and the booking-server stand-in, on data put in the SQL Server stand-in. Dr Jane Smith (id 5)
 * works 09:00-10:00 every day in the practice's 15-minute book; her weekly SESSION row holds
 * 08:59-09:59, as the system adds a minute to stored session times.
 */
class MedicalDirectorJobsTest {

	/**
	 * Fixed once when the class loads, so a run that crosses midnight would build data for the
	 * previous day.
	 */
	private static final LocalDate TODAY = LocalDate.now();
	/**
	 * Tomorrow; booking and slot tests use it so that no slot has already passed by the current
	 * time.
	 */
	private static final LocalDate DAY = TODAY.plusDays(1);
	private static final String MOBILE = "0412345678";

	/**
	 * Set by practice() and closed after each test; stays null if a test fails before practice()
	 * runs, which the null check in close() allows for.
	 */
	private PracticeFixture f;

	/**
	 * JUnit makes a new empty folder for each test, so the registration test can expect exactly
	 * one file in it.
	 */
	@TempDir
	Path registrations;

	@AfterEach
	void close() throws Exception {
		if (f != null) f.close();
	}

	/** Connected, with Dr Smith; settings as key, value pairs. */
	private PracticeFixture practice(String... settings) throws Exception {
		f = new PracticeFixture("medicaldirector");
		// Settings come as key and value pairs and are applied before connect(); an odd count
		// throws ArrayIndexOutOfBoundsException when it reads settings[i + 1].
		for (int i = 0; i < settings.length; i += 2) f.set(settings[i], settings[i + 1]);
		f.connect();
		// Inserted after connect() because the inserts go through the fixture's open connection.
		doctor(5, "Dr Jane Smith", "2345678A", "0400000005");
		// Days 1 to 7 cover every weekday under the Sunday-is-1 numbering that weekday() computes.
		for (int day = 1; day <= 7; day++) {
			// Stored times are a minute early, so 08:59-09:59 becomes 09:00-10:00, which gives
			// four 15-minute slots starting at 09:00, 09:15, 09:30 and 09:45.
			f.update("INSERT INTO SESSION (PractitionerID, ApptBookID, DayOfWk, \"1Start\", \"1End\") VALUES (5, 1, ?, '08:59:00', '09:59:00')", day);
		}
		return f;
	}

	/** Starts the service and waits for the startup's slot uploads (upload.days of them). */
	private void start() throws Exception {
		f.startService();
		// The same setting sets how many per-day uploads the startup makes, so the wait ends once
		// that many calls exist, for example three when upload.days is 3.
		int days = Integer.parseInt(f.props.getProperty("upload.days"));
		// Uses >= because the calls list only grows; later uploads, such as those after a booking,
		// do not make the wait fail.
		PracticeFixture.waitFor(() -> f.calls("uploadAvailableBookingTimes").size() >= days, "the startup uploads");
	}

	/**
	 * Writes the three rows the code reads for one doctor: the resource, the practitioner details
	 * and the appointment-book PRAC row.
	 */
	private void doctor(int id, String name, String providerNo, String phone) throws SQLException {
		// The resource id is the practitioner id plus 100, so id 5 links to resource 105.
		f.update("INSERT INTO cm_resource (resource_id, name, RESOURCE_TYPE, practice_location_id, stamp_action_code) VALUES (?, ?, 'Doctor', 1, 'A')", 100 + id, name);
		// Prescriber and registration numbers come from the id: id 5 gives PR5 and MED0005, which
		// the upload tests expect back.
		f.update("INSERT INTO cm_practitioner (practitioner_id, resource_id, provider_no, prescriber_no, state_registration_no, phone, stamp_action_code, stamp_created_datetime)"
				+ " VALUES (?, ?, ?, ?, ?, ?, 'A', CURRENT_TIMESTAMP)", id, 100 + id, providerNo, "PR" + id, "MED000" + id, phone);
		f.update("INSERT INTO PRAC (PractitionerID, ApptBookID, Name, Deleted) VALUES (?, 1, ?, 'N')", id, name);
	}

	private int patient(String first, String last, String dob, String mobile) throws SQLException {
		f.update("INSERT INTO cm_patient (title, first_name, surname, dob, phone_mobile) VALUES ('Mr', ?, ?, ?, ?)", first, last, dob, mobile);
		// Returns the highest patient id, so it relies on each insert getting a larger id than any
		// row already there.
		return number("SELECT MAX(patient_id) FROM cm_patient");
	}

	private int appt(int patientId, String when, String descrip) throws SQLException {
		f.update("INSERT INTO APPT (ApptBookID, PractitionerID, PatientID, Type, Descrip, \"When\") VALUES (1, 5, ?, 0, ?, ?)", patientId, descrip, when);
		// Same rule as patient(): the newest APPT row is taken to be the one just inserted.
		return number("SELECT MAX(ApptID) FROM APPT");
	}

	private int number(String sql, Object... params) throws SQLException {
		// Reads the first column of the first row as a Number; a query with no rows throws
		// IndexOutOfBoundsException.
		return ((Number) f.query(sql, params).get(0)[0]).intValue();
	}

	private Object value(String sql, Object... params) throws SQLException {
		return f.query(sql, params).get(0)[0];
	}

	private static PatientDTO person(String first, String last, String dob, String mobile) {
		// Built as PatientExtDTO so the registration test can cast it back and set insurer fields.
		PatientDTO p = new PatientExtDTO();
		p.setFirstName(first);
		p.setLastName(last);
		p.setDateOfBirth(LocalDate.parse(dob));
		p.setMobile(mobile);
		return p;
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> lastUpload(String method, int arg) {
		List<RemotingCall> calls = f.calls(method);
		// Picks the argument at the given index from the most recent recorded call; with no such
		// call, get(-1) throws. The cast is unchecked, so a wrong element type only shows where
		// the list is read.
		return (List<T>) calls.get(calls.size() - 1).getArgs()[arg];
	}

	/** The start times of the free slots last uploaded for the day. */
	@SuppressWarnings("unchecked")
	private List<String> slots(LocalDate day) {
		// Stays null when no upload for the day was made, which an assertEquals against a list
		// then reports as a failure.
		List<String> times = null;
		// Later calls overwrite earlier ones, so after a booking the result is the day's newest
		// upload.
		for (RemotingCall call : f.calls("uploadAvailableBookingTimes")) {
			// Argument 1 is the day as ISO text and argument 2 the list of free times.
			if (call.getArgs()[1].equals(day.toString())) {
				times = ((List<AvailableBookingTimeDTO>) call.getArgs()[2]).stream().map(AvailableBookingTimeDTO::getStartTime).collect(Collectors.toList());
			}
		}
		return times;
	}

	// ---- start and uploads

	@Test
	void startCreatesTheOnlinePatientRegistersAndStops() throws Exception {
		// Only startService(), not start(), so the test does not wait for the slot uploads.
		practice().startService();
		String onlinePatients = "SELECT COUNT(*) FROM cm_patient WHERE first_name = 'New Online' AND surname = 'Patient'";
		// Startup creates exactly one patient under this name for unknown online bookings.
		assertEquals(1, number(onlinePatients));
		// The first cm_patient row is the online patient, as no other patient was inserted, and it
		// takes the practice's address from the fixture.
		assertEquals(List.of("1 Example Street", "Sydney", "2000"), Arrays.asList(f.query("SELECT street_line_1, city, postcode FROM cm_patient").get(0)),
				"the practice's address");
		// The first registration call carries the fixture's API key as its first argument.
		assertEquals(PracticeFixture.API_KEY, f.calls("registerPractice").get(0).getArgs()[0]);
		PracticeFixture.waitFor(() -> f.calls("uploadPractitionersData").size() == 1, "the practitioners upload");

		// Stops the jobs, then drops the connection; after both, a callback has no plugin to
		// answer it.
		f.service.terminate();
		f.service.disconnect();
		EchoCallbackRequest echo = new EchoCallbackRequest();
		echo.setMessage("hello");
		assertThrows(Exception.class, () -> f.callback(echo), "no plugin answers");

		// connecting again finds the online patient
		try (PracticeFixture again = new PracticeFixture("medicaldirector").set("db.dbServiceName", f.props.getProperty("db.dbServiceName"))) {
			// A second fixture on the same database service name reconnects, and the count stays
			// at one, so connecting does not add a second online patient.
			again.connect();
			assertEquals(1, number(onlinePatients));
		}
	}

	@Test
	void practitionersUpload() throws Exception {
		practice().startService();
		PracticeFixture.waitFor(() -> f.calls("uploadPractitionersData").size() == 1, "the practitioners upload");
		// Argument 1 of the upload holds the list of practitioners.
		List<PractitionerDTO> doctors = lastUpload("uploadPractitionersData", 1);
		assertEquals(1, doctors.size());
		PractitionerDTO gp = doctors.get(0);
		// Title, first and last name are split from the single resource name, and the numbers come
		// from the values doctor() wrote.
		assertEquals(List.of("5", "Dr", "Jane", "Smith", "General Practitioner", "2345678A", "PR5", "0400000005", "MED0005"),
				List.of(gp.getId(), gp.getTitle(), gp.getFirstName(), gp.getLastName(), gp.getDiscipline(), gp.getProviderNumber(),
						gp.getPrescriberNumber(), gp.getMobile(), gp.getRegistrationNumber()));
	}

	@Test
	void freeSlotsUploadFromSessionsTempSessionsAbsencesAndBookings() throws Exception {
		// Three days: today, tomorrow and the day after.
		practice("upload.days", "3");
		// Patient 0 is used, so only the time counts here; it takes today's 09:15 slot.
		appt(0, TODAY + " 09:15:00", "Booked");
		// A dated TEMP_SESS row overrides the weekly session: 13:59-14:29 plus a minute gives
		// 14:00 and 14:15.
		f.update("INSERT INTO TEMP_SESS (PractitionerID, ApptBookID, Date, \"1Start\", \"1End\") VALUES (5, 1, ?, '13:59:00', '14:29:00')", DAY.toString());
		// A TEMP_SESS row with no times marks the doctor as away that day, so the upload is an
		// empty list.
		f.update("INSERT INTO TEMP_SESS (PractitionerID, ApptBookID, Date) VALUES (5, 1, ?)", DAY.plusDays(1).toString());
		start();
		assertEquals(List.of("09:00", "09:30", "09:45"), slots(TODAY), "weekly session less the booked slot");
		assertEquals(List.of("14:00", "14:15"), slots(DAY), "the temporary session replaces the weekly one");
		assertEquals(List.of(), slots(DAY.plusDays(1)), "away");
	}

	@Test
	void patientsUploadIncrementalAndFull() throws Exception {
		// Turns on the patient job and its full upload at startup.
		practice("enable.patientUpload", "true", "patient.uploadOnStartup", "true");
		int mary = patient("Mary", "Brown", "1980-03-07", MOBILE);
		int ann = patient("Ann", "Old", "1950-01-01", "0498765432");
		// An old creation stamp keeps this patient out of the incremental upload but not out of
		// the full one.
		f.update("UPDATE cm_patient SET STAMP_CREATED_DATETIME = '2020-01-01 10:00:00' WHERE patient_id = ?", ann);
		// A patient without a mobile is left out of both uploads.
		patient("No", "Mobile", "1990-01-01", null);
		f.startService();
		// The incremental upload is read once the full one has been made.
		PracticeFixture.waitFor(() -> f.calls("uploadUserContacts").size() == 1, "the full patient upload");

		// Only mary is in the incremental list, as the other patients are either old or have no
		// mobile.
		List<UserContactDTO> added = lastUpload("uploadUserContactsSynced", 1);
		assertEquals(List.of((long) mary), added.stream().map(UserContactDTO::getId).collect(Collectors.toList()));
		// Mobile and birth date are sent only as SHA-256 hex digests of their text.
		assertEquals(DigestUtils.sha256Hex(MOBILE), added.get(0).getMobileHash());
		assertEquals(DigestUtils.sha256Hex("1980-03-07"), added.get(0).getDobHash());
		List<UserContactDTO> all = lastUpload("uploadUserContacts", 1);
		// Sorted because the full upload's order is not checked.
		assertEquals(List.of((long) mary, (long) ann), all.stream().map(UserContactDTO::getId).sorted().collect(Collectors.toList()));
	}

	@Test
	void doctorContactsUpload() throws Exception {
		practice("enable.doctorUpload", "true");
		// A doctor with an empty provider number is left out of the contacts upload, so one doctor
		// remains.
		doctor(6, "Dr No Provider", "", "0400000006");
		f.startService();
		PracticeFixture.waitFor(() -> f.calls("uploadDoctors").size() == 1, "the doctor contacts upload");
		List<DoctorContactDTO> doctors = lastUpload("uploadDoctors", 1);
		assertEquals(1, doctors.size());
		assertEquals(List.of("5", "0400000005", "2345678A", "MED0005"), List.of(doctors.get(0).getId(), doctors.get(0).getMobile(),
				doctors.get(0).getProviderNumber(), doctors.get(0).getRegistrationNumber()));
	}

	@Test
	void bookedAndCancelledAppointmentsUpload() throws Exception {
		practice("enable.appointmentUpload", "true");
		int mary = patient("Mary", "Brown", "1980-03-07", MOBILE);
		int booked = appt(mary, DAY + " 09:00:00", "[MP] [TH] Brown, Mary");
		// Changes the booked row's Type so the upload's appointment type id can be checked against
		// it.
		f.update("UPDATE APPT SET Type = 40 WHERE ApptID = ?", booked);
		// A HISTORY row with a DeleteDate is uploaded as the cancelled record; 77 is an id chosen
		// to tell it apart.
		f.update("INSERT INTO HISTORY (ApptID, ApptBookID, PractitionerID, PatientID, Type, Descrip, \"When\", DTS, DeleteDate)"
				+ " VALUES (77, 1, 5, ?, 0, 'Cancelled', ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", mary, DAY + " 09:30:00");
		f.startService();
		PracticeFixture.waitFor(() -> f.calls("uploadAppointments").size() == 1, "the appointments upload");
		List<AppointmentDTO> appts = lastUpload("uploadAppointments", 1);
		assertEquals(2, appts.size());
		AppointmentDTO a = appts.get(0);
		// The booked row comes first, with record status 1, the patient's and the doctor's
		// mobiles, and the time trimmed to minutes.
		assertEquals(List.of((long) booked, 1, (long) mary, 5L, 29, "Mary", MOBILE, "0400000005", DAY + " 09:00"),
				List.of(a.getId(), a.getRecordStatus(), a.getPatientId(), a.getDoctorId(), a.getAppointmentTypeId(), a.getPatientFirstName(),
						a.getPatientMobile(), a.getDoctorMobile(), a.getAppointmentDate().toString().substring(0, 16)));
		// The history row comes second, with record status 0.
		assertEquals(List.of(77L, 0), List.of(appts.get(1).getId(), appts.get(1).getRecordStatus()));
	}

	// ---- callbacks

	@Test
	void checkPatientExists() throws Exception {
		practice();
		int mary = patient("Mary", "Brown", "1980-03-07", MOBILE);
		start();
		CheckPatientExistsCallbackRequest check = new CheckPatientExistsCallbackRequest();
		// A match needs the same name, birth date and mobile as the stored patient.
		check.setPatient(person("Mary", "Brown", "1980-03-07", MOBILE));
		PatientDTO found = (PatientDTO) f.callback(check);
		assertEquals(List.of(mary, "Mary", "Brown", LocalDate.parse("1980-03-07")),
				List.of(found.getId(), found.getFirstName(), found.getLastName(), found.getDateOfBirth()));

		// Changing only the birth year gives no match, which comes back as a patient with id 0
		// rather than null.
		check.setPatient(person("Mary", "Brown", "1981-03-07", MOBILE));
		assertEquals(0, ((PatientDTO) f.callback(check)).getId());
	}

	@Test
	void createPatient() throws Exception {
		practice();
		start();
		CreatePatientCallbackRequest create = new CreatePatientCallbackRequest();
		// The mobile is given in international form with spaces; it is stored as 0412000111.
		PatientDTO tom = person("Tom", "Green", "1990-05-06", "+61 412 000 111");
		tom.setGender("M");
		tom.setAddress1("2 High St");
		create.setPatient(tom);
		// The callback returns the new patient's id.
		int id = (Integer) f.callback(create);
		Object[] row = f.query("SELECT first_name, surname, dob, phone_mobile, gender_code, street_line_1, status_code FROM cm_patient WHERE patient_id = ?", id).get(0);
		assertEquals(List.of("Tom", "Green", "1990-05-06", "0412000111", "M", "2 High St", "A"),
				List.of(row[0], row[1], row[2].toString(), row[3], row[4], row[5], row[6]));
		// Creating a patient also adds one cm_patient_email row.
		assertEquals(1, number("SELECT COUNT(*) FROM cm_patient_email WHERE patient_id = ?", id));
		// A second identical request finds the patient created by the first and returns the same
		// id.
		assertEquals(id, f.callback(create), "found the second time");
	}

	@Test
	void createPatientExtSavesRegistrationAndUpdatesKnownPatient() throws Exception {
		// Sets the folder that registration PDFs are written to.
		practice("registration.saveFolder", registrations.toString());
		start();
		PatientExtDTO tom = (PatientExtDTO) person("Tom", "Green", "1990-05-06", "0412000111");
		tom.setPrivateInsurer("HCF");
		tom.setPrivateInsurerMemberNumber("H123");
		CreatePatientExtCallbackRequest create = new CreatePatientExtCallbackRequest();
		create.setPatient(tom);
		int id = (Integer) f.callback(create);
		assertEquals(List.of("Tom", "HCF", "H123"),
				Arrays.asList(f.query("SELECT first_name, insurance_company_name, insurance_no FROM cm_patient WHERE patient_id = ?", id).get(0)));
		// Exactly one file is written, named from the surname and first name, and it starts with
		// the PDF header.
		List<Path> pdfs = Files.list(registrations).collect(Collectors.toList());
		assertEquals(1, pdfs.size());
		assertTrue(pdfs.get(0).getFileName().toString().startsWith("Green_Tom_"), pdfs.toString());
		assertEquals("%PDF", new String(Files.readAllBytes(pdfs.get(0)), 0, 4));

		// Same person, new address: the callback matches the known patient and updates the row
		// instead of inserting one.
		tom.setAddress1("9 New Rd");
		assertEquals(id, f.callback(create), "a known patient is updated");
		assertEquals("9 New Rd", value("SELECT street_line_1 FROM cm_patient WHERE patient_id = ?", id));
	}

	@Test
	void createBooking() throws Exception {
		practice();
		int mary = patient("Mary", "Brown", "1980-03-07", MOBILE);
		// The id of the startup's online patient, which bookings for unknown people are filed
		// under.
		int online = number("SELECT patient_id FROM cm_patient WHERE first_name = 'New Online'");
		start();

		// A known patient's booking is saved under their own id with "[MP] surname, first name;
		// reason" and Type 0.
		int known = (Integer) f.callback(booking(person("Mary", "Brown", "1980-03-07", MOBILE), "09:00", 15, null));
		assertEquals(List.of(mary, "[MP] Brown, Mary; Flu", 0),
				Arrays.asList(f.query("SELECT PatientID, Descrip, Type FROM APPT WHERE ApptID = ?", known).get(0)));
		// The day's slots are uploaded again after the booking, without the 09:00 slot.
		assertEquals(List.of("09:15", "09:30", "09:45"), slots(DAY), "the day's slots uploaded again");

		// An unknown person is booked under the online patient, with their name and mobile written
		// into the description, and the appointment code maps to Type 40.
		int unknown = (Integer) f.callback(booking(person("Tom", "Green", "1990-05-06", "0412000111"), "09:15", 15, "TA"));
		assertEquals(List.of(online, "[MP] [TH] Patient, New Online, Tom Green; Mob: 0412000111; Flu", 40),
				Arrays.asList(f.query("SELECT PatientID, Descrip, Type FROM APPT WHERE ApptID = ?", unknown).get(0)));

		// A 30-minute booking in a 15-minute book writes two APPT rows, taking 09:30 and 09:45.
		f.callback(booking(person("Ann", "White", "1970-01-01", "0412000222"), "09:30", 30, null));
		assertEquals(List.of(), slots(DAY), "two slots taken");
		assertEquals(2, number("SELECT COUNT(*) FROM APPT WHERE Descrip LIKE '%Ann White%'"));

		// Booking a taken slot returns an error object with code 4 instead of an id.
		CreateBookingCallbackError taken = (CreateBookingCallbackError) f.callback(booking(person("Bob", "Black", "1960-01-01", "0412000333"), "09:00", 15, null));
		assertEquals("4", taken.getCode());
	}

	/**
	 * Builds a booking for the doctor with id 5 in practice 1 on DAY with the reason Flu; a null
	 * code leaves the Type at 0.
	 */
	private static CreateBookingCallbackRequest booking(PatientDTO patient, String time, int minutes, String code) {
		CreateBookingCallbackRequest request = new CreateBookingCallbackRequest();
		request.setPracticeId("1");
		request.setBookingResourceId("5");
		request.setPatient(patient);
		request.setDate(DAY.toString());
		request.setTime(time);
		request.setDuration(minutes);
		request.setAppointmentCodeStr(code);
		request.setAppointmentReason("Flu");
		return request;
	}

	@Test
	void deleteBookingRemovesBothSlotsOfALongBooking() throws Exception {
		practice();
		int mary = patient("Mary", "Brown", "1980-03-07", MOBILE);
		// Two consecutive rows for the same patient stand for one 30-minute booking.
		int first = appt(mary, DAY + " 09:00:00", "Long");
		appt(mary, DAY + " 09:15:00", "Long");
		start();
		DeleteBookingCallbackRequest delete = new DeleteBookingCallbackRequest();
		// Only the first row's id is given; the second row is removed too.
		delete.setRecordId(String.valueOf(first));
		assertEquals("OK", f.callback(delete));
		assertEquals(0, number("SELECT COUNT(*) FROM APPT"));
		// Deleted rows move to HISTORY with a DeleteDate set.
		assertEquals(2, number("SELECT COUNT(*) FROM HISTORY WHERE PatientID = ? AND DeleteDate IS NOT NULL", mary));
		// All four slots are free again and uploaded.
		assertEquals(List.of("09:00", "09:15", "09:30", "09:45"), slots(DAY));
		// A repeated delete finds nothing and returns this message instead of throwing.
		assertEquals("The appointment you are attempting to cancel does not exist", f.callback(delete));
	}

	@Test
	void arriveBookingByIdAndByPatient() throws Exception {
		practice();
		int mary = patient("Mary", "Brown", "1980-03-07", MOBILE);
		int tom = patient("Tom", "Green", "1990-05-06", "0412000111");
		int byId = appt(mary, DAY + " 09:00:00", "Mary");
		// An appointment at the current time, to the second, falls inside a one-hour search
		// window.
		int byPatient = appt(0, TODAY + " " + LocalTime.now().truncatedTo(ChronoUnit.SECONDS), "Walk-in");
		f.update("UPDATE APPT SET PatientID = ? WHERE ApptID = ?", tom, byPatient);
		start();

		ArriveBookingCallbackRequest arrive = new ArriveBookingCallbackRequest();
		// With an id the appointment is marked arrived directly, and the callback returns 1.
		arrive.setAppointmentId(byId);
		assertEquals(1, f.callback(arrive));

		arrive = new ArriveBookingCallbackRequest();
		arrive.setFirstName("Tom");
		arrive.setLastName("Green");
		// Without an id, the patient is found by name and birth date, and their appointment within
		// searchWindow hours of now is used.
		arrive.setDateOfBirth("1990-05-06");
		arrive.setSearchWindow(1);
		// The given patient id replaces the appointment's patient, so both rows end up with mary.
		arrive.setPatientId(mary);
		assertEquals(1, f.callback(arrive));
		assertEquals(List.of(List.of(byId, true, mary), List.of(byPatient, true, mary)),
				f.query("SELECT ApptID, Arrived, PatientID FROM APPT ORDER BY ApptID").stream().map(Arrays::asList).collect(Collectors.toList()));
	}

	@Test
	void checkApptWithPatient() throws Exception {
		practice();
		int mary = patient("Mary", "Brown", "1980-03-07", MOBILE);
		int id = appt(mary, TODAY + " 09:00:00", "[MP] Brown, Mary; Flu");
		start();
		CheckApptWithPatientCallbackRequest check = new CheckApptWithPatientCallbackRequest();
		check.setPatient(person("Mary", "Brown", "1980-03-07", MOBILE));
		// Finds the patient's upcoming appointment and returns its id, date, time, first name and
		// description.
		BookingDTO booking = (BookingDTO) f.callback(check);
		assertEquals(List.of(String.valueOf(id), TODAY.toString(), "09:00:00", "Mary", "[MP] Brown, Mary; Flu"),
				List.of(booking.getPmsBookingId(), booking.getStartDate(), booking.getStartTime(), booking.getFirstName(), booking.getBookingReference()));

		// A different mobile gives no patient match, so the returned booking has a null id.
		check.setPatient(person("Mary", "Brown", "1980-03-07", "0499999999"));
		assertNull(((BookingDTO) f.callback(check)).getPmsBookingId());
	}

	@Test
	void createUpdateAndDeleteAppointment() throws Exception {
		practice();
		int mary = patient("Mary", "Brown", "1980-03-07", MOBILE);
		start();
		AppointmentExtDTO dto = new AppointmentExtDTO();
		dto.setOperation("CREATE");
		dto.setDate(DAY.toString());
		dto.setTime("09:30");
		dto.setDurationInMins(15);
		// Type "1" is stored as Type 1 in APPT.
		dto.setAppointmentType("1");
		dto.setPatientId(mary);
		// The practitioner is given by provider number and resolved to PractitionerID 5.
		dto.setPractitionerId("2345678A");
		dto.setCreatedByUserId("1");
		dto.setReason("Check-up");
		CreateUpdateAppointmentCallbackRequest request = new CreateUpdateAppointmentCallbackRequest();
		request.setApptDTO(dto);
		AppointmentExtDTO created = (AppointmentExtDTO) f.callback(request);
		int id = (int) created.getId();
		Object[] row = f.query("SELECT ApptID, PractitionerID, PatientID, Descrip, Type, \"When\" FROM APPT").get(0);
		// The When column's toString() includes fractional seconds, hence the trailing ".0".
		assertEquals(List.of(id, 5, mary, "Check-up", 1, DAY + " 09:30:00.0"), List.of(row[0], row[1], row[2], row[3], row[4], row[5].toString()));

		created.setOperation("UPDATE");
		created.setReason("Bring results");
		// UPDATE keeps the id and appends the new reason to the description after a space.
		assertEquals(id, ((AppointmentExtDTO) f.callback(request(created))).getId());
		assertEquals("Check-up Bring results", value("SELECT Descrip FROM APPT WHERE ApptID = ?", id));

		created.setOperation("DELETE");
		// DELETE returns record status 2 and moves the row from APPT to HISTORY.
		assertEquals(2, ((AppointmentExtDTO) f.callback(request(created))).getRecordStatus());
		assertEquals(0, number("SELECT COUNT(*) FROM APPT"));
		assertEquals(1, number("SELECT COUNT(*) FROM HISTORY WHERE ApptID = ?", id));
	}

	private static CreateUpdateAppointmentCallbackRequest request(AppointmentExtDTO dto) {
		CreateUpdateAppointmentCallbackRequest request = new CreateUpdateAppointmentCallbackRequest();
		request.setApptDTO(dto);
		return request;
	}

	@Test
	void findPractitioner() throws Exception {
		practice();
		doctor(6, "John Doe", "3456789B", "0400000006");
		start();
		FindPractitionerCallbackRequest find = new FindPractitionerCallbackRequest();
		find.setProviderNumber("2345678A");
		// Finds by provider number; the result is a list of practitioners.
		List<PractitionerDTO> found = (List<PractitionerDTO>) f.callback(find);
		assertEquals(1, found.size());
		assertEquals(List.of("5", "Dr", "Jane", "Smith", "General Practitioner"), List.of(found.get(0).getId(), found.get(0).getTitle(),
				found.get(0).getFirstName(), found.get(0).getLastName(), found.get(0).getDiscipline()));

		find = new FindPractitionerCallbackRequest();
		find.setFirstName("John");
		// Search by first name only.
		found = (List<PractitionerDTO>) f.callback(find);
		assertEquals(List.of("6"), found.stream().map(PractitionerDTO::getId).collect(Collectors.toList()));

		// by first and last name, leaving out a deleted practitioner
		doctor(7, "Doe Mary", "4567890C", "0400000007");
		// A stamp_action_code of D marks the practitioner as deleted, which excludes them from the
		// search.
		f.update("UPDATE cm_practitioner SET stamp_action_code = 'D' WHERE practitioner_id = 7");
		// The same request now holds both first and last name.
		find.setLastName("Doe");
		found = (List<PractitionerDTO>) f.callback(find);
		assertEquals(List.of("6"), found.stream().map(PractitionerDTO::getId).collect(Collectors.toList()));
	}

	// ---- the rules these jobs rest on

	private static int weekday(LocalDate day) {
		// Maps Monday (1) to 2 and Sunday (7) to 1, so DayOfWk runs from Sunday 1 to Saturday 7.
		return day.getDayOfWeek().getValue() % 7 + 1;
	}

	/** The free slots of Dr Smith on the day as "start-end". */
	private static List<String> freeSlots(PracticeFixture practice, LocalDate day) {
		List<AvailableBookingTimeDTO> times = new ArrayList<>();
		// Asks the pms object directly for one day of the doctor with id 5; it fills the given
		// list.
		practice.pms.getBookingsForDay(day.toString(), "5", times);
		return times.stream().map(t -> t.getStartTime() + "-" + t.getEndTime()).collect(Collectors.toList());
	}

	@Test
	void sessionTimesAreStoredAMinuteEarlyInSixPairs() throws Exception {
		practice();
		// Pair 1 gives 09:00-09:30, pair 2 gives 14:00-14:15, pair 3 has a start but no end and is
		// skipped, and pair 6 gives 17:00-17:15.
		f.update("UPDATE SESSION SET \"1End\" = '09:29:00', \"2Start\" = '13:59:00', \"2End\" = '14:14:00', \"3Start\" = '15:59:00',"
				+ " \"6Start\" = '16:59:00', \"6End\" = '17:14:00' WHERE DayOfWk = ?", weekday(DAY));
		assertEquals(List.of("09:00-09:15", "09:15-09:30", "14:00-14:15", "17:00-17:15"), freeSlots(f, DAY), "a half-filled pair is no session");

		// A weekly row whose times are all null leaves the doctor with no slots that day.
		f.update("UPDATE SESSION SET \"1Start\" = NULL, \"1End\" = NULL WHERE DayOfWk = ?", weekday(DAY.plusDays(1)));
		assertEquals(List.of(), freeSlots(f, DAY.plusDays(1)), "a weekly row without times: not available");

		f.update("DELETE FROM SESSION WHERE DayOfWk = ?", weekday(DAY.plusDays(2)));
		// With no row for the doctor, a row for practitioner 0 applies; 10:59-11:29 plus a minute
		// gives two slots.
		f.update("INSERT INTO SESSION (PractitionerID, ApptBookID, DayOfWk, \"1Start\", \"1End\") VALUES (0, 1, ?, '10:59:00', '11:29:00')", weekday(DAY.plusDays(2)));
		assertEquals(List.of("11:00-11:15", "11:15-11:30"), freeSlots(f, DAY.plusDays(2)), "the practice's sessions (id 0) when the doctor has none");
	}

	@Test
	void theBookSetsSlotLengthAndHoursAndBookingsTakeTheSlotTheyStartOn() throws Exception {
		practice();
		// A second appointment book; with it the slots are ten minutes long and run from 09:00 to
		// 12:00.
		f.update("INSERT INTO APPTBOOKSET (ApptBookID, TimeSlotSize, StartTime, EndTime, Description, Deleted) VALUES (2, 6, '09:00:00', '12:00:00', 'Short', 'N')");
		// Both sessions fall partly outside the book's hours: 08:30-10:00 is cut to 09:00-10:00
		// and 11:30-12:30 to 11:30-12:00.
		f.update("INSERT INTO SESSION (PractitionerID, ApptBookID, DayOfWk, \"1Start\", \"1End\", \"2Start\", \"2End\") VALUES (5, 2, ?, '08:29:00', '09:59:00', '11:29:00', '12:29:00')",
				weekday(DAY));
		for (String when : new String[] { "09:20", "09:05" }) {
			// A booking at 09:20 takes the 09:20 slot, while one at 09:05 starts on no slot and
			// leaves 09:00-09:10 free.
			f.update("INSERT INTO APPT (ApptBookID, PractitionerID, PatientID, Type, \"When\") VALUES (2, 5, 0, 0, ?)", DAY + " " + when);
		}
		// A booking in book 1 does not affect book 2, so 09:30-09:40 stays free.
		appt(0, DAY + " 09:30:00", "Other book");
		// A second fixture on the same database, reading book 2 through the appt.book setting.
		try (PracticeFixture book2 = new PracticeFixture("medicaldirector").set("db.dbServiceName", f.props.getProperty("db.dbServiceName")).set("appt.book", "2")) {
			book2.connect();
			assertEquals(List.of("09:00-09:10", "09:10-09:20", "09:30-09:40", "09:40-09:50", "09:50-10:00", "11:30-11:40", "11:40-11:50", "11:50-12:00"),
					freeSlots(book2, DAY));
		}
	}

	@Test
	void patientsMatchOnBirthDateAndPhoneThenOnName() throws Exception {
		practice();
		int mary = patient("Mary", "Brown", "1980-03-07", MOBILE);
		// Two patients share a birth date and mobile, so the name must choose between them.
		int jo = patient("Jo", "Brown", "1980-03-07", MOBILE);
		// The known_as value and a Medicare number let the second patient be found in other ways.
		f.update("UPDATE cm_patient SET known_as = 'Joey', medicare_no = '2123456702', medicare_index = '2' WHERE patient_id = ?", jo);
		int sam = patient("Sam", "Lee", "1999-09-09", null);
		// The only phone of this patient is a home phone.
		f.update("UPDATE cm_patient SET phone_home = '0411111111' WHERE patient_id = ?", sam);

		// Names match ignoring case, and +61 412 345 678 is read as 0412345678.
		assertEquals(mary, match("MARY", "Brown", "1980-03-07", "+61 412 345 678", null));
		assertEquals(jo, match("Joey", "Brown", "1980-03-07", MOBILE, null), "the preferred name");
		// Both candidates share birth date and phone and neither name matches, so none is
		// returned.
		assertEquals(0, match("Maria", "Brown", "1980-03-07", MOBILE, null), "several, none by name");
		// A single Medicare match decides even without a matching name.
		assertEquals(jo, match("Maria", "Brown", "1980-03-07", MOBILE, "2123456702"), "one Medicare hit needs no name");
		// Spaces are removed and the home phone is also searched.
		assertEquals(sam, match("Sam", "Lee", "1999-09-09", "0411 111 111", null), "a home phone");
	}

	private int match(String first, String last, String dob, String mobile, String medicare) {
		PMSPatient p = new PMSPatient(person(first, last, dob, mobile));
		if (medicare != null) {
			p.setMedicareNumber(medicare);
			// The line number is the tenth character: "2123456702".substring(9) is "2", which
			// equals the stored medicare_index.
			p.setMedicareLineNum(medicare.substring(9));
		}
		// Returns null when no single patient is chosen, which the helper turns into 0.
		PMSPatient found = f.pms.checkPatientRelaxed(p);
		return found == null ? 0 : found.getId();
	}
}
