/*
 * Reads and writes a practice-management database over JDBC for practitioners, appointment books,
 * rosters, appointments, patients and their contacts, pathology results, letters, requests and
 * prescriptions. Most methods take a connection from the inherited getConnection and prepare one
 * of the statically imported SQL constants, sometimes with clauses appended at run time. They bind
 * values by position, map rows into PMS objects or DTOs, and release statement and connection
 * through close in a finally block. Errors are handled in more than one way: handed to
 * handleSQLException with a default result, logged with a default result, or rethrown. Each
 * method's result on failure therefore has to be read from that method. Some methods chain others:
 * cancelAppointmentByRecordId reads an appointment before deleting it, and the document listings
 * call their single-item loaders before fetching PDF bytes.
 */
package com.evvelin.pms.medicaldirector;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.rtf.parser.RtfParser;
import com.evvelin.core.util.StringUtil;
import com.evvelin.db.JDBCDatabase;
import com.evvelin.pms.PMSAppointment;
import com.evvelin.pms.PMSApptBook;
import com.evvelin.pms.PMSFile;
import com.evvelin.pms.PMSLocation;
import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSRecall;
import com.evvelin.pms.PMSSession;
import com.evvelin.pms.PMSUser;
import com.evvelin.remoting.request.AppointmentDTO;
import com.evvelin.remoting.request.BookingDTO;
import com.evvelin.remoting.request.DoctorContactDTO;
import com.evvelin.remoting.request.DocumentDTO;
import com.evvelin.remoting.request.PatientExtDTO;
import com.evvelin.remoting.request.PrescriptionDetailsDTO;
import com.evvelin.remoting.request.UserContactDTO;
import com.evvelin.util.BooleanWrapper;
import com.evvelin.util.MyhealthConnector;
import com.evvelin.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

import static com.evvelin.pms.medicaldirector.MedicalDirectorSQLStatements.*;

/**
 * Query methods share one pattern: they bind parameters by number, so every placeholder index must
 * follow the order of the ? marks in the final SQL text, including clauses appended at run time.
 * When a clause is added or moved, the idx bookkeeping after it has to move with it.
 */
public class MedicalDirectorDatabase extends JDBCDatabase {
    private static final Logger logger = Logger.getLogger(MedicalDirectorDatabase.class);

    /**
     * Status code bound as the first parameter of the patient queries (retrievePatients,
     * retrievePatientById, retrievePatientByNameDOBMedicare, retrievePatientApptByNameMobileDOB).
     */
    private static final String RECORDSTATUS_ACTIVE = "A";
    /**
     * Status code bound twice at the start of the practitioner queries, and once in the pathology
     * result and request listings.
     */
    private static final String RECORDSTATUS_DELETED = "D";

    /**
     * Passes the driver class, url, service name and credentials unchanged to JDBCDatabase.
     */
    public MedicalDirectorDatabase(String clsName, String url, String serviceName, String user, String pass) {
        super(clsName, url, serviceName, user, pass);
    }

    /**
     * Looks up the numeric id for userName. If several rows come back, the last one read wins. The
     * result is 0 when there is no row, or when handleSQLException returns after an error.
     */
    public int retrieveStampUserId(String userName) {
        PreparedStatement selStmt = null;
        Connection conn = null;
        int stampUserId = 0;

        try {
            conn = getConnection();

            selStmt = conn.prepareStatement(MD_GET_STAMP_USER);
            selStmt.setString(1, userName);

            ResultSet rs = selStmt.executeQuery();

            while (rs.next()) {
                stampUserId = rs.getInt(1);
            }

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return stampUserId;
    }

    /**
     * Reads one setting by section and option name from the first column of the first row. Null
     * means either no such setting or a failed query.
     */
    private String getOptionValue(String sectionName, String optionName) {
        PreparedStatement selStmt = null;

        Connection conn = null;
        String result = null;
        try {
            conn = getConnection();

            selStmt = conn.prepareStatement(MD_OPTION_SELECT);
            selStmt.setString(1, sectionName);
            selStmt.setString(2, optionName);

            ResultSet rs = selStmt.executeQuery();
            // Returning from inside try still runs the finally block, so the connection is closed
            // on this early exit too.
            if (!rs.next()) { // no results
                return result;
            } else
                result = rs.getString(1);

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return result;
    }

    /**
     * Builds the practice location from five separate Practice-section option lookups. Each lookup
     * opens and closes its own connection, and any missing option leaves that field null.
     */
    public PMSLocation retrievePMSLocation() {
        String PRACTICE_SECTION = "Practice";
        PMSLocation loc = new PMSLocation();
        String locationName = getOptionValue(PRACTICE_SECTION, "PracticeName");
        String locationAddr = getOptionValue(PRACTICE_SECTION, "Address");
        String locationCity = getOptionValue(PRACTICE_SECTION, "Suburb");
        String locationPostcode = getOptionValue(PRACTICE_SECTION, "PostCode");
        String locationPhone = getOptionValue(PRACTICE_SECTION, "Phone");

        loc.setLocationName(locationName);
        loc.setAddress(locationAddr);
        loc.setCity(locationCity);
        loc.setPostcode(locationPostcode);
        loc.setWorkPhone(locationPhone);

        return loc;
    }

    /**
     * Splits a practitioner's full name on single spaces and fills title, first name and surname
     * on the given user, which it also returns. With three or more tokens, a leading Dr or Dr. in
     * any case becomes the title and the second token the first name. For example, tokens Dr, X,
     * Y, Z give title Dr, first name X and surname Z. Otherwise the first token is the first name.
     * Middle tokens are dropped.
     */
    private PMSUser getDoctorName(String fullName, PMSUser pmsUser) {
        logger.debug("Full name = " + fullName);
        // A null name returns the user untouched.
        if (fullName == null) {
            return pmsUser;
        }
        String[] tokens = fullName.split(" ");
        if (tokens.length > 2) {
            if (tokens[0].equalsIgnoreCase("Dr") || tokens[0].equalsIgnoreCase("DR.")) {
                pmsUser.setTitle("Dr");
                pmsUser.setFirstName(tokens[1]);
                pmsUser.setSurname(tokens[tokens.length - 1]);
            } else {
                pmsUser.setTitle("");
                pmsUser.setFirstName(tokens[0]);
                pmsUser.setSurname(tokens[tokens.length - 1]);
            }
        } else if (tokens.length == 2) {
            pmsUser.setTitle("");
            pmsUser.setFirstName(tokens[0]);
            pmsUser.setSurname(tokens[1]);
        }

        return pmsUser;

    }

    /**
     * Collects the practitioners of one appointment book, keyed by id, skipping ids in
     * excludedDoctors and rows without a full name. The four placeholders are the deleted status
     * twice, the literal N and the book id. Column 13 supplies the id used for both exclusion and
     * the map key.
     */
    public Hashtable<Integer, PMSUser> retrievePMSUsers(int apptBookId, HashSet<Integer> excludedDoctors) {
        Hashtable<Integer, PMSUser> usrMap = new Hashtable<>();

        PreparedStatement selStmt = null;
        Connection conn = null;
        try {
            conn = getConnection();

            selStmt = conn.prepareStatement(MD_DOCTOR_SELECT_EXT);
            selStmt.setString(1, RECORDSTATUS_DELETED);
            selStmt.setString(2, RECORDSTATUS_DELETED);
            selStmt.setString(3, "N");
            selStmt.setInt(4, apptBookId);

            ResultSet rs = selStmt.executeQuery();
            PMSUser usr = null;
            while (rs.next()) {
                int doctorId = rs.getInt(13);

                // excludedDoctors must not be null; contains autoboxes the int id for the lookup.
                if (excludedDoctors.contains(doctorId))
                    continue;

                usr = new PMSUser();
                usr.setUserId(doctorId);
                String fullName = rs.getString(10);

                usr = getDoctorName(fullName, usr);

                usr.setDiscipline(GENERAL_PRACTITIONER);
                // The blank-name check runs after getDoctorName, which tolerates null. A blank
                // name skips the row before anything is stored.
                if (fullName == null || fullName.length() <= 0) {
                    continue;
                } else {
                    // The user goes into the map before its remaining fields are set. The map
                    // holds the same object, so the later setters still show in the returned
                    // entries.
                    usrMap.put(usr.getUserId(), usr);
                }

                // Provider, prescriber and mobile are set only when the column is non-null, so
                // absent values keep whatever PMSUser starts with.
                if (rs.getString(3) != null) {
                    usr.setProviderNumber(rs.getString(3));
                }


                if (rs.getString(4) != null) {
                    usr.setPrescriberNumber(rs.getString(4));
                }

                if (rs.getString(5) != null) {
                    usr.setMobile(Util.getStringVal(rs.getString(5), true));
                }

                usr.setLocationId(rs.getInt(8));

                // Unlike the other fields, the registration number is read by column label rather
                // than position.
                usr.setRegistrationNumber(Util.getStringVal(rs.getString("state_registration_no"), true));

            }

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return usrMap;
    }

    /**
     * Returns the id from the first row matching the exact first and last name. It returns -1 when
     * nothing matches or when handleSQLException returns after an error.
     */
    public int retrievePatientByName(String firstName, String lastName) {
        int ret = -1;
        PreparedStatement selStmt = null;
        Connection conn = null;

        try {
            conn = getConnection();

            selStmt = conn.prepareStatement(MD_GET_PATIENT_ID_BY_NAME);
            selStmt.setString(1, firstName);
            selStmt.setString(2, lastName);

            ResultSet rs = selStmt.executeQuery();
            if (rs != null) {
                if (rs.next()) {
                    ret = rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return ret;
    }

    /**
     * Matches on first and last name plus a medicare prefix. Only the first four characters of
     * medicareNum are bound, followed by the SQL wildcard %, so 1234567890 becomes 1234%.
     * medicareNum must have at least four characters or substring throws. SQL errors go to
     * handleSQLException and are then rethrown.
     */
    public int retrievePatientId(String firstName, String lastName, String medicareNum) throws SQLException {
        int ret = -1;
        PreparedStatement selStmt = null;
        Connection conn = null;

        try {
            conn = getConnection();

            selStmt = conn.prepareStatement(MD_GET_PATIENT_ID);
            selStmt.setString(1, firstName);
            selStmt.setString(2, lastName);
            selStmt.setString(3, medicareNum.substring(0, 4) + "%");

            ResultSet rs = selStmt.executeQuery();
            if (rs != null) {
                if (rs.next()) {
                    ret = rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            handleSQLException(logger, e);
            throw e;
        } finally {
            close(selStmt, conn);
        }

        return ret;
    }

    /**
     * Looser than retrievePatientId because the first name is also a prefix. It returns the first
     * matching id and sets moreThanOne when a second row exists, so the caller can tell a unique
     * hit from an ambiguous one.
     */
    public int retrievePatientIdRelaxed(String firstName, String lastName, String medicareNum, BooleanWrapper moreThanOne) throws SQLException {
        int ret = -1;
        PreparedStatement selStmt = null;
        Connection conn = null;

        // Reset first so a reused wrapper cannot carry over true from an earlier call.
        moreThanOne.setBoolVal(false);

        try {
            conn = getConnection();

            selStmt = conn.prepareStatement(MD_GET_PATIENT_ID_RELAXED);

            // First names longer than four characters are cut to four before the wildcard:
            // Alexandra becomes Alex% and Jo becomes Jo%. firstName must not be null.
            String fName = firstName;
            if (fName.length() > 4)
                fName = firstName.substring(0, 4);
            fName = fName + "%";
            selStmt.setString(1, fName);
            selStmt.setString(2, lastName);
            selStmt.setString(3, medicareNum.substring(0, 4) + "%");

            ResultSet rs = selStmt.executeQuery();
            if (rs != null) {
                if (rs.next()) {
                    ret = rs.getInt(1);
                    // Only a second row is probed; the returned id is still the first row's.
                    if (rs.next()) {
                        moreThanOne.setBoolVal(true);
                    }
                }
            }
        } catch (SQLException e) {
            handleSQLException(logger, e);
            throw e;
        } finally {
            close(selStmt, conn);
        }

        return ret;
    }

    /**
     * Lists recently changed patients as hashed contact records: date of birth, one phone, and
     * medicare with IRN are carried as SHA-256 hex digests instead of plain values. The after and
     * afterId filters are both optional, and each adds its own placeholders.
     */
    public List<UserContactDTO> retrievePatients(Timestamp after, Integer afterId) throws SQLException {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<UserContactDTO> patientList = new ArrayList<>();
        UserContactDTO patient = null;
        try {
            conn = getConnection();

            StringBuilder sb = new StringBuilder(MD_GET_PATIENTS_LITE);
            // The timestamp matches either the created or the last stamp time, so two placeholders
            // are bound to the same value.
            if (after != null)
                sb.append(" AND (p.STAMP_CREATED_DATETIME >= ? or p.STAMP_DATETIME >= ?)");
            if (afterId != null)
                sb.append(" AND patient_id >= ?");

            pStmt = conn.prepareStatement(sb.toString());
            pStmt.setString(1, RECORDSTATUS_ACTIVE);

            if (after != null) {
                pStmt.setTimestamp(2, after);
                pStmt.setTimestamp(3, after);
            }
            if (afterId != null) {
                // The id placeholder depends on whether the timestamp clause was added. It is 4
                // with a timestamp (status, after, after, id) and 2 without one (status, id).
                pStmt.setInt(after != null ? 4 : 2, afterId);
            }

            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                patient = new UserContactDTO();
                patient.setId(rs.getLong(1));
                if (rs.getString(6) != null) {
                    // Only the first ten characters, the date part, are parsed. The hash is taken
                    // over the ISO date text, so the same birth date hashes the same whatever time
                    // part the column carries.
                    LocalDate tmpDate = LocalDate.parse(rs.getString(6).substring(0, 10), Util.ISO_DATE_FORMAT);
                    patient.setDobHash(DigestUtils.sha256Hex(tmpDate.format(DateTimeFormatter.ISO_DATE)));
                }

                String homePhone = Util.getStringVal(rs.getString(7), true);
                String workPhone = Util.getStringVal(rs.getString(8), true);
                String mobilePhone = Util.getStringVal(rs.getString(9), true);
                String mobileHash = null;
                // Phone choice prefers mobile, then work, then home, and takes the first that is
                // exactly ten characters after Util.getStringVal. For example, an eleven-character
                // mobile and a ten-character work number hash the work number.
                if (mobilePhone != null && mobilePhone.length() == 10) {
                    mobileHash = DigestUtils.sha256Hex(mobilePhone);
                } else if (workPhone != null && workPhone.length() == 10) {
                    mobileHash = DigestUtils.sha256Hex(workPhone);
                    logger.debug("Got workPhone - " + workPhone);
                } else if (homePhone != null && homePhone.length() == 10) {
                    mobileHash = DigestUtils.sha256Hex(homePhone);
                    logger.debug("Got homePhone - " + homePhone);
                }

                String medicare = Util.getStringVal(rs.getString(10), true);
                String medicareIrn = Util.getStringVal(rs.getString(11), true);
                // Medicare number and IRN are concatenated without a separator before hashing, and
                // only when both are present.
                if (medicare != null && medicareIrn != null) {
                    patient.setMedicareWithIrnHash(DigestUtils.sha256Hex(medicare + medicareIrn));
                }

                // The modified time comes from column 12 when set, else from column 13. Only the
                // first 19 characters are parsed, so fractional seconds are dropped.
                if (rs.getString(12) != null) {
                    LocalDateTime tmpDate = LocalDateTime.parse(rs.getString(12).substring(0, 19), Util.ISO_TIMESTAMP_FORMAT);
                    patient.setModified(tmpDate);
                } else {
                    LocalDateTime tmpDate = LocalDateTime.parse(rs.getString(13).substring(0, 19), Util.ISO_TIMESTAMP_FORMAT);
                    patient.setModified(tmpDate);
                }

                // A patient with no usable ten-character phone is left out of the result, even
                // though its other hashes were computed.
                if (mobileHash != null) {
                    patient.setMobileHash(mobileHash);
                    patientList.add(patient);
                }
            }

        } catch (SQLException e) {
            logger.error(e);
        } finally {
            close(pStmt, conn);
        }
        return patientList;
    }

    /**
     * Returns contact details for practitioners that have a non-blank provider number and a
     * non-blank phone; those two conditions are appended to the shared user query. Excluded ids
     * are skipped. The modified time falls back from column 12 to column 7 when column 12 is null.
     */
    public List<DoctorContactDTO> retrievePractitionerContacts(HashSet<Integer> excludedDoctors) {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<DoctorContactDTO> practitionerList = new ArrayList<>();
        DoctorContactDTO practitioner = null;
        int idx = 1;
        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_USER_SELECT + " AND ISNULL(LTRIM(RTRIM(p.provider_no)),'') != '' AND ISNULL(LTRIM(RTRIM(p.phone)),'') != ''");

            // Both leading placeholders of the shared user query take the deleted status.
            pStmt.setString(idx, RECORDSTATUS_DELETED);
            idx++;
            pStmt.setString(idx, RECORDSTATUS_DELETED);

            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                int doctorId = rs.getInt(1);

                if (excludedDoctors.contains(doctorId))
                    continue;

                practitioner = new DoctorContactDTO();
                practitioner.setId(Integer.toString(doctorId));
                practitioner.setMobile(rs.getString(5));
                practitioner.setProviderNumber(rs.getString(3));
                practitioner.setPrescriberNumber(rs.getString(4));

                Timestamp updatedDate = rs.getTimestamp(12);
                if (updatedDate != null) {
                    practitioner.setModified(updatedDate.toLocalDateTime());
                } else {
                    practitioner.setModified(rs.getTimestamp(7).toLocalDateTime());
                }

                practitioner.setRegistrationNumber(Util.getStringVal(rs.getString(11), true));

                practitionerList.add(practitioner);
            }

        } catch (SQLException e) {
            logger.error(e);
        } finally {
            close(pStmt, conn);
        }
        return practitionerList;

    }

    /**
     * Lists the appointment books; the single parameter is the literal N. Each row becomes a
     * PMSApptBook built from id, slot size, start, end and description, in query order.
     */
    public List<PMSApptBook> getAppointmentBook() {
        PreparedStatement selStmt = null;
        ArrayList<PMSApptBook> apptBookList = new ArrayList<>();
        PMSApptBook apptBook = null;
        Connection conn = null;
        try {
            conn = getConnection();

            selStmt = conn.prepareStatement(MD_SELECT_APPT_BOOK);
            selStmt.setString(1, "N");

            ResultSet rs = selStmt.executeQuery();
            while (rs != null && rs.next()) {
                int bookID = rs.getInt(1);
                int slotSize = rs.getInt(2);
                String startTime = rs.getString(3);
                String endTime = rs.getString(4);
                String desc = rs.getString(5);

                apptBook = new PMSApptBook(bookID, slotSize, startTime, endTime, desc);
                logger.info("Appointment book: " + bookID + "; " + desc);
                apptBookList.add(apptBook);
            }

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return apptBookList;
    }

    /**
     * Converts a roster time text through Util.stringToTimeInSecs and then adds 60, so a utility
     * result of 32400 becomes 32460. Null gives 0 with nothing added.
     */
    private int convertPSTimeToSeconds(String psTime) {
        if (psTime == null) {
            return 0;
        }
        int timeInSecs = Util.stringToTimeInSecs(psTime);
        timeInSecs += 60;

        return timeInSecs;
    }

    /**
     * Reads the regular weekly roster for one practitioner, weekday and book. Only the first row
     * is used. Its six start/end column pairs become up to six PMSSession objects tagged with
     * dayOfWeek, each sized with apptBookDuration.
     */
    public List<PMSSession> getSessionsByUserId(int practitionerId, int dayOfWeek, String dateStr, int apptBookId, int apptBookDuration, final BooleanWrapper isUnavailable) {
        List<PMSSession> sessions = new ArrayList<>();

        PreparedStatement selStmt = null;
        Connection conn = null;
        try {
            conn = getConnection();

            selStmt = conn.prepareStatement(MD_SESSION_SELECT);
            selStmt.setInt(1, practitionerId);
            selStmt.setInt(2, dayOfWeek);
            selStmt.setInt(3, apptBookId);

            ResultSet rs = selStmt.executeQuery();
            PMSSession sess = null;
            if (rs != null && rs.next()) {
                Time start1 = rs.getTime(1);
                Time end1 = rs.getTime(2);
                Time start2 = rs.getTime(3);
                Time end2 = rs.getTime(4);
                Time start3 = rs.getTime(5);
                Time end3 = rs.getTime(6);
                Time start4 = rs.getTime(7);
                Time end4 = rs.getTime(8);
                Time start5 = rs.getTime(9);
                Time end5 = rs.getTime(10);
                Time start6 = rs.getTime(11);
                Time end6 = rs.getTime(12);

                // A pair with only one end set is skipped without notice; only complete pairs make
                // sessions.
                if ((start1 != null) && (end1 != null)) {
                    sess = new PMSSession(dayOfWeek, convertPSTimeToSeconds(start1.toString()), convertPSTimeToSeconds(end1.toString()), apptBookDuration, true);
                    sessions.add(sess);
                }

                if ((start2 != null) && (end2 != null)) {
                    sess = new PMSSession(dayOfWeek, convertPSTimeToSeconds(start2.toString()), convertPSTimeToSeconds(end2.toString()), apptBookDuration, true);
                    sessions.add(sess);
                }

                if ((start3 != null) && (end3 != null)) {
                    sess = new PMSSession(dayOfWeek, convertPSTimeToSeconds(start3.toString()), convertPSTimeToSeconds(end3.toString()), apptBookDuration, true);
                    sessions.add(sess);
                }

                if ((start4 != null) && (end4 != null)) {
                    sess = new PMSSession(dayOfWeek, convertPSTimeToSeconds(start4.toString()), convertPSTimeToSeconds(end4.toString()), apptBookDuration, true);
                    sessions.add(sess);
                }

                if ((start5 != null) && (end5 != null)) {
                    sess = new PMSSession(dayOfWeek, convertPSTimeToSeconds(start5.toString()), convertPSTimeToSeconds(end5.toString()), apptBookDuration, true);
                    sessions.add(sess);
                }

                if ((start6 != null) && (end6 != null)) {
                    sess = new PMSSession(dayOfWeek, convertPSTimeToSeconds(start6.toString()), convertPSTimeToSeconds(end6.toString()), apptBookDuration, true);
                    sessions.add(sess);
                }

                // isUnavailable is set to true only when a row exists and all twelve times are
                // null. It is never set back to false, so the caller must pass a wrapper that
                // starts false. No row at all leaves it untouched.
                if ((start1 == null) && (end1 == null) && (start2 == null) && (end2 == null) && (start3 == null) && (end3 == null) && (start4 == null) && (end4 == null) &&
                        (start5 == null) && (end5 == null) && (start6 == null) && (end6 == null)) {
                    isUnavailable.setBoolVal(true);
                }
            }

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return sessions;
    }

    /**
     * Same six-pair reading as getSessionsByUserId, but for the date-specific roster. The sessions
     * carry day 0 instead of a weekday, since they belong to one date.
     */
    public List<PMSSession> getTempSessionsByUserId(int practitionerId, String specifiedDate, int apptBookId, int apptBookDuration) {
        List<PMSSession> sessions = new ArrayList<>();

        PreparedStatement selStmt = null;
        Connection conn = null;
        try {
            conn = getConnection();

            selStmt = conn.prepareStatement(MD_TMP_SESSION_SELECT);
            selStmt.setInt(1, practitionerId);
            // The date is widened to a whole-day range by appending 00:00:00 and 23:59:59, so
            // specifiedDate must be the bare date text the column comparison expects.
            selStmt.setString(2, specifiedDate + " 00:00:00");
            selStmt.setString(3, specifiedDate + " 23:59:59");
            selStmt.setInt(4, apptBookId);

            ResultSet rs = selStmt.executeQuery();
            PMSSession sess = null;
            if (rs != null && rs.next()) {
                Time start1 = rs.getTime(1);
                Time end1 = rs.getTime(2);
                Time start2 = rs.getTime(3);
                Time end2 = rs.getTime(4);
                Time start3 = rs.getTime(5);
                Time end3 = rs.getTime(6);
                Time start4 = rs.getTime(7);
                Time end4 = rs.getTime(8);
                Time start5 = rs.getTime(9);
                Time end5 = rs.getTime(10);
                Time start6 = rs.getTime(11);
                Time end6 = rs.getTime(12);

                if ((start1 != null) && (end1 != null)) {
                    sess = new PMSSession(0, convertPSTimeToSeconds(start1.toString()), convertPSTimeToSeconds(end1.toString()), apptBookDuration, true);
                    sessions.add(sess);
                }

                if ((start2 != null) && (end2 != null)) {
                    sess = new PMSSession(0, convertPSTimeToSeconds(start2.toString()), convertPSTimeToSeconds(end2.toString()), apptBookDuration, true);
                    sessions.add(sess);
                }

                if ((start3 != null) && (end3 != null)) {
                    sess = new PMSSession(0, convertPSTimeToSeconds(start3.toString()), convertPSTimeToSeconds(end3.toString()), apptBookDuration, true);
                    sessions.add(sess);
                }

                if ((start4 != null) && (end4 != null)) {
                    sess = new PMSSession(0, convertPSTimeToSeconds(start4.toString()), convertPSTimeToSeconds(end4.toString()), apptBookDuration, true);
                    sessions.add(sess);
                }

                if ((start5 != null) && (end5 != null)) {
                    sess = new PMSSession(0, convertPSTimeToSeconds(start5.toString()), convertPSTimeToSeconds(end5.toString()), apptBookDuration, true);
                    sessions.add(sess);
                }

                if ((start6 != null) && (end6 != null)) {
                    sess = new PMSSession(0, convertPSTimeToSeconds(start6.toString()), convertPSTimeToSeconds(end6.toString()), apptBookDuration, true);
                    sessions.add(sess);
                }
            }

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return sessions;
    }

    /**
     * Uses the same date-specific roster query as getTempSessionsByUserId.
     */
    public boolean isDoctorAbsent(int practitionerId, String specifiedDate, int apptBookId) {
        PreparedStatement selStmt = null;
        boolean absent = false;

        Connection conn = null;
        try {
            conn = getConnection();

            selStmt = conn.prepareStatement(MD_TMP_SESSION_SELECT);
            selStmt.setInt(1, practitionerId);
            selStmt.setString(2, specifiedDate + " 00:00:00");
            selStmt.setString(3, specifiedDate + " 23:59:59");
            selStmt.setInt(4, apptBookId);

            ResultSet rs = selStmt.executeQuery();

            // Absent means a row exists for that day and all twelve times are null. No row, any
            // time set, or a handled SQL error all return false.
            if (rs != null && rs.next()) {
                Time start1 = rs.getTime(1);
                Time end1 = rs.getTime(2);
                Time start2 = rs.getTime(3);
                Time end2 = rs.getTime(4);
                Time start3 = rs.getTime(5);
                Time end3 = rs.getTime(6);
                Time start4 = rs.getTime(7);
                Time end4 = rs.getTime(8);
                Time start5 = rs.getTime(9);
                Time end5 = rs.getTime(10);
                Time start6 = rs.getTime(11);
                Time end6 = rs.getTime(12);

                if ((start1 == null) && (end1 == null) && (start2 == null) && (end2 == null) && (start3 == null) && (end3 == null) && (start4 == null) && (end4 == null) &&
                        (start5 == null) && (end5 == null) && (start6 == null) && (end6 == null)) {
                    absent = true;
                }
            }

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return absent;
    }

    /*
     * Retrieves a practitioner's appointments for a particular date.
     */
    public List<PMSAppointment> getPMSAppointmentsForDate(int practitionerId, String apptDate,
                                                          int apptBookId, int apptBookDuration) {
        List<PMSAppointment> appts = new ArrayList<>();
        PMSAppointment appt;

        PreparedStatement selStmt = null;
        Connection conn = null;
        try {
            conn = getConnection();

            selStmt = conn.prepareStatement(MD_APPOINTMENT_SELECT);

            selStmt.setInt(1, apptBookId);
            selStmt.setInt(2, practitionerId);
            selStmt.setString(3, apptDate + " 00:00:00");
            selStmt.setString(4, apptDate + " 23:59:59");

            ResultSet rs = selStmt.executeQuery();
            while (rs.next()) {
                appt = new PMSAppointment();
                appt.setApptId(rs.getInt(1));
                // If reading column 2 throws, the patient id falls back to 0 instead of dropping
                // the appointment.
                try {
                    appt.setInternalId(rs.getInt(2));
                } catch (Exception ex) {
                    logger.debug("Set default patient of 0");
                    appt.setInternalId(0);
                }

                appt.setUserId(practitionerId);
                appt.setApptDate(apptDate);

                // The time is the text after the first space of the column 3 date-time string,
                // converted to seconds. The length is not read from the row; each appointment gets
                // apptBookDuration.
                String ts = rs.getString(3);
                String[] tokens = ts.split(" ");
                String timeToken = tokens[1];
                appt.setApptTime(Util.stringToTimeInSecs(timeToken));
                appt.setApptLen(apptBookDuration);
                appts.add(appt);
            }

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return appts;
    }

    /**
     * Checks whether the patient already has an appointment in the book on the given date.
     * For online patients the appointment description must match as well.
     */
    public boolean doesPatientHaveExistingAppointment(int patientId, String apptDate,
                                                      int apptBookId, boolean isOnlinePatient, String apptDesc) {
        PreparedStatement selStmt = null;
        Connection conn = null;

        try {
            conn = getConnection();
            // Both statements share the first four placeholders; only the description variant
            // takes a fifth.
            if (isOnlinePatient)
                selStmt = conn.prepareStatement(MD_EXIST_APPOINTMENT_SELECT_DESC);
            else
                selStmt = conn.prepareStatement(MD_EXIST_APPOINTMENT_SELECT);
            selStmt.setInt(1, apptBookId);
            selStmt.setInt(2, patientId);
            selStmt.setString(3, apptDate + " 00:00:00");
            selStmt.setString(4, apptDate + " 23:59:59");
            if (isOnlinePatient)
                selStmt.setString(5, apptDesc);

            ResultSet rs = selStmt.executeQuery();

            // Any matching row means yes. A handled SQL error falls through to the false at the
            // end.
            if (rs.next()) {
                return true;
            } else {
                return false;
            }

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }
        return false;
    }

    /**
     * Finds the appointment id at an exact start moment: the date plus apptime rendered by
     * Util.timeInSecsToString, for the given book, practitioner and patient. If several rows
     * match, the last one read wins; -1 means none.
     */
    public int getAppointmentRecordId(String aptdate, int apttime, int aptlen, int practitionerId, int patientId, int apptBookId) {
        PreparedStatement selStmt = null;
        int recordId = -1;
        Connection conn = null;

        try {
            conn = getConnection();
            selStmt = conn.prepareStatement(MD_GET_ONE_APPT_SELECT);
            selStmt.setInt(1, apptBookId);
            selStmt.setInt(2, practitionerId);
            selStmt.setInt(3, patientId);
            selStmt.setString(4, aptdate + " " + Util.timeInSecsToString(apttime));


            ResultSet rs = selStmt.executeQuery();

            while (rs.next()) {
                recordId = rs.getInt(1);
            }
        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return recordId;
    }

    /**
     * Replaces an appointment's description and returns the updated row count, or 0 after a
     * handled error.
     */
    public int updateAppointmentRecordReason(int apptRecordId, String reason) {
        PreparedStatement pStmt = null;

        Connection conn = null;
        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_UPDATE_APPT_REASON);
            pStmt.setString(1, reason);
            pStmt.setInt(2, apptRecordId);

            return pStmt.executeUpdate();

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(pStmt, conn);
        }

        return 0;
    }

    /**
     * Same lookup and binding as getAppointmentRecordId, but against MD_APPT_HISTORY_SELECT
     * instead of the live appointment query.
     */
    public int getHistoricalAppointment(String aptdate, int apttime, int aptlen, int practitionerId, int patientId, int apptBookId) {
        PreparedStatement selStmt = null;
        int recordId = -1;
        Connection conn = null;

        try {
            conn = getConnection();
            selStmt = conn.prepareStatement(MD_APPT_HISTORY_SELECT);

            selStmt.setInt(1, apptBookId);
            selStmt.setInt(2, practitionerId);
            selStmt.setInt(3, patientId);
            selStmt.setString(4, aptdate + " " + Util.timeInSecsToString(apttime));


            ResultSet rs = selStmt.executeQuery();

            while (rs.next()) {
                recordId = rs.getInt(1);
            }
        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return recordId;
    }

    /**
     * Loads one appointment by id, or returns null when absent. The patient id comes from column 3
     * and the reason from column 5.
     */
    public PMSAppointment getAppointmentById(int apptRecordId) {
        PreparedStatement selStmt = null;
        Connection conn = null;
        PMSAppointment appt = null;

        try {
            conn = getConnection();
            selStmt = conn.prepareStatement(MD_GET_APPT_BY_ID);
            selStmt.setInt(1, apptRecordId);

            ResultSet rs = selStmt.executeQuery();

            if (rs.next()) {
                appt = new PMSAppointment();
                appt.setApptId(rs.getInt(1));
                appt.setUserId(rs.getInt(2));
                appt.setInternalId(rs.getInt(3));
                appt.setReason(rs.getString(5));
                String apptDateTime = rs.getString(6);
                // Column 6 is a date-time string: characters 0-9 are the date and 11-15 the hour
                // and minute, so seconds are discarded before conversion.
                appt.setApptDate(apptDateTime.substring(0, 10));
                appt.setApptTime(Util.stringToTimeInSecs(apptDateTime.substring(11, 16)));
            }
        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return appt;
    }


    /**
     * Inserts an appointment and, for a double-length booking, a second row directly after it. It
     * returns the row count of the first insert, 1 on success, rather than a generated key. SQL
     * errors propagate.
     */
    public int addAppointment(String aptdate, int apttime, int aptlen, int practitionerId, int patientId, int apptBookId, String desc, int apptBookDuration, int apptType) throws SQLException {
        PreparedStatement pStmt = null;
        int recordId = -1;
        Connection conn = null;
        int affected = 0;
        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_ADD_APPT);
            pStmt.setInt(1, practitionerId);
            pStmt.setInt(2, patientId);
            pStmt.setString(3, desc);
            // Appointment type 29 is stored as 40 and any other type as 0; mapApptTypes maps 40
            // back to 29 when reading.
            pStmt.setInt(4, (apptType == 29 ? 40 : 0));
            pStmt.setInt(5, 16);
            pStmt.setString(6, (aptdate + " " + Util.timeInSecsToString(apttime)));
            pStmt.setInt(7, apptBookId);
            affected = pStmt.executeUpdate();
            recordId = affected;

            //handle 2 consecutive appointment
            int slots = aptlen / apptBookDuration;
            if (slots == 2) {
                // The first statement is closed before re-preparing, because the finally block
                // closes only the statement the variable holds last.
                pStmt.close();
                pStmt = conn.prepareStatement(MD_ADD_APPT);
                pStmt.setInt(1, practitionerId);
                pStmt.setInt(2, patientId);
                pStmt.setString(3, desc);
                // The follow-on slot is stored with type 0 whatever apptType was.
                pStmt.setInt(4, 0);
                pStmt.setInt(5, 16);
                pStmt.setString(6, (aptdate + " " + Util.timeInSecsToString(apttime + apptBookDuration)));
                pStmt.setInt(7, apptBookId);
                affected = pStmt.executeUpdate();
                logger.info("Long appointment. Affected = " + affected);
            }

        } catch (SQLException e) {
            throw e;
        } finally {
            close(pStmt, conn);
        }

        return recordId;
    }


    /**
     * Cancels an appointment by copying it to history and then deleting it. It then does the same
     * for a second slot at the same date, one slot length later, for the same practitioner and
     * patient. The first appointment's date is appended to cancelDate. retVal is 0 or -1 according
     * to the last step that ran.
     */
    public int cancelAppointmentByRecordId(int recordId, List<String> cancelDate, PMSApptBook apptBook) throws SQLException {
        PreparedStatement pStmt = null;
        int retVal = -1;

        Connection conn = null;

        // Read before the delete below, so the second-slot search still has the first
        // appointment's date, time, practitioner and patient. This call uses its own connection.
        PMSAppointment firstAppt = getAppointmentById(recordId);

        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_APPT_HISTORY_ADD);
            pStmt.setInt(1, recordId);
            int numInserted = pStmt.executeUpdate();
            // The delete runs only when exactly one history row was inserted, so the appointment
            // is not removed without its copy.
            if (numInserted == 1) {
                pStmt.close();
                //get the date of appointment
                pStmt = conn.prepareStatement(MD_GET_APPT_DATE_BY_ID);
                pStmt.setInt(1, recordId);
                ResultSet rs = pStmt.executeQuery();
                if (rs.next()) {
                    String apptDate = rs.getString(1);
                    if (apptDate != null) {
                        cancelDate.add(apptDate);
                    }
                }

                pStmt.close();
                pStmt = conn.prepareStatement(MD_APPT_DELETE_BY_ID);

                pStmt.setInt(1, recordId);
                int numDeleted = pStmt.executeUpdate();
                if (numDeleted == 1)
                    retVal = 0;
                else
                    retVal = -1;
            } else {
                retVal = -1;
            }

            if (firstAppt != null) {
                // Second slot start = first start + apptBook.getAppointmentDurationInSecs(), e.g.
                // 36000 + 900 = 36900. getAppointmentRecordId runs on a separate connection with
                // the same book id.
                int secondRecId = getAppointmentRecordId(firstAppt.getApptDate(), firstAppt.getApptTime() + apptBook.getAppointmentDurationInSecs(), 0,
                        firstAppt.getUserId(), firstAppt.getInternalId(), apptBook.getBookId());
                // When a second slot is found, retVal from here on reflects that slot's archive
                // and delete, replacing the first slot's outcome.
                if (secondRecId > 0) {
                    pStmt.close();
                    pStmt = conn.prepareStatement(MD_APPT_HISTORY_ADD);
                    pStmt.setInt(1, secondRecId);
                    numInserted = pStmt.executeUpdate();
                    if (numInserted == 1) {
                        pStmt.close();
                        //get the date of appointment
                        pStmt = conn.prepareStatement(MD_GET_APPT_DATE_BY_ID);
                        pStmt.setInt(1, secondRecId);
                        ResultSet rs = pStmt.executeQuery();
                        if (rs.next()) {
                            String apptDate = rs.getString(1);
                        }

                        pStmt.close();
                        pStmt = conn.prepareStatement(MD_APPT_DELETE_BY_ID);

                        pStmt.setInt(1, secondRecId);
                        int numDeleted = pStmt.executeUpdate();
                        if (numDeleted == 1) {
                            retVal = 0;
                            logger.info("Delete second appointment record - " + secondRecId);
                        } else
                            retVal = -1;
                    } else {
                        retVal = -1;
                    }
                }
            }

        } catch (SQLException e) {
            throw e;
        } finally {
            close(pStmt, conn);
        }

        return retVal;
    }


    /**
     * Inserts a patient and returns the generated patient id, or -1 if handleSQLException returns
     * after a failure. Positions 1-23 must match MD_ADD_PATIENT's placeholders. The numeric title
     * code is turned back into text before binding.
     */
    public int addPatient(int titleCode, String firstName, String middleName, String lastName,
                          String preferredName, String address, String address2, String city, String postcode, java.sql.Date dateOfBirth,
                          String sex, String homePhone, String workPhone, String mobile, String medicareNumber, String medicareLineNumber,
                          String medicareExpiry, int pensionCode, String pensionNum, String pensionExpiry, String dvaNumber,
                          int stampUserId) throws SQLException {
        PreparedStatement pStmt = null;

        int patientId = -1;
        Connection conn = null;
        try {
            conn = getConnection();

            // RETURN_GENERATED_KEYS is needed for getGeneratedKeys below to hand back the new id.
            pStmt = conn.prepareStatement(MD_ADD_PATIENT, Statement.RETURN_GENERATED_KEYS);

            pStmt.setString(1, titleCodeToString(titleCode));
            pStmt.setString(2, firstName);
            pStmt.setString(3, middleName);
            pStmt.setString(4, lastName);
            pStmt.setString(5, preferredName);
            pStmt.setString(6, address);
            pStmt.setString(7, address2);
            pStmt.setString(8, city);
            pStmt.setString(9, postcode);
            pStmt.setDate(10, dateOfBirth);
            pStmt.setString(11, sex);
            pStmt.setString(12, homePhone);
            pStmt.setString(13, workPhone);
            pStmt.setString(14, mobile);
            pStmt.setString(15, medicareNumber);
            pStmt.setString(16, medicareLineNumber);
            pStmt.setString(17, medicareExpiry);
            pStmt.setInt(18, pensionCode);
            pStmt.setString(19, pensionNum);
            pStmt.setString(20, pensionExpiry);
            pStmt.setString(21, dvaNumber);
            // stampUserId fills two consecutive placeholders, 22 and 23.
            pStmt.setInt(22, stampUserId);
            pStmt.setInt(23, stampUserId);

            int added = pStmt.executeUpdate();
            // A zero row count and a missing key are both raised as SQLException, so they go
            // through the same handler as driver errors and leave patientId at -1.
            if (added == 0) {
                throw new SQLException("Creating patient failed, no rows added.");
            }

            try (ResultSet generatedKeys = pStmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    patientId = generatedKeys.getInt(1);
                } else {
                    throw new SQLException("Creating patient failed, no patientId obtained.");
                }
            }
        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(pStmt, conn);
        }

        return patientId;
    }

    /**
     * Maps stored title text to a numeric code. Null gives 0. Both Mast and Master give 5. Mr and
     * any unlisted text give 1. Matching is case-sensitive, so mrs gives 1.
     */
    private int titleStrToInt(String titleStr) {
        if (titleStr == null) {
            return 0;
        }
        switch (titleStr) {
            case "Mrs":
                return 2;
            case "Ms":
                return 3;
            case "Miss":
                return 4;
            case "Mast":
                return 5;
            case "Master":
                return 5;
            case "Dr":
                return 6;
            case "Prof":
                return 7;
            case "Sir":
                return 8;
            case "Lady":
                return 9;
            case "Mr":
            default:
                return 1;
        }
    }

    /**
     * Reverse of titleStrToInt for writing. Code 5 comes out as Master, so a stored Mast is
     * written back as Master. Code 0, or any code not listed, becomes Mr.
     */
    private String titleCodeToString(int titleCode) {
        switch (titleCode) {
            case 2:
                return "Mrs";
            case 3:
                return "Ms";
            case 4:
                return "Miss";
            case 5:
                return "Master";
            case 6:
                return "Dr";
            case 7:
                return "Prof";
            case 8:
                return "Sir";
            case 9:
                return "Lady";
            case 1:
            default:
                return "Mr";
        }
    }


    /**
     * Inserts one next-of-kin link from patientId to another patient id with a relationship label.
     * It returns the inserted row count; SQL errors propagate.
     */
    public int addNextOfKinRelation(int patientId, int nextOfKinPatientId, String relationship, int stampUserId) throws SQLException {
        PreparedStatement cs = null;
        Connection conn = null;
        int ret = 0;
        try {
            conn = getConnection();

            cs = conn.prepareStatement(MD_ADD_NEXTOFKIN_RELATIONSHIP);
            cs.setInt(1, patientId);
            cs.setInt(2, nextOfKinPatientId);
            cs.setString(3, relationship);
            cs.setInt(4, stampUserId);

            ret = cs.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            close(cs, conn);
        }

        return ret;
    }


    /**
     * Emergency-contact counterpart of addNextOfKinRelation, with the same parameter order and
     * error behaviour.
     */
    public int addEmergencyContactRelation(int patientId, int ecPatientId, String relationship, int stampUserId) throws SQLException {
        PreparedStatement cs = null;
        Connection conn = null;
        int ret = 0;
        try {
            conn = getConnection();

            cs = conn.prepareStatement(MD_ADD_EC_RELATIONSHIP);
            cs.setInt(1, patientId);
            cs.setInt(2, ecPatientId);
            cs.setString(3, relationship);
            cs.setInt(4, stampUserId);

            ret = cs.executeUpdate();

        } catch (SQLException e) {
            throw e;
        } finally {
            close(cs, conn);
        }

        return ret;
    }


    /**
     * Adds an email row of the given type for the patient. It returns the inserted row count and
     * rethrows SQL errors.
     */
    public int addPatientEmail(int patientId, String emailType, String emailAddress, int stampUserId) throws SQLException {
        PreparedStatement cs = null;
        Connection conn = null;
        int ret = 0;
        try {
            conn = getConnection();

            cs = conn.prepareStatement(MD_ADD_PATIENT_EMAIL);
            cs.setInt(1, patientId);
            cs.setString(2, emailType);
            cs.setString(3, emailAddress);
            cs.setInt(4, stampUserId);

            ret = cs.executeUpdate();

        } catch (SQLException e) {
            throw e;
        } finally {
            close(cs, conn);
        }

        return ret;
    }


    /**
     * Links a patient to an ethnicity id. stampUserId is bound twice, at positions 3 and 4.
     */
    public int addPatientEthnicity(int patientId, int ethnicityId, int stampUserId) throws SQLException {
        PreparedStatement cs = null;
        Connection conn = null;
        int ret = 0;
        try {
            conn = getConnection();

            cs = conn.prepareStatement(MD_ADD_PATIENT_ETHNICITY);
            cs.setInt(1, patientId);
            cs.setInt(2, ethnicityId);
            cs.setInt(3, stampUserId);
            cs.setInt(4, stampUserId);

            ret = cs.executeUpdate();

        } catch (SQLException e) {
            throw e;
        } finally {
            close(cs, conn);
        }
        return ret;
    }


    /**
     * Updates the patient fields addPatient writes. Positions 1-21 follow addPatient's order, then
     * the stamp user at 22 and the target patient id at 23. It returns the updated row count, so 0
     * means no such patient. SQL errors propagate.
     */
    public int updatePatient(int titleCode, String firstName, String middleName, String lastName, String preferredName,
                             String address, String address2, String city, String postcode, java.sql.Date dateOfBirth, String sex,
                             String homePhone, String workPhone, String mobile, String medicareNumber, String medicareLineNumber,
                             String medicareExpiry, int pensionCode, String pensionNum, String pensionExpiry, String dvaNumber,
                             int stampUserId, int patientId) throws SQLException {
        PreparedStatement pStmt = null;
        Connection conn = null;
        int ret = 0;

        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_UPDATE_PATIENT);

            pStmt.setString(1, titleCodeToString(titleCode));
            pStmt.setString(2, firstName);
            pStmt.setString(3, middleName);
            pStmt.setString(4, lastName);
            pStmt.setString(5, preferredName);
            pStmt.setString(6, address);
            pStmt.setString(7, address2);
            pStmt.setString(8, city);
            pStmt.setString(9, postcode);
            pStmt.setDate(10, dateOfBirth);
            pStmt.setString(11, sex);
            pStmt.setString(12, homePhone);
            pStmt.setString(13, workPhone);
            pStmt.setString(14, mobile);
            pStmt.setString(15, medicareNumber);
            pStmt.setString(16, medicareLineNumber);
            pStmt.setString(17, medicareExpiry);
            pStmt.setInt(18, pensionCode);
            pStmt.setString(19, pensionNum);
            pStmt.setString(20, pensionExpiry);
            pStmt.setString(21, dvaNumber);
            pStmt.setInt(22, stampUserId);
            pStmt.setInt(23, patientId);

            ret = pStmt.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            close(pStmt, conn);
        }

        return ret;
    }

    /**
     * Overwrites the patient's email and returns the updated row count, or 0 after a handled
     * error. Unlike addPatientEmail, no email type is bound.
     */
    public int updatePatientEmail(int patientId, String emailAddress) {
        PreparedStatement pStmt = null;
        Connection conn = null;

        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_UPDATE_PATIENT_EMAIL);

            pStmt.setString(1, emailAddress);
            pStmt.setInt(2, patientId);

            return pStmt.executeUpdate();

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(pStmt, conn);
        }
        return 0;
    }

    /**
     * Changes the patient's ethnicity id and returns the updated row count, or 0 after a handled
     * error.
     */
    public int updatePatientEthnicity(int patientId, int ethnicityId) {
        PreparedStatement pStmt = null;
        Connection conn = null;

        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_UPDATE_PATIENT_ETHNICITY);

            pStmt.setInt(1, ethnicityId);
            pStmt.setInt(2, patientId);

            return pStmt.executeUpdate();

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(pStmt, conn);
        }

        return 0;
    }


    /**
     * Only P maps to 1. N, R, L, null and any other value map to 0.
     */
    private int toPensionCode(String pensionVal) {
        if (pensionVal == null) {
            return 0;
        }
        switch (pensionVal) {
            case "P":
                return 1;
            case "N":
            case "R":
            case "L":
            default:
                return 0;
        }
    }

    /**
     * Maps the current row of a patient query into PMSPatient by column position.
     * MD_GET_PATIENT_BY_ID and MD_GET_PATIENTS must both return the same 40 columns in this order.
     * The method does not move the cursor.
     */
    private PMSPatient readPatientFromResultSet(ResultSet rs) throws SQLException {
        PMSPatient patient = new PMSPatient();

        patient.setId(rs.getInt(1));
        patient.setTitleCode(titleStrToInt(Util.getStringVal(rs.getString(2), false)));
        patient.setFirstName(Util.getStringVal(rs.getString(3), false));
        if (rs.getString(4) != null)
            patient.setMiddleName(Util.getStringVal(rs.getString(4), false));
        patient.setLastName(Util.getStringVal(rs.getString(5), false));
        patient.setPreferredName(Util.getStringVal(rs.getString(6), false));
        patient.setHomePhone(Util.getStringVal(rs.getString(7), false));
        patient.setWorkPhone(Util.getStringVal(rs.getString(8), false));
        patient.setMobile(Util.getStringVal(rs.getString(9), false));
        patient.setAddress1(Util.getStringVal(rs.getString(10), false));

        StringBuilder sbAddr = new StringBuilder();

        if (rs.getString(11) != null) {
            sbAddr.append(Util.getStringVal(rs.getString(11), false));
        }
        if (rs.getString(12) != null) {
            sbAddr.append(Util.getStringVal(rs.getString(12), false));
        }
        patient.setAddress2(sbAddr.toString());

        patient.setCity(Util.getStringVal(rs.getString(13), false));
        patient.setPostcode(Util.getStringVal(rs.getString(14), false));

        if (rs.getString(15) != null) {
            // Dates are parsed from their first ten characters, so any time part is ignored.
            // Pension and medicare expiry are stored back as ISO date strings via toString.
            LocalDate tmpDate = LocalDate.parse(rs.getString(15).substring(0, 10), Util.ISO_DATE_FORMAT);
            patient.setDateOfBirth(tmpDate);
        }

        patient.setSex(rs.getString(16));

        patient.setPensionNumber(Util.getPensionStringVal(rs.getString(17)));
        patient.setPensionCode(toPensionCode(rs.getString(18)));
        if (rs.getString(19) != null) {
            LocalDate tmpDate = LocalDate.parse(rs.getString(19).substring(0, 10), Util.ISO_DATE_FORMAT);
            patient.setPensionExpiry(tmpDate.toString());
        }

        patient.setDvaNumber(rs.getString(20));

        patient.setMedicareNumber(rs.getString(21));
        patient.setMedicareLineNum(rs.getString(22));
        if (rs.getString(23) != null) {
            LocalDate tmpDate = LocalDate.parse(rs.getString(23).substring(0, 10), Util.ISO_DATE_FORMAT);
            patient.setMedicareExpiry(tmpDate.toString());
        }

        patient.setNokId(rs.getInt(24));
        // Next-of-kin details are read only when column 25 is non-null. The id in column 24 is
        // read regardless, and getInt gives 0 for SQL NULL.
        if (rs.getString(25) != null) {
            patient.setNokFirstName(Util.getStringVal(rs.getString(25), false));
            patient.setNokLastName(Util.getStringVal(rs.getString(26), false));
            // The phone is overwritten in turn by columns 28 and 29 when they are set, so the last
            // non-null of columns 27, 28 and 29 wins.
            patient.setNokPhone(Util.getStringVal(rs.getString(27), false));
            if (rs.getString(28) != null) {
                patient.setNokPhone(Util.getStringVal(rs.getString(28), false));
            }
            if (rs.getString(29) != null) {
                patient.setNokPhone(Util.getStringVal(rs.getString(29), false));
            }
            patient.setNokRelationship(Util.getStringVal(rs.getString(30), false));
        }

        // The emergency contact follows the same pattern in columns 31-37, keyed on column 32.
        patient.setEcId(rs.getInt(31));
        if (rs.getString(32) != null) {
            patient.setEcFirstName(Util.getStringVal(rs.getString(32), false));
            patient.setEcLastName(Util.getStringVal(rs.getString(33), false));
            patient.setEcPhone(Util.getStringVal(rs.getString(34), false));
            if (rs.getString(35) != null) {
                patient.setEcPhone(Util.getStringVal(rs.getString(35), false));
            }
            if (rs.getString(36) != null) {
                patient.setEcPhone(Util.getStringVal(rs.getString(36), false));
            }
            patient.setEcRelationship(Util.getStringVal(rs.getString(37), false));
        }

        if (rs.getString(38) != null) {
            patient.setEmail(Util.getStringVal(rs.getString(38), true));
        }

        // Ethnic code and SMS consent are read as ints, so SQL NULL comes back as 0.
        patient.setEthnicCode(rs.getInt(39));
        patient.setSmsConsent(rs.getInt(40));

        return patient;
    }

    /**
     * Returns the active patient with that id, or null when there is no such row. SQL errors are
     * logged and also give null.
     */
    public PMSPatient retrievePatientById(int pId) throws SQLException {
        PreparedStatement cs = null;
        Connection conn = null;
        PMSPatient patient = null;

        try {
            conn = getConnection();
            cs = conn.prepareStatement(MD_GET_PATIENT_BY_ID);
            cs.setString(1, RECORDSTATUS_ACTIVE);
            cs.setInt(2, pId);

            ResultSet rs = cs.executeQuery();
            if (rs != null) {
                if (rs.next()) {
                    patient = readPatientFromResultSet(rs);
                }
            }
        } catch (SQLException e) {
            logger.error(e);
        } finally {
            close(cs, conn);
        }

        return patient;
    }

    /**
     * Finds one active patient from whichever of date of birth, mobile, medicare number (with
     * optional line number) and pension number are set in details. If those filters do not leave
     * exactly one row, the rows are narrowed by last name and by first or preferred name. null is
     * returned unless exactly one patient remains.
     */
    public PMSPatient retrievePatientByNameDOBMedicare(PMSPatient details) throws SQLException {
        PreparedStatement cs = null;
        Connection conn = null;
        PMSPatient patient = null;
        List<PMSPatient> patientList = new ArrayList<>();
        int idx = 1;
        try {
            conn = getConnection();

            StringBuilder sb = new StringBuilder(MD_GET_PATIENTS);

            // Each clause appended here needs a matching bind below in the same order. idx starts
            // at 1 for the status and is incremented before each bind.
            if (details.getDateOfBirth() != null)
                sb.append(" and p.dob = ?");
            // The mobile is compared in two forms, as given and as returned by Util.formatMobile,
            // against the mobile, home and work columns, which takes six placeholders.
            if (details.getMobile() != null && !details.getMobile().isEmpty())
                sb.append(" and (p.phone_mobile = ? or p.phone_mobile = ? or p.phone_home = ? or p.phone_home = ? or p.phone_work = ? or p.phone_work = ?)");
            if (details.getMedicareNumber() != null && details.getMedicareNumber().length() > 0) {
                sb.append(" and p.medicare_no = ?");
                // The line number is used only together with a medicare number.
                if (details.getMedicareLineNum() != null && details.getMedicareLineNum().length() > 0) {
                    sb.append(" and p.medicare_index = ?");
                }
            }
            if (details.getPensionNumber() != null && details.getPensionNumber().length() > 0) {
                sb.append(" and p.pension_no = ? ");
            }

            cs = conn.prepareStatement(sb.toString());
            cs.setString(1, RECORDSTATUS_ACTIVE);
            if (details.getDateOfBirth() != null) {
                idx++;
                cs.setString(idx, details.getDateOfBirth().format(Util.ISO_DATE_FORMAT));
            }

            if (details.getMobile() != null && !details.getMobile().isEmpty()) {
                String formattedMobile;
                formattedMobile = Util.formatMobile(details.getMobile());
                idx++;
                cs.setString(idx, formattedMobile);
                idx++;
                cs.setString(idx, details.getMobile());
                idx++;
                cs.setString(idx, formattedMobile);
                idx++;
                cs.setString(idx, details.getMobile());
                idx++;
                cs.setString(idx, formattedMobile);
                idx++;
                cs.setString(idx, details.getMobile());
            }

            if (details.getMedicareNumber() != null && details.getMedicareNumber().length() > 0) {
                idx++;
                cs.setString(idx, details.getMedicareNumber());
                if (details.getMedicareLineNum() != null && details.getMedicareLineNum().length() > 0) {
                    idx++;
                    cs.setString(idx, details.getMedicareLineNum());
                }
            }

            if (details.getPensionNumber() != null && details.getPensionNumber().length() > 0) {
                idx++;
                cs.setString(idx, details.getPensionNumber());
            }

            ResultSet rs = cs.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    patientList.add(readPatientFromResultSet(rs));
                }
            }

            // A single hit is accepted without checking the names.
            if (patientList.size() == 1)
                patient = patientList.get(0);
            else {
                if (details.getLastName() != null) {
                    // The name narrowing is case-insensitive. With no first name in details, the
                    // last name alone decides. With no last name, anything other than a single hit
                    // gives null.
                    patientList = patientList.stream().
                            filter(p -> p.getLastName().equalsIgnoreCase(details.getLastName())
                                    && (details.getFirstName() == null
                                    || p.getFirstName().equalsIgnoreCase(details.getFirstName())
                                    || p.getPreferredName().equalsIgnoreCase(details.getFirstName())
                            )).collect(Collectors.toList());
                    if (patientList.size() == 1)
                        patient = patientList.get(0);
                }
            }
        } catch (SQLException e) {
            logger.error(e);
        } finally {
            close(cs, conn);
        }

        return patient;
    }


    /**
     * Finds a patient's booking on apptDate at or after timeNow. Placeholders 1-3 are the status,
     * apptDate with timeNow rendered as time, and apptDate alone, so the optional binds start
     * after idx 3. It returns the first row, in ascending appointment id, that passes the name
     * check below, or null.
     */
    public BookingDTO retrievePatientApptByNameMobileDOB(PMSPatient details, String apptDate, int timeNow) throws SQLException {
        PreparedStatement cs = null;
        Connection conn = null;
        BookingDTO booking = null;
        int idx = 3;
        try {
            conn = getConnection();

            StringBuilder sb = new StringBuilder(MD_GET_PATIENTS_WITH_APPT);

            if (details.getDateOfBirth() != null)
                sb.append(" and p.dob = ?");

            // With a mobile, a row qualifies when the appointment description contains the mobile
            // in either form, or when first name, surname and mobile phone all match exactly.
            if (details.getMobile() != null && !details.getMobile().isEmpty())
                sb.append(" and ((a.descrip like ? or a.descrip like ?) OR (p.first_name = ? and p.surname = ? and (p.phone_mobile = ? or p.phone_mobile = ?)))");

            sb.append(" ORDER BY a.ApptID asc");

            cs = conn.prepareStatement(sb.toString());
            cs.setString(1, RECORDSTATUS_ACTIVE);

            cs.setString(2, apptDate + " " + Util.timeInSecsToString(timeNow));
            cs.setString(3, apptDate);

            if (details.getDateOfBirth() != null) {
                idx++;
                cs.setString(idx, details.getDateOfBirth().format(Util.ISO_DATE_FORMAT));
            }

            if (details.getMobile() != null && !details.getMobile().isEmpty()) {
                idx++;
                cs.setString(idx, "%" + details.getMobile() + "%");
                idx++;
                String formattedMobile = Util.formatMobile(details.getMobile());
                cs.setString(idx, "%" + formattedMobile + "%");
                idx++;
                cs.setString(idx, details.getFirstName());
                idx++;
                cs.setString(idx, details.getLastName());
                idx++;
                cs.setString(idx, details.getMobile());
                idx++;
                cs.setString(idx, formattedMobile);
            }

            ResultSet rs = cs.executeQuery();
            while (rs != null && rs.next()) {

                // Column 14 must be non-null. It is lower-cased once so the name checks below
                // ignore case.
                String apptReason = rs.getString(14).trim().toLowerCase();

                // Without both a first and a last name in details, no row can match and the method
                // returns null.
                if (details.getFirstName() != null && details.getLastName() != null) {
                    String lowerFN = details.getFirstName().trim().toLowerCase();
                    String lowerLN = details.getLastName().trim().toLowerCase();

                    String apptFN = Util.getStringVal(rs.getString(3), false);
                    String apptLN = Util.getStringVal(rs.getString(5), false);

                    // The check uses containment, not equality: a stored first name Annabel
                    // matches ann. Either the description contains both names, or the stored first
                    // and last names contain them.
                    if ((apptReason.contains(lowerFN) && apptReason.contains(lowerLN)) || (apptFN.toLowerCase().contains(lowerFN) && apptLN.toLowerCase().contains(lowerLN))) {
                        booking = new BookingDTO();

                        booking.setId(rs.getLong(1));

                        booking.setFirstName(Util.getStringVal(rs.getString(3), false));
                        if (rs.getString(4) != null)
                            booking.setMiddleName(Util.getStringVal(rs.getString(4), false));
                        booking.setLastName(Util.getStringVal(rs.getString(5), false));

                        if (rs.getString(6) != null) {
                            LocalDate tmpDate = LocalDate.parse(rs.getString(6).substring(0, 10), Util.ISO_DATE_FORMAT);
                            booking.setDateOfBirth(tmpDate);
                        }

                        // The mobile in the result is the one the caller supplied, not a column
                        // from the row.
                        booking.setMobile(details.getMobile());

                        booking.setMedicareNumber(Util.getStringVal(rs.getString(10), true));

                        booking.setPmsBookingId(rs.getString(11));

                        // Column 12 is split at the first space into date and time. Only the first
                        // eight characters of the time, hh:mm:ss, are kept, dropping fractions.
                        String ts = rs.getString(12);
                        String[] tokens = ts.split(" ");
                        booking.setStartDate(tokens[0]);
                        booking.setStartTime(tokens[1].substring(0, 8));

                        booking.setBookingReference(rs.getString(14));
                        booking.setCreatedTimestamp(rs.getTimestamp(15).toLocalDateTime());

                        return booking;
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e);
        } finally {
            close(cs, conn);
        }

        return booking;
    }

    /*
     * Searches practitioners; first and last names are matched as prefixes.
     */
    public Hashtable<Integer, PMSUser> findPMSUsers(String firstname, String lastname, String providerNum, String prescriberNum, String mobile) {
        Hashtable<Integer, PMSUser> usrMap = new Hashtable<>();

        PreparedStatement selStmt = null;

        Connection conn = null;

        int idx = 1;
        try {
            StringBuilder sb = new StringBuilder(MD_USER_SELECT);
            if (firstname != null && firstname.length() > 0) {
                sb.append(" and (r.name like ?");
            }
            if (lastname != null && lastname.length() > 0) {
                if (firstname != null && firstname.length() > 0)
                    sb.append(" or ");
                else
                    sb.append(" and (");

                sb.append(" r.name like ?"); // the full name is stored in a single field
            }
            // Either name matches, within the status filters
            if ((firstname != null && firstname.length() > 0) || (lastname != null && lastname.length() > 0))
                sb.append(")");
            if (providerNum != null && providerNum.length() > 0)
                sb.append(" and p.provider_no = ?");
            if (prescriberNum != null && prescriberNum.length() > 0)
                sb.append(" and p.prescriber_no = ?");
            if (mobile != null && mobile.length() > 0)
                sb.append(" and p.phone = ?");

            conn = getConnection();
            selStmt = conn.prepareStatement(sb.toString());

            // The shared user query starts with two status placeholders, so optional binds begin
            // at idx 3, in the order the clauses were appended.
            selStmt.setString(idx, RECORDSTATUS_DELETED);
            idx++;
            selStmt.setString(idx, RECORDSTATUS_DELETED);
            if (firstname != null && firstname.length() > 0) {
                idx++;
                // Names are bound as prefixes, so Sm matches a stored full name beginning with Sm.
                // With both names given, either prefix is enough because of the or built above.
                selStmt.setString(idx, firstname + "%");
            }
            if (lastname != null && lastname.length() > 0) {
                idx++;
                selStmt.setString(idx, lastname + "%");
            }
            if (providerNum != null && providerNum.length() > 0) {
                idx++;
                selStmt.setString(idx, providerNum);
            }
            if (prescriberNum != null && prescriberNum.length() > 0) {
                idx++;
                selStmt.setString(idx, prescriberNum);
            }

            if (mobile != null && mobile.length() > 0) {
                idx++;
                selStmt.setString(idx, mobile);
            }

            ResultSet rs = selStmt.executeQuery();
            while (rs.next()) {
                int doctorId = rs.getInt(1);

                String fullName = rs.getString(10);

                PMSUser usr = new PMSUser();
                usr.setUserId(doctorId);
                usr = getDoctorName(fullName, usr);

                // Discipline text is trimmed and lower-cased, and any value containing doctor is
                // replaced by GENERAL_PRACTITIONER. Column 9 must be non-null.
                usr.setDiscipline(rs.getString(9).trim().toLowerCase());
                if (usr.getDiscipline().toLowerCase().contains("doctor"))
                    usr.setDiscipline(GENERAL_PRACTITIONER);
                if (rs.getString(3) != null)
                    usr.setProviderNumber(rs.getString(3));
                if (rs.getString(4) != null)
                    usr.setPrescriberNumber(rs.getString(4));

                if (rs.getString(5) != null)
                    usr.setMobile(Util.getStringVal(rs.getString(5), true));

                usr.setLocationId(rs.getInt(8));

                if (rs.getString(11) != null)
                    usr.setRegistrationNumber(Util.getStringVal(rs.getString(11), true));

                // The map is keyed by user id, so duplicate ids collapse to the last row read.
                usrMap.put(usr.getUserId(), usr);
            }

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(selStmt, conn);
        }

        return usrMap;
    }

    /**
     * Inserts one appointment with the same binding as addAppointment, without the second-slot
     * handling. It returns the id read back afterwards, or -1 when nothing was inserted, the id
     * could not be read, or an SQL error occurred.
     */
    public int addPMSAppointmentEx(String aptdate, int apttime, int apttype, int aptlen, int pracId, int patientId, String reason, int loginId, int locationId, int apptBookId) throws SQLException {
        PreparedStatement pStmt = null;
        int status;
        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_ADD_APPT);

            pStmt.setInt(1, pracId);
            pStmt.setInt(2, patientId);
            pStmt.setString(3, reason);
            pStmt.setInt(4, (apttype == 29 ? 40 : 0));
            pStmt.setInt(5, 16);
            pStmt.setString(6, (aptdate + " " + Util.timeInSecsToString(apttime)));
            pStmt.setInt(7, apptBookId);
            status = pStmt.executeUpdate();

            if (status < 1) {
                return -1;
            }

            pStmt.close();
            // IDENT_CURRENT gives the latest identity value of the APPT table, which is returned
            // as the new appointment id.
            pStmt = conn.prepareStatement("SELECT IDENT_CURRENT('APPT')");
            ResultSet rs = pStmt.executeQuery();
            if (rs == null || !rs.next()) {
                return -1;
            }
            return rs.getInt(1);
        } catch (SQLException e) {
            logger.error(e);
            return -1;
        } finally {
            close(pStmt, conn);
        }
    }

    /**
     * Loads name, practitioner, time, patient, type and reason for one appointment, or returns
     * null when the id is unknown. SQL errors propagate.
     */
    public PMSAppointment getAppointmentDetails(int recordid) throws SQLException {
        PreparedStatement pStmt = null;
        Connection conn = null;
        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_APPT_DETAILS);
            pStmt.setInt(1, recordid);
            ResultSet rs = pStmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            String firstname = rs.getString(1);
            String surname = rs.getString(2);
            int userid = rs.getInt(3);
            String apptdate = LocalDate.parse(rs.getString(4).substring(0, 10), Util.ISO_DATE_FORMAT).toString();
            // Column 4 supplies both the date, from its first ten characters, and the hour and
            // minute, from characters 11-15.
            int apptTime = Util.stringToTimeInSecs(rs.getString(4).substring(11, 16));
            int slotsize = rs.getInt(5);
            int patientid = rs.getInt(6);
            int apptType = rs.getInt(7);
            String reason = rs.getString(8);

            PMSAppointment appt = new PMSAppointment();
            // First name and surname are trimmed, so both columns must be non-null.
            appt.setFirstName(firstname.trim());
            appt.setSurname(surname.trim());
            appt.setApptDate(apptdate);
            appt.setApptTime(apptTime);
            appt.setApptLen(60 / slotsize);
            appt.setUserId(userid);
            appt.setApptId(recordid);
            appt.setInternalId(patientid);
            appt.setApptType(apptType);
            appt.setReason(reason);

            return appt;
        } catch (SQLException e) {
            throw e;
        } finally {
            close(pStmt, conn);
        }
    }


    /**
     * Builds an UPDATE that names only the columns whose argument is non-null, type and descrip.
     * Util.addParamField appends each one using the shared added flag. The binds below follow the
     * same order, and the appointment id is bound last. It returns the updated row count, or 0
     * after a handled error.
     */
    public int updateAppointment(int apptRecordId,
                                 Integer appointmentCode,
                                 Integer appointmentType,
                                 String reason,
                                 String comment,
                                 Boolean urgent,
                                 Integer createdByUserId,
                                 Integer updatedByUserId) {
        PreparedStatement pStmt = null;

        Connection conn = null;

        int idx = 0;

        BooleanWrapper added = new BooleanWrapper(false);
        try {
            StringBuilder sb = new StringBuilder("UPDATE dbo.appt SET ");

            if (appointmentType != null)
                Util.addParamField(sb, "type", added);
            if (reason != null)
                Util.addParamField(sb, "descrip", added);
            sb.append("WHERE apptid = ? ");

            conn = getConnection();

            pStmt = conn.prepareStatement(sb.toString());

            if (appointmentType != null) {
                idx++;
                pStmt.setInt(idx, appointmentType);
            }
            if (reason != null) {
                idx++;
                pStmt.setString(idx, reason);
            }

            idx++;
            pStmt.setInt(idx, apptRecordId);

            return pStmt.executeUpdate();

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(pStmt, conn);
        }

        return 0;
    }

    /**
     * Archives and then deletes one appointment through callable statements on one connection. It
     * returns false if either step throws, and true otherwise whatever the row counts were. If the
     * delete throws after the archive succeeded, the history row stays.
     */
    public boolean cancelAppointmentById(int recordId) {
        CallableStatement cs = null;
        Connection conn = null;
        try {
            conn = getConnection();

            cs = conn.prepareCall(MD_APPT_HISTORY_ADD);
            cs.setInt(1, recordId);
            cs.execute();
            cs.close();

            cs = conn.prepareCall(MD_APPT_DELETE_BY_ID);
            cs.setInt(1, recordId);
            cs.execute();

        } catch (SQLException e) {
            logger.error(e);

            return false;
        } finally {
            close(cs, conn);
        }
        return true;
    }

    /**
     * Marks the appointment arrived by binding true to the first placeholder. It returns the
     * updated row count, or 0 after a handled error.
     */
    public int arriveAppointment(int apptRecordId) throws SQLException {
        PreparedStatement pStmt = null;
        Connection conn = null;

        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_APPT_ARRIVED);
            pStmt.setBoolean(1, true);
            pStmt.setInt(2, apptRecordId);

            return pStmt.executeUpdate();

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(pStmt, conn);
        }

        return 0;
    }

    /**
     * Reassigns an appointment to another patient and returns the updated row count, or 0 after a
     * handled error.
     */
    public int updateAppointmentPatient(int apptRecordId, int patientId) {
        PreparedStatement pStmt = null;

        Connection conn = null;
        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_UPDATE_APPT_PATIENT);
            pStmt.setInt(1, patientId);
            pStmt.setInt(2, apptRecordId);

            return pStmt.executeUpdate();

        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(pStmt, conn);
        }

        return 0;
    }

    /**
     * Looks for the patient's appointment on apptDate between two times, each formatted by
     * Util.integerToStringTimeFormat. Only the first row is used. The result is not null: with no
     * match it is an empty PMSAppointment, so callers must inspect its fields.
     */
    public PMSAppointment findUpcomingApptByPatient(String firstName, String lastName, String dob, String apptDate, int lowTime, int highTime) {
        PreparedStatement pStmt = null;
        Connection conn = null;
        PMSAppointment appt = new PMSAppointment();
        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_FIND_APPT_BY_PATIENT);

            pStmt.setString(1, firstName);
            pStmt.setString(2, lastName);
            pStmt.setString(3, dob);
            pStmt.setString(4, apptDate + " " + Util.integerToStringTimeFormat(lowTime));
            pStmt.setString(5, apptDate + " " + Util.integerToStringTimeFormat(highTime));
            ResultSet rs = pStmt.executeQuery();

            while (rs.next()) {
                appt.setApptId(rs.getInt(1));
                appt.setUserId(rs.getInt(2));
                appt.setApptDate(rs.getString(3).substring(0, 10));
                appt.setApptTime(Util.stringToTimeInSecs(rs.getString(3).substring(11, 16)));
                break;
            }
        } catch (SQLException e) {
            handleSQLException(logger, e);
        } finally {
            close(pStmt, conn);
        }
        return appt;
    }

    /**
     * Writes the private insurer name and member number from patientDto onto the patient. It
     * returns the updated row count; SQL errors propagate.
     */
    public int updatePatientInsurerNotes(int patientId, PatientExtDTO patientDto) throws SQLException {
        PreparedStatement pStmt = null;
        Connection conn = null;
        int ret = 0;

        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_UPDATE_PATIENT_INSURER_NOTES);

            pStmt.setString(1, Util.getStringVal(patientDto.getPrivateInsurer(), false));
            pStmt.setString(2, Util.getStringVal(patientDto.getPrivateInsurerMemberNumber(), false));
            pStmt.setInt(3, patientId);

            ret = pStmt.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            close(pStmt, conn);
        }

        return ret;
    }


    /**
     * Removes the patient's next-of-kin links and returns how many rows were deleted. SQL errors
     * propagate.
     */
    public int deleteNextOfKinRelationship(int patientId) throws SQLException {
        PreparedStatement pStmt = null;
        Connection conn = null;
        int ret = 0;

        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_DELETE_PATIENT_NEXT_OF_KIN_RELATIONSHIP);
            pStmt.setInt(1, patientId);

            ret = pStmt.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            close(pStmt, conn);
        }

        return ret;
    }


    /**
     * Removes the patient's emergency-contact links and returns how many rows were deleted. SQL
     * errors propagate.
     */
    public int deleteEcRelationship(int patientId) throws SQLException {
        PreparedStatement pStmt = null;
        Connection conn = null;
        int ret = 0;

        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_DELETE_PATIENT_EMERGENCY_CONTACT_RELATIONSHIP);
            pStmt.setInt(1, patientId);

            ret = pStmt.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            close(pStmt, conn);
        }

        return ret;
    }

    /**
     * Translates the stored appointment type into the code the DTOs carry: 0 becomes 1, 40 becomes
     * 29 and 41 becomes 30. Any other value passes through unchanged.
     */
    private int mapApptTypes(int mdApptType) {
        switch (mdApptType) {
            case 0:
                return 1;
            case 40:
                return 29;
            case 41:
                return 30;
            default:
                return mdApptType;
        }
    }

    //retrieve appointments booked since the given time
    public List<AppointmentDTO> retrieveBookedAppointments(Timestamp after) throws SQLException {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<AppointmentDTO> appointmentDTOList = new ArrayList<>();
        AppointmentDTO appointment = null;

        try {
            conn = getConnection();

            StringBuilder sb = new StringBuilder(MD_GET_BOOKED_APPOINTMENTS);
            pStmt = conn.prepareStatement(sb.toString());

            pStmt.setTimestamp(1, after);

            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                String doctorMobile = rs.getString("DOCTORPHONE");
                String patientMobile = rs.getString("PATIENTMOBILE");

                // Rows are skipped unless both the practitioner phone and the patient mobile are
                // exactly ten characters.
                if (doctorMobile == null || doctorMobile.length() != 10 || patientMobile == null || patientMobile.length() != 10) {
                    continue;
                }
                appointment = new AppointmentDTO();
                // Record status 1 marks a booked appointment; the cancelled listing sets 0.
                appointment.setRecordStatus(1);
                appointment.setId(rs.getLong(1));//APPOINMENT_ID
                appointment.setPatientId(rs.getLong(2));//PATIENT_ID
                appointment.setPatientMobile(rs.getString("PATIENTMOBILE"));
                appointment.setPatientFirstName(rs.getString("FIRSTNAME"));
                appointment.setPatientLastName(rs.getString("SURNAME"));
                appointment.setPatientDateOfBirth(rs.getDate("DOB"));
                appointment.setDoctorId(rs.getLong("PRACTITIONERID"));
                appointment.setDoctorMobile(rs.getString("DOCTORPHONE"));
                appointment.setDoctorProviderNumber(rs.getString("PROVIDERNUM"));
                appointment.setAppointmentDate(rs.getTimestamp("WHEN"));
                appointment.setCreatedDate(rs.getTimestamp("CREATED"));
                appointment.setAppointmentTypeId(mapApptTypes(rs.getInt("TYPE")));
                appointment.setAppointmentTypeDesc(rs.getString("DESCRIPTION"));
                // Descriptions longer than 200 characters are cut to their first 199, and one of
                // exactly 200 is kept whole. The column must be non-null.
                if (appointment.getAppointmentTypeDesc().length() > 200)
                    appointment.setAppointmentTypeDesc(appointment.getAppointmentTypeDesc().substring(0, 199));

                if (logger.isDebugEnabled()) {
                    logger.debug(appointment.toString());
                }
                appointmentDTOList.add(appointment);
            }

        } catch (SQLException e) {
            logger.error(e);
        } finally {
            close(pStmt, conn);
        }

        return appointmentDTOList;
    }

    //retrieve appointments cancelled since the given time
    public List<AppointmentDTO> retrieveCancelledAppointments(Timestamp after) throws SQLException {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<AppointmentDTO> appointmentDTOList = new ArrayList<>();
        AppointmentDTO appointment = null;

        try {
            conn = getConnection();

            StringBuilder sb = new StringBuilder(MD_GET_CANCELLED_APPOINTMENTS);

            pStmt = conn.prepareStatement(sb.toString());

            pStmt.setTimestamp(1, after);

            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                String doctorMobile = rs.getString("DOCTORPHONE");
                String patientMobile = rs.getString("PATIENTMOBILE");

                // Same phone filter and mapping as retrieveBookedAppointments; only the query and
                // the record status differ.
                if (doctorMobile == null || doctorMobile.length() != 10 || patientMobile == null || patientMobile.length() != 10) {
                    continue;
                }
                appointment = new AppointmentDTO();
                appointment.setRecordStatus(0); //0 - cancelled, 1 - booked
                appointment.setId(rs.getLong(1));//APPOINMENT_ID
                appointment.setPatientId(rs.getLong(2));//PATIENT_ID
                appointment.setPatientMobile(rs.getString("PATIENTMOBILE"));
                appointment.setPatientFirstName(rs.getString("FIRSTNAME"));
                appointment.setPatientLastName(rs.getString("SURNAME"));
                appointment.setPatientDateOfBirth(rs.getDate("DOB"));
                appointment.setDoctorId(rs.getLong("PRACTITIONERID"));
                appointment.setDoctorMobile(rs.getString("DOCTORPHONE"));
                appointment.setDoctorProviderNumber(rs.getString("PROVIDERNUM"));
                appointment.setAppointmentDate(rs.getTimestamp("WHEN"));
                appointment.setCreatedDate(rs.getTimestamp("CREATED"));
                appointment.setAppointmentTypeId(mapApptTypes(rs.getInt("TYPE")));
                appointment.setAppointmentTypeDesc(rs.getString("DESCRIPTION"));
                if (appointment.getAppointmentTypeDesc().length() > 200)
                    appointment.setAppointmentTypeDesc(appointment.getAppointmentTypeDesc().substring(0, 199));

                if (logger.isDebugEnabled()) {
                    logger.debug(appointment.toString());
                }
                appointmentDTOList.add(appointment);
            }

        } catch (SQLException e) {
            logger.error(e);
        } finally {
            close(pStmt, conn);
        }

        return appointmentDTOList;
    }


    /**
     * Lists the patient's pathology results whose status is not the deleted code. Each is marked
     * SEEN_BY_DOCTOR when its finished code is F, in any case, and NOT_SENT otherwise. It returns
     * null, not an empty list, when the query fails.
     */
    public List<PMSRecall> getAllGivenResults(Timestamp before, int patientId) throws SQLException {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<PMSRecall> allResults = new ArrayList<>();

        try {
            conn = getConnection();

            pStmt = conn.prepareStatement(MD_GET_RESULTS_BY_PATIENT);
            pStmt.setString(1, RECORDSTATUS_DELETED);
            pStmt.setInt(2, patientId);
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {

                PMSRecall oneResult = new PMSRecall();
                String patientName = rs.getString("PATIENT_NAME");
                // PATIENT_NAME must have the form surname, first name: the text before the first
                // comma is the surname and the second part the first name. A name without a comma
                // throws ArrayIndexOutOfBoundsException.
                String tokens[] = patientName.split(",");

                oneResult.setFirstName(tokens[1].trim());
                oneResult.setLastName(tokens[0].trim());
                oneResult.setDob(rs.getString("DOB"));
                oneResult.setAddress1(rs.getString("ADDRESS"));
                oneResult.setAddress2(null);
                oneResult.setCity(rs.getString("SUBURB"));
                oneResult.setPostcode(rs.getString("POSTCODE"));
                // A missing medicare number or test name becomes an empty string rather than null.
                oneResult.setMedicareNum(rs.getString("MEDICARE_NO") != null ? rs.getString("MEDICARE_NO").trim() : "");
                oneResult.setPractitionerId(rs.getInt("CHECKED_BY_ID"));
                oneResult.setPmsRecallId(rs.getInt("PATHOLOGY_ID"));
                oneResult.setInternalId(rs.getInt("PATIENT_ID"));
                oneResult.setRequestDate(rs.getString("REPORT_DATE"));
                oneResult.setTestName(rs.getString("TEST_NAME") != null ? rs.getString("TEST_NAME").trim() : "");
                oneResult.setCreateDate(rs.getString("STAMP_CREATED_DATETIME"));
                String finished_code = rs.getString("FINISHED_CODE");

                if (finished_code != null && finished_code.equalsIgnoreCase("F")) {
                    oneResult.setAction("SEEN_BY_DOCTOR");
                } else
                    oneResult.setAction("NOT_SENT");
                allResults.add(oneResult);
            }
        } catch (SQLException e) {
            logger.error(e);
            return null;
        } finally {
            close(pStmt, conn);
        }

        return allResults;
    }

    /**
     * Loads one document's metadata for a patient, chosen by numeric id, by GUID, or both. It
     * returns null when nothing matches or when any exception is caught.
     */
    public DocumentDTO getDocumentContent(int documentId, int patientId,
                                          String documentType, String documentIdStr) {

        DocumentDTO document = null;
        PreparedStatement pStmt = null;
        Connection conn = null;
        try {
            StringBuffer sql = new StringBuffer(MD_GET_DOCUMENTS);

            // Clauses are appended in the order their parameters are bound: patient at 1, then id,
            // then GUID.
            if (documentId > 0)
                sql.append("AND md.DOCUMENT_ID = ? ");
            if (documentIdStr != null)
                sql.append("AND di.MD_GUID = ? ");

            conn = getConnection();
            pStmt = conn.prepareStatement(sql.toString());

            int parameterIndex = 0;
            parameterIndex++;

            pStmt.setInt(parameterIndex, patientId);
            if (documentId > 0) {
                parameterIndex++;
                pStmt.setInt(parameterIndex, documentId);
            }

            if (documentIdStr != null) {
                parameterIndex++;
                // The GUID is wrapped in braces before comparison, so callers pass it without
                // them.
                pStmt.setString(parameterIndex, "{" + documentIdStr + "}");
            }

            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                int docId = rs.getInt("DOCUMENT_ID");
                String senderName = rs.getString("DOCUMENT_FROM");
                String subject = rs.getString("SUBJECT");
                // Only the first ten characters, the date part, are kept.
                String docDate = rs.getString("DOCUMENT_DATETIME").substring(0, 10);

                document = new DocumentDTO();

                String stampActionCode = rs.getString("STAMP_ACTION_CODE");
                Timestamp modifiedDate = rs.getTimestamp("STAMP_DATETIME");
                // The last-stamp time is used only when it is set and the action code is U;
                // otherwise the created date stands. The action code must be non-null whenever the
                // stamp time is set.
                if (modifiedDate != null && stampActionCode.equalsIgnoreCase("U"))
                    document.setModifiedDate(modifiedDate);
                else
                    document.setModifiedDate(rs.getTimestamp("STAMP_CREATED_DATE"));

                document.setDocumentName(subject);
                document.setDoctorName(senderName);
                document.setDocumentDate(docDate);
                document.setDocumentType(documentType);
                document.setPatientNatkey(patientId);
                document.setDocumentId(docId);
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            close(pStmt, conn);
        }

        return document;
    }

    /**
     * Returns certificates or referrals for a patient. With an id, it returns one document with
     * its PDF fetched through MyhealthConnector. Without one, it returns metadata for matching
     * documents from the last year, newest first.
     */
    public List<DocumentDTO> getCertificateReferral(int patientId, String documentType, int documentId, String myhealthConnEndpoint,
                                                    Timestamp referralDateFilter, String documentIdStr) throws SQLException {

        PreparedStatement pStmt = null;
        Connection conn = null;
        List<DocumentDTO> documents = new ArrayList<>();

        try {

            // Either id selects the single-document path, and an id that matches no row gives an
            // empty list. The content fetch uses the id read from the database, not the documentId
            // argument.
            if (documentId > 0 || documentIdStr != null) {
                DocumentDTO document = getDocumentContent(documentId, patientId, documentType, documentIdStr);
                if (document == null) return documents;

                document.setPatientNatkey(patientId);

                // A failed or empty fetch leaves the document without content but still returns
                // it.
                try {
                    byte[] res = MyhealthConnector.getDocument(myhealthConnEndpoint, documentType, patientId, document.getDocumentId());
                    if (res != null) {
                        document.setDocumentExt("pdf");
                        document.setDocumentContentBytes(res);
                        logger.info("Doc size = " + res.length);
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
                documents.add(document);

                return documents;
            }


            StringBuilder sql = new StringBuilder(MD_GET_DOCUMENTS);

            // For referrals with referralDateFilter, both the filter and the one-year bound apply.
            // Without the filter, or for other types, only the one-year bound applies.
            if (documentType.equalsIgnoreCase("Referral") && referralDateFilter != null) {
                sql.append("AND md.subject like ? AND md.stamp_created_date >= ? AND md.stamp_created_date >= convert(varchar(10), dateadd(yy,-1, getdate()), 23) ORDER BY md.stamp_created_date DESC");
            } else {
                sql.append("AND md.subject like ? AND md.stamp_created_date >= convert(varchar(10), dateadd(yy,-1, getdate()), 23) ORDER BY md.stamp_created_date DESC");
            }
            conn = getConnection();
            pStmt = conn.prepareStatement(sql.toString());

            pStmt.setInt(1, patientId);

            // Any type other than Certificate, ignoring case, uses the referral pattern.
            if (documentType.equalsIgnoreCase("Certificate")) {
                // The patterns leave off the first letter, so Certificate and certificate both
                // match, and likewise Referral and referral.
                pStmt.setString(2, "%ertificate%");
            } else {
                pStmt.setString(2, "%eferral%");
                if (referralDateFilter != null)
                    pStmt.setTimestamp(3, referralDateFilter);
            }

            ResultSet rs = pStmt.executeQuery();

            while (rs.next()) {
                DocumentDTO document = new DocumentDTO();

                document.setDocumentId(rs.getInt("DOCUMENT_ID"));
                document.setDocumentName(rs.getString("SUBJECT"));
                document.setDoctorName(rs.getString("DOCUMENT_FROM"));
                document.setDocumentDate(rs.getString("DOCUMENT_DATETIME").substring(0, 10));
                document.setDocumentType(documentType);
                document.setPatientNatkey(patientId);

                String stampActionCode = rs.getString("STAMP_ACTION_CODE");
                Timestamp modifiedDate = rs.getTimestamp("STAMP_DATETIME");
                if (modifiedDate != null && stampActionCode.equalsIgnoreCase("U"))
                    document.setModifiedDate(modifiedDate);
                else
                    document.setModifiedDate(rs.getTimestamp("STAMP_CREATED_DATE"));

                documents.add(document);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            close(pStmt, conn);
        }
        return documents;
    }

    /**
     * Loads one pathology or imaging request's metadata. The returned DTO is not null: it stays
     * empty when no row matches or an exception is caught.
     */
    public DocumentDTO getPathologyImagingContent(int documentId, int patientId,
                                                  String documentType) {

        PreparedStatement pStmt = null;
        Connection conn = null;
        DocumentDTO document = new DocumentDTO();
        try {
            StringBuilder sql = new StringBuilder(MD_GET_REQUESTS);
            sql.append("WHERE rq.REQUEST_ID = ? AND rq.PATIENT_ID = ? ");
            conn = getConnection();
            pStmt = conn.prepareStatement(sql.toString());

            pStmt.setInt(1, documentId);
            pStmt.setInt(2, patientId);

            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                document.setDocumentId(rs.getInt("REQUEST_ID"));
                document.setDocumentName(rs.getString("TESTS"));
                document.setDocumentDate(rs.getString("REQUEST_DATE").substring(0, 10));
                document.setDocumentType(documentType);

                String stampActionCode = rs.getString("STAMP_ACTION_CODE");
                Timestamp modifiedDate = rs.getTimestamp("STAMP_DATETIME");
                if (modifiedDate != null && stampActionCode.equalsIgnoreCase("U"))
                    document.setModifiedDate(modifiedDate);
                else {
                    document.setModifiedDate(rs.getTimestamp("STAMP_CREATED_DATETIME"));
                }
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            close(pStmt, conn);
        }

        return document;
    }

    /**
     * With an id, returns one request's metadata plus PDF bytes. Without one, returns non-deleted
     * requests of one type from the last year, newest first.
     */
    public List<DocumentDTO> getPathologyImaging(int patientId, String documentType, int documentId, String myhealthConnEndpoint) throws SQLException {

        PreparedStatement pStmt = null;
        Connection conn = null;
        List<DocumentDTO> documents = new ArrayList<>();

        try {

            if (documentId > 0) {
                DocumentDTO document = getPathologyImagingContent(documentId, patientId, documentType);

                // getPathologyImagingContent does not return null, so a document is added here
                // even when no request matched.
                document.setPatientNatkey(patientId);

                try {
                    byte[] res = MyhealthConnector.getDocument(myhealthConnEndpoint, documentType, patientId, documentId);
                    if (res != null) {
                        document.setDocumentExt("pdf");
                        document.setDocumentContentBytes(res);
                        logger.info("Doc size = " + res.length);
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
                documents.add(document);
                return documents;
            }

            //pathology requests have request_type 1, imaging 3
            StringBuilder sql = new StringBuilder(MD_GET_REQUESTS);
            sql.append("WHERE rq.STAMP_ACTION_CODE != ? AND rq.PATIENT_ID = ? AND rq.REQUEST_TYPE = ? AND rq.REQUEST_DATE >= convert(varchar(10), dateadd(yy,-1, getdate()), 23) ORDER BY rq.REQUEST_DATE DESC");
            conn = getConnection();
            pStmt = conn.prepareStatement(sql.toString());

            pStmt.setString(1, RECORDSTATUS_DELETED);
            pStmt.setInt(2, patientId);
            // Only Imaging, ignoring case, selects request type 3; any other type selects 1.
            if (documentType.equalsIgnoreCase("Imaging")) {
                pStmt.setInt(3, 3);
            } else {
                pStmt.setInt(3, 1);
            }

            ResultSet rs = pStmt.executeQuery();

            while (rs.next()) {
                DocumentDTO document = new DocumentDTO();
                document.setDocumentId(rs.getInt("REQUEST_ID"));
                document.setDocumentName(rs.getString("TESTS"));
                document.setDocumentDate(rs.getString("REQUEST_DATE").substring(0, 10));
                document.setDocumentType(documentType);
                document.setPatientNatkey(patientId);

                String stampActionCode = rs.getString("STAMP_ACTION_CODE");
                Timestamp modifiedDate = rs.getTimestamp("STAMP_DATETIME");
                if (modifiedDate != null && stampActionCode.equalsIgnoreCase("U"))
                    document.setModifiedDate(modifiedDate);
                else
                    document.setModifiedDate(rs.getTimestamp("STAMP_CREATED_DATETIME"));

                documents.add(document);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            close(pStmt, conn);
        }

        return documents;
    }

    /**
     * Loads one prescription for a patient, and if several rows come back the last one's values
     * stay. It is marked escript, with a location of eScriptUrl followed by the SCID, only when
     * the SCID is non-empty, the script type is 2 and showEscript is true. Any exception leaves a
     * partly filled or empty DTO.
     */
    public DocumentDTO getPrescriptionContent(int documentId, int patientId, String documentType, boolean showEscript, String eScriptUrl) {

        PreparedStatement pStmt = null;
        Connection conn = null;
        DocumentDTO document = new DocumentDTO();
        boolean eScript = false;
        String eScriptSCID = null;
        try {
            StringBuilder sql = new StringBuilder(MD_GET_PRESCRIPTIONS);
            sql.append("WHERE p.prescription_id = ? AND p.PATIENT_ID = ?");
            conn = getConnection();
            pStmt = conn.prepareStatement(sql.toString());

            pStmt.setInt(1, documentId);
            pStmt.setInt(2, patientId);

            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                int scriptId = rs.getInt("PRESCRIPTION_ID");
                String productName = rs.getString("ITEM");
                String strength = rs.getString("STRENGTH");
                String quantity = rs.getString("QUANTITY");
                eScriptSCID = rs.getString("EPRESCRIBING_SCID");
                int scriptType = rs.getInt("SCRIPT_TYPE");

                // The display name is item, strength and quantity joined by single spaces; a null
                // column appears as the text null.
                String firstScriptItem = productName + " " + strength + " " + quantity;

                document.setDocumentId(scriptId);
                document.setDocumentName(firstScriptItem);
                document.setDocumentDate(rs.getString("SCRIPT_DATE").substring(0, 10));
                document.setDocumentType(documentType);
                document.setDispensedCount(0);
                if (!StringUtil.isEmpty(eScriptSCID) && scriptType == 2 && showEscript) { //escript only for script type 2
                    document.setDocumentExt("escript");
                    eScript = true;
                }

                document.setPatientNatkey(patientId);

                String stampActionCode = rs.getString("STAMP_ACTION_CODE");
                Timestamp modifiedDate = rs.getTimestamp("STAMP_DATETIME");
                if (modifiedDate != null && stampActionCode.equalsIgnoreCase("U"))
                    document.setModifiedDate(modifiedDate);
                else
                    document.setModifiedDate(rs.getTimestamp("STAMP_CREATED_DATETIME"));
            }
            pStmt.close();
            if (eScript && eScriptSCID != null) {
                // The URL and SCID are concatenated with no separator, so eScriptUrl must end
                // exactly where the SCID belongs.
                document.setDocumentLocation(eScriptUrl + eScriptSCID);
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            close(pStmt, conn);
        }

        return document;
    }

    /**
     * With an id, returns one prescription as getPathologyImaging does for requests. Without one,
     * returns prescriptions from the last three years, newest first, further limited by filterDate
     * when it is given.
     */
    public List<DocumentDTO> getPrescriptions(int patientId, String documentType, int documentId, String myhealthConnEndpoint,
                                              Timestamp filterDate, boolean showEscript, String eScriptUrl) throws SQLException {

        PreparedStatement pStmt = null;
        Connection conn = null;
        List<DocumentDTO> documents = new ArrayList<>();

        try {

            if (documentId > 0) {
                DocumentDTO document = getPrescriptionContent(documentId, patientId, documentType, showEscript, eScriptUrl);

                document.setPatientNatkey(patientId);

                logger.info("document Ext is " + document.getDocumentExt());
                // The escript location is only logged here; getPrescriptionContent set it.
                if (showEscript && "escript".equalsIgnoreCase(document.getDocumentExt())) {
                    logger.info("URI for escript is " + document.getDocumentLocation());
                }

                try {
                    byte[] res = MyhealthConnector.getDocument(myhealthConnEndpoint, documentType, patientId, documentId);
                    if (res != null) {
                        // Returned PDF bytes replace the escript extension with pdf. The escript
                        // marker survives only when no bytes come back.
                        document.setDocumentExt("pdf");
                        document.setDocumentContentBytes(res);
                        logger.info("Doc size = " + res.length);
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
                documents.add(document);

                return documents;
            }

            StringBuilder sql = new StringBuilder(MD_GET_PRESCRIPTIONS);

            if (filterDate != null) {
                sql.append("WHERE p.PATIENT_ID = ? AND p.SCRIPT_DATE >= ? AND p.SCRIPT_DATE >= convert(varchar(10), dateadd(yy,-3, getdate()), 23) ORDER BY p.SCRIPT_DATE DESC");
            } else {
                sql.append("WHERE p.PATIENT_ID = ? AND p.SCRIPT_DATE >= convert(varchar(10), dateadd(yy,-3, getdate()), 23) ORDER BY p.SCRIPT_DATE DESC");
            }
            conn = getConnection();
            pStmt = conn.prepareStatement(sql.toString());

            pStmt.setInt(1, patientId);

            if (filterDate != null) {
                pStmt.setTimestamp(2, filterDate);
            }
            ResultSet rs = pStmt.executeQuery();

            while (rs.next()) {
                int scriptId = rs.getInt("PRESCRIPTION_ID");
                String productName = rs.getString("ITEM");
                String strength = rs.getString("STRENGTH");
                String quantity = rs.getString("QUANTITY");
                String eScriptSCID = rs.getString("EPRESCRIBING_SCID");

                String firstScriptItem = productName + " " + strength + " " + quantity;

                DocumentDTO document = new DocumentDTO();
                document.setDocumentId(scriptId);
                document.setDocumentName(firstScriptItem);
                document.setDocumentDate(rs.getString("SCRIPT_DATE").substring(0, 10));
                document.setDocumentType(documentType);
                document.setDispensedCount(0);
                // In the listing, escript marking needs only a non-empty SCID and showEscript; the
                // script type is not read.
                if (!StringUtil.isEmpty(eScriptSCID) && showEscript)
                    document.setDocumentExt("escript");
                document.setPatientNatkey(patientId);

                String stampActionCode = rs.getString("STAMP_ACTION_CODE");
                Timestamp modifiedDate = rs.getTimestamp("STAMP_DATETIME");
                if (modifiedDate != null && stampActionCode.equalsIgnoreCase("U"))
                    document.setModifiedDate(modifiedDate);
                else
                    document.setModifiedDate(rs.getTimestamp("STAMP_CREATED_DATETIME"));

                documents.add(document);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            close(pStmt, conn);
        }
        return documents;
    }

    /**
     * Returns prescribing details for each requested id that belongs to the patient, in request
     * order. Ids with no row are skipped, so the result can be shorter than documentIdArray. One
     * prepared statement is reused, with the patient bound once and the id rebound on each pass.
     */
    public List<PrescriptionDetailsDTO> getPrescriptionsDetailsContent(int patientId, Long[] documentIdArray) {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List results = new ArrayList<>();

        try {

            StringBuilder sql = new StringBuilder(MD_GET_PRESCRIPTION_DATA);
            sql.append(" WHERE p.PATIENT_ID = ? ");
            sql.append(" AND p.PRESCRIPTION_ID = ? ");

            conn = getConnection();
            pStmt = conn.prepareStatement(sql.toString());
            pStmt.setLong(1, patientId);

            for (int i = 0; i < documentIdArray.length; i++) {
                pStmt.setLong(2, documentIdArray[i]);

                ResultSet rs = pStmt.executeQuery();
                if (rs.next()) {
                    PrescriptionDetailsDTO dto = new PrescriptionDetailsDTO();
                    dto.setDocumentId(documentIdArray[i].intValue());
                    dto.setScriptId(rs.getInt("PRESCRIPTION_ID"));
                    // STAMP_CREATED_DATETIME must be non-null, since getTime is called on the
                    // value read.
                    dto.setCreatedDateTime(rs.getDate("STAMP_CREATED_DATETIME").getTime());
                    dto.setInternalUserId(rs.getInt("PATIENT_ID"));
                    dto.setRestrictionCode(rs.getString("RESTRICTIONCODE"));
                    dto.setAllowSubstitution(rs.getBoolean("ALLOWSUBSTITUTION"));
                    dto.setAuthorityNumber(rs.getString("AUTHORITYNUMBER"));
                    dto.setApprovalNumber(rs.getString("APPROVALNUMBER"));
                    dto.setProductName(rs.getString("PRODUCTNAME"));
                    dto.setAmtCode(rs.getString("AMTCODE"));
                    dto.setPbsCode(rs.getString("PBSCODE"));
                    dto.setDose(rs.getString("DOSE"));
                    dto.setStrength(rs.getString("STRENGTH"));
                    dto.setRepeat(rs.getInt("REPEATS"));
                    dto.setFrequency(rs.getInt("FREQUENCY"));
                    String qty = rs.getString("QUANTITY");
                    // When StringUtil.isNumeric rejects the text, quantity is 0 and getInt is not
                    // attempted on it.
                    if (StringUtil.isNumeric(qty)) {
                        dto.setQuantity(rs.getInt("QUANTITY"));
                    } else {
                        dto.setQuantity(0);
                    }
                    dto.setBarcode(rs.getString("BARCODE"));
                    results.add(dto);
                }
            }
            pStmt.close();

        } catch (Exception e) {
            // Any exception stops the loop and returns the details collected so far.
            logger.error(e);
        } finally {
            close(pStmt, conn);
        }

        return results;
    }

    /**
     * Combines an RTF header and body into one RTF document. An empty header returns the body
     * unchanged. Otherwise the result is a fixed prologue with font and colour tables, then the
     * header, two paragraph breaks, the body and a closing brace. new String and getBytes use the
     * platform default charset.
     */
    public byte[] createMergedRtf(byte[] headerRtf, byte[] bodyRtf) {
        final String rtfStart = "{\\rtf1\\ansi{\\fonttbl{\\f0\\fswiss Arial;}{\\f1\\fmodern Courier New;}}{\\colortbl" +
                "\\red0\\green0\\blue0;\\red0\\green0\\blue255;\\red0\\green255\\blue0;\\red0\\green255\\blue255;\\red255\\green0\\blue0;" +
                "\\red255\\green0\\blue255;\\red128\\green128\\blue0;\\red192\\green192\\blue192;\\red128\\green128\\blue128;\\red0\\green0\\blue128;" +
                "\\red0\\green128\\blue0;\\red0\\green128\\blue128;\\red128\\green0\\blue0;\\red128\\green0\\blue128;\\red255\\green255\\blue0;" +
                "\\red255\\green255\\blue255;}\\f0\\fs18\\par \\f1";
        final String rtfBreak = "\\par \\par";
        final String rtfEnd = "}";
        String strHeader = new String(headerRtf);
        String strBody = new String(bodyRtf);
        StringBuffer sb = new StringBuffer();

        // headerRtf must not be null; an empty array is the signal to skip the wrapping.
        if (headerRtf.length == 0) {
            sb.append(strBody);
            return sb.toString().getBytes();
        }
        sb.append(rtfStart);
        sb.append(strHeader);
        sb.append(rtfBreak);
        sb.append(strBody);
        sb.append(rtfEnd);

        return sb.toString().getBytes();
    }

    /**
     * Renders RTF bytes into an A4 PDF with 15-point margins. The library's RtfParser writes
     * straight into the open Document.
     */
    public byte[] createPdf(byte[] content) throws Exception {
        ByteArrayInputStream rtfInputStream = new ByteArrayInputStream(content);
        ByteArrayOutputStream pdfStream = new ByteArrayOutputStream();
        Document pdfDoc = new Document(PageSize.A4, 15, 15, 15, 15);
        PdfWriter pdfWriter = PdfWriter.getInstance(pdfDoc, pdfStream);
        // The document must be open before the parser adds content to it.
        pdfDoc.open();
        RtfParser rtfParser = new RtfParser(null);
        rtfParser.convertRtfDocument(rtfInputStream, pdfDoc);
        // Closing the document completes the PDF in pdfStream, so the bytes are taken only after
        // this.
        pdfDoc.close();

        byte[] output = pdfStream.toByteArray();

        pdfStream.close();
        pdfWriter.close();
        rtfInputStream.close();
        return output;
    }

    /**
     * Calls a database function with the item id and a directory, and returns its VARCHAR result,
     * or null when any exception is caught.
     */
    public String retrieveDocument(int dmsItemId) {

        CallableStatement cStmt = null;
        Connection conn = null;
        String returnPath = null;

        try {

            StringBuilder sql = new StringBuilder();
            // The id is written into the call text rather than bound. In the Java literal, the
            // doubled backslash yields C:\temp.
            sql.append("{ ? = call hcn..udf_DMS_UnzipDocumentFileToDirectory(" + dmsItemId + ", 'C:\\temp' ) }");
            conn = getConnection();
            cStmt = conn.prepareCall(sql.toString());
            cStmt.registerOutParameter(1, Types.VARCHAR);
            cStmt.execute();
            returnPath = cStmt.getString(1);

        } catch (Exception e) {
            logger.error(e);
        } finally {
            close(cStmt, conn);
        }

        return returnPath;
    }

    /**
     * Builds a PDF of one pathology result. The header and body RTF are turned into ISO-8859-1
     * bytes, merged by createMergedRtf and rendered by createPdf. The file name is the trimmed
     * test name, or unknown when it is blank. The result is null when no row matches or anything
     * throws.
     */
    public PMSFile getPathologyResultContent(int pathologyId, int patientId) {
        PMSFile pmsFile = null;
        PreparedStatement pStmt = null;
        Connection conn = null;

        try {

            conn = getConnection();
            pStmt = conn.prepareStatement(MD_GET_PATHOLOGY_RESULT_CONTENT);
            pStmt.setInt(1, pathologyId);
            pStmt.setInt(2, patientId);

            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                String testName = rs.getString("TEST_NAME").trim();
                if (testName.isEmpty()) testName = "unknown";
                String header = rs.getString("REPORT_HEAD");
                String body = rs.getString("REPORT_TEXT");
                // REPORT_HEAD and REPORT_TEXT must be non-null. An empty header passes the body
                // through without the added prologue.
                byte[] joinedContent = createMergedRtf(header.getBytes(StandardCharsets.ISO_8859_1), body.getBytes(StandardCharsets.ISO_8859_1));
                byte[] pdfContent = createPdf(joinedContent);

                pmsFile = new PMSFile();
                pmsFile.setDocumentExtension("pdf");
                pmsFile.setDocumentName(testName);
                pmsFile.setDocumentContent(pdfContent);
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            close(pStmt, conn);
        }

        return pmsFile;
    }

}
