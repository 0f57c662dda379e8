/*
 * Holds the Transact-SQL text and JDBC call-escape strings that the rest of the program prepares
 * to read and write patients, users, appointments, sessions, results, correspondence, reminders,
 * invoices and prescriptions. Each ? is bound in left-to-right order starting at index 1. Strings
 * written as "{ ? = call ... }" need a CallableStatement whose first placeholder is registered as
 * the procedure's return value, so their inputs start at index 2. Strings that end with a trailing
 * space or a bare table are completed by the caller with extra conditions before they are
 * prepared.
 */
package com.evvelin.pms.bestpractice;

/**
 * No instance state exists here; callers read the static fields directly, and a string's parameter
 * order is fixed by its text, so reordering a clause changes what every caller must bind.
 */
public class BestPracticeSQLStatements
{
	/**
	 * Takes no parameters because the active-record filter is the literal 1; the nine columns come
	 * back in the listed order.
	 */
	public static String BP_LOCATION_SELECT = "SELECT locationid, locationname, address1, city, postcode, phone, ahphone, fax, email FROM dbo.Locations where recordstatus = 1";
	/**
	 * The inner joins drop any user whose titlecode or groupcode has no matching row. The trailing
	 * space lets a caller append further AND conditions after the single recordstatus placeholder.
	 */
	public static String BP_USER_SELECT = "SELECT u.userid, u.firstname, u.surname, t.title, ug.groupname, u.providerno, u.prescriberno, u.mobilephone, u.locationid, u.updated, u.created, u.registrationno FROM dbo.USERS AS u INNER JOIN dbo.titles AS t ON (t.titlecode = u.titlecode) INNER JOIN dbo.usergroups AS ug ON (ug.groupcode = u.groupcode) WHERE u.recordstatus = ? ";
	/**
	 * Binds the preference name first and the user id second; a user without that preference
	 * yields no row.
	 */
	public static String BP_USER_PREFS = "SELECT preferencevalue from dbo.USERPREFERENCES where preferencename = ? and userid = ?";
	/**
	 * First and surname must match exactly, while medicareno uses LIKE so the caller may pass a
	 * pattern with % wildcards.
	 */
	public static String BP_GET_PATIENT_ID = "SELECT internalid FROM dbo.PATIENTS WHERE patientstatus = ? AND firstname = ? AND surname = ? AND medicareno like ? and recordstatus = ?";
	/**
	 * The placeholder order differs from the strict lookup above: surname comes second and
	 * firstname third, now matched with LIKE. Binding values in the strict query's order would put
	 * the first name into the surname test.
	 */
	public static String BP_GET_PATIENT_ID_RELAXED = "SELECT internalid FROM dbo.PATIENTS WHERE patientstatus = ? AND surname = ? AND firstname like ? AND medicareno like ? and recordstatus = ?";
	/**
	 * Binds firstname, surname, patientstatus, recordstatus in that order and returns six columns
	 * per matching patient.
	 */
	public static String BP_GET_PATIENT_BY_NAME = "SELECT internalid, firstname, surname, patientstatus, dob, medicareno FROM dbo.PATIENTS WHERE firstname = ? AND surname = ? and patientstatus = ? and recordstatus = ?";
	/**
	 * Returns 39 columns. The next-of-kin pair sits at positions 28–31 and the emergency contact
	 * at 33–36, and both repeat the names firstname and surname, so these must be read by index,
	 * not by label. Outer joins keep the patient row with nulls when no contact or email matches,
	 * and a patient with several email rows comes back once per email.
	 */
	public static String BP_GET_PATIENT_BY_ID = "SELECT p.internalid, p.titlecode, p.firstname, p.middlename, p.surname, p.preferredname, p.address1, p.address2, p.city, p.postcode, p.dob, p.sexcode, p.ethniccode, p.homephone, p.mobilephone, p.medicareno, p.medicarelineno, p.medicareexpiry, p.pensioncode, p.pensionno, p.pensionexpiry, p.dvacode, p.dvano, p.healthfundno, p.healthfundname, p.consentsmsreminder, p.nextofkinid, n.firstname, n.surname,n.contactphone, n.relationship, p.emergencyid, n2.firstname, n2.surname, n2.contactphone, n2.relationship, e.email, p.updated, p.workphone from patients as p left outer join nextofkin as n on (n.nextofkinid = p.nextofkinid) left outer join nextofkin as n2 on (n2.nextofkinid = p.emergencyid) left outer join email as e on (e.internalid = p.internalid) where p.recordstatus = ? and p.internalid = ?";
	/**
	 * Shares the column layout of the single-patient query but has no id filter. The extra != 0
	 * join conditions make a contact id of 0 produce null columns rather than joining a stored row
	 * with id 0.
	 */
	public static String BP_GET_PATIENTS = "SELECT p.internalid, p.titlecode, p.firstname, p.middlename, p.surname, p.preferredname, p.address1, p.address2, p.city, p.postcode, p.dob, p.sexcode, p.ethniccode, p.homephone, p.mobilephone, p.medicareno, p.medicarelineno, p.medicareexpiry, p.pensioncode, p.pensionno, p.pensionexpiry, p.dvacode, p.dvano, p.healthfundno, p.healthfundname, p.consentsmsreminder, p.nextofkinid, n.firstname, n.surname, n.contactphone, n.relationship, p.emergencyid, n2.firstname, n2.surname, n2.contactphone, n2.relationship, e.email, p.updated, p.workphone from patients as p left outer join nextofkin as n on (n.nextofkinid = p.nextofkinid) and n.nextofkinid != 0 left outer join nextofkin as n2 on (n2.nextofkinid = p.emergencyid) and n2.nextofkinid != 0 left outer join email as e on (e.internalid = p.internalid) where p.recordstatus = ? ";
	
	// New patient record stored procedure
	public static String BP_PATIENT_ADD = "{ ? = call dbo.BP_AddPatient(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }";
	// Update patient record stored procedure
	public static String BP_PATIENT_UPDATE = "{ ? = call dbo.BP_UpdatePatient(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }";
	// Update patient emergency contact and head of family
	public static String BP_PATIENT_UPDATE_EC = "update patients set emergencyid = ?, headoffamilyid = ? where internalid = ?";

	/**
	 * Overwrites all four insurer and notes columns at once, so a caller keeping one value
	 * unchanged must pass its current value back.
	 */
	public static String BP_UPDATE_PATIENT_INSURER_NOTES = "UPDATE patients SET healthfundname = ?, healthfundno = ?, healthfundexpiry = ?, othernotes = ? WHERE internalid = ?";

	// Patient deletion stored procedure
	public static String BP_PATIENT_DELETE = "{ call dbo.BP_DeletePatient(?) }";

	/**
	 * Has no return-value slot, so only the three inputs are bound and nothing is registered as
	 * output.
	 */
	public static String BP_PATIENT_NAMEDOB = "{ call dbo.BP_GetPatientByNameDOB(?, ?, ?) }";

	/**
	 * Index 1 is the registered return value; the two inputs are bound at indexes 2 and 3.
	 */
	public static String BP_GET_FREE_APPTS = "{ ? = call dbo.BP_GetFreeAppointments(?, ?) }";
	/**
	 * Index 1 receives the procedure's return value, and the three inputs occupy indexes 2 to 4.
	 */
	public static String BP_IS_APPT_BOOKED = "{ ? = call dbo.BP_IsAppointmentBooked(?, ?, ?) }";

	/**
	 * Nine inputs follow the return slot, so the last input is bound at index 10.
	 */
	public static String BP_ADD_APPT_EX = "{ ? = call dbo.BP_AddAppointmentEx(?, ?, ?, ?, ?, ?, ?, ?, ?) }";
	/**
	 * Cancels through a procedure that reports a return value, unlike the bare cancel procedure
	 * name further down.
	 */
	public static String BP_APPT_CANCEL_EX = "{ ? = call dbo.BP_CancelAppointment(?, ?) }";
	/**
	 * Shares its shape with the unarrive call below: a return value at index 1 and two inputs at 2
	 * and 3.
	 */
	public static String BP_ARRIVE_APPT = "{ ? = call dbo.BP_ArriveAppointment(?, ?) }";
	/**
	 * Mirrors the arrive call, so both can be driven by the same binding code.
	 */
	public static String BP_UNARRIVE_APPT = "{ ? = call dbo.BP_UnarriveAppointment(?, ?) }";

	/**
	 * Holds only a procedure name, with no call escape or placeholders, so the caller must build
	 * the full call text around it.
	 */
	public static String BP_APPT_INSERT = "dbo.appointment_add";
	/**
	 * Like the insert name above, this is just a procedure name and cannot be prepared as it
	 * stands.
	 */
	public static String BP_APPT_CANCEL = "dbo.appointment_cancel";

	/**
	 * Binds date, firstname, surname, dob, then a lower and an upper time. Both time bounds are
	 * exclusive. Times are seconds after midnight, as the DATEADD(ss, ...) in the last query
	 * shows. With bounds 32400 and 36000 (09:00 to 10:00), an appointment at exactly 32400 is not
	 * returned.
	 */
	public static String BP_FIND_APPT_BY_PATIENT = "SELECT recordid, userid, a.internalid, appointmenttime FROM appointments AS a INNER JOIN patients AS p ON (p.INTERNALID = a.INTERNALID) WHERE a.recordstatus = 1 AND a.appointmentdate = ? AND a.appointmentcode = 1 AND p.firstname = ? AND p.surname = ? AND p.dob = ? AND a.appointmenttime > ? AND a.appointmenttime < ?";

	/**
	 * Nine placeholders follow the column list in order, from recordstatus through createdby.
	 */
	public static String BP_NEW_PATIENT = "insert into dbo.patients (recordstatus, patientstatus, firstname, surname, address1, origin, titlecode, created, createdby) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Returns a single row holding one count, which is 0 when nothing matches. The appointmentcode
	 * set and the consultationtime test are literals, so only user and date are bound.
	 */
	public static String BP_APPTS_AHEAD = "SELECT count(*) FROM appointments AS a WHERE a.USERID = ? AND a.appointmentdate = ? AND a.CONSULTATIONTIME = 0 AND a.appointmentcode in (2,3)";

	/**
	 * The eleven placeholders map to the column list in order, ending with created and createdby.
	 */
	public static String BP_ADD_NEXTOFKIN = "insert into nextofkin (recordstatus, titlecode, firstname, surname, address, city, postcode, contactphone, relationship, created, createdby) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Reads the highest nextofkinid across the whole table, whoever inserted it. An empty table
	 * returns no row.
	 */
	public static String BP_LATEST_NEXTOFKIN = "select top 1 nextofkinid from nextofkin order by nextofkinid desc";

	/**
	 * Binds only recordstatus. A patient qualifies with a non-null DOB and at least one of three
	 * phones that starts with 04 and is under 13 characters. For example, '0412 345 678' has 12
	 * characters and passes, while a number padded with extra inner spaces to 14 fails. LEN
	 * ignores trailing spaces.
	 */
	public static String BP_GET_PATIENTS_LITE = "SELECT p.internalid, p.titlecode, p.firstname, p.middlename, p.surname, p.dob, p.homephone, p.workphone, p.mobilephone, p.medicareno, p.medicarelineno, p.updated, p.created from patients as p where p.recordstatus = ? AND (p.DOB is not null) AND ((p.HOMEPHONE is not null and p.HOMEPHONE like '04%' and LEN(p.homephone) < 13) OR (p.WORKPHONE is not null and p.WORKPHONE like '04%' and LEN(p.workphone) < 13) OR(p.MOBILEPHONE is not null and p.MOBILEPHONE like '04%' and LEN(p.MOBILEPHONE) < 13))";

	/**
	 * Binds a.recordstatus, appointmentcode, p.recordstatus, date, time, and then the same date
	 * again. With date D and time 50400, this returns appointments on D from 14:00 onward plus
	 * every appointment after D. The patient and appointment created columns share a name, so read
	 * them by index.
	 */
	public static String BP_GET_PATIENTS_WITH_APPT = "SELECT p.internalid, p.titlecode, p.firstname, p.middlename, p.surname, p.dob, p.homephone, p.workphone, p.mobilephone, p.medicareno, p.updated, p.created, a.recordid, a.appointmentdate, a.appointmenttime, a.reason, a.created FROM appointments as a INNER JOIN patients as p ON (a.internalid = p.internalid) WHERE a.recordstatus = ? AND a.appointmentcode = ? AND p.recordstatus = ? AND ((a.appointmentdate = ? AND a.appointmenttime >= ?) OR a.appointmentdate > ?) ";

	/**
	 * Returns start dates of absences still running on or after the given date, earliest first.
	 */
	public static String BP_DAYS_AWAY_SELECT = "SELECT startdate FROM dbo.DAYSAWAY WHERE recordstatus = ? AND userid = ? AND finishdate >= ? ORDER BY startdate";
	/**
	 * Each of the two locationid placeholders may hold a different location. Binding the same id
	 * twice restricts the result to one location.
	 */
	public static String BP_EXTRA_SESSIONS_SELECT = "SELECT starttime, endtime, length FROM dbo.EXTRASESSIONS WHERE recordstatus = ? AND userid = ? AND sessiondate = ? AND (locationid = ? OR locationid = ?) ORDER BY starttime";
	/**
	 * The date is bound twice, once for startdate <= ? and once for enddate >= ?, and a null start
	 * or end counts as open-ended. The two location slots work as in the extra-sessions query.
	 */
	public static String BP_SESSION_SELECT = "SELECT dayofweek, starttime, endtime, length, weeks, cycledate, cycleweek FROM dbo.SESSIONS WHERE recordstatus = ? AND userid = ? AND dayofweek = ? and ((startdate <= ? OR startdate IS NULL) AND (enddate >= ? OR enddate IS NULL)) AND (locationid = ? OR locationid = ?) ORDER BY starttime";
	/**
	 * Binds recordstatus, userid and dayofweek. Reserved times repeat by weekday rather than by
	 * calendar date.
	 */
	public static String BP_RESERVED_APPT_SELECT = "SELECT appointmenttime FROM dbo.RESERVEDAPPOINTMENTS WHERE recordstatus = ? AND userid = ? and dayofweek = ?";
	/**
	 * The comma join, together with a.internalid = b.internalid, acts as an inner join, so
	 * appointments without a matching patient row are left out.
	 */
	public static String BP_APPOINTMENT_SELECT = "SELECT a.recordid, a.internalid, a.userid, a.appointmentdate, a.appointmenttime, a.appointmentlength, b.firstname, b.surname, b.medicareno, b.mobilephone FROM dbo.APPOINTMENTS AS a, dbo.PATIENTS AS b WHERE a.recordstatus = ? AND a.appointmentdate = ? and a.userid = ? and a.internalid = b.internalid and (a.locationid = ? OR a.locationid = ?)";
	/**
	 * Counts only appointments with users whose groupcode is in the literal set. One internalid
	 * row is returned per match, so a caller can test existence by whether any row comes back.
	 */
	public static String BP_EXIST_APPOINTMENT_SELECT = "SELECT internalid FROM dbo.APPOINTMENTS AS a INNER JOIN users AS u ON (u.userid = a.userid) WHERE u.groupcode in (3, 4) AND a.internalid = ? AND a.appointmentdate = ? AND a.recordstatus = ?";
	/**
	 * reason is matched with LIKE, so the caller can pass a pattern containing wildcards.
	 */
	public static String BP_EXIST_APPOINTMENT_SELECT_REASON = "SELECT internalid FROM dbo.APPOINTMENTS WHERE internalid = ? AND appointmentdate = ? and recordstatus = ? and reason like ?";
	/**
	 * Overlap test: binds recordstatus, userid, date, then the new slot's end, then its start. For
	 * a slot from 36000 to 36900, bind 36900 then 36000. An existing booking at 36600 with length
	 * 900 matches, because 36600 >= 36900 is false and 37500 <= 36000 is false. A booking that
	 * ends exactly at 36000 does not match.
	 */
	public static String BP_GET_ONE_APPT_SELECT = "SELECT recordid FROM dbo.APPOINTMENTS WHERE recordstatus = ? AND userid = ? AND appointmentdate = ? AND NOT ((appointmenttime >= ?) OR (appointmenttime + appointmentlength) <= ?)";
	/**
	 * Replaces the reason on the one appointment whose recordid is bound second.
	 */
	public static String BP_UPDATE_APPT_REASON = "UPDATE dbo.APPOINTMENTS SET reason = ? WHERE recordid = ?";
	/**
	 * Reassigns the appointment to another patient; the new internalid is bound first and the
	 * recordid second.
	 */
	public static String BP_UPDATE_APPT_PATIENT = "UPDATE dbo.APPOINTMENTS SET internalid = ? where recordid = ?";
	/**
	 * Looks up by recordid alone, with no recordstatus filter, so cancelled or inactive rows are
	 * returned too.
	 */
	public static String BP_GET_APPT_BY_ID_SELECT = "SELECT internalid, userid, appointmentdate, appointmenttime, appointmentlength FROM dbo.APPOINTMENTS WHERE recordid = ?";
	
	/**
	 * Uses the same overlap test as the single-appointment lookup but fixes recordstatus to 1, so
	 * four values are bound: userid, date, slot end, slot start. The tab characters inside the
	 * text are ordinary SQL whitespace.
	 */
	public static String BP_TEST_QUERY = "select recordid, recordstatus, userid, internalid, appointmentdate, appointmenttime from dbo.APPOINTMENTS WHERE recordstatus = 1 AND\tuserid = ? AND\tappointmentdate = ? AND NOT ((appointmenttime >= ?) OR (appointmenttime + appointmentlength) <= ?)";
	// Get all active appointments without a patient from a given date
	public static String BP_ALL_APPT = "select recordid, recordstatus, userid, internalid, appointmentdate, appointmenttime from dbo.APPOINTMENTS WHERE recordstatus = 1 AND internalid = 0 AND appointmentdate >= ? order by appointmentdate, userid, appointmenttime";
	
	/**
	 * The inner join returns no row when the appointment's patient is missing. RTRIM strips
	 * trailing padding from reason and comment, and the single placeholder is the appointment
	 * recordid.
	 */
	public static String BP_APPT_DETAILS = "select dbo.patients.FIRSTNAME,dbo.patients.SURNAME,dbo.appointments.recordstatus,dbo.appointments.userid,dbo.appointments.APPOINTMENTDATE,dbo.appointments.APPOINTMENTTIME,dbo.appointments.APPOINTMENTLENGTH,RTRIM(dbo.appointments.REASON),dbo.patients.internalid, dbo.appointments.APPOINTMENTTYPE, RTRIM(dbo.appointments.COMMENT) from dbo.APPOINTMENTS INNER JOIN dbo.PATIENTS on (dbo.appointments.INTERNALID = dbo.patients.INTERNALID) where dbo.appointments.RECORDID = ?";
	
	/**
	 * firstname is matched with LIKE, so a pattern such as a leading prefix plus % returns all
	 * similar names.
	 */
	public static String BP_DBG_PATIENTS = "select internalid, recordstatus, patientstatus, firstname, surname, address1, created from dbo.patients where firstname like ?";
	
	// Get pending recall list
	public static String BP_GET_RECALLS = "SELECT Investigations.ReportID, Investigations.TestName, Investigations.CheckDate, Investigations.CheckedBy, Investigations.Action, Investigations.Notation, Investigations.Actioned, Investigations.ActionDate, Investigations.UserID, Investigations.RequestDate, Investigations.CompletionFlag, Patients.InternalID, Patients.Firstname, Patients.Surname, Patients.DOB, Patients.ADDRESS1, Patients.ADDRESS2, PATIENTS.CITY, Patients.POSTCODE, Patients.HomePhone, Patients.MobilePhone, Patients.WorkPhone, Patients.Medicareno, RTRIM(Titles.TITLE) + ' ' + RTRIM(Users.FIRSTNAME) + ' ' + RTRIM(Users.SURNAME) as Doctor, Investigations.CREATED as CreateDate, 1 AS TableType FROM Investigations INNER JOIN Patients ON Investigations.InternalID = Patients.InternalID INNER JOIN Users ON Investigations.UserID = Users.UserID INNER JOIN Titles ON Users.TitleCode = Titles.TitleCode WHERE Investigations.RecordStatus = 1 AND ((Investigations.CREATED >= ? AND Investigations.Action = 6 AND Investigations.Actioned = 0)OR (Investigations.ACTIONDATE >= ? AND Investigations.Action = 6 AND Investigations.Actioned = 1)) UNION SELECT CorrespondenceIn.DocumentID AS ReportID, CorrespondenceIn.Category AS TestName, CorrespondenceIn.CheckDate, CorrespondenceIn.CheckedBy, CorrespondenceIn.Action, CorrespondenceIn.Notation, CorrespondenceIn.Actioned, CorrespondenceIn.ActionDate, CorrespondenceIn.UserID, CorrespondenceIn.CorrespondenceDate AS RequestDate, 1 AS CompletionFlag, Patients.InternalID, Patients.Firstname, Patients.Surname, Patients.DOB, Patients.ADDRESS1, Patients.ADDRESS2, PATIENTS.CITY, Patients.POSTCODE, Patients.HomePhone, Patients.MobilePhone, Patients.WorkPhone, Patients.Medicareno, RTRIM(Titles.TITLE) + ' ' + RTRIM(Users.FIRSTNAME) + ' ' + RTRIM(Users.SURNAME) as Doctor, CORRESPONDENCEIN.CREATED as CreateDate, 2 AS TableType FROM CorrespondenceIn INNER JOIN Patients ON CorrespondenceIn.InternalID = Patients.InternalID INNER JOIN Users ON CorrespondenceIn.UserID = Users.UserID INNER JOIN Titles ON Users.TitleCode = Titles.TitleCode WHERE CorrespondenceIn.RecordStatus = 1 AND ((CORRESPONDENCEIN.CREATED >= ? AND CorrespondenceIn.Action = 6 AND CorrespondenceIn.Actioned = 0)OR (CORRESPONDENCEIN.ACTIONDATE >= ? AND CorrespondenceIn.Action = 6 AND CorrespondenceIn.Actioned = 1)) ORDER BY CreateDate, CheckDate, Patients.Surname, Patients.Firstname";


	// Get results for a patient
	public static String BP_GET_RESULTS_BY_PATIENT = "SELECT Investigations.ReportID, Investigations.TestName, Investigations.CheckDate, Investigations.CheckedBy, Investigations.Action, Investigations.Notation, Investigations.Actioned, Investigations.ActionDate, Investigations.UserID, Investigations.ReportDate, Investigations.CompletionFlag, Patients.InternalID, Patients.Firstname, Patients.Surname, Patients.DOB, Patients.ADDRESS1, Patients.ADDRESS2, PATIENTS.CITY, Patients.POSTCODE, Patients.HomePhone, Patients.MobilePhone, Patients.WorkPhone, Patients.Medicareno, RTRIM(Titles.TITLE) + ' ' + RTRIM(Users.FIRSTNAME) + ' ' + RTRIM(Users.SURNAME) as Doctor, Investigations.CREATED as CreateDate, 1 AS TableType FROM Investigations INNER JOIN Patients ON Investigations.InternalID = Patients.InternalID INNER JOIN Users ON Investigations.UserID = Users.UserID INNER JOIN Titles ON Users.TitleCode = Titles.TitleCode WHERE Investigations.RecordStatus = 1 AND ((Investigations.ACTIONDATE <= ? AND Investigations.Actioned = 1 AND INVESTIGATIONS.CHECKDATE >= CONVERT(varchar(10), dateadd(yy, -1, getdate()), 23))   OR (Investigations.CHECKDATE <= CONVERT(varchar(10), dateadd(mm, -6, getdate()), 23) AND INVESTIGATIONS.CHECKDATE >= CONVERT(varchar(10), dateadd(yy, -1, getdate()), 23) )) AND Patients.InternalID = ? ORDER BY CreateDate desc, CheckDate";

	/**
	 * Matches only rows whose action is the literal 6; the reportid must also belong to the given
	 * patient.
	 */
	public static String BP_FIND_INVESTIGATION = "SELECT reportid FROM Investigations WHERE reportid = ? and internalid = ? and action = 6";
	/**
	 * Binds actioned, actiondate, reportid, internalid in that order; rows with any other action
	 * value are left unchanged.
	 */
	public static String BP_UPDATE_INVESTIGATION = "UPDATE Investigations SET Actioned = ?, ActionDate = ? WHERE reportid = ? and internalid = ? and action = 6";
	/**
	 * Appends the bound text to the existing comment rather than replacing it. Under SQL Server's
	 * default null concatenation, a NULL comment stays NULL.
	 */
	public static String BP_UPDATE_INVESTIGATION_COMMENT = "UPDATE Investigations SET comment = comment + ? WHERE reportid = ? and internalid = ? and action = 6";

	/**
	 * The outer join yields one row per stored page, or a single row with a null page id when the
	 * report has no pages.
	 */
	public static String BP_GET_INVESTIGATION_CONTENT = "SELECT i.testname, i.reportheader, i.reportbody, i.stored, ip.investigationpageid FROM Investigations as i LEFT OUTER JOIN investigationpages AS ip on (ip.reportid = i.reportid) WHERE i.reportid = ? and i.internalid = ? and i.recordstatus = 1";

	/**
	 * This is the correspondence counterpart of the investigation check, keyed by documentid with
	 * the same literal action filter.
	 */
	public static String BP_FIND_CORRESPONDENCEIN = "SELECT documentid FROM Correspondencein WHERE documentid = ? and internalid = ? and action = 6";
	/**
	 * Binds actioned, actiondate, documentid, internalid, matching the parameter order of the
	 * investigation update.
	 */
	public static String BP_UPDATE_CORRESPONDENCEIN = "UPDATE Correspondencein SET Actioned = ?, ActionDate = ? WHERE documentid = ? and internalid = ? and action = 6";
	/**
	 * Appends to the existing comment, with the same null behaviour as the investigation comment
	 * update.
	 */
	public static String BP_UPDATE_CORRESPONDENCEIN_COMMENT = "UPDATE Correspondencein SET comment = comment + ? WHERE documentid = ? and internalid = ? and action = 6";

	/**
	 * Returns one row per document page, with a null page id when the document has none; only
	 * active records are read.
	 */
	public static String BP_GET_CORRESPONDENCEIN_CONTENT = "SELECT stored, category, subject, documentpageid FROM correspondencein AS cin LEFT OUTER JOIN documentpages AS dpages ON (dpages.DOCUMENTID = cin.documentid) WHERE cin.documentid = ? and cin.internalid = ? and cin.recordstatus = 1";

	/**
	 * Has no WHERE clause, so the caller appends its own filter after the trailing space. The
	 * RTRIM calls remove trailing padding from the text columns.
	 */
	public static String BP_GET_CORRESPONDENCEOUT_CONTENT = "SELECT recordid, stored, userid, internalid, RTRIM(sendername), RTRIM(contactname), RTRIM(subject), created, updated FROM CorrespondenceOut ";
	/**
	 * Eleven placeholders follow the column list in order, starting with recordstatus and ending
	 * with updatedby.
	 */
	public static String BP_ADD_FOLLOWUP = "INSERT INTO followup (recordstatus, commentdate, commenttime, userid, resultid, resulttype, comment, created, createdby, updated, updatedby) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * The lower due-date bound is exclusive and the upper is inclusive, so consecutive windows
	 * such as (D1, D2] then (D2, D3] never return a reminder twice. The inner joins drop reminders
	 * whose patient, user, title or location row is missing. Results are ordered by due date.
	 */
	public static String BP_FIND_REMINDERS = "SELECT r.reminderid, r.reminderstatus, r.batchid, r.internalid, r.userid, r.reminderreasonid, RTRIM(r.reasontext), r.reminderdue, r.created, r.updated, r.locationid, RTRIM(p.firstname) AS FirstName, RTRIM(p.surname) AS LastName, p.dob AS dob, RTRIM(t.TITLE) + ' ' + RTRIM(u.firstname) + ' ' + RTRIM(u.surname) AS DoctorName, RTRIM(l.locationname) AS LocationName FROM reminders AS r INNER JOIN patients AS p ON (p.internalid = r.internalid) INNER JOIN users AS u ON (u.userid = r.userid) INNER JOIN titles AS t ON (t.TITLECODE = u.titlecode) INNER JOIN locations AS l ON (l.LOCATIONID = r.locationid) WHERE r.recordstatus = 1 AND r.reminderstatus = 1 AND r.reminderdue > ? AND r.reminderdue <= ? AND u.groupcode in (3,4) ORDER BY r.reminderdue ASC";
	/**
	 * Sets status, updated and updatedby on the single reminder whose id is bound last.
	 */
	public static String BP_UPDATE_REMINDER = "UPDATE reminders SET reminderstatus = ?, updated = ?, updatedby = ? WHERE reminderid = ?";
	/**
	 * Fifteen placeholders map to the column list in order, from recordstatus through locationid.
	 */
	public static String BP_ADD_REMINDERSENT = "INSERT INTO reminderssent (recordstatus, internalid, userid, reminderid, sentdate, sentby, sentcode, templateid, actiondate, actioncode, actionby, actiontext, created, createdby, locationid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Placeholders follow the column list in order, so adding a column means adding a ? at the
	 * matching position.
	 */
	public static String BP_INVOICE_ADD = "INSERT INTO invoices (recordstatus, userid, internalid, invoicedate, payercode, payerid, detailid, gst, total, created, createdby, updated, updatedby, nnac, patients, hospital, notes, feeschedule, claimno, locationid, multipleops, multipleopschecked, cargo, hospitalname, visittime, dvalocation, imaging, referralid, appointmentid, noreferralcode, complex) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Can return more than one invoiceid when several invoices share the same user, patient, date
	 * and payer.
	 */
	public static String BP_INVOICE_GET = "SELECT invoiceid FROM invoices WHERE userid = ? and internalid = ? and invoicedate = ? and payercode = ?";
	/**
	 * Returns a single count row, which is 0 for an invoice with no services.
	 */
	public static String BP_INVOICE_SERVICE_COUNT = "SELECT count(*) FROM services where invoiceid = ?";
	/**
	 * Adds the bound amount to the stored total inside the database; a negative value lowers it.
	 */
	public static String BP_INVOICE_UPDATE_TOTAL = "UPDATE invoices SET total = total + ? WHERE invoiceid = ?";
	/**
	 * Removes only the invoice row; service rows are not named in this statement.
	 */
	public static String BP_INVOICE_DELETE = "DELETE FROM invoices WHERE invoiceid = ?";
	/**
	 * Fourteen inputs follow the return slot, so they are bound at indexes 2 to 15.
	 */
	public static String BP_SERVICE_ADD = "{ ? = call dbo.BP_InsertService(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }";

	// Get MBS Schedule Fee
	public static String BP_MBS_GET_SCHEDULE = "SELECT rebate85 FROM BPSDrugs.dbo.Medicare WHERE item = ? AND recordstatus = ?";
	/**
	 * Returns the short description for an MBS item number, or no row if the item is unknown.
	 */
	public static String BP_MBS_GET_DESC = "SELECT shortdescription FROM BPSDrugs.dbo.mbsdescription WHERE mbsitem = ?";

	// Get pathology requests
	public static String BP_REQUESTED_TESTS = "SELECT rt.requestid, rt.internalid, rt.userid, rt.locationid, rt.requesttype, rt.requestdate, RTRIM(rt.freetextitem),rt.FASTING, rt.PREGNANT, rt.lmp, rt.edc, rt.hrt, rt.cervix, rt.postnatal, rt.POSTMENOPAUSAL, rt.billing, rt.created, rt.updated FROM requestedtests AS rt ";

	// Get prescription headers
	public static String BP_GET_PRESCRIPTIONS = "SELECT scriptid, internalid, scriptdate, userid, locationid, allowsubstitution, restrictioncode, sendtopatient, escript, created, updated FROM prescriptions ";

	// Get prescription items
	public static String BP_GET_SCRIPT_ITEMS = "SELECT si.recordid, si.scriptid, RTRIM(si.productname), RTRIM(si.productdescription), si.companyform, si.strength, si.quantity, fc.frequencytext FROM scriptitems AS si LEFT OUTER JOIN frequencycodes AS fc ON si.frequency = fc.frequencycode ";
	
	// Get dispensed prescription counts for a patient
	public static String BP_GET_DISPENSED_COUNT = "SELECT PatientId, ScriptId, Counter from BPSIsaac.dbo.DispensedPrescriptions WHERE PatientId = ?";

	// Get eScript content
	public static String BP_GET_ESCRIPT_CONTENT = "SELECT scriptid, content, response, transmissiontype FROM BPSLogs.dbo.EPrescriptionLog WHERE scriptid = ?";
	/**
	 * Has no WHERE clause, so the caller appends one. PBSCODE comes from a correlated subquery
	 * that takes the first mapping with a non-empty code and is null when none exists. BARCODE is
	 * null when the left join finds no match. Columns are aliased, so they can be read by name.
	 */
	public static String BP_GET_PRESCRIPTION_DATA = "SELECT s.SCRIPTID, s.CREATED, i.RECORDID, s.INTERNALID,  RTRIM(s.RESTRICTIONCODE) RESTRICTIONCODE, s.ALLOWSUBSTITUTION, RTRIM(s.AUTHORITYNUMBER) AUTHORITYNUMBER,RTRIM(s.APPROVALNUMBER) APPROVALNUMBER, RTRIM(i.PRODUCTNAME) PRODUCTNAME, '' AMTCODE, (select Top 1 mim.pbscode FROM BPSDrugs.dbo.MIMSMap mim where mim.ProductID = i.productid and mim.packid =i.PACKID and LEN(mim.PBSCODE) > 0) PBSCODE,RTRIM(i.DOSE) DOSE, RTRIM(i.STRENGTH) STRENGTH, i.REPEATS, i.FREQUENCY, i.QUANTITY, RTRIM(m.BARCODE)  BARCODE  FROM BPSPatients.dbo.PRESCRIPTIONS s  JOIN BPSPatients.dbo.SCRIPTITEMS i on s.SCRIPTID = i.SCRIPTID  LEFT JOIN frequencycodes fc ON i.frequency = fc.frequencycode  LEFT JOIN BPSPatients.dbo.MEDISECURE m on s.SCRIPTID = m.SCRIPTID ";
	
	// Gets booked appointments created or updated since a given time, with patient and doctor mobile numbers
	public static String BP_GET_BOOKED_APPOINTMENTS = "select a.RECORDID, a.INTERNALID, a.RECORDSTATUS,replace(p.MOBILEPHONE ,' ','') as PATIENTMOBILE, RTRIM(p.FIRSTNAME) AS FIRSTNAME, RTRIM(p.SURNAME) AS SURNAME, p.DOB,u.USERID, replace(u.MOBILEPHONE ,' ','') as DOCTORMOBILE, u.PROVIDERNO, DATEADD(ss,a.APPOINTMENTTIME, a.APPOINTMENTDATE) AS APPOINTMENTDATE,a.APPOINTMENTTYPE, RTRIM(t.DESCRIPTION) AS  DESCRIPTION, a.CREATED, a.UPDATED from BPSPatients.dbo.APPOINTMENTS a inner join BPSPatients.dbo.PATIENTS p on a.INTERNALID = p.INTERNALID and p.MOBILEPHONE <> '' inner join BPSPatients.dbo.APPOINTMENTTYPES t on a.APPOINTMENTTYPE = t.APPOINTMENTCODE inner join BPSPatients.dbo.USERS u on a.USERID = u.USERID and u.MOBILEPHONE <> '' and u.PROVIDERNO <> '' where (a.CREATED > ? or a.UPDATED > ?) and  a.APPOINTMENTCODE in (1)";
}
