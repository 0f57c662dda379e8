/*
 * Reads and writes the practice management database for patients, users, appointments, sessions,
 * recalls, reminders, invoices and stored documents, using the connection handling inherited from
 * JDBCDatabase. Most public methods take their own connection from getConnection and bind
 * parameters into a statement text, either one from BestPracticeSQLStatements or one assembled
 * here. They map rows by position or by column label into PMS* objects, DTOs or primitives, and
 * release the statement and connection through close in a finally block. Many lookups log an
 * SQLException and fall back to null, an empty or partial list, 0, -1 or false, while the patient
 * inserts and updates and several lookups rethrow it. Stored report content is inflated from zip,
 * converted from HTML to RTF, spliced onto its RTF header and rendered to PDF by the private
 * helpers, and the prescription methods run follow-up queries on the connection they already hold.
 */
package com.evvelin.pms.bestpractice;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.rtf.parser.RtfParser;
import com.evvelin.core.util.StringUtil;
import com.evvelin.db.JDBCDatabase;
import com.evvelin.pms.PMSAppointment;
import com.evvelin.pms.PMSFile;
import com.evvelin.pms.PMSLocation;
import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSRecall;
import com.evvelin.pms.PMSReminder;
import com.evvelin.pms.PMSSession;
import com.evvelin.pms.PMSUser;
import com.evvelin.remoting.request.AppointmentDTO;
import com.evvelin.remoting.request.AvailableBookingTimeDTO;
import com.evvelin.remoting.request.BookingDTO;
import com.evvelin.remoting.request.DoctorContactDTO;
import com.evvelin.remoting.request.DocumentDTO;
import com.evvelin.remoting.request.PatientExtDTO;
import com.evvelin.remoting.request.PrescriptionDetailsDTO;
import com.evvelin.remoting.request.UserContactDTO;
import com.evvelin.util.BooleanWrapper;
import com.evvelin.util.MyhealthConnector;
import com.evvelin.util.Util;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.bbottema.rtftohtml.RTF2HTMLConverter;
import org.bbottema.rtftohtml.impl.RTF2HTMLConverterJEditorPane;

/**
 * Holds no instance fields of its own, so all state between calls lives in the database. Methods
 * can be called in any order except where one reads back what another wrote, as with addNextOfKin
 * followed by getLatestNextOfKinId, or the insert-then-select inside addInvoice.
 */
public class BestPracticeDatabase extends JDBCDatabase {

    private final static Logger logger = Logger.getLogger(BestPracticeDatabase.class);

    /**
     * Record status codes bound into queries: 1 marks an active row and 2 an inactive one.
     * getAppointmentDetails reports status 2 as cancelled, and updateReminder writes 2 to retire a
     * reminder.
     */
    private final static int RECORDSTATUS_ACTIVE = 1;
    private final static int RECORDSTATUS_INACTIVE = 2;
    /**
     * IN_APPT_BOOK and HAS_ACCOUNTS are both 0x01, but they are bound as plain equality values to
     * two different user columns in retrievePMSUsers. Changing one must not change the other.
     */
    private final static int IN_APPT_BOOK = 0x01;
    private final static int HAS_ACCOUNTS = 0x01;
    /**
     * Bound as the first placeholder of the base user query by retrievePMSUsers, findPMSUsers and
     * retrievePractitionerContacts.
     */
    private final static int USER_STATUS_ACTIVE = 1;

    public static String buildInClause(int count) {
        StringBuilder inClause = new StringBuilder();
        boolean firstValue = true;
        for (int i=0; i< count ; i++){
            if (firstValue) {
                firstValue = false;
            } else {
                inClause.append(',');
            }
            inClause.append('?');
        }
        return inClause.toString();
    }    

    /**
     * Forwards all five connection settings unchanged to JDBCDatabase. No connection is opened
     * here; getConnection is called afresh inside each method.
     */
    public BestPracticeDatabase(String clsName, String url, String serviceName, String user, String pass) {
        super(clsName, url, serviceName, user, pass);
    }
    

    /**
     * Fills a new PMSLocation from the location query by column position, from 1 (the id) through
     * 9 (the email). When no row comes back, the caller gets the object as its no-argument
     * constructor left it, not null. SQL errors go to the inherited handleSQLException, and if
     * that returns, the empty or partly filled object is returned.
     */
    public PMSLocation retrievePMSLocation() {
        PMSLocation loc = new PMSLocation();
        PreparedStatement selStmt = null;
        Connection conn = null;
        try {
            conn = this.getConnection();
            selStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_LOCATION_SELECT);
            ResultSet rs = selStmt.executeQuery();
            // Only the first row is read; any further location rows are ignored.
            if (rs.next()) {
                loc.setLocationId(rs.getInt(1));
                loc.setLocationName(rs.getString(2));
                loc.setAddress(rs.getString(3));
                loc.setCity(rs.getString(4));
                loc.setPostcode(rs.getString(5));
                loc.setWorkPhone(rs.getString(6));
                loc.setHomephone(rs.getString(7));
                loc.setFaxnum(rs.getString(8));
                loc.setEmailAddress(rs.getString(9));
            }
        } catch (SQLException e) {
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(selStmt, conn);
        }
        return loc;
    }
    
    /**
     * Loads the active users who also pass two extra equality filters, skips every id in
     * excludedDoctors and keys the result by user id. A duplicate id replaces the earlier entry,
     * so the last row wins. excludedDoctors must be non-null; an empty set excludes no one. After
     * an SQL error the map holds the rows read before the failure.
     */
    public Hashtable<Integer, PMSUser> retrievePMSUsers(HashSet<Integer> excludedDoctors) {
        Hashtable<Integer, PMSUser> usrMap = new Hashtable<Integer, PMSUser>();
        PreparedStatement selStmt = null;
        Connection conn = null;
        int idx = 1;
        try {
            // The base query gets only the status at index 1, so the two appended filters take
            // indexes 2 and 3. The appended text and the binds below must stay in the same order.
            StringBuilder sb = new StringBuilder(BestPracticeSQLStatements.BP_USER_SELECT);
            sb.append(" and u.appointments = ?");
            sb.append(" and u.accounts = ?");
            conn = this.getConnection();
            selStmt = conn.prepareStatement(sb.toString());
            // Binds 1, 1 and 1 at indexes 1, 2 and 3. The values are equal, but each constant
            // feeds a different column.
            selStmt.setInt(idx, USER_STATUS_ACTIVE);
            idx++;
            selStmt.setInt(idx, IN_APPT_BOOK);
            idx++;
            selStmt.setInt(idx, HAS_ACCOUNTS);
            ResultSet rs = selStmt.executeQuery();            
            while (rs.next()) {
                int doctorId = rs.getInt(1);
                // Excluded ids are dropped after the query rather than in SQL, so they still cost
                // a row read each.
                if (excludedDoctors.contains(doctorId)) {
                    continue;
                }
                PMSUser usr = new PMSUser();
                usr.setUserId(doctorId);
                usr.setFirstName(rs.getString(2));
                usr.setSurname(rs.getString(3));
                // Title and discipline are trimmed directly, which needs both columns to be
                // non-null. Provider, prescriber and mobile are null-checked instead, so a missing
                // value leaves the PMSUser default in place.
                usr.setTitle(rs.getString(4).trim());
                usr.setDiscipline(rs.getString(5).trim());
                // Any discipline containing the lowercase substring doctor is replaced with the
                // inherited GENERAL_PRACTITIONER value. The test is case-sensitive: 'doctor' and
                // 'general doctor' are mapped, while 'Doctor' is kept as read.
                if (usr.getDiscipline().contains("doctor")) {
                    usr.setDiscipline(GENERAL_PRACTITIONER);
                }
                if (rs.getString(6) != null) {
                    usr.setProviderNumber(rs.getString(6));
                }
                if (rs.getString(7) != null) {
                    usr.setPrescriberNumber(rs.getString(7));
                }
                if (rs.getString(8) != null) {
                    usr.setMobile(Util.getStringVal(rs.getString(8), true));
                }
                usr.setLocationId(rs.getInt(9));

                // Unlike the positional reads above, REGISTRATIONNO is fetched by column label, so
                // the base query must expose a column with that exact name wherever it sits.
                usr.setRegistrationNumber(Util.getStringVal(rs.getString("REGISTRATIONNO"), true));

                usrMap.put(usr.getUserId(), usr);
            }
        } catch (SQLException e) {
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(selStmt, conn);
        }
        return usrMap;
    }
    
    /**
     * Searches active users by any mix of criteria. An argument that is null or empty is left out
     * of the WHERE clause entirely rather than matched against an empty value. Names match as
     * prefixes, while numbers and mobile must match exactly. With every argument empty it returns
     * every user the base query gives for the active status, and it applies no appointment-book,
     * accounts or exclusion filter.
     */
    public Hashtable<Integer, PMSUser> findPMSUsers(String firstname, String lastname, String providerNum, 
            String prescriberNum, String mobile)
    {
        Hashtable<Integer, PMSUser> usrMap = new Hashtable<Integer, PMSUser>();
        PreparedStatement selStmt = null;
        Connection conn = null;
        int idx = 1;
        try {
            StringBuilder sb = new StringBuilder(BestPracticeSQLStatements.BP_USER_SELECT);
            // Clauses are appended in a fixed order (first name, surname, provider number,
            // prescriber number, mobile), and the binding block repeats the same five tests in the
            // same order. Example: firstname Jo and providerNum 123 give 'firstname like ?' at
            // index 2 and 'providerno = ?' at index 3.
            if (firstname != null && firstname.length() > 0) {
                sb.append(" and u.firstname like ?");
            }
            if (lastname != null && lastname.length() > 0) {
                sb.append(" and u.surname like ?");
            }
            if (providerNum != null && providerNum.length() > 0) {
                sb.append(" and u.providerno = ?");
            }
            if (prescriberNum != null && prescriberNum.length() > 0) {
                sb.append(" and u.prescriberno = ?");
            }
            if (mobile != null && mobile.length() > 0) {
                sb.append(" and u.mobile = ?");
            }
            conn = this.getConnection();
            selStmt = conn.prepareStatement(sb.toString());
            // The status always takes index 1. idx is incremented before each optional bind, so
            // the first optional value lands on index 2.
            selStmt.setInt(idx, USER_STATUS_ACTIVE);
            if (firstname != null && firstname.length() > 0) {
                idx++;
                // The trailing % turns the LIKE into a prefix match: Jo finds Jo, Joan and Jose. A
                // % or _ inside the argument is passed through and also acts as a LIKE wildcard.
                selStmt.setString(idx, firstname+"%");
            }
            if (lastname != null && lastname.length() > 0) {
                idx++;
                selStmt.setString(idx, lastname+"%");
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
                PMSUser usr = new PMSUser();
                usr.setUserId(doctorId);
                usr.setFirstName(rs.getString(2));
                usr.setSurname(rs.getString(3));
                // Same row mapping as retrievePMSUsers, including the
                // doctor-to-GENERAL_PRACTITIONER rewrite and the trims that expect non-null title
                // and discipline.
                usr.setTitle(rs.getString(4).trim());
                usr.setDiscipline(rs.getString(5).trim());
                if (usr.getDiscipline().contains("doctor")) {
                    usr.setDiscipline(GENERAL_PRACTITIONER);
                }
                if (rs.getString(6) != null) {
                    usr.setProviderNumber(rs.getString(6));
                }
                if (rs.getString(7) != null) {
                    usr.setPrescriberNumber(rs.getString(7));
                }
                if (rs.getString(8) != null) {
                    usr.setMobile(Util.getStringVal(rs.getString(8), true));
                }
                usr.setLocationId(rs.getInt(9));

                usr.setRegistrationNumber(Util.getStringVal(rs.getString("REGISTRATIONNO"), true));

                usrMap.put(usr.getUserId(), usr);
            }
        } catch (SQLException e) {
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(selStmt, conn);
        }
        return usrMap;
    }
    
    /**
     * Reads one integer preference for a user from the first row of BP_USER_PREFS, binding the
     * preference name first and the user id second. The method returns 0 when no row exists and
     * also after an SQL error, so a caller cannot tell either case from a stored value of 0.
     */
    public int retrievePreferenceValue(String preferenceName, int userId) {
        int ret = 0;
        PreparedStatement selStmt = null;
        Connection conn = null;
        try {            
            conn = this.getConnection();
            selStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_USER_PREFS);
            selStmt.setString(1, preferenceName);
            selStmt.setInt(2, userId);
            ResultSet rs = selStmt.executeQuery();    
            if (rs!=null && rs.next()) {
                ret = rs.getInt(1);
            }
        } catch (SQLException e) {
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(selStmt, conn);
        }
        return ret;
    }
    
    /**
     * Returns the first ten characters of the first column of the first matching days-away row, or
     * null when no row matches or the query fails. Binds are the active record status, the user
     * and requestDate, in that order.
     */
    public String retrieveDaysAwayByUserId(int userId, String requestDate) {
        PreparedStatement selStmt = null;
        Connection conn = null;
        try {            
            conn = this.getConnection();
            selStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_DAYS_AWAY_SELECT);
            selStmt.setInt(1, RECORDSTATUS_ACTIVE);
            selStmt.setInt(2, userId);
            selStmt.setString(3, requestDate);
            ResultSet rs = selStmt.executeQuery();    
            if (rs!=null && rs.next()) {
                String retStartTS = rs.getString(1);
                // The column text must be at least ten characters long, since substring(0, 10)
                // throws on anything shorter.
                return retStartTS.substring(0, 10);
            }
        } catch (SQLException e) {
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(selStmt, conn);
        }
        return null;
    }
    
    /**
     * Matches patients by exact first and last name, patient status 1 and an active record. It
     * returns the id from the first row, or -1 when nothing matches or the query fails. With
     * namesakes, the result depends on the row order the query produces.
     */
    public int retrievePatientByName(String firstName, String lastName)
    {
        int ret = -1;
        PreparedStatement selStmt = null;
        Connection conn = null;
        try {            
            conn = this.getConnection();
            selStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_GET_PATIENT_BY_NAME);
            selStmt.setString(1, firstName);
            selStmt.setString(2, lastName);
            selStmt.setInt(3, 1); // patient status
            selStmt.setInt(4, RECORDSTATUS_ACTIVE);
            ResultSet rs = selStmt.executeQuery();            
            if (rs!=null && rs.next()) {
                ret = rs.getInt(1); 
                BestPracticeDatabase.logger.info("ID = " + rs.getInt(1) + "; Name = " + rs.getString(2) + "; " + rs.getString(3));
                BestPracticeDatabase.logger.info("Status = " + rs.getInt(4) + "; DOB = " + rs.getString(5) + "; Medicare Num = " + rs.getString(6));
                // Rows after the first are only written to the log; they do not affect the
                // returned id.
                while (rs.next()){
                    BestPracticeDatabase.logger.info("ID2 = " + rs.getInt(1) + "; Name2 = " + rs.getString(2) + "; " + rs.getString(3));
                    BestPracticeDatabase.logger.info("Status2 = " + rs.getInt(4) + "; DOB2 = " + rs.getString(5) + "; Medicare Num2 = " + rs.getString(6));
                }
            }
        } catch (SQLException e) {
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(selStmt, conn);
        }
        return ret;
        
    }
    
    /**
     * Finds an active patient by exact first and last name plus the first four characters of the
     * Medicare number, and returns the first row's id or -1. SQL errors are handled and then
     * rethrown, so -1 means only that no row matched.
     */
    public int retrievePatientId(String firstName, String lastName, String medicareNum) throws SQLException
    {
        int ret = -1;
        PreparedStatement selStmt = null;
        Connection conn = null;
        try {            
            conn = this.getConnection();
            selStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_GET_PATIENT_ID);
            selStmt.setInt(1, 1); // patient status
            selStmt.setString(2, firstName);               
            selStmt.setString(3, lastName);
            // medicareNum must be non-null and at least four characters long. For 1234567890 the
            // pattern is 1234%, so any patient with the same names and a number starting 1234
            // qualifies.
            selStmt.setString(4, medicareNum.substring(0, 4) + "%");            
            selStmt.setInt(5, RECORDSTATUS_ACTIVE);
            ResultSet rs = selStmt.executeQuery();            
            if (rs!=null && rs.next()) {
                ret = rs.getInt(1);
            }
        } catch (SQLException e) {
            this.handleSQLException(BestPracticeDatabase.logger, e);
            throw e;
        } finally {
            this.close(selStmt, conn);
        }
        return ret;
        
    }

    /**
     * A looser form of retrievePatientId: the surname must match exactly, the first name only on
     * its first four characters, and the Medicare number on its first four. It returns the first
     * row's id or -1, and sets moreThanOne when a second row exists so the caller can reject an
     * ambiguous match. SQL errors are rethrown after handling.
     */
    public int retrievePatientIdRelaxed(String firstName, String lastName, String medicareNum, BooleanWrapper moreThanOne) throws SQLException
    {
        int ret = -1;
        PreparedStatement selStmt = null;
        Connection conn = null;
        // The flag is reset before any query runs, so a failing call leaves it false rather than
        // holding a value from an earlier call.
        moreThanOne.setBoolVal(false);
        try {            
            conn = this.getConnection();
            selStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_GET_PATIENT_ID_RELAXED);
            selStmt.setInt(1, 1); // patient status
            selStmt.setString(2, lastName);
            String fName = firstName;
            // Names longer than four characters are cut to four before the wildcard is added:
            // Christopher becomes Chri%, which also matches Christine and Chris, while Al stays
            // Al%.
            if (fName.length() > 4) {
                fName = firstName.substring(0, 4);
            }
            fName += "%";
            selStmt.setString(3, fName);
            selStmt.setString(4, medicareNum.substring(0, 4) + "%");
            selStmt.setInt(5, RECORDSTATUS_ACTIVE);
            ResultSet rs = selStmt.executeQuery();            
            if (rs!=null && rs.next()) {
                ret = rs.getInt(1);
                // Reading one more row is enough to show the match is not unique, so the rest are
                // not counted.
                if (rs.next()) {
                    moreThanOne.setBoolVal(true);
                }
            }
        } catch (SQLException e) {
            this.handleSQLException(BestPracticeDatabase.logger, e);
            throw e;
        } finally {
            this.close(selStmt, conn);
        }
        return ret;
        
    }

    /**
     * Calls BP_PATIENT_NAMEDOB with surname, first name and date of birth, in that order, and
     * returns the first row's id. There are three kinds of result: a positive id, 0 when no row
     * matches, and -1 when the query throws; in that last case the SQLException is logged, not
     * rethrown.
     */
    public int retrievePatientByNameDOB(PMSPatient patient) throws SQLException {   
        CallableStatement cs = null;
        Connection conn = null;
        int patientId = 0;
        try {
            conn = this.getConnection();			
            cs = conn.prepareCall(BestPracticeSQLStatements.BP_PATIENT_NAMEDOB);
            cs.setString(1, patient.getLastName());
            cs.setString(2, patient.getFirstName());
            // getDateOfBirth returns a LocalDate that must be non-null. java.sql.Date.valueOf
            // throws NullPointerException on null, and the SQLException handler does not catch
            // that.
            cs.setDate(3, java.sql.Date.valueOf(patient.getDateOfBirth()));
            ResultSet rs = cs.executeQuery();
            if (rs!=null && rs.next()) {
                patientId = rs.getInt(1);
            }
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
            patientId = -1;
        } finally {
            this.close(cs, conn);
        }		
        return patientId;
    }

    /**
     * Maps the current row into a PMSPatient by fixed column positions, so BP_GET_PATIENT_BY_ID
     * and BP_GET_PATIENTS, which both feed it, must return the same column layout. The caller must
     * already have moved the cursor onto a row. A new query that reuses this mapper has to
     * reproduce every position up to 39.
     */
    private PMSPatient readPatientFromResultSet(ResultSet rs) throws SQLException {
        PMSPatient patient = new PMSPatient();
        patient.setId(rs.getInt(1));
        patient.setTitleCode(rs.getInt(2));
         
        patient.setFirstName(Util.getStringVal(rs.getString(3), false));
        if (rs.getString(4) != null) {
            patient.setMiddleName(Util.getStringVal(rs.getString(4), false));
        }
        patient.setLastName(Util.getStringVal(rs.getString(5), false));
        patient.setPreferredName(Util.getStringVal(rs.getString(6), false));

        // Address 1, 2, City, Postcode 
        patient.setAddress1(Util.getStringVal(rs.getString(7), false));
        patient.setAddress2(Util.getStringVal(rs.getString(8), false));
        patient.setCity(Util.getStringVal(rs.getString(9), false));
        patient.setPostcode(Util.getStringVal(rs.getString(10), false));

        if (rs.getString(11) != null) {
            // Only the first ten characters of the column text are parsed with
            // Util.ISO_DATE_FORMAT, so a date-time string is reduced to its date part. A null
            // column leaves the date of birth unset.
            LocalDate tmpDate = LocalDate.parse(rs.getString(11).substring(0, 10), Util.ISO_DATE_FORMAT);
            patient.setDateOfBirth(tmpDate);
        }
        // Column value 1 becomes F, and every other value becomes M, including 0 from a null
        // column. In the write direction, toSexCode uses 1 for F and 2 for M.
        patient.setSex(rs.getInt(12) == 1 ? "F" : "M");
        patient.setEthnicCode(rs.getInt(13));
        patient.setMobile(Util.getStringVal(rs.getString(15), true));

        patient.setMedicareNumber(Util.getStringVal(rs.getString(16), true));
        patient.setMedicareLineNum(Util.getStringVal(rs.getString(17), false));
        patient.setMedicareExpiry(Util.getStringVal(rs.getString(18), true));
         
        // Pension 
        patient.setPensionCode(rs.getInt(19));
        patient.setPensionNumber(Util.getStringVal(rs.getString(20), true));
        // Pension expiry is cut to ten characters only when longer. A value carrying a time part
        // keeps just its first ten characters, while a shorter value is used as read.
        if (rs.getString(21)!=null) {
            String expiry = rs.getString(21);
            if (expiry.length()>10) {
                expiry = expiry.substring(0, 10);
            }
            patient.setPensionExpiry(Util.getStringVal(expiry, true));
        }
        // DVA 
        patient.setDvaCode(rs.getInt(22));
        patient.setDvaNumber(Util.getStringVal(rs.getString(23), true));
        //SMS Consent 
        patient.setSmsConsent(rs.getInt(26));

        // NOK 
        patient.setNokId(rs.getInt(27));
        // Next-of-kin names, phone and relationship are copied only when the first of these
        // columns is non-null; otherwise only the next-of-kin id is set. The emergency contact
        // block below follows the same rule.
        if (rs.getString(28) != null) {
            patient.setNokFirstName(Util.getStringVal(rs.getString(28), false));
            patient.setNokLastName(Util.getStringVal(rs.getString(29), false));
            patient.setNokPhone(Util.getStringVal(rs.getString(30), true));
            patient.setNokRelationship(Util.getStringVal(rs.getString(31), false));
        }

        // EC
        patient.setEcId(rs.getInt(32));
        if (rs.getString(33) != null) {
            patient.setEcFirstName(Util.getStringVal(rs.getString(33), false));
            patient.setEcLastName(Util.getStringVal(rs.getString(34), false));
            patient.setEcPhone(Util.getStringVal(rs.getString(35), true));
            patient.setEcRelationship(Util.getStringVal(rs.getString(36), false));
        }
         
        // Email 
        if (rs.getString(37) != null) {
            patient.setEmail(Util.getStringVal(rs.getString(37), true));
        }
        // last Updated
        if (rs.getTimestamp(38) != null) {
            // The last-updated time is copied only when the timestamp column is non-null, so a
            // never-updated patient keeps a null update time.
            patient.setUpdated(rs.getTimestamp(38).toLocalDateTime());
        }

        //Work Phone 
        if (rs.getString(39) != null) {
            patient.setWorkPhone(Util.getStringVal(rs.getString(39), true));
        }
        return patient;
    }

    /**
     * Returns the active patient with the given id, or null when no active record has that id. An
     * SQLException is logged here rather than rethrown, and the caller again gets null.
     */
    public PMSPatient retrievePatientById(int pId) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;	
        PMSPatient patient = null;
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_GET_PATIENT_BY_ID);
            cs.setInt(1, RECORDSTATUS_ACTIVE); 
            cs.setInt(2, pId);
            ResultSet rs = cs.executeQuery();
            if (rs!=null && rs.next()) {
                patient = readPatientFromResultSet(rs);
            }
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(cs, conn);
        }
        return patient;
    }
    
    /**
     * Picks at most one active patient using whichever identifiers details carries: date of birth,
     * a phone number, Medicare number with optional line number, and pension number. Each null or
     * empty identifier is left out of the SQL, and the names are not in the SQL at all; they only
     * break ties afterwards. The result is null when nothing matches, when the tie-break leaves
     * zero or several candidates, or on SQL error.
     */
    public PMSPatient retrievePatientByNameDOBMedicare(PMSPatient details) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;	
        PMSPatient patient = null;
        List<PMSPatient> patientList = new ArrayList<PMSPatient>();
        int idx =1;
        try {
            conn = this.getConnection();			
            StringBuilder sb = new StringBuilder(BestPracticeSQLStatements.BP_GET_PATIENTS);
            if (details.getDateOfBirth() != null) {
                sb.append(" and p.dob = ?");
            }
            // The one mobile argument is tried against the mobile, home and work phone columns,
            // each in both its Util.formatMobile form and its raw form. That is why this clause
            // holds six placeholders.
            if (details.getMobile() != null && !details.getMobile().isEmpty()) {
                sb.append(" and (p.mobilephone = ? or p.mobilephone = ? or p.homephone = ? or p.homephone = ? or p.workphone = ? or p.workphone = ?)");
            }
            if (details.getMedicareNumber() != null && details.getMedicareNumber().length()>0) {
                sb.append(" and p.medicareno = ?");
                // A line number is added only when a Medicare number is also present; on its own
                // it is ignored, both here and in the binding below.
                if (details.getMedicareLineNum() != null && details.getMedicareLineNum().length()>0) {
                    sb.append(" and p.medicarelineno = ?");
                }

            }
            if (details.getPensionNumber() != null && details.getPensionNumber().length()>0) {
                sb.append(" and p.pensionno = ? ");
            }
            cs = conn.prepareStatement(sb.toString());
            // Binding follows the clause order above. Example with date of birth, mobile, Medicare
            // number and line number set but no pension: index 1 status, 2 date of birth, 3 to 8
            // the formatted and raw phone three times over, 9 Medicare number, 10 line number.
            cs.setInt(1, RECORDSTATUS_ACTIVE);
            if (details.getDateOfBirth() != null) {
                idx++;
                cs.setString(idx, details.getDateOfBirth().format(Util.ISO_DATE_FORMAT));
            }
            if (details.getMobile() != null && !details.getMobile().isEmpty()) {
                String formattedMobile = Util.formatMobile(details.getMobile());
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
            if (details.getMedicareNumber() != null && details.getMedicareNumber().length()>0) {
                idx++;
                cs.setString(idx, details.getMedicareNumber());
                if (details.getMedicareLineNum() != null && details.getMedicareLineNum().length()>0) {
                    idx++;
                    cs.setString(idx, details.getMedicareLineNum());
                }
            }
            if (details.getPensionNumber() != null && details.getPensionNumber().length()>0) {
                idx++;
                cs.setString(idx, details.getPensionNumber());
            }
            ResultSet rs = cs.executeQuery();
            if (rs!=null) {
                while(rs.next()) {
                    patientList.add(readPatientFromResultSet(rs));
                }
            }
            // Exactly one row is accepted as is. Otherwise, when details has a last name, a row
            // survives only if its surname matches ignoring case and either details has no first
            // name or that name equals the row's first or preferred name ignoring case. Example:
            // three rows share a date of birth, two are named Lee and one of those is Ann; details
            // Ann Lee picks that one.
            if (patientList.size() == 1) {
                // it is good ONLY if there is only 1 patient
                patient = patientList.get(0);
            } else if (details.getLastName() != null) {
                    // or if there is ONLY 1 patient with matching surname
                patientList = patientList.stream().filter(p -> 
                        ( p.getLastName().equalsIgnoreCase(details.getLastName()) && 
                           ( (details.getFirstName() == null) || 
                                p.getFirstName().equalsIgnoreCase(details.getFirstName()) || 
                                p.getPreferredName().equalsIgnoreCase(details.getFirstName())
                           )
                        )
                    ).collect(Collectors.toList());
                // Two or more survivors, or none, leave patient null. With several rows and no
                // last name in details, the tie-break is skipped and the result is also null.
                if (patientList.size() == 1) {
                    patient = patientList.get(0);                    
                }
            }
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
            
        } finally {
            this.close(cs, conn);
        }		
        return patient;
    }
    
    
    /**
     * Finds one appointment on apptDate belonging to the person in details. A row qualifies in the
     * SQL either because the appointment reason holds their mobile, raw or formatted, or because
     * an appointment of type 4 is booked under their exact names and mobile. The loop then
     * confirms the person by name and builds a BookingDTO from the first row that passes. The
     * result is null when no row passes or after a logged SQL error.
     */
    public BookingDTO retrievePatientApptByNameMobileDOB(PMSPatient details, String apptDate, int timeNow) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;	
        BookingDTO booking = null;
        // The base query holds six placeholders, bound just below: three record statuses,
        // apptDate, timeNow, then apptDate again. idx starts at 6 and is incremented before each
        // optional bind.
        int idx =6;
        try {
            conn = this.getConnection();			
            StringBuilder sb = new StringBuilder(BestPracticeSQLStatements.BP_GET_PATIENTS_WITH_APPT);
            if (details.getDateOfBirth() != null) {
                sb.append(" and p.dob = ?");
            }
            if (details.getMobile() != null && !details.getMobile().isEmpty()) {
                sb.append(" and ((a.reason like ? or a.reason like ?) OR (a.appointmenttype = ? and p.firstname = ? and p.surname = ? and (p.mobilephone = ? or p.mobilephone = ?)))");
            }
            sb.append(" ORDER BY a.recordid asc");
            cs = conn.prepareStatement(sb.toString());
            cs.setInt(1, RECORDSTATUS_ACTIVE);
            cs.setInt(2, RECORDSTATUS_ACTIVE);
            cs.setInt(3, RECORDSTATUS_ACTIVE);
            cs.setString(4, apptDate);
            cs.setInt(5, timeNow);
            cs.setString(6, apptDate);
            if (details.getDateOfBirth() != null) {
                idx++;
                cs.setString(idx, details.getDateOfBirth().format(Util.ISO_DATE_FORMAT));
            }
            if (details.getMobile() != null && !details.getMobile().isEmpty()) {
                idx++;
                // Both mobile forms are wrapped in %, so the reason matches when it contains the
                // number anywhere in its text.
                cs.setString(idx, "%" + details.getMobile() + "%");
                idx++;
                cs.setString(idx, "%" + Util.formatMobile(details.getMobile()) + "%");
                idx++;
                cs.setInt(idx, 4);
                idx++;
                cs.setString(idx, details.getFirstName());
                idx++;
                cs.setString(idx, details.getLastName());
                idx++;
                cs.setString(idx, details.getMobile());
                idx++;
                cs.setString(idx, Util.formatMobile(details.getMobile()));
            }
            ResultSet rs = cs.executeQuery();
            String apptReason;
            // Rows come ordered by record id ascending, so when several appointments qualify, the
            // one with the lowest record id is chosen.
            while (rs!=null && rs.next()) {
                apptReason = rs.getString(16).trim().toLowerCase();
                // Without both names nothing can be confirmed, so every row is skipped and null is
                // returned even when the SQL found candidates.
                if (details.getFirstName() == null || details.getLastName()==null) {
                    continue;
                }
                String lowerFN = details.getFirstName().trim().toLowerCase();
                String lowerLN = details.getLastName().trim().toLowerCase();
                String apptFN = Util.getStringVal(rs.getString(3), false);
                String apptLN = Util.getStringVal(rs.getString(5), false);
                // The person counts as confirmed when the lowercased reason contains both trimmed,
                // lowercased names, or when the stored first and last names each contain them.
                // Example: details Ann Lee and reason text 'online booking ann lee' pass on the
                // first test.
                if ((apptReason.contains(lowerFN) && apptReason.contains(lowerLN)) ||
                        (apptFN.toLowerCase().contains(lowerFN) && apptLN.toLowerCase().contains(lowerLN))) {
                    booking = new BookingDTO();
                    booking.setId(rs.getLong(1));  // appointment Id
                    booking.setFirstName(Util.getStringVal(rs.getString(3), false));
                    if (rs.getString(4)!=null) {
                        booking.setMiddleName(Util.getStringVal(rs.getString(4), false));
                    }
                    booking.setLastName(Util.getStringVal(rs.getString(5), false));
                    if (rs.getString(6)!=null) {
                        LocalDate tmpDate = LocalDate.parse(rs.getString(6).substring(0, 10), Util.ISO_DATE_FORMAT);
                        booking.setDateOfBirth(tmpDate);
                    }
                    // The mobile is copied from details rather than read from the row, so the
                    // booking carries the number as the caller supplied it.
                    booking.setMobile(details.getMobile());

                    booking.setMedicareNumber(Util.getStringVal(rs.getString(10), true));
                    booking.setPmsBookingId(rs.getString(13));
                    // Start date keeps the first ten characters of column 14. Start time is column
                    // 15, a count of seconds turned into text by Util.timeInSecsToString.
                    booking.setStartDate(Util.getStringVal(rs.getString(14), true).substring(0, 10));

                    booking.setStartTime(Util.timeInSecsToString(rs.getInt(15)));

                    booking.setBookingReference(rs.getString(16));
                    booking.setCreatedTimestamp(rs.getTimestamp(17).toLocalDateTime());
                    // The loop stops at the first confirmed row; any later matches are not
                    // examined.
                    break;
                } // we have found patient's appt
            }
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);

        } finally {
            this.close(cs, conn);
        }		
        return booking;
    }
    
    
    

    /**
     * Lists active users whose provider number and mobile phone are both non-blank, skipping ids
     * in excludedDoctors. Columns are read by label (userId, mobilephone, providerno,
     * prescriberno, updated, created, REGISTRATIONNO), so the base query's column names matter
     * here, not their positions. After a logged SQL error, the contacts gathered so far are
     * returned.
     */
    public List<DoctorContactDTO> retrievePractitionerContacts(HashSet<Integer> excludedDoctors)
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<DoctorContactDTO> practitionerList = new ArrayList<DoctorContactDTO>();
        DoctorContactDTO practitioner= null;
        int idx =1;
        try {
            conn = this.getConnection();
            // ISNULL(LTRIM(RTRIM(x)),'') != '' treats null, empty and all-space values alike, so a
            // provider number of three spaces is excluded.
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_USER_SELECT+
                "  AND ISNULL(LTRIM(RTRIM(u.providerno)),'')!='' AND ISNULL(LTRIM(RTRIM(u.mobilephone)),'')!=''");   
            pStmt.setInt(idx, USER_STATUS_ACTIVE);
            ResultSet rs = pStmt.executeQuery();
            while(rs.next()) {
                int doctorId = rs.getInt("userId");
                if (excludedDoctors.contains(doctorId)) {
                    continue;
                }
                practitioner = new DoctorContactDTO();
                practitioner.setId(Integer.toString(doctorId));
                practitioner.setMobile(rs.getString("mobilephone"));
                practitioner.setProviderNumber(rs.getString("providerno"));
                practitioner.setPrescriberNumber(rs.getString("prescriberno"));
                // The modified time is the update timestamp when set and otherwise falls back to
                // the creation timestamp, which is then expected to be non-null.
                Timestamp updatedDate = rs.getTimestamp("updated");
                if (updatedDate != null) {
                    practitioner.setModified(updatedDate.toLocalDateTime());
                } else {
                    practitioner.setModified(rs.getTimestamp("created").toLocalDateTime());
                }
                practitioner.setRegistrationNumber(Util.getStringVal(rs.getString("REGISTRATIONNO"), true));
                practitionerList.add(practitioner);
            }
        } catch (SQLException e){
            logger.error(e);
        } finally {
            this.close(pStmt, conn);
        }
        return practitionerList;
    }

    /**
     * Builds contact records for active patients. Each record carries the patient id, a
     * modification time and SHA-256 hex digests of the date of birth, of one ten-character phone
     * number and of Medicare number plus line number, instead of the raw values. after keeps rows
     * created or updated at or after that instant, and afterId keeps rows whose internalid is at
     * least that id; when both are given, both must hold. Patients with no ten-character phone are
     * left out.
     */
    public List<UserContactDTO> retrievePatients(Timestamp after, Integer afterId) throws SQLException
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<UserContactDTO> patientList = new ArrayList<UserContactDTO>();
        UserContactDTO patient=null;
        int idx =1;
        try {
            conn = this.getConnection();            
            StringBuilder sb = new StringBuilder(BestPracticeSQLStatements.BP_GET_PATIENTS_LITE);
            // Each optional clause is appended only when its argument is non-null, and the binds
            // below follow the same order, starting at index 2 after the status.
            if (after != null) {
                sb.append(" AND (created >= ? or updated >= ?)");
            }
            if (afterId != null) {
                sb.append(" AND internalid >= ?");
            }
            pStmt = conn.prepareStatement(sb.toString());
            pStmt.setInt(idx, RECORDSTATUS_ACTIVE);

            if (after != null) {
                idx++;
                // after fills both placeholders of the created-or-updated clause, so the same
                // instant is compared with both columns.
                pStmt.setTimestamp(idx, after);
                idx++;
                pStmt.setTimestamp(idx, after);
            }
            if (afterId != null) {
                idx++;
                pStmt.setInt(idx, afterId);
            }

            ResultSet rs = pStmt.executeQuery();

            while (rs.next()) {                 
                patient = new UserContactDTO();                
                patient.setId(rs.getLong(1));  // patient Id
                if (rs.getString(6)!= null) {
                    LocalDate tmpDate = LocalDate.parse(rs.getString(6).substring(0, 10), Util.ISO_DATE_FORMAT);
                    // The date is re-formatted with DateTimeFormatter.ISO_DATE (yyyy-MM-dd for a
                    // LocalDate) before hashing, so the digest does not depend on how the database
                    // renders the column. sha256Hex returns 64 lowercase hex characters.
                    patient.setDobHash(DigestUtils.sha256Hex(tmpDate.format(DateTimeFormatter.ISO_DATE)));
                }
                String homePhone = Util.getStringVal(rs.getString(7), true);
                String workPhone = Util.getStringVal(rs.getString(8), true);
                String mobilePhone = Util.getStringVal(rs.getString(9), true);
                String mobileHash = null;
                // The first phone of exactly ten characters wins, tried in the order mobile, work,
                // home. A mobile of nine or eleven characters is passed over in favour of a
                // ten-character work number.
                if (mobilePhone != null && mobilePhone.length() == 10) {
                    mobileHash = DigestUtils.sha256Hex(mobilePhone);
                } else if (workPhone != null && workPhone.length() == 10) {
                    mobileHash = DigestUtils.sha256Hex(workPhone);
                    BestPracticeDatabase.logger.debug("Got workPhone - " + workPhone);
                } else if (homePhone != null && homePhone.length() == 10) {
                    mobileHash = DigestUtils.sha256Hex(homePhone);
                    BestPracticeDatabase.logger.debug("Got homePhone - " + homePhone);
                }
                String medicare = Util.getStringVal(rs.getString(10), true); // patient Medicare num
                String medicareIrn = Util.getStringVal(rs.getString(11), true); // Medicare line num
                // Medicare number and line number are hashed as one concatenated string:
                // 1234567890 and 1 hash the text 12345678901. If either value is null, no Medicare
                // hash is set.
                if (medicare != null && medicareIrn != null) {
                    patient.setMedicareWithIrnHash(DigestUtils.sha256Hex(medicare + medicareIrn));
                }

                // The modification time prefers column 12 and falls back to column 13. Each is cut
                // to its first nineteen characters and parsed with Util.ISO_TIMESTAMP_FORMAT, so
                // any fractional seconds in the text are dropped before parsing.
                if (rs.getString(12)!=null) {
                    LocalDateTime tmpDate = LocalDateTime.parse(rs.getString(12).substring(0, 19), Util.ISO_TIMESTAMP_FORMAT);
                    patient.setModified(tmpDate);
                } else {
                    LocalDateTime tmpDate = LocalDateTime.parse(rs.getString(13).substring(0, 19), Util.ISO_TIMESTAMP_FORMAT);
                    patient.setModified(tmpDate);
                }
                // The skip comes after the hashing, so a patient without a usable phone still has
                // the work done but is not added.
                if (mobileHash == null) {
                    continue;
                }
                patient.setMobileHash(mobileHash);                  

                patientList.add(patient);                    
            }
        } catch (SQLException e){
            logger.error(e);
        } finally {
            this.close(pStmt, conn);
        }
        return patientList;
    }
    
    /**
     * Maps a one-letter sex value, ignoring case, to the code that addPatient and updatePatient
     * store: M gives 2, F gives 1, O gives 3. Anything else gives 0, including null, an empty
     * string or a full word such as Male.
     */
    private int toSexCode(String val)
    {
        if (val == null) {
            return 0;
        }
        if (val.length() ==1 ) {
            if (val.equalsIgnoreCase("M")) {
                return 2;
            }
            if (val.equalsIgnoreCase("F")) {
                return 1;
            }
            if (val.equalsIgnoreCase("O")) {
                return 3;
            }
        }
        return 0;
    }
    
    /**
     * Inserts a patient through the BP_PATIENT_ADD callable statement and returns the new id from
     * output parameter 1. Inputs are bound by fixed position from 2 to 33, so the order here must
     * follow the procedure's parameter list exactly. SQL errors propagate unchanged, and the
     * statement and connection are still closed in finally.
     */
    public int addPatient(int titleCode, String firstName, String middleName, String lastName, String preferredName, 
        String address, String address2, String city, String postcode, Date dateOfBirth, String sex, int ethnicCode,
        String homePhone, String mobile, String medicareNumber, String medicareLineNumber, String medicareExpiry,
        String email, int pensionCode, String pensionNum, String pensionExpiry, int dvaCode, String dvaNumber,
        int smsConsent, int nokId
    ) throws SQLException            
    {
        CallableStatement cs = null;
        Connection conn = null;	    
        int patientId = 0;
        try {
            conn = this.getConnection();			
            cs = conn.prepareCall(BestPracticeSQLStatements.BP_PATIENT_ADD);
            // Output parameter 1 must be registered before execute, or getInt(1) afterwards has
            // nothing to read.
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.setInt(2, titleCode);
            cs.setString(3, firstName);
            cs.setString(4, middleName);
            cs.setString(5, lastName);
            cs.setString(6, preferredName);
            cs.setString(7, address);
            cs.setString(8, address2);
            cs.setString(9, city);
            cs.setString(10, postcode);
            // Positions 11 to 13, 17, 27 and 28 are sent as null and position 30 as 0; none of
            // them has a matching argument.
            cs.setString(11, null);
            cs.setString(12, null);
            cs.setString(13, null);
            cs.setDate(14, dateOfBirth);
            // sex goes through toSexCode, so an unrecognised value is stored as 0 rather than
            // rejected.
            int sexCode = toSexCode(sex);
            cs.setInt(15, sexCode);
            cs.setString(16, homePhone);
            cs.setString(17, null);
            cs.setString(18, mobile);
            cs.setString(19, medicareNumber);
            cs.setString(20, medicareLineNumber);
            cs.setString(21, medicareExpiry);
            cs.setInt(22, pensionCode);
            cs.setString(23, pensionNum);
            cs.setString(24, pensionExpiry);
            cs.setInt(25, dvaCode);
            cs.setString(26, dvaNumber);
            cs.setString(27, null);
            cs.setString(28, null);
            cs.setString(29, email);
            cs.setInt(30, 0);
            cs.setInt(31, ethnicCode);
            cs.setInt(32, smsConsent);
            cs.setInt(33, nokId);
            cs.execute(); 
            patientId = cs.getInt(1);
		
        }catch (SQLException pe){
            throw pe;
        } finally {
            this.close(cs, conn);
        }
        return patientId;
    }
    
    /**
     * Inserts a minimal patient row with only the names, binding nine values into BP_NEW_PATIENT:
     * statuses, the names, an empty middle name, login id 0 and today's date. It returns nothing;
     * the update count goes to the log and SQL errors propagate.
     */
    public void addPatientManual(String firstName, String surname, PMSLocation practice) throws SQLException
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        try {
            conn = this.getConnection();			
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_NEW_PATIENT);
            pStmt.setInt(1, RECORDSTATUS_ACTIVE); // record status
            pStmt.setInt(2, RECORDSTATUS_ACTIVE); // patient status
            pStmt.setString(3, firstName);
            pStmt.setString(4, surname);
            pStmt.setString(5, ""); // middlename            
            pStmt.setInt(6, RECORDSTATUS_ACTIVE); // record status
            pStmt.setInt(7, 0); // loginid
            // The date comes from the current instant on this machine, built from
            // Calendar.getInstance in the default time zone, not from the database clock.
            java.sql.Date sqlDate = new java.sql.Date(Calendar.getInstance().getTimeInMillis());
            pStmt.setDate(8, sqlDate);
            pStmt.setInt(9, 0); // throwaway            

            int ret = pStmt.executeUpdate();
            BestPracticeDatabase.logger.info("Inserted " + ret + " record");            
        } catch (SQLException pe){
            throw pe;
        } finally {
            this.close(pStmt, conn);
        }
    }
        
    /**
     * Updates an existing patient through the BP_PATIENT_UPDATE callable statement and returns
     * output parameter 1. The layout is addPatient's shifted by one, because patientId takes
     * position 2. SQL errors propagate.
     */
    public int updatePatient(int patientId, int titleCode, String firstName, String middleName, String lastName, String preferredName, 
        String address, String address2, String city, String postcode, Date dateOfBirth, String sex, int ethnicCode,
        String mobile, String medicareNumber, String medicareLineNumber, String medicareExpiry,
        String email, int pensionCode, String pensionNum, String pensionExpiry, int dvaCode, String dvaNumber,
        int smsConsent, int nokId) throws SQLException        
    {
        CallableStatement cs = null;
        Connection conn = null;	    
        int ret = 0;
        try {
            conn = this.getConnection();			
            cs = conn.prepareCall(BestPracticeSQLStatements.BP_PATIENT_UPDATE);
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.setInt(2, patientId);
            cs.setInt(3, titleCode);
            cs.setString(4, firstName);
            cs.setString(5, middleName);
            cs.setString(6, lastName);
            cs.setString(7, preferredName);
            cs.setString(8, address);
            cs.setString(9, address2);
            cs.setString(10, city);
            cs.setString(11, postcode);
            cs.setString(12, null);
            cs.setString(13, null);
            cs.setString(14, null);
            cs.setDate(15, dateOfBirth);
            int sexCode = toSexCode(sex);
            cs.setInt(16, sexCode);
            // There is no home phone argument here, so positions 17 and 18 both go out as null and
            // the mobile lands at 19.
            cs.setString(17, null);
            cs.setString(18, null);
            cs.setString(19, mobile);
            cs.setString(20, medicareNumber);
            cs.setString(21, medicareLineNumber);
            cs.setString(22, medicareExpiry);
            cs.setInt(23, pensionCode);
            cs.setString(24, pensionNum);
            cs.setString(25, pensionExpiry);
            cs.setInt(26, dvaCode);
            cs.setString(27, dvaNumber);
            cs.setString(28, null);
            cs.setString(29, null);
            cs.setString(30, email);
            cs.setInt(31, 0);
            cs.setInt(32, ethnicCode);
            cs.setInt(33, smsConsent);
            cs.setInt(34, nokId);
            cs.execute(); 
            ret = cs.getInt(1);
		
        }catch (SQLException pe){
            throw pe;
        } finally {
            this.close(cs, conn);
        }
        return ret;
    }

    /**
     * Sets the emergency-contact id on a patient and returns the update count. patientId is bound
     * at both position 2 and position 3, so the statement text must use it twice; both must
     * receive the same value.
     */
    public int updatePatientEc(int patientId, int ecId) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;	
        int ret = 0;	    
        try {
            conn = this.getConnection();
            StringBuffer sql = new StringBuffer(BestPracticeSQLStatements.BP_PATIENT_UPDATE_EC);
            cs = conn.prepareStatement(sql.toString());
            cs.setInt(1, ecId);
            cs.setInt(2, patientId);
            cs.setInt(3, patientId);
            
            ret = cs.executeUpdate();		
        }catch (SQLException pe){
            throw pe;
        } finally {
            this.close(cs, conn);
        }
        return ret;
    }

    /**
     * Writes the private insurer name, member number and expiry plus a consent line for one
     * patient, and returns the update count. SQL errors propagate after the statement and
     * connection are closed.
     */
    public int updatePatientInsurerNotes(int patientId, PatientExtDTO patientDto) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;
        int ret = 0;
        try {
            // The consent line is fixed text ending in Yes or No, for example 'Medical
            // Notifications Consent = Yes' when the DTO's flag is true.
            String notificationsConsentText = "Medical Notifications Consent = " + ((patientDto.getMedicalNotificationsConsent()) ? "Yes" : "No");
            conn = this.getConnection();
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_UPDATE_PATIENT_INSURER_NOTES);
            cs.setString(1, Util.getStringVal(patientDto.getPrivateInsurer(), false));
            cs.setString(2, Util.getStringVal(patientDto.getPrivateInsurerMemberNumber(), false));
            cs.setString(3, Util.getStringVal(patientDto.getPrivateInsurerExpiry(), false));
            cs.setString(4, notificationsConsentText);

            cs.setInt(5, patientId);
            ret = cs.executeUpdate();
        }catch (SQLException pe){
            throw pe;
        } finally {
            this.close(cs, conn);
        }
        return ret;
    }

    /**
     * Runs BP_PATIENT_DELETE for the patient's id. The method returns 0 whenever it completes,
     * whatever the number of affected rows; a failure shows up only as a thrown SQLException.
     */
    public int deletePatient(PMSPatient patient) throws SQLException
    {

        PreparedStatement cs = null;
        Connection conn = null;			
        try {
            conn = this.getConnection();			
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_PATIENT_DELETE);
            cs.setInt(1, patient.getId());			
            cs.execute();		
		
        }catch (SQLException pe){
            throw pe;
        } finally {
            this.close(cs, conn);
        }
        return 0;
    }
    
    /**
     * Inserts a next-of-kin row and returns the update count (1 for one inserted row), not the new
     * record's id. The record status is active, the date is the current time as java.sql.Date, and
     * position 11 gets 0. A caller that needs the id has to query it afterwards, for example with
     * getLatestNextOfKinId.
     */
    public int addNextOfKin(int titleCode, String firstName, String lastName,
            String address, String city, String postcode,
            String contactPhone, String relationship) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;	    
        int ret = 0;
        try {
            conn = this.getConnection();			
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_ADD_NEXTOFKIN);
            cs.setInt(1, RECORDSTATUS_ACTIVE);
            cs.setInt(2, titleCode);
            cs.setString(3, firstName);
            cs.setString(4, lastName);
            cs.setString(5, address);
            cs.setString(6, city);
            cs.setString(7, postcode);
            cs.setString(8, contactPhone);
            cs.setString(9, relationship);
            cs.setDate(10, new java.sql.Date(System.currentTimeMillis()));
            cs.setInt(11, 0); // throwaway
            ret = cs.executeUpdate();            		
        }catch (SQLException pe){
            throw pe;
        } finally {
            this.close(cs, conn);
        }
        return ret;
    }
    
    /**
     * Returns the first column of the first BP_LATEST_NEXTOFKIN row, or 0 when the query returns
     * nothing. Errors propagate.
     */
    public int getLatestNextOfKinId() throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;	    
        int ret = 0;
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_LATEST_NEXTOFKIN);
            ResultSet rs = cs.executeQuery();
            if (rs!=null) {
                if (rs.next()) {
                    ret = rs.getInt(1);
                }
            }	
		
        }catch (SQLException pe){
            throw pe;
        } finally {
            this.close(cs, conn);
        }
        
        return ret;

    }
    
    /**
     * Books an appointment by calling the stored procedure named in BP_APPT_INSERT. Only aptdate
     * is a bound parameter; the five integers are printed straight into the call text. Example:
     * apttime 32400, aptlen 900, pracId 5, patientId 77 and loginId 0 give '{ call <name>(?,
     * 32400, 900, 5, 77, 0)}'. Nothing is returned, and errors propagate.
     */
    public void addPMSAppointment(String aptdate, int apttime, int aptlen, int pracId, int patientId, int loginId) throws SQLException   
    {
        CallableStatement cs = null;
        Connection conn = null;
        try {
            conn = this.getConnection();
            StringBuffer sql = new StringBuffer("{ call ");
            sql.append(BestPracticeSQLStatements.BP_APPT_INSERT).append("(");
            sql.append("?, ");
            sql.append(apttime).append(", ");
            sql.append(aptlen).append(", ");
            sql.append(pracId).append(", ");
            sql.append(patientId).append(", ");
            sql.append(loginId);
            sql.append(")}");
            cs = conn.prepareCall(sql.toString());
            cs.setString(1, aptdate);
            cs.execute();
		
        }catch (SQLException pe){
            throw pe;
        } finally {
            this.close(cs, conn);
        }
    }

    /**
     * Same call shape as addPMSAppointment but against BP_APPT_CANCEL, and every integer is
     * wrapped in single quotes. The same example values give '(?, '32400', '900', '5', '77',
     * '0')', so the procedure receives them as quoted literals.
     */
    public void cancelPMSAppointment(String aptdate, int apttime, int aptlen, int pracId, int patientId, int loginId) throws SQLException 	
    {
        CallableStatement cs = null;
        Connection conn = null;	    
        try {
            conn = this.getConnection();			
            StringBuffer sql = new StringBuffer("{ call ");
            sql.append(BestPracticeSQLStatements.BP_APPT_CANCEL).append("(");
            sql.append("?, ");
            sql.append("'").append(apttime).append("', ");
            sql.append("'").append(aptlen).append("', ");
            sql.append("'").append(pracId).append("', ");
            sql.append("'").append(patientId).append("', ");
            sql.append("'").append(loginId).append("'");
            sql.append(")}");
            cs = conn.prepareCall(sql.toString());
            cs.setString(1, aptdate);
            cs.execute();
		
        }catch (SQLException pe){
            throw pe;
        } finally {
            this.close(cs, conn);
        }		
    }

    /**
     * Marks an appointment as arrived through BP_ARRIVE_APPT, passing the record id and 0 at
     * position 3. The method returns 0 when the call completes, and failures propagate as
     * SQLException.
     */
    public int arriveAppointment(int apptRecordId) throws SQLException
    {
        CallableStatement cs = null;
        Connection conn = null;	    
        try {
            conn = this.getConnection();			
            cs = conn.prepareCall(BestPracticeSQLStatements.BP_ARRIVE_APPT);
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.setInt(2, apptRecordId);
            cs.setInt(3, 0);
            cs.execute();
            cs.getInt(1);
        } catch (SQLException pe){
            throw pe;
        } finally {
            this.close(cs, conn);
        }
        return 0;
    }

    /**
     * Finds the first appointment on apptDate for a patient matched by first name, last name and
     * dob text, with the time window given by lowTime and highTime. When no row matches, or after
     * an SQL error is handled, the caller gets an empty PMSAppointment rather than null, so
     * callers should test its id.
     */
    public PMSAppointment findUpcomingApptByPatient(String firstName, String lastName, String dob, String apptDate, int lowTime, int highTime)
    {
        PreparedStatement pStmt = null;
        Connection conn = null;        
        PMSAppointment appt = new PMSAppointment();
        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_FIND_APPT_BY_PATIENT);   
            pStmt.setString(1, apptDate);
            pStmt.setString(2, firstName);
            pStmt.setString(3, lastName);
            pStmt.setString(4, dob);
            pStmt.setInt(5, lowTime);
            pStmt.setInt(6, highTime);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                appt.setApptId(rs.getInt(1));
                appt.setUserId(rs.getInt(2));
                appt.setInternalId(rs.getInt(3));
                appt.setApptTime(rs.getInt(4));
                // apptDate is copied from the argument, not read from the row.
                appt.setApptDate(apptDate);
            }
		
        } catch (SQLException e){
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(pStmt, conn);
        }
        return appt;
    }
    
    /**
     * Returns the count from the first column of BP_APPTS_AHEAD for the user and date, binding the
     * user first and the date second. It returns 0 when no row comes back or after an SQL error.
     */
    public int findNumberApptsAhead(String apptDate, int userId)
    {
        PreparedStatement pStmt = null;
        Connection conn = null;        
        int numAppts = 0;
        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_APPTS_AHEAD);   
            pStmt.setInt(1, userId);
            pStmt.setString(2, apptDate);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                numAppts = rs.getInt(1);
            }
		
        } catch (SQLException e){
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(pStmt, conn);
        }
        return numAppts;
    }

    /**
     * Asks the BP_GET_FREE_APPTS callable for one user's free slots on apptDate. Each row of start
     * seconds and length seconds becomes an AvailableBookingTimeDTO. Example: a row of 36000 and
     * 900 gives start Util.timeInSecsToString(36000) and end Util.timeInSecsToString(36900). An
     * error stops the loop, and the slots collected so far are still returned.
     */
    public List<AvailableBookingTimeDTO> getAvailableTimesForDate(int userId, String apptDate)
    {
        ArrayList<AvailableBookingTimeDTO> availableTimes = new ArrayList<AvailableBookingTimeDTO>();
        Connection conn = null;	
        CallableStatement cs = null;
        try {
            conn = this.getConnection();
            cs = conn.prepareCall(BestPracticeSQLStatements.BP_GET_FREE_APPTS);
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.setString(2, apptDate);
            cs.setInt(3, userId);
            ResultSet rs = cs.executeQuery();
            // Output parameter 1 is read once the rows have been obtained; only the rows feed the
            // returned list.
            cs.getInt(1);
            while (rs.next()) {
                int apptTime = rs.getInt(1);
                int apptLen = rs.getInt(2);
                    
                BestPracticeDatabase.logger.info(apptTime + ";" + apptLen);
                    
                AvailableBookingTimeDTO availTime = new AvailableBookingTimeDTO();
                availTime.setDate(apptDate);
                availTime.setResourceId(String.valueOf(userId));
                availTime.setStartTime(Util.timeInSecsToString(apptTime));
                availTime.setEndTime(Util.timeInSecsToString(apptTime + apptLen));
                availableTimes.add(availTime);				
            }	
        } catch (SQLException se) {
            // An exception whose message contains closed is logged at debug level and any other at
            // error level. Either way, the list built so far is returned.
            if (se.getMessage().contains("closed")) {
                 BestPracticeDatabase.logger.debug(se);
            } else {
                BestPracticeDatabase.logger.error(se);
            }
        } finally {
            this.close(cs, conn);
        }
        return availableTimes;
    }

    /**
     * Lists one user's appointments on apptDate at locationId, mapping ten columns by position
     * into PMSAppointment. An empty list means either no rows or an SQL error that was handled.
     */
    public List<PMSAppointment> getPMSAppointmentsForDate(int userId, String apptDate, int locationId)
    {
        List<PMSAppointment> appts = new ArrayList<PMSAppointment>();
        PreparedStatement pStmt = null;
        Connection conn = null;

        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_APPOINTMENT_SELECT);
            pStmt.setInt(1, RECORDSTATUS_ACTIVE);
            pStmt.setString(2, apptDate);
            pStmt.setInt(3, userId);
            pStmt.setInt(4, locationId);
            pStmt.setInt(5, 0); // throwaway field

            ResultSet rs = pStmt.executeQuery();

            while (rs.next()) {
                PMSAppointment appt = new PMSAppointment();
                appt.setApptId(rs.getInt(1));
                appt.setInternalId(rs.getInt(2));
                appt.setUserId(rs.getInt(3));
                appt.setApptDate(rs.getString(4));
                appt.setApptTime(rs.getInt(5));
                // The length is read with getShort, so values above 32767 in that column would not
                // fit.
                appt.setApptLen(rs.getShort(6));
                appt.setFirstName(rs.getString(7));
                appt.setSurname(rs.getString(8));
                appt.setMedicareNum(rs.getString(9));
                appt.setMobilePhone(rs.getString(10));            
                appts.add(appt);
            }
        } catch (SQLException e){
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(pStmt, conn);
        }

        return appts;
    }

    /**
     * Turns each row of BP_RESERVED_APPT_SELECT for the user and day of week into a placeholder
     * PMSAppointment. Only the start time comes from the row; the length comes from apptLen, the
     * ids are 0, and the name, Medicare and mobile fields are empty strings rather than null.
     */
    public List<PMSAppointment> getReservedAppointments(int userId, int dayOfWeek, int apptLen)
    {
        List<PMSAppointment> appts = new ArrayList<PMSAppointment>();
        PreparedStatement pStmt = null;
        Connection conn = null;

        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_RESERVED_APPT_SELECT);       
            pStmt.setInt(1, RECORDSTATUS_ACTIVE);
            pStmt.setInt(2, userId);
            pStmt.setInt(3, dayOfWeek);

            ResultSet rs = pStmt.executeQuery();

            while (rs.next()) {
                PMSAppointment appt = new PMSAppointment();
                appt.setApptId(0);
                appt.setInternalId(0);
                appt.setUserId(userId);
                appt.setApptTime(rs.getInt(1));
                appt.setApptLen(apptLen);
                appt.setFirstName("");
                appt.setSurname("");
                appt.setMedicareNum("");
                appt.setMobilePhone("");            
                appts.add(appt);
            }
        } catch (SQLException e){
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(pStmt, conn);
        }

        return appts;
    }

    /**
     * Reports whether the user already has any active appointment on apptDate. With a non-null
     * apptReason, the reason variant of the query is used and the text must also appear within the
     * appointment reason, as %reason%. False covers both no match and a handled SQL error.
     */
    public boolean doesUserHaveExistingAppointment(int userId, String apptDate, String apptReason)
    {
        PreparedStatement pStmt = null;
        Connection conn = null;	

        try {
            conn = this.getConnection();
            // The choice of statement and the extra bind below both depend on apptReason being
            // null, so the fourth placeholder exists only in the reason variant.
            if (apptReason == null) {
                pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_EXIST_APPOINTMENT_SELECT);
            } else {
                pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_EXIST_APPOINTMENT_SELECT_REASON);
            }            
            pStmt.setInt(1, userId);
            pStmt.setString(2, apptDate);
            pStmt.setInt(3, RECORDSTATUS_ACTIVE);
            if (apptReason != null) {
                pStmt.setString(4, "%" + apptReason + "%");
            }
            ResultSet rs = pStmt.executeQuery();

            if (rs.next()) {
                return true;
            }
        } catch (SQLException e){
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(pStmt, conn);
        }
        return false;
    }

    
    /**
     * Loads the recurring sessions for a user on a day of week at a location into PMSSession
     * objects. Each is built from the first four columns, plus weeks, cycle date and cycle week.
     */
    public List<PMSSession> getSessionsByUserId(int userId, int dayOfWeek, String dateStr, int locationId)
    {
        List<PMSSession> sessions = new ArrayList<PMSSession>();
        PreparedStatement pStmt = null;
        Connection conn = null;

        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_SESSION_SELECT);
            
            pStmt.setInt(1, RECORDSTATUS_ACTIVE);
            pStmt.setInt(2, userId);
            pStmt.setInt(3, dayOfWeek);
            // dateStr fills both position 4 and position 5, so the statement uses the date in two
            // comparisons; both must receive the same text.
            pStmt.setString(4, dateStr);
            pStmt.setString(5, dateStr);
            pStmt.setInt(6, locationId);
            pStmt.setInt(7, 0); // throwaway field

            ResultSet rs = pStmt.executeQuery();

            while (rs.next()) {
                PMSSession sess = new PMSSession(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), true);
                sess.setWeeks(rs.getInt(5));
                sess.setCycleDate(rs.getString(6));
                sess.setCycleWeek(rs.getInt(7));
                sessions.add(sess);
            }
        } catch (SQLException e){
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(pStmt, conn);
        }

        return sessions;
    }


    /**
     * Loads the extra sessions for one specified date at a location. Each PMSSession gets 0 where
     * getSessionsByUserId passes column 1, and carries no weeks or cycle data.
     */
    public List<PMSSession> getExtraSessionsByUserId(int userId, String specifiedDate, int locationId)
    {
        List<PMSSession> sessions = new ArrayList<PMSSession>();
        PreparedStatement pStmt = null;
        Connection conn = null;

        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_EXTRA_SESSIONS_SELECT);
            
            pStmt.setInt(1, RECORDSTATUS_ACTIVE);
            pStmt.setInt(2, userId);

            pStmt.setString(3, specifiedDate);
            pStmt.setInt(4, locationId);
            pStmt.setInt(5, 0); // throwaway field

            ResultSet rs = pStmt.executeQuery();

            // SpecifyStartTime, SpecifyEndTime (in secs); AppointmentSessionName
            while (rs.next()) {
                PMSSession sess = new PMSSession(0, rs.getInt(1), rs.getInt(2), rs.getInt(3), true);
                sessions.add(sess);
            }
        } catch (SQLException e){
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(pStmt, conn);
        }

        return sessions;
    }

    /**
     * Returns the record id of an active appointment for pracId on aptdate that falls in the
     * window from apttime to apttime plus aptlen, or -1 when none is found. If several rows match,
     * the loop keeps the last one.
     */
    public int getAppointmentRecordId(String aptdate, int apttime, int aptlen, int pracId, int patientId, int loginId)
	{
        PreparedStatement pStmt = null;
        int recordId = -1;
        Connection conn = null;
        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_GET_ONE_APPT_SELECT);
            pStmt.setInt(1, RECORDSTATUS_ACTIVE);
            pStmt.setInt(2, pracId);
            pStmt.setString(3, aptdate);
            // The end of the window is bound before its start. Example: apttime 36000 and aptlen
            // 900 put 36900 at position 4 and 36000 at position 5.
            pStmt.setInt(4, apttime + aptlen);
            pStmt.setInt(5, apttime);
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                recordId = rs.getInt(1);
            }
        } catch (SQLException e){
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(pStmt, conn);
        }
        return recordId;
    }

    
    /**
     * Updates only the appointment columns whose argument is non-null and returns the update
     * count, or 0 after a handled SQL error. createdByUserId fills both createdBy and bookedBy,
     * and updatedByUserId fills updatedBy and stamps updated with the current local time. At least
     * one argument must be non-null, since otherwise the SET list is empty.
     */
    public int updateAppointment(int apptRecordId, Integer appointmentCode, Integer appointmentType, String reason, String comment, 
            Boolean urgent, Integer createdByUserId, Integer updatedByUserId)
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        int idx = 0;
        BooleanWrapper added = new BooleanWrapper(false);
        try {
            StringBuilder sb = new StringBuilder("UPDATE dbo.APPOINTMENTS SET ");
            // appointmentCode is written directly and sets the added flag; each later column goes
            // through Util.addParamField together with that same flag.
            if (appointmentCode != null) {
                sb.append("appointmentCode = ? ");
                added.setBoolVal(true);
            }
            if (appointmentType != null) {
                Util.addParamField(sb, "appointmentType", added);
            }
            if (reason != null) {
                Util.addParamField(sb, "reason", added);
            }
            if (comment != null) {
                Util.addParamField(sb, "comment", added);                
            }
            if (urgent != null) {
                Util.addParamField(sb, "urgent", added);                
            }
            if (createdByUserId != null) {
                Util.addParamField(sb, "createdBy", added);
                Util.addParamField(sb, "bookedBy", added);                
            }
            if (updatedByUserId != null) {
                Util.addParamField(sb, "updatedBy", added);
                Util.addParamField(sb, "updated", added);                
            }
            // The WHERE clause comes after every SET entry, so the record id is the last
            // placeholder and is bound after all optional values.
            sb.append("WHERE recordid = ? ");
            
            conn = this.getConnection();
            pStmt = conn.prepareStatement(sb.toString()); 
            // Binding repeats the seven null tests above in the same order. Example: with reason
            // and urgent set and the rest null, reason binds at 1, urgent at 2 and recordid at 3.
            if (appointmentCode != null) {
                idx++;
                pStmt.setInt(idx, appointmentCode);
            }
            if (appointmentType != null) {
                idx++;
                pStmt.setInt(idx, appointmentType);
            }
            if (reason != null) {
                idx++;
                pStmt.setString(idx, reason);
            }
            if (comment != null) {
                idx++;
                pStmt.setString(idx, comment);                
            }
            if (urgent != null) {
                idx++;
                pStmt.setBoolean(idx, urgent);                
            }
            if (createdByUserId != null) {
                idx++;
                pStmt.setInt(idx, createdByUserId); 
                idx++;
                pStmt.setInt(idx, createdByUserId); 
            }
            if (updatedByUserId != null) {
                idx++;
                pStmt.setInt(idx, updatedByUserId);
                idx++;
                // The update time comes from LocalDateTime.now() on this machine at bind time, not
                // from the database clock.
                pStmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));
            }

            idx++;
            pStmt.setInt(idx, apptRecordId);
            return pStmt.executeUpdate();
        } catch (SQLException e){
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(pStmt, conn);
        }
        return 0;
    }

    /**
     * Replaces the reason text on one appointment and returns the update count, or 0 after a
     * handled SQL error.
     */
    public int updateAppointmentRecordReason(int apptRecordId, String reason)
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_UPDATE_APPT_REASON); 
            pStmt.setString(1, reason);
            pStmt.setInt(2, apptRecordId);
            return pStmt.executeUpdate();
        } catch (SQLException e){
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(pStmt, conn);
        }
        return 0;
    }

    /**
     * Moves an appointment to another patient id and returns the update count, or 0 after a
     * handled SQL error.
     */
    public int updateAppointmentPatient(int apptRecordId, int patientId)
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_UPDATE_APPT_PATIENT); 
            pStmt.setInt(1, patientId);
            pStmt.setInt(2, apptRecordId);
            return pStmt.executeUpdate();
        } catch (SQLException e){
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(pStmt, conn);
        }
        return 0;
    }

    /**
     * Looks the appointment up by record id. If found, it cancels it through cancelAppointmentById
     * as user 0 and appends its date (column 3) to cancelDate. Return codes: 0 when found and a
     * cancel was requested, -1 when not found, -2 when the lookup threw an SQLException.
     */
    public int cancelAppointmentByRecordId(int recordId, List<String> cancelDate)
    {
        PreparedStatement pStmt = null;
        int retVal = -1;

        Connection conn = null;
        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_GET_APPT_BY_ID_SELECT);
            pStmt.setInt(1, recordId);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {                
                String apptDate = rs.getString(3);
                // cancelAppointmentById opens its own connection while this method still holds its
                // lookup connection, so two connections are in use at this point.
                cancelAppointmentById(recordId, 0);
                cancelDate.add(apptDate);
                retVal = 0;
            } else {
                retVal = -1; // could not find requested record                
            }
            
        } catch (SQLException e){
            retVal = -2;
            this.handleSQLException(BestPracticeDatabase.logger, e);
        } finally {
            this.close(pStmt, conn);
        }
        return retVal;
    }
    
    /**
     * Logs every appointment row that BP_TEST_QUERY finds for pracId on aptdate, using the same
     * window binds as getAppointmentRecordId (end at position 3, start at 4). Each start time is
     * shown both in seconds and as text. It changes nothing in the database.
     */
    public void testApptQuery(String aptdate, int apttime, int aptlen, int pracId, int patientId, int loginId) throws SQLException
    {   
        PreparedStatement pStmt = null;
        Connection conn = null;
	
        try {
            conn = this.getConnection();
            
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_TEST_QUERY);
            pStmt.setInt(1, pracId);
            pStmt.setString(2, aptdate);
            pStmt.setInt(3, apttime+aptlen);
            pStmt.setInt(4, apttime);
            ResultSet rs = pStmt.executeQuery();       
            while (rs.next()) {
                int recordid = rs.getInt(1);
                int recordstatus = rs.getInt(2);
                int userid = rs.getInt(3);
                int patientid = rs.getInt(4);
                String apptdate = rs.getString(5);
                int apptTime = rs.getInt(6);
                BestPracticeDatabase.logger.info("Recordid [" + recordid + "] RecordStatus [" + recordstatus +"] userid [" + userid + "] patientid [" +patientid + "] apptdate [" + apptdate +"] apptTime [" + apptTime + "; " + Util.timeInSecsToString(apptTime)+ "]");
            }            
        }catch (SQLException pe){
            throw pe;
        } finally {
            this.close(pStmt, conn);
        }
    }
    
    /**
     * Returns a PMSAppointment for one record id whatever its status, or null when the id does not
     * exist; SQL errors propagate. First name and surname are trimmed and must be non-null, while
     * reason is trimmed only when present.
     */
    public PMSAppointment getAppointmentDetails(int recordid) throws SQLException
    {   
        PreparedStatement pStmt = null;
        Connection conn = null;	

        try {
            conn = this.getConnection();
			
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_APPT_DETAILS);
            pStmt.setInt(1, recordid);
            
            ResultSet rs = pStmt.executeQuery(); 

            if (!rs.next()) {
                return null;
            }
            String firstname, surname;
            int recordstat, userid;
            String apptdate;
            int apptTime, apptLen;
            String reason;
            int internalid, apptType;
            String comment;
            	
            firstname = rs.getString(1);
            surname =  rs.getString(2);
            recordstat = rs.getInt(3);
            userid = rs.getInt(4);
            apptdate = rs.getString(5);
            apptTime = rs.getInt(6);
            apptLen = rs.getInt(7);
            reason = rs.getString(8);
            internalid = rs.getInt(9);
            apptType = rs.getInt(10);
            comment = rs.getString(11);
            
            PMSAppointment appt = new PMSAppointment();
            appt.setFirstName(firstname.trim());
            appt.setSurname(surname.trim());
            appt.setApptDate(apptdate);
            appt.setApptTime(apptTime);
            appt.setApptLen(apptLen);
            appt.setUserId(userid);
            appt.setApptId(recordid);
            appt.setInternalId(internalid);
            // Status 2 (RECORDSTATUS_INACTIVE) is reported as cancelled; any other status,
            // including the active one, is reported as not cancelled.
            appt.setCancelled(recordstat == RECORDSTATUS_INACTIVE);
            appt.setReason(reason!=null?reason.trim():null);
            appt.setApptType(apptType);
            appt.setComment(comment);

            return appt;
        }catch (SQLException pe){
            throw pe;    
        } finally {
            this.close(pStmt, conn);
        }
    }

    /**
     * Cancels through BP_APPT_CANCEL_EX and returns true only when output parameter 1 is 0. Both a
     * non-zero code and a logged SQL error give false.
     */
    public boolean cancelAppointmentById(int apptRecordId, int updatedByUserId)
    {
        CallableStatement cs = null;
        Connection conn = null;
        try {
            conn = this.getConnection();
            cs = conn.prepareCall(BestPracticeSQLStatements.BP_APPT_CANCEL_EX);
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.setInt(2, apptRecordId);
            cs.setInt(3, updatedByUserId);
            cs.execute(); 
            int ret = cs.getInt(1);
            return (ret == 0);
		
        } catch (SQLException pe){
            BestPracticeDatabase.logger.error(pe);
        } finally {
            this.close(cs, conn);
        }
        return false;
    }

    /**
     * Creates an appointment through BP_ADD_APPT_EX, with nine inputs at positions 2 to 10, and
     * returns output parameter 1. After a logged SQL error it returns -1.
     */
    public int addPMSAppointmentEx(String aptdate, int apttime, int apttype, int aptlen, int pracId, int patientId, String reason, int loginId, int locationId) throws SQLException   
    {
        CallableStatement cs = null;
        Connection conn = null;	
        try {
            conn = this.getConnection();
            cs = conn.prepareCall(BestPracticeSQLStatements.BP_ADD_APPT_EX);
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.setString(2, aptdate);
            cs.setInt(3, apttime);
            cs.setInt(4, apttype);
            cs.setInt(5, aptlen);
            cs.setInt(6, pracId);
            cs.setInt(7, patientId);
            cs.setString(8, reason);
            cs.setInt(9, loginId);
            cs.setInt(10, locationId);
            cs.execute(); 
            return cs.getInt(1);
        } catch (SQLException pe){
            BestPracticeDatabase.logger.error(pe);
        } finally {
            this.close(cs, conn);
        }
        return -1;
    }

    /**
     * Returns true when BP_IS_APPT_BOOKED sets output parameter 1 to any non-zero value. Both 0
     * and a logged SQL error give false.
     */
    public boolean isAppointmentBooked(int userid, String aptdate, int apttime) throws SQLException
    {
        CallableStatement cs = null;
        Connection conn = null;	    

        try {
            conn = this.getConnection();
            cs = conn.prepareCall(BestPracticeSQLStatements.BP_IS_APPT_BOOKED);
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.setInt(2, userid);
            cs.setString(3, aptdate);
            cs.setInt(4, apttime);
            cs.execute();
            int ret = cs.getInt(1);
            return (ret != 0);
        } catch (SQLException pe){
            BestPracticeDatabase.logger.error(pe);
        } finally {
            this.close(cs, conn);
        }
        return false;
    }

    /**
     * Loads recall rows changed after a point in time and maps the patient, practitioner and test
     * fields by column position. The list is empty when nothing matches and null when the query
     * fails, so callers must handle both.
     */
    public List<PMSRecall> getRecallsAfter(Timestamp after, Timestamp afterDateOnly) throws SQLException
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<PMSRecall> recalls = new ArrayList<PMSRecall>();

        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_GET_RECALLS);
            // after and afterDateOnly alternate across the four positions, so each is compared
            // twice.
            pStmt.setTimestamp(1, after);
            pStmt.setTimestamp(2, afterDateOnly);
            pStmt.setTimestamp(3, after);
            pStmt.setTimestamp(4, afterDateOnly);
            ResultSet rs = pStmt.executeQuery();            

            while (rs.next()) {
                PMSRecall oneRecall = new PMSRecall();
                oneRecall.setFirstName(rs.getString(13));
                oneRecall.setLastName(rs.getString(14));
                oneRecall.setDob(rs.getString(15));
                oneRecall.setAddress1(rs.getString(16));
                oneRecall.setAddress2(rs.getString(17));
                oneRecall.setCity(rs.getString(18));
                oneRecall.setPostcode(rs.getString(19));
                // Mobile, Medicare number and test name are trimmed and default to an empty string
                // when null; the other text fields stay as read.
                oneRecall.setMobileNum(rs.getString(21)!=null? rs.getString(21).trim() : "");
                oneRecall.setMedicareNum(rs.getString(23)!=null? rs.getString(23).trim() : "");
                oneRecall.setPractitionerId(rs.getInt(9));
                oneRecall.setPmsRecallId(rs.getInt(1));
                oneRecall.setInternalId(rs.getInt(12));
                oneRecall.setRequestDate(rs.getString(10));
                oneRecall.setTestName(rs.getString(2)!=null? rs.getString(2).trim() : "");
                oneRecall.setCreateDate(rs.getString(25));
                // to map actions
                int action = rs.getInt(7);
                // Code 1 in column 7 maps to SEEN_BY_DOCTOR and 2 to CONTACT. Every other value
                // maps to NOT_SENT, including 0 from a null column.
                if (action == 1) {
                    oneRecall.setAction("SEEN_BY_DOCTOR");
                } else if (action == 2) {
                    oneRecall.setAction("CONTACT");
                } else {
                    oneRecall.setAction("NOT_SENT");
                }
                recalls.add(oneRecall);        
            }        
        } catch (SQLException pe){                
            BestPracticeDatabase.logger.error(pe);   
            recalls = null;
        } finally {
            this.close(pStmt, conn);
        }
        return recalls;
    }

    /**
     * Uses the same row mapping and action codes as getRecallsAfter, but for one patient, with
     * before bound at position 1. Null signals an SQL error, and an empty list means no results.
     */
    public List<PMSRecall> getAllGivenResults(Timestamp before, int patientId) throws SQLException 
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<PMSRecall> allResults = new ArrayList<PMSRecall>();

        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_GET_RESULTS_BY_PATIENT);
            pStmt.setTimestamp(1, before);
            pStmt.setInt(2, patientId);
            ResultSet rs = pStmt.executeQuery();            

            while (rs.next()) {
                PMSRecall oneResult = new PMSRecall();
                oneResult.setFirstName(rs.getString(13));
                oneResult.setLastName(rs.getString(14));
                oneResult.setDob(rs.getString(15));
                oneResult.setAddress1(rs.getString(16));
                oneResult.setAddress2(rs.getString(17));
                oneResult.setCity(rs.getString(18));
                oneResult.setPostcode(rs.getString(19));
                oneResult.setMobileNum(rs.getString(21)!=null? rs.getString(21).trim() : "");
                oneResult.setMedicareNum(rs.getString(23)!=null? rs.getString(23).trim() : "");
                oneResult.setPractitionerId(rs.getInt(9));
                oneResult.setPmsRecallId(rs.getInt(1));
                oneResult.setInternalId(rs.getInt(12));
                oneResult.setRequestDate(rs.getString(10));
                oneResult.setTestName(rs.getString(2)!=null? rs.getString(2).trim() : "");
                oneResult.setCreateDate(rs.getString(25));
                // to map actions
                int action = rs.getInt(7);
                if (action == 1) {
                    oneResult.setAction("SEEN_BY_DOCTOR");
                } else if (action == 2) {
                    oneResult.setAction("CONTACT");
                } else {
                    oneResult.setAction("NOT_SENT");
                }
                allResults.add(oneResult);        
            }                
        } catch (SQLException pe){                
            BestPracticeDatabase.logger.error(pe);    
            allResults = null;
        } finally {
            this.close(pStmt, conn);
        }
        return allResults;
    }

    /**
     * True when BP_FIND_INVESTIGATION returns any row for the recall and patient. Both no row and
     * a logged SQL error give false.
     */
    public boolean isInvestigationValid(int recallId, int patientId) throws SQLException {

        Connection conn = null;
        PreparedStatement pStmt = null;	
        try {			
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_FIND_INVESTIGATION);
            pStmt.setInt(1, recallId);
            pStmt.setInt(2, patientId);
            ResultSet rs = pStmt.executeQuery(); 
            if (!rs.next()) {
                return false;
            }
            rs.getInt(1);
            return true;

		
        } catch (SQLException pe){			
            BestPracticeDatabase.logger.error(pe);
        } finally {
            this.close(pStmt, conn);
        }
        return false;
    }
    
    /**
     * Sets the action code and date on one investigation, matched by recall id and patient id. It
     * returns true only when exactly one row changed; zero rows, several rows and a logged SQL
     * error all give false.
     */
    public boolean updateInvestigationStatus(int recallId, int action, String uptDate, int patientId) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_UPDATE_INVESTIGATION);
            cs.setInt(1, action);
            cs.setString(2, uptDate);
            cs.setInt(3, recallId);
            cs.setInt(4, patientId);
            int ret = cs.executeUpdate();
            return (ret == 1);
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(cs, conn);
        }
        return false;
    }
    
    /**
     * Same exactly-one-row rule as updateInvestigationStatus, applied to the comment text.
     */
    public boolean updateInvestigationComment(int recallId, int patientId, String comment) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_UPDATE_INVESTIGATION_COMMENT);		
            cs.setString(1, comment);
            cs.setInt(2, recallId);
            cs.setInt(3, patientId);
            int ret = cs.executeUpdate();
            return (ret == 1);
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(cs, conn);
        }
        return false;
    }

    /**
     * Unlike isInvestigationValid, a returned row counts only when its first column is greater
     * than 0, so a row whose id reads as 0 or null is treated as invalid.
     */
    public boolean isCorrespondenceValid(int recallId, int patientId) throws SQLException {

        Connection conn = null;
        PreparedStatement pStmt = null;	
        try {			
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_FIND_CORRESPONDENCEIN);
            pStmt.setInt(1, recallId);
            pStmt.setInt(2, patientId);
            ResultSet rs = pStmt.executeQuery(); 
            if (!rs.next()) {
                return false;
            }
            int recId = rs.getInt(1);
            return (recId > 0);

		
        } catch (SQLException pe){			
            BestPracticeDatabase.logger.error(pe);
        } finally {
            this.close(pStmt, conn);
        }
        return false;
    }
    
    /**
     * Correspondence counterpart of updateInvestigationStatus, with the same bind order and the
     * same exactly-one-row rule.
     */
    public boolean updateCorrespondenceStatus(int recallId, int action, String uptDate, int patientId) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_UPDATE_CORRESPONDENCEIN);
            cs.setInt(1, action);
            cs.setString(2, uptDate);
            cs.setInt(3, recallId);
            cs.setInt(4, patientId);
            int ret = cs.executeUpdate();
            return (ret == 1);
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(cs, conn);
        }
        return false;
    }
    
    /**
     * Correspondence counterpart of updateInvestigationComment; true only when exactly one row
     * changed.
     */
    public boolean updateCorrespondenceComment(int recallId, int patientId, String comment) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_UPDATE_CORRESPONDENCEIN_COMMENT);		
            cs.setString(1, comment);
            cs.setInt(2, recallId);
            cs.setInt(3, patientId);
            int ret = cs.executeUpdate();
            return (ret == 1);
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(cs, conn);
        }
        return false;
    }

    /**
     * Adds a follow-up entry for a recall, taking its date, time and creation stamp from
     * commentTimestamp, which must be non-null. It returns true only when exactly one row was
     * inserted. Login id, flag and outcome are 0, and the external id is null.
     */
    public boolean addFollowUp(int recallId, int patientId, String comment, int recallType, LocalDateTime commentTimestamp) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;
        String commentDate = commentTimestamp.format(Util.ISO_DATE_FORMAT);
        String commentTime = commentTimestamp.format(Util.ISO_TIME_FORMAT);
        String createTs = commentTimestamp.format(Util.ISO_TIMESTAMP_FORMAT);
        // The time is stored as seconds: only the first five characters of the formatted time
        // reach Util.stringToTimeInSecs.
        int commentTimeInSecs = Util.stringToTimeInSecs(commentTime.substring(0, 5));
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_ADD_FOLLOWUP);
            cs.setInt(1, RECORDSTATUS_ACTIVE);
            cs.setString(2, commentDate);
            cs.setInt(3, commentTimeInSecs);
            cs.setInt(4, 0); // loginId
            cs.setInt(5, recallId); 
            cs.setInt(6, recallType);
            cs.setString(7, comment);
            cs.setString(8, createTs);
            cs.setInt(9, 0); // flag
            cs.setString(10, null); // externalid
            cs.setInt(11, 0); //outcome

            int ret = cs.executeUpdate();
            return (ret == 1);
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(cs, conn);
        }
        return false;
    }

    /**
     * Inflates a zip archive held in memory. Each entry replaces finalBuffer, so the result is the
     * content of the last entry. An archive with no entries returns null. The entry is read to its
     * end, whatever size its header declares (-1 when written as a stream).
     */
    private byte[] unzipContent(byte[] zippedContent) throws IOException
    {
        byte[] finalBuffer = null;
        byte[] buffer = null;
        // A null array fails here. Bytes that do not begin with a zip local file header yield no
        // entry, so the method returns null.
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zippedContent));
        ZipEntry zipEntry = zis.getNextEntry();
        while(zipEntry != null){
            String filename = zipEntry.getName();
            long fileSize = zipEntry.getSize();
            BestPracticeDatabase.logger.info("Zip filename = " + filename);
            BestPracticeDatabase.logger.info("Zip filesize = " + fileSize);
            ByteArrayOutputStream entryContent = new ByteArrayOutputStream();
            buffer = new byte[1024]; // 1k
            int len = 0;                
            // Data is copied in chunks of up to 1 KiB.
            while ((len = zis.read(buffer)) > 0) {
                entryContent.write(buffer, 0, len); // append to the entry's content
            }                
            finalBuffer = entryContent.toByteArray();
            zis.closeEntry();
            zipEntry = zis.getNextEntry();
        }
        zis.close();  
        return finalBuffer;
    }
    
    /**
     * Splices an RTF body onto an RTF header. It drops the header's last character, expected to be
     * its closing brace, and appends the body from just after the first }\ in it. Both arrays must
     * be non-null. The decode and re-encode use the platform default charset.
     */
    public byte[] createMergedRtf(byte[] headerRtf, byte[] bodyRtf)
    {
        String strHeader = new String(headerRtf);
        String strBody = new String(bodyRtf);
        StringBuffer sb = new StringBuffer();
        // An empty header returns the body unchanged.
        if (headerRtf.length == 0) {
            // no header
            sb.append(strBody);
            return sb.toString().getBytes();
        }
        // remove last char first, it should be a '}'
        sb.append(strHeader.substring(0, strHeader.length() - 1));
        // now search for "}\" which is usually the first part of the beginning of RTF.
        int idx = strBody.indexOf("}\\");  
        // The test is idx > 0, not >= 0, so a body that begins with }\ is appended whole, followed
        // by a closing brace. Example: header '{\rtf1 H}' becomes '{\rtf1 H'. Body ' }\ \par Hi }'
        // from htmlToRtf has }\ at index 1, and everything after that brace is appended, giving
        // '{\rtf1 H\ \par Hi }'.
        if (idx > 0) {
            sb.append(strBody.substring(idx + 1, strBody.length()));	
        } else {
            // just append
            sb.append(strBody).append(" }");
        }
        return sb.toString().getBytes();
    }
    
    public byte[] htmlToRtf(byte[] htmlContent)
    {
        String strHtml = new String(htmlContent);
        StringBuffer sb = null;

        // Only the exact spellings <HTML> and <html> are detected. <Html>, or an opening tag with
        // attributes such as <html lang=en>, is not, and such content is returned unconverted.
        int idx = strHtml.indexOf("<HTML>");
        if (idx < 0) {
            idx = strHtml.indexOf("<html>");
        }

        if (idx >= 0) {                       
            logger.info("Html content found");                
           
            // The replacements use four backslashes because Java source and the regex replacement
            // syntax each halve them, leaving one \ in the output; <p> becomes \par followed by a
            // space. Entities other than &nbsp;, such as &amp;, are left as they are.
            String strRtf = strHtml.replaceAll("<P>|<p>", "\\\\par ")    // LineFeed
                .replaceAll("</P>|</p>", "")
                .replaceAll("<BR>|<br>", "\\\\par ")
                .replaceAll("</BR>|<br>", "")
                .replaceAll("<b>|<B>", "\\\\b ")
                .replaceAll("</b>|</B>", "\\\\b0 ")
                .replaceAll("<STRONG>|<strong>", "\\\\b ")
                .replaceAll("</STRONG>|</strong>", "\\\\b0 ") // Bold 
                .replaceAll("<U>|<u>", "\\\\ul ")
                .replaceAll("</U>|</u>", "\\\\ulnone ") // underline  
                .replace("&nbsp;", " "); // blank
                

            // remove all remaining tags
            strRtf = strRtf.replaceAll("<.*?>", "");
            
            // The fragment starts with ' }\ ' so that createMergedRtf finds }\ at index 1 and
            // drops the leading space and brace. Example: '<html><p>Hi <b>there</b></html>' ends
            // as ' }\ \par Hi \b there\b0  }'.
            sb = new StringBuffer(" }\\ ");
            sb.append(strRtf.substring(0, strRtf.length()));
            sb.append(" }");
        }
        // Without an html tag, sb stays null and the original text is re-encoded and returned.
        return sb!=null? sb.toString().getBytes() : strHtml.getBytes();
    }
    
    /**
     * Renders RTF bytes into an A4 PDF with 15-point margins on every side, using the com.lowagie
     * Document and PdfWriter with an RtfParser. The document must be open before the parser writes
     * into it.
     */
    private byte[] createPdf(byte[] content) throws Exception                
    {
        ByteArrayInputStream rtfInputStream = new ByteArrayInputStream(content);
        ByteArrayOutputStream pdfStream = new ByteArrayOutputStream();
        Document pdfDoc = new Document(PageSize.A4, 15, 15, 15, 15);            
        PdfWriter pdfWriter = PdfWriter.getInstance(pdfDoc, pdfStream);
        pdfDoc.open();  
            
        RtfParser rtfParser = new RtfParser(null);            
        rtfParser.convertRtfDocument(rtfInputStream, pdfDoc);
        // Closing the document finishes the PDF inside pdfStream, so it has to happen before
        // toByteArray; bytes taken earlier would be an incomplete file.
        pdfDoc.close();
        byte[] output = pdfStream.toByteArray();            
        pdfStream.close(); 
        pdfWriter.close();
        rtfInputStream.close();
        return output;
    }
        
    
    /**
     * Returns one investigation report for a patient as a PMSFile, or null when no row matches or
     * anything fails, because every exception type is caught and logged. Column 4 picks the path:
     * a positive value means the report sits in a numbered document database and is returned
     * inflated, with its stored doctype. Otherwise the zipped header and HTML body are inflated,
     * converted, merged and rendered to PDF.
     */
    public PMSFile getInvestigationContent(int investigationId, int patientId)
    {
        PMSFile pmsFile = null;
        PreparedStatement pStmt = null;
        Connection conn = null;
                    
        try {                                                                    
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_GET_INVESTIGATION_CONTENT);
            pStmt.setInt(1, investigationId);
            pStmt.setInt(2, patientId);
            
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                // The test name must be non-null. After trimming, an empty name becomes unknown,
                // so the file still has a name.
                String testName = rs.getString(1).trim(); // strip spaces                
                if (testName.isEmpty()) {
                    testName = "unknown";
                }
                byte[] header = rs.getBytes(2);
                byte[] body = rs.getBytes(3);
                int stored = rs.getInt(4);	
                int investigationPageId = rs.getInt(5);
                if (stored > 0) {
                    // The first statement is closed before pStmt is reassigned, so the finally
                    // block only has to close the second one.
                    pStmt.close();
                    // Example: stored 3 selects from BPSDocuments3.dbo.Investigations. Only the
                    // page id is a bound parameter; the database number is concatenated from the
                    // int.
                    pStmt = conn.prepareStatement("SELECT doctype, content FROM BPSDocuments" + stored + ".dbo.Investigations WHERE investigationpageid = ?");
                    pStmt.setInt(1, investigationPageId);
                    ResultSet rs2 = pStmt.executeQuery();
                    if (rs2.next()) {
                        String doctype = rs2.getString(1);
                        byte[] content = rs2.getBytes(2);
                        byte[] unzippedContent = unzipContent(content);
						
                        pmsFile = new PMSFile();
                        pmsFile.setDocumentName(testName);
                        pmsFile.setDocumentExtension(doctype);
                        pmsFile.setDocumentContent(unzippedContent);
                    }
                } else {
                    // Header and body are separate zip archives, and each yields the bytes of its
                    // last entry. The body then passes through htmlToRtf, createMergedRtf and
                    // createPdf, in that order.
                    byte[] unzippedHeader = unzipContent(header);                
                    byte[] unzippedBody = unzipContent(body);                

                    byte[] rtfBody = htmlToRtf(unzippedBody);

                    byte[] joinedContent = createMergedRtf(unzippedHeader, rtfBody);
                    
                    byte[] pdfContent = createPdf(joinedContent);

                    pmsFile = new PMSFile();
                    // The extension is pdf when the inflated header has any bytes and txt when it
                    // is empty.
                    pmsFile.setDocumentExtension(unzippedHeader.length > 0 ? "pdf":"txt");
                    pmsFile.setDocumentName(testName);
                    pmsFile.setDocumentContent(pdfContent);
                }
            }            
            
        } catch (Exception e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(pStmt, conn);
        }                    
        return pmsFile;
    }
    
    /**
     * Returns a received document for a patient from the document database numbered by column 1,
     * named by its trimmed subject and typed by its stored doctype. The result is null when either
     * lookup finds nothing or an SQL error is logged. The content is returned as stored, without
     * inflating.
     */
    public PMSFile getCorrespondenceInContent(int documentId, int patientId)
    {
        PMSFile pmsFile = null;
        PreparedStatement pStmt = null;
        Connection conn = null;	
                    
        try {                                                                    
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_GET_CORRESPONDENCEIN_CONTENT);
            pStmt.setInt(1, documentId);
            pStmt.setInt(2, patientId);
            
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                int stored = rs.getInt(1);
                rs.getString(2);
                String subject = rs.getString(3).trim();
                int docPageId = rs.getInt(4);
                pStmt.close();
                // Example: stored 2 reads BPSDocuments2.dbo.Documents by DocumentPageID. The first
                // statement is closed before pStmt is reused, so the finally block closes only
                // this one.
                pStmt = conn.prepareStatement("SELECT doctype, content FROM BPSDocuments" + String.valueOf(stored) + ".dbo.Documents WHERE DocumentPageID = ?");
                pStmt.setInt(1, docPageId);
                ResultSet rs2 = pStmt.executeQuery();
                if (rs2.next()) {
                    String doctype = rs2.getString(1);
                    byte[] content = rs2.getBytes(2);
                    pmsFile = new PMSFile();
                    pmsFile.setDocumentName(subject);
                    pmsFile.setDocumentExtension(doctype);
                    pmsFile.setDocumentContent(content);
                }
            }
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(pStmt, conn);
        }
        return pmsFile;
    }

    /**
     * Adapts the DTO overload into a PMSFile for callers that only have a document id, passing
     * patient id 0 and an empty document type. Name, extension and content bytes are copied
     * across, and null comes back when no letter has that id or the lookup failed.
     */
    public PMSFile getCorrespondenceOutContent(int documentId)
    {
        DocumentDTO file = getCorrespondenceOutContent(documentId, 0, "");
        if (file != null) {
            PMSFile pmsFile = new PMSFile();
            pmsFile.setDocumentName(file.getDocumentName());
            pmsFile.setDocumentExtension(file.getDocumentExt());
            pmsFile.setDocumentContent(file.getDocumentContentBytes());
            return pmsFile;
        }
        return null;
    }
    
    /**
     * Loads one outgoing letter's metadata by record id: the sender becomes the doctor name, the
     * subject the document name, the created text the document date, and the given documentType is
     * set as is. It returns null when the id matches nothing or any exception is logged.
     */
    public DocumentDTO getCorrespondenceOutContent(int documentId, int patientId, String documentType)
    {
        DocumentDTO document = null;
        PreparedStatement pStmt = null;
        Connection conn = null;
        try {                                                                    
            StringBuffer sql = new StringBuffer(BestPracticeSQLStatements.BP_GET_CORRESPONDENCEOUT_CONTENT);
            // The WHERE text is appended directly to the base query, so
            // BP_GET_CORRESPONDENCEOUT_CONTENT must end in whitespace or another separator for the
            // SQL to parse; getCertificateReferral relies on the same.
            sql.append("WHERE CorrespondenceOut.RecordID = ?");
            conn = this.getConnection();
            pStmt = conn.prepareStatement(sql.toString());
            pStmt.setInt(1, documentId);            
            
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                rs.getInt(2);
                String senderName = rs.getString(5);
                rs.getString(6);
                String subject = rs.getString(7);                
                String created = rs.getString(8);              
                Timestamp modifiedDate = rs.getTimestamp("UPDATED");
                document = new DocumentDTO();
                // The modification date is the UPDATED column when set and otherwise CREATED; both
                // are read by label.
                if (modifiedDate != null) {
                    document.setModifiedDate(modifiedDate);
                } else {
                    document.setModifiedDate(rs.getTimestamp("CREATED"));
                }
                document.setDocumentName(subject);
                document.setDoctorName(senderName);
                document.setDocumentDate(created);                
                document.setDocumentType(documentType);
            }                    
        } catch (Exception e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(pStmt, conn);
        }
        return document;
    }
    
    /**
     * Lists the reminders between fromDate and toDate together with patient, practitioner and
     * location names, mapping sixteen columns by position. The updated value is set only when
     * present. After a logged SQL error, the reminders read so far are returned.
     */
    public List<PMSReminder> findReminders(String fromDate, String toDate) throws SQLException
    {	
        List<PMSReminder> reminderList = new ArrayList<PMSReminder>();
        PreparedStatement pStmt = null;
        Connection conn = null;	
        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_FIND_REMINDERS);
            pStmt.setString(1, fromDate);
            pStmt.setString(2, toDate);
            ResultSet rs = pStmt.executeQuery();            
            
            while (rs.next()) {
                PMSReminder oneReminder = new PMSReminder();
                oneReminder.setPmsReminderId(rs.getInt(1));
                oneReminder.setReminderStatus(rs.getInt(2));
                oneReminder.setBatchId(rs.getInt(3));
                oneReminder.setPmsPatientId(rs.getInt(4));
                oneReminder.setPmsPractitionerId(rs.getInt(5));
                oneReminder.setReminderReasonId(rs.getInt(6));
                oneReminder.setReason(rs.getString(7));
                oneReminder.setReminderDue(rs.getString(8));
                oneReminder.setCreated(rs.getString(9));
                if (rs.getString(10) != null) {
                    oneReminder.setUpdated(rs.getString(10));
                }
                oneReminder.setPmsLocationId(rs.getInt(11));
                oneReminder.setFirstName(rs.getString(12));
                oneReminder.setLastName(rs.getString(13));
                oneReminder.setDateOfBirth(rs.getString(14));
                oneReminder.setPractitionerName(rs.getString(15));
                oneReminder.setLocationName(rs.getString(16));
                reminderList.add(oneReminder);
            }
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(pStmt, conn);
        }
        return reminderList;
    }
    
    /**
     * Retires a reminder by setting its record status to 2 (RECORDSTATUS_INACTIVE), with the
     * current local time as the update stamp. It returns true only when exactly one row changed;
     * any other count, or a logged SQL error, gives false.
     */
    public boolean updateReminder(int reminderId) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;	
        LocalDateTime today = LocalDateTime.now();
        String updatedTs = today.format(Util.ISO_TIMESTAMP_FORMAT);
        
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_UPDATE_REMINDER);
            cs.setInt(1, RECORDSTATUS_INACTIVE); // recordStatus
            cs.setString(2, updatedTs);
            cs.setInt(3, 0);
            cs.setInt(4, reminderId);
            int ret = cs.executeUpdate();
            if (ret != 1) {
                return false;
            }				
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
            return false;
        } finally {
            this.close(cs, conn);
        }
        return true;
    }
    
    /**
     * Records that a reminder was sent by inserting one row built from the reminder's patient,
     * practitioner, reminder and location ids and today's date. It returns true only when exactly
     * one row was inserted.
     */
    public boolean addReminderSent(PMSReminder reminder, String actionText)  throws SQLException
    {	
        PreparedStatement cs = null;
        Connection conn = null;	
        LocalDateTime today = LocalDateTime.now();
        String sentDate = today.format(Util.ISO_DATE_FORMAT);
        String createTs = today.format(Util.ISO_TIMESTAMP_FORMAT);
        
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_ADD_REMINDERSENT);
            cs.setInt(1, RECORDSTATUS_ACTIVE);
            cs.setInt(2, reminder.getPmsPatientId());
            cs.setInt(3, reminder.getPmsPractitionerId());
            cs.setInt(4, reminder.getPmsReminderId());
            cs.setString(5, sentDate);
            cs.setInt(6, 0); // Direction
            cs.setInt(7, 4); // reminders table
            cs.setInt(8, 0); // destinationid
            cs.setString(9, null); // externalid 
            cs.setInt(10, 0); // loginid
            cs.setInt(11, 0); // throwaway field
            // The note is actionText, a space and the creation stamp, for example 'SMS sent'
            // followed by the timestamp text; the same stamp also goes into position 13.
            cs.setString(12, actionText + " " + createTs);
            cs.setString(13, createTs);
            cs.setInt(14, 0); // fileid
            cs.setInt(15, reminder.getPmsLocationId());
            int ret = cs.executeUpdate();
            if (ret != 1) {
                return false;
            }				
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
            return false;
        } finally {
            this.close(cs, conn);
        }
        return true;
    }

    /**
     * Creates an invoice dated today and returns its id, found by a second query after the insert.
     * A result of 0 means the insert did not add exactly one row, the follow-up found nothing, or
     * an SQL error was logged.
     */
    public int addInvoice(int patientId, int payerCode, int payerId, int userId, int appointmentId, int gst, int totalInvoice, 
        String notes, int feeSchedule, int locationId, String visitTime) 
        throws SQLException            
    {
        PreparedStatement pStmt = null;
        Connection conn = null;	    
        int invoiceId = 0;
        LocalDateTime today = LocalDateTime.now();
        String currDate = today.format(Util.ISO_DATE_FORMAT);
        String currDateTime = today.format(Util.ISO_TIMESTAMP_FORMAT);            
        try {
            conn = this.getConnection();			
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_INVOICE_ADD);
            pStmt.setInt(1, RECORDSTATUS_ACTIVE);
            pStmt.setInt(2, userId); // user id
            pStmt.setInt(3, patientId); // patient id
            pStmt.setString(4, currDate); // Invoice Date
            pStmt.setInt(5, payerCode); // payer type code (Medicare, etc)
            pStmt.setInt(6, payerId); // payer id - patient number or insurer code
            pStmt.setInt(7, 0); // billedInvoiceId
            pStmt.setInt(8, gst); // GST
            pStmt.setInt(9, totalInvoice); // Total
            pStmt.setString(10, currDateTime); // created
            pStmt.setInt(11, 2000000000);
            pStmt.setNull(12, java.sql.Types.NULL); //updated
            pStmt.setNull(13, java.sql.Types.NULL); //sldt
            pStmt.setInt(14, 0); //status Flag            
            pStmt.setInt(15, 1);
            pStmt.setInt(16, 0); // setDoMClaims
            pStmt.setString(17, notes); // setNotes
            pStmt.setInt(18, feeSchedule); // setFeeSchedule
            pStmt.setInt(19, 0); // setLoginId            
            pStmt.setInt(20, locationId);
            pStmt.setInt(21, 0); // recurring finance
            pStmt.setInt(22, 0); // billinspecial            
            pStmt.setInt(23, 0); // deductibleexempt
            pStmt.setString(24, ""); // residentialaddress
            pStmt.setString(25, visitTime); // setEntryTime
            pStmt.setInt(26, 0); // gapexempt
            pStmt.setInt(27, 0); // shadowId
            pStmt.setInt(28, 0); // processStatus
            pStmt.setInt(29, appointmentId); // setAppointmentId

            pStmt.setString(30, ""); // rebate
            pStmt.setInt(31, 0); // billedasgapped

            int numAdded = pStmt.executeUpdate();
            // Only the insert statement is passed to close here. The connection stays in use for
            // the lookup and is closed in finally with the second statement.
            close(pStmt, null);
            if (numAdded == 1) {
                // The new invoice is read back by user, patient, invoice date and payer code, the
                // same values just inserted. When several invoices share them, the first row the
                // query returns is taken.
                pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_INVOICE_GET);
                pStmt.setInt(1, userId);
                pStmt.setInt(2, patientId);
                pStmt.setString(3, currDate);
                pStmt.setInt(4, payerCode);
                ResultSet rs = pStmt.executeQuery();
                if (rs.next()) {
                    invoiceId = rs.getInt(1);
                }
            }
        }catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(pStmt, conn);
        }
        return invoiceId;
    }
    
    /**
     * Returns the service count in the first column for one invoice, or 0 when nothing comes back
     * or an SQL error is logged.
     */
    public int getInvoiceServiceCount(int invoiceId) throws SQLException
    {
        PreparedStatement pStmt = null;
        Connection conn = null;	    
        int serviceCount = 0;
        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_INVOICE_SERVICE_COUNT);                        
            pStmt.setInt(1, invoiceId);            
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                serviceCount = rs.getInt(1);
            }
        }catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(pStmt, conn);
        }
        return serviceCount;
    }
    
    /**
     * Sets an invoice's total and returns the update count, or 0 after a logged SQL error.
     */
    public int updateInvoiceTotal(int amount, int invoiceId) throws Exception
    {
        PreparedStatement cs = null;
        Connection conn = null;
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_INVOICE_UPDATE_TOTAL);	                        
            cs.setInt(1, amount);
            cs.setInt(2, invoiceId);
            return cs.executeUpdate();
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(cs, conn);
        }
        return 0;
    }
    
    /**
     * Deletes an invoice and returns the update count, or 0 after a logged SQL error.
     */
    public int deleteInvoice(int invoiceId) throws SQLException
    {
        PreparedStatement cs = null;
        Connection conn = null;
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement(BestPracticeSQLStatements.BP_INVOICE_DELETE);
            cs.setInt(1, invoiceId);
            return cs.executeUpdate();
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(cs, conn);
        }
        return 0;
    }

    /**
     * Adds one service line to an invoice through BP_SERVICE_ADD and returns its id from output
     * parameter 1. serviceDate is formatted with Util.ISO_DATE_FORMAT and must be non-null. SQL
     * errors are logged and then rethrown.
     */
    public int addService(int invoiceId, LocalDate serviceDate, int mbsItem, String itemDescription, int itemId, int fee, int gst, 
            int paid, int serviceStatus, int visitId, int gap, String serviceText, String token, String externalId) throws SQLException
    {
        CallableStatement cs = null;
        Connection conn = null;	    
        int serviceId = 0;
        try {
            conn = this.getConnection();			
            cs = conn.prepareCall(BestPracticeSQLStatements.BP_SERVICE_ADD);
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.setInt(2, invoiceId); // invoice Id
            cs.setString(3, serviceDate.format(Util.ISO_DATE_FORMAT)); // service date
            cs.setInt(4, mbsItem); // mbs Item
            cs.setString(5, itemDescription); // description 
            cs.setInt(6, itemId); // item Id 
            cs.setInt(7, fee); // fee            
            cs.setInt(8, gst); // gst
            cs.setInt(9, paid); // paid
            cs.setInt(10, serviceStatus); // status
            cs.setInt(11, visitId); // visit Id
            cs.setInt(12, gap); // gap
            cs.setString(13, serviceText); // service text
            cs.setString(14, token);
            cs.setString(15, externalId);
            cs.execute();
            serviceId = cs.getInt(1);
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
            throw e;
        } finally {
            this.close(cs, conn);
        }        
        return serviceId;            
    }
    
    /**
     * Returns the schedule fee for an active MBS item. If several rows come back, the last one
     * with a non-null fee wins; the result is 0 when there is none. SQL errors propagate.
     */
    public int getMBSSchedule(int mbsItem) throws SQLException
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        int scheduleFee = 0;

        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_MBS_GET_SCHEDULE);       
            pStmt.setInt(1, mbsItem);
            pStmt.setInt(2, RECORDSTATUS_ACTIVE);         
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                // The getString null test is needed because getInt reports a SQL NULL as 0, which
                // would otherwise overwrite an earlier fee.
                if (rs.getString(1)!=null) {
                    scheduleFee = rs.getInt(1);
                }
            }
        } catch (SQLException e){
            throw e;
        } finally {
            this.close(pStmt, conn);
        }
        return scheduleFee;
    }

    /**
     * Same last-non-null-wins rule as getMBSSchedule, returning the description text, or an empty
     * string when none is found.
     */
    public String getMBSDescription(int mbsItem) throws SQLException
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        String description = "";

        try {
            conn = this.getConnection();
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_MBS_GET_DESC);  
            pStmt.setInt(1, mbsItem);            
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                if (rs.getString(1)!=null) {
                    description = rs.getString(1);
                }
            }
        } catch (SQLException e){
            throw e;
        } finally {
            this.close(pStmt, conn);
        }
        return description;
    }

    /**
     * With a positive documentId, returns a one-element list for that letter, plus PDF bytes from
     * MyhealthConnector.getDocument when the call returns them. Otherwise it lists the patient's
     * active letters from the last year whose subject contains ertificate or eferral, newest
     * first. For referrals, referralDateFilter narrows the list to letters created at or after it.
     */
    public List<DocumentDTO> getCertificateReferral(int patientId, String documentType, int documentId, String myhealthConnEndpoint, Timestamp referralDateFilter) throws SQLException
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<DocumentDTO> documents = new ArrayList<DocumentDTO>();
        try {
            if (documentId >0 ) {
                DocumentDTO document = getCorrespondenceOutContent(documentId, patientId, documentType);
                // An id that matches no letter gives an empty list
                if (document == null) return documents;
                // A failure in MyhealthConnector.getDocument is logged and the letter is still
                // returned, just without content bytes.
                document.setPatientNatkey(patientId);

                try {
                    byte[] res = MyhealthConnector.getDocument(myhealthConnEndpoint, documentType, patientId, documentId);
                    if (res != null) {
                        document.setDocumentExt("pdf");
                        document.setDocumentContentBytes(res);
                        BestPracticeDatabase.logger.info("Doc size = " + res.length);
                    }
                } catch (Exception ex) {
                    BestPracticeDatabase.logger.error(ex);
                }
                
                documents.add(document);    
                
                return documents;
            }            
            
            StringBuilder sql = new StringBuilder(BestPracticeSQLStatements.BP_GET_CORRESPONDENCEOUT_CONTENT);
            // dateadd(yy,-1,getdate()) converted with style 23 gives the day one year before the
            // database server's current date, so the cut-off follows the server clock. The
            // referral variant adds created >= ? as placeholder 4.
            if (documentType.equalsIgnoreCase("Referral") && referralDateFilter != null) {
                sql.append("WHERE statuscode = 1 AND recordstatus = ? AND internalid = ? AND subject like ? AND created >= ? "
                                + "AND created >= convert(varchar(10), dateadd(yy,-1, getdate()), 23) ORDER BY created desc");
            } else {
                sql.append("WHERE statuscode = 1 AND recordstatus = ? AND internalid = ? AND subject like ? AND created >= convert(varchar(10), dateadd(yy,-1, getdate()), 23) ORDER BY created desc");
            }
            conn = this.getConnection();
            pStmt = conn.prepareStatement(sql.toString());
            pStmt.setInt(1, RECORDSTATUS_ACTIVE);
            pStmt.setInt(2, patientId);       
            // The patterns leave out the first letter so both capitalised and lowercase subjects
            // match: %ertificate% finds 'Certificate' and 'medical certificate'. Any type other
            // than Certificate uses the referral pattern.
            if (documentType.equalsIgnoreCase("Certificate")) {
                pStmt.setString(3, "%ertificate%");
            } else {
                pStmt.setString(3, "%eferral%");
                if (referralDateFilter != null) {
                    pStmt.setTimestamp(4, referralDateFilter);
                }
            }
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                DocumentDTO document = new DocumentDTO();
                document.setDocumentId(rs.getInt(1));                
                document.setDocumentName(rs.getString(7));
                document.setDoctorName(rs.getString(6));
                document.setDocumentDate(rs.getString(8));
                document.setDocumentType(documentType);
                document.setPatientNatkey(patientId);
                Timestamp modifiedDate = rs.getTimestamp("UPDATED");
                if (modifiedDate != null) {
                    document.setModifiedDate(modifiedDate);
                } else {
                    document.setModifiedDate(rs.getTimestamp("CREATED"));
                }
                
                documents.add(document);
            }		
        } catch (SQLException e){
            throw e;
        } finally {
            this.close(pStmt, conn);
        }
        return documents;
    }
 
    /**
     * Works like getCertificateReferral but over requested tests. A positive documentId returns a
     * one-element list with optional PDF bytes. Otherwise it returns the patient's active requests
     * from the last year, newest first, with request type 2 for Imaging and 1 for any other type.
     */
    public List<DocumentDTO> getPathologyImaging(int patientId, String documentType, int documentId, String myhealthConnEndpoint) throws SQLException
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<DocumentDTO> documents = new ArrayList<DocumentDTO>();
        try {
            if (documentId >0 ) {
                // getPathologyImagingContent returns a DTO even when the id is not found, so this
                // list always holds one element, possibly with only the patient key filled.
                DocumentDTO document = getPathologyImagingContent(documentId, patientId, documentType);
                document.setPatientNatkey(patientId);
                
                try {
                    byte[] res = MyhealthConnector.getDocument(myhealthConnEndpoint, documentType, patientId, documentId);
                    if (res != null) {
                        document.setDocumentExt("pdf");
                        document.setDocumentContentBytes(res);
                        BestPracticeDatabase.logger.info("Doc size = " + res.length);
                    }
                } catch (Exception ex) {
                    BestPracticeDatabase.logger.error(ex);
                }
                
                documents.add(document);                
                return documents;
            }            
            StringBuilder sql = new StringBuilder(BestPracticeSQLStatements.BP_REQUESTED_TESTS);
            sql.append("WHERE rt.recordstatus = ? AND rt.internalid = ? AND rt.requesttype = ? AND rt.requestdate >= convert(varchar(10), dateadd(yy,-1, getdate()), 23) ORDER BY rt.requestdate desc");
            conn = this.getConnection();
            pStmt = conn.prepareStatement(sql.toString());
            pStmt.setInt(1, RECORDSTATUS_ACTIVE);
            pStmt.setInt(2, patientId);
                        
            if (documentType.equalsIgnoreCase("Imaging")) {
                pStmt.setInt(3, 2); // imaging
            } else {
                pStmt.setInt(3, 1);
            }

            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                DocumentDTO document = new DocumentDTO();
                document.setDocumentId(rs.getInt(1));                
                document.setDocumentName(rs.getString(7));                
                document.setDocumentDate(rs.getString(6));
                document.setDocumentType(documentType);
                document.setPatientNatkey(patientId);
                Timestamp modifiedDate = rs.getTimestamp("UPDATED");
                if (modifiedDate != null) {
                    document.setModifiedDate(modifiedDate);
                } else {
                    document.setModifiedDate(rs.getTimestamp("CREATED"));
                }
                documents.add(document);
            }		
        } catch (SQLException e){
            throw e;
        } finally {
            this.close(pStmt, conn);
        }
        return documents;
    }
    
     
    /**
     * Reads one requested test by request id into a DTO created up front, so the caller gets an
     * empty DTO rather than null when nothing matches or any exception is logged. The name comes
     * from column 7 and the date from column 6, as in the list query.
     */
    public DocumentDTO getPathologyImagingContent(int documentId, int patientId, String documentType)
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        DocumentDTO document = new DocumentDTO();
        try {                                                                    
            StringBuilder sql = new StringBuilder(BestPracticeSQLStatements.BP_REQUESTED_TESTS);
            sql.append("WHERE rt.requestid = ? ");
            conn = this.getConnection();
            pStmt = conn.prepareStatement(sql.toString());
            pStmt.setInt(1, documentId);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                document.setDocumentId(rs.getInt(1));                
                document.setDocumentName(rs.getString(7));                
                document.setDocumentDate(rs.getString(6));
                document.setDocumentType(documentType);

                Timestamp modifiedDate = rs.getTimestamp("UPDATED");
                if (modifiedDate != null) {
                    document.setModifiedDate(modifiedDate);
                } else {
                    document.setModifiedDate(rs.getTimestamp("CREATED"));
                }
            }                               
        } catch (Exception e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(pStmt, conn);
        }
        return document;
    }

    /**
     * With a positive documentId, returns a one-element list for that script, swapping a stored
     * eScript XML for the URI parsed from it and attaching PDF bytes from
     * MyhealthConnector.getDocument when available. Otherwise it lists the patient's active
     * scripts from the last three years, optionally from filterDate on, newest first, each named
     * after its first item.
     */
    public List<DocumentDTO> getPrescriptions(int patientId, String documentType, int documentId, String myhealthConnEndpoint,
                                              Timestamp filterDate, boolean showEscript)
            throws SQLException {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<DocumentDTO> documents = new ArrayList<DocumentDTO>();
        try {
            if (documentId > 0) {
                DocumentDTO document = getPrescriptionContent(documentId, patientId, documentType, showEscript);
                document.setPatientNatkey(patientId);
                logger.info("document Ext is "+document.getDocumentExt());
                // documentExt is escript only when showEscript is true and the script's flag
                // column was 1; getPrescriptionContent then put the XML in documentLocation. That
                // XML is replaced here by the URI, or by null when parsing finds none.
                if (showEscript && ("escript".equalsIgnoreCase(document.getDocumentExt()))) {
                    String uri = getUriFromXml(document.getDocumentLocation());
                    logger.info("URI for escript is "+uri);
                    document.setDocumentLocation(uri);
                }
               try {
                    byte[] res = MyhealthConnector.getDocument(myhealthConnEndpoint, documentType, patientId, documentId);
                    // When bytes come back, the extension becomes pdf, but the URI already set in
                    // documentLocation is kept.
                    if (res != null) {
                        document.setDocumentExt("pdf");
                        document.setDocumentContentBytes(res);
                        BestPracticeDatabase.logger.info("Doc size = " + res.length);
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
                documents.add(document);
                return documents;
            }

            StringBuilder sql = new StringBuilder(BestPracticeSQLStatements.BP_GET_PRESCRIPTIONS);

            if (filterDate != null) {
                sql.append("WHERE recordstatus = ? AND internalid = ? AND scriptdate >= ? AND scriptdate >= convert(varchar(10), dateadd(yy,-3, getdate()), 23) ORDER BY scriptdate desc");
            } else {
                sql.append("WHERE recordstatus = ? AND internalid = ? AND scriptdate >= convert(varchar(10), dateadd(yy,-3, getdate()), 23) ORDER BY scriptdate desc");
            }
            conn = this.getConnection();
            pStmt = conn.prepareStatement(sql.toString());
            pStmt.setInt(1, RECORDSTATUS_ACTIVE);
            pStmt.setInt(2, patientId);
            if (filterDate != null) {
                pStmt.setTimestamp(3, filterDate);
            }

            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                int scriptId = rs.getInt(1);
                int eScript = rs.getInt(9);
                // Each row runs one more query on the same open connection to fetch its first
                // item, so n scripts cost n+1 queries. getFirstScriptItem closes only its own
                // statement and leaves the connection to this method.
                String firstScriptItem = getFirstScriptItem(conn, scriptId);
                DocumentDTO document = new DocumentDTO();
                document.setDocumentId(rs.getInt(1));
                document.setDocumentName(firstScriptItem);
                document.setDocumentDate(rs.getString(3));
                document.setDocumentType(documentType);
                document.setDispensedCount(0);
                // The escript extension is set only when both the flag column is 1 and showEscript
                // is true; otherwise documentExt is left unset.
                if (eScript == 1 && showEscript) {
                    document.setDocumentExt("escript");
                }
                document.setPatientNatkey(patientId);
                Timestamp modifiedDate = rs.getTimestamp("UPDATED");
                if (modifiedDate != null) {
                    document.setModifiedDate(modifiedDate);
                } else {
                    document.setModifiedDate(rs.getTimestamp("CREATED"));
                }

                documents.add(document);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            this.close(pStmt, conn);
        }
        return documents;
    }
    
    /**
     * Builds a display name from a script's first item row: product name, form, strength and
     * quantity (columns 3, 5, 6, 7), joined by single spaces, or the text Prescription when the
     * script has no items. It uses the caller's connection and closes only its own statement.
     */
    private String getFirstScriptItem(Connection connection, int scriptId) throws SQLException
    {
        PreparedStatement pStmt = null;
        StringBuilder sql = new StringBuilder(BestPracticeSQLStatements.BP_GET_SCRIPT_ITEMS);
        sql.append("WHERE si.scriptid = ?");
        try {
            pStmt = connection.prepareStatement(sql.toString());                        
            pStmt.setInt(1, scriptId);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                String productName = rs.getString(3);
                rs.getString(4);
                String companyForm = rs.getString(5);
                String strength = rs.getString(6);
                String quantity = rs.getString(7);
                rs.getString(8);
                return productName + " " + companyForm + " " + strength + " " + quantity;
            } else {
                return "Prescription";
            }
        } finally {
            this.close(pStmt, null);
        }
    }
    
    /**
     * Builds a DTO for one active script by id; if several rows come back, the last row's values
     * win. The same connection then serves the first-item name and, for an eScript, the XML from
     * getEScriptContent, which is stored in documentLocation. The DTO is returned even when
     * nothing matched or an exception was logged.
     */
    public DocumentDTO getPrescriptionContent(int documentId, int patientId, String documentType, boolean showEscript)
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        DocumentDTO document = new DocumentDTO();
        boolean eScript = false;
        try {                                                                    
            StringBuilder sql = new StringBuilder(BestPracticeSQLStatements.BP_GET_PRESCRIPTIONS);
            sql.append("WHERE recordstatus = 1 and scriptid = ?");
            conn = this.getConnection();
            pStmt = conn.prepareStatement(sql.toString());
            pStmt.setInt(1, documentId);
            
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                document.setDocumentId(rs.getInt(1));
                document.setDocumentDate(rs.getString(3));                
                document.setDocumentType(documentType);
                if (showEscript && rs.getInt(9) == 1) {
                    document.setDocumentExt("escript");
                    eScript = true;
                }
                Timestamp modifiedDate = rs.getTimestamp("UPDATED");
                if (modifiedDate != null) {
                    document.setModifiedDate(modifiedDate);
                } else {
                    document.setModifiedDate(rs.getTimestamp("CREATED"));
                }
            }
            // The script statement is closed here so it is not held open while the follow-up
            // queries run on the same connection.
            pStmt.close();
            String firstScriptItem = getFirstScriptItem(conn, documentId);
            document.setDocumentName(firstScriptItem);
            if (eScript) {
                String eScriptContent = getEScriptContent(conn, documentId);
                if (eScriptContent != null) {                    
                    document.setDocumentLocation(eScriptContent);
                }
            }
                           
        } catch (Exception e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(pStmt, conn);
        }                    
        return document;
    }

    /**
     * Returns column 2 of the first BP_GET_ESCRIPT_CONTENT row for the script, or null when there
     * is none or an exception is logged. It closes only its own statement and leaves conn to the
     * caller.
     */
    public String getEScriptContent(Connection conn,int documentId) {
        PreparedStatement pStmt = null;
        try {
            pStmt = conn.prepareStatement(BestPracticeSQLStatements.BP_GET_ESCRIPT_CONTENT);
            pStmt.setInt(1, documentId);
            ResultSet rs = pStmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getString(2);
        } catch (Exception ex) {
            logger.error(ex);
        } finally {
            this.close(pStmt, null);
        }
        return null;
    }

    /**
     * Loads prescription line details for the given script ids of one patient with a single
     * prepared statement. patientId stays bound at position 1 while each id is rebound at position
     * 2 and executed in turn. Each id contributes at most one DTO, from its first row, in array
     * order, and ids with no row are skipped. Any exception is logged, and the DTOs collected
     * before it are returned.
     */
    public List<PrescriptionDetailsDTO> getPrescriptionsDetailsContent(int patientId, Long[] documentIdArray) {

        PreparedStatement pStmt = null;
        Connection conn = null;
        List<PrescriptionDetailsDTO> results = new ArrayList<>();
        try {
            StringBuilder sql = new StringBuilder(BestPracticeSQLStatements.BP_GET_PRESCRIPTION_DATA);
            sql.append(" WHERE s.INTERNALID = ? ");
            sql.append(" AND s.SCRIPTID = ? ");
            conn = this.getConnection();
            pStmt = conn.prepareStatement(sql.toString());
            pStmt.setLong(1, patientId);
            // A null array, or a null element that fails unboxing in setLong, ends in the catch,
            // leaving the results gathered up to that point.
            for (int i = 0; i < documentIdArray.length; i++) {
                pStmt.setLong(2, documentIdArray[i]);
                ResultSet rs = pStmt.executeQuery();
                if (rs.next()) {
                    PrescriptionDetailsDTO dto = new PrescriptionDetailsDTO();
                    dto.setDocumentId(documentIdArray[i].intValue());
                    dto.setScriptId(rs.getInt("SCRIPTID"));
                    // CREATED is read with getDate, so the time of day is dropped, and getTime
                    // gives the epoch milliseconds of that date's start in the JVM default zone.
                    dto.setCreatedDateTime(rs.getDate("CREATED").getTime());
                    dto.setInternalUserId(rs.getInt("INTERNALID"));
                    dto.setLineItemId(rs.getInt("RECORDID"));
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
                    dto.setQuantity(rs.getInt("QUANTITY"));
                    dto.setBarcode(rs.getString("BARCODE"));
                    results.add(dto);
                }
            }
            pStmt.close();
        } catch (Exception e) {
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(pStmt, conn);
        }
        return results;
    }

    /**
     * Converts RTF to HTML and puts quotes around every occurrence of the word default, including
     * in body text. It then renders to a temporary file of its own and returns that file's bytes.
     */
    public byte[] rtf2Html2Pdf(byte[] rtfContent) throws Exception {
        // The temporary file is created before conversion and deleted only after its bytes are
        // read back, so each call renders into its own file.
        String outFile = Files.createTempFile("report", ".pdf").toString();
        RTF2HTMLConverter converter = RTF2HTMLConverterJEditorPane.INSTANCE;
        String html = converter.rtf2html(new String(rtfContent));
        String newHtml = html.replaceAll("default", "\"default\"");

       // The rendered PDF is written to the temporary file through os, which try-with-resources
       // closes before the file is read, so the bytes are complete by then.
       try (OutputStream os = new FileOutputStream(outFile)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.withHtmlContent(newHtml, "");
            builder.toStream(os);
            builder.run();
        } catch (Throwable ex) {
           throw ex;
        }
        Path path = Paths.get(outFile);
        byte[] data = Files.readAllBytes(path);
        Files.delete(path);
        return data;
    }
    
    /**
     * Reads the content and doctype of one stored letter row, renders the content through
     * createPdf, and writes the bytes to a file named header with the doctype as its extension.
     * SQL errors are logged, and other exceptions propagate.
     */
    public void getReport() throws Exception {
        Connection conn = null;
        PreparedStatement cs = null;
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement("select content, doctype FROM bpsdocuments1.dbo.LETTERS WHERE ITEMID = 18");
           
            ResultSet rs = cs.executeQuery();
            if (rs.next()) {
                byte[] header = rs.getBytes(1);
                String fileType = rs.getString(2);
                byte[] pdfContent = createPdf(header);
                OutputStream targetFile = new FileOutputStream("C:/header." + fileType);
                targetFile.write(pdfContent);
                targetFile.close();

                StringBuilder html = new StringBuilder("<html><body>");
                html.append("<b>Date: </b>").append("<br/><br/>");
                html.append("2020-06-09");
                html.append("<br/><br/>");
                html.append("<b>Medication: </b>").append("<br/><br/>");
                html.append("Panadol").append(" ");
               
                html.append("</body></html>");
            }
        } catch (SQLException e) {
            logger.error(e);
        } finally {
            this.close(cs, conn);
        }

    }

    /**
     * For each distinct non-empty provider name, it runs a fixed investigation query, renders the
     * matching report through getInvestigationContent and writes it to a file named after the
     * document name and extension. SQL errors are logged.
     */
    public void getReports() throws Exception {
        Connection conn = null;
        PreparedStatement cs = null, cs2 = null;
        try {
            conn = this.getConnection();
            cs = conn.prepareStatement("select distinct providername from investigations where len(providername) > 0");

            ResultSet rs = cs.executeQuery();
            while (rs.next()) {
               
                rs.getString(1).trim();
                cs2 = conn.prepareStatement("select reportid, internalid, testname, reportheader, reportbody from investigations where reportid = 11017 and internalid = 4575");
               
                ResultSet rs1 = cs2.executeQuery();
                if (rs1.next()) {
                    int reportid = rs1.getInt(1);
                    int patientId = rs1.getInt(2);
                    logger.info("Processing investigation " + reportid + " for patient " + patientId);
                    PMSFile pmsFile = getInvestigationContent(reportid, patientId);

                    StringBuffer sb = new StringBuffer("C:/reports.new/");
                    sb.append(pmsFile.getDocumentName()).append(".").append(pmsFile.getDocumentExtension());
                    OutputStream targetFile = new FileOutputStream(sb.toString());
                    targetFile.write(pmsFile.getDocumentContent());
                    targetFile.close();
                    logger.info("Wrote " + sb.toString());
                }
                cs2.close();
            }
        } catch (SQLException e) {
            logger.error(e);
        } finally {
            this.close(cs, conn);
        }
    }    

    /**
     * Executes the given statement text as an update with no parameters and returns the affected
     * row count. A statement that changes nothing and a logged SQL error both give 0.
     */
    public int genericSQL(String sqlStmt) {
        PreparedStatement cs = null;
        Connection conn = null;        
        try {
            conn = this.getConnection(); 
            cs = conn.prepareStatement(sqlStmt);
            return cs.executeUpdate();
        } catch (SQLException e){
            logger.error(e);
        } finally {
            this.close(cs, conn);
        }
        return 0;
    }

    /**
     * Lists appointments created or changed since after, keeping only rows where both the doctor's
     * and the patient's mobile are exactly ten characters, and maps fields by column label. After
     * a logged SQL error, the appointments read so far are returned.
     */
    public List<AppointmentDTO> retrieveBookedAppointments(Timestamp after) throws SQLException	
    {
        PreparedStatement pStmt = null;
        Connection conn = null;
        List<AppointmentDTO> appointmentDTOList = new ArrayList<AppointmentDTO>();
        AppointmentDTO appointment= null;
        try {
            conn = this.getConnection();            
            StringBuilder sb = new StringBuilder(BestPracticeSQLStatements.BP_GET_BOOKED_APPOINTMENTS);
            pStmt = conn.prepareStatement(sb.toString()); 
            // after fills both placeholders, so the same instant is compared against the creation
            // and update columns.
            pStmt.setTimestamp(1, after);
            pStmt.setTimestamp(2, after);

            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                String doctorMobile = rs.getString("DOCTORMOBILE");
                String patientMobile = rs.getString("PATIENTMOBILE");
                // The ten-character test is on the stored text without trimming: a row is kept
                // only when both strings are exactly ten characters as read.
                if (doctorMobile != null && doctorMobile.length() == 10 && patientMobile != null && patientMobile.length() == 10)
                {
                    appointment = new AppointmentDTO();
                    appointment.setId(rs.getLong("RECORDID"));
                    appointment.setPatientId(rs.getLong("INTERNALID"));
                    appointment.setRecordStatus(rs.getInt("RECORDSTATUS"));
                    appointment.setPatientMobile(rs.getString("PATIENTMOBILE"));
                    appointment.setPatientFirstName(rs.getString("FIRSTNAME"));
                    appointment.setPatientLastName(rs.getString("SURNAME"));
                    appointment.setPatientDateOfBirth(rs.getDate("DOB"));
                    appointment.setDoctorId(rs.getLong("USERID"));
                    appointment.setDoctorMobile(rs.getString("DOCTORMOBILE"));
                    appointment.setDoctorProviderNumber(rs.getString("PROVIDERNO"));
                    appointment.setAppointmentDate(rs.getTimestamp("APPOINTMENTDATE"));
                    Timestamp modifiedDate = rs.getTimestamp("UPDATED");
                    // createdDate carries the update stamp when present and otherwise the creation
                    // stamp.
                    if (modifiedDate != null) {
                        appointment.setCreatedDate(modifiedDate);
                    } else {
                        appointment.setCreatedDate(rs.getTimestamp("CREATED"));
                    }
                    appointment.setAppointmentTypeId(rs.getInt("APPOINTMENTTYPE"));
                    appointment.setAppointmentTypeDesc(rs.getString("DESCRIPTION"));
                    appointmentDTOList.add(appointment);
                }
            }
        } catch (SQLException e){
            BestPracticeDatabase.logger.error(e);
        } finally {
            this.close(pStmt, conn);
        }
        return appointmentDTOList;
    }

    /**
     * Pulls the text of a Uri element out of an eScript XML document with a streaming reader. Null
     * or empty input returns null at once. A document with no Uri element, or one that fails to
     * parse before any Uri is seen, also returns null.
     */
    private String getUriFromXml(String xml)
    {
        if (StringUtil.isEmptyString(xml)) {
            return null;
        }
        String uri = null;
        StringReader strReader = new StringReader(xml);

        try {
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // DTD processing and external entities are switched off, so a DOCTYPE or an entity
            // reference in the stored XML is not resolved.
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(strReader);
            int eventType;
            // keeps the last Uri text found before the closing URL element
            while (reader.hasNext()) {
                eventType = reader.next();

                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    if (reader.getName().getLocalPart().equalsIgnoreCase("Uri")) {
                        // The reader steps to the event right after the Uri start tag, and its
                        // text is kept only if that event is character data. Names are matched
                        // ignoring case, so URI and uri count too. An empty Uri element leaves any
                        // earlier value in place.
                        eventType = reader.next();
                        if (eventType == XMLStreamConstants.CHARACTERS) {
                            uri = reader.getText();
                        }
                    }
                }

                // eventType may now hold the Uri text event rather than the one read at the top of
                // the loop. The scan ends only on the closing URL tag itself, so a Uri after that
                // tag is not read.
                if (eventType == XMLStreamConstants.END_ELEMENT) {
                    if (reader.getName().getLocalPart().equalsIgnoreCase("URL")) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // return whatever was parsed so far
        } finally {
            strReader.close();
        }
        return uri;
    }
}
