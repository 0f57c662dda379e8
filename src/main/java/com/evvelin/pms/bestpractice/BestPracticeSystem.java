/*
 * Serves the PMSSystem operations (practitioners, bookings, patients, recalls, reminders,
 * documents and billing) from a BestPracticeDatabase, keeping no data of its own beyond settings
 * read in connect. connect must run first: it opens the database, caches the practice location and
 * appointment-length preference, makes sure the online placeholder patient exists and reads the
 * optional properties that later calls pass to the database. Booking calls convert clock times to
 * seconds since midnight and minute lengths to seconds before reaching the database.
 * getBookingsForDay turns session rows into slot maps and strikes out the slots each booking
 * overlaps to give free times. Most methods catch failures, log them and return 0, -1, false or
 * null, while addAppointment and the name-based cancelAppointment throw CallbackHandlerException
 * with a user message and numeric code.
 */
package com.evvelin.pms.bestpractice;

import com.evvelin.pms.PMSAppointment;
import com.evvelin.pms.PMSFile;
import com.evvelin.pms.PMSLocation;
import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSRecall;
import com.evvelin.pms.PMSReminder;
import com.evvelin.pms.PMSSession;
import com.evvelin.pms.PMSSystem;
import com.evvelin.pms.PMSUser;
import com.evvelin.remoting.callback.GetDocumentsCallbackRequestV2;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.AppointmentDTO;
import com.evvelin.remoting.request.AppointmentExtDTO;
import com.evvelin.remoting.request.AvailableBookingTimeDTO;
import com.evvelin.remoting.request.BookingDTO;
import com.evvelin.remoting.request.DoctorContactDTO;
import com.evvelin.remoting.request.DocumentDTO;
import com.evvelin.remoting.request.PatientDTO;
import com.evvelin.remoting.request.PatientExtDTO;
import com.evvelin.remoting.request.PractitionerDTO;
import com.evvelin.remoting.request.PrescriptionDetailsDTO;
import com.evvelin.remoting.request.RecallDTO;
import com.evvelin.remoting.request.ReminderDTO;
import com.evvelin.remoting.request.ServiceItemDTO;
import com.evvelin.remoting.request.UserContactDTO;
import com.evvelin.util.BooleanWrapper;
import com.evvelin.util.MyhealthConnector;
import com.evvelin.util.Util;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BestPracticeSystem extends PMSSystem {

	private static final Logger logger = Logger.getLogger(BestPracticeSystem.class);
	/**
	 * Name of a preference read from the database in connect, not a key in the connection
	 * properties.
	 */
	private static final String PREF_APPT_LEN = "AppointmentLength";
	/**
	 * The remaining keys name optional connection properties; a missing one leaves its field null
	 * or, for the location id, falls back to the practice record.
	 */
	private static final String USE_LEGACY_PATH = "useLegacyPath";
	private static final String LOCATION_ID = "locationId";
	private static final String RECALL_START_TS = "recall.start.timestamp";
	private static final String MYHEALTH_CONNECTOR_ENDPOINT = "myhealth.connector.endpoint";
	private static final String PROP_REGISTRATION_SAVEFOLDER = "registration.saveFolder";
	/**
	 * Appointment type that cancelAppointment(int, List) refuses to cancel, answering -3 for it
	 * instead.
	 */
	private static final int APPT_TYPE_RECALL = 25;

	/**
	 * Created in connect; methods that query the database need connect to have run first.
	 */
	private BestPracticeDatabase db = null;
	/**
	 * Filled once by getLocation and then returned as is, so later changes to the practice record
	 * are not seen until a new instance is made.
	 */
	private PMSLocation practice = null;
	private String apiKey = null;
	/**
	 * Replaced in connect by the stored preference; getBookingsForDay passes it to the
	 * reserved-appointment query.
	 */
	private int practiceApptLen = 10;
	private boolean useLegacyPath = false;
	/**
	 * Location written on new appointments and used to filter the session and appointment queries
	 * in getBookingsForDay.
	 */
	private int locationId;
	/**
	 * When set, getRecalls starts its search window from this timestamp instead of the current
	 * time; it must parse with Util.ISO_TIMESTAMP_FORMAT.
	 */
	private String recallStartTs;
	/**
	 * Handed to the document queries and to MyhealthConnector.sendDocument; stays null when the
	 * property is absent.
	 */
	private String myhealthConnectorEndpoint;
	/**
	 * Passed to Util.getRegistrationPdfPath when a registration PDF is written.
	 */
	private String registrationSaveFolder;

	/**
	 * These two values are passed unchanged as the last two arguments of db.addService in
	 * addService.
	 */
	private static final String TOKEN = "YOUR_TOKEN_HERE";
	private static final String EXT_ID = "YOUR_EXT_ID_HERE";

	public BestPracticeSystem() {
		logger.info("Using Best Practice");
	}

	@Override
	public void setAPIKey(String key) {
		apiKey = key;
	}

	@Override
	public String getAPIKey() {
		return apiKey;
	}

	/**
	 * The order of steps matters: the database must be open before getLocation, and the practice
	 * must be loaded before the location-id fallback reads it. Any exception from opening the
	 * database or parsing the location id leaves connect and reaches the caller.
	 */
	@Override
	public void connect(Properties props) throws Exception {
		db = new BestPracticeDatabase(props.getProperty(PROP_JDBCDRIVERCLASS), props.getProperty(PROP_JDBCDRIVERCONNECT_URL), props.getProperty(PROP_SERVICENAME),
				props.getProperty(PROP_USERID), props.getProperty(PROP_PASSWORD));
		db.initAndConnect();
		// Get practice details and operating hours
		practice = getLocation();
		// The 0 passed here is given to the preference lookup along with the key; the result
		// replaces the default of 10.
		practiceApptLen = db.retrievePreferenceValue(PREF_APPT_LEN, 0);
		if (logger.isDebugEnabled()) {
			logger.info("Operating hours of practice");
			logger.info("Appt len = " + Util.timeInSecsToString(practiceApptLen));
		}

		// Makes sure the placeholder patient that addAppointment books unknown patients against
		// exists; true logs its id when it is already there. A failure here is logged inside and
		// returns -1, which connect does not check.
		createOnlinePatient(true);

		parseExcludedDoctors(props);

		if (props.getProperty(USE_LEGACY_PATH) != null) {
			// Boolean.valueOf gives true only for "true" in any case; every other text, such as
			// "yes", gives false.
			useLegacyPath = Boolean.valueOf(props.getProperty(USE_LEGACY_PATH));
			logger.info("Use Legacy Path = " + useLegacyPath);
		}

		// Integer.valueOf throws NumberFormatException on a non-numeric value, which ends connect;
		// without the property the practice's own location id is used.
		if (props.getProperty(LOCATION_ID) != null)
			locationId = Integer.valueOf(props.getProperty(LOCATION_ID));
		else
			locationId = practice.getLocationId();
		logger.info("Location Id = " + locationId);

		if (props.getProperty(RECALL_START_TS) != null) {
			recallStartTs = props.getProperty(RECALL_START_TS);
			logger.info("Recall start timestamp = " + recallStartTs);
		}
		else {
			// Each optional field is reset to null explicitly, so calling connect again with fewer
			// properties clears values left from an earlier call.
			recallStartTs = null;
		}

		if (props.getProperty(MYHEALTH_CONNECTOR_ENDPOINT) != null) {
			myhealthConnectorEndpoint = props.getProperty(MYHEALTH_CONNECTOR_ENDPOINT);
			logger.info("Connector endpoint = " + myhealthConnectorEndpoint);
		}
		else {
			myhealthConnectorEndpoint = null;
		}

		if (props.getProperty(PROP_REGISTRATION_SAVEFOLDER) != null) {
			registrationSaveFolder = props.getProperty(PROP_REGISTRATION_SAVEFOLDER);
			logger.info("Registration save folder = " + registrationSaveFolder);
		}
		else {
			registrationSaveFolder = null;
		}

	}

	/**
	 * Does nothing when connect never created db; the field is not cleared after closing.
	 */
	@Override
	public void disconnect() {
		if (db != null) {
			db.disconnect();
			logger.debug("Disconnected from database");
		}
	}

	/**
	 * Loads the practice on first use and caches it; an empty name is only warned about, and the
	 * record is still returned and cached.
	 */
	@Override
	public PMSLocation getLocation() {
		if (practice != null) return practice;

		practice = db.retrievePMSLocation();
		if (practice.getLocationName().length() == 0) logger.warn("Practice name is empty");
		logger.info(practice.toString());

		return practice;
	}

	/**
	 * Each PMSUser becomes a PractitionerDTO through toGP; the list follows Hashtable iteration
	 * order, which has no sorting, and doctors in excludedDoctors are left out by the query.
	 */
	@Override
	public List<PractitionerDTO> getPractitioners() {
		Hashtable<Integer, PMSUser> doctors = db.retrievePMSUsers(excludedDoctors);
		List<PractitionerDTO> doctorList = new Vector<PractitionerDTO>();
		Entry<Integer, PMSUser> e;

		Iterator<Entry<Integer, PMSUser>> entries = doctors.entrySet().iterator();
		while (entries.hasNext()) {
			e = entries.next();
			PMSUser usr = e.getValue();
			PractitionerDTO gp = toGP(usr);
			logger.info(gp.toString());
			doctorList.add(gp);
		}
		return doctorList;
	}

	/**
	 * Unlike getPractitioners, excludedDoctors is not passed here, so an excluded doctor can still
	 * be found by name or number.
	 */
	@Override
	public List<PractitionerDTO> findPractitioner(String firstName, String lastName, String providerNum, String prescriberNum) {
		Hashtable<Integer, PMSUser> doctors = db.findPMSUsers(firstName, lastName, providerNum, prescriberNum, null);
		List<PractitionerDTO> doctorList = new Vector<PractitionerDTO>();
		Entry<Integer, PMSUser> e;

		Iterator<Entry<Integer, PMSUser>> entries = doctors.entrySet().iterator();
		while (entries.hasNext()) {
			e = entries.next();
			PMSUser usr = e.getValue();
			PractitionerDTO gp = toGP(usr);
			logger.info(gp.toString());
			doctorList.add(gp);
		}
		return doctorList;
	}

	/**
	 * Books a slot for a patient found by name plus date of birth or mobile, or else against the
	 * online placeholder patient with the patient's details written into the reason. apptLen is in
	 * minutes and apptTime a clock string; both become seconds before reaching the database. A
	 * slot already taken gives CallbackHandlerException code 4, other database failures code 1. A
	 * practitionerId that is not a number or a time that does not parse throws those parsing
	 * exceptions directly rather than a CallbackHandlerException.
	 */
	@Override
	public int addAppointment(String practiceId, String practitionerId, PMSPatient patient, String apptDate, String apptTime, int apptLen, int apptType,
			String reason) throws CallbackHandlerException {
		String firstName = patient.getFirstName();
		String lastName = patient.getLastName();
		String medicareNum = patient.getMedicareNumber();
		// Stays 0 when checkPatient finds nobody; checkPatient also returns null when its lookup
		// fails, which takes the same placeholder path.
		int patientId = 0;

		PMSPatient searchedPatient = checkPatient(patient);
		if (searchedPatient != null) {
			patientId = searchedPatient.getId();
		}

		logger.info("addAppointment: Patient id = " + patientId);
		// Prefix used only for known patients; appointment type 29 adds a Telehealth tag to it.
		String apptReason = "[MyPractice App] ";
		if (apptType == 29)
			apptReason += "[Telehealth]";

		// For an unknown patient the prefix and tag are replaced, not kept: the reason becomes
		// first and last name, then "; " and the Medicare number, then "; Mob: " and the mobile,
		// each part only when non-empty.
		if (patientId < 1) {
			// createOnlinePatient(false) finds or makes the placeholder without logging an
			// existing one; a negative id means that step failed, reported as code 1.
			patientId = createOnlinePatient(false);
			if (patientId < 0) {
				String userMsg = "We have encountered a problem making your appointment. Please try again later.";
				logger.error(userMsg);
				throw new CallbackHandlerException(userMsg, 1);
			}

			apptReason = firstName + " " + lastName;
			if (medicareNum != null && medicareNum.length() > 0) apptReason += "; " + medicareNum;
			if (patient.getMobile() != null && !patient.getMobile().trim().isEmpty()) apptReason += "; Mob: " + patient.getMobile();
		}
		// A caller reason is appended after one space in both the known and unknown patient cases.
		if (reason != null && !reason.isEmpty())
			apptReason += (" " + reason);

		// Example: apptLen 15 gives 900 seconds.
		int duration = apptLen * 60;
		logger.debug("Appointment length is [" + duration + "]");

		// The parsed time becomes seconds since midnight for every database call below, for
		// example 09:30 gives 34200.
		LocalTime startTime = LocalTime.parse(apptTime, Util.ISO_TIME_FORMAT);
		logger.debug("Time argument = " + startTime + "; " + (startTime.toSecondOfDay() * 1000));

		try {
			int recordId = -1;
			// The booked-slot check runs before the insert so a taken slot produces the message
			// that the catch block maps to code 4.
			boolean isBooked = db.isAppointmentBooked(Integer.parseInt(practitionerId), apptDate, startTime.toSecondOfDay());
			if (isBooked) {
				logger.error("Appointment already exists with practitioner");
				// The catch block recognises this case by the start of the message, so changing
				// the text here turns code 4 into the generic code 1.
				throw new SQLException("An appointment with practitioner already exists");
			}

			recordId = db.addPMSAppointmentEx(apptDate, startTime.toSecondOfDay(), apptType, duration, Integer.parseInt(practitionerId),
					patientId, apptReason, 0, locationId);
			logger.info("Appt record id = " + recordId);
			return recordId;
		}
		catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);

			try {
				// testApptQuery runs only to log more detail after a failure; its own SQLException
				// is logged and swallowed, and the method still throws the mapped error below.
				db.testApptQuery(apptDate, startTime.toSecondOfDay(), duration, Integer.parseInt(practitionerId), patientId, 0);
			}
			catch (SQLException e) {
				logger.error(ex.getMessage(), e);
			}

			Integer errorCode = 1;
			String userMsg = "We are sorry but an error was encountered making your appointment. Please try again later or try another appointment slot.";
			if (ex.getMessage().startsWith("An appointment with practitioner")) {
				errorCode = 4;
				userMsg = "Your appointment slot has been taken. Please try another appointment slot.";
			}
			throw new CallbackHandlerException(userMsg, errorCode);
		}
	}

	/**
	 * Books for a known patient id and a practitioner looked up by provider number, unlike
	 * addAppointment, which matches patients by details and takes a user id. No booked-slot check
	 * is made here, and the reason goes to the database unchanged. Only SQLException is turned
	 * into the generic message; the not-found exceptions and parsing failures keep their own
	 * messages.
	 */
	@Override
	public int addAppointmentEx(AppointmentExtDTO apptRequest) throws Exception {
		String apptDate = apptRequest.getDate();
		String apptTime = apptRequest.getTime();
		// Example: 20 minutes gives 1200 seconds.
		int apptDuration = apptRequest.getDurationInMins() * 60;
		int apptType = Integer.valueOf(apptRequest.getAppointmentType());

		LocalTime startTime = LocalTime.parse(apptTime, Util.ISO_TIME_FORMAT);
		logger.debug("Time argument = " + startTime + "; " + (startTime.toSecondOfDay() * 1000));

		PMSPatient patient = db.retrievePatientById((int) apptRequest.getPatientId());
		if (patient == null) {
			String errMsg = "We have encountered a problem making your appointment. Patient not found.";
			logger.error(errMsg);
			throw new Exception(errMsg);
		}

		// The provider number is the third search argument; every other criterion is null.
		Hashtable<Integer, PMSUser> users = db.findPMSUsers(null, null, apptRequest.getPractitionerId(), null, null);
		if (users.isEmpty()) {
			String errMsg = "Practitioner not found - " + apptRequest.getPractitionerId();
			logger.error(errMsg);
			throw new Exception(errMsg);
		}

		try {
			// When several users share the provider number, the first element of the Hashtable
			// enumeration is booked, which is not a defined choice. getCreatedByUserId must hold a
			// number, or Integer.valueOf throws NumberFormatException.
			int recordId = db.addPMSAppointmentEx(apptDate, startTime.toSecondOfDay(), apptType, apptDuration, users.elements().nextElement().getUserId(),
					patient.getId(), apptRequest.getReason(), Integer.valueOf(apptRequest.getCreatedByUserId()), locationId);
			logger.info("Appt record id = " + recordId);
			logger.info("Created appointment for " + patient.getFirstName() + " " + patient.getLastName() + " on " + apptDate + "; " + apptTime
					+ " with practitioner [" + users.elements().nextElement().getUserId() + "]");
			return recordId;
		}
		catch (SQLException ex) {
			String errMsg = "An error was encountered making your appointment";
			logger.error(ex.getMessage(), ex);
			throw new Exception(errMsg);
		}
	}

	/**
	 * Appends the request's reason and comment to the stored ones with one space, for example
	 * stored "Flu" plus "Follow-up" gives "Flu Follow-up". Each other request field is parsed when
	 * present and passed as null when absent. Returns the appointment id when exactly one row
	 * changed, otherwise the row count from the database.
	 */
	@Override
	public int updateAppointment(AppointmentExtDTO apptRequest) throws Exception {
		try {
			PMSAppointment appt = db.getAppointmentDetails((int) apptRequest.getId());
			// The id is compared as well as nullness, so a record returned for a different id is
			// treated as not found; that exception is not an SQLException and leaves the method
			// with its own message.
			if (appt == null || appt.getApptId() != apptRequest.getId()) {
				String errMsg = "Appointment for update not found - " + apptRequest.getId();
				logger.error(errMsg);
				throw new Exception(errMsg);
			}

			String updatedReason = appt.getReason();
			String updatedComment = appt.getComment();
			if (apptRequest.getReason() != null) {
				updatedReason = (updatedReason != null ? updatedReason + " " : "") + apptRequest.getReason();
			}
			if (apptRequest.getComment() != null) {
				updatedComment = (updatedComment != null ? updatedComment + " " : "") + apptRequest.getComment();
			}
			int res = db.updateAppointment(appt.getApptId(),
					apptRequest.getAppointmentCode() != null ? Integer.valueOf(apptRequest.getAppointmentCode()) : null,
					apptRequest.getAppointmentType() != null ? Integer.valueOf(apptRequest.getAppointmentType()) : null, updatedReason, updatedComment,
					apptRequest.isUrgent() != null ? apptRequest.isUrgent() : null,
					apptRequest.getCreatedByUserId() != null ? Integer.valueOf(apptRequest.getCreatedByUserId()) : null,
					apptRequest.getUpdatedByUserId() != null ? Integer.valueOf(apptRequest.getUpdatedByUserId()) : null);
			if (res != 1) {
				return res;
			}

			logger.info("Updated appointment - " + appt.getApptId());
			return appt.getApptId();
		}
		catch (SQLException ex) {
			String errMsg = "An error was encountered updating your appointment";
			logger.error(ex.getMessage(), ex);
			throw new Exception(errMsg);
		}
	}

	/**
	 * Confirms the appointment exists, then cancels it by id and returns the requested id; the
	 * result of cancelAppointmentById is not checked. getUpdatedByUserId must hold a number.
	 */
	@Override
	public int deleteAppointment(AppointmentExtDTO apptRequest) throws Exception {
		try {
			PMSAppointment appt = db.getAppointmentDetails((int) apptRequest.getId());
			if (appt == null || appt.getApptId() != apptRequest.getId()) {
				String errMsg = "Appointment for cancellation not found - " + apptRequest.getId();
				logger.error(errMsg);
				throw new Exception(errMsg);
			}

			db.cancelAppointmentById((int) apptRequest.getId(), Integer.valueOf(apptRequest.getUpdatedByUserId()));
			logger.info("Cancelled appointment - " + appt.getApptId());
			return (int) apptRequest.getId();
		}
		catch (SQLException ex) {
			String errMsg = "An error was encountered cancelling your appointment";
			logger.error(ex.getMessage(), ex);
			throw new Exception(errMsg);
		}
	}

	/**
	 * Finds the patient with the relaxed name and Medicare lookup, then cancels the booking that
	 * matches date, start seconds, length in seconds and practitioner. When apptTime is null the
	 * patient check still runs but nothing is cancelled and the method returns normally.
	 */
	@Override
	public void cancelAppointment(String practiceId, String practitionerId, PMSPatient patient, String apptDate, String apptTime, int apptLen)
			throws Exception {
		String firstName = patient.getFirstName();
		String lastName = patient.getLastName();
		String medicareNum = patient.getMedicareNumber();

		BooleanWrapper moreThanOnePatient = new BooleanWrapper(false);
		// The lookup matches the first four characters of the Medicare number, so a missing or
		// shorter one finds no patient. Code 3 marks an unknown patient and code 4 a database failure.
		boolean medicareUsable = medicareNum != null && medicareNum.length() >= 4;
		// Unlike checkPatient, the several-matches flag is not consulted here, so the relaxed
		// lookup's id is used as it is.
		int patientId = medicareUsable ? db.retrievePatientIdRelaxed(firstName, lastName, medicareNum, moreThanOnePatient) : -1;
		if (patientId == -1) {
			String errorMsg = "A patient record for " + firstName + " " + lastName + " with medicare number beginning with " + (medicareUsable ? medicareNum.substring(0, 4) : medicareNum)
					+ ", was not found at this practice.";
			logger.warn(errorMsg);
			String userMsg = errorMsg + " Online cancellation is only available for existing patients at this practice.";
			throw new CallbackHandlerException(userMsg, 3);
		}

		// Example: apptLen 15 gives 900 seconds.
		int duration = apptLen * 60;
		logger.debug("Appointment length is [" + apptLen + "]");
		if (apptTime != null) {
			LocalTime startTime = LocalTime.parse(apptTime, Util.ISO_TIME_FORMAT);
			logger.debug("Time argument = " + startTime + "; " + (startTime.toSecondOfDay()));

			try {
				db.cancelPMSAppointment(apptDate, startTime.toSecondOfDay(), duration, Integer.parseInt(practitionerId), patientId, 0);
			}
			catch (SQLException ex) {
				logger.error(ex.getMessage(), ex);
				String userMsg = "We are sorry but an error was encountered cancelling your appointment. Please try again later.";
				throw new CallbackHandlerException(userMsg, 4);
			}
		}
	}

	/**
	 * Returns -1 when no appointment has this record id, -3 for a recall appointment, or else the
	 * database's cancel result; cancelDate is passed through untouched.
	 */
	@Override
	public int cancelAppointment(int recordId, List<String> cancelDate) throws Exception {
		int retVal = -1;
		PMSAppointment appt = db.getAppointmentDetails(recordId);
		if (appt != null) {
			// Recall appointments are not cancelled here
			if (appt.getApptType() == APPT_TYPE_RECALL) retVal = -3;
			else {
				// The return code comes straight from the database call, so its meaning is set
				// there.
				retVal = db.cancelAppointmentByRecordId(recordId, cancelDate);
				logger.debug("Cancel appt return code = " + retVal);
			}
		}
		return retVal;
	}

	/**
	 * Returns the database's arrival result; whether the relink succeeded does not change that
	 * result.
	 */
	@Override
	public int arriveAppointment(int recordId, int patientId) {
		try {
			if (patientId > 0) {
				// The appointment is relinked only when a patient record with that id is found;
				// otherwise it is arrived without changing the patient. Any exception returns 0.
				PMSPatient patient = db.retrievePatientById(patientId);
				if (patient != null && patient.getId() == patientId) updateAppointmentPatient(recordId, patientId);
			}
			return db.arriveAppointment(recordId);
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * A negative database result means the appointment was not relinked; an exception returns 0,
	 * which callers cannot tell apart from a database result of 0.
	 */
	@Override
	public int updateAppointmentPatient(int recordId, int patientId) {
		try {
			int ret = db.updateAppointmentPatient(recordId, patientId);
			if (ret < 0) {
				logger.error("Could not re-link appt [" + recordId + "] to patient [" + patientId + "]");
			}
			else {
				logger.info("Re-linked appt [" + recordId + "] to patient [" + patientId + "]");
			}

			return ret;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * Returns null both when no record matches and when the lookup throws.
	 */
	@Override
	public PMSAppointment getAppointment(int recordId) {
		try {
			return db.getAppointmentDetails(recordId);
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * searchWindow is in hours either side of the current time of day; for example a window of 2
	 * at 10:00 (36000) searches 28800 to 43200 seconds. The bounds do not wrap past midnight, so
	 * lowTime can be negative and highTime can pass 86400, and only today's date is searched.
	 */
	@Override
	public PMSAppointment findUpcomingApptByPatient(String firstName, String lastName, String dob, int searchWindow) {
		LocalDate today = LocalDate.now();
		LocalTime currentTime = LocalTime.now();

		int lowTime = currentTime.toSecondOfDay() - (searchWindow * 3600);
		int highTime = currentTime.toSecondOfDay() + (searchWindow * 3600);
		return db.findUpcomingApptByPatient(firstName, lastName, dob, today.format(Util.ISO_DATE_FORMAT), lowTime, highTime);
	}

	@Override
	public int findNumApptsAhead(String apptDate, int userId) {
		return db.findNumberApptsAhead(apptDate, userId);
	}

	private void printSchedule(Map<Integer, Boolean> daySchedule) {
		if (logger.isDebugEnabled()) {
			logger.debug("Appts for the day");
			Entry<Integer, Boolean> e;
			Iterator<Entry<Integer, Boolean>> it = daySchedule.entrySet().iterator();

			while (it.hasNext()) {
				e = it.next();
				logger.debug(Util.timeInSecsToString(e.getKey()) + "; " + (e.getValue() ? "Available" : "Not Available"));
			}
		}
	}

	/**
	 * Builds a list of slot maps, each mapping a slot start in seconds to its length in seconds,
	 * from the doctor's extra sessions and the regular sessions that apply to the date. Each
	 * booking then removes the slots it overlaps, and what remains fills availableTimes. The day's
	 * bookings are returned whether or not they matched a slot. When the practice or the doctor is
	 * away, availableTimes is cleared and an empty list returned.
	 */
	@Override
	public List<PMSAppointment> getBookingsForDay(String day, String practitionerId, List<AvailableBookingTimeDTO> availableTimes) {
		if (logger.isDebugEnabled()) {
			logger.debug("BookingsForDay: " + day + "; Practitioner: " + practitionerId);
		}
		// day must match Util.ISO_DATE_FORMAT; formatting it back gives the string compared with
		// the database dates below.
		LocalDate requestedDate = LocalDate.parse(day, Util.ISO_DATE_FORMAT);

		// A null practitionerId becomes 0, the same id used below for the practice as a whole, so
		// the doctor queries then run for user 0.
		int doctorId = practitionerId != null ? Integer.parseInt(practitionerId) : 0;
		String requestedDateStr = requestedDate.format(Util.ISO_DATE_FORMAT);
		// Sunday = 1 ... Saturday = 7
		int dayOfWeek = requestedDate.getDayOfWeek().getValue() % 7 + 1;
		logger.debug("Day of week is " + dayOfWeek);

		List<PMSAppointment> bookings = new ArrayList<PMSAppointment>();

		// Each map is one schedule segment; bookings are removed segment by segment and the free
		// times are read out in segment order.
		ArrayList<LinkedHashMap<Integer, Integer>> daySchedule = new ArrayList<LinkedHashMap<Integer, Integer>>();

		// User id 0 stands for the practice in the days-away lookup.
		int practiceUserId = 0;
		String dayAwayStartDate = db.retrieveDaysAwayByUserId(practiceUserId, requestedDateStr);
		if (dayAwayStartDate != null) {
			logger.debug("Practice closed start date = " + dayAwayStartDate);
			// ISO dates of equal width compare correctly as strings; a requested date on or after
			// the returned start date counts as closed.
			if (requestedDateStr.compareTo(dayAwayStartDate) >= 0) {
				logger.debug("No available slots. Practice is closed.");
				// availableTimes is cleared before each early return so a caller reusing the list
				// sees no slots from an earlier call.
				availableTimes.clear();
				return new ArrayList<PMSAppointment>();
			}
		}
		String doctorDayAwayStartDate = db.retrieveDaysAwayByUserId(doctorId, requestedDateStr);
		if (doctorDayAwayStartDate != null) {
			logger.debug("Doctor away start date = " + doctorDayAwayStartDate);
			if (requestedDateStr.compareTo(doctorDayAwayStartDate) >= 0) {
				logger.debug("No available slots. Doctor is away.");
				availableTimes.clear();
				return new ArrayList<PMSAppointment>();
			}
		}

		List<PMSSession> extraSessions = db.getExtraSessionsByUserId(doctorId, requestedDateStr, locationId);
		LinkedHashMap<Integer, Integer> extraSessSchedule = null;
		if (extraSessions != null && extraSessions.size() > 0) {
			// One map collects slots from every extra session and is added to daySchedule once per
			// session, so daySchedule can hold the same map more than once.
			extraSessSchedule = new LinkedHashMap<Integer, Integer>();
			Iterator<PMSSession> it = extraSessions.iterator();
			while (it.hasNext()) {
				PMSSession sess = it.next();
				int workTime = sess.getStartTime();
				int endTime = sess.getEndTime();
				int len = sess.getLength();

				// Slots start every len seconds from the start time while before endTime. For
				// example, start 32400, end 34200, length 900 gives 32400 and 33300. A length of 0
				// would never advance workTime, so lengths must be positive.
				while (workTime < endTime) {
					extraSessSchedule.put(workTime, len);
					workTime += len;
				}
				daySchedule.add(extraSessSchedule);
			}
			logger.debug("extraSessSchedule -------------------> " + extraSessSchedule.keySet().toString());
			logger.debug("Schedule with extra sessions");
		}

		// Regular sessions are looked up by the weekday number computed above as well as by date
		// and location.
		List<PMSSession> doctorsSessions = db.getSessionsByUserId(doctorId, dayOfWeek, requestedDateStr, locationId);
		if (doctorsSessions != null && doctorsSessions.size() > 0) {
			// A fresh map is made after each session that is used, so each regular session gets
			// its own segment; a session skipped by the cycle test leaves the map for the next
			// session.
			LinkedHashMap<Integer, Integer> sessSchedule = new LinkedHashMap<Integer, Integer>();
			Iterator<PMSSession> it = doctorsSessions.iterator();
			while (it.hasNext()) {
				PMSSession sess = it.next();
				int weeks = sess.getWeeks();
				String cycleDate = sess.getCycleDate();
				int cycleWeek = sess.getCycleWeek();
				int workTime = sess.getStartTime();
				int endTime = sess.getEndTime();
				int len = sess.getLength();

				boolean useSession = true;
				// A session with no cycle date applies every week.
				if (cycleDate != null) {
					LocalDate cycleStartDate = LocalDate.parse(cycleDate, Util.ISO_DATE_FORMAT);
					if (!cycleStartDate.isAfter(requestedDate)) {
						long numTotalDays = ChronoUnit.DAYS.between(cycleStartDate, requestedDate);
						int numDaysInCycle = weeks * 7;
						// Sessions with a cycle date repeat every `weeks` weeks and apply only in
						// cycleWeek. Example: weeks = 2, requested date 15 days after the cycle
						// date gives 15 % 14 = 1, 1 / 7 = 0, week 1, as is the cycle date itself. A
						// date before the cycle date always uses the session. weeks must be
						// positive when a cycle date is set, or the modulo divides by zero.
						long weekNum = (numTotalDays % numDaysInCycle) / 7 + 1;
						// Example: with weeks = 2 and cycleWeek = 2, a date 10 days after the
						// cycle date gives 10 % 14 = 10, 10 / 7 = 1, week 2, so the session is
						// used.
						if (weekNum == cycleWeek)
							useSession = true;
						else
							useSession = false;
					}
				}

				if (useSession) {
					while (workTime < endTime) {
						// Slots already covered by an extra session are skipped
						if (extraSessSchedule != null && extraSessSchedule.containsKey(workTime)) {
							// A regular slot whose start is already an extra-session slot is not
							// added, and workTime jumps by the longer of the two lengths. Example:
							// regular length 600 with an extra slot at 32400 of length 900 moves
							// on to 33300; an extra length of 300 moves on to 33000.
							int sessionLength = extraSessSchedule.get(workTime);
							if (sessionLength > len) {
								workTime += sessionLength;
								continue;
							}
							workTime += len;
							continue;
						}

						sessSchedule.put(workTime, len);
						workTime += len;
					}
					daySchedule.add(sessSchedule);
					sessSchedule = new LinkedHashMap<Integer, Integer>();
				}
			}

			logger.debug("Schedule with normal sessions");
		}
		else {
			logger.debug("No sessions for today");
		}

		// Reserved appointments are added only when the requested date is not today, so on the day
		// itself they no longer block slots.
		List<PMSAppointment> reservedBookings = db.getReservedAppointments(doctorId, dayOfWeek, practiceApptLen);

		// The list returned for the date must accept addAll, as the reserved bookings are appended
		// to it.
		List<PMSAppointment> dayAppts = db.getPMSAppointmentsForDate(doctorId, requestedDateStr, locationId);
		String actualTodayDate = LocalDate.now().format(Util.ISO_DATE_FORMAT);
		if (!requestedDateStr.equalsIgnoreCase(actualTodayDate)) {
			dayAppts.addAll(reservedBookings);
		}

		// Remembers the slot length removed at each booking start, so a later segment that lacks
		// that start can still remove the booking's following slots.
		HashMap<Integer, Integer> removedApptTime = new HashMap<Integer, Integer>();

		if (dayAppts.size() > 0) {
			Iterator<PMSAppointment> it = dayAppts.iterator();
			while (it.hasNext()) {
				PMSAppointment appt = it.next();
				int apptTime = appt.getApptTime();
				int duration = appt.getApptLen();

				bookings.add(appt);

				for (int i = 0; i < daySchedule.size(); i++) {
					LinkedHashMap<Integer, Integer> scheduleSegment = daySchedule.get(i);

					// Case 1, the booking starts on a slot of this segment: that slot and the
					// following ones within the booking's length, at steps of the slot length, are
					// removed. Example: slots of 600 and a booking at 36000 for 1200 remove 36000
					// and 36600; the loop stops at l = 1200.
					if (scheduleSegment.containsKey(apptTime)) {
						Integer len = scheduleSegment.get(apptTime);
						scheduleSegment.remove(apptTime);
						removedApptTime.put(apptTime, len);
						for (int l = len; l < duration; l += len) {
							scheduleSegment.remove(apptTime + l);
						}
					}
					else if (removedApptTime.containsKey(apptTime)) {
						// Case 2, another segment had a slot at this start: its length sets the
						// steps used to remove this segment's slots that fall inside the booking.
						int len = removedApptTime.get(apptTime);
						for (int l = len; l < duration; l += len) {
							if (scheduleSegment.containsKey(apptTime + l)) scheduleSegment.remove(apptTime + l);
						}

					}
					else {
						// Case 3, the booking starts between slots of this segment, and no segment
						// so far had a slot at its start.
						int afterEndOfApptTime = apptTime + duration;
						int beforeStartOfApptTime = apptTime - duration;
						int startApptTime = apptTime;

						// If a slot starts exactly when the appointment ends, remove the slots
						// before it that overlap the appointment, stepping back from the end by
						// that slot's length.
						if (scheduleSegment.containsKey(apptTime + duration)) {
							// Example: a booking at 36450 for 450 ends at 36900; with a slot of
							// length 600 starting there, the walk begins at 36300, removes it and
							// stops at 35700, which is not above 35850.
							int len = scheduleSegment.get(afterEndOfApptTime);
							int sessionAfterStartApptTime = afterEndOfApptTime - len;
							while (sessionAfterStartApptTime > apptTime - len) {
								if (scheduleSegment.containsKey(sessionAfterStartApptTime)) {
									scheduleSegment.remove(sessionAfterStartApptTime);
								}
								sessionAfterStartApptTime -= len;
							}
						}
						else {
							// Otherwise slot starts are probed on a 300-second grid through the
							// booking start, stepping back while above apptTime - duration and
							// then forward to the booking's end. Example: a booking at 36100 for
							// 600 probes 35800, 36100 and 36400; a slot start off that grid is not
							// found.
							while (startApptTime > beforeStartOfApptTime) {
								if (scheduleSegment.containsKey(startApptTime)) {
									scheduleSegment.remove(startApptTime);
								}
								startApptTime = startApptTime - 300;
							}
							while (startApptTime < afterEndOfApptTime) {
								startApptTime = startApptTime + 300;
								if (scheduleSegment.containsKey((startApptTime))) {
									scheduleSegment.remove(startApptTime);
								}
							}
						}

					}
				}
			}
		}
		// The caller's list is emptied and then filled with this call's free slots only.
		availableTimes.clear();

		// The set keeps segment order and drops repeated entries only as far as
		// AvailableBookingTimeDTO's equals and hashCode treat them as equal.
		LinkedHashSet<AvailableBookingTimeDTO> linkedAvailTimes = new LinkedHashSet<AvailableBookingTimeDTO>();
		for (int i = 0; i < daySchedule.size(); i++) {
			LinkedHashMap<Integer, Integer> scheduleSegment = daySchedule.get(i);

			Iterator<Entry<Integer, Integer>> it = scheduleSegment.entrySet().iterator();

			if (it.hasNext()) {
				Entry<Integer, Integer> slot = it.next();
				while (slot != null) {
					Integer slotStart = slot.getKey();
					Integer slotLength = slot.getValue();
					AvailableBookingTimeDTO availTimePeriod = new AvailableBookingTimeDTO();
					availTimePeriod.setResourceId(practitionerId);
					availTimePeriod.setDate(requestedDateStr);
					availTimePeriod.setStartTime(Util.timeInSecsToString(slotStart));
					// The end time is start plus the slot length, for example 32400 and 900 give
					// the strings for 09:00 and 09:15.
					availTimePeriod.setEndTime(Util.timeInSecsToString(slotStart.intValue() + slotLength.intValue()));

					linkedAvailTimes.add(availTimePeriod);

					slot = it.hasNext() ? it.next() : null;
				}
			}
		}
		if (!linkedAvailTimes.isEmpty()) {
			availableTimes.addAll(linkedAvailTimes);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Available times:");
			for (int i = 0; i < availableTimes.size(); i++) {
				AvailableBookingTimeDTO dto = availableTimes.get(i);
				logger.trace("Available Time (" + dto.getDate() + ") [" + dto.getStartTime() + "-" + dto.getEndTime() + "]");
			}
			logger.trace("Bookings:");
			for (int i = 0; i < bookings.size(); i++) {
				logger.trace(bookings.get(i).toString());
			}
		}

		return bookings;
	}

	/**
	 * The user id becomes the practitioner id as a string, and the surname becomes lastName.
	 */
	private PractitionerDTO toGP(PMSUser usr) {
		PractitionerDTO gp = new PractitionerDTO();
		gp.setId(String.valueOf(usr.getUserId()));
		gp.setTitle(usr.getTitle());
		gp.setFirstName(usr.getFirstName());
		gp.setLastName(usr.getSurname());
		gp.setPreferredName(usr.getPreferredName());
		gp.setDiscipline(usr.getDiscipline());
		gp.setProviderNumber(usr.getProviderNumber());
		gp.setPrescriberNumber(usr.getPrescriberNumber());
		gp.setMobile(usr.getMobile());
		gp.setRegistrationNumber(usr.getRegistrationNumber());

		return gp;
	}

	/**
	 * Runs getBookingsForDay for each doctor not excluded, each with its own free-time list. A
	 * doctor is added to doctorList, and their free times to availableTimes, only when at least
	 * one slot is free, while every doctor's bookings are returned. The caller's lists are
	 * appended to, not cleared, and failures from getBookingsForDay are not caught here.
	 */
	@Override
	public List<PMSAppointment> getAllBookingsForDay(String day, List<AvailableBookingTimeDTO> availableTimes, List<PractitionerDTO> doctorList) {
		List<PMSAppointment> allBookingsForDay = new ArrayList<PMSAppointment>();
		Hashtable<Integer, PMSUser> doctors = db.retrievePMSUsers(excludedDoctors);
		Entry<Integer, PMSUser> e;

		Iterator<Entry<Integer, PMSUser>> entries = doctors.entrySet().iterator();
		while (entries.hasNext()) {
			e = entries.next();
			String doctorId = String.valueOf(e.getKey());
			PMSUser usr = e.getValue();
			List<AvailableBookingTimeDTO> availableTimesInt = new Vector<AvailableBookingTimeDTO>();
			List<PMSAppointment> bookings = getBookingsForDay(day, doctorId, availableTimesInt);
			if (availableTimesInt.size() != 0) {
				PractitionerDTO gp = toGP(usr);
				doctorList.add(gp);
				availableTimes.addAll(availableTimesInt);
			}

			allBookingsForDay.addAll(bookings);
		}

		return allBookingsForDay;
	}

	/**
	 * Adds the next-of-kin and emergency-contact rows first, taking each new id from
	 * getLatestNextOfKinId, then the patient with the next-of-kin id, and finally links the
	 * emergency contact with updatePatientEc. Returns the new patient id, or 0 when any step
	 * throws; rows added before the failing step are left in place.
	 */
	@Override
	public int createPatient(PMSPatient patient) {
		try {
			int nokId = 0;
			int ecId = 0;
			int patientId;

			if (patient.getNokFirstName() != null) {
				int added = db.addNextOfKin(0, patient.getNokFirstName(), patient.getNokLastName(), null, null, null, patient.getNokPhone(),
						patient.getNokRelationship());
				// addPatient reads patient.getNokId(), so when no next-of-kin row is added the id
				// already on the patient is used.
				if (added == 1) {
					nokId = db.getLatestNextOfKinId();
					patient.setNokId(nokId);
					logger.info("Create NOK with id = " + nokId);
				}
			}
			if (patient.getEcFirstName() != null) {
				int added = db.addNextOfKin(0, patient.getEcFirstName(), patient.getEcLastName(), null, null, null, patient.getEcPhone(),
						patient.getEcRelationship());
				if (added == 1) {
					ecId = db.getLatestNextOfKinId();
					patient.setEcId(ecId);
					logger.info("Create EC with id = " + ecId);
				}
			}

			// A null date of birth is stored as null, and the mobile goes through
			// Util.formatMobile before storage.
			patientId = db.addPatient(patient.getTitleCode(), patient.getFirstName(), patient.getMiddleName(), patient.getLastName(),
					patient.getPreferredName(), patient.getAddress1(), patient.getAddress2(), patient.getCity(), patient.getPostcode(),
					patient.getDateOfBirth() != null ? Date.valueOf(patient.getDateOfBirth()) : null, patient.getSex(), patient.getEthnicCode(),
					patient.getHomePhone(), Util.formatMobile(patient.getMobile()), patient.getMedicareNumber(), patient.getMedicareLineNum(),
					patient.getMedicareExpiry(), patient.getEmail(), patient.getPensionCode(), patient.getPensionNumber(), patient.getPensionExpiry(),
					patient.getDvaCode(), patient.getDvaNumber(), patient.getSmsConsent(), patient.getNokId());
			logger.info("Added patient with id = " + patientId);
			// Runs even when no emergency contact was added, passing 0 as the contact id.
			db.updatePatientEc(patientId, ecId);
			logger.info("Updated patient record with EC - " + ecId);

			return patientId;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return 0;
	}

	/**
	 * Adds a new emergency-contact row when a name is given, then rewrites the patient and relinks
	 * the contact, passing 0 when none was added. Date.valueOf needs a non-null date of birth; a
	 * null one throws, which is caught and gives 0. The mobile is stored as given, without
	 * Util.formatMobile.
	 */
	@Override
	public int updatePatient(PMSPatient patient) {
		try {
			int ecId = 0;
			if (patient.getEcFirstName() != null) {
				int added = db.addNextOfKin(0, patient.getEcFirstName(), patient.getEcLastName(), null, null, null, patient.getEcPhone(),
						patient.getEcRelationship());
				if (added == 1) {
					ecId = db.getLatestNextOfKinId();
					patient.setEcId(ecId);
					logger.info("Create EC with id = " + ecId);
				}
			}

			db.updatePatient(patient.getId(), patient.getTitleCode(), patient.getFirstName(), patient.getMiddleName(), patient.getLastName(),
					patient.getPreferredName(), patient.getAddress1(), patient.getAddress2(), patient.getCity(), patient.getPostcode(),
					Date.valueOf(patient.getDateOfBirth()), patient.getSex(), patient.getEthnicCode(), patient.getMobile(),
					patient.getMedicareNumber(), patient.getMedicareLineNum(), patient.getMedicareExpiry(), patient.getEmail(), patient.getPensionCode(),
					patient.getPensionNumber(), patient.getPensionExpiry(), patient.getDvaCode(), patient.getDvaNumber(), patient.getSmsConsent(),
					patient.getNokId());
			db.updatePatientEc(patient.getId(), ecId);
			logger.info("Updated patient record with EC - " + ecId);

			return patient.getId();
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return 0;
	}

	/**
	 * Returns 0 in every case, so callers cannot learn from the result whether the update
	 * happened.
	 */
	@Override
	public int updatePatientInsurerNotes(int patientId, PatientExtDTO patientDto) {
		try {

			db.updatePatientInsurerNotes(patientId, patientDto);

		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return 0;
	}

	/**
	 * Returns 0 in every case; failures are only logged.
	 */
	@Override
	public int deletePatient(PMSPatient patient) {

		try {

			db.deletePatient(patient);

		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return 0;
	}

	/**
	 * Looks the placeholder patient up by its fixed names; a negative result means it is absent,
	 * so it is added with blank fields and looked up again to get its id. Returns that id, a
	 * negative value if the second lookup still finds nothing, or -1 when an exception is thrown.
	 */
	public int createOnlinePatient(boolean logMsg) {
		try {
			int ret = db.retrievePatientByName(OP_FIRST_NAME, OP_SURNAME);
			if (ret < 0) {
				db.addPatient(0, OP_FIRST_NAME, null, OP_SURNAME, "", null, null, null, null, null, null, 0, null, null, null, null, null, null, 0, null,
						null, 0, null, 0, 0);
				logger.info("Online patient created");
				ret = db.retrievePatientByName(OP_FIRST_NAME, OP_SURNAME);
				logger.info("Online patient ID = " + ret);
			}
			else {
				if (logMsg) logger.info("Online patient already created. ID = " + ret);
			}

			return ret;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return -1;
	}

	/**
	 * The relaxed lookup runs first; only when it reports several matches is the exact lookup used
	 * instead. An id of 0 or less, or an exception, gives false.
	 */
	@Override
	public boolean checkPatient(String firstName, String lastName, String medicareNum) {
		try {
			BooleanWrapper moreThanOnePatient = new BooleanWrapper(false);
			int pId = db.retrievePatientIdRelaxed(firstName, lastName, medicareNum, moreThanOnePatient);
			logger.info("First pId = " + pId);
			if (moreThanOnePatient.isBoolVal()) {
				pId = db.retrievePatientId(firstName, lastName, medicareNum);
				logger.info("Second pId = " + pId);
			}
			if (pId <= 0) {
				return false;
			}

			logger.info("Check Patient id = " + pId);
			return true;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return false;

	}

	/**
	 * Same two-step lookup as checkPatient, returning the patient id, or 0 when nobody matches or
	 * the lookup throws.
	 */
	@Override
	public int checkPatientEx(String firstName, String lastName, String medicareNum) {
		try {
			BooleanWrapper moreThanOnePatient = new BooleanWrapper(false);
			int pId = db.retrievePatientIdRelaxed(firstName, lastName, medicareNum, moreThanOnePatient);
			logger.info("First pId = " + pId);
			if (moreThanOnePatient.isBoolVal()) {
				pId = db.retrievePatientId(firstName, lastName, medicareNum);
				logger.info("Second pId = " + pId);
			}
			if (pId <= 0) {
				return 0;
			}

			logger.info("Check Patient Ex id = " + pId);
			return pId;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return 0;

	}

	/**
	 * Matches on first and last name plus the date of birth, or the mobile only when no date of
	 * birth is given; any Medicare number on the input is not copied. Returns null when nobody
	 * matches or the lookup throws; addAppointment relies on this.
	 */
	@Override
	public PMSPatient checkPatient(PMSPatient pmsPatient) {
		try {
			PMSPatient patientLite = new PMSPatient();
			patientLite.setFirstName(pmsPatient.getFirstName());
			patientLite.setLastName(pmsPatient.getLastName());
			if (pmsPatient.getDateOfBirth() != null) {
				patientLite.setDateOfBirth(pmsPatient.getDateOfBirth());
			}
			else if (pmsPatient.getMobile() != null) {
				patientLite.setMobile(pmsPatient.getMobile());
			}

			return db.retrievePatientByNameDOBMedicare(patientLite);
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return null;
	}

	/**
	 * Unlike checkPatient, both date of birth and mobile are copied when present, so a match must
	 * fit both.
	 */
	@Override
	public PMSPatient checkPatientStrict(PMSPatient pmsPatient) {
		try {
			PMSPatient patientLite = new PMSPatient();
			patientLite.setFirstName(pmsPatient.getFirstName());
			patientLite.setLastName(pmsPatient.getLastName());
			if (pmsPatient.getDateOfBirth() != null) {
				patientLite.setDateOfBirth(pmsPatient.getDateOfBirth());
			}
			if (pmsPatient.getMobile() != null) {
				patientLite.setMobile(pmsPatient.getMobile());
			}

			return db.retrievePatientByNameDOBMedicare(patientLite);
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return null;
	}

	/**
	 * Date of birth and mobile are always copied, null or not; the Medicare number is used only
	 * with its line number, and the first name is copied together with the last name even when it
	 * is null.
	 */
	@Override
	public PMSPatient checkPatientRelaxed(PMSPatient pmsPatient) {
		try {

			PMSPatient patientLite = new PMSPatient();
			patientLite.setDateOfBirth(pmsPatient.getDateOfBirth());
			patientLite.setMobile(pmsPatient.getMobile());
			if (pmsPatient.getMedicareNumber() != null && pmsPatient.getMedicareLineNum() != null) {
				patientLite.setMedicareNumber(pmsPatient.getMedicareNumber());
				patientLite.setMedicareLineNum(pmsPatient.getMedicareLineNum());
			}
			if (pmsPatient.getLastName() != null) {
				patientLite.setLastName(pmsPatient.getLastName());
				patientLite.setFirstName(pmsPatient.getFirstName());
			}

			return db.retrievePatientByNameDOBMedicare(patientLite);
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return null;
	}

	/**
	 * Looks for the patient's booking from today's date and current second of the day onward,
	 * matching on the mobile plus whichever of date of birth and names are given.
	 */
	@Override
	public BookingDTO checkApptWithPatientRelaxed(PMSPatient pmsPatient) {
		try {
			LocalDate apptDate = LocalDate.now();
			LocalTime timeNow = LocalTime.now();
			PMSPatient patientLite = new PMSPatient();
			patientLite.setMobile(pmsPatient.getMobile());
			if (pmsPatient.getDateOfBirth() != null) {
				patientLite.setDateOfBirth(pmsPatient.getDateOfBirth());
			}
			if (pmsPatient.getFirstName() != null) {
				patientLite.setFirstName(pmsPatient.getFirstName());
			}
			if (pmsPatient.getLastName() != null) {
				patientLite.setLastName(pmsPatient.getLastName());
			}

			return db.retrievePatientApptByNameMobileDOB(patientLite, apptDate.format(Util.ISO_DATE_FORMAT), timeNow.toSecondOfDay());
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return null;
	}

	/**
	 * Returns 2 when the stored booking differs from the request in practitioner, date, time,
	 * length or patient, 1 when it matches but is cancelled or when a lookup throws, and 0 when it
	 * matches and is active. apptTime must be in the form Util.timeInSecsToString produces, and
	 * apptLen is in minutes.
	 */
	@Override
	public int verifyAppointment(int recordId, String practitionerId, PMSPatient patient, String apptDate, String apptTime, int apptLen) {
		try {
			PMSAppointment appt = db.getAppointmentDetails(recordId);
			if (appt == null) {
				logger.error("Appt details is null");
				return 2;
			}
			// Integer.valueOf is unboxed for the comparison, and a practitionerId that is not a
			// number throws, giving 1.
			if (appt.getUserId() != Integer.valueOf(practitionerId)) {
				logger.error("Appt user id is different - " + appt.getUserId() + "; " + practitionerId);
				return 2;
			}
			// Only the first ten characters of the stored date, the yyyy-MM-dd part, are compared.
			if (!appt.getApptDate().substring(0, 10).equalsIgnoreCase(apptDate)) {
				logger.error("Appt date is different - " + appt.getApptDate() + "; " + apptDate);
				return 2;
			}
			if (!apptTime.equalsIgnoreCase(Util.timeInSecsToString(appt.getApptTime()))) {
				logger.error("Appt time is different - " + appt.getApptTime() + "; " + apptTime);
				return 2;
			}
			if ((apptLen * 60) != appt.getApptLen()) {
				logger.error("Appt length is different - " + appt.getApptLen() + "; " + apptLen + "; " + (apptLen * 60));
				return 2;
			}

			if (!appt.getFirstName().equalsIgnoreCase(patient.getFirstName())) {
				// Appointments booked against the online patient carry the patient's name in the reason
				String reason = appt.getReason();
				// A reason must contain "First Last" exactly, compared with case; the name fields
				// themselves are compared ignoring case.
				if (reason != null && reason.length() > 0) {
					if (reason.indexOf(patient.getFirstName() + " " + patient.getLastName()) < 0) {
						logger.error("Patient name not in reason field - " + reason + "; " + patient.getFirstName() + " " + patient.getLastName());
						return 2;
					}
				}
				else {
					logger.error("Patient first name is different - " + appt.getFirstName() + "; " + patient.getFirstName());
					return 2;
				}
			}
			else if (!appt.getSurname().equalsIgnoreCase(patient.getLastName())) {
				// The surname is checked only when the first names match; when they differ, the
				// reason check above stands in for both names.
				logger.error("Patient last name is different - " + appt.getSurname() + "; " + patient.getLastName());
				return 2;
			}

			if (appt.isCancelled()) {
				logger.error("Appt has been cancelled");
				return 1;
			}
			return 0;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return 1;
	}

	/**
	 * Returns recalls created since five minutes before the start time and actioned on that day,
	 * converted with Util.toRecallDTO. Gives null, not an empty list, when none are found or the
	 * query throws.
	 */
	@Override
	public List<RecallDTO> getRecalls() {
		LocalDateTime now;

		// With recallStartTs set, every call searches from the same fixed time instead of the
		// clock.
		if (recallStartTs != null)
			now = LocalDateTime.parse(recallStartTs, Util.ISO_TIMESTAMP_FORMAT);
		else
			now = LocalDateTime.now();

		// The day is taken before the five minutes are subtracted, so at 00:02 the day stays today
		// while the created-since time falls on the previous day.
		LocalDateTime dateOnly = LocalDateTime.of(now.getYear(), now.getMonth(), now.getDayOfMonth(), 0, 0, 0, 0);
		now = now.minusMinutes(5); // Load recalls created from last 5 minutes

		logger.info("Looking for recalls created since " + now.toString() + "; actioned on " + dateOnly.toString());
		try {
			List<PMSRecall> tmpRecallList = db.getRecallsAfter(Timestamp.valueOf(now), Timestamp.valueOf(dateOnly));
			List<RecallDTO> recallList = null;
			if (tmpRecallList != null && tmpRecallList.size() > 0) {
				recallList = new ArrayList<RecallDTO>(tmpRecallList.size());
				for (PMSRecall oneRecall : tmpRecallList) {
					recallList.add(Util.toRecallDTO(oneRecall));
				}
			}
			return recallList;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return null;
	}

	/**
	 * The single | makes sure both checks run; if the second one throws, the first result is still
	 * returned.
	 */
	@Override
	public boolean checkRecall(int recallId, int patientId) {
		boolean ret = false;
		boolean ret1 = false;

		try {
			ret = db.isInvestigationValid(recallId, patientId);
			logger.info("Investigation [" + recallId + "] = " + ret);
			ret1 = db.isCorrespondenceValid(recallId, patientId);
			logger.info("CorrespondenceIn [" + recallId + "] = " + ret1);
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return (ret | ret1);
	}

	/**
	 * Maps the action text to a status code, ignoring case, with any unlisted text giving 0.
	 * Investigations are tried first and correspondence only when the id is not a valid
	 * investigation; each successful update adds a follow-up note of type 1 or 2. The result is
	 * that of adding the note, since it overwrites the update result.
	 */
	@Override
	public boolean updateRecallStatus(int recallId, String actionStr, int patientId) {
		boolean ret = false;
		boolean ret1 = false;

		try {
			LocalDate today = LocalDate.now();
			String todaysDateStr = today.format(Util.ISO_DATE_FORMAT);
			// 0 = nil, 1 = given, 2 = contacted
			int action = 0;
			if (actionStr.equalsIgnoreCase("READ") || actionStr.equalsIgnoreCase("BOOKED")
					|| actionStr.equalsIgnoreCase("BOOK_LATER") || actionStr.equalsIgnoreCase("REFUSED")
					|| actionStr.equalsIgnoreCase("CANCELLED")
					|| actionStr.equalsIgnoreCase("CONTACT")) {
				action = 2;
			}
			else if (actionStr.equalsIgnoreCase("SEEN_BY_DOCTOR")) {
				action = 1;
			}

			ret = db.isInvestigationValid(recallId, patientId);
			if (ret) {
				ret = db.updateInvestigationStatus(recallId, action, todaysDateStr, patientId);
				logger.info("Update Investigation [" + recallId + "] = " + ret);
				ret = db.addFollowUp(recallId, patientId,
						"Status updated by mobile app to " + getBPActionString(action) + " on " + Util.ISO_TIMESTAMP_FORMAT.format(LocalDateTime.now()),
						1, LocalDateTime.now());
				logger.info("Added Investigation note [" + recallId + "] = " + ret);
			}
			else {
				ret1 = db.isCorrespondenceValid(recallId, patientId);
				if (ret1) {
					ret1 = db.updateCorrespondenceStatus(recallId, action, todaysDateStr, patientId);
					logger.info("Update Correspondence [" + recallId + "] = " + ret1);
					ret1 = db.addFollowUp(recallId, patientId,
							"Status updated by mobile app to " + getBPActionString(action) + " on " + Util.ISO_TIMESTAMP_FORMAT.format(LocalDateTime.now()),
							2, LocalDateTime.now());
					logger.info("Added Correspondence note [" + recallId + "] = " + ret1);
				}
			}
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return (ret | ret1);
	}

	/**
	 * Adds a follow-up note when the recall is a valid investigation or correspondence for the
	 * patient, first appending the comment to that record when appendToComment is true. Returns
	 * false when neither kind matches, a comment update fails or the note is not added.
	 */
	@Override
	public boolean addRecallNote(int recallId, int patientId, String comment, boolean appendToComment) {
		boolean ret = false;
		// 1 = investigation, 2 = correspondence in
		int recallType = 1;

		try {
			ret = db.isInvestigationValid(recallId, patientId);
			if (!ret) {
				ret = db.isCorrespondenceValid(recallId, patientId);
				if (ret) {
					if (appendToComment) {
						ret = db.updateCorrespondenceComment(recallId, patientId, comment);
					}
					recallType = 2;
				}
			}
			else {
				if (appendToComment)
					ret = db.updateInvestigationComment(recallId, patientId, comment);
			}

			if (ret) {
				ret = db.addFollowUp(recallId, patientId, comment, recallType, LocalDateTime.now());
			}
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return ret;
	}

	/**
	 * Turns the status code used by updateRecallStatus into the word written in its follow-up
	 * note; any other code gives "NIL".
	 */
	private String getBPActionString(int action) {
		switch (action) {
			case 1:
				return "GIVEN";
			case 2:
				return "CONTACTED";
			default:
				return "NIL";
		}
	}

	private ReminderDTO toReminderDTO(PMSReminder reminder) {
		ReminderDTO reminderDTO = new ReminderDTO();

		reminderDTO.setPmsReminderId(reminder.getPmsReminderId());
		reminderDTO.setBatchId(reminder.getBatchId());
		reminderDTO.setReminderStatus(reminder.getReminderStatus());
		reminderDTO.setReminderDue(reminder.getReminderDue());
		reminderDTO.setReminderReasonId(reminder.getReminderReasonId());
		reminderDTO.setReason(reminder.getReason());
		reminderDTO.setCreated(reminder.getCreated());
		reminderDTO.setUpdated(reminder.getUpdated());
		reminderDTO.setBatchId(reminder.getBatchId());
		reminderDTO.setPmsPatientId(reminder.getPmsPatientId());
		reminderDTO.setFirstName(reminder.getFirstName());
		reminderDTO.setLastName(reminder.getLastName());
		reminderDTO.setDateOfBirth(reminder.getDateOfBirth());
		reminderDTO.setPmsPractitionerId(reminder.getPmsPractitionerId());
		reminderDTO.setPractitionerName(reminder.getPractitionerName());
		reminderDTO.setPmsLocationId(reminder.getPmsLocationId());
		reminderDTO.setLocationName(reminder.getLocationName());

		return reminderDTO;
	}

	private PMSReminder toPMSReminder(ReminderDTO reminderDTO) {
		PMSReminder pmsReminder = new PMSReminder();

		pmsReminder.setPmsReminderId(reminderDTO.getPmsReminderId());
		pmsReminder.setBatchId(reminderDTO.getBatchId());
		pmsReminder.setReminderStatus(reminderDTO.getReminderStatus());
		pmsReminder.setReminderDue(reminderDTO.getReminderDue());
		pmsReminder.setReminderReasonId(reminderDTO.getReminderReasonId());
		pmsReminder.setReason(reminderDTO.getReason());
		pmsReminder.setCreated(reminderDTO.getCreated());
		pmsReminder.setUpdated(reminderDTO.getUpdated());
		pmsReminder.setBatchId(reminderDTO.getBatchId());
		pmsReminder.setPmsPatientId(reminderDTO.getPmsPatientId());
		pmsReminder.setFirstName(reminderDTO.getFirstName());
		pmsReminder.setLastName(reminderDTO.getLastName());
		pmsReminder.setDateOfBirth(reminderDTO.getDateOfBirth());
		pmsReminder.setPmsPractitionerId(reminderDTO.getPmsPractitionerId());
		pmsReminder.setPractitionerName(reminderDTO.getPractitionerName());
		pmsReminder.setPmsLocationId(reminderDTO.getPmsLocationId());
		pmsReminder.setLocationName(reminderDTO.getLocationName());

		return pmsReminder;
	}

	/**
	 * Searches from today through seven days ahead. Returns an empty list, not null, when the
	 * query throws, and reminders converted before a failure stay in the list.
	 */
	@Override
	public List<ReminderDTO> getReminders() {
		List<ReminderDTO> remindersList = new ArrayList<ReminderDTO>();

		LocalDate fromDate = LocalDate.now();
		LocalDate toDate = fromDate.plusDays(7);

		logger.info("Looking for reminders between " + fromDate.format(Util.ISO_DATE_FORMAT) + " and " + toDate.format(Util.ISO_DATE_FORMAT));

		try {
			List<PMSReminder> dbReminders = db.findReminders(fromDate.format(Util.ISO_DATE_FORMAT), toDate.format(Util.ISO_DATE_FORMAT));

			for (PMSReminder oneReminder : dbReminders) {
				remindersList.add(toReminderDTO(oneReminder));
			}
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return remindersList;
	}

	/**
	 * The reminder is marked updated only after the sent record is added; the result is that of
	 * the last call made, and an exception gives false.
	 */
	@Override
	public boolean addSentReminder(ReminderDTO reminder) {
		String actionText = "App notification sent";
		PMSReminder pmsReminder = toPMSReminder(reminder);
		try {
			boolean added = db.addReminderSent(pmsReminder, actionText);
			if (added) {
				added = db.updateReminder(pmsReminder.getPmsReminderId());
			}
			return added;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return false;
	}

	/**
	 * Tries an investigation, then incoming correspondence, then outgoing correspondence; the last
	 * lookup uses only the document id, not the patient id. Returns null when none is found or a
	 * lookup throws.
	 */
	@Override
	public PMSFile getFile(int patientId, int documentId) {
		logger.info("getFile: patientId = " + patientId + "; documentId = " + documentId);
		PMSFile pmsFile = null;
		try {
			pmsFile = db.getInvestigationContent(documentId, patientId);
			if (pmsFile == null) {
				logger.info("Investigation not found");
				pmsFile = db.getCorrespondenceInContent(documentId, patientId);
				if (pmsFile == null) {
					logger.info("CorrespondenceIn not found");
					pmsFile = db.getCorrespondenceOutContent(documentId);
				}
			}
		}
		catch (Exception ex) {
			logger.error(ex);
		}
		return pmsFile;
	}

	/**
	 * Returns given results since midnight today, converted with Util.toRecallDTO, or null when
	 * there are none or the query throws.
	 */
	@Override
	public List<RecallDTO> getAllGivenResults(int patientId) {
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime dateOnly = LocalDateTime.of(now.getYear(), now.getMonth(), now.getDayOfMonth(), 0, 0, 0, 0);

		try {
			List<PMSRecall> tmpResultList = db.getAllGivenResults(Timestamp.valueOf(dateOnly), patientId);
			List<RecallDTO> resultList = null;
			if (tmpResultList != null && tmpResultList.size() > 0) {
				resultList = new ArrayList<RecallDTO>(tmpResultList.size());
				for (PMSRecall oneRecall : tmpResultList) {
					resultList.add(Util.toRecallDTO(oneRecall));
				}
			}
			return resultList;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return null;

	}

	/**
	 * Bills one MBS item: it finds or creates the patient, picks a doctor, creates an invoice with
	 * the item's scheduled fee and adds a service line to it. Returns 0 on success and -1 on any
	 * failure or exception.
	 */
	@Override
	public int addService(PatientDTO patient, PractitionerDTO doctor, ServiceItemDTO serviceItem) {
		int patientId = 0;
		PMSUser selectedDoctor = null;

		try {
			int mbsItemScheduleFee = db.getMBSSchedule(serviceItem.getMbsItemNumber());
			String mbsItemDescription = db.getMBSDescription(serviceItem.getMbsItemNumber());

			PMSPatient pmsPatient = new PMSPatient();
			pmsPatient.setFirstName(patient.getFirstName());
			pmsPatient.setLastName(patient.getLastName());
			pmsPatient.setDateOfBirth(patient.getDateOfBirth());
			pmsPatient.setMedicareNumber(patient.getMedicareNumber());
			// The first lookup uses name, date of birth and Medicare number; the retry drops the
			// Medicare number, and only when both fail is a new patient added with a default sex
			// of "Male" when none is given.
			PMSPatient retrievedPatient = db.retrievePatientByNameDOBMedicare(pmsPatient);
			if (retrievedPatient == null) {
				logger.info("Could not find: " + pmsPatient.getFirstName() + "; " + pmsPatient.getLastName() + ". Trying relaxed search ...");
				pmsPatient.setMedicareNumber(null);
				retrievedPatient = db.retrievePatientByNameDOBMedicare(pmsPatient);
			}
			if (retrievedPatient == null) {
				logger.info("Could not find: " + pmsPatient.getFirstName() + "; " + pmsPatient.getLastName() + "; "
						+ pmsPatient.getDateOfBirth().format(Util.ISO_DATE_FORMAT));
				patientId = db.addPatient(0, patient.getFirstName(), "", patient.getLastName(), "", patient.getAddress1(), "", patient.getCity(),
						patient.getPostcode(), Date.valueOf(patient.getDateOfBirth()), patient.getGender() != null ? patient.getGender() : "Male",
						0/*ethnicity*/, "", patient.getMobile(), patient.getMedicareNumber(), patient.getMedicareIRN(), patient.getMedicareExpiry(), "",
						0, "", "", 0, "", 0, 0);
				logger.info("Created patient record");
			}
			else {
				patientId = retrievedPatient.getId();
			}
			// A patient id of 0 from addPatient counts as failure.
			if (patientId == 0) {
				logger.error("No patient record to work with");
				return -1;
			}

			Hashtable<Integer, PMSUser> doctors = db.findPMSUsers(doctor.getFirstName(), doctor.getLastName(), doctor.getProviderNumber(),
					doctor.getPrescriberNumber(), null);
			if (doctors.isEmpty()) {
				logger.error("No doctor to work with");
				return -1;
			}

			// When several doctors match, the first value of the Hashtable's iteration is used.
			Iterator iterator = doctors.values().iterator();
			if (iterator.hasNext()) {
				PMSUser pmsDoctor = (PMSUser) iterator.next();
				selectedDoctor = pmsDoctor;
			}

			logger.info("Patient id = " + patientId + "; Doctor id = " + selectedDoctor.getUserId() + "; mbsItem = " + serviceItem.getMbsItemNumber());
			int invoiceId = db.addInvoice(patientId, 2, 0, selectedDoctor.getUserId(), 0, 0, mbsItemScheduleFee,
					"[For consultation performed on Evvelin App]", 2, selectedDoctor.getLocationId(), null);
			if (invoiceId == 0) {
				logger.error("Could not create invoice");
				return -1;
			}
			// A non-zero service count means the invoice already holds services, so its total is
			// updated with this item's fee; a count of 0 leaves the invoice as created.
			int serviceCount = db.getInvoiceServiceCount(invoiceId);
			logger.info("Service count for invoice [" + invoiceId + "] = " + serviceCount);
			if (serviceCount == 0) {
				logger.info("Created invoice record - " + invoiceId);
			}
			else {
				int retcode = db.updateInvoiceTotal(mbsItemScheduleFee, invoiceId);
				if (retcode == 0) {
					logger.error("Could not update invoice total for invoice - " + invoiceId);
					return -1;
				}
				logger.info("Updated invoice record - " + invoiceId);
			}

			int serviceId = db.addService(invoiceId, serviceItem.getServiceDate(), serviceItem.getMbsItemNumber(), mbsItemDescription,
					0, mbsItemScheduleFee, 0, 0, 0, 0, 0, "", TOKEN, EXT_ID);
			if (serviceId == 0) {
				logger.error("Could not create service record");
				// The invoice is deleted when the service line cannot be added, then -1 is
				// returned.
				db.deleteInvoice(invoiceId);
				return -1;
			}
			logger.info("Created service record - " + serviceId);

			return 0;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return -1;
	}

	/**
	 * Chooses the query by document type, ignoring case; any other type, or an exception such as a
	 * null type, gives null. No date filter is applied here.
	 */
	@Override
	public List<DocumentDTO> getDocuments(int patientId, String documentType, int documentId, boolean showEscript) {
		try {
			if (documentType.equalsIgnoreCase("Certificate") || documentType.equalsIgnoreCase("Referral"))
				return db.getCertificateReferral(patientId, documentType, documentId, myhealthConnectorEndpoint, null);
			else if (documentType.equalsIgnoreCase("Imaging") || documentType.equalsIgnoreCase("Pathology"))
				return db.getPathologyImaging(patientId, documentType, documentId, myhealthConnectorEndpoint);
			else if (documentType.equalsIgnoreCase("Prescription") || documentType.equalsIgnoreCase("PrescriptionSigned"))
				return db.getPrescriptions(patientId, documentType, documentId, myhealthConnectorEndpoint, null, showEscript);
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return null;
	}

	@Override
	public List<DocumentDTO> getDocuments(int patientId, String documentType, int documentId, boolean showEscript, String documentIdStr) {
		return getDocuments(patientId, documentType, documentId, showEscript);
	}

	/**
	 * A date filter applies only to Referral with the referral key and to the two prescription
	 * types with the prescription key; every other request goes to the unfiltered overload. The
	 * filter value is cast to Timestamp, so a value of another type throws, which is caught and
	 * gives null.
	 */
	@Override
	public List<DocumentDTO> getDocuments(int patientId, String documentType, int documentId, HashMap filterMap, boolean showEscript,
			String documentIdStr) {

		try {
			if (filterMap != null) {
				if (documentType.equalsIgnoreCase("Referral")
						&& filterMap.containsKey(GetDocumentsCallbackRequestV2.CONFIGURATION.SPECIALIST_REFERRAL_VISIBLE_AFTER_DATE)) {
					Timestamp referralFilterDate = (Timestamp) filterMap.get(GetDocumentsCallbackRequestV2.CONFIGURATION.SPECIALIST_REFERRAL_VISIBLE_AFTER_DATE);
					logger.debug("DocV2: Specialist Referral filter date:" + referralFilterDate);
					return db.getCertificateReferral(patientId, documentType, documentId, myhealthConnectorEndpoint, referralFilterDate);
				}
				else if ((documentType.equalsIgnoreCase("Prescription") || documentType.equalsIgnoreCase("PrescriptionSigned"))
						&& filterMap.containsKey(GetDocumentsCallbackRequestV2.CONFIGURATION.PRESCRIPTION_VISIBLE_AFTER_DATE)) {
					Timestamp prescriptionFilterDate = (Timestamp) filterMap.get(GetDocumentsCallbackRequestV2.CONFIGURATION.PRESCRIPTION_VISIBLE_AFTER_DATE);
					logger.debug("DocV2: Prescription filter date:" + prescriptionFilterDate);
					return db.getPrescriptions(patientId, documentType, documentId, myhealthConnectorEndpoint, prescriptionFilterDate, showEscript);
				}
			}
			return getDocuments(patientId, documentType, documentId, showEscript, null);

		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;

	}

	@Override
	public boolean sendDocument(int patientId, String documentType, int documentId, String email) {
		try {
			// Only the "SendPrescription" type is sent; any other type returns false without
			// contacting the endpoint.
			if (!documentType.equalsIgnoreCase("SendPrescription"))
				return false;
			return MyhealthConnector.sendDocument(myhealthConnectorEndpoint, documentType, patientId, documentId, email);
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return false;
	}

	@Override
	public List<UserContactDTO> getNewlyAddedPatients(LocalDateTime after, Integer afterId) {
		List<UserContactDTO> addedPatients = null;
		try {
			// A null time is passed on as a null timestamp; the result is null when the query
			// throws.
			addedPatients = db.retrievePatients(after != null ? Timestamp.valueOf(after) : null, afterId);
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return addedPatients;
	}

	@Override
	public List<DoctorContactDTO> getPractitionerContacts() {
		List<DoctorContactDTO> addedDoctors = null;
		try {
			// Returns null when the query throws, including when it returns null and size() then
			// fails.
			addedDoctors = db.retrievePractitionerContacts(excludedDoctors);
			logger.info(" getPractitionerContacts : " + addedDoctors.size());
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return addedDoctors;
	}

	@Override
	public List<PrescriptionDetailsDTO> getPrescriptionsDetails(List<Long> prescriptionIds, String firstName, String lastName, String dob,
			String mobile) {
		// The patient is matched on date of birth and mobile, and on the names when several share
		// them. An unmatched patient or an empty id list gives an empty result, not null.
		PMSPatient findPatientParams = new PMSPatient();
		// dob must be an ISO date such as 1980-05-01; a parse failure is not caught here and
		// leaves the method.
		findPatientParams.setFirstName(firstName);
		findPatientParams.setLastName(lastName);
		findPatientParams.setDateOfBirth(LocalDate.parse(dob, DateTimeFormatter.ISO_DATE));
		findPatientParams.setMobile(mobile);
		PMSPatient patient = checkPatientRelaxed(findPatientParams);
		List<PrescriptionDetailsDTO> retList = new ArrayList<PrescriptionDetailsDTO>();
		if (patient == null || prescriptionIds == null || prescriptionIds.size() == 0)
			return retList;

		// The ids are copied into an array because the database call takes one.
		Long[] prescriptionArray = new Long[prescriptionIds.size()];
		prescriptionIds.toArray(prescriptionArray);

		retList = db.getPrescriptionsDetailsContent(patient.getId(), prescriptionArray);
		return retList;
	}

	@Override
	public byte[] createRegistrationPdf(PatientExtDTO patient) {
		try {
			// The PDF is built from the patient's HTML and saved under the registration folder;
			// the bytes are returned, or null when any step throws.
			String pdfPath = Util.getRegistrationPdfPath(patient, registrationSaveFolder, logger);
			String html = Util.patientToHTML(patient);

			byte[] pdfBytes = Util.html2Pdf(html, pdfPath);
			logger.info("Created registration pdf as " + pdfPath);
			return pdfBytes;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}

	@Override
	public List<AppointmentDTO> getBookedAppointments(LocalDateTime after) {
		List<AppointmentDTO> bookedAppointments = null;
		try {
			// A null time is passed on as a null timestamp; the result is null when the query
			// throws.
			bookedAppointments = db.retrieveBookedAppointments(after != null ? Timestamp.valueOf(after) : null);
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return bookedAppointments;
	}
}
