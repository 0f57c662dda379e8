/*
 * Abstract base for a practice management system backend, declaring the operations callers use:
 * connection, location, practitioners, appointments, patients, recalls, reminders, documents,
 * prescriptions, services and sync queries. PMSSystemFactory chooses the concrete subclass, and
 * connect receives its configuration as Properties. The one shared piece of state is
 * excludedDoctors, which the concrete helper parseExcludedDoctors fills from a comma-separated
 * property. The protected property-name constants give subclasses the keys for database and
 * eScript settings.
 */
package com.evvelin.pms;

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

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class PMSSystem {
    private static final Logger logger = Logger.getLogger(PMSSystem.class);

    /**
     * This key is private, so only parseExcludedDoctors reads it. The protected keys below are
     * visible to subclasses.
     */
    private static final String PROP_EXCLUDED_DOCTORS = "excluded.doctors";
    protected static final String PROP_ESCRIPT_URL = "escript.url";
    protected static final String PROP_JDBCDRIVERCLASS = "db.jdbcDriverClass";
    protected static final String PROP_JDBCDRIVERCONNECT_URL = "db.jdbcDriverConnectURL";
    protected static final String PROP_SERVICENAME = "db.dbServiceName";
    protected static final String PROP_USERID = "db.userId";
    protected static final String PROP_PASSWORD = "db.password";

    protected static final String OP_FIRST_NAME = "New Online";
    protected static final String OP_SURNAME = "Patient";
    protected static final String ERX_URL = "https://ausscripts.erx.com.au/scripts/";

    /**
     * A per-instance set that starts empty and is visible to subclasses. Within this class only
     * parseExcludedDoctors adds to it. Being a HashSet, repeated ids collapse into one entry.
     */
    protected HashSet<Integer> excludedDoctors = new HashSet<Integer>();

    /**
     * Reads "excluded.doctors" as a comma-separated list of integer ids and adds each one to
     * excludedDoctors. A missing or empty property leaves the set unchanged, so "3,7" adds 3 and
     * 7. Entries are not trimmed, so "3, 7" throws NumberFormatException on " 7", and the
     * exception propagates to the caller. Repeated calls add to the existing set rather than
     * replacing it.
     */
    protected void parseExcludedDoctors(Properties props) {
        String excludedDocList = props.getProperty(PROP_EXCLUDED_DOCTORS);
        if (excludedDocList != null && excludedDocList.length() > 0) {
            logger.info("Excluded doctors: " + excludedDocList);
            String[] docList = excludedDocList.split(",");
            if (docList.length > 0) {
                for(String doc : docList) {
                    excludedDoctors.add(Integer.valueOf(doc));
                }
            }
        }
    }

    public abstract void setAPIKey(String val);
    public abstract String getAPIKey();
    /**
     * Receives the Properties that hold the db.* and escript.url keys named above, which is the
     * same kind of object parseExcludedDoctors reads.
     */
    public abstract void connect(Properties props) throws Exception;
    public abstract void disconnect();
    public abstract PMSLocation getLocation();

    public abstract List<PractitionerDTO> getPractitioners();
    public abstract List<PractitionerDTO> findPractitioner(String firstName, String surname, String providerNumber,
                                          String prescriberNumber);
    /**
     * Practice and practitioner ids are passed as strings, while length and type are ints. What
     * the returned int means is left to each subclass.
     */
    public abstract int addAppointment(String practiceId, String practitionerId, PMSPatient patient, String apptDate,
                                       String apptTime, int apptLen, int apptType, String reason) throws Exception;
    public abstract int addAppointmentEx(AppointmentExtDTO appointment) throws Exception;

    public abstract int updateAppointment(AppointmentExtDTO appointment) throws Exception;

    public abstract int deleteAppointment(AppointmentExtDTO appointment) throws Exception;
    /**
     * This overload identifies the appointment by practitioner, patient and time, returns nothing and
     * signals failure by exception. The overload below takes an appointment id and returns an int.
     */
    public abstract void cancelAppointment(String practiceId, String practitionerId, PMSPatient patient,
                                           String apptDate, String apptTime, int apptLen) throws Exception;
    public abstract int cancelAppointment(int recordId, List<String> cancelDate) throws Exception;

    /**
     * Both booking queries take DTO lists next to the date filter. Whether those lists are read,
     * filled or both is up to the subclass.
     */
    public abstract List<PMSAppointment> getBookingsForDay(String day, String practitionerId,
                                           List<AvailableBookingTimeDTO> availableTimes);
    public abstract List<PMSAppointment> getAllBookingsForDay(String filterDate,
                                           List<AvailableBookingTimeDTO> bookingTimeDTOs,
                                           List<PractitionerDTO> practitionerDTOS);

    public abstract int createPatient(PMSPatient pmsPatient);
    public abstract int updatePatient(PMSPatient patient);

    public abstract int updatePatientInsurerNotes(int patientId, PatientExtDTO patient);

    public abstract int deletePatient(PMSPatient pmsPatient);

    /**
     * The patient checks return different things: a boolean, an int, or a matched PMSPatient. The
     * Strict and Relaxed variants take the same PMSPatient argument as the PMSPatient overload of
     * checkPatient.
     */
    public abstract boolean checkPatient(String firstName, String lastName, String medicareNum);
    public abstract int checkPatientEx(String firstName, String lastName, String medicareNum);
    public abstract PMSPatient checkPatient(PMSPatient patient);
    public abstract PMSPatient checkPatientStrict(PMSPatient patient);
    public abstract PMSPatient checkPatientRelaxed(PMSPatient patient);
    public abstract BookingDTO checkApptWithPatientRelaxed(PMSPatient patient);

    /**
     * VerifyBookingCallbackRequestHandler passes the booking resource id here as practitionerId.
     * Its patient has trimmed names and a Medicare number with every space removed, and the
     * returned int goes back unchanged as the callback result.
     */
    public abstract int verifyAppointment(int recordId, String practitionerId, PMSPatient patient, String apptDate,
                                          String apptTime, int apptLen);
    public abstract int arriveAppointment(int apptId, int patientId);
    public abstract int updateAppointmentPatient(int apptId, int patientId);
    public abstract PMSAppointment getAppointment(int apptId);
    public abstract PMSAppointment findUpcomingApptByPatient(String firstName, String lastName, String dob,
                                                     int searchWindow);
    /**
     * The practitioner is an int here, unlike the String practitionerId used elsewhere, so callers
     * holding an id of another form must convert it first.
     */
    public abstract int findNumApptsAhead(String apptDate, int practitionerId);

    public abstract List<RecallDTO> getRecalls();
    public abstract boolean checkRecall(int recallId, int patientId);
    public abstract boolean updateRecallStatus(int recallId, String action, int patientId);
    public abstract boolean addRecallNote(int recallId, int patientId, String comment, boolean appendToComment);

    public abstract List<ReminderDTO> getReminders();
    public abstract boolean addSentReminder(ReminderDTO reminderDTO);
    public abstract PMSFile getFile(int patientId, int documentId);
    public abstract List<RecallDTO> getAllGivenResults(int patientId);
    public abstract int addService(PatientDTO patientDTO, PractitionerDTO practitionerDTO, ServiceItemDTO serviceItemDTO);
    public abstract List<DocumentDTO> getDocuments(int patientId, String documentType, int documentId, boolean showEscript);
    /**
     * The overloads of getDocuments add a document id string and then a raw HashMap of filters.
     * Each one still takes documentId and showEscript.
     */
    public abstract List<DocumentDTO> getDocuments(int patientId, String documentType, int documentId, boolean showEscript,
                                                   String documentIdStr);

    public abstract List<DocumentDTO> getDocuments(int patientId, String documentType, int documentId,
                                                   HashMap filterMap, boolean showEscript,
                                                   String documentIdStr);

    public abstract boolean sendDocument(int patientId, String documentType, int documentId, String email);

    /**
     * afterId is a boxed Integer, unlike the int ids elsewhere, so a caller may pass null here.
     */
    public abstract List<UserContactDTO> getNewlyAddedPatients(LocalDateTime after, Integer afterId);

    public abstract List<PrescriptionDetailsDTO> getPrescriptionsDetails(List<Long> prescriptionIds, String firstName, String lastName, String dob, String mobile);

    public abstract List<DoctorContactDTO> getPractitionerContacts();

    /**
     * Returns the registration PDF as raw bytes for the caller to store or send.
     */
    public abstract byte[] createRegistrationPdf(PatientExtDTO patientExtDTO);

    /**
     * Takes the last sync point as a LocalDateTime. The other date parameters in this class are
     * strings.
     */
    public abstract List<AppointmentDTO> getBookedAppointments(LocalDateTime lastSyncDate);
}
