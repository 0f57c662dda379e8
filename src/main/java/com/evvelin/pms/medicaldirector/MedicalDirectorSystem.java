/*
 * Connects the PMSSystem operations for patients, practitioners, appointments, results and
 * documents to a practice database reached through MedicalDirectorDatabase. connect must run
 * first. It opens the database, caches the practice location, and settles the location id, the
 * stamp user and the appointment book. It also reads optional settings, and the other methods read
 * all of these fields. Patient creation and update resolve next-of-kin and emergency-contact
 * people by name and mobile, insert them when absent, then link them. Booking finds the patient or
 * falls back to one shared online placeholder record, and getBookingsForDay expands sessions into
 * slots and removes the booked ones. Many methods log exceptions and return 0, null or false,
 * while the appointment-changing methods throw with a message instead.
 */
package com.evvelin.pms.medicaldirector;

import com.evvelin.core.util.StringUtil;
import com.evvelin.pms.PMSAppointment;
import com.evvelin.pms.PMSApptBook;
import com.evvelin.pms.PMSFile;
import com.evvelin.pms.PMSLocation;
import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSRecall;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MedicalDirectorSystem extends PMSSystem {

	private static final Logger logger = Logger.getLogger(MedicalDirectorSystem.class);

	/**
	 * Property holding the numeric id of the appointment book to use; when absent or empty,
	 * connect takes the first book the database returns.
	 */
	private static final String PROP_APPT_BOOK = "appt.book";
	/**
	 * Optional property that overrides the practice's own location id; the resulting locationId is
	 * used only by addAppointmentEx.
	 */
	private static final String LOCATION_ID = "practice_location_id";
	private static final String MYHEALTH_CONNECTOR_ENDPOINT = "myhealth.connector.endpoint";
	private static final String PROP_REGISTRATION_SAVEFOLDER  = "registration.saveFolder";
	/**
	 * User name looked up at connect to find the id stamped on every patient and relation record
	 * this class writes.
	 */
	private static final String STAMP_USER_ADMINISTRATOR = "Administrator";

	/**
	 * Created only in connect, so any method other than disconnect called before connect fails
	 * with a NullPointerException on this field.
	 */
	private MedicalDirectorDatabase db = null;
	/**
	 * Cache filled by the first getLocation call; later calls return this object without querying
	 * again.
	 */
	private PMSLocation practice = null;
	/**
	 * Book chosen in connect; its id scopes the practitioner, session, appointment and absence
	 * queries, and its times set the slot window.
	 */
	private PMSApptBook apptBook = null;
	private String apiKey = null;
	/**
	 * Start and end of the appointment book's day as seconds since midnight; getBookingsForDay
	 * keeps only slots that start at or after the start and finish at or before the end.
	 */
	private int practiceStartTime;
	private int practiceEndTime;
	/**
	 * Appointment duration read from the book; addAppointment multiplies it by 60 before passing
	 * it to the insert.
	 */
	private int practiceApptLen;
	private int locationId;
	/**
	 * Null when the property is unset; it is passed unchanged to the document queries and to
	 * MyhealthConnector.sendDocument.
	 */
	private String myhealthConnectorEndpoint;
	/**
	 * Folder handed to Util.getRegistrationPdfPath; null when the property is unset.
	 */
	private String registrationSaveFolder;
    /**
     * Falls back to ERX_URL when the property is absent, so document queries always receive a
     * value after connect.
     */
    private String eScriptUrl;
	/**
	 * Id of the administrator user found at connect, or 0 when the lookup gives anything below 1.
	 */
	private int stampUser;

	public MedicalDirectorSystem() {
		logger.info("Using Medical Director/Pracsoft");
	}

	/**
	 * Only stores the key; within this class it is read back solely through getAPIKey.
	 */
	@Override
	public void setAPIKey(String key) {
		this.apiKey = key;
	}
	@Override
	public String getAPIKey() {
		return this.apiKey;
	}

	/**
	 * Order matters here: the database is opened first, then the location is cached, then the
	 * stamp user is set before the placeholder patient is written, and the book is then chosen and
	 * its times read. A failure at any step throws out of connect, leaving later fields unset.
	 */
	@Override
	public void connect(Properties props) throws Exception {

		db = new MedicalDirectorDatabase(
				props.getProperty(PROP_JDBCDRIVERCLASS),
				props.getProperty(PROP_JDBCDRIVERCONNECT_URL),
				props.getProperty(PROP_SERVICENAME),
				props.getProperty(PROP_USERID),
				props.getProperty(PROP_PASSWORD));

		// Boolean.valueOf returns false for a null or non-"true" string, so a missing
		// direct.connection property means a non-direct connection.
		db.setConnectDirect(Boolean.valueOf(props.getProperty("direct.connection")));

		db.initAndConnect();

		// The location must be loaded before the location id fallback just below, which reads
		// practice.getLocationId().
		practice = getLocation();

		if (props.getProperty(LOCATION_ID) != null) {
			// A non-numeric value throws NumberFormatException and aborts connect.
			locationId = Integer.valueOf(props.getProperty(LOCATION_ID));
		}
		else {
			locationId = practice.getLocationId();
		}

		stampUser = db.retrieveStampUserId(STAMP_USER_ADMINISTRATOR);
		// Any lookup result below 1 is stored as 0, and this value stamps every record this class
		// writes, the online patient below included.
		if (stampUser < 1) stampUser = 0;
		// The stamp user has to be settled before createOnlinePatient runs just after this,
		// because the placeholder record is stamped with it. That call's -1 result is ignored, so
		// a failed insert does not stop connect.
		logger.info("Stamp user = " + stampUser);

		// Create a dummy patient to use when both patient and appointment do not exist
		createOnlinePatient(true);

		// With no book configured the first list entry is used, so an empty list throws
		// IndexOutOfBoundsException and connect fails.
		List<PMSApptBook> apptBookList = db.getAppointmentBook();
		String propValue = props.getProperty(PROP_APPT_BOOK);
		// A configured id is matched against each book's id in list order. A non-numeric value
		// throws NumberFormatException, and an id with no match throws an Exception naming the
		// property.
		if (propValue != null && propValue.length() > 0) {
			// Use the appt book specified in the properties file
			int apptBookId = Integer.valueOf(propValue);

			for (PMSApptBook book : apptBookList) {
				if (apptBookId == book.getBookId()) {
					apptBook = book;
					break;
				}
			}
			if (apptBook == null) throw new Exception("No appointment book with id " + apptBookId + " (" + PROP_APPT_BOOK + ")");
		}
		else {
			// Use the first appt book in the list by default
			apptBook = apptBookList.get(0);
		}
		logger.info("Using appt book: " + apptBook.getBookId() + "; " + apptBook.getDescription());

		// Util.stringToTimeInSecs turns the book's times into seconds of day, the same unit as
		// session start and end times and slot keys in getBookingsForDay.
		practiceStartTime = Util.stringToTimeInSecs(apptBook.getStartTime());
		practiceEndTime = Util.stringToTimeInSecs(apptBook.getEndTime());
		practiceApptLen = apptBook.getAppointmentDuration();
		logger.info("Appt book duration = " + practiceApptLen);

		// The three optional settings follow: endpoint and save folder become null when absent,
		// while the eScript URL takes a default.
		if (props.getProperty(MYHEALTH_CONNECTOR_ENDPOINT) != null) {
			myhealthConnectorEndpoint = props.getProperty(MYHEALTH_CONNECTOR_ENDPOINT);
			logger.info("Connector endpoint = " + myhealthConnectorEndpoint);
		}else {
		    myhealthConnectorEndpoint = null;
        }

        if (props.getProperty(PROP_REGISTRATION_SAVEFOLDER) != null) {
        	registrationSaveFolder = props.getProperty(PROP_REGISTRATION_SAVEFOLDER);
        	logger.info("Registration save folder = " + registrationSaveFolder);
        }else {
            registrationSaveFolder = null;
        }

        if (props.getProperty(PROP_ESCRIPT_URL) != null) {
            eScriptUrl = props.getProperty(PROP_ESCRIPT_URL);
            logger.info("eScript URL = " + eScriptUrl);
        }else {
            eScriptUrl = ERX_URL;
        }

        // After this, the inherited excludedDoctors value is passed to retrievePMSUsers and
        // retrievePractitionerContacts to filter practitioners.
        parseExcludedDoctors(props);
	}

	@Override
	public void disconnect() {
		// Does nothing when connect never created the database object.
		if (db != null) {
			db.disconnect();
			logger.debug("Disconnected from database");
		}
	}

	/**
	 * Lazy loader for the practice location: the database is queried only while the cached field
	 * is null. An empty practice name only produces a warning and the location is still returned.
	 */
	@Override
	public PMSLocation getLocation() {
		if (practice != null) {
			return practice;
		}
		practice = db.retrievePMSLocation();
		if (practice.getLocationName().length() == 0) {
			logger.warn("Practice name is empty");
		}
		return practice;
	}

	/**
	 * Creates a patient in stages. It resolves or inserts the next-of-kin and emergency-contact
	 * people, inserts the patient, then adds the two relationship links, the email and the
	 * ethnicity. Any exception at any stage is logged and the method returns 0. A non-positive id
	 * from the main insert is returned unchanged and the later stages are skipped.
	 */
	@Override
	public int createPatient(PMSPatient patient) {
		try {
			// The contact is searched by first name, last name and mobile through
			// checkPatient(PMSPatient), which uses the mobile because this probe has no date of
			// birth. A match reuses its id; otherwise a minimal patient with only name and
			// formatted mobile is inserted. The id is written onto the caller's patient object.
			if (patient.getNokFirstName() != null && patient.getNokFirstName().length() > 0) {
				PMSPatient temp = new PMSPatient();
				temp.setFirstName(patient.getNokFirstName());
				temp.setLastName(patient.getNokLastName());
				temp.setMobile(patient.getNokPhone());
				PMSPatient patientRead = checkPatient(temp);

				if (patientRead != null) {
					patient.setNokId(patientRead.getId());
				}else {
					int nokPatientId = db.addPatient( 0, //title
							patient.getNokFirstName(),
							null, //middle name
							patient.getNokLastName(),
							null, //preferred name
							null, //add1
							null, //add2
							null, //city
							null, //postcode
							null, //dob
							"", //sex
							null, //home phone
							null, //work phone
							Util.formatMobile(patient.getNokPhone()), //mobile
							null, //medicare number
							null, //medicare line number
							null, //medicare expiry
							0, //pension code
							null, //pension number
							null, //pension expiry
							null, //dva number
							stampUser
					);
					// A non-positive insert result leaves nokId as it was, so the relation step
					// below may be skipped.
					if (nokPatientId > 0) {
						patient.setNokId(nokPatientId);
						logger.info("Added next of kin patient with id = " + nokPatientId);
					}
				}
			}

			// Same resolve-or-insert pattern as for next of kin, this time storing the id through
			// setEcId.
			if (patient.getEcFirstName() != null && patient.getEcFirstName().length() > 0) {
				PMSPatient temp = new PMSPatient();
				temp.setFirstName(patient.getEcFirstName());
				temp.setLastName(patient.getEcLastName());
				temp.setMobile(patient.getEcPhone());
				PMSPatient patientRead = checkPatient(temp);
				if (patientRead != null) {
					patient.setEcId(patientRead.getId());
				}else {
					int ecPatientId = db.addPatient( 0, //title
							patient.getEcFirstName(),
							null, //middle name
							patient.getEcLastName(),
							null, //preferred name
							null, //add1
							null, //add2
							null, //city
							null, //postcode
							null, //dob
							"", //sex
							null, //home phone
							null, //work phone
							Util.formatMobile(patient.getEcPhone()), //mobile
							null, //medicare number
							null, //medicare line number
							null, //medicare expiry
							0, //pension code
							null, //pension number
							null, //pension expiry
							null, //dva number
							stampUser
					);
					if (ecPatientId > 0) {
						patient.setEcId(ecPatientId);
						logger.info("Added emergency contact patient with id = " + ecPatientId);
					}
				}
			}
			// The date of birth is converted from LocalDate with java.sql.Date.valueOf, and a null
			// date is passed as null. The mobile is normalised by Util.formatMobile, as it is for
			// the contacts.
			int patientId = db.addPatient(
					patient.getTitleCode(),
					patient.getFirstName(),
					patient.getMiddleName(),
					patient.getLastName(),
					patient.getPreferredName(),
					patient.getAddress1(),
					patient.getAddress2(),
					patient.getCity(),
					patient.getPostcode(),
	 				patient.getDateOfBirth() != null ?
	 						Date.valueOf(patient.getDateOfBirth()) : null,
					patient.getSex(),
					patient.getHomePhone(),
					patient.getWorkPhone(),
					Util.formatMobile(patient.getMobile()),
					patient.getMedicareNumber(),
					patient.getMedicareLineNum(),
					patient.getMedicareExpiry(),
					patient.getPensionCode(), patient.getPensionNumber(), patient.getPensionExpiry(),
					patient.getDvaNumber(),
					stampUser
					);
			if (patientId > 0) {
				logger.info("Added patient with id = " + patientId);
			} else {
				return patientId;
			}

			// The link uses whatever nokId the patient object holds, so an id already set by the
			// caller is linked even when no next-of-kin name was given.
			if (patient.getNokId() > 0) {
				int added = db.addNextOfKinRelation(patientId, patient.getNokId(), patient.getNokRelationship(), stampUser);
				if (added > 0) {
					logger.info("Added next of kin relationship for patient id = " + patientId);
				}
			}

			if (patient.getEcId() > 0) {
				int added = db.addEmergencyContactRelation(patientId, patient.getEcId(), patient.getEcRelationship(), stampUser);
				if (added > 0) {
					logger.info("Added emergency contact relationship for patient id = " + patientId);
				}
			}

			// Called whether or not an email was supplied, always with the type label HOME.
			int addedEmail = db.addPatientEmail(patientId, "HOME", patient.getEmail(), stampUser);
			if (addedEmail > 0) {
				logger.info("Added email for patient id = " + patientId);
			}

			// The incoming code is translated by convertEthnicCode before storing; for example 2
			// is stored as 1104.
			int addedEthnicity = db.addPatientEthnicity(patientId, convertEthnicCode(patient.getEthnicCode()), stampUser);
			if (addedEthnicity > 0) {
				logger.info("Added ethnicity for patient id = " + patientId);
			}

			return patientId;
		}catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return 0;
		}
	}

	/**
	 * Maps incoming ethnicity codes to stored codes: 0 to 0, 1 to 1102, 2 to 1104, 3 to 1100, and
	 * any other value, negatives included, to 1. Both createPatient and updatePatient use it.
	 */
	private int convertEthnicCode(int ethnicCode) {
		switch (ethnicCode) {
		case 0:
			return 0;
		case 1:
			return 1102;
		case 2:
			return 1104;
		case 3:
			return 1100;
		default:
			return 1;
		}
	}

	/**
	 * Tries the relaxed lookup first and, only when it reports more than one matching patient,
	 * repeats with the strict lookup. Returns true only for a positive id; an exception is logged
	 * and gives false.
	 */
	@Override
	public boolean checkPatient(String firstName, String lastName,
			String medicareNum) {

		try {
			BooleanWrapper moreThanOnePatient = new BooleanWrapper(false);
			int pId = db.retrievePatientIdRelaxed(firstName, lastName,
					medicareNum, moreThanOnePatient);

			if (moreThanOnePatient.isBoolVal()) {
				pId = db.retrievePatientId(firstName, lastName, medicareNum);
			}
			if (pId <= 0) return false;

			return true;

		} catch (Exception ex) {
			logger.error(ex.getMessage() ,ex);
		}
		return false;
	}

	/**
	 * Same two-step lookup as checkPatient(String, String, String), but it returns the found id,
	 * and 0 when none is positive or an exception occurs.
	 */
	@Override
	public int checkPatientEx(String firstName, String lastName,
			String medicareNum) {

		try {
			BooleanWrapper moreThanOnePatient = new BooleanWrapper(false);
			int pId = db.retrievePatientIdRelaxed(firstName, lastName,
					medicareNum, moreThanOnePatient);

			if (moreThanOnePatient.isBoolVal()) {
				pId = db.retrievePatientId(firstName, lastName, medicareNum);
			}
			if (pId <= 0) return 0;

			return pId;

		} catch (Exception ex) {
			logger.error(ex.getMessage() ,ex);
		}
		return 0;
	}

	/**
	 * Ensures a "New Online Patient" record exists, with its address copied from the practice
	 * location. Returns 0 if the record already exists or was just created. Returns -1 if the
	 * insert gives no new patient id or throws.
	 */
	private int createOnlinePatient(boolean logMsg) {
		try {
			PMSLocation loc = getLocation();
			// Any result of 0 or more is treated as an existing record; addAppointment later
			// re-reads the placeholder's id with this same call. The logMsg flag only controls the
			// "already created" message.
			int ret = db.retrievePatientByName(OP_FIRST_NAME, OP_SURNAME);
			if (ret >= 0) {
				if (logMsg) logger.info("Online patient already created.");
				return 0;
			}

			// The placeholder carries only its fixed names and the practice's address, city and
			// postcode, and is stamped with stampUser.
			int onlinePatientId = db.addPatient( 0, //title
                    OP_FIRST_NAME,
                    null, //middle name
                    OP_SURNAME,
                    null, //preferred name
                    loc.getAddress(), //add1
                    null, //add2
                    loc.getCity(), //city
                    loc.getPostcode(), //postcode
                    null, //dob
                    "", //sex
                    null, //home phone
                    null, //work phone
                    null, //mobile
                    null, //medicare number
                    null, //medicare line number
                    null, //medicare expiry
					0, //pension code
                    null, //pension number
                    null, //pension expiry
                    null, //dva number
                    stampUser
                );
            if (onlinePatientId > 0) {
            	logger.info("Online patient created");
            	return 0;
            }
            logger.error("Online patient could not be created");
            return -1;

		}catch (Exception ex) {
			logger.error(ex.getMessage() ,ex);
		}
		return -1;
	}

	/**
	 * Lists the practitioners of the selected book, minus the excluded ones, as DTOs, logging
	 * each. Hashtable iteration order is unspecified, so the list order is not fixed.
	 */
	@Override
	public List<PractitionerDTO> getPractitioners() {
		Hashtable<Integer, PMSUser> doctors = db.retrievePMSUsers(apptBook.getBookId(), excludedDoctors);
		List<PractitionerDTO> doctorList = new Vector<PractitionerDTO>();
		for (Iterator<Map.Entry<Integer, PMSUser>> entries = doctors.entrySet().iterator(); entries.hasNext();){
			Map.Entry<Integer, PMSUser> e = entries.next();
			PMSUser usr = e.getValue();
			PractitionerDTO gp = toGP(usr);
			logger.info(gp.toString());
			doctorList.add(gp);
		}
		return doctorList;
	}

	/**
	 * Copies a PMSUser into a PractitionerDTO, using the numeric user id as a string id;
	 * getBookingsForDay later parses that string back with Integer.parseInt.
	 */
	private PractitionerDTO toGP(PMSUser usr) {
		PractitionerDTO gp = new PractitionerDTO();
		gp.setId(String.valueOf(usr.getUserId()));
		gp.setFirstName(usr.getFirstName());
		gp.setLastName(usr.getSurname());
		gp.setTitle(usr.getTitle());
		gp.setDiscipline(usr.getDiscipline());
		gp.setProviderNumber(usr.getProviderNumber());
		gp.setPrescriberNumber(usr.getPrescriberNumber());
		gp.setMobile(usr.getMobile());
		gp.setRegistrationNumber(usr.getRegistrationNumber());
		return gp;
	}

	/**
	 * Search through findPMSUsers with the four given values and a null fifth argument; unlike
	 * getPractitioners, no book id or excludedDoctors value is passed. Results follow Hashtable
	 * order.
	 */
	@Override
	public List<PractitionerDTO> findPractitioner(String firstName,
			String lastName, String providerNum, String prescriberNum) {
		Hashtable<Integer, PMSUser> doctors = db.findPMSUsers(firstName, lastName, providerNum, prescriberNum, null);
		List<PractitionerDTO> doctorList = new Vector<PractitionerDTO>();
		for (PMSUser usr : doctors.values()) {
			doctorList.add(toGP(usr));
		}
		return doctorList;
	}

	/**
	 * Books an appointment in the selected book. The description starts with "[MP] ", gets "[TH] "
	 * for type 29, then the patient's name or placeholder details, then the reason. For example,
	 * an unmatched patient with names First and Last, no medicare number or mobile, and reason
	 * "Cough" gives "[MP] Patient, New Online, First Last; Cough". Failures reach the caller as
	 * CallbackHandlerException with a user message and code.
	 */
	@Override
	public int addAppointment(String practiceId, String practitionerId,
			PMSPatient patient, String apptDate, String apptTime, int apptLen,
			int apptType, String apptReason) throws CallbackHandlerException {

		String firstName = patient.getFirstName();
		String lastName = patient.getLastName();
		String medicareNum = patient.getMedicareNumber();

		String apptDesc = "[MP] ";
		if (apptType == 29) {
			apptDesc = apptDesc + "[TH] ";
		}

		boolean useOnlinePatient = false;
		int patientId = 0;
		// The relaxed lookup matches on date of birth and mobile, adds medicare number and line
		// when both are present, and adds names when a last name is present.
		PMSPatient searchedPatient = checkPatientRelaxed(patient);
		if (searchedPatient != null) {
			patientId = searchedPatient.getId();
		}
		logger.info("addAppointment: Patient id = " + patientId);

		// With no positive id, the appointment is attached to the shared placeholder and the
		// caller's name, medicare number and mobile go into the description instead.
		if (patientId < 1) {
			// Link the appt to the online patient
			useOnlinePatient = true;
			// A -1 from createOnlinePatient means the placeholder could not be ensured, so booking
			// stops with error code 1.
			int ret = createOnlinePatient(false);
			if (ret < 0 ) {
				String userMsg = "We have encountered a problem making your appointment. Please try again later.";
 				logger.error(userMsg);
 				throw new CallbackHandlerException(userMsg, 1);
			}

			patientId = db.retrievePatientByName(OP_FIRST_NAME, OP_SURNAME);

			// Place patient details into appointment description
			apptDesc = apptDesc + "Patient, New Online, " + firstName + " " + lastName;
			if (StringUtil.isEmpty(medicareNum) == false) {
				apptDesc = apptDesc + "; " + medicareNum;
			}
			if (StringUtil.isEmpty(patient.getMobile()) == false) {
				apptDesc = apptDesc + "; Mob: " + patient.getMobile();
			}
		}
		else {
			// Real patient
			apptDesc = apptDesc + lastName + ", " + firstName;
		}

		if (StringUtil.isEmpty(apptReason) == false) {
			apptDesc = apptDesc + "; " + apptReason;
		}

		// Only allow patient one appointment per day
		boolean haveAppt = db.doesPatientHaveExistingAppointment(
				patientId, apptDate, apptBook.getBookId(), useOnlinePatient, apptDesc);
		// The existing-appointment check gets useOnlinePatient and the description as well as the
		// id, because every unmatched booking shares the one placeholder id. A hit throws with
		// code 1.
		if (haveAppt) {
			String userMsg = "We have detected that you already have an appointment on this day. You are only allowed one appointment with a doctor per day.";
			String errorMsg = "The patient, " + firstName + " " + lastName + ", already has an appointment on " + apptDate;
			logger.warn(errorMsg);
			throw new CallbackHandlerException(userMsg, 1);
		}

		// The requested length is in minutes and is stored in seconds; for example 15 becomes 900.
		int duration = apptLen * 60;
		logger.debug("Appointment length is [" + duration + "]");

		// A parse failure throws DateTimeParseException straight to the caller, since only
		// SQLException is caught below. For example 09:30 gives toSecondOfDay 34200.
		LocalTime startTime = LocalTime.parse(apptTime, Util.ISO_TIME_FORMAT);
		logger.debug("Time argument = " + startTime + "; " + (startTime.toSecondOfDay() * 1000));

		try {
			// The insert returns no id, so the record id is found afterwards by querying with the
			// same date, start, duration, practitioner, patient and book. A non-numeric
			// practitionerId throws NumberFormatException, which is not caught here.
			db.addAppointment(apptDate, startTime.toSecondOfDay(), duration,
					Integer.parseInt(practitionerId), patientId, apptBook.getBookId(), apptDesc, practiceApptLen * 60, apptType);
			int recordId = db.getAppointmentRecordId(apptDate, startTime.toSecondOfDay(), duration,
					Integer.parseInt(practitionerId), patientId, apptBook.getBookId());
			logger.info("Appt record id = " + recordId);
			return recordId;
		}catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			Integer errorCode = 1;
			String userMsg = "We are sorry but an error was encountered making your appointment. Please try again later or try another appointment slot.";

			// A database message starting "Cannot insert duplicate key row" is reported as code 4
			// with a slot-taken message; every other SQLException becomes code 1.
			if (ex.getMessage().startsWith("Cannot insert duplicate key row")) {
				errorCode = 4;
				userMsg = "Your appointment slot has been taken. Please try another appointment slot.";
			}

			throw new CallbackHandlerException(userMsg, errorCode);
		}
	}

	@Override
	public void cancelAppointment(String practiceId, String practitionerId,
			PMSPatient patient, String apptDate, String apptTime, int apptLen) throws Exception {

		String firstName = patient.getFirstName();
		String lastName = patient.getLastName();
		String medicareNum = patient.getMedicareNumber();

		BooleanWrapper moreThanOnePatient = new BooleanWrapper(false);
		// Check with medicare num, matched by its first four characters
		if (medicareNum != null && medicareNum.length() >= 4)
			db.retrievePatientIdRelaxed(firstName, lastName,
					medicareNum, moreThanOnePatient);

	}

	/**
	 * Delegates to the database with the selected book; its return code is passed back and any
	 * exception propagates.
	 */
	@Override
	public int cancelAppointment(int recordId, List<String> cancelDate) throws Exception {

		int retVal = db.cancelAppointmentByRecordId(recordId, cancelDate, apptBook);
		logger.debug("Cancel appt return code = " + retVal);
		return retVal;
	}

	/**
	 * Computes a practitioner's free slots for one day into availableTimes and returns all of that
	 * day's appointments. Sessions come from temporary sessions, else the weekly schedule, else
	 * the practice-wide schedule (user 0), each expanded into slots clipped to the book's hours.
	 * Any slot whose start equals a booking's start is removed, along with the slots the booking's
	 * duration covers.
	 */
	@Override
	public List<PMSAppointment> getBookingsForDay(String day,
			String practitionerId, List<AvailableBookingTimeDTO> availableTimes) {
		if (logger.isDebugEnabled()) logger.debug("BookingsForDay: " + day + "; Practitioner: " + practitionerId);

		LocalDate requestedDate = LocalDate.parse(day, Util.ISO_DATE_FORMAT);

		// A null practitionerId is treated as user 0, the same id used for practice-wide sessions.
		int doctorId = practitionerId != null ? Integer.parseInt(practitionerId) : 0;
		String requestedDateStr = requestedDate.format(Util.ISO_DATE_FORMAT);
		// DayOfWeek runs Monday 1 to Sunday 7, and this remaps it to Sunday 1 through Saturday 7.
		// For example Wednesday (3) becomes 4, and Sunday (7) becomes 1.
		int dayOfWeek = (requestedDate.getDayOfWeek().getValue() % 7) + 1;
		logger.debug("Day of week is " + dayOfWeek);

		// One LinkedHashMap per session, keyed by slot start in seconds with the slot length as
		// value; insertion order keeps slots in time order within a session.
		ArrayList<LinkedHashMap<Integer, Integer>> daySchedule = new ArrayList<LinkedHashMap<Integer, Integer>>();
		// An absent doctor clears the caller's list and returns an empty list, without reading the
		// day's bookings.
		boolean isAbsent = db.isDoctorAbsent(doctorId, requestedDateStr, apptBook.getBookId());
		if (isAbsent) {
			logger.debug("No available slots. Doctor is away.");
			availableTimes.clear();
			return new ArrayList<PMSAppointment>();
		}

		// Temporary sessions for the date take priority; when any exist, the weekly schedule is
		// not read at all.
		List<PMSSession> extraSessions = db.getTempSessionsByUserId(doctorId, requestedDateStr, apptBook.getBookId(), apptBook.getAppointmentDurationInSecs());

		List<PMSSession> doctorsSessions;
		if (extraSessions != null && extraSessions.size() > 0) {
			// Doctor has temporary sessions scheduled for today
			LinkedHashMap<Integer, Integer> extraSessSchedule = new LinkedHashMap<Integer, Integer>();
			Iterator<PMSSession> it = extraSessions.iterator();
			while (it.hasNext()) {
				PMSSession sess = it.next();
				int workTime = sess.getStartTime();
				int endTime = sess.getEndTime();
				int len = sess.getLength();

				// Each session is cut into back-to-back slots of its own length. For example, a
				// session from 32400 to 43200 with length 900 yields slots 32400, 33300 and so on
				// up to 42300. Slots starting before practiceStartTime or ending after
				// practiceEndTime are dropped.
				while (workTime < endTime) {
					if (workTime >= practiceStartTime && (workTime + len) <= practiceEndTime) {
						extraSessSchedule.put(workTime, len);
					}
					workTime += len;
				}
				// A fresh map is started after each session so segments never share slots.
				daySchedule.add(extraSessSchedule);
				extraSessSchedule = new LinkedHashMap<Integer, Integer>();
			}
			logger.debug("Schedule with extra sessions");
		}
		else { // No temp sessions
			BooleanWrapper isUnavailable = new BooleanWrapper(false);
			// Get standard sessions from schedule
			doctorsSessions = db.getSessionsByUserId(doctorId, dayOfWeek, requestedDateStr, apptBook.getBookId(), apptBook.getAppointmentDurationInSecs(), isUnavailable);
			// The database sets this flag when the doctor is unavailable on the date, which again
			// yields no slots and no bookings.
			if (isUnavailable.isBoolVal()) {
				logger.debug("No available slots. Doctor is not available/away.");
				availableTimes.clear();
				return new ArrayList<PMSAppointment>();
			}

			if (doctorsSessions != null && doctorsSessions.size() > 0) {
				LinkedHashMap<Integer, Integer> sessSchedule = new LinkedHashMap<Integer, Integer>();
				Iterator<PMSSession> it = doctorsSessions.iterator();
				while (it.hasNext()) {
					PMSSession sess = it.next();
					int workTime = sess.getStartTime();
					int endTime = sess.getEndTime();
					int len = sess.getLength();

					while (workTime < endTime) {
						if (workTime >= practiceStartTime && (workTime + len) <= practiceEndTime) {
							sessSchedule.put(workTime, len);
						}
						workTime += len;
					}
					daySchedule.add(sessSchedule);
					sessSchedule = new LinkedHashMap<Integer, Integer>();
				}
				logger.debug("Schedule with normal sessions");
			}
			else {
				// No normal sessions for doctor on this day of week
				// Read sessions for practice - doctor id = 0
				int practiceDoctorId = 0;
				doctorsSessions = db.getSessionsByUserId(practiceDoctorId, dayOfWeek, requestedDateStr, apptBook.getBookId(), apptBook.getAppointmentDurationInSecs(), isUnavailable);

				if (doctorsSessions != null && doctorsSessions.size() > 0) {
					LinkedHashMap<Integer, Integer> sessSchedule = new LinkedHashMap<Integer, Integer>();
					Iterator<PMSSession> it = doctorsSessions.iterator();
					while (it.hasNext()) {
						PMSSession sess = it.next();
						int workTime = sess.getStartTime();
						int endTime = sess.getEndTime();
						int len = sess.getLength();

						while (workTime < endTime) {
							if (workTime >= practiceStartTime && (workTime + len) <= practiceEndTime) {
								sessSchedule.put(workTime, len);
							}
							workTime += len;
						}
						daySchedule.add(sessSchedule);
						sessSchedule = new LinkedHashMap<Integer, Integer>();
					}
					logger.debug("Schedule with practice sessions");
				}
			}
		}

		List<PMSAppointment> bookings = new ArrayList<PMSAppointment>();

		// Get all todays bookings for the doctor
		List<PMSAppointment> dayAppts = db.getPMSAppointmentsForDate(doctorId, requestedDateStr, apptBook.getBookId(), apptBook.getAppointmentDurationInSecs());

		if (dayAppts != null && dayAppts.size() > 0) {
			Iterator<PMSAppointment> it = dayAppts.iterator();
			while (it.hasNext()) {
				PMSAppointment appt = it.next();
				int apptTime = appt.getApptTime();
				int duration = appt.getApptLen();

				bookings.add(appt);

				// Search schedule for a time slot that equals this time
				Integer len;
				// Only a slot whose key equals the booking's start is matched, and every segment
				// is checked. For example, a booking at 36000 lasting 1800 in 900-second slots
				// removes 36000 and 36900. A booking that starts between slot starts removes
				// nothing.
				for (int i = 0; i < daySchedule.size(); i++) {
					LinkedHashMap<Integer, Integer> scheduleSegment = daySchedule.get(i);
					len = scheduleSegment.get(apptTime);
					if (len != null) {
						scheduleSegment.remove(apptTime); // found a time slot - remove it
						// Check any other slots that are taken by this booking
						for (int l = len; l < duration; l += len) {
							scheduleSegment.remove(apptTime + l);
						}
					}
				}
			}
		}

		// The caller's list is cleared and refilled. The LinkedHashSet keeps slot order and drops
		// entries equal under AvailableBookingTimeDTO.equals.
		availableTimes.clear();
		LinkedHashSet<AvailableBookingTimeDTO> linkedAvailTimes = new LinkedHashSet<AvailableBookingTimeDTO>();

		for (int i = 0; i < daySchedule.size(); i++) {
			LinkedHashMap<Integer, Integer> scheduleSegment = daySchedule.get(i);
			Iterator<Map.Entry<Integer, Integer> >it = scheduleSegment.entrySet().iterator();
			// Walks every entry of the segment: the first is fetched here and each loop pass
			// fetches the next until none is left.
			if (it.hasNext()) {
				Map.Entry<Integer, Integer> slot = it.next();
				while (slot != null) {
					Integer slotStart = slot.getKey();
					Integer slotLength = slot.getValue();

					AvailableBookingTimeDTO availTimePeriod = new AvailableBookingTimeDTO();
					availTimePeriod.setResourceId(practitionerId);
					availTimePeriod.setDate(requestedDateStr);
					// Start and end are rendered by Util.timeInSecsToString from the slot start
					// and from start plus length.
					availTimePeriod.setStartTime(Util.timeInSecsToString(slotStart.intValue()));
					availTimePeriod.setEndTime(Util.timeInSecsToString(slotStart.intValue() + slotLength.intValue()));

					linkedAvailTimes.add(availTimePeriod);

					slot = (it.hasNext() ? it.next() : null);
				}
			}
		}

		if (linkedAvailTimes.isEmpty() == false) {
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
	 * Runs getBookingsForDay for each practitioner of the book, minus the excluded ones. A
	 * practitioner is appended to doctorList, and their times to availableTimes, only when they
	 * have at least one free slot. Every practitioner's bookings are returned. The caller's lists
	 * are appended to, not cleared.
	 */
	@Override
	public List<PMSAppointment> getAllBookingsForDay(String day,
			List<AvailableBookingTimeDTO> availableTimes,
			List<PractitionerDTO> doctorList) {

		List<PMSAppointment> allBookingsForDay = new ArrayList<PMSAppointment>();

		Hashtable<Integer, PMSUser> doctors = db.retrievePMSUsers(apptBook.getBookId(), excludedDoctors);

		for (Iterator<Map.Entry<Integer, PMSUser>> entries = doctors.entrySet().iterator(); entries.hasNext();) {
			Map.Entry<Integer, PMSUser> e = entries.next();
			String doctorId = String.valueOf(e.getKey());
			PMSUser usr = e.getValue();

			List<AvailableBookingTimeDTO> availableTimesInt = new Vector<AvailableBookingTimeDTO>();
			List<PMSAppointment> bookings = getBookingsForDay(day, doctorId, availableTimesInt);
			if (availableTimesInt.size() != 0) {
				// practitioner has available times
				PractitionerDTO gp = toGP(usr);
				doctorList.add(gp);

				availableTimes.addAll(availableTimesInt);
			}
			allBookingsForDay.addAll(bookings);
		}
		return allBookingsForDay;
	}

	@Override
	public int verifyAppointment(int recordId, String practitionerId,
			PMSPatient patient, String apptDate, String apptTime, int apptLen) {
		// NOT SUPPORTED
		return 0;
	}

	@Override
	public List<RecallDTO> getRecalls() {
	    // NOT SUPPORTED
		return null;
	}

	@Override
	public boolean checkRecall(int recallId, int patientId) {
		// NOT SUPPORTED
		return true;
	}

	@Override
	public boolean updateRecallStatus(int recallId, String action, int patientId) {
		// NOT SUPPORTED
		return true;
	}

	/**
	 * Books for a known patient id and a practitioner found by provider number, the third
	 * findPMSUsers argument. Unlike addAppointment, no one-per-day check or description is built,
	 * and locationId and the request's creating user are passed. When several users match, the
	 * first Hashtable element is used, which is not a fixed choice.
	 */
	@Override
	public int addAppointmentEx(AppointmentExtDTO apptRequest)throws Exception {

		String apptDate = apptRequest.getDate();
		String apptTime = apptRequest.getTime();
		int apptDuration = apptRequest.getDurationInMins() * 60;
		// A non-numeric appointment type, or a null one, throws before any lookup.
		int apptType = Integer.valueOf(apptRequest.getAppointmentType());

		LocalTime startTime = LocalTime.parse(apptTime, Util.ISO_TIME_FORMAT);
		logger.debug("Time argument = " + startTime + "; " + (startTime.toSecondOfDay() * 1000));

		// Fetch the existing patient
		PMSPatient patient = db.retrievePatientById((int) apptRequest.getPatientId());
		if (patient == null) {
			String errMsg = "We have encountered a problem making your appointment. Patient not found.";
 			logger.error(errMsg);
 			throw new Exception(errMsg);
		}

		Hashtable<Integer, PMSUser> users = db.findPMSUsers(null, null, apptRequest.getPractitionerId(), null, null);
		if (users.isEmpty()) {
			String errMsg = "Practitioner not found - " + apptRequest.getPractitionerId();
 			logger.error(errMsg);
 			throw new Exception(errMsg);
		}


		try {
			int recordId = db.addPMSAppointmentEx(apptDate, startTime.toSecondOfDay(),
					apptType, apptDuration,
					users.elements().nextElement().getUserId(),
					patient.getId(), apptRequest.getReason(),
					Integer.valueOf(apptRequest.getCreatedByUserId()),
					locationId, apptBook.getBookId());

			logger.info("Appt record id = " + recordId);
			logger.info("Created appointment for " + patient.getFirstName() + " "
					+ patient.getLastName() + " on " + apptDate + "; " + apptTime
					+ " with practitioner [" + users.elements().nextElement().getUserId() + "]");
			return recordId;

		}catch (SQLException ex) {
			String errMsg = "An error was encountered making your appointment";
			logger.error(ex.getMessage(), ex);
			throw new Exception(errMsg);
		}
	}

	/**
	 * Loads the appointment and requires the loaded id to equal the requested one. New reason and
	 * comment text is appended after a space; for example existing "Review" plus "Bloods" becomes
	 * "Review Bloods", and a null existing value gives just "Bloods". Other request fields that
	 * are null are passed on as null. A result other than 1 is returned as is, and 1 returns the
	 * appointment id.
	 */
	@Override
	public int updateAppointment(AppointmentExtDTO apptRequest)throws Exception {

		try {
			PMSAppointment appt = db.getAppointmentDetails((int)apptRequest.getId());
			if (appt == null || appt.getApptId() != apptRequest.getId()) {
				String errMsg = "Appointment for update not found - " + apptRequest.getId();
				logger.error(errMsg);
	 			throw new Exception(errMsg);
			}

			String updatedReason = appt.getReason();
			String updatedComment = appt.getComment();
			if (apptRequest.getReason() != null) {
				if (updatedReason != null) updatedReason = updatedReason + " ";
				else updatedReason = "";
				updatedReason = updatedReason + apptRequest.getReason();
			}
			if (apptRequest.getComment() != null) {
				if (updatedComment != null) updatedComment = updatedComment + " ";
				else updatedComment = "";
				updatedComment = updatedComment + apptRequest.getComment();
			}

			int res = db.updateAppointment(appt.getApptId(),
					(apptRequest.getAppointmentCode() != null ? Integer.valueOf(apptRequest.getAppointmentCode()) : null),
					(apptRequest.getAppointmentType() != null ? Integer.valueOf(apptRequest.getAppointmentType()) : null),
					updatedReason,
					updatedComment,
					(apptRequest.isUrgent() != null ? apptRequest.isUrgent() : null),
					(apptRequest.getCreatedByUserId() != null ? Integer.valueOf(apptRequest.getCreatedByUserId()) : null),
					(apptRequest.getUpdatedByUserId() != null ? Integer.valueOf(apptRequest.getUpdatedByUserId()) : null)
					);
			if (res != 1) return res;

			logger.info("Updated appointment - " + appt.getApptId());
			return appt.getApptId();
		}catch (SQLException ex) {
			String errMsg = "An error was encountered updating your appointment";
			logger.error(ex.getMessage(), ex);
			throw new Exception(errMsg);
		}
	}

	/**
	 * Checks the appointment exists with the requested id before cancelling it by id; returns that
	 * id. A missing appointment or SQLException becomes an Exception with a message.
	 */
	@Override
	public int deleteAppointment(AppointmentExtDTO apptRequest)throws Exception {
		try {
			PMSAppointment appt = db.getAppointmentDetails((int)apptRequest.getId());
			if (appt == null || appt.getApptId() != apptRequest.getId()) {
				String errMsg = "Appointment for cancellation not found - " + apptRequest.getId();
				logger.error(errMsg);
				throw new Exception(errMsg);
			}

			db.cancelAppointmentById((int) apptRequest.getId());

			logger.info("Cancelled appointment - " + appt.getApptId());
			return (int) apptRequest.getId();
		}catch (SQLException ex) {
			String errMsg = "An error was encountered cancelling your appointment";
			logger.error(ex.getMessage(), ex);
			throw new Exception(errMsg);
		}
	}

	/**
	 * When a positive patientId matches an existing patient, the appointment is re-linked to that
	 * patient before being marked arrived; the re-link result is not checked. Any exception is
	 * logged and gives 0.
	 */
	@Override
	public int arriveAppointment(int recordId, int patientId) {
		try {

			if (patientId > 0) {
				// Check if this patient id exists in the patients table
				PMSPatient patient = db.retrievePatientById(patientId);
				if (patient != null && patient.getId() == patientId) {
					updateAppointmentPatient(recordId, patientId);
				}
			}

			return db.arriveAppointment(recordId);
		}catch (Exception ex) {
			logger.error(ex.getMessage() ,ex);
		}
		return 0;
	}

	/**
	 * A negative result from the database is logged as a failed re-link and still returned; an
	 * exception returns 0.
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
		}catch (Exception ex) {
			logger.error(ex.getMessage() ,ex);
		}
		return 0;
	}

	@Override
	public PMSAppointment getAppointment(int recordId) {
		try {

			return db.getAppointmentDetails(recordId);
		}catch (Exception ex) {
			logger.error(ex.getMessage() ,ex);
		}
		return null;
	}

	/**
	 * Searches only today's appointments with start times in a window of searchWindow hours around
	 * now. For example, a window of 2 at 10:00 gives 28800 to 43200. Bounds are not clamped, so
	 * near midnight the low bound can go below 0 or the high bound past 86400.
	 */
	@Override
	public PMSAppointment findUpcomingApptByPatient(String firstName, String lastName, String dob, int searchWindow) {

		// Search today's appointments within searchWindow hours either side of the current time
		LocalDate today = LocalDate.now();
		LocalTime currentTime = LocalTime.now();
		int lowTime = currentTime.toSecondOfDay() - (searchWindow*60*60);
		int highTime = currentTime.toSecondOfDay() + (searchWindow*60*60);

		return db.findUpcomingApptByPatient(firstName, lastName, dob, today.format(Util.ISO_DATE_FORMAT), lowTime, highTime);
	}

	@Override
	public int findNumApptsAhead(String apptDate, int userId) {
		return 0;
	}

	/**
	 * Updates contacts, email, ethnicity and then the patient row, returning the patient's id. The
	 * main update's result is not checked. A missing patient or any exception is logged and gives
	 * 0.
	 */
	@Override
	public int updatePatient(PMSPatient patient) {
		try {
			PMSPatient patientToUpdate = db.retrievePatientById(patient.getId());
			if (patientToUpdate == null) {
			    String errMsg = "Patient not found.";
			    logger.error(errMsg);
	 			throw new Exception(errMsg);
			}

			if (patient.getNokFirstName() != null && patient.getNokFirstName().length() > 0) {
				// delete old next of kin
				int numOfDelete = db.deleteNextOfKinRelationship(patient.getId());
				if (numOfDelete > 0) {
					logger.info("Deleted next of kin relationship of patient " + patient.getId());
				}

				PMSPatient temp = new PMSPatient();
				temp.setFirstName(patient.getNokFirstName());
				temp.setLastName(patient.getNokLastName());
				temp.setMobile(patient.getNokPhone());
				PMSPatient patientRead = checkPatient(temp);

				if (patientRead != null) {
					int added = db.addNextOfKinRelation(patient.getId(), patientRead.getId(), patient.getNokRelationship(), stampUser);
					if (added > 0) {
						logger.info("Added next of kin relationship for patient id = " + patient.getId());
					}
				}else {
					int nokPatientId = db.addPatient( 0, //title
							patient.getNokFirstName(),
							null, //middle name
							patient.getNokLastName(),
							null, //preferred name
							null, //add1
							null, //add2
							null, //city
							null, //postcode
							null, //dob
							"", //sex
							null, //home phone
							null, //work phone
							Util.formatMobile(patient.getNokPhone()), //mobile
							null, //medicare number
							null, //medicare line number
							null, //medicare expiry
							0, //pension code
							null, //pension number
							null, //pension expiry
							null, //dva number
							stampUser
					);
					if (nokPatientId > 0) {
						logger.info("Added next of kin patient with id = " + nokPatientId);

						int added = db.addNextOfKinRelation(patient.getId(), nokPatientId, patient.getNokRelationship(), stampUser);
						if (added > 0) {
							logger.info("Added next of kin relationship for patient id = " + patient.getId());
						}
					}
				}
			}

			// Same delete, resolve and relink sequence for the emergency contact, using the
			// emergency-contact name and phone.
			if (patient.getEcFirstName() != null && patient.getEcFirstName().length() > 0) {
				// delete old ec
				int numOfDelete = db.deleteEcRelationship(patient.getId());
				if (numOfDelete > 0) {
					logger.info("Deleted emergency contact relationship of patient " + patient.getId());
				}

			    PMSPatient temp = new PMSPatient();
				temp.setFirstName(patient.getEcFirstName());
				temp.setLastName(patient.getEcLastName());
				temp.setMobile(patient.getEcPhone());
				PMSPatient patientRead = checkPatient(temp);
				if (patientRead != null) {
					int added = db.addEmergencyContactRelation(patient.getId(), patientRead.getId(), patient.getEcRelationship(), stampUser);
					if (added > 0) {
						logger.info("Added emergency contact relationship for patient id = " + patient.getId());
					}
				}else {
					int ecPatientId = db.addPatient( 0, //title
							patient.getEcFirstName(),
							null, //middle name
							patient.getEcLastName(),
							null, //preferred name
							null, //add1
							null, //add2
							null, //city
							null, //postcode
							null, //dob
							"", //sex
							null, //home phone
							null, //work phone
							Util.formatMobile(patient.getEcPhone()), //mobile
							null, //medicare number
							null, //medicare line number
							null, //medicare expiry
							0, //pension code
							null, //pension number
							null, //pension expiry
							null, //dva number
							stampUser
					);
					if (ecPatientId > 0) {
						logger.info("Added emergency contact patient with id = " + ecPatientId);
						int added = db.addEmergencyContactRelation(patient.getId(), ecPatientId, patient.getEcRelationship(), stampUser);
						if (added > 0) {
							logger.info("Added emergency contact relationship for patient id = " + patient.getId());
						}
					}
				}
			}

			// The email is updated only when one is supplied, whereas ethnicity is always written,
			// so an ethnic code of 0 stores 0.
			if (patient.getEmail() != null) {
				int updated = db.updatePatientEmail(patient.getId(), patient.getEmail());
				if (updated > 0) {
					logger.info("Updated email for patient id = " + patient.getId());
				}
			}

			int updated = db.updatePatientEthnicity(patient.getId(), convertEthnicCode(patient.getEthnicCode()));
			if (updated > 0) {
				logger.info("Updated ethnicity for patient id = " + patient.getId());
			}

			db.updatePatient(patient.getTitleCode(), patient.getFirstName(),
					patient.getMiddleName(), patient.getLastName(), patient.getPreferredName(), patient.getAddress1(), patient.getAddress2(),
					patient.getCity(), patient.getPostcode(), patient.getDateOfBirth() != null ? Date.valueOf(patient.getDateOfBirth()) : null,
					patient.getSex(), patient.getHomePhone(), patient.getWorkPhone(), Util.formatMobile(patient.getMobile()), patient.getMedicareNumber(),
					patient.getMedicareLineNum(), patient.getMedicareExpiry(), patient.getPensionCode(),
					patient.getPensionNumber(), patient.getPensionExpiry(), patient.getDvaNumber(), stampUser,
					patient.getId());

			return patient.getId();
		}catch (Exception ex) {
			logger.error(ex.getMessage() ,ex);
		}
		return 0;
	}

    /**
     * Confirms the patient exists, then passes the DTO to the database and returns its result; a
     * missing patient or any exception gives 0.
     */
    @Override
    public int updatePatientInsurerNotes(int patientId, PatientExtDTO patientDto) {
        try {
            PMSPatient patient = db.retrievePatientById(patientId);
            if (patient == null) {
                String errMsg = "Patient not found.";
                logger.error(errMsg);
                throw new Exception(errMsg);
            }

            return db.updatePatientInsurerNotes(patientId, patientDto);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return 0;
    }

	@Override
	public int deletePatient(PMSPatient patient) {
		return 0;
	}

	/**
	 * Probe of names plus date of birth, or names plus mobile only when no date of birth is given;
	 * the two are never combined here.
	 */
	@Override
	public PMSPatient checkPatient(PMSPatient pmsPatient) {
		try {
			PMSPatient patientLite = new PMSPatient();
			patientLite.setFirstName(pmsPatient.getFirstName());
			patientLite.setLastName(pmsPatient.getLastName());
			if (pmsPatient.getDateOfBirth() != null) {
			   patientLite.setDateOfBirth(pmsPatient.getDateOfBirth());
			}else if (pmsPatient.getMobile() != null) {
				patientLite.setMobile(pmsPatient.getMobile());
			}
			return db.retrievePatientByNameDOBMedicare(patientLite);
		}catch (Exception ex) {
			logger.error(ex.getMessage() ,ex);
		}
		return null;
	}

	/**
	 * Unlike checkPatient, names are combined with both date of birth and mobile whenever each is
	 * present.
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
		}catch (Exception ex) {
			logger.error(ex.getMessage() ,ex);
		}
		return null;
	}

    /**
     * Date of birth and mobile are copied even when null. Medicare details are used only when
     * number and line are both present. First name is added only together with a non-null last
     * name. Exceptions give null.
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
        }catch (Exception ex) {
            logger.error(ex.getMessage() ,ex);
        }
        return null;
    }

    /**
     * Requires mobile, date of birth, first and last names and otherwise returns null. It looks
     * for this patient's appointment on today's date, passing the current time as seconds since
     * midnight.
     */
    @Override
    public BookingDTO checkApptWithPatientRelaxed(PMSPatient pmsPatient) {
        try {
            if (pmsPatient == null) return null;
            if (pmsPatient.getMobile() == null
                    || pmsPatient.getDateOfBirth() == null
                    || pmsPatient.getFirstName() == null
                    || pmsPatient.getLastName() == null) return null;

            LocalDate apptDate = LocalDate.now();
            LocalTime timeNow = LocalTime.now();
            PMSPatient patientLite = new PMSPatient();
            patientLite.setMobile(pmsPatient.getMobile());
            patientLite.setDateOfBirth(pmsPatient.getDateOfBirth());
            patientLite.setFirstName(pmsPatient.getFirstName());
            patientLite.setLastName(pmsPatient.getLastName());
            return db.retrievePatientApptByNameMobileDOB(patientLite, apptDate.format(Util.ISO_DATE_FORMAT), timeNow.toSecondOfDay());
        }catch (Exception ex) {
            logger.error(ex.getMessage() ,ex);
        }
        return null;
    }

	@Override
	public boolean addRecallNote(int recallId, int patientId, String comment, boolean appendToComment) {
		// Not implemented
		return true;
	}

	@Override
	public List<ReminderDTO> getReminders() {
		return null;
	}

	@Override
	public boolean addSentReminder(ReminderDTO reminder) {
		// Not implemented
		return true;
	}

	/**
	 * Reads the document as pathology result content for the patient. Any exception is logged and
	 * null is returned.
	 */
	@Override
	public PMSFile getFile(int patientId, int documentId) {
		logger.info("getFile: patientId = " + patientId + "; documentId = " + documentId);
		PMSFile pmsFile = null;
		try {
			pmsFile = db.getPathologyResultContent(documentId, patientId);
		}catch (Exception ex) {
			logger.error(ex);
		}
		return pmsFile;
	}

	/**
	 * Results are queried from midnight today, built from the current date with zero time. A null
	 * or empty result gives null rather than an empty list, and so does an exception.
	 */
	@Override
	public List<RecallDTO> getAllGivenResults(int patientId) {
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime dateOnly = LocalDateTime.of(now.getYear(), now.getMonth(), now.getDayOfMonth(),0,0,0,0);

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
		}catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
		}
		return null;
	}

	@Override
	public int addService(PatientDTO patient, PractitionerDTO doctor, ServiceItemDTO serviceItem) {
		return 0;
	}

	/**
	 * Same as the five-argument form with no string document id.
	 */
	@Override
	public List<DocumentDTO> getDocuments(int patientId, String documentType, int documentId, boolean showEscript) {
	    return getDocuments(patientId, documentType, documentId, showEscript, null);
	}

	/**
	 * Type names match case-insensitively. Certificate and Referral use the certificate query,
	 * where the string id is used. Imaging and Pathology use the pathology query, and both
	 * prescription types use the prescription query with the eScript flag and URL. Any other type,
	 * a null type or an exception gives null.
	 */
	@Override
	public List<DocumentDTO> getDocuments(int patientId, String documentType, int documentId, boolean showEscript, String documentIdStr) {
		try {
		    if (documentType.equalsIgnoreCase("Certificate") || documentType.equalsIgnoreCase("Referral")) {
		        return db.getCertificateReferral(patientId,documentType, documentId, myhealthConnectorEndpoint, null, documentIdStr);
		    }else if (documentType.equalsIgnoreCase("Imaging") || documentType.equalsIgnoreCase("Pathology")) {
				return db.getPathologyImaging(patientId, documentType, documentId, myhealthConnectorEndpoint);
		    }else if (documentType.equalsIgnoreCase("Prescription") || documentType.equalsIgnoreCase("PrescriptionSigned")) {
		        return db.getPrescriptions(patientId, documentType, documentId, myhealthConnectorEndpoint, null, showEscript, eScriptUrl);
		    }
		}catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
		}
		return null;
	}

	/**
	 * Filter dates apply only to Referral and the two prescription types, and only when the map
	 * holds the matching key. The value is cast to Timestamp, so another type throws and the catch
	 * returns null. Everything else falls through to the unfiltered form.
	 */
	@Override
	public List<DocumentDTO> getDocuments(int patientId, String documentType, int documentId, HashMap filterMap, boolean showEscript,
			String documentIdStr) {
		try {
			if (filterMap != null) {
				if (documentType.equalsIgnoreCase("Referral") && filterMap.containsKey(GetDocumentsCallbackRequestV2.CONFIGURATION.SPECIALIST_REFERRAL_VISIBLE_AFTER_DATE)) {
					Timestamp referralFilterDate = (Timestamp) filterMap.get(GetDocumentsCallbackRequestV2.CONFIGURATION.SPECIALIST_REFERRAL_VISIBLE_AFTER_DATE);
					logger.debug("DocV2: Specialist Referral filter date:" + referralFilterDate);
					return db.getCertificateReferral(patientId, documentType, documentId, myhealthConnectorEndpoint, referralFilterDate, documentIdStr);
				}
				else if ((documentType.equalsIgnoreCase("Prescription") || documentType.equalsIgnoreCase("PrescriptionSigned"))
						&& filterMap.containsKey(GetDocumentsCallbackRequestV2.CONFIGURATION.PRESCRIPTION_VISIBLE_AFTER_DATE)) {
					Timestamp prescriptionFilterDate = (Timestamp) filterMap.get(GetDocumentsCallbackRequestV2.CONFIGURATION.PRESCRIPTION_VISIBLE_AFTER_DATE);
					logger.debug("DocV2: Prescription filter date:" + prescriptionFilterDate);
					return db.getPrescriptions(patientId, documentType, documentId, myhealthConnectorEndpoint, prescriptionFilterDate, showEscript, eScriptUrl);
				}
			}

			// Configuration filters not found - use the original version
			return getDocuments(patientId, documentType, documentId, showEscript, documentIdStr);

		}catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
		}
		return null;
	}

	/**
	 * Only the "SendPrescription" type is forwarded, with the configured endpoint; any other type
	 * returns false without a call, and an exception also gives false.
	 */
	@Override
	public boolean sendDocument(int patientId, String documentType, int documentId, String email) {
		try {
			if (!documentType.equalsIgnoreCase("SendPrescription"))
				return false;
			return MyhealthConnector.sendDocument(myhealthConnectorEndpoint, documentType, patientId, documentId, email);
		}catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * A null after time is passed as a null Timestamp; afterId goes through unchanged. An
	 * exception is logged and gives null.
	 */
	@Override
	public List<UserContactDTO> getNewlyAddedPatients(LocalDateTime after, Integer afterId) {

		List<UserContactDTO> addedPatients = null;
		try {
            addedPatients = db.retrievePatients(after != null ? Timestamp.valueOf(after) : null, afterId);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return addedPatients;
	}

	/**
	 * Contacts are read with the excluded-doctor setting applied; any exception is logged and null
	 * is returned.
	 */
	@Override
	public List<DoctorContactDTO> getPractitionerContacts() {
		List<DoctorContactDTO> addedDoctors = null;
		try {

			addedDoctors = db.retrievePractitionerContacts(excludedDoctors);

			logger.info(" getPractitionerContacts : " + addedDoctors.size());

		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return addedDoctors;
	}

	@Override
	public List<PrescriptionDetailsDTO> getPrescriptionsDetails(List<Long> prescriptionIds, String firstName,
			String lastName, String dob, String mobile) {
		// first find patient, this prevents searching for prescriptions for unrelated patients
		PMSPatient findPatientParams = new PMSPatient();
		// dob must be an ISO date; a parse failure is thrown to the caller. The patient is found
		// by date of birth and mobile, and by the names when several share them; prescriptions are
		// read only for that patient's id.
		findPatientParams.setFirstName(firstName);
		findPatientParams.setLastName(lastName);
		findPatientParams.setDateOfBirth(LocalDate.parse(dob, DateTimeFormatter.ISO_DATE));
		findPatientParams.setMobile(mobile);

		PMSPatient patient = checkPatientRelaxed(findPatientParams);

		List<PrescriptionDetailsDTO> retList = new ArrayList<PrescriptionDetailsDTO>();
		// An empty list comes back when no patient is found or no ids are given; otherwise the ids
		// are copied into an array and passed with the found patient's id.
		if (patient != null && prescriptionIds != null && prescriptionIds.size()!=0){
			Long[] prescriptionArray = new Long[prescriptionIds.size()];
			prescriptionIds.toArray(prescriptionArray);

			retList = db.getPrescriptionsDetailsContent(patient.getId(),prescriptionArray);
			return retList;
		}

		return retList;
	}

	/**
	 * The save path comes from the patient and the configured folder. The patient is rendered to
	 * HTML, then converted to PDF at that path, and the bytes are returned. Any exception gives
	 * null.
	 */
	@Override
	public byte[] createRegistrationPdf(PatientExtDTO patient) {
		try {
			String pdfPath = Util.getRegistrationPdfPath(patient, registrationSaveFolder, logger);
			String html    = Util.patientToHTML(patient);
			byte[] pdfBytes = Util.html2Pdf(html, pdfPath);

			logger.info("Created registration pdf as " + pdfPath);
			return pdfBytes;
		}catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}

    /**
     * A null after time returns null at once. Otherwise cancellations since the time are appended
     * after the bookings, in the same list the booking query returned. An exception is logged and
     * whatever was assigned is returned.
     */
    @Override
    public List<AppointmentDTO> getBookedAppointments(LocalDateTime after) {
        List<AppointmentDTO> bookedAppointments = null;
        try {
            if (after == null) return bookedAppointments;

            bookedAppointments = db.retrieveBookedAppointments(Timestamp.valueOf(after));

            List<AppointmentDTO> cancelledAppointments = db.retrieveCancelledAppointments(Timestamp.valueOf(after));
            if (cancelledAppointments != null && cancelledAppointments.isEmpty() == false) {
                bookedAppointments.addAll(cancelledAppointments);
            }
        }catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return bookedAppointments;
    }

}
