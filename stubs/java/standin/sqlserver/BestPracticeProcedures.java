package standin.sqlserver;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stands in for the stored procedures of the Best Practice database that the plugin calls, as H2
 * Java functions (registered by /sql/bestpractice.sql with CREATE ALIAS). Called as
 * { ? = call dbo.X(...) }: the returned value is parameter 1. Parameters are object types because
 * the plugin binds nulls; parameters named unused carry nothing the plugin sets.
 */
public class BestPracticeProcedures {

	private static final int RECORDSTATUS_ACTIVE = 1;
	private static final int RECORDSTATUS_INACTIVE = 2;
	private static final int APPT_BOOKED = 1;
	private static final int APPT_ARRIVED = 2;

	private static PreparedStatement prepare(Connection conn, String sql, Object... values) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		return ps;
	}

	private static int update(Connection conn, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = prepare(conn, sql, values)) {
			return ps.executeUpdate();
		}
	}

	/** Runs an insert and returns the identity value it generated. */
	private static int insert(Connection conn, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = prepare(conn, sql, values)) {
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getInt(1);
			}
		}
	}

	private static void setEmail(Connection conn, int internalId, String email) throws SQLException {
		update(conn, "DELETE FROM email WHERE internalid = ?", internalId);
		if (email != null && !email.trim().isEmpty()) {
			update(conn, "INSERT INTO email (internalid, email) VALUES (?, ?)", internalId, email.trim());
		}
	}

	/** Adds a live patient (and its email row) and returns the new internalid. */
	public static Integer BP_AddPatient(Connection conn, Integer titleCode, String firstName, String middleName, String surname,
			String preferredName, String address1, String address2, String city, String postcode, String unused1, String unused2,
			String unused3, Date dob, Integer sexCode, String homePhone, String workPhone, String mobilePhone, String medicareNo,
			String medicareLineNo, String medicareExpiry, Integer pensionCode, String pensionNo, String pensionExpiry, Integer dvaCode,
			String dvaNo, String unused4, String unused5, String email, Integer unused6, Integer ethnicCode, Integer consentSmsReminder,
			Integer nextOfKinId) throws SQLException {
		int internalId = insert(conn, "INSERT INTO PATIENTS (recordstatus, patientstatus, titlecode, firstname, middlename, surname,"
				+ " preferredname, address1, address2, city, postcode, dob, sexcode, homephone, workphone, mobilephone, medicareno,"
				+ " medicarelineno, medicareexpiry, pensioncode, pensionno, pensionexpiry, dvacode, dvano, ethniccode,"
				+ " consentsmsreminder, nextofkinid, created)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, LOCALTIMESTAMP)",
				RECORDSTATUS_ACTIVE, RECORDSTATUS_ACTIVE, titleCode, firstName, middleName, surname, preferredName, address1, address2,
				city, postcode, dob, sexCode, homePhone, workPhone, mobilePhone, medicareNo, medicareLineNo, medicareExpiry, pensionCode,
				pensionNo, pensionExpiry, dvaCode, dvaNo, ethnicCode, consentSmsReminder, nextOfKinId);
		setEmail(conn, internalId, email);
		return internalId;
	}

	/**
	 * Overwrites the patient's details and email; null home and work phones keep the stored ones.
	 * Returns 0, or -1 when there is no such patient.
	 */
	public static Integer BP_UpdatePatient(Connection conn, Integer internalId, Integer titleCode, String firstName, String middleName,
			String surname, String preferredName, String address1, String address2, String city, String postcode, String unused1,
			String unused2, String unused3, Date dob, Integer sexCode, String homePhone, String workPhone, String mobilePhone,
			String medicareNo, String medicareLineNo, String medicareExpiry, Integer pensionCode, String pensionNo, String pensionExpiry,
			Integer dvaCode, String dvaNo, String unused4, String unused5, String email, Integer unused6, Integer ethnicCode,
			Integer consentSmsReminder, Integer nextOfKinId) throws SQLException {
		int updated = update(conn, "UPDATE PATIENTS SET titlecode = ?, firstname = ?, middlename = ?, surname = ?, preferredname = ?,"
				+ " address1 = ?, address2 = ?, city = ?, postcode = ?, dob = ?, sexcode = ?, homephone = COALESCE(?, homephone),"
				+ " workphone = COALESCE(?, workphone), mobilephone = ?, medicareno = ?, medicarelineno = ?, medicareexpiry = ?,"
				+ " pensioncode = ?, pensionno = ?, pensionexpiry = ?, dvacode = ?, dvano = ?, ethniccode = ?, consentsmsreminder = ?,"
				+ " nextofkinid = ?, updated = LOCALTIMESTAMP WHERE internalid = ?",
				titleCode, firstName, middleName, surname, preferredName, address1, address2, city, postcode, dob, sexCode, homePhone,
				workPhone, mobilePhone, medicareNo, medicareLineNo, medicareExpiry, pensionCode, pensionNo, pensionExpiry, dvaCode, dvaNo,
				ethnicCode, consentSmsReminder, nextOfKinId, internalId);
		if (updated == 0) {
			return -1;
		}
		setEmail(conn, internalId, email);
		return 0;
	}

	/** Retires the patient record (recordstatus 2). */
	public static void BP_DeletePatient(Connection conn, Integer internalId) throws SQLException {
		update(conn, "UPDATE PATIENTS SET recordstatus = ?, updated = LOCALTIMESTAMP WHERE internalid = ?", RECORDSTATUS_INACTIVE,
				internalId);
	}

	/**
	 * The number of the user's live appointments on the date (yyyy-MM-dd) that start at or run
	 * over the time (seconds of the day); non-zero means booked.
	 */
	public static Integer BP_IsAppointmentBooked(Connection conn, Integer userId, String date, Integer time) throws SQLException {
		try (PreparedStatement ps = prepare(conn, "SELECT COUNT(*) FROM APPOINTMENTS WHERE recordstatus = ? AND userid = ?"
				+ " AND appointmentdate = ? AND appointmenttime <= ? AND appointmenttime + appointmentlength > ?",
				RECORDSTATUS_ACTIVE, userId, date, time, time);
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Books an appointment (date yyyy-MM-dd, time and length in seconds) and returns its recordid. */
	public static Integer BP_AddAppointmentEx(Connection conn, String date, Integer time, Integer appointmentType, Integer length,
			Integer userId, Integer internalId, String reason, Integer createdBy, Integer locationId) throws SQLException {
		return insert(conn, "INSERT INTO APPOINTMENTS (recordstatus, internalid, userid, locationid, appointmentdate, appointmenttime,"
				+ " appointmentlength, appointmenttype, appointmentcode, consultationtime, reason, createdby, bookedby, created)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, LOCALTIMESTAMP)",
				RECORDSTATUS_ACTIVE, internalId, userId, locationId, date, time, length, appointmentType, APPT_BOOKED, reason,
				createdBy, createdBy);
	}

	/** Cancels the appointment (recordstatus 2); 0 when done, -1 when there is no such appointment. */
	public static Integer BP_CancelAppointment(Connection conn, Integer recordId, Integer updatedBy) throws SQLException {
		int updated = update(conn, "UPDATE APPOINTMENTS SET recordstatus = ?, updatedby = ?, updated = LOCALTIMESTAMP WHERE recordid = ?",
				RECORDSTATUS_INACTIVE, updatedBy, recordId);
		return updated == 1 ? 0 : -1;
	}

	/** Marks a booked appointment as arrived (waiting); 0 when done, -1 otherwise. */
	public static Integer BP_ArriveAppointment(Connection conn, Integer recordId, Integer updatedBy) throws SQLException {
		int updated = update(conn, "UPDATE APPOINTMENTS SET appointmentcode = ?, updatedby = ?, updated = LOCALTIMESTAMP"
				+ " WHERE recordid = ? AND appointmentcode = ?", APPT_ARRIVED, updatedBy, recordId, APPT_BOOKED);
		return updated == 1 ? 0 : -1;
	}

	/** Adds a service line to an invoice (date yyyy-MM-dd, amounts in cents) and returns its id. */
	public static Integer BP_InsertService(Connection conn, Integer invoiceId, String serviceDate, Integer mbsItem, String description,
			Integer itemId, Integer fee, Integer gst, Integer paid, Integer status, Integer visitId, Integer gap, String serviceText,
			String token, String externalId) throws SQLException {
		return insert(conn, "INSERT INTO services (invoiceid, servicedate, mbsitem, description, itemid, fee, gst, paid, status, visitid,"
				+ " gap, servicetext, token, externalid, created) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, LOCALTIMESTAMP)",
				invoiceId, serviceDate, mbsItem, description, itemId, fee, gst, paid, status, visitId, gap, serviceText, token,
				externalId);
	}
}
